/*
 * Validates the three organization change-record text fields of an imported dimension row:
 * business changes, name changes and currency changes. Each field is one string of records
 * separated by ";\n" and closed by one trailing character, and each record is comma-separated: a
 * leading value followed by dates. validate runs the business, name and currency checks in that
 * order and returns the first message found, then requires name-change text when the row matches
 * an existing record. Within a field, each check keeps the last date it saw so dates must rise
 * strictly across all records. The first date is compared with the model start date, and business
 * change types also go through checkChangeType for sequencing rules.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.validators.org;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.util.EntityVersioningUtil;
import kd.fi.bcm.common.enums.OrgBizChangeTypeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.BatchImportReadOnlyCache;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportContextHolder;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportMsgUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportText2DateUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.RowDataExtUtil;
import kd.fi.bcm.formplugin.dimension.batchimp.persist.PersistProxy;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.AbstractDimensionImportValidator;
import kd.fi.bcm.spread.common.util.StringUtil;

/**
 * 组织变更记录输入格式校验器
 * 组织变更记录生为三个格式
 */
public class OrgChangeRecordInputFormatValidator extends AbstractDimensionImportValidator {


    @Override
    public int getWeight() {
        return 500;
    }

    @Override
    public Optional<String> validate(ImportBillData bill) {
        Map<String, Object> data = bill.getData();
        String bizChangeRdsFromExcel = (String) data.get("bizchangerds");//业务变更信息组合
        String nameChangeRdsFromExcel = (String) data.get("namechangerds");//名称变更信息组合
        String currChangeRdsFromExcel = (String) data.get("currencychangerds");//币别变更信息组合

        Optional<String> ans = bizChangeCheck(data, bizChangeRdsFromExcel);
        if (ans.isPresent()) return ans;

        Optional<String> ans1 = nameChangeCheck(data, nameChangeRdsFromExcel);
        if (ans1.isPresent()) return ans1;

        Optional<String> ans2 = currChangeCheck(data, currChangeRdsFromExcel);
        if (ans2.isPresent()) return ans2;
        //组织更新的时候，必须输入名称由于成员的名称是多语言框
        Optional<DynamicObject> existingRecord = RowDataExtUtil.getExistingRecord(bill);
        if (existingRecord.isPresent()) {
            String namechangerds = (String) data.get("namechangerds");
            if (StringUtil.isEmptyString(namechangerds)) {
                return Optional.of(ImportMsgUtils.namechangerdShouldNotNull());
            }
        }
        return Optional.empty();
    }

    /**
     * note: 业务变更信息校验(类型不能填写在导入模型中不存在的)
     */
    private Optional<String> bizChangeCheck(Map<String, Object> data, String bizChangeRdsFromExcel) {
        Optional<String> ans = Optional.empty();
        if (StringUtils.isNotEmpty(bizChangeRdsFromExcel)) {
            // Drops the final character, the closing terminator, before splitting. For example
            // "1,2020-01-01,2020-06-30;\n5,2020-07-01;" yields the records
            // "1,2020-01-01,2020-06-30" and "5,2020-07-01".
            String noTailBizChangeRdsFromExcel = bizChangeRdsFromExcel.substring(0, bizChangeRdsFromExcel.length() - 1);
            String[] rds = noTailBizChangeRdsFromExcel.split(";\n");
            String patDate = "(\\s)*\\d{4}(\\s)*-(\\s)*\\d{2}(\\s)*-(\\s)*\\d{2}(\\s)*";//日期格式处理
            String changeType = "(\\s)*\\d+(\\s)*";
            // Declared outside the record loop, so date ordering is enforced across records and
            // not just within one.
            Date initUnitDate = null;
            List<String> changeTypes = new ArrayList<>(10);
            int rowIndex = 0;
            for (String aRd : rds) {
                // Every record except the last must hold a type plus two dates; the last may omit
                // its end date.
                Optional<String> checkFail = noTailRowCheck(rowIndex, aRd, rds, ResManager.loadKDString("业务", "OrgChangeRecordInputFormatValidator_0", "fi-bcm-formplugin", new Object[0]));
                if (checkFail.isPresent()) return checkFail;
                rowIndex++;
                int unitIndex = 0;
                String[] cols = aRd.split(",");


                // unitIndex is still 0 here, so only the first clause can hold. String.split drops
                // trailing empty strings, so it fires for a record made only of commas.
                if ((unitIndex == 0 && cols.length < 1) || (unitIndex != 0 && cols.length < 2)) {
                    return Optional.of(ImportMsgUtils.orgChangeRdFormatError());
                }
                for (String aUnit : cols) {
                    if (unitIndex != 0) {
                        // The pattern allows whitespace around each number and dash, so " 2020 -
                        // 01 - 01 " matches, but "2020-1-01" does not.
                        boolean isMatch = Pattern.matches(patDate, aUnit);
                        if (!isMatch) return Optional.of(ImportMsgUtils.orgChangeRecordDateInputFormatError());
                        else {
                            if (initUnitDate == null) {
                                initUnitDate = ImportText2DateUtils.dateStr2Date(aUnit);
                                // The model-start result is stored, not returned. Any later
                                // format, order or type-sequence error replaces it, and it
                                // surfaces only when nothing else fails.
                                ans = dateBigThanModelOpen(initUnitDate, ResManager.loadKDString("业务", "OrgChangeRecordInputFormatValidator_0", "fi-bcm-formplugin", new Object[0]));
                            } else {
                                Date curDate = ImportText2DateUtils.dateStr2Date(aUnit);
                                // Equal dates are rejected as well. For example, an end date of
                                // 2020-06-30 followed by a next start of 2020-06-30 fails.
                                if (curDate.getTime() <= initUnitDate.getTime()) {
                                    //排除一下相同日期为上一条变更日期的情况
                                    return Optional.of(ImportMsgUtils.orgChangeRecordDateInputError());
                                } else {
                                    initUnitDate = curDate;
                                }
                            }
                            unitIndex++;
                        }
                    } else {
                        // The change type text is looked up per import model; a null result means
                        // the type is unknown to this model.
                        long modelId = ImportContextHolder.getImportContext().getImportModel().getLong("id");
                        DynamicObject allBizChangeType = BatchImportReadOnlyCache.getAllBizChangeType(aUnit, modelId);
                        if (allBizChangeType == null) {
                            return Optional.of(ImportMsgUtils.bizChangeTypeNotExist(aUnit));
                        }
                        changeTypes.add(aUnit);
                        unitIndex++;
                    }
                }

            }

            Optional<DynamicObject> org = PersistProxy.instance.getNonShareMember((String) data.get("number"), false);
            // A share storage type turns on the stricter first-record rule in checkChangeType. The
            // member id is passed only when a non-share member with this number exists, otherwise
            // null.
            String isCheckTypeOk = checkChangeType(changeTypes, StorageTypeEnum.SHARE.index.equals(data.get("storagetype")), org.isPresent() ? org.get().getLong("id") : null);
            if (StringUtils.isNotEmpty(isCheckTypeOk))
                return Optional.of(isCheckTypeOk);
        }
        return ans;
    }

    /**
     * note: 名称变更校验
     */
    private Optional<String> nameChangeCheck(Map<String, Object> data, String nameChangeRdsFromExcel) {
        Optional<String> ans = Optional.empty();
        if (StringUtils.isNotEmpty(nameChangeRdsFromExcel)) {
            String nameOfPage = ((LocaleString) data.get("name")).getLocaleValue();
            String noTailNameChangeRdsFromExcel = nameChangeRdsFromExcel.substring(0, nameChangeRdsFromExcel.length() - 1);
            String[] rds = noTailNameChangeRdsFromExcel.split(";\n");
            String patDate = "(\\s)*\\d{4}(\\s)*-(\\s)*\\d{2}(\\s)*-(\\s)*\\d{2}(\\s)*";//日期格式处理
            Date initUnitDate = null;
            String lastRdName = null;
            int rowIndex = 0;
            for (String aRd : rds) {
                int unitIndex = 0;
                String[] cols = aRd.split(",");
                // Fewer than two comma parts cannot hold a name and a date, so the record is
                // rejected before parsing.
                if (cols.length < 2) {
                    return Optional.of(ResManager.loadKDString("名称输入的格式需严格遵守格式规范，请按照导出格式导入。", "OrgChangeRecordInputFormatValidator_1", "fi-bcm-formplugin", new Object[0]));
                }
                // The name may itself contain commas, so the record is parsed from its right end.
                // See getEffectiveNameRd.
                String[] nameAndEffAndExp = getEffectiveNameRd(rowIndex, rds, aRd); //const, 日期 逆序
                // Records other than the last need all four parts; the last may have three.
                if (nameAndEffAndExp == null || (rowIndex != rds.length - 1 && nameAndEffAndExp.length < 4)) {
                    return Optional.of(ImportMsgUtils.orgChangeRecordLastInputError());
                }

                for (String aUnit : nameAndEffAndExp) {
                    // Index 0 is the name, index 1 is not validated, and indexes 2 and 3 are the
                    // dates.
                    if (unitIndex > 1) {
                        boolean isMatch = Pattern.matches(patDate, aUnit);
                        if (!isMatch) return Optional.of(ImportMsgUtils.orgChangeRecordNameDateFormatInputError());
                        else {
                            if (initUnitDate == null) {
                                initUnitDate = ImportText2DateUtils.dateStr2Date(aUnit);
                                ans = dateBigThanModelOpen(initUnitDate, ResManager.loadKDString("名称", "OrgChangeRecordInputFormatValidator_2", "fi-bcm-formplugin", new Object[0]));
                            } else {
                                Date curDate = ImportText2DateUtils.dateStr2Date(aUnit);
                                if (curDate.getTime() <= initUnitDate.getTime()) {
                                    return Optional.of(ImportMsgUtils.orgChangeRecordNameDateInputError());
                                } else {
                                    initUnitDate = curDate;
                                }
                            }
                        }
                    } else if (unitIndex == 0) {
                        String currRdName = aUnit; // 保证排除编码字段
                        // A record repeating the previous record's name is not a change and is
                        // rejected.
                        if (currRdName.equals(lastRdName)) {
                            return Optional.of(ImportMsgUtils.orgChangeRecordNameInputError());
                        }
                        lastRdName = currRdName;
                    }
                    unitIndex++;
                }
                // The newest name record must match the name on the row itself.
                if (rowIndex == rds.length - 1 && !nameOfPage.equals(lastRdName)) {
                    return Optional.of(ImportMsgUtils.orgChangeRecordNameConsistInputError());
                }
                rowIndex++;
            }

        }
        return ans;
    }

    /**
     * 币别变更校验
     */
    private Optional<String> currChangeCheck(Map<String, Object> data, String currChangeRdsFromExcel) {
        Optional<String> ans = Optional.empty();
        // The row currency is read before the emptiness test, so a currency object must be present
        // even when no currency-change text is given.
        String currOfPage = ((DynamicObject) data.get("currency")).getString("number");
        if (StringUtils.isNotEmpty(currChangeRdsFromExcel)) {
            String noTailCurrChangeRdsFromExcel = currChangeRdsFromExcel.substring(0, currChangeRdsFromExcel.length() - 1);
            String[] rds = noTailCurrChangeRdsFromExcel.split(";\n");
            String patDate = "(\\s)*\\d{4}(\\s)*-(\\s)*\\d{2}(\\s)*-(\\s)*\\d{2}(\\s)*";//日期格式处理
            Date initUnitDate = null;
            String nowCurr = null;
            int rowIndex = 0;
            for (String aRd : rds) {
                Optional<String> checkFail = noTailRowCheck(rowIndex, aRd, rds, ResManager.loadKDString("币别", "OrgChangeRecordInputFormatValidator_3", "fi-bcm-formplugin", new Object[0]));
                if (checkFail.isPresent()) return checkFail;
                int unitIndex = 0;
                String[] cols = aRd.split(",");

                if ((unitIndex == 0 && cols.length < 1) || (unitIndex != 0 && cols.length < 2)) {
                    return Optional.of(ResManager.loadKDString("格式填写错误，请检查输入格式", "OrgChangeRecordInputFormatValidator_4", "fi-bcm-formplugin", new Object[0]));
                }

                for (String aUnit : cols) {
                    if (unitIndex != 0) {
                        boolean isMatch = Pattern.matches(patDate, aUnit);
                        if (!isMatch) return Optional.of(ImportMsgUtils.orgChangeRecordCurrDateFormatInputError());
                        else {
                            if (initUnitDate == null) {
                                initUnitDate = ImportText2DateUtils.dateStr2Date(aUnit);
                                ans = dateBigThanModelOpen(initUnitDate, ResManager.loadKDString("币别", "OrgChangeRecordInputFormatValidator_3", "fi-bcm-formplugin", new Object[0]));
                            } else {
                                Date curDate = ImportText2DateUtils.dateStr2Date(aUnit);
                                if (curDate.getTime() <= initUnitDate.getTime()) {
                                    return Optional.of(ImportMsgUtils.currChangeRecordInputDateError());
                                } else {
                                    initUnitDate = curDate;
                                }
                            }
                            unitIndex++;
                        }
                    } else {
                        if (StringUtils.isEmpty(aUnit)) return Optional.of(ImportMsgUtils.orgCurrencyChangeRDEmpty());
                        if (aUnit.equals(nowCurr)) {
                            return Optional.of(ImportMsgUtils.orgChangeRecordCurrDiffInputError());
                        }
                        nowCurr = aUnit;
                        // Checked on the last record only, so intermediate currencies may be
                        // anything except a repeat of their predecessor.
                        if (rowIndex == rds.length - 1 && !currOfPage.equals(nowCurr)) {
                            return Optional.of(ImportMsgUtils.notConsistOfCurrency());
                        }
                        unitIndex++;
                    }
                }
                rowIndex++;
            }
        }
        return ans;
    }

    /**
     * Reverses the order of comma-separated parts, for example "a,b,c" becomes "c,b,a".
     * String.split drops trailing empty parts, so "a,b," becomes "b,a".
     */
    private String turnOverStr(String rowRd) {
        String[] strArr = rowRd.split(",");
        String[] ans = new String[strArr.length];
        for (int i = 0; i < strArr.length; i++) {
            ans[i] = strArr[strArr.length - i - 1];
        }
        return String.join(",", ans);
    }

    /**
     * Returns an error message or an empty string when the sequence is valid; an empty list
     * returns "". Types are compared with OrgBizChangeTypeEnum values: two adjacent additions or
     * two adjacent disposals are rejected, and a liquidation disposal may only be followed by a
     * liquidation re-addition. The first record must be an addition type, limited to a narrower
     * set of four when isCheckShare is true.
     */
    public static String checkChangeType(List<String> changeTypes, boolean isCheckShare, Object orgId) {
        // Walks from the newest record backwards, so when several pairs break a rule, the message
        // names the latest one. The reported number is i + 1, which is 1-based.
        for (int i = changeTypes.size() - 1; i >= 0; i--) {
            String changetype = changeTypes.get(i);
            if (i > 0) {
                String beforeChangeType = changeTypes.get(i - 1);
                // Both this type and the previous one belong to the six addition types, for
                // example initNewlyAdded followed by newAdd.
                if (((beforeChangeType.equals(OrgBizChangeTypeEnum.initNewlyAdded.getValue())) || (beforeChangeType.equals(OrgBizChangeTypeEnum.mergerNewlyAdded.getValue()))
                        || (beforeChangeType.equals(OrgBizChangeTypeEnum.sameControlNewlyAdded.getValue())) || (beforeChangeType.equals(OrgBizChangeTypeEnum.liquidationNewlyAdded.getValue()))
                        || (beforeChangeType.equals(OrgBizChangeTypeEnum.newAdd.getValue())) || (beforeChangeType.equals(OrgBizChangeTypeEnum.newSetMergeEnable.getValue())))
                        && (changetype.equals(OrgBizChangeTypeEnum.initNewlyAdded.getValue()) || (changetype.equals(OrgBizChangeTypeEnum.mergerNewlyAdded.getValue()))
                        || (changetype.equals(OrgBizChangeTypeEnum.sameControlNewlyAdded.getValue())) || (changetype.equals(OrgBizChangeTypeEnum.liquidationNewlyAdded.getValue()))
                        || (changetype.equals(OrgBizChangeTypeEnum.newAdd.getValue())) || (changetype.equals(OrgBizChangeTypeEnum.newSetMergeEnable.getValue())))) {
                    return String.format(ResManager.loadKDString("业务变更记录第%s条的变更类型不能和上一条记录同为新增类型。", "OrgChangeRecordInputFormatValidator_5", "fi-bcm-formplugin", new Object[0]), i + 1);
                }

                // Both this type and the previous one belong to the three disposal types.
                if (((beforeChangeType.equals(OrgBizChangeTypeEnum.liquidationDisposal.getValue())) || (beforeChangeType.equals(OrgBizChangeTypeEnum.sameControlDisposal.getValue()))
                        || (beforeChangeType.equals(OrgBizChangeTypeEnum.newSetMergeDisable.getValue())))
                        && (changetype.equals(OrgBizChangeTypeEnum.liquidationDisposal.getValue()) || changetype.equals(OrgBizChangeTypeEnum.sameControlDisposal.getValue()) || changetype.equals(OrgBizChangeTypeEnum.newSetMergeDisable.getValue()))) {
                    return String.format(ResManager.loadKDString("业务变更记录第%s条的变更类型不能和上一条记录同为处置类型。", "OrgChangeRecordInputFormatValidator_6", "fi-bcm-formplugin", new Object[0]), i + 1);
                }

                if (beforeChangeType.equals(OrgBizChangeTypeEnum.liquidationDisposal.getValue())
                        && !changetype.equals(OrgBizChangeTypeEnum.liquidationNewlyAdded.getValue())) {
                    return String.format(ResManager.loadKDString("业务变更记录第%s条的变更类型只能选择“清算后重新回购新增”。", "OrgChangeRecordInputFormatValidator_7", "fi-bcm-formplugin", new Object[0]), i + 1);
                }


            } else {
                // For share members, the first type must be one of four addition types; newAdd and
                // mergerNewlyAdded are not allowed.
                if (isCheckShare && !((changetype.equals(OrgBizChangeTypeEnum.initNewlyAdded.getValue()) || (changetype.equals(OrgBizChangeTypeEnum.sameControlNewlyAdded.getValue()))
                        || (changetype.equals(OrgBizChangeTypeEnum.liquidationNewlyAdded.getValue())) || (changetype.equals(OrgBizChangeTypeEnum.newSetMergeEnable.getValue()))))) {
                    return ResManager.loadKDString("业务变更记录首条记录的变更类型可选项仅为“系统上线初始化新增”、“并购子公司（同控）新增”、“清算后重新回购新增”、“新设合并变更启用”。", "OrgChangeRecordInputFormatValidator_9", "fi-bcm-formplugin", new Object[0]);
                }

                // For all members, the first type must be one of the six addition types.
                if (!((changetype.equals(OrgBizChangeTypeEnum.initNewlyAdded.getValue())) || (changetype.equals(OrgBizChangeTypeEnum.newAdd.getValue())) || (changetype.equals(OrgBizChangeTypeEnum.mergerNewlyAdded.getValue())) || (changetype.equals(OrgBizChangeTypeEnum.sameControlNewlyAdded.getValue()))
                        || (changetype.equals(OrgBizChangeTypeEnum.liquidationNewlyAdded.getValue())) || (changetype.equals(OrgBizChangeTypeEnum.newSetMergeEnable.getValue())))) {
                    return ResManager.loadKDString(ResManager.loadKDString("业务变更记录首条记录的变更类型可选项仅为“系统上线初始化新增”、“新设子公司”、“并购子公司（非同控）新增”、“并购子公司（同控）新增”、“清算后重新回购新增 ”、“新设合并变更启用”。", "OrgChangeRecordInputFormatValidator_10", "fi-bcm-formplugin", new Object[0]), "EntityVersioningUtil_6", "fi-bcm-business", new Object[0]);
                }


            }
            // With a single record, i is both 0 and the last index, so the first-record and
            // last-record checks both apply to it.
            if (i == changeTypes.size() - 1) {
                if (changetype.equals(OrgBizChangeTypeEnum.liquidationDisposal.getValue()) || changetype.equals(OrgBizChangeTypeEnum.sameControlDisposal.getValue())) {
                    if (orgId != null) {
                        if (EntityVersioningUtil.checkChildrenIsLiquidation(orgId)) {
                        }
                    }
                } else {
                    if (orgId != null) {
                        // When the last type is not a liquidation or same-control disposal and the
                        // member exists, an error is returned if checkParentIsLiquidation reports
                        // true for its parent.
                        if (EntityVersioningUtil.checkParentIsLiquidation(orgId)) {
                            return ResManager.loadKDString("该组织的上级组织是处置状态，请先修改上级组织。",
                                    "OrgChangeRecordInputFormatValidator_11", "fi-bcm-formplugin", new Object[0]);
                        }
                    }
                }

            }
        }
        return "";
    }

    /**
     * Prefixes the tail-format message with a label such as the business or currency label. Only
     * non-last records need at least three comma parts, which is a leading value and two dates.
     */
    private Optional<String> noTailRowCheck(int rowIndex, String aRd, String[] rds, String errorType) {
        if (rowIndex != rds.length - 1 && aRd.split(",").length < 3) {
            return Optional.of(errorType + ImportMsgUtils.orgChangeRecordTailInputError());
        }
        return Optional.empty();
    }

    /**
     * Returns the record as [name, second field, date, date] or [name, second field, date], or
     * null when too few parts exist. Reversing first lets the split limit keep any commas of the
     * name inside one leftover part, which is reversed back.
     */
    private String[] getEffectiveNameRd(int rowIndex, String[] nameStr, String aRd) {
        String[] rowTurn;
        if (rowIndex == nameStr.length - 1 && aRd.endsWith(",")) {
            // A last record ending in a comma has no end date. Its trailing comma is cut off and
            // the split is limited to three parts.
            String rowNameLast = turnOverStr(aRd.substring(0, aRd.length() - 1));
            rowTurn = rowNameLast.split(",", 3);
        } else {
            String rowNameLast = turnOverStr(aRd);
            // Example: "A,x,B,2020-01-01,2020-12-31" reversed and split to four parts gives
            // "2020-12-31", "2020-01-01", "B" and "x,A". The last part becomes name "A,x".
            rowTurn = rowNameLast.split(",", 4);
        }
        String[] nameAndEffAndExp;

        if (rowIndex == nameStr.length - 1) {
            if (rowTurn.length < 3) {
                nameAndEffAndExp = null;
            } else if (rowTurn.length < 4) {
                nameAndEffAndExp = new String[]{turnOverStr(rowTurn[2]), rowTurn[1], rowTurn[0]}; // 易错点为 第一个 里面可能有 "," 分割符，所以长度为3 而非 4
            } else {
                nameAndEffAndExp = new String[]{turnOverStr(rowTurn[3]), rowTurn[2], rowTurn[1], rowTurn[0]}; // 最后一个可能不会有备注
            }
        } else if (rowTurn.length == 4) {
            nameAndEffAndExp = new String[]{turnOverStr(rowTurn[3]), rowTurn[2], rowTurn[1], rowTurn[0]};
        } else {
            nameAndEffAndExp = null;
        }
        return nameAndEffAndExp;
    }

    /**
     * Builds the message from the record label, the message text and the model begin date.
     */
    private Optional<String> dateBigThanModelOpen(Date initUnitDate, String whichRd) {
        Long modelId = ImportContextHolder.getImportContext().getImportModel().getLong("id");
        if (modelId != null) {
            Date modelOpenDate = EntityVersioningUtil.getModelBeginDate(modelId);
            // Two seconds of tolerance: a first date equal to the model begin date passes, and any
            // date earlier by more than 2000 ms fails.
            if (initUnitDate.getTime() + 2000 < modelOpenDate.getTime()) {
                return Optional.of(whichRd + ImportMsgUtils.dateBigThanModelOpenDate() + ": " + modelOpenDate.toString());
            }
        }
        return Optional.empty();
    }

}
