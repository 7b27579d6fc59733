/*
 * Builds the period tree from the model's detail flags. With the quarter flag set, it adds Q1 to
 * Q4, each holding its three months when the month flag is also set. With only the month flag set,
 * it adds the twelve months directly.
 */
package kd.fi.bcm.business.dimension.model;

import kd.fi.bcm.business.dimension.interfaces.IInitSpecialTree;

/**
 * A preset member of the Period dimension; the period tree holds the quarters and months the model
 * is detailed to.
 */
public class PeriodMemTree extends AbstractDimensionMemTree implements IInitSpecialTree {

    public PeriodMemTree() {
        super("Period");
    }

    @Override
    public void initSpecialTrees() {
        // Clearing first lets the tree be rebuilt without duplicate children.
        getChildren().clear();
        // Without a model both flags are false, so the tree is left with no children.
        boolean toQuarter = getModel() != null && getModel().getBoolean("isdetailtoqrt");
        boolean toMonth = getModel() != null && getModel().getBoolean("isdetailtomonth");
        if (toQuarter) {
            for (int q = 1; q <= 4; q++) {
                PeriodMemTree quarter = new PeriodMemTree();
                addChild(quarter, "M_Q" + q, "Q" + q);
                if (toMonth) {
                    // Quarter q covers months 3q-2 to 3q; for example, q=2 gives M_M04 to M_M06.
                    for (int m = (q - 1) * 3 + 1; m <= q * 3; m++) {
                        quarter.addChild(new PeriodMemTree(), String.format("M_M%02d", m), String.format("M%02d", m));
                    }
                }
            }
        } else if (toMonth) {
            for (int m = 1; m <= 12; m++) {
                addChild(new PeriodMemTree(), String.format("M_M%02d", m), String.format("M%02d", m));
            }
        }
    }
}
