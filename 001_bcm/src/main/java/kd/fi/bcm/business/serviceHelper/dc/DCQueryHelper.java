package kd.fi.bcm.business.serviceHelper.dc;

import java.util.Map;

import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.spread.domain.ColumnDimDomain;
import kd.fi.bcm.spread.domain.Domain;
import kd.fi.bcm.spread.domain.RowDimDomain;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.model.dao.Tuple;

/**
 * Questions the data-collection code asks about a report's layout.
 */
public class DCQueryHelper {

    private static final String[] ECP_DIMS = {
        SysDimensionEnum.Entity.getNumber(), SysDimensionEnum.Currency.getNumber(), SysDimensionEnum.Process.getNumber()
    };

    /**
     * True when the entity, currency or process dimension (E, C, P) lies on the rows or columns of
     * some area of the report, so that the cells of one report belong to several of their members.
     */
    public static boolean isECPInRC(SpreadManager sm) {
        if (sm == null || sm.getAreaManager() == null) {
            return false;
        }
        for (Map.Entry<PositionInfo, Tuple<RowDimDomain, ColumnDimDomain>> area : sm.getAreaManager()) {
            Tuple<RowDimDomain, ColumnDimDomain> domains = area.getValue();
            if (domains != null && (hasEcp(domains.k) || hasEcp(domains.v))) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasEcp(Domain domain) {
        if (domain == null) {
            return false;
        }
        for (String dim : ECP_DIMS) {
            if (domain.containsDimension(dim)) {
                return true;
            }
        }
        return false;
    }
}
