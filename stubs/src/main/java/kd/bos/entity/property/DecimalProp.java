// Stand-in for the platform's DecimalProp: a decimal field; see HOST.md "Data".
package kd.bos.entity.property;

public class DecimalProp extends FieldProp {
    private boolean zeroShow;

    public DecimalProp() {
        setPropertyType(java.math.BigDecimal.class);
    }

    public void setZeroShow(boolean zeroShow) {
        this.zeroShow = zeroShow;
    }
}
