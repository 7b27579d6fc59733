/*
 * Holds a serializable tree for the organisation chart. The tree has a root node and two display
 * options: the init type, which defaults to init, and whether minority shareholdings show, which
 * defaults to show. Each node has a number, a name and a scale, plus two mutable lists: the
 * companies below it and its minority shareholders, which are nodes of the same type. There are no
 * add methods, so callers fill the lists through their getters.
 */
package kd.fi.bcm.business.invest.orgchart;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * The data of the organisation chart: the controlling organisation with the companies it
 * controls below it, each with its direct share and its other (minority) shareholders.
 */
public class OrganizationChartData implements Serializable {

    private static final long serialVersionUID = 1L;

    private ChartDataConst.InitType type = ChartDataConst.InitType.init;
    private ChartDataConst.MinShareHolding showMinShareHolding = ChartDataConst.MinShareHolding.show;
    /**
     * Stays null until setRoot is called, so a chart built without a controlling organisation has
     * no root.
     */
    private Node root;

    public ChartDataConst.InitType getType() {
        return type;
    }

    public void setType(ChartDataConst.InitType type) {
        this.type = type;
    }

    public ChartDataConst.MinShareHolding getShowMinShareHolding() {
        return showMinShareHolding;
    }

    public void setShowMinShareHolding(ChartDataConst.MinShareHolding showMinShareHolding) {
        this.showMinShareHolding = showMinShareHolding;
    }

    public Node getRoot() {
        return root;
    }

    public void setRoot(Node root) {
        this.root = root;
    }

    /** An organisation of the chart. */
    public static class Node implements Serializable {

        private static final long serialVersionUID = 1L;

        private final String number;
        private final String name;
        /**
         * May be null, as for the root that the chart service builds for the controlling
         * organisation, which has no share of its own.
         */
        private final BigDecimal scale;
        /**
         * Returned as is by getChildren, so callers add to this list in place; the initial
         * capacities only size the backing arrays.
         */
        private final List<Node> children = new ArrayList<>(4);
        private final List<Node> minShareHolders = new ArrayList<>(2);

        public Node(String number, String name, BigDecimal scale) {
            this.number = number;
            this.name = name;
            this.scale = scale;
        }

        public String getNumber() {
            return number;
        }

        public String getName() {
            return name;
        }

        public BigDecimal getScale() {
            return scale;
        }

        public List<Node> getChildren() {
            return children;
        }

        public List<Node> getMinShareHolders() {
            return minShareHolders;
        }
    }
}
