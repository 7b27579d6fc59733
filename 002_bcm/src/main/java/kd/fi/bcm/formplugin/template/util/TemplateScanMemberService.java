/*
 * Scans the first sheet of a report template's spread for the dimension members placed on row and
 * column headers. It loads those members from the model and writes them back into the template's
 * area range settings. scan() walks each positioned area and collects member numbers per header
 * line, and handleQuery() batch-loads them and fills the dimAndMem lookup. updaterule() then uses
 * that lookup, plus the view point members, to rebuild the bcm_intergration_entity records for
 * formula cells; without a prior scan() on the same instance, fixed cells get no member id fields.
 * getFloatFirst() separately lists the first cells of float areas whose fixed members are all
 * leaves.
 */
package kd.fi.bcm.formplugin.template.util;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.serviceHelper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.template.model.AreaRangeEntry;
import kd.fi.bcm.business.template.model.MembSettingBaseDetail;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.template.model.ViewPointDimensionEntry;
import kd.fi.bcm.business.util.SerialSpliter;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.Point;
import kd.fi.bcm.formplugin.batch.BatchQueryHelper;
import kd.fi.bcm.formplugin.batch.IQuery;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.template.multiview.TempFormulaUtil;
import kd.fi.bcm.formplugin.util.ObjectConvertUtils;
import kd.fi.bcm.formplugin.util.RegexUtils;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.model.IDimMember;

public class TemplateScanMemberService {
    private SpreadManager sm;
    private TemplateModel template;
    /**
     * Formula cells that getRulelist does not store as rules. It is created lazily by
     * getCellValues and filled only in getRulelist.
     */
    private List<Map<String, Object>> cellValues;
    /**
     * Key is the dimension number, an underscore and the member number, e.g. "D1_M1". The value
     * pairs the loaded member id with its dimension record. It is filled by handleQuery and read
     * by getRulelist.
     */
    private HashMap<String, Pair<Long, Object>> dimAndMem = new HashMap();

    public TemplateScanMemberService(SpreadManager sm, TemplateModel template) {
        this.sm = sm;
        this.template = template;
    }

    /**
     * Creates the list lazily so callers never receive null; each call returns the same list
     * instance.
     */
    public List<Map<String, Object>> getCellValues() {
        if (this.cellValues == null) {
            this.cellValues = new ArrayList<>();
        }

        return this.cellValues;
    }

    /**
     * For each positioned area, rows are scanned first and their row dimension settings replaced,
     * then columns and their column settings.
     */
    public void scan() {
        sm.getAreaManager().getPostionInfoSet().forEach(e -> {
            int[] dataxy = ExcelUtils.pos2XY(e.getStartPosition());
            // The area range must contain a colon; the part after it gives the last cell, as x
            // (column) then y (row).
            int[] endxy = ExcelUtils.pos2XY(e.getAreaRange().split(":")[1]);
            int srow = template.isOldTemplate() ? dataxy[1] - 1 : dataxy[1],//缩行
                    scol = template.isOldTemplate() ? dataxy[0] - 1 : dataxy[0],
                    erow = endxy[1],
                    ecol = endxy[0];

            // The start cell becomes a one-cell range such as "B3:B3" and is matched against the
            // template's configured areas; positioned areas with no match are skipped.
            AreaRangeEntry ar = getOverlapAreaRange(e.getStartPosition() + ":" + e.getStartPosition());
            if (ar == null)
                return;

            List<List<String>> members = scanDimMemberInfo(srow, scol, erow, ecol, true, ar);
            handleQuery(members, ar, true);
            members = scanDimMemberInfo(srow, scol, erow, ecol, false, ar);
            handleQuery(members, ar, false);
        });
    }

    /**
     * Returns the first configured area range, in template order, that overlaps the given range,
     * or null when none does.
     */
    private AreaRangeEntry getOverlapAreaRange(String tarArea) {
        AreaRangeEntry tare = null;
        for (AreaRangeEntry e : template.getAreaRangeEntries()) {
            if (ExcelUtils.isOverlap(e.getAreaRange(), tarArea)) {
                tare = e;
                break;
            }
        }
        return tare;
    }

    /**
     * Walks one header line. With isScanRow it reads column scol for rows srow..erow; otherwise it
     * reads row srow for columns scol..ecol. Each cell yields the member numbers of the dimensions
     * configured for that direction, in the cell's own order, and cells that yield none add
     * nothing. New-style templates also add the members held in cross_nums of data cells flagged
     * not_cross anywhere in the rectangle.
     */
    private List<List<String>> scanDimMemberInfo(int srow, int scol, int erow, int ecol, boolean isScanRow, AreaRangeEntry ar) {
        List<List<String>> items = new ArrayList<>();
        int from = isScanRow ? srow : scol;
        int end = isScanRow ? erow : ecol;
        List<? extends MembSettingBaseDetail> membDetail = isScanRow ? ar.getRowDimEntries() : ar.getColDimEntries();
        for (int c = from; c <= end; c++) {
            List<IDimMember> members = getEffectiveSheet().getCell(isScanRow ? c : srow, isScanRow ? scol : c).getMemberFromUserObject();
            if (members == null || members.isEmpty()) continue;
            List<String> item = new ArrayList<>(members.size());
            for (IDimMember m : members) {
                // A member is kept only when its dimension number matches one of the dimensions
                // configured for this direction.
                boolean isInclude = membDetail.stream().anyMatch(p -> m.getDimension().getNumber().equals(p.getDimension().getNumber()));
                if (isInclude) {
                    item.add(m.getNumber());
                }
            }
            if (!item.isEmpty()) {
                items.add(item);
            }
        }

        if (!template.isOldTemplate()) {
            getEffectiveSheet().iteratorRangeCells(srow, erow, scol, ecol, cell -> {
                if (cell.isMdDataDomain() && (boolean) cell.getUserObject("not_cross", false)) {
                    String serial = cell.getUserObject("cross_nums", "");
                    if (StringUtils.isNotEmpty(serial)) {
                        // SerialSpliter yields pairs of dimension number (p1) and member number
                        // (p2); only pairs of configured dimensions are kept.
                        SerialSpliter spliter = new SerialSpliter(serial);
                        List<String> item2 = new ArrayList<>(membDetail.size());
                        spliter.getPairs().forEach(p -> {
                            boolean isInclude1 = membDetail.stream().anyMatch(d -> p.p1.equals(d.getDimension().getNumber()));
                            if (isInclude1) {
                                item2.add(p.p2);
                            }
                        });
                        if (!item2.isEmpty()) {
                            items.add(item2);
                        }
                    }
                }
            });
        }
        return items;
    }

    private Sheet getEffectiveSheet() {
        //固定读第1个sheet
        return sm.getBook().getSheet(0);
    }

    /**
     * Groups member numbers by member entity and loads them in batches. It then replaces each
     * configured dimension's member list with the loaded members of that dimension. Nothing is
     * cleared when members is empty.
     */
    private void handleQuery(List<List<String>> members, AreaRangeEntry ar, boolean isRowDim) {
        BatchQueryHelper<String, String, DynamicObject[]> query = new BatchQueryHelper<>();
        if (!members.isEmpty()) {
            // entityNums holds each configured dimension's member entity in configuration order,
            // so position i of a scanned list is queried against entity i.
            String[] entityNums = new String[isRowDim ? ar.getRowDimEntries().size() : ar.getColDimEntries().size()];
            int index = 0;
            for (MembSettingBaseDetail cd : isRowDim ? ar.getRowDimEntries() : ar.getColDimEntries()) {
                entityNums[index++] = cd.getDimension().getMemberEntityNumber();
            }
            members.forEach(l -> {
                // Lists whose length differs from the number of configured dimensions are skipped.
                // For example, with two configured dimensions, a header that gives a single member
                // is not queried at all.
                if (l.size() == entityNums.length) {
                    int idx = 0;
                    for (String n : entityNums) {
                        query.addQueryItem(n, l.get(idx++));
                    }
                }
            });

            query.doQuery(new IQuery<String, String, DynamicObject[]>() {
                @Override
                public DynamicObject[] query(String k, Set<String> v) {
                    // Loads the members of entity k that have the collected numbers, in the
                    // template's model, excluding members with shared storage.
                    QFilter filtNum = new QFilter("number", "in", v);
                    QFilter filtshare = new QFilter("storagetype", "!=", StorageTypeEnum.SHARE.index);
                    QFilter filtModel = getQFilterByModelID();
                    return BusinessDataServiceHelper.load(k, "id,name,number,member,dimension.id,dimension.number,dimension.membermodel,dimension.dseq",
                            new QFilter[]{filtNum.and(filtModel).and(filtshare)}, null);
                }
            }, (coll, k) -> {
                //混合维或者单维剥离
                for (MembSettingBaseDetail cd : isRowDim ? ar.getRowDimEntries() : ar.getColDimEntries()) {
                    // Several dimensions can share one member entity, so the loaded records are
                    // split by dimension.number before being added.
                    if (cd.getDimension().getMemberEntityNumber().equals(k)) {
                        // A dimension's previous members are dropped and replaced with only what
                        // this query found for it.
                        cd.getMembers().clear();
                        for (DynamicObject m : coll) {
                            if (m.getString("dimension.number").equals(cd.getDimension().getNumber())) {
                                cd.getMembers().add(ObjectConvertUtils.toMember(m));
                                dimAndMem.put(m.getString("dimension.number") + "_" + m.getString("number"), Pair.onePair(m.getLong("id"), m.getDynamicObject("dimension")));
                            }
                        }
                    }
                }
            });
        }
    }

    private QFilter getQFilterByModelID() {
        return new QFilter("model", "=", template.getModelId());
    }

    /**
     * Rebuilds this template's integration rules. Rows with org 0 are deleted first, so they are
     * removed even when no area exists or no new rule is produced. The new rules are saved in one
     * batch.
     */
    public void updaterule(SpreadManager spreadCopy) {
        QFilter filter = new QFilter("template", "=", Long.valueOf(template.getId()));
        QFilter filter2 = new QFilter("org", "=", 0);
        //清除模板下组织为0的数据
        BusinessDataWriter.delete("bcm_intergration_entity", new QFilter[]{filter, filter2});
        if (spreadCopy.getAreaManager().getPostionInfoSet().size() <= 0) {
            return;
        }
        List<DynamicObject> ruleList = getRulelist(spreadCopy);
        if (ruleList.size() == 0) {
            return;
        }
        Object[] ruleListColls = new Object[ruleList.size()];
        // The fresh object only supplies the entity type for the batch save.
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("bcm_intergration_entity");
        BusinessDataWriter.save(dynamicObject.getDynamicObjectType(), ruleList.toArray(ruleListColls));
    }

    /**
     * Builds one unsaved rule for each formula cell of the first sheet that is a data cell or lies
     * in a float area, and whose formula passes both checks. Fixed cells whose member count equals
     * the row plus column dimension count of the first area take their member ids from dimAndMem.
     * Other cells take their dimensions and members from the float area description.
     */
    private List<DynamicObject> getRulelist(SpreadManager spreadCopy) {
        // dimnum stays 0 when the template has no area range, so then only cells with an empty
        // member list take the fixed path.
        int dimnum = 0;
        if(template.getAreaRangeEntries().size()>0)
             dimnum = template.getAreaRangeEntries().get(0).getColDimEntries().size()
                    + template.getAreaRangeEntries().get(0).getRowDimEntries().size();
        // num is the lowest dseq among the model's user-defined dimensions; fillMember uses it to
        // number the dim fields.
        int num = getFirstUserdefinedDimDseq(template.getModelId());
        List<Pair<String, Long>> viewpairs = doViewPrepare(num);
        List<DynamicObject> ruleList = new ArrayList<>();
        int finalDimnum = dimnum;
        spreadCopy.getBook().getSheet(0).iteratorCells(cell -> {
            Map<String, String> floatmsg = TemplateFloatUtil.getFloatAreaforAcct(cell.getRow(), cell.getCol(), spreadCopy);
            String area = "";
            if (floatmsg != null)
                area = floatmsg.get("area");
            if (cell.isMdDataDomain() || StringUtils.isNotEmpty(area))
                if (cell.hasFormula()) {
                String formula = cell.getFormula();
                if (TempFormulaUtil.checkFormulaExits(formula)) {
                    String errormsg = doCheckAcct(formula);
                    // Cells whose ACCT calls fail the parameter count check get no rule.
                    if (errormsg != null && !errormsg.equals(""))
                        return;
                    DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("bcm_intergration_entity");
                    dynamicObject.set("template", Long.valueOf(template.getId()));
                    dynamicObject.set("modifyid", Long.valueOf(RequestContext.get().getUserId()));
                    dynamicObject.set("modifytime", TimeServiceHelper.now());
                    dynamicObject.set("datafrom", "=" + formula);
                    StringBuilder dimKey = new StringBuilder();
                    StringBuilder membKey = new StringBuilder();
                    // View point members are set on every rule before the cell members, so a cell
                    // member that maps to the same field replaces the view point value.
                    for (Pair<String, Long> pair : viewpairs) {
                        dynamicObject.set(pair.p1, pair.p2);
                    }
                    int count = 0;
                    // Fixed path: the cell carries exactly one member per configured row and
                    // column dimension.
                    if (cell.getMemberFromUserObject() != null && cell.getMemberFromUserObject().size() == finalDimnum) {
                        // On fixed cells, formulas containing "@" are not saved as rules. The cell
                        // position is recorded in cellValues with an empty value instead.
                        if (formula.contains("@")) {
                            getCellValues().add(SpreadEasyInvoker.packedFormulaCellMap(cell.getRow(), cell.getCol(), ""));
                            return;
                        }
                        cell.getMemberFromUserObject().forEach(m -> {
                            // Members missing from dimAndMem give a null pair, which fillMember
                            // ignores, yet their numbers still go into both keys.
                            Pair<Long, Object> rowPair = dimAndMem.get(m.getDimension().getNumber() + "_" + m.getNumber());
                            fillMember(dynamicObject, rowPair, num);
                            // Each key part ends with a separator. For example, members M1 of D1
                            // and M2 of D2 give membKey "M1|M2|" and dimKey "D1|D2|".
                            membKey.append(m.getNumber()).append('|');
                            dimKey.append(m.getDimension().getNumber()).append('|');
                        });
                    } else {
                        // Float path: entries other than area and floatindex map a dimension
                        // number to a member number.
                        if (floatmsg != null) {
                            for (Map.Entry<String, String> entry : floatmsg.entrySet()) {
                                String key = entry.getKey();
                                String value = entry.getValue();
                                if ("area".equals(key)) {
                                    dynamicObject.set("floatarea", value);
                                } else if ("floatindex".equals(key)) {
                                    dynamicObject.set("floatindex", value);
                                } else {
                                    // A member value of "@" sets no member field but is still
                                    // written into both keys.
                                    if (!"@".equals(value)) {
                                        Pair<Long, Object> rowPair = dimAndMem.get(key + "_" + value);
                                        if (rowPair == null) {
                                            // Dimension numbers that DimEntityNumEnum does not
                                            // resolve are looked up as user-defined members.
                                            String entitynumber = DimEntityNumEnum.getEntieyNumByNumber(key);
                                            if (StringUtils.isEmpty(entitynumber))
                                                entitynumber = "bcm_userdefinedmembertree";
                                            DynamicObject m = QueryDimensionServiceHelper.getMemberMsgByNumber(template.getModelId(), value,
                                                    entitynumber);
                                            // The member is reloaded with its dimension so that
                                            // its id and dimension form the pair that fillMember
                                            // reads.
                                            m = BusinessDataServiceHelper.loadSingle(m.getLong("id"), entitynumber, "id,dimension");
                                            rowPair = Pair.onePair(m.getLong("id"), m.getDynamicObject("dimension"));
                                        }
                                        fillMember(dynamicObject, rowPair, num);

                                    } else
                                        ++count;
                                    membKey.append(value).append('|');
                                    dimKey.append(key).append('|');
                                }

                            }
                        }
                    }
                    // The StringBuilder objects themselves are passed to set.
                    dynamicObject.set("dimKey", dimKey);
                    dynamicObject.set("membKey", membKey);
                    ruleList.add(dynamicObject);
                }
            }
        });
        return ruleList;
    }

    /**
     * Returns a message when any ACCT(...) call in the formula has the wrong number of parameters,
     * otherwise null. Each match runs up to the first ")" and is split on commas together with its
     * ACCT( prefix. So "ACCT(a,b,c,d,e,f,g)" gives seven parts and passes.
     */
    private String doCheckAcct(String formulaStr) {
        List<String> formulaList = RegexUtils.regexMatch(formulaStr, "ACCT\\(.*?\\)");
        for (String formula : formulaList) {
            int index1 = formula.indexOf('(');
            int index2 = formula.indexOf(')');
            formulaStr = formula.substring(index1 + 1, index2);
            String[] params = formula.split(",");
            // Eight parts are also accepted when the third contains "[" and the fourth "]", so a
            // bracketed value that holds one comma still counts as one parameter.
            if (params.length == 8 && params[2].contains("[") && params[3].contains("]")) continue;
            if (params.length != 7)
                return ResManager.loadKDString("公式字符串参数应该为7个！", "TemplateScanMemberService_0", "fi-bcm-formplugin", new Object[0]);
        }
        return null;
    }

    /**
     * Non-system dimensions are sorted by dseq, so the first row holds the smallest. Returns 0
     * when the model has none.
     */
    private int getFirstUserdefinedDimDseq(Long modelid) {
        QFilter modelfilter = new QFilter("model", "=", modelid);
        QFilter sysdimfilter = new QFilter("issysdimension", "=", "0");
        DynamicObjectCollection colls = QueryServiceHelper.query("bcm_dimension", "id,model,issysdimension,dseq",
                new QFilter[]{modelfilter, sysdimfilter}, "dseq");
        if (colls.size() > 0)
            return colls.get(0).getInt("dseq");
        return 0;
    }

    /**
     * Turns the template's view point members into pairs of field name and member id. Other
     * dimensions use their dimension number as the field. User-defined members are queried once,
     * by id, and use their dimension's fieldmapped value as the field.
     */
    private List<Pair<String, Long>> doViewPrepare(int num) {
        List<ViewPointDimensionEntry> viewmembers = template.getViewPointDimensionEntries();
        List<Pair<String, Long>> viewpairs = new ArrayList<>();
        List<Long> userdefinedid = new ArrayList<>();
        for (ViewPointDimensionEntry viewPoint : viewmembers) {
            String memberentity = viewPoint.getMember().getDimension().getMemberEntityNumber();
            if ("bcm_userdefinedmembertree".equals(memberentity)) {
                userdefinedid.add(viewPoint.getMember().getId());
            } else
                viewpairs.add(Pair.onePair(viewPoint.getMember().getDimension().getNumber(), viewPoint.getMember().getId()));
        }
        if (userdefinedid.size() != 0) {
            QFilter filter = new QFilter("id", "in", userdefinedid);
            DynamicObjectCollection userdefineds = QueryServiceHelper.query("bcm_userdefinedmembertree", "id,dimension.id,dimension.fieldmapped",
                    new QFilter[]{filter}, null);
            for (DynamicObject userdefined : userdefineds) {
                viewpairs.add(Pair.onePair(userdefined.getString("dimension.fieldmapped"), userdefined.getLong("id")));
            }
        }
        return viewpairs;
    }

    /**
     * Sets one member id on a rule. User-defined dimensions go to a numbered field counted from
     * the first user-defined dseq: with num 8, dseq 8 sets dim1 and dseq 10 sets dim3. Other
     * dimensions use the lower-cased dimension number as the field name.
     */
    private void fillMember(DynamicObject dynamicObject, Pair<Long, Object> pair, int num) {
        if (pair == null)
            return;
        DynamicObject dim = (DynamicObject) pair.p2;
        if ("bcm_userdefinedmembertree".equals(dim.getString("membermodel"))) {
            dynamicObject.set("dim" + (dim.getInt("dseq") - num + 1), pair.p1);
        } else {
            dynamicObject.set(dim.getString("number").toLowerCase(Locale.ENGLISH), pair.p1);
        }
    }

    /**
     * Returns points (x column, y row) of float cells whose fixed members on that line are all
     * leaves. The set is computed through ThreadCache under a key built from the template id
     * alone.
     */
    public Set<Point> getFloatFirst(SpreadManager spreadCopy) {
        String cacheKey = "getFloatFirst" + template.getId();
        return ThreadCache.get(cacheKey, () -> {
            Set<PositionInfo> infos = spreadCopy.getAreaManager().getPostionInfoSet();
            if (infos.isEmpty()) return new HashSet<>();
            Set<Point> firstfloatCells = Sets.newHashSet();
            for (PositionInfo info : infos) {
                String[] parea = info.getAreaRange().split(":");
                int[] pstartXY = ExcelUtils.pos2XY(parea[0]);
                int[] pendXY = ExcelUtils.pos2XY(parea[1]);
                // The start cell of each base point's dynamic range fixes the column (direct 1) or
                // the row (otherwise) of its points.
                for (BasePointInfo baseInfo : info.getBasePoints()) {
                    // Fixed members are keyed by their offset from the area start; for example,
                    // row 12 of an area starting at row 10 reads key 2.
                    Map<Integer, List<IDimMember>> rcMems = baseInfo.getFixMemberPosition();
                    String[] area = baseInfo.getDynaRange().split(":");
                    int[] startXY = ExcelUtils.pos2XY(area[0]);
                    if (baseInfo.getDirect() == 1) {
                        for (int i = pstartXY[1]; i <= pendXY[1]; i++) {
                            boolean isClear = false;
                            // A base point with no fixed members gives no points. In a non-empty
                            // map, a line with no entry is kept.
                            if (rcMems.size() == 0) {
                                isClear = true;
                            } else if (rcMems.get(i - pstartXY[1]) != null) {
                                for (IDimMember iDimMember : rcMems.get(i - pstartXY[1])) {
                                    String dimNum = iDimMember.getDimension().getNumber();
                                    String memNum = iDimMember.getNumber();
                                    // A single non-leaf member excludes the whole line.
                                    if (!isLeaf(dimNum, memNum)) {
                                        isClear = true;
                                        break;
                                    }
                                }
                            }
                            if (!isClear) {
                                firstfloatCells.add(new Point(startXY[0], i));
                            }
                        }
                    } else {
                        // Same test across columns, using the dynamic range's start row as y.
                        for (int i = pstartXY[0]; i <= pendXY[0]; i++) {
                            boolean isClear = false;
                            if (rcMems.size() == 0) {
                                isClear = true;
                            } else if (rcMems.get(i - pstartXY[0]) != null) {
                                for (IDimMember iDimMember : rcMems.get(i - pstartXY[0])) {
                                    String dimNum = iDimMember.getDimension().getNumber();
                                    String memNum = iDimMember.getNumber();
                                    if (!isLeaf(dimNum, memNum)) {
                                        isClear = true;
                                        break;
                                    }
                                }
                            }
                            if (!isClear) {
                                firstfloatCells.add(new Point(i, startXY[1]));
                            }
                        }
                    }
                }
            }
            return firstfloatCells;
        });
    }

    /**
     * Members not found count as leaves, so they never exclude a line.
     */
    private boolean isLeaf(String dimNum, String memNum) {
        IDNumberTreeNode member = MemberReader.findMemberByNumber(MemberReader.findModelNumberById(template.getModelId()), dimNum, memNum);
        if (member != null)
            return member.isLeaf();
        return true;
    }
}
