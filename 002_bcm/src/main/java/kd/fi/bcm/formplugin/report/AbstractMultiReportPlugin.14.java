package kd.fi.bcm.formplugin.report;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Consumer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.ButtonAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.convert.query.ExchangeQueryService;
import kd.fi.bcm.business.dimension.AccountMemberUtil;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.PeriodSettingHelper;
import kd.fi.bcm.business.util.SpreadMemUtil;
import kd.fi.bcm.business.util.TemplateRangeService;
import kd.fi.bcm.business.util.TemplateUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.formplugin.report.style.ReportStyleHandle;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;

public class AbstractMultiReportPlugin extends AbstractReportBasePlugin implements IIncreaseReportTab, IActiveReportTab, BeforeF7SelectListener {

    private void initNewStylePageViewPanel() {
        FlexPanelAp fieldsetpanelap = new FlexPanelAp();
        fieldsetpanelap.setKey("fieldsetpanelap");
        fieldsetpanelap.setGrow(0); // 此时 FlexPanel 长度自适应,非0自身长度固定
        fieldsetpanelap.setName(new LocaleString(ResManager.loadKDString("视点页面维", "AbstractMultiReportPlugin_36", "fi-bcm-formplugin", new Object[0])));
        fieldsetpanelap.setOverflow("visible");

        FlexPanelAp morefieldsetpanelap = new FlexPanelAp();
        morefieldsetpanelap.setKey("morefieldsetpanel");
        morefieldsetpanelap.setGrow(0); // 此时 FlexPanel 长度自适应,非0自身长度固定
        morefieldsetpanelap.setName(new LocaleString(ResManager.loadKDString("更多信息", "AbstractMultiReportPlugin_37", "fi-bcm-formplugin", new Object[0])));
        morefieldsetpanelap.setOverflow("visible");


        // The TreeMap is keyed by display sequence, so default fields end up in ascending sequence
        // order whatever order the entries are added in. Two fields with the same sequence number
        // keep only the later one.
        TreeMap<Integer, EntryFieldAp> defaultDisplayField = new TreeMap<>();
        Consumer<EntryFieldAp> consumer;

        if (ConfigServiceHelper.isHwApp()){
           consumer = getEntryFieldApConsumer(morefieldsetpanelap, defaultDisplayField, ShortcutSelectStrategy.displaySequence);
        }else {
           consumer = getEntryFieldApConsumer(morefieldsetpanelap, defaultDisplayField, ShortcutSelectStrategy.displaySequenceNoHw);
        }

        // The call order here sets the order of fields in the "more" panel: page dimensions, page
        // properties, view point, then filter. Only view point entries are added with the flag set
        // to true.
        addF7Items(getTemplateModel().getPageDimensionEntries(), false, consumer);
        addF7Items(getTemplateModel().getPagePropEntries(), false, consumer);
        addF7Items(getTemplateModel().getViewPointDimensionEntries(), true, consumer);
        addF7Items(getTemplateModel().getFilterDimensionEntries(), false, consumer);
        // 这步要在所有字段元素都加上后调用
        addF72defaultDisplayField(defaultDisplayField);

        // This must run before fieldsetpanelap.createControl(), because it is what fills that
        // panel with the default fields, the combo and the buttons.
        initDefaultDisplay(defaultDisplayField, fieldsetpanelap);
        getView().updateControlMetadata("fieldsetpanelap", fieldsetpanelap.createControl());
        getView().updateControlMetadata("morefieldsetpanel", morefieldsetpanelap.createControl());

        // The flag is written back after reading it, so the cache holds an explicit value that
        // later show/hide handling can toggle.
        boolean isDisplayMore = isTrueFlagInCache("has_display_more");
        getView().setVisible(isDisplayMore, "morefieldsetpanel");
        cacheTrueOrFalseFlag("has_display_more", isDisplayMore);
        StringBuilder sb = new StringBuilder();
        for (ControlAp<?> ap : fieldsetpanelap.getItems()) {
            // 需要特殊控制的f7字段标识放进pageCache中方便在事件中使用
            if (checkControlKeyPrefix(getView(),ap.getKey())){
                sb.append(ap.getKey()).append(';');
            }
        }

        for (ControlAp<?> ap : morefieldsetpanelap.getItems()) {
            if (checkControlKeyPrefix(getView(),ap.getKey())){
                sb.append(ap.getKey()).append(';');
            }
        }
        // This drops the trailing separator. If no control key passed the prefix check, an empty
        // string is still cached under "f7MapFields".
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }
        getPageCache().put("f7MapFields", sb.toString());
    }


    private Consumer<EntryFieldAp> getEntryFieldApConsumer(FlexPanelAp morefieldsetpanelap, TreeMap<Integer, EntryFieldAp> defaultDisplayField,
        Map<String, Integer> displaySequenceMap) {
        // Fields whose key is in the sequence map are held back for the default panel. All other
        // fields go straight into the "more" panel, in the order the addF7Items calls below feed
        // them.
        Consumer<EntryFieldAp> consumer = field -> {
            if (displaySequenceMap.containsKey(field.getKey())) {
                defaultDisplayField.put(displaySequenceMap.get(field.getKey()), field);
            } else {
                morefieldsetpanelap.getItems().add(field);
            }
        };
        return consumer;
    }

    private void initDefaultDisplay(TreeMap<Integer, EntryFieldAp> defaultDisplay, FlexPanelAp fieldsetpanelap) {
        // When every dimension sits on rows or columns, nothing is added to this panel. The fields
        // collected in defaultDisplay then appear in neither panel, and no shortcut combo or
        // show/hide buttons are built.
        if (TemplateUtil.isAllDimInRC(getTemplateModel())) {
            return;
        }
        defaultDisplay.entrySet().forEach(e-> fieldsetpanelap.getItems().add(e.getValue()));
        FieldAp comboEntryField = new FieldAp();
        ComboField comboField = new ComboField();
        comboField.setKey("shortcut_select");
        comboField.setName(new LocaleString(ResManager.loadKDString("报表数据", "AbstractMultiReportPlugin_38", "fi-bcm-formplugin", new Object[0])));
        comboField.setMustInput(false);
        comboEntryField.setName(new LocaleString(ResManager.loadKDString("报表数据", "AbstractMultiReportPlugin_38", "fi-bcm-formplugin", new Object[0])));
        comboEntryField.setKey("shortcut_select");
        comboEntryField.setField(comboField);
        comboEntryField.setFireUpdEvt(true);
        comboEntryField.setLabelDirection("h");
        comboField.setMustInput(true);
        initEntryFieldStyle(comboEntryField);
        fieldsetpanelap.getItems().add(comboEntryField);

        // Both buttons share this one Style instance, so a change to it affects both.
        Style style = new Style();
        Margin margin = new Margin();
        margin.setBottom("10px");
        style.setMargin(margin);

        // 显示更多
        ButtonAp btnMore = new ButtonAp();
        btnMore.setKey("show_more");
        btnMore.setStyle(style);
        btnMore.setName(new LocaleString(ResManager.loadKDString("显示详细", "AbstractMultiReportPlugin_39", "fi-bcm-formplugin", new Object[0])));
        btnMore.setForeColor("#0000ff");
        btnMore.setButtonStyle(1);
        fieldsetpanelap.getItems().add(btnMore);

        // 隐藏更多
        ButtonAp btnLess = new ButtonAp();
        btnLess.setStyle(style);
        btnLess.setKey("show_less");
        btnLess.setName(new LocaleString(ResManager.loadKDString("隐藏详细", "AbstractMultiReportPlugin_40", "fi-bcm-formplugin", new Object[0])));
        btnLess.setForeColor("#0000ff");
        btnLess.setButtonStyle(1);
        fieldsetpanelap.getItems().add(btnLess);

        // Only one of the two buttons stays visible. While the extra panel is shown, "show_more"
        // is hidden, and otherwise "show_less" is hidden.
        boolean isDisplayMore = isTrueFlagInCache("has_display_more");
        getView().setVisible(false, isDisplayMore ? "show_more" : "show_less");
    }

    /**
     * The checks run in a fixed order. No organization gives a tip. Extension-entity cells are
     * ignored silently. A read-only sheet gives its tip. A per-cell lock reason is shown if there
     * is one, and otherwise a generic "sheet is locked" tip.
     */
    @Override
    public void doubleClickLockedCell(int row, int col) {
        if (noEntity()) {
            getView().showTipNotification(
                    ResManager.loadKDString("请先选择组织。", "AbstractMultiReportPlugin_41", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        Cell cell = getEffectiveSheet().getCell(row, col);
        if (TemplateUtil.isExtEntity(getSpreadModel(), row, col)) {
            return;
        }
        // Only the presence of the "locksheet" key matters here, not its value.
        if (getPageCache().get("locksheet") != null) {
            getView().showTipNotification(ResManager.loadKDString("当前报表为只读状态。", "AbstractMultiReportPlugin_42", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        ReportStyleHandle reportStyleHandle = new ReportStyleHandle(this);
        String lockMsg = reportStyleHandle.getLockMsg(cell, false);
        if (StringUtils.isNotEmpty(lockMsg)) {
            getView().showTipNotification(String.format(
                    ResManager.loadKDString("所选单元格是只读状态，%s",
                            "AbstractMultiReportPlugin_207",
                            "fi-bcm-formplugin", new Object[0]),lockMsg));
            return;
        }
        //表格处于锁定状态
        getView().showTipNotification(ResManager.loadKDString("表格处于锁定状态，不可编辑，请先解锁或退出重新打开报表。", "AbstractMultiReportPlugin_68", "fi-bcm-formplugin", new Object[0]));
    }

    private boolean checkAtIsEntityInput() {
        String auditTrailNum = SpreadMemUtil.getMemFromFilter(getSpreadModel(), DimTypesEnum.AUDITTRIAL.getNumber());
        // The check passes when there is no audit-trail member, when the member is EntityInput, or
        // when the template does not save by dimension.
        if (!(auditTrailNum == null || "EntityInput".equals(auditTrailNum)) && getTemplateModel().isSaveByDim()) {
            getView().showTipNotification(
                    ResManager.loadKDString("只有审计线索的成员为数据输入才能执行公式取数，请修改审计线索后重新取数！", "AbstractMultiReportPlugin_196", "fi-bcm-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * This only restricts templates saved by dimension whose organization auto-converts at the
     * current scenario, year and period. In that case the currency must be empty, EC, DC, or the
     * organization's own currency.
     */
    private boolean checkAtCurrency() {
        if (!getTemplateModel().isSaveByDim()) {
            return true;
        }
        Map<DimTypesEnum, Object> idMap = getCurrentReportCommonParam("id");
        Long orgId = (Long)idMap.get(DimTypesEnum.ENTITY);
        Long yearId = (Long)idMap.get(DimTypesEnum.YEAR);
        Long periodId = (Long)idMap.get(DimTypesEnum.PERIOD);
        Long sceneId = (Long)idMap.get(DimTypesEnum.SCENARIO);
        boolean isAutoConvert = (Boolean)ExchangeQueryService.queryOrgRate(getModelId(), orgId, sceneId, yearId, periodId).get("isautoconvert");
        if (!isAutoConvert) {
            return true;
        } else {
            String currency = (String)this.getCurrentReportCommonParam("number").get(DimTypesEnum.CURRENCY);
            DynamicObject dy = BusinessDataServiceHelper.loadSingle(orgId, "bcm_entitymembertree");
            if (!(currency == null || "EC".equals(currency) || "DC".equals(currency) || currency.equals(dy.getString("currency.number")))) {
                this.getView().showTipNotification(ResManager.loadKDString("折算币不能执行公式取数！", "AbstractMultiReportPlugin_198", "fi-bcm-formplugin", new Object[0]));
                return false;
            } else {
                return true;
            }
        }
    }

    private boolean checkAtProcess() {
        String process = SpreadMemUtil.getMemFromFilter(getSpreadModel(), DimTypesEnum.PROCESS.getNumber());
        if (getTemplateModel().isSaveByDim() && !(process == null || "EIRpt".equals(process))) {
            this.getView().showTipNotification(ResManager.loadKDString("只有过程的成员为EIRpt才能执行公式取数！", "AbstractMultiReportPlugin_199", "fi-bcm-formplugin", new Object[0]));
            return false;
        } else {
            return true;
        }
    }

    /**
     * Filter completeness is checked first. The loop stops at the first failing dimension, which
     * has already shown its own tip.
     */
    private boolean checkDimType(DimTypesEnum[] dimTypes) {
        if (!checkFilterConditionIsAllFilled()) {
            return false;
        }
        for(DimTypesEnum dimType: dimTypes){
            if (!checkDim(dimType)) {
                return false;
            }
        }
        return true;
    }

    private boolean checkDim(DimTypesEnum dimType) {
        String ds = SpreadMemUtil.getMemFromFilter(getSpreadModel(), dimType.getNumber());
        if (getTemplateModel().isSaveByDim() && ds != null) {
            IDNumberTreeNode member = MemberReader.findMemberByNumber(getModelNumber(), dimType.getNumber(), ds);
            // Members that are not leaves, or that use label storage, are rejected. A member
            // number that cannot be found passes.
            if (member != null && (!member.isLeaf() || StorageTypeEnum.LABEL.getOIndex().equals(member.getStorageType().index))) {
                this.getView().showTipNotification(ResManager.loadKDString(String.format("视点页面维中%s为非明细成员或标签类成员，不允许公式取数！", dimType.getName()), "AbstractMultiReportPlugin_215", "fi-bcm-formplugin", new Object[0]));
                return false;
            }
        }
        return true;
    }

    private boolean checkAtUserDefine() {
        // The keys are user-defined dimension numbers. Only the first offending dimension is
        // reported.
        Map<String, String> userDefines = MemberReader.getUsetDefineDimNumberMapNameById(getModelId());
        if (getTemplateModel().isSaveByDim()) {
            for (String member : userDefines.keySet()) {
                String userDefine = SpreadMemUtil.getMemFromFilter(getSpreadModel(), member);
                if (userDefine != null) {
                    IDNumberTreeNode node = MemberReader.findMemberByNumber(getModelNumber(), member, userDefine);
                    if (node != null && (!node.isLeaf() || StorageTypeEnum.LABEL.getOIndex().equals(node.getStorageType().index))) {
                        this.getView().showTipNotification(ResManager.loadKDString("视点页面维中自定义维度为非明细成员或标签类成员，不允许公式取数！", "AbstractMultiReportPlugin_216", "fi-bcm-formplugin", new Object[0]));
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * This returns true, meaning no conflict, when there is no Account member or the account
     * cannot be found. Shared members are excluded, so the lookup resolves to the stored member,
     * and only one id is read.
     */
    public boolean inAccountDimValMap (Map<String, DimMember> domainMap){
        DimMember account= domainMap.get("Account");
        if (domainMap.isEmpty() || account == null)
            return true;
        List<Object> pkids = QueryServiceHelper.queryPrimaryKeys("bcm_accountmembertree", new QFilter("model", "=", getModelId())
                .and("number", "=", account.getNumber())
                .and("storagetype", "!=", StorageTypeEnum.SHARE.getOIndex()).toArray(), null, 1);
        if (pkids == null || pkids.isEmpty())
            return true;
        Map<String, Set<String>> accountDimValMap = AccountMemberUtil.getAccountDimValNumberMapWithGlobalCache((Long)pkids.get(0), getModelId());

        // A dimension with no entry in the account's value map is unrestricted. A dimension fails
        // only when the account lists allowed values and the member's number is not among them.
        for (Map.Entry<String, DimMember> dimnum : domainMap.entrySet()) {
            DimMember dimMember = dimnum.getValue();
            if (dimMember != null && accountDimValMap.get(dimnum.getKey()) != null
                    && !accountDimValMap.get(dimnum.getKey()).contains(dimMember.getNumber())) {
                return false;//科目维维度值不匹配
            }
        }
        return true;
    }

    /**
     * This returns true, meaning locked, only when model parameter CM012 is on and the period
     * status check for "datastatus" reports the period as not open.
     */
    private boolean checkPeriodLockCell(Cell cell) {
        Map<String, Pair<Long,String>> currentReportCommonParam4Pair = getCurrentReportCommonParam4Pair();
        String orgNumber = currentReportCommonParam4Pair.get(SysDimensionEnum.Entity.getNumber()).p2;
        boolean isInner = TemplateRangeService.handleViewPointRange("bcm_entitymembertree", getTemplateModel());
        // When the view point entity range applies, the organization comes from the entity F7 on
        // the form rather than from the report's common parameters.
        if(isInner){
            DynamicObject org = (DynamicObject) getModel().getValue(sugarF7Key(DimEntityNumEnum.ENTITY.getEntityNum(), DimEntityNumEnum.ENTITY.getNumber()));
            orgNumber =  org.getString("number");
        }
        long sceneId = currentReportCommonParam4Pair.get(SysDimensionEnum.Scenario.getNumber()).p1;
        long yearId = currentReportCommonParam4Pair.get(SysDimensionEnum.Year.getNumber()).p1;
        long periodId = currentReportCommonParam4Pair.get(SysDimensionEnum.Period.getNumber()).p1;

        // Members carried by the cell are applied last, so they override scenario, year, period
        // and entity taken from the report or form.
        List<IDimMember> memberFromUserObject = cell.getMemberFromUserObject();
        if(memberFromUserObject != null){
            for (IDimMember m : memberFromUserObject) {
                if(m == null){
                    continue;
                }
                String number = m.getNumber();
                String dimNnumber = m.getDimension().getNumber();
                if(dimNnumber.equals(PresetConstant.SCENE_DIM)){
                    DynamicObject orgObject = QueryServiceHelper.queryOne("bcm_scenemembertree","id, number",
                            new QFilter[]{new QFilter("model", "=", getModelId()),
                                    new QFilter("number", "=",number)});
                    sceneId = orgObject.getLong("id");
                }else if(dimNnumber.equals(PresetConstant.FY_DIM)){
                    DynamicObject orgObject = QueryServiceHelper.queryOne("bcm_fymembertree","id, number",
                            new QFilter[]{new QFilter("model", "=", getModelId()),
                                    new QFilter("number", "=",number)});
                    yearId = orgObject.getLong("id");
                }else if(dimNnumber.equals(PresetConstant.PERIOD_DIM)){
                    DynamicObject orgObject = QueryServiceHelper.queryOne("bcm_periodmembertree","id, number",
                            new QFilter[]{new QFilter("model", "=", getModelId()),
                                    new QFilter("number", "=",number)});
                    periodId = orgObject.getLong("id");
                }else if(dimNnumber.equals(DimTypesEnum.ENTITY.getNumber())){
                    orgNumber = m.getNumber();
                }
            }
        }
        //周期控制-开启
        boolean isEnable = ConfigServiceHelper.getBoolParam(getModelId(), "CM012");
        boolean isOpen = PeriodSettingHelper.checkPeriodStatus(getModelId(), orgNumber,sceneId, yearId, periodId,"datastatus");
        return  isEnable && !isOpen;
    }

    /**
     * Later puts win. The view point overrides the cell's own dimensions, the page overrides the
     * view point, and the members under "KEY_DIM_FLAG" override everything.
     */
    public Map<String, DimMember> getDomainMap(Cell selectCell) {
        Map<String, DimMember> domainMap = new HashMap<>(16);
        List<IDimension> dimensions = new ArrayList<>(16); // 全部维度
        dimensions.addAll(selectCell.getDimensions());
        dimensions.addAll(getSpreadModel().getFilter().getViewPointDomain().getDimensions());
        dimensions.addAll(getSpreadModel().getFilter().getPageDomain().getDimensions());
        // Only the first member of each dimension is used. Dimensions with no members are left out
        // of the map.
        for (IDimension dimension : dimensions) {
            if (dimension.getMembers() == null || dimension.getMembers().size() == 0)
                continue;
            domainMap.put(dimension.getNumber(), (DimMember) dimension.getMembers().get(0));
        }
        List<IDimMember> dimMembers = (List<IDimMember>)selectCell.getUserObject("KEY_DIM_FLAG");
        if (dimMembers != null && !dimMembers.isEmpty()) {
            dimMembers.forEach(dimMember -> {
                domainMap.put(dimMember.getDimension().getNumber(), (DimMember) dimMember);
            });
        }
        return domainMap;
    }

    /**
     * 是否调整项
     */
    protected boolean isAdjust(){
        return false;
    }

    /**
     * This is true when any area range has the dimension among its row or column entries.
     */
    private boolean isOnRowOrColDim(String dimNum) {
        return this.getTemplateModel().getAreaRangeEntries().stream().anyMatch((p) -> {
            return p.getRowDimEntries().stream().anyMatch((r) -> {
                return r.getDimension().getNumber().equals(dimNum);
            }) || p.getColDimEntries().stream().anyMatch((c) -> {
                return c.getDimension().getNumber().equals(dimNum);
            });
        });
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        try {
            // The form gets a clone as its new entity type. The checked CloneNotSupportedException
            // is rethrown unchecked.
            e.setNewEntityType((MainEntityType)e.getOriginalEntityType().clone());
        } catch (CloneNotSupportedException ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);
    }

    /**
     * Margins are right 1px, left 20px, top 1px and bottom 10px.
     */
    private Style getDefaultStyle() {
        Style style = new Style();
        Margin margin = new Margin();
        margin.setRight("1px");
        margin.setLeft("20px");
        margin.setTop("1px");
        margin.setBottom("10px");
        style.setMargin(margin);
        return style;
    }

}
