/*
 * Computes a business status, with an optional display color, for every dimension combination of a
 * report query, and maps a status code to a localized lock message. queryStatus runs the access
 * objects from BizStatusAccessFactory through fixed stages. First each prepares its data, then
 * each sees every combination in beforeCheckSingle. Next, every combination, with DC currency
 * members converted, is offered to them in list order until one claims it. Finally each one's
 * matched keys become StatusResult entries, so list order decides which access claims a
 * combination and which result wins for a shared key.
 */
package kd.fi.bcm.business.bizstatus;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.bizstatus.access.BizStatusAccessFactory;
import kd.fi.bcm.business.bizstatus.access.IBizStatusAccess;
import kd.fi.bcm.business.bizstatus.model.BizStatusContext;
import kd.fi.bcm.business.bizstatus.model.StatusResult;
import kd.fi.bcm.business.bizstatus.utils.BizStatusUtil;
import kd.fi.bcm.business.convert.query.ExchangeQueryService;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;

public class BizStatusServer {

    /**
     * Stopwatch logger; each stage calls startWatch before its work and info afterwards to record
     * the elapsed time.
     */
    protected static WatchLogger log = BcmLogFactory.getWatchLogInstance(true, BizStatusServer.class);

    public static Map<String, StatusResult> queryStatus(BizStatusContext ct) {
        Map<String, StatusResult> results = new HashMap<>(16);
        // Without query command info there are no combinations to check, so an empty map is
        // returned before any access object is built.
        if (ct.getQueryCommandInfo() == null) {
            return results;
        }
        Map<Integer, String> statusAndColorInfo = BizStatusUtil.getStatusAndColorInfo();
        // 1. 获取所有的业务状态的控制类
        List<IBizStatusAccess> acclist = BizStatusAccessFactory.getAccessService(ct);
        // 2. 实现业务状态查询的预备数据
        acclist.forEach(e -> {
            log.startWatch();
            // Access objects ranked after the stop code in the query's status type list skip data
            // preparation when the context asks to stop.
            if (!checkStatus(ct, e)) {
                e.perPareData();
            }
            log.info(String.format("status perPareData -->%s", e.getClass().getName()));
        });
        // 3.check spcific single
        log.startWatch();
        ct.getQueryCommandInfo().iterateCrossDims(comb -> {
            for (IBizStatusAccess access : acclist) {
                // The loop stops at the first access past the stop code, so accesses later in the
                // list also miss beforeCheckSingle for this combination.
                if (checkStatus(ct, access)) {
                    break;
                }
                access.beforeCheckSingle(comb);

            }
        });
        log.info("access status beforeCheckSingle -->spantime");
        log.startWatch();
        // Maps a combination key after DC conversion back to the key before it, so results found
        // under the converted key are also stored under the key the caller used.
        Map<String, String> keyMap = new HashMap<>(16);
        ct.getQueryCommandInfo().iterateCrossDims(comb -> {
            String key1 = ct.getQueryCommandInfo().getKeyPacker().apply(comb);
            // The combination map is changed in place, so key1 must be packed before this call and
            // key2 after it; the access objects then see the converted members.
            convertEcOrDc(comb, ct.getQueryCommandInfo().getModelNumber());
            String key2 = ct.getQueryCommandInfo().getKeyPacker().apply(comb);
            if (!key1.equals(key2)) {
                keyMap.put(key2, key1);
            }
            for (IBizStatusAccess access : acclist) {
                // The first access returning true claims the combination and later ones are not
                // asked; the stop code is not consulted in this stage.
                if (access.checkSingle(comb)) {
                    break;
                }
            }

        });
        log.info("access status checkSingle -->spantime");
        log.startWatch();
        // 4.获取状态结果
        acclist.forEach(access ->
                access.getMatchKey().forEach(key -> {
                    StatusResult sr = new StatusResult(key, access.getStatusCode());
                    String color = BizStatusUtil.getColorByStatusCode(statusAndColorInfo, access.getStatusCode());
                    // A per-key color set by the access overrides the status code's configured
                    // color; if neither exists the result carries no color.
                    if (access.getSpecialColor().containsKey(key)) {
                        sr.setColor(access.getSpecialColor().get(key));
                    } else if (StringUtils.isNotEmpty(color)) {
                        sr.setColor(color);
                    }
                    // Put overwrites, so when several accesses match one key the result from the
                    // one later in the list is kept.
                    results.put(key, sr);
                    if (keyMap.get(key) != null) {
                        results.put(keyMap.get(key), sr);
                    }
                })
        );
        log.info("access status StatusResult -->spantime");
        return results;
    }

    /**
     * True only when stopping is enabled and the access's code sits later in the status type list
     * than the stop code; with types [1, 5, 3] and stop code 5, code 3 (index 2 > 1) is skipped
     * and code 1 is not, and a stop code missing from the list (index -1) skips every listed
     * access.
     */
    private static boolean checkStatus(BizStatusContext ct, IBizStatusAccess access) {
        return ct.isStopPreData() && ct.getQueryCommandInfo().getBizStatusQueryTypes().indexOf(access.getStatusCode()) > ct.getQueryCommandInfo().getBizStatusQueryTypes().indexOf(ct.getStopBizCode());
    }

    /**
     * 将取值为“DC”的成员替换为按组织、过程、币种、年、期间换算出的币种成员。
     */
    private static void convertEcOrDc(Map<String, String> dimAndmem, String modelNumber) {
        // Leaves the combination unchanged when the entity entry holds the ENTITY_DIM constant
        // itself as its value.
        if (dimAndmem.containsKey(PresetConstant.ENTITY_DIM) && PresetConstant.ENTITY_DIM.equals(dimAndmem.get(PresetConstant.ENTITY_DIM))) {
            return;
        }
        long modelId = MemberReader.findModelIdByNum(modelNumber);
        for (Map.Entry<String, String> m : dimAndmem.entrySet()) {
            String currency = null;
            // For each DC entry the entity, year and period members are looked up under the
            // dimension names Entity, Year and Period, while process and currency are passed on as
            // member numbers.
            if (m.getValue() != null && m.getValue().equals("DC")) {
                Long orgId = MemberReader.findMemberByNumber(modelNumber, "Entity", dimAndmem.get("Entity")).getId();
                Long yearId = MemberReader.findMemberByNumber(modelNumber, "Year", dimAndmem.get("Year")).getId();
                Long periodId = MemberReader.findMemberByNumber(modelNumber, "Period", dimAndmem.get("Period")).getId();
                currency = TransMemberUtil.transOrgAndCurbyOrgId(modelId, orgId, dimAndmem.get("Process"), dimAndmem.get("Currency"), yearId, periodId).p2;
            }
            if (currency != null) {
                m.setValue(currency);
            }
        }
    }

    public static String getLockMsg(BizStatusContext ctx, int code) {
        String lockMsg = "";
        String modelNumber = ctx.getQueryCommandInfo().getModelNumber();
        // The MemberSelfControl, PCControl and BLFYControl branches need this model id for their
        // lookups.
        long modelId = MemberReader.findModelIdByNum(modelNumber);
        BizStatusAccessFactory.StatusCodeEnum bizcode = BizStatusAccessFactory.StatusCodeEnum.of(code);

        switch (bizcode) {
            case RootEntity:
                lockMsg = ResManager.loadKDString("组织根节点不能编辑。", "BizStatusServer_18", "fi-bcm-business", new Object[0]);
                break;
            case ValidCrossControl:
                lockMsg = ResManager.loadKDString("有效组合锁定。", "BizStatusServer_8", "fi-bcm-business", new Object[0]);
                break;
            case NoPermControl:
                lockMsg = ResManager.loadKDString("当前用户无权限。", "BizStatusServer_0", "fi-bcm-business", new Object[0]);
                break;
            case MemberSelfControl:

                // The organization comes from the first composite combination of the query; an
                // exchange-rate organization gets its own message instead of the generic attribute
                // lock.
                String orgNumber = ctx.getQueryCommandInfo().getCompCrossMembs(0).get(DimTypesEnum.ENTITY.getNumber());

                QFilter qFilter = new QFilter("model", "=", modelId);
                qFilter.and(new QFilter("number", "=", orgNumber));
                DynamicObject org = QueryServiceHelper.queryOne(SysDimensionEnum.Entity.getMemberTreemodel(), "isexchangerate", new QFilter[]{qFilter});

                if (org != null && org.getBoolean("isexchangerate")) {
                    lockMsg = ResManager.loadKDString("组织为汇率组织，无法修改数据。", "BizStatusServer_16", "fi-bcm-business", new Object[0]);
                    break;
                }

                lockMsg = ResManager.loadKDString("非明细或标签类等本身属性控制锁定。", "BizStatusServer_6", "fi-bcm-business", new Object[0]);
                break;
            case ValidCalAccControl:
                lockMsg = ResManager.loadKDString("科目计算属性锁定。", "BizStatusServer_14", "fi-bcm-business", new Object[0]);
                break;
            case InnerLogicGenerate:
                lockMsg = ResManager.loadKDString("倒挤逻辑控制锁定。", "BizStatusServer_11", "fi-bcm-business", new Object[0]);
                break;
            case PCControl:
                Map<String, String> dimMenNumMap = ctx.getQueryCommandInfo().getCompCrossMembs(0);
                // The entity, scenario, year and period members of the first composite combination
                // pick the organization rate record read below.
                IDNumberTreeNode orgNode = MemberReader.findEntityMemberByNum(modelNumber, dimMenNumMap.get(DimTypesEnum.ENTITY.getNumber()));
                IDNumberTreeNode sceneNode = MemberReader.findScenaMemberByNum(modelNumber, dimMenNumMap.get(DimTypesEnum.SCENARIO.getNumber()));
                IDNumberTreeNode yearNode = MemberReader.findFyMemberByNum(modelNumber, dimMenNumMap.get(DimTypesEnum.YEAR.getNumber()));
                IDNumberTreeNode periodNode = MemberReader.findPeriodMemberByNum(modelNumber, dimMenNumMap.get(DimTypesEnum.PERIOD.getNumber()));

                lockMsg = ResManager.loadKDString("折算币锁定。", "BizStatusServer_10", "fi-bcm-business", new Object[0]);
                // 组织未设置自动折算时，提示为不可录入锁定
                Boolean isAutoConv = (Boolean) ExchangeQueryService.queryOrgRate(modelId, orgNode.getId(), sceneNode.getId(), yearNode.getId(), periodNode.getId()).get("isautoconvert");
                if (!isAutoConv) {
                    lockMsg = ResManager.loadKDString("该单元格维度组合不可录入锁定。", "BizStatusServer_19", "fi-bcm-business", new Object[0]);
                }

                break;
            case BLFYControl:
                lockMsg = ResManager.loadKDString("年初数结转不可修改控制锁定。", "BizStatusServer_12", "fi-bcm-business", new Object[0]);
                // When model parameter CM001 is enabled, the carry-forward message is replaced by
                // the generic non-enterable message.
                if (ConfigServiceHelper.getBoolParam(modelId, "CM001")) {
                    lockMsg = ResManager.loadKDString("该单元格维度组合不可录入锁定。", "BizStatusServer_19", "fi-bcm-business", new Object[0]);
                }
                break;
            case InitPeriodControl:
                lockMsg = ResManager.loadKDString("期间初始化期初数控制锁定。", "BizStatusServer_13", "fi-bcm-business", new Object[0]);
                break;
            case PeriodManageControl:
                lockMsg = ResManager.loadKDString("当前期间未开启或已经关闭无法进行数据修改。", "BizStatusServer_7", "fi-bcm-business", new Object[0]);
                break;
            case InputMemberControl:
                lockMsg = ResManager.loadKDString("当前审计线索或者过程不能直接录数。", "BizStatusServer_15", "fi-bcm-business", new Object[0]);
                break;
            case OnlyReadTemplate:
                lockMsg = ResManager.loadKDString("只读状态锁定。", "BizStatusServer_2", "fi-bcm-business", new Object[0]);
                break;
            case ReportStatusControl:
                lockMsg = ResManager.loadKDString("报表状态控制锁定。", "BizStatusServer_4", "fi-bcm-business", new Object[0]);
                break;
            case LockInTemplateStyle:
                lockMsg = ResManager.loadKDString("模板内设置锁定。", "BizStatusServer_3", "fi-bcm-business", new Object[0]);
                break;
            case PermissionControl:
                lockMsg = ResManager.loadKDString("成员权限只读控制锁定。", "BizStatusServer_9", "fi-bcm-business", new Object[0]);
                break;
            // Codes without a branch return the empty string.
            default:
                break;
        }

        return lockMsg;
    }

}
