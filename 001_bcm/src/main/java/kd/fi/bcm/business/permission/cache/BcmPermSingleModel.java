package kd.fi.bcm.business.permission.cache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The application's function permission items, read once: per form (entity) the permission item ids it
 * carries, and per form the button (operation key) -> "entity@permission item" it is checked with. The
 * items are kept as rows of bcm_permitemsetting (entitynumber, opkey, permentity, permitem).
 */
public class BcmPermSingleModel {

    private static volatile BcmPermSingleModel instance;
    private final Map<String, List<String>> permbyentity = new HashMap<>();
    private final Map<String, Map<String, String>> permitem = new HashMap<>();

    private BcmPermSingleModel() {
        for (DynamicObject row : QueryServiceHelper.query("bcm_permitemsetting", "entitynumber,opkey,permentity,permitem",
                new QFilter[0])) {
            String entity = row.getString("entitynumber");
            String item = row.getString("permitem");
            List<String> items = permbyentity.computeIfAbsent(entity, k -> new ArrayList<>());
            if (!items.contains(item)) {
                items.add(item);
            }
            permitem.computeIfAbsent(entity, k -> new HashMap<>()).put(row.getString("opkey"),
                    row.getString("permentity") + "@" + item);
        }
    }

    public static BcmPermSingleModel getInstance() {
        if (instance == null) {
            synchronized (BcmPermSingleModel.class) {
                if (instance == null) {
                    instance = new BcmPermSingleModel();
                }
            }
        }
        return instance;
    }

    public Map<String, List<String>> getPermbyentity() {
        return permbyentity;
    }

    public Map<String, Map<String, String>> getPermitem() {
        return permitem;
    }
}
