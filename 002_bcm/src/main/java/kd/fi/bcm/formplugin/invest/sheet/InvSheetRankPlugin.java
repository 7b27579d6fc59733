/*
 * Runs a dialog in which the user picks an investment sheet's spread (float) type and
 * investment-relation type, with the two panels built at runtime. On new data, it fills the
 * spread-type combo from the enum, seeds the type from the template or FLOAT_COL, lays out the
 * panels, and seeds the relation type. Changing the spread type rebuilds the layout but keeps the
 * chosen relation. Confirming checks that both values are present, returns them to the parent as a
 * map, and closes the dialog. When the template already has a spread type, the user must first
 * accept a prompt to drop the old configuration and lay it out again.
 */
package kd.fi.bcm.formplugin.invest.sheet;

import com.google.common.collect.Lists;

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
import kd.bos.entity.operate.Donothing;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.page.model.Area;
import kd.fi.bcm.business.page.model.ComboEditElement;
import kd.fi.bcm.business.page.model.Page;
import kd.fi.bcm.business.page.model.TextEditElement;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.constant.invest.invsheet.InvSheetTemplateConstant;
import kd.fi.bcm.common.enums.invest.InvRelaTypeEnum;
import kd.fi.bcm.common.util.KDAssert;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;
import kd.fi.bcm.formplugin.template.AbstractTemplateBasePlugin;

/**
 * 投资表布局配置：浮动类型与投资关系类型，页面动态生成
 */
public class InvSheetRankPlugin extends AbstractTemplateBasePlugin implements DynamicPage {
    /**
     * Resource project under which every localised label below is looked up.
     */
    protected static final String CUR_APP = "fi-bcm-formplugin";

    /**
     * Panel keys. Which panel hosts the account placeholder depends on the spread type.
     */
    private static final String ROW_PANEL = "rowpanel";
    private static final String COL_PANEL = "colpanel";
    private static final String ACCOUNT = "account";
    private static final String ENTITY = "entity";
    /**
     * Callback id that ties the re-layout prompt to confirmCallBack.
     */
    private static final String PER_OR_SAVE = "perOrSave";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The combo items are set before initSpreadType writes a value, so the seeded code has a
        // matching option.
        ComboEdit spreadType = this.getControl("spreadtype");
        InvSheetTemplateConstant.SpreadTypeEnum[] spreadTypeEnums = InvSheetTemplateConstant.SpreadTypeEnum.values();
        List<ComboItem> comboItems = new ArrayList<>(spreadTypeEnums.length);
        for (InvSheetTemplateConstant.SpreadTypeEnum spreadTypeEnum : spreadTypeEnums) {
            comboItems.add(new ComboItem(new LocaleString(spreadTypeEnum.getDesc()), String.valueOf(spreadTypeEnum.getCode())));
        }
        spreadType.setComboItems(comboItems);

        // Order matters. initArea reads spreadtype, so spreadtype must be set first. The relation
        // combo is only created inside initArea, so its value is seeded afterwards, from the
        // template or the default because null is passed.
        initSpreadType();
        initArea();
        setInvRelationType(null);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // The relation value is read before initArea rebuilds the panels and then written back, so
        // switching the type keeps the user's choice. The rebuild runs between beginInit and
        // endInit.
        if (e.getProperty().getName().equals("spreadtype")) {
            this.getModel().beginInit();
            // 切换类型得先保留关系类型
            String invRelationType = (String) getValueOnModel("invrelationtype");
            initArea();
            setInvRelationType(invRelationType);
            this.getModel().endInit();

        }

    }

    /**
     * 已有配置时确认是否重新布局
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Object source = args.getSource();
        // In view status, any operation just closes the dialog.
        if (isViewStatus()){
            this.getView().close();
            return;
        }
        // Only the Donothing operation leads to confirmation. With no saved spread type it
        // confirms at once; otherwise it asks first, and confirmCallBack continues on Yes.
        if (source instanceof Donothing) {
            TemplateModel templateModel = getTemplateModel();
            if (templateModel.get("spreadtype") == null) {
                confirm();
                return;
            }
            this.getView().showConfirm(getInvSheetRankPlugin5(), MessageBoxOptions.YesNo, new ConfirmCallBackListener(PER_OR_SAVE));
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {

        // Other callback ids, or a No answer, leave the dialog open and unchanged.
        if (e.getCallBackId().equals(PER_OR_SAVE) && e.getResult() == MessageBoxResult.Yes) {
            confirm();
        }
    }

    /**
     * Both values must be non-empty, or a KDBizException is thrown and nothing reaches the parent.
     * The returned map holds exactly the spreadtype and invrelationtype keys.
     */
    private void confirm() {
        String spreadType = (String) getValueOnModel("spreadtype");
        KDAssert.assertFalse(StringUtils.isEmpty(spreadType), () -> new KDBizException(getInvSheetRankPlugin6()));
        String invRelation = (String) getValueOnModel("invrelationtype");
        KDAssert.assertFalse(StringUtils.isEmpty(invRelation), () -> new KDBizException(getInvSheetRankPlugin7()));

        Map<String, String> result = new HashMap<>(2);
        result.put("spreadtype", spreadType);
        result.put("invrelationtype", invRelation);
        returnDataToParent(result);
        this.getView().close();
    }

    /**
     * A value saved in the template wins, and FLOAT_COL's code is the default when the template
     * has none.
     */
    private void initSpreadType() {
        TemplateModel templateModel = getTemplateModel();
        String spreadTypeValue = (String) templateModel.get("spreadtype");
        spreadTypeValue = spreadTypeValue == null ? InvSheetTemplateConstant.SpreadTypeEnum.FLOAT_COL.getCode() : spreadTypeValue;
        getModel().setValue("spreadtype", spreadTypeValue);

    }

    /**
     * Rebuilds the page from the current spread type. The mapped panel gets the disabled account
     * placeholder; the other panel gets the entity placeholder and the relation combo. For
     * example, FLOAT_COL puts the account in rowpanel, which leaves colpanel with widths of 40%
     * and 50%. FLOAT_ROW puts the account in colpanel, which leaves rowpanel with both widths at
     * 100%.
     */
    private void initArea() {
        String spreadType = (String) getValueOnModel("spreadtype");
        Page page = new Page();
        Map<String, String> areaMap = new HashMap<>(2);
        areaMap.put(InvSheetTemplateConstant.SpreadTypeEnum.FLOAT_COL.getCode(), ROW_PANEL);
        areaMap.put(InvSheetTemplateConstant.SpreadTypeEnum.FLOAT_ROW.getCode(), COL_PANEL);
        String accountArea = areaMap.get(spreadType);
        Area rowPanelArea = new Area(accountArea);
        //项目占位
        TextEditElement accountElement = new TextEditElement(getInvSheetRankPlugin0(), ACCOUNT, "");
        accountElement.setLabelWidth(new LocaleString("35px"));
        rowPanelArea.addElement(accountElement);

        page.addArea(rowPanelArea);
        //剩余区域
        ArrayList<String> areas = Lists.newArrayList(COL_PANEL, ROW_PANEL);
        areas.remove(accountArea);
        Pair<String, String> width = COL_PANEL.equals(areas.get(0)) ? new Pair("40%", "50%")
                : new Pair("100%", "100%");
        //区域占位
        Area colPanelArea = new Area(areas.get(0));
        //组织占位
        TextEditElement entityElement = new TextEditElement(getInvSheetRankPlugin1(), ENTITY, "");
        entityElement.setWidth(new LocaleString(width.p1));
        colPanelArea.addElement(entityElement);
        //投资关系
        ComboEditElement relationElement = new ComboEditElement("invrelationtype",
                getInvSheetRankPlugin2(), getInvRelationComboItems());
        relationElement.setWidth(new LocaleString(width.p2));
        relationElement.setLabelWidth(new LocaleString("140px"));
        colPanelArea.addElement(relationElement);

        page.addArea(colPanelArea);
        // The page is registered, pushed and refreshed before any setValue call, so the dynamic
        // account and entity fields are in place when their texts are written.
        setPage(this.getView(), page);
        page.updatePage(this.getView());
        this.getView().updateView();

        // The placeholder texts only describe the layout, so both fields are disabled to stop
        // edits.
        getModel().setValue(ACCOUNT, getInvSheetRankPlugin3());
        this.getView().setEnable(false, new String[]{ACCOUNT});

        getModel().setValue(ENTITY, getInvSheetRankPlugin4());
        this.getView().setEnable(false, new String[]{ENTITY});

    }

    /**
     * Precedence is the explicit argument first, then the template's saved value, then
     * INDirectRelaType.
     */
    private void setInvRelationType(String invRelationType) {
        TemplateModel templateModel = getTemplateModel();
        invRelationType = invRelationType == null ? (String) templateModel.get("invrelationtype") : invRelationType;
        invRelationType = invRelationType == null ? InvRelaTypeEnum.INDirectRelaType.getType() : invRelationType;
        getModel().setValue("invrelationtype", invRelationType);
    }

    /**
     * Builds seven relation options in a fixed order. The three custom options are also keyed by
     * defineeown1, defineeown2 and defineeown3, so their captions can be replaced by configured
     * names.
     */
    private List<ComboItem> getInvRelationComboItems() {
        Map<String, ComboItem> relationDefineMap = new HashMap<>();
        List<ComboItem> comboItems = new ArrayList<>();
        comboItems.add(new ComboItem(new LocaleString(InvRelaTypeEnum.INDirectRelaType.getDesc()), String.valueOf(InvRelaTypeEnum.INDirectRelaType.getType())));
        comboItems.add(new ComboItem(new LocaleString(InvRelaTypeEnum.MultiRelaType.getDesc()), String.valueOf(InvRelaTypeEnum.MultiRelaType.getType())));
        comboItems.add(new ComboItem(new LocaleString(InvRelaTypeEnum.MinRelaType.getDesc()), String.valueOf(InvRelaTypeEnum.MinRelaType.getType())));
        comboItems.add(new ComboItem(new LocaleString(InvRelaTypeEnum.SameLevelRelaType.getDesc()), String.valueOf(InvRelaTypeEnum.SameLevelRelaType.getType())));
        ComboItem customRelationType1 = new ComboItem(new LocaleString(InvRelaTypeEnum.CustomRelaType1.getDesc()), String.valueOf(InvRelaTypeEnum.CustomRelaType1.getType()));
        relationDefineMap.put("defineeown1", customRelationType1);
        comboItems.add(customRelationType1);
        ComboItem customRelationType2 = new ComboItem(new LocaleString(InvRelaTypeEnum.CustomRelaType2.getDesc()), String.valueOf(InvRelaTypeEnum.CustomRelaType2.getType()));
        relationDefineMap.put("defineeown2", customRelationType2);
        comboItems.add(customRelationType2);
        ComboItem customRelationType3 = new ComboItem(new LocaleString(InvRelaTypeEnum.CustomRelaType3.getDesc()), String.valueOf(InvRelaTypeEnum.CustomRelaType3.getType()));
        relationDefineMap.put("defineeown3", customRelationType3);
        comboItems.add(customRelationType3);
        changeCustomRelationTypeCaption(relationDefineMap);
        return comboItems;
    }

    /**
     * Reads the relation settings for the template's model. Each custom option whose configured
     * name is non-empty gets that name as its caption, and options with empty names keep the enum
     * description.
     */
    private void changeCustomRelationTypeCaption(Map<String, ComboItem> relationDefineMap) {
        TemplateModel templateModel = getTemplateModel();
        DynamicObjectCollection config = QueryServiceHelper.query("bcm_invrelationset", "invrelationdefine.defineeown,invrelationdefine.name", new QFilter("model", "=", templateModel.getModelId()).toArray());
        for (DynamicObject dy : config) {
            String name = dy.getString("invrelationdefine.name");
            if (StringUtils.isNotEmpty(name)) {
                String defineOwn = dy.getString("invrelationdefine.defineeown");
                relationDefineMap.get(defineOwn).setCaption(new LocaleString(name));
            }
        }
    }

    /**
     * Each label getter loads its key from CUR_APP, with the given Chinese text as the default.
     */
    private String getInvSheetRankPlugin0() {
        return ResManager.loadKDString("项目", "InvSheetRankPlugin_0", CUR_APP, new Object[0]);
    }

    private String getInvSheetRankPlugin1() {
        return ResManager.loadKDString("合并节点", "InvSheetRankPlugin_1", CUR_APP, new Object[0]);
    }

    private String getInvSheetRankPlugin2() {
        return ResManager.loadKDString("投资单位/被投资单位", "InvSheetRankPlugin_2", CUR_APP, new Object[0]);
    }

    private String getInvSheetRankPlugin3() {
        return ResManager.loadKDString("扩展维！权益抵销项目的所有下级", "InvSheetRankPlugin_3", CUR_APP, new Object[0]);
    }

    private String getInvSheetRankPlugin4() {
        return ResManager.loadKDString("组织", "InvSheetRankPlugin_4", CUR_APP, new Object[0]);
    }

    private String getInvSheetRankPlugin5() {
        return ResManager.loadKDString("是否确认删除原配置并重新布局？", "InvSheetRankPlugin_5", CUR_APP, new Object[0]);
    }

    private String getInvSheetRankPlugin6() {
        return ResManager.loadKDString("浮动类型不能为空", "InvSheetRankPlugin_6", CUR_APP, new Object[0]);
    }

    private String getInvSheetRankPlugin7() {
        return ResManager.loadKDString("投资关系不能为空", "InvSheetRankPlugin_7", CUR_APP, new Object[0]);
    }
}
