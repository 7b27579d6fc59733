package kd.fi.bcm.formplugin.report.convert;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.fi.bcm.business.serviceHelper.ConvertServiceHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.model.IDimMember;

/** Conversion steps run from an open report. */
public class ConvertUtils {

    private ConvertUtils() {
    }

    /**
     * Generates the period amounts of the year-to-date accounts for a dynamic report: only the accounts
     * on the data cells of the report's spread (its floated rows included), not the template's ranges.
     */
    public static boolean generateDataOfCurrPeriodOrYDT4Report(TemplateModel template, SpreadManager sm, Pair<Long, String> model,
            Pair<Long, String> entity, Pair<Long, String> fy, Pair<Long, String> period, Pair<Long, String> scene,
            Pair<Long, String> currency, boolean needMonitorDataStatus) {
        Set<String> accounts = new LinkedHashSet<>();
        sm.getBook().getSheet(0).iteratorCells(cell -> {
            if (cell.isMdDataDomain() && cell.getMemberFromUserObject() != null) {
                for (IDimMember m : cell.getMemberFromUserObject()) {
                    if (m != null && PresetConstant.ACCOUNT_DIM.equals(m.getDimension().getNumber())) {
                        accounts.add(m.getNumber());
                    }
                }
            }
        });
        return ConvertServiceHelper.generateDataOfCurrPeriodOrYDT(template, accounts.toArray(new String[0]), model, entity, fy,
                period, scene, currency, needMonitorDataStatus);
    }
}
