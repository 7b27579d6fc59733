package kd.fi.bcm.formplugin.report;
import com.google.common.collect.Lists;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.scale.CurrencyScaleHandler;
import kd.fi.bcm.business.util.EntityVersioningUtil;
import kd.fi.bcm.business.util.ModelUtil;
import kd.fi.bcm.business.util.SpreadMemUtil;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.report.cache.DataTypeAcctCacheInfo;
import kd.fi.bcm.formplugin.report.floatreport.FloatLogicImpl;
import kd.fi.bcm.formplugin.report.floatreport.HideLogicImpl;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.template.multiview.validators.TemplateVerification;
import kd.fi.bcm.formplugin.template.util.TemplateFloatUtil;
import kd.fi.bcm.formplugin.util.CellDataTypeUtil;
import kd.fi.bcm.spread.common.variant.Variant;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.event.EventConstant;
import kd.fi.bcm.spread.domain.view.event.NotifyEvent;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;
import kd.fi.bcm.spread.model.IDimMember;

public class AbstractMultiReportPlugin extends AbstractReportBasePlugin implements IIncreaseReportTab, IActiveReportTab, BeforeF7SelectListener {
    private boolean isMockCreateNewData = false;
    private boolean unnum = false;
    private boolean overlimit = false;
    private List<Cell> needToClearCell = new ArrayList<>();
    private HashMap<String, DataTypeAcctCacheInfo> dataTypeMap = new HashMap<>(16);
    private int currencyScale = 2;
    private List<Integer> updateenumindex;
    private boolean isTip = true;

    /**
     * Returns true when a float member cell or a data cell carries a "p" or "r" user object, and
     * then pushes a value back to the client so the edit does not stick.
     */
    private boolean checkChangeFloatF7ByPerm(Cell cell) {
        if (cell.isFloatMember()) {
            Map<Integer, Boolean> rcPerms;
            // Results are cached per thread under "rcPerms" so each row or column is scanned only
            // once.
            if (ThreadCache.get("rcPerms") == null) {
                rcPerms = new HashMap<>(128);
            } else {
                rcPerms = (Map<Integer, Boolean>) ThreadCache.get("rcPerms");
            }

            boolean ishasNoPermOrRead = false;
            // When isHorizon() is 2 the map key is the row index; otherwise it is the column
            // index.
            if (getSpreadModel().isHorizon() == 2) {
                if (rcPerms.get(cell.getRow()) == null) {
                    List<Cell> row = getEffectiveSheet().getRow(cell.getRow());
                    if (row != null) {
                        // A float member is blocked if any cell in its row carries "p" or "r".
                        ishasNoPermOrRead = row.stream().anyMatch(rc -> rc.getUserObject("p") != null || rc.getUserObject("r") != null);
                    }
                    rcPerms.put(cell.getRow(), ishasNoPermOrRead);
                    ThreadCache.put("rcPerms", rcPerms);
                } else {
                    ishasNoPermOrRead = rcPerms.get(cell.getRow());
                }
            } else {
                if (rcPerms.get(cell.getCol()) == null) {
                    List<Cell> col = getEffectiveSheet().getCol(cell.getCol());
                    if (col != null) {
                        ishasNoPermOrRead = col.stream().anyMatch(rc -> rc.getUserObject("p") != null || rc.getUserObject("r") != null);
                    }
                    rcPerms.put(cell.getCol(), ishasNoPermOrRead);
                    ThreadCache.put("rcPerms", rcPerms);
                } else {
                    ishasNoPermOrRead = rcPerms.get(cell.getCol());
                }
            }
            if (ishasNoPermOrRead) {
                List<Map<String, Object>> encryptCells = new ArrayList<>();
                Map<String, Object> valMap = new HashMap<>(16);
                // Sends the cell's current server value back to the client, which undoes the
                // user's edit there.
                valMap.put(SpreadProperties.UpdataValueMethod.R.k(), cell.getRow());
                valMap.put(SpreadProperties.UpdataValueMethod.C.k(), cell.getCol());
                valMap.put(SpreadProperties.UpdataValueMethod.V.k(), cell.getValue());
                encryptCells.add(valMap);
                SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), getSpreadKey(), encryptCells);       //当前cell未授权，清空使用前端原有js脚本
            }
            return ishasNoPermOrRead;
        }
        if (cell.isMdDataDomain()) {
            boolean ishasNoPermOrRead = false;
            if (cell.getUserObject("p") != null || cell.getUserObject("r") != null) {
                ishasNoPermOrRead = true;

                List<Map<String, Object>> encryptCells = new ArrayList<>();
                Map<String, Object> valMap = new HashMap<>(16);
                valMap.put(SpreadProperties.UpdataValueMethod.R.k(), cell.getRow());
                valMap.put(SpreadProperties.UpdataValueMethod.C.k(), cell.getCol());
                // With "r" the real value is restored; with only "p" the value is shown masked.
                if (cell.getUserObject("r") != null) {
                    valMap.put(SpreadProperties.UpdataValueMethod.V.k(), cell.getValue());
                } else {
                    valMap.put(SpreadProperties.UpdataValueMethod.V.k(), "******");
                }
                encryptCells.add(valMap);
                SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), getSpreadKey(), encryptCells); //当前cell未授权，清空使用前端原有js脚本
            }
            return ishasNoPermOrRead;
        }
        return false;
    }

    /**
     * Only DEFAULT and CURRENCY cells are scaled by the report unit.
     */
    public boolean isChangeUnitType(Cell cell) {
        DataTypeEnum cellDataType = getCellDataType(cell);
        return (DataTypeEnum.DEFAULT == cellDataType) || (DataTypeEnum.CURRENCY == cellDataType);
    }

    /**
     * Empty hooks. handleUpdateValueBeforeEvent calls the null-value hook after clearing a
     * non-numeric entry.
     */
    public void rptAdjustOffsetTemplateUpdateValue(Cell cell) {
    }

    public void rptAdjustOffsetTemplateUpdateNullValue(Cell cell) {
    }

    @Override
    protected void registSpreadShortcutKey() {
        super.registSpreadShortcutKey();

        SpreadClientInvoker.invokeRegistShortcutKey(getClientViewProxy(), "report", "fetchCellInfo", "F9", true, true, true);
        SpreadClientInvoker.invokeRegistShortcutKey(getClientViewProxy(), "report", "debugAcct", "F12", true, true, true);
        SpreadClientInvoker.invokeRegistShortcutKey(getClientViewProxy(), "report", "forceReleaseMutex", "M", true, true, true);
        SpreadClientInvoker.invokeRegistShortcutKey(getClientViewProxy(), "report", "lookBackgroundConfig", "C", true, true, true);
        SpreadClientInvoker.invokeRegistShortcutKey(getClientViewProxy(), "report", "showDiff", "Z", true, true, true);
    }

    /**
     * Asks the client for the spread JSON. The callback parameters route the result to
     * showDiff(String).
     */
    public void showDiff() {
        Map<String, String> params = new HashMap<>(16);
        params.put("callback", "invokeAction");    // 用于回调
        params.put("invokemethod", "showDiff");  // 用于标示后台动作
        SpreadClientInvoker.invokeGetSpreadJsonMethod(getClientViewProxy(), "report", params);
    }

    public void showDiff(String json) {
        final TemplateVerification templateVerification = new TemplateVerification(this, "report");
        List<Map<String, Object>> maps = templateVerification.showManagerAndSpreadJsonDiff(json);
        FormShowParameter param = new FormShowParameter();
        param.setFormId("bcm_celldifference");
        param.setCustomParam("celldifference", ObjectSerialUtil.toByteSerialized(maps));
        // The template and spread models are only sent when the template is saved by dimension.
        if (getTemplateModel().isSaveByDim()) {
            param.setCustomParam("template_model", ObjectSerialUtil.toByteSerialized(getTemplateModel()));
            param.setCustomParam("KEY_SPREAD_MODEL", ObjectSerialUtil.toByteSerialized(getSpreadModel()));
        }
        param.setCloseCallBack(new CloseCallBack(this, "bcm_celldifference"));
        param.getOpenStyle().setShowType(ShowType.Floating);
        getView().showForm(param);
    }

    public void lookBackgroundConfig() {
        ListShowParameter param = new ListShowParameter();
        param.setBillFormId("bcm_configsetting");
        param.setShowTitle(true);
        param.setCustomParam("isBackParam", "true");
        param.setCaption(ResManager.loadKDString("后台参数设置列表", "AbstractMultiReportPlugin_4", "fi-bcm-formplugin", new Object[0]));
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);

        getView().showForm(param);
    }


    /**
     * 创建新数据时，初始化报表查询插件
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // A mock creation skips shortcut registration and the linkquery visibility change.
        if (!isMockCreateNewData()) {
            // 注册快捷键事件
            registSpreadShortcutKey();

            // 联查按钮:只在RPT和CM应用中显示
            if ((ModelUtil.queryApp(getView()) != ApplicationTypeEnum.RPT) && (ApplicationTypeEnum.CM != ModelUtil.queryApp(getView()))) {
                getView().setVisible(false, "linkquery");
            } else {
                getView().setVisible(true, "linkquery");
            }
        }
    }

    public void debugAcct() {
        //只弹个框，不要求参数，没选择单元格 或者 单元格公式 也可以弹出来
        ListShowParameter lsp = new ListShowParameter();
        lsp.setBillFormId("bcm_formularegister");
        lsp.getOpenStyle().setShowType(ShowType.Modal);
        getView().showForm(lsp);
    }

    /**
     * 获取单元格信息
     */
    private Map<String, Object> getCellInfo() {
        // Uses the top-left cell of the selection. Returns null and shows a tip when that cell is
        // not a data cell.
        Cell cell = getEffectiveSheet().getCell(getSelectorStartRow(), getSelectorStartCol());
        if (cell != null && cell.isMdDataDomain()) {
            String f7MapFields = getPageCache().get("f7MapFields");
            String[] fields = f7MapFields.split(";");
            StringBuilder info = new StringBuilder();

            Map<String, String> dimNumber2MembNumber = new HashMap<>(16);    // 当前单元格中各维度的number和成员number

            String fyNumber = "";
            String periodNumber = "";
            for (String field : fields) {
                if (getModel().getDataEntityType().getProperties().containsKey(field)) {
                    DynamicObject dyna = getModel().getDataEntity().getDynamicObject(field);
                    if (dyna != null) {
                        String dimNum = dyna.getString("dimension.number");
                        String dimName = dyna.getString("dimension.name");
                        String membNum = dyna.getString("number");
                        String membName = dyna.getString("name");

                        // Form fields are only used for dimensions the cell does not set itself,
                        // so the cell's own members take precedence and no dimension is listed
                        // twice.
                        if (!cell.getMemberFromUserObjectDimNumbers().containsKey(dimNum)) {
                            if ("Year".equals(dimNum)) {
                                fyNumber = membNum;
                            }

                            if ("Period".equals(dimNum)) {
                                periodNumber = membNum;
                            }

                            // "EC" is replaced by the entity's currency for the current year and
                            // period. This only happens when an entity id is present.
                            if (PresetConstant.CURRENCY_DIM.equals(dimNum) && "EC".equals(membNum)) {
                                Map<DimTypesEnum, Object> ids = getCurrentReportCommonParam("id");
                                if (ids.get(DimTypesEnum.ENTITY) != null) {
                                    DynamicObject orgCurrency = getCurrencyDynaObjByOrgId(Long.parseLong(ids.get(DimTypesEnum.ENTITY).toString()), Long.parseLong(ids.get(DimTypesEnum.YEAR).toString()), Long.parseLong(ids.get(DimTypesEnum.PERIOD).toString()));
                                    membNum = orgCurrency.getString("number");
                                    membName = orgCurrency.getString("name");
                                }
                            }

                            info.append(dimName).append('|').append(membNum).append("  ").append(membName).append(';');
                            info.append("\n");
                            dimNumber2MembNumber.put(dimNum, membNum);
                        }
                    }
                }
            }

            String modelNumber = getModelNumber();

            QFilter qFilter = new QFilter("model", "=", getModelId());
            DynamicObjectCollection dims = QueryServiceHelper.query("bcm_dimension", "name,number", new QFilter[]{qFilter});
            Map<String, String> tempMap = new HashMap<>(dims.size());
            for (DynamicObject dim : dims) {
                tempMap.put(dim.getString("number"), dim.getString("name"));
            }

            String finalFyNumber = fyNumber;
            String finalPeriodNumber = periodNumber;
            cell.getMemberFromUserObjectDimNumbers().forEach((dimensionNumber, memberNumber) -> {
                IDNumberTreeNode numberTreeNode = MemberReader.findMemberByNumber(modelNumber, dimensionNumber, memberNumber);
                String name = numberTreeNode.getName();

                // The entity name is resolved by year and period only when both came from the form
                // fields. Otherwise the member's tree name is kept.
                if ("Entity".equals(dimensionNumber) && StringUtils.isNotEmpty(finalFyNumber) && StringUtils.isNotEmpty(finalPeriodNumber)) {
                    Map<String, String> nameByFYAndPeriod = EntityVersioningUtil.getOrgNameByFYAndPeriod(MemberReader.findModelNumberById(getModelId()), Collections.singletonList(memberNumber), finalFyNumber, finalPeriodNumber);
                    if (nameByFYAndPeriod.containsKey(memberNumber)) {
                        name = nameByFYAndPeriod.get(memberNumber);
                    }
                }

                info.append(tempMap.get(dimensionNumber)).append('|').append(memberNumber).append("  ").append(name).append(";\n");
                dimNumber2MembNumber.put(dimensionNumber, memberNumber);
            });

            Map<String, Object> cellInfo = new HashMap<>(2);
            cellInfo.put("infoText", info);
            cellInfo.put("dimNumber2MembNumber", dimNumber2MembNumber);
            return cellInfo;
        } else {
            getView().showTipNotification(ResManager.loadKDString("请选择有效的单元格。", "AbstractMultiReportPlugin_5", "fi-bcm-formplugin", new Object[0]));
            return null;
        }
    }

    @Override
    public void afterSpreadEventHandle(EventConstant.ActionName actionName) {
        super.afterSpreadEventHandle(actionName);
        if (EventConstant.ActionName.UPDATE_VALUE == actionName) {
            if (needToClearCell != null) {
                // Runs after the value update, so clear data and enum refreshes see the applied
                // value.
                FloatLogicImpl.cacheClearDatas(getPageCache(), needToClearCell);
            }
            if (updateenumindex != null) {
                PositionInfo ps = TemplateFloatUtil.getPositionInfobyMemberCell(getSpreadModel(), getSelectorStartRow(), getSelectorStartCol());
                if (ps != null) {
                    FloatLogicImpl.UpdateEnumByindex(this, updateenumindex, ps.getAreaRange());
                }
            }
        }
    }


    /**
     * Rounds a numeric data cell to its account's scale and stores the result. The client gets the
     * value divided by the report unit.
     */
    private void handleCurrencyScale(Cell cell) {
        if (!cell.isMdDataDomain()) {
            return;
        }
        Variant val = cell.getVariant();
        if (val.isNull() || val.isEmpty()) {
            return;
        }
        if (!val.isNumeric()) {
            return;
        }
        // Float member cells are left unrounded.
        if (cell.getUserObject("floatmember") != null && (Boolean) cell.getUserObject("floatmember")) {
            return;
        }
        DataTypeEnum dataType = CellDataTypeUtil.getCellDataType(getModelId(), cell, getPageCache(), getSpreadModel(), dataTypeMap);
        if ((dataType != DataTypeEnum.DEFAULT) && (dataType != DataTypeEnum.CURRENCY)) {
            return;
        }
        BigDecimal numVal = val.toBigDecimal();
        int scale = currencyScale;
        List<String> accountnumber = new ArrayList<>();
        for (IDimMember account : cell.getUserObject().getMemberFromUserObject()) {
            if ("Account".equals(account.getDimension().getNumber())) {
                accountnumber.add(account.getNumber());
            }
        }
        // If the cell has no Account member, the account selected on the form is used.
        if (accountnumber.size() == 0) {
            String fieldAccountNumber = getModel().getDataEntity().getDynamicObject("bcm_accountmembertree").getString("number");
            accountnumber.add(fieldAccountNumber);
        }
        Map<String, Integer> accountList = CurrencyScaleHandler.getAccountScale(getModelId(), accountnumber);
        // Only the first account decides the scale. Without a configured scale, currencyScale is
        // used.
        if (accountList.get(accountnumber.get(0)) != null) {
            scale = accountList.get(accountnumber.get(0));
        }
        if (numVal != null) {
            numVal = CurrencyScaleHandler.handleByScaleEnum(numVal, scale);
            cell.setValue(numVal);
        }
        int unit = getReportUnitInfo();
        if (unit != 0 && numVal != null) {
            // Dividing by a power of ten always ends, so no MathContext is needed. With unit 4,
            // 12345 becomes 1.2345 for display, while the cell keeps 12345.
            numVal = numVal.divide(BigDecimal.TEN.pow(unit));
        }
        // Formula cells are not pushed to the client here.
        if (!cell.hasFormula()) {
            mergeInvokeUpdateValueCommands(Lists.newArrayList(packedUpdateCellMap(cell.getRow(), cell.getCol(), numVal)));
        }
    }


    /**
     * 获取币种小数位数
     */
    protected int getCurrencyScale() {
        // Scale is looked up by scenario and currency, and cached in the page cache under
        // "modelId|scenario|currency".
        Map<DimTypesEnum, Object> param = getCurrentReportCommonParam("number");
        // 情景
        String scenario = param.get(DimTypesEnum.SCENARIO).toString();
        // 币种
        String currency = param.get(DimTypesEnum.CURRENCY).toString();
        // EC币则找对应的主体币种
        if (currency.equals("EC")) {
            String entityNumber = (String) getCurrentOrgInfo().p2;
            QFilter numberFilter = new QFilter("number", "=", entityNumber);
            DynamicObject entity = BusinessDataServiceHelper.loadSingleFromCache("bcm_entitymembertree", "id,number,currency", new QFilter[]{new QFilter("model", "=", getModelId()), numberFilter});
            currency = entity.getString("currency.number");
        }
        if (currency.equals("DC")) {// DC是对应子类的本位币
            String bp = SpreadMemUtil.getMemFromFilter(getSpreadModel(), DimTypesEnum.PROCESS.getNumber());
            // DC is only resolved when the filter has a process member; otherwise the literal "DC"
            // is used in the lookup.
            if (bp != null) {
                currency = (String) TransMemberUtil.transOrgAndCurbyOrgId(getModelId(), ((Long) getRealOrgInfo().p1).longValue(), bp, currency, 0L, 0L).p2;
            }
        }
        String scaleCache = getPageCache().get(String.join("|", getModelId() + "", scenario, currency));
        if (StringUtils.isNotEmpty(scaleCache)) {
            return Integer.parseInt(scaleCache);
        }

        // 选择的字段
        String selectFields = "scaleentry.scale as scale";
        // 数据模型过滤条件
        QFilter modelFilter = new QFilter("model", "=", getModelId());
        // 情景过滤条件
        QFilter scenarioFilter = new QFilter("number", "=", scenario);
        // 币种过滤条件
        QFilter currencyFilter = new QFilter("scaleentry.currency.number", "=", currency);
        QFilter[] filters = new QFilter[]{modelFilter, scenarioFilter, currencyFilter};
        DynamicObject dimObj = QueryServiceHelper.queryOne("bcm_scenemembertree", selectFields, filters);

        // 默认小数位数是2
        int scale = 2;
        // Falls back to 2 when there is no scenario row or its scale is null. The fallback is
        // cached too.
        if (dimObj != null && dimObj.get("scale") != null) {
            scale = dimObj.getInt("scale");
        }
        getPageCache().put(String.join("|", getModelId() + "", scenario, currency), String.valueOf(scale));
        return scale;
    }

    /**
     * Validates an entered value before it is applied. Cancelling the event keeps the value out of
     * the model.
     */
    private void handleUpdateValueBeforeEvent(NotifyEvent e) {
        Cell cell = (Cell) e.getSource();
        // In view mode (except MSN templates) the tip is shown only once per plugin instance.
        // Input is still cancelled unless isCsl() is true.
        if ((isView()) && template.getTemplateType().intValue() != TemplateTypeEnum.MSN.getType()) {
            if (isTip) {
                getView().showTipNotification(ResManager.loadKDString("报表查询页面录入值或者删除的值不会保存。", "AbstractMultiReportPlugin_7", "fi-bcm-formplugin", new Object[0]));
                isTip = false;
            }
            if (!isCsl()) {
                e.setCancel(true);
            }


        }
        HideLogicImpl.checkAndFixHideMember(getModelId(), getSpreadModel(), cell, true);
        if (cell.isMdDataDomain()) {
            Variant val = new Variant((Object) e.getParam());
            DataTypeEnum celldt = getCellDataType(cell);
            // Text, enum and date cells skip the numeric and limit checks.
            if ((DataTypeEnum.TXT == celldt) || (DataTypeEnum.ENUMTP == celldt) || (DataTypeEnum.DATETP == celldt)) {
                return;
            }
            // A non-numeric entry clears the cell and cancels the event. The tip appears only for
            // the first such entry.
            if (!val.isNull() && !val.isNumeric()) {
                cell.setValue(null);
                e.setCancel(true);
                if (!cell.hasFormula()) {
                    String message = ResManager.loadKDString("不支持填入非数值内容!", "AbstractMultiReportPlugin_8", "fi-bcm-formplugin", new Object[0]);
                    showMessage(message, e, !unnum);
                    unnum = true;
                    rptAdjustOffsetTemplateUpdateNullValue(cell);
                }
                return;
            }
            // A value over the limit is cancelled the same way. Its tip is also shown only once.
            if (!isPassValue(e)) {
                e.setCancel(true);
                String message = ResManager.loadKDString("超过限制数值！", "AbstractMultiReportPlugin_9", "fi-bcm-formplugin", new Object[0]);
                showMessage(message, e, !overlimit);
                overlimit = true;
            }
        }
    }

    /**
     * Null is not blank. An empty string, or one made only of half-width or full-width spaces, is
     * blank. Tabs and other whitespace are not blank.
     */
    public static boolean isBlank(String str) {
        boolean isBlank = false;
        if (str != null) {
            isBlank = true;
            for (int i = 0; i < str.length(); i++) {
                if (str.charAt(i) != ' ' && str.charAt(i) != '　') {
                    isBlank = false;
                    break;
                }
            }
        }
        return isBlank;
    }

    private void showMessage(String message, NotifyEvent e, boolean isShowTip) {
        Cell cell = (Cell) e.getSource();
        // The client cell is always cleared, even when the tip is suppressed.
        mergeInvokeUpdateValueCommands(Lists.newArrayList(packedUpdateCellMap(cell.getRow(), cell.getCol(), null)));
        if (isShowTip) {
            getView().showTipNotification(message);
        }
    }


    /**
     * The value is adjusted by the report unit, then checked against Long.MAX_VALUE.
     */
    private boolean isPassValue(NotifyEvent e) {
        BigDecimal bd = checkUpdateCellValByUnit(e);
        int xsws = bd.scale();
        // More than 14 decimals is cut to 10 with HALF_UP rounding. For example, 1.123456789012345
        // (scale 15) becomes 1.1234567890.
        xsws = xsws > 14 ? 10 : xsws;
        bd = bd.setScale(xsws, RoundingMode.HALF_UP);
        // Only the upper bound is checked: 9223372036854775808 fails, and 9223372036854775807
        // passes.
        if (bd.compareTo(new BigDecimal(Long.MAX_VALUE)) > 0) {
            return false;
        } else {
            return true;
        }
    }
}
