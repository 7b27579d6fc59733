/*
 * Keeps two models for a spreadsheet-backed paper template, each built lazily, held in a field and
 * backed by the page cache. The template model is taken from the page cache, else from the form
 * custom parameter, else created fresh by spread key, and it is stored as a byte-serialized
 * string. The spread model is stored as JSON. getPageCache wraps the platform cache in a proxy
 * that is registered on the view, and destory pushes the proxy's data, restores the original cache
 * and logs the proxy's monitor output. Cell updates are written into the first sheet and also sent
 * to the client spread control.
 */
package kd.fi.bcm.formplugin.papertemplate.innertrade;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IPageCache;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.papertemplate.CommonPaperTemplateModel;
import kd.fi.bcm.business.papertemplate.InnerTradeTemplateModel;
import kd.fi.bcm.common.enums.papertemplate.PaperTemplateSpreadKeyEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.formplugin.spread.SpreadBasePlugin;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.template.model.IPageCacheProxy;
import kd.fi.bcm.formplugin.template.model.ISpreadModelSupplier;
import kd.fi.bcm.formplugin.template.model.ISupportPageCacheProxy;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;

public abstract class AbstractPaperTemplate extends SpreadBasePlugin implements ISpreadModelSupplier, ISupportPageCacheProxy {
    /**
     * Used both as the page-cache key and as the form custom parameter name for the serialized
     * template model.
     */
    protected final String KEY_TEMPLATE_MODEL = "paper_template_model";
    protected final String KEY_SPREAD_MODEL = "KEY_SPREAD_MODEL";
    /**
     * Fixed to the internal-transaction key, so newInstancePaperTemplate takes the
     * INTERNAL_TRANSACTION branch unless a subclass overrides getSpreadKey.
     */
    protected final String SPREAD_KEY = PaperTemplateSpreadKeyEnum.INTERNAL_TRANSACTION.getKey();


    protected static WatchLogger log = BcmLogFactory.getWatchLogInstance(true, AbstractPaperTemplate.class);
    /**
     * Memoized models: once set, the getters return these without reading the page cache again.
     */
    protected CommonPaperTemplateModel template;
    protected SpreadManager spread;


    @Override
    public String getSpreadKey() {
        return SPREAD_KEY;
    }


    @Override
    public SpreadManager getSpreadModel() {
        if (spread != null)
            return spread;
        String spreadModelSerial = getPageCache().get(KEY_SPREAD_MODEL);
        Predicate<String> isEmpty = StringUtils::isEmpty;
        boolean hasCache = true;
        // With no cached JSON, template plugins fall back to the template model's data string, and
        // hasCache=false makes the result be written back to the page cache at the end.
        if (isEmpty.test(spreadModelSerial)) {
            if (isTemplatePlugin())
                spreadModelSerial = getTemplateModel().getData();
            hasCache = false;
        }

        if (!isEmpty.test(spreadModelSerial))
            spread = JsonSerializerUtil.toSpreadManager(spreadModelSerial);
        else {
            spread = buildSpreadManager();
        }
        if (!hasCache)
            cacheSpreadModel(spread);
        return spread;

    }

    /**
     * Creates an empty spread named after the template, sets the field so later getSpreadModel
     * calls reuse it, and stores its JSON in the page cache.
     */
    protected SpreadManager buildSpreadManager() {
        SpreadManager spread = new SpreadManager(getTemplateModel().getName(), null);
        this.spread = spread;
        getPageCache().put(KEY_SPREAD_MODEL, toSerialSpreadModel(spread));
        return spread;
    }

    public void cacheSpreadModel() {
        cacheSpreadModel(getSpreadModel());
    }

    @Override
    public void cacheSpreadModel(SpreadManager spread) {
        // Uses the same JSON form that getSpreadModel reads back with
        // JsonSerializerUtil.toSpreadManager.
        getPageCache().put(KEY_SPREAD_MODEL, JsonSerializerUtil.toJson(spread));
    }

    /**
     * get template model,not null.
     */
    public CommonPaperTemplateModel getTemplateModel() {
        if (template != null)
            return template;
        String serial = getPageCache().get(KEY_TEMPLATE_MODEL);
        Predicate<String> isEmpty = StringUtils::isEmpty;

        // Sources are tried in this order: page cache, form custom parameter, new instance. A
        // value from either of the last two is cached so that later reads find it in the page
        // cache.
        if (isEmpty.test(serial)) {
            serial = (String) getFormCustomParam(KEY_TEMPLATE_MODEL);
            if (!isEmpty.test(serial)) {
                template = getTemplateModelFromSerial(serial);
            } else {
                template = newInstancePaperTemplate();
            }
            getPageCache().put(KEY_TEMPLATE_MODEL, toSerialTemplateModel(template));
        } else {
            template = getTemplateModelFromSerial(serial);
        }

        return template;

    }

    private CommonPaperTemplateModel newInstancePaperTemplate() {
        PaperTemplateSpreadKeyEnum paperTemplateSpreadKeyEnum = PaperTemplateSpreadKeyEnum.getSpreadKeyEnumByKey(getSpreadKey());
        // INV also yields an InnerTradeTemplateModel, and any other spread key yields the plain
        // CommonPaperTemplateModel.
        switch (paperTemplateSpreadKeyEnum) {
            case INTERNAL_TRANSACTION:
                return new InnerTradeTemplateModel();
            case INV:
                return new InnerTradeTemplateModel();
            default:
                return new CommonPaperTemplateModel();

        }
    }

    /**
     * 获得当前操作sheet, 默认为第一个.
     */
    protected Sheet getEffectiveSheet() {
        return this.getSpreadModel().getBook().getSheet(0);
    }

    protected CommonPaperTemplateModel getTemplateModelFromSerial(String serial) {
        // Reverses toSerialTemplateModel, and the cast requires the stored object to be a
        // CommonPaperTemplateModel.
        return (CommonPaperTemplateModel) deSerializedBytes(serial);
    }

    protected String getTemplateModelSerial() {
        return toSerialTemplateModel(getTemplateModel());
    }

    protected String getSpreadModelSerial() {
        return toSerialSpreadModel(getSpreadModel());
    }

    protected SpreadManager getSpreadModelFromSerial(String serial) {
        return JsonSerializerUtil.toSpreadManager(serial);
    }

    protected String toSerialTemplateModel(CommonPaperTemplateModel model) {
        return toByteSerialized(model);
    }

    public String toSerialSpreadModel(SpreadManager spread) {
        return JsonSerializerUtil.toJson(spread);
    }

    protected void cacheTemplateModel() {
        getPageCache().put(KEY_TEMPLATE_MODEL, getTemplateModelSerial());
    }

    public void cacheTemplateModel(CommonPaperTemplateModel model) {
        getPageCache().put(KEY_TEMPLATE_MODEL, toSerialTemplateModel(model));
    }

    /**
     * pageCacheProxy is what callers receive, while proxy keeps the wrapper so that destory can
     * push its data and hand back the original cache.
     */
    private IPageCache pageCacheProxy = null;
    private IPageCacheProxy.PageCacheProxy proxy;

    @Override
    public IPageCache getPageCache() {
        // The proxy is built once per plugin instance, and registering it as the view's IPageCache
        // service makes code that asks the view for that service use the proxy too.
        if (pageCacheProxy == null) {
            IPageCacheProxy.PageCacheProxy newProxy = new IPageCacheProxy.PageCacheProxy(super.getPageCache());
            pageCacheProxy = newProxy.getProxy();
            proxy = newProxy;
            getView().addService(IPageCache.class, pageCacheProxy);
        }
        return pageCacheProxy;
    }


    @Override
    public void destory() {
        super.destory();
        if (proxy != null) {

            // The data is pushed before the original cache is put back, so values held in the
            // proxy reach the real cache.
            forcePushCache();
            getView().addService(IPageCache.class, proxy.getOriginalPageCache());
            log.info(String.format("class[%s],bcm-pageCache-monitor-->%s", this.getClass().getSimpleName(), proxy.toJsonMonitor()));
        }
    }

    protected void forcePushCache() {
        //将反序列化的数据放入缓存.
        if (proxy != null) {
            // The hook runs first so that subclasses can write their final state into the proxy
            // before it is pushed.
            beforeDestroy();
            proxy.pushCache();
        }
    }

    protected void beforeDestroy() {

    }

    /**
     * Subclasses that return false skip the template-data fallback in getSpreadModel.
     */
    protected boolean isTemplatePlugin() {return true;}

    protected void invokeJsUpdateCellValues(int r, int c, DynamicObject member) {
        //设定值
        String msg = member == null ? null : member.getString("extfield.name");
        getEffectiveSheet().getCell(r, c).setValue(msg);
        //前后端反馈
        List<Map<String, Object>> cellValues = new ArrayList<>();
        // Example: r=2, c=3, msg="A" sends a single-entry list holding the map {R:2, C:3, V:"A"}.
        cellValues.add(packedUpdateCellMap(r, c, msg));
        invokeSpreadUpdateValueMethod(cellValues);
    }

    protected void invokeSpreadUpdateValueMethod(List<Map<String, Object>> cellValues) {
        // Always targets SPREAD_KEY instead of calling getSpreadKey.
        SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), SPREAD_KEY, cellValues);
    }

    public Map<String, Object> packedUpdateCellMap(int r, int c, Object value) {
        // The keys come from SpreadProperties.UpdataValueMethod so that they match what the client
        // update method reads.
        Map<String, Object> valMap = new HashMap<>();
        valMap.put(SpreadProperties.UpdataValueMethod.R.k(), r);
        valMap.put(SpreadProperties.UpdataValueMethod.C.k(), c);
        valMap.put(SpreadProperties.UpdataValueMethod.V.k(), value);
        return valMap;
    }


}
