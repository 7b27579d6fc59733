package kd.fi.bcm.formplugin.dimensionnew.prpertychangeaction;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

/**
 * Remembers, when a member page has opened, the values of the properties whose change affects
 * data already stored (storage type, data type, aggregation, exchange), so a later change can be
 * told against them.
 */
public class PropertyChangeTips {
    public static final String CACHEKEY = "propertychangetips";
    private static final String[] PROPERTIES = {"storagetype", "datatype", "aggoprt", "exchange", "accounttype"};

    private PropertyChangeTips() {
    }

    public static void afterOpenPage(IDataModel model, IFormView view) {
        Map<String, String> values = new HashMap<>();
        for (String property : PROPERTIES) {
            if (model.getDataEntityType().getProperties().containsKey(property)) {
                Object value = model.getValue(property);
                values.put(property, value == null ? "" : value.toString());
            }
        }
        view.getPageCache().put(CACHEKEY, SerializationUtils.toJsonString(values));
    }
}
