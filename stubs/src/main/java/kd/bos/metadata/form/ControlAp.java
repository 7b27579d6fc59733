// Stand-in for the platform's ControlAp: a control's metadata (key, name, look); makes its client metadata and its runtime control.
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;

public class ControlAp<T extends Control> {
    private String id;
    private String key;
    private LocaleString name;
    private Style style;
    private LocaleString width;
    private LocaleString height;
    private String textAlign;
    private String foreColor;
    private String backColor;
    private int fontSize;
    private boolean hidden;
    private String lock;
    private int grow = 1;
    private String alignSelf;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public Style getStyle() {
        return style;
    }

    public void setStyle(Style style) {
        this.style = style;
    }

    public LocaleString getWidth() {
        return width;
    }

    public void setWidth(LocaleString width) {
        this.width = width;
    }

    public LocaleString getHeight() {
        return height;
    }

    public void setHeight(LocaleString height) {
        this.height = height;
    }

    public String getTextAlign() {
        return textAlign;
    }

    public void setTextAlign(String textAlign) {
        this.textAlign = textAlign;
    }

    public String getForeColor() {
        return foreColor;
    }

    public void setForeColor(String foreColor) {
        this.foreColor = foreColor;
    }

    public String getBackColor() {
        return backColor;
    }

    public void setBackColor(String backColor) {
        this.backColor = backColor;
    }

    public int getFontSize() {
        return fontSize;
    }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public String getLock() {
        return lock;
    }

    public void setLock(String lock) {
        this.lock = lock;
    }

    public int getGrow() {
        return grow;
    }

    public void setGrow(int grow) {
        this.grow = grow;
    }

    public String getAlignSelf() {
        return alignSelf;
    }

    public void setAlignSelf(String alignSelf) {
        this.alignSelf = alignSelf;
    }

    /** The control's client metadata: its properties by name. */
    public Map<String, Object> createControl() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("type", getClass().getSimpleName());
        m.put("id", key);
        m.put("key", key);
        if (name != null) {
            m.put("name", name.getLocaleValue());
        }
        if (width != null) {
            m.put("w", width.getLocaleValue());
        }
        if (height != null) {
            m.put("h", height.getLocaleValue());
        }
        if (textAlign != null) {
            m.put("ta", textAlign);
        }
        if (foreColor != null) {
            m.put("fc", foreColor);
        }
        if (lock != null) {
            m.put("l", lock);
        }
        if (hidden) {
            m.put("vi", false);
        }
        return m;
    }

    protected Control newRuntimeControl() {
        return new Control();
    }

    /** The runtime control of this metadata, with its key. */
    @SuppressWarnings("unchecked")
    public T buildRuntimeControl() {
        Control c = newRuntimeControl();
        c.setKey(key);
        return (T) c;
    }
}
