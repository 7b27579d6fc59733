package kd.fi.bcm.business.invest.invstructuretable.model;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * A control relation of the investment structure: the holding company, the investee and the
 * relation's values (sharescale, ...); a root has only the investee.
 */
public class InvestStructureTree {

    private final String holder;
    private final String invest;
    private final DynamicObject rela;

    public InvestStructureTree(DynamicObject rela) {
        this.rela = rela;
        this.holder = rela.getString("shareholder.number");
        this.invest = rela.getString("investeecompany.number");
    }

    public InvestStructureTree(String holder, String invest) {
        this.rela = null;
        this.holder = holder;
        this.invest = invest;
    }

    public String getHolder() {
        return holder;
    }

    public String getInvest() {
        return invest;
    }

    /** A value of the relation; null for a root. */
    public Object getValue(String key) {
        return rela == null ? null : rela.get(key);
    }
}
