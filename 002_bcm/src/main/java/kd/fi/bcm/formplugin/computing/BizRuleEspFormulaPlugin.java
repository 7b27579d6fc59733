/*
 * Runs a dialog that builds or edits a single esp(...) formula whose seven quoted arguments are
 * share scale type, holding ratio type, holder org, invested org, and the scenario, year and
 * period numbers. When the dialog opens, afterCreateNewData fills the combo lists from the model's
 * investment relation settings and entity members. It then either parses an incoming "formula"
 * parameter back into the fields or applies defaults. Changing sharescaletype calls
 * rebuildNumberType to replace the numbertype choices. The OK button validates the fields, builds
 * the formula string, returns it with a display name to the parent form and closes the dialog.
 */
package kd.fi.bcm.formplugin.computing;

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
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.spread.formula.EncoderService;

/**
 * Holds no state of its own; every value lives in the form model and is read back when OK is
 * clicked.
 */
public class BizRuleEspFormulaPlugin extends AbstractBaseFormPlugin {

    /**
     * Keys of the three base-data fields that initialize sets up as single-member pickers of the
     * LEAF type.
     */
    private static final List<String> DIMKEYS = Lists.newArrayList( new String[]{
            "scenario", "year", "period"
    });
    /**
     * Context expression used both as a combo value and as the default holder org; it is written
     * verbatim into the formula's third argument.
     */
    private static String PARENTORG = "ctx.E.parent().controlOrg";
    /**
     * Context expression for the current org, used as the default invested org and written
     * verbatim as the fourth argument.
     */
    private static String ORGNOW = "ctx.E.number";

    @Override
    public void initialize() {
        super.initialize();
        // Each DIMKEYS field is paired with SingleF7TypeEnum.LEAF in this map before it is passed
        // on to set up the member pickers.
        Map<String, SingleF7TypeEnum> map = new HashMap<String, SingleF7TypeEnum>();
        asMapF7toType(DIMKEYS, SingleF7TypeEnum.LEAF, map);
        initSingleMemberF7(map);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Combos must be filled first, because the values set below for sharescaletype,
        // invholderorg and investorg must match items built here.
        initComboItems(getModelId());
        // A "formula" parameter means an existing formula is being edited, so its arguments are
        // loaded back into the fields.
        if (getFormCustomParam("formula") != null) {
            String formula = (String) getFormCustomParam("formula");
            // 解析esp公式
            ExpressParser parser = new ExpressParser();
            EncoderService encoder = new EncoderService();
            try {
                // Only the first parsed formula is read, and its parameters are positional in the
                // same order click writes them: 0 share scale type, 1 ratio type, 2 holder, 3
                // invested org, 4 scenario, 5 year, 6 period.
                Pair<String, List<IFormula>> pair = parser.parse(formula, encoder);
                String sharescaletype = ((IFormula) ((List) pair.p2).get(0)).getParamList().get(0).toString();
                // Rebuilding first gives numbertype the choices that belong to this share scale
                // type; the default it selects is replaced by the parsed value further down.
                rebuildNumberType(sharescaletype);
                String numberType = ((IFormula) ((List) pair.p2).get(0)).getParamList().get(1).toString();
                String invholderorg = ((IFormula) ((List) pair.p2).get(0)).getParamList().get(2).toString();
                String investorg = ((IFormula) ((List) pair.p2).get(0)).getParamList().get(3).toString();
                String sNumber = ((IFormula) ((List) pair.p2).get(0)).getParamList().get(4).toString();
                String yearNumber = ((IFormula) ((List) pair.p2).get(0)).getParamList().get(5).toString();
                String periodNumber = ((IFormula) ((List) pair.p2).get(0)).getParamList().get(6).toString();
                // Members are looked up by number within this model's trees; a number that is not
                // found gives null, and that field is then left unset.
                DynamicObject scenario = DimensionServiceHelper.queryMemberIdByNumber("bcm_scenemembertree", getModelId(), sNumber);
                DynamicObject year = DimensionServiceHelper.queryMemberIdByNumber("bcm_fymembertree", getModelId(), yearNumber);
                DynamicObject period = DimensionServiceHelper.queryMemberIdByNumber("bcm_periodmembertree", getModelId(), periodNumber);
                if (scenario != null) {
                    getModel().setValue("scenario", scenario.getLong("id"));
                }
                if (year != null) {
                    getModel().setValue("year", year.getLong("id"));
                }
                if (period != null) {
                    getModel().setValue("period", period.getLong("id"));
                }
                getModel().setValue("sharescaletype", sharescaletype);
                // Written after rebuildNumberType has run, so the parsed ratio type replaces the
                // default it chose.
                getModel().setValue("numbertype", numberType);
                getModel().setValue("invholderorg", invholderorg);
                getModel().setValue("investorg", investorg);
            } catch (Exception e1) {
                log.error("error", e1);
            }
        } else {
            // New formula defaults: direct relation type, parent org as holder and current org as
            // invested org. The ratio list is rebuilt with the same type value that is put into
            // sharescaletype.
            rebuildNumberType(InvRelaTypeEnum.DirectRelaType.getType());
            getModel().setValue("invholderorg", PARENTORG);
            getModel().setValue("investorg", ORGNOW);
            getModel().setValue("sharescaletype", InvRelaTypeEnum.DirectRelaType.getType());
        }
    }




    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The OK button and the three dimension pickers are routed to this plugin's handlers.
        addClickListeners("btnok");
        ((BasedataEdit) getView().getControl("scenario")).addBeforeF7SelectListener(this);
        ((BasedataEdit) getView().getControl("year")).addBeforeF7SelectListener(this);
        ((BasedataEdit) getView().getControl("period")).addBeforeF7SelectListener(this);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // validateData runs before the key is checked; if it throws KDBizException, the click
        // handling stops there.
        validateData();
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if ("btnok".equals(key)) {
            // An empty dimension becomes "", so the formula still has seven arguments, with an
            // empty quoted string in that position.
            String sNumber = getModel().getValue("scenario") == null ? "" : ((DynamicObject) getModel().getValue("scenario")).getString("number");
            String yNumber = getModel().getValue("year") == null ? "" : ((DynamicObject) getModel().getValue("year")).getString("number");
            String pNumber = getModel().getValue("period") == null ? "" : ((DynamicObject) getModel().getValue("period")).getString("number");
            String invholderorg = (String) getModel().getValue("invholderorg");
            String investorg = (String) getModel().getValue("investorg");
            String sharescaletype = (String) getModel().getValue("sharescaletype");
            String numberType = (String) getModel().getValue("numbertype");
            // Values are inserted as they are, each wrapped in double quotes. Example with
            // defaults, ratio type N and members S1, FY1, P1:
            // esp("<type>","N","ctx.E.parent().controlOrg","ctx.E.number","S1","FY1","P1").
            String invFormula = "esp(\"" + sharescaletype + "\",\"" + numberType + "\",\"" + invholderorg + "\",\"" + investorg + "\",\"" + sNumber + "\",\"" + yNumber + "\",\"" + pNumber + "\")";
            Map<String, String> map = Maps.newHashMap();
            map.put("formula", invFormula);
            // The parent receives the name of the holder type for the chosen ratio type as the
            // formula's display label.
            map.put("name", HolderTypeEnum.getNameByNumber(numberType));
            this.getView().returnDataToParent(map);
            this.getView().close();
        }
    }

    /**
     * Builds the share scale type list from the model's relation settings, then one shared entity
     * list for both org combos.
     */
    private void initComboItems(Long modelId) {
        ComboEdit ce = (ComboEdit) getControl("sharescaletype");
        List<ComboItem> items = new ArrayList<>();
        // The five flag columns are read from the first returned row only; the rows are ordered by
        // invrelationdefine.defineeown.
        DynamicObjectCollection config = QueryServiceHelper.query("bcm_invrelationset", "directeown,indireownsum,indireownmul,inshareeown,intrashareeown,invrelationdefine.defineeown,invrelationdefine.name,invrelationdefine.isselected",
                new QFilter("model", "=", modelId).toArray(), "invrelationdefine.defineeown");
        if (config != null && !config.isEmpty()){
            boolean directeown = config.get(0).getBoolean("directeown");
            boolean indireownsum = config.get(0).getBoolean("indireownsum");
            boolean indireownmul = config.get(0).getBoolean("indireownmul");
            boolean inshareeown = config.get(0).getBoolean("inshareeown");
            boolean intrashareeown = config.get(0).getBoolean("intrashareeown");
            // Built-in types are added in a fixed order (direct, indirect sum, multiple, same
            // level, minority), each only when its flag is true.
            if (directeown) {
                items.add(new ComboItem(new LocaleString(InvRelaTypeEnum.DirectRelaType.getDesc()), InvRelaTypeEnum.DirectRelaType.getType()));
            }
            if (indireownsum) {
                items.add(new ComboItem(new LocaleString(InvRelaTypeEnum.INDirectRelaType.getDesc()), InvRelaTypeEnum.INDirectRelaType.getType()));
            }
            if (indireownmul) {
                items.add(new ComboItem(new LocaleString(InvRelaTypeEnum.MultiRelaType.getDesc()), InvRelaTypeEnum.MultiRelaType.getType()));
            }
            if (inshareeown) {
                items.add(new ComboItem(new LocaleString(InvRelaTypeEnum.SameLevelRelaType.getDesc()), InvRelaTypeEnum.SameLevelRelaType.getType()));
            }
            if (intrashareeown) {
                items.add(new ComboItem(new LocaleString(InvRelaTypeEnum.MinRelaType.getDesc()), InvRelaTypeEnum.MinRelaType.getType()));
            }
        }
        // Each row that is selected and whose defineeown is defineeown1, 2 or 3 adds the matching
        // custom type; rows with other values are ignored, and repeated rows add repeated items.
        if (config != null){
            for (DynamicObject dy : config) {
                String defineeown = dy.getString("invrelationdefine.defineeown");
                boolean isselected = dy.getBoolean("invrelationdefine.isselected");
                if (isselected && "defineeown1".equals(defineeown)){
                    items.add(new ComboItem(new LocaleString(InvRelaTypeEnum.CustomRelaType1.getDesc()), InvRelaTypeEnum.CustomRelaType1.getType()));
                } else if (isselected && "defineeown2".equals(defineeown)){
                    items.add(new ComboItem(new LocaleString(InvRelaTypeEnum.CustomRelaType2.getDesc()), InvRelaTypeEnum.CustomRelaType2.getType()));
                }else if (isselected && "defineeown3".equals(defineeown)){
                    items.add(new ComboItem(new LocaleString(InvRelaTypeEnum.CustomRelaType3.getDesc()), InvRelaTypeEnum.CustomRelaType3.getType()));
                }
            }
        }
        // With no configuration rows, the list stays empty and sharescaletype has no choices.
        ce.setComboItems(items);
        ComboEdit ce1 = (ComboEdit) getControl("invholderorg");
        ComboEdit ce2 = (ComboEdit) getControl("investorg");
        List<ComboItem> items1 = new ArrayList<>();
        // Only leaf members of the model's entity tree with storagetype "2" are offered as
        // explicit orgs.
        QFilter qf = new QFilter("model", "=", modelId);
        qf.and(new QFilter("isleaf", "=", "1"));
        qf.and(new QFilter("storagetype", "=", "2"));
        DynamicObjectCollection dcol = QueryServiceHelper.query("bcm_entitymembertree", "number,name", qf.toArray());
        if (dcol != null) {
            // The two context choices always come first, ahead of the entity members, as long as
            // the query returns a collection.
            items1.add(new ComboItem(new LocaleString(ResManager.loadKDString("当前组织母公司", "BizRuleEspFormulaPlugin_1", "fi-bcm-formplugin", new Object[0])), PARENTORG));
            items1.add(new ComboItem(new LocaleString(ResManager.loadKDString("当前组织", "BizRuleEspFormulaPlugin_2", "fi-bcm-formplugin", new Object[0])), ORGNOW));
            for (DynamicObject dy : dcol) {
                String number = dy.getString("number");
                String name = dy.getString("name");
                items1.add(new ComboItem(new LocaleString(name), number));
            }
        }
        ce1.setComboItems(items1);
        // Both org combos get the same list object, so holder and invested org share identical
        // choices.
        ce2.setComboItems(items1);

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        if ("sharescaletype".equals(key)) {
            // 投资换算方式
            String newValue = (String) e.getChangeSet()[0].getNewValue();
            String oldValue = (String) e.getChangeSet()[0].getOldValue();
            // If the new value is empty, the old value is used, so clearing the combo keeps the
            // ratio list of the previous type.
            newValue = e.getChangeSet() != null && !StringUtils.isEmpty(newValue) ? newValue : oldValue;
            rebuildNumberType(newValue);
        }
    }



    /**
     * Maps a share scale type to its ratio type choices: "1" gives equivalentAdd and littleAdd,
     * "2" gives direct and little, "3" gives equivalentMulti and littleMulti. Any other value,
     * including null or a custom type, gives only little. The default is set between beginInit and
     * endInit, and the field is then refreshed.
     */
    private void rebuildNumberType(String newValue) {

        // 按换算方式重建持股比例类型下拉项，并默认选中第一项

        if ("1".equals(newValue)) {
            // 持股比例类型显示 equivalentAdd 和 littleAdd
            ComboEdit comboEdit = (ComboEdit) getControl("numbertype");
            List<ComboItem> comboItems = Lists.newArrayList();
            ComboItem item1 = new ComboItem(new LocaleString(HolderTypeEnum.equivalentAdd.getName()), HolderTypeEnum.equivalentAdd.getNumber());
            ComboItem item2 = new ComboItem(new LocaleString(HolderTypeEnum.littleAdd.getName()), HolderTypeEnum.littleAdd.getNumber());
            comboItems.add(item1);
            comboItems.add(item2);
            comboEdit.setComboItems(comboItems);
            getModel().beginInit();
            getModel().setValue("numbertype", HolderTypeEnum.equivalentAdd.getNumber());
            getModel().endInit();

            // updateView pushes the replaced item list and the new default to the client.
            comboEdit.getView().updateView("numbertype");
        } else if ("2".equals(newValue)) {
            // 持股比例类型显示 direct 和 little
            ComboEdit comboEdit = (ComboEdit) getControl("numbertype");
            List<ComboItem> comboItems = Lists.newArrayList();
            ComboItem item1 = new ComboItem(new LocaleString(HolderTypeEnum.direct.getName()), HolderTypeEnum.direct.getNumber());
            ComboItem item2 = new ComboItem(new LocaleString(HolderTypeEnum.little.getName()), HolderTypeEnum.little.getNumber());
            comboItems.add(item1);
            comboItems.add(item2);
            comboEdit.setComboItems(comboItems);
            getModel().beginInit();
            getModel().setValue("numbertype", HolderTypeEnum.direct.getNumber());
            getModel().endInit();
            comboEdit.getView().updateView("numbertype");
        } else if ("3".equals(newValue)) {
            // 持股比例类型显示 equivalentMulti 和 littleMulti
            ComboEdit comboEdit = (ComboEdit) getControl("numbertype");
            List<ComboItem> comboItems = Lists.newArrayList();
            ComboItem item1 = new ComboItem(new LocaleString(HolderTypeEnum.equivalentMulti.getName()), HolderTypeEnum.equivalentMulti.getNumber());
            ComboItem item2 = new ComboItem(new LocaleString(HolderTypeEnum.littleMulti.getName()), HolderTypeEnum.littleMulti.getNumber());
            comboItems.add(item1);
            comboItems.add(item2);
            comboEdit.setComboItems(comboItems);
            getModel().beginInit();
            getModel().setValue("numbertype", HolderTypeEnum.equivalentMulti.getNumber());
            getModel().endInit();
            comboEdit.getView().updateView("numbertype");
        } else {
            // 持股比例类型只显示 little
            ComboEdit comboEdit = (ComboEdit) getControl("numbertype");
            // Reached for any value not matched above, so custom relation types always resolve to
            // a single choice.
            List<ComboItem> comboItems = Lists.newArrayList();
            ComboItem item1 = new ComboItem(new LocaleString(HolderTypeEnum.little.getName()), HolderTypeEnum.little.getNumber());
            comboItems.add(item1);
            comboEdit.setComboItems(comboItems);
            getModel().beginInit();
            getModel().setValue("numbertype", HolderTypeEnum.little.getNumber());
            getModel().endInit();
            comboEdit.getView().updateView("numbertype");
        }
    }

    /**
     * Only required when the dialog is not opened from bcm_invchangeformula; there, a null holder
     * org is allowed.
     */
    private void validateData() {
        if (!"bcm_invchangeformula".equals(getView().getFormShowParameter().getParentFormId())) {
            //投资单位不能为空
            if (getModel().getValue("invholderorg") == null) {
                // Throwing here stops the OK handling before anything is returned or the dialog is
                // closed.
                throw new KDBizException(ResManager.loadKDString( "请选择投资单位。", "BizRuleEspFormulaPlugin_0", "fi-bcm-formplugin", new Object[0]));
            }
        }
    }

}
