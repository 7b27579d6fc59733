// Stand-in for the platform's TextProp: a text field with its maximum length (255 unless the registry sets it); see HOST.md "Data".
package kd.bos.entity.property;

public class TextProp extends FieldProp {
    private int maxLenth = 255;

    public TextProp() {
        setPropertyType(String.class);
    }

    public int getMaxLenth() {
        return maxLenth;
    }
}
