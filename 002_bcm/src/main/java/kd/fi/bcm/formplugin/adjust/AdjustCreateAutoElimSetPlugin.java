/*
 * Dialog that collects options for batch creation and returns them to the parent form. When the
 * data is created it fills the model from the custom parameter and looks up the selected
 * organization. For a leaf organization it hides the elimination options and clears them. On
 * "btnok" it requires at least one business type and at least one entry type, then returns an
 * AdjustBatchCreateParam and closes.
 */
package kd.fi.bcm.formplugin.adjust;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.fi.bcm.business.adjust.model.AdjustBatchCreateParam;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.BlackListUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

/**
 * 生成业务数据 界面
 */
public class AdjustCreateAutoElimSetPlugin extends AbstractBaseFormPlugin {

    @Override
    public void initialize() {
        super.initialize();
        // When BlackListUtils reports the "CMRpt" feature, these two checkboxes are hidden.
        if (BlackListUtils.hasFeatureInCm("CMRpt")) {
            getView().setVisible(false, "iscommonpaperselected", "isinvsheetpaperselected");
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.getModel().setValue("model", this.getFormCustomParam("model"));
        // The selected node id arrives as a string and is looked up among the entity members of
        // the current model.
        Long selectNodeId = LongUtil.toLong((String) this.getFormCustomParam("selectNodeId"));
        IDNumberTreeNode org = MemberReader.findEntityMemberById(MemberReader.findModelNumberById(this.getModelId()), selectNodeId);
        // For a leaf organization the hidden options are also set to false, so their earlier
        // values cannot reach the returned parameter.
        if (org.isLeaf()) {
            this.getView().setVisible(false, new String[]{"radiofield1", "createelim", "isinvsheetpaperselected"});
            this.getModel().setValue("createelim", Boolean.valueOf(false));
            this.getModel().setValue("isinvsheetpaperselected", Boolean.valueOf(false));
        }

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String btnKey = ((Control) evt.getSource()).getKey();
        if ("btnok".equals(btnKey)) {
            AdjustBatchCreateParam dataCreateParam = new AdjustBatchCreateParam();
            // The orgscope value is read as text and parsed into an int scope.
            dataCreateParam.setScope(Integer.parseInt(getModel().getValue("orgscope").toString()));
            dataCreateParam.setCreateAdjust((Boolean) this.getValue("createadjust"));
            dataCreateParam.setCreateElim((Boolean) this.getValue("createelim"));
            // If neither type is chosen, a tip is shown and the dialog stays open.
            if (!dataCreateParam.isCreateElim() && !dataCreateParam.isCreateAdjust()) {
                this.getView().showTipNotification(ResManager.loadKDString("业务类型不能为空。", "AdjustCreateAutoElimSetPlugin_0", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            dataCreateParam.setCommonPaperSelected((Boolean) this.getValue("iscommonpaperselected"));
            dataCreateParam.setInvestTempSelected((Boolean) this.getValue("isinvesttempselected"));
            dataCreateParam.setInvSheetPaperSelected((Boolean) this.getValue("isinvsheetpaperselected"));
            // For a leaf organization isinvsheetpaperselected was forced to false, so one of the
            // other two checkboxes must be checked to pass this test.
            if (!dataCreateParam.isCommonPaperSelected() && !dataCreateParam.isInvestTempSelected() && !dataCreateParam.isInvSheetPaperSelected()) {
                this.getView().showTipNotification(ResManager.loadKDString("分录类型不能为空。", "AdjustCreateAutoElimSetPlugin_1", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            // The parent receives the populated parameter object, and the dialog then closes.
            getView().returnDataToParent(dataCreateParam);
            getView().close();
        }
    }
}
