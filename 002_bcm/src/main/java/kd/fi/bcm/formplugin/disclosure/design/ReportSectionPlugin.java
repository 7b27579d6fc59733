/*
 * Builds a panel with one member picker per model dimension for a report section and reports the
 * chosen members to the report designer. afterCreateNewData reads the dimension list passed as
 * JSON, adds one edit field per dimension to a dynamic page, caches each field key's dimension id
 * under "dimf7map" and restores the saved member ids. onGetControl turns those fields into
 * single-member F7 controls, beforeF7Select narrows their lists, and propertyChanged sends the
 * selections back. The cache entry written at creation must exist before the other three methods
 * run.
 */
package kd.fi.bcm.formplugin.disclosure.design;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.disclosure.enums.DmDimMemberEntityEnum;
import kd.fi.bcm.business.page.model.Area;
import kd.fi.bcm.business.page.model.BaseEditElement;
import kd.fi.bcm.business.page.model.Element;
import kd.fi.bcm.business.page.model.Page;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.json.JacksonUtils;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.AbstractBaseDMFormPlugin;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.pageinteraction.CommandParam;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;
import kd.fi.bcm.formplugin.pageinteraction.SubPage;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;

/**
 * Sets the dimension members of a report section
 *
 */
public class ReportSectionPlugin extends AbstractBaseDMFormPlugin implements SubPage,DynamicPage {

    //the id of the model selected by the disclosure file
    private static final String PARAM_SOURCEMODELID = "sourceModelId";
    //The type of the model
    private static final String PARAM_MODELTYPE = "modelType";
    //All dimensions of the model
    private static final String PARAM_DIMLIST = "dimList";
    //	Dimension type f7 cache collection
    private static final String DIMF7MAP = "dimf7map";
    //template dimensional cache collection
    private static final String TEMPLATEDIMMAP = "templatedimmap";


    public Long getSourceModelId() {
        return (Long) getFormCustomParam(PARAM_SOURCEMODELID);
    }

    public String getDmModelType() {
        return (String) getFormCustomParam(PARAM_MODELTYPE);
    }

    /**
     * Parses the "dimList" JSON string on every call, so each caller gets new maps, and editing
     * them does not change the stored parameter.
     */
    @SuppressWarnings("unchecked")
    public List<Map<String, String>> getDimList() {
        String dimListJson = (String) getFormCustomParam(PARAM_DIMLIST);
        return (List<Map<String, String>>) JacksonUtils.fromJson(dimListJson, List.class);
    }

    /**
     * The body is empty, so nothing is registered at this point; the F7 select listener is
     * attached in onGetControl.
     */
    @Override
    public void registerListener(EventObject e) {
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        List<Map<String, String>> dimList = getDimList();
        Area area = new Area("dimvarpanel");
        Page page = new Page();
        Map<String, Long> dimF7Map = new LinkedHashMap<>(dimList.size());
        for (Map<String, String> dim : dimList) {
            // Field keys are the dimension numbers lowered with the English locale, so the result
            // does not vary with the server locale. Every key built from dim_number is lowered the
            // same way.
            Long dimensionId = Long.valueOf(dim.get("dim_id"));
            String dimNumber = dim.get("dim_number").toLowerCase(Locale.ENGLISH);
            String dimName = MemberReader.getDimensionNameById(dimensionId);
            String entityName = dim.get("memberentitynumber");
            dimF7Map.put(dimNumber, dimensionId);
            BaseEditElement baseEdit = new BaseEditElement(dimName, dimNumber, entityName);
            buildStyle(baseEdit);
            baseEdit.setMustInput(false);
            area.addElement(baseEdit);
        }
        // The LinkedHashMap keeps dimension order; onGetControl and beforeF7Select read this entry
        // to turn a field key into its dimension id.
        this.getPageCache().put(DIMF7MAP, SerializationUtils.toJsonString(dimF7Map));
        page.addArea(area);
        this.setPage(this.getView(), page);
        page.updatePage(this.getView());
        // Saved members are applied only after updatePage has placed the fields on the view, and
        // dimensions with an empty member_id are left blank.
        for (Map<String, String> dim : dimList) {
            if (StringUtils.isNotEmpty(dim.get("member_id"))) {
                String dimNumber = dim.get("dim_number").toLowerCase(Locale.ENGLISH);
                this.setValue(dimNumber, Long.valueOf(dim.get("member_id")));
            }
        }
    }


    /**
     * build control style
     */
    private void buildStyle(BaseEditElement element) {
        // Every field gets the same fixed layout: 25px high, 239px wide, a 70px label placed
        // horizontally beside the left-aligned value, and an 8px bottom margin.
        element.setHeight(new LocaleString("25px"));
        element.setWidth(new LocaleString("239px"));
        element.setFieldTextAlign("left");
        element.setLabelWidth(new LocaleString("70px"));
        element.setLabelDirection("h");
        Style style = new Style();
        Margin margin = new Margin();
        margin.setBottom("8px");
        style.setMargin(margin);
        element.setStyle(style);
    }


    /**
     * Only keys found in the dynamic page are replaced. The F7 is built for the source model and
     * the cached dimension id, with the model type parsed as an int. It shows members by name and
     * sends its select events back to beforeF7Select.
     */
    @Override
    public void onGetControl(OnGetControlArgs e) {
        if (getPage(this.getView()) != null) {
            Element c = getPage(this.getView()).findElementBySign(e.getKey());
            if (c != null) {
                Map<String, Long> f7DimMap = SerializationUtils.fromJsonString(this.getPageCache().get(DIMF7MAP), Map.class);

                Long dimId = f7DimMap.get(e.getKey());
                Long sourceModelId = getSourceModelId();
                String modelType = getDmModelType();
                BasedataEditSingleMemberF7 f7 = SingleMemberF7Util.createBaseDataEditSingleMemberF7Dm(
                        this.getView(), this.getModel(), sourceModelId, dimId, e.getKey(), null, false, SingleF7TypeEnum.DM, false, Integer.parseInt(modelType));
                f7.setDisplayProp("name");
                f7.addBeforeF7SelectListener(this);
                e.setControl(f7);
            }
        }
    }


    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);
        String dimKey = ((BasedataEdit) beforeF7SelectEvent.getSource()).getKey();
        Map<String, Long> f7DimMap = SerializationUtils.fromJsonString(this.getPageCache().get(DIMF7MAP), Map.class);
        // A period cannot be picked while the model has a scenario field that is still empty; in
        // that case a business exception asks for the scenario first.
        if ("period".equals(dimKey) && (f7DimMap.containsKey("scenario") && this.getModel().getValue("scenario") == null)) {
            throw new KDBizException(ResManager.loadKDString("请先选择情景。", "ReportPreviewEditPlugin_0", "fi-bcm-formplugin", new Object[0]));
        }

        String modelType = getDmModelType();
        Long dimId = f7DimMap.get(dimKey);
        Long modelid = getSourceModelId();
        // The same model and dimension filter is set as the control's custom filter and is also
        // the first entry of the query filter list.
        QFilter qFilter = new QFilter("model", "=", modelid);
        qFilter.and(new QFilter("dimension", "=", dimId));
        ((BasedataEditSingleMemberF7) beforeF7SelectEvent.getSource()).setCustomFilter(qFilter);

        List<QFilter> filterList = new ArrayList<>(1);
        filterList.add(qFilter);
        // Year and period keys, matched without regard to case, also exclude the relative members
        // LastYear and CurrentYear, or LastPeriod and CurrentPeriod.
        if (DmDimMemberEntityEnum.BCM_YEAR.getNumber().equalsIgnoreCase(dimKey)) {
            filterList.add(new QFilter("number", "!=", "LastYear").and(new QFilter("number", "!=", "CurrentYear")));
        } else if (DmDimMemberEntityEnum.BCM_PERIOD.getNumber().equalsIgnoreCase(dimKey)) {
            filterList.add(new QFilter("number", "!=", "LastPeriod").and(new QFilter("number", "!=", "CurrentPeriod")));
        }
        // For model type "1", the list is limited to ids with read and write permission, looked up
        // through the entity named in the dimension's memberform field.
        if ("1".equals(modelType)) {
            DynamicObject dim = BusinessDataServiceHelper.loadSingleFromCache(dimId, "bcm_dimension");
            String oriEntity = dim.getString("memberform");
            //filter perm members
            Set<Long> hasPermIds = MemberPermHelper.getReadAndWritePermissionIds(oriEntity, dimId, modelid);
            filterList.add(new QFilter("id", "in", hasPermIds));
        }

        beforeF7SelectEvent.setCustomQFilters(filterList);
    }



    /**
     * Every change sends the full dimension list from "fidm_sectiondim" to "fidm_reportdesign" as
     * "sendSection".
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        List<Map<String, String>> properties = getAllProperty();
        CommandParam backCom = new CommandParam("fidm_sectiondim", "fidm_reportdesign", "sendSection", properties);
        sendMsg(this.getView(), backCom);
    }


    /**
     * Returns a freshly parsed dimension list in which each dimension with a selected member gains
     * that member's id and number as strings. Dimensions with no selection keep whatever member
     * values the passed list held.
     */
    private List<Map<String, String>> getAllProperty() {
        List<Map<String, String>> dimList = getDimList();
        for (Map<String, String> dim : dimList) {
            String dimNumber = dim.get("dim_number").toLowerCase(Locale.ENGLISH);
            DynamicObject dyn = (DynamicObject) getValue(dimNumber);
            if (Objects.nonNull(dyn)) {
                dim.put("member_id", dyn.getString("id"));
                dim.put("member_number", dyn.getString("number"));
            }
        }
        return dimList;
    }
}
