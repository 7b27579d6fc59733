/*
 * Edit form plugin for a business rule whose entry grid holds logic rows. It opens each logic in
 * its own main-window tab, deletes selected logics, and opens modal sort and preview forms. Before
 * binding, each row's stored condition and scope strings are rewritten into readable text: their
 * ";" and "|" separated parts are parsed, and member, combo, property and check-content names are
 * resolved. A counter kept as text in the page cache tracks open logic tabs. The two tab openers
 * raise it, the "add_logic" close callback lowers it, and beforeClosed refuses to close the rule
 * while it is above zero. Custom property lookups are cached in the same page cache per dimension
 * and property number.
 */
package kd.fi.bcm.formplugin.computing;

import com.google.common.base.Objects;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.bizrule.BizRuleConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.util.LongUtil;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

/**
 * 业务规则配置编辑插件
 */
public class BizRuleConfigEditPlugin extends BizRuleEditPlugin {

    /**
     * Localized name of the add action, passed to writeOperationLog when a new logic tab is
     * requested.
     */
    private static String getOperationAdd() {
        return ResManager.loadKDString("新增", "BizRuleConfigEditPlugin_6", "fi-bcm-formplugin",
            new Object[0]);
    }

    /**
     * Localized name of the delete action, logged once for each logic removed in confirmCallBack.
     */
    private static String getOperationDelete() {
        return ResManager.loadKDString("删除", "BizRuleConfigEditPlugin_7", "fi-bcm-formplugin",
            new Object[0]);
    }

    /**
     * 记录子页面打开的数量，key
     */
    private static final String subViewNums = "subViewNums";

    /**
     * Registers a hyperlink handler on the logic grid: clicking a link in a row opens that row's
     * logic for editing, or brings its tab forward when it is already open.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid ruleConfigEntry = this.getControl("entryentity");
        // 添加单行超链接事件监听器
        ruleConfigEntry.addHyperClickListener(evt -> {
            EntryGrid source = (EntryGrid) evt.getSource();
            DynamicObject[] dataEntitys = source.getEntryData().getDataEntitys();
            int rowIndex = evt.getRowIndex();
            // The event's row index points into the grid's current data entities, so the clicked
            // row maps directly to the entry object passed to the edit-tab opener.
            DynamicObject bizruleConfig = dataEntitys[rowIndex];
            this.openNewTab(new FormShowParameter(), bizruleConfig);
        });

    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Rewrites every row's display columns from the stored columns before rendering;
        // logic_condition and logic_scope themselves stay unchanged, and toString expects both
        // values to be non-null.
        int rows = this.getModel().getEntryEntity("entryentity").size();
        for (int i = 0; i < rows; i++) {
            String condition = this.getModel().getValue("logic_condition", i).toString();
            String scope = this.getModel().getValue("logic_scope", i).toString();
            this.getModel().setValue("logic_condition_appear", getAppearCondition(condition), i);
            this.getModel().setValue("logic_scope_appear", getAppearScope(scope), i);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        // checkPerm runs for every item key before the switch, including keys the switch ignores.
        this.checkPerm(key);

        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        FormShowParameter showParameter = new FormShowParameter();
        // The rule id is 0 until the rule has been saved; btn_add relies on that to detect a new
        // rule that was never stored.
        long bizRuleId = (long) this.getModel().getValue("id");
        switch (key) {

            case "btn_add":
                // Number and name are both sent to the logic tab and to the operation log, so
                // adding a logic is refused while either is empty.
                if (StringUtils.isEmpty(this.getModel().getValue("number").toString())
                    || StringUtils.isEmpty(this.getModel().getValue("name").toString())) {
                    this.getView().showTipNotification(ResManager.loadKDString("规则必录项不能为空。",
                        "BizRuleConfigFormPlugin_0", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                String number = this.getModel().getValue("number").toString();
                String name = this.getModel().getValue("name").toString();
                // A new rule that was never saved is saved first so the logic tab receives a
                // stored rule id; if the save fails, no tab is opened and nothing is logged.
                if ((status == OperationStatus.ADDNEW) && (bizRuleId == 0)) {
                    OperationResult result = this.getView().invokeOperation("save");
                    if (!result.isSuccess()) {
                        return;
                    }
                }
                this.openNewTab(showParameter);
                // The log entry records the rule's number and name with a success status as soon
                // as the tab is requested, not when the logic itself is saved.
                this.writeOperationLog(getOperationAdd(), number, name, getOperationStstusSuccess());
                break;

            case "btn_delete":
                EntryGrid entryGrid = this.getControl("entryentity");
                // Selected row indexes of the grid; with none selected the user gets a tip and no
                // confirmation appears.
                int[] selectRows = entryGrid.getEntryState().getSelectedRows();
                if (selectRows.length < 1) {
                    this.getView().showTipNotification(
                        ResManager.loadKDString("未选择可删除的行记录。", "BizRuleConfigFormPlugin_3",
                            "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                // Deletion happens only in confirmCallBack, after the user answers Yes to this
                // prompt with callback id "delLogicCofirm".
                this.getView().showConfirm(
                    ResManager.loadKDString("是否删除所选逻辑，删除后无法恢复。", "", "", new Object[0]),
                    MessageBoxOptions.YesNo, new ConfirmCallBackListener("delLogicCofirm"));
                break;
            case "btn_level":
                // Reloads the rows first so the emptiness check and the serialized entries reflect
                // the stored data.
                this.refresh();
                EntryGrid entryGrid1 = this.getControl("entryentity");
                if (ArrayUtils.isEmpty(entryGrid1.getEntryData().getDataEntitys())) {
                    this.getView().showTipNotification(ResManager.loadKDString("没有规则需要排序。",
                        "BizRuleListPlugin_54", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                showParameter
                    .setCustomParam("KEY_MODEL_ID",
                        this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
                showParameter.setFormId("bcm_logicrulesort");
                showParameter.setCustomParam("bizRuleId", bizRuleId);
                // The whole entry collection is passed Base64-serialized so the sort form can show
                // and reorder the logics; its close callback "btn_level" triggers a refresh here.
                showParameter.setCustomParam("logics",
                    SerializationUtils.serializeToBase64(this.getModel().getEntryEntity("entryentity")));
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                showParameter.setCloseCallBack(new CloseCallBack(this, "btn_level"));
                this.getView().showForm(showParameter);
                break;

            case "btn_preview":
                // Preview opens modally with only the model and the rule id; its close callback id
                // "btn_preview" is not handled in closedCallBack, so nothing reloads after it
                // closes.
                showParameter
                    .setCustomParam("KEY_MODEL_ID",
                        this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
                showParameter.setCustomParam("bizRuleId", bizRuleId);
                // 勾稽配置查看页面
                showParameter.setFormId("bcm_configruleview");
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                showParameter.setCloseCallBack(new CloseCallBack(this, "btn_preview"));
                this.getView().showForm(showParameter);
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // Closing the sort dialog or a logic tab may have changed the stored logics, so both
        // reload the grid.
        if ("btn_level".equals(actionId) || "add_logic".equals(actionId)) {
            refresh();
            // Each close callback from a logic tab lowers the open-page counter by one after the
            // rows are reloaded; the sort dialog never raised it.
            if ("add_logic".equals(actionId)) {
                this.subSubViewNums();
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        // Runs only for the delete prompt and only on Yes; answering No leaves the rule and the
        // grid unchanged.
        if ("delLogicCofirm".equals(callBackId)
            && Objects.equal(event.getResult(), MessageBoxResult.Yes)) {

            EntryGrid entryGrid = this.getControl("entryentity");
            int[] rows = entryGrid.getEntryState().getSelectedRows();
            int[] selectRows = rows;
            DynamicObject row = this.getModel().getEntryRowEntity("entryentity", rows[0]);
            // Entry ids are collected instead of row indexes because the rule is reloaded from the
            // database below, and its rows need not follow the grid's order.
            Set<Long> entryIds = new HashSet<>(selectRows.length);
            for (int i = 0; i < selectRows.length; i++) {
                entryIds.add(this.getModel().getEntryRowEntity("entryentity", selectRows[i]).getLong("id"));
            }

            // Works on a freshly loaded copy of the rule, so rows that logic tabs have saved since
            // this form was loaded are kept.
            DynamicObject bizRule = BusinessDataServiceHelper
                .loadSingle((Long) this.getModel().getValue("id"), "bcm_bizruleentityconfig");
            DynamicObjectCollection logics = bizRule.getDynamicObjectCollection("entryentity");
            // Logs each deleted logic with its own number and name before removal; a selected id
            // with no stored row produces no log entry.
            for (DynamicObject dyo : logics) {
                if (entryIds.contains(dyo.getLong("id"))) {
                    String logicNumber = dyo.getString("logic_number");
                    String logic_name = dyo.getString("logic_name");
                    this.writeOperationLog(getOperationDelete(), logicNumber, logic_name,
                        getOperationStstusSuccess());
                }
            }
            // Removes the matching rows from the loaded collection and saves it, then refreshes
            // the form so the grid shows the saved rule before the view's own save runs.
            logics.removeIf(l -> entryIds.contains(l.getLong("id")));
            bizRule.set("entryentity", logics);
            SaveServiceHelper.save(new DynamicObject[] {bizRule});
            this.refresh();
            this.getView().invokeOperation("save");
            this.getView().showSuccessNotification(ResManager
                .loadKDString("删除成功。", "BizRuleConfigFormPlugin_4", "fi-bcm-formplugin", new Object[0]));
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // While any logic tab opened from this rule is still counted as open, closing is cancelled
        // and the user is asked to close those tabs first.
        if (this.getSubViewNums() > 0) {
            e.setCancel(true);
            this.getView()
                .showConfirm(ResManager.loadKDString("请关闭所有逻辑配置子页面后再关闭此规则页面",
                    "BizRuleConfigEditPlugin_5", "fi-bcm-formplugin", new Object[0]), MessageBoxOptions.OK);
        }
    }

    /**
     * 获取子页面打开的数量
     */
    private int getSubViewNums() {
        String s = this.getPageCache().get(subViewNums);
        // The count is stored as text in the page cache; a missing key means no tab has been
        // opened, so 0 is returned.
        return s == null ? 0 : Integer.parseInt(s);
    }

    /**
     * 增加页面数量
     */
    private void addSubViewNums() {
        // Read-modify-write of the cached count; for example, a cached "2" becomes "3".
        this.getPageCache().put(subViewNums, String.valueOf(this.getSubViewNums() + 1));
    }

    /**
     * 子页面数量减一
     */
    private void subSubViewNums() {
        // Called from closedCallBack once for each "add_logic" close; for example, "1" becomes
        // "0".
        this.getPageCache().put(subViewNums, String.valueOf(this.getSubViewNums() - 1));
    }

    private void refresh() {
        // Runs the view's refresh operation, which reloads the model and therefore the entry grid
        // from stored data.
        this.getView().invokeOperation("refresh");
    }

    /**
     * 打开新增tab页
     */
    private void openNewTab(FormShowParameter showParameter) {

        // Opens an empty logic tab in add mode, passing the model id, the rule's number and name,
        // a proposed next logic number and the rule id.
        Map<String, Object> params = new HashMap<>(4);
        showParameter.setFormId("bcm_bizrulelogicalconfig");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setCloseCallBack(new CloseCallBack(this, "add_logic"));
        params.put("KEY_MODEL_ID",
            ((DynamicObject) this.getModel().getValue("model")).getString("id"));
        // 规则编号、名称
        params.put("number", this.getModel().getValue("number").toString());
        params.put("name", this.getModel().getValue("name").toString());
        // 传规则最大编号
        params.put("max_number",
            this.getModel().getEntryEntity("entryentity") == null ? 1
                : (this.getModel().getEntryEntity("entryentity").size() + 1));
        params.put("bizRuleId", this.getModel().getValue("id"));
        showParameter.setCustomParams(params);
        showParameter.setStatus(OperationStatus.ADDNEW);
        // The counter is raised before showForm, so beforeClosed blocks closing as soon as the tab
        // is requested; this path never reuses a tab, so each click opens another one and adds one
        // to the count.
        this.addSubViewNums();
        this.getView().showForm(showParameter);
    }


    /**
     * 打开逻辑编辑tab页，该逻辑的页面已打开时直接激活
     */
    private void openNewTab(FormShowParameter showParameter, DynamicObject bizruleConfig) {
        IFormView mainView = getView().getMainView();
        IFormView parentView = getView().getParentView();
        String id = bizruleConfig.getString("id");
        // The tab's page id is this view's page id followed by the logic id, so "P1" and "77" give
        // "P177" and the same logic from the same rule form always maps to one tab.
        String pageId = this.getView().getPageId() + id;
        // If the main view still holds that page, the tab is activated and the action is sent to
        // it; the counter is not raised because no new tab is opened.
        if (mainView != null && mainView.getView(pageId) != null) {
            IFormView childFormView = mainView.getView(pageId);
            childFormView.activate();
            this.getView().sendFormAction(childFormView);
        } else {
            // Otherwise the logic opens in edit mode under the fixed page id, receiving the entry
            // object, the rule id, the logic id and this view's page id.
            Map<String, Object> params = new HashMap<>(4);
            showParameter.setFormId("bcm_bizrulelogicalconfig");
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setCloseCallBack(new CloseCallBack(this, "add_logic"));
            showParameter.setPageId(pageId);
            // 参数：模型、该逻辑、所属规则
            params.put("KEY_MODEL_ID",
                ((DynamicObject) this.getModel().getValue("model")).getString("id"));
            params.put("bizruleconfig", bizruleConfig);
            params.put("bizRuleId", this.getModel().getValue("id"));
            params.put("id", id);
            params.put("pageId", this.getView().getPageId());
            showParameter.setCustomParams(params);
            showParameter.setStatus(OperationStatus.EDIT);
            // The form is shown through the parent view, and sendFormAction then passes the parent
            // view's pending actions on; the counter is raised for the new tab.
            parentView.showForm(showParameter);
            this.addSubViewNums();
            this.getView().sendFormAction(parentView);
        }
    }

    /**
     * 从底表获取的逻辑判断条件需要转化为可视化展示数据
     */
    private String getAppearCondition(String condition) {
        // Each row's output is the optional link name, then the dimension name, check-content
        // name, method name, converted value and the last cell unchanged, joined by "|"; every row
        // ends with ";".
        StringBuilder sb = new StringBuilder();
        // "and|key(number)|checkCondition(number)|checkMethod(number)|value(number)";
        if (StringUtils.isNotEmpty(condition) && condition.contains(";")) {
            // and|key|checkCondition|checkMethod|value1,value2,...;
            String[] rows = condition.split(";");// 按分号
            // 每一行数据第一个字段是链接符Id，第2个字段是维度，第3个字段是检查内容，第4个字段是条件，第5个字段是检查的值,最后一个字段是误差条件；
            for (String row : rows) {
                // A row without "|" contributes only its ";" separator.
                if (row.contains("|")) {
                    String[] cells = row.split("\\|");
                    // 连接符
                    String link = "";
                    // 维度number集合
                    String dimension = "";
                    // 检查内容
                    String checkCondition = "";
                    // 判断条件
                    String checkMethod = "";
                    // 数值（成员列表|属性集合|值）
                    String value = "";
                    // 无连接符
                    if (cells.length == 5) {
                        // Five cells mean there is no link: dimension, check content, method,
                        // value and error condition. Any other length is read with the link in
                        // cell 0, so "L|D|C|M|V|E" gives link L and error condition E.
                        dimension = cells[0];
                        checkCondition = cells[1];
                        checkMethod = cells[2];
                        value = cells[3];

                    } else {
                        link = cells[0];
                        dimension = cells[1];
                        checkCondition = cells[2];
                        checkMethod = cells[3];
                        value = cells[4];

                    }

                    // The link name is written only when a link is present, so a five-cell row
                    // starts directly with the dimension name.
                    if (StringUtils.isNotEmpty(link)) {
                        // 转化相应的名字
                        sb.append(this.convertCombo(link, "link"));
                        sb.append("|");
                    }
                    // 维度
                    String entityNumber = dimension;
                    sb.append(this.convertCombo(dimension, "main_dimension"));

                    sb.append("|");

                    // 检查内容
                    sb.append(this.convertCheckCondition(checkCondition));
                    sb.append("|");

                    // 判断条件
                    sb.append(this.convertCombo(checkMethod, "check_method"));
                    sb.append("|");
                    String checkValue = "";
                    // 数值（成员列表|属性集合|值）
                    switch (checkCondition) {
                        // Member-based contents resolve each comma-separated member number to
                        // "number-name" within the row's dimension.
                        case "number":
                        case "EC":
                        case "PC":
                        case "controlOrg":
                            checkValue = convertMember(entityNumber, value);
                            break;

                        case "storageType":
                            // storageType and aggOprt values are looked up in fixed number-to-name
                            // maps; a value missing from the map gives null, which StringBuilder
                            // appends as "null".
                            checkValue = BizRuleConstant.STORAGE_NUMBER_NAME.get(value);
                            break;
                        case "properties":
                            // "properties" means any custom property value of the dimension, so no
                            // property number narrows the lookup.
                            checkValue = convertProperty(entityNumber, null, value);
                            break;
                        case "isDependent":
                        case "isIC":
                            // For yes/no contents only the value "2" shows yes; any other value
                            // shows no.
                            checkValue = "2".equals(value)
                                ? ResManager.loadKDString("是", "BizRuleConfigPlugin_0",
                                    "fi-bcm-formplugin", new Object[0])
                                : ResManager.loadKDString("否", "BizRuleConfigPlugin_1",
                                    "fi-bcm-formplugin", new Object[0]);
                            break;
                        case "aggOprt":
                            checkValue = BizRuleConstant.AGG_NUMBER_NAME.get(value);
                            break;
                        // Any other check content is treated as a custom property number and
                        // limits the value lookup to that property.
                        default:
                            // 自定义属性checkCondition应该多传一个number
                            checkValue = convertProperty(entityNumber, checkCondition, value);
                    }
                    // The last cell is appended as stored: cells[4] for a five-cell row, cells[5]
                    // for a six-cell row.
                    sb.append(checkValue);
                    sb.append("|");
                    // 误差条件
                    sb.append(cells[cells.length - 1]);

                }
                sb.append(";");
            }

        }

        return sb.toString();
    }

    /**
     * 获取校验条件的自定义属性
     */
    private Map<String, String> getPropertyMap(String entityNumber, String checkCondition) {
        // Maps property value numbers to names for one dimension, restricted to one property
        // number when checkCondition is not null.
        Map<String, String> map = new HashMap<>(16);
        // The cache key includes checkCondition, so a null condition gives a key ending in
        // "-null", for example "properties-X-null" for all properties of member tree X.
        String propertyMap =
            this.getPageCache().get("properties-" + entityNumber + "-" + checkCondition);

        if (propertyMap == null) {
            List<Long> propertyIds = new ArrayList<>();
            String selectFields = "id";
            long modelId = ((DynamicObject) this.getModel().getValue("model")).getLong("id");
            // The dimension id comes from the model id and the dimension number derived from the
            // member tree entity number.
            QFilter dimensionFilter = new QFilter("dimension", "=", MemberReader
                .getDimensionIdByNum(modelId, SysDimensionEnum
                    .getDimNumberByMemberTreefrom(entityNumber)));
            QFilter[] filters;
            if (checkCondition != null) {
                filters = new QFilter[] {dimensionFilter,
                        new QFilter("number", "=", checkCondition)};
            } else {
                filters = new QFilter[] {dimensionFilter};
            }

            // The first query collects matching custom property ids; the value query runs only
            // when at least one id was found.
            DynamicObjectCollection dcs =
                QueryServiceHelper.query(this.getClass().getName(), "bcm_definedproperty",
                    selectFields, filters, null);
            dcs.forEach(dc -> {
                propertyIds.add(dc.getLong("id"));
            });

            if (propertyIds.size() > 0) {
                String selectMemberFields = "number,name";
                DynamicObjectCollection members = QueryServiceHelper
                    .query("bcm_definedpropertyvalue", selectMemberFields,
                        new QFilter("propertyid", "in", propertyIds).toArray());
                if (members.size() > 0) {
                    // Values from several properties go into one map; when numbers repeat, the
                    // later row overwrites the earlier one.
                    for (DynamicObject member : members) {
                        map.put(member.getString("number"), member.getString("name"));
                    }
                }
            }

            // The map is cached even when it is empty, so a dimension without properties is not
            // queried again for this page.
            this.getPageCache().put("properties-" + entityNumber + "-" + checkCondition,
                SerializationUtils.toJsonString(map));
        } else {
            // A cached map is read back from JSON as a raw Map.
            map = SerializationUtils.fromJsonString(propertyMap, Map.class);

        }

        return map;
    }

    // 转化成员
    private String convertMember(String entityNumber, String value) {
        String result = "";
        StringBuilder sb = new StringBuilder();
        long modelId = ((DynamicObject) this.getModel().getValue("model")).getLong("id");
        // A comma-separated list becomes "N1-name1,N2-name2" and the trailing comma is cut off.
        // Each part is trimmed only for the lookup and appended untrimmed; the single-value path
        // does no trimming.
        if (value.contains(",")) {
            String[] splits = value.split(",");
            for (String split : splits) {
                // findMemberByNumber takes the model number, so the id from the model field is
                // converted to a number first.
                sb.append(split).append("-").append(
                    MemberReader
                        .findMemberByNumber(MemberReader.findModelNumberById(modelId),
                            SysDimensionEnum.getDimNumberByMemberTreefrom(entityNumber), split.trim())
                        .getName());
                sb.append(",");
            }
            result = sb.substring(0, sb.length() - 1);
        } else {
            result =
                sb.append(value).append("-").append(MemberReader
                    .findMemberByNumber(MemberReader.findModelNumberById(LongUtil.toLong(modelId)),
                        SysDimensionEnum.getDimNumberByMemberTreefrom(entityNumber), value)
                    .getName()).toString();
        }

        return result;
    }

    // 转化自定义属性
    private String convertProperty(String entityNumber, String checkCondition, String value) {
        StringBuilder sb = new StringBuilder();
        // 检查内容可能是或逗号分开的number，需要从自定义属性值列表里读出number的值
        Map<String, String> propertyMap = this.getPropertyMap(entityNumber, checkCondition);
        if (value.contains(",")) {
            String[] splits = value.split(",");
            for (String split : splits) {
                sb.append(split).append("-").append(propertyMap.get(split));
                sb.append(",");
            }
            return sb.substring(0, sb.length() - 1);
        }
        return sb.append(value).append("-").append(propertyMap.get(value)).toString();
    }

    // 将下拉框number转化为名字展示
    private String convertCombo(String condition, String key) {
        // Reads the combo items of the given field from the logic config entity metadata; the
        // first item whose value equals the input supplies the localized name.
        MainEntityType entityType =
            MetadataServiceHelper.getDataEntityType("bcm_bizrulelogicalconfig");
        IDataEntityProperty dimensionProp =
            entityType.getAllFields().get(key);
        if (dimensionProp instanceof ComboProp) {
            List<ValueMapItem> comboItems = ((ComboProp) dimensionProp).getComboItems();
            for (ValueMapItem comboItem : comboItems) {
                if (comboItem.getValue().equals(condition)) {
                    condition = comboItem.getName().getLocaleValue();
                    break;
                }
            }
        }

        // If the field is not a combo or no item matches, the input is returned unchanged.
        return condition;
    }

    // 检查内容
    private String convertCheckCondition(String condition) {
        // 数值（排除异常、暂时不显示SQL语句）
        List<Map<String, String>> list = BizRuleCheckConditionPlugin.ENTITYLIST;
        // The first entry in the shared check-content list whose number matches supplies the name;
        // an unknown content is returned as given.
        for (Map<String, String> map : list) {
            if (map.get("number").equals(condition)) {
                condition = map.get("name");
                break;
            }
        }
        return condition;
    }

    /**
     * 底表获取的适用范围转化为可视化数据
     */
    private String getAppearScope(String scope) {
        StringBuilder sb = new StringBuilder();
        // Each scope row has the form "dimension|includes|excludes", with rows separated by ";"
        // and a single space standing for an empty list; an empty scope gives an empty string.
        if (StringUtils.isNotEmpty(scope)) {
            String[] rows = scope.split(";");
            Long modelId = ((DynamicObject) this.getModel().getValue("model")).getLong("id");
            String modelNumber = MemberReader.findModelNumberById(modelId);

            for (String str : rows) {
                String[] strs = str.split("\\|");
                // System dimensions are shown by their type name; other dimension numbers are
                // shown as stored.
                if (SysDimensionEnum.getEnumByNumber(strs[0]) != null) {
                    DimTypesEnum dimTypesEnum = DimTypesEnum.getDimTypesEnumByNumber(strs[0]);
                    sb.append(dimTypesEnum.getName()).append("|");
                } else {
                    sb.append(strs[0]).append("|");
                }

                // Each member is "number" or "number@range"; the part before "@" is looked up in
                // this row's dimension and rendered as "number-name".
                if (!" ".equals(strs[1])) {
                    String[] includeNumbers = strs[1].split(",");
                    int index;
                    String sc;
                    int i = 0;
                    for (String number : includeNumbers) {
                        IDNumberTreeNode memberByNumber;

                        index = number.indexOf("@");
                        if (index < 0) {
                            memberByNumber = MemberReader.findMemberByNumber(modelNumber, strs[0],
                                number);
                        } else {
                            memberByNumber = MemberReader.findMemberByNumber(modelNumber, strs[0],
                                number.substring(0, index));
                        }
                        // Members are joined with "," and the last one gets none. For example,
                        // includes "A@2,B" become "A-nameA", then "的" and the range name for 2,
                        // then ",B-nameB".
                        if (i != (includeNumbers.length - 1)) {
                            sb.append(memberByNumber.getNumber()).append("-")
                                .append(memberByNumber.getName());
                            // The range suffix is parsed as an integer and mapped through
                            // RangeEnum; it is appended only when "@" is not the first character.
                            if (index > 0) {
                                sc = number.substring(index + 1);
                                sb.append(ResManager.loadKDString("的", "DimConfigControlPlugin_6",
                                        "fi-bcm-formplugin", new Object[0]))
                                    .append(RangeEnum.getRangeByVal(Integer.parseInt(sc)).getName());
                            }
                            sb.append(",");

                        } else {
                            sb.append(memberByNumber.getNumber()).append("-")
                                .append(memberByNumber.getName());
                            if (index > 0) {
                                sc = number.substring(index + 1);
                                sb.append(ResManager.loadKDString("的", "DimConfigControlPlugin_6",
                                        "fi-bcm-formplugin", new Object[0]))
                                    .append(RangeEnum.getRangeByVal(Integer.parseInt(sc)).getName());
                            }
                        }
                        i++;
                    }
                    // The include part is closed with "|" so every row keeps its three-part
                    // layout.
                    sb.append("|");
                } else {
                    sb.append(" ").append("|");
                }

                // Excludes use the same member formatting as includes, but the row is closed with
                // ";" instead of "|".
                if (!" ".equals(strs[2])) {
                    String[] excludeNumbers = strs[2].split(",");
                    int j = 0;
                    int index;
                    String sc;
                    for (String number : excludeNumbers) {
                        index = number.indexOf("@");
                        IDNumberTreeNode memberByNumber;
                        if (index < 0) {
                            memberByNumber = MemberReader.findMemberByNumber(modelNumber, strs[0],
                                number);
                        } else {
                            memberByNumber = MemberReader.findMemberByNumber(modelNumber, strs[0],
                                number.substring(0, index));
                        }
                        if (j != (excludeNumbers.length - 1)) {
                            sb.append(memberByNumber.getNumber()).append("-")
                                .append(memberByNumber.getName());
                            if (index > 0) {
                                sc = number.substring(index + 1);
                                sb.append(ResManager.loadKDString("的", "DimConfigControlPlugin_6",
                                        "fi-bcm-formplugin", new Object[0]))
                                    .append(RangeEnum.getRangeByVal(Integer.parseInt(sc)).getName());
                            }
                            sb.append(",");
                        } else {
                            sb.append(memberByNumber.getNumber()).append("-")
                                .append(memberByNumber.getName());
                            if (index > 0) {
                                sc = number.substring(index + 1);
                                sb.append(ResManager.loadKDString("的", "DimConfigControlPlugin_6",
                                        "fi-bcm-formplugin", new Object[0]))
                                    .append(RangeEnum.getRangeByVal(Integer.parseInt(sc)).getName());
                            }

                        }
                        j++;
                    }
                    sb.append(";");
                } else {
                    // An empty exclude list is shown as a single space followed by ";".
                    sb.append(" ;");
                }

            }
        }

        return sb.toString();
    }

}
