/*
 * Builds the descriptors that register custom adjustment formulas with the spreadsheet. Each
 * descriptor holds a name, an argument count, a return type and a description map. Formulas from
 * the bundled resource list and from the external formula configuration are loaded once into a
 * global cache under a single key. Each call returns per-call copies, and a "v" formula gets
 * details of the given model's dimensions. checkFormulaValid tests a name against this list.
 */
package kd.fi.bcm.formplugin.adjust;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.formula.register.ExternalFormulaLoader;
import kd.fi.bcm.business.model.formula.Formula;
import kd.fi.bcm.business.util.ResourcesLoaderUtil;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;

public class AdjustFormulaRegisterHelper {
	

	/**
	 * 检查输入的公式名称是否系统注册公式
	 * 
	 * @return 是：true;否:false
	 */
	public static boolean checkFormulaValid(String funcName, long modelId) {
		// Matching ignores case and tests both the "number" key and the formula-name key of each
		// descriptor.
		return getRegisterFormulaList(modelId).parallelStream().anyMatch(p -> {
			return funcName.equalsIgnoreCase((String) p.get("number")) || funcName.equalsIgnoreCase((String) p.get(SpreadProperties.RegisterCustomFormulaMethod.FORMULANAME.k()));
		});
	}
	
	
	/**
	 * 获取注册公式列表
	 * @param modelId 可空
	 */
	public static List<Map<String, Object>> getRegisterFormulaList(Long modelId) {
		// The loader runs only when the cache key is absent. The cached list is shared by all
		// models and callers, so it is only read here and copies are made below.
		List<Map<String, Object>> formulaListResult = GlobalCacheServiceHelper.getCommonCache()
				.getOrLoad("getAdjustRegisterFormulaList", () -> {
			List<Map<String, Object>> formulaList = new ArrayList<>(16);
			ResourcesLoaderUtil.getMapListFromResources("bcmformula/comadjust_formulas_list.json")
					.forEach(f -> formulaList.add(createFormulaMap(getFormulaFromResources(f.get("number").toString()))));
			ExternalFormulaLoader.getInstance().loadExternalFormulaConfig()
					.forEach(cfg -> cfg.getFormulas().forEach(f -> formulaList.add(createFormulaMap(f))));
			return formulaList;
		});
		List<Map<String, Object>> result = new ArrayList<>(formulaListResult.size());
		formulaListResult.forEach(f -> {
			// Each descriptor is copied shallowly, and its description map is copied too, because
			// dealFunction rewrites that map. Without the inner copy, one model's dimension text
			// would be written into the shared cached entry.
			Map<String, Object> copy = new HashMap<>(f);
			Object description = copy.get(SpreadProperties.RegisterCustomFormulaMethod.DESCRIPTIONIFNO.k());
			if (description instanceof Map) {
				copy.put(SpreadProperties.RegisterCustomFormulaMethod.DESCRIPTIONIFNO.k(), new HashMap<>((Map<String, Object>) description));
			}
			dealFunction(modelId, copy);
			result.add(copy);
		});
		return result;
	}


	/**
	 * The argument count is the size of the Formula's parameter list, the return type is always 1,
	 * and minArgs is added only when it is set.
	 */
	private static Map<String, Object> createFormulaMap(Formula f) {
		return new HashMap<String, Object>() {
            {
                put(SpreadProperties.RegisterCustomFormulaMethod.FORMULANAME.k(), f.getNumber());
                put(SpreadProperties.RegisterCustomFormulaMethod.ARGSNUM.k(), f.getParam().size());
                put(SpreadProperties.RegisterCustomFormulaMethod.RETURENTYPE.k(), 1);
                if(f.getMinArgs() != null){
                    put("minArgs", f.getMinArgs());
                }
                Map<String, Object> description = new HashMap<>();
                description.put(SpreadProperties.RegisterCustomFormulaMethod.DESCRIPTION.k(), f.getName());
                description.put(SpreadProperties.RegisterCustomFormulaMethod.PARAMETERS.k(), f.getParam());
                put(SpreadProperties.RegisterCustomFormulaMethod.DESCRIPTIONIFNO.k(), description);
            }
        };
	}

	/**
	 * The argument count is the size of "param" only when it is a JSONArray, and 0 otherwise.
	 * Example: a JSONArray of three elements gives 3, while a missing param gives 0.
	 */
	private static Map<String, Object> createFormulaMap(Map formula) {
		return new HashMap<String, Object>() {
			{
				put(SpreadProperties.RegisterCustomFormulaMethod.FORMULANAME.k(), formula.get("number"));
				Object param = formula.get("param");
				int argsum = 0;
				if(param instanceof JSONArray){
					argsum = ((JSONArray)param).size();
				}
				put(SpreadProperties.RegisterCustomFormulaMethod.ARGSNUM.k(), argsum);
				put(SpreadProperties.RegisterCustomFormulaMethod.RETURENTYPE.k(), 1);
				if(formula.get("minArgs") != null){
					put("minArgs", formula.get("minArgs"));
				}
				Map<String, Object> description = new HashMap<>();
				description.put(SpreadProperties.RegisterCustomFormulaMethod.DESCRIPTION.k(), formula.get("name"));
				description.put(SpreadProperties.RegisterCustomFormulaMethod.PARAMETERS.k(), param);
				put(SpreadProperties.RegisterCustomFormulaMethod.DESCRIPTIONIFNO.k(), description);
			}
		};
	}


	private static void dealFunction(Long modelId, Map<String, Object> f) {
		
		// The name is taken from the formula-name key, with "number" as the fallback.
		String name = (String) f.get(SpreadProperties.RegisterCustomFormulaMethod.FORMULANAME.k());
		if(name == null){
			name = (String) f.get("number");
		}
		if("v".equalsIgnoreCase(name)){
			// A null or zero model id leaves the "v" descriptor unchanged.
			if(modelId == null || modelId == 0){
				return;
			}
			DynamicObjectCollection dcs = QueryServiceHelper.query("bcm_dimension", "name,shortnumber",  
					new QFilter[]{QFilter.of("model =?", new Object[]{modelId}) });
			// For "v", the argument count becomes the number of dimensions in the model, and the
			// parameter list is replaced by a single generic hint entry.
			f.put(SpreadProperties.RegisterCustomFormulaMethod.ARGSNUM.k() , dcs.size());
			Map<String, Object> description = (Map<String, Object>) f.get(SpreadProperties.RegisterCustomFormulaMethod.DESCRIPTIONIFNO.k());
			List<Map<String, String>> params = new ArrayList<>( dcs.size());
			params.add(MapInitHelper.ofMap(SpreadProperties.RegisterCustomFormulaMethod.NAME.k(), ResManager.loadKDString("维度简码.维度成员编码,...", "MultiViewTemplateProcess_76", "fi-bcm-formplugin")));
			description.put(SpreadProperties.RegisterCustomFormulaMethod.PARAMETERS.k(), params);
			StringBuilder sb = new StringBuilder();
			for (DynamicObject dimension : dcs) {
				// Each dimension adds "shortnumber:name" followed by two spaces. Example:
				// dimensions X named Xn and Y named Yn give "X:Xn  Y:Yn  ".
				sb.append(dimension.getString("shortnumber")).append(":").append(dimension.getString("name")).append("  ");
			}
			description.put(SpreadProperties.RegisterCustomFormulaMethod.DESCRIPTION.k(), sb.toString());
			f.put(SpreadProperties.RegisterCustomFormulaMethod.DESCRIPTIONIFNO.k(), description);
		}
	}
	
	
	/**
	 * 获取注册中的指定的公式
	 */
	private static Formula getFormulaFromResources(String formulaNum) {
		// The formula number is lower-cased to form the resource path. Example: "ABC" gives
		// bcmformula/abc.json.
		return ResourcesLoaderUtil.getFormulaFromResources("bcmformula/"+formulaNum.toLowerCase()+".json");
	}
}
