/*
 * Runs each formula as an OLAP query over a model's money measure and passes the rows back to the
 * formula. initFormula first marks formulas with fewer than two parameters, or whose model
 * show-number loads no bcm_model record. execCalculate then reorders each formula's dimension
 * parameter by dimension sequence and builds a SQLBuilder query for every formula still without an
 * exception. Errors are stored on the formula with setException rather than thrown, so one bad
 * formula does not stop the others.
 */
package kd.fi.bcm.business.formula.calculate;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.formula.calculate.exception.InvalidParamException;
import kd.fi.bcm.business.formula.model.Formula;
import kd.fi.bcm.business.formula.model.VSDmvFormula;
import kd.fi.bcm.business.formula.param.ParamItem;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.sql.MDResultSet;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.spread.formula.expr.StringExpr;

public class VSDmvCalculate extends AbstractCalculate<VSDmvFormula>{

	private static final int MODEL_INDEX = 0;
	private static final int DIMS_INDEX = 1;
	/**
	 * group by参数的位置。
	 * 维度参数格式：维度1:成员1;成员2,维度2:成员3
	 */
	private static final int GROUPBY_INDEX = 3;

	/**
	 * Passed to setTop, so a query returns at most 10000 rows.
	 */
	private static final int DEFAUT_SIZE = 10000;

	@Override
	protected void initFormula() {
		for(Formula f : this.originalFormulas) {
			checkParams(f);
		}
	}

	@Override
	protected void execCalculate(List<VSDmvFormula> formulas) {

		if (formulas.isEmpty()) return;

		// Sorting runs for all formulas before any query because it may rewrite parameter 1 or
		// mark a formula as failed, which the hasException check below then sees.
		sortFormulaParamList(formulas);

		formulas.forEach(formula -> {

			if (formula.hasException()) return;

			String cube = MemberReader.findModelNumberByShowNum(formula.getParamList().get(0).toString());

			Map<String, String> shortNumber2Num = getShortNumber2Num(cube);

			formula.setShortNumber2Num(shortNumber2Num);

			Map<String, Integer> memberNum2Dseq = MemberReader.getMemberNum2Dseq(cube);

			// Keys are full dimension numbers ordered by dimension sequence, so filters and select
			// fields are added in model order.
			TreeMap<String, Collection<String>> kvMap = new TreeMap<>(
					(k1, k2) -> memberNum2Dseq.get(k1) - memberNum2Dseq.get(k2));

			caculateOlapValue(cube,shortNumber2Num,kvMap,formula);

		});

	}
	private void caculateOlapValue(String cube,Map<String, String> shortNumber2Num,TreeMap<String, Collection<String>> kvMap,VSDmvFormula formula) {
		kvMap.clear();
		//1.获取分布维度和成员
		HashMultimap<String, String> dim2MembMap = getSqlFilterDims(shortNumber2Num,formula,cube);
		dim2MembMap.asMap().forEach((k,v)->{
			kvMap.put(k, v);
		});
		//2.构造olapSQL
		SQLBuilder sql = new SQLBuilder(cube);
		sql.addMeasures(FacTabFieldDefEnum.FIELD_MONEY.getField());
		//放入group by字段
		List<String> groupList = VSDmvFormula.getNeedListByIndex(shortNumber2Num, formula, GROUPBY_INDEX);
		// With a group-by list only those fields are selected; without one, each filtered
		// dimension becomes a select field in the loop below.
		if(!CollectionUtils.isEmpty(groupList)) {
			groupList.forEach(e ->{
				sql.addSelectField(e);
			});
		}
		//限制返回条数
		sql.setTop(DEFAUT_SIZE);
		kvMap.forEach((k,v)->{
			//未设置group by
			if(CollectionUtils.isEmpty(groupList))
				sql.addSelectField(k);
			//判断到是否是$all
			boolean isAll = false;
			// Any member equal to $all, ignoring case, drops the filter for that dimension so all
			// its members are read; for example members A and $ALL add no filter.
			for(String tempv : v) {
				if(tempv.equalsIgnoreCase("$all"))
					isAll = true;
			}
			if(!isAll)
				sql.addFilter(k, v.toArray(new String[0]));
		});
		//3.olap查询结果
		MDResultSet rs = null;
		try {
			rs = OlapServiceHelper.queryData(sql);
		} catch (Exception e) {
			formula.setException(new InvalidParamException(e.getMessage()));
			rs = new MDResultSet();
		}
		//4.结果集回填
		formula.fillBack(rs);
	}

	/**
	 * Maps full dimension numbers to members from parameter 1: each comma-separated segment is
	 * split by splitDimAndMemb, its short dimension number is mapped through shortNumber2Num, and
	 * its member text is unwrapped and split on ';', so member text {A;B} adds A and B. A member
	 * not found in the cube marks the formula but is still added; $ALL is added without lookup.
	 */
	private HashMultimap<String, String> getSqlFilterDims(Map<String, String> shortNumber2Num,VSDmvFormula formula,String cube){
		HashMultimap<String, String> dim2MembMap = HashMultimap.create();
		String[] arrays = null;
		String dimAndMembers = getParam(formula,DIMS_INDEX);
		List<String> dim2MemList = Lists.newArrayList(dimAndMembers.split(","));
		String realDimVal = null;
		for(String s : dim2MemList) {
			arrays = VSDmvFormula.splitDimAndMemb(s);
			realDimVal = getRealDimVal(arrays[1]);
			String[] realDimValArr = realDimVal.split(";");
			for(String realDimValStr : realDimValArr) {
                if (!("$ALL".equalsIgnoreCase(realDimValStr))){
                    IDNumberTreeNode member = MemberReader.findMemberByNumber(cube, shortNumber2Num.get(arrays[0]), realDimValStr);
                    if (member == IDNumberTreeNode.NotFoundTreeNode || member == null) {
                        formula.setException(new InvalidParamException("Member \"" + realDimValStr + "\" not found"));
                    }
                }
                dim2MembMap.put(shortNumber2Num.get(arrays[0]),realDimValStr);
			}
		}
		return dim2MembMap;

	}

	/**
	 * Strips outer braces only when both are present: {A;B} becomes A;B, while {A stays unchanged.
	 */
	private String getRealDimVal(String curDimVal) {
		// 去掉外层的{}
		if (curDimVal.startsWith("{") && curDimVal.endsWith("}"))
			curDimVal = curDimVal.substring(1, curDimVal.length() - 1);

		return curDimVal;
	}
	/**
	 * Sorts the segments of parameter 1 by the sequence of their dimension short number, so with
	 * E=1 and P=2, P:x,E:y becomes E:y,P:x. A short number missing from dimOrderMap unboxes null,
	 * and the caught NullPointerException marks the formula and leaves its parameter unsorted.
	 */
	private void sortFormulaParamList(List<VSDmvFormula> formulas) {

		formulas.forEach(f -> {

			Map<String, Integer> dimOrderMap = MemberReader.getMemberShortNum2Dseq(getCube(f));
            String dimAndMembers = getParam(f,DIMS_INDEX);
			List<String> dim2MemList = Lists.newArrayList(dimAndMembers.split(","));

			try {
				dim2MemList.sort((p1, p2) -> {

					String s1 = VSDmvFormula.splitDimAndMemb(p1)[0];
					String s2 = VSDmvFormula.splitDimAndMemb(p2)[0];

					return dimOrderMap.get(s1) - dimOrderMap.get(s2);
				});
			} catch (NullPointerException e) {
				f.setException(new InvalidParamException("Dimension not found"));
				return;
			}
			changeDimParam(f, dim2MemList);
		});
	}
	/**
	 * Returns an empty string if the formula already has an exception or the lookup throws; a
	 * throwing lookup also marks the formula with a missing-model error.
	 */
	private String getCube(Formula f) {
		String cube  = "";
		try {
			if(!f.hasException()) {

				String showNumber = getParam(f,MODEL_INDEX);
				cube = MemberReader.findModelNumberByShowNum(showNumber);

			}
		}catch (Exception e) {
			f.setException(new InvalidParamException(ResManager.loadKDString("体系不存在，请检查公式。", "VDmCalculate_0", "fi-bcm-business")));
		}
		return cube;
	}
	private void checkParams(Formula f) {
		if(!f.hasException()) {
			// 参数个数至少为2
			if(f.getParamList().size()<2) {
				f.setException(new InvalidParamException(ResManager.loadKDString("参数个数少于2，请检查公式。", "VDmCalculate_1", "fi-bcm-business")));
				return;
			}
			// 体系存在
			String showNumber = getParam(f,MODEL_INDEX);
			Optional<DynamicObject> model = Optional.ofNullable(
					BusinessDataServiceHelper.loadSingleFromCache("bcm_model", "number",
							new QFBuilder().add("shownumber", "=", showNumber).toArray()));
			if(!model.isPresent())
				f.setException(new InvalidParamException(ResManager.loadKDString("体系不存在，请检查公式。", "VDmCalculate_2", "fi-bcm-business")));

		}
	}
    /**
     * A StringExpr yields its value rather than its toString, so string literals are read as their
     * content.
     */
    private String getParam(Formula f, int index) {
        ParamItem modelParam = f.getParamList().get(index);
        String paramStr = " ";
        if (modelParam.getParam() instanceof StringExpr) {
			paramStr = ((StringExpr)modelParam.getParam()).getValue();
        } else {
			paramStr = modelParam.getParam().toString();
        }
        return paramStr;
    }

	private Map<String,String> getShortNumber2Num(String cube){
		return MemberReader.getDimensionShortNumber2NumberMap(cube);
	}

	/**
	 * 参数排序后，替换公式的维度参数
	 */
	private void changeDimParam(Formula f,List<String> dim2Membs) {

		// Index 1 is DIMS_INDEX; removing and inserting at the same index keeps later parameters,
		// such as the group-by at index 3, in place.
		f.getParamList().remove(1);
		f.getParamList().add(1, new ParamItem(new StringExpr(String.join(",", dim2Membs))));

	}
}
