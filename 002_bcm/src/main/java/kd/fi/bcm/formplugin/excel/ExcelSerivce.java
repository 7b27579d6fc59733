/*
 * Serves an Excel client: each public method takes a loosely typed parameter map, reads the keys
 * it needs, and returns DTOs, plain maps or an ExcelApiOutput. Metadata methods (models,
 * dimensions, members, properties, enum values, period and organisation history) query platform
 * entities, often only rows changed after a client-supplied modifyTime, and copy each row field by
 * field into a DTO. Data methods save single cells or cell sets to the OLAP cube, query cell
 * status and locks, and evaluate built formula strings such as excrate, esp and ACCT through
 * CalculateService. Other methods run merge, calculation, currency conversion and linkage checks,
 * save adjustment journals, check licences and permissions, and stream stored files; many delegate
 * to a new action object per call. No instance state is shared, so calls may come in any order.
 */
package kd.fi.bcm.formplugin.excel;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.google.common.collect.Sets;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.util.AdjustBusinessTypeUtil;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.allinone.service.thread.ThreadPoolService;
import kd.fi.bcm.business.bizstatus.BizStatusServer;
import kd.fi.bcm.business.bizstatus.model.BizStatusContext;
import kd.fi.bcm.business.bizstatus.model.QueryStatusCommandInfo;
import kd.fi.bcm.business.bizstatus.model.StatusResult;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckServiceHelper;
import kd.fi.bcm.business.convert.query.ExchangeQueryService;
import kd.fi.bcm.business.formula.calculate.CalculateService;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.formula.express.FormulaAnalyze;
import kd.fi.bcm.business.integrationnew.model.DataTraceFrom;
import kd.fi.bcm.business.integrationnew.service.DataTrace2FromService;
import kd.fi.bcm.business.member.MemberListUtil;
import kd.fi.bcm.business.mergecontrol.MergeCondition;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.olap.OlapSaveBuilder;
import kd.fi.bcm.business.serviceHelper.BcmFunPermissionHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.ConvertServiceHelper;
import kd.fi.bcm.business.serviceHelper.CslSchemeServiceHelper;
import kd.fi.bcm.business.serviceHelper.DimensionServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.MergeControlHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.serviceHelper.OrgCurrencyServiceHelper;
import kd.fi.bcm.business.serviceHelper.PeriodSettingHelper;
import kd.fi.bcm.business.serviceHelper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.sql.MDResultSet;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.business.util.EntityVersioningUtil;
import kd.fi.bcm.business.util.UpgradeStatusUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.enums.OrgBizChangeTypeEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.TemplateCatalogTypeEnum;
import kd.fi.bcm.common.enums.chkcheck.CHKReportType;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.model.ResultBox;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.computing.util.BatchProcessHelper;
import kd.fi.bcm.formplugin.analytics.DataTraceApiHelper;
import kd.fi.bcm.formplugin.excel.action.ExcelActionHelper;
import kd.fi.bcm.formplugin.excel.action.ExcelAdHocSolutionAction;
import kd.fi.bcm.formplugin.excel.action.ExcelDataIntegrationAction;
import kd.fi.bcm.formplugin.excel.action.ExcelDimensionManagerAction;
import kd.fi.bcm.formplugin.excel.action.ExcelFormulaDataCollectAction;
import kd.fi.bcm.formplugin.excel.action.ExcelLoadAction;
import kd.fi.bcm.formplugin.excel.action.ExcelSaveAction;
import kd.fi.bcm.formplugin.excel.action.ExcelTemplateAction;
import kd.fi.bcm.formplugin.excel.action.ExcelVersionAction;
import kd.fi.bcm.formplugin.excel.action.ExcelYearCarryAction;
import kd.fi.bcm.formplugin.excel.dto.AbstractDimMember;
import kd.fi.bcm.formplugin.excel.dto.AbstractDimProperty;
import kd.fi.bcm.formplugin.excel.dto.AbstractDimension;
import kd.fi.bcm.formplugin.excel.dto.AdHocSolution;
import kd.fi.bcm.formplugin.excel.dto.AdHocSolutionDimMember;
import kd.fi.bcm.formplugin.excel.dto.CalculateMessage;
import kd.fi.bcm.formplugin.excel.dto.CslScheme;
import kd.fi.bcm.formplugin.excel.dto.DataCollectTemplate;
import kd.fi.bcm.formplugin.excel.dto.DataTraceResult;
import kd.fi.bcm.formplugin.excel.dto.DimMember;
import kd.fi.bcm.formplugin.excel.dto.DimMetaField;
import kd.fi.bcm.formplugin.excel.dto.DimProperty;
import kd.fi.bcm.formplugin.excel.dto.Dimension;
import kd.fi.bcm.formplugin.excel.dto.DynamicMember;
import kd.fi.bcm.formplugin.excel.dto.EnumValue;
import kd.fi.bcm.formplugin.excel.dto.EpmClientVersion;
import kd.fi.bcm.formplugin.excel.dto.ExcelApiOutput;
import kd.fi.bcm.formplugin.excel.dto.ExtendMember;
import kd.fi.bcm.formplugin.excel.dto.ISSchemesData;
import kd.fi.bcm.formplugin.excel.dto.ISSchemesResult;
import kd.fi.bcm.formplugin.excel.dto.LinkQueryParam;
import kd.fi.bcm.formplugin.excel.dto.OrgBizChangeEffEnum;
import kd.fi.bcm.formplugin.excel.dto.OrgBizChangeRecord;
import kd.fi.bcm.formplugin.excel.dto.OrgNameChangeRecord;
import kd.fi.bcm.formplugin.excel.dto.PeriodMemberEx;
import kd.fi.bcm.formplugin.excel.dto.ReportTemplate;
import kd.fi.bcm.formplugin.excel.dto.RptAdujstOffset;
import kd.fi.bcm.formplugin.excel.dto.RptAdujstOffsetEntry;
import kd.fi.bcm.formplugin.excel.dto.TemplateCatalog;
import kd.fi.bcm.formplugin.excel.dto.UserInfo;
import kd.fi.bcm.formplugin.excel.dto.YearCarryTemplate;
import kd.fi.bcm.formplugin.form.DocumentFileEntityService;
import kd.fi.bcm.formplugin.report.util.LinkFormulaUtil;
import kd.fi.bcm.formplugin.service.Version;
import kd.fi.bcm.formplugin.service.VersionService;
import kd.fi.bcm.formplugin.util.MulMemberF7Util;
import kd.fi.bcm.spread.common.util.StringUtil;
import kd.fi.bcm.spread.formula.expr.IntExpr;

import org.apache.commons.lang3.BooleanUtils;

/**
 * excel客户端与服务端交互的接口服务
 */

public class ExcelSerivce {
    /**
     * Shared by every method; modifytime or birthday values that fail to parse are only logged
     * here, and the method goes on without that filter or field.
     */
    private static Log log = LogFactory.getLog(ExcelSerivce.class);

    /**
     * 根据当前服务获取版本号
     */
    public Map<String, String> getEpmServerVersion() {
        // Both version strings are constants returned as they are, not read from configuration or
        // from the version service used by getVersion.
        Map<String, String> map = new HashMap<>(16);
        map.put("EpmServerVersion", "1.1.1");
        map.put("EpmClientVersion", "1.6.1");
        return map;
    }

    /**
     * Returns one map per visible model with Id, Name, Number, ShowNumber and IsAdmin, or null
     * when no parameter map is given. Visibility is the union of the user's function-permission
     * models, role models for the requested report type and models with effective report-list
     * permission, narrowed by report type, status "C", enable "1" and an optional modifytime lower
     * bound.
     */
    public Object getModelList(Map<String, Object> param) {
        if (param == null) {
            return null;
        }
        // The user id comes from the request context, so the result depends on the calling session
        // and not on anything in param.
        long userId = Long.parseLong(RequestContext.get().getUserId());
        QFilter qUser = new QFilter("user.id", QCP.equals, userId);
        Set<Long> ids = BcmFunPermissionHelper.getAllHasPermModel(new QFilter[] {qUser});
        // String.valueOf turns a missing reporttype into the text "null", which then does not
        // equal the CM index and falls into the non-CM branch below.
        String reportType = String.valueOf(param.get("reporttype"));
        ApplicationTypeEnum applicationType = ApplicationTypeEnum.getEnumByIndex(reportType);
        ids.addAll(BcmFunPermissionHelper.getRoleModel(userId, "bcm_model", applicationType, "bcm_report_list", "47150e89000000ac"));

        List<QFilter> qFilters = new ArrayList<>(2);
        //升级中的模型不允许操作
        QFilter upgradedid = new QFilter("id", "in", UpgradeStatusUtil.getUpgradesModelIds());
        qFilters.add(upgradedid);
        QFilter superid = new QFilter("id", QCP.in, MemberPermHelper.getLimitedModelListByUser());
        QFilter haspermid = new QFilter("id", QCP.in, BcmFunPermissionHelper.getEffectiveByPermModel("bcm_report_list", ApplicationTypeEnum.CM));
        // One combined filter ORs three id sets: the limited model list, the collected permission
        // ids and the models with effective report-list permission; a model needs to be in only
        // one of them.
        qFilters.add(superid.or(new QFilter("id", QCP.in, ids.toArray())).or(haspermid));
        // For the CM report type only CM models are returned; for any other type the report-admin
        // model filter is widened with an OR so CM models are also included.
        if (ApplicationTypeEnum.CM.getOIndex().compareTo(reportType) == 0) {
            qFilters.add(new QFilter("ReportType", QCP.equals, ApplicationTypeEnum.CM.getOIndex()));
        } else {
            QFilter qcf = BcmFunPermissionHelper.getRptAdminModelQFilter();
            qcf.or(new QFilter("ReportType", QCP.equals, ApplicationTypeEnum.CM.getOIndex()));
            qFilters.add(qcf);
        }
        qFilters.add(new QFilter("status", QCP.equals, "C"));
        qFilters.add(new QFilter("enable", QCP.equals, "1"));
        // The lower bound is inclusive (large_equals) and uses the pattern yyyy-MM-dd HH:mm:ss; if
        // parsing fails the error is logged and all matching models are returned with no time
        // bound.
        if (param.containsKey("modifytime")) {
            try {
                DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                qFilters.add(new QFilter("modifytime", QCP.large_equals, format.parse(param.get("modifytime").toString())));
            } catch (ParseException e) {
                log.error(e);
            }
        }
        //添加根据用户及角色们过滤id
        DynamicObjectCollection dys = QueryServiceHelper.query("bcm_model", "id,name,number,shownumber",
                qFilters.toArray(new QFilter[0]));
        Map<String, Object> data = null;

        List<Object> modelNameList = new ArrayList<>(16);
        for (DynamicObject dy : dys) {
            data = new HashMap<String, Object>(8);
            data.put("Id", dy.getString("id"));
            data.put("Name", dy.getString("name"));
            data.put("Number", dy.getString("number"));
            data.put("ShowNumber", dy.getString("shownumber"));
            // The admin flag is checked once per returned model, each time re-reading the user id
            // from the request context.
            data.put("IsAdmin", MemberPermHelper
                    .ifUserHasRootPermByModel(Long.parseLong(RequestContext.get().getUserId()), String.valueOf(dy.getLong("id"))));
            modelNameList.add(data);
        }
        return modelNameList;
    }

    public Object saveReport(Map<String, Object> param) {
        // Each call builds a new action from the raw parameter map, so no state is kept between
        // saves; the same holds for the load and template delegations below.
        return new ExcelSaveAction(param).execute();
    }

    public Object getReportTabInfo(Map<String, Object> param) {
        return new ExcelLoadAction(param).execute();
    }

    public Map<String, Object> getReportDetailInfo(Map<String, Object> param) {
        return new ExcelLoadAction(param).getReportDetailInfo();
    }

    public Map<String, Object> getReportFormula(Map<String, Object> param) {
        return new ExcelLoadAction(param).getReportFormulaInfo();
    }

    public List<ReportTemplate> getTemplateList(Map<String, Object> param) {
        // The action's execute result is cast without a check, so the action must return a list of
        // ReportTemplate for this call to succeed.
        return (List<ReportTemplate>) new ExcelTemplateAction(param).execute();
    }

    /**
     * 获取情景与其期间成员编码的对应关系
     */
    public Map<String, List<String>> getScenePeriodMap(Long modelid) {

        // Maps each scene member number to the numbers of its linked period members. Every scene
        // gets a key, even one with no periods (empty list). Entries whose base data is null are
        // skipped, and two scene rows with the same number append into one shared list.
        Map<String, List<String>> map = new HashMap<String, List<String>>(16);
        QFBuilder qfBuilder = new QFBuilder("model", "=", modelid);
        DynamicObject[] dycol = BusinessDataServiceHelper.load("bcm_scenemembertree", "number, sceneperiod.number",
                qfBuilder.toArray());
        for (DynamicObject dy : dycol) {
            if (map.get(dy.getString("number")) == null) {
                map.put(dy.getString("number"), new ArrayList<String>());
            }
            // The multi-select collection is read again inside the lambda for each entry; the map
            // lookup by scene number finds the list created just above.
            if (dy.getDynamicObjectCollection("sceneperiod") != null) {
                dy.getDynamicObjectCollection("sceneperiod").forEach(e -> {
                    if (e.getDynamicObject("fbasedataid") != null) {
                        map.get(dy.getString("number")).add(e.getDynamicObject("fbasedataid").getString("number"));
                    }
                });
            }
        }
        return map;
    }

    public List<CslScheme> getCslSchemeByModelId(Map<String, Object> param) throws ParseException {
        // Unlike the other incremental queries, modifyTime is required here and a ParseException
        // is thrown to the caller instead of being logged.
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Long modelId = LongUtil.toLong(param.get("modelId"));
        List<QFilter> qFilters = new ArrayList<>(2);
        qFilters.add(new QFilter("model_id", QCP.equals, modelId));
        // The bound is strictly greater than (large_than), so a scheme changed exactly at
        // modifyTime is not returned again on the next sync.
        qFilters.add(new QFilter("modifytime", QCP.large_than, format.parse(param.get("modifyTime").toString())));
        DynamicObjectCollection dimData = QueryServiceHelper.query("bcm_cslscheme",
                "id,number,name,parent_id,isleaf,level,modifytime,description,effectivestatus,islegalorgview,isenable,nodetype,longnumber",
                qFilters.toArray(new QFilter[0]),
                "id desc");
        // Rows are copied into a fresh collection because filterByPerm takes a collection and the
        // copy is what is read afterwards, so any rows it drops are not returned; each row's
        // entity state is refreshed before it is added.
        DynamicObjectCollection filterSchemes = new DynamicObjectCollection();
        for (DynamicObject dyobj : dimData) {
            dyobj.refreshDataEntityState();
            filterSchemes.add(dyobj);
        }
        CslSchemeServiceHelper.filterByPerm(filterSchemes, modelId);
        // Order follows the query's "id desc" after the permission filter; each remaining row
        // becomes one CslScheme with every selected column copied.
        List<CslScheme> schemes = new ArrayList<>(filterSchemes.size());
        for (DynamicObject row : filterSchemes) {
            CslScheme scheme = new CslScheme();
            scheme.setId(row.getLong("id"));
            scheme.setNumber(row.getString("number"));
            scheme.setName(row.getString("name"));
            scheme.setParentId(row.getLong("parent_id"));
            scheme.setLeaf(row.getBoolean("isleaf"));
            scheme.setLevel(row.getInt("level"));
            scheme.setModifyTime(row.getDate("modifytime"));
            scheme.setDescription(row.getString("description"));
            scheme.setEffectiveStatus(row.getBoolean("effectivestatus"));
            scheme.setLegalOrgView(row.getBoolean("islegalorgview"));
            scheme.setEnable(row.getBoolean("isenable"));
            scheme.setNodeType(row.getInt("nodetype"));
            scheme.setLongNumber(row.getString("longnumber"));
            schemes.add(scheme);
        }
        return schemes;
    }

    public Map<String, Object> queryData(Map<String, Object> param) {
        // Builds one OLAP query: Cubecatalog names the cube, each Filter entry adds a Key with its
        // Values, Selector lists the fields returned, and the only measure is the money field.
        // Filter and Selector must both be present.
        SQLBuilder sqlBuilder = new SQLBuilder(param.get("Cubecatalog").toString());
        List<String> selectors = (List<String>) param.get("Selector");
        List<Map<String, Object>> filters = (List<Map<String, Object>>) param.get("Filter");
        // Each filter map needs a Key and a Values list; a missing Key throws on toString.
        for (int i = 0; i < filters.size(); i++) {
            String key = filters.get(i).get("Key").toString();
            List<String> values = (List<String>) filters.get(i).get("Values");
            sqlBuilder.addFilter(key, values.toArray(new String[0]));
        }

        sqlBuilder.addSelectField(selectors.toArray(new String[0]));
        sqlBuilder.addMeasures(new String[] {FacTabFieldDefEnum.FIELD_MONEY.getField()});
        MDResultSet set = OlapServiceHelper.queryData(sqlBuilder);
        return set.asMap();
    }

    /**
     * Returns the Values list of the first filter whose Key matches case-insensitively, or a new
     * empty list when none does, so callers can iterate without a null check.
     */
    private List<String> getValue(List<Map<String, Object>> filters, String key) {
        for (int i = 0; i < filters.size(); i++) {
            if (key.equalsIgnoreCase(filters.get(i).get("Key").toString())) {
                return (List<String>) filters.get(i).get("Values");
            }
        }
        return new LinkedList<String>();
    }

    public List<AbstractDimension> getDimensionByModelId(Map<String, Object> param) {
        // Returns the model's dimensions changed after modifyTime, ordered by id. modifyTime must
        // be present (toString on a missing value throws); a value that fails to parse is logged
        // and the time filter dropped, so every dimension of the model is returned.
        List<QFilter> qFilters = new ArrayList<>(2);
        qFilters.add(new QFilter("model_id", QCP.equals, param.get("modelId")));
        try {
            DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            qFilters.add(new QFilter("modifytime", QCP.large_than, format.parse(param.get("modifyTime").toString())));
        } catch (ParseException e) {
            log.error(e);
        }
        DynamicObjectCollection dimData = QueryServiceHelper.query("bcm_dimension",
                "id,name,number,shortnumber,dseq,modifytime,issysdimension",
                qFilters.toArray(new QFilter[0]),
                "id asc");
        List<AbstractDimension> dimensions = new ArrayList<AbstractDimension>(dimData.size());
        for (DynamicObject dimRow : dimData) {
            // Each row is copied into a Dimension DTO, including the system-dimension flag that
            // getMemberByModelId also reads.
            AbstractDimension dim = new Dimension();
            dim.setId(dimRow.getLong("id"));
            dim.setNumber(dimRow.getString("number"));
            dim.setName(dimRow.getString("name"));
            dim.setShortNumber(dimRow.getString("shortnumber"));
            dim.setDseq(dimRow.getInt("dseq"));
            dim.setModifyTime(dimRow.getDate("modifytime"));
            dim.setSysDimension(dimRow.getBoolean("issysdimension"));
            dimensions.add(dim);
        }
        return dimensions;
    }

    public List<AbstractDimMember> getMemberByModelId(Map<String, Object> param) {
        // Loads members of every dimension of the model, or of one dimension when dimensionId is
        // given. Each dimension gets its own copy of param plus membermodel, issysdimension and
        // dimId, so later steps see both the caller's modifyTime and the dimension facts.
        List<QFilter> qFilters = new ArrayList<>(2);
        qFilters.add(new QFilter("model_id", QCP.equals, param.get("modelId")));
        if (param.containsKey("dimensionId")) {
            qFilters.add(new QFilter("id", QCP.equals, param.get("dimensionId")));
        }
        DynamicObjectCollection dimDatas = QueryServiceHelper.query(this.getClass().getName(),
                "bcm_dimension",
                "id,membermodel,issysdimension",
                qFilters.toArray(new QFilter[0]),
                "id asc");
        List<Map<String, Object>> datas = new ArrayList<>(dimDatas.size());
        List<Map<String, Object>> batchdatas = new ArrayList<>(dimDatas.size());

        // The initial capacity is the caller's key count plus the three keys added per dimension.
        int size = param.size() + 3;
        for (DynamicObject dimData : dimDatas) {
            Map<String, Object> rowdata = new HashMap<String, Object>(size);
            rowdata.putAll(param);
            rowdata.put("membermodel", dimData.getString("membermodel"));
            rowdata.put("issysdimension", dimData.getBoolean("issysdimension"));
            rowdata.put("dimId", dimData.getLong("id"));
            // 成员数较多的维度走并行批处理
            if (getMemberCountByModelId(rowdata) > 5000) {
                batchdatas.add(rowdata);
            } else {
                datas.add(rowdata);
            }
        }
        List<AbstractDimMember> members = new ArrayList<AbstractDimMember>();
        if (batchdatas.size() > 0) {
            // Large dimensions go through BatchProcessHelper.batchHandle with batchDimMembers as
            // the worker and the IO scene; their members are added before those of the small
            // dimensions, so the result is not in dimension order.
            members.addAll(BatchProcessHelper.batchHandle(batchdatas, 1, 1, this::batchDimMembers, null, BatchProcessHelper.Scene.IO));
        }
        if (datas.size() > 0) {
            // Small dimensions are loaded in one sequential call on the current thread.
            members.addAll(batchDimMembers(datas));
        }
        return members;
    }

    private int getMemberCountByModelId(Map<String, Object> param) {
        // Counts member rows in the dimension's member entity with the same model, optional
        // modifyTime and dimension_id filters that batchDimMembers uses.
        List<QFilter> qMemberFilters = new ArrayList<>();
        qMemberFilters.add(new QFilter("model_id", QCP.equals, param.get("modelId")));
        try {
            if (param.containsKey("modifyTime")) {
                DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                qMemberFilters.add(
                        new QFilter("modifytime", QCP.large_than, format.parse(param.get("modifyTime").toString())));
            }
        } catch (ParseException e) {
            log.error(e);
        }
        // For a system dimension no dimension_id filter is added, so the count covers every
        // matching row of its member entity in the model; issysdimension must be a Boolean in the
        // row map or the cast fails.
        if (!(boolean) param.get("issysdimension")) {
            qMemberFilters.add(new QFilter("dimension_id", QCP.equals, param.get("dimId")));
        }
        String memberModel = param.get("membermodel").toString();
        return ORM.create().count(this.getClass().getName(), memberModel, "id", qMemberFilters.toArray(new QFilter[0]));
    }

    private List<AbstractDimMember> batchDimMembers(List<Map<String, Object>> rowdatas) {
        // Runs one member query per row map and appends all results to a single list;
        // rowdatas.size() only sizes the list and is not a member count.
        List<AbstractDimMember> members = new ArrayList<>(rowdatas.size());
        for (Map<String, Object> rowdata : rowdatas) {
            String memberModel = rowdata.get("membermodel").toString();
            // dimId was stored as a boxed Long by getMemberByModelId, so this cast unboxes it; any
            // other type in the map would fail here.
            long dimensionId = (long) rowdata.get("dimId");
            List<QFilter> qMemberFilters = new ArrayList<>();
            qMemberFilters.add(new QFilter("model_id", QCP.equals, rowdata.get("modelId")));
            try {
                if (rowdata.containsKey("modifyTime")) {
                    DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    qMemberFilters.add(new QFilter("modifytime", QCP.large_than,
                            format.parse(rowdata.get("modifyTime").toString())));
                }
            } catch (ParseException e) {
                log.error(e);
            }
            boolean hasDataType = false;
            // The field list is built up in steps and each step is paired with a read in
            // getAbstractDimMembers; a field added here must also be read there under the same
            // condition, and the reverse.
            String selectFields = "id,number,name,isleaf,level,parent_id,createtime,modifytime,dpropertyid1.id,longnumber,dseq,storagetype,status";
            // Non-system dimensions share a member entity across dimensions and are narrowed by
            // dimension_id; they also carry a data type and enum item.
            if (!(boolean) rowdata.get("issysdimension")) {
                qMemberFilters.add(new QFilter("dimension_id", QCP.equals, dimensionId));
                hasDataType = true;
                selectFields += ",datatype,enumitem";
            }
            //币别和过程成员树不查询share和copyfrom字段
            if (memberModel.equals("bcm_entitymembertree")) {
                // The entity tree gets a separate, fully written field list with scheme id and
                // currency number; this assignment replaces whatever was built before it for that
                // entity.
                selectFields =
                        "id,number,name,isleaf,level,parent_id,createtime,modifytime,dpropertyid1.id,longnumber,dseq,cslscheme.id,currency.number,storagetype,status";
            }
            if (!memberModel.equals("bcm_currencymembertree") && !memberModel.equals("bcm_processmembertree")) {
                selectFields += ",share,copyfrom.id";
            }
            // Scene, account and change-type trees also carry data type fields, so hasDataType is
            // set for them whether or not they are system dimensions.
            if (memberModel.equals("bcm_scenemembertree") || memberModel.equals("bcm_accountmembertree")
                    || memberModel.equals("bcm_changetypemembertree")) {
                hasDataType = true;
                selectFields += ",datatype,enumitem";
            }
            // Members are read newest id first; the optional modifyTime bound is strictly greater
            // than, as in the count query.
            DynamicObjectCollection memberDatas = QueryServiceHelper.query(memberModel, selectFields,
                    qMemberFilters.toArray(new QFilter[0]), "id desc");
            getAbstractDimMembers(members, memberModel, memberDatas, hasDataType, dimensionId);

        }
        return members;
    }

    private void getAbstractDimMembers(List<AbstractDimMember> members, String memberModel,
            DynamicObjectCollection memberDatas, boolean hasDataType, long dimensionId) {
        for (DynamicObject memberRow : memberDatas) {
            AbstractDimMember member = new DimMember();
            member.setId(memberRow.getLong("id"));
            member.setNumber(memberRow.getString("number"));
            member.setName(memberRow.getString("name"));
            member.setIsLeaf(memberRow.getBoolean("isleaf"));
            member.setLevel(memberRow.getInt("level"));
            member.setParentId(memberRow.getLong("parent_id"));
            member.setCreateTime(memberRow.getDate("createtime"));
            member.setModifyTime(memberRow.getDate("modifytime"));
            member.setPropertyId(memberRow.getLong("dpropertyid1.id"));
            member.setLongNumber(memberRow.getString("longnumber"));
            member.setStorageType(memberRow.getInt("storagetype"));
            member.setDseq(memberRow.getLong("dseq"));
            member.setStatus(memberRow.getString("status"));
            // The dimension id comes from the caller, not from the row, because system-dimension
            // queries do not select dimension_id.
            member.setDimensionId(dimensionId);
            if (memberModel.equals("bcm_entitymembertree")) {
                member.setSchemeId(memberRow.getLong("cslscheme.id"));
                member.setCurrencyNumber(memberRow.getString("currency.number"));
            }
            if (!memberModel.equals("bcm_currencymembertree") && !memberModel.equals("bcm_processmembertree")) {
                member.setShareAll(memberRow.getBoolean("share"));
                member.setCopyFrom(memberRow.getLong("copyfrom.id"));
            }
            // The data type falls back to "0" both when the entity has no datatype column and when
            // the stored value is empty, so clients always get a non-empty value.
            if (hasDataType) {
                member.setEnumItemId(memberRow.getLong("enumitem"));
                String dataType = memberRow.getString("datatype");
                if (StringUtils.isEmpty(dataType)) {
                    member.setDataType("0");
                } else {
                    member.setDataType(dataType);
                }
            } else {
                member.setDataType("0");
            }
            members.add(member);
        }
    }

    public List<AbstractDimProperty> getPropertyByModelId(Map<String, Object> param) {
        // Loads user-defined property values of the model, or of one dimension when dimensionId is
        // given, newest id first, and copies each into a DimProperty with parent id taken from the
        // parentid reference.
        List<QFilter> qFilters = new ArrayList<>(2);
        qFilters.add(new QFilter("model_id", QCP.equals, param.get("modelId")));
        if (param.containsKey("dimensionId")) {
            qFilters.add(new QFilter("dimension_id", QCP.equals, param.get("dimensionId")));
        }
        DynamicObject[] propertyData = BusinessDataServiceHelper.load("bcm_definedpropertyvalue",
                "id,number,name,parentid.id,level,longnumber,dseq,dimension_id", qFilters.toArray(new QFilter[0]), "id desc");
        List<AbstractDimProperty> properties = new ArrayList<AbstractDimProperty>(propertyData.length);
        for (DynamicObject propertyRow : propertyData) {
            AbstractDimProperty property = new DimProperty();
            property.setId(propertyRow.getLong("id"));
            property.setNumber(propertyRow.getString("number"));
            property.setName(propertyRow.getString("name"));
            property.setParentId(propertyRow.getLong("parentid.id"));
            property.setLevel(propertyRow.getInt("level"));
            property.setLongNumber(propertyRow.getString("longnumber"));
            property.setDseq(propertyRow.getLong("dseq"));
            property.setDimensionId(propertyRow.getLong("dimension_id"));
            properties.add(property);
        }
        return properties;
    }

    public List<ReportTemplate> getTemplateListByModelId(Map<String, Object> param) {
        // Returns the model's templates whose catalog is a plain template catalog or whose catalog
        // has parent id 0, so both kinds of catalog pass one OR filter.
        List<QFilter> qFilters = new ArrayList<>(4);
        qFilters.add(new QFilter("model_id", QCP.equals, param.get("modelId")));
        qFilters.add(new QFilter("templatecatalog.catalogtype", QCP.equals,
                String.valueOf(TemplateCatalogTypeEnum.TEMPLATECATALOG.getType())).or(
                new QFilter("templatecatalog.parent.id", QCP.equals, 0)));

        DynamicObject[] dimData = BusinessDataServiceHelper.load("bcm_templateentity",
                "id,name,number,isonlyread,versionnumber,templatecatalog.name,status,usage,modifytime,effectivedate,expiringdate",
                qFilters.toArray(new QFilter[0]), "id asc");
        List<ReportTemplate> templates = new ArrayList<>(dimData.length);
        for (DynamicObject t : dimData) {
            ReportTemplate template = new ReportTemplate();
            template.setId(t.getLong("id"));
            template.setNumber(t.getString("number"));
            template.setName(t.getString("name"));
            template.setTemplateCatalogName(t.getString("templatecatalog.name"));
            template.setStatus(t.getBoolean("status"));
            template.setUsage(t.getInt("usage"));
            template.setModifyTime(t.getDate("modifytime"));
            template.setEffectiveDate(t.getDate("effectivedate"));
            template.setExpiringDate(t.getDate("expiringdate"));
            // The stored isonlyread flag is what the DTO exposes as readonly.
            template.setReadonly(t.getBoolean("isonlyread"));
            templates.add(template);
        }
        return templates;
    }

    public boolean saveOlapData(Map<String, Object> param) {
        // Writes one money value to one cube cell. DimsInfo maps dimension numbers to member
        // numbers and Value is the amount; ModelId must arrive as a Long for the cast to work.
        // Always returns true; failures surface as exceptions.
        SaveCommandInfo info = new SaveCommandInfo();
        info.setMeasures(new String[] {FacTabFieldDefEnum.FIELD_MONEY.getField()});
        Long modelId = (Long) param.get("ModelId");
        String modelNumber = QueryDimensionServiceHelper.getModelNumber(modelId);
        Map<String, String> dimsInfo = (Map<String, String>) param.get("DimsInfo");
        // A currency of "EC" is swapped for the entity member's own currency number, looked up by
        // entity number in the model; if the entity or its currency is missing, "EC" is written as
        // given. This put changes the caller's DimsInfo map.
        if ("EC".equals(dimsInfo.get(PresetConstant.CURRENCY_DIM))) {
            String entityMembers = dimsInfo.get(PresetConstant.ENTITY_DIM);
            List<QFilter> qFilters = new ArrayList<>(2);
            qFilters.add(new QFilter("model_id", QCP.equals, param.get("ModelId")));
            qFilters.add(new QFilter("number", QCP.equals, entityMembers));
            DynamicObject orgCurrency = QueryServiceHelper.queryOne("bcm_entitymembertree",
                    "currency.number as currency_number",
                    qFilters.toArray(new QFilter[0]));
            if (orgCurrency != null && orgCurrency.getString("currency_number") != null) {
                dimsInfo.put(PresetConstant.CURRENCY_DIM, orgCurrency.getString("currency_number"));
            }
        }
        // Keys and values are copied in one pass over the same entry set, so position i of the
        // dimension array and of the member array always describe the same pair.
        List<String> dimKeyList = new ArrayList<>(dimsInfo.size());
        List<String> memeberValueList = new ArrayList<>(dimsInfo.size());
        for (Map.Entry<String, String> entry : dimsInfo.entrySet()) {
            dimKeyList.add(entry.getKey());
            memeberValueList.add(entry.getValue());
        }
        String[] dimKey = dimKeyList.toArray(new String[dimKeyList.size()]);
        info.setDimensions(dimKey);
        // The cell set has the same dimension order as info and a single money measure;
        // setFromQuery(false) marks it as client-supplied data.
        CellSet cellSets = new CellSet(dimKey, new String[] {FacTabFieldDefEnum.FIELD_MONEY.getField()});
        cellSets.setFromQuery(false);
        cellSets.set(memeberValueList.toArray(new String[memeberValueList.size()]),
                FacTabFieldDefEnum.FIELD_MONEY.getField(), param.get("Value"));
        OlapServiceHelper.saveData(info, cellSets, modelNumber);

        // A success log line is written after saveData returns, so a failed save leaves no log
        // entry.
        String action = ResManager.loadKDString("提交数据", "ExcelSerivce_3",
                "fi-bcm-formplugin");
        String opDescriotion = String.format(ResManager.loadKDString("SV公式%1$s%2$s", "ExcelSerivce_4",
                "fi-bcm-formplugin"), action,
                ResultStatusEnum.SUCCESS.getName());
        ExcelActionHelper.writeLog(action, opDescriotion, modelId, "");
        return true;
    }

    public Set<String> currencyConvert(Map<String, Object> param) {
        // Converts each listed entity from its current to its target currency and returns the
        // error messages. Errors are a set, so three entities failing with the same closed-period
        // text give one message. The CM012 model setting turns on the period-status check.
        Set<String> errorMsgs = new HashSet<String>(16);
        Long modelid = LongUtil.toLong(param.get("ModelId"));
        boolean isCheckPeriod = ConfigServiceHelper.getBoolParam(modelid, "CM012");
        List<Map<String, Object>> entityPathMap = (List<Map<String, Object>>) param.get("EntityInfo");
        List<String> opDescriptions = new ArrayList<>(2);
        String operateLogResult = ResManager.loadKDString("操作失败", "AbstractMcExecuteService_0", "fi-bcm-business");
        String successOperateLogResult =
                ResManager.loadKDString("操作成功", "AbstractMcExecuteService_1", "fi-bcm-business");
        String opName = ResManager.loadKDString("报表计算", "McCalculateExecuteService_0", "fi-bcm-business");

        // return inside this lambda ends only the current entity, acting as continue; later
        // entities are still processed.
        entityPathMap.forEach(entityMap -> {
            Pair<Long, String> model =
                    Pair.onePair(LongUtil.toLong(param.get("ModelId")), (String) param.get("ModelNumber"));
            Pair<Long, String> entity = Pair.onePair(LongUtil.toLong(entityMap.get("EntityMemberId")),
                    (String) entityMap.get("EntityMemberNumber"));
            Pair<Long, String> fy =
                    Pair.onePair(LongUtil.toLong(param.get("YearMemberId")), (String) param.get("YearMemberNumber"));
            Pair<Long, String> period = Pair.onePair(LongUtil.toLong(param.get("PeriodMemberId")),
                    (String) param.get("PeriodMemberNumber"));
            Pair<Long, String> scene = Pair.onePair(LongUtil.toLong(param.get("ScenarioMemberId")),
                    (String) param.get("ScenarioMemberNumber"));
            // A closed or unopened data period adds the error, writes its own log line for that
            // entity and skips it, so it does not appear in the batch log written at the end.
            if (isCheckPeriod && !PeriodSettingHelper.checkPeriodStatus(model.p1,
                    entity.p2, scene.p1, fy.p1, period.p1, "datastatus")) {
                String errMsg = ResManager.loadKDString("当前组织数据期间已关闭或未开启，无法进行操作。", "ExcelService_02",
                        "fi-bcm-formplugin");
                errorMsgs.add(errMsg);

                ExcelActionHelper.writeLog(opName, entity.p2
                        + MemberReader.findEntityMemberByNum(model.p2, entity.p2).getName()
                        + " " + operateLogResult + ":" + errMsg, modelid,
                        "bcm_mergecontrollist");
                return;
            }
            // The path starts as two pairs, current then target currency, and is then replaced by
            // the path that getCurrectCvtPath returns for the entity, year and period.
            List<Pair<Long, String>> cvtPaths = new ArrayList<Pair<Long, String>>(10);
            cvtPaths.add(Pair.onePair(LongUtil.toLong(entityMap.get("CurrentCurrencyId")),
                    (String) entityMap.get("CurrentCurrencyNumber")));
            cvtPaths.add(Pair.onePair(LongUtil.toLong(entityMap.get("TargetCurrencyId")),
                    (String) entityMap.get("TargetCurrencyNumber")));
            cvtPaths = ConvertServiceHelper.getCurrectCvtPath(cvtPaths, entity.p1, fy.p1, period.p1);
            // A path of two steps with the same currency number needs no conversion, so the entity
            // is skipped with no error and no log line.
            if (cvtPaths.size() == 2 && cvtPaths.get(0).p2.equals(cvtPaths.get(1).p2)) {
                return;
            }
            Set<String> errMsg = ConvertServiceHelper.convertByPath(cvtPaths, model, entity, fy, period, scene);
            // An entity is logged as failed when the conversion returns any message, otherwise as
            // succeeded; both lines start with the entity number followed by its member name.
            if (errMsg.size() > 0) {
                opDescriptions.add(entity.p2
                        + MemberReader.findEntityMemberByNum(model.p2, entity.p2).getName()
                        + " " + operateLogResult);
            } else {
                opDescriptions.add(entity.p2
                        + MemberReader.findEntityMemberByNum(model.p2, entity.p2).getName()
                        + " " + successOperateLogResult);
            }
            errorMsgs.addAll(errMsg);
        });
        // All converted entities are logged in one batch call after the loop, even when the list
        // is empty.
        ExcelActionHelper.batchWriteOperationLog(opName, opDescriptions, modelid, "bcm_mergecontrollist");
        return errorMsgs;
    }

    public boolean getTemplateIsAutoConvert(Map<String, Object> param) {

        // Reads the isautoconvert flag from the organisation rate settings for the given model,
        // entity, scene, year and period; the returned map must hold a Boolean under that key or
        // the unboxing cast fails.
        return (boolean) ExchangeQueryService
                .queryOrgRate(LongUtil.toLong(param.get("ModelId")), LongUtil.toLong(param.get("EntityId")),
                        LongUtil.toLong(param.get("SceneId")), LongUtil.toLong(param.get("YearId")),
                        LongUtil.toLong(param.get("PeriodId")))
                .get("isautoconvert");
    }

    public ExcelApiOutput checkData(Map<String, Object> param) {
        // Runs linkage checks for each requested template of one organisation and period. A closed
        // data period (when CM012 is on) or a submitted flow status stops it early with a message;
        // otherwise one task per template runs on the report-list check pool and the call waits
        // for all of them.
        List<Long> tempIds = (List<Long>) param.get("templateIds");
        Long modelId = LongUtil.toLong(param.get("modelId"));
        Long entityId = LongUtil.toLong(param.get("entityId"));
        Long scenarioId = LongUtil.toLong(param.get("scenarioId"));
        Long yearId = LongUtil.toLong(param.get("yearId"));
        Long periodId = LongUtil.toLong(param.get("periodId"));
        String entityNumber = param.get("entityNumber").toString();
        // 获取是否启用校验期间状态的高级配置项
        boolean isCheckPeriod = ConfigServiceHelper.getBoolParam(modelId, "CM012");
        // 数据期间已关闭或未开启时不允许检查
        if (isCheckPeriod && !PeriodSettingHelper.checkPeriodStatus(LongUtil.toLong(param.get("modelId")),
                entityNumber, LongUtil.toLong(param.get("scenarioId")),
                LongUtil.toLong(param.get("yearId")),
                LongUtil.toLong(param.get("periodId")), "datastatus")) {
            String errMsg = ResManager.loadKDString("当前组织数据期间已关闭或未开启，无法进行操作。", "ExcelSerivce_7",
                    "fi-bcm-formplugin");
            return new ExcelApiOutput(false, errMsg);
        }
        McStatus mcStatus =
                McStatus.getMcStatus(modelId, entityId, scenarioId, yearId, periodId);
        if (mcStatus.getFlow().isSubmit()) {
            String errMsg = ResManager.loadKDString("当前组织的默认币报表流程状态为“已提交”或“已归档”，不允许勾稽检查。",
                    "CheckUpChkReportPlugin_33", "fi-bcm-formplugin");
            return new ExcelApiOutput(false, errMsg);
        }
        // Template ids are re-read within the model, so ids from another model are dropped and the
        // task count comes from the rows found, not from the ids sent.
        QFilter filter2 = new QFilter("model", QCP.equals, modelId);
        filter2.and(new QFilter("id", QCP.in, tempIds));
        DynamicObjectCollection templates = QueryServiceHelper.query("bcm_templateentity", "id,number",
                new QFilter[] {filter2});
        Map<Long, String> tempMap = new HashMap<Long, String>(templates.size());
        for (DynamicObject dot : templates) {
            tempMap.put(dot.getLong("id"), dot.getString("number"));
        }
        // Formulas for all templates are loaded once before any task starts, so the worker threads
        // only read this map.
        Map<String, List<DynamicObject>> formulaListGroupByTemplate =
                ChkCheckServiceHelper.getAllFormulaListGroupByTemplate(tempMap, param.get("modelNumber").toString());
        // A synchronized list because tasks add errors from pool threads at the same time.
        List<String> errorInfo = Collections.synchronizedList(new ArrayList<>(16));
        // The latch is sized to the templates found; each task counts down in finally, so await
        // returns even when a check throws. With no templates found the latch starts at zero and
        // the method reports success at once.
        CountDownLatch latch = new CountDownLatch(templates.size());
        templates.forEach(temp -> {
            ThreadPoolService.runReportListChkThread(() -> {
                try {
                    ICalContext ctx = new CalContext(param.get("modelNumber").toString(),
                            param.get("entityNumber").toString(), param.get("yearNumber").toString(),
                            param.get("periodNumber").toString(), param.get("scenarioNumber").toString(),
                            param.get("currencyNumber").toString());
                    String tempNumber = temp.getString("number");
                    ctx.setProperty("temp", temp.getString("number"));
                    ctx.setProperty("originalOrgId", entityId);
                    ctx.setProperty("reporttype", CHKReportType.NORMALREPORT.getSign());
                    // A template with no grouped formulas gets an empty list rather than null.
                    ctx.setProperty("formulalist", formulaListGroupByTemplate.get(tempNumber) == null
                            ? new ArrayList<DynamicObject>() : formulaListGroupByTemplate.get(tempNumber));
                    ChkCheckServiceHelper.check(ctx);
                } catch (Exception e) {
                    errorInfo.add(String.format("org[%s]-template[%s] reportListChk error!",
                            param.get("entityNumber").toString(), temp.getString("number")));
                } finally {
                    latch.countDown();
                }
            });
        });
        try {
            latch.await();
        } catch (Exception e) {
            errorInfo.add(e.getMessage());
        }
        // Any error makes the whole call fail, with all messages joined by "|".
        if (errorInfo.size() > 0) {
            return new ExcelApiOutput(false, String.join("|", errorInfo));
        }
        return new ExcelApiOutput(true);
    }

    public Map<String, Boolean> saveUpdateValues(Map<String, Object> param) {

        // Cubecatalog
        String cubecatalog = param.get("Cubecatalog").toString();
        // Saves many cells of one cube in a single OLAP write. FixedDimensions holds
        // dimension-to-member pairs shared by every cell, CrossDimensions the dimensions that vary
        // per cell, and Values maps a pipe-joined member key to an amount. Returns null, not a
        // map.
        OlapSaveBuilder olapSaveBuilder = new OlapSaveBuilder(cubecatalog);
        // 设置固定维度
        Map<String, String> fixedDimensions = (Map<String, String>) param.get("FixedDimensions");

        for (Map.Entry<String, String> entry : fixedDimensions.entrySet()) {
            olapSaveBuilder.addFixedDimension(entry.getKey(), entry.getValue());
        }
        // 设置交叉维度
        List<String> crossDimensions = (List<String>) param.get("CrossDimensions");
        olapSaveBuilder.setCrossDimensions(crossDimensions.toArray(new String[crossDimensions.size()]));

        olapSaveBuilder.setMeasures(new String[] {FacTabFieldDefEnum.FIELD_MONEY.getField()});

        // 设置关联数据
        Map<String, Object> values = (Map<String, Object>) param.get("Values");

        Collection<Pair<String[], Object>> cellset = new ArrayList<>(16);
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            // The key is split on a literal "|" (escaped because split takes a regex), so
            // "1001|CNY" becomes ["1001", "CNY"], one member per cross dimension in the order
            // CrossDimensions was given.
            String[] group = entry.getKey().split("\\|");

            Pair<String[], Object> pair = new Pair(group, entry.getValue());
            cellset.add(pair);
        }
        olapSaveBuilder.setCellSet(cellset);
        olapSaveBuilder.doSave();
        // The log line uses the model id found from the cube catalog number, after doSave has
        // returned.
        ExcelActionHelper.writeLog(
                ResManager.loadKDString("保存数据", "AnalyticsSolutionDataPlugin_43", "fi-bcm-formplugin"),
                ResManager.loadKDString("保存数据成功", "AnalyticsSolutionDataPlugin_44", "fi-bcm-formplugin"),
                MemberReader.findModelIdByNum(cubecatalog), "bcm_analyticssolutiondata");
        return null;
    }

    public Map<String, StatusResult> getCellStatus(Map<String, Object> param) {
        // Queries business status for a set of cells. Fixed dimensions apply to every cell, each
        // Cells entry gives the members of the cross dimensions in order, and TemplateId,
        // ReportId, QueryTypes and IsparticipMerge are optional.
        QueryStatusCommandInfo comm = new QueryStatusCommandInfo(param.get("Cubecatalog").toString());
        Map<String, String> fixedDimensions = (Map<String, String>) param.get("FixedDimensions");
        for (Map.Entry<String, String> entry : fixedDimensions.entrySet()) {
            comm.addFixDimension(entry.getKey(), entry.getValue());
        }
        if (param.containsKey("TemplateId")) {
            comm.setTemplateId(LongUtil.toLong(param.get("TemplateId")));
        }
        if (param.containsKey("ReportId")) {
            comm.setReportId(LongUtil.toLong(param.get("ReportId")));
        }
        List<String> crossDimensions = (List<String>) param.get("CrossDimensions");
        comm.setCrossDimensions(crossDimensions);
        List<List<String>> cells = (List<List<String>>) param.get("Cells");

        for (List<String> cell : cells) {
            comm.addCrossMembers(cell);
        }
        if (param.containsKey("QueryTypes")) {
            comm.setBizStatusQueryTypes((List<String>) param.get("QueryTypes"));
        } else {
            // Without QueryTypes the default type list of ExcelFlowControlTypes is used.
            comm.setBizStatusQueryTypes(ExcelFlowControlTypes.types);
        }

        if (param.containsKey("IsparticipMerge")) {
            comm.setBizGroupInMerge((boolean) param.get("IsparticipMerge"));
        }

        // The result map is keyed by the packer: the cell's members for each cross dimension in
        // order, joined by "|", e.g. Account 1001 and Entity A give "1001|A", so the client can
        // match results back to its cells.
        comm.setKeyPacker(membs -> {
            List<String> list = new ArrayList<>();
            comm.getCrossDimensions().forEach(dim -> {
                list.add(membs.get(dim));
            });
            return String.join("|", list);
        });
        BizStatusContext ct = new BizStatusContext(comm);
        return BizStatusServer.queryStatus(ct);

    }

    /**
     * 获取登陆的用户信息
     * 
     * @return
     */
    public UserInfo getUserInfo(long modelId) {
        // Builds the caller's profile from the user service and marks IsAdmin when the user has
        // root permission on the given model. Returns null when the user service returns nothing.
        RequestContext context = RequestContext.get();
        long userId = Long.parseLong(context.getUserId());
        List<Long> userIds = new ArrayList<Long>(1);
        userIds.add(userId);
        List<Map<String, Object>> userInfoList = UserServiceHelper.get(userIds);
        boolean adminUserBol = MemberPermHelper.ifUserHasRootPermByModel(Long.parseLong(RequestContext.get().getUserId()),
                String.valueOf(modelId));
        if (userInfoList != null && userInfoList.size() > 0) {
            Map<String, Object> userinfo = userInfoList.get(0);
            UserInfo user = new UserInfo();
            user.setId(userId);
            // String.valueOf turns a missing attribute into the text "null" instead of leaving the
            // field unset.
            user.setNumber(String.valueOf(userinfo.get("number")));
            user.setIsAdmin(adminUserBol);
            user.setName(String.valueOf(userinfo.get("name")));
            user.setUsername(String.valueOf(userinfo.get("username")));
            user.setGender(String.valueOf(userinfo.get("gender")));
            user.setPhone(String.valueOf(userinfo.get("phone")));
            user.setEmail(String.valueOf(userinfo.get("email")));
            user.setAvatar(String.valueOf(userinfo.get("picturefield")));
            // A missing or differently formatted birthday fails to parse with this pattern; the
            // error is logged and the birthday stays unset.
            try {
                DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                user.setBirthday(format.parse(String.valueOf(userinfo.get("birthday"))));
            } catch (ParseException e) {
                log.error(e);
            }
            return user;
        }
        return null;
    }

    /**
     * 获取表格日历计算状态
     * 
     * @param params
     * @return
     */
    public Map<String, Object> getCalculateStatus(Map<String, Object> params) {
        // Returns, for each status key from batchGetMcStatus4Periods, whether calculation
        // succeeded. The entity, scenario, year and period lists come from dimparams and are
        // passed on as given.
        Long modelId = LongUtil.toLong(params.get("modelid"));
        Map<String, Object> dimParams = (Map<String, Object>) params.get("dimparams");
        Map<String, Object> mapResult = new HashMap<>();
        List<Long> orgIds = (List<Long>) dimParams.get("entity");
        List<Long> scenarioIds = (List<Long>) dimParams.get("scenario");
        List<Long> yearIds = (List<Long>) dimParams.get("year");
        List<Long> periodIds = (List<Long>) dimParams.get("period");
        Map<String, McStatus> mcStatus =
                McStatus.batchGetMcStatus4Periods(modelId, orgIds, scenarioIds, yearIds, periodIds);
        for (Map.Entry<String, McStatus> entry : mcStatus.entrySet()) {
            if (entry != null) {
                boolean success = entry.getValue().getCalculate().isSuccess();
                // The containsKey check keeps the first value seen for a key; null entries are
                // skipped.
                if (!mapResult.containsKey(entry.getKey())) {
                    mapResult.put(entry.getKey(), success);
                }
            }
        }
        return mapResult;
    }

    /**
     * 获取表格日历流程状态
     * 
     * @param params
     * @return
     */
    public Map<String, Object> getFlowStatus(Map<String, Object> params) {
        // Same lookup as getCalculateStatus, but each value is whether the flow is submitted
        // rather than whether calculation succeeded.
        Long modelId = LongUtil.toLong(params.get("modelid"));
        Map<String, Object> dimParams = (Map<String, Object>) params.get("dimparams");
        Map<String, Object> mapResult = new HashMap<>();
        List<Long> orgIds = (List<Long>) dimParams.get("entity");
        List<Long> scenarioIds = (List<Long>) dimParams.get("scenario");
        List<Long> yearIds = (List<Long>) dimParams.get("year");
        List<Long> periodIds = (List<Long>) dimParams.get("period");
        Map<String, McStatus> mcStatus =
                McStatus.batchGetMcStatus4Periods(modelId, orgIds, scenarioIds, yearIds, periodIds);
        for (Map.Entry<String, McStatus> entry : mcStatus.entrySet()) {
            if (entry != null) {
                boolean success = entry.getValue().getFlow().isSubmit();
                if (!mapResult.containsKey(entry.getKey())) {
                    mapResult.put(entry.getKey(), success);
                }
            }
        }
        return mapResult;
    }

    /**
     * 获取全部成员权有权限成员
     * 
     * @param param
     * @return
     */
    public Map<String, Object> getUserAllMemberRight(Map<String, Object> param) {
        // Returns member permissions per dimension of the model, keyed by dimension number. If the
        // key isPart is present at all, whatever its value, only no-permission and read-only
        // members are fetched per dimension; otherwise the full member permission set is.
        Object modelId = param.get("modelId");
        List<QFilter> qFilters = new ArrayList<>(2);
        qFilters.add(new QFilter("model_id", QCP.equals, modelId));
        DataSet dimData = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "bcm_dimension",
                "id,membermodel,number",
                qFilters.toArray(new QFilter[0]),
                "id asc");
        Map<String, Object> result = new HashMap<String, Object>();
        boolean isPart = param.containsKey("isPart");
        dimData.forEach(dimRow -> {

            String entityName = dimRow.get("membermodel").toString();
            Long id = LongUtil.toLong(dimRow.get("id"));
            String number = dimRow.get("number").toString();
            if (isPart) {
                result.put(number, MemberPermHelper.getNoPermAndReadPermission(entityName, id, modelId));
            } else {
                result.put(number, MemberPermHelper.getMemberPermission(entityName, id, modelId));
            }

        });
        // The DataSet is closed once the loop ends, releasing the query cursor.
        dimData.close();
        return result;
    }

    /**
     * 获取币别兑换汇率
     * 
     * @param param
     * @return
     */
    public BigDecimal getRate(Map<String, Object> param) {
        // Reads an exchange rate by building an excrate formula. The rate preset fills the entity
        // slot of both the context and the formula, and each argument carries a dimension prefix:
        // E., A., S., FY., P., BP. (source) and C. (target), e.g. ratePreset R, rateType Avg,
        // source USD, target CNY gives excrate("E.R","A.Avg",...,"BP.USD","C.CNY").
        String modelNumber = param.get("modelNumber").toString();
        String sourceCurrency = param.get("sourceCurrency").toString();
        String targetCurrency = param.get("targetCurrency").toString();
        String rateType = param.get("rateType").toString();
        String ratePreset = param.get("ratePreset").toString();
        String scenario = param.get("scenario").toString();
        String year = param.get("year").toString();
        String period = param.get("period").toString();
        CalContext calContext = new CalContext(modelNumber, ratePreset, year, period, scenario, targetCurrency);
        CalculateService calculateService = new CalculateService(calContext);
        // The result is cast straight to BigDecimal, so the formula must evaluate to a BigDecimal;
        // any other return type fails with a ClassCastException.
        BigDecimal result =
                (BigDecimal) calculateService.singleCalculate("excrate(\"E." + ratePreset + "\",\"A." + rateType
                        + "\",\"S." + scenario + "\",\"FY." + year + "\",\"P." + period + "\",\"BP." + sourceCurrency
                        + "\",\"C." + targetCurrency + "\")");

        return result;
    }

    /**
     * 获取投资占比
     * 
     * @param param
     * @return
     */
    public BigDecimal getEsp(Map<String, Object> param) {
        // Reads an investment share by building an esp formula; the arguments go in as plain
        // quoted text with no dimension prefixes, in the order relation type, value type, scene,
        // year, period, investor, investee. The context has no entity or currency.
        String modelNumber = param.get("modelNumber").toString();
        String relaType = param.get("relaType").toString();
        String valType = param.get("valType").toString();
        String investCmp = param.get("investCmp").toString();
        String investeeCmp = param.get("investeeCmp").toString();
        String scenario = param.get("scenario").toString();
        String year = param.get("year").toString();
        String period = param.get("period").toString();
        CalContext calContext = new CalContext(modelNumber, null, year, period, scenario, null);
        CalculateService calculateService = new CalculateService(calContext);
        BigDecimal result = (BigDecimal) calculateService
                .singleCalculate("esp(\"" + relaType + "\",\"" + valType + "\",\"" + scenario + "\",\"" + year + "\",\""
                        + period + "\",\"" + investCmp + "\",\"" + investeeCmp + "\")");

        return result;
    }

    public ExcelApiOutput mergeReport(Map<String, Object> param) {
        // Starts a merge for the entity in param; org is set to the same member as entity. On
        // success the message carries the trace id as text, which the client passes to
        // getMergeProgress.
        FixedItem fixedItem = getFixedItem(param);
        fixedItem.setOrg(fixedItem.getEntity());
        ResultBox result = MergeControlHelper.execMerge(fixedItem, null);
        if (result.isNotSuccess()) {
            return new ExcelApiOutput(false, result.getMessageText());
        }
        Long traceId = (Long) result.getData();
        return new ExcelApiOutput(true, String.valueOf(traceId));
    }

    public ExcelApiOutput mergeReportByCondition(Map<String, Object> param) {
        // Same as mergeReport but with the options read by getMergeCondition.
        FixedItem fixedItem = getFixedItem(param);
        fixedItem.setOrg(fixedItem.getEntity());
        MergeCondition condition = getMergeCondition(param);
        ResultBox result = MergeControlHelper.execMerge(fixedItem, condition);
        if (result.isNotSuccess()) {
            return new ExcelApiOutput(false, result.getMessageText());
        }
        Long traceId = (Long) result.getData();
        return new ExcelApiOutput(true, String.valueOf(traceId));
    }

    public ExcelApiOutput calculateReport(Map<String, Object> param) {

        // Calculation takes an organisation list, so the single entity is wrapped in a one-element
        // list; success returns no message.
        FixedItem fixedItem = getFixedItem(param);
        fixedItem.setOrgList(Collections.singletonList(fixedItem.getEntity()));
        ResultBox result = MergeControlHelper.execCalculate(fixedItem, null);
        if (result.isNotSuccess()) {
            return new ExcelApiOutput(false, result.getMessageText());
        }
        return new ExcelApiOutput(true);
    }

    public ExcelApiOutput calculateReportByCondition(Map<String, Object> param) {
        // Same as calculateReport but with the options read by getMergeCondition.
        FixedItem fixedItem = getFixedItem(param);
        fixedItem.setOrgList(Collections.singletonList(fixedItem.getEntity()));
        MergeCondition condition = getMergeCondition(param);
        ResultBox result = MergeControlHelper.execCalculate(fixedItem, condition);
        if (result.isNotSuccess()) {
            return new ExcelApiOutput(false, result.getMessageText());
        }
        return new ExcelApiOutput(true);
    }

    private FixedItem getFixedItem(Map<String, Object> param) {
        // Resolves model, entity, scenario, year and period into one FixedItem. modelId must be a
        // boxed Long, and each number must match a member in its tree, since a missing one makes
        // the id read fail.
        long modelId = (long) param.get("modelId");
        String orgNumber = param.get("entity").toString();
        // An entity value may carry a prefix; only the text after the last underscore is used,
        // e.g. "P1_ORG01" becomes "ORG01".
        if (orgNumber.contains("_")) {
            orgNumber = orgNumber.substring(orgNumber.lastIndexOf("_") + 1);
        }
        DynamicObject org = QueryDimensionServiceHelper.getMemberMsgByNumber(modelId, orgNumber,
                "bcm_entitymembertree");
        DynamicObject scenario = QueryDimensionServiceHelper.getMemberMsgByNumber(modelId,
                param.get("scenario").toString(), "bcm_scenemembertree");
        DynamicObject year =
                QueryDimensionServiceHelper.getMemberMsgByNumber(modelId, param.get("year").toString(), "bcm_fymembertree");
        DynamicObject period = QueryDimensionServiceHelper.getMemberMsgByNumber(modelId, param.get("period").toString(),
                "bcm_periodmembertree");
        FixedItem fixedItem = FixedItem.newOne(
                SimpleItem.newOne(modelId, MemberReader.findModelNumberById(modelId)),
                SimpleItem.newOne(scenario.getLong("id"), scenario.getString("number")),
                SimpleItem.newOne(year.getLong("id"), year.getString("number")),
                SimpleItem.newOne(period.getLong("id"), period.getString("number")),
                SimpleItem.newOne(org.getLong("id"), org.getString("number")));
        return fixedItem;
    }

    private MergeCondition getMergeCondition(Map<String, Object> param) {
        // The five required options must arrive as Integers for the int casts. The paper-adjust
        // and internal-elimination options are applied only when both keys are present; if just
        // one is sent, neither is set.
        MergeCondition condition = new MergeCondition();
        condition.setMergeCondition((int) param.get("mergeCondition"));
        condition.setEcRuleCondition((int) param.get("mergeRuleOnEC"));
        condition.setPcRuleCondition((int) param.get("mergeRuleOnPC"));
        condition.setInterCheckCondition((int) param.get("mergeInterCheck"));
        condition.setInvElimCondition((int) param.get("geninvelim"));
        if (param.get("commonPaperAdjustCondition") != null && param.get("intrElimCondition") != null) {
            condition.setCommonPaperAdjustCondition((int) param.get("commonPaperAdjustCondition"));
            condition.setIntrElimCondition((int) param.get("intrElimCondition"));
        }
        return condition;
    }

    /**
     * 获取进度条
     * 
     * @param param
     * @return
     */
    public Integer getMergeProgress(Map<String, Object> param) {
        // Returns the fstatus of the merge progress record for traceId, as given back by
        // mergeReport. The record must exist, since queryOne returns null for an unknown id and
        // the read then fails.
        long traceId = LongUtil.toLong(param.get("traceId"));
        QFilter qf4 = QFilter.of("id=?", traceId);
        DynamicObject dynamicObject =
                QueryServiceHelper.queryOne("bcm_mergeprogressentity", "fstatus", new QFilter[] {qf4});
        return dynamicObject.getInt("fstatus");
    }

    public List<DynamicMember> getDynamicOrStaticMembers(Map<String, Object> param) {
        // Lists static and dynamic member groups of every dimension of the model. Each row of
        // getStaticMemberList, called with the dimension id as text, becomes a DynamicMember
        // tagged with the dimension number.
        Object modelId = param.get("modelId");
        List<QFilter> qFilters = new ArrayList<>(2);
        qFilters.add(new QFilter("model_id", QCP.equals, modelId));
        DataSet dimData = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "bcm_dimension", "id,membermodel,number", qFilters.toArray(new QFilter[0]), "id asc");

        List<DynamicMember> result = new ArrayList<>();
        dimData.forEach(dimRow -> {
            String id = dimRow.get("id").toString();
            String number = dimRow.get("number").toString();
            DynamicObjectCollection rows = MulMemberF7Util.getStaticMemberList(id);
            rows.forEach(row -> {
                DynamicMember member = new DynamicMember();
                // The casts need the row to hold a Long id, an Integer scope and a Boolean isdyn.
                member.setId((Long) row.get("id"));
                member.setName(row.get("name").toString());
                member.setNumber(row.get("number").toString());
                member.setMemberScope((int) row.get("membscope"));
                member.setDynamic((boolean) row.get("isdyn"));
                member.setDimensionNumber(number);
                result.add(member);
            });
        });
        dimData.close();

        return result;

    }

    public List<Long> getMemberIdsByScopeValue(Map<String, Object> param) {
        // modelId, dimensionId and scope must be boxed Long, Long and Integer for these casts; the
        // member list for the scope comes straight from MemberListUtil.
        long modelId = (long) param.get("modelId");
        long dimensionId = (long) param.get("dimensionId");
        int scope = (int) param.get("scope");
        return MemberListUtil.getMemberList(modelId, dimensionId, scope);
    }

    public Map<String, ExcelApiOutput> saveRptAdjustOffset(Map<String, Object> param) {
        // Saves adjustment journals, one result per queryKey. An existing journal with the same
        // code is kept as is when its status is "0" and saveType is 0, replaced (head and data
        // deleted, then rebuilt) when status is "0" with any other saveType, and refused for any
        // other status. Each journal is handled on its own, so one failure does not stop the rest.
        Map<String, ExcelApiOutput> result = new HashMap<>();
        RequestContext ctx = RequestContext.get();
        long modelId = (long) param.get("modelId");
        Map<String, String> customDimMap =
                DimensionServiceHelper.getUserDefineDimensionNameAndMapByModel(modelId, false);
        // A JSON round trip through fastjson turns the untyped list of maps into typed
        // RptAdujstOffset objects.
        List<RptAdujstOffset> rptAdujstOffsets =
                JSON.parseObject(JSON.toJSONString(param.get("rptAdujstOffsets")),
                        new TypeReference<List<RptAdujstOffset>>() {
                        });
        for (RptAdujstOffset rptAdujstOffset : rptAdujstOffsets) {
            try {
                Map<String, String> commonDimMembers = rptAdujstOffset.getDimMembers();
                // The existing journal is looked up by code through the cache loader.
                DynamicObject adjustObj = BusinessDataServiceHelper.loadSingleFromCache("bcm_rptadjust",
                        new QFBuilder("Number", QCP.equals, rptAdujstOffset.getCode()).toArray());
                if (adjustObj != null) {
                    if (adjustObj.get("status").toString().equals("0")) {
                        if (rptAdujstOffset.getSaveType() == 0) {
                            ExcelApiOutput output = new ExcelApiOutput();
                            output.setSuccess(true);
                            result.put(rptAdujstOffset.getQueryKey(), output);
                            continue;
                        }
                        DeleteServiceHelper.delete("bcm_rptadjust",
                                new QFBuilder("id", QCP.equals, adjustObj.get("id")).toArray());
                        DeleteServiceHelper.delete("bcm_rptadjustdata",
                                new QFBuilder("adjust", QCP.equals, adjustObj.get("id")).toArray());
                    } else {
                        // A refusal is recorded only if the key has no result yet, so an earlier
                        // outcome for the same queryKey is kept.
                        if (!result.containsKey(rptAdujstOffset.getQueryKey())) {
                            ExcelApiOutput output = new ExcelApiOutput();
                            output.setSuccess(false);
                            output.setMessage(
                                    ResManager.loadKDString("非暂存或者保存状态，不允许修改", "ExcelSerivce_1",
                                            "fi-bcm-formplugin"));
                            result.put(rptAdujstOffset.getQueryKey(), output);
                        }
                        continue;
                    }
                }

                adjustObj = BusinessDataServiceHelper.newDynamicObject("bcm_rptadjust");
                adjustObj.set("Name", rptAdujstOffset.getName());
                adjustObj.set("model", modelId);
                // A new global id is set on every save, including a rebuild, so the data rows
                // below always point to the new head.
                adjustObj.set("id", GlobalIdUtil.genGlobalLongId());
                for (Map.Entry<String, String> entry : commonDimMembers.entrySet()) {
                    // Only the Year, Period, Scenario, Audittrail, Entity and Process keys are
                    // copied to the head; Entity fills both entity and belong-org, and Process
                    // takes the offset's context process, not the map value.
                    if (entry.getKey() != null && entry.getKey().equals("Year")) {
                        adjustObj.set("year", entry.getValue());
                    } else if (entry.getKey() != null && entry.getKey().equals("Period")) {
                        adjustObj.set("period", entry.getValue());
                    } else if (entry.getKey() != null && entry.getKey().equals("Scenario")) {
                        adjustObj.set("scenario", entry.getValue());
                    } else if (entry.getKey() != null && entry.getKey().equals("Audittrail")) {
                        adjustObj.set("audittrail", entry.getValue());
                    } else if (entry.getKey() != null && entry.getKey().equals("Entity")) {
                        adjustObj.set("entity", entry.getValue());
                        adjustObj.set("belongorg", entry.getValue());
                    } else if (entry.getKey() != null && entry.getKey().equals("Process"))
                        adjustObj.set("process", rptAdujstOffset.getCtxProc());
                }
                adjustObj.set("creator", ctx.getUid());
                adjustObj.set("createtime", new Date());
                adjustObj.set("spreadjson", null);
                adjustObj.set("data", null);
                adjustObj.set("iscontinuous", null);
                // A new journal always starts as a temporary save, with journaltype 1,
                // linkcreatetype 2, entrysource "0" and checkstatus 0.
                adjustObj.set("status", RptAdjustStatusEnum.TEMPSAVE.status());
                adjustObj.set("journaltype", 1);
                adjustObj.set("linkcreatetype", 2);
                adjustObj.set("balancetype", rptAdujstOffset.getBalanceCtrl());
                adjustObj.set("description", rptAdujstOffset.getDescription());
                adjustObj.set("extend", null);
                adjustObj.set("number", rptAdujstOffset.getCode());
                adjustObj.set("entrysource", "0");
                adjustObj.set("checkstatus", 0);
                adjustObj.set("multiplecurrency", "0");
                DynamicObject dot = BusinessDataServiceHelper.loadSingle("bcm_templatecatalog", "id",
                        new QFBuilder("Number", QCP.equals, rptAdujstOffset.getTemplateCode()).toArray());
                // An unknown template catalog code fails this journal; the loop moves on to the
                // next one.
                if (dot == null) {
                    ExcelApiOutput output = new ExcelApiOutput();
                    output.setSuccess(false);
                    output.setMessage(
                            ResManager.loadKDString("无效模板", "ExcelSerivce_2", "fi-bcm-formplugin"));
                    result.put(rptAdujstOffset.getQueryKey(), output);
                    continue;
                }
                adjustObj.set("templatecatalog", dot.get("Id"));
                adjustObj.set("bussnesstype",
                        AdjustBusinessTypeUtil.getBusinessTypeByProcess(rptAdujstOffset.getCtxProc()));
                // The head is saved first and saved again at the end once the dimension entries
                // are filled.
                BusinessDataWriter.save(adjustObj.getDynamicObjectType(), new Object[] {adjustObj});
                DeleteServiceHelper.delete("bcm_rptadjustdata",
                        new QFBuilder("adjust", QCP.equals, adjustObj.get("id")).toArray());
                List<DynamicObject> rows = new ArrayList<>(16);
                for (RptAdujstOffsetEntry adujstOffsetEntry : rptAdujstOffset.getEntrys()) {
                    DynamicObject newDy = BusinessDataServiceHelper.newDynamicObject("bcm_rptadjustdata");
                    newDy.set("adjust", adjustObj.get("id"));
                    // Entry dimension keys that name a user-defined dimension are stored in its
                    // mapped field; any other key is lower-cased in English locale and used as the
                    // field name, e.g. "Account" becomes "account".
                    for (Map.Entry<String, String> entry : adujstOffsetEntry.getDimMembers().entrySet()) {
                        if (customDimMap.containsKey(entry.getKey())) {
                            newDy.set(customDimMap.get(entry.getKey()), entry.getValue());
                        } else {
                            newDy.set(entry.getKey().toLowerCase(Locale.ENGLISH), entry.getValue());
                        }
                    }
                    // Direction 1 is a debit with positive sum; any other direction is a credit
                    // with negated sum, e.g. value "100" gives debit 100 and sum 100, or credit
                    // 100 and sum -100. Long.valueOf needs whole numbers, so "100.5" throws and
                    // the journal is reported as failed.
                    if (adujstOffsetEntry.getDirection() == 1) {
                        newDy.set("summoney", Long.valueOf(adujstOffsetEntry.getValue()));
                        newDy.set("debit", Long.valueOf(adujstOffsetEntry.getValue()));
                    } else {
                        newDy.set("credit", Long.valueOf(adujstOffsetEntry.getValue()));
                        newDy.set("summoney", 0 - Long.valueOf(adujstOffsetEntry.getValue()));
                    }

                    // Scenario, Process, Year and Period are copied from the journal head onto
                    // every row; Entity goes to merge only when the head has one.
                    newDy.set("scenario", rptAdujstOffset.getDimMembers().get("Scenario"));
                    newDy.set("process", rptAdujstOffset.getDimMembers().get("Process"));
                    newDy.set("year", rptAdujstOffset.getDimMembers().get("Year"));
                    newDy.set("period", rptAdujstOffset.getDimMembers().get("Period"));
                    if (rptAdujstOffset.getDimMembers().containsKey("Entity")) {
                        newDy.set("merge", rptAdujstOffset.getDimMembers().get("Entity"));
                    }
                    newDy.set("model", modelId);
                    newDy.set("differ", 0D);
                    newDy.set("entrySource", 3);
                    newDy.set("ischanged", 1);
                    newDy.set("isdefaultcurrency", 1);
                    newDy.set("description", adujstOffsetEntry.getDescription());
                    rows.add(newDy);
                }

                DynamicObjectCollection commembentry = adjustObj.getDynamicObjectCollection("commembentry");
                int seq = 1;
                DynamicObjectType type = commembentry.getDynamicObjectType();
                // Each common dimension except entity becomes an entry holding the dimension id
                // and the member id, numbered from 1; the member value must be numeric text for
                // parseLong.
                for (Map.Entry<String, String> entry : commonDimMembers.entrySet()) {
                    if (DimTypesEnum.ENTITY.getNumber().equals(entry.getKey())) {
                        continue;
                    }
                    commembentry.add(getCommonDimDynamicObject(type,
                            Long.valueOf(DimensionServiceHelper.getIdByNum("bcm_dimension", modelId, entry.getKey())),
                            Long.valueOf(Long.parseLong(entry.getValue())), seq++));
                }
                DynamicObjectCollection spreadmembentry = adjustObj.getDynamicObjectCollection("spreadmembentry");
                type = spreadmembentry.getDynamicObjectType();
                seq = 1;
                // Spread dimensions are taken from the first entry's dimension keys, with no
                // member set; a journal with no entries throws here and is reported as failed.
                for (Map.Entry<String, String> entry : rptAdujstOffset.getEntrys().get(0).getDimMembers().entrySet()) {
                    spreadmembentry.add(getSpreadDimDynamicObject(type,
                            Long.valueOf(DimensionServiceHelper.getIdByNum("bcm_dimension", modelId, entry.getKey())),
                            null, seq++));
                }

                BusinessDataWriter.save(adjustObj.getDynamicObjectType(), new Object[] {adjustObj});
                if (rows.size() > 0) {
                    // All rows are saved in one call using the first row's type; nothing is
                    // written when there are no entries.
                    BusinessDataWriter.save(rows.get(0).getDynamicObjectType(), rows.toArray());
                }

            } catch (Exception e) {
                // Any exception ends only this journal, recording its message under the queryKey.
                result.put(rptAdujstOffset.getQueryKey(), new ExcelApiOutput(false, e.getMessage()));
                continue;
            }

            // A later journal with the same queryKey replaces the result stored for it.
            result.put(rptAdujstOffset.getQueryKey(), new ExcelApiOutput(true));
        }

        String action = ResManager.loadKDString("KdcJournalSave公式提交数据", "ExcelSerivce_5",
                "fi-bcm-formplugin");
        // One log description per result key, success or failure, all written in one batch.
        List<String> opDescriotions = new ArrayList<String>(result.size());
        for (Map.Entry<String, ExcelApiOutput> entry : result.entrySet()) {
            if (entry.getValue().isSuccess()) {
                opDescriotions.add(entry.getKey() + action + ResultStatusEnum.SUCCESS.getName());

            } else {
                opDescriotions.add(entry.getKey() + action + ResultStatusEnum.FAIL.getName());

            }

        }
        ExcelActionHelper.batchWriteOperationLog(action, opDescriotions, modelId, "");
        return result;
    }

    public Map<String, DynamicObjectCollection> getDocumentFileEntity(long modelId) {
        // Returns whatever DocumentFileEntityService gives for the model, keyed as that service
        // keys it.
        return DocumentFileEntityService.getDocumentFileEntity(modelId);
    }

    private static DynamicObject getCommonDimDynamicObject(DynamicObjectType objType, Long dimid, Long membid,
            int seq) {
        // Builds one common-dimension entry row of the journal head with the dimension id, member
        // id and sequence number.
        DynamicObject dynaObj = new DynamicObject(objType);
        dynaObj.set("comdimension", dimid);
        dynaObj.set("commembid", membid);
        dynaObj.set("seq", seq);
        return dynaObj;
    }

    private static DynamicObject getSpreadDimDynamicObject(DynamicObjectType objType, Long dimid, Long membid,
            int seq) {
        // Builds one spread-dimension entry row; saveRptAdjustOffset passes null for the member
        // id.
        DynamicObject dynaObj = new DynamicObject(objType);
        dynaObj.set("spreaddimension", dimid);
        dynaObj.set("spreadmembid", membid);
        dynaObj.set("seq", seq);
        return dynaObj;
    }

    public List<EnumValue> getEnumValueByModelId(Map<String, Object> param) {
        // Returns every enum value of the model, newest id first, with dimension, enum item, data
        // type, name and value copied from each row.
        List<QFilter> qFilters = new ArrayList<>(2);
        qFilters.add(new QFilter("model_id", QCP.equals, param.get("modelId")));
        DynamicObject[] enumValueData = BusinessDataServiceHelper.load("bcm_enumvalue",
                "id,dimension_id,enumitemid,datatype,name,enumvalue",
                qFilters.toArray(new QFilter[0]), "id desc");
        List<EnumValue> enumValues = new ArrayList<EnumValue>(enumValueData.length);
        for (DynamicObject valueRow : enumValueData) {
            EnumValue enumValue = new EnumValue();
            enumValue.setId(valueRow.getLong("id"));
            enumValue.setDimensionId(valueRow.getLong("dimension_id"));
            enumValue.setEnumItemId(valueRow.getLong("enumitemid"));
            enumValue.setDataType(valueRow.getInt("datatype"));
            enumValue.setName(valueRow.getString("name"));
            enumValue.setValue(valueRow.getString("enumvalue"));
            enumValues.add(enumValue);
        }
        return enumValues;
    }

    /**
     * 判断当前登陆用户及产品版本信息
     */
    public LicenseCheckResult checkLicense() {
        // Returns a positive result at once unless the product version's major number is at least
        // 4, e.g. "4.0.1" checks and "3.9" does not. Otherwise the user must be in the licence
        // group and, only if that passes, the module licence is checked.
        Long groupId = 401L;
        String appId = "2/FPWJAAAGX=";
        Long userId = Long.parseLong(RequestContext.get().getUserId());
        LicenseCheckResult result = new LicenseCheckResult(true, "");
        String licenseVersion = LicenseServiceHelper.getProductVersion();
        if (Integer.parseInt(licenseVersion.split("\\.")[0]) >= 4) {
            result = LicenseServiceHelper.checkUserInGroup(userId, groupId);
            if (result.getHasLicense()) {
                result = LicenseServiceHelper.checkLicenseModules(appId);
            }
        }
        return result;
    }

    public LicenseCheckResult checkLicense(String appId) {
        // Same group and common module checks as checkLicense(); if both pass, one more module
        // check runs for a CM or RPT appId, and any other appId stops after the common check.
        Long groupId = 401L;
        String epmAppId = "2/FPWJAAAGX=";
        String cmAppId = "11H66HLOX4IC";
        String rptAppId = "L/B5N23NCFS";
        Long userId = Long.parseLong(RequestContext.get().getUserId());
        LicenseCheckResult result = new LicenseCheckResult(true, "");
        String licenseVersion = LicenseServiceHelper.getProductVersion();
        if (Integer.parseInt(licenseVersion.split("\\.")[0]) >= 4) {
            result = LicenseServiceHelper.checkUserInGroup(userId, groupId);
            if (result.getHasLicense()) {
                result = LicenseServiceHelper.checkLicenseModules(epmAppId);
                if (result.getHasLicense()) {
                    if (ApplicationTypeEnum.CM.getOIndex().equals(appId)) {
                        result = LicenseServiceHelper.checkLicenseModules(cmAppId);
                    } else if (ApplicationTypeEnum.RPT.getOIndex().equals(appId)) {
                        result = LicenseServiceHelper.checkLicenseModules(rptAppId);
                    }
                }
            }
        }
        return result;
    }

    /**
     * 获取EPM权限信息
     * 
     * @param param
     * @return
     */
    public Map<String, Integer> getEPMPermMap(Map<String, Object> param) {
        // Returns 1 for every non-empty permission item when the caller has root permission on the
        // model, and otherwise the platform's permission check result per item. modelId must be a
        // boxed Long; appId defaults to "cm" when absent.
        long modelId = (long) param.get("modelId");
        String appId;
        if (param.containsKey("appId")) {
            appId = param.get("appId").toString();
        } else {
            appId = "cm";
        }
        List<String> permItems = (List<String>) param.get("permItems");
        Map<String, Integer> result = new HashMap<>(4);
        permItems.forEach(item -> {
            // Empty item names are skipped and get no entry in the result.
            if (StringUtils.isNotEmpty(item)) {
                String userId = RequestContext.get().getUserId();
                if (MemberPermHelper.ifUserHasRootPermByModel(LongUtil.toLong(userId), String.valueOf(modelId))) {
                    result.put(item, 1);
                } else {
                    // 非模型管理员按权限项校验
                    result.put(item, PermissionServiceHelper.checkPermission(LongUtil.toLong(userId), "bcm_model", modelId,
                            appId, "bcm_epmclient_info", item));
                }
            }
        });
        return result;
    }

    public String getVersion() {
        List<Version> versions = VersionService.getVersionInfos();
        Version versionInfo = versions.stream().filter(x -> Objects.equals(x.getProductNumber(), "constellation_scmc"))
                .findAny().orElse(null);
        if (null != versionInfo) {
            return versionInfo.getVersion();
        }
        return "0.0.000.0";
    }

    /**
     * 获取组织对应币别
     * 
     * @param param
     * @return
     */
    public Map<String, String> getOrgCurrency(Map<String, Object> param) {
        // Returns the currency number of each organisation entry, keyed by its queryKey. An entry
        // with an empty Year or Period gets the entity's default currency; others get the currency
        // in force for that year and period. Year and Period must be present, as equals is called
        // on them.
        Map<String, String> result = new HashMap<>();
        long modelId = (long) param.get("modelId");
        List<Map<String, String>> orgEntrys = (List<Map<String, String>>) param.get("orgEntrys");
        for (Map<String, String> orgEntry : orgEntrys) {
            String orgNumber = orgEntry.get("Entity");
            // 时间为空 取实体默认币别
            if (orgEntry.get("Year").equals("")
                    || orgEntry.get("Period").equals("")) {
                QFilter[] filters = new QFilter[] {
                        new QFilter("model", QCP.equals, modelId),
                        new QFilter("number", QCP.equals, orgNumber)};
                // Only currency.number is selected, so getString(0) reads that value and looks up
                // the currency member by it.
                DynamicObject org = QueryServiceHelper.queryOne("bcm_entitymembertree", "currency.number",
                        filters);
                // A single unknown entity makes the whole call return null, dropping results
                // already gathered for earlier entries.
                if (org == null) {
                    return null;
                }
                // 获取币别
                QFilter[] filters2 = new QFilter[] {
                        new QFilter("model", QCP.equals, modelId),
                        new QFilter("number", QCP.equals, org.getString(0))};
                DynamicObject orgCurrency = QueryServiceHelper.queryOne("bcm_currencymembertree",
                        "id,number,name",
                        filters2);
                // When the currency member is not found the entry is left out of the result rather
                // than failing.
                if (orgCurrency != null) {
                    result.put(orgEntry.get("queryKey"), orgCurrency.get("number").toString());
                }
            } else {
                QFilter qf = new QFilter("number", QCP.equals, orgNumber);
                QFilter modelQf = new QFilter("model", QCP.equals, modelId);
                DynamicObject orgCurrency = OrgCurrencyServiceHelper.getOrgCurrency(new QFilter[] {qf, modelQf}, modelId,
                        orgEntry.get("Year"), orgEntry.get("Period"));
                if (orgCurrency != null) {
                    result.put(orgEntry.get("queryKey"), orgCurrency.get("currency.number").toString());
                }
            }
        }
        return result;
    }
    // 获取最新版本
    public DynamicObject getEpmClientLatest() {
        // Picks the newest client release by numeric version. The query orders by the stored
        // version text, so the loop compares each row's dot-separated numbers after upper-casing
        // and removing "V", with missing parts counted as 0, e.g. V1.9 vs V1.10 compares 9 < 10
        // and picks V1.10. Returns null when no release exists.
        String selectFields = "version,remark,attach.fbasedataid.url url";
        DynamicObjectCollection dimData =
                QueryServiceHelper.query("bcm_epmclient_info", selectFields, null, "version desc");
        if (dimData.size() == 0) {
            return null;
        }
        DynamicObject latest = dimData.get(0);
        String[] current = latest.getString("version").toUpperCase().replace("V", "").split("\\.");
        for (DynamicObject dimRow : dimData) {
            String[] versionStrs = dimRow.getString("version").toUpperCase().replace("V", "").split("\\.");
            int maxLength = Math.max(current.length, versionStrs.length);
            // The first differing part decides: a higher candidate part replaces the current best,
            // a lower one ends the comparison; equal parts move on. Parts that are not whole
            // numbers throw.
            for (int i = 0; i < maxLength; i++) {
                int currentVal = i < current.length ? Integer.parseInt(current[i]) : 0;
                int versionVal = i < versionStrs.length ? Integer.parseInt(versionStrs[i]) : 0;
                if (currentVal < versionVal) {
                    latest = dimRow;
                    current = versionStrs;
                    break;
                } else if (currentVal == versionVal) {
                    continue;
                } else {
                    break;
                }
            }
        }
        return latest;
    }

    public DynamicObjectCollection getEpmClientList() {
        // Returns all client releases with version, remark and attachment url, ordered by the
        // stored version text.
        String selectFields = "version,remark,attach.fbasedataid.url url";
        return QueryServiceHelper.query("bcm_epmclient_info", selectFields, null, "version desc");
    }

    public byte[] downloadFile(Map<String, Object> param) {
        // Returns the bytes of an attachment-service file, or null. Paths with a ".." segment and
        // paths that do not exist return null before anything is read or logged.
        String remoteFilePath = param.get("remoteFilePath").toString();
        // 从附件服务器下载文件
        FileService fs = FileServiceFactory.getAttachmentFileService();

        ByteArrayOutputStream output = new ByteArrayOutputStream();
        long tick = System.currentTimeMillis();
        if (hasParentSegment(remoteFilePath) || !fs.exists(remoteFilePath)) {
            return null;
        }
        // The file is copied in 1 KB chunks into memory; the stream closes automatically with
        // try-with-resources.
        try (BufferedInputStream inStream = new BufferedInputStream(fs.getInputStream(remoteFilePath))) {
            byte[] buf = new byte[1024];

            int numBytesRead = 0;
            while ((numBytesRead = inStream.read(buf)) != -1) {
                output.write(buf, 0, numBytesRead);
            }

            return output.toByteArray();
        } catch (IOException e) {
            log.error("download_file failed on URL: " + remoteFilePath, e);
        } finally {
            // The elapsed time in milliseconds is logged for every read that was started, whether
            // or not it succeeded.
            log.info(String.format("download_file with targetURL: %s, cost: %s", remoteFilePath,
                    (System.currentTimeMillis() - tick)));

            if (output.size() == 0) {
                try {
                    output.close();
                } catch (IOException e) {
                    log.error("download_file failed on URL: " + remoteFilePath, e);
                }
            }
        }
        return null;
    }

    private static boolean hasParentSegment(String path) {
        // Splits on both slash and backslash and trims each segment, so "a/ ../b" is caught while
        // "a/..b" is not.
        for (String segment : path.split("[/\\\\]")) {
            if ("..".equals(segment.trim())) {
                return true;
            }
        }
        return false;
    }

    public String getCellLockMsg(Map<String, Object> param) {
        // Builds the same status query as getCellStatus, with cells keyed by cross-dimension
        // members joined with "|", but without ReportId or the merge flag; StatusCode must be an
        // Integer and selects the lock message returned.
        QueryStatusCommandInfo comm = new QueryStatusCommandInfo(param.get("Cubecatalog").toString());
        Map<String, String> fixedDimensions = (Map<String, String>) param.get("FixedDimensions");
        for (Map.Entry<String, String> entry : fixedDimensions.entrySet()) {
            comm.addFixDimension(entry.getKey(), entry.getValue());
        }
        if (param.containsKey("TemplateId")) {
            comm.setTemplateId(LongUtil.toLong(param.get("TemplateId")));
        }

        List<String> crossDimensions = (List<String>) param.get("CrossDimensions");
        comm.setCrossDimensions(crossDimensions);
        List<List<String>> cells = (List<List<String>>) param.get("Cells");

        for (List<String> cell : cells) {
            comm.addCrossMembers(cell);
        }
        if (param.containsKey("QueryTypes")) {
            comm.setBizStatusQueryTypes((List<String>) param.get("QueryTypes"));
        } else {
            comm.setBizStatusQueryTypes(ExcelFlowControlTypes.types);
        }
        comm.setKeyPacker(membs -> {
            List<String> list = new ArrayList<>();
            comm.getCrossDimensions().forEach(dim -> {
                list.add(membs.get(dim));
            });
            return String.join("|", list);
        });
        BizStatusContext ct = new BizStatusContext(comm);
        int code = (int) param.get("StatusCode");
        return BizStatusServer.getLockMsg(ct, code);
    }

    // 获取科目值
    public Map<String, Object> getAcct(Map<String, Object> param) {
        // Reads a ledger value through the ACCT formula. The period number becomes a two-digit M_M
        // member for the context, e.g. 3 gives "M_M03", and the year gets an FY prefix, while the
        // formula itself takes the raw year and period. The model in the context is empty.
        String year = param.get("yearNumber").toString();
        Integer period = Integer.parseInt(param.get("periodNumber").toString());
        String entity = param.get("entityNumber").toString();
        String currency = param.get("currencyNumber").toString();
        String accounBookType = param.get("accounBookType").toString();
        String account = param.get("account").toString();
        String valType = param.get("valType").toString();
        String reclassification = "";
        if (param.containsKey("reclassification")) {

            reclassification = param.get("reclassification").toString();
        }
        String periodNumber = "M_M" + String.format("%02d", period);
        Map<String, Object> result = new HashMap<String, Object>(4);
        CalContext calContext = new CalContext("", entity, "FY" + year, periodNumber, "", currency);
        CalculateService calculateService = new CalculateService(calContext);
        Object val;
        // Without reclassification the formula has seven arguments; with it, eight, or nine when a
        // non-empty accountOffset is also given.
        if (StringUtil.isEmptyString(reclassification)) {
            val = calculateService.singleCalculate(
                    "ACCT(\"" + entity + "\",\"" + accounBookType + "\",\"" + account + "\",\"" + valType
                            + "\",\"" + year + "\",\"" + period + "\",\"" + currency + "\")");
        } else {
            if (param.containsKey("accountOffset")
                    && !StringUtil.isEmptyString(param.get("accountOffset").toString())) {
                val = calculateService.singleCalculate(
                        "ACCT(\"" + entity + "\",\"" + accounBookType + "\",\"" + account + "\",\"" + valType
                                + "\",\"" + year + "\",\"" + period + "\",\"" + currency + "\",\"" + reclassification
                                + "\",\"" + param.get("accountOffset").toString() + "\")");
            } else {
                val = calculateService.singleCalculate(
                        "ACCT(\"" + entity + "\",\"" + accounBookType + "\",\"" + account + "\",\"" + valType
                                + "\",\"" + year + "\",\"" + period + "\",\"" + currency + "\",\"" + reclassification
                                + "\")");
            }
        }
        // The result map has one key: "false" with the error message when evaluation returns an
        // Exception, otherwise "true" with the value.
        if (val instanceof Exception) {
            result.put("false", ((Exception) val).getMessage());
        } else {
            result.put("true", val);
        }
        return result;
    }

    public Map<String, Object> getAcctcf(Map<String, Object> param) {
        // Same as getAcct with the ACCTCF formula and no reclassification; the fifth and sixth
        // formula arguments are fixed "0" values, while the context still uses the given year and
        // period.
        String year = param.get("yearNumber").toString();
        Integer period = Integer.parseInt(param.get("periodNumber").toString());
        String entity = param.get("entityNumber").toString();
        String currency = param.get("currencyNumber").toString();
        String accounBookType = param.get("accounBookType").toString();
        String account = param.get("account").toString();
        String valType = param.get("valType").toString();

        String periodNumber = "M_M" + String.format("%02d", period);
        Map<String, Object> result = new HashMap<String, Object>(4);
        CalContext calContext = new CalContext("", entity, "FY" + year, periodNumber, "", currency);
        CalculateService calculateService = new CalculateService(calContext);
        Object val = calculateService.singleCalculate("ACCTCF(\"" + entity + "\",\"" + accounBookType + "\",\""
                + account + "\",\"" + valType + "\",\"" + "0" + "\",\"" + "0" + "\",\"" + currency + "\")");
        if (val instanceof Exception) {
            result.put("false", ((Exception) val).getMessage());
        } else {
            result.put("true", val);
        }
        return result;
    }

    /**
     * 获取维度属性
     * 
     * @param param
     * @return
     */
    public List<DimMetaField> getDimProperties(Map<String, Object> param) {
        // A new dimension-manager action is built per call from param; the two member-data methods
        // below do the same.
        return new ExcelDimensionManagerAction(param).getDimProperties();
    }

    /**
     * 获取维度成员
     * 
     * @param param
     * @return
     */
    public List<Map<String, Object>> getMemberDataByField(Map<String, Object> param) {
        return new ExcelDimensionManagerAction(param).getMemberDataByField();
    }

    public List<Map<String, Object>> getMemberDataByFieldLazy(Map<String, Object> param) {
        return new ExcelDimensionManagerAction(param).getMemberDataByFieldLazy();
    }

    /**
     * 获取数据报错信息
     * 
     * @param param
     * @return
     */
    public List<CalculateMessage> getCalculateMessages(Map<String, Object> param) {
        // Returns data-collection error logs for one organisation, template, year, period and
        // scene. Every log row must have an organisation, template, template catalog and
        // collector, since these are read without null checks.
        long modelId = LongUtil.toLong(param.get("modelId"));
        long yearId = LongUtil.toLong(param.get("yearId"));
        long periodId = LongUtil.toLong(param.get("periodId"));
        long scenarioId = LongUtil.toLong(param.get("scenarioId"));
        long entityId = LongUtil.toLong(param.get("entityId"));
        long templateId = LongUtil.toLong(param.get("templateId"));

        List<QFilter> qFilters = new ArrayList<>(10);
        qFilters.add(new QFilter("model_id", QCP.equals, modelId));
        qFilters.add(new QFilter("fy_id", QCP.equals, yearId));
        qFilters.add(new QFilter("period_id", QCP.equals, periodId));
        qFilters.add(new QFilter("scenario_id", QCP.equals, scenarioId));
        qFilters.add(new QFilter("template_id", QCP.equals, templateId));
        qFilters.add(new QFilter("org_id", QCP.equals, entityId));

        DynamicObject[] memberData = BusinessDataServiceHelper.load("bcm_datacollectlog",
                "org,template,dims,datafrom,error,collector,collecttime",
                qFilters.toArray(new QFilter[0]));
        List<CalculateMessage> result = new ArrayList<CalculateMessage>(memberData.length);
        for (DynamicObject dyObj : memberData) {
            CalculateMessage message = new CalculateMessage();
            // 获取组织维度
            message.setEntityName(dyObj.getDynamicObject("org").getString("name"));
            // 获取模版
            message.setTemplateName(dyObj.getDynamicObject("template").getString("name"));
            message.setTemplateCode(dyObj.getDynamicObject("template").getString("Number"));
            // 获取报表分类
            message.setTemplateClassify(
                    dyObj.getDynamicObject("template").getDynamicObject("templatecatalog").getString("name"));
            // 单元格位置
            message.setCellPostion(dyObj.getString("dims"));
            // 错误信息
            message.setFailedMessage(dyObj.getString("error"));
            // 公式
            message.setFormula(dyObj.getString("datafrom"));
            // 执行时间
            message.setExcuteTime(dyObj.getString("collecttime"));
            // 执行人
            message.setExcuteUser(dyObj.getDynamicObject("collector").getString("name"));
            result.add(message);
        }
        return result;
    }

    /**
     * 批量获取数据报错信息
     * 
     * @param param
     * @return
     */
    public List<CalculateMessage> getCalculateMessagesBatch(Map<String, Object> param) {
        // Like getCalculateMessages but for every organisation and template of the model, year,
        // period and scene; missing organisation, template, catalog or collector leave those
        // fields unset instead of failing.
        long modelId = LongUtil.toLong(param.get("modelId"));
        long yearId = LongUtil.toLong(param.get("yearId"));
        long periodId = LongUtil.toLong(param.get("periodId"));
        long scenarioId = LongUtil.toLong(param.get("scenarioId"));

        QFBuilder builder = new QFBuilder();
        builder.add(new QFilter("model_id", QCP.equals, modelId));
        builder.add(new QFilter("fy_id", QCP.equals, yearId));
        builder.add(new QFilter("period_id", QCP.equals, periodId));
        builder.add(new QFilter("scenario_id", QCP.equals, scenarioId));

        DynamicObject[] memberData = BusinessDataServiceHelper.load("bcm_datacollectlog",
                "org,template,dims,datafrom,error,collector,collecttime",
                builder.toArray());
        List<CalculateMessage> result = new ArrayList<CalculateMessage>(memberData.length);
        for (DynamicObject dyObj : memberData) {
            CalculateMessage message = new CalculateMessage();
            // 获取组织维度
            DynamicObject org = dyObj.getDynamicObject("org");
            if (null != org) {
                message.setEntityName(org.getString("name"));
            }
            // 获取模版
            DynamicObject template = dyObj.getDynamicObject("template");
            if (null != template) {
                message.setTemplateName(template.getString("name"));
                message.setTemplateCode(template.getString("Number"));
                DynamicObject templatecatalog = template.getDynamicObject("templatecatalog");
                if (null != templatecatalog) {
                    message.setTemplateClassify(templatecatalog.getString("name"));
                }
            }
            // 单元格位置
            message.setCellPostion(dyObj.getString("dims"));
            // 错误信息
            message.setFailedMessage(dyObj.getString("error"));
            // 公式
            message.setFormula(dyObj.getString("datafrom"));
            // 执行时间
            message.setExcuteTime(dyObj.getString("collecttime"));
            // 执行人
            DynamicObject collector = dyObj.getDynamicObject("collector");
            if (collector != null) {
                message.setExcuteUser(collector.getString("name"));
            }

            result.add(message);
        }
        return result;
    }

    public List<DataCollectTemplate> getFormulaDataCollectTemplate(Map<String, Object> param) {
        // A new formula-collection action is built per call; the batch run and status calls below
        // use their own new instances.
        return new ExcelFormulaDataCollectAction(param).getDataCollectTemplate();
    }

    public ExcelApiOutput batchExcuteFormulaDataCollect(Map<String, Object> param) {
        return new ExcelFormulaDataCollectAction(param).batchExcuteDataCollect();
    }

    public Map<String, Integer> getFormulaDataCollectStatus(Map<String, Object> param) {
        return new ExcelFormulaDataCollectAction(param).getTemplateExcuteStatus();
    }

    public boolean getModelTemplateIsSorted(Map<String, Object> param) {
        // Returns true when at least one collection-order row exists in the model for any group
        // that the given templates belong to; the templates' own order is not compared.
        long modelId = LongUtil.toLong(param.get("modelId"));
        List<Long> templates = (List<Long>) param.get("templates");

        QFilter modelQFilter = new QFilter("model", QCP.equals, modelId);
        QFilter idQFilters = new QFilter("id", QCP.in, templates);
        String selectFields = "id,group";
        DynamicObjectCollection groupQueryResult =
                QueryServiceHelper.query("bcm_templateentity", selectFields, new QFilter[] {modelQFilter, idQFilters},
                        null);
        Set<Long> groupIds = Sets.newHashSet();
        groupQueryResult.forEach(c -> {
            Long groupId = c.getLong("group");
            groupIds.add(groupId);
        });
        QFilter groupQFilter = new QFilter("group", QCP.in, groupIds);
        DynamicObjectCollection queryResult =
                QueryServiceHelper.query("bcm_datacollectorder", "id,setorder",
                        new QFilter[] {modelQFilter, groupQFilter}, null);

        return queryResult.size() > 0;

    }

    public ExcelApiOutput saveTemplatePageDimension(Map<String, Object> param) {
        return new ExcelFormulaDataCollectAction(param).savePageDimension();
    }

    public List<ISSchemesData> getISSchemes(Map<String, Object> param) {
        return new ExcelDataIntegrationAction(param).getISSchemes();
    }

    public ExcelApiOutput collectISSchemeData(Map<String, Object> param) {
        // Each data-integration call builds a new action from the given map.
        return new ExcelDataIntegrationAction(param).collectISSchemeData();
    }

    public List<ISSchemesResult> getDataCollectResult(Map<String, Object> params) {
        return new ExcelDataIntegrationAction(params).getDataCollectResult();
    }


    public List<LinkQueryParam> getGlPageParamByFormulas(Map<String, Object> params) {

        // Builds link-query page parameters for formulas. The common fy and period values are
        // normalised to ints and, with modelId when present, written back into CommParam, which
        // changes the caller's map. Formulas are grouped by the text before their first "(", so
        // ACCT(...) lines share one call.
        Map<String, Object> commonParam = (Map<String, Object>) params.get("CommParam");
        List<String> formulas = (List<String>) params.get("Formulas");
        IntExpr year =
                FormulaAnalyze.setFYOrPeriodDefaultValue(commonParam.get("fy").toString());
        IntExpr period = FormulaAnalyze
                .setFYOrPeriodDefaultValue(commonParam.get("period").toString());
        commonParam.put("fy", year.getValue().intValue());
        commonParam.put("period", period.getValue().intValue());
        if (params.containsKey("modelId")) {
            commonParam.put("model", LongUtil.toLong(params.get("modelId")));
        }
        Map<String, List<String>> formulaGroup = new HashMap<>();
        for (String formula : formulas) {
            // A formula made only of "(" characters splits into no parts and is skipped; any other
            // formula gives at least one part.
            String[] strs = formula.split("\\(");
            if (strs.length > 0) {
                String type = strs[0];
                if (!formulaGroup.containsKey(type)) {
                    formulaGroup.put(type, new ArrayList<String>());
                }
                formulaGroup.get(type).add(formula);
            }
        }
        List<LinkQueryParam> result = new ArrayList<>();
        formulaGroup.forEach((k, v) -> {
            List<?> parameters = LinkFormulaUtil.getLinkPageParam(k, v, commonParam);
            parameters.forEach(p -> {
                // Only FormShowParameter results become LinkQueryParam entries; the form id and
                // the reportQueryParam custom parameter are copied.
                if (p instanceof FormShowParameter) {
                    LinkQueryParam paramLink = new LinkQueryParam();
                    paramLink.setFormId(((FormShowParameter) p).getFormId());
                    paramLink.setReportQueryParam(
                            (String) ((FormShowParameter) p).getCustomParam("reportQueryParam"));
                    result.add(paramLink);
                }
            });
        });
        return result;

    }

    public List<Map<String, Object>> getDataTraceChilds(Map<String, Object> params) {
        // Every entry except the five control keys, matched case-insensitively, is passed on as a
        // dimension member. unfoldAllRow and isContainSon must be present, and
        // BooleanUtils.toBoolean also treats text such as "yes" or "on" as true.
        long modelId = LongUtil.toLong(params.get("modelId"));
        String clickDimNumber = params.get("selectField").toString();
        Object fMoney = params.get("fMoney");
        boolean unfoldAllRow = BooleanUtils.toBoolean(params.get("unfoldAllRow").toString());
        boolean isContainSon = BooleanUtils.toBoolean(params.get("isContainSon").toString());
        Map<String, Object> memberMap = new HashMap<String, Object>(16);
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            if ("modelId".equalsIgnoreCase(entry.getKey()) || "isContainSon".equalsIgnoreCase(entry.getKey())
                    || "fMoney".equalsIgnoreCase(entry.getKey()) || "unfoldAllRow".equalsIgnoreCase(entry.getKey())
                    || "selectField".equalsIgnoreCase(entry.getKey())) {
                continue;
            }
            memberMap.put(entry.getKey(), entry.getValue());
        }
        return new DataTraceApiHelper().getDataTraceChilds(modelId, clickDimNumber, memberMap, fMoney, isContainSon,
                unfoldAllRow);
    }


    public ExcelApiOutput getLinkData(Map<String, Object> params) {
        // Looks up the data trace for one cell. Every entry except modelId is a dimension member
        // and must have a non-null value; the cell must be made only of leaf members, or a message
        // is returned instead of a trace.
        long modelId = LongUtil.toLong(params.get("modelId").toString());
        String modelNumber = MemberReader.findModelNumberById(modelId);
        Map<String, String> memberMap = new HashMap<String, String>(16);
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            if ("modelId".equalsIgnoreCase(entry.getKey())) {
                continue;
            }
            memberMap.put(entry.getKey(), entry.getValue().toString());
        }
        if (!MemberReader.isAllLeaf4DataTrace(modelNumber, memberMap)) {
            return new ExcelApiOutput(false, ResManager.loadKDString("只有明细维度组合对应数据支持联查。",
                    "DataTracePlugin_16", "fi-bcm-formplugin"));
        }
        DataTrace2FromService service = new DataTrace2FromService(modelId);
        DataTraceFrom dtf = service.queryDataTraceFrom(memberMap);
        // A found trace is returned with its number, info and source list; when none exists the
        // call fails with a message.
        if (dtf != null) {
            DataTraceResult result = new DataTraceResult();
            result.setTraceNum(dtf.getM());
            result.setTractInfo(dtf.getD());
            result.setDataTraceFromList(dtf.getDf());
            return new ExcelApiOutput(result);
        }
        return new ExcelApiOutput(false, ResManager.loadKDString("当前数据不存在追溯信息。",
                "DataTracePlugin_17", "fi-bcm-formplugin"));
    }



    /**
     * 获取带分类的模板列表
     * 
     * @return
     */
    public List<TemplateCatalog> getTemplateWithCatalog(Map<String, Object> params) {
        // The template, year-carry, version and status calls below each hand param straight to an
        // action.
        return new ExcelTemplateAction(params).getTemplateWithCatalog();
    }

    /**
     * 获取年度结转模板
     * 
     * @return
     */
    public List<YearCarryTemplate> getYearCarryDataCollectTemplate(Map<String, Object> param) {
        return new ExcelYearCarryAction(param).getYearCarryDataCollectTemplate();
    }

    /**
     * 执行年度结转采集
     * 
     * @return
     */
    public ExcelApiOutput getYearCarryPerformDataCollect(Map<String, Object> param) {
        return new ExcelYearCarryAction(param).yearCarryPerform();
    }

    /**
     * 年度结转确认
     * 
     * @return
     */
    public ExcelApiOutput yearCarryConfirmOperation(Map<String, Object> param) {
        return new ExcelYearCarryAction(param).yearCarryConfirmOperation();
    }

    public EpmClientVersion getEpmClientPackageInfoByVersion(Map<String, Object> param) {
        return ExcelVersionAction.getEpmClientPackageInfoByVersion(param);
    }

    public Map<Long, Integer> getReportGjStatus(Map<String, Object> param) {
        return new ExcelTemplateAction(param).getReportGjStatus();

    }


    public List<OrgBizChangeRecord> downloadEntityBizChangeRecord(Map<String, Object> param) {
        // Returns organisation business-change records of the model from a joined SQL query with
        // the model id bound as a parameter. Change types come from the model and from preset
        // defaults (model 0); rows whose change type is unknown are skipped.
        Long modelId = LongUtil.toLong(param.get("modelId"));
        DBRoute dbRoute = new DBRoute("bcm");
        String bizSql =
                "select x.fid ,t.fentityid,t.feffdate ,t.fexpdate ,t.fseq ,t.fchangetype from  t_bcm_structofent x join t_bcm_entitybizrecord t "
                        + "on  x.fid =t.fid  where x.fmodelid =?";
        DataSet bizDataSet = DB.queryDataSet("getOrgBizChangeRecord", dbRoute, bizSql, new Object[] {modelId});
        QFilter filter = new QFilter("model", QCP.equals, modelId);
        filter.or(new QFilter("model", QCP.equals, 0L).and("isdefault", QCP.equals, "1"));
        // 业务变更类型，模型内定义优先于预置
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bcm_invchangetype",
                "number,change,isdefault,model.id", new QFilter[] {filter});
        // When a number exists in both the model and the preset list, the merge keeps the one with
        // a non-zero model id, so a model's own definition of a number wins.
        Map<String, Map<String, Object>> BizChangeTypeMap = dynamicObjects.stream()
                .collect(Collectors.toMap(x -> x.getString("number"), x -> {
                    Map<String, Object> map = new HashMap<>();
                    map.put("change", x.getInt("change"));
                    map.put("isdefault", x.getBoolean("isdefault"));
                    map.put("modelId", x.getLong("model.id"));
                    return map;
                }, (v1, v2) -> (long) v1.get("modelId") != 0 ? v1 : v2));
        // If the disable type is not defined, a default entry with change 2 is added so disable
        // records are still returned.
        if (!BizChangeTypeMap.containsKey(OrgBizChangeTypeEnum.disable.getValue())) {
            // 实体停用 业务变更
            Map<String, Object> DisableMap = new HashMap<>();
            DisableMap.put("change", 2);
            DisableMap.put("isdefault", true);
            BizChangeTypeMap.put(OrgBizChangeTypeEnum.disable.getValue(), DisableMap);
        }
        List<OrgBizChangeRecord> result = new ArrayList<>(16);
        for (Row row : bizDataSet) {
            String changeType = row.getString("fchangetype");

            if (!BizChangeTypeMap.containsKey(changeType)) {
                continue;
            }
            OrgBizChangeRecord record = new OrgBizChangeRecord();
            record.setEffdate(row.getDate("feffdate"));
            record.setExpdate(row.getDate("fexpdate"));
            record.setChangeType(changeType);
            record.setSeq(row.getInteger("fseq"));
            boolean isDefault = (boolean) BizChangeTypeMap.get(changeType).get("isdefault");
            // Default types get fixed effect timing and direction from the switch; a default type
            // not listed there keeps both unset.
            if (isDefault) {
                switch (changeType) {
                    case "BD000":

                        record.setEffType(OrgBizChangeEffEnum.CurrentMonth.ordinal());
                        record.setChangeDirect(2);
                        break;
                    case "BD001":
                    case "BD002":
                    case "BD003":
                    case "BD004":
                    case "BD007":
                    case "BD008":

                        record.setEffType(OrgBizChangeEffEnum.CurrentMonth.ordinal());
                        record.setChangeDirect(1);
                        break;
                    case "BD005":
                    case "BD006":

                        record.setEffType(OrgBizChangeEffEnum.NextYear.ordinal());
                        record.setChangeDirect(2);
                        break;
                    case "BD009":
                        record.setEffType(OrgBizChangeEffEnum.NextMonth.ordinal());
                        record.setChangeDirect(2);
                        break;
                    default:
                        break;
                }
            } else {
                // A model-defined type takes its configured direction; 1 takes effect in the
                // current month, 2 from the next year, and any other value sets the direction but
                // leaves the effect type unset.
                Integer changeDirect = (Integer) BizChangeTypeMap.get(changeType).get("change");
                if (changeDirect == 1) {
                    record.setEffType(OrgBizChangeEffEnum.CurrentMonth.ordinal());
                } else if (changeDirect == 2) {
                    record.setEffType(OrgBizChangeEffEnum.NextYear.ordinal());

                }
                // 自定义变更类型按配置的变更方向
                record.setChangeDirect(changeDirect);
            }
            record.setEntryId(row.getLong("fentityid"));
            record.setOrgId(row.getLong("fid"));
            record.setModelId(modelId);
            result.add(record);
        }
        bizDataSet.close();
        return result;

    }

    public List<OrgNameChangeRecord> downloadEntityizNameChangeRecord(Map<String, Object> param) {
        // Returns organisation name-change records of the model. A record with no effective date
        // is skipped, as is the record that starts on the model begin date (compared by day as
        // yyyyMMdd) and has no expiry date.
        Long modelId = LongUtil.toLong(param.get("modelId"));
        Date beginDate = EntityVersioningUtil.getModelBeginDate(modelId);
        DBRoute dbRoute = new DBRoute("bcm");
        String bizSql =
                "select x.fid,t.fentityid ,t.fname ,t.fsimplename ,t.feffdate ,t.fexpdate,t.fseq from  t_bcm_structofent x join t_bcm_entitynamerecord t "
                        + "on  x.fid =t.fid where x.fmodelid =? ";
        DataSet bizDataSet = DB.queryDataSet("getOrgNameChangeRecord", dbRoute, bizSql, new Object[] {modelId});
        List<OrgNameChangeRecord> result = new ArrayList<>(16);
        SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd");
        for (Row row : bizDataSet) {
            if (null == row.getDate("feffdate")
                    || (fmt.format(beginDate).equals(fmt.format(row.getDate("feffdate"))) && null == row.get("fexpdate"))) {
                continue;
            }
            OrgNameChangeRecord record = new OrgNameChangeRecord();

            record.setEffdate(row.getDate("feffdate"));
            record.setExpdate(row.getDate("fexpdate"));
            record.setName(row.getString("fname"));
            record.setSimpleName(row.getString("fsimplename"));
            record.setSeq(row.getInteger("fseq"));
            record.setEntryId(row.getLong("fentityid"));
            record.setOrgId(row.getLong("fid"));
            record.setModelId(modelId);
            result.add(record);
        }
        bizDataSet.close();
        return result;

    }

    public List<PeriodMemberEx> downloadPeriodMemberEx(Map<String, Object> param) {
        // Returns period members of the model changed after modifyTime with their effective and
        // expiry month and day. modifyTime must be present; a value that fails to parse is logged
        // and every period member is returned.
        Long modelId = LongUtil.toLong(param.get("modelId"));
        List<QFilter> qFilters = new ArrayList<>(2);
        qFilters.add(new QFilter("model", QCP.equals, modelId));
        // 只取修改时间之后的增量数据
        try {
            DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            qFilters.add(new QFilter("modifytime", QCP.large_than, format.parse(param.get("modifyTime").toString())));
        } catch (ParseException e) {
            log.error(e);
        }
        DynamicObjectCollection PeriodDatas = QueryServiceHelper.query(this.getClass().getName(),
                "bcm_periodmembertree", "id, effmonth, effday, expmonth, expday,modifytime", qFilters.toArray(new QFilter[0]), "id asc");
        List<PeriodMemberEx> result = new ArrayList<>(16);
        for (DynamicObject obj : PeriodDatas) {
            PeriodMemberEx item = new PeriodMemberEx();
            item.setEffday(obj.getInt("effday"));
            item.setEffmonth(obj.getInt("effmonth"));
            item.setExpmonth(obj.getInt("expmonth"));
            item.setExpday(obj.getInt("expday"));
            item.setModelId(modelId);
            item.setId(obj.getLong("id"));
            item.setModifytime(obj.getDate("modifytime"));
            result.add(item);
        }
        return result;
    }

    public List<AbstractDimension> getDimensionExtendByModelId(Map<String, Object> param) {
        // Extension dimensions are copied like regular dimensions but always flagged as
        // non-system.
        List<QFilter> qFilters = new ArrayList<>(2);
        qFilters.add(new QFilter("model_id", QCP.equals, param.get("modelId")));
        DynamicObjectCollection dims = QueryServiceHelper.query("bcm_dimension_ext",
                "id,number,shortnumber,name,dseq,modifytime", qFilters.toArray(new QFilter[0]),
                "id asc");
        List<AbstractDimension> dimensions = new ArrayList<AbstractDimension>(dims.size());
        for (DynamicObject dimRow : dims) {
            AbstractDimension dim = new Dimension();
            dim.setId(dimRow.getLong("id"));
            dim.setNumber(dimRow.getString("number"));
            dim.setName(dimRow.getString("name"));
            dim.setShortNumber(dimRow.getString("shortnumber"));
            dim.setDseq(dimRow.getInt("dseq"));
            dim.setModifyTime(dimRow.getDate("modifytime"));
            dim.setSysDimension(false);
            dimensions.add(dim);
        }
        return dimensions;
    }

    public List<ExtendMember> getDimExtendMembersByModelId(Map<String, Object> param) {
        // Returns extension members of the model with type, grouping and merge flags, ordered by
        // id; modifyTime is optional and, if it fails to parse, is logged and ignored.
        List<QFilter> qFilters = new ArrayList<>(2);
        qFilters.add(new QFilter("model_id", QCP.equals, param.get("modelId")));

        try {
            if (param.containsKey("modifyTime")) {
                DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                qFilters.add(
                        new QFilter("modifytime", QCP.large_than, format.parse(param.get("modifyTime").toString())));
            }
        } catch (ParseException e) {
            log.error(e);
        }
        String selectFields =
                "id,number,longnumber,name,level,isleaf,parent_id,dimension_id,storagetype,datatype,enumitem,grouptype,dseq,modifytime,isparticipmerge";
        DynamicObjectCollection dimMembers = QueryServiceHelper.query(this.getClass().getName(),
                "bcm_structofextend", selectFields, qFilters.toArray(new QFilter[0]), "id asc");
        List<ExtendMember> members = new ArrayList<ExtendMember>(dimMembers.size());
        for (DynamicObject memRow : dimMembers) {
            ExtendMember member = new ExtendMember();
            member.setId(memRow.getLong("id"));
            member.setNumber(memRow.getString("number"));
            member.setLongNumber(memRow.getString("longnumber"));
            member.setName(memRow.getString("name"));
            member.setLevel(memRow.getInt("level"));
            member.setIsLeaf(memRow.getBoolean("isleaf"));
            member.setParentId(memRow.getLong("parent_id"));
            member.setDimensionId(memRow.getLong("dimension_id"));
            member.setStorageType(memRow.getInt("storagetype"));
            member.setDataType(memRow.getInt("datatype"));
            member.setEnumItemId(memRow.getLong("enumitem"));
            member.setGrouptype(memRow.getInt("grouptype"));
            member.setDseq(memRow.getInt("dseq"));
            member.setModifyTime(memRow.getDate("modifytime"));
            member.setIsparticipmerge(memRow.getBoolean("isparticipmerge"));
            members.add(member);
        }
        return members;
    }

    /**
     * 修改报表状态
     */
    public Map<String, Object> updateReportStatus(Map<String, Object> param) {
        // This action is built with no arguments and takes param in the method call instead of the
        // constructor.
        return new ExcelSaveAction().updateReportStatus(param);
    }

    /**
     * 获取方案列表
     */
    public List<AdHocSolution> getSolutionList(Map<String, Object> param) {
        // The ad hoc solution calls below go to static methods, so no action instance is created.
        return ExcelAdHocSolutionAction.getSolutionList(param);
    }

    /**
     * 获取方案查询维度成员
     */
    public List<AdHocSolutionDimMember> getSolutionDimMembers(Map<String, Object> param) {
        return ExcelAdHocSolutionAction.getSolutionDimMembers(param);
    }

    /**
     * 保存即席分析方案
     */
    public ExcelApiOutput saveSolution(Map<String, Object> solution) {
        return ExcelAdHocSolutionAction.saveSolution(solution);
    }

    /**
     * 删除方案
     */
    public ExcelApiOutput deleteSolution(Map<String, Object> param) {
        return ExcelAdHocSolutionAction.deleteSolution(param);
    }
}
