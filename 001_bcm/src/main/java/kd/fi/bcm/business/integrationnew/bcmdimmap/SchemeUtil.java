/*
 * Rebuilds an integration scheme for one company and source location. newScheme validates the
 * parameters and looks up the model's source, target and cloud scheme. It then removes any scheme
 * in the same model that has the same generated number, together with its dependent records, marks
 * their auto-log rows, and saves a fresh scheme. assign links a scheme id, such as one returned by
 * newScheme, to the company's Entity member.
 */
package kd.fi.bcm.business.integrationnew.bcmdimmap;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.util.HWModelParamUtil;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.PeriodUtils;

public class SchemeUtil {
	
	
	private static final Log log = LogFactory.getLog(SchemeUtil.class);
	
	
	
	/**
	 * 生成新方案
	 * @param params 参数：companyCode 公司编码、locationName 源位置信息、modelID 体系、catalogID 方案分组、
	 *               yearNum 年、periodNum 期间、uid 创建人、修改人
	 * @return 保存后的方案
	 */
	public static DynamicObject[] newScheme(Map<String, Object> params) {
		// All four values are cast directly, so companyCode and locationName must be Strings and
		// modelID and catalogID must be Longs; a wrong type raises a ClassCastException before any
		// check runs.
		String companyCode = (String)params.get("companyCode"); 
		String locationName = (String)params.get("locationName");
		Long modelID = (Long)params.get("modelID");
		Long catalogID = (Long)params.get("catalogID");
		if (StringUtils.isBlank(companyCode)) {
			throw new KDBizException(ResManager.loadKDString("生成集成方案失败，公司编码为空！", "SchemeUtil_0", "fi-bcm-business", new Object[0]));
		}
		if (StringUtils.isBlank(locationName)) {
			throw new KDBizException(ResManager.loadKDString("生成集成方案失败，源位置信息为空！", "SchemeUtil_1", "fi-bcm-business", new Object[0]));
		}
		if (StringUtils.isBlank(modelID)) {
			throw new KDBizException(ResManager.loadKDString("生成集成方案失败，体系为空！", "SchemeUtil_2", "fi-bcm-business", new Object[0]));
		}
		if (StringUtils.isBlank(catalogID)) {
			throw new KDBizException(ResManager.loadKDString("生成集成方案失败，方案分组为空！", "SchemeUtil_3", "fi-bcm-business", new Object[0]));
		}
		// The number serves as both the scheme name and the key for replacing an earlier scheme;
		// for example, company "C01" with location "L1" gives "SFM_L_C01_L1".
		String number = "SFM_L_" + companyCode + "_" + locationName;
		// Source, target and cloud scheme come from the model's parameters, and a null or 0 for
		// any of them stops generation before anything is deleted.
		Long srcID = HWModelParamUtil.getModelSrc(modelID);
		if (srcID == null || srcID == 0) {
			throw new KDBizException(ResManager.loadKDString("生成集成方案失败，集成源为空！", "SchemeUtil_4", "fi-bcm-business", new Object[0]));
		}
		Long targID = HWModelParamUtil.getModelTarget(modelID);
		if (targID == null || targID == 0) {
			throw new KDBizException(ResManager.loadKDString("生成集成方案失败，集成目标为空！", "SchemeUtil_5", "fi-bcm-business", new Object[0]));
		}
		Long isschemeID = HWModelParamUtil.getModelScheme(modelID);
		if (isschemeID == null || isschemeID == 0) {
			throw new KDBizException(ResManager.loadKDString("生成集成方案失败，集成云方案为空！", "SchemeUtil_6", "fi-bcm-business", new Object[0]));
		}
		DynamicObject[] middle = BusinessDataServiceHelper.load("bos_formmeta", "id",new QFilter[] { new QFilter("number", "=", "bcm_dslgmddata") });
		if(middle == null || middle.length == 0) {
			throw new KDBizException(ResManager.loadKDString("生成集成方案失败，集成云方案为空！", "SchemeUtil_6", "fi-bcm-business", new Object[0]));
		}
		String middleID = (String)middle[0].get("id");
		
		//删除原方案
		QFilter filter = new QFilter("number", "=", number);
		filter.and("model.id", "=", modelID);
		List<Object> idList = QueryServiceHelper.queryPrimaryKeys("bcm_isscheme", new QFilter[] {filter}, null, -1);  
		if (idList != null && idList.size() > 0) {
			//删除现有方案
			delete(idList);
			updateAutoLog(idList);
		}
		//获取方案开始时间和方案结束时间
		Date[] startAndEndDate = PeriodUtils.calcStartAndEndDate(modelID, (String) params.get("yearNum"), (String) params.get("periodNum"));
		
		//插入方案数据
		DynamicObject bcmScheme = BusinessDataServiceHelper.newDynamicObject("bcm_isscheme");
		bcmScheme.set("model", modelID);
		bcmScheme.set("templatecatalog", catalogID);
		bcmScheme.set("number", number);
		bcmScheme.set("name", number);
		bcmScheme.set("issrc", srcID);
		bcmScheme.set("istarg", targID);
		bcmScheme.set("isscheme", isschemeID);
		bcmScheme.set("middlelib", middleID);
		// A regenerated scheme always restarts at version 1, enabled and with status 1, whatever
		// the deleted one held.
		bcmScheme.set("versionnumber", Integer.valueOf(1));
		bcmScheme.set("effectivedate", startAndEndDate[0]);
		bcmScheme.set("expiringdate", startAndEndDate[1]);
		bcmScheme.set("description", "映射记录从t_bcm_dsmapping生成。");
		bcmScheme.set("modifier", params.get("uid"));
		bcmScheme.set("creator", params.get("uid"));
		bcmScheme.set("modifytime", TimeServiceHelper.now());
		bcmScheme.set("createtime", TimeServiceHelper.now());
		bcmScheme.set("enable", Integer.valueOf(1));
		bcmScheme.set("status", Integer.valueOf(1));   
		bcmScheme.set("location", locationName);
		DynamicObject[] data = (DynamicObject[]) SaveServiceHelper.save(bcmScheme.getDataEntityType(),new DynamicObject[] { bcmScheme });

		return data;

	}

	/**
	 * 公司分配
	 * @param modelId  体系Id
	 * @param schemeId  新生成的方案Id
	 * @param companyCode   公司代码
	 */
	public static void assign(String modelId, String schemeId, String companyCode) {

		// The model number is needed to read the Entity dimension; a node id of -1 means the
		// company code is not a member there, so the method only logs and returns without saving.
		String modelNumb = MemberReader.findModelNumberById(modelId);
		IDNumberTreeNode node = MemberReader.findMemberByNumber(modelNumb, "Entity", companyCode);
		if (node.getId() == -1L) {
			log.info("companyCode =  " + companyCode + " ，维度管理组织下无该公司编码，不进行分配；");
			return;
		}

		List<DynamicObject> dyObjectList = new ArrayList<>();
		DynamicObject distribute = BusinessDataServiceHelper.newDynamicObject("bcm_isschemeassignentity");
		distribute.set("entity", node.getId());
		// Each call saves one assignment row with range fixed at "10" and the member's name copied
		// as text; it does not look for an existing assignment of the same entity.
		distribute.set("range", "10");
		distribute.set("scheme", schemeId);
		distribute.set("model", modelId);
		distribute.set("textname", node.getName());
		dyObjectList.add(distribute);

		DynamicObject[] newdoc = dyObjectList.toArray(new DynamicObject[dyObjectList.size()]);
		SaveServiceHelper.save(newdoc);
	}
	
	/**
	 * Deletes schemes by id along with the records that hang off them. The dimension-map ids must
	 * be queried before bcm_isdimmap is deleted, because bcm_ismapjson rows can only be reached
	 * through those ids.
	 */
	public static void delete(List<Object> idList) {
		QFilter filter = new QFilter("id", "in", idList);
		DeleteServiceHelper.delete("bcm_isscheme", new QFilter[] {filter});
		// filter is reassigned here to match the scheme field and is reused for the assignment,
		// dimension-map and base entity list deletes below.
		filter = new QFilter("scheme", "in", idList);
		DynamicObjectCollection maps = QueryServiceHelper.query("bcm_isdimmap", "id", new QFilter[] {
				filter
		});   
		List<Long> mapids = new ArrayList<>();
		if (maps != null) {
			for (DynamicObject map: maps) {
				mapids.add(map.getLong("id"));
			}
		}
		QFilter dimmapfilter = new QFilter("dimmapid", "in", mapids);
		DeleteServiceHelper.delete("bcm_ismapjson", new QFilter[] {dimmapfilter});
		
		DeleteServiceHelper.delete("bcm_isschemeassignentity", new QFilter[] {filter});
		DeleteServiceHelper.delete("bcm_isdimmap", new QFilter[] {filter});
		DeleteServiceHelper.delete("bcm_isbaseentlist", new QFilter[] {filter});
		// Single and group maps point to their scheme through schemeid rather than scheme, so they
		// need a separate filter.
		QFilter schemefilter = new QFilter("schemeid", "in", idList);
		DeleteServiceHelper.delete("bcm_issinglemap", new QFilter[] {schemefilter});
		DeleteServiceHelper.delete("bcm_isgroupmap", new QFilter[] {schemefilter});
	}
	
	
	/**
	 * Sets deal to "2" on every auto-log row whose schemeid is among the removed scheme ids, then
	 * saves them all in one batch.
	 */
	private static void  updateAutoLog(List<Object> idList)
	{
		QFilter filter = new QFilter("schemeid", "in", idList);
		DynamicObject[] logList = BusinessDataServiceHelper.load("bcm_isdimmap_autolog","id,deal", new QFilter[] {filter});
		for(DynamicObject obj :logList) {
			obj.set("deal", "2");
		}
		SaveServiceHelper.save(logList);
	}

}
