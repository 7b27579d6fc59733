/*
 * Customises a multi-member picker. For the Entity dimension in a CM model, it shows a
 * consolidation scheme field, preselects a scheme, limits that field's F7 list to the model's
 * nodetype-1 schemes and restricts the preset member query to the chosen scheme. Changing the
 * scheme calls setMenberTree. The preset query also applies a root, exchange-rate plan, fiscal
 * year and period filter, and in EPM apps it drops some audit trial members and offset-entry
 * entity members. The model id and member entity are read from the page cache.
 */
package kd.fi.bcm.formplugin.dimension;

import java.util.Arrays;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.exchangeRate.ExchageRateServiceHelper;
import kd.fi.bcm.common.AppUtil;
import kd.fi.bcm.common.enums.CslSchemeEnum;
import kd.fi.bcm.formplugin.database.MultipleMemberF7BasePlugin;
import kd.fi.bcm.formplugin.util.ModelUtil;

public class MultipleMemberF7DimPlugin extends MultipleMemberF7BasePlugin implements BeforeF7SelectListener {

    private static final String cslscheme = "cslscheme";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit scheme = (BasedataEdit) getControl(cslscheme);
        // Registers this plugin, so beforeF7Select below narrows the scheme picker.
        scheme.addBeforeF7SelectListener(this);
    }

    @Override
    protected void setCslscheme(DynamicObject dim) {
        // The scheme field is shown only for the Entity dimension in a CM model. Every other case
        // hides it.
        if (isCM() && dim.getString("number").equals("Entity")) {
            getView().setVisible(true, cslscheme);
            String schemeId = (String) getView().getFormShowParameter().getCustomParam(cslscheme);
            // With no scheme passed in, the model's Default nodetype-1 scheme is picked, or else
            // the first one by level. If none exist, the field stays empty.
            if (schemeId == null) {
                QFilter filter = new QFilter("model", QCP.equals, getModelId());
                filter.and("nodetype", QCP.equals, 1);
                DynamicObjectCollection coll = QueryServiceHelper.query("bcm_cslscheme",
                        "id,number", new QFilter[] {filter}, "level");
                if (!coll.isEmpty()) {
                    for (DynamicObject dot : coll) {
                        if (CslSchemeEnum.Default.getNumber().equals(dot.getString("number"))) {
                            getModel().setValue(cslscheme, dot.getLong("id"));
                            return;
                        }
                    }
                    getModel().setValue(cslscheme, coll.get(0).getLong("id"));
                }
            } else {
                DynamicObject scheme = BusinessDataServiceHelper.loadSingle(schemeId, "bcm_cslscheme");
                // A passed scheme of nodetype 1 is used directly. Otherwise the first nodetype-1
                // scheme whose longnumber starts with Default's number is picked, or else the
                // first by level and longnumber.
                if (scheme.getInt("nodetype") == 1) {
                    getModel().setValue(cslscheme, scheme.getLong("id"));
                } else {
                    QFilter filter = new QFilter("model", QCP.equals, getModelId());
                    QFilter filter2 = new QFilter("nodetype", QCP.equals, 1);
                    DynamicObjectCollection collection = QueryServiceHelper.query(
                            "bcm_cslscheme", "id,longnumber", new QFilter[] {filter, filter2},
                            "level,longnumber");
                    if (!collection.isEmpty()) {
                        for (DynamicObject dot : collection) {
                            if (dot.getString("longnumber").startsWith(CslSchemeEnum.Default.getNumber())) {
                                getModel().setValue(cslscheme, dot.getLong("id"));
                                return;
                            }
                        }
                        getModel().setValue(cslscheme, collection.get(0).getLong("id"));
                    }
                }
            }
        } else {
            getView().setVisible(false, cslscheme);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String key = event.getProperty().getName();
        if (key.equals(cslscheme)) {
            ListShowParameter l = (ListShowParameter) event.getFormShowParameter();
            ListFilterParameter lsp = l.getListFilterParameter();

            // Both filters are appended, so the F7 list shows only this model's nodetype-1
            // schemes.
            lsp.getQFilters().add(new QFilter("model", QCP.equals, getModelId()));
            lsp.getQFilters().add(new QFilter("nodetype", QCP.equals, "1"));
        }
    }

    @Override
    public long getModelId() {
        // modelid must be in the page cache, because Long.parseLong throws NumberFormatException
        // on null or non-numeric text.
        return Long.parseLong(getPageCache().get("modelid"));
    }




    @Override
    protected DynamicObjectCollection getPresetMemberDoc(String dimensionid) {
        // The member entity name from the page cache decides both the queried table and the extra
        // fields.
        String entityName = getPageCache().get("membermodel");
        String selectFields = "id,name,number,parent,storagetype,longnumber";
        QFilter filter1 = new QFilter("dimension", QCP.equals, dimensionid);
        if ("bcm_entitymembertree".equals(entityName)) {
            // Entity members also carry level and dseq. In CM models they are limited to the
            // selected scheme.
            selectFields = selectFields.concat(",level,dseq");
            if (isCM()) {
                DynamicObject scheme = (DynamicObject) getModel().getValue(cslscheme);
                if (scheme == null) {
                    // 1 = 0 never matches, so without a chosen scheme no entity members are
                    // returned.
                    filter1.and("1", QCP.equals, 0);
                } else {
                    filter1.and(cslscheme, QCP.equals, scheme.getLong("id"));
                }
            }
        }
        if (getView().getFormShowParameter().getCustomParam("rootid") != null) {
            // A rootid param limits members to that root and the members below it, through the
            // longnumber prefix plus '!'. The root row must exist, because its longnumber is read
            // directly.
            long rootId = (long) getView().getFormShowParameter().getCustomParam("rootid");
            DynamicObject oo =   QueryServiceHelper.queryOne(entityName,"longnumber", new QFilter[] {new QFilter("id", QCP.equals, rootId)});
            String longnumber = oo.getString("longnumber");
            filter1.and(new QFilter("longnumber",QCP.like, longnumber+"!%" ).or(new QFilter("id",QCP.equals, rootId)));
        }

        ExchageRateServiceHelper.delExchangeRatePlanFilter(filter1, entityName);
        filterFyAndPeriod(filter1, entityName);
        // In an EPM app, the audit trial tree drops four fixed members.
        if ("bcm_audittrialmembertree".equals(entityName) && AppUtil.isEpmAppId(ModelUtil.queryApp(getView()).getAppnum())){
            filter1.and(new QFilter("number", QCP.not_in, Arrays.asList("ADJE", "CWP",
                    "ManualJournal","AutoJournal")));
        }
        QFilter[] filters = {filter1};
        String orderBys = getPresetMemberOrder();
        // For entity members in an EPM app, entitypart.isoffsetentry is queried as well, and
        // offset-entry members are removed in memory after the query.
        if (AppUtil.isEpmAppId(getView().getFormShowParameter().getAppId())
            && "bcm_entitymembertree".equals(entityName)){
            //管报过滤掉抵消分录成员
            selectFields += ",entitypart.isoffsetentry";
            DynamicObjectCollection query = QueryServiceHelper.query(entityName, selectFields, filters, orderBys);
            query.removeIf(dy -> dy.getBoolean("entitypart.isoffsetentry"));
            return query;
        }
        return  QueryServiceHelper.query(entityName, selectFields, filters, orderBys);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        // Picking another scheme rebuilds the member tree through setMenberTree.
        if (cslscheme.equals(key)) {
            setMenberTree();
        }
    }
    
    
}
