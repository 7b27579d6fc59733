package kd.fi.bcm.formplugin.report;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.MyTaskStatusHelper;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.business.template.model.FilterDimMember;
import kd.fi.bcm.business.template.model.FilterDimensionEntry;
import kd.fi.bcm.business.template.model.MembProperty;
import kd.fi.bcm.business.template.model.Member;
import kd.fi.bcm.business.template.model.PageDimPropEntry;
import kd.fi.bcm.business.template.model.PageDimensionEntry;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.DetailTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.report.postman.ReportPostmanByEntity;

public class AbstractMultiReportPlugin extends AbstractReportBasePlugin implements IIncreaseReportTab, IActiveReportTab, BeforeF7SelectListener {


    /**
     * 通过范围规则获得所有符合条件的成员Id
     *
     * @param ctrlKey
     * @return
     */
    private Set<Long> getAllMemberByRange(String ctrlKey) {
        List<PageDimensionEntry> pe = this.getTemplateModel().getPageDimensionEntries();
        List<FilterDimensionEntry> fes = this.getTemplateModel().getFilterDimensionEntries();
        Set<Long> pks = new HashSet<>();
        // Overwritten on every matching entry, so the last match decides the dimension used for
        // the permission filter.
        long dimensionId = 0;
        String modelid = String.valueOf(this.getTemplateModel().getModelId());
        // 期间
        Set<Long> periodIds = new HashSet<>(4);
        for (PageDimensionEntry pey : pe) {
            List<Member> lm = pey.getMembers();
            for (Member member : lm) {
                String entity = member.getDataEntityNumber();
                String entity1 = null;
                // For user-defined dimensions the key is rebuilt as entity + "_" + dimension
                // number in lower case, so it matches only that one dimension's tree; other
                // dimensions compare the plain entity number.
                if (ctrlKey.startsWith("bcm_userdefinedmembertree")) {
                    entity1 = (entity + "_" + member.getDimension().getNumber()).toLowerCase(Locale.ENGLISH);
                } else {
                    entity1 = entity;
                }
                if (ctrlKey.equals(entity1)) {
                    kd.fi.bcm.business.template.model.Dimension dim = member.getDimension();
                    if (dim != null) {
                        dimensionId = dim.getId();
                    } else {
                        // A template member with no dimension means the template has not been
                        // saved yet.
                        throw new KDBizException(ResManager.loadKDString("请先保存模板。", "AbstractMultiReportPlugin_148", "fi-bcm-formplugin", new Object[]{}));
                    }
                    Long memberid = member.getId();
                    int range = member.getScope();
                    Set<Long> pk = QueryMemberDetailsHelper.queryMemberIdsByRange(entity, memberid, range, modelid, DetailTypeEnum.OTHERS);
                    pks.addAll(pk);
                    if ("bcm_periodmembertree".equals(ctrlKey)) {
                        periodIds.addAll(pk);
                    }

                }
            }
        }

        for (FilterDimensionEntry fe : fes) {
            List<FilterDimMember> members = fe.getMembers();
            for (FilterDimMember member : members) {

                if (!member.isCustom()) {
                    String entity = member.getDataEntityNumber();
                    String entity1 = null;
                    if (ctrlKey.startsWith("bcm_userdefinedmembertree")) {
                        entity1 = (entity + "_" + member.getDimension().getNumber()).toLowerCase(Locale.ENGLISH);
                    } else {
                        entity1 = entity;
                    }
                    if (ctrlKey.equals(entity1)) {
                        kd.fi.bcm.business.template.model.Dimension dim = member.getDimension();
                        if (dim != null) {
                            dimensionId = dim.getId();
                        } else {
                            throw new KDBizException(ResManager.loadKDString("请先保存模板。", "AbstractMultiReportPlugin_148", "fi-bcm-formplugin", new Object[]{}));
                        }
                        Long memberid = member.getId();
                        int range = member.getScope();
                        Set<Long> pk = QueryMemberDetailsHelper.queryMemberIdsByRange(entity, memberid, range, modelid, DetailTypeEnum.OTHERS);
                        pks.addAll(pk);
                        if ("bcm_periodmembertree".equals(ctrlKey)) {
                            periodIds.addAll(pk);
                        }

                    }
                } else { // 自定义维度
                    kd.fi.bcm.business.template.model.Dimension dim = member.getDimension();

                    String entity = dim.getMemberEntityNumber();
                    String entity1 = null;
                    if (ctrlKey.startsWith("bcm_userdefinedmembertree")) {
                        entity1 = (entity + "_" + dim.getNumber()).toLowerCase(Locale.ENGLISH);
                    } else {
                        entity1 = entity;
                    }
                    if (ctrlKey.equals(entity1)) {
                        dimensionId = dim.getId();
                        MembProperty membPro = member.getMembProperty();
                        Long valueid = membPro.getId();
                        // The scope is read as an Integer; an absent scope would fail on unboxing.
                        int range = (Integer) membPro.get("scope");
                        Set<Long> pk = QueryMemberDetailsHelper.getMemberIdsByDefinedRange(entity, valueid, membPro.getNumber(), range, modelid, DetailTypeEnum.OTHERS);
                        pks.addAll(pk);
                    }
                }
            }
        }

        List<PageDimPropEntry> prop = this.getTemplateModel().getPagePropEntries();
        for (PageDimPropEntry pey : prop) {
            kd.fi.bcm.business.template.model.Dimension lm = pey.getDimension();
            String entity = lm.getMemberEntityNumber();
            String entity1 = null;
            if (ctrlKey.startsWith("bcm_userdefinedmembertree")) {
                entity1 = (entity + "_" + lm.getNumber()).toLowerCase(Locale.ENGLISH);
            } else {
                entity1 = entity;
            }

            if (ctrlKey.equals(entity1)) {
                dimensionId = lm.getId();
                List<MembProperty> cp = pey.getAllMembProperties();
                for (MembProperty mpy : cp) {
                    Long valueid = mpy.getId();
                    int range = (Integer) mpy.get("scope");
                    Set<Long> pk = QueryMemberDetailsHelper.getMemberIdsByDefinedRange(entity, valueid, mpy.getNumber(), range, modelid, DetailTypeEnum.OTHERS);
                    pks.addAll(pk);
                }


            }

        }
        // Permission data for user-defined dimensions is keyed by the shared tree entity, not the
        // per-dimension key; dimensionId is whichever matching entry was seen last.
        if (ctrlKey.startsWith("bcm_userdefinedmembertree")) {
            delMemberPerm(pks, "bcm_userdefinedmembertree", dimensionId, modelid);
        } else {
            delMemberPerm(pks, ctrlKey, dimensionId, modelid);
        }
        if (ctrlKey.equals("bcm_periodmembertree")) {
            // 只保留情景期间，并补回其父级
            Set<Long> pk = getPeriodMemberIds();
            pks.retainAll(pk);
            // Parents are re-added only when the scene filter dropped some template periods; they
            // are looked up only among periodIds, so an ancestor outside the template range ends
            // the walk.
            if (periodIds.size() > 0 && periodIds.size() > pks.size()) {
                Map<Object, DynamicObject> periodMembers = BusinessDataServiceHelper.loadFromCache(periodIds.toArray(), "bcm_periodmembertree");
                Set<Long> allParent = new HashSet<>(); //所有父级的枚举数据
                for (Long id : pks) {
                    allParent = getAllParent(periodMembers, id, allParent);
                }
                pks.addAll(allParent);
            }
        }

        return pks;
    }

    /**
     * 查询所有父级数据
     *
     * @param periodMembers 原始全量数据
     * @param id
     * @return
     */
    private Set<Long> getAllParent(Map<Object, DynamicObject> periodMembers, Long id, Set<Long> allParent) {
        DynamicObject period = periodMembers.get(id);
        if (period != null) {
            allParent.add(period.getLong("id"));
            if (period.getLong("parent.id") != 0L) {
                Set<Long> all = getAllParent(periodMembers, period.getLong("parent.id"), allParent);
                allParent.addAll(all);
            }
        }
        return allParent;
    }

    private void delMemberPerm(Set<Long> pks, String ctrlKey, long dimensionId, Object modelid) {
        // When the model is in the user's limited-model set, no member is removed here.
        Set<Long> modelIds = MemberPermHelper.getLimitedModelListByUser();
        if (modelIds.contains(Long.valueOf(modelid.toString()))) {
            return;
        }
        Set<Long> noPermissionIds = MemberPermHelper.getNoPermissionIds(ctrlKey, dimensionId, modelid);
        Iterator<Long> itPks = pks.iterator();
        while (itPks.hasNext()) {
            if (noPermissionIds.contains(itPks.next())) {
                itPks.remove();
            }
        }
    }

    /**
     * 获取期间成员，直接取情景期间（排除未选择调整期数的调整期）
     *
     * @return
     */
    protected Set<Long> getPeriodMemberIds() {
        Set<Long> pk = new HashSet<>();
        DynamicObjectCollection col = null;
        try {
            Object obj = this.getModel().getValue("bcm_scenemembertree");
            if (obj == null) {
                // This exception is caught just below, so a missing scene on the form falls back
                // to the scene in the report parameters instead of reaching the user.
                throw new KDBizException(ResManager.loadKDString("请选择情景!", "AbstractMultiReportPlugin_149", "fi-bcm-formplugin", new Object[]{}));
            }
            col = (DynamicObjectCollection) ((DynamicObject) obj).get("sceneperiod");
        } catch (Exception e) {
            // 取不到界面情景时按报表参数中的情景加载
            Long id = LongUtil.toLong(getCurrentReportCommonParam("id").get(DimTypesEnum.SCENARIO));
            col = (DynamicObjectCollection) BusinessDataServiceHelper.loadSingle("bcm_scenemembertree", "id,sceneperiod", new QFBuilder("id", "=", id).toArray())
                    .get("sceneperiod");
        }
        col.forEach(e -> pk.add(e.getDynamicObject("fbasedataid").getLong("id")));
        // 过滤调整数年份
        QFilter qFilter = new QFilter("id", "in", pk);
        DynamicObjectCollection coll = QueryServiceHelper.query("bcm_periodmembertree", "id,number,isadjust,useyear", qFilter.toArray());
        String year = (String) getCurrentReportCommonParam("number").get(DimTypesEnum.YEAR);
        if (StringUtils.isNotEmpty(year)) {
            // Only adjustment periods are dropped, and only when their useyear text does not
            // contain the current year number; this is a substring check, not an exact match.
            coll.removeIf(m -> m.getBoolean("isadjust") && !m.getString("useyear").contains(year));
        }
        // If the query or the year filter leaves nothing, pk keeps the unfiltered scene period ids
        // rather than returning an empty set.
        if (!coll.isEmpty()) {
            pk.clear();
            coll.forEach(e -> pk.add(e.getLong("id")));
        }
        return pk;
    }

    /**
     * 通过entityNumber获得维度名称
     *
     * @param ctrlKey
     * @return
     */
    private String getDimName(String ctrlKey) {
        String simp = null;
        if (ctrlKey.startsWith("bcm_userdefinedmembertree")) {
            // User-defined dimensions share one tree entity, so their control key is that entity
            // plus an underscore and the lower-cased dimension number; for dimension number "AbC"
            // the key is "bcm_userdefinedmembertree_abc" and simp becomes "abc".
            simp = ctrlKey.substring(26); // 截取掉bcm_userdefinedmembertree_的长度
            ctrlKey = "bcm_userdefinedmembertree";
        }
        List<PageDimensionEntry> pe = this.getTemplateModel().getPageDimensionEntries();
        for (PageDimensionEntry pey : pe) {

            if (ctrlKey.equals(pey.getDimension().get("memberentitynumber"))) {
                if (simp == null) {
                    return pey.getDimension().getName();
                } else if (simp.equals(pey.getDimension().getNumber().toLowerCase(Locale.ENGLISH))) {
                    return pey.getDimension().getName();
                }
            }
        }
        List<PageDimPropEntry> pageprop = this.getTemplateModel().getPagePropEntries();
        for (PageDimPropEntry pey : pageprop) {
            if (ctrlKey.equals(pey.getDimension().get("memberentitynumber"))) {
                if (simp == null) {
                    return pey.getDimension().getName();
                } else if (simp.equals(pey.getDimension().getNumber().toLowerCase(Locale.ENGLISH))) {
                    return pey.getDimension().getName();
                }
            }

        }
        // Returns null when neither page dimensions nor page property dimensions match; filter
        // dimensions are not searched.
        return null;
    }


    /**
     * 点击保存按钮时执行，主要实现非财务报表信息内容的保存至数据库操作
     */
    protected void actionSaveNotFin() {

        // The postman must have been put in the page cache under "notFinPostman" before save is
        // clicked.
        ReportPostmanByEntity pm = (ReportPostmanByEntity) deSerializedBytes(getPageCache().get("notFinPostman"));
        saveNotFinReport(pm);
        writeLog(ResManager.loadKDString("保存", "AbstractMultiReportPlugin_142", "fi-bcm-formplugin", new Object[0]), ResManager.loadKDString("非财务信息保存成功", "AbstractMultiReportPlugin_150", "fi-bcm-formplugin", new Object[0]));
        this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "AbstractMultiReportPlugin_151", "fi-bcm-formplugin", new Object[0]));

    }

    /**
     * 保存非财务信息内容
     *
     * @param pm
     */
    private void saveNotFinReport(ReportPostmanByEntity pm) {

        DynamicObject record = queryNonFinReport(pm, false);
        //报表不是编制中或打回状态不允许保存
        if (record != null && !ReportStatusEnum.WEAVING.status().equals(record.getString("reportstatus"))
                && !ReportStatusEnum.BACK.status().equals(record.getString("reportstatus"))) {
            this.getView().showTipNotification(ResManager.loadKDString("报表不是编制中或打回状态不允许保存。", "AbstractMultiReportPlugin_139",
                    "fi-bcm-formplugin", new Object[0]));
            return;
        }

        boolean isExists = true;
        if (record == null) {
            isExists = false;
        }

        record = record == null ? ORM.create().newDynamicObject("bcm_reportentity") : record;

        record.set("model", pm.getModelPK());
        record.set("fyear", pm.getYearPK());
        record.set("period", pm.getPeriodPK());
        // Currency is stored after the same mapping used in queryNonFinReport, so the lookup finds
        // what was saved.
        record.set("currency", fixBaseCurrency2MembCurrency(pm.getCurrencyPK(), pm.getModelPK()).get("id"));// 币种
        record.set("entity", pm.getEntityPK(null));
        // The template comes from the first pair; an empty pair list throws here.
        record.set("template", pm.getTemplatePK(pm.getPairs().get(0)));
        // Saving always resets the status to WEAVING, so a BACK report becomes WEAVING again.
        record.set("reportstatus", ReportStatusEnum.WEAVING.status()); // 改变报表状态
        record.set("modifier", getUserId());
        record.set("modifytime", this.getCurrentSysTime());
        Long notFinRecordId = 0L;
        if (!isExists) {
            record.set("creator", getUserId());
            record.set("createtime", this.getCurrentSysTime());
        } else {
            // A stored value of 0 tells saveNotFinContent to create a new content row.
            notFinRecordId = record.getLong("nofin.id");
        }
        // The content row is written first because its id fills the "nofin" reference; this write
        // happens outside the transaction below.
        notFinRecordId = saveNotFinContent(pm, notFinRecordId);
        record.set("nofin", notFinRecordId);
        // 保存
        try (TXHandle tx = TX.required()) {
            try {

                BusinessDataWriter.save(record.getDataEntityType(), new Object[]{record});
                MyTaskStatusHelper.synchronizeTaskStatus(new DynamicObject[]{record}, false);

            } catch (Throwable e) {
                // The failure is rethrown carrying only its message, after marking the transaction
                // for rollback.
                tx.markRollback();
                throw new KDBizException(e.getMessage());
            }
        }

    }

    private Long saveNotFinContent(ReportPostmanByEntity pm, long notFinRecordId) {
        DynamicObject dot;
        // 0 means no content row exists yet, so a new one is created with the same model, year,
        // period, currency, entity and template as the report.
        if (notFinRecordId == 0) {
            dot = BusinessDataServiceHelper.newDynamicObject("bcm_nofinancialentity");
            dot.set("model", pm.getModelPK());
            dot.set("year", pm.getYearPK());
            dot.set("period", pm.getPeriodPK());
            dot.set("currency", fixBaseCurrency2MembCurrency(pm.getCurrencyPK(), pm.getModelPK()).get("id"));// 币种
            dot.set("entity", pm.getEntityPK(null));
            dot.set("template", pm.getTemplatePK(pm.getPairs().get(0)));
        } else {
            dot = BusinessDataServiceHelper.loadSingle(notFinRecordId, "bcm_nofinancialentity");
        }

        IClientViewProxy proxy = (IClientViewProxy) this.getView().getService(IClientViewProxy.class);
        // The text is the current client state of the rich-text control, so it reflects unsaved
        // edits in the view.
        String content = (String) proxy.getViewState("notfininfo");
        dot.set("text", content);
        BusinessDataWriter.save(dot.getDataEntityType(), new Object[]{dot});
        return dot.getLong("id");
    }

    private DynamicObject queryNonFinReport(ReportPostmanByEntity pm, boolean isOnlyQueryTextField) {

        QFilter entFilter = new QFilter("entity.id", "=", pm.getEntityPK(null));
        QFilter currFilter = new QFilter("currency.id", "=", fixBaseCurrency2MembCurrency(pm.getCurrencyPK(), pm.getModelPK()).get("id"));
        QFilter yearFilter = new QFilter("fyear.id", "=", pm.getYearPK());
        QFilter periodFilter = new QFilter("period.id", "=", pm.getPeriodPK());
        QFilter modelFilter = new QFilter("model.id", "=", pm.getModelPK());
        QFilter templateFilter = new QFilter("template.id", "=", pm.getTemplatePK(pm.getPairs().get(0)));

        DynamicObject report = QueryServiceHelper.queryOne(
                "bcm_reportentity",
                "id,nofin.text",
                new QFilter[]{entFilter, currFilter, yearFilter, periodFilter, modelFilter, templateFilter});
        // For text reads the light query row with id and nofin.text is returned; for saving, the
        // full entity is loaded so it can be changed and written back.
        if (!isOnlyQueryTextField && report != null) {
            report = BusinessDataServiceHelper.loadSingle(report.get("id"), "bcm_reportentity");
        }
        return report;
    }

    /**
     * 查询非财务信息富文本内容
     *
     * @param pm
     */
    public List<ComponentInfo> getNotFinInfoByPostman(ReportPostmanByEntity pm) {
        List<ComponentInfo> components = new ArrayList<>();
        DynamicObject report = queryNonFinReport(pm, true);
        ComponentInfo component = new ComponentInfo(
                "notfininfo",
                ResManager.loadKDString("非财务信息", "AbstractMultiReportPlugin_152", "fi-bcm-formplugin", new Object[0]),
                MultiTabReportProcess4TaskPlugin.ComponentType.RICHTXT,
                report == null ? "" : report.getString("nofin.text"));
        components.add(component);
        return components;
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        super.hyperLinkClick(evt);
    }


}
