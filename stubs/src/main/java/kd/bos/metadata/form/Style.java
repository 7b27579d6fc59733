// Stand-in for the platform's Style: a control's spacing and alignment.
package kd.bos.metadata.form;

import java.io.Serializable;

public class Style implements Serializable {
    private Margin margin;
    private Padding padding;
    private String alignment;
    private String verticalAlignment;

    public Margin getMargin() {
        return margin;
    }

    public void setMargin(Margin margin) {
        this.margin = margin;
    }

    public Padding getPadding() {
        return padding;
    }

    public void setPadding(Padding padding) {
        this.padding = padding;
    }

    public String getAlignment() {
        return alignment;
    }

    public void setAlignment(String alignment) {
        this.alignment = alignment;
    }

    public String getVerticalAlignment() {
        return verticalAlignment;
    }

    public void setVerticalAlignment(String verticalAlignment) {
        this.verticalAlignment = verticalAlignment;
    }
}
