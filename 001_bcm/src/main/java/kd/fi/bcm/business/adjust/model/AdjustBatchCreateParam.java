/*
 * A serializable holder of the choices for generating automatic entries, set and read through
 * plain accessors with no checks.
 */
package kd.fi.bcm.business.adjust.model;

import java.io.Serializable;

/**
 * Choices for generating automatic entries: the organisation scope (1: the selected organisation
 * only), the business types and the entry types to generate.
 */
public class AdjustBatchCreateParam implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The default 0 matches none of the described scopes until a scope is set.
     */
    private int scope;
    /**
     * These two flags select the business types to generate: adjustments and eliminations.
     */
    private boolean createAdjust;
    private boolean createElim;
    /**
     * These three flags select the entry types: common papers, investment templates and investment
     * sheet papers.
     */
    private boolean commonPaperSelected;
    private boolean investTempSelected;
    private boolean invSheetPaperSelected;

    public int getScope() {
        return scope;
    }

    public void setScope(int scope) {
        this.scope = scope;
    }

    public boolean isCreateAdjust() {
        return createAdjust;
    }

    public void setCreateAdjust(boolean createAdjust) {
        this.createAdjust = createAdjust;
    }

    public boolean isCreateElim() {
        return createElim;
    }

    public void setCreateElim(boolean createElim) {
        this.createElim = createElim;
    }

    public boolean isCommonPaperSelected() {
        return commonPaperSelected;
    }

    public void setCommonPaperSelected(boolean commonPaperSelected) {
        this.commonPaperSelected = commonPaperSelected;
    }

    public boolean isInvestTempSelected() {
        return investTempSelected;
    }

    public void setInvestTempSelected(boolean investTempSelected) {
        this.investTempSelected = investTempSelected;
    }

    public boolean isInvSheetPaperSelected() {
        return invSheetPaperSelected;
    }

    public void setInvSheetPaperSelected(boolean invSheetPaperSelected) {
        this.invSheetPaperSelected = invSheetPaperSelected;
    }
}
