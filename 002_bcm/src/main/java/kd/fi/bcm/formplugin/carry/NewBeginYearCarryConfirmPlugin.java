/*
 * Runs a beginning-of-year carry from a confirmation grid and hands the outcome back to its parent
 * view. When the form is created, one grid row is built per scenario period from the opening
 * period onward, and each row is paired with a prior-year scenario and period. Those come either
 * from a saved carry mapping or from a computed default. On OK, the selected rows are checked for
 * period status and submission, and balances are carried for every selected row. Any special
 * account scopes are carried per source period, prior exchange rates are copied into opening-rate
 * fields, and one carry record is saved for each organization and row. The "carryId" page-cache
 * entry is written while the grid is built and is read again when the special settings are loaded.
 */
package kd.fi.bcm.formplugin.carry;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.login.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.carry.CarryServiceHelper;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.AccountTypeEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.util.DimensionUtil;

public class NewBeginYearCarryConfirmPlugin extends AbstractBaseFormPlugin {

    // Field
    private static final String MODEL = "model";
    private static final String ID = "id";
    private static final String SCENARIO = "scenario";
    private static final String YEAR = "year";
    private static final String PERIOD = "period";

    /**
     * Grid fields on the prior-year side of each row; the user picks the source scenario and
     * period here, and the carry reads from them.
     */
    private static final String LAST_SCENARIO = "lastscenario";
    private static final String LAST_YEAR = "lastyear";
    private static final String LAST_PERIOD = "lastperiod";


    private static final String CURRENCY = "currency";

    //button
    private static final String BTN_OK = "btn_ok";
    private static final String ACCOUNT = "account";
    // entity
    private static final String ENTRY_ENTITY = "entryentity";
    private static final String ENTRYENTITY_CURPERIOD = "entryentity.curperiod";
    private static final String ENTRYENTITY_LASTYEAR = "entryentity.lastyear";
    private static final String ENTRYENTITY_LASTSCENARIO = "entryentity.lastscenario";
    private static final String ENTRYENTITY_LASTPERIOD = "entryentity.lastperiod";
    private static final String FBASEDATAID = "fbasedataid";
    private static final String NUMBER = "number";
    private static final String NAME = "name";
    private static final String M_M13 = "M_M13";
    private static final String M_Q5 = "M_Q5";
    private static final String ORGIDS = "orgids";
    private static final String SCOPE = "scope";

    protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(NewBeginYearCarryConfirmPlugin.class);

    @Override
    public void initialize() {
        super.initialize();
    }


    @Override
    public void registerListener(EventObject e) {

        super.registerListener(e);
        addClickListeners(NewBeginYearCarryConfirmPlugin.BTN_OK);

        //上期场景, 上期期间
        BasedataEdit lastPeriod = this.getControl(NewBeginYearCarryConfirmPlugin.LAST_PERIOD);
        lastPeriod.addBeforeF7SelectListener(this);
        BasedataEdit lastScenario = this.getControl(NewBeginYearCarryConfirmPlugin.LAST_SCENARIO);
        lastScenario.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        refreshEntry();
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        super.beforeF7Select(event);

        BasedataEdit bs = (BasedataEdit) event.getSource();
        String key = bs.getKey();

        int rowIndex = this.getModel().getEntryCurrentRowIndex(NewBeginYearCarryConfirmPlugin.ENTRY_ENTITY);

        //控制上期期间
        if (key.equals(NewBeginYearCarryConfirmPlugin.LAST_PERIOD)) {
            if (this.getModel().getValue(NewBeginYearCarryConfirmPlugin.LAST_SCENARIO, rowIndex) != null) {
                setF7QFilter(event, rowIndex);
            }
        } else if (key.equals(NewBeginYearCarryConfirmPlugin.LAST_SCENARIO)) { //过滤上期场景，只能选明细场景
            QFilter qFilter = new QFilter("model", "=", getModelId());
            qFilter.and("isleaf","=",true);
            ListShowParameter listShowParameter = (ListShowParameter) event.getFormShowParameter();
            ListFilterParameter listFilterParameter = listShowParameter.getListFilterParameter();
            listFilterParameter.setFilter(qFilter);
        }
    }

    /**
     * Offers only the periods attached to the row's chosen prior scenario, in the model, ordered
     * by dseq. Adjustment periods are dropped when their useyear text does not contain the row's
     * prior-year number, so a year-specific adjustment period appears only for its own year.
     */
    private void setF7QFilter(BeforeF7SelectEvent e, int rowIndex) {
        List<QFilter> qFilters = new ArrayList<>();
        qFilters.add(new QFilter("model", "=", getModelId()));
        Long scenarioId = ((DynamicObject) this.getModel().getValue(NewBeginYearCarryConfirmPlugin.LAST_SCENARIO, rowIndex)).getLong("id");

        QFilter filter1 = new QFilter("id", "=", scenarioId);
        DynamicObject dot = BusinessDataServiceHelper.loadSingle("bcm_scenemembertree", "sceneperiod", new QFilter[]{filter1});
        List<Long> ids = new ArrayList<>();
        DynamicObjectCollection sceneperiod = dot.getDynamicObjectCollection("sceneperiod");
        sceneperiod.forEach(p -> ids.add(p.getDynamicObject(NewBeginYearCarryConfirmPlugin.FBASEDATAID).getLong("id")));
        // All period members of the model are loaded, but only adjustment members can be removed;
        // removing an id that is not in the list leaves it unchanged.
        DynamicObject[] members = BusinessDataServiceHelper.load("bcm_periodmembertree", "id,isleaf,isadjust,useyear,dseq", new QFilter("model.id", "=", getModelId()).toArray(), "level,dseq");
        for (DynamicObject member : members) {
            if (member.getBoolean("isadjust") && !member.getString("useyear").contains(((DynamicObject) this.getModel().getValue(NewBeginYearCarryConfirmPlugin.LAST_YEAR, e.getRow())).getString(NewBeginYearCarryConfirmPlugin.NUMBER))) {
                ids.remove(Long.valueOf(member.getLong("id")));
            }
        }
        qFilters.add(new QFilter("id", "in", ids));
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        ListFilterParameter listFilterParameter = showParameter.getListFilterParameter();
        listFilterParameter.setQFilters(qFilters);
        listFilterParameter.setOrderBy("dseq");

    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();

        int rowIndex = this.getModel().getEntryCurrentRowIndex(NewBeginYearCarryConfirmPlugin.ENTRY_ENTITY);

        //上期场景改变，清空上期期间
        if (NewBeginYearCarryConfirmPlugin.LAST_SCENARIO.equals(propertyName)) {

            DynamicObject oldValue = (DynamicObject) e.getChangeSet()[0].getOldValue();
            DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();

            // Clearing the prior scenario is undone by putting the old id back, and the method
            // returns before the period is cleared, so the field cannot be left empty this way.
            if (newValue == null && oldValue != null) {
                this.getModel().setValue(e.getProperty().toString(), oldValue.getLong("id"));
                return;
            }

            this.getModel().setValue(NewBeginYearCarryConfirmPlugin.LAST_PERIOD, null, rowIndex);
            this.getView().updateView(NewBeginYearCarryConfirmPlugin.LAST_PERIOD, rowIndex);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        String key = ((Control) evt.getSource()).getKey();
        if (key.equals(NewBeginYearCarryConfirmPlugin.BTN_OK)) {

            validatorCondition();

            String result = carryOperationInMenu();
            if (StringUtils.isNotEmpty(result)) {
                this.getView().showTipNotification(result);
                return;
            }

            this.getView().returnDataToParent("finish");
            this.getView().close();
        }
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent cb) {
        super.closedCallBack(cb);
    }

    /**
     * Only selected rows are checked. The message gives a 1-based row number, so grid index 0 is
     * reported as row 1.
     */
    private void validatorCondition() {
        EntryGrid treeEntry = this.getControl(NewBeginYearCarryConfirmPlugin.ENTRY_ENTITY);
        int[] selectRows = treeEntry.getSelectRows();

        for (int row : selectRows) {
            if (this.getModel().getValue(NewBeginYearCarryConfirmPlugin.LAST_PERIOD, row) == null) {
                throw new KDBizException(ResManager.loadKDString(String.format("第%s行上年期间为空。", row + 1), "BeginYearCarryConfirmPlugin_4", "fi-bcm-formplugin"));
            }
        }
    }


    /**
     * 刷新表格数据
     */
    private void refreshEntry() {
        // The model, scenario, year and opening period ids come from the opener's custom
        // parameters; "periods" is an optional JSON set of period numbers.
        Long modelId = (Long) this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
        Long sceneId = (Long) getView().getFormShowParameter().getCustomParam("bcm_scenemembertree");
        Long yearId = (Long) getView().getFormShowParameter().getCustomParam("bcm_fymembertree");
        Long periodId = (Long) getView().getFormShowParameter().getCustomParam("bcm_periodmembertree");

        QueryServiceHelper.queryOne("bcm_periodmembertree", "dseq", new QFilter("id", "=", periodId).toArray());
        Set<String> filterPeriods = getView().getFormShowParameter().getCustomParam("periods") == null ? null : (Set<String>) SerializationUtils.fromJsonString(getView().getFormShowParameter().getCustomParam("periods"), Set.class);

        // Existing rows are removed first, so calling this again rebuilds the grid instead of
        // appending to it.
        this.getModel().deleteEntryData(NewBeginYearCarryConfirmPlugin.ENTRY_ENTITY);

        // 取出场景设置的期间集合
        QFilter sceneFilter = new QFilter("id", "=", sceneId);
        DynamicObject dot = BusinessDataServiceHelper.loadSingle("bcm_scenemembertree", "sceneperiod", new QFilter[]{sceneFilter});
        List<Long> ids = new ArrayList<>(10);
        DynamicObjectCollection scenePeriods = dot.getDynamicObjectCollection("sceneperiod");
        // With no "periods" parameter every scenario period is kept; otherwise only those whose
        // number is in the set. For example, a set {"M_M01"} keeps only that member.
        scenePeriods.forEach(p -> {
            long id = p.getDynamicObject(NewBeginYearCarryConfirmPlugin.FBASEDATAID).getLong("id");
             if(filterPeriods == null){
                 ids.add(id);
             }else if (filterPeriods != null && filterPeriods.contains(p.getDynamicObject(NewBeginYearCarryConfirmPlugin.FBASEDATAID).getString(NewBeginYearCarryConfirmPlugin.NUMBER))) {
                 ids.add(id);
             }
        });


        // When no scenario period survives the filtering, nothing is loaded and the else branch
        // asks the user to open a data period.
        DynamicObject[] periodCollection = BusinessDataServiceHelper.load(ids.toArray(), MetadataServiceHelper.getDataEntityType("bcm_periodmembertree"));

        if (periodCollection.length > 0) {
            // 取出设置的结转映射关系
            DynamicObject[] periods = BusinessDataServiceHelper.load("bcm_carrymap", "id,entryentity.curyear,entryentity.curperiod,entryentity.lastscenario,entryentity.lastyear,entryentity.lastperiod,entryentity.seq",
                    new QFilter[]{new QFilter("model", "=", modelId), new QFilter("scenario", "=", sceneId), new QFilter("year", "=", yearId)});
            Map<Long, Pair<DynamicObject, DynamicObject>> periodToSetting = new HashMap<>(16);
            if (periods.length != 0) {
                if (periods[0].getDynamicObjectCollection("entryentity").size() > 0) {
                    getPageCache().put("carryId", String.valueOf(periods[0].getLong("id")));
                    // Maps each current period id to its saved prior scenario and prior period;
                    // insertEntry prefers these pairs over computed defaults.
                    for (DynamicObject carry : periods[0].getDynamicObjectCollection("entryentity")) {
                        periodToSetting.put(carry.getLong("curperiod.id"), new Pair<DynamicObject, DynamicObject>(carry.getDynamicObject("lastscenario"), carry.getDynamicObject("lastperiod")));
                    }
                }
            }
            //排序
            List<DynamicObject> orderPeriods = DimensionUtil.getOrderedMembers(modelId, "bcm_periodmembertree", new HashSet<>(ids));
            //过滤期初之前的
            int index = 0;
            // Finds the opening period's position in the ordered list and drops everything before
            // it. If the opening period is absent, index reaches the list size, subList is empty,
            // and insertEntry shows its no-open-period tip.
            for (DynamicObject orderPeriod : orderPeriods) {
                if (orderPeriod.getLong("id") == periodId.longValue()) {
                    break;
                }
                index++;
            }
            orderPeriods = orderPeriods.subList(index, orderPeriods.size());
            insertEntry(orderPeriods, yearId, sceneId, (Long) getView().getFormShowParameter().getCustomParam("lastyearid"), periodToSetting);
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请至少开启一个数据期间。", "BeginYearCarryPlugin_4", "fi-bcm-formplugin"));
        }

    }

    /**
     * Creates one grid row per period and then fills it. A row whose period has a saved mapping
     * takes that mapping's prior scenario and period. Any other row uses the current scenario as
     * its prior scenario and a shared default prior period, which is computed once before the
     * loop.
     */
    private void insertEntry(List<DynamicObject> periods, Long year, Long scenario, Long lastYear, Map<Long, Pair<DynamicObject, DynamicObject>> periodToSetting) {
        if (periods.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("选择的组织中不存在大于等于当前期间的开启期间。", "NewBeginYearCarryConfirmPlugin_0", "fi-bcm-formplugin"));
            return;
        }

        String modelNum = MemberReader.findModelNumberById(getModelId());
        //获取场景信息
        DynamicObject scenarioEntity = BusinessDataServiceHelper.loadSingle(scenario, "bcm_scenemembertree");
        //获取当前激活场景对应上期期间
        Optional<String> lastPeriod = PeriodUtils.getLastPeriod(modelNum, MemberReader.findFyMemberById(modelNum, year).getNumber(),scenarioEntity.getString("number").contains("QRpt")?"Q_Q01":"M_M01", true);
        //获取上年年度
        DynamicObject lastYearEntity = BusinessDataServiceHelper.loadSingle(lastYear, "bcm_fymembertree");

        DynamicObject defaultLastPeriod = null;

        if (lastPeriod.isPresent()) {
            // 取出场景设置的期间集合
            Set<Long> ids = new HashSet<>();
            Map<String, DynamicObject> periodMap = new HashMap<>(16); //期间
            DynamicObjectCollection scenePeriod = scenarioEntity.getDynamicObjectCollection("sceneperiod");
            scenePeriod.forEach(p -> {
                periodMap.put(p.getDynamicObject(NewBeginYearCarryConfirmPlugin.FBASEDATAID).getString(NewBeginYearCarryConfirmPlugin.NUMBER), p.getDynamicObject(NewBeginYearCarryConfirmPlugin.FBASEDATAID));
                ids.add(p.getDynamicObject(NewBeginYearCarryConfirmPlugin.FBASEDATAID).getLong("id"));
            });
            // The candidates are the current scenario's periods in model order, excluding
            // adjustment periods that do not apply to the prior year, as in the lookup filter.
            List<DynamicObject> orderPeriods = DimensionUtil.getOrderedMembers(getModelId(), "bcm_periodmembertree", new HashSet<>(ids));

            String lastYearNum = lastYearEntity.getString(NewBeginYearCarryConfirmPlugin.NUMBER);
            //过滤不是上年的调整期间
            orderPeriods.removeIf(m -> m.getBoolean("isadjust") && !m.getString("useyear").contains(lastYearNum));

            //取与上期期间编码一致的期间
            for (DynamicObject orderPeriod : orderPeriods) {
                if (orderPeriod.getString(NewBeginYearCarryConfirmPlugin.NUMBER).equals(lastPeriod.get())) {
                    defaultLastPeriod = orderPeriod;
                }
            }

            //没有匹配时取排序好的最后一个期间
            if (defaultLastPeriod == null && orderPeriods.size() > 0) {
                defaultLastPeriod = periodMap.get(orderPeriods.get(orderPeriods.size() - 1).getString(NewBeginYearCarryConfirmPlugin.NUMBER));
            }
        }

        // Rows are created in one batch first, then filled by index i, which follows the order of
        // the periods list.
        this.getModel().batchCreateNewEntryRow(NewBeginYearCarryConfirmPlugin.ENTRY_ENTITY, periods.size());
        int i = 0;
        for (DynamicObject obj : periods) {
            long period = obj.getLong("id");

            this.getModel().setValue(NewBeginYearCarryConfirmPlugin.YEAR, year, i);
            this.getModel().setValue(NewBeginYearCarryConfirmPlugin.PERIOD, period, i);
            this.getModel().setValue(NewBeginYearCarryConfirmPlugin.SCENARIO, scenario, i);
            this.getModel().setValue(NewBeginYearCarryConfirmPlugin.LAST_YEAR, lastYear, i);
            if (periodToSetting.get(period) != null) {
                this.getModel().setValue(NewBeginYearCarryConfirmPlugin.LAST_SCENARIO, periodToSetting.get(period).p1.getPkValue(), i);
                this.getModel().setValue(NewBeginYearCarryConfirmPlugin.LAST_PERIOD, periodToSetting.get(period).p2.getPkValue(), i);

            } else {
                this.getModel().setValue(NewBeginYearCarryConfirmPlugin.LAST_SCENARIO, scenario, i);
                //如果上期期间参数不为空
                if (lastPeriod.isPresent()) {
                    this.getModel().setValue(NewBeginYearCarryConfirmPlugin.LAST_PERIOD, defaultLastPeriod, i);
                }
            }
            i++;
        }
        this.getView().updateView(NewBeginYearCarryConfirmPlugin.ENTRY_ENTITY);
    }

    /**
     * Returns an empty string on success or when no organization is found. Otherwise it returns a
     * message for the first failed check: no row selected, an incomplete row, a submitted
     * organization, or a closed period. Every check runs before any carry is done, so a failed
     * check changes no data. Exchange rates and carry records are saved only after all selected
     * rows have been carried.
     */
    private String carryOperationInMenu() {
        Long modelId = this.getModelId();
        List<String> orgIds = getFormCustomParam(ORGIDS, Collections.emptyList());

        // 组织id与名称对应关系
        Map<String, String> orgIdNameMap = (Map<String, String>) SerializationUtils.deSerializeFromBase64((String) this.getView().getFormShowParameter().getCustomParam("orgIdMap"));
        // 组织编码与名称对应关系
        Map<String, String> orgNumberMap = (Map<String, String>) SerializationUtils.deSerializeFromBase64((String) this.getView().getFormShowParameter().getCustomParam("orgNumberMap"));

        Set<String> orgNumbers = new HashSet<>();
        // Each organization adds two keys, its own number and parent number joined by "_" to its
        // number; for example, E01 under G1 gives "E01" and "G1_E01". Both forms go to the carry
        // and to the period-status query.
        DynamicObjectCollection result = QueryServiceHelper.query("bcm_entitymembertree", "id,number,name,parent.number", new QFilter[]{new QFilter(ID, "in", ConvertUtil.convertListToLong(orgIds)), new QFilter("model", "=", modelId)});
        result.forEach(e -> {
            orgNumbers.add(e.getString(NewBeginYearCarryConfirmPlugin.NUMBER));
            orgNumbers.add(e.getString("parent.number") + "_" + e.getString(NewBeginYearCarryConfirmPlugin.NUMBER));
        });

        // With no matching organization the form is closed and an empty result is returned, which
        // click treats as finished.
        if (orgNumbers.size() == 0) {
            this.getView().close();
            return "";
        }

        EntryGrid treeEntry = this.getControl(ENTRY_ENTITY);
        int[] selectIndexs = treeEntry.getSelectRows();

        if (selectIndexs.length == 0) {
            return ResManager.loadKDString("请先选择要执行的行。", "BeginYearCarryPlugin_5", "fi-bcm-formplugin");
        }
        // Parallel arrays indexed by selection position, not grid row index: position i holds the
        // values read from grid row selectIndexs[i].
        String[] curYearNums = new String[selectIndexs.length];
        String[] curYearIds = new String[selectIndexs.length];
        String[] curPeriodNums = new String[selectIndexs.length];
        String[] curPeriodIds = new String[selectIndexs.length];

        String[] lastSenarioNums = new String[selectIndexs.length];
        String[] lastSenarioIds = new String[selectIndexs.length];

        String[] lastYearNums = new String[selectIndexs.length];
        String[] lastYearIds = new String[selectIndexs.length];
        String[] lastPeriodNums = new String[selectIndexs.length];
        String[] lastPeriodIds = new String[selectIndexs.length];
        Map<String, String> periodMap = new HashMap<>(10);

        for (int i = 0; i < selectIndexs.length; i++) {
            int index = selectIndexs[i];

            String curYearNum = this.defaultIfNull(this.getModel().getValue(YEAR, index), null, v -> ((DynamicObject) v).getString(NUMBER));
            String curYearId = this.defaultIfNull(this.getModel().getValue(YEAR, index), null, v -> ((DynamicObject) v).getString(ID));
            String curPeriodNum = this.defaultIfNull(this.getModel().getValue(PERIOD, index), null, v -> ((DynamicObject) v).getString(NUMBER));
            String curPeriodId = this.defaultIfNull(this.getModel().getValue(PERIOD, index), null, v -> ((DynamicObject) v).getString(ID));
            String lastScenarioNum = this.defaultIfNull(this.getModel().getValue(LAST_SCENARIO, index), null, v -> ((DynamicObject) v).getString(NUMBER));
            String lastScenarioId = this.defaultIfNull(this.getModel().getValue(LAST_SCENARIO, index), null, v -> ((DynamicObject) v).getString(ID));
            String lastYearNum = this.defaultIfNull(this.getModel().getValue(LAST_YEAR, index), null, v -> ((DynamicObject) v).getString(NUMBER));
            String lastYearId = this.defaultIfNull(this.getModel().getValue(LAST_YEAR, index), null, v -> ((DynamicObject) v).getString(ID));
            String lastPeriodNum = this.defaultIfNull(this.getModel().getValue(LAST_PERIOD, index), null, v -> ((DynamicObject) v).getString(NUMBER));
            String lastPeriodId = this.defaultIfNull(this.getModel().getValue(LAST_PERIOD, index), null, v -> ((DynamicObject) v).getString(ID));
            String curPeriodName = this.defaultIfNull(this.getModel().getValue(PERIOD, index), null, v -> ((DynamicObject) v).getString(NAME));
            // 取出期间名称
            periodMap.put(curPeriodId, curPeriodName);

            // Checked per row while reading, so the first incomplete selected row stops the whole
            // operation before anything is carried.
            if (curYearNum == null || curPeriodNum == null || lastScenarioNum == null || lastYearNum == null || lastPeriodNum == null) {
                return ResManager.loadKDString("请先填写完整要执行的行。", "BeginYearCarryPlugin_6", "fi-bcm-formplugin");
            }
            curYearNums[i] = curYearNum;
            curYearIds[i] = curYearId;

            curPeriodNums[i] = curPeriodNum;
            curPeriodIds[i] = curPeriodId;

            lastSenarioNums[i] = lastScenarioNum;
            lastSenarioIds[i] = lastScenarioId;

            lastYearNums[i] = lastYearNum;
            lastYearIds[i] = lastYearId;
            lastPeriodNums[i] = lastPeriodNum;
            lastPeriodIds[i] = lastPeriodId;

        }

        String cube = MemberReader.findModelNumberById(modelId);
        String scenarioId = this.getView().getFormShowParameter().getCustomParam("bcm_scenemembertree").toString();

        String scenario = MemberReader.findScenaMemberById(cube, LongUtil.toLong(scenarioId)).getNumber();
        String year = this.getView().getFormShowParameter().getCustomParam("bcm_fymembertree").toString();

        // 拿到当前选中的几个企业几个期间是不是有逐级确认通过的状态
        Map<Long, McStatus> mcStatusMap = new HashMap<>(16);
        // Status is gathered for every organization in each selected current period; one submitted
        // record blocks the carry for all rows.
        for (String period : curPeriodIds) {
            mcStatusMap.putAll(McStatus.batchGetMcStatus(modelId, ConvertUtil.convertListToLong(orgIds), scenarioId, year, LongUtil.toLong(period)));
        }

        // 如果当前期初结转的时候有一个组织的一个期间已提交则不能执行结转
        if (mcStatusMap.values().stream().anyMatch(m -> m.getFlow().isSubmit())) {
            return ResManager.loadKDString("选中记录中包含已提交或者已归档的组织，无法执行此操作。", "BeginYearCarryPlugin_7", "fi-bcm-formplugin");
        }

        // 生成汇率表数据准备。
        Map<Long, Long> idMap = new HashMap<>();
        List<DynamicObject> need2save = new ArrayList<>();

        Set<String> orgAndPeriod = new HashSet<>(16);
        // The keys are organization name plus period name with no separator, for example "Org A"
        // and "January" give "Org AJanuary". The same concatenation is used when removing open
        // pairs below.
        for (int i = 0; i < orgIds.size(); i++) {
            for (Map.Entry<String, String> period : periodMap.entrySet()) {
                // 组织名称与期间名称组合
                orgAndPeriod.add(orgIdNameMap.get(orgIds.get(i)) + period.getValue());
            }
        }
        // The period-status check runs only when model parameter CM012 is on.
        boolean isEnable = ConfigServiceHelper.getBoolParam(this.getModelId(), "CM012");

        QFilter[] qFilters = getPeriodQFilter(modelId, orgNumbers, scenarioId, year, curPeriodIds, "datastatus");
        // getPeriodQFilter keeps only records whose datastatus is "A". Each record found removes
        // its pair, so any pair left over has no such record and is listed in the message.
        DynamicObjectCollection doc = QueryServiceHelper.query("bcm_periodmanageentity", "id, orgnumber, period, datastatus, entrystatus", qFilters, "period");
        if (isEnable) {
            // 剔除已开启的组织期间，剩余的即为已关闭或未开启的
            for (DynamicObject periodDyn : doc) {
                String period = periodMap.get(periodDyn.getString("period"));
                String orgName = orgNumberMap.get(periodDyn.getString("orgnumber"));
                orgAndPeriod.remove(orgName + period);
            }
            if (orgAndPeriod.size() > 0) {
                return String.format(ResManager.loadKDString("%s期间数据期间已关闭或未开启，无法进行操作。", "BeginYearCarryPlugin_8", "fi-bcm-formplugin"), String.join("，", orgAndPeriod));
            }
        }

        //获取特殊结转设置的科目
        Map<String, Map<String, List<String>>> periodAccount = this.getCarrySpecialSetting();
        // For each selected row, a full carry from the prior year and period into the current year
        // and period comes first. The special account scopes configured for the current period are
        // then carried per source period.
        for (int i = 0; i < selectIndexs.length; i++) {
            Map<String, List<String>> accounts = periodAccount.get(curPeriodNums[i]); //来源期间 对应 科目范围
            CarryServiceHelper.carry(modelId, cube, scenario, lastYearNums[i], lastPeriodNums[i],
                    curYearNums[i], curPeriodNums[i], orgNumbers);

            if (accounts == null) {
                //不在结转参数内，直接记录操作日志
                for (DynamicObject res : result) {
                    String yearPeriod = curYearNums[i] + "." + curPeriodNums[i];
                    this.writeOperationLog(getOperationBeginningOfTheYear(), res.getString(NUMBER) + " " + res.getString(NAME), yearPeriod, getOperationStstusSuccess());
                }
            } else {
                Map<String, Set<String>> accountNumsMap = new LinkedHashMap<>(16);
                StringBuilder sb = new StringBuilder();
                //取出这一期设置的各个来源期间与科目
                accounts.forEach((key, val) -> {
                    Set<String> set = new HashSet<>();
                    accountNumsMap.put(key, set);
                    for (String v : val) {
                        List<Map<String, String>> tempList = (List<Map<String, String>>) SerializationUtils.fromJsonString(v, List.class);
                        Map<String, Integer> idScopeMap = new HashMap<>(16);
                        // Each JSON list holds maps with "id" and "scope"; a repeated id keeps
                        // only the scope from its last map.
                        tempList.forEach(map -> {
                            Integer integer = idScopeMap.put(map.get("id"), Integer.valueOf(map.get("scope")));
                        });
                        //遍历所有成员，根据成员将范围展开填入set
                        idScopeMap.forEach((id, scope) -> {
                            String accountNum = MemberReader.findMemberById(modelId, "bcm_accountmembertree", Long.valueOf(id)).getNumber();
                            new MembRangeItem("bcm_accountmembertree", Long.valueOf(id), accountNum, RangeEnum.getRangeByVal(scope), false, modelId).matchItems(c -> set.add(c.number));
                            // sb collects "number@range," for every scope expanded in this row,
                            // and is written into the log when special carries ran.
                            sb.append(accountNum).append("@").append(RangeEnum.getRangeByVal(scope).getName()).append(",");
                        });
                    }
                });
                //剔除汇率科目及非明细科目
                removeExchangeAccount(modelId, accountNumsMap);

                Set<String> usedAccounts = new HashSet<>();
                boolean have = false;
                // A copy of the entries is walked from its end, so the last configured source
                // period carries first. Accounts it carries are removed from earlier sources; for
                // example, M_M12 {A,B} added before M_M13 {B,C} gives M_M13 B and C, then M_M12
                // only A.
                ListIterator<Map.Entry<String, Set<String>>> iterator = new ArrayList<>(accountNumsMap.entrySet()).listIterator(accountNumsMap.size());
                //从后往前遍历来源期间与科目分组
                while (iterator.hasPrevious()) {
                    // Set for any entry, even one left empty, so the detailed log is written
                    // whenever the current period has special settings.
                    have = true;
                    Map.Entry<String, Set<String>> entry = iterator.previous();
                    //已结转过的科目不再重复结转
                    entry.getValue().removeAll(usedAccounts);
                    if (entry.getValue().size() > 0) {
                        //按来源期间结转指定科目
                        CarryServiceHelper.carry(modelId, cube, scenario, lastYearNums[i], entry.getKey(), curYearNums[i], curPeriodNums[i], orgNumbers, entry.getValue(), null);
                        usedAccounts.addAll(entry.getValue());
                    }
                }

                for (DynamicObject res : result) {
                    String yearPeriod = curYearNums[i] + "." + curPeriodNums[i];
                    if (have) {
                        writeLog(getOperationBeginningOfTheYear(), res.getString(NUMBER) + " " + res.getString(NAME) + " " + sb + getOperationStstusSuccess());
                    } else {
                        this.writeOperationLog(getOperationBeginningOfTheYear(), res.getString(NUMBER) + " " + res.getString(NAME), yearPeriod, getOperationStstusSuccess());
                    }
                }
            }

            // Selects exchange-rate rows of the prior year and prior period in the current
            // scenario; each one is copied into the current year and period below.
            QFBuilder qfb = new QFBuilder();
            qfb.add(MODEL, "=", modelId);
            qfb.add("scene", "=", ConvertUtil.convertStrToLong(scenarioId));
            qfb.add("fy", "=", ConvertUtil.convertStrToLong(lastYearIds[i]));
            qfb.add(PERIOD, "=", ConvertUtil.convertStrToLong(lastPeriodIds[i]));
            DynamicObjectCollection exchange = QueryServiceHelper.query("bcm_exchagerate", String.join(",", EntityMetadataCache.getDataEntityType("bcm_exchagerate").getAllFields().keySet()) + ",id", qfb.toArray());
            // Fields copied as they are from the prior rate row to the target row.
            List<String> alikefiled = new ArrayList<>();
            alikefiled.add("entity");
            alikefiled.add("source");
            alikefiled.add("target");
            alikefiled.add("precision");
            alikefiled.add("mutual");
            alikefiled.add(MODEL);
            alikefiled.add("scene");
            alikefiled.add("eseq");

            //期初结转汇率 上期期末汇率存到 期初汇率字段中
            for (DynamicObject dynamicObject : exchange) {
                QFBuilder qfb2 = new QFBuilder();
                qfb2.add(MODEL, "=", modelId);
                qfb2.add("scene", "=", LongUtil.toLong(scenarioId));
                qfb2.add("fy", "=", LongUtil.toLong(curYearIds[i]));
                qfb2.add(PERIOD, "=", LongUtil.toLong(curPeriodIds[i]));
                qfb2.add("source", "=", dynamicObject.get("source"));
                qfb2.add("target", "=", dynamicObject.get("target"));
                // The target row is matched by source and target currency in the current year and
                // period. An existing row is reloaded in full so its other fields are kept on
                // save; a missing row is created with a new global id.
                DynamicObject obj = BusinessDataServiceHelper.loadSingle("bcm_exchagerate", "id", qfb2.toArray());

                if (obj == null) {
                    obj = BusinessDataServiceHelper.newDynamicObject("bcm_exchagerate");
                    obj.set(ID, GlobalIdUtil.genGlobalLongId());
                } else {
                    obj = BusinessDataServiceHelper.loadSingle(obj.get(ID), "bcm_exchagerate");
                }
                // Old id to target id, used below to repoint fromid for rows processed earlier in
                // this call.
                idMap.put(dynamicObject.getLong(ID), obj.getLong(ID));
                for (String string : alikefiled) {
                    obj.set(string, dynamicObject.get(string));
                }
                // A zero prior rate does not overwrite the opening field, which keeps any value
                // the target row already has.
                if (dynamicObject.getBigDecimal("periodend").compareTo(BigDecimal.ZERO) != 0) {
                    obj.set("beginyear", dynamicObject.get("periodend"));
                }
                if (dynamicObject.getBigDecimal("average").compareTo(BigDecimal.ZERO) != 0) {
                    obj.set("boyaveragerate", dynamicObject.get("average"));
                }
                if (dynamicObject.getBigDecimal("userdefine").compareTo(BigDecimal.ZERO) != 0) {
                    obj.set("boyuserdefinedrate", dynamicObject.get("userdefine"));
                }
                if (kd.bos.util.StringUtils.isNotEmpty(dynamicObject.getString("fromid"))) { // 关联来源汇率记录对应的新id
                    obj.set("fromid", idMap.get(dynamicObject.getLong("fromid")));
                }
                obj.set("fy", curYearIds[i]);
                obj.set(PERIOD, curPeriodIds[i]);
                need2save.add(obj);
            }

        }

        SaveServiceHelper.save(need2save.toArray(new DynamicObject[need2save.size()])); // 保存汇率表
        // One carry record per organization and selected row, ordered by organization first; with
        // 2 organizations and 3 rows, index runs 0 to 5.
        DynamicObject[] dyns = new DynamicObject[selectIndexs.length * orgIds.size()];
        int index = 0;
        //保存期初结转记录
        for (int i = 0; i < orgIds.size(); i++) {
            for (int j = 0; j < selectIndexs.length; j++) {
                DynamicObject carryObj = BusinessDataServiceHelper.newDynamicObject("bcm_carryentity");
                carryObj.set(MODEL, modelId);
                carryObj.set("scene", scenarioId);
                carryObj.set("lastscene", lastSenarioIds[j]);
                carryObj.set(YEAR, LongUtil.toLong(year));
                carryObj.set(PERIOD, curPeriodIds[j]);
                carryObj.set(LAST_PERIOD, lastPeriodIds[j]);
                carryObj.set("org", orgIds.get(i));
                carryObj.set("carrystatus", "1");
                carryObj.set("modifier", RequestContext.get().getUserId());
                carryObj.set("modifydate", TimeServiceHelper.now());

                // When the current period has special settings, each id/scope pair in every scope
                // JSON becomes a detail line. The line carries its source period id, resolved from
                // the period number.
                Map<String, List<String>> accounts = periodAccount.get(curPeriodNums[j]); //期间 科目
                if (!CollectionUtils.isEmpty(accounts)) { // 记录特殊结转的科目范围
                    DynamicObjectCollection colls = carryObj.getDynamicObjectCollection(ENTRY_ENTITY);

                    accounts.forEach((per, accs) -> {
                        for (String str : accs) {
                            List<Map<String, String>> tempList = (List<Map<String, String>>) SerializationUtils.fromJsonString(str, List.class);
                            for (Map<String, String> mem : tempList) {
                                DynamicObject temp = new DynamicObject(colls.getDynamicObjectType());
                                temp.set(ACCOUNT, LongUtil.toLong(mem.get(ID)));
                                temp.set("scope", mem.get("scope"));
                                temp.set("sourceperiod", MemberReader.findPeriodMemberByNum(cube, per).getId());
                                colls.add(temp);
                            }
                        }
                    });

                }
                dyns[index] = carryObj;
                index++;
            }
        }
        SaveServiceHelper.save(dyns);
        return "";
    }


    /**
     * Builds a map from current period number to a map from source period number to scope JSON
     * strings, taken from the special entries of the carry mapping cached by refreshEntry. It
     * returns an empty map when no mapping id was cached or no special entry exists. Entries with
     * an empty account scope are skipped.
     */
    private Map<String, Map<String, List<String>>> getCarrySpecialSetting() {

        String carryId = this.getPageCache().get("carryId");

        Map<String, Map<String, List<String>>> map = new HashMap<>(16);
        if (StringUtils.isNotEmpty(carryId)) {
            DynamicObject dyn = BusinessDataServiceHelper.loadSingleFromCache(LongUtil.toLong(carryId), "bcm_carrymap");
            if (dyn != null && dyn.getDynamicObjectCollection("specialentry").size() > 0) { // 自定义科目结转

                DynamicObjectCollection carryObjs = dyn.getDynamicObjectCollection("specialentry");
                for (DynamicObject carry : carryObjs) {
                    if (StringUtils.isNotEmpty(carry.getString("accountscope"))) {
                        String sourceNum = carry.getDynamicObject("sourceperiod").getString("number"); // 来源期间
                        DynamicObjectCollection colls = carry.getDynamicObjectCollection("beforeperiod"); // 多个当前期间
                        if (!CollectionUtils.isEmpty(colls)) {
                            // One special entry may list several current periods, and its scope is
                            // appended under each of them. The inner LinkedHashMap keeps the
                            // first-seen order of source periods, which the reverse carry loop
                            // depends on.
                            for (DynamicObject coll : colls) {
                                map.putIfAbsent(coll.getString("fbasedataid.number"), new LinkedHashMap<>(16));
                                Map<String, List<String>> tem = map.get(coll.getString("fbasedataid.number"));
                                tem.putIfAbsent(sourceNum, new ArrayList<>());
                                tem.get(sourceNum).add(carry.getString("accountscope"));
                            }
                        }
                    }
                }
            }
        }
        return map;
    }


    /**
     * Narrows every source-period set, in place, to account numbers that exist in the model as
     * leaf accounts whose type is not the exchange-rate type. If no account qualifies, every set
     * is cleared.
     */
    private void removeExchangeAccount(Long modelId, Map<String, Set<String>> accountNums) {
        Set<String> allAccount = new HashSet<>();
        for (Set<String> nums : accountNums.values()) {
            allAccount.addAll(nums);
        }
        QFBuilder qb = new QFBuilder();
        qb.add(NUMBER, "in", allAccount);
        qb.add("accounttype", "!=", AccountTypeEnum.EXCHANGERATE.index);  // 剔除汇率科目
        qb.add(MODEL, "=", modelId);
        qb.add("isleaf", "=", true);

        DynamicObjectCollection cols = QueryServiceHelper.query("bcm_accountmembertree", NUMBER, qb.toArray());
        if (CollectionUtils.isEmpty(cols)) {
            for (Set<String> value : accountNums.values()) {
                value.clear();
            }
        } else {
            Set<String> contains = cols.stream().map(col -> col.getString(NUMBER)).collect(Collectors.toSet());
            for (Set<String> value : accountNums.values()) {
                value.retainAll(contains);
            }
        }
    }


    /**
     * Filters period-management records by model, organization number, scenario, year and the
     * given period ids, keeping only those whose status field equals "A".
     */
    private QFilter[] getPeriodQFilter(Long model, Set<String> orgNumbers, String scenario, String year, String[] periods, String statusField) {
        QFilter qfModel = new QFilter(MODEL, "=", model);
        QFilter qfOrg = new QFilter("orgnumber", "in", orgNumbers);
        QFilter qfScenario = new QFilter(SCENARIO, "=", LongUtil.toLong(scenario));
        QFilter qfYear = new QFilter(YEAR, "=", LongUtil.toLong(year));
        QFilter qfPeriod = new QFilter(PERIOD, "in", LongUtil.toLongList(Arrays.asList(periods)));
        QFilter qfStatus = new QFilter(statusField, "=", "A");
        return new QFilter[]{
                qfModel, qfOrg, qfScenario, qfYear, qfPeriod, qfStatus
        };
    }


    private static final String getOperationBeginningOfTheYear() {
        return ResManager.loadKDString("年初结转", "BeginYearCarryPlugin_0", "fi-bcm-formplugin");
    }

    private static final String getOperationStstusSuccess() {
        return ResManager.loadKDString("成功", "BeginYearCarryPlugin_1", "fi-bcm-formplugin");
    }

    /**
     * Returns defaultValue when v is null; otherwise applies f. Grid values are read this way so
     * an empty field yields null and not an exception.
     */
    private <R> R defaultIfNull(Object v, R defaultValue, Function<Object, R> f) {
        Predicate<Object> p = t -> t == null;
        if (p.test(v)) {
            return defaultValue;
        }
        return f.apply(v);
    }

}
