/*
 * Grants, checks, deletes and lists users' function permissions on models. Most of the work reads
 * and writes perm_userperm records through the platform's BusinessDataServiceHelper,
 * PermissionServiceHelper and DeleteServiceHelper. Grants either merge entity and permission-item
 * rows into a user's perm_userperm entry, or pass an app-to-entity-to-items map to
 * userDirectAssignPerm. Queries take the current request user's perm_userperm rows, map page
 * entity numbers through getConnectPermEntity, and then narrow bcm_model or fidm_model by
 * ReportType for each application. getRoleModel keeps its results in a per-request ThreadCache
 * map, so repeated calls in one request get the same set object back. checkPerm turns an operation
 * key into an entity and item pair and throws KDBizException when the check returns 0 and the user
 * has no root permission on the model.
 */
package kd.fi.bcm.business.serviceHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.AppMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermDimObjResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.permission.cache.BcmPermSingleModel;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;

import org.apache.commons.collections.CollectionUtils;

/**
 * @Desc 功能权限处理
 */
public class BcmFunPermissionHelper {

	/**
	 *
	 * @param modelId
	 * @param entityPermItemMap
	 * @param userId
	 * @return
	 */
	public static boolean addPermByModel(String modelId, Map<String, List<String>> entityPermItemMap, String userId){

		// Only ids are loaded here to find this user's header for the model; the first match is
		// then loaded in full so its entry rows can be edited. modelId and userId must parse as
		// longs, or Long.valueOf throws NumberFormatException.
		DynamicObject[] old = BusinessDataServiceHelper.load("perm_userperm", "id",new QFilter[]{
				new QFilter("org","=",Long.valueOf(modelId)),
				new QFilter("user","=",Long.valueOf(userId))
		});
		DynamicObject userPermObj = null;
		if(old != null && old.length > 0) {
			String id = old[0].getString("id");
			userPermObj = BusinessDataServiceHelper.loadSingle(id, "perm_userperm");
		}else {
			// With no header yet, a new one is built with org and user set from the string ids,
			// and then filled with rows below.
			userPermObj = BusinessDataServiceHelper.newDynamicObject("perm_userperm");
			userPermObj.set("org",modelId);
			userPermObj.set("user", userId);
		}

		DynamicObjectCollection userPermEntry = userPermObj.getDynamicObjectCollection("entryentity");
		for(Map.Entry<String, List<String>> entry : entityPermItemMap.entrySet()){
			// A copy is made so removals do not change the caller's lists. Each matching existing
			// row removes one occurrence, so duplicate items in the input leave extra copies to be
			// added.
			List<String> pitems = new ArrayList<>(entry.getValue());
			// Existing rows remove their items from pitems, and the scan stops early once none are
			// left. Example: items [a,b,c] for entity X, where a row already holds X with b, adds
			// new rows for a and c only.
			for(int i=0; i< userPermEntry.size(); i++) {
				DynamicObject dynamicObject = userPermEntry.get(i);
				if(entry.getKey().equals(dynamicObject.getString("entitytype.id"))
						&& pitems.contains(dynamicObject.getString("permitem.id"))) {
					pitems.remove(pitems.indexOf(dynamicObject.getString("permitem.id")));
					if(pitems.size()== 0) {
						break;
					}
				}
			}
			for(String permitemId : pitems) {
				DynamicObject newRow = new DynamicObject(userPermEntry.getDynamicObjectType());
				newRow.set("entitytype", entry.getKey());
				newRow.set("permitem", permitemId);
				// Every row added by this method gets control mode "10".
				newRow.set("controlmode", "10");
				userPermEntry.add(newRow);
			}
		}
		// The header and all rows added above are saved in one call. The method always returns
		// true, so a failure can only come out as an exception from the save.
		SaveServiceHelper.save(new DynamicObject[]{userPermObj});
		return true;
	}

	/**
	 * 按模型所属应用为用户新增全部权限
	 * @param userId
	 * @param modelId
	 */
	public static void addRootPermByUser(String modelId, String userId) {
		// 新增用户权限
		ApplicationTypeEnum app = ModelServiceHelper.getModelApp(Long.parseLong(modelId));
		// The application comes from the model itself through ModelServiceHelper.getModelApp.
		addAllRootPermByUser(modelId, userId, app);
	}


	/**
	 * This overload fixes the permission dimension type to DIM_BCM_MODEL.
	 */
	public static void addAllRootPermByUser(String modelId, String userId, ApplicationTypeEnum app) {
		addAllRootPermByUser(modelId, userId, app, "DIM_BCM_MODEL");
	}

	public static void addAllRootPermByUser(String modelId, String userId, ApplicationTypeEnum app, String permType) {
		// 新增用户权限
		Map<String, List<String>> map = BcmPermSingleModel.getInstance().getPermbyentity();
		String[] entities = new String[map.size()];
		map.keySet().toArray(entities);

		// The full entity-to-items map from BcmPermSingleModel is granted under the app's id. For
		// CM it is also granted under the RPT app's id, so the same items hold in the report app
		// as well.
		Map<String, Map<String, List<String>>> appEntityPermItemMap = new HashMap<>();
		appEntityPermItemMap.put(AppMetadataCache.getAppInfo(app.getAppnum()).getId(),map);
		if (ApplicationTypeEnum.CM == app) {
			appEntityPermItemMap.put(AppMetadataCache.getAppInfo(ApplicationTypeEnum.RPT.getAppnum()).getId(),map);
		}
		// The ids are strings that must parse as longs. The map is handed to the platform as one
		// direct assignment for this user on this model.
		PermissionServiceHelper.userDirectAssignPerm(Long.valueOf(userId), permType,
				Long.valueOf(modelId), appEntityPermItemMap, true);
	}

	/**
	 * 作用：给拥有个别报表权限的用户增加公有体时新建公有体控制全部报表权限
	 * @param modelId
	 */
	public static void addQueryRootPermByUser(String modelId, ApplicationTypeEnum app){

		// The users come from the "rpt" app. When there are none, the method throws a
		// KDBizException and assigns nothing.
		Set<Long> userIds = PermissionServiceHelper.getAppUser(AppMetadataCache.getAppInfo("rpt").getId());
		if (userIds == null || userIds.size() == 0 )
			throw new KDBizException(ResManager.loadKDString("没有用户存在个别报表权限，新增公有体系失败。", "BcmFunPermissionHelper_0", "fi-bcm-business", new Object[0]));

		Map<String, List<String>> map = BcmPermSingleModel.getInstance().getPermbyentity();
		Map<String, List<String>> permQueryMap = map;
		String[] entities = new String[permQueryMap.size()];
		map.keySet().toArray(entities);

		Map<String, Map<String, List<String>>> appEntityPermItemMap = new HashMap<>();
		appEntityPermItemMap.put(AppMetadataCache.getAppInfo(app.getAppnum()).getId(), permQueryMap);
		// Each of those users gets the full entity-to-item map on this model, under the given
		// app's id, with dimension type DIM_BCM_MODEL.
		for (Long userId : userIds) {
			PermissionServiceHelper.userDirectAssignPerm(userId, "DIM_BCM_MODEL",
					Long.valueOf(modelId), appEntityPermItemMap, true);
		}
	}

	/**
	 * 判断当前用户在模型下是否有指定实体的权限
	 * @param memberModel
	 * @return
	 */
	@Deprecated
	public static boolean isHasPermByUserPageModel(Object modelId, String memberModel) {
		// Returns true when the current user has any perm_userperm row for this model whose entry
		// entity type equals memberModel; permission items are not checked.
		QFilter filter1 = new QFilter("user.id", "=", LongUtil.toLong(RequestContext.get().getUserId()));
		QFilter filter2 = new QFilter("org.id", "=", modelId);
		QFilter filter3 = new QFilter("entryentity.entitytype", "=", memberModel);
		return QueryServiceHelper.exists("perm_userperm", new QFilter[]{filter1,filter2,filter3});
	}

	public static boolean isHasModelFuncPermToPage(long modelId, String formId){
		// The question is always put to the CM app, for page formId and a fixed permission item
		// id. It is true when the user holds all dimension objects, or when modelId is among the
		// returned ones.
		String appid = AppMetadataCache.getAppInfo(ApplicationTypeEnum.CM.getAppnum()).getId();
		HasPermDimObjResult hasPermDimObjs = PermissionServiceHelper.getHasPermDimObjs(LongUtil.toLong(RequestContext.get().getUserId()), appid, formId,
				"47150e89000000ac");
		if( hasPermDimObjs.hasAllDimObjPerm())
			return true;
		if( !CollectionUtils.isEmpty(hasPermDimObjs.getHasPermDimObjs())
				&& hasPermDimObjs.getHasPermDimObjs().contains(modelId) ) {
			return true;
		}
		return false ;
	}

	/**
	 * Deletes every perm_userperm record of the model, whatever its dimtype, and returns the count
	 * from DeleteServiceHelper.
	 */
	public static int delPermBymodelId(Long modelId) {
		QFilter qcf = new QFilter("org", "=", modelId);
		QFilter[] qFilters = new QFilter[] { qcf };
		return DeleteServiceHelper.delete("perm_userperm", qFilters);
	}

	public static void dmDeletePermByModelId(Long modelId, String apptype){
		// The column list decides which delete path runs. The app id starts at one fixed value and
		// switches to another only when apptype equals FAR's app number.
		List<String> allColuns = DB.getColumnNames(DBRoute.basedata, "t_perm_userpermdetail");
		String appid = "2IFNVZ0SS0W4";
		if (ApplicationTypeEnum.FAR.getAppnum().equals(apptype)) {
			appid ="2K++OWYYMS5J";
		}
		if (allColuns.contains("fdimid")) {
			// 直接sql删除
			String deleteSQL = "delete from t_perm_userpermdetail where fdimid =" + modelId +" and fbizappid = '" + appid+"'";
			DB.execute(DBRoute.basedata, deleteSQL);
		} else {
			// Without that column, the method looks up one DIM_DM_MODEL header for the model and
			// deletes its detail rows for the app. If no header is found, nothing is deleted.
			QFBuilder qfBuilder = new QFBuilder();
			qfBuilder.add(new QFilter("org", "=", modelId));
			qfBuilder.add(new QFilter("dimtype", "=", "DIM_DM_MODEL"));
			String selectField = "id";
			DynamicObject userPerm =QueryServiceHelper.queryOne("perm_userperm",selectField, qfBuilder.toArray());
			if (userPerm != null) {
				String permId = userPerm.getString("id");
				// 拼接 SQL 语句
				String deleSQL = "delete from t_perm_userpermdetail where fid ='" + permId +"' and fbizappid = '"+appid+"'";
				DB.execute(DBRoute.basedata, deleSQL);
			}
		}
	}

	public static int delPermUserRoleByModelId(Long modelId) {
		QFilter orgFilter = new QFilter("org", "=", modelId);
		// Role rows are matched by dimtype "bcm_model", while the user-permission deletes below
		// use "DIM_BCM_MODEL" or "DIM_DM_MODEL".
		QFilter dimtypeFilter = new QFilter("dimtype", "=", "bcm_model");
		QFilter[] qFilters = new QFilter[] { orgFilter, dimtypeFilter };
		return DeleteServiceHelper.delete("perm_userrole", qFilters);
	}

	public static int delPermUserByModelId(Long modelId) {
		QFilter orgFilter = new QFilter("org", "=", modelId);
		QFilter dimtypeFilter = new QFilter("dimtype", "=", "DIM_BCM_MODEL");
		QFilter[] qFilters = new QFilter[] { orgFilter, dimtypeFilter };
		return DeleteServiceHelper.delete("perm_userperm", qFilters);
	}

	public static int delDmPermUserByModelId(Long modelId) {
		QFilter orgFilter = new QFilter("org", "=", modelId);
		QFilter dimtypeFilter = new QFilter("dimtype", "=", "DIM_DM_MODEL");
		QFilter[] qFilters = new QFilter[] { orgFilter, dimtypeFilter };
		return DeleteServiceHelper.delete("perm_userperm", qFilters);
	}

	public static int delPermByUser(Long modelId, List<Long> userids) {
		return delPermByUser(modelId, userids, null);
	}

	/**
	 * The dimtype filter is added only for DIM_DM_MODEL. Any other value, null included, deletes
	 * every row of the listed users on the model whatever its dimtype.
	 */
	public static int delPermByUser(Long modelId, List<Long> userids, String permType) {
		QFilter qcf = new QFilter("org", "=", modelId);
		QFilter qcf2 = new QFilter("user", "in", userids);
		QFilter[] qFilters;
		if (Objects.equals(permType, "DIM_DM_MODEL")) {
			QFilter qcf3 = new QFilter("dimtype", "=", permType);
			qFilters = new QFilter[] { qcf, qcf2, qcf3 };
		} else {
			qFilters = new QFilter[] { qcf, qcf2 };
		}

		return DeleteServiceHelper.delete("perm_userperm", qFilters);
	}


	/**
	 * Returns the distinct model ids (org_id) of the perm_userperm rows matching filters, read
	 * through the cache. No match gives an empty set.
	 */
	public static Set<Long> getAllHasPermModel(QFilter[] filters){
		Set<Long> sets = new HashSet<>();
		Collection<DynamicObject> dys = BusinessDataServiceHelper.loadFromCache("perm_userperm","org",filters).values();
		if( dys.size() > 0 ) {
			for(DynamicObject dy : dys){
				sets.add(dy.getLong("org_id"));
			}
		}
		return sets;
	}

	/**
	 * 判断是否存在当前用户有指定实体权限的模型
	 * @param entity
	 * @param application
	 * @return
	 */
	public static boolean getEntityMetadataPerm(String entity, ApplicationTypeEnum application) {
		return QueryServiceHelper.exists("bcm_model", getEntityQF(entity, application));
	}

	/**
	 * Returns two filters. The first keeps models where the current user has rows for the mapped
	 * entity; the second picks ReportType for the app, and is "!= -1" when no case matches.
	 * Example: CM gives ReportType "1", and BGBD gives "9", "4" or "7". For FIDM the second
	 * element is null.
	 */
	private static QFilter[] getEntityQF(String entity, ApplicationTypeEnum application) {
		entity = getConnectPermEntity(entity);
		QFilter filter = new QFilter("user.id", "=", Long.valueOf(RequestContext.get().getUserId()));
		QFilter filter2 = new QFilter("entryentity.entitytype", "=", entity);
		
		// For these card entities the entity-type filter becomes the always-true "1 = 1", so any
		// permission row of the user on a model counts.
		if ("bcm_card_myvalue".equals(entity) || "report_card_myvalue".equals(entity)
				|| "report_card_financialdata".equals(entity)) {
			filter2 = new QFilter("1", "=", 1);
		}
		
		Set<Long> set = getAllHasPermModel(new QFilter[]{filter,filter2});
		QFilter filter1 = new QFilter("id","in",set);
		QFilter qcf = new QFilter("ReportType", "!=", "-1");
		switch (application) {
			case CM:
				qcf = new QFilter("ReportType", "=", "1");
				break;
			case RPT:
				qcf = getRptAdminModelQFilter();
				break;
			case EB:
				qcf = new QFilter("ReportType", "=", "4");
				break;
			case BGMD:
			case BGM:
				qcf = new QFilter("ReportType", "=", "7");
				break;
			case BGBD:
				qcf = new QFilter("ReportType", "=", "9");
				qcf.or("ReportType", "=", "4")
						.or("ReportType", "=", "7");
				break;
			case FIDM:
				qcf = null;
				break;
			default:
				break;
		}
		return new QFilter[] { filter1, qcf };
	}

	/**
	 * Same user and entity model lookup as above, but with no ReportType filter, giving a single
	 * id-in filter.
	 */
	private static QFilter getEntityQF(String entity) {
		entity = getConnectPermEntity(entity);
		QFilter filter = new QFilter("user.id", "=", Long.valueOf(RequestContext.get().getUserId()));
		QFilter filter2 = new QFilter("entryentity.entitytype", "=", entity);
		if ("bcm_card_myvalue".equals(entity) || "report_card_myvalue".equals(entity)
				|| "report_card_financialdata".equals(entity)) {
			filter2 = new QFilter("1", "=", 1);
		}

		Set<Long> set = getAllHasPermModel(new QFilter[]{filter,filter2});
		return new QFilter("id","in",set);
	}


	/**
	 * 获取当前用户有指定实体权限的模型
	 * @param entity
	 * @param application
	 * @return
	 */
	public static Set<Long> getEffectiveByPermModel(String entity,ApplicationTypeEnum application) {
		// FIDM models live in fidm_model, queried with the same filters, whose ReportType slot is
		// null for FIDM.
		if(ApplicationTypeEnum.isFIDM(application)){
			// 财务体系查询fidm_model
			Collection<DynamicObject> dys = BusinessDataServiceHelper.loadFromCache("fidm_model", "id", getEntityQF(entity,application)).values();
			return dys.stream().map(e->e.getLong("id")).collect(Collectors.toSet());
		}else {
			Collection<DynamicObject> dys = BusinessDataServiceHelper.loadFromCache("bcm_model", "id", getEntityQF(entity,application)).values();
			return dys.stream().map(e->e.getLong("id")).collect(Collectors.toSet());
		}
	}

	/**
	 * 按应用类型分组获取当前用户有指定实体权限的模型
	 * @param entity
	 * @return
	 */
	public static Map<ApplicationTypeEnum, Set<Long>> getEffectiveByPermModel(String entity) {
		// All three keys CM, RPT and PUB are always present, possibly with empty sets. Models
		// whose reporttype matches none of their OIndex values are left out.
		QFilter permModelFilter = getEntityQF(entity);
		Collection<DynamicObject> dys = BusinessDataServiceHelper.loadFromCache("bcm_model", "id,reporttype", new QFilter[]{permModelFilter}).values();
		Map<ApplicationTypeEnum, Set<Long>> app2Sets = new HashMap<>(16);
		app2Sets.put(ApplicationTypeEnum.CM, new HashSet<>(16));
		app2Sets.put(ApplicationTypeEnum.RPT, new HashSet<>(16));
		app2Sets.put(ApplicationTypeEnum.PUB, new HashSet<>(16));
		for (DynamicObject dy : dys) {
			if (dy.getString("reporttype").equals(ApplicationTypeEnum.CM.getOIndex())) {
				app2Sets.get(ApplicationTypeEnum.CM).add(dy.getLong("id"));
				continue;
			}
			if (dy.getString("reporttype").equals(ApplicationTypeEnum.RPT.getOIndex())) {
				app2Sets.get(ApplicationTypeEnum.RPT).add(dy.getLong("id"));
				continue;
			}
			if (dy.getString("reporttype").equals(ApplicationTypeEnum.PUB.getOIndex())) {
				app2Sets.get(ApplicationTypeEnum.PUB).add(dy.getLong("id"));
				continue;
			}
		}
		return app2Sets;
	}

	/**
	 * 获取当前用户在指定应用下有权限的模型
	 * @param application
	 * @return
	 */
	public static Set<Long> getSuperUserByPermModel( ApplicationTypeEnum application) {
		// Starts from every model where the current user has any perm_userperm row. retainAll then
		// changes that set in place to the models allowed by
		// MemberPermHelper.getLimitedModelListByUser.
		QFilter filter = new QFilter("user.id", "=",  RequestContext.get().getCurrUserId());
		Set<Long> set = getAllHasPermModel(new QFilter[]{filter});
		Set<Long> limitModel = MemberPermHelper.getLimitedModelListByUser();
		set.retainAll(limitModel);
		QFilter filter1 = new QFilter("id","in",set);
		// By default the model's ReportType must equal the app's OIndex; RPT, BGM and BGBD replace
		// this below.
		QFilter qcf = new QFilter("ReportType", "=", application.getOIndex());
		switch (application) {
		case RPT:
			qcf = getRptAdminModelQFilter();
			break;
		case BGM:
			qcf = new QFilter("ReportType", "=", ApplicationTypeEnum.BGMD.getOIndex());
			break;
		case BGBD:
			qcf = new QFilter("ReportType", "=", ApplicationTypeEnum.EB.index)
			.or("ReportType", "=", ApplicationTypeEnum.BGMD.index);
			break;
		default:
			break;
		}
		Collection<DynamicObject> dys = BusinessDataServiceHelper.loadFromCache("bcm_model", "id", new QFilter[] { filter1, qcf }).values();
		// The same set object is cleared and refilled with the models that pass both filters, then
		// returned.
		set.clear();
		for(DynamicObject dy : dys){
			set.add(dy.getLong("id"));
		}
		return set;
	}


	/**
	 * The key of a per-request cache (ThreadCache, cleared when the request ends) of the model id
	 * sets built by getRoleModel. The cached set is the same object that is returned to callers.
	 */
	private static final String modelRoleLocal = "bcm_funperm_rolemodel";

	/**
	 * 获取业务模型的列表
	 * @param UserID 当前用户
	 * @param perType 权限类型
	 * @param application
	 * @param entityNum 所判断实体编码
	 * @param permItemId 权限点
	 * @return
	 */
	public static Set<Long> getRoleModel(long UserID,String perType,ApplicationTypeEnum application,String entityNum,String permItemId) {
		// A null entity skips the mapping, because the string switch in getConnectPermEntity would
		// throw NullPointerException on null.
		if (entityNum != null) {
			entityNum = getConnectPermEntity(entityNum);
		}
		QFilter qcf = null;
		//ThreadCache-key
		Map<String,Set<Long>> map = ThreadCache.get(modelRoleLocal, HashMap::new);

		// The cache key is user id, permission type, application name, entity and permission item.
		// Later calls in the same request with the same values get the first cached set back.
		String cacheKey = UserID + perType + application.name + "|" + entityNum + "|" + permItemId;
		// The cached set itself is returned, so a caller that changes it also changes what later
		// calls in the same request receive.
		if (map.containsKey(cacheKey)) {
			return map.get(cacheKey);
		}

		Set<Long> publicModelIds = new HashSet<>();
		HasPermDimObjResult perResult;

		// 获取当前用户的权限
		if (entityNum == null 
				|| "bcm_card_myvalue".equals(entityNum)
				|| "report_card_myvalue".equals(entityNum)
				|| "report_card_financialdata".equals(entityNum)) {
			// A null entity or a card entity asks for all of the user's objects of perType.
			// Otherwise the objects are filtered by app id, entity and permission item.
			perResult = PermissionServiceHelper.getUserHasPermDimObjs(UserID, perType);
		} else {
			perResult = PermissionServiceHelper.getHasPermDimObjs(UserID,
					AppMetadataCache.getAppInfo(application.getAppnum()).getId(), entityNum, permItemId);
		}
		String entity = "bcm_model";
		// With only some models allowed, the returned ids are narrowed by report type for the app.
		// RPT accepts RPT, CM and PUB; BGBD accepts EB or BGMD; FIDM switches to fidm_model with
		// no report-type filter. The set is then refilled with the ids that load.
		if (!perResult.hasAllDimObjPerm()) {
			publicModelIds.addAll(perResult.getHasPermDimObjs());
			qcf = new QFilter("id", "in", publicModelIds);
			// RPT按报表管理员权限，管理多种类型报表
			if (ApplicationTypeEnum.RPT == application) {
				qcf.and(new QFilter("reporttype", "in", new String[] { ApplicationTypeEnum.RPT.index,
						ApplicationTypeEnum.CM.index, ApplicationTypeEnum.PUB.index }));
			} else if (ApplicationTypeEnum.BGBD == application) {
				qcf.and(new QFilter("reporttype", "=", ApplicationTypeEnum.EB.index)
						.or("reporttype", "=", ApplicationTypeEnum.BGMD.index));
			} else if (ApplicationTypeEnum.FIDM == application) {
				entity = "fidm_model";
			} else {
				qcf.and(new QFilter("reporttype", "=", application.index));
			}
			Collection<DynamicObject> dys = BusinessDataServiceHelper
					.loadFromCache(entity, "id", new QFilter[] { qcf }).values();
			publicModelIds.clear();
			for (DynamicObject dy : dys) {
				publicModelIds.add(dy.getLong("id"));
			}
		} else {
			// With permission on all objects, every model of the app's report type is returned.
			// FIDM loads fidm_model with a null filter.
			switch (application) {
			case CM:
			case IEP:
				qcf = new QFilter("ReportType", "=", "1");
				break;

			case RPT:
				qcf = getRptAdminModelQFilter();
				break;

			case EB:
				qcf = new QFilter("ReportType", "=", "4");
				break;

			case BGMD:
			case BGM:
				qcf = new QFilter("ReportType", "=", "7");
				break;

			case BGBD:
			case BGC:
				qcf = new QFilter("ReportType", "=", "4");
				qcf.or("ReportType", "=", "7");
				break;
			case FIDM:
				entity = "fidm_model";
				qcf = null;
				break;
			default:
				qcf = new QFilter("reporttype", "=", application.index);
				break;
			}
			// This branch uses load rather than loadFromCache, and a null result just leaves the
			// set empty.
			DynamicObject[] dys = BusinessDataServiceHelper.load(entity, "id", new QFilter[] { qcf });
			if (dys != null) {
				for (DynamicObject dy : dys) {
					publicModelIds.add(dy.getLong("id"));
				}
			}
		}
		// Empty results are cached as well, so a later call with the same key in this request also
		// gets the empty set.
		map.put(cacheKey, publicModelIds);
		return publicModelIds;
	}


	/**
	 * With no entity or item, the role-model lookup uses all of the user's objects of perType.
	 */
	public static Set<Long> getRoleModel(long UserID,String perType,ApplicationTypeEnum application) {
		return getRoleModel(UserID, perType, application, null, null);
	}

	public static QFilter getRptAdminModelQFilter() {

		// Report-admin models are those whose ReportType is the OIndex of RPT or PUB.
		return new QFilter("ReportType", "in", Arrays.asList(ApplicationTypeEnum.RPT.getOIndex(), ApplicationTypeEnum.PUB.getOIndex()));

	}

	private static String getConnectPermEntity(String entity) {
		// Pages listed below share another entity's permissions; any other entity is returned
		// unchanged.
		String newentity = entity;
		// 部分页面复用其他实体的权限
		switch (entity) {
			case "bcm_datacollectlog_list":
				newentity = "bcm_datacollection";
				break;
			case "bcm_tpl_treelist":
				newentity = "bcm_cslscheme";
				break;
			case "bcm_unionperm":
				newentity = "bcm_auth";
				break;
			default:
		}
		return newentity;
	}

	/**
	 *
	 * @param opkey 业务操作
	 * @param entityNumber 权限实体
	 * @param modelId 模型id
	 * @param userId 用户id
	 * @param bizAppId 应用编码
	 */
	public static void checkPerm(String opkey,String entityNumber,Long modelId,Long userId,String bizAppId){
		// If any argument is missing or empty, the method returns without checking, so the
		// operation is allowed.
		if (StringUtils.isEmpty(opkey) ||StringUtils.isEmpty(entityNumber) ||modelId == null || userId == null || StringUtils.isEmpty(bizAppId)) {
			return;
		}
		// permitem maps an entity to operation keys, and each key to a string split on "@".
		// Example: "x@y" gives entity "x" and item "y". An unknown entity or key, or fewer than
		// two parts, skips the check.
		Map<String, Map<String, String>> permitem = BcmPermSingleModel.getInstance().getPermitem();
		Map<String,String> map = permitem.get(entityNumber);
		if (map==null || map.get(opkey)==null)
			return;
		String[] perm = map.get(opkey).split("@");
		if (perm.length < 2)
			return ;
		// bgmd应用按eb应用校验权限
		if (ApplicationTypeEnum.BGMD.appnum.equalsIgnoreCase(bizAppId)) {
			// BGMD operations are checked against the EB app's id.
			bizAppId = ApplicationTypeEnum.EB.appnum;
		}
		int result = checkPermission(userId, modelId, AppMetadataCache.getAppInfo(bizAppId).getId(), perm[0], perm[1]);
		// A result of 0 counts as denied here, unless the user holds root permission on the model
		// through MemberPermHelper.
		if(result == 0){
			if (MemberPermHelper.ifUserHasRootPermByModel(userId,String.valueOf(modelId))){
				return;
			}
			throw new KDBizException(ResManager.loadKDString("您没有此操作权限！", "AbstractBaseFormPlugin_0", "fi-bcm-formplugin", new Object[0]));
		}
	}

	private static int checkPermission(long userId, long dimObjId, String appId, String entityNum, String permItemId) {
		// When the isGalaxySystem property is "true" (any case), the check runs on dimension
		// bos_org with object 0 and ignores dimObjId. Otherwise it runs on bcm_model with the
		// model id.
		String isGalaxySystem = System.getProperty("isGalaxySystem");
		int result;
		if (isGalaxySystem != null && isGalaxySystem.equalsIgnoreCase("true")) {
			result = PermissionServiceHelper.checkPermission(userId, "bos_org", 0L, appId, entityNum, permItemId);
		} else {
			result = PermissionServiceHelper.checkPermission(userId, "bcm_model", dimObjId, appId, entityNum, permItemId);
		}
		return result;
	}

	/**
	 * 为用户增加模型管理员权限
	 * @param modelId
	 * @param userId
	 */
	public static void addFidmAdminPermission(Long modelId, Long userId) {
		// Grants the full entity-to-item map under the FIDM app with dimension type DIM_DM_MODEL;
		// only CM also adds RPT, so no second app entry is made.
		addAllRootPermByUser(String.valueOf(modelId), String.valueOf(userId), ApplicationTypeEnum.FIDM, "DIM_DM_MODEL");
	}

	public static void addFarAdminPermission(Long modelId, Long userId) {
		// Same as the FIDM grant, but under the FAR app's id with DIM_DM_MODEL.
		addAllRootPermByUser(String.valueOf(modelId), String.valueOf(userId), ApplicationTypeEnum.FAR, "DIM_DM_MODEL");
	}
}
