/*
 * Seeds the catalog tree for a model, maps catalog long numbers to TemplateCatalogEnum entries,
 * and builds a TreeNode tree of catalogs with their templates. It also checks template names and
 * number/version uniqueness, toggles template status, and keeps only the newest version per
 * template number. Distribution writes rows to bcm_templateassignrecord, and deleting them removes
 * matching rows, in both cases rebuilding each affected template's effectivescope text from the
 * records that remain. All members are static; the only shared state is PAPER_CATALOGS, filled
 * once when the class loads. The tree methods read catalog rows that initPresetCatalog creates, so
 * a model needs seeding before its tree has content.
 */
package kd.fi.bcm.business.papertemplate;

import com.google.common.base.Joiner;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.util.LanguageUtil;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.TemplateCatalogEnum;
import kd.fi.bcm.common.enums.TemplateCatalogTypeEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;

import org.apache.commons.collections.CollectionUtils;

public class PaperTemplateService {

    /**
     * Catalog entries seeded under the root for every model, filled once from
     * TemplateCatalogEnum.getPaperCatalog(). As a HashSet its iteration order is not defined and
     * duplicates collapse, so initPresetCatalog sets each child's order through the "sequence"
     * field instead of insertion order.
     */
    private static final Set<TemplateCatalogEnum> PAPER_CATALOGS = new HashSet<>(4);

    static {
        PAPER_CATALOGS.addAll(TemplateCatalogEnum.getPaperCatalog());
    }

    /**
     * 初始化底稿模板体系 ，如果表中没有则进行初始化
     *
     * @param modelId
     */
    public static void initPresetCatalog(String modelId) {
        // A null model id creates nothing and returns at once.
        if (modelId == null) {
            return;
        }
        QFilter model = new QFilter("model", "=", LongUtil.toLong(modelId));
        // The root row of a model is the one with parent id 0, matched together with the model and
        // the template-catalog type.
        QFilter top = new QFilter("parent.id", "=", 0);
        QFilter type = new QFilter("catalogtype", "=", TemplateCatalogTypeEnum.PAPERTEMPLATELOG.getType());
        DynamicObject rootDyn;
        // The root is created only when the model has no such row yet; otherwise the existing root
        // is loaded so the children below can point at it.
        if (!QueryServiceHelper.exists("bcm_papertemplatecatalog", new QFilter[]{model, top, type})) {
            // 如果不存在就进行数据的创建
            TemplateCatalogEnum rootCatalog = TemplateCatalogEnum.ROOT;
            // 如果不存在就进行初始化目录信息
            rootDyn = BusinessDataServiceHelper.newDynamicObject("bcm_papertemplatecatalog");
            rootDyn.set("name", LanguageUtil.getValue(rootCatalog.getName(), rootCatalog.getResourceId(), "fi-bcm-common"));
            rootDyn.set("number", rootCatalog.getNumber());
            rootDyn.set("parent", LongUtil.toLong(rootCatalog.getParent()));
            rootDyn.set("model", LongUtil.toLong(modelId));
            rootDyn.set("longnumber", rootCatalog.getLongnumber());
            rootDyn.set("catalogtype", TemplateCatalogTypeEnum.PAPERTEMPLATELOG.getType());
            // The root is saved before the children are built because each child reads rootDyn's
            // id as its parent.
            SaveServiceHelper.save(new DynamicObject[]{rootDyn});
        } else {
            // Only the id of this loaded root is used later, as the parent of any new children.
            rootDyn = BusinessDataServiceHelper.loadSingle("bcm_papertemplatecatalog", "id,name,number,longnumber,level", new QFilter[]{model, top, type});
        }
        // One "in" filter over all preset numbers, de-duplicated, so a single query tells whether
        // seeding was already done.
        QFilter number = new QFilter("number", "in", PAPER_CATALOGS.stream().map(TemplateCatalogEnum::getNumber).distinct().toArray());
        // If any one preset number already exists for the model with this catalog type, the whole
        // batch is skipped; children are created only when none are present.
        if (!QueryServiceHelper.exists("bcm_papertemplatecatalog", new QFilter[]{model, number, type})) {
            List<DynamicObject> dynList = new ArrayList<>(PAPER_CATALOGS.size());
            for (TemplateCatalogEnum catalogEnum : PAPER_CATALOGS) {
                DynamicObject catalogDyn = BusinessDataServiceHelper.newDynamicObject("bcm_papertemplatecatalog");
                catalogDyn.set("name", LanguageUtil.getValue(catalogEnum.getName(), catalogEnum.getResourceId(), "fi-bcm-common"));
                catalogDyn.set("number", catalogEnum.getNumber());
                catalogDyn.set("parent", rootDyn.getLong("id"));
                // Each child takes its catalog type from its enum entry, not the fixed type given
                // to the root.
                catalogDyn.set("catalogtype", catalogEnum.getType());
                // The enum's template type doubles as the display sequence of the child catalog.
                catalogDyn.set("sequence", catalogEnum.getTemplatetype());
                catalogDyn.set("model", LongUtil.toLong(modelId));
                catalogDyn.set("longnumber", catalogEnum.getLongnumber());
                catalogDyn.set("enable", "1");
                catalogDyn.set("status", "C");
                dynList.add(catalogDyn);
            }
            // All children are saved in one batch call.
            SaveServiceHelper.save(dynList.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 根据目录ID获取模板类型
     *
     * @param foucusnodeid
     * @return
     */
    public static String getTemplateType(String foucusnodeid) {
        // An empty id yields the empty string, the same value returned when no catalog row is
        // found.
        if (StringUtils.isEmpty(foucusnodeid)) {
            return "";
        }
        // Only longnumber is read, from the cache; the type then comes from the enum entry whose
        // long number prefixes it.
        DynamicObject catalogDy = BusinessDataServiceHelper.loadSingleFromCache(LongUtil.toLong(foucusnodeid), "bcm_papertemplatecatalog", "longnumber");
        if (Objects.nonNull(catalogDy)) {
            return getTemplateTypeByLongnumber(catalogDy.getString("longnumber"));
        }
        return "";
    }

    /**
     * 根据目录ID获取模板路径前缀
     *
     * @param foucusnodeid
     * @return
     */
    public static String getTemplateLongnumber(String foucusnodeid) {
        // Returns the matched enum entry's long number (the catalog prefix), not the row's own
        // long number; empty id or missing row gives "".
        if (StringUtils.isEmpty(foucusnodeid)) {
            return "";
        }
        DynamicObject catalogDy = BusinessDataServiceHelper.loadSingleFromCache(LongUtil.toLong(foucusnodeid), "bcm_papertemplatecatalog", "longnumber");
        if (Objects.nonNull(catalogDy)) {
            return getCatalogPrefixByLongnumber(catalogDy.getString("longnumber"));
        }
        return "";
    }

    /**
     * 根据目录长编码获取模板类型
     *
     * @param longnumber
     * @return
     */
    public static String getTemplateTypeByLongnumber(String longnumber) {
        TemplateCatalogEnum catalogEnum = getCatalogEnumByLongnumber(longnumber);
        return catalogEnum == null ? "" : catalogEnum.getTemplatetype();
    }

    /**
     * 根据目录长编码获取模板路径前缀
     *
     * @param longnumber
     * @return
     */
    public static String getCatalogPrefixByLongnumber(String longnumber) {
        TemplateCatalogEnum catalogEnum = getCatalogEnumByLongnumber(longnumber);
        return catalogEnum == null ? "" : catalogEnum.getLongnumber();
    }

    /**
     * 根据目录长编码获取模板路径枚举
     *
     * @param longnumber
     * @return
     */
    public static TemplateCatalogEnum getCatalogEnumByLongnumber(String longnumber) {
        // Null or empty input matches no entry and returns null, which both callers above turn
        // into "".
        if (StringUtils.isEmpty(longnumber)) {
            return null;
        }
        // ROOT matches only on exact equality; it is skipped in the loop below so a deeper long
        // number is never reported as ROOT.
        if (Objects.equals(longnumber, TemplateCatalogEnum.ROOT.getLongnumber())) {
            return TemplateCatalogEnum.ROOT;
        }
        // Other entries match by prefix and the first in enum declaration order wins: if an
        // entry's long number is P, a row whose long number is P followed by further segments maps
        // to that entry.
        for (TemplateCatalogEnum catalogEnum : TemplateCatalogEnum.values()) {
            if (catalogEnum == TemplateCatalogEnum.ROOT) {
                continue;
            }
            if (longnumber.startsWith(catalogEnum.getLongnumber())) {
                return catalogEnum;
            }

        }
        return null;
    }

    /**
     * True only when the catalog's enum prefix equals "root." followed by templatetype; for
     * templatetype "X" the prefix must be exactly "root.X". Empty arguments or a missing row give
     * false.
     */
    public static boolean isTemplateType(String foucusnodeid, String templatetype) {
        if (StringUtils.isEmpty(templatetype) || StringUtils.isEmpty(foucusnodeid)) {
            return false;
        }
        DynamicObject catalogDy = BusinessDataServiceHelper.loadSingleFromCache(LongUtil.toLong(foucusnodeid), "bcm_papertemplatecatalog", "longnumber");
        if (Objects.nonNull(catalogDy)) {
            String numberPrefix = getCatalogPrefixByLongnumber(catalogDy.getString("longnumber"));
            return Objects.equals("root." + templatetype, numberPrefix);
        }
        return false;
    }

    /**
     * Returns "" when both checks pass, otherwise the message of the first failing check, so the
     * name check takes priority over the number check.
     */
    public static String beforeSaveCheck(String modelID, BigDecimal version, String number, String name, Long catalogId) {
        String msg = "";

        //检验模版名称中是否含有非法字符
        String regex = ".*[/:\\*\\?\\!<>\\[\\]\\\\].*";
        if (name.matches(regex)) {
            msg = ResManager.loadKDString("模板名称不能含有/\\\\:*?!<>[]等字符", "PaperTemplatePlugin_1", "fi-bcm-business", new Object[0]);
            return msg;
        }
        //检验模版编码与版本是否重复存在
        if (!checkNumberVersionUnique(modelID, version, number, catalogId)) {
            msg = ResManager.loadKDString("编码“%s”已存在！", "PaperTemplatePlugin_2", "fi-bcm-business", new Object[]{number});
            return msg;
        }
        return msg;
    }

    /**
     * 判断模板编号和版本号是否存在
     *
     * @param modelID
     * @param version
     * @param number
     * @param catalogId
     * @return
     */
    public static boolean checkNumberVersionUnique(String modelID, BigDecimal version, String number, Long catalogId) {
        // True when no template exists with the same model, number, catalog and version number;
        // all four conditions are combined with AND.
        QFilter fmodelid = new QFilter("model", "=", LongUtil.toLong(modelID));
        QFilter fnumber = new QFilter("number", "=", number);
        QFilter fcatalog = new QFilter("templatecatalog", "=", catalogId);
        QFilter fversion = new QFilter("versionnumber", "=", version);
        if (!QueryServiceHelper.exists("bcm_papertemplate", new QFilter[]{fmodelid, fnumber, fcatalog, fversion})) {
            return true;
        }
        return false;
    }

    /**
     * 获取同组模板ID
     *
     * @param templateIds
     * @param model
     * @return
     */
    public static List<Long> getSameGroup(List<String> templateIds, Long model) {
        // Two queries: the first finds the groups of the given templates within the model, the
        // second returns every template in those groups, the given ids included.
        List<Long> ids = LongUtil.toLongList(templateIds);
        QFilter qf = new QFilter("id", "in", ids.toArray()).and("model", "=", model);
        DynamicObjectCollection tempList = QueryServiceHelper.query("bcm_papertemplate", "group", new QFilter[]{qf});
        QFilter groupqf = new QFilter("group", "in", tempList.stream().map(s -> s.getLong("group")).toArray());
        DynamicObjectCollection alltempList = QueryServiceHelper.query("bcm_papertemplate", "id,number,name,effectivescope", new QFilter[]{groupqf});
        return alltempList.stream().map(s -> s.getLong("id")).collect(Collectors.toList());
    }

    /**
     * 重置模板目录+模板成树形结构
     *
     * @param catalogObj
     * @param modelId
     * @param templateColl
     * @param templateNodeList
     * @param rootId
     * @param treeNode
     * @return
     */
    public static TreeNode getTemplateTree(DynamicObject catalogObj, long modelId, DynamicObject[] templateColl, List<TreeNode> templateNodeList, String rootId, TreeNode treeNode) {
        // Flattens the catalog rows under the focused catalog's prefix, then recurses from rootId,
        // attaching templates to the catalog whose id they reference.
        List<Map<String, String>> templatecatalogList = mergeTemplatecatalogList(catalogObj, modelId);
        return traverseTemplateTree(templatecatalogList, templateColl, templateNodeList, rootId, treeNode);
    }

    /**
     * 遍历整个模板树
     *
     * @param templatecatalogList
     * @param templateColl
     * @param templateNodeList
     * @param rootId
     * @param treeNode
     * @return TreeNode
     */
    public static TreeNode traverseTemplateTree(List<Map<String, String>> templatecatalogList, DynamicObject[] templateColl, List<TreeNode> templateNodeList, String rootId, TreeNode treeNode) {

        //添加模板节点到目录节点
        if (!templateNodeList.isEmpty()) {
            // templateNodeList holds the templates the caller matched to this catalog; they become
            // its first children, and sub-catalogs are appended to the same list below.
            treeNode.setChildren(templateNodeList);
        }
        // With no catalog rows, a fresh empty node is returned instead of treeNode.
        if (templatecatalogList.isEmpty()) {
            return new TreeNode();
        }
        // Every call scans the whole catalog list and picks only direct children of rootId, so
        // nesting depth follows the parentid links.
        Iterator<Map<String, String>> iter = templatecatalogList.iterator();
        while (iter.hasNext()) {
            Map<String, String> map = iter.next();
            String fieldId = map.get("id");
            String fieldName = map.get("name");
            String parentid = map.get("parentid");
            // parentid is compared as a string, so rootId must be the id's string form.
            if (parentid.equals(rootId)) {
                // 如果目录下存在模板
                if (templateColl != null && templateColl.length > 0) {
                    // A new list per child catalog collects only templates whose templatecatalog
                    // id equals that catalog's id; these are passed down and attached by the
                    // recursive call.
                    templateNodeList = new ArrayList<>(templateColl.length);
                    for (DynamicObject templateObject : templateColl) {
                        if (templateObject.get("templatecatalog").toString().equals(fieldId)) {
                            TreeNode templateNode = new TreeNode();
                            templateNode.setParentid(fieldId);
                            templateNode.setId(templateObject.get("id").toString());
                            // Node text is the template number, three spaces, then the name.
                            templateNode.setText(templateObject.get("number").toString() + "   " + templateObject.get("name").toString());
                            templateNode.setData(null);
                            templateNodeList.add(templateNode);
                        }
                    }
                }
                TreeNode entry = new TreeNode();
                entry.setParentid(parentid);
                entry.setId(fieldId);
                entry.setText(fieldName);
                entry.setData(map.get("number"));

                // The recursive call fills entry with its own templates and sub-catalogs, using
                // the child's id as the new root.
                entry = traverseTemplateTree(templatecatalogList, templateColl, templateNodeList, fieldId, entry);

                // The children list is created lazily when the node had no templates; otherwise
                // catalogs are added after its templates.
                List<TreeNode> children = treeNode.getChildren();
                if (children == null) {
                    children = new ArrayList<>();
                    treeNode.setChildren(children);
                }
                children.add(entry);
                entry.setIsOpened(true);
            }
        }
        return treeNode;
    }

    /**
     * 获取多个模板序号展示
     *
     * @param primaryKeyValues
     * @return
     */
    public static String getTemplateNumbers(Object[] primaryKeyValues) {
        // Loads the templates by id and joins their numbers with "、" in load order; ids not found
        // add nothing.
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("id", "in", primaryKeyValues);
        DynamicObject[] dos = BusinessDataServiceHelper.load("bcm_papertemplate",
                "id,name,number,status",
                qfBuilder.toArray());
        return Arrays.stream(dos).map(s -> s.getString("number")).collect(Collectors.joining("、"));
    }

    /**
     * 获取多个模板分配信息
     *
     * @param templateIds
     * @return
     */
    public static Map<Long, String> getTemplateScope(Object[] templateIds) {
        // Builds one scope string per template from its assignment records, ordered by template.
        String selectFields = "template,template.id,template.name,template.number,template.templatecatalog.name,entity,entity.name,entity.number,range,propertyvalue.id,propertyvalue.number";
        String orderBys = "template";
        QFilter filter = new QFilter("template", "in", templateIds);
        DynamicObjectCollection docs = QueryServiceHelper.query("bcm_templateassignrecord", selectFields, new QFilter[]{filter}, orderBys);
        Map<Long, String> result = new HashMap<>(templateIds.length);
        // Records are grouped by template id, so templates with no records get no map entry and
        // callers must handle a missing key.
        Map<Long, List<DynamicObject>> templateGroups = docs.stream().collect(Collectors.groupingBy(s -> s.getLong("template.id")));
        for (Map.Entry<Long, List<DynamicObject>> template : templateGroups.entrySet()) {
            List<DynamicObject> scopes = template.getValue();
            // Each record becomes "number,rangeName", using the property value number when entity
            // is 0 and the entity number otherwise; records are joined with ";". Entity E1 with
            // range name A plus property value P2 with range name B gives "E1,A;P2,B".
            String onescope = scopes.stream().map(s -> {
                int scope = s.getInt("range");
                if (s.getLong("entity") == 0) {
                    return s.getString("propertyvalue.number") + ("," + RangeEnum.getRangeByVal(scope).getName());
                } else {
                    return s.getString("entity.number") + ("," + RangeEnum.getRangeByVal(scope).getName());
                }
            })
                    .collect(Collectors.joining(";"));
            result.put(template.getKey(), onescope);
        }
        return result;
    }

    /**
     * 查找同组中的同分配信息
     *
     * @param groupId
     * @param record
     * @return
     */
    private static List<Long> findSameGroupTemplateAssign(Long groupId, DynamicObject record, long modelId) {
        // Matches by group, model and the same template id, so only records of that template are
        // returned.
        QFilter filter = new QFilter("template.group", "=", groupId).and("model", "=", modelId)
                .and("template", "=", record.getLong("template"));
        // Records must share the entity id; the property value is added as a condition only when
        // the record holds a valid one.
        QFilter filter2 = new QFilter("entity.id", "=", record.getLong("entity.id"));
        if (LongUtil.isvalidLong(record.getLong("propertyvalue.id"))) {
            filter2.and(new QFilter("propertyvalue.id", "=", record.getLong("propertyvalue.id")));
        }
        // Range is compared as the record's string value.
        QFilter filter3 = new QFilter("range", "=", record.getString("range"));
        DynamicObjectCollection docs = QueryServiceHelper.query("bcm_templateassignrecord", "id", new QFilter[]{filter, filter2, filter3});
        return docs.stream().map(s -> s.getLong("id")).collect(Collectors.toList());
    }

    /**
     * 更新模板生效范围
     *
     * @param groupIds
     */
    private static Set<DynamicObject> updateTemplateScope(List<Long> groupIds, long modelId) {
        // Blanks effectivescope on every template of the given groups in the model; nothing is
        // saved here, so the caller must persist the returned objects.
        QFilter filter = new QFilter("group", "in", groupIds).and("model", "=", modelId);
        DynamicObject[] docs = BusinessDataServiceHelper.load("bcm_papertemplate", "id,effectivescope", new QFilter[]{filter});
        Set<DynamicObject> list = new HashSet<>(docs.length);
        for (DynamicObject s : docs) {
            s.set("effectivescope", "");
            list.add(s);
        }
        return list;
    }

    /**
     * 查找同组模板的相同分配记录ID
     *
     * @param docs
     * @return
     */
    public static List<Long> findSameGroupAssignRecord(DynamicObjectCollection docs, long modelId) {
        // Groups the selected records by template group and runs one query per record; the result
        // can repeat an id when several selected records match the same row.
        Map<Long, List<DynamicObject>> map = docs.stream().collect(Collectors.groupingBy(s -> s.getLong("template.group")));
        List<Long> result = new ArrayList<>(docs.size());
        for (Map.Entry<Long, List<DynamicObject>> data : map.entrySet()) {
            for (DynamicObject obj : data.getValue()) {
                List<Long> list = findSameGroupTemplateAssign(data.getKey(), obj, modelId);
                result.addAll(list);
            }
        }
        return result;
    }

    /**
     * 返回更新后的模板
     *
     * @param docs
     * @return
     */
    public static DynamicObject[] backTemplateScope(DynamicObjectCollection docs, long modelId) {
        // Called after the records were deleted, so the query below sees only what remains in the
        // affected groups.
        String orderBys = "template";
        List<Long> groupIds = docs.stream().map(s -> s.getLong("template.group")).collect(Collectors.toList());
        QFilter groupfilter = new QFilter("template.group", "in", groupIds).and("template.model", "=", modelId);
        String selectFields = "template,template.id,entity,entity.number,propertyvalue,propertyvalue.number,range";
        DynamicObjectCollection allassigns = QueryServiceHelper.query("bcm_templateassignrecord", selectFields, new QFilter[]{groupfilter}, orderBys);
        Set<DynamicObject> tpls = new HashSet<>(docs.size());
        // If no records remain in these groups, every template in them gets an empty scope.
        // Otherwise every template in them is rebuilt from its remaining records, or emptied.
        if (allassigns.isEmpty()) {
            tpls = updateTemplateScope(groupIds, modelId);
        } else {
            Map<Long, List<DynamicObject>> templateGroups = allassigns.stream().collect(Collectors.groupingBy(e -> e.getLong("template.id")));
            Long[] templateIds = templateGroups.keySet().toArray(new Long[0]);
            // Scopes are rebuilt from the remaining records of each template still holding some.
            Map<Long, String> scope = getTemplateScope(templateIds);
            QFilter qf = new QFilter("group", "in", groupIds).and("model", "=", modelId);
            DynamicObject[] tplList = BusinessDataServiceHelper.load("bcm_papertemplate", "id,number,name,effectivescope", new QFilter[]{qf});
            for (DynamicObject dyn : tplList) {
                // Templates in the groups with no remaining record fall back to "", so deleted
                // scopes do not linger; the objects are returned unsaved.
                dyn.set("effectivescope", scope.getOrDefault(dyn.getLong("id"), ""));
                tpls.add(dyn);
            }
        }
        return tpls.toArray(new DynamicObject[0]);
    }

    /**
     * 保存分发记录
     *
     * @param orgList
     * @param tplIds
     * @param msg
     */
    public static void saveDistributeRecord(List<DynamicObject> orgList, List<Long> tplIds, long modelId, String msg) {
        // Expands every (template, org row) pair into an unsaved assignment record; an empty
        // result ends the call without logging.
        List<DynamicObject> distList = mergeResult(orgList, tplIds, modelId);
        if (CollectionUtils.isEmpty(distList)) {
            return;
        }

        //重新获取模板
        List<Long> templateIds = distList.stream().map(s -> s.getLong("template")).collect(Collectors.toList());
        QFilter qf = new QFilter("id", "in", templateIds.toArray());
        // The affected templates are loaded once here; their effectivescope is rewritten after the
        // save.
        Collection<DynamicObject> tplList = BusinessDataServiceHelper.loadFromCache("bcm_papertemplate", "id,number,name,effectivescope", new QFilter[]{qf}).values();

        //过滤已存在的分配记录
        QFilter filter = new QFilter("model", "=", modelId);
        // All existing records of the model are read to drop candidates that would duplicate them.
        String selectFields =
                "id,entity,template,range,propertyvalue ";
        DynamicObjectCollection oldColl = QueryServiceHelper.query("bcm_templateassignrecord", selectFields,
                new QFilter[]{filter});

        for (DynamicObject tem : oldColl) {
            Iterator<DynamicObject> itr = distList.iterator();
            while (itr.hasNext()) {
                DynamicObject dd = itr.next();
                Object entityid = dd.get("entity");
                // Records are compared by entity when the candidate has one, otherwise by property
                // value.
                String colName = ObjectUtils.isEmpty(entityid) ? "propertyvalue" : "entity";
                // Creator and time are refreshed on each pass; they were already set when the
                // records were built.
                dd.set("creator", RequestContext.get().getCurrUserId());
                dd.set("createtime", TimeServiceHelper.now());
                // A candidate is dropped when an existing record has the same template, range and
                // entity or property value.
                if ((tem.getLong("template") == dd.getLong("template") &&
                        tem.get("range").equals(dd.get("range")) &&
                        tem.getLong(colName) == dd.getLong(colName))) {
                    itr.remove();
                }
            }
        }

        // When every candidate already existed, nothing is saved and no log entry is written.
        if (distList.isEmpty()) {
            return;
        }
        boolean flag = false;
        // The insert and the scope update share one transaction, so a failure in either rolls back
        // both.
        try (TXHandle tx = TX.required()) {
            try {
                try {
                    DynamicObject[] newdoc = distList.toArray(new DynamicObject[0]);
                    Object[] oo = SaveServiceHelper.save(newdoc);
                    if (oo.length > 0) {
                        // The scope is rebuilt from all records of the affected templates,
                        // including those just saved, so it reflects the full assignment.
                        Map<Long, String> scope = getTemplateScope(templateIds.toArray());
                        for (DynamicObject tpl : tplList) {
                            tpl.set("effectivescope", scope.get(tpl.getLong("id")));
                        }
                        SaveServiceHelper.update(tplList.toArray(new DynamicObject[0]));
                    }

                } catch (KDBizException e) {
                    // The transaction is marked for rollback before the exception is rethrown to
                    // the caller.
                    tx.markRollback();
                    throw e;
                } catch (Throwable e) {
                    tx.markRollback();
                    throw e;
                }
                // Reached only when the save and update finished without an exception, which
                // selects the success text in the log.
                flag = true;
            } finally {
                // The finally block logs every attempt, success or failure, with the template
                // numbers, names and outcome.
                String result = flag ? ResultStatusEnum.SUCCESS.getName() : ResultStatusEnum.FAIL.getName();
                Set<String> numbers = new HashSet<>(16);
                Set<String> names = new HashSet<>(16);
                for (DynamicObject dy : tplList) {
                    numbers.add(dy.getString("number"));
                    names.add(dy.getString("name"));
                }
                String opDescription = Joiner.on(",").join(numbers) + " " + Joiner.on(",").join(names) + " " + result;
                OperationLogUtil.writeOperationLog(OpItemEnum.SEND.getName(), opDescription, modelId, "bcm_templateassignrecord");
            }
        }
    }

    private static List<DynamicObject> mergeResult(List<DynamicObject> orgList, List<Long> tplList, Long modelId) {
        // An empty org list yields an immutable empty list, which the caller checks before use.
        if (!orgList.isEmpty()) {
            Set<Long> orgids = orgList.stream().map(e -> e.getLong("oid")).collect(Collectors.toSet());
            QFBuilder qf = new QFBuilder();
            qf.add("model", "=", modelId);
            qf.add("id", "in", orgids);
            Map<Long, Long> idMap = new HashMap<>(orgids.size());
            // Maps each entity member id to its copyfrom id when that is nonzero, otherwise to
            // itself, so records point at the base member.
            QueryServiceHelper.query("bcm_entitymembertree", "id,copyfrom.id", qf.toArray()).forEach(e -> {
                long baseId = e.getLong("copyfrom.id");
                Long id = e.getLong("id");
                if (baseId != 0) {
                    idMap.put(id, baseId);
                } else {
                    idMap.put(id, id);
                }
            });
            // One record per template per org row: 2 templates and 3 org rows give 6 records.
            List<DynamicObject> result = new ArrayList<>(10);
            for (Long tem : tplList) {
                for (DynamicObject org : orgList) {
                    DynamicObject distribute = BusinessDataServiceHelper.newDynamicObject("bcm_templateassignrecord");
                    // A blank or "0" pid means the row is an entity; otherwise it is a property
                    // value and both pid and oid are stored. pid must be non-null since trim is
                    // called on it.
                    if (StringUtils.isEmpty(org.getString("pid").trim()) || Objects.equals("0", org.getString("pid").trim())) {
                        distribute.set("entity", idMap.get(Long.valueOf(org.get("oid").toString())));
                    } else {
                        distribute.set("property", org.get("pid"));
                        distribute.set("propertyvalue", org.get("oid"));
                    }
                    distribute.set("range", org.get("rangevalue"));
                    distribute.set("template", tem);
                    distribute.set("model", modelId);
                    distribute.set("textname", org.get("entity"));
                    distribute.set("isexcept", "0");
                    distribute.set("creator", RequestContext.get().getCurrUserId());
                    distribute.set("createtime", TimeServiceHelper.now());
                    result.add(distribute);
                }
            }
            return result;
        }
        return Collections.emptyList();
    }

    /**
     * 根据选中的分配情况进行删除
     *
     * @param rows
     */
    public static void deleteDistRecord(Object[] rows, long modelId) {
        // Loads the selected records with their template group so matching records in the same
        // group can be found.
        String selectFields = "template,template.id,template.name,template.number,template.group,template.templatecatalog.name,entity,entity.id,entity.name,entity.number,range,propertyvalue.id,propertyvalue.number";
        QFilter filter = new QFilter("id", "in", rows);
        String orderBys = "template";
        DynamicObjectCollection docs = QueryServiceHelper.query("bcm_templateassignrecord",
                selectFields, new QFilter[]{filter}, orderBys);
        // The matching ids are found before the transaction opens; only the delete and template
        // updates run inside it.
        List<Long> deleteRecordsIds = findSameGroupAssignRecord(docs, modelId);
        QFilter idFilter = new QFilter("id", "in", deleteRecordsIds.toArray());
        try (TXHandle tx = TX.required()) {
            try {
                // Delete runs before the scope rebuild so backTemplateScope reads only the records
                // that remain.
                DeleteServiceHelper.delete("bcm_templateassignrecord", new QFilter[]{idFilter});
                DynamicObject[] templates = backTemplateScope(docs, modelId);
                Set<String> numberstr = Arrays.stream(templates).map(s -> s.getString("number")).collect(Collectors.toSet());
                Set<String> scopestr = Arrays.stream(templates).map(s -> s.getString("effectivescope")).collect(Collectors.toSet());
                String opDescription = Joiner.on(",").join(numberstr) + " " + Joiner.on(",").join(scopestr);
                // Updated scopes are saved after the log text is built from them, so the log shows
                // the new scopes.
                SaveServiceHelper.update(templates);
                OperationLogUtil.writeOperationLog(OpItemEnum.BACKSEND.getName(), opDescription + " " + ResultStatusEnum.SUCCESS.getName(), modelId, "bcm_templateassignrecord");
            } catch (KDBizException ex) {
                // Failure writes a fail log entry, marks rollback and rethrows, whichever
                // exception type occurred.
                OperationLogUtil.writeOperationLog(OpItemEnum.BACKSEND.getName(), ResultStatusEnum.FAIL.getName(), modelId, "bcm_templateassignrecord");
                tx.markRollback();
                throw ex;
            } catch (Throwable ex) {
                OperationLogUtil.writeOperationLog(OpItemEnum.BACKSEND.getName(), ResultStatusEnum.FAIL.getName(), modelId, "bcm_templateassignrecord");
                tx.markRollback();
                throw ex;
            }
        }
    }

    /**
     * 合并模板树形结构
     *
     * @param catalogObj
     * @param modelId
     * @return
     */
    public static List<Map<String, String>> mergeTemplatecatalogList(DynamicObject catalogObj, long modelId) {
        // Keeps catalogs that hold templates or have descendants that do, then narrows to the
        // focused catalog's branch.
        DynamicObjectCollection doc = getTemplatecatalogList(modelId);
        doc = filterTemplatecatalogList(doc);
        // When the focused catalog maps to no enum entry the prefix is "", and since every string
        // starts with "", all rows are kept.
        String catalogprefix = PaperTemplateService.getCatalogPrefixByLongnumber(catalogObj.getString("longnumber"));
        List<Map<String, String>> clist = new ArrayList<>(10);
        // The "root" row is kept regardless of prefix so traversal has a top node.
        doc.stream().filter(s -> s.getString("longnumber").equals("root") || s.getString("longnumber").startsWith(catalogprefix)).forEach(p -> {
            Map<String, String> map = new HashMap<>(16);
            map.put("id", p.getString("id"));
            map.put("name", p.getString("name"));
            // parentid is the parent id as a string, matched against rootId during traversal.
            map.put("parentid", p.getString("parent"));
            map.put("longnumber", p.getString("longnumber"));
            clist.add(map);
        });
        return clist;
    }

    /**
     * 获取目录
     *
     * @param modelId
     * @return
     */
    public static DynamicObjectCollection getTemplatecatalogList(long modelId) {
        // Rows are sorted by longnumber, but the filter that follows rebuilds the collection from
        // a HashMap, so this order is not kept.
        QFilter filter = new QFilter("model", "=", modelId);
        QFilter ftype = new QFilter("catalogtype", "=", TemplateCatalogTypeEnum.PAPERTEMPLATELOG.getType());
        QFilter[] filters = new QFilter[]{filter, ftype};
        String selectFields = "id,parent,name,longnumber";
        String orderBys = "longnumber";
        return QueryServiceHelper.query("bcm_papertemplatecatalog",
                selectFields, filters, orderBys);
    }

    /**
     * 过滤模板目录
     *
     * @param docs
     * @return
     */
    public static DynamicObjectCollection filterTemplatecatalogList(DynamicObjectCollection docs) {
        // Catalogs keyed by long number; when two share one, the later row wins.
        Map<String, DynamicObject> allMap = docs.stream().collect(Collectors.toMap(s -> s.getString("longnumber"), s -> s, (s1, s2) -> s2));
        // Finds the catalogs that directly hold at least one template.
        QFilter filter = new QFilter("templatecatalog.id", "in", docs.stream().map(s -> s.getLong("id")).collect(Collectors.toSet()));
        QFilter[] filters = new QFilter[]{filter};
        String selectFields = "templatecatalog.id,templatecatalog.longnumber";
        String orderBys = "templatecatalog.longnumber";
        DynamicObjectCollection directCatalog = QueryServiceHelper.query("bcm_papertemplate",
                selectFields, filters, orderBys);

        // Duplicate catalogs are removed by comparing the id concatenated with the long number,
        // leaving one entry per catalog.
        List<DynamicObject> distinctdirectCatalog = directCatalog
                .stream()
                .collect(Collectors.collectingAndThen(Collectors.toCollection(()
                        -> new TreeSet<>(Comparator.comparing(o -> o.getLong("templatecatalog.id") + o.getString("templatecatalog.longnumber")))), ArrayList::new));

        //parse to map
        Map<Long, String> directMap = distinctdirectCatalog.stream().collect(Collectors.toMap(s -> s.getLong("templatecatalog.id"), s -> s.getString("templatecatalog.longnumber")));

        // A catalog is kept when its long number prefixes some holding catalog's long number;
        // templates under "root.a.b" keep "root", "root.a" and "root.a.b". Result order follows
        // the HashMap, not the query.
        return allMap.entrySet().stream()
                .filter(s -> directMap.entrySet().stream().anyMatch(t -> t.getValue().startsWith(s.getKey()))).map(v -> v.getValue()).collect(Collectors.toCollection(DynamicObjectCollection::new));
    }

    /**
     * 获取多个模板状态
     *
     * @param primaryKeyValues
     * @return
     */
    public static Map<Long, DynamicObject> getTemplateStatus(Object[] primaryKeyValues) {
        // Maps each found template id to its loaded object; ids not found are absent from the map.
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("id", "in", primaryKeyValues);
        Map<Long, DynamicObject> result = new HashMap<>(primaryKeyValues.length);
        DynamicObject[] dos = BusinessDataServiceHelper.load("bcm_papertemplate",
                "id,name,number,status",
                qfBuilder.toArray());
        for (DynamicObject object : dos) {
            result.put(object.getLong("id"), object);
        }
        return result;
    }

    /**
     * 更新模板状态
     *
     * @param isEnable
     * @param primaryKeyValues
     * @return
     */
    public static Set<Long> updateTemplateStatus(String isEnable, Object[] primaryKeyValues, boolean isCheckEffectiveDate) {
        // Collects ids left unchanged because they lack an effective date; this set is the return
        // value.
        Set<Long> unEffectiveDate = new HashSet<>(10);
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("id", "in", primaryKeyValues);
        // Only templates whose status differs from the target are loaded, so repeated calls change
        // nothing.
        qfBuilder.add("status", "!=", isEnable);

        DynamicObject[] dos = BusinessDataServiceHelper.load("bcm_papertemplate",
                PaperTemplateService.getSelectParams(isCheckEffectiveDate),
                qfBuilder.toArray());
        List<DynamicObject> needUpdate = new ArrayList<>(16);
        Arrays.stream(dos).forEach(p -> {
            // When the check is on, templates with no effective date are skipped and reported; all
            // others get the new status.
            if (isCheckEffectiveDate && p.get("effectivedate") == null) {
                unEffectiveDate.add(p.getLong("id"));
            } else {
                p.set("status", isEnable);
                // The modifier and modify time are stamped on each changed template.
                p.set("modifier", RequestContext.get().getUserId());
                p.set("modifytime", TimeServiceHelper.now());
                needUpdate.add(p);
            }
        });
        // Saves only when at least one template changed.
        if (needUpdate.size() > 0) {
            SaveServiceHelper.save(needUpdate.toArray(new DynamicObject[0]));
        }
        return unEffectiveDate;
    }

    /**
     * The check needs effectivedate, so the wider field list is loaded only when the check is
     * requested.
     */
    private static String getSelectParams(boolean isCheckEffectiveDate) {
        if (isCheckEffectiveDate) {
            return "number,name,versionnumber,status,effectivedate,modifier,modifytime";
        } else {
            return "status,modifier,modifytime";

        }
    }

    /**
     * Keeps one template per number, the one with the highest version number, and removes the rest
     * from the given collection in place, so it must be modifiable.
     */
    public static void filterVersionTemplateTree(Collection<DynamicObject> templateColls) {
        Set<Long> passes = new HashSet<>();
        Map<String, List<DynamicObject>> templateGroups = templateColls.stream().collect(Collectors.groupingBy(e -> e.getString("number")));
        templateGroups.forEach((number, tmpList) -> {
            // A number that appears only once is kept whatever its version.
            if (tmpList.size() == 1) {
                passes.add(tmpList.get(0).getLong("id"));
            } else {
                // Descending sort by version; List.sort is stable, so on equal versions the
                // earlier element wins. Versions 1.0 and 2.0 keep the 2.0 template. Version
                // numbers must be non-null here.
                tmpList.sort((o1, o2) -> -1 * o1.getBigDecimal("versionnumber").compareTo(o2.getBigDecimal("versionnumber")));
                passes.add(tmpList.get(0).getLong("id"));
            }
        });
        // Elements are removed by id, so another object sharing a kept id is also kept.
        templateColls.removeIf(t -> !passes.contains(t.getLong("id")));
    }

}
