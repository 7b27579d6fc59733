/*
 * Decides whether a report sheet is locked read-only. It looks at the organisation currency, the
 * view flag, the template's read-only flag, and the process and audit trail members picked in the
 * spreadsheet filter. It queries the model's process and audit trail member trees and groups their
 * numbers by data source. An EffectCombChecker built for the model then runs a series of checks
 * whose order decides the result. getCur sorts the current currency by its place on the
 * organisation's conversion path.
 */
package kd.fi.bcm.formplugin.report.style;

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
import kd.fi.bcm.formplugin.report.AbstractMultiReportPlugin;

/**
 * 锁单元格，同时跟着锁表
 *
 */
public class LockSheetLogic {


    /**
     * 表操作（锁单元格，锁行列，锁隐藏表）
     */
    public static final String LOCKSHEET = "locksheet";

    /**
     * 父插件
     */
    private AbstractMultiReportPlugin plugin;

    /**
     * 维度成员
     */
    private Map<DimTypesEnum, Object> map;

    /**
     * 组织币种
     */
    private DynamicObject orgCurrency;

    /**
     * 是否是末级组织
     */
    private boolean isLeaf;

    /**
     * 是否视图
     */
    private boolean isView = false;

    /**
     * 是否是合并抵消零户
     */
    private boolean isCSTE = false;

    /**
     * Holds the report context for later checks; the plugin must already expose its template,
     * spread model and view when checkIsOnlyRead runs.
     */
    public LockSheetLogic(AbstractMultiReportPlugin plugin, Map<DimTypesEnum, Object> map, DynamicObject orgCurrency,
                          boolean isLeaf, boolean isCSTE, boolean isCWP, boolean isView) {
        this.plugin = plugin;
        this.map = map;
        this.orgCurrency = orgCurrency;
        this.isLeaf = isLeaf;
        this.isCSTE = isCSTE;
        this.isView = isView;
    }

    /**
     * 控制是否锁表，如果发布表只读则锁定
     *
     * @return true 表示锁表
     */
    public boolean checkIsOnlyRead() {
        // A null organisation currency locks at once, which also means getCur never reads a null
        // orgCurrency.
        if (orgCurrency == null) {
            return true;
        }
        // 视图
        if (isView) {// 看 视图，无权限，不可编辑 账表多智能的视图分录表
            return true;
        }

        // 表是否只读
        if (plugin.getTemplateModel().getIsOnlyRead()) {
            return true;
        }

        boolean isExistAT;
        String bpNum,atNum;

        //审计追踪维
        isExistAT = MemberReader.isExistAuditTrailDimension(plugin.getModelId());
        // Either member number may be null when the filter lacks that dimension; the empty check
        // near the end handles this.
        bpNum = SpreadMemUtil.getMemFromFilter(plugin.getSpreadModel(), DimTypesEnum.PROCESS.getNumber());
        atNum = SpreadMemUtil.getMemFromFilter(plugin.getSpreadModel(),DimTypesEnum.AUDITTRIAL.getNumber());
        //要读取审计追踪的权限
        QFilter modelFilter = new QFilter("model.id","=",plugin.getModelId());
        DynamicObjectCollection atdoc = QueryServiceHelper.query("bcm_audittrialmembertree","number,datasource",new QFilter[]{modelFilter});
        // Tests the datasource text for the character 1 anywhere, so any datasource string holding
        // it adds the member number.
        List<String> inputaATNums = atdoc.stream().filter(d->d.getString("datasource").contains("1")).map(m->m.getString("number")).collect(Collectors.toList());
        // Same substring test, using the table-adjustment source index.
        List<String> adjATNums = atdoc.stream().filter(d->d.getString("datasource").contains(DataSourceEnum.TABLEADJUSTMENT.getOIndex())).map(m->m.getString("number")).collect(Collectors.toList());

        //要读取流程的权限
        DynamicObjectCollection bpdoc = QueryServiceHelper.query("bcm_processmembertree","number,datasource",new QFilter[]{modelFilter});
        List<String> inputBPNums = bpdoc.stream().filter(d->d.getString("datasource").contains("1")).map(m->m.getString("number")).collect(Collectors.toList());

        //合并抵消零户单独判断
        if (isCSTE){

            // Here the decision ends either way. For example, a process with an input source and
            // an audit trail without one, in a model that has the dimension, stays locked.
            if (inputBPNums.contains(bpNum) && (inputaATNums.contains(atNum) || !isExistAT)){
                //如果有录入 的流程 和 录入的审计追踪 ，或者模型没有开审计追踪维时 放开，不锁表
                return false;
            }
            return true;
        }

        // 可调整 表 放开
        if( bpNum != null && bpNum.equals("RAdj")
                && (adjATNums.contains(atNum) ||  !isExistAT) ) {
            // Reached only for process RAdj whose audit trail has an adjustment source, or when
            // the model has no audit trail dimension.
            return false;
        }

        getCur();
        EffectCombChecker ecc = new EffectCombChecker(plugin.getModelId());
        //无效组合
        if (ecc.checkCWP(bpNum, atNum)) {
            // A true checkCWP result unlocks before any writability check.
            return false;
        }
        if("rpt".equalsIgnoreCase(plugin.getBizAppId())){
            // This extra unlock check runs only when the business app id is rpt, ignoring case.
            if (ecc.checkWPforRpt(bpNum, atNum)) {
                return false;
            }

        }
        // 非实初 且 审计追踪属于虚拟流程，则锁表
        if(!"ERAdj".equals(bpNum) && isExistAT && ecc.getAtCWPNums().contains(atNum)){
            // Locks when the process is not ERAdj, the model has an audit trail dimension, and the
            // audit trail is among the checker's CWP numbers.
            return true;
        }
        //可录入 且 可填写的审计追踪
        if (ecc.checkBpCanWrite(isLeaf, bpNum) && (!isExistAT || ecc.checkAtCanWrite(atNum))) {
            // Unlocks when the process is writable for this leaf flag and the audit trail is
            // writable or absent from the model.
            return false;
        } else if (StringUtils.isEmpty(bpNum) || StringUtils.isEmpty(atNum)) {
            // A missing process or audit trail member also unlocks; every other case falls through
            // to locked.
            return false;
        }
        return true;
    }

    /**
     * 判断当前币种的类型：组织币种、折算路径上的币种或不在折算路径上的币种
     *
     * @return 币种类型，无币种时为 null
     */
    private CurType getCur() {
        // Reads the currency only when the data entity declares that property, so forms without it
        // return null.
        DynamicObject currency = plugin.getView().getModel().getDataEntity().getDataEntityType().getProperties().containsKey
                ("bcm_currencymembertree") ? plugin.getView().getModel().getDataEntity().getDynamicObject("bcm_currencymembertree") : null;
        if (currency != null) {
            String cuNumber = currency.getString("number");
            String orgCurNum = orgCurrency.getString("number");

            // EC, or a number equal to the organisation currency's, counts as EC.
            if ("EC".equals(cuNumber) || cuNumber.equals(orgCurNum)) {
                return CurType.EC;
            } else {
                // The period value goes through toString into Long.valueOf, so it must hold a
                // number.
                PairList<Long, String> cvtPath = ConvertSchemeServiceHelper.getOrgConvertPath(plugin.getModelId(),
                        map.get(DimTypesEnum.SCENARIO), map.get(DimTypesEnum.ENTITY),map.get(DimTypesEnum.YEAR),Long.valueOf(map.get(DimTypesEnum.PERIOD).toString()));
                List<Pair<Long, String>> cvtlist = cvtPath.toList();
                if (cvtlist.size() > 0) {
                    // 去掉本身
                    cvtlist.remove(0);
                }

                // PC, or a match on any remaining entry's p2 number, gives INPATHPC.
                boolean isCvtCurreny = "PC".equals(currency.getString("number")) ||
                        cvtlist.stream().anyMatch(p -> p.p2.equals(currency.getString("number")));
                if (isCvtCurreny) {
                    return CurType.INPATHPC;
                } else {
                    return CurType.NOTINPATHPC;
                }
            }
        }
        return null;
    }

    enum CurType {
        EC, DC, INPATHPC, NOTINPATHPC
    }



    /**
     * Builds a new checker on each call, so no state is shared between calls.
     */
    public static boolean checkCWP(long modelId, String pbNum, String atNum) {
        return new EffectCombChecker(modelId).checkCWP(pbNum,atNum);
    }

}
