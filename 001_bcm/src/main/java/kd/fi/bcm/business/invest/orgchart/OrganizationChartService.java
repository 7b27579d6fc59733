/*
 * Turns a map from a holding company's number to its investment rows into an OrganizationChartData
 * tree. buildData makes the root from the controlling organisation. addChildren then walks the map
 * depth first, adding one child node per row and attaching the row's other shareholders as
 * minority nodes. A visited set of numbers, shared across the walk, keeps each company in the tree
 * once and stops a cycle in the holdings from recursing forever.
 */
package kd.fi.bcm.business.invest.orgchart;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Builds the organisation chart from the investment structure table: holding company number to its
 * rows (bcm_invstructuretable: entity, directscale and the other shareholders).
 */
public class OrganizationChartService {

    /**
     * Keyed by the holding company's number; a number absent from the map means that company has
     * no investees.
     */
    private final Map<String, List<DynamicObject>> holder;

    public OrganizationChartService(Map<String, List<DynamicObject>> holder) {
        this.holder = holder;
    }

    /** The chart below the controlling organisation (ctrlorg.number, ctrlorg.name); empty without one. */
    public OrganizationChartData buildData(DynamicObject ctrlOrg) {
        OrganizationChartData data = new OrganizationChartData();
        if (ctrlOrg == null || ctrlOrg.getString("ctrlorg.number") == null) {
            return data;
        }
        OrganizationChartData.Node root = new OrganizationChartData.Node(ctrlOrg.getString("ctrlorg.number"),
                ctrlOrg.getString("ctrlorg.name"), null);
        // Seeded with the root so that a row pointing back at the controlling organisation is
        // skipped.
        Set<String> visited = new HashSet<>(16);
        visited.add(root.getNumber());
        addChildren(root, visited);
        data.setRoot(root);
        return data;
    }

    private void addChildren(OrganizationChartData.Node parent, Set<String> visited) {
        for (DynamicObject rela : holder.getOrDefault(parent.getNumber(), Collections.emptyList())) {
            String number = rela.getString("entity.number");
            // add returns false for a number already placed, so a company held by two parents
            // appears only under the first one reached, and a cycle ends here.
            if (!visited.add(number)) {
                continue;
            }
            OrganizationChartData.Node child = new OrganizationChartData.Node(number, rela.getString("entity.name"),
                    rela.getBigDecimal("directscale"));
            for (DynamicObject other : rela.getDynamicObjectCollection("entryentity")) {
                Object shareholder = other.get("shareholder");
                // The shareholder field may come as a loaded object or as a bare id; for an id,
                // one query per row reads its number and name, and a member that is not found is
                // left out.
                DynamicObject holderDy = shareholder instanceof DynamicObject ? (DynamicObject) shareholder
                        : QueryServiceHelper.queryOne("bcm_entitymembertree", "number,name",
                                new QFilter("id", "=", other.getLong("shareholder")).toArray());
                if (holderDy != null) {
                    child.getMinShareHolders().add(new OrganizationChartData.Node(holderDy.getString("number"),
                            holderDy.getString("name"), other.getBigDecimal("indirectscale")));
                }
            }
            parent.getChildren().add(child);
            // The recursion is depth first, so each child's own investees are added before its
            // next sibling.
            addChildren(child, visited);
        }
    }
}
