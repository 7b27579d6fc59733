/*
 * Converts disclosure module properties between their JSON text and the ModuleProperty model
 * through JacksonUtils, and builds the common and special parts from loose maps. The update
 * methods parse the stored JSON, or start a fresh ModuleProperty when it is empty. They then
 * replace one part and serialize the whole object again, so the other part is carried over.
 */
package kd.fi.bcm.business.disclosure;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.disclosure.enums.ModuleEnum;
import kd.fi.bcm.business.disclosure.model.CommonProperty;
import kd.fi.bcm.business.disclosure.model.DatasetFilterItem;
import kd.fi.bcm.business.disclosure.model.ModuleProperty;
import kd.fi.bcm.business.disclosure.model.SpecialProperty;
import kd.fi.bcm.common.json.JacksonUtils;
import kd.fi.bcm.common.util.LongUtil;

public class ModulePropertyModelHelper {
    /**
     * Map keys read by getCommonPropertyObject.
     */
    public static String TITLE = "title";
    public static String WIDTH =  "width";
    public static String HEIGHT = "height";
    public static String DATASET_ID = "datasetId";
    public static String DATASET_FILTER_ITEMS = "datasetFilterItems";


    public static ModuleProperty getModuleModel(DynamicObject module) {


        return null;
    }

    public static String toPropertiesStr(ModuleProperty moduleProperty) {
        return JacksonUtils.toJson(moduleProperty);
    }
    public static ModuleProperty getModuleProperty(String propertiesStr) {
        return JacksonUtils.fromJson(propertiesStr, ModuleProperty.class);
    }

    public static CommonProperty getCommonPropertyObject(Map<String,Object> commonMap ) {
        // Each missing key falls back to a default: "" for the title, 0 for width, height and
        // datasetId, and an empty list for the filter items. Width and height go through toString
        // and Integer.parseInt, so both 120 and "120" give 120, while "12.5" throws
        // NumberFormatException.
        String title =  commonMap.get(TITLE) == null ? "" :  commonMap.get(TITLE).toString();
        int width = commonMap.get(WIDTH) == null ? 0 :  Integer.parseInt(commonMap.get(WIDTH).toString());
        int height = commonMap.get(HEIGHT) == null ? 0 : Integer.parseInt(commonMap.get(HEIGHT).toString());
        long datasetId = commonMap.get(DATASET_ID) == null ? 0 :  LongUtil.toLong(commonMap.get(DATASET_ID));
        List<DatasetFilterItem> datasetFilterItems = commonMap.get(DATASET_FILTER_ITEMS) == null ? Collections.emptyList() :
                (List<DatasetFilterItem> )commonMap.get(DATASET_FILTER_ITEMS);
        return new CommonProperty(title, width, height, datasetId, datasetFilterItems);
    }
    public static SpecialProperty getSpecialProperty(String type, Map<String,Object> specialMap ) {

        ModuleEnum.getModuleByType (type);

        // The special property keeps the type and the raw map exactly as given.
        return new SpecialProperty(type, specialMap);

    }
    private static SpecialProperty getPie(ModuleEnum moduleEnum, Map<String, Object> specialMap){
        return new SpecialProperty(moduleEnum.getType(), specialMap);
    }



    /**
     * Only the common part is replaced; when the old JSON carries a special part, that part
     * survives the parse and serialize round trip.
     */
    public static String updateCommonProperty (String old, CommonProperty commonProperty){
        ModuleProperty moduleProperty = new ModuleProperty();
        if(StringUtils.isNotEmpty(old)){
            moduleProperty = getModuleProperty(old);
        }
        moduleProperty.setCommonProperty(commonProperty);

        return toPropertiesStr(moduleProperty);
    }
    /**
     * Mirror of updateCommonProperty: the special part is swapped and the common part from the old
     * JSON is kept.
     */
    public static String updateSpecialProperty (String old, SpecialProperty specialProperty){
        ModuleProperty moduleProperty = new ModuleProperty();
        if(StringUtils.isNotEmpty(old)){
            moduleProperty = getModuleProperty(old);
        }
        moduleProperty.setSpecialProperty(specialProperty);        return toPropertiesStr(moduleProperty);
    }
}
