/*
 * Holds one registration's catalogs, its function definitions as raw maps and its service config.
 * Lookups scan the definitions by their "number" entry without regard to case and return the first
 * match, so among duplicate numbers the earlier one wins.
 */
package kd.fi.bcm.business.formula.register;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The external functions one registration provides: catalogs, function definitions and their service.
 */
@SuppressWarnings("rawtypes")
public class ExternalFormulaConfig {

    private List<ExternalFormulaCatlog> catlogs = new ArrayList<>();
    private List<Map> formulas = new ArrayList<>();
    private ExternalFormulaServiceConfig serviceConfig;

    public List<ExternalFormulaCatlog> getCatlogs() {
        return catlogs;
    }

    public void setCatlogs(List<ExternalFormulaCatlog> catlogs) {
        this.catlogs = catlogs;
    }

    public List<Map> getFormulas() {
        return formulas;
    }

    public void setFormulas(List<Map> formulas) {
        // A null list becomes empty, so the scans below never meet null; setCatlogs, by contrast,
        // keeps a null as given.
        this.formulas = formulas == null ? new ArrayList<>() : formulas;
    }

    public ExternalFormulaServiceConfig getServiceConfig() {
        return serviceConfig;
    }

    public void setServiceConfig(ExternalFormulaServiceConfig serviceConfig) {
        this.serviceConfig = serviceConfig;
    }

    /** The definition of the function with the number, compared without case; null when there is none. */
    public Map getFormulaByName(String name) {
        for (Map f : formulas) {
            Object number = f.get("number");
            // Both sides are lowercased with the English locale so matching does not shift with
            // the default locale. Entries without a number are skipped, and a null name throws.
            if (number != null && number.toString().toLowerCase(Locale.ENGLISH).equals(name.toLowerCase(Locale.ENGLISH))) {
                return f;
            }
        }
        return null;
    }

    public boolean containsFormula(String name) {
        return getFormulaByName(name) != null;
    }

    public List<String> getAllFormulaNames() {
        List<String> names = new ArrayList<>(formulas.size());
        for (Map f : formulas) {
            // String.valueOf turns a missing number into the text "null" in the list instead of
            // skipping the entry.
            names.add(String.valueOf(f.get("number")));
        }
        return names;
    }
}
