/*
 * Lists the report adjustment data rows of one consolidation model that match the query form, and
 * saves that query as a reusable plan. On each list load, setFilter rewrites the user's quick
 * filters and then appends an id filter taken from queryRptAdjustDataIds. That method turns the
 * form fields, the dimension members cached under f7MapCACHEKEY and the user's member permissions
 * into one QFilter. It loads the matching rows and keeps their ids. The page cache is the shared
 * state: afterCreateNewData must put KEY_MODEL_ID there before any query, and the other plugin
 * code reads f7 selections, mandatory markers, dimMap and pkId from it. Button clicks and dialog
 * callbacks drive the rest: refreshing the diff view, save or save-as of the plan inside a
 * transaction, opening the adjustment behind a row, and starting a background job for the olap org
 * data.
 */
package kd.fi.bcm.formplugin.adjust.report;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleValue;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.lang.Lang;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.adjust.check.AdjustCheckServiceHelper;
import kd.fi.bcm.business.adjust.model.AdjustModel;
import kd.fi.bcm.business.adjust.task.AdjustOlapOrgUpGradleTask;
import kd.fi.bcm.business.permission.cache.BcmPermSingleModel;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.util.CreateCommonFieldUtil;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.DebugServiceHelper;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.util.AdjustModelUtil;

/**
 * Reads the f7 selection map, the mandatory-selection set, f7KeyList, dimMap and the per-dimension
 * member lists from the page cache without writing them, so whatever fills the form must have put
 * them there before a query, refresh or save runs.
 */
public class AbstractRptAdjustQueryPlugin extends AbstractAdjustBaseListPlugin {

    /**
     * Page cache key of a Base64-serialized Map<String,Set<Long>>. Each key is
     * "membermodel_dimnumber_dseq" with the dimension number in lower case, and its value is the
     * selected member ids. AuditTrail may also have an entry under its plain lower-case number,
     * and entity selections sit under "bcm_entitymembertree_entity_1".
     */
    protected static final String f7MapCACHEKEY = "f7MapCacheKey";
    /**
     * Entry collection on bcm_rptadjustqueryplan that actionSave fills with one row per saved
     * member selection.
     */
    protected static final String comDImEntry = "commembentry";
    /**
     * Page cache key of a JSON list of further cache keys, one for each dimension, whose values
     * are JSON lists of the selected members with id, number, pid and scope.
     */
    protected static final String f7KeyList = "f7KeyList";
    /**
     * Page cache key of a JSON set; both beforeRefreshCheck and validate refuse to go on while it
     * holds fewer than three entries.
     */
    protected static final String mustInputF7CacheKey="mustInput";
    /**
     * Close-callback action ids. action_save opens an empty base dialog and ends in handelBaseBack
     * with isSave false, a save-as; action_base prefills the current plan and ends with isSave
     * true, an overwrite.
     */
    private static final String action_save="action_save";
    private static final String action_base="action_base";
    /**
     * Reads the model at test time, so the lambda works even though it is built before the model
     * exists; addNameAndTimeFilter and beforeRefreshCheck use it to skip unset fields.
     */
    protected Predicate<String> modelValueIsNotNull=field ->getModel().getValue(field)!=null
            && getModel().getValue(field)!="";
    /**
     * Form field keys for the operator-name filters and the inclusive time ranges that go with
     * them.
     */
    protected static final String CREATOR_NAME="creatorname";
    protected static final String CREATE_TIME_START="createtimestart";
    protected static final String CREATE_TIME_END="createtimeend";
    protected static final String MODIFIER_NAME="modifiername";
    protected static final String MODIFY_TIME_START="modifytimestart";
    protected static final String MODIFY_TIME_END="modifytimeend";
    protected static final String REVIEWER_NAME="reviewername";
    protected static final String REVIEW_TIME_START="reviewtimestart";
    protected static final String REVIEW_TIME_END="reviewtimeend";
    /**
     * Three groups, one each for create, modify and review. Each group holds name, start-time and
     * end-time in that order, and each element is {field key, display label}. addNameAndTimeFilter
     * reads index [i][0] of each element, and beforeRefreshCheck reads the labels at [1][1] and
     * [2][1] for its message, so the order inside a group must not change.
     */
    protected static String[][][] groupArrs=
            {
             {{CREATOR_NAME,"\u521b\u5efa\u4eba\u540d\u79f0"},
              {CREATE_TIME_START,"\u521b\u5efa\u8d77\u59cb\u65f6\u95f4"},
              {CREATE_TIME_END,"\u521b\u5efa\u622a\u6b62\u65f6\u95f4"},
             },
             {{MODIFIER_NAME,"\u6700\u540e\u4fee\u6539\u4eba\u540d\u79f0"},
              {MODIFY_TIME_START,"\u6700\u540e\u4fee\u6539\u8d77\u59cb\u65f6\u95f4"},
              {MODIFY_TIME_END,"\u6700\u540e\u4fee\u6539\u622a\u6b62\u65f6\u95f4"},
            },
             {{REVIEWER_NAME,"\u5ba1\u6838\u4eba\u540d\u79f0"},
             {REVIEW_TIME_START,"\u5ba1\u6838\u8d77\u59cb\u65f6\u95f4"},
             {REVIEW_TIME_END,"\u5ba1\u6838\u622a\u6b62\u65f6\u95f4"},
             }
            };

    /**
     * Used only to record exceptions thrown while writing the view log after a hyperlink opens an
     * adjustment.
     */
    protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(AbstractRptAdjustQueryPlugin.class);



    @Override
    public void afterCreateNewData(EventObject e){
        super.afterCreateNewData(e);
        String modelId=(String)getFormCustomParam("KEY_MODEL_ID");
        this.getModel().setValue("model", modelId);
        this.getPageCache().put("KEY_MODEL_ID", modelId);
    }

    @Override
    public void initialize(){
        // Hooks setFilter and packData onto the list control, so every load of billlistap is
        // narrowed to the ids of the current query and shows debit and credit in the trimmed form.
        super.initialize();
        BillList billList=this.getControl("billlistap");
        billList.addSetFilterListener(this::setFilter);
        billList.addPackageDataListener(this::packData);
    }

    /**
     * Builds two maps keyed by list column key and stores them for beforeCreateListColumns. colMap
     * holds the caption, which is null for status and journal type, and isOne records whether
     * exactly one value was chosen for that column.
     */
    private void cacheForCreateListColumns(){
        String modelId=this.getPageCache().get("KEY_MODEL_ID");
        QFilter modelfilter=new QFilter("model","=",LongUtil.toLong(modelId));
        Map<String,ILocaleValue> colMap=new HashMap<>(16);
        Map<String,Boolean> isOne=new HashMap<>(16);
        List<String> keys= Lists.newArrayList("status","journaltype");
        for(String key:keys){
            // Form field "status" becomes the column key "adjust.status", and "journaltype"
            // becomes "adjust.journaltype".
            String colkey="adjust."+key.toLowerCase(Locale.ENGLISH);
            colMap.put(colkey, null);
            isOne.put(colkey, false);
            String status=(String)getModel().getValue(key);
            if(!StringUtils.isEmpty(status) && !StringUtils.isEmpty(status.trim())){
                // Counts the non-blank parts of the comma list. For example, "A,,B" gives two
                // parts and isOne stays false, while "A," gives one part and isOne becomes true.
                String[] statuses=status.split(",");
                int num=0;
                for(String sta:statuses){
                    if(StringUtils.isEmpty(sta.trim())){
                        continue;
                    }
                    num++;
                }
                if(num==1){
                    isOne.put(colkey, true);
                }
            }
        }
        // User-defined dimensions are stored in the column named by fieldmapped, and other
        // dimensions in the column named by their number. Adding ".name" gives the display column,
        // so this key matches the list field key.
        DynamicObject[] dims=BusinessDataServiceHelper.load("bcm_dimension", "id,number,name,membermodel,"
                + "fieldmapped,dseq", new QFilter[]{modelfilter});
        for(DynamicObject dim:dims){
            String colkey;
            if("bcm_userdefinedmembertree".equals(dim.getString("membermodel"))){
                colkey=dim.getString("fieldmapped").toLowerCase(Locale.ENGLISH)+".name";
            }else{
                colkey=dim.getString("number").toLowerCase(Locale.ENGLISH)+".name";
            }
            colMap.put(colkey, dim.getLocaleString("name"));
            isOne.put(colkey, false);
            // The cached f7 map is read again for each dimension; its key is built the same way as
            // in queryRptAdjustDataIds, membermodel, lower-case number and dseq joined by
            // underscores.
            Map<String, Set<Long>> f7map=(Map<String, Set<Long>>)SerializationUtils.deSerializeFromBase64(
                    this.getPageCache().get(f7MapCACHEKEY));
            Set<Long> memberIds=f7map.get(dim.getString("membermodel")+"_"+dim.getString("number")
                    .toLowerCase(Locale.ENGLISH)+"_"+dim.getString("dseq"));
            // A dimension with exactly one selected member gets isOne true. Every row then shares
            // that value, and beforeCreateListColumns hides the column.
            if(memberIds!=null && memberIds.size()>0 && memberIds.size()==1){
                isOne.put(colkey, true);
            }
        }
        // Both maps are byte-serialized into the page cache; beforeCreateListColumns reads them
        // back right after calling this method.
        this.getPageCache().put("colMap", ObjectSerialUtil.toByteSerialized(colMap));
        this.getPageCache().put("isOne", ObjectSerialUtil.toByteSerialized(isOne));
    }

    /**
     * Returns the bcm_rptadjustdata ids that match the form, or null in three cases: the selected
     * entities all lack permission, a scenario, fiscal year or period dimension has no selection,
     * or no rows match. showDiffView treats null as "no ids". setFilter puts the result straight
     * into an "id in" filter.
     */
    public Object[] queryRptAdjustDataIds(){
        Long modelId= LongUtil.toLong(this.getPageCache().get("KEY_MODEL_ID"));
        QFilter modelfilter=new QFilter("model","=",modelId);
        // modelfilter only restricts the dimension load, while filter gathers every condition on
        // the data rows.
        QFilter filter=new QFilter("model","=",modelId);
        List<String> keys=Lists.newArrayList("status","journaltype","journalnumber");
        for(String key:keys){
            String status=(String)getModel().getValue(key.toLowerCase(Locale.ENGLISH));
            // Skips unset fields and the value ",," so they add no condition.
            if(StringUtils.isEmpty(status) || StringUtils.isEmpty(status.trim()) ||",,".equals(status.trim())){
                continue;
            }
            // The journal number matches as a substring, the journal type by equality, and status
            // by membership. For example, status "A,B" gives adjust.status in [A, B].
            if("journalnumber".equals(key)){
                filter.and(new QFilter("adjust.number","like","%"+status+"%"));
            }else if("journaltype".equals(key)){
                filter.and(new QFilter("adjust.journaltype","=",status));
            }else{
                filter.and(new QFilter("adjust."+key.toLowerCase(Locale.ENGLISH),"in",status.split(",")));
            }
        }
        String bussnesstype = (String)getModel().getValue("bussnesstype");
        if(StringUtils.isNotEmpty(bussnesstype)){
            filter.and(new QFilter("adjust.bussnesstype","=",bussnesstype));
        }
        // When an entity is chosen on the form, it filters the adjustment's entity by number.
        // Later it also limits process members, and the kept rows, to the related-process pool.
        DynamicObject entity=(DynamicObject)getModel().getValue("entity");
        if(entity!=null){
            filter.and(new QFilter("adjust.entity.number","=",entity.getString("number")));
        }
        List<String> dimKeys= Lists.newArrayList("bcm_scenemembertree",
                "bcm_fymembertree","bcm_periodmembertree");
        DynamicObject[] dims=BusinessDataServiceHelper.load("bcm_dimension", "id,number,membermodel,dseq,fieldmapped"
                , new QFilter[]{modelfilter});
        // The entity selection is cut to the members the user may see before any dimension is
        // handled. If none remain, the whole query returns null.
        Map<String,Set<Long>> f7map=(Map<String,Set<Long>>)SerializationUtils.deSerializeFromBase64(this.getPageCache().get(f7MapCACHEKEY));
        Set<Long> entitySet = f7map.get("bcm_entitymembertree_entity_1");
        if(entitySet != null){
            entitySet = getPermEntity(entitySet, Long.toString(modelId));
            if(CollectionUtils.isEmpty(entitySet))
                return null;
            f7map.put("bcm_entitymembertree_entity_1",entitySet);
        }
        Collection<String> olapOrgCollections = null;
        for(DynamicObject dim:dims){
            String dimNumber = dim.getString("number");
            // Unlike cacheForCreateListColumns, the key has no ".name" suffix, because here it
            // filters the stored member id field.
            String colkey;
            if("bcm_userdefinedmembertree".equals(dim.getString("membermodel"))){
                colkey=dim.getString("fieldmapped").toLowerCase(Locale.ENGLISH);
            }else{
                colkey=dim.getString("number").toLowerCase(Locale.ENGLISH);
            }
            // memberIds is the cached set itself, so the expansion helpers below add members to it
            // in place.
            Set<Long> memberIds=f7map.get(dim.getString("membermodel")+"_"+dim.getString("number")
                    .toLowerCase(Locale.ENGLISH)+"_"+dim.getString("dseq"));
            // Process selections are expanded to the members that summary processes stand for, and
            // Entity selections are turned into olap org strings. Every other dimension is widened
            // to all members sharing a selected number; for AuditTrail the lower-case
            // dimension-number entry replaces the normal one when it exists.
            if("Process".equals(dimNumber))
                dealProcessMember(modelId, memberIds);
            else if("Entity".equals(dim.getString("number"))){
                olapOrgCollections = getOlapOrgs(modelId, memberIds);
            }
            else {
                if ("AuditTrail".equals(dimNumber) && f7map.get(dimNumber.toLowerCase(Locale.ENGLISH)) != null)
                    memberIds = f7map.get(dimNumber.toLowerCase(Locale.ENGLISH));
                String dimEntity = dim.getString("membermodel");
                dealAllShareMemberId(modelId, dimEntity, memberIds);
            }
            if(memberIds!=null && memberIds.size()>0){
                // With an entity chosen, a Process selection keeps only the ids of the
                // related-process pool members.
                if(entity!=null && "Process".equalsIgnoreCase(dimNumber)){
                    String modelNum = MemberReader.findModelNumberById(modelId);
                    memberIds.retainAll(AdjustCheckServiceHelper.transfNum2Ids(modelNum, "Process", OrgRelaProcessMembPool.getRelaProcessMembPool()));
                }
                Set<Long> prem= new HashSet<>(16);
                // Users without manager rights on the model lose the members they have no
                // permission for. The no-permission set is computed once per member model and then
                // read from "<membermodel>noPrem" in the page cache.
                if (!isModelManagerPerm(modelId)) {
                    String permString = getPageCache().get(dim.getString("membermodel") + "noPrem");
                    if (StringUtils.isEmpty(permString))
                        prem = dealAndCachePrem(dim);
                    else
                        prem = (Set<Long>) ObjectSerialUtil.deSerializedBytes(permString);
                    memberIds.removeAll(prem);
                }
                // For Entity the filter is on olaporg strings, not on member ids, and nothing is
                // added when no olap org survived. When the selection is a common-field set, the
                // ids are replaced by getAllMembByCommonField before filtering.
                if(!CreateCommonFieldUtil.isCommonField(memberIds)){
                    if("Entity".equals(dim.getString("number"))){
                        if (olapOrgCollections != null && !olapOrgCollections.isEmpty())
                            filter.and("olaporg", "in", olapOrgCollections);
                    }
                    else {
                        filter.and(new QFilter(colkey, "in", memberIds));
                    }
                } else {
                    filter.and(new QFilter(colkey, "in", CreateCommonFieldUtil
                            .getAllMembByCommonField(dim.getString("membermodel"), memberIds, this.getModelId())));
                }
            }else{
                // An empty scenario, fiscal year or period selection ends the query with null. An
                // empty selection on any other dimension means "all members", minus the
                // no-permission ones for non-managers.
                if(dimKeys.contains(dim.getString("membermodel"))){
                    return null;
                }
                if(!isModelManagerPerm(modelId)){
                    Set<Long> prem= new HashSet<>(16);
                    String permString = getPageCache().get(dim.getString("membermodel")+"noPrem");
                    if(StringUtils.isEmpty(permString))
                        prem = dealAndCachePrem(dim);
                    else
                        prem = (Set<Long>)ObjectSerialUtil.deSerializedBytes(permString);
                    // Same related-process restriction as above, applied to the excluded set, so
                    // only excluded members of that pool are filtered out.
                    if(entity!=null && "Process".equalsIgnoreCase(dimNumber)){
                        String modelNum = MemberReader.findModelNumberById(modelId);
                        prem.retainAll(AdjustCheckServiceHelper.transfNum2Ids(modelNum, "Process", OrgRelaProcessMembPool.getRelaProcessMembPool()));
                    }
                    // For Entity the excluded ids are filtered on the entity field, and
                    // olapOrgCollections is recomputed from the excluded set.
                    if("Entity".equals(dim.getString("number"))){
                        olapOrgCollections = getOlapOrgs(getModelId(), prem);
                        filter.and(new QFilter("entity", "not in", prem));
                    }
                    else
                        filter.and(new QFilter(colkey,"not in",prem));
                }
            }
        }
        // Operator-name and time-range conditions come last and apply to every query.
        addNameAndTimeFilter(filter);
        DynamicObject[] rptAdjustDatas=BusinessDataServiceHelper.load("bcm_rptadjustdata",
                "adjust,id,groupnum,currency,process.number", new QFilter[]{filter});
        // In debug mode the final filter and the raw f7 cache are written to the log at error
        // level, so they show up without changing log settings.
        if(DebugServiceHelper.isDebugModel()) {
            log.error("AbstractRptAdjustQueryPlugin DynamicObject filter:" + filter);
            log.error("AbstractRptAdjustQueryPlugin DynamicObject f7Cache:" + this.getPageCache().get(f7MapCACHEKEY));
        }
        if(rptAdjustDatas.length<=0){
            return null;
        }
        List<Long> ids=new ArrayList<>(rptAdjustDatas.length);
        // Rows whose adjust or currency reference is not loaded as an object are dropped. When an
        // entity is chosen, only rows whose process number belongs to the related-process pool are
        // kept.
        for(DynamicObject rptAdjustData:rptAdjustDatas){
            if(rptAdjustData.get("adjust")==null || !(rptAdjustData.get("adjust") instanceof DynamicObject)){
                continue;
            }
            if(rptAdjustData.get("currency")==null || !(rptAdjustData.get("currency") instanceof DynamicObject)) {
                continue;
            }
            if(entity==null || OrgRelaProcessMembPool.isRelaProcess(rptAdjustData.getString("process.number")))
                ids.add(rptAdjustData.getLong("id"));
        }
        return ids.toArray();
    }

    /**
     * Checks whether the model is in the user's limited model list. The answer is kept in the page
     * cache as "true" or "false" under one key, matching the single model id the page keeps, so
     * the permission service is asked once per page.
     */
    private boolean isModelManagerPerm(long modelId){
        Boolean isModelPerm = null;
        String modelPrem = getPageCache().get("modelPermission");
        if(StringUtils.isEmpty(modelPrem)) {
            isModelPerm = MemberPermHelper.getLimitedModelListByUser().contains(modelId);
            this.getPageCache().put("modelPermission", String.valueOf(isModelPerm));
        }
        else
            isModelPerm = Boolean.valueOf(modelPrem);
        return isModelPerm;
    }

    /**
     * Builds a new set of the entity ids that are not in the user's no-permission set for
     * bcm_entitymembertree and leaves the input set unchanged. An empty result makes
     * queryRptAdjustDataIds return null.
     */
    private Set<Long> getPermEntity(Set<Long> entitySet, String modelId){
       Set<Long> newEntitySet = new HashSet<>();
       Set<Long> noPermMembers = MemberPermHelper.getNoPermMembers("bcm_entitymembertree", modelId);
       for(Long entityId:entitySet){
           if(!noPermMembers.contains(entityId))
               newEntitySet.add(entityId);
       }
       return newEntitySet;
    }

    /**
     * For each group in groupArrs, maps the name field to the adjust operator property and adds a
     * substring match on it. It then bounds that operator's time property from the start field and
     * from the end field, both inclusive. For example, modifiername "abc" gives
     * adjust.modifier.name like "%abc%".
     */
    private void addNameAndTimeFilter(QFilter filter){
        for(String[][] strings:groupArrs){
            String operatorSign=strings[0][0];
            String startSign=strings[1][0];
            String endSign=strings[2][0];
            String operatorProp;
            String timeProp;
            switch (operatorSign){
                case CREATOR_NAME:
                    operatorProp = "adjust.creator.name";
                    timeProp = "adjust.createtime";
                    break;
                case MODIFIER_NAME:
                    operatorProp = "adjust.modifier.name";
                    timeProp = "adjust.modifytime";
                    break;
                case REVIEWER_NAME:
                    operatorProp = "adjust.reviewer.name";
                    timeProp = "adjust.reviewtime";
                    break;
                default :
                    // groupArrs holds only the three name keys handled above, so this branch runs
                    // only if a new group is added without its own case.
                    throw new KDBizException("");
            }
            if (modelValueIsNotNull.test(operatorSign)){
                filter.and(operatorProp,"like","%"+getModel().getValue(operatorSign)+"%" );
            }
            if (modelValueIsNotNull.test(startSign)){
                filter.and(timeProp,">=", getModel().getValue(startSign));
            }
            if (modelValueIsNotNull.test(endSign)){
                filter.and(timeProp,"<=",getModel().getValue(endSign));
            }
        }
    }

    // Adds the process members that the selected summary process members stand for
    private void dealProcessMember(Long modelId,Set<Long> memberIds){
        // memberIds is queried first and then added to in place. The loop walks the result of the
        // first query, so new ids are not expanded again.
        QFilter pFilter = new QFilter("model","=",modelId);
        pFilter.and("id","in",memberIds);
        DynamicObjectCollection col = QueryServiceHelper.query("bcm_processmembertree", "id,number"
                ,new QFilter[]{pFilter});
        DynamicObject entity=(DynamicObject)getModel().getValue("entity");
        for(DynamicObject obj:col){
            String memNumber = obj.getString("number");
            // With an entity chosen, process members outside the related-process pool are not
            // expanded.
            if(entity!=null && !OrgRelaProcessMembPool.isRelaProcess(memNumber)){
                continue;
            }
            // EJET adds DEJE plus EICA, EIT, EOE, ECF and EOther, while SEJE adds the same five
            // without DEJE. Either way, the matching ids of this model join the selection.
            if("EJET".equals(memNumber) || "SEJE".equals(memNumber)){
                QFilter mFilter = new QFilter("model","=",modelId);
                if("SEJE".equals(memNumber))
                    mFilter.and("number","in",new String[]{"EICA","EIT","EOE","ECF","EOther"});
                else {
                    mFilter.and("number","in",new String[]{"DEJE", "EICA", "EIT", "EOE", "ECF", "EOther"});
                }
                DynamicObjectCollection realCol = QueryServiceHelper.query("bcm_processmembertree",
                        "id,number", new QFilter[]{mFilter});
                for(DynamicObject mem:realCol){
                    memberIds.add(mem.getLong("id"));
                }
                continue;
            }
            // Choosing either RAdj or ERAdj adds the ids of both members.
            if("RAdj".equals(memNumber) || "ERAdj".equals(memNumber)){
                QFilter mFilter = new QFilter("model","=", LongUtil.toLong(modelId));
                mFilter.and("number","in",new String[]{"RAdj","ERAdj"});
                DynamicObjectCollection realCol = QueryServiceHelper.query("bcm_processmembertree",
                        "id,number", new QFilter[]{mFilter});
                for(DynamicObject mem:realCol){
                    memberIds.add(mem.getLong("id"));
                }
            }
        }
    }

    /**
     * Maps entity member ids to olap org strings. Each member maps its own id to its number. When
     * its longnumber has more than two "!" parts, the parent id maps to the last two parts joined
     * by "_". For example, "G!A!B" gives parent → "A_B" and self → "B". Non-managers lose the
     * entries marked NOPERM; ids without a permission entry count as READWRITE. A null or empty
     * input returns an empty list.
     */
    public Collection<String> getOlapOrgs(Long modelId, Set<Long> memberIds){
        if (memberIds == null || memberIds.isEmpty())
            return Collections.EMPTY_LIST;
        QFilter pFilter = new QFilter("id","in",memberIds);
        DynamicObjectCollection col = QueryServiceHelper.query("bcm_entitymembertree", "id,number,parent.id,longnumber,isleaf"
                ,new QFilter[]{pFilter});
        Map<Long, String> olapOrgMap = new HashMap<>(16);
        for(DynamicObject obj:col){
            String[] longnumbers = obj.getString("longnumber").split("!");
            if(longnumbers.length > 2){
                int parentIndex = longnumbers.length-2;
                // Keyed by parent id, so when two selected children share a parent, the later
                // one's "parent_child" string replaces the earlier one.
                olapOrgMap.put(obj.getLong("parent.id"),longnumbers[parentIndex]+"_"+longnumbers[parentIndex+1]);
            }
            olapOrgMap.put(obj.getLong("id"),obj.getString("number"));
        }
        Collection<String> olapOrgSets = new ArrayList<>(10);
        if(!olapOrgMap.isEmpty()){
            if(isModelManagerPerm(modelId)){
                olapOrgSets = olapOrgMap.values();
            }
            else{
                Map<Long,Integer> memberPermByDimNum = AdjustmentServiceHelper.getMemberPermByDimNum(modelId,"Entity");
                for(Map.Entry<Long,String> pcOrg:olapOrgMap.entrySet()){
                    if(memberPermByDimNum.getOrDefault(pcOrg.getKey(),PermEnum.READWRITE.getValue()) != PermEnum.NOPERM.getValue()){
                        olapOrgSets.add(pcOrg.getValue());
                    }
                }
            }
        }
        return olapOrgSets;
    }

    // Adds all members of the dimension that share a number with the selected members
    private void dealAllShareMemberId(Long modelId,String entity,Set<Long> memberIds){
        // Reads the numbers of the selected ids, then adds every id in the model's member table
        // with one of those numbers. Members that share a number with a selected one thereby join
        // the filter.
        QFilter pFilter = new QFilter("model","=",modelId);
        pFilter.and("id","in",memberIds);
        DynamicObjectCollection col = QueryServiceHelper.query(entity, "id,number"
                ,new QFilter[]{pFilter});
        Set<String> numSet = new HashSet<String>(16);
        for(DynamicObject obj:col){
            numSet.add(obj.getString("number"));
        }
        QFilter mFilter = new QFilter("model", "=", modelId);
        mFilter.and("number", "in", numSet);
        DynamicObjectCollection realCol = QueryServiceHelper.query(entity,
                "id,number", new QFilter[]{mFilter});
        for (DynamicObject mem : realCol) {
            memberIds.add(mem.getLong("id"));
        }
    }

    // Hides zero debit/credit amounts and strips trailing zeros from the others
    private void packData(PackageDataEvent e){
        // Only cell packing for list columns is handled, and only the debit and credit keys. Both
        // values are brought to scale 10 before comparing, so 0, 0.00 and null all show as blank,
        // while 12.5000 shows as 12.5.
        if(ColumnDesc.class.isAssignableFrom(e.getSource().getClass())) {
            String key = ((ColumnDesc) e.getSource()).getKey();
            if ("debit".equals(key) || "credit".equals(key)) {
                BigDecimal bigDecimal = e.getRowData().getBigDecimal(key);
                if (bigDecimal == null || BigDecimal.ZERO.setScale(10).equals(bigDecimal.setScale(10))) {
                    e.setFormatValue(null);
                } else {
                    e.setFormatValue(bigDecimal.stripTrailingZeros());
                }
            }
        }
    }

    // Collects the members without permission and caches them per member model
    private Set<Long> dealAndCachePrem(DynamicObject dim){
        // Takes the member-permission map of this dimension and model and keeps the ids whose
        // value is NOPERM. The set is cached under "<membermodel>noPrem" so queryRptAdjustDataIds
        // can read it without asking again.
        Map<Long,Integer> permissionMap =  MemberPermHelper.getMemberPermission(dim.getString("membermodel"),
                dim.getLong("id"),getModelId());
        Set<Long> prem = new HashSet<>(16);
        for(Map.Entry<Long,Integer> entry:permissionMap.entrySet()){
            if(PermEnum.NOPERM.getValue() == permissionMap.get(entry.getKey())){
                prem.add(entry.getKey());
            }
        }
        getPageCache().put(dim.getString("membermodel")+"noPrem", ObjectSerialUtil.toByteSerialized(prem));
        return prem;
    }


    @Override
    public void setFilter(SetFilterEvent e){
        super.setFilter(e);
        List<QFilter> qfList=new ArrayList<>();
        e.getQFilters().forEach(qFilter -> {
            Arrays.stream(qFilter.recombine()).forEach(qf->{
                // recombine splits a compound filter into its parts, so each part gets its own
                // comparison check against the property of the filter it came from.
                if (qFilter.getProperty().equals("merge") && ("not exists").equalsIgnoreCase(qf.getCP())){
                    qfList.add(new QFilter("process.number", "not in", OrgRelaProcessMembPool.getRelaProcessMembPool()));
                }else{
                    if (qFilter.getProperty().contains(".name")){
                        if (qFilter.getProperty().equals("merge.name")  && ("is not null").equalsIgnoreCase(qf.getCP()) ){
                            qfList.add(new QFilter("process.number", "in", OrgRelaProcessMembPool.getRelaProcessMembPool()));
                        }else if(qFilter.getProperty().equals("merge.name")  && ("is null").equalsIgnoreCase(qf.getCP())){
                            qfList.add(new QFilter("process.number", "not in", OrgRelaProcessMembPool.getRelaProcessMembPool()));
                        }else if ("not like".equalsIgnoreCase(qf.getCP()) || "!=".equalsIgnoreCase(qf.getCP()) || "<>".equalsIgnoreCase(qf.getCP())){
                            qfList.add(qf.and(qf.copy().getProperty().replace(".name", ".number"), qf.getCP(),qf.getValue()));
                        } else {
                            qfList.add(qf.or(qf.copy().getProperty().replace(".name", ".number"), qf.getCP(),qf.getValue()));
                        }
                    }else{
                        qfList.add(qf);
                    }
                }
            });
        });
        // The id list is recomputed on every list load, so each refresh or page change runs the
        // full query built by queryRptAdjustDataIds again.
        qfList.add(new QFilter("id", "in",queryRptAdjustDataIds()));
        e.setQFilters(qfList);
    }

    @Override
    public void itemClick(ItemClickEvent evt){
        super.itemClick(evt);
        // btn_query shows a tip for KDBizException from the check or the refresh. btn_save and
        // btn_base open the plan dialog in save-as or overwrite mode. btn_baselist opens the plan
        // list in a new tab for this model. The olap org upgrade path does not catch the check's
        // exception.
        switch (evt.getItemKey()) {
            case "btn_query":
                try {
                    beforeRefreshCheck();
                    actionRefresh();
                } catch (KDBizException e) {
                    getView().showTipNotification(e.getMessage());
                }
                break;
            case "btn_save":
                showBasePage(action_save);
                break;
            case "btn_base":
                showBasePage(action_base);
                break;
            case "btn_baselist":
                ListShowParameter formShowParameter = new ListShowParameter();
                formShowParameter.setFormId("bcm_rptadjustquery_list");
                formShowParameter.setBillFormId("bcm_rptadjustqueryplan");
                formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                formShowParameter.setCustomParam("model", getModelId());
                getView().showForm(formShowParameter);
                break;
            case "btn_upgradle_olaporg":
                upgradleOlapOrgForAdjust();
                break;
            default:
                break;
        }
    }

    private void upgradleOlapOrgForAdjust() {
        // The same mandatory-selection and time-range check as a query runs before the job starts.
        beforeRefreshCheck();
        Map<String, Object> params = new HashMap<>(16);
        Map<String,Set<Long>> f7map= (Map<String,Set<Long>>)SerializationUtils.deSerializeFromBase64(this.getPageCache().get(f7MapCACHEKEY));
        // The key prefix is the member model, so the fiscal year, period and scenario id sets are
        // found by prefix. If several keys share a prefix, the last one seen wins.
        for(Map.Entry<String,Set<Long>> entry:f7map.entrySet()){
            if(entry.getKey().startsWith("bcm_fymembertree")){
                params.put("yearIds",entry.getValue());
            }else if(entry.getKey().startsWith("bcm_periodmembertree")){
                params.put("periodIds",entry.getValue());
            }else if(entry.getKey().startsWith("bcm_scenemembertree")){
                params.put("scenarioIds",entry.getValue());
            }
        }
        params.put("modelId",getModelId());
        createTask(params);
    }

    private void createTask(Map<String, Object> params) {
        // A realtime job with a random id runs AdjustOlapOrgUpGradleTask as the current user and
        // language. Its progress form closes with action "taskcloseback", which closedCallBack
        // handles.
        JobInfo jobInfo = new JobInfo();
        jobInfo.setAppId(getView().getFormShowParameter().getServiceAppId());
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setName(ResManager.loadKDString("\u5347\u7ea7\u5165\u5e93\u7ec4\u7ec7", "", "", new Object[0]));
        jobInfo.setId(UUID.randomUUID().toString());
        jobInfo.setTaskClassname(AdjustOlapOrgUpGradleTask.class.getName());
        jobInfo.setParams(params);
        jobInfo.setRunByLang(Lang.get());
        jobInfo.setRunByUserId(getUserId());
        CloseCallBack closeCallBack = new CloseCallBack(this, "taskcloseback");
        dispatch(jobInfo, this.getView(), closeCallBack);
    }

    private void dispatch(JobInfo jobInfo, IFormView view, CloseCallBack closeCallBack) {
        // The job may continue in the background after the progress form is left, gets a timeout
        // of 3600, and is tied to this page through the parent page id.
        JobFormInfo clientJobInfo = new JobFormInfo(jobInfo);
        clientJobInfo.setCloseCallBack(closeCallBack);

        // allow the job to keep running in the background
        clientJobInfo.setCanBackground(true);
        clientJobInfo.setTimeout(3600);
        // parent page id
        clientJobInfo.setParentPageId(this.getView().getPageId());
        JobForm.dispatch(clientJobInfo, view);
    }

    private void checkControlPermFromOtherBar() {
        // Reuses the permission item set for btn_addnew on bcm_rptadjustquery_list. Its value has
        // two "@"-separated parts that are passed to doCheckPermission, and no check runs when
        // there are fewer than two parts.
        Map<String, Map<String, String>> permitem = BcmPermSingleModel.getInstance().getPermitem();
        Map<String, String> entityMap = permitem.get("bcm_rptadjustquery_list");
        if (entityMap != null && entityMap.containsKey("btn_addnew")) {
            String[] perm = entityMap.get("btn_addnew").split("@");
            if(perm.length < 2)
                return;
            doCheckPermission(perm[0], perm[1]);
        }
    }


    /**
     * Throws KDBizException when fewer than three mandatory selections exist. It also throws when
     * any group's start time is later than its end time, naming both fields with their labels from
     * groupArrs. Equal times pass.
     */
    protected void beforeRefreshCheck() {
        Set<String> set=SerializationUtils.fromJsonString(getPageCache().get(mustInputF7CacheKey), Set.class);
        if(set.size()<3){
            throw new KDBizException(ResManager.loadKDString("\u8bf7\u9009\u62e9\u5b8c\u6574\uff1a\u60c5\u666f\uff0c\u8d22\u5e74\uff0c\u671f\u95f4\u7ef4\u5ea6\u6210\u5458\u3002",
                    "AbstractRptAdjustQueryPlugin_0", "fi-bcm-formplugin", new Object[0]));
        }
        for(String[][] strings:groupArrs){
            String startSign=strings[1][0];
            String startName=strings[1][1];
            String endSign=strings[2][0];
            String endName=strings[2][1];
            if (modelValueIsNotNull.test(startSign) && modelValueIsNotNull.test(endSign)){
                if (((Date)getModel().getValue(startSign)).compareTo((Date)getModel().getValue(endSign))>0){
                    throw new KDBizException(String.format(ResManager.loadKDString("%1$s\u4e0d\u80fd\u5927\u4e8e%2$s",
                            "AbstractRptAdjustQueryPlugin_13", "fi-bcm-formplugin", new Object[0]), startName, endName));
                }
            }
        }
    }

    /**
     * Opens bcm_adjustquerybase as a modal dialog. For action_base it prefills number, name,
     * description and the cached plan id. Both actions pass applyscope and the model, and the
     * action id comes back to closedCallBack.
     */
    private void showBasePage(String action){
        checkControlPermFromOtherBar();
        FormShowParameter formShowParameter=new FormShowParameter();
        formShowParameter.setFormId("bcm_adjustquerybase");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCaption(ResManager.loadKDString("\u65b9\u6848\u57fa\u672c\u4fe1\u606f", "AbstractRptAdjustQueryPlugin_1", "fi-bcm-formplugin", new Object[0]));
        IDataModel model=getModel();
        if(action_base.equals(action)){
            formShowParameter.setCustomParam("number",model.getValue("number"));
            formShowParameter.setCustomParam("name",model.getValue("name"));
            formShowParameter.setCustomParam("description",model.getValue("description"));
            formShowParameter.setCustomParam("id",this.getPageCache().get("pkId"));
        }
        formShowParameter.setCustomParam("applyscope",model.getValue("applyscope"));
        formShowParameter.setCustomParam("model",getModelId());
        formShowParameter.setCloseCallBack(new CloseCallBack(this, action));
        getView().showForm(formShowParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent){
        // Plan dialog results go to handelBaseBack. For "taskcloseback", the task info JSON is
        // parsed once the task has ended. A success flag in its data leads to a success
        // notification; otherwise the message from the data is shown as an error.
        super.closedCallBack(closedCallBackEvent);
        String actionId=closedCallBackEvent.getActionId();
        if(action_save.equals(actionId)){
            handelBaseBack(closedCallBackEvent, false);
        }else if(action_base.equals(actionId)){
            handelBaseBack(closedCallBackEvent, true);
        } else if("taskcloseback".equals(actionId)) {
            Map<String, Object> result = (Map)closedCallBackEvent.getReturnData();
            if (result != null && result.containsKey("taskinfo")) {
                String taskInfoStr = (String)result.get("taskinfo");
                if (StringUtils.isNotEmpty(taskInfoStr)) {
                    TaskInfo taskInfo = SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
                    if (taskInfo.isTaskEnd()) {
                        String data = taskInfo.getData();
                        if (org.apache.commons.lang3.StringUtils.isNotBlank(data)) {
                            JSONObject dataObj = (JSONObject) JSONObject.parse(data);
                            if (dataObj.getBoolean("success")) {
                                this.getView().showSuccessNotification(ResManager.loadKDString("\u5347\u7ea7\u5165\u5e93\u7ec4\u7ec7\u6210\u529f\u3002",
                                        "AbstractRptAdjustQueryPlugin_14", "fi-bcm-formplugin", new Object[0]));
                            } else {
                                this.getView().showErrorNotification(dataObj.getString("message"));
                            }
                        }
                    }
                }
            }
        }
    }

    private void handelBaseBack(ClosedCallBackEvent closedCallBackEvent, boolean isSave){
        // A null return value leaves the form and the saved plan as they are.
        Map<String,String> returnData=(Map<String,String>)closedCallBackEvent.getReturnData();
        if(returnData!=null){
            actionSave(returnData,isSave);
        }
    }


    private void setBaseInfo(Map<String,String> returnData){
        // Each returned key must be a field of this form's model, because it is written to the
        // field of the same name.
        for(Map.Entry<String, String> entry:returnData.entrySet()){
            getModel().setValue(entry.getKey(), entry.getValue());
        }
    }

    /**
     * isSave true overwrites the current plan and false saves it as a new one. The form takes the
     * dialog values when overwriting, or on a save-as before any plan exists, and in that case
     * pkId then points to the new plan. After validate passes, all steps run in one transaction
     * that rolls back on any throwable.
     */
    private void actionSave(Map<String,String> returnData,boolean isSave){
        String opName = ResManager.loadKDString("\u53e6\u5b58\u4e3a\u6210\u529f\u3002", "AbstractRptAdjustQueryPlugin_2", "fi-bcm-formplugin", new Object[0]);
        if(isSave || (!isSave && this.getPageCache().get("pkId")==null)){
            setBaseInfo(returnData);
        }
        if(validate(isSave ? null : returnData)){
            return;
        }
        try(TXHandle tx=TX.required("bcm_actionSave")){
            try {
                // Overwriting deletes the stored plan and inserts a fresh one, so the plan's id
                // changes and pkId is updated below.
                if (isSave && ((OperationStatus.EDIT==getView().getFormShowParameter().getStatus() ||
                        this.getPageCache().get("pkId") != null))) {
                    QFilter filter=new QFilter("id", "=", Long.valueOf(this.getPageCache().get("pkId")));
                    DeleteServiceHelper.delete("bcm_rptadjustqueryplan",new QFilter[]{filter});
                }
                DynamicObject newPlan = BusinessDataServiceHelper.newDynamicObject("bcm_rptadjustqueryplan");
                DynamicObject dyob=getModel().getDataEntity();
                // An overwrite takes name, number, applyscope and description from the form, while
                // a save-as takes them from the dialog. Every other field always comes from the
                // form.
                if(isSave){
                    newPlan.set("name", dyob.getLocaleString("name"));
                    newPlan.set("number", dyob.getString("number"));
                    newPlan.set("applyscope", dyob.getString("applyscope"));
                    newPlan.set("description", dyob.getLocaleString("description"));
                }else{
                    newPlan.set("name", returnData.get("name"));
                    newPlan.set("number", returnData.get("number"));
                    newPlan.set("applyscope", returnData.get("applyscope"));
                    newPlan.set("description", returnData.get("description"));
                }
                newPlan.set("model", dyob.getDynamicObject("model"));
                newPlan.set("status", dyob.getString("status"));
                newPlan.set("journaltype", dyob.get("journaltype"));
                newPlan.set("modifier", RequestContext.get().getUserId());
                newPlan.set("modifytime", TimeServiceHelper.now());
                newPlan.set("creator", dyob.get("creator"));
                newPlan.set("createtime", dyob.get("createtime"));
                newPlan.set("entity", dyob.get("entity"));
                newPlan.set("bussnesstype", dyob.get("bussnesstype"));
                DynamicObjectCollection coll=newPlan.getDynamicObjectCollection(comDImEntry);
                List<String> f7keys=SerializationUtils.fromJsonString(getPageCache().get(f7KeyList), List.class);
                Map<String,String> dimMap=SerializationUtils.fromJsonString(getPageCache().get("dimMap"), Map.class);
                // dseq numbers the entries from 1 across all dimensions together, so seq is unique
                // within the plan.
                int dseq=1;
                for(String key:f7keys){
                    String members=getPageCache().get(key);
                    if(members==null){
                        continue;
                    }
                    List<Map<String, String>> list=SerializationUtils.fromJsonString(members, List.class);
                    StringBuilder sb=new StringBuilder();
                    for(Map<String, String> map:list){
                        // A member id shorter than four characters is not stored as its own entry.
                        // Its number is joined with ";" into one commonfield entry per dimension
                        // with range 10 and member id 0. For example, ids "12" and "34" with
                        // numbers X and Y give commonfield "X;Y". Longer ids each become an entry
                        // holding the id, the scope as range and the pid, or 0 when the pid is
                        // blank.
                        if(map.get("id").length()<4){
                            if(sb.toString().length()>0){
                                sb.append(';');
                            }
                            sb.append(map.get("number"));
                        }else{
                            String pid= map.get("pid")==null?null:map.get("pid").trim();
                            Long mid=Long.valueOf(map.get("id"));
                            int range=Integer.parseInt(map.get("scope"));
                            DynamicObject entry= new DynamicObject(coll.getDynamicObjectType());
                            entry.set("comdimension", dimMap.get(key));
                            entry.set("seq", Integer.valueOf(dseq++));
                            entry.set("commembid", mid);
                            entry.set("range", Integer.valueOf(range));
                            entry.set("pid", StringUtils.isEmpty(pid)?Long.valueOf(0l):pid);
                            coll.add(entry);
                        }
                    }
                    if(sb.toString().length()>0){
                        DynamicObject entry= new DynamicObject(coll.getDynamicObjectType());
                        entry.set("comdimension", dimMap.get(key));
                        entry.set("seq", Integer.valueOf(dseq++));
                        entry.set("commembid", Long.valueOf(0l));
                        entry.set("range", Integer.valueOf(10));
                        entry.set("pid", Long.valueOf(0l));
                        entry.set("commonfield", sb.toString());
                        coll.add(entry);
                    }
                }
                Object[] result=SaveServiceHelper.save(new DynamicObject[]{newPlan});
                // The number field is locked once the plan has an id, so validate does not check
                // the number again on later overwrites.
                if(isSave || (!isSave && this.getPageCache().get("pkId") == null)){
                    this.getPageCache().put("pkId",((DynamicObject) result[0]).getString("id"));
                    getView().setEnable(Boolean.FALSE, "number");
                }
                if(isSave){
                    opName = ResManager.loadKDString("\u4fdd\u5b58\u6210\u529f\u3002", "AbstractRptAdjustQueryPlugin_3", "fi-bcm-formplugin", new Object[0]);
                }
                this.getView().showSuccessNotification(opName);
                // handelBaseBack only calls this method with a non-null map, so each successful
                // save writes a log entry with the dialog's number and name.
                if (returnData != null) {
                    Object number = returnData.get("number");
                    Object name = returnData.get("name");
                    this.writeLog(ResManager.loadKDString("\u65b0\u589e\u4fdd\u5b58", "AbstractRptAdjustQueryPlugin_4", "fi-bcm-formplugin", new Object[0]),
                            String.format("%1$s %2$s,%3$s", number.toString(), name.toString(),ResManager.loadKDString("\u65b0\u589e\u4fdd\u5b58\u6210\u529f","AbstractRptAdjustQueryPlugin_5","fi-bcm-formplugin",new Object[0])));
                }
            } catch (Throwable e) {
                // Marks the transaction for rollback before rethrowing, so a failed insert does
                // not leave the plan deleted.
                tx.markRollback();
                throw e;
            }
        }
    }

    /**
     * Returns true when the plan is invalid, after showing the messages, and false when it may be
     * saved. Duplicate checks only run once number, name and the three mandatory selections are
     * present. saveAs holds the dialog's values of a save-as, which are checked as a new plan.
     */
    private boolean validate(Map<String,String> saveAs){
        // The cached plan id is copied into the form's custom parameters, because the edit check
        // below reads it from there.
        String cachePkId=this.getPageCache().get("pkId");
        if(cachePkId!=null){
            this.getView().getFormShowParameter().setCustomParam("pkId", Long.valueOf(cachePkId));
        }
        DynamicObject dyObj=getModel().getDataEntity();
        String number=saveAs==null? dyObj.getString("number"):saveAs.get("number");
        String name=saveAs==null? dyObj.getString("name"):saveAs.get("name");
        DynamicObject model=dyObj.getDynamicObject("model");
        StringBuilder msg=new StringBuilder();
        if(StringUtils.isEmpty(number) || StringUtils.isEmpty(number.trim())){
            msg.append(ResManager.loadKDString("\u8bf7\u586b\u5199\u7f16\u7801\u3002", "AbstractRptAdjustQueryPlugin_6", "fi-bcm-formplugin", new Object[0]));
        }
        if(StringUtils.isEmpty(name) || StringUtils.isEmpty(name.trim())){
            msg.append(ResManager.loadKDString("\u8bf7\u586b\u5199\u540d\u79f0\u3002", "AbstractRptAdjustQueryPlugin_7", "fi-bcm-formplugin", new Object[0]));
        }
        Set<String> set=SerializationUtils.fromJsonString(getPageCache().get(mustInputF7CacheKey), Set.class);
        if(set.size()<3){
            msg.append(ResManager.loadKDString("\u8bf7\u9009\u62e9\u5b8c\u6574\uff1a\u60c5\u666f\uff0c\u8d22\u5e74\uff0c\u671f\u95f4\u7ef4\u5ea6\u6210\u5458\u3002", "AbstractRptAdjustQueryPlugin_0", "fi-bcm-formplugin", new Object[0]));
        }
        if(msg.length()>0){
            getView().showTipNotification(msg.toString());
            return true;
        }
        // The number is compared after trimming and the name as entered, both within the same
        // model.
        QFilter filter1=new QFilter("number", "=", number.trim());
        QFilter filter2=new QFilter("name", "=", name);
        QFilter filter3=new QFilter("model", "=", Long.valueOf(model.getLong("id")));
        // A save-as, or a form with no saved plan, checks both number and name against every plan
        // of the model. Otherwise only the name is checked, excluding the plan's own id.
        long id=saveAs!=null || getFormCustomParam("pkId")==null? 0l:(Long) getFormCustomParam("pkId");
        boolean isEdit=id!=0l;
        if(isEdit){
            QFilter filter4=new QFilter("id", "!=", Long.valueOf(id));
            if(QueryServiceHelper.exists("bcm_rptadjustqueryplan", new QFilter[]{filter2,filter3,filter4})){
                msg.append(ResManager.loadKDString("\u540d\u79f0\u91cd\u590d\u3002", "AbstractRptAdjustQueryPlugin_8", "fi-bcm-formplugin", new Object[0]));
            }
        }else{
            if(QueryServiceHelper.exists("bcm_rptadjustqueryplan", new QFilter[]{filter1,filter3})){
                msg.append(ResManager.loadKDString("\u7f16\u7801\u91cd\u590d\u3002", "AbstractRptAdjustQueryPlugin_9", "fi-bcm-formplugin", new Object[0]));
            }
            if(QueryServiceHelper.exists("bcm_rptadjustqueryplan", new QFilter[]{filter2,filter3})){
                msg.append(ResManager.loadKDString("\u540d\u79f0\u91cd\u590d\u3002", "AbstractRptAdjustQueryPlugin_8", "fi-bcm-formplugin", new Object[0]));
            }
        }
        if(msg.length()>0){
            getView().showTipNotification(msg.toString());
            return true;
        }
        return false;
    }

    public void actionRefresh(){
        // Registers the filter and pack listeners and runs the query once for the diff view. The
        // list refresh then calls setFilter, which runs the query again for the list's own id
        // filter.
        BillList billList=this.getControl("billlistap");
        billList.addSetFilterListener(this::setFilter);
        billList.addPackageDataListener(this::packData);
        Object[] pkids=queryRptAdjustDataIds();
        showDiffView(pkids);
        billList.refresh();
    }

    private void showDiffView(Object[] pkids){
        FormShowParameter lsp = new FormShowParameter();
        lsp.setFormId("bcm_adjustdatadiff");
        // Null or empty ids leave out the pkids parameter, and only the model id is passed.
        if(pkids!=null && pkids.length>0){
            lsp.setCustomParam("pkids", toByteSerialized(pkids));
        }
        lsp.setCustomParam("KEY_MODEL_ID", getModelId());
        lsp.getOpenStyle().setTargetKey("tabpageap1");
        // embed the diff view inside the tab page container
        lsp.getOpenStyle().setShowType(ShowType.InContainer);
        lsp.setParentFormId(this.getView().getPageId());
        getView().showForm(lsp);
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args){
        // Columns in showList are always shown. A dimension column is shown with that dimension's
        // localized name as caption unless exactly one member is selected. All other columns are
        // hidden. Status and journal type have null captions, so only their place in showList
        // decides whether they appear.
        super.beforeCreateListColumns(args);
        List<IListColumn> columns=args.getListColumns();
        List<String> showList=Lists.newArrayList("merge.name","groupnum","adjust.number",
                "adjust.name","description","adjust.entity.name","olaporg","entity.name",
                "account.name","debit","credit","differ","adjust.modifier.name","adjust.modifytime",
                "adjust.submitter.name","adjust.description","adjust.submittime","adjust.cancelsubmitter.name",
                "adjust.cancelsubmittime",
                "adjust.ratifier.name","adjust.ratifytime","adjust.reviewer.name","adjust.reviewtime"
                ,"adjust.callbacker.name","adjust.callbacktime",
                "adjust.creator.name",
                "adjust.createtime",
                "adjust.templatecatalog.name",
                "adjust.bussnesstype",
                "adjust.status",
                "adjust.journaltype",
                "adjust.balancetype",
                "listaccount",
                "listchangetype",
                "listinternalcompany",
                "adjust.multiplecurrency",
                "adjust.sourcetype",
                "adjust.entrysource",
                "adjust.extendfrom");
        cacheForCreateListColumns();
        Map<String,ILocaleValue> colMap=(Map<String,ILocaleValue>)ObjectSerialUtil
                .deSerializedBytes(this.getPageCache().get("colMap"));
        Map<String,Boolean> isOne=(Map<String,Boolean>)ObjectSerialUtil
                .deSerializedBytes(this.getPageCache().get("isOne"));
        for(IListColumn column:columns){
            String colname = column.getListFieldKey();
            ILocaleValue colValue=colMap.get(colname);
            // Visible columns are set with 11 and hidden ones with 0.
            if(showList.contains(colname)){
                column.setVisible(11);
            }else if(colValue!=null && !isOne.get(colname).booleanValue()){
                column.setVisible(11);
                if(colValue!=null){
                    LocaleString localeString=new LocaleString();
                    // Copies each locale of the dimension name into a new LocaleString as text, so
                    // the column caption follows the user's language.
                    colValue.keySet().forEach(localeId->
                            localeString.setItem((String) localeId, String.valueOf((Object) colValue.getItem((String) localeId)))
                    );
                    column.setCaption(localeString);
                }
            }else{
                column.setVisible(0);
            }
        }
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // The list reads its rows through ListDataProviderExt4AdjustDate instead of the default
        // data provider.
        ListDataProviderExt4AdjustDate listDataProviderExt4AdjustDate = new ListDataProviderExt4AdjustDate();
        args.setListDataProvider(listDataProviderExt4AdjustDate);
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args){
        // Loads the focused row. A row with no stored record is a total row, so a tip is shown and
        // the link is cancelled. Otherwise it opens bcm_adjustoffset_entry in edit mode in a new
        // main tab, with model, entity, consolidation scheme, process, currency flag and the open
        // type chosen from the process number.
        super.billListHyperLinkClick(args);
        BillList list=(BillList)args.getHyperLinkClickEvent().getSource();
        DynamicObject[] rptAdjustDatas = BusinessDataServiceHelper.load("bcm_rptadjustdata",
                "entity.cslscheme.id,id,adjust.id,adjust.multiplecurrency,process.number,adjust.process,entity.id", new QFilter[]{new QFilter("id", "=", list.getFocusRowPkId())});
        if(rptAdjustDatas.length<=0){
            getView().showTipNotification(ResManager.loadKDString("\u5408\u8ba1\u884c\u4e0d\u652f\u6301\u8d85\u94fe\u63a5\u5c55\u793a\u3002","AbstractRptAdjustQueryPlugin_10", "fi-bcm-formplugin", new Object[0]));
            args.setCancel(true);
            return ;
        }
        String sProcess = rptAdjustDatas[0].getString("process.number");
        String opentype = getOpenTypeByProcess(sProcess);
        FormShowParameter param = new FormShowParameter();
        param.setFormId("bcm_adjustoffset_entry");
        param.setStatus(OperationStatus.EDIT);
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        param.getOpenStyle().setTargetKey("_submaintab_");
        param.setCustomParam("KEY_MODEL_ID", this.getPageCache().get("KEY_MODEL_ID"));
        param.setCustomParam("opentype", opentype);
        param.setCustomParam("model",getModelId());
        param.setCustomParam("selectedNodeId", rptAdjustDatas[0].getString("entity.id"));
        param.setCustomParam("cslscheme", rptAdjustDatas[0].getString("entity.cslscheme.id"));
        param.setCustomParam("process", sProcess);
        param.setCustomParam("multiplecurrency",rptAdjustDatas[0].getLong("adjust.multiplecurrency"));
        AdjustModel adjust;
        // When no adjust model loads for the row's adjustment, a default one is built. A loaded
        // model with a non-zero check record id gets its check record info filled in before being
        // sent.
        AdjustModel am = getAdjustModel(rptAdjustDatas[0].getLong("adjust.id"));
        if(am==null){
            adjust= buildDefaultAdjustModel();
        }else{
            if(am.getCheckrecordId() != 0){
                setCheckrecordInfo(am);
            }
            adjust=am;
        }
        int maxgroup=AdjustModelUtil.getMaxGroupIndex(adjust.getId());
        param.setCustomParam("maxgroup",maxgroup);
        param.setCustomParam("adjust_model", ObjectSerialUtil.toByteSerialized(adjust));
        param.setCloseCallBack(new CloseCallBack(this, "openPage"));
        getView().showForm(param);
        // Cancelling stops the list's own hyperlink handling, because the form has already been
        // opened here.
        args.setCancel(true);
        HashMap<String, ArrayList<Object>> map = null;
        // The view log covers every selected row, not only the focused one. Failures are only
        // logged, so they never stop the opened form.
        try{
            map = getlogMessageMap();
            for(Iterator<Map.Entry<String, ArrayList<Object>>> iterator = map.entrySet().iterator(); iterator.hasNext(); ){
                ArrayList<Object> value = iterator.next().getValue();
                String number = (String)value.get(0);
                String name = value.get(1).toString();
                this.writeLog(ResManager.loadKDString( "\u67e5\u770b","AbstractRptAdjustQueryPlugin_11","fi-bcm-formplugin",new Object[0]),
                        String.format("%1$s %2$s,%3$s", number, name, ResManager.loadKDString( "\u67e5\u770b\u6210\u529f","AbstractRptAdjustQueryPlugin_12","fi-bcm-formplugin",new Object[0])));
            }
        } catch (Exception e) {
            logger.error(e);
        }
    }

    /**
     * Maps each selected row's primary key to a list holding adjust.number and then adjust.name,
     * loaded through the list's entity type.
     */
    private HashMap<String, ArrayList<Object>> getlogMessageMap(){
        ArrayList<Object> selectIdList=new ArrayList<Object>(10);
        BillList billlistap=(BillList)this.getView().getControl("billlistap");
        ListSelectedRowCollection cos = billlistap.getSelectedRows();
        for(ListSelectedRow listSelectedRow : cos){
            selectIdList.add(listSelectedRow.getPrimaryKeyValue());
        }
        DynamicObject[] load = BusinessDataServiceHelper.load(selectIdList.toArray(), billlistap.getEntityType());
        HashMap<String, ArrayList<Object>> map = new HashMap<>(16);
        for (DynamicObject dynamicObject : load) {
            ArrayList<Object> list = new ArrayList<>(10);
            list.add(dynamicObject.get("adjust.number"));
            list.add(dynamicObject.get("adjust.name"));
            map.put(dynamicObject.getPkValue().toString(), list);
        }
        return map;
    }

    @Override
    protected AdjustModel getAdjustModel(Object pkId) {
        // Any throwable from the base lookup becomes a KDBizException that keeps only its message.
        AdjustModel adjust = null;
        try {
            adjust = super.getAdjustModel(pkId);
        } catch (Throwable t) {
            throw new KDBizException(t.getMessage());
        }
        return adjust;
    }
}
