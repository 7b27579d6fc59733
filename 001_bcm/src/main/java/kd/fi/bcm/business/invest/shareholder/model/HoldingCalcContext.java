/*
 * Holds the intermediate data of one shareholding calculation for a given model, scenario, year
 * and period. Callers use addShareRela to record each holder-to-investee scale in relaMap under a
 * "holder->investee" key, remember number-to-id pairs, and link one ShareNode per member number so
 * that holder nodes point at their investees. addUnitAndHolderRela records a unit/holder pairing
 * whose UnitHolderRelaInfo later collects walk paths. getAllWalkPath merges those paths once and
 * caches the result. Most getters hand out the live collections, so callers fill and read the same
 * shared state.
 */
package kd.fi.bcm.business.invest.shareholder.model;

import com.google.common.collect.HashMultimap;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.fi.bcm.business.AbstractContext;
import kd.fi.bcm.business.serviceHelper.MemberServiceHelper;
import kd.fi.bcm.common.util.ToStringHelper;

import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * 持股计算中间数据上下文
 * 
 *
 */
public class HoldingCalcContext extends AbstractContext {

	public static final String Arrow_Flag = "->";
	/**
	 * key: 2547->2860
	 * value: 0.849425
	 */
	private Map<String,BigDecimal> relaMap = new HashMap<>();
	/**
	 * Keyed by member number, with one node per number. The node is created on the first
	 * getOrCreateShareNode or addShareRela call for that number.
	 */
	private Map<String,ShareNode> shareNodes = new HashMap<>();
	private List<UnitHolderRelaInfo> holderList = new ArrayList<>();
	/**
	 * Keyed by holder number, so a second pairing for the same holder replaces the first here
	 * while holderList keeps both.
	 */
	private Map<String,UnitHolderRelaInfo> holdingNumMapRelaInfos=new HashMap<>();
	private Set<String> outSideCompSet=new HashSet<>();
	/**
	 * Stays null until getAllWalkPath builds it. After that it is never rebuilt.
	 */
	private Set<WalkPath> allWalkPath;

	private Map<String,String> holdMapInvestee=new HashMap<>();

	private Map<String, Long> holdCompNum2IdMap = new HashMap<>();

	private Map<String, Long> invteeCompNum2IdMap = new HashMap<>();

	private Map<String, Long> allCompanyNum2IdMap= new HashMap<>();
	private Map<String, String> allCompanyNum2LongMap= new HashMap<>();

	private HashMultimap<Long, String> scheme2OrgNums=HashMultimap.create();;

	private String orgUnitNumber;

	public HoldingCalcContext(long modelId, long scenarioId, long fyId, long periodId) {
		super(modelId,scenarioId,fyId,periodId);
	}

	public Map<String, BigDecimal> getRelaMap() {
		return relaMap;
	}

	/**
	 * When a node already exists for the number, the id argument is ignored and the id from the
	 * first call stays.
	 */
	public ShareNode getOrCreateShareNode(long id, String number) {
		return shareNodes.computeIfAbsent(number, key->new ShareNode(id, number));
	}
  
	public Map<String, ShareNode> getShareNodes() {
		return shareNodes;
	}

	/**
	 * A repeated holder/investee pair overwrites its scale, and each call resets the holder's out
	 * flag, so the last call decides it. For example, ("A",1,"B",2,0.8,false) stores "A->B"=0.8
	 * and links node A to node B.
	 */
	public void addShareRela(String holdNumber, long hId, String invNumber, long invId, BigDecimal scale, boolean isOut){
		relaMap.put(sugerKey(holdNumber, invNumber),scale);
		holdCompNum2IdMap.put(holdNumber, hId);
		invteeCompNum2IdMap.put(invNumber, invId);
		ShareNode holdNode = getOrCreateShareNode(hId, holdNumber);
		holdNode.setOut(isOut);
		ShareNode InvteeNode = getOrCreateShareNode(invId, invNumber);
		holdNode.addInvestee(InvteeNode);
	}

	public UnitHolderRelaInfo addUnitAndHolderRela(long id,String unitNum,String holderNumber){
		UnitHolderRelaInfo relaInfo = new UnitHolderRelaInfo(id,unitNum,holderNumber);
		// The member tree is only queried when the holder was not already known as a holder. If no
		// member matches, the id map gets no entry for that number.
		if(!holdCompNum2IdMap.containsKey(holderNumber)){
			DynamicObject dyna = MemberServiceHelper.getBaseMember("bcm_icmembertree","id",new QFilter("number", "=", holderNumber).and("model","=",getModelId()));
			if(dyna!=null){
				holdCompNum2IdMap.put(holderNumber, dyna.getLong("id"));
			}
		}
		holderList.add(relaInfo);
		holdingNumMapRelaInfos.put(holderNumber,relaInfo);
		return relaInfo;
	}
	public List<UnitHolderRelaInfo> getHolderList(){
		return holderList;
	}
	public Set<String> getOutSideCompSet() {
		return outSideCompSet;
	}
	public void setOutSideCompSet(Set<String> outSideCompSet) {
		this.outSideCompSet = outSideCompSet;
	}
	public Map<String, String> getHoldMapInvestee() {
		return holdMapInvestee;
	}

	public Map<String, Long> getHoldCompNum2IdMap() {
		return holdCompNum2IdMap;
	}

	public Map<String, Long> getInvteeCompNum2IdMap() {
		return invteeCompNum2IdMap;
	}

	/**
	 * The union is built on the first call only, so paths added to any holder info afterwards are
	 * not reflected in the returned set.
	 */
	public Set<WalkPath> getAllWalkPath(){
		if(allWalkPath==null){
			allWalkPath=new HashSet<>();
			getHolderList().forEach(e->allWalkPath.addAll(e.walkPath));
		}
		return allWalkPath;
	}

	public String sugerKey(String k1,String k2){
		return k1+Arrow_Flag+k2;
	}

	

	/**
	 * One unit paired with one holder number. It gathers the walk paths, child sets and company
	 * lookups that the calculation fills in through the getters.
	 */
	public static class UnitHolderRelaInfo{

		private long unitId;

		private String unitNum;

		private String unitLongNum;

		private String holderNumber;

		/**
		 * A LinkedHashSet keeps paths in insertion order and drops any path whose string is
		 * already present.
		 */
		private Set<WalkPath> walkPath=new LinkedHashSet<>();

		private Set<String> directChildren=new HashSet<>();

		private Set<String> realDirectChildren=new HashSet<>();

		private Set<String> cachePath=new HashSet<>();

		private Map<String, Long> allCompanyNum2IdMap= new HashMap<>();

		private Map<String, String> allCompanyNum2LongMap= new HashMap<>();

		private DynamicObjectCollection validEntitys;

		/**
		 * Stays 0 until setCslscheme is called.
		 */
		private long cslscheme=0;


		public long getCslscheme() {
			return cslscheme;
		}

		public void setCslscheme(long cslscheme) {
			this.cslscheme = cslscheme;
		}

		public void setValidEntitys(DynamicObjectCollection validEntitys) {
			this.validEntitys = validEntitys;
		}

		public DynamicObjectCollection getValidEntitys() {
			return validEntitys;
		}

		public long getUnitId() {
			return unitId;
		}

		public void setUnitNum(String unitNum) {
			this.unitNum = unitNum;
		}

		public String getUnitNum() {
			return unitNum;
		}
		public String getUnitLongNum() {
			return unitLongNum;
		}
		public void setUnitLongNum(String unitLongNum) {
			this.unitLongNum = unitLongNum;
		}
		public String getHolderNumber() {
			return holderNumber;
		}

		public Set<WalkPath> getWalkPath() {
			return walkPath;
		}

		public Set<String> getDirectChildren() {
			return directChildren;
		}

		public Set<String> getRealDirectChildren() {
			return realDirectChildren;
		}

		public Set<String> getCachePath() {
			return cachePath;
		}

		public UnitHolderRelaInfo(long unitId,String unitNum,String holderNumber){
			this.holderNumber=holderNumber;
			this.unitNum=unitNum;
			this.unitId=unitId;
		}

		/**
		 * Because WalkPath equality uses only the path string, adding an existing path with a
		 * different scale or cycle flag keeps the first entry.
		 */
		public void addWalkPath(String path,BigDecimal scale,boolean isCyclePath) {
			walkPath.add(new WalkPath(path,scale,isCyclePath));
		}

		public String toString() {
			return ToStringHelper.deepToString(this);
		}


		public Map<String, Long> getAllCompanyNum2IdMap() {
			return allCompanyNum2IdMap;
		}

		public Map<String, String> getAllCompanyNum2LongMap() {
			return allCompanyNum2LongMap;
		}
	}

	public Map<String, UnitHolderRelaInfo> getHoldingNumMapRelaInfos() {
		return holdingNumMapRelaInfos;
	}
	public Map<String, Long> getAllCompanyNum2IdMap() {
		return allCompanyNum2IdMap;
	}

	public Map<String, String> getAllCompanyNum2LongMap() {
		return allCompanyNum2LongMap;
	}

	/**
	 * Two WalkPaths count as the same when their path strings match, regardless of scale or cycle
	 * flag.
	 */
	public static class WalkPath{

		private String path;

		private BigDecimal scale;

		private boolean isCyclePath=false;

		public String getPath() {
			return path;
		}
		public BigDecimal getScale() {
			return scale;
		}

		public boolean isCyclePath() {
			return isCyclePath;
		}
		WalkPath(String path,BigDecimal scale,boolean isCyclePath){
			this.path=path;
			this.scale=scale;
			this.isCyclePath=isCyclePath;
		}

		public String toString() {
			return ToStringHelper.deepToString(this);
		}

		/**
		 * Hashes only the path so that hashing agrees with equals and sets dedupe by path.
		 */
		public int hashCode() {
			return new HashCodeBuilder().append(this.path).toHashCode();
		}
		public boolean equals(Object other) {
			if(other==this) {
				return true;
			}else if(other instanceof WalkPath) {
				WalkPath o=(WalkPath) other;
				return this.path.equals(o.path);
			}
			return false;
		}

	}

	public HashMultimap<Long, String> getScheme2OrgNums() {
		return scheme2OrgNums;
	}

	public void setScheme2OrgNums(HashMultimap<Long, String> scheme2OrgNums) {
		this.scheme2OrgNums = scheme2OrgNums;
	}

	public String getOrgUnitNumber() {
		return orgUnitNumber;
	}

	public void setOrgUnitNumber(String orgUnitNumber) {
		this.orgUnitNumber = orgUnitNumber;
	}

}
