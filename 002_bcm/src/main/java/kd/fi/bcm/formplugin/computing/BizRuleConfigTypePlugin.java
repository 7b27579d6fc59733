package kd.fi.bcm.formplugin.computing;

import java.util.EventObject;

import kd.bos.form.control.Control;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

/**
 * The rule type dialog (bcm_ruleconfigtype) of the rule list's new: OK hands the picked type back to the list
 * (BizRuleListPlugin reads it as BizRuleTypeEnum's type, CONFIG "2" or SCRIPT "1") and closes.
 */
public class BizRuleConfigTypePlugin extends AbstractBaseFormPlugin {

    private static final String RULE_TYPE = "ruletype";
    private static final String BTN_OK = "btnok";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTN_OK);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if (BTN_OK.equals(((Control) evt.getSource()).getKey())) {
            getView().returnDataToParent(getModel().getValue(RULE_TYPE));
            getView().close();
        }
    }
}
