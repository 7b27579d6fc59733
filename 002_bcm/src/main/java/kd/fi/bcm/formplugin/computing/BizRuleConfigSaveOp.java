/*
 * Before the save transaction, rebuilds each rule's script from its header fields and its logic
 * rows. The same text goes to both content and debug, so both follow the rows being saved.
 */
package kd.fi.bcm.formplugin.computing;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;

/**
 * 配置规则保存：规则的 content 与 debug 由其逻辑行生成（注释头，再逐行 logic_js），
 * 与 BizRuleImportHelper 导入配置规则时所生成的相同
 */
public class BizRuleConfigSaveOp extends AbstractOperationServicePlugIn {
    /**
     * The platform line separator, so the script's line breaks follow the server's operating
     * system.
     */
    private static final String lineSp = System.lineSeparator();

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        for (DynamicObject bizRule : e.getDataEntities()) {
            StringBuilder sb = new StringBuilder();
            // The header is a block comment of four labelled lines; StringBuilder appends a null
            // field as the text "null".
            sb.append("/**").append(lineSp).append(" * ").append(ResManager.loadKDString("配置规则编码 ", "BizRuleConfigSaveOp_0", "fi-bcm-opplugin", new Object[0])).append(bizRule.getString("number"));
            sb.append(lineSp).append(" * ").append(ResManager.loadKDString("配置规则名称 ", "BizRuleConfigSaveOp_1", "fi-bcm-opplugin", new Object[0])).append(bizRule.getString("name"));
            sb.append(lineSp).append(" * ").append(ResManager.loadKDString("分配过程 ", "BizRuleConfigSaveOp_2", "fi-bcm-opplugin", new Object[0])).append(bizRule.getString("alloprocessname"));
            sb.append(lineSp).append(" * ").append(ResManager.loadKDString("说明 ", "BizRuleConfigSaveOp_3", "fi-bcm-opplugin", new Object[0])).append(bizRule.getString("description")).append(lineSp).append(" */").append(lineSp).append(lineSp);
            // Each row's logic_js follows in row order, with a blank line after it; a rule with no
            // rows gets only the header.
            for (DynamicObject lg : bizRule.getDynamicObjectCollection("entryentity")) {
                sb.append(lg.get("logic_js")).append(lineSp).append(lineSp);
            }
            String script = sb.toString();
            bizRule.set("content", script);
            bizRule.set("debug", script);
        }
    }
}
