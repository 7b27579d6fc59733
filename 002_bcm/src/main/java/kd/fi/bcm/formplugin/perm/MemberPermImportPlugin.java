/*
 * Validates rows imported into a member-permission entity. queryImportBasedata resolves each
 * referenced base-data number within the row's model, skipping shared members for non-dimension
 * entities and using 0 when nothing matches. It also sets the page-cache flag "isNotImportType" to
 * "1" when the row's dimension number is not found in a member entity. afterImportData reads that
 * flag and rejects rows with a missing dimension, a member id of 0, or the flag set. For "new"
 * imports it also rejects rows whose six key fields match a stored record or an earlier row, which
 * it remembers in the "permcache" page-cache entry.
 */
package kd.fi.bcm.formplugin.perm;

import com.alibaba.fastjson.JSONObject;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.BasedataItem;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.QueryImportBasedataEventArgs;
import kd.bos.form.operate.webapi.RowMapper;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * 导入校验：1.验证维度编码是否存在；2.验证维度成员编码是否存在；3.验证维度成员类型与编码是否匹配；4.新增导入时验证该成员权限是否已存在
 */
public class MemberPermImportPlugin extends AbstractFormPlugin {
	private static final String DIMENSION_NUMBER = "dimension.number";
	private static final String MEMBER_ID = "member.id";
	private static final String MODEL_SHOWNUMBER = "model.shownumber";
	private static final String MODEL_ID = "model.id";
	private static final String USER_ID = "users.id";
	private static final String MEMBERTYPE ="membertype"; //成员类型
	private static final String MODEL = "model"; //模型
	private static final String RANGE = "range"; //范围
	private static final String PERMISSION = "permission"; //授权
	private static final String NEW ="new";//新增
	private static final String OVERRIDE ="override";//覆盖
	private static final String PERMCACHE ="permcache";//缓存

	/**
	 * Rejects the current row through setCancel plus a message, and stops at the first failed
	 * check.
	 */
	public void afterImportData(ImportDataEventArgs e) {
		//获取缓存的权限数据
		String permSetSerial = getPageCache().get(PERMCACHE);
		//获取导入的权限行数据
		DynamicObject dataEntity = getModel().getDataEntity();
		// Only the value "new" turns on the duplicate check below.
		String importType = e.getOption().get("importtype").toString();
		if(dataEntity != null) {
						
			String dimensionNumber = dataEntity.getString(DIMENSION_NUMBER);
			if(dimensionNumber == null) {
				e.addCancelMessage(0, -1,ResManager.loadKDString("维度编码不存在", "MemberPermImportPlugin_2", "fi-bcm-formplugin", new Object[0])); 
				e.setCancel(true);
				return;
			}
					
			long memberId = dataEntity.getLong(MEMBER_ID);
			// A member id of 0 is what queryImportBasedata writes when no member matched.
			if(memberId == 0){
				e.addCancelMessage(0, -1,ResManager.loadKDString("维度成员编码不存在", "MemberPermImportPlugin_0", "fi-bcm-formplugin", new Object[0])); 
				e.setCancel(true);
				return;
			}
			
			if(StringUtils.equals("1", getView().getPageCache().get("isNotImportType"))) {
				
				e.addCancelMessage(0, -1,ResManager.loadKDString("维度成员类型与编码不匹配", "MemberPermImportPlugin_3", "fi-bcm-formplugin", new Object[0])); 
				e.setCancel(true);
				// The flag is reset after a rejection so the following row starts clear.
				getView().getPageCache().put("isNotImportType", "0");
				return;
			}
			
			if(StringUtils.equals(NEW, importType)) {
				//找不到重复的业务唯一，并且导入的权限缓存中没有该业务唯一字段
				QFilter filter = new QFilter(MEMBERTYPE, "=", dataEntity.get(MEMBERTYPE));
				QFilter filter1 = new QFilter(MODEL, "=", dataEntity.get(MODEL_ID));
				QFilter filter2 = new QFilter("users", "=", dataEntity.get(USER_ID));
				QFilter filter3 = new QFilter(MEMBER_ID, "=", dataEntity.get(MEMBER_ID));
				QFilter filter4 = new QFilter(RANGE, "=", dataEntity.get(RANGE));
				QFilter filter5 = new QFilter(PERMISSION, "=", dataEntity.get(PERMISSION));
				String entityName = dataEntity.getDataEntityType().getName();
				// The key is the member type, model id, user id, member id, range and permission
				// joined with no separator, the same six values used in the query filters.
				StringBuilder permKey = new StringBuilder(dataEntity.getString(MEMBERTYPE));
				permKey.append(dataEntity.getString(MODEL_ID));
				permKey.append(dataEntity.getString(USER_ID));
				permKey.append(dataEntity.getString(MEMBER_ID));
				permKey.append(dataEntity.getString(RANGE));
				permKey.append(dataEntity.getString(PERMISSION));
				DynamicObject existData = QueryServiceHelper.queryOne(entityName, "id", new QFilter[]{filter, filter1, filter2, filter3, filter4, filter5});
				
				Set<String> permSet = new HashSet<>(16);
				
				// permcache holds, as a JSON list, the keys of rows already accepted in this
				// page's import.
				if (permSetSerial != null) {
					List<?> permList = SerializationUtils.fromJsonStringToList(permSetSerial, String.class);
				    permSet.addAll((Collection<? extends String>)permList);
				}
				// A row passes only when no stored record matches all six values and no earlier
				// row had the same key. It is then added, and the cache is rewritten so later rows
				// see it.
				if(existData == null&&!(permSet.contains(permKey.toString()))) {
					if(!(permSet.contains(permKey.toString()))) {
						permSet.add(permKey.toString());
						getPageCache().put(PERMCACHE, SerializationUtils.toJsonString(permSet));		
					}
				}else {
					e.addCancelMessage(0, -1,ResManager.loadKDString("该维度成员权限已存在", "MemberPermImportPlugin_1", "fi-bcm-formplugin", new Object[0])); 
					e.setCancel(true);
				}
			}
		}
	}

	public void queryImportBasedata(QueryImportBasedataEventArgs e) {
		RowMapper source = (RowMapper) e.getSource(); 
		Map<String, Object> sourceObj = source.getSourceObj();
		// The raw model and dimension numbers from the row scope every lookup below to that model.
		String modelShowNumber =((JSONObject) sourceObj.get(MODEL)).getString("shownumber"); 
		String dimensionNumber =((JSONObject) sourceObj.get("dimension")).getString("number"); 
		Map<BasedataItem, List<Object>> searchResult = e.getSearchResult();
		// Reset once for the row, so a later item cannot clear what an earlier one found.
		getView().getPageCache().put("isNotImportType", "0");
		// Each entry is one base-data field of the row with the ids found for it. Its list is
		// rewritten in place to hold exactly one id.
		for (Map.Entry<BasedataItem, List<Object>> entry : searchResult.entrySet()) {
			BasedataItem basedataItem = entry.getKey();
			List<Object> basedata = entry.getValue();
			String entityNumber = basedataItem.getEntityNumber();
			if(basedata.isEmpty()) {
				//未匹配到基础资料时置为0
				basedata.add(Long.valueOf(0L));
			}else {
				String searchKey = basedataItem.getSearchKey();
				String searchValue=basedataItem.getSearchValue();
				// Searches again by the same key, limited to the row's model, so a matching number
				// from another model is not picked. The first match wins.
				QFBuilder qfBuilder = new QFBuilder(MODEL_SHOWNUMBER, "=", modelShowNumber);
				qfBuilder.add(searchKey, "=", searchValue);
				if(!"bcm_dimension".equals(entityNumber)) {
					//非维度实体排除共享成员
					qfBuilder.and("storagetype", "!=", StorageTypeEnum.SHARE.getOIndex());
				}
				DynamicObject[] dimensionArray = BusinessDataServiceHelper.load(entityNumber, "id,name,number", qfBuilder.toArray());
				basedata.clear();
				if (dimensionArray != null && dimensionArray.length > 0) {
					basedata.add(Long.valueOf(dimensionArray[0].getLong("id")));
				} else {
					basedata.add(Long.valueOf(0L));
				}
			}
			// Set to "1" when the row's dimension number does not exist in this member entity for
			// the same model.
			if(!"bcm_dimension".equals(entityNumber)) {
				//验证维度编码在该成员实体中是否存在
				String selectFileds = "id,name,number";
				QFilter qFilter1 = new QFilter(MODEL_SHOWNUMBER, "=", modelShowNumber);
				QFilter qFilter2 = new QFilter("number", "=", dimensionNumber);
				QFilter[] qFilters={qFilter1,qFilter2};
				DynamicObject dynamicObject=	BusinessDataServiceHelper.loadSingleFromCache(entityNumber, selectFileds, qFilters);
				if(dynamicObject == null) {
					getView().getPageCache().put("isNotImportType", "1");
				}
			   
			}
		}
	}
	
}
