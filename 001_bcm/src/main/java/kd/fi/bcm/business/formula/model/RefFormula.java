package kd.fi.bcm.business.formula.model;

import java.util.HashMap;

/**
 * The REF function: a cell of another report, with the members it resolved per dimension.
 */
public class RefFormula extends Formula {

    private static final long serialVersionUID = 1L;

    private HashMap<String, String> dim2MemMap = new HashMap<>();

    @Override
    public String getName() {
        return "REF";
    }

    public HashMap<String, String> getDim2MemMap() {
        return dim2MemMap;
    }

    public void setDim2MemMap(HashMap<String, String> dim2MemMap) {
        this.dim2MemMap = dim2MemMap;
    }
}
