/*
 * Decides whether a data combination breaks the valid-cross rules stored per account, or is merge
 * data that the cancel-merge organisation settings exclude. Account numbers are gathered in
 * beforeCheckSingle. On the first doCheckSingle, preData resolves them to ids and builds, from
 * t_bcm_structofaccount_dm, the allowed member numbers of each account and dimension. Each
 * combination is then tested against those lists. If it passes, the cancel-merge check on its
 * entity and process decides the result.
 */
package kd.fi.bcm.business.bizstatus.access;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.bizstatus.model.BizStatusContext;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.serviceHelper.MergeControlHelper;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;

/**
 * @Description 有效管控判定
 */
public class ValidCrossStatusAccess extends AbstractBizStatusAccess {

	private boolean preData;
	private String modelNum;
	/**
	 * Filled by beforeCheckSingle and read once by preData, so numbers added after the first check
	 * are ignored.
	 */
	private List<String> accNumbers;
	private Map<String, String> dimensionMap;
	private Map<String, String> dimModelMap;
	/**
	 * Keyed by the two-element list [account id, dimension id]. The value maps that dimension id
	 * to the member numbers matched by its range items, or is empty when none matched.
	 */
	private Map<List<String>, Map<String, List<String>>> accMemMap;
	private boolean unControl;

	public ValidCrossStatusAccess(BizStatusContext ctx) {
		super(ctx);
	}

	@Override
	public int getStatusCode() {
		return BizStatusAccessFactory.StatusCodeEnum.ValidCrossControl.getCode();
	}

	@Override
	protected void doPrePareData() {
		accNumbers = new ArrayList<>(16);
	}

	@Override
	public void beforeCheckSingle(Map<String, String> comb) {
		String accNumber = comb.get(DimTypesEnum.ACCOUNT.getNumber());
		if(accNumber != null) accNumbers.add(accNumber);
	}

	@Override
	protected boolean doCheckSingle(Map<String, String> comb) {
		// Loads the rule data only once, so every beforeCheckSingle call must precede the first
		// check.
		preData();
		// Set when none of the collected account numbers exist in the model. The cancel-merge
		// check is then skipped too.
		if(unControl) {return false;}
		String accNumber = comb.get(DimTypesEnum.ACCOUNT.getNumber());
		if(accNumber != null){
			IDNumberTreeNode accMemberByNumber = MemberReader.findMemberByNumber(modelNum, PresetConstant.ACCOUNT_DIM, accNumber);
			String accId = accMemberByNumber.getId().toString();
			for (Map.Entry<List<String>, Map<String, List<String>>> entryAccMemMap : accMemMap.entrySet()){
					// List contains also matches if accId equals the dimension id held in the
					// key's second slot.
					if(entryAccMemMap.getKey().contains(accId)) {
						Map<String, List<String>> getMemMap = entryAccMemMap.getValue();
						if(getMemMap == null) continue;
						for (Map.Entry<String, List<String>> entry:getMemMap.entrySet()){
							String dimNumber = comb.get(dimensionMap.get(entry.getKey()));
							List<String> dimNumbers = entry.getValue();
							// A combination value missing from the allowed list, including a null
							// value for a dimension the combination lacks, marks it as controlled.
							if(!dimNumbers.contains(dimNumber)){
								return true;
							}
						}
					}
			}
		}
		// 模型开启取消合并的权限组织设置
		return filterCancelMergeDataByUnitOrg(comb);
	}

	private boolean filterCancelMergeDataByUnitOrg(Map<String, String> comb) {
		String par_sonNum = comb.get(DimTypesEnum.ENTITY.getNumber());

		IDNumberTreeNode member = getMember(DimTypesEnum.ENTITY.getNumber(),
				par_sonNum);
		// Cached per thread under scenario, year, period and the entity's parent id, so siblings
		// under one parent share one lookup.
		Map<String, Boolean> cancelMergeDataByUnitOrg = (Map<String, Boolean>) ThreadCache.get("vcscmd"
				+ comb.get(DimTypesEnum.SCENARIO.getNumber())+ comb.get(DimTypesEnum.YEAR.getNumber())
				+ comb.get(DimTypesEnum.PERIOD.getNumber()) +member.getParent().getId(), ()-> MergeControlHelper.getCancelMergeDataByUnitOrg(getModelId(),
				getMemberId(DimTypesEnum.SCENARIO.getNumber(), comb.get(DimTypesEnum.SCENARIO.getNumber())),
				comb.get(DimTypesEnum.YEAR.getNumber()),
				getMemberId(DimTypesEnum.PERIOD.getNumber(), comb.get(DimTypesEnum.PERIOD.getNumber())),
				member.getParent().getId()));
		// 开启时，只抽单体企业的合并数据
		if(!cancelMergeDataByUnitOrg.isEmpty() && cancelMergeDataByUnitOrg.containsKey(member.getNumber()) && !cancelMergeDataByUnitOrg.get(member.getNumber())){
			// Only an entity mapped to false in the settings reaches here. It is controlled when
			// its process is one of the listed merge process numbers, compared case-insensitively;
			// any other process or a missing one returns false.
			String processNumber = comb.get(DimTypesEnum.PROCESS.getNumber());
			if(processNumber!=null){
				return "CCTotal".equalsIgnoreCase(processNumber) || "CCADJ".equalsIgnoreCase(processNumber)
						|| "CC".equalsIgnoreCase(processNumber) || "EJE".equalsIgnoreCase(processNumber)
						|| "PRPT".equalsIgnoreCase(processNumber) || "CADJ".equalsIgnoreCase(processNumber)
						|| "ARPT".equalsIgnoreCase(processNumber)|| "ADJ".equalsIgnoreCase(processNumber);
			}
		}
		return false;
	}

	private void preData() {
		if(!preData){
			// The flag is set before loading, so later calls never reload even when nothing was
			// found.
			preData = true;
			QFilter modelFilter = new QFilter("model", "=", getModelId());
			QFilter accFilter = new QFilter("number", "in", accNumbers);
			DynamicObject[] accMenbers = BusinessDataServiceHelper.load("bcm_accountmembertree", "id,number", new QFilter[]{modelFilter,accFilter});
			List<String> accMenberIds = new ArrayList<>(16);

			for(DynamicObject accMenber:accMenbers){
				String accMenberId = accMenber.getString("id");
				accMenberIds.add(accMenberId);
			}

			// If no account ids are found, getPlaceholder yields "0" and the query below still
			// runs.
			if(accMenberIds.size()==0){
				unControl = true;
			}
			modelNum = MemberReader.findModelNumberById(getModelId());
			DynamicObject[] dimensions = BusinessDataServiceHelper.load("bcm_dimension", "id,number,membermodel", new QFilter[]{modelFilter});
			dimensionMap = new HashMap<>(16);
			dimModelMap = new HashMap<>(16);

			// Dimension id to number and id to member model, used to read combination values and
			// to build range items.
			for(DynamicObject dimension : dimensions){
				dimensionMap.put(dimension.getString("id"),dimension.getString("number"));
				dimModelMap.put(dimension.getString("id"),dimension.getString("membermodel"));
			}

			// 查询所有科目fid,fdim,fval
			String sql = "SELECT fid, fdim, fval FROM t_bcm_structofaccount_dm WHERE fid in (" + getPlaceholder(accMenberIds) + ")";
			DataSet dataSet = DB.queryDataSet("t_bcm_structofaccount_dm", BCMConstant.DBROUTE, sql);
			accMemMap = new HashMap<>(16);
			try {
			for(Row ds : dataSet){
				Map<String ,List<String>>  memMap = new HashMap<>(16);
				List<String> accIddim = new ArrayList<>(16);
				String accId = ds.getString("fid");
				String dim = ds.getString("fdim");
				String val = ds.getString("fval");
				if(StringUtils.isEmpty(val)){
					continue;
				}
				// Each array element carries a member number, a scope, an optional pid and an id.
				// A non-empty pid marks the item as custom.
				JSONArray array = JSON.parseArray(val);
				List<String> dimNumberList = new ArrayList<>(16);
				for(int i = 0;i<array.size();i++){
					JSONObject jsonObjDim = array.getJSONObject(i);
					String dimNumber = jsonObjDim.getString("number");
					String scopeStr = jsonObjDim.getString("scope");
					String pid = jsonObjDim.getString("pid");
					String id = jsonObjDim.getString("id");
					IDNumberTreeNode accMemberByNumber = MemberReader.findMemberByNumber(modelNum, dimensionMap.get(dim), dimNumber);
					String longNumber = accMemberByNumber.getLongNumber();
					int scope = Integer.parseInt(scopeStr);
					boolean isCustom = !StringUtils.isEmpty(pid);
					long mId = Long.parseLong(id);
					MembRangeItem item = new MembRangeItem(dimModelMap.get(dim), mId, longNumber, dimNumber, scope, isCustom, getModelId());
					// matchItems expands the member and scope into the member numbers it covers,
					// which become the allowed values.
					item.matchItems(c -> dimNumberList.add(c.number));
				}

				if(dimNumberList.size()>0){
					memMap.put(dim, dimNumberList);
				}


				// Each row is stored separately, so one account can hold several entries, one per
				// dimension row.
				accIddim.add(accId);
				accIddim.add(dim);
				accMemMap.put(accIddim,memMap);
			}
			} finally {
				dataSet.close();
			}
		}

	}

	/**
	 * Builds a quoted IN list for the SQL query.
	 */
	private static String getPlaceholder(List<String> ids) {
		if (ids.isEmpty()) {
			return "0";
		} else {
			StringBuilder strId = new StringBuilder();
			for (String str : ids) {
				strId.append('\'').append(str).append("',");
			}
			// Drops the trailing comma, so ["11","12"] becomes "'11','12'".
			return strId.substring(0, strId.length() - 1);
		}
	}
}
