/*
 * Runs the dialog that copies an integration scheme under a new number and name. On the OK button,
 * validate checks the input and stops at the first failed rule, showing a tip. If all rules pass,
 * IntegrationUtil.copy creates the new scheme, AttachmentHandle copies the source scheme's files
 * to the new id, the source scheme id is returned to the parent view, and the dialog closes. Any
 * other toolbar item just closes the dialog. The opener must pass Long custom parameters "scheme"
 * and "modelId".
 */
package kd.fi.bcm.formplugin.intergration.scheme;

import java.util.EventObject;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.integrationnew.util.IntegrationUtil;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.intergration.scheme.handle.AttachmentHandle;

/**
 * 集成平台-方案列表-自定义复制弹框
 */
public class ISSchemeCopyPlugin2 extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        IFormView view = this.getView();
        if ("btn_ok".equals(itemKey)) {
            if (validate()) {
                IDataModel model = this.getModel();
                FormShowParameter formShowParameter = view.getFormShowParameter();
                // The cast expects a Long; the copy takes this as its source.
                Long schemeId = (Long) formShowParameter.getCustomParam("scheme");
                try {
                    Long newSchmeId = IntegrationUtil.copy(schemeId, model.getValue("number"), model.getValue("name"));
                    // Attachments are copied only after the copy returns, because they need the
                    // new scheme id.
                    AttachmentHandle.copyFile2New(schemeId, newSchmeId, (String)model.getValue("number"));
                    view.returnDataToParent(schemeId);
                } catch (Exception e) {
                    // Any failure from the copy or the attachment step becomes a KDBizException
                    // carrying the first cause's message, limited by the 30 passed in. Throwing
                    // skips view.close(), so the dialog stays open.
                    throw new KDBizException(String.format(ResManager.loadKDString("内部错误：%s", "ISSchemeCopyPlugin2_0", "fi-bcm-formplugin"), ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30)));
                }
                view.close();
            }
        } else {
            view.close();
        }
    }

    /**
     * Rules are checked in a fixed order: number present, number format, name present, then number
     * unused in the model. Returns false at the first one that fails.
     */
    private boolean validate() {
        IFormView view = this.getView();
        FormShowParameter formShowParameter = view.getFormShowParameter();
        IDataModel model = this.getModel();
        DynamicObject dataEntity = model.getDataEntity(true);
        String number = dataEntity.getString("number");
        String name = dataEntity.getString("name");
        if (StringUtils.isEmpty(number)) {
            view.showTipNotification(ResManager.loadKDString("请输入“编码”。","ISSchemeCopyPlugin2_5","fi-bcm-formplugin"));
            return false;
        }
        // This runs after the empty check, so doNumberCheck never matches a null number.
        if(! this.doNumberCheck()){
            this.getView().showTipNotification(ResManager.loadKDString("编码不可包含数字，字母和下划线以外的字符，请修改后重试。", "ISSchemeCopyPlugin2_4","fi-bcm-formplugin"),5000);
            return false;
        }
        if (StringUtils.isEmpty(name)) {
            view.showTipNotification(ResManager.loadKDString("请输入“名称”。","ISSchemeCopyPlugin2_6","fi-bcm-formplugin"));
            return false;
        }
        Long modelId = (Long) formShowParameter.getCustomParam("modelId");
        // Uniqueness is checked only within the current model, so a number already used in another
        // model passes.
        boolean exists = QueryServiceHelper.exists("bcm_isscheme", QFilter.of("model = ? and number = ?", modelId, number).toArray());
        if (exists) {
            view.showTipNotification(ResManager.loadKDString("存在相同编码的方案, 修改编码后重试。", "ISSchemeCopyPlugin2_3", "fi-bcm-formplugin"),1500);
            return false;
        }
        return true;
    }
    private Boolean doNumberCheck(){
        String newNumber = (String) this.getModel().getValue("number");
        // Without UNICODE_CHARACTER_CLASS, \w covers only ASCII letters, digits and underscore,
        // and ^...$ forces the whole string to match. For example, "AB_01" passes and "AB-01"
        // fails.
        String regEx = "^\\w+$";
        Pattern pattern = Pattern.compile(regEx);
        Matcher matcher = pattern.matcher(newNumber);
        if(!matcher.matches()){
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }
}
