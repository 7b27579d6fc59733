/*
 * Lets the user pick investment templates from a bill list and hands the choice back to the
 * calling form. When the list is first created, the list is restricted to the given model and, if
 * the organization has templates assigned, to those template numbers with the matching relation
 * type and scenario. After each data bind, rows whose primary keys appear in the "value" parameter
 * are preselected. Clicking btn_ok returns the selected rows to the parent view and closes this
 * one.
 */
package kd.fi.bcm.formplugin.invest;

import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.control.Control;
import kd.bos.list.BillList;
import kd.bos.list.ListCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.ReflectionUtils;
import kd.fi.bcm.business.invest.sheet.InvTemplateDistributionService;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

import org.apache.commons.collections.CollectionUtils;

public class InvTempListPlugin extends AbstractBaseFormPlugin {
    private static final Log logger=LogFactory.getLog(InvTempListPlugin.class);
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btn_ok");
        final BillList billlist=this.getControl("billlistap");
        // Preselection hooks into the list's bind event, so it runs again each time the rows are
        // reloaded.
        billlist.addAfterBindDataListener(this::afterBindData);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        BillList billlist=this.getControl("billlistap");
        FilterParameter fp=new FilterParameter();
        Long model=(Long)this.getFormCustomParam("model");
        String invrelatype=(String)this.getFormCustomParam("invrelatype");
        // The orgId parameter is read as a String and converted, unlike model and scenario, which
        // are read as Long.
        Long orgId=LongUtil.toLong((String)this.getFormCustomParam("orgId"));
        Long scenarioId=(Long)this.getFormCustomParam("scenario");
        // Looks up the template numbers assigned to this organization within the model, from the
        // bcm_invelimtplassign entity.
        Set<String> tplNumbers=InvTemplateDistributionService.queryTemplateByEntityId(model, orgId, "bcm_invelimtplassign");
        // If no templates are assigned, only the model filter below applies, so every template of
        // the model is listed.
        if(CollectionUtils.isNotEmpty(tplNumbers)){
            QFilter filter=new QFilter("invrelatype", "=",invrelatype);
            // Without a scenario, templates are limited only by relation type and assigned number.
            if(scenarioId!=null){
                filter.and(new QFilter("scenario.id", "=", scenarioId));
            }
            filter.and("billno", "in",tplNumbers);
            List<QFilter> qlist=new ArrayList<>();
            qlist.add(filter);
            fp.setQFilters(qlist);
        }
        fp.getQFilters().add(new QFilter("model", "=",model));
        billlist.setFilterParameter(fp);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        if(getFormCustomParam("value")!=null){
            List value=(List)getFormCustomParam("value");
            List<Integer> list = new ArrayList<>();
            BillList billlistap = (BillList) getControl("billlistap");
            int[] ints = null;
            // The list's own row collection is the fallback if reading the cache below fails.
            ListSelectedRowCollection currentListAllRowCollection = billlistap.getCurrentListAllRowCollection();
            // 通过反射从列表缓存中读取当前列表的全部行
            try {
                Field listCache = billlistap.getClass().getDeclaredField("listCache");
                ReflectionUtils.makeAccessible(listCache);
                ListCache o = (ListCache) listCache.get(billlistap);
                Method m = o.getClass().getDeclaredMethod("getCurrentListAllRowCollection");
                ReflectionUtils.makeAccessible(m);
                // On success this replaces the fallback with the row collection taken from the
                // list's cache.
                currentListAllRowCollection = (ListSelectedRowCollection) m.invoke(o);
            } catch (NoSuchFieldException | IllegalAccessException | NoSuchMethodException | InvocationTargetException exception) {
                logger.error(exception);
            }
            // Each entry in value is a JSONObject whose "id" is compared with every row's primary
            // key; for example, {id: 5} matching the row with key 5 and row key 2 adds 2 to the
            // selection.
            for(Object jsonObject:value){
                Long id=((JSONObject)jsonObject).getLong("id");
                for (ListSelectedRow row : currentListAllRowCollection) {
                    Long primaryKeyValue = (Long) row.getPrimaryKeyValue();
                    if(id.equals(primaryKeyValue)){
                        list.add(row.getRowKey());
                    }
                }
            }
            ints = new int[list.size()];
            for (int i = 0; i < list.size(); i++) {
                int rowKey = list.get(i);
                ints[i] = rowKey;
            }
            if (ints != null) {
                billlistap.selectRows(ints);      //选中传入值对应的行
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source= (Control) evt.getSource();
        String key=source.getKey();
        // The key comparison ignores case.
        if(StringUtils.equalsIgnoreCase("btn_ok",key)){
            BillList billlistap=this.getControl("billlistap");
            ListSelectedRowCollection selectedRows=billlistap.getSelectedRows();
            // The parent receives the selected rows as a ListSelectedRowCollection, which may be
            // empty if nothing is selected.
            this.getView().returnDataToParent(selectedRows);
            this.getView().close();
        }
    }
}
