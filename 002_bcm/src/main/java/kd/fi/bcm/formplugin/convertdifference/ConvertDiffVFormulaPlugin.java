/*
 * Adds a required currency combo to the formula member panel; its two values, CvtBefore and
 * CvtAfter, pick the currency side of a conversion-difference formula. addFieldToMemberpanel
 * places the combo on the panel. dealmembValues fills it from the incoming member map and sets
 * field visibility from the account. propertyChanged keeps the audit-trail member and field
 * visibility in step with user edits. addFormulaParam then writes the chosen value into the
 * formula text. The key cvtdiffcurrency is shared by the panel field, the combo, the model value
 * and the visibility calls.
 */
package kd.fi.bcm.formplugin.convertdifference;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.ComboItem;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FieldsetPanelAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.common.SysMembConstant;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.intergration.formula.VFormulaPlugin;
import kd.fi.bcm.formplugin.intergration.formula.validate.FormulaTicketer;

/**
 * 折算差额 ，维度增加 币别,折算前枚举：CvtBefore，折算后枚举：CvtAfter
 */
public class ConvertDiffVFormulaPlugin extends VFormulaPlugin {
    /**
     * The same key names the panel field, its combo, the model value and the visibility toggle,
     * and propertyChanged matches edits against it, so all of these must stay identical.
     */
    private String cvtdiffcurrency = "cvtdiffcurrency";
    /**
     * These combo item values are written verbatim after "C." in the formula, and CvtBefore also
     * selects the ATTotal audit-trail member.
     */
    private String CvtBefore ="CvtBefore";
    private String CvtAfter="CvtAfter";
    
    @Override
    public void addFieldToMemberpanel(FieldsetPanelAp fieldsetpanelap, Style style) {
        FieldAp f7Field = new FieldAp();
        f7Field.setName(new LocaleString(ResManager.loadKDString("币别", "ConvertDiffVFormulaPlugin_0", "fi-bcm-formplugin", new Object[0])));
        f7Field.setKey(cvtdiffcurrency);
        f7Field.setFieldId(cvtdiffcurrency);
        f7Field.setFieldTextAlign("center");
        f7Field.setTextAlign("right");
        f7Field.setAlignSelf("center");
        f7Field.setStyle(style);
        f7Field.setLabelDirection("h");
        ComboField comboField = new ComboField();
        comboField.setKey(cvtdiffcurrency);
        List<ComboItem> comboItems = Lists.newArrayList();
        // The stored values are the CvtBefore and CvtAfter strings, not the captions, so the model
        // and the formula see those strings.
        ComboItem item1 = new ComboItem(1,new LocaleString(ResManager.loadKDString("折算前币别", "ConvertDiffVFormulaPlugin_1", "fi-bcm-formplugin", new Object[0])), CvtBefore);
        ComboItem item2 = new ComboItem(2,new LocaleString(ResManager.loadKDString("折算后币别", "ConvertDiffVFormulaPlugin_2", "fi-bcm-formplugin", new Object[0])), CvtAfter);
        comboItems.add(item1);
        comboItems.add(item2);
        comboField.setItems(comboItems);
        // The combo is required and fires update events, so each change reaches propertyChanged.
        comboField.setMustInput(true);
        f7Field.setField((Field) comboField);
        f7Field.setFireUpdEvt(true);
        fieldsetpanelap.getItems().add(f7Field);
    }
    
    @Override
    public void onGetControl(OnGetControlArgs e) {
    	super.onGetControl(e);
    }
    
    @Override
    public void dealmembValues(Map<String, String> membValues) {
        //根据科目成员控制各维度字段的显隐
        String accountNum =membValues.get(SysDimensionEnum.Account.getShortnumber());
        setVisible(accountNum);
        // Member map entries are keyed by dimension short number.
        String cvtcy =membValues.get(SysDimensionEnum.Currency.getShortnumber());
        //审计追踪维度为折算差额时，币别默认取折算后币别
        if("TraDif".equals(membValues.get(SysDimensionEnum.AuditTrail.getShortnumber()))) {
            // Clearing the value here makes the next line fall back to CvtAfter, whatever currency
            // arrived in the map.
            cvtcy = null;
        }
        // The combo falls back to CvtAfter whenever no currency is available; for example, a map
        // without a currency entry sets it to CvtAfter.
        getModel().setValue(cvtdiffcurrency,cvtcy != null ? cvtcy : CvtAfter);
        //这里移除默认设值的币别，需要放到公式中处理
        membValues.remove(SysDimensionEnum.Currency.getShortnumber());
    }

    @Override
    public void addFormulaParam(StringBuffer formula) {
        // Appends one more quoted argument: if the combo holds CvtBefore, the buffer gains
        // ,"C.CvtBefore" at its end.
        formula.append(",\"C.").append(getModel().getValue(cvtdiffcurrency)).append('"');
    }
    
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        //显示维度切换后，对应的字段字段要隐藏和显示
        String name = e.getProperty().getName();
        if ("bcm_accountmembertree".equals(name)) {
            DynamicObject dy = (DynamicObject)getModel().getValue(name);
            if (dy == null) {
                return;
            }
            // Visibility is only re-evaluated when an account is chosen; clearing the account
            // leaves the fields as they are.
            setVisible(dy.getString("number"));
        }else if(cvtdiffcurrency.equals(name)) {
            String cv = getModel().getValue(cvtdiffcurrency).toString();
            String number = null;
            // CvtBefore maps to audit-trail member ATTotal; any other value, including CvtAfter,
            // maps to EntityInput.
            if(CvtBefore.equals(cv)) {
                number = "ATTotal";
            }else {
                number = "EntityInput";
            }
            // The member is looked up by number within the current model only, so a member with
            // the same number in another model is never picked.
            DynamicObject dy = BusinessDataServiceHelper.loadSingleFromCache(
                    "bcm_audittrialmembertree", "id, number, name",
                    new QFBuilder("model", "=", getModelId()).add("number", "=", number).toArray());
            getModel().setValue("bcm_audittrialmembertree", dy);
        }
    }
    
    /**
     * For a rate account (its number is in SysMembConstant.rateNumbers), only the account, year
     * and period fields stay shown and the currency combo is hidden. Other accounts restore each
     * ticketer member's own visibility flag and show the combo. A null number changes nothing, and
     * the member field panel is refreshed at the end so the changes appear.
     */
    private void setVisible(String number) {
        if (number == null) {
            return;
        }
        final boolean isRate = SysMembConstant.rateNumbers.contains(number);
        FormulaTicketer<DynamicObject> ticketer = getFormulaTicketer();
        ticketer.forEach(member -> {
            String key = member.getKey();
            if (isRate && !"bcm_accountmembertree".equals(key) && !"bcm_fymembertree".equals(key) && !"bcm_periodmembertree".equals(key)) {
                getView().setVisible(Boolean.FALSE, new String[] { key });
            } else {
                getView().setVisible(member.getValue().isVisable(), new String[] { member.getKey() });
            }

        });
        getView().setVisible(!isRate,new String[]{cvtdiffcurrency});
        getView().updateView("membfieldpanel");
    }
}
