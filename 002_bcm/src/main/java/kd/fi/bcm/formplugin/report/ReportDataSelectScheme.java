/*
 * Loads, seeds and caches the report data-selection schemes of one model, grouped by scheme type,
 * and matches them against report filters. The constructor resolves the model's report type and
 * trims the system dimensions. It then makes sure the preset schemes exist in
 * bcm_reportdata_custseting for the current applymenu value, and loads the stored rows in sequence
 * order into RDataSelectSchemes and names. Callers then read combo items, look schemes up by
 * number or by a FilterView, narrow them with filterByTemplate, or write them back with
 * SaveRDataSelectSchemes. The whole object is serialized into the page cache between requests,
 * while member rows are shared per thread through ThreadCache.
 */
package kd.fi.bcm.formplugin.report;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IPageCache;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.scheme.AbstractScheme;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.scheme.ReportDataScheme;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.ThreadCacheConstant;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.spread.common.util.StringUtil;
import kd.fi.bcm.spread.domain.view.FilterView;
import kd.fi.bcm.spread.model.DimMember;

/**
 * 预置了一些取数方案
 */
public class ReportDataSelectScheme implements Serializable {

	private static final String NUMBER = "number";
	private static final String SCHEME_TYPE = "schemetype";
	/**
	 * The scheme type every preset is stored under; getSchemeType returns the same literal, so
	 * presets, migrated custom rows and combo lookups all use this one bucket.
	 */
	public final static String latestType = "all0310";
	public final static String custom = "custom";

	/**
	 * Values written to and filtered on the applymenu field of stored rows; the type field holds
	 * one of them and picks which preset list preReportDataSelectSchemes(String) builds.
	 */
	public static final String REPORT_PREPARE = "1";
	public static final String REPORT_SEARCH = "2";
	private SchemeContext schemeContext;
	private String org;
	/**
	 * Optional scheme type filter: when empty, the constructor loads every type and lookups scan
	 * all buckets; when set, lookups use only that bucket and saving deletes only rows of that
	 * type.
	 */
	private String schemetype;
	/**
	 * Scheme number to display name, kept in the order the schemes were added.
	 */
	private Map<String, String> names = new LinkedHashMap<>(16);
	/**
	 * Control key, as built by getCtrlKey, to the member numbers allowed for that control.
	 */
	private Map<String, Set<String>> dimensionscope = new HashMap<>();
	/**
	 * Scheme type to its schemes in load order; setSeq records the list size at the moment a
	 * scheme is appended.
	 */
	private Map<String, List<AbstractScheme>> RDataSelectSchemes;
 	private String type = "1"; // 默认为报表准备
	/**
	 * True when the model's reporttype equals the CM application index; this adds the
	 * CSTE#EntityInput preset and keeps stored CSTE rows.
	 */
	private boolean isCm;

	private void initModel(SchemeContext schemeContext, String schemetype) {
		this.schemeContext = schemeContext;
		// The report type is cached in ThreadCache under a key that does not include the model id,
		// so later instances on the same thread reuse the first value loaded.
		String reporttype = (String) ThreadCache.get("ReportDataSelectScheme.rt", ()-> {
			return BusinessDataServiceHelper.loadSingle(schemeContext.getModel(),"bcm_model",
					"reporttype").getString("reporttype");
		});
		if(ApplicationTypeEnum.CM.index.equals(reporttype)){
			isCm = true;
		}
		// System dimensions outside these four, plus audit trail when the model has one, are
		// removed from the context; non-system dimensions are always kept.
		List<String> dimNums = Lists.newArrayList(DimTypesEnum.CURRENCY.getNumber(), DimTypesEnum.MULTIGAAP.getNumber(), DimTypesEnum.DATATYPE.getNumber(), DimTypesEnum.PROCESS.getNumber());
		if(MemberReader.isExistAuditTrailDimension(MemberReader.findModelNumberById(schemeContext.getModel()))){
			dimNums.add(DimTypesEnum.AUDITTRIAL.getNumber());
		}
		schemeContext.removeIf(dimension ->  dimension.isIssys() && !dimNums.contains(dimension.getNumber()) );
		this.schemetype = schemetype;
		// Created empty here; updateOldDate uses it as scratch space and clears it, and only then
		// does the constructor fill it from storage.
		RDataSelectSchemes = new HashMap<>(16);
	}

	/**
	 * Ignores both flags and always returns the latestType literal, so every caller reads the
	 * single all0310 bucket.
	 */
	public static String getSchemeType(boolean isLeaf, boolean isCvt) {
		return "all0310";
	}

	/**
	 * Appends to the list of the given type, creating it on first use; the order of calls becomes
	 * the display order.
	 */
	public void addRDataSelectScheme(String schemeType, AbstractScheme scheme) {
		if (RDataSelectSchemes.get(schemeType) == null) {
			RDataSelectSchemes.put(schemeType, new ArrayList<>(10));
		}
		RDataSelectSchemes.get(schemeType).add(scheme);
	}
	/**
	 * Builds one scheme per row: for each context dimension whose mapped field is filled on the
	 * row, the referenced member becomes the detail under that dimension number. The seq value is
	 * the bucket size before adding, so the third row of a type gets seq 2.
	 */
	public void addAllRDataSelectSchemes(DynamicObjectCollection dys){
		dys.stream().forEach(dy->{
			ReportDataScheme rps = new ReportDataScheme(getModel(), dy.getString(NUMBER), dy.getString("name"), dy.getBoolean("issys"),
					dy.getString(SCHEME_TYPE), null);
			Map<String,DynamicObject> detailMap = new HashMap<>(16);
			getDimensions().stream().filter(dimension->dy.getDynamicObject(dimension.getFieldmapped())!=null).forEach(dimension->{
				DynamicObject object =	detailMap.put(dimension.getNumber(), dy.getDynamicObject(dimension.getFieldmapped()));
			});
			rps.setSchemeDetails(detailMap);
			rps.setSeq(RDataSelectSchemes.get(dy.getString(SCHEME_TYPE))== null ? 0 : RDataSelectSchemes.get(dy.getString(SCHEME_TYPE)).size());
			addRDataSelectScheme(dy.getString(SCHEME_TYPE), rps);
		});
	 }
	 public Map<String, List<AbstractScheme>> getRDataSelectSchemes() {
		return RDataSelectSchemes;
	}

	/**
	 * Builds shortcut presets from ShortcutSelectStrategy; each pair's second value is
	 * 'process#audittrail'. Converted schemes get '#cvt' appended to the number, so 'ERpt#ATTotal'
	 * becomes 'ERpt#ATTotal#cvt', while pArr is still split from the unsuffixed value.
	 */
	private void preReportDataSelectSchemes(boolean isCvt, boolean isLeaf) {
		String schemeType = getSchemeType(isLeaf, isCvt);
		PairList<String, String> schemes = ShortcutSelectStrategy.getSelectItem(isCvt, false, false, isLeaf);
		schemes.forEach(p -> {
			String number = p.p2 + (isCvt ? "#cvt" : "");
			names.put(number, p.p1);
			String[] pArr = p.p2.split("#");
			ReportDataScheme rps = new ReportDataScheme(getModel(), number, p.p1, true, schemeType, null);
			Map<String, DynamicObject> detailMap = new HashMap<>(16);
			detailMap.put("Process",
					loadDataFromCache("bcm_processmembertree", NUMBER,pArr[0]));
			if(MemberReader.isExistAuditTrailDimension(getModel())){
				detailMap.put("AuditTrail",
						loadDataFromCache("bcm_audittrialmembertree", NUMBER,pArr[1]));
			}
			rps.setSchemeDetails(detailMap);
			rps.setSeq(RDataSelectSchemes.get(schemeType) == null ? 0 : RDataSelectSchemes.get(schemeType).size());
			addRDataSelectScheme(schemeType, rps);
		});
	}

	public void setOrg(String org) {
		this.org = org;
	}

	/**
	 * Opens for report preparation (applymenu '1') with no scheme type filter.
	 */
	public ReportDataSelectScheme(SchemeContext schemeContext) {
		this(schemeContext, null, REPORT_PREPARE);
	}

	public ReportDataSelectScheme(SchemeContext schemeContext,String type) {
		this(schemeContext, null, type);
	}

	/**
	 * Order matters: initModel must set the context before updateOldDate queries by model, and
	 * seeding must finish before the stored rows are read, so on a first run the presets just
	 * saved come back here.
	 */
	public ReportDataSelectScheme(SchemeContext schemeContext, String schemetype, String type) {
		this.type = type;
		initModel(schemeContext, schemetype);
		// 不存在配置取数方案，则预置数据
		updateOldDate();
		// Rows of this model and menu, sorted by sequence so that presets come before custom
		// schemes.
		DynamicObject[] schemes = BusinessDataServiceHelper.load("bcm_reportdata_custseting",
				"issystem,schemetype,name,number,detail.dimension,detail.dimensionmember,applymenu",
				new QFilter("model", QCP.equals, getModel()).and("applymenu","=",type).toArray(), "sequence");
		// Fills the per-thread cache of referenced member rows before the rows are turned into
		// ReportDataScheme objects.
		cacheDB(schemes);
		Arrays.stream(schemes)
				.filter(scheme -> StringUtils.isEmpty(schemetype) || schemetype.equalsIgnoreCase(scheme.getString("schemetype")))
				.forEach(scheme -> {
					String number = scheme.getString(NUMBER);
					names.put(number, scheme.getString("name"));
					ReportDataScheme rps = new ReportDataScheme(getModel(), scheme);
					addRDataSelectScheme(scheme.getString(SCHEME_TYPE), rps);
				});
	}

	/**
	 * Runs once per thread: if RDSCOBJ is already cached, this returns at once, even for a
	 * different model. Otherwise it collects member ids per dimension number from every detail row
	 * and loads each dimension's member entity in one query, restricted to this model. It caches a
	 * map of dimension number to id-keyed members.
	 */
	private void cacheDB(DynamicObject[] schemes){
		if(ThreadCache.exists(ThreadCacheConstant.RDSCOBJ)){
			return;
		}
		// HashMultimap drops duplicate ids, so a member shared by several schemes is queried once.
		Multimap<String, Long> ids = HashMultimap.create();
		for (DynamicObject sc : schemes) {
			DynamicObjectCollection schemedetailDys = sc.getDynamicObjectCollection("detail");
			for(DynamicObject detail : schemedetailDys){
				ids.put(detail.getString("dimension.number"),detail.getLong("dimensionmember"));
			}
		}
		Map<String,Map<Object, DynamicObject>> objs =new HashMap<>();
		ids.keySet().forEach(k->{
			QFilter modelqFilter =new QFilter("model", QCP.equals,getModel());
			Map<Object, DynamicObject> dy = BusinessDataServiceHelper.loadFromCache(DimEntityNumEnum.getEntieyNumByNumber(k), new QFilter[] { modelqFilter,new QFilter("id", QCP.in, ids.get(k)) });
			objs.put(k,dy);
		});
		ThreadCache.put(ThreadCacheConstant.RDSCOBJ,objs);
	}
	/**
	 * 保存当前方案
	 */
	public final void SaveRDataSelectSchemes() {
		// Every in-memory scheme is converted first. Then all rows of this model and menu,
		// narrowed to schemetype when set, are deleted before the new rows are saved, so a scheme
		// removed from the map also disappears from storage.
		List<DynamicObject> toSaveDatas = new ArrayList<>(10);
		RDataSelectSchemes.keySet().forEach(
				schemeType -> RDataSelectSchemes.get(schemeType).forEach(
						rDataSelectScheme -> toSaveDatas.add(rDataSelectScheme.toDy(schemeContext))));
		QFilter modelfilter=new QFilter("model", QCP.equals, getModel()).and("applymenu","=",type);
		if(!StringUtil.isEmptyString(schemetype)){
			modelfilter.and(SCHEME_TYPE, QCP.equals, schemetype);
		}
		//先删除，再保存
		DeleteServiceHelper.delete("bcm_reportdata_custseting", modelfilter.toArray());
		// applymenu is set on each row so that the rows land in the menu whose rows were just
		// deleted.
		toSaveDatas.forEach(dynamicObject -> dynamicObject.set("applymenu",type));
		SaveServiceHelper.save(toSaveDatas.toArray(new DynamicObject[toSaveDatas.size()]));
	}

	/**
	 * Stores the whole object, including its scheme map and context, serialized under CACHE_RDSS,
	 * so its fields must stay serializable.
	 */
	public void cacheReportDataSelectScheme(IPageCache pageCache) {
		pageCache.put(CACHE_RDSS, ObjectSerialUtil.toByteSerialized(this));
	}

	/**
	 * Returns null when nothing was cached for this page; otherwise it returns a deserialized
	 * copy, and changes to that copy have to be cached again.
	 */
	public static ReportDataSelectScheme getReportDataSelectScheme(IPageCache pageCache) {
		String cache = pageCache.get(CACHE_RDSS);
		if (StringUtil.isEmptyString(cache)) {
			return null;
		}
		return (ReportDataSelectScheme) ObjectSerialUtil.deSerializedBytes(cache);
	}

	private static final String CACHE_RDSS = "cache_rdss";

	/**
	 * Caches one member row per thread under model id + entity + property + value. For example,
	 * model 5, bcm_processmembertree, number and ERpt give the key
	 * '5bcm_processmembertreenumberERpt'. The query itself also filters by model.
	 */
	private DynamicObject loadDataFromCache(String entity,String property,Object value){
		return (DynamicObject)ThreadCache.get(getModel()+entity+property+value,()->{
			QFilter modelqFilter =new QFilter("model", QCP.equals,getModel());
			return BusinessDataServiceHelper.loadSingleFromCache(entity, new QFilter[] { modelqFilter,new QFilter(property, QCP.in, value) });
		});
	}
	/**
	 * @param isCvt  是否折算
	 * @param isleaf 是否为父子公司取数
	 */
	public List<ComboItem> getComboItems(boolean isCvt, boolean isleaf) {
		List<ComboItem> comboItems = new ArrayList<>(10);
		String schemeType = getSchemeType(isleaf, isCvt);
		RDataSelectSchemes.get(schemeType).forEach(RDataSelectScheme -> {
			comboItems.add(new ComboItem(new LocaleString(RDataSelectScheme.getName()), RDataSelectScheme.getNumber()));
		});
		return comboItems;
	}

	/**
	 * When isleaf is true, schemes whose Process member is CSTE are left out; non-leaf calls keep
	 * every scheme of the bucket. The result is empty when the bucket is absent.
	 */
	public List<ComboItem> getComboItems(boolean isCvt, boolean isleaf, boolean isDC) {
		// 叶子节点不显示业务流程为CSTE的方案
		List<ComboItem> comboItems = new ArrayList<>(10);
		String schemeType = getSchemeType(isleaf, isCvt);
		if (isDC && RDataSelectSchemes.get("dc") == null && RDataSelectSchemes.get(schemeType) == null)
			return comboItems;
		if (RDataSelectSchemes.get(schemeType) != null) {
			RDataSelectSchemes.get(schemeType).forEach(RDataSelectScheme -> {
				boolean isContainsProcess = RDataSelectScheme.getSchemeDetails().containsKey(SysDimensionEnum.Process.getNumber());
				// A scheme with no Process detail counts as not CSTE and is always kept.
				boolean isContainsCSTE = isContainsProcess ?
						"CSTE".equals(((DynamicObject) RDataSelectScheme.getSchemeDetails().get(SysDimensionEnum.Process.getNumber())).get(NUMBER)) :false;
				if(!isleaf || !isContainsProcess || !isContainsCSTE) {
					comboItems.add(new ComboItem(new LocaleString(RDataSelectScheme.getName()), RDataSelectScheme.getNumber()));
				}
			});
		}
		return comboItems;
	}

	/**
	 * Process member numbers whose schemes may be exported; the list is public, static and
	 * mutable, so a change affects every instance.
	 */
	public static List<String> exportBPs = Lists.newArrayList("Rpt","IRpt","RAdj","ERpt","EIRpt","ERAdj","SRPT","DIF");

	/**
	 * 导出方案：只保留业务流程在exportBPs中的方案
	 */
	public List<ComboItem> getExportComboItems() {
		// Walks all buckets. A scheme is kept when its Process member is in exportBPs or when it
		// has no Process detail; for example, CSTE#EntityInput is dropped and IRpt#TraDif is kept.
		List<ComboItem> comboItems = new ArrayList<>(10);
		List<AbstractScheme> rs=new ArrayList(10);
		for(Map.Entry<String, List<AbstractScheme>> listEntry :RDataSelectSchemes.entrySet() ){
			rs.addAll(listEntry.getValue());
		}
		if(!rs.isEmpty()){
			rs.forEach(r->{
				for(Object o : r.getSchemeDetails().entrySet()){
					if(((String)((Map.Entry<?, ?>) o).getKey()).equals(DimTypesEnum.PROCESS.getNumber())) {
						if (!exportBPs.contains(((DynamicObject)((Map.Entry<?, ?>) o).getValue()).getString(NUMBER))){
							// This return ends only the current lambda call and skips the scheme;
							// the break below stops the detail scan and falls through to add it.
							return;
						}else{
							break;
						}
					}
				}
				comboItems.add(new ComboItem(new LocaleString(r.getName()), r.getNumber()));
			});
		}
		return comboItems;
	}
	/**
	 * 根据方案找数据
	 */
	public Map<String, DynamicObject> searchSchemeByNumber(String number) {
		// With schemetype set, only that bucket is searched, and findFirst().get() throws
		// NoSuchElementException when no number matches instead of returning null like the full
		// scan below.
		if ( StringUtils.isNotEmpty(this.schemetype)) {
			return RDataSelectSchemes.get(this.schemetype).stream()
					.filter(p -> p.getNumber().equalsIgnoreCase(number)).findFirst().get().getSchemeDetails();
		}
		// Numbers are compared ignoring case, and the first match in map iteration order wins.
		for (Entry<String, List<AbstractScheme>> schemeType : RDataSelectSchemes.entrySet()) {
			for (AbstractScheme rds : schemeType.getValue()) {
				if (rds.getNumber().equalsIgnoreCase(number)) {
					return rds.getSchemeDetails();
				}
			}
		}
		return null;
	}

	public Map<String, String> getNames() {
		return this.names;
	}

	public void setDimensinScope(String ctrlKey, Set<String> range) {
		dimensionscope.put(ctrlKey, range);
	}

	public Set<String> getDimensionscope(String ctrlkey) {
		return dimensionscope.get(ctrlkey);
	}

	public List<Dimension> getDimensions() {
		return schemeContext.getDimensions();
	}

	public final long getModel() {
		return schemeContext.getModel();
	}
	/**
	 * User-defined dimensions share one entity, so the lowercased dimension number is appended to
	 * tell them apart. If 'UD1' maps to bcm_userdefinedmembertree, the key is
	 * 'bcm_userdefinedmembertree_ud1'; any other dimension just gets its entity number.
	 */
	public static String getCtrlKey(String dimNumber) {
		String entity = DimEntityNumEnum.getEntieyNumByNumber(dimNumber);
		return "bcm_userdefinedmembertree".equalsIgnoreCase(entity) ? entity + "_" + dimNumber.toLowerCase(
				Locale.ENGLISH) : entity;
	}

	/**
	 * Removes from rdss, in place, every scheme whose detail members fall outside the template's
	 * viewpoint, page members and page properties, or are members the user has no permission on.
	 */
	public static void filterByTemplate(TemplateModel model, ReportDataSelectScheme rdss) {
		HashMultimap<String, String> scopeMap = HashMultimap.create();
		// Viewpoint entries add their single member; page members and page property members are
		// expanded by their range scope through MembRangeItem, with the last flag true for
		// properties.
		model.getViewPointDimensionEntries().forEach(v -> scopeMap.put(v.getDimension().getNumber(), v.getMember().getNumber()));
		model.getPageDimensionEntries().forEach(p ->
			p.getMembers().forEach(m ->
				new MembRangeItem(p.getDimension().getMemberEntityNumber(), m.getId(), m.getNumber(), RangeEnum.getRangeByVal(m.getScope()), false, model.getModelId())
					.matchItems(c -> scopeMap.put(p.getDimension().getNumber(), c.getNumber()))
			)
		);
		model.getPagePropEntries().forEach(p ->
				p.getAllMembProperties().forEach(m ->
						new MembRangeItem(p.getDimension().getMemberEntityNumber(), m.getId(), m.getNumber(), RangeEnum.getRangeByVal(m.getScope()), true, model.getModelId())
								.matchItems(c -> scopeMap.put(p.getDimension().getNumber(), c.getNumber()))));

		//去除无权限的成员
		Map<String, Set<String>> delMap = new HashMap<>(16);
		// Unpermitted members are gathered first and removed afterwards because removing through
		// scopeMap.get changes the multimap, and emptying a set drops its key. A dimension whose
		// members are all unpermitted therefore vanishes, and every scheme using it fails the
		// containsKey test below.
		for(String key: scopeMap.keySet()){
			Set<String> noPermMemberNums = MemberPermHelper.getNoPermMemberNums(key, rdss.getModel());
			delMap.put(key, noPermMemberNums);
		}

		for(Entry<String, Set<String>> entry : delMap.entrySet()){
			scopeMap.get(entry.getKey()).removeAll(entry.getValue());
		}

		for (String key : rdss.getRDataSelectSchemes().keySet()) {
			List<AbstractScheme> scs = rdss.getRDataSelectSchemes().get(key);
			// Index loop with i-- after each removal, so the element shifted into slot i is
			// checked next; removing index 2 of 5 rechecks index 2.
			for (int i = 0; i < scs.size(); i++) {
				AbstractScheme sc = scs.get(i);
				boolean inScope = true;
				// A scheme passes only when every detail dimension is in scope. A null detail
				// member passes as long as its dimension is present, and a scheme with no details
				// always passes.
				for (Object dim : sc.getSchemeDetails().keySet()) {
					String dimnum = dim.toString();
					if (!scopeMap.containsKey(dimnum)) {
						inScope = false;
						break;
					}
					DynamicObject object = (DynamicObject) sc.getSchemeDetails().get(dimnum);
					if (object != null && !scopeMap.get(dimnum).contains(object.getString(NUMBER))) {
						inScope = false;
						break;
					}
				}
				if (!inScope) {
					scs.remove(sc);
					i--;
				}
			}
		}

	}
	/**
	 * Builds the eight fixed presets under latestType. Each pair value is 'process#audittrail', so
	 * 'ERAdj#CWP' gives process ERAdj and audit trail CWP; currency is always DC, and audit trail
	 * is set only when the model has that dimension.
	 */
	private void preReportDataSelectSchemes() {
		PairList<String, String> schemes = new PairList();
		schemes.addPair(ResManager.loadKDString("默认币报表","ReportDataSelectScheme_1","fi-bcm-formplugin"), "EIRpt#EntityInput");
		schemes.addPair(ResManager.loadKDString("默认币表式调整","ReportDataSelectScheme_2","fi-bcm-formplugin"), "ERAdj#CWP");
		schemes.addPair(ResManager.loadKDString("默认币调整数","ReportDataSelectScheme_3","fi-bcm-formplugin"), "ERAdj#ADJE");
		schemes.addPair(ResManager.loadKDString("默认币报表(调整后)","ReportDataSelectScheme_4","fi-bcm-formplugin"), "ERpt#ATTotal");
		schemes.addPair(ResManager.loadKDString("折算币报表","ReportDataSelectScheme_5","fi-bcm-formplugin"), "IRpt#EntityInput");
		schemes.addPair(ResManager.loadKDString("报表折算差","ReportDataSelectScheme_6","fi-bcm-formplugin"), "IRpt#TraDif");
		schemes.addPair(ResManager.loadKDString("折算币报表调整","ReportDataSelectScheme_7","fi-bcm-formplugin"), "RAdj#ADJE");
		schemes.addPair(ResManager.loadKDString("折算币报表(调整后)","ReportDataSelectScheme_8","fi-bcm-formplugin"), "Rpt#ATTotal");

		schemes.forEach(p -> {
			String number = p.p2;
			names.put(number, p.p1);
			String[] pArr = p.p2.split("#");
			ReportDataScheme rps = new ReportDataScheme(getModel(), number, p.p1, true, latestType, null);
			Map<String, DynamicObject> detailMap = new HashMap<>(16);
			detailMap.put(DimTypesEnum.PROCESS.getNumber(), loadDataFromCache("bcm_processmembertree", NUMBER,pArr[0]));
			if(MemberReader.isExistAuditTrailDimension(MemberReader.findModelNumberById(getModel()))){
				detailMap.put(DimTypesEnum.AUDITTRIAL.getNumber(), loadDataFromCache("bcm_audittrialmembertree", NUMBER,pArr[1]));
			}
			detailMap.put(DimTypesEnum.CURRENCY.getNumber(), loadDataFromCache("bcm_currencymembertree","number","DC"));
			rps.setSchemeDetails(detailMap);
			rps.setSeq(RDataSelectSchemes.get(latestType) == null ? 0 : RDataSelectSchemes.get(latestType).size());
			addRDataSelectScheme(latestType, rps);
		});
	}

	/**
	 * The preset list depends on the menu. '1' starts with EIRpt#EntityInput; '2' starts with
	 * ERpt#ATTotal and ends with SRPT#ATTotal; CSTE#EntityInput is added only for CM models. Any
	 * other value gets just the four translated-currency presets. Seq follows this order, so for
	 * '1' on a non-CM model IRpt#EntityInput gets seq 4.
	 */
	private void preReportDataSelectSchemes(String type) {
		PairList<String, String> schemes = new PairList();
		if ("1".equals(type)) {
			schemes.addPair(ResManager.loadKDString("默认币报表", "ReportDataSelectScheme_1", "fi-bcm-formplugin"), "EIRpt#EntityInput");
			schemes.addPair(ResManager.loadKDString("默认币表式调整", "ReportDataSelectScheme_2", "fi-bcm-formplugin"), "ERAdj#CWP");
			if(isCm) schemes.addPair(ResManager.loadKDString("默认币合并录入", "ReportDataSelectScheme_10", "fi-bcm-formplugin"), "CSTE#EntityInput");
			schemes.addPair(ResManager.loadKDString("默认币调整数", "ReportDataSelectScheme_3", "fi-bcm-formplugin"), "ERAdj#ADJE");
			schemes.addPair(ResManager.loadKDString("默认币报表(调整后)", "ReportDataSelectScheme_4", "fi-bcm-formplugin"), "ERpt#ATTotal");
		} else if ("2".equals(type)) {
			schemes.addPair(ResManager.loadKDString("默认币报表(调整后)", "ReportDataSelectScheme_4", "fi-bcm-formplugin"), "ERpt#ATTotal");
			schemes.addPair(ResManager.loadKDString("默认币报表", "ReportDataSelectScheme_1", "fi-bcm-formplugin"), "EIRpt#EntityInput");
			schemes.addPair(ResManager.loadKDString("默认币表式调整", "ReportDataSelectScheme_2", "fi-bcm-formplugin"), "ERAdj#CWP");
			if(isCm) schemes.addPair(ResManager.loadKDString("默认币合并录入", "ReportDataSelectScheme_10", "fi-bcm-formplugin"), "CSTE#EntityInput");
			schemes.addPair(ResManager.loadKDString("默认币调整数", "ReportDataSelectScheme_3", "fi-bcm-formplugin"), "ERAdj#ADJE");
		}
		schemes.addPair(ResManager.loadKDString("折算币报表", "ReportDataSelectScheme_5", "fi-bcm-formplugin"), "IRpt#EntityInput");
		schemes.addPair(ResManager.loadKDString("报表折算差", "ReportDataSelectScheme_6", "fi-bcm-formplugin"), "IRpt#TraDif");
		schemes.addPair(ResManager.loadKDString("折算币报表调整", "ReportDataSelectScheme_7", "fi-bcm-formplugin"), "RAdj#ADJE");
		schemes.addPair(ResManager.loadKDString("折算币报表(调整后)", "ReportDataSelectScheme_8", "fi-bcm-formplugin"), "Rpt#ATTotal");
		if ("2".equals(type)) {
			schemes.addPair(ResManager.loadKDString("抵销前报表汇总数", "ReportDataSelectScheme_9", "fi-bcm-formplugin"), "SRPT#ATTotal");
		}
		schemes.forEach(p -> {
			String number = p.p2;
			names.put(number, p.p1);
			String[] pArr = p.p2.split("#");
			ReportDataScheme rps = new ReportDataScheme(getModel(), number, p.p1, true, latestType, null);
			Map<String, DynamicObject> detailMap = new HashMap<>(16);
			// Unlike the fixed list above, the audit-trail detail is filled here without checking
			// whether the model has that dimension.
			detailMap.put(DimTypesEnum.PROCESS.getNumber(), loadDataFromCache("bcm_processmembertree", NUMBER,pArr[0]));
			detailMap.put(DimTypesEnum.AUDITTRIAL.getNumber(), loadDataFromCache("bcm_audittrialmembertree", NUMBER,pArr[1]));
			detailMap.put(DimTypesEnum.CURRENCY.getNumber(), loadDataFromCache("bcm_currencymembertree","number","DC"));
			rps.setSchemeDetails(detailMap);
			rps.setSeq(RDataSelectSchemes.get(latestType) == null ? 0 : RDataSelectSchemes.get(latestType).size());
			addRDataSelectScheme(latestType, rps);
		});
	}
	/**
	 * Seeds presets once per model and menu. If any all0310 row exists, it only runs the IRpt#ADJE
	 * rename and, for non-CM models, deletes CSTE#EntityInput rows, then returns.
	 */
	private void updateOldDate(){
		QFilter newType=new QFilter("model", QCP.equals, getModel()).and(new QFilter(SCHEME_TYPE,QCP.equals,latestType)).and("applymenu","=",type);
		boolean exit = QueryServiceHelper.exists("bcm_reportdata_custseting", newType.toArray());

		if(exit){
			updateIRptAdje(newType);
			if(!isCm) {
				// This delete filters by model and number only, so it covers rows of every menu.
				DeleteServiceHelper.delete("bcm_reportdata_custseting", new QFilter[]{new QFilter("model", QCP.equals, getModel()), new QFilter(NUMBER, QCP.equals, "CSTE#EntityInput")});
			}
			return;
		}
		// The map is cleared before and after building the presets, so the constructor's later
		// load starts empty.
		RDataSelectSchemes.clear();
		preReportDataSelectSchemes(type);
		List<DynamicObject> toSaveDatas = new ArrayList<>(10);
		RDataSelectSchemes.keySet().forEach(
				schemeType -> RDataSelectSchemes.get(schemeType).forEach(
						rDataSelectScheme -> toSaveDatas.add(rDataSelectScheme.toDy(schemeContext))));
		//删除预置，增加预置
		QFilter modelfilter=new QFilter("model", QCP.equals, getModel()).and(new QFilter("issystem",QCP.equals,"1").and("applymenu","=",type));
		DeleteServiceHelper.delete("bcm_reportdata_custseting", modelfilter.toArray());
		toSaveDatas.forEach(dyo->dyo.set("applymenu",type));
		SaveServiceHelper.save(toSaveDatas.toArray(new DynamicObject[toSaveDatas.size()]));
		//自定义方案的顺序排在预置方案之后
		QFilter customfilter=new QFilter("model", QCP.equals, getModel()).and(new QFilter("issystem",QCP.equals,"0").and("applymenu","=",type));
		// Custom rows are moved to all0310 and renumbered after the presets; with nine presets
		// saved, they get sequences 9, 10 and onward.
		int seq = toSaveDatas.size();
		DynamicObject[] olds = BusinessDataServiceHelper.load("bcm_reportdata_custseting", "schemetype,sequence,applymenu", customfilter.toArray());
		if (olds != null) {
			for (DynamicObject obj : olds) {
				obj.set("schemetype", latestType);
				obj.set("applymenu",type);
				obj.set("sequence", seq++);
			}
			SaveServiceHelper.save(olds);
		}
		RDataSelectSchemes.clear();
	}

	/**
	 * Adds a condition on the localized preset name to the caller's filter itself. When the
	 * matching row still has number IRpt#ADJE, it is renamed RAdj#ADJE and its Process detail is
	 * pointed at the RAdj process member, in line with the current preset list.
	 */
	private void updateIRptAdje(QFilter newType){
		newType.and(new QFilter("name","=",ResManager.loadKDString("折算币报表调整","ReportDataSelectScheme_7","fi-bcm-formplugin")));
		String number = "RAdj#ADJE";
		DynamicObject object = BusinessDataServiceHelper.loadSingle("bcm_reportdata_custseting","id,name,number,detail.dimension,detail.dimensionmember", newType.toArray());
		if(object!=null && object.getString(NUMBER).equals("IRpt#ADJE")){
			object.set(NUMBER, number);
			DynamicObjectCollection detail = object.getDynamicObjectCollection("detail");
			detail.forEach(dynamicObject -> {
				DynamicObject dimension = dynamicObject.getDynamicObject("dimension");
				if(dimension != null && DimTypesEnum.PROCESS.getNumber().equals(dimension.getString(NUMBER))) {
					dynamicObject.set("dimensionmember", MemberReader.findProcessMemberByNum(MemberReader.findModelNumberById(getModel()), "RAdj").getId());
				}
			});
			SaveServiceHelper.update(object);
		}
	}
	/**
	 * 用户填写的参数匹配选择方案
	 */
	public AbstractScheme searchSchemeByFilter(long orgId, FilterView filter) {
		// Same lookup shape as searchSchemeByNumber: with schemetype set, get throws
		// NoSuchElementException when nothing matches; otherwise it returns the first matching
		// scheme in map order, or null.
		if (StringUtils.isNotEmpty(this.schemetype)) {
			return RDataSelectSchemes.get(this.schemetype).stream()
					.filter(p -> matchScheme(orgId, filter, p)).findFirst().get();
		}
		for (Entry<String, List<AbstractScheme>> schemeType : RDataSelectSchemes.entrySet()) {
			for (AbstractScheme rds : schemeType.getValue()) {
				if (matchScheme(orgId, filter, rds)) {
					return rds;
				}
			}
		}
		return null;
	}

	/**
	 * Collects member numbers per dimension from the page and viewpoint domains, adding each
	 * DimMember's original number as an alias, then requires every detail member number to be
	 * among them. A scheme ERpt#ATTotal with currency DC matches a filter of ERpt, ATTotal and a
	 * currency that checkIsDC extends with DC. A scheme with empty details matches any filter.
	 */
	private boolean matchScheme(long orgId, FilterView filter, AbstractScheme scheme) {
		Multimap<String, String> dim2Mem = HashMultimap.create();
		filter.getPageDomain().getAllMembers().forEach(m -> {
			dim2Mem.put(m.getDimension().getNumber(), m.getNumber());
			if(m instanceof DimMember && ((DimMember)m).getOriNumber() != null){
				dim2Mem.put(m.getDimension().getNumber(), ((DimMember)m).getOriNumber());
			}
		});
		filter.getViewPointDomain().getAllMembers().forEach(m -> {
			dim2Mem.put(m.getDimension().getNumber(), m.getNumber());
			if(m instanceof DimMember && ((DimMember)m).getOriNumber() != null){
				dim2Mem.put(m.getDimension().getNumber(), ((DimMember)m).getOriNumber());
			}
		});
		//币种与组织在该流程下的本位币一致时，同时按DC匹配
		checkIsDC(scheme.getModel(), orgId, dim2Mem);
		boolean isMatch = true;
		for (Object dim : scheme.getSchemeDetails().keySet()) {
			String dimnum = dim.toString();
			if (!dim2Mem.containsKey(dimnum)) {
				isMatch = false;
				break;
			}

			DynamicObject object = (DynamicObject) scheme.getSchemeDetails().get(dimnum);
			if (!dim2Mem.get(dimnum).contains(object.getString(NUMBER))) {
				isMatch = false;
				break;
			}
			//比较存储维度和pagefilter里的成员列表
		}
		return isMatch;
	}
	/**
	 * Acts only when both Process and Currency are present. For each process member it takes the
	 * p2 value of transOrgAndCurbyOrgId for DC, and if that value is already among the filter's
	 * currencies, it adds DC as an extra currency.
	 */
	private void checkIsDC(long modelId, long orgId, Multimap<String, String> dim2Mem) {
		if(dim2Mem.containsKey(DimTypesEnum.PROCESS.getNumber()) && dim2Mem.containsKey(DimTypesEnum.CURRENCY.getNumber())) {
			dim2Mem.get(DimTypesEnum.PROCESS.getNumber()).forEach(p->{
				String cu = TransMemberUtil.transOrgAndCurbyOrgId(modelId,orgId,p,"DC",0L,0L).p2;
				if(dim2Mem.get(DimTypesEnum.CURRENCY.getNumber()).contains(cu)) {
					dim2Mem.put(DimTypesEnum.CURRENCY.getNumber(),"DC");
				}
			});
		}
	}
}
