/*
 * Holds the options for one merge calculation: int option codes, a flag limiting processing to
 * confirmed data, and a list of rule catalog ids. Every int option starts at 1, which in each
 * constant group below is the skip or self-only choice. In each group 2 is the execute, re-execute
 * or include-children choice, and the PC rule group alone adds 3. Setters store values without
 * checking them against any group.
 */
package kd.fi.bcm.business.mergecontrol;

import java.io.Serializable;
import java.util.List;

/**
 * 合并计算条件
 *
 */
public class MergeCondition implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * 校验->勾稽检查
	 */
	public static final int CHKCHECK_ONLY_SELF = 1;
	/**
	 * The groups reuse the values 1 and 2, so a field's code only means something against the
	 * group intended for it. Nothing in this class ties a field to a group or rejects other
	 * numbers.
	 */
	public static final int CHKCHECK_SELF_AND_CHILD = 2;

	/**
	 * 校验->归属组织关联公式
	 */
	public static final int RULE_SKIP_EXEC_ON_EC = 1;
	public static final int RULE_RE_EXEC_ON_EC = 2;

	public static final int RULE_SKIP_EXEC_ON_PC = 1;
	public static final int RULE_RE_EXEC_ON_PC = 2;
	/**
	 * The only third option in any group. No other group defines a code 3.
	 */
	public static final int RULE_SKIP_COMPLETE_EXEC_ON_PC = 3;
	

	/**
	 * 合并->抵消计算规则
	 */
	public static final int MERGE_SKIP_COMPLETE_EXEC = 1;
	public static final int MERGE_FORCE_EXEC = 2;

	/**
	 * 合并->内部往来核对
	 */
	public static final int INTERCHECK_SKIP_EXEC = 1;
	public static final int INTERCHECK_EXEC = 2;

	/**
	 * 合并->单位OI、投资抵消
	 */
	public static final int INVELIM_SKIP_EXEC = 1;
	public static final int INVELIM_RE_EXEC = 2;

	/**
	 * 合并->公共底稿
	 */
	public static final int COMMONPAPERADJUST_SKIP_EXEC = 1;
	public static final int COMMONPAPERADJUST_RE_EXEC = 2;
	
	/**
	 * 合并->内部往来
	 */
	public static final int INTRELIM_SKIP_EXEC = 1;
	public static final int INTRELIM_RE_EXEC = 2;
	/**
	 * 未审批下级合并数据,上级合并数据正式调整后再处理未审批项
	 */
	private int mergeCondition = 1;

	/**
	 * Like every int option here, it starts at 1, the lowest code of its group.
	 */
	private int checkCondition = 1;

	private int ecRuleCondition = 1;

	private int pcRuleCondition = 1;
	
	private int interCheckCondition = 1;
	/**
	 * 单位OI、投资抵消处理基准
	 */
	private int invElimCondition = 1;


	/**
	 * 公共底稿调整条件
	 */
	private int commonPaperAdjustCondition = 1;
	/**
	 * 处理范围：true-只上级已审批数据；false-对所有数据处理
	 */
	private boolean isConfirmed = true;

	/**
	 * 抵消计算取数的规则目录
	 */
	private List<Long> ruleCatalogs;
	
	
	/**
	 * 内部往来处理基准
	 */
	private int intrElimCondition = 1;

	

	public int getInvElimCondition() {
		return invElimCondition;
	}

	public void setInvElimCondition(int invElimCondition) {
		this.invElimCondition = invElimCondition;
	}

	public int getCheckCondition() {
		return checkCondition;
	}

	public void setCheckCondition(int checkCondition) {
		this.checkCondition = checkCondition;
	}

	public int getEcRuleCondition() {
		return ecRuleCondition;
	}

	public void setEcRuleCondition(int eC_RuleCondition) {
		this.ecRuleCondition = eC_RuleCondition;
	}

	public int getPcRuleCondition() {
		return pcRuleCondition;
	}

	public void setPcRuleCondition(int pC_RuleCondition) {
		this.pcRuleCondition = pC_RuleCondition;
	}

	public int getInterCheckCondition() {
		return interCheckCondition;
	}

	public void setInterCheckCondition(int interCheckCondition) {
		this.interCheckCondition = interCheckCondition;
	}

	public boolean isConfirmed() {
		return isConfirmed;
	}

	public void setConfirmed(boolean isConfirmed) {
		this.isConfirmed = isConfirmed;
	}

	public int getMergeCondition() {
		return mergeCondition;
	}

	public void setMergeCondition(int mergeCondition) {
		this.mergeCondition = mergeCondition;
	}

	public List<Long> getRuleCatalogs() {
		return ruleCatalogs;
	}

	/**
	 * Stores the caller's list itself, not a copy, so later changes to that list show through the
	 * getter. The field stays null until this is called.
	 */
	public void setRuleCatalogs(List<Long> ruleCatalogs) {
		this.ruleCatalogs = ruleCatalogs;
	}

	public int getCommonPaperAdjustCondition() {
		return commonPaperAdjustCondition;
	}

	public void setCommonPaperAdjustCondition(int commonPaperAdjustCondition) {
		this.commonPaperAdjustCondition = commonPaperAdjustCondition;
	}

	public int getIntrElimCondition() {
		return intrElimCondition;
	}

	public void setIntrElimCondition(int intrElimCondition) {
		this.intrElimCondition = intrElimCondition;
	}
	
	

}
