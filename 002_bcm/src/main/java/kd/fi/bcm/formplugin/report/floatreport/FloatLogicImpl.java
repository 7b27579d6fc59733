/*
 * Static helpers for floating report areas, where members are added along rows or columns of a
 * spreadsheet. They cache pasted and cleared cell values in the page cache, decide when a paste
 * into floating member cells must create new dimension members, and either open a paste dialog or
 * create the members directly in a transaction. They also build member lookup maps keyed by name,
 * number or id, and check members against data-scope sets. The remaining helpers compute row or
 * column ranges to clear, hide or refresh. The page-cache key FLOATTYPE, written by
 * cacheFloatType, sets the orientation read by isDirectHoriz, which decides whether row or column
 * indices are recorded. The result map from getMemObjMapByCells is read and extended by the paste,
 * existence and scope helpers.
 */
package kd.fi.bcm.formplugin.report.floatreport;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.cache.ThreadCache;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.spread.SpreadPostDataInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.formula.register.FormulaRegister;
import kd.fi.bcm.business.log.SaveDimMemberHelper;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.DimensionServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.serviceHelper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.sql.Row;
import kd.fi.bcm.business.sql.util.TypeConversionUtils;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Recorder;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.MembAddPositionEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.config.ConfigEnum;
import kd.fi.bcm.common.enums.log.DimMemberOperateTypeEnum;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.Point;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.common.util.SpreadAreaUtil;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.report.AbstractMultiReportPlugin;
import kd.fi.bcm.formplugin.report.cache.DataTypeAcctCacheInfo;
import kd.fi.bcm.formplugin.report.formula.ReportFormulaUtil;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.template.util.TemplateFloatUtil;
import kd.fi.bcm.formplugin.util.CellDataTypeUtil;
import kd.fi.bcm.formplugin.util.CodeRuleUtil;
import kd.fi.bcm.formplugin.util.DimensionUtil;
import kd.fi.bcm.formplugin.util.EnumStyleCellUtils;
import kd.fi.bcm.formplugin.util.ObjectConvertUtils;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.SpreadSelector;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInnerLineInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.DynaMembScopeInfo;
import kd.fi.bcm.spread.domain.view.builder.extend.FloatDimInfo;
import kd.fi.bcm.spread.domain.view.event.NotifyEvent;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;
import kd.fi.bcm.spread.formula.ExcelFormulaPaserHelper;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.Dimension;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;
import kd.fi.bcm.spread.util.DynamicUtils;

public class FloatLogicImpl {

    /**
     * Values equal the literal custom-parameter keys that pasteFloat sets on the paste dialog for
     * dimension number, dimension name and member tree entity.
     */
    public final static String DIMENDIONNUMBER = "dinemsionumber";
    public final static String DIMENDIONAME = "dinemsioname";
    public final static String DIMENDIONENTITY = "dinemsionrntity";
    /**
     * Page-cache key for the JSON list of row or column indices queued for clearing by
     * cacheClearDatas.
     */
    public final static String CLEARDATA = "cleardata";
    /**
     * Page-cache key for the serialized cells queued for clearing, written alongside CLEARDATA.
     */
    public final static String CLEARCELL = "clearcell";
    /**
     * Page-cache key holding "col" or "row"; see cacheFloatType and isDirectHoriz.
     */
    public final static String FLOATTYPE = "floattype";
    /**
     * Page-cache key for the serialized pasted values written by cacheUpdateEvt and consumed by
     * getNotifyEvent.
     */
    public final static String UPADTEEVT = "updateevt";
    /**
     * Its value equals the literal key pasteFloat uses to stop a second paste dialog from opening
     * while one is pending.
     */
    public final static String PROCESSING = "processing";
    /**
     * Its value equals the literal key under which pasteFloat stores the row or column index of
     * the paste line for the dialog callback.
     */
    public final static String PASTEINDEX = "pasteindex";
    protected static final String SPREAD_KEY = "report";

    /**
     * 缓存mulevt
     *
     * @param pageCache
     * @param mulevt
     */
    public static void cacheUpdateEvt(IPageCache pageCache, NotifyEvent mulevt) {
        // Only the list of r/c/v entries is kept; other data on the event is not cached.
        SpreadPostDataInfo data = (SpreadPostDataInfo) mulevt.getParam();
        pageCache.put(UPADTEEVT, ObjectSerialUtil.toByteSerialized(data.getValues()));
    }

    /**
     * 移除mulevt cache
     *
     * @param pageCache
     */
    public static void removeUpdateEvtcache(IPageCache pageCache) {
        pageCache.remove(UPADTEEVT);
    }

    public static NotifyEvent getNotifyEvent(IPageCache pageCache) {
        // Reads the entry written by cacheUpdateEvt; the result is only meaningful after that
        // call.
        String sc = pageCache.get(UPADTEEVT);
        List<LinkedHashMap<String, Object>> values = (List<LinkedHashMap<String, Object>>) ObjectSerialUtil.deSerializedBytes(sc);
        SpreadPostDataInfo data = new SpreadPostDataInfo();
        // The cached list is wrapped in a map under the key "values" before it is handed to
        // setValues.
        LinkedHashMap<String, Object> map = new LinkedHashMap<>();
        map.put("values", values);
        data.setValues(map);
        // The rebuilt event has an empty name and no source; callers only read its param.
        NotifyEvent evt = new NotifyEvent("", null, data);
        // Removing the entry makes the cached paste one-shot: a second call finds nothing for this
        // event.
        pageCache.remove(UPADTEEVT);
        return evt;

    }

    /**
     * 返回结果为是粘贴，而不是扩展
     *
     * @param spread
     * @param mulevt
     */
    public static List<Cell> checkOldmem(SpreadManager spread, NotifyEvent mulevt) {
        // Every posted cell is collected, but the list is returned only when the post both hits an
        // existing floating member cell and carries a non-empty value; otherwise null. Example:
        // values "A" at (3,1) and "" at (4,1), where (4,1) has floatmember=true, returns both
        // cells; if (4,1) were not a floating member cell, the result is null.
        List<Cell> cells = new ArrayList(10);
        boolean isOldMem = false;
        boolean isNewMem = false;
        Sheet sheet = spread.getBook().getSheet(0);
        SpreadPostDataInfo data = (SpreadPostDataInfo) mulevt.getParam();
        for (LinkedHashMap<String, Object> map : data.getValues()) {
            int r = (Integer) map.get("r");
            int c = (Integer) map.get("c");
            Cell cell = sheet.getCell(r, c);
            // The null check comes before the boolean cast so cells without the flag do not fail
            // on unboxing.
            if (cell.getUserObject("floatmember") != null
                    && (boolean) cell.getUserObject("floatmember")) {
                isOldMem = true;
            }
            // A null or empty value does not count as new member text.
            if (map.get("v") != null) {
                String value = map.get("v").toString();
                if (StringUtils.isNotEmpty(value)) {
                    isNewMem = true;
                }
            }
            cells.add(cell);
        }
        if (isOldMem && isNewMem) {
            return cells;
        }
        return null;
    }

    /**
     * 对粘贴数据进行分析，是否需要扩展
     *
     * @param selectArea
     * @param mulevt     多字段粘贴
     * @param result     返回的不存在的member数据
     */
    public static void pasteFloat(AbstractBaseFormPlugin plugin, String selectArea, SpreadManager spread, NotifyEvent mulevt, IPageCache cache, Map<String, Map<String, Map<String, String>>> result, Map<String, Set<String>> inScopeMember) {
        // Only the first posted entry fixes the paste line. For horizontal floating the line is
        // its row; otherwise it is its column. Later steps treat only entries on that line as
        // member names.
        SpreadPostDataInfo data = (SpreadPostDataInfo) mulevt.getParam();
        LinkedHashMap<String, Object> first = data.getValues().get(0);
        // Example: vertical floating and a first entry at r=5, c=2 give pastecolindex "2" and a
        // null pasterowindex.
        String pasterowindex = isDirectHoriz(cache) ? first.get("r").toString() : null;
        String pastecolindex = isDirectHoriz(cache) ? null : first.get("c").toString();
        // Returns at once when every posted value is null, so no lookups or dialog happen for a
        // pure clear.
        boolean hasvalue = false;
        for (LinkedHashMap<String, Object> map : data.getValues()) {
            if (map.get("v") != null) {
                hasvalue = true;
                break;
            }
        }
        if (!hasvalue) {
            return;
        }
        // Inner line information is looked up at the first posted cell, not at each cell.
        BasePointInnerLineInfo[] innerInfo = TemplateFloatUtil.findInnerInfoFromFolatSetting(spread, Integer.parseInt(data.getValues().get(0).get("r").toString()), Integer.parseInt(data.getValues().get(0).get("c").toString()));
        // Continues only when exactly one inner line matches and it names the member that new
        // members are added under.
        if (innerInfo.length == 1 && innerInfo[0].getMemberAddOf() != null) {
            List<LinkedHashMap<String, Object>> values = new ArrayList<>();
            // Keeps entries on the paste line whose value is neither empty nor made only of ASCII
            // or full-width spaces.
            for (LinkedHashMap<String, Object> map : data.getValues()) {
                if ((pasterowindex != null && pasterowindex.equals(map.get("r").toString())) ||
                        (pastecolindex != null && pastecolindex.equals(map.get("c").toString()))) {
                    if (map.get("v") != null) {
                        String value = map.get("v").toString();
                        if (StringUtils.isNotEmpty(value) && !isBlank(value)) {
                            values.add(map);
                        }
                    }
                }
            }
            if (values.size() == 0) {
                return;
            }

            boolean hasnotexistmem = false;
            List<String> va = new ArrayList();
            // Text from the first '|' onward is dropped, so "Cash|1001" is compared as "Cash".
            for (LinkedHashMap<String, Object> map : values) {
                String value = map.get("v") == null ? "" : map.get("v").toString();
                va.add(value.indexOf("|") != -1 ? value.substring(0, value.indexOf("|")) : value);
            }
            String entity = innerInfo[0].getDimension().getUqCode();
            String dimNumber = innerInfo[0].getDimension().getNumber();
            // getExistMems returns the names or numbers found among the keys of result for this
            // dimension.
            List<String> newva = getExistMems(entity, dimNumber, result, va.toArray(new String[0]));
            // A pasted value missing from the known members triggers the dialog.
            if (!newva.containsAll(va)) {
                hasnotexistmem = true;
            } else if (entity.equalsIgnoreCase("bcm_userdefinedmembertree")) {
                hasnotexistmem = checkNum(plugin.getModelId(), newva, inScopeMember, result, innerInfo[0]).size() != 0;
            }
            if (hasnotexistmem) {
                // The values are serialized before the loop below sets their "v" to null. The list
                // shares its maps with data.getValues(), so serializing later would send empty
                // values to the dialog.
                String valuesSerial = ObjectSerialUtil.toByteSerialized(values);
                for (LinkedHashMap<String, Object> map : data.getValues()) {
                    if ((pasterowindex != null && pasterowindex.equals(map.get("r").toString())) ||
                            (pastecolindex != null && pastecolindex.equals(map.get("c").toString()))) {
                        if (map.get("v") != null) {
                            // Clearing the value in the event and flagging the cell as changed
                            // keeps the raw text from being written into the sheet while the
                            // dialog decides.
                            map.put("v", null);
                            spread.getBook().getSheet(0).getCell((Integer) map.get("r"), (Integer) map.get("c")).setChangeVal(true);
                        }
                    }
                }
                // While the processing flag is present, a later paste still has its values cleared
                // above but opens no second dialog.
                if(plugin.getPageCache().get("processing") != null){
                    return;
                }
                plugin.getPageCache().put("processing","true");
                FormShowParameter showParameter = new FormShowParameter();
                // The dialog receives the serialized spread, the original values, the orientation,
                // the model, the selected area, the dimension number, name and entity, the member
                // map, the scope and the inner line, which is what it needs to create members and
                // write them back.
                showParameter.setCustomParam("KEY_SPREAD_MODEL", ObjectSerialUtil.toByteSerialized(spread));
                showParameter.setCustomParam("value", valuesSerial);
                showParameter.setCustomParam("isDirectHoriz", isDirectHoriz(cache));
                showParameter.setCustomParam("KEY_MODEL_ID", plugin.getModelId());
                showParameter.setCustomParam("selectarea", selectArea);
                showParameter.setCustomParam("dinemsionumber", innerInfo[0].getDimension().getNumber());
                // The dimension name is read from bcm_dimension by model and dimension number and
                // used directly.
                DynamicObject obj = QueryServiceHelper.queryOne("bcm_dimension", "name",
                        new QFilter[]{new QFilter("model", "=", plugin.getModelId()),
                                new QFilter("number", "=", innerInfo[0].getDimension().getNumber())});
                showParameter.setCustomParam("dinemsioname", obj.getString("name"));
                showParameter.setCustomParam("dinemsionrntity", innerInfo[0].getDimension().getUqCode());
                showParameter.setCustomParam("result", SerializationUtils.toJsonString(result));
                showParameter.setCustomParam("scope", ObjectSerialUtil.toByteSerialized(inScopeMember));
                showParameter.setCustomParam("innerinfo", ObjectSerialUtil.toByteSerialized(innerInfo[0]));
                showParameter.setFormId("bcm_floatmem_paste");
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                showParameter.setStatus(OperationStatus.ADDNEW);
                // The action id "pasteFloat" routes the dialog's close event back to the calling
                // plugin.
                CloseCallBack closeCallBack = new CloseCallBack(plugin, "pasteFloat");
                showParameter.setCloseCallBack(closeCallBack);
                // The paste line index is stored so the close callback can tell which row or
                // column the pasted members belong to.
                if (pastecolindex != null) {
                    cache.put("pasteindex", pastecolindex);
                } else {
                    cache.put("pasteindex", pasterowindex);
                }
                plugin.getView().showForm(showParameter);

            }
        }
    }

    /**
     * 不弹出对话框，直接添加到维度成员树中
     *
     * @param plugin
     * @param selectArea
     * @param spread
     * @param mulevt     多字段粘贴
     * @param cache
     * @param result     返回的不存在的member数据
     * @param inScopeMember
     */
    public static void checkAndsaveMember(AbstractBaseFormPlugin plugin, String selectArea, SpreadManager spread, NotifyEvent mulevt, IPageCache cache, Map<String, Map<String, Map<String, String>>> result, Map<String, Set<String>> inScopeMember) {
        // The same paste-line rule as pasteFloat applies: the first entry's row (horizontal) or
        // column (vertical) selects the entries treated as member names.
        SpreadPostDataInfo data = (SpreadPostDataInfo) mulevt.getParam();
        LinkedHashMap<String, Object> first = data.getValues().get(0);
        String pasterowindex = isDirectHoriz(cache) ? first.get("r").toString() : null;
        String pastecolindex = isDirectHoriz(cache) ? null : first.get("c").toString();
        if ((pasterowindex != null && pasterowindex.equals(first.get("r").toString())) ||
                (pastecolindex != null && pastecolindex.equals(first.get("c").toString()))) {
            boolean hasvalue = false;
            List<LinkedHashMap<String, Object>> values = new ArrayList<>(data.getValues().size());
            List<String> newNames = new ArrayList<>(data.getValues().size());
            // Every non-blank trimmed value on the paste line is kept in values, while newNames
            // holds each distinct name once.
            for (LinkedHashMap<String, Object> map : data.getValues()) {  //遍历所有粘贴的值
                if ((pasterowindex != null && pasterowindex.equals(map.get("r").toString())) ||
                        (pastecolindex != null && pastecolindex.equals(map.get("c").toString()))) {
                    Object v = map.get("v");
                    if (v != null) {
                        String newName = v.toString();
                        newName = newName.trim();
                        if (StringUtils.isNotEmpty(newName) && !isBlank(newName)) {
                            // Example: pasting "A", " A ", "B" gives newNames [A, B] and three
                            // entries in values.
                            if(!newNames.contains(newName)) {
                                newNames.add(newName);
                            }
                            values.add(map);
                            hasvalue = true;
                        }
                    }
                }
            }
            if (!hasvalue || values.isEmpty()) {
                return;
            }
            //找到粘贴点对应的第一个浮动成员
            BasePointInnerLineInfo[] innerInfo = TemplateFloatUtil.findInnerInfoFromFolatSetting(spread, Integer.parseInt(data.getValues().get(0).get("r").toString()), Integer.parseInt(data.getValues().get(0).get("c").toString()));
            if (innerInfo.length == 1 && innerInfo[0].getMemberAddOf() != null) { //加入到的位置成员不为空
                boolean hasnotexistmem = false;
                String entity = innerInfo[0].getDimension().getUqCode();
                String dimNumber = innerInfo[0].getDimension().getNumber();
                List<String> newva = getExistMems(entity, dimNumber, result, newNames.toArray(new String[0]));  //粘贴结果存在的成员
                // For the intercompany member tree, names that already exist are dropped. If
                // nothing remains the method returns; any names left go on to be created.
                if (entity.equalsIgnoreCase("bcm_icmembertree")) {  //如果是内部单位维度，并找出不存在的内部单位成员名字
                    for (String s : newva) {
                        newNames.remove(s);
                    }
                    if (newNames.isEmpty()) { //内部单位粘贴内容必须原先就已经存在的
                        return;
                    }
                }
                // For user-defined dimensions, a name counts as existing only when it maps to a
                // member inside the data scope; names outside the scope are kept for creation.
                if (entity.equalsIgnoreCase("bcm_userdefinedmembertree")) { //如果强制检查成员的维度，检查成员都不存在，那么不需要继续执行，等待用户处理
                    Set<String> dimsc = inScopeMember.get(dimNumber);
                    // The name-to-number map is cached in ThreadCache per dimension number, so
                    // later calls on the same thread reuse it with the scope of the first call.
                    // checkNumberInScopeAndAddNew uses the same key.
                    Map<String, String> nameToNumber = (Map<String, String>) ThreadCache.get("nameToNumber" + dimNumber, () -> { //找到当前维度的成员名和成员编码
                        Map<String, String> maps = new HashMap<>(10);
                        String modelNum = MemberReader.findModelNumberById(plugin.getModelId());
                        for (IDNumberTreeNode m : MemberReader.getAllNodeFromCache(MemberReader.getEntityNumberByDim(modelNum, dimNumber), modelNum).values()) {
                            if (dimsc.contains(m.getNumber()) && m.getDimNumber().equals(dimNumber)) {  //找出数据范围可访问的成员
                                maps.put(m.getName(), m.getNumber());
                            }
                        }
                        return maps;
                    });
                    List<String> checkNum = newNames.stream().filter(new Predicate<String>() {
                        @Override
                        public boolean test(String s) {
                            return !nameToNumber.containsKey(s);
                        }
                    }).collect(Collectors.toList());
                    if (checkNum.isEmpty()) { //如果发现都是已经存在的成员，那么跳过添加流程
                        return;
                    } else {  //只对不存在的成员进行后续处理
                        // Only names without an accessible member are kept for creation.
                        newNames = checkNum;
                    }

                }
                if (!newNames.isEmpty()) {  //如果还存在需要添加的新成员
                    IDimMember memberAddOf = innerInfo[0].getMemberAddOf(); //找到最后一个成员
                    // A name equal to the add-to member's name is dropped so no new member
                    // duplicates it.
                    newNames.remove(memberAddOf.getName()); //去除最后一个，防止和最后一个成员重名
                    if (newNames.isEmpty()) {
                        return;
                    }
                    DynamicObject memberDyo = BusinessDataServiceHelper.loadSingle(Long.valueOf(memberAddOf.getId()), entity);
                    // One new code is generated per name from the coding rule of the add-to
                    // member's entity.
                    String[] numbers = CodeRuleUtil.getDimensionNumber(entity, memberDyo, newNames.size());  //生成成员编码
                    // If any generated number already exists, numbers are generated once more;
                    // saveMember checks again inside its transaction and throws on duplicates.
                    if (QueryServiceHelper.exists(entity, new QFilter[]{new QFilter("number", "in", numbers)})) {  //防止重复编码
                        numbers = CodeRuleUtil.getDimensionNumber(entity, memberDyo, newNames.size());
                    }
                    // Pairs numbers[i] with newNames[i] in paste order. saveMember follows this
                    // order when it assigns increasing dseq values.
                    LinkedHashMap<String, String> tempMap = new LinkedHashMap(numbers.length);
                    for (int i = 0; i < newNames.size(); i++) {
                        tempMap.put(numbers[i], newNames.get(i));
                    }
                    // By default new members hang under the add-to member. For user-defined
                    // dimensions getRealParent uses the add position: Brother attaches them to the
                    // add-to member's parent.
                    Long parent = memberAddOf.getId();
                    if (entity.equalsIgnoreCase("bcm_userdefinedmembertree")) {
                        parent = getRealParent(plugin.getModelId(), entity, dimNumber, memberAddOf.getNumber(), innerInfo[0].getAddPositionEnum());
                    }
                    // The parent's number is read here so every new entry added to result below
                    // can record it.
                    String s = MemberReader.findMemberById(plugin.getModelId(),entity,parent).getNumber();
                    List<DynamicObject> dynamicObjects = saveMember(plugin.getModelId(), innerInfo[0].getDimension().getNumber(), tempMap, parent, innerInfo[0].getAddPositionEnum().getVal());
                    if (!dynamicObjects.isEmpty()) {
                        // Each created member is added to the scope set and to result under both
                        // its name and its number. Later lookups in the same paste, such as
                        // getExistMems or buildDimMemberGroupByMap, then find it without
                        // reloading. The dimension entries in both maps must already exist.
                        for (DynamicObject object : dynamicObjects) {
                            String number = object.getString("number");
                            Map<String, String> e = new HashMap<>(10);
                            inScopeMember.get(dimNumber).add(number);
                            e.put("number", number);
                            e.put("parent", s);
                            e.put("name", object.getString("name"));
                            e.put("isleaf", "true");
                            result.get(dimNumber).put(object.getString("name"), e);
                            result.get(dimNumber).put(number, e);
                        }
                    }

                }
            }
        }

    }

    public static boolean isBlank(String str) {
        boolean isBlank = false;
        if (str != null) {
            isBlank = true;
            for (int i = 0; i < str.length(); i++) {
                if (str.charAt(i) != ' ' && str.charAt(i) != '\u3000') {
                    isBlank = false;
                    return isBlank;
                }
            }
            return isBlank;
        }

        return isBlank;
    }
    /**
     * Creates one member row and one tree row per map entry under parentid, in map order. The map
     * goes from number to name. Parent, members and tree rows are saved together in a new
     * transaction, and the members are also created in OLAP. The tree rows are returned after the
     * creation is logged.
     */
    public static List<DynamicObject> saveMember(Long modelId, String dimNum, Map<String, String> member, Long parentid, Integer position) {
        String modelNumber = MemberReader.findModelNumberById(modelId);
        String membertable;
        String entity = DimEntityNumEnum.getEntieyNumByNumber(dimNum);
        // The plain member table is the intercompany table for the intercompany tree. Otherwise
        // the last four characters of the tree entity are dropped, e.g.
        // "bcm_userdefinedmembertree" gives "bcm_userdefinedmember".
        if (entity.contains("icmembertree")) {
            membertable = "bcm_intercompanymember";
        } else {
            membertable = entity.substring(0, entity.length() - 4);
        }

        DynamicObject parent = BusinessDataServiceHelper.loadSingle(parentid, entity);

        // A leaf parent becomes a non-leaf with dynamic storage; the change is saved with the new
        // members inside the transaction.
        if (parent.getBoolean("isleaf")) {
            parent.set("isleaf", 0);
            parent.set("storagetype", StorageTypeEnum.DYNAMIC.index);
        }

        // New members get dseq values after the current maximum under the parent: with a maximum
        // of 7 and two members, they get 8 and 9.
        int seq = QueryDimensionServiceHelper.getMaxDSeq(parentid, entity);

        DynamicObject[] nones = new DynamicObject[member.size()];
        DynamicObject[] noneTrees = new DynamicObject[member.size()];
        int i = 0;
        for (Map.Entry<String, String> entry : member.entrySet()) {
            String number = entry.getKey();
            String name = entry.getValue();
            DynamicObject none = BusinessDataServiceHelper.newDynamicObject(membertable);
            DimensionServiceHelper.initDimensionDyObjectWithOrg(none);
            none.set("number", number);
            none.set("name", name);
            none.set("model", parent.get("model"));
            none.set("dimension", parent.get("dimension"));
            nones[i] = none;

            DynamicObject noneTree = BusinessDataServiceHelper.newDynamicObject(entity);
            DimensionServiceHelper.initDimensionDyObject(noneTree);
            noneTree.set("model", parent.get("model"));
            noneTree.set("dimension", parent.get("dimension"));
            // Level is stored as a string one above the parent's level.
            noneTree.set("level", String.valueOf((int) parent.get("level") + 1));
            // The tree row links to the member row object built just above, so both are saved with
            // the same data.
            noneTree.set("member", none);
            noneTree.set("parent", parentid);
            noneTree.set("storagetype", StorageTypeEnum.STORAGE.getOIndex());
            if ("bcm_userdefinedmembertree".equals(entity)) {
                noneTree.set("datatype", "0");
            }
            noneTree.set("aggoprt", "1");
            noneTree.set("isleaf", true);
            // The long number extends the parent's with "!" and the new number, e.g. parent "A!B"
            // and number "X" give "A!B!X".
            noneTree.set("longnumber", parent.get("longnumber") + "!" + number);
            noneTree.set("number", number);
            noneTree.set("name", name);
            noneTree.set("issysmember", 5);
            seq += 1;
            noneTree.set("dseq", seq);
            // Only position 1 stores "baritemaddsub" as add text; any other or null position
            // stores an empty string.
            if ((position != null) && (1 == position)) {
                noneTree.set("addtext", "baritemaddsub");
            } else {
                noneTree.set("addtext", "");
            }
            noneTrees[i] = noneTree;
            i++;
        }

        // requiresNew runs the writes in their own transaction. Any exception marks it for
        // rollback and is rethrown as a KDBizException with the same message, so no member, tree
        // row or parent change is kept.
        try (TXHandle th = TX.requiresNew()) {
            try {
                int size = member.size();
                List<String> numbers = new ArrayList<>(size);
                List<String> names = new ArrayList<>(size);
                for (Map.Entry<String, String> entry : member.entrySet()) {
                    numbers.add(entry.getKey());
                    names.add(entry.getValue());
                }
                // The duplicate-number check runs inside the transaction, after the codes were
                // generated, and covers every new number in the model and dimension.
                QFilter[] qFilters = {new QFilter("model", "=", modelId), new QFilter("dimension.number", "=", dimNum), new QFilter("number", "in", numbers)};
                if (QueryServiceHelper.exists(entity, qFilters)) {
                    throw new KDBizException(ResManager.loadKDString("存在重复编码，请重试！", "FloatLogicImpl_1", "fi-bcm-formplugin", new Object[0]));
                }

                QFilter nameQf = new QFilter("name", "in", names);
                // For user-defined dimensions the name check is limited to the same parent, so
                // equal names under other parents are allowed; other dimensions reject a name used
                // anywhere in the dimension.
                if ("bcm_userdefinedmembertree".equals(entity)) {
                    nameQf = nameQf.and("parent", "=", parentid);// 自定义维度只校验同一父成员下的重名
                }
                QFilter[] qFilters2 = {new QFilter("model", "=", modelId), new QFilter("dimension.number", "=", dimNum), nameQf};
                if (QueryServiceHelper.exists(entity, qFilters2)) {
                    throw new KDBizException(ResManager.loadKDString("存在重复名称，请重试！", "FloatLogicImpl_2", "fi-bcm-formplugin", new Object[0]));
                }

                // Member rows are saved before the tree rows that reference them, and the parent's
                // leaf change is saved last.
                BusinessDataWriter.save(BusinessDataServiceHelper.newDynamicObject(membertable).getDynamicObjectType(), nones);
                BusinessDataWriter.save(BusinessDataServiceHelper.newDynamicObject(entity).getDynamicObjectType(), noneTrees);
                BusinessDataWriter.save(parent.getDynamicObjectType(), new DynamicObject[]{parent});
                // Each OLAP entry carries the new number, its aggregation flag and the number of
                // its parent.
                List<Tuple<String, Integer, String>> list = new ArrayList(noneTrees.length);
                for (DynamicObject treeMember : noneTrees) {
                    list.add(Tuple.create(treeMember.getString("number"), treeMember.getInt("aggoprt"), DimensionServiceHelper.getMemberNumber(DimEntityNumEnum.getEntieyNumByNumber(dimNum), treeMember.get("parent"))));
                }
                // The thread-cache flag is set before OLAP members are created and stays set for
                // later code on this thread.
                ThreadCache.put("PasteFloatPlugin", Boolean.valueOf(true));
                OlapServiceHelper.batchCreateDimensionMembers(modelNumber, dimNum, list);
            } catch (Exception w) {
                th.markRollback();
                throw new KDBizException(w.getMessage());
            }
        }
        // Logging runs after the transaction block, so it is reached only when every save and the
        // OLAP call succeeded.
        SaveDimMemberHelper.saveLog(Arrays.asList(noneTrees), DimMemberOperateTypeEnum.NEW);
        return Arrays.asList(noneTrees);
    }

    /**
     * @param modelId
     * @param existmember
     * @param scope
     * @param result
     * @return 不在数据范围内的成员
     */
    private static List<String> checkNum(long modelId, List<String> existmember, Map<String, Set<String>> scope, Map<String, Map<String, Map<String, String>>> result,BasePointInnerLineInfo inner) {
        // Returns the names that checkNumberInScopeAndAddNew records as outside the data scope.
        // Entries of existmember that fail validation are set to null in the caller's list. A null
        // inner line returns an empty list.
        List<String> nonmember = new ArrayList<>();
        if (inner == null) {
            return nonmember;
        }
        // The dimension row is loaded by model and the inner line's dimension number; only its
        // number is used below.
        DynamicObject dimObj = QueryServiceHelper.queryOne("bcm_dimension", "name,number", new QFilter[]{new QFilter("model", "=", modelId),
                new QFilter("number", "=", inner.getDimension().getNumber())});
        IDimension dimension = ObjectConvertUtils.toIDimension(dimObj);
        for (int i = 0; i < existmember.size(); i++) {
            String number = existmember.get(i);
            // No cell is passed, so a valid member only makes the call return true and is not
            // stored in any cell.
            boolean isValidate = buildDimMemberGroupByMap(result, scope, dimension.getNumber(), number, null, modelId, inner, nonmember);
            if (!isValidate) {
                existmember.set(i, null);
            }
        }
        return nonmember;
    }

    /**
     * @param modelId
     * @param entity
     * @param dimNumber
     * @param memberAddOf
     * @param mae
     * @return 新成员实际挂接的父成员id
     */
    public static Long getRealParent(Object modelId, String entity, String dimNumber, String memberAddOf, MembAddPositionEnum mae) {
        // Only user-defined member trees are handled; every other entity returns null, so callers
        // use it only for that entity.
        boolean isUserDefine = "bcm_userdefinedmembertree".equalsIgnoreCase(entity);
        if (!isUserDefine) {
            return null;
        }
        QFBuilder qfBuilder = new QFBuilder("dimension.number", "=", dimNumber);
        qfBuilder.add("number", "=", memberAddOf);
        qfBuilder.add("model", "=", modelId);
        // The add-to member is found by dimension number, member number and model.
        DynamicObject dy = BusinessDataServiceHelper.loadSingleFromCache(entity, qfBuilder.toArray());
        // Brother placement returns the add-to member's parent id; any other position returns the
        // member's own id, so new members become its children.
        if (MembAddPositionEnum.Brother == mae) {  //如果是同级，显示添加到父成员
            return dy.getLong("parent.id");
        }
        return dy.getLong("id");
    }
    /**
     * @param entity
     * @param dimnumber
     * @param result
     * @param values
     * @return 在已有成员信息中存在的值
     */
    public static List<String> getExistMems(String entity, String dimnumber, Map<String, Map<String, Map<String, String>>> result, String...values) {
        List<String> value = new ArrayList<>();
        for (int i = 0; i < values.length; i++) {
            // Each value is cut at its first '|' before comparison, e.g. "Cash|1001" becomes
            // "Cash".
            value.add(values[i].indexOf('|') != -1 ? values[i].substring(0, values[i].indexOf('|')) : values[i]);
        }
        // The dimension's map must be present in result. The returned keys follow the map's
        // iteration order, not the input order, and each matching key appears once.
        Map<String, Map<String, String>> exitmem = result.get(dimnumber);
        List<String> exitvalue = new ArrayList<>();
        exitmem.keySet().stream().filter(e -> value.contains(e)).forEach(e -> exitvalue.add(e));
        return exitvalue;
    }

    /**
     * Sorts by the X of the start position when horizontal, otherwise by its Y; sets of zero or
     * one element are returned unsorted.
     */
    public static List<PositionInfo> sortPositionInfo(Set<PositionInfo> positionInfoSet,boolean isDirectHoriz){
        List<PositionInfo> result = new ArrayList<>(positionInfoSet);
        if(positionInfoSet.size() <= 1){
            return result;
        }
        result.sort(new Comparator<PositionInfo>() {
            @Override
            public int compare(PositionInfo o1, PositionInfo o2) {
                int i = 0;
                int j = 0;
                if(isDirectHoriz) {
                    i = ExcelUtils.pos2X(o1.getStartPosition());
                    j = ExcelUtils.pos2X(o2.getStartPosition());
                }else {
                    i = ExcelUtils.pos2Y(o1.getStartPosition());
                    j = ExcelUtils.pos2Y(o2.getStartPosition());
                }
                // Subtraction is enough because sheet indices are small non-negative values.
                return i - j;
            }
        });
        return result;
    }

    /**
     * Every element is sorted by the orientation of the first one. The start cell is the part of
     * the dynamic range before ':'; an "A5:A9" range sorts by A5.
     */
    public static List<BasePointInfo> sortBasePoint(List<BasePointInfo> basePointInfoList){
        List<BasePointInfo> result = new ArrayList<>(basePointInfoList);
        if(result.size() <= 1){
            return result;
        }
        boolean isDirectHoriz = result.get(0).isDirectHoriz();
        result.sort(new Comparator<BasePointInfo>() {
            @Override
            public int compare(BasePointInfo o1, BasePointInfo o2) {
                int i = 0;
                int j = 0;
                String o1Position = o1.getDynaRange().substring(0,o1.getDynaRange().indexOf(':'));
                String o2Position = o2.getDynaRange().substring(0,o2.getDynaRange().indexOf(':'));
                if(isDirectHoriz) {
                    i = ExcelUtils.pos2X(o1Position);
                    j = ExcelUtils.pos2X(o2Position);
                }else {
                    i = ExcelUtils.pos2Y(o1Position);
                    j = ExcelUtils.pos2Y(o2Position);
                }
                return i - j;
            }
        });
        return result;
    }

    /**
     * Clears cell content that cannot be stored in a floating area and adds true to isShowTip,
     * which acts as an output flag for the caller. An empty cell outside the data areas gets the
     * flag when its crossing line inside a floating area already has values. A cell inside a
     * floating line that is not a member column loses its value and formula when the formula is
     * not plain Excel.
     */
    public static void showTip(AbstractBaseFormPlugin plugin, SpreadManager spread, Cell cell, List<Object> isShowTip) {
        List<String> excelNotSupportFormulas = FormulaRegister.getExcelNotSupportFormulas();
        int r = cell.getRow();
        int c = cell.getCol();
        Object v = cell.getValue();
        BasePointInfo base = null;
        String startpoint = "";
        String position = ExcelUtils.xy2Pos(c, r);
        l1:
        for (PositionInfo positionInfo : spread.getAreaManager().getPostionInfoSet()) {
            String spreadArea = positionInfo.getAreaRange();
            // Cells outside this position's area are only checked for the empty-cell case, then
            // the next position is tried.
            if (!SpreadAreaUtil.isInArea(position + ":" + position, spreadArea)) {//不在数据域中
                PositionInfo positionInfo1 = TemplateFloatUtil.getPositionInfoByRowAndCol(spread, r, c);
                BasePointInfo basePointInfo = TemplateFloatUtil.getBasePointInfoByRowAndCol(spread, r, c);
                if (positionInfo1 != null && positionInfo1.isFloatPosition()
                        && (ObjectUtils.isEmpty(v)) && basePointInfo != null) {
                    spreadArea = positionInfo1.getAreaRange();
                    String[] area = spreadArea.split(":");
                    // For a column-direction float the float area's columns are scanned along row
                    // r, and for a row-direction float its rows are scanned along column c. The
                    // first non-empty cell adds the flag and ends the method.
                    int stindex = basePointInfo.isDirectHoriz() ? ExcelUtils.pos2Y(area[0]) : ExcelUtils.pos2X(area[0]);
                    int endindex = basePointInfo.isDirectHoriz() ? ExcelUtils.pos2Y(area[1]) : ExcelUtils.pos2X(area[1]);
                    if (!basePointInfo.isDirectHoriz()) {
                        for (int i = stindex; i <= endindex; i++) {
                            Cell cell1 = spread.getBook().getSheet(0).getCell(r, i);
                            if (!ObjectUtils.isEmpty(cell1.getValue())) {
                                isShowTip.add(true);
                                return;
                            }
                        }
                    } else {
                        for (int i = stindex; i <= endindex; i++) {
                            Cell cell1 = spread.getBook().getSheet(0).getCell(i, c);
                            if (!ObjectUtils.isEmpty(cell1.getValue())) {
                               isShowTip.add(true);
                                return;
                            }
                        }
                    }
                }
                continue l1;
            }
            // Inside the area, the first base point whose dynamic range covers the cell's column
            // (horizontal) or row (vertical) is chosen, and the search over all positions stops.
            Iterator iterator = positionInfo.getBasePoints().iterator();
            do {
                if (!iterator.hasNext()) {
                    continue l1;
                }
                BasePointInfo basePointInfo = (BasePointInfo) iterator.next();

                spreadArea = basePointInfo.getDynaRange();
                String area[] = spreadArea.split((":"));
                int stindex = basePointInfo.isDirectHoriz() ? ExcelUtils.pos2X(area[0]) : ExcelUtils.pos2Y(area[0]);
                int endindex = basePointInfo.isDirectHoriz() ? ExcelUtils.pos2X(area[1]) : ExcelUtils.pos2Y(area[1]);
                int compareindex = basePointInfo.isDirectHoriz() ? c : r;    //判断所在区域
                if (SpreadAreaUtil.isInArea(position + ":" + position, positionInfo.getAreaRange())) {  //如果在总区域中
                    if (stindex <= compareindex && endindex >= compareindex) {
                        base = basePointInfo;
                        startpoint = positionInfo.getStartPosition();
                        break l1;
                    }
                }
            } while (true);
        }
        if (base != null) {
            // The offset of the cell from the area start selects an entry in the fixed member
            // positions. Example: horizontal, area start row 3, cell row 5 gives offset 2.
            int st = base.isDirectHoriz() ? ExcelUtils.pos2Y(startpoint) : ExcelUtils.pos2X(startpoint);
            int local = base.isDirectHoriz() ? r : c;
            // Returns when that offset has no fixed member, when the cell belongs to the
            // multi-dimensional data domain, or when it has no value.
            if (base.getFixMemberPosition().get(local - st) == null  //如果指定的是成员显示列
                    || cell.isMdDataDomain() || cell.getValue() == null) { //如果是传入的数据
                return;
            }
            // Starts as Excel-only; only a formula with a non-Excel function, as judged by
            // ReportFormulaUtil, turns it false.
            AtomicBoolean onlyExcel = new AtomicBoolean(true);
            if (cell.hasFormula()) {
                Expression ex = null;
                try {
                    ex = ExcelFormulaPaserHelper.parse(cell.getFormula());
                    ReportFormulaUtil.isOnlyExcel(excelNotSupportFormulas, onlyExcel, ex);
                } catch (Exception exception) {
                    // A formula that fails to parse stops the method with a business exception
                    // carrying the parse error.
                    throw new KDBizException("formula parse error: " + exception);
                }
            }

            // The value is cleared both in the server model and on the client, so the two stay in
            // step.
            if (!onlyExcel.get()) {
                spread.getBook().getSheet(0).getCell(cell.getRow(), cell.getCol()).setValue(null);
                Map<String, Object> e = new HashMap<>(3);
                e.put("r", cell.getRow());
                e.put("c", cell.getCol());
                e.put("v", null);
                SpreadClientInvoker.invokeUpdataValueMethod(plugin.getClientViewProxy(), SPREAD_KEY, Lists.newArrayList(e));
            }
            // Formulas containing "@" keep their formula; other non-Excel formulas are removed on
            // both sides and the tip flag is set.
            if (cell.hasFormula() && !cell.getFormula().contains("@") && !onlyExcel.get()) {
                Map<String, Object> formulapa = new HashMap<>(16);
                formulapa.put(SpreadProperties.SetFormulaMethod.R.k(), cell.getRow());
                formulapa.put(SpreadProperties.SetFormulaMethod.C.k(), cell.getCol());
                formulapa.put(SpreadProperties.SetFormulaMethod.F.k(), null);
                spread.getBook().getSheet(0).getCell(cell.getRow(), cell.getCol()).setFormula(null);
                SpreadClientInvoker.invokeSetFormulaMethod(plugin.getClientViewProxy(), "report", Lists.newArrayList(formulapa));
                isShowTip.add(true);
            }
        }
    }

    /**
     * 标记表格中所有浮动成员区域的单元格需要清除
     *
     * @param spread
     */
    public static void clearFloatMem(SpreadManager spread) {
        // Every cell of every base point's dynamic range is flagged needclear and changed, so a
        // later save step treats it as content to remove.
        Sheet sheet = spread.getBook().getSheet(0);
        List<String> areas = new ArrayList();
        for (PositionInfo ps : spread.getAreaManager().getPostionInfoSet()) {
            for (BasePointInfo bp : ps.getBasePoints()) {
                areas.add(bp.getDynaRange());
            }
        }
        for (String area : areas) {
            String[] a = area.split(":");
            int startx = ExcelUtils.pos2X(a[0]);
            int endx = ExcelUtils.pos2X(a[1]);
            int starty = ExcelUtils.pos2Y(a[0]);
            int endy = ExcelUtils.pos2Y(a[1]);
            for (int x = startx; x <= endx; x++) {
                for (int y = starty; y <= endy; y++) {
                    // getCell takes the row (y) first and the column (x) second.
                    sheet.getCell(y, x).setUserObject("needclear", true);
                    sheet.getCell(y, x).setChangeVal(true);
                }
            }
        }
    }

    /**
     * Appends to any queue already cached rather than replacing it. Each cell contributes its
     * column (horizontal) or row (vertical) to CLEARDATA and itself to CLEARCELL. Example:
     * vertical floating and cells at rows 4 and 6 add [4, 6].
     */
    public static void cacheClearDatas(IPageCache pageCache, List<Cell> cells) {
        String sc = pageCache.get(CLEARDATA);
        String sccell = pageCache.get(CLEARCELL);
        List<Integer> list = new ArrayList<>();
        List<Cell> celllist = new ArrayList<>(10);
        if (StringUtils.isNotEmpty(sc)) {
            list = SerializationUtils.fromJsonString(sc, List.class);
        }
        if (StringUtils.isNotEmpty(sccell)) {
            celllist = (List<Cell>) ObjectSerialUtil.deSerializedBytes(sccell);
        }
        for (Cell cell : cells) {
            if (isDirectHoriz(pageCache)) {
                list.add(cell.getCol());
            } else {
                list.add(cell.getRow());
            }
            // delrow and delcol are set before serialization so the cached copies carry their
            // positions, then removed from the live cells afterwards.
            cell.setUserObject("delrow", cell.getRow());
            cell.setUserObject("delcol", cell.getCol());
            celllist.add(cell);
        }
        pageCache.put(CLEARDATA, SerializationUtils.toJsonString(list));
        pageCache.put(CLEARCELL, ObjectSerialUtil.toByteSerialized(celllist));
        for (Cell cell : cells) {
            cell.removeUserObject("delrow");
            cell.removeUserObject("delcol");
        }

    }

    /**
     * Consumes only CLEARDATA; the cell list stays cached until getClearCell or
     * removeClearDatacache removes it.
     */
    public static List<Integer> getClearData(IPageCache pageCache) {
        List<Integer> list = new ArrayList<>();
        String sc = pageCache.get(CLEARDATA);
        if (StringUtils.isEmpty(sc)) {
            return list;
        }
        // The list is parsed from JSON with a raw List type.
        list = SerializationUtils.fromJsonString(sc, List.class);
        pageCache.remove(CLEARDATA);
        return list;
    }

    /**
     * Reads and removes the cell queue; an empty or missing entry gives an empty list.
     */
    public static List<Cell> getClearCell(IPageCache pageCache) {
        List<Cell> list = new ArrayList<>();
        String sc = pageCache.get(CLEARCELL);
        if (StringUtils.isEmpty(sc)) {
            return list;
        }
        list = (List<Cell>) ObjectSerialUtil.deSerializedBytes(sc);
        pageCache.remove(CLEARCELL);
        return list;
    }

    public static void removeClearDatacache(IPageCache pageCache) {
        pageCache.remove(CLEARDATA);
        pageCache.remove(CLEARCELL);
    }

    /**
     * true stores "col", false stores "row"; isDirectHoriz reads the value back.
     */
    public static void cacheFloatType(IPageCache pageCache, boolean isH) {
        if (isH) {
            pageCache.put(FLOATTYPE, "col");
        } else {
            pageCache.put(FLOATTYPE, "row");
        }
    }

    public static boolean isDirectHoriz(IPageCache pageCache) {
        String type = pageCache.get(FLOATTYPE);
        // Returns true only for "col", so a missing entry means row orientation.
        return "col".equals(type);
    }

    /**
     * @param sp
     * @param map
     * @param ps
     * @return 按行列维度的顺序排列成员
     */
    public static List<String> sortMemByDim(SpreadManager sp, Map<String, String> map, PositionInfo ps) {
        // Values are ordered row dimensions first, then column dimensions; a dimension missing
        // from the map gives a null at its position, so positions stay aligned with the
        // dimensions.
        List<IDimension> rowColDims = new ArrayList(sp.getAreaManager().getRowDimDoman(ps).getDimensions());
        rowColDims.addAll(sp.getAreaManager().getColDimDomain(ps).getDimensions());
        List<String> newMems = new ArrayList<>(rowColDims.size());
        for (IDimension dim : rowColDims) {
            newMems.add(map.get(dim.getNumber()));
        }
        return newMems;
    }

    /**
     * @param spread
     * @param dimnumber
     * @return 判断维度是否存在于页面维或视图维中
     */
    public static boolean checkDiminFilter(SpreadManager spread, String dimnumber) {
        // Searches page dimensions, then viewpoint dimensions, by exact number match.
        List<IDimension> pageAndViewDim = new ArrayList<>(spread.getFilter().getPageDomain().getDimensions());
        pageAndViewDim.addAll(spread.getFilter().getViewPointDomain().getDimensions());
        for (IDimension dim : pageAndViewDim) {
            if (dimnumber.equals(dim.getNumber())) {
                return true;
            }
        }
        return false;
    }

    public static Map<Long, DynamicObject> getDyObjMapByid(ListSelectedRowCollection coll, String dimnum) {
        Map<Long, DynamicObject> result = new HashMap<>();
        List<Object> ids = new ArrayList<>();
        // Selected primary keys are used to query id, name, number and isleaf from the member
        // entity of the given dimension.
        coll.forEach(e -> ids.add(e.getPrimaryKeyValue()));
        DynamicObjectCollection dynaObjs = QueryServiceHelper.query(DimensionUtil.getDimMembEntityNumByDimNum(dimnum), "id,name,number,isleaf", new QFilter[]{new QFilter("id", "in", ids)});
        dynaObjs.forEach(e -> result.put(e.getLong("id"), e));
        return result;
    }

    /**
     * Joins the non-null values with the delimiter. A null source returns defaultValue. With
     * skipNullValue false, each null becomes defaultValue. When defaultValue equals the delimiter
     * it is not doubled: [a, null, b] with "," and "," gives "a,b". With "," and "-" the same list
     * gives "a,-,b".
     */
    public static <T> String collectionToString(Collection<T> source, String delimiter, String defaultValue, boolean skipNullValue) {
        if (source == null) return defaultValue;
        StringBuilder builder = new StringBuilder();
        boolean defaultSameAsDelimiter = delimiter.equals(defaultValue);
        boolean lastValueIsDelimiter = false;
        for (Iterator<T> it = source.iterator(); it.hasNext(); ) {
            Object val;
            if ((val = it.next()) != null) {
                if (builder.length() > 0 && !lastValueIsDelimiter) {
                    builder.append(delimiter);
                }
                builder.append(val.toString());
                lastValueIsDelimiter = false;
            } else if (!skipNullValue) {
                if (builder.length() > 0 && !defaultSameAsDelimiter) {
                    builder.append(delimiter);
                }

                builder.append(defaultValue);
                //如果是同一个字符, 就跳过拼接它的步骤;
                lastValueIsDelimiter = defaultSameAsDelimiter;
            }

        }
        return builder.toString();
    }

    /**
     * Nulls are skipped; a null source returns null.
     */
    public static <T> String collectionToString(Collection<T> source, String delimiter) {
        return collectionToString(source, delimiter, null, true);
    }

    /**
     * Returns size "?" entries; zero or negative sizes give an empty list.
     */
    public static List<String> createSQLParamPlaceHolderList(int size) {
        List<String> paramPlaceHolderList = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            paramPlaceHolderList.add("?");
        }
        return paramPlaceHolderList;
    }

    /**
     * Union of every dimension's set; duplicates across dimensions appear once.
     */
    public static Set<String> getCellsValue(Map<String, Set<String>> map) {
        Set<String> valus = new HashSet<String>();
        Set<String> key = map.keySet();
        key.forEach(e -> valus.addAll(map.get(e)));
        return valus;
    }

    /**
     * Delegates with needId false, so members are keyed by name and by number.
     */
    public static Map<String, Map<String, Map<String, String>>> getMemObjMapByCells(HashMultimap<String, String> values, TemplateModel model) {
        return getMemObjMapByCells(values, model, false);
    }

    /**
     * @param values 某个区域的所有成员 number name
     * @param model
     * @return 按维度索引的成员信息
     */
    public static Map<String, Map<String, Map<String, String>>> getMemObjMapByCells(HashMultimap<String, String> values, TemplateModel model, boolean needId) {
        // Returns dimension number mapped to key mapped to a detail map. Each dimension has an
        // entry under its own number with its name and isleaf "0". Each matched member is keyed by
        // id when needId is set, otherwise by both name and number. An empty area-range list
        // returns an empty map.
        Map<String, Map<String, Map<String, String>>> result = new HashMap<>();
        if (model.getAreaRangeEntries() == null || model.getAreaRangeEntries().isEmpty()) {
            return result;
        }
        // The dimension map is cached per template id on the current thread. The PositionInfo
        // overload uses the same key, so whichever overload runs first fills it for both.
        String cacheKey = FloatLogicImpl.class.getName() + ".getMemObjMapByCells." + model.getId();
        Map<String, DynamicObject> dimMap;
        if (!ThreadCache.exists(cacheKey)) {
            dimMap = new LinkedHashMap<>();
            for (int i = 0; i < model.getAreaRangeEntries().size(); i++) {
                // Only the first area entry that has row or column dimensions is loaded; the loop
                // breaks after caching it.
                if (!model.getAreaRangeEntries().get(i).getRowDimEntries().isEmpty() || !model.getAreaRangeEntries().get(i).getColDimEntries().isEmpty()) {
                    model.getAreaRangeEntries().get(i).getColDimEntries().forEach(e -> {
                        String dimNumber = e.getDimension().getNumber();
                        dimMap.put(dimNumber, BusinessDataServiceHelper.loadSingleFromCache("bcm_dimension", "id,number,name,membertable,membermodel", new QFilter[]{
                                new QFilter("number", "=", dimNumber), new QFilter("model", "=", model.getModelId())
                        }));
                    });
                    model.getAreaRangeEntries().get(i).getRowDimEntries().forEach(e -> {
                        String dimNumber = e.getDimension().getNumber();
                        dimMap.put(dimNumber, BusinessDataServiceHelper.loadSingleFromCache("bcm_dimension", "id,number,name,membertable,membermodel", new QFilter[]{
                                new QFilter("number", "=", dimNumber), new QFilter("model", "=", model.getModelId())
                        }));
                    });
                    ThreadCache.put(cacheKey, dimMap);
                    break;
                }
            }
        } else {
            dimMap = (Map<String, DynamicObject>)ThreadCache.get(cacheKey);
        }

        QFBuilder qf = new QFBuilder();
        for (Map.Entry<String, Collection<String>> entry : values.asMap().entrySet()) {
            // Each dimension in values must be present in the cached dimension map.
            DynamicObject dim = dimMap.get(entry.getKey()); //找到维度，根据维度找到成员表，根据维度name或number找到对应成员的name和number相互存储
            qf.add("dimension.id", "=", dim.getLong("id"));
            // A pasted text matches a member by either name or number.
            qf.add(new QFilter("name", "in", entry.getValue()).or(new QFilter("number", "in", entry.getValue())));
            Collection<DynamicObject> coll = BusinessDataServiceHelper.loadFromCache(dim.getString("membermodel"), "id,name,number,parent,isleaf",
                    qf.toArray()).values();
            // The builder is reused for the next dimension, so it is cleared after each query.
            qf.clear();
            String dimNumber = entry.getKey();
            result.computeIfAbsent(dimNumber, k -> new HashMap<>()).put(dimNumber,
                    MapInitHelper.ofMap("number", dimNumber, "name", dim.getString("name"), "isleaf", "0"));
            for (DynamicObject m : coll) {
                String membNum = m.getString("number");
                String membName = m.getString("name");
                String isleaf = m.getString("isleaf");
                Map<String, String> msg = new HashMap<>();
                msg.put("number", membNum);
                msg.put("name", membName);
                msg.put("isleaf", isleaf);
                msg.put("parent",m.getString("parent.number"));
                // With needId the member is keyed by its id as a string; otherwise the same detail
                // map is stored under name and under number, and a later member with the same key
                // replaces an earlier one.
                if (needId) {
                    long memId = m.getLong("id");
                    result.get(dimNumber).put(memId + "", msg);
                } else {
                    result.computeIfAbsent(dimNumber, k -> new HashMap<>()).put(membName, msg);
                    result.get(dimNumber).put(membNum, msg);
                }


            }
        }

        return result;
    }
    /**
     *
     * @param values 某个区域的所有成员 number name
     * @param ps
     * @param model
     * @return 该区域中所有的数据域维度成员
     */
    public static Map<String, Map<String, Map<String, String>>> getMemObjMapByCells(HashMultimap<String, String> values, PositionInfo ps, TemplateModel model, boolean needId) {
        // Same result shape as the template overload, but the dimension map comes from the float
        // dimensions of the position's extend information. A null position or extend information
        // returns an empty map.
        Map<String, Map<String, Map<String, String>>> result = new HashMap<>();
        if (ps == null || ps.getExtendInfo() == null) {
            return result;
        }

        String cacheKey = FloatLogicImpl.class.getName() + ".getMemObjMapByCells." + model.getId();
        Map<String, DynamicObject> dimMap = null;
        // Shares the per-template thread-cache key with the other overload, so a map built there
        // is reused here.
        if (ThreadCache.exists(cacheKey)) {
            dimMap = (Map<String, DynamicObject>)ThreadCache.get(cacheKey);
        } else {
            dimMap = new LinkedHashMap<>(16);

            for (FloatDimInfo floatdim : ps.getExtendInfo().getFloatdims()) {

                String dimNumber = floatdim.getDimension().getNumber();

                dimMap.put(dimNumber, BusinessDataServiceHelper.loadSingleFromCache("bcm_dimension", "id,number,name,membertable,membermodel", new QFilter[]{
                        new QFilter("number", "=", dimNumber), new QFilter("model", "=", model.getModelId())
                }));

                ThreadCache.put(cacheKey, dimMap);
            }
        }

        QFBuilder qf = new QFBuilder();
        for (Map.Entry<String, Collection<String>> entry : values.asMap().entrySet()) {
            DynamicObject dim = dimMap.get(entry.getKey()); //找到维度，根据维度找到成员表，根据维度name或number找到对应成员的name和number相互存储
            qf.add("dimension.id", "=", dim.getLong("id"));
            qf.add(new QFilter("name", "in", entry.getValue()).or(new QFilter("number", "in", entry.getValue())));
            Collection<DynamicObject> coll = BusinessDataServiceHelper.loadFromCache(dim.getString("membermodel"), "id,name,number,parent,isleaf",
                    qf.toArray()).values();
            qf.clear();
            String dimNumber = entry.getKey();
            result.computeIfAbsent(dimNumber, k -> new HashMap<>()).put(dimNumber,
                    MapInitHelper.ofMap("number", dimNumber, "name", dim.getString("name"), "isleaf", "0"));
            for (DynamicObject m : coll) {
                String membNum = m.getString("number");
                String membName = m.getString("name");
                String isleaf = m.getString("isleaf");
                Map<String, String> msg = new HashMap<>();
                msg.put("number", membNum);
                msg.put("name", membName);
                msg.put("isleaf", isleaf);
                msg.put("parent",m.getString("parent.number"));
                if (needId) {
                    long memId = m.getLong("id");

                    result.get(dimNumber).put(memId + "", msg);

                } else {

                    result.computeIfAbsent(dimNumber, k -> new HashMap<>()).put(membName, msg);
                    result.get(dimNumber).put(membNum, msg);

                }


            }
        }

        return result;
    }

    /**
     * @param result
     * @param scope
     * @param dimnum
     * @param input
     * @param cell
     * @return 解析维度成员并返回是否有用
     */
    public static boolean buildDimMemberGroupByMap(Map<String, Map<String, Map<String, String>>> result, Map<String, Set<String>> scope, String dimnum, String input, Cell cell, long modelId, BasePointInnerLineInfo bn, List<String> nonmember) {
        // Resolves input as a member name or number through result and stores the member on the
        // cell. A missing member, or one outside the scope, becomes a temporary member when the
        // global IS_SILENTMEM flag is set. Otherwise a missing member clears the cell's members
        // and gives false. A member outside the scope gives true only when nonmember already holds
        // an entry from this or an earlier call.
        Map<String, Map<String, String>> mems = result.get(dimnum);
        Map<String, String> member = null;
        Map<String, String> dimobj = new HashMap<>();
        if (mems != null && mems.size() > 0) {
            // The dimension's own entry, keyed by its number, supplies the name and number for the
            // Dimension built below.
            member = mems.get(input);   //根据成员名或则成员编码获取
            dimobj = mems.get(dimnum);
        }
        if (member == null) {   //数据库中获取不到成员，进行建立浮动临时成员
            if (ConfigServiceHelper.getGlobalBoolParam(ConfigEnum.IS_SILENTMEM.getNumber())) {   //根据全局参数决定是否给成员添加隐形临时成员
                return FloatSilentMemImpl.setTempMember(bn, cell, Pair.onePair(dimobj.get("name"), dimobj.get("number")), input);
            }
            if (cell != null) {
                cell.clearMembersOfUserObject();
            }
            return false;
        }
        // The DimMember keeps the raw input as its third argument besides name and number.
        IDimension dim = new Dimension(dimobj.get("name"), dimobj.get("number"), null);
        IDimMember memb = new DimMember(member.get("name"), member.get("number"), input, dim);
        // The scope check may replace the member's number with that of an in-scope member with the
        // same name.
        memb = checkNumberInScopeAndAddNew(scope, memb, modelId, bn, nonmember);  //检查成员是否在数据范围内，根据结果处理
        if (memb != null) {
            if (cell != null) {
                cell.addDim2UserObject(memb);
            }
            return true;
        } else {
            if (ConfigServiceHelper.getGlobalBoolParam(ConfigEnum.IS_SILENTMEM.getNumber())) {
                return FloatSilentMemImpl.setTempMember(bn, cell, Pair.onePair(dimobj.get("name"), dimobj.get("number")), input);
            } else {
                if (!nonmember.isEmpty()) {
                    return true;
                }
                return false;
            }
        }
    }

    /**
     * @param result
     * @param dimnum
     * @param input
     * @param cell
     */
    public static boolean buildDimMemberGroupByMap(Map<String, Map<String, Map<String, String>>> result, String dimnum, String input, Cell cell, long modelId, List<String> nonmember) {
        // Like the scoped overload but without a scope or silent-member check. A missing member
        // clears the cell's members and returns true. A found member is added to the cell. Without
        // a cell the result is true only when nonmember is non-empty.
        Map<String, Map<String, String>> mems = result.get(dimnum);
        Map<String, String> member = null;
        Map<String, String> dimobj = new HashMap<>();
        if (mems != null && mems.size() > 0) {
            member = mems.get(input);
            dimobj = mems.get(dimnum);
        }
        if (member == null) {
            if (cell != null) {
                cell.clearMembersOfUserObject();
            }
            return true;
        }

        IDimension dim = new Dimension(dimobj.get("name"), dimobj.get("number"), null);
        IDimMember memb = new DimMember(member.get("name"), member.get("number"), input, dim);
        if (cell != null) {
            cell.addDim2UserObject(memb);
            return true;
        } else {
            if (!nonmember.isEmpty()) {
                return true;
            }
            return false;
        }

    }

    /**
     * Returns the member unchanged when no scope exists for its dimension or its number is in the
     * scope. Otherwise it looks for an in-scope member with the same name and, on a hit, switches
     * to that member's number. On a miss it returns null, first adding the simple name to
     * nonmember when the entity is the user-defined tree. Example: scope {M01, M02} with Sales
     * mapped to M02, and a member with number X named Sales: the member comes back with number
     * M02.
     */
    public static IDimMember checkNumberInScopeAndAddNew(Map<String, Set<String>> scope, IDimMember memb, long modelId,
                                                         BasePointInnerLineInfo bn, List<String> nonmember) {
        //如果数据范围为空就不检查
        String dimNum = memb.getDimension().getNumber();
        String memNum = memb.getNumber();
        String entity = DimEntityNumEnum.getEntieyNumByNumber(dimNum);
        Set<String> dimsc = scope.get(dimNum);
        if (dimsc != null) {
            DimMember addtomember = (DimMember) bn.getMemberAddOf();
            if (!dimsc.contains(memNum)) {
                // Same per-thread cache key and contents as in checkAndsaveMember: names of
                // accessible members of this dimension mapped to their numbers.
                Map<String, String> nameToNumber = (Map) ThreadCache.get("nameToNumber" + dimNum, () -> {
                    Map<String, String> maps = new HashMap<>();
                    String modelNum = MemberReader.findModelNumberById(modelId);
                    for (IDNumberTreeNode m : MemberReader.getAllNodeFromCache(MemberReader.getEntityNumberByDim(modelNum, dimNum), modelNum).values()) {
                        if (dimsc.contains(m.getNumber()) && m.getDimNumber().equals(dimNum)) {
                            maps.put(m.getName(), m.getNumber());
                        }
                    }
                    return maps;
                });
                if (nameToNumber.containsKey(memb.getName())) {
                    memb.setNumber(nameToNumber.get(memb.getName()));
                    return memb;
                }
                // Without an add-to member nothing is recorded; the method still returns null.
                if (addtomember == null) {
                    return null;
                }
               if ("bcm_userdefinedmembertree".equals(entity)) {
                    nonmember.add(memb.getSimpleName());
                   return null;
                }
                return null;

            } else {
                return memb;
            }

        }
        return memb;
    }

    /**
     * 获取sheet中的所有单元格，根据前端透传的参数，记录是否是浮动行符合增加或者扩展需求的单元格
     *
     * @param sheet
     * @return
     */
    public static List<Map<String, Object>> getFloatMdCell(Sheet sheet) {
        // Collects cells that are in the multi-dimensional data domain, changed, and flagged
        // floatmd. The flag is removed as each cell is collected, so a second call does not return
        // the same cells. Each entry carries the current value.
        List<Map<String, Object>> cellValues = new ArrayList<>();
        sheet.iteratorCells(cell -> {
            if (cell.isMdDataDomain() && cell.isChangeVal() && cell.getUserObject("floatmd") != null
                    && (boolean) cell.getUserObject("floatmd")) {
                Map<String, Object> e = new HashMap<>(3);
                e.put("r", cell.getRow());
                e.put("c", cell.getCol());
                e.put("v", cell.getValue());
                cellValues.add(e);
                cell.removeUserObject("floatmd");
            }
        });
        return cellValues;
    }

    /**
     * @param baseP
     * @param modelid
     * @return 获取数据可访问范围
     */
    public static Map<String, Set<String>> getInScopeMember(BasePointInfo baseP, long modelid) {
        // Builds dimension number mapped to the member numbers allowed by each inner line of the
        // base point. A null base point yields an empty map. When two lines share a dimension, the
        // later line's set replaces the earlier one.
        Map<String, Set<String>> inScopeMember = new HashMap<>();
        if (baseP != null) {
            baseP.getBasePointInnerLineInfo().forEach(info -> {
                List<DynaMembScopeInfo> scope = info.getDynaMembScopes();
                Set<String> numbers = new HashSet<>();
                // With scope entries, the allowed numbers are the union of every scope's matched
                // members.
                if (scope.size() != 0) {
                    for (DynaMembScopeInfo scinfo : scope) {
                        MembRangeItem item = new MembRangeItem(scinfo.getMember().getDimension().getUqCode(), ((DimMember) scinfo.getMember()).getId(), scinfo.getMember().getNumber(),
                                RangeEnum.getRangeByVal(scinfo.getRangeId()), scinfo.isCustom(), modelid);

                        item.matchItems(c -> {
                            numbers.add(c.number);
                        });

                    }
                    inScopeMember.put(info.getDimension().getNumber(), numbers);
                } else {
                    // With no scope entries, the dimension row whose number equals the dimension
                    // number is loaded from the dimension's entity, and the range VALUE_50 is
                    // matched from that id.
                    QFBuilder qb = new QFBuilder();
                    qb.add(new QFilter("model", "=", modelid));
                    qb.add(new QFilter("number", "=", info.getDimension().getNumber()));
                    DynamicObject dim = QueryServiceHelper.queryOne(info.getDimension().getUqCode(), "id", qb.toArray());
                    MembRangeItem item = new MembRangeItem(info.getDimension().getUqCode(), dim.getLong("id"), info.getDimension().getNumber(),
                            RangeEnum.VALUE_50, false, modelid);

                    item.matchItems(c -> {
                        numbers.add(c.number);
                    });
                    inScopeMember.put(info.getDimension().getNumber(), numbers);

                }

            });
        }
        return inScopeMember;
    }

    public static HashMap<String, DataTypeAcctCacheInfo> getAllDataType(IPageCache pageCache, SpreadManager spread, long modelId) {
        // Starts from the cached per-dimension info and creates entries only for data-type
        // dimensions not yet cached. The page cache is rewritten only when at least one entry was
        // added.
        HashMap<String, DataTypeAcctCacheInfo> cachemap = CellDataTypeUtil.getDataTypeCache(pageCache);
        List<String> dims = getDataTypeDimNums(pageCache, modelId);
        // removeAll is applied to the list returned by getDataTypeDimNums.
        dims.removeAll(cachemap.keySet());
        dims.forEach(dim -> {
            if (!cachemap.containsKey(dim)) {
                DataTypeAcctCacheInfo acctCacheInfo = new DataTypeAcctCacheInfo(modelId, DimEntityNumEnum.getEntieyNumByNumber(dim), dim);
                cachemap.put(dim, acctCacheInfo);
            }
        });
        if (!dims.isEmpty()) {
            CellDataTypeUtil.cacheDataTypeInfo(pageCache, cachemap);
        }
        return cachemap;

    }

    public static HashMap<String, DataTypeAcctCacheInfo> getAllDataType(IPageCache pageCache, SpreadManager spread,
                                                                        TemplateModel tempModel) {
        // Uses only the template's model id; the spread is passed along unchanged.
        return getAllDataType(pageCache, spread, tempModel.getModelId());
    }

    /**
     * 获取单元格带有igonre范围的动态区域维度值列表
     *
     * @param cells             单元格坐标及内容
     * @param refBasePointInfo
     * @return
     */
    public static HashMultimap<String, String> getCellDynaDimValues(List<LinkedHashMap<String, Object>> cells, BasePointInfo refBasePointInfo, PositionInfo ps) {
        // Maps each inner line to an absolute row (horizontal) or column (vertical) by adding its
        // offset to the dynamic range start. Each valued cell is then split into one member text
        // per inner line at its position. Results are grouped by dimension number, and
        // HashMultimap drops duplicate texts.
        HashMultimap<String, String> values = HashMultimap.create();
        if (refBasePointInfo == null || ps == null) {
            return values;
        }

        LinkedHashMultimap<Integer, BasePointInnerLineInfo> dynaScopeAxis = LinkedHashMultimap.create();
        Point startPoint = ExcelUtils.pos2Point(refBasePointInfo.getDynaRange().split(":")[0]);
        int baseAxis = refBasePointInfo.isDirectHoriz() ? startPoint.y : startPoint.x;
        refBasePointInfo.getBasePointInnerLineInfo().forEach(line -> {
            dynaScopeAxis.put(line.getOffset() + baseAxis, line);
        });
        boolean split = false;
        // The name-and-number display pattern means each text carries a '|' suffix that is
        // stripped below.
        if (refBasePointInfo.getFloatMemDisplayPattern(ps) == PositionInfo.FloatMemDisplayPattern.NAMEANDNUMBER) {
            split = true;
        }

        for (LinkedHashMap<String, Object> map : cells) {
            if (map.get("v") != null) {
                int compare = refBasePointInfo.isDirectHoriz() ? (int) map.get("r") : (int) map.get("c");
                List<BasePointInnerLineInfo> basePointInnerLineInfos =  Lists.newArrayList(dynaScopeAxis.get(compare));
                int basePointInnerLineInfosSize = basePointInnerLineInfos.size();
                // With several lines at one position, the value holds one segment per line
                // separated by ';', and each segment must contain '!'. Example: "D1!Cash;D2!Sales"
                // gives Cash for the first line and Sales for the second.
                String[] dimArray = map.get("v").toString().split(";");
                for (int i = 0; i < basePointInnerLineInfosSize; i++) {
                    BasePointInnerLineInfo basePointInnerLineInfo = basePointInnerLineInfos.get(i);
                    // A multi-line position is read only when the value contains '!'; a single
                    // line takes the whole text.
                    if (basePointInnerLineInfo != null && (basePointInnerLineInfosSize <= 1 || map.get("v").toString().contains("!"))) {
                        String value;
                        if (split) {
                            // Example with the name-and-number pattern and one line: "Cash|1001"
                            // gives "Cash".
                            value = basePointInnerLineInfosSize > 1 ? dimArray[i].split("!")[1].split("\\|")[0] : dimArray[i].split("\\|")[0];
                        } else {
                            value = basePointInnerLineInfosSize > 1 ? dimArray[i].split("!")[1] : dimArray[i];
                        }
                        values.put(basePointInnerLineInfo.getDimension().getNumber(), value);
                    }
                }
            }

        }

        return values;
    }

    /**
     * @param cells
     * @param ps
     * @param sm
     * @return 根据基准点位置信息返回维度成员值
     */
    public static HashMultimap<String, String> getCellDynaDimValues(List<LinkedHashMap<String, Object>> cells,
                                                                    PositionInfo ps, SpreadManager sm) {
        // Maps each valued cell's column to a float dimension through the spread's extend
        // information; cells whose column has no dimension are skipped. The first float
        // dimension's display pattern decides whether the '|' suffix is stripped for all.
        HashMultimap<String, String> values = HashMultimap.create();
        if (ps == null || ps.getExtendInfo() == null) {
            return values;
        }

        boolean split = false;
        if (!ps.getExtendInfo().getFloatdims().isEmpty()) {
            if (ps.getExtendInfo().getFloatdims().get(0).getFloatMemDisplayPattern() == PositionInfo.FloatMemDisplayPattern.NAMEANDNUMBER) {
                split = true;
            }
        }

        for (LinkedHashMap<String, Object> map : cells) {
            if (map.get("v") != null) {
                // The column index is used whatever the orientation of the area.
                int index = (int) map.get("c");
                String value = map.get("v").toString();
                if (split) {
                    value = value.split("\\|")[0];
                }
                if (sm.getExtFloatDimInfo(ps).get(index) != null) {
                    values.put(sm.getExtFloatDimInfo(ps).get(index), value);
                }
            }
        }

        return values;
    }

    /**
     *
     * @param pageCache
     * @param modelId
     * @return    情景、科目、变动类型（存在时）及非系统维度的number
     */
    public static List<String> getDataTypeDimNums(IPageCache pageCache, Object modelId) {

        // Results are cached in ThreadCache under a key without the model id, then in the page
        // cache as JSON. Within a thread the first list is returned for any modelId.
        return (List<String>)ThreadCache.get("dataTypeDimNums", () -> {

            String dataTypeDimNums = pageCache.get("dataTypeDimNums");
            if (StringUtils.isNotEmpty(dataTypeDimNums)) {
                return (List<String>)ObjectSerialUtil.parseObject(dataTypeDimNums, List.class);
            }

            // Scenario and Account are always included, ChangeType only when the model has that
            // dimension, followed by every non-system dimension of the model.
            List<String> dims = Lists.newArrayList("Scenario", "Account");
            if(MemberReader.isExistChangeTypeDimension(MemberReader.findModelNumberById(modelId))){
                dims.add("ChangeType");
            }
            Collection<DynamicObject> coll = BusinessDataServiceHelper
                    .loadFromCache("bcm_dimension", "number",
                            new QFilter[] { new QFilter("model.id", "=", modelId), new QFilter("issysdimension","=","0") }, null)
                    .values();
            coll.forEach(dy -> dims.add(dy.getString("number")));
            pageCache.put("dataTypeDimNums", ObjectSerialUtil.toJson(dims));

            return dims;
        });

    }

    /**
     * @param cell
     * @param result
     * @return 单元格中是否存在非叶子成员
     */
    public static boolean checkCellIsUnLeaf(Cell cell,Map<String, Map<String, Map<String, String>>> result, String id){
        // Returns true as soon as a non-temporary member on the cell resolves in result to an
        // entry with isleaf "0". When id is non-empty, every member is looked up by that id
        // instead of its number. Dimensions absent from result are skipped.
        boolean isleaf = false;
        if(cell.getMemberFromUserObject() != null){
            Map<String, String> msg = new HashMap<>();
            for(IDimMember mem : cell.getMemberFromUserObject()){
                if(mem.isTemp()) {
                    continue;
                }
                Map<String, Map<String, String>> dimmap = result.get(mem.getDimension().getNumber());
                if(dimmap != null){
                    if(StringUtils.isNotEmpty(id)){
                        msg = dimmap.get(id);
                    }else{
                        msg = dimmap.get(mem.getNumber());
                    }
                    String isleafStr = msg.get("isleaf");
                    if(isleafStr != null && isleafStr.equals("0")){
                        isleaf = true;
                        return isleaf;
                    }
                }
            }
        }
        return isleaf;
    }

    public static String getBpNumber(SpreadManager spread){
        // Scans page and viewpoint dimensions for the process dimension; the last member listed
        // wins, and null means none was found.
        List<IDimension> pageAndViewDim = new ArrayList<>(spread.getFilter().getPageDomain().getDimensions());
        pageAndViewDim.addAll(spread.getFilter().getViewPointDomain().getDimensions());
        String number = null;
        for(IDimension dim : pageAndViewDim){
            if(DimTypesEnum.PROCESS.getNumber().equals(dim.getNumber())){
                for(IDimMember mem : dim.getMembers()){
                    number = mem.getNumber();
                }
            }
        }
        return number;
    }
    /**
     * Converts only ASCII 'A' to 'Z', adding 32 to each, and writes the change back into the
     * passed array. Example: "AbÇ" gives "abÇ".
     */
    private static  String charToLowerCase(char[] ch){
        StringBuilder sbf = new StringBuilder();
        for(int i=0;i<ch.length;i++){
            if(ch[i]<='Z'&&ch[i]>='A'){
                ch[i]+=32;
            }
            sbf.append(ch[i]) ;
        }
        return sbf.toString();

    }

    /**
     * @param spread
     * @return 获取空表格中所有需要清除的数据单元格
     */
    public static List<Map<String, Object>> getNoMemberCellToClear(SpreadManager spread){
        // Builds clear commands ("v" null) in two passes. Fixed areas without extend information
        // yield every non-data-domain cell with a value, except cells whose not_cross flag is
        // true. Floating lines with no data-domain cell anywhere across their area are then
        // emptied in the model and yield commands.
        Sheet sheet = spread.getBook().getSheet(0);
        List<String> ranges = new ArrayList<>(16);
        for(PositionInfo ps : spread.getAreaManager().getPostionInfoSet()){
            if(ps.getExtendInfo() == null) {
                ranges.add(ps.getAreaRange());
            }
        }
        List<Map<String, Object>> cellValues = new ArrayList<>();
        for(String range : ranges){
            String startpoint = range.split(":")[0];
            String endpoint = range.split(":")[1];
            int startx = ExcelUtils.pos2X(startpoint);
            int starty = ExcelUtils.pos2Y(startpoint);
            int endx = ExcelUtils.pos2X(endpoint);
            int endy = ExcelUtils.pos2Y(endpoint);
            for(int x = startx ; x <= endx ; x ++){
                for(int y = starty ; y <= endy ; y ++){
                    Cell cell = sheet.getCell(y, x);
                    // not_cross false counts as clearable and not_cross true keeps the cell; cells
                    // with no flag are cleared too.
                    boolean isclrear_NoCrossMem = cell.getUserObject("not_cross") != null && !(boolean)cell.getUserObject("not_cross");
                    if(cell.getValue() !=null && !cell.isMdDataDomain() && (isclrear_NoCrossMem || cell.getUserObject("not_cross") == null)){
                        Map<String, Object> e = new HashMap<>(3);
                        e.put("r", cell.getRow());
                        e.put("c", cell.getCol());
                        e.put("v", null);
                        cellValues.add(e);
                    }
                }
            }
        }
        for (PositionInfo ps : spread.getAreaManager().getPostionInfoSet()) {
            String areaRang = ps.getAreaRange();
            String areastartpoint = areaRang.split(":")[0];
            String areaendpoint = areaRang.split(":")[1];
            int areastartx = ExcelUtils.pos2X(areastartpoint);
            int areastarty = ExcelUtils.pos2Y(areastartpoint);
            int areaendx = ExcelUtils.pos2X(areaendpoint);
            int areaendy = ExcelUtils.pos2Y(areaendpoint);
            for (BasePointInfo basePointInfo : ps.getBasePoints()) {
                String range = basePointInfo.getDynaRange();
                int direct = basePointInfo.getDirect();
                String startpoint = range.split(":")[0];
                String endpoint = range.split(":")[1];
                int startx = ExcelUtils.pos2X(startpoint);
                int starty = ExcelUtils.pos2Y(startpoint);
                int endx = ExcelUtils.pos2X(endpoint);
                int endy = ExcelUtils.pos2Y(endpoint);
                // When getDirect() is 1 the scan goes column by column: a column is kept if any
                // cell in the area's rows is in the data domain, otherwise its dynamic rows are
                // cleared. Otherwise the same test runs row by row across the area's columns.
                if (direct == 1) {
                    for (int x = startx; x <= endx; x++) {
                        boolean isExistFloatMember = false;
                        for (int y = areastarty; y <= areaendy; y++) {
                            Cell cell = sheet.getCell(y, x);
                            if (cell.isMdDataDomain()) {
                                isExistFloatMember = true;
                            }
                        }
                        if (isExistFloatMember) {
                            continue;
                        }
                        for (int y = starty; y <= endy; y++) {
                            clearCellValues(sheet, cellValues, y, x);
                        }
                    }
                } else {

                    for (int y = starty; y <= endy; y++) {
                        boolean isExistFloatMember = false;
                        for (int x = areastartx; x <= areaendx; x++) {
                            Cell cell = sheet.getCell(y, x);
                            if (cell.isMdDataDomain()) {
                                isExistFloatMember = true;
                            }
                        }
                        if (isExistFloatMember) {
                            continue;
                        }
                        for (int x = startx; x <= endx; x++) {

                            clearCellValues(sheet, cellValues, y, x);
                        }
                    }
                }
            }
        }

        return cellValues;
    }

    /**
     * 清空单元格的值并记录清除命令
     *
     * @param sheet
     * @param cellValues
     * @param r
     * @param c
     */
    private static void clearCellValues(Sheet sheet, List<Map<String, Object>> cellValues, int r, int c){
        // Only cells holding a value are touched: the command is recorded, then the value and all
        // user objects are removed from the model.
        Cell cell = sheet.getCell(r, c);
        if(cell.getValue()!=null){
            Map<String, Object> e = new HashMap<>(3);
            e.put("r", cell.getRow());
            e.put("c", cell.getCol());
            e.put("v", null);
            cellValues.add(e);
            cell.setValue(null);
            cell.clearAllUserObject();
        }

    }

    /**
     * @param r
     * @param c
     * @param pageCache
     * @param updateenumindex
     * @return 增加枚举单元格更新
     */
    public static List<Integer> addToUpdateEnumindex(int r, int c, IPageCache pageCache, List<Integer> updateenumindex){
        // Creates the list when null and returns it, so callers must keep the returned list. The
        // column is added when horizontal, otherwise the row.
        if(updateenumindex == null){
            updateenumindex = new ArrayList<>();
        }
        if(isDirectHoriz(pageCache)){
            updateenumindex.add(c);
        }else{
            updateenumindex.add(r);
        }
        return updateenumindex;

    }

    /**
     * @param updateenumindex
     * @param range
     */
    public static void UpdateEnumByindex(AbstractMultiReportPlugin plugin, List<Integer> updateenumindex, String range){
        // Passes the indices as columns when horizontal and as rows otherwise; a null list does
        // nothing.
        IPageCache pageCache = plugin.getPageCache();
        if(updateenumindex != null){
            if(isDirectHoriz(pageCache)){
                EnumStyleCellUtils.setEnumStyleCell(plugin, pageCache, null, updateenumindex, range);
            }else{
                EnumStyleCellUtils.setEnumStyleCell(plugin, pageCache, updateenumindex, null, range);
            }
        }
    }


    /**
     * @param rows
     * @param dim
     * @return 将row根据维度number索引
     */
    public static Multimap<String, Row> getRowTable(List<Row> rows, String dim){
        // Groups rows by the string value of the given column; equal Row objects under one key are
        // kept once.
        Multimap<String, Row> map = HashMultimap.create();
        rows.stream().forEach(r -> map.put(r.getString(dim), r));
        return map;

    }
    /**
     * @param spmodel
     * @param index
     * @return 根据可以点选的index返回浮动引擎可以填写的数据范围
     */
    public static RangeModel getFloatEffRange(SpreadManager spmodel, List<Integer> index) {
        // The first index selects the data area containing that column (horizontal) or row. The
        // range covers that area across the float, and from the first to the last index along it,
        // so the list must be non-empty and ascending. Example: vertical floating, area B3:F20,
        // indices [5, 6, 7] give the area's columns over rows 5 to 7.
        int first = index.get(0);  //取出首个行列索引
        boolean isH = DynamicUtils.isDirectHoriz(spmodel);
        String rangeArea = "";
        for(PositionInfo p : spmodel.getAreaManager().getPostionInfoSet()) {
            String area = p.getAreaRange();
            boolean match = isH ?  SpreadAreaUtil.isColInArea(first, area) : SpreadAreaUtil.isRowInArea(first,area);
            if(match) {
                rangeArea  = area;
                break;
            }
        }
        RangeModel areaRange = new RangeModel(rangeArea);
        RangeModel floatrange = null;
        if(isH) {
            floatrange = new RangeModel(index.get(0), index.get(index.size() - 1), areaRange.getY_start(),
                    areaRange.getY_end());
        }else {
            floatrange = new RangeModel(areaRange.getX_start(), areaRange.getX_end(), index.get(0), index.get(index.size() - 1));
        }
        return floatrange;
    }
    /**
     * @param sp
     * @param commands
     * @return
     * 根据命令获取行列所属的可填写范围
     */
    public static List<RangeModel> getRangeByCommands(SpreadManager sp, List<Map<String, Object>> commands) {
        // Collects the distinct row or column indices from the commands and groups them by the
        // area that contains them. Indices in no area are dropped. Each group becomes one range,
        // so [5, 9] covers rows 5 to 9, and the output order follows the HashMap.
        String sign = DynamicUtils.isDirectHoriz(sp) ? "c" : "r";
        Set<Integer> ir = new HashSet<>();
        commands.forEach(m -> ir.add((int)m.get(sign)));
        HashMap<String, List<Integer>> areas = new HashMap<>();
        boolean isH = DynamicUtils.isDirectHoriz(sp);
        for(int i :ir) {
            String rangeArea = "";
            for(PositionInfo p : sp.getAreaManager().getPostionInfoSet()) {
                String area = p.getAreaRange();
                boolean match = isH ?  SpreadAreaUtil.isColInArea(i, area) : SpreadAreaUtil.isRowInArea(i,area);
                if(match) {
                    rangeArea  = area;
                    break;
                }
            }
            if(StringUtils.isNotEmpty(rangeArea)) {
                if(!areas.containsKey(rangeArea)) {
                    areas.put(rangeArea, new ArrayList<>());
                }
                areas.get(rangeArea).add(i);
            }

        }
        List<RangeModel> rangeModels = new ArrayList<>(areas.size());
        for(List<Integer> area : areas.values()) {
            // Sorting is needed because getFloatEffRange takes the first and last elements as the
            // range ends.
            area.sort(Comparator.comparingInt(o1 -> o1));
            rangeModels.add(getFloatEffRange(sp, area));
        }
        return rangeModels;
    }

    /**
     * @param sp
     * @param seletor
     * @param result
     * @return 赋值返回后的区域范围
     */
    public static RangeModel getRangeForF7Back(SpreadManager sp, SpreadSelector seletor, Object result) {
        List<Integer> ir= new ArrayList<>(16);
        // Indices start at the selector's start column (horizontal) or row and run consecutively,
        // one per selected row, or a single one for any other result. Example: start 4 with three
        // selected rows gives [4, 5, 6].
        int startindex = DynamicUtils.isDirectHoriz(sp) ? seletor.getStartCol() : seletor.getStartRow();
        int size = 1;
        if(result instanceof ListSelectedRowCollection) {
            size = ((ListSelectedRowCollection)result).size();
        }
        for(int i = 0 ; i < size ; i ++){
            ir.add(startindex ++);
        }
        return getFloatEffRange(sp, ir);


    }

    public static void showTip2(AbstractMultiReportPlugin plugin) {

        plugin.getView().showTipNotification(ResManager.loadKDString("请输入浮动成员，否则该数据不会存储。", "FloatLogicImpl_0", "fi-bcm-formplugin", new Object[0]));

    }

    /**
     * @param sm
     * @param key
     * @param proxy
     * @param isHide 是否隐藏
     */
    public static void hideArea(SpreadManager sm, String key, IClientViewProxy proxy, boolean isHide){
        // Picks the indices to show or hide from the toolbar key. bar_floatarea and bar_allfloat
        // both take every floating line, and an unknown key gives none.
        List<Integer> areas = new ArrayList<>(16);
        int[] row = new int[0];
        int[] col = new int[0];
       
        switch(key) {
            case "bar_txtfloat":
                areas = getHideTXTFloat(sm);
                break;
            case "bar_nullzerofloat":
                areas = getHideNullOrZeroFloat(sm);
                break;
            case "bar_floatarea":
                areas = getHideFloatArea(sm);
                break;
            case "bar_allfloat":
                areas = getHideFloatArea(sm);
                break;
               default :
                   break;
        }
        // isHorizon 1 applies the indices to columns and 2 to rows. Both visibility calls are
        // always made, one with an empty array; any other value sends two empty arrays.
        if(sm.isHorizon() == 1) {
            col = areas.stream().mapToInt(Integer::intValue).toArray();
        }else if(sm.isHorizon() == 2) {
            row = areas.stream().mapToInt(Integer::intValue).toArray();
        }
        SpreadEasyInvoker.setRowsVisble(proxy, "report", row, isHide);
        SpreadEasyInvoker.setColumnVisble(proxy, "report", col, isHide);
    }
    /**
     * @param sm
     * @return 文本型浮动
     */
    public static List<Integer> getHideTXTFloat(SpreadManager sm){
        // Collects floating rows (vertical) or columns (horizontal) whose data-domain cells all
        // hold null, a String or a Character. Lines without data-domain cells also match, and an
        // index can appear once per base point covering it.
        List<Integer> matchRows = new ArrayList<>(16);
        Predicate<Cell> matchTxt = c -> {
            if((c.getValue() == null || c.getValue() instanceof String || c.getValue() instanceof Character)) {
                return true;
            }
            return false;
        };
        for(PositionInfo positionInfo :sm.getAreaManager().getPostionInfoSet()) {
            if(positionInfo.getBasePoints() != null && positionInfo.getBasePoints().size() > 0) {
                for(BasePointInfo basePointInfo: positionInfo.getBasePoints()) {
                    Point start = ExcelUtils.pos2Point(basePointInfo.getDynaRange().split(":")[0]);
                    Point end = ExcelUtils.pos2Point(basePointInfo.getDynaRange().split(":")[1]);
                    if(!basePointInfo.isDirectHoriz()) {
                        matchRows.addAll(getMatchRowArea(sm, start.y, end.y, matchTxt));
                    }else {
                        matchRows.addAll(getMatchColArea(sm, start.x, end.x, matchTxt));
                    }
                }
            }
        }
        return matchRows;

    }
    /**
     * @param sm
     * @return 浮动成员对应的值全为0或者空的
     */
    public static List<Integer> getHideNullOrZeroFloat(SpreadManager sm){
        // Same as the text variant but matches null or a numeric zero, so 0, 0.0 and a zero
        // BigDecimal all match through doubleValue.
        List<Integer> matchRows = new ArrayList<>(16);
        Predicate<Cell> matchNullOrZero = c -> {
            if((c.getValue() == null || ((c.getValue() instanceof Number) && ((Number) c.getValue()).doubleValue() == 0))) {
                return true;
            }
            return false;
        };
        for(PositionInfo positionInfo :sm.getAreaManager().getPostionInfoSet()) {
            if(positionInfo.getBasePoints() != null && positionInfo.getBasePoints().size() > 0) {
                for(BasePointInfo basePointInfo: positionInfo.getBasePoints()) {
                    Point start = ExcelUtils.pos2Point(basePointInfo.getDynaRange().split(":")[0]);
                    Point end = ExcelUtils.pos2Point(basePointInfo.getDynaRange().split(":")[1]);
                    if(!basePointInfo.isDirectHoriz()) {
                        matchRows.addAll(getMatchRowArea(sm, start.y, end.y, matchNullOrZero));
                    }else {
                        matchRows.addAll(getMatchColArea(sm, start.x, end.x, matchNullOrZero));
                    }
                }
            }
        }
        return matchRows;
    }
    public static List<Integer> getAllHideFloat(SpreadManager sm){
        // Concatenates both lists, so an empty line appears twice.
        List<Integer> matchRows = new ArrayList<>(16);
        matchRows.addAll(getHideNullOrZeroFloat(sm));
        matchRows.addAll(getHideTXTFloat(sm));
        return matchRows;
    }
    /**
     * @param sm
     * @return 浮动成员所在区域的所有行或列
     */
    public static List<Integer> getHideFloatArea(SpreadManager sm){
        // Returns every row (vertical) or column (horizontal) of each base point's dynamic range,
        // without removing duplicates.
        List<Integer> matchRows = new ArrayList<>(16);
        for(PositionInfo positionInfo :sm.getAreaManager().getPostionInfoSet()) {
            if(positionInfo.getBasePoints() != null && positionInfo.getBasePoints().size() > 0) {
                for(BasePointInfo basePointInfo: positionInfo.getBasePoints()) {
                    Point start = ExcelUtils.pos2Point(basePointInfo.getDynaRange().split(":")[0]);
                    Point end = ExcelUtils.pos2Point(basePointInfo.getDynaRange().split(":")[1]);
                    if(!basePointInfo.isDirectHoriz()) {
                        for(int i = start.y ; i<= end.y ; i ++) {
                            matchRows.add(i);
                        }
                    }else {
                        for(int i = start.x ; i<= end.x ; i ++) {
                            matchRows.add(i);
                        }
                    }
                }
            }
        }
        return matchRows;
    }
    /**
     * @return 获取浮动所有行中符合match要求的行
     */
    private static List<Integer> getMatchRowArea(SpreadManager sm, int startIndex, int endIndex, Predicate<Cell> matcher){
        // A Recorder holds the flag because the lambda cannot assign a local. It starts true and
        // only turns false when a data-domain cell fails the matcher, so a row with no data-domain
        // cell is included.
        List<Integer> matchRows = new ArrayList<>(16);
        for(int i = startIndex ; i <= endIndex ; i++) {
            Recorder<Boolean> allMatch = new Recorder(true);
            if(allMatch.getRecord()) {
                sm.getBook().getSheet(0).iteratorRowRangeCells(i, i, false, c ->{
                    if(c.isMdDataDomain() && allMatch.getRecord() && !matcher.test(c)) {
                        allMatch.setRecord(false);
                    }
                });
                if(allMatch.getRecord()) {
                    matchRows.add(i);
                }
            }
        }
        return matchRows;
    }
    /**
     * @return 获取浮动所有列中符合match要求的列
     */
    private static List<Integer> getMatchColArea(SpreadManager sm, int startIndex, int endIndex,  Predicate<Cell> matcher){
        // Column counterpart of getMatchRowArea, with the same rule that a column without
        // data-domain cells is included.
        List<Integer> matchRows = new ArrayList<>(16);
        for(int i = startIndex ; i <= endIndex ; i++) {
            Recorder<Boolean> allMatch = new Recorder(true);
            if(allMatch.getRecord()) {
                sm.getBook().getSheet(0).iteratorColRangeCells(i, i, false, c ->{
                    if(c.isMdDataDomain() && allMatch.getRecord() && !matcher.test(c)) {
                        allMatch.setRecord(false);
                    }
                });
                if(allMatch.getRecord()) {
                    matchRows.add(i);
                }
            }
        }
        return matchRows;
    }

    /**
     * Returns nothing when the base point shows floating members. Otherwise the lines to scan come
     * from the dynamic range along the float and the data area across it. A row float scans its
     * dynamic rows over the area's columns; a column float scans its dynamic columns over the
     * area's rows.
     */
    public static List<Integer> getHasMemNotValueRC(SpreadManager sm, PositionInfo positionInfo, BasePointInfo basePointInfo){
        List<Integer> matchRows = new ArrayList<>(16);
        boolean isRowFloat = !basePointInfo.isDirectHoriz();
        if(basePointInfo.getShowFloatMember(positionInfo)) {
            return new ArrayList<>();
        }
        RangeModel memrange = new RangeModel(basePointInfo.getDynaRange());
        RangeModel datarange = new RangeModel(positionInfo.getAreaRange());
        int statrRow = isRowFloat ? memrange.getY_start(): datarange.getY_start();
        int endRow = isRowFloat ? memrange.getY_end(): datarange.getY_end();
        int startCol = isRowFloat ? datarange.getX_start() : memrange.getX_start();
        int endCol = isRowFloat ? datarange.getX_end() : memrange.getX_end();
        matchRows.addAll(matchHasMemNotValueRC(sm, statrRow, endRow, startCol, endCol, isRowFloat));
        return matchRows;
    }
    /**
     * A line matches only when it has at least one data-domain cell and every such cell is null,
     * unlike getMatchRowArea, which also accepts lines without data-domain cells. Example: a row
     * with two empty data cells matches, a row with none does not.
     */
    private static List<Integer> matchHasMemNotValueRC(SpreadManager sm, int statrRow, int endRow, int startCol, int endCol, boolean isRow){
        Predicate<Cell> matchNullOrZero = c -> {
            if(c.isMdDataDomain() && c.getValue() == null) {
                return true;
            }
            return false;
        };
        List<Integer> matchRows = new ArrayList<>(16);
        int startIndex = isRow ? statrRow : startCol;
        int endIndex = isRow ? endRow : endCol;
        int startLoopIndex = isRow ? startCol : statrRow;
        int endLoopindex = isRow ? endCol : endRow;
        for(int i = startIndex ; i <= endIndex ; i++) {
            Recorder<Boolean> allMatch = new Recorder(true);
            Recorder<Boolean> hasMd = new Recorder(false);
            Consumer<Cell> consumer = c ->{
                if(c.isMdDataDomain() && allMatch.getRecord() && !matchNullOrZero.test(c)) {
                    allMatch.setRecord(false);
                }
                if(c.isMdDataDomain()) {
                    hasMd.setRecord(true);
                }
            };
            // For rows the line fixes the row index and the loop range spans columns; for columns
            // the row range spans the loop and the line fixes the column.
            if(isRow) {
                sm.getBook().getSheet(0).iteratorRangeCells(i, i, startLoopIndex, endLoopindex, false, consumer);
            }else {
                sm.getBook().getSheet(0).iteratorRangeCells(startLoopIndex, endLoopindex, i, i, false, consumer);
            }

            if(hasMd.getRecord() && allMatch.getRecord()) {
                matchRows.add(i);
            }
        }
        return matchRows;
    }

}
