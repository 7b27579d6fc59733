/*
 * Runs one or more chosen business rules against the dimension members that the user picks on a
 * dialog form. The dialog is given the model id, the ids of the rules to run and, optionally, a
 * list of allowed process ids. Setup wires member pickers for entity, scenario, year, period and
 * currency, and restores the user's last saved picks. Pressing the OK button reads the picks into
 * a map, then for each rule builds an execution parameter, runs checks on process, period status,
 * workflow and currency, and executes it. Once every rule has run, the picks are saved for next
 * time, "OK" is returned to the parent form and the dialog closes.
 */
package kd.fi.bcm.formplugin.computing;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.computing.BizRuleExecStarter;
import kd.fi.bcm.business.model.UserSelectModel;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.DimensionServiceHelper;
import kd.fi.bcm.business.serviceHelper.PeriodSettingHelper;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.bizrule.BizRuleConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.config.ConfigEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.computing.bizrule.BizRuleExecParam;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.util.ModelUtil;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import kd.fi.bcm.formplugin.util.UserSelectUtil;

/**
 *
 *  业务规则执行界面
 */

public class BizRuleExecutePlugin extends AbstractBaseFormPlugin implements SingleMemberF7Util.ISingleMemberF7Handle {

    /**
     * The five model fields filled through single-member pickers. They are registered for picker
     * caching in initialize and restored from the saved user selection in afterCreateNewData.
     */
    private final static List<String> keys = Lists.newArrayList("currency", "entity", "period", "scenario", "year");

    /**
     * Finds the ids of this model's entity, scenario, year, period and currency dimensions and
     * registers single-member pickers for the fields in keys. This plugin is passed as the
     * handler, so those pickers call back into beforeSingleMemberF7Select.
     */
    @Override
    public void initialize() {
        super.initialize();
        // Without this registration, click would never see the OK button.
        this.addClickListeners("bar_ok");

        List<String> dims = Lists.newArrayList(DimTypesEnum.ENTITY.getNumber(),
                DimTypesEnum.SCENARIO.getNumber(),
                DimTypesEnum.YEAR.getNumber(),
                DimTypesEnum.PERIOD.getNumber(),
                DimTypesEnum.CURRENCY.getNumber());

        // The caller must pass the model id as a numeric string; Long.parseLong throws on null or
        // non-numeric text, so the form cannot open without it.
        String modelId = (String) this.getFormCustomParam("KEY_MODEL_ID");
        QFilter filter1 = new QFilter("model", "=", Long.parseLong(modelId));
        QFilter filter2 = new QFilter("number", "in", dims.toArray());
        // Rows are sorted by dimension number, so dimIds follows that order rather than the order
        // of dims or keys.
        DynamicObjectCollection dimObjs = QueryServiceHelper.query("bcm_dimension", "id,number", new QFilter[] {filter1, filter2}, "number");
        List<Long> dimIds = new ArrayList<>();
        dimObjs.forEach(e -> {
            dimIds.add(e.getLong("id"));
        });

        SingleMemberF7Util.cacheSingleMemberF7ByModelId(this.getView(), this.getModel(), Long.parseLong(modelId), dimIds, keys, this);
    }

    /**
     * Only the process field gets the plain picker listener; the other fields are served by the
     * single-member picker handler.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        BasedataEdit process = (BasedataEdit)this.getControl("process");
        process.addBeforeF7SelectListener(this);
    }


    /**
     * Limits the process picker. If the caller passed process ids, only those appear; otherwise it
     * shows this model's leaf processes, minus BPNone, TCF and any process whose long number
     * contains "TCF!".
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);
        String key = beforeF7SelectEvent.getProperty().getName();

        if ("process".equals(key)) {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();

            String alloprocess = (String) this.getFormCustomParam("alloprocessid");
            if(StringUtils.isNotEmpty(alloprocess)){
                String[] processsids =alloprocess.split(",");
                // A value such as "101,102" is split and converted to longs, giving the filter id
                // in [101, 102].
                QFilter filter = new QFilter("id", "in", Arrays.stream(processsids).map(LongUtil::toLong).collect(Collectors.toList()));
                showParameter.getListFilterParameter().setFilter(filter);
            }else{
                QFilter filter = new QFilter("model", "=", getModelId());
                filter.and("number", "not in", Lists.newArrayList("BPNone", "TCF"));
                filter.and("longnumber", "not like", "%TCF!%");
                filter.and("isleaf", "=", Boolean.TRUE);
                showParameter.getListFilterParameter().setFilter(filter);
            }
        }

    }

    /**
     * Called by the single-member pickers before they open; the member tree entity of the picker
     * decides which filter is applied.
     */
    @Override
    public void beforeSingleMemberF7Select(BeforeF7SelectEvent event) {
        Object source = event.getSource();
        if (source instanceof BasedataEditSingleMemberF7) {
            BasedataEditSingleMemberF7 f7 = (BasedataEditSingleMemberF7) source;
            String dimNum = f7.getEntity();
            if ("bcm_periodmembertree".equals(dimNum)) {
                FormShowParameter formShowParameter = event.getFormShowParameter();
                // The scenario comes from the form model first, with getValue as a second source.
                // Period filters depend on the scenario, so a scenario should be chosen before a
                // period.
                DynamicObject scenarioDy = (DynamicObject)this.getModel().getValue("scenario");
                if(scenarioDy == null){
                    scenarioDy=  (DynamicObject)this.getValue("scenario");
                }
                // Checks the scenario's period configuration for this model before the period
                // filters are built from the scenario id.
                DimensionServiceHelper.checkSPConfig(true, scenarioDy, getModelId(), this.getPlugin().getView().getModel(), this.getPeriodLogo());
                DimensionServiceHelper.buildPeriodFilter(getModelId(), scenarioDy.getLong("id"), formShowParameter);
                f7.getQFilter().and(DimensionServiceHelper.getFilter(getModelId(), scenarioDy.getLong("id")));
            } else if ("bcm_fymembertree".equals(dimNum)) {
                // Keeps the relative year members out of the year picker, so only concrete years
                // can be chosen.
                QFilter filter = new QFilter("number", "not in", new String[] {"CurrentYear", "LastYear", "Year"});
                f7.getQFilter().and(filter);
            } else if ("bcm_entitymembertree".equals(dimNum)) {
                QFilter filter = new QFilter("model", "=", getModelId());
                QFilter filter1 = new QFilter("nodetype", "=", "1");
                BusinessDataServiceHelper.load("bcm_cslscheme", "number,islegalorgview",
                        new QFilter[] {filter, filter1});

            }
        }
    }
    /**
     * Tells the base plugin which business entity this form works with; it is the same entity the
     * rules are loaded from in click.
     */
    @Override
    public String getBizEntityNumber() {
        return "bcm_bizruleentity";
    }

    /**
     * 前端校验-参数校验
     * 规则中包含本年/上年或本期/上期时，必须选择财年或期间的成员
     */
    private void checkParams(String content){

        // The rule's debug text is searched as plain substrings. For example, text that contains
        // "Year.LastYear" while the year field is empty throws here. Because checkParams runs
        // inside click's loop, the throw stops all later rules, while earlier rules have already
        // run.
        boolean isIncludeCurrentYear =  ( content.contains("Year.CurrentYear") || content.contains("Year.LastYear") ) && getModel().getValue("year") == null;
        if (isIncludeCurrentYear){
            throw new KDBizException(ResManager.loadKDString("业务规则中包含本年或上年，请选择财年的成员。", "BizRuleExecutePlugin_0", "fi-bcm-formplugin", new Object[0]));
        }

        boolean isIncludeCurrentPeriod =  ( content.contains("Period.CurrentPeriod") || content.contains("Period.LastPeriod")  ) && getModel().getValue("period") == null;
        if (isIncludeCurrentPeriod){
            throw new KDBizException(ResManager.loadKDString("业务规则中包含本期或上期，请选择期间的成员。", "BizRuleExecutePlugin_1", "fi-bcm-formplugin", new Object[0]));
        }

    }

    /**
     * Only the OK button is handled. Any check that fails returns early: the form stays open,
     * nothing is saved, and only the rules before the failing one have been executed.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);

        String key = ((Control)evt.getSource()).getKey();
        if ("bar_ok".equals(key)) {


            // The caller supplies the ids of the rules to run as a List of Long under select_ids.
            List<Long> bizRuleIds = (List<Long>) this.getFormCustomParam("select_ids");
            // The form values are read once before the loop, so every rule runs with the same
            // picks.
            Map<String, Pair<String, Long>> map = this.getParams();
            // The model number loaded here is used to create each execution parameter and to look
            // members up through MemberReader.
            DynamicObject object = BusinessDataServiceHelper.loadSingle(getModelId(),
                    "bcm_model", "id,number");
            //不能选择组织维度根节点
            DynamicObject entity = (DynamicObject) getModel().getValue("entity");
            // The root member of the entity dimension cannot be used to run rules; the field is
            // cleared so the user has to pick again.
            if (entity != null && "Entity".equals(entity.getString("number"))) {
                getView().showTipNotification(ResManager.loadKDString("请选择其他组织", "BizRuleExecutePlugin_2", "fi-bcm-formplugin", new Object[0]));
                getModel().setValue("entity", null);
                return;
            }


            //执行，弹窗关闭
            // ----- 参数准备 -------
            Map<Long, String> csMap = Maps.newHashMap();
            if (getModel().getValue("entity") != null) {
                csMap.put(entity.getLong("id"),entity.getString("number"));
            }

            // These defaults stay in force unless a currency is picked. Then orgParent 0 skips the
            // parent workflow check, isLeaf false passes the merge-only process check, and an
            // empty ecCurrency is not used because no currency pair exists.
            String ecCurrency ="";
            Long orgParent = 0L;
            String orgNumber = "";
            boolean isLeaf = false;
            // Each rule is executed on its own with a fresh parameter; a failed check returns and
            // leaves the rules after it unexecuted.
            for (Long bizRuleId : bizRuleIds) {
                DynamicObject bizRuleObj = BusinessDataServiceHelper.loadSingle(bizRuleId, "bcm_bizruleentity", "number, catalog, debug");
                // Only the debug text is used here, and it feeds the front-end parameter check.
                String content = bizRuleObj.getString("debug");
                // 参数校验
                checkParams(content);

                // Each common pair is stored as dimension number, member id, member number, so
                // later reads of p1 give ids and p2 gives numbers.
                BizRuleExecParam param = new BizRuleExecParam(object.getString("number"));
                // 维度参数-start
                // 组织
                if (map.get("entity").p1 != null)
                    param.getCommonParam().addCommonParamPair(DimTypesEnum.ENTITY.getNumber(), map.get("entity").p2, map.get("entity").p1);
                //财年
                if (map.get("year").p1 != null)
                    param.getCommonParam().addCommonParamPair(DimTypesEnum.YEAR.getNumber(), map.get("year").p2, map.get("year").p1);
                //期间
                if (map.get("period").p1 != null)
                    param.getCommonParam().addCommonParamPair(DimTypesEnum.PERIOD.getNumber(), map.get("period").p2, map.get("period").p1);
                //币别
                if (map.get("currency").p1 != null) {
                    // The picked currency is resolved through the selected entity and process, so
                    // the currency actually used can differ from the number the user chose.
                    String currencyNumber = map.get("currency").p1;
                    IDNumberTreeNode org = MemberReader.findEntityMemberById(object.getString("number"),map.get("entity").p2);
                    //转成币别获取对应币别的id
                    Pair<String, String> orgCurrencyPair = TransMemberUtil.getTransOrgAndCurbyOrgId(org, getModelId(),  map.get("process").p1, currencyNumber);
                    // From here on the resolved number replaces the user's pick, both in the
                    // parameter and in the currency checks.
                    currencyNumber = orgCurrencyPair.p2;
                    Long currencyId = MemberReader.findCurrencyMemberByNum(object.getString("number"), currencyNumber).getId();
                    // An id of -1 from the member lookup means the resolved currency is not a
                    // member of this model, so execution stops with a tip.
                    if (currencyNumber == null || currencyId.longValue() == -1) {
                        getView().showTipNotification(ResManager.loadKDString("对应币别不存在，请到维度管理检查该组织的币别变更记录。", "BizRuleExecutePlugin_10", "fi-bcm-business", new Object[0]));
                        return;
                    }
                    param.getCommonParam().addCommonParamPair(DimTypesEnum.CURRENCY.getNumber(), currencyId, currencyNumber);

                    //DC/EC 直接作为本位币，否则取该组织的本位币
                    if("DC".equals(currencyNumber) || "EC".equals(currencyNumber)){
                        // DC and EC already count as the entity's own currency; any other currency
                        // is compared against the number that the entity's EC resolves to.
                        ecCurrency = currencyNumber;
                    }else{
                        ecCurrency = TransMemberUtil.getTransOrgAndCurbyOrgId(org, getModelId(),  map.get("process").p1, "EC").p2;
                    }
                    // These entity facts feed the checks below: the parent id for the workflow
                    // check, the leaf flag for the process check, and the number for the period
                    // status check.
                    orgParent = org.getParent().getId();
                    isLeaf = org.isLeaf();
                    orgNumber = org.getNumber();

                }
                //场景
                if (map.get("scenario").p1 != null)
                    param.getCommonParam().addCommonParamPair(DimTypesEnum.SCENARIO.getNumber(), map.get("scenario").p2, map.get("scenario").p1);
                // 过程
                if (map.get("process").p1 != null) {
                    // The process pair, when present, drives the merge-only, EC-only and non-EC
                    // checks.
                    param.getCommonParam().addCommonParamPair(DimTypesEnum.PROCESS.getNumber(), map.get("process").p2, map.get("process").p1);
                }

                // Puts the id of the rule about to run into the thread cache under
                // exclude_rule_id; each iteration overwrites it.
                ThreadCache.put("exclude_rule_id", bizRuleId);

                param.getCommonParam().addCommonParamPair(DimTypesEnum.PROCESS.getNumber(),map.get("process").p2,map.get("process").p1);

                //检查所选组织
                if (!checkProcessAndOrg(param,isLeaf)) {
                    return;
                }
                //期间状态检验
                if (!checkPeriodStatus(param, orgNumber)) {
                    return;
                }
                //工作流检验
                if(!checkFlowStatus(param,orgParent)){
                    return;
                }

                //过程和币种
                if(!checkProcessAndCurrency(param,ecCurrency)){
                    return;
                }

                // Runs only the current rule, using the parameter built for it.
                BizRuleExecStarter.execBizRule(Lists.newArrayList(bizRuleId), param, true, true);

            }
            // Reached only when every rule has passed its checks and run.
            saveUserSelect();
            this.getView().returnDataToParent("OK");
            this.getView().close();
        }


    }

    /**
     * 检验过程和组织
     * @param param
     * @param isLeaf
     * @return
     */
    private boolean checkProcessAndOrg(BizRuleExecParam param, boolean isLeaf) {
        // Blocks processes that are valid only for consolidated entities when the picked entity is
        // a leaf. When no currency is picked, isLeaf stays false and this check always passes.
        Pair<Long, String> process = param.getCommonParam().getParams().get(DimTypesEnum.PROCESS.getNumber());
        //只对合并组织有效
        if (BizRuleConstant.ONLY_EXECUTE_PROCESS_IN_MERGE_ORG.contains(process.p2) &&  isLeaf){
            getView().showTipNotification(ResManager.loadKDString("当前过程只对合并组织有效，请重新选择。", "BizRuleExecutePlugin_8", "fi-bcm-business", new Object[0]));
            return false;
        }
        return true;
    }

    /**
     *     // 期间状态检验
     * @param param
     * @param orgNumber
     * @return
     */
    private boolean   checkPeriodStatus(BizRuleExecParam param, String orgNumber) {
        Pair<Long, String> scene = param.getCommonParam().getParams().get(DimTypesEnum.SCENARIO.getNumber());
        Pair<Long, String> year = param.getCommonParam().getParams().get(DimTypesEnum.YEAR.getNumber());
        Pair<Long, String> period = param.getCommonParam().getParams().get(DimTypesEnum.PERIOD.getNumber());
        // The period status check runs only when the model's CM012 config is true. It checks the
        // data status for the entity, scenario, year and period ids.
        if(ConfigServiceHelper.getBoolParam(getModelId(),ConfigEnum.CM012.getNumber())){
            boolean checkPeriodStatus = PeriodSettingHelper.checkPeriodStatus(getModelId(), orgNumber, scene.p1, year.p1, period.p1, "datastatus");
            if (!checkPeriodStatus){
                this.getView().showTipNotification(String.format(ResManager.loadKDString("当前组织[%s]数据期间已关闭或未开启，无法进行操作。", "BizRuleExecutePlugin_4", "fi-bcm-business", new Object[0]), orgNumber));
                return false;
            }
        }
        return true;
    }

    /**
     * 检验工作流状态
     * @param param
     * @param orgParent
     * @return
     */
    private boolean   checkFlowStatus(BizRuleExecParam param,Long orgParent) {
        //流程状态校验
        Pair<Long, String> entity  = param.getCommonParam().getParams().get(DimTypesEnum.ENTITY.getNumber());
        // The process, scenario, year and period pairs are read from the parameter built in click;
        // the entity status is looked up by the entity id in p1.
        Pair<Long, String> process = param.getCommonParam().getParams().get(DimTypesEnum.PROCESS.getNumber());
        Pair<Long, String> scene = param.getCommonParam().getParams().get(DimTypesEnum.SCENARIO.getNumber());
        Pair<Long, String> year = param.getCommonParam().getParams().get(DimTypesEnum.YEAR.getNumber());
        Pair<Long, String> period = param.getCommonParam().getParams().get(DimTypesEnum.PERIOD.getNumber());
        //只对本位币过程有效
        if (BizRuleConstant.ONLY_EXECUTE_PROCESS_IN_EC.contains(process.p2)){
            // The status is fetched for a single entity and read back from the map by the same id.
            Map<Long, McStatus> mcStatusMap = McStatus.batchGetMcStatus(getModelId(), Collections.singletonList(entity.p1), scene.p1, year.p1, period.p1);
            McStatus mcStatus = mcStatusMap.get(entity.p1);
            if (mcStatus.getFlow().isSubmit()){
                this.getView().showTipNotification(ResManager.loadKDString("ERpt-默认币报表“已提交”或“已归档”，不允许执行业务规则调试。", "BizRuleExecutePlugin_9", "fi-bcm-business", new Object[0]));
                return false;
            }
        }

        // The same submitted-status test applies to processes listed as not allowed on EC, with a
        // tip that refers to the translated-currency report.
        if (BizRuleConstant.NO_EXECUTE_PROCESS_IN_EC.contains(process.p2)) {
            Map<Long, McStatus> mcStatusMap = McStatus.batchGetMcStatus(getModelId(), Collections.singletonList(entity.p1), scene.p1, year.p1, period.p1);
            // rpt 已提交，不能执行业务规则
            McStatus mcStatus = mcStatusMap.get(entity.p1);
            if (mcStatus.getFlow().isSubmit()) {
                this.getView().showTipNotification(ResManager.loadKDString("Rpt-折算币报表“已提交”或“已归档”，不允许执行业务规则调试。", "BizRuleExecutePlugin_5", "fi-bcm-business", new Object[0]));
                return false;
            }

        }


        // 只要上级ERpt提交了，则不允许执行
        if (orgParent != 0) {
            // orgParent is 0 unless a currency was picked, so the parent's workflow status is
            // checked only in that case.
            Map<Long, McStatus> mcStatusMap = McStatus.batchGetMcStatus(getModelId(), Collections.singletonList(orgParent), scene.p1, year.p1, period.p1);
            McStatus mcStatus = mcStatusMap.get(orgParent);
            if (mcStatus.getFlow().isSubmit()) {
                this.getView().showTipNotification(ResManager.loadKDString("上级ERpt-默认币报表“已提交”或“已归档”，不允许执行业务规则调试。", "BizRuleExecutePlugin_6", "fi-bcm-business", new Object[0]));
                return false;
            }
        }
        return true;
    }

    /**
     * Matches the process type to the currency. With process in the EC-only set, ecCurrency "EC"
     * and currency "EC", the check passes. With a resolved currency that differs from ecCurrency,
     * it fails. For processes in the not-on-EC set the rule is reversed. If either pair is
     * missing, the check passes.
     */
    private boolean   checkProcessAndCurrency(BizRuleExecParam param,String ecCurrency){
        //过程和币种校验
        Pair<Long, String> process = param.getCommonParam().getParams().get(DimTypesEnum.PROCESS.getNumber());
        Pair<Long, String> currency = param.getCommonParam().getParams().get(DimTypesEnum.CURRENCY.getNumber());
        if (process!=null && currency != null) {
            if (BizRuleConstant.ONLY_EXECUTE_PROCESS_IN_EC.contains(process.p2) && ( !StringUtils.isNotEmpty(ecCurrency) || !ecCurrency.equals(currency.p2))) {
                this.getView().showTipNotification(ResManager.loadKDString("本位币过程不允许在非本位币币别上执行规则，请重新选择。", "BizRuleExecutePlugin_3", "fi-bcm-formplugin", new Object[0]));
                return false;
            }
            if (BizRuleConstant.NO_EXECUTE_PROCESS_IN_EC.contains(process.p2) && StringUtils.isNotEmpty(ecCurrency) && ecCurrency.equals(currency.p2)) {
                this.getView().showTipNotification(ResManager.loadKDString("折算币过程不允许在本位币币别上执行规则，请重新选择。", "BizRuleExecutePlugin_7", "fi-bcm-formplugin", new Object[0]));
                return false;
            }
        }
        return true;
    }
    /**
     * Only delegates to the base class; no toolbar items are handled here.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

    }

    /**
     * Restores the last picks saved by saveUserSelect for this model, this user and this form id.
     * A stored id of 0 means nothing was saved for that field, and the field is left empty.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        String modelId = (String) this.getFormCustomParam("KEY_MODEL_ID");
        QFilter filter1 = new QFilter("model", "=", Long.parseLong(modelId));

        QFilter filter2 = new QFilter("modifier", "=", Long.parseLong(RequestContext.get().getUserId()));
        QFilter filter3 = new QFilter("formid", "=", "bcm_bizruleexecuteform");

        DynamicObject obj = QueryServiceHelper.queryOne("bcm_userselect", "entity, scenario, year, period, currency", new QFilter[] {filter1, filter2, filter3});
        if (obj != null) {
            for (String key : keys) {
                if (key.equals("process")){
                    continue;
                }
                if (obj.getLong(key) == 0) {
                    continue;
                }
                this.getModel().setValue(key, obj.get(key));
            }
        }

        // When the caller limits the processes, the first id in the list is preselected as the
        // process.
        String alloprocess = (String) this.getFormCustomParam("alloprocessid");
        if(StringUtils.isNotEmpty(alloprocess)){
            String[] processsids = alloprocess.split(",");
            this.getModel().setValue("process",processsids[0]);
        }
    }


    /**
     * Saves the current picker ids under the same form id that afterCreateNewData reads, so the
     * next opening restores them. The process is not part of what is saved.
     */
    private void saveUserSelect() {
        UserSelectModel userSelectModel = new UserSelectModel();
        userSelectModel.setOrg(UserSelectUtil.getF7SelectId(this.getView(),"entity"));
        userSelectModel.setScene(UserSelectUtil.getF7SelectId(this.getView(), "scenario"));
        userSelectModel.setYear(UserSelectUtil.getF7SelectId(this.getView(), "year"));
        userSelectModel.setPeriod(UserSelectUtil.getF7SelectId(this.getView(), "period"));
        userSelectModel.setCurrency(UserSelectUtil.getF7SelectId(this.getView(), "currency"));
        userSelectModel.setModel((String) this.getFormCustomParam("KEY_MODEL_ID"));
        userSelectModel.setApplication(ApplicationTypeEnum.CM);
        userSelectModel.setOnlyModel(false);
        userSelectModel.setModifier(RequestContext.get().getUserId());
        userSelectModel.setFormid("bcm_bizruleexecuteform");
        UserSelectUtil.savetUserSelect(userSelectModel);
    }

    /**
     * Builds a map from field key to a pair of (member number, member id), using (null, 0) for an
     * empty field. In EB-family applications the scenario is always NoScenario with id 0, whatever
     * is in the field.
     */
    private Map<String, Pair<String, Long>> getParams() {
        Map<String, Pair<String, Long>> map = new HashMap<>();
        //组织
        DynamicObject entity = (DynamicObject) getModel().getValue("entity");
        map.put("entity", getNullOrNumber(entity));

        //场景 eb模型不填默认为NoScenario
        if (ApplicationTypeEnum.isEBOrBGMDOrBGBDOrBGM(ModelUtil.queryApp(this.getView()))) {
            map.put("scenario", Pair.onePair("NoScenario", 0L));
        }else{
            DynamicObject scenario = (DynamicObject) this.getModel().getValue("scenario");
            map.put("scenario", getNullOrNumber(scenario));
        }

        //财年
        DynamicObject year = (DynamicObject) this.getModel().getValue("year");
        map.put("year", getNullOrNumber(year));
        //期间
        DynamicObject period = (DynamicObject) this.getModel().getValue("period");
        map.put("period", getNullOrNumber(period));
        //币别
        DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
        map.put("currency", getNullOrNumber(currency));
        //过程
        DynamicObject process = (DynamicObject) this.getModel().getValue("process");
        map.put("process", getNullOrNumber(process));

        return map;
    }

    /**
     * An empty field gives (null, 0L). This is why click tests p1 for null before adding a
     * dimension.
     */
    private Pair<String, Long> getNullOrNumber(DynamicObject object) {
        return object == null ? Pair.onePair(null, 0L) : Pair.onePair(object.getString("number"), object.getLong("id"));

    }

}
