package kd.fi.bcm.formplugin.adjust.spreadvalidator;

import java.util.Arrays;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.enums.ElimHeaderSourceEnum;
import kd.fi.bcm.common.enums.ElimRptAdjSourceTypeEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.config.ChildConfigEnum;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * 调整分录校验器：
 *   1:保存，提交，时: 必要参数校验，名称不能重复等
 */
public class AdjustCheckCommonSpreadValidator extends AbstractSpreadValidator {

    /**
     * Target status of the current operation, set only in beforeValidate; it stays unset for an
     * unrecognised operation key.
     */
    private RptAdjustStatusEnum rptAdjustStatusEnum;

    /**
     * Stored entry record used for status and number comparisons; null when no record is loaded
     * for the model id, and checkLinked may replace it with the linked source record.
     */
    private DynamicObject adjust;

    @Override
    protected void beforeValidate() {
        // Each recognised button key maps to exactly one target status; every later check compares
        // against this field.
        switch (getOperationKey()) {
            case "btn_tempsave":
                this.rptAdjustStatusEnum = RptAdjustStatusEnum.TEMPSAVE;
                break;

            case "btn_save":
                this.rptAdjustStatusEnum = RptAdjustStatusEnum.SAVE;
                break;

            case "btn_submit":
                this.rptAdjustStatusEnum = RptAdjustStatusEnum.COMMIT;
                break;

            case "btn_audit":
                this.rptAdjustStatusEnum = RptAdjustStatusEnum.AUDIT;
                break;

            case "btn_back":
                this.rptAdjustStatusEnum = RptAdjustStatusEnum.BACK;
                break;

            case "btn_ratify":
                this.rptAdjustStatusEnum= RptAdjustStatusEnum.RATIFY;
                break;

            case "btn_cancel_submit":
                this.rptAdjustStatusEnum = RptAdjustStatusEnum.CANCEL_COMMIT;
                break;

            case "btn_cancel_ratify":
                this.rptAdjustStatusEnum = RptAdjustStatusEnum.CANCEL_RATIFY;
                break;

            default:
                break;
        }
        // Loaded after the switch so that every check sees the persisted state rather than the
        // edited sheet.
        this.adjust = BusinessDataServiceHelper.loadSingleFromCache(getAdjustModel().getId(),
                "bcm_rptadjust");
    }

    @Override
    protected void dealValidate() {
        // The && chain means a later check runs only when all earlier ones returned true, so a
        // status error hides any naming or content errors.
        boolean boolan = checkStatus()
                && checkNameAndNumber()
                && checkCommon()
                && checkAutoCreate()
                && checkLinked();
    }

    /**
     * 1、当前调整类型分录数小于2行;
     * 2、查看是否填写组织
     * 3、当前调整类型不知是否业务单元(目前调整类型里面没有勾选组织，这里不验证)
     * 4、关联分录请求在排序后，提取时如果没有刷新而进行编辑操作;
     */
    private boolean checkCommon() {
        // A sheet with fewer than two rows is treated as having no entry rows.
        if(getEffectiveSheet().getMaxRowCount() < 2){
            this.addErrorMessage(-1, ResManager.loadKDString("不存在分录，不允许操作。",
                    "AdjustCheckCommonSpreadValidator_0", "fi-bcm-formplugin", new Object[0]));
            return false;
        }
        // An organisation is required only on temp-save; other operations skip this lookup.
        if (RptAdjustStatusEnum.TEMPSAVE == this.rptAdjustStatusEnum) {
            Set<Long> entitySet = getSpreadMemIdSetByDimNumFromCache("Entity");
            if(entitySet.isEmpty()){
                this.addErrorMessage(-1, ResManager.loadKDString("请至少输入一家组织。",
                        "AdjustCheckCommonSpreadValidator_1", "fi-bcm-formplugin", new Object[0]));
                return false;
            }

        }
        // Back is exempt from the share-source and sort-flag checks; every other operation is
        // refused for entries whose source is share or share-linkage.
        if (RptAdjustStatusEnum.BACK != this.rptAdjustStatusEnum) {
            if(ElimHeaderSourceEnum.SHARE.getValue().equals(getAdjustModel().getEntrySource())
                    || ElimHeaderSourceEnum.SHARE_LINKAGE.getValue().equals(getAdjustModel().getEntrySource())){
                this.addErrorMessage(-1, ResManager.loadKDString("共享类型的分录不能单独保存或者提交。",
                        "AdjustCheckCommonSpreadValidator_2", "fi-bcm-formplugin", new Object[0]));
                return false;
            }
            //0,校验分录请求在排序后，提取时如果没有刷新而进行编辑操作;
            if (isLinkPage() && getCtx().getSingleUserObject("sortFlag") != null){
                this.addErrorMessage(-1, ResManager.loadKDString("借贷排序后，需刷新或重新打开后编辑。",
                        "AdjustCheckCommonSpreadValidator_3", "fi-bcm-formplugin", new Object[0]));
                return false;
            }
        }
        return true;
    }

    /**
     * 验证页面状态
     */
    private boolean validateStatus(RptAdjustStatusEnum ... canOpEnum) {
        // 当前操作需在允许的操作列表中
        if (!Arrays.stream(canOpEnum).anyMatch(e -> e == this.rptAdjustStatusEnum)) {
            // The message shows the stored record's status and the attempted operation; the stored
            // status comes from adjust, so this relies on checkStatus having returned early when
            // adjust is null.
            super.addErrorMessage(-1, String.format(ResManager.loadKDString("当前分录是%1$s状态,不可执行%2$s操作。",
                    "AdjustCheckCommonSpreadValidator_4", "fi-bcm-formplugin", new Object[0]),
                    RptAdjustStatusEnum.getStatusEnumBy(adjust.getString("status")).text(),
                    this.rptAdjustStatusEnum.text())); // 错误单据状态变更
            return false;
        }
        return true;
    }

    private boolean checkStatus() {
        // With no stored record there is no current status to transition from, so any operation
        // passes this check.
        if (this.adjust == null) {
            return true;
        }
        String status = adjust.getString("status");
        //暂存状态
        if (RptAdjustStatusEnum.TEMPSAVE.status().equals(status)) {
            return validateStatus(RptAdjustStatusEnum.SAVE, RptAdjustStatusEnum.TEMPSAVE);
        }
        //保存状态
        if (RptAdjustStatusEnum.SAVE.status().equals(status)
                || RptAdjustStatusEnum.BACK.status().equals(status)) {
            return validateStatus(RptAdjustStatusEnum.SAVE, RptAdjustStatusEnum.TEMPSAVE,
                    RptAdjustStatusEnum.COMMIT); // 保存单据状态下提交、保存。
        }
        // 提交状态
        if (RptAdjustStatusEnum.COMMIT.status().equals(status)) {
            // When ConfigServiceHelper.isHwApp() is true, a submitted entry can only be ratified;
            // otherwise it can only be audited or sent back.
            return ConfigServiceHelper.isHwApp() ? validateStatus(
                    RptAdjustStatusEnum.RATIFY)
                    : validateStatus(RptAdjustStatusEnum.AUDIT, RptAdjustStatusEnum.BACK);
        }
        // 确认状态
        if (RptAdjustStatusEnum.RATIFY.status().equals(status)) {
            return validateStatus(RptAdjustStatusEnum.AUDIT, RptAdjustStatusEnum.CANCEL_RATIFY);
        }
        // 审核状态
        if (RptAdjustStatusEnum.AUDIT.status().equals(status)) {
            return validateStatus(RptAdjustStatusEnum.BACK);
        }
        // 取消提交状态
        if (RptAdjustStatusEnum.CANCEL_COMMIT.status().equals(status)) {
            return validateStatus(RptAdjustStatusEnum.COMMIT);
        }
        // 取消确认状态
        if (RptAdjustStatusEnum.CANCEL_RATIFY.status().equals(status)) {
            return validateStatus(RptAdjustStatusEnum.RATIFY);
        }
        // A stored status that matches none of the branches above fails without adding any
        // message.
        return false;
    }

    /**
     * 校验联动分录是否允许操作: 联动页面下需源分录为审核状态
     */
    private boolean checkLinked() {
        // Applies only on the link page and only when a stored record exists; outside the link
        // page this check always passes.
        if (adjust != null && isLinkPage()) {
            boolean isLinkageHeader = adjust.getString("entrysource")
                    .equals(ElimHeaderSourceEnum.SOURCE_LINKAGE.getValue())
                    || adjust.getString("entrysource")
                    .equals(ElimHeaderSourceEnum.SHARE_LINKAGE.getValue());
            if (isLinkageHeader) {
                long linkAdjustId = adjust.getLong("linkagelinksource");
                // For linkage headers the field is overwritten with the linked source record
                // (number, name and status only). This is safe only because checkLinked runs last
                // in dealValidate.
                adjust = QueryServiceHelper.queryOne("bcm_rptadjust",
                        "number,name,status",
                        new QFBuilder("id", "=", linkAdjustId).toArray());
            }
            // A source record missing from the query also fails here, because adjust becomes null.
            boolean isAudit = adjust != null && adjust.getString("status")
                    .equals(RptAdjustStatusEnum.AUDIT.status());
            if (!isAudit) {
                super.addErrorMessage(-1, ResManager.loadKDString("拆分状态下联动分录保存、审核或者提交都需要源分录为审核状态。",
                        "AdjustCheckCommonSpreadValidator_5", "fi-bcm-formplugin", new Object[0]));
                return false;
            }
        }
        return true;
    }

    private boolean isLinkPage() {
        // A missing "isLinkPage" user object counts as false.
        return super.getCtx().getSingleUserObject("isLinkPage") == null ? Boolean.FALSE :
                (Boolean) super.getCtx().getSingleUserObject("isLinkPage");
    }

    private boolean checkAutoCreate() {
        // 提交、审核、确认、打回 校验是否允许操作自动生成的调整分录
        if (RptAdjustStatusEnum.COMMIT == this.rptAdjustStatusEnum
                || RptAdjustStatusEnum.AUDIT == this.rptAdjustStatusEnum
                || RptAdjustStatusEnum.RATIFY == this.rptAdjustStatusEnum
                || RptAdjustStatusEnum.BACK == this.rptAdjustStatusEnum) {
            // The model's source type must parse as an int. Sheet-investment entries are blocked
            // unless child parameter CM003 allows auto-created investment entries.
            if (ElimRptAdjSourceTypeEnum.SHEETINV.getValue() == Integer.parseInt(getAdjustModel().getSourceType())) {
                boolean allowInvAutoCreate = ConfigServiceHelper.getBoolChildParam(getModelId(),
                        "CM003", ChildConfigEnum.INVAUTOCREATE.getBusinesstypevalue());
                if (!allowInvAutoCreate) {
                    this.addErrorMessage(-1, ResManager.loadKDString("不可打回或修改自动生成的调整抵销分录。如需执行此操作，请联系系统管理员改变系统参数设置。",
                            "AdjustCheckCommonSpreadValidator_6", "fi-bcm-formplugin", new Object[0]));
                    return false;
                }
            }
            else if (ElimRptAdjSourceTypeEnum.AUTO.getValue() == Integer.parseInt(getAdjustModel().getSourceType())) {
                // Auto entries are checked row by row; a single row whose numeric entrysource is
                // refused by checkCanOperAutoElim blocks the whole operation, while rows with an
                // empty entrysource are ignored.
                boolean isAutoAdjust = getEffectRows().stream().anyMatch(rowIndex-> {
                    Object value = getCell(rowIndex, "entrysource").getValue();
                    return value != null && !getCtx().checkCanOperAutoElim(Integer.parseInt(value.toString()));
                });
                if (isAutoAdjust){
                    this.addErrorMessage(-1, ResManager.loadKDString("不可打回或修改自动生成的调整抵销分录。如需执行此操作，请联系系统管理员改变系统参数设置。",
                            "AdjustCheckCommonSpreadValidator_6", "fi-bcm-formplugin", new Object[0]));
                    return false;
                }
            }
        }
        return true;
    }

    private boolean checkNameAndNumber() {
        //单据为暂存、保存时，需要校验名称、编码非空及编码的唯一性
        if (RptAdjustStatusEnum.TEMPSAVE != this.rptAdjustStatusEnum
                && RptAdjustStatusEnum.SAVE != this.rptAdjustStatusEnum) {
            return true;
        }
        // 名称不能为空
        if (StringUtils.isEmpty(getAdjustModel().getName())) {
            this.addErrorMessage(-1, ResManager.loadKDString("名称不能为空。",
                    "AdjustCheckCommonSpreadValidator_7", "fi-bcm-formplugin", new Object[0]));
            return false;
        }
        // 编码不能为空
        String updateNumber = getAdjustModel().getNumber();
        if (StringUtils.isEmpty(updateNumber)) {
            this.addErrorMessage(-1, ResManager.loadKDString("编码不能为空。",
                    "AdjustCheckCommonSpreadValidator_8", "fi-bcm-formplugin", new Object[0]));
            return false;
        }

        //不修改编码，不再验证唯一性
        if ((this.adjust != null && updateNumber.equals(adjust.getString("number")))
                || !AdjustmentServiceHelper.adjustNumberIsExist(getAdjustModel(), updateNumber)) {
            return true;
        }
        // 编码已存在
        this.addErrorMessage(-1, ResManager.loadKDString("编码已存在。",
                "AdjustCheckCommonSpreadValidator_9", "fi-bcm-formplugin", new Object[0]));
        return false;

    }

    @Override
    protected String getValidatorKey() {
        return null;
    }
}
