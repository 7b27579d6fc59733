/*
 * Runs report data collection for consolidation templates and handles the records, page selections
 * and spread-sheet values around it. The batch path builds a DCContext from org-to-template
 * multimaps and can widen each org's templates to those sorted before its selection. It runs
 * DataCollectCheckUtils first and executes DataCollectService only if that check passes. The
 * single-org path builds an OrgDCContext from view-point member numbers and runs
 * OrgDataCollectService. Results come back into the sheet in two ways: updataFormulaValue patches
 * the compressed spread JSON and client cells, and calculateSheet evaluates cell formulas locally,
 * logs failures and accumulates a "success!fail" count in the shared DataCollectModel.
 */
package kd.fi.bcm.formplugin.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.datacollet.DataCollectRowModel;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.model.DataCollectModel;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.model.excel.ApiResponseModel;
import kd.fi.bcm.business.serviceHelper.DistributionDetailsSpreadLogic;
import kd.fi.bcm.business.serviceHelper.TreeStructureServiceHelper;
import kd.fi.bcm.business.template.TemplateSortUtil;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.util.IntergrationUtil;
import kd.fi.bcm.business.util.TemplateRangeService;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataCollectRecordEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.json.JSONObjectUtil;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.Point;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.template.multiview.TempFormulaUtil;
import kd.fi.bcm.spread.common.variant.Variant;
import kd.fi.bcm.spread.datacollect.DCContext;
import kd.fi.bcm.spread.datacollect.DataCollectService;
import kd.fi.bcm.spread.datacollect.DataCollectServiceHelper;
import kd.fi.bcm.spread.datacollect.OrgDCContext;
import kd.fi.bcm.spread.datacollect.OrgDataCollectService;
import kd.fi.bcm.spread.datacollect.ReportCalculateHelper;
import kd.fi.bcm.spread.datacollect.SpecialCalLogic;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.util.GZIPUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

/**
 * Stateless helper class: every method is static and works only on its arguments, the database and
 * the thread cache.
 */
public class DataCollectUtil {

	private static DistributionDetailsSpreadLogic disUtil = new DistributionDetailsSpreadLogic();

	/**
	 * Substrings that exclude a cell from local calculation in calculateSheet: any formula
	 * containing one of them is skipped, even as part of a longer name.
	 */
	private static final String[] notCollectFormula = { "newrptinfo", "rptinfo", "rptdate" };

	/**
	 * Retired entry point: it always throws, sending callers to easyBatchExecuteDC.
	 */
	public static DataCollectModel executeCollect(Long templateId, DynamicObject[] dcs, List<DynamicObject> dataCollectList,
			String modelnumber, Long modelId, Map<String, String> mapViewPoint, List<String> rowcols, boolean hasdim) {
		throw new KDBizException("Please use a new interface : DataCollectUtil.easyBatchExecuteDC");
	}

	/**
	 * Overload with the fromRpt flag; it throws the same redirect exception.
	 */
	public static DataCollectModel executeCollect(Long templateId, DynamicObject[] dcs, List<DynamicObject> dataCollectList,
			String modelnumber, Long modelId, Map<String, String> mapViewPoint, List<String> rowcols, boolean hasdim,
			boolean fromRpt) {

		throw new KDBizException("Please use a new interface : DataCollectUtil.easyBatchExecuteDC");
	}

	/**
	 * Collects one template for one org. Scenario, year and period are looked up by the numbers in
	 * mapViewPoint, and the org by id. The returned context carries the results after the
	 * synchronous excute call.
	 */
	public static OrgDCContext doCollect(Long templateId, Long orgId, String modelnumber, Long modelId,
			Map<String, String> mapViewPoint, boolean hasdim, SpreadManager sm) {
		IDNumberTreeNode scenario = MemberReader.findScenaMemberByNum(modelnumber,
				mapViewPoint.get(DimTypesEnum.SCENARIO.getNumber()));
		IDNumberTreeNode fy = MemberReader.findFyMemberByNum(modelnumber, mapViewPoint.get(DimTypesEnum.YEAR.getNumber()));
		IDNumberTreeNode period = MemberReader.findPeriodMemberByNum(modelnumber,
				mapViewPoint.get(DimTypesEnum.PERIOD.getNumber()));
		IDNumberTreeNode org = MemberReader.findEntityMemberById(modelnumber, orgId);

		// The READY status must be recorded before the service starts. It is keyed by the org's
		// base member id, not the org id itself.
		kd.fi.bcm.business.util.DataCollectUtil.setCaculateStatus(DataCollectRecordEnum.READY.index, modelId,
				scenario.getId(), fy.getId(), period.getId(), TreeStructureServiceHelper.getEntityBaseMemberId(org.getId()), templateId, 0L);
		OrgDCContext _ctx = new OrgDCContext(SimpleItem.newOne(modelId, modelnumber),
				SimpleItem.newOne(scenario.getId(), scenario.getNumber()),
				SimpleItem.newOne(fy.getId(), fy.getNumber()), SimpleItem.newOne(period.getId(), period.getNumber()),
				SimpleItem.newOne(org.getId(), org.getNumber()));
		_ctx.setBaseOrgId(TreeStructureServiceHelper.getEntityBaseMemberId(orgId));
		_ctx.setHasDim(hasdim);
		_ctx.setSpreadManager(sm);
		// The context expects view points per template, so the single template gets a one-entry
		// map and is also the only id in the execution list.
		Map<Long, Map<String, String>> comMemMaps = new HashMap<>();
		comMemMaps.put(templateId, mapViewPoint);
		_ctx.setComMemMaps(comMemMaps);
		_ctx.setAllExcuteTempIds(Collections.singletonList(templateId));
		new OrgDataCollectService(_ctx).excute();
		return _ctx;
	}

	/**
	 * Returns the collect record for this org and template, creating one if none exists. Status,
	 * modify date and modifier are set on both paths, but nothing is saved here; the caller must
	 * persist it.
	 */
	public static DynamicObject assemDataCollect(long templateid, long modelid, Map<String, Object> ids,
			String collectStatus) {

		// ids holds member ids keyed by dimension number. The entity id alone, with the template,
		// identifies an existing record.
		QFilter filter1 = new QFilter("org", "=", ids.get(DimTypesEnum.ENTITY.getNumber()));
		QFilter filter2 = new QFilter("template", "=", templateid);

		DynamicObject data = BusinessDataServiceHelper.loadSingle("bcm_datacollect",
				"id,org.id,org.number,template,collectstatus,modifydate,modifier", new QFilter[] { filter1, filter2 });
		if (data == null) {
			// Only a new record gets model, scenario, year and period. An existing record keeps
			// the values it already has.
			data = BusinessDataServiceHelper.newDynamicObject("bcm_datacollect");
			data.set("org", ids.get(DimTypesEnum.ENTITY.getNumber()));
			data.set("template", templateid);
			data.set("model", modelid);
			data.set("scenario", ids.get(DimTypesEnum.SCENARIO.getNumber()));
			data.set("fy", ids.get(DimTypesEnum.YEAR.getNumber()));
			data.set("period", ids.get(DimTypesEnum.PERIOD.getNumber()));
		}
		data.set("collectstatus", collectStatus);
		data.set("modifydate", TimeServiceHelper.now());
		data.set("modifier", RequestContext.get().getUserId());
		return data;
	}


	/**
	 * Loads only the "dimension" property of the record with this id in the given entity, so other
	 * fields of the returned object are not loaded. Returns null when no record matches.
	 */
	public static DynamicObject getDim(long id, String entityName) {
		QFilter filter = new QFilter("id", "=", id);
		DynamicObject dy = BusinessDataServiceHelper.loadSingle(entityName, "dimension",
				new QFilter[] { filter });
		if (dy != null)
			return dy;
		return null;
	}

	/**
	 * 判断页面选择是否存在页面
	 *
	 * @param row
	 * @param thisView
	 * @param pageDim
	 * @param exitFlag
	 * @param pkid
	 * @return
	 */
	public static DynamicObject exitPageSelect(int row, IFormView thisView, DynamicObject pageDim, boolean exitFlag,
			String pkid) {
		// pkid is the template id as a string. The filter scopes the page-select lookup to that
		// template.
		QFilter filter = new QFilter("template", "=", LongUtil.toLong(pkid));
		// When exitFlag is false nothing is looked up or disabled, and null is returned.
		if (exitFlag) {
			// For process-tree dimensions the member cell of this row is made read-only. That is
			// the grid's third item, index 2.
			if ("bcm_processmembertree".equals(pageDim.getString("dimension.membermodel"))) {
				EntryGrid entry = thisView.getControl("entryentity");
				BasedataEdit bd = (BasedataEdit) entry.getItems().get(2);
				bd.setEnable("", false, row);
			}
			QFilter filter1 = new QFilter("dimension.id", "=",
					pageDim.getLong("dimension.id"));
			// Finds the member saved as page selection for this template and dimension. If there
			// is none the method returns null.
			DynamicObject selectPage = BusinessDataServiceHelper.loadSingle("bcm_pageselect", "member",
					new QFilter[] { filter, filter1 });
			if (selectPage == null) {
				return null;

			}
			filter1 = new QFilter("id", "=", selectPage.getLong("member"));
			// Reloads the selected member from the dimension's own member-tree entity, reusing
			// pageDim for the result. Only the "member" property is read.
			pageDim = BusinessDataServiceHelper.loadSingle(pageDim.getString("dimension.membermodel"),
					"member", new QFilter[] { filter1 });
			return pageDim;

		}
		return null;

	}

	/**
	 * 获取报表页面选择数量
	 * 
	 * @param modelID
	 * @param tempid
	 * @param orgid
	 * @return
	 */
	public static int getPageSelectNum(long modelID, long tempid, Object orgid) {
		// Page-select counts are built once per thread cache under the key "pageselect" and then
		// reused by every call. The load has no filter, so every template and org is counted
		// whatever modelID is passed.
		Map<String, Integer> pageselects = (Map<String, Integer>) ThreadCache.get("pageselect", () -> {
			Map<String, Integer> ps = new HashMap<>();
			DynamicObject[] selectPages = BusinessDataServiceHelper.load("bcm_pageselect",
					"template.id,org.id,dimension,member", null);
			if (selectPages != null) {
				MemberReader.findModelNumberById(modelID);
				Multimap<String, DynamicObject> tAndOToSelect = HashMultimap.create();
				for (DynamicObject dy : selectPages) {
					// The key is the template id string followed by the org id string. For
					// example, template 12 and org 345 give "12345".
					tAndOToSelect.put(dy.getString("template.id") + dy.getString("org.id"), dy);
				}
				// Each key's count is the number of page-select rows grouped under it.
				tAndOToSelect.keySet().forEach(to -> {
					ps.put(to, tAndOToSelect.get(to).size());
				});
			}
			return ps;
		});
		// Builds the same concatenated key, so orgid must render like "org.id" does above. A
		// missing key yields 0.
		String key = "" + tempid + orgid;
		if (pageselects.containsKey(key)) {
			return pageselects.get(key);
		}
		return 0;
	}

	/**
	 * 获取自定义的
	 * 
	 * @param idLong
	 * @param map
	 * @return
	 */
	public static Map<String, Set<String>> getDimNum(Set<Long> idLong, Map<String, Set<String>> map) {
		// Adds the numbers of the given user-defined members to map, grouped by dimension number,
		// and returns the same map it was given. An empty id set leaves it unchanged.
		if (idLong.size() > 0) {

			QFilter filter1 = new QFilter("id", "in", idLong);
			DynamicObject[] dys = BusinessDataServiceHelper.load("bcm_userdefinedmembertree",
					"number,dimension,dimension.number", new QFilter[] { filter1 });
			if (dys != null && dys.length > 0) {
				for (DynamicObject dy : dys) {
					if (map.containsKey(dy.getString("dimension.number")))
						map.get(dy.getString("dimension.number")).add(dy.getString("number"));
					else {
						Set<String> nums = new HashSet<>();
						nums.add(dy.getString("number"));
						map.put(dy.getString("dimension.number"), nums);
					}
				}
			}
		}
		return map;
	}

	/**
	 * 若usermap中该维度包含其None成员，返回该None成员
	 * 
	 * @param dimension
	 * @param usermap
	 * @return
	 */
	public static DynamicObject defaultDefineMember(String dimension, Map<String, Set<String>> usermap, Long modelid) {
		// Looks for the top-level (level 1) member of this dimension in the model. The dimension's
		// short number plus "None" gives the number of its None member.
		QFilter filter1 = new QFilter("level", "=", 1L);
		QFilter filter2 = new QFilter("model.id", "=", modelid);
		QFilter filter3 = new QFilter("dimension.number", "=", dimension);
		DynamicObject dy;
		String noneNumber = "";
		dy = BusinessDataServiceHelper.loadSingle("bcm_userdefinedmembertree",
				"id,number,dimension,name", new QFilter[] { filter1, filter2, filter3 });
		if (dy != null) {
			noneNumber = dy.getString("dimension.shortnumber") + "None";
		}
		// The None member is loaded and returned only if the caller's set for this dimension
		// contains that number. Otherwise the result is null.
		if (usermap.get(dimension) != null && usermap.get(dimension).contains(noneNumber)) {
			filter1 = new QFilter("model.id", "=", modelid);
			filter2 = new QFilter("number", "=", noneNumber);
			DynamicObject pagememDy = BusinessDataServiceHelper.loadSingle("bcm_userdefinedmembertree",
					"id,number,dimension,name", new QFilter[] { filter1, filter2 });
			return pagememDy;
		}
		return null;
	}

	/**
	 * 获取模板页面成员分录中该成员的范围
	 * 
	 * @param memberId
	 * @param templateId
	 * @return
	 */
	public static int getMemberBound(long memberId, long templateId, long modelid) {
		// Reads the bound stored on the template's page-member entry for memberId. If the
		// template, model and member do not match an entry, the result is 0.
		QFilter filter1 = new QFilter("pagemembentry.pagemembid", "=", memberId);
		QFilter filter2 = new QFilter("id", "=", templateId);
		QFilter filter3 = new QFilter("model.id", "=", modelid);
		DynamicObject dy = QueryServiceHelper.queryOne("bcm_templateentity",
				"pagemembentry.membbound", new QFilter[] { filter1, filter2, filter3 });
		if (dy != null) {
			return dy.getInt("pagemembentry.membbound");
		}
		return 0;
	}

	/**
	 * 已维度为单位拼接成员，只要是存在维度都拼接，不存在不拼接
	 * <p>
	 * 自动取数前提判断
	 */
	public static String getTemplatePageDimDefaultMembInfo(TemplateModel t, Set<String> excludeDims,
			Map<Object, Object> dimsParam, String cube) {

		// Builds a comma-separated list of the default member names the template's page dimensions
		// would use, one per dimension that has one. Dimensions whose member-tree entity is in
		// excludeDims are skipped.
		StringBuilder msg = new StringBuilder();
		if (MapUtils.isEmpty(dimsParam)) {
			// With no map supplied, one is built from the model's dimensions, mapping number to
			// short number. The user-defined case needs it to form the None member number.
			dimsParam = DimensionUtil.getDimMap("bcm_dimension", "number",
					"shortnumber", t.getModelId());
		}

		Map<Object, Object> dims = dimsParam;
		t.getPageDimensionEntries().forEach(e -> {
			String membTreeEntity = e.getDimension().getMemberEntityNumber();
			if (excludeDims.contains(membTreeEntity)) {
				// Inside forEach, return only skips this dimension and moves on to the next page
				// entry.
				return;
			}
			IDNumberTreeNode member;// 可能会复用，先定义，也减少if里声明变量
			String name = "";

			switch (membTreeEntity) {
			// The account dimension adds nothing to the message.
			case "bcm_accountmembertree":
				break;
			case "bcm_audittrialmembertree":
				// Audit trail, currency and process always add the cube's default member name,
				// whether or not it lies in the page range.
				name = kd.fi.bcm.business.util.DataCollectUtil.getDefautMem(cube, DimTypesEnum.AUDITTRIAL.getNumber(), 0L).getName();
				packMsg(msg, name);
				break;
			case "bcm_currencymembertree":
				name = kd.fi.bcm.business.util.DataCollectUtil.getDefautMem(cube, DimTypesEnum.CURRENCY.getNumber(), 0L).getName();
				packMsg(msg, name);
				break;
			case "bcm_processmembertree":
				name = kd.fi.bcm.business.util.DataCollectUtil.getDefautMem(cube, DimTypesEnum.PROCESS.getNumber(), 0L).getName();
				packMsg(msg, name);
				break;
			case "bcm_icmembertree":
				// Intercompany adds its ICNone member only when that member lies inside the
				// template's page range.
				member = MemberReader.findMemberByNumber(cube, DimTypesEnum.INTERCOMPANY.getNumber(), "ICNone");
				if (TemplateRangeService.isInnerPageRange(membTreeEntity, t, member.getId())) {
					packMsg(msg, member.getName());
				}
				break;
			case "bcm_changetypemembertree":
				member = MemberReader.findMemberByNumber(cube, DimTypesEnum.CHANGETYPE.getNumber(), "EndingBalance");
				IDNumberTreeNode ytd = MemberReader.findMemberByNumber(cube, DimTypesEnum.CHANGETYPE.getNumber(), "YTD");
				boolean isExistCT01None = TemplateRangeService.isInnerPageRange(membTreeEntity, t, member.getId());
				boolean isExistYTD = TemplateRangeService.isInnerPageRange(membTreeEntity, t, ytd.getId());
				// Change type adds a name only when exactly one of EndingBalance and YTD is in
				// range. If both or neither are in range, the dimension is skipped.
				if ((isExistCT01None && isExistYTD) || (!isExistCT01None && !isExistYTD)) {
					return;
				}
				name = isExistCT01None ? member.getName() : ytd.getName();
				packMsg(msg, name);
				break;
			case "bcm_rulemembertree":
				member = MemberReader.findMemberByNumber(cube, DimTypesEnum.MULTIGAAP.getNumber(), "PRCGAAP");
				List<IDNumberTreeNode> shareNodes = member.getShareNodes();
				// The PRCGAAP member wins if it is in range. Otherwise the first of its shared
				// nodes that is in range is used, and if there are none nothing is added.
				if (TemplateRangeService.isInnerPageRange(membTreeEntity, t, member.getId())) {
					packMsg(msg, member.getName());
				} else if (CollectionUtils.isEmpty(shareNodes)) {
					return;
				} else {
					for (IDNumberTreeNode shareNode : shareNodes) {
						if (TemplateRangeService.isInnerPageRange(membTreeEntity, t, shareNode.getId())) {
							packMsg(msg, shareNode.getName());
							break;
						}
					}
				}
				break;
			case "bcm_datasortmembertree":
				// Data sort always adds the localized label for "actual".
				packMsg(msg, ResManager.loadKDString("实际", "DataCollectUtil_0", "fi-bcm-formplugin", new Object[0]));
				break;
			case "bcm_userdefinedmembertree":
				// The None member number is the dimension's short number plus "None". When that
				// member is in range, the message adds "not distinguished" with the dimension
				// name, not the member name.
				member = MemberReader.findMemberByNumber(cube, e.getDimension().getNumber(), dims.get(e.getDimension().getNumber()) + "None");
				if (TemplateRangeService.isInnerPageRange(membTreeEntity, t, member.getId())) {
					packMsg(msg, String.format(ResManager.loadKDString("不区分%s", "DataCollectUtil_1", "fi-bcm-formplugin", new Object[0]),
							e.getDimension().getName()));

				}
			}

		});

		return msg.toString();
	}

	/**
	 * Appends appMsg, putting a comma first unless msg is still empty. For example, "A" then "B"
	 * gives "A,B".
	 */
	private static void packMsg(StringBuilder msg, String appMsg) {
		if (StringUtils.isNotEmpty(msg.toString())) {
			msg.append(',');
		}
		msg.append(appMsg);
	}

	/**
	 * 批量任务提交
	 */
	public static void easyBatchExecuteDC(Map<String, Long> orgmap, Multimap<Long, Long> dataCollectRowsByOrg,
			QFBuilder qfBuilder, DynamicObject model, DynamicObject scenario, DynamicObject fy, DynamicObject period,
			boolean isReCet, boolean isSort, Multimap<Long, Long> realSelectRow) {
		// Every call gets a new global group id, so separate submissions are tracked as separate
		// groups.
		DCContext _ctx = getDcContext(dataCollectRowsByOrg, model, scenario, fy, period, isReCet, isSort, realSelectRow);
		_ctx.setGroup(GlobalIdUtil.genGlobalLongId());
		new DataCollectService(_ctx).excute();
	}

	public static ApiResponseModel easyBatchExecuteDCNew(Multimap<Long, Long> dataCollectRowsByOrg, DynamicObject model,
			DynamicObject scenario, DynamicObject fy, DynamicObject period, boolean isReCet, boolean isSort,
			Multimap<Long, Long> realSelectRow, Long group) {
		// Reads the key ids of the five view-point objects. The scenario id is read through the
		// property name "Id".
		long modelid = model.getLong("id");
		String modelNum = model.getString("number");
		long scenarioid = scenario.getLong("Id");
		long yearid = fy.getLong("id");
		long periodid = period.getLong("id");
		Multimap<Long, Long> map = dataCollectRowsByOrg;
		// Without re-collection the rows actually chosen are all the submitted rows, and any
		// realSelectRow passed in is ignored.
		if (!isReCet) {
			realSelectRow = dataCollectRowsByOrg;
		}
		if (isSort) {
			// With sorting, each org's templates are widened to include those sorted before them;
			// see checkSelect.
			map = checkSelect(dataCollectRowsByOrg, modelid, yearid, periodid);
		}
		// Runs the check on the possibly widened map. Collection runs only if the check passes,
		// and the check result is returned either way.
		ApiResponseModel result = DataCollectCheckUtils.check(modelNum, modelid, scenarioid, yearid, periodid, map);
		if (result.isSuccess()) {
			DCContext _ctx = getDcContext(map, model, scenario, fy, period, isReCet, isSort, realSelectRow);
			_ctx.setGroup(group);
			new DataCollectService(_ctx).excute();
		}
		return result;
	}

	/**
	 * For each org, adds every template ranked at or before the latest-ranked selected template in
	 * the model's template order. The result keeps distinct pairs only.
	 */
	private static HashMultimap<Long, Long> checkSelect(Multimap<Long, Long> dataCollectRowsByOrg, long modelId,
			long fyId, long periodId) {
		HashMultimap<Long, Long> org2tem = HashMultimap.create();
		List<Long> tids = new ArrayList<>();
		// The order covers all templates of the model for the given year and period. The sort
		// returns ids as strings, so they are parsed back to Long.
		DynamicObjectCollection doc = QueryServiceHelper.query("bcm_templateentity", "id",
				new QFilter[] { new QFilter("model", "=", modelId) });
		doc.forEach(t -> {
			tids.add(t.getLong("id"));
		});
		List<String> sort = TemplateSortUtil.sort(modelId, fyId, periodId, tids);
		List<Long> sortList = sort.stream().map(e -> Long.valueOf(e)).collect(Collectors.toList());
		for (Long org : dataCollectRowsByOrg.keySet()) {
			int max = -1;
			List<Long> ts = new ArrayList<Long>(16);
			for (Long t : dataCollectRowsByOrg.get(org)) {
				// lastIndexOf returns -1 for a template absent from the order. Such a template is
				// still kept but does not raise max.
				int last = sortList.lastIndexOf(t);
				if (last > max) {
					max = last;
				}
				ts.add(t);
			}
			if (max >= 0) {
				// Example: order [7,3,9,4] and the org selected 9, so max is 2 and 7, 3 and 9 are
				// added. The HashMultimap then holds {9,7,3} for the org.
				ts.addAll(sortList.subList(0, max + 1));
			}
			org2tem.putAll(org, ts);
		}
		return org2tem;

	}

	/**
	 * Copies ids and numbers of the view-point objects into a DCContext, together with the rows to
	 * collect and the sort, recollect and selected-row settings.
	 */
	private static DCContext getDcContext(Multimap<Long, Long> dataCollectRowsByOrg, DynamicObject model,
			DynamicObject scenario, DynamicObject fy, DynamicObject period, boolean isReCet, boolean isSort,
			Multimap<Long, Long> realSelectRow) {
		DCContext _ctx = new DCContext(SimpleItem.newOne(model.getLong("id"), model.getString("number")),
				SimpleItem.newOne(scenario.getLong("id"), scenario.getString("number")),
				SimpleItem.newOne(fy.getLong("id"), fy.getString("number")),
				SimpleItem.newOne(period.getLong("id"), period.getString("number")), dataCollectRowsByOrg);
		_ctx.setSort(isSort);
		_ctx.setReCollect(isReCet);
		_ctx.setRealSelectRow(realSelectRow);
		return _ctx;
	}

	/**
	 * 补充数据收集记录
	 * 
	 * @param relation
	 * @param dataCollectMap
	 * @param reports
	 * @param dataCollectRows
	 * @param model
	 * @param scenario
	 * @param fy
	 * @param period
	 */
	public static void assemDataCollectRecords(Map<Long, List<String>> relation,
			Map<String, DynamicObject> dataCollectMap, List<Long> reports, List<DataCollectRowModel> dataCollectRows,
			DynamicObject model, DynamicObject scenario, DynamicObject fy, DynamicObject period) {
		// Fills in each row's collect record with the view point and the EXCUTING status, then
		// registers it in the three collections the caller passed.
		for (DataCollectRowModel rowModel : dataCollectRows) {
			rowModel.getDataCollect().set("scenario", scenario);
			rowModel.getDataCollect().set("fy", fy);
			rowModel.getDataCollect().set("period", period);
			rowModel.getDataCollect().set("model", model);
			rowModel.getDataCollect().set("collectstatus", DataCollectRecordEnum.EXCUTING.index);
			rowModel.getDataCollect().set("modifydate", TimeServiceHelper.now());
			rowModel.getDataCollect().set("modifier", RequestContext.get().getUserId());
			// The map key joins the org number and the template id with the separator string
			// literal.
			dataCollectMap.put(rowModel.getOrgNum() + "\\|" + rowModel.getTemplateid(), rowModel.getDataCollect());
			kd.fi.bcm.business.util.DataCollectUtil.addOrgNumToMap(rowModel.getTemplateid(), rowModel.getOrgNum(),
					relation);
			// reports gets one entry per row, so a template that appears in several rows is listed
			// more than once.
			reports.add(rowModel.getTemplateid());
		}

	}

	/**
	 * 获取取数模版中有成员集成的单据
	 *
	 * @param orgId
	 * @param tmpId
	 * @param modelId
	 * @return
	 */
	public static DynamicObject[] getHasMemberIntergration(String orgId, long tmpId, long modelId) {
		// Finds the account ids linked to the template, model and org. It then loads every field
		// of the matching integration records, since the select list is built from the entity's
		// full field set.
		Set<String> acctId = IntergrationUtil.getAcctByTemplateSet(String.valueOf(tmpId), String.valueOf(modelId),
				orgId);
		QFilter filter = new QFilter("id", "in", LongUtil.toLongList(acctId));
		DynamicObject[] dcs = BusinessDataServiceHelper.load("bcm_intergration_entity",
				String.join(",", EntityMetadataCache.getDataEntityType("bcm_intergration_entity")
						.getAllFields().keySet()),
				new QFilter[] { filter });
		return dcs;
	}

	/**
	 * 更新sp同时发送sp指令刷新公式配置
	 * 
	 * @param sm
	 * @param msg
	 * @param view
	 * @param spreadKey
	 * @param json
	 */
	public static void updataFormulaValue(SpreadManager sm, DataCollectModel msg, IClientViewProxy view,
			String spreadKey, String json) {
		// Batch mode queues all value updates until startToInvoke is called at the end.
		SpreadEasyInvoker invoker = new SpreadEasyInvoker(view, spreadKey);
		invoker.setBatch(true);
		Map<String, Object> result = msg.getResult();
		Table<Integer, Integer, Object> resultCells = HashBasedTable.create();
		// The sheet's "dataunit" is a power of ten used below to scale the values written into the
		// JSON.
		int dataUnit = (Integer) sm.getBook().getSheet(0).getUserObject("dataunit");
		// Each cell whose formula text is a key in the collected results takes that value in the
		// server-side sheet and is recorded by row and column.
		sm.getBook().getSheet(0).iteratorCells(c -> {
			if (c.hasFormula() && result.get(c.getFormula()) != null) {
				c.setValue(result.get(c.getFormula()));
				resultCells.put(c.getRow(), c.getCol(), result.get(c.getFormula()));
			}
		});
		// Drops the first six characters of json, the same length as the "base64" prefix added
		// when writing back. It then decodes, decompresses and parses the rest with key order
		// preserved.
		String ssjson = new String(GZIPUtils.uncompress(Base64.getDecoder().decode(json.substring(6))));
		JSONObject obj = JSONObjectUtil.parseObjectOrder(ssjson);
		JSONObject sheets = (JSONObject) obj.get("sheets");
		// Example: a dataunit of 3 gives a divisor of 1000, so a numeric result of 1500000 is
		// written into the JSON as 1500.
		Variant powSum = new Variant(Math.pow(10, dataUnit));
		for (Map.Entry<String, Object> entry : sheets.entrySet()) {
			Object value = entry.getValue();
			if (value == null)
				continue;
			Object data = ((JSONObject) value).get("data");
			if (data == null)
				continue;
			Object datatable = ((JSONObject) data).get("dataTable");
			if (datatable == null)
				continue;
			Map<Integer, Map<Integer, Object>> resultRowMap = resultCells.rowMap();
			// The row keys are copied because removing a row's last column from the table view
			// also drops the row and would break iteration.
			Set<Integer> keyset = new HashSet<>(resultRowMap.keySet());
			for (Integer resultRow : keyset) {
				// Rows and columns in dataTable are keyed by their index as strings. Only cells
				// that are existing JSON objects get patched.
				for (Map.Entry<String, Object> row : ((JSONObject) datatable).entrySet()) {
					if (row == null || !row.getKey().equals(String.valueOf(resultRow)))
						continue;
					Map<Integer, Object> resultCVs = resultRowMap.get(resultRow);
					for (Iterator<Map.Entry<Integer, Object>> it = resultCVs.entrySet().iterator(); it.hasNext();) {
						Map.Entry<Integer, Object> resultCol = it.next();
						for (Map.Entry<String, Object> cell : ((JSONObject) row.getValue()).entrySet()) {
							if (cell == null || !cell.getKey().equals(String.valueOf(resultCol.getKey()))
								|| !(cell.getValue() instanceof JSONObject))
								continue;
							((JSONObject) cell.getValue()).put("value", resultCVs.get(resultCol.getKey()));
							Object valueData = ((JSONObject) cell.getValue()).get("value");
							if (valueData instanceof Number) {
								Variant newData = new Variant(valueData).divide(powSum);
								((JSONObject) cell.getValue()).put("value", newData.toBigDecimal());
							}
							// Removing through the row view also removes the cell from
							// resultCells. A cell written into the JSON is therefore not sent
							// again below.
							it.remove();
						}
					}
				}
			}
		}
		String pJson = JSON.toJSONString(obj);
		String s = new String(Base64.getEncoder().encode(GZIPUtils.compress(pJson)));
		// The patched JSON is compressed, Base64-encoded, prefixed with "base64" and pushed to the
		// "report" spread on the client.
		SpreadClientInvoker.invokeSetSpreadJsonMethod(view, "report", "base64" + s);
		// Only cells with no matching JSON cell are still in the table. They are sent as
		// single-cell updates with their unscaled values.
		resultCells.cellSet().forEach(c -> {
			if (c.getRowKey() == null || c.getColumnKey() == null)
				return;
			invoker.updataValue((int) c.getRowKey(), (int) c.getColumnKey(), c.getValue());
		});
		invoker.startToInvoke();
	}

	public static void calculateSheet(String cube, TemplateModel tempM, Sheet sheet, Map<DimTypesEnum, Object> numbers,
			Long orgid, DataCollectModel msg) {
		// "EC" is replaced by the org's own currency and "PC" by its parent's currency. Any other
		// currency number is used as given.
		String cur = numbers.get(DimTypesEnum.CURRENCY).toString();
		if ("EC".equals(cur)) {
			DynamicObject obj = BusinessDataServiceHelper.loadSingle(orgid,
					DimEntityNumEnum.ENTITY.getEntityNum(), "currency.number");
			cur = obj.getString("currency.number");
		}
		if ("PC".equals(cur)) {
			DynamicObject obj = BusinessDataServiceHelper.loadSingle(orgid,
					DimEntityNumEnum.ENTITY.getEntityNum(), "parent.currency.number");
			cur = obj.getString("parent.currency.number");
		}
		String orgnum = numbers.get(DimTypesEnum.ENTITY).toString();
		ICalContext ctx = new CalContext(cube, orgnum, numbers.get(DimTypesEnum.YEAR).toString(),
				numbers.get(DimTypesEnum.PERIOD).toString(), numbers.get(DimTypesEnum.SCENARIO).toString(), cur);
		// Maps each dimension short number of the cube to its full number, for the formula fix-up
		// that follows.
		Map<String, String> dimNumMap = new HashMap<>();
		QueryServiceHelper.query("bcm_dimension", "number,shortnumber,dseq,issysdimension",
				new QFBuilder().add("model.number", "=", cube).toArray())
				.forEach(e -> dimNumMap.put(e.getString("shortnumber"), e.getString("number")));
		SpecialCalLogic.fixVFormulaHandle(ctx, dimNumMap,
				SpecialCalLogic.getDim2NumberLowCase(msg, tempM.getId(), orgnum));
		// The template's account reclass setting must parse as an integer, or this line throws.
		ctx.setProperty("accountreclass", Integer.parseInt(tempM.getAccountreclass()));
		Map<String, String> errorMsg = new HashMap<>();
		Map<String, String> errorformulas = new HashMap<>();
		List<String> cellAxis = ReportCalculateHelper.calculateSheet(sheet, ctx,
				cell -> {
					if (cell.isMdDataDomain()) {
						return false;
					}
					for(String formula : notCollectFormula) {
						if(cell.getFormula().contains(formula)) {
							return false;
						}
					}
					return TempFormulaUtil.checkFormulaExits(cell.getFormula());
				});
		AtomicInteger success = new AtomicInteger();
		if (!cellAxis.isEmpty()) {
			cellAxis.forEach(axis -> {
				// Each returned axis is a cell address turned into a point. The sheet is addressed
				// by row (y) and then column (x).
				Point p = ExcelUtils.pos2Point(axis);
				Cell c = sheet.getCell(p.y, p.x);
				Object v = c.getValue();
				// A failed formula leaves an Exception as the cell value. The message and formula
				// are kept for the log and the cell is cleared, so the exception is not shown as
				// data.
				if (v instanceof Exception) {
					errorMsg.put(axis, kd.fi.bcm.business.util.DataCollectUtil.getErrorMsg((Exception) v));
					errorformulas.put(axis, c.getFormula());
					c.setValue(null);
				} else {
					success.getAndIncrement();
				}
			});
		}
		List<DynamicObject> logs = new ArrayList<>();
		if (!errorMsg.isEmpty()) {
			for (Map.Entry<String, String> err : errorMsg.entrySet()) {
				// One log per failed cell, holding the cell address, its formula, the template and
				// the org.
				DynamicObject log = DataCollectServiceHelper.getLog(msg, err.getValue());
				log.set("dims", err.getKey());
				log.set("datafrom", errorformulas.get(err.getKey()));
				log.set("template", tempM.getId());
				log.set("org", orgid);
				logs.add(log);
			}
		}
		// Save is called even when logs is empty.
		SaveServiceHelper.save(logs.toArray(new DynamicObject[0]));
		int successSum = success.get();
		int failSum = errorMsg.size();
		// msg carries running totals as "success!fail". For example, a previous "5!2" plus 3
		// successes and 1 failure here gives "8!3".
		if (StringUtils.isNotEmpty(msg.getMsg())) {
			successSum += Integer.parseInt(String.valueOf(msg.getMsg()).split("!")[0]);
			failSum += Integer.parseInt(String.valueOf(msg.getMsg()).split("!")[1]);
		}
		msg.setMsg(successSum + "!" + failSum);
	}

}
