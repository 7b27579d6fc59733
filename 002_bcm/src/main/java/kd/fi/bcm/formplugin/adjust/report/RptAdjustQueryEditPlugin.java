/*
 * Builds the edit form for a report adjustment query plan. At creation it reads the model's
 * dimensions, adds one text field per dimension to a fieldset panel, and fills those fields with
 * default members. The defaults come from a saved plan, from data-trace parameters, or from values
 * the opening form passed in. For each field, the page cache holds the chosen members under the
 * field key as a JSON list of id/scope/number/name/pid maps, "f7MapCacheKey" holds a
 * Base64-serialized map from field key to the expanded member ids, and "mustInput" holds the
 * required scenario/year/period fields that currently have a value. Clicking a field opens a modal
 * member selector, or the hidden audit-trail or process base-data picker, and closedCallBack or
 * propertyChanged then rewrites the display text and both caches. Because the fields are created
 * at runtime, initialize rebinds them on every request from the "f7MapFields" list.
 */
package kd.fi.bcm.formplugin.adjust.report;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.ContainerAp;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FieldsetPanelAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.page.model.TextEditElement;
import kd.fi.bcm.business.serviceHelper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.business.util.CreateCommonFieldUtil;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.AdjustTypeEnum;
import kd.fi.bcm.common.enums.DetailTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.util.AdjustModelUtil;

import org.apache.poi.util.StringUtil;

/**
 * Uses helpers inherited from AbstractRptAdjustQueryPlugin (getModelId, getFormCustomParam,
 * initSingleMemberF7, actionRefresh and others) that this class does not define.
 */
public class RptAdjustQueryEditPlugin extends AbstractRptAdjustQueryPlugin{
	
	/**
	 * onGetControl, click, propertyChanged and closedCallBack treat a key as a dynamic dimension
	 * field only when it starts with this prefix.
	 */
	private static final String f7KeyPrefix = "bcm_";
	
	/**
	 * Dimension numbers read from the "f7Cache" parameter when a plan is added. The map lookup
	 * uses these exact spellings, while sugarF7Key lowercases them to find the field key.
	 */
	private static final List<String> defaultF7Number = Collections.unmodifiableList(Arrays.asList("scenario","year","period","Process"));
	
	/**
	 * Entity-name parts of field keys (the result of unpackEntityNumber) whose fields are
	 * required; only these keys are ever written to the "mustInput" set.
	 */
	private static final Set<String> mustDimNumber = Collections.unmodifiableSet(Sets.newHashSet("bcm_scenemembertree",
			"bcm_fymembertree","bcm_periodmembertree"));
	
	public static final String OPENTYPE_EDIT = "EDIT";
	public static final String OPENTYPE_ADDNEW = "ADDNEW";
	/**
	 * Clicking a field whose key contains this prefix opens the internal-company selector in a
	 * fixed, larger inline size.
	 */
	private static final String KEY_ICMEMBERTREE_INTERNALCOMPANY = "bcm_icmembertree_internalcompany";
	private static final String SEPARATOR_1 = " | ";
	private static final String SEPARATOR_2 = "@";
	/**
	 * Joins the year numbers and period ids that onGetControl caches for the entity selector.
	 */
	private static final char SEPARATOR_3 = ',';
	

	/**
	 * Runs on every request, so the runtime-added dimension fields are re-bound before any event
	 * touches them. The header "entity" field is registered as a single-member F7 of type NOLEAF.
	 */
	@Override
	public void initialize() {
		super.initialize();
		bindCtrlMapping();
		Map<String, SingleF7TypeEnum> map = new HashMap<>(16);
		asMapF7toType(Collections.singletonList("entity"), SingleF7TypeEnum.NOLEAF, map);
		initSingleMemberF7(map);
		// The "isCollapse" flag makes the panel collapse only on the first request, so later
		// requests leave the panel in whatever state the user set.
		String isCollapse = getPageCache().get("isCollapse");
		if(isCollapse == null) {
			Container container = (Container) getView().getControl("flexpanelap3");
			container.setCollapse(true);
			getPageCache().put("isCollapse", "true");
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// The model id is cached as a string; click reads it back to look up the dimension name
		// for the selector caption.
		if(getView().getFormShowParameter().getCustomParam("model")!=null) {
			getPageCache().put("KEY_MODEL_ID", getView().getFormShowParameter().getCustomParam("model").toString());
		}
		
		// Order matters here. setDefaultValue seeds empty caches for new plans. initPageViewPanel
		// then builds the fields and stores "f7KeyList" and "f7MapFields". bindCtrlMapping, called
		// afterwards, binds those new keys in this same request before the default loaders set
		// values on them.
		setDefaultValue();
		setEnable();
		initPageViewPanel();
		bindCtrlMapping();
		ComboEdit ce= getControl("bussnesstype");
		// The business-type combo is filled and then cleared, so no type starts selected;
		// updateProcessByBT does nothing while the value is empty.
		AdjustModelUtil.setBusinessType(this.getModel(),ce,getModelId(),false,true,null,false);
		getModel().setValue("bussnesstype",null);
		// A data-trace open forces audited status, fills the fields from the trace parameters and
		// refreshes immediately. Every other open takes its defaults from the plan or from the
		// caller's parameters.
		if(getView().getFormShowParameter().getCustomParam("datatrace") !=null ) {
			getModel().setValue("status", RptAdjustStatusEnum.AUDIT.status());
			initDefaultMemberFromDataTrace();
			actionRefresh();
		}else {
			initDefaultMemberFromModel();
		}
	}
	
	/**
	 * Fills each dimension field from the form's custom parameters, which are keyed by dimension
	 * number (for example "entity", "entityScope", "entityName"). It also writes the per-key JSON
	 * list, the expanded-id map and the required-key set.
	 */
	private void initDefaultMemberFromDataTrace() {
		
		Map<String, Set<Long>> f7mapcache = new HashMap<>(16);
		Map<String,List<Long>> f7data = new LinkedHashMap<>(16);
		List<String> f7keys = SerializationUtils.fromJsonString(getPageCache().get("f7KeyList"),List.class);
		Map<String,List<Map<String,String>>> f7datas = new HashMap<>(16);
		String processNum="";
		// Callers with sourceFrom "excel" pass member ids as strings and no display names, so both
		// the ids and the names are resolved here. Other callers pass Long ids and ready-made
		// names.
		boolean fromExcel = "excel".equals(getView().getFormShowParameter().getCustomParam("sourceFrom"));
		if(fromExcel) {
			processNum = MemberReader.findMemberById(getModelId(), DimEntityNumEnum.getEntieyNumByNumber("process"), LongUtil.toLong((String)getView().getFormShowParameter().getCustomParam("process"))).getNumber();
		}else {
			processNum = MemberReader.findProcessMemberById( getCurModelNumber(), (Long)getView().getFormShowParameter().getCustomParam("process")).getNumber();
		}
		// The dimension number is the segment between the last two underscores, e.g.
		// "bcm_entitymembertree_entity_4" → "bcm_entitymembertree_entity" → "entity". Keys without
		// a matching custom parameter are left untouched.
		for(String f7Key: f7keys) {
			String dimNumber = f7Key.substring(0,f7Key.lastIndexOf('_'));
			dimNumber=dimNumber.substring(dimNumber.lastIndexOf('_')+1);
		
			if(getView().getFormShowParameter().getCustomParam(dimNumber)!=null)
			{
				String scope = (String)getView().getFormShowParameter().getCustomParam(dimNumber+"Scope");
				String showName = (String)getView().getFormShowParameter().getCustomParam(dimNumber+"Name");
				long memId=0;
				//如果是excel调过来的数据，需要根据成员ID查询名称
				if(fromExcel) {
					memId = LongUtil.toLong((String)getView().getFormShowParameter().getCustomParam(dimNumber));
					// The member entity is the key up to the underscore before the dimension
					// number, e.g. "bcm_entitymembertree_entity_4" → "bcm_entitymembertree".
					showName = MemberReader.findMemberById(getModelId(), f7Key.substring(0,f7Key.lastIndexOf(dimNumber)-1), memId).getName();
				}else {
					memId= (long)getView().getFormShowParameter().getCustomParam(dimNumber);
				}
				// Under a process that OrgRelaProcessMembPool marks as related, a non-leaf entity
				// whose parent is not the root "Entity" gets its scope forced to VALUE_50.
				if("Entity".equalsIgnoreCase(dimNumber) && OrgRelaProcessMembPool.isRelaProcess(processNum)) {
					IDNumberTreeNode tree= MemberReader.findEntityMemberById(MemberReader.findModelNumberById(getModelId()), memId);
					if(tree!=null && !tree.isLeaf() && !tree.getParent().getNumber().equals("Entity")) {
							scope= RangeEnum.VALUE_50.getValue()+"";
					}
				}
				// An empty scope or VALUE_10 means a single member with no suffix. Any other scope
				// appends "的" plus the range name to the shown name and expands the ids through
				// queryMemberDetails.
				boolean isValidScope = StringUtils.isNotEmpty(scope)&& !scope.equals(RangeEnum.VALUE_10.getValue()+"");
				if(isValidScope)
					showName = String.format("%1$s%2$s%3$s", showName , ResManager.loadKDString("的","RptAdjustQueryEditPlugin_0","fi-bcm-formplugin",  new Object[0]) 
							                 , RangeEnum.getRangeByVal(Integer.parseInt(scope)).getName()); 
				f7data.computeIfAbsent(f7Key, e -> new ArrayList<Long>(10)).add(memId);
				
				buildF7SaveData(f7Key, queryMemberById(DimEntityNumEnum.getEntieyNumByNumber(dimNumber), memId), f7datas, scope, 0);
				Set<Long> memids = new HashSet<>(16);memids.add(memId);
				// For the process dimension, a "specialAdjt" parameter swaps the ids for the
				// ADJ/DADJ members, and process "RAdj" swaps them for RAdj/ERAdj. In every case
				// where the id set is non-empty, the shown name is rebuilt as the ";"-joined names
				// of those ids.
				if("process".equalsIgnoreCase(dimNumber)) {
					if(getView().getFormShowParameter().getCustomParam("specialAdjt")!=null) {
						memids = getTranslateProcess(dimNumber,new String[] {"ADJ","DADJ"});
					}else if("RAdj".equals(processNum)) {
						memids = getTranslateProcess(dimNumber, new String[] {"RAdj","ERAdj"});
					}
					if(!memids.isEmpty()) {
						Object[] memberNameArr = memids.stream().map(e -> MemberReader.findProcessMemberById( getCurModelNumber(), e).getName()).toArray();
						showName = StringUtil.join(";", memberNameArr);
					}
				}else {
					if(isValidScope)
						memids = queryMemberDetails(DimEntityNumEnum.getEntieyNumByNumber(dimNumber), String.valueOf(getModelId())
								, 0, memId, Integer.parseInt(scope));
				}
				f7mapcache.put(f7Key, memids);
				this.getModel().setValue(f7Key, showName);
				this.getView().updateView(f7Key);	
				// Each key's JSON list is cached as soon as it is built, so a key without a
				// parameter keeps whatever was cached before.
				this.getPageCache().put(f7Key, SerializationUtils.toJsonString(f7datas.get(f7Key)));
			}
		}
		// The expanded-id map is replaced as a whole, so it holds only the keys that had trace
		// parameters.
		this.cacheMustInputF7Key(f7data);
        this.getPageCache().put("f7MapCacheKey", SerializationUtils.serializeToBase64(f7mapcache));
        setMergeEntity();
	}
	/**
	 * Runs only when the processNumber parameter is ADJ, CADJ or CCADJ and a consolidation scheme
	 * is set. It finds the entity member matching entityNumber within that scheme and queries its
	 * parent by long number.
	 */
	private void setMergeEntity() {
		
		DynamicObject scheme = (DynamicObject) this.getModel().getValue("cslscheme");
		String processNumber = (String) this.getFormCustomParam("processNumber");
		if (("ADJ".equalsIgnoreCase(processNumber)||"CADJ".equalsIgnoreCase(processNumber)||"CCADJ".equalsIgnoreCase(processNumber)) && scheme != null) {
			
			QFilter pFilter = new QFilter("model", QCP.equals, this.getModelId());
			pFilter.and("number", QCP.in, this.getFormCustomParam("entityNumber"));
			pFilter.and("cslscheme", QCP.equals, scheme.getLong("id"));
			
			DynamicObject entity = QueryServiceHelper.queryOne("bcm_entitymembertree", "id,number,longnumber", new QFilter[] {pFilter});
			if(entity != null) {
				QFilter pFilter2 = new QFilter("model", QCP.equals, this.getModelId());
				
				String longNumber = entity.getString("longnumber");
		        // Drops the last "!" segment to get the parent's long number, e.g. "A!B!C" →
		        // "A!B".
		        longNumber = longNumber.substring(0,longNumber.lastIndexOf("!"));
		        
		        pFilter2.and("longnumber", QCP.equals, longNumber);
				QueryServiceHelper.queryOne("bcm_entitymembertree", "id,number", new QFilter[] {pFilter2}); 
			}
		}
	}

	/**
	 * Returns the ids of members whose number is in the given list and that also pass
	 * setProcessDefaultFilter, so a listed number outside that filter yields no id.
	 */
	private Set<Long> getTranslateProcess(String dimNum,String[] number) {
		Set<Long> set  = new HashSet<>(16);
		QFilter  qFilter = setProcessDefaultFilter();
		qFilter.and("number", QCP.in, number);
		DynamicObjectCollection col = QueryServiceHelper.query(DimEntityNumEnum.getEntieyNumByNumber(dimNum)
				,"id,name,number,isleaf"
				, new QFilter[]{qFilter});
		for(DynamicObject obj:col) {
			set.add(obj.getLong("id"));
		}
		return set;
	}

	/**
	 * After the defaults are cached, rebuilds each field's display text from its cached JSON list,
	 * then applies the adjustment-type process preset.
	 */
	private void initDefaultMemberFromModel() {// init F7 data
		
		Map<String,List<Long>> f7data = buildDefaultF7Data();
	
		if(f7data.size()<1) //return if no f7 data
			return;
		String key = null;
		for(Iterator<String> it=f7data.keySet().iterator();it.hasNext();){
			key = it.next();
			if(this.getPageCache().get(key) !=null) {
				List<Map<String,String>> list = SerializationUtils.fromJsonString(this.getPageCache().get(key),List.class);
				StringBuilder sb = new StringBuilder();
				for(Map<String,String> map:list) {
					buildPageViewShowName(sb, map.get("name"),Integer.parseInt(map.get("scope")));
				}
				// buildPageViewShowName ends every entry with ",", so the last character is cut,
				// e.g. "A,B," → "A,B".
				this.getModel().setValue(key, sb.substring(0,sb.length()-1));
				this.getView().updateView(key);	
			}
		}
		setDefaultProcessValue();
	}

	/**
	 * Collects the default members for each field key, either from a saved plan (EDIT) or from the
	 * caller's parameters (add). It caches the JSON lists, the expanded-id map and the required
	 * keys, and returns key → selected member ids in insertion order.
	 */
	private Map<String,List<Long>> buildDefaultF7Data() {
		Map<String,List<Long>> f7data = new LinkedHashMap<>(16);
		
		List<String> f7keys = SerializationUtils.fromJsonString(this.getPageCache().get("f7KeyList"),List.class);
		Map<String, Set<Long>> f7mapcache = new HashMap<>(16);
		Map<String,List<Map<String,String>>> f7datas = new HashMap<>(16);
		// EDIT opens load the plan named by "pkId" together with its member entries, copy the
		// header fields, and remember pkId in the page cache.
		if(OPENTYPE_EDIT.equals(getView().getFormShowParameter().getCustomParam("pageopentype"))) {//查询预设编辑过来带入的数据
			String selectProperties = getHeadSelector()+"commembentry,commembentry.comdimension,commembentry.comdimension.membermodel,commembentry.comdimension.number,commembentry.commembid,commembentry.range,commembentry.pid,commembentry.commonfield" ;
			DynamicObject plan = BusinessDataServiceHelper.loadSingle(getFormCustomParam("pkId"), "bcm_rptadjustqueryplan", selectProperties);
			getPageCache().put("pkId",getFormCustomParam("pkId")+"");
			String modelid=String.valueOf(getModelId());
			setHeadData(plan);
			for(DynamicObject dd :plan.getDynamicObjectCollection("commembentry")) {
				DynamicObject dimension = dd.getDynamicObject("comdimension");
				String memberModel = dimension.getString("membermodel");
				String dimNumebr = dimension.getString("number");
				String commonfields = dd.getString("commonfield");
				// Maps the dimension number to its field key through the cached key list; the key
				// is null if no field contains that number.
				String key = sugarF7Key(dimNumebr,f7keys);
				long pid = dd.getLong("pid");
				Long mid= dd.getLong("commembid");
				int range = dd.getInt("range");
				Set<Long> mids = f7mapcache.get(key);
				// Entries with a common-field expression get their ids from CreateCommonFieldUtil.
				// Other entries expand member, range and pid through queryMemberDetails, and an
				// entry whose expansion throws KDBizException is skipped completely: no display,
				// no ids, no JSON item.
				boolean flag = StringUtils.isNotEmpty(commonfields);
				Set<Long> set;
				if(flag) {
					set = queryCommonFieldDetails(memberModel, commonfields);
				}else {
					try {
						set = queryMemberDetails(memberModel, modelid, pid, mid, range);
					} catch (KDBizException e) {
						continue;
					}
				}
				// Several entries for one dimension merge into a single id set under the same key.
				if(mids==null) {
					f7mapcache.put(key, set);
				}else {
					mids.addAll(set);
				}
				f7data.computeIfAbsent(key, e -> new ArrayList<Long>(10)).add(mid);
				// Range entries store one JSON item each; a non-zero pid makes queryMemberById
				// read the member from bcm_definedpropertyvalue. Common-field entries store one
				// item per ";"-separated field instead.
				if(!flag)
					buildF7SaveData(key, queryMemberById(memberModel, mid, pid), f7datas,String.valueOf(range),pid);
				else
					for (String str : commonfields.split(";")) {
					 CreateCommonFieldUtil.buildF7SaveData(memberModel, str, f7datas, key);
				}
			}
			
		}else {//新增的情况
			// Add opens take their values from "f7Cache" (a JSON map keyed by dimension number)
			// and from "orgRange" (a serialized set of entity ids).
			String opentype = (String) getFormCustomParam("opentype");
			String orgCahce = (String)getFormCustomParam("orgRange");
			Map<String,Object> f7KeyMap = null;
				if(StringUtils.isNotEmpty(opentype)||getFormCustomParam("f7Cache")!=null)
					f7KeyMap = SerializationUtils.fromJsonString((String)getFormCustomParam("f7Cache"), Map.class);
				if(StringUtils.isNotEmpty(orgCahce)) {
					// Only a single organisation is used. A leaf fills the Entity field with scope
					// "10", while a non-leaf goes to the header "entity" field. In both cases the
					// Currency field is filled from the currency member whose number equals the
					// organisation's currency.number.
					Set<Long> orgSet = (Set<Long>) ObjectSerialUtil.deSerializedBytes(orgCahce);
					Map<Object,DynamicObject> orgMap= BusinessDataServiceHelper.loadFromCache("bcm_entitymembertree"
							, "isleaf,id,number,name,currency.number", new QFilter("id", QCP.in, orgSet).toArray());
					if(orgMap.size() ==1) {
						DynamicObject orgDy= orgMap.values().iterator().next();
						if(orgDy.getBoolean("isleaf")) {
							String key = sugarF7Key("Entity",f7keys);
							f7data.computeIfAbsent(key, e -> new ArrayList<>(10)).add(orgDy.getLong("id"));
							buildF7SaveData(key, orgDy, f7datas,"10" , 0);
							f7mapcache.put(key, orgSet);
						}else {
							getModel().setValue("entity", orgDy);
						}
						QFilter qf = new QFilter("model", QCP.equals, getModelId());
						qf.and("number", "=", orgDy.getString("currency.number"));
						DynamicObject curr= BusinessDataServiceHelper.loadSingleFromCache("bcm_currencymembertree", "id,number,name", qf.toArray());
						String key = sugarF7Key("Currency",f7keys);
						if(curr!=null) {
							f7data.computeIfAbsent(key, e -> new ArrayList<>(10)).add(curr.getLong("id"));
							this.buildF7SaveData(key, curr, f7datas, "10", 0);
							f7mapcache.put(key, Sets.newHashSet(curr.getLong("id")));
						}
					}
				}
				
				// Scenario, year, period and process each take one member id from f7Cache with
				// scope "10"; a dimension missing from the map is skipped.
				if(f7KeyMap!=null) {
					for(String dimNumebr : defaultF7Number) {
						String key = sugarF7Key(dimNumebr, f7keys);
						Set<Long> memids = new HashSet<>(16);
						if(f7KeyMap.get(dimNumebr)==null)
							continue;
						f7data.computeIfAbsent(key, e -> new ArrayList<>(10)).add(LongUtil.toLong(String.valueOf(f7KeyMap.get(dimNumebr))));
						buildF7SaveData(key, queryMemberById(unpackEntityNumber(key), f7KeyMap.get(dimNumebr)), f7datas,"10" , 0);
						memids.add(Long.valueOf(String.valueOf(f7KeyMap.get(dimNumebr))));
						f7mapcache.put(key, memids);
					}
				}
				this.getModel().setValue("journaltype", getFormCustomParam("journaltype"));
		}
		// Writes each key's JSON list to the page cache, where the display rebuild, onGetControl
		// and later edits read it.
		for(Iterator<Map.Entry<String, List<Map<String, String>>>> it=f7datas.entrySet().iterator();it.hasNext();) {
    		Map.Entry<String, List<Map<String, String>>> entry = it.next();
    		String key = entry.getKey();
    		this.getPageCache().put(key, SerializationUtils.toJsonString(entry.getValue()));
    	}
		
		this.getPageCache().put("f7MapCacheKey", SerializationUtils.serializeToBase64(f7mapcache));
		this.cacheMustInputF7Key(f7data);
		// updateProcessByBT can overwrite the process defaults set above when a business type is
		// already set.
		bussnessTypeControl(this.getModel());
		updateProcessByBT();//检查流程的默认情况
		return f7data;
	}
	/***
	 * 业务类型控制
	 */
	private void bussnessTypeControl(IDataModel dataModel) {
		getView().setEnable(true, "bussnesstype");
		
	}

	/**
	 * Only opens that carry an "opentype" parameter get the process field preset from the
	 * adjustment type's member numbers.
	 */
	private void setDefaultProcessValue() {
		
		String opentype = (String) getFormCustomParam("opentype");
		if(StringUtils.isEmpty(opentype))
			return ;

		List<String> f7keys = SerializationUtils.fromJsonString(this.getPageCache().get("f7KeyList"),List.class);
		DynamicObjectCollection doc = getPresetMemberDoc4Process();
		if(doc!=null) {
			String key = sugarF7Key(DimEntityNumEnum.PROCESS.getNumber(),f7keys);
			updateProcessValue(key, doc);
		}
	}
	/**
	 * Replaces the process field completely. Every member is stored with scope VALUE_10, its ids
	 * overwrite this key in the expanded-id map, and the display drops the trailing comma. It
	 * expects "f7MapCacheKey" to be cached already, which buildDefaultF7Data or setDefaultValue
	 * has done before any caller reaches here.
	 */
	private void updateProcessValue(String key, DynamicObjectCollection doc) {
		List<Map<String,String>> list = new ArrayList<>(doc.size());
		Long[] ids = new Long[doc.size()];
		StringBuilder sb = new StringBuilder();
		for(int i=0;i<doc.size();i++) {
			ids[i] = doc.get(i).getLong("id");
			Map<String,String> map = new HashMap<>(16);
			map.put("id",doc.get(i).get("id").toString());
			map.put("scope", String.valueOf(RangeEnum.VALUE_10.getValue()));
			map.put("number", doc.get(i).get("number").toString());
			map.put("name", doc.get(i).get("name").toString());
			buildPageViewShowName(sb, doc.get(i).get("name").toString(), RangeEnum.VALUE_10.getValue());
			list.add(map);
		}
		this.getPageCache().put(key, SerializationUtils.toJsonString(list));
		
		// The id map is deserialized, changed and serialized back; every edit of this cache
		// follows the same read-modify-write pattern.
		Map<String, Set<Long>> f7map = (Map<String, Set<Long>>) SerializationUtils.deSerializeFromBase64(getPageCache().get("f7MapCacheKey"));
        f7map.put(key, new HashSet<Long>(Arrays.asList(ids)));
        getPageCache().put("f7MapCacheKey", SerializationUtils.serializeToBase64(f7map));
        
		this.getModel().setValue(key, sb.substring(0,sb.length()-1));
		this.getView().updateView(key);
	}
	
	@SuppressWarnings("unchecked")
	private DynamicObjectCollection getPresetMemberDoc4Process() {
			Object openType= this.getFormCustomParam("opentype");
			if(openType==null)
				return null;
			QFilter filter1 = new QFilter("model",QCP.equals,getModelId());
			AdjustTypeEnum type= AdjustTypeEnum.getAdjustTypeByVal(openType.toString());
			
			QFilter filter2 = new QFilter("number",QCP.in,type.getNumbers());
			QFilter[] filters = { filter1, filter2 };
			DynamicObjectCollection doc = QueryServiceHelper.query("bcm_processmembertree",
						"id,name,number,parent,storagetype", filters);
			return doc;
		}
	
	/**
	 * Adds one JSON item (id, scope, number, name, pid) to the key's list; a null member adds
	 * nothing, and pid 0 is stored as an empty string.
	 */
	private void buildF7SaveData(String key, DynamicObject member, Map<String, List<Map<String, String>>> f7datas
		,String range,long pid) {						

		if(member ==null)
			return;

		Map<String,String> map = new HashMap<>(16);
		map.put("id",member.getString("id"));
		map.put("scope", range);
		map.put("number", member.getString("number"));
		map.put("name", member.getString("name"));
		map.put("pid", pid==0?"":String.valueOf(pid));
		f7datas.computeIfAbsent(key, e -> new ArrayList<Map<String,String>>(10)).add(map);
	}

	/**
	 * LongUtil.toLong lets callers pass the id as a String, Long or other object.
	 */
	private DynamicObject queryMemberById(String entityName, Object id) {

		QFilter filter = new QFilter("id", QCP.equals, LongUtil.toLong(id));
		return QueryServiceHelper.queryOne(entityName, "id,number,name", new QFilter[]{filter});
	}
	
	/**
	 * pid 0 means an ordinary dimension member. Any other pid looks the id up in
	 * bcm_definedpropertyvalue, for entries made by a defined-property range.
	 */
	private DynamicObject queryMemberById(String entityName, Object id,long pid) {
		if(pid==0)
			return queryMemberById(entityName, id);

		QFilter filter = new QFilter("id", QCP.equals, id);
		return QueryServiceHelper.queryOne("bcm_definedpropertyvalue", "id,number,name", new QFilter[]{filter});
		
	}
	/**
	 * Ends with a comma because buildDefaultF7Data appends the entry fields directly after it.
	 */
	private String getHeadSelector() {
		return "name,number,applyscope,description,model,status,journaltype,modifier,modifytime,creator,createtime,bussnesstype,entity,";
	}
	/**
	 * Copies the loaded plan's header onto the form; name and description are copied as locale
	 * strings so every language is kept.
	 */
	private void setHeadData(DynamicObject dyob) {
		this.getModel().setValue("name", dyob.getLocaleString("name"));
		this.getModel().setValue("number", dyob.getString("number"));
		this.getModel().setValue("applyscope", dyob.getString("applyscope"));
		this.getModel().setValue("description", dyob.getLocaleString("description"));
		this.getModel().setValue("model", dyob.getDynamicObject("model"));
		this.getModel().setValue("status", dyob.get("status"));
		this.getModel().setValue("journaltype", dyob.get("journaltype"));
		this.getModel().setValue("creator", dyob.get("creator"));
		this.getModel().setValue("createtime", dyob.get("createtime"));
		this.getModel().setValue("bussnesstype", dyob.get("bussnesstype"));
		this.getModel().setValue("entity", dyob.get("entity"));
	}
	
	// if the key must be set
	private void cacheMustInputF7Key(Map<String,List<Long>> f7data) {
		Set<String> f7keymust = f7data.keySet().stream().filter(e->mustDimNumber.contains(unpackEntityNumber(e))).collect(Collectors.toSet());
		this.getPageCache().put("mustInput", SerializationUtils.toJsonString(f7keymust));
		
	}
	
	
	/**
	 * Every dynamic field key gets a click-listening, draggable TextEdit, so clicks reach click()
	 * here. Before the entity field is served, the year and period fields must already have cached
	 * selections.
	 */
	@Override
	public void onGetControl(OnGetControlArgs e) {
		super.onGetControl(e);
		String ctrlKey = e.getKey();
		if(ctrlKey.startsWith(f7KeyPrefix)) {
			if(ctrlKey.startsWith("bcm_entitymembertree_entity")) {
				// 记录 yearNum（财年编码）和 periodId（期间ID）
				Map<String,String> tmp = new  HashMap<>(16);
				DataEntityPropertyCollection props = getModel().getDataEntityType().getProperties();
				// The year field is found by property-name prefix. Its cached numbers are joined
				// with SEPARATOR_3, e.g. items numbered "Y1" and "Y2" give "Y1,Y2", and the
				// trailing separator is removed.
				Optional<IDataEntityProperty> opyear =props.stream().filter(item->item.getName().startsWith("bcm_fymembertree_year")).findFirst();
				String fymember = opyear.isPresent()?opyear.get().getName():"";
				if(getPageCache().get(fymember) == null) {
					throw new KDBizException(ResManager.loadKDString("请先选择财年。","RptAdjustQueryEditPlugin_1","fi-bcm-formplugin", new Object[0]));
				}else
				{
					List<Map<String,String>> list = (List<Map<String,String>>)SerializationUtils.fromJsonString(getPageCache().get(fymember),List.class);
					if(list.size()<=0)
						throw new KDBizException(ResManager.loadKDString("请先选择财年。","RptAdjustQueryEditPlugin_1","fi-bcm-formplugin", new Object[0]));
					StringBuilder yearNum = new StringBuilder();
					list.forEach(y->yearNum.append(y.get("number")).append(SEPARATOR_3));
					tmp.put("yearNum", yearNum.toString().substring(0,yearNum.length()-1));
				}
				// Period works the same way but collects member ids instead of numbers; an empty
				// or missing list throws the same kind of error.
				Optional<IDataEntityProperty> opPeriod =props.stream().filter(item->item.getName().startsWith("bcm_periodmembertree_period")).findFirst();
				String period = opPeriod.isPresent()?opPeriod.get().getName():"";
				if(getPageCache().get(period) == null) {
					throw new KDBizException(ResManager.loadKDString("请先选择期间","RptAdjustQueryEditPlugin_2","fi-bcm-formplugin", new Object[0]));
				}else
				{
					List<Map<String,String>> list = (List<Map<String,String>>)SerializationUtils.fromJsonString(getPageCache().get(period),List.class);
					if(list.size()<=0)
						throw new KDBizException(ResManager.loadKDString("请先选择期间","RptAdjustQueryEditPlugin_2","fi-bcm-formplugin", new Object[0]));
					StringBuilder periodId = new StringBuilder();
					list.forEach(p->periodId.append(p.get("id")).append(SEPARATOR_3));
					tmp.put("periodId", periodId.toString().substring(0,periodId.length()-1));
				}

				// Stores both "yearNum" and "periodId" in one call.
				getPageCache().put(tmp);
			}
			TextEdit edit = new TextEdit();
			edit.setKey(ctrlKey);
			edit.setModel(getModel());
			edit.setView(getView());
			edit.setDraggable(true);
			edit.setDroppable(true);
			edit.addClickListener(this);
			e.setControl(edit);
			
			// Refreshes the cached model id every time a dynamic control is built, so click always
			// finds it.
			getPageCache().put("KEY_MODEL_ID",String.valueOf(getModelId()));
		}
	}
	
	/**
	 * Gives this form its own clone of the entity type instead of the shared original; a failed
	 * clone is rethrown unchecked.
	 */
	@Override
	public void getEntityType(GetEntityTypeEventArgs e) {
		
		try {
			e.setNewEntityType(e.getOriginalEntityType().clone());
		}catch(CloneNotSupportedException ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * The audit-trail and process checks must come before the prefix check, because those dynamic
	 * keys also start with "bcm_". Those two fields open hidden multi-base-data pickers, and their
	 * key is remembered so propertyChanged knows which field to fill.
	 */
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String key = ((Control)evt.getSource()).getKey();
		if(key.contains("_audittrail_")) {
			MulBasedataEdit ed= this.getControl("audittrail");
			setAuditTrailDefaultFilter(ed);
			this.getPageCache().put("audkey", key);
			ed.click();
		}else if(key.contains("_process_")) {
			
			MulBasedataEdit ed = this.getControl("process");
			ed.setQFilter(setProcessDefaultFilter());
			this.getPageCache().put("prokey",key);
			ed.click();
		}else if(key.startsWith(f7KeyPrefix)) {
			FormShowParameter para = null;
			para = new FormShowParameter();
			if(!key.contains("bcm_icmembertree")) {
				para.setFormId("bcm_multiplememberf7_adj");
			}else {
				para.setFormId("bcm_mulmemberf7_tem_ic");
			}
			para.getOpenStyle().setShowType(ShowType.Modal);
			Map<String,Object> params = new HashMap<>(16);
			// The dimension's sequence number is the text after the last underscore, e.g.
			// "bcm_entitymembertree_entity_4" → 4. It is passed as "dimension" and used to look up
			// the caption name.
			int paramvalue=0;paramvalue=Integer.parseInt(key.substring(key.lastIndexOf('_')+1,key.length()));
			params.put("dimension",paramvalue+"");
			params.put("sign",key);
			// When the header entity is set, the selector also gets "opentype" adjust,elim.
			if(this.getModel().getValue("entity")!=null) {
				params.put("opentype","adjust,elim");
			}
			para.setCustomParams(params);
			if(key.contains(KEY_ICMEMBERTREE_INTERNALCOMPANY)) {//内部交易时，界面大小特殊处理
                StyleCss inlineStyleCss = new StyleCss();
                inlineStyleCss.setHeight("730");
                inlineStyleCss.setWidth("1380");
                para.getOpenStyle().setInlineStyleCss(inlineStyleCss);
            }
			IPageCache pageCache = this.getView() .getService(IPageCache.class);
			String modelId = pageCache.get("KEY_MODEL_ID");
			para.setCaption(String.format("%1$s - %2$s",QueryDimensionServiceHelper.getDimByDseq(paramvalue, modelId).getString("name"),
					ResManager.loadKDString("成员选择", "RptAdjustQueryEditPlugin_3", "fi-bcm-formplugin", new Object[0])));
			// The field key is the callback action id, so closedCallBack knows which field the
			// selection belongs to.
			CloseCallBack closeCallBack = new CloseCallBack(this, key);
	        para.setCloseCallBack(closeCallBack);
			this.getView() .showForm(para);
		}
	}
	
	/**
	 * Builds "model = current AND (number in DADJ, DEJE OR leaf below CCTotal)". The CCTotal
	 * subtree is added only when exactly one CCTotal member exists, matched by the long-number
	 * prefix "<CCTotal longnumber>!".
	 */
	private QFilter setProcessDefaultFilter() {
		QFilter modelFilter = new QFilter("model",QCP.equals,getModelId());

		QFilter spFilter = new QFilter("number",QCP.in,new String[]{ "DADJ","DEJE"});
		
		QFilter ccTotalFilter = new QFilter("model", QCP.equals, getModelId());
		ccTotalFilter.and("number", "=", "CCTotal");
		
		DynamicObjectCollection realCol = QueryServiceHelper.query(
				"bcm_processmembertree", "id,number,longnumber",
				new QFilter[] { ccTotalFilter });
		if(realCol.size()==1) {
			//筛选出CCTotal底下的叶子节点
			QFilter adjFilter = new QFilter("model", QCP.equals, getModelId());
			adjFilter.and("isleaf", "=", "1");
			adjFilter.and("longnumber", QCP.like, realCol.get(0).getString("longnumber")+"!%");
			spFilter.or(adjFilter);
		}
		return modelFilter.and(spFilter);
	}
	
	/**
	 * For dynamic fields, only String values are handled. An empty string clears the field's JSON
	 * list, drops its ids and removes it from "mustInput" for required dimensions. A non-empty
	 * string on a required field adds it back to "mustInput".
	 */
	@Override
    public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String key = e.getProperty().getName();
		if(key.startsWith(f7KeyPrefix)) {
			if(e.getChangeSet()[0].getNewValue() instanceof String) {
				if(StringUtils.isEmpty((String)e.getChangeSet()[0].getNewValue())) {
					getPageCache().put(key, null);
					Map<String,Set<Long>>f7mapcache=(Map<String, Set<Long>>) SerializationUtils.deSerializeFromBase64(getPageCache().get("f7MapCacheKey"));
					f7mapcache.remove(key);
					getPageCache().put("f7MapCacheKey",SerializationUtils.serializeToBase64(f7mapcache));
					if(mustDimNumber.contains(unpackEntityNumber(key)))
						delMustInputF7Key(key, false);
					return;
				}else if(mustDimNumber.contains(unpackEntityNumber(key)))				
					delMustInputF7Key(key,true);
			}
		} else if("audittrail".equals(key)||"process".equals(key)) {
			Set<Long> ids = new HashSet<>(16);
			String realkey = getPageCache().get("audkey");
			if("process".equals(key)) {
				realkey = getPageCache().get("prokey");
			}
			DynamicObjectCollection doc = (DynamicObjectCollection) e.getChangeSet()[0].getNewValue();
		    StringBuilder sb = new StringBuilder();
		    if(doc != null && doc.size() > 0) {
			    	List<Map<String,String>> list = new ArrayList<>(10);
			    	    for(DynamicObject obj : doc) {
			    	    	String name = obj.getDynamicObject("fbasedataid").getString("name");
			    	    	sb.append(name).append(';');
			    	    	
			    	    	DynamicObject mem1 = obj.getDynamicObject("fbasedataid");
			    	    	Map<String,String> map = new HashMap<>(16);
			    	    	map.put("id", mem1.getString("id"));
			    	    	map.put("scope", "10");
			    	    	map.put("number", mem1.getString("number"));
			    	    	map.put("name", mem1.getString("name"));
			    	    	map.put("pid", "");
			    	    	list.add(map);
			    	    	
			    	    	ids.add(mem1.getLong("id"));
			    	    }
			    	    // Removes the final ";" separator from the display text.
			    	    sb = new StringBuilder(sb.substring(0,sb.length()-1));
			    	    this.getPageCache().put(realkey, SerializationUtils.toJsonString(list));
			    	    
			    	    Map<String,Set<Long>>f7map=(Map<String, Set<Long>>) SerializationUtils.deSerializeFromBase64(getPageCache().get("f7MapCacheKey"));
			    	    f7map.put(realkey, ids);
			            getPageCache().put("f7MapCacheKey", SerializationUtils.serializeToBase64(f7map));
		    }else {
		    		this.getPageCache().put(realkey, null);
		    		Map<String,Set<Long>>f7mapcache=(Map<String, Set<Long>>) SerializationUtils.deSerializeFromBase64(getPageCache().get("f7MapCacheKey"));
					f7mapcache.remove(realkey);
					getPageCache().put("f7MapCacheKey",SerializationUtils.serializeToBase64(f7mapcache));
		    }
		    this.getModel().setValue(realkey,sb.toString());
		} else if("bussnesstype".equals(key)) {
			updateProcessByBT();//业务类型变化也需要改变流程的值
		}
	}
	
	/**
	 * When any business type is selected, the process field is replaced with all of this model's
	 * process members that have datasource "3". The query depends only on the model, not on which
	 * type was chosen.
	 */
	private void updateProcessByBT() {
		String bussnesstype = (String)this.getModel().getValue("bussnesstype");//非空控制
		if(StringUtils.isNotEmpty(bussnesstype)) {
			QFilter filter1 = new QFilter("model",QCP.equals,getModelId());
			QFilter filter2 = new QFilter("datasource",QCP.in,"3");
			QFilter[] filters = { filter1, filter2 };
			DynamicObjectCollection doc = QueryServiceHelper.query("bcm_processmembertree",
						"id,name,number,parent,storagetype", filters);
			if(doc.size()>0) {
				List<String> f7keys = SerializationUtils.fromJsonString(getPageCache().get("f7KeyList"),List.class);
				String _key = sugarF7Key(DimEntityNumEnum.PROCESS.getNumber(),f7keys);
				updateProcessValue(_key, doc);
			}
		}
	}

	/**
	 * Adds the key to the cached "mustInput" set when isAdd is true, otherwise removes it.
	 */
	private void delMustInputF7Key(String key,boolean isAdd) {
		Set<String> mustInputF7Key = SerializationUtils.fromJsonString(this.getPageCache().get("mustInput"), Set.class);

		if(isAdd)
			mustInputF7Key.add(key);
		else
			mustInputF7Key.remove(key);
		this.getPageCache().put("mustInput", SerializationUtils.toJsonString(mustInputF7Key));
	}

	/**
	 * Expands a member and a range into member ids. pid 0 uses the ordinary dimension-range query,
	 * and any other pid uses the defined-property range query.
	 */
	private Set<Long> queryMemberDetails(String entity, String modelid, long pid, long mid, int range) {
		Set<Long> set = new HashSet<>(16);
		if(pid==0) {
			set.addAll(QueryMemberDetailsHelper.queryMemberIdsByRange(entity, mid, range, modelid, DetailTypeEnum.OTHERS));
		}else {
		
			set.addAll(QueryMemberDetailsHelper.getMemberIdsByDefinedRange(entity, mid, range, modelid, DetailTypeEnum.OTHERS));
		}
		return set;
	}
	
	/**
	 * Returns null for an empty expression; buildDefaultF7Data calls it only with a non-empty one.
	 */
	private Set<Long> queryCommonFieldDetails(String entity, String commonField) {
		if(StringUtils.isNotEmpty(commonField)) {
			return CreateCommonFieldUtil.analysisCommonFiled(entity, commonField, getModelId());
		}
		return null;
	}
	
	/**
	 * The action id is the field key set in click. A null result leaves the field unchanged. An
	 * empty result clears the display text and removes the field's JSON list.
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		String key = evt.getActionId();//控件的key
		String actionId = evt.getActionId();
		if(key.startsWith(f7KeyPrefix)){
			Object returnData = evt.getReturnData();
			if(returnData == null)
				return;
			if(ObjectUtils.isEmpty(returnData)) {
				this.getModel().setValue(actionId, null);
				this.getPageCache().remove(key);
				return;
			}
				
			DynamicObjectCollection  doc = (DynamicObjectCollection) evt.getReturnData();
			if(doc!=null) {
				Set<Long> ids = new HashSet<>(16);
				String entitynum = unpackEntityNumber(key);
				StringBuilder sb = new StringBuilder();
				List<Map<String,String>> list = new ArrayList<>(doc.size());
				// Selector rows are read by position: 2 number, 3 name, 4 id, 5 scope, 6 pid.
				for(int i=0;i<doc.size();i++) {
					Map<String,String> map = new HashMap<>(16);
					map.put("id",doc.get(i).get(4).toString());
					map.put("scope", doc.get(i).get(5).toString());
					map.put("number", doc.get(i).get(2).toString());
					map.put("name", doc.get(i).get(3).toString());
					map.put("pid", doc.get(i).get(6).toString());
					buildPageViewShowName(sb, doc.get(i).get(3).toString(), doc.get(i).getInt(5));
					
					// A blank or missing pid becomes 0, which chooses the ordinary range
					// expansion.
					long pid= map.get("pid")==null?0:StringUtils.isEmpty(map.get("pid").trim())?0:Long.parseLong(map.get("pid").trim());
					// Choosing the ADJT member expands to the ADJ and DADJ process ids instead of
					// its own range.
					if("ADJT".equalsIgnoreCase(doc.get(i).get(2).toString()))
					{
						ids.addAll(getTranslateProcess("process", new String[] {"ADJ","DADJ"}));
					}else
					    ids.addAll(queryMemberDetails(entitynum, String.valueOf(getModelId()), pid, Long.parseLong(map.get("id")), Integer.parseInt(map.get("scope"))));
					list.add(map);
				}
				this.getModel().setValue(actionId, sb.toString());
				this.getPageCache().put(actionId, SerializationUtils.toJsonString(list));
				
				// Replaces the ids under this key with the union of every selected member's
				// expansion.
				Map<String, Set<Long>> f7map = (Map<String, Set<Long>>) SerializationUtils.deSerializeFromBase64(getPageCache().get("f7MapCacheKey"));
		        f7map.put(key, ids);
		        getPageCache().put("f7MapCacheKey", SerializationUtils.serializeToBase64(f7map));
			}
		}
	}
	/**
	 * Adds one display entry followed by ",". For example, "Org1" with VALUE_10 gives "Org1,", and
	 * any other range gives "Org1" + "的" + range name + ",".
	 */
	private void buildPageViewShowName(StringBuilder sb,String name,int val) {
				
		if(RangeEnum.getRangeByVal(val)==RangeEnum.VALUE_10) {
		sb.append(name).append(',');
		}else {
			sb.append(name)
			  .append(ResManager.loadKDString("的","RptAdjustQueryEditPlugin_0","fi-bcm-formplugin",  new Object[0]))
			  .append(RangeEnum.getRangeByVal(val).getName()).append(',');
		}
	}
	/**
	 * Restricts the audit-trail picker to leaf members of the current model with datasource "3".
	 */
	private void setAuditTrailDefaultFilter(BasedataEdit ed) {
		QFilter filter1 = new QFilter("model",QCP.equals,getModelId());
		filter1.and("isleaf",QCP.equals,"1");
		filter1.and("datasource",QCP.equals,"3");//审计追踪
		ed.setQFilter(filter1);
	}
	
    
    /**
     * Returns the model's dimensions ordered by dseq, which fixes the order of the fields and of
     * "f7KeyList".
     */
    private DynamicObjectCollection getAllDimension() {
    	QFilter filter = new QFilter("model",QCP.equals,getModelId());
        return QueryServiceHelper.query("bcm_dimension", "id,name,number,membermodel,dseq", new QFilter[] {filter},"dseq");
    }
    
    /**
     * Puts scenario, year and period in slots 0–2 whatever their dseq, and places the remaining
     * dimensions from slot 3 on in query order. The array length equals the number of dimensions.
     */
    private DynamicObject[] sortDynaCollection(DynamicObjectCollection coll) {
    	DynamicObject[] darrays = new DynamicObject[coll.size()];
    	Iterator<DynamicObject> iter= coll.iterator();
    	int index =3;
    	while(iter.hasNext()) {
    		DynamicObject dd = iter.next();
    		switch(dd.getString("number").toLowerCase(Locale.ENGLISH)) {
     		case "scenario":	
     			darrays[0] = dd;
     			break;
 			case "year":
 				darrays[1] = dd;
 				break;
 			case "period":
 				darrays[2] = dd;
 				break;
     		default:
     			darrays[index++] = dd;
     		}
    	}
    	return darrays;
    }
    
    /**
     * Reads the ";"-joined "f7MapFields" list and the runtime form and entity metadata. It then
     * hands each field key that is not yet a property of the main entity type to
     * TextEditElement.addTextFieldToMainEntity.
     */
    private void bindCtrlMapping() {
    	String f7MapFields = this.getPageCache().get("f7MapFields");
    	if(StringUtils.isEmpty(f7MapFields))
    		return;
    	String[] fields = f7MapFields.split(";");
    	MainEntityType mainEntityType = this.getModel().getDataEntityType();
    	FormMetadata formMeta = (FormMetadata) MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber(mainEntityType.getName(), kd.bos.metadata.dao.MetaCategory.Form),kd.bos.metadata.dao.MetaCategory.Form);
    	EntityMetadata entityMeta = (EntityMetadata) MetadataDao.readRuntimeMeta(formMeta.getEntityId(), MetaCategory.Entity);
    	DataEntityPropertyCollection props = mainEntityType.getProperties();
    	for(String field : fields) {
    		if(!props.containsKey(field))
    			TextEditElement.addTextFieldToMainEntity((Container)this.getControl("fieldsetpanelap"), mainEntityType, entityMeta, field, getModel(), this.getView(),false);
    	}
    }
	
	/**
	 * Creates one text field per dimension. The key is membermodel_lowercased-number_dseq, e.g. a
	 * year dimension with model bcm_fymembertree and dseq 3 gives "bcm_fymembertree_year_3".
	 * Scenario, Year and Period (exact-case match) are required, and the entity dimension gets a
	 * fixed caption.
	 */
	private void addF7Items(ContainerAp<Container> pageviewpanel) {
		
		List<String> f7keys = new ArrayList<>(10);
		Map<String,String> dimMap=new HashMap<>(10);
    	// 根据维度设置字段
    	for(DynamicObject e : sortDynaCollection(getAllDimension())) {// all the dimensions
    		
    		EntryFieldAp f7Field = new EntryFieldAp();
    		f7Field.setName(new LocaleString(e.getString("name")));
    		if("bcm_entitymembertree".equals(e.getString("membermodel"))){
    			f7Field.setName(ResManager.getLocaleString("入库组织","RptAdjustQueryEditPlugin_5","fi-bcm-formplugin"));
    		}
    		String f7key= e.getString("membermodel") +'_'+ e.getString("number").toLowerCase(Locale.ENGLISH) +'_'+ e.getInt("dseq");
    		f7keys.add(f7key);
    		f7Field.setKey(f7key);
    		f7Field.setLabelDirection("v");
    		f7Field.setShowTitle(false);
        	Field<?> basedata = new TextField();
        	//场景、财年、期间是必填的
        	if("Scenario".equals(e.getString("number")) || "Period".equals(e.getString("number"))
	    		||"Year".equals(e.getString("number"))) {
        		((TextField)basedata).setMustInput(true);
        	}
        	   ((TextField)basedata).setEditStyle(1);
    		f7Field.setShowTitle(true);
    		f7Field.setField(basedata);
    		f7Field.setFieldTextAlign("center");
    		f7Field.setAlignSelf("center");
    		f7Field.setTextAlign("left");
    		f7Field.setFontSize(12);
    		Style style = new Style();
    		Margin margin = new Margin();
    		margin.setRight("10px");
    		margin.setTop("20px");
    		margin.setBottom("10px");
    		style.setMargin(margin);
    		f7Field.setStyle(style);
    		f7Field.setFireUpdEvt(true);
    		pageviewpanel.getItems().add(f7Field);
    		dimMap.put(f7key, e.getString("id"));
    	}
    	// "f7KeyList" keeps the keys in field order for sugarF7Key, and "dimMap" maps each key to
    	// its dimension id.
    	getPageCache().put("f7KeyList", SerializationUtils.toJsonString(f7keys));
    	getPageCache().put("dimMap", SerializationUtils.toJsonString(dimMap));
	}
	
	
	/**
	 * Pushes the built panel to the client as control metadata, then records the "bcm_"-prefixed
	 * item keys, joined by ";", in "f7MapFields" for bindCtrlMapping.
	 */
	private void initPageViewPanel() {
		FieldsetPanelAp fieldsetpanelap = new FieldsetPanelAp();
	    fieldsetpanelap.setKey("fieldsetpanelap");
	    fieldsetpanelap.setGrow(0);
	    fieldsetpanelap.setName(new LocaleString(ResManager.loadKDString("通用维度", "RptAdjustQueryEditPlugin_4", "fi-bcm-formplugin", new Object[0])));
    	addF7Items((ContainerAp)fieldsetpanelap);
    	getView().updateControlMetadata("fieldsetpanelap", fieldsetpanelap.createControl());
    	StringBuilder sb = new StringBuilder();
    	for(ControlAp<?> ap : fieldsetpanelap.getItems()) {
    		if(ap.getKey().startsWith("bcm_")) {
    			if(sb.length()>0)
    				sb.append(";");
    			sb.append(ap.getKey());
    		}
    	}
    	this.getPageCache().put("f7MapFields", sb.toString());
    	getView().updateView("fieldsetpanelap");
	}
	
	/**
	 * The model field is always locked; an EDIT open also locks number and applyscope.
	 */
	private void setEnable() {
		this.getView().setEnable(false, "model");//禁用模型
		if(OPENTYPE_EDIT.equals(getView().getFormShowParameter().getCustomParam("pageopentype")))
		{
			getView().setEnable(false, "number","applyscope");
		}
		
	}
	
	/**
	 * Returns the first key in list order that contains the lowercased dimension number, or null
	 * when none does.
	 */
	private String sugarF7Key(String dimNumber ,List<String> f7keys) {
		return f7keys.stream().filter(f7key->f7key.contains(dimNumber.toLowerCase(Locale.ENGLISH))).findFirst().orElse(null);
	}
	
	/**
	 * Cuts the key at its second underscore, e.g. "bcm_fymembertree_year_3" → "bcm_fymembertree".
	 */
	private String unpackEntityNumber(String f7Key) {
		return f7Key.substring(0,f7Key.indexOf('_', f7Key.indexOf('_')+1));
	}
	/**
	 * Always caches an empty "f7Key2Dim" map. Only ADDNEW opens seed an empty id map and an empty
	 * "mustInput" set, which the later read-modify-write steps depend on.
	 */
	private void setDefaultValue() {
		
		Map<String,String> f7KeyDim = new HashMap<>(16);
		getPageCache().put("f7Key2Dim", toByteSerialized(f7KeyDim));
		if(OPENTYPE_ADDNEW.equals(getView().getFormShowParameter().getCustomParam("pageopentype")))
		{
			Map<String,Set<Long>> f7map = new HashMap<>(16);
			getPageCache().put("f7MapCacheKey", SerializationUtils.serializeToBase64(f7map));
			
			Set<String> set = new  HashSet<>(16);
			getPageCache().put("mustInput", SerializationUtils.toJsonString(set));
		}
		
	}
}
