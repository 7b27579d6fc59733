/*
 * Caches the members of the current import's model and dimension in memory, in four maps: by id,
 * by number, by parent id and by parent number. Each inner map is keyed by member id. Construction
 * loads every matching member of the entity named in ImportContextHolder and attaches its shield
 * rule and, for account members, its scale before indexing it. Adds, updates and deletes keep the
 * four maps consistent by taking a member out of its old number and parent buckets before placing
 * it under new ones. Lookups return unmodifiable snapshot lists, or an empty list when the key is
 * absent.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.persist;

import com.google.common.base.Predicate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.computing.util.BatchProcessHelper;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportContextHolder;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportHelper;

public class BatchDbCache {

	/**
	 * Set once the initial load finishes; each getter calls initCache while it is false.
	 */
	private boolean _isCacheInited = false;

	private Map<Long, DynamicObject> idIndex;

	/**
	 * Number maps to an inner map keyed by member id, so several members with the same number can
	 * coexist.
	 */
	private Map<String, Map<Long, DynamicObject>> numberIndex;

	/**
	 * Parent id maps to that parent's children, keyed by child id; only members with a parent id
	 * above 0 are entered.
	 */
	private Map<Long, Map<Long, DynamicObject>> parentIdIndex;

	/**
	 * Parent number maps to the children of parents with that number, keyed by child id.
	 */
	private Map<String, Map<Long, DynamicObject>> parentNumberIndex;

	/**
	 * 初始化缓存
	 */
	public BatchDbCache() {
		// The synchronized wrappers make each individual get, put and remove call thread-safe.
		idIndex = Collections.synchronizedMap(new HashMap<>(16));
		numberIndex = Collections.synchronizedMap(new HashMap<>(16));
		parentIdIndex = Collections.synchronizedMap(new HashMap<>(16));
		parentNumberIndex = Collections.synchronizedMap(new HashMap<>(16));

		// The load runs eagerly, so ImportContextHolder must already hold the model id, dimension
		// id, entity name and import type when an instance is created.
		initCache();
	}

	/**
	 * Only the maps are emptied; _isCacheInited stays true. Later getters therefore do not reload
	 * and return empty results until members are added again.
	 */
	public void clearCurrentBatchDBCache() {
		idIndex.clear();
		numberIndex.clear();
		parentIdIndex.clear();
		parentNumberIndex.clear();

	}
	
	/**
	 * Synchronized and guarded by the flag, so the database load happens at most once per
	 * instance.
	 */
	private synchronized void initCache() {
		if ( _isCacheInited) {
			return;
		}

		QFBuilder qfBuilder = new QFBuilder();
		qfBuilder.add("model.id", "=", ImportContextHolder.getModelId());
		qfBuilder.add("dimension.id", "=", ImportContextHolder.getDimensionId());
		
		//查询指定模型指定维度下的全量数据
		DynamicObject[] entities = BusinessDataServiceHelper.load(ImportContextHolder.getEntityName(),
				PersistentHelper.selectFields(ImportContextHolder.getEntityName(), ImportContextHolder.getImportType()), qfBuilder.toArray());
		// A null load result is treated as no members.
		if (Objects.isNull(entities)) {
			entities = new DynamicObject[0];
		}
		// Must run before indexing, because it sets shielddim and accountscale on the same objects
		// that go into the maps.
		queryShieldAndScale(entities);// 设置屏蔽规则及科目精度
		
		for (int i = 0; i < entities.length; i++) {
			DynamicObject memberDy = entities[i];
			addOrUpdateMember(memberDy);
		}

		_isCacheInited = true;
	}

	private void queryShieldAndScale(DynamicObject[] entities) {
		// 屏蔽规则
		Set<Long> ids = Arrays.stream(entities).map(x -> x.getLong("id")).collect(Collectors.toSet());
		QFBuilder qfShields = new QFBuilder("member", "in", ids);
		// A single query fetches the shield rules for all loaded member ids.
		DynamicObject[] shields = BusinessDataServiceHelper.load("bcm_aggshieldruledis", "member, rule.rule",
				qfShields.toArray());
		// 科目精度
		DynamicObject[] scalses = null;
		// Scales are looked up only for the account member tree entity, by account number within
		// the current model.
		if ("bcm_accountmembertree".equals(ImportContextHolder.getEntityName())) {
			Set<String> numbers = Arrays.stream(entities).map(x -> x.getString("number")).collect(Collectors.toSet());
			QFBuilder qfScale = new QFBuilder("model", "=", ImportContextHolder.getModelId());
			qfScale.and(new QFBuilder("accountnumber", "in", numbers));
			scalses = BusinessDataServiceHelper.load("bcm_accountscale", "accountnumber, scale",
					qfScale.toArray());
		}
			
		Map<Long, String> shieldMap = null;
		if (shields != null ) {
			// Collectors.toMap throws IllegalStateException if two rows share a key, here a member
			// id or an account number.
			shieldMap = Arrays.stream(shields).collect(Collectors.toMap(x -> x.getLong("member"), x -> x.getString("rule.rule")));			
		}
		Map<String, String> scalseMap = null;
		if (scalses != null ) {
			scalseMap = Arrays.stream(scalses).collect(Collectors.toMap(x -> x.getString("accountnumber"), x -> x.getString("scale")));
		}	
		for (int i = 0; i < entities.length; i++) {
			DynamicObject entity = entities[i];
			long id = entity.getLong("id");
			String number = entity.getString("number");
			// Values are set only where a rule or scale exists, so other members keep whatever the
			// load gave them.
			if(shieldMap != null && shieldMap.get(id) != null) {
				entity.set("shielddim", shieldMap.get(id));
			}
			if(scalseMap != null &&  scalseMap.get(number) != null) {
				entity.set("accountscale", scalseMap.get(number));
			}
		}
	
		
	}

	/**
	 * Reindexes one member. The old cached object is fetched by id first so its old number and
	 * parent buckets can be cleaned. Example: cached member 5 with number A and parent 1, recached
	 * with number B and parent 2, is removed from numberIndex[A], parentIdIndex[1] and the bucket
	 * of parent 1's number, then added under B, 2 and parent 2's number.
	 */
	private void addOrUpdateMember(DynamicObject memberDy) {

		if(Objects.isNull(memberDy)){

			throw new IllegalArgumentException("param memberDy is null");
		}

		if (memberDy != null) {

			long memberId = memberDy.getLong("id");
			// Ids must be positive; 0 and negative ids are rejected.
			if (memberId <= 0) {

				throw new IllegalArgumentException("memberDy is invalid: id need exceed 0");
			}

			String memberNumber = memberDy.getString("number");
			Predicate<DynamicObject> isSameMember = x -> Long.valueOf(x.getLong("id")).equals(memberId);

			// 根据ID添加
			Optional<DynamicObject> existingCacheMem = Optional.ofNullable(idIndex.get(memberId));
			// The replacement is put after the old entry was read, so the old object is still
			// available for the cleanup below.
			idIndex.put(memberId, memberDy);

			// 根据编码添加
			if (Objects.isNull(numberIndex.get(memberNumber))) {
				numberIndex.put(memberNumber, Collections.synchronizedMap(new HashMap<>(1)));
			}
			if (existingCacheMem.isPresent()) {
				String existingNumber = existingCacheMem.get().getString("number");
				numberIndex.get(existingNumber).remove(memberId);
			}
			numberIndex.get(memberNumber)
					.put(memberId, memberDy);
			long parentId = ImportHelper.getBaseDataIdCompatible(memberDy, "parent");
			if (existingCacheMem.isPresent()) {
				long existingParentId = ImportHelper.getBaseDataIdCompatible(existingCacheMem.get(), "parent");
				if (existingParentId > 0) {
					parentIdIndex.get(existingParentId).remove(memberId);
					// The old parent's number is read from idIndex, so that parent must be cached.
					String existingParentNum = idIndex.get(existingParentId).getString("number");
					parentNumberIndex.get(existingParentNum).remove(memberId);
				}
			}
			if (parentId > 0) {
				
				// 根据父成员ID添加
				if (Objects.isNull(parentIdIndex.get(parentId))) {
					parentIdIndex.put(parentId, Collections.synchronizedMap(new HashMap<>(4)));
				}
				parentIdIndex.get(parentId)
						.put(memberId, memberDy);

				// 根据父成员编码添加
				Object parent = memberDy.get("parent");
				String parentNumber = null;
				// The parent may be a loaded object or a raw Long id; in the id case the parent's
				// number comes from idIndex, so the parent must already be cached.
				if (parent instanceof DynamicObject) {
					parentNumber = ((DynamicObject) parent).getString("number");
				} else {
					parentNumber = idIndex.get(((Long) parent)).getString("number");
				}
				if (Objects.isNull(parentNumberIndex.get(parentNumber))) {
					parentNumberIndex.put(parentNumber, Collections.synchronizedMap(new HashMap<>(4)));
				}
				parentNumberIndex.get(parentNumber)
						.put(memberId, memberDy);
			}

		}

	}

	/**
	 * Ids not in the cache are ignored. Children of a deleted member stay indexed under its id and
	 * number.
	 */
	public synchronized void deleteMember(Collection<Long> ids) {

		if(CollectionUtils.isEmpty(ids)){

			return;
		}
		ids.stream().forEach(id->{

			DynamicObject member = idIndex.remove(id);
			if(Objects.nonNull(member)){

				Predicate<DynamicObject> isSameMember = item->Long.valueOf(item.getLong("id")).equals(id);
				// 根据编码删除
				String existingNumber = member.getString("number");
				numberIndex.get(existingNumber)
						.remove(id);
				
				// 根据父成员ID删除
				long parentId = ImportHelper.getBaseDataIdCompatible(member, "parent");
				if (parentId > 0) {
					parentIdIndex.get(parentId)
							.remove(id);
					
					// 根据父成员编码删除
					Object parent = member.get("parent");
					// The parent number comes from the parent object when loaded, otherwise from
					// the cached parent.
					String existingParentNum = parent instanceof DynamicObject
							? ((DynamicObject) parent).getString("number")
							: idIndex.get(parentId).getString("number");
					parentNumberIndex.get(existingParentNum)
							.remove(id);
				}
			}

		});
	}

	@Deprecated
	public synchronized void updateMemberById(Long[] ids) {

		if(Objects.isNull(ids) || ids.length == 0){

			return;
		}

		String entityName = ImportContextHolder.getEntityName();
		DynamicObject[] entities = BusinessDataServiceHelper.load(entityName,
				PersistentHelper.selectFields(entityName, ImportContextHolder.getImportType()),
				new QFilter("id", "in", ids).toArray());
		// Writes into the instance returned by ImportContextHolder rather than explicitly into
		// this one.
		ImportContextHolder.getOrCreateBatchDbCacheInstance().addOrUpdateBatchMember(entities);
	}

	public synchronized void updateMembers(List<DynamicObject> entities) {

		if(CollectionUtils.isEmpty(entities)){

			return;
		}
		// Like updateMemberById, this writes through the holder's cache instance.
		ImportContextHolder.getOrCreateBatchDbCacheInstance().addOrUpdateBatchMember(entities);
	}

	public void addOrUpdateBatchMember(List<DynamicObject> members) {

		// Splits the members into sub-lists through BatchProcessHelper and indexes each member.
		// The callback returns an empty list because it only changes the cache.
		BatchProcessHelper.batchHandle(members, 800, 600, (subMemList)->{

			subMemList.stream().forEach(x->{

				Long id = x.getLong("id");
				// Each member needs a non-null positive id and a non-empty number from
				// ImportHelper.getNumber, or an IllegalArgumentException is thrown.
				boolean expression = Objects.nonNull(id)
						&& id > 0;
				if(!expression){
					throw new IllegalArgumentException("member id is null or id is 0");
				}
				String number = ImportHelper.getNumber(x);
				if(StringUtils.isEmpty(number)){
					throw new IllegalArgumentException("member number is null or empty");
				}

				addOrUpdateMember(x);
			});
			return Collections.EMPTY_LIST;
		},100, BatchProcessHelper.Scene.CPU);
	}
	
	public void addOrUpdateBatchMember(DynamicObject[] members) {
		// Wraps the array as a list and delegates to the list overload.
		addOrUpdateBatchMember(Arrays.asList(members));
	}

	public Optional<DynamicObject> getByIdFromCache(Long memberId) {
		if( !isCacheInited()){
			initCache();
		}
		if(Objects.isNull(memberId)){
			// A null id becomes 0. Indexed ids are always above 0, so the result is empty.
			memberId = 0L;
		}
		return Optional.ofNullable(idIndex.get(memberId));
	}
	
	public List<DynamicObject> getByNumberFromCache(String memberNumber) {
		if( !isCacheInited()){
			initCache();
		}
		if(Objects.isNull(memberNumber)){
			memberNumber = "";
		}
		if(Objects.nonNull(numberIndex.get(memberNumber))){
			return Collections.unmodifiableList(new ArrayList<DynamicObject>(numberIndex.get(memberNumber).values()));
		}
		return Collections.EMPTY_LIST;
	}

	public List<DynamicObject> getByParentIdFromCache(Long parentId) {
		if( !isCacheInited()){
			initCache();
		}
		if(Objects.isNull(parentId)){
			// A null parent becomes 0. Members are indexed by parent only when the parent id is
			// above 0, so this yields the empty list.
			parentId = 0L;
		}
		if(Objects.nonNull(parentIdIndex.get(parentId))){
			return Collections.unmodifiableList(new ArrayList<DynamicObject>(parentIdIndex.get(parentId).values()));
		}
		return Collections.EMPTY_LIST;
	}

	public List<DynamicObject> getByParentNumberFromCache(String parentNumber) {
		if( !isCacheInited()){
			initCache();
		}
		if(Objects.isNull(parentNumber)){
			parentNumber = "";
		}
		if(Objects.nonNull(parentNumberIndex.get(parentNumber))){
			return Collections.unmodifiableList(new ArrayList<DynamicObject>(parentNumberIndex.get(parentNumber).values()));
		}
		return Collections.EMPTY_LIST;
	}
	
	public List<DynamicObject> getAllFromCache() {
		if( !isCacheInited()){
			initCache();
		}
		List<DynamicObject> objs = new ArrayList<>(16);
		// A snapshot of every cached member taken from the id index.
		objs.addAll(idIndex.values());
		return Collections.unmodifiableList(objs);
	}
	public Set<String> getAllNumbers() {
		// Returns the live key set, not a copy, and does not trigger initCache. A number can
		// remain here with an empty inner map after its members were moved or deleted.
		return numberIndex.keySet();
	}

	private boolean isCacheInited(){
		
		return _isCacheInited;
	}

}
