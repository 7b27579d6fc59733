package kd.fi.bcm.formplugin.intergration.formula.validate;

import java.io.Serializable;

/** How one parameter field of a formula page shows (label, enabled, visible, must input) and how its value is checked. */
public class FTicket<T> implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String key;
    private final String tips;
    private final IValidate<T> validate;
    private final boolean enable;
    private final boolean visable;
    private final boolean mustInput;
    private String filterString;

    public FTicket(String key, String tips, IValidate<T> validate, boolean enable) {
        this(key, tips, validate, enable, true, false);
    }

    public FTicket(String key, String tips, IValidate<T> validate, boolean enable, boolean visable) {
        this(key, tips, validate, enable, visable, false);
    }

    public FTicket(String key, String tips, IValidate<T> validate, boolean enable, boolean visable, boolean mustInput) {
        this.key = key;
        this.tips = tips;
        this.validate = validate;
        this.enable = enable;
        this.visable = visable;
        this.mustInput = mustInput;
    }

    public String getKey() {
        return key;
    }

    public String getTips() {
        return tips;
    }

    public boolean isShowTips() {
        return tips != null;
    }

    public IValidate<T> getValidate() {
        return validate;
    }

    public boolean isEnable() {
        return enable;
    }

    public boolean isVisable() {
        return visable;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    /** The filter (as QFilter text) of the members the field offers; none when null. */
    public String getFilterString() {
        return filterString;
    }

    public void setFilterString(String filterString) {
        this.filterString = filterString;
    }

    /** The message of the fault of the value, null when it is fine or nothing is checked. */
    public String validate(T value) {
        return validate == null ? null : validate.validate(this, value);
    }
}
