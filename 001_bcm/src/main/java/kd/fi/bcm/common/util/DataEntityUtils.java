/*
 * Extends a form at run time: each add method creates a property of a given kind named by the key,
 * adds it to the main entity type unless one of that name exists, then puts a matching editor
 * under the same key into the panel, replacing any control already there with that key.
 * isIncludeShareField separately checks an entity number against a fixed list.
 */
package kd.fi.bcm.common.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.IntegerEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.OrgEdit;
import kd.bos.metadata.entity.EntityMetadata;

/** Adds a field to a form at run time: its property on the entity type and its editor in a panel. */
public class DataEntityUtils {
    /** Member entities whose members can be shared. */
    private static final List<String> SHARE_ENTITIES = Collections.unmodifiableList(Arrays.asList(
            "bcm_entitymembertree", "bcm_accountmembertree", "bcm_userdefinedmembertree", "bcm_changetypemembertree",
            "bcm_audittrialmembertree", "bcm_icmembertree", "bcm_mycompanymembertree", "bcm_datasortmembertree",
            "bcm_rulemembertree", "bcm_processmembertree"));

    /**
     * Exact match against the list; any other entity number, or null, gives false.
     */
    public static boolean isIncludeShareField(String entityNumber) {
        return SHARE_ENTITIES.contains(entityNumber);
    }

    /**
     * A property already present under the same name is kept as is, so calling an add method twice
     * neither duplicates it nor changes its kind.
     */
    private static void addProperty(MainEntityType type, IDataEntityProperty prop) {
        if (!type.getProperties().containsKey(prop.getName())) {
            ((DynamicProperty) prop).setParent(type);
            type.getProperties().add(prop);
        }
    }

    private static void addControl(Control panel, Control control, String key, IFormView view) {
        control.setKey(key);
        control.setView(view);
        // The panel must be a Container; any other control fails on this cast.
        List<Control> items = ((Container) panel).getItems();
        // Removing by key first means repeated calls swap in the new editor instead of stacking a
        // second one with the same key.
        items.removeIf(c -> key.equals(c.getKey()));
        items.add(control);
    }

    public static void addBasedataF7ToMainEntity(Control panel, MainEntityType type, String key, String baseEntity,
                                                 IDataModel model, IFormView view) {
        BasedataProp prop = new BasedataProp();
        prop.setName(key);
        prop.setBaseEntityId(baseEntity);
        addProperty(type, prop);
        addControl(panel, new BasedataEdit(), key, view);
    }

    public static void addMultiBasedataF7ToMainEntity(Control panel, MainEntityType type, String key, String baseEntity,
                                                      IDataModel model, IFormView view) {
        MulBasedataProp prop = new MulBasedataProp();
        prop.setName(key);
        prop.setBaseEntityId(baseEntity);
        addProperty(type, prop);
        BasedataEdit edit = new MulBasedataEdit();
        // The property is a MulBasedataProp and the editor allows multiple selection, so both
        // sides take several values.
        edit.setF7MultipleSelect(true);
        addControl(panel, edit, key, view);
    }

    public static void addOrgBasedataF7ToMainEntity(Control panel, MainEntityType type, String key, String baseEntity,
                                                    IDataModel model, IFormView view, String orgFunc) {
        BasedataProp prop = new BasedataProp();
        prop.setName(key);
        prop.setBaseEntityId(baseEntity);
        addProperty(type, prop);
        OrgEdit edit = new OrgEdit();
        edit.setOrgFunc(orgFunc);
        addControl(panel, edit, key, view);
    }

    public static void addComboToMainEntity(Control panel, MainEntityType type, String key, List<ValueMapItem> items,
                                            EntityMetadata entityMeta, IDataModel model, IFormView view) {
        ComboProp prop = new ComboProp();
        prop.setName(key);
        // A null list gives an empty combo on both the property and the editor.
        List<ValueMapItem> valueItems = items == null ? new ArrayList<>() : items;
        prop.setComboItems(valueItems);
        addProperty(type, prop);
        ComboEdit edit = new ComboEdit();
        List<ComboItem> comboItems = new ArrayList<>();
        // Editor items come from the same list as the property, name as caption and value as
        // stored value, so both offer the same choices in the same order.
        valueItems.forEach(i -> comboItems.add(new ComboItem(i.getName(), i.getValue())));
        edit.setComboItems(comboItems);
        addControl(panel, edit, key, view);
    }

    public static void addComboToMainEntity(Control panel, MainEntityType type, String key, List<ValueMapItem> items,
                                            IDataModel model, IFormView view) {
        // Delegates with no entity metadata.
        addComboToMainEntity(panel, type, key, items, null, model, view);
    }

    public static void addIntegerToMainEntity(Control panel, MainEntityType type, String key, EntityMetadata entityMeta,
                                              IDataModel model, IFormView view) {
        // A plain dynamic property typed Integer, paired with an integer editor.
        addProperty(type, new DynamicProperty(key, Integer.class));
        addControl(panel, new IntegerEdit(), key, view);
    }
}
