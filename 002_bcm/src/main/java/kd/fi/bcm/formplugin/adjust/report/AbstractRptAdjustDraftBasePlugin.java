package kd.fi.bcm.formplugin.adjust.report;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.spread.event.ISpreadAction;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.scale.CurrencyScaleHandler;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.formplugin.template.model.AskExcuteInfo;
import kd.fi.bcm.formplugin.util.AdjustModelUtil;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import kd.fi.bcm.spread.common.variant.Variant;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.event.EventConstant;
import kd.fi.bcm.spread.domain.view.event.IAfterEventHandle;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.Dimension;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;

/**
 * desc: 调整日志报表抽象类
 */

public class AbstractRptAdjustDraftBasePlugin extends AbstractAdjustBasePlugin implements SingleMemberF7Util.ISingleMemberF7Handle, BeforeF7SelectListener, IAfterEventHandle {

    private static final String OPERATION_PERM_CONTROL = "OperationPermControl";
    protected static final String f7MapCACHEKEY = "f7KeyValueMap";
    protected static final String f7KeyPrefix = "bcm_";
    protected static final String SPREAD_KEY = "adjustreport";
    private static final String action_back = "action_back";
    private static final String action_audit = "action_audit";
    protected static final String IS_USE_CODE_RULE = "isUseCodeRule";
    protected static final String IS_ADD_VIEW = "isAddView";
    protected static final String IS_MODIFIABLE = "isModifiable";
    protected static final String SHOW_NUMBER = "showNumber";
    private static final String[] pro = {"adjust", "model", "scenario", "year", "period", "process", "audittrail",
            "entity", "internalcompany", "account", "changetype", "currency", "multigaap", "datasort", "mycompany",
            "dim1", "dim2", "dim3", "dim4", "dim5", "dim6"};
    private static final String ACTION_NORMAL_TO_PERIOD = "btn_normal_to_period";
    private static final String ACTION_NORMAL_TO_YEAR = "btn_normal_to_year";
    private static final String ACTION_CONTINUE_TO_NORMAL = "btn_continue_to_normal";
    public static final String OTHERCURRENCYMAP = "otherCurrencyMap";

    public static final String FOREIGN_CONVERT_DIFF = "1";
    public static final String RATE_CONVERT_DIFF = "2";

    private String getConvertDiffText() {
        return ResManager.loadKDString("折算差","AbstractRptAdjustDraftBasePlugin_1","fi-bcm-formplugin",new Object[0]);
    }
    private String getRateDiffText() {
        return ResManager.loadKDString("汇率差","AbstractRptAdjustDraftBasePlugin_2","fi-bcm-formplugin",new Object[0]);
    }

    public static final String CACHE_SORT_FLAG = "sortFlag";
    protected static final List<String> interseq = Arrays.asList(new String[]{"a", "b", "c", "d", "e", "f", "g", "h", "i"});

    @Override
    public void initialize() {
        super.initialize();
        getView().addService(ISpreadAction.class, getSpreadDataModelService());
        initSpreadListener();
        //从复制页面打开时不显示关联事项工具栏按钮
        if (getView().getParentView() != null && getView().getParentView().getPageId().startsWith("copyFrom")) {
            getView().setVisible(false, "btn_createlinkage");
        }
    }

    @Override
    public String getSpreadKey() {
        return SPREAD_KEY;
    }

    @Override
    protected void addChangeDataSign(Integer... row) {
        super.addChangeDataSign(row);
        for (int r : row) {
            // The entry source is only filled when empty, so an existing source is never
            // overwritten. It is 4 on a link page and 3 otherwise.
            if (getAdjustSheetHandler().getCellValue(r, createOrGetIndexMap().get("entrysource"), Integer.class) == null) {
                getAdjustSheetHandler().setCellValue(r, createOrGetIndexMap().get("entrysource"), Integer.toString(isLinkPage() ? 4 : 3));
            }
        }
        // Amounts are recalculated only after every changed row has its entry source, and the form
        // is marked modified before the after-event handling runs.
        calMoney();
        setModifyStatus(true);
        doAfterSpreadEventHandle(false);
    }

    @Override
    public void updateRowAndCol(AskExcuteInfo excuteinfo) {
        super.updateRowAndCol(excuteinfo);
        setModifyStatus(true);
    }

    @Override
    protected void handleCurrencyScale(Cell cell) {
        int col = cell.getCol();
        Cell colCell = getEffectiveSheet().getCell(0, col);
        // Row 0 carries each column's entitysign. Columns without one are left untouched.
        if (colCell.getUserObject("entitysign") == null) {
            return;
        }
        // ischanged, rate*, entrysource and description columns are written back as entered, with
        // no scale rounding.
        if ("ischanged".equals(colCell.getUserObject("entitysign")) || colCell.getUserObject("entitysign").toString().startsWith("rate") ||
                "entrysource".equals(colCell.getUserObject("entitysign")) || "description".equals(colCell.getUserObject("entitysign"))) {
            getAdjustSheetHandler().setCellValue(cell.getRow(), cell.getCol(), cell.getValue());
        } else {
            Variant val = cell.getVariant();
            // Empty or non-numeric input is left as is, without scaling or range checking.
            if (val.isNull() || val.isEmpty() || !val.isNumeric()) {
                return;
            }
            // The amount is checked with trailing zeros stripped, so 1.500 is checked as 1.5. A
            // failing value is not kept: the tip is shown and the cell is emptied.
            if (!AdjustmentServiceHelper.checkAmountOutOfRange(val.toBigDecimal().stripTrailingZeros())) {
                getView().showTipNotification(ResManager.loadKDString("最大支持15位整数，20位小数的数值。", "AbstractRptAdjustDraftBasePlugin_3", "fi-bcm-formplugin", new Object[0]));
                // 去除错误的输入
                getAdjustSheetHandler().setCellValue(cell.getRow(), cell.getCol(), null);
                return;
            }
            String scenarioMemberNumber = ((DynamicObject) getValue(sugarF7Key("bcm_scenemembertree", "Scenario"))).getString("number");
            if (scenarioMemberNumber == null) {
                return;
            }
            //每行的币种可能不同，按行取币种
            String currencyMemberNumber = resloveRowCurrency(cell.getRow()).p2;
            if(currencyMemberNumber==null) return;
            // Scale is resolved in order: the scenario's scale for the row's currency (2 when none
            // is configured), then the account's own scale if the row's account number has an
            // entry in the model's account scale map. For example, a currency scale of 2 and an
            // account scale of 4 round the value to 4 places.
            int scale = getCurrencyScale(scenarioMemberNumber, currencyMemberNumber);
            Map<String, Integer> accountScaleMap = CurrencyScaleHandler.getAccountScale(getAdjustModel().getModelId());
            Cell accountCell = getEffectiveSheet().getCell(cell.getRow(), createOrGetIndexMap().get("Account"));
            IDNumberTreeNode tree = null;
            if (accountCell != null) {
                tree = MemberReader.findMemberById(getAdjustModel().getModelId(), "bcm_accountmembertree",
                        (Long) accountCell.getUserObject("membid", 0L));
            }
            if (tree != null && accountScaleMap.get(tree.getNumber()) != null) {
                scale = accountScaleMap.get(tree.getNumber());
            }
            BigDecimal result = CurrencyScaleHandler.handleByScaleEnum(val.toBigDecimal(), scale);
            getAdjustSheetHandler().setCellValue(cell.getRow(), cell.getCol(), result);
        }
    }

    private int getCurrencyScale(String scenario, String currency) {
        String selectFields = "scaleentry.scale as scale";
        QFilter modelFilter = new QFilter("model", QCP.equals, getModelId());
        QFilter scenarioFilter = new QFilter("number", QCP.equals, scenario);
        QFilter currencyFilter = new QFilter("scaleentry.currency.number", QCP.equals, currency);
        // The Currency, EC and PC members are excluded, so for them no row matches and the default
        // of 2 is returned.
        QFilter currencyNotInFilter = new QFilter("scaleentry.currency.number", QCP.not_in, new String[]{"Currency", "EC", "PC"});
        QFilter[] filters = {modelFilter, scenarioFilter, currencyFilter, currencyNotInFilter};
        DynamicObject dimObj = QueryServiceHelper.queryOne("bcm_scenemembertree", selectFields, filters);
        // No matching scenario row, or no scale on it, gives 2 decimal places.
        if (dimObj == null || dimObj.get("scale") == null) {
            return 2;
        }
        int scale = dimObj.getInt("scale");

        return scale;

    }

    @Override
    public void afterSpreadEventHandle(EventConstant.ActionName actionName) {
        // Only value updates count as edits. Other spread actions do not mark the form modified.
        if (EventConstant.ActionName.UPDATE_VALUE == actionName) {
            doAfterSpreadEventHandle(true);
            setModifyStatus(true);
        }
    }

    @Override
    public void showFormulaPanel(int row, int col) {
    }

    @Override
    protected void handleUpdateValueEvent(Cell cell) {
        // Member data from the previous value is dropped before the new input is resolved.
        cell.clearMembersOfUserObject();
        Cell header = getHeader(cell.getCol());
        if (header == null) {
            return;
        }
        String entitysign = (String) header.getUserObject("entitysign");
        // On rows that cannot take input, the value is cleared both locally and on the client.
        if (checkIfSpreadCanBeInput(cell.getRow())) {
            if (!AdjustModelUtil.NOT_DIMENSION.contains(entitysign) && entitysign.startsWith(f7KeyPrefix)) {
                // 输入值若为F7类型，则进行处理，否则不处理
                handleUpdateDimensionValueEvent(cell, entitysign, cell.getValue() == null ? null : cell.getValue().toString());
            } else {
                // 非F7类型(非维度类型的行项目也算)，更新普通类型的cell值
                handleUpdateNoDimensionValueEvent(cell, entitysign);
            }
        } else {
            cell.setValue(null);
            mergeInvokeUpdateValueCommands(Lists.newArrayList(AdjustModelUtil.packedUpdateCellMap(cell.getRow(), cell.getCol(), null)));
        }
        //成员标签校验不通过时清空数据
        List<IDimMember> members = cell.getMemberFromUserObject();
        // The label check uses only the first member of the cell, and a failed check clears the
        // cell.
        if (members != null && members.size() > 0) {
            IDimMember member = members.get(0);
            Map<String, String> dimMemberNumberMap = new HashMap<>(16);
            Map<String, String> dimEntityNumbermap = new HashMap<>(16);
            dimMemberNumberMap.put(member.getDimension().getNumber(), member.getNumber());
            dimEntityNumbermap.put(member.getDimension().getNumber(), entitysign);
            if (!checkLable(dimMemberNumberMap, dimEntityNumbermap)) {
                clearData(cell);
            }
        }
        // The spread model is cached after every update, including rejected ones.
        cacheSpreadModel();
    }

    protected void handleUpdateDimensionValueEvent(Cell cell, String entitysign, String input) {

        // Row 0 is the header row and is never treated as data input.
        if(cell.getRow()==0)return;

        // Old dimensions and user objects are cleared so that no stale member survives a new or
        // empty input.
        cell.getDimensions().clear();
        cell.getUserObject().clear();
        if (StringUtils.isEmpty(input)) { // 若输入框被清空，则进行处理
            // Clearing the entity also removes the row's entity data, while clearing any other
            // dimension resets the amount.
            if ("bcm_entitymembertree".equals(entitysign)) {
                deleteCellEntity(cell.getRow());
            } else {
                // 设置借贷金额
                AdjustModelUtil.setBigDecimalValue(cell, null);
            }
            cell.setValue(null);
            cell.removeUserObject("entitysign");
            mergeInvokeUpdateValueCommands(Lists.newArrayList(AdjustModelUtil.packedUpdateCellMap(cell.getRow(), cell.getCol(), null)));
        } else { // 若输入了内容
            List<Map<String, Object>> cellValues = new ArrayList<>(10);
            String dimNumber = ((IDimension) getEffectiveSheet().getCell(0, cell.getCol()).getDimensions().get(0)).getNumber();
            Map<String, Object> memberMap = resolveMemberMsgByInput(input, entitysign, dimNumber, cell.getRow());
            // Input that resolves to no member is discarded in the same way as an emptied cell.
            if (memberMap == null) {
                if ("bcm_entitymembertree".equals(entitysign)) {
                    deleteCellEntity(cell.getRow());
                }
                cell.setValue(null);
                mergeInvokeUpdateValueCommands(Lists.newArrayList(AdjustModelUtil.packedUpdateCellMap(cell.getRow(), cell.getCol(), null)));
                cell.removeUserObject("entitysign");
                return;
            }
            Dimension dim = (Dimension) getHeader(cell.getCol()).getDimension(0);
            if ("bcm_entitymembertree".equals(entitysign)) {
                dealEntityCell(cell, memberMap, cellValues);
            } else {
                updateDimCell2UserObject(cell, entitysign, dim, memberMap);
                if ("bcm_accountmembertree".equals(entitysign)) {
                    cell.setUserObject("drcrdirect", memberMap.get("drcrdirect"));
                } else if ("bcm_mergenode".equals(entitysign)) {
                    cell.setUserObject("longnumber", memberMap.get("longnumber"));
                    // Picking a merge node removes the entity already on the row.
                    deleteCellEntity(cell.getRow());
                }
            }

            // Show flags are cached per thread under dimension number plus model id, so the query
            // runs at most once per dimension within a thread. A missing style row yields false
            // for both flags.
            Pair<Boolean, Boolean> showPair = (Pair<Boolean, Boolean>) ThreadCache.get(dim.getNumber() + getModelId() + "adjustShowtype", () -> {
                DynamicObject spreadStyle = QueryServiceHelper.queryOne("bcm_spreadstyle", "isshownumber, isshowname",
                        new QFilter[]{new QFilter("model", QCP.equals, getModelId()), new QFilter("dimension.number", QCP.equals, dim.getNumber())});
                boolean isshownumber = spreadStyle != null && spreadStyle.getBoolean("isshownumber");
                boolean isshowname = spreadStyle != null && spreadStyle.getBoolean("isshowname");
                return Pair.onePair(isshownumber, isshowname);
            });
            // A number-only or name-only display gets a trailing space appended. When both flags
            // are set, and also when neither is set, the cell shows name|number.
            if (showPair.p1 && !showPair.p2) {
                cell.setValue(cell.getUserObject("membnumber") + " ");
            } else if (showPair.p2 && !showPair.p1) {
                cell.setValue(cell.getUserObject("membname") + " ");
            } else if (showPair.p2 && showPair.p1) {
                cell.setValue(cell.getUserObject("membname") + "|" + cell.getUserObject("membnumber"));
            } else {
                cell.setValue(cell.getUserObject("membname") + "|" + cell.getUserObject("membnumber"));
            }
            cellValues.add(AdjustModelUtil.packedUpdateCellMap(cell.getRow(), cell.getCol(), cell.getValue()));
            mergeInvokeUpdateValueCommands(cellValues);
            // Counts each successfully resolved dimension input.
            pasteNum++;
        }
    }

    private void dealEntityCell(Cell cell, Map<String, Object> memberMap, List<Map<String, Object>> cellValues) {
        // The index map is refreshed here because the merge node and Currency columns are located
        // through it.
        indexMap = createOrGetIndexMap();

        Dimension dim = (Dimension) getHeader(cell.getCol()).getDimension(0);
        updateDimCell2UserObject(cell, "bcm_entitymembertree", dim, memberMap);
        /**
         * 合并节点在分录中维护时，若该行合并节点为空，则以实体的父节点填入，并按实体维的展示设置显示
         */
        DynamicObject spreadStyle = QueryServiceHelper.queryOne("bcm_spreadstyle", "isshownumber, isshowname",
                new QFilter[]{new QFilter("model", QCP.equals, getModelId()), new QFilter("dimension.number", QCP.equals, "Entity")});
        boolean isshownumber = spreadStyle != null && spreadStyle.getBoolean("isshownumber");
        boolean isshowname = spreadStyle != null && spreadStyle.getBoolean("isshowname");
        String mergeNum = ((DynamicObject) getValue("entity")).getString("number");
        if (getAdjustModel().isMergeinspread()) { // 合并节点在分录中维护
            // When the merge node is kept in the entries and this row's merge cell is empty, it is
            // filled with the entity's parent. Its display uses the Entity dimension's style, with
            // number taking precedence over name. Otherwise mergeNum stays the header entity's
            // number.
            Cell mergeCell = getEffectiveSheet().getCell(cell.getRow(), indexMap.get("bcm_mergenode"));
            if (StringUtils.isEmpty((String) mergeCell.getValue())) {
                updateDimCell2UserObject(mergeCell, "bcm_entitymembertree", dim, (Map<String, Object>) memberMap.get("parent"));
                if (isshownumber) {
                    mergeCell.setValue(mergeCell.getUserObject("membnumber"));
                } else if (isshowname) {
                    mergeCell.setValue(mergeCell.getUserObject("membname"));
                }
                cellValues.add(AdjustModelUtil.packedUpdateCellMap(mergeCell.getRow(), mergeCell.getCol(), mergeCell.getValue()));
            }
            mergeNum = mergeCell.getUserObject("membnumber").toString();
        }

        if (isCurrInSpread()) {
            //调整类流程下按合并节点取币种信息
            boolean isAdj = "ADJ".equals(adjust.getProcess()) || "CADJ".equals(adjust.getProcess()) || "EJE".equals(adjust.getProcess())||"CCADJ".equals(adjust.getProcess());
            if(isAdj) memberMap = getMemberMsgByInput(mergeNum, "bcm_entitymembertree", "Entity");

            Cell currCell = getEffectiveSheet().getCell(cell.getRow(), indexMap.get("Currency"));
            Map<String, Object> ec = (Map<String, Object>) memberMap.get(DimTypesEnum.CURRENCY.getNumber());
            Map<String, Object> pc = (Map<String, Object>) ((Map<String, Object>) memberMap.get("parent")).get(DimTypesEnum.CURRENCY.getNumber());
            // This recurses into the currency cell of the same row. Under RAdj the parent's
            // currency is used, otherwise the entity's own currency. Both maps must be present in
            // memberMap, or this line fails.
            handleUpdateDimensionValueEvent(currCell, "bcm_currencymembertree", "RAdj".equals(getAdjustModel().getProcess()) ? (String) pc.get("number") : (String) ec.get("number"));
        }
    }

    protected void updateDimCell2UserObject(Cell cell, final String entitysign, Dimension dim, Map<String, Object> memberMap) {
        // memberMap must hold name, number and id, and id must parse as a long, or this throws.
        String name = memberMap.get("name").toString(),
                number = memberMap.get("number").toString();
        IDimMember member = new DimMember(name, number, null, dim);
        member.setId(Long.parseLong(memberMap.get("id").toString()));
        cell.addDim2UserObject(member);
        cell.setUserObject("membid", member.getId());
        cell.setUserObject("membname", name);
        cell.setUserObject("membnumber", number);
        cell.setUserObject("entitysign", entitysign);
        // This name|number value may be replaced afterwards by the caller according to the display
        // style.
        cell.setValue(name + "|" + number);
        if ("bcm_entitymembertree".equals(entitysign) || "bcm_mergenode".equals(entitysign)) {
            Map<String, Object> ec = (Map<String, Object>) memberMap.get(DimTypesEnum.CURRENCY.getNumber());
            // A member without a parent gives no pc, and its cell keeps no pc user object.
            Map<String, Object> pc = (Map<String, Object>) ((Map<String, Object>)memberMap.getOrDefault("parent",Collections.emptyMap())).get(DimTypesEnum.CURRENCY.getNumber());
            if (ec != null) {
                // Currencies are stored as id_number. For example, id 100 with number USD is
                // stored as 100_USD. orgCurrency is set only for entity cells.
                cell.setUserObject("ec", ec.get("id") + "_" + ec.get("number"));
                if ("bcm_entitymembertree".equals(entitysign)) {
                    cell.setUserObject("orgCurrency", ec.get("id"));
                }
            }
            if (pc != null) {
                cell.setUserObject("pc", pc.get("id") + "_" + pc.get("number"));
            }
        }
    }

    private boolean checkAccountcaltype(String entitysign, String dimNumber, String input) {
        QFilter fmodelid = new QFilter("model", "=", getModelId());
        QFilter fdim = new QFilter("dimension.number", "=", dimNumber);
        fdim.and("number", "=", input).and("dimension.model", QCP.equals, getModelId());
        String selectStr = "id,number,iscaltype,";
        // Returns false when no member with this number exists in the model's dimension.
        DynamicObject obj = BusinessDataServiceHelper.loadSingleFromCache(entitysign,
                selectStr, new QFilter[]{fmodelid, fdim});
        if (obj != null) {
            return obj.getBoolean("iscaltype");
        }
        return false;
    }

}
