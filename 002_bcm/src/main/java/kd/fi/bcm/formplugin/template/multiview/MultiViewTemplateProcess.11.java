package kd.fi.bcm.formplugin.template.multiview;

import com.google.common.collect.Lists;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.businessfield.MulBasedataField;
import kd.bos.metadata.form.ContainerAp;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MutexServiceHelper;
import kd.fi.bcm.business.serviceHelper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.serviceHelper.UserServiceHelper;
import kd.fi.bcm.business.template.model.BaseEntry;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.util.DataEntityUtils;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.Point;
import kd.fi.bcm.formplugin.common.IRefreshList;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.template.AbstractTemplateBasePlugin;
import kd.fi.bcm.formplugin.template.ICommunicateBtwForm;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadSelector;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.event.IAfterEventHandle;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;

public class MultiViewTemplateProcess extends AbstractTemplateBasePlugin implements IAfterEventHandle, ICommunicateBtwForm, MainPage {

    private void bindPageDimCtrlMapping() {
        MainEntityType mainEntityType = this.getModel().getDataEntityType();
        DataEntityPropertyCollection props = mainEntityType.getProperties();
        this.getTemplateModel().getPageDimensionEntries().forEach(e -> {
            String membEntityNum = e.getDimension().getMemberEntityNumber();
            String f7Key = sugarKey(e.getDimension().getNumber());
            // The containsKey guard keeps repeated calls from adding the same F7 field to the
            // entity type twice.
            if (!props.containsKey(f7Key)) {
                DataEntityUtils.addMultiBasedataF7ToMainEntity(this.getControl("dimpanel"), mainEntityType, f7Key, membEntityNum, this.getModel(), this.getView());
                if (DimTypesEnum.SCENARIO.getNumber().equals(e.getDimension().getNumber())) {
                    String f7Key4Formula = f7Key + "4formula";
                    DataEntityUtils.addBasedataF7ToMainEntity(this.getControl("dimpanel"), mainEntityType, f7Key4Formula, membEntityNum, this.getModel(), this.getView());
                }
            }
        });
        this.getTemplateModel().getPagePropEntries().forEach(e -> {
            String f7Key = sugarKey(e.getDimension().getNumber());
            String membEntityNum = e.getDimension().getMemberEntityNumber();
            if (!props.containsKey(f7Key)) {
                // Page property F7s pick from "bcm_definedpropertyvalue", while their scenario
                // formula F7 still uses the dimension's member entity.
                DataEntityUtils.addMultiBasedataF7ToMainEntity(this.getControl("dimpanel"), mainEntityType, f7Key, "bcm_definedpropertyvalue", this.getModel(), this.getView());
                if (DimTypesEnum.SCENARIO.getNumber().equals(e.getDimension().getNumber())) {
                    String f7Key4Formula = f7Key + "4formula";
                    DataEntityUtils.addBasedataF7ToMainEntity(this.getControl("dimpanel"), mainEntityType, f7Key4Formula, membEntityNum, this.getModel(), this.getView());
                }
            }
        });
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        String ctrlKey = e.getKey();
        // Keys without the "bcm_" prefix, and "_id" keys, get no control from this plugin.
        if (!ctrlKey.startsWith("bcm_") || ctrlKey.endsWith("_id")) return;
        if (isMultiF7(ctrlKey)) {
            MulBasedataEdit bsEdit = new MulBasedataEdit();
            bsEdit.setKey(ctrlKey);
            bsEdit.setModel(this.getModel());
            bsEdit.setView(this.getView());
            bsEdit.setQFilter(getQFilterByModelID());
            bsEdit.setFieldKey(ctrlKey);
            bsEdit.setDisplayProp("name");
            e.setControl(bsEdit);
        } else {
            BasedataEdit bsEdit = new BasedataEdit();
            bsEdit.setKey(ctrlKey);
            bsEdit.setModel(this.getModel());
            bsEdit.setView(this.getView());
            List<QFilter> qFilters = new ArrayList<>();
            qFilters.add(getQFilterByModelID());
            // "4formula" keys never match isMultiF7, so they land here. Their single-select list
            // is limited to the scenario members chosen in the viewpoint and page dimensions.
            if (ctrlKey.endsWith("4formula")) {
                List<Object> ids = new ArrayList<>();
                this.getTemplateModel().getViewPointDimensionEntries().forEach(m -> {
                    if (DimTypesEnum.SCENARIO.getNumber().equals(m.getDimension().getNumber())) {
                        ids.add(Long.valueOf(m.getMember().getId()));
                    }
                });
                this.getTemplateModel().getPageDimensionEntries().forEach(m -> {
                    if (DimTypesEnum.SCENARIO.getNumber().equals(m.getDimension().getNumber())) {
                        m.getMembers().forEach(n -> ids.add(Long.valueOf(n.getId())));
                    }
                });
                qFilters.add(new QFilter("id","in",ids));
            }
            bsEdit.setQFilters(qFilters);
            bsEdit.setFieldKey(ctrlKey);
            bsEdit.setDisplayProp("name");
            e.setControl(bsEdit);
        }
    }

    private boolean isMultiF7(String ctrlKey) {
        // A key counts as multi-select only if it equals the sugarKey of a page dimension or page
        // property entry.
        return this.getTemplateModel().getPageDimensionEntries().stream().anyMatch(p -> sugarKey(p.getDimension().getNumber()).equals(ctrlKey))
                || this.getTemplateModel().getPagePropEntries().stream().anyMatch(p -> sugarKey(p.getDimension().getNumber()).equals(ctrlKey));
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        MainEntityType copy;
        try {
            // The form gets a clone of the original entity type. Its property collection is also
            // cached in serialized form under "mainProp".
            copy = (MainEntityType) e.getOriginalEntityType().clone();
            e.setNewEntityType(copy);
            getPageCache().put("mainProp", ObjectSerialUtil.toByteSerialized(copy.getProperties()));
        } catch (CloneNotSupportedException ex) {
            throw new RuntimeException(ex);
        }

    }

    private void addF7Items(ContainerAp<Container> pageviewpanel, List<? extends BaseEntry> entries, boolean locked) {
        for (BaseEntry e : entries) {

            // The intercompany F7 is left out when the model check reports no intercompany entity.
            // See needDisplayIcF7.
            if (DimTypesEnum.INTERCOMPANY.getNumber().equals(e.getDimension().getNumber()) && !this.needDisplayIcF7()) continue;

            EntryFieldAp f7Field = new EntryFieldAp();
            // Locked entries get a single-select field, unlocked entries a multi-select one.
            if(locked) {
                BasedataField basedata = new BasedataField();
                basedata.setViewDetail(false);
                f7Field.setField(basedata);
            }else {
                MulBasedataField basedata = new MulBasedataField();
                f7Field.setField(basedata);
            }

            f7Field.setName(new LocaleString(e.getDimension().getName()));
            f7Field.setKey(sugarKey(e.getDimension().getNumber()));

            //设置基本布局属性
            f7Field.setFieldTextAlign("center");
            f7Field.setTextAlign("right");
            f7Field.setAlignSelf("center");
            Style style = new Style();
            Margin margin = new Margin();
            margin.setRight("1px");
            margin.setTop("1px");
            margin.setBottom("10px");
            style.setMargin(margin);
            f7Field.setStyle(style);
            //设置展现方向
            f7Field.setLabelDirection("h");
            // The field is locked in the new, edit and view states alike.
            f7Field.setLock("new,edit,view");
            pageviewpanel.getItems().add(f7Field);

            //公式编辑 场景维专用
            if (DimTypesEnum.SCENARIO.getNumber().equals(e.getDimension().getNumber())) {
                EntryFieldAp f7Field4Formula = new EntryFieldAp();
                f7Field4Formula.setName(new LocaleString(e.getDimension().getName()));
                f7Field4Formula.setKey(sugarKey(e.getDimension().getNumber()) + "4formula");
                // Only one scenario key is kept; a later scenario entry would overwrite it.
                getPageCache().put("scenariof7key", sugarKey(e.getDimension().getNumber()));
                //设置基本布局属性
                f7Field4Formula.setFieldTextAlign("center");
                f7Field4Formula.setTextAlign("right");
                f7Field4Formula.setAlignSelf("center");
                // This reuses the same Style instance as the main F7 field, so changing one
                // changes both.
                f7Field4Formula.setStyle(style);
                //设置展现方向
                f7Field4Formula.setLabelDirection("h");
                //单选
                BasedataField field4Formula = new BasedataField();
                field4Formula.setViewDetail(false);
                f7Field4Formula.setField(field4Formula);
                pageviewpanel.getItems().add(f7Field4Formula);
            }

        }
    }

    private boolean hasInitIcEnt = false;
    private boolean needDisplayIcF7 = true;

    /**
     * The intercompany check runs only once per plugin instance; later calls return the cached
     * result.
     */
    private boolean needDisplayIcF7() {
        if (!hasInitIcEnt) {
            this.needDisplayIcF7 = QueryDimensionServiceHelper.checkIcEnt(this.getModelId());
            this.hasInitIcEnt = true;
        }
        return needDisplayIcF7;
    }

    private void sendMsg() {
        // The pageId is set by openFloat. Without an open floating page, or without a main view,
        // nothing is sent.
        String pageId = getPageCache().get("pageId");
        if (pageId == null) return;
        String area = this.getSpreadSelector().getRect();
        IFormView mainPageView = this.getView().getMainView();
        if (mainPageView == null) return;
        IFormView childFormView = mainPageView.getView(pageId);
        IDataModel imodel = childFormView.getModel();
        imodel.setValue("area", area);
        this.getView().sendFormAction(childFormView);
    }

    private boolean isFromChangeArea = false;

    @Override
    public boolean communicateMsg() {
        String area = (String) this.getFormCustomParam("area");
        // Column definition for a custom data model opens its own setting page and skips all area
        // validation, so this path always returns true.
        if (this.getFormCustomParam("extenddatamodel") != null) {// 判断是否是自定义数据模型列定义
            openFormPage("bcm_extarea_ranksetting", "callBack4ExtendMembSetting");
            this.getPageCache().put("areasetting", "true");
            return true;
        }
        if (!checkCell(area)) return false;

        // 校验选中区域是否与拓展区域重叠
        if (checkAreaForPos(area)) {
            //更新缓存的region
            this.handleAreaSettingEvent();
            // This flag is set only when the area passed both checks and the rank-setting page is
            // opened from here.
            isFromChangeArea = true;
            openFormPage("bcm_template_ranksetting", "callBack4MembSetting");
        }
        this.getPageCache().put("areasetting", "true");
        return true;
    }

    private boolean checkAreaForPos(String area) {
        Set<PositionInfo> postionInfoSet = getSpreadModel().getAreaManager().getPostionInfoSet();
        if (!postionInfoSet.isEmpty()) {
            // This relies on checkCell having already run (communicateMsg calls it first), so the
            // area is known to contain ':' and both ends parse.
            String[] arr = area.split(":");
            Point psstartPoint = ExcelUtils.pos2Point(arr[0]);
            Point psendPoint = ExcelUtils.pos2Point(arr[1]);
            for (PositionInfo ps : postionInfoSet) {
                // Only areas that carry extend info are checked. The test is an inclusive
                // rectangle overlap, except that the extend area's top edge is moved up one row so
                // that its column-header row also counts as overlapping. An extend area starting
                // at row y therefore also blocks a selection that touches only row y-1.
                if (ps.getExtendInfo() != null) {
                    String[] split = ps.getAreaRange().split(":");
                    Point startPoint = ExcelUtils.pos2Point(split[0]);
                    Point endPoint = ExcelUtils.pos2Point(split[1]);
                    // 拓展区域（含其上方的列头行）与选中区域相交
                    if (startPoint.x <= psendPoint.x && endPoint.x >= psstartPoint.x
                            && startPoint.y - 1 <= psendPoint.y && endPoint.y >= psstartPoint.y) {
                        this.getView().showTipNotification(ResManager.loadKDString("选中行存在拓展区域或拓展区域列头行，不支持设置数据区域。", "MultiViewTemplateProcess_85", "fi-bcm-formplugin", new Object[0]));
                        return false;
                    }
                }
            }
        }
        return true;

    }

    // 校验单元格区域并设置为当前选区
    private boolean checkCell(String area) {
        String msg = "";
        if (StringUtils.isEmpty(area)) {
            msg = ResManager.loadKDString("区域不能为空。", "MultiViewTemplateProcess_59", "fi-bcm-formplugin", new Object[0]);
        } else if (area.indexOf(58) == -1) {
            msg = ResManager.loadKDString("请输入正确的单元格范围。", "MultiViewTemplateProcess_60", "fi-bcm-formplugin", new Object[0]);
        }

        if (StringUtils.isNotEmpty(msg)) {
            this.getView().showTipNotification(msg);
            this.getPageCache().put("areasetting", "false");
            return false;
        }

        int c, r, cc, rc;

        try {
            int[] rangeSxy = ExcelUtils.pos2XY(area.split(":")[0]);
            int[] rangeExy = ExcelUtils.pos2XY(area.split(":")[1]);

            c = rangeSxy[0];
            r = rangeSxy[1];
            // Counts are inclusive. Start (2,1) and end (4,3) give cc = 3 and rc = 3.
            cc = rangeExy[0] - rangeSxy[0] + 1;
            rc = rangeExy[1] - rangeSxy[1] + 1;
            if (cc == 0 || rc == 0) {
                // NumberFormatException extends IllegalArgumentException, so the catch below
                // handles this the same way as a parse failure from pos2XY.
                throw new NumberFormatException();
            }

            Map<String, Object> params = new HashMap<>();
            params.put(SpreadProperties.FieldInsertMethod.R.k(), r);
            params.put(SpreadProperties.FieldInsertMethod.C.k(), c);
            params.put(SpreadProperties.FieldInsertMethod.RC.k(), rc);
            params.put(SpreadProperties.FieldInsertMethod.CC.k(), cc);
            SpreadClientInvoker.invokeSetSelectionsMethod(getClientViewProxy(), "template_spread", params);
            // pos2XY returns [column, row], so the selector receives start row, start column, end
            // row, end column, matching the R/C values sent to the client above.
            SpreadSelector selector = new SpreadSelector(rangeSxy[1], rangeSxy[0], rangeExy[1], rangeExy[0]);
            setSelector(selector);
            // The selector is stored in serialized form so that later requests on this page can
            // restore it.
            this.getPageCache().put("spread_selector", ObjectSerialUtil.toByteSerialized(selector));
        } catch (IllegalArgumentException e) {
            this.getView().showTipNotification(ResManager.loadKDString("请输入正确的单元格范围。", "MultiViewTemplateProcess_60", "fi-bcm-formplugin", new Object[0]));
            this.getPageCache().put("areasetting", "false");
            return false;
        }


        return true;
    }


    private String[] getVisibleCtrlKeys() {
        // A circular-defined template shows btn_circularsetting instead of btn_deletearea and
        // never shows the extend-area buttons.
        if(getTemplateModel().getIsCircularDefine()) {
            return new String[]{"btn_dimsetting", "btn_areasetting","btn_membsetting", "btn_floatsetting",  "btn_circularsetting","btn_save", "btn_close", "btn_more"};
        }
        List<String> list = Lists.newArrayList("btn_dimsetting", "btn_areasetting", "btn_membsetting", "btn_floatsetting", "btn_deletearea","btn_save", "btn_close", "btn_more");
        if(isCM()) {
            list.add("btn_extendareasetting");
            list.add("btn_extdatasetting");
            list.add("btn_extdatacalsetting");
        }
        return list.toArray(new String[0]);
    }

    private void openFloat(String pageType) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bcm_template_areasetting");
        formShowParameter.setCustomParam("type", pageType);
        formShowParameter.setCustomParam("area", this.getSpreadSelector().getRect());
        formShowParameter.setCustomParam(KEY_SPREAD_MODEL,getSpreadModelSerial());
        formShowParameter.getOpenStyle().setShowType(ShowType.Floating);
        CloseCallBack closeCallBack = new CloseCallBack(this, "areafloat");
        formShowParameter.setCloseCallBack(closeCallBack);
        // The floating page's id is cached so sendMsg can push the current selection to it.
        getPageCache().put("pageId", formShowParameter.getPageId());
        this.getView().showForm(formShowParameter);
        // 弹出框弹出后，禁用其他按钮
        this.getView().setEnable(false, getVisibleCtrlKeys());
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        if(getFormCustomParam("read") != null)
            return;
        // Saving is offered only when this page holds the lock (pageCache_oldMutexKey is set) and
        // either the spread is modified without the close_window flag or a formula edit is
        // pending. The close is cancelled, and the "save_comfirm" callback takes over.
        if (getPageCache().get("pageCache_oldMutexKey") != null && (this.getSpreadModel().hasModified(false) && !isTrueFlagInCache("close_window")
                || getPageCache().get("formulaedit") != null)) {
            this.getView().showConfirm(ResManager.loadKDString("模板发生了变化，是否进行保存？", "MultiViewTemplateProcess_61", "fi-bcm-formplugin", new Object[0])
                    , MessageBoxOptions.YesNo, new ConfirmCallBackListener("save_comfirm", this));
            e.setCancel(true);
        } else {
            // Otherwise the calling list page is refreshed through every plugin that implements
            // IRefreshList, and the action is pushed to that view.
            String listPageID = (String) getFormCustomParam("listPageID");
            if (StringUtils.isNotEmpty(listPageID)) {
                IFormView listView = this.getView().getMainView().getView(listPageID);
                if (listView != null) {
                    FormViewPluginProxy pluginProxy = listView.getService(FormViewPluginProxy.class);
                    pluginProxy.getPlugIns().forEach((p) -> {
                        if (IRefreshList.class.isAssignableFrom(p.getClass())) {
                            IRefreshList.class.cast(p).refreshList();
                        }
                    });
                    this.getView().sendFormAction(listView);
                }
            }
        }

    }

    public void mutexControl() {
        boolean success;
        // When P001 is off, "P001" is stored as the holder marker, so no mutex is requested and
        // editing stays enabled.
        if (!ConfigServiceHelper.getGlobalBoolParam("P001")) {
            getPageCache().put("pageCache_oldMutexKey", "P001");
        }
        String locked = getPageCache().get("pageCache_locked");
        String mutexKey = getPageCache().get("pageCache_oldMutexKey");
        // A request is made only on the first call. After that, success is simply whether a holder
        // marker was cached, so a page that once failed to get the lock stays read-only.
        if (locked == null && mutexKey == null) {
            success = requestMutex();
        } else {
            success = mutexKey != null;
        }
        if (!success) {
            // The argument is the enable flag, so false disables these buttons.
            lockToolbar(false);
            SpreadClientInvoker.invokeLockOrUnlockWholeToolbar(getClientViewProxy(), "template_spread", true);
            lockSheet();
        }
    }

    private boolean requestMutex() {
        String opDesc = ResManager.loadKDString("修改", "MultiViewTemplateProcess_62", "fi-bcm-formplugin", new Object[0]);
        String mutexKey = this.getMutexKey();
        boolean mutex = MutexServiceHelper.request(mutexKey, "bcm_templateentity", opDesc);
        if (!mutex) {
            getPageCache().put("pageCache_locked", "true");
            Map<String, String> lockInfo = MutexServiceHelper.getLockInfo(mutexKey, "bcm_templateentity", opDesc);
            if (lockInfo != null) {
                String tips = String.format(ResManager.loadKDString("已被 %s 锁定，只能查看", "MultiViewTemplateProcess_63", "fi-bcm-formplugin", new Object[0]), UserServiceHelper.getUsernameByUserid(lockInfo.get("userid")));
                this.getView().showTipNotification(tips, 3000);
            }
        } else {
            // Only the page id is stored as a marker. Release always uses getMutexKey, not this
            // value.
            getPageCache().put("pageCache_oldMutexKey", getView().getPageId());
        }

        return mutex;
    }

    public String getMutexKey() {
        // The mutex is keyed by the template id as a string, so every page editing the same
        // template competes for one lock.
        return this.getTemplateModel().getId() + "";
    }

    private void lockSheet() {
        Sheet sheet = this.getEffectiveSheet();
        // This locks the whole sheet, starting at cell (0,0) and spanning the sheet's maximum row
        // and column counts.
        new SpreadEasyInvoker(getClientViewProxy(), "template_spread").lockCell(0, 0, sheet.getMaxRowCount(), sheet.getMaxColumnCount());
    }

    private void lockToolbar(boolean success) {
        this.getView().setEnable(success, new String[]{"btn_save", "btn_baseinfo", "btn_rptparam", "btn_weaveexplain", "btn_weaveinfo", "btn_dimsetting", "btn_areasetting", "btn_deletearea", "btn_membsetting", "btn_floatsetting", "btn_circularsetting", "btn_clearcross", "btn_restorecross", "btn_modifycross", "btn_clearformula", "btn_restoreformula", "btn_modifyformula", "btn_yearvar", "btn_stylefill", "bar_formulaview", "btn_restacctformula", "btn_extdatacalsetting", "btn_extendareasetting"});
    }

    private void releaseOldMutexLock() {
        String mutexHolder = getPageCache().get("pageCache_oldMutexKey");
        // Release is called whenever a holder marker exists, which includes the "P001" marker set
        // when the mutex parameter is off.
        if (mutexHolder != null) {
            String opDesc = ResManager.loadKDString("修改", "MultiViewTemplateProcess_62", "fi-bcm-formplugin", new Object[0]);
            MutexServiceHelper.release(this.getMutexKey(), "bcm_templateentity", opDesc);
        }

    }

    @Override
    public void pageRelease(EventObject e) {
        this.releaseOldMutexLock();
    }

    @Override
    public IClientViewProxy getClientViewProxy() {
        return (IClientViewProxy)this.getView().getService(IClientViewProxy.class);
    }
}
