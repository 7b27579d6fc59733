/*
 * Holds per-operation state for adjustment operations: model, scenario, year and period via
 * AbstractContext, a start time fixed at construction, the operation type and a template id. It
 * also holds a key-to-values multimap through which validators and operation steps pass data. The
 * scheme context, user object, loss-carry schemes and disallowed entry-source list are built on
 * first use and then reused. getUsetObjectFromCache adds a thread-level cache backed by the global
 * cache when a node prefix is set.
 */
package kd.fi.bcm.business.adjust.operation;

import com.google.common.collect.HashMultimap;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import kd.bos.cache.CacheLoader;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.fi.bcm.business.AbstractContext;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.scheme.LossCarryScheme;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.enums.EntrySourceEnum;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;
import kd.fi.bcm.common.enums.config.ChildConfigEnum;

import org.apache.commons.lang3.StringUtils;

/**
 * 调整相关上下文
 *
 */
public class AdjustOperationContext extends AbstractContext {

    /**
     * Created on first getSctx call from the model id only.
     */
    private SchemeContext sctx = null;
    private DynamicObject user ;
    //模板
    private Long cslId;
    //开始执行时间
    private final Date now = TimeServiceHelper.now();
    //调整单操作类型
    private AdjustOperTypeEnum operTypeEnum;
    /**
     * Set-valued multimap: a second distinct value under a key is kept beside the first, while an
     * equal value is stored once.
     */
    private final HashMultimap<String, Object> userObject = HashMultimap.create();
    //环比有效的损益结转方案
    private List<LossCarryScheme> lossCarrySchemes;
    //调整分录来源 不允许穿透的类型
    private List<Integer> entrySourceList;


    public AdjustOperationContext(Long modelId) {
        // Model-only context: scenario, year and period are all passed as 0.
        super(modelId,0l,0l,0l);
    }

    public AdjustOperationContext(long modelId, long scenarioId, long fyId, long periodId) {
        super(modelId, scenarioId, fyId, periodId);
    }

    public void setOperTypeEnum(AdjustOperTypeEnum operTypeEnum) {
        this.operTypeEnum = operTypeEnum;
    }

    public AdjustOperTypeEnum getOperTypeEnum() {
        return operTypeEnum;
    }

    public SchemeContext getSctx() {
        if(sctx == null){
            sctx = new SchemeContext(getModelId());
        }
        return sctx;
    }

    public void addUserObject(String key, Object value){
        userObject.put(key,value);
    }

    public HashMultimap<String, Object> getUserObject() {
        return userObject;
    }

    public Set<Object> getUserObject(String key){
        return userObject.get(key);
    }

    public <T>T getSingleUserObject(String key){
        // Returns one of the key's values, which is unspecified for a HashMultimap with several,
        // or null when there is none; the unchecked cast fails at the caller if T does not match.
        return (T) (getUserObject(key) == null || getUserObject(key).isEmpty() ? null : getUserObject(key).iterator().next());
    }

    public <T> T getUserObject(String key,CacheLoader<T> loader){
        T value = getSingleUserObject(key);
        // The loader runs only when nothing is stored; a null result is not stored, so the loader
        // runs again on the next call.
        if(value == null){
            value = loader.load();
            if(value != null) {
                addUserObject(key, value);
            }
        }
        return value;
    }

    /**
     * 结果缓存在线程内；有流程节点前缀时走全局缓存，否则直接加载
     */
    public <T>T getUsetObjectFromCache(String key, GlobalCacheServiceHelper.ILoader<T> loader){
        // The first result for a key is cached for the thread; with a node prefix, e.g. "p1" and
        // key "k", the global entry "p1_k" is used instead of loading directly.
        return (T) ThreadCache.get(key,() -> {
            String processId = (String) ThreadCache.get("cache_node_prefix");
            if(StringUtils.isEmpty(processId)){
                return loader.load();
            }
            return GlobalCacheServiceHelper.getCommonCache().getOrLoad(processId.concat("_").concat(key), loader);
        });
    }

    public DynamicObject getUser(){
        if(user == null){
            // A new, unsaved bos_user object that carries only the current user id and is not
            // loaded from the database.
            user = BusinessDataServiceHelper.newDynamicObject("bos_user");
            user.set("id",RequestContext.get().getUserId());
        }
        return user;
    }


    //初始化有效的损益结转
    public void initLossCarrySchemes(){
        this.lossCarrySchemes = AdjustmentServiceHelper.getLossCarrySchemes(getSctx());
        // Only open schemes are kept in the list.
        lossCarrySchemes.removeIf(lossCarryScheme -> !lossCarryScheme.isOpen());
    }

    public List<LossCarryScheme> getLossCarrySchemes(){
        // Before initLossCarrySchemes has run, an empty list is returned and kept.
        if(lossCarrySchemes == null){
            lossCarrySchemes = new ArrayList<>();
        }
        return lossCarrySchemes;
    }

    /**
     * Returns false for disallowed sources. The list is built once: investment sources are added
     * when the CM003 INVAUTOCREATE parameter is off, check sources when CHECKAUTOCREATE is off,
     * and RULECREATE always. E.g. with both on, only RULECREATE gives false.
     */
    public boolean checkCanOperAutoElim(int entrysource) {
        if(entrySourceList == null){
            entrySourceList = new ArrayList<>(4);
            if(!ConfigServiceHelper.getBoolChildParam(getModelId(), "CM003", ChildConfigEnum.INVAUTOCREATE.getBusinesstypevalue())){
                entrySourceList.add(EntrySourceEnum.INVAUTOCREATE.getValue());
                entrySourceList.add(EntrySourceEnum.INVLINKAGECREATE.getValue());
            }

            if(!ConfigServiceHelper.getBoolChildParam(getModelId(), "CM003", ChildConfigEnum.CHECKAUTOCREATE.getBusinesstypevalue())){
                entrySourceList.add(EntrySourceEnum.CHECKAUTOCREATE.getValue());
                entrySourceList.add(EntrySourceEnum.CHECKLINKAGECREATE.getValue());
            }
            entrySourceList.add(EntrySourceEnum.RULECREATE.getValue());
        }
        return !entrySourceList.contains(entrysource);
    }


    public Date getNowTime() {
        // Captured when the context is created, so every step of one operation sees the same time.
        return now;
    }

    public Long getCslId() {
        return cslId;
    }

    public void setCslId(Long cslId) {
        this.cslId = cslId;
    }
}
