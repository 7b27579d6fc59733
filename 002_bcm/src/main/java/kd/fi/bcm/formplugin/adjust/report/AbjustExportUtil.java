/*
 * Turns adjustment and elimination documents into spreadsheet export files built from import
 * templates, and separately exports the cross-year profit and loss carry-forward settings of a
 * model. The main export loads the adjustments and attaches their permission class, process member
 * and DataSort member. When details are requested, it rebuilds each adjustment's entry rows from
 * detail records by copying fields through masScheduleMapping. getDimensionNoPerm fills the shared
 * noPermMap and numberSet once per export, and validateNoPerm then reads them for every row to
 * decide whether the permission-controlled columns of that row must be blanked.
 */
package kd.fi.bcm.formplugin.adjust.report;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.adjust.check.AdjustCheckServiceHelper;
import kd.fi.bcm.business.export.ExportUtil;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.QueryDimensionServiceHelper;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.EntrySourceEnum;
import kd.fi.bcm.common.util.QFBuilder;

/**
 *
 * 调整抵销导出 工具类
 */
public class AbjustExportUtil {

    private static final String IS_DEFAULT_CURRENCY = "isdefaultcurrency";
    private static final String CVTB_EFORE_DEBIT = "cvtbeforedebit";
    private static final String CVTB_EFORE_CREDIT = "cvtbeforecredit";
    private static final String CVTB_EFORE_SUMMONEY = "cvtbeforesummoney";
    private static final String FIELD_RATE = "rate";
    private static final String FIELD_ENTITY  = "entity";
    private static final String FIELD_USERDEFINEDMEMBERTREE = "bcm_userdefinedmembertree";

    /**
     * 映射
     * key:调整单导入单据体字段
     * value:数据表体字段
     */
    private static final Map<String, String> masScheduleMapping = new HashMap<>();


    static {
        // Keys are entry fields of the import template and values are fields of the detail record;
        // HashMap order is irrelevant because every pair is applied to each row independently.
        masScheduleMapping.put("groupnum", "groupnum");
        masScheduleMapping.put("dseq_imp", "dseq");
        masScheduleMapping.put("sumary_imp", "description");
        masScheduleMapping.put("org_imp", FIELD_ENTITY);
        // This pair is not copied directly; the row loop derives the olaporg value from the
        // detail's entity and, for related processes, from its merge node.
        masScheduleMapping.put("olaporg", "olaporg");
        masScheduleMapping.put("account_imp", "account");
        masScheduleMapping.put("changetype_imp", "changetype");
        masScheduleMapping.put("mycompany_imp", "mycompany");
        masScheduleMapping.put("icorg_imp", "internalcompany");
        masScheduleMapping.put("process_imp1", "process");
        // Both audittrail columns receive the same detail value.
        masScheduleMapping.put("audittrail_imp1", "audittrail");
        masScheduleMapping.put("audittrail_imp", "audittrail");
        masScheduleMapping.put("dim1_imp", "dim1");
        masScheduleMapping.put("dim2_imp", "dim2");
        masScheduleMapping.put("dim3_imp", "dim3");
        masScheduleMapping.put("dim4_imp", "dim4");
        masScheduleMapping.put("dim5_imp", "dim5");
        masScheduleMapping.put("dim6_imp", "dim6");
        masScheduleMapping.put("multigaap_imp", "multigaap");
        masScheduleMapping.put("currency_imp", "currency");
        masScheduleMapping.put(IS_DEFAULT_CURRENCY, IS_DEFAULT_CURRENCY);
        masScheduleMapping.put(CVTB_EFORE_DEBIT, CVTB_EFORE_DEBIT);
        masScheduleMapping.put(CVTB_EFORE_CREDIT, CVTB_EFORE_CREDIT);
        masScheduleMapping.put("rate_imp", FIELD_RATE);
        masScheduleMapping.put("debit_imp", "debit");
        masScheduleMapping.put("credit_imp", "credit");
        masScheduleMapping.put("summoney", "summoney");
        masScheduleMapping.put(CVTB_EFORE_SUMMONEY, CVTB_EFORE_SUMMONEY);
    }


    /**
     * 导出 调整抵销 数据
     *
     * @param routeAppId
     * @param filterParam
     * @param needDetail
     * @return
     * @throws IOException
     */
    public static String export(String routeAppId, QFBuilder filterParam, boolean needDetail, boolean needLink) throws IOException {
        // A null filter is replaced by an empty builder so the primary-key query can still be
        // built from it.
        if(filterParam == null){
            filterParam = new QFBuilder();
        }
        List<Object> pkIds = QueryServiceHelper.queryPrimaryKeys(
                "AbjustExportUtil.export", "bcm_rptadjust",
                filterParam.toArray(), "", -1);

        // The template is found by its fixed number together with the adjustment business object.
        QFilter[] filters = new QFilter[]{
                new QFilter("number", "=", "bcm_rptadjust_IMPT_ZSJ"),
                new QFilter("bizobject.number", "=", "bcm_rptadjust")
        };
        List<Object> templates = QueryServiceHelper.queryPrimaryKeys(
                "AbjustExportUtil.export", "bos_importtemplate", filters, "", -1);

        // Every matching template is exported by the overload, but only the file of the first
        // template is returned here.
        if (templates.size() == 0) {
            throw new KDBizException(ResManager.loadKDString("模板不能为空", "AbjustExportUtil_0",
                    "fi-bcm-formplugin", new Object[0]));
        }
        return export(routeAppId, pkIds.toArray(), templates.toArray(), needDetail, needLink).get(templates.get(0));
    }


    /**
     * 导出 调整抵销 数据
     *
     * @param routeAppId
     * @param pkids
     * @param templateids
     * @param needDetail
     * @param needLink  
     * @return
     * @throws IOException
     */
    public static Map<Object, String> export(String routeAppId, Object[] pkids, Object[] templateids, boolean needDetail, boolean needLink)
            throws IOException {
        Map<Object, String> result = new HashMap<>(16);
        Map<String, Set<Long>> noPermMap = new HashMap<>(16);
        Set<String> numberSet = new HashSet<>(16);
        // Documents are loaded in full, so their entry collections can be replaced below before
        // export.
        DynamicObject[] rptadjusts = BusinessDataServiceHelper.load(pkids,
                EntityMetadataCache.getDataEntityType("bcm_rptadjust"));
        // With no documents loaded, all enrichment is skipped and each template still exports an
        // empty array; otherwise the model of the first document is used for every lookup.
        if (rptadjusts.length >= 1) {
            long model = rptadjusts[0].getLong("model.id");

            QFilter permQFilter = new QFilter("entityname", "=", "bcm_rptadjust");
            permQFilter.and("entityid", "in", pkids);
            permQFilter.and("model", "=", model);
            DynamicObject[] permClassDys = BusinessDataServiceHelper.load(
                    "bcm_permclass_entity", "permclass,entityid", permQFilter.toArray());
            // If one adjustment has several permission class rows, the first one loaded wins.
            Map<Long, DynamicObject> adjId2permClassDysMap = Arrays.stream(permClassDys).collect(
                    Collectors.toMap(k -> k.getLong("entityid"), v -> v.getDynamicObject("permclass"), (v1, v2) -> v1)
            );

            // Process numbers are collected once so that all process members are fetched in a
            // single query; duplicate numbers collapse to one map entry.
            Set<String> processSet = Arrays.stream(rptadjusts).map(dy -> dy.getString("process")).collect(Collectors.toSet());
            QFilter qFilter = new QFilter("model", "=", model);
            qFilter.and("number", "in", processSet);
            DynamicObjectCollection processDys = QueryServiceHelper.query("bcm_processmembertree",
                    "number,name", qFilter.toArray());
            Map<String, DynamicObject> processNumber2DyMap = processDys.stream().collect(
                    Collectors.toMap(key -> key.getString("number"), val -> val, (v1, v2) -> v1));

            // When the current user's limited model list contains this model, validateNoPerm never
            // reports a missing permission for any row.
            boolean modelManage = MemberPermHelper.getLimitedModelListByUser().contains(model);

            // This must run before the row loop, because validateNoPerm reads the map and set it
            // fills.
            getDimensionNoPerm(model, noPermMap,numberSet);

            Map<Long, List<DynamicObject>> details = null;
            if (needDetail) {
                QFilter qf = new QFilter("adjust", "in", pkids);
                // Without linked rows, entry sources 2, 4 and 6 are filtered out; rows of entry
                // row types 1 and 2 are always excluded.
                if (!needLink) {
                    qf.and("entrysource", "not in", new Object[]{"2", "4", "6"});
                }
                qf.and("entryrowtype", "not in", new Object[]{"1", "2"});
                // Details are grouped by adjustment id so each document takes only its own rows.
                details = BusinessDataServiceHelper
                        .loadFromCache("bcm_rptadjustdata", qf.toArray()).values().stream().collect(
                                Collectors.groupingBy(p -> p.getLong("adjust.id")));
            }

            for (DynamicObject adjust : rptadjusts) {
                // process_imp receives the full member row, or null when the process number has no
                // member in this model.
                adjust.set("process_imp", processNumber2DyMap.get(adjust.getString("process")));

                DynamicObjectCollection commembentries = adjust.getDynamicObjectCollection("commembentry");
                Optional<DynamicObject> commembentryOp = commembentries.stream().filter(
                        p -> "DataSort".equals(p.getString("comdimension.number"))).findFirst();
                // Only the first DataSort common member is read, and its id, name and number are
                // copied into a new member object for export.
                if (commembentryOp.isPresent()) {
                    IDNumberTreeNode tree = MemberReader.findMemberById(model, "bcm_datasortmembertree", commembentryOp.get().getLong("commembid"));
                    DynamicObject datasort = BusinessDataServiceHelper.newDynamicObject("bcm_datasortmembertree");
                    datasort.set("id", tree.getId());
                    datasort.set("name", tree.getName());
                    datasort.set("number", tree.getNumber());
                    adjust.set("datasort_imp", datasort);
                }

                // The result decides two things per row: whether merge is kept, and whether
                // olaporg is derived from the merge node.
                boolean hasMerge = OrgRelaProcessMembPool.isRelaProcess(adjust.getString("process"));

                // Adjustments with no permission class row get null here.
                adjust.set("permission", adjId2permClassDysMap.get(adjust.getLong("id")));

                // When details were not requested, details is null and every document keeps the
                // entries it was loaded with.
                if (details != null) {
                    List<DynamicObject> detail = details.get(adjust.getLong("id"));
                    if (detail == null || detail.isEmpty()) {
                        // An adjustment with no matching detail rows is exported with its loaded
                        // entries cleared.
                        adjust.getDynamicObjectCollection("entryentity").clear();
                        continue;
                    }

                    DynamicObjectCollection dys = adjust.getDynamicObjectCollection("entryentity");
                    // Entries are cleared first, so the exported rows are exactly the filtered
                    // detail rows for this adjustment.
                    dys.clear();

                    detail.forEach(det -> {

                        // For a process that is not related, merge is nulled so that no merge
                        // value is carried into the row.
                        if (!hasMerge) {
                            det.set("merge", null);
                        }

                        // The before-conversion amounts and the rate are kept only for
                        // multi-currency documents or documents whose cvtbeforecurrency is a
                        // loaded object; otherwise they are nulled.
                        if (!adjust.getBoolean("multiplecurrency") && !(adjust.get("cvtbeforecurrency") instanceof DynamicObject)) {
                            det.set(CVTB_EFORE_SUMMONEY, null);
                            det.set(CVTB_EFORE_CREDIT, null);
                            det.set(CVTB_EFORE_DEBIT, null);
                            det.set(FIELD_RATE, null);

                        }

                        DynamicObject dy = dys.addNew();

                        // This is evaluated once per row, so one restricted dimension member
                        // blanks every controlled column of that row.
                        boolean noPerm = validateNoPerm(det,noPermMap,modelManage,numberSet);
                        // A row is marked "1" when its entry source belongs to EntrySourceEnum's
                        // link list, and "0" otherwise.
                        dy.set("islink", EntrySourceEnum.getLinkList().contains(det.getInt("entrysource")) ? "1" : "0");

                        masScheduleMapping.forEach((master, schedule) -> {
                            // 无维度成员权限时清空受控列
                            if (noPerm && AdjustmentServiceHelper.isBigicmalCol(schedule)) {
                                dy.set(master, null);
                            } else if ("olaporg".equals(schedule)) {
                                // The org column holds the entity member number; for a related
                                // process it becomes the result of getParentDirectChild for the
                                // merge number and the entity's long number.
                                String modelNumber = MemberReader.findModelNumberById(model);
                                IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelNumber, det.getLong("entity.id"));
                                String olaporg = orgNode.getNumber();
                                if (hasMerge) {
                                    olaporg = AdjustCheckServiceHelper.getParentDirectChild(det.getString("merge.number"),
                                            orgNode.getLongNumber());
                                }
                                dy.set(master, olaporg);
                            } else {
                                dy.set(master, det.get(schedule));
                            }

                        });
                    });
                }

            }

        }
        // Each template id maps to its own exported file name in the result, with every template
        // exporting the same enriched documents.
        for (Object templateid : templateids) {
            result.put(templateid, ExportUtil.batchExport(rptadjusts, templateid, routeAppId,
                    "bcm_rptadjust", ResManager.loadKDString("调整抵销分录导出数据.xlsx", "AbjustExportUtil_1",
                            "fi-bcm-formplugin", new Object[0]), 70));
        }
        return result;
    }

    /**
     * This returns true as soon as one dimension's member id on the row appears in that
     * dimension's no-permission set. For example, with numberSet {Account, dim1}, the field
     * account.id is checked, and a value of 5 that is in noPermMap.get("Account") makes the result
     * true. An id of 0 never counts, and when modelManage is true the result is always false.
     */
    private static boolean validateNoPerm(DynamicObject det, Map<String, Set<Long>> noPermMap, boolean modelManage, Set<String> numberSet) {
        boolean noPerm = false;
        for (String number : numberSet) {
            long id = det.getLong(number.toLowerCase() + ".id");
            // This check sits after the lookup, so the loop stops at the start of the iteration
            // that follows the first hit.
            if (noPerm) {
                return noPerm;
            }
            noPerm = id != 0 && !modelManage && noPermMap != null && noPermMap.get(number) != null
                    && noPermMap.get(number).contains(id);
        }
        return noPerm;
    }

    /**
     * This fills noPermMap and numberSet with the same keys for every dimension of the model.
     * User-defined dimensions are keyed dim1, dim2 and so on in the order the query returns them,
     * so three such dimensions become dim1 to dim3. Other dimensions keep their own number.
     */
    private static void getDimensionNoPerm(Long modelId, Map<String, Set<Long>> noPermMap, Set<String> numberSet){
        String id = Long.toString(modelId);
        String selectField="id,name,number,membermodel";
        QFilter qFilter = new QFilter("model", "=", modelId);
        DynamicObjectCollection query = QueryServiceHelper.query("bcm_dimension", selectField, qFilter.toArray());
        int i = 1;
        for (DynamicObject dy : query){
           String number = dy.getString("number");
        	String bcmName = DimEntityNumEnum.getEntieyNumByNumber(number);
        	String dimensionId = QueryDimensionServiceHelper.getDimIdByNumber(number, id);
          //自定义维度按顺序映射为 dim1、dim2 ...
            if(FIELD_USERDEFINEDMEMBERTREE.equals(bcmName)){
            	number = "dim"+i;
            	numberSet.add(number);
            	i++;
            }else{
            	numberSet.add(number);
            }
            // The no-permission member ids come from MemberPermHelper using the dimension's member
            // model and its id within this model.
            Set<Long> noPermSet = MemberPermHelper.getNoPermissionIds(dy.getString("membermodel"), Long.parseLong(dimensionId), id);
            noPermMap.put(number,noPermSet);
        }
    }

    /**
     * 导出跨年抵消设置
     */
    public static String exportAnnualAccSetting(String routeAppId, long modelId, int[] dseq) throws IOException {

        // The model condition is always present; dseq narrows the result only when at least one
        // sequence is given.
        QFBuilder filterParam = new QFBuilder();
        filterParam.add("model", "=", modelId);
        if (dseq != null && dseq.length > 0) {
            filterParam.add("dseq", "in", dseq);
        }

        String strName = ResManager.loadKDString("调整抵销分录损益结转设置", "AbjustExportUtil_2", "fi-bcm-formplugin", new Object[0]);
        String filterName = strName + ".xlsx";

        String formId = "bcm_annualaccount";
        //引入模板
        QFilter[] filters = new QFilter[]{
                new QFilter("number", "=", "bcm_annaccount_import_IMPT_S"),
                new QFilter("bizobject.number", "=", "bcm_annaccount_import")
        };
        // Only one template is needed, so the key query is limited to a single row.
        List<Object> pkIds = QueryServiceHelper.queryPrimaryKeys(
                "AbjustExportUtil.export", "bos_importtemplate", filters, "", 1);

        if (pkIds.size() == 0) {
            throw new KDBizException(ResManager.loadKDString("模板不能为空", "AbjustExportUtil_0",
                    "fi-bcm-formplugin", new Object[0]));
        }

        // Each stored setting becomes one import-shaped object at the same index in the array
        // below.
        DynamicObject[] arrDimMapping = BusinessDataServiceHelper.loadFromCache(formId, filterParam.toArray()).values().toArray(new DynamicObject[0]);

        DynamicObject[] arrDimMappingImport = new DynamicObject[arrDimMapping.length];
        int i = 0;
        for (DynamicObject srcDy : arrDimMapping) {
            DynamicObject descDy = BusinessDataServiceHelper.newDynamicObject("bcm_annaccount_import");
            descDy.set("model", srcDy.get("model"));
            descDy.set("dseq", srcDy.get("dseq"));
            descDy.set("isopen", srcDy.get("isopen"));

            DynamicObjectCollection after = descDy.getDynamicObjectCollection("annualaccountafter");
            // Each setting gets exactly one after-dimension row holding its target members.
            DynamicObject afterDimension = after.addNew();
            // 变更类型维度可不设置
            String modelNumber = MemberReader.findModelNumberById(modelId);
            // The change type is copied only when the model has a change type dimension; otherwise
            // that field stays unset.
            if(MemberReader.isExistChangeTypeDimension(modelNumber)){
                afterDimension.set("changetype", srcDy.get("changetype"));
            }
            afterDimension.set("account", srcDy.get("account"));
            afterDimension.set("multigaap", srcDy.get("multigaap"));
            afterDimension.set("dim1", srcDy.get("dim1"));
            afterDimension.set("dim2", srcDy.get("dim2"));
            afterDimension.set("dim3", srcDy.get("dim3"));
            afterDimension.set("dim4", srcDy.get("dim4"));
            afterDimension.set("dim5", srcDy.get("dim5"));
            afterDimension.set("dim6", srcDy.get("dim6"));

            DynamicObjectCollection before = descDy.getDynamicObjectCollection("annualaccountbefore");
            DynamicObjectCollection srcbefore = srcDy.getDynamicObjectCollection("annualaccountbefore");
            // Source before-rows are copied one for one, with their dimension, member number and
            // scope.
            for (DynamicObject src : srcbefore) {
                DynamicObject beforeDimension = before.addNew();
                beforeDimension.set("dimension", src.get("dimension"));
                beforeDimension.set("dimmembernum", src.get("dimmembernum"));
                beforeDimension.set("scope", src.get("scope"));
            }
            arrDimMappingImport[i] = descDy;
            i++;
        }
        // The export uses the first template found and the localized file name built above.
        return ExportUtil.export(arrDimMappingImport, pkIds.get(0), routeAppId,
                "bcm_annaccount_import", filterName);
    }
}
