package kd.fi.bcm.business.formula.model;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The functions of an expression grouped by name.
 */
public class FormulaPoolManager implements Iterable<IFormula> {

    private final Map<String, List<IFormula>> pool = new LinkedHashMap<>();

    public void add(IFormula f) {
        pool.computeIfAbsent(f.getName().toUpperCase(Locale.ENGLISH), k -> new ArrayList<>()).add(f);
    }

    /** The functions of the name, null when the expression has none. */
    public List<IFormula> pull(String name) {
        return pool.get(name.toUpperCase(Locale.ENGLISH));
    }

    @Override
    public Iterator<IFormula> iterator() {
        List<IFormula> all = new ArrayList<>();
        pool.values().forEach(all::addAll);
        return all.iterator();
    }
}
