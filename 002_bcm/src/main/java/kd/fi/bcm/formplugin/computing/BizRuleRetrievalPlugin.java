/*
 * Lists the business rules of one model in a read-only entry grid and opens a chosen rule in a new
 * main tab for editing. Every reload goes through constructorData, which takes a search key and an
 * optional model id and rebuilds the grid from bcm_bizruleentity rows and their allocation process
 * numbers. It is reached from the search toolbar item, refreshList, the search box's enter event,
 * a change of the model field and afterCreateNewData. hyperLinkClick checks permission, stores the
 * grid's current page in the page cache and opens the rule, and constructorData reads that stored
 * page back once. beforeF7Select limits the model picker to models the user can reach in the
 * current application.
 */
package kd.fi.bcm.formplugin.computing;

import com.google.common.collect.ArrayListMultimap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.serviceHelper.BcmFunPermissionHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.util.BizRuleUtil;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.rule.BizRuleTypeEnum;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.BcmBasePluginUtil;
import kd.fi.bcm.formplugin.common.IRefreshList;
import kd.fi.bcm.formplugin.util.ModelUtil;
import kd.fi.bcm.formplugin.util.UserSelectUtil;

import org.apache.commons.lang.StringUtils;

public class BizRuleRetrievalPlugin extends AbstractBaseListPlugin implements IRefreshList, SearchEnterListener, HyperLinkClickListener, ClickListener, BeforeF7SelectListener {
    /**
     * Grid entry that constructorData clears and refills, and that hyperLinkClick reads rows from.
     */
    private static final String entryentity = "entryentity";
    /**
     * Key of the model basedata field, also returned by getModelSign and used as the model column
     * in the rule query.
     */
    private static final String KEY_BASEDATAFIELD1 = "model";
    private static final String SEARCH = "search";

    /**
     * Localized operation name written to the operation log whenever a rule is opened from the
     * grid.
     */
    private static String getOperationView() {
        return ResManager.loadKDString("查看", "BizRuleRetrievalPlugin_0", "fi-bcm-formplugin");
    }

    /*操作状态：成功*/
    private static String getOperationStstusSuccess() {
        return ResManager.loadKDString("成功", "BizRuleRetrievalPlugin_1", "fi-bcm-formplugin");
    }


    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // The toolbar item keyed "search" reloads with the text already in the search box.
        if (SEARCH.equals(itemKey)) {
            refreshList();
        }
    }

    @Override
    public void refreshList() {
        IDataModel model = this.getModel();
        Search search = (Search) this.getView().getControl("searchap");
        String searchKey = search.getSearchKey();
        // Uses getModelId() rather than the model field, so the grid reloads for the page's
        // current model.
        this.constructorData(model, searchKey, String.valueOf(getModelId()));
    }


    @Override
    public void initialize() {
        super.initialize();

    }


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Without an app id the model field is left unset and nothing is loaded.
        if (StringUtils.isBlank(this.getView().getFormShowParameter().getAppId())) {
            return;
        }

        this.getModel().setValue(KEY_BASEDATAFIELD1, getModelId());
        // Loads with no search key and no model id, so constructorData falls back to getModelId(),
        // the value just put in the field.
        this.refrush();
    }


    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {

        // Acts only on the model field's picker, and only when that field is present on the form;
        // other F7 fields keep their default filters.
        if (((BasedataEdit) beforeF7SelectEvent.getSource()).getKey().equals(this.getModelSign()) && StringUtils.isNotEmpty(getModelSign()) && getControl(getModelSign()) != null) {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            List<QFilter> qFilterList = ((BasedataEdit) this.getControl(getModelSign())).getQFilters();
            // The field may carry no filters; an empty list is used so the permission filters can
            // still be added.
            if (qFilterList == null) {qFilterList = new ArrayList<>();}
            QFilter superid = new QFilter("id", "in", MemberPermHelper.getLimitedModelListByUser());
            ApplicationTypeEnum applicationTypeEnum = ModelUtil.queryApp(getView());
            QFilter haspermid = new QFilter("id", "in", BcmFunPermissionHelper.getEffectiveByPermModel("bcm_bizrulelist", applicationTypeEnum));
            QFilter perRoleids = new QFilter("id", "in", BcmFunPermissionHelper.getRoleModel(Long.parseLong(RequestContext.get().getUserId()), "bcm_model", applicationTypeEnum,"bcm_bizrulelist", "47150e89000000ac"));
            // The three id sets are alternatives, so a model is offered if it is in any one of
            // them.
            qFilterList.add(superid.or(haspermid).or(perRoleids));
            // Added as its own list entry, so it narrows further: the model must also belong to
            // the current application.
            qFilterList.add(ModelUtil.getModelQfilterByApp(getView()));
            showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
        }
    }


    @Override
    public String getModelSign() {
        return KEY_BASEDATAFIELD1;
    }


    /**
     * Reloads without a search key and with the current model.
     */
    public void refrush() {
        IDataModel model = this.getModel();
        this.constructorData(model, null, null);
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        if (KEY_BASEDATAFIELD1.equals(name)) {
            Search search = (Search) this.getView().getControl("searchap");
            // Clears the search text so the new model's rules are listed unfiltered.
            search.setSearchKey("");
            // The model id comes from the F7 selection, not from getModelId(), so the grid follows
            // the model just picked.
            String modelId = UserSelectUtil.getF7SelectId(getView(), "model");
            IDataModel iDataModel = getModel();
            constructorData(iDataModel, "", modelId);
        }
    }

    /**
     * Rebuilds the grid: resolves the model, queries non-deleted rules matching the search key,
     * looks up each rule's allocation process members, fills one row per rule, restores the page
     * and locks the grid.
     */
    private void constructorData(IDataModel iDataModel, String searchKey, String modelId) {
        Long modelid;
        // A non-empty modelId must be a decimal long, e.g. "123" becomes 123L; null or empty falls
        // back to getModelId().
        if (StringUtils.isNotEmpty(modelId)) {
            modelid = Long.parseLong(modelId);
        } else {
            modelid = getModelId();
        }
        Search search = (Search) this.getView().getControl("searchap");
        // Keeps the search box in step with the filter applied here, so refreshList later reuses
        // the same text.
        search.setSearchKey(searchKey);
        // Old rows are cleared before querying, so an empty result leaves an empty grid with only
        // the tip shown.
        this.getModel().deleteEntryData(entryentity);
        QFilter filter = new QFilter(KEY_BASEDATAFIELD1, QCP.equals, modelid);
        filter.and("deletestatus",QCP.equals,false);
        if (StringUtils.isNotEmpty(searchKey)) {
            // Matches the search key as a substring of the debug column, e.g. "abc" becomes like
            // "%abc%".
            filter.and("debug", "like", "%" + searchKey + "%");
        }
        String selectProperties = "id,name,number,type,content,iscommon,modifier.name,modifytime,debug,deletestatus";
        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("bcm_bizruleentity", selectProperties, new QFilter[]{filter});
        // With no matching rules the method stops here, leaving the page index and grid enable
        // state untouched.
        if (dynamicObjectCollection.size() <= 0) {
            this.getView().showTipNotification(ResManager.loadKDString("暂无相关数据。", "BizRuleRetrievalPlugin_2", "fi-bcm-formplugin"));
            return;
        }
        //查询归集流程成员
        long processDimensionId = BizRuleUtil.getProcessDimensionId(modelid);
        List<Long> ids = dynamicObjectCollection.stream().map(dy -> dy.getLong("id")).collect(Collectors.toList());
        QFilter filtes = new QFilter("bizrule", "in", ids);
        filtes.and(new QFilter("dimension", "=", processDimensionId));
        DynamicObjectCollection collections = QueryServiceHelper.query("bcm_bizrulealloprocess", "member,bizrule", new QFilter[]{filtes});
        // Maps each rule id to all its process member ids; a rule with several links keeps every
        // member.
        ArrayListMultimap<Long, Long> bizProcessMap = ArrayListMultimap.create();
        collections.forEach(dyn -> {
            bizProcessMap.put(dyn.getLong("bizrule"), dyn.getLong("member"));
        });
        List<Long> processId = collections.stream().map(dy -> dy.getLong("member")).distinct().collect(Collectors.toList());
        QFilter pfilte = new QFilter("id", "in", processId);
        // Member ids are made distinct first, so each process member is loaded once.
        DynamicObject[] processe = BusinessDataServiceHelper.load("bcm_processmembertree", "number,name", pfilte.toArray());
        // Keyed by the id as a string, because the lookup below uses aLong.toString().
        Map<String, String> maps = Arrays.stream(processe).collect(Collectors.toMap(k -> k.getString("id"), v -> v.getString("number")));

        // All rows are created in one batch; rowIndexes[i] is the row for the i-th queried rule.
        int[] rowIndexes = iDataModel.batchCreateNewEntryRow(entryentity, dynamicObjectCollection.size());
        // Reused for every rule and cleared after each join, so numbers do not carry over between
        // rows.
        List<String> processNumbers = new ArrayList<>();
        for (int i = 0; i < dynamicObjectCollection.size(); i++) {
            List<Long> member = bizProcessMap.get(dynamicObjectCollection.get(i).getLong("id"));
            for (Long aLong : member) {
                processNumbers.add(maps.get(aLong.toString()));
            }
            // Members with numbers P1 and P2 give "P1,P2"; a rule with no links gives an empty
            // string.
            String numbers = String.join(",", processNumbers);
            // A member missing from the map adds null, which String.join renders as "null"; when
            // that is the only entry the cell shows "None".
            if (numbers.equals("null")) {numbers = "None";}
            processNumbers.clear();
            // The num column holds the model id on every row.
            iDataModel.setValue("num", modelid, rowIndexes[i]);
            iDataModel.setValue("number", dynamicObjectCollection.get(i).getString("number"), rowIndexes[i]);
            iDataModel.setValue("name", dynamicObjectCollection.get(i).getString("name"), rowIndexes[i]);
            // A rule with a blank type is shown as the script type.
            iDataModel.setValue("type", StringUtils.isBlank(dynamicObjectCollection.get(i).getString("type")) ?
                    BizRuleTypeEnum.SCRIPT.getType() : dynamicObjectCollection.get(i).getString("type"), rowIndexes[i]);
            iDataModel.setValue("modifier", dynamicObjectCollection.get(i).getString("modifier.name"), rowIndexes[i]);
            // Keeps only the first 16 characters of the time's string form, so that string must be
            // at least 16 characters long.
            iDataModel.setValue("modifytime", dynamicObjectCollection.get(i).getString("modifytime").substring(0, 16), rowIndexes[i]);
            iDataModel.setValue("alloprocessnumber", numbers, rowIndexes[i]);
            iDataModel.setValue("id", dynamicObjectCollection.get(i).getString("id"), rowIndexes[i]);
            iDataModel.setValue("iscommon", dynamicObjectCollection.get(i).getString("iscommon"), rowIndexes[i]);
            // Fixed localized edit label; registerListener attaches a click listener to this
            // column.
            iDataModel.setValue("remark3", ResManager.loadKDString("编辑", "BizRuleRetrievalPlugin_3", "fi-bcm-formplugin"), rowIndexes[i]);
        }
        // A page stored by hyperLinkClick is restored once and then removed; otherwise the grid
        // goes back to page 1.
        String PageIndex = this.getPageCache().get("PageIndex");
        EntryGrid entryGrid = this.getControl(entryentity);
        if (StringUtils.isNotEmpty(PageIndex)) {
            entryGrid.setPageIndex(Integer.parseInt(PageIndex));
            this.getPageCache().remove("PageIndex");
        } else {
            entryGrid.setPageIndex(1);
        }
        // The whole grid is read-only; rules are opened through the hyperlink instead of edited in
        // place.
        this.getView().setEnable(false, entryentity);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
    }

    /**
     * Routes enter in the search box, grid hyperlinks, clicks on remark3 and model F7 selection to
     * this plugin.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Search search = (Search) this.getView().getControl("searchap");
        search.addEnterListener(this);
        EntryGrid entryGrid = this.getControl(entryentity);
        entryGrid.addHyperClickListener(this);
        TextEdit textEdit = (TextEdit) this.getView().getControl("remark3");
        textEdit.addClickListener(this);

        BasedataEdit fieldEdit = this.getView().getControl(KEY_BASEDATAFIELD1);
        fieldEdit.addBeforeF7SelectListener(this);
    }


    @Override
    public void search(SearchEnterEvent searchEnterEvent) {
        IDataModel model = this.getModel();
        String searchKey = searchEnterEvent.getText();
        // Uses the model currently picked in the field; if none is picked, constructorData falls
        // back to getModelId().
        String modelId = UserSelectUtil.getF7SelectId(getView(), "model");
        this.constructorData(model, searchKey, modelId);
    }


    @Override
    public void hyperLinkClick(HyperLinkClickEvent args) {
        // The row index is used directly as an index into the entry collection.
        int rowIndex = args.getRowIndex();
        EntryGrid entryGrid = this.getControl(entryentity);
        Integer pageIndex = entryGrid.getEntryState().getCurrentPageIndex();
        entryGrid.getEntryState().getCurrentPageIndex();
        // Stores the current page so the next reload returns to it instead of page 1.
        this.getPageCache().put("PageIndex", pageIndex.toString());
        Object modelid = this.getModelId();
        // The check uses getModelId(), not the model field, together with the app id and the
        // bcm_bizrulelist permission item; 0 means no view permission.
        int permission = BcmBasePluginUtil.checkPermission(this.getUserId(), Long.parseLong(modelid.toString()), AppMetadataCache.getAppInfo(this.getBizAppId()).getId(), "bcm_bizrulelist", "4715a0df000000ac");
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(entryentity);
        DynamicObject dynamicObject = entryEntity.get(rowIndex);
        String bizRuleName = dynamicObject.getString("name");
        String bizRuleId = dynamicObject.getString("id");
        String bizRuleNumber = dynamicObject.getString("number");
        boolean iscommon = dynamicObject.getBoolean("iscommon");
        // With no view permission, only a user with root permission on the model may open the
        // rule; otherwise KDBizException stops it before any log is written.
        if (permission == 0) {
            //无查看权限时判断当前查看根普通，公用业务规则依据应用层权限 MemberPermHelper.ifUserHasRootPermByModel
            if (!MemberPermHelper.ifUserHasRootPermByModel(this.getUserId(), modelid.toString())) {
                throw new KDBizException(ResManager.loadKDString("您没有此操作权限！", "BizRuleRetrievalPlugin_4", "fi-bcm-formplugin"));
            }
            this.editBizRule(bizRuleId, bizRuleName, iscommon, dynamicObject.getString("type"));
            writeOperationLog(getOperationView(), bizRuleNumber, bizRuleName, getOperationStstusSuccess());
        } else {
            //超管权限或查看权限打开详情
            this.editBizRule(bizRuleId, bizRuleName, iscommon, dynamicObject.getString("type"));
            writeOperationLog(getOperationView(), bizRuleNumber, bizRuleName, getOperationStstusSuccess());

        }
    }

    /**
     * Reloads for the current model; the modelId argument is not read.
     */
    private void modelChange(String modelId) {
        this.refrush();
    }


    /**
     * Opens a rule in its own main tab, or brings that tab forward if it is already open.
     */
    private void editBizRule(String bizRuleId, String bizRuleName, Boolean iscommon, String type) {
        Map<String, Object> openParameter = new HashMap<>(16);
        // Only the CONFIG type opens the config form; any other type, including null, opens the
        // standard rule form.
        if (BizRuleTypeEnum.CONFIG.getType().equals(type)) {
            openParameter.put("formId", "bcm_bizruleentityconfig");
        } else {
            openParameter.put("formId", "bcm_bizruleentity");
        }
        openParameter.put("pkId", bizRuleId);
        openParameter.put("listPageID", this.getView().getPageId());
        if (iscommon) {
            // Common rules are opened with nodeId "-1".
            openParameter.put("nodeId", "-1");
        }

        IFormView mainPageView = this.getView().getMainView();
        IFormView parentView = getView().getParentView();
        // The list page id plus the rule id gives one tab per rule per list page, so opening the
        // same rule again finds the existing tab.
        final String pageId = getView().getPageId() + bizRuleId;
        //页签缓存
        if (mainPageView != null && mainPageView.getView(pageId) != null) {
            IFormView childFormView = mainPageView.getView(pageId);
            childFormView.activate();
            this.getView().sendFormAction(childFormView);
        } else {
            FormShowParameter showParameter = FormShowParameter.createFormShowParameter(openParameter);
            showParameter.setPageId(pageId);
            showParameter.setStatus(OperationStatus.EDIT);
            //页签显示
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.getOpenStyle().setTargetKey("_submaintab_");
            showParameter.setCaption(String.format(ResManager.loadKDString("业务规则-%s", "BizRuleRetrievalPlugin_5", "fi-bcm-formplugin"), bizRuleName));
            // The callback returns to this plugin with the action id bcm_bizruleentity when the
            // rule form closes.
            CloseCallBack closeCallBack = new CloseCallBack(this, "bcm_bizruleentity");
            showParameter.setCloseCallBack(closeCallBack);
            // Without a parent view the form is shown from this view; otherwise the parent shows
            // it and its actions are sent along.
            if (ObjectUtils.isEmpty(parentView)) {
                this.getView().showForm(showParameter);
            } else {
                parentView.showForm(showParameter);
                this.getView().sendFormAction(parentView);
            }
        }
    }
}
