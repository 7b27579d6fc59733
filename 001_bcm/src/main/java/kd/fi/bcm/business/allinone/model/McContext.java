/*
 * Holds the model, scenario, year and period passed to AbstractContext, plus an optional org list,
 * a flow step record and per-run data. dataList and dataMap start empty, so their getters return
 * non-null collections unless a caller sets null; orgList stays null with the four-argument
 * constructor.
 */
package kd.fi.bcm.business.allinone.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.business.AbstractContext;
import kd.fi.bcm.business.model.SimpleItem;

public class McContext extends AbstractContext {

    private Collection<SimpleItem> orgList;
    /**
     * Package-private, so classes in this package can read and set it directly as well as through
     * the accessors.
     */
    DynamicObject flowStep;
    List<DynamicObject> dataList = new ArrayList<>();
    private Map<String,Object> dataMap = new HashMap<>();

    public McContext(SimpleItem model, SimpleItem scenario, SimpleItem fy, SimpleItem period) {
        super(model, scenario, fy, period);
    }

    /**
     * The collection is stored as given, not copied.
     */
    public McContext(SimpleItem model, SimpleItem scenario, SimpleItem fy, SimpleItem period, Collection<SimpleItem> orgList) {
        super(model, scenario, fy, period);
        this.orgList = orgList;
    }

    public Collection<SimpleItem> getOrgList() {
        return orgList;
    }

    public DynamicObject getFlowStep() {
        return flowStep;
    }

    public void setFlowStep(DynamicObject flowStep) {
        this.flowStep = flowStep;
    }

    public List<DynamicObject> getDataList() {
        return dataList;
    }

    public void setDataList(List<DynamicObject> dataList) {
        this.dataList = dataList;
    }

    public Map<String, Object> getDataMap() {
        return dataMap;
    }

    public void setDataMap(Map<String , Object> dataMap) {
        this.dataMap = dataMap;
    }
}
