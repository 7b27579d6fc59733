/*
 * Dialog for picking the year and period at which a conversion rule expires. The year and period
 * F7 lookups are filtered through EffectiveYearPeriodUtil. A previous selection passed in as the
 * "effective" parameter is restored when the form opens. Confirming sends a JSON reply to the
 * calling view and closes the dialog.
 */
package kd.fi.bcm.formplugin.convertscheme;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import java.util.EventObject;
import java.util.Map;
import java.util.Set;

import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.util.EffectiveYearPeriodUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 选择折算规则到期日期plugin
 */
public class ExpiredDatePlugin extends AbstractBaseFormPlugin {

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners("btn_cancel","btn_confirm");
		// Both F7 fields send their pre-selection through beforeF7Select below, and the casts
		// expect these controls to be basedata edits.
		BasedataEdit yearcol = (BasedataEdit) getControl("yearcol");
		yearcol.addBeforeF7SelectListener(this);
		BasedataEdit periodCol = (BasedataEdit) getControl("periodcol");
		periodCol.addBeforeF7SelectListener(this);
	}

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);
        String name = beforeF7SelectEvent.getProperty().getName();
        // The field name lets the helper tell the year lookup from the period lookup; it also gets
        // the model id, the model and the page cache.
        EffectiveYearPeriodUtil.beforeF7Select(beforeF7SelectEvent, this.getModelId(), name, this.getModel(), this.getPageCache());
    }
	
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if ("btn_confirm".equals(key)) {
            // The reply carries the display text, the caller's entryId echoed back unchanged, and
            // the effective data saved from the model.
            JSONObject obj = new JSONObject();
            obj.put("text", EffectiveYearPeriodUtil.buildPeriodTxt(getModel(), this.getModelId()));
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            obj.put("entryId", formShowParameter.getCustomParam("entryId"));
            obj.put("effective", EffectiveYearPeriodUtil.saveEffectiveInfo(getModel()));
            // The reply is sent as a JSON string, so the parent has to parse it.
            this.returnDataToParent(obj.toJSONString());
            this.getView().close();
        }
    }
    
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object data = formShowParameter.getCustomParam("effective");
        if (null != data) {
            String effective = String.valueOf(data);
            if (StringUtils.isNotBlank(effective)) {
                // The parameter must be JSON mapping string keys to sets of long ids. A null or
                // blank parameter skips the restore and leaves the new form as created.
                Map<String, Set<Long>> effectiveMap = JSON.parseObject(effective, new TypeReference<Map<String, Set<Long>>>() {}, new Feature[0]);
                if (effectiveMap != null) {
                    EffectiveYearPeriodUtil.loadEntitymember(getModel(), getPageCache(), effectiveMap);
                }
            }
        }
    }
    
}
