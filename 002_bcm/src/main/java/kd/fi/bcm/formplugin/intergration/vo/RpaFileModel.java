package kd.fi.bcm.formplugin.intergration.vo;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.formplugin.intergration.enums.ExportFileRuleEnum;
import kd.fi.bcm.formplugin.intergration.enums.RpaIniFileEnum;

/** The name rules of the files an RPA scheme exports. */
public class RpaFileModel {

    /**
     * (file name rule, sheet name rule) of the RPA scheme: the file is named by the INI organization code rule of
     * its integration scheme (bcm_iniruledata in ordernum order; enterprise code and report type code when none is
     * set), the sheet by the report name.
     */
    public static Pair<String, String> getCodeStr(Long rpaSchemeId) {
        DynamicObject rpaScheme = BusinessDataServiceHelper.loadSingle(rpaSchemeId, "bcm_isrpascheme");
        QFilter filter = new QFilter("scheme", "=", rpaScheme.getLong("scheme.id"));
        List<String> codes = new ArrayList<>(4);
        for (DynamicObject rule : BusinessDataServiceHelper.load("bcm_iniruledata", "value", new QFilter[]{filter}, "ordernum asc")) {
            codes.add(rule.getString("value"));
        }
        if (codes.isEmpty()) {
            codes.add(RpaIniFileEnum.ENTERPRISECODE.getCode());
            codes.add(RpaIniFileEnum.REPORTTYPECODE.getCode());
        }
        return Pair.onePair(String.join("", codes), ExportFileRuleEnum.REPORT_NAME.getCode());
    }
}
