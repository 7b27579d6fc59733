/*
 * Imports Excel workbook data into the report templates of a consolidation model and writes it to
 * OLAP. importRpt loads the workbook from the attachment file service. doloadData reads each
 * mapped sheet into fixed and floating cell maps keyed by template number. doOutput resolves every
 * value cell to one member per model dimension, checks floating member labels, converts values by
 * data type and collects them in one CellSet. Report records in bcm_reportentity and the OLAP data
 * are saved in one transaction, then a row is written to bcm_isschemecollectlog. Per-template
 * failures gather in the single map that importRpt returns.
 */
package kd.fi.bcm.formplugin.report.excelrptimport;

import com.alibaba.fastjson.JSON;

import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.integrationnew.service.IntegrationNewServiceHelper;
import kd.fi.bcm.business.serviceHelper.DimensionServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.serviceHelper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.business.serviceHelper.ReportServiceHelper;
import kd.fi.bcm.business.serviceHelper.TemplateServiceHelper;
import kd.fi.bcm.business.template.model.PageDimensionEntry;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.template.model.ViewPointDimensionEntry;
import kd.fi.bcm.business.util.WatchLoggerUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.Recorder;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DetailTypeEnum;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.enums.ImportDataUnitEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.enums.integration.CollectStatusEnum;
import kd.fi.bcm.common.enums.report.ReportType;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.report.cache.DataTypeAcctCacheInfo;
import kd.fi.bcm.formplugin.report.floatreport.FloatLogicImpl;
import kd.fi.bcm.formplugin.report.floatreport.SeqLogicImpl;
import kd.fi.bcm.formplugin.report.multi.ModelDataProvider;
import kd.fi.bcm.formplugin.util.CellDataTypeUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInnerLineInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.DynaMembScopeInfo;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.util.DynamicUtils;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/*excel上报入口*/
public class ExcelRptImportHandler {

    /**
     * Private constructor; every member is static, so the class is used only through importRpt.
     */
    private ExcelRptImportHandler() {
        super();
    }

    /** The log. */
    private static WatchLogger log = BcmLogFactory.getWatchLogInstance(ExcelRptImportHandler.class);

    /** The key split. */
    private static final String KEY_SPLIT = "#";

    /** The g pre. */
    private static final String G_PRE = "g_";

    /** The f pre. */
    private static final String F_PRE = "f_";

    /** The fi bcm formplugin. */
    private static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";

    /** The not found. */
    private static final String NOT_FOUND = "not found";

    /** The is include adjust lastperiod. */
    private static final boolean IS_INCLUDE_ADJUST_LASTPERIOD = false;

    /** The data type map. */
    private static HashMap<String, DataTypeAcctCacheInfo> dataTypeMap = new HashMap<>(16);

    /**
     * Import rpt.
     *
     * @param ctx ctx
     * @return the map
     */
    public static Map<String, Object> importRpt(ExcelRptImportContext ctx) {
        // The workbook must be on the context before doloadData runs, because doloadData reads it
        // through ctx.getBook() and returns an empty map when it is null.
        setBook(ctx);
        log.startWatch();
        // This map also collects failures: doloadData and doOutput put error messages or lists of
        // unmatched members into it, keyed by template number, and it is what the caller gets
        // back.
        Map<String, Object> result = new HashMap<>(16);
        try {
            // Parsing also stores the template-number map on the context, which doOutput reads, so
            // parsing has to come first.
            Map<String, Object> data = doloadData(ctx, result);
            WatchLoggerUtil.debug(log, ResManager.loadKDString("解析Excel数据耗时-->", "ExcelRptImportHandler_0",
                FI_BCM_FORMPLUGIN, new Object[0]));
            // doOutput fills the failure map further and saves everything in one transaction
            // before writing the import log.
            doOutput(ctx, data, result);
            WatchLoggerUtil.debug(log, ResManager.loadKDString("匹配数据和写Olap耗时-->", "ExcelRptImportHandler_1",
                FI_BCM_FORMPLUGIN, new Object[0]));
            return result;
        } catch (NullPointerException e) {
            // Any NullPointerException from parsing or matching is logged with up to 30 cause
            // lines and rethrown as the message that the mapping no longer matches the template.
            log.error(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30));
            throw new KDBizException(
                String.format(
                    ResManager.loadKDString("映射与模板已不匹配，请检查。", "ExcelRptImportHandler_17", FI_BCM_FORMPLUGIN, new Object[0])));
        }
    }

    /**
     * set book
     * 
     * @param ctx
     * @return
     */
    private static void setBook(ExcelRptImportContext ctx) {
        // The stream closes when the try block ends, after POI has read the whole workbook into
        // memory.
        FileService service = FileServiceFactory.getAttachmentFileService();
        try (InputStream inputStream = service.getInputStream(ctx.getUrl())) {
            Workbook book = null;
            // The workbook class is chosen by file suffix: .xls gives HSSF and .xlsx gives XSSF.
            // Any other suffix leaves the book null, so doloadData returns an empty map and
            // doOutput writes nothing.
            if (ctx.getUrl().endsWith("xls")) {
                book = new HSSFWorkbook(inputStream);
            } else if (ctx.getUrl().endsWith("xlsx")) {
                book = new XSSFWorkbook(inputStream);
            }
            ctx.setBook(book);
        } catch (Exception e) {
            // Read or parse failures are logged and rethrown as a business exception carrying the
            // first cause message.
            log.error(e);
            throw new KDBizException(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30));
        }

    }

    /**
     * do output
     * 
     * @param ctx
     * @param data
     * @param failRpt
     * @return
     */
    @SuppressWarnings("unchecked")
    private static void doOutput(ExcelRptImportContext ctx, Map<String, Object> data, Map<String, Object> failRpt) {
        // An empty parse result, as when no workbook was loaded, skips matching, saving and the
        // import log.
        if (CollectionUtils.isEmpty(data)) {
            return;
        }
        // Default page-dimension members per template number are loaded here because getFilterView
        // reads them from the context for each template below.
        ctx.setDefaultMembers(getTemplateDimMap(ctx.getScheme()));
        // 底表维度
        List<String> allDim = DimensionServiceHelper.getAllDim(ctx.getModel().p1);
        // One SaveCommandInfo and one CellSet gather the data of every template, so all templates
        // reach OLAP in a single saveData call at the end.
        SaveCommandInfo info = new SaveCommandInfo();
        // The money field is the only measure, so every written value goes to that one field.
        String measure = FacTabFieldDefEnum.FIELD_MONEY.getField();
        info.setMeasures(new String[] {measure});
        info.setDimensions(allDim.toArray(new String[0]));
        CellSet cellSets = new CellSet(allDim.toArray(new String[0]), new String[] {measure});
        // 保存按维度保存过的成功上报表
        Map<Long, String> successRpt = new HashMap<>(16);
        // 保存不按维度保存的报表数据
        Map<Long, String> noDimRptDataModels = new HashMap<>(16);
        // 处理固定区域数据
        Map<String, Object> fixData = (Map<String, Object>) data.get("fix");
        // Fixed templates: each entry maps a template number to its cell values keyed by row#col.
        for (Entry<String, Object> entry : fixData.entrySet()) {
            // 表单单元格引用
            Map<String, Object> dataAxis = (Map<String, Object>) entry.getValue();
            if (CollectionUtils.isEmpty(dataAxis)) {// 没有数据
                continue;
            }
            // 表单
            TemplateModel model = ctx.getTemplateModelMap().get(entry.getKey());
            // The template layout is deserialized so cell positions, cell members and the sheet's
            // dataunit setting can be read.
            SpreadManager spread = JsonSerializerUtil.toSpreadManager(model.getRptData());
            // 单位
            int dataUnit = getDataUnit((Integer)spread.getBook().getSheet(0).getUserObject("dataunit"), ctx.getDataUnit());
            // 过滤维度
            Map<String, String> filterView = getFilterView(ctx, model);
            // getFilterView rejects null values, so a missing year or period here means that
            // dimension is neither a viewpoint nor a page dimension; such templates are recorded
            // as failed and skipped.
            if (filterView.get(PresetConstant.FY_DIM) == null || filterView.get(PresetConstant.PERIOD_DIM) == null) {
                failRpt.put(entry.getKey(), ResManager.loadKDString("财年期间在行列维的报表暂不支持导入。", "ExcelRptImportHandler_13", FI_BCM_FORMPLUGIN, new Object[0]));
                continue;
            }
            // Templates saved by dimension write their cells into the shared CellSet; others get
            // their values written into the template's spread JSON, which
            // batchSaveNewReportRecords stores as the report record's data.
            if (model.isSaveByDim()) {
                // 数据写入
                analysisFix(ctx, cellSets, spread, filterView, dataAxis, allDim, measure, dataUnit);
            }else {
                // The JSON is kept by template id so the report record for that template picks it
                // up instead of the plain template data.
                String rptDataModel = analysisFixSaveNotByDim(spread, dataAxis);
                noDimRptDataModels.put(model.getId(), rptDataModel);
            }
            // Both paths count as success for the report record and for the import log.
            successRpt.put(model.getId(), model.getNumber());
        }

        // 处理浮动区域数据
        Map<String, Object> floatData = (Map<String, Object>) data.get("float");
        // Floating templates: each entry holds f_data, the floating rows per area, and g_data, the
        // fixed cells, as built by doloadData.
        for (Entry<String, Object> entry : floatData.entrySet()) {
            Map<String, Object> oneRptData = (Map<String, Object>) entry.getValue();
            Map<String, List<Object>> f_data = (Map<String, List<Object>>) oneRptData.get("f_data");
            TemplateModel model = ctx.getTemplateModelMap().get(entry.getKey());
            SpreadManager spread = JsonSerializerUtil.toSpreadManager(model.getRptData());
            // Float templates read the same sheet dataunit setting; with the default import unit
            // it is ignored.
            int dataUnit = getDataUnit((Integer)spread.getBook().getSheet(0).getUserObject("dataunit"), ctx.getDataUnit());
            // 过滤维度
            Map<String, String> filterView = getFilterView(ctx, model);
            if (filterView.get(PresetConstant.FY_DIM) == null || filterView.get(PresetConstant.PERIOD_DIM) == null) {
                failRpt.put(entry.getKey(), ResManager.loadKDString("财年期间在行列维的报表暂不支持导入。", "ExcelRptImportHandler_13", FI_BCM_FORMPLUGIN, new Object[0]));
                continue;
            }
            // The float direction decides the sort order of the positions and is also passed to
            // the sequence logic below.
            boolean isDirectHoriz = DynamicUtils.isDirectHoriz(spread);// 浮动方向是否横向
            // basePointInfos and dataStartPosition are filled in step, one start point per base
            // point, so one index reads a base point and the start of the position it belongs to.
            List<BasePointInfo> basePointInfos = new ArrayList<>(10);
            // 数据key里的行 开始定位点，如动态二由区域已存在的固定成员的表头区域+动态二拉长包含的区域，动态三由表头区域+动态二+动态三拉长包含的区域
            List<int[]> dataStartPosition = new ArrayList<>(10);
            // 过滤出浮动区域，计算基点
            for (PositionInfo p : FloatLogicImpl.sortPositionInfo(spread.getAreaManager().getPostionInfoSet(), isDirectHoriz)) {
                if (p.isFloatPosition()) {
                    basePointInfos.addAll(p.getBasePoints());
                    // The position's start cell is parsed to a point whose first element is used
                    // as a column when fixed member offsets are turned into columns.
                    int[] start = ExcelUtils.pos2Point(p.getStartPosition()).toArray();
                    for (BasePointInfo bp : p.getBasePoints()) {
                        dataStartPosition.add(start);
                    }
                }
            }

            // Float values stay here and move into the CellSet only after every area of the
            // template has passed its member check; a failure in any area leaves the whole
            // template out.
            List<Pair<List<String>, Object>> tempData = new ArrayList<>();// 临时保存浮动区数据，保证必填浮动成员都有匹配上
            for (Entry<String, List<Object>> fentry : f_data.entrySet()) {
                // seqMap maps a data row to the sequence member assigned to it; it is cleared
                // after each area is built.
                Map<Integer, String> seqMap = new HashMap<>();
                // 浮动区下标
                Integer index = Integer.parseInt(fentry.getKey().replace("f_", "")) - 1;
                // The area key gives a zero-based index into the sorted base points, for example
                // f_3 gives index 2, the third base point.
                BasePointInfo basePoint = basePointInfos.get(index);
                // dynaRange is the area's range written as start:end; its start cell anchors the
                // column offsets of the dynamic dimensions.
                String dynaRange = basePoint.getDynaRange();
                // 浮动区区域
                String[] range = dynaRange.split(":");
                // 浮动区开始位置
                int[] startXY = ExcelUtils.pos2Point(range[0]).toArray();
                // 浮动区的维度(列）,区域偏移值：浮动区维度
                Map<Integer, String> dynColMap = new HashMap<>();
                // 固定浮动成员
                Map<String, String> fixFloatMap = new HashMap<>();
                // 隐藏浮动成员
                Map<String, String> hideFloatMap = new HashMap<>();
                // 浮动区取数范围
                Map<String, List<DynaMembScopeInfo>> scopeMap = new HashMap<>();
                // 浮动区是否设置序号成员
                boolean hasSeq = false;
                // 浮动区序号维
                String seqDim = null;
                // 解析浮动区设置
                for (BasePointInnerLineInfo line : basePoint.getBasePointInnerLineInfo()) {
                    // Each inner line of the base point is either the sequence line, a dynamic
                    // dimension read from a column (offset not -1), a hidden float line, or a
                    // fixed float member.
                    if (line.isSeq()) {
                        hasSeq = true;
                        // The sequence dimension is taken from the dimension of the line's first
                        // scope member.
                        seqDim = line.getDynaMembScopes().get(0).getMember().getDimension().getNumber();
                    } else {
                        // A dynamic column sits at the area's start column plus the line's offset;
                        // for example start column 2 and offset 1 put the dimension at column 3,
                        // which must match the column part of the row#col data keys.
                        if (line.getOffset() != -1) {
                            // 纵维（列）数据
                            dynColMap.put(startXY[0] + line.getOffset(), line.getDimension().getNumber());
                            List<DynaMembScopeInfo> scopes = line.getDynaMembScopes();
                            // A line without scopes gets a default scope so that checkMembers
                            // always has a member range to test labels against.
                            if (scopes.isEmpty()) {
                                // 没有配置取数范围，设置默认范围
                                setDefaultScope((long)ctx.getModel().p1, line, scopes);
                            }
                            // Scopes are keyed by dimension number, the same key used for the
                            // collected labels, so checkMembers finds the scope list of every
                            // label dimension.
                            scopeMap.put(line.getDimension().getNumber(), scopes);
                        } else {
                            if (line.isIshide()) {// 隐藏浮动
                                // A hidden float line records the dimension to fill and the
                                // numberfrom key whose value is copied from the cell's member map
                                // when cells are built.
                                hideFloatMap.put(line.getDimension().getNumber(), line.getNumberfrom());
                            } else {// 固定浮动
                                // A fixed float line contributes the single member of its first
                                // scope to every cell of the area.
                                fixFloatMap.put(line.getDynaMembScopes().get(0).getMember().getDimension().getNumber(),
                                    line.getDynaMembScopes().get(0).getMember().getNumber());
                            }
                        }
                    }
                }

                // 浮动区所有成员
                Map<String, Set<String>> allFloatMembers = new HashMap<>(16);
                // The first pass over the rows only gathers the distinct trimmed labels per
                // dynamic dimension, so each dimension is checked against the database once.
                for (Object dr : fentry.getValue()) {// 每一行数据
                    Map<String, Object> dataRow = (Map<String, Object>)dr;
                    // 找出浮动区所有成员，分维度
                    dataRow.forEach((axis, v) -> {
                        // Keys are row#col; only cells in a dynamic column carry member labels.
                        int col = Integer.parseInt(axis.split(KEY_SPLIT)[1]);
                        String dim = dynColMap.get(col);
                        if (!StringUtils.isEmpty(dim)) {
                            // A dimension gets an entry as soon as one of its columns is seen,
                            // even if every label in it is blank.
                            Set<String> members = allFloatMembers.computeIfAbsent(dim, k -> new HashSet<>(16));
                            // Excel numbers arrive as Double; a numeric value in a dynamic column
                            // stops the import because labels are matched as text.
                            if (v instanceof Double) {
                                throw new KDBizException(String.format(ResManager
                                    .loadKDString(
                                        "模板%1$s（%2$s）对应的数据第%3s列浮动成员为数值类型，包含数值:%4$s，浮动成员只支持文本格式。", "ExcelRptImportHandler_11",
                                        FI_BCM_FORMPLUGIN, new Object[0]),
                                    model.getName(), model.getNumber(), ExcelUtils.int2pos(col), v.toString()));
                            }
                            // Blank labels are not collected and so are never checked.
                            if (!StringUtils.isEmpty(((String)v).trim())) {
                                members.add(((String)v).trim());
                            }
                        }
                    });
                }
                boolean isCheckPass = true;
                // 检验浮动区所有成员
                Pair<List<Map<String, String>>, Map<String, Map<String, String>>> mappedMember =
                    checkMembers(ctx, allFloatMembers, scopeMap, model, dynaRange);
                // Unmatched labels are appended to the template's entry in the failure map; once
                // that entry exists, this and later areas skip cell building and nothing of the
                // template is saved.
                if (!CollectionUtils.isEmpty(mappedMember.p1)) {
                    isCheckPass = false;
                    // The failure entry may already hold unmatched labels from an earlier area of
                    // the same template, so the new ones are added to that list.
                    List<Map<String, String>> reportList = (List<Map<String, String>>)failRpt.get(model.getNumber());
                    if (reportList == null) {
                        failRpt.put(model.getNumber(), mappedMember.p1);
                    } else {
                        reportList.addAll(mappedMember.p1);
                    }
                }

                // The second condition also stops later areas after an earlier area of the same
                // template has failed.
                if (isCheckPass && failRpt.get(model.getNumber()) == null) {
                    // rowMap gathers, per data row, the members of the dynamic dimensions, with
                    // labels turned into member numbers where checkMembers found a mapping and
                    // kept as typed otherwise.
                    Map<Integer, Map<String, String>> rowMap = new HashMap<>();
                    for (Object dr : fentry.getValue()) {// 每一行数据
                        Map<String, Object> dataRow = (Map<String, Object>)dr;
                        dataRow.forEach((axis, v) -> {
                            int row = Integer.parseInt(axis.split(KEY_SPLIT)[0]);
                            int col = Integer.parseInt(axis.split(KEY_SPLIT)[1]);
                            // 浮动区列数据维度
                            String dim = dynColMap.get(col);
                            if (!StringUtils.isEmpty(dim)) {
                                // Values in dynamic columns were checked to be strings in the
                                // first pass, so the cast holds here.
                                String trimedV = ((String)v).trim();
                                // 每一行动态区成员
                                Map<String, String> dimMap = rowMap.computeIfAbsent(row, k -> new HashMap<>());
                                if (mappedMember.p2.get(dim) != null) {
                                    // 按名称映射为成员编码
                                    dimMap.put(dim, mappedMember.p2.get(dim).getOrDefault(trimedV, trimedV));
                                } else {
                                    dimMap.put(dim, trimedV);
                                }
                            }
                        });
                    }
                    // 有序号浮动区计算序号成员
                    if (hasSeq && rowMap.size() > 0) {
                        // Sequence members are computed once per template number and kept in the
                        // thread cache, so areas of the same template share the list.
                        List<String> seqNumbers = (List<String>)ThreadCache.get("seqNumbers_" + model.getNumber(), () -> new SeqLogicImpl(spread, ctx.getModel().p1, isDirectHoriz).getSeqnumbers());
                        // The check compares the number of data rows with the number of sequence
                        // members available.
                        if (rowMap.size() > seqNumbers.size()) {
                            throw new KDBizException(String.format(ResManager
                                .loadKDString("%1$s（%2$s）报表模板中序号成员最多支持%3$s个，导入数据超出序号成员个数。", "ExcelRptImportHandler_16",
                                    FI_BCM_FORMPLUGIN, new Object[0]),
                                model.getName(), model.getNumber(), seqNumbers.size()));
                        }
                        Map<String, Integer> counterMap = new HashMap<>(rowMap.size());
                        // Rows with the same dynamic member combination get successive sequence
                        // members: the first row whose key is, say, A_B_ gets seqNumbers[0], the
                        // next such row seqNumbers[1], while a row with another combination starts
                        // again at seqNumbers[0].
                        for (Entry<Integer, Map<String, String>> rowEntry : rowMap.entrySet()) {
                            StringBuilder key = new StringBuilder();
                            // The key joins members in the iteration order of dynColMap, which is
                            // the same map for every row, so equal combinations give equal keys.
                            for (String dim : dynColMap.values()) {
                                key.append(rowEntry.getValue().get(dim)).append('_');
                            }
                            Integer count = counterMap.get(key.toString());
                            if (count == null) {
                                count = 1;
                            } else {
                                count++;
                            }
                            counterMap.put(key.toString(), count);
                            seqMap.put(rowEntry.getKey(), seqNumbers.get(count - 1));
                        }
                    }

                    // colMap maps each absolute column to the fixed column-header members; fixed
                    // member offsets are relative to the start column of the position that owns
                    // this base point.
                    Map<Integer, Map<String, String>> colMap = new HashMap<>(16);
                    basePoint.getFixMemberPosition().forEach((col, dims) -> {
                        // For example, a position starting at column 1 and an offset of 2 give
                        // column 3.
                        Integer key = dataStartPosition.get(index)[0] + col;
                        Map<String, String> dimMap = colMap.computeIfAbsent(key, k -> new HashMap<>(16));
                        for (IDimMember dim : dims) {
                            dimMap.put(dim.getDimension().getNumber(), dim.getNumber());
                        }
                    });

                    // 每一行数据
                    for (Object dr : fentry.getValue()) {
                        // The third pass builds a full member combination for each value cell,
                        // that is every cell outside the dynamic columns.
                        Map<String, Object> dataRow = (Map<String, Object>)dr;
                        // 循环每行的单元格数据
                        for (Entry<String, Object> dataRowEntry : dataRow.entrySet()) {
                            int row = Integer.parseInt(dataRowEntry.getKey().split(KEY_SPLIT)[0]);
                            int col = Integer.parseInt(dataRowEntry.getKey().split(KEY_SPLIT)[1]);
                            // 取数据行
                            if (!dynColMap.containsKey(col)) {
                                // 单元格的各个维成员
                                Map<String, String> dimMap = new HashMap<>();

                                // Both the row and the column must have members; a missing one
                                // means a mapped cell has no dimension combination in the
                                // template, and the import stops naming the row (one-based) or the
                                // column letter.
                                if (rowMap.get(row) == null) {
                                    throw new KDBizException(String.format(ResManager.loadKDString(
                                        "%1$s（%2$s）报表模板中第%3$s行未设置维度组合，如果不需要导入，可以清除该表单元格映射后再试。",
                                        "ExcelRptImportHandler_2",
                                        FI_BCM_FORMPLUGIN, new Object[0]), model.getName(), model.getNumber(),
                                        row + 1));
                                }
                                if (colMap.get(col) == null) {
                                    throw new KDBizException(String.format(ResManager.loadKDString(
                                        "%1$s（%2$s）报表模板中第%3$s列未设置维度组合，如果不需要导入，可以清除该表单元格映射后再试。",
                                        "ExcelRptImportHandler_3",
                                        FI_BCM_FORMPLUGIN, new Object[0]), model.getName(), model.getNumber(),
                                        ExcelUtils.int2pos(col)));
                                }
                                // 更新dimMap的维成员，覆盖，这就是静态成员、固定浮动、隐藏浮动成员优先级
                                rowMap.get(row).forEach(dimMap::put);
                                // Later puts override earlier ones, so the order is row members,
                                // column members, fixed float members, filter view, then hidden
                                // float and sequence; an Entity set both by the row and by the
                                // filter view ends with the filter view's member.
                                colMap.get(col).forEach(dimMap::put);
                                fixFloatMap.forEach(dimMap::put);
                                filterView.forEach(dimMap::put);
                                // A hidden float dimension takes whatever value the map already
                                // holds under its numberfrom key, after all other sources have
                                // been applied.
                                hideFloatMap.forEach((k, v) -> {
                                    dimMap.put(k, dimMap.get(v));
                                });
                                // The sequence member assigned to this row overrides any other
                                // value for the sequence dimension.
                                if (hasSeq) {
                                    dimMap.put(seqDim, seqMap.get(row));
                                }
                                
                                // Members are collected in allDim order, which is the order the
                                // CellSet expects.
                                List<String> members = new ArrayList<>(10);
                                // 数据写入CellSet
                                for (String dim : allDim) {
                                    String m = dimMap.get(dim);
                                    // Only the company dimension may be empty; any other empty
                                    // dimension stops the import and shows the row as JSON.
                                    if (StringUtils.isEmpty(m)) {
                                        if (!PresetConstant.MYCOMPANY_DIM.equals(dim)) {
                                            throw new KDBizException(String.format(ResManager.loadKDString(
                                                "%1$s（%2$s）报表模板中维度%3$s存在成员为空。\ndataRow:%4$s",
                                                "ExcelRptImportHandler_4",
                                                FI_BCM_FORMPLUGIN, new Object[0]), model.getName(), model.getNumber(),
                                                dim, JSON.toJSONString(dr)));
                                        }
                                        // An empty company member falls back to the number of the
                                        // import's org.
                                        m = ctx.getOrg().p2;
                                    }
                                    // Members are looked up by number in the model's cached member
                                    // tree.
                                    IDNumberTreeNode memb = MemberReader.findMemberByNumber(ctx.getModel().p2, dim, m);
                                    // A lookup that finds nothing returns a node numbered not
                                    // found, which stops the import naming the dimension and
                                    // member.
                                    if (NOT_FOUND.equals(memb.getNumber())){
                                        throw new KDBizException(String.format(
                                                ResManager.loadKDString("%1$s（%2$s）报表模板中维度%3$s中不存在成员%4$s。", "ExcelRptImportHandler_18",
                                                        FI_BCM_FORMPLUGIN,
                                                        new Object[0]),
                                                model.getName(), model.getNumber(), dim, m));
                                    }

                                    // Label and dynamic members, and non-leaf members outside the
                                    // entity dimension, cannot hold data: the loop breaks, the
                                    // member list stays short and the cell is skipped without an
                                    // error.
                                    if (memb.getStorageType() == StorageTypeEnum.LABEL
                                            || memb.getStorageType() == StorageTypeEnum.DYNAMIC
                                            || !PresetConstant.ENTITY_DIM.equals(dim) && !memb.isLeaf()) {
                                        break;
                                    }
                                    members.add(m);
                                }
                                // Only a complete combination, one member per dimension, is
                                // written.
                                if (members.size() == allDim.size()){
                                    // The cell's data type is looked up from its member
                                    // combination and decides how the Excel value is converted.
                                    Map<String, String> dim2Members = getDim2MembersMap(allDim, dimMap, new HashMap<>(1));
                                    // 单元格数据类型
                                    DataTypeEnum dataType = CellDataTypeUtil.getCellDataTypeThreadCache((long)ctx.getModel().p1, dim2Members,
                                        dataTypeMap);
                                    Object cellValue = dataRowEntry.getValue();
                                    Object value = null;
                                    // Empty values stay null. Text cells keep strings and turn
                                    // doubles into plain strings; currency and default cells scale
                                    // doubles by ten to the data unit; non-currency cells keep the
                                    // double unscaled. Any other pairing, such as a string in a
                                    // numeric cell, leaves the value null, and null is written
                                    // too.
                                    if (!ObjectUtils.isEmpty(cellValue)) {
                                        if (cellValue instanceof String && DataTypeEnum.TXT == dataType) {
                                            value = cellValue;
                                        } else if (cellValue instanceof Double && DataTypeEnum.TXT == dataType) {
                                            // For example 100.0 in a text cell is stored as 100.
                                            value = convertDoubleToString((Double)cellValue);
                                        } else if (cellValue instanceof Double
                                            && (DataTypeEnum.CURRENCY == dataType || DataTypeEnum.DEFAULT == dataType)) {
                                            // For example 1.5 with data unit 4 becomes 1.5 × 10000
                                            // = 15000.
                                            value = BigDecimal.valueOf((Double)cellValue).multiply(new BigDecimal(10).pow(dataUnit));
                                        } else if (cellValue instanceof Double && DataTypeEnum.UNCURRENCY == dataType) {
                                            value = BigDecimal.valueOf((Double)cellValue);
                                        }
                                    }
                                    // Held in tempData rather than the CellSet so nothing of this
                                    // template is saved if a later area fails its member check.
                                    tempData.add(Pair.onePair(members, value));
                                }
                            }
                        }

                    }
                    seqMap.clear();
                }
            }
            // A template reaches the CellSet and the success list only if no failure was recorded
            // for it during parsing, the filter check or any area.
            if (failRpt.get(model.getNumber()) == null) {
                // Each pair holds the member array in allDim order and the converted value.
                tempData.forEach(d -> cellSets.set(d.p1.toArray(new String[0]), measure, d.p2));
                // 处理固定区
                Map<String, Object> gData = (Map<String, Object>)oneRptData.get("g_data");
                // Fixed cells of a floating template take the same path as fixed templates.
                analysisFix(ctx, cellSets, spread, filterView, gData, allDim, measure, dataUnit);
                successRpt.put(model.getId(), model.getNumber());
            }
        }
        // 报表记录与多维数据在同一事务中保存
        TXHandle tx = TX.required();
        // Report records and OLAP data share one required transaction: on any exception it is
        // marked for rollback, so neither is kept, and the error is rethrown with its first cause.
        try {
            if (!CollectionUtils.isEmpty(successRpt)) {
                 // The returned record ids are only written to the debug log.
                 List<Long> reportIds = batchSaveNewReportRecords(ctx, successRpt.keySet(), noDimRptDataModels);
                 WatchLoggerUtil.debug(log, String.format("Debug Info - rptIds: %n %s", reportIds));
            }
            // saveData runs even when no template succeeded; every CellSet write comes before its
            // template's success entry, so the CellSet is then empty.
            OlapServiceHelper.saveData(info, cellSets, ctx.getModel().p2);
            WatchLoggerUtil.debug(log, String.format("Debug Info - cellSets:%n %s", cellSets));
        } catch (Exception e) {
            // The whole CellSet is logged before the business exception is thrown.
            tx.markRollback();
            log.error(String.format("保存导入数据时出错！ --- CellSets：%n %s", cellSets.toString()));
            throw new KDBizException(String.format(
                ResManager.loadKDString("保存导入数据时出错!\n%s", "ExcelRptImportHandler_5",
                    FI_BCM_FORMPLUGIN, new Object[0]),
                ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30)));
        } finally {
            tx.close();
        }
        // The import log is written only after a successful save, since an exception above
        // propagates before this call.
        writeLog(ctx, failRpt, successRpt);
    }

    /**
     * Builds a default scope for a dynamic line that has none: the member is queried by the
     * dimension's number and unique code, and the scope uses RangeEnum.VALUE_90 from that member.
     */
    private static void setDefaultScope(long modelId, BasePointInnerLineInfo info, List<DynaMembScopeInfo> scope) {
        DynamicObject member = QueryDimensionServiceHelper.getMemberMsgByNumber(modelId, info.getDimension().getNumber(),
            info.getDimension().getUqCode());
        // The DimMember is built from the dimension's own name and number and gets its id from the
        // queried row.
        DimMember mem = new DimMember(info.getDimension().getName(), info.getDimension().getNumber(), "", info.getDimension());
        mem.setId(member.getLong("id"));
        scope.add(new DynaMembScopeInfo(mem, RangeEnum.VALUE_90.getValue()));
    }

    /**
     * Checks the labels typed in each dynamic dimension against the members allowed by that
     * dimension's scopes and returns a pair: p1 lists unmatched labels, p2 maps each dimension's
     * labels to member numbers. A label is first tried as a name held by exactly one in-scope
     * member, then as an in-scope member number.
     */
    @SuppressWarnings("unchecked")
    private static Pair<List<Map<String, String>>, Map<String, Map<String, String>>> checkMembers(ExcelRptImportContext ctx,
        Map<String, Set<String>> allFloatMembers, Map<String, List<DynaMembScopeInfo>> scopeMap, TemplateModel model,
        String dynaRange) {
        // 没校验通过的成员
        List<Map<String, String>> unMappedMember = new ArrayList<>();
        // 校验通过的成员 <dimension , <label , number>>
        Map<String, Map<String, String>> mappedMember = new HashMap<>(16);

        QFBuilder qfBuilder = new QFBuilder();

        // Every member query below is limited to the current model.
        QFilter qFilter = new QFilter("model", "=", ctx.getModel().p1);
        Set<String> numbers = new HashSet<>();
        for (Entry<String, Set<String>> entry : allFloatMembers.entrySet()) {
            String dim = entry.getKey();
            Set<String> members = entry.getValue();
            Map<String, String> mappedMemb = new HashMap<>(16);
            mappedMember.put(dim, mappedMemb);

            // scopeMap has every dynamic column's dimension and the label map only has keys for
            // those dimensions, so the lookup finds a list.
            List<DynaMembScopeInfo> scopeList = scopeMap.get(dim);
            // The number set is reused across dimensions and cleared first, so each dimension is
            // checked only against its own scopes.
            numbers.clear();
            for (DynaMembScopeInfo scinfo : scopeList) {
                // Custom scopes and standard range scopes resolve member numbers through different
                // helpers; the union of all scopes is the allowed set.
                if (scinfo.isCustom()) {
                    numbers.addAll(
                        QueryMemberDetailsHelper.getMemberIdsByDefinedRange4Number(scinfo.getMember().getDimension()
                            .getUqCode(), ((DimMember)scinfo.getMember()).getId(), scinfo.getMember().getNumber(), scinfo.getRangeId(),
                            String.valueOf(model.getModelId()), DetailTypeEnum.OTHERS));
                } else {
                    numbers.addAll(
                        QueryMemberDetailsHelper.queryMemberNumbersByRange(scinfo.getMember().getDimension().getUqCode(),
                            ((DimMember)scinfo.getMember()).getId(), scinfo.getMember().getNumber(), scinfo.getRangeId(),
                            String.valueOf(model.getModelId()), DetailTypeEnum.OTHERS));
                }
            }
            // 找到该维度成员实体
            String entity = DimensionServiceHelper.getDimMembEntityNumByDimNum(dim);
            // Members are searched in the dimension's own member entity by name, then narrowed to
            // the allowed numbers.
            qfBuilder.clear();
            qfBuilder.add("dimension.number", "=", dim);
            qfBuilder.add("name", "in", members);
            // The builder is cleared right after the query so the number query below starts
            // without the name condition.
            DynamicObjectCollection col = QueryServiceHelper.query(entity, "name, number", qfBuilder.add(qFilter).toArray());
            qfBuilder.clear();

            // name2Num keeps, per name, the set of in-scope numbers carrying that name.
            Map<String, Set<String>> name2Num = new HashMap<>();
            col.forEach(d -> {
                if (numbers.contains(d.getString("number"))) {
                    Set<String> v = name2Num.getOrDefault(d.getString("name"), new HashSet<>());
                    v.add(d.getString("number"));
                    name2Num.put(d.getString("name"), v);
                }
            });
            Set<String> unExsitName = new HashSet<>();
            Map<String, String> exsitName = new HashMap<>();
            // For example, a name held by in-scope members 1001 and 1002 is ambiguous and is
            // retried as a number, as is a name with no in-scope match.
            members.forEach(name -> {
                // 名称唯一对应一个成员时按名称匹配，否则留待按编码校验
                if (name2Num.get(name) == null || name2Num.get(name).size() != 1) {
                    unExsitName.add(name);
                } else {
                    // A name with exactly one in-scope number is mapped to it.
                    exsitName.put(name, name2Num.get(name).toArray(new String[0])[0]);
                }
            });
            // 对不存在的名称再根据编码进行校验
            if (unExsitName.size() > 0) {
                // This query has only the dimension, number and model conditions.
                qfBuilder.add("dimension.number", "=", dim);
                qfBuilder.add("number", "in", unExsitName);
                DynamicObjectCollection col2 = QueryServiceHelper.query(entity, "number", qfBuilder.add(qFilter).toArray());
                col2.forEach(d -> {
                    if (numbers.contains(d.getString("number"))) {
                        // A label that is itself an in-scope member number maps to itself.
                        mappedMemb.put(d.getString("number"), d.getString("number"));
                    }
                });
            }
            //search name进行匹配
            exsitName.entrySet().forEach(e -> {
                // Unique name matches were drawn only from in-scope numbers, so this check always
                // passes for them.
                if (numbers.contains(e.getValue())) {
                    mappedMemb.put(e.getKey(), e.getValue());
                }
            });
            // Each label matched neither way becomes one failure entry giving the label,
            // dimension, template number and area range.
            for (String member : members) {
                if (!mappedMemb.containsKey(member)) {
                    Map<String, String> names = new HashMap<>();
                    names.put("name", member);
                    names.put("dimnumer", dim);
                    names.put("tempnumber", model.getNumber());
                    names.put("floatarea", dynaRange);
                    unMappedMember.add(names);
                }
            }
        }
        return Pair.onePair(unMappedMember, mappedMember);
         
    }

    /**
     * Analysis data	 
     * 
     * @param ctx
     * @param cellSets
     * @param spread
     * @param filterView
     * @param dataAxis
     * @param allDim
     * @param measure
     * @param dataUnit
     */
    @SuppressWarnings("unchecked")
    private static void analysisFix(ExcelRptImportContext ctx, CellSet cellSets, SpreadManager spread,
        Map<String, String> filterView, Map<String, Object> dataAxis, List<String> allDim, String measure, int dataUnit) {
        // Fixed-area cells: each key row#col is looked up in the template's first sheet.
        for (Entry<String, Object> d : dataAxis.entrySet()) {
            String[] index = d.getKey().split(KEY_SPLIT);
            // Data keys carry template coordinates, so the cell found is the template cell the
            // value was mapped to.
            Cell c = spread.getBook().getSheet(0).getCell(Integer.parseInt(index[0]), Integer.parseInt(index[1]));
            // Only multidimensional data cells with at least one member in their user object are
            // written; other mapped cells are ignored.
            if (!(c.isMdDataDomain() && c.getMemberFromUserObject() != null && !c.getMemberFromUserObject().isEmpty())) {
                continue;
            }
            // 获取取数公式中的成员
            Map<String, String> crossMap = new HashMap<>();
            // The cell's members are gathered per dimension, replacing relative period and year
            // members with the import's own.
            c.getMemberFromUserObject().forEach(m -> {
                String dim = m.getDimension().getNumber();
                String member = m.getNumber();
                if (PresetConstant.PERIOD_DIM.equals(dim)) {
                    if ("CurrentPeriod".equals(member)){
                        // CurrentPeriod becomes the period number of the import.
                        member = ctx.getPeriod().p2;
                    }else if ("LastPeriod".equals(member)){
                        // The previous period is looked up once per period number and kept in the
                        // thread cache; the helper throws when there is none, and the
                        // include-adjust flag passed is false.
                        member = ThreadCache.get("lastperiod_of_" + ctx.getPeriod().p2, () -> PeriodUtils.getLastPeriodElseThrowException(ctx.getModel().p2,
                            ctx.getPeriod().p2, IS_INCLUDE_ADJUST_LASTPERIOD));
                    }
                } else if (PresetConstant.FY_DIM.equals(dim)) {
                    if ("CurrentYear".equals(member)){
                        // CurrentYear becomes the import's year and LastYear the year before it,
                        // also cached per year number.
                        member = ctx.getYear().p2;
                    }else if ("LastYear".equals(member)) {
                        member = ThreadCache.get("lastyear_of_" + ctx.getYear().p2, () -> PeriodUtils.getLastYearElseThrowException(ctx.getModel().p2,
                            ctx.getYear().p2));
                    }
                }
                crossMap.put(dim, member);
            });
            List<String> members = new ArrayList<>(allDim.size());
            for (String dim : allDim) {
                // Filter view members override the cell's own, so a viewpoint or page dimension
                // always uses the import's value.
                String m = filterView.getOrDefault(dim, crossMap.get(dim));
                // A dimension with neither a filter nor a cell member is looked up with a null
                // number.
                IDNumberTreeNode memb = MemberReader.findMemberByNumber(ctx.getModel().p2, dim, m);
                // As with float cells, a label, dynamic or non-entity non-leaf member ends the
                // loop and the cell is not written.
                if (memb.getStorageType() == StorageTypeEnum.LABEL || memb.getStorageType() == StorageTypeEnum.DYNAMIC
                        || !PresetConstant.ENTITY_DIM.equals(dim) && !memb.isLeaf()) {
                    break;
                }
                members.add(m);
            }
            if (members.size() == allDim.size()){
                // The same filter-first rule builds the member map used to find the data type.
                Map<String, String> dim2Members = getDim2MembersMap(allDim, filterView, crossMap);
                // 单元格数据类型
                DataTypeEnum dataType = CellDataTypeUtil.getCellDataTypeThreadCache((long)ctx.getModel().p1, dim2Members, dataTypeMap);
                // The value is read back under the cell's own row#col, which is the key being
                // iterated when the template cell sits at those coordinates.
                Object cellValue = dataAxis.get(c.getRow() + KEY_SPLIT + c.getCol());
                Object value = null;
                // Same conversion as float cells: text keeps strings or plain-string doubles,
                // currency and default scale by ten to the data unit, non-currency keeps the
                // double, other pairings give null.
                if (!ObjectUtils.isEmpty(cellValue)) {
                    if (cellValue instanceof String && DataTypeEnum.TXT == dataType) {
                        value = cellValue;
                    } else if (cellValue instanceof Double && DataTypeEnum.TXT == dataType) {
                        value = convertDoubleToString((Double)cellValue);
                    } else if (cellValue instanceof Double
                        && (DataTypeEnum.CURRENCY == dataType || DataTypeEnum.DEFAULT == dataType)) {
                        value = BigDecimal.valueOf((Double)cellValue).multiply(new BigDecimal(10).pow(dataUnit));
                    } else if (cellValue instanceof Double && DataTypeEnum.UNCURRENCY == dataType) {
                        value = BigDecimal.valueOf((Double)cellValue);
                    }
                }
                cellSets.set(members.toArray(new String[0]), measure, value);
            }

        }
    }

    /**
     * 组装各维度对应的成员，过滤维度优先于单元格成员
     */
    private static Map<String, String> getDim2MembersMap(List<String> allDim, Map<String, String> filterView,
        Map<String, String> crossMap) {
        // Each dimension gets its filter view member when it has one and the cross member
        // otherwise; doOutput passes its finished member map as the filter view with an empty
        // cross map.
        Map<String, String> dim2Members = new HashMap<>(allDim.size());
        for (String dim : allDim) {
            String m = filterView.getOrDefault(dim, crossMap.get(dim));
            dim2Members.put(dim, m);
        }
        return dim2Members;
    }

    /**
     * 将数据写入报表单元格，返回报表数据json
     * 
     * @param spread
     * @param dataAxis
     * @return
     */
    @SuppressWarnings("unchecked")
	private static String analysisFixSaveNotByDim( SpreadManager spread,
        Map<String, Object> dataAxis) {
        // Each mapped value is set on the template cell at its row#col and the changed spread is
        // serialized; the template model itself is not saved here.
        for (Entry<String, Object> d : dataAxis.entrySet()) {
            String[] index = d.getKey().split(KEY_SPLIT);
            Cell c = spread.getBook().getSheet(0).getCell(Integer.parseInt(index[0]), Integer.parseInt(index[1]));
            // Every mapped value, including null or blank, is written, so cells not present in the
            // Excel keep their template value.
            Object cellValue = dataAxis.get(c.getRow() + KEY_SPLIT + c.getCol());
            c.setValue(cellValue);
        }
        return JsonSerializerUtil.toJson(spread);
    }
    /**
     * 按编制状态将模板ID分为未编制和编制中两组.
     *
     * @param ctx
     * @param successRpt
     * @return
     */
    private static Map<String, List<Long>> getUnweaveRpt(ExcelRptImportContext ctx, Set<Long> successRpt) {
        // Templates whose import status is neither unweave nor weaving end up in neither list and
        // get no report record.
        List<Long> unweave = new ArrayList<>(10);
        List<Long> weaving = new ArrayList<>(10);
        Map<String, List<Long>> groupWeave = new HashMap<>(3);
        groupWeave.put("unweave", unweave);
        groupWeave.put("weaving", weaving);
        for (Long id : successRpt) {
            if (ReportStatusEnum.UNWEAVE.status().equals(ctx.getAll4Import().get(id))) {
                unweave.add(id);
            }
            // The two checks are independent, but one status can match only one of them.
            if (ReportStatusEnum.WEAVING.status().equals(ctx.getAll4Import().get(id))) {
                weaving.add(id);
            }
        }
        return groupWeave;
    }

    /**
     * 固定区：第一行拿出来处理
     * 
     * @param ctx
     * @param failRpt
     * @return
     */
    private static Map<String, Object> doloadData(ExcelRptImportContext ctx, Map<String, Object> failRpt) {
        // Without a workbook nothing is parsed and doOutput returns at once.
        if (ctx.getBook() == null) {
            return new HashMap<>(2);
        }
        // floatConfig holds, per template number, the Excel start and end row of each float area
        // index.
        Map<String, Map<Integer, Pair<Integer, Integer>>> floatConfig = ctx.getFloatConfig();
        // Also stores the template-number map on the context for doOutput.
        Map<String, TemplateModel> templateModelMap = getTemplateModels(ctx);

        Map<String, Object> allData = new HashMap<>(3);

        // 保存固定区数据 <模板Number,<单元格行列,值>>
        Map<String, Object> fixData = new LinkedHashMap<>(16);
        // 保存浮动区数据 <模板Number,<行列标识,值>>
        Map<String, Object> floatData = new LinkedHashMap<>(16);
        // Sheets are matched to templates by sheet name; sheets without an active mapping are
        // skipped silently.
        Iterator<Sheet> it = ctx.getBook().sheetIterator();
        while (it.hasNext()) {
            Sheet sheet = it.next();
            if (templateModelMap.get(sheet.getSheetName()) == null) {
                continue;
            }
            // A template with no entry in the context's importable map is reported as not in an
            // editable status.
            if (ctx.getAll4Import().get(templateModelMap.get(sheet.getSheetName()).getId()) == null) {
                failRpt.put(templateModelMap.get(sheet.getSheetName()).getNumber(), ResManager.loadKDString("非可编制状态", "ExcelRptImportHandler_15", FI_BCM_FORMPLUGIN, new Object[0]));
                continue;
            }
            //获取模板类型
            boolean isfloat = isFloatTemplate(sheet, templateModelMap);
            //获取映射关系
            Map<String, Object> mappingJson = getSheetMappingBySheet(ctx, sheet);
            // The mapping JSON has a data list of areas; each area maps keys such as g_1 or f_2 to
            // lists of cell mappings.
            List<Map<String, List<Object>>> data = (List<Map<String, List<Object>>>)mappingJson.get("data");
            //每个表对应的数据集合
            Map<String, Object> oneRptData = new LinkedHashMap<>();

            // Float templates store g_data and f_data under the template number; fixed templates
            // store their cell map directly.
            if (isfloat) {
                TemplateModel templateModel = templateModelMap.get(sheet.getSheetName());
                Map<Integer, Pair<Integer, Integer>> fetchRowRonfig = floatConfig.get(templateModel.getNumber());
                // A float template without row configuration is skipped and recorded neither as
                // success nor as failure.
                if (CollectionUtils.isEmpty(fetchRowRonfig)) {
                    continue;
                }
                // excel中数据起始行
                Integer rowNum = 0;
                // 上一浮动区的结束行
                Integer lastDataRow = 0;
                // lastMappingRow holds the template row where the last float area starts, so fixed
                // cells below it are placed relative to the rows actually used in Excel.
                Recorder<Integer> lastMappingRow = new Recorder<>(0);
                Map<String, List<Object>> fData = new HashMap<>(16);
                Map<String, Object> gData = new HashMap<>(16);
                // Areas are processed in mapping order; each float area sets lastDataRow to its
                // end row before later fixed areas use it.
                for (Map<String, List<Object>> area : data) {
                    for (Entry<String, List<Object>> a : area.entrySet()) {
                        // 浮动区数据
                        if (a.getKey().startsWith(F_PRE) && fetchRowRonfig != null) {
                            // The key f_2 gives area index 2 into the row configuration; start and
                            // end rows are inclusive.
                            Pair<Integer, Integer> start2EndRow = fetchRowRonfig.get(Integer.parseInt(a.getKey().substring(2)));
                            // A configured range yields one row list per area, even if every row
                            // turns out blank.
                            List<Object> floatRowData = new ArrayList<>(start2EndRow.p2 - start2EndRow.p1);
                            // Each Excel row from start to end becomes one data row; cell keys use
                            // the template row plus the row's offset, so a key 5#2 read from Excel
                            // row 12 of an area starting at row 10 is stored as 7#2.
                            for (int i = start2EndRow.p1; i <= start2EndRow.p2; i++) {
                                Map<String, Object> oneRowData = new HashMap<>();
                                int rowindex = i - start2EndRow.p1;
                                for (Object cell : a.getValue()) {
                                    // Each cell mapping is round-tripped through JSON into a plain
                                    // map of key to location.
                                    @SuppressWarnings("unchecked")
                                    Map<String, Object> map = (Map<String, Object>)JSON.parseObject(JSON.toJSONString(cell), HashMap.class);
                                    for (Entry<String, Object> entry : map.entrySet()) {
                                        setSingleCellValue(sheet, entry, oneRowData, i, lastMappingRow, F_PRE, rowindex);
                                    }
                                }
                                // Rows whose values are all blank are dropped, so only filled rows
                                // reach the member check and count toward sequence members.
                                if (oneRowData.entrySet().stream().anyMatch(e -> StringUtils.isNotBlank(e.getValue()))) {
                                    floatRowData.add(oneRowData);
                                }
                            }
                            fData.put(a.getKey(), floatRowData);
                            // Later fixed areas are positioned from this end row.
                            lastDataRow = start2EndRow.p2;
                        }

                        // 固定区数据
                        if (a.getKey().startsWith(G_PRE)) {
                            // Fixed cells after a float area are read relative to its last Excel
                            // row: with the area mapped from template row 5 and ending at Excel
                            // row 20, a fixed cell mapped at row 7 is read from row 22.
                            rowNum = lastDataRow;
                            for (Object cell : a.getValue()) {
                                @SuppressWarnings("unchecked")
                                Map<String, Object> map = (Map<String, Object>)JSON.parseObject(JSON.toJSONString(cell), HashMap.class);
                                for (Entry<String, Object> entry : map.entrySet()) {
                                    setSingleCellValue(sheet, entry, gData, rowNum, lastMappingRow, G_PRE, 0);
                                }
                            }
                            // Reset so the next float area sets its own reference row.
                            lastMappingRow.setRecord(0);
                        }
                    }
                }
                oneRptData.put("g_data", gData);
                oneRptData.put("f_data", fData);
                floatData.put(templateModelMap.get(sheet.getSheetName()).getNumber(), oneRptData);
            } else {
                // A fixed template only reads the first area's g_1 list.
                for (Object obj : data.get(0).get("g_1")) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> map = (Map<String, Object>)JSON.parseObject(JSON.toJSONString(obj), HashMap.class);
                    // Passing -1 makes setSingleCellValue read each value straight from its mapped
                    // Excel position.
                    for (Entry<String, Object> entry : map.entrySet()) {
                        // 相对位置取值，从0开始
                        setSingleCellValue(sheet, entry, oneRptData, -1, new Recorder<>(0), null, 0);
                    }
                }                
                fixData.put(templateModelMap.get(sheet.getSheetName()).getNumber(), oneRptData);
            }
        }
        // The workbook is dropped from the context once all sheets are read.
        ctx.setBook(null);
        allData.put("fix", fixData);
        allData.put("float", floatData);
        WatchLoggerUtil.debug(log, String.format("Debug Info - doloadData:%n %s", allData));
        return allData;
    }

    /**
     * Reads one mapped cell from the sheet and stores it under the mapping key. The mapping
     * value's first element is the Excel location as row#col. A row of -1 reads that location as
     * is; otherwise the row comes from rowNum, shifted for fixed cells, and only the column comes
     * from the location.
     */
    private static void setSingleCellValue(Sheet sheet, Entry<String, Object> entry, Map<String, Object> oneRptData,
        Integer rowNum, Recorder<Integer> lastMappingRow, String pre, int rowindex) {
        Object[] cellInfo;
        // Parsed JSON arrays arrive as lists; other values are cast to a string array.
        if (entry.getValue() instanceof List) {
            cellInfo = ((List<Object>)entry.getValue()).toArray();
        } else {
            cellInfo = (String[])entry.getValue();
        }
        String[] location = cellInfo[0].toString().split(KEY_SPLIT);
        Object value;
        String key = entry.getKey();
        // Fixed templates use the mapped Excel location directly.
        if (rowNum == -1) {
            // 相对位置取值
            value = getCellValue(sheet, Integer.parseInt(location[0]), Integer.parseInt(location[1]));
        } else {            
            if (G_PRE.equals(pre)) {
                // rowNum is a local copy, so each fixed cell of an area is computed from the same
                // base row.
                rowNum = rowNum + Integer.parseInt(location[0]) - lastMappingRow.getRecord();
            } else if (F_PRE.equals(pre)) {
                // f区，保存浮动区起始行 
                lastMappingRow.setRecord(Integer.parseInt(location[0]));
                // Float keys are shifted down by the row offset within the area.
                key = (Integer.parseInt(key.split(KEY_SPLIT)[0]) + rowindex) + KEY_SPLIT + key.split(KEY_SPLIT)[1];
            }
            //取值为行列相对关系重新计算，从0开始
            value = getCellValue(sheet, rowNum, Integer.parseInt(location[1]));
        }
        // Null values, from missing rows or cells or formulas with other result types, are not
        // stored.
        if (value != null) {
            oneRptData.put(key, value);
        }
    }

    private static Object getCellValue(Sheet sheet, int row, int col) {
        // A missing row or cell gives null.
        if (sheet.getRow(row) == null || sheet.getRow(row).getCell(col) == null) {
            return null;
        }
        // Numbers come back as Double, formulas as their cached number or string result, and other
        // cell types are read with getStringCellValue.
        if (CellType.NUMERIC == sheet.getRow(row).getCell(col).getCellType()) {
            return sheet.getRow(row).getCell(col).getNumericCellValue();
        } else if (CellType.FORMULA == sheet.getRow(row).getCell(col).getCellType()) {
            // 其它类型的全导成文本，单元格为公式时取缓存值
            CellType cachedFormulaResultType = sheet.getRow(row).getCell(col).getCachedFormulaResultType();
            // Cached results are used so formulas are not evaluated; cached results of any other
            // type give null.
            if (CellType.NUMERIC == cachedFormulaResultType) {
                return (sheet.getRow(row).getCell(col).getNumericCellValue());
            } else if (CellType.STRING == cachedFormulaResultType) {
                return sheet.getRow(row).getCell(col).getStringCellValue();
            }
            return null;
        }
        return sheet.getRow(row).getCell(col).getStringCellValue();
    }

    // 导入单位为默认时不换算，否则取报表的数据单位
    private static int getDataUnit(int rptdataunit, ImportDataUnitEnum dataUnitEnum) {
        // With the default import unit the exponent is 0, so the scale factor 10 to the 0 leaves
        // values unchanged; otherwise the template's dataunit is the exponent, so 3 multiplies by
        // 1000.
        return dataUnitEnum == ImportDataUnitEnum.DEFUALT ? 0 : rptdataunit;
    }

    /**
     * 记录导入结果日志
     * 
     * @param ctx
     * @param failRpt
     * @param successRpt
     */
    private static void writeLog(ExcelRptImportContext ctx, Map<String, Object> failRpt, Map<Long, String> successRpt) {
        // One log row per import run records the model, year, period, currency, org and scheme of
        // the context.
        DynamicObject dyObj = BusinessDataServiceHelper.newDynamicObject("bcm_isschemecollectlog");
        dyObj.set("id", GlobalIdUtil.genGlobalLongId());
        dyObj.set("model", ctx.getModel().p1);
        // The log stores the ids (p1) of the context values, while member matching uses their
        // numbers (p2).
        dyObj.set("fy", ctx.getYear().p1);
        dyObj.set("period", ctx.getPeriod().p1);
        dyObj.set("currency", ctx.getSelectCurrecny().p1);
        dyObj.set("org", ctx.getOrg().p1);
        dyObj.set("scheme", ctx.getScheme());
        dyObj.set("dimmembers", "");
        dyObj.set("datafrom", null);
        // Only failures mark the run failed; a mix counts as success with both the template
        // numbers and the failure JSON, and a run without failures lists the successful template
        // numbers, which may be none.
        if (failRpt.size() > 0 && successRpt.size() == 0) {
            dyObj.set("error", String.format(ResManager.loadKDString("导入失败，详情：%s", "ExcelRptImportHandler_6", FI_BCM_FORMPLUGIN, new Object[0]), JSON.toJSONString(failRpt)));
            dyObj.set("collectorstate", CollectStatusEnum.FAIL.getValue());
        } else if (failRpt.size() > 0 && successRpt.size() > 0) {
            // The failure map is serialized whole to JSON, including any lists of unmatched
            // labels.
            dyObj.set("error", String.format(ResManager.loadKDString("部分导入成功，编码如下：%1$s;存在部分失败，详情：%2$s", "ExcelRptImportHandler_7", FI_BCM_FORMPLUGIN, new Object[0]),
                String.join(",", successRpt.values()), String.join(",", JSON.toJSONString(failRpt))));
            dyObj.set("collectorstate", CollectStatusEnum.SUCCESS.getValue());
        } else {
            dyObj.set("error", String.format(ResManager.loadKDString("导入成功，编码如下：%s", "ExcelRptImportHandler_8", FI_BCM_FORMPLUGIN, new Object[0]),
                String.join(",", successRpt.values())));
            dyObj.set("collectorstate", CollectStatusEnum.SUCCESS.getValue());
        }
        dyObj.set("collector", ctx.getUserId());
        dyObj.set("collecttime", TimeServiceHelper.now());
        dyObj.set("executerec", null);
        // Duration in milliseconds since the context's start time, formatted by the integration
        // helper.
        Long spend = new Date().getTime() - ctx.getStartTime();
        StringBuilder sb = IntegrationNewServiceHelper.calculate(spend);
        dyObj.set("spend", sb.toString());
        OperateOption op = OperateOption.create();
        op.setVariableValue("updateModifyDate", "false");
        SaveServiceHelper.save(new DynamicObject[] {dyObj}, op);
    }

    /**
     * 是否时浮动模板
     * 
     * @param sheet
     * @param templateModelMap
     * @return
     */
    private static boolean isFloatTemplate(Sheet sheet, Map<String, TemplateModel> templateModelMap) {
        // 模板类型
        int type = templateModelMap.get(sheet.getSheetName()).getTemplateType();
        // Only the dynamic template type is read as floating; fixed and any other type take the
        // fixed path.
        if (TemplateTypeEnum.FIX.getType() == type) {
            return false;// 固定
        } else if (TemplateTypeEnum.DYNA.getType() == type) {
            return true;// 动态
        }
        return false;
    }

    private static Map<String, TemplateModel> getTemplateModels(ExcelRptImportContext ctx) {
        Map<String, TemplateModel> templateModelMap = new HashMap<>();
        Map<String, TemplateModel> templateModelMap4CTX = new HashMap<>();
        // All sheet names are collected so that one query finds the active mappings for them
        // within the scheme.
        Set<String> sheetNames = new HashSet<>(ctx.getBook().getNumberOfSheets());
        Iterator<Sheet> it = ctx.getBook().sheetIterator();
        while (it.hasNext()) {
            Sheet sheet = it.next();
            sheetNames.add(sheet.getSheetName());
        }

        QFBuilder qfSheet = new QFBuilder("scheme", "=", ctx.getScheme());
        qfSheet.add("sheetname", "in", sheetNames);
        qfSheet.add("mappingstatus", "=", "1");
        qfSheet.add("effectstatus", "=", "1");

        // Only mappings with mapping status 1 and effect status 1 are used, the same filter as in
        // getSheetMappingJsonByScheme.
        DynamicObjectCollection dyns = QueryServiceHelper.query("bcm_issheetmapping", "id,sheetname,template,template.number", qfSheet.toArray());
        dyns.forEach(dyn -> {
            TemplateModel tmplModel =
                    TemplateServiceHelper.getTemplateModelById(dyn.getLong("template"));
            // Results are keyed both by sheet name, for parsing, and by template number, for
            // doOutput; two mappings with the same sheet name or template number keep the last one
            // read.
            templateModelMap.put(dyn.getString("sheetname"), tmplModel);
            templateModelMap4CTX.put(dyn.getString("template.number"), tmplModel);
        });
        // An import with no mapped sheet stops here.
        if (templateModelMap.size() == 0) {
            throw new KDBizException(ResManager.loadKDString("没有符合要求的表格映射。", "ExcelRptImportHandler_9", FI_BCM_FORMPLUGIN, new Object[0]));
        }
        ctx.setTemplateModelMap(templateModelMap4CTX);
        return templateModelMap;
    }

    /**
     * 获取映射文件
     * 
     * @param ctx
     * @param sheet
     * @return
     */
    private static Map<String, Object> getSheetMappingBySheet(ExcelRptImportContext ctx, Sheet sheet) {
        // The scheme's mapping JSON is queried again for each sheet and the entry for this sheet
        // name is parsed.
        return (Map<String, Object>)JSON.parseObject((String)getSheetMappingJsonByScheme(ctx).get(sheet.getSheetName()), HashMap.class);
    }

    /**
     * 获取方案下各表格名对应的映射json
     * 
     * @param ctx
     * @return
     */
    private static Map<String, Object> getSheetMappingJsonByScheme(ExcelRptImportContext ctx) {
        QFBuilder qfSheet = new QFBuilder("scheme", "=", ctx.getScheme());
        qfSheet.add("mappingstatus", "=", "1");
        qfSheet.add("effectstatus", "=", "1");
        // Loads the active sheet mappings of the scheme, then their cell mapping JSON, and returns
        // the JSON keyed by sheet name.
        DynamicObjectCollection dyns = QueryServiceHelper.query("bcm_issheetmapping", "id,sheetname", qfSheet.toArray());
        // Keys are mapping ids, so the cell mapping rows can be traced back to their sheet names.
        Map<Long, String> sheetMapping = dyns.stream().collect(Collectors.toMap(dyn -> dyn.getLong("id"), dyn -> dyn.getString("sheetname")));
        QFBuilder qfCell = new QFBuilder("sheetmappingid", "in", sheetMapping.keySet());
        DynamicObjectCollection datas = QueryServiceHelper.query("bcm_iscellmappingdata", "sheetmappingid,mappingjson", qfCell.toArray());
        Map<String, Object> result = new HashMap<>(datas.size());
        // Two mappings with the same sheet name keep the last row read.
        datas.forEach(data -> result.put(sheetMapping.get(data.getLong("sheetmappingid")), data.get("mappingjson")));
        return result;
    }

    /**
     * 取页面上的维度条件
     * 
     * @return
     */
    private static Map<String, String> getFilterView(ExcelRptImportContext ctx, TemplateModel template) {
        // Viewpoint members come from the template and page dimensions from the import context;
        // default members per template override both, and process, audit trail and currency are
        // then forced.
        Map<String, String> filterView = new HashMap<>(16);
        for (ViewPointDimensionEntry v : template.getViewPointDimensionEntries()) {
            filterView.put(v.getDimension().getNumber(), v.getMember().getNumber());
        }
        for (PageDimensionEntry v : template.getPageDimensionEntries()) {
            String dim = v.getDimension().getNumber();
            String member;
            if (PresetConstant.SCENE_DIM.equals(dim)) {
                member = ctx.getScene().p2;
            } else if (PresetConstant.FY_DIM.equals(dim)) {
                member =ctx.getYear().p2;
            } else if (PresetConstant.PERIOD_DIM.equals(dim)) {
                member = ctx.getPeriod().p2;
            } else if (PresetConstant.CURRENCY_DIM.equals(dim)) {
                member = ctx.getCurrency().p2;
            } else if (PresetConstant.ENTITY_DIM.equals(dim)) {
                member = ctx.getOrg().p2;
            } else if (PresetConstant.PROCESS_DIM.equals(dim)) {
                // The org's third value decides the process member: true gives EIRpt, false gives
                // CSTE.
                member = (boolean)ctx.getOrg().p3 ? "EIRpt" : "CSTE";
            } else if (PresetConstant.AUDITTRIAL_DIM.equals(dim)) {
                member = "EntityInput";
            } else {
                // Other page dimensions must be supplied by default members, or the check below
                // fails.
                member = null;
            }
            filterView.put(dim, member);
        }
        
        // Default members for this template override viewpoint and page values.
        if (ctx.getDefaultMembers() != null) {
            Map<String, String> defaultMembers = ctx.getDefaultMembers().get(template.getNumber());
            defaultMembers.forEach(filterView::put);
        }
        
        // These three are set last, so no viewpoint or default member can change them.
        filterView.put(PresetConstant.PROCESS_DIM, (boolean)ctx.getOrg().p3 ? "EIRpt" : "CSTE");
        filterView.put(PresetConstant.AUDITTRIAL_DIM, "EntityInput");
        filterView.put(PresetConstant.CURRENCY_DIM,ctx.getCurrency().p2);
        StringBuilder sb = new StringBuilder();
        // Every dimension still without a member is listed, as in dim1;dim2;, and the import
        // stops.
        filterView.forEach((k, v) -> {
            if (v == null) {
                sb.append(k).append(";");
            }
        });
        if (sb.length() > 0) {
            throw new KDBizException(String.format(ResManager.loadKDString("%s维度缺少指定值", "ExcelRptImportHandler_10", FI_BCM_FORMPLUGIN, new Object[0]), sb));
        }
        return filterView;
    }

    /**
     * Get template number and it's selected dims map
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Map<String, String>> getTemplateDimMap(Long scheme) {
        // Collects, for every sheet mapping of the scheme, the page dimension members chosen for
        // its template, keyed by template number.
        Map<String, Map<String, String>> templateDim = new HashMap<>(16);
        QFilter schemeQF = scheme != null ? new QFilter("scheme", "=", scheme) : null;
        DynamicObject[] isSheetMapObjs = BusinessDataServiceHelper.load("bcm_issheetmapping", "id, template", new QFilter[]{schemeQF});
        List<Object> templateIds = new ArrayList<>(16);
        for (DynamicObject sheetMapObj : isSheetMapObjs) {
            // Template ids of all mappings in the scheme limit the page selection query.
            templateIds.add(sheetMapObj.getLong("template.id"));
        }
        // Page selections are loaded once for all templates and then matched to each mapping by
        // template id.
        QFilter templateQF = new QFilter("template", "in", templateIds);
        DynamicObject[] pageDims =
            BusinessDataServiceHelper.load("bcm_isspagedimselect", "id, dimension, memnumber, template", new QFilter[] {schemeQF, templateQF});
        for (DynamicObject sheetMapObj : isSheetMapObjs) {
            Map<String, String> dimMem = new HashMap<>(16);
            for (DynamicObject pageDim : pageDims) {
                long templateId = pageDim.getLong("template.id");
                // The nested loop compares every selection with every mapping.
                if (templateId == sheetMapObj.getLong("template.id")) {
                    dimMem.put(pageDim.getString("dimension.number"), pageDim.getString("memnumber"));
                }
            }
            // A template without selections still gets an empty map, so getFilterView can iterate
            // it.
            templateDim.put(sheetMapObj.getString("template.number"), dimMem);
        }
        return templateDim;
    }
    
    /**
     * Creates report records for templates not yet compiled and updates those in progress, both
     * with the template's spread JSON and either the non-dimensional JSON built during parsing or
     * the template's report data; returns the ids of all records touched.
     */
    private static List<Long> batchSaveNewReportRecords(ExcelRptImportContext ctx, Set<Long> templateIds, Map<Long, String> noDimRptDataModels) {
        Map<String, List<Long>> groupWeave = getUnweaveRpt(ctx, templateIds);
        List<Long> reportIds = new ArrayList<>(10);
        Date now = TimeServiceHelper.now();
        OperateOption op = OperateOption.create();
        op.setVariableValue("updateModifyDate", "false");
        // New records start in the weaving status for the import's scene, year, period, currency
        // and entity.
        if (!groupWeave.get("unweave").isEmpty()) {
            List<DynamicObject> records = new ArrayList<>(10);
            groupWeave.get("unweave").forEach(tmpId -> {
                DynamicObject record = ORM.create().newDynamicObject("bcm_reportentity");
                record.set("id", GlobalIdUtil.genGlobalLongId());
                record.set("modifier", ctx.getUserId());
                record.set("modifytime", now);
                record.set("template", tmpId);
                record.set("model", ctx.getModel().p1);
                record.set("creator", ctx.getUserId());
                record.set("createtime", now);
                record.set("scene", ctx.getScene().p1);
                record.set("fyear", ctx.getYear().p1);
                record.set("period", ctx.getPeriod().p1);
                record.set("currency", ctx.getCurrency().p1);
                record.set("entity", ctx.getOrg().p1);
                record.set("completer", null);
                record.set("completetime", null);
                record.set("reportstatus", ReportStatusEnum.WEAVING.status());
                record.set("reporttype", ReportType.NORMAL.index);
                TemplateModel templateModel = ModelDataProvider.getTemplateModel(tmpId);
                String spreadJson = templateModel.getRptSpreadJson();
                // A template saved without dimensions stores the values written into its spread;
                // others store the template's report data.
                if (noDimRptDataModels.get(tmpId) != null) {
                    record.set("data", noDimRptDataModels.get(tmpId));
                } else {
                    record.set("data", templateModel.getRptData());
                }
                record.set("spreadjson", spreadJson);
                // Non-financial templates also get a linked non-financial record whose id is
                // stored on the report record.
                if (TemplateServiceHelper.isNotFinTemplate(tmpId)) {
                    long id = GlobalIdUtil.genGlobalLongId();
                    record.set("nofin", id);
                    ReportServiceHelper.saveNewNofinancialRecords(id, ctx.getModel().p1, ctx.getCurrency().p1, ctx.getOrg().p1, ctx.getYear().p1, ctx.getPeriod().p1, tmpId);
                }
                records.add(record);
                reportIds.add(record.getLong("id"));
            });
            // The list is non-empty here, so its first record gives the entity type for the batch
            // save.
            SaveServiceHelper.save(records.get(0).getDataEntityType(), records.toArray(), op);
        }
        if (!groupWeave.get("weaving").isEmpty()) {
            // Existing records are found by model, entity, year, period, currency and template.
            QFBuilder qf = new QFBuilder("model", "=", ctx.getModel().p1);
            qf.add("entity", "=", ctx.getOrg().p1);
            qf.add("fyear", "=", ctx.getYear().p1);
            qf.add("period", "=", ctx.getPeriod().p1);
            qf.add("currency", "=", ctx.getCurrency().p1);
            qf.add("template", "in", groupWeave.get("weaving"));
            // Only the fields changed below are loaded for the update.
            DynamicObject[] weavingRecords = BusinessDataServiceHelper.load("bcm_reportentity", "id,template.id,modifier,modifytime,data,spreadjson", qf.toArray());
            for (DynamicObject d : weavingRecords) {
                d.set("modifier", ctx.getUserId());
                d.set("modifytime", now);

                TemplateModel templateModel = ModelDataProvider.getTemplateModel(d.getLong("template.id"));
                String spreadJson = templateModel.getRptSpreadJson();
                // The same data choice as for new records applies.
                if (noDimRptDataModels.get(d.getLong("template.id")) != null) {
                    d.set("data", noDimRptDataModels.get(d.getLong("template.id")));
                } else {
                    d.set("data", templateModel.getRptData());
                }
                d.set("spreadjson", spreadJson);
                reportIds.add(d.getLong("id"));
            }
            SaveServiceHelper.update(weavingRecords, op);
        }
        return reportIds;
        
    }
    
    /**
     * Goes through the double's string form so the digits match what Java prints; 1.50 becomes
     * 1.5, and 100.0 becomes 100 rather than 1E+2.
     */
    private static String convertDoubleToString(Double val){
        BigDecimal bd = new BigDecimal(String.valueOf(val));
        return bd.stripTrailingZeros().toPlainString();
    }
}
