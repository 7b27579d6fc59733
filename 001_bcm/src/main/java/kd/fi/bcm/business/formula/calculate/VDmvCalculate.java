/*
 * Evaluates VDmv formulas, which read a money value from an OLAP cube for a model given by its
 * show number and a comma-separated list of dimension-and-member items. initFormula validates each
 * formula in turn, and a failed check records an exception that makes later checks skip that
 * formula. execCalculate reorders each formula's items by dimension sequence, groups formulas by
 * their first parameter, and runs one query per formula, filling the result back into it.
 */
package kd.fi.bcm.business.formula.calculate;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.formula.calculate.exception.InvalidParamException;
import kd.fi.bcm.business.formula.model.Formula;
import kd.fi.bcm.business.formula.model.VDmFormula;
import kd.fi.bcm.business.formula.model.VDmvFormula;
import kd.fi.bcm.business.formula.param.ParamItem;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.sql.MDResultSet;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.spread.formula.expr.StringExpr;

/**
 * VDmv：第一个参数为体系编码，第二个参数为以逗号分隔的维度及维度成员。
 */
public class VDmvCalculate extends AbstractCalculate<VDmvFormula> {

	/**
	 * Parameter positions: the model show number comes first and the dimension-and-member text
	 * second.
	 */
	private final static int MODEL_INDEX = 0;

	private final static int DIMS_INDEX = 1;

	@Override
	protected void initFormula() {
		// Order matters here: checkParams sets an exception when there are fewer than two
		// parameters or the model is missing. Every later step checks hasException before it reads
		// parameter 1.
		for (Formula f : originalFormulas) {
			checkParams(f);
			String cube = getCube(f);
			Map<String, String> shortNumber2Num = getShortNumber2Num(cube);
			handleDefaultParamVal(f, shortNumber2Num);
			checkMemberIsExit(f, shortNumber2Num, cube);
		}
	}

	@Override
	protected void execCalculate(List<VDmvFormula> formulas) {
		if (formulas.isEmpty())
			return;
		sortFormulaParamList(formulas);
		// 按体系分组
		Map<ParamItem, List<VDmvFormula>> formulaGroup = groupFormulas(formulas);
		if (formulaGroup.size() == 0) {
			return;
		}

		formulaGroup.entrySet().forEach(model -> {
			String cube = MemberReader.findModelNumberByShowNum(model.getKey().toString());
			Map<String, String> shortNumber2Num = getShortNumber2Num(cube);
			Map<String, Integer> memberNum2Dseq = MemberReader.getMemberNum2Dseq(cube);
			// Keys are full dimension numbers ordered by dimension sequence, so select fields and
			// filters go into the SQL in that order. The map is shared by all formulas of a group
			// and cleared for each formula.
			TreeMap<String, Collection<String>> kvMap = new TreeMap<String, Collection<String>>(
					(k1, k2) -> memberNum2Dseq.get(k1) - memberNum2Dseq.get(k2));
			caculateOlapValue(cube, shortNumber2Num, kvMap, model.getValue());
		});
	}

	/**
	 * Formulas naming the same model share one cube lookup and one set of member maps.
	 */
	private Map<ParamItem, List<VDmvFormula>> groupFormulas(List<VDmvFormula> formulas) {
		Map<ParamItem, List<VDmvFormula>> formulaGroup = formulas.stream()
				.collect(Collectors.groupingBy(formula -> formula.getParamList().get(0)));
		return formulaGroup;
	}

	private void caculateOlapValue(String cube, Map<String, String> shortNumber2Num,
			TreeMap<String, Collection<String>> kvMap, List<VDmvFormula> formulas) {
		formulas.forEach(f -> {
			kvMap.clear();
			HashMultimap<String, String> dim2MembMap = getSqlFilterDims(shortNumber2Num, f);
			dim2MembMap.asMap().forEach((k, v) -> {
				kvMap.put(k, v);
			});
			SQLBuilder sql = new SQLBuilder(cube);
			sql.addMeasures(FacTabFieldDefEnum.FIELD_MONEY.getField());

			// Each dimension becomes a select field. Its members are used as a filter unless any
			// of them is $all, so "$all;A" still leaves the dimension unfiltered.
			kvMap.forEach((k, v) -> {
				sql.addSelectField(k);
				boolean isAll = false;
				for (String tempv : v) {
					if (tempv.equalsIgnoreCase("$all")) {
						isAll = true;
					}
				}
				if (!isAll) {
					sql.addFilter(k, v.toArray(new String[] {}));
				}
			});
			// The query result map goes to fillBack, which writes the value into this formula.
			MDResultSet rs = OlapServiceHelper.queryData(sql);
			Map<String, Object> result = rs.asMap();
			f.fillBack(result);
		});

	}

	/**
	 * Builds a map from dimension number to a set of members. Example: an item whose member text
	 * is {A;B} loses its braces and yields A and B under the dimension number mapped from its
	 * short number. A repeated member is stored once because HashMultimap keeps sets.
	 */
	private HashMultimap<String, String> getSqlFilterDims(Map<String, String> shortNumber2Num, VDmvFormula f) {
		HashMultimap<String, String> dim2MembMap = HashMultimap.create();

		String[] arrays = null;
		String dimAndMembers = getParam(f, DIMS_INDEX);
		List<String> dim2MemList = Lists.newArrayList(dimAndMembers.split(","));
		for (String s : dim2MemList) {
			arrays = VDmFormula.splitDimAndMemb(s);
			if (arrays[1].startsWith("{") && arrays[1].endsWith("}")) {
				arrays[1] = arrays[1].substring(1, arrays[1].length() - 1);
			}
			String[] memArrays = arrays[1].split(";");
			for (String mem : memArrays) {
				dim2MembMap.put(shortNumber2Num.get(arrays[0]), mem);
			}
		}
		return dim2MembMap;
	}

	/**
	 * Example: with sequence 1 for X and 2 for Y, items in the order Y, X become X, Y. They are
	 * joined with commas and stored back as parameter 1 by changeDimParam.
	 */
	private void sortFormulaParamList(List<VDmvFormula> formulas) {
		formulas.forEach(f -> {
			Map<String, Integer> dimOrderMap = MemberReader.getMemberShortNum2Dseq(getCube(f));
			String dimAndMembers = getParam(f, DIMS_INDEX);
			List<String> dim2MemList = Lists.newArrayList(dimAndMembers.split(","));
			dim2MemList.sort((p1, p2) -> {
				String s1 = VDmFormula.splitDimAndMemb(p1)[0];
				String s2 = VDmFormula.splitDimAndMemb(p2)[0];
				return dimOrderMap.get(s1) - dimOrderMap.get(s2);
			});
			changeDimParam(f, dim2MemList);
		});

	}

	/**
	 * Yields an empty string when the formula already has an exception. If the lookup throws, it
	 * sets an exception on the formula and also yields an empty string.
	 */
	private String getCube(Formula f) {
		String cube = "";
		try {
			if (!f.hasException()) {
				String showNumber = getParam(f, MODEL_INDEX);
				cube = MemberReader.findModelNumberByShowNum(showNumber);
			}
		} catch (Exception e) {
			f.setException(new InvalidParamException(
					ResManager.loadKDString("体系不存在，请检查公式。", "VDmCalculate_0", "fi-bcm-business", new Object[0])));
		}
		return cube;
	}

	private void checkParams(Formula f) {
		if (!f.hasException()) {
			if (f.getParamList().size() < 2) {
				f.setException(new InvalidParamException(
						ResManager.loadKDString("参数个数少于2，请检查公式。", "VDmCalculate_1", "fi-bcm-business", new Object[0])));
				return;
			}

			String showNumber = getParam(f, MODEL_INDEX);
			// A null result from the cached bcm_model lookup by show number is reported as a
			// missing model.
			Optional<DynamicObject> model = Optional.ofNullable(BusinessDataServiceHelper.loadSingleFromCache("bcm_model",
					"number", new QFBuilder().add("shownumber", "=", showNumber).toArray()));
			if (!model.isPresent()) {
				f.setException(new InvalidParamException(
						ResManager.loadKDString("体系不存在，请检查公式。", "VDmCalculate_2", "fi-bcm-business", new Object[0])));
			}
		}
	}

	/**
	 * A StringExpr yields its literal value, and any other expression yields its toString text.
	 * The initial blank is always overwritten.
	 */
	private String getParam(Formula f, int index) {
		ParamItem modelParam = f.getParamList().get(index);
		String paramStr = " ";
		if (modelParam.getParam() instanceof StringExpr) {
			paramStr = ((StringExpr) modelParam.getParam()).getValue();
		} else {
			paramStr = modelParam.getParam().toString();
		}
		return paramStr;
	}

	/**
	 * This step only validates; the map returned here is discarded.
	 */
	private void handleDefaultParamVal(Formula f, Map<String, String> shortNumber2Num) {
		if (!f.hasException()) {
			getFormulaDim2member(f, shortNumber2Num);
		}
	}

	/**
	 * 获取参数中的维度成员
	 * 
	 * @param f
	 * @param shortNumber2Num
	 * @return 维度简码到成员的映射，参数为空或格式错误时为 null
	 */
	private Map<String, String> getFormulaDim2member(Formula f, Map<String, String> shortNumber2Num) {
		Map<String, String> formulaDim2member = new HashMap<>(16);

		String dimAndMembers = getParam(f, DIMS_INDEX);
		if (StringUtils.isEmpty(dimAndMembers)) {
			f.setException(new InvalidParamException(String.format(
					ResManager.loadKDString("维度参数不能为空。", "VDmCalculate_4", "fi-bcm-business", new Object[0]))));
			return null;
		}

		String[] dim2MemArr = dimAndMembers.split(",");
		try {
			for (String item : dim2MemArr) {
				String[] splitArr = VDmFormula.splitDimAndMemb(item);
				// Each item must split into exactly two parts, and the first part must be a known
				// dimension short number. The first bad item sets the exception and returns the
				// partial map.
				if (splitArr.length != 2 || !shortNumber2Num.containsKey(splitArr[0])) {
					f.setException(new InvalidParamException(String.format(
							ResManager.loadKDString("非法参数[%s]", "VDmCalculate_5", "fi-bcm-business", new Object[0]),
							item)));
					return formulaDim2member;
				}

				formulaDim2member.put(splitArr[0], splitArr[1]);
			}
		} catch (Exception e) {
			// Any exception thrown while splitting becomes a format error on the formula, and null
			// is returned.
			f.setException(new InvalidParamException(
					ResManager.loadKDString("参数格式错误。", "VDmCalculate_6", "fi-bcm-business", new Object[0])));
			log.error(e);
			return null;
		}

		return formulaDim2member;
	}

	private Map<String, String> getShortNumber2Num(String cube) {
		return MemberReader.getDimensionShortNumber2NumberMap(cube);
	}

	/**
	 * Items whose whole member text is $all are skipped. Other members are unwrapped from braces
	 * and split on semicolons, as in getSqlFilterDims. The first member that is null or the
	 * not-found node sets the exception and ends the check.
	 */
	private void checkMemberIsExit(Formula f, Map<String, String> shortNumber2Num, String cube) {
		if (!f.hasException()) {
			String dimAndMembers = getParam(f, DIMS_INDEX);
			String[] dim2MemArr = dimAndMembers.split(",");
			for (String item : dim2MemArr) {
				String[] splitArr = VDmFormula.splitDimAndMemb(item);
				if (!"$all".equalsIgnoreCase(splitArr[1])) {
					if (splitArr[1].startsWith("{") && splitArr[1].endsWith("}")) {
						splitArr[1] = splitArr[1].substring(1, splitArr[1].length() - 1);
					}
					String[] memSplitArr = splitArr[1].split(";");
					for (String memItem : memSplitArr) {
						IDNumberTreeNode member = MemberReader.findMemberByNumber(cube,
								shortNumber2Num.get(splitArr[0]), memItem);
						if (member == null || member == IDNumberTreeNode.NotFoundTreeNode) {
							f.setException(new InvalidParamException("Member \"" + memItem + "\" not found"));
							return;
						}
					}

				}
			}
		}
	}

	/**
	 * Replaces parameter 1 in place, so the parameter list keeps its length.
	 */
	private void changeDimParam(Formula f, List<String> dim2MemList) {
		f.getParamList().remove(1);
		f.getParamList().add(1, new ParamItem(new StringExpr(String.join(",", dim2MemList))));
	}

}
