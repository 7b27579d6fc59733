/*
 * Builds the user-facing messages and error codes reported while importing dimension members in
 * batch, covering checks on parents, storage types, aggregation, enum items, change records and
 * holding organizations. Every static method looks its text up with ResManager.loadKDString,
 * passing the Chinese literal as the default text, a resource key, and the project name in
 * CUR_APP. Some methods then fill placeholders with String.format or join looked-up fragments
 * around caller values by concatenation. Methods returning ErrorCode pair a fixed code string with
 * the looked-up text, and the rest return plain strings. No state is shared between calls: each
 * call builds a fresh string or ErrorCode, so callers may use them in any order.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.helper;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;

/**
 * Holds only static members, and the private constructor below keeps it from being instantiated.
 */
public class ImportMsgUtils {

    /**
     * Passed as the project argument to every lookup in this class, so changing it changes where
     * all of the keys below are resolved.
     */
    public static final String CUR_APP = "fi-bcm-formplugin";

    // 系统异常统一返回errCode
    public static final ErrorCode getSysErrCode(){
        // A new ErrorCode is built on each call. The code is always "99999" while the text comes
        // from key ImportMsgUtils_0, so the code and the message are looked up independently.
        return new ErrorCode("99999", ResManager.loadKDString("系统异常", "ImportMsgUtils_0", CUR_APP, new Object[0]));
    }

    private ImportMsgUtils(){

    }

    /**
     * Plain message with no placeholders; most methods below follow this shape, differing only in
     * key and default text.
     */
    public static String curDimensionNotSupportShareMem(){
        return ResManager.loadKDString("当前维度暂时不支持共享成员。", "ImportMsgUtils_1", CUR_APP, new Object[0]);
    }


    public static String rootNodeNotSupportOverrideImport(){
        return ResManager.loadKDString("根节点不支持覆盖导入！", "ImportMsgUtils_2", CUR_APP, new Object[0]);
    }

    public static String orgOnlySupportNewAndOverride(){
        return ResManager.loadKDString("组织仅支持新增、覆盖导入！", "ImportMsgUtils_3", CUR_APP, new Object[0]);
    }

    public static ErrorCode dimensionNotExists() {
        // Here the error code and the resource key are the same string, unlike the model and
        // dimension codes further down.
        return new ErrorCode("ImportMsgUtils_4", ResManager.loadKDString("维度不存在！", "ImportMsgUtils_4", CUR_APP, new Object[0]));
    }

    public static String sourceMemberNotExistOrNonShareType(){
        return ResManager.loadKDString("共享成员对应的源成员不存在或存储类型为不可共享类型!", "ImportMsgUtils_5", CUR_APP, new Object[0]);
    }

    public static String noSpecificAggAlgorithm(){
        return ResManager.loadKDString("请输入聚合算法。", "ImportMsgUtils_6", CUR_APP, new Object[0]);
    }

    public static String wrongAggAlgorithm(int aggAlgorithmId){
        // The template is looked up first and formatted afterwards, so any translation of
        // ImportMsgUtils_7 must keep exactly one %s. The int is boxed and printed by %s, so
        // aggAlgorithmId 7 yields the text ending in "7".
        return String.format(ResManager.loadKDString("聚合算法格式错误：%s", "ImportMsgUtils_7", CUR_APP, new Object[0]), aggAlgorithmId);
    }

    public static String notAllowUpdateAggAlgorithm(){
        return ResManager.loadKDString("上级成员的存储类型为共享类型，不允许更改聚合算法。",
                "ImportMsgUtils_8", CUR_APP, new Object[0]);
    }


    public static String notExistParentNumber(){
        return ResManager.loadKDString("上级编码不存在!",
                "ImportMsgUtils_9", CUR_APP, new Object[0]);
    }

    public static String enumTypeError() {
        return ResManager.loadKDString("数据类型为枚举，无枚举项指定。", "ImportMsgUtils_10", CUR_APP, new Object[0]);
    }

    public static String dateTypeError() {
        // The text says a date-typed member may not specify an aggregation algorithm, since only
        // the "ignore" option is accepted.
        return ResManager.loadKDString("数据类型为日期，不允许指定聚合算法（只能为“忽略”）。", "ImportMsgUtils_11", CUR_APP, new Object[0]);
    }

    public static String invalidEnumError(String enumValue) {
        // enumValue fills the single %s inside the quotes; String.format prints a null argument as
        // the word null rather than failing.
        return String.format(ResManager.loadKDString("枚举项'%s'在当前体系和维度下不存在。", "ImportMsgUtils_12", CUR_APP, new Object[0]), enumValue);
    }

    public static String canotImportOnDynamicCompute() {
        return ResManager.loadKDString("动态计算的下级成员的聚合算法为乘、除时不可进行导入。", "ImportMsgUtils_13", CUR_APP, new Object[0]);
    }

    public static String storeTypeShouldBeStoreOnDynamicComputeIsClose() {
        return ResManager.loadKDString("动态计算参数处于关闭状态时，导入的存储类型应默认为存储。", "ImportMsgUtils_14", CUR_APP, new Object[0]);
    }

    public static String existNumber() {
        return ResManager.loadKDString("编码已存在。", "ImportMsgUtils_15", CUR_APP, new Object[0]);
    }

    public static String notExistOverrideMember(){
        return ResManager.loadKDString("该成员不存在，不支持覆盖。", "ImportMsgUtils_16", CUR_APP, new Object[0]);
    }

    public static ErrorCode notExistModel() {
        // The ErrorCode uses code AbstractDimensionImport_0 but takes its text from key
        // ImportMsgUtils_17, so renaming one does not affect the other.
        return new ErrorCode("AbstractDimensionImport_0", ResManager.loadKDString("体系不存在，请按规范填写模板。", "ImportMsgUtils_17", CUR_APP, new Object[0]));
    }

    public static ErrorCode specificModelFirst() {
        // As above, the code AbstractDimensionImport_19 and the text key ImportMsgUtils_18 differ.
        return new ErrorCode("AbstractDimensionImport_19", ResManager.loadKDString("请先选择数据要导入的体系。", "ImportMsgUtils_18", CUR_APP, new Object[0]));
    }

    public static ErrorCode specificDimensionFirst() {
        // Code AbstractDimensionImport_71 is paired with text key ImportMsgUtils_19.
        return new ErrorCode("AbstractDimensionImport_71", ResManager.loadKDString("请先选择数据要导入的维度。", "ImportMsgUtils_19", CUR_APP, new Object[0]));
    }

    public static String inconsistentModelWithReportHead(){
        // Used when a row names a model that differs from the one recorded at the start of the
        // file, since one file may carry only one model.
        return ResManager.loadKDString("该体系与导入文件开始记录的不一致，同一个文件只能有一个体系。", "ImportMsgUtils_20", CUR_APP, new Object[0]);
    }

    public static String inconsistentDimensionWithReportHead(){
        return ResManager.loadKDString("该维度与导入文件开始记录的不一致，同一个文件只能有一个维度。", "ImportMsgUtils_21", CUR_APP, new Object[0]);
    }

    public static String onlySupportNumberAsUniqueKey(){
        return ResManager.loadKDString("目前仅支持“编码”做为数据替换规则的唯一值，请重新选择数据替换规则。", "ImportMsgUtils_22", CUR_APP, new Object[0]);
    }

    public static String cannotAddNewChild(String parentNum){
        // Built by concatenation instead of a format template: fragment ImportMsgUtils_23, then
        // parentNum, then fragment ImportMsgUtils_24. A null parentNum appears as the text null.
        return ResManager.loadKDString("不能", "ImportMsgUtils_23", CUR_APP, new Object[0]) + parentNum +
            ResManager.loadKDString("成员下新增成员。", "ImportMsgUtils_24", CUR_APP, new Object[0]);
    }

    public static String isTransactionOrgOrNameDuplicate(String name, String number){
        // Concatenates fragment ImportMsgUtils_25, the name, a literal "(", the number, and
        // fragment ImportMsgUtils_26. For name "A" and number "01" the middle of the message reads
        // A(01, and the second fragment closes the bracket and quote.
        return ResManager.loadKDString("往来组织名称或编码:“", "ImportMsgUtils_25", CUR_APP, new Object[0]) + name
            + "(" + number + ResManager.loadKDString(")”重复！", "ImportMsgUtils_26", CUR_APP, new Object[0]);
    }

    public static String prohibitNumberWithUnderline(){
        return ResManager.loadKDString("编码中不允许带下划线。", "ImportMsgUtils_27", CUR_APP, new Object[0]);
    }

    public static String noPermisionTip(String number, String permisionName){
        // Uses positional placeholders, so number fills %1$s and permisionName fills %2$s.
        // Translations may reorder them without changing the call.
        return String.format(ResManager.loadKDString("无成员%1$s%2$s", "ImportMsgUtils_28", CUR_APP, new Object[0]),
                number, permisionName);
    }

    public static String unexpectedInsertFail(){
        return ResManager.loadKDString("新增失败，请联系开发处理。", "ImportMsgUtils_29", CUR_APP, new Object[0]);
    }

    public static String unexpectedOverrideFail(){
        return ResManager.loadKDString("覆盖失败，请联系开发处理。", "ImportMsgUtils_30", CUR_APP, new Object[0]);
    }

    public static String unexpectedError(){
        // The text ends with a colon and takes no argument, so any detail has to be appended by
        // the caller.
        return ResManager.loadKDString("未知异常：", "ImportMsgUtils_31", CUR_APP, new Object[0]);
    }

    public static String currentNumberNotExists(){
        return ResManager.loadKDString("该行编码不存在。", "ImportMsgUtils_32", CUR_APP, new Object[0]);
    }

    public static String threadExecutionErr(String errMsg){
        // errMsg is placed into the single %s of the thread-failure template.
        return String.format(ResManager.loadKDString("维度导入线程执行异常：%s", "ImportMsgUtils_33", CUR_APP, new Object[0]),
                errMsg);
    }

    public static String memberAssignmentPermissionValidatorErr(String errMsg){
        // The caller's errMsg is passed as the default text under the fixed key ImportMsgUtils_82,
        // rather than being formatted into a template.
        return ResManager.loadKDString(errMsg, "ImportMsgUtils_82", CUR_APP, new Object[0]);
    }

    public static String dependCtrlOrgFail(){
        return ResManager.loadKDString("该成员导入成功，由于其控股组织导入失败，该控股组织字段未能成功更新，请先解决控股组织导入，再覆盖导入。", "ImportMsgUtils_102", CUR_APP, new Object[0]);
    }

    public static ErrorCode cacheResultExpired(){
        // Code and resource key are both ImportMsgUtils_34. The text asks the user to refresh
        // later or re-import, because preview data is still being produced or has expired.
        return new ErrorCode("ImportMsgUtils_34",
            ResManager.loadKDString("预览导入数据正在生成或已经过期，请稍后片刻点击刷新或重新导入。",
                "ImportMsgUtils_34", CUR_APP, new Object[0]));
    }

    public static String isNullCslScheme(){
        return ResManager.loadKDString("组织视图编码为空！", "ImportMsgUtils_35", CUR_APP, new Object[0]);
    }

    public static String notExistCslScheme(){
        return ResManager.loadKDString("组织视图编码不存在!", "ImportMsgUtils_36", CUR_APP, new Object[0]);
    }

    public static String duplicateNumOnSameParent(){
        return ResManager.loadKDString("父成员下已经存在相同编码的成员。", "ImportMsgUtils_37", CUR_APP, new Object[0]);
    }

    public static String failedPreviewImportMsg(){
        return ResManager.loadKDString("本次数据导入产生了异常，无法生成成员预览，请查看导入结果修复数据再重新导入。",
                "ImportMsgUtils_38", CUR_APP, new Object[0]);
    }

    public static String existMemberReferCircle(List<String> circlePath){
        // The last element of circlePath is taken as the member number named in the message, so an
        // empty list throws IndexOutOfBoundsException. For ["A","B","C"], %1$s becomes C and %2$s
        // becomes A->B->C.
        String keyNumber = circlePath.get(circlePath.size() - 1);
        return String.format(ResManager.loadKDString("本次导入数据(成员%1$s - 可能环路径：%2$s)可能会导致成员引用之间形成环。",
                "ImportMsgUtils_39", CUR_APP, new Object[0]), keyNumber, String.join("->", circlePath));
    }

    public static String existReferCircle(String conflictNumber){
        // conflictNumber fills the %s naming the member that would close the cycle.
        return String.format(ResManager.loadKDString("加入或更新该成员可能导致形成环(冲突成员编码: %s)。",
                "ImportMsgUtils_40", CUR_APP, new Object[0]), conflictNumber);
    }

    public static String notPermitCtrlOrgOnDependentOrg(){
        // Message for when an independent legal company is given a holding organization.
        return ResManager.loadKDString("独立法人公司不能指定控股组织。", "ImportMsgUtils_41", CUR_APP, new Object[0]);
    }

    public static String notPermitOnNonDependenLegalButIsLeaf() {
        return ResManager.loadKDString("当前组织为叶子节点，不能指定控股组织。", "42", CUR_APP, new Object[0]);
    }

    public static String needSpecificCtrOrgOnIndependLegalAndIsParent(){
        // This is the opposite rule: a parent that is not an independent legal company must name a
        // holding organization.
        return ResManager.loadKDString("非独立法人公司且包含子组织，必须指定控股组织。", "ImportMsgUtils_43", CUR_APP, new Object[0]);
    }

    public static String notExistForCtrlOrg(){
        return ResManager.loadKDString("控股组织编码尚不存在。", "ImportMsgUtils_44", CUR_APP, new Object[0]);
    }

    public static String notIndependLegalForCtrlOrg(){
        return ResManager.loadKDString("指定的控股组织不是独立法人。", "ImportMsgUtils_45", CUR_APP, new Object[0]);
    }

    public static String notConsistOfCurrency(){
        // Reported when the imported default currency does not match the currency change records.
        return ResManager.loadKDString("导入默认币和币别变更记录不一致。", "ImportMsgUtils_46", CUR_APP, new Object[0]);
    }

    public static String iCOCheck(){
        // Internal organizations accept only override import; the next method also forbids
        // changing the parent number for transaction organizations.
        return ResManager.loadKDString("内部组织仅支持覆盖导入。", "ImportMsgUtils_47", CUR_APP, new Object[0]);
    }
    public static String iCOParentCheck(){
        return ResManager.loadKDString("往来组织导入不允许修改父级编码。", "ImportMsgUtils_85", CUR_APP, new Object[0]);
    }

    public static String isFastFail(){
        // Message for a row that was stopped because other data failed.
        return ResManager.loadKDString("由于其他数据原因，该数据被终止导入。", "ImportMsgUtils_48", CUR_APP, new Object[0]);
    }

    public static String notPermitOverrideInnerOrg(){
        return ResManager.loadKDString("当前组织已经是内部往来组织或外部往来组织，不允许被覆盖。", "ImportMsgUtils_49",
            CUR_APP, new Object[0]);
    }

    public static String isSysMember(){
        return ResManager.loadKDString("系统预制的信息不允许覆盖导入。", "ImportMsgUtils_50",
                CUR_APP, new Object[0]);
    }

    public static String notAllowAppendChildForSysMember(){
        return ResManager.loadKDString("当前维度不允许对系统预置成员的明细节点增加新成员。", "ImportMsgUtils_51",
                CUR_APP, new Object[0]);
    }

    public static String isNotSystemCurrencyMember(){
        return ResManager.loadKDString("币别在系统基础资料中不存在，不允许导入。", "ImportMsgUtils_52",
                CUR_APP, new Object[0]);
    }

    public static String parentMemberIsNonShareType(){
        return ResManager.loadKDString("父成员的存储类型为不可共享类型。", "ImportMsgUtils_53",
                CUR_APP, new Object[0]);
    }

    public static String noPermitToChangeStoreType(){
        return ResManager.loadKDString("该成员已经被共享，禁止修改其存储类型为不可共享类型。", "ImportMsgUtils_54",
                CUR_APP, new Object[0]);
    }

    public static String accountChangeRecordInputFormatError(){
        // Account change records and currency change records (two methods down) share the same
        // date rules, but each uses its own key.
        return ResManager.loadKDString("科目变更记录，日期格式有误（请严格按照输出格式录入）。", "ImportMsgUtils_55",
                CUR_APP, new Object[0]);
    }

    public static String accountChangeRecordInputDateError(){
        return ResManager.loadKDString("请检查科目变更失效日期是否大于生效日期，或生效日期是否大于前一条记录的日期。", "ImportMsgUtils_56",
                CUR_APP, new Object[0]);
    }

    public static String currChangeRecordInputDateError(){
        return ResManager.loadKDString("请检查币别变更失效日期是否大于生效日期，或生效日期是否大于前一条记录的日期。", "ImportMsgUtils_103",
                CUR_APP, new Object[0]);
    }

    public static String orgChangeRecordDateInputFormatError(){
        return ResManager.loadKDString("组织业务变更记录，日期格式有误（请严格按照输出格式录入）。", "ImportMsgUtils_57",
                CUR_APP, new Object[0]);
    }

    public static String orgChangeRecordDateInputError(){
        // The organization change-record messages from here on split into business changes, name
        // changes and currency changes. For each kind there are separate texts for bad date
        // format, unreasonable effective and expiry dates, and equal values on adjacent rows.
        return ResManager.loadKDString("组织业务变更记录，生效与失效日期设置不合理。", "ImportMsgUtils_58",
                CUR_APP, new Object[0]);
    }

    public static String orgChangeRecordTypeInputError(){
        return ResManager.loadKDString("组织业务变更记录，相邻两行变更类型不能相同。", "ImportMsgUtils_59",
                CUR_APP, new Object[0]);
    }

    public static String orgChangeRecordLastInputError(){
        // For name change records, every row except the last must carry an expiry date.
        return ResManager.loadKDString("组织名称变更记录，非最后一行需填写失效日期。", "ImportMsgUtils_60",
                CUR_APP, new Object[0]);
    }

    public static String orgChangeRecordNameDateFormatInputError(){
        return ResManager.loadKDString("组织名称变更记录，日期格式有误（请严格按照输出格式录入）。", "ImportMsgUtils_61",
                CUR_APP, new Object[0]);
    }

    public static String orgChangeRecordNameDateInputError(){
        return ResManager.loadKDString("组织名称变更记录，生效与失效日期设置不合理。", "ImportMsgUtils_62",
                CUR_APP, new Object[0]);
    }

    public static String orgChangeRecordNameInputError(){
        return ResManager.loadKDString("组织名称变更记录，相邻两条记录的名称不能相同。", "ImportMsgUtils_63",
                CUR_APP, new Object[0]);
    }

    public static String orgChangeRecordNameConsistInputError(){
        // For name change records, the last record's name must equal the organization's current
        // name.
        return ResManager.loadKDString("组织名称变更记录，最后一条记录的名称需要和组织名称一致。", "ImportMsgUtils_64",
                CUR_APP, new Object[0]);
    }

    public static String orgChangeRecordCurrDateFormatInputError(){
        return ResManager.loadKDString("组织币别变更记录，日期格式有误（请严格按照输出格式录入）。", "ImportMsgUtils_65",
                CUR_APP, new Object[0]);
    }

    public static String orgChangeRecordCurrDiffInputError(){
        return ResManager.loadKDString("组织币别变更记录，相邻两条记录币别不能相同。", "ImportMsgUtils_66",
                CUR_APP, new Object[0]);
    }

    public static String orgChangeRecordTailInputError(){
        // Generic message for incomplete change-record information, without naming which kind of
        // record.
        return ResManager.loadKDString("变更记录，信息填写不完整。", "ImportMsgUtils_67",
                CUR_APP, new Object[0]);
    }

    public static String noPermitAddChildOnCtrlOrg(){
        return ResManager.loadKDString("父成员已被其他成员指定为控股组织，不允许新增下级。", "ImportMsgUtils_68",
                CUR_APP, new Object[0]);
    }

    public static String noSpecificDefinedPropExists(String propName, String propValue){
        // propName fills %1$s and propValue fills %2$s. The text also covers the case where the
        // value given is the property's root node.
        return String.format(ResManager.loadKDString("属性'%1$s'或属性值'%2$s'不存在或属性根节点不能作为属性值。", "ImportMsgUtils_69",
                CUR_APP, new Object[0]), propName, propValue);
    }

    public static String importDimensionNumberError(){
        return ResManager.loadKDString("导入的维度与当前选中的不符。", "ImportMsgUtils_70",
                CUR_APP, new Object[0]);
    }

    public static String importInvalidPermClass(){
        return ResManager.loadKDString("当前体系下，该权限类还未创建，不可导入。", "ImportMsgUtils_71",
                CUR_APP, new Object[0]);
    }

    public static String parentNumberNotExist(){
        return ResManager.loadKDString("该属性值在此属性下父级编码不存在。", "ImportMsgUtils_72",
                CUR_APP, new Object[0]);
    }

    public static String dateBigThanModelOpenDate(){
        // The change record's effective date has to be later than the model's start date.
        return ResManager.loadKDString("变更记录生效日期必须大于体系的起始日期", "ImportMsgUtils_73",
                CUR_APP, new Object[0]);
    }

    public static String orgCurrencyChangeRDEmpty() {
        return ResManager.loadKDString("币别编码未填写。", "ImportMsgUtils_74",
                CUR_APP, new Object[0]);
    }

    public static String orgChangeRdFormatError(){
        return ResManager.loadKDString("格式填写错误，请检查输入格式。", "ImportMsgUtils_75",
                CUR_APP, new Object[0]);
    }

    public static String leafNodeAndHasOlapData(){
        // A detail member that already holds multidimensional data cannot receive children; the
        // next two messages block setting it to label and changing its parent for the same reason.
        return ResManager.loadKDString("父成员已存在多维数据并且为明细成员，不允许新增下级。", "ImportMsgUtils_76",
                CUR_APP, new Object[0]);
    }

    public static String prohibitSetLabelWhenHasData(){
        return ResManager.loadKDString("当前成员已存在多维数据，存储类型不可以设置为标签。", "ImportMsgUtils_77",
                CUR_APP, new Object[0]);
    }

    public static String prohibitChangeParentWhenHasData(){
        return ResManager.loadKDString("当前成员已存在多维数据，不可变更上级。", "ImportMsgUtils_78",
                CUR_APP, new Object[0]);
    }

    public static String notAllowDisableCtrlOrg(){
        return ResManager.loadKDString("当前组织已被其他组织设置为控股组织，不允许将独立法人公司设置为否。", "ImportMsgUtils_79",
                CUR_APP, new Object[0]);
    }

    public static String lockTips(String lockDesc) {
        // The template is fetched first, and then lockDesc replaces its leading %s, so the
        // caller's description comes before the ask-to-wait text.
        String fullMsg = ResManager.loadKDString("%s, 请稍候。", "ImportMsgUtils_80",
            CUR_APP, new Object[0]);
        return String.format(fullMsg, lockDesc);
    }

    public static String nameHasExist(){
        return ResManager.loadKDString("名称重复。", "ImportMsgUtils_81",
            CUR_APP, new Object[0]);
    }

    public static String scaleTxtNotValid() {
        // This key and the two that follow use the AbstractDimensionImport_ prefix rather than
        // ImportMsgUtils_, so their text is registered under that other namespace.
        return ResManager.loadKDString("币别精度格式不正确,请检查格式再导入", "AbstractDimensionImport_65",
                CUR_APP, new Object[0]);
    }

    public static String scaleTxtCurNotSupported(String notSupportCur) {
        // notSupportCur fills %1$s at the start of the message, naming the currency that has to be
        // maintained in the system first.
        return String.format(ResManager.loadKDString("%1$s币别不支持导入，请先在系统中维护对应币种", "AbstractDimensionImport_67", CUR_APP, new Object[0]), notSupportCur);
    }

    public static String sceneNotValid() {
        return ResManager.loadKDString("系统中不存在导入的期间编码", "AbstractDimensionImport_66",
                CUR_APP, new Object[0]);
    }

    public static String leafNodeShouldNotDynamic(){
        // Detail (leaf) members may not use dynamic calculation as their storage type.
        return ResManager.loadKDString("明细节点的存储类型不可为动态计算。", "ImportMsgUtils_83",
                CUR_APP, new Object[0]);
    }

    public static String namechangerdShouldNotNull() {
        return ResManager.loadKDString("覆盖更新组织变更记录不能为空。", "ImportMsgUtils_84",
                CUR_APP, new Object[0]);
    }

    public static String scaleValueIllegal(){
        // The range [-4,15] appears only in the message text; this method performs no check of its
        // own.
        return ResManager.loadKDString("科目精度只允许输入[-4,15]范围内的整数。", "ImportMsgUtils_86",
                CUR_APP, new Object[0]);
    }

    public static String storageTypeIllegal(){
        return ResManager.loadKDString("储存类型为标签的科目不能存入科目精度。", "ImportMsgUtils_87",
                CUR_APP, new Object[0]);
    }

    public static String longnumberFormatIllegal(){
        // The text states that a long number must have two or three levels.
        return ResManager.loadKDString("长编码格式不正确，层级不能小于2或大于3。", "ImportMsgUtils_88",
                CUR_APP, new Object[0]);
    }

    public static String parentOfLongFormatIllegal(){
        // Reported when the parent part of the long number differs from the parent number column.
        // The methods at ImportMsgUtils_97 and _98 make the same comparison for the number column
        // and the parent number.
        return ResManager.loadKDString("长编码包含的父级编码与父级编码列不相同。", "ImportMsgUtils_90",
                CUR_APP, new Object[0]);
    }

    public static String bizStoreTypeFormatIllegal(){
        // Business group members must be of label storage type and text data type; field members
        // must use the store storage type.
        return ResManager.loadKDString("业务分组存储类型只能是标签。", "ImportMsgUtils_91",
                CUR_APP, new Object[0]);
    }

    public static String bizDatatypeFormatIllegal(){
        return ResManager.loadKDString("业务分组数据类型只能是文本。", "ImportMsgUtils_92",
                CUR_APP, new Object[0]);
    }

    public static String fieldStoreTypeFormatIllegal(){
        return ResManager.loadKDString("字段成员存储类型只能是存储。", "ImportMsgUtils_93",
                CUR_APP, new Object[0]);
    }

    public static String importInvalidEnumItem(){
        return ResManager.loadKDString("当前体系下，该枚举项还未创建，不可导入。", "ImportMsgUtils_94",
                CUR_APP, new Object[0]);
    }

    public static String importInvalidEnumItemValue(){
        return ResManager.loadKDString("当数据类型是枚举时，枚举项不能为空。", "ImportMsgUtils_95",
                CUR_APP, new Object[0]);
    }

    public static String importOverstepMaxLimit(){
        // The key comes from the NewExtSharingTree_ namespace, not ImportMsgUtils_.
        return ResManager.loadKDString("目标业务分组成员数据类型已达到最大值。", "NewExtSharingTree_0",
                CUR_APP, new Object[0]);
    }

    public static String importInvalidDatatype(){
        return ResManager.loadKDString("当前成员已存在数据，数据类型不可以修改。", "ImportMsgUtils_96",
                CUR_APP, new Object[0]);
    }

    public static String longnumberOfNumFormatIllegal(){
        return ResManager.loadKDString("长编码包含的编码与对应编码列不相同。", "ImportMsgUtils_97",
                CUR_APP, new Object[0]);
    }

    public static String longnumberOfParNumFormatIllegal(){
        return ResManager.loadKDString("长编码包含的父级编码与对应父级编码不相同。", "ImportMsgUtils_98",
                CUR_APP, new Object[0]);
    }

    public static String groupTypeIllegal(){
        // Business group rows must give a group type, and the next method restricts it to the
        // regular and equity kinds.
        return ResManager.loadKDString("业务分组的分组类型不能为空。", "ImportMsgUtils_99",
                CUR_APP, new Object[0]);
    }

    public static String groupTypeValueIllegal(){
        return ResManager.loadKDString("业务分组的分组类型只支持常规类和权益类。", "ImportMsgUtils_100",
                CUR_APP, new Object[0]);
    }

    public static String bizChangeTypeNotExist(String bizChangetType){
        // bizChangetType fills the leading %s, so the unknown type is named before the request to
        // maintain the model's business change types.
        return String.format(ResManager.loadKDString("%s业务变更类型不存在，请先维护当前体系的业务变更类型。", "ImportMsgUtils_104",
                CUR_APP, new Object[0]), bizChangetType);
    }

    public static String existNumberOfSys(){
        // Reported when an imported property value's number is already taken by a system-preset
        // one.
        return ResManager.loadKDString("该属性值编码已被系统占用。", "ImportMsgUtils_105",
                CUR_APP, new Object[0]);
    }
}
