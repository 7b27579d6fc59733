/*
 * Gathers formula definitions from external services registered in the bcm_formularegister table
 * and shares them as a cached list of ExternalFormulaConfig objects. For each enabled
 * registration, loadExternalFormulaConfig calls the named microservice. It splits the returned
 * JSON into catalogs, the settings of the service that evaluates the formulas, and the formula
 * definitions. It then makes sure multilingual rows exist for any catalog or formula not yet
 * stored. The two lookup methods scan that list for the first config containing a formula name and
 * throw when none does.
 */
package kd.fi.bcm.business.formula.register;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.formula.util.FormulaUtils;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.msservice.MsServiceHelper;

public class ExternalFormulaLoader {

	/**
	 * Single shared instance, created lazily by getInstance.
	 */
	private static ExternalFormulaLoader loader;
	private static Object lock = new Object();
	private static WatchLogger log = BcmLogFactory.getWatchLogInstance(false,ExternalFormulaLoader.class);

	private ExternalFormulaLoader() {
	}

	/**
	 * Returns the one loader; the second null check inside the lock stops two threads that both
	 * saw null from each creating an instance.
	 */
	public static ExternalFormulaLoader getInstance() {
		if (loader != null) {
			return loader;
		}
		synchronized (lock) {
			if (loader != null) {
				return loader;
			}
			loader = new ExternalFormulaLoader();
		}
		return loader;
	}

	public List<ExternalFormulaConfig> loadExternalFormulaConfig() {
		// The list is fetched through the common cache under the key "externalFormulaConfig"; the
		// lambda queries the register and calls the services to build it.
		return GlobalCacheServiceHelper.getOrLoadFromCommonCache("externalFormulaConfig", ()-> {
			log.startWatch();
			// Only rows whose isenable flag is "1" are read.
			Collection<DynamicObject> colls = QueryServiceHelper.query("bcm_formularegister",
					"cloudid,appid,service,method,classpath", QFilter.of("isenable=?", "1").toArray());
			List<ExternalFormulaConfig> configs = new ArrayList<>();
			for (DynamicObject dyna : colls) {
				String cloudId = dyna.getString("cloudid");
				String appId = dyna.getString("appid");
				String serviceName = dyna.getString("service");
				String methodName = dyna.getString("method");
				String clazzPath = dyna.getString("classpath");
				try {
					String json = "";
					// A non-empty classpath routes the call through that class path; otherwise the
					// service is invoked by cloud, app, service and method alone. Both calls pass
					// no arguments and expect a JSON string back.
					if (StringUtils.isNotEmpty(clazzPath)) {
						json = (String) MsServiceHelper.invokeBizServiceByGivenClassPath(cloudId, appId, clazzPath,
								serviceName, methodName, new Object[] {});
					} else {
						json = (String) MsServiceHelper.invokeService(cloudId, appId, serviceName, methodName, new Object[] {});
					}
					// The response is a JSON object whose two fields hold further JSON text:
					// formula_catalog_list becomes catalogs plus service settings, and
					// formula_def_list becomes a list of formula maps.
					Map<String, String> jsonArr = JSON.parseObject(json, Map.class);
					Pair<List<ExternalFormulaCatlog>, ExternalFormulaServiceConfig> catlog = parseFormulaCatlogConfig(
							jsonArr.get("formula_catalog_list"));
					List<Map> formulas = parseFormulaConfig(jsonArr.get("formula_def_list"));

					ExternalFormulaConfig config = new ExternalFormulaConfig();
					config.setCatlogs(catlog.p1);
					config.setServiceConfig(catlog.p2);
					// The registration's classpath is also recorded on the service settings.
					catlog.p2.setClazzPath(clazzPath);
					config.setFormulas(formulas);
					configs.add(config);
				} catch (Exception e) {
					log.error(String.format(
							"loadExternalFormulaConfig failed,cloudId::%s, appId::%s, serviceName::%s, methodName::%s",
							cloudId, appId, serviceName, methodName), e);
				}
			}
			// Runs after every registration has been tried, so multilingual rows cover all configs
			// that loaded.
			genFormulamultilinguals(configs);
			log.info("loaded external formula config ");
			return configs;
		});
	}

	/**
	 * Creates multilingual records only for catalogs and formulas that have none in
	 * bcm_formulamultilingual, then saves them all in one write.
	 */
	private void genFormulamultilinguals(List<ExternalFormulaConfig> configs) {
		// 生成外部参数的多语言数据
		Map<String, String> catalogMap = new HashMap<>(16);
		// Catalog numbers key the map, so when two configs share a number the later name wins.
		for (ExternalFormulaConfig config : configs) {
			for (ExternalFormulaCatlog catlog : config.getCatlogs()) {
				catalogMap.put(catlog.getNumber(), catlog.getName());
			}
		}
		QFilter qf = new QFilter("paramnumber", "in", catalogMap.keySet());
		DynamicObjectCollection catalogs = QueryServiceHelper.query("bcm_formulamultilingual", "paramnumber",
				qf.toArray());
		Set<String> catalogNumbers = catalogs.stream().map(catalog -> catalog.getString("paramnumber"))
				.collect(Collectors.toSet());

		List<DynamicObject> formulamultilinguals = new ArrayList<>(16);
		// For example, with catalogs a and b loaded and only a already stored, one record is
		// generated, for b.
		catalogMap.keySet().stream().filter(catalog -> !catalogNumbers.contains(catalog)).forEach(catalog -> {
			String catalogName = catalogMap.get(catalog);
			formulamultilinguals.add(FormulaUtils.genFormulamuDy(catalog, catalogName));
		});

		// 生成外部函数的多语言数据
		Map<String,Map<String,Object>> formulaParamsMap = new HashMap<>(16);
		// 组合
		configs.stream().filter(cfg->cfg.getFormulas().size()>0).forEach(cfg-> cfg.getFormulas().forEach(
				formula -> formulaParamsMap.put(((String)formula.get("number")).toLowerCase(Locale.ENGLISH),formula)));

		// Formula numbers were lower-cased as keys, so numbers differing only in case collapse
		// into one entry and are looked up in lower case.
		QFilter qFilter = new QFilter("number", "in",formulaParamsMap.keySet());
		DynamicObjectCollection formualNumDys = QueryServiceHelper.query("bcm_formulamultilingual", "number",
				qFilter.toArray());
		Set<String> numbers = formualNumDys.stream().map(f->f.getString("number")).collect(Collectors.toSet());
		formulaParamsMap.keySet().stream().filter(fnumber->!numbers.contains(fnumber)).forEach(f->{
			Map<String,Object> formula = formulaParamsMap.get(f);
			formulamultilinguals.addAll(FormulaUtils.genFormulamultilinguals(formula));  // 函数，参数，参数示例
		});
		// The batch is saved with the entity type of its first record, so every generated record
		// is expected to share that type; nothing is written when all numbers already exist.
		if (formulamultilinguals.size() > 0) {
			BusinessDataWriter.save(formulamultilinguals.get(0).getDataEntityType(), formulamultilinguals.toArray());
		}
	}

	/**
	 * Returns the service settings of the first config that lists the formula; throws
	 * RuntimeException when no loaded config has it.
	 */
	public ExternalFormulaServiceConfig getFormulaServiceConfig(String formulaName) {
		List<ExternalFormulaConfig> configs = loadExternalFormulaConfig();
		for (ExternalFormulaConfig cfg : configs) {
			if (cfg.containsFormula(formulaName))
				return cfg.getServiceConfig();
		}
		throw new RuntimeException(String.format("not found formula [%s] service", formulaName));
	}

	/**
	 * Same search as getFormulaServiceConfig, but returns the formula's definition map.
	 */
	public Map getFormulaConfig(String formulaName) {
		List<ExternalFormulaConfig> configs = loadExternalFormulaConfig();
		for (ExternalFormulaConfig cfg : configs) {
			if (cfg.containsFormula(formulaName))
				return cfg.getFormulaByName(formulaName);
		}
		throw new RuntimeException(String.format("not found formula [%s] config", formulaName));
	}

	/**
	 * Expects an object with a catalogs array of name/number entries and an mservice object with
	 * cloudId, appId, service, method and batchMethod. For example,
	 * {"catalogs":[{"name":"Cash","number":"cash"}],"mservice":{...}} yields one catalog plus the
	 * settings read from mservice.
	 */
	private Pair<List<ExternalFormulaCatlog>, ExternalFormulaServiceConfig> parseFormulaCatlogConfig(String json) {
		ExternalFormulaServiceConfig service = new ExternalFormulaServiceConfig();
		Map<String, Object> catlogMap = JSON.parseObject(json, Map.class);
		List items = (List) catlogMap.get("catalogs");
		List<ExternalFormulaCatlog> catlogs = new ArrayList<>(items.size());
		for (Object item : items) {
			Map map = (Map) item;
			catlogs.add(ExternalFormulaCatlog.of((String) map.get("name"), (String) map.get("number")));
		}
		Map<String, String> serviceCfg = (Map<String, String>) catlogMap.get("mservice");
		service.setCloudId(serviceCfg.get("cloudId"));
		service.setAppId(serviceCfg.get("appId"));
		service.setService(serviceCfg.get("service"));
		service.setMethod(serviceCfg.get("method"));
		service.setBatchMethod(serviceCfg.get("batchMethod"));

		return Pair.onePair(catlogs, service);
	}

	/**
	 * Each array element becomes one raw map of formula fields.
	 */
	private List<Map> parseFormulaConfig(String json) {
		return JSON.parseArray(json, Map.class);
	}

}
