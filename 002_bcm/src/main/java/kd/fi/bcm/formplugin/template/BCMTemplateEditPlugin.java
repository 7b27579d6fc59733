/*
 * Adds fields specific to this module on top of TemplateEditPlugin. It limits the permission-class
 * selector to the current model and copies save-by-dimension, auto-calculate,
 * supplementary-account and reclassification settings between the form and the TemplateModel in
 * both directions; both copies are skipped when isEPM is true. It also hides fields for merge
 * workpapers, or the description when the parent form is bcm_templatelist.
 */
package kd.fi.bcm.formplugin.template;

import java.util.EventObject;

import kd.bos.form.field.BasedataEdit;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.enums.TemplateCatalogEnum;

public class BCMTemplateEditPlugin extends  TemplateEditPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The permission-class selector is limited by the KEY_MODEL_ID parameter passed by the
        // opener.
        PermClassEntityHelper.setPermClassFilter((BasedataEdit) this.getControl("permclass"), this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));

    }

    @Override
    protected void diffBackCommonPart(TemplateModel template, boolean isNew) {
        if (isEPM()) {
            return;
        }
        template.setSaveByDim((Boolean) getValueOnModel("issavebydim"));
        template.setAutoCalculate((Boolean) getValueOnModel("isautocalculate"));
        // 是否允许增加补充科目
        template.setAllowaddic((Boolean)getValueOnModel("isallowaddic"));
        if(isNew) {
            // 科目重分类，新增时默认6
            template.setAccountreclass("6");
            // 是否需要校验提交状态，新增时默认否
            template.setIsCheckStatus(false);
            // 是否启用默认授权，新增时默认是
            template.setIsDefaultHasAuth(true);
        } else {
            template.setAccountreclass((String)getValueOnModel("accountreclass"));
            template.setIsCheckStatus((Boolean)getValueOnModel("ischeckstatus"));
            template.setIsDefaultHasAuth((Boolean)getValueOnModel("isdefaulthasauth"));
        }
    }

    @Override
    protected void diffBackWebPage(TemplateModel template) {
        if (isEPM()) {
            return;
        }
        setValueOnModel("issavebydim", template.isSaveByDim());
        setValueOnModel("isautocalculate", template.isAutoCalculate());
        setValueOnModel("isallowaddic", template.isAllowaddic());
        setValueOnModel("accountreclass", template.getAccountreclass());
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The merge-workpaper check comes first, so when the type matches, description stays
        // visible even if the parent form is bcm_templatelist.
        if(TemplateCatalogEnum.MERGE_WP.getNumber().equals(getFormCustomParam("templatetype"))){//合并底稿隐藏字段
            this.getView().setVisible(false,new String[]{"templatecatalog"});
            this.getView().setVisible(false,new String[]{"issavebydim"});
            this.getView().setVisible(false,new String[]{"isonlyread"});
            this.getView().setVisible(false,new String[]{"usage"});
            this.getView().setVisible(false,new String[]{"dataunit"});
        }else if("bcm_templatelist".equals(getPlugin().getView().getFormShowParameter().getParentFormId())){
            this.getView().setVisible(false,new String[]{"description"});
        }
    }
}
