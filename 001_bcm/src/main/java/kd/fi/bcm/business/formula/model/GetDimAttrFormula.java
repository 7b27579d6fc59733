/*
 * Names the GET_DIM_ATTR function and carries two string maps that other code fills. The getters
 * hand out the live maps, so changes made through them change this formula.
 */
package kd.fi.bcm.business.formula.model;

import java.util.HashMap;
import java.util.Map;

/**
 * The GET_DIM_ATTR function: an attribute of a member, taken from the row/column members of its cell.
 */
public class GetDimAttrFormula extends Formula {

    private static final long serialVersionUID = 1L;

    /**
     * Starts empty rather than null, so it can be read or filled before any setter runs.
     */
    private Map<String, String> colRowDim = new HashMap<>();
    private HashMap<String, String> dim2MemMap = new HashMap<>();

    @Override
    public String getName() {
        return "GET_DIM_ATTR";
    }

    public Map<String, String> getColRowDim() {
        return colRowDim;
    }

    public void setColRowDim(Map<String, String> colRowDim) {
        this.colRowDim = colRowDim;
    }

    public HashMap<String, String> getDim2MemMap() {
        return dim2MemMap;
    }

    public void setDim2MemMap(HashMap<String, String> dim2MemMap) {
        this.dim2MemMap = dim2MemMap;
    }
}
