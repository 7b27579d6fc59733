/*
 * Builds display trees for the consolidation UI from query rows or cached member nodes:
 * organization trees, business-rule catalog trees, report-template catalog trees (optionally with
 * cycle-table progress counts) and dimension member trees. Most builders first index rows by
 * parent id, then recurse or link children from that index, so parent ids and row order decide the
 * tree's shape and sibling order. Template trees go through checkInvalidNode, which flags empty
 * catalogs, and then invaildTreeNode, which copies only valid nodes under a fresh root. Display
 * names are composed from number, name, currency and a storage-type suffix, chosen by a showType
 * code.
 */
package kd.fi.bcm.business.tree;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.serviceHelper.CycleTablesServiceHelper;
import kd.fi.bcm.business.tree.bizrule.BizRuleCatalogTreeNode;
import kd.fi.bcm.business.tree.dimension.DimensionTreeNode;
import kd.fi.bcm.business.tree.dimension.OrgTreeNode;
import kd.fi.bcm.business.tree.report.TemplateTreeNode;
import kd.fi.bcm.business.util.EntityVersioningUtil;
import kd.fi.bcm.business.util.TemplateUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.enums.TemplateUsageEnum;
import kd.fi.bcm.common.util.LongUtil;

import org.apache.commons.collections.CollectionUtils;

public class TreeBuilder {
	private static final String NUMBER = "number";
	private static final String SEQ = "sequence";
	private static final String PARENT = "parent";
	private static final String STORAGE_TYPE = "storagetype";
	private static final String IS_LEAF = "isleaf";
	private static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";
	/**
	 * Attribute names copied onto a dimension node as properties by buildDimensionTreeNode, only
	 * when the dimension is Account and the tree is built for sync.
	 */
	private static List<String> properties  = Arrays.asList("accounttype","exchange","drcrdirect","aggoprt");

	/**
	 * Delegates with isCsl false, so every child row is kept; the root argument is not passed on
	 * and a new root is returned, or null when no row has parent_id "0".
	 */
	public static OrgTreeNode getOrgTree(DynamicObjectCollection rootNodeList, OrgTreeNode root, String showType) {
		return getOrgTreeRoot(rootNodeList, showType, false);
	}
	
	/**
	 * Groups rows by their parent id, takes the first row whose parent is 0 as the root, and
	 * recurses from it, so rows under other parents are reached only through the root's
	 * descendants. Returns null when there is no such row.
	 */
	public static BizRuleCatalogTreeNode getBizRuleCatalogTree(DynamicObjectCollection ruleLCollection, BizRuleCatalogTreeNode root, String showType) {

		  Map<Long, List<DynamicObject>> nodeMap = new HashMap<>(16);
	       for (DynamicObject ruleObj : ruleLCollection) {
	           long parentId = ruleObj.getLong("parent");
	            // getOrDefault hands back a new list for an unseen parent, and the put below
	            // stores it, so each parent id ends with one list holding its children in row
	            // order.
	            List<DynamicObject> list = nodeMap.getOrDefault(parentId, new ArrayList<>(10));
	            list.add(ruleObj);
	            nodeMap.put(parentId, list);
	        }
	        DynamicObject rootNode = null;
	        if (nodeMap.get(0L) != null)
	            rootNode = nodeMap.get(0L).get(0);
	        if (rootNode == null) {
	            return null;
	        }
	        return createBizRuleCatalogNode(rootNode, null, nodeMap, showType);
	}

	
	 /**
	  * Depth-first construction: the node is attached to its parent before its own children are
	  * built, and every created node is marked opened. Recursion stops at ids with no entry in
	  * nodeMap.
	  */
	 private static BizRuleCatalogTreeNode createBizRuleCatalogNode(DynamicObject nodeDynaObj, BizRuleCatalogTreeNode parentNode,
			 Map<Long, List<DynamicObject>> nodeMap, String showType) {
	       long id = nodeDynaObj.getLong("id");
	        String name = nodeDynaObj.getString("name");
	        String number = nodeDynaObj.getString("number");
	        BizRuleCatalogTreeNode currentNode = new BizRuleCatalogTreeNode(String.valueOf(id), name);
	        currentNode.setData(number);
	        currentNode.SetIsOpened(true);
	        if (parentNode != null) {
	            currentNode.setParent(parentNode);
	            parentNode.addChild(currentNode);
	        }
	        List<DynamicObject> childrenList = nodeMap.get(id);
	        if (childrenList == null || childrenList.isEmpty()) {
	            return currentNode;
	        }
	        for (DynamicObject childObj : childrenList) {
	            createBizRuleCatalogNode(childObj, currentNode, nodeMap, showType);
	        }
	        return currentNode;
	    }
	 
	public static OrgTreeNode getOrgCslTree(DynamicObjectCollection rootNodeList, String showType, boolean isCsl) {
		return getOrgTreeRoot(rootNodeList, showType, isCsl);
	}

	/**
	 * Same grouping as the business-rule tree, but keyed by the parent_id string, so the root must
	 * have parent_id exactly "0". Only the first such row becomes the root.
	 */
	private static OrgTreeNode getOrgTreeRoot(DynamicObjectCollection rootNodeList, String showType, boolean isCsl) {
		Map<String, List<DynamicObject>> nodeMap = new HashMap<>(16);
		for (DynamicObject node : rootNodeList) {
			String parentId = node.getString("parent_id");
			List<DynamicObject> list = nodeMap.get(parentId);
			if (list == null) {
				list = new ArrayList<>(10);
				nodeMap.put(parentId, list);
			}
			list.add(node);
		}
		DynamicObject rootNode = null;
		if (nodeMap.get("0") != null)
			rootNode = nodeMap.get("0").get(0);
		if (null == rootNode) {
			return null;
		}
		return createNode(rootNode, null, nodeMap, showType, isCsl);
	}

	/**
	 * Builds one organization node and recurses into the rows whose parent_id equals its id. The
	 * display name comes from formatDisplayName and is also passed as the node's final name, which
	 * the child-count suffix below builds on.
	 */
	private static OrgTreeNode createNode(DynamicObject map, OrgTreeNode parentNode, Map<String, List<DynamicObject>> nodeMap,
			String showType, boolean isCsl) {
		String id = map.getString("id");
		String name = map.getString("name");
		String number = map.getString("number");
		String storageType = map.getString("storagetype");
		String currencyName = map.getString("currency.name");
		String formatName = formatDisplayName(showType, name, number, currencyName);
		OrgTreeNode curNode = new OrgTreeNode(id, formatName, number, storageType,formatName);
		List<DynamicObject> list = nodeMap.get(id);
		curNode.SetIsOpened(true);
		if (parentNode != null) {
			curNode.setParent(parentNode);
			parentNode.addChild(curNode);
		}
		if (list != null) {
			for (DynamicObject dnm : list) {
				// In consolidation mode a leaf row is skipped unless isShareAndNotLeafEntity finds
				// a non-leaf member with the same number in the same model; non-leaf rows are
				// always kept.
				if (isCsl && (dnm.getBoolean(IS_LEAF) && !isShareAndNotLeafEntity(dnm, isCsl))) {
					continue;
				}
				createNode(dnm, curNode, nodeMap, showType, isCsl);
			}
			// Runs whenever the node has child rows, even if all were skipped, so the count is the
			// number of children actually attached: two attached children turn final name "A" into
			// "A(2)", and all skipped gives "A(0)".
			curNode.setName(curNode.getFinalname() + "(" + curNode.getChildSize() + ")");
		}
		return curNode;
	}

	/**
	 * Returns false at once unless the row's storage type equals the value held in share, avoiding
	 * a query for other rows. Otherwise queries bcm_entitymembertree for rows in the same model
	 * with the same number and isleaf "0", and returns true only when at least one exists and
	 * isCsl is set.
	 */
	private static boolean isShareAndNotLeafEntity(DynamicObject dyn, boolean isCsl) {
		String share = "3";

		// 共享源
		boolean flag = false;
		if (!share.equals(dyn.getString(STORAGE_TYPE))) {
			return false;
		}
		QFilter modelFilter = new QFilter("model", "=", dyn.getDynamicObject("model").getPkValue());
		QFilter numberFilter = new QFilter(NUMBER, "=", dyn.getString(NUMBER));
		QFilter leafFilter = new QFilter(IS_LEAF, "=", "0");
		DynamicObjectCollection cols = QueryServiceHelper.query("bcm_entitymembertree", "id, isleaf",
				new QFilter[] { modelFilter, numberFilter, leafFilter });
		if (cols != null && cols.size() > 0 && isCsl) {
			flag = true;
		}
		return flag;
	}

	/**
	 * 根据参数化配置，拼接显示名称
	 * 
	 * @param showType     显示类型
	 * @param name         名称
	 * @param number       编码
	 * @param currencyName 币别名称
	 * @return 显示名称
	 */
	public static String formatDisplayName(String showType, String name, String number, String currencyName) {
		String formatName = name;

		// An empty or null showType falls back to "4". For example showType null, name "Sales",
		// number "S01" and currency "USD" gives "S01 Sales USD"; with an empty currency it gives
		// "S01 Sales". Codes outside "2", "3" and "4" keep the bare name.
		showType = StringUtils.isEmpty(showType) ? "4" : showType;
		switch (showType) {
		case "2":
			formatName = StringUtils.isNotEmpty(currencyName) ? name + " " + currencyName : name;
			break;
		case "3":
			formatName = number + " " + name;
			break;
		case "4":
			formatName = StringUtils.isNotEmpty(currencyName) ? number + " " + name + " " + currencyName
					: number + " " + name;
			break;
		default:
			break;
		}

		return formatName;
	}

	/**
	 * 创建模版树
	 */
	@Deprecated
	public static TemplateTreeNode getTemplateTree(DynamicObjectCollection templatecatalogList, TemplateTreeNode root,
			DynamicObjectCollection templateColls, String showType) {
		// Uses the given template collection as is and returns the catalog tree without the
		// invalid-node pruning that getTemplateTreeNew applies.
		return getTemplateCatalogTreeRoot(false, templatecatalogList, root, templateColls, showType);
	}
		
	/**
	 * 周期表节点树
	 * @param templatecatalogList 模板目录
	 * @param modelId - 模型
	 * @param orgIds - 组织集合
	 * @param qFilter - 模型filter
	 * @param rTempIds - 周期表可上报的模板id集合
	 * @param isEcCurrency- 是否启用币别
	 * @param org_curr - 组织默认主币别
	 * @param currencyfilter - 币别filter
	 * @param isFromReportQuery - 是否来自报表查询
	 */
	public static TemplateTreeNode getCycleTablesTree(DynamicObjectCollection templatecatalogList, TemplateTreeNode root,
			ITemplateQuery query, String showType, ITemplateCollectionFilter tmplFilter, Long modelId, Set<Long> orgIds, QFilter qFilter,
			 Set<Long> rTempIds, boolean isEcCurrency, Map<Long, Pair<Long, String>> org_curr, QFilter currencyfilter, boolean isFromReportQuery) {
		// Templates are indexed by id so getTemplateTreeForCT can look each cycle table's template
		// ids up directly instead of scanning the collection.
		DynamicObjectCollection templateColls = getTempTreeDynamicObjects(query, tmplFilter);
		Map<Long, DynamicObject> templateMaps = new HashMap<>(templateColls.size());
		templateColls.forEach(tp -> {
			templateMaps.put(tp.getLong("id"), tp);
		});

		// Maps each cycle-table id to the set of template ids distributed to it; the cycle-table
		// ids also serve as node ids in the catalog list, which is how getTemplateTreeForCT and
		// the count suffix find their entries.
		Map<Long, Set<Long>> cycleTablesDetail = CycleTablesServiceHelper.getTmplDisCycleTablesDetail(modelId, null);
		Map<Long, Set<Long>> orgCtTemplateMap = new HashMap<>(16);
		// Defaults to "2" here, unlike formatDisplayName's "4", so template nodes get
		// number-prefixed names when no showType is given.
		showType = showType == null ? "2" : showType;
		// Must run before the tree is built, because it fills orgCtTemplateMap, which
		// getTemplateTreeForCT reads to narrow each cycle table's templates. It may also replace
		// the contents of the caller's rTempIds.
		Map<Long, Pair<Integer, Integer>> commitTemplate = getCommitTemplate(orgIds, qFilter, cycleTablesDetail, orgCtTemplateMap, rTempIds, isEcCurrency, org_curr, currencyfilter, isFromReportQuery);
		root = getCycleTablesTreeRoot(false, templatecatalogList, root, templateMaps, showType, cycleTablesDetail, commitTemplate, orgCtTemplateMap, orgIds);
		// Pruning runs on the built tree, then the valid nodes are copied into a new root, so the
		// returned tree is a different object from the intermediate one.
		checkInvalidNode(root);
		TemplateTreeNode newRoot = new TemplateTreeNode(root.getId(), root.getName(), root.getNumber(), false);
		invaildTreeNode(true, newRoot, root);
		return newRoot;
		
	}
	
	/*
	 * orgCtTemplateMap --- 组织实例与周期表，即周期表加组织过滤后获取到的模板关系集合，key来源于ctId，value是模板Id集合
	 */
	public static Map<Long, Pair<Integer, Integer>> getCommitTemplate(Set<Long> orgIds, QFilter qFilter, Map<Long, Set<Long>> cycleTablesDetail,
			Map<Long, Set<Long>> orgCtTemplateMap, Set<Long> rTempIds, boolean isEcCurrency, Map<Long, Pair<Long, String>> org_curr, QFilter currencyfilter, boolean isFromReportQuery) {
		// Result maps cycle-table id to Pair(committed count, total count). Returns an empty map
		// without querying when there are no cycle tables, org_curr is empty or currencyfilter is
		// null.
		Map<Long, Pair<Integer, Integer>> map = new HashMap<>(16);
		Set<Long> templateSet = new HashSet<>(16);
		if (cycleTablesDetail == null || cycleTablesDetail.isEmpty() || org_curr.isEmpty()||currencyfilter==null) {
			return map;
		}
		Set<Long> ctSet = new HashSet<>(cycleTablesDetail.size());
		for (Map.Entry<Long, Set<Long>> entry : cycleTablesDetail.entrySet()) {
			ctSet.add(entry.getKey());
			templateSet.addAll(entry.getValue());
		}
		
		// Outside report query, rTempIds is narrowed in place to the ids whose bcm_templateentity
		// usage equals FORWEAVE; the caller's set changes too, and the later filters see the
		// narrowed set.
		if(!isFromReportQuery) {
			Collection<DynamicObject> values = BusinessDataServiceHelper.loadFromCache("bcm_templateentity",
					new QFilter[] { new QFilter("id", "in", rTempIds)
					, new QFilter("usage", "=", TemplateUsageEnum.FORWEAVE.getValue())}).values();
			rTempIds.clear();
			values.forEach(dyo -> {
				rTempIds.add(dyo.getLong("id"));
			});
		}
		// Keeps only distributed templates that are also reportable; this set restricts the
		// committed-report query further down.
		templateSet = templateSet.stream().filter(templateId -> rTempIds.contains(templateId)).collect(Collectors.toSet());
		QFilter orgFilter = new QFilter("entity", "in", orgIds);
		QFilter ctFilter = new QFilter("cycletable", "in", ctSet);
		QFilter statusFilter = new QFilter("cycletabstatus", "in", Arrays.asList(ReportStatusEnum.COMPLETE.status(), ReportStatusEnum.COMMIT.status()));
		// 获取周期表可上报的节点
		DynamicObject[] objects = BusinessDataServiceHelper.load("bcm_cycletablereport", "id,currency.id,entity,entity.id,cycletable,cycletable.name,cycletabstatus,report_entry,report_entry.template", new QFilter[] { qFilter, orgFilter, ctFilter, statusFilter, currencyfilter });
		Map<Pair<Object, Object>, Set<Long>> orgCtMap = new HashMap<>(cycleTablesDetail.size());
		if (objects != null) {
			for (DynamicObject object : objects) {
				long orgId = object.getLong("entity.id");
				// With currency enabled a row counts only if the org has a default currency entry
				// and the row's currency id equals it; with currency disabled every row counts.
				boolean isTrueCurr = !isEcCurrency || (isEcCurrency &&  org_curr.get(orgId) != null && org_curr.get(orgId).p1 == object.getLong("currency.id"));
				if (isTrueCurr) {
					DynamicObjectCollection objectCollection = object.getDynamicObjectCollection("report_entry");
					if(objectCollection == null||objectCollection.isEmpty()) {
						continue;
					}
					Set<Long> templateList = new HashSet<>(objectCollection.size());
					objectCollection.forEach(dynamicObject -> templateList.add(dynamicObject.getLong("template.id")));
					long ctId = object.getLong("cycletable.id");
					if (!orgCtTemplateMap.containsKey(ctId)) {
						orgCtTemplateMap.put(ctId, new HashSet<>(16));
					}
					// orgCtTemplateMap collects the union of templates over all orgs for a cycle
					// table, while orgCtMap keeps each org and cycle-table pair's own set for the
					// committed check below.
					orgCtTemplateMap.get(ctId).addAll(templateList);
					orgCtMap.put(Pair.onePair(orgId, ctId), templateList);
					// Later rows for the same cycle table overwrite the total, so the total is the
					// template count of the last matching row, not a sum: rows with 3 then 5
					// templates leave Pair(0, 5).
					map.put(ctId, Pair.onePair(0, templateList.size()));
				}
			}
		}
		// Cycle tables without a matching report row still get an entry: total is the number of
		// their templates present in rTempIds, committed 0. After this loop every cycle-table key
		// has an entry, so map.get below returns a pair.
		cycleTablesDetail.entrySet().forEach(entry -> {
			Set<Long> templates = entry.getValue().stream().filter(id -> rTempIds.contains(id)).collect(Collectors.toSet());
			if (!map.containsKey(entry.getKey())) {
				map.put(entry.getKey(), Pair.onePair(0, templates.size()));
			}
		});
		// 获取已上报的节点
		QFilter tempFilter = new QFilter("template", "in", templateSet);
		QFilter tempStatusFilter = new QFilter("reportstatus", "=", ReportStatusEnum.COMMIT.status());
		DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bcm_reportentity", "id,entity,template,reportstatus,currency", new QFilter[] { qFilter, orgFilter, tempFilter, currencyfilter, tempStatusFilter });
		// For each cycle table, each committed report row with a matching currency adds one to the
		// committed count when its template belongs to the cycle table, and, where the org has its
		// own report row for that cycle table, also to that row's template set. Two matching rows
		// on a Pair(0, 5) entry give Pair(2, 5).
		cycleTablesDetail.entrySet().forEach(entry -> {
			if (dynamicObjects != null && !dynamicObjects.isEmpty()) {
				dynamicObjects.forEach(dynamicObject -> {
					long orgId = dynamicObject.getLong("entity");
					boolean isTrueCu = !isEcCurrency || (isEcCurrency &&  org_curr.get(orgId) != null && dynamicObject.getLong("currency") == org_curr.get(orgId).p1);
					if (isTrueCu) {
						Pair<Long, Long> pair = Pair.onePair(orgId, entry.getKey());
						// Read before each put, so successive increments build on the latest pair
						// rather than on the value at the start of the loop.
						Pair<Integer, Integer> twoPair = map.get(entry.getKey());
						if (orgCtMap != null && !orgCtMap.isEmpty() && orgCtMap.containsKey(pair) && orgCtMap.get(pair) != null) {
							if (orgCtMap.get(pair).contains(dynamicObject.getLong("template")) && entry.getValue().contains(dynamicObject.getLong("template"))) {
								map.put(entry.getKey(), Pair.onePair(twoPair.p1 + 1, twoPair.p2));
							}
						} else if (entry.getValue().contains(dynamicObject.getLong("template"))) {
							map.put(entry.getKey(), Pair.onePair(twoPair.p1 + 1, twoPair.p2));
						}
					}
				});
			}
		});
		return map;
	}
	
	/**
	 * Same scan as getTemplateTreeRoot: without a root it starts a tree at each row with parent
	 * "0", and the last such row's tree is returned; with a root it rescans the whole catalog list
	 * for rows whose parent equals the current node id, recursing into each.
	 */
	private static TemplateTreeNode getCycleTablesTreeRoot(boolean ishaveroot, DynamicObjectCollection templatecatalogList,
			TemplateTreeNode parent, Map<Long, DynamicObject> templateMaps, String showType, Map<Long, Set<Long>> cycleTablesDetail, Map<Long, Pair<Integer, Integer>> ctMap,
			Map<Long, Set<Long>> orgCtTemplateMap, Set<Long> orgIds) {
		Iterator<DynamicObject> iter = templatecatalogList.iterator();
		while (iter.hasNext()) {
			DynamicObject map = iter.next();
			if (!ishaveroot) {
				if (map.getString("parent").equals("0")) {
					parent = new TemplateTreeNode(map.getString("id"), map.getString("name"), map.getString("number"),
							false);
					parent.SetIsOpened(true);
					// Cycle-table templates are attached before the recursive call, so template
					// children precede catalog children under the same node.
					getTemplateTreeForCT(parent, templateMaps, showType, cycleTablesDetail, orgCtTemplateMap);
					getCycleTablesTreeRoot(true, templatecatalogList, parent, templateMaps, showType, cycleTablesDetail, ctMap, orgCtTemplateMap, orgIds);
				}
			} else {
				if (map.getString("parent").equals(parent.getId())) {
					TemplateTreeNode child = new TemplateTreeNode(map.getString("id"), map.getString("name"),
							map.getString("number"), false);
					getTemplateTreeForCT(child, templateMaps, showType, cycleTablesDetail, orgCtTemplateMap);
					getCycleTablesTreeRoot(true, templatecatalogList, child, templateMaps, showType, cycleTablesDetail, ctMap, orgCtTemplateMap, orgIds);
					child.setParent(parent);
					// The suffix is added only for a node that has children and when exactly one
					// org is selected; the counts come from ctMap keyed by the node id, so nodes
					// that are not cycle tables get no suffix. For example Pair(3, 5) with
					// showType "2" on "CT1 Monthly" gives "CT1 Monthly(3/5)".
					if(child.getChildren() != null && !child.getChildren().isEmpty() && orgIds.size() == 1) {// 单组织时显示已上报数/总数
						String name = child.getFinalname();
						if ("2".equals(showType)) {
							name = child.getNumber() + " " + name;
						} 
						Pair<Integer, Integer> pair = ctMap.get(LongUtil.toLong(child.getId()));
						if(pair != null) {
							child.setName(name + "(" + pair.p1 + "/" + pair.p2 + ")");
						}
					}
					parent.addChild(child);
					// A parent is opened as soon as one of its children has children of its own.
					if (!child.isLeaf())
						parent.SetIsOpened(true);
				}
			}
		}
		return parent;
	}

	/**
	 * 创建模版树
	 */
	public static TemplateTreeNode getTemplateTreeNew(DynamicObjectCollection templatecatalogList, TemplateTreeNode root, ITemplateQuery query, String showType, ITemplateCollectionFilter tmplFilter) {
		// Loads and filters templates first, builds the catalog tree with them attached, then
		// prunes catalogs left without templates and copies the valid nodes into a new root.
		DynamicObjectCollection templateColls = getTempTreeDynamicObjects(query, tmplFilter);
		root = getTemplateCatalogTreeRoot(false, templatecatalogList, root, templateColls, showType);
		checkInvalidNode(root);
		TemplateTreeNode newRoot = new TemplateTreeNode(root.getId(), root.getName(), root.getNumber(), false);
		invaildTreeNode(true, newRoot, root);
		return newRoot;

	}

	/**
	 * Recursive copy from currNode into the tree rooted at parentNode. The root's attributes are
	 * copied onto the passed root; a valid non-root node is copied as a new child and becomes the
	 * parent for its own children. An invalid node is not copied, but its children are still
	 * visited and any valid ones attach to the nearest copied ancestor.
	 */
	private static void invaildTreeNode(boolean isRoot, TemplateTreeNode parentNode, TemplateTreeNode currNode) {
		TemplateTreeNode pNode = parentNode;
		if (isRoot) {
			cloneTemplateNode(parentNode, currNode);
		} else if (currNode.isIsvalid()) {
			TemplateTreeNode child = new TemplateTreeNode(currNode.getId(), currNode.getName(), currNode.getNumber(),
					currNode.isIstemplate());
			cloneTemplateNode(child, currNode);

			parentNode.addChild(child);
			pNode = child;
		}
		for (ITreeNode<?> c : currNode.getChildren()) {
			invaildTreeNode(false, pNode, (TemplateTreeNode) c);
		}
	}

	/**
	 * Copies each listed attribute from currNode onto parentNode; children are not copied here and
	 * are attached by invaildTreeNode as it recurses.
	 */
	private static void cloneTemplateNode(TemplateTreeNode parentNode, TemplateTreeNode currNode) {
		parentNode.setId(currNode.getId());
		parentNode.setName(currNode.getName());
		parentNode.setNumber(currNode.getNumber());
		parentNode.setIstemplate(currNode.isIstemplate());
		parentNode.setIsvalid(currNode.isIsvalid());
		parentNode.setUsage(currNode.getUsage());
		parentNode.setParent(currNode.getParent());
		parentNode.setData(currNode.getData());
		parentNode.setDetailData(currNode.getDetailData());
		parentNode.setRootid(currNode.getRootid());
		parentNode.SetIsOpened(currNode.isOpened());
	}

	/**
	 * 检查树的无效节点
	 * 
	 * @param root
	 */
	public static void checkInvalidNode(TemplateTreeNode root) {

		// A catalog node with no children is marked invalid; any other child is checked
		// recursively first, so validity is settled bottom-up before the parent is judged.
		Iterator<ITreeNode<Object>> it = root.getChildren().iterator();
		while (it.hasNext()) {
			TemplateTreeNode child = (TemplateTreeNode) it.next();
			if (!child.isIstemplate() && child.getChildren().isEmpty()) {
				child.setIsvalid(false);
			} else {
				checkInvalidNode(child);
			}
		}
		if (!root.isIstemplate()) {
			// A catalog node stays valid only if at least one child is valid; with no children
			// anyMatch is false, so an empty catalog root is marked invalid too. Template nodes
			// are never marked here.
			boolean isNotAllValid = root.getChildren().stream().anyMatch(c -> ((TemplateTreeNode) c).isIsvalid());
			if (!isNotAllValid) {
				root.setIsvalid(false);
			}
		}
	}

	/**
	 * 获取模板树动态列表
	 * 
	 * @param query
	 * @param tmplFilter
	 */
	public static DynamicObjectCollection getTempTreeDynamicObjects(ITemplateQuery query,
			ITemplateCollectionFilter tmplFilter) {
		// Reads bcm_templateentity through the cache using the query's selector, filter and order.
		Collection<DynamicObject> result = BusinessDataServiceHelper
				.loadFromCache("bcm_templateentity", query.getSelector(), query.getFilter(), query.getOrder())
				.values();

		DynamicObjectCollection templateColls = null;
		if (!result.isEmpty()) {
			// A non-empty collection is typed after the type of one of the loaded objects; an
			// empty result yields an untyped collection.
			DynamicObject any = result.stream().findAny().get();
			templateColls = new DynamicObjectCollection(any.getDynamicObjectType(), any);
		} else {
			templateColls = new DynamicObjectCollection();
		}
		templateColls.addAll(result);
		// 按版本过滤模板
		TemplateUtil.filterVersionTemplateTree(templateColls);
		if (tmplFilter != null) {
			tmplFilter.filter(templateColls);
		}
		return templateColls;
	}

	/**
	 * 创建模版树
	 */
	public static TemplateTreeNode getTemplateTreeNew(DynamicObjectCollection templatecatalogList,
			TemplateTreeNode root, String showType) {
		// With an empty template collection the result holds catalog nodes only, and no
		// invalid-node pruning is applied.
		DynamicObjectCollection templateColls = new DynamicObjectCollection();
		return getTemplateCatalogTreeRoot(false, templatecatalogList, root, templateColls, showType);
	}

	private static TemplateTreeNode getTemplateTreeRoot(boolean ishaveroot, DynamicObjectCollection templatecatalogList,
			TemplateTreeNode parent, DynamicObjectCollection templateColls, String showType) {
		Iterator<DynamicObject> iter = templatecatalogList.iterator();
		while (iter.hasNext()) {
			DynamicObject map = iter.next();
			if (!ishaveroot) {
				// When several rows have parent "0", each builds its own tree and the last one is
				// returned.
				if (map.getString("parent").equals("0")) {
					parent = new TemplateTreeNode(map.getString("id"), map.getString("name"), map.getString("number"),
							false);
					parent.SetIsOpened(true);
					// Templates are attached to a catalog node before its sub-catalogs, so
					// template children come first in the node's child list.
					getTemplateTree(parent, templateColls, showType);
					getTemplateCatalogTreeRoot(true, templatecatalogList, parent, templateColls, showType);
				}
			} else {
				if (map.getString("parent").equals(parent.getId())) {
					TemplateTreeNode child = new TemplateTreeNode(map.getString("id"), map.getString("name"),
							map.getString("number"), false);
					getTemplateTree(child, templateColls, showType);
					getTemplateCatalogTreeRoot(true, templatecatalogList, child, templateColls, showType);
					child.setParent(parent);
					parent.addChild(child);
					if (!child.isLeaf())
						parent.SetIsOpened(true);
				}
			}
		}
		return parent;
	}

	private static TemplateTreeNode getTemplateCatalogTreeRoot(boolean ishaveroot,
			DynamicObjectCollection templatecatalogList, TemplateTreeNode parent, DynamicObjectCollection templateColls,
			String showType) {

		// Thin indirection: recursive calls from getTemplateTreeRoot come back through here.
		return getTemplateTreeRoot(ishaveroot, templatecatalogList, parent, templateColls, showType);
	}

	/**
	 * 周期表模板树
	 * @param cycleTableNode
	 * @param templateMaps
	 * @param showType
	 * @param cycleTablesDetail
	 * @param orgCtTemplateMap
	 */
	private static void getTemplateTreeForCT(TemplateTreeNode cycleTableNode, Map<Long, DynamicObject> templateMaps, String showType,
			Map<Long, Set<Long>> cycleTablesDetail, Map<Long, Set<Long>> orgCtTemplateMap) {
		// Finds the cycle-table entry whose key matches the node id; nodes that are not cycle
		// tables match nothing and get no templates.
		if (cycleTablesDetail == null || cycleTablesDetail.isEmpty()) {
			return;
		}
		cycleTablesDetail.entrySet().forEach(entry -> {
			if (cycleTableNode.getId().equals(Long.toString(entry.getKey()))) {
				Set<Long> templateIds = entry.getValue();
				if (templateIds == null || templateIds.isEmpty()) {
					return;
				}
				/*
				 * 如果组织集合有取到值，过滤周期表中可上报的节点
				 */
				if(!orgCtTemplateMap.isEmpty() && orgCtTemplateMap.get(entry.getKey()) != null) {
					templateIds = orgCtTemplateMap.get(entry.getKey());
				}
				for (Long templateId : templateIds) {
					// Template ids missing from templateMaps, for example removed by version or
					// custom filtering, are skipped silently.
					if (templateMaps.containsKey(templateId) && templateMaps.get(templateId) != null) {
						DynamicObject dot = templateMaps.get(templateId);
						TemplateTreeNode template = null;
						String id = dot.getString("id");
						String name = dot.getString("name");
						String number = dot.getString("number");
						// "1" and any unknown code show the bare name; only "2" prefixes the
						// number, as in "T01 Balance".
						if ("1".equals(showType)) {
							template = new TemplateTreeNode(id, name, number, true);
						} else if ("2".equals(showType)) {
							template = new TemplateTreeNode(id, number + " " + name, number, true);
						} else {
							template = new TemplateTreeNode(id, name, number, true);
						}
						template.setParent(cycleTableNode);
						template.setUsage(dot.getString("usage"));
						cycleTableNode.addChild(template);
						cycleTableNode.SetIsOpened(true);
					}
				}

			}
		});

	}
	
	private static void getTemplateTree(TemplateTreeNode templatecatalog, DynamicObjectCollection templateColls,
			String showType) {
		Iterator<DynamicObject> iter = templateColls.iterator();
		while (iter.hasNext()) {
			DynamicObject dot = iter.next();
			// The templatecatalog field may be loaded either as a reference object or as a plain
			// id, so the id is read from whichever form is present before comparing with the
			// catalog node id.
			boolean isDyna = dot.get("templatecatalog") instanceof DynamicObject;
			if (templatecatalog.getId()
					.equals(isDyna ? dot.getString("templatecatalog.id") : dot.getString("templatecatalog"))) {
				TemplateTreeNode template = null;
				String id = dot.getString("id");
				String name = dot.getString("name");
				String number = dot.getString("number");
				if ("1".equals(showType)) {
					template = new TemplateTreeNode(id, name, number, true);
				} else if ("2".equals(showType)) {
					template = new TemplateTreeNode(id, number + " " + name, number, true);
				} else {
					template = new TemplateTreeNode(id, name, number, true);
				}
				template.setParent(templatecatalog);
				template.setUsage(dot.getString("usage"));
				templatecatalog.addChild(template);
				templatecatalog.SetIsOpened(true);
			}
		}
	}

	/***
	 * 生成维度树
	 *
	 * @param rootNodeList
	 */

	public static DimensionTreeNode getDimensionTree(DynamicObjectCollection rootNodeList) {
		// Nodes other than the root are indexed by id; each row's parent id is parked in the
		// node's data until linking is done.
		Map<String, DimensionTreeNode> allTreeNodeMap = new HashMap<String, DimensionTreeNode>(16);
		DimensionTreeNode childNode = null;
		DimensionTreeNode firstNode = null;
		for (DynamicObject node : rootNodeList) {
			childNode = new DimensionTreeNode(node.getString("id"), node.getString("name"),
					node.getString("number"), node.getString(STORAGE_TYPE), node.getString("copyfrom"),
					node.getString("member.id"), node.getInt("share"), node.getInt("level"),
					node.getInt("dseq"), node.getBoolean(IS_LEAF), false, false, node.getString("longnumber"));
			childNode.setData(node.getString(PARENT));
			// Name becomes number, a space, name and the storage-type suffix, for example "1001
			// Cash" followed by its suffix.
			childNode.setName(
					childNode.getNumber() + " " + childNode.getName() + getStorage(childNode.getStoragetype()));
			// Only the first row with parent "0" becomes the root; later rows with parent "0" go
			// into the index and end up as children of that root.
			if (firstNode == null && node.getString(PARENT).equals("0")) {

				firstNode = childNode;
			} else {
				allTreeNodeMap.put(node.getString("id"), childNode);
			}
		}
		DimensionTreeNode pNode = null;
		if (firstNode != null) {
			firstNode.SetIsOpened(true);
			firstNode.setParent(null);
		}
		List<DimensionTreeNode> allTreeNode = new ArrayList<DimensionTreeNode>(allTreeNodeMap.values());
		// Sorting by dseq before linking makes siblings appear in dseq order, since addChild keeps
		// insertion order.
		Collections.sort(allTreeNode, getNodeDseqComparator());
		for (DimensionTreeNode node : allTreeNode) {
			String pId = (String) node.getData();
			// A node whose parent id is not indexed, including the root's id and "0", attaches to
			// the root; if no root was found such nodes stay unattached.
			if (!allTreeNodeMap.containsKey(pId)) {
				pNode = firstNode;
			} else {
				pNode = allTreeNodeMap.get(pId);
			}
			if (pNode != null) {
				pNode.addChild(node);
			}
			// Clears the parked parent id so data does not keep it after the tree is built.
			node.setData(null);
		}
		return firstNode;
	}

	/**
	 * 维度树，排序用
	 */
	public static Comparator getNodeDseqComparator(){
		Comparator comparator = new Comparator<DimensionTreeNode>(){
			public int compare(DimensionTreeNode o1, DimensionTreeNode o2) {
				// Ascending by dseq; the raw Comparator returned is meant only for
				// DimensionTreeNode lists.
				return o1.getDseq() - o2.getDseq();
			}
		};
		return comparator;
	}

	/***
	 * 获取维度树
	 *
	 * @param rootNodeList
	 * @param root
	 */
	public static DimensionTreeNode getDimensionTree(DynamicObjectCollection rootNodeList, DimensionTreeNode root) {
		// Treats parent id "0" as marking the root.
		return getDimensionTree(rootNodeList, root, "0");
	}

	public static DimensionTreeNode getDimensionTree(DynamicObjectCollection rootNodeList, DimensionTreeNode root,
													 String rootParentId) {
		return getDimensionTreeRoot(rootNodeList, root, rootParentId, false);
	}

	public static DimensionTreeNode getDimensionTree4Sync(DynamicObjectCollection rootNodeList, DimensionTreeNode root,
			String rootParentId) {
		return getDimensionTreeRoot(rootNodeList, root, rootParentId, true);
	}

	/**
	 * Two passes: the first builds every node and records parent-to-child ids in a multimap, the
	 * second links them. Expects at least one row, since the first row's number is taken as the
	 * dimension number that decides Account handling.
	 */
	private static DimensionTreeNode getDimensionTreeRoot(DynamicObjectCollection rootNodeList,
			DimensionTreeNode parent, String rootParentId, boolean fromSync) {
		Iterator<DynamicObject> iter = rootNodeList.iterator();
		Map<String, DimensionTreeNode> IdNodeMap = new HashMap<>(rootNodeList.size());
		Multimap<String, String> parent2ChildMap = ArrayListMultimap.create();
		String rootId = rootParentId;
		String dimensionNumber = rootNodeList.get(0).getString("number");
		while (iter.hasNext()) {
			DynamicObject map = iter.next();
			String childId = map.getString("id");
			DimensionTreeNode child = buildDimensionTreeNode(map, dimensionNumber, fromSync);
			IdNodeMap.put(childId, child);
			Long parentId;
			// The parent column may arrive as a reference object or a plain id, so both shapes are
			// read.
			if (map.get(PARENT) instanceof DynamicObject) {
				parentId = map.getLong("parent.id");
			} else {
				parentId = map.getLong(PARENT);
			}
			// A row whose parent is 0 or equals rootParentId is taken as the root; when several
			// match, the last one wins. Root rows are never registered as anyone's child.
			if (parentId == null || parentId == 0L || String.valueOf(parentId).equals(rootParentId)) {
				rootId = childId;
				continue;
			}
			parent2ChildMap.put(String.valueOf(parentId), childId);
		}

		// 维度只有根节点
		if (parent2ChildMap.size() == 0) {
			parent = IdNodeMap.get(rootId);
			parent.SetIsOpened(true);
			parent.setParent(null);
			return parent;
		}

		for (Map.Entry<String, Collection<String>> entry : parent2ChildMap.asMap().entrySet()) {
			// Parent ids that are not among the loaded rows are skipped, so their children stay
			// unattached.
			DimensionTreeNode parentNode = IdNodeMap.get(entry.getKey());
			if (parentNode == null) {
				continue;
			}
			for (String childId : entry.getValue()) {
				parentNode.addChild(IdNodeMap.get(childId));
			}
			// 根节点
			if (entry.getKey().equals(rootId)) {
				parent = parentNode;
				parent.SetIsOpened(true);
				parent.setParent(null);
			}
		}

		return parent;
	}

	public static DimensionTreeNode buildDimensionTreeNode(DynamicObject memberDy, String rootNumber, boolean fromSync) {
		DimensionTreeNode treeNode = new DimensionTreeNode(memberDy.getString("id"), memberDy.getString("name"),
				memberDy.getString("number"), memberDy.getString(STORAGE_TYPE), memberDy.getString("copyfrom"),
				memberDy.getString("member.id"), memberDy.getInt("share"), memberDy.getInt("level"),
				memberDy.getInt("dseq"), memberDy.getBoolean(IS_LEAF), false, false, memberDy.getString("longnumber"));
		// In sync mode for Account, the listed attributes are copied as properties and the name is
		// left as loaded; every other case gets the number, name and storage-suffix display name.
		if ("Account".equals(rootNumber) && fromSync) {
			for (String field : properties) {
				if(memberDy.get(field) != null) treeNode.setProperty(field,memberDy.get(field));
			}
		} else {
			treeNode.setName(
					treeNode.getNumber() + " " + treeNode.getName() + getStorage(treeNode.getStoragetype()));
		}
		return treeNode;
	}

	/**
	 * The same for a root held as an AbstractTreeNode (InvShareRelaListPlugin assigns the result back to one).
	 */
	public static AbstractTreeNode<Object> setOpen(AbstractTreeNode<Object> root) {
		// The cast selects the ITreeNode overload; without it the call would resolve to this same
		// method and recurse forever.
		setOpen((ITreeNode<Object>) root);
		return root;
	}

	/***
	 * 将根节点以下所有树节点的isOpen 设置为false
	 *
	 * @param root
	 */

	public static ITreeNode<Object> setOpen(ITreeNode<Object> root) {
		// Breadth-first walk that closes every descendant; the root's own opened state is not
		// changed.
		Queue<ITreeNode<Object>> queue = new LinkedList<ITreeNode<Object>>();
		queue.addAll(root.getChildren());
		while (!queue.isEmpty()) {
			AbstractTreeNode<Object> node = (AbstractTreeNode<Object>) queue.poll();
			node.SetIsOpened(false);
			List<ITreeNode<Object>> children = node.getChildren();
			if (children != null)
				queue.addAll(children);
		}
		return root;
	}

	private static String getStorage(String storagetype) {

		// Maps a storage-type code to a localized suffix loaded by ResManager; codes other than
		// the five listed give null.
		switch (storagetype) {
		case "4":
			return ResManager.loadKDString("（不共享）", "TreeBuilder_0", FI_BCM_FORMPLUGIN, new Object[0]);
		case "1":
			return ResManager.loadKDString("（标签）", "TreeBuilder_1", FI_BCM_FORMPLUGIN, new Object[0]);
		case "2":
			return ResManager.loadKDString("（存储）", "TreeBuilder_2", FI_BCM_FORMPLUGIN, new Object[0]);
		case "3":
			return ResManager.loadKDString("（共享）", "TreeBuilder_3", FI_BCM_FORMPLUGIN, new Object[0]);
		case "5":
			return ResManager.loadKDString("（动态计算）", "TreeBuilder_4", FI_BCM_FORMPLUGIN, new Object[0]);
		default:
			return null;
		}
	}

	public static interface ITemplateQuery {
		public default String getSelector() {
			// Default column list includes templatecatalog.id, which getTemplateTree reads to
			// place each template under its catalog.
			return "id,number,name,templatecatalog.id,usage,versionnumber,group";
		}

		/**
		 * Only the filter must be supplied; selector and order have defaults.
		 */
		public QFilter[] getFilter();

		public default String getOrder() {
			return "sequence,number";
		}
	}

	public static interface ITemplateCollectionFilter {
		/**
		 * 过滤模板树
		 * 
		 * @param templateColls
		 */
		public void filter(DynamicObjectCollection templateColls);
	}

	/**
	 * 生成树节点
	 * 
	 * @param modelId
	 * @param showNoMergeOrg
	 * @param noMergeOrgNodes
	 * @param root
	 * @param showType
	 * @param cslShemeId
	 * @param isCsl
	 * @param isOpened
	 */
	public static OrgTreeNode createOrgTreeNode(final long modelId, final boolean showNoMergeOrg,
			Map<String, List<Long>> noMergeOrgNodes, final IDNumberTreeNode root, final String showType,
			final Long cslShemeId, final boolean isCsl, final boolean isOpened) {
		// Builds the root from the cached member node, keeps only direct children whose
		// cslscheme.id equals cslShemeId, then hands them to createTreeNode. Deeper levels are not
		// filtered by scheme.
		String modelNum = MemberReader.findModelNumberById(modelId);
		String formatName = getFormatName(showType, root, modelNum);
		OrgTreeNode rootTreeNode = new OrgTreeNode(root, formatName);
		List<IDNumberTreeNode> validChildren = root.getChildren().stream()
				.filter(node -> node.getProperty("cslscheme.id").equals(cslShemeId)).collect(Collectors.toList());
		createTreeNode(modelNum, rootTreeNode, validChildren, noMergeOrgNodes, showNoMergeOrg, showType, isCsl,
				isOpened);
		return rootTreeNode;
	}

	/**
	 * 格式化组织名称
	 * 
	 * @param showType
	 * @param root
	 * @param modelNum
	 */
	private static String getFormatName(String showType, IDNumberTreeNode root, String modelNum) {
		// The currency name comes from the model's currency member for the node's currency; the
		// org name is the versioned real name when one exists, otherwise the node's own name.
		String currencyName = MemberReader.findCurrencyMemberByNum(modelNum, root.getCurrency()).getName();
		String rn = EntityVersioningUtil.getRealOrgNameOnThread(root.getNumber());
		String name = rn == null ? root.getName() : rn;
		return formatDisplayName(showType, name, root.getNumber(), currencyName);
	}

	/**
	 * 创建树节点
	 * 
	 * @param modelNum
	 * @param parentTreeNode
	 * @param children
	 * @param need2RemoveNodes
	 * @param showNoMergeOrg
	 * @param showType
	 * @param isCsl
	 * @param isOpened
	 */
	private static void createTreeNode(String modelNum, OrgTreeNode parentTreeNode,
			List<IDNumberTreeNode> children, Map<String, List<Long>> need2RemoveNodes, boolean showNoMergeOrg, String showType,
			boolean isCsl, boolean isOpened) {
		// Recursively builds organization nodes beneath a node the caller has already attached. If
		// that node itself is in a removal set it stays as attached, with no children, no open
		// state change and no count suffix.
		List<Long> noMergeOrgNodes = need2RemoveNodes.get("noMergeNodeIds");
		long parentId = Long.parseLong(parentTreeNode.getId());
		if (removeNode(showNoMergeOrg, need2RemoveNodes, parentId)) {
			return;
		}
		parentTreeNode.SetIsOpened(isOpened);
		if (CollectionUtils.isEmpty(children)) {
			return;
		}
		// 保证树结构顺序
		children.sort(Comparator.comparingInt(IDNumberTreeNode::getdSeq));
		int childSize = children.size();
		for (IDNumberTreeNode node : children) {
			if (removeNode(showNoMergeOrg, need2RemoveNodes, node.getId())) {
				// childSize counts only visible children: three children with one removed gives
				// "X(2)".
				childSize--;
				continue;
			}
			OrgTreeNode childTreeNode = new OrgTreeNode(node, getFormatName(showType, node, modelNum));
			childTreeNode.setParent(parentTreeNode);
			parentTreeNode.addChild(childTreeNode);
			// 叶子节点
			if (node.isLeaf()) {
				if (showNoMergeOrg && noMergeOrgNodes.contains(node.getId())) {
					childTreeNode.setName(String.format("%s(%s)", childTreeNode.getFinalname(), ResManager
							.loadKDString("不参与合并", "OrgUtils_1", "fi-bcm-formplugin", new Object[] {})));
				} else {
					childTreeNode.setName(String.format("%s", childTreeNode.getFinalname()));
				}
				continue;
			}
			// 组织里叶子节点不显示子节点
			if (node.isLeaf() && isCsl) {
				if (isShareAndCopyFromNotLeaf(modelNum, node)) {
					createTreeNode(modelNum, childTreeNode, node.getChildren(), need2RemoveNodes, showNoMergeOrg, showType, isCsl, isOpened);
				}
			} else {
				createTreeNode(modelNum, childTreeNode, node.getChildren(), need2RemoveNodes, showNoMergeOrg, showType, isCsl, isOpened);
			}

		}

		// Suffix rules for the parent: with visible children "name(n)", or "name(n)(label)" when
		// it is a shown no-merge org; with none, the bare name or "name(label)".
		if (showNoMergeOrg && noMergeOrgNodes.contains(parentId)) {
			if (childSize <= 0) {
				String finalName = String.format("%s(%s)", parentTreeNode.getFinalname(),
						ResManager.loadKDString("不参与合并", "OrgUtils_1", "fi-bcm-formplugin", new Object[] {}));
				parentTreeNode.setName(finalName);
			} else {
				parentTreeNode.setName(String.format("%s(%d)(%s)", parentTreeNode.getFinalname(), childSize,
						ResManager.loadKDString("不参与合并", "OrgUtils_1", "fi-bcm-formplugin", new Object[] {})));
			}
		} else {
			if (childSize <= 0) {
				parentTreeNode.setName(String.format("%s", parentTreeNode.getFinalname()));
			} else {
				parentTreeNode.setName(String.format("%s(%d)", parentTreeNode.getFinalname(), childSize));
			}
		}
	}

	private static boolean isShareAndCopyFromNotLeaf(String modelNum, IDNumberTreeNode node) {
		// True only for a shared node whose copy-from member is found in the model and is not a
		// leaf.
		if (!node.isShare()) {
			return false;
		}
		IDNumberTreeNode member = MemberReader.findEntityMemberById(modelNum, node.getCopyfromId());
		return member != IDNumberTreeNode.NotFoundTreeNode && !member.isLeaf();
	}

	/**
	 * 移除树节点判断条件
	 * 
	 * @param showNoMergeOrg
	 * @param need2RemoveNodes
	 * @param parentId
	 */
	private static boolean removeNode(boolean showNoMergeOrg, Map<String, List<Long>> need2RemoveNodes, long parentId) {
		// Each id list is read by key, and a missing key counts as an empty list. A node is
		// dropped when it lacks permission, is filtered out by version, or is a no-merge org while
		// no-merge orgs are hidden.
		List<Long> noMergeOrgNodes = need2RemoveNodes.getOrDefault("noMergeNodeIds", new ArrayList<>());
		List<Long> noPermOrgNodes = need2RemoveNodes.getOrDefault("noPermNodeIds", new ArrayList<>());
		List<Long> filterVersionNodes = need2RemoveNodes.getOrDefault("filterVersionNodeIds", new ArrayList<>());
		return noPermOrgNodes.contains(parentId) || (!showNoMergeOrg && noMergeOrgNodes.contains(parentId)) || filterVersionNodes.contains(parentId);
	}
}
