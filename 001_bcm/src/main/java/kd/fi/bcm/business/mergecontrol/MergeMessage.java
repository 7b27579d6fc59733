/*
 * Lists the user-facing results of merge-control operations, each pairing a code with localized
 * text loaded through MultiLangEnumBridge from a key in the "fi-bcm-business" resource. Most texts
 * are format patterns with one %s placeholder for the organization being skipped or failing.
 * PARENT_HASSUBMIT takes two positional arguments, and the flow-state and no-data entries take
 * none. getText returns the raw pattern, so callers fill placeholders themselves.
 */
package kd.fi.bcm.business.mergecontrol;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

public enum MergeMessage {
	
	EMPTY_DATA("", new MultiLangEnumBridge("无可处理的数据。", "MergeMessage_0", "fi-bcm-business")),
	NONE_PERM("", new MultiLangEnumBridge("%s跳过处理：无该组织操作权限", "MergeMessage_1", "fi-bcm-business")),
	HAS_ARCHIVE("", new MultiLangEnumBridge("%s跳过处理：组织已归档", "MergeMessage_2", "fi-bcm-business")),
	HAS_SUBMIT("", new MultiLangEnumBridge("%s跳过处理：默认币流程已提交", "MergeMessage_3", "fi-bcm-business")),
	NOT_CALC("", new MultiLangEnumBridge("%s跳过处理：计算未完成", "MergeMessage_4", "fi-bcm-business")),
	NOT_SETTLE("", new MultiLangEnumBridge("%s跳过处理：总账未结账", "MergeMessage_5", "fi-bcm-business")),
	MUST_HIGN("", new MultiLangEnumBridge("%s跳过处理：请求的审批环节必须高于已审批环节", "MergeMessage_6", "fi-bcm-business")),
	CANT_HIGN("", new MultiLangEnumBridge("%s跳过处理：请求的审批环节不能高于下级审批环节", "MergeMessage_7", "fi-bcm-business")),
	/**
	 * Resource keys need not follow declaration order, but each must stay unique because it
	 * selects the translated text.
	 */
	CANT_LOW("", new MultiLangEnumBridge("%s跳过处理：请求的审批环节不能低于上级审批环节", "MergeMessage_17", "fi-bcm-business")),
	HAS_PCCOMMIT("", new MultiLangEnumBridge("%s跳过处理：折算币已提交", "MergeMessage_8", "fi-bcm-business")),
	HAS_PROCESSING("", new MultiLangEnumBridge("%s跳过处理：流程状态为处理中", "MergeMessage_9", "fi-bcm-business")),
	NOT_CONVERT("", new MultiLangEnumBridge("%s跳过处理：折算未完成", "MergeMessage_10", "fi-bcm-business")),
	NOT_SUBMIT("", new MultiLangEnumBridge("%s跳过处理：默认币流程未提交", "MergeMessage_11", "fi-bcm-business")),
	NOT_ARCHIVE("", new MultiLangEnumBridge("%s跳过处理：组织未归档", "MergeMessage_12", "fi-bcm-business")),
	NONE_TASK("", new MultiLangEnumBridge("%s跳过处理：无可处理的流程任务", "MergeMessage_13", "fi-bcm-business")),
	ONLY_ONE("", new MultiLangEnumBridge("处理失败：非明细组织只能选一条。", "MergeMessage_14", "fi-bcm-business")),
	SKIP_SUBMIT("", new MultiLangEnumBridge("处理失败：所属组织默认币流程未提交，所有数据不做处理。", "MergeMessage_15", "fi-bcm-business")),
	SKIP_ARCHIVE("", new MultiLangEnumBridge("处理失败：所属组织默认币流程未归档，所有数据不做处理。", "MergeMessage_16", "fi-bcm-business")),
	/**
	 * Uses %1$s and %2$s, so the first argument is the organization being rejected and the second
	 * its parent.
	 */
	PARENT_HASSUBMIT("", new MultiLangEnumBridge("处理失败：%1$s:上级组织%2$s默认币流程已提交，不可打回。", "MergeMessage_18", "fi-bcm-business")),

	TIP_SCHEMA("", new MultiLangEnumBridge("切换到视图[%s]", "MergeMessage_20", "fi-bcm-business")),
	
	/**
	 * Plain labels without placeholders, used as flow-state names.
	 */
	FLOW_PENDING("", new MultiLangEnumBridge("待处理", "MergeMessage_21", "fi-bcm-business")),
	FLOW_UNDONE("", new MultiLangEnumBridge("处理中", "MergeMessage_22", "fi-bcm-business")),
	FLOW_SUBMIT("", new MultiLangEnumBridge("已提交", "MergeMessage_23", "fi-bcm-business")),

	NOT_CHECKUP("", new MultiLangEnumBridge("%s处理失败：勾稽检查不通过。", "MergeMessage_24", "fi-bcm-business")),
	NONE_STEP("", new MultiLangEnumBridge("处理失败：审批环节不存在", "MergeMessage_25", "fi-bcm-business")),
	HAS_PCNOTCOMMIT("", new MultiLangEnumBridge("%s跳过处理：下级组织折算币流程未提交", "MergeMessage_26", "fi-bcm-business"))
	;
		
	private final String code;
	private final MultiLangEnumBridge bridge;
	
	MergeMessage(String code, MultiLangEnumBridge bridge) {
		this.code = code;
		this.bridge = bridge;
	}

	public String getCode() {
		return this.code;
	}
	
	/**
	 * Returns the pattern as loaded, placeholders unfilled, e.g.
	 * String.format(NONE_PERM.getText(), orgName) gives the finished message.
	 */
	public String getText() {
		return this.bridge.loadKDString();
	}
	
	
}
