/*
 * Turns consolidation report templates into Excel output and packages the results. For each sheet,
 * the compressed spread JSON is decoded, converted to xlsx through a GrapeCity Workbook, and
 * reloaded with POI. The sheet is then reshaped (widths, freeze pane, inserted rows and columns,
 * float areas, merged regions), filled with cell values scaled by divisor and scale, and copied
 * into one shared SXSSF workbook. The export drivers run one ReportExportOneFileTaskService per
 * export info, either in sequence or on a thread pool behind a latch. Other methods build INI
 * mapping files from a mapping scheme and zip exported files plus attachments, grouped by
 * organization and template, into temp-file-cache URLs. State shared between steps includes the
 * lazily created cache, fileUrls, fileNm2UrlMap, fileContext and the "floatarea"/"floattype"
 * ThreadCache entries that setSheetValue consumes.
 */
package kd.fi.bcm.formplugin.report;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Table;
import com.grapecity.documents.excel.SaveFileFormat;
import com.grapecity.documents.excel.Workbook;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.allinone.service.thread.ThreadPoolService;
import kd.fi.bcm.business.formula.register.FormulaConfig;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ExportPageSourceEnum;
import kd.fi.bcm.common.enums.config.ConfigEnum;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.intergration.enums.RpaIniFileEnum;
import kd.fi.bcm.formplugin.intergration.util.TurnSystem26Util;
import kd.fi.bcm.formplugin.report.export.FYPeriodPair;
import kd.fi.bcm.formplugin.report.export.FloatAreaInfo;
import kd.fi.bcm.formplugin.report.export.ReportExportInfo;
import kd.fi.bcm.formplugin.report.export.ReportExportOneFileTaskService;
import kd.fi.bcm.formplugin.report.export.SheetInfo;
import kd.fi.bcm.formplugin.report.export.TempReportInfo;
import kd.fi.bcm.formplugin.report.export.UnSupportSpreadJsonException;
import kd.fi.bcm.formplugin.report.floatreport.AutoFloatLogicImpl;
import kd.fi.bcm.formplugin.template.multiview.TempFormulaUtil;
import kd.fi.bcm.formplugin.util.POIUtil;
import kd.fi.bcm.formplugin.util.SXSSFUtil;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;
import kd.fi.bcm.spread.util.GZIPUtils;
import kd.fi.bcm.spread.util.SpreadUtils;

import org.apache.commons.lang.StringUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellCopyPolicy;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbookType;

/**
 * 报表批量导出
 */
public class NewReportMultiExportService extends ReportMultiExportService {

	/**
	 * URLs of generated files; doMultiExport_IniFile appends INI URLs here, and both Excel export
	 * drivers return this list to the caller.
	 */
	protected List<String> fileUrls = new ArrayList<>(16);
	/**
	 * Temp file cache, created on first use by each method that saves or reads files, then reused
	 * by later calls on the same instance.
	 */
	TempFileCache cache;

	public NewReportMultiExportService() {
		super();
	}

	public NewReportMultiExportService(TempReportInfo tempReportInfo) {
		super(tempReportInfo);
		// Loads the formula number set into the inherited numbers field; initService does the
		// same, so the field is filled on both construction paths.
		numbers = FormulaConfig.getInstance().getFormulaNumberSet();
	}

	@Override
	public void initService() {
		super.initService();
		// Runs after super.initService so the formula number set is in place once the base
		// initialisation has finished.
		numbers = FormulaConfig.getInstance().getFormulaNumberSet();
	}

	@Override
	public void addSheet2JSONWorkBook(SheetInfo sheetInfo, String spreadjson, Pair<List<Map<String, Object>>, List<Map<String, Object>>> cellValues,
			OutputStream out, SXSSFWorkbook allSheetBook) {
		// Created lazily because the no-argument constructor leaves cache unset.
		if (cache == null)
			cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
		// The incoming spread JSON is Base64 text of gzip bytes; it is decoded, decompressed and
		// turned into a String with the platform default charset.
		spreadjson = new String(GZIPUtils.uncompress(Base64.getDecoder().decode(spreadjson)));
		ByteArrayOutputStream spreadJsonOut = null;
		// Freeze row and column stay 0 unless the converted GrapeCity sheet reports its own
		// values.
		int freeRow = 0;
		int freecol = 0;
		// Starts as an empty array, so the column width loop does nothing when the JSON has no
		// "sheets" object.
		JSONArray columns = new JSONArray();
		try {
			try {
				// OrderedField keeps the original key order, so the JSON can be reserialised after
				// edits without reordering sheets or properties.
				JSONObject jsonMap = JSONObject.parseObject(spreadjson, Feature.OrderedField);
				JSONObject sheets = jsonMap.getJSONObject("sheets");
				boolean isChange = false;
				if (sheets != null) {
					String sheetName = sheetInfo.getSheetName();
					// The sheet is looked up by sheet name; when no key matches, the first sheet
					// in the map is used instead.
					JSONObject sheetObj = sheets.getJSONObject(sheetName);
					if (sheetObj == null) {
						sheetObj = (JSONObject) sheets.values().iterator().next();
					}
					// Removing rowFilter sets isChange so the edited JSON is serialised and
					// converted; otherwise the untouched original string is passed on.
					if (sheetObj.containsKey("rowFilter")) {
						isChange = true;
						sheetObj.remove("rowFilter");
					}
					if (sheetObj != null) {
						// Column definitions are kept so their "size" values can later be applied
						// as POI column widths.
						columns = sheetObj.getJSONArray("columns");
					}
				}
				try {
					// GrapeCity converts the spread JSON to an xlsx byte stream, the only format
					// POI reads back below.
					Workbook gcbook = SpreadUtils.getWorkbook(isChange ? jsonMap.toString() : spreadjson);
					// Freeze settings are read from the active sheet of the converted workbook.
					freeRow = gcbook.getActiveSheet().getFreezeRow();
					freecol = gcbook.getActiveSheet().getFreezeColumn();
					spreadJsonOut = SpreadUtils.getByteArrayOutputStream(gcbook, SaveFileFormat.Xlsx);
				} catch (IllegalArgumentException e) {
					// Retry path: conversion failed on the first try, so printInfo is stripped
					// from the named sheet before converting jsonMap again.
					if (sheets != null) {
						String sheetName = sheetInfo.getSheetName();
						try {
							((JSONObject) sheets.get(sheetName)).remove("printInfo");
						} catch (NullPointerException ne) {
							// Reached when the named sheet is absent from the map, so printInfo is
							// removed from every sheet instead.
							for (Map.Entry<String, Object> entry : sheets.entrySet()) {
								((JSONObject) entry.getValue()).remove("printInfo");
							}
						}
					}
					// A second IllegalArgumentException from this conversion is not retried; it
					// reaches the outer catch and is reported as an unsupported style conversion.
					Workbook gcbook = SpreadUtils.getWorkbook(jsonMap.toString());
					freeRow = gcbook.getActiveSheet().getFreezeRow();
					freecol = gcbook.getActiveSheet().getFreezeColumn();
					spreadJsonOut = SpreadUtils.getByteArrayOutputStream(gcbook, SaveFileFormat.Xlsx);
				}
			} catch (IllegalArgumentException e) {
				// The message names the file and sheet so a failing template can be found in the
				// log.
				log.warn(sheetInfo.getFileName() + ":" + sheetInfo.getSheetName() + ":Style conversion is not supported" + e); // 不支持的样式转换
				throw new UnSupportSpreadJsonException(
						sheetInfo.getFileName() + ":" + sheetInfo.getSheetName() + ":Style conversion is not supported", e);
			}
			// The xlsx bytes are stored in the temp cache under the sheet name with expiry
			// argument 1000, then read back as an input stream for POI.
			String pdfURL = cache.saveAsUrl(sheetInfo.getSheetName() + "." + XSSFWorkbookType.XLSX.getExtension(), spreadJsonOut.toByteArray(), 1000);

			XSSFWorkbook xssfWorkbook = new XSSFWorkbook(cache.getInputStream(pdfURL));
			// Recalculation is switched off so Excel does not recompute formulas on open and
			// overwrite the exported values.
			xssfWorkbook.setForceFormulaRecalculation(false);
			// Only the first sheet of the converted workbook is used; every later step works on
			// sheet index 0.
			XSSFSheet sheet = xssfWorkbook.getSheetAt(0);

			if (columns != null && columns.size() > 0) {
				for (int i = 0; i < columns.size(); i++) {
					if (columns.getJSONObject(i) != null && columns.getJSONObject(i).get("size") != null) {
						// A spread size is parsed as a double and truncated, then multiplied by 35
						// to give POI width units (1/256 of a character); for example, size 80
						// gives 2800, about 10.9 characters. The explicit width is set after
						// autoSizeColumn, so it wins.
						int size = Double.valueOf(columns.getJSONObject(i).get("size").toString()).intValue();
						sheet.autoSizeColumn(i);
						sheet.setColumnWidth(i, size * 35);
					}
				}
			}
			sheet.createFreezePane(freeRow, freecol);

			// Inserted rows and columns are applied before any value is written, so value
			// coordinates refer to the expanded layout.
			dealSheetForWp(sheet, cellValues);

			// For workpaper exports the pre-processing value list is dropped and only the
			// post-processing list (p2) is written.
			if (ExportPageSourceEnum.WORKPAPER.getIndex() == this.getPageSourceEnum().getIndex()) {
				cellValues = Pair.onePair(new ArrayList<>(16), cellValues.p2);
			}

			// Every missing row up to and including the last row is created with blank cells up to
			// the sheet's maximum column, so later value and style passes find real cells.
			for (int i = 0; i <= sheet.getLastRowNum(); i++)
				if (sheet.getRow(i) == null) {
					XSSFRow row = sheet.createRow(i);
					for (int c = 0; c < sheetInfo.getMaxCol(); c++)
						row.getCell(c, Row.MissingCellPolicy.CREATE_NULL_AS_BLANK);
				}
			// Order matters: values first, then merged-region and row-style fixes, then the copy
			// into the combined workbook. writeJson closes the POI workbook, so it must come last.
			setSheetValue(xssfWorkbook, cellValues);
			dealOrgRowStyle(xssfWorkbook);
			writeJson(xssfWorkbook, allSheetBook, sheetInfo);
		} catch (Exception e) {
			// Any failure, including the unsupported-style one above, is logged with the file and
			// sheet and rethrown as a system-error KDException; the finally block still closes the
			// xlsx byte stream.
			log.error(sheetInfo.getFileName() + ":" + sheetInfo.getSheetName() + ":dealWorkBook:" + e);
			throw new KDException(e, BosErrorCode.systemError, new Object[0]);
		} finally {
			try {
				if (spreadJsonOut != null)
					spreadJsonOut.close();
			} catch (IOException e) {
				log.warn(ThrowableHelper.toString(e));
			}
		}
	}


	private void dealSheetForWp(XSSFSheet sheet, Pair<List<Map<String, Object>>, List<Map<String, Object>>> cellValues) {
		// Does nothing unless the spread recorded structural changes in jsonChange.
		if (!getJsonChange().isEmpty()) {
			Map<String, Object> jsonChange = getJsonChange();
			List<Integer> cols = new ArrayList<>(16);
			// Runs only when jsonChange holds an insertColumns or insertRows entry; the
			// insertColumns list may be null, in which case getInsertCols returns null and column
			// insertion is skipped.
			if (jsonChange.containsKey(SpreadProperties.ContextMenuItemNamesEnum.insertColumns.name())
					|| jsonChange.containsKey(SpreadProperties.ContextMenuItemNamesEnum.insertRows.name())) {
				// 增加列
				cols = (List<Integer>) jsonChange.get(SpreadProperties.ContextMenuItemNamesEnum.insertColumns.name());
				AtomicInteger count = new AtomicInteger(0);
				Map<Integer, Integer> insertCols = getInsertCols(cols);

				// The row bound is raised to the sheet's last row when the sheet is more than one
				// row taller than the recorded maxRow.
				Integer maxcol = (Integer) jsonChange.get("maxcol");
				Integer maxRow = (Integer) jsonChange.get("maxRow");
				if (maxRow + 1 < sheet.getLastRowNum())
					maxRow = sheet.getLastRowNum();

				// The column bound comes from the first non-null row's getLastCellNum, which is
				// one past its last cell index, and replaces maxcol when larger.
				int col = 0;
				for (int j = 0; j < sheet.getLastRowNum(); j++) {
					if (sheet.getRow(j) != null) {
						col = sheet.getRow(j).getLastCellNum();
						break;
					}
				}
				if (maxcol < col)
					maxcol = col;
				// Effectively final copies are needed because the bounds are captured by the
				// lambda below.
				Integer finalMaxRow = maxRow;
				Integer finalMaxcol = maxcol;
				Map<Object, Short> styles = new HashMap<>(16);

				CellCopyPolicy copyPolicy = new CellCopyPolicy();
				copyPolicy.setCopyCellValue(false);
				copyPolicy.setCopyMergedRegions(false);

				// Columns are inserted in the map's order, which is descending, so inserting at a
				// higher column never moves the position of a lower one still waiting to be
				// inserted.
				if (insertCols != null && (!insertCols.isEmpty())) {
					insertCols.forEach((k, v) ->
							SXSSFUtil.insertCol(sheet, k, v, finalMaxRow, finalMaxcol, styles)
					);
				}

				Integer inserRows = (Integer) jsonChange.get(SpreadProperties.ContextMenuItemNamesEnum.insertRows.name());
				// One row is inserted at the recorded insertRows position, using the same bounds
				// and style cache as the column insertions.
				SXSSFUtil.insertRows(sheet, inserRows, 1, finalMaxRow, finalMaxcol, styles);

				// Merged regions for inserted columns are added only after both row and column
				// insertions, so they use final positions.
				if (insertCols != null && (!insertCols.isEmpty()))
					SXSSFUtil.addMergedRegion(sheet, insertCols, inserRows);
			}

			List<Map<String, Object>> p1 = cellValues.p1;
			// Formulas in the sheet are updated from the pre-processing value list after the
			// layout changes.
			SXSSFUtil.updateFormula(p1, sheet);
			cellValues = Pair.onePair(new ArrayList<>(16), cellValues.p2);
		}
	}

	/**
	 * 表样式合并单元格问题
	 *
	 * @param xssfWorkbook
	 */
	private void dealOrgRowStyle(XSSFWorkbook xssfWorkbook) {
		// Like dealSheetForWp, acts only when jsonChange is non-empty; org row styling starts on
		// the row just below the inserted row.
		if (!getJsonChange().isEmpty()) {
			Map<String, Object> jsonChange = getJsonChange();
			Integer insertRows = (Integer) jsonChange.get(SpreadProperties.ContextMenuItemNamesEnum.insertRows.name());
			int startRow = insertRows + 1;
			XSSFSheet sheet = xssfWorkbook.getSheetAt(0);
			// Merge ranges requested by the spread's set-span actions, stored in jsonChange under
			// the SETSPAN key.
			List<CellRangeAddress> cellRangeAddresses = (List<CellRangeAddress>) jsonChange.get(SpreadProperties.SetSpanMethod.SETSPAN.k());
			if (cellRangeAddresses != null && !cellRangeAddresses.isEmpty()) {
				List<CellRangeAddress> templateMergedRegions = sheet.getMergedRegions();
				if (!templateMergedRegions.isEmpty()) {
					List<Integer> indices = new ArrayList<>(16);
					// A template merged region is marked for removal when it overlaps any
					// requested range; for example, template A1:B2 overlaps a requested A2:C2 and
					// is dropped.
					templateMergedRegions.forEach(tmpMr -> {
						String tempMergeRange = getRangeStr(tmpMr);
						if (cellRangeAddresses.stream().anyMatch(new Predicate<CellRangeAddress>() {
							@Override
							public boolean test(CellRangeAddress cellAddresses) {
								String mergeRange = getRangeStr(cellAddresses);
								return ExcelUtils.isOverlap(tempMergeRange, mergeRange);
							}
						})) {
							// indexOf gives the position of the first equal region in the template
							// list.
							indices.add(templateMergedRegions.indexOf(tmpMr));
						}
					});
					if (!indices.isEmpty()) {
						// All marked indexes are removed in one call, so removing earlier regions
						// does not shift the indexes of later ones.
						sheet.removeMergedRegions(indices);
					}
				}
				cellRangeAddresses.forEach(cellAddresses -> {
					// Added without overlap checks, because overlapping template regions were
					// removed above.
					sheet.addMergedRegionUnsafe(cellAddresses);
					XSSFCell xssfCell = sheet.getRow(cellAddresses.getFirstRow()).getCell(cellAddresses.getFirstColumn());
					// Each range gets a newly created workbook style that wraps and centres text
					// in its top-left cell.
					XSSFCellStyle cellStyle = xssfWorkbook.createCellStyle();
					if (xssfCell != null) {
						cellStyle.setWrapText(true);
						cellStyle.setAlignment(HorizontalAlignment.CENTER);
						cellStyle.setVerticalAlignment(VerticalAlignment.CENTER);
						xssfCell.setCellStyle(cellStyle);
					}
				});
			}
			// Applies the org row style from the row after the inserted row onward.
			SXSSFUtil.setOrgRowStyle(xssfWorkbook, startRow);
		}
	}

	/**
	 * 获取类似（A1:B2）类型字符串
	 *
	 * @param cellAddresses 合并单元格信息
	 * @return 区域字符串
	 */
	private String getRangeStr(CellRangeAddress cellAddresses) {
		String start = ExcelUtils.xy2Pos(cellAddresses.getFirstColumn(), cellAddresses.getFirstRow());
		String end = ExcelUtils.xy2Pos(cellAddresses.getLastColumn(), cellAddresses.getLastRow());
		return start + ":" + end;
	}

	/**
	 * 获取插入列及其数量
	 *
	 * @param cols
	 * @return
	 */
	private Map<Integer, Integer> getInsertCols(List<Integer> cols) {
		// Null or empty input returns null, which callers treat as "no columns to insert".
		if (cols != null && (!cols.isEmpty())) {
			Map<Integer, Integer> mergeRegions = new LinkedHashMap<>(cols.size());
			// Sorting descending puts equal positions next to each other and sets the
			// right-to-left insertion order used by dealSheetForWp.
			cols = cols.stream().sorted(Comparator.reverseOrder()).collect(Collectors.toList());
			int count = 1;
			// Counts repeats per position: [3,5,3] sorts to [5,3,3] and yields {5=1, 3=2}, meaning
			// one column is inserted at 5 and two at 3.
			for (int i = 0; i < cols.size(); i++) {
				Integer integer = cols.get(i);
				if (mergeRegions.containsKey(integer)) {
					count++;
					mergeRegions.put(integer, count);
				} else {
					count = 1;
					mergeRegions.put(integer, count);
				}
			}
			return mergeRegions;
		}
		return null;
	}

	public List<String> doMultiExport_Excels() throws InvocationTargetException, IllegalAccessException {
		// The latch starts at the number of export infos, one count per submitted task.
		CountDownLatch latch = new CountDownLatch(tempReportInfo.getExportInfos().size());
		// Unlike doExport_Excels, infos with neither weaving nor unweaving entries are still
		// submitted here.
		for (ReportExportInfo pair : tempReportInfo.getExportInfos()) {
			ReportExportOneFileTaskService fileTaskService = new ReportExportOneFileTaskService();
			ExportServiceConstructor.buildService(this, fileTaskService);
			// Each task gets its own FileContext and sheet-name multimap, so parallel tasks do not
			// share per-file state.
			fileTaskService.fileContext = new FileContext();
			fileTaskService.sheetName2Name = HashMultimap.create();
			ThreadPoolService.runInReportExportThread(() -> {
				try {
					// A task failure is only logged; the other tasks continue, and the method
					// still returns normally.
					fileTaskService.doExport_Excel(pair);
				} catch (Exception e1) {
					log.warn(e1);
				} finally {
					// Counting down in finally guarantees the latch reaches zero even when a task
					// throws.
					latch.countDown();
				}
			});
		}

		try {
			// Blocks until every task has finished or failed.
			latch.await();
		} catch (InterruptedException e) {
			log.warn(this.getClass().toString() + e);
		} finally {
			// Whether await completes or is interrupted, completed sheets are set to the full size
			// and progress 100 is reported.
			setCompleteSheet(new AtomicInteger(tempReportInfo.getSize()));
			getTaskConsumer().accept(100);
		}
		return this.fileUrls;
	}

	@Override
	public List<String> doExport_Excels() {
		try {
			for (ReportExportInfo pair : tempReportInfo.getExportInfos()) {
				// Export infos with no weaving or unweaving entries produce no file and are
				// skipped.
				if ((pair.getUnWeavingSize() == 0 && pair.getWeavingSize() == 0)) {
					continue;
				}
				// Each file is exported by a fresh task service configured from this service, with
				// its own FileContext and sheet-name multimap.
				ReportExportOneFileTaskService fileTaskService = new ReportExportOneFileTaskService();
				ExportServiceConstructor.buildService(this, fileTaskService);
				fileTaskService.fileContext = new FileContext();
				fileTaskService.sheetName2Name = HashMultimap.create();
				fileTaskService.doExport_Excel(pair);
			}
		} catch (Exception e) {
			// The first failing file stops the loop; the cause message is logged and the error is
			// rethrown as a system-error KDException.
			log.warn(this.getClass().toString() + ":" + ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30));
			throw new KDException(e, BosErrorCode.systemError, new Object[0]);
		} finally {
			// Progress 100 is reported even when exporting fails part way; the failure is then
			// thrown to the caller.
			if (tempReportInfo == null) {
				if (this.getTaskConsumer() != null)
					this.getTaskConsumer().accept(100);
			} else {
				setCompleteSheet(new AtomicInteger(tempReportInfo.getSize()));
			}
			if (this.getTaskConsumer() != null)
				this.getTaskConsumer().accept(100);
		}
		return fileUrls;
	}

	@Override
	public List<String> doMultiExport_IniFile() throws UnsupportedEncodingException {
		// Each map entry pairs a file key, which starts with an org id, with the base file name
		// used for the INI file.
		fileNm2OrgMap.forEach((k, v) -> {
			try {
				String url = exportINIFile(k, v, isSchemeId);
				// A null URL means the org has no mapping in the scheme; the return inside the
				// lambda skips only that entry.
				if (url == null) {
					return;
				}
				fileUrls.add(url);
				// The INI file is registered under "<name>.ini" so zipFiles can later add it to
				// the archive.
				fileNm2UrlMap.put(v + ".ini", url);
			} catch (UnsupportedEncodingException e) {
				// An encoding failure for one file is logged and the remaining files are still
				// processed.
				log.info(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30));
			}
		});
		return fileUrls;
	}

	public Map<String, String> classyAndZipAttactchment() {
		DynamicObjectCollection attachments = getAttachments();
		// Only orgs that are part of this export get a zip; classified attachments for other orgs
		// are ignored.
		Set<String> orgNums = this.getTempReportInfo().getId2OrgDys().values().stream().map(v -> v.getString("number")).collect(Collectors.toSet());

		Table<String, String, List<Pair<String, String>>> org2Tmp2URLs = classifyAttachment(attachments);

		Map<String, String> orgNum2ZipUrls = new HashMap<>(16);
		for (Map.Entry<String, Map<String, List<Pair<String, String>>>> entry : org2Tmp2URLs.rowMap().entrySet()) {
			if (!orgNums.contains(entry.getKey())) {
				continue;
			}
			// Buffer and cache are set up per org; each org's attachments are streamed into their
			// own in-memory zip.
			byte[] buffer = new byte[512];
			int readLength = 0;
			if (cache == null)
				cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
			try (ByteArrayOutputStream orgOStream = new ByteArrayOutputStream()) {
				try (ZipOutputStream orgZipOStream = new ZipOutputStream(orgOStream)) {
					for (Map.Entry<String, List<Pair<String, String>>> tmpAttsEntry : entry.getValue().entrySet()) {
						for (Pair<String, String> attUrl : tmpAttsEntry.getValue()) {
							// The folder name inside the zip is the fourth "_"-separated part of
							// the classification key (the template number), replaced by its
							// rptNum2Defined value when one is present; for example, key
							// "SC_Y1_P1_TPL01" gives "TPL01".
							String tmpNum = StringUtils.isEmpty(rptNum2Defined.get(tmpAttsEntry.getKey().split("_")[3])) ? tmpAttsEntry.getKey().split("_")[3]
									: rptNum2Defined.get(tmpAttsEntry.getKey().split("_")[3]);
							final ZipEntry tmpAttachmentEntry = new ZipEntry(tmpNum + "/" + attUrl.p1);
							orgZipOStream.putNextEntry(tmpAttachmentEntry);
							// Each attachment is read from the attachment file service in 512-byte
							// chunks; a read failure is logged and the entry is still closed, so
							// the zip continues with the next attachment.
							try (final InputStream is = FileServiceFactory.getAttachmentFileService().getInputStream(attUrl.p2)) {
								while ((readLength = is.read(buffer, 0, 512)) != -1)
									orgZipOStream.write(buffer, 0, readLength);
							} catch (IOException e) {
								log.warn(e);
							}
							orgZipOStream.closeEntry();
						}
					}
					// finish writes the zip central directory before the bytes are taken; without
					// it the stored archive would be incomplete.
					orgZipOStream.finish();

					// Stored as "<org number>.zip" with expiry argument 5000; the returned map
					// goes from org number to that URL.
					final String orgZipUrl = cache.saveAsUrl(entry.getKey() + ".zip", orgOStream.toByteArray(), 5000);
					orgNum2ZipUrls.put(entry.getKey(), orgZipUrl);
				}
			} catch (IOException e) {
				log.warn(e);
			}
		}
		return orgNum2ZipUrls;
	}

	public Map<String, Pair<String, String>> getSrcOrg2JQCodeType() {
		Map<String, Pair<String, String>> src2JQCodeTypes = new HashMap<>(16);
		// Reads the single-member mappings of the current scheme.
		QFBuilder qfBuilder = new QFBuilder("schemeid", "=", getIsSchemeId());
		final DynamicObjectCollection doc = QueryServiceHelper.query("bcm_issinglemap", "srcmembnumber,targmembnumber,srcreporttype", qfBuilder.toArray());
		for (DynamicObject dy : doc) {
			// Keyed by target member number, with the source number and source report type as the
			// value; when several rows share a target, the last one read wins.
			src2JQCodeTypes.put(dy.getString("targmembnumber"), Pair.onePair(dy.getString("srcmembnumber"), dy.getString("srcreporttype")));
		}
		return src2JQCodeTypes;
	}

	/**
	 * 将附件按组织和报表分类
	 *
	 * @param attachments
	 * @return
	 */
	public Table<String, String, List<Pair<String, String>>> classifyAttachment(DynamicObjectCollection attachments) {
		// Rows are org numbers, columns are "scene_yearName_periodName_templateNumber" keys, and
		// cells hold (attachment name, url) pairs.
		Table<String, String, List<Pair<String, String>>> org2Tmp2URLs = HashBasedTable.create();

		// 获取合法的年期
		Set<String> fy_Periods = new HashSet<>(16);
		Map<String, String> num2Names = new HashMap<>(16);
		// Valid "yearNumber_periodNumber" combinations and number-to-name lookups are built from
		// the exported year/period pairs.
		for (FYPeriodPair pair : this.fyPeriodPairs) {
			fy_Periods.add(pair.getFy().getString("number") + "_" + pair.getPeriod().getString("number"));
			num2Names.put(pair.getFy().getString("number"), pair.getFy().getString("name"));
			num2Names.put(pair.getPeriod().getString("number"), pair.getPeriod().getString("name"));
		}
		Set<String> filterKeys = new HashSet<>(16);
		// An attachment passes the filter only when "year|period|orgId|templateId" built from its
		// note appears among the export infos' weaving keys or unweaving entries.
		for (ReportExportInfo exportInfo : this.tempReportInfo.getExportInfos()) {
			filterKeys.addAll(exportInfo.getWeavings().keySet());
			filterKeys.addAll(exportInfo.getUnweavings());
		}
		for (DynamicObject attachment : attachments) {
			final String orgId = attachment.getString("noteinfo.entity.id");
			String orgNumber = attachment.getString("noteinfo.entity.number");
			String sceneNumber = attachment.getString("noteinfo.scene.number");
			String yearNumber = attachment.getString("noteinfo.year.number");
			String yearName = attachment.getString("noteinfo.year.name");
			String periodNumber = attachment.getString("noteinfo.period.number");
			String periodName = attachment.getString("noteinfo.period.name");
			final String tmpId = attachment.getString("noteinfo.template.id");
			final String tmpNumber = attachment.getString("noteinfo.template.number");

			final String dimensionstr = attachment.getString("noteinfo.dimensionstr");
			// When the note has no entity, the dimensions are parsed from dimensionstr: for each
			// dimension, the text after "<dimension number>|" up to the next comma. Year and
			// period names then come from the export's pairs.
			if (orgNumber == null) {
				String str = dimensionstr.split(DimTypesEnum.ENTITY.getNumber() + "\\|")[1];
				orgNumber = str.split(",")[0];
				str = dimensionstr.split(DimTypesEnum.SCENARIO.getNumber() + "\\|")[1];
				sceneNumber = str.split(",")[0];
				str = dimensionstr.split(DimTypesEnum.YEAR.getNumber() + "\\|")[1];
				yearNumber = str.split(",")[0];
				str = dimensionstr.split(DimTypesEnum.PERIOD.getNumber() + "\\|")[1];
				periodNumber = str.split(",")[0];

				yearName = num2Names.get(yearNumber);
				periodName = num2Names.get(periodNumber);
			}

			// Maps org number to org id for this export; Collectors.toMap throws
			// IllegalStateException if two orgs share a number. It is rebuilt for every
			// attachment.
			final Map<String, Long> orgNum2Ids = this.getTempReportInfo().getId2OrgDys().entrySet().stream().collect(Collectors.toMap(v -> v.getValue().getString("number"), k -> k.getKey()));
			if (!filterKeys.contains(yearNumber + "|" + periodNumber + "|" + orgNum2Ids.get(orgNumber) + "|" + tmpId))
				continue;

			// Attachments whose year and period are not part of the export are dropped; otherwise
			// they are appended to the existing list for that org and key, or start a new list.
			if (fy_Periods.contains(yearNumber + "_" + periodNumber) && org2Tmp2URLs.get(orgNumber, sceneNumber + "_" + yearName + "_" + periodName + "_" + tmpNumber) != null) {
				org2Tmp2URLs.get(orgNumber, sceneNumber + "_" + yearName + "_" + periodName + "_" + tmpNumber).add(Pair.onePair(attachment.getString("name"), attachment.getString("url")));
			} else if (fy_Periods.contains(yearNumber + "_" + periodNumber)) {
				List<Pair<String, String>> urls = new ArrayList<>(8);
				urls.add(Pair.onePair(attachment.getString("name"), attachment.getString("url")));
				org2Tmp2URLs.put(orgNumber, sceneNumber + "_" + yearName + "_" + periodName + "_" + tmpNumber, urls);
			}
		}
		return org2Tmp2URLs;
	}

	/**
	 * 获取指定条件下的附件
	 *
	 * @return
	 */
	public DynamicObjectCollection getAttachments() {
		// Year and period ids come from the exported pairs; entity ids come from the third
		// "|"-separated part of each weaving key and unweaving entry.
		final List<Long> yearIds = new ArrayList<>(16);
		final List<Long> periodIds = new ArrayList<>(16);
		final List<Long> entityIds = new ArrayList<>(16);
		for (FYPeriodPair pair : this.fyPeriodPairs) {
			yearIds.add(pair.getFy().getLong("id"));
			periodIds.add(pair.getPeriod().getLong("id"));
		}

		for (ReportExportInfo exportInfo : this.tempReportInfo.getExportInfos()) {
			for (Map.Entry<String, DynamicObject> entry : exportInfo.getWeavings().entrySet()) {
				String orgKey = entry.getKey().split("\\|")[2];
				entityIds.add(Long.valueOf(orgKey));
			}
			for (String entry : exportInfo.getUnweavings()) {
				String orgKey = entry.split("\\|")[2];
				entityIds.add(Long.valueOf(orgKey));
			}
		}

		// Template numbers of every template in the export restrict both note groups below.
		final Set<String> tmpNums = tempReportInfo.getAllTemps().values().stream().map(d -> d.getString("number")).collect(Collectors.toSet());

		// Type "2" notes must match model, scene, exported years, periods, entities and templates.
		QFilter type2Filter = new QFilter("model", "=", modelId);
		type2Filter.and(new QFilter("scene", "=", scene_view.getLong("id")));
		type2Filter.and(new QFilter("year", "in", yearIds));
		type2Filter.and(new QFilter("period", "in", periodIds));
		type2Filter.and(new QFilter("entity", "in", entityIds));
		type2Filter.and(new QFilter("template.number", "in", tmpNums));
		type2Filter.and(new QFilter("attachmenttype", "=", "2"));

		// Type "1" notes match on model and template only, whatever their year, period or entity.
		QFilter type1Filter = new QFilter("model", "=", modelId);
		type1Filter.and(new QFilter("attachmenttype", "=", "1"));
		type1Filter.and(new QFilter("template.number", "in", tmpNums));

		// Notes in either group qualify; their ids then select the attachments.
		type2Filter.or(type1Filter);

		final DynamicObjectCollection doc = QueryServiceHelper.query("bcm_chknoteinfo", "id", type2Filter.toArray());
		final List<Long> noteInfoIds = doc.stream().map(d -> d.getLong("id")).collect(Collectors.toList());

		// The dimension, scene, year, period, entity and template fields fetched here are the ones
		// classifyAttachment reads.
		final DynamicObjectCollection attachments = QueryServiceHelper.query("bcm_chkattachment",
				"id,noteinfo.dimensionstr,noteinfo.scene.id,noteinfo.scene.number," +
						"noteinfo.year.id,noteinfo.year.number,noteinfo.year.name,noteinfo.period.id,noteinfo.period.number,noteinfo.period.name," +
						"noteinfo.entity.id,noteinfo.entity.number,noteinfo.entity.name," +
						"noteinfo.template.id,noteinfo.template.number,noteinfo.template.name,url,name", new QFilter[]{new QFilter("noteinfo", "in", noteInfoIds)});
		return attachments;
	}


	/**
	 * 保存INI到服务器缓存中
	 *
	 * @throws UnsupportedEncodingException
	 */

	public String exportINIFile(String fileKey, String fileNm, Long isSchemeId) throws UnsupportedEncodingException {
		// The cache is created lazily, as in the other saving methods.
		if (cache == null) {
			cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
		}
		String content = writeINIContent(fileKey, fileNm, isSchemeId);
		// No content means the org has no mapping in the scheme, so no file is created or listed.
		if (content == null) {
			return null;
		} else {
			// The name is recorded in fileList only when a file is actually produced; the content
			// is encoded as GBK and stored with expiry argument 5000.
			fileList.add(fileNm + ".ini");
			return cache.saveAsUrl(fileNm + ".ini", content.getBytes("GBK"), 5000);
		}

	}

	/**
	 * 获取INI文件内容
	 *
	 * @param fileKey    文件key
	 * @param fileNm     文件名
	 * @param isSchemeId 映射方案ID
	 * @return INI内容，组织无映射时为null
	 */

	private String writeINIContent(String fileKey, String fileNm, Long isSchemeId) {
		// The org id is the part of the file key before the first '@'; a key without '@' makes
		// substring throw.
		long orgId = Long.parseLong(fileKey.substring(0, fileKey.indexOf('@')));

		StringBuilder sb = new StringBuilder();
		String sp = System.getProperty("line.separator", "\n");
		DynamicObject orgDyn = QueryServiceHelper.queryOne("bcm_entitymembertree", "id,number", new QFilter[]{new QFilter("id", "=", orgId)});
		// 通过组织id找到组织对应集团的集团编码和报表类型
		DynamicObject dimMappingDyn = QueryServiceHelper.queryOne("bcm_issinglemap",
				"srcmembname,srcmembnumber,srcreporttype,targmembname,targmembnumber,targmembid",
				new QFilter[]{new QFilter("schemeid", "=", isSchemeId), new QFilter("targmembid", "=", orgId)});

		// An org without a single-member mapping in this scheme produces no INI file.
		if (dimMappingDyn == null) {
			return null;
		}

		// 通过方案获取表样映射
		DynamicObjectCollection sheetMappingDyns = QueryServiceHelper.query("bcm_issheetmapping", "id,sheetname, template.name",
				new QFilter[]{new QFilter("scheme", "=", isSchemeId), new QFilter("mappingstatus", "=", "1"), new QFilter("effectstatus", "=", "1"), new QFilter("template", "in", tempDoc.stream().map(dyn -> dyn.get("report_number.id")).collect(Collectors.toList()))},
				"seqnum");
		List<Long> sheetMappingIds = new ArrayList<>(sheetMappingDyns.size());
		sheetMappingDyns.forEach(dyn -> sheetMappingIds.add(dyn.getLong("id")));

		// 映射方案的单元格映射JSON
		DynamicObjectCollection cellMappings = QueryServiceHelper.query("bcm_iscellmappingdata", "sheetmappingid,mappingjson",
				new QFilter[]{new QFilter("sheetmappingid", "in", sheetMappingIds)});

		// Section [Set] holds only the output directory from fileAddress.
		sb.append("[Set]").append(sp);
		sb.append("Dir=").append(fileAddress).append(sp);
		sb.append(sp);

		sb.append("[File]").append(sp);
		// Section [File] has one line: the name prefix from getFileNameYearMonth, then "=<source
		// member name>&<dir>\<fileNm>.xls".
		final String fileYearMonth = getFileNameYearMonth(dimMappingDyn.getString("srcmembnumber"), dimMappingDyn.getString("srcreporttype"), isSchemeId, fileKey);
		sb.append(fileYearMonth).append("=").append(dimMappingDyn.getString("srcmembname"))
				.append("&").append(fileAddress).append("\\").append(fileNm).append(".xls").append(sp);
		sb.append(sp);

		// Section [Sheet] lists each mapped sheet name with its template name.
		sb.append("[Sheet]").append(sp);
		sheetMappingDyns.forEach(dyn -> sb.append(dyn.getString("sheetname")).append("=")
				.append(dyn.getString("template.name")).append(sp));
		sb.append(sp);

		sb.append("[Nexus]").append(sp);
		// Each sheet mapping is linked to its cell-mapping JSON by sheet mapping id; a later row
		// with the same id replaces an earlier one.
		HashMap<Long, DynamicObject> cellMappingMap = new HashMap<>(cellMappings.size());
		cellMappings.forEach(dyn -> cellMappingMap.put(dyn.getLong("sheetmappingid"), dyn));
		for (DynamicObject sheetmapping : sheetMappingDyns) {
			sb.append(sheetmapping.getString("sheetname")).append("=");
			// 确定表样
			Long sheetMappingId = sheetmapping.getLong("id");
			String nexus = "";
			if (cellMappingMap.containsKey(sheetMappingId)) {
				JSONObject jsonMap = JSONObject.parseObject(cellMappingMap.get(sheetMappingId).getString("mappingjson"));
				JSONArray dataList = jsonMap.getJSONArray("data"); // {"chart1":[],g_1=[{"A1":["",""]...""},{}]}
				JSONObject data = null;
				// floatSeq selects the next float area description for each non-"g_" key;
				// floatRowCount is the number of rows earlier float areas added, which pushes
				// later Excel rows down.
				int floatSeq = 1;
				int floatRowCount = 0;
				for (int i = 0; i < dataList.size(); i++) {
					data = (JSONObject) dataList.get(i);
					for (Map.Entry<String, Object> entry : data.entrySet()) {
						// Float area descriptions are looked up by "<org number>|<template name>".
						List<FloatAreaInfo> floatAreaInfos = nexusMap.get(orgDyn.get("number") + "|" + sheetmapping.get("template.name"));
						JSONArray cellIndexList = JSONArray.parseArray(entry.getValue().toString());
						// "g_" keys hold fixed cells, each written as one
						// "{srcRow}{srcCol}={excelRow}{excelCol};" pair.
						if (entry.getKey().startsWith("g_")) {
							for (int j = 0; j < cellIndexList.size(); j++) {
								HashMap<String, Object> cellIndex = JSONObject.parseObject(cellIndexList.get(j).toString(), HashMap.class);
								for (Map.Entry<String, Object> indexEntry : cellIndex.entrySet()) {
									List<String> value = (List<String>) indexEntry.getValue();
									// Entries without a non-empty second element have no source
									// position and are skipped.
									if (value.size() < 2 || StringUtils.isEmpty(value.get(1)))
										continue;
									// The second element looks like "[row,col]"; the brackets are
									// stripped and the two parts split on the comma.
									String[] JQIndexs = value.get(1).replaceAll("\\[|\\]", "").split(",");
									// 元数据行列 {4}{5}
									String JQIndex = "{" + JQIndexs[0] + "}{" + JQIndexs[1] + "}";
									sb.append(JQIndex).append("=");
									String[] excelIndexs = indexEntry.getKey().split("#");
									// Excel对应实际行列 {5}{F}
									String excelIndex = "{" + (Integer.parseInt(excelIndexs[0]) + 1 + floatRowCount) + "}{" + TurnSystem26Util.ToNumberSystem26((Integer.parseInt(excelIndexs[1]) + 1)) + "}";
									sb.append(excelIndex).append(";");
								}
							}
						} else {
							Set<String> rowSet = new LinkedHashSet<>(16);
							Set<String> colSet = new LinkedHashSet<>(16);
							Set<String> excelRowSet = new LinkedHashSet<>(16);
							Set<String> excelColSet = new LinkedHashSet<>(16);
							// Float keys use the area descriptions in order; a key with no
							// remaining description is skipped and writes nothing.
							if (floatAreaInfos == null || floatAreaInfos.size() < floatSeq)
								continue;
							FloatAreaInfo floatAreaInfo = floatAreaInfos.get(floatSeq - 1);
							floatSeq++;
							int countFRows = floatAreaInfo.getFloatRowCount();
							for (int j = 0; j < cellIndexList.size(); j++) {
								HashMap<String, Object> cellIndex = JSONObject.parseObject(cellIndexList.get(j).toString(), HashMap.class);
								for (Map.Entry<String, Object> indexEntry : cellIndex.entrySet()) {
									List<String> value = (List<String>) indexEntry.getValue();
									if (value.size() < 2 || StringUtils.isEmpty(value.get(1)))
										continue;
									String[] JQIndexs = value.get(1).replaceAll("\\[|\\]", "").split(",");
									// 元数据行 {5}
									rowSet.add(JQIndexs[0]);
									// 元数据列 {C,D,E} {F}
									colSet.add(JQIndexs[1]);
									// Excel对应实际行 {5}{7}
									String[] excelIndexs = indexEntry.getKey().split("#");
									// 实际的浮动行
									excelRowSet.add(String.valueOf(Integer.parseInt(excelIndexs[0]) + 1 + floatRowCount));
									// Each cell adds the first row of its float area
									// (index+1+shift) and the last row (index+shift+float row
									// count); index 6, shift 0 and 3 float rows give rows 7 and 9,
									// written as "7~9".
									excelRowSet.add(String.valueOf(Integer.parseInt(excelIndexs[0]) + floatRowCount + countFRows));
									excelColSet.add(TurnSystem26Util.ToNumberSystem26((Integer.parseInt(excelIndexs[1]) + 1)));
								}
							}
							// The shift grows only when the area now has more rows than
							// originally; 2 original rows and 5 current rows add 3 to the offset
							// of later cells.
							floatRowCount += floatAreaInfo.getOrgFloatRowCount() >= countFRows ? 0 : countFRows - floatAreaInfo.getOrgFloatRowCount();
							// 内容
							sb.append("{");
							sb.append(rowSet.stream().collect(Collectors.joining(",")));
							sb.append("}");
							sb.append("{");
							sb.append(colSet.stream().collect(Collectors.joining(",")));
							sb.append("}=");
							// Excel
							sb.append("{");
							sb.append(String.join("~", excelRowSet));
							sb.append("}");
							sb.append("{");
							sb.append(String.join(",", excelColSet));
							sb.append("};");
						}
					}
				}
				sb.append(sp);
			} else {
				// A sheet without cell mappings still gets a "sheetname=" line with an empty
				// value.
				sb.append(nexus).append(sp);
			}
		}
		return sb.toString();
	}

	private String getFileNameYearMonth(String srcmembnumber, String srcreporttype, Long isSchemeId, String fileKey) {
		StringBuilder sb = new StringBuilder();
		QFilter pf = new QFilter("scheme", "=", isSchemeId);
		// INI naming rules for the scheme are loaded in ordernum order; each rule adds one part to
		// the name.
		DynamicObject[] load = BusinessDataServiceHelper.load("bcm_iniruledata", "value", new QFilter[]{pf}, "ordernum asc");
		// Without rules, the name is simply source member number followed by source report type.
		if (load == null || load.length == 0) {
			sb.append(srcmembnumber).append(srcreporttype);
			return sb.toString();
		}
		// 年和月的值区分 转换成对应的值
		Pair<String, String> ymPair = getYmPair(fileKey);
		String value = null;
		// Parts are concatenated with no separator: rules enterprise code, year, period with
		// "C01", "99" and "07" give "C019907". Values that match none of the listed cases add
		// nothing.
		for (int i = 0; i < load.length; i++) {
			DynamicObject dynamicObject = load[i];
			value = dynamicObject.getString("value");
			switch (RpaIniFileEnum.getRpaIniFileEnumByNumber(value)) {
				case ENTERPRISECODE: {
					sb.append(srcmembnumber);
					break;
				}
				case REPORTTYPECODE: {
					sb.append(srcreporttype);
					break;
				}
				case YEAR: {
					sb.append(ymPair.p1);
					break;
				}
				case PERIOD: {
					sb.append(ymPair.p2);
					break;
				}
				default:
					break;
			}
		}
		return sb.toString();
	}


	/**
	 * 从文件key中获取年期
	 *
	 * @param fileKey
	 * @return
	 */
	private Pair<String, String> getYmPair(String fileKey) {
		// The key is expected as "<orgId>@FY<year>@<period code>"; index 2 must exist or an
		// ArrayIndexOutOfBoundsException is thrown.
		String[] fileNmArr = fileKey.split("@");
		List<String> mcodeList = new ArrayList<>();
		mcodeList.add("M_M");
		mcodeList.add("M_HF");
		mcodeList.add("M_Q");
		mcodeList.add("HF_HF");
		mcodeList.add("Q_Q");
		mcodeList.add("Q_HF");
		for (String str : mcodeList) {
			// Each period-type code is removed in list order wherever it appears, so "M_M07"
			// becomes "07" and "Q_HF2" becomes "2".
			fileNmArr[2] = fileNmArr[2].replace(str, "");
		}
		// 年份
		// 期间
		return Pair.onePair(fileNmArr[1].replace("FY", ""), fileNmArr[2]);
	}


	/**
	 * 下载文件
	 */
	public String downloadFile(ByteArrayOutputStream oo, String fileName, String suffix) {
		// Uses a freshly obtained temp cache rather than the cache field; the file is stored as
		// name plus suffix with expiry argument 5000.
		TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
		return cache.saveAsUrl(fileName + suffix, oo.toByteArray(), 5000);
	}

	protected String getFileSuffix() {
		// "0" maps to xls, "1" to doc, "2" to pdf; "3" and every other value map to xlsx.
		switch (this.getFiletype()) {
			case "0":
				return "xls";
			case "1":
				return "doc";
			case "2":
				return "pdf";
			case "3":
				return "xlsx";
			default:
				return "xlsx";
		}
	}


	public String upLoadFileTemp(String fileName, SXSSFWorkbook workbook) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			// The whole streaming workbook is written to memory, then stored under the file name
			// with the suffix from getFileSuffix.
			workbook.write(out);
			return downloadFile(out, fileName, "." + getFileSuffix());
		} catch (IOException e) {
			log.warn(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 20));
			// A write failure is logged and an empty string is returned instead of a URL.
			return "";
		} finally {
			try {
				if (out != null)
					out.close();
				if (workbook != null) {
					try {
						// dispose deletes the streaming workbook's temporary files; close then
						// releases the workbook, whether or not the write succeeded.
						workbook.dispose();
						workbook.close();
						workbook = null;
					} catch (IOException e) {
						log.warn("导出Excel文件关闭输出流失败", e);
						workbook = null;
					} finally {
						workbook = null;
					}
				}
			} catch (IOException e) {
				log.warn(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 20));
			}
		}
	}

	protected void setSheetValue(XSSFWorkbook workbook, Pair<List<Map<String, Object>>, List<Map<String, Object>>> values) throws ParseException {
		XSSFSheet sheet = workbook.getSheetAt(0);
		Map<Short, Short> fmtStyles = new HashMap<>(16);
		Set<Short> formatedStyles = new HashSet<>(16);

		CellCopyPolicy copyPolicy = new CellCopyPolicy();
		copyPolicy.setCopyCellValue(false);
		copyPolicy.setCopyMergedRegions(false);

		// Float expansion and deletion happen first, so the row/column indexes in the value lists
		// match the expanded sheet.
		if (this.fileContext.isFloat) {
			dealFloatArea(workbook, sheet);
		}
		if (sheet == null)
			return;
		// Holds "row@col" keys of non-blank cells whose number format needs unit scaling, recorded
		// before any value is written.
		List<String> keys = new ArrayList<>(16);
		// 处理缩放和千分带问题
		if (this.fileContext.isSaveByDim == false) {
			Iterator<Row> rowIt = sheet.rowIterator();
			while (rowIt.hasNext()) {
				Row row = rowIt.next();
				Iterator<Cell> cellIt = row.cellIterator();
				while (cellIt.hasNext()) {
					Cell cell = cellIt.next();
					try {
						if (cell.getCellType() != CellType.BLANK) {
							if (POIUtil.isNeedUnitChange(cell.getCellStyle().getDataFormatString())) {
								keys.add(cell.getRowIndex() + "@" + cell.getColumnIndex());
							}
						}
						// Every cell visited here gets its number format adjusted to the export
						// precision, even blank ones.
						dealforceValueFont(workbook, fmtStyles, formatedStyles, (XSSFCell) cell);
					} catch (IllegalStateException e) {
						// A cell that throws IllegalStateException while being checked is logged
						// and left as it is.
						log.error("cell:" + cell.getRowIndex() + cell.getColumnIndex() + e);
					}
				}
			}
		}
		// 仅保留纯Excel公式，其余公式移除
		Iterator<Row> rowIt = sheet.rowIterator();
		while (rowIt.hasNext()) {
			Row row = rowIt.next();
			Iterator<Cell> cellIt = row.cellIterator();
			while (cellIt.hasNext()) {
				Cell cell = cellIt.next();
				if (cell.getCellType() == CellType.FORMULA) {
					// Only formulas that pass checkIsOnlyExcel (checked in lower case) survive;
					// removeFormula removes the rest but leaves their cached value.
					if (!TempFormulaUtil.checkIsOnlyExcel(cell.getCellFormula().toLowerCase(Locale.ENGLISH))) {
						cell.removeFormula();
					}
				}
			}
		}


		// For audit trail "ADJE" in dimension mode, every value is written as given, even over
		// formula cells.
		boolean isADJE = audittrial.getString("number").equals("ADJE");
		//值处理前
		for (Map<String, Object> val : values.p1) {

			int rowIndex = (int) val.get("r");
			int colIndex = (int) val.get("c");
			XSSFRow row = sheet.getRow(rowIndex);
			if (row == null) {
				row = sheet.createRow(rowIndex);
			}
			XSSFCell cell = row.getCell(colIndex, Row.MissingCellPolicy.CREATE_NULL_AS_BLANK);

			// 简报
			if (this.fileContext.isSaveByDim == true) {
				if (isADJE) {
					SXSSFUtil.setCellValue(cell, val.get("v"));
					continue;
				}

				if (val.containsKey("v")) {
					//保留公式
					if (cell.getCellType() == CellType.FORMULA) {
						if (TempFormulaUtil.checkIsOnlyExcel(cell.getCellFormula().toLowerCase(Locale.ENGLISH))) {
							continue;
						}
					}
					SXSSFUtil.setCellValue(cell, val.get("v"));
				}
				// 底稿  表样
			} else {
				//判断是否含有千分位和缩放
				if (keys.contains(cell.getRowIndex() + "@" + cell.getColumnIndex())) {
					//单元格含有千分位则进行缩放
					Object value = val.get("v");
					if (value instanceof Number) {
						//判断单元格的值是否为数字
						BigDecimal srcval = new BigDecimal(val.get("v").toString());
						BigDecimal newval;
						if (scale == -1) {
							newval = srcval.divide(divisor, BigDecimal.ROUND_HALF_UP);
						} else {
							newval = srcval.divide(divisor, scale, BigDecimal.ROUND_HALF_UP);
						}
						SXSSFUtil.setCellValue(cell, newval);
					} else {
						SXSSFUtil.setCellValue(cell, val.get("v"));
					}
				} else {
					SXSSFUtil.setCellValue(cell, val.get("v"));
				}
			}
		}
		//值处理后
		for (Map<String, Object> val : values.p2) {
			int rowIndex = (int) val.get("r");
			int colIndex = (int) val.get("c");
			XSSFRow row = sheet.getRow(rowIndex);
			if (row == null) {
				row = sheet.createRow(rowIndex);
			}
			XSSFCell cell = row.getCell(colIndex, Row.MissingCellPolicy.CREATE_NULL_AS_BLANK);
			// Precision formatting runs when the entry carries "s", or always outside dimension
			// mode.
			if (val.containsKey("s") || this.isSaveByDim() == false) {
				dealforceValueFont(workbook, fmtStyles, formatedStyles, cell);
			}
			if (this.fileContext.isSaveByDim == true) {
				if (cell.getCellType() == CellType.FORMULA) {
					if (TempFormulaUtil.checkIsOnlyExcel(cell.getCellFormula().toLowerCase(Locale.ENGLISH))) {
						continue;
					}
				}
				SXSSFUtil.setCellValue(cell, val.get("v"));
			} else {
				Object value = val.get("v");
				// Here scaling is decided by the cell's current format instead of the keys list,
				// so the style set above is what counts.
				if (value instanceof Number) {
					//判断单元格的值是否为数字
					if (POIUtil.isNeedUnitChange(cell.getCellStyle().getDataFormatString())) {
						//单元格含有千分位则进行缩放
						BigDecimal srcval = new BigDecimal(val.get("v").toString());
						BigDecimal newval;
						if (scale == -1) {
							newval = srcval.divide(divisor, BigDecimal.ROUND_HALF_UP);
						} else {
							newval = srcval.divide(divisor, scale, BigDecimal.ROUND_HALF_UP);
						}
						SXSSFUtil.setCellValue(cell, newval);
					} else {
						SXSSFUtil.setCellValue(cell, value);
					}
				} else {
					SXSSFUtil.setCellValue(cell, value);
				}
			}
		}
		// The thread's float data and the float flag are cleared so the next sheet on this thread
		// does not reuse this sheet's float areas.
		ThreadCache.remove("floattype");
		ThreadCache.remove("floatarea");
		this.fileContext.isFloat = false;
	}

	/**
	 * 处理浮动
	 *
	 * @param workbook
	 * @param sheet
	 */
	private void dealFloatArea(XSSFWorkbook workbook, XSSFSheet sheet) {
		// floatSheet expands the float areas and returns indexes to delete, under "r" for rows and
		// "c" for columns.
		Map<String, List<String>> deleteDatas = floatSheet(workbook);
		if (deleteDatas == null || deleteDatas.isEmpty())
			return;
		for (Map.Entry<String, List<String>> deleteData : deleteDatas.entrySet()) {
			if (deleteData.getKey().equals("r")) {
				List<String> value = deleteData.getValue();
				for (String s : value) {
					Integer index = Integer.valueOf(s);
					// An index outside 0..lastRowNum triggers no shift; a row found there is
					// removed.
					if (index < 0 || index > sheet.getLastRowNum()) { // 索引是否在工作表中不存在
						XSSFRow removingRow = sheet.getRow(index);
						if (removingRow != null)
							sheet.removeRow(removingRow);
						continue;
					}
					// Rows below the index move up by one, overwriting it; index 5 on a 20-row
					// sheet moves rows 6..20 to 5..19. Each index applies to the sheet as already
					// shifted by earlier ones.
					sheet.shiftRows(index + 1, sheet.getLastRowNum(), -1);
				}
			} else {
				List<String> value = deleteData.getValue();
				// The column bound is the physical cell count of the first row.
				int physicalNumberOfCells = sheet.getRow(sheet.getFirstRowNum()).getPhysicalNumberOfCells();
				for (String s : value) {
					Integer index = Integer.valueOf(s);
					// Out-of-range column indexes only remove matching cells from each row. Cells
					// are collected first and removed afterwards, so the cell iterator is not
					// changed while in use.
					if (index < 0 || index > physicalNumberOfCells) { // 索引是否在工作表中不存在
						Iterator<Row> rowIt = sheet.rowIterator();
						while (rowIt.hasNext()) {
							Row row = rowIt.next();
							List<Cell> del_cells = new ArrayList<>(16);
							Iterator<Cell> cellIt = row.cellIterator();
							while (cellIt.hasNext()) {
								Cell cell = cellIt.next();
								if (index == cell.getColumnIndex()) {
									del_cells.add(cell);
								}
							}
							for (Cell del_cell : del_cells) {
								row.removeCell(del_cell);
							}
						}
						continue;
					}
					// Columns right of the index shift left by one, up to the physical cell count.
					sheet.shiftColumns(index + 1, physicalNumberOfCells, -1);
				}
			}
		}
	}

	private void dealforceValueFont(XSSFWorkbook workbook, Map<Short, Short> fmtStyles, Set<Short> formatedStyles, XSSFCell cell) {
		// 每个样式只处理一次，按精度生成新的数字格式
		if (formatedStyles.add(cell.getCellStyle().getIndex())) {
			String formatStr = cell.getCellStyle().getDataFormatString();
			final Pair<String, String> addr = POIUtil.getCellDataFontAddr(formatStr);
			// The part before the first '.' is the integer pattern; a format without a dot is used
			// whole, then newscaleStr and the suffix from getCellDataFontAddr are appended.
			String[] fs = formatStr.split("\\.");
			String prex = fs.length > 0 ? fs[0] : formatStr;
			String newformat = prex + newscaleStr + addr.p2;
			//Excel的格式面板没有的，但是本身模版可能整体是这个格式
			if (formatStr.startsWith("¥") || formatStr.endsWith("$")) {
				String cyFormat = "¥" + newformat.substring(1) + ";" + "¥-" + newformat.substring(1);
				newformat = cyFormat;
			}
			// "General" is replaced by "0" followed by newscaleStr.
			if (formatStr.startsWith("General")) {
				String cyFormat = "0" + newscaleStr;
				newformat = cyFormat;
			}

			int formatIndex = workbook.getStylesSource().putNumberFormat(newformat);
			// With scale -1 the format is registered but no style is replaced; otherwise one copy
			// per original style is made and reused through fmtStyles.
			if (scale > -1) {
				if (fmtStyles.containsKey(cell.getCellStyle().getIndex())) {
					cell.setCellStyle(workbook.getCellStyleAt(fmtStyles.get(cell.getCellStyle().getIndex())));
				} else {
					XSSFCellStyle copyStyle = cell.getCellStyle().copy();
					copyStyle.setDataFormat(formatIndex);
					fmtStyles.put(cell.getCellStyle().getIndex(), copyStyle.getIndex());

					cell.setCellStyle(copyStyle);
				}
			}
		} else {
			//设置已处理过的格式
			if (fmtStyles.get(cell.getCellStyle().getIndex()) != null) {
				cell.setCellStyle(workbook.getCellStyleAt(fmtStyles.get(cell.getCellStyle().getIndex())));
			}
		}
	}

	/**
	 * 处理行、列浮动区域
	 */
	@SuppressWarnings("unchecked")
	protected Map<String, List<String>> floatSheet(XSSFWorkbook workbook) {
		// The float areas come from ThreadCache; without them nothing is expanded and an empty map
		// is returned.
		Object floatAreasObj = ThreadCache.get("floatarea");
		Map<String, List<String>> deleteDatas = new HashMap<>(16);
		if (floatAreasObj == null)
			return deleteDatas;
		List<AutoFloatLogicImpl.FloatArea> floatAreas = (List<AutoFloatLogicImpl.FloatArea>) floatAreasObj;
		// The first area decides the direction for the whole list: column floats when it is a
		// column area, row floats otherwise (an empty list also goes to the row path and does
		// nothing).
		if (floatAreas != null && !floatAreas.isEmpty() && floatAreas.get(0).isCol()) {
			floatColSheet(workbook, floatAreas, deleteDatas);
		} else {
			floatRowSheet(workbook, floatAreas, deleteDatas);
		}
		// Removed after use so the same float areas are not applied twice on this thread.
		ThreadCache.remove("floatarea");
		return deleteDatas;
	}

	private void floatRowSheet(XSSFWorkbook workbook, List<AutoFloatLogicImpl.FloatArea> floatAreas, Map<String, List<String>> deleteDatas) {
		XSSFSheet sheet = workbook.getSheetAt(0);
		CellCopyPolicy copyPolicy = new CellCopyPolicy();
		copyPolicy.setCopyCellValue(false);
		List<CellRangeAddress> mergedRegions = sheet.getMergedRegions();
		// mergedRegions需要按行进行排序
		mergedRegions.sort((r1, r2) -> {
			int firstRow1 = r1.getFirstRow();
			int firstRow2 = r2.getFirstRow();
			return Integer.compare(firstRow1, firstRow2);
		});
		// Rows added by earlier areas; every later area's positions are offset by this count.
		int floatedSize = 0;
		for (AutoFloatLogicImpl.FloatArea floatArea : floatAreas) {
			int needFloatSize = floatArea.getRowMapSize();
			// Deletion indexes are collected even for areas that add no rows.
			collectDeleteData(deleteDatas, floatArea);
			if (needFloatSize < 1)
				continue;
			// Dynamic bounds are used for report exports with source style "1" and no top sort;
			// otherwise the template's original bounds are used.
			int floatAreaEndIndex = isReport && getSourcestyle().equals("1") && !hasTopSort
					?
					floatArea.getDynaEndindex() : floatArea.getOriginalendIndex();
			int floatAreaStartIndex = isReport && getSourcestyle().equals("1") && !hasTopSort
					?
					floatArea.getDynaStartindex() : floatArea.getOriginalStartIndex();
			// 给浮动区域下面的区域下一个整体空出来
			int srcStartRow = floatAreaEndIndex + 1 > sheet.getLastRowNum() ? sheet.getLastRowNum() : floatAreaEndIndex + 1;
			sheet.shiftRows(srcStartRow + floatedSize, sheet.getLastRowNum(), needFloatSize);

			// 创建空行
			for (int i = 0; i < needFloatSize; i++) {
				// The new rows are created and get the area's first row copied without values, so
				// they carry its styles and formulas.
				sheet.createRow(floatAreaEndIndex + i + 1 + floatedSize);
				if (sheet.getRow(floatAreaStartIndex + floatedSize) != null)
					sheet.copyRows(floatAreaStartIndex + floatedSize,
							floatAreaStartIndex + floatedSize,
							floatAreaEndIndex + 1 + i + floatedSize, copyPolicy);
			}
			// 调整合并区域
			for (int i = 0; i < mergedRegions.size(); i++) {
				CellRangeAddress mr = mergedRegions.get(i);
				int start = floatAreaStartIndex;
				int end = floatAreaEndIndex;
				int firstRow = mr.getFirstRow();
				int lastRow = mr.getLastRow();
				// 如果浮动区域的在合并区域的范围内 则区域扩展
				if ((firstRow <= start && lastRow >= start) || (firstRow >= start && lastRow <= end)) {
					// 区域扩展
					// copyRows already carries a one-row region into each new row, so only taller
					// regions are widened on the sheet.
					int sheetIndex = mr.getFirstRow() < mr.getLastRow() ? sheet.getMergedRegions().indexOf(mr) : -1;
					mr.setLastRow(mr.getLastRow() + needFloatSize);
					if (sheetIndex >= 0) {
						sheet.removeMergedRegion(sheetIndex);
						sheet.addMergedRegionUnsafe(mr);
					}
				} else if (firstRow >= start && firstRow >= end) { // 合并区域的在浮动区域下方 则区域整体下移
					mr.setFirstRow(mr.getFirstRow() + needFloatSize);
					mr.setLastRow(mr.getLastRow() + needFloatSize);
				}
			}
			// Accumulated so the next area's positions account for rows already inserted.
			floatedSize += needFloatSize;
		}
	}

	/**
	 * 处理合并区域
	 *
	 * @param sheet
	 * @param index2Ranges
	 * @param index2fixRegions
	 */
	private void dealSheetMergeRange(XSSFSheet sheet, List<Pair<Integer, CellRangeAddress>> index2Ranges, Map<Integer, CellRangeAddress> index2fixRegions) {
		// Indexes of replaced ranges are dropped from the fix map so one region is not handled
		// twice.
		List<Integer> delOldRanges = index2Ranges.stream().map(r -> r.p1).collect(Collectors.toList());
		for (Integer delInt :delOldRanges) {
			index2fixRegions.remove(delInt);
		}
		sheet.getMergedRegions().clear();
		delOldRanges.addAll(index2fixRegions.keySet());
		// All affected regions are removed by sheet index in one call, then the replacement ranges
		// are added again.
		sheet.removeMergedRegions(delOldRanges);
		for (Pair<Integer, CellRangeAddress> index2Range : index2Ranges) {
			// Ranges of fewer than two cells are not merged again.
			if (index2Range.p2.getNumberOfCells() >= 2)// 合并区域小于2无意义
				sheet.addMergedRegionUnsafe(index2Range.p2);
		}
		for (CellRangeAddress range : index2fixRegions.values()) {
			if (range.getNumberOfCells() >= 2)
				sheet.addMergedRegionUnsafe(range);
		}

	}

	protected void floatColSheet(XSSFWorkbook workbook, List<AutoFloatLogicImpl.FloatArea> floatAreas, Map<String, List<String>> deleteDatas) {
		XSSFSheet sheet = workbook.getSheetAt(0);
		List<Pair<Integer, CellRangeAddress>> index2Ranges = new ArrayList<>(16);
		List<CellRangeAddress> mergedRegions = sheet.getMergedRegions();
		// An unsorted snapshot taken before sorting, used at the end to map sorted positions back
		// to sheet indexes.
		List<CellRangeAddress> sheetRegions = new ArrayList<>(mergedRegions);
		// mergedRegions需要按列进行排序
		mergedRegions.sort((r1, r2) -> {
			int firstCol1 = r1.getFirstColumn();
			int firstCol2 = r2.getFirstColumn();
			return Integer.compare(firstCol1, firstCol2);
		});
		// Sorted-list position mapped to the latest adjusted range, so several float areas
		// accumulate on the same region.
		Map<Integer, CellRangeAddress> index2fixRegions = new HashMap<>(16);
		Map<Object, Short> styles = new HashMap<>(16);
		for (AutoFloatLogicImpl.FloatArea floatArea : floatAreas) {
			// Extra columns = float size minus original width; columns 3-5 (width 3) with float
			// size 7 need 4 more.
			int originalFloatSize = floatArea.getOriginalendIndex() - floatArea.getOriginalStartIndex() + 1;
			int needFloatSize = floatArea.getFloatSize() - originalFloatSize;
			if (needFloatSize < 1)
				continue;

			int floatAreaEndIndex = floatArea.getOriginalendIndex();

			collectDeleteData(deleteDatas, floatArea);

			Iterator<Row> rowIt = sheet.rowIterator();
			while (rowIt.hasNext()) {
				Row row = rowIt.next();
				// Rows the helper rejects for this shift are left as they are.
				if (!POIUtil.validateRowShiftParameters(floatAreaEndIndex + 1, row.getLastCellNum(), needFloatSize))
					continue;
				// The start column is clamped to the row's last cell number before shifting.
				row.shiftCellsRight(floatAreaEndIndex + 1 > row.getLastCellNum() ? (int) row.getLastCellNum() : floatAreaEndIndex + 1, row.getLastCellNum(), needFloatSize);

				for (int i = 0; i < needFloatSize; i++) {
					// New cells after the area are formatted from the cell at the dynamic start
					// column, without copying its value.
					row.createCell(floatAreaEndIndex + i + 1);
					XSSFCell fromCell = (XSSFCell) row.getCell(floatArea.getDynaStartindex());
					XSSFCell toCell = (XSSFCell) row.getCell(floatAreaEndIndex + 1 + i);
					if (fromCell == null || toCell == null)
						continue;
					POIUtil.copyCellWithoutValue(workbook, fromCell, toCell, styles);
				}
			}

			// 调整合并区域
			for (int i = 0; i < mergedRegions.size(); i++) {
				CellRangeAddress mr = mergedRegions.get(i);
				CellRangeAddress ra = index2fixRegions.get(i);
				int start = floatArea.getOriginalStartIndex();
				int firstCol = ra == null ? mr.getFirstColumn() : ra.getFirstColumn();
				int end = floatArea.getOriginalendIndex();
				int lastCol = ra == null ? mr.getLastColumn() : ra.getLastColumn();
				// 如果浮动区域的在合并区域的范围内 则区域扩展
				if ((firstCol <= start && lastCol >= start) || (firstCol >= start && lastCol <= end)) {
					// 区域扩展
					CellRangeAddress p2;
					if (ra != null)
						p2 = new CellRangeAddress(ra.getFirstRow(), ra.getLastRow(), ra.getFirstColumn(), ra.getLastColumn() + needFloatSize);
					else
						p2 = new CellRangeAddress(mr.getFirstRow(), mr.getLastRow(), mr.getFirstColumn(), mr.getLastColumn() + needFloatSize);
					mr.setLastColumn(mr.getLastColumn() + needFloatSize);
					index2fixRegions.put(i, p2);
				} else if (firstCol >= start && firstCol >= end) { // 合并区域的在浮动区域右方 则区域整体右移
					CellRangeAddress fixRange;
					if (ra != null) {
						fixRange = ra;
						fixRange.setFirstColumn(fixRange.getFirstColumn() + needFloatSize);
						fixRange.setLastColumn(fixRange.getLastColumn() + needFloatSize);
					} else {
						fixRange = new CellRangeAddress(mr.getFirstRow(), mr.getLastRow(),
								mr.getFirstColumn() + needFloatSize, mr.getLastColumn() + needFloatSize);
					}
					mr.setFirstColumn(mr.getFirstColumn() + needFloatSize);
					mr.setLastColumn(mr.getLastColumn() + needFloatSize);
					index2fixRegions.put(i, fixRange);
				}
			}

		}
		Map<Integer, CellRangeAddress> sheetIndex2fixRegions = new HashMap<>(16);
		// Fixed ranges are moved from sorted positions to their index in the unsorted snapshot
		// before the sheet regions are replaced.
		index2fixRegions.forEach((k, v) -> sheetIndex2fixRegions.put(sheetRegions.indexOf(mergedRegions.get(k)), v));
		dealSheetMergeRange(sheet, index2Ranges, sheetIndex2fixRegions);
	}

	private void collectDeleteData(Map<String, List<String>> deleteDatas, AutoFloatLogicImpl.FloatArea floatArea) {
		// Only areas that actually float add delete indexes; column areas go under "c", row areas
		// under "r", appended to any existing list.
		if (floatArea.isHasFloat()) {
			List<String> deleteData = new ArrayList<>(16);
			for (Integer index : floatArea.getDeledata()) {
				deleteData.add(String.valueOf(index));
			}
			String key = floatArea.isCol() ? "c" : "r";
			if (deleteDatas.get(key) != null)
				deleteDatas.get(key).addAll(deleteData);
			else
				deleteDatas.put(key, deleteData);
		}
	}

	/**
	 * Style cache shared by every sheet this service copies into the combined workbook, unless the
	 * ISUSEINWORKBOOK setting is on.
	 */
	Map<Object, Short> stylesByWB = new HashMap<>(16);

	private void writeJson(XSSFWorkbook workbook, SXSSFWorkbook allSheetBook, SheetInfo sheetInfo) {
		XSSFSheet sheet = workbook.getSheetAt(0);
		String addr = "";
		// A sheet name already used n times gets suffix "(n)"; the base name is cut so base plus
		// suffix stay within 31 characters, so a name used twice keeps 28 characters plus "(2)".
		if (!sheetName2Name.get(sheetInfo.getReal_sheetName()).isEmpty()) {
			addr = "(" + sheetName2Name.get(sheetInfo.getReal_sheetName()).size() + ")";
		}
		// 重名时以序号区分
		String safeSheetName = createSafeSheetName(StringUtils.left(sheetInfo.getReal_sheetName(), 31 - addr.length()) + addr, '_');
		XSSFSheet newSheet = allSheetBook.getXSSFWorkbook().createSheet(safeSheetName);
		// Zero values are shown unless the model's CM015 setting is on.
		newSheet.setDisplayZeros(!ConfigServiceHelper.getBoolParam(this.getModelId(), ConfigEnum.CM015.getNumber()));//显示零值的设置，获取系统配置
		newSheet.setForceFormulaRecalculation(false);
		// Recording the name here lets the next sheet with the same real name get the next suffix.
		sheetName2Name.put(sheetInfo.getReal_sheetName(), safeSheetName);
		// Rows at or beyond the sheet's maximum row index are removed before the copy.
		for (int row = sheetInfo.getMaxRow(); row <= sheet.getLastRowNum(); row++) {
			if (sheet.getRow(row) != null)
				sheet.removeRow(sheet.getRow(row));
		}
		if (!ConfigServiceHelper.getBoolParam(modelId, "ISUSEINWORKBOOK")) {
			POIUtil.copySheet(allSheetBook.getXSSFWorkbook(), sheet, newSheet, sheetInfo,stylesByWB);
		} else {
			POIUtil.copySheet(allSheetBook.getXSSFWorkbook(), sheet, newSheet, sheetInfo, null);
		}

		// 关闭sheet的输出流
		if (workbook != null) {
			try {
				// The source POI workbook is closed once it has been copied; it must not be used
				// after writeJson.
				workbook.close();
				workbook = null;
			} catch (IOException e) {
				log.warn("导出Excel文件关闭输出流失败", e);
				workbook = null;
			} finally {
				workbook = null;
			}
		}
	}

	public static String createSafeSheetName(String nameProposal, char replaceChar) {
		// Null and empty names get the placeholder names "null" and "empty".
		if (nameProposal == null) {
			return "null";
		}
		if (nameProposal.length() < 1) {
			return "empty";
		}
		//excel规范允许最大名称长度是31,超过截取31
		int length = Math.min(31, nameProposal.length());
		String shortenname = nameProposal.substring(0, length);
		StringBuilder result = new StringBuilder(shortenname);

		for (int i = 0; i < length; i++) {
			char ch = result.charAt(i);
			switch (ch) {
				case '[':
				case ']':
				case '*':
				case '/':
				case '\\':
				case '?':
				case ':':
				case '：':
				case 0:
				case 3:
					result.setCharAt(i, replaceChar);
					break;
				// Apostrophes are replaced only at the first or last position; "a/b:c'" becomes
				// "a_b_c_".
				case '\'':
					//名称前后有单引号'也需要替换
					if (i == 0 || i == length - 1) {
						result.setCharAt(i, replaceChar);
					}
					break;
				default:
					break;
			}
		}
		return result.toString();
	}

	/**
	 * 压缩文件
	 *
	 * @param fileNm
	 * @return
	 */
	@Override
	public List<String> zipFiles(String fileNm) {
		// An empty name falls back to zipFileName.
		if (StringUtils.isEmpty(fileNm))
			fileNm = zipFileName;
		byte[] buffer = new byte[512];
		int readLength = 0;
		ByteArrayOutputStream oo = new ByteArrayOutputStream();
		InputStream inputStream = null;
		String zipUrl = "";
		if (cache == null)
			cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
		// Loaded up front so each org's attachment folder can be named after its source code and
		// report type.
		Map<String, Pair<String, String>> src2JQCodeTypes = getSrcOrg2JQCodeType();
		// Nothing is zipped when no files were registered, and the returned list then holds an
		// empty string.
		if (!fileNm2UrlMap.isEmpty()) {
			// Entry names are encoded in GBK.
			try (ZipOutputStream zipOutputStream = new ZipOutputStream(oo, Charset.forName("GBK"))) {
				for (Map.Entry<String, String> entry : fileNm2UrlMap.entrySet()) {
					ZipEntry z = new ZipEntry(entry.getKey());
					zipOutputStream.putNextEntry(z);
					// Each registered file is copied in 512-byte chunks under its registered name.
					inputStream = cache.getInputStream(entry.getValue());
					while ((readLength = inputStream.read(buffer, 0, 512)) != -1) {
						zipOutputStream.write(buffer, 0, readLength);
					}
					inputStream.close();
					zipOutputStream.closeEntry();
				}

				// 附件按组织组装
				DynamicObjectCollection attachments = getAttachments();
				Set<String> orgNums = this.getTempReportInfo().getId2OrgDys().values().stream().map(v -> v.getString("number")).collect(Collectors.toSet());

				Table<String, String, List<Pair<String, String>>> org2Tmp2URLs = classifyAttachment(attachments);

				for (Map.Entry<String, Map<String, List<Pair<String, String>>>> entry : org2Tmp2URLs.rowMap().entrySet()) {
					if (!orgNums.contains(entry.getKey())) {
						continue;
					}
					if (cache == null)
						cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
					for (Map.Entry<String, List<Pair<String, String>>> tmpAttsEntry : entry.getValue().entrySet()) {
						// Template label as in classyAndZipAttactchment: the rptNum2Defined name
						// for the template number, or the number itself.
						String tmpNum = StringUtils.isEmpty(rptNum2Defined.get(tmpAttsEntry.getKey().split("_")[3])) ? tmpAttsEntry.getKey().split("_")[3] : rptNum2Defined.get(tmpAttsEntry.getKey().split("_")[3]);
						try (ByteArrayOutputStream tempOStream = new ByteArrayOutputStream();
						     ZipOutputStream tempZipOStream = new ZipOutputStream(tempOStream, Charset.forName("GBK"));) {
							for (Pair<String, String> attUrl : tmpAttsEntry.getValue()) {
								// The round trip through GBK replaces characters GBK cannot encode
								// with the charset's replacement character.
								final ZipEntry tmpAttachmentEntry = new ZipEntry(new String(attUrl.p1.getBytes(Charset.forName("GBK")), Charset.forName("GBK")));
								tempZipOStream.putNextEntry(tmpAttachmentEntry);
								try (final InputStream is = FileServiceFactory.getAttachmentFileService().getInputStream(attUrl.p2);) {
									while ((readLength = is.read(buffer, 0, 512)) != -1) {
										tempZipOStream.write(buffer, 0, readLength);
									}
								} catch (IOException e) {
									log.warn(e);
								}
								tempZipOStream.closeEntry();
							}
							tempZipOStream.finish();

							// Each template's attachments form their own nested zip, stored in the
							// cache and then copied into the outer archive.
							final String tempZipUrl = cache.saveAsUrl(entry.getKey() + ".ZIP", tempOStream.toByteArray(), 5000);
							//每个报表的附件单独打包到一个zip包
							final Pair<String, String> pair = src2JQCodeTypes.get(entry.getKey());
							// The folder is source number plus report type when the org has a
							// mapping, or the org number otherwise.
							final ZipEntry z = new ZipEntry(pair == null ? (entry.getKey() + "/" + tmpNum + ".ZIP") : (pair.p1 + pair.p2 + "/" + tmpNum + ".ZIP"));
							zipOutputStream.putNextEntry(z);
							inputStream = cache.getInputStream(tempZipUrl);
							while ((readLength = inputStream.read(buffer, 0, 512)) != -1) {
								zipOutputStream.write(buffer, 0, readLength);
							}
							inputStream.close();
							zipOutputStream.closeEntry();
						} catch (IOException e) {
							// A failure for one template's nested zip is logged and the remaining
							// templates are still added.
							log.warn(e);
						}
					}
				}

				zipOutputStream.finish();
				// The finished archive is stored as "<name>.zip"; an earlier IOException leaves
				// zipUrl empty.
				zipUrl = cache.saveAsUrl(fileNm + ".zip", oo.toByteArray(), 5000);
			} catch (IOException e) {
				log.warn(e);
			} finally {

				try {
					if (inputStream != null)
						inputStream.close();
					if (oo != null)
						oo.close();
				} catch (IOException e) {
					log.error(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 20));
				}
			}
		}
		if (this.isJQExport) {
			// For these exports the zip name is also recorded in fileList.
			fileList.add(fileNm + ".zip");
		}
		return Collections.singletonList(zipUrl);
	}

	public String zipFile(String fileNm, HashMap<String, String> fileNmUrlMap) {
		if (StringUtils.isEmpty(fileNm))
			fileNm = zipFileName;
		byte[] buffer = new byte[512];
		int readLength = 0;
		int exists = 0;
		ByteArrayOutputStream oo = new ByteArrayOutputStream();
		InputStream inputStream = null;
		if (cache == null)
			cache = CacheFactory.getCommonCacheFactory().getTempFileCache();

		// An empty map means no archive is built and null is returned.
		if (!fileNmUrlMap.isEmpty()) {
			try (ZipOutputStream zipOutputStream = new ZipOutputStream(oo)) {
				for (Map.Entry<String, String> entry : fileNmUrlMap.entrySet()) {
					// Only files still present in the cache are added; exists counts them.
					if (cache.exists(entry.getValue())) {
						exists++;
						ZipEntry z = new ZipEntry(entry.getKey());
						zipOutputStream.putNextEntry(z);
						inputStream = cache.getInputStream(entry.getValue());
						while ((readLength = inputStream.read(buffer, 0, 512)) != -1) {
							zipOutputStream.write(buffer, 0, readLength);
						}
						inputStream.close();
					}
				}
			} catch (IOException e) {
				log.warn(e);
			} finally {
				try {
					// ByteArrayOutputStream.close has no effect, so the bytes are still readable
					// below.
					if (oo != null)
						oo.close();
					if (inputStream != null)
						inputStream.close();
				} catch (IOException e) {
					log.error(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 20));
				}
			}
		}
		// The archive is stored only when at least one file was found; otherwise null is returned.
		if (exists > 0) {
			return cache.saveAsUrl(fileNm + ".zip", oo.toByteArray(), 5000);
		} else
			return null;
	}

	@Override
	protected Object clone() throws CloneNotSupportedException {
		NewReportMultiExportService copyObj = (NewReportMultiExportService) super.clone();
		// The clone gets its own FileContext so per-file state is not shared with the original;
		// other fields are whatever super.clone yields.
		copyObj.fileContext = new FileContext();
		return copyObj;
	}

	public Set<String> getNumbers() {
		return numbers;
	}

	public void setNumbers(Set<String> numbers) {
		this.numbers = numbers;
	}

	/**
	 * Multimap from real sheet name to the sheet names already created for it, read by writeJson
	 * to number duplicates.
	 */
	public HashMultimap<String, String> getSheetName2Name() {
		return sheetName2Name;
	}

	public void setSheetName2Name(HashMultimap<String, String> sheetName2Name) {
		this.sheetName2Name = sheetName2Name;
	}

	public List<String> getFileUrls() {
		return fileUrls;
	}

	public void setFileUrls(List<String> fileUrls) {
		this.fileUrls = fileUrls;
	}

	public TempFileCache getCache() {
		return cache;
	}

	public void setCache(TempFileCache cache) {
		this.cache = cache;
	}
}
