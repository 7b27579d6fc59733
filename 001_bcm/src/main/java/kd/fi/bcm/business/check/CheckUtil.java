/*
 * Static helpers for batch checks: building text keys from dimension values, resolving member
 * numbers to ids through the context caches and the member reader, choosing the member tree entity
 * for a detail sign, picking currencies for data rows, and finding which enabled check templates
 * are assigned to given organisations. getMembIdFromCache fills both the per-dimension
 * number-to-id map and the shared id-to-number map of ICheckContext. For the entity dimension it
 * uses isMatchOrg, which needs the "entityVersion" property to be set in the context first.
 */
package kd.fi.bcm.business.check;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.check.entrydetail.CheckTmplEntryDetail;
import kd.fi.bcm.business.check.helper.EntityServiceHelper;
import kd.fi.bcm.business.check.model.CheckRecord;
import kd.fi.bcm.business.check.model.key.CheckTmpl;
import kd.fi.bcm.business.check.model.key.EntityKey;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.sql.Row;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.CheckConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.fel.common.StringUtils;

/**
 * 批量检查工具类
 */
public class CheckUtil {

    /**
     * Joins account, change type and then each user-defined dimension, in list order, with '@'.
     * For example, account A1, change type C1 and dims [d1] with value X give "A1@C1@X"; a missing
     * key adds "null".
     */
    public static String getDimCombine(Map<String, Object> entry, List<String> userDefineDims) {
        StringBuilder dimStr = new StringBuilder();
        dimStr.append(entry.get(PresetConstant.ACCOUNT_DIM));
        dimStr.append('@');
        dimStr.append(entry.get(PresetConstant.CHANGETYPE_DIM));
        for (String dim : userDefineDims) {
            dimStr.append('@');
            dimStr.append(entry.get(dim));
        }
        return dimStr.toString();
    }

    public static String getCodeRuleNumber(String entity, DynamicObject dy) {
        // The number comes from the code rule service, looked up by name, with null as the third
        // argument.
        return ((ICodeRuleService) ServiceFactory.getService("ICodeRuleService")).getNumber(entity, dy, null);
    }

    /**
     * 获取维度成员Id
     *
     * @param entityName
     * @param modelid
     * @param membNumber
     * @return
     */
    public static Long getMemberId(String entityName, Long modelid, String membNumber) {
        // Matches only leaf members of the model with this exact number. The result is used with
        // no null check, so callers must pass a number that exists as a leaf.
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("model", "=", modelid);
        qfBuilder.add("isleaf", "=", Boolean.TRUE);
        qfBuilder.add("number", "=", membNumber);
        DynamicObject d = QueryServiceHelper.queryOne(entityName, "id, number", qfBuilder.toArray());
        return d.getLong("id");
    }


    public static String genTmplDimKey() {
        return null;
    }

    public static String genCheckDimKey() {
        return null;
    }

    public static String genElimDimKey(ICheckContext ctx, CheckRecord.Entry entry) {
        //差异记录
        if (entry.isDi()) {
            // A difference record is keyed by its own id, so no two such records share a key.
            return entry.getId().toString();
        }
        // Otherwise the key is debit account, credit account, org, company and change type, then
        // one value for each preset dimension field, each followed by '&'.
        StringBuilder sb = new StringBuilder();

        // 借方科目，贷方科目，组织，往来公司，变动
        sb.append(entry.getEntrydebitaccout());
        sb.append('&');
        sb.append(entry.getEntrycreditaccout());
        sb.append('&');
        sb.append(entry.getEntryorg());
        sb.append('&');
        sb.append(entry.getEntrycompany());
        sb.append('&');
        sb.append(entry.getEntrychangetype());
        sb.append('&');
        // 其他维度
        List<CheckTmpl.EntryDetailWithSign> elims = entry.getTmplEntry().getElimDims();
        int index = 0;
        // For each preset field, if the template's elimination dims hold an entry whose sign
        // equals the field, and it has exactly one detail with scope VALUE_10, that detail's
        // member id goes into the key. Otherwise the entry's own value at the same position is
        // used.
        for (String dim : CheckConstant.PRESET_DIMFIELDS) {
            Long dimid;
            Long singleMemberId = null;
            if (elims != null) {
                Optional<CheckTmpl.EntryDetailWithSign> opt = elims.stream().filter(e -> dim.equals(e.getSign())).findFirst();
                if (opt.isPresent()) {
                    CheckTmpl.EntryDetailWithSign sign = opt.get();
                    List<CheckTmplEntryDetail> details = sign.getDetails();
                    if (details != null && details.size() == 1 && RangeEnum.VALUE_10.getValue() == details.get(0).getScope()) {
                        singleMemberId = details.get(0).getMemberTreeId();
                    }
                }
            }
            if (singleMemberId == null) {
                // The position in PRESET_DIMFIELDS picks entrydim1 to entrydim6, and every
                // position past 4 reads entrydim6. The field order must match this numbering.
                if (index == 0) {
                    dimid = entry.getEntrydim1();
                } else if (index == 1) {
                    dimid = entry.getEntrydim2();
                } else if (index == 2) {
                    dimid = entry.getEntrydim3();
                } else if (index == 3) {
                    dimid = entry.getEntrydim4();
                } else if (index == 4) {
                    dimid = entry.getEntrydim5();
                } else {
                    dimid = entry.getEntrydim6();
                }
            } else {
                dimid = singleMemberId;
            }

            sb.append(dimid);
            sb.append('&');
            index++;
        }
        return sb.toString();
    }


    /**
     * 从缓存中获取 本地维度和对应的成员Id
     * 如果不存在，则查询并缓存
     *
     * @param ctx       上下文
     * @param dimNumber 维度编码
     * @param membNumber 成员编码
     */
    public static Long getMembIdFromCache(ICheckContext ctx, String dimNumber, String membNumber) {
        // Blank numbers and the not-found node's number give null and leave the caches unchanged.
        if (membNumber == null || membNumber.length() == 0 || membNumber.equals(IDNumberTreeNode.NotFoundTreeNode.getNumber())) {
            return null;
        }
        // num keeps the number as passed, prefix included, and is the cache key in the entity
        // branch, because membNumber is changed below.
        String num = membNumber;
        Map<String, Long> numberIdMapped = ctx.getNumberIdMapped().get(dimNumber);

        if (PresetConstant.ENTITY_DIM.equals(dimNumber)) {
            String suffix = "";
            // For "A_B" the suffix is "A!B" and the lookup number is "B", so a match needs a long
            // number ending in "A!B". Any parts after the second are ignored.
            if (membNumber.contains("_")) {
                String[] split = membNumber.split("_");
                suffix = split[0] + '!' + split[1];
                membNumber = split[1];
            }
            // The context entity's long number bounds the search; in company mode
            // getSecondLongNumber replaces it.
            String mergeLongNum = ctx.getEntity().p3;
            if (ctx.isCompany()) {
                mergeLongNum = EntityServiceHelper.getSecondLongNumber(ctx.getEntity().p3);
            }
            IDNumberTreeNode node = MemberReader.findMemberByNumber(ctx.getModel().p2, dimNumber, membNumber);
            // 1、若当前查找组织与在该组织或该组织的下级组织找到，则直接设置
            // 2、若父组织不影响，使用共享组织再匹配一次（共享组织的层级可能低于它的父组织）
            // 3、若还找不到，则抛出异常返回
            if (isMatchOrg(ctx, node.getLongNumber(), mergeLongNum, suffix)) {
                // This branch puts into the entity map without creating it, so that map must
                // already be in the context.
                numberIdMapped.put(num, node.getId());
                ctx.getId2NumberMap().put(node.getId(), node.getNumber());
                return node.getId();
            }
            if (node.getShareNodes() != null) {
                for (IDNumberTreeNode idNumberTreeNode : node.getShareNodes()) {
                    if (isMatchOrg(ctx, idNumberTreeNode.getLongNumber(), mergeLongNum, suffix)) {
                        numberIdMapped.put(num, idNumberTreeNode.getId());
                        ctx.getId2NumberMap().put(idNumberTreeNode.getId(), idNumberTreeNode.getNumber());
                        return idNumberTreeNode.getId();
                    }
                }
            }
            // When neither the node nor any share node matches, the lookup fails with a business
            // error that names the bounding org and the number as passed.
            throw new KDBizException(String.format(ResManager.loadKDString("操作失败：组织“%1$s”下未找到参与对账的下级组织“%2$s”。", "CheckUtil_1", "fi-bcm-business", new Object[0]), mergeLongNum, num));

        } else {
            // Other dimensions create their cache map the first time they are used.
            if (numberIdMapped == null) {
                numberIdMapped = new HashMap<>(16);
                ctx.getNumberIdMapped().put(dimNumber, numberIdMapped);
            }
            if (numberIdMapped.get(membNumber) != null) {
                return numberIdMapped.get(membNumber);
            } else {
                IDNumberTreeNode node = MemberReader.findMemberByNumber(ctx.getModel().p2, dimNumber, membNumber);
                // The cache key is the node's own number, while the lookup above uses membNumber.
                numberIdMapped.put(node.getNumber(), node.getId());
                ctx.getId2NumberMap().put(node.getId(), node.getNumber());
                return node.getId();
            }
        }
    }


    private static boolean isMatchOrg(ICheckContext ctx, String longNumber, String mergeLongNum, String suffix) {
        // 不在父级下
        if (StringUtils.isEmpty(longNumber)) {
            return false;
        }
        // The candidate must lie under the bounding org. With "G!H", "G!H!S1" passes, but "G!H"
        // itself fails because it has no trailing '!'.
        if (!longNumber.contains(mergeLongNum + '!')) {
            return false;
        }
        if (StringUtils.isNotEmpty(suffix) && !longNumber.endsWith(suffix)) {
            return false;
        }
        // 不在版本内
        Set<String> entityVersion = ctx.getProperty("entityVersion");

        if (!entityVersion.contains(longNumber)) {
            return false;
        }

        // 不合主体的情况（可不存在）
        if (!CollectionUtils.isEmpty(ctx.getNoMerge())) {
            for (String end : ctx.getNoMerge()) {
                // Adding '!' to both sides compares whole segments: the end "S1" excludes "G!S1"
                // but not "G!XS1".
                if (("!" + longNumber).endsWith("!" + end)) {
                    return false;
                }
            }
        }

        return true;

    }


    public static String getEntityBySign(String sign) {
        final String entity;
        // Unknown signs throw. "accounttree" is matched ignoring case, the "dim" signs by prefix
        // and the others exactly.
        if ("company".equals(sign) || "elimcompany".equals(sign)) {
            entity = "bcm_icmembertree";
        } else if (sign.startsWith("dim") || sign.startsWith("elimdim")) {
            entity = "bcm_userdefinedmembertree";
        } else if ("audittrail".equals(sign) || "elimaudittrail".equals(sign)) {
            entity = "bcm_audittrialmembertree";
        } else if ("accounttree".equalsIgnoreCase(sign)) {
            entity = "bcm_accountmembertree";
        } else {
            throw new KDBizException("unsupported detail sign!");
        }
        return entity;
    }

    public static String convertToRealEntity(String entity) {
        // "A_B" becomes "B"; null or text without '_' is returned unchanged.
        if (entity != null && entity.contains("_")) {
            entity = entity.split("_")[1];
        }
        return entity;
    }

    /**
     * 传入process 表示交易过程数据类型，如果有的,则要转换下 a_cn这种组合
     *
     * @param ctx
     * @param row
     * @return
     */
    private static String getDc(ICheckContext ctx, Row row) {
        String mc = row.getString(PresetConstant.ENTITY_DIM);
        String key = mc;
        // For a combined number "a_b", the first part is used when the process is of the PC kind
        // and the second part otherwise; the currency is then read from the entity-currency cache.
        if (mc.contains("_")) {
            String[] split = mc.split("_");
            String process = row.getString(PresetConstant.PROCESS_DIM);

            if (TransMemberUtil.isPCByProcess(process)) {
                key = split[0];
            } else {
                key = split[1];
            }
        }

        return ctx.getEntCurrencyMapped().get(key);
    }

    private static String getEc(ICheckContext ctx, Row row) {
        // The column read depends on isSpptMyCompany, and any "x_" prefix is removed before the
        // currency lookup.
        String mc = convertToRealEntity(row.getString(ctx.isSpptMyCompany() ? PresetConstant.MYCOMPANY_DIM : PresetConstant.ENTITY_DIM));
        return ctx.getEntCurrencyMapped().get(mc);
    }


    public static String getCurrencyGoal(ICheckContext ctx, Row row) {
        String process = row.getString(PresetConstant.PROCESS_DIM);
        // Rows whose process is "TADJ", in any case, use getDc; all other rows use getEc.
        if ("TADJ".equalsIgnoreCase(process)) {
            return getDc(ctx, row);
        } else {
            return getEc(ctx, row);
        }
    }


    public static String getTc(ICheckContext ctx, Row row) {
        String ic = row.getString(PresetConstant.INTERNALCOMPANY_DIM);
        String mc = convertToRealEntity(ctx.isSpptMyCompany() ? row.getString(PresetConstant.MYCOMPANY_DIM) : row.getString(PresetConstant.ENTITY_DIM));
        // The parent is looked up by the (entity, intercompany) pair. With no parent the result is
        // null; otherwise company mode takes the parent's currency and other modes take the
        // context currency.
        Pair<Long, String> parent = ctx.getParentMap().get(EntityKey.genKey(mc, ic));
        if (parent == null) {
            return null;
        }
        return ctx.isCompany() ? ctx.getEntCurrencyMapped().get(parent.p2) : ctx.getCurrencyNumber();
    }

    /**
     * 查询分配范围覆盖指定组织的已启用检查模板ID
     * @param modelId
     * @param checkTmplIds
     * @param orgNums
     * @return
     */
    public static Set<Long> queryDispensedTmpls(Long modelId, Long sceneId, Set<Long> checkTmplIds, String elimType, Set<String> orgNums) {
        QFBuilder qf = new QFBuilder();
        qf.add("model", "=", modelId);
        // 场景可为空
        if(sceneId != null){
            // A null scene leaves the scenario unfiltered, and an empty or null id set leaves the
            // template ids unfiltered.
            qf.add("template.scenario.id", "=", sceneId);
        }
        qf.add("template.model.id", "=", modelId);
        if(checkTmplIds != null && checkTmplIds.size() > 0){
            qf.add("template.id", "in", checkTmplIds);
        }
        if(elimType != null){
            // elimType is a comma list. "all" anywhere drops the catalog filter, and empty parts
            // are skipped, so "a,,b" filters on [a, b].
            String[] split = elimType.split(",");
            boolean ignoreCheckTmpl = false;
            List<String> checkTypes = new ArrayList<>(10);
            for (String s : split) {
                if("all".equals(s)){
                    ignoreCheckTmpl = true;
                    break;
                }
                if(!"".equals(s)){
                    checkTypes.add(s);
                }
            }
            if(!ignoreCheckTmpl){
                qf.add("template.templatecatalog.number", "in", checkTypes);
            }
        }
        qf.add("template.isenable", "=", "1");
        String selectFields = "entity.id, entity.number, template.id, template.number, property.id, property.number, propertyvalue.id, propertyvalue.number, range";
        DynamicObjectCollection doc = QueryServiceHelper.query("bcm_checktmplassignentry", selectFields, qf.toArray());
        Set<Long> checkTmpls = new HashSet<>(16);
        for (DynamicObject d : doc) {
            boolean isCustom;
            long mId;
            String mnumber;
            // A non-zero property value id means the row is assigned by property value, so the
            // range item is built as custom from that value; otherwise it is built from the entity
            // member.
            if(0 != d.getLong("propertyvalue.id")){
                isCustom = true;
                mId = d.getLong("propertyvalue.id");
                mnumber = d.getString("propertyvalue.number");
            }else{
                isCustom = false;
                mId = d.getLong("entity.id");
                mnumber = d.getString("entity.number");
            }
            MembRangeItem item = new MembRangeItem("bcm_entitymembertree", Long.valueOf(mId),
                    mnumber, RangeEnum.getRangeByVal(d.getInt("range")), isCustom, modelId);
            // Each member in the row's range whose number is in orgNums adds the row's template
            // id, and the set removes duplicates.
            item.matchItems(e -> {
                if (orgNums.contains(e.number)) {
                    checkTmpls.add(d.getLong("template.id"));
                }
            });
        }
        return checkTmpls;
    }
}
