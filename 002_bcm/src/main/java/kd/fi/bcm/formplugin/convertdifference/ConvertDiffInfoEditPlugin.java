/*
 * Runs an edit dialog for one conversion-difference entry and hands the result back to the opening
 * form as JSON instead of saving it. In edit mode it fills the fields from a "baseinfo" JSON
 * custom parameter and loads effective years and periods. The confirm button checks number, name
 * and templates, builds JSON with the same keys and closes the dialog. propertyChanged keeps each
 * entry row's year and year scope consistent, and beforeF7Select limits lookups to the current
 * model. The page cache carries the record pkid, the scenario id and the per-row period ids
 * between events.
 */
package kd.fi.bcm.formplugin.convertdifference;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.enums.YearScopeEnum;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.util.EffectiveYearPeriodUtil;
import kd.fi.bcm.spread.common.util.StringUtil;

public class ConvertDiffInfoEditPlugin extends AbstractBaseFormPlugin {

    private static final String year="yearcol";
    private static final String period="periodcol";
    private static final String yearscope="yearscopecol";
    private static final String entryentity="entryentity";

    /**
     * The four basedata fields use this plugin as their F7 listener so beforeF7Select can add
     * filters, and clicks on toolbar "advcontoolbarap" reach itemClick to add and delete entry
     * rows.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("btn_cancel","btn_confirm");
        this.addItemClickListeners("advcontoolbarap");

        BasedataEdit multitemplate = (BasedataEdit) this.getControl("multitemplate");
        multitemplate.addBeforeF7SelectListener(this);
        BasedataEdit fromchkup = (BasedataEdit) this.getControl("fromchkup");
        fromchkup.addBeforeF7SelectListener(this);
        BasedataEdit yearcol = (BasedataEdit) this.getControl(year);
        yearcol.addBeforeF7SelectListener(this);
        BasedataEdit periodCol = (BasedataEdit) this.getControl(period);
        periodCol.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();

        if (super.getFormCustomParam("KEY_SCENARIO_ID")!=null){
            super.getPageCache().put("SCENARIO_ID",Long.toString((long)super.getFormCustomParam("KEY_SCENARIO_ID")));
        }

        // pkid is kept in the page cache so checkNameAndNum can leave the record being edited out
        // of its duplicate checks.
        String pkid = (String) customParams.get("pkid");
        if (pkid!=null){
            super.getPageCache().put("pkid",pkid);
        }
        String type = (String) customParams.get("type");
        // Locking fromchkup in edit mode also stops its change handler from overwriting the loaded
        // name and number.
        if ("edit".equals(type)){
            this.getView().setEnable(Boolean.FALSE,"fromchkup");
            this.initBaseInfo(customParams,pkid);
        }
        // Joining with "" turns a missing template_id into the text "null", so only the exact
        // marker value matches. When it matches, template_id is replaced by "0", the template
        // option is switched off and both template fields are locked.
        if (StringUtils.equals(customParams.get("template_id")+"", "NOTEMPLATEID123456")){
            this.getView().getFormShowParameter().setCustomParam("template_id", "0");
            this.getModel().setValue("untemp",Boolean.FALSE);
            this.getView().setEnable(Boolean.FALSE,new String[]{"untemp","multitemplate"});
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        if ("untemp".equals(key)){
            ChangeData[] changes = e.getChangeSet();
            boolean is = (boolean)changes[0].getNewValue();
            // Switching untemp off clears the selected templates as well as locking the field, so
            // templates picked earlier do not reach the confirm JSON.
            if (is){
                this.getView().setEnable(Boolean.TRUE,"multitemplate");
            }else{
                this.getModel().setValue("multitemplate",null);
                this.getView().setEnable(Boolean.FALSE,"multitemplate");
            }
        }else if("fromchkup".equals(key)){
            IDataModel model = this.getModel();
            // Picking a source record copies its name and number into this form, and clearing it
            // clears both.
            DynamicObject d = (DynamicObject)model.getValue("fromchkup");
            model.setValue("name",d==null?null:d.getString("name"));
            model.setValue("number",d==null?null:d.getString("number"));
        }else if ("periodcol".equals(key)){
            // 期间变化后，清除当前行的periodIds缓存
            String  periodIdsStr = super.getPageCache().get("periodIds");
            if (periodIdsStr!=null){
                // The cache holds a serialized map from entry row index to sets of period ids.
                // Only the current row's set is dropped, and the map is written back so the other
                // rows keep theirs.
                Map<Integer,Set<Long>> map = (Map<Integer,Set<Long>>) deSerializedBytes(periodIdsStr);
                map.remove(getModel().getEntryCurrentRowIndex(entryentity));
                super.getPageCache().put("periodIds", toByteSerialized(map));
            }
        }
        // The current row index is read for every property but used only by the year and
        // year-scope rules below.
        int index = this.getModel().getEntryCurrentRowIndex(entryentity);
        // Example: choosing a year on a row that had none sets that row's scope to this year, and
        // clearing the year resets the scope to all years. updateView redraws just that cell.
        if (year.equals(key)) {
            if (e.getChangeSet()[0].getOldValue() == null) {
                this.getModel().setValue(yearscope, YearScopeEnum.THISYEAR.getValue(), index);
                this.getView().updateView(yearscope,index);
            }
            if (e.getChangeSet()[0].getNewValue() == null) {
                this.getModel().setValue(yearscope, YearScopeEnum.ALLYEAR.getValue(), index);
                this.getView().updateView(yearscope,index);
            }
        }
        // A row without a year can only have the all-years scope, so any other choice is reverted.
        // With a year set, choosing all years clears the year instead.
        if (yearscope.equals(key)) {
            if (this.getModel().getEntryRowEntity(entryentity, index).get(year) == null) {
                this.getModel().setValue(yearscope, YearScopeEnum.ALLYEAR.getValue(), index);
                this.getView().updateView(yearscope,index);
            } else {
                if (YearScopeEnum.ALLYEAR.getValue().equals(e.getChangeSet()[0].getNewValue())) {
                    this.getModel().setValue(year, null, index);
                    this.getView().updateView(year,index);
                }
            }
        }

    }

    /**
     * Reads the same keys that the confirm button writes; a blank or missing baseinfo leaves the
     * form as it was created.
     */
    private void initBaseInfo(Map<String, Object> customParams,String pkid) {
        String baseinfo = (String) customParams.get("baseinfo");
        if (!StringUtil.isEmptyString(baseinfo)){
            JSONObject obj = JSON.parseObject(baseinfo);
            String name = obj.getString("name");
            String number = obj.getString("number");
            String priority = obj.getString("priority");
            boolean unbizrule = obj.getBoolean("unbizrule");
            String description = obj.getString("description");
            JSONArray ja = obj.getJSONArray("multitemplate");

            IDataModel model = this.getModel();
            model.setValue("name",name);
            model.setValue("number",number);
            model.setValue("priority",priority);
            model.setValue("unbizrule",unbizrule);
            model.setValue("description",description);
            // An empty template array switches untemp off and locks the template field; otherwise
            // the array of template ids becomes the multi-select value.
            if (ja.isEmpty()) {
                model.setValue("untemp",Boolean.FALSE);
                this.getView().setEnable(Boolean.FALSE,"multitemplate");
            }else {
                model.setValue("multitemplate",ja.toArray());
            }
            // Effective data in the JSON takes precedence. Without it, and given a pkid, the rows
            // are loaded from the stored "bcm_convertdiffentity" record with that id.
            Map<String, Set<Long>> effectiveMap = (Map<String, Set<Long>>) obj.getObject("effective", Map.class);
            if (effectiveMap != null){
                EffectiveYearPeriodUtil.loadEntitymember(this.getModel(), getPageCache(), effectiveMap);
            }else if (!StringUtil.isEmptyString(pkid)){
                EffectiveYearPeriodUtil.loadEntitymember(this.getModel(), getPageCache(), Long.parseLong(pkid), "bcm_convertdiffentity");
            }

        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        if (key.equals("addrow")){
            this.getModel().createNewEntryRow(entryentity);
        }else if(key.equals("deleterow")){
            EntryGrid entryGrid =(EntryGrid)this.getControl(entryentity);
            // Deletes every row currently selected in the grid, not only the focused one.
            this.getModel().deleteEntryRows(entryentity,entryGrid.getSelectRows());
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control)evt.getSource()).getKey();
        // When a check fails, a tip is shown and the dialog stays open. On success the JSON string
        // is returned to the parent form and the dialog closes without saving anything itself.
        if ("btn_confirm".equals(key)){
            IDataModel model = this.getModel();
            String name = (String)model.getValue("name");
            String number = (String)model.getValue("number");
            String priority = (String)model.getValue("priority");
            Boolean unbizrule = (Boolean)model.getValue("unbizrule");
            DynamicObject fromchkup = (DynamicObject)model.getValue("fromchkup");

            if (!checkNameAndNum(name, number)) {
                return;
            }
            String description = (String)model.getValue("description");
            // 模板
            DynamicObjectCollection dc = (DynamicObjectCollection)model.getValue("multitemplate");
            // Templates are required only while untemp is checked.
            if ((boolean)model.getValue("untemp") && dc.isEmpty() ){
                this.getView().showTipNotification(ResManager.loadKDString("请选择模板。", "ConvertDiffInfoEditPlugin_0", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            JSONObject js = new JSONObject();
            js.put("name",name);
            js.put("number",number);
            js.put("priority",priority);
            js.put("unbizrule",unbizrule);
            js.put("description",description);
            if (fromchkup!=null){
                js.put("fromchkupid",fromchkup.getLong("id"));
            }
            // Each template is stored by its basedata id, read from "fbasedataid_id" of the
            // multi-select row.
            JSONArray ja = new JSONArray();
            for (DynamicObject d: dc
                 ) {
                ja.add(d.getLong("fbasedataid_id"));
            }
            js.put("multitemplate",ja);
            // 生效年月
            js.put("effective", EffectiveYearPeriodUtil.saveEffectiveInfo(getModel()));
            js.put("periodtxt", EffectiveYearPeriodUtil.buildPeriodTxt(getModel(), getModelId()));
            this.returnDataToParent(js.toJSONString());
            this.getView().close();
        }
    }

    /**
     * Number is checked before name, first for blankness and then for uniqueness within the
     * current model, so only the first problem is shown. When editing, the record's own pkid is
     * left out so that saving unchanged values is not a duplicate. Example: editing record 42 with
     * number "A1" fails only if another record in the model already has "A1".
     */
    private boolean checkNameAndNum(String name, String number) {
        if (StringUtil.isEmptyString(number)){
            this.getView().showTipNotification(ResManager.loadKDString("请填写编码。", "ConvertDiffInfoEditPlugin_1", "fi-bcm-formplugin", new Object[0]));
            return false;
        }
        if (StringUtil.isEmptyString(name)){
            this.getView().showTipNotification(ResManager.loadKDString("请填写名称。", "ConvertDiffInfoEditPlugin_2", "fi-bcm-formplugin", new Object[0]));
            return false;
        }
        QFilter mq = new QFilter("model","=",this.getModelId());
        String pkid = super.getPageCache().get("pkid");
        if (!StringUtil.isEmptyString(pkid)){
            mq.and(new QFilter("id","!=",Long.parseLong(pkid)));
        }
        QFilter nq = new QFilter("name","=",name);
        QFilter nuq = new QFilter("number","=",number);
        if(QueryServiceHelper.exists("bcm_convertdiffentity",new QFilter[]{mq,nuq})){
            this.getView().showTipNotification(String.format(ResManager.loadKDString("体系下已经存在编码为%1$s的数据", "ConvertDiffInfoEditPlugin_3", "fi-bcm-formplugin", new Object[0]),number));
            return false;
        }
        if(QueryServiceHelper.exists("bcm_convertdiffentity",new QFilter[]{mq,nq})){
            this.getView().showTipNotification(String.format(ResManager.loadKDString("体系下已经存在名称为%1$s的数据", "ConvertDiffInfoEditPlugin_4", "fi-bcm-formplugin", new Object[0]),name));
            return false;
        }
        return true;
    }

    /**
     * Template and source lookups show only records of the current model, and template lookups
     * also leave out the MSN template type. Year and period lookups go to EffectiveYearPeriodUtil,
     * which receives the page cache.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        super.beforeF7Select(event);
        String name = event.getProperty().getName();
        if ("multitemplate".equals(name)||"fromchkup".equals(name)){
            ListShowParameter l = (ListShowParameter) event.getFormShowParameter();
            ListFilterParameter lsp = l.getListFilterParameter();
            QFilter qFilter = new QFilter("model", "=", this.getModelId());
            if ("multitemplate".equals(name)){
                qFilter.and("templatetype","!=",TemplateTypeEnum.MSN.getType()+"");
            }
            lsp.getQFilters().add(qFilter);
        }else if ( year.equals(name) || period.equals(name)){
            EffectiveYearPeriodUtil.beforeF7Select(event,this.getModelId(),name,this.getModel(),this.getPageCache());
        }
    }


}
