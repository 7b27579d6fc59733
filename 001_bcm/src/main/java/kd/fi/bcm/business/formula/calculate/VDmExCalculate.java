/*
 * Evaluates formulas that read values from an extension data model. Each formula names a model by
 * show number, an extension model, a comma-separated list of dimension.member filters, the
 * extension fields to return, and optional group-by and order-by text. initFormula first validates
 * each formula: it loads the model, extension model and extension group, checks every filtered
 * member and extension field, and records failures on the formula with setException. execCalculate
 * then sorts each formula's filter list by dimension sequence and groups the formulas by model.
 * For each formula it builds and runs an ExtSQLBuilder query, and the first result row fills that
 * formula's result. Parameter 2 of a formula is rewritten in place, both when a $all member drops
 * its dimension and when the filters are reordered.
 */
package kd.fi.bcm.business.formula.calculate;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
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
import kd.bos.orm.util.CollectionUtils;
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
import kd.fi.bcm.business.formula.param.ParamItem;
import kd.fi.bcm.business.sql.ExtSQLBuilder;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ExtendDimGroupType;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.spread.formula.expr.StringExpr;

public class VDmExCalculate extends AbstractCalculate<VDmExFormula> {
    /**
     * Positions in the formula's parameter list: model show number, extension model number,
     * dimension.member filters, extension fields, group-by text and order-by text.
     */
    private static final int MODEL_INDEX = 0;
    private static final int EXDIM_INDEX = 1;
    private static final int DIMS_INDEX =  2;
    private static final int EXMEMBER_INDEX =3;
    private static final int GROUP_INDEX = 4;
    private static final int ORDER_INDEX = 5;
    private static final String NUMBER = "number";
    private static final String PROJECT = "fi-bcm-business";
    /**
     * Placeholders accepted where a dimension member is expected. checkMember compares them
     * lowercased, so "$ALL" matches too. Only $all changes the formula; $cur just passes the
     * check.
     */
    private static final List<String> presetVar = Lists.newArrayList("$all","$cur");

    @Override
    protected void initFormula() {
        for(VDmExFormula f:originalFormulas){
            // Every later step first tests hasException, so once checkParams fails a formula,
            // getCube returns "" and checkMemberIsExit does nothing for it.
            checkParams(f);
            String cube = getCube(f);
            Map<String,String> shortNumber2Num = getShortNumber2Num(cube);
            // Stored on the formula so caculateExtValue can hand it to the SQL builder through
            // setShortnumbermaps.
            f.setShortNumber2Num(shortNumber2Num);
            checkMemberIsExit(f,shortNumber2Num,cube);
        }
    }

    @Override
    protected void execCalculate(List<VDmExFormula> formulas) {
        //如果过滤后的公式为空 跳出
        if(formulas.isEmpty()){
            return;
        }
        // Rewrites parameter 2 of every formula before grouping, so each filter list is already in
        // dimension order when the query is built.
        sortFormulaParamList(formulas);
        // Each group resolves its cube and short-number map once, from the string form of its
        // parameter 0 item, instead of once per formula.
        Map<ParamItem, List<VDmExFormula>> formulaGroup = groupFormulas(formulas);
        if(formulaGroup.size()==0){
            return;
        }
        formulaGroup.entrySet().forEach((model)->{
            String cube = MemberReader.findModelNumberByShowNum(model.getKey().toString());
            Map<String,String> shortNumber2Num = getShortNumber2Num(cube);
            caculateExtValue(cube,shortNumber2Num,model.getValue());
        });
    }

    private Map<ParamItem, List<VDmExFormula>> groupFormulas(List<VDmExFormula> formulas) {
        return formulas.stream().collect(Collectors.groupingBy(formula -> formula.getParamList().get(MODEL_INDEX)));
    }

    /**
     * Builds and runs one query per formula in the group. memberNum2Dseq is created once, refilled
     * from the cube's sequence map at the start of each formula, and extended so that the mapped
     * field of each user-defined dimension gets that dimension's sequence. This lets the TreeMap
     * below order filters keyed by either name.
     */
    private void caculateExtValue(String cube,Map<String,String> shortNumber2Num,List<VDmExFormula> formulas) {
        // 获取外部SQL
        Map<String, Integer> originmemberNum2Dseq = MemberReader.getMemberNum2Dseq(cube);
        Map<String, Integer> memberNum2Dseq = new HashMap<>(originmemberNum2Dseq.size());
        DataSetExtService extService = new DataSetExtService();

        for (VDmExFormula formula : formulas) {
            // The second element of the extension model pair is its number, and the first element
            // of the model tuple is the model id; checkParams sets both.
            String extNumber = (String)formula.getExtModel().p2;
            String dimAndMembers = getParam(formula,DIMS_INDEX);
            ExtFieldMappedService mapService = new ExtFieldMappedService((Long) formula.getModel().p1, (String) formula.getExtGroup().p1);
            Map<String, String> fieldMappedForCols = mapService.getColsFieldMapped(formula.getExtFields());
            Map<String, String> fieldMappedForTypes = extService.getColsTypeMapped(formula.getExtFields(), (Long) formula.getModel().p1, (String) formula.getExtGroup().p1);
            // Mapped fields are split by their type: "cal" fields become the query measures, and
            // any "uncal" field limits the usable result to a single row.
            Map<String, String> fieldcals = extService.getFieldsByType(fieldMappedForCols, fieldMappedForTypes, "cal");
            Map<String, String> fielduncals = extService.getFieldsByType(fieldMappedForCols, fieldMappedForTypes, "uncal");
            // The second element of the extension group pair is its group type. The common type
            // reads bcm_extenddata, and any other type reads bcm_extenddata_bus.
            String extendEntity = ExtendDimGroupType.COMMON.getIndex().equals(formula.getExtGroup().p2) ? "bcm_extenddata" : "bcm_extenddata_bus";
            Set<String> userdifinenumbers = extService.getUserDimNumbers((Long) formula.getModel().p1);
            Map<String, String> userdefinedims = mapService.getDimsFieldMapped(userdifinenumbers.toArray(new String[0]));
            HashMultimap<String, String> dim2MembMap = extService.getSqlFilterDims(shortNumber2Num, dimAndMembers, userdefinedims);
            memberNum2Dseq.putAll(originmemberNum2Dseq);
            // For example, if a user-defined dimension number has sequence 4 and maps to some
            // column, that column name is also given sequence 4.
            userdefinedims.entrySet().forEach((s)-> {
                if (memberNum2Dseq.containsKey(s.getKey())) {
                    memberNum2Dseq.put(s.getValue(), memberNum2Dseq.get(s.getKey()));
                }

            });

            ExtSQLBuilder sql = new ExtSQLBuilder(cube);
            // The second element of the model tuple is the show number, not the model number.
            sql.setModelnumber((String) formula.getModel().p2);
            sql.setExtmodelnumber(extNumber);
            sql.setEntityname(extendEntity);
            sql.addMeasures(fieldcals.values().toArray(new String[0]));
            sql.addSelectField(fieldMappedForCols.values().toArray(new String[0]));
            sql.setMultiRow(formula.getMultiRow());
            sql.setFieldMappedForCols(fieldMappedForCols);
            sql.setShortnumbermaps(formula.getShortNumber2Num());
            sql.setFieldMappedForDims(userdefinedims);
            // filter
            //确定维度顺序
            TreeMap<String, Collection<String>> kvMap = new TreeMap<>((k1, k2) -> {
                return memberNum2Dseq.get(k1) - memberNum2Dseq.get(k2);
            });
            kvMap.clear();
            dim2MembMap.asMap().forEach((k, v) -> {
                kvMap.put(k, v);
            });
            kvMap.forEach((k, v)-> sql.addFilter(k,v.toArray(new String[0])));
            // Group-by and order-by are passed as raw text, and only when given. getParam returns
            // "" for a formula that has fewer parameters.
            if (StringUtils.isNotEmpty(getParam(formula,GROUP_INDEX))) {
                sql.addGroupby(getParam(formula,GROUP_INDEX));
            }

            if (StringUtils.isNotEmpty(getParam(formula,ORDER_INDEX))) {
                sql.addOrderby(getParam(formula,ORDER_INDEX));
            }

            List<Map<String, Object>> result = extService.queryMultiData(sql);
            Map<String,Object> res = new HashMap<>(1);
            // An empty result is not an error: the formula's value becomes zero.
            if (CollectionUtils.isEmpty(result)) {
                res.put(formula.getKey(), new BigDecimal("0"));
                formula.fillResult(res);
            } else {
                // Non-numeric fields must resolve to a single row; the remaining formulas of this
                // model are still calculated.
                if (fielduncals.size() > 0 && result.size() > 1) {
                    formula.setException(new InvalidParamException(ResManager.loadKDString("拓展维返回的非数值型存在多条记录。", "VDmExCalculate_0", "fi-bcm-business", new Object[0])));
                    continue;
                }else {
                    // Every column of the first row is put under the same key and filled in turn,
                    // so the value left last is the last column in the row's iteration order. With
                    // one selected field, that is its value.
                    result.get(0).entrySet().stream().forEach((s)-> {
                        res.put(formula.getKey(), s.getValue());
                        formula.fillResult(res);
                    });

                }
            }

        }
    }

    private void sortFormulaParamList(List<VDmExFormula> formulas) {
        formulas.forEach((f)-> {
            // Reads the short-number sequence map of each formula's own cube, because formulas of
            // different models are sorted in one pass.
            Map<String,Integer> dimOrderMap = MemberReader.getMemberShortNum2Dseq(getCube(f));
            String dimAndMembers = getParam(f, DIMS_INDEX);
            List<String> dim2MemList = Lists.newArrayList(dimAndMembers.split(","));
            // Orders "DIM.member" segments by dimension sequence. For example, "E.x,A.y" with A at
            // 1 and E at 3 becomes "A.y,E.x". checkMemberIsExit has failed every formula with a
            // short number that dimOrderMap lacks.
            dim2MemList.sort((p1,p2)-> {
                String s1 = VDmExFormula.splitDimAndMemb(p1)[0];
                String s2 = VDmExFormula.splitDimAndMemb(p2)[0];
               return dimOrderMap.get(s1)-dimOrderMap.get(s2);
            });
            changeDimParam(f,dim2MemList);
        });
    }

    /**
     * Returns "" without a lookup when the formula already has an exception. A lookup that throws
     * marks the formula with the "model does not exist" message and also returns "".
     */
    private String getCube(Formula f) {
        String cube = "";
        try{
            if(!f.hasException()){
                String showNumber = getParam(f,MODEL_INDEX);
                cube = MemberReader.findModelNumberByShowNum(showNumber);
            }
        }catch (Exception e){
            f.setException(new InvalidParamException(ResManager.loadKDString("体系不存在，请检查公式。",
                "VDmExCalculate_1", PROJECT, new Object[0])));
        }
        return cube;
    }

    /**
     * Stops at the first failure. On success it stores the model tuple (id, show number, number),
     * the extension model pair (id, number) and the extension group pair (number, group type),
     * which caculateExtValue reads by position.
     */
    private void checkParams(VDmExFormula f) {
       if(!f.hasException()) {
           if(f.getParamList().size()<3) {
               f.setException(new InvalidParamException(ResManager.loadKDString("参数个数少于3，请检查公式。",
                   "VDmExCalculate_2", PROJECT, new Object[0])));
               return;
           }
           String showNumber = getParam(f,MODEL_INDEX);
           //校验模型是否存在
           Optional<DynamicObject> model = Optional.ofNullable(BusinessDataServiceHelper.loadSingle("bcm_model", "id,number,shownumber", new QFBuilder().add("shownumber", "=",showNumber).toArray()));
           if(!model.isPresent()){
               f.setException(new InvalidParamException(ResManager.loadKDString("体系不存在，请检查公式。",
                   "VDmExCalculate_1", PROJECT, new Object[0])));
               return;
           }
           f.setModel(new Tuple<>(model.get().getLong("id"),model.get().getString("shownumber"),model.get().getString("number")));
           //校验拓展模型是否存在
           String extnumber = getParam(f,EXDIM_INDEX);
           // The extension model must both match parameter 1 and belong to the model just found.
           Optional<DynamicObject> extmodel = Optional.ofNullable(BusinessDataServiceHelper.loadSingle("bcm_extendsmodel", "id,number,extendsgroup", new QFBuilder().add("number", "=",extnumber).and("model","=",model.get().getLong("id")).toArray()));
           if(!extmodel.isPresent()){
               f.setException(new InvalidParamException(String.format(ResManager.loadKDString("拓展模型%s不存在，请检查公式。",
                   "VDmExCalculate_3", PROJECT, new Object[0]),extnumber)));
               return;
           }
           //获取拓展组
           DynamicObject groupObj = ExtDimensionHelper.getExtGroupByNumber(model.get().getLong("id"), extmodel.get().getString("extendsgroup.number"));
           f.setExtModel(new Pair<>(extmodel.get().getLong("id"),extnumber));
           f.setExtGroup(new Pair<>(groupObj.getString("number"),groupObj.getString("grouptype")));
       }
    }

    private String getParam(Formula f,int index) {
        // A parameter left out of the formula (extension fields, group-by, order-by) reads as empty.
        if (index >= f.getParamList().size()) {
            return "";
        }
        ParamItem modelParam = f.getParamList().get(index);
        // A StringExpr parameter gives its stored value; any other expression falls back to its
        // string form.
        if(modelParam.getParam() instanceof StringExpr){
            return ((StringExpr)modelParam.getParam()).getValue();
        }else {
            return modelParam.getParam().toString();
        }
    }

    private Map<String, String> getShortNumber2Num(String cube) {
        return MemberReader.getDimensionShortNumber2NumberMap(cube);
    }

    /**
     * Validates parameter 2 member by member, then parameter 3 field by field, and stores the
     * fields it found on the formula for the SQL builder.
     */
    private void checkMemberIsExit(VDmExFormula f,Map<String,String> shortNumber2Num,String cube) {
        if (!f.hasException()) {
            String dimAndMembers = getParam(f, DIMS_INDEX);
            String[] dim2MemArr = dimAndMembers.split(",");
            for (String item : dim2MemArr) {
                String[] splitArr = VDmFormula.splitDimAndMemb(item);
                // A dimension whose short number is not in the cube fails this formula, as the
                // sort and the filter below need its sequence. An empty parameter filters nothing.
                if (shortNumber2Num.containsKey(splitArr[0])) {
                    // 去除{}
                    String para = splitArr[1].startsWith("{") && splitArr[1].endsWith("}") ? splitArr[1].substring(1, splitArr[1].length() - 1) : splitArr[1];
                    // For example, member text {x;y} becomes x;y and then the list [x, y], while a
                    // bare x gives [x].
                    List<String> members = Arrays.asList(para.split(";"));
                    checkMember(f, shortNumber2Num, cube, members, splitArr[0]);
                } else if (StringUtils.isNotEmpty(item)) {
                    f.setException(new InvalidParamException(String.format(ResManager.loadKDString("非法参数[%s]",
                        "VDmCalculate_5", PROJECT, new Object[0]), item)));
                }
            }
            // Extension fields come from parameter 3, separated by commas. The extension model is
            // found here by its number and the model's show number.
            String extdimAndMembers = getParam(f, EXMEMBER_INDEX);
            String[] extdim2MemArr = extdimAndMembers.split(",");
            String extnumber = getParam(f,EXDIM_INDEX);
            QFilter extmodelFilter = (new QFilter(NUMBER, "=", extnumber)).and("model.shownumber", "=", getParam(f, MODEL_INDEX));
            DynamicObject extmodel = QueryServiceHelper.queryOne("bcm_extendsmodel", "id", new QFilter[]{extmodelFilter});
            List<String> extfields = new ArrayList<>(8);
            for(String item : extdim2MemArr) {
                // The field number is matched uppercased, with the English locale, while the
                // stored item keeps the case the formula used.
                QFilter fieldFilter = new QFilter("extmodelid", "=", extmodel.getLong("id")).and("extfield.number", "=", item.toUpperCase(Locale.ENGLISH));
                //校验拓展模型包含的纬度是否存在
                DynamicObject fieldCol = QueryServiceHelper.queryOne("bcm_extmodelfield", "extfield,extfield.number", new QFilter[]{fieldFilter});
                // A missing field sets the exception, but the loop goes on, and only fields that
                // were found are kept.
                if (Objects.isNull(fieldCol)) {
                    f.setException(new InvalidParamException(String.format(ResManager.loadKDString("拓展维成员%s不存在，请检查公式。",
                        "VDmExCalculate_4", PROJECT, new Object[0]),item)));
                }else {
                    extfields.add(item);
                }
            }
            f.setExtFields(extfields.toArray(new String[0]));
            // The multi-row pair has an empty first array and the found extension fields as its
            // second.
            f.setMultiRow(new Pair<>(new String[0],extfields.toArray(new String[0])));
        }
    }

    /**
     * Each member is looked up in the dimension that the short number maps to. A member that is
     * not found is accepted only if it is a placeholder, which dimchangebyVar may then apply to
     * the formula.
     */
    private void checkMember(VDmExFormula f,Map<String,String> shortNumber2Num,String cube,List<String> members,String dim) {
        for (String member : members) {
            IDNumberTreeNode membernode = MemberReader.findMemberByNumber(cube, shortNumber2Num.get(dim), member);
            if (membernode == null || membernode == IDNumberTreeNode.NotFoundTreeNode) {
                if (presetVar.contains(member.toLowerCase(Locale.ENGLISH))) {
                    dimchangebyVar(dim,member.toLowerCase(Locale.ENGLISH),f);
                } else {
                    f.setException(new InvalidParamException(String.format(ResManager.loadKDString("成员或者变量%s不存在，请检查公式。",
                        "VDmExCalculate_5", PROJECT, new Object[0]),member)));
                }
            }
        }
    }

    //替换维度参数
    private void changeDimParam(Formula f, List<String> dim2MemList) {
        // Removing and re-inserting at the same index leaves the other parameters in their
        // positions.
        f.getParamList().remove(DIMS_INDEX);
        f.getParamList().add(DIMS_INDEX,new ParamItem(new StringExpr(String.join(",", dim2MemList))));
    }

    /**
     * Rebuilds parameter 2, replacing the member of every segment of dimension dim with value, or
     * dropping the segment when value is empty. For example, "A.x,E.$all" with dim "e" and value
     * "" becomes "A.x".
     */
    public void changeOneDimParam(Formula f, String dim , String value) {
        String dimAndMembers = getParam(f, DIMS_INDEX);
        List<String> dim2MemList = Lists.newArrayList(dimAndMembers.split(","));
        List<String> result = new ArrayList<>(dim2MemList.size());
        for (String temp : dim2MemList) {
            String[] dim2MemArr = temp.split("\\.");
            // Only dim is uppercased; the segment prefix is compared as written in the formula.
            if (!Objects.equals(dim.toUpperCase(Locale.ENGLISH), dim2MemArr[0])) {
                result.add(temp);
            } else {
                if (StringUtils.isNotEmpty(value)) {
                    result.add(dim2MemArr[0] + "." + value);
                }
            }
        }
        f.getParamList().remove(DIMS_INDEX);
        f.getParamList().add(DIMS_INDEX,new ParamItem(new StringExpr(String.join(",", result))));
    }

    /**
     * type arrives lowercased from checkMember. $all removes the dimension's filter entirely, so
     * the query does not restrict that dimension; any other type leaves the formula unchanged.
     */
    public void dimchangebyVar(String dim, String type, VDmExFormula f) {
        String value = "";
        if ("$all".equals(type.toLowerCase(Locale.ENGLISH))) {
            changeOneDimParam(f, dim, "");
            return;
        }
    }
}
