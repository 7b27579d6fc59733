/*
 * Serves investment elimination accounting templates by reading and writing catalog, template and
 * assignment records through the platform's query, save and delete helpers. Catalog longnumbers
 * are mapped to a TemplateCatalogEnum prefix. The template tree is built in two steps:
 * mergeTemplatecatalogList queries the model's catalogs and keeps those that hold templates, then
 * traverseTemplateTree recursively hangs catalogs and their templates under a root. Distribution
 * builds one assignment per template and target in mergeResult, drops those already stored for the
 * model, saves the rest in a transaction and writes an operation log. deleteDistRecord removes
 * assignments by id in a transaction and logs the outcome.
 */
package kd.fi.bcm.business.invest;

import com.google.common.base.Joiner;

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
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.enums.TemplateCatalogEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;

import org.apache.commons.collections.CollectionUtils;

/**
 * 投资抵销会计处理模板服务
 */
public class InvElimTemplateService {

    /**
    * 通过点击节点的id获取模板管理的本级的longnumber前缀
    *
    * @param foucusnodeid 从树组件选择模板目录获取到的focusNodeId
    * @return 模板管理longnumber前缀
    */
    public static String getTemplateLongnumber(String foucusnodeid) {
        // A blank node id gives an empty prefix without reading the catalog.
        if (StringUtils.isEmpty(foucusnodeid)) {
            return "";
        }

        // The node id string is turned into a long by LongUtil, and only the longnumber field is
        // read from the cache.
        DynamicObject catalogDy = BusinessDataServiceHelper
                .loadSingleFromCache(LongUtil.toLong(foucusnodeid), "bcm_invtemplatecatalog",
                        "longnumber");
        // An id with no catalog row gives the same empty result as a catalog whose longnumber
        // matches no enum constant.
        if (Objects.nonNull(catalogDy)) {
            return getCatalogPrefixByLongnumber(catalogDy.getString("longnumber"));
        }
        return "";
    }

    /**
    * 根据动态实体longnumber获取模板目录的longnumber前缀
    *
    * @param longnumber 目录longnumber
    * @return 前缀,无匹配时为空串
    */
    public static String getCatalogPrefixByLongnumber(String longnumber) {
        TemplateCatalogEnum catalogEnum = getCatalogEnumByLongnumber(longnumber);
        // A null enum becomes an empty string, so callers always get a string back.
        return catalogEnum == null ? "" : catalogEnum.getLongnumber();
    }

    /**
    * 根据动态实体longnumber获取对应的枚举类型
    * @param longnumber 目录longnumber
    * @return 对应枚举,无匹配时为null
    */
    public static TemplateCatalogEnum getCatalogEnumByLongnumber(String longnumber) {
        if (StringUtils.isEmpty(longnumber)) {
            return null;
        }
        // ROOT matches only on an exact longnumber, while every other constant matches by prefix
        // in the loop below.
        if (Objects.equals(longnumber, TemplateCatalogEnum.ROOT.getLongnumber())) {
            return TemplateCatalogEnum.ROOT;
        }
        // The first constant in declaration order whose longnumber is a prefix wins, so constant
        // order decides the result when one prefix starts with another.
        for (TemplateCatalogEnum catalogEnum : TemplateCatalogEnum.values()) {
            if (catalogEnum != TemplateCatalogEnum.ROOT && longnumber.startsWith(catalogEnum.getLongnumber())) {
                return catalogEnum;
            }
        }
        return null;
    }

    /**
     * 获取模板树
     *
     * @param tempalteModelId 模型ID
     * @param templateColl    模板数据
     * @param listNode        树
     * @param pId             树节点Id
     * @param mainrooNode     树根节点
     * @return 树
     */
    public static TreeNode getTemplateTree(long tempalteModelId, DynamicObject[] templateColl, List<TreeNode> listNode,
                                           String pId, TreeNode mainrooNode) {
        // The catalog list is already limited to catalogs that contain templates, either directly
        // or below them.
        List<Map<String, String>> templatecatalogList = mergeTemplatecatalogList(tempalteModelId);
        return traverseTemplateTree(templatecatalogList, templateColl, listNode, pId, mainrooNode);
    }

    /**
     * 遍历模板树
     *
     * @param templatecatalogList 目录
     * @param templateColl        模板组
     * @param listNode            树
     * @param pId                 父节点
     * @param mainrooNode         根节点
     * @return 目录树
     */
    public static TreeNode traverseTemplateTree(List<Map<String, String>> templatecatalogList,
                                                DynamicObject[] templateColl,
                                                List<TreeNode> listNode,
                                                String pId, TreeNode mainrooNode) {
        // On a recursive call, listNode holds the template nodes of the catalog being built, and
        // they replace that node's children before its child catalogs are appended.
        if (!listNode.isEmpty()) {
            mainrooNode.setChildren(listNode);
        }
        // An empty catalog list returns a fresh empty node instead of mainrooNode.
        if (templatecatalogList.isEmpty()) {
            return new TreeNode();
        }
        Iterator<Map<String, String>> i = templatecatalogList.iterator();
        while (i.hasNext()) {
            Map<String, String> m = i.next();
            String fieldId = m.get("id");
            String fieldName = m.get("name");
            String parentid = m.get("parentid");
            // Each pass scans the whole list for direct children of pId, so the tree is built
            // depth-first from pId downward.
            if (parentid.equals(pId)) {
                if (templateColl != null && templateColl.length > 0) {
                    // A new list is made for each matching catalog, so template nodes of one
                    // catalog are not attached to a sibling.
                    listNode = new ArrayList<>(templateColl.length);
                    for (DynamicObject templateObject : templateColl) {
                        // A template belongs to the catalog when the string form of its
                        // templatecatalog value equals the catalog id string.
                        if (templateObject.get("templatecatalog").toString().equals(fieldId)) {
                            TreeNode templateNode = new TreeNode();
                            templateNode.setParentid(fieldId);
                            templateNode.setId(templateObject.get("id").toString());
                            // Display text is the number, three spaces, then the name, for example
                            // "T01   Equity".
                            templateNode.setText(templateObject.get("number").toString() + "   " + templateObject
                                    .get("name").toString());
                            templateNode.setData(null);
                            listNode.add(templateNode);
                        }
                    }
                }
                TreeNode entry = new TreeNode();
                entry.setParentid(parentid);
                entry.setId(fieldId);
                entry.setText(fieldName);
                entry.setData(m.get("number"));
                // The recursion fills entry with this catalog's template nodes and then its child
                // catalogs, and returns entry.
                entry = traverseTemplateTree(templatecatalogList, templateColl, listNode, fieldId, entry);
                List<TreeNode> children = mainrooNode.getChildren();
                if (children == null) {
                    children = new ArrayList<>();
                    mainrooNode.setChildren(children);
                }
                children.add(entry);
                // Catalog nodes are marked open so the tree shows expanded.
                entry.setIsOpened(true);

            }
        }
        return mainrooNode;
    }

    /**
     * 保存下发记录
     *
     * @param orgList  目标范围
     * @param tplIds   模板
     * @param modelId  模型
     * @param msg      未使用
     */
    public static void saveDistributeRecord(List<DynamicObject> orgList,
                                            List<Long> tplIds,
                                            long modelId, String msg) {
        // Candidates are the cross product of templates and targets, for example 2 templates × 3
        // targets gives 6 records.
        List<DynamicObject> distList =  mergeResult(orgList, tplIds, modelId);
        if (CollectionUtils.isEmpty(distList)) {
            return;
        }
        // Template base rows are loaded for every candidate template before duplicates are
        // removed; they are re-saved and named in the log.
        List<Long> templateIds = distList.stream().map(s -> s.getLong("template")).collect(Collectors.toList());
        QFilter qf = new QFilter("id", "in", templateIds.toArray());
        Collection<DynamicObject> tplList = BusinessDataServiceHelper
                .loadFromCache("bcm_invelimtemplatebase", "id,number,name", new QFilter[] { qf }).values();

        //过滤掉已经下发的模板,避免重复下发,每次操作只读取指定模型的已下发记录
        QFilter filter = new QFilter("model", "=", modelId);
        // Only this model's existing assignments are read for the duplicate check.
        String selectFields = "id,entity,template,range,propertyvalue ";
        DynamicObjectCollection oldColl = QueryServiceHelper.query("bcm_invelimtplassign", selectFields, new QFilter[] { filter });
        // Creator and creation time are stamped on every candidate before filtering.
        for (DynamicObject dd : distList) {
            dd.set("creator", Long.valueOf(RequestContext.get().getCurrUserId()));
            dd.set("createtime", TimeServiceHelper.now());
        }
        // A candidate is dropped when a stored record has the same template and range and the same
        // entity, or the same propertyvalue if the candidate has no entity. For example, stored
        // (template 5, range R, entity 100) removes candidate (5, R, 100) but keeps (5, R, 101).
        for (DynamicObject tem : oldColl) {
            Iterator<DynamicObject> itr = distList.iterator();
            while (itr.hasNext()) {
                DynamicObject dd = itr.next();
                Object entityid = dd.get("entity");
                String colName = !ObjectUtils.isEmpty(entityid) ? "entity" : "propertyvalue";
                if (tem.getLong("template") == dd.getLong("template") && tem.get("range").equals(dd.get("range"))
                        && tem.getLong(colName) == dd.getLong(colName)) {
                    itr.remove();
                }
            }
        }
        // When every candidate already exists, nothing is saved and no log is written.
        if (distList.isEmpty()) {
            return;
        }
        boolean flag = false;
        // Any failure marks the transaction for rollback and is rethrown, so assignments and
        // template updates are committed together or not at all.
        try (TXHandle tx = TX.required()) {
            try {
                try {
                    DynamicObject[] newdoc = distList.toArray(new DynamicObject[0]);
                    Object[] oo = SaveServiceHelper.save(newdoc);
                    // Template base rows are updated only when the save returned at least one
                    // object.
                    if (oo.length > 0) {
                        SaveServiceHelper.update(tplList.toArray(new DynamicObject[0]));
                    }
                } catch (KDBizException e) {
                    tx.markRollback();
                    throw e;
                } catch (Throwable e) {
                    tx.markRollback();
                    throw e;
                }
                // The flag becomes true only after both saves succeed, so the finally block logs
                // success or failure without swallowing the exception.
                flag = true;
            } finally {
                String result = flag ? ResultStatusEnum.SUCCESS.getName() : ResultStatusEnum.FAIL.getName();
                Set<String> numbers = new HashSet<>(16);
                Set<String> names = new HashSet<>(16);
                for (DynamicObject dy : tplList) {
                    numbers.add(dy.getString("number"));
                    names.add(dy.getString("name"));
                }
                // The description is comma-joined numbers, a space, comma-joined names, a space,
                // then the result; sets drop repeated values and do not keep order.
                String opDescription = Joiner.on(",").join(numbers) + " " + Joiner.on(",").join(names) + " " + result;
                OperationLogUtil
                        .writeOperationLog(OpItemEnum.SEND.getName(), opDescription, modelId,
                                "bcm_invelimtplassign");
            }
        }

    }


    /**
     * 合并结果
     *
     * @param orglist    目标范围
     * @param tpllist    模板
     * @param modelId    模型
     * @return 待保存组织组
     */
    private static List<DynamicObject> mergeResult(List<DynamicObject> orglist, List<Long> tpllist, Long modelId) {
        // An empty target list returns an immutable empty list, which the caller treats as nothing
        // to save.
        if (!orglist.isEmpty()) {
            // Target ids come from each row's "oid" and are resolved against this model's entity
            // member tree.
            Set<Long> orgids = orglist.stream().map(e -> e.getLong("oid")).collect(Collectors.toSet());
            QFBuilder qf = new QFBuilder();
            qf.add("model", "=", modelId);
            qf.add("id", "in", orgids);
            Map<Long, Long> idMap = new HashMap<>(orgids.size());
            // Each member id maps to its copyfrom id, or to itself when copyfrom is 0. For
            // example, member 200 copied from 150 maps to 150, and member 300 with copyfrom 0 maps
            // to 300.
            QueryServiceHelper.query("bcm_entitymembertree", "id,copyfrom.id", qf.toArray()).forEach(e -> {
                long baseId = e.getLong("copyfrom.id");
                Long id = e.getLong("id");
                if (baseId != 0L) {
                    idMap.put(id, baseId);
                } else {
                    idMap.put(id, id);
                }
            });

            // 为每个模板与每个目标范围构造一条下发记录
            List<DynamicObject> result = new ArrayList<>(10);

            for (Long tem : tpllist) {
                for (DynamicObject org : orglist) {
                    DynamicObject distribute = BusinessDataServiceHelper
                            .newDynamicObject("bcm_invelimtplassign");
                    // A blank or "0" pid marks the target as an investing entity. Otherwise pid is
                    // a property and oid its value; pid must be non-null for trim to run.
                    if (StringUtils.isEmpty(org.getString("pid").trim()) || Objects.equals("0", org.getString("pid").trim())) {
                        // 投资单位
                        distribute.set("entity", idMap.get(Long.valueOf(org.get("oid").toString())));
                    } else {
                        // 投资单位属性或被投资单位属性
                        distribute.set("property", org.get("pid"));
                        distribute.set("propertyvalue", org.get("oid"));
                    }
                    // 处理口径
                    distribute.set("range", org.get("rangevalue"));
                    // Every record gets the same template and model, and textname is copied from
                    // the target's "entity" field.
                    distribute.set("template", tem);
                    distribute.set("model", modelId);
                    distribute.set("textname", org.get("entity"));
                    result.add(distribute);
                }
            }
            // The list size is the template count times the target count.
            return result;

        }
        return Collections.emptyList();
    }

    /**
     * 删除下发记录
     *
     * @param rows     准备删除的数据
     * @param modelId  模型
     */
    public static void deleteDistRecord(Object[] rows, long modelId) {
        // rows are the ids of the assignment records to delete.
        QFilter idFilter = new QFilter("id", "in", rows);
        try (TXHandle tx = TX.required()) {
            try {
                // Deletion and the success log run in one transaction; the success text includes
                // the deleted ids.
                DeleteServiceHelper.delete("bcm_invelimtplassign", new QFilter[] { idFilter });
                OperationLogUtil.writeOperationLog(OpItemEnum.BACKSEND.getName(), Arrays.toString(rows) + " " + ResultStatusEnum.SUCCESS.getName(), modelId, "bcm_invelimtplassign");
            } catch (KDBizException ex) {
                // The failure log records only the result, not the ids, before rolling back and
                // rethrowing.
                OperationLogUtil.writeOperationLog(OpItemEnum.BACKSEND.getName(), ResultStatusEnum.FAIL.getName(), modelId, "bcm_invelimtplassign");
                tx.markRollback();
                throw ex;
            } catch (Throwable ex) {
                OperationLogUtil.writeOperationLog(OpItemEnum.BACKSEND.getName(), ResultStatusEnum.FAIL.getName(), modelId, "bcm_invelimtplassign");
                tx.markRollback();
                throw ex;
            }
        }
    }


    /**
     * 合并目录
     *
     * @param templateModelId 模型ID
     * @return 包含模板的目录列表
     */
    public static List<Map<String, String>> mergeTemplatecatalogList(long templateModelId) {
        DynamicObjectCollection doc = getTemplatecatalogList(templateModelId);
        doc = filterTemplatecatalogList(doc);
        final List<Map<String, String>> clist = new ArrayList<>(10);
        // Each map carries id, name, parentid and longnumber, the keys that traverseTemplateTree
        // reads.
        doc.stream().forEach(p -> {
            Map<String, String> map = new HashMap<>(16);
            map.put("id", p.getString("id"));
            map.put("name", p.getString("name"));
            map.put("parentid", p.getString("parent"));
            map.put("longnumber", p.getString("longnumber"));
            clist.add(map);
        });
        return clist;
    }


    /**
     * 查询出所有的模板目录
     *
     * @param templateModelId 模型ID
     * @return 按longnumber排序的模板目录
     */
    public static DynamicObjectCollection getTemplatecatalogList(long templateModelId) {
        // Every catalog of the model is read, sorted by longnumber.
        QFilter filter = new QFilter("model", "=", templateModelId);
        QFilter[] filters = { filter };
        String selectFields = "id,parent,name,longnumber";
        String orderBys = "longnumber";
        return QueryServiceHelper.query(
                "bcm_invtemplatecatalog",
                selectFields,
                filters, orderBys);
    }


    /**
     * 过滤出包含模板的目录
     *
     * @param docs 全部目录
     * @return 自身或下级目录包含模板的目录
     */
    public static DynamicObjectCollection filterTemplatecatalogList(DynamicObjectCollection docs) {
        // Catalogs are keyed by longnumber; Collectors.toMap throws IllegalStateException if two
        // catalogs share one.
        Map<String, DynamicObject> allMap = docs.stream().collect(Collectors.toMap(s -> s.getString("longnumber"), s -> s));
        // Templates are looked up whose catalog is one of the given catalogs.
        QFilter filter = new QFilter("templatecatalog.id", "in", docs.stream().map(s -> s.getLong("id")).collect(Collectors.toSet()));
        QFilter[] filters = { filter };
        String selectFields = "templatecatalog.id,templatecatalog.longnumber";
        String orderBys = "templatecatalog.longnumber";
        DynamicObjectCollection directCatalog = QueryServiceHelper.query(
                "bcm_invelimtemplatebase",
                selectFields,
                filters, orderBys);
        // Duplicate catalogs are removed with a TreeSet whose key is the catalog id concatenated
        // with its longnumber as a string, for example 12 and "001.002" give "12001.002".
        List<DynamicObject> distinctdirectCatalog = directCatalog.stream().collect(Collectors.collectingAndThen(Collectors
                .toCollection(() -> new TreeSet<>(Comparator.comparing(o -> o.getLong("templatecatalog.id") + o.getString("templatecatalog.longnumber")))), ArrayList::new));
        // Each catalog that directly holds templates is mapped from its id to its longnumber.
        Map<Long, String> directMap = distinctdirectCatalog.stream().collect(Collectors.toMap(s -> s.getLong("templatecatalog.id"), s -> s.getString("templatecatalog.longnumber")));
        // A catalog is kept when any template-holding catalog's longnumber starts with its own,
        // meaning it holds templates itself or sits above one that does. For example, a template
        // in "A.B.C" keeps "A", "A.B" and "A.B.C" but not "A.D". Output order follows the hash
        // map, not the longnumber sort.
        return allMap.entrySet().stream().filter(s -> directMap.entrySet().stream().anyMatch(t -> t.getValue().startsWith(s.getKey()))).map(v -> v.getValue()).collect(Collectors.toCollection(DynamicObjectCollection::new));
    }
}
