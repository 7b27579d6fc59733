// Stand-in for the platform's ButtonAp: a button's metadata.
package kd.bos.metadata.form.control;

import java.util.Map;

import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.metadata.form.ControlAp;

public class ButtonAp extends ControlAp<Button> {
    private int buttonStyle;

    public int getButtonStyle() {
        return buttonStyle;
    }

    public void setButtonStyle(int buttonStyle) {
        this.buttonStyle = buttonStyle;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> m = super.createControl();
        m.put("bs", buttonStyle);
        return m;
    }

    @Override
    protected Control newRuntimeControl() {
        return new Button();
    }
}
