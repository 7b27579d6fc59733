/*
 * Runs data collection for the org members being saved or operated on, at the start of the
 * operation's transaction. The model comes from the first entity, and the default period is the
 * current month's period member. The "bcm_org_period" settings of that model map org numbers to
 * periods, and the orgs are grouped by their mapped period, with unmapped orgs going to the
 * default period. Each group is collected through excuteDataCollect, with a "LastPeriod" mapping
 * resolved to the period before the current month. excuteDataCollect pairs each org with its
 * dispensed templates and passes them to DataCollectUtil.
 */
package kd.fi.bcm.formplugin.intergration;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.business.util.TemplateRangeService;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.formplugin.util.DataCollectUtil;
import kd.fi.bcm.spread.common.util.DateTimeUtils;

public class AutoDataCollectByOrgPlugin  extends AbstractOperationServicePlugIn {
	
	@Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e){
        DynamicObject[] dys =e.getDataEntities();
        if(dys.length==0){
            return;
        }
       
        // Only the first entity's id is used to find the model, so every entity in the batch is
        // treated as belonging to that model.
        long orgid =dys[0].getLong("id");
        DynamicObject model=BusinessDataServiceHelper.loadSingleFromCache("bcm_entitymembertree","model.id,model.number",new QFilter[]{QFilter.of("id = ?", new Object[]{orgid})});
        if(model == null){
            return;
        }

        long modelId=model.getLong("model.id");
        Date date = TimeServiceHelper.now();
        int year=DateTimeUtils.getYear(date);
        int month=DateTimeUtils.getMonth(date);
        // Single-digit months are zero-padded, so month 3 gives "M_M03" and month 11 gives
        // "M_M11".
        String periodNum=month<10 ? "M_M0"+month: "M_M"+month;
        DynamicObject periodObj=BusinessDataServiceHelper.loadSingleFromCache("bcm_periodmembertree", new QFilter[] { QFilter.of("model = ? and number = ?", new Object[]{modelId, periodNum}) });
        // If the model has no member for the current month, nothing is collected.
        if (periodObj == null) {
              return;
        }

        Map<String,ArrayList<DynamicObject>> periodDys=new HashMap<String,ArrayList<DynamicObject>>();
        Map<String,String> orgPeriod=new HashMap<String,String>();
        QFilter filter =new QFilter("model","=",modelId);
        DynamicObject[] orgPeriodMap=BusinessDataServiceHelper.load("bcm_org_period","org,period", filter.toArray());
        for (DynamicObject entity : orgPeriodMap) {
            String orgList = entity.getString("org");
            if (StringUtils.isEmpty(orgList)) {
                continue;
            }
            // Each element is a map with id, number, scope and pid. Scope selects the RangeEnum,
            // and a non-empty pid sets the flag passed to MembRangeItem. matchItems then maps
            // every matched member number to this row's period id. A later row overwrites an
            // earlier mapping for the same org number.
            List<?> list= SerializationUtils.fromJsonStringToList(orgList,Map.class);
            String periodId=entity.getString("period.id");
            for (Object o : list) {
                Map<String,String> map=(Map)o;
                new MembRangeItem("bcm_entitymembertree", Long.valueOf(Long.parseLong(map.get("id"))),
                        map.get("number"), RangeEnum.getRangeByVal(Integer.parseInt(map.get("scope"))),  !StringUtils.isEmpty(map.get("pid")), Long.valueOf(modelId)).matchItems(m -> orgPeriod.put(m.number,periodId));
            }
        }

        // With no mapping rows configured, the whole batch is collected together for the current
        // month.
        if (orgPeriodMap.length == 0){
            excuteDataCollect(dys,year,modelId,periodObj);
        }else {
            //按期间进行归集组织
            for (DynamicObject dy : dys) {
                String orgNum=dy.getString("number");
                String periodKey=orgPeriod.get(orgNum);
                // Unmapped orgs share the current-month group, which is also the group for orgs
                // mapped explicitly to that same period id.
                if(periodKey!=null){
                    addMutMap(periodDys,periodKey,dy);
                }else {
                    String periodKeyOrigin=periodObj.getString("id");
                    addMutMap(periodDys,periodKeyOrigin,dy);
                }
            }

            for (Map.Entry<String,ArrayList<DynamicObject>> entry: periodDys.entrySet()){
                // Group keys are period ids kept as strings.
                QFilter qf=new QFilter("id","=",entry.getKey());
                DynamicObject periodNew=BusinessDataServiceHelper.loadSingleFromCache("bcm_periodmembertree", new QFilter[] { qf });
                String currentPeriod=periodNew.getString("number");
                // "LastPeriod" is resolved from the current month, not from the group key. The
                // code expects yearPeriod[0] to start with a two-character prefix, like the
                // "FY"-prefixed year passed in, so substring(2) leaves only the year digits for
                // parsing.
                if("LastPeriod".equals(currentPeriod)) {
                    String[] yearPeriod = PeriodUtils.getLastPeriodIncludeYear(model.getString("model.number"), "FY" + year, periodObj.getString("number"), false);
                    periodNew = BusinessDataServiceHelper.loadSingleFromCache("bcm_periodmembertree", new QFilter[]{QFilter.of("model = ? and number = ?", new Object[]{modelId, yearPeriod[1]})});
                    excuteDataCollect(entry.getValue().toArray(new DynamicObject[0]), Integer.parseInt(yearPeriod[0].substring(2)), modelId, periodNew);
                }else{
                    excuteDataCollect(entry.getValue().toArray(new DynamicObject[0]),year,modelId,periodNew);
                }
            }
        }
    }

    /**
     * Builds the "FY"+year number, then loads the model, the "MRpt" scenario and the year member.
     * It keeps only template–org pairs whose org is in this batch.
     */
    private void excuteDataCollect(DynamicObject[] dys,int year,long modelId,DynamicObject periodObj){
        String yearNum = "FY"+year;
        DynamicObject modelObj=BusinessDataServiceHelper.loadSingleFromCache("bcm_model", new QFilter[] { QFilter.of("id = ?", new Object[]{modelId}) });
        DynamicObject scenarioObj=BusinessDataServiceHelper.loadSingleFromCache("bcm_scenemembertree", new QFilter[] { QFilter.of("model = ? and number = ?", new Object[]{modelId, "MRpt"}) });
        DynamicObject fyObj=BusinessDataServiceHelper.loadSingleFromCache("bcm_fymembertree", new QFilter[] { QFilter.of("model = ? and number = ?", new Object[]{modelId, yearNum}) });

        Set<Long> orgids = new HashSet(16);
        for(DynamicObject dy:dys){
            orgids.add(dy.getLong("id"));
        }

        Set<Long> templateids = TemplateRangeService.getDispenseTemplateIds(modelId);

        Map<Long, Set<Long>> orgMap = QueryMemberDetailsHelper.getOrgIdsByTemplateInBatch(templateids, modelId);

        // HashMultimap drops duplicate org–template pairs and lets one org collect several
        // templates.
        Multimap<Long, Long> organdtmp = HashMultimap.create();
        for (Map.Entry<Long, Set<Long>> entry : orgMap.entrySet()) {
            long templateId = entry.getKey();

            for (Long l : entry.getValue()) {
                long orgId = l;
                if (orgids.contains(orgId)) {
                    organdtmp.put(orgId, templateId);
                }
            }
        }
        DataCollectUtil.easyBatchExecuteDC(null,organdtmp,null, modelObj,scenarioObj,fyObj,periodObj,true,true,null);
    }

    /**
     * Groups entities by period key, creating the list on first use; entities keep their input
     * order within each group.
     */
    private void addMutMap(Map<String,ArrayList<DynamicObject>> periodDys,String periodKey,DynamicObject dy){
        if(periodDys.containsKey(periodKey)){
            periodDys.get(periodKey).add(dy);
        }else{
            ArrayList<DynamicObject> dyFirst=new ArrayList<>();
            dyFirst.add(dy);
            periodDys.put(periodKey,dyFirst);
        }
    }


}
