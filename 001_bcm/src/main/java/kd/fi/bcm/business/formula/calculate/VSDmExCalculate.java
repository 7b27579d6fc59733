/*
 * Evaluates formulas that query extension data for a consolidation model. initFormula validates
 * each formula's parameters and resolves the model, the extension model and its group. It then
 * stores member, field, group-by, order-by, sort and top settings on the formula. execCalculate
 * later sorts each formula's dimension list by dimension sequence and groups the formulas by their
 * first parameter. For each formula it builds an ExtSQLBuilder query over the common or business
 * extension table and hands the rows back through fillMResult. Validation failures are recorded on
 * the formula as InvalidParamException instead of being thrown, and initFormula's later checks
 * return early for a formula that already carries one.
 */
package kd.fi.bcm.business.formula.calculate;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.ExtDimensionHelper;
import kd.fi.bcm.business.disclosure.DataSetExtService;
import kd.fi.bcm.business.extdata.ExtFieldMappedService;
import kd.fi.bcm.business.formula.calculate.exception.InvalidParamException;
import kd.fi.bcm.business.formula.model.Formula;
import kd.fi.bcm.business.formula.model.VDmExFormula;
import kd.fi.bcm.business.formula.model.VDmFormula;
import kd.fi.bcm.business.formula.model.VSDmExFormula;
import kd.fi.bcm.business.formula.param.ParamItem;
import kd.fi.bcm.business.sql.ExtSQLBuilder;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ExtendDimGroupType;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.spread.formula.expr.StringExpr;

public class VSDmExCalculate extends AbstractCalculate<VSDmExFormula> {

	/**
	 * The index constants give positions in the formula's parameter list: 0 is the model show
	 * number, 1 the extension model number, 2 the comma-separated dim.member list, 3 the extension
	 * dimensions or fields, 4 group by, 5 order by, 6 the ascending flag and 7 the top count.
	 */
	private final static int						MODEL_INDEX			= 0;

	private final static int						EXDIM_INDEX			= 1;

	private final static int						DIMS_INDEX			= 2;

	private final static int						EXMEMBER_INDEX		= 3;

	private final static int						GROUP_INDEX			= 4;

	private final static int						ORDER_INDEX			= 5;

	private final static int						ASC_INDEX			= 6;

	private final static int						TOP_INDEX			= 7;

	/**
	 * A member that is not found is accepted only if its lower-cased text is one of these tokens;
	 * see checkMember.
	 */
	private final static List<String> presetVar=Lists.newArrayList("$all","$cur");

	/**
	 * 初始化公式
	 */
	@Override
	protected void initFormula() {
		// The order of calls matters: checkParams sets the model and extension group, getCube
		// returns "" once the formula has an exception, and checkMemberIsExit then returns at once
		// for that formula.
		for (VSDmExFormula f : originalFormulas) {
			checkParams(f);
			String cube = getCube(f);
			Map<String, String> shortNumber2Num = getShortNumber2Num(cube);
			f.setShortNumber2Num(shortNumber2Num);
			checkMemberIsExit(f, shortNumber2Num,cube);
		}
	}

	/**
	 * 批量计算公式
	 */
	@Override
	protected void execCalculate(List<VSDmExFormula> formulas) {
		if (formulas.isEmpty())
			return;
		// Rewrites parameter 2 of each formula so that its dim.member items follow dimension
		// sequence order before the queries are built.
		sortFormulaParamList(formulas);
		Map<ParamItem, List<VSDmExFormula>> formulaGroup = groupFormulas(formulas);
		if (formulaGroup.size() == 0)
			return;
		formulaGroup.entrySet().forEach(model -> {
			// The group key is the first ParamItem, the model show number, so its toString is
			// turned back into the cube number here.
			String cube = MemberReader.findModelNumberByShowNum(model.getKey().toString());
			Map<String, String> shortNumber2Num = getShortNumber2Num(cube);
			caculateExtValue(cube, shortNumber2Num, model.getValue());
		});

	}

	private Map<ParamItem, List<VSDmExFormula>> groupFormulas(List<VSDmExFormula> formulas) {
		Map<ParamItem, List<VSDmExFormula>> formulaGroup = formulas.stream()
				.collect(Collectors.groupingBy(formula -> formula.getParamList().get(0)));
		return formulaGroup;
	}

	/**
	 * 批量计算公式
	 */

	private void caculateExtValue(String cube, Map<String, String> shortNumber2Num, List<VSDmExFormula> formulas) {

		// memberNum2Dseq starts as a copy of the dimension sequence map and, per formula, gains
		// user-defined field columns carrying their dimension's sequence. It is not cleared
		// between formulas, so entries added for earlier formulas remain.
		Map<String, Integer> originmemberNum2Dseq = MemberReader.getMemberNum2Dseq(cube);
		Map<String, Integer> memberNum2Dseq = new HashMap<>(originmemberNum2Dseq.size());
		DataSetExtService extService = new DataSetExtService();
		for (VSDmExFormula formula : formulas) {
			String extNumber = (String) formula.getExtModel().p2;
			String dimAndMembers = getParam(formula, DIMS_INDEX);
			// p2 of the extension group is the group type set in checkParams; the COMMON type
			// reads bcm_extenddata and any other type reads bcm_extenddata_bus.
			String extendEntity = ExtendDimGroupType.COMMON.getIndex().equals(formula.getExtGroup().p2)
					? "bcm_extenddata"
					: "bcm_extenddata_bus";
			Map<String, String> shortmapsToCol = new HashMap<>(shortNumber2Num.size());
			// Builds the inverse of shortNumber2Num keyed by the lower-cased dimension number; for
			// example, short "EN" with number "Entity" gives entity → EN.
			shortNumber2Num.entrySet().stream().forEach(s -> {
				String s1 = shortmapsToCol.put(s.getValue().toLowerCase(Locale.ENGLISH), s.getKey());// 维度与字段的映射
			});
			Set<String> userdifinenumbers = extService.getUserDimNumbers((Long) formula.getModel().p1);
			ExtFieldMappedService mapService = new ExtFieldMappedService((Long) formula.getModel().p1,(String) formula.getExtGroup().p1);
			// Maps each user-defined dimension number of the model to its column in this extension
			// group.
			Map<String, String> userdefinedims = mapService.getDimsFieldMapped(userdifinenumbers.toArray(new String[0]));
			// 维度成员映射
			HashMultimap<String, String> dim2MembMap = extService.getSqlFilterDims(shortNumber2Num, dimAndMembers,
					userdefinedims);
			// 字段数据类型映射
			Map<String, String> fieldMappedForCols = mapService.getColsFieldMapped(formula.getExtFields());
			Map<String, String> fieldMappedForTypes = extService.getColsTypeMapped(formula.getExtFields(),
					(Long) formula.getModel().p1,(String) formula.getExtGroup().p1);
			// 取数字段分组
			Map<String, String> fieldcals = extService.getFieldsByType(fieldMappedForCols, fieldMappedForTypes, "cal");
			Map<String, String> fielduncals = extService.getFieldsByType(fieldMappedForCols, fieldMappedForTypes,
					"uncal");

			// Lets user-defined dimension columns sort at the position of the dimension they
			// belong to.
			memberNum2Dseq.putAll(originmemberNum2Dseq);
			userdefinedims.entrySet().forEach(s -> {
				if (memberNum2Dseq.containsKey(s.getKey())) {
					memberNum2Dseq.put(s.getValue(), memberNum2Dseq.get(s.getKey()));
				}
			});
			ExtSQLBuilder sql = new ExtSQLBuilder(cube);
			sql.setModelnumber((String) formula.getModel().p2);
			sql.setExtmodelnumber(extNumber);
			sql.setEntityname(extendEntity);
			sql.addMeasures(fieldcals.values().toArray(new String[0]));
			sql.setShortmapsToCol(shortmapsToCol);
			sql.setShortnumbermaps(shortNumber2Num);
			sql.setFieldMappedForCols(fieldMappedForCols);
			sql.setMultiRow(formula.getMultiRow());
			sql.setFieldMappedForDims(userdefinedims);
			// Orders filter dimensions by sequence so addFilter is called in dimension order;
			// every key of dim2MembMap must be present in memberNum2Dseq.
			TreeMap<String, Collection<String>> kvMap = new TreeMap<String, Collection<String>>((k1, k2) -> {
				return memberNum2Dseq.get(k1) - memberNum2Dseq.get(k2);
			});
			kvMap.clear();
			dim2MembMap.asMap().forEach((k, v) -> kvMap.put(k, v));

			kvMap.forEach((k, v) -> sql.addFilter(k, v.toArray(new String[0])));
			// 处理group by、top、order by
			sql.addGroupby(formula.getGroupby());
			sql.addOrderby(formula.getOrderby());
			sql.setTop(formula.getTop());
			// Explicit group-by items from parameter 4 are short numbers, so they are swapped for
			// real columns: a user-defined dimension maps to its field column, and any other item
			// maps to its dimension number. Each column is both selected and grouped.
			if (sql.getGroupby().length != 0) {
				String[] originGroupby = sql.getGroupby();
				sql.clearGroupby();
				Arrays.stream(originGroupby).forEach(s -> {
					if(userdefinedims.containsKey(s)) {
						sql.addSelectField(userdefinedims.get(s));
						sql.addGroupby(userdefinedims.get(s));

					}else {
						sql.addSelectField(shortNumber2Num.get(s));
						sql.addGroupby(shortNumber2Num.get(s));
					}
				});
			}else if(sql.getGroupby().length ==0) {
		        Arrays.stream((String[]) formula.getMultiRow().p1).forEach(s -> {
					if(userdefinedims.containsKey(s)) {
						sql.addSelectField(userdefinedims.get(s));
						sql.addGroupby(userdefinedims.get(s));

					}else {
						sql.addSelectField(shortNumber2Num.get(s));
						sql.addGroupby(shortNumber2Num.get(s));
					}
		        	
		        });
		        Arrays.stream(formula.getAllDimShortNumber()).forEach(s -> {
					if(userdefinedims.containsKey(s)) {
						sql.addSelectField(userdefinedims.get(s));
						sql.addGroupby(userdefinedims.get(s));

					}else {
						sql.addSelectField(shortNumber2Num.get(s));
						sql.addGroupby(shortNumber2Num.get(s));
					}
		        });
		        

			}
			if (fielduncals.size() > 0) {
				fielduncals.values().forEach(s -> {
					sql.addSelectField(s);
					sql.addGroupby(s);
				});

			}
			// Order-by short numbers are mapped to columns in the same way as group-by items.
			if (sql.getOrderby().length != 0) {
				String[] originOrderby = sql.getOrderby();
				sql.clearOrderby();
				Arrays.stream(originOrderby).forEach(s -> {
					if(userdefinedims.containsKey(s)) {
						sql.addOrderby(userdefinedims.get(s));

					}else {
						sql.addOrderby(shortNumber2Num.get(s));
					}
				});
			}
			

		        // Selects the dimension items of parameter 3 again as dimension numbers, and then
		        // every mapped extension field column.
		        Arrays.stream((String[]) formula.getMultiRow().p1).forEach(s -> sql.addSelectField(shortNumber2Num.get(s)));
			// 拓展维
			// 扩展字段
		        sql.addSelectField(fieldMappedForCols.values().toArray(new String[0]));

			List<Map<String, Object>> result = extService.queryMultiData(sql);
			// The rows go back to the formula in a single-entry map keyed by the formula's own
			// key.
			Map<String, List<Map<String, Object>>> res = new HashMap<String, List<Map<String, Object>>>(1);
			res.put(formula.getKey(), result);
			formula.fillMResult(res);

		}

	}

	private void sortFormulaParamList(List<VSDmExFormula> formulas) {
		formulas.forEach(f -> {
			Map<String, Integer> dimOrderMap = MemberReader.getMemberShortNum2Dseq(getCube(f));
			String dimAndMembers = getParam(f, DIMS_INDEX);
			List<String> dim2MemList = Lists.newArrayList(dimAndMembers.split(","));
			// Dimension short numbers missing from dimOrderMap sort last.
			dim2MemList.sort((p1, p2) -> {
				// Element 0 of splitDimAndMemb is the dimension short number; only that part
				// decides the order. For example, "EN.x,AC.y" becomes "AC.y,EN.x" when AC has the
				// lower sequence.
				String s1 = VSDmExFormula.splitDimAndMemb(p1)[0];
				String s2 = VSDmExFormula.splitDimAndMemb(p2)[0];
				return Integer.compare(dimOrderMap.getOrDefault(s1, Integer.MAX_VALUE),
						dimOrderMap.getOrDefault(s2, Integer.MAX_VALUE));
			});
			changeDimParam(f, dim2MemList);
		});
	}

	/**
	 * Returns "" when the formula already has an exception or the show-number lookup throws; in
	 * the second case the formula is marked with a missing-model exception.
	 */
	private String getCube(Formula f) {
		String cube = "";
		try {
			if (!f.hasException()) {
				String showNumber = getParam(f, MODEL_INDEX);
				cube = MemberReader.findModelNumberByShowNum(showNumber);
			}
		} catch (Exception e) {
			f.setException(new InvalidParamException(ResManager.loadKDString("体系不存在，请检查公式。", "VDmExCalculate_1", "fi-bcm-business", new Object[0])));
		}

		return cube;
	}

	/**
	 * Resolves in a fixed order: model, then extension model within that model, then the extension
	 * group. Each failure records an exception and returns, so later values stay unset.
	 */
	private void checkParams(VSDmExFormula f) {
		if (!f.hasException()) {
			// Only the count of three is checked here. Later parameters up to TOP_INDEX are
			// optional and read as empty.
			if (f.getParamList().size() < 3) {
				f.setException(new InvalidParamException(ResManager.loadKDString("参数个数少于3，请检查公式。", "VDmExCalculate_2", "fi-bcm-business", new Object[0])));
				return;
			}
			String showNumber = getParam(f, MODEL_INDEX);
			// loadSingle returns null when no model has this show number, and the Optional turns
			// that into the missing-model branch.
			Optional<DynamicObject> model = Optional.ofNullable(BusinessDataServiceHelper.loadSingle("bcm_model", "id,number,shownumber", new QFBuilder().add("shownumber", "=", showNumber).toArray()));
			if (!model.isPresent()) {
				f.setException(new InvalidParamException(ResManager.loadKDString("体系不存在，请检查公式。", "VDmExCalculate_1", "fi-bcm-business", new Object[0])));
				return;
			}
			f.setModel(new Tuple(model.get().getLong("id"), model.get().getString("shownumber"),
					model.get().getString("number")));
			String extnumber=getParam(f,EXDIM_INDEX);
			Optional<DynamicObject> extmodel=
					Optional.ofNullable(BusinessDataServiceHelper.loadSingle("bcm_extendsmodel", "id,number,extendsgroup",
							new QFBuilder().add("number", "=", extnumber).and("model", "=",model.get().getLong("id")).toArray()));
			if(!extmodel.isPresent()) {
				f.setException(new InvalidParamException(String.format(ResManager.loadKDString("拓展模型%s不存在，请检查公式。", "VDmExCalculate_3", "fi-bcm-business", new Object[0]),extnumber)));
				return;
			}
			// The group is found through the extension model's extendsgroup number within the
			// model.
			DynamicObject groupObj=ExtDimensionHelper.getExtGroupByNumber(model.get().getLong("id"),
					extmodel.get().getString("extendsgroup.number"));
			f.setExtModel(new Pair(extmodel.get().getLong("id"),extnumber));

			// p1 holds the group number, passed to ExtFieldMappedService, and p2 the group type,
			// which picks the table in caculateExtValue.
			f.setExtGroup(new Pair(groupObj.getString("number"),groupObj.getString("grouptype")));

		}

	}

	/**
	 * Trailing parameters that are absent read as "", which is how the optional parameters are
	 * skipped. A StringExpr yields its raw value, and any other expression yields its toString.
	 */
	private String getParam(Formula f, int index) {
		if (index >= f.getParamList().size()) {
			return "";
		}
		ParamItem modelParam = f.getParamList().get(index);
		String paramStr = " ";
		if (modelParam.getParam() instanceof StringExpr) {
			paramStr = ((StringExpr) modelParam.getParam()).getValue();
		} else {
			paramStr = modelParam.getParam().toString();
		}

		return paramStr;
	}

	private Map<String, String> getShortNumber2Num(String cube) {
		return MemberReader.getDimensionShortNumber2NumberMap(cube);
	}
	/**
	 * Checks the members of parameter 2 and splits parameter 3 into dimensions and extension
	 * fields. It then stores group by, order by, the ascending flag, top and the list of checked
	 * dimensions on the formula.
	 */
	private void checkMemberIsExit(VSDmExFormula f, Map<String,String> shortNumber2Num,String cube) {
		List<String> left = new ArrayList<>(8);
		List<String> right = new ArrayList<>(8);
		List<String> allDimShortNumbers = new ArrayList<>(8);
		if (f.hasException()) {
			return;
		}
		if(!f.hasException()) {
			String dimAndMembers = getParam(f, DIMS_INDEX);
			String[] dim2MemArr = dimAndMembers.split(",");
			for (String item : dim2MemArr) {
				String[] splitArr = VDmFormula.splitDimAndMemb(item);
				// An item whose dimension is not in the cube is skipped without an exception and
				// is not recorded.
				if (shortNumber2Num.containsKey(splitArr[0])) {
					// Curly braces are stripped and members are split on ";", so "{A;B}" checks A
					// and B.
					String para= (splitArr[1].startsWith("{") && splitArr[1].endsWith("}")) ? splitArr[1].substring(1,splitArr[1].length()-1) : splitArr[1];
				List<String> members=Arrays.asList(para.split(";"));
				checkMember(f,shortNumber2Num,cube,members,splitArr[0]);
				// The dimension is recorded even when checkMember dropped its item for $all, so it
				// still takes part in the default group by.
				allDimShortNumbers.add(splitArr[0]);
				}
			}
		}
		// 第四个参数 扩展维度成员
		String extdimAndMembers = getParam(f, EXMEMBER_INDEX);
		// Items that are dimension short numbers go to the left list; any other item must be a
		// field of the extension model.
		String[] extdim2MemArr = extdimAndMembers.split(",");
		String extnumber=getParam(f,EXDIM_INDEX);	
		QFilter extmodelFilter=new QFilter("number","=",extnumber).and("model.shownumber","=",getParam(f,MODEL_INDEX));
		// The extension model is looked up by its number and the model's show number.
		DynamicObject extmodel=QueryServiceHelper.queryOne("bcm_extendsmodel", "id", new QFilter[] {extmodelFilter});
		List<String> extfields=new ArrayList<>(8);
		for (String item : extdim2MemArr) {
			if (shortNumber2Num.containsKey(item)) {
				left.add(item);
			} else {
				QFilter fieldFilter= new QFilter("extmodelid","=",extmodel.getLong("id")).and("extfield.number","=",item);
				DynamicObject fieldCol=QueryServiceHelper.queryOne("bcm_extmodelfield", "extfield,extfield.number", new QFilter[] {fieldFilter});
				// A missing field records an exception, but the loop goes on and the remaining
				// settings are still stored.
				if(Objects.isNull(fieldCol)) {
					f.setException(new InvalidParamException(String.format(ResManager.loadKDString("拓展维成员%s不存在，请检查公式。", "VDmExCalculate_4", "fi-bcm-business", new Object[0]),item)));
				}else {
					right.add(item);
					extfields.add(item);
				}
			}
		}
		// 拓展维度的成员分成两部分：{左} 维度，{右} 扩展字段
		f.setMultiRow(new Pair(left.toArray(new String[0]), right.toArray(new String[0])));
		f.setExtFields(extfields.toArray(new String[0]));
		// 第五个参数 分组信息
		f.addGroupby(getValidateMembers(f, shortNumber2Num, GROUP_INDEX));
		// 第六个参数 排序信息
		f.addOrderby(getValidateMembers(f, shortNumber2Num, ORDER_INDEX));
		
		// 第七个参数 升序降序
		if (StringUtils.isNotEmpty(getParam(f, ASC_INDEX))) {
			// Integer.parseInt throws NumberFormatException for a value that is not an integer,
			// and nothing here catches it.
			f.setAsc(Integer.parseInt(getParam(f, ASC_INDEX)));
		}
		// 第八个参数 取前N条
		if (StringUtils.isNotEmpty(getParam(f, TOP_INDEX))) {
			// Same parsing rule as the ascending flag: a non-integer value throws.
			f.setTop(Integer.parseInt(getParam(f, TOP_INDEX)));
		}
		f.setAllDimShortNumber(allDimShortNumbers.toArray(new String[0]));
	}

	/**
	 * Returns an empty array for an empty parameter. The dimension match ignores case, and
	 * dimension items are returned upper-cased. Items that are neither a dimension nor a field of the
	 * extension model are dropped without an exception.
	 */
	private String[] getValidateMembers(VSDmExFormula f, Map<String, String> shortNumber2Num, int index) {
		List<String> list = new ArrayList<>(8);
		String dimAndMembers = getParam(f, index);
		if (StringUtils.isEmpty(dimAndMembers)) {
			return list.toArray(new String[0]);
		}
		String[] dim2MemArr = dimAndMembers.split(",");
		String extnumber = getParam(f, EXDIM_INDEX);
		QFilter extmodelFilter = new QFilter("number", "=", extnumber)
				.and("model.shownumber", "=", getParam(f, MODEL_INDEX));
		DynamicObject extmodel = QueryServiceHelper.queryOne("bcm_extendsmodel", "id", new QFilter[] { extmodelFilter });
		for (String item : dim2MemArr) {
			// Empty items, such as those produced by doubled commas, are skipped.
			if(!StringUtils.isEmpty(item)) {
				if (shortNumber2Num.containsKey(item.toUpperCase(Locale.ENGLISH))) {
					list.add(item.toUpperCase(Locale.ENGLISH));
				} else {
					// Field items are looked up with the text as written and are kept in that
					// case.
					QFilter fieldFilter = new QFilter("extmodelid", "=", extmodel.getLong("id")).and("extfield.number",
							"=", item);
					DynamicObject fieldCol = QueryServiceHelper.queryOne("bcm_extmodelfield",
							"extfield,extfield.number", new QFilter[] { fieldFilter });
					if (!Objects.isNull(fieldCol)) {
						list.add(item);
					}
				}
			}

		}

		return list.toArray(new String[0]);
	}

	/**
	 * Removing and then inserting at the same index keeps every other parameter at its position.
	 */
	private void changeDimParam(Formula f, List<String> dim2MemList) {
		f.getParamList().remove(DIMS_INDEX);
		f.getParamList().add(DIMS_INDEX, new ParamItem(new StringExpr(String.join(",", dim2MemList))));
	}
	/**
	 * Replaces or drops one dimension's item in parameter 2. For example, dim "en" with value ""
	 * turns "EN.$all,AC.x" into "AC.x".
	 */
	public void changeOneDimParam(Formula f,String dim,String value) {
		String dimAndMembers = getParam(f, DIMS_INDEX);
		List<String> dim2MemList= Lists.newArrayList(dimAndMembers.split(","));
		List<String> result= new ArrayList<>(dim2MemList.size());
		dim2MemList.forEach(temp->{
			String[] dim2MemArr=temp.split("\\.");
			// Only the given dim is upper-cased; the item's dimension part is compared as written,
			// so only an upper-case prefix matches.
			if(Objects.equals(dim.toUpperCase(Locale.ENGLISH),dim2MemArr[0])) {		//当等于选择的时候
				// An empty value removes the matching item instead of rewriting it.
				if(StringUtils.isNotEmpty(value)) {
					result.add(dim2MemArr[0]+"."+value);
				}
			}
			else {
				result.add(temp);
			}
		});
		f.getParamList().remove(DIMS_INDEX);
		f.getParamList().add(DIMS_INDEX, new ParamItem(new StringExpr(String.join(",", result))));
	}
	/**
	 * Only "$all" changes the formula, by removing that dimension's item from parameter 2; any
	 * other type leaves the formula as it is.
	 */
	public void dimchangebyVar(String dim,String type,VDmExFormula f) {
		String value="";
		if("$all".equals(type)) {
			changeOneDimParam(f,dim,"");
			return;
		}
		
	}

	/**
	 * 检查维度下的成员是否存在
	 */
	private void checkMember(VSDmExFormula f, Map<String, String> shortNumber2Num, String cube, List<String> members,
			String dim) {
		// Each member is looked up under the dimension number mapped from the short number dim.
		for (String member : members) {
			IDNumberTreeNode membernode = MemberReader.findMemberByNumber(cube, shortNumber2Num.get(dim), member);
			// Both null and the NotFoundTreeNode sentinel count as not found. In that case the
			// member is checked case-insensitively against the preset tokens, and if it is not one
			// of them an exception naming the member is recorded.
			if (membernode == null || membernode == IDNumberTreeNode.NotFoundTreeNode) {
				if(presetVar.contains(member.toLowerCase(Locale.ENGLISH))) {
					dimchangebyVar(dim,member.toLowerCase(Locale.ENGLISH),f);
				}else {
					f.setException(new InvalidParamException(String.format(
							ResManager.loadKDString("成员或者变量%s不存在，请检查公式。", "VDmExCalculate_5", "fi-bcm-business", new Object[0]), member)));	
				}

			}
		}
	}

}
