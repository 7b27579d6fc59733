package kd.fi.bcm.formplugin.intergration.scheme;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.QueryDimensionServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ExportPageSourceEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.intergration.enums.ExportFileRuleEnum;
import kd.fi.bcm.formplugin.intergration.vo.RpaFileModel;
import kd.fi.bcm.formplugin.report.NewReportMultiExportService;
import kd.fi.bcm.formplugin.report.ReportDataSelectScheme;
import kd.fi.bcm.formplugin.report.export.FYPeriodPair;

import org.apache.commons.collections.CollectionUtils;

/**<pre>
 * 集成方案的执行界面
 *
 */
public class ISRpaExecuteParamPlugin extends AbstractBaseFormPlugin {

    protected static final String MODEL = "model";
    /**
     * number
     */
    protected static final String NUMBER = "number";
    /**
     * 下载过的
     */
    private static final String DOWNLOADED = "downloaded";

    // 机器人方案详情
    private static final String RPA_SCHEME = "rpaScheme";
    //集成方案
    private static final String IS_SCHEME = "ISScheme";
    // 机器人方案
    private static final String RPA_SCHEME_F7 = "rpaschemef7";
    // 机器人方案id
    private static final String RPA_SCHEME_ID = "rpaschemeid";
    // 财年
    private static final String fyear = "year";
    // 期间
    private static final String period = "period";
    // 组织
    private static final String entity = "entity";
    // 场景
    private static final String scenario = "scenario";
    // 币种
    private static final String currency = "currency";

    // 报表
    private static final String report = "report";
    // 报表数据
    private static final String reportdata = "reportdata";

    // 生成文件时忽略成功组织
    private static final String ignoresuccessorg = "ignoresuccessorg";
    /**
     * Holds the same key as entity, so a click on the organisation text field is handled by the
     * entity branch of click, and the selector's close callback id matches the entity case in
     * closedCallBack.
     */
    private static final String entityMulit = "entity";
    /**
     * Key of the confirm button; a click on it runs either the export path or the robot path in
     * click.
     */
    private static final String BTN_OK = "btnok";
    //报表页签提交
    private static final String REPORTPAGE = "reportPage";
    //报表页签 参数 记录所有组织范围
    private static final String SELECTENTITY = "selectEntity";
    /**
     * Page-cache key for the JSON of permitted organisation numbers; startRpa writes it while a
     * confirmation is open, and confirmCallBack passes it on to startProcess.
     */
    private static final String SEND_RPA_ENTITY = "SendRpaEntity";

    /**
     * Year, scenario and period; initialize registers each as a single-member F7 that offers only
     * leaf members.
     */
    private static final List<String> f7keys = Lists.newArrayList(fyear, scenario,period);
    /**
     * Receives one "yearNumber|periodNumber" pair from initFyPeriodPairs when both fields hold a
     * value, and is handed to the export service unchanged.
     */
    private List<FYPeriodPair> fyPeriodPairs = new ArrayList<>(1);
    /**
     * Audit-trail members keyed by member number; initAuditMember queries the database only when
     * its number has no non-null entry here.
     */
    private Map<String, DynamicObject> auditMap = new HashMap<>(16);
    /**
     * Process members keyed by member number, filled the same way by initProcessMember.
     */
    private Map<String, DynamicObject> processMap = new HashMap<>(16);
    /**
     * Every currency member of the current model keyed by number, filled by initCurrencyDy for the
     * export service.
     */
    private Map<String, DynamicObject> cyNumber2Dy = new HashMap<>(16);
    /**
     * Ids of organisations whose last robot task log has status "1"; filled only when
     * ignoresuccessorg is ticked and passed to the service as organisations to leave out.
     */
    private List<Long> unExportOrg = new ArrayList<>(10);
    /**
     * Process member picked by initProcessMember for the current currency and report-data choice.
     */
    private DynamicObject process;
    /**
     * Audit-trail member picked by initAuditMember; a member set in the report-data selection
     * scheme takes precedence over the default.
     */
    private DynamicObject audittrial;
    // 模板
    private DynamicObjectCollection tempDoc;
    // 组织
    private DynamicObjectCollection orgDoc;


    /**
     * Runs before binding, so the three dimension fields in f7keys already behave as leaf-only
     * single-member selectors when the page first shows.
     */
    public void initialize() {
        super.initialize();

        Map<String, SingleF7TypeEnum> map = new HashMap<>(6);
        asMapF7toType(f7keys, SingleF7TypeEnum.LEAF,map);
        initSingleMemberF7(map);
    }

    /**
     * Before-F7 listeners on the scheme, year and period fields route their lookups through
     * beforeF7Select, which filters the scheme list and blocks year or period until a scheme is
     * chosen.
     */
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTN_OK, entityMulit);
        BasedataEdit rpaschemef7 = this.getControl(RPA_SCHEME_F7);
        rpaschemef7.addBeforeF7SelectListener(this);

        BasedataEdit yearf7 = this.getControl(fyear);
        yearf7.addBeforeF7SelectListener(this);

        BasedataEdit periodf7 = this.getControl(period);
        periodf7.addBeforeF7SelectListener(this);
    }

    /**
     * Dispatches the confirm button and the organisation field; no other keys are handled here.
     */
    public void click(EventObject evt) {
        super.click(evt);

        String key = ((Control) evt.getSource()).getKey();
        if (BTN_OK.equals(key)) {
            // The rpaScheme custom parameter is fixed when the page opens, so it decides the path
            // for the whole life of the page.
            Long rpaSchemeId = (Long) this.getView().getFormShowParameter().getCustomParam(RPA_SCHEME);
            //流程驱动导出的机器人方案id为null
            if(rpaSchemeId != null){
                // Validation runs first and throws a business error, so nothing is loaded or
                // dispatched when a field is empty or no selected organisation is both mapped and
                // assigned.
                checkParm();
                NewReportMultiExportService service = new NewReportMultiExportService();
                // The init calls only fill instance fields and maps; buildService reads all of
                // them, so they must finish before it runs, and the two member lookups need the
                // report-data scheme cached in beforeBindData.
                initFyPeriodPairs();
                initAuditMember(auditMap);
                initProcessMember(processMap);
                initOrgDoc();
                initTempDoc();
                initCurrencyDy();
                initUnExportOrgs();
                buildService(service);
                // Clearing the flag lets closedCallBack handle the result of this new job even if
                // an earlier job on the same page already downloaded its files.
                getPageCache().remove(DOWNLOADED);
                dispatch(service);
            }else{
                // Robot path: the scheme id comes from the page cache, filled when the user picked
                // a scheme in the F7 field.
                startRpa();
            }

        } else if (entity.equals(key)) {
            //若未选择方案 报表页签单独提交点击组织控件弹出提示，手工提交下没有方案编号不做限制
            String selectEntity = getPageCache().get(SELECTENTITY);
            // actionType is a custom parameter of the page; "reportPage" and "man" change how the
            // organisation selection is built and shown.
            String actionType = (String) getFormCustomParam("actionType");
            // SELECTENTITY is written only by initPage in report-page mode, so its absence means
            // no scheme has been loaded yet, and a tip is shown instead of opening the selector.
            if (selectEntity == null && REPORTPAGE.equals(actionType)) {
                this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u4e00\u4e2a\u65b9\u6848", "ISRpaExecuteParamPlugin_7", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            // Opens the multi-member selector on the dimension numbered "Entity"; the result comes
            // back through closedCallBack under the action id entity.
            showMulTiF7(entity, "Entity");
        }
    }

    /**
     * 触发RPA机器人
     */
    private void startRpa() {
        //获取方案信息.
        String idStr = this.getPageCache().get(RPA_SCHEME_ID);
        // RPA_SCHEME_ID is written by propertyChanged and initPage, so a missing value means no
        // scheme was picked and a business error is raised before any other check.
        if (idStr == null) {
            throw new KDBizException(ResManager.loadKDString("\u8bf7\u9009\u62e9\u4e00\u4e2a\u65b9\u6848\u3002", "AnalyticsSolutionsListPlugin_1", "fi-bcm-formplugin", new Object[0]));
        } else {
            Long id = Long.valueOf(idStr);
            if (this.getModel().getValue(fyear) == null) {
                throw new KDBizException(ResManager.loadKDString("\u8d22\u5e74\u4e0d\u5141\u8bb8\u4e3a\u7a7a", "ISRpaExecuteParamPlugin_1", "fi-bcm-formplugin", new Object[0]));
            }
            if (this.getModel().getValue(period) == null) {
                throw new KDBizException(ResManager.loadKDString("\u671f\u95f4\u4e0d\u5141\u8bb8\u4e3a\u7a7a", "ISRpaExecuteParamPlugin_2", "fi-bcm-formplugin", new Object[0]));
            }
            // The robot scheme refers to an integration scheme through its "scheme" field; the
            // organisation checks are made against that integration scheme's id.
            DynamicObject scheme = BusinessDataServiceHelper.loadSingle(id, "bcm_isrpascheme");
            //获取组织前台过滤后的选择结果
            Pair<Set<String>, Set<Long>> orgs = getOrg(scheme.getDynamicObject("scheme").getLong("id"));
            //判断所选组织是否全部未分配集成方案 或者集成方案中不再维度映射中
            if (orgs.p1.size() == orgs.p2.size()) {
                throw new KDBizException(ResManager.loadKDString("\u6240\u9009\u7ec4\u7ec7\u5168\u90e8\u201c\u672a\u5206\u914d\u96c6\u6210\u65b9\u6848\u201d\u6216\u8005\u201c\u672a\u5728\u96c6\u6210\u65b9\u6848\u7ef4\u5ea6\u7ec4\u5408\u6620\u5c04\u4e2d\u7ef4\u62a4\u201d\uff0c\u8bf7\u68c0\u67e5\u3002", "ISRpaExecuteParamPlugin_4", "fi-bcm-formplugin", new Object[0]));
            } else {
                // A partial failure asks the user first; the numbers are cached so confirmCallBack
                // can start the robot with the same list after OK.
                if(orgs.p2.size() > 0){
                    startRpaConfirm(orgs.p2);
                    getPageCache().put(SEND_RPA_ENTITY,JSONObject.toJSONString(orgs.p1));
                    return;
                }
                // 触发机器人，此处为触发机器人成功，不代表机器人内部执行成功，执行状态在机器人任务日志中查看执行日志
                startProcess(id, JSONObject.toJSONString(orgs.p1));
                // The page closes only after startProcess returns without throwing, so a failed
                // service call leaves the page open with the error shown.
                this.getView().close();
            }
        }
    }

    /**
     * Loads number and name of each organisation that lacks an assignment or mapping and lists
     * them one per line as "number:name" in the detail of an OK/Cancel confirm with callback id
     * StartRpaConfirm.
     */
    private void startRpaConfirm(Set<Long> ids) {
        DynamicObject[] load = BusinessDataServiceHelper.load("bcm_entitymembertree",
                "number,name",
                new QFilter[]{
                        new QFilter("id","in",ids)
                });
        StringBuilder msgDetail = new StringBuilder();
        for (DynamicObject dynamicObject : load) {
            msgDetail.append(dynamicObject.getString("number")).append(":").append(dynamicObject.getString("name")).append("\n");
        }
        String msg = ResManager.loadKDString("\u4ee5\u4e0b\u7ec4\u7ec7\u201c\u672a\u5206\u914d\u96c6\u6210\u65b9\u6848\u201d\u6216\u8005\u201c\u672a\u5728\u96c6\u6210\u65b9\u6848\u7ef4\u5ea6\u7ec4\u5408\u6620\u5c04\u4e2d\u7ef4\u62a4\u201d\uff0c\u662f\u5426\u786e\u5b9a\u6267\u884c?", "ISRpaExecuteParamPlugin_8", "fi-bcm-formplugin", new Object[0]);
        this.getView().showConfirm(msg,msgDetail.toString(),
                MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener("StartRpaConfirm", this));
    }

    /**
     * Reads the parameter list defined for the process code, fills in the values it knows, then
     * adds a robot task. A failure of either remote call is logged and raised as a business
     * error, so the parent receives Start_RPA_OK only when both calls succeed.
     */
    private void startProcess(Long id, String orgs) {
        // The year and period fields were checked non-null in startRpa before this method runs,
        // and their numbers feed the robot parameters below.
        DynamicObject year = (DynamicObject) this.getModel().getValue(fyear);
        Long modelId = this.getModelId();
        DynamicObject bcmModel = BusinessDataServiceHelper.loadSingle(modelId, "bcm_model");
        DynamicObject periodF7 = (DynamicObject) this.getModel().getValue(period);
        DynamicObject scheme = BusinessDataServiceHelper.loadSingle(id, "bcm_isrpascheme");
        String proccode = scheme.getString("proccode");
        String runrobot = scheme.getString("runrobot");
        // An empty run-unit field falls back to "deptall"; a list such as "u1,u2" is cut to "u1"
        // below.
        if (StringUtils.isEmpty(runrobot)) {
            // 运行单位默认值
            runrobot = "deptall";
        }
        String name = scheme.getString("name");
        runrobot = runrobot.split(",")[0];  // 只取第一个运行单位
        List<Map<String, String>> isRpaParams = null;
        try {
            log.info("RpaService.getProcessParms: " + proccode);
            // The service returns the parameters defined for the process code as maps with "Name"
            // and "Value" keys; only the names matched in the loop below get a value here.
            isRpaParams = (List<Map<String, String>>) DispatchServiceHelper.invokeBizService("rpac", "rpacp",
                    "RpaService",
                    "getProcessParms", new Object[]{proccode, null});
        } catch (final Exception e) {
            this.log.error("RPA getProcessParms error", e);
            throw new KDBizException(ResManager.loadKDString("\u542f\u52a8\u673a\u5668\u4eba\u5931\u8d25", "ISRpaExecuteParamPlugin_10", "fi-bcm-formplugin", new Object[0]));
        }
        // A null parameter list skips addTask, and the code goes straight to notifying the parent.
        if (isRpaParams != null) {
            for (Map<String, String> map : isRpaParams) {
                // Matching is by exact parameter name. The year and period get member numbers,
                // modelnumber the model's showNumber, orgs the JSON of organisation numbers,
                // pattern the fixed "2", rpaname the scheme name, and ignoresuccessorg the
                // checkbox as a string such as "true".
                if (fyear.equals(map.get("Name"))) {
                    map.put("Value", year.getString("number"));
                } else if (period.equals(map.get("Name"))) {
                    map.put("Value", periodF7.getString("number"));
                } else if ("modelnumber".equals(map.get("Name"))) {
                    map.put("Value", bcmModel.getString("showNumber"));
                } else if ("orgs".equals(map.get("Name"))) {
                    map.put("Value", orgs);
                } else if ("pattern".equals(map.get("Name"))) {
                    map.put("Value", "2");
                } else if ("rpaname".equals(map.get("Name"))) {
                    map.put("Value", name);
                } else if (ignoresuccessorg.equals(map.get("Name"))) {
                    map.put("Value", String.valueOf(this.getModel().getValue(ignoresuccessorg)));
                }
            }
            try {
                // The full parameter list is logged before the call, so the values sent can be
                // traced in the log when the task fails on the robot side.
                log.info("RpaService.addTask: " + proccode + " | " + runrobot + " | " + ObjectSerialUtil.toJson(isRpaParams));
                DispatchServiceHelper.invokeBizService("rpac", "rpacp",
                        "RpaService",
                        "addTask", new Object[]{proccode, runrobot, null, isRpaParams});
            } catch (final Exception e) {
                this.log.error("RPA auto add Task error", e);
                throw new KDBizException(ResManager.loadKDString("\u542f\u52a8\u673a\u5668\u4eba\u5931\u8d25", "ISRpaExecuteParamPlugin_10", "fi-bcm-formplugin", new Object[0]));
            }
        }
        // The parent receives the plain string "Start_RPA_OK" as return data.
        this.getView().returnDataToParent("Start_RPA_OK");
    }

    /**
     * Acts only on a Yes result for StartRpaConfirm; Cancel leaves the page open. The scheme id
     * and organisation numbers are read back from the page cache, where startRpa left them before
     * the dialog opened.
     */
    public void confirmCallBack(final MessageBoxClosedEvent mbce) {
        super.confirmCallBack(mbce);
        String callBackId = mbce.getCallBackId();
        if(Objects.equals(callBackId,"StartRpaConfirm") && MessageBoxResult.Yes.equals(mbce.getResult())){
            startProcess(Long.valueOf(this.getPageCache().get(RPA_SCHEME_ID)), this.getPageCache().get(SEND_RPA_ENTITY));
            this.getView().close();
        }
    }

    /**
     * 获取组织维度有权限的组织
     * @param rpaSchmeId 集成方案id
     * @return Pair<Set<String>, Set<Long>>
     */
    private Pair<Set<String>, Set<Long>> getOrg(Long rpaSchmeId) {
        // 前台过滤
        final List<Map<String, String>> list = (List<Map<String, String>>) JSON.parseObject(this.getPageCache().get("entity"), List.class);
        // Maps member number to id for every member that the cached selections expand to; each
        // selection's scope is turned into a range through RangeEnum before matching.
        Map<String, Long> orgMap = new HashMap<>();
        for (Map<String, String> map : list) {
            MembRangeItem mri = new MembRangeItem("bcm_entitymembertree",
                    Long.parseLong(map.get("id")),
                    map.get("number"),
                    RangeEnum.getRangeByVal(Integer.parseInt(map.get("scope"))),
                    false,
                    getModelId());
            // A member reached from two selections is stored once, since the map is keyed by
            // number and the later put overwrites an equal entry.
            mri.matchItems(c -> orgMap.put(c.getNumber(), c.getId()));
        }
        //当前用户组织维度操作权限下选择的组织
        Map<Long, Integer> pemissionMap = getPemissionMap();
        // Only numbers are loaded, because the intersection with the selection below is made by
        // member number rather than by id.
        DynamicObject[] load = BusinessDataServiceHelper.load("bcm_entitymembertree",
                "number",
                new QFilter[]{
                        new QFilter("id","in",pemissionMap.keySet())
                });
        Set<String> orgPemissionNumberSet = new HashSet<>();
        Set<Long> orgPemissionIdSet = new HashSet<>();
        // Keeps selected members that also have permission. For example, a selection expanding to
        // A→1, B→2, C→3 with permission on 1 and 3 yields numbers {A, C} and ids {1, 3}.
        for (DynamicObject org : load) {
            String orgNumber = org.getString("number");
            if(orgMap.containsKey(orgNumber)){
                orgPemissionNumberSet.add(orgNumber);
                orgPemissionIdSet.add(orgMap.get(orgNumber));
            }
        }
        // The second set is a subset of the permitted ids, mapped to base nodes, so its size can
        // be compared with the first in startRpa.
        Set<Long> orgNoPemissionSet = getOrgNopemissionSet(orgPemissionIdSet,rpaSchmeId);
        //返回有权限的组织编码 以及 有权限但未分配集成方案或未维护映射的组织
        return Pair.onePair(orgPemissionNumberSet, orgNoPemissionSet);
    }

    /**
     * 获取有权限但未分配集成方案或未在映射中维护的组织id
     * @param orgPemissionSet 有权限的组织id
     * @param rpaSchmeId  集成方案id
     * @return Set<Long>
     */
    private Set<Long> getOrgNopemissionSet(Set<Long> orgPemissionSet,Long rpaSchmeId) {
        // Collects the target member ids mapped in the integration scheme's single map; these are
        // compared with the assignments below.
        Set<Long> mappingOrgs = new HashSet<>(10);
        Set<Long> assignIds = new HashSet<>(10);
        QueryServiceHelper.query("bcm_issinglemap", "targmembid", new QFilter[]{new QFilter("schemeid", "=", rpaSchmeId)}).forEach((dyn) -> {
            mappingOrgs.add(dyn.getLong("targmembid"));
        });
        // Assignments are stored as an entity plus a range, so each row is expanded into every
        // matching member id before comparing.
        DynamicObjectCollection assignOrgs = QueryServiceHelper.query("bcm_isschemeassignentity", "entity.id,entity.number,range", new QFilter[]{new QFilter("model", "=", this.getModelId()), new QFilter("scheme", "=", rpaSchmeId)});

        for (DynamicObject dyn : assignOrgs) {
            new MembRangeItem("bcm_entitymembertree", dyn.getLong("entity.id"), dyn.getString("entity.number"), dyn.getInt("range"), false, this.getModelId()).matchItems((item) -> {
                assignIds.add(LongUtil.toLong(item.id));
            });
        }
        // All three sets are turned into base-tree node ids first, so the same organisation
        // reached through different member ids compares equal.
        Set<Long> orgPemissionSetNew = getBaseIdSet(orgPemissionSet);
        Set<Long> mappingOrgsNew = getBaseIdSet(mappingOrgs);
        Set<Long> assignIdsNew = getBaseIdSet(assignIds);
        // Removes ids that are both mapped and assigned, keeping those missing either. Example:
        // permitted {1, 3}, mapped {1}, assigned {1, 3} leaves {3}.
        orgPemissionSetNew.removeIf(id -> mappingOrgsNew.contains(id) && assignIdsNew.contains(id));

        return orgPemissionSetNew;
    }

    /**
     * Scheme lookups are limited to the current model, the scenario passed in as pageSceneod and
     * status "1"; year and period lookups throw a business error until a scheme id sits in the
     * page cache.
     */
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);
        String key = ((BasedataEdit) beforeF7SelectEvent.getSource()).getKey();
        if (RPA_SCHEME_F7.equals(key)) {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            final List<QFilter> qFilterList = new ArrayList<>();
            qFilterList.add(new QFilter("model.id", "=", this.getModelId()));
            Long pageSceneod = (Long) this.getFormCustomParam("pageSceneod");
            qFilterList.add(new QFilter("scenario", "=", pageSceneod));
            qFilterList.add(new QFilter("status", "=", "1"));
            showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
        } else if (fyear.equals(key) || period.equals(key)) {
            // The literal "rpaschemeid" is the same key as RPA_SCHEME_ID, written when a scheme is
            // chosen.
            String idStr = this.getPageCache().get("rpaschemeid");
            if (idStr == null) {
                throw new KDBizException(ResManager.loadKDString("\u8bf7\u9009\u62e9\u4e00\u4e2a\u65b9\u6848\u3002", "AnalyticsSolutionsListPlugin_1", "fi-bcm-formplugin", new Object[0]));
            }
        }
    }

    /**
     * Reacts only to the scheme F7; clearing the field leaves the cached scheme id and
     * organisations as they were.
     */
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        if (RPA_SCHEME_F7.equals(propertyName)) {
            // The first change in the set carries the newly chosen scheme, or null when the field
            // is cleared.
            DynamicObject newScheme = (DynamicObject) e.getChangeSet()[0].getNewValue();
            Long rpaSchemeId = newScheme == null ? null : newScheme.getLong("id");
            if (rpaSchemeId != null) {
                initPage(rpaSchemeId);
                getPageCache().put(RPA_SCHEME_ID,rpaSchemeId.toString());
            }
        }
    }

    /**
     * Looks up the dimension by number in the current model and silently does nothing when it is
     * not found.
     */
    private void showMulTiF7(String key, String number) {
        DynamicObject dim = QueryDimensionServiceHelper.getMsgByNumber(this.getModelId(), number);
        if (dim == null) {
            return;
        } else {

            // When the field is empty, the cached organisation list is dropped as well, so the
            // selector does not start from a stale selection.
            if (getModel().getValue(key) == null || StringUtils.isEmpty(getModel().getValue(key).toString())) {
                this.setValue(key, null);
                getPageCache().remove(key);
            }
            FormShowParameter para = new FormShowParameter();
            para.setFormId("bcm_mulmemberf7base_tem");
            para.getOpenStyle().setShowType(ShowType.Modal);
            Map<String, Object> params = new HashMap<>(16);
            params.put("dimension", dim.getInt("dseq") + "");
            params.put("KEY_MODEL_ID", String.valueOf(this.getModelId()));
            params.put("resourceKey", key);
            params.put("sign", key);
            // The selector gets the dimension sequence, model id and a leaf-only flag; resourceKey
            // and sign both carry the field key.
            params.put("onlyleaf", true);
            String actionType = (String) this.getFormCustomParam("actionType");
            // In report-page mode the selector is limited to the ids gathered by
            // getSelectEntityNumber, so only organisations reachable from the scheme can be
            // picked.
            if (REPORTPAGE.equals(actionType)) {
                List<Long> selectEntityList = getSelectEntityList();
                QFilter customFilter = new QFilter("id", "in", selectEntityList);
                params.put("customFilter", customFilter.toSerializedString());
            }


            params.put("pageFrom", "RPA");
            para.setCustomParams(params);
            para.setCaption(dim.getString("name"));
            // The action id equals the field key entity, which is the case that closedCallBack
            // uses to fill the field and the cache.
            CloseCallBack closeCallBack = new CloseCallBack(this, entity);
            para.setCloseCallBack(closeCallBack);
            this.getView().showForm(para);
        }
    }

    /**
     * Reads the id set that initPage stored in report-page mode and turns each element into a
     * Long; only reached after click has checked that the cache entry exists.
     */
    private List<Long> getSelectEntityList() {
        String selectEntity = getPageCache().get(SELECTENTITY);
        List<String> selectEntityList = JSONArray.parseArray(selectEntity, String.class);
        List<Long> selectEntityLongList = new ArrayList<>(10);
        for (String id : selectEntityList) {
            selectEntityLongList.add(Long.parseLong(id));
        }
        return selectEntityLongList;
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    /**
     * The combo items load first, because that step also caches the report-data selection scheme
     * that the OK path reads later.
     */
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        this.loadComboItem();
        Long rpaSchemeId = (Long) this.getView().getFormShowParameter().getCustomParam("rpaScheme");
        // With a fixed scheme the page is filled from it and the scheme F7 is hidden; otherwise
        // year, period and scenario come from custom parameters, where 0 means no value and leaves
        // the field empty.
        if (rpaSchemeId != null) {
            initPage(rpaSchemeId);
            this.getView().setVisible(false, new String[]{"rpaschemef7"});
            TextEdit entityText = this.getControl(entity);
            entityText.hideTips();
        } else {
            Long pageYear = (Long) this.getView().getFormShowParameter().getCustomParam("pageYear");
            Long pagePeriod = (Long) this.getView().getFormShowParameter().getCustomParam("pagePeriod");
            Long pageSceneod = (Long) this.getView().getFormShowParameter().getCustomParam("pageSceneod");
            this.getModel().setValue(fyear, 0L == pageYear ? null : pageYear);
            this.getModel().setValue(period, 0L == pagePeriod ? null : pagePeriod);
            this.getModel().setValue(scenario, 0L == pageSceneod ? null : pageSceneod);
        }
        // Scenario, currency, report data and report are always read-only; initPage fills them
        // from the scheme.
        this.getView().setEnable(Boolean.FALSE,new String[]{"scenario","currency",reportdata,"report"});
    }

    /**
     * Items come from getShortcutSelectItems, and updateView pushes the new list to the client.
     */
    private void loadComboItem() {
        ComboEdit combo = (ComboEdit)this.getView().getControl(reportdata);
        List<ComboItem> comboItems = getShortcutSelectItems();
        combo.setComboItems(comboItems);
        this.getView().updateView(reportdata);
    }

    /**
     * Builds the selection scheme for the model with type "2" and stores it in the page cache,
     * where ReportDataSelectScheme.getReportDataSelectScheme reads it back in later requests.
     */
    private List<ComboItem> getShortcutSelectItems() {
        ReportDataSelectScheme rdss = new ReportDataSelectScheme(new SchemeContext(getModelId()),"2");
        List<ComboItem> list = new ArrayList<>(rdss.getExportComboItems());
        rdss.cacheReportDataSelectScheme(getPageCache());
        return list;
    }

    /**
     * Called from propertyChanged and beforeBindData; besides filling the fields it writes
     * RPA_SCHEME_ID, the organisation caches and IS_SCHEME, which every later check depends on.
     */
    private void initPage(Long rpaSchemeId) {
        getPageCache().put(RPA_SCHEME_ID,rpaSchemeId.toString());
        String actionType = (String) this.getFormCustomParam("actionType");
        if ("man".equals(actionType)) {
            // 隐藏“生成文件时忽略成功组织”字段
            this.getView().setVisible(false, new String[]{"ignoresuccessorg"});
        }
        DynamicObject rpaScheme = BusinessDataServiceHelper.loadSingle(rpaSchemeId, "bcm_isrpascheme");

        //模板基础资料转换为单据体
        DynamicObjectCollection multitemplate = rpaScheme.getDynamicObjectCollection("reportentry");
        // The rows of the scheme's reportentry are appended to its multitemplate collection, each
        // as a new object of that collection's type with fbasedataid set from basedatafield, and
        // the result becomes the report field value.
        DynamicObjectCollection template = rpaScheme.getDynamicObjectCollection("multitemplate");
        DynamicObjectType type = template.getDynamicObjectType();
        multitemplate.forEach(dy -> {
            DynamicObject dynamicObject = new DynamicObject(type);
            dynamicObject.set("fbasedataid", dy.get("basedatafield"));
            template.add(dynamicObject);
        });
        this.setValue(report, template);
        this.setValue(reportdata, rpaScheme.get("reportdata"));
        this.setValue(scenario, rpaScheme.get("scenario"));
        this.setValue(currency, rpaScheme.get("currency"));
        StringBuilder sb = new StringBuilder();
        DynamicObjectCollection entitys = rpaScheme.getDynamicObjectCollection("entryentity");
        // In report-page mode organisations are filtered by permission and the full reachable id
        // set is cached; otherwise every scheme row is shown and cached as it stands.
        if (REPORTPAGE.equals(actionType)) {
            Set<Long> selectEntityNumber = getSelectEntityNumber(entitys);
            getPageCache().put(SELECTENTITY, JSONObject.toJSONString(selectEntityNumber));
        } else {
            List<Map<String, String>> list = new ArrayList<>(10);
            for (DynamicObject dyn : entitys) {
                Map<String, String> map = new HashMap<>();
                map.put("id", dyn.getString("entity.id"));
                map.put("scope", dyn.getString("entityscope"));
                map.put("number", dyn.getString("entity.number"));
                map.put("name", dyn.getString("entity.name"));
                list.add(map);
                // Each row adds its display text with a trailing comma, so the last character is
                // cut off below; for example "A,B," becomes "A,B".
                buildPageViewShowName(sb, dyn.getString("entity.name"), dyn.getInt("entityscope"));
            }
            String entityShow = sb.toString();
            this.setValue(entity, StringUtils.isEmpty(entityShow) ? "" : entityShow.substring(0, entityShow.length() - 1));
            getPageCache().put(entity, SerializationUtils.toJsonString(list));
        }
        // The integration scheme id is cached as a string; checkParm reads it and raises an error
        // when it is empty.
        getPageCache().put(IS_SCHEME, rpaScheme.getString("scheme.id"));
    }

    /**
     * Returns read-and-write permissions of the current user on the Entity dimension of the
     * current model, keyed by member id.
     */
    private Map<Long, Integer> getPemissionMap() {
        return MemberPermHelper.getReadAndWritePermission("bcm_entitymembertree", MemberReader.getDimensionIdByNum(this.getModelId(), "Entity"), this.getModelId());
    }

    /**
     * Returns every id reachable from the scheme rows, which later limits the organisation
     * selector; at the same time it fills the entity field and cache only with rows that reach at
     * least one permitted member.
     */
    private Set<Long> getSelectEntityNumber(DynamicObjectCollection entitys) {
        Set<Long> selectEntityId = new HashSet<>();
        Map<Long, Integer> pemissionMap = getPemissionMap();
        List<Map<String, String>> list = new ArrayList<>(10);
        StringBuilder sb = new StringBuilder();
        for (DynamicObject dyn : entitys) {
            String id = dyn.getString("entity.id");
            String scope = dyn.getString("entityscope");
            String number = dyn.getString("entity.number");
            String name = dyn.getString("entity.name");
            //计算出所有符合条件的组织 此时只计算 不做过滤
            MembRangeItem mri = new MembRangeItem("bcm_entitymembertree", Long.parseLong(id), number, RangeEnum.getRangeByVal(Integer.parseInt(scope)), false, this.getModelId());

            Set<Long> tempIdSet = new HashSet<>();
            // For scopes "110", "90", "20" and "40" the row's own id is added as well, but only
            // from inside this callback, so only when the range matches at least one member.
            mri.matchItems(c -> {
                if ("110".equals(scope) || "90".equals(scope) || "20".equals(scope) || "40".equals(scope)) {
                    selectEntityId.add(Long.parseLong(id));
                }
                selectEntityId.add(c.getId());
                tempIdSet.add(c.getId());
            });
            //范围为90时，额外加入VALUE_110范围内的组织
            if ("90".equals(scope)) {
                // Scope "90" adds the members matched by RangeEnum.VALUE_110 to the selector ids,
                // but these are not used in the permission check below.
                mri = new MembRangeItem("bcm_entitymembertree", Long.parseLong(id), number, RangeEnum.VALUE_110, false, this.getModelId());
                mri.matchItems(c -> {
                    selectEntityId.add(c.getId());
                });
            }
            //查看若共有集合中是否有值在组织维度权限组织集合中
            boolean iscontainsSelect = false;
            // One permitted member is enough to keep the row. Example: a row matching {6, 7} with
            // permission only on 7 is shown and cached with its own id and scope.
            for (Long tempId : tempIdSet) {
                if (pemissionMap.containsKey(tempId)) {
                    iscontainsSelect = true;
                    //一个组织在权限范围内即可
                    break;
                }
            }
            if (iscontainsSelect) {
                Map<String, String> map = new HashMap<>();
                map.put("id", id);
                map.put("scope", scope);
                map.put("number", number);
                map.put("name", name);
                list.add(map);
                buildPageViewShowName(sb, dyn.getString("entity.name"), dyn.getInt("entityscope"));
            }
        }

        String entityShow = sb.toString();
        // When no row is kept, the field is set to an empty string and an empty JSON list is
        // cached.
        this.setValue(entity, StringUtils.isEmpty(entityShow) ? "" : entityShow.substring(0, entityShow.length() - 1));
        getPageCache().put(entity, SerializationUtils.toJsonString(list));

        // The set is used only as a selector filter; it is not narrowed by permission.
        return selectEntityId;
    }

    /**
     * Picks a default audit-trail number from report data: "0" gives EntityInput, "1" ADJE, and
     * "2" or any other value ATTotal. The member is loaded from cache by model and number when the
     * map holds no non-null entry, and the map keeps whatever was loaded.
     */
    public void initAuditMember(Map<String, DynamicObject> map) {
        String reportdata = (String) this.getModel().getValue("reportdata");
        String number;
        switch(reportdata) {
        case "0":
            number = "EntityInput";
            break;
        case "1":
            number = "ADJE";
            break;
        case "2":
            number = "ATTotal";
            break;
        default:
            number = "ATTotal";
        }

        DynamicObject dy = map.get(number);
        if (dy == null) {
            QFilter filter1 = new QFilter("model", "=", this.getModelId());
            QFilter filter2 = new QFilter("number", "=", number);
            DynamicObject memDy = BusinessDataServiceHelper.loadSingleFromCache("bcm_audittrialmembertree", new QFilter[]{filter1, filter2});
            map.put(number, memDy);
            this.audittrial = memDy;
        } else {
            this.audittrial = dy;
        }
        //方案的审计追踪优先
        ReportDataSelectScheme rdss = ReportDataSelectScheme.getReportDataSelectScheme(getPageCache());
        // A member stored under the AUDITTRIAL dimension number in the chosen selection scheme
        // replaces the default picked above.
        Map<String, DynamicObject> dimNum2Items = rdss.searchSchemeByNumber(getModel().getValue("reportdata").toString());
        if(dimNum2Items.get(DimTypesEnum.AUDITTRIAL.getNumber())!=null){
            audittrial = dimNum2Items.get(DimTypesEnum.AUDITTRIAL.getNumber());
        }
    }

    /**
     * Same lookup as initAuditMember, but for the process number from getRealProcess; a null
     * number or a number without a member leaves process null.
     */
    public void initProcessMember(Map<String, DynamicObject> map) {
        String number = this.getRealProcess();
        DynamicObject dy = map.get(number);
        if (dy == null) {
            QFilter filter1 = new QFilter("model", "=", this.getModelId());
            QFilter filter2 = new QFilter("number", "=", number);
            DynamicObject memDy = BusinessDataServiceHelper.loadSingleFromCache("bcm_processmembertree", new QFilter[]{filter1, filter2});
            map.put(number, memDy);
            this.process = memDy;
        } else {
            this.process = dy;
        }
    }

    /**
     * Chooses a process number from report data and currency number. Example: report data "1" with
     * currency "EC" gives "ERAdj", with "DC" gives "ERpt", otherwise "RAdj". A report-data value
     * outside "0"–"2" leaves it null.
     */
    private String getRealProcess() {
        String processNumber = null;
        String cyNum = ((DynamicObject)this.getModel().getValue("currency")).getString("number");
        String reportdata = (String)this.getModel().getValue("reportdata");
        switch(reportdata) {
        case "0":
            if ("EC".equals(cyNum)) {
                processNumber = "EIRpt";
            } else if ("DC".equals(cyNum)) {
                processNumber = "ERpt";
            } else {
                processNumber = "IRpt";
            }
            break;
        case "1":
            if ("EC".equals(cyNum)) {
                processNumber = "ERAdj";
            } else if ("DC".equals(cyNum)) {
                processNumber = "ERpt";
            } else {
                processNumber = "RAdj";
            }
            break;
        case "2":
            if ("EC".equals(cyNum)) {
                processNumber = "ERpt";
            } else if ("DC".equals(cyNum)) {
                processNumber = "ERpt";
            } else {
                processNumber = "Rpt";
            }
        }
        //方案的流程优先
        ReportDataSelectScheme rdss = ReportDataSelectScheme.getReportDataSelectScheme(getPageCache());
        // A PROCESS member in the selection scheme for this report-data value wins over the table
        // above, and only its number is returned.
        Map<String, DynamicObject> dimNum2Items = rdss.searchSchemeByNumber(getModel().getValue("reportdata").toString());
        if(dimNum2Items.get(DimTypesEnum.PROCESS.getNumber())!=null){
            return dimNum2Items.get(DimTypesEnum.PROCESS.getNumber()).getString("number");
        }
        return processNumber;
    }

    private void initFyPeriodPairs() {
        String selectProperties = "id,number,name,dimension.membermodel";
        DynamicObject year = (DynamicObject)this.getModel().getValue(fyear);
        DynamicObject period = (DynamicObject)this.getModel().getValue(ISRpaExecuteParamPlugin.period);
        // Nothing is added when either field is empty; checkParm has already rejected that case on
        // the export path.
        if (year != null && period != null) {
            QFilter filter1 = new QFilter("model", "=", this.getModelId());
            QFilter filter2 = new QFilter("number", "=", year.getString("number"));
            QFilter filter3 = new QFilter("number", "=", period.getString("number"));
            DynamicObject queryFy = QueryServiceHelper.queryOne("bcm_fymembertree", selectProperties, new QFilter[]{filter1, filter2});
            DynamicObject queryPeriod = QueryServiceHelper.queryOne("bcm_periodmembertree", selectProperties, new QFilter[]{filter1, filter3});
            // The key joins the two numbers with "|", so year "Y1" and period "P1" give "Y1|P1";
            // both members are fetched by number within the model.
            FYPeriodPair pair = new FYPeriodPair(year.getString("number") + "|" + period.getString("number"), queryFy, queryPeriod);
            this.fyPeriodPairs.add(pair);
        }
    }

    /**
     * Builds the organisation rows of a new batch-export plan detail. Without cached selections
     * every scheme row is copied with its entity, id and scope; otherwise each cached map becomes
     * a row whose org_number is the queried entity record.
     */
    private void initOrgDoc() {
        Long rpaSchemeId = (Long) this.getView().getFormShowParameter().getCustomParam("rpaScheme");
        DynamicObject rpaScheme = BusinessDataServiceHelper.loadSingle(rpaSchemeId, "bcm_isrpascheme");
        DynamicObject exportBaseData = BusinessDataServiceHelper.newDynamicObject("bcm_batchexportplandetail");
        DynamicObjectCollection orgs = exportBaseData.getDynamicObjectCollection("orgentry");
        if (this.getPageCache().get("entity") == null) {
            DynamicObjectCollection entryentity = rpaScheme.getDynamicObjectCollection("entryentity");
            for (DynamicObject dyn : entryentity) {
                DynamicObject newobj = orgs.addNew();
                newobj.set("org_number", dyn.getDynamicObject("entity"));
                newobj.set("org_number_id", dyn.getLong("entity.id"));
                newobj.set("membrange", dyn.getLong("entityscope"));
            }
        } else {
            List<Map<String, String>> list = (List<Map<String, String>>) JSON.parseObject(this.getPageCache().get("entity"), List.class);
            List<Long> ids = list.stream().map((m) -> {
                return Long.parseLong(m.get("id"));
            }).collect(Collectors.toList());
            DynamicObjectCollection entityDyns = QueryServiceHelper.query("bcm_entitymembertree", "id,number,isleaf,orgcode,simplename,currency.id,currency.name,currency.number", new QFilter[]{new QFilter("id", "in", ids)});
            // The query returns one record per id, so the keys of toMap are unique; a cached id
            // with no record leaves org_number null for that row.
            Map<Long, DynamicObject> org2IdMap = (Map) entityDyns.stream().collect(Collectors.toMap((dyn) -> {
                return dyn.getLong("id");
            }, (dyn) -> {
                return dyn;
            }));
            for (Map<String, String> map : list) {
                DynamicObject newobj = orgs.addNew();
                newobj.set("org_number", org2IdMap.get(Long.parseLong(map.get("id"))));
                newobj.set("org_number_id", map.get("id"));
                newobj.set("membrange", map.get("scope"));

            }
        }
        this.orgDoc = orgs;
    }

    /**
     * Collects the template ids from the report field's rows, queries those templates and copies
     * each into the reportentry collection of a new batch-export plan detail.
     */
    private void initTempDoc() {
        DynamicObjectCollection selectReport = (DynamicObjectCollection)this.getModel().getValue(report);
        String selectProperties = "id,number,name,templatecatalog.number,templatecatalog.name";
        ArrayList<Long> longs = new ArrayList(16);
        for (DynamicObject dyn : selectReport) {
            longs.add(dyn.getDynamicObject("fbasedataid").getLong("id"));
        }
        DynamicObjectCollection templates = QueryServiceHelper.query("bcm_templateentity", selectProperties, new QFilter[]{new QFilter("id", "in", longs)});
        DynamicObject orgEntry = BusinessDataServiceHelper.newDynamicObject("bcm_batchexportplandetail");
        DynamicObjectCollection temps = orgEntry.getDynamicObjectCollection("reportentry");
        for (DynamicObject temp : templates) {
            DynamicObject newobj = temps.addNew();
            newobj.set("report_number", temp);
            newobj.set("report_number_id", temp.getLong("id"));
        }
        this.tempDoc = temps;
    }

    /**
     * Loads every currency member of the model from cache; when two members share a number, the
     * one iterated last is kept.
     */
    private void initCurrencyDy() {
        String selectProperties = "id,number,name,dimension,dimension.membermodel";
        QFilter f = new QFilter("model", "=", this.getModelId());
        Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("bcm_currencymembertree", selectProperties, new QFilter[]{f});
        for (DynamicObject value : map.values()) {
            cyNumber2Dy.put(value.getString("number"), value);
        }
    }

    /**
     * Does nothing unless ignoresuccessorg is ticked and the scheme has saved execution
     * parameters.
     */
    private void initUnExportOrgs() {
        boolean ignoreSuccessOrg = (Boolean)this.getModel().getValue(ignoresuccessorg);
        if (ignoreSuccessOrg) {
            Long rpaSchemeId = (Long) this.getView().getFormShowParameter().getCustomParam("rpaScheme");
            DynamicObject rpaScheme = BusinessDataServiceHelper.loadSingle(rpaSchemeId, "bcm_isrpascheme");
            String execparam = rpaScheme.getString("execparam");
            if (StringUtils.isEmpty(execparam)) {
                return;
            }
            String scenarioName = ((DynamicObject)this.getModel().getValue(scenario)).getString("name");
            String yearName = ((DynamicObject)this.getModel().getValue(fyear)).getString("name");
            String periodName = ((DynamicObject)this.getModel().getValue(period)).getString("name");
            // The saved parameter text must contain the names of the current scenario, year and
            // period as substrings; only then are the last tasks taken as matching this run.
            if (execparam.contains(scenarioName) && execparam.contains(yearName) && execparam.contains(periodName)) {
                DynamicObjectCollection lastTask = rpaScheme.getDynamicObjectCollection("rpataskid");
                List<Long> orgIds = new ArrayList<>(10);
                List<String> taskIds = new ArrayList<>(10);
                lastTask.forEach((e) -> {
                    orgIds.add(e.getLong("orgid.id"));
                    taskIds.add(e.getString("task"));

                });
                // Looks up the task log rows for this scheme, organisations and task ids of the
                // last run; each row with status "1" puts its organisation into unExportOrg.
                QFBuilder builder = new QFBuilder("rpascheme", "=", rpaSchemeId);
                builder.add("entity", "in", orgIds);
                builder.add("taskid", "in", taskIds);
                DynamicObjectCollection lastTaskLog = QueryServiceHelper.query("bcm_rpaschemetask", "entity,rpataskid,status", builder.toArray());
                for (DynamicObject obj : lastTaskLog) {
                    if ("1".equals(obj.getString("status"))) {
                        unExportOrg.add(obj.getLong("entity"));
                    }
                }
            }
        }
    }

    /**
     * Copies the form values, the scheme and the fields filled by the init methods into the
     * service; start and end year and period are the same, so one period is exported.
     */
    private void buildService(NewReportMultiExportService service) {
        Long rpaSchemeId = (Long) this.getView().getFormShowParameter().getCustomParam("rpaScheme");
        DynamicObject rpaScheme = BusinessDataServiceHelper.loadSingle(rpaSchemeId, "bcm_isrpascheme");
        IDataModel iDataModel = this.getModel();
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(this.getModelId(), "bcm_model", "number");

        service.setAuditMap(auditMap);
        service.setAudittrial(audittrial);
        service.setCsl(false);// TODO CSL RPA无
        service.setCube(dynamicObject.getString("number"));// 模型编码
        service.setCyNumber2Dy(cyNumber2Dy);
        service.setCyObj_view((DynamicObject) iDataModel.getValue("currency"));// 币种
        service.setViewDataunit(1);
        service.setDivisor(BigDecimal.ONE);
        service.setExcelfiletype("0");
        // The zip name is scheme name, year name, period name and a 14-digit timestamp of pattern
        // yyyyMMddHHmmss, joined by underscores.
        String timeStr = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss"));
        // p1 of the pair is the file-name rule and p2 the sheet-name rule of the scheme.
        Pair<String, String> codeStr = RpaFileModel.getCodeStr(rpaSchemeId);
        service.setFileruleStr(codeStr.p1);// rpa文件名规则
        service.setZipFileName(rpaScheme.getString("name") +
                "_" + ((DynamicObject) this.getModel().getValue(fyear)).getString("name") +
                "_" + ((DynamicObject) this.getModel().getValue(period)).getString("name") +
                "_" + timeStr);
        service.setFloat(false);
        service.setFyPeriodPairs(fyPeriodPairs);
        service.setModelId(this.getModelId());
        service.setProcess(process);
        service.setProcessMap(processMap);
        service.setReport(false);// 分页状态 RPA无
        service.setRptType("2");// 成品文件类型为rpa文件
        service.setSaveByDim(false); // 保存到 报表维度 RPA无此功能
        service.setScale(-1);
        service.setScaleStr("");
        service.setScene_view((DynamicObject) iDataModel.getValue("scenario"));
        service.setSheetruleStr(codeStr.p2);// sheet文件名规则
        // Report statuses are a comma list; the entry "A" is taken out and turned into the unweave
        // flag. For example, "A,B" gives unweave true and statuses [B]; "B" gives false and [B].
        String status = rpaScheme.getString("reportstatus");
        List<String> reportStatus = Lists.newArrayList(status.split(","));
        boolean inculdeUnWeave = reportStatus.remove("A");
        service.setUnweave(inculdeUnWeave);
        service.setReportStatus(reportStatus);
        List<String> mcStatus = Lists.newArrayList(rpaScheme.getString("entityflowstatus").split(","));
        service.setMcStatus(mcStatus);
        service.setStartYear((DynamicObject) iDataModel.getValue("year"));
        service.setStartPeriod((DynamicObject) iDataModel.getValue("period"));
        service.setEndYear((DynamicObject) iDataModel.getValue("year"));
        service.setEndPeriod((DynamicObject) iDataModel.getValue("period"));
        service.setTempDoc(tempDoc);
        service.setOrgDoc(orgDoc);
        service.setUnExportOrgs(unExportOrg);
        service.setPageSourceEnum(ExportPageSourceEnum.RPA);
        service.setSchemeId(0L);
        service.setExcelfiletype("0");
        service.setIsSchemeId(rpaScheme.getLong("scheme.id"));
        service.setJQExport(true);
        service.setFiletype("0");
        // Whether an INI file is created, and where files go, come straight from the scheme.
        boolean exportINI = rpaScheme.getBoolean("createinifile");
        service.setExportINI(exportINI);
        service.setPackDownload(true);
        service.setFileAddress(rpaScheme.getString("fileaddress"));

        //构建组织映射
        DynamicObjectCollection singleMap = QueryServiceHelper.query("bcm_issinglemap", "targmembnumber,srcmembnumber,srcmembname,srcreporttype", new QFilter[]{new QFilter("schemeid", "=", rpaScheme.getLong("scheme.id"))});

        if (CollectionUtils.isNotEmpty(singleMap)) {
            Map<String, Map<String, String>> jqOrgMappingsingleMap = new HashMap<>();
            // For each target number the service gets the enterprise code, company name and report
            // type code; a target number repeated in the map keeps the values of its last row.
            for (DynamicObject dy : singleMap) {
                if (dy != null) {
                    String org1 = dy.getString("targmembnumber");
                    Map<String, String> map = new HashMap<>();
                    map.put(ExportFileRuleEnum.ENTERPRISECODE.getCode(), dy.getString("srcmembnumber"));
                    map.put(ExportFileRuleEnum.COMPANY_NAME.getCode(), dy.getString("srcmembname"));
                    map.put(ExportFileRuleEnum.REPORTTYPECODE.getCode(), dy.getString("srcreporttype"));
                    jqOrgMappingsingleMap.put(org1, map);

                }
            }
            service.seJqOrgMappingsingleMap(jqOrgMappingsingleMap);
        }

    }

    /**
     * Runs ReportMultiExportTask as a realtime job under a random id for the current user; the
     * service travels as a byte-serialized job parameter, and its close callback id is
     * taskcloseback.
     */
    private void dispatch(NewReportMultiExportService service) {
        JobInfo jobInfo = new JobInfo();
        jobInfo.setAppId(this.getView().getFormShowParameter().getServiceAppId());
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setName("report_multiexport");
        jobInfo.setId(UUID.randomUUID().toString());
        jobInfo.setTaskClassname("kd.fi.bcm.formplugin.report.ReportMultiExportTask");
        jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
        Map<String, Object> params = new HashMap<>();
        params.put("time", 100);
        params.put("service", toByteSerialized(service));
        jobInfo.setParams(params);
        CloseCallBack closeCallBack = new CloseCallBack(this, "taskcloseback");
        this.dispatch(jobInfo, this.getView(), closeCallBack);
    }

    /**
     * Shows the job progress form, which can be moved to the background, with a timeout of 3600
     * and this page as its parent.
     */
    public void dispatch(JobInfo jobInfo, IFormView view, CloseCallBack closeCallBack) {
        JobFormInfo clientJobInfo = new JobFormInfo(jobInfo);
        clientJobInfo.setCloseCallBack(closeCallBack);
        clientJobInfo.setCanBackground(true);
        clientJobInfo.setTimeout(3600);
        clientJobInfo.setParentPageId(this.getView().getPageId());
        JobForm.dispatch(clientJobInfo, view);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        // The action id is either taskcloseback from the export job or entity from the
        // organisation selector.
        String actionId = e.getActionId();
        switch(actionId) {
        case "taskcloseback":
            if (e.getReturnData() != null) {
                Object returnData = e.getReturnData();
                Map<String, Object> result = (Map)returnData;
                if (result.containsKey("taskinfo")) {
                    String taskInfoStr = (String)result.get("taskinfo");
                    if (StringUtils.isNotEmpty(taskInfoStr)) {
                        TaskInfo taskInfo = SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
                        // Results are handled once: the flag stops later callbacks for the same
                        // finished task from downloading again until click clears it.
                        if (taskInfo.isTaskEnd() && this.getPageCache().get(DOWNLOADED) == null) {
                            String data = taskInfo.getData();
                            JSONObject dataObj = (JSONObject)JSONObject.parse(data);
                            // The task data is JSON whose "data" array holds file URLs; each URL
                            // becomes a client "download" action, and an optional "message" is
                            // shown as a tip.
                            JSONArray urls = dataObj.getJSONArray("data");
                            String message = (String)dataObj.get("message");
                            this.getPageCache().put(DOWNLOADED, "1");
                            if (StringUtils.isNotEmpty(message)) {
                                this.getView().showTipNotification(message);
                            }
                            for (Object o : urls.toArray()) {
                                this.getView().getService(IClientViewProxy.class).addAction("download", o.toString());
                            }
                            // The parent gets the file list, the page's actionType and rpaScheme,
                            // the organisations with no effect, the zip name and the
                            // file-to-organisation map, along with year and period ids, where 0
                            // means empty.
                            HashMap<String, Object> returnParam = new HashMap<>();
                            returnParam.put("fileList", dataObj.get("fileList"));
                            returnParam.put("actionType", this.getView().getFormShowParameter().getCustomParam("actionType"));
                            returnParam.put("rpaScheme", this.getView().getFormShowParameter().getCustomParam("rpaScheme"));
                            returnParam.put("noEffOrgs", dataObj.get("noEffOrgs"));
                            returnParam.put("zipName", dataObj.get("zipName"));
                            returnParam.put("fileNm2OrgMap", dataObj.get("fileNm2OrgMap"));
                            DynamicObject year = (DynamicObject) this.getModel().getValue(fyear);
                            DynamicObject period = (DynamicObject) this.getModel().getValue(ISRpaExecuteParamPlugin.period);
                            returnParam.put("year", year == null ? 0L :year.getLong("id"));
                            returnParam.put("period", period == null ? 0L :period.getLong("id"));
                            final List<Map<String, String>> list = (List<Map<String, String>>) JSON.parseObject(this.getPageCache().get("entity"), List.class);
                            // The selected organisation numbers are read from the cached JSON list
                            // rather than from the entity text field.
                            Set<String> entityNumberSet = list.stream().map(m -> m.get("number")).collect(Collectors.toSet());
                            returnParam.put("entityNumberSet", entityNumberSet);
                            this.getView().setReturnData(returnParam);
                            this.getView().returnDataToParent(returnParam);
                            this.getView().close();
                        }
                    }
                }
            }
            break;
        case entity:
            // The selector returns rows read by position: index 4 is the id, 5 the scope, 2 the
            // number and 3 the name, and they are stored in the same map shape as initPage uses.
            DynamicObjectCollection doc = (DynamicObjectCollection)e.getReturnData();
            if (doc != null) {
                StringBuilder sb = new StringBuilder();
                List<Map<String, String>> list = new ArrayList<>(10);
                for (DynamicObject dot : doc) {
                    Map<String, String> map = new HashMap<>();
                    map.put("id", dot.get(4).toString());
                    map.put("scope", dot.get(5).toString());
                    map.put("number", dot.get(2).toString());
                    map.put("name", dot.get(3).toString());
                    this.buildPageViewShowName(sb, dot.get(3).toString(), dot.getInt(5));
                    list.add(map);
                }
                // An empty selection clears both the field and the cache entry, so initOrgDoc
                // falls back to the scheme's own rows.
                if (StringUtils.isEmpty(sb.toString())) {
                    this.setValue(actionId, sb.toString());
                    this.getPageCache().remove(actionId);
                    break;
                }
                this.setValue(actionId, sb.substring(0, sb.length() - 1));
                this.getPageCache().put(actionId, SerializationUtils.toJsonString(list));
            }

        }

    }

    /**
     * A VALUE_10 range shows just the name; other ranges add a localized joiner and the range
     * name. Each entry ends with a comma that callers cut off.
     */
    private void buildPageViewShowName(StringBuilder sb, String name, int val) {
        if (RangeEnum.getRangeByVal(val) == RangeEnum.VALUE_10) {
            sb.append(name).append(',');
        } else {
            sb.append(name).append(ResManager.loadKDString("\u7684", "TemplatePageSettingPlugin_4", "fi-bcm-formplugin", new Object[0])).append(RangeEnum.getRangeByVal(val).getName()).append(",");
        }
    }

    /**
     * Checks in order: year, period, non-empty organisation field, a cached integration scheme id,
     * both schemes enabled when they exist, and finally that some selected organisation is both
     * mapped and assigned. Each failure throws a business error.
     */
    private void checkParm() {
        if (this.getModel().getValue(fyear) == null) {
            throw new KDBizException(ResManager.loadKDString("\u8d22\u5e74\u4e0d\u5141\u8bb8\u4e3a\u7a7a", "ISRpaExecuteParamPlugin_1", "fi-bcm-formplugin", new Object[0]));
        } else if (this.getModel().getValue(period) == null) {
            throw new KDBizException(ResManager.loadKDString("\u671f\u95f4\u4e0d\u5141\u8bb8\u4e3a\u7a7a", "ISRpaExecuteParamPlugin_2", "fi-bcm-formplugin", new Object[0]));
        } else if (this.getModel().getValue(entity) != null && !"".equals(this.getModel().getValue(entity))) {
            String schemeIdStr = this.getPageCache().get(IS_SCHEME);
            if (StringUtils.isEmpty(schemeIdStr)) {
                throw new KDBizException(ResManager.loadKDString("\u6240\u9009\u673a\u5668\u4eba\u65b9\u6848\u4e2d\u7684\u96c6\u6210\u65b9\u6848\u4e3a\u7a7a\uff0c\u8bf7\u68c0\u67e5", "ISRpaExecuteParamPlugin_5", "fi-bcm-formplugin", new Object[0]));
            } else {
                long isSchemeId = Long.parseLong(schemeIdStr);
                DynamicObject scheme = BusinessDataServiceHelper.loadSingleFromCache(isSchemeId, "bcm_isscheme");
                if (scheme != null && !scheme.getBoolean("status")) {
                    throw new KDBizException(ResManager.loadKDString("\u6240\u9009\u673a\u5668\u4eba\u65b9\u6848\u4e2d\u7684\u96c6\u6210\u65b9\u6848\u4e3a\u7981\u7528\u72b6\u6001\uff0c\u8bf7\u68c0\u67e5\u3002", "ISRpaSchemeListPlugin_24", "fi-bcm-formplugin", new Object[0]));
                } else {
                    Long rpaSchemeId = (Long) this.getView().getFormShowParameter().getCustomParam("rpaScheme");
                    DynamicObject rpaScheme = BusinessDataServiceHelper.loadSingle(rpaSchemeId, "bcm_isrpascheme");
                    if (rpaScheme != null && !rpaScheme.getBoolean("status")) {
                        throw new KDBizException(ResManager.loadKDString("\u6240\u9009\u65b9\u6848\u5df2\u5931\u6548\uff0c\u8bf7\u68c0\u67e5\u3002", "ISRpaSchemeListPlugin_25", "fi-bcm-formplugin", new Object[0]));
                    } else {
                        Set<Long> mappingOrgs = new HashSet<>(10);
                        Set<Long> assignIds = new HashSet<>(10);
                        Set<Long> selectOrgs = new HashSet<>(10);
                        // The cached selections are the id, scope, number and name maps written by
                        // initPage or closedCallBack.
                        List<?> orgs = SerializationUtils.fromJsonStringToList(getPageCache().get(entity),HashMap.class);

                        QueryServiceHelper.query("bcm_issinglemap", "targmembid", new QFilter[]{new QFilter("schemeid", "=", isSchemeId)}).forEach((dyn) -> {
                            mappingOrgs.add(dyn.getLong("targmembid"));
                        });
                        DynamicObjectCollection assignOrgs = QueryServiceHelper.query("bcm_isschemeassignentity", "entity.id,entity.number,range", new QFilter[]{new QFilter("model", "=", this.getModelId()), new QFilter("scheme", "=", isSchemeId)});

                        for (DynamicObject dyn : assignOrgs) {
                            (new MembRangeItem("bcm_entitymembertree", dyn.getLong("entity.id"), dyn.getString("entity.number"), dyn.getInt("range"), false, this.getModelId())).matchItems((item) -> {
                                assignIds.add(LongUtil.toLong(item.id));
                            });
                        }
                        // Each selection is expanded through its scope, so a parent with a range
                        // adds every matched member id to selectOrgs.
                        for (int i = 0;i<orgs.size();i++) {
                            HashMap<String,String> org = (HashMap<String,String>)orgs.get(i);
                            new MembRangeItem("bcm_entitymembertree", LongUtil.toLong(org.get("id")), org.get("number"), Integer.parseInt(org.get("scope")), false, this.getModelId()).matchItems((item) -> {
                                selectOrgs.add(LongUtil.toLong(item.id));
                            });
                        }
                        Set<Long> newSelectOrgs = getBaseIdSet(selectOrgs);
                        Set<Long> newMappingOrgs = getBaseIdSet(mappingOrgs);
                        Set<Long> newAssignIds = getBaseIdSet(assignIds);
                        // Keeps only selected base ids that are both mapped and assigned. Example:
                        // selected {1, 2}, mapped {2}, assigned {2, 3} leaves {2}, so the check
                        // passes.
                        newSelectOrgs.removeIf(id -> !newMappingOrgs.contains(id) || !newAssignIds.contains(id));

                        if(newSelectOrgs.isEmpty()){
                            throw new KDBizException(ResManager.loadKDString("\u6240\u9009\u7ec4\u7ec7\u5168\u90e8\u201c\u672a\u5206\u914d\u96c6\u6210\u65b9\u6848\u201d\u6216\u8005\u201c\u672a\u5728\u96c6\u6210\u65b9\u6848\u7ef4\u5ea6\u7ec4\u5408\u6620\u5c04\u4e2d\u7ef4\u62a4\u201d\uff0c\u8bf7\u68c0\u67e5\u3002", "ISRpaExecuteParamPlugin_4", "fi-bcm-formplugin", new Object[0]));
                        }
                    }
                }
            }
        } else {
            throw new KDBizException(ResManager.loadKDString("\u7ec4\u7ec7\u4e0d\u5141\u8bb8\u4e3a\u7a7a", "ISRpaExecuteParamPlugin_3", "fi-bcm-formplugin", new Object[0]));
        }
    }

    /**
     * Maps member ids to base-tree node ids in the current model; ids for which MemberReader
     * reports -1 are dropped, and ids that share a base node become one element.
     */
    private Set<Long> getBaseIdSet(Set<Long> selectOrgs) {
        String modelCube = MemberReader.findModelNumberById(getModelId());
        Set<Long> newSet = new HashSet<>(10);
        // Empty input returns an empty set without resolving any member.
        if (selectOrgs.size() == 0) {
            return newSet;
        } else {
            for (Long id : selectOrgs) {
                IDNumberTreeNode entityMemberById = MemberReader.findEntityMemberById(modelCube, id);
                if (entityMemberById.getId() != -1L) {
                    newSet.add(entityMemberById.getBaseTreeNode().getId());
                }
            }
        }
        return newSet;
    }

}
