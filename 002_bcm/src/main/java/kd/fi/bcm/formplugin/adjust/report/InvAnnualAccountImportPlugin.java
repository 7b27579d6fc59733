/*
 * Imports annual-account configuration rows for one model as bcm_annualaccount records. Each row
 * has a set of members per dimension under "annualaccountafter" and a list of
 * dimension/member/scope entries under "annualaccountbefore". save first fills saveResult with a
 * success entry per row, then resolves the model from the first row. createLossSchemes batch-loads
 * every referenced member, then validates and turns each row into a LossCarryScheme keyed by dseq.
 * That set is merged with stored schemes according to the import type. If any two open schemes
 * overlap, the whole batch is rejected; otherwise the model's records are deleted and the merged
 * set is saved. The shared fields model, dimensionDictionaries and saveResult must be set in this
 * order, because later steps read them.
 */
package kd.fi.bcm.formplugin.adjust.report;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.scheme.DimensionScope;
import kd.fi.bcm.business.scheme.LossCarryScheme;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportHelper;

/**
 * 结转损益配置导入插件
 */
public class InvAnnualAccountImportPlugin extends BatchImportPlugin {

    /**
     * Id of the model resolved from the first row's shownumber. A value of 0 means no model was
     * found, and createLossSchemes then skips loading dimensions and rejects each row.
     */
    private long model = 0L;
	/**
	 * Overall flag returned by convertApiResult. Only addErrorResult changes it (to false), and
	 * nothing in this class sets it back to true.
	 */
	boolean isSuccess = true;
    //维度字典，为了更好的通过维度的number获取到维度对象
    private Map<String, Dimension> dimensionDictionaries;
    
    /**
     * Per-row results keyed by 1-based row position, while each stored InvAnnualBillResult keeps
     * the 0-based index. addErrorResult and addSuccessResult replace entries and need the key to
     * exist already.
     */
    private Map<Integer, InvAnnualBillResult> saveResult;

    @Override
    protected int getBatchImportSize() {
        // Batch size given to the base importer. save treats each list it receives as the model's
        // full configuration, because it deletes the model's stored records before writing.
        return 10000;
    }

    @Override
    protected boolean isForceBatch() {
        return true;
    }

    @Override
    public String getDefaultImportType() {
        return super.getDefaultImportType();
    }

    /**
     * 批量保存
     *
     * @param rowdatas 客户端传过来的行数据集合
     * @param logger   记录保存结果-日志条目
     */
    @Override
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        //批量处理数据index从1开始
        int index = 0;
        // Every row starts as successful so later steps only overwrite failures. The map key is
        // taken after the increment, so row 1 has key 1 but stored index 0.
        saveResult =new HashMap<>(16);
        for (ImportBillData  rowdata: rowdatas) {
        	InvAnnualBillResult result=new InvAnnualBillResult();
        	result.setSucess(true);
        	result.setIndex(index++);
        	result.setData(rowdata.getData());
        	saveResult.put(index,result);
        }
        //体系不能为空
        JSONObject modelJson = rowdatas.get(0).getData().getJSONObject("model");
        // The model is read from the first row only and applies to every row. A missing model
        // object, missing shownumber or unknown shownumber sends control to the else branch, which
        // fails each row.
        String shownumber = modelJson == null ? null : modelJson.getString("shownumber");
        DynamicObject modelDy = shownumber == null ? null : QueryServiceHelper.queryOne("bcm_model", "id", new QFilter("shownumber", "=", shownumber).toArray());
        if (modelDy != null) {
            this.model = modelDy.getLong("id");
            // Builds schemes from the rows and merges them with stored ones; all validation errors
            // are recorded in saveResult here.
            Map<Integer, LossCarryScheme> lossCarrySchemeMap = dealOldLossCarrySchemes(rowdatas);
            //若导入维度组合存在重复，增加错误提示，不保存。
            boolean isRepeat = checkRepeatDimComb(lossCarrySchemeMap, logger);
            if (isRepeat) {
            	//增加错误提示，不保存
            	lossCarrySchemeMap.values().stream().filter(e-> e.isRepeat() && e.getRowIndex()>=0)
            	.forEach(e->{
            		// Only schemes flagged as repeated that have a non-negative row index get a
            		// message.
            		addErrorResult(e.getRowIndex(),ResManager.loadKDString("\u5b58\u5728\u91cd\u590d\u7684\u7ef4\u5ea6\u7ec4\u5408\uff0c\u4e0d\u80fd\u4fdd\u5b58\u3002", "InvAnnualAccountImportPlugin_0", "fi-bcm-formplugin", (Object[]) new String[0]));
            	});
            	// Rows still marked successful are counted as failed in the logger and removed
            	// from saveResult. The response then lists only rows with an error message, and
            	// nothing is deleted or saved.
            	List<Integer> idx = new ArrayList<>(64);
                saveResult.forEach((k, v) -> {
                    if (v.isSucess()) {
                    	idx.add(k);
                    }
                });
                logger.setFailed(idx.size());
                idx.stream().forEach(e->saveResult.remove(e));
            } else if (!lossCarrySchemeMap.isEmpty()) {
                //删除现有结转损益配置
                DeleteServiceHelper.delete("bcm_annualaccount", new QFilter("model", "=", this.model).toArray());
                //保存新的数据
                List<DynamicObject> saveDatas = new ArrayList<>(10);
                // Saved sequences are renumbered 1..n in the map's iteration order rather than
                // taken from dseq; for example, keys 2 and 5 visited in that order become seq 1
                // and 2.
                AtomicInteger seq = new AtomicInteger();
                lossCarrySchemeMap.forEach((index1, lossCarryScheme) -> {
                	// Only schemes whose row index is a saveResult key get a fresh success entry,
                	// but every scheme in the map is saved.
                	if (saveResult.containsKey(lossCarryScheme.getRowIndex())) {
                		addSuccessResult(lossCarryScheme.getRowIndex());
                	}
                    lossCarryScheme.setSeq(seq.incrementAndGet());
                    saveDatas.add(lossCarryScheme.toDy());
                });
                // Runs after the model's bcm_annualaccount records were deleted, so this list
                // becomes the model's whole stored configuration.
                SaveServiceHelper.save(saveDatas.toArray(new DynamicObject[0]));
            }
        } else {
            // Rows are numbered from 1 to match the saveResult keys.
            for (int i = 1; i <= rowdatas.size(); i++) {
                //不存在模型
            	addErrorResult(i,ResManager.loadKDString("\u4f53\u7cfb\u4e0d\u80fd\u4e3a\u7a7a", "InvAnnualAccountImportPlugin_1", "fi-bcm-formplugin", (Object[]) new String[0]));
            }
        }
        return convertApiResult();
    }

    /**
     * 按导入类型获取本次导入与已存在的结转损益方案
     *
     * @param rowdatas 行数据集合
     * @return 以序号为键的方案集合
     */
    private Map<Integer, LossCarryScheme> dealOldLossCarrySchemes(List<ImportBillData> rowdatas) {
        // The import type from the form context decides how imported rows combine with stored
        // schemes. An unlisted type yields an empty map, so save neither deletes nor saves
        // anything.
        switch (ImportHelper.getImportType(ctx)) {
            case NEW:
                //重新导入，只保留本次数据，其余节点视为遗弃-直接删除
                return updateWithNewId(rowdatas);
            case OVERRIDE:
                //覆盖导入，仅替换序号已存在的方案
                return updateWithExistId(rowdatas, false);
            case OVERRIDENEW:
                //覆盖并新增-替换序号已存在的方案并新增其余方案
                return updateWithExistId(rowdatas, true);
            default:
                return new HashMap<>(16);
        }
    }

    /**
     * Only this import's schemes are returned, so save's delete-then-save drops every stored
     * scheme.
     */
    private Map<Integer, LossCarryScheme> updateWithNewId(List<ImportBillData> rowdatas) {
        return createLossSchemes(rowdatas);
    }

    private Map<Integer, LossCarryScheme> updateWithExistId(List<ImportBillData> rowdatas, boolean isAddNew) {
        Map<Integer, LossCarryScheme> lossCarrySchemes = createLossSchemes(rowdatas);
        Map<Integer, LossCarryScheme> oldLossCarrySchemes = new HashMap<>(16);
        //获取所有已经存在的结转损益方案
        List<LossCarryScheme> lossCarrySchemeList = AdjustmentServiceHelper.getOverYearCopyConfig(model);
        if (lossCarrySchemeList != null && lossCarrySchemeList.size() > 0) {
        	//获取存在数据的最大节点
        	int seq = 1;
            for (LossCarryScheme loss : lossCarrySchemeList) {
            	if (loss.getSeq() > seq) {
            		seq = loss.getSeq();
            	}
                oldLossCarrySchemes.put(seq++, loss);
            }
        }
        //划分增加或替换，覆盖更新将本次导入覆盖掉之前重复的节点
        lossCarrySchemes.forEach((dseq, loss) -> {
            // An imported scheme replaces a stored one with the same key. When isAddNew is false,
            // imported rows whose dseq matches no stored key are left out and never saved.
            if (oldLossCarrySchemes.containsKey(dseq) || isAddNew) {
                oldLossCarrySchemes.put(dseq, loss);
            }
        });
        return oldLossCarrySchemes;
    }

    /**
     * 封装返回结果
     */
    protected ApiResult convertApiResult() {
        // One map per entry left in saveResult, whether successful or failed.
        List<Map<String,Object>> billResults = new ArrayList<Map<String,Object>>(10);
        for (InvAnnualBillResult billResult : saveResult.values()) {
            billResults.add(billResult.toMap());
        }
        ApiResult apiResult = new ApiResult();
        apiResult.setData(billResults);
        // False as soon as any row got an error, even if other rows succeeded.
        apiResult.setSuccess(isSuccess);
        return apiResult;
    }

    /**
     * 方案维度存在重复校验
     *
     * @return 存在重复节点校验，存在意味着不允许保存
     */
    protected boolean checkRepeatDimComb(Map<Integer, LossCarryScheme> lossCarrySchemes, ImportLogger logger) {
        // Keys are copied into an array so that each unordered pair is compared once: position i
        // against every later position.
        Integer[] indexSet = lossCarrySchemes.keySet().toArray(new Integer[0]);
        int totalSize = lossCarrySchemes.size();
        boolean isRepeat = false;
        for (int i = 0; i < totalSize; i++) {
            int src = indexSet[i];
            LossCarryScheme rowData1 = lossCarrySchemes.get(src);
            // A scheme already flagged is skipped as the source, but it is still compared when it
            // appears as a later partner.
            if (!rowData1.isRepeat()) {
                for (int k = 0; k < totalSize - 1 - i; k++) {
                    int dsc = indexSet[i + 1 + k];
                    LossCarryScheme rowData2 = lossCarrySchemes.get(dsc);
                    // checkRowDataEqual returns false when the two schemes count as duplicates,
                    // which is why the negation marks them.
                    if (!checkRowDataEqual(rowData1, rowData2)) {
                        // 若重复，则进行行数据标记
                        rowData1.setRepeat(true);
                        rowData2.setRepeat(true);
                        isRepeat = true;
                    }
                }
            }
        }
        return isRepeat;
    }

    private boolean checkRowDataEqual(LossCarryScheme rowData1, LossCarryScheme rowData2) {
        // If either scheme is closed (isopen false) the pair never conflicts; true here means "not
        // a duplicate".
        if (!rowData1.isOpen() || !rowData2.isOpen()) {
            return true;
        }
        //校验是否重复
        boolean dimEq = true;
        // Each dimension is stored twice in the dictionary (by number and by fieldmapped), so the
        // set removes the copies and each dimension is compared once.
        Set<Dimension> dims = new HashSet<>(dimensionDictionaries.values());
        for (Dimension dimension : dims) {
            DimensionScope r1Ds = (DimensionScope) rowData1.getSchemeDetails().get(dimension);
            DimensionScope r2Ds = (DimensionScope) rowData2.getSchemeDetails().get(dimension);
            // A dimension where either scheme has no scope is ignored. Two open schemes are
            // duplicates unless some dimension has differing scopes on both sides. For example, if
            // A has a scope on one dimension, B has none there, and all other scopes match, they
            // are duplicates.
            if (r1Ds != null && r2Ds != null && !r1Ds.equals(r2Ds)) {
                dimEq = false;
                break;
            }
        }
        return !dimEq;
    }

    /**
     * 将解析的结果转结转损益实体对象
     *
     * @param rowdatas 行数据集合
     * @return 以序号为键的方案集合
     */
    private Map<Integer, LossCarryScheme> createLossSchemes(List<ImportBillData> rowdatas) {
        Map<Long, Dimension> dimensionMap = new HashMap<>(16);
        // The dictionary is only rebuilt when a model is set; the per-row loop below rejects rows
        // when model is 0.
        if (this.model != 0) {
            this.dimensionDictionaries = new HashMap<>();
            // Loads non-system dimensions plus the MULTIGAAP and ACCOUNT system dimensions.
            QFilter[] qf =
            	new QFilter[] {
                               new QFilter("model", "=", this.model),
                               new QFilter("issysdimension", "=", false).or("number", "in", new String[] {
                                                                                    DimTypesEnum.MULTIGAAP.getNumber(), DimTypesEnum.ACCOUNT.getNumber() })
                     };
            // Also includes the CHANGETYPE system dimension when the model has one.
            if (MemberReader.isExistChangeTypeDimension(MemberReader.findModelNumberById(this.model))) {
            	qf =
                 		new QFilter[] {
                                        new QFilter("model", "=", this.model),
                                        new QFilter("issysdimension", "=", false).or("number", "in", new String[] {
                                                                                             DimTypesEnum.MULTIGAAP.getNumber(), DimTypesEnum.CHANGETYPE.getNumber(), DimTypesEnum.ACCOUNT.getNumber() })
                              };
            }
            Map<Object, DynamicObject> dimensions =
            		BusinessDataServiceHelper.loadFromCache(
                                                        "bcm_dimension", "id,issysdimension,name,number,fieldmapped,shortnumber",
                                                        qf);

            dimensions.values().stream().forEach(dim -> {
                Dimension dimension = new Dimension(dim);
                // The number key is lowercased to match selectDimension's lookup; fieldmapped is
                // stored as is.
                this.dimensionDictionaries.put(dimension.getNumber().toLowerCase(Locale.ENGLISH), dimension);
                this.dimensionDictionaries.put(dimension.getFieldmapped(), dimension);
                // The id-keyed map is passed to each LossCarryScheme built below.
                dimensionMap.put(dim.getLong("id"), dimension);
            });
        }
        Map<Integer, LossCarryScheme> lossCarrySchemeMap = new HashMap<>(16);
        // Members referenced by all rows are loaded once before the per-row loop.
        Table<Dimension, String, DynamicObject> dimMembersTable = batchLoadDimensionMembers(rowdatas);
        // Counts from 1 to line up with the saveResult keys and with the row counter in
        // batchLoadDimensionMembers.
        int index = 0;
        for (ImportBillData rowdata : rowdatas) {
            index = index +1;
            // Cleared on any validation failure. A break leaves only the current section, so the
            // before section still runs, and a later error replaces the earlier message under the
            // same row key.
            boolean isAdd = true;
            if (model == 0) {
                addErrorResult(index,ResManager.loadKDString("\u4f53\u7cfb\u4e0d\u5b58\u5728\u3002", "InvAnnualAccountImportPlugin_2", "fi-bcm-formplugin", (Object[]) new String[0]));
                continue;
            }
            if(dimensionDictionaries.isEmpty()) {
            	addErrorResult(index,ResManager.loadKDString("\u4f53\u7cfb\u4e0b\u4e0d\u5b58\u5728\u4efb\u4f55\u7ef4\u5ea6\uff0c\u8bf7\u68c0\u67e5\u3002", "InvAnnualAccountImportPlugin_3", "fi-bcm-formplugin", (Object[]) new String[0]));
            	continue;
            }
            DynamicObject annaccount = BusinessDataServiceHelper.newDynamicObject("bcm_annualaccount");
            annaccount.set("model",this.model);
            annaccount.set("isopen",rowdata.getData().getBooleanValue("isopen"));
            // Only the first object of annualaccountafter is read. Its keys name a dimension by
            // number or mapped field, and each value holds the member number.
            JSONArray jsonArrayafter=rowdata.getData().getJSONArray("annualaccountafter");
            if (jsonArrayafter != null && !jsonArrayafter.isEmpty() ) {
            	for(Map.Entry<String, Object> row:jsonArrayafter.getJSONObject(0).entrySet()) {
                    Dimension dimension = selectDimension(row.getKey());
                    if (dimension != null  ) {
                    	JSONObject dimJson=(JSONObject)row.getValue();
                    	if (dimJson != null ) {
                    		String memNum = dimJson.getString("number");
                            // An empty member number is skipped and leaves that dimension's field
                            // unset.
                            if (StringUtils.isNotEmpty(memNum)) {
                                DynamicObject mem = dimMembersTable.get(dimension, memNum);
                                if (mem == null) {
                                    isAdd = false;
                                    addErrorResult(index,String.format(ResManager.loadKDString("\u7ef4\u5ea6\uff1a%1$s \u4e0b\u7f16\u7801\u4e3a %2$s \u7684\u6210\u5458\u4e0d\u5b58\u5728\u3002", "InvAnnualAccountImportPlugin_4", "fi-bcm-formplugin", (Object[]) new String[0]), dimension.getName(), memNum));
                                    break;
                                } else if (dimension.getNumber().equals("Account") && mem.getDynamicObjectType().getProperty("islosscarry")!=null && !mem.getBoolean("islosscarry")) {
                                    isAdd = false;
                                    addErrorResult(index,ResManager.loadKDString("\u8282\u8f6c\u540e\u79d1\u76ee\u5fc5\u987b\u662f\u635f\u76ca\u7ed3\u8f6c\u79d1\u76ee\u3002", "InvAnnualAccountImportPlugin_5", "fi-bcm-formplugin", (Object[]) new String[0]));
                                    break;
                                } else {
                                    // The member is stored in the record field named by the
                                    // dimension's fieldmapped.
                                    annaccount.set(dimension.getFieldmapped(), mem);
                                }
                            }
                    		}
                    }
            	}
            }
            DynamicObjectCollection annualaccount = annaccount.getDynamicObjectCollection("annualaccountbefore");
            // Each before entry needs a dimension object with a number; a failure stops reading
            // further entries for this row.
            JSONArray jsonArray=rowdata.getData().getJSONArray("annualaccountbefore");
            if (jsonArray != null && !jsonArray.isEmpty()) {
            	for(Object account:jsonArray) {
            		JSONObject accJson = (JSONObject)account;
            		JSONObject dimenJson=accJson.getJSONObject("dimension");
            		if ( dimenJson== null || !StringUtils.isNotEmpty(dimenJson.getString("number"))) {
                		isAdd = false;
                        addErrorResult(index,ResManager.loadKDString("\u8282\u8f6c\u524d\u7ef4\u5ea6\u7ec4\u5408\uff0c\u7ef4\u5ea6\u4fe1\u606f\u4e0d\u80fd\u4e3a\u7a7a\u3002", "InvAnnualAccountImportPlugin_6", "fi-bcm-formplugin", (Object[]) new String[0]));
                        break;
                	}
            		Dimension dimension = selectDimension(dimenJson.getString("number"));
            		if (dimension == null) {
            			addErrorResult(index,ResManager.loadKDString("\u8282\u8f6c\u524d\u7ef4\u5ea6\u7ec4\u5408\uff0c\u7ef4\u5ea6\u4fe1\u606f\u4e0d\u80fd\u4e3a\u7a7a\u3002", "InvAnnualAccountImportPlugin_6", "fi-bcm-formplugin", (Object[]) new String[0]));
            			isAdd=false;
            			break;
            		}
            		// dimmembernum may use the "parent:value" form, which
            		// batchLoadDimensionMembers keys property values under.
            		DynamicObject member = dimMembersTable.get(dimension, accJson.getString("dimmembernum"));
            		if (member == null) {
            			addErrorResult(index,ResManager.loadKDString("\u8282\u8f6c\u524d\u7ef4\u5ea6\u6210\u5458\u4e0d\u5b58\u5728\u3002", "InvAnnualAccountImportPlugin_7", "fi-bcm-formplugin", (Object[]) new String[0]));
                        isAdd = false;
            			break;
            		}else {
            			DynamicObject  dy = annualaccount.addNew();
            			dy.set("dimension", dimension.getDynamicObject());
            			dy.set("dimmembernum", member.getString("number"));
            			dy.set("dimensionmember", member.getLong("id"));
            			// Scope defaults to "10" when the entry has none.
            			dy.set("scope", accJson.get("scope")==null?"10":accJson.getString("scope"));
            		}
            		
            	}
            }
    		
            if (isAdd) {
            	LossCarryScheme  loss = new LossCarryScheme(annaccount, dimensionMap);
            	loss.setModel(model);
            	// fastjson's getIntValue gives 0 for a missing dseq. Because the map is keyed by
            	// dseq, a later row with the same dseq replaces the earlier one, and the replaced
            	// row keeps its preset success entry.
            	loss.setSeq(rowdata.getData().getIntValue("dseq"));
            	loss.setRowIndex(index);
            	lossCarrySchemeMap.put(loss.getSeq(), loss);
            }
        }
        return lossCarrySchemeMap;

    }
    
    /**
     * 增加错误信息
     * 
     * @param index 行序号
     * @param msg   失败原因
     */
    private void addErrorResult(int index, String msg) {
    	// Marks the whole import as failed, even if other rows succeed.
    	isSuccess = false;
    	InvAnnualBillResult result = new InvAnnualBillResult();
    	result.setSucess(false);
    	// Keeps the 0-based index and row data from the preset entry, so index must already be a
    	// saveResult key. The message is wrapped in the localized failure template.
    	result.setIndex(this.saveResult.get(index).getIndex());
    	result.setData(this.saveResult.get(index).getData());
        result.setMessage(String.format(ResManager.loadKDString("\u5bfc\u5165\u5931\u8d25\uff0c\u5931\u8d25\u539f\u56e0\u5982\u4e0b\uff1a%s", "InvAnnualAccountImportPlugin_8", "fi-bcm-formplugin", (Object[]) new String[0]), msg));
        this.saveResult.put(index, result);
    }
    
    /**
     * 增加成功信息
     * 
     * @param index 行序号
     */
    private void addSuccessResult(int index) {
    	// Replaces the entry with a fresh successful one that carries no message.
    	InvAnnualBillResult result = new InvAnnualBillResult();
        result.setSucess(true);
    	result.setIndex(this.saveResult.get(index).getIndex());
    	result.setData(this.saveResult.get(index).getData());
    	this.saveResult.put(index, result);
    }

    /**
     * 维度与维度成员对应
     */
    private void setGroupMap(String dimnum, String member, Map<Dimension, List<String>> dimMap) {
        // Unknown dimension numbers are ignored; duplicate member numbers are kept in the list.
        Dimension dimension = dimensionDictionaries.get(dimnum.toLowerCase(Locale.ENGLISH));
        if (dimension == null) {
            return;
        }
        if (dimMap.get(dimension) == null) {
            dimMap.put(dimension, new ArrayList<>(10));
        }
        dimMap.get(dimension).add(member);
    }
    
    /**
     * 通过维度number获取维度对象
     */
    private Dimension selectDimension(String dimnum) {
        // Lowercases the input to match the dictionary's number keys.
        return dimensionDictionaries.get(dimnum.toLowerCase(Locale.ENGLISH));
    }

    /**
     * 批量加载维度成员
     *
     * @param rowdatas 行数据集合
     * @return 维度、成员编码与成员对象的对应表
     */
    private Table<Dimension, String, DynamicObject> batchLoadDimensionMembers(List<ImportBillData> rowdatas) {
        //维度与维度成员的对应关系
        Map<Dimension, List<String>> dimMap = new HashMap<>(16);
        // Counts rows from 1 so that an error in this loop lands on the matching saveResult key.
        int seq = 1;
        //将所有需要查询的成员进行归类
        for (ImportBillData rowdata : rowdatas) {
            try {
            	JSONArray jsonArrayafter=rowdata.getData().getJSONArray("annualaccountafter");
                if (jsonArrayafter != null && !jsonArrayafter.isEmpty()) {
                	// The "model" key is skipped because it is not a dimension.
                	jsonArrayafter.getJSONObject(0).forEach((dimnum,dim)->{
                		if (dim instanceof JSONObject) {
                    		JSONObject dimJson =(JSONObject)dim;
                    		if (dimJson!= null && !"model".equalsIgnoreCase(dimnum)) {
                        		if( StringUtils.isNotEmpty(dimJson.getString("number"))) {
                        			setGroupMap(dimnum, dimJson.getString("number"), dimMap);
                        		}
                        	}
                    	}
                	});
                }
                JSONArray jsonArray=rowdata.getData().getJSONArray("annualaccountbefore");
                if (jsonArray != null && !jsonArray.isEmpty()) {
                	jsonArray.forEach(dim->{
                    	if (dim instanceof JSONObject) {
                    		JSONObject dimJson =(JSONObject)dim;
                    		if (dimJson!= null && dimJson.getJSONObject("dimension")!=null && StringUtils.isNotEmpty(dimJson.getJSONObject("dimension").getString("number"))  && StringUtils.isNotEmpty(dimJson.getString("dimmembernum"))) {
                        		setGroupMap(dimJson.getJSONObject("dimension").getString("number"),dimJson.getString("dimmembernum"), dimMap);
                        	}
                    	}
                    });
				}
                
            } catch (Exception e) {
            	// A failure while grouping one row records its message and moves on to the next
            	// row.
            	addErrorResult(seq, e.getMessage());
            }
            seq++;
        }

        Table<Dimension, String, DynamicObject> dimMembersTable = HashBasedTable.create();
        dimMap.forEach((dimension, memers) -> {
            // For numbers containing a colon, the text after the last colon is collected for the
            // property-value query; for example, "A:B" contributes "B".
            List<String> sysProperty = new ArrayList<>(10);
            memers.stream().forEach(memer -> {
                if (memer.contains(":")) {
                    sysProperty.add(memer.substring(memer.lastIndexOf(':') + 1));
                }
            });
            // One query per dimension for all its numbers. Account also loads islosscarry for the
            // check in createLossSchemes.
            DynamicObject[] memberDys =
                    BusinessDataServiceHelper.load(dimension.getEntity(),
                    		"Account".equals(dimension.getNumber())?"id,islosscarry,number":"id,number",
                                                   new QFilter[] {
                                                                  new QFilter("model", "=", this.model),
                                                                  new QFilter("number", "in", memers)
                                                         });
            if (memberDys.length > 0) {
                Arrays.stream(memberDys).forEach(memberDy -> {
                    // Plain members are keyed by their own number.
                    dimMembersTable.put(
                                                               dimension, memberDy.getString("number"), memberDy);
                });
            }
            // 属性扩展维度成员查询
            memberDys =
                      BusinessDataServiceHelper.load(
                                                     "bcm_definedpropertyvalue", "id,number,parentid",
                                                     new QFilter[] {
                                                                    new QFilter("model", "=", this.model),
                                                                    new QFilter("number", "in", sysProperty),
                                                                    new QFilter("dimension.id", "=", dimension.getId())
                                                           });
            // Property values of this dimension whose number matched a collected suffix.
            if (memberDys.length > 0) {
                Arrays.stream(memberDys).forEach(memberDy -> {
                    String number = memberDy.getString("number");
                    // The key is rebuilt as "parentnumber:number", or just the number when the
                    // parent number is empty, so it matches the string the rows use. For example,
                    // value B under parent A gets key "A:B".
                    String parentnum = memberDy.getString("parentid.number");
                    dimMembersTable.put(
                                        dimension,
                                        (StringUtils.isEmpty(parentnum) ? number : parentnum) + ':' + number,
                                        memberDy);
                });
            }
        });
        // Lookups that find no entry return null, which createLossSchemes reports as a missing
        // member.
        return dimMembersTable;
    }
}
