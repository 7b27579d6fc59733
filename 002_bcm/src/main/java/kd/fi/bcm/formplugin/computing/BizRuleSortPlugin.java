/*
 * Lets the user reorder the business rules linked to one allocation process member and saves that
 * order. afterCreateNewData reads the custom params processid and model and loads the matching
 * bcm_bizrulealloprocess rows sorted by execsort. It fills one grid row per link with rule fields
 * and the link row's id. Pressing bar_ok writes execsort 1 to n following the grid's current
 * order, returns "OK" to the parent and closes. Each move up or move down writes one log entry per
 * selected row.
 */
package kd.fi.bcm.formplugin.computing;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

public class BizRuleSortPlugin extends AbstractBaseFormPlugin {

    public static final String ENTRYENTITY = "entryentity";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Routes the confirm button to click, where the new order is saved.
        this.addClickListeners("bar_ok");

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // processid must be a decimal string and model a non-null Long, since the cast unboxes it.
        String processid = (String)this.getFormCustomParam("processid");
        long modelid = (long) this.getFormCustomParam("model");

        // Links to deleted rules are excluded, and only this model and process member are loaded.
        QFilter filter = new QFilter("bizrule.deletestatus",QCP.equals,false);
        filter.and("model",QCP.equals,modelid);
        filter.and("member",QCP.equals,Long.parseLong(processid));

        // Sorted by execsort, so the grid starts in the current execution order.
        DynamicObject[] result = BusinessDataServiceHelper.load("bcm_bizrulealloprocess","bizrule,execsort",filter.toArray(),"execsort");

        this.getModel().batchCreateNewEntryRow(ENTRYENTITY,result.length);
        for (int i = 0; i < result.length; i++) {
            this.getModel().setValue("number",result[i].get("bizrule.number"),i);
            this.getModel().setValue("name",result[i].get("bizrule.name"),i);
            this.getModel().setValue("runstatus",result[i].get("bizrule.runstatus"),i);
            this.getModel().setValue("status",result[i].get("bizrule.status"),i);
            // id holds the link row's id, not the rule's, and click uses it to reload that link
            // for saving.
            this.getModel().setValue("id",result[i].get("id"),i);
        }


    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if ("bar_ok".equals(key)) {

            DynamicObjectCollection stepColls = this.getModel().getEntryEntity(ENTRYENTITY);
            List<DynamicObject> updateList = new ArrayList<>(stepColls.size());

            // Grid position becomes execsort, counting from 1; e.g. moving the third of three rows
            // to the top gives it 1 and shifts the other two to 2 and 3.
            for (int i = 0; i < stepColls.size(); i++) {
                String alloprocessid = stepColls.get(i).getString("id");

                DynamicObject updateObject = BusinessDataServiceHelper.loadSingle(alloprocessid,"bcm_bizrulealloprocess");
                updateObject.set("execsort",i+1);
                updateList.add(updateObject);
            }

            // An empty grid skips the save, but the dialog still returns "OK" and closes.
            if (updateList.size() > 0) {
                SaveServiceHelper.update(updateList.toArray(new DynamicObject[0]));
            }

            this.getView().returnDataToParent("OK");
            this.getView().close();
        }

    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // Only the two move operations are logged.
        if ("moveentryup".equals(operateKey)) {
            this.writeOpLog(OpItemEnum.UP.getName());
        } else if ("moveentrydown".equals(operateKey)) {
            this.writeOpLog(OpItemEnum.DOWN.getName());
        }
    }


    private void writeOpLog(String opName) {
        // Reads the same model param, here as a Long.
        Long modelId = (Long)this.getView().getFormShowParameter().getCustomParam("model");
        EntryGrid entryGrid = this.getView().getControl(ENTRYENTITY);
        int[] entryIds = entryGrid.getSelectRows();
        DynamicObjectCollection entryentity = this.getModel().getEntryEntity(ENTRYENTITY);
        String number;
        String name;
        String log;
        DynamicObject dynamicObject;
        // Selected row indices index the entry collection directly; each yields text such as
        // number, space, name, comma, operation name and success status.
        for (int i : entryIds) {
            dynamicObject = entryentity.get(i);
            number = dynamicObject.getString("number");
            name = dynamicObject.getString("name");
            log = String.format("%s %s,%s%s", number, name, opName, ResultStatusEnum.SUCCESS.getName());
            OperationLogUtil.writeOperationLog(this.getView(), opName, log, modelId);
        }
    }
}
