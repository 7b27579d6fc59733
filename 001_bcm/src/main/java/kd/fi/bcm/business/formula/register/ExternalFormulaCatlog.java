/*
 * An immutable name and number pair, created only through the of factory.
 */
package kd.fi.bcm.business.formula.register;

/**
 * A catalog of external functions: name and number.
 */
public class ExternalFormulaCatlog {

    private final String name;
    private final String number;

    private ExternalFormulaCatlog(String name, String number) {
        this.name = name;
        this.number = number;
    }

    /**
     * Does no checks: a null name or number is stored as given.
     */
    public static ExternalFormulaCatlog of(String name, String number) {
        return new ExternalFormulaCatlog(name, number);
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }
}
