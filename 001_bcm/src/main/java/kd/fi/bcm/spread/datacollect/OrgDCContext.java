/*
 * Holds the state of a collection run for one organisation: the model, scenario, year and period
 * from the base context, the entity's own and parent currencies, its status, and per-template
 * data. The constructor reads the entity node and the status at once. getComMemMaps and
 * getCalCurrency fill their caches lazily on first call and iterate getAllExcuteTempIds, so
 * setAllExcuteTempIds must be called before them. Both caches are then kept even if the template
 * list changes. The other fields are holders that callers fill: per-template save commands and
 * cell sets, counters, flags and the result map.
 */
package kd.fi.bcm.spread.datacollect;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.AbstractContext;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.util.DataCollectUtil;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.formplugin.report.cache.DataTypeAcctCacheInfo;
import kd.fi.bcm.spread.domain.view.SpreadManager;

/**
 * 单个组织单据生成上下文
 */
public class OrgDCContext extends AbstractContext {

    /**
     * Filled for all templates in one pass on the first getCalCurrency call.
     */
    private Map<Long, SimpleItem> calCurrencys;//每个模板选择的币种

    private String ec;//实体本位币
    private String pc;//实体父级本位币
    
    
    private long orgId;
    private long baseOrgId;
    private String org;
    private SpreadManager spreadManager;

    private boolean withoutTmp;

    private Map<Long, Map<String, String>> comMemMaps;//模板对应的选数信息
    private boolean isSort = false;//是否重新排序
    private boolean isReCollect=true;//是否重新采集
    
    
    private String userId;

    /**
     * 返回消息
     */
    private Map<String, Object> result;
    
    private List<Long> allExcuteTempIds;//所有待执行的模板


    private int failacctSum = 0;
    private int successacctSum = 0;
    

    private Collection<Long> realselectTmp;
    private McStatus mc;
    
    /**
     * Keyed by template id; transient, so Java serialization leaves both maps out.
     */
    private transient Map<Long,SaveCommandInfo> temCmdInfos=new HashMap<Long,SaveCommandInfo>();
    private transient Map<Long,CellSet> temCellSets=new HashMap<Long,CellSet>();
    private boolean hasDim=true;
    private boolean ignoreError=false;
	private Long group = 0L;

    private Map<String, DataTypeAcctCacheInfo> cachemap = new HashMap<String, DataTypeAcctCacheInfo>(16);
    
    
    /**
     * The org id is parsed from the text of its id, so that text must be numeric. The user comes
     * from the current request.
     */
    public OrgDCContext( SimpleItem model, SimpleItem scenario, SimpleItem fy, SimpleItem period, SimpleItem org) {
        super(model, scenario, fy, period);
        this.org=org.number;
        orgId=Long.parseLong(org.id.toString());
        userId= RequestContext.get().getUserId();
        init();
        
    }
    /**
     * The entity must exist in the model's member cache and have a parent node, because both
     * currencies are read here. The status uses the model, org, scenario, year and period ids.
     */
    private void init() {
    	IDNumberTreeNode orgNode=MemberReader.findEntityMemberById(getModelNum(), Long.valueOf(getOrgId()));
    	ec=orgNode.getCurrency();
    	pc=orgNode.getParent().getCurrency();
    	mc=McStatus.getMcStatus(getModelId(), getOrgId(), getScenarioId(), getFyId(), getPeriodId());
    	
    }

   
    /**
     * Resolves one currency per template and caches them all. The default is the entity currency;
     * a template currency other than "EC" replaces it. "DC" uses the template's process member:
     * when that member is empty the entity currency is kept, otherwise TransMemberUtil supplies
     * it. "PC" reads the entity's parent from the entity member tree and takes that parent's
     * currency. Example: a template with "PC" whose entity's parent uses USD maps to the USD
     * member's id and "USD". Ids outside the template list return null.
     */
    public SimpleItem getCalCurrency(long tmpId) {
        if (calCurrencys == null) {
        	calCurrencys = new HashMap<>(16);
        	for(Long l:getAllExcuteTempIds()) {
        		long tmp=l;
        		String curnumber=ec;
        		// getComMemMaps always puts a currency key and replaces "EC" with the entity
        		// currency, so this branch usually takes the template's value.
        		if(getComMemMaps().get(tmp).containsKey(DimTypesEnum.CURRENCY.getNumber())) {//单据的币种可能为EC，此时取实体本位币
        			if(!"EC".equals(getComMemMaps().get(tmp).get(DimTypesEnum.CURRENCY.getNumber())))
        			{
        				curnumber=getComMemMaps().get(tmp).get(DimTypesEnum.CURRENCY.getNumber());
        			}
        		}
        		if ("DC".equals(curnumber)) {
                    String pbNum = getComMemMaps().get(tmp).get(DimTypesEnum.PROCESS.getNumber());
                    if (StringUtils.isEmpty(pbNum)) {
                    	curnumber = ec;
                    } else {
                        Pair<String, String> msg = TransMemberUtil.transOrgAndCurbyOrgId(getModelNum(), getOrgId(), pbNum, "DC",getFyId(), getPeriodId());
                        curnumber = msg.p2;
                    }
                } else if ("PC".equals(curnumber)) {
                    QFilter filter1 = new QFilter("number", "=", getOrg());
                    QFilter filter2 = new QFilter("model.number", "=", getModelNum());
                    QFilter filter3 = new QFilter("storagetype", "!=", "3");
                    // Matches the org number within the model and skips rows whose storage type is
                    // "3"; the second load reads the parent's currency by id.
                    DynamicObject dy = BusinessDataServiceHelper.loadSingle("bcm_entitymembertree", "parent.currency", new QFilter[]{filter1, filter2, filter3});
                    filter1 = new QFilter("id", "=", dy.getLong("parent.id"));
                    dy = BusinessDataServiceHelper.loadSingle("bcm_entitymembertree", "currency.number", new QFilter[]{filter1});
                    curnumber = dy.getString("currency.number");
                }
        		// The final number must exist as a currency member of the model.
        		calCurrencys.put(tmp, SimpleItem.newOne(MemberReader.findCurrencyMemberByNum(getModelNum(), curnumber).getId(),curnumber));
        	}
        }
        return calCurrencys.get(tmpId);
    }


	/**
	 * Loads the page selections of every template in one call, then fills in defaults: missing
	 * year, period, scenario and entity come from this context, and a missing or "EC" currency
	 * becomes the entity currency. Year and period are then converted to specific members relative
	 * to the context year and period. Each conversion must return a value, because get() on an
	 * empty Optional throws.
	 */
	public Map<Long, Map<String, String>> getComMemMaps() {
		if(comMemMaps==null) {
			comMemMaps = DataCollectUtil.collectPageSelect(getModelNum(), getOrg(), getAllExcuteTempIds());//批量模板所有选数信息缓存
			for(Map<String, String> map:comMemMaps.values()) {
				if(map.get(DimTypesEnum.YEAR.getNumber())==null) {
					map.put(DimTypesEnum.YEAR.getNumber(), getFyNum());
				}
				if(map.get(DimTypesEnum.PERIOD.getNumber())==null) {
					map.put(DimTypesEnum.PERIOD.getNumber(), getPeriodNum());
				}
				if(map.get(DimTypesEnum.SCENARIO.getNumber())==null) {
					map.put(DimTypesEnum.SCENARIO.getNumber(), getScenariodNum());
				}
				if(map.get(DimTypesEnum.ENTITY.getNumber())==null) {
					map.put(DimTypesEnum.ENTITY.getNumber(), getOrg());
				}
				if(map.get(DimTypesEnum.CURRENCY.getNumber())==null || "EC".equals(map.get(DimTypesEnum.CURRENCY.getNumber()))) {
					map.put(DimTypesEnum.CURRENCY.getNumber(), getEc());
				}
				Optional<String> specificFy = PeriodUtils.trans2SpecificFy(getModelNum(), getFyNum(), map.get(DimTypesEnum.YEAR.getNumber()));
				Optional<String> trans2SpecificPeriod = PeriodUtils.trans2SpecificPeriod(getModelNum(), getPeriodNum(),map.get(DimTypesEnum.PERIOD.getNumber()), true);
				map.put(DimTypesEnum.YEAR.getNumber(), specificFy.get());
				map.put(DimTypesEnum.PERIOD.getNumber(), trans2SpecificPeriod.get());
			}
			
			
		}
		return comMemMaps;
	}

	public String getPc() {
		return pc;
	}


	/**
	 * Maps set here skip the defaulting and period conversion done in getComMemMaps.
	 */
	public void setComMemMaps(Map<Long, Map<String, String>> comMemMaps) {
		this.comMemMaps = comMemMaps;
	}

	/**
	 * The cached item's id is cast to Long, so it must hold a Long.
	 */
	public long getCurrencyId(long tmpId) {
		return (Long) getCalCurrency(tmpId).id;
	}

	public String getCurrency(long tmpId) {
		return getCalCurrency(tmpId).number;
	}

	public String getEc() {
		return ec;
	}

	public SpreadManager getSpreadManager() {
		return spreadManager;
	}

	public void setSpreadManager(SpreadManager spreadManager) {
		this.spreadManager = spreadManager;
	}

	public void setWithoutTmp(boolean withoutTmp) {
		this.withoutTmp = withoutTmp;
	}

	public boolean isWithoutTmp() {
		return withoutTmp;
	}


	public long getOrgId() {
		return orgId;
	}

	public String getOrg() {
		return org;
	}


	public boolean isReCollect() {
		return isReCollect;
	}

	public boolean isSort() {
		return isSort;
	}

	public void setReCollect(boolean reCollect) {
		isReCollect = reCollect;
	}

	public void setSort(boolean sort) {
		isSort = sort;
	}


	public Map<Long, SaveCommandInfo> getTemCmdInfos() {
		return temCmdInfos;
	}


	public void setTemCmdInfos(Map<Long, SaveCommandInfo> temCmdInfos) {
		this.temCmdInfos = temCmdInfos;
	}


	public Map<Long, CellSet> getTemCellSets() {
		return temCellSets;
	}


	public void setTemCellSets(Map<Long, CellSet> temCellSets) {
		this.temCellSets = temCellSets;
	}


	public String getUserId() {
		return userId;
	}


	/**
	 * Created empty on first access so callers can always add entries.
	 */
	public Map<String, Object> getResult() {
		if(result==null) {
			result=new HashMap<>();
		}
		return result;
	}


	public boolean isHasDim() {
		return hasDim;
	}


	public void setHasDim(boolean hasDim) {
		this.hasDim = hasDim;
	}


	public List<Long> getAllExcuteTempIds() {
		return allExcuteTempIds;
	}


	public void setAllExcuteTempIds(List<Long> allExcuteTempIds) {
		this.allExcuteTempIds = allExcuteTempIds;
	}


	public int getFailacctSum() {
		return failacctSum;
	}


	public void setFailacctSum(int failacctSum) {
		this.failacctSum = failacctSum;
	}


	public int getSuccessacctSum() {
		return successacctSum;
	}


	public void setSuccessacctSum(int successacctSum) {
		this.successacctSum = successacctSum;
	}


	public Collection<Long> getRealselectTmp() {
		return realselectTmp;
	}


	public void setRealselectTmp(Collection<Long> realselectTmp) {
		this.realselectTmp = realselectTmp;
	}


	public McStatus getMc() {
		return mc;
	}


	public long getBaseOrgId() {
		return baseOrgId;
	}


	public void setBaseOrgId(long baseOrgId) {
		this.baseOrgId = baseOrgId;
	}


	public boolean isIgnoreError() {
		return ignoreError;
	}


	public void setIgnoreError(boolean ignoreError) {
		this.ignoreError = ignoreError;
	}


	public Long getGroup() {
		return group;
	}


	public void setGroup(Long group) {
		this.group = group;
	}


	public Map<String, DataTypeAcctCacheInfo> getCachemap() {
		return cachemap;
	}


	public void setCachemap(Map<String, DataTypeAcctCacheInfo> cachemap) {
		this.cachemap = cachemap;
	}


}
