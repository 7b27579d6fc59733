/*
 * Lets the user reorder the logic entries of one business rule and writes the new order back. When
 * the form opens, it fills its entry grid from the Base64-serialized logic collection passed as
 * the custom parameter logics. On the OK button it loads the rule by the bizRuleId parameter,
 * copies each grid row's seq onto the rule entries with the same logic number, saves the rule and
 * closes the view.
 */
package kd.fi.bcm.formplugin.computing;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Button;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

public class BizRuleConfigLogicSortPlugin extends AbstractBaseFormPlugin {
    private static final String NUMBER = "number";
    private static final String NAME = "name";
    private static final String CONDITION = "condition";
    private static final String SCOPE = "scope";

    private static final String ENTRYENTITY = "entryentity";
    private static final String BTN_OK = "bar_ok";


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTN_OK);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        String paramStr = (String) this.getFormCustomParam("logics");
        DynamicObjectCollection logics = (DynamicObjectCollection) SerializationUtils.deSerializeFromBase64(paramStr);
        bulidEntry(logics, ENTRYENTITY);
    }

    private void bulidEntry(DynamicObjectCollection logics, String entryName) {
        IDataModel model = this.getModel();
        // Existing rows are cleared first so the grid holds exactly the passed logics. An empty
        // collection leaves the grid empty.
        model.deleteEntryData(entryName);
        if (!logics.isEmpty()) {
            // All rows are created in one call and then filled by index, so row i shows logic i.
            model.batchCreateNewEntryRow(entryName, logics.size());
            for (int i = 0; i < logics.size(); ++i) {
                DynamicObject logic = logics.get(i);
                model.setValue(NUMBER, logic.get("logic_number"), i);
                model.setValue(NAME, logic.get("logic_name"), i);
                model.setValue(CONDITION, logic.get("logic_condition_appear"), i);
                model.setValue(SCOPE, logic.get("logic_scope_appear"), i);
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Button btn = (Button) evt.getSource();
        String opkey = btn.getKey();
        if (BTN_OK.equals(opkey)) {
            // 更新entry的顺序到数据库里
            Long bizRuleId = (Long) getFormCustomParam("bizRuleId");
            DynamicObject rule = BusinessDataServiceHelper.loadSingle(bizRuleId, "bcm_bizruleentity");
            DynamicObjectCollection logics = this.getModel().getEntryEntity(ENTRYENTITY);
            DynamicObjectCollection entryentity = rule.getDynamicObjectCollection("entryentity");
            // Matching is by logic number, with a full pass over the rule's entries for each grid
            // row. Rule entries whose number appears in no row keep their old seq, and entries
            // that share a number all get the same seq.
            for (DynamicObject logic : logics) {
                entryentity.forEach(e -> {
                    if (e.getString("logic_number").equals(logic.getString(NUMBER))) {
                        e.set("seq", logic.get("seq"));

                    }
                });
            }
            SaveServiceHelper.save(new DynamicObject[]{rule});
            this.getView().close();

        }
    }
}
