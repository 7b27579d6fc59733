/*
 * Supplies a dialog where the user picks a share-scale type, a holder type, scenario, year and
 * period members and optionally a holder organisation, then returns an Esp formula string and a
 * display name to the parent form. On open it either parses an incoming formula to refill every
 * field or takes the share-scale type from form parameters. It then loads the share-scale choices
 * from the model's investment-relation settings. Every share-scale change rebuilds the holder-type
 * choices. Whether the holder picker is shown and required depends on the parent form id and the
 * draft flag, tested the same way in both places.
 */
package kd.fi.bcm.formplugin.invest;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.formula.express.ExpressParser;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.serviceHelper.DimensionServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.invest.HolderTypeEnum;
import kd.fi.bcm.common.enums.invest.InvRelaTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.database.DimSingleBasedataedit;
import kd.fi.bcm.formplugin.database.LTreeRListEdit;
import kd.fi.bcm.spread.formula.EncoderService;

/**
 *
 * Description: 等效公式设置插件
 */
public class EspFunctionSettingPlugin extends AbstractBaseFormPlugin{

    private static final WatchLogger log = BcmLogFactory
            .getWatchLogInstance(EspFunctionSettingPlugin.class);

    /**
     * Dimension fields turned into leaf-only single-member pickers in initialize.
     */
    private static final List<String> dimKeys = Lists.newArrayList("scenario", "year", "period");

    /**
     * Custom parameter key; when it is Boolean.TRUE, the text label replaces the holder picker and
     * the holder is not required.
     */
    private static final String IS_DRAFT = "is_draft";

    /**
     * Passes the three dimension keys with LEAF into the picker setup, then registers holderorg as
     * a custom control so onGetControl can supply its editor.
     */
    @Override
    public void initialize() {
        super.initialize();
        Map<String, SingleF7TypeEnum> map = new HashMap<>();
        asMapF7toType(dimKeys, SingleF7TypeEnum.LEAF, map);
        this.initSingleMemberF7(map);
        getView().addCustomControls("holderorg");
    }
    
    /**
     * Builds the holderorg editor as a tree-list picker over bcm_icmembertree, showing and
     * searching by number.
     */
    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        if (e.getKey().equals("holderorg")) {
            DimSingleBasedataedit bsEdit = new LTreeRListEdit();
            bsEdit.setF7title(ResManager.loadKDString("成员选择","EspFunctionSettingPlugin_0","fi-bcm-formplugin"));
            bsEdit.setModelId(getModelId());
            bsEdit.setEntity("bcm_icmembertree");
            bsEdit.setF7Name("holderorg");
            bsEdit.setKey("holderorg");
            bsEdit.setModel(this.getModel());
            bsEdit.setView(this.getView());
            bsEdit.setDisplayProp("number");
            bsEdit.setFieldKey("holderorg");
            bsEdit.setEditSearchProp("number");
            // Limits members to the current model; the next filter is added to this same filter
            // list.
            bsEdit.setQFilter(new QFilter("model", "=", Long.valueOf(getModelId())));
            bsEdit.getQFilters().add(new QFilter("number", "!=", "ICNone"));  //过滤无特殊股东
            e.setControl(bsEdit);
        }
    }

    /**
     * The confirm button and the four member pickers report their events to this plugin.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("confirm");
        
        BasedataEdit shareholderidEdit = (BasedataEdit) this.getView().getControl("holderorg");
        shareholderidEdit.addBeforeF7SelectListener(this);
        BasedataEdit sceneEdit = (BasedataEdit) this.getView().getControl("scenario");
        sceneEdit.addBeforeF7SelectListener(this);
        BasedataEdit yearEdit = (BasedataEdit) this.getView().getControl("year");
        yearEdit.addBeforeF7SelectListener(this);
        BasedataEdit periodEdit = (BasedataEdit) this.getView().getControl("period");
        periodEdit.addBeforeF7SelectListener(this);
    }

    /**
     * Fills the label fields, sets visibility, restores values from an incoming formula or
     * parameters, then loads share-scale choices.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.getModel().setValue("invholderorg",
                ResManager.loadKDString("投资单位", "EspFunctionSettingPlugin_1", "fi-bcm-formplugin"));
        this.getModel().setValue("investorg",
                ResManager.loadKDString("被投资单位", "EspFunctionSettingPlugin_2", "fi-bcm-formplugin"));
        // Outside bcm_invchangeformula and not a draft, the editable holder picker is shown;
        // otherwise only the fixed label.
        if(!"bcm_invchangeformula".equals(this.getView()
                .getFormShowParameter().getParentFormId()) && !Boolean.TRUE.equals(this.getView().getFormShowParameter().getCustomParam(IS_DRAFT))) {
        	this.getView().setVisible(false, "invholderorg");
        	this.getView().setVisible(true, "holderorg");
        }else {
        	this.getView().setVisible(true, "invholderorg");
        	this.getView().setVisible(false, "holderorg");
        }
        String numberType = null;
        // A formula parameter means an existing Esp call is being edited, and its arguments are
        // read back by position.
        if(this.getFormCustomParam("formula") != null) {
        	String formula = (String)this.getFormCustomParam("formula");
        	ExpressParser parser = new ExpressParser(); //表达式解析类
            EncoderService encoder = new EncoderService(); //解析类
            try {
            	Pair<String, List<IFormula>> pair = parser.parse(formula, encoder);
        		// Argument order matches what click writes: share-scale type, holder type,
        		// scenario, year, period, holder number; the seventh argument is not read.
        		String sharescaletype = pair.p2.get(0).getParamList().get(0).toString();//投资联系类型
        		 numberType = pair.p2.get(0).getParamList().get(1).toString();  //股东类型设置
        		String sNumber = pair.p2.get(0).getParamList().get(2).toString();  //场景
                String yearNumber = pair.p2.get(0).getParamList().get(3).toString();  //年
                String periodNumber = pair.p2.get(0).getParamList().get(4).toString();  //期间
        		String holderNumber = pair.p2.get(0).getParamList().get(5).toString();  //特殊股东单位
        		
        		// Each number is looked up in its own member tree for this model; a number not
        		// found leaves the field empty.
        		DynamicObject scene = DimensionServiceHelper.queryMemberIdByNumber(
        				"bcm_scenemembertree", getModelId(), sNumber);
        		DynamicObject year = DimensionServiceHelper.queryMemberIdByNumber(
        				"bcm_fymembertree", getModelId(), yearNumber);
        		DynamicObject period = DimensionServiceHelper.queryMemberIdByNumber(
        				"bcm_periodmembertree", getModelId(), periodNumber);
        		DynamicObject holder = DimensionServiceHelper.queryMemberIdByNumber(
        				"bcm_icmembertree", getModelId(), holderNumber);
        		
        		if (scene != null) {
        	          this.getModel().setValue("scenario", Long.valueOf(scene.getLong("id")));
        	       }
        	       if (year != null) {
        	          this.getModel().setValue("year", Long.valueOf(year.getLong("id")));
        	       }
        	       if (period != null) {
        	         this.getModel().setValue("period", Long.valueOf(period.getLong("id")));
        	       }
        	       if (holder != null) {
                		getModel().setValue("holderorg", Long.valueOf(holder.getLong("id")));
        	       }
        	       
                // Rebuilding first puts the holder-type items in place, so the parsed holder type
                // can then be set among them.
                rebuildNumberType(sharescaletype);
                getModel().setValue("sharescaletype",sharescaletype);
                getModel().setValue("numbertype",numberType);
             } catch (Exception e1) {
                 log.error("error",e1);
             }
        }else {
        	// New formula: the share-scale type comes straight from the caller's parameter.
        	getModel().setValue("sharescaletype",this.getFormCustomParam("sharescaletype"));
        	rebuildNumberType((String) this.getFormCustomParam("sharescaletype"));
        }
        
        // This call can change sharescaletype and always resets numbertype, so the parsed holder
        // type is restored afterwards.
        initComboItems(getModelId());
        // 若有初始股东设置 则初始化股东类型下拉
        if(StringUtils.isNotEmpty(numberType)) {
        	getModel().setValue("numbertype",numberType);
        }
    }
    
    /**
     * 初始化股比类型
     * 
     * @param modelId 模型id
     */
    private void initComboItems(Long modelId) {
        // Loads the share-scale combo from bcm_invrelationset for the model, applies any caller
        // preset, then resyncs the holder-type combo.
        ComboEdit ce = (ComboEdit) this.getControl("sharescaletype");
        List<ComboItem> items = new ArrayList<>();
        // One row per custom relation definition, ordered by definition key, so custom items come
        // out in key order.
        DynamicObjectCollection config = QueryServiceHelper.query(
                "bcm_invrelationset",
                "directeown,indireownsum,indireownmul,inshareeown,intrashareeown,invrelationdefine.defineeown,invrelationdefine.name,invrelationdefine.isselected",
                new QFilter("model", "=", modelId).toArray(),
                "invrelationdefine.defineeown");
        // The five built-in flags sit on the setting itself, so reading them from the first row is
        // enough.
        if (config != null && !config.isEmpty()) {
            boolean directeown = config.get(0).getBoolean("directeown");
            boolean indireownsum = config.get(0).getBoolean("indireownsum");
            boolean indireownmul = config.get(0).getBoolean("indireownmul");
            boolean inshareeown = config.get(0).getBoolean("inshareeown");
            boolean intrashareeown = config.get(0).getBoolean("intrashareeown");
            // 枚举直接联系类型
            if (directeown == true) {
                items.add(new ComboItem(new LocaleString(InvRelaTypeEnum.DirectRelaType.getDesc()),
                        InvRelaTypeEnum.DirectRelaType.getType()));
            }
            // 合并多层股比联系类型
            if (indireownsum == true) {
                items.add(new ComboItem(new LocaleString(InvRelaTypeEnum.INDirectRelaType.getDesc()),
                        InvRelaTypeEnum.INDirectRelaType.getType()));
            }
            // 连乘多层股比联系类型
            if (indireownmul == true) {
                items.add(new ComboItem(new LocaleString(InvRelaTypeEnum.MultiRelaType.getDesc()),
                        InvRelaTypeEnum.MultiRelaType.getType()));
            }
            // 同层多方联系类型
            if (inshareeown == true) {
                items.add(new ComboItem(new LocaleString(InvRelaTypeEnum.SameLevelRelaType.getDesc()),
                        InvRelaTypeEnum.SameLevelRelaType.getType()));
            }
            // 直接股比最小联系类型
            if (intrashareeown == true) {
                items.add(new ComboItem(new LocaleString(InvRelaTypeEnum.MinRelaType.getDesc()),
                        InvRelaTypeEnum.MinRelaType.getType()));
            }
        }
        // Each selected row whose key is defineeown1, defineeown2 or defineeown3 adds its custom
        // type; rows with other keys add nothing.
        if (config != null) {
            for (DynamicObject dy : config) {
                // 读取自定义联系类型
                String defineeown = dy.getString("invrelationdefine.defineeown");
                boolean isselected = dy.getBoolean("invrelationdefine.isselected");
                if (isselected == true && "defineeown1".equals(defineeown)) {
                    items.add(new ComboItem(new LocaleString(InvRelaTypeEnum.CustomRelaType1.getDesc()),
                            InvRelaTypeEnum.CustomRelaType1.getType()));
                } else if (isselected == true && "defineeown2".equals(defineeown)) {
                    items.add(new ComboItem(new LocaleString(InvRelaTypeEnum.CustomRelaType2.getDesc()),
                            InvRelaTypeEnum.CustomRelaType2.getType()));
                } else if (isselected == true && "defineeown3".equals(defineeown)) {
                    items.add(new ComboItem(new LocaleString(InvRelaTypeEnum.CustomRelaType3.getDesc()),
                            InvRelaTypeEnum.CustomRelaType3.getType()));
                }
            }
        }
        // Replacing the items happens before the preset is applied, so the preset is checked
        // against the current choices.
        ce.setComboItems(items);
        initShareScaleTypeValue(items);
        // With no share-scale type the holder type is cleared; otherwise its choices and default
        // are rebuilt.
        Object shareScaleType = getModel().getValue("sharescaletype");
        if (shareScaleType == null) {
            getModel().setValue("numbertype", null);
        }else {
            rebuildNumberType((String) shareScaleType);
        }

    }

    /**
     * 股比类型默认值设置
     * 
     * @param items 股比类型下拉项
     */
    private void initShareScaleTypeValue(List<ComboItem> items) {
        // When the caller passes invrelationtype, the share-scale type becomes that value only if
        // it is among the loaded items.
        Object formCustomParam = getFormCustomParam("invrelationtype");
        if(formCustomParam != null) {
            // Cleared first, so an unmatched preset leaves the type empty and the holder type is
            // then cleared too; for example, preset "2" with only "1" offered ends with both
            // fields null.
            getModel().setValue("sharescaletype", null);
            String value = null;
            for (ComboItem item : items) {
                value = item.getValue();
                if (value.equals(formCustomParam)) {
                    getModel().setValue("sharescaletype", value);
                    break;
                }
            }
        }
    }

    /**
     * On confirm, checks the holder rule, then builds the formula from the current field values
     * and hands it back.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if("confirm".equals(key)) {
        	validateData();
            // Empty member fields become empty strings, so the formula always has seven quoted
            // arguments.
            String sNumber =  getModel().getValue("scenario") == null ? "" : ((DynamicObject)getModel().getValue("scenario")).getString("number");
            String yNumber = getModel().getValue("year") == null ? "" : ((DynamicObject)getModel().getValue("year")).getString("number");
            String pNumber = getModel().getValue("period") == null ? "" : ((DynamicObject)getModel().getValue("period")).getString("number");
            String hNumber = getModel().getValue("holderorg") == null ? "" : ((DynamicObject)getModel().getValue("holderorg")).getString("number");
            String sharescaletype = (String)getModel().getValue("sharescaletype");
            String numberType = (String)getModel().getValue("numbertype");
            // For example, type "1", holder type H, members S, Y and P, and no holder give
            // Esp("1","H","S","Y","P","",""), which afterCreateNewData can parse again.
            final String invFormula = "Esp(\"" + sharescaletype + "\","
            		+ "\"" + numberType + "\","
					+ "\"" + sNumber+ "\","
					+ "\"" + yNumber + "\","
					+ "\"" + pNumber + "\","
					+ "\"" + hNumber + "\","
					+ "\"" + "" + "\")";
            Map<String, String> map = Maps.newHashMap();
            map.put("formula", invFormula);
            // The parent also receives the holder type's display name, looked up by its number.
            map.put("name", HolderTypeEnum.getNameByNumber(numberType));
            // Data is returned before closing so the parent gets it with the close event.
            this.getView().returnDataToParent(map);
            getView().close();
        }
    }
    
    /**
     * Keeps the holder-type choices in step with the share-scale type.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        if("sharescaletype".equals(key)) {
            String newValue = (String) e.getChangeSet()[0].getNewValue();
            String oldValue = (String) e.getChangeSet()[0].getOldValue();
            // An emptied share-scale field rebuilds from the previous value instead of an empty
            // one.
            newValue = e.getChangeSet() == null || StringUtils.isEmpty(newValue) ? oldValue : newValue;
            rebuildNumberType(newValue);
        }
    }
    
    /**
     * Types "1", "2" and "3" each offer two holder types with the first as default; any other
     * value, null included, offers only the "little" type.
     */
    private void rebuildNumberType(final String newValue) {
        if ("1".equals(newValue)) {
        	ComboEdit comboEdit =  (ComboEdit)getControl("numbertype");
        	List<ComboItem> comboItems = Lists.newArrayList();
        	ComboItem item1 = new ComboItem(new LocaleString(HolderTypeEnum.equivalentAdd.getName()), HolderTypeEnum.equivalentAdd.getNumber());
            ComboItem item2 = new ComboItem(new LocaleString(HolderTypeEnum.littleAdd.getName()), HolderTypeEnum.littleAdd.getNumber());
            comboItems.add(item1);
            comboItems.add(item2);
            comboEdit.setComboItems(comboItems);
            // The default is set inside beginInit and endInit so this change does not raise a
            // change event; updateView then refreshes the field on screen.
            this.getModel().beginInit();
            this.getModel().setValue("numbertype", HolderTypeEnum.equivalentAdd.getNumber());
            this.getModel().endInit();
            comboEdit.getView().updateView("numbertype");
        } else if ("2".equals(newValue)) {
        	ComboEdit comboEdit =  (ComboEdit)getControl("numbertype");
        	List<ComboItem> comboItems = Lists.newArrayList();
        	ComboItem item1 = new ComboItem(new LocaleString(HolderTypeEnum.direct.getName()), HolderTypeEnum.direct.getNumber());
            ComboItem item2 = new ComboItem(new LocaleString(HolderTypeEnum.little.getName()), HolderTypeEnum.little.getNumber());
            comboItems.add(item1);
            comboItems.add(item2);
            comboEdit.setComboItems(comboItems);
            this.getModel().beginInit();
            this.getModel().setValue("numbertype", HolderTypeEnum.direct.getNumber());
            this.getModel().endInit();
            comboEdit.getView().updateView("numbertype");
        } else if ("3".equals(newValue)) {
        	ComboEdit comboEdit =  (ComboEdit)getControl("numbertype");
        	List<ComboItem> comboItems = Lists.newArrayList();
        	ComboItem item1 = new ComboItem(new LocaleString(HolderTypeEnum.equivalentMulti.getName()), HolderTypeEnum.equivalentMulti.getNumber());
            ComboItem item2 = new ComboItem(new LocaleString(HolderTypeEnum.littleMulti.getName()), HolderTypeEnum.littleMulti.getNumber());
            comboItems.add(item1);
            comboItems.add(item2);
            comboEdit.setComboItems(comboItems);
            this.getModel().beginInit();
            this.getModel().setValue("numbertype", HolderTypeEnum.equivalentMulti.getNumber());
            this.getModel().endInit();
            comboEdit.getView().updateView("numbertype");
        } else {
        	ComboEdit comboEdit =  (ComboEdit)getControl("numbertype");
        	List<ComboItem> comboItems = Lists.newArrayList();
        	ComboItem item1 = new ComboItem(new LocaleString(HolderTypeEnum.little.getName()), HolderTypeEnum.little.getNumber());
            comboItems.add(item1);
            comboEdit.setComboItems(comboItems);
            this.getModel().beginInit();
            this.getModel().setValue("numbertype", HolderTypeEnum.little.getNumber());
            this.getModel().endInit();
            comboEdit.getView().updateView("numbertype");
        	
        }
    }
    
    /**
     * A holder is required only when the picker is shown, by the same parent-form and draft test
     * as in afterCreateNewData; the exception stops confirm before any data is returned.
     */
    private void validateData() {
    	if(!"bcm_invchangeformula".equals(this.getView()
                .getFormShowParameter().getParentFormId()) && !Boolean.TRUE.equals(this.getView().getFormShowParameter().getCustomParam(IS_DRAFT))) {
    		if(getModel().getValue("holderorg") == null) {
    			throw new KDBizException(ResManager.loadKDString("请选择投资单位。", "EspFunctionSettingPlugin_3", "fi-bcm-formplugin"));
    		}
    	}
    }

}
