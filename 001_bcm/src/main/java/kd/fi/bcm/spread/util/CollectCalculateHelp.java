/*
 * Supports batch calculation of collection formulas whose general-ledger dimensions and members
 * must be mapped onto BCM dimensions and members. packRefParam checks each formula's gl dimensions
 * against its template float area and builds the reference parameters and the "dim-member"
 * multimaps through createRefParam. After a batch run, batchPackKeys reads each formula's results
 * by child expression uuid. It converts every result key through glMem2BcmMems into a list of BCM
 * members, ordered by the formula's "@" row/column dimensions, and wraps each list in a PackKey.
 * canBatchCal and walkFormula decide whether a formula's functions allow batch calculation.
 */
package kd.fi.bcm.spread.util;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import kd.bos.dataentity.Consumer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.formula.express.ExpressStatus;
import kd.fi.bcm.business.formula.model.key.IPackKey;
import kd.fi.bcm.business.formula.model.key.PackKey;
import kd.fi.bcm.business.formula.register.FormulaConfig;
import kd.fi.bcm.business.formula.register.FormulaRegister;
import kd.fi.bcm.business.model.AbstractFormula;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.AcctCollectConfigTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.spread.datacollect.model.RefParamResult;
import kd.fi.bcm.spread.formula.ExcelFormulaPaserHelper;
import kd.fi.bcm.spread.formula.IExpressionHandler;
import kd.fi.bcm.spread.formula.expr.BinaryOperationExpr;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;

/**
 * 采集 辅助计算
 *
 */
public class CollectCalculateHelp {

	/**
	 * Shared logger; it currently records parse failures from getExpression.
	 */
	protected static WatchLogger log = BcmLogFactory.getWatchLogInstance(true,CollectCalculateHelp.class);

	/**
	 * 封装refparam数据
	 * */
	public static RefParamResult packRefParam(List<AbstractFormula> batchCalList, Map<String,String> glDimToBcmDim) {
		// The result's three setters run for every formula that passes the checks, so the returned
		// object holds the maps built for the last such formula.
		RefParamResult refParamResult = new RefParamResult();
		for (AbstractFormula formula : batchCalList) {
			Pair<List<String>, List<String>> pair = getFormulaDimPair(formula.getFormulaStr());
			// p2 holds the formula's gl dimensions; when it is empty the formula is marked
			// unsupported and skipped.
			if(pair.p2.isEmpty()) {
				formula.setMsg("not support formula format.");
				continue;
			}
			Map<String, Set<String>> dimToMembs = AnalysisFormulaUtil.getFloatDimmembMap(formula.getTempleId(), formula.getFloatarea());
			Map<String, Set<String>> glDimToBcmMembs = new HashMap<>(10);
			boolean flag = false;
			for (String glDim : pair.p2) {
				// Each gl dimension must map, through glDimToBcmDim, to a BCM dimension present in
				// the float area. The first one that fails marks the formula and stops its
				// processing.
				if (!dimToMembs.containsKey(glDimToBcmDim.get(glDim))) {
					formula.setMsg("please check float dim.");
					flag = true;
					break;
				}
				glDimToBcmMembs.put(glDim, dimToMembs.get(glDimToBcmDim.get(glDim)));
			}
			if(!flag) {
				// k: glDim-glMem
				// v: bcmDim-bcmMem
				HashMultimap<String, String> glMem2BcmMems = HashMultimap.create();
				Map<String, Set<String>> refParam = Maps.newHashMap();
				// getAssgrpMapValue calls back for each assignment value, and the callback fills
				// glMem2BcmMems and refParam as side effects.
				HashMultimap<String, String> glDimBcmMem2GlMems = AnalysisFormulaUtil.getAssgrpMapValue(
						glDimToBcmMembs, (dy, gldim, v) -> createRefParam(dy, gldim, v, glDimToBcmDim, glDimToBcmMembs,
								glMem2BcmMems, refParam));
				refParamResult.setRefParam(refParam);
				refParamResult.setGlDimBcmMem2GlMems(glDimBcmMem2GlMems);
				refParamResult.setGlMem2BcmMems(glMem2BcmMems);
			}
		}
		return refParamResult;
	}

	/**
	 * assDyn 为空时直接使用 value 作为成员编码
	 * 
	 * */
	private static void createRefParam(DynamicObject assDyn, String gldim, String value,
			Map<String, String> glDimToBcmDim, Map<String, Set<String>> glDimToBcmMembs,
			HashMultimap<String, String> glMem2BcmMems, Map<String, Set<String>> refParam) {
		// Keys are "glDim-glNumber" and values are "bcmDim-bcmMember". For example, gldim "D1"
		// mapped to "X", with number "001" and cnumber "C01", gives "D1-001" → "X-C01" when C01 is
		// a float member. When both cnumber and number match, the key gets both values.
		if (assDyn != null) {
			String cnumber = assDyn.getString("cnumber");
			String number = assDyn.getString("number");
			//检查 cnumber 是否在对应成员中,有就作为refParam保留
			if (StringUtils.isNotEmpty(cnumber) && glDimToBcmMembs.get(gldim).contains(cnumber)) {
				glMem2BcmMems.put(gldim+"-"+number,glDimToBcmDim.get(gldim)+"-"+cnumber);
				refParam.computeIfAbsent(gldim, e -> new HashSet<>()).add(number);
			}
			//检查 number 是否在对应成员中,有就作为refParam保留
			if (glDimToBcmMembs.get(gldim).contains(number)) {
				glMem2BcmMems.put(gldim+"-"+number,glDimToBcmDim.get(gldim)+"-"+number);
				refParam.computeIfAbsent(gldim, e -> new HashSet<>()).add(number);
			}
		} else {
			// Without an assignment object, the value serves as both the gl member and the BCM
			// member.
			refParam.computeIfAbsent(gldim, e -> new HashSet<>()).add(value);
			glMem2BcmMems.put(gldim+"-"+value,glDimToBcmDim.get(gldim)+"-"+value);
		}
	}

	/**
	 * 获取每个公式及其嵌套公式对应的指标dim，合并后生成需要构建的表示查询的packKey
	 * */
	public static List<IPackKey> batchPackKeys(List<ExpressStatus> expressStatusList,
			List<AbstractFormula> formulas, Map<String, Object> collectResultSet, Long modelId,
			HashMultimap<String, String> glMem2BcmMems, List<AbstractFormula> failFormula) {
		// expressStatusList and formulas are parallel lists matched by index.
		List<List<String>> bcmDimMems = new ArrayList<>(16);
		List<String> referenceBcmDimList = Lists.newArrayList();
		for (int i = 0; i < formulas.size(); i++) {
			List<String> childParseExpr = expressStatusList.get(i).getChildParseExpr();
			//根据childParseExpr 获取 计算结果
			AbstractFormula formula = formulas.get(i);
			List<Map<String, Object>> formulaResultList = getFormulaResulaList(formula, childParseExpr,collectResultSet);
			// A formula carrying a message is added to failFormula. It is skipped unless the CM014
			// string-check option is on, in which case it continues with its empty result maps.
			if(StringUtils.isNotEmpty(formula.getMsg())) {
				failFormula.add(formula);
				if(!ConfigServiceHelper.getBoolChildParam(modelId, "CM014", AcctCollectConfigTypeEnum.ISSTRINGCHECK.getNumber())) {
					continue;
				}
			}
			// The list is reassigned for each formula, so every PackKey built after the loop uses
			// the dimensions of the last formula processed.
			referenceBcmDimList = bcmDimReference(formula);
			List<Pair<List<String>, List<String>>> childFormulaPair = new ArrayList<>(10);
			// Collects one dimension pair per qualifying child function, in walk order.
			// getBcmMemFromFormulaResult matches these pairs to result maps by position.
			walkFormula(getExpression(formula),// 获取数据指标维度
					e -> getChildFormulaPair(e, childFormulaPair));
			bcmDimMems.addAll(getBcmMemFromFormulaResult(formulaResultList,
					referenceBcmDimList, childFormulaPair, glMem2BcmMems));
		}
		List<IPackKey> packKeys = new ArrayList<>(16);
		for (List<String> bcmMems : bcmDimMems) {
			packKeys.add(new PackKey(bcmMems, referenceBcmDimList));
		}

		return packKeys;
	}
	
	/**
	 * Returns null when the formula string cannot be parsed; the exception is only logged.
	 */
	private static Expression getExpression(AbstractFormula f) {
		Expression exp =null;
		try {
			exp = ExcelFormulaPaserHelper.parse(f.getFormulaStr()); // 解析每个公式
		} catch (Exception e) {
			log.error(e);
		}
		return exp;
	}
	
	// 数据指标维度
	private static List<String> bcmDimReference(AbstractFormula formula) {
		
		// Picks the row/column dimensions whose member number is "@". For example, rowcols
		// ["acct","org"] with rowcolMemNum ["@","100"] gives ["acct"].
		String[] rowcols = formula.getRowcols();
		String[] rowcolMemNum = formula.getRowcolMemNum();
		List<String> referenceBcmDimList = Lists.newArrayList();
		for (int i =0; i <rowcolMemNum.length;i++) {
			if ("@".equals(rowcolMemNum[i])) {
				referenceBcmDimList.add(rowcols[i]);
			}
		}
		return referenceBcmDimList;
	}

	/**
	 * Binary operations are ignored and every FunctionExpr reached is passed to the consumer; a
	 * null consumer makes the walk do nothing.
	 */
	public static void walkFormula(Expression exp, Consumer<FunctionExpr> consumer) {
		ExcelFormulaPaserHelper.walk(exp, (IExpressionHandler) e -> {
			if (e instanceof BinaryOperationExpr) {
				return;
			}
			if (e instanceof FunctionExpr && consumer != null) {
				consumer.accept((FunctionExpr) e);
			}
		});

	}

	private static void getChildFormulaPair(FunctionExpr e,
			List<Pair<List<String>, List<String>>> childFormulaPair) {
		// Only functions that Excel does not support, that are configured as batchable and whose
		// text contains "@" contribute a pair.
		if (FormulaRegister.getExcelNotSupportFormulas().contains(e.getFuncionName().toLowerCase(Locale.ENGLISH))
				&& !isNotBatchCalFormula(e)) {
			Pair<List<String>, List<String>> pair = getFormulaDimPair(e.toString()); // 获取计算的指标
			childFormulaPair.add(pair);
			return;
		}
	}

	/**
	 * Rebuilds the set of batchable function numbers from FormulaConfig on every call.
	 */
	private static boolean isNotBatchCalFormula(FunctionExpr e) {
		// 不支持批量计算或不含@指标维度时返回true
		Set<String> batchSupportFormulas = FormulaConfig.getInstance().getFormulaList().stream()
				.filter(config -> Boolean.parseBoolean(config.get("isSupportedBatch")))
				.map(config -> config.get("number")).map(String::toLowerCase).collect(Collectors.toSet());
		return !batchSupportFormulas.contains(e.getFuncionName().toLowerCase(Locale.ENGLISH))
				|| e.toString().indexOf("@") == -1;
	}

	// 指标+描述
	private static Pair<List<String>, List<String>> getFormulaDimPair(String formulaStr) {
		// The pair starts with two empty lists that generateFloatAcctDy fills; callers read p2 as
		// the gl dimension list.
		Pair<List<String>, List<String>> pair = Pair.onePair(Lists.newArrayList(), Lists.newArrayList());
		AnalysisFormulaUtil.generateFloatAcctDy(formulaStr, pair);
		return pair;
	}

	private static List<List<String>> getBcmMemFromFormulaResult(List<Map<String, Object>> formulaResultList,
			List<String> referenceBcmDimList, List<Pair<List<String>, List<String>>> childFormulaPair,
			HashMultimap<String, String> glMem2BcmMems) {
		List<List<String>> bcmMemList = new ArrayList<>(16);
		// Result j belongs to child pair j. Each result key is split on "|", and the number of
		// parts must equal the number of gl dimensions, otherwise a KDBizException is thrown.
		for (int j = 0; j < formulaResultList.size(); j++) {
			List<String> glIndex = childFormulaPair.get(j).p2;
			for (String glDimMem : formulaResultList.get(j).keySet()) {
				// For example, glIndex ["D1","D2"] and key "001|A" look up "D1-001" and "D2-A".
				String[] split = glDimMem.split("\\|");
				Map<String, String> map = Maps.newHashMap();
				List<String> memsList = Lists.newArrayList();
				if (split.length != glIndex.size()) {
					throw new KDBizException(String.format(
							"result dim not correct: result dim size %d, formula dim size %d", split.length, glIndex.size()));
				}
				for (int i = 0; i < split.length; i++) {
					glMem2BcmMems.get(glIndex.get(i) + "-" + split[i]).forEach(bcm2Mems -> {
						// Each mapped "bcmDim-bcmMember" value is split at its first hyphen into a
						// dimension and a member.
						int index = bcm2Mems.indexOf("-");
						map.put(bcm2Mems.substring(0, index), bcm2Mems.substring(index+1));
					});
				}
				// Members are ordered by the "@" dimensions, and a dimension with no mapped member
				// yields a null entry.
				referenceBcmDimList.forEach(dim -> memsList.add(map.get(dim)));
				bcmMemList.add(memsList);
			}
		}

		return bcmMemList;
	}

	/**
	 * 有公式 根据公式获取结果
	 * @param formula 公式
	 * @param childParseExpr 每个公式的uuid
	 * @param collectResultSet 计算结果
	 * @return
	 */
	private static List<Map<String, Object>> getFormulaResulaList(AbstractFormula formula, List<String> childParseExpr,Map<String, Object> collectResultSet) {
		// Each uuid adds exactly one entry. A failed or missing result adds an empty map and sets
		// the formula's message, which keeps the positions aligned with the child pairs.
		List<Map<String, Object>> formulaResultList = Lists.newArrayList();// 查询源中的数据
		for (String childUUID : childParseExpr) {
			//childParseExpr中每个uuid应该对应collectResultSet中 计算结果
			Object v = collectResultSet.get(childUUID);
			if (v instanceof Map) {
				Map<String, Object> value = (Map<String, Object>) v;
				formulaResultList.add(value);
			}else if(v instanceof Exception) {
				formula.setMsg("value exception : " + v);
				formulaResultList.add(Maps.newHashMap());
			} else {
				formula.setMsg("calculate fail: result value is null.");
				formulaResultList.add(Maps.newHashMap());
			}
		}
		return formulaResultList;
	}

	/**
	 * Starts as true and turns false at the first Excel-unsupported function that is either not
	 * configured as batchable or has no "@" in its text.
	 */
	public static Boolean canBatchCal(AbstractFormula f) {
		Set<String> batchSupportFormulas = FormulaConfig.getInstance().getFormulaList().stream()
				.filter(config -> Boolean.parseBoolean(config.get("isSupportedBatch")))
				.map(config -> config.get("number")).map(String::toLowerCase).collect(Collectors.toSet());
		AtomicBoolean canBatchCal = new AtomicBoolean(true);
		walkFormula(getExpression(f),e-> excuteCanBatchCal(e,canBatchCal,batchSupportFormulas));
		return canBatchCal.get();
	}



	private static void excuteCanBatchCal(FunctionExpr e, AtomicBoolean canBatchCal, Set<String> batchSupportFormulas) {
		// The canBatchCal.get() guard keeps a false result from being set back to true by a later
		// function.
		if (FormulaRegister.getExcelNotSupportFormulas().contains(e.getFuncionName().toLowerCase(Locale.ENGLISH)) && canBatchCal.get()) {
			canBatchCal.set(batchSupportFormulas.contains(e.getFuncionName().toLowerCase(Locale.ENGLISH)) && e.toString().indexOf("@") != -1);
		}
	}
}
