/*
 * Single entry point the import uses to read and write members. Reads go to the BatchDbCache held
 * by ImportContextHolder and fall back to a database load by id. In a dry run, the
 * CacheStoreManager work store is checked first for lookups by id and is appended after cache
 * results for lists. Writes go to the work store in a dry run and through SaveServiceHelper
 * otherwise. A context has to be set in ImportContextHolder first, since the entity name, model
 * and dimension come from it.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.persist;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportContextHolder;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportHelper;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.PersistEntry;

/**
 * 成员的读取与保存：读取走本次导入的成员缓存（试运行时叠加工作库），保存时试运行写入工作库，否则入库
 */
public class PersistProxy {
    public static final PersistProxy instance = new PersistProxy();

    private PersistProxy() {
    }

    /** 预加载本次导入维度的成员缓存 */
    public void preInitData() {
        // Creating the holder's cache instance is the preload; later cache() calls reuse it until
        // clearBatchCache drops it.
        ImportContextHolder.getOrCreateBatchDbCacheInstance();
    }

    private BatchDbCache cache() {
        return ImportContextHolder.getOrCreateBatchDbCacheInstance();
    }

    /** 按 id 取成员；isFromDb 时直接读库 */
    public DynamicObject getById(long id, boolean isFromDb) {
        if (isFromDb) {
            return BusinessDataServiceHelper.loadSingle(id, ImportContextHolder.getEntityName());
        }
        // In a dry run the work store comes before the cache, so members changed earlier in the
        // run are read back as changed.
        if (ImportContextHolder.isDryRun() && CacheStoreManager.get(id) != null) {
            return CacheStoreManager.get(id);
        }
        // A cache miss loads the member from the database by id and entity name.
        return cache().getByIdFromCache(id).orElseGet(() -> BusinessDataServiceHelper.loadSingle(id, ImportContextHolder.getEntityName()));
    }

    /** 同编码的非共享成员 */
    public Optional<DynamicObject> getNonShareMember(String number, boolean isFromDb) {
        // findFirst returns the first match: cache members come before dry-run work-store members.
        return listByNumber(number, isFromDb).stream()
                .filter(x -> !ImportHelper.isShareType(String.valueOf(x.get("storagetype")))).findFirst();
    }

    /** 指定上级下同编码的共享成员 */
    public Optional<DynamicObject> getEditableShareMember(String number, String parentNumber) {
        return listByNumber(number, false).stream()
                .filter(x -> ImportHelper.isShareType(String.valueOf(x.get("storagetype"))))
                .filter(x -> {
                    long parentId = ImportHelper.getBaseDataIdCompatible(x, "parent");
                    // Each candidate's parent is looked up by id through getById, so in a dry run
                    // it may come from the work store. A candidate with no parent, id 0, is
                    // dropped.
                    return parentId > 0 && parentNumber.equals(getById(parentId, false).getString("number"));
                }).findFirst();
    }

    public List<DynamicObject> listMemberByFilter(Predicate<DynamicObject> filter) {
        List<DynamicObject> all = new ArrayList<>(cache().getAllFromCache());
        if (ImportContextHolder.isDryRun()) {
            // Work-store members are added only in a dry run, after the cached ones.
            all.addAll(CacheStoreManager.listAll());
        }
        return all.stream().filter(filter).collect(Collectors.toList());
    }

    /** 新增成员：成员树及基础成员 */
    public void batchSave(List<PersistEntry> entries) {
        List<DynamicObject> trees = entries.stream().map(PersistEntry::getMemberTreeDy).collect(Collectors.toList());
        // A dry run stores only the tree objects; base member objects are not kept.
        if (ImportContextHolder.isDryRun()) {
            CacheStoreManager.store(trees);
            return;
        }
        // Null base members are skipped, and base members are saved before the tree objects.
        DynamicObject[] members = entries.stream().map(PersistEntry::getMemberDy).filter(x -> x != null).toArray(DynamicObject[]::new);
        if (members.length > 0) {
            SaveServiceHelper.save(members);
        }
        SaveServiceHelper.save(trees.toArray(new DynamicObject[0]));
    }

    public void batchSaveOrUpdate(List<DynamicObject> members) {
        if (ImportContextHolder.isDryRun()) {
            CacheStoreManager.store(members);
            return;
        }
        SaveServiceHelper.save(members.toArray(new DynamicObject[0]));
    }

    /** 按有无下级重算成员的末级标识，仅保存变化的成员 */
    public void syncMemberNodeIsLeaf() {
        List<DynamicObject> changed = new ArrayList<>(16);
        for (DynamicObject member : listMemberByFilter(x -> true)) {
            // A member is a leaf when no cached member and no work-store member has its id as
            // parent. The work store is checked in every mode, not only in a dry run.
            boolean isLeaf = cache().getByParentIdFromCache(member.getLong("id")).isEmpty()
                    && CacheStoreManager.listAll().stream().noneMatch(x -> ImportHelper.getBaseDataIdCompatible(x, "parent") == member.getLong("id"));
            // Only changed flags are saved. For example, a former leaf that gained a child flips
            // to false and is written.
            if (member.getBoolean("isleaf") != isLeaf) {
                member.set("isleaf", isLeaf);
                changed.add(member);
            }
        }
        if (!changed.isEmpty()) {
            batchSaveOrUpdate(changed);
        }
    }

    private List<DynamicObject> listByNumber(String number, boolean isFromDb) {
        List<DynamicObject> result = new ArrayList<>(4);
        if (isFromDb) {
            // The database path filters by model, dimension and number, loading the fields that
            // selectFields picks for the import mode.
            QFilter filter = new QFilter("model", "=", ImportContextHolder.getModelId())
                    .and("dimension", "=", ImportContextHolder.getDimensionId()).and("number", "=", number);
            for (DynamicObject dy : BusinessDataServiceHelper.load(ImportContextHolder.getEntityName(),
                    PersistentHelper.selectFields(ImportContextHolder.getEntityName(), ImportContextHolder.getImportType()), filter.toArray())) {
                result.add(dy);
            }
            return result;
        }
        result.addAll(cache().getByNumberFromCache(number));
        if (ImportContextHolder.isDryRun()) {
            // In a dry run, work-store members with the same number are appended after the cache
            // matches.
            CacheStoreManager.listAll().stream().filter(x -> number.equals(x.getString("number"))).forEach(result::add);
        }
        return result;
    }
}
