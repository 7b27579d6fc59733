package kd.fi.bcm.business.page.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.bcm.business.page.model.entry.DynamicEntry;

/**
 * A page built at run time: areas of elements (and entry grids) placed on a form's panels.
 */
public class Page implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<Area> areas = new ArrayList<>();
    private final List<DynamicEntry> entries = new ArrayList<>();
    private boolean changeable = true;

    public void addArea(Area area) {
        areas.add(area);
    }

    public List<Area> getAreaList() {
        return areas;
    }

    public void addEntry(DynamicEntry entry) {
        entries.add(entry);
    }

    public void setChangeable(boolean changeable) {
        this.changeable = changeable;
    }

    public Area findAreaBySign(String sign) {
        for (Area a : areas) {
            if (a.getSign().equals(sign)) {
                return a;
            }
        }
        return null;
    }

    public Element findElementBySign(String sign) {
        for (Area a : areas) {
            for (Element e : a.getElementListList()) {
                if (e.getSign().equals(sign)) {
                    return e;
                }
            }
        }
        return null;
    }

    /** The area or element with the key. */
    public PageBasicInfo seaechSign(String sign) {
        Area area = findAreaBySign(sign);
        return area != null ? area : findElementBySign(sign);
    }

    /** Empties the values the elements of the page hold in the plug-in's data model. */
    public void clearOldValue(AbstractFormPlugin plugin) {
        for (Area a : areas) {
            for (Element e : a.getElementListList()) {
                if (plugin.getModel().getDataEntityType().getProperty(e.getSign()) != null) {
                    plugin.getModel().setValue(e.getSign(), null);
                }
            }
        }
    }

    /**
     * Binds the page to a (new) view of the form: each element holding a value gets its property in
     * the view's data entity type (an entry's column in its entry's type), so the view's model keeps
     * its value and its control resolves.
     */
    public void bindCtrlMapping(IFormView view) {
        MainEntityType type = view.getModel().getDataEntityType();
        for (Area a : areas) {
            for (Element e : a.getElementListList()) {
                e.bindProperty(type);
            }
        }
        for (DynamicEntry entry : entries) {
            EntityType entryType = type.getAllEntities().get(entry.getKey());
            entry.getColumns().forEach(c -> c.bindProperty(entryType));
        }
    }

    /** Places the areas' controls (and entries) on the view's panels and binds their properties to the view (bindCtrlMapping). */
    @SuppressWarnings("unchecked")
    public void updatePage(IFormView view) {
        Map<String, List<Area>> byPanel = new LinkedHashMap<>();
        for (Area a : areas) {
            byPanel.computeIfAbsent(a.getSign(), k -> new ArrayList<>()).add(a);
        }
        for (Map.Entry<String, List<Area>> panel : byPanel.entrySet()) {
            List<Area> panelAreas = panel.getValue();
            panelAreas.sort(Comparator.comparingInt(Area::getSeq));
            Map<String, Object> meta = panelAreas.get(0).toMetadata();
            List<Object> items = new ArrayList<>((List<Object>) meta.get("items"));
            for (int i = 1; i < panelAreas.size(); i++) {
                items.addAll((List<Object>) panelAreas.get(i).toMetadata().get("items"));
            }
            meta.put("items", items);
            meta.put("changeable", changeable);
            view.updateControlMetadata(panel.getKey(), meta);
            List<String> keys = new ArrayList<>();
            panelAreas.forEach(a -> a.getElementListList().forEach(e -> keys.add(e.getSign())));
            view.addCustomControls(keys.toArray(new String[0]));
        }
        for (DynamicEntry entry : entries) {
            Map<String, Object> meta = new HashMap<>(entry.toMetadata());
            view.updateControlMetadata(entry.getKey(), meta);
        }
        bindCtrlMapping(view); // the placed elements hold their values in the view's model
    }
}
