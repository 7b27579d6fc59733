package kd.fi.bcm.formplugin.invest;
import com.google.common.collect.HashMultimap;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.serviceHelper.MergeControlHelper;
import kd.fi.bcm.common.enums.invest.InvRelaTypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.UserUtils;
import kd.fi.bcm.formplugin.common.IRefreshList;
import kd.fi.bcm.spread.common.util.StringUtil;

/**
 * 投资关系设置插件
 */
public class InvRelationSearchPlugin extends AbstractInvShareBasePlugin implements BeforeF7SelectListener, TabSelectListener, TreeNodeClickListener
        , IRefreshList, RowClickEventListener {

    // region 方法

    private void openInvRelation() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bcm_invrelation_set");
        // Page id is the current page id plus the model id, so the same page and model always give
        // the same page id.
        showParameter.setPageId(getView().getPageId() + getModelId());
        showParameter.setCustomParam("modelId", getModelId());
        showParameter.setHasRight(true);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        getView().showForm(showParameter);
    }

    private void addRow(String itemKey) {
        // Maps an add button key to its grid, e.g. "addentry3" becomes "entryentity3".
        getModel().createNewEntryRow(itemKey.replace("addentry", "entryentity"));
    }

    private void checkDim() {
        Object model = getModel().getValue("model");
        Object scenario = getModel().getValue("scenario");
        Object year = getModel().getValue("year");
        Object period = getModel().getValue("period");
        if (model == null || scenario == null || year == null || period == null) {
            // Throws, unlike checkValue, which only reports false for the same four fields.
            throw new KDBizException(ResManager.loadKDString("体系，情景，财年，期间不能为空", "InvRelationSearchPlugin_21", "fi-bcm-formplugin", new Object[0]));
        }

    }

    /**
     * 保存数据
     */
    private void saveData() {
        // Joins or opens a transaction, so the entry save and its operation log commit or roll
        // back together.
        try (TXHandle tx = TX.required()) {
            try {
                handleCustomEntry();
                writeOperationLog(getOperationSave(), getOperationStstusSuccess());
                getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "InvRelationSearchPlugin_22", "fi-bcm-formplugin", new Object[0]));
            } catch (Throwable e) {
                writeOperationLog(getOperationSave(), getOperationStstusFail());
                tx.markRollback();
                throw e;
            }
        }
        // Reached only after a successful commit; a thrown save leaves the page flagged as
        // changed.
        setDataChanged(false);

    }

    /**
     * 保存合并关系
     */
    private void saveMergeDataSet() {
        String model = getPageCache().get("KEY_MODEL_ID");
        DynamicObject scenario = (DynamicObject) getModel().getValue("scenario");
        DynamicObject year = (DynamicObject) getModel().getValue("year");
        DynamicObject period = (DynamicObject) getModel().getValue("period");
        if (scenario == null || year == null || period == null) {
            return;
        }
        Map<String, String> mergeMap = cacheOrgMerge(null, null);
        if (mergeMap != null && !mergeMap.isEmpty()) {
            //key转为Long
            Map<Long, String> map = mergeMap.entrySet().stream().collect(Collectors.toMap(t -> Long.valueOf(t.getKey()), Map.Entry::getValue));
            MergeControlHelper.saveMergeDataSet(LongUtil.toLong(model), LongUtil.toLong(scenario.getPkValue()), LongUtil.toLong(year.getPkValue()),
                    LongUtil.toLong(period.getPkValue()), map);
        }
        // The changed-merge cache is cleared even when there was nothing to save, but not when
        // scenario, year or period is missing.
        getPageCache().remove("changedOrgMerge");
    }

    /**
     * 合并节点是否需要合并相关，合并方法以及自定义三字段的保存 - bcm_mergestructinfo
     */
    private void saveMergeStructInfo() {
        if (!checkValue()) {
            return;
        }
        IPageCache pageCache = getPageCache();
        String selectedNodeId = pageCache.get("nodeSelected");
        if (StringUtil.isEmptyString(selectedNodeId) || !checkValue()) {
            return;
        }

        DynamicObject model = (DynamicObject) getModel().getValue("model");
        DynamicObject scenario = (DynamicObject) getModel().getValue("scenario");
        DynamicObject year = (DynamicObject) getModel().getValue("year");
        DynamicObject period = (DynamicObject) getModel().getValue("period");
        DynamicObject parentOrg = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(selectedNodeId), "bcm_entitymembertree", "number,longnumber");
        String parentNumber = parentOrg.getString("number");


        QFilter qcf = getDimFilter(false);
        qcf.and("orgpnumber", "=", parentNumber);
        // Delete then insert: every stored row for this parent and dimension set is replaced by
        // the grid, so an empty grid clears them all.
        DeleteServiceHelper.delete("bcm_mergestructinfo", qcf.toArray());

        DynamicObjectCollection entryColl = getModel().getEntryEntity("mergestruct");
        List<DynamicObject> list = new ArrayList<>(10);

        Date now = new Date();
        // One modifier and one timestamp are shared by every row written in this call.
        Long modifier = UserUtils.getUserId();
        for (DynamicObject en : entryColl) {
            DynamicObject msi = new DynamicObject(EntityMetadataCache.getDataEntityType("bcm_mergestructinfo"));
            msi.set("orgnumber", en.get("mergeorgnumber"));
            msi.set("orgpnumber", parentNumber);
            msi.set("ismerge", en.get("ismerge"));
            msi.set("mergemethod", en.get("mergemethod"));
            msi.set("userdefined1", en.get("userdefined1"));
            msi.set("userdefined2", en.get("userdefined2"));
            msi.set("userdefined3", en.get("userdefined3"));
            msi.set("modifier", modifier);
            msi.set("modifytime", now);
            msi.set("model", model);
            msi.set("scenario", scenario);
            msi.set("year", year);
            msi.set("period", period);
            list.add(msi);
        }

        SaveServiceHelper.save(list.toArray(new DynamicObject[]{}));
    }

    /**
     * 保存分录中的投资关系
     */
    private void handleCustomEntry() {
        String modelstr = getPageCache().get("KEY_MODEL_ID");
        Long modelid = LongUtil.toLong(modelstr);
        String orgId = getPageCache().get("nodeSelected");
        // Without a selected node nothing is saved and no stored relation is touched.
        if (StringUtils.isEmpty(orgId)) {
            return;
        }
        DynamicObject orgDy = BusinessDataServiceHelper.loadSingle("bcm_entitymembertree", "id,name,number",
                new QFilter("id", "=", getEntityBaseMemberId(Long.parseLong(orgId))).and("model", "=", modelid).toArray());
        QFilter dimQFilter = getDimFilter(false);
        // Stored relations are matched by the org's number within the current dimension filter.
        dimQFilter.and("orgunit.number", "=", orgDy.getString("number"));


        DynamicObject scenario = (DynamicObject) getModel().getValue("scenario");
        DynamicObject year = (DynamicObject) getModel().getValue("year");
        DynamicObject period = (DynamicObject) getModel().getValue("period");
        // Returns before any delete, so stored relations stay as they are when a dimension is
        // missing.
        if (scenario == null || year == null || period == null) {
            return;
        }

        final HashMultimap<Integer, String> newInvrelas = HashMultimap.create();
        DynamicObject modelDy = BusinessDataServiceHelper.loadSingle(modelid, "bcm_model");
        List<DynamicObject> list = new ArrayList<DynamicObject>(10);


        /*
         * newInvrelas: 页面中前5类投资关系（股东!被投资单位）
         * relas: 分录原投资关系id - 新建的投资关系
         * 数据库中前5类投资关系若不在newInvrelas中，则标记为删除，其余的直接删除后重新保存
         */
        Map<Long, DynamicObject> relas = new HashMap<>(16);
        // Grids 1 to 8 hold one relation type each; the grid index is saved as invrelatype.
        for (int i = 1; i <= 8; i++) {
            DynamicObjectCollection entryColl = getModel().getEntryEntity("entryentity" + i);
            for (DynamicObject en : entryColl) {
                DynamicObject shareholder = (DynamicObject) en.getDynamicObject("shareholder" + i);
                DynamicObject investeecompany = (DynamicObject) en.getDynamicObject("investeecompany" + i);

                // Fully empty rows are skipped; a row with only one side filled aborts the whole
                // save.
                if (shareholder == null || investeecompany == null) {
                    if (shareholder == null && investeecompany == null) {
                        continue;
                    }
                    throw new KDBizException(ResManager.loadKDString("请填写完整必录项", "InvRelationSearchPlugin_23", "fi-bcm-formplugin", new Object[0]));
                }
                DynamicObject dy = new DynamicObject(EntityMetadataCache.getDataEntityType("bcm_invrelation"));
                // Only types 1 to 5 are compared with stored rows by "shareholder!investee"
                // number, e.g. "A01!B02".
                if (i < 6) {
                    newInvrelas.put(i, String.format("%s!%s", shareholder.getString("number"), investeecompany.getString("number")));
                }

                dy.set("orgunit", orgDy);

                String tempIds = en.getString("linktempid" + i);
                if (!kd.bos.dataentity.utils.StringUtils.isEmpty(tempIds)) {
                    // Template ids are ";"-separated; ids not found in this model are dropped
                    // without error.
                    String[] split = tempIds.split(";");
                    DynamicObjectCollection coll = dy.getDynamicObjectCollection("invelimtemplate");
                    DynamicObject[] dys = BusinessDataServiceHelper.load("bcm_invelimtemplatebase", "fbasedataid,id,name,number", new QFilter("id", "in", LongUtil.toLongList(Arrays.asList(split))).and("model", "=", modelid).toArray());
                    for (DynamicObject dy1 : dys) {
                        DynamicObject obj = new DynamicObject(coll.getDynamicObjectType());
                        obj.set("fbasedataid", dy1.getLong("id"));
                        coll.add(obj);
                    }
                    dy.set("invelimtemplate", coll);
                }
                dy.set("scenario", scenario);
                dy.set("year", year);
                dy.set("period", period);
                dy.set("model", modelDy);
                dy.set("shareholder", shareholder);
                dy.set("investeecompany", investeecompany);
                if (null == investeecompany) {
                    writeOperationLog(getOperationSave(), String.format(ResManager.loadKDString("数据异常：%s", "InvRelationSearchPlugin_58", "fi-bcm-formplugin", new Object[0]), modelDy.getLong("id")));
                }
                dy.set("invrelatype", i);
                dy.set("creator", RequestContext.get().getUserId());
                dy.set("createtime", new Date());
                dy.set("modifier", RequestContext.get().getUserId());
                dy.set("modifytime", new Date());

                BigDecimal confirmscale = new BigDecimal(0);
                BigDecimal minconfirmscale = new BigDecimal(0);
                BigDecimal equvscale = new BigDecimal(0);
                boolean isusedinvrule = false;
                boolean isconfirmed = false;
                // The three ratios are filled differently per type; the types below 6 take them
                // from the grid columns.
                switch (i) {
                    case 1:
                    case 3:
                        confirmscale = en.getBigDecimal("confirmscale" + i);
                        minconfirmscale = en.getBigDecimal("minconfirmscale" + i);
                        equvscale = en.getBigDecimal("equvscale" + i);
                        break;
                    case 2:
                        minconfirmscale = en.getBigDecimal("minconfirmscale" + i);
                        equvscale = en.getBigDecimal("equvscale" + i);
                        confirmscale = en.getBigDecimal("confirmscale" + i);
                        isusedinvrule = en.getBoolean("isusedinvrule" + i);
                        isconfirmed = en.getBoolean("isconfirmed" + i);
                        break;
                    case 4:
                    case 5:
                        equvscale = en.getBigDecimal("equvscale" + i);
                        minconfirmscale = en.getBigDecimal("minconfirmscale" + i);
                        // Types 4 and 5 store the minimum ratio as the confirmed ratio too.
                        confirmscale = minconfirmscale;
                        break;
                    default:
                        confirmscale = en.getBigDecimal("confirmscale" + i);
                        // Types 6 to 8 derive the rest from confirmscale: 60 gives minconfirmscale
                        // 40 and equvscale 60.
                        minconfirmscale = BigDecimal.valueOf(100L).subtract(en.getBigDecimal("confirmscale" + i));
                        equvscale = confirmscale;
                        break;
                }
                dy.set("confirmscale", confirmscale);
                dy.set("minconfirmscale", minconfirmscale);
                dy.set("equvscale", equvscale);
                dy.set("isusedinvrule", isusedinvrule);
                dy.set("isconfirmed", isconfirmed);

                list.add(dy);

                // Keyed by the row's original relation id; rows without one all use key 0, so
                // later ones replace earlier ones there.
                relas.put(en.getDynamicObject("invrelation" + i) == null ? 0L : en.getDynamicObject("invrelation" + i).getLong("id"), dy);
            }
        }

        // Runs before any delete or save, so a direct-holding total above 100 leaves stored data
        // unchanged.
        CheckAddRows(list);
        Set<Long> toDeleteRelas = new HashSet<>(16);
        Set<Long> toClearRelas = new HashSet<>(16);
        DataSet ds = QueryServiceHelper.queryDataSet("bcm_invrelation", "bcm_invrelation", "id,invrelatype,isdelete,shareholder.number,investeecompany.number",
                dimQFilter.toArray(), null);
        try {
            ds.forEachRemaining(row -> {
                Integer invrelatype = row.getInteger("invrelatype");
                // Stored rows of type 6 to 8, with no type, or whose pair is still on the page are
                // hard-deleted and written again from the page.
                if (invrelatype == null || invrelatype > 5 || newInvrelas.containsEntry(invrelatype, String.format("%s!%s", row.getString("shareholder.number"),
                        row.getString("investeecompany.number")))) {
                    toClearRelas.add(row.getLong("id"));
                } else {
                    // Type 1 to 5 pairs no longer on the page are only flagged isdelete; rows
                    // already flagged are not reloaded.
                    if (!row.getBoolean("isdelete")) {
                        toDeleteRelas.add(row.getLong("id"));
                    }
                }
            });
            if (toDeleteRelas.size() > 0) {
                DynamicObject[] toDeleteDatas = BusinessDataServiceHelper.load(toDeleteRelas.toArray(), BusinessDataServiceHelper.newDynamicObject("bcm_invrelation").getDynamicObjectType());
                Arrays.stream(toDeleteDatas).forEach(p -> {
                    // When a flagged row was the original of a page row (its pair was edited),
                    // both the old and the new record are marked ismodified.
                    if (relas.containsKey(p.getLong("id"))) {
                        relas.get(p.getLong("id")).set("ismodified", "1");
                        p.set("ismodified", "1");
                    }
                    p.set("isdelete", "1");
                    list.add(p);
                });
            }
            if (toClearRelas.size() > 0) {
                DeleteServiceHelper.delete("bcm_invrelation", new QFilter[]{new QFilter("id", "in", toClearRelas)});
            }
            // One save writes the new rows and the soft-deleted old rows together.
            SaveServiceHelper.save(list.toArray(new DynamicObject[0]));
        } finally {
            // The DataSet is closed even when a delete or save throws.
            if (ds != null) {
                ds.close();
            }
        }
    }

    /**
     * 投资占比数据大于100%的提醒
     */
    private void chkInvesteeDataNotice(DynamicObject[] datas) {
        StringBuilder msg = new StringBuilder();
        BigDecimal maxpercent = new BigDecimal("100");
        // "%%" prints a single percent sign after String.format.
        String errormsg = ResManager.loadKDString("%1$s 类型下，被投资单位[ %2$s ]持股之和大于100%%，请检查！", "InvRelationSearchPlugin_35", "fi-bcm-formplugin", new Object[0]);
        Map<String, List<DynamicObject>> typeGrpMap = Stream.of(datas).collect(Collectors.groupingBy(t -> t.getString("invrelatype")));
        typeGrpMap.forEach((k, v) -> {
            String field = getChkField(k);
            // Shares of the same investee within one type are added up.
            Map<String, BigDecimal> itemGrpMap = v.stream().collect(Collectors.toMap(t -> t.getString("investeecompany.number"), t -> t.getBigDecimal(field),
                    (v1, v2) -> v1.add(v2)
            ));
            String typeName = InvRelaTypeEnum.valueof(k).getDesc();
            // Only totals strictly above 100 are reported; exactly 100 passes. This only shows a
            // notice and does not stop anything.
            itemGrpMap.entrySet().stream().filter(t -> maxpercent.compareTo(t.getValue()) < 0).forEach(t -> {
                msg.append(String.format(errormsg, typeName, t.getKey())).append("\n");
            });
        });
        if (msg.length() > 0) {
            getView().showTipNotification(msg.toString());
        }
    }

    /**
     * 投资占比数据大于100%的提醒,用于检查数据检查字段
     */
    private String getChkField(String type) {
        String field = "confirmscale";
        // Type 2 is checked on equvscale, types 4 and 5 on minconfirmscale, all others on
        // confirmscale.
        if ("2".equals(type)) {
            field = "equvscale";
        }
        if ("4".equals(type) || "5".equals(type)) {
            field = "minconfirmscale";
        }
        return field;
    }

    /**
     * 前置校验:
     * 1.新增行group 类型
     * 2.检查相同被投资单位在直接持股的比例之和不能超过100%
     */
    private void CheckAddRows(List<DynamicObject> list) {
        Map<String, List<DynamicObject>> invRelaType2dysMap = list.stream().collect(Collectors.groupingBy(dy -> dy.getString("invrelatype")));
        // Only direct relations are checked here; other types may exceed 100.
        List<DynamicObject> directRelas = invRelaType2dysMap.get(InvRelaTypeEnum.DirectRelaType.getType());
        checkDirectRelas(directRelas);
    }

    /**
     * 检查相同被投资单位在直接持股的比例之和不能超过100%
     */
    private void checkDirectRelas(List<DynamicObject> directRelas) {
        if (null == directRelas || directRelas.isEmpty()) {
            return;
        }

        // Rows are grouped by investee number, so a limit applies per investee across all
        // shareholders.
        Map<String, List<DynamicObject>> invCompany2dysMap = directRelas.stream().collect(Collectors.groupingBy(dy1 -> dy1.getString("investeecompany.number")));
        for (List<DynamicObject> dys : invCompany2dysMap.values()) {
            BigDecimal sum = new BigDecimal("0");
            for (DynamicObject dy : dys) {
                sum = sum.add(dy.getBigDecimal("confirmscale"));
                // Fails as soon as the running total passes 100: 60 + 40 is allowed, 60 + 50
                // throws.
                if (sum.compareTo(new BigDecimal("100")) > 0) {
                    throw new KDBizException(ResManager.loadKDString("【直接持股】相同被投资单位的直接持股比例之和不能超过100%。", "InvRelationSearchPlugin_24", "fi-bcm-formplugin", new Object[0]));
                }
            }
        }
    }


    private boolean checkValue() {
        IDataModel dataModel = getModel();
        // Returns false instead of throwing, so callers skip their work silently.
        if (dataModel.getValue("model") == null || dataModel.getValue("year") == null || dataModel.getValue("scenario") == null || dataModel.getValue("period") == null) {
            return false;
        }
        return true;
    }

    // endregion
}
