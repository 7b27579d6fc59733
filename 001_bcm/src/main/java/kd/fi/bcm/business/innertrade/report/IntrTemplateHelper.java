/*
 * Looks up the inner-trade report templates for a model and picks, for each one, the version whose
 * effective dates fit a given fiscal year and period. queryVersionTmplByOrgIds finds the templates
 * assigned to a set of organizations with queryDispensedTmpls, maps them to versions with
 * getRightTplIdByVersioned, then loads the enabled versions. getRightVerionTemplate and
 * getVerionTemplateInfo go through getVerionTemplateId, which widens one template to its whole
 * version group before selection and throws unless exactly one mapping results. getExtTemplate
 * does a similar selection for templates referenced by an extension model, delegating version
 * choice to TemplateUtil.
 */
package kd.fi.bcm.business.innertrade.report;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.util.EntityVersioningUtil;
import kd.fi.bcm.business.util.TemplateUtil;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.QFBuilder;

import org.apache.commons.collections4.CollectionUtils;

public class IntrTemplateHelper {

    /**
     * Used only by getExtTemplate, to warn when several extension templates match.
     */
    protected static WatchLogger log = BcmLogFactory.getWatchLogInstance(true, IntrTemplateHelper.class);

    /**
     * @description 查询版本数据模板
     * @param modeId
     * @param senceId
     * @param yearId
     * @param periodId
     * @param orgIds
     * @return
     */
    public static DynamicObject[] queryVersionTmplByOrgIds(Long modeId, Long senceId, Long yearId, Long periodId, Set<Long> orgIds){
        // Passing null types makes the catalog filter fall back to the inner-trade catalogs built
        // inside queryDispensedTmpls.
        Set<Long> tmpls = queryDispensedTmpls(modeId, senceId, orgIds, null);
        Map<Long, Long> versionTmpl = getRightTplIdByVersioned(modeId, yearId, periodId, tmpls);
        // Returns null, not an empty array, when no template has a version for the period, so
        // callers must check for null.
        if (versionTmpl == null || versionTmpl.isEmpty()) {
            return null;
        } else {
            QFilter filter = new QFilter("model", "=", modeId);
            // Filters on the map values, which are version ids, so the rows loaded are the
            // versions valid for the period; status "1" narrows them further.
            filter.and(new QFilter("id", "in", versionTmpl.values()));
            filter.and(new QFilter("status", "=", "1"));
            return BusinessDataServiceHelper.load("bcm_papertemplate", "id,number,name",
                    new QFilter[]{filter});
        }
    }

    /**
     * 模板分发按照 组织 查询数据模板
     *
     * @param modelId 模型
     * @param sceneId 情景
     * @param orgids 组织
     * @param types 模板类型
     * @return 模板集合
     */
    public static Set<Long> queryDispensedTmpls(Long modelId, Long sceneId, Set<Long> orgids, Set<Long> types) {
        QFBuilder qf = new QFBuilder();
        qf.add("model", "=", modelId);
        // A null scene applies no scenario filter, so assignments from every scenario are read.
        if (sceneId != null) {
            qf.add("template.scenario.id", "=", sceneId);
        }

        if (types != null && !types.isEmpty()) {
            qf.and(new QFilter("template.templatecatalog.id", "in", types));
        } else {
            // Without explicit types, only catalogs of type 4 whose long number starts with
            // root.InnerTrade are used; if none exist, no catalog filter is added at all and
            // assignments from any catalog count.
            QFBuilder ftype = new QFBuilder("model", "=", modelId).and("catalogtype", "=",
                    "4");
            QFBuilder flongnumber = new QFBuilder("longnumber", "like",
                    "root.InnerTrade%").and(ftype);
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bcm_papertemplatecatalog", "id",
                    flongnumber.toArray());
            if (dynamicObjects != null && dynamicObjects.size() > 0) {
                qf.and(new QFilter("template.templatecatalog.id", "in", dynamicObjects.stream()
                        .map(e -> e.getLong("id")).collect(Collectors.toSet())));
            }
        }

        String selectFields = "entity.id, entity.number, template.id, template.number, property.id, property.number, propertyvalue.id, propertyvalue.number, range";
        DynamicObjectCollection doc = QueryServiceHelper.query("bcm_templateassignrecord", selectFields,
                qf.toArray());

        Set<Long> tmpls = new HashSet<>(16);
        for (DynamicObject d : doc) {
            boolean isCustom;
            long mId;
            String mnumber;
            // A record that carries a non-zero property value is treated as a custom assignment on
            // that value; otherwise it targets an entity member.
            if (d.getLong("propertyvalue.id") != 0) {
                isCustom = true;
                mId = d.getLong("propertyvalue.id");
                mnumber = d.getString("propertyvalue.number");
            } else {
                isCustom = false;
                mId = d.getLong("entity.id");
                mnumber = d.getString("entity.number");
            }
            // The stored range code is turned into a RangeEnum, which decides which members of the
            // entity tree the assignment covers.
            final MembRangeItem membRangeItem = new MembRangeItem("bcm_entitymembertree", mId, mnumber,
                    RangeEnum.getRangeByVal(d.getInt("range")), isCustom, modelId);
            // The template is collected when any covered member is in orgids; orgids must not be
            // null, and the set keeps each template id once even if several members match.
            membRangeItem.matchItems(e -> {
                if (orgids.contains(e.id)) {
                    tmpls.add(d.getLong("template.id"));
                }
            });
        }

        return tmpls;
    }

    /**
     * @description 查询模板 spreadJson
     * @param modelId
     * @param templateId
     * @return
     */
    public static DynamicObject getTemplateSpread(Long modelId, Long templateId){
        // Loads only the layout fields; requiring both id and model keeps a template of another
        // model from being returned.
        String selectFileds = "id,areapoint,spreadjson,data";
        QFBuilder qf = new QFBuilder();
        qf.add("id", "=", templateId);
        qf.add("model", "=", modelId);
        return BusinessDataServiceHelper.loadSingle("bcm_papertemplate", selectFileds, qf.toArray());
    }

    public static DynamicObject getTemplateInfo(Long modelId, Long templateId) {
        // Adds the seller, purchaser and merge node references, each with id, number and name.
        String selectFileds = "id,number,name,areapoint,"
                + "seller.id,purchaser.id,mergenode.id,"
                + "seller.number,purchaser.number,mergenode.number,"
                + "seller.name,purchaser.name,mergenode.name";
        QFBuilder qf = new QFBuilder();
        qf.add("id", "=", templateId);
        qf.add("model", "=", modelId);
        return BusinessDataServiceHelper.loadSingle("bcm_papertemplate", selectFileds, qf.toArray());
    }

    /**
     * 获取满足指定日期的模板版本
     *
     * @param modelId         模型
     * @param yearId          财年id
     * @param periodId        期间id
     * @param templateIds     模板原始id
     * @return 版本原始id
     */
    public static Map<Long, Long> getRightTplIdByVersioned(Long modelId, Long yearId, Long periodId, Set<Long> templateIds) {
        // Maps each source template id to the id of the version chosen for the period.
        final Map<Long, Long> source2Right = new HashMap<>(16);
        // Null or empty input returns an empty map without querying.
        if (CollectionUtils.isEmpty(templateIds)) {
            return source2Right;
        }
        final DynamicObject modelDo = EntityVersioningUtil.getModelFilter(modelId);
        final DynamicObject periodDo = EntityVersioningUtil.getPeriodFilter(periodId);
        // The fiscal year's number, with the model and period rows, yields the first and last day
        // of the period.
        final String yearNum = BusinessDataServiceHelper.loadSingleFromCache(yearId, "bcm_fymembertree", "number").getString("number");
        final Date firstDate = EntityVersioningUtil.getFilterDay(true, modelDo, yearNum, periodDo);
        final Date lastDate = EntityVersioningUtil.getFilterDay(false, modelDo, yearNum, periodDo);

        // If either bound cannot be worked out, no version can match and the empty map is
        // returned.
        if (firstDate == null || lastDate == null) {
            return source2Right;
        }
        final Map<Long, Long> group2SourceId = new HashMap<>();

        // 查询原模板id下存在的所有版本模板
        QFBuilder qfBuilder = new QFBuilder("model", "=", modelId);

        qfBuilder.and("id", "in", templateIds);

        BusinessDataServiceHelper.loadFromCache("bcm_papertemplate", "group", qfBuilder.toArray())
                .forEach((id, t) -> {
                    // Links each requested template's group back to that template id; if two
                    // requested ids share a group, the later put replaces the earlier one.
                    group2SourceId.put(t.getLong("group"), (Long) id);
                });
        // Loads every enabled template in those groups, asking for ordering by group then
        // versionnumber, and groups the rows by group id.
        final Map<Long, List<DynamicObject>> templateGroups = BusinessDataServiceHelper.loadFromCache("bcm_papertemplate",
                        "id, group, effectivedate, expiringdate,versionnumber",
                        new QFBuilder("model", "=", modelId)
                                .add("status", "=", "1")
                                .and("group", "in", group2SourceId.keySet())
                                .toArray(), "group, versionnumber")
                .values().stream().collect(Collectors.groupingBy(e -> e.getLong("group")));

        templateGroups.forEach((group, tpls) -> {
            for (DynamicObject t : tpls) {
                Long id = t.getLong("id");
                Date effectivedate = t.getDate("effectivedate"); // 每个版本生效日期
                if (effectivedate == null) { // 生效日期为空，取默认模板
                    // A version with no effective date is keyed by its own id, not by the source
                    // id, so the map may hold keys that are not among the requested ids.
                    source2Right.put(id, id);
                    continue;
                }
                Date expiringdate = t.getDate("expiringdate"); // 每个版本失效日期
                // case 1 版本的生效期间夹住了期间id对应期间的第一天，说明版本生效期间跨了该期间
                if (effectivedate.getTime() <= firstDate.getTime() && (expiringdate == null || (expiringdate.getTime() >= firstDate.getTime()))) {
                    source2Right.put(group2SourceId.get(group), t.getLong("id"));
                    continue;
                }
                // case 2 该期间期限内有版本生效，存在该版本生效日期在期间内的情况
                if (effectivedate.getTime() >= firstDate.getTime() && effectivedate.getTime() <= lastDate.getTime()) {
                    source2Right.put(group2SourceId.get(group), t.getLong("id"));
                }
            }
        });
        return source2Right;
    }


    /**
     * 获取满足指定日期的模板版本的 spreadJson
     *
     * @param modelId           模型
     * @param yearId            财年id
     * @param periodId          期间id
     * @param sourceTemplateId  模板原始id
     * @return 版本模板
     */
    public static DynamicObject getRightVerionTemplate(Long modelId, Long yearId, Long periodId, Long sourceTemplateId) {
        // Returns the spread data of the version valid for the period.
        Long templateId = getVerionTemplateId(modelId, yearId, periodId, sourceTemplateId);
        return getTemplateSpread(modelId, templateId);
    }

    public static DynamicObject getVerionTemplateInfo(Long modelId, Long yearId, Long periodId, Long sourceTemplateId) {
        Long templateId = getVerionTemplateId(modelId, yearId, periodId, sourceTemplateId);
        return getTemplateInfo(modelId, templateId);
    }

    /**
     * Resolves one source template to the id of its single version valid for the period.
     */
    private static Long getVerionTemplateId(Long modelId, Long yearId, Long periodId, Long sourceTemplateId) {
        DynamicObject tem = BusinessDataServiceHelper.loadSingleFromCache(sourceTemplateId,
                "bcm_papertemplate",
                "group");
        Set<Long> tplIds;

        QFBuilder qf = new QFBuilder();
        qf.add("group", "=", tem.getLong("group"));
        qf.add("model", "=", modelId);
        // Collects every template of the same group in the model, whatever its status; the status
        // filter is applied later in getRightTplIdByVersioned.
        Map<Object, DynamicObject> temMaps = BusinessDataServiceHelper.loadFromCache("bcm_papertemplate", "id",
                qf.toArray());

        tplIds = temMaps.values().stream().map(t -> t.getLong("id")).collect(Collectors.toSet());

        Map<Long, Long> tplIdByVersioned = getRightTplIdByVersioned(modelId, yearId, periodId, tplIds);
        // Zero mappings and more than one mapping each raise a business exception asking the user
        // to check version effective dates; mappings from versions without an effective date count
        // toward the total.
        if (tplIdByVersioned == null || tplIdByVersioned.size() == 0) {
            throw new KDBizException(ResManager.loadKDString("找不到有效版本的模板，请检查模板的版本的生效日期。",
                    "IntrReportHelper_0", "fi-bcm-business", new Object[0]));
        } else if (tplIdByVersioned.size() != 1) {
            throw new KDBizException(ResManager.loadKDString("找到多个有效版本的模板，请检查模板的版本的生效日期。",
                    "IntrReportHelper_1", "fi-bcm-business", new Object[0]));
        }
        // Reached only with exactly one entry, whose value is the chosen version id.
        return tplIdByVersioned.entrySet().stream().findFirst().get().getValue();
    }

    public static DynamicObject getExtTemplate(Long modelId, Long extModelId, Long yearId, Long periodId) {
        QFilter tempQFilter = new QFilter("model", "=", modelId);
        tempQFilter.and("extmodel.id", "=", extModelId);

        // Gathers the templates referenced by this extension model within the model.
        Set<Long> refTemplates = QueryServiceHelper.query("bcm_extmodelref", "id,template.id", tempQFilter.toArray()).
                stream().map(e -> e.getLong("template.id")).collect(Collectors.toSet());

        // Version selection for these templates is delegated to TemplateUtil with the flag set to
        // true.
        Map<Long, Long> id2Right = TemplateUtil.getRightTplIdByVersioned(modelId, yearId, periodId, refTemplates,
                true);
        if (id2Right == null || id2Right.isEmpty()) {
            return null;
        } else {
            // When several templates match, a warning is logged and the first entry is used; which
            // one comes first depends on the returned map's iteration order.
            if (id2Right.size() > 1) {
                log.warn(String.format(
                        "拓展维ID：%s，财年：%s，期间：%s，找到多个拓展维模板，随机取第一个。",
                        extModelId, yearId, periodId));
            }
            Long tmplId = id2Right.entrySet().stream().findFirst().get().getValue();
            // Loads the chosen id from bcm_templateentity, reading only id, name and number.
            return BusinessDataServiceHelper.loadSingle(tmplId, "bcm_templateentity", "id,name,number");
        }
    }
}
