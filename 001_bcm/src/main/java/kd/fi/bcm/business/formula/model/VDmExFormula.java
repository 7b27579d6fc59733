/*
 * Carries the V_DM_EX function together with what other code resolves for it: the model, extended
 * model, extended group, fields, a multi-row pair and a short-number map. It takes its value back
 * from a shared result map keyed by getKey. The key is the formula's toString, so two calls that
 * print alike read the same result entry. The raw-typed accessors accept any Tuple or Pair, so the
 * element types in the field comments are not checked at the setters.
 */
package kd.fi.bcm.business.formula.model;

import java.util.Map;

import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Tuple;

/**
 * The V_DM_EX function: a value of the extended data of a model.
 */
public class VDmExFormula extends VDmFormula {

    private static final long serialVersionUID = 1L;

    /** (id, show number, number) of the model. */
    private Tuple<Long, String, String> model;
    /** (id, number) of the extended model. */
    private Pair<Long, String> extModel;
    /** (number, group type) of the extended dimension group. */
    private Pair<String, String> extGroup;
    private String[] extFields;
    private Pair<String[], String[]> multiRow;
    private Map<String, String> shortNumber2Num;

    @Override
    public String getName() {
        return "V_DM_EX";
    }

    /**
     * Only as stable as toString: if anything changes the printed form between building the result
     * map and fillResult, the entry is missed.
     */
    public String getKey() {
        return toString();
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public Tuple getModel() {
        return model;
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public void setModel(Tuple model) {
        this.model = model;
    }

    @SuppressWarnings("rawtypes")
    public Pair getExtModel() {
        return extModel;
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public void setExtModel(Pair extModel) {
        this.extModel = extModel;
    }

    @SuppressWarnings("rawtypes")
    public Pair getExtGroup() {
        return extGroup;
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public void setExtGroup(Pair extGroup) {
        this.extGroup = extGroup;
    }

    public String[] getExtFields() {
        return extFields;
    }

    public void setExtFields(String[] extFields) {
        this.extFields = extFields;
    }

    @SuppressWarnings("rawtypes")
    public Pair getMultiRow() {
        return multiRow;
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public void setMultiRow(Pair multiRow) {
        this.multiRow = multiRow;
    }

    public Map<String, String> getShortNumber2Num() {
        return shortNumber2Num;
    }

    public void setShortNumber2Num(Map<String, String> shortNumber2Num) {
        this.shortNumber2Num = shortNumber2Num;
    }

    /** Takes the value read for this function's key. */
    public void fillResult(Map<String, Object> result) {
        // If the key is absent or maps to null, the value becomes null; a null map throws.
        setValue(result.get(getKey()));
    }
}
