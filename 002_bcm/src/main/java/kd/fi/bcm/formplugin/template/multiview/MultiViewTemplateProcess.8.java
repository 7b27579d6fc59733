package kd.fi.bcm.formplugin.template.multiview;
import com.google.common.base.Joiner;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.spread.F7ItemFillBackArgs;
import kd.bos.form.spread.LookUpDataArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.extdata.model.DimFieldEntry;
import kd.fi.bcm.business.extdata.model.ExtFieldEntry;
import kd.fi.bcm.business.extdata.model.ExtendsModel;
import kd.fi.bcm.business.template.model.AreaRangeEntry;
import kd.fi.bcm.business.template.model.DynaEntityObject;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.enums.PositionTypeEnum;
import kd.fi.bcm.common.enums.TemplateUsageEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.spread.SpreadUtils;
import kd.fi.bcm.formplugin.template.AbstractTemplateBasePlugin;
import kd.fi.bcm.formplugin.template.ICommunicateBtwForm;
import kd.fi.bcm.formplugin.util.ObjectConvertUtils;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.extend.ExtendInfo;
import kd.fi.bcm.spread.domain.view.event.IAfterEventHandle;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;

public class MultiViewTemplateProcess extends AbstractTemplateBasePlugin implements IAfterEventHandle,
        ICommunicateBtwForm, MainPage {


    /**
     * Passed to the member setting form to tell it whether it was opened from an area change.
     */
    private boolean isFromChangeArea = false;


    /**
     * F7选择后回填单元格成员
     *
     * @param arg 回填参数
     */
    @Override
    public void setSpreadF7Item(F7ItemFillBackArgs arg) {
        // The entity check runs before the array is indexed; the lookup uses the first entity and
        // the first dimension number.
        String[] entityNums = findEntityNumFromTemplateModel(arg.getR(), arg.getC());
        checkEntityExists(entityNums);
        String[] dimNums = getDimensionNumberOnRowOrColDim(arg.getR(), arg.getC());
        //查询维度
        DynamicObject dynaObj = QueryServiceHelper.queryOne("bcm_dimension", "id,name,number", new QFilter[]{new QFilter("membermodel", "=", entityNums[0]), getQFilterByModelID(), new QFilter("number", "=", dimNums[0])});
        IDimension dimension = ObjectConvertUtils.toIDimension(dynaObj);
        IDimMember member = new DimMember(arg.getName(), arg.getNumber(), arg.getName(), dimension);
        // Existing members are cleared first so the cell holds only the picked member; an empty
        // number leaves the cell cleared.
        getEffectiveSheet().getCell(arg.getR(), arg.getC()).clearMembersOfUserObject();
        if (!StringUtils.isEmpty(member.getNumber())) {
            getEffectiveSheet().getCell(arg.getR(), arg.getC()).addDim2UserObject(member);
        }
        // The client cell is refreshed and the spread model cached so later requests see the new
        // member.
        invokeJsupdateCellValues(arg.getR(), arg.getC());

        cacheSpreadModel();   //Cache the spreadModel
    }

    /**
     * 单元格F7查找数据
     *
     * @param args 查找参数
     */
    public void spreadF7LookUpData(LookUpDataArgs args) {
        String[] entityNum = findEntityNumFromTemplateModel(args.getR(), args.getC());
        String[] dimNums = getDimensionNumberOnRowOrColDim(args.getR(), args.getC());
        // The lookup needs exactly one entity; none or several show an error listing what was
        // found.
        if (entityNum != null && entityNum.length == 1) {
            SpreadUtils.spreadF7lookUpData(getClientViewProxy(), "template_spread", entityNum[0], dimNums[0], args, getModelId());
        } else {
            getView().showErrorNotification(String.format(ResManager.loadKDString("找不到维度实体或存在多个维度的情况。%s", "MultiViewTemplateProcess_46", "fi-bcm-formplugin", new Object[0]), Arrays.toString(entityNum)));
        }
    }


    /**
     * 打开表单页
     *
     * @param formId     表单ID
     * @param callBackId 回调标识
     */
    private void openFormPage(String formId, String callBackId) {

        TemplateModel template = getTemplateModel();

        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(formId);
        formShowParameter.setParentPageId(this.getView().getPageId());

        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("KEY_MODEL_ID", getModelId());
        boolean flag;
        switch (callBackId) {
            case "callBack4DimSetting":
                formShowParameter.setCustomParam("hasSplit", hasSplit());
                formShowParameter.setCaption(ResManager.loadKDString("维度设置", "MultiViewTemplateProcess_47", "fi-bcm-formplugin",
                        new Object[0]));
                break;
            case "callBack4BaseSetting":
                TemplateModel templateModel = getTemplateModel();
                QFilter filter2 = new QFilter("id", "!=", Long.valueOf(templateModel.getId()));
                QFilter filter = new QFilter("group", "=", Long.valueOf(templateModel.getGroup()));
                QFilter[] filters = {filter2, filter};
                flag = QueryServiceHelper.exists("bcm_templateentity", filters);
                formShowParameter.setStatus(OperationStatus.EDIT);
                // True when no other template in the same group exists, the current one excluded.
                formShowParameter.setCustomParam("exist", !flag);
                formShowParameter.setCaption(ResManager.loadKDString("基本信息", "MultiViewTemplateProcess_48", "fi-bcm-formplugin",
                        new Object[0]));
                break;
            case "callBack4BaseweaveSetting":
                formShowParameter.setCustomParam("weave", "isweave");
                formShowParameter.setStatus(OperationStatus.EDIT);
                formShowParameter.setCaption(ResManager.loadKDString("编制说明", "MultiViewTemplateProcess_49", "fi-bcm-formplugin",
                        new Object[0]));
                break;
            case "callBack4MembSetting":
                // Each early return in this switch shows a tip and skips showing the form, so no
                // callback fires.
                if (template.getAreaRangeEntries().size() == 0) {
                    getView().showTipNotification(ResManager.loadKDString("请先设置区域!", "MultiViewTemplateProcess_32", "fi-bcm-formplugin",
                            new Object[0]));
                    return;
                }
                AreaRangeEntry e = getOverlapAreaRange(this.getSpreadSelector().getRect());
                if (e == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("选择位置未设置区域信息。",
                            "MultiViewTemplateProcess_33", "fi-bcm-formplugin",
                            new Object[0]));
                    return;
                }
                if (StringUtils.isEmpty(e.getStartPosition())) {
                    this.getView().showTipNotification(ResManager.loadKDString("未设置数据开始位置，请设置。",
                            "MultiViewTemplateProcess_34", "fi-bcm-formplugin",
                            new Object[0]));
                    return;
                }
                formShowParameter.setCaption(String.format(ResManager.loadKDString("行列维位置 - %s", "MultiViewTemplateProcess_50", "fi-bcm-formplugin",
                        new Object[0]), e.getAreaRange()));

                formShowParameter.setCustomParam("areaRange", e.getAreaRange());
                formShowParameter.setCustomParam("startPosition", e.getStartPosition());
                formShowParameter.setCustomParam("isFromChangeArea", isFromChangeArea);
                break;
            //填列类为Cell F7 选择的统一回调
            case "cellF7":
                String[] entityNums = findEntityNumFromTemplateModel(this.getSelectorStartRow(), this.getSelectorStartCol());
                if (entityNums == null || entityNums.length == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("无效的F7选择，因所选单元格F7不在有效的数据区域内，请检查！",
                            "MultiViewTemplateProcess_51", "fi-bcm-formplugin",
                            new Object[0]));
                    return;
                }
                // The member ids of the selected cell are sent joined with ";", for example
                // "101;102".
                Long[] ids = getSelectCellMemberIDs(entityNums, false);
                PositionInfo e1 = getOverlapPosition(this.getSpreadSelector().getRect());
                formShowParameter.setCustomParam("areaRange", e1.getAreaRange());

                if (ids != null) {
                    formShowParameter.setCustomParam("ids", Joiner.on(";").join(ids));
                }
                formShowParameter.setCustomParam("positionType", judgeDimOnSelectCellPositionType(this.getSelectorStartRow(), this.getSelectorStartCol()).getValue());
                String lock = getLockType(e1);
                if (StringUtils.isNotEmpty(lock)) {
                    formShowParameter.setCustomParam("lock", lock);
                }
                String lockDim = getLockDim();
                if (StringUtils.isNotEmpty(lockDim)) {
                    formShowParameter.setCustomParam("lockDim", lockDim);
                }
                break;
            //交叉单元格F7
            case "modifyCrossCellF7":
                String[] entity = findEntityNumBySpecifiedArea(this.getSpreadSelector().getStartPosition());
                // Cross cells always open with the ONCROSS position type and ask the form to check
                // that every position is filled.
                Long[] mids = getSelectCellMemberIDs(entity, true);
                PositionInfo e2 = getOverlapPosition(this.getSpreadSelector().getRect());
                formShowParameter.setCustomParam("areaRange", e2.getAreaRange());
                if (mids != null) {
                    formShowParameter.setCustomParam("ids", Joiner.on(";").join(mids));
                }
                formShowParameter.setCustomParam("positionType", PositionTypeEnum.ONCROSS.getValue());
                formShowParameter.setCustomParam("checkAllFill", true);
                break;
            case "callBackweaveinfo":
                formShowParameter.setCaption(ResManager.loadKDString("请填入编制信息", "MultiViewTemplateProcess_52",
                        "fi-bcm-formplugin",
                        new Object[0]));
                formShowParameter.setCustomParam("selectrow", this.getSelectorStartRow());
                formShowParameter.setCustomParam("selectcol", this.getSelectorStartCol());
                break;
            case "callBack4FloatSetting":
                // Floating forms are non-modal, so the visible controls of this page are disabled
                // while they are open.
                formShowParameter.getOpenStyle().setShowType(ShowType.Floating);
                this.getView().setEnable(Boolean.valueOf(false), getVisibleCtrlKeys());
                break;
            case "callBack4paramSetting":
                formShowParameter.setCustomParam("isallowaddic", getTemplateModel().isAllowaddic());
                formShowParameter.setCustomParam("isautocalculate", getTemplateModel().isAutoCalculate());
                formShowParameter.setCustomParam("accountreclass", getTemplateModel().getAccountreclass());
                formShowParameter.setCustomParam("issavebydim", getTemplateModel().isSaveByDim());
                formShowParameter.setCustomParam("ischeckstatus", getTemplateModel().getIsCheckStatus());
                formShowParameter.setCustomParam("uncheckentity", getTemplateModel().getUnCheckEntity());
                formShowParameter.setCustomParam("isdefaulthasauth", getTemplateModel().getIsDefaultHasAuth());
                break;
            case "callBack4ExtendAreaSetting":
                if (!this.checkAreaForExt(null)) {
                    return;
                }
                formShowParameter.setCustomParam("area", this.getSpreadSelector().getRect());
                formShowParameter.setCustomParam("templatenumber", getTemplateModel().getNumber());
                // 是否是编制底稿模板
                formShowParameter.setCustomParam("isweavetemplate", !getTemplateModel().getIsOnlyRead() && getTemplateModel().getUsage().equals(TemplateUsageEnum.FORWEAVE.getValue()));
                formShowParameter.getOpenStyle().setShowType(ShowType.Floating);
                this.getView().setEnable(Boolean.valueOf(false), getVisibleCtrlKeys());
                break;
            // Three paths. With an overlapping area that has a stored position and extend info,
            // the model id is looked up by its number. With an overlapping area that is a plain
            // data area, the form is refused. With no overlapping area, the selected rectangle and
            // the model id passed to this form are used.
            case "callBack4ExtendMembSetting":
                AreaRangeEntry e5 = getOverlapAreaRange(this.getSpreadSelector().getRect());
                String areaStr = "";
                Long extId = 0L;
                PositionInfo positionInfo = null;
                if (e5 != null) {
                    positionInfo = this.getSpreadModel().getAreaManager().searchStorePositionInfo(e5.getAreaRange());
                    if (positionInfo != null) {
                        ExtendInfo extendInfo = positionInfo.getExtendInfo();
                        areaStr = positionInfo.getAreaRange();
                        if (extendInfo == null) {
                            this.getView().showTipNotification(String.format(ResManager.loadKDString("当前拓展数据区域和数据区域%s重叠，设置拓展数据区域失败。", "MultiViewTemplateProcess_95", "fi-bcm-formplugin",
                                    new Object[0]), areaStr));
                            return;
                        }
                        String extModelNumber = extendInfo.getExtModelNumber();
                        QFilter qFilter = new QFilter("number", "=", extModelNumber);
                        qFilter.and("model", "=", Long.valueOf(getModelId()));
                        DynamicObject dynamicObject = QueryServiceHelper.queryOne("bcm_extendsmodel", "id", qFilter.toArray());
                        // If the extended model number is not found in the current model, no form
                        // is opened and no message is shown.
                        if (dynamicObject == null) {
                            return;
                        }
                        extId = dynamicObject.getLong("id");
                    }
                } else {
                    areaStr = this.getSpreadSelector().getRect();
                    extId = (Long) getFormCustomParam("extenddatamodel");
                }
                ExtendsModel extendsModel = new ExtendsModel().getExtendsModel(extId);
                String message = String.format(ResManager.loadKDString("拓展数据模型编码：%1$s | 业务分组编码：%2$s", "MultiViewTemplateProcess_90", "fi-bcm-formplugin",
                        new Object[0]), extendsModel.getNumber(), extendsModel.getExtendsGroupNumber());
                formShowParameter.setCaption(String.format(ResManager.loadKDString("拓展数据区域 - 行列设置 | %s", "MultiViewTemplateProcess_80", "fi-bcm-formplugin",
                        new Object[0]), message));
                formShowParameter.setCustomParam("templatenumber", getTemplateModel().getNumber());
                formShowParameter.setCustomParam("extenddatamodel", extId);
                formShowParameter.setCustomParam("area", areaStr);
                // The position is sent serialized as bytes; it stays null for a new extended area
                // or when no stored position was found.
                formShowParameter.setCustomParam("ps", positionInfo == null ? null : ObjectSerialUtil.toByteSerialized(positionInfo));
                break;
            // With no overlapping area nothing opens; an area without extend info still opens, but
            // without an extended model id.
            case "callBack4ExtDataCalSetting":
                AreaRangeEntry e6 = getOverlapAreaRange(this.getSpreadSelector().getRect());
                if (e6 == null) {
                    return;
                }
                PositionInfo positionInfo1 = this.getSpreadModel().getAreaManager().searchStorePositionInfo(e6.getAreaRange());
                ExtendInfo extendInfo = positionInfo1 == null ? null : positionInfo1.getExtendInfo();
                if (positionInfo1 != null && extendInfo != null) {
                    String extModelNumber = extendInfo.getExtModelNumber();
                    QFilter qFilter = new QFilter("number", "=", extModelNumber);
                    qFilter.and("model", "=", Long.valueOf(getModelId()));
                    DynamicObject dynamicObject = QueryServiceHelper.queryOne("bcm_extendsmodel", "id", qFilter.toArray());
                    // Unlike the member setting case, a missing model here is raised as a business
                    // error.
                    if (dynamicObject == null) {
                        throw new KDBizException(String.format(ResManager.loadKDString("数据模型%s在当前体系不存在。", "MultiViewTemplateProcess_88", "fi-bcm-formplugin",
                                new Object[0]), extModelNumber));
                    }
                    // Throws when the area has no numeric column, so the form is not opened.
                    isCanSetCal(extendInfo, dynamicObject.getLong("id"));
                    formShowParameter.setCustomParam("extenddatamodel", dynamicObject.getLong("id"));
                }
                formShowParameter.setCustomParam("ps", positionInfo1 == null ? null : ObjectSerialUtil.toByteSerialized(positionInfo1));
                formShowParameter.setCustomParam("KEY_MODEL_ID", getModelId());
                List<String> rank = getTemplateModel().getRank();
                formShowParameter.setCustomParam("mustinput", rank);
                break;
        }

        // F7 keys kept in the page cache are passed on so the opened form can use them.
        if (this.getPageCache().get("f7keys") != null) {
            formShowParameter.setCustomParam("f7keys", this.getPageCache().get("f7keys"));
        }

        // 将表格模型写入模板模型
        template.setData(getSpreadModelSerial());

        formShowParameter.setCustomParam(KEY_TEMPLATE_MODEL, this.getTemplateModelSerial());//模板模型
        // The close callback carries callBackId so the result is routed back to the matching
        // handler.
        if (StringUtils.isNotEmpty(callBackId)) {
            CloseCallBack closeCallBack = new CloseCallBack(this, callBackId);
            formShowParameter.setCloseCallBack(closeCallBack);
        }
        this.getView().showForm(formShowParameter);
    }

    /**
     * Passes only when at least one extended column maps to an extended field whose mapped type
     * contains "numext"; in every other case, including null or empty columns, it throws with the
     * prepared message.
     */
    private void isCanSetCal(ExtendInfo extendInfo, long extId) {
        String message = String.format(ResManager.loadKDString("拓展数据区域中，没有数值、货币或比例类型的列字段成员，不能进行计算设置。", "MultiViewTemplateProcess_89", "fi-bcm-formplugin",
                new Object[0]), extendInfo.getExtModelNumber());
        ExtendsModel extendsModel = new ExtendsModel().getExtendsModel(extId);
        List<DimFieldEntry> dimFieldEntryList = extendsModel.getDimFieldEntry();
        Map<String, DynaEntityObject> map = new HashMap<>(16);
        // Dimension fields go in first and only the first entry per number is kept, so a column
        // whose number also names a dimension resolves to that dimension and never counts as
        // numeric.
        dimFieldEntryList.forEach(dimFieldEntry -> {
            String number = dimFieldEntry.getDimension().getNumber();
            if (!map.containsKey(number)) {
                map.put(number, dimFieldEntry);
            }
        });
        List<ExtFieldEntry> extFieldEntrys = extendsModel.getExtFieldEntry();
        extFieldEntrys.forEach(extFieldEntry -> {
            String number = extFieldEntry.getExtField().getNumber();
            if (!map.containsKey(number)) {
                map.put(number, extFieldEntry);
            }
        });
        List<String> cols = extendInfo.getCols();
        if (cols != null && !cols.isEmpty() && cols.stream().anyMatch(col -> map.get(col) instanceof ExtFieldEntry && ((ExtFieldEntry) map.get(col)).getExtField().getMapped().contains("numext"))) {
            return;
        }
        throw new KDBizException(message);
    }

    /**
     * Builds a map from field number to display name for the extended model with this number in
     * the current model.
     */
    private Map<String, String> getExtModelForNumber(String extModelNumber) {
        QFilter qFilter = new QFilter("number", "=", extModelNumber);
        qFilter.and("model", "=", Long.valueOf(getModelId()));
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("bcm_extendsmodel", "id", qFilter.toArray());
        ExtendsModel extendsModel = new ExtendsModel().getExtendsModel(dynamicObject.getLong("id"));
        Map<String, String> map = new HashMap<>(16);
        List<DimFieldEntry> dimFieldEntryList = extendsModel.getDimFieldEntry();
        dimFieldEntryList.forEach(dimFieldEntry -> map.put(dimFieldEntry.getDimension().getNumber(), dimFieldEntry.getDimension().getName()));
        List<ExtFieldEntry> extFieldEntrys = extendsModel.getExtFieldEntry();
        // Extended fields are put after dimension fields, so on a shared number the extended
        // field's name wins here, the opposite precedence of isCanSetCal.
        extFieldEntrys.forEach(extFieldEntry -> map.put(extFieldEntry.getExtField().getNumber(), extFieldEntry.getExtField().getName()));
        return map;
    }

}
