package kd.fi.bcm.business.formula.model;

/**
 * The functions of the intercompany and investment reports; the code is the name expressions call them by.
 */
public enum FormulaEnum {
    Inv("Inv", "Inv"), Esp("Esp", "Esp"), Bn("Bn", "Bn"), P("P", "P"), Gev("Gev", "Gev"), Lyv("Lyv", "Lyv"),
    Dvb("Dvb", "Dvb"), Mf("Mf", "Mf"), Pn("Pn", "Pn");

    private final String code;
    private final String text;

    FormulaEnum(String code, String text) {
        this.code = code;
        this.text = text;
    }

    public String getCode() {
        return code;
    }

    public String getText() {
        return text;
    }
}
