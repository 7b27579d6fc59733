/*
 * Models a carry-over scheme stored as a bcm_annualaccount record: model, sequence and open flag,
 * one linked record per dimension field, and per-dimension member scopes held as detail rows in
 * annualaccountbefore. The record-based constructor fills the dimension-to-record map first, then
 * groups the detail rows by dimension id into a DimensionScope for each key of that map; toDy
 * writes the same parts back into a new record. The model-only constructor starts with an empty
 * dimension map and no details.
 */
package kd.fi.bcm.business.scheme;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 结转方案
 *
 * 操作方案明细{@link #initSchemeDetails(DynamicObjectCollection)}
 */
public class LossCarryScheme extends AbstractScheme implements Serializable {

    private boolean isOpen = true;

    /**
     * Keyed by Dimension, whose equality ignores case in the number, so dimensions whose numbers
     * differ only in case share one entry.
     */
    private Map<Dimension, DynamicObject> afterDimenSopeInfo;

    private int rowIndex = -1;

    private boolean isRepeat = Boolean.FALSE;

    /**
     * 维度与对应成员的映射，为空时创建
     * @return 明细行维度
     */
    public Map<Dimension, DynamicObject> getAfterDimenSopeInfo() {
        if(afterDimenSopeInfo==null){
            afterDimenSopeInfo = new HashMap<>();
        }
        return this.afterDimenSopeInfo;
    }

    public LossCarryScheme(long  modelid){
        super(modelid,null,null,false,null);
        initSchemeDetails();
    }

    /**
     * 初始化明细维度信息，不初始值
     */
    private void initSchemeDetails() {
        initSchemeDetails(null);
    }

    public LossCarryScheme(DynamicObject scheme, Map<Long, Dimension> dimensionMap) {
        super(0,null,null,false,null);
        setModel(transformDimid(scheme, "model"));
        setSeq(scheme.getInt("dseq"));
        setOpen(scheme.getBoolean("isopen"));
        // This map must be filled before the details are built, because initSchemeDetails creates
        // one scope per key found here; each value is the record stored under the dimension's
        // mapped field.
        for (Dimension dim : dimensionMap.values()) {
            getAfterDimenSopeInfos().put(dim,scheme.getDynamicObject(dim.getFieldmapped()));
        }
        initSchemeDetailsByData(scheme.getDynamicObjectCollection("annualaccountbefore"));
    }

    private  Map<Dimension, DynamicObject> getAfterDimenSopeInfos(){
        return getAfterDimenSopeInfo();
    }

    private void initSchemeDetailsByData(DynamicObjectCollection schemedetailDys) {
        initSchemeDetails(schemedetailDys);
    }


    @Override
    protected void initSchemeDetails(DynamicObjectCollection schemedetailDys) {
        // Makes sure the map exists even when there are no detail rows to group.
        getAfterDimenSopeInfo();
        if(schemedetailDys == null || schemedetailDys.isEmpty()){
            return;
        }
        Map<Dimension, DimensionScope> schemedetails = new HashMap<>();
        Map<Long, List<DynamicObject>> annacc = schemedetailDys.stream().collect(Collectors.groupingBy(rowData -> rowData.getLong("dimension.id")));
        getAfterDimenSopeInfo().keySet().forEach(dim -> {
            List<DynamicObject> dimscopes = annacc.get(dim.getId());
            DimensionScope dimensionScope = null;
            // A dimension without detail rows still gets an entry, mapped to null; toDy skips such
            // entries.
            if(dimscopes!=null&&!dimscopes.isEmpty()){
                dimensionScope = new DimensionScope(Long.toString(getModel()), dim, dimscopes);
            }
            schemedetails.put(dim,dimensionScope);
        });
        setSchemeDetails(schemedetails);
    }

    public DynamicObject toDy() {
        return toDy(null);
    }

    /**
     * 将方案转换成与实体对应动态对象
     */
    @Override
    public DynamicObject toDy(SchemeContext schemeContext) {
        DynamicObject annaccount = BusinessDataServiceHelper.newDynamicObject("bcm_annualaccount");
        annaccount.set("model", getModel());
        annaccount.set("dseq", getSeq());
        annaccount.set("isopen", isOpen());

        getAfterDimenSopeInfo().forEach((dim, dy) -> {
            annaccount.set(dim.getFieldmapped(),dy);
        });
        DynamicObjectCollection annualaccount = annaccount.getDynamicObjectCollection("annualaccountbefore");
        // Detail rows of every non-null scope are appended to the same annualaccountbefore
        // collection.
        this.<Dimension, DimensionScope>getSchemeDetails().forEach((dim, ds) -> {
            if(ds!=null){
                ds.getDys(annualaccount);
            }
        });
        return annaccount;
    }

    public boolean isOpen() {
        return isOpen;
    }

    public final void setOpen(boolean open) {
        this.isOpen = open;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public void setRowIndex(int rowIndex) {
        this.rowIndex = rowIndex;
    }

    public boolean isRepeat() {
        return isRepeat;
    }

    public void setRepeat(boolean repeat) {
        isRepeat = repeat;
    }
}
