package kd.fi.bcm.business.page.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A panel of a dynamic page holding elements in order. Several areas may share one panel: they are
 * shown one after the other, in the order of their seq.
 */
public class Area extends PageBasicInfo {

    private static final long serialVersionUID = 1L;

    private final List<Element> elements = new ArrayList<>();
    private String userDefindSign;
    private final int seq;

    public Area(String sign) {
        this(sign, 0);
    }

    /** The seq-th area on the panel with the key. */
    public Area(String panel, int seq) {
        super(panel, panel);
        this.seq = seq;
    }

    public int getSeq() {
        return seq;
    }

    public List<Element> getElementListList() {
        return elements;
    }

    public void addElement(Element element) {
        element.setArea(this);
        elements.add(element);
    }

    public void removeElememt(String sign) {
        elements.removeIf(e -> e.getSign().equals(sign));
    }

    public void setShowLabel(boolean show) {
        elements.forEach(e -> e.setShowLabel(show));
    }

    public String getUserDefindSign() {
        return userDefindSign;
    }

    public void setUserDefindSign(String userDefindSign) {
        this.userDefindSign = userDefindSign;
    }

    @Override
    public Map<String, Object> toMetadata() {
        Map<String, Object> meta = super.toMetadata();
        List<Map<String, Object>> items = new ArrayList<>(elements.size());
        elements.forEach(e -> items.add(e.toMetadata()));
        meta.put("items", items);
        return meta;
    }
}
