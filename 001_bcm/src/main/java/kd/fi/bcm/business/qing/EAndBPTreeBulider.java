/*
 * Builds a forest of EAndBPNode objects that pairs entity members of one model with business
 * process members, picking the process member by its number. The constructor indexes the entity
 * tree nodes and maps each process number to its id. getTree runs build, which walks the org list
 * and creates nodes through the recursive build methods. Each build method registers its node in
 * the shared result map through checkNode, so one org and process pair yields one node object, and
 * the roots are the registered nodes left without a parent.
 */
package kd.fi.bcm.business.qing;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.qing.model.EAndBPNode;
import kd.fi.bcm.business.serviceHelper.TreeStructureServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;

public class EAndBPTreeBulider {
    /**
     * All entity tree nodes of the model by id; build looks up every org in the given list here,
     * so each org id must be present.
     */
    private Map<Long, IDNumberTreeNode> orgMap;
    /**
     * Process number to id; if two process records share a number, the one later in the list wins.
     * A build method whose number is absent here returns null and adds nothing.
     */
    private Map<String, Long> bpidmap;
    private List<DynamicObject> orgs;
    private List<DynamicObject> bps;
    /**
     * Every node created so far by key, shared by all build methods so that a repeated org and
     * process pair reuses the first node.
     */
    private Map<String, EAndBPNode> result;
    /**
     * When true, getTree attaches the source records to each node after building.
     */
    private boolean isNeedDyObj;


    public EAndBPTreeBulider(List<DynamicObject> orgs, List<DynamicObject> bps, long modelId) {
        this.orgs = orgs;
        this.bps = bps;
        orgMap = TreeStructureServiceHelper.getAllNode("bcm_entitymembertree", modelId);
        bpidmap = new HashMap<>();
        bps.forEach(b -> bpidmap.put(b.getString("number"), b.getLong("id")));
        this.result = new HashMap<>();
    }

    public void setNeedDyObj(boolean needDyObj) {
        isNeedDyObj = needDyObj;
    }

    public List<EAndBPNode> getTree() {
        build();
        // Records are matched by id; a node whose id has no record in the lists gets null.
        if (isNeedDyObj) {
            Map<Long, DynamicObject> bpDys = new HashMap<>();
            Map<Long, DynamicObject> orgDys = new HashMap<>();
            bps.forEach(b -> bpDys.put(b.getLong("id"), b));
            orgs.forEach(o -> orgDys.put(o.getLong("id"), o));
            result.values().forEach(r -> {
                r.setBp(bpDys.get(r.getBpId()));
                r.setOrg(orgDys.get(r.getOrgId()));
            });
        }
        // Result is a HashMap, so the order of roots in the returned list is not defined.
        List<EAndBPNode> list = new ArrayList<>();
        result.values().forEach(r -> {
            if (r.getParent() == null) {
                list.add(r);
            }
        });
        return list;
    }

    private void build() {
        // Non-leaf orgs get a CS subtree, which also reaches their child orgs through the SIRPT
        // branch. Leaf orgs then get an IRpt node; for a leaf already placed under a parent,
        // checkNode returns that node, so it stays in place rather than becoming a new root.
        orgs.forEach(o -> {
            long oid = o.getLong("id");
            IDNumberTreeNode node = orgMap.get(oid);
            if (!node.isLeaf()) {
                buildCS(node);
            }

        });
        orgs.forEach(o -> {
            long oid = o.getLong("id");
            IDNumberTreeNode node = orgMap.get(oid);
            if (node.isLeaf()) {
                buildNormal(node, "IRpt");
            }


        });
    }

    /**
     * Makes a node for the org with the given process number and no children; returns null when
     * the number is unknown, which addChild ignores.
     */
    private EAndBPNode buildNormal(IDNumberTreeNode node, String bpNumer) {
        if (bpidmap.get(bpNumer) != null) {
            EAndBPNode n = new EAndBPNode(node.getId(), bpidmap.get(bpNumer), node.getNumber(), bpNumer);
            n = checkNode(n);
            return n;
        }
        return null;

    }

    /**
     * Makes the CS node for a non-leaf org with children CSTE, SIRPT, ADJT and EJET in that order,
     * skipping any whose process number is unknown. If CS itself is unknown, the whole subtree is
     * dropped.
     */
    private EAndBPNode buildCS(IDNumberTreeNode node) {
        if (bpidmap.get("CS") != null) {
            EAndBPNode n = new EAndBPNode(node.getId(), bpidmap.get("CS"), node.getNumber(), "CS");
            n = checkNode(n);
            n.addChild(buildNormal(node, "CSTE"));
            n.addChild(buildSIRpt(node));
            n.addChild(buildADJT(node));
            n.addChild(buildEJET(node));
            return n;
        }
        return null;
    }

    private EAndBPNode buildEJET(IDNumberTreeNode node) {
        if (bpidmap.get("EJET") != null) {
            EAndBPNode n = new EAndBPNode(node.getId(), bpidmap.get("EJET"), node.getNumber(), "EJET");
            n = checkNode(n);
            n.addChild(buildSEJE(node));
            n.addChild(buildNormal(node, "DEJE"));
            return n;
        }
        return null;
    }

    private EAndBPNode buildSEJE(IDNumberTreeNode node) {
        if (bpidmap.get("SEJE") != null) {
            EAndBPNode n = new EAndBPNode(node.getId(), bpidmap.get("SEJE"), node.getNumber(), "SEJE");
            n = checkNode(n);
            n.addChild(buildSEIC(node));
            n.addChild(buildNormal(node, "SEIT"));
            n.addChild(buildNormal(node, "SEOE"));
            n.addChild(buildNormal(node, "SECF"));
            n.addChild(buildSEOther(node));
            return n;
        }
        return null;
    }

    private EAndBPNode buildSEOther(IDNumberTreeNode node) {
        if (bpidmap.get("SEOther") != null) {
            EAndBPNode n = new EAndBPNode(node.getId(), bpidmap.get("SEOther"), node.getNumber(), "SEOther");
            n = checkNode(n);
            // One EOther node per child org, built from the child's id rather than this org's.
            for (IDNumberTreeNode c : node.getChildren()) {
                n.addChild(buildNormal(c, "EOther"));
            }
            return n;
        }
        return null;
    }

    private EAndBPNode buildSEIC(IDNumberTreeNode node) {

        if (bpidmap.get("SEIC") != null) {
            EAndBPNode n = new EAndBPNode(node.getId(), bpidmap.get("SEIC"), node.getNumber(), "SEIC");
            n = checkNode(n);
            for (IDNumberTreeNode c : node.getChildren()) {
                n.addChild(buildNormal(c, "EICA"));
            }
            return n;
        }
        return null;

    }

    private EAndBPNode buildADJT(IDNumberTreeNode node) {
        if (bpidmap.get("ADJT") != null) {
            EAndBPNode n = new EAndBPNode(node.getId(), bpidmap.get("ADJT"), node.getNumber(), "ADJT");
            n = checkNode(n);
            n.addChild(buildSADJ(node));
            n.addChild(buildNormal(node, "DADJ"));
            return n;
        }
        return null;

    }

    private EAndBPNode buildSADJ(IDNumberTreeNode node) {
        if (bpidmap.get("SADJ") != null) {
            EAndBPNode n = new EAndBPNode(node.getId(), bpidmap.get("SADJ"), node.getNumber(), "SADJ");
            n = checkNode(n);
            for (IDNumberTreeNode c : node.getChildren()) {
                n.addChild(buildNormal(c, "ADJ"));
            }
            return n;
        }
        return null;
    }

    /**
     * Recurses down the org tree: each child org becomes an IRpt node if it is a leaf, or a full
     * CS subtree otherwise, so the depth of the result follows the depth of the entity tree.
     */
    private EAndBPNode buildSIRpt(IDNumberTreeNode node) {
        if (bpidmap.get("SIRPT") != null) {
            EAndBPNode n = new EAndBPNode(node.getId(), bpidmap.get("SIRPT"), node.getNumber(), "SIRPT");
            n = checkNode(n);
            for (IDNumberTreeNode c : node.getChildren()) {
                EAndBPNode cn;
                if (c.isLeaf()) {
                    cn = buildNormal(c, "IRpt");
                } else {
                    cn = buildCS(c);
                }
                n.addChild(cn);
            }
            return n;
        }
        return null;

    }


    /**
     * Returns the node already registered under the same key, or registers this one.
     */
    private EAndBPNode checkNode(EAndBPNode n) {
        String key = n.getKey();
        // Example: a second CS node for the same org yields the first object, and the caller then
        // adds its children to that registered node.
        if (result.get(key) != null) {
            n = result.get(key);
        } else {
            result.put(key, n);
        }
        return n;
    }

    public static void main(String[] args) {
        // Manual entry point: loads from cache the entity members of one fixed model with
        // isexchangerate equal to 0 and that model's process members, then builds the tree and
        // discards it.
        Map<Object, DynamicObject> org = BusinessDataServiceHelper.loadFromCache("bcm_entitymembertree", "id", new QFilter[]{new QFilter("model", "=", 874565316880041984L).and("isexchangerate", "=", 0)});
        Map<Object, DynamicObject> bp = BusinessDataServiceHelper.loadFromCache("bcm_processmembertree", "id,number", new QFilter[]{new QFilter("model", "=", 874565316880041984L)});
        EAndBPTreeBulider b = new EAndBPTreeBulider(Arrays.asList(org.values().toArray(new DynamicObject[0])), Arrays.asList(bp.values().toArray(new DynamicObject[0])), 874565316880041984L);
        b.getTree();

    }
}
