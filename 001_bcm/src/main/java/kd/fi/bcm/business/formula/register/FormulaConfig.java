/*
 * Holds the catalogs and formula definitions offered to report users, merged from bundled JSON
 * resources and from the external formula loader. The instance is kept in the thread cache and is
 * built on first request. Building reads the bundled files first and the external configs second,
 * so bundled catalogs and formulas come before external ones in the lists. Formulas from the
 * bundled files are also remembered by upper-cased number, which separates internal functions from
 * external ones.
 */
package kd.fi.bcm.business.formula.register;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.fi.bcm.business.util.ResourcesLoaderUtil;
import kd.fi.bcm.common.util.MapInitHelper;

public class FormulaConfig {

	/**
	 * 加载资源文件中的报表函数定义
	 */

	public static FormulaConfig getInstance() {
		return ThreadCache.get("FormulaLoadInstance", FormulaConfig::new);
	}

	private FormulaConfig() {
		this.readConfig();
	}

	public static final String formula_catalog_path = "bcmformula/rpt_formulas_catalog_list.json"; // 函数目录
	public static final String formula_list_path = "bcmformula/rpt_formulas_list.json"; // 函数定义
	public static final String formula_rptinv_list_path = "bcmformula/rptinv_formulas_list.json"; // 函数定义
	public static final String formula_inv_list_path = "bcmformula/inv_formulas_list.json"; // 函数定义
	public static final String formula_comadjust_path = "bcmformula/comadjust_formulas_list.json"; // 函数定义

	/**
	 * Each entry has number and name keys.
	 */
	private List<Map<String, String>> catalogList = new ArrayList<>();
	/**
	 * Each entry holds number, catalog, name, description and isSupportedBatch, all as strings.
	 */
	private List<Map<String, String>> formulaList = new ArrayList<>();
	/**
	 * Upper-cased numbers of formulas read from the bundled files only.
	 */
	private Set<String> internalFormulaSet = new HashSet<>();

	public List<Map<String, String>> getCatalogList() {
		return catalogList;
	}

	public List<Map<String, String>> getFormulaList() {
		return formulaList;
	}

	/**
	 * Builds a fresh set of lower-cased numbers on each call, so changing it does not touch
	 * formulaList.
	 */
	public Set<String> getFormulaNumberSet() {
		Set<String> numbers = new HashSet<>(16);
		for(Map<String, String> map:formulaList){
			numbers.add(map.get("number").toLowerCase(Locale.ENGLISH));
		}
		return numbers;
	}

	@SuppressWarnings("rawtypes")
	private void readConfig() {
		readInnerConfig();
		readExternalConfig();
	}

	private void readInnerConfig() {
		List<Map> formulaCatalogs = ResourcesLoaderUtil.getMapListFromResources(formula_catalog_path);
		for (Map formulaCatalog : formulaCatalogs) {
			String number = (String) formulaCatalog.get("number");
			String name = (String) formulaCatalog.get("name");
			catalogList.add(MapInitHelper.ofMap("number", number, "name", name));
		}

		// Formulas from both bundled definition lists read here are marked internal.
		List<Map> formulas = ResourcesLoaderUtil.getMapListFromResources(formula_list_path);
		readFormula(formulas, true);

		formulas = ResourcesLoaderUtil.getMapListFromResources(formula_inv_list_path);
		readFormula(formulas, true);
	}

	@SuppressWarnings("rawtypes")
	private void readExternalConfig() {
		// External formulas are added with the internal flag off, so isInternalFormula returns
		// false for them.
		ExternalFormulaLoader.getInstance().loadExternalFormulaConfig().forEach(cfg -> {
			cfg.getCatlogs().forEach(c -> catalogList.add(MapInitHelper.ofMap("number", c.getNumber(), "name", c.getName())));
			readFormula(cfg.getFormulas(), false);
		});
	}

	@SuppressWarnings("rawtypes")
	private void readFormula(List<Map> formulas, boolean isInternalFormula) {
		for (Map formula : formulas) {
			String number = (String) formula.get("number");
			String catalog = (String) formula.get("catalog");
			String name = (String) formula.get("name");
			String description = (String) formula.get("description");
			// String.valueOf turns a Boolean into "true" or "false" and a missing value into the
			// text "null".
			String isSupportedBatch = String.valueOf(formula.get("isSupportedBatch"));
			formulaList.add(MapInitHelper.ofMap("number", number, 
					"catalog", catalog, 
					"name", name, 
					"description", description, 
					"isSupportedBatch", isSupportedBatch));
			if ( isInternalFormula ) {
				internalFormulaSet.add(number.toUpperCase(Locale.ENGLISH));
			}
		}
	}

	/**
	 * Case-insensitive: if the bundled files define Sum, both "sum" and "SUM" return true.
	 */
	public boolean isInternalFormula(String formulaName) {
		return internalFormulaSet.contains(formulaName.toUpperCase(Locale.ENGLISH));
	}

}
