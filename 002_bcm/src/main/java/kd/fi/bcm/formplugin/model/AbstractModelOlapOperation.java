/*
 * Keeps a model's multidimensional data copy or clear scheme in step with the page's per-dimension
 * range fields. A field key's prefix picks the detail map and its suffix picks the dimension. The
 * setters change both the scheme's detail map and the field value, but they do not persist
 * anything. The scheme lives in a field only for this plugin object, so each change must end with
 * cacheModelOlapScheme to reach the page cache. The scheme context is rebuilt from the page cache
 * on every call.
 */
package kd.fi.bcm.formplugin.model;

import java.util.EventObject;
import java.util.Locale;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.utils.StringUtils;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.scheme.DimensionScope;
import kd.fi.bcm.business.scheme.ModelOlapScheme;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

/**
 * 体系多维数据复制/清除页面的基类：各维度的成员范围字段（from_/to_/clear_ + 维度编码小写）
 * 与方案明细（"0" 复制来源、"1" 复制目标、"2" 清除）同步，方案存于页面缓存
 */
public abstract class AbstractModelOlapOperation extends AbstractBaseFormPlugin {
    private static final String CACHE_SCHEME = "modelOlapScheme";
    private static final String CACHE_SCHEME_CONTEXT = "modelOlapSchemeContext";
    private static final String PREDIMENSIONSCOPE = "preDimensionScope";

    protected ModelOlapScheme modelOlapScheme;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("btn_copy", "btn_clear", "btn_ok", "btn_reset", "btn_save", "btn_change");
    }

    /** 体系字段取打开参数 model（体系 id），未传时取当前体系 */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Only fills the model when it is still empty. A value already present on the new data is
        // kept.
        if (getModel().getValue("model") == null) {
            Object model = getView().getFormShowParameter().getCustomParam("model");
            getModel().setValue("model", model != null ? model : getModelId());
        }
    }

    /** 复制（否则为清除）：打开参数 isCopy */
    protected boolean isCopy() {
        // Only a real Boolean TRUE counts, so a string "true" passed as the parameter yields clear
        // mode.
        return Boolean.TRUE.equals(getView().getFormShowParameter().getCustomParam("isCopy"));
    }

    protected SchemeContext getSchemeContext() {
        // The context is not kept in a field. The first call builds it for the current model and
        // caches it, and later calls read it back from the cache.
        String serial = getPageCache().get(CACHE_SCHEME_CONTEXT);
        if (StringUtils.isNotEmpty(serial)) {
            return deSerializedBytes(serial);
        }
        SchemeContext context = new SchemeContext(getModelId());
        getPageCache().put(CACHE_SCHEME_CONTEXT, toByteSerialized(context));
        return context;
    }

    protected ModelOlapScheme getModelOlapScheme() {
        if (modelOlapScheme == null) {
            String serial = getPageCache().get(CACHE_SCHEME);
            // Falls back to a new, empty scheme for the current model when nothing is cached yet.
            modelOlapScheme = StringUtils.isNotEmpty(serial) ? deSerializedBytes(serial) : new ModelOlapScheme(getModelId());
        }
        return modelOlapScheme;
    }

    protected void cacheModelOlapScheme() {
        getPageCache().put(CACHE_SCHEME, toByteSerialized(getModelOlapScheme()));
    }

    protected Map<String, Map<Dimension, DimensionScope>> getSchemeDetails() {
        return getModelOlapScheme().getSchemeDetails();
    }

    /** 字段标识（from_account、to_account、clear_account 或 account）对应的维度 */
    protected Dimension getDimensionByFieldKey(String fieldKey) {
        // Splits at the first underscore, so "from_account" looks up "account". A key with no
        // underscore, such as "account", is used whole.
        int index = fieldKey.indexOf('_');
        return getSchemeContext().getDimensionByNumber(index < 0 ? fieldKey : fieldKey.substring(index + 1));
    }

    protected DimensionScope getDimensionRange(String fieldKey) {
        Map<Dimension, DimensionScope> details = getSchemeDetails().get(detailType(fieldKey));
        // Returns null both when the scheme has no map for the detail type and when that map has
        // no scope for the dimension.
        return details == null ? null : details.get(getDimensionByFieldKey(fieldKey));
    }

    protected void setDimensionRange(String fieldKey, DimensionScope scope) {
        setDimensionRange(fieldKey, scope, true);
    }

    /** 设置字段的成员范围（null 为清空）并同步到方案明细；enable 为字段是否可编辑 */
    protected void setDimensionRange(String fieldKey, DimensionScope scope, boolean enable) {
        putRange(fieldKey, scope, scope == null ? null : scope.toString());
        getView().setEnable(enable, fieldKey);
    }

    /** 同 setDimensionRange，字段显示成员的编码与名称 */
    protected void setDimensionRangeContainNumber(String fieldKey, DimensionScope scope) {
        // Unlike setDimensionRange, this leaves the field's enabled state unchanged.
        putRange(fieldKey, scope, scope == null ? null : scope.getNumberName());
    }

    private void putRange(String fieldKey, DimensionScope scope, String text) {
        Dimension dim = getDimensionByFieldKey(fieldKey);
        // Relies on the scheme already holding a detail map for the field's type. A null scope
        // removes the dimension instead of storing null.
        Map<Dimension, DimensionScope> details = getSchemeDetails().get(detailType(fieldKey));
        if (scope == null) {
            details.remove(dim);
        } else {
            details.put(dim, scope);
        }
        getModel().setValue(fieldKey, text);
    }

    private static String detailType(String fieldKey) {
        // For example, "from_entity" gives "0" and "to_entity" gives "1". Both "clear_entity" and
        // an unprefixed "entity" fall through to "2".
        if (fieldKey.startsWith("from_")) {
            return "0";
        }
        return fieldKey.startsWith("to_") ? "1" : "2";
    }

    /** 清空各维度的范围字段及方案 */
    protected void resetForm() {
        // Swaps in a fresh scheme before clearing the fields, so any details held earlier are
        // dropped rather than removed one by one.
        modelOlapScheme = new ModelOlapScheme(getModelId());
        for (Dimension dim : getSchemeContext().getDimensions()) {
            // Uses the ENGLISH locale so that lower-casing gives the same field key under any
            // default locale.
            String number = dim.getNumber().toLowerCase(Locale.ENGLISH);
            for (String prefix : new String[]{"from_", "to_", "clear_"}) {
                // Only clears and enables the prefixes the form actually defines, so a dimension
                // may have just a clear field, or just from and to fields.
                if (getModel().getDataEntityType().getProperties().containsKey(prefix + number)) {
                    getModel().setValue(prefix + number, null);
                    getView().setEnable(Boolean.TRUE, prefix + number);
                }
            }
        }
        cacheModelOlapScheme();
    }

    /** 从父页面带入已选的清除范围：父页面缓存 preDimensionScope 为 维度编码 -> {成员id: 范围} */
    @SuppressWarnings("unchecked")
    protected void initPassValue() {
        String preScope = getView().getParentView().getPageCache().get(PREDIMENSIONSCOPE);
        if (StringUtils.isEmpty(preScope)) {
            return;
        }
        // For example, {"account":{"1001":2}} becomes members {1001L=2} on the field
        // clear_account. A non-numeric member id or scope throws NumberFormatException.
        Map<String, Object> dataMap = JSONObject.parseObject(preScope);
        for (Map.Entry<String, Object> entry : dataMap.entrySet()) {
            Dimension dim = getSchemeContext().getDimensionByNumber(entry.getKey());
            // Dimension numbers that the current model does not know are skipped silently.
            if (dim == null) {
                continue;
            }
            Map<Long, Integer> members = new java.util.HashMap<>(16);
            ((Map<String, Object>) entry.getValue()).forEach((id, scope) ->
                    members.put(Long.parseLong(id), Integer.parseInt(String.valueOf(scope))));
            setDimensionRange("clear_" + dim.getNumber().toLowerCase(Locale.ENGLISH), new DimensionScope(String.valueOf(getModelId()), dim, members));
        }
        // Cached once after all dimensions are set, because setDimensionRange itself does not
        // persist the scheme.
        cacheModelOlapScheme();
    }
}
