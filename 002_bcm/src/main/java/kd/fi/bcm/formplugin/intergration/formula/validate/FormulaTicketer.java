package kd.fi.bcm.formplugin.intergration.formula.validate;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

/** The tickets of a formula page's parameter fields, by field key, in the order they were added. */
public class FormulaTicketer<T> implements Serializable {
    private static final long serialVersionUID = 1L;
    private final LinkedHashMap<String, FTicket<T>> tickets = new LinkedHashMap<>(16);

    public void addTicket(String key, FTicket<T> ticket) {
        tickets.put(key, ticket);
    }

    public FTicket<T> getTicket(String key) {
        return tickets.get(key);
    }

    public void forEach(Consumer<Map.Entry<String, FTicket<T>>> action) {
        tickets.entrySet().forEach(action);
    }

    /** The message of the fault of the value of the field, null when it is fine or the field has no ticket. */
    public String validate(String key, T value) {
        FTicket<T> ticket = tickets.get(key);
        return ticket == null ? null : ticket.validate(value);
    }
}
