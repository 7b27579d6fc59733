/*
 * Maps each dimension to the member scope its detail rows select, for one model and one conversion
 * type. fromDy builds the scheme with model 0, then sets the real model from the reference field
 * before reading the rows, because each DimensionScope is given the model id. toDy writes the
 * model, the type as a string and every scope's rows into entryentity.
 */
package kd.fi.bcm.business.scheme;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * An entry conversion rate scheme (bcm_ratecvtset) of a model and type: the member scope on each dimension
 * its rows (entryentity: dimension, dimensionmember, scope) select.
 */
public class RateCvtSetScheme extends AbstractScheme {

    private static final long serialVersionUID = 1L;
    /**
     * The same type is also passed to the base class as the scheme type string.
     */
    private final int type;

    public RateCvtSetScheme(long model, int type) {
        super(model, null, null, false, String.valueOf(type));
        this.type = type;
        this.schemeDetails = new LinkedHashMap<Dimension, DimensionScope>();
    }

    /** The scheme a stored bcm_ratecvtset object holds. */
    public static RateCvtSetScheme fromDy(DynamicObject dy) {
        // Integer.parseInt throws NumberFormatException when the stored type is empty or not
        // numeric.
        RateCvtSetScheme scheme = new RateCvtSetScheme(0L, Integer.parseInt(dy.getString("type")));
        // This must come before initSchemeDetails, since each DimensionScope takes
        // String.valueOf(getModel()); in the other order every scope would get "0".
        scheme.setModel(scheme.transformDimid(dy, "model"));
        scheme.initSchemeDetails(dy.getDynamicObjectCollection("entryentity"));
        return scheme;
    }

    public int getType() {
        return type;
    }

    @Override
    public Map<Dimension, DimensionScope> getSchemeDetails() {
        return schemeDetails;
    }

    @Override
    protected void initSchemeDetails(DynamicObjectCollection schemedetailDys) {
        Map<Long, List<DynamicObject>> byDimension = new LinkedHashMap<>();
        for (DynamicObject row : schemedetailDys) {
            // Groups rows by dimension id in first-seen order; an unset dimension reference groups
            // under 0.
            byDimension.computeIfAbsent(transformDimid(row, "dimension"), k -> new ArrayList<>()).add(row);
        }
        Map<Dimension, DimensionScope> details = getSchemeDetails();
        byDimension.forEach((dimId, rows) -> {
            // One database query per distinct dimension; when no bcm_dimension row matches, that
            // dimension's rows are left out of the details.
            DynamicObject dimRow = QueryServiceHelper.queryOne("bcm_dimension", "id,number,name,fieldmapped,shortnumber",
                    new QFilter[]{new QFilter("id", "=", dimId)});
            if (dimRow != null) {
                Dimension dim = new Dimension(dimRow);
                details.put(dim, new DimensionScope(String.valueOf(getModel()), dim, rows));
            }
        });
    }

    public DynamicObject toDy() {
        return toDy(null);
    }

    @Override
    public DynamicObject toDy(SchemeContext schemeContext) {
        DynamicObject dy = BusinessDataServiceHelper.newDynamicObject("bcm_ratecvtset");
        dy.set("model", getModel());
        dy.set("type", String.valueOf(type));
        DynamicObjectCollection rows = dy.getDynamicObjectCollection("entryentity");
        getSchemeDetails().forEach((dim, ds) -> {
            // Null scopes are skipped; getDys appends its rows after those already added.
            if (ds != null) {
                ds.getDys(rows);
            }
        });
        return dy;
    }
}
