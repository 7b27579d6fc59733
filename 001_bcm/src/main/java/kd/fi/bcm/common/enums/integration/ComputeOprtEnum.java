/*
 * Holds the operator symbol each mapping calculation applies, exposed through getSymbol(); there
 * is no lookup from symbol to constant.
 */
package kd.fi.bcm.common.enums.integration;

/** Arithmetic of a mapping. */
public enum ComputeOprtEnum {
    PLUS("+"),
    SUBTRACT("-");

    private final String symbol;

    ComputeOprtEnum(String symbol) {
        this.symbol = symbol;
    }

    public String getSymbol() {
        return symbol;
    }
}
