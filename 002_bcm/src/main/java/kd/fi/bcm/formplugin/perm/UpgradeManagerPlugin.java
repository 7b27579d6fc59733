/*
 * Drives the system-upgrade page: it limits the model picker to models the current user may
 * access, shows the newest upgrade content with a numbered history, and opens the upgrade-log form
 * for the chosen model. afterCreateNewData caches the id of the newest content row in the page
 * cache. itemClick reads that id back and passes it to the upgrade-log form, so the data must be
 * created before the upgrade button is clicked.
 */
package kd.fi.bcm.formplugin.perm;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.RichTextEditor;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.util.ModelUtil;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;

public class UpgradeManagerPlugin extends AbstractBaseListPlugin {
    private static final String UPGRADECONTENT = "upgradecontent";
    private static final String UPGRADEID = "upgradeId";
    /**
     * Key of the custom parameter that tells the model selection list whether the user is a
     * manager.
     */
    private static final String ISMANAGER = "ISMANAGER";
    /**
     * Key under which this view's opener may pass its form id; that id scopes the manager check
     * and the model limit.
     */
    private static final String PARENTFORMID = "parentFormId";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit edit = (BasedataEdit) this.getControl("model");
        // Registers this plugin so beforeF7Select runs before the model selector opens.
        edit.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        // Starts from the filters already on the model control and appends a new list only when
        // that control has none.
        List<QFilter> qFilterList = ((BasedataEdit) getControl(getModelSign())).getQFilters();
        if (qFilterList == null) {
            qFilterList = new ArrayList<>(10);
        }
        // Stays an empty string when the view has no parent form id parameter.
        String billFormId = "";
        if (getView() != null && getView().getFormShowParameter().getCustomParams().containsKey(PARENTFORMID)) {
            billFormId = (String) getView().getFormShowParameter().getCustomParam(PARENTFORMID);
        }
        ApplicationTypeEnum application = ModelUtil.queryApp(getView());
        showParameter.setCustomParam(ISMANAGER, MemberPermHelper.isManager(application, billFormId));
        Set<Long> ids = MemberPermHelper.getLimitedModelListByUser(billFormId, application);
        // Restricts the selectable models to those the user is allowed to see for this application
        // and parent form.
        qFilterList.add(new QFilter("id", "in", ids));
        showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Loads at most 10 content rows, newest first by delevertime; the "1" = 1 filter matches
        // every row.
        DynamicObject[] dys = BusinessDataServiceHelper.load("bcm_upgradecontent", "content",
                new QFilter[]{new QFilter("1", "=", 1)}, "delevertime desc", 10);

        String notice1 = ResManager.loadKDString(
                "<p>1、支持动态计算，升级后原Agg聚合业务规则，不需编写。  详见帮助：<a href=\"https://help.example/knowledge/specialDetail/upgrade-guide\" target=\"_webview\">https://help.example/knowledge/specialDetail/upgrade-guide</a>&nbsp;</p>",
                "UpgradeManagerPlugin_1", "fi-bcm-formplugin", new Object[0]);

        String notice2 = ResManager.loadKDString(
                "<p>2、维度结构优化，升级后数据查询分析更便捷。  详见帮助：<a href=\"https://help.example/knowledge/specialDetail/upgrade-guide\" target=\"_webview\">https://help.example/knowledge/specialDetail/upgrade-guide</a>&nbsp;</p>",
                "UpgradeManagerPlugin_2", "fi-bcm-formplugin", new Object[0]);

        String notice3 = ResManager.loadKDString(
                "<p>3、更多的业务规则，支持复杂数据计算逻辑。  详见帮助：<a href=\"https://help.example/knowledge/specialDetail/upgrade-guide\" target=\"_webview\">https://help.example/knowledge/specialDetail/upgrade-guide</a>&nbsp;</p>",
                "UpgradeManagerPlugin_3", "fi-bcm-formplugin", new Object[0]);

        String notice4 = ResManager.loadKDString(
                "<p>4、新增分阶段提交、权益抵销场景更丰富、等其他优化  详见帮助：<a href=\"https://help.example/knowledge/specialDetail/upgrade-guide\" target=\"_webview\">https://help.example/knowledge/specialDetail/upgrade-guide</a>&nbsp;&nbsp;<br></p>",
                "UpgradeManagerPlugin_4", "fi-bcm-formplugin", new Object[0]);

        // The four built-in notices are shown only when no content row exists; otherwise the
        // newest row's content replaces them and its id is cached for itemClick.
        String lastContent=notice1 + notice2 + notice3 + notice4;
        if (dys != null && dys.length > 0) {
            lastContent = dys[0].getString("content");
            getPageCache().put("upgradeId", dys[0].getString("id"));
        }
        StringBuilder content = new StringBuilder();
        int i = 1;
        if (dys != null) {
            for (DynamicObject dy : dys) {
                // History numbering starts at the newest row, e.g. with three rows "Version 1." is
                // the newest and "Version 3." the oldest.
                content.append("Version ").append(i++).append(".").append("\n").append(dy.getString("content")).append("\n");
            }
        }

        RichTextEditor edit = (RichTextEditor) this.getView().getControl("currentcontent2");
        edit.setText(lastContent);

        RichTextEditor hedit = (RichTextEditor) this.getView().getControl("historycontent2");
        hedit.setText(content.toString());

        // A model id of 0 means no model is selected, so the model field is left empty.
        if (this.getModelId() == 0) {
            return;
        }

        DynamicObject model = BusinessDataServiceHelper.loadSingle(this.getModelId(), "bcm_model", "id,number,name");
        this.getModel().setValue("model", model);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        String pkId = this.getPageCache().get("upgradeId");
        if ("bar_upgrade".equals(key)) {
            // The upgrade needs a selected model; without one a business exception stops the
            // click.
            if (getModelId() == 0) {
                throw new KDBizException(ResManager.loadKDString("请选择体系。", "UpgradeManagerPlugin_0", "fi-bcm-formplugin", new Object[0]));
            }

            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("bcm_upgradelog");
            // The upgrade id is passed only when afterCreateNewData cached a real row id, so
            // nothing is passed when the cache is empty or holds "0".
            if (!StringUtils.isEmpty(pkId) && !"0".equals(pkId)) {
                parameter.setCustomParam("upgradeid", ConvertUtil.convertStrToLong(pkId));
            }
            parameter.setCustomParam("KEY_MODEL_ID", this.getModelId());
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            // Opens the upgrade log modally with the callback action id "bcm_upgradelog".
            parameter.setCloseCallBack(new CloseCallBack(this, "bcm_upgradelog"));
            this.getView().showForm(parameter);
        } else if ("bar_content".equals(key)) {

        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String key = event.getActionId();
        // Only a callback whose action id is "upgradecontent" updates the current content editor,
        // using the returned data's string form.
        if (UPGRADECONTENT.equals(key)) {
            Object data = event.getReturnData();
            RichTextEditor edit = (RichTextEditor) this.getView().getControl("currentcontent2");
            edit.setText(data.toString());
        }
    }

}
