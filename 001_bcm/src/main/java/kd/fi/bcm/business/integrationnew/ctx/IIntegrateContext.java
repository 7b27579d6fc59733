package kd.fi.bcm.business.integrationnew.ctx;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.fi.bcm.business.integrationnew.model.mapped.DimMappedRelation;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedDimItem;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedGroup;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedRow;
import kd.fi.bcm.business.integrationnew.model.value.ValueList;
import kd.fi.bcm.common.Pair;

/**
 * One integration run of a scheme for an organisation, currency, year and period: the mapping
 * model of the scheme, the values collected per mapped row and free parameters of the run.
 */
public interface IIntegrateContext {

    Pair<Long, String> getModel();

    Pair<Long, String> getSchema();

    Pair<Long, String> getCurrency();

    Pair<Long, String> getFy();

    Pair<Long, String> getPeriod();

    Pair<Long, String> getOrg();

    Object getCustomParam(String key);

    void putCustomParam(String key, Object value);

    DimMappedRelation getMappedRelation();

    MappedDimItem getMappedDimItemById(long id);

    List<MappedGroup> getCombineMappedGroup();

    List<MappedGroup> getFormulaMappedGroup();

    /** Target dimension id to its default members. */
    Map<Long, DimMappedRelation.DimAndDefValRela> getTargetDefaultValsMap();

    /** Source dimension id to its default members. */
    Map<Long, DimMappedRelation.DimAndDefValRela> getSourceDefaultValsMap();

    Map<MappedRow, ValueList> getResult();

    /** The templates the combine groups of the run write to. */
    Set<Long> getTemplateIds();

    /** The templates the run is limited to, with all their versions; null when not limited. */
    Set<Long> getAllVersionTemplateIds();

    Pair<Long, String> getMapOrg();

    void setMapOrg(Pair<Long, String> mapOrg);

    Pair<Long, String> getMapFy();

    void setMapFy(Pair<Long, String> mapFy);

    Pair<Long, String> getMapPeriod();

    void setMapPeriod(Pair<Long, String> mapPeriod);

    Pair<Long, String> getMapCurrency();

    void setMapCurrency(Pair<Long, String> mapCurrency);
}
