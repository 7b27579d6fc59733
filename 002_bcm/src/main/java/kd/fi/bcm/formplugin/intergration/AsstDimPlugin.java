/*
 * Fills the "entryentity" grid with one row per entry of a static map, once the form's new data is
 * created. OK returns the grid's current row to the parent as a whole DynamicObject and then
 * closes the view. The map holds a single entry, keyed "period" with a localized label, so the
 * grid shows exactly one row.
 */
package kd.fi.bcm.formplugin.intergration;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

public class AsstDimPlugin extends AbstractBaseFormPlugin {

    /**
     * Shared by every instance and filled once by the static block; each entry becomes one grid
     * row.
     */
    private static final Map<String, String> ACCOUONT_DIM = new HashMap<String, String>(10);
    static {
        ACCOUONT_DIM.put("period", ResManager.loadKDString("期间", "AccountDimPlugin_1", "fi-bcm-formplugin"));
    }
    public static final String ENTRYENTITY = "entryentity";

    @Override
    public void initialize() {
        super.initialize();
        addClickListeners("btn_ok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        bulidEntry();
    }

    private void bulidEntry() {
        IDataModel model = getModel();
        // Exactly as many rows are created as the map holds, and rows[index] pairs each new row
        // with the map entry at the same position in iteration order.
        int[] rows = model.batchCreateNewEntryRow(ENTRYENTITY, ACCOUONT_DIM.size());
        int index = 0;
        for (Map.Entry<String, String> entry : ACCOUONT_DIM.entrySet()) {
            int rowNum = rows[index];
            // The map key goes into "name" and the localized text into "number".
            model.setValue("name", entry.getKey(), rowNum);
            model.setValue("number", entry.getValue(), rowNum);
            index++;
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control)evt.getSource()).getKey();
        // The current row is read for every click but used only for btn_ok.
        int row = getModel().getEntryCurrentRowIndex(ENTRYENTITY);
        if ("btn_ok".equals(key)) {
            DynamicObject selectedRow = getModel().getEntryRowEntity(ENTRYENTITY, row);
            getView().returnDataToParent(selectedRow);
            getView().close();
        }
    }

}
