/*
 * Validates each dimension member on default-currency rows that needCheck accepts, using the
 * process member resolved once per row. Every dimension of the scheme context is resolved through
 * its member model and mapped field, and unresolved members are skipped. Labels are rejected. A
 * leaf Entity is rejected under DADJ or DEJE, and a non-leaf member of any other dimension is
 * rejected. For relational processes the Entity must lie under the merge node. The Account must
 * not be a calculated, text, date or enum type and must have a debit/credit direction, and the
 * row's members must fit the account's validity settings. Each failure adds a row error and moves
 * to the next dimension, so one row can collect several errors.
 */
package kd.fi.bcm.business.adjust.validator.DynamicValidator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ObjectConverter;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.dimension.AccountMemberUtil;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.serviceHelper.DimensionServiceHelper;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DrCRDirectEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;

/**
 * 分录维度成员验证
 * <pre>
 *      1.维度成员不能是标签
 *      2.Entity维度为明细时，流程不能是DADJ、DEJE；其他维度必须为明细成员
 *      3.合并流程下组织需在合并节点之下
 *      4.科目不能是计算类、文本类、日期类、枚举类，且必须有借贷方向
 *      5.维度成员需符合科目有效性设置
 * </pre>
 */
public class AdjustCheckDimMemValidator extends AbstractValidator {

    @Override
    protected void beforeValidate() {

    }

    @Override
    protected void validateSingle(DynamicObject adjust, List<DynamicObject> adjustDataList) {
        adjustDataList.forEach(rowData -> {
            // Rows outside the default currency, or rejected by needCheck, are not examined at
            // all.
            if (rowData.getBoolean("isdefaultcurrency") && needCheck(rowData)) {// 本位币分录
                IDNumberTreeNode processNode = MemberReader.findProcessMemberById(getModelNum(), AdjustmentServiceHelper.transformDimid(rowData, "process"));
                for (Dimension dim : getCtx().getSctx().getDimensions()) {
                    IDNumberTreeNode dimTree = MemberReader.findMemberById(getModelNum(), dim.getMembermodel(), AdjustmentServiceHelper.transformDimid(rowData, dim.getFieldmapped()));
                    if (IDNumberTreeNode.NotFoundTreeNode.equals(dimTree)) {
                        // 未找到的成员不验证
                        continue;
                    }
                    // 校验是否是标签
                    if (StorageTypeEnum.LABEL == dimTree.getStorageType()) {
                        // The continue skips the remaining checks for this dimension only; later
                        // dimensions of the same row are still checked.
                        addRowErrorMsg(rowData, String.format(labelTextMessage(), dim.getName()));
                        continue;
                    }
                    // 是否明细：组织维度为明细时，流程不能是DADJ、DEJE；其他维度必须为明细成员
                    if ("Entity".equals(dim.getNumber())) {// 组织维度
                        // The leaf test depends on the row's process member number: a leaf Entity
                        // passes under any process other than DADJ or DEJE.
                        if (dimTree.isLeaf()
                                && ("DADJ".equals(processNode.getNumber())
                                || "DEJE".equals(processNode.getNumber()))) {
                            addRowErrorMsg(rowData, ResManager.loadKDString("DADJ和DEJE业务类型下不能存在明细组织，请检查。", "AdjustSaveOperation_11", "fi-bcm-formplugin"));
                            continue;
                        }
                    } else {    // 非组织维度
                        if (!dimTree.isLeaf()) {
                            addRowErrorMsg(rowData, String.format(ResManager.loadKDString("%1$s维度不能存在非明细成员：%2$s", "AdjustSaveOperation_12", "fi-bcm-formplugin"), dim.getName(), dimTree.getName()));
                            continue;
                        }
                    }
                    // Reached only when the earlier checks passed. The entity's long number must
                    // contain the merge node number with "!" on both sides; for example, merge
                    // node B matches long number A!B!C.
                    if ("Entity".equals(dim.getNumber())) {// 组织维度
                        // 如果是合并流程需要校验合并组织与分录维度组织是否对应
                        if (OrgRelaProcessMembPool.isRelaProcess(processNode.getNumber())) {
                            IDNumberTreeNode mergeTree = MemberReader.findEntityMemberById(getModelNum(), AdjustmentServiceHelper.transformDimid(rowData, "merge"));
                            if (!IDNumberTreeNode.NotFoundTreeNode.equals(mergeTree) &&
                                    !dimTree.getLongNumber().contains("!" + mergeTree.getNumber() + "!")) {
                                // A mismatch adds an error but needs no continue, since this is
                                // the last Entity check.
                                addRowErrorMsg(rowData, String.format(ResManager.loadKDString("组织编码和合并节点不匹配,其中明细分录组织为%1$s,合并节点组织为%2$s。", "AdjustCheckDimMemValidator_4", "fi-bcm-formplugin"), rowData.getString("entity.longnumber"), mergeTree.getLongNumber()));
                            }
                        }
                    } else if ("Account".equals(dim.getNumber())) {// 科目
                        // 校验计算类
                        if (ObjectConverter.convert(dimTree.getProperty("iscaltype"), Boolean.class, false)) {
                            // Calculated accounts stop here, so the data-type, direction and
                            // validity checks are not applied to them.
                            addRowErrorMsg(rowData, calAcctTextMessage());
                            continue;
                        }
                        // 校验数据类型
                        DataTypeEnum accountType = DataTypeEnum.getDataTypeEnumByIndex((String) dimTree.getProperty("datatype"));
                        // Text, date and enumeration accounts carry no amount, and the message
                        // names the account number and its data type.
                        if (DataTypeEnum.TXT == accountType || DataTypeEnum.DATETP == accountType || DataTypeEnum.ENUMTP == accountType) {
                            addRowErrorMsg(rowData, String.format(ResManager.loadKDString("%1$s是%2$s成员，不可进行操作。", "AdjustCopyOperation_3", "fi-bcm-business"), dimTree.getNumber(), accountType.getName()));
                            continue;
                        }
                        // 校验借贷方向
                        if (DrCRDirectEnum.NONE.getOIndex().equals(dimTree.getProperty("drcrdirect"))) {
                            addRowErrorMsg(rowData, acctDirectTextmessage());
                            continue;
                        } else {
                            // 判断科目下维度成员是否合规则
                            if (!checkAccountDimVal(dimTree.getId(), rowData)) {
                                continue;
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * 科目下的维度成员校验：分录各维度成员需在科目有效性设置的成员范围内
     */
    private boolean checkAccountDimVal(Long accId, DynamicObject rowData) {
        // Results are cached under AdjustCheckDimMemValidator-<account id>, so the id-to-number
        // conversion is done once per account within the cache's scope. Allowed member ids are
        // turned into member numbers per dimension.
        Map<String, Set<String>> accountDimValMap = loadFromCache(getValidatorKey().concat("-").concat(accId.toString()), () -> {

            Map<String, Set<String>> accResult = new HashMap<>(16);
            Map<String, Set<Long>> acc = AccountMemberUtil.getAccountDimValMapWithGlobalCache(accId, getModelId());

            // A null or empty validity map leaves accResult empty, which means the account places
            // no restriction.
            if (acc!=null&&acc.size()>0){
                acc.forEach((dimNum, ids) ->
                        accResult.put(dimNum, ids.stream().map(id -> MemberReader.findMemberById(getModelId(), DimensionServiceHelper.getDimMembEntityNumByDimNum(dimNum), id).getNumber()).collect(Collectors.toSet()))
                );
            }
            return accResult;
        });

        // With no validity entries the row passes without any lookup.
        if (accountDimValMap.size() > 0) {
            // 不符合科目有效性设置的维度
            Set<String> noCheckDimSet = new HashSet<>(16);

            // 分录各维度成员
            Map<String, Long> dimMemMap = getSctx().getDimensions().stream().collect(Collectors.toMap(Dimension::getNumber, dim -> AdjustmentServiceHelper.transformDimid(rowData, dim.getFieldmapped())));
            for (Map.Entry<String, Set<String>> enrty : accountDimValMap.entrySet()) {
                String dimNum = enrty.getKey();
                Long memId = dimMemMap.get(dimNum);
                IDNumberTreeNode memNode = MemberReader.findMemberById(getModelNum(), DimensionServiceHelper.getDimMembEntityNumByDimNum(dimNum), memId);
                // 未找到的成员不校验
                if (memNode != IDNumberTreeNode.NotFoundTreeNode) {
                    if (!enrty.getValue().contains(memNode.getNumber())) {
                        // Example: if the account allows only CNY on Currency and the row carries
                        // USD, Currency's display name is collected.
                        noCheckDimSet.add(getSctx().getDimensionByNumber(dimNum).getName());
                    }
                }
            }
            // All offending dimensions are reported together in one message rather than one error
            // each.
            if (noCheckDimSet.size() > 0) {
                addRowErrorMsg(rowData, String.format(ResManager.loadKDString("%s下的维度成员不符合科目有效性设置,请检查。", "AdjustCheckDimMemValidator_0", "fi-bcm-business"), noCheckDimSet));
                noCheckDimSet.clear();
                return false;
            }
        }
        return true;
    }


    @Override
    protected String getValidatorKey() {
        return "AdjustCheckDimMemValidator";
    }

    public static String acctDirectTextmessage() {
        return ResManager.loadKDString("科目不存在借贷方向,请检查。", "AdjustCheckDimMemValidator_2", "fi-bcm-business");
    }

    public static String calAcctTextMessage() {
        return ResManager.loadKDString("包含计算类科目,请检查。", "AdjustCheckDimMemValidator_1", "fi-bcm-business");
    }

    /**
     * The %s is filled with the dimension name by the label check in validateSingle.
     */
    public static String labelTextMessage() {
        return ResManager.loadKDString("%s下的维度成员不能为标签类成员,请检查。", "AdjustCheckDimMemValidator_3", "fi-bcm-business");
    }

}
