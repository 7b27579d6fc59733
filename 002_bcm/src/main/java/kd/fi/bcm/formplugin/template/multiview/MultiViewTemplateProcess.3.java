package kd.fi.bcm.formplugin.template.multiview;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.metadata.form.container.TabAp;
import kd.bos.metadata.form.container.TabPageAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.formula.register.FormulaConfig;
import kd.fi.bcm.business.model.formula.Formula;
import kd.fi.bcm.business.util.ModelUtil;
import kd.fi.bcm.business.util.ResourcesLoaderUtil;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.formplugin.pageinteraction.CommandParam;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.template.AbstractTemplateBasePlugin;
import kd.fi.bcm.formplugin.template.ICommunicateBtwForm;
import kd.fi.bcm.formplugin.template.MyTemplateProcessPlugin;
import kd.fi.bcm.formplugin.template.multiview.handle.ViewSwitchers;
import kd.fi.bcm.spread.domain.view.event.IAfterEventHandle;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;

/**
 * Form plugin for the multi-view template page. It sets up the view tabs and spread sheet, and
 * registers custom formulas with the client spread.
 */
public class MultiViewTemplateProcess extends AbstractTemplateBasePlugin  implements IAfterEventHandle, ICommunicateBtwForm, MainPage {

    private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(MultiViewTemplateProcess.class);

    /**
     * When true, afterCreateNewData runs only the superclass step and skips all of this page's
     * setup.
     */
    private boolean isMockCreateNewData = false;

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        if (isMockCreateNewData) {
            return;
        }
        // With the "read" parameter present the page still loads; the user only gets a warning
        // that saving is not possible.
        if (getFormCustomParam("read") != null) {
            getView().showTipNotification(ResManager.loadKDString("当前只有查询权限无法保存。", "MultiViewTemplateProcess_5", "fi-bcm-formplugin", new Object[0]));
        }
        getPageCache().put("rank", getFormCustomParam("rank"));
        // The tab control must be rebuilt before the view panel is rebuilt and before the view is
        // switched to "tab_style".
        contructReportTab();
        rebuildPageViewPanel();
        // A missing "List_entry" parameter counts as false, so the template model from the
        // parameters is cached only on list entry.
        Boolean isListEntry = (Boolean) getFormCustomParam("List_entry");
        if (isListEntry == null) {
            isListEntry = Boolean.FALSE;
        }
        if (isListEntry) {
            getPageCache().put(KEY_TEMPLATE_MODEL, (String) getFormCustomParam(KEY_TEMPLATE_MODEL));
        }
        // A failed formula registration is only logged, so the page still opens without the custom
        // formulas.
        try {
            registerFormula();
        } catch (Exception ex) {
            log.error("table template register formula error:" + ex.getMessage());
        }
        // 切换tab
        new ViewSwitchers().switchView("tab_style", this, "template_spread", false);
        // 有必要才设置
        initUnitInfo();
        // This method has an empty body.
        intBtnSaveState();
        this.getPageCache().put("mapposforeb", this.getTemplateModel().getVarJson());
        setButtonVisible();
        // The view tabs are hidden unless the template saves by dimension.
        if (!this.getTemplateModel().isSaveByDim()) {
            this.getView().setVisible(false, new String[]{"tab_view"});
        }
        // spread注册快捷键
        registSpreadShortcutKey();
        setViewSpreadJs();
        // 设置只读/可编辑
        lockToolbarItemsIfOnlyRead();
        // 互斥控制
        mutexControl();
        setSheetStyle();
    }

    private void setSheetStyle() {
        // Only pages opened with the "isNew" parameter get zoom 0.9 and a default row height of 14
        // on sheet index 0.
        if (getFormCustomParam("isNew") != null) {
            Map<String, Object> params = new HashMap<>(16);
            params.put("zoom", "0.9");
            SpreadClientInvoker.invokeZoomSetChange(this.getClientViewProxy(), getSpreadKey(), params);
            Map<String, Object> setting = new HashMap<>(2);
            setting.put(SpreadProperties.SetSheetDefaultsMethod.ROWHEIGHT.k(), "14");
            Map<String, Object> data = new HashMap<>(2);
            data.put(SpreadProperties.SetSheetDefaultsMethod.SI.k(), Integer.valueOf(0));
            data.put(SpreadProperties.SetSheetDefaultsMethod.SETTING.k(), setting);
            SpreadClientInvoker.invokeSetSheetDefaultsMethod(this.getClientViewProxy(), "template_spread", data);
        }
    }

    @Override
    public void zoomChange(BigDecimal zoomChange) {
        // The zoom value goes as a message to the "bcm_multiviewtemplate" form rather than being
        // applied here.
        CommandParam com = new CommandParam("bcm_multiviewtemplate", "bcm_multiviewtemplate", "zoomChange", zoomChange);
        this.sendMsg(this.getView(), com);
    }

    /**
     * 获取设置了组织编码的单元格公式的单元格ID，并放入页面缓存
     *
     * @return 单元格ID集合
     */

    private Set<Integer> getDifferFormulaCellIds() {
        QFilter qFilter = new QFilter("model", "=", Long.valueOf(getModelId()));
        qFilter.and("template", "=", Long.valueOf(getTemplateModel().getId()));
        // Only formula rows whose orgnumber is not a single space are loaded.
        QFilter myTemOrgFilter = new QFilter("orgnumber", "!=", " ");

        DynamicObject[] myTemCellFormulas = BusinessDataServiceHelper.load("bcm_cellformula", "formula, cell, coordinate", new QFilter[]{qFilter, myTemOrgFilter});
        // A cell with several matching formula rows is counted once, because the IDs go into a
        // set.
        Set<Integer> cellIds = new HashSet<>(16);
        for (DynamicObject myTemCellFormula : myTemCellFormulas) {
            int myTCellID = myTemCellFormula.getInt("cell");
            cellIds.add(myTCellID);
        }
        // The same ID set is put into the page cache in serialized form under "cellIds".
        getPageCache().put("cellIds", toByteSerialized(cellIds));
        return cellIds;
    }

    private void setViewSpreadJs() {
        SpreadEasyInvoker spreadEasyInvoker = new SpreadEasyInvoker(this.getClientViewProxy(), "template_spread");
        spreadEasyInvoker.addContextMenuItem("clearCellFormula",
                ResManager.loadKDString("清除公式", "AbstractMultiReportPlugin_222", "fi-bcm-formplugin", new Object[0]),
                new String[]{"viewport"});
        // All context menu items are shown first, so the list below only has to hide or reveal
        // particular items.
        SpreadClientInvoker.invokeHideContextMenuItems(this.getClientViewProxy(), "template_spread", MapInitHelper.ofMap("isHide", Boolean.FALSE));
        List<Map<String, Object>> MenuItems = new ArrayList<>();
        // 存放的是右键菜单item的隐藏设置
        // 隐藏全部粘贴
        MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.pasteAll, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), Boolean.TRUE));
        // 隐藏粘贴公式
        MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.pasteFormula, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), Boolean.TRUE));
        // 隐藏粘贴格式
        MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.pasteFormatting, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), Boolean.TRUE));
        // 隐藏粘贴公式和格式
        MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.pasteFormulaFormatting, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), Boolean.TRUE));
        // 显示插入批注
        MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.insertComment, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), Boolean.FALSE));
        // 隐藏筛选
        MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.filter, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), Boolean.TRUE));
        // 隐藏排序
        MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.sort, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), Boolean.TRUE));
        // 按维度保存时，隐藏【隐藏行列】和【取消隐藏行列】
        if (getTemplateModel().isSaveByDim()) {
            // 隐藏行
            MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.hideRows, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), Boolean.TRUE));
            // 取消隐藏行
            MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.unhideRows, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), Boolean.TRUE));
            // 隐藏列
            MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.hideColumns, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), Boolean.TRUE));
            // 取消隐藏列
            MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.unhideColumns, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), Boolean.TRUE));
        }
        /*
          样式模板且在多视图模板新建的，才能放开按钮。
         */
        if ("tab_style".equalsIgnoreCase(this.getCurrentViewTab()) && !(this.getPlugin() instanceof MyTemplateProcessPlugin)) {
            // Copied-row and copied-column insertion show only on the style tab, and not when the
            // plugin is a MyTemplateProcessPlugin.
            MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.insertCopiedRow, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), Boolean.FALSE));
            MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.insertCopiedCol, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), Boolean.FALSE));
        }
        // Clear contents is hidden in every case; clearing formulas goes through the
        // "clearCellFormula" item added above.
        MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.clearContents, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), Boolean.TRUE));

        SpreadClientInvoker.invokeHideContextMenuItems(this.getClientViewProxy(), this.getSpreadKey(), MenuItems);
    }

    /**
     * Both branches send an explicit lock state, so the Lock Cells button always matches the
     * template's read-only flag.
     */
    private void lockToolbarItemsIfOnlyRead() {
        List<Map<String, Object>> toolbarItems = new ArrayList<>(10);
        // 只读时锁定【锁定单元格】工具栏按钮
        if (this.getTemplateModel().getIsOnlyRead()) {
            toolbarItems.add(MapInitHelper.ofMap(SpreadProperties.LockToolbarItemsMethod.NAME.k(), SpreadProperties.ToolbarItemNamesEnum.LockCells,
                    SpreadProperties.LockToolbarItemsMethod.ISLOCK.k(), Boolean.TRUE));
            SpreadClientInvoker.invokeLockToolbarItems(getClientViewProxy(), "template_spread",
                    toolbarItems);
            // 可编辑时放开【锁定单元格】工具栏按钮
        } else {
            toolbarItems.add(MapInitHelper.ofMap(SpreadProperties.LockToolbarItemsMethod.NAME.k(), SpreadProperties.ToolbarItemNamesEnum.LockCells,
                    SpreadProperties.LockToolbarItemsMethod.ISLOCK.k(), Boolean.FALSE));
            SpreadClientInvoker.invokeLockToolbarItems(getClientViewProxy(), "template_spread",
                    toolbarItems);
        }
    }

    private void setButtonVisible() {
        // cm应用中隐藏样式填充按钮
        ApplicationTypeEnum sign = ModelUtil.queryApp(this.getView());
        if (ApplicationTypeEnum.CM == sign) {
            this.getView().setVisible(false, new String[]{"btn_stylefill"});
        }
    }

    private void contructReportTab() {
        TabAp tabap = new TabAp();
        tabap.setKey("tab_view");
        tabap.setName(new LocaleString("tab_view"));
        tabap.setGrow(0);
        // Tab pages are added in this order: style, dimensions and members, member combinations.
        PairList<String, String> tabs = new PairList<>();
        tabs.addPair("tab_style", ResManager.loadKDString("报表表样", "MultiViewTemplateProcess_6", "fi-bcm-formplugin", new Object[0]));
        tabs.addPair("tab_memb", ResManager.loadKDString("维度及成员", "MultiViewTemplateProcess_7", "fi-bcm-formplugin", new Object[0]));
        tabs.addPair("tab_cross", ResManager.loadKDString("成员组合", "MultiViewTemplateProcess_8", "fi-bcm-formplugin", new Object[0]));
        tabs.forEach((p) -> {
            TabPageAp page = new TabPageAp();
            page.setKey((String) p.p1);
            page.setName(new LocaleString((String) p.p2));
            tabap.getItems().add(page);
        });

        Map<String, Object> features = tabap.createControl();
        Map<String, Object> busyTips = new HashMap<>(1);
        // Only a "zh_CN" busy tip is set on the tab control.
        busyTips.put("zh_CN", ResManager.loadKDString("数据加载中，请稍后...", "MultiViewTemplateProcess_10", "fi-bcm-formplugin", new Object[0]));
        features.put("busyTip", busyTips);
        getView().updateControlMetadata("tab_view", features);
    }

    private void initUnitInfo() {
        // A data unit that is already set is kept. Otherwise it comes from the first sheet's
        // "dataunit" user object, with "0" when that is absent.
        if (getTemplateModel().getDataUnit() != null) {
            return;
        }
        Object dataUnit = getSpreadModel().getBook().getSheet(0).getUserObject("dataunit");
        if (dataUnit == null) {
            dataUnit = "0";
        }
        getTemplateModel().setDataUnit(String.valueOf(dataUnit));
        // The template model is cached again so the cache holds the new data unit.
        cacheTemplateModel();
    }

    /**
     * 注册自定义公式；v公式的参数个数按当前模型的维度数设置，
     * 描述按 维度简码:维度名称 间隔拼起来
     */
    private void registerFormula() {

        QFilter qf = QFilter.of("model =?", new Object[]{getModelId()});
        DynamicObject[] dcs = BusinessDataServiceHelper.load("bcm_dimension",
                "name,shortnumber", new QFilter[]{qf});
        int dimnum = dcs.length;
        // The client gets one registration call per configured formula.
        for (Map<String, String> fm : FormulaConfig.getInstance().getFormulaList()) {
            Formula f = ResourcesLoaderUtil.getFormulaByNumber(fm.get("number"));
            Map<String, Object> formula = new HashMap<>();
            formula.put(SpreadProperties.RegisterCustomFormulaMethod.FORMULANAME.k(), f.getNumber());
            formula.put(SpreadProperties.RegisterCustomFormulaMethod.ARGSNUM.k(), f.getParam().size());
            formula.put(SpreadProperties.RegisterCustomFormulaMethod.RETURENTYPE.k(), 1);
            // minArgs is sent only when the formula defines it.
            if (f.getMinArgs() != null) {
                formula.put("minArgs", f.getMinArgs());
            }
            Map<String, Object> description = new HashMap<>();
            description.put(SpreadProperties.RegisterCustomFormulaMethod.DESCRIPTION.k(), f.getName());
            description.put(SpreadProperties.RegisterCustomFormulaMethod.PARAMETERS.k(), f.getParam());
            if ("v".equalsIgnoreCase(f.getNumber())) {
                // For the "v" formula, the argument count becomes the number of dimensions in the
                // model. For example, 5 dimensions give 5 arguments, whatever its parameter list
                // says.
                formula.put(SpreadProperties.RegisterCustomFormulaMethod.ARGSNUM.k(), dimnum);
                // The parameter list holds just one generic entry, although its capacity is
                // dimnum.
                List<Map<String, String>> params = new ArrayList<>(dimnum);
                params.add(MapInitHelper.ofMap(SpreadProperties.RegisterCustomFormulaMethod.NAME.k(),
                        ResManager.loadKDString("维度简码.维度成员编码,...", "MultiViewTemplateProcess_76", "fi-bcm-formplugin", new Object[0])));
                description.put(SpreadProperties.RegisterCustomFormulaMethod.PARAMETERS.k(),
                        params);
                StringBuilder sb = new StringBuilder();
                // Each dimension adds "shortnumber:name" and two spaces, so two dimensions E and P
                // give "E:<name>  P:<name>  ", trailing spaces included.
                for (DynamicObject dimension : dcs) {
                    sb.append(dimension.getString("shortnumber")).append(":").
                            append(dimension.getLocaleString("name")).append("  ");
                }
                description.put(SpreadProperties.RegisterCustomFormulaMethod.DESCRIPTION.k(), sb.toString());
            }
            formula.put(SpreadProperties.RegisterCustomFormulaMethod.DESCRIPTIONIFNO.k(), description);
            SpreadClientInvoker.invokeRegisterCustomFormulaMethod(this.getClientViewProxy(), "template_spread",
                    Lists.newArrayList(new Map[]{formula}));
        }
    }

    private void intBtnSaveState() {
    }

    /**
     * 重建视图面板
     */
    private void rebuildPageViewPanel() {
        // 绑定控件映射关系
        bindCtrlMapping();
        // Control mappings are bound first, then the panel is built, and only then are its values
        // filled in.
        buildPageViewPanel();
        initPageviewPanelValues();
    }

    private String getCurrentViewTab() {
        // This is null until a tab key is cached; callers compare with the literal first, so null
        // does not throw.
        return this.getPageCache().get("tab_current_key");
    }

}
