/*
 * Form plugin for investment change types: a new record takes its model from the parent view, and
 * a save click in edit state is checked against stored data. The save check reads the stored
 * record by number within the model. If its change value is not "0", differs from the entered
 * value, and entity member tree rows cite the number as a business change type, it reports an
 * error, restores the old value and cancels the save.
 */
package kd.fi.bcm.formplugin.invest;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

/**
 * Description:投资业务变动类型
 */
public class InvChangeTypePlugin extends AbstractBaseFormPlugin {

    private static final String BTN_SAVE = "bar_save";

    public static final String NUMBER = "number";
    public static final String CHANGE = "change";
    public static final String NOCHANGE = "0";

    public static final String BCM_INVCHANGETYPE = "bcm_invchangetype";
    public static final String NAME = "name";


    @Override
    public void afterCreateNewData(EventObject e) {
        // The model id comes from the parent view's "model" custom parameter, so this form is
        // expected to be opened from a view that passes it.
        Object modelid = getView().getParentView().getFormShowParameter().getCustomParam("model");
        this.getModel().setValue("model", modelid);
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {

        // 编辑态才可以保存
        if (!isEditStatus())
            return;

        if (BTN_SAVE.equals(evt.getItemKey())) {
            String number = (String) this.getModel().getValue(NUMBER);
            String change = (String) this.getModel().getValue(CHANGE);

            QFilter modelFilter = new QFilter("model", "=", getModelId());
            QFilter invtypeFilter = new QFilter("number", "=", number);
            // Looks up the saved record with the same number in the current model; the entered
            // values are compared against it below.
            DynamicObject invchangetype = QueryServiceHelper.queryOne(BCM_INVCHANGETYPE, "id,name,change", new QFilter[]{modelFilter, invtypeFilter});

            if (null == invchangetype) // 新增投资业务变动类型，不存在引用
                return;

            // 原数据
            String oldChange = (String) invchangetype.get(CHANGE);

            // Matches entity member tree rows in the same model whose business change type equals
            // this number.
            QFBuilder qfBuilder = new QFBuilder("bizchangerds.changetype", "=", number);
            qfBuilder.and(modelFilter);
            // 原数据为不合并状态，改动为任意合并状态，不做校验
            // 原数据改动相同不做校验
            // 修改为其他合并状态时进行校验
            if (!NOCHANGE.equals(oldChange) && !change.equals(oldChange) && QueryServiceHelper.exists("bcm_entitymembertree", qfBuilder.toArray())) {
                String msg = ResManager.loadKDString("已被维度管理业务变动类型引用，不允许修改合并范围变动方式。", "InvChangeTypePlugin_0", "fi-bcm-formplugin");
                getView().showErrorNotification(msg);
                // 还原
                this.getModel().setValue(CHANGE, oldChange);
                evt.setCancel(true);
            }

        }

    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this listener on the tbmain toolbar, beforeItemClick would never see the
        // bar_save click.
        this.addItemClickListeners("tbmain");
    }
}
