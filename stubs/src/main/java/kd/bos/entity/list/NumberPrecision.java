// Stand-in for the platform's number precision of a list summary: its scale and whether trailing zeros are dropped.
package kd.bos.entity.list;

public class NumberPrecision {
    private int precision = 2;
    private boolean stripTrailingZeros;

    public int getPrecision() {
        return precision;
    }

    public void setPrecision(int precision) {
        this.precision = precision;
    }

    public boolean isStripTrailingZeros() {
        return stripTrailingZeros;
    }

    public void setStripTrailingZeros(boolean stripTrailingZeros) {
        this.stripTrailingZeros = stripTrailingZeros;
    }
}
