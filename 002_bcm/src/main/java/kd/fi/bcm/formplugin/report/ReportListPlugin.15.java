package kd.fi.bcm.formplugin.report;
import com.google.common.base.Joiner;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;
import com.google.common.collect.Table;
import com.google.common.collect.TreeMultimap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.util.EntityVersioningUtil;
import kd.fi.bcm.business.util.TemplateUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.CurrencyEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.common.IRefreshList;
import kd.fi.bcm.formplugin.util.DimensionUtil;

/**
 * 报表列表
 */
public class ReportListPlugin extends AbstractBaseListPlugin implements TabSelectListener , TreeNodeClickListener,IRefreshList {
    private static final String period="period";
    private boolean isOpenMultiPeriodReport = false;

    private void openMultiPeriodReport(List<Long> period) {
        // The flag is set before the empty check, so it is true even when nothing is opened.
        isOpenMultiPeriodReport = true;
        if (period == null || period.isEmpty()) {
            return;
        }
        DynamicObjectCollection periodsObj = QueryServiceHelper.query("bcm_periodmembertree", "name", new QFilter[]{new QFilter("id", "in", period)}, "number");
        String  periodsTemp="";
        if (periodsObj != null && period.size() > 0) {
            // Strips brackets and the PlainObject marker from the query result text, leaving the
            // period names for the log line.
            periodsTemp = periodsObj.toString().replaceAll("(?:\\[|\\]|PlainObject)", "");
        }
        DynamicObject[] templates = getSelectTemplates(true);

        Map<String, Long> filter = getF7id(null);
        List<Long> tmpIds = Arrays.stream(templates)
                .map(t -> t.getLong("template.id"))
                .collect(Collectors.toList());
        // Table rows are period ids and columns are template ids; the grouped opening below reads
        // it.
        Table<Long, Long, Long> result = TemplateUtil.getRightTplIdByVBatchPeriod(getModelId(), filter.get("yearf7id"), period, tmpIds, false);

        //判断当前页面选择期间是否也被批量选择了
        DynamicObject periodDyna = (DynamicObject) this.getModel().getValue(ReportListPlugin.period);
        // Remove by boxed Long so List.remove(Object) runs, not remove(int index). This also takes
        // the page's own period out of the caller's list, so the report queries and gap filling
        // below cover only the other periods.
        boolean includeCurrentPeriod = period.remove(Long.valueOf(periodDyna.getLong("id")));

        //根据当前选择的页签排序
        Comparator<DynamicObject> cp = isSelectEntityTab() ? (d1, d2) -> d1.getString("template.number").compareTo(d2.getString("template.number")) : (d1, d2) -> d1.getString("entity.id").compareTo(d2.getString("entity.id"));
        //定义一个自动对Key和Value进行排序的MultiMap
        TreeMultimap<String, DynamicObject> period2Templates = TreeMultimap.create(Ordering.natural(), cp);
        Map<String, DynamicObject> templateNumMap = new HashMap<>(templates != null ? templates.length : 10);
        if (templates != null) {
            for (DynamicObject t : templates) {
                templateNumMap.put(t.getString("template.number"), t);
                if (includeCurrentPeriod) {
                    // put keeps one value per comparator-equal record, so under each key a
                    // template number (entity tab) or entity id (other tab) appears at most once.
                    // A second record that compares equal is dropped.
                    period2Templates.put(packPeriodAndOrgKey(t), t);
                }
            }
        }

        // Stored reports are queried and gaps filled only when periods other than the page's
        // period were chosen.
        if (!period.isEmpty()) {
            Set<Long> templateIds = new HashSet<>(10);
            HashMultimap<Long, String> selectOrg2TmplMap = HashMultimap.create();
            Set<Long> selectOrgIds = new HashSet<>(8);
            //获取选择的组织Id
            for (DynamicObject t : templates) {
                selectOrgIds.add(t.getLong("entity.id"));
            }
            //获取选择的组织的ShareId
            Map<Long, Long> base2ShareOrgMap=getEntityBaseMemberIds(selectOrgIds);
            //按 ShareId = TplNum的格式组织数据保存到selectOrg2TmplMap
            for (DynamicObject t : templates) {
                // Keys are share ids, so templates of orgs that map to the same share id gather
                // under one key.
                selectOrg2TmplMap.put(base2ShareOrgMap.get(t.getLong("entity.id")), t.getString("template.number"));
            }

            for (DynamicObject template : templates) {
                templateIds.add(template.getLong("template.id"));
            }
            Map<String, Long> templateNumber2Id = TemplateUtil.getTemplateNumbersByIds(templateIds);
            // The report query and the gap filling run on share ids, not the selected entity ids.
            Set<Long> orgrange = new HashSet<>(base2ShareOrgMap.values());

            if (filter != null) {
                Map<Long, DynamicObject> org_curr = DimensionUtil.getCurrencyDynasByModelId(filter.get("modelf7id"), orgrange, filter.get("yearf7id"), filter.get("periodf7id"));

                QFBuilder qf = new QFBuilder();
                qf.add("model", "=", filter.get("modelf7id"));
                qf.and("fyear", "=", filter.get("yearf7id"));
                qf.and("period", "in", period);
                qf.and("scene", "=", filter.get("scenariof7id"));
                qf.add("template.number", "in", templateNumber2Id.keySet());

                boolean isEC = isSelectEC();
                String selector = getRptSelector();
                for (Long org : orgrange) {
                    QFBuilder qftemp = new QFBuilder();
                    qftemp.add("entity", "=", org);
                    // In EC mode each org uses its own currency from org_curr; otherwise every org
                    // uses the page currency.
                    qftemp.and("currency", "=", isEC ? Long.valueOf(org_curr.get(org).getLong("id")) : filter.get("currencyf7id"));
                    qftemp.and(qf);
                    DynamicObjectCollection reportColls = QueryServiceHelper.query(
                            ReportListPlugin.class.getName(), "bcm_reportentity",
                            selector, qftemp.toArray(), null);
                    for (DynamicObject rpt : reportColls) {
                        // Stored reports are reshaped into list records so they share the key
                        // format and value shape of the selected rows.
                        period2Templates.put(packPeriodAndOrgKey(rpt), trans2ReportListRecord(rpt));
                    }
                }
            }
            //补齐各期间下缺失的模板记录
            aligningTemplate(period2Templates, period, orgrange, templateNumMap, selectOrg2TmplMap);
            //转换成实际的实体数组
            change2OriginalEntity(new ArrayList<>(period2Templates.values()));
        }
        //进行分组打开
        period2Templates.asMap().values().forEach(e -> {
            List<DynamicObject> fe=new ArrayList<>(e.size());
            for(DynamicObject report:e){
                // Only records whose (period id, template id) pair has a cell in result are
                // opened. A group with none still opens with an empty array.
                if(result.get(report.getLong("period.id"),report.getLong("template.id"))!=null){
                    fe.add(report);
                }
            }
            openMultTabReportProcessPage(fe.toArray(new DynamicObject[0]));
        });
        // Only the group with the lowest key in natural order is logged, with one log entry per
        // record.
        Collection<DynamicObject> value=period2Templates.asMap().firstEntry().getValue();
        String log="";
        if(value!=null&&value.size()>0){
            for(DynamicObject item:value){
                log=item.getString("entity.number")+" "+item.getString("entity.name")+" "+item.getString("template.number")+" "+item.getString("template.name")
                        +OpItemEnum.OPEN_MUTI_PERIOD.getName()+periodsTemp+OpItemEnum.REPORT.getName()+ ResultStatusEnum.SUCCESS.getName();
                writeLog(OpItemEnum.OPEN_MUTI_PERIOD.getName()+OpItemEnum.REPORT.getName(),log);
            }
        }
    }

    /**
     * Reference fields are stubs that carry only an id, plus number fields where given; "report"
     * holds the source report's id.
     */
    private DynamicObject trans2ReportListRecord(DynamicObject report) {
        DynamicObject reportListObject = BusinessDataServiceHelper.newDynamicObject("bcm_reportlistentity");
        trans2ObjectByGivenAndSet(reportListObject, "model", PairList.newWithParam("id", report.getLong("model.id")));
        trans2ObjectByGivenAndSet(reportListObject, "scene", PairList.newWithParam("id", report.getLong("scene.id")));
        trans2ObjectByGivenAndSet(reportListObject, "fyear", PairList.newWithParam("id", report.getLong("fyear.id")));
        trans2ObjectByGivenAndSet(reportListObject, "period", PairList.newWithParam("id", report.getLong("period.id")));
        trans2ObjectByGivenAndSet(reportListObject, "currency", PairList.newWithParam("id", report.getLong("currency.id")));
        trans2ObjectByGivenAndSet(reportListObject, "report", PairList.newWithParam("id", report.getLong("id")));
        trans2ObjectByGivenAndSet(reportListObject, "entity", PairList.newWithParam("id", report.get("entity.id")).addPair("number", report.get("entity.number")));
        trans2ObjectByGivenAndSet(reportListObject, "template", PairList.newWithParam("id", report.get("template.id")).addPair("number", report.get("template.number")).addPair("isfintemplate", report.get("template.isfintemplate")));
        return reportListObject;
    }

    private void trans2ObjectByGivenAndSet(DynamicObject target, String tarPropName, PairList<String, Object> values) {
        // The property must be a BasedataProp, or the cast throws. Each stub is built from that
        // property's base entity.
        String entity = ((BasedataProp) target.getDataEntityType().getProperties().get(tarPropName)).getBaseEntityId();
        DynamicObject dyna = BusinessDataServiceHelper.newDynamicObject(entity);
        values.forEach(v -> dyna.set(v.p1, v.p2));
        target.set(tarPropName, dyna);
    }

    private void aligningTemplate(TreeMultimap<String, DynamicObject> period2Templates, List<Long> period, Set<Long> orgrange, Map<String, DynamicObject> selectTmplNumMap, HashMultimap<Long, String> selectOrg2TmplMap) {
        // Keys are built from every remaining period paired with either the share org ids (entity
        // tab) or the selected template numbers. For example, 2 periods and 3 orgs give 6 keys.
        List<List<Object>> cartesList = Lists.cartesianProduct(new List[]{period, isSelectEntityTab() ? new ArrayList<>(orgrange) : new ArrayList<>(selectTmplNumMap.keySet())});
        CloneUtils clone = new CloneUtils(true, true);
        List<DynamicObject> notExistRecords;
        Map<Long, Set<Long>> distributeMap = getDistributeMapFromCacheNew(this.getModelId(), new HashSet<>(Lists.transform(new ArrayList<>(selectTmplNumMap.values()), t -> t.getLong("template.id"))), orgrange);
        DynamicObject modelDo = EntityVersioningUtil.getModelFilter(getModelId());
        Map<Long, List<DynamicObject>> templateGroups = TemplateUtil.getAllInPeriodTmpl(selectTmplNumMap.values().stream().map(t -> t.getLong("template.id")).collect(Collectors.toSet()));
        String yearNum = ((DynamicObject) this.getModel().getValue("year")).getString("number");
        Map<Long, DynamicObject> id2Periods = EntityVersioningUtil.mapIdPeriod2Entity(getModelId());
        for (List<Object> item : cartesList) {
            // Built the same way as packPeriodAndOrgKey, so a lookup hits the records already
            // stored under that key.
            String key = joiner(Arrays.asList(getPeriodNumber((Long) item.get(0)), item.get(1)));
            Map<Object, DynamicObject> templateNumber2DynaMap = templateNumber2DynaMap(period2Templates.get(key));
            if (isSelectEntityTab()) {
                notExistRecords = selectTmplNumMap.values().stream()
                        .filter(p -> !templateNumber2DynaMap.containsKey(p.getString("template.number")))
                        .collect(Collectors.toList());
                notExistRecords.forEach(r -> {
                    Set<Long> dispenseOrgIds1 = distributeMap.get(r.getLong("template.id"));
                    // Since && binds tighter than ||, a template is skipped when its distribution
                    // set exists and lacks this org, or when this org did not select that template
                    // number. A template with no distribution entry is not limited by
                    // distribution.
                    if (dispenseOrgIds1 != null && !dispenseOrgIds1.contains(item.get(1)) || !selectOrg2TmplMap.get((Long) item.get(1)).contains(r.getString("template.number")))
                        return;
                    DynamicObject copy1 = (DynamicObject) clone.clone(r);
                    // A null report id marks the copy as having no stored report; period and
                    // entity come from the current combination.
                    copy1.set("report.id", null);
                    copy1.set("period.id", item.get(0));
                    copy1.set("entity.id", item.get(1));
                    period2Templates.put(key, copy1);
                    // Among the template's in-period versions, the one whose range covers the
                    // period's first and last day supplies the id. If several match, the last one
                    // wins; if none match, the selected template id stays.
                    for (DynamicObject t : templateGroups.get(r.getLong("template.id"))) {
                        DynamicObject periodDo = id2Periods.get(item.get(0));
                        Date firstDate = EntityVersioningUtil.getFilterDay(true, modelDo, yearNum, periodDo);
                        Date lastDate = EntityVersioningUtil.getFilterDay(false, modelDo, yearNum, periodDo);
                        if (TemplateUtil.isRange(firstDate, lastDate, t)) {
                            copy1.set("template.id", t.getLong("id"));
                        }
                    }
                });

            } else {
                // On this tab the key's second part is a template number, and every org without a
                // record under that key gets a copy of that template.
                List<Long> notExistOrgRecords = orgrange.stream()
                        .filter(p -> !templateNumber2DynaMap.containsKey(p))
                        .collect(Collectors.toList());
                Set<Long> dispenseOrgIds=null;
                for (Long org : notExistOrgRecords) {
                    DynamicObject template = selectTmplNumMap.get(item.get(1));
                    dispenseOrgIds=distributeMap.get(template.getLong("template.id"));
                    if(dispenseOrgIds!=null&&!dispenseOrgIds.contains(org)||!selectOrg2TmplMap.get(org).contains(template.getString("template.number")))continue;
                    DynamicObject copy = (DynamicObject) clone.clone(template);
                    copy.set("report.id", null);
                    copy.set("period.id", item.get(0));
                    copy.set("entity.id", org);
                    period2Templates.put(key, copy);
                }
            }
        }

    }

    /**
     * On the entity tab this indexes a key's records by template number, otherwise by entity id,
     * which is the part the key does not fix.
     */
    private Map<Object, DynamicObject> templateNumber2DynaMap(Iterable<DynamicObject> it) {
        Map<Object, DynamicObject> templateNumMap = new HashMap<>(16);
        it.forEach(dyna -> templateNumMap.put(
                isSelectEntityTab() ? dyna.getString("template.number") : dyna.getLong("entity.id"),
                dyna));
        return templateNumMap;
    }

    /**
     * The key is "periodNumber|entityId" on the entity tab and "periodNumber|templateNumber"
     * otherwise.
     */
    private String packPeriodAndOrgKey(DynamicObject dyna) {
        return joiner(Arrays.asList(getPeriodNumber((Long) dyna.getLong("period.id")), isSelectEntityTab() ? dyna.getLong("entity.id") : dyna.getString("template.number")));
    }

    private String getModelNum() {
        return ((DynamicObject) getModel().getValue("model")).getString("number");
    }

    private String getPeriodNumber(Long periodId) {
        return MemberReader.findPeriodMemberById(getModelNum(), periodId).getNumber();
    }

    private String joiner(List<?> keys) {
        return Joiner.on('|').join(keys);
    }

    private String getRptSelector() {
        return "id,template.id,template.number,template.isfintemplate,scene.id,period.id,period.number,fyear.id,fyear.number,model.id,entity.id,entity.number,currency.id,currency.number";
    }

    /**
     * With no currency on the page this is false.
     */
    private boolean isSelectEC() {
        DynamicObject currencyDyna = (DynamicObject) getModel().getValue("currency");
        if (currencyDyna != null) {
            return CurrencyEnum.EC.number.equals(currencyDyna.getString("number"));
        }
        return false;
    }

    private ExecuteContext getCovertContext(Pair<Long, String> org) {
        DynamicObject modeldo = (DynamicObject) this.getModel().getValue("model");
        DynamicObject scenariodo = (DynamicObject) this.getModel().getValue("scenario");
        DynamicObject yeardo = (DynamicObject) this.getModel().getValue("year");
        DynamicObject perioddo = (DynamicObject) this.getModel().getValue(period);
        ExecuteContext ctx = new ExecuteContext(SimpleItem.newOne(modeldo.get("id"), modeldo.getString("number")),
                SimpleItem.newOne(org.p1,org.p2), SimpleItem.newOne(yeardo.get("id"), yeardo.getString("number")),
                SimpleItem.newOne(perioddo.get("id"), perioddo.getString("number")),
                SimpleItem.newOne(scenariodo.get("id"), scenariodo.getString("number")), false);
        // Checks and investment elimination generation are skipped; PC and EC rules still run.
        ctx.setSkipCheck(true);
        ctx.setSkipPcRule(false);
        ctx.setSkipEcRule(false);
        ctx.setSkipGenInvElim(true);
        return ctx;
    }

    private void callbackCopyHis(ClosedCallBackEvent evt) {
        Object rt = evt.getReturnData();
        if (rt instanceof Integer) {
            int type = (int) rt;
            // Only return codes 1 and 2 start the copy; other values and non-Integer data are
            // ignored.
            if (type == 1 || type == 2) {
                executeCopyHis(type);
            }
        }
    }
}
