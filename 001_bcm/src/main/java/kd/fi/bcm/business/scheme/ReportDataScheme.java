/*
 * Maps a dimension number to the member object the report data is taken with. The constructors
 * read the detail rows when given, looking each member up in the thread cache first and otherwise
 * loading it from the entity of that dimension's members. toDy writes the header fields and one
 * detail row per entry, finding the dimension id by number through the SchemeContext it is given.
 */
package kd.fi.bcm.business.scheme;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.common.ThreadCacheConstant;
import kd.fi.bcm.common.enums.DimEntityNumEnum;

/**
 * A report data selection scheme (bcm_reportdata_custseting): for some dimensions (by number) the member
 * the report data is taken with, e.g. Process and AuditTrail.
 */
public class ReportDataScheme extends AbstractScheme {

    private static final long serialVersionUID = 1L;

    public ReportDataScheme(long model, String number, String name, boolean isSys, String schemeType,
            DynamicObjectCollection details) {
        super(model, number, name, isSys, schemeType);
        // LinkedHashMap keeps detail row order; a later row with the same dimension number
        // replaces the earlier member but keeps its position.
        this.schemeDetails = new LinkedHashMap<String, DynamicObject>();
        // Null details leave the map empty, as for a scheme not yet stored.
        if (details != null) {
            initSchemeDetails(details);
        }
    }

    /** The scheme a stored bcm_reportdata_custseting object holds. */
    public ReportDataScheme(long model, DynamicObject scheme) {
        this(model, scheme.getString("number"), scheme.getString("name"), scheme.getBoolean("issystem"),
                scheme.getString("schemetype"), scheme.getDynamicObjectCollection("detail"));
    }

    @Override
    public Map<String, DynamicObject> getSchemeDetails() {
        return schemeDetails;
    }

    /** Each detail row (dimension, dimensionmember id) gives the member object, read from the thread cache when there. */
    @Override
    protected void initSchemeDetails(DynamicObjectCollection schemedetailDys) {
        // Per dimension number, members keyed by id; when nothing is cached for the thread every
        // member is loaded.
        Map<String, Map<Object, DynamicObject>> cached = ThreadCache.get(ThreadCacheConstant.RDSCOBJ);
        for (DynamicObject detail : schemedetailDys) {
            String dimNumber = detail.getString("dimension.number");
            long memberId = transformDimid(detail, "dimensionmember");
            DynamicObject member = null;
            if (cached != null && cached.get(dimNumber) != null) {
                member = cached.get(dimNumber).get(memberId);
            }
            if (member == null) {
                member = BusinessDataServiceHelper.loadSingleFromCache(memberId, DimEntityNumEnum.getEntieyNumByNumber(dimNumber));
            }
            // A member found neither in the cache nor by loading is dropped, so the map can have
            // fewer entries than detail rows.
            if (member != null) {
                getSchemeDetails().put(dimNumber, member);
            }
        }
    }

    @Override
    public DynamicObject toDy(SchemeContext schemeContext) {
        DynamicObject dy = BusinessDataServiceHelper.newDynamicObject("bcm_reportdata_custseting");
        dy.set("model", getModel());
        dy.set("number", getNumber());
        dy.set("name", getName());
        dy.set("issystem", isSys());
        dy.set("schemetype", getSchemeType());
        dy.set("sequence", getSeq());
        DynamicObjectCollection rows = dy.getDynamicObjectCollection("detail");
        getSchemeDetails().forEach((dimNumber, member) -> {
            Dimension dim = schemeContext.getDimensionByNumber(dimNumber);
            // Entries whose dimension number the context doesn't know are left out of the saved
            // rows.
            if (dim != null && member != null) {
                DynamicObject row = rows.addNew();
                row.set("dimension", dim.getId());
                row.set("dimensionmember", member.getLong("id"));
            }
        });
        return dy;
    }
}
