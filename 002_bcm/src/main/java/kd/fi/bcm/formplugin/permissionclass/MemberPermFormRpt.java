/*
 * Drives the filter panel of a member-permission report and keeps its controls tied to the
 * selected model. A "model" value passed in on opening is applied at once. Choosing a model later
 * also goes through propertyChanged. Both paths set a page-cache flag under the model key and
 * rebuild the member-type combo. registerListener hooks F7 pickers so that the model list, the
 * user list and the member list are scoped before they open. verifyQuery lets a query run only
 * after that flag is set and a model is present.
 */
package kd.fi.bcm.formplugin.permissionclass;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.ItemClassEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.util.StringUtils;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.formplugin.util.ModelUtil;

public class MemberPermFormRpt extends AbstractReportFormPlugin implements BeforeF7SelectListener {


    @Override
    public void afterCreateNewData(EventObject e) {
        // The custom param is checked first because setComboItems reads the model's id and needs a
        // non-null model value.
        if (getView().getFormShowParameter().getCustomParam("model") != null) {
            getModel().setValue("model", getView().getFormShowParameter().getCustomParam("model"));
            // The cache flag is what verifyQuery later checks, so it must be set together with the
            // model value.
            getPageCache().put(getModelSign(), "true");
            setComboItems();
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The model control is looked up by getModelSign() and may be absent, so this plugin
        // registers itself as its F7 listener only when it exists.
        BasedataEdit basedataEdit = (BasedataEdit) this.getControl(getModelSign());
        if (basedataEdit != null) {
            basedataEdit.addBeforeF7SelectListener(this);
        }

        BasedataEdit users = (BasedataEdit) this.getControl("users");
        users.addBeforeF7SelectListener(event -> {
            // Every time the user picker opens, its list receives externalUserType set to "all".
            event.getFormShowParameter().setCustomParam("externalUserType", "all");
        });

        ItemClassEdit members = (ItemClassEdit) this.getControl("members");
        members.addBeforeF7SelectListener(event -> {
            // With no model chosen, the member picker opens without the extra filter; otherwise it
            // lists only members whose model equals the chosen model's id.
            if (getModel().getValue(getModelSign()) != null) {
                event.getCustomQFilters().add(new QFilter(getModelSign(), "=", ((DynamicObject) this.getModel().getValue(getModelSign())).getLong("id")));
            }

        });
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Only the model picker is handled here; the user and member pickers use the lambdas
        // registered above.
        if (((BasedataEdit) beforeF7SelectEvent.getSource()).getKey().equals(getModelSign())
                && StringUtils.isNotEmpty(getModelSign()) && getControl(getModelSign()) != null) {
            ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
            // The control's own filters are kept and the filters from ModelUtil are appended; a
            // null list is replaced by a new one so addAll has a target.
            List<QFilter> qFilterList = ((BasedataEdit) getControl(getModelSign())).getQFilters();
            if(qFilterList==null){
                qFilterList =new ArrayList<QFilter>();
            }
            qFilterList.addAll(ModelUtil.getModelFilters(this.getView()));
            showParameter.setListFilterParameter(new ListFilterParameter(qFilterList,null));
        }
    }

    /**
     * Key shared by the model field, its control, the page-cache entry and the member filter;
     * everything above looks the model up through this value.
     */
    public String getModelSign() {
        return "model";
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        if (getModelSign().equals(name)) {
            // Clearing the model returns early, so the combo and cache flag keep whatever state
            // the previous non-null model left.
            if (getModel().getValue(getModelSign()) == null) {
                return;
            }
            setComboItems();
            getPageCache().put(getModelSign(), "true");
        }
    }

    /**
     * Rebuilds the member-type combo from the property's full item list. The audit-trail and
     * change-type tree entries are kept only when MemberReader reports that the current model has
     * that dimension, and every other entry is copied unchanged. The model value must be non-null,
     * which both callers ensure.
     */
    private void setComboItems() {
        ComboEdit membertype = (ComboEdit) this.getControl("membertype");
        List<ComboItem> comboItems = new ArrayList<>();
        List<ValueMapItem> items = ((ItemClassTypeProp) membertype.getProperty()).getComboItems();
        items.forEach(item -> {
            if ("bcm_audittrialmembertree".equals(item.getValue())) {
                if (MemberReader.isExistAuditTrailDimension(((DynamicObject) this.getModel().getValue(getModelSign())).getLong("id"))) {
                    comboItems.add(new ComboItem(item.getName(), item.getValue()));
                }
            } else if ("bcm_changetypemembertree".equals(item.getValue())) {
                if (MemberReader.isExistChangeTypeDimension(((DynamicObject) this.getModel().getValue(getModelSign())).getLong("id"))) {
                    comboItems.add(new ComboItem(item.getName(), item.getValue()));
                }
            } else {
                comboItems.add(new ComboItem(item.getName(), item.getValue()));
            }
        });
        membertype.setComboItems(comboItems);
    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        // Both conditions are needed: the cache flag shows a model was applied through one of the
        // two paths above, and the value check rejects a model that has since been cleared.
        if (getPageCache().get(getModelSign()) != null && this.getModel().getValue("model") != null) {
            return true;
        }
        // Shows a localized tip asking the user to pick a valid model, and returns false so no
        // query runs.
        this.getView().showTipNotification(ResManager.loadKDString("请选择有效体系后进行操作。", "MemberPermFormRpt_0", "fi-bcm-formplugin", new Object[0]));
        return false;
    }
}
