/*
 * Builds the organization tree and the template tree for a check form, each under a root node
 * labelled through a resource key. For organizations, getOrgTree asks getOrgTreeListCollection for
 * the rows. That method queries the scheme's orgs by model, year and period, passes them through
 * dealNoMergeOrgs, then strips members the user may not see in delOrgMemberPerm. The tree is built
 * next, and dealNoMergeOrgs runs again with the finished root. For templates, getTempTree loads
 * the catalogs and builds a template filter that can exclude ids from the permission map. It can
 * also put a "no template" node first.
 */
package kd.fi.bcm.formplugin.tree.chk;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Lists;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.CslSchemeServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.OrgServiceHelper;
import kd.fi.bcm.business.tree.ITreeNode;
import kd.fi.bcm.business.tree.TreeBuilder;
import kd.fi.bcm.business.tree.dimension.OrgTreeNode;
import kd.fi.bcm.business.tree.report.TemplateTreeNode;
import kd.fi.bcm.common.enums.TemplateCatalogTypeEnum;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.util.ReportListUtil;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 构造树
 *
 */
public class ChkTreeBuilder extends TreeBuilder {

    /**
     * Resource app key passed to every ResManager.loadKDString call in this class.
     */
    private static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";
    private static final String MODEL = "model";


    private static DynamicObjectCollection getOrgTreeListCollection(Long modelid, String fyNum,
                                                                    Long yearId, Long scenarioId, Long periodId, Long cslschemeId
            , IPageCache pageCache, Object... params) {
        String yearNum = fyNum;
        // A zero period or model id becomes an empty string rather than "0" in the query
        // parameters.
        String _periodId = periodId == 0 ? "" : "" + periodId;
        String modelId = modelid == 0 ? "" : "" + modelid;
        CslSchemeServiceHelper.QueryOrgParam param = null;
        // Only params[0] is read, with an unchecked cast to Pair<Long, String>; further elements
        // are ignored, and no params means a null scheme.
        Pair<Long, String> schemePair = (params != null && params.length > 0) ? (Pair<Long, String>) params[0] : null;
        param = CslSchemeServiceHelper.QueryOrgParam.of(MODEL, modelId);
        param.set("period", _periodId);
        param.set("year", yearNum);
        param.setCslScheme(schemePair);
        // Order matters: query, then dealNoMergeOrgs, then permission filtering, all acting on the
        // same collection, which is returned with its rows removed in place.
        DynamicObjectCollection doc = CslSchemeServiceHelper.getOrgDynamicObjectCollection(param);
        OrgServiceHelper.dealNoMergeOrgs(doc, modelid, scenarioId, yearId, periodId, null);
        delOrgMemberPerm(doc, modelid, pageCache);
        return doc;
    }

    /**
     * Removes from doc, in place, every org the current user may not see, unless the model is in
     * the user's limited-model set or has no entity member tree.
     */
    private static void delOrgMemberPerm(DynamicObjectCollection doc, Object modelId, IPageCache pageCache) {
        Set<Long> modelIds = MemberPermHelper.getLimitedModelListByUser();
        // 当前模型在该集合中时不做成员权限过滤
        if (modelIds.contains(modelId)) {
            return;
        }

        QFilter filter = new QFilter("model", "=", modelId);
        DynamicObject dimension = QueryServiceHelper
                .queryOne("bcm_entitymembertree", "dimension", new QFilter[]{filter});
        // With no member-tree row for the model, nothing is filtered and no permMap is put in the
        // page cache.
        if (dimension == null) {
            return;
        }

        long dimensionId = dimension.getLong("dimension");
        Map<Long, Integer> permMap = MemberPermHelper.getMemberPermission("bcm_entitymembertree", dimensionId, modelId);
        // The permission map is written to the page cache as JSON under "permMap", but only when
        // filtering actually runs past both early returns.
        pageCache.put("permMap", SerializationUtils.toJsonString(permMap));
        //创建 成员之间的 父子级别关系
        Map<Long, List<Long>> relationMap = MemberPermHelper.BuildPCRelation(doc);

        // The parent-child map was built from the full, unfiltered list, so memberCanShow still
        // sees every relation while rows are removed here. Removal goes through the iterator so
        // the loop stays valid as the collection shrinks.
        Iterator<DynamicObject> permIt = doc.iterator();
        while (permIt.hasNext()) {
            DynamicObject dd = permIt.next();
            boolean flag = MemberPermHelper.memberCanShow(dd.getLong("id"), permMap, relationMap);
            if (!flag) {
                permIt.remove();
            }
        }
    }

    /**
     * A zero model id adds no filters, so catalogs of every model are read; rows are ordered by
     * "sequence".
     */
    private static DynamicObjectCollection getTempTreeListCollection(long modelId) {
        QFBuilder qfBuilder = new QFBuilder();
        if (modelId != 0) {
            qfBuilder.add(MODEL, "=", modelId);
            qfBuilder.add(TemplateCatalogTypeEnum.getTemplateCalcog());
        }
        DynamicObjectCollection doc = ReportListUtil.getCollection("bcm_templatecatalog", qfBuilder.toArray(),
                "sequence");
        return doc;
    }

    /**
     * Entry point for the organization tree; params[0], if given, is the consolidation scheme pair
     * forwarded to the query.
     */
    public static OrgTreeNode getOrgTree(Long modelId, String fyNum, Long yearId,Long scenarioId,
                                         Long period, Long cslschemeId, String showType,
                                         IPageCache pageCache, Object... params) {
        DynamicObjectCollection rootNodeList = getOrgTreeListCollection(modelId, fyNum, yearId,scenarioId, period, cslschemeId, pageCache, params);
        OrgTreeNode root = new OrgTreeNode("root",
                ResManager.loadKDString("全部", "ChkTreeBuilder_0", FI_BCM_FORMPLUGIN, new Object[0]));
        OrgTreeNode OrgRoot = TreeBuilder.getOrgTree(rootNodeList, root, showType);

        // dealNoMergeOrgs runs a second time here, now given the built tree root instead of null.
        OrgServiceHelper.dealNoMergeOrgs(rootNodeList,modelId, scenarioId, yearId, period, OrgRoot);
        return OrgRoot;
    }

    /**
     * Entry point for the template tree; hasNoneTemp adds an extra first child that stands for "no
     * particular template".
     */
    public static TemplateTreeNode getTempTree(long modelId, String showType, boolean hasNoneTemp) {
        DynamicObjectCollection rootNodeList = getTempTreeListCollection(modelId);

        TemplateTreeNode root = new TemplateTreeNode("root",
                ResManager.loadKDString("全部", "ChkTreeBuilder_0", FI_BCM_FORMPLUGIN, new Object[0]));
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add(MODEL, "=", modelId);
        // Templates of types MSN and OTHERWP are left out; the types are compared as strings.
        qfBuilder.add("templatetype", "not in",
                Lists.newArrayList(TemplateTypeEnum.MSN.getType() + "", TemplateTypeEnum.OTHERWP.getType() + ""));
        qfBuilder.add("status", "=", '1');
        // Users with root permission on the model skip the exclusion below and see every matching
        // template.
        boolean ifUserHasRootPermByModel = MemberPermHelper.ifUserHasRootPermByModel(Long.parseLong(RequestContext.get().getUserId()),
                String.valueOf(modelId));
        if (!ifUserHasRootPermByModel) {
            ArrayListMultimap<String, Long> map =
                    PermClassEntityHelper.getPermissionMap("bcm_templateentity"
                            , String.valueOf(modelId)
                            , String.valueOf(RequestContext.getOrCreate().getCurrUserId()));

            // Ids stored under key "1" of the permission map are excluded; an empty or missing
            // list adds no filter.
            List<Long> noPermIds = map.get("1");
            if (!CollectionUtils.isEmpty(noPermIds)) {
                qfBuilder.add("id", "not in", noPermIds);
            }
        }

        // The filter goes in as a supplier (qfBuilder::toArray), so its array is built only when
        // getTemplateTreeNew calls it.
        root = TreeBuilder.getTemplateTreeNew(rootNodeList, root, qfBuilder::toArray, showType, null);
        if (hasNoneTemp) {
            // The extra node has id "1" and is inserted at index 0, so it always comes before the
            // built children.
            TemplateTreeNode child = new TemplateTreeNode("1",
                    ResManager.loadKDString("不区分模板", "ChkTreeBuilder_1", FI_BCM_FORMPLUGIN, new Object[0]), "TemplateNone", false);
            child.setParent((ITreeNode) root);
            root.getChildren().add(0, child);
        }
        root.SetIsOpened(true);
        return root;
    }

}
