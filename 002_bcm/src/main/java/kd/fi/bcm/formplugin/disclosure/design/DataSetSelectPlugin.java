/*
 * Dialog in which the user picks a dataset type and confirms with OK. The click handler checks the
 * model id and chapter id taken from the form's custom parameters, and the selected type, throwing
 * KDBizException for the first one missing. It then opens the dataset-creation form for that type
 * as a modal child. When that child closes, closedCallBack closes this dialog as well, so the two
 * pages finish together.
 */
package kd.fi.bcm.formplugin.disclosure.design;

import java.util.EventObject;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.fi.bcm.formplugin.AbstractBaseDMFormPlugin;

public class DataSetSelectPlugin extends AbstractBaseDMFormPlugin {

    private static final String btn_ok = "btnok";

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only the OK button is wired; click ignores every other control key.
        this.addClickListeners(btn_ok);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Any closed child form also closes this dialog, whatever the child returns.
        super.closedCallBack(closedCallBackEvent);
        this.getView().close();
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        if (btn_ok.equals(key)) {
            openPageAddChapterDataSet();
        }
    }

    public void openPageAddChapterDataSet() {
        // The custom parameter is cast to String, so a value of another type throws
        // ClassCastException.
        String modelId= (String)this.getFormCustomParam("DISC_MODEL_ID");
        // 校验 体系ID，数据集类型，数据集Id
        if(StringUtils.isEmpty(modelId)) {
            throw new KDBizException(ResManager.loadKDString("“体系”不能为空。", "DatasetSingleNewPlugin_14",
                    "fi-bcm-formplugin", new Object[0]));
        }
        // getStringValue turns null into "" and trims, so a blank selection fails the check below.
        String type=this.getStringValue("type");

        if(StringUtils.isEmpty(type)) {
            throw new KDBizException(ResManager.loadKDString("请选择“数据集类型”。", "DataSetSelectPlugin_0",
                    "fi-bcm-formplugin", new Object[0]));
        }
        Long chapterId=(Long) this.getFormCustomParam("chapterid");
        // A missing or zero chapter id is rejected; the Long is unboxed for the zero comparison
        // only after the null check.
        if(chapterId==null||chapterId==0) {throw new KDBizException(ResManager.loadKDString("“数据集ID”不能为空。",
                "DataSetSelectPlugin_1", "fi-bcm-formplugin",
                new Object[0]));}
        FormShowParameter fsp = new FormShowParameter();
        fsp.setParentPageId(this.getView().getPageId());
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        // Registering this plugin as the close callback is what triggers closedCallBack when the
        // new form closes.
        fsp.setCloseCallBack(new CloseCallBack(this, ""));

        fsp.setStatus(OperationStatus.ADDNEW);
        fsp.setCaption(ResManager.loadKDString("新增数据集", "DatasetListPlugin_3",
                "fi-bcm-formplugin", new Object[0]));
        // Types "1" and "2" open the single-value edit form and type "3" opens the multi-value
        // form.
        if("1".equals(type)||"2".equals(type)){
            fsp.setFormId("fidm_dataset_single_edit");
        }else if("3".equals(type)){
            fsp.setFormId("fidm_dataset_multivalue_n");
        }
        fsp.setCustomParam("KEY_MODEL_ID", ""+modelId);
        fsp.setCustomParam("type", type);
        fsp.setCustomParam("scope", "2");
        fsp.setCustomParam("chapterid",chapterId);
        this.getView().showForm(fsp);
    }

    /**
     * Reads a model field as trimmed text, returning "" for null.
     */
    private String getStringValue(String key) {
        Object value = this.getModel().getValue(key);
        return value == null ? "" : value.toString().trim();
    }
}
