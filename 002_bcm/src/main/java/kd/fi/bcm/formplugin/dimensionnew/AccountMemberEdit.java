/*
 * Drives the account member edit form. On load and on new data it sets which controls show or can
 * be edited, fills defaults from the selected tree node, and keeps the enum, decimal-scale and
 * exchange controls consistent while the user edits. The dimension's enum items appear in the
 * "value" combo under sequence keys "1", "2" and so on. The key-to-id map is serialized into the
 * page cache under "indexToIds", so every handler that reads it first restores the field through
 * getValueItemIdMap. During load, whether the member already holds OLAP data is cached as
 * "EXISTDATA"; later, that flag decides whether a storage-type change may re-enable the scale
 * control. lockExchangeByAccountType is the shared step that resets or locks the exchange field
 * after load, after creation, and after data-type or account-type changes.
 */
package kd.fi.bcm.formplugin.dimensionnew;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.LoadDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.scale.CurrencyScaleHandler;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.serviceHelper.WholeAccountPreSet;
import kd.fi.bcm.business.upgrade.DimNodeType;
import kd.fi.bcm.business.util.ModelUtil;
import kd.fi.bcm.common.enums.AccountDataTypeEnum;
import kd.fi.bcm.common.enums.AccountTypeEnum;
import kd.fi.bcm.common.enums.AggOprtEnum;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.ExchangeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.util.BlackListUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.dimensionnew.prpertychangeaction.PropertyChangeTips;

/**
 * 科目维度成员编辑界面。
 * <p>父类：{@link DimensionMemberBaseEdit}</p>
 */

public class AccountMemberEdit extends DimensionMemberBaseEdit {

    /**
     * Page cache key for the serialized map from combo sequence key to enum item id.
     */
    private static final String INDEXTOIDS = "indexToIds";


    /**
     * Filled only by getValueItemIdMap from the page cache. initEnumValueCtrl builds a local map
     * of the same name and writes it to the cache, not to this field, so the field must be
     * restored from the cache before each use.
     */
    private Map<String, Long> indexToIds;
    private static final String ACCOUNTSCALE = "accountscale";
    /**
     * Fields copied from the parent node in setDefaultValue, in this order. Because aggoprt comes
     * before storagetype, the aggoprt override made while handling a dynamic parent's storagetype
     * is not overwritten later in the loop.
     */
    protected static List<String> property = Arrays.asList("aggoprt", "storagetype",
            "accounttype", "drcrdirect", "datatype", "exchange",
            "isparticipmerge");
    /**
     * Account types whose debit/credit direction becomes "0". This check runs after the "1" rule
     * in propertyChanged, so it wins for types "8" and "9".
     */
    private static final String[] drcrdNoneArrary = new String[]{"8", "9"};
    /**
     * Same text as the literal page cache key written in afterLoadData and read in the storagetype
     * branch of propertyChanged.
     */
    private static final String EXISTDATA = "EXISTDATA";

    /**
     * 获取该维度成员编辑界面要绑定的数据模型标识
     *
     * @return bcm_accountmember
     */
    @Override
    protected String getModelType() {
        //科目维度模型标识。
        return "bcm_accountmember";
    }

    /**
     * 获取该维度成员编辑界面要绑定的维度成员树标识
     *
     * @return bcm_accountmembertree
     */
    @Override
    protected String getTreeModelType() {
        //科目维度模型说对应的树标识。
        return "bcm_accountmembertree";
    }

    @Override
    public void loadData(LoadDataEventArgs e) {
        super.loadData(e);
    }

    /**
     * Post-load setup: scale, enum display, currency and scale enablement, report-app field
     * hiding, and exchange locking. The dirty flag is cleared at the end so the values set here do
     * not count as user edits.
     */
    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        IDataModel iDataModel = this.getModel();
        // The model object's number is needed below for the OLAP existing-data query.
        DynamicObject model = (DynamicObject) iDataModel.getValue("model");
        this.getView().setVisible(false, new String[]{"value"});
        // 把科目编码放到List中
        List<String> accountList = new ArrayList<>();
        accountList.add(String.valueOf(iDataModel.getValue("number")));
        // Scale is looked up by account number within the model given by the KEY_MODEL_ID
        // parameter. An empty map leaves accountscale as loaded.
        Map<String, Integer> accountScale = CurrencyScaleHandler.getAccountScale(LongUtil.toLong((String) this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID")), accountList);
        if (accountScale.size() != 0) {
            iDataModel.setValue("accountscale", accountScale.get(accountList.get(0)));
        }

        String dataType = (String) this.getModel().getValue("datatype");
        if (DataTypeEnum.ENUMTP.index.equals(dataType)) {
            initEnumValueCtrl();
            if (this.getModel().getValue("enumitem") != null) {
                // The stored enum item id is mapped back to its combo sequence key. For example,
                // id 205 at query position 2 shows "2".
                long enumitem = ((DynamicObject) this.getModel().getValue("enumitem")).getLong("id");
                // 根据存储的id显示枚举组合编辑
                // 前台ID转成前台序号id（序号value名称）
                setValueItem(enumitem);
            }
        }
        DimNodeType type = getNodeType();
        //若不是存储节点，那么相关币种控件均不可手动编辑
        if (type != DimNodeType.STORE) {
            this.getView().setEnable(Boolean.valueOf(false), new String[]{"advconap3", "currencyrds"});
        }
        //如果科目已经存在数据，则不可以修改货币精度
        Set<String> memberSet = new HashSet<>(1);
        memberSet.add(String.valueOf(iDataModel.getValue("number")));
        // Returns a map from member number to whether data exists. Its result is cached as "1" or
        // "0", so later storage-type changes know whether the scale may be re-enabled.
        Map<String, Boolean> hasData = OlapServiceHelper.judgeExistMDDataByMember(model.getString("number"), SysDimensionEnum.Account.getNumber(), memberSet);
        if (hasData.get(iDataModel.getValue("number"))) {
            getPageCache().put("EXISTDATA", "1");
            this.getView().setEnable(Boolean.valueOf(false), new String[]{"accountscale"});
        } else {
            getPageCache().put("EXISTDATA", "0");
        }


        //注意:存储类型为1或5的科目不允许设置小数位
        if (("1".equals(iDataModel.getValue("storagetype"))) || ("5".equals(iDataModel.getValue("storagetype")))) {
            this.getView().setEnable(Boolean.valueOf(false), new String[]{"accountscale"});
            // 需要把货币精度的值置空
            this.getModel().setValue("accountscale", null);
        }
        /*注意：如果是报表应用那么隐藏以下三个参与合并等字段*/
        if (ApplicationTypeEnum.RPT == ModelUtil.queryApp(this.getView())) {
            this.getView().setVisible(false, new String[]{"isparticipmerge"});
            this.getView().setVisible(false, new String[]{"isrelateorg"});
            this.getView().setVisible(false, new String[]{"isyearendcarried"});
        }

        //预算类应用无需考虑
        if (!isEBOrBGBDOrBGMD()) {
            String accountType = (String) this.getModel().getValue("accounttype");
            int datatype = Integer.parseInt(this.getModel().getValue("datatype").toString());

            //根据科目类型来锁定折算方式
            lockExchangeByAccountType(accountType, datatype, true);
        }

        // Cleared after the last setValue in this method; the steps below only change enablement.
        iDataModel.setDataChanged(false);
        if (StorageTypeEnum.isShare((String) getModel().getValue("storagetype"))) {
            this.getView().setEnable(Boolean.valueOf(false), new String[]{"entryrate"});
        }
    }

    /**
     * 根据存储的id显示枚举组合编辑
     * 前台ID转成前台序号id（序号value名称）
     */
    private void setValueItem(long value) {
        // A zero id disables the combo instead of selecting an entry. Otherwise the combo is
        // rebuilt and the cached map restored before the search.
        if (value != 0) {
            // 赋值枚举值
            initEnumValueCtrl();
            getValueItemIdMap();
            // Linear scan for the key whose id equals the stored one. With {"1"→101, "2"→205} and
            // value 205, "value" is set to "2".
            for (Map.Entry<String, Long> entry : indexToIds.entrySet()) {
                if (value == entry.getValue()) {
                    this.getModel().setValue("value", entry.getKey());
                }
            }
        } else {
            this.getView().setEnable(Boolean.valueOf(false), new String[]{"value"});
        }
    }

    /**
     * 初始化枚举控件
     */
    private void initEnumValueCtrl() {
        this.getView().setVisible(true, new String[]{"value"});
        // Enum items are taken from the dimension whose id arrives as the dimensionId form
        // parameter.
        String dimensionId = (String) this.getView().getFormShowParameter().getCustomParam("dimensionId");
        QFilter filter = new QFilter("dimension", "=", ConvertUtil.convertStrToLong(dimensionId));
        QFilter[] filters = new QFilter[]{filter};
        DynamicObjectCollection dcs = QueryServiceHelper.query("bcm_enumitem", "id,name",
                filters);
        Map<String, Long> indexToIds = new HashMap<>();
        // With no items the combo keeps its old entries, but an empty map is still cached below.
        if (dcs != null && dcs.size() > 0) {
            // 枚举值存储id的序号转换保存
            int i = 1;
            ComboEdit comboEdit = (ComboEdit) this.getControl("value");
            List<ComboItem> items = new ArrayList<>();
            for (DynamicObject dy : dcs) {
                String name = dy.get("name").toString();
                items.add(new ComboItem(new LocaleString(name),
                        String.valueOf(i)));
                // 枚举值存储id与序号转换保存
                indexToIds.put(String.valueOf(i), dy.getLong("id"));
                i++;
            }
            comboEdit.setComboItems(items);
        }
        // Written even when the map is empty, so a later getValueItemIdMap finds an entry.
        getPageCache().put(INDEXTOIDS,
                ObjectSerialUtil.toByteSerialized(indexToIds));
    }

    /**
     * 从页面缓存获取序号与枚举id的映射
     */
    private void getValueItemIdMap() {

        // With no cached entry the field keeps its previous value.
        if (getPageCache().get(INDEXTOIDS) != null) {

            indexToIds = (Map) ObjectSerialUtil.deSerializedBytes(getPageCache().get(INDEXTOIDS));
        }

    }

    /**
     * New member setup: the enum combo starts hidden and disabled, and defaults and exchange are
     * set only outside budget apps. The dirty flag is then cleared so defaults are not treated as
     * edits.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        this.getView().setEnable(Boolean.valueOf(false), new String[]{"value"});
        this.getView().setVisible(false, new String[]{"value"});
        /*注意:如果是报表应用那么隐藏以下三个参与合并等字段*/
        if (ApplicationTypeEnum.RPT == ModelUtil.queryApp(this.getView())) {
            this.getView().setVisible(false, new String[]{"isparticipmerge"});
            this.getView().setVisible(false, new String[]{"isrelateorg"});
            this.getView().setVisible(false, new String[]{"isyearendcarried"});
        }
        // 如果是预算类应用不处理
        if (!isEBOrBGBDOrBGMD()) {
            // Defaults must be copied before accounttype and datatype are read, so the exchange is
            // derived from the inherited values.
            setDefaultValue();
            String accountType = (String) this.getModel().getValue("accounttype");
            int datatype = Integer.parseInt(this.getModel().getValue("datatype").toString());

            // 根据科目类型设置折算方式默认值
            lockExchangeByAccountType(accountType, datatype, false);

            // 自定义汇率科目在右键增加和在成员下方增加时，自动生成编码和名称
            addUserdefinedRate();
        }

        IDataModel iDataModel = this.getModel();
        /*注意：存储类型为1或5的科目不允许设置小数位*/
        if (("1".equals(iDataModel.getValue("storagetype"))) || ("5".equals(iDataModel.getValue("storagetype")))) {
            this.getView().setEnable(Boolean.valueOf(false), new String[]{ACCOUNTSCALE});
        }
        iDataModel.setDataChanged(false);

    }

    /**
     * True when the form's app id equals the BGBD, EB or BGMD app number.
     */
    private Boolean isEBOrBGBDOrBGMD() {
        String appTypeNum = this.getView().getFormShowParameter().getAppId();
        return ApplicationTypeEnum.BGBD.appnum.equals(appTypeNum) || ApplicationTypeEnum.EB.appnum.equals(appTypeNum) || ApplicationTypeEnum.BGMD.appnum.equals(appTypeNum);

    }

    /**
     * Copies the parent node's attributes into the new member. The "id" parameter is the selected
     * tree node id and must parse as a long.
     */
    private void setDefaultValue() {
        long id = Long.parseLong((String) this.getView().getFormShowParameter().getCustomParam("id"));
        QFilter filter = new QFilter("id", "=", Long.valueOf(id));
        String selectFields = "number, aggoprt, storagetype, accounttype, drcrdirect, datatype, exchange, isparticipmerge";
        DynamicObject dot = QueryServiceHelper.queryOne("bcm_accountmembertree", selectFields, new QFilter[]{filter});

        for (String pro : property) {
            // 默认保存与父级相同
            this.getModel().setValue(pro, dot.get(pro));
            // 父级是动态计算的，子级显示存储的
            if (pro.equals("storagetype") && StorageTypeEnum.DYNAMIC.index.equals(dot.get(pro).toString())) {
                this.getModel().setValue(pro, StorageTypeEnum.STORAGE.index);
                this.getModel().setValue("aggoprt", AggOprtEnum.ADD.sign);
            }
            // 父级是共享存储的，子级显示存储的
            if (pro.equals("storagetype") && StorageTypeEnum.SHARE.index.equals(dot.get(pro).toString())) {
                this.getModel().setValue(pro, StorageTypeEnum.STORAGE.index);
            }
            // For an enum-typed parent, the combo is built and its first entry, key "1", is
            // selected with the matching enum id and made editable.
            if (dot.getString("datatype").equals(DataTypeEnum.ENUMTP.index)) {
                initEnumValueCtrl();
                // 获取map
                getValueItemIdMap();
                // 默认选中第一个枚举
                this.getModel().setValue("value", "1");
                this.getModel().setValue("enumitem", indexToIds.get("1"));
                this.getView().setEnable(Boolean.valueOf(true), new String[]{"value"});
                this.getView().setVisible(true, new String[]{"value"});

            }
        }

        // 是科目的直接上一级
        if ("Account".equals(dot.getString("number"))) {
            this.getModel().setValue("storagetype", Integer.valueOf(2));
            this.getModel().setValue("aggoprt", Integer.valueOf(1));
            this.getModel().setValue("accounttype", AccountTypeEnum.UNFINNANCE.getOIndex());
            this.getModel().setValue("drcrdirect", Integer.valueOf(1));
            this.getModel().setValue("datatype", Integer.valueOf(0));
        }
    }


    /**
     * 增加自定义汇率科目，默认编码、名称
     */
    private void addUserdefinedRate() {

        // 判断是右键添加还是增加下级
        String actionName = (String)this.getView().getFormShowParameter().getCustomParam("actionName");
        String selectId = (String)this.getView().getFormShowParameter().getCustomParam("id");
        QFilter fid = new QFilter("id", "=", Long.valueOf(selectId));
        // Child case: the selected node itself must be numbered ExchangeRate, compared ignoring
        // case.
        if ("baritemaddsub".equals(actionName)) {
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("bcm_accountmembertree",
                    "number,accounttype,drcrdirect", new QFilter[] { fid });
            if ("ExchangeRate".equalsIgnoreCase(dynamicObject.getString("number"))) {
                createNumberName();
            }
        } else if ("baritemaddlevel".equals(actionName)) {
            DynamicObject dynamicObject =
                    QueryServiceHelper.queryOne("bcm_accountmembertree", "parent.number", new QFilter[] { fid });
            if ("ExchangeRate".equalsIgnoreCase(dynamicObject.getString("parent.number"))) {
                createNumberName();
            }
        }

    }

    /**
     * 自定义汇率科目，默认生成编码、名称
     */
    private void createNumberName() {
        // 查询同级科目
        Integer newNum = 0;
        String preset = "UserdefinedRate";
        // The filters select members of this model under ExchangeRate whose number starts with
        // UserdefinedRate, excluding the bare preset number.
        QFilter notPreset = new QFilter("number", "<>", preset);
        QFilter pnumf = new QFilter("parent.number", "=", "ExchangeRate");
        QFilter numf = new QFilter("number", "like", preset + "%");
        QFilter modelf = new QFilter("model", "=",
                LongUtil.toLong((String)this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID")));
        QFilter[] filters = { notPreset, pnumf, numf, modelf };
        DynamicObjectCollection last =
                QueryServiceHelper.query("bcm_accountmembertree", "number", filters, "id desc", 1);
        if (last == null || last.isEmpty()) {
            newNum = 1;
        } else {
            // The prefix is stripped and the rest parsed. For example, "UserdefinedRate7" gives 7,
            // so the new number is "UserdefinedRate8".
            newNum = Integer.parseInt(last.get(0).getString("number").replace(preset, "")) + 1;
        }

        this.getModel().setValue("number", preset + newNum);
        this.getModel().setValue("name",
                String.format(ResManager.loadKDString("自定义汇率%s", "AccountMemberEdit_0", "fi-bcm-formplugin", new Object[0]), newNum));
        // The generated number is locked, and accountuse is set to 4.
        this.getView().setEnable(Boolean.valueOf(false), new String[] { "number" });
        this.getModel().setValue("accountuse", Integer.valueOf(4));
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Restricts the loss-carry selector before the user opens it.
        setFilter2LossCarry();

        String dataTypeValue = (String) this.getModel().getValue("datatype");
        setAggoprtStatus(dataTypeValue);
        // 根据科目部件带出是否抵销
        DynamicObject part = (DynamicObject) this.getModel().getValue("accountpart");
        if (part != null) {
            DynamicObject partDy = BusinessDataServiceHelper.loadSingle(Long.valueOf(part.getLong("id")), "bcm_structofaccountp");
            this.getModel().setValue("isaccountoffset", partDy.get("isaccountoffset"));
        }
        // Copying the offset flag changes the model, so the dirty flag is cleared again.
        this.getModel().setDataChanged(false);
        PropertyChangeTips.afterOpenPage(this.getModel(), this.getView());
    }

    private void setFilter2LossCarry() {
        BasedataEdit bs = (BasedataEdit) this.getControl("losscarryto");
        String modelId = (String) this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
        // Only members of the same model flagged islosscarry "1" can be picked.
        bs.setQFilter(new QFilter("model", "=", modelId).and(new QFilter("islosscarry", "=", "1")));
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
    }

    @Override
    public void initialize() {
        super.initialize();
        //隐藏:是否按转入利率折算
        //隐藏: 折算方式
        if (BlackListUtils.hasFeatureInCm("CMTraJur")) {
            this.getView().setVisible(false, new String[]{"entryrate"});
        }
        if (BlackListUtils.hasFeatureInCm("CMTra")) {
            this.getView().setVisible(false, new String[]{"exchange"});
        }
    }

    @Override
    public void beforePropertyChanged(PropertyChangedArgs e) {
        super.beforePropertyChanged(e);

        String propName = e.getProperty().getName();
        if ("datatype".equals(propName)) {
            String oldvalue = (String) this.getModel().getValue("datatype");
            // 缓存修改前的数据类型
            getPageCache().put("datatype", oldvalue);
        }
    }

    /**
     * Only the first change entry's new value is used as propValue.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        String propName = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        Object propValue = changeSet[0].getNewValue();

        switch (propName) {
            case "value":
                if (this.getModel().getValue("value") != null) {
                    // 根据序号取出对应的枚举id
                    getValueItemIdMap();
                    // The cached map turns the chosen sequence key back into an enum item id. The
                    // item's own data type is then queried and passed to setExchangeStyle.
                    Long id = indexToIds.get(this.getModel().getValue("value"));
                    this.getModel().setValue("enumitem", id);
                    DynamicObject dynamicObject = QueryServiceHelper.queryOne("bcm_enumitem", "datatype",
                            new QFilter[]{new QFilter("id", "=", id)});
                    String datatype = dynamicObject.getString("datatype");
                    setExchangeStyle(datatype, true);
                }

                break;
            case "datatype":
                // Data type "6" rebuilds the enum combo the same way as initEnumValueCtrl, then
                // enables it and preselects key "1".
                if (propValue.toString().equals("6")) {

                    String dimensionId = (String) this.getView().getFormShowParameter().getCustomParam("dimensionId");

                    QFilter filter = new QFilter("dimension", "=", ConvertUtil.convertStrToLong(dimensionId));

                    QFilter[] filters = new QFilter[]{filter};

                    DynamicObjectCollection dcs = QueryServiceHelper.query("bcm_enumitem", "id,name",
                            filters);

                    Map<String, Long> indexToIds = new HashMap<>();
                    if (dcs != null && dcs.size() > 0) {
                        // 枚举值存储id的序号转换保存
                        int i = 1;
                        ComboEdit comboEdit = (ComboEdit) this.getControl("value");

                        List<ComboItem> items = new ArrayList();
                        for (DynamicObject dynamicObject : dcs) {
                            String name = dynamicObject.get("name").toString();
                            items.add(new ComboItem(new LocaleString(name),
                                    String.valueOf(i)));
                            // 枚举值存储id与序号转换保存
                            indexToIds.put(String.valueOf(i), dynamicObject.getLong("id"));
                            i++;
                        }
                        comboEdit.setComboItems(items);
                        getPageCache().put(INDEXTOIDS,
                                ObjectSerialUtil.toByteSerialized(indexToIds));
                        // 对枚举进行赋值
                        this.getView().setEnable(Boolean.valueOf(true), new String[]{"value"});
                        this.getView().setVisible(true, new String[]{"value"});

                        // Restores the field from the cache just written, so key "1" resolves to
                        // the first enum item's id.
                        getValueItemIdMap();

                        this.getModel().setValue("enumitem", this.indexToIds.get("1"));
                        this.getModel().setValue("value", "1");
                        // Leaving the switch here skips the aggregation and exchange steps below
                        // for this type.
                        break;
                    } else {
                        // 显示提示信息，当前科目数据类型修改失败
                        this.getView().showTipNotification(ResManager.loadKDString("当前维度不存在任何枚举，请先维护枚举。", "AccountMemberEdit_1", "fi-bcm-formplugin", new Object[0]), 3000);
                        // 设置回原来的值
                        ChangeData[] dataArray = e.getChangeSet();
                        for (ChangeData changeData : dataArray) {
                            this.getModel().setValue("datatype", changeData.getOldValue());
                        }
                        return;
                    }

                } else {
                    // Any other data type clears both the combo value and the enum item and
                    // disables the combo.
                    this.getModel().beginInit();
                    this.getModel().setValue("value", "");
                    this.getModel().setValue("enumitem", "");
                    this.getModel().endInit();
                    this.getView().setEnable(Boolean.valueOf(false), new String[]{"value"});
                }

                String propValueStr = propValue.toString();
                setAggoprtStatus(propValueStr);

                // fromLoadData false, so the exchange is reset for the new data type.
                lockExchangeByAccountType((String) this.getModel().getValue("accounttype"), Integer.parseInt(propValueStr), false);
                break;

            case "accounttype":

                // Worked example: types "1", "7", "8" and "9" set direction "1"; "2", "3" and "10"
                // set "2"; then "8" and "9" are overwritten with "0". Any other type leaves the
                // direction unchanged.
                if (propValue.toString().equals("1") || propValue.toString().equals("7") || propValue.toString().equals("8") || propValue.toString().equals("9")) {
                    this.getModel().setValue("drcrdirect", "1");
                }
                if (propValue.toString().equals("2") || propValue.toString().equals("3") || propValue.toString().equals("10")) {
                    this.getModel().setValue("drcrdirect", "2");
                }
                if (Arrays.asList(drcrdNoneArrary).contains(propValue.toString())) {
                    this.getModel().setValue("drcrdirect", "0");
                }

                //根据科目类型来锁定折算方式
                lockExchangeByAccountType(propValue.toString(), Integer.parseInt(this.getModel().getValue("datatype").toString()), false);

                break;
            case "storagetype":
                // Storage types 1 and 5 clear and lock the scale. Other types re-enable it only
                // when load recorded "0", meaning no existing data.
                if (("1".equals(propValue.toString())) || ("5".equals(propValue.toString()))) {
                    this.getView().setEnable(Boolean.valueOf(false), new String[]{"accountscale"});
                    // 需要把货币精度的值置空
                    this.getModel().setValue("accountscale", null);
                } else {
                    if ("0".equals(getPageCache().get("EXISTDATA"))) {
                        this.getView().setEnable(Boolean.valueOf(true), new String[]{"accountscale"});
                    }
                }
                break;
        }
    }

    /**
     * With fromLoadData true the stored exchange is never overwritten, only locked; otherwise it
     * is reset from the data type or the account type. Exchange is disabled for ratio, text and
     * date data types and for shared members, and enabled otherwise.
     */
    private void lockExchangeByAccountType(String accountType, int datatype, boolean fromLoadData) {
        // 比例、文本、日期类型不参与折算
        if (AccountDataTypeEnum.RATIO.getIndex() == datatype || AccountDataTypeEnum.TEXT.getIndex() == datatype || AccountDataTypeEnum.DATE.getIndex() == datatype) {
            if (!fromLoadData) {
                // 折算方式置为无，并置灰
                this.getModel().setValue("exchange", ExchangeEnum.NONE.index);

            }
            this.getView().setEnable(false, new String[]{"exchange"});
        } else {
            // The preset is looked up on every call but written only when fromLoadData is false.
            String exchangeValue =  WholeAccountPreSet.getExchangeByAccountType(accountType);
            this.getView().setEnable(true, new String[]{"exchange"});
            if (!fromLoadData) {
                this.getModel().setValue("exchange", exchangeValue);
            }
        }
        // Checked after the enable above, so a shared member always ends with exchange disabled.
        Object storagetype = getModel().getValue("storagetype");
        if (storagetype != null && StorageTypeEnum.SHARE.getOIndex().equals(storagetype.toString())){
            this.getView().setEnable(false, new String[]{"exchange"});
        }

        // The current data type is compared again with the DataTypeEnum text, date and proportion
        // codes; each match disables exchange regardless of the datatype argument.
        String propValue=getModel().getValue("datatype").toString();
        if (DataTypeEnum.TXT.getOIndex().equals(propValue)||DataTypeEnum.DATETP.getOIndex().equals(propValue)||DataTypeEnum.PROPORTION.getOIndex().equals(propValue)){
        this.getView().setEnable(false, new String[]{"exchange"});
    }
        // Refreshes the exchange control so the enablement and value changes reach the client.
        this.getView().updateView("exchange");
    }
}
