package kd.fi.bcm.formplugin.template.multiview;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.template.model.AreaRangeEntry;
import kd.fi.bcm.business.util.MyTemplateUtil;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.BcmBasePluginUtil;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.template.AbstractTemplateBasePlugin;
import kd.fi.bcm.formplugin.template.ICommunicateBtwForm;
import kd.fi.bcm.formplugin.template.MyTemplateProcessPlugin;
import kd.fi.bcm.formplugin.template.util.TemplateExtendModelRefUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.event.IAfterEventHandle;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Multi-view template editor. Save, formula view and component are handled on every tab; other
 * toolbar items are routed by the current view tab.
 */
public class MultiViewTemplateProcess extends AbstractTemplateBasePlugin implements IAfterEventHandle, ICommunicateBtwForm, MainPage {

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        String currentViewKey = getCurrentViewTab();
        switch (itemKey) {
            case "btn_save":
                if (null != getFormCustomParam("read")) {
                    throw new KDBizException(ResManager.loadKDString("您没有此模板编辑权限。", "MultiViewTemplateProcess_12", "fi-bcm-formplugin", new Object[0]));
                }
                boolean supportNewMytemplate = ConfigServiceHelper.getBoolParam(Long.valueOf(getModelId()), "isSupportNewMytemplate");
                boolean isNewMytemplate = supportNewMytemplate && MyTemplateUtil.isExitNewOrgTemplate(getTemplateModel(), "bcm_orgrpttemplate");
                boolean exitOrgTemplateOrReport = MyTemplateUtil.isExitOrgTemplateOrReport(getTemplateModel(), "bcm_orgrpttemplate");
                // Each confirmation below returns before handleSaveEvent, so the save happens here
                // only when no dialog is shown. The user's answer arrives under the callback id
                // given to the listener.
                if (exitOrgTemplateOrReport && !isNewMytemplate && !(getPlugin() instanceof MyTemplateProcessPlugin)) {
                    getView().showConfirm(ResManager.loadKDString("该模板已经按照组织生成了我的模板，修改报表模板不会同步到我的模板，是否仍要修改报表模板？", "MultiViewTemplateProcess_70", "fi-bcm-formplugin", new Object[0]), MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener("exitorgtemplate_comfirm", this));
                    return;
                }
                // The null check comes before the cast so that a missing "isChange" does not fail
                // when unboxed.
                if (null != template.get("isChange") && ((Boolean) template.get("isChange")).booleanValue() && supportNewMytemplate && exitOrgTemplateOrReport) {
                    getView().showConfirm(ResManager.loadKDString("该模板有行列维调整，保存会清除个性化模板内容，是否仍要修改报表模板？", "MultiViewTemplateProcess_79", "fi-bcm-formplugin", new Object[0]), MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener("exitorgtemplate_comfirm", this));
                    return;
                } else if (isNewMytemplate && !(getPlugin() instanceof MyTemplateProcessPlugin) && isChangeOrgTemCell()) {
                    getView().showConfirm(ResManager.loadKDString("是否覆盖修改内容到个性化模板?", "MultiViewTemplateProcess_78", "fi-bcm-formplugin", new Object[0]), MessageBoxOptions.YesNoCancel, ConfirmTypes.Default, new ConfirmCallBackListener("recoverOrgTemplate_comfirm", this));
                    return;
                } else if (MyTemplateUtil.isExitOrgTemplateOrReport(getTemplateModel(), "bcm_reportentity") && getPlugin() instanceof MyTemplateProcessPlugin) {
                    getView().showConfirm(ResManager.loadKDString("已经按照我的模板生成了报表记录，如要在报表编制获取最新的模板，需状态重置，是否仍要修改我的模板？", "MultiViewTemplateProcess_71", "fi-bcm-formplugin", new Object[0]), MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener("exitorgtemplate_comfirm", this));
                    return;
                } else {
                    // "isSaveEntry" is put only on the direct save path; the confirmation paths
                    // above leave it unset.
                    getPageCache().put("isSaveEntry", Boolean.TRUE.toString());
                    lockToolbarItemsIfOnlyRead();
                }
                handleSaveEvent();
                break;
            case "bar_formulaview":
                beforeShowFormulaView();
                break;
            case "btn_component":
                showComponentView();
                break;
            default:
                switch (currentViewKey) {
                        case "tab_style":
                            handleStyleViewItemClickEvent(itemKey);
                            break;
                        case "tab_memb":
                            handleMemberViewItemClickEvent(itemKey);
                            break;
                        case "tab_cross":
                            handleCrossViewItemClickEvent(itemKey);
                            break;
                        // Toolbar items not handled above are valid only on the style, member and
                        // cross tabs. Any other tab key is rejected.
                        default:
                            throw new KDBizException(String.format(ResManager.loadKDString("未支持的模板视图%s!", "MultiViewTemplateProcess_13", "fi-bcm-formplugin", new Object[0]), currentViewKey));
                }
        }
    }

    private void showComponentView() {
        String area = getSpreadSelector().getRect();
        String[] split = area.split(":");
        // The rect is read as "start:end". When a single cell is selected both ends are equal,
        // which is not an area, so the component form is not opened.
        if (split[0].equals(split[1])) {
            getView().showTipNotification(ResManager.loadKDString("保存为组件功能需要先选中报表表样的一个区域，请先选中一个区域再执行此操作。", "MultiViewTemplateProcess_96", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        Long fidmmodelId = getFidmmodel();
        if (Objects.isNull(fidmmodelId)) {
            getView().showTipNotification(ResManager.loadKDString("当前体系未启用披露管理应用，请启用披露管理应用后使用该功能。", "MultiViewTemplateProcess_100", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bcm_component_info");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("sheet", ObjectSerialUtil.toByteSerialized(generateSheetObj(split)));
        formShowParameter.setCustomParam("templateId", getTemplateModel().getId());
        formShowParameter.setCustomParam("selectedarea", area);
        formShowParameter.setCustomParam("pageDimension", getPageDimension());
        formShowParameter.setCustomParam("KEY_MODEL_ID", getModelId());
        CloseCallBack closeCallBack = new CloseCallBack(this, "component_confirm");
        formShowParameter.setCloseCallBack(closeCallBack);
        getView().showForm(formShowParameter);
    }

    /**
     * 获取披露管理应用启用状态
     *
     * @return 应用主键id/null
     */
    private Long getFidmmodel() {
        // Null when no fidm_model row exists for this model. If there are several rows, the first
        // one is used.
        Long fidmmodelId = null;
        QFilter filter = new QFilter("model", "=", getModelId());
        DynamicObjectCollection fidmmodelList = QueryServiceHelper.query("fidm_model", "id,number,name", new QFilter[]{filter});
        if (CollectionUtils.isNotEmpty(fidmmodelList)) {
            fidmmodelId = fidmmodelList.get(0).getLong("id");
        }
        return fidmmodelId;
    }

    private Object generateSheetObj(String[] area) {
        int[] startXY = ExcelUtils.pos2XY(area[0]);
        int[] endXY = ExcelUtils.pos2XY(area[1]);
        Sheet sheet = new Sheet();
        getEffectiveSheet().iteratorRangeCells(startXY[1], endXY[1], startXY[0], endXY[0], c -> {
            // Cells are shifted so the top-left cell of the selection lands at offset (0, 0). For
            // example, a cell one row below and two columns right of the start lands at (1, 2).
            Cell cell = sheet.getCell(c.getRow() - startXY[1], c.getCol() - startXY[0]);
            String position = ExcelUtils.xy2Pos(c.getCol(), c.getRow());
            PositionInfo pos = getOverlapPosition(position);
            // Only values outside any data area are copied; cells inside a data area stay empty in
            // the component sheet. Styles are not copied.
            if ((null == pos) || !ExcelUtils.isWithInScope(pos.getAreaRange(), position)) {
                cell.setValue(c.getValue());
            }
        });
        return sheet;
    }

    /**
     * True when a cell on sheet 0 has its "c_f" flag set to true and its "cid" is in the set of
     * differing formula cell ids. A null set yields false. A "cid" matches only if it is an
     * Integer equal to a set member.
     */
    private boolean isChangeOrgTemCell() {
        Sheet sheet = getSpreadModel().getBook().getSheet(0);
        Set<Integer> cellIds = getDifferFormulaCellIds();
        AtomicBoolean result = new AtomicBoolean(false);
        if (cellIds == null) {
            return result.get();
        }
        // The return below only ends the callback for the current cell, so iteration goes on. The
        // AtomicBoolean carries the result out of the lambda, which cannot assign a local
        // variable.
        sheet.iteratorCells(cell -> {
            Object isChangeFormula = cell.getUserObject().get("c_f");
            if (isChangeFormula != null && Boolean.parseBoolean(isChangeFormula.toString())) {
                Object templateCellId = cell.getUserObject().get("cid");
                if (templateCellId != null && cellIds.contains(templateCellId)){
                    result.set(true);
                    return;
                }
            }
        });
        return result.get();
    }

    /**
     * Asks the client for the spread JSON. The answer is routed back to showFormulaView by method
     * name.
     */
    private void beforeShowFormulaView() {
        Map<String, String> params = new HashMap<>();
        params.put("callback", "invokeAction");
        params.put("invokemethod", "showFormulaView");
        SpreadClientInvoker.invokeGetSpreadJsonMethod(getClientViewProxy(), "template_spread", params);
    }

    /**
     * Public because it is reached by name: the client calls back "showFormulaView" through the
     * "invokeAction" callback set in beforeShowFormulaView, so renaming it breaks the formula
     * view.
     */
    public void showFormulaView(String json) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bcm_tempformula_view");
        formShowParameter.setParentPageId(getView().getPageId());
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("sm", JsonSerializerUtil.toJson(getSpreadModel()));
        formShowParameter.setCustomParam("json", json);
        formShowParameter.setCustomParam("templateId", getTemplateModel().getId());
        formShowParameter.setCustomParam("KEY_MODEL_ID", getModelId());
        getView().showForm(formShowParameter);
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        if (itemKey.equals("btn_save")){
            String entityId = getView().getEntityId();
            String perId = "bcm_templatelist";
            //我的模板视图使用我的模板的权限项
            if ("bcm_mytemplatemulview".equals(entityId)){
                perId = "bcm_mytemplate";
            }
            // Users with root permission on the model skip the sub-system operation permission
            // check.
            if(!MemberPermHelper.ifUserHasRootPermByModel(getUserId(), String.valueOf(getModelId()))){
                // 校验子系统分配的操作权限
                int is = BcmBasePluginUtil.checkPermission(getUserId(), getModelId(),
                        AppMetadataCache.getAppInfo(getBizAppId()).getId(), perId, "4715a0df000000ac");
                // A result of 0 means the operation permission is not granted.
                if (is == 0) {
                    throw new KDBizException(ResManager.loadKDString("您没有此操作权限！", "AbstractBaseFormPlugin_14", "fi-bcm-formplugin", new Object[0]));
                }
            }
            // Any value of the "read" parameter, not only true, blocks saving. itemClick repeats
            // this check.
            if (null != getFormCustomParam("read")) {
                throw new KDBizException(ResManager.loadKDString("您没有此模板编辑权限。", "MultiViewTemplateProcess_12", "fi-bcm-formplugin", new Object[0]));
            }
            // A save started outside the style tab switches to the style tab first. The click is
            // cancelled and the "dosave" flag cached, except when the template has row or column
            // changes, new my-template support is on, and a new org template exists; in that case
            // the click goes through.
            if (!"tab_style".equals(getPageCache().get("tab_current_key"))) {
                Tab reporttab = getControl("tab_view");
                reporttab.activeTab("tab_style");
                if (template.get("isChange") == null || !(Boolean) template.get("isChange") || !ConfigServiceHelper.getBoolParam(Long.valueOf(getModelId()), "isSupportNewMytemplate") || !MyTemplateUtil.isExitNewOrgTemplate(getTemplateModel(), "bcm_orgrpttemplate")) {
                    evt.setCancel(true);
                    cacheTrueOrFalseFlag("dosave", true);
                }
            }
        }
    }

    private void handleStyleViewItemClickEvent(String itemKey) {
        switch (itemKey) {
            case "btn_baseinfo":
                openFormPage("bcm_templateentity", "callBack4BaseSetting");
                break;
            case "btn_weaveexplain":
                openFormPage("bcm_templateentity", "callBack4BaseweaveSetting");
                break;
            case "btn_weaveinfo":
                if(!checkDataPositionSettingCondition2()) {
                    return;
                }
                openFormPage("bcm_weaveinfoentity", "callBackweaveinfo");
                break;
            case "btn_rptparam":
                openFormPage("bcm_reportparam", "callBack4paramSetting");
                break;
            default:
                break;
        }
    }


    private void handleMemberViewItemClickEvent(String itemKey) {
        switch (itemKey) {
            case "btn_areasetting":
                confirmSettingArea(false);
                break;
            case "btn_dimsetting":
                openFormPage("bcm_template_dimsetting", "callBack4DimSetting");
                break;
            case "btn_membsetting":
                if(!checkMembSettingConditional()) {
                    return;
                }
                AreaRangeEntry e = getOverlapAreaRange(getSpreadSelector().getRect());
                if(e != null) {
                    PositionInfo positionInfo = getSpreadModel().getAreaManager().searchStorePositionInfo(e.getAreaRange());
                    if (positionInfo != null && positionInfo.getExtendInfo() != null) {
                        TemplateExtendModelRefUtil.isExtTemplateCheckDimension(getTemplateModel(),
                                ResManager.loadKDString("设置拓展数据区域失败", "MultiViewTemplateProcess_92", "fi-bcm-formplugin", new Object[0]));
                        openFormPage("bcm_extarea_ranksetting", "callBack4ExtendMembSetting");
                        // This break leaves the switch, so a selection inside an extended data
                        // area never reaches the ordinary rank setting below.
                        break;
                    }
                }
                openFormPage("bcm_template_ranksetting", "callBack4MembSetting");
                break;
            case "btn_floatsetting":
                openFloatSetting();
                break;
            case "btn_deletearea":
                handleDeleteAreaEvent();
                break;
            case "btn_extendareasetting":
                TemplateExtendModelRefUtil.isExtTemplateCheckDimension(getTemplateModel(),
                        ResManager.loadKDString("设置拓展数据区域失败", "MultiViewTemplateProcess_92", "fi-bcm-formplugin", new Object[0]));
                confirmSettingArea(true);
                break;
            case "btn_extendmembsetting":
                openFormPage("bcm_extarea_ranksetting", "callBack4ExtendMembSetting");
                break;
            case "btn_extdatacalsetting":
                if(!checkMembSettingConditional()) {
                    return;
                }
                AreaRangeEntry e2 = getOverlapAreaRange(getSpreadSelector().getRect());
                // If the selection overlaps no data area, nothing is opened and no tip is shown.
                if(e2 != null) {
                    PositionInfo positionInfo = getSpreadModel().getAreaManager().searchStorePositionInfo(e2.getAreaRange());
                    if (positionInfo != null && positionInfo.getExtendInfo() != null) {
                        openFormPage("bcm_extarea_calsetting", "callBack4ExtDataCalSetting");
                    } else {
                        getView().showTipNotification(ResManager.loadKDString("请先设置拓展数据区域。","MultiViewTemplateProcess_81", "fi-bcm-formplugin", new Object[0]));
                    }
                }
                break;
            default:
                break;
        }
    }

    private void confirmSettingArea(boolean isExtArae) {
        String selectorRect = getSelectorRect();
        PositionInfo pos = getOverlapPosition(selectorRect);
        // Dimension info cached from an earlier area setting is cleared before each new one.
        getPageCache().remove("diminfo");
        // With no data area under the selection, an extended area first chooses a data model, and
        // a normal area opens the float form. Otherwise the user must confirm, since replacing an
        // area clears its data.
        if (null == pos) {
            if (isExtArae) {
                openFormPage("bcm_extdatamodel_select", "callBack4ExtendAreaSetting");
                return;
            }
            openFloat("area");
        } else {
            // Separate callback ids keep the reset of an extended area apart from the reset of a
            // normal area.
            String callBackId = isExtArae ? "resetextarea_comfirm" : "resetarea_comfirm";
            getView().showConfirm(
                    String.format(ResManager.loadKDString("已存在数据区域(%1$s),是否修改为新数据区域(%2$s),且将清空已有数据？", "MultiViewTemplateProcess_15", "fi-bcm-formplugin", new Object[0]), pos.getAreaRange(), selectorRect),
                    String.format(ResManager.loadKDString("已存在数据区域(%1$s),是否修改为新数据区域(%2$s),且将清空已有数据？", "MultiViewTemplateProcess_15", "fi-bcm-formplugin", new Object[0]), pos.getAreaRange(), selectorRect),
                    MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                    new ConfirmCallBackListener(callBackId, this));
        }
    }
}
