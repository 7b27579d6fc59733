/*
 * Decides whether a multi-sheet spread is shown read-only. It uses the host plugin's model, the
 * process and audit-trail members selected in the spread filter, and the entity currency it is
 * given. The constructor only stores its arguments. checkIsOnlyRead then queries the model's
 * audit-trail and process member trees and runs an ordered chain of rules, where the first rule
 * that matches decides the result. A static helper gives the same CWP combination check to callers
 * that hold only a model id.
 */
package kd.fi.bcm.formplugin.invest.multi.style;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.serviceHelper.ConvertSchemeServiceHelper;
import kd.fi.bcm.business.util.EffectCombChecker;
import kd.fi.bcm.business.util.SpreadMemUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataSourceEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.formplugin.invest.AbstractMultiSheetPlugin;

/**
 *
 * Description   lock one sheet
 */
public class LockSheetLogic {

    public static final String LOCKSHEET = "locksheet";

    private AbstractMultiSheetPlugin pulgin;
    private Map<DimTypesEnum, Object> map;
    private DynamicObject orgCurrency;

    private boolean isLeaf;
    private boolean isView;
    private boolean isCSTE;

    public LockSheetLogic(AbstractMultiSheetPlugin pulgin, Map<DimTypesEnum, Object> map, DynamicObject orgCurrency, boolean isLeaf, boolean isCSTE, boolean isCWP, boolean isView) {
        this.pulgin = pulgin;
        this.map = map;
        this.orgCurrency = orgCurrency;
        this.isLeaf = isLeaf;
        this.isCSTE = isCSTE;
        this.isView = isView;
    }


    /**
     *
     * check the sheet is only read
     */
    public boolean checkIsOnlyRead() {

        // With no entity currency, the sheet is locked without any query being run.
        if (orgCurrency == null)
            return true;

        // View mode also locks before any member lookup.
        if (isView) {
            return true;
        }
        boolean existAuditTrailDimension = MemberReader.isExistAuditTrailDimension(pulgin.getModelId());
        String bpNum = SpreadMemUtil.getMemFromFilter(pulgin.getSpreadModel(), DimTypesEnum.PROCESS.getNumber());
        String atNum = SpreadMemUtil.getMemFromFilter(pulgin.getSpreadModel(), DimTypesEnum.AUDITTRIAL.getNumber());
        // Audit-trail members are split by their datasource text into two lists: those whose
        // datasource contains "1" and those that contain the table-adjustment index.
        DynamicObjectCollection atdoc = QueryServiceHelper.query("bcm_audittrialmembertree", "number,datasource", new QFilter[]{new QFilter("model.id", "=", pulgin.getModelId())});
        List<String> inputaATNums = atdoc.stream().filter(d -> d.getString("datasource").contains("1")).map(m -> m.getString("number")).collect(Collectors.toList());
        List<String> adjATNums = atdoc.stream().filter(d -> d.getString("datasource").contains(DataSourceEnum.TABLEADJUSTMENT.getOIndex())).map(m -> m.getString("number")).collect(Collectors.toList());
        DynamicObjectCollection bpdoc = QueryServiceHelper.query("bcm_processmembertree", "number,datasource", new QFilter[]{new QFilter("model.id", "=", pulgin.getModelId())});
        List<String> inputBPNums = bpdoc.stream().filter(d -> d.getString("datasource").contains("1")).map(m -> m.getString("number")).collect(Collectors.toList());
        // In the CSTE case, the sheet is editable only when the process is an input member and
        // either the audit trail is also an input member or the model has no audit-trail
        // dimension. For example, an input process in a model without audit trail gives false.
        if (isCSTE) {
            if (inputBPNums.contains(bpNum) && (inputaATNums.contains(atNum) || !existAuditTrailDimension)) {
                return false;
            }
            return true;
        }


        // An RAdj process is editable when paired with a table-adjustment audit trail, or when
        // there is no audit-trail dimension; bpNum is null-checked first.
        if (bpNum != null && bpNum.equals("RAdj") && (adjATNums.contains(atNum) || !existAuditTrailDimension)) {
            return false;
        }

        getCur();

        // The order of checks decides the result. CWP combinations unlock first, then WP
        // combinations in the rpt app. Next, an audit trail in the checker's CWP list locks the
        // sheet unless the process is ERAdj. Writable process and audit-trail members then unlock.
        // Otherwise the sheet is locked only when both numbers are present.
        EffectCombChecker ecc = new EffectCombChecker(pulgin.getModelId());
        if (ecc.checkCWP(bpNum, atNum))
            return false;
        else if ("rpt".equalsIgnoreCase(pulgin.getBizAppId()) && ecc.checkWPforRpt(bpNum, atNum))
            return false;
        else if (!("ERAdj".equals(bpNum)) && existAuditTrailDimension && ecc.getAtCWPNums().contains(atNum))
            return true;
        else if (ecc.checkBpCanWrite(isLeaf, bpNum) && (!existAuditTrailDimension || ecc.checkAtCanWrite(atNum)))
            return false;
        else if (!StringUtils.isEmpty(bpNum) && !StringUtils.isEmpty(atNum))
            return true;

        // Reaching this point means bpNum or atNum is empty, which leaves the sheet editable.
        return false;

    }


    /**
     * 获取货币类型
     */
    private CurType getCur() {
        // Classifies the currency on the view's data entity. It returns EC when the number is EC
        // or equals the entity currency number. It returns INPATHPC when the number is PC or
        // matches a second value in the entity's conversion path for the scenario, entity, year
        // and period from map, and NOTINPATHPC otherwise. The PERIOD value must parse as a long.
        // The result is null when the entity has no such property or no value.
        DynamicObject currency = pulgin.getView().getModel().getDataEntity().getDataEntityType().getProperties().containsKey("bcm_currencymembertree")
                ? pulgin.getView().getModel().getDataEntity().getDynamicObject("bcm_currencymembertree")
                : null;
        if (currency != null) {


            String cuNumber = currency.getString("number");
            String orgCurNum = orgCurrency.getString("number");// 实体本位币
            if ("EC".equals(cuNumber) || cuNumber.equals(orgCurNum)) {
                return CurType.EC;
            } else {
                // 是否处于换算路径
                PairList<Long, String> cvtPath = ConvertSchemeServiceHelper.getOrgConvertPath(pulgin.getModelId(),
                        map.get(DimTypesEnum.SCENARIO),
                        map.get(DimTypesEnum.ENTITY),
                        map.get(DimTypesEnum.YEAR),
                        Long.valueOf(map.get(DimTypesEnum.PERIOD).toString()));
                List<Pair<Long, String>> cvtlist = cvtPath.toList();
                if (cvtlist.size() > 0)
                    cvtlist.remove(0);
                boolean isCvtCurreny = "PC".equals(currency.getString("number")) || cvtPath.toList().stream().anyMatch(p -> p.p2.equals(currency.getString("number")));
                if (isCvtCurreny)
                    return CurType.INPATHPC;
                else
                    return CurType.NOTINPATHPC;
            }
        }
        return null;
    }

    /**
     * Currency classes that getCur can return.
     */
    enum CurType {
        EC, DC, INPATHPC, NOTINPATHPC
    }

    /**
     * Builds a new checker for modelId on each call, then runs the same CWP check that opens the
     * rule chain in checkIsOnlyRead.
     */
    public static boolean checkCWP(long modelId, String pbNum, String atNum) {
        EffectCombChecker ecc = new EffectCombChecker(modelId);
        return ecc.checkCWP(pbNum, atNum);
    }
}
