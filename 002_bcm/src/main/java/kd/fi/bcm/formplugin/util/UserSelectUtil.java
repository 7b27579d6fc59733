package kd.fi.bcm.formplugin.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.model.UserSelectModel;
import kd.fi.bcm.business.serviceHelper.UserSelectServiceHelper;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;

/** The user's last choices on the BCM pages (model, organisation, period, ...), read and saved per app. */
public class UserSelectUtil {

    /** Thread cache key (+ page id) of the selection getUserSelectAfterCreateNewData handed the page. */
    public static final String KEY_HANDED_SELECT = "userselect_afternewdata_";

    private UserSelectUtil() {
    }

    private static String userId() {
        return String.valueOf(RequestContext.get().getCurrUserId());
    }

    /** The id of the base data the field of that key holds, or null when it holds none. */
    public static String getF7SelectId(IFormView view, String key) {
        Object value = view.getModel().getValue(key);
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getString("id");
        }
        return value == null ? null : value.toString();
    }

    /**
     * The model a page opens with: the one in its model field, else the user's last model when it
     * still is one of the app's models, else the app's first model; null when the app has none.
     */
    public static String getModelIdAfterCreateNewData(IFormView view, String key) {
        String modelId = getF7SelectId(view, key);
        if (StringUtils.isNotEmpty(modelId) && !"0".equals(modelId)) {
            return modelId;
        }
        List<QFilter> filters = ModelUtil.getModelFilter(view);
        DynamicObject userSelect = getUserSelectDynamicObject(UserSelectServiceHelper.defaultFileds, ModelUtil.queryApp(view));
        if (userSelect != null && StringUtils.isNotEmpty(userSelect.getString("model")) && !"0".equals(userSelect.getString("model"))) {
            List<QFilter> withId = new ArrayList<>(filters);
            withId.add(new QFilter("id", "=", userSelect.getLong("model")));
            if (QueryServiceHelper.exists("bcm_model", withId.toArray(new QFilter[0]))) {
                return userSelect.getString("model");
            }
        }
        DynamicObjectCollection models = QueryServiceHelper.query("bcm_model", "id", filters.toArray(new QFilter[0]), "number");
        return models.isEmpty() ? null : models.get(0).getString("id");
    }

    /** Keeps the newly chosen model as the user's choice for the page's app. */
    public static void saveUserSelectWhenModelChange(IFormView view, String modelId) {
        UserSelectModel userSelectModel = new UserSelectModel();
        userSelectModel.setModel(modelId);
        userSelectModel.setOnlyModel(true);
        userSelectModel.setApplication(ModelUtil.queryApp(view));
        userSelectModel.setModifier(userId());
        UserSelectServiceHelper.saveUserSelect(userSelectModel);
    }

    public static void savetUserSelect(UserSelectModel userSelectModel) {
        if (StringUtils.isEmpty(userSelectModel.getModifier())) {
            userSelectModel.setModifier(userId());
        }
        UserSelectServiceHelper.saveUserSelect(userSelectModel);
    }

    /** Keeps the chosen disclosure model as the user's choice for the app. */
    public static void savetUserDiscSelectModel(String dmmodelId, ApplicationTypeEnum application) {
        UserSelectModel userSelectModel = new UserSelectModel();
        userSelectModel.setDmmodel(dmmodelId);
        userSelectModel.setOnlyModel(true);
        userSelectModel.setApplication(application);
        userSelectModel.setModifier(userId());
        UserSelectServiceHelper.saveUserSelect(userSelectModel);
    }

    /** The field of the user selection holding the dimension of the member chosen under that key. */
    public static String getDimensionByKey(String key) {
        return key + ".dimension";
    }

    public static String buildOtherSelectFileds(List<String> dimensions) {
        return dimensions.isEmpty() ? UserSelectServiceHelper.defaultFileds
                : UserSelectServiceHelper.defaultFileds + "," + String.join(",", dimensions);
    }

    public static DynamicObject getUserSelectDynamicObject(String selectFileds, ApplicationTypeEnum application) {
        return UserSelectServiceHelper.getUserSelectDynamicObject(userId(), selectFileds, application);
    }

    public static DynamicObject getUserSelectById(String modelId, String selectFileds, ApplicationTypeEnum application) {
        return UserSelectServiceHelper.getUserSelectDynamicObject(modelId, userId(), selectFileds, application);
    }

    /** The user's choices on the model for those keys, as ids in text; empty when the user made none. */
    public static Map<String, String> getUserSelectMapById(String modelId, String selectFileds, ApplicationTypeEnum application,
            Collection<String> dimKeys) {
        Map<String, String> map = new HashMap<>();
        DynamicObject userSelect = getUserSelectById(modelId, selectFileds, application);
        if (userSelect != null) {
            for (String key : dimKeys) {
                if (userSelect.getDataEntityType().getProperties().containsKey(key)) {
                    map.put(key, userSelect.getString(key));
                }
            }
        }
        return map;
    }

    public static UserSelectModel getUserSelectAfterCreateNewData(IFormView view, String modelId, boolean onlyModel) {
        DynamicObject userSelect = getUserSelectById(modelId, UserSelectServiceHelper.defaultFileds, ModelUtil.queryApp(view));
        UserSelectModel model = userSelect == null ? new UserSelectModel() : UserSelectServiceHelper.transformDynamicObjectToUserSelect(userSelect);
        model.setModel(modelId);
        model.setOnlyModel(onlyModel);
        ThreadCache.put(KEY_HANDED_SELECT + view.getPageId(), model); // what the opening page sets on it (a default) is kept for a field it leaves empty
        return model;
    }

    /** The dimension numbers of those field keys, e.g. "entity" gives "Entity". */
    public static List<String> getStandardDimKeys(List<String> keys) {
        List<String> numbers = new ArrayList<>(keys.size());
        for (String key : keys) {
            SysDimensionEnum dim = SysDimensionEnum.getEnumByLowerCaseNumber(key);
            numbers.add(dim == null ? key : dim.getNumber());
        }
        return numbers;
    }
}
