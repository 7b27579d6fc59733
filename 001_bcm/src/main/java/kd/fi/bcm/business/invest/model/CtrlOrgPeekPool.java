/*
 * Collects the candidate merge organizations under one control organization, each with a peek
 * flag, and picks one of them. CtrlHoldingCompanyScheme fills it with addMergeOrgNode, which
 * registers each number as not peeked, and then overrides flags with setMergeIsPeek.
 * findLegitimacyMergeOrg ranks the candidates afterwards.
 */
package kd.fi.bcm.business.invest.model;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 控制单位对应的合并单位池，包含判定合法性功能
 */
public class CtrlOrgPeekPool {
    // region 静态常量
    /**
     * 降序排列，历史的数据排在末尾
     */
    private final static Comparator<MergeOrgNode> createDateComparator = Comparator.comparing(MergeOrgNode::getCreatedate).reversed();
    /**
     * 空的合并单位池
     */
    private static final CtrlOrgPeekPool emptyCtrlOrgPeekPool = CtrlOrgPeekPool.getInstance();
    // endregion

    // region 字段定义
    private final Map<String, Boolean> num2peekMap = new HashMap<>(16);
    /**
     * Created on first use; it may hold the same number twice while the flag map holds one entry
     * per number.
     */
    private List<MergeOrgNode> mergeOrgNodeList;
    // endregion

    /**
     * 创建新实例
     *
     * @return {@link CtrlOrgPeekPool}
     */
    public static CtrlOrgPeekPool getInstance() {
        return new CtrlOrgPeekPool();
    }

    // region getter/setter/addter
    public void setMergeIsPeek(String mergeNum, Boolean isPeek) {
        getNum2peekMap().put(mergeNum, isPeek);
    }

    public boolean containMergeNum(String mergeNum) {
        return getNum2peekMap().containsKey(mergeNum);
    }

    public void addMergeOrgNode(DynamicObject mergeOrg) {
        // Each added node starts unpeeked, so only the later settings pass can turn its flag on.
        this.setMergeIsPeek(mergeOrg.getString("number"), false);
        getMergeOrgNodeList().add(new MergeOrgNode(mergeOrg.getString("number"), mergeOrg.getInt("level"), mergeOrg.getDate("createtime")));
    }

    // endregion

    /**
     * 获取合并单位编码到查看配置的映射
     *
     * @return {@link Map}<{@link String}, {@link Boolean}>
     */
    public Map<String, Boolean> getNum2peekMap() {
        return num2peekMap;
    }

    private List<MergeOrgNode> getMergeOrgNodeList() {
        if (this.mergeOrgNodeList == null) {
            this.mergeOrgNodeList = new ArrayList<>(3);
        }
        return this.mergeOrgNodeList;
    }

    // region 判定合法性功能
    public String findLegitimacyMergeOrg(Boolean totalscore) {
        // A single candidate is returned whatever its flag; at least one node is expected, since
        // the final get(0) needs an element.
        if (getMergeOrgNodeList().size() == 1) {
            // 只有一个合并单位时直接返回
            return getMergeOrgNodeList().get(0).getNumber();
        }
        // Keeps only candidates flagged true; numbers without a flag count as false.
        List<MergeOrgNode> openPeekMergeNode = getMergeOrgNodeList()
                .stream().filter(p -> num2peekMap.getOrDefault(p.getNumber(), false)).collect(Collectors.toList());
        // 优先使用开启查看配置的节点
        if (openPeekMergeNode.isEmpty()) {
            //如果都没有则用全部节点
            openPeekMergeNode.addAll(getMergeOrgNodeList());
        }

        // 合并有两种比较，层级和按创建时间比较
        if (totalscore) {
            // Lowest level wins, and ties go to the newest creation time; for example, levels 3
            // and 2 give the level-2 node, and two level-2 nodes give the later-created one.
            Comparator<MergeOrgNode> levelComparator = Comparator.comparing(MergeOrgNode::getLevel);
            // 先比较层级在比较创建日期（层级相等时）
            openPeekMergeNode.sort(levelComparator.thenComparing(createDateComparator));
        } else {
            // The reversed comparator puts the newest creation time first.
            openPeekMergeNode.sort(createDateComparator);
        }
        return openPeekMergeNode.get(0).getNumber();
    }
    // endregion
}
