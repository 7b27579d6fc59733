package kd.fi.bcm.formplugin.report;

import com.alibaba.fastjson.JSONObject;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.container.Tab;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.mutexRequest.AppCacheMutexRequestService;
import kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.OrgCurrencyServiceHelper;
import kd.fi.bcm.business.util.SpreadMemUtil;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.config.ConfigEnum;
import kd.fi.bcm.formplugin.report.cache.DataTypeAcctCacheInfo;
import kd.fi.bcm.formplugin.report.multi.ReportCacheService;
import kd.fi.bcm.formplugin.report.multi.ReportTabManager;
import kd.fi.bcm.formplugin.report.multi.ReportTabModel;
import kd.fi.bcm.formplugin.report.style.LockSheetLogic;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;
import com.google.common.collect.Table;
import java.math.BigDecimal;
import java.text.ParseException;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.stream.Collectors;
import kd.bos.exception.KDBizException;
import kd.bos.form.spread.SpreadPostDataInfo;
import kd.fi.bcm.business.scale.CurrencyScaleHandler;
import kd.fi.bcm.common.Recorder;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.util.CheckValueUtil;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.formplugin.report.extreport.ExtReportModelHandle;
import kd.fi.bcm.formplugin.report.floatreport.FloatLogicImpl;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.template.model.AskExcuteInfo;
import kd.fi.bcm.formplugin.template.multiview.TempFormulaUtil;
import kd.fi.bcm.formplugin.template.util.TemplateFloatUtil;
import kd.fi.bcm.spread.common.util.DateTimeUtils;
import kd.fi.bcm.spread.common.variant.Variant;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.domain.view.event.EventConstant;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;
import kd.fi.bcm.spread.model.IDimMember;
import java.math.RoundingMode;
import java.util.Collections;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.util.EntityVersioningUtil;
import kd.fi.bcm.business.util.ModelUtil;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.report.floatreport.HideLogicImpl;
import kd.fi.bcm.formplugin.template.multiview.validators.TemplateVerification;
import kd.fi.bcm.formplugin.util.CellDataTypeUtil;
import kd.fi.bcm.spread.domain.view.event.NotifyEvent;
import com.alibaba.fastjson.JSONArray;
import java.util.Iterator;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IClientViewProxy;
import kd.fi.bcm.common.enums.RowColExcuteEnum;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.SpreadAreaUtil;
import kd.fi.bcm.formplugin.report.extreport.ExtReportViewHandle;
import kd.fi.bcm.formplugin.spread.SpreadBasePlugin;
import kd.fi.bcm.formplugin.util.MarkSpecialCell;
import kd.fi.bcm.spread.domain.view.builder.dynamic.event.AdjustRangeEvent;
import com.google.common.base.Joiner;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.field.ItemClassEdit;
import kd.bos.form.spread.LookUpDataArgs;
import kd.fi.bcm.common.enums.PositionTypeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.formplugin.BcmBasePluginUtil;
import kd.fi.bcm.formplugin.database.SpreadMulItemClassEdit;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInnerLineInfo;
import kd.fi.bcm.spread.domain.view.builder.extend.FloatDimInfo;
import kd.fi.bcm.spread.model.DimMember;
import org.apache.commons.collections.MapUtils;
import java.util.function.Supplier;
import java.util.regex.Pattern;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.spread.F7ItemFillBackArgs;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.TemplateUsageEnum;
import kd.fi.bcm.formplugin.report.style.ReportStyleHandle;
import kd.fi.bcm.formplugin.util.EnumStyleCellUtils;
import kd.fi.bcm.formplugin.util.ObjectConvertUtils;
import kd.fi.bcm.formplugin.util.RegexUtils;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.model.IDimension;
import java.util.HashSet;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.metadata.form.container.TabAp;
import kd.bos.metadata.form.container.TabPageAp;
import kd.fi.bcm.business.serviceHelper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.serviceHelper.ReportServiceHelper;
import kd.fi.bcm.common.AppUtil;
import kd.fi.bcm.common.util.BlackListUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.formplugin.report.multi.ReportTabInfo;
import kd.fi.bcm.formplugin.report.postman.AbstractReportPostman;
import java.util.Collection;
import java.util.Locale;
import kd.bos.form.field.ComboItem;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.util.DataCollectUtil;
import kd.fi.bcm.common.OlapEnhancementHelper;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.util.Point;
import kd.fi.bcm.formplugin.report.formula.ReportFormulaUtil;
import kd.fi.bcm.spread.datacollect.OrgDCContext;
import kd.fi.bcm.spread.datacollect.ReportCalculateHelper;
import kd.fi.bcm.spread.datacollect.SpecialCalLogic;
import kd.fi.bcm.spread.domain.view.SpreadSelector;
import com.google.common.collect.Sets;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.formplugin.report.style.EXTReportStyleHandle;
import kd.fi.bcm.spread.common.util.StringUtil;
import kd.fi.bcm.spread.domain.ColumnDimDomain;
import kd.fi.bcm.spread.domain.Domain;
import kd.fi.bcm.spread.domain.RowDimDomain;
import kd.fi.bcm.spread.model.Dimension;
import kd.fi.bcm.spread.model.dao.Tuple;
import java.util.function.Function;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.orm.ORM;
import kd.fi.bcm.business.scheme.AbstractScheme;
import kd.fi.bcm.business.serviceHelper.MemberTreeNode;
import kd.fi.bcm.business.serviceHelper.TreeStructureServiceHelper;
import kd.fi.bcm.business.template.model.FilterDimensionEntry;
import kd.fi.bcm.business.template.model.Member;
import kd.fi.bcm.business.template.model.PageDimensionEntry;
import kd.fi.bcm.business.util.EffectCombChecker;
import kd.fi.bcm.common.enums.PermEnum;
import com.alibaba.fastjson.JSON;
import kd.bos.form.MessageTypes;
import kd.bos.form.field.ComboEdit;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.business.template.model.PageDimPropEntry;
import kd.fi.bcm.business.template.model.ViewPointDimensionEntry;
import kd.fi.bcm.business.util.TemplateUtil;
import kd.fi.bcm.formplugin.spread.SpreadUtils;
import kd.fi.bcm.spread.util.DynamicUtils;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.function.Predicate;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.fi.bcm.business.dimension.data.DimensionMsgCache;
import kd.fi.bcm.business.serviceHelper.MergeControlHelper;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.business.util.TemplateRangeService;
import kd.fi.bcm.common.enums.DetailTypeEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.report.model.FloatReportInternalCompanyInfo;
import kd.fi.bcm.formplugin.util.AdjustModelUtil;
import java.util.function.Consumer;
import kd.bos.cache.CacheLoader;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.container.FieldsetPanelAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.fi.bcm.business.allinone.model.OrgNode;
import kd.fi.bcm.business.template.model.FilterDimMember;
import kd.fi.bcm.business.template.model.MembProperty;
import kd.fi.bcm.common.enums.CurrencyEnum;
import kd.fi.bcm.common.util.DataEntityUtils;
import kd.fi.bcm.formplugin.report.util.ReportAdapter;
import kd.fi.bcm.formplugin.report.util.ReportForRptUtil;
import java.util.TreeMap;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.ButtonAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.fi.bcm.business.convert.query.ExchangeQueryService;
import kd.fi.bcm.business.dimension.AccountMemberUtil;
import kd.fi.bcm.business.serviceHelper.PeriodSettingHelper;
import kd.bos.form.control.Button;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.fi.bcm.business.template.model.BaseEntry;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import kd.bos.context.RequestContext;
import kd.bos.form.MessageBoxLink;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.trace.tracer.MemSpanTrace;
import kd.fi.bcm.business.model.UserSelectModel;
import kd.fi.bcm.formplugin.util.DimensionUtil;
import kd.fi.bcm.formplugin.util.UserSelectUtil;
import kd.fi.bcm.business.integrationnew.model.DataTraceFrom;
import kd.fi.bcm.business.integrationnew.service.DataTrace2FromService;
import kd.fi.bcm.business.integrationnew.util.IntegrationUtil;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.json.JSONObjectUtil;
import kd.fi.bcm.common.json.JacksonUtils;
import kd.fi.bcm.formplugin.report.util.LinkFormulaUtil;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.util.DataAndJsonTranslator;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.fi.bcm.business.carry.CarryContext;
import kd.fi.bcm.business.carry.CarryServiceHelper;
import kd.fi.bcm.business.serviceHelper.DimensionServiceHelper;
import kd.fi.bcm.business.util.CurrencyTool;
import kd.fi.bcm.common.enums.dimension.DataFromEnum;
import kd.fi.bcm.spread.domain.view.MultiAreaPositionsManager;
import kd.fi.bcm.spread.util.SpreadMemberUtil;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Label;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckServiceHelper;
import kd.fi.bcm.business.serviceHelper.MyTaskStatusHelper;
import kd.fi.bcm.business.tree.ITreeNode;
import kd.fi.bcm.business.tree.TreeModel;
import kd.fi.bcm.common.enums.TaskTypeEnum;
import kd.fi.bcm.common.enums.chkcheck.CHKReportType;
import kd.fi.bcm.common.enums.chkcheck.CheckResultenum;
import kd.fi.bcm.formplugin.report.postman.ReportPostmanByEntity;
import kd.fi.bcm.formplugin.tree.task.TaskTreeNode;
import kd.fi.bcm.formplugin.util.ShowOperationMsgUtil;
import java.util.Arrays;
import kd.fi.bcm.business.olap.IRelaMembSupplier;
import kd.fi.bcm.spread.domain.view.builder.ReportDataRefleshService;
import kd.fi.bcm.business.allinone.service.thread.ThreadPoolService;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;
import org.apache.commons.collections.CollectionUtils;
import kd.bos.lang.Lang;
import kd.fi.bcm.business.data.verify.VerifyResult;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.serviceHelper.ReportRecordHelper;
import kd.fi.bcm.business.sql.MDResultSet;
import kd.fi.bcm.business.sql.Row;
import kd.fi.bcm.business.util.MyTemplateUtil;
import kd.fi.bcm.common.enums.DataCollectRecordEnum;
import kd.fi.bcm.formplugin.report.style.adjust.FloatDataProvider;
import kd.fi.bcm.spread.model.dao.ExtDataHandleService;
import kd.fi.bcm.spread.model.dao.MDDataHandleService;
import kd.fi.bcm.business.computing.BizRuleExecStarter;
import kd.fi.bcm.business.olap.OrgRelaMembSupplier;
import kd.fi.bcm.computing.bizrule.BizRuleExecParam;
import kd.fi.bcm.formplugin.util.ReportRecordUtil;
import kd.fi.bcm.spread.datacollect.EDFormulaUtil;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.report.floatreport.FloatSilentMemImpl;
import kd.fi.bcm.formplugin.report.floatreport.SeqLogicImpl;
import kd.fi.bcm.spread.util.GZIPUtils;
import kd.bos.data.BusinessDataWriter;
import kd.fi.bcm.business.serviceHelper.ConvertServiceHelper;
import kd.fi.bcm.business.serviceHelper.InitPeriodServiceHelper;
import kd.fi.bcm.formplugin.report.convert.ConvertUtils;
import kd.fi.bcm.formplugin.report.record.MultiRecordImpl;
import kd.fi.bcm.spread.domain.view.FilterView;
import kd.bos.form.events.BeforeClosedEvent;
import kd.fi.bcm.common.enums.WeaveInfoEnum;
import kd.fi.bcm.common.enums.report.ReportType;
import kd.fi.bcm.formplugin.report.multi.ReportModelTypeEnum;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.extdata.ConvertExtParam;
import kd.fi.bcm.business.model.DataCollectModel;
import kd.fi.bcm.business.serviceHelper.ExtConvertServiceHelper;
import kd.fi.bcm.formplugin.report.floatreport.AutoFloatLogicImpl;
import kd.fi.bcm.formplugin.template.model.SpreadDataModel;
import kd.fi.bcm.business.serviceHelper.ConvertSchemeServiceHelper;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.spread.formula.ExcelFormulaPaserHelper;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;
import kd.fi.bcm.spread.model.StatusBarModel;
import kd.fi.bcm.business.formula.express.FormulaAnalyze;
import kd.fi.bcm.formplugin.intergration.formula.FormulaLinkShowForm;
import kd.fi.bcm.spread.formula.expr.IntExpr;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.formula.rptformula.RptFormulaContext;
import kd.fi.bcm.business.formula.rptformula.RptFormulaUtil;
import kd.fi.bcm.business.model.formula.Formula;
import kd.fi.bcm.business.util.ResourcesLoaderUtil;
import kd.fi.bcm.formplugin.intergration.formula.LinkQueryShowForm;
import java.io.Serializable;
import kd.fi.bcm.business.olap.PeriodRelaMembSupplier;
import kd.fi.bcm.business.serviceHelper.dc.DCQueryHelper;
import kd.fi.bcm.formplugin.analytics.AnalyticsSolutionHelper;
import kd.fi.bcm.formplugin.intergration.util.LinkExtDataUtil;
import kd.fi.bcm.formplugin.util.MergeUtil;

public class AbstractMultiReportPlugin extends AbstractReportBasePlugin implements IIncreaseReportTab,IActiveReportTab, BeforeF7SelectListener  {
	private static final String MEMENUM = "memenum";

	private static final String TASKTREE = "tasktree";

	private static final String R = "r";

	private static final String C = "c";

	private static final String V = "v";

	private static final String DELEXTS = "delExts";

    // 报表页签模型缓存服务
	private ReportCacheService cacheService;

	private ReportTabManager manager;
	

    // 当前页签数据
	private ReportTabModel currTabModel;
	
	private Map<Long,Boolean> entityIsLeafMap;

	protected static final String REPORT_TAB = "reporttab";

	private boolean isMockCreateNewData=false;
	
	protected static final String ISVISIBLE_RPT_TAB = "ISVISIBLE_RPT_TAB";
	
	private static final String MATCHBASEINFOWITHROWCOL="matchbaseinfowithrowcol";
	
    /**
     * Kept across requests in the page cache under "DataTypeAcctCacheKey" and loaded lazily.
     */
	private Map<String,DataTypeAcctCacheInfo> dimCacheInfo;

	private static final String CLOSESIGNCACHEKEY="is_confirmsave_closetab";

	private static final String CLOSECACHEKEY="confirmsave_tabkey";
	
	protected static final String tabkey_selected="tabkey_selected";
	
	private static final String CMDNAMEKEY="closeTab";
	
	private static final String CMDNAMEKEYS="closeTabs";
	
	private static final String IS_MODIFY="is_modify";
	
	private static final String STYLE_CONTEXT="style_context";
	
	/**
	 * 整表清空进行中的状态
	 */
	private boolean inAllClean;
	
	private static final String NOTICE_ALLCLEAN="notice_allclean";

	protected static final String VARDIM="vardimension";
	
	protected static final String callback_change_confirm="change_confirm";
	protected static final String callback_change_confirm_refresh="change_confirm_refresh";

	private static final String MODEL="model";

	private static final String SHOW_MORE="show_more";

	private static final String SHOW_LESS="show_less";

	private static final String NUMBER="number";
	private static final String NAME="name";

	private static final String OPNAME="opName";

	private boolean unnum=false;

	private boolean overlimit=false;

    /**
     * Read once per plugin instance from the global config.
     */
	private boolean supportNewLink= ConfigServiceHelper.getGlobalBoolParam(ConfigEnum.IS_SUPPORT_NEWLINK.getNumber());

	// 浮动区域单元格对应的维度成员
	private Map<String, Map<String, Map<String, String>>> result = new HashMap<>(8);

	/**
	 * deleteFloat fills this with cells to clear instead of deleting their lines.
	 */
	private List<Cell> needToClearCell = new ArrayList<Cell>();

	/**
	 * Replaced on every batch update.
	 */
	private Map<String, Set<String>> inScopeMember;

	// 整个模板数据范围内的单元格对应的数据类型
	private HashMap<String, DataTypeAcctCacheInfo> dataTypeMap = new HashMap<>(16);

	// 币种精度
	private int currencyScale = 2;
	private List<Object> isShowTip = new ArrayList<>();
	// 受到行列或者插入删除的影响的枚举映射的单元格下标
	private List<Integer> updateenumindex;
	private static String[] entityNums={"bcm_entitymembertree","bcm_scenemembertree","bcm_fymembertree","bcm_currencymembertree","bcm_periodmembertree"};

	/**
	 * 检查维度类型
	 */
	private static DimTypesEnum[]  CHECKDIMTYPS = new DimTypesEnum[]{DimTypesEnum.CHANGETYPE,DimTypesEnum.INTERCOMPANY,DimTypesEnum.DATASORT,DimTypesEnum.MYCOMPANY,DimTypesEnum.MULTIGAAP};

	// 本地互斥锁key的页面缓存标记，按页面和模板区分
	private static final String PAGECACHE_OLD_MUTEX_KEY = "pageCache_oldMutexKey";

	public static final String SHORTCUT_RELEASE_MUTEX = "shift+m";

	/**
	 * Key codes 16 and 77, Shift and M, matching SHORTCUT_RELEASE_MUTEX.
	 */
	public static final String SHORTCUT_RELEASE_MUTEX_EVENT_ARGS = "[16,77]";

	private boolean isTip = true;

	private List<String> dimensionsList = new ArrayList<>();

	private List<String> rowAndCellList = new ArrayList<>();

	public static final String MEMBER_GROUP_CELL = "getMemberGroupCells";
	private AppCacheMutexRequestService appCacheMutexRequestService;

	private boolean isSyncSaveUpdate = false;
	private static final String PERMRCKEYS = "rcPerms";

	private  String filterDimensinInfo = null;
	/**
	 * Stays 0 in the shown code. The isSupportNewMytemplate lookups in loadSpread read this field,
	 * not getModelId().
	 */
	private long modelId = 0L;

	private boolean iscallStyle = false;

    /**
     * When true, reInitModel does not reload if the report it finds is the one the current tab
     * already shows. When false, the tab model is always reloaded.
     */
	protected boolean checkRep;
    // 是否展示新样式
	private boolean isNewDisplayStyle = false;

	private boolean hascheck;
	private JSONObject defaultDimInfo;
	private boolean isForConvert = false;

	private String parentCurrency;

	private List<String> pathNodes;
	/**
	 * 是否缓存当前页签的cellsprea自动 true 代表缓存， false代表不缓存
	 */
	private boolean isCacheSpreadModel = false;

	/**
	 * 获取互斥锁的Key
	 *
	 * @return
	 */
	private String getMutexKey() {
		Map<DimTypesEnum, Object> map = getCurrentReportCommonParam("number");  //number获取不到维度的ID
		String org = map.get(DimTypesEnum.ENTITY).toString();
		String template = String.valueOf(getTemplateId());
		String scenario = map.get(DimTypesEnum.SCENARIO).toString();
		String year = map.get(DimTypesEnum.YEAR).toString();
		String period = map.get(DimTypesEnum.PERIOD).toString();
		String currency = map.get(DimTypesEnum.CURRENCY).toString();
		// With EC the key uses the organisation's actual currency number, so EC and that explicit
		// currency map to the same lock.
		if ("EC".equals(currency)) { // EC 取组织实际币种
			Map<DimTypesEnum, Object> ids = getCurrentReportCommonParam("id");
			DynamicObject memberTree = OrgCurrencyServiceHelper.getOrgModelAndCurrency(
					Long.valueOf(ids.get(DimTypesEnum.ENTITY).toString()),
					year,
					Long.valueOf(ids.get(DimTypesEnum.PERIOD).toString()));
			currency = memberTree.getString("currency.number");
		}

		// Key is org,template,scenario,year,period,currency, e.g. "E01,42,S1,Y1,P1,USD". Each of
		// the five dimensions must be in the map, or toString() throws a NullPointerException.
		return String.format("%s,%s,%s,%s,%s,%s", org, template, scenario, year, period,
				currency);
	}

	protected AppCacheMutexRequestService getAppCacheMutexRequestService() {
		// Built once on first use; the cache key read at that moment is kept for the page's
		// lifetime.
		if (appCacheMutexRequestService == null) {
			appCacheMutexRequestService = new AppCacheMutexRequestService(getView(), getMutexCacheKey());
		}
		return appCacheMutexRequestService;
	}

	/**
	 * 互斥控制
	 */
	protected void mutexControl() {
		if (isView()) {  // 查看状态下不互斥
			return;
		}

		if (!isNeedMutexLock()) {
			return;
		}

		// Release the previous lock first, so switching org, period or template leaves no stale
		// lock behind.
		releaseOldMutexLock();

		String mutexKey = getMutexKey();
		boolean success = getAppCacheMutexRequestService().requestMutex(mutexKey);

		// Runs whether or not the lock was won, so subclasses can disable editing when another
		// user holds it.
		lockToolbar(success);

		// Stored even when the request failed, so the next call and pageRelease release this key.
		setLocalMutexKey(mutexKey);
	}

	/**
	 * 设置本地互斥锁key
	 */
	protected void setLocalMutexKey(String mutexKey) {
		// Keyed by page id plus template number in the main view's cache, so several report pages
		// under one main view keep separate old keys.
		getView().getMainView().getPageCache().put(
				getView().getPageId() + getTemplateModel().getNumber() + PAGECACHE_OLD_MUTEX_KEY,
				mutexKey
		);
	}

	/**
	 * 获取本地互斥锁key
	 *
	 * @return
	 */
	protected String getLocalMutexKey() {
		return getView().getMainView().getPageCache().get(getView().getPageId() + getTemplateModel().getNumber() + PAGECACHE_OLD_MUTEX_KEY);
	}

	/**
	 * 是否需要互斥锁
	 *
	 * @return
	 */
	protected boolean isNeedMutexLock() {
		// 模板互斥关闭,不加锁
		if (!ConfigServiceHelper.getGlobalBoolParam("P001")) {
			return false;
		}

		// 互斥控制key判断
		if (StringUtils.isEmpty(this.getMutexCacheKey())) {
			return false;
		}

		// 无主视图
		return !ObjectUtils.isEmpty(getView().getMainView());
	}

	/**
	 * 释放上一次手动锁定
	 **/
	protected void releaseOldMutexLock() {
		if (!isNeedMutexLock()) {
			return;
		}
		getAppCacheMutexRequestService().releaseMutexLock(getLocalMutexKey(), true);
	}

	/**
	 * 强制解锁
	 */
	public void forceReleaseMutex() {
		if (!isNeedMutexLock()) {
			return;
		}

		Map<String, String> mutexCache = AppCacheServiceHelper.get(this.getMutexCacheKey(), Map.class);
		// Confirmation is shown only when the current key is in the shared lock map; otherwise
		// nothing happens. The answer comes back under callback id "forceReleaseMutex".
		if (mutexCache != null && mutexCache.containsKey(this.getMutexKey())) {
			this.getView().showConfirm(ResManager.loadKDString("请确认是否强制解锁", "AbstractMultiReportPlugin_0", "fi-bcm-formplugin", new Object[0]),
					"", MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("forceReleaseMutex", this));
		}
	}

	/**
	 * 获取互斥锁的缓存Key
	 *
	 * @return
	 */
	protected String getMutexCacheKey() {
		return (String) this.getView().getFormShowParameter().getCustomParam("mutexisolation");
	}

	/**
	 * 锁定解锁Sheet
	 *
	 * @param islock
	 */
	private void lockSheet(boolean islock) {
		Sheet sheet = getEffectiveSheet();
		if (islock) {
			// Covers the whole sheet, from cell 0,0 to its maximum row and column counts.
			new SpreadEasyInvoker(getClientViewProxy(), "report").lockCell(0, 0, sheet.getMaxRowCount(), sheet.getMaxColumnCount());
		} else {
			new SpreadEasyInvoker(getClientViewProxy(), "report").unlockCell(0, 0, sheet.getMaxRowCount(), sheet.getMaxColumnCount());
		}
	}

	/**
	 * 子类Toolbar加锁，需要重写该方法
	 *
	 * @param success 是否成功抢到互斥锁
	 */
	protected void lockToolbar(boolean success) {
	}

	/**
	 * 关闭过程,释放互斥锁
	 * @param e
	 */
	@Override
	public void pageRelease(EventObject e) {
		super.pageRelease(e);
		// Closing the page must drop this page's lock so other users can edit the same report.
		releaseOldMutexLock();
	}
	
	public void initialize() {
		super.initialize();
		this.bindCtrlMapping();
		// The cache service wraps this page's own cache and is created after the control mapping
		// is bound.
		this.cacheService = new ReportCacheService(getPageCache());
	}
	
	protected boolean isCsl() {
		return false;
	}
	
	protected boolean isCSTE(){
		Object type = this.getView().getFormShowParameter().getCustomParam("processtype");//processtype
		if(type != null) {
			return "cste".equals(type.toString());
		}
		return false;
	}
	
	/**
	 * <p>
	 * 类型为cste，或类型为rpt且组织为叶子节点时返回true
	 * </p>
	 * @return
	 */
	protected boolean isNormal() {
		// A missing processtype, or any type other than cste or rpt, gives false.
		Object type = this.getView().getFormShowParameter().getCustomParam("processtype");//processtype
		if(type != null) {
			if("cste".equals(type.toString())){
				return true;
			}else if("rpt".equals(type.toString())) {
				return this.isLeafNodeOfEntity();
			}
		}
		return false;
	}
	
	protected OperationStatus getStatus() {
		return this.getView().getFormShowParameter().getStatus();
	}
	
	protected boolean isView() {
		// Only the exact string "true" counts; any other value or type, including null, means
		// editable.
		return "true".equals(getView().getFormShowParameter().getCustomParam("isonlyquery"));
	}
	
	protected boolean isCWPPortProcess() {
		// The filter lookup goes through ThreadCache under the fixed key "isCWPPortProcess"; the
		// form id check below sits outside it and runs on every call.
		boolean cwpComb = (boolean) ThreadCache.get("isCWPPortProcess", () -> {
			String process = SpreadMemUtil.getMemFromFilter(getSpreadModel(), DimTypesEnum.PROCESS.getNumber());
			String audittrail = SpreadMemUtil.getMemFromFilter(getSpreadModel(), DimTypesEnum.AUDITTRIAL.getNumber());
			return LockSheetLogic.checkCWP(getModelId(), process, audittrail);
		});
		return cwpComb || "bcm_cwpportproces".equals(getView().getFormShowParameter().getFormId());
	}
	
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addItemClickListeners("toolbarap","toolbarap1");
		this.addClickListeners("taskcomplete","taskcancelcomplete");
		// The more and less buttons are registered only in the new display style.
		if(isNewDisplayStyle()){
			this.addClickListeners(SHOW_MORE,SHOW_LESS);  //查询界面的更多按钮
		}
		Tab reporttab = this.getControl(REPORT_TAB);
		// The tab control may be absent on some forms, so the listener is added only when it
		// exists.
		if (reporttab != null)
			reporttab.addTabSelectListener(this::reportTabSelected);
		
		initSpreadListener();
	}


	protected void initSpreadListener() {
		registerBeforeEvent(EventConstant.ActionName.UPDATE_FORMULA, e -> {

			Cell cell = (Cell) e.getSource();
			// Locked data cells may not hold formulas. The formula is cleared on the client by
			// sending a null formula for the cell.
			if (cell.isMdDataDomain() && cell.getUserObject().containsKey("locked")
					&& Boolean.parseBoolean(cell.getUserObject().get("locked").toString())) {

				getView().showTipNotification(ResManager.loadKDString("数据填报区域不可设置公式！", "AbstractMultiReportPlugin_2",
						"fi-bcm-formplugin", new Object[0]));

				// 清除前端单元格上的公式
				Map<String, Object> formula = new HashMap<String, Object>(3);
				formula.put(SpreadProperties.SetFormulaMethod.R.k(), cell.getRow());
				formula.put(SpreadProperties.SetFormulaMethod.C.k(), cell.getCol());
				formula.put(SpreadProperties.SetFormulaMethod.F.k(), null);
				SpreadClientInvoker.invokeSetFormulaMethod(getClientViewProxy(), "report",
						Lists.newArrayList(formula));
				e.setCancel(true);
			}
			setModified(true);
		});

		// 批量更新值前校验权限并处理浮动成员
		registerBeforeEvent(EventConstant.ActionName.UPDATE_MULVALUE, e -> {
			// 先判断是否含有只读或无权限单元格
			SpreadPostDataInfo data = (SpreadPostDataInfo) e.getParam();
			// The whole batch is rejected when any target cell is read-only or lacks permission.
			// The client values are restored inside the check.
			if(isHasReadOrNoPerm(data)){
				e.setCancel(true);
				getView().showTipNotification(ResManager.loadKDString("当前用户无此数据权限。","CslReportProcessPlugin_24", "fi-bcm-formplugin",new Object[0]));
				return;
			}
			dataTypeMap = FloatLogicImpl.getAllDataType(getPageCache(), getSpreadModel(), getTemplateModel());
			currencyScale = getCurrencyScale();
			// The first posted cell decides the area and base point for the whole batch, and an
			// empty value list fails here.
			int firstr = Integer.parseInt(((LinkedHashMap) data.getValues().get(0)).get("r").toString());
			int firstc = Integer.parseInt(((LinkedHashMap) data.getValues().get(0)).get("c").toString());

			PositionInfo ps = getSpreadModel().getInAreaPositionByXY(firstr, firstc);
			// 得到所有在范围内且选中的维度的值
			inScopeMember = new HashMap<>(16);
			// && binds tighter than ||, so this is either a dynamic template not in sync mode, or
			// a fixed template whose first cell lies in an extended area.
			if (TemplateTypeEnum.DYNA.getType() == getTemplateModel().getTemplateType()
					&& getPageCache().get("syncSpreadJsData2SpreadModel") == null
					|| TemplateTypeEnum.FIX.getType() == getTemplateModel().getTemplateType() && (ps != null
					&& ps.getExtendInfo() != null)) {
				// 得到基准区域的信息
				BasePointInfo refBasePointInfo = TemplateFloatUtil.getBasePointInfoByRowAndCol(getSpreadModel(), firstr,
						firstc);

				//分析报表循环列点粘贴事件
				if (ps != null && ps.getExtendInfo() != null) {
					List<LinkedHashMap<String, Object>> clearvalues = ExtReportModelHandle.pasteExtFloatMember(getModelId(),spread, e);
					//回写前端单元格值
					SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(),"report", clearvalues);

					result = FloatLogicImpl.getMemObjMapByCells(
							FloatLogicImpl.getCellDynaDimValues(data.getValues(), ps, getSpreadModel()), ps,
							getTemplateModel(), false);
				} else {
					ps = TemplateFloatUtil.getPositionInfoByRowAndCol(getSpreadModel(), firstr, firstc);
					result = FloatLogicImpl.getMemObjMapByCells(
							FloatLogicImpl.getCellDynaDimValues(data.getValues(), refBasePointInfo, ps),
							getTemplateModel());
					// Only this branch fills the in-scope members. The other paths leave the map
					// empty for this batch.
					inScopeMember = FloatLogicImpl.getInScopeMember(refBasePointInfo, getModelId());
					// 非静默模式下才校验浮动成员
					if (!ConfigServiceHelper
							.getGlobalBoolParam(ConfigEnum.IS_SILENTMEM.getNumber())) {
						// isNoTipFloatMem 为 true 时不提示，直接校验并保存成员
						if (ConfigServiceHelper.getGlobalBoolParam("isNoTipFloatMem")) {
							FloatLogicImpl.checkAndsaveMember(this, getSelectorRect(), getSpreadModel(), e,
									getPageCache(), result, inScopeMember);
						} else {//否则提示
							FloatLogicImpl.pasteFloat(this, getSelectorRect(), getSpreadModel(), e,
									getPageCache(), result, inScopeMember);
						}
					}
				}
			} else {
				result = FloatLogicImpl.getMemObjMapByCells(
						FloatLogicImpl.getCellDynaDimValues(data.getValues(), ps, getSpreadModel()), ps,
						getTemplateModel(), false);

			}

			// The cache key is removed so a later batch is not treated as a sync save unless the
			// key is set again.
			if (getPageCache().get("syncSpreadJsData2SpreadModel") != null) {
				isSyncSaveUpdate = true;
				getPageCache().remove("syncSpreadJsData2SpreadModel");
			}

			// Keeps the last posted value per cell, and a null value removes the cell so that get
			// returns null for it.
			Table<Integer, Integer, Object> tables = HashBasedTable.create();
			data.getValues().forEach(c -> {
				if (c.get("v") != null) {
					tables.put((Integer) c.get("r"), (Integer) c.get("c"), c.get("v"));
				} else {
					tables.remove(c.get("r"), c.get("c"));
				}
			});

			// ps may be reassigned in the branch above, so it is wrapped in a Recorder to be read
			// inside the lambda below.
			Recorder<PositionInfo> psRecord = new Recorder<>(ps);
			List<LinkedHashMap<String, Object>> clearvalues = new ArrayList<>(16);
			// 判断是否有值被修改
			final boolean isModified = data.getValues().stream().anyMatch(map -> {
				int row = (Integer) map.get("r");
				int col = (Integer) map.get("c");

				Cell c = getEffectiveSheet().getCell(row, col);

				Object updatevalue = tables.get(row, col);
				if (!c.isMdDataDomain() && c.hasFormula()) {
					//非数据区域的公式单元格不处理
					return false;
				}
				if (c.isMdDataDomain() && c.hasFormula() && TempFormulaUtil.checkIsOnlyExcel(c.getFormula())) {
					//只含Excel公式的单元格不处理
					return false;
				}
				int dataunit = (Integer) getEffectiveSheet().getUserObject("dataunit");
				//数值和币种类型按数据单位换算后与原值比较
				if (c.isMdDataDomain()) {
					DataTypeEnum datatype = getCellDataType(c);
					if (datatype == DataTypeEnum.DEFAULT || datatype == DataTypeEnum.CURRENCY) {
						if (updatevalue instanceof BigDecimal) {
							// The posted value is scaled by 10^dataunit before rounding, e.g. 1.5
							// with dataunit 3 becomes 1500. compareTo ignores scale, so 1500.00
							// equals 1500.
							BigDecimal bigDecimal = ((BigDecimal) updatevalue)
									.multiply(new BigDecimal(10).pow(dataunit));

							//根据不同精度策略处理
							updatevalue = CurrencyScaleHandler.handleByScaleEnum(bigDecimal, currencyScale);
							if (c.getValue() instanceof BigDecimal) {
								return ((BigDecimal) updatevalue).compareTo((BigDecimal) c.getValue()) != 0;
							}
						}
					} else if (DataTypeEnum.PROPORTION == datatype) {
						// 比例类型保留15位小数
						if (updatevalue instanceof BigDecimal) {
							BigDecimal bigDecimal = (BigDecimal) updatevalue;
							// Proportions are rounded half-up to 15 decimals before comparing,
							// e.g. 0.1234567890123456 becomes 0.123456789012346.
							updatevalue = bigDecimal.setScale(15, BigDecimal.ROUND_HALF_UP);

							if (c.getValue() instanceof BigDecimal) {
								return ((BigDecimal) updatevalue).compareTo((BigDecimal) c.getValue()) != 0;
							}
						}
					}
				} else if (psRecord.getRecord() != null && psRecord.getRecord().getExtendInfo() != null) {
					//分析报表枚举列粘贴不在枚举项内的值时清空
					DataTypeEnum datatype = getCellDataType(c);
					if (datatype == DataTypeEnum.ENUMTP) {
						String headCol = getSpreadModel().getExtHeadCol2(c.getRow(),c.getCol());
						List<Object> enumItems = CellEventService.getExtColEnumItems(modelId, psRecord.getRecord().getExtendInfo().getExtGroup(), headCol);
						if(!enumItems.contains(updatevalue)){
							LinkedHashMap<String,Object> cellMap = new LinkedHashMap<>(4);
							cellMap.put("r",row);
							cellMap.put("c",col);
							cellMap.put("v",null);
							clearvalues.add(cellMap);
							tables.remove(row,col);
						}
					}
				}

				SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(),"report",clearvalues);
				// Values not settled above are compared after the same 10^dataunit scaling. Other
				// values use plain object comparison.
				if (updatevalue instanceof BigDecimal && c.getValue() instanceof BigDecimal) {
					BigDecimal result = ((BigDecimal) updatevalue).multiply(new BigDecimal(10).pow(dataunit));
					return result.compareTo((BigDecimal) c.getValue()) != 0;
				} else {
					return !CheckValueUtil.compareObject(c.getValue(), updatevalue);
				}
			});
			if (isModified) {
				setModified(true);
			}

		});
		// 更新单元格值前按数据单位换算
		registerBeforeEvent(EventConstant.ActionName.UPDATE_VALUE, (e) -> {
			Variant data = ((Cell) e.getSource()).getCellData().getData();
			Cell cell = (Cell) e.getSource();
			// 校验浮动成员的数据权限，无权限则不可修改
			if (checkChangeFloatF7ByPerm(cell)) {
				e.setCancel(true);
				throw new KDBizException(ResManager.loadKDString("当前用户无此数据权限。","CslReportProcessPlugin_24", "fi-bcm-formplugin",new Object[0]));
			}
			// The stored value is in base units, and the displayed value is stored / 10^dataunit.
			// With dataunit 2, a stored 12300 shows as 123: entering 123 cancels the update, and
			// entering 124 stores 12400.
			if (e.getParam() instanceof Number) {
				if (!getTemplateModel().isSaveByDim()
						|| getTemplateModel().isSaveByDim() && isChangeUnitType(cell)) {
					int dataunit = (Integer) getEffectiveSheet().getUserObject("dataunit");
					Variant right = Variant.getTenPow(dataunit);
					Variant newData = data.isNumber() ? new Variant(data).divide(right) : data;
					if (newData.equals(new Variant((Object) e.getParam()))) {
						e.setCancel(true);
					} else {
						e.setCheckParam(new Variant((Object) e.getParam()).multiply(right).toBigDecimal());
					}
				}
			}
			handleUpdateValueBeforeEvent(e);

		});

		registerBeforeEvent(EventConstant.ActionName.ADD_COL, (e) -> checkRowColCanDeal(e));
		registerBeforeEvent(EventConstant.ActionName.REMOVE_COL, (e) -> checkRowColCanDeal(e));
		registerBeforeEvent(EventConstant.ActionName.ADD_ROW, (e) -> checkRowColCanDeal(e));
		registerBeforeEvent(EventConstant.ActionName.REMOVE_ROW, (e) -> checkRowColCanDeal(e));

		registerAfterEvent(EventConstant.ActionName.UPDATE_VALUE, (e) -> {
			Cell cell = (Cell) e.getSource();
			// 枚举值转为数值，日期值转为OADate格式
			DataTypeEnum datatype = getCellDataType(cell);

			if (datatype == DataTypeEnum.ENUMTP) {
				try {
					// A value that does not parse as a number is left unchanged.
					BigDecimal value = new BigDecimal(cell.getValue().toString());
					cell.setValue(value);
				} catch (Exception ex) {

				}
			} else if (datatype == DataTypeEnum.DATETP && cell.getValue() != null) {
				String dateStr = cell.getValue().toString();
				try {
					// On a parse failure the original string is written back by the finally block.
					Date date = DateTimeUtils.parseStrDate(dateStr);
					dateStr = DateTimeUtils.convertToOADate(date);
				} catch (ParseException ex) {

				} finally {
					cell.setValue(dateStr);
				}
			}
			// Currency precision applies only to plain values of the default type, never to
			// formula results.
			if (datatype == DataTypeEnum.DEFAULT && !cell.hasFormula()) {
				//根据币种选择精度处理
				handleCurrencyScale(cell);
			}

			// Updates coming from a sync save skip update handling and floating-member tips.
			if (!isSyncSaveUpdate) {
				handleUpdateValueEvent(cell);
				int isShowTipSize = isShowTip.size();
				FloatLogicImpl.showTip(this, getSpreadModel(), cell, isShowTip);
				// The second tip shows only when the tip list goes from empty to one entry.
				if(isShowTipSize == 0 && isShowTip.size() == 1){
					//只在首次出现时提示一次
					FloatLogicImpl.showTip2(this);
				}
			}
			rptAdjustOffsetTemplateUpdateValue(cell);
		});

		registerAfterEvent(EventConstant.ActionName.UPDATE_MULVALUE, e -> {
			// 得到所有选择单元格的维度值
			List<String> numbers = new ArrayList<>(16);
			// Collects member numbers from changed non-data cells, and these decide whether
			// floating styles are refreshed.
			getEffectiveSheet().iteratorCells(c -> {
				if (!c.isMdDataDomain() && c.isChangeVal() && c.getMemberFromUserObject() != null) {
					for (IDimMember m : c.getMemberFromUserObject()) {
						if (m != null) {
							numbers.add(m.getNumber());
						}
					}
				}
			});
			// 按维度保存模式下控制浮动区域样式
			if (getTemplateModel().isSaveByDim()) {
				if (getSpreadModel().getAreaManager().getPostionInfoSet().stream()
						.anyMatch(ps -> ps.isFloatPosition()) && !numbers.isEmpty()) {
					List<LinkedHashMap<String, Object>> linkedHashMaps = ((SpreadPostDataInfo) e.getSource())
							.getValues();
					List<RangeModel> rs = FloatLogicImpl.getRangeByCommands(getSpreadModel(),
							linkedHashMaps.stream().collect(Collectors.toList()));

					// Ranges are collected into a set so that duplicates are styled once.
					for (RangeModel rangeModel : rs.stream().collect(Collectors.toSet())) {
						controlFloatStyle(numbers, rangeModel);
					}
				}
			}
		});

		// 添加列
		registerAfterEvent(EventConstant.ActionName.ADD_COL, (e) -> {
			AskExcuteInfo excuteinfo = (AskExcuteInfo) e.getSource();
			adjustPositonInfo(excuteinfo);

			updateFrontFormulaToData();

		});
		// 添加行
		registerAfterEvent(EventConstant.ActionName.ADD_ROW, (e) -> {
			AskExcuteInfo excuteinfo = (AskExcuteInfo) e.getSource();
			adjustPositonInfo(excuteinfo);
			updateFrontFormulaToData();
		});
		// 删除列
		registerAfterEvent(EventConstant.ActionName.REMOVE_COL, (e) -> {
			AskExcuteInfo excuteinfo = (AskExcuteInfo) e.getSource();
			adjustPositonInfo(excuteinfo);
			updateFrontFormulaToData();
		});
		// 删除行
		registerAfterEvent(EventConstant.ActionName.REMOVE_ROW, (e) -> {
			AskExcuteInfo excuteinfo = (AskExcuteInfo) e.getSource();
			adjustPositonInfo(excuteinfo);
			updateFrontFormulaToData();
		});

		registerAfterEvent(EventConstant.ActionName.CELL_SELECT, (e) -> {
			if (noEntity()) {
				return;
			}
			if (getReportTabInfoManager().getCurrSelectReportTabInfo() == null) {
				return;
			}
			// 按维度保存模式下根据选中区域锁定或解锁菜单项
			if (getTemplateModel().isSaveByDim()) {
				if (isPC()) {
					SpreadClientInvoker.invokeLockOrHideSpreadMenuItems(getClientViewProxy(), "report");
				} else {
					boolean clickOnExtArea = isClickOnExtArea((SpreadPostDataInfo) e.getSource());
					if (clickOnExtArea) {
						// clickOnExtArea is true here, so false is passed.
						LockOrUnlockSpreadItems( !clickOnExtArea);
					} else {
						LockOrUnlockSpreadItems(!isClickOnFloatArea((SpreadPostDataInfo) e.getSource()));
					}
				}
			}

			Cell cell = getEffectiveSheet().getCell(getSpreadSelector().getStartRow(),
					getSpreadSelector().getStartCol());
			// 刷新状态栏
			setReportStausBar(e);
			// 检查批注
			if (cell.getUserObject("needseq") == null) {
				chkNote(e);
			}
		});

	}

	/**
	 * 判断是否含有只读或无权限的样式数据单元格
	 * @param data
	 * @return 是否含有只读或无权限的样式数据单元格
	 */
	private boolean isHasReadOrNoPerm(SpreadPostDataInfo data){
		List<Map<String,Object>> encryptCells = new ArrayList<>();
		Recorder<Boolean> isHasReadOrNoPerm = new Recorder<>(false);
		// The lambda returns true for restricted cells. Every posted cell is visited so each
		// restricted one is restored; the Recorder carries the result out.
		data.getValues().stream().filter(map -> {
			int rowIndex = (Integer) map.get("r");
			int colIndex = (Integer) map.get("c");
			Cell cell = getEffectiveSheet().getCell(rowIndex, colIndex);
			if(cell.isFloatMember()){
				boolean isRCHasReadOrNoPerm = false;
				// isHorizon() == 2 is the horizontal layout, where a floating member's row is
				// checked. Otherwise its column is checked.
				if (getSpreadModel().isHorizon() == 2) {	// 横
					List<Cell> row = getEffectiveSheet().getRow(cell.getRow());
					if (row != null) {
						isRCHasReadOrNoPerm = row.stream()
								.anyMatch(rc -> rc.getUserObject("p") != null || rc.getUserObject("r") != null);
					}
				} else {	// 纵
					List<Cell> col = getEffectiveSheet().getCol(cell.getCol());
					if (col != null) {
						isRCHasReadOrNoPerm = col.stream()
								.anyMatch(rc -> rc.getUserObject("p") != null || rc.getUserObject("r") != null);
					}
				}
				if(isRCHasReadOrNoPerm){
					Map<String,Object> valMap = new HashMap<>(8);
					valMap.put(SpreadProperties.UpdataValueMethod.R.k(),cell.getRow());
					valMap.put(SpreadProperties.UpdataValueMethod.C.k(),cell.getCol());
					valMap.put(SpreadProperties.UpdataValueMethod.V.k(),cell.getValue());
					encryptCells.add(valMap);
					isHasReadOrNoPerm.setRecord(isRCHasReadOrNoPerm);
					return isRCHasReadOrNoPerm;
				}
			}else if (cell.isMdDataDomain() && (cell.getUserObject("p") != null || cell.getUserObject("r") != null)) {
				Map<String,Object> valMap = new HashMap<>(8);
				valMap.put(SpreadProperties.UpdataValueMethod.R.k(),cell.getRow());
				valMap.put(SpreadProperties.UpdataValueMethod.C.k(),cell.getCol());
				// Formula cells get no value and are not sent back. Cells marked r resend their
				// real value, and the others are masked.
				if(!cell.hasFormula()){
					if(cell.getUserObject("r") != null){
						valMap.put(SpreadProperties.UpdataValueMethod.V.k(),cell.getValue());
					}else {
						valMap.put(SpreadProperties.UpdataValueMethod.V.k(),"******");
					}
				}
				if(valMap.containsKey("v")) {
					encryptCells.add(valMap);
				}
				isHasReadOrNoPerm.setRecord(true);
				return true;
			}
			return false;
		}).count();
		// Pushes the original or masked values back so the client discards the rejected edit.
		if(!encryptCells.isEmpty()) {
			SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), getSpreadKey(), encryptCells);
		}
		return isHasReadOrNoPerm.getRecord();
	}

	/**
	 * 判断操作行列时是否存在含有只读或无权限的样式数据单元格
	 * @param rowCol 行号或列号
	 * @return 是否存在只读或无权限单元格
	 */
	private boolean checkDelRowColByPerm(int rowCol){
		// rowCol is a row index in horizontal layout and a column index otherwise. The result is
		// true if any cell there carries p or r.
		boolean ishasNoPermOrRead = false;
		if (getSpreadModel().isHorizon() == 2) {	// 横
			List<Cell> row = getEffectiveSheet().getRow(rowCol);
			if (row != null) {
				ishasNoPermOrRead = row.stream().anyMatch(rc -> rc.getUserObject("p") != null || rc.getUserObject("r") != null);
			}
		} else {	// 纵
			List<Cell> col = getEffectiveSheet().getCol(rowCol);
			if (col != null) {
				ishasNoPermOrRead = col.stream().anyMatch(rc -> rc.getUserObject("p") != null || rc.getUserObject("r") != null);
			}
		}
		return ishasNoPermOrRead;
	}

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
            String entityNumber = getCurrentOrgInfo().p2;
            QFilter numberFilter = new QFilter("number", "=", entityNumber);
            DynamicObject entity = BusinessDataServiceHelper.loadSingleFromCache("bcm_entitymembertree", "id,number,currency", new QFilter[]{new QFilter("model", "=", getModelId()), numberFilter});
            currency = entity.getString("currency.number");
        }
        if (currency.equals("DC")) {// DC是对应子类的本位币
            String bp = SpreadMemUtil.getMemFromFilter(getSpreadModel(), DimTypesEnum.PROCESS.getNumber());
            // DC is only resolved when the filter has a process member; otherwise the literal "DC"
            // is used in the lookup.
            if (bp != null) {
                currency = TransMemberUtil.transOrgAndCurbyOrgId(getModelId(), getRealOrgInfo().p1.longValue(), bp, currency, 0L, 0L).p2;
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

    /**
     * A mutable holder, since the lambdas below cannot assign a captured local.
     */
    private static class ClickOnFloatRecord {

        private Boolean ison = false;

    }
    
    /**
     * Runs only for templates saved by dimension. Order matters: a click on the plain area is
     * refused first, then extension rows skip all float checks and model caching.
     */
    private void checkRowColCanDeal(NotifyEvent e) {
    	if(!getTemplateModel().isSaveByDim()) {
    		return;
    	}
		AskExcuteInfo excuteinfo = (AskExcuteInfo) e.getSource();
		if(checkMultiClickOnOtherArea(e, excuteinfo)) {
			return;
		}
		// The operation indices are tested as rows here, even for column operations.
		if(isInExtAreaRecord(excuteinfo.getOperationdata())) {
			// 拓展区域操作时，不需要校验，只缓存要删除的表。不必更新基点信息
			cacheDeleteEXTIDs(excuteinfo);
			return;
		}
		if(checkFloatAddOrDelRC(e,excuteinfo)) {
			return;
		}
    	// update spreadModel
    	cacheSpreadModel();
    }

    private boolean checkMultiClickOnOtherArea(NotifyEvent e, AskExcuteInfo excuteinfo) {
    	// With no float position, matching runs as vertical.
    	Object direct = isDirectHoriz();
    	// 获取点击操作的浮动基点关联
		List<MatchBaseInfo> matchbaseinfos = this.matchBasePositonWithOperationdata(direct == null ? false : (boolean)direct, excuteinfo);
		if(RowColExcuteEnum.DELETECOL == excuteinfo.getMethod() || RowColExcuteEnum.DELETEROW == excuteinfo.getMethod()) {
			for (MatchBaseInfo match : matchbaseinfos) {
				// Cancels when an entry has a position but neither a base point nor extension
				// info.
				if(match.getBasepoint() == null && match.getPositioninfo() != null && match.getPositioninfo().getExtendInfo() == null) {
					// 点击了非浮动非拓展区域
					getView().showTipNotification(ResManager.loadKDString("非浮动、拓展区域不能操作行列。", "AbstractMultiReportPlugin_829", "fi-bcm-formplugin", new Object[0]));
					e.setCancel(true);
					return true;
				}
			}
		}
		return false;
	}

	private void cacheDeleteEXTIDs(AskExcuteInfo excuteinfo) {
    	if(excuteinfo.getMethod() == RowColExcuteEnum.DELETEROW) {
    		// 整体删除行事件，记录deleted 扩展区域表ID
        	Sheet sheet = getEffectiveSheet();
    		// A row covered by both the single and the batch data, or by overlapping extension
    		// areas, is added more than once.
    		List<Integer> deleteRows = new ArrayList<Integer>(16);
    		for (PositionInfo pos : this.getSpreadModel().getAreaManager()
    				.getPostionInfoSet()) {
    			
    			if(pos.getExtendInfo() == null) continue;
    			RangeModel rangeModel = new RangeModel(pos.getAreaRange());
    			// 找到扩展区域范围内行范围范围
    			// 遍历要删除的行
    			excuteinfo.getOperationdata().forEach(p->{
    				if(rangeModel.getY_start() <= p && rangeModel.getY_end() >= p) {
    					deleteRows.add(p);
    				}
    			});
    			excuteinfo.getBatchOperationData().forEach(p->{
    				for (int i = 0; i < p.getSize(); i++) {
    					int row = p.getOprtPosition() + i;
						if(rangeModel.getY_start() <= row && rangeModel.getY_end() >= row) {
	    					deleteRows.add(row);
						}
					}
    			});
    		}

    		// "delExts" collects extension row ids across events; each new event appends to the
    		// stored list.
    		String str = this.getPageCache().get("delExts");
    		List<Long> delRowIds;
    		if(!StringUtils.isEmpty(str)) {
    			delRowIds = SerializationUtils.fromJsonString(str, List.class);
    		}else {
    			delRowIds = new ArrayList<Long>(16);
    		}
    		// 遍历要删除的行范围，每行选择一个单元格获取主键、
    		for (Integer deleteRow : deleteRows) {
    			// One id per row: the first cell whose EXTROWPKID is not 0. Rows with no such cell
    			// add nothing.
    			List<Cell> cells = sheet.getRow(deleteRow, false);
    			for (Cell cell : cells) {
					if(cell.getEXTROWPKID() !=0) {
						delRowIds.add(cell.getEXTROWPKID());
						break;
					}
				}
			}
    		
    		this.getPageCache().put("delExts", SerializationUtils.toJsonString(delRowIds));
    	}
    	
	}

	private boolean checkFloatAddOrDelRC(NotifyEvent e,AskExcuteInfo excuteinfo) {
		// 浮动相关事件，直接调用校验前，需要判断模板是否设置过浮动
		// 判断当前是纵向还是横向
		if(this.isDirectHoriz() == null) {
			getView().showTipNotification(ResManager.loadKDString("表格没有设置浮动。", "AbstractMultiReportPlugin_15", "fi-bcm-formplugin", new Object[0]));
			e.setCancel(true);
			return true;
		}
		// Safe to unbox, since null was handled above.
		boolean direct = this.isDirectHoriz();
		// Operation 0 means rows and 1 means columns.
		if(direct && excuteinfo.getOperation() == 0) {
				getView().showTipNotification(ResManager.loadKDString("横向罗列区域不能操作行。", "AbstractMultiReportPlugin_10", "fi-bcm-formplugin", new Object[0]));
				e.setCancel(true);
				return true;
		}
		if(!direct && excuteinfo.getOperation() == 1) {
				getView().showTipNotification(ResManager.loadKDString("纵向罗列区域不能操作列。", "AbstractMultiReportPlugin_11", "fi-bcm-formplugin", new Object[0]));
				e.setCancel(true);
				return true;
		}
		// 取操作行列的范围，和基点行列进行比较，有相交则归入对应基点
		List<MatchBaseInfo> matchbaseinfos = this.matchBasePositonWithOperationdata(direct, excuteinfo);
		if(RowColExcuteEnum.DELETECOL == excuteinfo.getMethod() || RowColExcuteEnum.DELETEROW == excuteinfo.getMethod()) {
			matchbaseinfos.forEach(match1->{
				if(match1.getBasepoint() == null) {
					return;
				}
				
				// Returning here skips only this base point; the loop goes on with the others even
				// though the event is already cancelled.
				if(match1.isOnlyOneRowCol) {
					// 系统不允许删除只有一行/列的浮动区域
					getView().showTipNotification(String.format(ResManager.loadKDString("范围为%s的区域只有一行或者一列，不允许删除。",
							"AbstractMultiReportPlugin_12", "fi-bcm-formplugin", new Object[0]),match1.getBasepoint().getDynaRange()));
					e.setCancel(true);
					getSpreadModel().getAreaManager().getDynaDelVal().clear();
					return;
				}
				
				match1.getRowOrcols().forEach(rowcol->{
					if(checkDelRowColByPerm(rowcol)) {
						e.setCancel(true);
						// The "tipshow" flag limits the permission tip to one per base point. It
						// is cleared after each one.
						if(ThreadCache.get("tipshow") == null) {
							ThreadCache.put("tipshow", 1);
							getView().showTipNotification(ResManager.loadKDString("当前用户无此数据权限。", "CslReportProcessPlugin_24", "fi-bcm-formplugin", new Object[0]));
						}
						return;
					}
				});
				ThreadCache.remove("tipshow");
				
				// deleteOlapData receives the whole match and runs once per matched row/column.
				match1.getRowOrcols().forEach(rowcol->{
					this.deleteOlapData(match1);
				});
				
				
			});
		}
		
		// 调节插入的点
		if(RowColExcuteEnum.INSERTCOL == excuteinfo.getMethod() || RowColExcuteEnum.INSERTROW == excuteinfo.getMethod()) {
			for (MatchBaseInfo match : matchbaseinfos) {
				if(match.getBasepoint() != null) {
					this.adjustInsertIndex(excuteinfo, match.getBasepoint().getDynaRange());
				}
			}
		}
		
		
		// 判断删除的行或者列是否包含浮动区域的最后一行/列
		if(RowColExcuteEnum.DELETEROW == excuteinfo.getMethod() || RowColExcuteEnum.DELETECOL == excuteinfo.getMethod()) {
			for (MatchBaseInfo match : matchbaseinfos) {
				if(match.getBasepoint() != null) {
					String range = match.getBasepoint().getDynaRange();
					String[] split = range.split(":");
					// The end cell is the part after ':' in the range. Its column is used when the
					// page cache says horizontal, its row otherwise.
					int endindex = FloatLogicImpl.isDirectHoriz(this.getPageCache()) ? ExcelUtils.pos2X(split[1]) : ExcelUtils.pos2Y(split[1]);
					if(excuteinfo.getOperationdata().contains(endindex)) {
						getView().showTipNotification(ResManager.loadKDString("请不要删除浮动最后一行/列。", "AbstractMultiReportPlugin_14", "fi-bcm-formplugin", new Object[0]));
						e.setCancel(true);
						return true;
					}
				}
			}
		}
		return false;
	}

    private void adjustInsertIndex(AskExcuteInfo excuteinfo, String range) {
		if(RowColExcuteEnum.DELETECOL == excuteinfo.getMethod() || RowColExcuteEnum.DELETEROW == excuteinfo.getMethod()) {
			return;
		}
		String startPoint = range.split(":")[0];
		int start = RowColExcuteEnum.INSERTCOL == excuteinfo.getMethod() ? ExcelUtils.pos2X(startPoint) : ExcelUtils.pos2Y(startPoint);
		// A single insert at the first row/column of a float range is moved one step down, so it
		// lands inside the range and not above it. For a range starting at A5, an insert at
		// pos2Y("A5") becomes that index plus one.
		if(excuteinfo.getOperationdata().size() == 1 && excuteinfo.getOperationdata().get(0) == start) {
			excuteinfo.getOperationdata().clear();
			excuteinfo.getOperationdata().add(start+1);
		}
	}

	@SuppressWarnings("unchecked")
	private List<MatchBaseInfo> matchBasePositonWithOperationdata(boolean direct, AskExcuteInfo excuteinfo) {
		// Works on a deep copy made by serializing and deserializing, because the overload below
		// removes each matched index from the list it gets; the indices in excuteinfo stay
		// untouched.
		List<Integer> operationdata = (List<Integer>) ObjectSerialUtil
				.deSerializedBytes(ObjectSerialUtil.toByteSerialized(excuteinfo.getOperationdata()));
		return this.matchBasePositonWithOperationdata(direct, operationdata);
	}

	/**
	 * Each index is claimed by the first base point or extension area whose range holds it, and is
	 * then removed so later areas never see it. Whatever is left goes into a final entry with null
	 * position and base point, which stands for the plain area. The list is also put in
	 * ThreadCache so adjustPositonInfo can reuse it in the same thread.
	 */
	private List<MatchBaseInfo> matchBasePositonWithOperationdata(boolean direct, List<Integer> operationdata) {
		List<MatchBaseInfo> matchbaseinfos;
		matchbaseinfos = new ArrayList<>();
		for (PositionInfo position : this.getSpreadModel().getAreaManager()
				.getPostionInfoSet()) {
			position.getBasePoints().forEach(basepoint->{
				MatchBaseInfo matchbaseinfo = new MatchBaseInfo(position, basepoint, new ArrayList<Integer>());
				RangeModel rangemodel = SpreadAreaUtil.getRangModel(basepoint.getDynaRange());
				Iterator<Integer> dataiterator = operationdata.iterator();
				while(dataiterator.hasNext()) {
					Integer data = dataiterator.next();
					if(direct) {
						if(data >= rangemodel.getX_start() && data <= rangemodel.getX_end()) {
							matchbaseinfo.getRowOrcols().add(data);
							dataiterator.remove();
						}
						// The one-row/column flag is set only while indices are still left to
						// test, so with an empty list it stays false.
						if(rangemodel.getX_start() == rangemodel.getX_end()) {
							matchbaseinfo.setOnlyOneRowCol(true);
						}
					}else {
						if(data >= rangemodel.getY_start() && data <= rangemodel.getY_end()) {
							matchbaseinfo.getRowOrcols().add(data);
							dataiterator.remove();
						}
						if(rangemodel.getY_start() == rangemodel.getY_end()) {
							matchbaseinfo.setOnlyOneRowCol(true);
						}
					}
				}
				if(matchbaseinfo.getRowOrcols().size() > 0) {
					matchbaseinfos.add(matchbaseinfo);
				}
			});
			
			// 判断是否有拓展区域
			if(position.getExtendInfo() != null) {
				RangeModel rangemodel = SpreadAreaUtil.getRangModel(position.getAreaRange());
				MatchBaseInfo matchBaseInfo = new MatchBaseInfo(position, new ArrayList<Integer>());
				Iterator<Integer> it = operationdata.iterator();
				while(it.hasNext()) {
					Integer data = it.next();
					// Extension areas are matched on rows only, whatever the float direction.
					if(data >= rangemodel.getY_start() && data <= rangemodel.getY_end()) {
						matchBaseInfo.getRowOrcols().add(data);
						it.remove();
					}
					if(rangemodel.getY_start() == rangemodel.getY_end()) {
						matchBaseInfo.setOnlyOneRowCol(true);
					}
				}
				// Unlike base-point entries, an extension-area entry is added even when it matched
				// nothing.
				matchbaseinfos.add(matchBaseInfo);
			}
			
		}
		// 收集非浮动或者拓展区域的删除记录
		MatchBaseInfo matchBaseInfo = new MatchBaseInfo(null, null, operationdata);
		matchbaseinfos.add(matchBaseInfo);
		ThreadCache.put("matchbaseinfowithrowcol", matchbaseinfos);
		return matchbaseinfos;
	}

	/**
	 * The direction comes from the first base point of the first float position. Null means the
	 * sheet has no float position.
	 */
	private Boolean isDirectHoriz() {
		for (PositionInfo position : this.getSpreadModel().getAreaManager()
				.getPostionInfoSet()) {
			if(position.isFloatPosition()) {
				return position.getBasePoints().get(0).isDirectHoriz();
			}
		}
		return null;	
	}

    private boolean isClickOnFloatArea(SpreadPostDataInfo spreadPostDataInfo) {
        List<Integer> selrows = spreadPostDataInfo.getSelRows();
        List<Integer> selcols = spreadPostDataInfo.getSelCols();
        ClickOnFloatRecord record = new ClickOnFloatRecord();
        getSpreadModel().getAreaManager().getPostionInfoSet().forEach(position->{
        	position.getBasePoints().forEach(basepoint->{
                RangeModel rangemodel = SpreadAreaUtil.getRangModel(basepoint.getDynaRange());
                if(basepoint.isDirectHoriz()) {
                	// Horizontal base points check every selected column, while vertical ones stop
                	// at the first row hit; both give the same result.
                	Iterator<Integer> coliterator = selcols.iterator();
                	while(coliterator.hasNext()) {
                		Integer it = coliterator.next();
                		if(it < rangemodel.getX_start() || it> rangemodel.getX_end()) {
                			continue;
                		}
                		record.ison = true;
                	}
                	return;
                }
                Iterator<Integer> rowiterator = selrows.iterator();
                while(rowiterator.hasNext()) {
                	Integer it = rowiterator.next();
            		if(it < rangemodel.getY_start() || it> rangemodel.getY_end()) {
            			continue;
            		}
            		record.ison = true;
            		break;
                }
			});
        });
		return record.ison;
        
    }

    private boolean isClickOnExtArea(SpreadPostDataInfo spreadPostDataInfo) {
        List<Integer> selrows = spreadPostDataInfo.getSelRows();
        return isInExtAreaRecord(selrows);
		
    }
    
	private boolean isInExtAreaRecord(List<Integer> selrows) {
		ClickOnFloatRecord record = new ClickOnFloatRecord();
		getSpreadModel().getAreaManager().getPostionInfoSet().forEach(position->{
			if(position.getExtendInfo() == null) {
				return;
			}
	        RangeModel rangemodel = SpreadAreaUtil.getRangModel(position.getAreaRange());
	        Iterator<Integer> rowiterator = selrows.iterator();
	        while(rowiterator.hasNext()) {
	        	Integer it = rowiterator.next();
	    		if(it < rangemodel.getY_start() || it> rangemodel.getY_end()) {
	    			continue;
	    		}
	    		record.ison = true;
	    		break;
	        }
		});
		return record.ison;
	}

    private void LockOrUnlockSpreadItems(boolean lock) {
    	SpreadClientInvoker.invokeSpreadToolBarItems(getView().getService(IClientViewProxy.class), "report", lock);
    }

    private void returndatatoView(AskExcuteInfo excuteinfo) {
    	SpreadBasePlugin.updateRowAndCol2View(getClientViewProxy(), "report", excuteinfo);
		
	}

    @SuppressWarnings("unchecked")
    private void adjustPositonInfo(AskExcuteInfo excuteinfo) {
    	// Reuses the list built during validation in this thread. Without it, the list is rebuilt
    	// with operation 1 taken as horizontal.
    	List<MatchBaseInfo> matchbaseinfos = (List<MatchBaseInfo>) ThreadCache.get("matchbaseinfowithrowcol", ()->{
    		boolean isdirectHoriz = excuteinfo.getOperation() == 1 ? true : false;
    		return this.matchBasePositonWithOperationdata(isdirectHoriz, excuteinfo);
    	});
    	// Marks are cleared before the ranges shift and set again afterwards, so they follow the
    	// new ranges.
    	matchbaseinfos.forEach(matchbaseinfo->{
    		BasePointInfo currentbasepositinfo = matchbaseinfo.getBasepoint();
    		if(currentbasepositinfo != null) {
    			MarkSpecialCell.markSpecialCells(currentbasepositinfo, false, getView(), "report");
    		}
    	});
    	
		for (PositionInfo posInfo : this.getSpreadModel().getAreaManager().getPostionInfoSet()) {
			if(posInfo.getExtendInfo() != null) {
				MarkSpecialCell.markSpecialCells(posInfo, false, getView(), "report");
			}
		}
    	
    	this.returndatatoView(excuteinfo);
		boolean deleteOrAdd = excuteinfo.getMethod() == RowColExcuteEnum.DELETECOL || excuteinfo.getMethod() == RowColExcuteEnum.DELETEROW ? true : false;
		excuteinfo.getOperationdata().forEach(dealdata->{
			// Each single index shifts every position by one: -1 for deletes, +1 for inserts.
			AdjustRangeEvent adjust = new AdjustRangeEvent(dealdata, excuteinfo.getOperation(), deleteOrAdd ? -1 : +1);
			adjust.setCheck(excuteinfo.isCheck());
			this.getSpreadModel().getAreaManager().getPostionInfoSet().forEach(pos->{
				pos.adjustRange(adjust);
			});
		});	
		
		excuteinfo.getBatchOperationData().forEach(dealdata->{
			// A batch entry shifts by its size, so deleting 3 rows at one position gives -3.
			AdjustRangeEvent adjust = new AdjustRangeEvent(dealdata.getOprtPosition(), excuteinfo.getOperation(), dealdata.getSize() * (deleteOrAdd ? -1 : +1));
			adjust.setCheck(excuteinfo.isCheck());
			this.getSpreadModel().getAreaManager().getPostionInfoSet().forEach(pos->{
				pos.adjustRange(adjust);
			});
		});		
		
		matchbaseinfos.forEach(matchbaseinfo->{
    		BasePointInfo currentbasepositinfo = matchbaseinfo.getBasepoint();
    		if(currentbasepositinfo != null) {
        		// F7 cells are set again only after inserts, since new rows or columns need them.
        		if(!deleteOrAdd) {
        			this.setF7CellByBaseInfo(currentbasepositinfo);
        		}
    			MarkSpecialCell.markSpecialCells(currentbasepositinfo, true, getView(), "report");
    		}
    	});
		
		for (PositionInfo posInfo : this.getSpreadModel().getAreaManager().getPostionInfoSet()) {
			if(posInfo.getExtendInfo() != null) {
				MarkSpecialCell.markSpecialCells(posInfo, true, getView(), "report");
			}
		}
    	
		
		// 寻找单位
		this.findPositionOfUnit(excuteinfo.getOperation()+1);
		
		ExtReportViewHandle viewHandle = new ExtReportViewHandle(getClientViewProxy(), "report", getView());
		viewHandle.lockExtSourceCols(this.getSpreadModel());
    }

    private void updateFrontFormulaToData() {
		Map<String, String> params = new HashMap<>(4);
		// The client returns the formulas through invokeAction to updateFormula below.
		params.put(SpreadProperties.SetUpdateFrontFormula.SI.k(), "0");
		params.put(SpreadProperties.SetUpdateFrontFormula.OPTIONS.k(), "all");
		params.put(SpreadProperties.SetUpdateFrontFormula.CALLBACK.k(), "invokeAction");
		params.put(SpreadProperties.SetUpdateFrontFormula.INVOKEMETHOD.k(), "updateFormula");
		SpreadClientInvoker.invokeGetFormulaMethod(getClientViewProxy(), "report", params);
	}
	
    /**
     * Takes a compressed JSON array of {r, c, f} entries and writes each formula into sheet 0.
     * Input that is not a string, or is empty, is ignored.
     */
    public void updateFormula(Object formulaJson) {
    	if (formulaJson instanceof String && StringUtils.isNotEmpty(formulaJson.toString())) {
    		JSONArray objArray = JSONObject.parseArray(ObjectSerialUtil.uncompress(formulaJson.toString()));
    		Sheet sheet = getSpreadModel().getBook().getSheet(0);
    		for (int i = 0; i < objArray.size(); i++) {
    			JSONObject json = objArray.getJSONObject(i);
    			int r = json.getIntValue(SpreadProperties.SetUpdateFrontFormula.R.k());
    			int c = json.getIntValue(SpreadProperties.SetUpdateFrontFormula.C.k());
    			String f = json.getString(SpreadProperties.SetUpdateFrontFormula.F.k());
    			sheet.getCell(r, c).setFormula(f);
    		}
    		this.cacheSpreadModel();
    	}
    }

    /**
     * For each row or column index in the match, gathers one member per dimension and records a
     * delete entry for the float area. Members are keyed by dimension number in mem2dim, so a
     * later member of the same dimension replaces an earlier one.
     */
    private void deleteOlapData(MatchBaseInfo matchbaseinfo) {
        PositionInfo currentpositinfo = matchbaseinfo.getPositioninfo();
        BasePointInfo currentbasepositinfo = matchbaseinfo.getBasepoint();
        Map<String, String> mem2dim = new HashMap<String, String>(16);
        matchbaseinfo.getRowOrcols().forEach(val -> {
            // Stays -1 when no inner line is fixed. Otherwise it ends as the offset of the last
            // non-floated line, and that cell is skipped in the walk below.
            int offset = -1;
            List<String> fixmembers = new ArrayList<>();
            for (BasePointInnerLineInfo lineinfo : currentbasepositinfo.getBasePointInnerLineInfo()){
                if (!lineinfo.isFloated()){
                    offset = lineinfo.getOffset();
                    fixmembers.add(lineinfo.getDynaMembScopes().get(0).getMember().getNumber());
                    // A non-floated line takes the member of its first scope as the fixed member
                    // of its dimension.
                    mem2dim.put(lineinfo.getDynaMembScopes().get(0).getMember().getDimension().getNumber(), lineinfo.getDynaMembScopes().get(0).getMember().getNumber());
                }
            }

            RangeModel basepoint = SpreadAreaUtil.getRangModel(currentbasepositinfo.getDynaRange());
            // 1 means the float runs down a column: the walk covers rows Y_start..Y_end in column
            // val. Any other value walks columns X_start..X_end in row val.
            int direct = currentbasepositinfo.getDirect();
            Cell seqCell = null;
            //缓存为fix的维度为数据字段，因为这类维度为固定的
            if (direct == 1){
                // The first cell of the line is the one checked below for a "seqobject" member.
                seqCell = getSpreadModel().getBook().getSheet(0).getCell(basepoint.getY_start(), val);
                for (int i = basepoint.getY_start(); i <= basepoint.getY_end(); i++) {
                    // Skips the cell already covered by the fixed inner line. For example, Y_start
                    // 3 and offset 1 skip row 4.
                    if (i != basepoint.getY_start() + offset) {
                        if (getSpreadModel().getBook().getSheet(0).getCell(i, val).getMemberFromUserObject() != null){
                            getSpreadModel().getBook().getSheet(0).getCell(i, val).getMemberFromUserObject().forEach(e->{
                                fixmembers.add(e.getNumber());
                                mem2dim.put(e.getDimension().getNumber(), e.getNumber());
                            });
                        }
                    }
                }
            }else {
                seqCell = getSpreadModel().getBook().getSheet(0).getCell(val, basepoint.getX_start());
                for (int i = basepoint.getX_start(); i <= basepoint.getX_end(); i++) {
                    if (i != basepoint.getX_start() + offset) {
                        if(getSpreadModel().getBook().getSheet(0).getCell(val, i).getMemberFromUserObject() != null){
                            getSpreadModel().getBook().getSheet(0).getCell(val, i).getMemberFromUserObject().forEach(e->{
                                fixmembers.add(e.getNumber());
                                mem2dim.put(e.getDimension().getNumber(), e.getNumber());
                            });
                        }
                    }
                }
            }
            if (seqCell != null && seqCell.getUserObject("seqobject") != null){
                DimMember seqmem = (DimMember)seqCell.getUserObject("seqobject");
                fixmembers.add(seqmem.getNumber());
                mem2dim.put(seqmem.getDimension().getNumber(), seqmem.getNumber());
            }

            // mem2dim is not reset between keys, so each key's members are added on top of those
            // gathered so far.
            Map<Integer, List<IDimMember>> memberposition = currentbasepositinfo.getFixMemberPosition();

            memberposition.forEach((key, value) ->{
                value.forEach(member -> mem2dim.put(member.getDimension().getNumber(), member.getNumber()));
                PositionInfo ps = getSpreadModel().getAreaManager().searchStorePositionInfo(currentpositinfo);
                // A delete entry is recorded only once every column and row dimension of the
                // template has a member. Until then the member set is incomplete and this key is
                // skipped.
                if (getColAndRowNum() == mem2dim.size()){
                    List<String> newmems = FloatLogicImpl.sortMemByDim(getSpreadModel(), mem2dim, ps);
                    getSpreadModel().getAreaManager().putDynaDelVal(ps, newmems.toArray(new String[newmems.size()]), null);
                }
            });
        });
    }

    /**
     * Counts only the first area range entry. For example, 2 column and 3 row dimensions give 5.
     */
    private int getColAndRowNum() {
        return getTemplateModel().getAreaRangeEntries().get(0).getColDimEntries().size()
                + getTemplateModel().getAreaRangeEntries().get(0).getRowDimEntries().size();
    }

	protected void reportTabSelected(TabSelectEvent evt) {
    	String tabKey = evt.getTabKey();
		// Stored before the branch, because the tab is not switched here when the save prompt is
		// shown.
		getPageCache().put("tabkey_selected",tabKey);
		// Prompts only when there are unsaved changes, the period allows saving and the user has
		// the permission. Otherwise it switches straight away.
		if (needAutoSave() && !checkPeriodCanNotSave() && isHasPerm()) {  // 关闭或未启用不要弹出保存提示,附加权限判断
			showConfirm(ResManager.loadKDString("数据已经发生变化,是否进行保存？", "AbstractMultiReportPlugin_16", "fi-bcm-formplugin", new Object[0]), "change_confirm");
		} else {
			 switchTab(tabKey);
		     showTipsUpdateTemplate();
		     loadReport();
		}
	}
    
    public boolean isHasPerm() {
        int isHasPerm = BcmBasePluginUtil.checkPermission(getUserId(), getModelId(), AppMetadataCache.getAppInfo("cm").getId(),
                "bcm_report_list", "4715a0df000000ac");
        // Only a result of exactly 1 counts as granted.
        return isHasPerm == 1 ;
    }

	@Override
    protected void setFloatF7Cell() {
        boolean hasCache = false;
        for (PositionInfo positionInfo : getSpreadModel().getAreaManager().getPostionInfoSet()) {
            if (positionInfo.getBasePoints()!=null&&positionInfo.getBasePoints().size()>0){
                for (BasePointInfo basePointInfo : positionInfo.getBasePoints()) {
                    setF7CellByBaseInfo(basePointInfo);
                    // The float direction is cached once, from the first base point found in any
                    // position.
                    if(!hasCache){
                        FloatLogicImpl.cacheFloatType(getPageCache(), basePointInfo.isDirectHoriz());
                        hasCache = true;
                    }
                }
            }
        }
    }
    
    private void setF7CellByBaseInfo(BasePointInfo basePointInfo){
        List<Integer> loca = new ArrayList<>();
        for (BasePointInnerLineInfo basePointInnerLineInfo : basePointInfo.getBasePointInnerLineInfo()) {
            // An offset of -1 means the line has no position in the area and gets no F7 cell.
            if (basePointInnerLineInfo.getOffset() != -1) {
                // The first line at an offset gets type 0 and later lines at the same offset get
                // type 1. The global "isNoTipFloatMem" flag forces type 1 for all of them.
                int f7type = (loca.contains(basePointInnerLineInfo.getOffset())) ? 1 : 0;
                if (ConfigServiceHelper.getGlobalBoolParam("isNoTipFloatMem")) {
                    f7type = 1;
                }
                loca.add(basePointInnerLineInfo.getOffset());
                // 获取innerLine区域，设置多成员F7
                String innerLineRange = TemplateFloatUtil.appendLineArea(basePointInnerLineInfo, basePointInfo);
                // An empty range would give no start cell, so the line is skipped.
                if (innerLineRange.isEmpty()) {
                    continue;
                }
                String[] innerLineRangeArr = innerLineRange.split(":");
                TemplateFloatUtil.invokeJsSetF7TypeCellMethod(innerLineRange, innerLineRangeArr[0], getClientViewProxy(), f7type);
            }
        }
    }

    @Override
    protected void enableControl() {
        boolean exitButNotisCSTE = false;
        String bpnumber = FloatLogicImpl.getBpNumber(getSpreadModel());
        // Locking applies only when a base point number exists and differs from "CSTE".
        if (bpnumber != null && !"CSTE".equals(bpnumber)){
            exitButNotisCSTE = true;
        }
        List<Map<String, Object>> cells = new ArrayList<>();
        Map<String, Object> cell = new HashMap<>(4);
        // One block from cell (0,0) spanning the sheet's maximum rows and columns, so the whole
        // sheet is locked or unlocked at once.
        cell.put(SpreadProperties.LockCellMethod.R.k(), 0);
        cell.put(SpreadProperties.LockCellMethod.C.k(), 0);
        cell.put(SpreadProperties.LockCellMethod.RC.k(), getEffectiveSheet().getMaxRowCount());
        cell.put(SpreadProperties.LockCellMethod.CC.k(), getEffectiveSheet().getMaxColumnCount());
        cells.add(cell);
		// Locks and disables saving only outside consolidation, for a non-CSTE base point and a
		// non-leaf entity. Every other case re-enables both.
		if (!isCsl() && exitButNotisCSTE && !isLeafNodeOfEntity()) {
		    getView().setEnable(false, "btn_save");
		    // 用光标锁定
		    SpreadClientInvoker.invokeLockCellMethod(getClientViewProxy(),"report", cells);
		} else {
			getView().setEnable(true, "btn_save");
			SpreadClientInvoker.invokeUnLockCellMethod(getClientViewProxy(), "report", cells);
        }
    }
    
    public void spreadF7Click(int row, int col) {
        Cell cell = getEffectiveSheet().getCell(row, col);
        // The period check runs before the data permission check, so a closed period shows its own
        // tip first.
        if (checkPeriodCanNotSave()) {
            getView().showTipNotification(ResManager.loadKDString("当前组织数据期间已关闭或未开启，无法进行操作。", "CslReportProcessPlugin_24", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        if (checkChangeFloatF7ByPerm(cell)) {
            getView().showTipNotification(ResManager.loadKDString("当前用户无此数据权限。", "CslReportProcessPlugin_24", "fi-bcm-formplugin", new Object[0]));
            return;
        }

        BasePointInnerLineInfo[] innerInfo = TemplateFloatUtil.findInnerInfoFromFolatSetting(getSpreadModel(), row, col);
        // Extended float dimensions take precedence. Inner float settings are used only when the
        // clicked column is not one of them.
        if (showExtFloatF7(row, col)) {
            return;
        }
        
        if (innerInfo == null || innerInfo.length == 0) {
            return;
        }
        // A single floating dimension opens the member F7 directly. Several dimensions open the
        // member-set list form instead.
        if (innerInfo.length == 1) {	
        	QFilter numberFilter = new QFilter("number", "=", innerInfo[0].getDimension().getNumber());
        	DynamicObject dimObj = BusinessDataServiceHelper.loadSingle("bcm_dimension", "id,number,name,dseq,membermodel", new QFilter[]{getQFilterByModelID(), numberFilter});
        	getModel().setValue("spreadf7type", dimObj.get("membermodel"));
        	QFilter filter = null;
        	try {
        		filter = TemplateFloatUtil.getFilterByInnerInfo(innerInfo[0],getTemplateModel().getModelId(), dimObj.getLong("id"));
        	} catch(Exception e) {
        		getView().showTipNotification(
        				String.format(ResManager.loadKDString("“%1$s”模板浮动设置异常，异常原因：%2$s", "AbstractMultiReportPlugin_17", 
        						"fi-bcm-formplugin", new Object[0]), getTemplateModel().getName(), e.getMessage()));
        		return;
        	}
            // Without a scope filter, the F7 offers every member of the dimension.
            if (filter == null) {
                filter = new QFilter("dimension", "=", dimObj.get("id"));
            }

        	ItemClassEdit bsEdit0 = (ItemClassEdit)this.getControl("spreadf7");
            SpreadMulItemClassEdit bsEdit = new SpreadMulItemClassEdit(bsEdit0);
            bsEdit.setQFilter(filter);
            bsEdit.addBeforeF7SelectListener(this);
            bsEdit.click();
        } else {
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("bcm_template_membsetlist");
            formShowParameter.setParentPageId(this.getView().getPageId());
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            PositionInfo e = TemplateFloatUtil.getPositionInfobyMemberCell(getSpreadModel(), row, col);
            formShowParameter.setCustomParam("areaRange", e.getAreaRange());
            formShowParameter.setCustomParam("originalarearange", e.getOriginalAreaRange());
            List<Long> ids = TemplateFloatUtil.getMemIdsByCell(getEffectiveSheet().getCell(row, col), this.getModelId());
            if(ids != null) {
            	formShowParameter.setCustomParam("ids", Joiner.on(";").join(ids));
            }
            // Direction 1 of the first base point means a column float. Any other value is treated
            // as a row float.
            boolean isRowDim = e.getBasePoints().get(0).getDirect() != 1;
            if (isRowDim) {
                formShowParameter.setCustomParam("positionType", PositionTypeEnum.ONROW.getValue());
            } else {
                formShowParameter.setCustomParam("positionType", PositionTypeEnum.ONCOL.getValue());
            }
            formShowParameter.setCustomParam("isRowDim", isRowDim);
            formShowParameter.setCustomParam("isFloat", "true");
            String[] nums = new String[innerInfo.length];
            for (int i = 0; i < nums.length; i++) {
                nums[i] = innerInfo[i].getDimension().getNumber();
            }
            formShowParameter.setCustomParam("numbers", SerializationUtils.toJsonString(nums));
            formShowParameter.setCustomParam(KEY_TEMPLATE_MODEL, this.getTemplateModelSerial());
            formShowParameter.setCustomParam("innerInfo", ObjectSerialUtil.toByteSerialized(innerInfo));
            // The chosen members come back through the "cellF7" close callback.
            CloseCallBack closeCallBack = new CloseCallBack(this, "cellF7");
            formShowParameter.setCloseCallBack(closeCallBack);
            this.getView().showForm(formShowParameter);
        }
    }
    
    
    /**
     * 点击扩展浮动维度的单元格时打开F7，已处理时返回true
     */
    private boolean showExtFloatF7( int row, int col ) {
        PositionInfo posInfo = getSpreadModel().getInAreaPositionByXY(row, col);
        if (posInfo == null) {		//点击的单元格不在任意区域内
            return false;
        }
        int startRowIndex = ExcelUtils.pos2Y(posInfo.getAreaRange().split(":")[0]);
        // The extended dimension number sits in the row above the area. When the area starts at
        // row 0, row 0 itself is read. For example, an area starting at row index 5 reads row 4.
        int headerRow = startRowIndex >= 1 ? startRowIndex - 1 : startRowIndex;
        String extFloatDimNum = getEffectiveSheet().getCell(headerRow, col).getEXTColNumber();
        for (FloatDimInfo floatdim : posInfo.getExtendInfo().getFloatdims()) {
            if (floatdim.getDimension().getNumber().equals(extFloatDimNum)) {
                QFilter numberFilter = new QFilter("number", "=", extFloatDimNum);
                DynamicObject dimObj = BusinessDataServiceHelper.loadSingle("bcm_dimension", "id,number,name,dseq,membermodel", new QFilter[]{getQFilterByModelID(), numberFilter});
                getModel().setValue("spreadf7type", dimObj.get("membermodel"));
                QFilter filter = null;
                try {
                    filter = TemplateFloatUtil.getFloatQFilter(getTemplateModel().getModelId(), dimObj.getLong("id"), floatdim.getDynaMembScopes(), extFloatDimNum);
                } catch (Exception e) {
                    getView().showTipNotification(String.format(ResManager.loadKDString("“%1$s”模板浮动设置异常，异常原因：%2$s", "AbstractMultiReportPlugin_17", "fi-bcm-formplugin", new Object[0]), getTemplateModel().getName(), e.getMessage()));
                    return true;
                }
                // A fixed member narrows the F7 to that one member number, leaving out
                // shared-storage members.
                if (filter != null && floatdim.isFixMember()) {
                    filter.and(new QFilter("number", "=", floatdim.getMember().getNumber()));
                    filter.and(new QFilter("storagetype", "!=", StorageTypeEnum.SHARE.getOIndex()));
                }
                if (filter == null) {
                		filter = new QFilter("dimension", "=", dimObj.get("id"));
                }

                ItemClassEdit bsEdit0 = (ItemClassEdit) this.getControl("spreadf7");
                SpreadMulItemClassEdit bsEdit = new SpreadMulItemClassEdit(bsEdit0);
                bsEdit.setQFilter(filter);
                //为了扩展浮动维度而做的变化
                bsEdit.setQueryInfo(this.getModelNumber(), extFloatDimNum, floatdim.getDynaMembScopes());
                bsEdit.addBeforeF7SelectListener(this);
                bsEdit.click();
                 // Returns true once a matching extended dimension has opened its F7, so the
                 // caller stops there.
                 return true;
            }
        }
        return false;
    }
    
    public String getExtColNumber(int row, int col) {
        PositionInfo posInfo = getSpreadModel().getInAreaPositionByXY(row, col);
        if (posInfo == null) {		//点击的单元格不在任意区域内
            // An empty string is returned when the cell lies outside every area.
            return "";
        }
        int startRowIndex = ExcelUtils.pos2Y(posInfo.getAreaRange().split(":")[0]);
        int headerRow = startRowIndex >= 1 ? startRowIndex - 1 : startRowIndex;
        return getEffectiveSheet().getCell(headerRow, col).getEXTColNumber();
    }
    //F7 查找
    public void spreadF7LookUpData(LookUpDataArgs args) {
        // Lookup on extended float columns is handled first. When it applies, the inner float and
        // enum lookups are skipped.
        boolean isLookUp = CellEventService.extFloatF7LookUpData(args, this, getSpreadModel(), "report", getClientViewProxy());
        if (isLookUp){
            return;
        }
        BasePointInnerLineInfo[] innerInfo = TemplateFloatUtil.findInnerInfoFromFolatSetting(getSpreadModel(), args.getR(), args.getC());
        // Cells with float settings never fall through to the enum lookup. Only the
        // single-dimension case gets lookup members.
        if (innerInfo != null && innerInfo.length != 0) {
            if (innerInfo.length == 1) {
                CellEventService.setFloatLookUpMembers(args ,this
                        , "report", getClientViewProxy()
                        , innerInfo[0].getDimension().getNumber(), innerInfo[0].getDynaMembScopes());
            }
            return;
        }
        Map<String, Object> data = CellEventService.setEnumValues(getModelId(), getSpreadModel(), getPageCache(), args);
        // An empty enum result shows a tip instead of sending empty lookup data.
        if (MapUtils.isNotEmpty(data)) {
            this.getClientViewProxy().invokeControlMethod("report", "setLookupData", new Object[]{data});
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("没有枚举项。", "AbstractMultiReportPlugin_19", "fi-bcm-formplugin", new Object[0]));
        }
    }

	public void setSpreadF7Item(F7ItemFillBackArgs arg) {
		// The float display pattern is shifted by one so that 0 can mean "no pattern". For
		// example, a pattern with ordinal 2 is passed on as 3.
		BasePointInnerLineInfo[] innerInfo = TemplateFloatUtil.findInnerInfoFromFolatSetting(getSpreadModel() , arg.getR() , arg.getC());
		PositionInfo.FloatMemDisplayPattern pattern  = TemplateFloatUtil.findFloatDisplayPattern(getSpreadModel() , arg.getR() , arg.getC());
		int ordinal = pattern == null ?0 : pattern.ordinal()+1;
		// A cell inside a floating inner-line setting takes the pick as a dimension member. Any
		// other cell stores the picked name as a plain value.
		if(innerInfo != null && innerInfo.length!=0  ){
			// Keeps the member numbers the cell held before this pick. controlFloatStyle later
			// compares locked cells against them.
			List<String> numbers = new ArrayList<>(16);
			Cell  cell = getSpreadModel().getBook().getSheet(0).getCell(arg.getR(), arg.getC());
			List<IDimMember> memberFromUserObject = cell.getMemberFromUserObject();
			if(memberFromUserObject !=  null ){
				for(IDimMember m:memberFromUserObject){
					if(m!= null){
						numbers.add(m.getNumber());
					}
				}
			}
			if(StringUtils.isEmpty(arg.getNumber())){
				getEffectiveSheet().getCell(arg.getR(), arg.getC()).clearMembersOfUserObject();
			}else {
				// Only the dimension of the first inner info is used, even when several are
				// configured.
				QFilter numberFilter = new QFilter("number","=", innerInfo[0].getDimension().getNumber());
				DynamicObject dimObj = BusinessDataServiceHelper.loadSingle("bcm_dimension","id,number,name,dseq,membermodel" , new QFilter[]{getQFilterByModelID() , numberFilter});
				IDimension dimension = ObjectConvertUtils.toIDimension(dimObj);
				IDimMember member = new DimMember(arg.getName(),arg.getNumber(),arg.getName(),dimension);
				// Members are cleared before the add, so the cell ends up holding exactly the one
				// picked member.
				getEffectiveSheet().getCell(arg.getR(), arg.getC()).clearMembersOfUserObject();
				getEffectiveSheet().getCell(arg.getR(), arg.getC()).addDim2UserObject(member);
			}
			invokeJsupdateCellValues(arg.getR(),arg.getC(), ordinal);
			PositionInfo ps = TemplateFloatUtil.getPositionInfobyMemberCell(getSpreadModel() ,arg.getR(),arg.getC());
			// Clearing the pick also clears the dependent cells, starting from the selector start
			// cell.
			if (arg.getName().isEmpty()) {
				List<Map<String, Object>> cells = collectNeedToClearCell(FloatLogicImpl.isDirectHoriz(getPageCache()), ps, getSelectorStartRow(), getSelectorStartCol(),true,true,true);
				if(cells.size()>0){
					SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(),"report", Lists.newArrayList(cells));
				}
			}
            TemplateFloatUtil.setMsgBack2Cell(getModelId(), getSpreadModel(), arg.getR(), arg.getC(), null, false, true);
			//设置枚举列
			setEnumStyle(arg, ps);
			RangeModel rangeModel;
			// A horizontal float takes its effective range from the column, and a vertical float
			// takes it from the row.
			if (isDirectHoriz()) {
				rangeModel = FloatLogicImpl.getFloatEffRange(getSpreadModel(), Collections.singletonList(arg.getC()));
			} else {
				rangeModel = FloatLogicImpl.getFloatEffRange(getSpreadModel(), Collections.singletonList(arg.getR()));
			}
			controlFloatStyle(numbers, rangeModel);

			// The pending update commands go to the client in one call. The model is cached
			// afterwards so the server copy matches what the client was sent.
			SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(),getSpreadKey(), commands);
			cacheSpreadModel();
		}else{
			Cell cell = getSpreadModel().getBook().getSheet(0).getCell(arg.getR(), arg.getC());
			// The name is first tried as a number. Text that cannot be parsed falls into the catch
			// and is stored as text. For example, "12.50" becomes a BigDecimal and "Cash" stays a
			// string.
			try {
				BigDecimal va = new BigDecimal(arg.getName());
				if (cell.setValue(va)){
					setModified(true);
				}
			}catch (Exception e){
				cell.setValue(arg.getName());
				PositionInfo posInfo = getSpreadModel().getInAreaPositionByXY(arg.getR(), arg.getC());
				if(posInfo != null && posInfo.getExtendInfo() != null){
					String dimNumber = getExtColNumber(arg.getR(), arg.getC());

					// Only float dims whose number equals the extension column's number trigger
					// the fill-back. The fill-back runs once for each matching dim.
					for(FloatDimInfo floatdim : posInfo.getExtendInfo().getFloatdims()){
						if(!floatdim.getDimension().getNumber().equals(dimNumber)){
							continue;
						}
						ListSelectedRowCollection resulst = new ListSelectedRowCollection();
						// arg.getId() must parse as a long. Otherwise the NumberFormatException is
						// thrown from inside this catch block.
						ListSelectedRow selectedRow = new ListSelectedRow(Long.valueOf(arg.getId()));
						selectedRow.setName(arg.getName());
						selectedRow.setNumber(arg.getNumber());
						resulst.add(selectedRow);
						fillF7callBack(false , resulst);
					}
				}
			}
			// The cell is flagged as changed on both the numeric and the text path.
			cell.setChangeVal(true);
			cacheSpreadModel();
			invokeSpreadUpdateValueMethod(Lists.newArrayList(packedUpdateCellMap(arg.getR(),arg.getC(), cell.getValue())));
		}
	}

	protected void setEnumStyle(F7ItemFillBackArgs arg, PositionInfo ps) {
		if (FloatLogicImpl.isDirectHoriz(getPageCache())) {
			EnumStyleCellUtils.setEnumStyleCell(this, getPageCache(), null, Collections.singletonList(arg.getC()), ps.getAreaRange());
		} else {
			EnumStyleCellUtils.setEnumStyleCell(this, getPageCache(), Collections.singletonList(arg.getR()), null, ps.getAreaRange());
		}
	}

	public boolean isUsageQueryTemplate() {
		return TemplateUsageEnum.FORQUERY.getValue().equals(getTemplateModel().getUsage());

	}
	public boolean isOnlyReadTemplate() {
		return getTemplateModel().getIsOnlyRead();
	}

	/**
	 * Returns true for non-leaf members and for label-storage members. A member not found in the
	 * cache returns false.
	 */
	public boolean isNoneLeafOrLableMember(IDimMember iDimMember) {
		String dimNumber = iDimMember.getDimension().getNumber();
		String number = iDimMember.getNumber();
		IDNumberTreeNode numberTreeNode = MemberReader.findMemberByNumber(getModelNumber(),dimNumber, number);
		if (numberTreeNode != IDNumberTreeNode.NotFoundTreeNode) {
			return !numberTreeNode.isLeaf() || StorageTypeEnum.LABEL == numberTreeNode.getStorageType();
		}
		return false;
	}

	/**
	 * Page members are put after viewpoint members, so a page member overrides a viewpoint member
	 * of the same dimension. Members with no tree node are skipped.
	 */
	public Map<String,Pair<Long, String>> getPageViewMember(){
		String modelNum =MemberReader.findModelNumberById( getModelId());
		Map<String,Pair<Long, String>> map = new HashMap<>(16);
		getSpreadModel().getFilter().getViewPointDomain().getAllMembers().forEach(e->{
			String dimNum = e.getDimension().getNumber();
			String number = e.getNumber();
			IDNumberTreeNode numberTreeNode = MemberReader.findMemberByNumber(modelNum,dimNum, number);
			if(numberTreeNode !=null) {
				map.put(dimNum, Pair.onePair(numberTreeNode.getId(), number));
			}
		});

		getSpreadModel().getFilter().getPageDomain().getAllMembers().forEach(e->{
			String dimNum = e.getDimension().getNumber();
			String number = e.getNumber();
			IDNumberTreeNode numberTreeNode = MemberReader.findMemberByNumber(modelNum,dimNum, number);
			if(numberTreeNode !=null) {
				map.put(dimNum, Pair.onePair(numberTreeNode.getId(), number));
			}
		});
		return map;
	}

	/**
	 * statusControl(false) returns the lockable cells, keyed as "row:<r>col:<c>".
	 */
	protected void controlFloatStyle(List<String> numbers, RangeModel rangeModel) {
		ReportStyleHandle reportStyleHandle = new ReportStyleHandle(this);
		reportStyleHandle.setRangeModel(rangeModel);
		Map<String, Map<String, Object>> map = reportStyleHandle.statusControl(false);
		clearNeedToLockCell(map, numbers);
	}

	/**
	 * 清除浮动维被锁定的单元格
	 */
	private void clearNeedToLockCell(Map<String, Map<String, Object>> map, List<String> numbers) {
		// A null list clears nothing. An empty list clears every locked, changed data cell.
		if(numbers!=null) {
			getEffectiveSheet().iteratorCells(cell -> {
				if (cell.isMdDataDomain()) {
					// This key must match the format returned by statusControl. For example, row
					// 3, col 5 gives "row:3col:5".
					String keyMap = "row:" + cell.getRow() + "col:" + cell.getCol();
					if (map.containsKey(keyMap) && cell.isChangeVal()) {
						List<IDimMember> memberFromUserObject = cell.getMemberFromUserObject();
						List<String> cellNumbers = new ArrayList<>(10);
						if (memberFromUserObject != null) {
							for (IDimMember m : memberFromUserObject) {
								if (m != null) {
									cellNumbers.add(m.getNumber());
								}
							}
						}
						// A locked, changed cell keeps its value only if exactly one member was
						// picked before and the cell still carries it. For example, [A] against
						// [A,B] is kept, while [A,B] against anything is cleared.
						if (numbers.size() != 1 || !cellNumbers.contains(numbers.get(0))) {
							mergeInvokeUpdateValueCommands(Lists.newArrayList(packedUpdateCellMap(cell.getRow(), cell.getCol(), null)));
						}
					}
				}
			});
		}

	}

	/**
	 * Parses the text typed into a float cell into dimension members, then pushes the display text
	 * or the clears to the client.
	 */
	private void handleUpdateValueEvent(Cell cell) {
		boolean isOnRowOrColSetting = true;
		BasePointInnerLineInfo[] innerInfo  = TemplateFloatUtil.findInnerInfoFromFolatSetting(getSpreadModel() , cell.getRow() , cell.getCol());
		PositionInfo positionInfo = getSpreadModel().getInAreaPositionByXY(cell.getRow(),cell.getCol());
		if( positionInfo != null && positionInfo.getExtendInfo() != null || innerInfo != null && innerInfo.length != 0 ){
			// Members and flags are reset before parsing, so a failed parse leaves no stale member
			// behind.
			cell.clearMembersOfUserObject();
			cell.setUserObject("floatmember",false);
			cell.removeUserObject("entity");
			String input = cell.getValue() == null ? "" : cell.getValue().toString();
			boolean isValidate = true;
			boolean isExtArea = false;
			if(isOnRowOrColSetting){
				String[] membArrs = RegexUtils.resolveInput(input);
				Recorder<String[]> entitys = new Recorder(new String[innerInfo.length]);
				Recorder<String[]> dimNums = new Recorder(new String[innerInfo.length]);
				for(int i =0 ; i<innerInfo.length ; i++){
					dimNums.getRecord()[i] = innerInfo[i].getDimension().getNumber();
					entitys.getRecord()[i] = DimEntityNumEnum.getEntieyNumByNumber(innerInfo[i].getDimension().getNumber());
				}
				// In an extension area, the single dimension is read from the header row just
				// above the area, which is the area's Y start minus 1.
				if (positionInfo != null && positionInfo.getExtendInfo() != null) {
					RangeModel rangeModel = new RangeModel(positionInfo.getAreaRange());
					int headRow = rangeModel.getY_start() -1;
					String dimNum = getEffectiveSheet().getCell(headRow,cell.getCol()).getEXTColNumber();
					dimNums.setRecord(new String[]{dimNum});
					entitys.setRecord(new String[]{DimEntityNumEnum.getEntieyNumByNumber(dimNum)});
				}
				// Structured input needs one segment per dimension.
				if(entitys.getRecord().length > 0 && membArrs.length > 0 && entitys.getRecord().length == membArrs.length && StringUtils.isNotEmpty(input)&& RegexUtils.isMatches(input) ){
					int idx =0;
					for(String entity : entitys.getRecord()){
						String combine = membArrs[idx++];
						// In each segment, the text before '!' is the dimension name and the text
						// between '!' and the first '|' is the member name. For example,
						// "Account!Cash|x" looks up "Account" and "Cash". The loop stops at the
						// first failure.
						isValidate = buildDimMemberGroup(()-> new QFilter("name","=", combine.split("!")[0]).and(getQFilterByModelID()),()-> new QFilter("name","=",combine.split("!")[1].split("\\|")[0]).and(getQFilterByModelID()),entity ,cell) ;
						if(!isValidate){
							break;
						}

					}
				}else{
					//行列指定浮动效验
					if(entitys.getRecord().length >=1 && StringUtils.isNotEmpty(input)&& !RegexUtils.isMatches(input) ) {
						// This pattern accepts one or more "dim!code|name" segments joined by ';',
						// optionally wrapped in brackets.
						String moreDimension = "[\\[]?([a-zA-Z0-9\\u4e00-\\u9fa5]+[!][a-zA-Z0-9]*[|]?[a-zA-Z0-9\\u4e00-\\u9fa5\\(\\)\\（\\）]*[;]?)*([a-zA-Z0-9\\u4e00-\\u9fa5]+[!][a-zA-Z0-9]*[|]?[a-zA-Z0-9\\u4e00-\\u9fa5\\(\\)\\（\\）]*)+[\\]]?";
						if (entitys.getRecord().length == 1) {
							// Everything from the first '|' on is dropped. For example,
							// "Cash|note" becomes "Cash".
							String input1 = input.indexOf('|') != -1 ? input.substring(0, input.indexOf('|')) : input;
							if (innerInfo.length > 0) {
								isValidate = FloatLogicImpl.buildDimMemberGroupByMap(result, inScopeMember, dimNums.getRecord()[0], input1, cell, getModelId(), innerInfo[0], new ArrayList<>());
							} else {
								isValidate = FloatLogicImpl.buildDimMemberGroupByMap(result, dimNums.getRecord()[0], input1, cell, getModelId(), new ArrayList<>());
								isExtArea = true;
								isOnRowOrColSetting = false;
							}
						} else if (Pattern.matches(moreDimension, input)) {
							String[] input2 = input.split(";");
							// Segments are matched by position: segment i is looked up in
							// dimension dimNums[i] by member name or number. A count mismatch
							// makes the input invalid.
							if (input2.length == entitys.getRecord().length) {
								for (int i = 0; i < input2.length; i++) {
									String nodimen = input2[i].substring(input2[i].indexOf("!") + 1);
									String temp = nodimen.indexOf('|') != -1 ? nodimen.substring(0, nodimen.indexOf('|')) : nodimen;
									// A copy of i is needed because the lambda captures only
									// effectively final variables.
									int ii = i;
									// The && short-circuits, so lookups stop after the first
									// failure. Members added by earlier segments stay on the cell.
									isValidate = isValidate && buildDimMemberGroup(()-> new QFilter("number","=",dimNums.getRecord()[ii]).and(getQFilterByModelID()),(()-> new QFilter("name","=",temp).or(new QFilter("number","=",temp)).and(getQFilterByModelID())), entitys.getRecord()[ii], cell);
								}
							}else{
								isValidate = false;
							}
						}else{
							isValidate = false;
						}
					}else {
						isValidate = false;
					}
				}
			}
			// On invalid input, the value is cleared on both the server cell and the client.
			if (!isValidate){
				cell.setValue(null);
				mergeInvokeUpdateValueCommands(Lists.newArrayList(packedUpdateCellMap(cell.getRow(),cell.getCol(), null)));
			}else{
				PositionInfo.FloatMemDisplayPattern pattern  = TemplateFloatUtil.findFloatDisplayPattern(getSpreadModel() , cell.getRow(), cell.getCol());
				int ordinal = pattern == null ?0 : pattern.ordinal()+1;
				PositionInfo ps = getSpreadModel().getInAreaPositionByXY(cell.getRow(),cell.getCol());
				// In an extension area, the display text is sent only for columns that have
				// extension float dim info.
				if(!isExtArea|| getSpreadModel().getExtFloatDimInfo(ps).containsKey(cell.getCol())){
					mergeInvokeUpdateValueCommands(Lists.newArrayList(packedUpdateCellMap(cell.getRow(),cell.getCol(), cell.displayDimMsg(ordinal))));
				}
				// Outside an extension area, a cell that resolved no member loses its value.
				if(cell.getMemberFromUserObject()==null && !isExtArea){
					cell.setValue(null);
				}
			}
			// When the value is cleared, formulas starting with "acct" are kept and all others are
			// removed.
			if(cell.getValue()==null && cell.getFormula()!=null  && !cell.getFormula().startsWith("acct") ){
				cell.setFormula(null);
			}
			if(isOnRowOrColSetting){
				PositionInfo ps = TemplateFloatUtil.getPositionInfobyMemberCell(spread , cell.getRow(),cell.getCol());
				if (cell.getValue() == null) {
					if(positionInfo!=null && positionInfo.getExtendInfo() != null) {
						collectNeedToClearCell(FloatLogicImpl.isDirectHoriz(getPageCache()), positionInfo, cell.getRow(), cell.getCol());
					}else{
						collectNeedToClearCell(FloatLogicImpl.isDirectHoriz(getPageCache()), ps, cell.getRow(), cell.getCol());
					}
				}

				//设置浮动内维父节点提醒
				cacheOrgNum();
                TemplateFloatUtil.setMsgBack2Cell(getModelId(), getSpreadModel(), cell.getRow(), cell.getCol(), null, false, true);

				boolean unleaf = FloatLogicImpl.checkCellIsUnLeaf(cell, result , null);
				if (cell.getValue() == null) {
					if(positionInfo!=null && positionInfo.getExtendInfo() != null) {
						List<Map<String, Object>> delcells = collectNeedToClearCell(FloatLogicImpl.isDirectHoriz(getPageCache()), positionInfo, cell.getRow(), cell.getCol(),false,!unleaf,true);
						mergeInvokeUpdateValueCommands(delcells);
					}else{
						List<Map<String, Object>> delcells = collectNeedToClearCell(FloatLogicImpl.isDirectHoriz(getPageCache()), ps, cell.getRow(), cell.getCol(),false,!unleaf,true);
						mergeInvokeUpdateValueCommands(delcells);
					}
				}
				if(ps!=null){
					updateenumindex = FloatLogicImpl.addToUpdateEnumindex(cell.getRow(), cell.getCol(), getPageCache(), updateenumindex);
				}
			}
		}else{
			isOnRowOrColSetting = false;
			Variant val = cell.getVariant();
			// For a cell outside any float area, only a null or empty value is echoed back to the
			// client.
			if(val.isNull() || val.isEmpty()){
				mergeInvokeUpdateValueCommands(Lists.newArrayList(packedUpdateCellMap(cell.getRow(),cell.getCol(), cell.getValue())));
			}
		}
	}

	/**
	 * Returns true only when the dimension filter matches exactly one row and the member filter
	 * matches exactly one row within that dimension. Zero or several matches clear every member on
	 * the cell.
	 */
	private boolean buildDimMemberGroup(Supplier<QFilter > dimFilter,Supplier<QFilter> membFilter,String entityNum,Cell cell){
		boolean isValidate =true;
		DynamicObject[] dimDyna = BusinessDataServiceHelper.load("bcm_dimension", "id,number,name", new QFilter[]{dimFilter.get()});
		if(dimDyna ==null || dimDyna.length !=1){
			isValidate = false;
			cell.clearMembersOfUserObject();
		}else{
			DynamicObject[] membDyna = BusinessDataServiceHelper.load(entityNum, "id,number,name", new QFilter[]{membFilter.get(), new QFilter("dimension.id","=",dimDyna[0].get("id"))});
			if(membDyna ==null || membDyna.length !=1 ){
				isValidate = false;
				cell.clearMembersOfUserObject();
			}else {
				IDimension dim = ObjectConvertUtils.toIDimension(dimDyna[0]);
				IDimMember memb = ObjectConvertUtils.toDimMember(membDyna[0], dim);
				cell.addDim2UserObject(memb);
			}
		}
		return  isValidate;
	}

	protected void setMockCreateNewData(boolean isMock){
		this.isMockCreateNewData = isMock;
	}

	protected boolean isMockCreateNewData(){
		return this.isMockCreateNewData;
	}

	/**
	 * 获取当前页签的模版模型
	 */
	@Override
	public TemplateModel getTemplateModel() {
        // The template is loaded once from the current tab and then reused.
        if (template == null) {
			template = getCurrentTabModel().getTemplateModel();
		}
		return template;
	}

    @Override
    public SpreadManager getSpreadModel() {
		if (spread == null) {
            spread = getCurrentTabModel().getSpreadModel();
			// The filter is initialised only on first load.
			initSpreadFilter(spread);
        }
        return spread;
    }

	protected ReportTabManager getReportTabInfoManager() {
		if (manager != null) {
			return manager;
		}else{
			// The cached manager is reused. When the cache has none, a new manager is created and
			// kept only in this field.
			if ((manager = cacheService.getReportTabInfoManager()) == null)
				manager = new ReportTabManager();
		}
		return manager;
	}

	/**
	 * 进入多报表设计器 或 多报表的 <b>入口</b>.
	 *
	 * @param p 传值邮递员
	 */
	protected void initReportTabInfoByPostman(AbstractReportPostman p) {
		// Drop tabs from any earlier load so that re-entering rebuilds the tab set from this
		// postman only.
		this.getReportTabInfoManager().releaseAll();

		Map<Object, DynamicObject> names = collectSortNameByIds(p);
		int index = 0;
		for (Pair<Object, Object> e : p.getPairs()) {

			ReportTabInfo tabInfo = new ReportTabInfo(p.getTabKey(e),
					names.get(p.querySortPrimaryPK(e)).getString("name"),
					e.p2,
					p.getTemplatePK(e),
					this.getLoadReportModelType());
			// 非按实体排序时：存储 实体成员下拉 实体成员的内容 到reporttabinfo中
			if (!p.isSortByEntity()) {
				tabInfo.putFilter("bcm_entitymembertree",
						convertDyna2Map(names.get(p.querySortPrimaryPK(e))));
			}

			// The report list ids line up with the pairs by position and may be shorter; tabs
			// beyond its length get none.
			if (p.getReportListId().size() > index) {
				tabInfo.setReportListId((Long) p.getReportListId().get(index));
			}
			index ++;
			this.getReportTabInfoManager().addReportTabInfo(tabInfo);
		}
		cacherReportTabManager();
	}
	@Override
	protected IDimMember initEntityMember(IDimension dim) {
		Map<String, Object> entityMap = this.getReportTabInfoManager()
				.getCurrSelectReportTabInfo().getFilterVal("bcm_entitymembertree");
		// Null is returned when the selected tab stored no entity filter, which is the case when
		// tabs are sorted by entity.
		if (entityMap != null) {
			IDimMember member = new DimMember((String) entityMap.get("name"), (String) entityMap.get("number"),
					(String) entityMap.get("name"), dim);
			return member;
		}

		return null;
	}

	/**
	 * Ids are de-duplicated before a single load. With no pairs, nothing is queried and the map is
	 * empty.
	 */
	private Map<Object, DynamicObject> collectSortNameByIds(AbstractReportPostman p) {
		Map<Object, DynamicObject> nameMap = new HashMap(16);
		Set<Object> ids = new HashSet();
		p.getPairs().forEach((e) -> ids.add(p.querySortPrimaryPK(e)));
		if (!ids.isEmpty()) {
			String tmplSelector = "id,name,number";
			String entitySelector = "id,name,number,isleaf,parent.id,parent.number";
			// Entity rows also load leaf and parent fields, while template rows need only id, name
			// and number.
			DynamicObject[] templates = BusinessDataServiceHelper.load(p.getFormEntityNumber(),
					"bcm_entitymembertree".equals(p.getFormEntityNumber()) ? entitySelector : tmplSelector,
					new QFilter[]{new QFilter("id", "in", ids)});
			for (DynamicObject d : templates) {
				nameMap.put(d.get("id"), d);
			}
		}

		return nameMap;
	}
	protected void cacherReportTabManager() {
		this.cacheService.cacheReportTabInfoManager(this.getReportTabInfoManager());
	}

	protected ReportTabInfo getReportTabInfo(String tabKey) {
		return this.getReportTabInfoManager().searchTab(tabKey);
	}

	private void initCurrentTabModel(String tabKey) {
		ReportTabInfo tab = this.getReportTabInfoManager().searchTab(tabKey);
		this.currTabModel = this.cacheService.getReportTabModel(tab);
		this.currTabModel.reInitSpreadModel();
	}

	protected void lockCell(List<Map<String, Object>> cells) {
		SpreadClientInvoker.invokeLockCellMethod(this.getClientViewProxy(), "report", cells);
	}

	protected void unlockCell(List<Map<String, Object>> cells) {
		SpreadClientInvoker.invokeUnLockCellMethod(this.getClientViewProxy(), "report", cells);
	}

	protected ReportTabModel getCurrentTabModel() {
		// The tab model is loaded lazily from the cache service; the page cache is attached on
		// every access.
		if (this.currTabModel == null) {
			this.currTabModel = this.cacheService.getReportTabModel(this.getCurrentReportTabInfo());
		}
		currTabModel.setPageCache(this.getPageCache());
		return this.currTabModel;
	}

	public ReportTabInfo getCurrentReportTabInfo() {
		return this.getReportTabInfoManager().getCurrSelectReportTabInfo();
	}

	protected void cacheCurrentTabModel() {
		// Nothing is stored if no tab model was loaded during this request.
		if (this.currTabModel == null) {
			return;
		}
		if (getCurrentReportTabInfo() != null && getSpreadModel() != null) {
			this.getCurrentTabModel().setSpreadModel(getSpreadModel());
			this.getCurrentTabModel().setTemplateModel(getTemplateModel());
			this.cacheService.cacheReportTabModel(this.getCurrentTabModel());
		}

	}
	/**
	 * 核心方法，进行tab页签的切换；
	 * <br /> 1）缓存当前tab的模型，模板及报表，2) 初始化目标tab的各个信息
	 */
	protected void switchTab(String targTabKey) {
		// Drop the thread-cached filter dimension numbers so the target tab computes its own
		// instead of reusing the previous tab's.
		ThreadCache.remove("getSpreadModelAllFilterDimNumbers");
		// Store the outgoing tab first: cacheCurrentTabModel reads the currently selected tab, so
		// it must run before the selection changes.
		cacheCurrentTabModel();
		this.getReportTabInfoManager().setSelectReportTabInfo(targTabKey);
		initCurrentTabModel(targTabKey);
		// Clear the template and spread fields so nothing from the previous tab lingers after its
		// tab model has been cached.
		resetModel2Null();
		// Persist the manager so the new selection survives into later requests.
		cacherReportTabManager();

	}

	private void resetModel2Null() {
		this.template = null;
		this.spread = null;
	}
	private void setFirstReportTab2Selected() {
		Object templateId = null;
		// The task-list template id is used only on the first call for this page; later calls pass
		// null to the template lookup.
		if (!isTrueFlagInCache("hasHandle_taskList_appoint_templateId")) {
			templateId = getFormCustomParam("taskList_appoint_templateId");
			cacheTrueOrFalseFlag("hasHandle_taskList_appoint_templateId", true);
		}

		ReportTabInfo tab = this.getReportTabInfoManager().searchTabByTemplateId(templateId);
		this.getReportTabInfoManager().setSelectReportTabInfo(tab.getTabKey());
		cacherReportTabManager();

		Tab reporttab = this.getControl("reporttab");
		reporttab.activeTab(tab.getTabKey());
	}
	/**
	 * Order matters: common dimensions go to the page cache, tabs are built, one is selected, and
	 * then the tab control metadata is pushed.
	 */
	protected void initReportTabEnv(AbstractReportPostman p) {
		this.resetModel2Null();
		this.collectCommonDimensionInfo(p);
		this.initReportTabInfoByPostman(p);
		this.setFirstReportTab2Selected();
		this.contructReportTab();
		this.cacheIsRptTabVisible(true);
	}

	private void contructReportTab() {
		TabAp tabap = new TabAp();
		tabap.setKey("reporttab");
		tabap.setName(new LocaleString("reporttab"));
		tabap.setGrow(0);
		List<String> keys = new ArrayList();
        Iterator js = this.getReportTabInfoManager().iterator();
        while (js.hasNext()) {
            ReportTabInfo tab = (ReportTabInfo) js.next();
            TabPageAp page = new TabPageAp();
            page.setKey(tab.getTabKey());
            page.setName(new LocaleString(tab.getTabName()));
            keys.add(page.getKey());
            tabap.getItems().add(page);
        }

        Map<String, Object> features = tabap.createControl();
        // Only a zh_CN busy tip is supplied.
        Map<String, Object> busyTips = new HashMap(1);
        busyTips.put("zh_CN", ResManager.loadKDString("数据加载中，请稍后...", "AbstractMultiReportPlugin_20", "fi-bcm-formplugin", new Object[0]));
        features.put("busyTip", busyTips);
        this.getView().updateControlMetadata("reporttab", features);
        Map<String, Object> closeMap = new HashMap(2);
        closeMap.put("closable", true);
        // Every tab page is made closable by the user.
        keys.forEach((key) -> {
            this.getView().updateControlMetadata(key, closeMap);
        });
	}
	/**
	 * 关闭单个或多个页签的动作发生时触发.
	 * @see kd.bos.form.events.CustomEventArgs
	 *
	 * @param e 页签相关对象.
	 */
	@Override
	public void customEvent(CustomEventArgs e) {
		String name = e.getEventName();
		String key = e.getEventArgs();
		if ("closeTab".equals(name)) {
			// Closing the only tab closes the view only on the multi-report process form;
			// otherwise it is ignored.
			if (this.getReportTabInfoManager().getTabCount() == 1) {

				if ("bcm_multireportprocess".equals(getView().getEntityId()))
					this.getView().close();
			} else {
				String selectKey = this.getPageCache().get("tabkey_selected");
				// 关闭的不是当前选中的页签
				if (!key.equals(selectKey)) {
					closeTab(key);
				} else if (needAutoSave() && isHasPerm()) { // 是否有报表保存权限
					showConfirm(ResManager.loadKDString("数据已经发生变化,是否进行保存？", "AbstractMultiReportPlugin_16", "fi-bcm-formplugin", new Object[0]), String.format("beforeChangeMember_confirmSave_closeTab,%s", key));

				} else {
					closeTab(key);
				}
			}
		}
		if ("closeTabs".equals(name)) {
			JSONArray keyArray = JSONArray.parseArray(key);
			// The payload is a JSON array of objects with an "id". Closing as many tabs as exist
			// closes the whole view.
			if (keyArray.size() == this.getReportTabInfoManager().getTabCount()) {
				this.getView().close();
			} else {

				for (Object o : keyArray) {
					JSONObject jsonObject = (JSONObject) o;
					String closeKey = jsonObject.getString("id");
					closeTab(closeKey);
				}
			}
		}
	}

	/**
	 * 关闭指定页签：释放其缓存；若另有页签需要激活且不是当前选中的页签，则先激活它，再通知前端关闭该页签.
	 *
	 * @param key 要关闭的页签key.
	 */
	private void closeTab(String key) {
		// Null or empty keys are ignored.
		if (key != null && !key.isEmpty()) {
			ReportTabManager reportTabManager = this.getReportTabInfoManager();
			reportTabManager.releaseByKey(key);

			cacheService.release(key);

			// The manager is re-cached right after the release, before the neighbour tab is
			// chosen.
			cacheService.cacheReportTabInfoManager(reportTabManager);
			String lastTabKey = reportTabManager.getLastTabKey(key);
			// A neighbour is activated only when it differs from the recorded selection.
			if (lastTabKey != null
					&& !lastTabKey.equals(this.getPageCache().get("tabkey_selected"))) {
				this.getPageCache().put("tabkey_selected", lastTabKey);
				Tab tab = this.getControl("reporttab");
				tab.activeTab(lastTabKey);
			}

			// The client is told to close the tab only after server-side state has been updated.
			this.getView().executeClientCommand("closeTab", new Object[]{key});
		}
	}
	@Override
	public String getCommonFilterDimensionInfo() {
		// Read lazily from the page cache entry written by collectCommonDimensionInfo;
		// clearCommonDimensionInfo resets both.
		if (filterDimensinInfo == null) {
			filterDimensinInfo = this.getPageCache().get("FilterDimensinInfo");
		}
		return filterDimensinInfo;
	}


	@Override
	public String getModelNumber() {
		return QueryDimensionServiceHelper.getModelNumber(this.getTemplateModel().getModelId());
	}
	@Override
	protected long getTemplateId() {
		return this.getTemplateModel().getId();
	}

    @Override
    public long getModelId() {
        // A non-zero model id from the base class wins; after that the page cache is used, and
        // finally the current template model.
        modelId = super.getModelId();
        if (modelId != 0L) {
            return modelId;
        } else {
            if (this.modelId != 0L) {
                return this.modelId;
            }
            String modelIdStr = this.getPageCache().get("KEY_MODEL_ID");
            // A missing value or "0" both count as not cached.
            if (!StringUtils.isNotEmpty(modelIdStr) || "0".equals(modelIdStr)) {
                ReportTabInfo currentReportTabInfo = getCurrentReportTabInfo();
                // With no selected tab there is no template to read, so the base class value is
                // returned.
                if (currentReportTabInfo == null)
                    return modelId;
                this.getPageCache().put("KEY_MODEL_ID", String.valueOf(this.getTemplateModel().getModelId()));
                this.modelId = this.getTemplateModel().getModelId();
            } else {
                this.modelId = Long.parseLong(modelIdStr);
            }

            return this.modelId;
        }
    }

    protected void clearCommonDimensionInfo() {
		this.getPageCache().remove("FilterDimensinInfo");
		this.filterDimensinInfo = null;
	}
	protected void collectCommonDimensionInfo(AbstractReportPostman p) {

		// When sorting by entity, the entity comes from the postman. Otherwise it comes from the
		// first pair's p1, or is null when there are no pairs.
		DynamicObject dyEntity = p.isSortByEntity() ? this.queryDynamic("bcm_entitymembertree", p.getEntityPK(null)) : ((p.getPairs() != null && p.getPairs().size() > 0) ? this.queryDynamic("bcm_entitymembertree", p.getPairs().get(0).p1) : null);
		DynamicObject dyScenario = this.queryDynamic("bcm_scenemembertree", p.getScenarioPK());
		DynamicObject dyYear = this.queryDynamic("bcm_fymembertree", p.getYearPK());
		// Currency is resolved from the base currency and model through ReportServiceHelper, not
		// by id like the other members.
		DynamicObject dyCurrency = this.fixBaseCurrency2MembCurrency(p.getCurrencyPK(), p.getModelPK());
		DynamicObject dyPeriod = this.queryDynamic("bcm_periodmembertree", p.getPeriodPK());



		JSONObject dimInfoMap = new JSONObject();
		int index = 0;
        // The array order must match entityNums (entity, scenario, year, currency, period). A null
        // member still advances index, so a missing scenario does not shift year under the
        // scenario key.
        for (DynamicObject dimObj : new DynamicObject[]{dyEntity, dyScenario, dyYear, dyCurrency, dyPeriod}) {
            if (dimObj == null) {
                ++index;
            } else {
                Map<String, Object> dimItem = new HashMap(4);
                dimItem.put("name", dimObj.getString("name"));
                dimItem.put("number", dimObj.getString("number"));
                dimItem.put("id", dimObj.getLong("id"));
                dimInfoMap.put(entityNums[index++], dimItem);
            }
        }
		// The version dimension is collected only when the form runs under the EB app.
		if (AppUtil.isEb(this.getView().getFormShowParameter().getAppId())) {
			DynamicObject dyVersion = this.queryDynamic("bcm_eb_versionmembertree", p.getVersionPK());
			if (dyVersion != null) {
                Map<String, Object> dimItem = new HashMap(4);
                dimItem.put("name", dyVersion.getString("name"));
                dimItem.put("number", dyVersion.getString("number"));
                dimItem.put("id", dyVersion.getLong("id"));
                dimInfoMap.put("bcm_eb_versionmembertree", dimItem);
            }
		}
		// The JSON is keyed by member tree form, for example
		// {"bcm_fymembertree":{"name":…,"number":…,"id":…}}. Dimensions that were not found are
		// absent.
		this.getPageCache().put("FilterDimensinInfo", dimInfoMap.toJSONString());
	}
	private DynamicObject queryDynamic(String entityNum, Object pk) {
        // The key is converted with LongUtil.toLong; when no row matches, the caller treats the
        // dimension as absent.
        return QueryServiceHelper.queryOne(entityNum, "id,name,number", new QFilter[]{new QFilter("id", "=", LongUtil.toLong(pk))});
    }

	protected DynamicObject fixBaseCurrency2MembCurrency(Object baseCurrPk, Object modelPK) {
		return ReportServiceHelper.loadCurrencyMemberByDBCurrency(baseCurrPk, modelPK);
	}
	protected void showTipsUpdateTemplate() {
	}

	protected void dealSpreadManagerForWp() {
	}

	protected void loadReport() {
		try {
            // The loading indicator is always hidden in finally. A KDBizException is logged and
            // rethrown as a new one with the same message.
            this.getView().showLoading(new LocaleString(ResManager.loadKDString("数据加载中，请稍后...", "AbstractMultiReportPlugin_20", "fi-bcm-formplugin", new Object[0])));
            this.initPageViewPanel();
            this.clearOutdatedProps();
            this.bindCtrlMapping();
            this.initPage();
            Map<String, Object> spreadStyle = this.reloadReportSchema();
            if (isWorkPaperTemplate()) {
                dealSpreadManagerForWp();
            }
            if (this.isReportStyleShow()) {
                this.initBtnState();
                if (!this.noEntity()) {
                    if (!this.isView() || this.isCsl()) {
                        this.execBizRuleWhenOpen();
                    }
                    this.intWeaveInfo();
                    this.autoCalculate();
                    this.refreshReport();
                    if (this.getReportUnitInfo() != 0) {
                        this.changeDataUnitDisplay();
                    }
                    // Without a style map, the work-paper post-load step runs and values are
                    // pushed plainly. With one, the style callback runs and values are pushed
                    // along with the style.
                    if (spreadStyle == null) {
                        this.afterLoadReport4WorkPaper();
                        this.updateClientSpreadValues();
                    }
                    this.setSaveBtnEnabe();
                    this.callBackControlSpreadStyle(spreadStyle);
                    if (spreadStyle != null) {
                        this.updateClientSpreadValues(spreadStyle);
                    }
                } else {
                    // Without an entity, the effective sheet is locked instead of being calculated
                    // and refreshed.
                    SpreadClientInvoker.invokeLockSheetMethod(this.getClientViewProxy(), "report", Collections.singletonList(this.getEffectiveSheet().getSheetName()));
                }
            }
            this.afterLoadReport();
            SpreadClientInvoker.invokeSetSheetNameMethod(this.getClientViewProxy(), "report", this.getTemplateModel().getName());
        } catch (KDBizException ex) {
            log.info(ex.getMessage());
            throw new KDBizException(ex.getMessage());
        } finally {
            this.getView().hideLoading();
        }
	}

	private boolean isBase64Model() {
		String spreadStr = this.getCurrentTabModel().getSpreadJson();
		return spreadStr.startsWith("base64");
	}
	protected void setSpreadCommonStyle() {

		SpreadClientInvoker.invokeHideContextMenuItems(this.getClientViewProxy(), "report", MapInitHelper.ofMap("isHide", false));

		if (this.getTemplateModel().isSaveByDim()) {
			SpreadClientInvoker.invokeLockOrHideSpreadMenuItems(this.getClientViewProxy(), "report");
		}

		SpreadClientInvoker.invokeLockLockCells(this.getClientViewProxy(), "report");
		SpreadEasyInvoker invoker = new SpreadEasyInvoker(this.getClientViewProxy(), "report");
		// 设置剪贴板选项
		invoker.setWorksheetOptions(SpreadProperties.SetWorkSheetOptions.CLIPBOARDOPTIONS.k(), 1);
		invoker.addContextMenuItem("clearCellFormula", ResManager.loadKDString("清除公式", "AbstractMultiReportPlugin_222", "fi-bcm-formplugin", new Object[0]), new String[]{"viewport"});
		if (this.getTemplateModel().isSaveByDim()) {
			// The report calculation menu requires the operation permission and is hidden in view
			// mode.
			if (checkOperationPermission("bcm_mergecontrol", "4730fc9f000025ae") && !this.isView()) {
				invoker.addContextMenuItem("execcalculate", ResManager.loadKDString("报表计算", "AbstractMultiReportPlugin_21", "fi-bcm-formplugin", new Object[0]), new String[]{"viewport"});
			}

			if (ConfigServiceHelper.isHwApp() && checkOperationPermission("bcm_mergecontrol", "13X5UC=DY6XF") && !this.isRPT()) {
				invoker.addContextMenuItem("onekeymerge", ResManager.loadKDString("智能合并", "AbstractMultiReportPlugin_22", "fi-bcm-formplugin", new Object[0]), new String[]{"viewport"});
			}

			invoker.addContextMenuItem("fetchCellInfo", ResManager.loadKDString("维度信息", "AbstractMultiReportPlugin_23", "fi-bcm-formplugin", new Object[0]), new String[]{"viewport"});
			invoker.addContextMenuItem("linkData", ResManager.loadKDString("联查", "AbstractMultiReportPlugin_24", "fi-bcm-formplugin", new Object[0]), new String[]{"viewport"});
			// Linking to extended data is not offered under the RPT app.
			if (!ApplicationTypeEnum.RPT.getAppnum().equals(this.getBizAppId())) {
				invoker.addContextMenuItem("linkExtData", ResManager.loadKDString("联查拓展数据", "AbstractMultiReportPlugin_223", "fi-bcm-formplugin", new Object[0]), new String[]{"viewport"});
			}
			// 单元格历史数据跟踪菜单
			invoker.addContextMenuItem("cellHistoryDataTrace", ResManager.loadKDString("单元格历史数据跟踪", "AbstractMultiReportPlugin_25", "fi-bcm-formplugin", new Object[0]), new String[]{"viewport"});
			// 未屏蔽分析功能时，添加各组织/各年/各期数分析菜单
			if (!BlackListUtils.hasFeatureInCm("CMAna")) {
				invoker.addContextMenuItem("analyticsCurrentYearByPeriod", ResManager.loadKDString("本组织本年各期数", "AbstractMultiReportPlugin_26", "fi-bcm-formplugin", new Object[0]), new String[]{"viewport"});
				invoker.addContextMenuItem("analyticsCurrentPeriodByYear", ResManager.loadKDString("本组织各年本期数", "AbstractMultiReportPlugin_27", "fi-bcm-formplugin", new Object[0]), new String[]{"viewport"});
				invoker.addContextMenuItem("analyticsCurrentOrgByYearPeriod", ResManager.loadKDString("本组织各年各期数", "AbstractMultiReportPlugin_220", "fi-bcm-formplugin", new Object[0]), new String[]{"viewport"});
				invoker.addContextMenuItem("analyticsOrgCurrentYearByPeriod", ResManager.loadKDString("各组织本年各期数", "AbstractMultiReportPlugin_28", "fi-bcm-formplugin", new Object[0]), new String[]{"viewport"});
				invoker.addContextMenuItem("analyticsOrgCurrentPeriodByYear", ResManager.loadKDString("各组织各年本期数", "AbstractMultiReportPlugin_29", "fi-bcm-formplugin", new Object[0]), new String[]{"viewport"});
				invoker.addContextMenuItem("analyticsByOrgYearPeriod", ResManager.loadKDString("各组织各年各期数", "AbstractMultiReportPlugin_221", "fi-bcm-formplugin", new Object[0]), new String[]{"viewport"});
			}
		}
		this.hideContextMenuItem();
	}

	/**
	 * 清除公式与基础数据
	 */
	public void clearCellFormula() {
		String status = this.getCurrentReportStatus();
		ReportStatusEnum cs = ReportStatusEnum.getStatusEnumBy(status);
		boolean isOnlyRead = isOnlyRead();
		// Finished, committed, closed-period, EC-submitted or read-only reports are left untouched
		// and show no tip.
		if (cs == ReportStatusEnum.COMPLETE || cs == ReportStatusEnum.COMMIT || checkPeriodCanNotSave()
				|| checkECSubmitStatus() || isOnlyRead || this.getTemplateModel().getIsOnlyRead()) {
			return;
		}

		Sheet sheet = this.getEffectiveSheet();
		SpreadSelector selector = this.getSpreadSelector();
		List<Map<String, Integer>> selections = selector.getSelections();

		List<Map<String, Object>> cellValues = new ArrayList<>(16);
		// 仅删除公式配置表样配置的公式列表
		List<Map<String, Object>> cellFormulas = this.JudgeNeedClearFormula(sheet, selector, selections, cellValues);

		// When nothing is cleared, the model keeps its modified state and the client gets no call.
		if (cellFormulas.size() > 0) {
			SpreadClientInvoker.invokeSetFormulaMethod(this.getClientViewProxy(), "report", cellFormulas);
			if (cellValues.size() > 0) {
				SpreadClientInvoker.invokeUpdataValueMethod(this.getClientViewProxy(), "report",
						cellValues);
			}
			this.setModified(true);
			cacheSpreadModel();
			this.setReportStausBar(null);
		}
	}

	/**
	 * 联查日志
	 */
	public void cellHistoryDataTrace() {
		Sheet sheet = this.getEffectiveSheet();

		List<Map<String, Object>> selectDimCell = new ArrayList<>(16);

		HashMap<String, Object> initMap = new HashMap<>(16);
		int col = this.getSelectorStartCol();
		int row = this.getSelectorStartRow();
		Cell cell = sheet.getCell(row, col);
		// Only a data-domain cell that has a value and member flags qualifies. A failed read
		// leaves selectDimCell empty, so the tip below is shown instead of the form.
		if (cell.getValue() != null && cell.getUserObject("KEY_DIM_FLAG") != null && cell.isMdDataDomain()) {
			try {
				Map<String, Object> map = new HashMap<>(16);
				List<DimMember> dims = (List<DimMember>) cell.getUserObject("KEY_DIM_FLAG");
				for (DimMember mem : dims) {
					map.put(mem.getDimension().getNumber(), mem.getNumber());
				}

				map.put("cellValue", cell.getValue());
				selectDimCell.add(map);
			} catch (Exception e) {
			}

		}

		// This runs before the empty check, so its list entries are added even when the form does
		// not open.
		Map<String, DimMember> domainMap = getDomainMaps(cell);

		initMap.put("domainMap", domainMap);

		if (selectDimCell.isEmpty()) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请选择有效的单元格。", "AbstractMultiReportPlugin_5", "fi-bcm-formplugin"));
			return;
		}
		List<ComboItem> items = getShortcutSelectItems();
		// Only this entity passes the caption of the selected shortcut, in the current locale.
		if ("bcm_cslreportprocess".equals(this.getView().getEntityId())) {
			Object shortcutSelectValue = this.getModel().getValue("shortcut_select");

			for (ComboItem item : items) {
				if (item.getValue().equals(shortcutSelectValue)) {
					initMap.put("shortcut_select", item.getCaption().getLocaleValue());

				}
			}
		}
		FormShowParameter showParameter = new FormShowParameter();

		showParameter.setCustomParam("modelid", this.getModelId());
		showParameter.setCustomParam("initMap", initMap);
		showParameter.setCustomParam("dimensionsList", dimensionsList);
		showParameter.setCustomParam("rowAndCellList", rowAndCellList);
		// 设置打开的页面
		showParameter.setFormId("bcm_rowhistorydata_log");
		showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		String bizEntityNumber = this.getEntityNumber();
		if (StringUtils.isNotEmpty(bizEntityNumber)) {
			this.writeOpLog(OpItemEnum.CELLHISTORYDATATRACE.getName(), ResultStatusEnum.SUCCESS.getName(),
					bizEntityNumber);
		}
		this.getView().showForm(showParameter);

	}

	/**
	 * Maps each tree-model key to one member for the history-log form. HashMap.put overwrites, so
	 * page members win over viewpoint members, viewpoint members win over the cell's dimensions,
	 * and the cell's own members from KEY_DIM_FLAG override all of them. Keys are also appended to
	 * dimensionsList and rowAndCellList.
	 */
	public Map<String, DimMember> getDomainMaps(Cell selectCell) {

		Map<String, DimMember> domainMap = new HashMap<>(16);
		List<IDimension> dimensions = new ArrayList<>(10);
		dimensions.addAll(selectCell.getDimensions());
		dimensions.addAll(getSpreadModel().getFilter().getViewPointDomain().getDimensions());
		dimensions.addAll(getSpreadModel().getFilter().getPageDomain().getDimensions());
		for (IDimension dimension : dimensions) {
			// Dimensions with no members are skipped, and only the first member is used.
			if (dimension.getMembers() == null || dimension.getMembers().size() == 0) {
				continue;
			}
			String number = dimension.getNumber();
			String memberTreemodelByNumber = SysDimensionEnum.getMemberTreemodelByNumber(number);
			if ("bcm_userdefinedmembertree".equals(memberTreemodelByNumber)) {
				// All user-defined dimensions share one tree model, so the lowercased dimension
				// number is appended to keep their keys apart. For example, UD1 becomes
				// "bcm_userdefinedmembertree_ud1".
				domainMap.put(
						memberTreemodelByNumber + "_" + number.toLowerCase(Locale.ENGLISH),
						(DimMember) dimension.getMembers().get(0));
				dimensionsList.add(
						memberTreemodelByNumber + "_" + number.toLowerCase(Locale.ENGLISH));
			} else {
				domainMap.put(memberTreemodelByNumber,
						(DimMember) dimension.getMembers().get(0));
				dimensionsList.add(memberTreemodelByNumber);
			}
		}

		String modelNumber = getModelNumber();
		Map<String, Map<String, String>> map = new HashMap<>(16);
		QFilter qFilter = new QFilter("model", "=", this.getModelId());
		// Loads number-to-name pairs for every dimension of the model, so each of the cell's
		// members can be given its display name below.
		DynamicObjectCollection dims = QueryServiceHelper.query("bcm_dimension", "number", new QFilter[] {qFilter});
		for (DynamicObject dim : dims) {
			Collection<IDNumberTreeNode> nodes = MemberReader.getAllNodeByDimNum(dim.getString("number"), modelNumber);

			Map<String, String> numMap = new HashMap<>(16);
			for (IDNumberTreeNode node : nodes) {
				numMap.put(node.getNumber(), node.getName());
			}

			map.put(dim.getString("number"), numMap);
		}
		List<IDimMember> dimMembers = (List<IDimMember>) selectCell.getUserObject("KEY_DIM_FLAG");
		// Without cell members, the map holds only the domain members, no names are set and
		// rowAndCellList is not extended.
		if (dimMembers == null || dimMembers.isEmpty()) {
			return domainMap;
		}
		dimMembers.forEach((dimMember) -> {
			String number1 = dimMember.getDimension().getNumber();
			String memberTreemodelByNumber1 = SysDimensionEnum.getMemberTreemodelByNumber(number1);
			// Every dimension number in the cell's member list must belong to this model, or
			// map.get returns null and this throws. A member number without a node gets a null
			// name, and the rename changes the cell's own member objects.
			dimMember.setName(map.get(number1).get(dimMember.getNumber()));
			if ("bcm_userdefinedmembertree".equals(memberTreemodelByNumber1)) {
				domainMap.put(
						memberTreemodelByNumber1 + "_" + number1.toLowerCase(Locale.ENGLISH),
						(DimMember) dimMember);
				rowAndCellList.add(
						memberTreemodelByNumber1 + "_" + number1.toLowerCase(Locale.ENGLISH));
			} else {
				domainMap.put(memberTreemodelByNumber1,
						(DimMember) dimMember);
				rowAndCellList.add(memberTreemodelByNumber1);
			}

		});
		return domainMap;
	}

	protected void afterLoadReport() {
		// 普通报表暂不处理
	}

	/**
	 * 工作底稿模板处理
	 */
	protected void afterLoadReport4WorkPaper() {
	}

	private void hideContextMenuItem() {
		// 自定义屏蔽右键菜单
		List<Map<String, Object>> menuItems = new ArrayList<>(10);
		menuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(),
				SpreadProperties.ContextMenuItemNamesEnum.filter, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
		menuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(),
				SpreadProperties.ContextMenuItemNamesEnum.sort, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
		// Hiding and unhiding rows or columns is blocked only for dimension-saved templates.
		// Filter and sort are always hidden.
		if (this.getTemplateModel().isSaveByDim()) {
			menuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(),
					SpreadProperties.ContextMenuItemNamesEnum.hideRows, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
			menuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(),
					SpreadProperties.ContextMenuItemNamesEnum.unhideRows, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
			menuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(),
					SpreadProperties.ContextMenuItemNamesEnum.hideColumns, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
			menuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(),
					SpreadProperties.ContextMenuItemNamesEnum.unhideColumns, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
		}

		// 如果没有开启审计日志,屏蔽联查日志右键
		if (!OlapEnhancementHelper.isCubeEnableAudit(this.getModelNumber())) {
			menuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(),
					SpreadProperties.ContextMenuItemNamesEnum.cellHistoryDataTrace, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
		}
		SpreadClientInvoker.invokeHideContextMenuItems(getClientViewProxy(), "report", menuItems);
	}

	protected boolean isReportStyleShow() {
		return true;
	}

	@Override
	protected void refreshReport() {
		// 没有实体，则不进行后续操作
		if (noEntity()) {
			return;
		}
		this.refreshClientRptValue();
		this.transPeriodOrFy2SpecificValue();
		this.transOrgEcValue();

		super.refreshReport();

		// 复制扩展EXCEL数据
		ReportFormulaUtil.copyExcel(getSpreadModel(),
				this.getView().getService(IClientViewProxy.class), "report");
		// 取合并项单元格
		ReportFormulaUtil.getMemberGroupCell(getSpreadModel());
		// 替换newrptinfo公式
		calculateNewrptinfoFormulas();
		// Values filled in by the load and the NEWRPTINFO calculation are not user edits, so the
		// report is marked unmodified last.
		this.setModified(false);
	}

	/**
	 * 自动取数
	 */
	protected void autoCalculate() {
		long modelId = this.getModelId();
		long dimensionId = this.queryDimensionId(modelId, DimTypesEnum.ENTITY.getNumber());
		Object id = this.getCurrentReportCommonParam("id").get(DimTypesEnum.ENTITY);
		// Without permission on the entity, the method returns with no tip and without setting the
		// refresh-list flag.
		Boolean result =
				MemberPermHelper.checkMemberHasperm(DimEntityNumEnum.ENTITY.getEntityNum(), LongUtil.toLong(id), modelId, dimensionId);
		if (!result) {
			return;
		}
		if (inAllClean || isWorkPaperTemplate()) {
			return;
		}
		if (this.checkPeriodCanNotSave()) {
			this.getView().showTipNotification(ResManager.loadKDString("当前组织数据期间已关闭或未开启，无法进行操作。",
					"AbstractMultiReportPlugin_52", "fi-bcm-formplugin"));
			return;
		}

		// 合并节点不执行自动取数
		if (!(ConfigServiceHelper.getBoolParam(modelId, "isConInput")
				&& ConfigServiceHelper.getBoolParam(modelId, "isConInputWithOutDim")
				|| !getTemplateModel().isSaveByDim() || isLeafNodeOfEntity())) {
			return;
		}
		if (checkECSubmitStatus()) {
			return;
		}

		if (!getTemplateModel().isAutoCalculate() || !checkAtIsEntityInput() || !checkAtCurrency() || !checkAtProcess()
				|| !checkAtUserDefine() || !checkDimType(CHECKDIMTYPS)) {
			return;
		}

		boolean isSaveByDim = this.getTemplateModel().isSaveByDim();
		String status = this.getCurrentReportStatus();
		ReportStatusEnum cs = ReportStatusEnum.getStatusEnumBy(status);
		if (isCSTE() || isView() || isCWPPortProcess()) {
			return;
		}
		if (ReportStatusEnum.COMPLETE == cs || ReportStatusEnum.COMMIT == cs) {
			return;
		}
		// Staged formula values and auto-collect exclude each other, so the tip tells the user to
		// run formula collection by hand. It stays visible for 5000 ms.
		boolean isCalStaging = ConfigServiceHelper.getBoolParam(getModelId(), "isCalStaging");
		if (isCalStaging) {
			this.getView().showTipNotification(ResManager.loadKDString(
					"同时开启暂存公式取数的值和打开报表自动取数参数，需手工执行公式取数。",
					"AbstractMultiReportPlugin_831", "fi-bcm-formplugin"), 5000);
			return;
		}
		OrgDCContext value = doDataCollect();
		if (value != null) {
			if (isSaveByDim) {
				execBizRule();
			}
			// Passes the counts joined by "!", for example "12!3" for 12 succeeded and 3 failed.
			showCalculateTips(value.getSuccessacctSum() + "!" + value.getFailacctSum());
			// 刷新下客户端的对象缓存
			this.refreshClientRptValue();
			// Dimension-saved templates push only the configured values. Other templates push
			// every value and then save the spread JSON, since their data lives in it.
			if (isSaveByDim) {
				List<Map<String, Object>> values = getEffectiveSheet().createClientValuesConfig();
				SpreadClientInvoker.invokeUpdataValueMethod(this.getClientViewProxy(), "report", values);
				hadleUnitChangeEvent(values);
			} else {
				List<Map<String, Object>> values = getEffectiveSheet().createClientValues_All();
				SpreadClientInvoker.invokeUpdataValueMethod(this.getClientViewProxy(), "report", values);
				hadleUnitChangeEvent(values);
			}
			if (!isSaveByDim) {
				this.invokeSaveSpreadJsonAfterCalculate();
			}
		}
		// Runs even when collection returned null.
		setRefreshListFlag();
	}

	/**
	 * 按维度保存的合并节点报表不可执行公式取数，给出提示
	 */
	private boolean isBydimAndNotLeaf() {
		// Shows the tip and returns true only when both consolidation-input parameters are off,
		// the template saves by dimension and the entity is not a leaf.
		if (!ConfigServiceHelper.getBoolParam(getModelId(), "isConInput")
				&& !ConfigServiceHelper.getBoolParam(modelId, "isConInputWithOutDim")) {
			if (getTemplateModel().isSaveByDim() && !isLeafNodeOfEntity()) {
				this.getView().showTipNotification(ResManager.loadKDString("合并节点的报表不可执行公式取数。",
						"AbstractMultiReportPlugin_71", "fi-bcm-formplugin"));
				return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * 新报表取数
	 */
	protected void calculateNewrptinfoFormulas() {
		Map<String, String> dim2Num = getMapViewPoint();
		Map<DimTypesEnum, Object> numbers = this.getCurrentReportCommonParam("number");
		String orgnum = numbers.get(DimTypesEnum.ENTITY).toString();
		String cur = dim2Num.get(DimTypesEnum.CURRENCY.getNumber());
		// The viewpoint currency is replaced with a concrete one before building the context, and
		// dim2Num is updated to match.
		cur = this.getConcreteCY(cur);
		dim2Num.put(DimTypesEnum.CURRENCY.getNumber(), cur);

		ICalContext ctx =
				new CalContext(this.getModelNumber(), orgnum, numbers.get(DimTypesEnum.YEAR).toString(),
						numbers.get(DimTypesEnum.PERIOD).toString(),
						numbers.get(DimTypesEnum.SCENARIO).toString(), cur);
		ctx.setProperty("templateId", this.getTemplateId());

		// 数值公式
		Map<String, String> errorMsg = new HashMap<>(16);
		Map<String, String> errorformulas = new HashMap<>(16);

		Map<String, String> cowRolnumbers = new HashMap<>();

		// 每行每列按成员转公式
		SpecialCalLogic.fixGetAttrFormulaHandle(ctx, getSpreadModel(), cowRolnumbers);

		// The predicate runs once per cell and refills cowRolnumbers for that cell. The map passed
		// to fixGetAttrFormulaHandle is the same instance, so its contents always belong to the
		// cell being checked.
		List<String> cellAxis = ReportCalculateHelper.calculateSheet(this.getEffectiveSheet(), ctx, cell -> {
			return checkNewrptOrGetAttr(dim2Num, cowRolnumbers, cell);
		}, error -> {
			errorMsg.put(error.getDims(), error.getError());
			errorformulas.put(error.getDims(), error.getFormula());
		});
		if (!cellAxis.isEmpty()) {
			cellAxis.forEach(axis -> {
				Point p = ExcelUtils.pos2Point(axis);
				// getCell takes the row first, so the point's y comes before its x.
				Cell c = this.getEffectiveSheet().getCell(p.y, p.x);
				Object v = c.getValue();
				// A failed formula leaves an Exception as the cell value. It is recorded under the
				// cell's axis and the value is cleared, so the exception is never shown as data.
				if (v instanceof Exception) {
					errorMsg.put(axis, DataCollectUtil.getErrorMsg((Exception) v));
					errorformulas.put(axis, c.getFormula());
					c.setValue(null);
				}

				// 标记GET_DIM_ATTR公式单元格的值已变更
				if (c.getFormula().toLowerCase(Locale.ENGLISH).startsWith("get_dim_attr")) {
					c.setChangeVal(true);
				}
			});
		}
	}

	private Map<String, String> getCurrenShortDimMap(Map<DimTypesEnum, Object> numbers, String cur) {
		Map<String, String> dim2Num = numbers.entrySet().stream().collect(Collectors
				.toMap(e -> e.getKey().getShortNumber(), e -> e.getValue().toString()));
		dim2Num.put(DimTypesEnum.CURRENCY.getShortNumber(), cur);
		return dim2Num;
	}

	@SuppressWarnings("unused")
	private Map<String, String> getCurrenDimMap(Map<DimTypesEnum, Object> numbers, String cur) {
		Map<String, String> dim2Num = numbers.entrySet().stream()
				.collect(Collectors.toMap(e -> e.getKey().getNumber(), e -> e.getValue().toString()));
		dim2Num.put(DimTypesEnum.CURRENCY.getNumber(), cur);
		return dim2Num;
	}

	private Boolean checkNewrptOrGetAttr(Map<String, String> dim2num, Map<String, String> cowRolnumbers, Cell cell) {
		// The prefix match ignores case. NEWRPTINFO cells are always calculated, and any other
		// formula except GET_DIM_ATTR is never calculated here.
		if (cell.getFormula().toLowerCase(Locale.ENGLISH).startsWith("newrptinfo")) {
			return true;
		}
		if (cell.getFormula().toLowerCase(Locale.ENGLISH).startsWith("get_dim_attr")) {
			String process = SpreadMemUtil.getMemFromFilter(this.getSpreadModel(),
					DimTypesEnum.PROCESS.getNumber());
			boolean isFloatAreaCell = ReportFormulaUtil.isFloatAreaCell(this.getSpreadModel(), cell);
			// 浮动区域，基于流程过滤生成公式
			if (isFloatAreaCell && process != null && !"EIRpt".equals(process) && !"IRpt".equals(process)) {
				return false;
			}
			// 浮动区域，没有设置文本公式，不生成get_dim_attr公式
			if (isFloatAreaCell && !cell.isMdDataDomain()) {
				return false;
			}
			// 绑定了非文本性质的控件单元格，不按成员批量生成get_dim_attr公式
			if (cell.isMdDataDomain() && getCellDataType(cell) != DataTypeEnum.TXT) {
				return false;
			}

			// 取合并项单元格
			List<Cell> cellList = ReportFormulaUtil.getMemberGroupCell(getSpreadModel());
			if (cellList.contains(cell)) {
				return false;
			}

			// Starts from the viewpoint numbers; for data-domain cells, the cell's own members
			// then replace the entry of the same dimension.
			cowRolnumbers.clear();
			cowRolnumbers.putAll(dim2num);
			if (cell.isMdDataDomain()) {
				for (IDimMember mem : cell.getMemberFromUserObject()) {
					cowRolnumbers.put(mem.getDimension().getNumber(), mem.getNumber());
				}
			}
			return true;
		}
		return false;
	}

    /**
     * Resolves currency placeholders in order. "EC" becomes the current entity's currency, and so
     * does "DC" for a work paper template. A remaining "DC" is resolved through the process
     * member. "PC" becomes the parent entity's currency.
     */
    public String getConcreteCY(String cur) {
        if ("EC".equals(cur) || (isWorkPaperTemplate() && "DC".equals(cur))) {
            DynamicObject obj = BusinessDataServiceHelper.loadSingle(getCurrentOrgInfo().p1, DimEntityNumEnum.ENTITY.getEntityNum(), "currency.number");
            cur = obj.getString("currency.number");
        }

        if ("DC".equals(cur)) {

            String bp = SpreadMemUtil.getMemFromFilter(getSpreadModel(), DimTypesEnum.PROCESS.getNumber());

            // Without a process member in the filter, "DC" is returned unchanged.
            if (bp != null) {
                cur = TransMemberUtil.transOrgAndCurbyOrgId(getModelId(), getRealOrgInfo().p1, bp, cur, 0L, 0L).p2;
            }

        }

        if ("PC".equals(cur)) {
            DynamicObject obj = BusinessDataServiceHelper.loadSingle(getCurrentOrgInfo().p1, DimEntityNumEnum.ENTITY.getEntityNum(), "parent.currency.number");


            cur = obj.getString("parent.currency.number");
        }


        return cur;
    }

    /**
     * 组织在行列维时，取默认组织的编码
     */
    @Override
    protected String getNumOfOrgWhenOnRowOrColDim() {
        // Throws when the common parameters carry no entity, because the default currency cannot
        // be resolved then.
        Map<DimTypesEnum, Object> params = getCurrentReportCommonParam("number");

        Object entity = params.get(DimTypesEnum.ENTITY);
        if (entity != null) {
            return entity.toString();
        }

        throw new KDBizException(
            ResManager.loadKDString("组织在行列维时,未找到默认组织来确认默认币的具体币别。", "AbstractMultiReportPlugin_30", "fi-bcm-formplugin", new Object[0]));


    }

    /**
     * Runs at most once per sheet: the "hasTransPeriodOrFy2SpecificVal" user object is set at the
     * end even when both year and period sit in the viewpoint or page and nothing is converted.
     * Later calls return at once.
     */
    protected void transPeriodOrFy2SpecificValue() {
        boolean hasTransPeriodOrFy2SpecificVal = getEffectiveSheet().getUserObject("hasTransPeriodOrFy2SpecificVal") == null ? false : (boolean)getEffectiveSheet().getUserObject("hasTransPeriodOrFy2SpecificVal");
        if (hasTransPeriodOrFy2SpecificVal)
            return;

        boolean hasFyDim = getTemplateModel().getViewPointDimensionEntries().stream().anyMatch(v->v.getDimension().getNumber().equals(PresetConstant.FY_DIM))
                ||getTemplateModel().getPageDimensionEntries().stream().anyMatch(v->v.getDimension().getNumber().equals(PresetConstant.FY_DIM));
        boolean hasPeriodDim = getTemplateModel().getViewPointDimensionEntries().stream().anyMatch(v->v.getDimension().getNumber().equals(PresetConstant.PERIOD_DIM))
                ||getTemplateModel().getPageDimensionEntries().stream().anyMatch(v->v.getDimension().getNumber().equals(PresetConstant.PERIOD_DIM));
        if (!hasFyDim || !hasPeriodDim) {
            Map<DimTypesEnum, Object> params = getCurrentReportCommonParam("number");
            // 年初数边界处理
            boolean isExistJanLastPeirod = isExistJanLastPeirod(hasPeriodDim, params);
            // With neither year nor period fixed, each data cell's own member list is rewritten.
            // With only one of them fixed, the row and column domain members are rewritten in
            // place.
            if (!hasFyDim && !hasPeriodDim) {
                getEffectiveSheet().iteratorCells(c->{
                    if (c.isMdDataDomain())
                        transPeriodOrFy2SpecificVal2UserObject(c, params);
                });
            } else {
                getSpreadModel().getAreaManager().forEach(e->{
                    transPeriodOrFy2SpecificVal(e.getValue().k, params);
                    transPeriodOrFy2SpecificVal(e.getValue().v, params);
                });
            }
            // The first-period LastPeriod case is handled only after the domains are converted
            // above. The cell check below relies on the original number "LastPeriod" recorded on
            // the converted member.
            if (isExistJanLastPeirod && hasFyDim) {
                String[] yearAndPeriod = PeriodUtils.trans2SpecificPeriodByCarry(getModelNumber(), (String)params.get(DimTypesEnum.SCENARIO), (String)params.get(DimTypesEnum.PERIOD), (String)params.get(DimTypesEnum.YEAR), "LastPeriod");
                String fyNum = yearAndPeriod[0];
                if (fyNum != null) {
                    IDimension dimension = new Dimension(DimTypesEnum.YEAR.getName(), PresetConstant.FY_DIM, null);
                    DimMember fyMem = new DimMember(null, fyNum, null, dimension);
                    DimMember fyMem2 = new DimMember(null, (String)params.get(DimTypesEnum.YEAR), "", dimension);
                    Set<String> specificFy = getSpecificFy();
                    specificFy.add(fyNum);
                    getEffectiveSheet().putUserObject("specificFy", SerializationUtils.serializeToBase64(specificFy));
                    getEffectiveSheet().iteratorCells(c->{
                        if (c.isMdDataDomain()) {
                            AtomicReference<Boolean> flag = new AtomicReference<>(false);
                            c.getMemberFromUserObject().forEach(m->{
                                if ("LastPeriod".equalsIgnoreCase(((DimMember)m).getOriNumber()))
                                    flag.set(true);
                            });
                            // Cells whose period came from LastPeriod get the carried-over year.
                            // All other cells keep the current runtime year, so each data cell
                            // ends up with exactly one of the two year members.
                            if (flag.get())
                                c.addDim2UserObject(fyMem);
                            else
                                c.addDim2UserObject(fyMem2);
                        }
                    });
                    getEffectiveSheet().putUserObject("isRemoveYear", "true");
                }
            }
        }
        getEffectiveSheet().putUserObject("hasTransPeriodOrFy2SpecificVal", true);
    }

    private void transPeriodOrFy2SpecificVal2UserObject(Cell c, Map<DimTypesEnum, Object> params) {
        IDimension dimension = new Dimension(DimTypesEnum.PERIOD.getName(), PresetConstant.PERIOD_DIM, null);
        IDimension dimensionfy = new Dimension(DimTypesEnum.YEAR.getName(), PresetConstant.FY_DIM, null);
        Set<String> periods = getSpecificPeriod();
        Set<String> fys = getSpecificFy();
        DimMember fy = null;
        String currentRuntimeYear = "";
        int fyindex = 0;
        // fyindex counts the members before the year member, so a replacement year goes back into
        // the same position in the cell's list.
        for (IDimMember dimMember : c.getMemberFromUserObject()) {
            if (!dimMember.getDimension().getNumber().equals(DimTypesEnum.YEAR.getNumber())) {
                fyindex++;
                continue;
            }
            fy = (DimMember) dimMember;
            currentRuntimeYear = fy.getNumber();
            // 特殊年度成员替换为具体年度
            if ("CurrentYear".equals(currentRuntimeYear)) {
                currentRuntimeYear = (String)params.get(DimTypesEnum.YEAR);
                c.getMemberFromUserObject().remove(fy);
                fy = new DimMember(null, currentRuntimeYear, null, dimensionfy);
                fy.setOriNumber("CurrentYear");
                c.getMemberFromUserObject().add(fyindex, fy);
                fys.add(currentRuntimeYear);
            }
            if ("LastYear".equals(currentRuntimeYear)) {
                Optional<String> lastYear = PeriodUtils.getLastYear(getModelNumber(), (String)params.get(DimTypesEnum.YEAR));
                // When no previous year exists, the method leaves without converting the period
                // and without writing the specificFy and specificPeriod sets.
                if (!lastYear.isPresent())
                    return;
                currentRuntimeYear = lastYear.get();
                c.getMemberFromUserObject().remove(fy);
                fy = new DimMember(null, currentRuntimeYear, null, dimensionfy);
                fy.setOriNumber("LastYear");
                c.getMemberFromUserObject().add(fyindex, fy);
                fys.add(currentRuntimeYear);
            }
            // 全部年度不做转换
            if ("AllYear".equals(currentRuntimeYear) || "Year".equals(currentRuntimeYear))
                return;
            // The loop leaves right after the list may have been changed, so the iterator never
            // advances over a modified list.
            break;
        }
        int pindex = 0;
        for (IDimMember dimMember : c.getMemberFromUserObject()) {
            if (!dimMember.getDimension().getNumber().equals(DimTypesEnum.PERIOD.getNumber())) {
                pindex++;
                continue;
            }
            String[] yearAndPeriod =
                PeriodUtils.trans2SpecificPeriodByCarry(getModelNumber(), (String)params.get(DimTypesEnum.SCENARIO), (String)params.get(DimTypesEnum.PERIOD), currentRuntimeYear, dimMember.getNumber());
            String fyNum = yearAndPeriod[0];
            String period = yearAndPeriod[1];
            // 上期跨年时替换年度成员
            if (dimMember.getNumber().equals("LastPeriod") && StringUtils.isNotEmpty(fyNum) && fy != null && !fyNum.equals(fy.getNumber())) {
                IDimMember fyMem = new DimMember(null, fyNum, null, dimensionfy);
                c.getMemberFromUserObject().remove(fy);
                c.getMemberFromUserObject().add(fyindex, fyMem);
                fys.add(fyNum);
            }
            // The period member is replaced only when the carry produced a different, non-empty
            // number. The original number is kept through setOriNumber.
            if (StringUtils.isNotEmpty(period) && !dimMember.getNumber().equals(period)) {
                IDimMember periodMem = new DimMember(null, period, null, dimension);
                ((DimMember)periodMem).setOriNumber(dimMember.getNumber());
                c.getMemberFromUserObject().remove(dimMember);
                c.getMemberFromUserObject().add(pindex, periodMem);
                periods.add(period);
            }
            break;
        }

        // Both sets are written back on every call, even when nothing was added.
        updateSpecPeriodFyUserObject(fys, periods);
    }

    private void updateSpecPeriodFyUserObject(Set<String> fys, Set<String> periods) {
        getEffectiveSheet().putUserObject("specificFy", SerializationUtils.serializeToBase64(fys));
        getEffectiveSheet().putUserObject("specificPeriod", SerializationUtils.serializeToBase64(periods));
    }

    /**
     * Returns a deserialized copy, or a new set when nothing is stored. Additions persist only
     * once they are written back with putUserObject.
     */
    private Set<String> getSpecificFy() {
        String temp = (String)getEffectiveSheet().getUserObject("specificFy");
        if (StringUtil.isEmptyString(temp))
            return Sets.newHashSetWithExpectedSize(16);
        return SerializationUtils.deSerializeFromBase64(temp);
    }

    private Set<String> getSpecificPeriod() {
        String temp = (String)getEffectiveSheet().getUserObject("specificPeriod");
        if (StringUtil.isEmptyString(temp))
            return Sets.newHashSetWithExpectedSize(16);
        return SerializationUtils.deSerializeFromBase64(temp);
    }

    /**
     * True only when period is not a viewpoint or page dimension, the current period is the first
     * one, and some row or column domain contains LastPeriod.
     */
    private boolean isExistJanLastPeirod(boolean hasPeriodDim, Map<DimTypesEnum, Object> params) {
        if (!hasPeriodDim && PeriodUtils.isFirstPeriod(getModelNumber(), (String)params.get(DimTypesEnum.PERIOD)))
            for (Map.Entry<PositionInfo, Tuple<RowDimDomain, ColumnDimDomain>> entry : getSpreadModel().getAreaManager()) {
                for (IDimMember member : entry.getValue().k.getAllMembers()) {
                    if ("LastPeriod".equals(member.getNumber()))
                        return true;
                }
                for (IDimMember member : entry.getValue().v.getAllMembers()) {
                    if ("LastPeriod".equals(member.getNumber()))
                        return true;
                }
            }
        return false;
    }

    /**
     * Only works when neither entity nor currency is in the viewpoint or page, and only on sheet
     * 0. Each data cell's "DC" currency member is replaced by the concrete currency and keeps "DC"
     * as its original number.
     */
    protected void transOrgEcValue() {
        Map<String, String> mapViewPoint = new HashMap<>(16);
        genTuples(getSpreadModel().getFilter().getViewPointDomain(), mapViewPoint);
        genTuples(getSpreadModel().getFilter().getPageDomain(), mapViewPoint);
        boolean hasOrgDim = mapViewPoint.containsKey("Entity");
        boolean hasCurrencyDim = mapViewPoint.containsKey("Currency");
        final String comBpNum = mapViewPoint.get(DimTypesEnum.PROCESS.getNumber());
        if (!hasOrgDim && !hasCurrencyDim)
            getSpreadModel().getBook().getSheet(0).iteratorCells(c->{
                if (c.isMdDataDomain()) {
                    c.getMemberFromUserObject().forEach(m->{
                        if (m.getDimension().getNumber().equals("Currency") && m.getNumber().equals("DC")) {
                            String entityNumber = null;
                            long entityId = 0L;
                            // The cell's own entity member wins. The viewpoint entity is used only
                            // when the cell has none.
                            for (IDimMember member : c.getMemberFromUserObject()) {
                                if (DimTypesEnum.ENTITY.getNumber().equals(member.getDimension().getNumber())) {
                                    entityNumber = member.getNumber();
                                    entityId = MemberReader.findMemberByNumber(getModelNumber(), DimTypesEnum.ENTITY.getNumber(), entityNumber).getId();
                                    break;
                                }
                            }
                            if (StringUtils.isEmpty(entityNumber)) {
                                entityNumber = mapViewPoint.get(DimTypesEnum.ENTITY.getNumber());
                                entityId = MemberReader.findMemberByNumber(getModelNumber(), DimTypesEnum.ENTITY.getNumber(), entityNumber).getId();
                            }
                            // A process member from the viewpoint or page takes precedence over
                            // the cell's own process member.
                            String bpnumber = StringUtils.isNotEmpty(comBpNum) ? comBpNum : c.getMemberFromUserObjectDimNumbers().get(DimTypesEnum.PROCESS.getNumber());
                            Pair<String, String> oac = TransMemberUtil.transOrgAndCurbyOrgId(getModelNumber(), entityId, bpnumber, "DC", 0L, 0L);
                            ((DimMember)m).setOriNumber(m.getNumber());
                            m.setNumber(oac.p2);
                            // This return only ends the current forEach step. The remaining
                            // members of the cell are still visited.
                            return;
                        }
                    });
                }
            });
    }

    /**
     * Members are changed in place. A period with no carried result, or a year with an empty
     * Optional, keeps its current number.
     */
    private void transPeriodOrFy2SpecificVal(Domain dom, Map<DimTypesEnum, Object> params) {
        dom.getAllMembers().forEach(m->{
            if (m.getDimension().getNumber().equals(PresetConstant.PERIOD_DIM)) {
                String currentRuntimePeriod = (String)params.get(DimTypesEnum.PERIOD);
                String[] yearAndPeriod = PeriodUtils.trans2SpecificPeriodByCarry(getModelNumber(), (String)params.get(DimTypesEnum.SCENARIO), currentRuntimePeriod, (String)params.get(DimTypesEnum.YEAR), m.getNumber());
                if (yearAndPeriod[1] != null) {
                    ((DimMember)m).setOriNumber(m.getNumber());
                    m.setNumber(yearAndPeriod[1]);
                }
            } else if (m.getDimension().getNumber().equals(PresetConstant.FY_DIM)) {
                Optional<String> temp = PeriodUtils.trans2SpecificFy(getModelNumber(), (String)params.get(DimTypesEnum.YEAR), m.getNumber());
                temp.ifPresent(v->{
                    ((DimMember)m).setOriNumber(m.getNumber());
                    m.setNumber(v);
                });
            }
        });
    }

    protected void invokeCallBack(String callBackMethod) {
        Map<String, Object> params = new HashMap<>(2);
        params.put(SpreadProperties.CallBackActionMethod.CALLBACK.k(), "invokeAction");
        params.put(SpreadProperties.CallBackActionMethod.INVOKEMETHOD.k(), callBackMethod);
        // Asks the client "report" spread to call back through invokeAction with the given method
        // name.
        SpreadClientInvoker.invokeCallBack(getClientViewProxy(), "report", params);
    }

    /**
     * Applies the style only on the first call for this plugin instance. Later calls do nothing.
     */
    private void callBackControlSpreadStyle(Map<String, Object> spreadStyle) {
        if (!iscallStyle) {
            controlSpreadStyle(spreadStyle);
            iscallStyle = true;
        }
    }

    /**
     * Caches the model id. For the CM and RPT apps it also sets edit status and cell locks, then
     * refreshes the extension buttons and the phase-submit buttons.
     */
    protected void controlSpreadStyle(Map<String, Object> spreadStyle) {
        getPageCache().put("KEY_MODEL_ID", getModelId() + "");
        String appid = getBizAppId();
         // 如果是报表应用
        if (ApplicationTypeEnum.CM.getAppnum().equals(appid) || ApplicationTypeEnum.RPT.getAppnum().equals(appid)) {
            ReportStyleHandle reportStyleHandle = new ReportStyleHandle(this);
            if (spreadStyle == null) {
                Map<DimTypesEnum, Object> ids = getCurrentReportCommonParam("id");
                // An entity id here also requires year and period ids, since all three are parsed
                // as longs.
                if (!isAdjust() && ids.get(DimTypesEnum.ENTITY) != null) {
                    DynamicObject orgCurrency = getCurrencyDynaObjByOrgId(Long.parseLong(ids.get(DimTypesEnum.ENTITY).toString()), Long.parseLong(ids
                        .get(DimTypesEnum.YEAR).toString()), Long.parseLong(ids.get(DimTypesEnum.PERIOD).toString()));
                    LockSheetLogic lo =
                        new LockSheetLogic(this, ids, orgCurrency, isLeafNodeOfEntity(), this.isCSTE(), this.isCWPPortProcess(), this.isView());
                    SpreadEasyInvoker invoker = new SpreadEasyInvoker(getClientViewProxy(), getSpreadKey());
                    boolean isSetStyle = false;
                    // A read-only sheet locks every cell and flags "locksheet" in the page cache.
                    // Otherwise all cells are unlocked and the flag is removed.
                    if (lo.checkIsOnlyRead()) {
                        reportStyleHandle.statusControl(true);
                        isSetStyle = true;
                        invoker.lockCell(0, 0, getEffectiveSheet().getMaxRowCount(), getEffectiveSheet().getMaxColumnCount());
                        getPageCache().put("locksheet", "true");
                    } else {
                        invoker.unlockCell(0, 0, getEffectiveSheet().getMaxRowCount(), getEffectiveSheet().getMaxColumnCount());
                        if (reportStyleHandle.isCommitOrCompleteForReport())
                            SpreadClientInvoker.invokeLockSheetMethod(getClientViewProxy(), "report", Collections.singletonList(getEffectiveSheet().getSheetName()));
                        else if (getTemplateModel().isSaveByDim()) {
                            reportStyleHandle.statusControl(false);
                            isSetStyle = true;
                        }
                        getPageCache().remove("locksheet");
                    }
                    // Status falls back to read-only unless one of the branches above already set
                    // it. This covers the committed or completed case and the case where the sheet
                    // is not saved by dimension.
                    if (!isSetStyle)
                        reportStyleHandle.statusControl(true);
                } else {
                    reportStyleHandle.statusControl(false);
                }
            } else {
                reportStyleHandle.statusControl(false);
            }
        }

        // 控制扩展按钮的显示与隐藏
        EXTReportStyleHandle handle = new EXTReportStyleHandle(this);
        handle.statusControl();

        // 阶段提交功能
        if (ConfigServiceHelper.getBoolParam(modelId, "CM010")) {

            List<Long> psLockeds = new ArrayList<>(16);
            Sheet sheet = getEffectiveSheet();

            // Cell values for "phasesubmitlocked" may arrive as Integer or Long, and both are
            // widened to Long. Only whether any exist matters here.
            sheet.iteratorCells(cell -> {
                Object psLocked = cell.getUserObject().get("phasesubmitlocked");
                if (psLocked != null) {

                    Long grpid;
                    if (psLocked instanceof Integer) {
                        grpid = ((Integer)psLocked).longValue();
                    } else {
                        grpid = (Long)psLocked;
                    }

                    psLockeds.add(grpid);
                }
            });

            // Any phase-submit locked cell hides the clear-all and copy-history buttons. With
            // none, both buttons are shown again.
            if (psLockeds.size() > 0) {
                getView().setVisible(Boolean.FALSE, new String[] {"allclean"});
                getView().setVisible(Boolean.FALSE, new String[] {"btn_copyhis"});
            } else {
                getView().setVisible(Boolean.TRUE, new String[] {"allclean"});
                getView().setVisible(Boolean.TRUE, new String[] {"btn_copyhis"});
            }
            psLockeds.clear();
        }
    }

    /**
     * Returns false unless the model has all three member tree fields. When they exist, the entity
     * field is refreshed after the check.
     */
    public boolean isReadOnlyByOrgVersioning() {
        boolean isReadOnlyByOrgVersioning = false;
        DataEntityPropertyCollection properties = this.getModel().getDataEntityType().getProperties();
        if (properties.containsKey("bcm_entitymembertree") && properties.containsKey("bcm_fymembertree")
                && properties.containsKey("bcm_periodmembertree")) {
            isReadOnlyByOrgVersioning = EntityVersioningUtil.isLiquidation(
                    (DynamicObject) this.getModel().getValue("bcm_entitymembertree"), getModelId(),
                    ((DynamicObject) this.getModel().getValue("bcm_fymembertree")).getString("id"),
                    ((DynamicObject) this.getModel().getValue("bcm_periodmembertree")).getString("id"));
            getView().updateView("bcm_entitymembertree");
        }
        return isReadOnlyByOrgVersioning;
    }

    /**
     * Button visibility follows the report record of the task type held in the page cache.
     */
    protected void initBtnState() {
        // 根据任务类型对应的报表记录控制按钮显隐
        execBtnDisplayStrategy(getReportRecord(getPageCache().get("tasktype")));
    }

    /**
     * 根据报表状态做按钮显示状态变化
     *
     * @param report
     */
    private void execBtnDisplayStrategy(DynamicObject report) {
        // A null report is handled as UNWEAVE.
        ReportStatusEnum rptStatus = report == null ? ReportStatusEnum.UNWEAVE : ReportStatusEnum.getStatusEnumBy(report.getString("reportstatus"));

        // Read-only and usage-query templates disable only the attachment panel. Otherwise the
        // buttons are enabled first, and the status cases below then set which ones are visible.
        if (isOnlyReadTemplate() || isUsageQueryTemplate()) {
            getView().setEnable(Boolean.valueOf(false), new String[]{"attachmentpanelap"});
        } else {
            getView().setEnable(Boolean.valueOf(true), new String[]{"btn_complete", "btn_weaving", "btn_commit", "btn_datacollect", "btn_checkupchk", "btn_convert", "attachmentpanelap"});
        }

        switch (rptStatus) {
            case BACK:
            case WEAVING:
            case UNWEAVE:
                if (this.isCsl()) {
                    if (getTemplateModel().isSaveByDim()) {
                        visibleBtn("btn_save","btn_complete","btn_refresh","allclean","btn_allclean","btn_export","btn_import");
                    } else {
                        visibleBtn("btn_save","btn_complete","btn_refresh","allclean","btn_allclean","btn_export","btn_import","btn_datacollect");
                    }
                } else if(isCSTE()){
                    visibleBtn("btn_save","btn_complete","btn_refresh","allclean","btn_allclean","btn_export","btn_import");
                } else {
                    visibleBtn("btn_save", "btn_complete","btn_calculate","btn_datacollect","allclean","btn_allclean");
                }
                hideBtn("btn_weaving", "btn_commit", "btn_back");
                break;
            case COMPLETE:
                // Complete reports lock attachments even though they were enabled above.
                getView().setEnable(Boolean.valueOf(false), new String[]{"attachmentpanelap"});
                visibleBtn("btn_weaving", "btn_commit","btn_export","btn_import");
                if(isCsl()){
                    hideBtn("btn_save", "btn_complete", "btn_back","btn_refresh","allclean", "btn_allclean","btn_datacollect","btn_ybcarried");
                } else {
                    hideBtn("btn_save", "btn_complete", "btn_back","btn_calculate","btn_datacollect","allclean", "btn_allclean","btn_ybcarried");
                }

                break;
            case COMMIT:
                visibleBtn("btn_back","btn_export","btn_import");
                if(isCsl()){
                    hideBtn("btn_save", "btn_weaving", "btn_complete", "btn_commit","btn_refresh","allclean", "btn_allclean","btn_datacollect","btn_ybcarried");
                } else {
                    hideBtn("btn_save", "btn_weaving", "btn_complete", "btn_commit","btn_calculate","btn_datacollect","allclean", "btn_allclean","btn_ybcarried");
                }
                break;
        }
        // Non-consolidation reports offer conversion only for leaf entities.
        if(!isCsl() && !isLeafNodeOfEntity()){
            hideBtn("btn_convert");
        }
        // Runs last, so link button visibility overrides the status branches.
        hideLinkQueryBtn();
    }

    protected void hideLinkQueryBtn(){
        // With new link support, the old link buttons are hidden. Without it, only the combined
        // linkquery button is hidden.
        if(supportNewLink){
            hideBtn("linkgl","linkdetailaccount","linkcashflow");
        } else {
            hideBtn("linkquery");
        }
    }

    protected void hideBtn(String... ctlKeys) {
        getView().setVisible(Boolean.valueOf(false), ctlKeys);
    }

    protected void visibleBtn(String... ctlKeys) {
        getView().setVisible(Boolean.valueOf(true), ctlKeys);
    }


    /**
     * 处理快捷方式及上下文维度成员的值改变
     *
     * @param e 包含值改变的相关参数
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // before_processtype keeps the process type that was in place before a CSTE shortcut
        // switched it, so it can be restored later.
        Object beforeType = getView().getFormShowParameter().getCustomParam("before_processtype");
        Object type = getView().getFormShowParameter().getCustomParam("processtype");
        if("shortcut_select".equals(e.getProperty().getName())){
        	String newvalue = (String)e.getChangeSet()[0].getNewValue();
            // The process type is reset before the save prompt, so it changes whatever the user
            // answers.
            resetFormShowParameter(beforeType, type,newvalue);
        	//快捷方式选择发生改变时，首先检查内存态数据是否已保存，保存提示选择是/否
            if(needAutoSave() && !checkPeriodCanNotSave()) {
            	String oldvalue = (String)e.getChangeSet()[0].getOldValue();
            	// The cached value is "new;old" for the confirm callback. For example, new "A" and
            	// old "B" are stored as "A;B".
            	this.getPageCache().put("shortcutchangevalue",newvalue+';'+ oldvalue);
            	this.showConfirm(ResManager.loadKDString("数据已经发生变化,是否进行保存？", "AbstractMultiReportPlugin_16", "fi-bcm-formplugin"), "shortcutchgcallback");
            } else {
            	loadReportDataSelectScheme(newvalue,true);
            }
        }else if(!"spreadf7type".equals(e.getProperty().getName()) && !isTrueFlagInCache("isIgnoreChangeSaved") && isModified()
                && !isWorkPaperTemplate()
                && !"attachmenttype".equals(e.getProperty().getName())){
            DynamicObject newMember = (DynamicObject)e.getChangeSet()[0].getNewValue();
            if(newMember == null){
                newMember = (DynamicObject)e.getChangeSet()[0].getOldValue();
                getModel().setValue(e.getProperty().getName(), newMember.get("id")); // 提示后给上一个值
            }
        } else if (checkControlKeyPrefix(getView(),e.getProperty().getName()) && !e.getProperty().getName().endsWith("_id")) { // 上下文维度改变时
        	//若选中的是非本页面范围的维度成员则不允许修改
            DynamicObject member = (DynamicObject) e.getChangeSet()[0].getNewValue();
            String propname = e.getProperty().getName();
            if(member!=null) {
                Set<Long> ids = getAllMemberByRange(propname);
                if(!ids.contains(member.getLong("id"))) {
                    // After reverting, the rest of this branch runs with the old member.
                    member = (DynamicObject) e.getChangeSet()[0].getOldValue();
                    getModel().setValue(e.getProperty().getName() , member.get("id")); // 提示后给上一个值
                }
                // Marks this property as chosen by the user in the current thread, so that
                // loadReportDataSelectScheme skips it and a scheme does not overwrite the user's
                // choice.
                ThreadCache.put(propname, propname); // 设置是否点击了下拉框（ps:默认值时不判断）

                // Both values are captured before reInitModel runs. A period or year switch that
                // changes the template version is then found by comparing version numbers, and the
                // old period/scene members are checked against the new version.
                List<IDimension> pageDimensions = getSpreadModel().getFilter().getPageDomain().getDimensions();
                BigDecimal versionNumber = getTemplateModel().getVersionNumber();// 获取当前版本号
                if ("bcm_processmembertree".equals(propname) || "bcm_audittrialmembertree".equals(propname)) {
                    resetFormShowParameter(beforeType, type,member.getString("number"));
                }

                // 场景被改变时根据场景重新设置期间
                if ("bcm_scenemembertree".equals(propname) && checkPeriodInPage()){
                    // beginInit/endInit wrap the period update so the scene change sets the period
                    // without handling a nested period change. The first sceneperiod entry is
                    // used.
                    getModel().beginInit();
                    if(((DynamicObjectCollection)member.get("sceneperiod")).size()!=0){
                        Long periodid = ((DynamicObjectCollection)member.get("sceneperiod")).get(0).getDynamicObject("fbasedataid").getLong("id");
                        getModel().setValue("bcm_periodmembertree", periodid);
                        getView().updateView("bcm_periodmembertree");
                    }
                    getModel().endInit();
                }
                if (isReportPropertyChanged(propname) || isWorkPaperTemplate()) {  // 维度属性
                    boolean result = reInitModel(); // 是否需要重新加载(包括上下文权限校验不通过返回False)
                    // False also covers a failed context permission check. The old id is restored
                    // and processing continues.
                    if(!result){
                        member = (DynamicObject) e.getChangeSet()[0].getOldValue();
                        getModel().setValue(e.getProperty().getName() , member.get("id"));
                    }
                } 
                //期间或财年切换时判断本期组织是否生效
                if("bcm_periodmembertree".equals(propname) 
                        || "bcm_fymembertree".equals(propname)) {
                    boolean isEffect = checkEffivePeriod();
                    if(!isEffect) {
                    	if (isWorkPaperTemplate()) {
                    		// Work paper templates return here without restoring the old value or
                    		// refreshing, and also skip removeCache and forcePushCache below.
                    		return;
                    	} else {
	                        getView().showTipNotification(ResManager.loadKDString("当前组织在所选财年期间未生效。", "MultiTabWorkPaperPlugin_2", "fi-bcm-formplugin"));
	                        member = (DynamicObject) e.getChangeSet()[0].getOldValue();
	                        // The old member is written straight to the data entity inside
	                        // beginInit/endInit with dataChanged cleared. This restores the value
	                        // without starting another change cycle, and the return skips the
	                        // refresh.
	                        getModel().beginInit();
	                        getModel().setDataChanged(false);
	                        getModel().getDataEntity().set(e.getProperty().getName(),member); // 提示后给上一个值
	                        getView().updateView(propname);
	                        getModel().endInit();
	                        return;
                    	}
                    }
                }

                // 确保非变动维的上下文维度切换时需要设置到SPREAD的过滤集合
                rememberPageViewDimFilter(e.getProperty().getName(), convertDyna2Map(member));
                // The page filter is always remembered, but only non-variable dimensions are
                // pushed into the spread filter.
                if(!isVarDimension(propname)){
                    setDynaFilter2SpreadFilter(member);
                }

                if(!isWorkPaperTemplate()
                        && ("bcm_periodmembertree".equals(propname) || "bcm_fymembertree".equals(propname))){
                    //单据期间或财年切换会触发单据重新初始化,应优先得到公共维度变动生成的参数重新加载单据确保账本的正确切换
                    //版本号可能变化,需要进行判断处理
                    BigDecimal newVersionNumber = getTemplateModel().getVersionNumber();// 获取当前版本号
                    // A different version needs a full reload. The serialized postman must be in
                    // the form's custom params, or a KDBizException is thrown. The order matters:
                    // period/year are set on the postman, common dimension info is rebuilt, the
                    // old period/scene are checked, the report loads, and then the updated postman
                    // is stored back.
                    if(!newVersionNumber.equals(versionNumber)){
                        String postmanSerial = (String) getFormCustomParam("reportpostman");
                        if (StringUtils.isEmpty(postmanSerial)) {
                            throw new KDBizException("not found ReportPostman Info!");
                        }
                        AbstractReportPostman postman = (AbstractReportPostman) deSerializedBytes(postmanSerial);
                        Long mId = (Long) member.get("id");
                        if("bcm_periodmembertree".equals(propname)){
                            postman.setPeriodPK(mId);
                        }
                        if("bcm_fymembertree".equals(propname)){
                            postman.setYearPK(mId);
                        }
                        //清空并重新收集公共维度信息,走一边加载报表的流程,得到变动维、账页过滤器的信息
                        clearCommonDimensionInfo();
                        collectCommonDimensionInfo(postman);
                        getCommonFilterDimensionInfo();

                        //版本在当前期间或情景下不存在时报错
                        checkPeriodAndScene(pageDimensions);

                        loadReport();
                        getView().getFormShowParameter().setCustomParam("reportpostman", toByteSerialized(postman));
                        this.destory();
                        return;
                    }
                }

                // 被切换的变动任务/变动过程需要重新构建快捷方式
                if ("bcm_processmembertree".equals(propname)
                        || "bcm_audittrialmembertree".equals(propname)
                        || "bcm_currencymembertree".equals(propname)
                        || propname.startsWith("bcm_userdefinedmembertree")) {
                    // Shortcuts depend on these dimensions, so they are rebuilt when one of them
                    // changes.
                    initShortcutSelectCombo(); // 重新加载快捷方式
                }

                // 判断是否需要重新加载报表模型
                if(isWorkPaperTemplate() || isReportPropertyChanged(propname)){
                    reloadReportSchema();
                }

                refreshReport(); // 重新加载
                if ("bcm_entitymembertree".equals(propname)
                        || "bcm_fymembertree".equals(propname)
                        || "bcm_periodmembertree".equals(propname)
                        || "bcm_currencymembertree".equals(propname)) {
                    // Entity, year, period and currency changes re-evaluate every button. Audit
                    // trial and process changes affect only saving.
                    initBtnState(); // 初始化按钮
                } else if ("bcm_audittrialmembertree".equals(propname)
                        || "bcm_processmembertree".equals(propname)) {
                    setSaveBtnEnabe(); // 保存按钮不可用逻辑
                }
                intWeaveInfo();
                changeDataUnitDisplay(); // 显示当前币种和单位
                // Without an entity, the spread values and style are not sent to the client.
                if (!noEntity()) {
                    if(!isWorkPaperTemplate()){// 工作底稿不需要填值
                        updateClientSpreadValues(); // 后台spread填值到前台
                    }
                    callBackControlSpreadStyle(null);
                }

                if(DimEntityNumEnum.ENTITY.getEntityNum().equals(propname)) {
                    setPageComponentEnable();
                }
            } else {
                // Here the new member is null, so the old member is put back directly on the data
                // entity.
                member = (DynamicObject) e.getChangeSet()[0].getOldValue();
                getModel().getDataEntity().set(e.getProperty().getName() , member); // 提示后给上一个值
            }
            removeCache("isIgnoreChangeSaved");
        }
        // Runs on every path except the early returns above.
        forcePushCache();
    }

    public void initFilterDomainWhenChangeReport(){
        this.getModel().setDataChanged(false);
        this.getModel().beginInit();
        ORM orm = ORM.create();
        this.initDefaultFirstFilterDomain(orm);

        ReportTabInfo tabInfo = this.getReportTabInfoManager()
                .getCurrSelectReportTabInfo();
        for (FilterDimensionEntry e : this.getTemplateModel()
                .getFilterDimensionEntries()) {
            // Filter dimensions without members are skipped.
            if (e.getMembers() == null || e.getMembers().isEmpty()) {
                continue;
            }
            String entityNum = e.getDimension().getMemberEntityNumber();
            DynamicObject filterDy = (DynamicObject) this.getModel().getValue(sugarF7Key(entityNum, e.getDimension().getNumber()));

            IDimMember member = ObjectConvertUtils.toDimMember(filterDy, ObjectConvertUtils.toIDimension(e.getDimension()));
            IDimension valDim = ObjectConvertUtils.toIDimension(e.getDimension());
            valDim.addMember(member);
            // Each filter's current F7 value is pushed into the spread filter and the selected
            // tab's filter map, all inside beginInit with the data marked unchanged.
            getSpreadModel().getFilter().changeFilterDim(valDim, getSpreadModel());
            tabInfo.putFilter(sugarF7Key(entityNum, e.getDimension().getNumber()), convertDyna2Map(filterDy));
        }
        this.cacheSpreadModel();
        this.getModel().endInit();
    }

	/**
     * 根据快捷方式与当前组织设置处理类型参数
     *
     * @param type
     */
    private void resetFormShowParameter(Object beforeType, Object type,String numOrEntity) {
    	Map<String, Pair<Long, String>> currentReportCommonParam4Pair = getCurrentReportCommonParam4Pair();
        IDNumberTreeNode entity = MemberReader.findEntityMemberById(getModelNumber(), currentReportCommonParam4Pair.get(DimTypesEnum.ENTITY.getNumber()).p1);
        // A dimension placed on rows or columns has no single page value, so its number is treated
        // as "".
        DynamicObject audObj = isOnRowOrColDim(DimTypesEnum.AUDITTRIAL.getNumber())? null : (DynamicObject) getModel().getValue("bcm_audittrialmembertree");
        String audNumber = audObj ==null ? "":audObj.getString("number");
        DynamicObject processObj = isOnRowOrColDim(DimTypesEnum.PROCESS.getNumber()) ? null : (DynamicObject)getModel().getValue("bcm_processmembertree");
        String processNumber = processObj == null ? "":processObj.getString("number");
        //快捷方式可能来自任务+EntityInput或者EntityInput+变动过程
        if("CSTE#EntityInput".equals(numOrEntity) || ((("CSTE".equalsIgnoreCase(numOrEntity) && "EntityInput".equals(audNumber))
                || ("EntityInput".equalsIgnoreCase(numOrEntity) && "CSTE".equals(processNumber))) && !entity.isLeaf())) {
            // before_processtype is saved only the first time, so moving between CSTE shortcuts
            // keeps the original type.
            if(beforeType == null) {
            	this.getView().getFormShowParameter().setCustomParam("before_processtype",type);
            }
            this.getView().getFormShowParameter().setCustomParam("processtype","cste");
        } else {
        	// before_processtype is never cleared, so later non-CSTE shortcuts keep restoring that
        	// same type.
        	if(beforeType != null) {
        		this.getView().getFormShowParameter().setCustomParam("processtype",beforeType);
        	}
        }
        // Caches the show parameter so the processtype change persists across requests.
        this.getView().cacheFormShowParameter();
    }

    /**
     * 判断更改了版本之后，是否与原期间、场景符合
     * */
    private void checkPeriodAndScene(List<IDimension> dimensions) {
		//统计未参与包含判断的维度
        Set<String> excludedDims = new HashSet<>();
		// The fiscal year is never checked against the new version's range.
		excludedDims.add("bcm_fymembertree");
		String period = "Period";
		String scenario = "Scenario";
        Map<String, String> maps = new HashMap<>(16);
        for(IDimension dimension : dimensions) {
            // Only the first member of each page dimension is used, and only Period and Scenario
            // are recorded.
            IDimMember dimMember = dimension.getMembers().get(0);
            if(!"Period".equals(dimMember.getDimension().getNumber()) && !"Scenario".equals(dimMember.getDimension().getNumber()))
                continue;
            maps.put(dimMember.getDimension().getNumber(), dimMember.getNumber());
        }
		for (PageDimensionEntry e : this.getTemplateModel().getPageDimensionEntries()) {
			List<Member> members = e.getMembers();
			if(members == null || members.isEmpty())
				continue;
			String entityNum = e.getDimension().getMemberEntityNumber();
			//未参与包含的维度直接跳过
			if(excludedDims.contains(entityNum))
				continue;
			Member m = members.get(0);
            // 得到原模板中选中的成员编码
            String oldDimMemberNum = maps.get(m.getDimension().getNumber());
			String ctrlKey = sugarF7Key(entityNum, e.getDimension().getNumber());
			Set<String> allMembers = getAllMemberNumbers(ctrlKey, entityNum);
			// Only the period and scene controls can fail this check.
			if(!allMembers.contains(oldDimMemberNum) && (entityNum.equals("bcm_periodmembertree") || entityNum.equals("bcm_scenemembertree"))) {
				throw new KDBizException(ResManager.loadKDString("该版本在当前情景或期间不存在", "AbstractMultiReportPlugin_832", "fi-bcm-formplugin"));
			}
		}
    }

    //期间或财年切换时判断本期组织是否生效
    protected boolean checkEffivePeriod() {
        Map<DimTypesEnum, Object> idMap = getCurrentReportCommonParam("id");
        long yearid = (Long)idMap.get(DimTypesEnum.YEAR);
        long periodid = (Long)idMap.get(DimTypesEnum.PERIOD);
        // The query asks for currency number, name and simplename, but the mapper keeps only the
        // currency name and number.
        Map<Long,MemberTreeNode> orgCache = TreeStructureServiceHelper.getOrgInYearAndPeriod(getModelId(), getSchemeId(), yearid,periodid,Pair.onePair((Supplier<String>) () -> {
            return "currency.number, currency.name, simplename,";
        }, (Function<DynamicObject, Map>) obj -> {
            Map<String, Object> map = new HashMap<String, Object>(16);
            map.put("currency.name", obj.getString("currency.name"));
            map.put("currency.number", obj.getString("currency.number"));
            return map;
        }));
        // Returns false only when the current org is absent from the org tree for the selected
        // year and period.
        MemberTreeNode currentOrgNode = orgCache.get(getCurrentOrgInfo().p1);
        //当前组织无效
        if(currentOrgNode == null) {
        	return false;
        }
        return true;
    }
    
    
    /**
     * 更新底稿列表选择工作方案中的底稿
     * @param combine 工作底稿选择方案
     */
    protected String loadReportDataSelectScheme(String combine,boolean isRefresh) {
    	// "custom" is returned when it was requested or when the page cache holds no scheme.
    	if("custom".equals(combine)){
    		return "custom";
    	}
    	ReportDataSelectScheme rdss = ReportDataSelectScheme.getReportDataSelectScheme(getPageCache());
        if(rdss == null){
        	return "custom";
        }
        // A non-empty combine is looked up by number. An empty one is matched by org and page
        // filter, and combine becomes the matched scheme's number.
        Map<String, DynamicObject> details = null;
        if(StringUtils.isNotEmpty(combine)){
        	details = rdss.searchSchemeByNumber(combine);
        }else{
        	AbstractScheme scheme = rdss.searchSchemeByFilter(getRealOrgInfo().p1, getSpreadModel().getFilter());
            if (scheme != null) {
            	details = scheme.getSchemeDetails();
            	combine = scheme.getNumber();
            }
        }
        if (details != null && !details.isEmpty()) {
        	DynamicObject dy = getModel().getDataEntity();
            details.forEach((k, v) -> {
                String realKey = ReportDataSelectScheme.getCtrlKey(k);
                // A detail is applied only if three things hold: the user did not just change this
                // key in the current thread, the form has the property, and the member number is
                // within the scheme's dimension scope.
                if ((ThreadCache.get(realKey) == null || !ThreadCache.get(realKey).toString().equals(realKey))
                        && dy.getDynamicObjectType().getProperty(realKey) != null
                        && rdss.getDimensionscope(realKey).contains(v.getString("number"))) {
                	setDynaFilter2SpreadFilter(v);
                	dy.set(realKey, v);
                	this.getView().updateView(realKey);
                	rememberPageViewDimFilter(realKey, convertDyna2Map(v));
                }
            });
            if(reInitModel()){
                reloadReportSchema();
            }
            
        	// Page members may have changed, so the cached member list is reset.
        	this.getSpreadModel().getFilter().getPageDomain().resetCachedMemberList();

			setSaveBtnEnabe();
			if(isRefresh){
				refreshReport();
				changeDataUnitDisplay();
				updateClientSpreadValues();
				callBackControlSpreadStyle(null);
			}
        }
        // May return an empty or null combine when no scheme matched.
        return combine;
    }
    
    /** 
     * 设置保存按钮并且根据审计维成员判断当前用户是否有填制权限
     */
    private void setSaveBtnEnabe() {
        if(isNormal() && !noEntity()) {
            boolean existAuditTrailDimension = isExistAuditTrailDimension();
            Map<String, Pair<Long, String>> pageViewMemberMap = getPageViewMember();
            String auditTrailMemberNumber = pageViewMemberMap.get(DimTypesEnum.AUDITTRIAL.getNumber()) != null ? pageViewMemberMap.get(DimTypesEnum.AUDITTRIAL.getNumber()).p2 : "";
            String processMemberNumber = pageViewMemberMap.get(DimTypesEnum.PROCESS.getNumber()) != null ? pageViewMemberMap.get(DimTypesEnum.PROCESS.getNumber()).p2 : "";
            // With no audit-trail member or dimension, save is enabled and the return skips the
            // org permission and template read-only steps.
            if (StringUtils.isEmpty(auditTrailMemberNumber) || !existAuditTrailDimension){
                getView().setEnable(Boolean.valueOf(true),new String[]{"btn_save"});
                return ;
            }
            EffectCombChecker ecc = new EffectCombChecker(getModelId());
            if(!ecc.checkAtCanWrite(auditTrailMemberNumber) && existAuditTrailDimension){
                getView().setEnable(Boolean.valueOf(false),new String[]{"btn_save"});
            } else {
                getView().setEnable(Boolean.valueOf(true),new String[]{"btn_save"});
            }
        }
        // 根据组织上下文权限
        getView().setEnable(Boolean.valueOf(!isOnlyRead()), new String[] { "btn_save", "btn_complete", "btn_checkupchk","btn_convert","btn_datacollect" });
        // 根据底稿模型只读
        if (!isOnlyRead() && getTemplateModel().getIsOnlyRead()) {
            getView().setEnable(Boolean.valueOf(!getTemplateModel().getIsOnlyRead()), new String[] { "btn_save" });
        }
    }

    // 组织上下文只读
    private boolean isOnlyRead() {
        boolean isOnlyRead = false;
        String orgPermValue = (String) getView().getFormShowParameter().getCustomParam("orgpermvalue");
        // A missing orgpermvalue param counts as not read-only.
        if (String.valueOf((PermEnum.READONLY).getValue()).equals(orgPermValue)) {
            isOnlyRead = true;
        }
        return isOnlyRead;
    }

    protected boolean isWorkPaperTemplate() {
        // A null template type means not a work paper. Only the MSN type counts as a work paper.
        if(getTemplateModel().getTemplateType() == null) {
            return false;
        }
        return getTemplateModel().getTemplateType().intValue() == TemplateTypeEnum.MSN.getType();
    }

    /**
     * 将选中的成员同步到 spread 模型的过滤中：
     * 维度在页面过滤中时更新页面过滤（切换情景时同时同步期间），
     * 维度在过滤域中时更新过滤域，其余情况不同步。
     */
    private void setDynaFilter2SpreadFilter(DynamicObject member) {
        // The chosen member is wrapped into a fresh dimension that holds only this member, so the
        // change replaces the dimension's filter value instead of adding to it.
        IDimension dim = ObjectConvertUtils.toIDimension(member.getDynamicObject("dimension"));
        IDimMember m = ObjectConvertUtils.toDimMember(member, dim);
        dim.addMember(m);
        if (getSpreadModel().getFilter().getPageDomain().containsDimension(dim)) {
            // 特别处理同时切换时间策略
            if (dim.getNumber().equals(DimTypesEnum.SCENARIO.getNumber())
                    && getModel().getValue("bcm_periodmembertree") != null) {
                DynamicObject pmember = (DynamicObject) getModel().getValue("bcm_periodmembertree");
                IDimension pdim = ObjectConvertUtils.toIDimension(pmember.getDynamicObject("dimension"));
                IDimMember pm = ObjectConvertUtils.toDimMember(pmember, pdim);
                pdim.addMember(pm);
                getSpreadModel().getFilter().changePageDim(pdim);
            }
            getSpreadModel().getFilter().changePageDim(dim);
        } else if (getSpreadModel().getFilter().getFilterDomain().containsDimension(dim)) {
            ((DimMember) m).setId(member.getLong("id"));
            if (member.get("parent") != null) {
                ((DimMember) m).setPar_SonNum(member.getString("parent.number") + "_" + member.getString("number"));
            }
            getSpreadModel().getFilter().changeFilterDim(dim, getSpreadModel());
        }
    }

    /**
     * 检测当前的模型，中的的一些数据是否发生变化，包括：过滤值发生变化、 实体切换
     * 注意：当过滤值发生变化、实体切换的情况发生时，根据模板版本化，重新找到对应适用的模型
     *
     * @return true if 发生变化
     */
    private boolean reInitModel() {
        //获取报表查询公共模版  查询实体  过滤值
        DynamicObject report = queryReportRecord(commonFilterMap(), "id,template.id");
        //tab 页签全局定义
        ReportTabInfo tabInfo = getReportTabInfoManager().getCurrSelectReportTabInfo();

        // No report exists for these filters, so the tab forgets its report id. Except for work
        // paper templates, the template must be moved to the version valid for the chosen year and
        // period, and the reload stops if there is none.
        if (report == null) {
            tabInfo.setReportId(null);
            if (!isWorkPaperTemplate()) {
                boolean result = setRightTempalteId(tabInfo);
                if (!result) {
                    return false;
                }
            }
        } else {
            //查询出的报表与当前页签的报表相同时不重新加载
            if (checkRep && tabInfo.getReportId() != null && report.getString("id").equals(tabInfo.getReportId().toString())) {
                return false;
            }
            // 修改页签中记录的模板和报表id
            tabInfo.setReportId(report.getLong("id"));
            tabInfo.setTemplateId(report.getLong("template.id"));
        }
        //重新获取一遍tabModel：获取模板及报表相关信息：数据及样式等
        ReportTabModel tabModel = cacheService.getReportModelByForce(tabInfo);
        //过滤值发生了变化 那么久得重新适配一部分的过滤信息
        correctModelFilter(tabModel);
        //已经经过调整
        tabModel.getSpreadModel().setFilter(getSpreadModel().getFilter());
        // Each filter-domain dimension is applied again to the new spread model, because setting
        // the filter object alone does not rebuild the model's filtered state.
        for (IDimension member : getSpreadModel().getFilter().getFilterDomain().getDimensions()) {
            tabModel.getSpreadModel().getFilter().changeFilterDim(member, tabModel.getSpreadModel());
        }
        template = tabModel.getTemplateModel();
        spread = tabModel.getSpreadModel();
        currTabModel = tabModel;
        // 更新缓存
        cacheCurrentTabModel();
        cacherReportTabManager();
        return true;
    }

    /**
     * 根据实际情况，矫正模型的某些信息，目前的场景是适配过滤项
     */
    private void correctModelFilter(ReportTabModel tabModel) {

        List<String> pDims = new ArrayList<>(16);
        List<String> vDims = new ArrayList<>(16);

        for (PageDimensionEntry pageDimensionEntry : tabModel.getTemplateModel().getPageDimensionEntries()) {
            pDims.add(pageDimensionEntry.getDimension().getNumber());
        }

        for (ViewPointDimensionEntry viewPointDimensionEntry : tabModel.getTemplateModel().getViewPointDimensionEntries()) {
            vDims.add(viewPointDimensionEntry.getDimension().getNumber());
        }

        for (PageDimPropEntry pagePropEntry : tabModel.getTemplateModel().getPagePropEntries()) {
            pDims.add(pagePropEntry.getDimension().getNumber());
        }
        // Viewpoint dimensions that the new template no longer has are taken out. They are kept in
        // tmp so they can be offered to the page filter.
        List<IDimension> VPDimensions = getSpreadModel().getFilter().getViewPointDomain().getDimensions();
        //切换账套，实体，币种等 发生变化时，之前的过滤值在新的模板中已经不存在，需要去掉

        Iterator<IDimension> iterator = VPDimensions.iterator();

        List<IDimension> tmp = new ArrayList<>(32);
        while (iterator.hasNext()) {
            IDimension next = iterator.next();
            if (!vDims.contains(next.getNumber())) {
                tmp.add(next);
                // Removal goes through the iterator so the list is not changed while it is being
                // traversed.
                iterator.remove();
            }
        }

        // Viewpoint dimensions that the new template adds start with the member the template
        // defines for them.
        for (ViewPointDimensionEntry viewPointDimensionEntry : tabModel.getTemplateModel().getViewPointDimensionEntries()) {
            IDimension dim = ObjectConvertUtils.toIDimension(viewPointDimensionEntry.getDimension());
            if (!VPDimensions.contains(dim)) {
                IDimMember memer = ObjectConvertUtils.toDimMember(viewPointDimensionEntry.getMember(), dim);
                dim.addMember(memer);
                VPDimensions.add(dim);
            }
        }

        List<IDimension> PDDimensions = getSpreadModel().getFilter().getPageDomain().getDimensions();
        // 从视角中移除的维度转入页面过滤
        PDDimensions.addAll(tmp);

        iterator = PDDimensions.iterator();
        //切换账套，实体，币种等 发生变化时，之前的关系事实在新的模板中已经不存在，需要去掉
        while (iterator.hasNext()) {
            IDimension next = iterator.next();
            if (!pDims.contains(next.getNumber())) {
                iterator.remove();
            }
        }

        IDimension dim = null;
        IDimMember member = null;
        JSONObject dims = new JSONObject();
        //模型中找不到的维度，采用模板中该维度的默认值赋值上去
        for (PageDimensionEntry v : tabModel.getTemplateModel().getPageDimensionEntries()) {
            dim = ObjectConvertUtils.toIDimension(v.getDimension());
            if (!PDDimensions.contains(dim)) {
                String entityNumber = v.getDimension().getMemberEntityNumber();
                if (dims.containsKey(entityNumber)) {
                    JSONObject item = (JSONObject) dims.get(entityNumber);
                    Member m = new Member();
                    m.setName(item.getString("name"));
                    m.setNumber(item.getString("number"));
                    member = ObjectConvertUtils.toDimMember(m, dim);
                } else if (v.getMembers().isEmpty() && "bcm_entitymembertree".equals(entityNumber)) {
                    member = initEntityMember(dim);
                } else {
                    Member m = v.getMembers().get(0);
                    Object[] obj = getMember(m, dim);
                    member = (IDimMember) obj[0];

                }
                // If no member can be resolved, the dimension is still added without a member.
                if (member != null) {
                    dim.addMember(member);
                }
                PDDimensions.add(dim);
            }
        }
        for (PageDimPropEntry v : template.getPagePropEntries()) {
            dim = ObjectConvertUtils.toIDimension(v.getDimension());
            if (!PDDimensions.contains(dim)) {
                if (dims.containsKey(v.getDimension().getMemberEntityNumber())) {
                    JSONObject item = (JSONObject) dims.get(v.getDimension().getMemberEntityNumber());
                    Member m = new Member();
                    m.setName(item.getString("name"));
                    m.setNumber(item.getString("number"));
                    member = ObjectConvertUtils.toDimMember(m, dim);
                    dim.addMember(member);
                } else {
                    DynamicObjectCollection members = SpreadUtils.queryMemberByMembProperty(v.getCustomProperties(),
                            v.getAllMembProperties(), v.getDimension());
                    // A page property dimension takes the first member matching its properties. If
                    // nothing matches, it is added empty.
                    if (members != null && members.size() > 0) {
                        Member m = new Member();
                        m.setName(members.get(0).getString("name"));
                        m.setNumber(members.get(0).getString("number"));
                        member = ObjectConvertUtils.toDimMember(m, dim);
                        dim.addMember(member);
                    }
                }
                PDDimensions.add(dim);
            }
        }
        // 更新缓存对象
        cacheSpreadModel();

    }

    private boolean setRightTempalteId(ReportTabInfo tabInfo) {
        // 按所选财年和期间找到模板的适用版本
        Map<String, Long> commonFilterMap = commonFilterMap();
        Long yearId = (Long) getFilterVal("bcm_fymembertree", commonFilterMap);
        Long periodId = (Long) getFilterVal("bcm_periodmembertree", commonFilterMap);
        Long sourceId = (Long) tabInfo.getTemplateId();
        Set<Long> sourceIds = new HashSet<>();
        sourceIds.add(sourceId);
        // The result map is keyed by the source template id. If the id is missing, no version
        // applies and the tab keeps its old template.
        Map<Long, Long> result = TemplateUtil.getRightTplIdByVersioned(getModelId(), yearId, periodId, sourceIds);
        Long rightId = result.get(sourceId);
        if (rightId == null) {
            getView().showTipNotification(ResManager.loadKDString("选择的财年期间不存在适用版本的报表，切换失败，请检查模板版本化信息。",
                    "AbstractMultiReportPlugin_32", "fi-bcm-formplugin", new Object[0]));
            return false;
        }
        tabInfo.setTemplateId(rightId);
        return true;
    }

    private boolean isReportPropertyChanged(String propname) {
        // 实体  财年  期间  币种  情景 变化
        if ("bcm_entitymembertree".equals(propname) || "bcm_fymembertree".equals(propname)
                || "bcm_periodmembertree".equals(propname) || "bcm_currencymembertree".equals(propname)
                || "bcm_scenemembertree".equals(propname)) {
            return true;
        }
        // 动态报表且实体非明细时的过程变化
        if (DynamicUtils.isDynamicReport(getSpreadModel()) && !isLeafNodeOfEntity()
                && "bcm_processmembertree".equals(propname)) {
            return true;
        }
        return false;
    }

    protected boolean checkPeriodInPage() {

        List<PageDimensionEntry> pe = getTemplateModel().getPageDimensionEntries();

        for (PageDimensionEntry pey : pe) {
            List<Member> lm = pey.getMembers();
            for (Member member : lm) {
                String entity = member.getDataEntityNumber();
                if (entity.equals("bcm_periodmembertree")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The member must not be null. isleaf and parent are copied only when the entity type declares
     * them, so member types without those properties still convert.
     */
    protected Map<String, Object> convertDyna2Map(final DynamicObject member) {
        Map<String, Object> cacheItem = new HashMap<>(16);
        cacheItem.put("id", member.get("id"));
        cacheItem.put("name", member.getString("name"));
        cacheItem.put("number", member.get("number"));

        if (member.getDataEntityType().getProperties().containsKey("isleaf")) {
            cacheItem.put("isleaf", member.get("isleaf"));
        }
        if (member.getDataEntityType().getProperties().containsKey("parent")) {
            cacheItem.put("parent", member.get("parent"));
        }
        return cacheItem;
    }

    protected void updateClientSpreadValues() {
        List<Map<String, Object>> cellValues = getEffectiveSheet().createClientValuesConfig();
        // Float-row cells are sent together with the fixed cells, and unit conversion is applied
        // to both before display.
        cellValues.addAll(FloatLogicImpl.getFloatMdCell(getEffectiveSheet()));
        // 按单位换算显示值
        changeCellValueDisplayByUnit(cellValues);

        if (!cellValues.isEmpty()) {
            SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), "report", cellValues);
        }

        if (!isWorkPaperTemplate() && ConfigServiceHelper.getBoolParam(getModelId(), ConfigEnum.CM015.getNumber())) {
            // The hide-zero flag is always sent explicitly, so a value set for an earlier tab or
            // template does not carry over. Work paper templates never hide zeros.
            SpreadClientInvoker.invokeHideZeroMethod(getClientViewProxy(), "report", true);
        } else {
            SpreadClientInvoker.invokeHideZeroMethod(getClientViewProxy(), "report", false);
        }
        // The permission style check runs once per thread-cache flag, and the flag is removed
        // after it is used.
        if (ThreadCache.exists("needCheckPerm")) {
            ReportStyleHandle reportStyleHandle = new ReportStyleHandle(this);
            reportStyleHandle.statusControl(true);
            ThreadCache.remove("needCheckPerm");
        }
        cacheSpreadModel();
    }

    public List<Map<String, Object>> clearZeroValue() {
        List<Map<String, Object>> cellValues = new ArrayList<>();
        getEffectiveSheet().iteratorCells(cell -> {
            Variant v = cell.getVariant();
            if (v.getValue() instanceof BigDecimal) {
                // compareTo is used instead of equals, so 0.00 and 0 both count as zero (equals
                // would treat them as different because of scale). Non-BigDecimal values are left
                // alone.
                if (((BigDecimal) v.getValue()).compareTo(BigDecimal.ZERO) == 0) {
                    Map<String, Object> e = new HashMap<>(3);
                    e.put("r", cell.getRow());
                    e.put("c", cell.getCol());
                    e.put("v", null);
                    cellValues.add(e);
                }
            }
        });
        return cellValues;
    }

    /**
     * This writes the cell values into the given spread JSON instead of pushing them to the
     * client, and it does not cache the spread model.
     */
    protected void updateClientSpreadValues(Map<String, Object> spreadStyle) {
        List<Map<String, Object>> cellValues = getEffectiveSheet().createClientValuesConfig();
        cellValues.addAll(FloatLogicImpl.getFloatMdCell(getEffectiveSheet()));
        // 按单位换算显示值
        changeCellValueDisplayByUnit(cellValues);

        if (!cellValues.isEmpty()) {
            // This accepts either a wrapper holding "spread" or the spread map itself. Every sheet
            // needs data.dataTable.
            Map<String, Object> spread = (Map<String, Object>) spreadStyle.get("spread");
            if (spread == null) {
                spread = spreadStyle;
            }
            Map<String, Object> sheets = (Map<String, Object>) spread.get("sheets");
            for (Map.Entry<String, Object> entry : sheets.entrySet()) {
                Map<String, Object> sheet = (Map<String, Object>) entry.getValue();
                Map<String, Object> data = (Map<String, Object>) sheet.get("data");
                Map<String, Map<String, Object>> dataTable = (Map<String, Map<String, Object>>) data.get("dataTable");
                // Every sheet gets the same values. For example, r=3 and c=5 set
                // dataTable["3"]["5"]["v"], creating the row and cell maps when they are missing.
                for (Map<String, Object> val : cellValues) {
                    Map<String, Object> row = dataTable.get(val.get("r").toString());
                    if (row == null) {
                        row = new HashMap<>(16);
                        dataTable.put(val.get("r").toString(), row);
                    }
                    Map<String, Object> cell = (Map<String, Object>) row.get(val.get("c").toString());
                    if (cell == null) {
                        cell = new HashMap<>(16);
                        row.put(val.get("c").toString(), cell);
                    }
                    cell.put("v", val.get("v"));
                }
            }
        }
    }

    protected Map<String, Object> reloadReportSchema() {
        Map<String, Object> spreadStyle = null;
        String spreadStr = getCurrentTabModel().getSpreadJson();
        // Strings that start with "base64" go to the client as text, after the sheet-name hook. A
        // JSON map is returned only when it contains "styles"; otherwise the result is null.
        if (spreadStr.startsWith("base64")) {
            spreadStr = updateWorkPaperSheetName(spreadStr);
            SpreadClientInvoker.invokeSetSpreadJsonMethod(getClientViewProxy(), "report", spreadStr);
        } else {
            Map<String, Object> sps = JSON.parseObject(spreadStr, Map.class);
            if (sps != null && sps.containsKey("styles")) {
                spreadStyle = sps;
                SpreadClientInvoker.invokeSetSpreadJsonMethod(getClientViewProxy(), "report", sps);
            } else {
                SpreadClientInvoker.invokeSetSpreadJsonMethod(getClientViewProxy(), "report", spreadStr);
            }
        }
        if (isReportStyleShow()) {
            setSpreadCommonStyle();
        }
        return spreadStyle;
    }

    /**
     * This hook returns the string unchanged. Subclasses may rename work paper sheets here.
     */
    protected String updateWorkPaperSheetName(String spreadStr) {
        return spreadStr;
    }

    private void initPage() {
        // The flag is set before createNewData, so the new data is built as mock data.
        setMockCreateNewData(true);
        // 初始化实体模型
        getModel().createNewData();
        // 初始化页面的默认维度
        initDefaultFirstMemberFromTemplateModel();
        // 初始化报表列表信息
        initMemberFromReportList();
        // 初始化管控表
        if (getView().getFormShowParameter().getCustomParams().get("numtomems") != null) {
            initMemberFromChkReport();
        }
        if (isReportStyleShow() || isAdjust()) {
            // MSN templates skip process and audit-trail defaults.
            if (template.getTemplateType().intValue() != TemplateTypeEnum.MSN.getType()) {
                DynamicObject defaultMember = getProcessDefaultMember();
                if (defaultMember == null) {
                    getView().showErrorNotification(ResManager.loadKDString(
                            "某些必要的过程成员不存在，请尝试在体系管理页面升级体系。", "AbstractMultiReportPlugin_33",
                            "fi-bcm-formplugin", new Object[0]));
                    // These early returns also skip enabling components and the after-init hooks
                    // below.
                    return;
                }
                DynamicObject auditTrialDefaultMember = null;
                DynamicObject processDefaultMember = getProcessDefaultMember();
                if (MemberReader.isExistAuditTrailDimension(getModelId())) {
                    auditTrialDefaultMember = getAuditTrialDefaultMember();
                    if (auditTrialDefaultMember == null) {
                        getView().showMessage(ResManager.loadKDString("审计线索默认成员不存在",
                                "AbstractMultiReportPlugin_34", "fi-bcm-formplugin", new Object[0]), MessageTypes.Default,
                                new ConfirmCallBackListener("defaultMember_deleted"));
                        return;
                    }
                }

                // 数据选择方案
                ReportDataSelectScheme rdss = new ReportDataSelectScheme(new SchemeContext(getModelId()),
                        isView() ? "2" : "1");
                ReportDataSelectScheme.filterByTemplate(getTemplateModel(), rdss);
                // Defaults are applied only when the tab has no cached page filter. CSTE always
                // takes the defaults again.
                if (!getReportTabInfoManager().getCurrSelectReportTabInfo().hasPageFilterCache() || isCSTE()) {
                    boolean dafaultFlag = true;

                    // 当前页签没有上一次选择的数据时，优先使用选择页面的配置
                    if (!isCSTE() && !isCWPPortProcess() && rdss.getRDataSelectSchemes().containsKey("all0310")
                            && rdss.getRDataSelectSchemes().get("all0310").size() > 0) {
                        // 选择页面配置
                        setValueByScheme(rdss);
                        dafaultFlag = false;
                    }
                    if (dafaultFlag) {
                        // 其次是默认模型  初始化过程默认成员
                        initDimDefaultMember(
                                t -> getModel().getDataEntityType().getProperties().containsKey("bcm_processmembertree"),
                                "bcm_processmembertree", PresetConstant.PROCESS_DIM, processDefaultMember);
                        // 初始化审计线索默认成员
                        initDimDefaultMember(t -> true, "bcm_audittrialmembertree", PresetConstant.AUDITTRIAL_DIM,
                                auditTrialDefaultMember);
                        rememberPageViewDimFilter("bcm_processmembertree", convertDyna2Map(processDefaultMember));
                        rememberPageViewDimFilter("bcm_audittrialmembertree", convertDyna2Map(auditTrialDefaultMember));
                    }

                }

            }

        }
        setPageComponentEnable();
        afterInitPage();
        //如果使用新的快捷样式
        if (isNewDisplayStyle()) {
            initShortcutSelectCombo();
        }
        afterInitShortCut();
        getView().updateView("fieldsetpanelap");
        if (isNewDisplayStyle()) {
            getView().updateView("morefieldsetpanel");
        }
        getView().setVisible(ApplicationTypeEnum.RPT == ModelUtil.queryApp(getView())
                || ApplicationTypeEnum.CM == ModelUtil.queryApp(getView()), "linkquery");


    }

    private void setValueByScheme(ReportDataSelectScheme rdss) {
        AbstractScheme scheme = rdss.getRDataSelectSchemes().get("all0310").get(0);

        DynamicObject dy = getModel().getDataEntity();
        Map<String, DynamicObject> details = scheme.getSchemeDetails();
        //只同步页面过滤中存在且非币种的维度
        details.forEach((k, v) -> {
            String realKey = ReportDataSelectScheme.getCtrlKey(k);
            // A dimension with only a number is built to look up the page domain's own instance.
            IDimension dimension = new Dimension(null, k, null);
            dimension = getSpreadModel().getFilter().getPageDomain().getDimension(dimension);
            if (dimension != null && !dimension.getNumber().equals(DimTypesEnum.CURRENCY.getNumber())) {
                setDynaFilter2SpreadFilter(v);
                dy.set(realKey, v);
                getView().updateView(realKey);
                rememberPageViewDimFilter(realKey, convertDyna2Map(v));
            }
        });
    }

    /**
     * 初始化快捷选择下拉框：存在可选项且过程、审计线索不在视角维度中时显示，否则隐藏
     */
    private void initShortcutSelectCombo() {

        // This returns without touching the combo's visibility when every dimension is on rows or
        // columns.
        if (!isNewDisplayStyle() || TemplateUtil.isAllDimInRC(getTemplateModel())) {
            return;
        }

        ComboEdit combo = this.getView().getControl("shortcut_select");
        List<ComboItem> items = this.getShortcutSelectItems();
        boolean isBPorATinViewPoint = getSpreadModel().getFilter().getViewPointDomain().getDimensions().stream().anyMatch(
                d -> d.getNumber().equals(PresetConstant.PROCESS_DIM) || d.getNumber().equals(PresetConstant.AUDITTRIAL_DIM));
        if (items.size() > 0 && !isBPorATinViewPoint) {
            this.getView().setVisible(true, new String[] { "shortcut_select" });
            combo.setComboItems(items);
            setShortcutSelectItem(items);
        } else {
            this.getView().setVisible(false, new String[] { "shortcut_select" });
        }
    }

    /**
     * Picks the value for the shortcut combination box. In the CWP port process it is the process
     * number joined with the audit trail number, or with "CWP" when the model has no audit trail
     * dimension. Otherwise it comes from the data select scheme. Any failure falls back to
     * "custom".
     */
    private void setShortcutSelectItem(List<ComboItem> items) {
        String combine = null;
        try {
            String process = getModel().getDataEntity().getDynamicObject("bcm_processmembertree").getString("number");
            if (isCWPPortProcess()) {
                if (MemberReader.isExistAuditTrailDimension(getModelId())) {
                    String audittrial = getModel().getDataEntity().getDynamicObject("bcm_audittrialmembertree").getString("number");
                    combine = process + "#" + audittrial;
                } else if(isCWPPortProcess()){
                    combine = process + "#CWP";
                }
            } else {
                combine = loadReportDataSelectScheme(null, false);
            }
            // This is skipped when an earlier step throws, leaving the box's enabled state
            // unchanged.
            getView().setEnable(!noEntity(),"shortcut_select");
        } catch (Throwable t) {
            combine = "custom";
        }
        // 组合不在下拉项中时按自定义组合处理
        boolean isContain = false;
        for (ComboItem comboItem : items) {
            if (comboItem.getValue().equals(combine)) {
                isContain = true;
                break;
            }
        }
        // A value that is null or missing from the items is shown as the custom combination.
        if (Objects.isNull(combine) || !isContain) {
            combine = "custom";
        }
        // The value is written only in the new display style and only if the form has the field.
        if(isNewDisplayStyle()) {
            MainEntityType mainEntityType = getModel().getDataEntityType();
            DataEntityPropertyCollection props = mainEntityType.getProperties();
            if(props.containsKey("shortcut_select")){
                this.getModel().getDataEntity().set("shortcut_select", combine);
                this.getView().updateView("shortcut_select");
            }
        }
    }

    /**
     * Returns an empty list when the form has no currency field or the field is empty. Otherwise
     * the scheme items are returned, followed by the "custom" entry.
     */
    private List<ComboItem> getShortcutSelectItems() {
        List<ComboItem> list = new ArrayList<>();
        DynamicObject currency = getModel().getDataEntity().getDataEntityType().getProperties().containsKey("bcm_currencymembertree")
            ? this.getModel().getDataEntity().getDynamicObject("bcm_currencymembertree") : null;
        if (!Objects.isNull(currency)) {
            boolean isCvtCurreny = isPC();
            boolean isleaf = isLeafNodeOfEntity();
            // "2" is used in view mode and "1" otherwise.
            ReportDataSelectScheme rdss = new ReportDataSelectScheme(new SchemeContext(getModelId()), isView() ? "2" : "1");
            ReportDataSelectScheme.filterByTemplate(getTemplateModel(), rdss);
            list.addAll(rdss.getComboItems(isCvtCurreny, isleaf, this.isDC()));
            list.add(new ComboItem(new LocaleString(ResManager.loadKDString("自定义组合","AbstractMultiReportPlugin_35",
                "fi-bcm-formplugin", new Object[0])), "custom"));
            // The scope of each dimension is set before the scheme is cached, so the cached copy
            // carries the member scopes.
            rdss.getDimensions().forEach(dimension -> {
                String ctrlKey = ReportDataSelectScheme.getCtrlKey(dimension.getNumber());
                rdss.setDimensinScope(ctrlKey, this.getAllMemberNumbers(ctrlKey, dimension.getEntity()));
            });
            rdss.cacheReportDataSelectScheme(this.getPageCache());
        }
        return list;
    }

    /**
     * Empty here; does nothing unless overridden.
     */
    protected void afterInitPage() {

    }

    /**
     * Empty here; does nothing unless overridden.
     */
    protected void afterInitShortCut() {

    }

    /**
     * 设置浮动报表中对齐内部公司的单元格单独显示成蓝色或者紫色
     *
     */
    protected void setICMemeberBackgroundColor() {
        // 报表样式显示的动态模板，且流程在页面维度中
        if (isReportStyleShow() &&
                getTemplateModel().getTemplateType().equals(TemplateTypeEnum.DYNA.getType()) &&
                TemplateUtil.isProcessInPageDim(getTemplateModel().getPageDimensionEntries())) {
            Map<DimTypesEnum, Object> ids = getCurrentReportCommonParam("id");
            Long orgId = Long.valueOf(ids.get(DimTypesEnum.ENTITY).toString());
            DynamicObject org = QueryServiceHelper.queryOne("bcm_entitymembertree", "id,name,number,isleaf,longnumber",
                    new QFilter[] { new QFilter("model", "=", getModelId()), new QFilter("id", "=", orgId) });
            // Colouring applies only to non-leaf organizations.
            Boolean orgFlag = !(Boolean) org.get("isleaf");
            // 流程为EIRpt或ERpt
            boolean processFlag = getModel().getValue("bcm_processmembertree") != null &&
                    (((DynamicObject)getModel().getValue("bcm_processmembertree")).getString("number").equals("EIRpt")
                            || ((DynamicObject)getModel().getValue("bcm_processmembertree")).getString("number").equals("ERpt"));
            if (processFlag && orgFlag) {
                Set<PositionInfo> positionInfoSet = getSpreadModel().getAreaManager().getPostionInfoSet();
                List<FloatReportInternalCompanyInfo> icMembreList = new ArrayList<>();
                // 收集各区域中浮动的内部公司维度单元格
                for (PositionInfo positionInfo : positionInfoSet) {
                    // The list is reset for each area, so colours and lookups only cover the cells
                    // of the current area.
                    icMembreList.clear();
                    List<BasePointInfo> basePointInfoList = positionInfo.getBasePoints();
                    for (BasePointInfo basePointInfo : basePointInfoList) {
                        List<BasePointInnerLineInfo> basePointInnerLineInfoList = basePointInfo.getBasePointInnerLineInfo();
                        for (BasePointInnerLineInfo basePointInnerLineInfo : basePointInnerLineInfoList) {
                            // 浮动且未隐藏的内部公司维度
                            if (basePointInnerLineInfo.isFloated() && !basePointInnerLineInfo.isIshide() &&
                                    basePointInnerLineInfo.getDimension().getNumber().equals(DimTypesEnum.INTERCOMPANY.getNumber())) {
                                // 动态区域  动态区域左上角坐标：行，列；动态区域右下角坐标：行，列
                                String dynaRange = basePointInfo.getDynaRange();
                                // The range is "start:end". pos2XY returns the column at index 0
                                // and the row at index 1, because index 0 is added to the offset
                                // to give the column when direct is 2.
                                String[] range = dynaRange.split(":");
                                int[] startXy = ExcelUtils.pos2XY(range[0]);
                                int[] endXy = ExcelUtils.pos2XY(range[1]);
                                // 浮动方向
                                int direct = basePointInfo.getDirect();
                                // 浮动方向为2时，内部公司成员在同一列中逐行排列
                                if (direct == 2) {
                                    // When the direction is 2, the column is fixed at the range
                                    // start plus the line offset, and every row of the range is
                                    // visited, both ends included.
                                    int c = startXy[0] + basePointInnerLineInfo.getOffset();
                                    for (int r = startXy[1]; r <= endXy[1]; r++) {
                                        Cell cell = getEffectiveSheet().getCell(r, c);
                                        Map<String, String> members = cell.getMemberFromUserObjectDimNumbers();
                                        icMembreList.add(new FloatReportInternalCompanyInfo(r, c,
                                                basePointInnerLineInfo.getOffset(), direct, dynaRange,
                                                members.get(DimTypesEnum.INTERCOMPANY.getNumber())));
                                    }
                                } else {
                                    // In any other direction, the row is fixed and every column of
                                    // the range is visited, both ends included.
                                    int r = startXy[1] + basePointInnerLineInfo.getOffset();
                                    for (int c = startXy[0]; c <= endXy[0]; c++) {
                                        Cell cell = getEffectiveSheet().getCell(r, c);
                                        Map<String, String> members = cell.getMemberFromUserObjectDimNumbers();
                                        icMembreList.add(new FloatReportInternalCompanyInfo(r, c,
                                                basePointInnerLineInfo.getOffset(), direct, dynaRange,
                                                members.get(DimTypesEnum.INTERCOMPANY.getNumber())));
                                    }
                                }
                            }
                        }
                    }
                    // 获取当前选择的情景、年、期间
                    Long scenarioId = Long.valueOf(ids.get(DimTypesEnum.SCENARIO).toString());
                    Long yearId = Long.valueOf(ids.get(DimTypesEnum.YEAR).toString());
                    Long periodId = Long.valueOf(ids.get(DimTypesEnum.PERIOD).toString());
                    // 获取当前组织的子孙节点禁止合并的数据
                    Set<String> notMergeSet = MergeControlHelper.getNoMergeOrgWithChildrenByNumber(getModelId(),
                            scenarioId, yearId, periodId, org.getString("longnumber"));
                    Predicate<DynamicObject> isMergeTest = ( dy) -> {
                        // 属于禁止合并的子孙节点时不参与合并
                        if (notMergeSet.contains(dy.getString("number"))) {
                            return false;
                        }
                        return true;
                    };
                    // The same intercompany member can appear in many cells; a set keeps each
                    // number once.
                    Set<String> numberList = new HashSet<>();
                    icMembreList.forEach(e -> {
                        // icMembreList存在重复值，存入numberList时排除重复值
                        numberList.add(e.getMemberNumber());
                    });
                    QFilter filter = new QFilter("number", "in", numberList.toArray());
                    filter.and(new QFilter("model", "=", getModelId()));
                    Map<Object, DynamicObject> result = BusinessDataServiceHelper.loadFromCache("bcm_icmembertree", "id,number,parent.number", new QFilter[] { filter });
                    // 存放父级是ICEntity的内部公司编码
                    Set<String> icEntitySet = new HashSet<>();
                    for (DynamicObject value : result.values()) {
                        String parentNumber = value.getString("parent.number");
                        // Only intercompany members directly under ICEntity are kept.
                        if ("ICEntity".equals(parentNumber)) {
                            icEntitySet.add(value.getString("number"));
                        }
                    }

                    // 参与合并的子孙节点内部公司，从icEntitySet中移出
                    List<DynamicObject> childrenList = QueryMemberDetailsHelper.queryMemberByRange("bcm_entitymembertree",
                            getCurrentOrgInfo().p1, RangeEnum.VALUE_50.getValue(), String.valueOf(getModelId()), DetailTypeEnum.OTHERS);
                    // The filter removes each accepted number from icEntitySet as a side effect,
                    // so childrenSet and icEntitySet end up disjoint and no cell gets both
                    // colours. The merge test runs first, so a descendant that is barred from
                    // merging is never removed and keeps the #aaaaff colour if its parent is
                    // ICEntity.
                    Set<String> childrenSet = childrenList.stream().filter(c -> {
                        if (!isMergeTest.test(c)) {
                            return false;
                        }
                        if (icEntitySet.remove(c.getString("number"))) {
                            return true;
                        }
                        return false;
                    }).map(c -> c.getString("number")).collect(Collectors.toSet());
                    // 静态区域  左上角坐标：行，列；主要用来随着静态行列长度改变来改变动态区域设置颜色的长度。
                    String areaRange = positionInfo.getAreaRange();
                    String[] range = areaRange.split(":");
                    int[] startXy = ExcelUtils.pos2XY(range[0]);
                    int[] endXy = ExcelUtils.pos2XY(range[1]);
                    List<Map<String, Object>> colors = new ArrayList<>();
                    icMembreList.forEach(t -> {
                        if (t.getDirect() == 2) {
                            // 整行着色，列数为静态区域列数加动态区域列数
                            int dynaRangeColCount = ExcelUtils.pos2XY(t.getDynamicRange().split(":")[1])[0] -
                                    ExcelUtils.pos2XY(t.getDynamicRange().split(":")[0])[0] + 1;
                            //内部公司在子孙节点中
                            if (childrenSet.contains(t.getMemberNumber())) {
                                colors.add(AdjustModelUtil.packedUpdateCellBackColorMap(t.getRow(), t.getCol() - t.getOffset(), 1,
                                        endXy[0] - startXy[0] + 1 + dynaRangeColCount, "#aad4ff"));
                            }
                            // 父级为ICEntity的其他内部公司
                            else if (icEntitySet.contains(t.getMemberNumber())) {
                                colors.add(AdjustModelUtil.packedUpdateCellBackColorMap(t.getRow(), t.getCol() - t.getOffset(), 1,
                                        endXy[0] - startXy[0] + 1 + dynaRangeColCount, "#aaaaff"));
                            }
                        } else {
                            // 整列着色，行数为静态区域行数加动态区域行数
                            int dynaRangeRowCount = ExcelUtils.pos2XY(t.getDynamicRange().split(":")[1])[1] -
                                    ExcelUtils.pos2XY(t.getDynamicRange().split(":")[0])[1] + 1;
                            // 内部公司在子孙节点中
                            if (childrenSet.contains(t.getMemberNumber())) {
                                colors.add(AdjustModelUtil.packedUpdateCellBackColorMap(t.getRow() - t.getOffset(), t.getCol(),
                                        endXy[1] - startXy[1] + 1 + dynaRangeRowCount, 1, "#aad4ff"));
                            }
                            // 父级为ICEntity的其他内部公司
                            else if (icEntitySet.contains(t.getMemberNumber())) {
                                colors.add(AdjustModelUtil.packedUpdateCellBackColorMap(t.getRow() - t.getOffset(), t.getCol(),
                                        endXy[1] - startXy[1] + 1 + dynaRangeRowCount, 1, "#aaaaff"));
                            }
                        }
                    });
                    // The client is called only when at least one cell needs colouring.
                    if (!colors.isEmpty()) {
                        SpreadClientInvoker.invokeSetCellStyleMethod(getClientViewProxy(), "report", colors);
                    }
                }
            }
        }
    }

    /**
     * Empty here; does nothing unless overridden.
     */
    protected void setPageComponentEnable() {

    }

    /**
     * Stores the value on the current tab, then calls cacherReportTabManager so the change is
     * kept.
     */
    protected void rememberPageViewDimFilter(String k, Map<String, Object> v) {
        ReportTabInfo tabInfo = getReportTabInfoManager().getCurrSelectReportTabInfo();
        tabInfo.putFilter(k, v);
        cacherReportTabManager();
    }

    /**
     * 将页面维度中流程、审计线索的成员记入当前页签的过滤条件
     *
     */
    protected void rememberPageViewDimFilter() {
        // Only the first member of each page dimension is used, so the dimension must hold at
        // least one member. A member not found in the model is skipped.
        ReportTabInfo tabInfo = getReportTabInfoManager().getCurrSelectReportTabInfo();
        for (IDimension dimension : getSpreadModel().getFilter().getPageDomain().getDimensions()) {
            String entieyNumByNumber = DimEntityNumEnum.getEntieyNumByNumber(dimension.getNumber());
            // 只处理流程和审计线索维度成员
            if(entieyNumByNumber.equals("bcm_processmembertree")
                    || entieyNumByNumber.equals("bcm_audittrialmembertree")) {
                QFBuilder qf = new QFBuilder();
                qf.add("model", "=", getModelId());
                qf.add("number", "=", dimension.getMembers().get(0).getNumber());

                DynamicObject dy = BusinessDataServiceHelper.loadSingleFromCache(entieyNumByNumber, qf.toArray());
                if(Objects.isNull(dy)){
                    continue;
                }
                tabInfo.putFilter(entieyNumByNumber, convertDyna2Map(dy));
            }
        }
        cacherReportTabManager();
    }

    /**
     * 根据报表List的字段值,来给表单维度赋值.
     * 1. 处理公共过滤维度信息
     * 2. 处理当前页签记录的过滤维度
     *
     */
    private void initMemberFromReportList() {
        // Every field assignment in both loops happens between beginInit and endInit, so endInit
        // must stay the last step.
        getModel().beginInit();
        String filterDimensinInfo = getCommonFilterDimensionInfo();
        ORM orm = ORM.create();
        DataEntityPropertyCollection props = getModel().getDataEntityType().getProperties();
        DimensionMsgCache dms = new DimensionMsgCache(getModelId());
        // Common filter values are applied first and the tab's remembered filters second, so a tab
        // value overwrites the common value for the same field.
        if (StringUtils.isNotEmpty(filterDimensinInfo)) {
            JSONObject dims = JSONObject.parseObject(filterDimensinInfo);
            for (Entry<String, Object> entry : dims.entrySet()) {
                // entry.key  bcm_entitymembertree, bcm_currencymembertree
                String entityNum = entry.getKey();
                // 过滤掉单据里没有的维度,例如IC维度
                if (!props.containsKey(entityNum)) {
                    continue;
                }
                JSONObject item = (JSONObject) entry.getValue();
                DynamicObjectType dataEntiyType = (DynamicObjectType) orm.getDataEntityType(entityNum);
                // The object carries only id, number and name taken from the stored filter JSON.
                DynamicObject dimDyna = new DynamicObject(dataEntiyType, null);
                dimDyna.set("id", item.getLong("id"));
                dimDyna.set("number", item.getString("number"));
                dimDyna.set("name", item.getString("name"));

                getModel().getDataEntity().set(entityNum, dimDyna);
                // 能取到维度编码时同步到报表的维度域
                String number = DimEntityNumEnum.getNumberByEntieyNum(entityNum);
                if (StringUtils.isNotEmpty(number)) {
                    IDimension dim = new Dimension(dms.getName(number), number, null);
                    IDimMember m = ObjectConvertUtils.toDimMember(dimDyna, dim);
                    m.setId(dimDyna.getLong("id"));
                    dim.addMember(m);
                    // A dimension becomes a page dimension only when neither the viewpoint nor the
                    // quick-filter domain already holds it.
                    if (this.getSpreadModel().getFilter().getViewPointDomain().getDimension(dim) == null
                            && this.getSpreadModel().getFilter().getFilterDomain().getDimension(dim) == null) {
                        this.getSpreadModel().getFilter().changePageDim(dim);
                    }
                    // 维度位于快速查询
                    if (this.getSpreadModel().getFilter().getFilterDomain().getDimension(dim) != null) {
                        TemplateRangeService.RangeStatus status = new TemplateRangeService.RangeStatus();
                        TemplateRangeService.handleFilterDimRange(status,
                                DimEntityNumEnum.getEntieyNumByNumber(dim.getNumber()), getTemplateModel(), m.getId());
                        TemplateRangeService.handleFilterPropRange(status,
                                DimEntityNumEnum.getEntieyNumByNumber(dim.getNumber()), getTemplateModel(), m.getId());
                        // The quick filter is changed only when the template range check marks the
                        // member as inner.
                        if (status.isInner()) {
                            this.getSpreadModel().getFilter().changeFilterDim(dim, getSpreadModel());

                        }
                    }
                }

            }

        }
        Iterator<Entry<String, Map<String, Object>>> it = this.getReportTabInfoManager().getCurrSelectReportTabInfo().filterIterator();
        while(it.hasNext()){
            Entry<String, Map<String, Object>> entry = it.next();
            // 跳过空值和单据上没有的字段
            if(Objects.isNull(entry.getValue()) || !props.containsKey(entry.getKey())){
                continue;
            }
            DynamicObject dimDyna;
            // User-defined dimension fields use keys that differ from an entity number, so they
            // all share the bcm_userdefinedmembertree type.
            if(isUserDefineDimension(entry.getKey())){
                dimDyna = orm.newDynamicObject("bcm_userdefinedmembertree"); // 自定义维度成员
            }else{
                DynamicObjectType dataEntiyType = (DynamicObjectType) orm.getDataEntityType(entry.getKey());
                dimDyna = new DynamicObject(dataEntiyType, null);
            }
            dimDyna.set("id", entry.getValue().get("id"));
            dimDyna.set("number", entry.getValue().get("number"));
            dimDyna.set("name", entry.getValue().get("name"));
            getModel().getDataEntity().set(entry.getKey(), dimDyna);
            // 重新取一次完整的成员数据
            dimDyna = BusinessDataServiceHelper.loadSingleFromCache(
                entry.getValue().get("id"), getEntityNumByF7key(entry.getKey()));
            if(Objects.isNull(dimDyna)){
                continue;
            }
            IDimension dim = ObjectConvertUtils.toIDimension(dimDyna.getDynamicObject("dimension"));
            IDimMember m = ObjectConvertUtils.toDimMember(dimDyna, dim);
            m.setId(dimDyna.getLong("id"));
            dim.addMember(m);
            if(getSpreadModel().getFilter().getViewPointDomain().getDimension(dim) == null
                && getSpreadModel().getFilter().getFilterDomain().getDimension(dim) == null){
                getSpreadModel().getFilter().changePageDim(dim);
            }
            // 维度位于快速查询
            if (this.getSpreadModel().getFilter().getFilterDomain().getDimension(dim) != null) {
                TemplateRangeService.RangeStatus status = new TemplateRangeService.RangeStatus();
                TemplateRangeService.handleFilterDimRange(status,
                        DimEntityNumEnum.getEntieyNumByNumber(dim.getNumber()), getTemplateModel(), m.getId());
                TemplateRangeService.handleFilterPropRange(status,
                        DimEntityNumEnum.getEntieyNumByNumber(dim.getNumber()), getTemplateModel(), m.getId());
                if (status.isInner()) {
                    this.getSpreadModel().getFilter().changeFilterDim(dim, getSpreadModel());
                }
            }
        }
        getModel().endInit();
    }

    /**
     * 根据参数numtomems给维度赋值
     *
     */
    private void initMemberFromChkReport() {
        // The "numtomems" custom parameter is required. It maps dimension numbers to member
        // numbers, and dimensions without a matching field on the form are skipped.
        DataEntityPropertyCollection props = getModel().getDataEntityType().getProperties();
        JSONObject numtomems = (JSONObject) getView().getFormShowParameter().getCustomParams().get("numtomems");
        // Only the presence of "fromlinkquery" matters; its value is never read.
        boolean fromLinkQuery = getView().getFormShowParameter().getCustomParams().get("fromlinkquery") != null;
        for(Entry<String, Object> jsonObject : numtomems.entrySet()){
            String dimNum = jsonObject.getKey();
            String entityNum = DimEntityNumEnum.getEntieyNumByNumber(dimNum);
            // The metadata is looked up before the key is suffixed. The member object keeps the
            // base user-defined type even when it is stored under the suffixed field key.
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNum);
            if(fromLinkQuery && "bcm_userdefinedmembertree".equals(entityNum)){
                entityNum = entityNum + "_" + dimNum.toLowerCase(Locale.ENGLISH);
            }
            if(!props.containsKey(entityNum)){
               continue;
            }
            // The member number is expected to exist in the model, because the result is used
            // without a check.
            IDNumberTreeNode memberByNumber = MemberReader.findMemberByNumber(getModelNumber(), dimNum, numtomems.get(dimNum).toString());
            DynamicObject dimDyna = new DynamicObject(dataEntityType);
            dimDyna.set("id", memberByNumber.getId());
            dimDyna.set("number", memberByNumber.getNumber());
            dimDyna.set("name", memberByNumber.getName());
            getModel().getDataEntity().set(entityNum, dimDyna);
            DimensionMsgCache dimCache = new DimensionMsgCache(getModelId());
            if(StringUtils.isNotEmpty(dimNum)){
                IDimension dim = new Dimension(dimCache.getName(dimNum), dimNum, null);
                IDimMember m = ObjectConvertUtils.toDimMember(dimDyna, dim);
                dim.addMember(m);
                if (this.getSpreadModel().getFilter().getViewPointDomain().getDimension(dim) == null
                    && this.getSpreadModel().getFilter().getFilterDomain().getDimension(dim) == null) {
                    this.getSpreadModel().getFilter().changePageDim(dim);
                    // The member is remembered on the tab only when it was placed among the page
                    // dimensions.
                    this.rememberPageViewDimFilter(entityNum, convertDyna2Map(dimDyna));
                }
            }
        }
        // 刷新 组合下拉框
        loadReportDataSelectScheme(null, false);
    }

    /**
     * 根据组织是否为叶子节点获取默认流程成员
     *
     * @return 流程成员
     */
    protected DynamicObject getProcessDefaultMember() {
        // The default process member depends on whether the current organization is a leaf node.
        return getProcessMemb(isLeafNodeOfEntity());
    }

    protected DynamicObject getAuditTrialDefaultMember() {
        QFBuilder qf = new QFBuilder();
        qf.add("model", "=", getModelId());
        if (ApplicationTypeEnum.EB.getAppnum().equals(ModelUtil.queryApp(this.getView()).getAppnum())) {
            qf.add("number", "=", "EntityInput");
        } else {
            if (getSpreadModel().getFilter().getPageDomain().getDimensions().stream().anyMatch(d -> d.getNumber().equals(PresetConstant.CURRENCY_DIM))) {
                // if current is in convert path of selected currency. default to RptDS
                // else to EntityInput

                if (isPC()) {
                    // The RptDS default applies only when an entity is present and the selected
                    // currency is in its convert path. Otherwise input data stays the default.
                    if ((!noEntity()) && isInCvtPath()) {
                        qf.add("number", "=", "RptDS");
                    } else {
                        qf.add("number", "=", "EntityInput");
                    }
                } else {
                    qf.add("number", "=", this.isView() ? "ATTotal" : "EntityInput");
                }
            } else {
                qf.add("number", "=", this.isView() ? "ATTotal" : "EntityInput");
            }
        }
        DynamicObject dyna = BusinessDataServiceHelper.loadSingleFromCache("bcm_audittrialmembertree",
                "id,number,name,dimension", qf.toArray());
        // Falls back to ATNone when the chosen audit-trial member isn't defined for this model.
        if (dyna == null) {
            QFBuilder range = new QFBuilder("model", "=", this.getModelId());
            range.and("number", "=", "ATNone");
            dyna = BusinessDataServiceHelper.loadSingleFromCache("bcm_audittrialmembertree",
                    "id,number,name,dimension", range.toArray());
        }
        return dyna;
    }

    protected boolean isPC() {
        // PC here means neither EC nor DC as worked out by isallocate.
        return !isEC() && !isDC();
    }

    /**
     * Whether the currently selected currency is in the exchange path of the current
     * statement
     *
     */
    private boolean isInCvtPath() {
        String selectCurrency = "";
        DynamicObject currency = getModel().getDataEntity()
                .getDataEntityType().getProperties().containsKey("bcm_currencymembertree")
                ? getModel().getDataEntity().getDynamicObject("bcm_currencymembertree")
                : null;
        if (currency != null) {
            selectCurrency = currency.getString("number");
        }
        // EC is never treated as being in the convert path, so the entity, year and period lookups
        // below are skipped for it.
        if (CurrencyEnum.EC.number.equals(selectCurrency)) {
            return false;
        }

        Map<DimTypesEnum, Object> ids = this.getCurrentReportCommonParam("id");
        Long orgId = Long.valueOf(ids.get(DimTypesEnum.ENTITY).toString());
        Long yearId = Long.valueOf(ids.get(DimTypesEnum.YEAR).toString());
        Long periodId = Long.valueOf(ids.get(DimTypesEnum.PERIOD).toString());
        String parentCurrency = getParentOrgCurrencyNumb(orgId, yearId, periodId);
        DynamicObject orgCurrency = getCurrencyDynaObjByOrgId(orgId, yearId, periodId);

        // With Java precedence the && binds first, so this is true for PC, or for the parent's
        // currency when it differs from the entity's own currency, or for any currency already in
        // the entity's convert path.
        boolean isPcCurrency = CurrencyEnum.PC.number.equals(selectCurrency)
                || parentCurrency.equals(selectCurrency) && !selectCurrency.equals(orgCurrency.getString("number"))
                || this.containsInCvtPath(selectCurrency, orgId);

        return isPcCurrency;
    }

    private boolean isEC() {

        // The flag is read through ThreadCache under the key "isEC", and the loader supplies it
        // when no value is held. The DC check uses a separate key so the two results don't
        // overwrite each other.
        return (boolean) ThreadCache.get("isEC", isallocate(CurrencyEnum.EC));
    }

    private CacheLoader<Boolean> isallocate(CurrencyEnum ec) {

        return () -> {
            String selectCurrency = null;
            DynamicObject currency = getModel().getDataEntity()
                    .getDataEntityType().getProperties().containsKey("bcm_currencymembertree")
                            ? getModel().getDataEntity().getDynamicObject("bcm_currencymembertree")
                            : null;
            if (currency != null) {
                selectCurrency = currency.getString("number");
            }
            if (StringUtils.isEmpty(selectCurrency)) {
                return false;
            }
            Map<DimTypesEnum, Object> ids = this.getCurrentReportCommonParam("id");
            String queryCurrency = null;
            if (ids != null) {
                Object entity = ids.get(DimTypesEnum.ENTITY);
                DynamicObject orgCurrency = null;
                if (entity != null) {
                    orgCurrency = getCurrencyDynaObjByOrgId(Long.parseLong(entity.toString()),
                            Long.parseLong(ids.get(DimTypesEnum.YEAR).toString()),
                            Long.parseLong(ids.get(DimTypesEnum.PERIOD).toString()));
                }
                if (orgCurrency != null) {
                    queryCurrency = orgCurrency.getString("number");
                }
            }
            // True when the selection matches the given currency code or the entity's own
            // currency. A selection equal to the entity currency therefore makes both isEC and
            // isDC true, and isPC false.
            return ec.number.equals(selectCurrency)
                    || (selectCurrency != null && selectCurrency.equals(queryCurrency));
        };
    }

    private boolean isDC() {

        return (boolean) ThreadCache.get("isDC", isallocate(CurrencyEnum.DC));
    }

    private void initDimDefaultMember(Predicate<Object> pre, String dimEntityNum, String dimNum, DynamicObject defaultMemb) {
        // The predicate is called with null, so it acts as a plain on/off gate for the whole
        // method.
        if (!pre.test(null)) {
            return;
        }
        boolean hasManualSetting = this.getReportTabInfoManager().getCurrSelectReportTabInfo().containsFilterKey(dimEntityNum);

        // A user-chosen value for this dimension is kept, except on the consolidation path where
        // the default is always reapplied.
        if (hasManualSetting && !this.isCsl()) {
            return;
        }

        boolean isExistAssignDim = getSpreadModel().getFilter().getPageDomain().getDimensions().stream().anyMatch(d -> d.getNumber().equals(dimNum));

        if (!isExistAssignDim) {
            return;
        }

        // The three range checks share one status object. The default member is applied only if it
        // is still inside the range after page, page-property and viewpoint limits have all been
        // checked.
        TemplateRangeService.RangeStatus status = new TemplateRangeService.RangeStatus();
        TemplateRangeService.handlePageDimRange(status, dimEntityNum, this.getTemplateModel(), defaultMemb.get("id"));
        TemplateRangeService.handlePagePropRange(status, dimEntityNum, this.getTemplateModel(), defaultMemb.get("id"));
        TemplateRangeService.handleViewPointRange(status, dimEntityNum, this.getTemplateModel(), defaultMemb.get("id"));
        if (!status.isInner()) {
            return;
        }

        IDimension dim = ObjectConvertUtils.toIDimension(defaultMemb.getDynamicObject("dimension"));

        IDimMember m = ObjectConvertUtils.toDimMember(defaultMemb, dim);

        dim.addMember(m);
        // The spread filter is switched to the default member before the form field, so both show
        // the same member.
        this.getSpreadModel().getFilter().changePageDim(dim);

        this.getModel().getDataEntity().set(dimEntityNum, defaultMemb);
    }

    /**
     * judge if selected entity is leaf
     *
     */
    protected boolean isLeafNodeOfEntity() {
        boolean isExistEntityOnViewOrPageDim = this.getModel().getDataEntityType().getProperties().containsKey("bcm_entitymembertree");
        DynamicObject entity = null;
        Map<DimTypesEnum, Object> idparam = this.getCurrentReportCommonParam("id");
        Map<DimTypesEnum, Object> numparam = this.getCurrentReportCommonParam("number");
        if (isExistEntityOnViewOrPageDim) {
            entity = this.getModel().getDataEntity().getDynamicObject("bcm_entitymembertree");
        } else {
            entity = BusinessDataServiceHelper.loadSingleFromCache("bcm_entitymembertree", new QFilter[] { new QFilter("id", "=", idparam.get(DimTypesEnum.ENTITY)) });
        }
        // With no entity to check, the method treats it as a leaf.
        if (entity == null) {
            return true;
        }

        // The leaf map is filled lazily from the page cache, keyed by entity id. It holds results
        // already computed for this page so the org tree isn't expanded again.
        if (this.entityIsLeafMap == null) {
            String serial = this.getPageCache().get("KEY_entityIsLeafMap");
            if (StringUtils.isNotEmpty(serial)) {
                this.entityIsLeafMap = (Map<Long, Boolean>) deSerializedBytes(serial);
            } else {
                this.entityIsLeafMap = new HashMap<>(16);
            }
        }
        if (this.entityIsLeafMap.containsKey(entity.getLong("id"))) {
            return (boolean) this.entityIsLeafMap.get(entity.getLong("id"));
        }
        String yearNum = (String) numparam.get(DimTypesEnum.YEAR);
        Object periodId = idparam.get(DimTypesEnum.PERIOD);

        OrgNode orgNode = OrgNode.genOrgNode(entity.get("id"), yearNum, periodId);
        orgNode.extendDirectChildren(this.getModelId(), yearNum, periodId);
        this.entityIsLeafMap.put(entity.getLong("id"), orgNode.isLeaf());
        // The whole map is written back to the page cache after every new entry, so later requests
        // reuse it.
        this.getPageCache().put("KEY_entityIsLeafMap", toByteSerialized(this.entityIsLeafMap));
        return orgNode.isLeaf();
    }

    private DynamicObject getProcessMemb(boolean isLeaf) {
        QFBuilder qf = new QFBuilder();
        qf.add("model", "=", getModelId());
        qf.add("number", "=", getDefaultProcessNumber(isLeaf));
        DynamicObject dyna = BusinessDataServiceHelper.loadSingleFromCache("bcm_processmembertree",
                qf.toArray());
        return dyna;
    }

    protected String getDefaultProcessNumber(boolean isLeaf) {
        Long modelId = getModelId();
        QFilter idFilter = new QFilter("id", "=", modelId);
        DynamicObject model = QueryServiceHelper.queryOne("bcm_model", "reporttype", new QFilter[] { idFilter });
        String reporttype = model.getString("reporttype");
        String appNum = ApplicationTypeEnum.getEnumByIndex(reporttype).getAppnum();
        // For rpt and unknown apps the result is always EIRpt. For cm, leaf entities get EIRpt,
        // and non-leaf ones get ERAdj in view mode or the CWP port process, otherwise CSTE.
        switch (appNum) {
        case "rpt":
            return "EIRpt";
        case "cm":
            if (isLeaf) {
                return "EIRpt";
            }
            return (this.isView() || isCWPPortProcess()) ? "ERAdj" : "CSTE";
        }
        return "EIRpt";
    }

    private void initDefaultFirstMemberFromTemplateModel() {
        ORM orm = ORM.create();
        for (ViewPointDimensionEntry e : this.getTemplateModel().getViewPointDimensionEntries()) {
            String entityNum = e.getDimension().getMemberEntityNumber();
            DynamicObjectType dataEntiyType = (DynamicObjectType) orm.getDataEntityType(entityNum);
            DynamicObject memberDyna = new DynamicObject(dataEntiyType, null);
            memberDyna.set("id", Long.valueOf(e.getMember().getId()));
            memberDyna.set("number", e.getMember().getNumber());
            memberDyna.set("name", e.getMember().getName());

            getModel().getDataEntity().set(sugarF7Key(entityNum, e.getDimension().getNumber()), memberDyna);
        }
        for (PageDimensionEntry e : this.getTemplateModel().getPageDimensionEntries()) {
            // Page dimensions with no members are skipped and keep their current value. Otherwise
            // only the first member is used as the default.
            if ((e.getMembers() == null) || (e.getMembers().isEmpty()))
                continue;
            String entityNum = e.getDimension().getMemberEntityNumber();
            DynamicObjectType dataEntiyType = (DynamicObjectType) orm.getDataEntityType(entityNum);
            DynamicObject memberDyna = new DynamicObject(dataEntiyType, null);
            Member m = e.getMembers().get(0);
            Object[] obj = getMember(m, ObjectConvertUtils.toIDimension(e.getDimension()));
            IDimMember member = (IDimMember) obj[0];
            // getMember returns the member at index 0 and its id at index 1. The id is unboxed
            // here, so a null would throw.
            long id = (long) obj[1];
            memberDyna.set("id", Long.valueOf(id));
            memberDyna.set("number", member.getNumber());
            memberDyna.set("name", member.getName());
            if (isRPT()) {
                ReportForRptUtil.getDefaultValue(this.getModelNumber(), e.getDimension().getNumber(), memberDyna);
            }
            getModel().getDataEntity().set(sugarF7Key(entityNum, e.getDimension().getNumber()), memberDyna);
            getSpreadModel().getFilter().changePageDim(ReportAdapter.DyMemberToFilterDim(e.getDimension(),
                    memberDyna));
        }
        // The filter domain is initialised only when the template style view is not shown.
        if (!this.isTemplateStyleShow()) {
            initDefaultFirstFilterDomain(orm);
        }
        for (PageDimPropEntry prop : this.getTemplateModel().getPagePropEntries()) {
            if ((prop.getAllMembProperties() == null) || (prop.getAllMembProperties().isEmpty())) {
                continue;
            }
            DynamicObjectCollection members = SpreadUtils.queryMemberByMembProperty(prop.getCustomProperties(), prop.getAllMembProperties(), prop.getDimension());
            if ((members == null) || (members.isEmpty())) {
                continue;
            }
            String entityNum = prop.getDimension().getMemberEntityNumber();
            DynamicObjectType dataEntiyType = (DynamicObjectType) orm.getDataEntityType(entityNum);
            DynamicObject memberDyna = new DynamicObject(dataEntiyType, null);

            // Only the first member returned by the property query is taken as the default.
            memberDyna.set("id", members.get(0).get("id"));
            memberDyna.set("number", members.get(0).get("number"));
            memberDyna.set("name", members.get(0).get("name"));

            getModel().getDataEntity().set(sugarF7Key(entityNum, prop.getDimension().getNumber()), memberDyna);
            getSpreadModel().getFilter().changePageDim(ReportAdapter.DyMemberToFilterDim(prop.getDimension(),
                    memberDyna));
        }
    }

    private void initDefaultFirstFilterDomain(ORM orm) {
        this.getModel().beginInit();
        for (FilterDimensionEntry e : this.getTemplateModel().getFilterDimensionEntries()) {
            if ((e.getMembers() == null) || (e.getMembers().isEmpty()))
                continue;
            String entityNum = e.getDimension().getMemberEntityNumber();
            DynamicObjectType dataEntiyType = (DynamicObjectType) orm.getDataEntityType(entityNum);
            DynamicObject memberDyna = new DynamicObject(dataEntiyType, null);
            FilterDimMember m = e.getMembers().get(0);
            // Custom filter members are resolved through their member property. The entity number
            // is taken from the member's own dimension, not the entry's dimension.
            if (m.isCustom()) {
                MembProperty prop = m.getMembProperty();
                if (prop == null) {
                    continue;
                }
                DynamicObjectCollection members = SpreadUtils.queryMemberByMembProperty(prop.getCustomProperty(), Lists.newArrayList(new MembProperty[] { prop }), m.getDimension());

                if ((members == null) || (members.isEmpty())) {
                    continue;
                }
                entityNum = m.getDimension().getMemberEntityNumber();
                DynamicObjectType entiyType = (DynamicObjectType) orm.getDataEntityType(entityNum);
                memberDyna = new DynamicObject(entiyType, null);

                memberDyna.set("id", members.get(0).get("id"));
                memberDyna.set("number", members.get(0).get("number"));
                memberDyna.set("name", members.get(0).get("name"));

                getModel().getDataEntity().set(sugarF7Key(entityNum, m.getDimension().getNumber()), memberDyna);
                getSpreadModel().getFilter().changeFilterDim(ReportAdapter.DyMemberToFilterDim(m.getDimension(),
                        memberDyna),
                        getSpreadModel());
                // Skips the non-custom handling below, which would otherwise overwrite the value
                // just set.
                continue;
            }

            Object[] obj = getMember(m, ObjectConvertUtils.toIDimension(e.getDimension()));
            IDimMember member = (IDimMember) obj[0];
            long id = (long) obj[1];
            memberDyna.set("id", Long.valueOf(id));
            memberDyna.set("number", member.getNumber());
            memberDyna.set("name", member.getName());
            if (isRPT()) {
                ReportForRptUtil.getDefaultValue(this.getModelNumber(), e.getDimension().getNumber(), memberDyna);
            }
            getModel().getDataEntity().set(sugarF7Key(entityNum, e.getDimension().getNumber()), memberDyna);

            IDimension newVal = ReportAdapter.dyMemberToFilterDimHasId(e.getDimension(), memberDyna);
            getSpreadModel().getFilter().changeFilterDim(newVal, getSpreadModel());
        }
        this.getModel().beginInit();
    }

    private void bindCtrlMapping() {
        String f7MapFields = this.getPageCache().get("f7MapFields");
        if (StringUtils.isEmpty(f7MapFields)) {
            return;
        }
        // The value is the semicolon-separated key list written by initOldStylePageViewPanel. An
        // empty or missing value means nothing needs binding.
        String[] fields = f7MapFields.split(";");
        MainEntityType mainEntityType = this.getModel().getDataEntityType();
        DataEntityPropertyCollection props = mainEntityType.getProperties();
        if (ConfigServiceHelper.isHwApp()) {
            setPageDimensionView(fields,mainEntityType,props, ShortcutSelectStrategy.displaySequence);

        } else {
            setPageDimensionView(fields,mainEntityType,props, ShortcutSelectStrategy.displaySequenceNoHw);

        }

        // The shortcut combo is added only in the new display style, and only once per entity
        // type.
        if (!props.containsKey("shortcut_select") && isNewDisplayStyle()) {
            DataEntityUtils.addComboToMainEntity((Container)this.getControl("fieldsetpanelap"),
                    mainEntityType,
                    "shortcut_select",
                    null,
                    this.getModel(),
                    this.getView());
        }
    }

    private void setPageDimensionView(String[] fields, MainEntityType mainEntityType, DataEntityPropertyCollection props, Map<String,Integer> displaySequenceMap) {
        for (String field : fields) {
            if (!props.containsKey(field)) {

                // The field goes to the main panel in the old style, for variable dimensions, or
                // when the new style lists it in the display sequence. Every other field goes into
                // the "more" panel.
                if ((displaySequenceMap.containsKey(field) && isNewDisplayStyle() ||  !isNewDisplayStyle() || isVarDimension(field))){
                    DataEntityUtils.addBasedataF7ToMainEntity((Container) this.getControl("fieldsetpanelap"), mainEntityType, field, unpackEntityNumber(field), this.getModel(), this.getView());
                } else {
                    DataEntityUtils.addBasedataF7ToMainEntity((Container) this.getControl("morefieldsetpanel"),mainEntityType, field, unpackEntityNumber(field), this.getModel(), this.getView());
                }

            }
        }
    }

    private void clearOutdatedProps() {

        doClearOutdatedProps("fieldsetpanelap");
        if (isNewDisplayStyle()) {
            doClearOutdatedProps("morefieldsetpanel");
        }
    }

    private void doClearOutdatedProps(String containerKey) {
        DataEntityPropertyCollection props = this.getModel().getDataEntityType().getProperties();
        Container targContainer = (Container) this.getControl(containerKey);

        // Iterates backwards so removing an entry doesn't shift the indexes still to be visited.
        for (int i = props.size() - 1; i >= 0; i--) {
            IDataEntityProperty p = props.get(i);

            if (checkControlKeyPrefix(this.getView(), p.getName()) || "shortcut_select".equals(p.getName())) {
                props.remove(p);
            }

            // The name of p is still checked after p is removed above. Properties ending in "_id"
            // have no matching control, so no control is searched for them.
            if (checkControlKeyPrefix(this.getView(), p.getName()) && !p.getName().endsWith("_id")) {
                List<Control> items = targContainer.getItems();
                for (Control item : items) {
                    if (p.getName().equals(item.getKey())) {
                        // The loop breaks right after removing an item, so the list isn't iterated
                        // any further once it has changed.
                        items.remove(item);
                        break;
                    }
                }
            }
        }
    }

    private String unpackEntityNumber(String f7Key) {
        // All user-defined dimensions share one member entity. Other keys are used as entity
        // numbers directly.
        return isUserDefineDimension(f7Key) ? "bcm_userdefinedmembertree" : f7Key;
    }

    private boolean isNewDisplayStyle() {
        // The flag is worked out again on every call from whether the "more" panel control exists.
        isNewDisplayStyle = this.getControl("morefieldsetpanel") != null;
        return isNewDisplayStyle;
    }

    private void initPageViewPanel(){

        if (isNewDisplayStyle()) {
            initNewStylePageViewPanel();
        } else {
            initOldStylePageViewPanel();
        }
    }

    private void initOldStylePageViewPanel() {
        FieldsetPanelAp fieldsetpanelap = new FieldsetPanelAp();
        fieldsetpanelap.setKey("fieldsetpanelap");
        fieldsetpanelap.setGrow(0);
        fieldsetpanelap.setName(new LocaleString(ResManager.loadKDString("视点页面维", "AbstractMultiReportPlugin_36", "fi-bcm-formplugin", new Object[0])));

        // Items are added in call order: page dimensions, then page properties, then viewpoint
        // dimensions. This order is the order the fields appear in the panel.
        Consumer<EntryFieldAp> consumer = field -> fieldsetpanelap.getItems().add(field);

        addF7Items(this.getTemplateModel().getPageDimensionEntries(),false,consumer);
        addF7Items(this.getTemplateModel().getPagePropEntries(),false,consumer);
        addF7Items(this.getTemplateModel().getViewPointDimensionEntries(),true,consumer);

        this.getView().updateControlMetadata("fieldsetpanelap", fieldsetpanelap.createControl());
        StringBuilder sb = new StringBuilder();
        for (ControlAp<?> ap : fieldsetpanelap.getItems()) {
            // Only keys that pass the control-key prefix check are recorded for later binding.
            if (checkControlKeyPrefix(this.getView(), ap.getKey())) {
                sb.append(ap.getKey()).append(';');
            }
        }
        if (sb.length() > 0) {
            // Drops the trailing separator, so keys a and b give "a;b" rather than "a;b;".
            sb.deleteCharAt(sb.length() - 1);
        }
        this.getPageCache().put("f7MapFields", sb.toString());
    }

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
            e.setNewEntityType(e.getOriginalEntityType().clone());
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

	private void initEntryFieldStyle(FieldAp f7Field) {

		// BGM forms get their own margins and no fixed label width; all other apps use an 80px
		// label and the default style.
		if (ApplicationTypeEnum.BGM.getAppnum().equals(getView().getFormShowParameter().getAppId())) {
			f7Field.setFieldTextAlign("left");
			f7Field.setTextAlign("left");
			f7Field.setAlignSelf("center");
			f7Field.setWidth(new LocaleString("250px"));
			Style style = new Style();
			Margin margin = new Margin();
			margin.setLeft("30px");
			margin.setBottom("22px");
			style.setMargin(margin);
			f7Field.setStyle(style);
		} else {
			// 设置布局样式
			f7Field.setFieldTextAlign("left");
			f7Field.setTextAlign("left");
			f7Field.setAlignSelf("center");
			f7Field.setLabelWidth(new LocaleString("80px"));
			f7Field.setWidth(new LocaleString("250px"));
			f7Field.setStyle(getDefaultStyle());
		}

	}

	private void addF7Items(List<? extends BaseEntry> entries, boolean locked, Consumer<EntryFieldAp> consumer) {
		BasedataField basedata = new BasedataField();
		for (BaseEntry entry : entries) {

			EntryFieldAp f7Field = new EntryFieldAp();
			f7Field.setQuickAddNew(false);

			basedata = new BasedataField();
			basedata.setViewDetail(false);

			f7Field.setName(new LocaleString(entry.getDimension().getName()));
			f7Field.setLabelDirection("h");
			f7Field.setKey(sugarF7Key(entry.getDimension().getMemberEntityNumber(),entry.getDimension().getNumber()));

			initEntryFieldStyle(f7Field);
			if (locked) {
				f7Field.setLock("new,edit,view");
			}
			// Under CSTE the currency and process fields are always locked, even when locked is
			// false.
			if (isCSTE() && (DimTypesEnum.CURRENCY.getNumber().equals(entry.getDimension().getNumber())
					|| DimTypesEnum.PROCESS.getNumber().equals(entry.getDimension().getNumber()))) {
				f7Field.setLock("new,edit,view");
			}
			basedata.setKey(entry.getDimension().getMemberEntityNumber());

			basedata.setBaseEntityId(entry.getDimension().getMemberEntityNumber());
			f7Field.setField(basedata);
			consumer.accept(f7Field);
		}
	}

	private void addF72defaultDisplayField(TreeMap<Integer, EntryFieldAp> defaultDisplayField) {
		Set<PositionInfo> infos = getSpreadModel().getAreaManager().getPostionInfoSet();
		// Only the first position that has a variable dimension adds a field. Its key, size + 1,
		// puts it after the fields already in the map.
		for (PositionInfo positionInfo : infos) {

			if (positionInfo.getVarDimension() != null) {
				defaultDisplayField.put(defaultDisplayField.size() + 1,
						createVarDim(positionInfo.getVarDimension()));
				break;
			}

		}
	}

	private EntryFieldAp createVarDim(IDimension dimension) {
		String memberEntity = DimEntityNumEnum.getEntieyNumByNumber(dimension.getNumber());
		// Side effect: the page cache records the variable dimension's member entity, and a later
		// call overwrites it.
		getPageCache().put("vardimension", memberEntity);
		EntryFieldAp f7Field = new EntryFieldAp();
		f7Field.setQuickAddNew(false);

		BasedataField basedata = new BasedataField();
		basedata.setViewDetail(false);

		f7Field.setName(new LocaleString(dimension.getName()));
		f7Field.setLabelDirection("h");
		f7Field.setKey(sugarF7Key(memberEntity, dimension.getNumber()));

		initEntryFieldStyle(f7Field);
		basedata.setKey(memberEntity);

		basedata.setBaseEntityId(memberEntity);
		f7Field.setField(basedata);

        return f7Field;
	}

	@Override
	public void onGetControl(OnGetControlArgs args) {
		String ctrlKey = args.getKey();
		// Keys ending in "_id" are skipped so only the visible member field of a dimension gets a
		// runtime F7 control.
		if (checkControlKeyPrefix(getView(), ctrlKey) && !ctrlKey.endsWith("_id")) {
			// The intercompany field gets a plain base-data F7 limited to this model and its
			// member range, not the single-member F7 the other dimensions use.
			if (DimEntityNumEnum.INTERCOMPANY.getEntityNum().equals(ctrlKey)) {
				BasedataEdit bsEdit = getBosF7(ctrlKey);
				bsEdit.addBeforeF7SelectListener(beforeEvt -> {
					// Same save-before-switch rule as commonSelect: if there are unsaved changes
					// and auto-save applies, the first open is cancelled and a save prompt is
					// shown. The flag lets the next open go through and is then cleared.
					if (isTrueFlagInCache("isIgnoreChangeSaved") || !(isModified())) {
						beforeEvt.getFormShowParameter().setCaption(getDimName(ctrlKey));
						removeCache("isIgnoreChangeSaved");
					} else if (needAutoSave()) {
						showConfirm(ResManager.loadKDString("数据已经发生变化,是否进行保存？", "AbstractMultiReportPlugin_16", "fi-bcm-formplugin", new Object[0]),
								"beforeChangeMember_confirmSave");
						beforeEvt.setCancel(true);
						cacheTrueOrFalseFlag("isIgnoreChangeSaved", true);
					}
				});
				args.setControl(bsEdit);
				return;
			}
			String dimNumber = getDimNumberByCtrlKey(ctrlKey);
			BasedataEdit bsEdit = updateBasedataEdit(ctrlKey, dimNumber);
			args.setControl(bsEdit);
		} else if ("show_more".equals(ctrlKey) || "show_less".equals(ctrlKey)) {
			ButtonAp btnMore = new ButtonAp();
			btnMore.setKey(ctrlKey);
			btnMore.setForeColor("#0000ff");
			btnMore.setButtonStyle(1);
			args.setControl(btnMore.buildRuntimeControl());
		} else if ("shortcut_select".equals(ctrlKey)) {
			ComboEdit combo = new ComboEdit();
			combo.setFieldKey("shortcut_select");
			combo.setKey(ctrlKey);
			combo.setModel(getModel());
			combo.setView(getView());
			combo.setFieldKey(ctrlKey);
			args.setControl(combo);
		}
	}

	private BasedataEdit getBosF7(String ctrlKey) {
		BasedataEdit bsEdit = new BasedataEdit();
		bsEdit.setKey(ctrlKey);
		bsEdit.setModel(getModel());
		bsEdit.setView(getView());
		bsEdit.setFieldKey(ctrlKey);
		QFilter qFilter = new QFilter("model", "=", getModelId());
		Set<Long> range = getAllMemberByRange(ctrlKey);
		qFilter.and(new QFilter("id", "in", range));
		bsEdit.setQFilter(qFilter);
		return bsEdit;
	}

	private String getDimNumberByCtrlKey(String ctrlKey) {
		String dimNumber = SysDimensionEnum.getDimNumberByMemberTreefrom(ctrlKey);
		// Falls back to the text after the last underscore, e.g. "a_b" gives "b"; a key with no
		// underscore is returned whole.
		return dimNumber != null ? dimNumber : ctrlKey.substring(ctrlKey.lastIndexOf("_") + 1);
	}



    /**
     * Runs before each member F7 opens. It asks about saving unsaved data, then narrows the
     * selectable members by dimension.
     */
    private void commonSelect(BeforeF7SelectEvent event, String ctrlKey) {
		// If the data is modified but needAutoSave() is false, neither branch runs and the F7
		// opens without a prompt.
		if (isTrueFlagInCache("isIgnoreChangeSaved") || !(isModified())) {
			event.getFormShowParameter().setCaption(getDimName(ctrlKey));
			removeCache("isIgnoreChangeSaved");
		} else if (needAutoSave()) {
			showConfirm(ResManager.loadKDString("数据已经发生变化,是否进行保存？", "AbstractMultiReportPlugin_16", "fi-bcm-formplugin", new Object[0]),
					"beforeChangeMember_confirmSave");
			event.setCancel(true);
			cacheTrueOrFalseFlag("isIgnoreChangeSaved", true);
		}

		FormShowParameter formShowParameter = event.getFormShowParameter();
		// This caption replaces any dimension-name caption set above.
		formShowParameter.setCaption(ResManager.loadKDString("成员选择", "AbstractMultiReportPlugin_70", "fi-bcm-formplugin", new Object[0]));
		BasedataEditSingleMemberF7 bdEdit = (BasedataEditSingleMemberF7) event.getSource();
		QFilter modelFilter = new QFilter("model", "=", bdEdit.getModelId());
		QFilter numberFilter = new QFilter("number", "=",
				QueryDimensionServiceHelper.getDimNumberEgnoreCase(bdEdit.getDimNumber(), bdEdit.getModelId()));
		DynamicObject dimObj = BusinessDataServiceHelper.loadSingle("bcm_dimension", "id,number,name,dseq,memberform",
				new QFilter[] { modelFilter, numberFilter });
		// If no dimension matches the number in this model, the F7 keeps its prior id, dseq and
		// entity.
		if (dimObj != null) {
			bdEdit.setDimId(dimObj.getLong("id"));
			bdEdit.setF7Value(dimObj.getInt("dseq"));
			bdEdit.setEntity(dimObj.getString("memberform"));
		}
		if (isVarDimension(ctrlKey)) {
			bdEdit.setQFilter(new QFilter("model", "=", getModelId()));
		} else if ("bcm_entitymembertree".equals(ctrlKey)) {
			Set<Long> range = getAllMemberByRange(ctrlKey);
			Set<Long> orgIdsByTemplate = QueryMemberDetailsHelper.getOrgIdsByTemplate(getTemplateId(),
					String.valueOf(getTemplateModel().getModelId()));
			// Entity choices are the members in range that are also organisations of the current
			// template.
			range.retainAll(orgIdsByTemplate);
			// Exchange-rate members are never offered; under CSTE only members with isleaf '0' are
			// offered as well.
			QFilter dis = new QFilter("id", "in", range).and(new QFilter("isexchangerate", "=", '0'));
			if (isCSTE()) {
				dis.and(new QFilter("isleaf", "=", '0'));
			}
			QFilter customFilter = bdEdit.getCustomFilter();
			customFilter.and(dis);
		} else {
			Set<Long> range = getAllMemberByRange(ctrlKey);
			QFilter customFilter = bdEdit.getCustomFilter();
			customFilter.and(new QFilter("id", "in", range));
			if ("bcm_periodmembertree".equals(ctrlKey)) {
				// The relative period members are left out, so only concrete periods can be
				// picked.
				customFilter.and(new QFilter("number", "<>", "CurrentPeriod"));
				customFilter.and(new QFilter("number", "<>", "LastPeriod"));
			} else if ("bcm_currencymembertree".equals(ctrlKey)) {
				DynamicObject org = getRealOrg(getCurrentOrgInfo().p1);
				// PC is hidden for real orgs whose level is 1 or 2; it stays hidden if the org
				// cannot be resolved.
				if (org != null && org.getInt("level") < 3) {
					customFilter.and(new QFilter("number", "!=", "PC"));
				}
			}
		}
	}

	private BasedataEdit updateBasedataEdit(String f7Key, String dimNumber) {
		// Entity uses the CUSTOM single-F7 type; every other dimension uses ROOT.
		SingleF7TypeEnum type = DimTypesEnum.ENTITY.getNumber().equals(dimNumber) ? SingleF7TypeEnum.CUSTOM
				: SingleF7TypeEnum.ROOT;
		BasedataEditSingleMemberF7 f7 = SingleMemberF7Util.getBasedataEditSingleMemberF7(getView(), getModel(),
				getModelId(), dimNumber, f7Key, selectEvt -> commonSelect(selectEvt, f7Key), false, type);
		QFilter qFilter = new QFilter("model", "=", getModelId());
		// The custom filter and the query filter start as the same model filter object.
		f7.setCustomFilter(qFilter);
		f7.setQFilter(qFilter);
		f7.setEntity(f7Key);
		f7.addAfterF7SelectListener(new AfterF7SelectListener() {
			@Override
			public void afterF7Select(AfterF7SelectEvent evt) {
				// Runs after every member pick made through this F7.
				AbstractMultiReportPlugin.this.destory();
			}
		});
		return f7;
	}

	protected void specialFilter(String ctrlKey, ListShowParameter param) {
	}

	@Override
	public void click(EventObject evt) {
		String itemKey = ((Button) evt.getSource()).getKey();
		switch (itemKey) {
		case "taskcomplete": {
			markTaskComplete(true);
			break;
		}
		case "taskcancelcomplete": {
			markCancelTaskComplete(true);
			break;
		}
		case "show_more": {
			getView().setVisible(true, "morefieldsetpanel", "show_less");
			getView().setVisible(false, "show_more");
			// The cache flag and the saved user choice record whether the extra fields panel is
			// open.
			cacheTrueOrFalseFlag("has_display_more", true);
			saveUserSelect("isShowMore",true);
			break;
		}
		case "show_less": {
			getView().setVisible(false, "morefieldsetpanel", "show_less");
			getView().setVisible(true, "show_more");
			cacheTrueOrFalseFlag("has_display_more", false);
			saveUserSelect("isShowMore",false);
			break;
		}
		default:
			break;
		}
	}
	
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String itemKey = evt.getItemKey();
		// The close button only closes the view directly on the bcm_executetask form; on other
		// forms it goes on to the switch.
		if (this.getView().getEntityId().equals("bcm_executetask") && "btn_close".equals(itemKey)){
			this.getView().close();
			return;
		}
		List<String> itemKeys = Lists.newArrayList("btn_complete", "btn_allcomplete", "btn_allweaving", "btn_allcommit", "btn_allback", "btn_convert",
				"btn_datacollect", "btn_checkupchk", "btn_schemecollec", "btn_ybcarried","btn_copyhis");
		// 期间已关闭或未开启时，以上按钮不可操作
		if (itemKeys.contains(itemKey) && checkPeriodCanNotSave()) {
			this.getView().showTipNotification(ResManager.loadKDString("当前组织数据期间已关闭或未开启，无法进行操作。",
				"AbstractMultiReportPlugin_52", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		// Start 埋点
		try (MemSpanTrace span = MemSpanTrace.create("bcm_event_" + itemKey, "itemClick");
				TraceSpan ts = Tracer.create("bcm_event_" + itemKey, "itemClick")) {
			ts.addTag("itemClick", itemKey);
		}
		// end 埋点
		String opName = "";
		String tasktype = this.getPageCache().get("tasktype");
		switch (itemKey) {
		case "btn_save":
			// Task type "5" from the page cache uses a different save path from all other task
			// types.
			if ("5".equals(tasktype)) {
				actionSaveNotFin();
			} else {
				syncDataAndSave();
			}
			break;
		case "btn_calculate":
			refresh();
			controlSpreadStyle(null);//刷新状态栏样式
			break;
		case "btn_datacollect":// 数据采集
			invokeDataCollectEvent();
			break;
		case "btn_complete":// 编制完成
			if (checkSelectTabIsSave()) {
				// With no report record yet, the flag is cached before saving and complete() is
				// not called here; with a record, completion runs at once.
				if (getReportRecord(tasktype) == null) {
					getPageCache().put("afsa_cmp", "true");
					syncDataAndSave();
				} else {
					complete();
				}
			}
			break;
		case "btn_allcomplete":// 批量编制完成
			opName = ResManager.loadKDString("批量编制完成", "AbstractMultiReportPlugin_72",
					"fi-bcm-formplugin", new Object[0]);
			this.getPageCache().put("opName", opName);
			if (checkSelectTabIsSave()) {
				actionAllCompleteReport(new ReportStatusEnum[] { ReportStatusEnum.WEAVING, ReportStatusEnum.BACK },
						ReportStatusEnum.COMPLETE);
				// The list refresh flag is only set when the selected tab passed the save check.
				setRefreshListFlag();// 刷新单据列表
			}
			break;
		case "btn_weaving":// 取消编制完成
			opName = ResManager.loadKDString("取消编制完成", "AbstractMultiReportPlugin_73",
					"fi-bcm-formplugin", new Object[0]);
			this.getPageCache().put("opName", opName);
			actionWeavingReport(itemKey, null);
			setRefreshListFlag(); // 刷新单据列表
			setReportStausBar(null);
			// Only the effective sheet is unlocked, after the status bar has been updated.
			SpreadClientInvoker.invokeUnLockSheetMethod(getClientViewProxy(), "report",
					Collections.singletonList(getEffectiveSheet().getSheetName()));
			controlSpreadStyle(null);
			break;
		case "btn_allweaving":// 批量取消编制完成
			opName = ResManager.loadKDString("批量取消编制完成", "AbstractMultiReportPlugin_74",
					"fi-bcm-formplugin", new Object[0]);
			this.getPageCache().put("opName", opName);
			actionAllWeaving(new ReportStatusEnum[] { ReportStatusEnum.COMPLETE }, ReportStatusEnum.WEAVING);
			setRefreshListFlag(); // 刷新单据列表
			setReportStausBar(null);
			controlSpreadStyle(null); // 刷新状态栏样式
			break;
		case "btn_commit":// 提交
			// When CM037 is on, commit is not done here; a description form opens and the commit
			// goes on in the "commit_callback" close callback.
			if (ConfigServiceHelper.getBoolParam(this.getModelId(), "CM037")) {
				actionCommitOrCallback("commit_callback");
			} else {
				opName = ResManager.loadKDString("上报", "AbstractMultiReportPlugin_75",
						"fi-bcm-formplugin", new Object[0]);
				this.getPageCache().put("opName", opName);
				actionCommitReport(itemKey, (Map<String, String>) null);
				setRefreshListFlag(); // 刷新单据列表
				setReportStausBar(null);
				controlSpreadStyle(null); // 刷新状态栏样式
			}
			break;
		case "btn_allcommit":// 批量提交
			opName = ResManager.loadKDString("批量上报", "AbstractMultiReportPlugin_76",
					"fi-bcm-formplugin", new Object[0]);
			this.getPageCache().put("opName", opName);
			setRefreshListFlag(); // 刷新单据列表
			actionSetReportCommit(new ReportStatusEnum[] { ReportStatusEnum.COMPLETE }, ReportStatusEnum.COMMIT);
			setReportStausBar(null);
			controlSpreadStyle(null); // 刷新状态栏样式
			break;
		case "btn_back":// 打回
			if (ConfigServiceHelper.getBoolParam(this.getModelId(), "CM037")) {
				// The member permission check runs before either back path, including the one that
				// opens a form.
				checkMemberPerm();
				actionCommitOrCallback("sendback_callback");
			} else {
				checkMemberPerm();
				opName = ResManager.loadKDString("打回", "AbstractMultiReportPlugin_77",
						"fi-bcm-formplugin", new Object[0]);
				this.getPageCache().put("opName", opName);
				actionBackReport(itemKey, null);
				setRefreshListFlag(); // 刷新单据列表
				setReportStausBar(null);
				SpreadClientInvoker.invokeUnLockSheetMethod(getClientViewProxy(), "report",
						Collections.singletonList(getEffectiveSheet().getSheetName()));
				controlSpreadStyle(null); // 刷新状态栏样式
				this.getView().setEnable(true, "btn_datacollect");
			}
			break;
		case "btn_allback":// 批量打回
			checkMemberPerm();
			opName = ResManager.loadKDString("批量打回", "AbstractMultiReportPlugin_78",
					"fi-bcm-formplugin", new Object[0]);
			this.getPageCache().put("opName", opName);
			actionAllBack(new ReportStatusEnum[] { ReportStatusEnum.COMMIT }, ReportStatusEnum.BACK);
			setRefreshListFlag(); // 刷新单据列表
			setReportStausBar(null);
			controlSpreadStyle(null); // 刷新状态栏样式
			break;
		case "btn_checkupchk":// 检查upchk
			actionCheckUpChk(true);
			setRefreshListFlag(); // 刷新单据列表
			break;
		case "btn_ybcarried":// 结转下期
			actionYbCarried();
			break;
		case "btn_alltaskcompleted":// 全部完成
			TreeView tree0 = (TreeView) this.getControl("tasktree");
			Map<String, Object> focusnode0 = tree0.getTreeState().getFocusNode();
			if (focusnode0 != null) {
				// A focused node whose parentid is "0" is skipped, and nothing happens when no
				// node is focused.
				if (!"0".equals(focusnode0.get("parentid"))) {
					markTaskComplete(false);
				} else {
					return;
				}
			} else {
				return;
			}
			break;
		case "btn_alltaskuncompleted":// 全部取消完成
			TreeView tree1 = (TreeView) this.getControl("tasktree");
			Map<String, Object> focusnode1 = tree1.getTreeState().getFocusNode();
			if (focusnode1 != null) {
				if (!"0".equals(focusnode1.get("parentid"))) {
					markCancelTaskComplete(false);
				}
			} else {
				return;
			}
			break;
		case "floatmember":// 浮动成员维护
			floatMemberClickEvent();
			break;
		case "query_export":// 查询导出
		case "export":// 导出
			invokeExportEvent();
			break;
		case "export_pdf":// PDF导出
			invokeExportPDFEvent();
			break;
		case "btn_convert":// 货币转换
			// With unsaved changes, conversion waits for the "before_convert_change_confirm"
			// answer instead of running here.
			if(isModified()) {
        		this.showConfirm(ResManager.loadKDString("数据已经发生变化,是否保存当前报表？", "AbstractMultiReportPlugin_82",
    					"fi-bcm-formplugin", new Object[0]), "before_convert_change_confirm");
			}else{
				doConvert();
			}
			break;
		case "allclean": 
			actionAllClean();
			break;
		case "btn_unit0":
		case "btn_unit3":
		case "btn_unit4":
		case "btn_unit6":
		case "btn_unit8":
			invokeUnitChangeClickEvent(itemKey);
			break;
		case "btn_copyhis": //取历史报表数据
			actionCopyHis();
			break;
		case "linkgl"://账户明细查询
		case	"linkdetailaccount"://明细账穿透查询
		case	"linkcashflow"://现金流量穿透查询
			linkData(itemKey);
			break;
		case "linkquery"://在核算系统中查询
			linkData();
			break;
		case "bar_txtfloat":
		case "bar_nullzerofloat":
		case "bar_floatarea":
			FloatLogicImpl.hideArea(getSpreadModel(), itemKey, getClientViewProxy(), false);
			break;
		case "bar_allfloat":
			FloatLogicImpl.hideArea(getSpreadModel(), itemKey, getClientViewProxy(), true);
			// The flag goes into both the page cache and the thread cache before refresh() runs.
			this.getPageCache().put("isTop", "0");
			ThreadCache.put("isTop","0");
			this.refresh();
			// 设置状态栏样式
			ReportStyleHandle reportStyleHandle = new ReportStyleHandle(this);
			reportStyleHandle.statusControl(false);
		case "btn_showdim":
			setDimVisible(true);
			saveUserSelect("isShowDim",true);
			break;
		case "btn_hidedim":
			setDimVisible(false);
			saveUserSelect("isShowDim",false);
			break;
		default:
			break;
		}
	}

	/**
	 * 数据采集
	 */
	public void invokeDataCollectEvent() {
		if (isBydimAndNotLeaf()) {
			return;
		}
		if (!checkAtIsEntityInput()) {
			return;
		}
		if (!checkAtCurrency()) {
			return;
		}
		if (!checkAtProcess()) {
			return;
		}
		if (!checkAtUserDefine()) {
			return;
		}
		// Each check returns before any data is collected, so the first failing check stops the
		// action.
		if (!checkDimType(CHECKDIMTYPS)) {
			return;
		}
		// This check throws rather than returning quietly like the checks above, so the user gets
		// a business error.
		if(checkECSubmitStatus()){
			throw new KDBizException(ResManager.loadKDString("当前组织的默认币报表流程状态为“已提交”或“已归档”，不允许公式取数。", "AbstractMultiReportPlugin_201", "fi-bcm-formplugin", new Object[0]));
		}
		if (checkIsExcute()) {
			List<MessageBoxLink> msgLinkList = new ArrayList<>() ;
			MessageBoxLink msgLink = new MessageBoxLink();
			msgLink.setText(ResManager.loadKDString("点击此处跳转,", "AbstractMultiReportPlugin_208", "fi-bcm-formplugin", new Object[0]));
			msgLink.setValue("clickthis");
			msgLinkList.add(msgLink);
			// "#{0}" marks where the link from msgLinkList is placed; the link value "clickthis"
			// comes back through the "datacollect_redirect" callback.
			String msg =String.format(ResManager.loadKDString("当前报表在公式取数菜单中处于执行中状态，不可执行当前操作。%s可尝试重置执行状态后重试。",
                "AbstractMultiReportPlugin_209", "fi-bcm-formplugin", new Object[0]),"#{0}");
			getView().showConfirm(msg, msgLinkList, MessageBoxOptions.OK, ConfirmTypes.Wait,new ConfirmCallBackListener("datacollect_redirect", this));
			return;
		}
		actionDataCollect();
	}

	public void invokeUnitChangeClickEvent(String itemKey) {
		// The button key is "btn_unit" (8 characters) followed by the unit size, so "btn_unit3"
		// gives 3 and "btn_unit8" gives 8; any other key reaching here would fail to parse.
		int newUnitSize = Integer.parseInt(itemKey.substring(8));
		int oldUnitSize = getReportUnitInfo();
		// Choosing the unit already in use does nothing: no display change, no log entry and no
		// cached model update.
		if (newUnitSize == oldUnitSize) {
			return;
		}
		// The new unit is written to the sheet before the display change and the log, so both see
		// the new value.
		getEffectiveSheet().putUserObject("dataunit", newUnitSize);
		changeDataUnitDisplay();
		writeDataUnitLog();

		// 单位切换
		if (!getTemplateModel().isSaveByDim()) {
			// The old size is put in the page cache as a string before the change event runs, so
			// that event can still read the previous unit.
			Map<String, String> cache = new HashMap<>(2);
			cache.put("oldunitsize", oldUnitSize + "");
			this.getPageCache().put(cache);
			invokeUnitChangeEvent();
			cacheSpreadModel();
		} else {
			// 按维度保存的报表单位切换
			updateClientValuesWhenUnitChange();
			cacheSpreadModel();
		}
	}

	/**
	 * spread导出
	 */
	public void invokeExportEvent() {
		Map<String, Object> map = new HashMap<>(16);
		map.put(SpreadProperties.ExportExcelFileMethod.FILENAME.k(), getTemplateModel().getName());
		SpreadClientInvoker.invokeExportExcelFileMethod(this.getClientViewProxy(), "report", map);
		Object number = this.getTemplateModel().getNumber();
		Object name = this.getTemplateModel().getName();
		writeLog(ResManager.loadKDString("导出", "AbstractMultiReportPlugin_80", "fi-bcm-formplugin",
				new Object[0]),String.format(ResManager.loadKDString("%1$s %2$s,导出成功", "AbstractMultiReportPlugin_81",
				"fi-bcm-formplugin", new Object[0]),number,name));
	}

	/**
	 * 维护浮动成员
	 */
	private void floatMemberClickEvent() {
		SpreadManager spreadManager = getSpreadModel();
		// The maintenance form only opens when the report has a float dimension that can take new
		// members; otherwise a message is shown.
		if (checkHaveFloat(spreadManager)) {
			FormShowParameter showParameter = new FormShowParameter();
			String selectArea = getSelectorRect();
			String spread = toSerialSpreadModel(spreadManager);
			showParameter.setCustomParam("KEY_SPREAD_MODEL", spread);
			showParameter.setCustomParam("KEY_MODEL_ID", getModelId());
			showParameter.setCustomParam("selectarea", selectArea);
			// 弹窗form id 维护页面
			showParameter.setFormId("bcm_floatmember_maintain");
			showParameter.getOpenStyle().setShowType(ShowType.Modal); // 弹窗模式
			showParameter.setStatus(OperationStatus.ADDNEW);
			// The "dimmemberadd" close callback receives the result of the modal form.
			CloseCallBack closeCallBack = new CloseCallBack(this, "dimmemberadd");
			showParameter.setCloseCallBack(closeCallBack);
			showParameter.setCustomParam("model_number", this.getView().getFormShowParameter().getCustomParam("model_number"));
			this.getView().getFormShowParameter();
			this.getView().showForm(showParameter);
		} else {
			this.getView().showMessage(ResManager.loadKDString("当前报表不存在可以新增下级的浮动维度，无需维护浮动成员。",
					"AbstractMultiReportPlugin_79", "fi-bcm-formplugin", new Object[0]));
		}
	}
	
	private void saveUserSelect(String key,boolean isVisible){
	     //保存  
        UserSelectModel userSelectModel = new UserSelectModel() ;
        Map<String, Object> configObj = new HashMap<String, Object>(2);
        configObj.put(key, isVisible);
        userSelectModel.setConfig(configObj);
        ApplicationTypeEnum application = ModelUtil.queryApp(getView());//查询当前应用
        userSelectModel.setModel(String.valueOf(getModelId()));
        // Sets only-model to false, along with the current application, model and user, before the
        // choice is saved.
        userSelectModel.setOnlyModel(false);
        userSelectModel.setApplication(application);//设置应用标识
        userSelectModel.setModifier(RequestContext.get().getUserId());
		UserSelectUtil.savetUserSelect(userSelectModel);
	}
	
	/**维度面板显示控制*/
	public void setDimVisible(boolean isVisible) {
		// 显示或隐藏按钮
		this.getView().setVisible(!isVisible, "btn_showdim");
		this.getView().setVisible(isVisible, "btn_hidedim");
		// 控制按钮容器状态栏状态
		this.getView().setVisible(isVisible, "fieldsetpanelap");
		// The "more" toggles follow the stored "isShowMore" choice, which is taken as false when
		// nothing is stored.
		this.getView().setVisible(isVisible("isShowMore", false), "show_less");
		this.getView().setVisible(!isVisible("isShowMore", false), "show_more");
		// Hiding the dimension panel always hides the extra panel too, whatever "isShowMore" says.
		if (isVisible == false) {
			this.getView().setVisible(false, "morefieldsetpanel");
		} else {
			this.getView().setVisible(isVisible("isShowMore", false), "morefieldsetpanel");
		}
	}

	/**
	 * Returns isShow when there is no saved record, when the config is empty, or when the key is
	 * missing; a stored value that is not a boolean fails the cast.
	 */
	public boolean isVisible(String key,boolean isShow){
		DynamicObject userSelect = queryUserSelect();
		if (userSelect == null) {
			return isShow;
		}
		String configJsonStr = userSelect.getString("config");
		if (StringUtils.isNotEmpty(configJsonStr)) {
			JSONObject jsonObject = JSONObject.parseObject(configJsonStr);
			Object isShowMore = jsonObject.get(key);
			if (isShowMore != null) {
				return (Boolean) isShowMore;
			}
		}
		return isShow;
	}
	/**
	 * 查询用户选择配置
	 */
	public DynamicObject queryUserSelect() {
		// 根据条件去查询
		String selectFileds = "config";
		ApplicationTypeEnum application = ModelUtil.queryApp(getView());//查询当前应用
		return UserSelectUtil.getUserSelectById(String.valueOf(getModelId()), selectFileds,application);
	}


	private void actionCommitOrCallback(String actionId){
    	FormShowParameter formShowParameter=new FormShowParameter();
        formShowParameter.setFormId("bcm_rptdescription");// 流程描述填写界面
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);

        Map<String, String> data = getDataMap();
        // The map is sent to the description form as a Base64 string, not as a map.
        formShowParameter.setCustomParam("data", SerializationUtils.serializeToBase64(data));
        formShowParameter.setCloseCallBack(new CloseCallBack(this,actionId));
        getView().showForm(formShowParameter);
    }

	private Map<String , String> getDataMap(){
		Map<String , String> data = new HashMap<>(8);
		Map<DimTypesEnum, Object> idMap = getCurrentReportCommonParam("id");
		data.put("model",String.valueOf(getModelId()));
		data.put("template",String.valueOf(getTemplateId()));
		// The current parameters must hold entity, scenario, year, period and currency ids; a
		// missing one fails here on toString().
		data.put("entity",idMap.get(DimTypesEnum.ENTITY).toString());
		data.put("scene",idMap.get(DimTypesEnum.SCENARIO).toString());
		data.put("fyear",idMap.get(DimTypesEnum.YEAR).toString());
		data.put("period",idMap.get(DimTypesEnum.PERIOD).toString());

		DynamicObject currencyObj = BusinessDataServiceHelper.loadSingleFromCache(
				"bcm_currencymembertree",
				"id, name, number", new QFilter[]{new QFilter("id", "=", idMap.get(DimTypesEnum.CURRENCY))});
		// The entity, year and period ids are cast to Long, so they must be Long values; the
		// currency put in the map comes from this lookup, not straight from the currency id.
		Object currency = DimensionUtil.getOrgCurrency(currencyObj,(Long) idMap.get(DimTypesEnum.ENTITY),(Long) idMap.get(DimTypesEnum.YEAR),(Long) idMap.get(DimTypesEnum.PERIOD));
		data.put("currency",currency.toString());
		return data;
	}

    /**
     * The unit is a power-of-ten exponent matching the divisor in hadleUnitChangeEvent. 0 and any
     * unmapped exponent log an empty unit name.
     */
    private void writeDataUnitLog() {
        String unitName = "";
        int dataUnit = getReportUnitInfo();
        switch (dataUnit) {
            case 0:
                break;
            case  3:
                unitName = ResManager.loadKDString("千", "AbstractMultiReportPlugin_167", "fi-bcm-formplugin", new Object[0]);
                break;
            case  4:
                unitName = ResManager.loadKDString("万", "AbstractMultiReportPlugin_168", "fi-bcm-formplugin", new Object[0]);
                break;
            case  6:
                unitName = ResManager.loadKDString("百万", "AbstractMultiReportPlugin_169", "fi-bcm-formplugin", new Object[0]);
                break;
            case  8:
                unitName = ResManager.loadKDString("亿", "AbstractMultiReportPlugin_170", "fi-bcm-formplugin", new Object[0]);
                break;
            case  10:
                unitName = ResManager.loadKDString("百亿", "AbstractMultiReportPlugin_171", "fi-bcm-formplugin", new Object[0]);
                break;
        }
        String formId = getView().getFormShowParameter().getFormId();
        String orgName = (String) getCurrentReportCommonParam("name").get(DimTypesEnum.ENTITY);
        TemplateModel templateModel = getTemplateModel();
        String templateNumber = templateModel.getNumber();
        String templateName = templateModel.getName();
        String logs = String.format("%s %s %s%s%s%s%s",
                orgName,
                templateNumber,
                templateName,
                OpItemEnum.CHANGE.getName(),
                unitName,
                OpItemEnum.DATAUNIT.getName(),
                ResultStatusEnum.SUCCESS.getName());

        String bizEntityNumber = getEntityNumber();

        // Nothing is logged when the form maps to no log entity.
        if(StringUtils.isNotEmpty(bizEntityNumber)){
            OperationLogUtil.writeOperationLog(unitName + OpItemEnum.DATAUNIT.getName(),logs,this.getModelId(),bizEntityNumber);

        }
    }

    /**
     * bcm_cslreportprocess maps to the search entity when opened with isonlyquery=true, and to the
     * report list otherwise. Any other form gives null.
     */
    private String getEntityNumber() {
        String formId = getView().getFormShowParameter().getFormId();
        if ("bcm_workpaper".equals(formId)) {
            return "bcm_workpaper";
        }else if("bcm_cslreportprocess".equals(formId) && "true".equalsIgnoreCase((String)getView().getFormShowParameter().getCustomParam("isonlyquery"))){
           return "bcm_report_search";
        }else if("bcm_cslreportprocess".equals(formId)){
            return "bcm_report_list";
        }
        return null;
    }

    protected void complete() {

        String opName = ResManager.loadKDString("编制完成", "AbstractMultiReportPlugin_83", "fi-bcm-formplugin", new Object[0]);
        getPageCache().put("opName",opName);
        actionCompleteReport("btn_complete", null);
        setRefreshListFlag();
        setReportStausBar(null);
        controlSpreadStyle(null);
    }

    /**
     * Entity permission is checked against the parent of the current entity member, not the member
     * itself.
     */
    private void checkMemberPerm(){
        Map<DimTypesEnum, Object> IdMap = getCurrentReportCommonParam("id");
        long modelId  = getModelId();
        long orgId = (long) IdMap.get(DimTypesEnum.ENTITY);
        //按父组织校验实体成员权限
        DynamicObject dy = BusinessDataServiceHelper.loadSingle(orgId,"bcm_entitymembertree");
        long pid = dy.getLong("parent.id");
        long dimensionId = queryDimensionId(this.getModelId(),DimTypesEnum.ENTITY.getNumber());
        MemberPermHelper.checkEntityMemberPerm(pid,dy.getLong("id"),modelId,dimensionId);
    }

    /**
     * Asks the client for the styles of the whole sheet, from row 0, column 0 to the max row and
     * column counts. The reply is delivered to hadleUnitChangeEvent through invokeAction.
     */
    public void invokeUnitChangeEvent() {
        List<Object> ranges = new ArrayList();
        Map<String, Object> range = new LinkedHashMap(2);
        range.put("r", 0);
        range.put("c", 0);
        range.put("rc", this.getEffectiveSheet().getMaxRowCount());
        range.put("cc", this.getEffectiveSheet().getMaxColumnCount());
        Map<String, Object> params = new HashMap(3);
        ranges.add(range);
        params.put("range", ranges);
        params.put(SpreadProperties.CallBackActionMethod.CALLBACK.k(), "invokeAction");
        // The callback names this method by string, so renaming hadleUnitChangeEvent breaks the
        // round trip from the client.
        params.put(SpreadProperties.CallBackActionMethod.INVOKEMETHOD.k(), "hadleUnitChangeEvent");
        params.put("si", 0);
        List<Object> ls = new ArrayList();
        ls.add(params);
        SpreadClientInvoker.invokeGetRangeStylesMethod(this.getClientViewProxy(), "report", ls);
    }

    /**
     * Rescales every unit-sensitive numeric cell by 10^unit and pushes the new values to the
     * client. obj is the style list requested by invokeUnitChangeEvent, and anything that is not a
     * List is ignored.
     */
    public void hadleUnitChangeEvent(Object obj) {
        if (obj instanceof List) {
            Table<Object, Object, Object> table = HashBasedTable.create();
            // Cells whose client style has a unit-sensitive formatter are collected here. If the
            // client sent no styles, the table stays empty and the styles stored in the spread
            // JSON are used below.
            if (((List)obj).size() > 0 && ((List)obj).get(0) != null && ((Map)((List)obj).get(0)).containsKey("style")) {
                for (Object o : (List) obj) {
                    Map cell = (Map)o;
                    Object styleObj = cell.get("style");
                    if (styleObj != null) {
                        Object formatter = ((Map)styleObj).get("formatter");
                        if (isNeedUnitChange(formatter)) {
                            table.put(cell.get("r"), cell.get("c"), 0);
                        }
                    }
                }
            }

            Sheet activeSheet = this.getEffectiveSheet();
            List<Map<String, Object>> cellValues = new ArrayList();
            int unit = this.getReportUnitInfo();
            // For example, unit 4 gives 10000, so 1234567 becomes 123.4567. The divisor is a power
            // of ten, so the unscaled BigDecimal divide below always terminates.
            Variant powSum = new Variant(Math.pow(10.0D, (double)unit));
            JSONObject finalDataTable = this.getStyleByJson();
            activeSheet.iteratorCells((sheetCell) -> {
                if (sheetCell.isMdDataDomain()) {
                    DataTypeEnum cellDataType = this.getCellDataType(sheetCell);
                    // Multidimensional cells are rescaled only for the default and currency data
                    // types. Other data types keep their values.
                    if (cellDataType == DataTypeEnum.DEFAULT || cellDataType == DataTypeEnum.CURRENCY) {
                        this.structureValueMap(sheetCell, powSum, cellValues);
                    }
                } else if (sheetCell.getValue() != null && sheetCell.getValue() instanceof Number) {
                    Object row;
                    // Plain numeric cells are rescaled only when their formatter is
                    // unit-sensitive. The client styles win whenever there are any.
                    if (table.size() > 0) {
                        if (table.contains(sheetCell.getRow(), sheetCell.getCol())) {
                            this.structureValueMap(sheetCell, powSum, cellValues);
                        }
                    } else {
                        row = finalDataTable.get(sheetCell.getRow() + "");
                        if (row != null) {
                            JSONObject spreadCell = (JSONObject)((JSONObject)row).get(sheetCell.getCol() + "");
                            if (spreadCell != null) {
                                Object styleObj1 = spreadCell.get("style");
                                if (styleObj1 != null) {
                                    Object formatter1 = ((Map)styleObj1).get("formatter");
                                    if (isNeedUnitChange(formatter1)) {
                                        this.structureValueMap(sheetCell, powSum, cellValues);
                                    }
                                }
                            }
                        }
                    }
                }

            });

            // Rows of extended areas are checked again with isChangeUnitType, because the per-cell
            // pass above does not cover them.
            for (PositionInfo posinfo : this.getSpreadModel().getAreaManager().getPostionInfoSet()) {
                if (posinfo.getExtendInfo() != null) {
                    RangeModel rangeModel = new RangeModel(posinfo.getAreaRange());
                    int startRowIndex = rangeModel.getY_start();
                    int endRowIndex = rangeModel.getY_end();

                    for(int i = startRowIndex; i <= endRowIndex; ++i) {
                        for (Cell cell : activeSheet.getRow(i)) {
                            if (this.isChangeUnitType(cell)) {
                                this.structureValueMap(cell, powSum, cellValues);
                            }
                        }
                    }
                }
            }

            // The model is re-cached only when at least one value was sent to the client.
            if (!cellValues.isEmpty()) {
                SpreadClientInvoker.invokeUpdataValueMethod(this.getClientViewProxy(), "report", cellValues);
                this.cacheSpreadModel();
            }
        }

    }

    /**
     * A formatter counts as unit-sensitive if it is all digits, an accounting pattern containing
     * "#,##0", or a pattern starting with "#,##0", optionally after a yen or dollar sign. A null
     * formatter never qualifies.
     */
    private boolean isNeedUnitChange(Object formatter) {
        if (formatter != null) {
            String result = (String)formatter;
            return StringUtils.isNumeric(result) || result.startsWith("_(") && result.endsWith("* \"-\"??_);_(@_)") && result.contains("#,##0") || result.startsWith("\u00a5#,##0") || result.startsWith("$#,##0") || result.startsWith("#,##0");
        } else {
            return false;
        }
    }

    private JSONObject getStyleByJson() {
        String json = this.getCurrentTabModel().getSpreadJson();
        JSONObject object = JSONObjectUtil.parseObjectOrder(JsonSerializerUtil.uncompress(json));
        String sheetname = this.getEffectiveSheet().getSheetName();
        return DataAndJsonTranslator.getDataTable(object, sheetname);
    }

    /**
     * Only non-null cells are added. Numeric values get "v" divided by powSum. Other non-null
     * values are sent with r and c only.
     */
    private void structureValueMap(Cell cell, Variant powSum, List<Map<String, Object>> cellValues) {
        Variant value = cell.getVariant();
        if (!value.isNull()) {
            Map<String, Object> e = new HashMap(3);
            e.put("r", cell.getRow());
            e.put("c", cell.getCol());
            if (value.isNumeric()) {
                e.put("v", value.toBigDecimal().divide(powSum.toBigDecimal()));
            }

            cellValues.add(e);
        }
    }

    /**
     * Checks run in order: entity chosen, permission on the page and viewpoint members, DC/EC
     * resolved to a real currency, then permission on each selected cell. Any failure shows a tip
     * and stops.
     */
    public void openDataTrace() {
        if (noEntity()) {
            getView().showTipNotification(ResManager.loadKDString("请先选择组织。", "AbstractMultiReportPlugin_41", "fi-bcm-formplugin", new Object[0]));
            return;
        }

        Map<String, String> commonMemberMap = getCommonMemberMap();

        /**
         * 权限判断处理
         */
        String noPermMember = IntegrationUtil.checkDimMemberPerm(commonMemberMap,this.getModelId());

        if (noPermMember != null) {
            String message = String.format(ResManager.loadKDString("当前用户对%s成员无权，因此无权联查该成员的数据。", "AbstractMultiReportPlugin_218", "fi-bcm-formplugin", new Object[0]), noPermMember);
            this.getView().showTipNotification(message);
            return ;
        }

        dealCurrency(commonMemberMap);
        StringBuilder noPermMembers = new StringBuilder();
        List<Map<String, Object>> selectDimCell = getSelectDimCell(noPermMembers);
        if (selectDimCell.isEmpty()) {
            if(noPermMembers.length()>0){
                // Each no-permission member ends with a comma, so the last character is dropped
                // before display.
                String message = String.format(ResManager.loadKDString("当前用户对%s成员无权，因此无权联查该成员的数据。", "AbstractMultiReportPlugin_218", "fi-bcm-formplugin", new Object[0]),noPermMembers.substring(0,noPermMembers.length()-1));
                this.getView().showTipNotification(message);
                return ;
            }
            // With no usable cell selected, the link formula is the only fallback, and only when
            // the link option is on.
            if (supportNewLink){
                String errorMsg = linkFormula();
                if (StringUtils.isNotEmpty(errorMsg)){
                    getView().showTipNotification(errorMsg);
                }
            } else {
                getView().showTipNotification(ResManager.loadKDString("请选择有效的单元格。", "AbstractMultiReportPlugin_5", "fi-bcm-formplugin", new Object[0]));
                return;
            }
        } else {
            // The new link path applies only to a single selected cell. It works on a copy, so
            // commonMemberMap stays unchanged for the data trace form, and cellValue is kept out
            // of the member keys.
            if (supportNewLink && selectDimCell.size() == 1){
                Map<String, String> memberMap = new HashMap<>(commonMemberMap);
                selectDimCell.get(0).forEach((k,v)->{
                    if (!"cellValue".equals(k)){
                        memberMap.put(k,v.toString());
                    }
                });
                if (MemberReader.isAllLeaf4DataTrace(getModelNumber(),memberMap)){
                    DataTrace2FromService service = new DataTrace2FromService(getModelId());
                    DataTraceFrom dtf = service.queryDataTraceFrom(memberMap);

                    if(dtf != null){
                        Map<String,Object> commParam = collectCommonParams(memberMap.get("Entity"), memberMap.get("Year"), memberMap.get("Period"), memberMap);
                        FormShowParameter parameter = LinkFormulaUtil.getLinkQueryParameter(JacksonUtils.toJson(dtf), memberMap.get("Entity"), memberMap.get("Year"), memberMap.get("Period"), commParam);
                        getView().showForm(parameter);
                        return;
                    }
                    // An empty error means the link formula handled the cell. A non-empty error
                    // falls through to the data trace form.
                    String errorMsg = linkFormula();
                    if (StringUtils.isEmpty(errorMsg)){
                        return;
                    }
                }
            }
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setCustomParam("model", getModelId());

            long schemeId = getSchemeId();
            showParameter.setCustomParam("schemeId", schemeId);
            // Year, period and scenario must each resolve to one member. Each check can stop the
            // trace on its own.
            if (!dealYearPeriodScenario(selectDimCell, commonMemberMap, showParameter, "Year", "bcm_fymembertree", DimTypesEnum.YEAR.getNumber(), ResManager.loadKDString("财年只能选一个，请重新选择。", "AbstractMultiReportPlugin_84", "fi-bcm-formplugin", new Object[0]))) {
                return;
            }

            if (!dealYearPeriodScenario(selectDimCell, commonMemberMap, showParameter, "Period", "bcm_periodmembertree", DimTypesEnum.PERIOD.getNumber(), ResManager.loadKDString("期间只能选一个，请重新选择。", "AbstractMultiReportPlugin_85", "fi-bcm-formplugin", new Object[0]))) {
                return;
            }

            if (!dealYearPeriodScenario(selectDimCell, commonMemberMap, showParameter, "Scenario", "bcm_scenemembertree", DimTypesEnum.SCENARIO.getNumber(), ResManager.loadKDString("情景只能选一个，请重新选择。", "AbstractMultiReportPlugin_86", "fi-bcm-formplugin", new Object[0]))) {
                return;
            }

            Map<String, Long> orgNumberIdMap = new HashMap(16);
            // The map is keyed by org number (p2) and holds org id (p1).
            orgNumberIdMap.put(getRealOrgInfo().p2, getRealOrgInfo().p1);
            showParameter.setCustomParam("orgNumberIdMap", orgNumberIdMap);
            showParameter.setCustomParam("selectDimCell", selectDimCell);
            showParameter.setCustomParam("commonMemberList", commonMemberMap);
            String viewName = this.getView().toString();
            if (viewName.contains("bcm_workpaper")) {
                showParameter.setCaption(ResManager.loadKDString("工作底稿：数据追溯", "AbstractMultiReportPlugin_87", "fi-bcm-formplugin", new Object[0]));
            } else if ("true".equalsIgnoreCase((String)getView().getFormShowParameter().getCustomParam("isonlyquery"))){
                showParameter.setCaption(ResManager.loadKDString("报表查询：数据追溯", "AbstractMultiReportPlugin_88", "fi-bcm-formplugin", new Object[0]));
            } else {
                showParameter.setCaption(ResManager.loadKDString("报表编制：数据追溯", "AbstractMultiReportPlugin_89", "fi-bcm-formplugin", new Object[0]));
            }
            showParameter.setFormId("bcm_datatrace");
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            getView().showForm(showParameter);

        	//记录数据追溯操作日志
	        String bizEntityNumber = getEntityNumber();
			if (StringUtils.isNotEmpty(bizEntityNumber)) {
		        writeOpLog(OpItemEnum.DATATRACE.getName(),
		                ResultStatusEnum.SUCCESS.getName(),
		                bizEntityNumber);
			}
        }
    }

    /**
     * Page members go in before viewpoint members, so a viewpoint member wins when both give the
     * same dimension.
     */
    private Map<String, String> getCommonMemberMap() {
        Map<String, String> commonMemberMap = new HashMap(16);
        List<IDimMember> commonMemberList = this.getSpreadModel().getFilter().getPageDomain().getAllMembers();
        commonMemberList.addAll(this.getSpreadModel().getFilter().getViewPointDomain().getAllMembers());

        for (IDimMember mem : commonMemberList) {
            commonMemberMap.put(mem.getDimension().getNumber(), mem.getNumber());
        }

        return commonMemberMap;
    }

    /**
     * Scans the selection with inclusive end row and column, keeping only multidimensional cells
     * that carry dimension members. Model admins skip the permission checks.
     */
    private List<Map<String, Object>> getSelectDimCell(StringBuilder noPermMember) {
        Sheet sheet = this.getEffectiveSheet();
        SpreadSelector selector = this.getSpreadSelector();
        List<Map<String, Object>> selectDimCell = new ArrayList();
        boolean modelManage = MemberPermHelper.isModelAdmin(this.getModelId());

        for(int r = selector.getStartRow(); r < selector.getEndRow() + 1; ++r) {
            for(int c = selector.getStartCol(); c < selector.getEndCol() + 1; ++c) {
                Cell cell = sheet.getCell(r, c);
                if (cell.isMdDataDomain() && cell.getUserObject("KEY_DIM_FLAG") != null) {
                    Map<String, Object> map = new HashMap(16);
                    List<DimMember> dims = (List)cell.getUserObject("KEY_DIM_FLAG");
                    // If any one member is without permission, the whole cell is dropped. Each
                    // such member is appended as "dim|member," for the caller's message.
                    boolean noPermCellflag = Boolean.TRUE;
                    for (DimMember mem : dims) {
                        String dimNumber = mem.getDimension().getNumber();
                        String memNumber = mem.getNumber();

                        if (!modelManage) {
                            if (PermEnum.NOPERM == IntegrationUtil.getMemePerm(modelId,dimNumber,memNumber) || PermEnum.NOPERM == IntegrationUtil.getMemeClassPerm(modelId,dimNumber,memNumber)){
                                noPermMember.append(dimNumber).append("|").append(memNumber).append(",");
                                noPermCellflag = false;
                            }
                        }
                        map.put(mem.getDimension().getNumber(), mem.getNumber());
                    }

                    map.put("cellValue", cell.getValue());
                    if(noPermCellflag){
                        selectDimCell.add(map);
                    }
                }
            }
        }

        return selectDimCell;
    }

    private void writeOpLog(String opName, String status,String bizEntityNumber){
        String orgName = (String) getCurrentReportCommonParam("name").get(DimTypesEnum.ENTITY);
        TemplateModel templateModel = getTemplateModel();
        String templateNumber = templateModel.getNumber();
        String templateName = templateModel.getName();
        String logs = String.format("%s %s %s,%s%s",
                orgName,
                templateNumber,
                templateName,
                opName,
                status);

        OperationLogUtil.writeOperationLog(opName, logs, this.getModelId(),bizEntityNumber);
    }

    /**
     * Only report list forms write this log.
     */
    private void writeReportListOpLog(String opName, String status) {
        String bizEntityNumber = getEntityNumber();
        if (StringUtils.isNotEmpty(bizEntityNumber) && "bcm_report_list".equals(bizEntityNumber)) {
            writeOpLog(opName, status, bizEntityNumber);
        }
    }

    /**
     * DC and EC are replaced in the map with the currency that TransMemberUtil resolves for the
     * current org and process member. Other currencies are left as they are.
     */
    private void dealCurrency(Map<String, String> commonMemberMap) {
        String curNum = commonMemberMap.get(DimTypesEnum.CURRENCY.getNumber());
        if ("DC".equalsIgnoreCase(curNum) || "EC".equalsIgnoreCase(curNum)) {
            long orgId = (long) getCurrentOrgInfo().p1;
            long modelId = this.getModelId();
            String bpNum = commonMemberMap.get(DimTypesEnum.PROCESS.getNumber());
            Pair<String, String> pair = TransMemberUtil.transOrgAndCurbyOrgId(modelId, orgId,bpNum, curNum,0L,0L);
            commonMemberMap.put(DimTypesEnum.CURRENCY.getNumber(), pair.p2);
        }
    }

    /**
     * Resolves the member id for one of the year, period or scenario dimensions and puts it on
     * showParameter under the lower-cased dimension name. It returns false only after showing the
     * showDimName tip.
     */
    private boolean dealYearPeriodScenario(List<Map<String, Object>> selectDimCell, Map<String, String> commonMemberMap,
            FormShowParameter showParameter, String dimCellName, String entryName, String entryNum, String showDimName) {
        boolean result = true;
        String memberNum = "";
        // With no common member, the id comes from the selected cells. Every cell that carries
        // this dimension must name the same member, ignoring case. Cells without it are skipped.
        // If no cell carries it, no parameter is set and true is returned.
        if (commonMemberMap.get(dimCellName) == null) {
            for (Map<String, Object> dimCell : selectDimCell) {
                if (dimCell.get(dimCellName) != null) {
                    if (StringUtils.isEmpty(memberNum)) {
                        // The first member found is looked up once by model and number. Later
                        // cells are only compared against it, so on a mismatch the parameter from
                        // the first cell is still set when false is returned.
                        memberNum = (String) dimCell.get(dimCellName);
                        QFilter qFilter = new QFilter("model", "=", Long.valueOf(getModelId()));
                        qFilter.and("number", "=", memberNum);
                        DynamicObject obj = QueryServiceHelper.queryOne(DimEntityNumEnum.getEntieyNumByNumber(dimCellName),
                                "id,number", new QFilter[]{qFilter});
                        showParameter.setCustomParam(dimCellName.toLowerCase(Locale.ENGLISH), obj.getLong("id"));
                        continue;
                    }
                    if (!memberNum.equalsIgnoreCase((String) dimCell.get(dimCellName))) {
                        getView().showTipNotification(showDimName);
                        result = false;
                        return result;
                    }
                }
            }
            return result;
        }
        // With a common member, the id is taken from the F7 field on the form rather than from the
        // cells.
        DynamicObject year = (DynamicObject) getModel().getValue(sugarF7Key(entryName, entryNum));
        showParameter.setCustomParam(dimCellName.toLowerCase(Locale.ENGLISH), year.getLong("id"));
        return result;
    }

    /**
     * The checks run in a fixed order and stop at the first failure. Some show a tip and return,
     * while others throw. Nothing is cleared here: the clearing runs only after the user answers
     * the "allClean" confirm.
     */
    protected void actionAllClean() {
        checkOrgMemberPerm("notice_allclean");
        DynamicObject record = queryReportRecord(commonFilterMap());
        boolean periodCanNotSave = checkPeriodCanNotSave();
        if (periodCanNotSave) {
            getView()
                    .showTipNotification(ResManager.loadKDString("当前组织数据期间已关闭或未开启，无法进行操作。",
                    "AbstractMultiReportPlugin_52", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        // A report with no record yet passes. An existing one must be in the weaving or back
        // state.
        if (record != null && !ReportStatusEnum.WEAVING.status().equals(record.getString("reportstatus"))
                && !ReportStatusEnum.BACK.status().equals(record.getString("reportstatus"))) {
            getView()
                    .showTipNotification(ResManager.loadKDString("报表不是编制中或打回状态不允许清除。",
                    "AbstractMultiReportPlugin_91", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        Pair<Boolean, Boolean> result = checkAllClean();
        // Blocked only when p1 is true and p2 is false. Every other combination goes on.
        if (result.p1 && !result.p2) {
            getView()
                    .showTipNotification(ResManager.loadKDString("当前过程、审计线索成员不可进行整表清除。",
                    "AbstractMultiReportPlugin_92", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        if (checkECSubmitStatus()) {
            throw new KDBizException(ResManager.loadKDString("当前组织的默认币报表流程状态为“已提交”或“已归档”，不允许整表清除。",
                    "AbstractMultiReportPlugin_93", "fi-bcm-formplugin", new Object[0]));
        }
        if (!checkCSTECanEdit()) {
            getView()
                    .showTipNotification(ResManager.loadKDString("当前报表在报表编制页面为已上报状态，不可进行整表清除。",
                    "AbstractMultiReportPlugin_94", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        if (checkIsExcute()) {
            throw new KDBizException(ResManager.loadKDString("当前报表正在取数执行中，不可进行整表清除。",
                    "AbstractMultiReportPlugin_837", "fi-bcm-formplugin", new Object[0]));
        }
        getView()
                .showConfirm(ResManager.loadKDString("确认是否清除数据？",
                "AbstractMultiReportPlugin_95", "fi-bcm-formplugin", new Object[0]), MessageBoxOptions.YesNo,
                new ConfirmCallBackListener("allClean", this));
    }

    private void actionYbCarried() {
        checkOrgMemberPerm(null);
        Map<DimTypesEnum, Object> idMap = getCurrentReportCommonParam("id");
        long sceneId = (Long) idMap.get(DimTypesEnum.SCENARIO);
        long yearId = (Long) idMap.get(DimTypesEnum.YEAR);
        long periodId = (Long) idMap.get(DimTypesEnum.PERIOD);
        long currencyId = (Long) idMap.get(DimTypesEnum.CURRENCY);
        long orgId = (Long) idMap.get(DimTypesEnum.ENTITY);
        DynamicObjectCollection lastYear = getLastYear(yearId);
        // A previous fiscal year is required as the carry source. Only the first row returned is
        // passed on as lastyearid.
        if (lastYear != null && lastYear.size() != 0) {
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("bcm_carryconfirm");
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setCustomParam("KEY_MODEL_ID", getModelId());
            formShowParameter.setCustomParam("bcm_scenemembertree", sceneId);
            formShowParameter.setCustomParam("bcm_fymembertree", yearId);
            formShowParameter.setCustomParam("bcm_periodmembertree", periodId);
            formShowParameter.setCustomParam("bcm_currencymembertree", currencyId);
            // The org id is passed as a String, while the other ids are passed as Longs.
            formShowParameter.setCustomParam("orgid", String.valueOf(orgId));
            formShowParameter.setCustomParam("lastyearid", lastYear.get(0).getLong("id"));
            formShowParameter.setCustomParam("templateid", getTemplateId());
            Map<String, ArrayList<Object>> logMap = getlogMessageMap();
            formShowParameter.setCustomParam("logMap", logMap);
            formShowParameter.setCloseCallBack(new CloseCallBack(this, "carry_confirm"));
            getView().showForm(formShowParameter);
            return;
        }
        getView()
                .showTipNotification(ResManager.loadKDString("所选财年为当前体系的第一个财年，请选择其他财年后重试。",
                "AbstractMultiReportPlugin_96", "fi-bcm-formplugin", new Object[0]));
    }

    /**
     * Throws when the current entity is not among the user's writable entity members. When the
     * current model is in the user's limited-model set, the entity check is skipped entirely.
     */
    private void checkOrgMemberPerm(String noticeType) {
        Long modelid = getModelId();
        Set<Long> modelIds = MemberPermHelper.getLimitedModelListByUser();
        if (modelIds.contains(modelid)) {
            return;
        }
        Pair<Long, String> entityPair = (Pair) getCurrentReportCommonParam4Pair()
                .get(SysDimensionEnum.Entity.getNumber());
        Long orgDimId = DimensionServiceHelper.getIdByNum("bcm_dimension", modelid, DimEntityNumEnum.ENTITY.getNumber());
        Set<Long> writePermissionIds = MemberPermHelper.getWritePermissionIds("bcm_entitymembertree", orgDimId, modelid);
        if (!writePermissionIds.contains(entityPair.p1)) {
            // Only a null noticeType or "notice_allclean" raises an error. Any other value passes
            // without permission.
            if (noticeType == null) {
                throw new KDBizException(ResManager.loadKDString("当前用户无此组织数据写入权限，不能执行采集。",
                        "CslReportProcessPlugin_14", "fi-bcm-formplugin", new Object[0]));
            }
            if ("notice_allclean".equals(noticeType)) {
                throw new KDBizException(ResManager.loadKDString("当前用户无此组织数据写入权限，不能整表清除。",
                        "CslReportProcessPlugin_22", "fi-bcm-formplugin", new Object[0]));
            }
        }
    }

    private void actionCopyHis() {
        // The status check runs first and has already shown its own tip when it returns true.
        if (checkEntityAndReportStatus()) {
            return;
        }
        Map<DimTypesEnum, Object> ids = getCurrentReportCommonParam("id");
        long yearId = (Long) ids.get(DimTypesEnum.YEAR);
        DynamicObjectCollection lastYear = getLastYear(yearId);
        if (lastYear != null && lastYear.size() != 0) {
            Map<DimTypesEnum, Object> map = getCurrentReportCommonParam("number");
            String currency = map.get(DimTypesEnum.CURRENCY).toString();
            // A translated currency is mapped to its actual currency for the real org before
            // carrying. The process comes from the sheet, and "EIRpt" is used when the sheet has
            // none.
            if (CurrencyTool.isTransCurrency(currency)) {
                String process = SpreadMemberUtil.getDimNumberBySm(getSpreadModel(), DimTypesEnum.PROCESS);
                if (process == null) {
                    process = "EIRpt";
                }
                currency = TransMemberUtil.transOrgAndCurbyOrgId(getModelId(),
                        getRealOrgInfo().p1.longValue(), process, currency, 0L, 0L).p2;
            }
            Pair<Long, String> modelPair = Pair.onePair(getModelId(), getModelNumber());
            String entity = map.get(DimTypesEnum.ENTITY).toString();
            String scene = map.get(DimTypesEnum.SCENARIO).toString();
            String year = map.get(DimTypesEnum.YEAR).toString();
            String period = map.get(DimTypesEnum.PERIOD).toString();
            Set<String> orgs = new HashSet<>();
            orgs.add(entity);
            Set<String> changetypes = new HashSet<>();
            // Only change types that are not merged and have a data source take part in carrying.
            QFBuilder qf = new QFBuilder();
            qf.add("model", "=", modelPair.p1);
            qf.add("ismerge", "=", Boolean.valueOf(false));
            qf.add("datafrom", "!=", Character.valueOf(DataFromEnum.NULL.getValue()));
            QueryServiceHelper.query("bcm_changetypemembertree", "id, number, datafrom", qf.toArray())
                    .forEach(e -> changetypes.add(e.getString("number")));
            if (changetypes.size() > 0) {
                Set<String> accounts = new HashSet<>();
                Set<String> cts = new HashSet<>();
                List<Map<String, Set<String>>> scope = SpreadMemUtil.analysisMemberFromSheet(getSpreadModel(),
                        getTemplateModel(),
                        new String[]{DimTypesEnum.CHANGETYPE.getNumber(), DimTypesEnum.ACCOUNT.getNumber()});
                // An area contributes all of its accounts and change types when at least one of
                // its change types is carriable.
                scope.forEach(e -> {
                    if (e.get(PresetConstant.CHANGETYPE_DIM) != null
                            && e.get(PresetConstant.CHANGETYPE_DIM).stream().anyMatch(m -> changetypes.contains(m))) {
                        accounts.addAll(e.get(PresetConstant.ACCOUNT_DIM));
                        cts.addAll(e.get(PresetConstant.CHANGETYPE_DIM));
                    }
                });
                // Keeps only the carriable change types. For example, an area with change types
                // {A, B}, where only A is carriable, contributes all its accounts but only A.
                cts.removeIf(e -> !changetypes.stream().anyMatch(a -> e.equals(a)));
                // The carry is skipped when either set is empty. The refresh, success message and
                // log below still run either way.
                if (accounts.size() > 0 && cts.size() > 0) {
                    CarryServiceHelper.carry(new CarryContext(modelPair, entity, scene, year, period, currency, orgs,
                            accounts, cts));
                }
            }
            // Set before the refresh so that the reload reads with the permission check applied.
            ThreadCache.put("needCheckPerm", true);
            refreshReport();
            updateClientSpreadValues();
            getView()
                    .showSuccessNotification(ResManager.loadKDString("获取历史期间数据成功。",
                    "AbstractMultiReportPlugin_97", "fi-bcm-formplugin", new Object[0]));
            writeReportListOpLog(OpItemEnum.COPYHIS.getName(), ResultStatusEnum.SUCCESS.getName());
            return;
        }
        getView()
                .showTipNotification(ResManager.loadKDString("所选财年为当前体系的第一个财年，请选择其他财年后重试。",
                "AbstractMultiReportPlugin_96", "fi-bcm-formplugin", new Object[0]));
    }

    /**
     * Returns true when the action must stop, after showing a tip. Complete or committed reports
     * are blocked. Otherwise read-only and query-usage templates are blocked.
     */
    private boolean checkEntityAndReportStatus() {
        String statusCur = getCurrentReportStatus();
        ReportStatusEnum cs = ReportStatusEnum.getStatusEnumBy(statusCur);
        if (cs != ReportStatusEnum.COMPLETE && cs != ReportStatusEnum.COMMIT) {
            if (!isOnlyReadTemplate() && !isUsageQueryTemplate()) {
                return false;
            }
            getView()
                    .showTipNotification(ResManager.loadKDString("当前报表为只读或查询用途的报表，不可修改当前报表任何单元格的内容。",
                    "AbstractMultiReportPlugin_47", "fi-bcm-formplugin", new Object[0]));
            return true;
        }
        getView()
                .showTipNotification(ResManager.loadKDString("编制完成或已上报的报表无法执行此操作。",
                "AbstractMultiReportPlugin_197", "fi-bcm-formplugin", new Object[0]));
        return true;
    }

    private void doConvert() {
        checkOrgMemberPerm(null);
        convertCurrency();
    }

    /**
     * True when any base-point inner line in any area is floated and has both an add position and
     * a member-add-of set.
     */
    private boolean checkHaveFloat(SpreadManager spreadManager) {
        MultiAreaPositionsManager pm = spreadManager.getAreaManager();
        Set<PositionInfo> pSet = pm.getPostionInfoSet();
        for (PositionInfo info : pSet) {
            List<BasePointInfo> basePointInfos = info.getBasePoints();
            for (BasePointInfo bInfo : basePointInfos) {
                List<BasePointInnerLineInfo> bininfo = bInfo.getBasePointInnerLineInfo();
                for (BasePointInnerLineInfo xx : bininfo) {
                    if (xx.isFloated() && xx.getAddPositionEnum() != null && xx.getMemberAddOf() != null) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public void setRefreshListFlag() {
        cacheTrueOrFalseFlag("refresh_list", true);
    }

    protected void convertCurrency() {
        Map<DimTypesEnum, Object> param = getCurrentReportCommonParam("id");
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bcm_reportconvert");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The parent form and page ids let the modal convert form reach this page. The close is
        // handled under "convert_confirm".
        formShowParameter.setParentFormId(getView().getEntityId());
        formShowParameter.setParentPageId(getView().getPageId());
        formShowParameter.setCustomParam("KEY_MODEL_ID", getModelId());
        formShowParameter.setCustomParam("bcm_scenemembertree", param.get(DimTypesEnum.SCENARIO));
        formShowParameter.setCustomParam("bcm_fymembertree", param.get(DimTypesEnum.YEAR));
        formShowParameter.setCustomParam("bcm_periodmembertree", param.get(DimTypesEnum.PERIOD));
        formShowParameter.setCustomParam("bcm_entitymembertree", param.get(DimTypesEnum.ENTITY));
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "convert_confirm"));
        getView().showForm(formShowParameter);
    }

    protected void refreshTaskTree() {}

    private void markCancelTaskComplete(boolean isOnlyOne) {
        if (doTaskCheck("itemunmark")) {
            actionTaskUnCompleted(isOnlyOne);
        }
    }

    private void markTaskComplete(boolean isOnlyOne) {
        // Runs only when the task check passes and the selected tab has been saved.
        if (doTaskCheck("itemmark") && checkSelectTabIsSave()) {
            String taskType = getPageCache().get("tasktype");
            DynamicObject record = getReportRecord(taskType);
            // Completion is applied only to a report that exists and is not already committed. The
            // refresh flag, status bar and spread style are updated regardless.
            if (record != null && !ReportStatusEnum.COMMIT.status().equals(record.getString("reportstatus"))) {
                actionCompleteReport("btn_complete", null);
            }
            setRefreshListFlag();
            setReportStausBar(null);
            controlSpreadStyle(null);
            actionAllTaskCompleted(isOnlyOne);
        }
    }

    private void actionSetReportCommit(ReportStatusEnum[] from, ReportStatusEnum to) {
        OperationResult operationResult = new OperationResult();
        allCompleteUpdateStatus(operationResult, from, to);
        setOperationLog(operationResult);
    }

    private void actionAllBack(ReportStatusEnum[] from, ReportStatusEnum to) {
        OperationResult operationResult = new OperationResult();
        allCompleteUpdateStatus(operationResult, from, to);
        setOperationLog(operationResult);
    }

    private void actionAllWeaving(ReportStatusEnum[] from, ReportStatusEnum to) {
        OperationResult operationResult = new OperationResult();
        allCompleteUpdateStatus(operationResult, from, to);
        setOperationLog(operationResult);
    }

    private void actionAllCompleteReport(ReportStatusEnum[] from, ReportStatusEnum to) {
        List<Long> saveReportIds = new ArrayList<>();
        List<String> notSaveTabName = new ArrayList<>();
        differSaveOrUnSave(saveReportIds, notSaveTabName, null);
        // When some tabs are unsaved, their names are cached for the "confirm_allcompletereport"
        // callback, and no status changes until the user confirms.
        if (!notSaveTabName.isEmpty()) {
            getPageCache().put("unsaveReportNamesAllCompleteReport", SerializationUtils.toJsonString(notSaveTabName));
            getView()
                    .showConfirm(ResManager.loadKDString("部分报表未编制，是否确认标记编制完成？",
                    "AbstractMultiReportPlugin_98", "fi-bcm-formplugin", new Object[0]), MessageBoxOptions.YesNo,
                    new ConfirmCallBackListener("confirm_allcompletereport"));
        } else {
            OperationResult operationResult = new OperationResult();
            allCompleteUpdateStatus(operationResult, from, to);
            setOperationLog(operationResult);
            setReportStausBar(null);
            controlSpreadStyle(null);
        }
    }

    private void setOperationLog(OperationResult operationResult) {
        // Error messages are joined with no separator. The success message is used only when there
        // are none.
        List<IOperateInfo> errorInfos = operationResult.getAllErrorOrValidateInfo();
        StringBuilder sb = new StringBuilder();
        for (IOperateInfo info : errorInfos) {
            sb.append(info.getMessage());
        }
        // The operation name is read from the page cache, so it must be stored there before this
        // is called.
        String opName = getPageCache().get("opName");
        writeLog(opName,
                sb.length() == 0
                ? String.format(ResManager.loadKDString("%s操作成功。",
                "AbstractMultiReportPlugin_99", "fi-bcm-formplugin", new Object[0]), opName) : sb.toString());
    }
  
    private boolean checkSelectTabIsSave() {
        String tasktype = getPageCache().get("tasktype");
        DynamicObject record = null;
        record = getReportRecord(tasktype);
        // A missing record and unsaved edits get the same message, and both block the action.
        if (record == null){ 
            getView().showTipNotification(ResManager.loadKDString("当前选中的报表未保存，请先进行保存。", "AbstractMultiReportPlugin_100", "fi-bcm-formplugin", new Object[0]));
            return false;
        }
        if (isModified()) {
            getView().showTipNotification(ResManager.loadKDString("当前选中的报表未保存，请先进行保存。", "AbstractMultiReportPlugin_100", "fi-bcm-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    /** 
    *  取消任务完成
    */
    private void actionTaskUnCompleted(boolean isOnlyOne) {
        List<Long> reportIds = new ArrayList<>();
        List<String> notSaveTabName = new ArrayList<>();
        if (isOnlyOne) {
            differOneSaveOrUnSave(reportIds, notSaveTabName, null);
        } else {
            differSaveOrUnSave(reportIds, notSaveTabName, null);
        }
        String showmsg = ResManager.loadKDString(" :只可取消编制完成状态的报表。", "AbstractMultiReportPlugin_101", "fi-bcm-formplugin", new Object[0]);
        // 执行取消完成状态的操作
        if (!reportIds.isEmpty()) {
            // Status changes for all ids commit or roll back together. Any Throwable is rethrown
            // as KDBizException carrying only its message, so the tree refresh and logging below
            // run only after a commit.
            try (TXHandle tx = TX.required()) {
                try {
                    MyTaskStatusHelper.completeOrUndo4Report("itemunmark", reportIds.toArray(new Long[reportIds.size()]), true);
                } catch (Throwable e) {
                    tx.markRollback();
                    throw new KDBizException(e.getMessage());
                }
            }
            // 局部刷新视图
            deleteAndNotRefreshTree();
            updatetaskButton("btn_alltaskuncompleted");
            initBtnState();
            for (Long l : reportIds) {
                // One success log is written per report id.
                super.writeSuccessLogWithEntityNumber("bcm_taskstatus", ResManager.loadKDString("取消任务完成", "AbstractMultiReportPlugin_102", "fi-bcm-formplugin", new Object[0]),
                        String.valueOf(l));
            }
        }
        notSaveTabName.clear();
        ShowOperationMsgUtil.showOperationMsg(reportIds, notSaveTabName, showmsg, this.getView());

    }

    private void differOneSaveOrUnSave(List<Long> reportIds, List<String> notSaveTabName, ReportStatusEnum reportstatusenum) {
        String tasktype = getPageCache().get("tasktype");
        DynamicObject record = getReportRecord(tasktype);
        if (record == null){ 
            notSaveTabName.add(getReportTabInfoManager().getCurrSelectReportTabInfo().getTabName());
        } else {
            // With no required status, any saved record of the current tab counts.
            if (reportstatusenum == null){ 
                reportIds.add(record.getLong("id"));
                return;
            }
            String status = record.getString("reportstatus");
            // record's reportstatus must be non-null here, or equals throws.
            if (status.equals(reportstatusenum.status())){  
                reportIds.add(record.getLong("id"));
            }  else {
                notSaveTabName.add(getReportTabInfoManager().getCurrSelectReportTabInfo().getTabName());
            }
        }
    }

/** 
 *  标记任务完成
*/
    private void actionAllTaskCompleted(boolean isOnlyOne) {
        List<Long> reportIds = new ArrayList<>();
        List<String> notSaveTabName = new ArrayList<>();
        if (isOnlyOne) {
            differOneSaveOrUnSave(reportIds, notSaveTabName, null);
        } else {
            differSaveOrUnSave(reportIds, notSaveTabName, null);
        }
        // When some tabs are unsaved, the ids and names are parked in the page cache under these
        // keys. The "confirm_alltaskcompleted" callback can then finish the job once the user
        // agrees.
        if (!notSaveTabName.isEmpty()) {
            getPageCache().put("saveReportIdsTaskCompleted", SerializationUtils.toJsonString(reportIds));
            getPageCache().put("unsaveReportNamesTaskCompleted", SerializationUtils.toJsonString(notSaveTabName));
            getView().showConfirm(ResManager.loadKDString("部分报表未编制，是否确认标记任务完成？\n", "AbstractMultiReportPlugin_103", "fi-bcm-formplugin", new Object[0]),
                    MessageBoxOptions.YesNo, new ConfirmCallBackListener("confirm_alltaskcompleted"));
        } else {
            // 将报表状态更新为完成
            OperationResult operationResult = new OperationResult();
            // Report statuses are moved to COMPLETE first. The task is marked complete only if
            // that produced no errors or validation messages.
            allCompleteUpdateStatus(operationResult,
                    new ReportStatusEnum[] {ReportStatusEnum.COMMIT, ReportStatusEnum.WEAVING, ReportStatusEnum.BACK, ReportStatusEnum.COMPLETE}, ReportStatusEnum.COMPLETE);
            if (operationResult.getAllErrorOrValidateInfo().isEmpty()) {
                // 执行完成状态
                try (TXHandle tx = TX.required()) {
                    try {
                        MyTaskStatusHelper.completeOrUndo4Report("itemmark", reportIds.toArray(new Long[reportIds.size()]), false);
                    } catch (Throwable e) {
                        tx.markRollback();
                        throw new KDBizException(e.getMessage());
                    }
                }
                deleteAndNotRefreshTree();
                updatetaskButton("btn_alltaskcompleted");
                initBtnState();
                for (Long l : reportIds) {
                    super.writeSuccessLogWithEntityNumber("bcm_taskstatus", ResManager.loadKDString("任务完成", "AbstractMultiReportPlugin_104", "fi-bcm-formplugin", new Object[0]),
                            String.valueOf(l));
                }
            }
        }
    }

    /**
     * 局部报表任务树的刷新
     */
    private void deleteAndNotRefreshTree() {
        Tab statustab = this.getControl("statustab");
        String key = statustab.getCurrentTab();
        // On the "status_all" tab a completed or reopened report still belongs in the tree, so
        // nothing is pruned there.
        if ("status_all".equals(key)) {
            return;
        }
        TreeView tree = this.getControl("tasktree");
        String focusnodeid = tree.getTreeState().getFocusNodeId();
        TreeModel<TaskTreeNode> treenode = TreeModel.toTreeModel(getPageCache());
        TaskTreeNode focusnode = treenode.searchByNodeId(focusnodeid);
        // 焦点在组织或标签节点时，取其下的报表节点
        if (TaskTypeEnum.ORG_DISPLAY == focusnode.getNodetype() || TaskTypeEnum.LABEL == focusnode.getNodetype()) {
            focusnode = treenode.seekChildIf(focusnode.getId(), t -> TaskTypeEnum.REPORT == t.getNodetype());
        }
        List<String> deleteNodeid = new ArrayList<>();
        TaskTreeNode nextfocusnode = deleteTree(tree, focusnode.getId(), treenode, deleteNodeid);
        Iterator<ReportTabInfo> iter = getReportTabInfoManager().iterator();
        // Counted before anything is removed; updatetips subtracts this many reports from the
        // cached total.
        int reportsize = 0;
        while (iter.hasNext()) {
            reportsize++;
            iter.next();
        }
        // Nodes are removed from the view first, then the next node is focused. The model is
        // pruned afterwards, because nextfocusnode's parent is still read from it.
        tree.deleteNodes(deleteNodeid);
        if (nextfocusnode == null) {
            buildBlankPanel(null);
        } else {
            TreeNode nextFocusNode = new TreeNode(nextfocusnode.getParent().getId(), nextfocusnode.getId(), nextfocusnode.getName());
            expandTree(tree, nextfocusnode);
            tree.focusNode(nextFocusNode);
            tree.treeNodeClick(nextFocusNode.getParentid(), nextFocusNode.getId());
        }
        for (String s : deleteNodeid) {
            TaskTreeNode del = treenode.searchByNodeId(s);
            del.getParent().removeChild(del);
        }
        // Writes the pruned model back so later requests see the same tree as the view.
        treenode.cache2page(getPageCache());
        updatetips(reportsize);
    }

    private void expandTree(TreeView tree, TaskTreeNode nextfocusnode) {
        List<String> expandids = new ArrayList<String>();
        // Collects ancestors up to, but not including, the node with id "0". They are expanded
        // from the top down, so each parent is open before its child.
        while (nextfocusnode.getParent() != null && !nextfocusnode.getParent().getId().equals("0")) {
            expandids.add(nextfocusnode.getParent().getId());
            nextfocusnode = (TaskTreeNode) nextfocusnode.getParent();
        }
        for (int i = expandids.size() - 1; i >= 0; i--) {
            tree.expand(expandids.get(i));
        }
    }

    private void updatetaskButton(String key) {
        Tab statustab = this.getControl("statustab");
        String tab = statustab.getCurrentTab();
        // The buttons are toggled only on the "status_all" tab. On other tabs the handled node has
        // just been removed from the tree.
        if ("status_all".equals(tab)) {
            if ("btn_alltaskcompleted".equals(key)) {
                getView().setEnable(false, "btn_alltaskcompleted");
                getView().setEnable(true, "btn_alltaskuncompleted");
            } else if ("btn_alltaskuncompleted".equals(key)) {
                getView().setEnable(true, "btn_alltaskcompleted");
                getView().setEnable(false, "btn_alltaskuncompleted");
            }
        }
    }

    private void updatetips(int reportsize) {
        String tasknumber = getPageCache().get("tasknumber");
        String reportnumber = getPageCache().get("reportnumber");
        // Applies only when both counts are cached. One task and reportsize reports are taken off.
        // For example, tasknumber "5", reportnumber "12" and 3 open tabs give (4 … /9 …) and cache
        // "4" and "9".
        if (!StringUtils.isEmpty(tasknumber) && !StringUtils.isEmpty(reportnumber)) {
            int taskn = Integer.parseInt(tasknumber) - 1;
            int reportn = Integer.parseInt(reportnumber) - reportsize;
            StringBuilder sb = new StringBuilder();
            sb.append('(').append(taskn).append(ResManager.loadKDString("个任务/", "AbstractMultiReportPlugin_105", "fi-bcm-formplugin", new Object[0])).append(reportn)
                    .append(ResManager.loadKDString("张报表)", "AbstractMultiReportPlugin_106", "fi-bcm-formplugin", new Object[0]));
            getPageCache().put("tasknumber", String.valueOf(taskn));
            getPageCache().put("reportnumber", String.valueOf(reportn));
            Label label = this.getControl("label_tips");
            label.setText(sb.toString());
        }
    }

    /**
     * 收集要删除的节点并返回下一个焦点节点
     */
    private TaskTreeNode deleteTree(TreeView tree, String focusnodeid, TreeModel<TaskTreeNode> treenode, List<String> deleteNodeid) {
        TaskTreeNode nextFocusNode = null;
        TaskTreeNode focusnode = treenode.searchByNodeId(focusnodeid);
        TaskTreeNode parentnode = (TaskTreeNode) focusnode.getParent();
        List<ITreeNode<ReportPostmanByEntity>> child = parentnode.getChildren();
        if (child.size() > 1) {
            // A root parent with exactly num children (3 when the catalog shows explanations,
            // otherwise 2) loses its last report here, so the root is deleted with all its
            // children.
            int num = parentnode.getCatalog().isIsshowexplain() ? 3 : 2;
            // 父节点为根节点且子节点数等于num时，根节点也要一并删除
            if (TaskTypeEnum.ROOT != parentnode.getNodetype() || child.size() != num) {
                int j = child.size();
                for (int i = 0; i < j; i++) {
                    if (focusnodeid.equals(child.get(i).getId())) {
                        // 还有兄弟节点
                        if (i < j - 1) {
                            nextFocusNode = (TaskTreeNode) child.get(i + 1);
                            break;
                        } else {
                            // 要删除的为最后一个兄弟节点
                            nextFocusNode = (TaskTreeNode) child.get(i - 1);
                            break;
                        }
                    }
                }
            } else {
                // 删除此时根节点下的所有子节点并删除根节点
                for (ITreeNode<ReportPostmanByEntity> treechild : child) {
                    deleteNodeid.add(treechild.getId());
                }
                deleteNodeid.add(parentnode.getId());
                TaskTreeNode rootpar = (TaskTreeNode) parentnode.getParent();
                List<ITreeNode<ReportPostmanByEntity>> rootparchild = rootpar.getChildren();
                // When other roots share the same parent, focus moves to the first report node
                // under one of them. With no other root, nothing is left to focus.
                if (rootparchild.size() > 1) {
                    // 此时也有兄弟根节点，选择一个兄弟根节点下的报表节点作为返回选中节点
                    TaskTreeNode realroot = null;
                    for (ITreeNode<ReportPostmanByEntity> rootchild : rootparchild) {
                        if (!parentnode.getId().equals(rootchild.getId())) {
                            realroot = (TaskTreeNode) rootchild;
                        }
                    }

                    if (realroot != null) {
                        nextFocusNode = treenode.seekChildIf(realroot.getId(), t -> TaskTypeEnum.REPORT == t.getNodetype());
                    }
                } else {
                    // 无其他可选中的节点
                    nextFocusNode = null;
                }
            }
            deleteNodeid.add(focusnodeid);
        } else {
            deleteNodeid.add(focusnodeid);
            // The recursive call reads the model's children lists, so nodes must not be removed
            // from the model until the whole walk is done.
            nextFocusNode = parentnode.getParent() == null ? null : deleteTree(tree, parentnode.getId(), treenode, deleteNodeid);
        }
        return nextFocusNode;
    }

    /**
     * 当批量操作时，区分已保存与未保存的报表
     */
    private void differSaveOrUnSave(List<Long> reportIds, List<String> notSaveTabName, ReportStatusEnum[] from) {
        // Keyed by tab name, so two tabs with the same name keep only the last filter. HashMap
        // order also means reportIds do not follow tab order.
        Map<String, QFilter> qfilters = new HashMap<>(8);
        Map<String, QFilter> filterMap = getCommondQFilter();
        getReportTabInfoManager().iterator().forEachRemaining(e -> {
            // "1 = 1" is a neutral start, so every condition below can be chained with and().
            QFilter filter = new QFilter("1", "=", 1);
            Iterator<Map.Entry<String, QFilter>> it = filterMap.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, QFilter> entry = it.next();
                // 使用通用简单过滤条件
                filter.and(entry.getValue());
            }
            filter.and("template", "=", e.getTemplateId());
            filter.and("model", "=", getModelId());
            // The listed statuses are OR-ed into one group. With from == null, any saved record
            // qualifies regardless of status.
            if (from != null) {
                QFilter qf = new QFilter("reportstatus", "=", from[0].status());
                if (from.length > 1) {
                    for (int i = 1; i < from.length; i++) {
                        qf.or("reportstatus", "=", from[i].status());
                    }
                }
                filter.and(qf);
            }
            qfilters.put(e.getTabName(), filter);
        });
        if (!qfilters.isEmpty()) {
            // 循环判断是否可执行
            for (Map.Entry<String, QFilter> entry : qfilters.entrySet()) {
                QFilter qf = entry.getValue();
                // A tab with no record matching all conditions is reported as unsaved, even if a
                // record exists in another status.
                DynamicObject dy = QueryServiceHelper.queryOne("bcm_reportentity", "id", new QFilter[] {qf});
                if (dy != null) {
                    reportIds.add(dy.getLong("id"));
                } else {
                    notSaveTabName.add(entry.getKey());
                }
            }
        }
    }

    /**
     * 区分已保存且校验通过、校验失败与未保存的报表
     */
    private void differSuccessOrFail(List<Long> reportIds, List<String> notSaveTabName, List<String> checkFailTabName, ReportStatusEnum[] from) {
        Map<String, QFilter> qfilters = new HashMap<>(8);
        Map<String, CheckResultenum> checkresult = new HashMap<>(16);
        Map<String, QFilter> filterMap = getCommondQFilter();
        Map<DimTypesEnum, Object> map = this.getCurrentReportCommonParam("number");
        QFilter qFilter = new QFilter("model", "=", this.getModelId());
        DynamicObjectCollection templates = QueryServiceHelper.query("bcm_templateentity", "id,number", new QFilter[] {qFilter});
        Map<Long, String> tempmap = new HashMap<>(16);
        for (DynamicObject dot : templates) {
            tempmap.put(dot.getLong("id"), dot.getString("number"));
        }
        getReportTabInfoManager().iterator().forEachRemaining(e -> {
            QFilter filter = new QFilter("1", "=", 1);
            Iterator<Map.Entry<String, QFilter>> it = filterMap.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, QFilter> entry = it.next();
                // For a tab that carries its own currency filter, the common currency condition is
                // replaced by that tab's currency value.
                if (e.containsFilterKey("bcm_currencymembertree") && entry.getKey().equals("bcm_currencymembertree")) {
                    filter.and(new QFilter(this.getPropertyName(entry.getKey()), "=", this.getFilterVal("bcm_currencymembertree", this.commonFilterMap())));
                    continue;
                }
                // 使用通用简单过滤条件
                filter.and(entry.getValue());
            }
            filter.and("template", "=", e.getTemplateId());
            filter.and("model", "=", getModelId());
            if (from != null) {
                QFilter qf = new QFilter("reportstatus", "=", from[0].status());
                if (from.length > 1) {
                    for (int i = 1; i < from.length; i++) {
                        qf.or("reportstatus", "=", from[i].status());
                    }
                }
                filter.and(qf);
            }
            qfilters.put(e.getTabName(), filter);

            // map must hold ENTITY, YEAR, PERIOD, SCENARIO and CURRENCY. A missing one throws here
            // for every tab.
            ICalContext ctx = new CalContext(this.getModelNumber(), map.get(DimTypesEnum.ENTITY).toString(), map.get(DimTypesEnum.YEAR).toString(),
                    map.get(DimTypesEnum.PERIOD).toString(), map.get(DimTypesEnum.SCENARIO).toString(), map.get(DimTypesEnum.CURRENCY).toString());
            ctx.setProperty("temp", tempmap.get(e.getTemplateId()));
            // Page and viewpoint members are passed as the check filter only for these two forms.
            // Viewpoint members overwrite page members that share a dimension number.
            if ("bcm_executetask".equals(getView().getFormShowParameter().getFormId())
                    || "bcm_cslreportprocess".equals(getView().getFormShowParameter().getFormId())) {
                Map<String, String> memmap = new HashMap<>(16);
                ReportTabModel reportTabModel = cacheService.getReportTabModel(e);
                reportTabModel.setPageCache(this.getPageCache());
                if (reportTabModel == null || reportTabModel.getSpreadModel() == null || reportTabModel.getSpreadModel().getFilter() == null) {
                    ctx.setProperty("reporttype", CHKReportType.NORMALREPORT.getSign());
                } else {
                    reportTabModel.getSpreadModel().getFilter().getPageDomain().getAllMembers().forEach(m -> memmap.put(m.getDimension().getNumber(), m.getNumber()));
                    reportTabModel.getSpreadModel().getFilter().getViewPointDomain().getAllMembers()
                            .forEach(m -> memmap.put(m.getDimension().getNumber(), m.getNumber()));
                    ctx.setProperty("filter", memmap);
                }
            }
            CheckResultenum result = ChkCheckServiceHelper.check(ctx);
            checkresult.put(e.getTabName(), result);
        });
        if (!qfilters.isEmpty()) {
            // 循环判断是否可执行
            for (Map.Entry<String, QFilter> entry : qfilters.entrySet()) {
                String tabname = entry.getKey();
                QFilter qf = entry.getValue();
                CheckResultenum result = checkresult.get(tabname);
                DynamicObject dy = QueryServiceHelper.queryOne("bcm_reportentity", "id", new QFilter[] {qf});
                if (dy != null) {
                    // Only FAIL blocks a saved report. Any other result, including an absent one,
                    // lets its id through.
                    if (CheckResultenum.FAIL != result) {
                        reportIds.add(dy.getLong("id"));
                    } else {
                        checkFailTabName.add(tabname);
                    }
                } else {
                    notSaveTabName.add(tabname);
                }
            }
        }
    }

    /**
     * 执行任务校验
     */
    protected boolean doTaskCheck(String key) {
        // The base check accepts every key.
        return true;
    }

    protected void cacheIsRptTabVisible(Boolean isVisible) {
        // Stored as "true" or "false". A null argument throws.
        this.getPageCache().put("ISVISIBLE_RPT_TAB", isVisible.toString());
    }

    /**
     * 显示确认框
     */
    protected void showConfirm(String msg, String callBackId) {
        // The plugin itself is passed as the listener target, so the answer comes back to this
        // plugin under callBackId.
        this.getView().showConfirm(msg, MessageBoxOptions.YesNo, new ConfirmCallBackListener(callBackId, this));
    }


    /**
     * 回写报表状态（打回）
     * @param itemkey 操作的按钮key
     * @param data 描述data
     */
    private void actionBackReport(String itemkey, Map<String, String> data) {

        // Year, period and scenario come from the form field when the form has one. Otherwise the
        // id is taken from the command filter, which must then hold an entry for that key, and the
        // object is loaded from cache.
        DataEntityPropertyCollection properties = getModel().getDataEntityType().getProperties();
        DynamicObject yearDy;
        if(properties.containsKey("bcm_fymembertree")){
            yearDy = (DynamicObject) getModel().getValue("bcm_fymembertree");
        } else {
            Long yearId = (Long) getCommondQFilter().get("bcm_fymembertree").getValue();
            yearDy = BusinessDataServiceHelper.loadSingleFromCache(yearId, "bcm_fymembertree");

        }
        DynamicObject periodDy;
        if(properties.containsKey("bcm_periodmembertree")){
            periodDy = (DynamicObject) getModel().getValue("bcm_periodmembertree");
        } else {
            Long periodId = (Long) getCommondQFilter().get("bcm_periodmembertree").getValue();
            periodDy = BusinessDataServiceHelper.loadSingleFromCache(periodId, "bcm_periodmembertree");

        }
        DynamicObject scenarioDy;
        if(properties.containsKey("bcm_scenemembertree")){
            scenarioDy = (DynamicObject) getModel().getValue("bcm_scenemembertree");
        } else {
            Long scenarioId = (Long) getCommondQFilter().get("bcm_scenemembertree").getValue();
            scenarioDy = BusinessDataServiceHelper.loadSingleFromCache(scenarioId, "bcm_scenemembertree");

        }
        Map<DimTypesEnum, Object> idMap = getCurrentReportCommonParam("id");
        // The entity id must already be a Long for the cast. Year and period ids go through
        // toString, so any numeric type that prints as digits parses.
        DynamicObject currencyDy = getCurrencyDynaObjByOrgId((Long) idMap.get(DimTypesEnum.ENTITY),
                Long.parseLong(idMap.get(DimTypesEnum.YEAR).toString()), Long.parseLong(idMap.get(DimTypesEnum.PERIOD).toString()));
        
        Map<DimTypesEnum, Object> numberMap = getCurrentReportCommonParam("number");
        String entityNumber = numberMap.get(DimTypesEnum.ENTITY).toString();
        Long templateId = getTemplateModel().getId();
        String templateNumber = getTemplateModel().getNumber();
        // Bundles entity and template id, number and name, plus the entity's isleaf flag, for the
        // status verifiers.
        Map<String, Object> temp = getMap(idMap, entityNumber, templateId, templateNumber);
        /***
         * 判断当前报表是否允许被打回
         */

        Predicate<DynamicObject> p = record -> {
            String warning = null;
            if (record == null) {
                warning = ResManager.loadKDString("报表未保存，请先进行保存。", "AbstractMultiReportPlugin_107", "fi-bcm-formplugin", new Object[0]);
            }else {
                // The first verification passes true and no cycle table name. The second call
                // below passes false with the name to word the cycle table warning.
                warning = ReportServiceHelper.verifyBackStatus(temp, record.getString("reportstatus"), getModelId(), getModelNumber(), scenarioDy, yearDy, periodDy, currencyDy, true, null);
            }
            if (StringUtils.isNotEmpty(warning)) {
                this.getView().showTipNotification(warning);
                String opName = this.getPageCache().get("opName");
                this.writeReportListOpLog(opName, ResultStatusEnum.FAIL.getName());
                return false;
            }

            // Back is refused while a related cycle table report is committed or complete.
            DynamicObject dynamicObject = checkCycleTableStatus(record, Arrays.asList(ReportStatusEnum.COMMIT.status(), ReportStatusEnum.COMPLETE.status()));
            if(dynamicObject != null){
                // This call passes false and the cycle table name so the returned warning names
                // that table. Its result is shown even if it is empty.
                warning = ReportServiceHelper.verifyBackStatus(temp, record.getString("reportstatus"), getModelId(), getModelNumber(),
                        scenarioDy, yearDy, periodDy, currencyDy, false, dynamicObject.getString("cycletable.name"));
                this.getView().showTipNotification(warning);
                String opName = this.getPageCache().get("opName");
                this.writeReportListOpLog(opName, ResultStatusEnum.FAIL.getName());
                return false;
            }
            return true;
        };

        executeUpdateStatus(p, ReportStatusEnum.BACK, itemkey, data);
    }

    


    /**
     * 回写 编制中
     * @param itemkey 操作的按钮key
     * @param data 描述data
     */
    private void actionWeavingReport(String itemkey, Map<String, String> data) {

        DataEntityPropertyCollection properties = getModel().getDataEntityType().getProperties();
        DynamicObject yearDy;
        if(properties.containsKey("bcm_fymembertree")){
            yearDy = (DynamicObject) getModel().getValue("bcm_fymembertree");
        } else {
            Long yearId = (Long) getCommondQFilter().get("bcm_fymembertree").getValue();
            yearDy = BusinessDataServiceHelper.loadSingleFromCache(yearId, "bcm_fymembertree");

        }
        DynamicObject periodDy;
        if(properties.containsKey("bcm_periodmembertree")){
            periodDy = (DynamicObject) getModel().getValue("bcm_periodmembertree");
        } else {
            Long periodId = (Long) getCommondQFilter().get("bcm_periodmembertree").getValue();
            periodDy = BusinessDataServiceHelper.loadSingleFromCache(periodId, "bcm_periodmembertree");

        }
        DynamicObject scenarioDy;
        if(properties.containsKey("bcm_scenemembertree")){
            scenarioDy = (DynamicObject) getModel().getValue("bcm_scenemembertree");
        } else {
            Long scenarioId = (Long) getCommondQFilter().get("bcm_scenemembertree").getValue();
            scenarioDy = BusinessDataServiceHelper.loadSingleFromCache(scenarioId, "bcm_scenemembertree");

        }
        Map<DimTypesEnum, Object> idMap = getCurrentReportCommonParam("id");
        DynamicObject currencyDy = getCurrencyDynaObjByOrgId((Long) idMap.get(DimTypesEnum.ENTITY),
                Long.parseLong(idMap.get(DimTypesEnum.YEAR).toString()), Long.parseLong(idMap.get(DimTypesEnum.PERIOD).toString()));
        Map<DimTypesEnum, Object> numberMap = getCurrentReportCommonParam("number");
        String entityNumber = numberMap.get(DimTypesEnum.ENTITY).toString();
        Long templateId = getTemplateModel().getId();
        String templateNumber = getTemplateModel().getNumber();
        Map<String, Object> temp = getMap(idMap, entityNumber, templateId, templateNumber);
        /***
         * 判断当前报表是否允许变成编制中
         */

        Predicate<DynamicObject> p = record -> {
            String warning = null;
            if (record == null) {
                warning = ResManager.loadKDString("报表未保存，请先进行保存。", "AbstractMultiReportPlugin_107", "fi-bcm-formplugin", new Object[0]);
            } else {

                // A COMPLETE report skips the cancel verification. Its move back to weaving is
                // blocked only by a completed cycle table below.
                if(!ReportStatusEnum.COMPLETE.status()
                        .equals(record.getString("reportstatus"))){
                    //取消编制
                    warning =  ReportServiceHelper.verifyCancelStatus(temp, record.getString("reportstatus"), getModelId(), getModelNumber(),
                            scenarioDy, yearDy, periodDy, currencyDy, true, null);
                }

            }
            if (StringUtils.isNotEmpty(warning)) {
                this.getView().showTipNotification(warning);
                String opName = this.getPageCache().get("opName");
                this.writeReportListOpLog(opName, ResultStatusEnum.FAIL.getName());
                return false;
            }

            // Only a completed cycle table blocks weaving. A committed one does not, unlike the
            // back check.
            DynamicObject dynamicObject = checkCycleTableStatus(record, Collections.singletonList(ReportStatusEnum.COMPLETE.status()));
            if(dynamicObject != null){
                warning =  ReportServiceHelper.verifyCancelStatus(temp, record.getString("reportstatus"), getModelId(), getModelNumber(),
                        scenarioDy, yearDy, periodDy, currencyDy, false, dynamicObject.getString("cycletable.name"));
                this.getView().showTipNotification(warning);
                String opName = this.getPageCache().get("opName");
                this.writeReportListOpLog(opName, ResultStatusEnum.FAIL.getName());
                return false;
            }

            return true;
        };


        executeUpdateStatus(p, ReportStatusEnum.WEAVING, itemkey, data);


    }

    /**
     * Finds a cycle table report in the same model, entity, scenario, year, period and currency
     * that includes this report's template and whose status is in values. The first match, or
     * null, is returned.
     */
    private DynamicObject checkCycleTableStatus(DynamicObject record, List<String> values) {
        // The dimensions are re-read from bcm_reportentity by the record id. If that row is
        // missing, null is returned and the caller treats it as no blocking cycle table.
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("bcm_reportentity", "entity,scene,fyear,period,template,currency",
                new QFilter("id", "=", record.getLong("id")).toArray());
        if(dynamicObject == null)
            return null;
        QFilter qFilter = new QFilter("model", "=", this.getModelId());
        qFilter.and("entity", "=", dynamicObject.getLong("entity"));
        qFilter.and("scene", "=", dynamicObject.getLong("scene"));
        qFilter.and("fyear", "=", dynamicObject.getLong("fyear"));
        qFilter.and("period", "=", dynamicObject.getLong("period"));
        qFilter.and("currency", "=", dynamicObject.getLong("currency"));
        qFilter.and("report_entry.template.id", "in", Collections.singletonList(dynamicObject.getLong("template")));
        qFilter.and("cycletabstatus", "in", values);
        return QueryServiceHelper.queryOne("bcm_cycletablereport", "id,cycletable,cycletable.name", qFilter.toArray());
    }


    /**
     * 执行编制完成操作
     *
     * @param itemkey 按钮key
     * @param data 描述data
     */
    protected void actionCompleteReport(String itemkey, Map<String, String> data) {
        Predicate<DynamicObject> p = record -> {
            String warning = null;
            if (record == null) {
                warning = ResManager.loadKDString("报表未保存，请先进行保存。", "AbstractMultiReportPlugin_107", "fi-bcm-formplugin", new Object[0]);
            } else if (!(ReportStatusEnum.UNWEAVE.status().equals(record.getString("reportstatus")) || ReportStatusEnum.WEAVING.status().equals(record.getString("reportstatus")) || ReportStatusEnum.BACK.status().equals(record.getString("reportstatus")))) {
                warning = ResManager.loadKDString("只可对状态为未编制、编制中和打回的报表执行编制完成的操作。", "AbstractMultiReportPlugin_110", "fi-bcm-formplugin", new Object[0]);
            } else if (CheckResultenum.FAIL == this.actionCheckUpChk(false)) {
                warning = ResManager.loadKDString("由于校验检查不通过，不能执行编制完成操作。", "AbstractMultiReportPlugin_111", "fi-bcm-formplugin", new Object[0]);
            } else if (this.checkECSubmitStatus()) {
                warning = ResManager.loadKDString("当前记录在智能合并中的流程状态不是处理中，不能执行编制完成操作。", "AbstractMultiReportPlugin_112", "fi-bcm-formplugin", new Object[0]);
            } else if(this.checkIsExcute()) {
                throw new KDBizException(ResManager.loadKDString("当前报表正在取数执行中，不能执行编制完成操作。", "AbstractMultiReportPlugin_836", "fi-bcm-formplugin",
                        new Object[0]));
            }

            if (StringUtils.isNotEmpty(warning)) {
                String opName = this.getPageCache().get("opName");
                this.writeReportListOpLog(opName, ResultStatusEnum.FAIL.getName());
                this.getView().showTipNotification(warning);
                return false;
            }
            return true;
        };
        executeUpdateStatus(p, ReportStatusEnum.COMPLETE, itemkey, data);
    }

    /**
     * 执行上报操作
     *
     * @param itemkey 按钮key
     * @param data 描述data
     */
    protected void actionCommitReport(String itemkey, Map<String, String> data) {

        DataEntityPropertyCollection properties = getModel().getDataEntityType().getProperties();
        DynamicObject yearDy;
        if(properties.containsKey("bcm_fymembertree")){
            yearDy = (DynamicObject) getModel().getValue("bcm_fymembertree");
        } else {
            Long yearId = (Long) getCommondQFilter().get("bcm_fymembertree").getValue();
            yearDy = BusinessDataServiceHelper.loadSingleFromCache(yearId, "bcm_fymembertree");

        }
        DynamicObject periodDy;
        if(properties.containsKey("bcm_periodmembertree")){
            periodDy = (DynamicObject) getModel().getValue("bcm_periodmembertree");
        } else {
            Long periodId = (Long) getCommondQFilter().get("bcm_periodmembertree").getValue();
            periodDy = BusinessDataServiceHelper.loadSingleFromCache(periodId, "bcm_periodmembertree");

        }
        DynamicObject scenarioDy;
        if(properties.containsKey("bcm_scenemembertree")){
            scenarioDy = (DynamicObject) getModel().getValue("bcm_scenemembertree");
        } else {
            Long scenarioId = (Long) getCommondQFilter().get("bcm_scenemembertree").getValue();
            scenarioDy = BusinessDataServiceHelper.loadSingleFromCache(scenarioId, "bcm_scenemembertree");

        }
        Map<DimTypesEnum, Object> idMap = getCurrentReportCommonParam("id");
        DynamicObject currencyDy = getCurrencyDynaObjByOrgId((Long) idMap.get(DimTypesEnum.ENTITY),
                Long.parseLong(idMap.get(DimTypesEnum.YEAR).toString()), Long.parseLong(idMap.get(DimTypesEnum.PERIOD).toString()));
        Map<DimTypesEnum, Object> numberMap = getCurrentReportCommonParam("number");
        String entityNumber = numberMap.get(DimTypesEnum.ENTITY).toString();
        Long templateId = getTemplateModel().getId();
        String templateNumber = getTemplateModel().getNumber();
        Map<String, Object> temp = getMap(idMap, entityNumber, templateId, templateNumber);
        Predicate<DynamicObject> p = record -> {
            String warning = null;
            if (record == null) {
                warning = ResManager.loadKDString("报表未保存，请先进行保存。","AbstractMultiReportPlugin_107", "fi-bcm-formplugin", new Object[0]);
            } else {
                // Submit has no cycle table check. Only the service-side verification decides.
                warning = ReportServiceHelper.verifySubmitStatus(temp, record.getString("reportstatus"), getModelId(), getModelNumber(),
                        scenarioDy, yearDy, periodDy, currencyDy, null, true, null);
            }
            if (StringUtils.isNotEmpty(warning)) {
                this.getView().showTipNotification(warning);
                String opName = this.getPageCache().get("opName");
                this.writeReportListOpLog(opName, ResultStatusEnum.FAIL.getName());
                return false;
            }
            return true;
        };

        executeUpdateStatus(p, ReportStatusEnum.COMMIT, itemkey, data);


    }

    private Map<String, Object> getMap(Map<DimTypesEnum, Object> idMap, String entityNumber, Long templateId, String templateNumber) {
        Map<String, Object> temp = new HashMap<>(4);
        temp.put("entity.id", idMap.get(DimTypesEnum.ENTITY));
        temp.put("entity.number", entityNumber);
        temp.put("template.id", templateId);
        temp.put("template.number", templateNumber);
        temp.put("template.name", getTemplateModel().getName());
        // The org member is looked up by entity id to read isleaf. A missing member would fail on
        // the next line.
        DynamicObject dynamicObject = QueryMemberDetailsHelper.queryOrgMemberDateById(idMap.get(DimTypesEnum.ENTITY));
        temp.put("entity.isleaf", dynamicObject.getBoolean("isleaf"));
        return temp;
    }

    /**
     * 统一的报表状态修改入口
     * @param verifyOperate 具体操作的前验证
     * @param reportStatusEnum 更新成功的状态
     * @param itemkey 操作的按钮key
     * @param data 描述data
     */
    private void executeUpdateStatus(Predicate<DynamicObject> verifyOperate,
                                     ReportStatusEnum reportStatusEnum, String itemkey, Map<String, String> data) {

        String tasktype = getPageCache().get("tasktype");
        DynamicObject record = getReportRecord(tasktype);

        // The predicate runs before any write. On false it has already shown its own tip and
        // written the fail log, so this method just returns. All four predicates in this class
        // reject a null record.
        if (!verifyOperate.test(record)) {
            return;
        }

        // Status, descriptions and task sync share one transaction. Any Throwable marks it for
        // rollback and is rethrown as a KDBizException carrying only the message, so the local
        // record and tab state below are left untouched.
        try(TXHandle tx = TX.required()){
            try {
                if (record != null) {
                    ReportServiceHelper.updateReportStatus(reportStatusEnum, new Object[] {record.get("id")});
                    // Descriptions are stored only for the commit and back buttons, and only when
                    // data is non-null. Complete and weaving never write them.
                    if ((itemkey.equals("btn_commit") || itemkey.equals("btn_back")) && data != null) {
                        ReportServiceHelper.updateDescription(new Object[] {record.get("id")}, data);
                        ReportServiceHelper.saveDescriptionData(this.getModelId(), new Object[] {record.get("id")}, data, itemkey);
                    }
                }

                // For the BGM application the EB task status is updated. Every other application
                // synchronizes the task status from the record.
                if (ModelUtil.queryApp(this.getView()).appnum.equals(ApplicationTypeEnum.BGM.appnum)) {
                    this.updateEbTaskStatus(record, reportStatusEnum);
                } else {
                    MyTaskStatusHelper.synchronizeTaskStatus(new DynamicObject[] {record}, false);
                }
            } catch (Throwable e){
                tx.markRollback();
                throw new KDBizException(e.getMessage());
            }
        }

        // The in-memory record, tab status and buttons are updated only after the transaction
        // closes without an exception, so the page never shows a status that was rolled back.
        if (record != null) {
            record.set("reportstatus", reportStatusEnum.status());
        }

        this.getCurrentReportTabInfo().setReportListStatus(reportStatusEnum.status());
        this.cacherReportTabManager();
        this.execBtnDisplayStrategy(record);


        String opName = this.getPageCache().get("opName");
        String result = this.getPageCache().get("chkresult");
        // "REMIND" in chkresult means a weak check failed but the operation still went through. A
        // tip and a check log replace the success message and the report-list success log. The key
        // is then removed so the next operation reports normally.
        if (result != null && result.equals("REMIND")) {
            this.getView().showTipNotification(ResManager.loadKDString("存在弱校验不通过，不影响上报。", "AbstractMultiReportPlugin_190", "fi-bcm-formplugin", new Object[0]));
            OperationLogUtil.writeOperationLog(this.getView(), ResManager.loadKDString("勾稽检查", "AbstractMultiReportPlugin_176", "fi-bcm-formplugin", new Object[0]), ResManager.loadKDString("勾稽检查完成", "AbstractMultiReportPlugin_181", "fi-bcm-formplugin", new Object[0]), this.getModelId());
            this.removeCache("chkresult");
        } else {
            this.getView().showSuccessNotification(ResManager.loadKDString("操作成功。", "AbstractMultiReportPlugin_90", "fi-bcm-formplugin", new Object[0]));
            this.writeReportListOpLog(opName, ResultStatusEnum.SUCCESS.getName());
        }
    }


    protected void refreshCell() {
        // Reloads the spread cells, which discards unsaved edits in the grid.
        new ReportDataRefleshService().reflesh(getSpreadModel(), this.getModelNumber(), getOrgRelaMembSupplier(), (IRelaMembSupplier) getPeriodRelaMembSupplier());
    }

    protected void refresh() {
        // With unsaved changes the report is not reloaded directly. Either the edits are reverted
        // or the user is asked to save.
        if (this.isModified()) {
            // When parameter CM012 is on and the period cannot be saved, the cells are reloaded
            // from stored data instead of prompting, since the edits could not be kept.
            if(ConfigServiceHelper.getBoolParam(getModelId(), "CM012") && this.checkPeriodCanNotSave()){
                this.refreshCell();
                this.getView().showTipNotification(ResManager.loadKDString("当前组织数据期间已关闭或未开启，无法进行操作。",
                        "AbstractMultiReportPlugin_52", "fi-bcm-formplugin",
                        new Object[0]));
                return;
            }
            // Under read-only org versioning nothing happens, so the edits stay on screen unsaved.
            if(!isReadOnlyByOrgVersioning()){
                // The answer arrives through the "change_confirm" callback.
                this.showConfirm(ResManager.loadKDString("数据已经发生变化,是否进行保存？",
                        "AbstractMultiReportPlugin_16", "fi-bcm-formplugin", new Object[0]), "change_confirm");
            }
        } else {
            // Business rules run on reload only when the page is not in view mode.
            if(!this.isView()){
                this.execBizRuleWhenOpen();
            }

            this.refreshReport();
            this.changeDataUnitDisplay();
            this.updateClientSpreadValues();
        }
    }
	/**
	 * 数据采集 action：打开进度界面，并在线程池中执行采集
	 */
	private void actionDataCollect() {
		Long templateId = getTemplateId();
		Long orgId = getCurrentOrgInfo().p1;
		String modelnumber = getModelNumber();
		Long modelId = getModelId();
		Map<String, String> mapViewPoint = getMapViewPoint();
		boolean hasdim = getTemplateModel().isSaveByDim();
		getEffectiveSheet();
		SpreadManager sm = getSpreadModel();
		String pageId = getView().getPageId();
		FormShowParameter param = new FormShowParameter();
		param.setFormId("bcm_datacollect_progress");
		param.setCustomParam("ppageId", pageId);
		param.getOpenStyle().setShowType(ShowType.Modal);
		final CloseCallBack closeCallBack = new CloseCallBack(this, "datacollect_callback");
		param.setCloseCallBack(closeCallBack);
		this.getView().showForm(param);
		// Every input is read above on the form thread before showing the progress form. The
		// worker below only receives these captured values plus the page id.
		creatOrgDCContext(templateId,orgId,modelnumber, modelId, mapViewPoint, hasdim, sm);
		DataCollectThread dt = new DataCollectThread<>(templateId,orgId,modelnumber, modelId, mapViewPoint, hasdim, sm, pageId);
		// The collection runs on the pool thread after showForm returns, so this method does not
		// wait for it.
		ThreadPoolService.runFormularCollectThread(() -> dt.run());
	}
	/**
	 * 组装视点：取视点及页面维度成员，缺失的维度用当前报表参数补齐，再转换年度和期间
	 */
	private Map<String, String> getMapViewPoint() {
		 Map<String,String> mapViewPoint=new HashMap<>(16);
		// Page members are written after viewpoint members, so a page member replaces a viewpoint
		// member of the same dimension.
		genTuples(this.getSpreadModel().getFilter().getViewPointDomain(), mapViewPoint);
		genTuples(this.getSpreadModel().getFilter().getPageDomain(), mapViewPoint);
		Map<String, Object> numbers = this.getCurrentReportCommonParam4StringKey("number");
		// Report parameters only fill dimensions that neither domain supplied. Each lookup throws
		// NullPointerException if the report has no value for that dimension.
		if (!mapViewPoint.containsKey(DimTypesEnum.YEAR.getNumber())) {
			mapViewPoint.put(DimTypesEnum.YEAR.getNumber(), numbers.get(DimTypesEnum.YEAR.getNumber()).toString());
		}
		if (!mapViewPoint.containsKey(DimTypesEnum.PERIOD.getNumber())) {
			mapViewPoint.put(DimTypesEnum.PERIOD.getNumber(), numbers.get(DimTypesEnum.PERIOD.getNumber()).toString());
		}
		if (!mapViewPoint.containsKey(DimTypesEnum.ENTITY.getNumber())) {
			mapViewPoint.put(DimTypesEnum.ENTITY.getNumber(), numbers.get(DimTypesEnum.ENTITY.getNumber()).toString());
		}
		if (!mapViewPoint.containsKey(DimTypesEnum.CURRENCY.getNumber())) {
			mapViewPoint.put(DimTypesEnum.CURRENCY.getNumber(), numbers.get(DimTypesEnum.CURRENCY.getNumber()).toString());
		}
		if (!mapViewPoint.containsKey(DimTypesEnum.SCENARIO.getNumber())) {
			mapViewPoint.put(DimTypesEnum.SCENARIO.getNumber(), numbers.get(DimTypesEnum.SCENARIO.getNumber()).toString());
		}
		// Both the report's own year number and the viewpoint's year value are passed in. The
		// converted result then overwrites the year entry.
		Optional<String> specificFy = PeriodUtils.trans2SpecificFy(getModelNumber(),numbers.get(DimTypesEnum.YEAR.getNumber()).toString(), mapViewPoint.get(DimTypesEnum.YEAR.getNumber()));
		Optional<String> trans2SpecificPeriod = PeriodUtils.trans2SpecificPeriod(getModelNumber(),
				numbers.get(DimTypesEnum.PERIOD.getNumber()).toString(), mapViewPoint.get(DimTypesEnum.PERIOD.getNumber()), true);
		// get() throws NoSuchElementException when a conversion yields an empty Optional, so
		// either conversion failing aborts the whole call.
		mapViewPoint.put(DimTypesEnum.YEAR.getNumber(),specificFy.get());
		mapViewPoint.put(DimTypesEnum.PERIOD.getNumber(),trans2SpecificPeriod.get());
		return mapViewPoint;
	}
	/**
	 * 数据采集
	 */
	private OrgDCContext doDataCollect() {
		// Unlike getMapViewPoint, scenario is not filled from report parameters here. It is
		// present only when a domain supplies it.
		Map<String,String> mapViewPoint=new HashMap<>(16);
		genTuples(this.getSpreadModel().getFilter().getViewPointDomain(), mapViewPoint);
		genTuples(this.getSpreadModel().getFilter().getPageDomain(), mapViewPoint);
		Map<String, Object> numbers = this.getCurrentReportCommonParam4StringKey("number");
		if (!mapViewPoint.containsKey(DimTypesEnum.YEAR.getNumber())) {
			mapViewPoint.put(DimTypesEnum.YEAR.getNumber(), numbers.get(DimTypesEnum.YEAR.getNumber()).toString());
		}
		if (!mapViewPoint.containsKey(DimTypesEnum.PERIOD.getNumber())) {
			mapViewPoint.put(DimTypesEnum.PERIOD.getNumber(), numbers.get(DimTypesEnum.PERIOD.getNumber()).toString());
		}
		if (!mapViewPoint.containsKey(DimTypesEnum.ENTITY.getNumber())) {
			mapViewPoint.put(DimTypesEnum.ENTITY.getNumber(), numbers.get(DimTypesEnum.ENTITY.getNumber()).toString());
		}
		if (!mapViewPoint.containsKey(DimTypesEnum.CURRENCY.getNumber())) {
			mapViewPoint.put(DimTypesEnum.CURRENCY.getNumber(), numbers.get(DimTypesEnum.CURRENCY.getNumber()).toString());
		}
		Optional<String> specificFy = PeriodUtils.trans2SpecificFy(getModelNumber(),numbers.get(DimTypesEnum.YEAR.getNumber()).toString(), mapViewPoint.get(DimTypesEnum.YEAR.getNumber()));
		Optional<String> trans2SpecificPeriod = PeriodUtils.trans2SpecificPeriod(getModelNumber(),
				numbers.get(DimTypesEnum.PERIOD.getNumber()).toString(), mapViewPoint.get(DimTypesEnum.PERIOD.getNumber()), true);
		mapViewPoint.put(DimTypesEnum.YEAR.getNumber(),specificFy.get());
		mapViewPoint.put(DimTypesEnum.PERIOD.getNumber(),trans2SpecificPeriod.get());
		OrgDCContext con = kd.fi.bcm.formplugin.util.DataCollectUtil.doCollect(getTemplateId(),
				getCurrentOrgInfo().p1, getModelNumber(), getModelId(), mapViewPoint, getTemplateModel().isSaveByDim(), getSpreadModel());
		return con;
	}
	/**
	 * 将域中各维度成员编码写入视点
	 */
	private static void genTuples(Domain domain, Map<String, String> mapViewPoint) {
		if (domain == null) {
			return;
		}
		// Null members are skipped. A later member of the same dimension overwrites an earlier
		// one.
		for (IDimMember m : domain.getAllMembers()) {
			if (m != null)
				mapViewPoint.put(m.getDimension().getNumber(), m.getNumber());
		}
	}
	/**
	 * 检查当前期间是否不可保存（启用 CM012 且期间数据状态未开启）
	 */
	private boolean checkPeriodCanNotSave() {
		Map<String, Pair<Long, String>> currentReportCommonParam4Pair = getCurrentReportCommonParam4Pair();
		String orgNumber = currentReportCommonParam4Pair.get(SysDimensionEnum.Entity.getNumber()).p2;
		Map<DimTypesEnum, Object> idMap = getCurrentReportCommonParam("id");
		// Unboxing the cast throws NullPointerException if the year, period or scenario id is
		// absent.
		long yearid = (long) idMap.get(DimTypesEnum.YEAR);
		long periodid = (long) idMap.get(DimTypesEnum.PERIOD);
		long scenarioid = (long) idMap.get(DimTypesEnum.SCENARIO);
		boolean isEnable = ConfigServiceHelper.getBoolParam(Long.valueOf(getModelId()), "CM012");
		boolean isOpen = PeriodSettingHelper.checkPeriodStatus(getModelId(), orgNumber, scenarioid, yearid, periodid, "datastatus");
		// Saving is blocked only when CM012 is enabled and the period's data status is not open.
		// With CM012 off, saving is always allowed, even though the status is still queried.
		return isEnable && !isOpen;
	}

    /**
     * Dispatches every confirm box on this page by callback id. The period check runs once up
     * front, and each branch that would save reads it. Every id is compared literal-first except
     * the closeTab prefix test, which calls startsWith on the id, so the id must not be null.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        // 判断当前组织数据期间是否不可保存
        boolean periodCanNotSave = checkPeriodCanNotSave();
        String callBackId = e.getCallBackId();
        if (("change_confirm").equals(callBackId) || ("change_confirm_refresh").equals(callBackId)){
            // Set only after a save is started. The close-page step below then runs only when the
            // user declined to save.
            boolean isClearChangeStatus = false;
            if (e.getResult().equals(MessageBoxResult.Yes)) {
                // Returning here also skips the close-page step, so the page stays open with its
                // edits.
                if (periodCanNotSave) {
                    getView().showTipNotification(ResManager.loadKDString("当前组织数据期间已关闭或未开启，无法进行操作。", "AbstractMultiReportPlugin_52", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                invokeSaveEvent();
                isClearChangeStatus = true;
            } else {
                // The refresh variant reloads the report and drops the unsaved edits. The plain
                // variant goes on with the value switch.
                if ("change_confirm_refresh".equals(callBackId)) {
                    loadReport();
                } else {
                    afterSwitchChangeValue(true);
                }
            }
            // When the page is closing and nothing was saved, clear the changed-cell state first,
            // then close.
            if (isTrueFlagInCache("isClosePageConfirm") && !isClearChangeStatus){
                updateCellValIsNotChangedState();
                getView().close();
            }
        } else if ("beforeChangeMember_confirmSave".equals(callBackId)) {
            if(e.getResult().equals(MessageBoxResult.Yes)){
                if (periodCanNotSave) {
                    getView().showTipNotification(ResManager.loadKDString("当前组织数据期间已关闭或未开启，无法进行操作。",
                            "AbstractMultiReportPlugin_52", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                this.invokeSaveEvent();
            }else{
                cacheTrueOrFalseFlag("isIgnoreChangeSaved", true);
            }
            // Cleared whichever button was pressed: after Yes the save has been invoked, and after
            // No the edits are ignored.
            this.setModified(false);
            // Holds a serialized pair of a field key and a value pair. Yes applies p2.p1 and No
            // applies p2.p2. It is removed afterwards so a later callback does not apply it again.
            String serStr = this.getPageCache().get("f7closeValue");
            if(serStr!=null && !serStr.isEmpty()){//单个报表关闭时取消修改切换成员
                Pair<String, Pair<Long, Long>> old2NewV = (Pair)deSerializedBytes(serStr);
                if(e.getResult().equals(MessageBoxResult.Yes)){
                    this.getModel().setValue(old2NewV.p1, ((Pair)old2NewV.p2).p1);
                }else{
                    this.getModel().setValue(old2NewV.p1, ((Pair)old2NewV.p2).p2);
                }
                this.getPageCache().remove("f7closeValue");
            }
            //切换表内成员
        } else if (callBackId.startsWith("beforeChangeMember_confirmSave_closeTab")) {
            // The id must have the form "prefix,tabKey". Without a comma, index 1 throws. A key
            // that itself contains a comma is cut at that comma.
            String key = callBackId.split(",")[1];
            if (e.getResult().equals(MessageBoxResult.Yes)) {
                if (periodCanNotSave) {
                    getView().showTipNotification(ResManager.loadKDString("当前组织数据期间已关闭或未开启，无法进行操作。",
                            "AbstractMultiReportPlugin_52", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                // Both values are put in the cache before invokeSaveEvent, so they are already
                // present while the save runs.
                this.getPageCache().put("is_confirmsave_closetab", "true");
                this.getPageCache().put("confirmsave_tabkey", key);
                this.invokeSaveEvent();
            } else {
                cacheTrueOrFalseFlag("isIgnoreChangeSaved", true);
                // The modified flag is reset before closeTab(key) runs.
                this.setModified(false);
                closeTab(key);
            }
        } else if ("confirm_allcompletereport".equals(callBackId)) {
            //一键标记已编制（如果存在未编制的报表先自动生成报表再执行标记已编制）确认框回调事件
            List<String> notSaveTabName = SerializationUtils.fromJsonString(this.getPageCache().get("unsaveReportNamesAllCompleteReport"), List.class);
            List<Long> unsavereports = new ArrayList<>();
            //单项目多报表，新增没有生成任务的报表并执行相应操作
            this.SaveNewReport(notSaveTabName, unsavereports, ReportStatusEnum.WEAVING);
            OperationResult operationResult = new OperationResult();
            for (String notsave: notSaveTabName){
                OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
                operateErrorInfo.setLevel(ErrorLevel.Error);
                operateErrorInfo.setMessage(String.format(ResManager.loadKDString("%s :报表未编制，已自动生成报表并执行对应操作。", "AbstractMultiReportPlugin_118", "fi-bcm-formplugin", new Object[0]), notsave));
                operationResult.addErrorInfo(operateErrorInfo);
            }
            // Reports in UNWEAVE, WEAVING or BACK move to COMPLETE.
            allCompleteUpdateStatus(operationResult, new ReportStatusEnum[]{ReportStatusEnum.UNWEAVE, ReportStatusEnum.WEAVING, ReportStatusEnum.BACK}, ReportStatusEnum.COMPLETE);
            setOperationLog(operationResult);
            setReportStausBar(null);
            controlSpreadStyle(null);
        } else if ("confirm_alltaskcompleted".equals(callBackId)) {
            //一键任务完成确认框回调事件
            List<String> notSaveTabName = SerializationUtils.fromJsonString(this.getPageCache().get("unsaveReportNamesTaskCompleted"), List.class);
            String savereports = this.getPageCache().get("saveReportIdsTaskCompleted");
            List<Long> savereportIds = null;
            if (savereports != null){
                savereportIds = SerializationUtils.fromJsonString(savereports, List.class);
            }
            List<Long> unsavereports = new ArrayList<>();
            //单项目多报表，新增没有生成任务的报表并执行相应操作
            this.SaveNewReport(notSaveTabName, unsavereports, ReportStatusEnum.WEAVING);
            OperationResult operationResult = new OperationResult();
            for (String notsave: notSaveTabName){
                OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
                operateErrorInfo.setLevel(ErrorLevel.Error);
                operateErrorInfo.setMessage(String.format(ResManager.loadKDString("%s :报表未编制，已自动生成报表并执行对应操作。", "AbstractMultiReportPlugin_118", "fi-bcm-formplugin", new Object[0]), notsave));
                operationResult.addErrorInfo(operateErrorInfo);
            }
            // Unlike the branch above, UNWEAVE is not accepted and COMPLETE is.
            allCompleteUpdateStatus(operationResult, new ReportStatusEnum[]{ReportStatusEnum.WEAVING, ReportStatusEnum.BACK, ReportStatusEnum.COMPLETE}, ReportStatusEnum.COMPLETE);
            if (savereportIds != null){
                // Merges the ids saved earlier with those just generated, so both sets are marked
                // complete together.
                unsavereports.addAll(savereportIds);
            }
            //除自动生成报表的提示外没有其他错误信息
            if (operationResult.getAllErrorOrValidateInfo().size() == notSaveTabName.size()) {
                // Joins or starts a transaction. The nested try/finally closes it on every path. A
                // failure on close is attached as suppressed to the first error instead of
                // replacing it.
                TXHandle tx = TX.required();
                Throwable txError = null;
                try {
                    try {
                        MyTaskStatusHelper.completeOrUndo4Report("itemmark", unsavereports.toArray(new Long[unsavereports.size()]), false);
                    } catch (Throwable ex) {
                        // Marked for rollback before rethrowing, so closing the handle does not
                        // commit. Only the message is carried into the KDBizException.
                        tx.markRollback();
                        throw new KDBizException(ex.getMessage());
                    }
                } catch (Throwable thrown) {
                    txError = thrown;
                    throw thrown;
                } finally {
                    if (tx != null) {
                        if (txError != null) {
                            try {
                                tx.close();
                            } catch (Throwable closeError) {
                                txError.addSuppressed(closeError);
                            }
                        } else {
                            tx.close();
                        }
                    }

                }
                // Reached only when completion did not throw.
                deleteAndNotRefreshTree();
                updatetaskButton("btn_alltaskcompleted");
                initBtnState();

                // Success logs are written only for the ids saved earlier, not for the generated
                // ones.
                if (CollectionUtils.isNotEmpty(savereportIds)) {
                    for (Long key: savereportIds){
                        super.writeSuccessLogWithEntityNumber("bcm_taskstatus", ResManager.loadKDString("任务完成", "AbstractMultiReportPlugin_104", "fi-bcm-formplugin", new Object[0]), String.valueOf(key));
                    }
                }
            }
        } else if ("dataCollect_comfirm".equals(callBackId) && MessageBoxResult.Yes.equals(e.getResult())) {
            actionDataCollect();
        } else if ((("datacollectlog")).equals(callBackId) && MessageBoxResult.CUSTOM.equals(e.getResult())
                && (("clickthis")).equals(e.getCustomVaule())) {
            String pageId;
            IFormView formView;
            IFormView mainPageView = this.getView().getMainView();
            // The page id is derived from the main view's page id, so each main view has at most
            // one log page. If that page is open it is reused.
            pageId = ("datacollectlog") + mainPageView.getPageId();
            formView = mainPageView.getView(pageId);

            if (formView != null) {
                formView.activate();
                formView.getFormShowParameter().setCustomParam("KEY_MODEL_ID", String.valueOf(this.getModelId()));
                formView.getFormShowParameter().setCustomParam(DimTypesEnum.YEAR.getNumber(), this.getCurrentReportCommonParam("id").get(DimTypesEnum.YEAR));
                formView.getFormShowParameter().setCustomParam(DimTypesEnum.PERIOD.getNumber(), this.getCurrentReportCommonParam("id").get(DimTypesEnum.PERIOD));
                formView.getFormShowParameter().setCustomParam(DimTypesEnum.SCENARIO.getNumber(), this.getCurrentReportCommonParam("id").get(DimTypesEnum.SCENARIO));
                IDataModel imodel = formView.getModel();
                // The model is rebuilt between beginInit and endInit, after the custom params are
                // replaced.
                imodel.beginInit();
                imodel.createNewData();
                formView.updateView();
                imodel.endInit();
                // Pushes the other view's pending actions to the client through this view.
                this.getView().sendFormAction(formView);
            } else {
                ListShowParameter parameter = new ListShowParameter();
                parameter.setCustomParam("KEY_MODEL_ID", String.valueOf(this.getModelId()));
                parameter.setCustomParam(DimTypesEnum.SCENARIO.getNumber(), this.getCurrentReportCommonParam("id").get(DimTypesEnum.SCENARIO));
                parameter.setCustomParam(DimTypesEnum.YEAR.getNumber(), this.getCurrentReportCommonParam("id").get(DimTypesEnum.YEAR));
                parameter.setCustomParam(DimTypesEnum.PERIOD.getNumber(), this.getCurrentReportCommonParam("id").get(DimTypesEnum.PERIOD));
                parameter.setBillFormId("bcm_datacollectlog");
                parameter.setPageId(pageId);
                parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                parameter.getOpenStyle().setTargetKey("_submaintab_");
                parameter.setStatus(OperationStatus.EDIT);
                parameter.setCaption(ResManager.loadKDString("执行日志列表", "DataCollectLogPlugin_0", "fi-bcm-formplugin", new Object[0]));
                IFormView appPageView = this.getView().getParentView();
                appPageView.showForm(parameter);
                this.getView().sendFormAction(appPageView);
            }
        } else if (("datacollect_redirect").equals(callBackId) && MessageBoxResult.CUSTOM.equals(e.getResult())
                && (("clickthis")).equals(e.getCustomVaule())) {
            // Unlike the log branch, there is no check for an already open page with this id.
            String pageId;
            IFormView mainPageView = this.getView().getMainView();
            pageId = ("datacollect_redirect") + mainPageView.getPageId();
            FormShowParameter parameter = new FormShowParameter();
            parameter.setCustomParam("KEY_MODEL_ID", String.valueOf(this.getModelId()));
            parameter.setCustomParam(DimTypesEnum.SCENARIO.getNumber(), this.getCurrentReportCommonParam("id").get(DimTypesEnum.SCENARIO));
            parameter.setCustomParam(DimTypesEnum.YEAR.getNumber(), this.getCurrentReportCommonParam("id").get(DimTypesEnum.YEAR));
            parameter.setCustomParam(DimTypesEnum.PERIOD.getNumber(), this.getCurrentReportCommonParam("id").get(DimTypesEnum.PERIOD));
            parameter.setFormId("bcm_datacollection");
            parameter.setPageId(pageId);
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            parameter.getOpenStyle().setTargetKey("_submaintab_");
            parameter.setStatus(OperationStatus.EDIT);
            IFormView appPageView = this.getView().getParentView();
            appPageView.showForm(parameter);
            this.getView().sendFormAction(appPageView);
        } else if ((("allClean")).equals(callBackId) && MessageBoxResult.Yes.equals(e.getResult())) {
            callBackAllClean();
        }
        else if("before_convert_change_confirm".equals(callBackId)){
            if (MessageBoxResult.Yes.equals(e.getResult())) {
                if (periodCanNotSave) {
                    getView().showTipNotification(ResManager.loadKDString("当前组织数据期间已关闭或未开启，无法进行操作。",
                            "AbstractMultiReportPlugin_52", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                // The flag is cached before the save. Choosing No runs the conversion without
                // saving.
                cacheTrueOrFalseFlag("before_convert_change_confirm", true);
                invokeSaveEvent();
            } else {
                doConvert();
            }
        } else if("clear_member".equals(callBackId)) {
            // 清除成员无需处理
        }
        else if ("datacollect_callback".equals(callBackId)) {
            if(MessageBoxResult.Yes.equals(e.getResult())){
                OrgDCContext msg = doDataCollect();
                // A null context is reported as a fetch timeout, and nothing else runs.
                if (msg == null) {
                    getView().showTipNotification(ResManager.loadKDString("取数超时", "AbstractMultiReportPlugin_119", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                // 视图保存方式是"按维度保存"
                if(getTemplateModel().isSaveByDim()){
                    execBizRule();
                    refreshReport();
                }
                updateClientSpreadValues();
                ReportStyleHandle reportStyleHandle = new ReportStyleHandle(this);
                reportStyleHandle.statusControl(false);
                // The text is passed as "success!fail", for example "5!1".
                showCalculateTips(msg.getSuccessacctSum() +"!"+msg.getFailacctSum());
                setRefreshListFlag();
                invokeSaveSpreadJsonAfterCalculate();
            }
        }
        else if("forceReleaseMutex".equals(callBackId)){
            String mutexCacheKey = this.getMutexKey();
            // If the release fails, nothing changes and no tip is shown. On success this page
            // takes the mutex for itself.
            boolean success = getAppCacheMutexRequestService().releaseMutexLock(mutexCacheKey, false);
            if(success){
                lockToolbar(true);
                lockSheet(false);
                getAppCacheMutexRequestService().requestMutex(mutexCacheKey);
                setLocalMutexKey(mutexCacheKey);
                getView().showTipNotification(ResManager.loadKDString("已成功强制解锁。", "AbstractMultiReportPlugin_120", "fi-bcm-formplugin", new Object[0]));
            }
        } else if ("shortcutchgcallback".equals(callBackId)) {
            // The value is ";"-separated, and its first element is passed as the scheme argument.
            // A missing cache entry throws at split.
            String values = getPageCache().get("shortcutchangevalue");
            String[] value = values.split(";");
            // After Yes the cached value is kept, because only the No path removes it.
            if(MessageBoxResult.Yes.equals(e.getResult())){
                this.invokeSaveEvent();
            }else {
                //试算平衡及快捷菜单页面切换成员
                loadReportDataSelectScheme(value[0], true);
                this.setModified(false);
                this.getPageCache().remove("shortcutchangevalue");
            }
        } else if ("defaultMember_deleted".equals(callBackId)) {
            // 默认视图已被删除成员框回调..
            getView().close();
        }

    }
	/**
     * 清空
     */
    protected void callBackAllClean()   {

        String orgNumber = (String) getCurrentReportCommonParam("number").get(DimTypesEnum.ENTITY);
        String orgName = (String) getCurrentReportCommonParam("name").get(DimTypesEnum.ENTITY);
        String yearName = null;
        String periodName = null;
        String templateNumber = (String) getTemplateModel().get("number");
        String templateName = (String) getTemplateModel().get("name");

        //名称为多语言时按当前语言取值
        try {
          // A name can be a plain String or a multi-language map. The cast throws for a map, and
          // the catch picks the zh_CN or zh_TW entry for those UI languages and en_US for any
          // other.
          yearName = (String) getCurrentReportCommonParam("name").get(DimTypesEnum.YEAR);
        } catch (Throwable e) {
            Map yearMap = (Map)getCurrentReportCommonParam("name").get(DimTypesEnum.YEAR);
            yearName = Lang.get().equals(Lang.zh_CN)?yearMap.get("zh_CN").toString():Lang.get().equals(Lang.zh_TW)?yearMap.get("zh_TW").toString():yearMap.get("en_US").toString();
        }
        try { periodName = (String) getCurrentReportCommonParam("name").get(DimTypesEnum.PERIOD); } catch (Throwable e) {
            Map periodMap = (Map)getCurrentReportCommonParam("name").get(DimTypesEnum.PERIOD);
            periodName = Lang.get().equals(Lang.zh_CN)?periodMap.get("zh_CN").toString():Lang.get().equals(Lang.zh_TW)?periodMap.get("zh_TW").toString():periodMap.get("en_US").toString();
        }

        // Float areas are cleared only when the page cache has no "isTop" entry. Otherwise only
        // the fixed cells, report record and extension data below are cleared.
        if (getPageCache().get("isTop")== null) {
        // Query once for the whole view. Each base point then takes its own rows from this map by
        // its original dynamic range.
        Map<String, MDResultSet> setmap = FloatDataProvider.queryMDResultSetMapByPageAndView(getSpreadModel(), getModelId(),
                FloatLogicImpl.isDirectHoriz(getPageCache()), getOrgRelaMembSupplier(), getPeriodRelaMembSupplier());

        // Position infos and base points are walked in FloatLogicImpl's sorted order for the sheet
        // direction, so saves run in a stable order.
        for (PositionInfo ps : FloatLogicImpl.sortPositionInfo(getSpreadModel().getAreaManager().getPostionInfoSet(),
                FloatLogicImpl.isDirectHoriz(getPageCache()))) {

            if (ps.getBasePoints() == null || ps.getBasePoints().isEmpty()) {
                continue;
            }

            for (BasePointInfo basePoint : FloatLogicImpl.sortBasePoint(ps.getBasePoints())) {

                if (basePoint.getTopSettingOrder().isEmpty())
                    continue;

                // Only top settings with a "top" value above 0 count. A non-numeric "top" throws
                // NumberFormatException out of the clear.
                List<Map<String, Object>> topSettingOrder = basePoint.getTopSettingOrder().stream()
                        .filter(t -> t.containsKey("top") && Integer.parseInt(t.get("top").toString()) > 0)
                        .collect(Collectors.toList());

                if (topSettingOrder.isEmpty())
                    continue;
                List<Row> rows = FloatDataProvider.getResultRowByArea(setmap, basePoint.getOriginalDynaRange());
                Map<Integer, List<IDimMember>> fixedDimensions = basePoint.getFixMemberPosition();
                List<String> floatnumbers = new ArrayList<>(10);
                for (BasePointInnerLineInfo info : basePoint.getBasePointInnerLineInfo()) {
                    floatnumbers.add(info.getDimension().getNumber());
                }
                // One transaction per base point. On failure it is marked for rollback and
                // rethrown with org, year, period and template in the message, so later base
                // points are not processed.
                try (TXHandle tx = TX.required()) {
                    try {
                        VerifyResult vr = MDDataHandleService.saveDimensionData(getSpreadModel(), rows,
                                floatnumbers, fixedDimensions, getModelNumber(), getOrgRelaMembSupplier());
                        if (vr != null && !vr.isEmpty()) {
                            getView().showErrorNotification(vr.toString());
                        }

                    } catch (Throwable e) {
                        tx.markRollback();
                        throw new KDBizException(String.format(
                                ResManager.loadKDString("%1$s %2$s %3$s %4$s %5$s %6$s,清除失败！%7$s", "AbstractMultiReportPlugin_122", "fi-bcm-formplugin", new Object[0]),
                                orgNumber, orgName, yearName, periodName, templateNumber, templateName, e));
                    }
                }
            }
        }
        }


        // Empty every data cell that has no "p" or "r" user object. Cells that carry either one
        // keep their value.
        getEffectiveSheet().iteratorCells(cell -> {
            if (cell.isMdDataDomain()
                    && cell.getUserObject("p") == null
                    && cell.getUserObject("r") == null) {
                cell.setValue(null);
            }
        });

        // Deleting the report record, clearing extension data and saving the emptied cells share
        // one transaction. Any failure rolls all three back and aborts the clear.
        try (TXHandle tx = TX.required()) {
            try {
                DynamicObject report = queryReportRecord(commonFilterMap(),"id");
                if (report != null) {
                    // Subclass hook, called before the record is deleted.
                    beforeDelReport(report);
                    String msg = ReportRecordHelper.delReportRecord(report.getLong("id"));
                    //记录清除日志
                    writeLog(ResManager.loadKDString("删除", "AbstractMultiReportPlugin_121", "fi-bcm-formplugin", new Object[0]), msg);
                }

                ExtDataHandleService service = new ExtDataHandleService();
                service.clearExtData(getSpreadModel(), MemberReader.findModelSNumberById(getModelId()), getOrgRelaMembSupplier());
                // A disabled extension data model only produces a tip. The clear itself goes on.
                if (!service.getMessage().isEmpty()) {
                    String logs = String.format(ResManager.loadKDString("%1$s拓展数据区域所引用的%2$s拓展数据模型已被禁用，不能进行数据修改操作。",
                            "AbstractMultiReportPlugin_823", "fi-bcm-formplugin", new Object[0]),
                            String.join("、", service.getMessage().keySet()), String.join("、", service.getMessage().values()));
                    getView().showTipNotification(logs);
                }

                // Extension areas that can only be cleared on a lower single company are listed in
                // a tip, not treated as an error.
                if (!service.getMergeMessage().isEmpty()) {
                    String logs = String.format(ResManager.loadKDString("%s拓展数据区域的数据只能在下级单体公司上清除。",
                            "AbstractMultiReportPlugin_824", "fi-bcm-formplugin", new Object[0]),
                            String.join("、", service.getMergeMessage()));
                    getView().showTipNotification(logs);
                }

                VerifyResult vr = MDDataHandleService.save(getSpreadModel(), getModelNumber(), getOrgRelaMembSupplier(), getOrgTranECSupplier());
                if (vr != null && !vr.isEmpty()) {
                    getView().showErrorNotification(vr.toString());
                }
            } catch (Throwable e) {
                tx.markRollback();
                throw new KDBizException(String.format(
                        ResManager.loadKDString("%1$s %2$s %3$s %4$s %5$s %6$s,清除失败！%7$s", "AbstractMultiReportPlugin_122", "fi-bcm-formplugin", new Object[0]),
                        orgNumber, orgName, yearName, periodName, templateNumber, templateName, e));
            }
        }

        // inAllClean stays true while the business rules run and the sheet reloads. It is reset
        // only after those steps.
        inAllClean = true;
        boolean isRemoveDif = false;
        if (!isView()) {
            String process = SpreadMemUtil.getMemFromFilter(getSpreadModel(), DimTypesEnum.PROCESS.getNumber());
            // Exchange differences are removed only outside view mode, and only when the filter's
            // process member is IRpt or CS.
            if (StringUtils.isNotEmpty(process) && ("IRpt".equals(process) || "CS".equals(process)))
                isRemoveDif = true;
        }
        if (isRemoveDif) {
            // 清除汇兑差额
            saveCvtData2Null();
        }

        //业务规则的执行
        execBizRuleWhenAllClean(isRemoveDif);
        //统计行规则
        execAggRule2ATTotal();

        // The page view filter must be saved before loadSpread rebuilds the sheet, so the user's
        // view is kept.
        rememberPageViewDimFilter();
        loadSpread();
        setRefreshListFlag();
        // The report record was deleted, so the tab's list id and modifier go back to 0 and its
        // modify time to null.
        getCurrentReportTabInfo().setReportListModifier(0L);
        getCurrentReportTabInfo().setReportListModifytime(null);
        getCurrentReportTabInfo().setReportListId(0L);
        cacherReportTabManager();

        inAllClean = false;
        getView().showSuccessNotification(ResManager.loadKDString("清除成功！", "AbstractMultiReportPlugin_123", "fi-bcm-formplugin", new Object[0]));
        writeLog(ResManager.loadKDString("整表清除", "AbstractMultiReportPlugin_124", "fi-bcm-formplugin", new Object[0])
                , String.format(ResManager.loadKDString("%1$s %2$s %3$s %4$s %5$s %6$s,整表清除成功", "AbstractMultiReportPlugin_125", "fi-bcm-formplugin", new Object[0]),
                orgNumber, orgName, yearName, periodName, templateNumber, templateName));
    }

    protected void beforeDelReport(DynamicObject report){

    }

    protected void execAggRule2ATTotal() {
        //do nothing
    }

    protected void saveCvtData2Null() {
    }

    /**
     * isClear true: empty every cached clear cell at its stored delrow/delcol position and push
     * the blanks to the client. isClear false: drop the clear cache and send the cells' own values
     * back to the client.
     */
    private void dealClearFloatMem(boolean isClear) {
       FloatLogicImpl.getClearData(getPageCache());
       List<Cell>cells = FloatLogicImpl.getClearCell(getPageCache());
       if(isClear) {

         List<Map<String, Object>> cellValues = new ArrayList<>();

           cells.forEach(c->{
               // Move the cached cell to its stored delete position before the sheet lookup.
               // Otherwise the wrong cell would be emptied.
               c.setRowAndCol(Integer.parseInt(c.getUserObject("delrow").toString()),Integer.parseInt(c.getUserObject("delcol").toString()) );
               Cell cell = getEffectiveSheet().getCell(c.getRow(),c.getCol());
               cell.setValue(null);
               BasePointInfo baseinfo = TemplateFloatUtil
                       .getBasePointInfoByRowAndCol(spread, cell.getRow(), cell.getCol());
               PositionInfo ps = TemplateFloatUtil
                       .getPositionInfobyMemberCell(spread, cell.getRow(), cell.getCol());

               // The cells to blank on the client depend on the area's direction, so baseinfo and
               // ps must both resolve for this cell.
               cellValues.addAll(collectNeedToClearCell(baseinfo.isDirectHoriz(), ps, c.getRow(),c.getCol()));
               cell.clearMembersOfUserObject();
               TemplateFloatUtil
               .setMsgBack2Cell(getModelId(), getSpreadModel(), cell.getRow(), cell.getCol());
           });
           SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), "report",
                   Lists.newArrayList(cellValues));

           cacheSpreadModel();
       }else {
           FloatLogicImpl.removeClearDatacache(getPageCache());
          List<Map<String, Object>> cellValues = new ArrayList<>();
          cells.forEach(c->{
              cellValues.add(packedUpdateCellMap(Integer.parseInt(c.getUserObject("delrow").toString()), Integer.parseInt(c.getUserObject("delcol").toString()), c.getValue()));
          });
          invokeSpreadUpdateValueMethod(cellValues);
       }
    }

    /**
     * Returns true when a data collection record for the same model, scenario, year, period, base
     * org and template is executing or ready.
     */
    private boolean checkIsExcute() {

        Long templateId = getTemplateId();
        Long orgId = getCurrentOrgInfo().p1;
        String modelnumber = getModelNumber();
        Long modelId = getModelId();
        Map<String, String> mapViewPoint = getMapViewPoint();
        boolean hasdim = getTemplateModel().isSaveByDim();
        SpreadManager sm = getSpreadModel();
        QFBuilder qfBuilder = new QFBuilder();
        OrgDCContext _ctx = creatOrgDCContext(templateId,orgId,modelnumber,modelId,mapViewPoint,hasdim,sm);
        qfBuilder.add("model", "=", _ctx.getModelId());
        qfBuilder.add("scenario", "=", _ctx.getScenarioId());
        qfBuilder.add("fy", "=", _ctx.getFyId());
        qfBuilder.add("period", "=", _ctx.getPeriodId());
        // The base entity member id is matched, not the current org id.
        qfBuilder.add("org", "=", _ctx.getBaseOrgId());
        qfBuilder.add("template.id", "=", getTemplateId());
        qfBuilder.add("collectstatus", "in", Arrays.asList(DataCollectRecordEnum.EXCUTING.index, DataCollectRecordEnum.READY.index));
        return QueryServiceHelper.exists("bcm_datacollect", qfBuilder.toArray());
    }

    /**
     * Scenario, year and period are looked up from the view point by number. Each must resolve, or
     * the getId call on it fails.
     */
    private OrgDCContext creatOrgDCContext(Long templateId, Long orgId, String modelnumber, Long modelId,
                                           Map<String, String> mapViewPoint, boolean hasdim, SpreadManager sm) {
        IDNumberTreeNode scenario = MemberReader.findScenaMemberByNum(modelnumber,
                mapViewPoint.get(DimTypesEnum.SCENARIO.getNumber()));
        IDNumberTreeNode fy = MemberReader.findFyMemberByNum(modelnumber, mapViewPoint.get(DimTypesEnum.YEAR.getNumber()));
        IDNumberTreeNode period = MemberReader.findPeriodMemberByNum(modelnumber,
                mapViewPoint.get(DimTypesEnum.PERIOD.getNumber()));
        IDNumberTreeNode org = MemberReader.findEntityMemberById(modelnumber, orgId);

        OrgDCContext _ctx = new OrgDCContext(SimpleItem.newOne(modelId, modelnumber),
                SimpleItem.newOne(scenario.getId(), scenario.getNumber()),
                SimpleItem.newOne(fy.getId(), fy.getNumber()), SimpleItem.newOne(period.getId(), period.getNumber()),
                SimpleItem.newOne(org.getId(), org.getNumber()));
        _ctx.setBaseOrgId(TreeStructureServiceHelper.getEntityBaseMemberId(orgId));
        _ctx.setHasDim(hasdim);
        _ctx.setSpreadManager(sm);
        Map<Long, Map<String, String>> comMemMaps = new HashMap<>(16);
        comMemMaps.put(templateId, mapViewPoint);
        _ctx.setComMemMaps(comMemMaps);
        // The context covers only this one template and its view point.
        _ctx.setAllExcuteTempIds(Collections.singletonList(templateId));
        return _ctx;
    }
    /**
     * 加载spread
     */
    private void loadSpread() {
        // Order of sources: an org-specific template first. Otherwise, for save-by-dim templates,
        // a rebuild from collected formulas. The main template is the fallback for any part still
        // unset.
        template = getCurrentTabModel().getTemplateModel();
        spread = null;
        String json = null;
        List<Cell> cells = new ArrayList<>(16);
        //是否按组织分模板
        DynamicObject orgTmp = MyTemplateUtil.getOwnOrgTemplate(template, getCurrentOrgInfo().p1);
        if (orgTmp != null) {
            //判断数据是否为空
            if (StringUtils.isEmpty( orgTmp.getString("data"))) {
                //为空取主模板数据进去，走执行公式的逻辑
                SpreadManager sm = JsonSerializerUtil.toSpreadManager(template.getRptData());
                cells = SpecialCalLogic.replaceFormulaFromCell(sm,  template.getModelId(), template.getId(), getCurrentOrgInfo().p1,true);
                json = TempFormulaUtil.dealSpreadJson(cells, sm.getBook().getSheet(0).getSheetName(), template.getRptSpreadJson());
                spread = sm;
            } else {
                //不为空直接取个性化模板数据
                json = orgTmp.getString("spreadjson");
                spread = JsonSerializerUtil.toSpreadManager(orgTmp.getString("data"));
            }
            // Runs for both org-template branches, after spread is set.
            json=TempFormulaUtil.removeAccFormula(spread, json);
        } else {
            if (template.isSaveByDim()) {
                SpreadManager sm = JsonSerializerUtil.toSpreadManager(template.getRptData());
                if (ConfigServiceHelper.getBoolParam(modelId, "isSupportNewMytemplate")) {
                    //处理公式
                    cells = SpecialCalLogic.replaceFormulaFromCell(sm, template.getModelId(), template.getId(), getCurrentOrgInfo().p1, true);
                    json = TempFormulaUtil.dealSpreadJson(cells, sm.getBook().getSheet(0).getSheetName(), template.getRptSpreadJson());
                }
                // 收集模板公式，有则据此重建表样
                Table table = TempFormulaUtil.collectFormulas(template, sm, getCurrentOrgInfo().p1);
                // With no collected formulas, spread stays null and the fallback below loads the
                // main template data.
                if (table != null) {
                    Map<String, String> managerAndSpreadJson = TempFormulaUtil.dealSpreadManagerAndSpreadJson(table, sm, template.getRptSpreadJson());
                    json = managerAndSpreadJson.get("spreadjson");
                    spread = JsonSerializerUtil.toSpreadManager(managerAndSpreadJson.get("data"));
                }
            }
        }
        if (spread == null) {
            spread = JsonSerializerUtil.toSpreadManager(template.getRptData());
            if (ConfigServiceHelper.getBoolParam(modelId, "isSupportNewMytemplate"))
                //处理公式
                cells = SpecialCalLogic.replaceFormulaFromCell(spread,  template.getModelId(), template.getId(), getCurrentOrgInfo().p1,true);
        }
        // An empty json falls back to the main template's spread json. When the config flag is
        // set, the formula cells collected above are applied to it.
        if (StringUtils.isEmpty(json)) {
            json = template.getRptSpreadJson();
            if (ConfigServiceHelper.getBoolParam(modelId, "isSupportNewMytemplate"))
                json = TempFormulaUtil.dealSpreadJson(cells, spread.getBook().getSheet(0).getSheetName(), json);
        }
        initSpreadFilter(spread);
        cacheSpreadModel(spread);   //公式替换后再缓存
        cacheTemplateModel(template);
        getCurrentTabModel().setSpreadJson(json, spread);
        cacheCurrentTabModel();
        // loadReport runs last, after the spread, template and tab model are cached.
        loadReport();
    }

    /**
     * 更新数据
     */
    protected void actionRefresh() {
        // Refresh the server-side report first, then push its values to the client.
        refreshReport();
        updateClientSpreadValues();
    }
    /**
     * 清除后，保存报表表样
     *
     * @param spreadJson 表样json
     */
    public void actionSaveAfterClear(String spreadJson) {
        try {
            //此刻清除了拓展数据，设置单元格的数据为未更新状态，保证保存报表数据的时候将清除的数据给清除
            updateCellValIsNotChangedState();
            // Null second argument; the cleared spread json is the only data passed.
            this.saveReportRecord(spreadJson, null);
            getCurrentTabModel().setSpreadJson(spreadJson, getSpreadModel());
            cacheCurrentTabModel();
        } catch (Exception e) {
            throw new KDBizException(String.format(ResManager.loadKDString("清除后表样保存失败！%s", "AbstractMultiReportPlugin_126", "fi-bcm-formplugin", new Object[0]), e));
        }
        getView().showSuccessNotification(ResManager.loadKDString("清除成功", "AbstractMultiReportPlugin_127", "fi-bcm-formplugin", new Object[0]));
    }



    /**
     * 拆分数据处理，保存报表数据
     */
    public boolean saveData(String action, DynamicObject record) {
        String message = "";
        // 开启事务
        try (TXHandle tx = TX.required()) {
            try {
                // 按维度保存收起表格
                if (getTemplateModel().isSaveByDim()) {
                    getEffectiveSheet().shrinkSheetModel(false);
                }
                // 获取表格展示数据模型:SpreadModel
                SpreadManager sm = getSpreadModel();
                VerifyResult vr = null;
                // When the viewpoint range applies to the entity tree, members come from the
                // viewpoint supplier instead of the ordinary one.
                boolean isInner = TemplateRangeService.handleViewPointRange("bcm_entitymembertree", getTemplateModel());
                if (isInner) {

                    OrgRelaMembSupplier s = getViewpointOrgRelaMembSupplier();
                    vr = MDDataHandleService.save(sm, this.getModelNumber(), (IRelaMembSupplier) s, getOrgTranECSupplier());
                } else {
                    vr = MDDataHandleService.save(sm, this.getModelNumber(), getOrgRelaMembSupplier(), getOrgTranECSupplier());
                }
                // Verification messages are only shown as a tip. The save still continues and can
                // succeed.
                if (null != vr && !vr.isEmpty()) {
                    this.getView().showTipNotification(vr.toString());
                }
                EDFormulaUtil.calExtFormula(getModelNumber(), this.getSpreadModel());
                ExtDataHandleService service = new ExtDataHandleService();
                // The page cache holds the extended-data ids to delete as a JSON list. The entry
                // is removed only after a successful save, so after a rollback it is kept for the
                // next save.
                String str = getPageCache().get("delExts");
                if (!StringUtils.isEmpty(str)) {
                    service.setDelExtIds(SerializationUtils.fromJsonString(str, List.class));
                }
                service.saveExtData(sm, MemberReader.findModelSNumberById(this.getModelId()), getOrgRelaMembSupplier());
                getPageCache().remove("delExts");
                // Disabled extended models produce a warning message, but the rest of the save
                // still commits and the method returns true.
                if (!service.getMessage().isEmpty()) {
                    message = String.format(ResManager.loadKDString("%1$s\u62d3\u5c55\u6570\u636e\u533a\u57df\u6240\u5f15\u7528\u7684%2$s\u62d3\u5c55\u6570\u636e\u6a21\u578b\u5df2\u88ab\u7981\u7528\uff0c\u4e0d\u80fd\u8fdb\u884c\u6570\u636e\u4fee\u6539\u64cd\u4f5c\uff0c\u5176\u4ed6\u533a\u57df\u5185\u5bb9\u4fdd\u5b58\u6210\u529f\u3002", "AbstractMultiReportPlugin_830", "fi-bcm-formplugin", new Object[0]),
                            String.join("\u3001", service.getMessage().keySet()), String.join("\u3001", service.getMessage().values()));
                }
                updateCellValIsNotChangedState();
            } catch (KDBizException e) {
                tx.markRollback();
                this.getView().showTipNotification(e.getMessage());
                return false;
            } catch (Exception e) {
                tx.markRollback();
                throw e;
            }

        }
        // The log is written only after the transaction closes without a business exception.
        Map<DimTypesEnum, Object> numberMap = getCurrentReportCommonParam("number");
        String orgNumber = (String) numberMap.get(DimTypesEnum.ENTITY);
        writeLog(action, String.format(ResManager.loadKDString("%1$s %2$s %3$s\u62a5\u8868%4$s\u6210\u529f", "AbstractMultiReportPlugin_129", "fi-bcm-formplugin", new Object[0]), orgNumber, getTemplateModel().getNumber(), getTemplateModel().getName(), action));

        if (!StringUtils.isEmpty(message)) {
            this.getView().showTipNotification(message);
        } else if (getPageCache().get("afsa_cmp") == null) {
            this.getView().showSuccessNotification(String.format(ResManager.loadKDString("%s\u6210\u529f\u3002", "AbstractMultiReportPlugin_131", "fi-bcm-formplugin", new Object[0]), action));
        }
        return true;
    }


    /**
     * 判断当前报表的过滤维度中是否同时包含流程维和审计维，
     * 且流程、审计维成员与当前报表表单是否匹配
     *
     * @return 键值对：第一个值表示流程维和审计维是否均存在；第二个值表示成员与表单是否匹配
     */
    private Pair<Boolean, Boolean> checkAllClean() {
        SpreadManager spreadModel = this.getSpreadModel();
        Map<String, String> dimNumbers = CellDataTypeUtil.getSpreadModelAllFilterDimNumbers(spreadModel);
        // 默认情况下，流程维和审计维不都存在
        boolean dimInPageOrView = false;
        // 默认情况下，流程维和审计维度报表模板类型不匹配
        boolean bPmemberRight = false, aTmemberRight = false;
        String process = dimNumbers.get("Process");
        String auditTrail = dimNumbers.get("AuditTrail");
        // If either dimension is missing from the filters, both values stay false.
        if (process != null && auditTrail != null) {
            // 流程维和审计维均存在时才判断报表模板类型是否匹配
            dimInPageOrView = true;
            String formID = getView().getEntityId();
            boolean isCslReport = "bcm_cslreportprocess".equals(formID);
            boolean isCWPReport = "bcm_cwpportproces".equals(formID);
            // 判断维度匹配是否正确
            if ("EntityInput".equals(auditTrail) && isCslReport) {
                aTmemberRight = true;
                if ("IRpt".equals(process)
                        || "CSTE".equals(process)
                        || "EIRpt".equals(process)) {
                    bPmemberRight = true;
                }
            } else if ("CWP".equals(auditTrail) && isCWPReport) {
                aTmemberRight = true;
                if ("IRpt".equals(process)
                        || "ERAdj".equals(process)
                        || "CSTE".equals(process)
                        || "CS".equals(process)
                        || "EIRpt".equals(process)) {
                    bPmemberRight = true;
                }
            }
            // This is a separate if, not part of the else-if chain. The CWP audit trail on the
            // consolidated-report form accepts only the ERAdj and RAdj processes.
            if ("CWP".equals(auditTrail) && isCslReport) {
                aTmemberRight = true;
                if ("ERAdj".equals(process)
                        || "RAdj".equals(process)) {
                    bPmemberRight = true;
                }
            }
        }
        // The second value is true only when both the audit trail matches the form and the process
        // is in that pair's list. A matching audit trail alone is not enough.
        return Pair.onePair(dimInPageOrView, (bPmemberRight && aTmemberRight));
    }

    /**
     * 更新所有已打开标签页的报表状态
     *
     * @param from 更新前的预期状态
     * @param to   更新后的预期状态
     */
    private void allCompleteUpdateStatus(OperationResult operationResult, ReportStatusEnum[] from, ReportStatusEnum to) {
        List<Long> saveReportIds = new ArrayList<>();
        List<String> notSaveTabName = new ArrayList<>();//未保存的Tab页名称
        List<String> checkFailTabName = new ArrayList<>();//未通过校验的Tab页名称
        differSuccessOrFail(saveReportIds, notSaveTabName, checkFailTabName, from);
        // The status update and task synchronisation commit or roll back together. On failure,
        // only the message is rethrown, and tab states below are left unchanged.
        try (TXHandle tx = TX.required()) {
            try {
                ReportServiceHelper.updateReportStatus(to, saveReportIds.toArray());
                MyTaskStatusHelper.synchronizeTaskStatusForPK(saveReportIds.toArray(), false);
            } catch (Throwable e) {
                tx.markRollback();
                throw new KDBizException(e.getMessage());
            }
        }
        getReportTabInfoManager().iterator().forEachRemaining(e -> {
            // Report ids are normalised through toString to Long to match the saved list. Tabs
            // without a report id are skipped.
            if (e.getReportId() != null && saveReportIds.contains(Long.valueOf(e.getReportId().toString()))) {
                e.setReportListStatus(to.status());
                // 若执行的是编制完成按钮，更新状态的同时需要同步更新校验结果为2
                if (ReportStatusEnum.COMPLETE == to) {
                    e.setReportListInfo("checkresult", 2);
                }
            }
        });


        // The tab manager is cached after the statuses change so that the button state and the
        // page cache reflect the new statuses.
        cacherReportTabManager();
        initBtnState();
        String showmsg = null;
        // Only these four target statuses get a hint. Any other status leaves showmsg null.
        if (to == ReportStatusEnum.COMPLETE) {
            showmsg = ResManager.loadKDString(" :\u53ea\u53ef\u5bf9\u72b6\u6001\u4e3a\u672a\u7f16\u5236\u3001\u7f16\u5236\u4e2d\u548c\u6253\u56de\u7684\u62a5\u8868\u6267\u884c\u7f16\u5236\u5b8c\u6210\u7684\u64cd\u4f5c\u3002", "AbstractMultiReportPlugin_132", "fi-bcm-formplugin", new Object[0]);
        } else if (to == ReportStatusEnum.WEAVING) {
            showmsg = ResManager.loadKDString(" :\u53ea\u53ef\u5bf9\u72b6\u6001\u4e3a\u7f16\u5236\u5b8c\u6210\u7684\u62a5\u8868\u6267\u884c\u53d6\u6d88\u7f16\u5236\u5b8c\u6210\u7684\u64cd\u4f5c\u3002", "AbstractMultiReportPlugin_133", "fi-bcm-formplugin", new Object[0]);
        } else if (to == ReportStatusEnum.COMMIT) {
            showmsg = ResManager.loadKDString(" :\u53ea\u53ef\u4e0a\u62a5\u7f16\u5236\u5b8c\u6210\u72b6\u6001\u7684\u62a5\u8868\u3002", "AbstractMultiReportPlugin_134", "fi-bcm-formplugin", new Object[0]);
        } else if (to == ReportStatusEnum.BACK) {
            showmsg = ResManager.loadKDString(" :\u53ea\u53ef\u6253\u56de\u5df2\u4e0a\u62a5\u72b6\u6001\u7684\u62a5\u8868\u3002", "AbstractMultiReportPlugin_135", "fi-bcm-formplugin", new Object[0]);
        }
        String errmsg = null;
        // The error text is set only when at least one tab failed the check.
        if (!checkFailTabName.isEmpty()) {
            errmsg = ResManager.loadKDString(" :\u6821\u9a8c\u68c0\u67e5\u4e0d\u901a\u8fc7\uff0c\u4e0d\u80fd\u6267\u884c\u7f16\u5236\u5b8c\u6210\u64cd\u4f5c", "AbstractMultiReportPlugin_136", "fi-bcm-formplugin", new Object[0]);
        }

        ShowOperationMsgUtil.showOperationMsg(operationResult, saveReportIds, notSaveTabName, checkFailTabName, errmsg, showmsg, this.getView());
    }

    /**
     * 新增并保存不存在的报表记录
     */
    private void SaveNewReport(List<String> NotSaveTabName, List<Long> unsavereports, ReportStatusEnum status) {
        Map<String, Long> filterMap = commonFilterMap();//前端过滤值
        // Every tab whose name equals the listed name gets a record. A name shared by several tabs
        // creates one record per tab.
        for (String ss : NotSaveTabName) {
            getReportTabInfoManager().iterator().forEachRemaining(ee -> {
                if (ss.equals(ee.getTabName())) {
                    Object currency = null;
                    // A tab's own currency filter overrides the common filter value.
                    if (ee.containsFilterKey("bcm_currencymembertree")) {//取tab页自己的过滤值
                        currency = ee.getFilterVal("bcm_currencymembertree").get("id");
                    } else {
                        currency = filterMap.get("bcm_currencymembertree");
                    }
                    // The currency number and process come from the current report's parameters,
                    // not from the tab being saved.
                    Object cyNumber = getCurrentReportCommonParam("number").get(DimTypesEnum.CURRENCY);
                    Object process = getCurrentReportCommonParam("number").get(DimTypesEnum.PROCESS);
                    // 本位币或原币时，按组织转换出实际币种
                    if (CurrencyEnum.EC.getNumber().equals(cyNumber) || CurrencyEnum.DC.getNumber().equals(cyNumber)) {
                        cyNumber = CurrencyEnum.EC.getNumber();
                        Object orgId = filterMap.get("bcm_entitymembertree");
                        Pair<String, String> pair = TransMemberUtil.transOrgAndCurbyOrgId(getModelId(), ((Long) orgId).longValue(), (String) process, (String) cyNumber, 0L, 0L);
                        QFilter numberFilter = new QFilter("number", "=", pair.p2);
                        QFilter modelFilter = new QFilter("model.id", "=", Long.valueOf(getModelId()));
                        DynamicObject cyDy = BusinessDataServiceHelper.loadSingleFromCache("bcm_currencymembertree",
                                "id, name, number", new QFilter[]{numberFilter, modelFilter});
                        currency = cyDy.getLong("id");
                    }
                    // One template is passed per call, so each tab is saved as its own record.
                    List<Long> templates = new ArrayList<>(10);
                    templates.add(Long.valueOf(ee.getTemplateId().toString()));
                    List<Long> saveid = ReportRecordUtil.batchSaveNewReportRecords(templates, getModelId(), currency
                            , filterMap.get("bcm_entitymembertree"), filterMap.get("bcm_scenemembertree"),
                            filterMap.get("bcm_fymembertree"), filterMap.get("bcm_periodmembertree")
                            , status, isCsl());
                    // The new ids are accumulated into the caller's list.
                    unsavereports.addAll(saveid);
                }
            });
        }

    }

    protected BizRuleExecParam getBizRuleExecParam() {
        return this.getBizRuleExecParam(null);
    }

    protected BizRuleExecParam getBizRuleExecParam(String process) {
        BizRuleExecParam p = new BizRuleExecParam(this.getModelNumber());
        Map<DimTypesEnum, Object> map = this.getCurrentReportCommonParam("number");
        Map<DimTypesEnum, Object> idMap = this.getCurrentReportCommonParam("id");
        Object currency = map.get(DimTypesEnum.CURRENCY);
        Object orgId = idMap.get(DimTypesEnum.ENTITY);
        // A null process means "use the process on the current spread filter". Callers pass a
        // member number only to force a specific process.
        if (process == null) {
            process = SpreadMemUtil.getMemFromFilter(this.getSpreadModel(), DimTypesEnum.PROCESS.getNumber());
        }
        boolean isADJCanEdit = false;
        String atNum = SpreadMemUtil.getMemFromFilter(this.getSpreadModel(), DimTypesEnum.AUDITTRIAL.getNumber());
        List<String> adjNums = DimensionServiceHelper.getAdjATMember(this.getModelId());
        isADJCanEdit = !StringUtils.isEmpty(atNum) && adjNums.contains(atNum);
        // An empty process from both the argument and the spread filter yields null.
        if (!StringUtils.isNotEmpty(process)) {
            return null;
        } else {
            // Only EIRpt, ERAdj, ERpt, CSTE, IRpt, RAdj and Rpt produce a param. Any other process
            // returns null, and callers treat that as "run no rules".
            if (process.equals("EIRpt") || process.equals("ERAdj") || process.equals("ERpt") || process.equals("CSTE") || process.equals("RAdj") && isADJCanEdit || process.equals("IRpt") || process.equals("RAdj") || process.equals("Rpt")) {
                p.getCommonParam().addCommonParamPair(PresetConstant.PROCESS_DIM, (MemberReader.findMemberByNumber(this.getModelNumber(), PresetConstant.PROCESS_DIM, process)).getId(), process);
                // The currency is translated by entity and process. Both maps are overwritten with
                // the result before the currency pair is added, so the param carries the
                // translated currency, not the filter's.
                Pair<String, String> OrgAndCurbyOrgId = TransMemberUtil.transOrgAndCurbyOrgId(this.getModelId(), (Long)orgId, process, currency.toString(), 0L, 0L);
                IDNumberTreeNode currencyNode = MemberReader.findCurrencyMemberByNum(this.getModelNumber(), OrgAndCurbyOrgId.p2);
                map.put(DimTypesEnum.CURRENCY, OrgAndCurbyOrgId.p2);
                idMap.put(DimTypesEnum.CURRENCY, currencyNode.getId());
                p.getCommonParam().addCommonParamPair(PresetConstant.ENTITY_DIM, (Long)orgId, ((Object)map.get(DimTypesEnum.ENTITY)).toString());
                p.getCommonParam().addCommonParamPair(PresetConstant.FY_DIM, (Long)idMap.get(DimTypesEnum.YEAR), ((Object)map.get(DimTypesEnum.YEAR)).toString());
                p.getCommonParam().addCommonParamPair(PresetConstant.PERIOD_DIM, (Long)idMap.get(DimTypesEnum.PERIOD), ((Object)map.get(DimTypesEnum.PERIOD)).toString());
                p.getCommonParam().addCommonParamPair(PresetConstant.SCENE_DIM, (Long)idMap.get(DimTypesEnum.SCENARIO), ((Object)map.get(DimTypesEnum.SCENARIO)).toString());
                p.getCommonParam().addCommonParamPair(PresetConstant.CURRENCY_DIM, (Long)idMap.get(DimTypesEnum.CURRENCY), ((Object)map.get(DimTypesEnum.CURRENCY)).toString());
                return p;
            } else {
                return null;
            }
        }
    }

    /**
     * 打开执行业务规则
     */
    protected void execBizRuleWhenOpen() {
        // Rules are skipped entirely when rule execution is off, when the report is committed, or
        // when no param can be built.
        if (!this.willExecuteBizRule()) {
            return;
        }
        // 打开报表执行业务规则,[已上报]不执行业务规则
        if (this.isCommitNotExcuteRule()) {
            return;
        }
        BizRuleExecParam param = this.getBizRuleExecParam();
        if (param == null) {
            return;
        }
        Pair<Long, String> processMemberPair = param.getCommonParam().getDimMemberPair(PresetConstant.PROCESS_DIM);
        Pair<Long, String> currencyMemberPair = param.getCommonParam().getDimMemberPair(PresetConstant.CURRENCY_DIM);
        String processNumber = processMemberPair.p2;
        Map<DimTypesEnum, Object> idMap = this.getCurrentReportCommonParam("id");
        DynamicObject currencyDynaObj = this.getCurrencyDynaObjByOrgId((Long)idMap.get(DimTypesEnum.ENTITY), Long.parseLong(idMap.get(DimTypesEnum.YEAR).toString()), Long.parseLong(idMap.get(DimTypesEnum.PERIOD).toString()));
        // The two conditions split opening into three paths. If the process is EIRpt, ERAdj or
        // ERpt and the rule currency equals the entity's currency, rules run for EIRpt and then
        // ERAdj. If the process is IRpt, RAdj or Rpt and the currencies differ, rules run for IRpt
        // and then RAdj. Every other case runs once with the param built above. For example,
        // process ERpt with matching currencies never runs rules under ERpt itself.
        if (!processNumber.equals("EIRpt") && !processNumber.equals("ERAdj") && !processNumber.equals("ERpt") || !currencyMemberPair.p2.equals(currencyDynaObj.getString("number"))) {
            if (!processNumber.equals("IRpt") && !processNumber.equals("RAdj") && !processNumber.equals("Rpt") || currencyMemberPair.p2.equals(currencyDynaObj.getString("number"))) {
                BizRuleExecStarter.execBizRuleWhenOpen(this.getTemplateId(), param, ModelUtil.queryApp(this.getView()));
            } else {
                log.info(String.format("===== Report_Open_Special, %s exec =====", processNumber));
                // Each run rebuilds the param with the process forced, so the second run does not
                // reuse the first run's param. IRpt always runs before RAdj.
                param = this.getBizRuleExecParam("IRpt");
                log.info("Report_Open, IRpt exec start");
                BizRuleExecStarter.execBizRuleWhenOpen(this.getTemplateId(), param, ModelUtil.queryApp(this.getView()));
                log.info("Report_Open, IRpt exec end");
                param = this.getBizRuleExecParam("RAdj");
                log.info("Report_Open, RAdj exec start");
                BizRuleExecStarter.execBizRuleWhenOpen(this.getTemplateId(), param, ModelUtil.queryApp(this.getView()));
                log.info("Report_Open, RAdj exec end");
            }
        } else {
            log.info(String.format("===== Report_Open_Special, %s exec =====", processNumber));
            // EIRpt always runs before ERAdj, each with a freshly built param.
            param = this.getBizRuleExecParam("EIRpt");
            log.info("Report_Open, EIRpt exec start");
            BizRuleExecStarter.execBizRuleWhenOpen(this.getTemplateId(), param, ModelUtil.queryApp(this.getView()));
            log.info("Report_Open, EIRpt exec end");
            param = this.getBizRuleExecParam("ERAdj");
            log.info("Report_Open, ERAdj exec start");
            BizRuleExecStarter.execBizRuleWhenOpen(this.getTemplateId(), param, ModelUtil.queryApp(this.getView()));
            log.info("Report_Open, ERAdj exec end");
        }
    }

    /**
     * Only the committed status suppresses rules on open. Every other status, including returned,
     * still runs them.
     */
    protected boolean isCommitNotExcuteRule() {
        return this.getCurrentReportStatus().equals(ReportStatusEnum.COMMIT.status());
    }


    protected boolean execBizRuleWhenSave() {
        if (!willExecuteBizRule()) {
            return false;
        }
        BizRuleExecParam param = getBizRuleExecParam();
        if (param == null) {
            return false;
        }
        Pair<Long, String> processMemberPair = param.getCommonParam().getDimMemberPair(PresetConstant.PROCESS_DIM);
        Pair<Long, String> currencyMemberPair = param.getCommonParam().getDimMemberPair(PresetConstant.CURRENCY_DIM);
        String processNumber = processMemberPair.p2;
        Map<DimTypesEnum, Object> idMap = getCurrentReportCommonParam("id");
        DynamicObject currencyDynaObj = getCurrencyDynaObjByOrgId((Long) idMap.get(DimTypesEnum.ENTITY), Long.parseLong(idMap.get(DimTypesEnum.YEAR).toString()), Long.parseLong(idMap.get(DimTypesEnum.PERIOD).toString()));
        boolean bizRuleExcResult = false;
        //EIRpt,ERAdj,ERpt特殊处理
        if ((processNumber.equals("EIRpt") || processNumber.equals("ERAdj") || processNumber.equals("ERpt")) && currencyMemberPair.p2.equals(currencyDynaObj.getString("number"))) {
            //同时执行EIRpt和ERAdj的公式
            log.info(String.format("===== Report_Save_Special, %s exec =====", processNumber));
            // When the process is EIRpt, ERAdj or ERpt and the report currency equals the entity's
            // own currency, rules run for both EIRpt and ERAdj. The EIRpt result is discarded and
            // only the ERAdj result is returned.
            param = getBizRuleExecParam("EIRpt");
            log.info("Report_Save, EIRpt exec start");
            BizRuleExecStarter.execBizRuleWhenSave(getTemplateId(), param, ModelUtil.queryApp(getView()));
            log.info("Report_Save, EIRpt exec end");

            param = getBizRuleExecParam("ERAdj");
            log.info("Report_Save, ERAdj exec start");
            bizRuleExcResult = BizRuleExecStarter.execBizRuleWhenSave(getTemplateId(), param, ModelUtil.queryApp(getView()));
            log.info("Report_Save, ERAdj exec end");
        } else if ((processNumber.equals("IRpt") || processNumber.equals("RAdj") || processNumber.equals("Rpt")) && !currencyMemberPair.p2.equals(currencyDynaObj.getString("number"))) {
            //同时执行IRpt和RAdj的公式
            log.info(String.format("===== Report_Save_Special, %s exec =====", processNumber));
            param = getBizRuleExecParam("IRpt");
            log.info("Report_Save, IRpt exec start");
            // Here the IRpt result is the one returned, and the RAdj result that follows is
            // discarded.
            bizRuleExcResult = BizRuleExecStarter.execBizRuleWhenSave(getTemplateId(), param, ModelUtil.queryApp(getView()));
            log.info("Report_Save, IRpt exec end");

            param = getBizRuleExecParam("RAdj");
            log.info("Report_Save, RAdj exec start");
            BizRuleExecStarter.execBizRuleWhenSave(getTemplateId(), param, ModelUtil.queryApp(getView()));
            log.info("Report_Save, RAdj exec end");
        } else {
            bizRuleExcResult = BizRuleExecStarter.execBizRuleWhenSave(getTemplateId(), param, ModelUtil.queryApp(getView()));
        }
        return bizRuleExcResult;
    }

    /**
     * 全表数据清空时执行保存规则
     */
    protected boolean execBizRuleWhenAllClean(boolean isRemoveDif) {
        if (!willExecuteBizRule()) {
            return false;
        }
        BizRuleExecParam param = getBizRuleExecParam();
        if (param == null) {
            return false;
        }
        // When differences are removed, the rule run is also given the EntityInput,
        // EntityInputTraDif and TraDif audit trail members.
        if (isRemoveDif) {
            List<String> members = new ArrayList<>();
            members.add("EntityInput");
            members.add("EntityInputTraDif");
            members.add("TraDif");
            param.getCommonParam().addExternalCommParams(DimTypesEnum.AUDITTRIAL.getNumber(), members.toArray(new String[0]));
        }
        return BizRuleExecStarter.execBizRuleWhenSave(getTemplateId(), param, ModelUtil.queryApp(getView()));
    }

    /**
     * Hook for subclasses. Returning false skips rule execution on save and on full clean.
     */
    protected boolean willExecuteBizRule() {
        return true;
    }

    /**
     * 刷新按钮点击事件对应的业务规则执行
     */
    protected void execBizRule() {
        if (isCommitNotExcuteRule()) {
            return;
        }
        BizRuleExecParam param = getBizRuleExecParam();
        if (param != null) {
            Pair<Long, String> processMemberPair = param.getCommonParam().getDimMemberPair(PresetConstant.PROCESS_DIM);
            Pair<Long, String> currencyMemberPair = param.getCommonParam().getDimMemberPair(PresetConstant.CURRENCY_DIM);
            String processNumber = processMemberPair.p2;
            Map<DimTypesEnum, Object> idMap = getCurrentReportCommonParam("id");
            DynamicObject currencyDynaObj = getCurrencyDynaObjByOrgId((Long) idMap.get(DimTypesEnum.ENTITY), Long.parseLong(idMap.get(DimTypesEnum.YEAR).toString()), Long.parseLong(idMap.get(DimTypesEnum.PERIOD).toString()));
            //EIRpt, ERAdj特殊处理
            if ((processNumber.equals("EIRpt") || processNumber.equals("ERAdj") || processNumber.equals("ERpt")) && currencyMemberPair.p2.equals(currencyDynaObj.getString("number"))) {
                log.info(String.format("===== Report_Refresh_Special, %s exec =====", processNumber));
                param = getBizRuleExecParam("EIRpt");
                log.info("Report_Refresh, EIRpt exec start");
                BizRuleExecStarter.execBizRuleWhenSave(getTemplateId(), param, ModelUtil.queryApp(getView()));
                log.info("Report_Refresh, EIRpt exec end");

                param = getBizRuleExecParam("ERAdj");
                log.info("Report_Refresh, ERAdj exec start");
                BizRuleExecStarter.execBizRule(getTemplateId(), param, ModelUtil.queryApp(getView()));
                log.info("Report_Refresh, ERAdj exec end");
            } else if ((processNumber.equals("IRpt") || processNumber.equals("RAdj") || processNumber.equals("Rpt")) && !currencyMemberPair.p2.equals(currencyDynaObj.getString("number"))) {
                //同时执行IRpt和RAdj的公式
                log.info(String.format("===== Report_Refresh_Special, %s exec =====", processNumber));
                param = getBizRuleExecParam("IRpt");
                log.info("Report_Refresh, IRpt exec start");
                BizRuleExecStarter.execBizRuleWhenSave(getTemplateId(), param, ModelUtil.queryApp(getView()));
                log.info("Report_Refresh, IRpt exec end");

                param = getBizRuleExecParam("RAdj");
                log.info("Report_Refresh, RAdj exec start");
                BizRuleExecStarter.execBizRule(getTemplateId(), param, ModelUtil.queryApp(getView()));
                log.info("Report_Refresh, RAdj exec end");
            }
        }
        // Runs even when no rule parameters exist.
        generateBeginPeriodCarry();
    }

    /**
     * 判断当前模板是否存在重复浮动项
     */
    private boolean checkExistsReappearCross() {
        if (DynamicUtils.isDynamicReport(getSpreadModel())) {
            Map<String, Integer> crossDims = new HashMap<>(16);
            StringBuilder sb = new StringBuilder();
            StringBuilder warmMsg = new StringBuilder();
            for (PositionInfo p : getSpreadModel().getAreaManager().getPostionInfoSet()) {
                if (p.isFloatPosition()) {
                    for (BasePointInfo basePoint : p.getBasePoints()) {
                        SeqLogicImpl sl = new SeqLogicImpl(basePoint);
                        if (StringUtils.isNotEmpty(sl.getDimnumber())) {
                            continue;
                        }
                        String[] range = basePoint.getDynaRange().split(":");
                        int[] startXY = ExcelUtils.pos2XY(range[0]), endXY = ExcelUtils.pos2XY(range[1]);
                        // Cleared per base point, so duplicates are only detected within a single
                        // float range.
                        crossDims.clear();
                        if (getSpreadModel().isHorizon() == 2) {
                            for (int r = startXY[1]; r <= endXY[1]; r++) {
                                sb.setLength(0);
                                for (BasePointInnerLineInfo line : basePoint.getBasePointInnerLineInfo()) {
                                    if (line.isFloated() && !line.isIshide()) {
                                        Cell cell = getEffectiveSheet().getCell(r, startXY[0] + line.getOffset());
                                        // The key joins member numbers with "|", for example
                                        // "A|B|", so its order follows the inner line order.
                                        if (cell.getMemberFromUserObject() != null && !cell.getMemberFromUserObject().isEmpty())
                                            cell.getMemberFromUserObject().forEach(m -> sb.append(m.getNumber()).append("|"));
                                    }
                                }
                                // Rows whose floated cells hold no members give an empty key and
                                // are never compared. Numbers are shown one-based: row index 4 is
                                // reported as 5, next to the first row that had the same key.
                                if (sb.length() > 0)
                                    if (crossDims.containsKey(sb.toString()))
                                        warmMsg.append(String.format(ResManager.loadKDString("第%1$d行与%2$d行浮动项重复;", "AbstractMultiReportPlugin_137", "fi-bcm-formplugin"), crossDims.get(sb.toString()), r + 1));
                                    else crossDims.put(sb.toString(), r + 1);
                            }
                        } else {
                            for (int c = startXY[0]; c <= endXY[0]; c++) {
                                sb.setLength(0);
                                for (BasePointInnerLineInfo line : basePoint.getBasePointInnerLineInfo()) {
                                    if (line.isFloated() && !line.isIshide()) {
                                        Cell cell = getEffectiveSheet().getCell(startXY[1] + line.getOffset(), c);
                                        if (cell.getMemberFromUserObject() != null && !cell.getMemberFromUserObject().isEmpty())
                                            cell.getMemberFromUserObject().forEach(m -> sb.append(m.getNumber()).append("|"));
                                    }
                                }
                                if (sb.length() > 0)
                                    if (crossDims.containsKey(sb.toString()))
                                        warmMsg.append(String.format(ResManager.loadKDString("第%1$s列与%2$s列复;", "AbstractMultiReportPlugin_827", "fi-bcm-formplugin"), crossDims.get(sb.toString()), c + 1));
                                    else crossDims.put(sb.toString(), c + 1);
                            }
                        }
                    }
                }
            }
            if (warmMsg.length() > 0) {
                getView().showMessage(ResManager.loadKDString("出现重复浮动项填报，请检查!", "AbstractMultiReportPlugin_138", "fi-bcm-formplugin"), warmMsg.toString(), MessageTypes.Default);
                return true;
            }
        }
        return false;
    }

    /**
     * Hook for subclasses. Returning false saves without querying the report record, so its status
     * is not checked.
     */
    protected boolean willBeReferenceReportRecord() {
        return true;
    }

    /**
     * Blocks only when entity, scenario, year and period are all on the page, parameter CM012 is
     * enabled, and the data period is not open.
     */
    protected boolean checkPageDimPeriod() {
        Map<String, Pair<Long, String>> pageViewMemberMap = getPageViewMember();
        //当前页面上有维度：主体，情景，年，期间时，检查数据期间状态
        if (pageViewMemberMap.containsKey(DimTypesEnum.ENTITY.getNumber()) && pageViewMemberMap.containsKey(DimTypesEnum.SCENARIO.getNumber())
                && pageViewMemberMap.containsKey(DimTypesEnum.YEAR.getNumber()) && pageViewMemberMap.containsKey(DimTypesEnum.PERIOD.getNumber())) {
            DynamicObject org = (DynamicObject) getModel().getValue("bcm_entitymembertree");
            DynamicObject scenario = (DynamicObject) getModel().getValue("bcm_scenemembertree");
            DynamicObject year = (DynamicObject) getModel().getValue("bcm_fymembertree");
            DynamicObject period = (DynamicObject) getModel().getValue("bcm_periodmembertree");
            boolean isEnable = ConfigServiceHelper.getBoolParam(getModelId(), "CM012");
            boolean isOpen = PeriodSettingHelper.checkPeriodStatus(getModelId(), org.getString("number"), scenario.getLong("id"), year.getLong("id"), period.getLong("id"), "datastatus");
            return isEnable && !isOpen;
        }
        return false;
    }

    protected void actionSave() {
        if (checkmodelWhenSave()) {
            getView().hideLoading();
            return;
        }
        if (checkPageDimPeriod()) {
            getView().hideLoading();
            // The isClose flag records that this save was refused for a closed period. It is
            // removed on any save that passes this check.
            getView().getPageCache().put("isClose", "true");
            getView().showTipNotification(ResManager.loadKDString("当前组织数据期间已关闭或未开启，无法进行操作。", "AbstractMultiReportPlugin_52", "fi-bcm-formplugin"));
            return;
        } else {
            getView().getPageCache().remove("isClose");
        }
        DynamicObject record = null;
        if (willBeReferenceReportRecord()) {
            Map<String, Long> filter = commonFilterMap();
            record = queryReportRecord(filter);
            if (record != null) {
                // An existing record may only be saved while its status is weaving or back.
                // Without a record, saving is allowed.
                if (!ReportStatusEnum.WEAVING.status().equals(record.getString("reportstatus")) && !ReportStatusEnum.BACK.status().equals(record.getString("reportstatus"))) {
                    getView().hideLoading();
                    // The loading mask is hidden before each throw because the exception ends the
                    // action here.
                    throw new KDBizException(ResManager.loadKDString("报表不是编制中或打回状态不允许保存。", "AbstractMultiReportPlugin_139", "fi-bcm-formplugin"));
                }
            }
        }
        if (checkECSubmitStatus()) {
            getView().hideLoading();
            throw new KDBizException(ResManager.loadKDString("当前组织的默认币报表流程状态为“已提交”或“已归档”，不允许保存。", "AbstractMultiReportPlugin_140", "fi-bcm-formplugin"));
        }
        if (!checkCSTECanEdit()) {
            getView().hideLoading();
            throw new KDBizException(ResManager.loadKDString("当前报表在报表编制页面为已上报状态，不可保存。", "AbstractMultiReportPlugin_141", "fi-bcm-formplugin"));
        }
        if (checkIsExcute()) {
            getView().hideLoading();
            throw new KDBizException(ResManager.loadKDString("当前报表正在取数执行中，不允许保存。", "AbstractMultiReportPlugin_206", "fi-bcm-formplugin"));
        }

        //保存spread
        ReportFormulaUtil.copyExcel(getSpreadModel(), getView().getService(IClientViewProxy.class), "report");
        //保存新的fx
        calculateNewrptinfoFormulas();

        boolean sucess = saveData(ResManager.loadKDString("保存", "AbstractMultiReportPlugin_142", "fi-bcm-formplugin"), record);
        if (!sucess) {
            getView().hideLoading();
            return;
        }
        // Cleared as soon as the data is saved, before rules run, so a later rule failure does not
        // leave the page marked as modified.
        this.setModified(false);

        boolean hasExecRule = execBizRuleWhenSave();
        boolean hasGenData = generateDataOfCurrPeriodOrYDT();
        boolean hasGenBeginPeriodData = generateBeginPeriodCarry();
        // 当前选中的页签和当前编辑页签不同时，不刷新界面
        String selectKey = getPageCache().get("tabkey_selected");
        String currentKey = getReportTabInfoManager().getCurrSelectReportTabInfo().getTabKey();
        // A null selected key means no other tab was chosen. The report is refreshed only when the
        // saved tab is still shown, something was executed or generated, and the tab is not being
        // closed after a save confirmation.
        if (selectKey == null || selectKey.equals(currentKey)) {
            if (hasExecRule || hasGenData || hasGenBeginPeriodData) {
                if (!isTrueFlagInCache("is_confirmsave_closetab")) {
                    refreshReport();
                    updateClientSpreadValues();
                }
            }
        }
        // A conversion postponed by a confirmation runs only after the data is saved, and the flag
        // is removed so it runs once.
        if (isTrueFlagInCache("before_convert_change_confirm")) {
            doConvert();
            getPageCache().remove("before_convert_change_confirm");
        }
        cacheSpreadModel();
        afterSaveReportData();
        //保存前端获取的spreadJson
        invokeSaveSpreadJsonEvent();
    }

    protected void execModelBizRule() {
    }

    public void invokeSaveSpreadJsonEvent() {
        Map<String, String> params = new HashMap<>(2);
        params.put("callback", "invokeAction");
        // Subclasses can override the method name to receive the JSON in a different handler.
        params.put("invokemethod", getSaveSpreadJsonMethodName());
        SpreadClientInvoker.invokeGetSpreadJsonMethod(getClientViewProxy(), "report", params);
        Tab t = (Tab) this.getControl("annotatetab");
        if (t != null) {
            t.activeTab("checkkreport");
            t.selectTab("checkkreport");
        }
    }


    public void invokeExportPDFEvent() {
        Map<String, String> params = new HashMap<>(2);
        params.put("callback", "invokeAction");
        params.put("invokemethod", "exportPDF");
        SpreadClientInvoker.invokeGetSpreadJsonMethod(getClientViewProxy(), "report", params);
    }

    public void exportPDF(String json) {
        TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        ByteArrayOutputStream out = null;
        try {
            // The first six characters are dropped before Base64 decoding and gunzip. Shorter or
            // malformed input throws, is only logged, and no file is offered.
            String spreadjson = new String(GZIPUtils.uncompress(Base64.getDecoder().decode(json.substring(6))));
            out = kd.fi.bcm.spread.util.SpreadUtils.getByteArrayOutputStream(spreadjson);
            //指定下载文件名和URL链接过期时间
            String pdfURL = cache.saveAsUrl(getTemplateModel().getName() + ".pdf", out.toByteArray(), 100);
            getView().getService(IClientViewProxy.class).addAction("download", pdfURL);
        } catch (Exception e) {
            log.error(e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    log.error(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 20));
                }
            }
        }
    }

    public String getSaveSpreadJsonMethodName() {
        return "actionSaveSpreadJson";
    }

    /**
     * Receives the spread JSON requested in invokeSaveSpreadJsonEvent. The report record is
     * queried again here rather than reused from actionSave.
     */
    public void actionSaveSpreadJson(String spreadJson) {
        DynamicObject record = null;
        if (willBeReferenceReportRecord()) {
            Map<String, Long> filter = commonFilterMap();
            record = queryReportRecord(filter);
        }

        saveReportRecord(spreadJson, record);
        getView().hideLoading();
        afterSaveReportData();
        //确认关闭页面时，保存后直接关闭界面
        if (isTrueFlagInCache("isClosePageConfirm")) {
            getView().close();
            getPageCache().remove("isClosePageConfirm");
        }
    }

    /**
     * Runs its checks only on the first save of this plugin instance. Later calls return false at
     * once, so member saving, sequence fill-back and the duplicate check are skipped. Returns true
     * when the save must stop.
     */
    protected boolean checkmodelWhenSave() {
        if (hascheck) return false;
        else {
            hascheck = true;
        }
        try {
            FloatSilentMemImpl.checkAndSaveMember(getModelId(), getSpreadModel());
        } catch (KDBizException e) {
            getView().showErrorNotification(e.getMessage());
            return true;
        }
        cacheSpreadModel();

        SeqLogicImpl sl = new SeqLogicImpl(getSpreadModel(), getModelId(),
                FloatLogicImpl.isDirectHoriz(getPageCache()), getRealOrgInfo().p2);

        // Stays true only if every base point of every position has at least one sequence line. An
        // empty position set leaves it true.
        Boolean haveSeq = true;
        All:
        for (PositionInfo ps : spread.getAreaManager().getPostionInfoSet()) {
            for (BasePointInfo bs : ps.getBasePoints()) {
                Boolean lineHaveSeq = false;
                for (BasePointInnerLineInfo line : bs.getBasePointInnerLineInfo()) {
                    if (line.isSeq()) {
                        lineHaveSeq = true;
                    }
                }
                if (!lineHaveSeq) {
                    haveSeq = false;
                    break All;
                }
            }
        }
        // Sequence numbers are filled back only when a sequence dimension is set and every base
        // point has a sequence line. Otherwise the duplicate float item check decides.
        if (StringUtils.isNotEmpty(sl.getDimnumber()) && haveSeq) {
            boolean isFix = sl.fillBackSeq();
            if (!isFix) {
                getView().showTipNotification(ResManager.loadKDString("序号不够。", "AbstractMultiReportPlugin_143", "fi-bcm-formplugin"));
                return true;
            }
            return false;
        } else {
            return checkExistsReappearCross();
        }
    }

    protected boolean generateBeginPeriodCarry() {
        Map<DimTypesEnum, Object> idparam = getCurrentReportCommonParam("id");
        Map<DimTypesEnum, Object> numparam = getCurrentReportCommonParam("number");

        Long orgId = (Long) idparam.get(DimTypesEnum.ENTITY);
        Long yearId = (Long) idparam.get(DimTypesEnum.YEAR);
        Long periodId = (Long) idparam.get(DimTypesEnum.PERIOD);

        Pair<Long, String> period = Pair.<Long, String>onePair((Long) idparam.get(DimTypesEnum.PERIOD),
                (String) numparam.get(DimTypesEnum.PERIOD));

        Pair<Long, String> model = Pair.<Long, String>onePair(this.getModelId(), this.getModelNumber());
        Pair<Long, String> entity = Pair.<Long, String>onePair((Long) idparam.get(DimTypesEnum.ENTITY),
                (String) numparam.get(DimTypesEnum.ENTITY));
        Pair<Long, String> fy = Pair.<Long, String>onePair((Long) idparam.get(DimTypesEnum.YEAR),
                (String) numparam.get(DimTypesEnum.YEAR));
        Pair<Long, String> scene = Pair.<Long, String>onePair((Long) idparam.get(DimTypesEnum.SCENARIO),
                (String) numparam.get(DimTypesEnum.SCENARIO));
        Pair<Long, String> currency;
        String ocurrency =  (String) numparam.get(DimTypesEnum.CURRENCY);
        if ("EC".equals(ocurrency)) {
            DynamicObject currencyDyna = getCurrencyDynaObjByOrgId(orgId, yearId, periodId);
            currency = Pair.<Long, String>onePair(currencyDyna.getLong("id"), currencyDyna.getString("number"));
        } else if (ocurrency.equals("DC")) {
            // For "DC" the real currency is resolved through the process member. With no process
            // member, the filter's own id and "DC" are kept unchanged.
            String bp = SpreadMemUtil.getMemFromFilter(this.getSpreadModel(), DimTypesEnum.PROCESS.getNumber());
            if (bp != null) {
                String cyNumber = TransMemberUtil.transOrgAndCurbyOrgId(getModelId(), getRealOrgInfo().p1, bp, ocurrency, 0L, 0L).p2;
                DynamicObject cyObj = OrgCurrencyServiceHelper.getCurrencyDyn(cyNumber, getModelId());
                currency = Pair.onePair(cyObj.getLong("id"), cyObj.getString("number"));
            } else {
                currency = Pair.<Long, String>onePair((Long) idparam.get(DimTypesEnum.CURRENCY), ocurrency);
            }
        } else {
        currency = Pair.<Long, String>onePair((Long) idparam.get(DimTypesEnum.CURRENCY), ocurrency);
        }

        // The first-period test uses the period number, not the id.
        boolean firstPeriod = PeriodUtils.isFirstPeriod(period.p2);
        // isExistBeginPeriodOfChangeType runs first, so the init-period lookup happens only when
        // BOP is present. The carry is generated for a non-initial period, or for the first period
        // even when it is an init period.
        if (isExistBeginPeriodOfChangeType() && (!InitPeriodServiceHelper.isInitPeriod(model.p1, entity.p1, scene.p1, fy.p2, period.p1) || firstPeriod)) {
            return ConvertServiceHelper.generateBeginPeriodCarry(this.getTemplateModel(), model, entity, fy, period, scene, currency);
        }
        return false;
    }

    /**
     * 是否存在基期数据加载类型
     */
    private boolean isExistBeginPeriodOfChangeType() {
        // 模型是否存在变动类型维度
        boolean existChangeTypeDimension = MemberReader.isExistChangeTypeDimension(MemberReader.findModelNumberById(getModelId()));
        // When the model has no change-type dimension, every anyMatch below yields false, so the
        // method returns false whatever members are chosen.
        boolean isExist = getSpreadModel().getFilter().getViewPointDomain().getAllMembers().stream()
                .anyMatch(m -> existChangeTypeDimension && m.getDimension().getNumber().equals(DimTypesEnum.CHANGETYPE.getNumber()) && m.getNumber().equals("BOP"));
        // 视点或页维度中选择了BOP
        isExist = isExist || getSpreadModel().getFilter().getPageDomain().getAllMembers().stream()
                .anyMatch(m -> existChangeTypeDimension && m.getDimension().getNumber().equals(DimTypesEnum.CHANGETYPE.getNumber()) && m.getNumber().equals("BOP"));
        // The viewpoint and page members are checked first, so the cells are scanned only when
        // neither holds BOP.
        Recorder<Boolean> r = new Recorder<Boolean>(false);
        if (isExist) {
            return isExist;
        }
        // The lambda cannot assign a local, so the Recorder carries the result out. The method
        // returns whatever the last visited cell yielded.
        getEffectiveSheet().iteratorCellsByPredicateBreak(cell -> {
            r.setRecord(cell.isMdDataDomain() && cell.getMemberFromUserObject()
                    .stream().anyMatch(m -> existChangeTypeDimension && m.getDimension().getNumber().equals(DimTypesEnum.CHANGETYPE.getNumber()) && m.getNumber().equals("BOP")));
            return r.getRecord();

        });
        return r.getRecord();
    }

    /**
     * Currency is resolved the same way as in generateBeginPeriodCarry. Dynamic reports convert
     * from the spread model, others from the template model.
     */
    protected boolean generateDataOfCurrPeriodOrYDT() {

        Map<DimTypesEnum, Object> idparam = getCurrentReportCommonParam("id");
        Map<DimTypesEnum, Object> numparam = getCurrentReportCommonParam("number");
        Pair<Long, String> model = Pair.<Long, String>onePair(this.getModelId(), this.getModelNumber());
        Long orgId = (Long) idparam.get(DimTypesEnum.ENTITY);
        Long yearId = (Long) idparam.get(DimTypesEnum.YEAR);
        Long periodId = (Long) idparam.get(DimTypesEnum.PERIOD);

        Pair<Long, String> entity = Pair.<Long, String>onePair(orgId, (String) numparam.get(DimTypesEnum.ENTITY));
        Pair<Long, String> fy = Pair.<Long, String>onePair(yearId, (String) numparam.get(DimTypesEnum.YEAR));
        Pair<Long, String> period = Pair.<Long, String>onePair(periodId, (String) numparam.get(DimTypesEnum.PERIOD));
        Pair<Long, String> scene = Pair.<Long, String>onePair((Long) idparam.get(DimTypesEnum.SCENARIO),
                (String) numparam.get(DimTypesEnum.SCENARIO));
        Pair<Long, String> currency;
        String ocurrency =  (String) numparam.get(DimTypesEnum.CURRENCY);
        if ("EC".equals(ocurrency)) {

            DynamicObject currencyDyna = getCurrencyDynaObjByOrgId(orgId, yearId, periodId);
            currency = Pair.<Long, String>onePair(currencyDyna.getLong("id"), currencyDyna.getString("number"));
        } else if (ocurrency.equals("DC")) {
            String bp = SpreadMemUtil.getMemFromFilter(this.getSpreadModel(), DimTypesEnum.PROCESS.getNumber());
            if (bp != null) {
                String cyNumber = TransMemberUtil.transOrgAndCurbyOrgId(getModelId(), getRealOrgInfo().p1, bp, ocurrency, 0L, 0L).p2;
                DynamicObject cyObj = OrgCurrencyServiceHelper.getCurrencyDyn(cyNumber, getModelId());
                currency = Pair.onePair(cyObj.getLong("id"), cyObj.getString("number"));
            } else {
                currency = Pair.<Long, String>onePair((Long) idparam.get(DimTypesEnum.CURRENCY), ocurrency);
            }
        } else {
            currency = Pair.<Long, String>onePair((Long) idparam.get(DimTypesEnum.CURRENCY), ocurrency);
        }
        if (DynamicUtils.isDynamicReport(this.getSpreadModel())) {
            return ConvertUtils.generateDataOfCurrPeriodOrYDT4Report(this.template, this.getSpreadModel(), model, entity, fy, period, scene, currency, true);

        }
        return ConvertServiceHelper.generateDataOfCurrPeriodOrYDT(this.getTemplateModel(), model, entity, fy, period, scene, currency, true);
    }

    public boolean isTemplateStyleShow() {
        return false;
    }

    /**
     * The spread model is cached again so the cached copy carries the reset unchanged state.
     */
    private void updateCellValIsNotChangedState() {
        SpreadUtils.updateCellOnUnchangeState(this.getSpreadModel().getBook(), false);
        this.cacheSpreadModel();
    }

    protected void syncDataAndSave() {
        // This flag is removed at the start of invokeSaveEvent, so setting and removing it must
        // stay paired.
        ThreadCache.put("saveupdate", 1);

        // Floating areas are hidden before the client data is pulled into the model. The sync must
        // precede the save callback so the save sees current cell values.
        FloatLogicImpl.hideArea(this.getSpreadModel(), "bar_allfloat", this.getClientViewProxy(), true);

       SpreadEasyInvoker invoker = new SpreadEasyInvoker(this.getClientViewProxy(), "report");
	   invoker.syncSpreadJsData2SpreadModel(this.getSpreadModel());
        this.getPageCache().put("syncSpreadJsData2SpreadModel", "1");
        invokeCallBack("invokeSaveEvent");
        getView().showLoading(new LocaleString(ResManager.loadKDString("处理中...", "AbstractMultiReportPlugin_144", "fi-bcm-formplugin", new Object[0])));
    }

    public void invokeSaveEvent() {
        ThreadCache.remove("saveupdate");
        // Only dynamic templates clear member-less cells on the client before saving.
        if (TemplateTypeEnum.DYNA.getType() == getTemplateModel().getTemplateType()) {
            List<Map<String, Object>> cellValues = FloatLogicImpl.getNoMemberCellToClear(this.getSpreadModel());
            SpreadClientInvoker.invokeUpdataValueMethod(this.getClientViewProxy(), "report", cellValues);
        }
		this.actionSave();
    }


    private Object[] saveReportRecord(String spreadJson, DynamicObject record) {
        return saveReportRecord(spreadJson, record, true);
    }


    /**
     * Returns null and writes nothing when the report record is not referenced. Otherwise it
     * returns the writer's result. changeTask decides whether task status is synchronized.
     */
    protected Object[] saveReportRecord(String spreadJson, DynamicObject record, boolean changeTask) {
        if (!willBeReferenceReportRecord()) {
            return null;
        }
        Map<String, Long> filterMap = commonFilterMap();
        record = record == null ? queryReportRecord(filterMap) : record;
        boolean isExists = true;
        if (record == null) {
            isExists = false;
        }
        // An existing record is loaded again by id as a full entity, because the query row has
        // only the selected fields and cannot be saved.
        record = record == null ? ORM.create().newDynamicObject("bcm_reportentity")
                : BusinessDataServiceHelper.loadSingle(record.getLong("id"), "bcm_reportentity");
        if (isExists) {
            // 保留原有的创建信息
            record.set("creator", record.get("creator"));
            record.set("createtime", record.get("createtime"));
        } else {
            // A new record needs the list refreshed so it appears there.
            this.setRefreshListFlag();
        }
        StringUtils.isEmpty(record.getString("spreadjson"));
        fillValue2Record(record, filterMap, isExists, spreadJson);

        Object currency = getCurrentReportCommonParam("number").get(DimTypesEnum.CURRENCY);
        Object process = SpreadMemUtil.getMemFromFilter(this.getSpreadModel(), DimTypesEnum.PROCESS.getNumber());
        // EC and DC are stored as the resolved currency member. When the template is not saved by
        // dimension, DC is treated as EC. The member with that number must exist in the model, or
        // getLong fails on null.
        if (CurrencyEnum.EC.getNumber().equals(currency) || CurrencyEnum.DC.getNumber().equals(currency)) {
            if (!getTemplateModel().isSaveByDim()) {
                currency = CurrencyEnum.EC.getNumber();
            }
            Map<DimTypesEnum, Object> ids = getCurrentReportCommonParam("id");
            Object orgId = ids.get(DimTypesEnum.ENTITY);

            Pair<String, String> pair = TransMemberUtil.transOrgAndCurbyOrgId(getModelId(), (Long) orgId, (String) process, (String) currency, 0L, 0L);
            QFilter numberFilter = new QFilter("number", "=", pair.p2);
            QFilter modelFilter = new QFilter("model.id", "=", getModelId());
            DynamicObject currencyDynaObj = BusinessDataServiceHelper.loadSingleFromCache("bcm_currencymembertree", "id, name, number", new QFilter[]{numberFilter, modelFilter});
            record.set("currency", currencyDynaObj.getLong("id"));
        }

        record.set("reporttype", MultiRecordImpl.getReportType(getSpreadModel()));
        // The saved record is passed to the task status sync, and its id is read only after the
        // save, so these steps must keep this order.
        Object[] result = BusinessDataWriter.save(record.getDataEntityType(), new Object[]{record});
        if (changeTask) {
            MyTaskStatusHelper.synchronizeTaskStatus(new DynamicObject[]{record}, false);
        }
        this.setModified(false);

        // The tab info is updated from the saved record and then cached again, so the status bar
        // and tab model reflect the saved state.
        this.getCurrentReportTabInfo().setReportListModifier(getUserId());
        this.getCurrentReportTabInfo().setReportListModifytime(getCurrentSysTime());
        this.getCurrentReportTabInfo().setReportListStatus(ReportStatusEnum.WEAVING.status());
        this.getCurrentReportTabInfo().setReportListInfo("report", record.getLong("id"));
        this.getCurrentReportTabInfo().setReportId(record.getString("id"));

        // 重置缓存与状态栏
        this.cacherReportTabManager();
        this.setReportStausBar(null);
        this.getCurrentTabModel().setSpreadJson(spreadJson, this.getSpreadModel());
        this.cacheCurrentTabModel();
        return result;
    }


    private void fillValue2Record(DynamicObject record, Map<String, Long> filterMap, boolean isExists, String spreadJson) {
        filterMap.entrySet().forEach(e -> {
            // The entity is stored as its base member id, not the raw filter id.
            if ("bcm_entitymembertree".equals(e.getKey())) {
                record.set(getPropertyName(e.getKey()), getEntityBaseMemberId(getFilterVal(e.getKey(), filterMap)));
            } else {
                record.set(getPropertyName(e.getKey()), getFilterVal(e.getKey(), filterMap));
            }
        });
        // This runs after the loop, so a tab-level entity from handleEntityFilter overwrites the
        // common entity value.
        handleEntityFilter(filterMap).ifPresent(e -> record.set(getPropertyName("bcm_entitymembertree"), getEntityBaseMemberId(e.getValue())));
        record.set("reportstatus", ReportStatusEnum.WEAVING.status());
        record.set("modifier", getUserId());
        record.set("modifytime", getCurrentSysTime());
        record.set("template", getTemplateId());
        record.set("model", getModelId());
        record.set("spreadjson", spreadJson);
        FilterView filterView = getSpreadModel().getFilter();
        // The filter is detached so the JSON stored in "data" leaves out the filter view. It must
        // be put back right after, or the live spread model loses its filter.
        getSpreadModel().setFilter(null);
        record.set("data", JsonSerializerUtil.toJson(this.getSpreadModel()));
        getSpreadModel().setFilter(filterView);
        // Creator fields are written only for new records, so saving again never overwrites them.
        if (!isExists) {
            record.set("creator", getUserId());
            record.set("createtime", getCurrentSysTime());
        }
    }


    protected DynamicObject queryReportRecord(Map<String, Long> filterMap) {
        return queryReportRecord(filterMap, null);
    }


    protected DynamicObject queryReportRecord(Map<String, Long> filterMap, String select) {
        // Returns null when no tab is selected or there is no entity, so callers treat the report
        // as unsaved.
        if (getReportTabInfoManager().getCurrSelectReportTabInfo() == null || noEntity()) {
            return null;
        }
        QFBuilder qf = new QFBuilder();
        filterMap.entrySet().forEach(e -> {
            if ("bcm_entitymembertree".equals(e.getKey())) {
                // In the inner viewpoint range the entity id comes straight from the common
                // filter. Otherwise getFilterVal resolves it.
                boolean isInner = TemplateRangeService.handleViewPointRange("bcm_entitymembertree", this.getTemplateModel());
                if (isInner) {
                    qf.add(getPropertyName(e.getKey()), "=", getEntityBaseMemberId(filterMap.get("bcm_entitymembertree")));
                } else {
                    qf.add(getPropertyName(e.getKey()), "=", getEntityBaseMemberId(getFilterVal(e.getKey(), filterMap)));
                }
            } else {
                qf.add(getPropertyName(e.getKey()), "=", getFilterVal(e.getKey(), filterMap));
            }
        });
        handleEntityFilter(filterMap).ifPresent(e -> qf.add(getPropertyName("bcm_entitymembertree"), "=", getEntityBaseMemberId(e.getValue())));
        // The template is matched by number, not id, together with the model and report type.
        qf.add("template.number", "=", this.getCurrentTabModel().getTemplateModel().getNumber());
        qf.add("model", "=", getModelId());

        qf.add(MultiRecordImpl.getReportTypeFilter(getSpreadModel()));
        // An empty or null select falls back to the default field list.
        return QueryServiceHelper.queryOne("bcm_reportentity",
                StringUtils.isEmpty(select) ? "id,creator,createtime,reportstatus,template,spreadjson" : select, qf.toArray());
    }


    public Map<DimTypesEnum, Object> getCurrentReportCommonParam(String filtField) {
        Map<String, Long> filterMap = commonFilterMap();
        Map<DimTypesEnum, Object> commonParam = new HashMap<>(3);
        Supplier<String> fieldSupplier = () -> filtField;
        filterMap.entrySet().forEach(e -> commonParam.put(getDimTypesEnumByPropKey(e.getKey()), getDimNumberFromDynamic(e.getKey(), fieldSupplier)));
        // The selected tab's own entity filter overrides the common entity for the requested
        // field.
        if (getReportTabInfoManager().getCurrSelectReportTabInfo().containsFilterKey("bcm_entitymembertree")) {
            Map<String, Object> map = getReportTabInfoManager().getCurrSelectReportTabInfo().getFilterVal("bcm_entitymembertree");
            commonParam.put(DimTypesEnum.ENTITY, map.get(fieldSupplier.get()));
        }
        if ("name".equals(filtField) && commonParam.containsKey(DimTypesEnum.ENTITY)) {
            // The effective name is looked up with the common entity id even when the tab
            // overrides the entity, using the year and period in effect for the tab.
            Long orgId = filterMap.get("bcm_entitymembertree");
            Long yearId = getYearOrPeriodBySign("bcm_fymembertree", filterMap);
            Long periodId = getYearOrPeriodBySign("bcm_periodmembertree", filterMap);
            String orgName = EntityVersioningUtil.getEffOrgNameByOrgId(orgId, getModelId(), yearId, periodId);
            commonParam.put(DimTypesEnum.ENTITY,orgName);
        }
        return commonParam;
    }

    /**
     * A tab override for year or period wins. Without one, the common filter value is used.
     */
    private Long getYearOrPeriodBySign(String sign, Map<String, Long> parentCommonFilterMap) {
        ReportTabInfo tabInfo = getReportTabInfoManager().getCurrSelectReportTabInfo();
        Map<String, Object> filterVal = tabInfo.getFilterVal(sign);
        if (filterVal == null) {
            // 没有覆盖则取公共的
            return parentCommonFilterMap.get(sign);
        }

        return (Long) filterVal.get("id");
    }

    protected Map<String, Object> getCurrentReportCommonParam4StringKey(String filtField) {
        Map<String, Long> filterMap = commonFilterMap();
        Map<String, Object> commonParam = new HashMap<>(3);
        Supplier<String> fieldSupplier = () -> filtField;
        filterMap.entrySet().forEach(e -> commonParam.put(getDimTypesEnumByPropKey(e.getKey()).getNumber(), getDimNumberFromDynamic(e.getKey(), fieldSupplier)));
        if (getReportTabInfoManager().getCurrSelectReportTabInfo().containsFilterKey("bcm_entitymembertree")) {
            Map<String, Object> map = getReportTabInfoManager().getCurrSelectReportTabInfo().getFilterVal("bcm_entitymembertree");
            commonParam.put(DimTypesEnum.ENTITY.getNumber(), map.get(fieldSupplier.get()));
        }
        return commonParam;
    }


    protected Map<String, Pair<Long, String>> getCurrentReportCommonParam4Pair() {
        Map<String, Long> filterMap = commonFilterMap();
        Map<String, Pair<Long, String>> commonParam = new HashMap<>(3);

        // Id and number are resolved by separate lookups, so each entry may query twice.
        filterMap.entrySet().forEach(e -> commonParam.put(getDimTypesEnumByPropKey(e.getKey()).getNumber(),

                Pair.<Long, String>onePair((Long) getDimNumberFromDynamic(e.getKey(), () -> "id"),
                        (String) getDimNumberFromDynamic(e.getKey(), () -> "number"))));

        if (getReportTabInfoManager().getCurrSelectReportTabInfo().containsFilterKey("bcm_entitymembertree")) {
            Map<String, Object> map = getReportTabInfoManager().getCurrSelectReportTabInfo().getFilterVal("bcm_entitymembertree");
            commonParam.put(DimTypesEnum.ENTITY.getNumber(),
                    Pair.<Long, String>onePair((Long) map.get("id"), (String) map.get("number")));
        }
        return commonParam;
    }


    /**
     * Lookup order is the bound dynamic object, then a query by the "_id" field, then the default
     * dimension JSON. The result is null if all three miss.
     */
    private Object getDimNumberFromDynamic(String ctrlKey, Supplier<String> s) {
        Object val = getModel().getDataEntityType().getProperties().containsKey(ctrlKey)
                && getModel().getDataEntity().getDynamicObject(ctrlKey) != null
                ? getModel().getDataEntity().getDynamicObject(ctrlKey).get(s.get()) : null;

        if (val == null) {
            if (getModel().getDataEntityType().getProperties().containsKey(ctrlKey + "_id")) {
                DynamicObject obj = queryDynamic(ctrlKey, getModel().getDataEntity().get(ctrlKey + "_id"));
                if (obj != null) {
                    val = obj.get(s.get());
                } else {
                    val = getDefaultDimInfoProp(ctrlKey, s);
                }
            } else {
                val = getDefaultDimInfoProp(ctrlKey, s);
            }
        }
        return val;
    }

    /**
     * Returns null when there is no default JSON or no entry for ctrlKey. A cached entry lacking
     * the field is completed by querying the entity by its cached id.
     */
    private Object getDefaultDimInfoProp(String ctrlKey, Supplier<String> s) {
        JSONObject defaultDimInfo = getDefaultDimJsonObject();
        if (defaultDimInfo == null) {
            return null;
        }
        for (Map.Entry<String, Object> entry : defaultDimInfo.entrySet()) {
            String entityNum = entry.getKey();
            if (entityNum.equals(ctrlKey)) {
                JSONObject item = (JSONObject) entry.getValue();
                // 没用缓存默认值, 取数据库
                if (item.get(s.get()) == null) {
                    return QueryServiceHelper.queryOne(ctrlKey, s.get(), new QFilter[]{new QFilter("id", "=", item.get("id"))}).get(s.get());
                }
                return item.get(s.get());
            }
        }
        return null;
    }

    /**
     * Parsed once and kept; while the common filter info is empty the field stays null and each
     * call tries again.
     */
    private JSONObject getDefaultDimJsonObject() {
        if(defaultDimInfo == null) {
            String filterDimensinInfo = getCommonFilterDimensionInfo();
            if(StringUtils.isNotEmpty(filterDimensinInfo)){
                defaultDimInfo = JSONObject.parseObject(filterDimensinInfo);
            }
        }
        return defaultDimInfo;
    }

    private DimTypesEnum getDimTypesEnumByPropKey (String key) {
        DimTypesEnum type = null;
        switch (key) {
            case "bcm_entitymembertree":
                type = DimTypesEnum.ENTITY;
                break;
            case "bcm_fymembertree":
                type = DimTypesEnum.YEAR;
                break;
            case "bcm_periodmembertree":
                type = DimTypesEnum.PERIOD;
                break;
            case "bcm_scenemembertree":
                type = DimTypesEnum.SCENARIO;
                break;
            case "bcm_currencymembertree":
                type = DimTypesEnum.CURRENCY;
                break;
            case "bcm_eb_versionmembertree":
                type = DimTypesEnum.VERSION;
                break;
            default:break;
        }
        return type;
    }

    private Optional<QFilter> handleEntityFilter(Map<String,Long> filterMap) {
        QFilter entityFilter = null;
        // Only the entity filter of the selected tab counts; any other filter on that tab is
        // ignored here.
        if(getReportTabInfoManager().getCurrSelectReportTabInfo().containsFilterKey("bcm_entitymembertree")) {
            Map<String, Object> map = getReportTabInfoManager().getCurrSelectReportTabInfo().getFilterVal("bcm_entitymembertree");
            entityFilter = new QFilter(getPropertyName("bcm_entitymembertree"), "=",map.get("id"));
        }
        return Optional.ofNullable(entityFilter);
    }


    protected Object getFilterVal(String key, Map<String,Long> filterMap) {
        if ("bcm_currencymembertree".equals(key)) {
            // With isForConvert set, the currency filter value is passed through as given and no
            // EC or DC rule applies.
            if(isForConvert) {
                return filterMap.get(key);
            }
            Object currency = getCurrentReportCommonParam("number").get(DimTypesEnum.CURRENCY);
            // EC is not a stored member here, so it becomes the currency of the current entity for
            // the current year and period.
            if (CurrencyEnum.EC.getNumber().equals(currency)) {
                Map<DimTypesEnum, Object> ids = getCurrentReportCommonParam("id");
                Object orgId = ids.get(DimTypesEnum.ENTITY);
                DynamicObject currencyDynaObj = getCurrencyDynaObjByOrgId((Long)orgId, Long.parseLong(ids.get(DimTypesEnum.YEAR).toString()), Long.parseLong(ids.get(DimTypesEnum.PERIOD).toString()));
                return currencyDynaObj.getLong("id");
            } 
            // The process member matters only for DC: when present, the DC currency comes from the
            // org, process and DC together, otherwise from the entity's own currency.
            String process = SpreadMemUtil.getMemFromFilter(getSpreadModel(), DimTypesEnum.PROCESS.getNumber());
            if (CurrencyEnum.DC.getNumber().equals(currency)) {
                if (process != null) {
                    String cuDim = TransMemberUtil.transOrgAndCurbyOrgId(getModelNumber(), (long)getRealOrgInfo().p1,
                            process, CurrencyEnum.DC.getNumber(), 0L, 0L).p2;
                    long curId = MemberReader.findCurrencyMemberByNum(getModelNumber(), cuDim).getId();
                    return curId;
                } else {
                    return MemberReader.findCurrencyMemberByNum(getModelNumber(), MemberReader.findEntityMemberById(getModelNumber(), (long)getRealOrgInfo().p1).getCurrency()).getId();
                }
            }
        }
        // A key that is a property of this form's entity reads the "<key>_id" value of the form
        // data; any other key falls back to the common filter map.
        return getModel().getDataEntityType().getProperties().containsKey(key) ? getModel().getDataEntity().get(key + "_id") : filterMap.get(key);
    }

    private Map<String,QFilter> getCommondQFilter() {
        Map<String, Long> filterMap = commonFilterMap();
        Map<String,QFilter> filters = new HashMap<>(filterMap.size());
        // One equality filter per common filter key, keyed the same way; currency goes through
        // getFilterVal so EC and DC are replaced first.
        filterMap.entrySet().forEach(e -> filters.put(e.getKey(),new QFilter(getPropertyName(e.getKey()), "=",getFilterVal(e.getKey(), filterMap))));
        return filters;
    }

    private String getPropertyName (String key) {
        String propName = null;
        switch (key) {
            case "bcm_entitymembertree":
                propName = "entity";
                break;
            case "bcm_fymembertree":
                propName = "fyear";
                break;
            case "bcm_periodmembertree":
                propName = "period";
                break;
            case "bcm_scenemembertree":
                propName = "scene";
                break;
            case "bcm_currencymembertree":
                propName = "currency";
                break;
            case "bcm_eb_versionmembertree":
                propName = "version";
                break;
            default:break;
        }
        return propName;
    }

    protected Map<String, Long> commonFilterMap() {
        String filterDimensinInfo = getCommonFilterDimensionInfo();
        Map<String, Long> filterMap = new HashMap<>(3);
        String currencyNumber = "";
        if (StringUtils.isNotEmpty(filterDimensinInfo)) {
            JSONObject dims = JSONObject.parseObject(filterDimensinInfo);
            for (Map.Entry<String, Object> entry : dims.entrySet()) {
                String entityNum = entry.getKey();
                JSONObject item = (JSONObject)entry.getValue();
                filterMap.put(entityNum,item.getLong("id"));
                if("bcm_currencymembertree".equals(entityNum)) {
                    currencyNumber = item.getString("number" );
                }
            }
        }
        // A DC currency filter is swapped for the org's currency id; if no currency object comes
        // back, the DC member id stays in the map.
        if(CurrencyEnum.DC.getNumber().equals(currencyNumber)) { //账户币别:按当前页签组织的币别替换币别维度筛选
            Long orgId = filterMap.get("bcm_entitymembertree");
            // Holder, because the lambda below cannot assign orgId directly.
            Recorder<Object> r = new Recorder(null);
            handleEntityFilter(filterMap).ifPresent(f -> r.setRecord(f.getValue()));
            // The selected tab's entity wins over the common entity filter.
            orgId = r.getRecord() == null ? orgId: (Long) r.getRecord();
            DynamicObject currencyDynaObj = getCurrencyDynaObjByOrgId(orgId, filterMap.get("bcm_fymembertree"), filterMap.get("bcm_periodmembertree"));
            if(currencyDynaObj != null) {
                filterMap.put("bcm_currencymembertree",currencyDynaObj.getLong("id"));
            }
        }
        return filterMap;
    }

    @Override
    protected DynamicObject getCurrencyDynaObjByOrgId(long orgId, Long yearId, Long periodId) {
        return OrgCurrencyServiceHelper.getCurrencyDynByIdThrow(orgId, yearId, periodId);
    }

    @Override
    public void increaseReportTab(AbstractReportPostman postman ) {
        //构造新的页签信息
        Map<Object, DynamicObject> names = collectSortNameByIds(postman);
        // Holds at most one key: the first tab that was really added, which is the one to
        // activate.
        List<String> newTabSelKey = new ArrayList<>(1);
        postman.getPairs().forEach(e -> {
            ReportTabInfo tabInfo = new ReportTabInfo(postman.getTabKey(e),
                    names.get(postman.querySortPrimaryPK(e)).getString("name"), e.p2, postman.getTemplatePK(e), getLoadReportModelType());
            // When tabs are not split by entity, the entity is pinned per tab: for
            // bcm_chksettingrpt from the "org" custom param (no filter if absent), otherwise from
            // the record the tab is sorted by.
            if(!  postman.isSortByEntity()) {
                if ("bcm_chksettingrpt".equals(getView().getFormShowParameter().getFormId())) {
                    if (getFormCustomParam("org") != null) {
                        DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(getFormCustomParam("org").toString()), "bcm_entitymembertree", "id,name,number,isleaf");
                        tabInfo.putFilter("bcm_entitymembertree",convertDyna2Map(org));
                    }
                } else {
                    tabInfo.putFilter("bcm_entitymembertree",convertDyna2Map(names.get(postman.querySortPrimaryPK(e))));
                }
            }
            // A false result means the tab was not added, so it is never chosen for activation.
            boolean hasAdd = getReportTabInfoManager().addReportTabInfo4List(tabInfo);
            if(hasAdd && newTabSelKey.isEmpty()) {
                newTabSelKey.add(tabInfo.getTabKey());
            }
        });
        //保存页签信息到缓存
        cacherReportTabManager();
        //页面开始构造页签
        if(!newTabSelKey.isEmpty()) {
            //切换至第一个新增的页签
            contructReportTab();
            Tab reporttab = this.getControl("reporttab");
            reporttab.activeTab(newTabSelKey.get(0));
        }
        //没有新增页签时,激活第一个页签
        if(!isReportStyleShow() && newTabSelKey.isEmpty()) {
            Tab reporttab = this.getControl("reporttab");
            reporttab.activeTab(postman.getTabKey(postman.getPairs().get(0)));
        }
        // With one tab, selection and the tab model are set and cached by hand.
        if(getReportTabInfoManager().getTabCount() == 1) { //单个页签情况下,手动设置选中并缓存
            getReportTabInfoManager().getFirstReportTabInfo().setSelected(true);
            cacheCurrentTabModel();
            cacherReportTabManager();
        }
        forcePushCache();
    }

    @Override
    public void activeReportTab(String tab) {
        ReportTabManager reportTabManager = getReportTabInfoManager();
        List<ReportTabInfo> tabsInfo = reportTabManager.getTabs();
        for (ReportTabInfo tabInfo : tabsInfo) {
            // Matched by display name; the first match is activated and an unknown name does
            // nothing.
            if (tab.equals(tabInfo.getTabName())) {
                Tab reportTab = this.getControl("reporttab");
                reportTab.activeTab(tabInfo.getTabKey());
                break;
            }
        }
    }

    protected ReportModelTypeEnum getLoadReportModelType() {
        return ReportModelTypeEnum.REPORT;
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        if (needAutoSave()) {
            // The first close is cancelled and flagged, so a second close goes through; when the
            // report is read-only the close is still cancelled once, but no dialog is shown.
            if (!isTrueFlagInCache("isClosePageConfirm") && isHasPerm()) {
                e.setCancel(true);
                cacheTrueOrFalseFlag("isClosePageConfirm", true);
                if (!isReadOnlyByOrgVersioning() && !isOnlyRead()) {
                    showConfirm(ResManager.loadKDString("数据已经发生变化,是否保存当前报表？", "AbstractMultiReportPlugin_82", "fi-bcm-formplugin", new Object[0]), "change_confirm");
                }
            }
        } else {
            // No save needed: hand modified list records back to the list page at most once per
            // page.
            String listPageID = (String) this.getFormCustomParam("listPageID");
            String hasRefreshList = this.getPageCache().get("hasRefreshList");
            boolean needRefressList = false;
            // True only when refresh_list is flagged and no refresh has been sent yet.
            if ((!StringUtils.isNotEmpty(hasRefreshList) || !Boolean.parseBoolean(hasRefreshList)) && isTrueFlagInCache("refresh_list")) {
                needRefressList = true;
            }
            // Point the parent at the list page so returnDataToParent reaches it.
            this.getView().getFormShowParameter().setParentPageId(listPageID);
            if (needRefressList) {
                Map<Long, Map<String, Object>> refressRecords = new HashMap(16);
                getReportTabInfoManager().iterator().forEachRemaining((tab) -> {
                    if (tab.isModifiedReportListRecord()) {
                        refressRecords.put((Long)tab.getListRecordInfo().get("id"), tab.getListRecordInfo());
                    }

                });
                if (refressRecords.size() > 0) {
                    this.getView().returnDataToParent(refressRecords);
                }
            }

            // Marks the refresh as done even when nothing was returned, so later closes skip it.
            this.getPageCache().put("hasRefreshList", Boolean.TRUE.toString());
        }

    }

    /**
     * 报表已修改且仍可编辑时需要自动保存
     */
    private boolean needAutoSave() {
        boolean isModified = isModified();
        if (!isModified) {
            return false;
        } else {
            // Auto-save only for an editable, not submitted, not committed or completed report
            // whose template is not MSN.
            return !isView() && checkCSTECanEdit() && !checkECSubmitStatus() && !isCommitOrComplete() && this.getTemplateModel().getTemplateType().intValue() != TemplateTypeEnum.MSN.getType();
        }
    }

    private boolean checkCSTECanEdit() {
        if (isCSTE()) {
            Map<String, Pair<Long, String>> pageViewMemberMap = getPageViewMember();
            // All five dimensions are needed to find the matching report; if any is missing,
            // editing is allowed.
            if (pageViewMemberMap.containsKey(DimTypesEnum.SCENARIO.getNumber()) && pageViewMemberMap.containsKey(DimTypesEnum.YEAR.getNumber()) && pageViewMemberMap.containsKey(DimTypesEnum.PERIOD.getNumber()) && pageViewMemberMap.containsKey(DimTypesEnum.ENTITY.getNumber()) && pageViewMemberMap.containsKey(DimTypesEnum.CURRENCY.getNumber())) {
                QFilter model = new QFilter("model", "=", getModelId());
                QFilter org = new QFilter("entity", "=", (pageViewMemberMap.get(DimTypesEnum.ENTITY.getNumber())).p1);
                QFilter scenario = new QFilter("scene", "=", (pageViewMemberMap.get(DimTypesEnum.SCENARIO.getNumber())).p1);
                QFilter year = new QFilter("fyear", "=", (pageViewMemberMap.get(DimTypesEnum.YEAR.getNumber())).p1);
                QFilter period = new QFilter("period", "=", (pageViewMemberMap.get(DimTypesEnum.PERIOD.getNumber())).p1);
                QFilter currency = new QFilter("currency", "=", (pageViewMemberMap.get(DimTypesEnum.CURRENCY.getNumber())).p1);
                QFilter temfilter = new QFilter("template", "=", getTemplateModel().getId());
                // Looks for the non-CSTE report with the same model, template and dimensions; a
                // committed one blocks editing, and none found allows it.
                QFilter type = new QFilter("reporttype", "!=", ReportType.CSTE.index);
                DynamicObject dot = QueryServiceHelper.queryOne("bcm_reportentity", "reportstatus", new QFilter[]{org, scenario, year
                        , period, currency, model, temfilter, type});
                return dot == null || !dot.getString("reportstatus").equals(ReportStatusEnum.COMMIT.status());
            } else {
                return true;
            }
        } else {
            return true;
        }
    }

    private boolean isCommitOrComplete() {
        return new ReportStyleHandle(this).isCommitOrCompleteForReport();
    }

    protected boolean isModified () {
        // Counts as modified only with the tab visible, the modify flag set and an entity present.
        return isTrueFlagInCache("ISVISIBLE_RPT_TAB") && isTrueFlagInCache("is_modify") && !noEntity();
    }

    protected void setModified (boolean isModified) {
        cacheTrueOrFalseFlag("is_modify", isModified);
    }

    private  void intWeaveInfo() {
        // Cleared first so unit data from an earlier pass does not stay when no currency cell is
        // found.
        getPageCache().remove("positionOfUnit");
        getPageCache().remove("CurrencyUnitInfo");
        Sheet sheet = this.getEffectiveSheet();
        Map<DimTypesEnum, Object> namemap = getCurrentReportCommonParam("name");
        sheet.iteratorCells(cell -> {
            if (cell == null) {
                return;
            }
            String formlua = cell.getFormula();
            if (formlua != null && !"".equals(formlua) && !"null".equals(formlua)) {
                String cellvalue = null;
                if (formlua.startsWith(WeaveInfoEnum.UNIT.getFormlua())) {
                    // Drops the first 5 characters and the last one; a 12-character formula leaves
                    // 6 characters of text.
                    String ss = formlua.substring(5, formlua.length() - 1);
                    cellvalue = ss +" "+ namemap.get(DimTypesEnum.ENTITY);

                } else if (formlua.startsWith(WeaveInfoEnum.DATE.getFormlua())) {
                    String ss = formlua.substring(5, formlua.length() - 1);
                    cellvalue = ss +" "+ namemap.get(DimTypesEnum.YEAR)+ namemap.get(DimTypesEnum.PERIOD);

                } else if (formlua.startsWith(WeaveInfoEnum.CURRENCY.getFormlua())) {
                    // Currency formulas drop 9 leading characters instead of 5, plus the last one.
                    String ss = formlua.substring(9, formlua.length() - 1);
                    String curname = namemap.get(DimTypesEnum.CURRENCY).toString();
                    // The default currency name is replaced by the entity's currency name for the
                    // current year and period, if one is found.
                    if (ResManager.loadKDString("默认币", "AbstractMultiReportPlugin_145", "fi-bcm-formplugin", new Object[0]).equals(curname)) {
                        Map<DimTypesEnum, Object> ids = getCurrentReportCommonParam("id");
                        DynamicObject cur = getCurrencyDynaObjByOrgId(Long.parseLong(ids.get(DimTypesEnum.ENTITY).toString()), Long.parseLong(ids.get(DimTypesEnum.YEAR).toString()), Long.parseLong(ids.get(DimTypesEnum.PERIOD).toString()));
                        if (cur != null) {
                            curname = cur.getString("name");
                        }
                    }

                    // The RMB name is shown as the yuan unit.
                    if (ResManager.loadKDString("人民币", "AbstractMultiReportPlugin_146", "fi-bcm-formplugin", new Object[0]).equals(curname)) {
                        curname = ResManager.loadKDString("元", "AbstractMultiReportPlugin_147", "fi-bcm-formplugin", new Object[0]);
                    }

                    cellvalue = ss +" "+ curname;
                    // Stored as "col:row"; the unit info joins text and currency name with
                    // "UNIT-INFO".
                    getPageCache().put("positionOfUnit", cell.getCol() + ":" + cell.getRow());
                    getPageCache().put("CurrencyUnitInfo", ss + "UNIT-INFO" + curname);
                }

                // Only changed cells are written and marked, so unchanged cells are not flagged.
                if (cellvalue != null && !cellvalue.equals(cell.getValue())) {
                    cell.setChangeVal(true);
                    cell.setValue(cellvalue);
                }

            }
        });
    }
    
    private Set<String> getAllMemberNumbers(String ctrlKey, String entityNumber) {
        Set<Long> allMemberIds = getAllMemberByRange(ctrlKey);
        Set<String> allMemberNumbers = Sets.newHashSet();
        allMemberIds.stream().forEach(memberId -> {
            // Ids become numbers; duplicate numbers collapse in the set.
            IDNumberTreeNode member = MemberReader.findMemberById(getModelId(), entityNumber, memberId);
            allMemberNumbers.add(member.getNumber());
        });

        return allMemberNumbers;
    }


    /**
     * 通过范围规则获得所有符合条件的成员Id
     *
     * @param ctrlKey
     * @return
     */
    private Set<Long> getAllMemberByRange(String ctrlKey) {
        List<PageDimensionEntry> pe = this.getTemplateModel().getPageDimensionEntries();
        List<FilterDimensionEntry> fes = this.getTemplateModel().getFilterDimensionEntries();
        Set<Long> pks = new HashSet<>();
        // Overwritten on every matching entry, so the last match decides the dimension used for
        // the permission filter.
        long dimensionId = 0;
        String modelid = String.valueOf(this.getTemplateModel().getModelId());
        // 期间
        Set<Long> periodIds = new HashSet<>(4);
        for (PageDimensionEntry pey : pe) {
            List<Member> lm = pey.getMembers();
            for (Member member : lm) {
                String entity = member.getDataEntityNumber();
                String entity1 = null;
                // For user-defined dimensions the key is rebuilt as entity + "_" + dimension
                // number in lower case, so it matches only that one dimension's tree; other
                // dimensions compare the plain entity number.
                if (ctrlKey.startsWith("bcm_userdefinedmembertree")) {
                    entity1 = (entity + "_" + member.getDimension().getNumber()).toLowerCase(Locale.ENGLISH);
                } else {
                    entity1 = entity;
                }
                if (ctrlKey.equals(entity1)) {
                    kd.fi.bcm.business.template.model.Dimension dim = member.getDimension();
                    if (dim != null) {
                        dimensionId = dim.getId();
                    } else {
                        // A template member with no dimension means the template has not been
                        // saved yet.
                        throw new KDBizException(ResManager.loadKDString("请先保存模板。", "AbstractMultiReportPlugin_148", "fi-bcm-formplugin", new Object[]{}));
                    }
                    Long memberid = member.getId();
                    int range = member.getScope();
                    Set<Long> pk = QueryMemberDetailsHelper.queryMemberIdsByRange(entity, memberid, range, modelid, DetailTypeEnum.OTHERS);
                    pks.addAll(pk);
                    if ("bcm_periodmembertree".equals(ctrlKey)) {
                        periodIds.addAll(pk);
                    }

                }
            }
        }

        for (FilterDimensionEntry fe : fes) {
            List<FilterDimMember> members = fe.getMembers();
            for (FilterDimMember member : members) {

                if (!member.isCustom()) {
                    String entity = member.getDataEntityNumber();
                    String entity1 = null;
                    if (ctrlKey.startsWith("bcm_userdefinedmembertree")) {
                        entity1 = (entity + "_" + member.getDimension().getNumber()).toLowerCase(Locale.ENGLISH);
                    } else {
                        entity1 = entity;
                    }
                    if (ctrlKey.equals(entity1)) {
                        kd.fi.bcm.business.template.model.Dimension dim = member.getDimension();
                        if (dim != null) {
                            dimensionId = dim.getId();
                        } else {
                            throw new KDBizException(ResManager.loadKDString("请先保存模板。", "AbstractMultiReportPlugin_148", "fi-bcm-formplugin", new Object[]{}));
                        }
                        Long memberid = member.getId();
                        int range = member.getScope();
                        Set<Long> pk = QueryMemberDetailsHelper.queryMemberIdsByRange(entity, memberid, range, modelid, DetailTypeEnum.OTHERS);
                        pks.addAll(pk);
                        if ("bcm_periodmembertree".equals(ctrlKey)) {
                            periodIds.addAll(pk);
                        }

                    }
                } else { // 自定义维度
                    kd.fi.bcm.business.template.model.Dimension dim = member.getDimension();

                    String entity = dim.getMemberEntityNumber();
                    String entity1 = null;
                    if (ctrlKey.startsWith("bcm_userdefinedmembertree")) {
                        entity1 = (entity + "_" + dim.getNumber()).toLowerCase(Locale.ENGLISH);
                    } else {
                        entity1 = entity;
                    }
                    if (ctrlKey.equals(entity1)) {
                        dimensionId = dim.getId();
                        MembProperty membPro = member.getMembProperty();
                        Long valueid = membPro.getId();
                        // The scope is read as an Integer; an absent scope would fail on unboxing.
                        int range = (Integer) membPro.get("scope");
                        Set<Long> pk = QueryMemberDetailsHelper.getMemberIdsByDefinedRange(entity, valueid, membPro.getNumber(), range, modelid, DetailTypeEnum.OTHERS);
                        pks.addAll(pk);
                    }
                }
            }
        }

        List<PageDimPropEntry> prop = this.getTemplateModel().getPagePropEntries();
        for (PageDimPropEntry pey : prop) {
            kd.fi.bcm.business.template.model.Dimension lm = pey.getDimension();
            String entity = lm.getMemberEntityNumber();
            String entity1 = null;
            if (ctrlKey.startsWith("bcm_userdefinedmembertree")) {
                entity1 = (entity + "_" + lm.getNumber()).toLowerCase(Locale.ENGLISH);
            } else {
                entity1 = entity;
            }

            if (ctrlKey.equals(entity1)) {
                dimensionId = lm.getId();
                List<MembProperty> cp = pey.getAllMembProperties();
                for (MembProperty mpy : cp) {
                    Long valueid = mpy.getId();
                    int range = (Integer) mpy.get("scope");
                    Set<Long> pk = QueryMemberDetailsHelper.getMemberIdsByDefinedRange(entity, valueid, mpy.getNumber(), range, modelid, DetailTypeEnum.OTHERS);
                    pks.addAll(pk);
                }


            }

        }
        // Permission data for user-defined dimensions is keyed by the shared tree entity, not the
        // per-dimension key; dimensionId is whichever matching entry was seen last.
        if (ctrlKey.startsWith("bcm_userdefinedmembertree")) {
            delMemberPerm(pks, "bcm_userdefinedmembertree", dimensionId, modelid);
        } else {
            delMemberPerm(pks, ctrlKey, dimensionId, modelid);
        }
        if (ctrlKey.equals("bcm_periodmembertree")) {
            // 只保留情景期间，并补回其父级
            Set<Long> pk = getPeriodMemberIds();
            pks.retainAll(pk);
            // Parents are re-added only when the scene filter dropped some template periods; they
            // are looked up only among periodIds, so an ancestor outside the template range ends
            // the walk.
            if (periodIds.size() > 0 && periodIds.size() > pks.size()) {
                Map<Object, DynamicObject> periodMembers = BusinessDataServiceHelper.loadFromCache(periodIds.toArray(), "bcm_periodmembertree");
                Set<Long> allParent = new HashSet<>(); //所有父级的枚举数据
                for (Long id : pks) {
                    allParent = getAllParent(periodMembers, id, allParent);
                }
                pks.addAll(allParent);
            }
        }

        return pks;
    }

    /**
     * 查询所有父级数据
     *
     * @param periodMembers 原始全量数据
     * @param id
     * @return
     */
    private Set<Long> getAllParent(Map<Object, DynamicObject> periodMembers, Long id, Set<Long> allParent) {
        DynamicObject period = periodMembers.get(id);
        if (period != null) {
            allParent.add(period.getLong("id"));
            if (period.getLong("parent.id") != 0L) {
                Set<Long> all = getAllParent(periodMembers, period.getLong("parent.id"), allParent);
                allParent.addAll(all);
            }
        }
        return allParent;
    }

    private void delMemberPerm(Set<Long> pks, String ctrlKey, long dimensionId, Object modelid) {
        // When the model is in the user's limited-model set, no member is removed here.
        Set<Long> modelIds = MemberPermHelper.getLimitedModelListByUser();
        if (modelIds.contains(Long.valueOf(modelid.toString()))) {
            return;
        }
        Set<Long> noPermissionIds = MemberPermHelper.getNoPermissionIds(ctrlKey, dimensionId, modelid);
        Iterator<Long> itPks = pks.iterator();
        while (itPks.hasNext()) {
            if (noPermissionIds.contains(itPks.next())) {
                itPks.remove();
            }
        }
    }

    /**
     * 获取期间成员，直接取情景期间（排除未选择调整期数的调整期）
     *
     * @return
     */
    protected Set<Long> getPeriodMemberIds() {
        Set<Long> pk = new HashSet<>();
        DynamicObjectCollection col = null;
        try {
            Object obj = this.getModel().getValue("bcm_scenemembertree");
            if (obj == null) {
                // This exception is caught just below, so a missing scene on the form falls back
                // to the scene in the report parameters instead of reaching the user.
                throw new KDBizException(ResManager.loadKDString("请选择情景!", "AbstractMultiReportPlugin_149", "fi-bcm-formplugin", new Object[]{}));
            }
            col = (DynamicObjectCollection) ((DynamicObject) obj).get("sceneperiod");
        } catch (Exception e) {
            // 取不到界面情景时按报表参数中的情景加载
            Long id = LongUtil.toLong(getCurrentReportCommonParam("id").get(DimTypesEnum.SCENARIO));
            col = (DynamicObjectCollection) BusinessDataServiceHelper.loadSingle("bcm_scenemembertree", "id,sceneperiod", new QFBuilder("id", "=", id).toArray())
                    .get("sceneperiod");
        }
        col.forEach(e -> pk.add(e.getDynamicObject("fbasedataid").getLong("id")));
        // 过滤调整数年份
        QFilter qFilter = new QFilter("id", "in", pk);
        DynamicObjectCollection coll = QueryServiceHelper.query("bcm_periodmembertree", "id,number,isadjust,useyear", qFilter.toArray());
        String year = (String) getCurrentReportCommonParam("number").get(DimTypesEnum.YEAR);
        if (StringUtils.isNotEmpty(year)) {
            // Only adjustment periods are dropped, and only when their useyear text does not
            // contain the current year number; this is a substring check, not an exact match.
            coll.removeIf(m -> m.getBoolean("isadjust") && !m.getString("useyear").contains(year));
        }
        // If the query or the year filter leaves nothing, pk keeps the unfiltered scene period ids
        // rather than returning an empty set.
        if (!coll.isEmpty()) {
            pk.clear();
            coll.forEach(e -> pk.add(e.getLong("id")));
        }
        return pk;
    }

    /**
     * 通过entityNumber获得维度名称
     *
     * @param ctrlKey
     * @return
     */
    private String getDimName(String ctrlKey) {
        String simp = null;
        if (ctrlKey.startsWith("bcm_userdefinedmembertree")) {
            // User-defined dimensions share one tree entity, so their control key is that entity
            // plus an underscore and the lower-cased dimension number; for dimension number "AbC"
            // the key is "bcm_userdefinedmembertree_abc" and simp becomes "abc".
            simp = ctrlKey.substring(26); // 截取掉bcm_userdefinedmembertree_的长度
            ctrlKey = "bcm_userdefinedmembertree";
        }
        List<PageDimensionEntry> pe = this.getTemplateModel().getPageDimensionEntries();
        for (PageDimensionEntry pey : pe) {

            if (ctrlKey.equals(pey.getDimension().get("memberentitynumber"))) {
                if (simp == null) {
                    return pey.getDimension().getName();
                } else if (simp.equals(pey.getDimension().getNumber().toLowerCase(Locale.ENGLISH))) {
                    return pey.getDimension().getName();
                }
            }
        }
        List<PageDimPropEntry> pageprop = this.getTemplateModel().getPagePropEntries();
        for (PageDimPropEntry pey : pageprop) {
            if (ctrlKey.equals(pey.getDimension().get("memberentitynumber"))) {
                if (simp == null) {
                    return pey.getDimension().getName();
                } else if (simp.equals(pey.getDimension().getNumber().toLowerCase(Locale.ENGLISH))) {
                    return pey.getDimension().getName();
                }
            }

        }
        // Returns null when neither page dimensions nor page property dimensions match; filter
        // dimensions are not searched.
        return null;
    }


    /**
     * 点击保存按钮时执行，主要实现非财务报表信息内容的保存至数据库操作
     */
    protected void actionSaveNotFin() {

        // The postman must have been put in the page cache under "notFinPostman" before save is
        // clicked.
        ReportPostmanByEntity pm = (ReportPostmanByEntity) deSerializedBytes(getPageCache().get("notFinPostman"));
        saveNotFinReport(pm);
        writeLog(ResManager.loadKDString("保存", "AbstractMultiReportPlugin_142", "fi-bcm-formplugin", new Object[0]), ResManager.loadKDString("非财务信息保存成功", "AbstractMultiReportPlugin_150", "fi-bcm-formplugin", new Object[0]));
        this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "AbstractMultiReportPlugin_151", "fi-bcm-formplugin", new Object[0]));

    }

    /**
     * 保存非财务信息内容
     *
     * @param pm
     */
    private void saveNotFinReport(ReportPostmanByEntity pm) {

        DynamicObject record = queryNonFinReport(pm, false);
        //报表不是编制中或打回状态不允许保存
        if (record != null && !ReportStatusEnum.WEAVING.status().equals(record.getString("reportstatus"))
                && !ReportStatusEnum.BACK.status().equals(record.getString("reportstatus"))) {
            this.getView().showTipNotification(ResManager.loadKDString("报表不是编制中或打回状态不允许保存。", "AbstractMultiReportPlugin_139",
                    "fi-bcm-formplugin", new Object[0]));
            return;
        }

        boolean isExists = true;
        if (record == null) {
            isExists = false;
        }

        record = record == null ? ORM.create().newDynamicObject("bcm_reportentity") : record;

        record.set("model", pm.getModelPK());
        record.set("fyear", pm.getYearPK());
        record.set("period", pm.getPeriodPK());
        // Currency is stored after the same mapping used in queryNonFinReport, so the lookup finds
        // what was saved.
        record.set("currency", fixBaseCurrency2MembCurrency(pm.getCurrencyPK(), pm.getModelPK()).get("id"));// 币种
        record.set("entity", pm.getEntityPK(null));
        // The template comes from the first pair; an empty pair list throws here.
        record.set("template", pm.getTemplatePK(pm.getPairs().get(0)));
        // Saving always resets the status to WEAVING, so a BACK report becomes WEAVING again.
        record.set("reportstatus", ReportStatusEnum.WEAVING.status()); // 改变报表状态
        record.set("modifier", getUserId());
        record.set("modifytime", this.getCurrentSysTime());
        Long notFinRecordId = 0L;
        if (!isExists) {
            record.set("creator", getUserId());
            record.set("createtime", this.getCurrentSysTime());
        } else {
            // A stored value of 0 tells saveNotFinContent to create a new content row.
            notFinRecordId = record.getLong("nofin.id");
        }
        // The content row is written first because its id fills the "nofin" reference; this write
        // happens outside the transaction below.
        notFinRecordId = saveNotFinContent(pm, notFinRecordId);
        record.set("nofin", notFinRecordId);
        // 保存
        try (TXHandle tx = TX.required()) {
            try {

                BusinessDataWriter.save(record.getDataEntityType(), new Object[]{record});
                MyTaskStatusHelper.synchronizeTaskStatus(new DynamicObject[]{record}, false);

            } catch (Throwable e) {
                // The failure is rethrown carrying only its message, after marking the transaction
                // for rollback.
                tx.markRollback();
                throw new KDBizException(e.getMessage());
            }
        }

    }

    private Long saveNotFinContent(ReportPostmanByEntity pm, long notFinRecordId) {
        DynamicObject dot;
        // 0 means no content row exists yet, so a new one is created with the same model, year,
        // period, currency, entity and template as the report.
        if (notFinRecordId == 0) {
            dot = BusinessDataServiceHelper.newDynamicObject("bcm_nofinancialentity");
            dot.set("model", pm.getModelPK());
            dot.set("year", pm.getYearPK());
            dot.set("period", pm.getPeriodPK());
            dot.set("currency", fixBaseCurrency2MembCurrency(pm.getCurrencyPK(), pm.getModelPK()).get("id"));// 币种
            dot.set("entity", pm.getEntityPK(null));
            dot.set("template", pm.getTemplatePK(pm.getPairs().get(0)));
        } else {
            dot = BusinessDataServiceHelper.loadSingle(notFinRecordId, "bcm_nofinancialentity");
        }

        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        // The text is the current client state of the rich-text control, so it reflects unsaved
        // edits in the view.
        String content = (String) proxy.getViewState("notfininfo");
        dot.set("text", content);
        BusinessDataWriter.save(dot.getDataEntityType(), new Object[]{dot});
        return dot.getLong("id");
    }

    private DynamicObject queryNonFinReport(ReportPostmanByEntity pm, boolean isOnlyQueryTextField) {

        QFilter entFilter = new QFilter("entity.id", "=", pm.getEntityPK(null));
        QFilter currFilter = new QFilter("currency.id", "=", fixBaseCurrency2MembCurrency(pm.getCurrencyPK(), pm.getModelPK()).get("id"));
        QFilter yearFilter = new QFilter("fyear.id", "=", pm.getYearPK());
        QFilter periodFilter = new QFilter("period.id", "=", pm.getPeriodPK());
        QFilter modelFilter = new QFilter("model.id", "=", pm.getModelPK());
        QFilter templateFilter = new QFilter("template.id", "=", pm.getTemplatePK(pm.getPairs().get(0)));

        DynamicObject report = QueryServiceHelper.queryOne(
                "bcm_reportentity",
                "id,nofin.text",
                new QFilter[]{entFilter, currFilter, yearFilter, periodFilter, modelFilter, templateFilter});
        // For text reads the light query row with id and nofin.text is returned; for saving, the
        // full entity is loaded so it can be changed and written back.
        if (!isOnlyQueryTextField && report != null) {
            report = BusinessDataServiceHelper.loadSingle(report.get("id"), "bcm_reportentity");
        }
        return report;
    }

    /**
     * 查询非财务信息富文本内容
     *
     * @param pm
     */
    public List<ComponentInfo> getNotFinInfoByPostman(ReportPostmanByEntity pm) {
        List<ComponentInfo> components = new ArrayList<>();
        DynamicObject report = queryNonFinReport(pm, true);
        ComponentInfo component = new ComponentInfo(
                "notfininfo",
                ResManager.loadKDString("非财务信息", "AbstractMultiReportPlugin_152", "fi-bcm-formplugin", new Object[0]),
                MultiTabReportProcess4TaskPlugin.ComponentType.RICHTXT,
                report == null ? "" : report.getString("nofin.text"));
        components.add(component);
        return components;
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        super.hyperLinkClick(evt);
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        Object data = evt.getReturnData();
        boolean byrowkey = false;
        String opName = "";
        switch (actionId) {
            case "bcm_confirm":
                Object rdata=evt.getReturnData();
                // An empty return only records a data-collect entry in the to-execute state.
                // Otherwise the return data is expected to be a DataCollectModel.
                if(rdata == null || StringUtils.isEmpty(String.valueOf(rdata))){
                    List<DynamicObject> dataCollectList = new ArrayList<>();
                    Map<String, Object> ids = getCurrentReportCommonParam4StringKey("id");
                    dataCollectList.add((kd.fi.bcm.formplugin.util.DataCollectUtil.assemDataCollect(getTemplateId(), getModelId(), ids, String.valueOf(DataCollectRecordEnum.TOEXCUTE.getIndex()))));
                    DataCollectUtil.saveDataCollects(dataCollectList);
                }else {
                    DataCollectModel msg = (DataCollectModel) evt.getReturnData();
                    // With dimensions, business rules run and the whole report is reloaded.
                    // Otherwise only formula values are patched into the model and client.
                    if (msg.isHasDim()) {
                        execBizRule();
                        refreshReport();
                        updateClientSpreadValues();
                    } else {
                        kd.fi.bcm.formplugin.util.DataCollectUtil.updataFormulaValue(this.getSpreadModel(), msg, this.getClientViewProxy(), this.getSpreadKey(), getCurrentTabModel().getSpreadJson());
                        this.refreshClientRptValue();
                    }
                    this.showCalculateTips(msg.getMsg());
                    // Both branches end by asking the client for its spread JSON, which is then
                    // saved through saveSpreadJsonAfterCalculate.
                    invokeSaveSpreadJsonAfterCalculate();
                }
                break;

            case "convert_confirm":
                //获取折算路径计算的范围数据
                if (data != null) {
                    Map<DimTypesEnum, Object> idparam = getCurrentReportCommonParam("id");
                    Map<DimTypesEnum, Object> numparam = getCurrentReportCommonParam("number");
                    Pair<Long, String> model = Pair.onePair(getModelId(), getModelNumber());
                    Pair<Long, String> entity = Pair.onePair((Long) idparam.get(DimTypesEnum.ENTITY), (String) numparam.get(DimTypesEnum.ENTITY));
                    Pair<Long, String> fy = Pair.onePair((Long) idparam.get(DimTypesEnum.YEAR), (String) numparam.get(DimTypesEnum.YEAR));
                    Pair<Long, String> period = Pair.onePair((Long) idparam.get(DimTypesEnum.PERIOD), (String) numparam.get(DimTypesEnum.PERIOD));
                    Pair<Long, String> scene = Pair.onePair((Long) idparam.get(DimTypesEnum.SCENARIO), (String) numparam.get(DimTypesEnum.SCENARIO));

                    List<Pair<Long, String>> cvtPaths = (List<Pair<Long, String>>) data;
                    cvtPaths = ConvertServiceHelper.getCurrectCvtPath(cvtPaths, entity.p1, fy.p1, period.p1);
                    //折算路径的源币种与目标币种相同时，不触发折算
                    if (cvtPaths.size() == 2 && cvtPaths.get(0).p2.equals(cvtPaths.get(1).p2)) {
                        return;
                    }
                    Set<String> errorMsgs = ConvertServiceHelper.convertByPath(cvtPaths, model, entity, fy, period, scene);
                    if (errorMsgs.isEmpty()) {
                        try {
                            // The extension-model conversion runs only when isConvertFinish
                            // returns false. Any exception from either call becomes one more entry
                            // in errorMsgs, so it is reported together with the others.
                            boolean needExcute = ConvertUtil.isConvertFinish(model.p2, scene.p2, fy.p2, period.p2, entity.p2, cvtPaths.get(0).p2, "IRpt", cvtPaths.get(1).p2);
                            if (!needExcute) {
                                List<ConvertExtParam> params = getConvertExtParams(cvtPaths, model, entity, fy, period, scene);
                                ExtConvertServiceHelper.convertByPathOfExtendModel(params);
                            }
                        } catch (Exception e) {
                            errorMsgs.add(e.getMessage());
                        }
                    }

                    // All errors are shown in one message, one per line. The return skips the
                    // success notice, both log entries and the save of the converted reports.
                    if (!errorMsgs.isEmpty()) {
                        StringBuilder sb = new StringBuilder();
                        errorMsgs.forEach(e -> sb.append(e).append('\n'));
                        this.getView().showMessage(ResManager.loadKDString("折算存在以下问题", "AbstractMultiReportPlugin_153", "fi-bcm-formplugin", new Object[0]),
                                sb.toString(), MessageTypes.Default);
                        return;
                    }
                    this.getView().showSuccessNotification(ResManager.loadKDString("折算成功。", "AbstractMultiReportPlugin_154", "fi-bcm-formplugin", new Object[0]));
                    //日志
                    writeLog(ResManager.loadKDString("折算", "AbstractMultiReportPlugin_155", "fi-bcm-formplugin", new Object[0])
                            , ResManager.loadKDString("折算操作成功", "AbstractMultiReportPlugin_156", "fi-bcm-formplugin", new Object[0]));
                    writeLog(ResManager.loadKDString("折算后倒挤", "AbstractMultiReportPlugin_157", "fi-bcm-formplugin", new Object[0])
                            , ResManager.loadKDString("折算后倒挤操作成功", "AbstractMultiReportPlugin_158", "fi-bcm-formplugin", new Object[0]));

                    // The report is reloaded only when no currency is set, or when the current
                    // currency is neither the path's first entry nor numbered "EC".
                    if (idparam.get(DimTypesEnum.CURRENCY) == null || ((idparam.get(DimTypesEnum.CURRENCY) != null) && (!idparam.get(DimTypesEnum.CURRENCY).equals(cvtPaths.get(0).p1) && !"EC".equals(numparam.get(DimTypesEnum.CURRENCY))))) {
                        refreshReport();
                        updateClientSpreadValues();
                    }
                    invokeSaveConvertReportEvent(cvtPaths);
                }
                break;

            // No break here on purpose: pasteFloat clears the "processing" flag, sets byrowkey to
            // true and falls through into the cellF7 handling. Adding a break would stop pasted
            // float rows from being filled.
            case "pasteFloat":
                this.getPageCache().remove("processing");
                byrowkey = true;
            case "cellF7":
                f7CallBack(evt, byrowkey);
                break;
            case "dimmemberadd":
                // This runs only when user-defined dimensions are cached. The map is read from the
                // page cache when it is not yet held, and the handler returns if neither exists.
                if (getPageCache().get("userdefineddim") != null) {
                    List<String> userdefined = CellDataTypeUtil.getUserDefined(this.getModelId(), this.getPageCache());
                    if (dimCacheInfo == null) {
                        String serial = getPageCache().get("DataTypeAcctCacheKey");
                        if (StringUtils.isEmpty(serial)) {
                            return;
                        }
                        dimCacheInfo = (Map<String, DataTypeAcctCacheInfo>) deSerializedBytes(serial);

                    }
                    // Each user-defined dimension's entry is set to null, and the whole map is
                    // written back so later requests see it.
                    for (String dim : userdefined) {
                        dimCacheInfo.put(dim, null);
                    }
                    getPageCache().put("DataTypeAcctCacheKey", toByteSerialized(dimCacheInfo));
                }
                break;
            case "carry_confirm":
                // The flag is put in the thread cache before refreshReport, so it applies to that
                // refresh within this request.
                ThreadCache.put("needCheckPerm", true);
                this.refreshReport();
                ReportStyleHandle reportStyleHandle = new ReportStyleHandle(this);
                reportStyleHandle.statusControl(false);
                this.updateClientSpreadValues();
                break;
            case "bcm_tempformula_view":
                if (evt.getReturnData() == null) return;
                Table<Integer, Integer, String> formulas = (Table<Integer, Integer, String>) evt.getReturnData();
                // Each returned formula is written at its row and column key. The model is then
                // cached so the formulas survive to the next request.
                formulas.cellSet().forEach(c -> getEffectiveSheet().getCell(c.getRowKey(), c.getColumnKey()).setFormula(c.getValue()));
                cacheSpreadModel();
                break;
            case "datacollect_callback":
                boolean isCalStaging = ConfigServiceHelper.getBoolParam(getModelId(), "isCalStaging");
                // Progress is reset to "0" before any early return.
                this.getPageCache().put("datacollect_progress", "0");
                // The collect stores its spread model under "sm". Without it there is nothing to
                // reload. It is removed after reading so a later callback cannot reuse it.
                if (StringUtil.isEmptyString(getPageCache().get("sm"))) {
                    return;
                }
                this.spread = JsonSerializerUtil.toSpreadManager(this.getPageCache().get("sm"));
                this.getPageCache().remove("sm");
                if (this.getTemplateModel().isSaveByDim()) {
                    ThreadCache.put("needCheckPerm", true);
                    // Business rules run only for templates saved by dimension, and not in staging
                    // mode.
                    if(!isCalStaging) execBizRule();
                }
                this.refreshReport();
                this.updateClientSpreadValues();
                String succnums = this.getPageCache().get("succnums");
                String failnums = this.getPageCache().get("failnums");
                this.showCalculateTips(succnums + "!" + failnums);
                writeDatacollectOpLog(succnums, failnums);
                this.setRefreshListFlag();
                // In staging mode the sheet's user object may carry "cic" (mark as modified) and
                // "cri" (a report id). Both are consumed and removed here. The break skips the
                // client JSON save done in the other mode.
                if(isCalStaging){
                    if(this.getEffectiveSheet().getUserObject().containsKey("cic"))
                    {
                        this.setModified(true);
                        this.getEffectiveSheet().getUserObject().remove("cic");
                        this.cacheSpreadModel();
                    }
                    if(this.getEffectiveSheet().getUserObject().containsKey("cri"))
                    {
                        long reportid=(long)this.getEffectiveSheet().getUserObject().get("cri");
                        Map<String, Long> filterMap = this.commonFilterMap();
                        DynamicObject record = this.queryReportRecord(filterMap, "modifytime");
                        if (record != null) {
                            this.getCurrentReportTabInfo().setReportListModifier(getUserId());
                            this.getCurrentReportTabInfo().setReportListModifytime(record.getDate("modifytime"));
                            this.getCurrentReportTabInfo().setReportListStatus(ReportStatusEnum.WEAVING.status());
                            this.getCurrentReportTabInfo().setReportListInfo("report", reportid);
                            this.getCurrentReportTabInfo().setReportId(reportid);
                            this.cacherReportTabManager();
                        }
                        this.getEffectiveSheet().getUserObject().remove("cri");
                        this.cacheSpreadModel();
                    }
                    break;
                }
                this.invokeSaveSpreadJsonAfterCalculate();
                break;
            case "bcm_celldifference":
                if (evt.getReturnData() != null) {
                    kd.fi.bcm.common.Tuple<List<Map<String, Object>>, SpreadManager, String> result = (kd.fi.bcm.common.Tuple<List<Map<String, Object>>, SpreadManager, String>) ObjectSerialUtil.deSerializedBytes((String) evt.getReturnData());
                    String p3 = result.p3;
                    List<Map<String, Object>> maps = result.p1;
                    // "newentry" writes values into the server model with the change flag cleared,
                    // so they are not treated as user edits. "option" only pushes the values to
                    // the client.
                    if ("newentry".equals(p3)) {
                        maps.forEach(map -> {
                            Cell cell = this.getEffectiveSheet().getCell(Integer.parseInt(map.get("r").toString()), Integer.parseInt(map.get("c").toString()));
                            cell.setValue(map.get("v"));
                            cell.setChangeVal(false);
                        });
                        this.cacheSpreadModel();
                    }
                    if ("option".equals(p3)) {
                        SpreadClientInvoker.invokeUpdataValueMethod(this.getClientViewProxy(), "report", maps);
                    }
                }
                break;
            case "commit_callback":
                if (data != null) {
                    opName = ResManager.loadKDString("上报", "AbstractMultiReportPlugin_75", "fi-bcm-formplugin", new Object[0]);
                    getPageCache().put("opName", opName);
                    actionCommitReport("btn_commit", (Map) data);
                    setRefreshListFlag();
                    setReportStausBar(null);
                    controlSpreadStyle(null);
                }
                break;
            case "sendback_callback":
                if (data != null) {
                    opName = ResManager.loadKDString("打回", "AbstractMultiReportPlugin_77", "fi-bcm-formplugin", new Object[0]);
                    getPageCache().put("opName", opName);
                    actionBackReport("btn_back", (Map) data);
                    setRefreshListFlag();
                    setReportStausBar(null);
                    //解锁
                    SpreadClientInvoker.invokeUnLockSheetMethod(getClientViewProxy(), "report", Collections.singletonList(getEffectiveSheet().getSheetName()));
                    this.controlSpreadStyle(null);
                    getView().setEnable(Boolean.valueOf(true), new String[]{"btn_datacollect"});
                }
                break;
            default:
                break;
        }
    }

    private void writeDatacollectOpLog(String succnums, String failnums){
        //入口为报表列表则记录操作日志
        String entityNumber = getEntityNumber();
        // An operation log is written only when the report was opened from the report list.
        if (StringUtils.isNotEmpty(entityNumber) && "bcm_report_list".equals(entityNumber)) {
            String bizEntityNumber="bcm_report_list";
            String orgName = (String) getCurrentReportCommonParam("name").get(DimTypesEnum.ENTITY);
            TemplateModel templateModel = getTemplateModel();
            String templateNumber = templateModel.getNumber();
            String templateName = templateModel.getName();
            String logs = String.format(ResManager.loadKDString("%1$s %2$s %3$s,%4$s%5$s%6$s条,%7$s%8$s条",
                    "AbstractMultiReportPlugin_205", "fi-bcm-formplugin", new Object[0]),
                    orgName, templateNumber, templateName, OpItemEnum.DATACOLLECT.getName(), ResultStatusEnum.SUCCESS.getName(),succnums,
                    ResultStatusEnum.FAIL.getName(),failnums);
            OperationLogUtil.writeOperationLog(OpItemEnum.DATACOLLECT.getName(), logs, modelId, bizEntityNumber);
        }
    }

    private void f7CallBack(ClosedCallBackEvent evt, boolean byrowkey) {
        // A cancelled selector clears the pending paste index.
        if (evt.getReturnData() == null) {
            this.getPageCache().remove("pasteindex");
            return;
        }
        Object result = evt.getReturnData();
        fillF7callBack(byrowkey, result);
    }

    private void fillF7callBack(boolean byrowkey, Object result) {
        if (result instanceof ListSelectedRowCollection) {
            ListSelectedRowCollection coll = (ListSelectedRowCollection) result;
            // An empty selection is handled like a cancel.
            if (coll.size() == 0) {
                this.getPageCache().remove("pasteindex");
                return;
            }
        }
        List<String> numbers = this.dealExtCellF7CallBack(result, byrowkey);
        numbers.addAll(this.dealCellF7CallBack(result, byrowkey));
        if (updateenumindex != null) {
            PositionInfo ps = TemplateFloatUtil.getPositionInfobyMemberCell(this.getSpreadModel(), this.getSelectorStartRow(), this.getSelectorStartCol());
            if (ps != null) {
                FloatLogicImpl.UpdateEnumByindex(this, updateenumindex, ps.getAreaRange());
                this.controlFloatStyle(numbers, FloatLogicImpl.getRangeForF7Back(this.getSpreadModel(), this.getSpreadSelector(), result));
                SpreadClientInvoker.invokeUpdataValueMethod(this.getClientViewProxy(), this.getSpreadKey(), this.commands);
            }
        }
    }

    /**
     * The client returns the spread JSON by calling the method named in "invokemethod".
     * saveSpreadJsonAfterCalculate must stay public under that exact name.
     */
    public void invokeSaveSpreadJsonAfterCalculate() {
        Map<String, String> params = new HashMap<>(3);
        params.put("callback", "invokeAction");
        params.put("invokemethod", "saveSpreadJsonAfterCalculate");
        SpreadClientInvoker.invokeGetSpreadJsonMethod(this.getClientViewProxy(), "report", params);
    }

    public void saveSpreadJsonAfterCalculate(String json) {
        DynamicObject record = null;
        // The existing record is looked up only when it will be referenced. Otherwise null is
        // passed and saveReportRecord works without it.
        if (this.willBeReferenceReportRecord()) {
            Map<String, Long> filterMap = commonFilterMap();
            record = queryReportRecord(filterMap);
        }
        saveReportRecord(json, record);
        isCacheSpreadModel = true;
    }


    /**
     * @Description 显示公式取数结果的提示信息
     **/
    private void showCalculateTips(Object rdata) {
        // "0!0" means no rule succeeded or failed, so a plain tip replaces the confirm box with
        // the log link.
        if ("0!0".equals(String.valueOf(rdata))) {
            this.getView().showTipNotification(ResManager.loadKDString("没有需要进行公式取数的取数规则。", "AbstractMultiReportPlugin_159", "fi-bcm-formplugin", new Object[0]));
        } else {
            List<MessageBoxLink> msgLinkList = new ArrayList<>();
            MessageBoxLink msgLink = new MessageBoxLink();
            msgLink.setText(ResManager.loadKDString("点击此处", "AbstractMultiReportPlugin_160", "fi-bcm-formplugin", new Object[0]));
            msgLink.setValue("clickthis");
            msgLinkList.add(msgLink);
            String msg = setCollectTipMessage(rdata);
            this.getView().showConfirm(msg, msgLinkList, MessageBoxOptions.OK, ConfirmTypes.Wait, new ConfirmCallBackListener("datacollectlog", this));
        }
    }

    /**
     * @Description 保存折算后各目标币种的报表
     **/
    private void invokeSaveConvertReportEvent(List<Pair<Long, String>> cvtPaths) {
        //排除源币种
        List<Long> convertIds = new ArrayList<>(cvtPaths.size() - 1);
        // Index 0 is the source currency and is skipped. For example, a path of 3 entries gives
        // the 2 ids from indexes 1 and 2. The path must not be empty, because an initial capacity
        // of -1 throws IllegalArgumentException.
        for (int i = 0; i < cvtPaths.size() - 1; i++) {
            convertIds.add(cvtPaths.get(i + 1).p1);
        }
        // The ids go through the page cache because actionSaveConvertReport may run later, from
        // the client callback, instead of in this call.
        getPageCache().put("convertIds", SerializationUtils.toJsonString(convertIds));
        //EC直接保存，否则先从前端获取spread json再保存
        if (isEC()) {
            this.actionSaveConvertReport(getCurrentTabModel().getSpreadJson());
        } else {
            Map<String, String> params = new HashMap<>(16);
            params.put("callback", "invokeAction");
            // Same callback mechanism: actionSaveConvertReport is reached by name from the client,
            // so renaming it breaks the non-EC save.
            params.put("invokemethod", "actionSaveConvertReport");
            SpreadClientInvoker.invokeGetSpreadJsonMethod(this.getClientViewProxy(), "report", params);
        }
    }

    /**
     * Saves one report record per target currency held in the page cache. Existing records keep
     * their creator, create time and status. Missing records are created. Everything is saved in a
     * single call.
     */
    public void actionSaveConvertReport(String spreadJson) {
        String cas = getPageCache().get("convertIds");
        List<Long> convertIds = (List<Long>) SerializationUtils.fromJsonString(cas, List.class);
        List<DynamicObject> objs = new ArrayList<>(10);
        // isForConvert is true only while the target records are filled and saved, and is set back
        // to false after the save.
        isForConvert = true;
        for (long curid : convertIds) {
            Map<String, Long> filterMap = commonFilterMap();
            filterMap.put("bcm_currencymembertree", curid);
            DynamicObject record = queryReportRecord(filterMap);
            boolean isExists = true;
            String oldStatus = "";
            if (record == null) {
                isExists = false;
            } else {
                oldStatus = record.getString("reportstatus");
            }
            // An existing record is reloaded by its id as a full bcm_reportentity before filling.
            // A missing one starts as a new empty object.
            record = record == null ? ORM.create().newDynamicObject("bcm_reportentity") : BusinessDataServiceHelper.loadSingle(record.getLong("id"), "bcm_reportentity");
            if (isExists) {
                record.set("creator", record.get("creator"));
                record.set("createtime", record.get("createtime"));
            }
            fillValue2Record(record, filterMap, isExists, spreadJson);
            // The status is written back after fillValue2Record, so whatever that call puts in
            // reportstatus is replaced by the previous status of an existing report.
            if (isExists) {
                record.set("reportstatus", oldStatus);
            }
            objs.add(record);
        }
        SaveServiceHelper.save(objs.toArray(new DynamicObject[objs.size()]));
        isForConvert = false;
    }

    /**
     * @Description 给采集模板设置提醒信息
     **/
    private String setCollectTipMessage(Object rdata) {
        // rdata must be "success!failure" with two integers, e.g. "3!1" gives 3 and 1. Any other
        // shape throws on parsing or indexing.
        int successSum = Integer.parseInt(String.valueOf(rdata).split("!")[0]);
        int failSum = Integer.parseInt(String.valueOf(rdata).split("!")[1]);
        String reportName = getTemplateModel().getName();
        // With "3!1" the third message is used. "0!0" never reaches here because showCalculateTips
        // handles it first. "#{0}" is passed as literal text and pairs with the single link built
        // in showCalculateTips.
        if (successSum == 0 && failSum != 0) {
            return String.format(ResManager.loadKDString("%1$s公式取数失败%2$s条,%3$s查看采集失败日志。", "AbstractMultiReportPlugin_161", "fi-bcm-formplugin", new Object[0]),
                    reportName, failSum, "#{0}");
        } else if (failSum == 0 && successSum != 0) {
            return String.format(ResManager.loadKDString("%s公式取数成功。", "AbstractMultiReportPlugin_164", "fi-bcm-formplugin", new Object[0]), reportName);
        } else {
            return String.format(ResManager.loadKDString("%1$s公式取数成功%2$s条、失败%3$s条,%4$s查看采集失败日志。", "AbstractMultiReportPlugin_165", "fi-bcm-formplugin", new Object[0])
                    , reportName, successSum, failSum, "#{0}");
        }
    }

	@Override
	protected void invokeSpreadUpdateValueMethod(List<Map<String, Object>> cellValues) {
		SpreadClientInvoker.invokeUpdataValueMethod(this.getClientViewProxy(), "report", cellValues);
	}

	/** 当前分录 组织上下文 */
	@Override
	protected Pair<Long, String> getCurrentOrgInfo() {
		Map<DimTypesEnum, Object> idmap = getCurrentReportCommonParam("id");
		Map<DimTypesEnum, Object> nmmap = getCurrentReportCommonParam("number");
		// Both maps must hold an ENTITY entry, and its id must parse as a long.
		return Pair.onePair(Long.valueOf(idmap.get(DimTypesEnum.ENTITY).toString()), nmmap.get(DimTypesEnum.ENTITY).toString());
	}

	/** 当前分录的主体 模型上下文 */
	public long getCurrentOrgId() {
		Map<DimTypesEnum, Object> idmap = getCurrentReportCommonParam("id");
		return Long.parseLong(idmap.get(DimTypesEnum.ENTITY).toString());
	}

	/** 获取完整的组织权限集 */
	@Override
	public Set<Long> unionPermEntityIds() {
		// The permission set holds only the current entry's organisation.
		Set<Long> entityIds = new HashSet<>();
        Pair<Long, String> currentOrgInfo = getCurrentOrgInfo();
        entityIds.add(currentOrgInfo.p1);
		return entityIds;
	}

	@Override
	protected Pair<Long, String> getRealOrgInfo() {
		return super.getRealOrgInfo();
	}

	protected void buildBlankPanel(String viewId) {
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		// The "cellF7" callback key routes the selection back to this plugin when the F7 form
		// closes.
		evt.getFormShowParameter().setCloseCallBack(new CloseCallBack(this, "cellF7"));
	}


	private List<String> dealCellF7CallBack(Object result, boolean byrowkey) {
		List<String> numbers = new ArrayList<String>(10);
		int insertcol = getSelectorStartCol();
		int insertrow = getSelectorStartRow();
		// A cached paste index replaces the row for a horizontal float or the column for a
		// vertical one. It is removed here so it applies to one callback only.
		String pasteindex = getPageCache().get("pasteindex");
		if (pasteindex != null) {
			if (FloatLogicImpl.isDirectHoriz(getPageCache())) {
				insertrow = Integer.parseInt(pasteindex);
			} else {
				insertcol = Integer.parseInt(pasteindex);
			}
			getPageCache().remove("pasteindex");
		}

		BasePointInnerLineInfo[] innerInfo = TemplateFloatUtil.findInnerInfoFromFolatSetting(getSpreadModel(), insertrow, insertcol);
		// The pattern, base point and position come from the selector start cell, not from the
		// insertion point a cached paste index may have moved.
		PositionInfo.FloatMemDisplayPattern pattern = TemplateFloatUtil.findFloatDisplayPattern(getSpreadModel(), getSelectorStartRow(), getSelectorStartCol());
		// 0 means the float cell has no display pattern, so any real pattern is shifted up by one;
		// the first pattern constant becomes 1.
		int ordinal = pattern == null ? 0 : pattern.ordinal() + 1;
		BasePointInfo baseinfo = TemplateFloatUtil.getBasePointInfoByRowAndCol(getSpreadModel(), getSelectorStartRow(), getSelectorStartCol());
		PositionInfo ps = TemplateFloatUtil.getPositionInfobyMemberCell(getSpreadModel(), getSelectorStartRow(), getSelectorStartCol());

		List<Map<String, Object>> cellValues = new ArrayList<>();

		// A single selection arrives as one object; wrapping its memberid in a collection lets one
		// path handle both cases.
		if (result instanceof DynamicObject)// 单选
		{
			ListSelectedRowCollection rows = new ListSelectedRowCollection();
			rows.add(new ListSelectedRow(((DynamicObject) result).get("memberid")));
			result = rows;
		}

		if (result instanceof ListSelectedRowCollection) {
			ListSelectedRowCollection coll = (ListSelectedRowCollection) result;
			List<IDimMember> members = new ArrayList<>(10);

			// An empty selection returns null rather than an empty list, and neither caches the
			// model nor updates the client.
			if (coll.size() == 0) {
				return null;
			}

			if (innerInfo.length == 1) {
				BasePointInnerLineInfo info = innerInfo[0];
				int startindex;
				if (baseinfo.isDirectHoriz()) {
					startindex = getSelectorStartCol();
				} else {
					startindex = getSelectorStartRow();
				}

				// The selector line already exists, so only the extra selections need new lines;
				// selecting 3 members inserts 2.
				if (coll.size() > 1) {
					insertRank(startindex, coll.size() - 1, baseinfo.getDynaRange(), baseinfo.isDirectHoriz());
				}

				DynamicObject dimendion = QueryServiceHelper.queryOne("bcm_dimension", "name,number",
						new QFilter[] { new QFilter("model", "=", Long.valueOf(getModelId())), new QFilter("number", "=", info.getDimension().getNumber()) });

				Map<Long, DynamicObject> resultMap = FloatLogicImpl.getDyObjMapByid(coll, info.getDimension().getNumber());
				for (int i = 0; i < coll.size(); i++) {

					String idkey = coll.get(i).getPrimaryKeyValue() + "";
					// A selected row whose key is "0" gets no member and leaves its target line
					// untouched.
					if ("0".equals(idkey)) {
						continue;
					}
					members.clear();
					int row = insertrow;
					int col = insertcol;

					// With byrowkey each selected row's key is the target index; otherwise members
					// fill consecutive lines from the insertion point.
					if (baseinfo.isDirectHoriz()) {
						if (byrowkey) {
							col = coll.get(i).getRowKey();
						} else {
							col = col + i;
						}
					} else {
						if (byrowkey) {
							row = coll.get(i).getRowKey();
						} else {
							row = row + i;
						}
					}
					Cell cell = getEffectiveSheet().getCell(row, col);
					List<IDimMember> memberFromUserObject = cell.getMemberFromUserObject();
					// The returned list holds the member numbers the cell had before they are
					// overwritten below.
					if (memberFromUserObject != null) {
						for (IDimMember m : memberFromUserObject) {
							if (m != null) {
								numbers.add(m.getNumber());
							}
						}
					}
					// With these defaults needUpdata is false, so the returned list stays empty.
					// The call's effect is registering the old member combinations as deleted in
					// the area manager.
					collectNeedToClearCell(baseinfo.isDirectHoriz(), ps, getSelectorStartRow(), getSelectorStartCol());
					IDimension dimension = ObjectConvertUtils.toIDimension(dimendion);
					cell.clearMembersOfUserObject();
					DynamicObject dynaObj = resultMap.get(coll.get(i).getPrimaryKeyValue());
					IDimMember member = ObjectConvertUtils.toDimMember(dynaObj, dimension);
					members.add(member);

					cell.addDims2UserObject(members);
					collectupdateCellValues(row, col, ordinal, cellValues);
					cacheOrgNum();
					TemplateFloatUtil.setMsgBack2Cell(getModelId(), getSpreadModel(), row, col, null, false, true);
					updateenumindex = FloatLogicImpl.addToUpdateEnumindex(cell.getRow(), cell.getCol(), getPageCache(), updateenumindex);
					dynaObj.getBoolean("isleaf");

				}
			} else {
				// Each inner dimension is paired with the selection at the same position, and the
				// results are merged into the single selector cell.
				for (int i = 0; i < innerInfo.length; i++) {
					// The first query reads the member's dimension fields; the second reads the
					// member's own id, name and number.
					DynamicObject dynaObj = QueryServiceHelper.queryOne(DimensionUtil.getDimMembEntityNumByDimNum(innerInfo[i].getDimension().getNumber()), "dimension.id,dimension.name,dimension.number",
							new QFilter[] { new QFilter("id", "=", coll.get(i).getPrimaryKeyValue()) });
					IDimension dimension = ObjectConvertUtils.toIDimension(dynaObj);
					dynaObj = QueryServiceHelper.queryOne(DimensionUtil.getDimMembEntityNumByDimNum(innerInfo[i].getDimension().getNumber()), "id,name,number",
							new QFilter[] { new QFilter("id", "=", coll.get(i).getPrimaryKeyValue()) });
					IDimMember member = ObjectConvertUtils.toDimMember(dynaObj, dimension);
					members.add(member);
				}
				if (!members.isEmpty()) {
					this.getEffectiveSheet().getCell(getSelectorStartRow(), getSelectorStartCol()).clearMembersOfUserObject();
					this.getEffectiveSheet().getCell(getSelectorStartRow(), getSelectorStartCol()).addDims2UserObject(members);
					this.invokeJsupdateCellValues(getSelectorStartRow(), getSelectorStartCol(), ordinal);
					TemplateFloatUtil.setMsgBack2Cell(getModelId(), getSpreadModel(), getSelectorStartRow(), getSelectorStartCol());
					updateenumindex = FloatLogicImpl.addToUpdateEnumindex(getSelectorStartRow(), getSelectorStartCol(), getPageCache(), updateenumindex);
				}
			}

		}
		// The model is cached before the client is refreshed, so the server state matches what the
		// sheet shows.
		cacheSpreadModel();
		SpreadClientInvoker.invokeUpdataValueMethod(this.getClientViewProxy(), "report", Lists.newArrayList(cellValues));
		return numbers;
	}

	private List<String> dealExtCellF7CallBack(Object result, boolean byrowkey) {
		List<String> numbers = new ArrayList<String>(10);
		int insertcol = getSelectorStartCol();
		int insertrow = getSelectorStartRow();
		String pasteindex = getPageCache().get("pasteindex");
		// Outside any area the result is an empty list, not null.
		PositionInfo posInfo = getSpreadModel().getInAreaPositionByXY(insertrow, insertcol);
		if (posInfo == null) {

			return numbers;
		}
		// In an extend area a cached paste index always replaces the column and is then removed.
		// Outside an extend area it stays cached.
		if (posInfo != null && posInfo.getExtendInfo() != null) {
			if (pasteindex != null) {
				insertcol = Integer.parseInt(pasteindex);
				getPageCache().remove("pasteindex");
			}
		}

		posInfo = getSpreadModel().getInAreaPositionByXY(insertrow, insertcol);
		if (posInfo.getExtendInfo() != null) {
			String dimNumber = getExtColNumber(insertrow, insertcol);
			// Only the float dimension whose number matches the target column's dimension is
			// filled.
			for (FloatDimInfo floatdim : posInfo.getExtendInfo().getFloatdims()) {
				if (!floatdim.getDimension().getNumber().equals(dimNumber)) {
					continue;
				}

				PositionInfo.FloatMemDisplayPattern pattern = floatdim.getFloatMemDisplayPattern();
				int ordinal = pattern == null ? 0 : pattern.ordinal() + 1;
				List<Map<String, Object>> cellValues = new ArrayList<>();

				if (result instanceof DynamicObject)// 单选
				{
					ListSelectedRowCollection rows = new ListSelectedRowCollection();
					rows.add(new ListSelectedRow(((DynamicObject) result).get("memberid")));
					result = rows;
				}

				if (result instanceof ListSelectedRowCollection) {
					ListSelectedRowCollection coll = (ListSelectedRowCollection) result;
					List<IDimMember> members = new ArrayList<>(10);

					if (coll.size() == 0) {
						return null;
					}

					int startindex = getSelectorStartRow();

					if (coll.size() > 1) {
						// Extend areas always grow downward from the selector row.
						insertRank(startindex, coll.size() - 1, posInfo.getAreaRange(), false);
					}

					DynamicObject dimendion = QueryServiceHelper.queryOne("bcm_dimension", "name,number",
							new QFilter[] { new QFilter("model", "=", Long.valueOf(getModelId())), new QFilter("number", "=", dimNumber) });

					Map<Long, DynamicObject> resultMap = FloatLogicImpl.getDyObjMapByid(coll, dimNumber);
					for (int i = 0; i < coll.size(); i++) {

						String idkey = coll.get(i).getPrimaryKeyValue() + "";
						if ("0".equals(idkey)) {
							continue;
						}
						members.clear();
						int row = insertrow;
						int col = insertcol;

						if (byrowkey) {
							row = coll.get(i).getRowKey();
						} else {
							row = row + i;
						}

						Cell cell = getEffectiveSheet().getCell(row, col);
						List<IDimMember> memberFromUserObject = cell.getMemberFromUserObject();
						if (memberFromUserObject != null) {
							for (IDimMember m : memberFromUserObject) {
								if (m != null) {
									numbers.add(m.getNumber());
								}
							}
						}
						IDimension dimension = ObjectConvertUtils.toIDimension(dimendion);
						cell.clearMembersOfUserObject();
						DynamicObject dynaObj = resultMap.get(coll.get(i).getPrimaryKeyValue());
						IDimMember member = ObjectConvertUtils.toDimMember(dynaObj, dimension);
						members.add(member);

						cell.addDims2UserObject(members);
						collectupdateCellValues(row, col, ordinal, cellValues);
						cacheOrgNum();
						TemplateFloatUtil.setMsgBack2Cell(getModelId(), getSpreadModel(), row, col, null, false, true);
						updateenumindex = FloatLogicImpl.addToUpdateEnumindex(cell.getRow(), cell.getCol(), getPageCache(), updateenumindex);
					}
				}
				cacheSpreadModel();
				SpreadClientInvoker.invokeUpdataValueMethod(this.getClientViewProxy(), "report", Lists.newArrayList(cellValues));
			}

		}
		return numbers;
	}

	/**
	 * 收集需要清理的cell
	 * 
	 * @param isH
	 * @param ps
	 * @param r
	 * @param c
	 */
	private List<Map<String, Object>> collectNeedToClearCell(boolean isH, PositionInfo ps, int r, int c) {
		return collectNeedToClearCell(isH, ps, r, c, true, true, false);
	}

	/**
	 * 收集需要清理的cell
	 * 
	 * @param isH      是否横向
	 * @param ps       范围
	 * @param r        行
	 * @param c        列
	 * @param isClearMd 是否清理maddom类型的单元格
	 * @param checkType 是否验证 cell的数据类型
	 * @param needUpdata 是否更新前端
	 * @return
	 */
	private List<Map<String, Object>> collectNeedToClearCell(boolean isH, PositionInfo ps, int r, int c, boolean isClearMd, boolean checkType, boolean needUpdata) {

		if (checkType && dataTypeMap == null) {
			dataTypeMap = FloatLogicImpl.getAllDataType(getPageCache(), getSpreadModel(), getTemplateModel());
		}

		String datarange = ps.getAreaRange();
		List<Map<String, Object>> cellValues = new ArrayList<>();
		// A horizontal float keeps column c and walks every row of the area; a vertical one keeps
		// row r and walks every column.
		int rc = isH ? c : r;// 根据横向还是纵向决定是哪个索引是固定的
		if (isH) {
			int startrow = ExcelUtils.pos2Y(datarange.split(":")[0]);
			int endrow = ExcelUtils.pos2Y(datarange.split(":")[1]);
			for (int j = startrow; j <= endrow; j++) {
				Cell cell = this.getEffectiveSheet().getCell(j, rc);
				collectNeedToClearCellLogic(ps, isClearMd, checkType, needUpdata, cellValues, cell);

			} // for j
		} else {
			int startcol = ExcelUtils.pos2X(datarange.split(":")[0]);
			int endcol = ExcelUtils.pos2X(datarange.split(":")[1]);
			for (int j = startcol; j <= endcol; j++) {
				Cell cell = this.getEffectiveSheet().getCell(rc, j);

				collectNeedToClearCellLogic(ps, isClearMd, checkType, needUpdata, cellValues, cell);
			} // endfor j
		}
		return cellValues;
	}

	private void collectNeedToClearCellLogic(PositionInfo ps, boolean isClearMd, boolean checkType, boolean needUpdata, List<Map<String, Object>> cellValues, Cell cell) {
		if (cell.isMdDataDomain()) {
			// Cells carrying "needseq" keep their member combination; for the others it is sorted
			// by dimension and recorded as a deleted row of the area.
			if (isClearMd && cell.getUserObject("needseq") == null) {
				Map<String, String> mem2dim = new HashMap<String, String>(16);
				cell.getMemberFromUserObject().forEach(member -> mem2dim.put(member.getDimension().getNumber(), member.getNumber()));
				cell.setChangeVal(true);
				List<String> newmems = FloatLogicImpl.sortMemByDim(getSpreadModel(), mem2dim, ps);
				this.getSpreadModel().getAreaManager().putDynaDelVal(ps, newmems.toArray(new String[newmems.size()]), null);
			}

			if (checkType) {

				DataTypeEnum typeEnum = getCellDataType(cell);
				// Text and date cells, and cells already holding a number, keep their value.
				if (DataTypeEnum.TXT == typeEnum || DataTypeEnum.DATETP == typeEnum) {
					return;
				}
				if (cell.getVariant().isNumeric()) {
					return;
				}

			}
			// Only on request is the value nulled, both in the model and in the client update
			// list.
			if (needUpdata) {
				cellValues.add(packedUpdateCellMap(cell.getRow(), cell.getCol(), null));
				cell.setValue(null);
				cell.setChangeVal(false);
			}

		}
	}

	public void deleteFloat() {
		// When the process dimension is in the filter and its member number is CSTE, no float line
		// is deleted.
		if (FloatLogicImpl.checkDiminFilter(getSpreadModel(), DimTypesEnum.PROCESS.getNumber())) {
			DynamicObject process = (DynamicObject) this.getModel().getValue(sugarF7Key("bcm_processmembertree", DimTypesEnum.PROCESS.getNumber()));
			if (process.getString("number").equals("CSTE")) {
				return;
			}
		}
		SpreadManager spread = this.getSpreadModel();
		for (PositionInfo positionInfo : spread.getAreaManager().getPostionInfoSet()) {
			if (positionInfo.getBasePoints() != null && positionInfo.getBasePoints().size() > 0) {
				for (BasePointInfo basePointInfo : positionInfo.getBasePoints()) {
					String range = basePointInfo.getDynaRange();

					// The outer index runs along the float direction and the inner index across
					// it, in 0-based sheet coordinates.
					int outtartindex = basePointInfo.isDirectHoriz() ? ExcelUtils.pos2X(range.split(":")[0]) : ExcelUtils.pos2Y(range.split(":")[0]);
					int outendindex = basePointInfo.isDirectHoriz() ? ExcelUtils.pos2X(range.split(":")[1]) : ExcelUtils.pos2Y(range.split(":")[1]);
					int innertartindex = basePointInfo.isDirectHoriz() ? ExcelUtils.pos2Y(range.split(":")[0]) : ExcelUtils.pos2X(range.split(":")[0]);
					int innerendindex = basePointInfo.isDirectHoriz() ? ExcelUtils.pos2Y(range.split(":")[1]) : ExcelUtils.pos2X(range.split(":")[1]);

					int rangesize = outendindex - outtartindex;
					List<Integer> deledata = new ArrayList<>();
					for (int i = outtartindex; i <= outendindex; i++) {
						for (int j = innertartindex; j <= innerendindex; j++) {
							Cell cell = basePointInfo.isDirectHoriz() ? spread.getBook().getSheet(0).getCell(j, i) : spread.getBook().getSheet(0).getCell(i, j);
							List<IDimMember> mems = cell.getMemberFromUserObject();
							if (mems != null && mems.size() > 0) {
								// At most rangesize - 1 lines with members are queued for
								// deletion; any later ones are only cleared. For range rows 5 to
								// 9, rangesize is 4, so three lines are deleted and the rest
								// cleared.
								if (deledata.size() + 1 >= rangesize) {
									needToClearCell.add(cell);
								} else {
									deledata.add(i);
								}
								// One member-bearing cell is enough to classify the whole line.
								break;
							}
						}
					}
					// Queued cells are cleared before rows or columns are removed, while their
					// positions are still valid.
					dealClearFloatMem(true);

					// Type 1 with DELETECOL is for horizontal floats; type 0 with DELETEROW is for
					// vertical ones.
					AskExcuteInfo excuteinfo = basePointInfo.isDirectHoriz() ? new AskExcuteInfo(1, RowColExcuteEnum.DELETECOL, deledata)
							: new AskExcuteInfo(0, RowColExcuteEnum.DELETEROW, deledata);
					excuteinfo.setCheck(true);
					this.adjustInsertIndex(excuteinfo, range);
					SpreadDataModel.adjustSheet(excuteinfo, getSpreadModel());
					adjustPositonInfo(excuteinfo);
				}
			}
		}
	}

	@Override
	protected void autoFloat() {
		AutoFloatLogicImpl impl = new AutoFloatLogicImpl(this);
		impl.setRelaMembSupplier(this.getOrgRelaMembSupplier());
		impl.setPeriodSupplier((IRelaMembSupplier) getPeriodRelaMembSupplier());
		impl.autoFloat(isCsl(), isBase64Model(), getCurrentOrgInfo().p2);
		// Follow-up processing runs only when an "Offset" entry is present in the thread cache.
		if (ThreadCache.get("Offset") != null) {
			afterDealFloatData();
		}
		cacheSpreadModel();

	}

	@Override
	protected void checkDimensionMembers() {
	}

	public void adjustSheetModelAndJs(AskExcuteInfo excuteinfo) {
		SpreadDataModel.adjustSheet(excuteinfo, getSpreadModel());
		adjustPositonInfo(excuteinfo);
	}

	protected void afterDealFloatData() {
	}

    @Override
    public void insertRank(int start, int num, String range, boolean isCol) { // true=col
        List<Integer> insertdata = new ArrayList<>();
        boolean ischeck = true;
        if (StringUtils.isNotEmpty(range)) {
            int beginindex = isCol ? ExcelUtils.pos2X(range.split(":")[0]) : ExcelUtils.pos2Y(range.split(":")[0]);
            int endindex = isCol ? ExcelUtils.pos2X(range.split(":")[1]) : ExcelUtils.pos2Y(range.split(":")[1]);
            // Only the part of the insertion past the range end is added. Example: start 5, a
            // range ending at 7 and num 4 give num 2; when the range ends before start, num is
            // kept as given.
            num = endindex < start ? num : num - (endindex - start);
            // An insert at either edge of the range puts the edge position into the thread cache
            // for matching base positions and turns off the check on the main insert.
            if (start == beginindex || start == endindex) {
                List<Integer> tem = new ArrayList<>();
                tem.add(start);
                // At the range's first row or column the new lines go after it, so the edge itself
                // keeps its place.
                if (start == beginindex)
                    start++;
                AskExcuteInfo excuteinfo = isCol ? new AskExcuteInfo(1, RowColExcuteEnum.INSERTCOL, tem)
                        : new AskExcuteInfo(0, RowColExcuteEnum.INSERTROW, tem);
                ThreadCache.put("matchbaseinfowithrowcol", matchBasePositonWithOperationdata(isCol,
                        excuteinfo));
                ischeck = false;
            }
        }
        // Every entry is the same index because each insert shifts later lines on; num copies of
        // start insert num lines there.
        if (num > 0) {
            for (int i = 0; i < num; i++) {
                insertdata.add(start);
            }
        }
        AskExcuteInfo excuteinfo = isCol ? new AskExcuteInfo(1, RowColExcuteEnum.INSERTCOL, insertdata)
                : new AskExcuteInfo(0, RowColExcuteEnum.INSERTROW, insertdata);
        excuteinfo.setCheck(ischeck);
        excuteinfo.setCon(true);
        if (StringUtils.isNotEmpty(range))
            adjustInsertIndex(excuteinfo, range);
        // Two or more identical indexes collapse into one batch entry of first index and count,
        // and the plain list is emptied so the lines are not applied twice.
        if (excuteinfo.getOperationdata().size() > 1) {
            AskExcuteInfo.BatchOperationList batch = new AskExcuteInfo.BatchOperationList();
            batch.addBatchOperationInfo(excuteinfo.getOperationdata().get(0), excuteinfo.getOperationdata().size());
            excuteinfo.getOperationdata().clear();
            excuteinfo.setBatchOperateData(batch);
        }
        // The sheet is adjusted before the position info, and both read the same operation data.
        SpreadDataModel.adjustSheet(excuteinfo, getSpreadModel());
        adjustPositonInfo(excuteinfo);
    }

    @Override
    public void deleteRank(int start, int num, boolean isCol) {
        List<Integer> deletedata = new ArrayList<Integer>();
        boolean ischeck = true;
        if (num >= 0) {
            // The loop adds num + 1 copies of start: num 0 deletes one line, num 2 deletes three,
            // and a negative num leaves the list empty.
            for (int i = 0; i <= num; i++) {
                deletedata.add(start);
            }
        }
        AskExcuteInfo excuteinfo = isCol ? new AskExcuteInfo(1, RowColExcuteEnum.DELETECOL, deletedata)
                : new AskExcuteInfo(0, RowColExcuteEnum.DELETEROW, deletedata);
        excuteinfo.setCheck(ischeck);
        excuteinfo.setCon(true);
        if (excuteinfo.getOperationdata().size() > 1) {
            AskExcuteInfo.BatchOperationList batch = new AskExcuteInfo.BatchOperationList();
            batch.addBatchOperationInfo(excuteinfo.getOperationdata().get(0), excuteinfo.getOperationdata().size());
            excuteinfo.getOperationdata().clear();
            excuteinfo.setBatchOperateData(batch);
        }
        SpreadDataModel.adjustSheet(excuteinfo, getSpreadModel());
        adjustPositonInfo(excuteinfo);
    }

    /**
     * 按单位显示报表数据
     */
    private void changeDataUnitDisplay() {
        String unitName = "";
        int dataUnit = getReportUnitInfo();
        // dataUnit is a power of ten. Only 3, 4, 6, 8 and 10 have a label, and any other value
        // leaves the label empty.
        switch (dataUnit) {
            case 3:
                unitName = ResManager.loadKDString("千", "AbstractMultiReportPlugin_167", "fi-bcm-formplugin",
                        new Object[0]);
                break;
            case 4:
                unitName = ResManager.loadKDString("万", "AbstractMultiReportPlugin_168", "fi-bcm-formplugin",
                        new Object[0]);
                break;
            case 6:
                unitName = ResManager.loadKDString("百万", "AbstractMultiReportPlugin_169", "fi-bcm-formplugin",
                        new Object[0]);
                break;
            case 8:
                unitName = ResManager.loadKDString("亿", "AbstractMultiReportPlugin_170", "fi-bcm-formplugin",
                        new Object[0]);
                break;
            case 10:
                unitName = ResManager.loadKDString("百亿", "AbstractMultiReportPlugin_171", "fi-bcm-formplugin",
                        new Object[0]);
                break;
            default:
                break;
        }
        String number = getCurrentReportCommonParam("number").get(DimTypesEnum.CURRENCY).toString();
        number = getConcreteCY(number);
        IDNumberTreeNode memberByNum = MemberReader.findCurrencyMemberByNum(getModelNumber(), number);

        String curname = memberByNum.getName();

        String dataUnitName = unitName;

        List<Map<String, Object>> cellValues = new ArrayList<>(10);

        this.getEffectiveSheet().iteratorCells(c -> {
            String formula = c.getFormula();
            if (StringUtils.isNotEmpty(formula) && formula.toLowerCase(Locale.ENGLISH)
                    .startsWith("newrptinfo") && formula.contains("template.data")) {

                try {
                    FunctionExpr functionExpr =
                            ExcelFormulaPaserHelper.getOuterLastFunction(formula);
                    String cyName = curname;
                    // The currency named 人民币 is shown as 元.
                    if (ResManager.loadKDString("人民币", "AbstractMultiReportPlugin_146", "fi-bcm-formplugin",
                            new Object[0]).equals(cyName)) {
                        cyName = ResManager.loadKDString("元", "AbstractMultiReportPlugin_147", "fi-bcm-formplugin",
                                new Object[0]);
                    }
                    // The cell text becomes the first parameter of the outer last function, with
                    // quotes removed, followed by the unit label and the currency name.
                    String s = functionExpr.getParameters().get(0)
                            .toString()
                            .replaceAll("\"", "");
                    String value = s + dataUnitName + cyName;
                    c.setValue(value);
                    cellValues.add(
                            packedUpdateCellMap(c.getRow(), c.getCol(), value));
                } catch (Exception e) {
                    throw new KDBizException(ResManager.loadKDString("金额单位解析失败。",
                            "AbstractMultiReportPlugin_204",
                            "fi-bcm-formplugin",
                            new Object[0]));
                }

            }
        });
        SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), "report",
                Lists.newArrayList(cellValues));

        Map<String, Object> language = new HashMap<>(16);
        Map<String, Object> parm = new HashMap<>(16);
        // The button caption is keyed by the current language tag with '-' replaced by '_'.
        language.put(Lang.get().getLangTag().replace("-", "_"),
                String.format(ResManager.loadKDString("%s元表", "AbstractMultiReportPlugin_172",
                        "fi-bcm-formplugin", new Object[0]), unitName));

        parm.put("text", language);
        getView().updateControlMetadata("btn_dataunit", parm);
    }


    /**
     * 初始化页面缓存中元表单位在表格中的位置
     *
     * @param direct 1:竖向2：横向
     */
    public void findPositionOfUnit(int direct) {
        Sheet activeSheet = this.getEffectiveSheet();

        String position = this.getPageCache().get("positionOfUnit");

        if (position == null) {
            return;
        }
        // The cached position is "col:row", column first. Example: "3:5" is column 3, row 5.
        int nowRow = Integer.parseInt(position.split(":")[1]);
        int nowCol = Integer.parseInt(position.split(":")[0]);

        Cell cell = activeSheet.getCell(nowRow, nowCol);
        // A cached cell that still holds the currency formula keeps the cache as it is.
        if (cell != null) {
            String formula = cell.getFormula();
            if (formula != null && formula.startsWith(WeaveInfoEnum.CURRENCY.getFormlua())) {
                return;
            }
        }
        // Direction 1 scans the cached column from the top, and direction 2 scans the cached row
        // from the left. The first currency formula found replaces the cache.
        if (direct == 1) {
            int maxRow = activeSheet.getMaxRowCount();
            for (int row = 0; row < maxRow; row++) {
                cell = activeSheet.getCell(row, nowCol);
                if (cell != null) {
                    String formula = cell.getFormula();
                    if (formula != null && formula.startsWith(WeaveInfoEnum.CURRENCY.getFormlua())) {
                        this.getPageCache().put("positionOfUnit", cell.getCol() + ":" + cell.getRow());
                        return;
                    }
                }
            }
        } else if (direct == 2) {
            int maxCol = activeSheet.getMaxColumnCount();
            for (int col = 0; col < maxCol; col++) {
                cell = activeSheet.getCell(nowRow, col);
                if (cell != null) {
                    String formula = cell.getFormula();
                    if (formula != null && formula.startsWith(WeaveInfoEnum.CURRENCY.getFormlua())) {
                        this.getPageCache().put("positionOfUnit", cell.getCol() + ":" + cell.getRow());
                        return;
                    }
                }
            }
        }
        // When nothing is found, or the direction is any other value, the cached position is
        // cleared.
        this.getPageCache().put("positionOfUnit", null);

    }


    /**
     * 根据表格单位显示重新计算修改后的单元格值
     *
     * @param e 通知事件
     * @return
     */
    public BigDecimal checkUpdateCellValByUnit(NotifyEvent e) {
        Cell cell = (Cell) e.getSource();
        int unit = getReportUnitInfo();

        BigDecimal val = new Variant((Object) e.getParam()).toBigDecimal();

        // DefaultCurrencyMeasureType-默认类型的值会进行年度/千单位的调整,用户输入时,需按单位换算原始值并保存
        if (val != null && unit != 0 && getCellDataType(cell) == DataTypeEnum.DEFAULT) {
            val = val.multiply(BigDecimal.TEN.pow(unit));
            // 需进行单位调整时-需要对输入的值进行精度处理小数点取用户单位尾数（原始值为有效值）
            int nowscale = val.scale();
            // Multiplying by 10^unit adds unit trailing zeros to the fraction, so dropping unit
            // decimal places is exact and setScale needs no rounding mode. Example: unit 3 turns
            // input 1.2345 into 1234.5000 (scale 4), which is cut to 1234.5; input 1.2 gives
            // 1200.0, the scale floors at 0 and the result is 1200.
            nowscale = nowscale < unit ? 0 : nowscale - unit;
            // 精度处理小数点取用户单位尾数（原始值为有效值）
            val = val.setScale(nowscale);
        }
        return val;
    }

    /**
     * 获取当前页签的数据单位（10的幂次），未设置时初始化为0
     *
     * @return
     */
    private int getReportUnitInfo() {
        Sheet activeSheet = this.getEffectiveSheet();
        // Stores 0 on the first read so later reads find a value. A stored value must be an
        // Integer for the cast below.
        if (activeSheet.getUserObject("dataunit") == null) {
            activeSheet.putUserObject("dataunit", 0);
            return 0;
        } else {
            return (int) activeSheet.getUserObject("dataunit");
        }
    }

    /**
     * 根据后台状态值刷新当前值
     */
    public void updateClientValuesWhenUnitChange() {
        Sheet activeSheet = this.getEffectiveSheet();
        List<Map<String, Object>> cellValues = new ArrayList<>();
        int unit = getReportUnitInfo();
        // The whole-sheet data type cache is reloaded before any cell is classified, since
        // getCellDataType reads it.
        dataTypeMap = FloatLogicImpl.getAllDataType(this.getPageCache(), this.getSpreadModel(), this.getTemplateModel());
        activeSheet.iteratorCells(cell -> {
            Variant value = cell.getVariant();
            if (cell.isMdDataDomain() && !value.isNull()) {
                // Cells carrying the "p" user object keep their value and are not sent to the
                // client.
                if (cell.getUserObject("p") != null) {
                    return;
                }
                Map<String, Object> e = new HashMap<>(3);
                e.put("r", cell.getRow());
                e.put("c", cell.getCol());
                if (value.isNumeric() && isChangeUnitType(cell)) {
                    // Dividing by a power of ten always terminates, so divide without a math
                    // context does not throw. Example: unit 3 turns 1234567 into 1234.567.
                    e.put("v", value.toBigDecimal().divide(BigDecimal.TEN.pow(unit)));
                } else {
                    e.put("v", value.getValue());
                }
                cellValues.add(e);
            }
        });
        // 10^unit as a Variant, shared by every floating-area cell below.
        Variant powSum = new Variant(Math.pow(10, unit));
        // Areas with extend info are walked again row by row over their full range, after the
        // general pass above.
        for (PositionInfo posinfo : getSpreadModel().getAreaManager().getPostionInfoSet()) {
            if (posinfo.getExtendInfo() != null) {
                RangeModel rangeModel = new RangeModel(posinfo.getAreaRange());
                int startRowIndex = rangeModel.getY_start();
                int endRowIndex = rangeModel.getY_end();
                // 1.循环行
                for (int i = startRowIndex; i <= endRowIndex; i++) {
                    // 2.循环列
                    for (Cell cell : activeSheet.getRow(i)) {
                        Variant value = cell.getVariant();
                        if (value.isNumeric() && isChangeUnitType(cell)) {
                            structureValueMap(cell, powSum, cellValues);
                        }
                    }
                }
            }
        }

        // 1.刷表格值
        if (!cellValues.isEmpty()) {
            // Values, style status and the cached spread model are refreshed only when some cell
            // changed.
            SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), "report", cellValues);
            // 2.刷状态
            ReportStyleHandle reportStyleHandle = new ReportStyleHandle(this);
            reportStyleHandle.statusControl(true);
            cacheSpreadModel();
        }
        // The hide-zero switch is sent every time: it is on only when the model enables CM015 and
        // the report is not a work paper template.
        if (!this.isWorkPaperTemplate() && ConfigServiceHelper.getBoolParam(Long.valueOf(this.getModelId()),
                ConfigEnum.CM015.getNumber())) {
            SpreadClientInvoker.invokeHideZeroMethod(getClientViewProxy(), "report", true);
        } else {
            SpreadClientInvoker.invokeHideZeroMethod(getClientViewProxy(), "report", false);
        }

    }

    /**
     * 根据表格单位显示重新计算更新的单元格值
     */
    public void changeCellValueDisplayByUnit(List<Map<String, Object>> cellsUpdate) {
        Sheet activeSheet = this.getEffectiveSheet();
        int unitSize = getReportUnitInfo();
        // Unit 0 means values are shown as stored, so nothing is converted.
        if (unitSize == 0) {
            return;
        }
        BigDecimal unit = BigDecimal.TEN.pow(unitSize);
        new Variant(Math.pow(10, unitSize));
        dataTypeMap = FloatLogicImpl.getAllDataType(this.getPageCache(), this.getSpreadModel(), this.getTemplateModel());
        boolean isSaveByDim = this.getTemplateModel().isSaveByDim();
        JSONObject finalDataTable = isSaveByDim ? new JSONObject() : getStyleByJson();
        // Entries of cellsUpdate are changed in place, and "r" and "c" must hold Integers.
        for (Map<String, Object> cellData : cellsUpdate) {
            Object value = cellData.get("v");
            int row = (int) cellData.get("r");
            int col = (int) cellData.get("c");
            Cell cell = activeSheet.getCell(row, col);
            // 带单位调整的默认类型做单位转换
            if (value != null
                    && (getCellDataType(cell) == DataTypeEnum.DEFAULT || getCellDataType(cell) == DataTypeEnum.CURRENCY)
                    && StringUtil.checkNumber(value.toString())) {
                // String values are parsed before dividing. Example: "1500" with unit 3 becomes
                // 1.5.
                if (value instanceof String) {
                    cellData.put("v", new BigDecimal(value.toString()).divide(unit));
                } else {
                    cellData.put("v", ((BigDecimal) value).divide(unit));
                }
            }
            // Templates not saved by dimension also divide numbers whose stored style formatter
            // calls for a unit change. The style JSON is keyed by row, then by column, both as
            // strings.
            if (!isSaveByDim && (value instanceof Number)) {
                Object rowObj = finalDataTable.get(cell.getRow() + "");
                if (rowObj != null) {
                    JSONObject spreadCell = (JSONObject) ((JSONObject) rowObj).get(cell.getCol() + "");
                    if (spreadCell != null) {
                        Object styleObj = spreadCell.get("style");
                        if (styleObj != null) {
                            // 内置属性无formatter属性 ==>> 格式属性formatter == 格式属性catformatter
                            Object formatter = ((Map) styleObj).get("formatter");
                            boolean needUnitChange = isNeedUnitChange(formatter);
                            if (needUnitChange) {
                                cellData.put("v", ((BigDecimal) value).divide(unit));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 获取cell显示为value的类型
     *
     * @param cell
     * @return
     */
    protected DataTypeEnum getCellDataType(Cell cell) {
        // Inside the data domain, DEFAULT and CURRENCY both come back as DEFAULT, four types pass
        // through unchanged and any other type becomes TXT. Outside the data domain the raw type
        // is returned, which is why callers also test for CURRENCY.
        if (cell.isMdDataDomain()) {
            DataTypeEnum dataType = CellDataTypeUtil.getCellDataType(getModelId(), cell, getPageCache(),
                    getSpreadModel(), dataTypeMap);
            if (DataTypeEnum.DEFAULT != dataType && DataTypeEnum.CURRENCY != dataType) {
                if (DataTypeEnum.PROPORTION == dataType) {
                    return DataTypeEnum.PROPORTION;
                } else if (DataTypeEnum.UNCURRENCY == dataType) {
                    return DataTypeEnum.UNCURRENCY;
                } else if (DataTypeEnum.ENUMTP == dataType) {
                    return DataTypeEnum.ENUMTP;
                } else if (DataTypeEnum.DATETP == dataType) {
                    return DataTypeEnum.DATETP;
                }
                // Classing a cell as TXT also rewrites its value as a string.
                if (cell.getValue() != null) {
                    cell.setValue(String.valueOf((Object) cell.getValue()));
                }
                return DataTypeEnum.TXT;
            } else {
                return DataTypeEnum.DEFAULT;
            }
        }
        return CellDataTypeUtil.getCellDataType(getModelId(), cell, getPageCache(), getSpreadModel(), dataTypeMap);
    }

    /**
     * 将单元格显示为维度信息并刷新到前端
     *
     * @param r
     * @param c
     * @param ordinal
     */
    protected void invokeJsupdateCellValues(int r, int c, int ordinal) {
        // Sends this one cell to the client at once. collectupdateCellValues does the same work
        // but only adds to the caller's list, so the caller can refresh once at the end.
        String msg = this.getEffectiveSheet().getCell(r, c).displayDimMsg(ordinal);
        this.getEffectiveSheet().getCell(r, c).setValue(msg);
        // 普通单元格x,y和spread的一致
        List<Map<String, Object>> cellValues = new ArrayList<>();
        cellValues.add(packedUpdateCellMap(r, c, msg));
        invokeSpreadUpdateValueMethod(cellValues);
    }

    /**
     * 收集并集中更新，最后在一起刷新
     * @param r
     * @param c
     * @param ordinal
     * @param cellValues
     */
    protected void collectupdateCellValues(int r, int c, int ordinal, List<Map<String, Object>> cellValues) {
        String msg = this.getEffectiveSheet().getCell(r, c).displayDimMsg(ordinal);
        this.getEffectiveSheet().getCell(r, c).setValue(msg);
        cellValues.add(packedUpdateCellMap(r, c, msg));
    }

    protected String getConvertInfo() {
        StringBuilder sb = new StringBuilder();
        sb.append(createConvertInfoFromEntity());
        return sb.toString();
    }

    /*
     * 生成折算信息：实体层级<3时为空，否则为 编码(本币->父级币种)
     */
    private String createConvertInfoFromEntity() {
        Map<String, Object> map = getCurrentReportCommonParam4StringKey("id");
        // The ids come from the string-keyed params "Entity", "Year" and "Period" and must parse
        // as long.
        long orgId = Long.parseLong(map.get("Entity").toString());
        long yearId = Long.parseLong(map.get("Year").toString());
        long periodId = Long.parseLong(map.get("Period").toString());
        StringBuilder sb = new StringBuilder();
        // 实体层级币种取数
        DynamicObject org = getRealOrg(orgId);
        // Later lookups use the id of the member found, not the one taken from the params.
        orgId = org.getLong("id");
        // 如果本身就是顶级组织,无法获取父组织,显示为空
        if (org.getInt("level") < 3) {
            return sb.toString();
        }
        DynamicObject before = OrgCurrencyServiceHelper
                .getCurrencyDynByIdThrow(Long.valueOf(orgId),
                        Long.valueOf(yearId),
                        Long.valueOf(periodId));
        DynamicObject after = OrgCurrencyServiceHelper.getParentCurrencyDynByIdThrow(orgId, yearId, periodId);
        // The result has the form number(own currency->parent currency).
        sb.append(org.getString("number"))
                .append('(')
                .append(before.getString("name"))
                .append("->")
                .append(after.getString("name"))
                .append(')');
        return sb.toString();
    }

    /**
     * 获取真实组织
     *
     * @param orgId
     * @return
     */
    private DynamicObject getRealOrg(Object orgId) {
        // Looks up the id in getRealOrgInfo().p1 and selects the fields that
        // createConvertInfoFromEntity reads.
        QFilter qFilter = new QFilter("id", "=", getRealOrgInfo().p1);
        StringBuilder selectFields = new StringBuilder(
                "id, number, parent.currency.number, model, level");
        DynamicObject org = QueryServiceHelper.queryOne("bcm_entitymembertree", selectFields.toString(),
                new QFilter[]{qFilter});
        return org;
    }

    private String getParentOrgCurrencyNumb(Long orgId, Long yearId, Long periodId) {
        // The value is kept in this field and in the page cache. Once set, the field is returned
        // whatever the arguments are.
        if (null == parentCurrency) {
            // 结果缓存在PageCache中
            parentCurrency = this.getPageCache().get("parentCurrency");
            if (StringUtils.isEmpty(parentCurrency)) {
                DynamicObject org = OrgCurrencyServiceHelper
                        .getParentOrgModelAndCurrency(orgId, yearId, periodId);
                if (org.getInt("level") < 3) {
                    // "NULL" marks an org without a parent currency. Because it is not empty, it
                    // is cached and not looked up again.
                    parentCurrency = "NULL";
                } else {
                    parentCurrency = org.getString("currency.number");
                }
                this.getPageCache().put("parentCurrency", parentCurrency);
            }
        }
        return parentCurrency;
    }

    /** A node of the conversion path: its currency number. */
    private String pathNodeCurrencyNumber(Pair pathPair) {
        return (String) pathPair.p2;
    }

    private boolean containsInCvtPath(String currency, Object orgId) {
        // The path is cached per org id in the page cache as serialized bytes. Once the field is
        // set, it answers for any orgId.
        if (null == pathNodes) {
            String serial = this.getPageCache().get("pathNodes" + orgId);
            if (StringUtils.isEmpty(serial)) {
                // 此方法放入缓存中,减少调用此方法次数
                Map<DimTypesEnum, Object> idparam = getCurrentReportCommonParam("id");
                PairList<Long, String> cvtPath = ConvertSchemeServiceHelper.getOrgConvertPath(getModelId(),
                        idparam.get(DimTypesEnum.SCENARIO), idparam.get(DimTypesEnum.ENTITY),
                        idparam.get(DimTypesEnum.YEAR), Long.valueOf(idparam.get(DimTypesEnum.PERIOD).toString()));
                // 路径不是原值节点
                pathNodes = new ArrayList<>(Lists
                        .transform(cvtPath.toList(), (pathPair) -> {
                            return pathNodeCurrencyNumber(pathPair);
                        }));
                if (pathNodes.size() > 0) {
                    pathNodes.remove(0);// 原值节点需去除,影响性能,比如A->B 跟A->B->B
                }

                this.getPageCache().put("pathNodes" + orgId, toByteSerialized(pathNodes));
            } else {
                pathNodes = (List<String>) deSerializedBytes(serial);
            }
        }
        // Only currencies after the first node of the path can match.
        return pathNodes.contains(currency);

    }

    @Deprecated//已被弃用
    protected void invokeSetDisplayCenterTextMethod(String text) {
        SpreadClientInvoker.invokeSetDisplayCenterText(getClientViewProxy(), "report", text);
    }

    protected void invokeSetDisplayContentMethod(StatusBarModel statusBarModel) {
        SpreadClientInvoker.invokeSetDisplayContent(getClientViewProxy(), "report", statusBarModel);
    }

    protected void setReportStausBar(NotifyEvent e) {
        StatusBarModel statusBarModel = new StatusBarModel();
        statusBarModel.setCellNameStr(getAreaCellMessage(e));
        statusBarModel.setCellFormulaStatus(getAreaCellFormulaMessage(e));

        if (isReportStyleShow()) {
            String reportStatus = getCurrentReportStatus();
            String statusStr = ReportStatusEnum.getStatusEnumBy(reportStatus).text();
            statusBarModel.setStatus(statusStr);
            StringBuilder info = new StringBuilder();

            Object tabKey = getCurrentReportCommonParam("number").get(DimTypesEnum.ENTITY);
            // Conversion info is cached per entity tab key, so getConvertInfo runs once per entity
            // for the life of the page cache.
            if (StringUtils.isNotEmpty(getPageCache().get("ConvertInfo" + tabKey))) {
                info.append(getPageCache().get("ConvertInfo" + tabKey));
            } else {
                String convertInfo = getConvertInfo();
                getPageCache().put("ConvertInfo" + tabKey, convertInfo);
                info.append(convertInfo);
            }
            statusBarModel.setConvertStatus(info.toString());
        }

        invokeSetDisplayContentMethod(statusBarModel);
    }

    private DynamicObject getReportRecord(String tasktype) {
        DynamicObject record;
        // Task type "5" reads the report through the postman object serialized in the page cache.
        // All other types query with the common filter map.
        if ("5".equals(tasktype)) {
            ReportPostmanByEntity pm = (ReportPostmanByEntity) deSerializedBytes(
                    getPageCache().get("notFinPostman"));
            record = queryNonFinReport(pm, false);
        } else {
            record = queryReportRecord(this.commonFilterMap());
        }
        return record;
    }

    /**
     * 获取当前穿透节点的上报状态
     */

    public String getCurrentReportStatus() {

        String tasktype = getPageCache().get("tasktype");
        DynamicObject record;
        record = getReportRecord(tasktype);
        // With no report record the status is "A" and the tab's report id is cleared, so a stale
        // id from an earlier node is not kept.
        String curReportStatus = (record == null ? "A" : record.getString("reportstatus"));
        getCurrentReportTabInfo().setReportId(record == null ? null : record.getString("id"));
        return curReportStatus;
    }

    /** 单元格选中后获取状态栏消息 **/
    private String getAreaCellMessage(NotifyEvent e) {
        // A start row or column of -1 means nothing is selected, so the status bar shows no member
        // text.
        if (getSpreadSelector().getStartRow() == -1 || getSpreadSelector().getStartCol() == -1)
            return "";
        Cell cell = getEffectiveSheet().getCell(getSpreadSelector().getStartRow(), getSpreadSelector().getStartCol());
        // 校正隐藏行列的成员
        if (e != null) {
            HideLogicImpl.checkAndFixHideMember(getModelId(), getSpreadModel(), cell, false);
        }
        if (!cell.isMdDataDomain())
            return "";
        StringBuilder sb = new StringBuilder();
        StringBuilder memberNames = new StringBuilder();
        boolean isOrgInRanks = isOrgInRanks();
        if (cell.getMemberFromUserObject() != null) {
            for (IDimMember dimMember : cell.getMemberFromUserObject()) {
                if (null != dimMember) {
                    memberNames.append(this.analysisEPC(dimMember, isOrgInRanks)).append('，');
                }
            }
            // Drops the trailing full-width comma that follows the last member name.
            sb.append(memberNames, 0, memberNames.length() - 1);
        }
        return sb.toString();
    }

    /**
     * 获取状态栏取数公式信息
     */
    private String getAreaCellFormulaMessage(NotifyEvent e) {
        if (getSpreadSelector().getStartRow() == -1 || getSpreadSelector().getStartCol() == -1) {
            return "";
        }
        int startRow = getSpreadSelector().getStartRow();
        int startCol = getSpreadSelector().getStartCol();
        int endRow = getSpreadSelector().getEndRow();
        int endCol = getSpreadSelector().getEndCol();
        // The formula hint is shown only for a single cell with no extra selection ranges. Any
        // wider selection returns an empty string.
        if (endRow - startRow < 1 && endCol - startCol < 1
                && (getSpreadSelector().getSelections() == null || getSpreadSelector().getSelections().size() < 1)) {
            Cell cell = getEffectiveSheet().getCell(getSpreadSelector().getStartRow(),
                    getSpreadSelector().getStartCol());
            StringBuilder sb = new StringBuilder();
            if (cell.hasFormula()) {
                sb.append(ResManager.loadKDString("取数公式", "AbstractMultiReportPlugin_828", "fi-bcm-formplugin", new Object[0]));
            }
            return sb.toString();
        }
        return "";
    }

    private String analysisEPC(IDimMember dimMember, boolean isOrgInRanks) {
        if (dimMember == null) {
            return "";
        }
        if (StringUtil.equals(SysDimensionEnum.Currency.getNumber(), dimMember.getDimension().getNumber())
                && !isOrgInRanks) {
            String[] currency = null;
            // Only the PC and EC currency members are remapped, and only when the organization is
            // not on the rows or columns.
            if (StringUtil.equals(CurrencyEnum.PC.getNumber(), dimMember.getNumber())
                    || StringUtil.equals(CurrencyEnum.EC.getNumber(), dimMember.getNumber())) {
                currency = getECPCByNumber(dimMember.getNumber());
            }
            if (currency != null) {
                // Overwrites number, name and dimension name on the member object itself, so later
                // readers of this cell member see the resolved currency.
                dimMember.setNumber(currency[0]);
                dimMember.setName(currency[1]);
                dimMember.getDimension().setName(CurrencyEnum.CURRENCY.getName());
            }
        }
        return this.getCellMemberName(dimMember);
    }

    private String getCellMemberName(IDimMember dimMember) {
        // Temporary members are formatted from the member itself, without a database lookup.
        if (dimMember.isTemp()) {
            return String.format(ResManager.loadKDString("%1$s:(临时)%2$s", "AbstractMultiReportPlugin_833",
                    "fi-bcm-formplugin", new Object[0]), dimMember.getDimension().getName(), dimMember.getName());
        }

        if (dimMember != null && dimMember.getDimension() != null) {
            String dimNum = dimMember.getDimension().getNumber();
            String entity = DimEntityNumEnum.getEntieyNumByNumber(dimNum);
            QFBuilder qfBuilder = new QFBuilder();
            qfBuilder.add("model.id", "=", getModelId());
            qfBuilder.add("dimension.number", "=", dimNum);
            String memberNum = dimMember.getNumber();
            // Entity member numbers of the form "P01_E02" are looked up by the part after the
            // first underscore, here "E02".
            if (dimMember.getNumber().contains("_") && dimNum.equals("Entity")) {
                memberNum = memberNum.split("_")[1];
            }
            qfBuilder.add("number", "=", memberNum);
            DynamicObject dy = BusinessDataServiceHelper.loadSingle(entity, "dimension.name,number,name",
                    qfBuilder.toArray());
            if (dy != null) {
                if ("bcm_entitymembertree".equals(entity)) {
                    String name = "";
                    try {
                        Map<DimTypesEnum, Object> params = this.getCurrentReportCommonParam("id");
                        long periodId = (Long) params.get(DimTypesEnum.PERIOD);
                        long yearId = (Long) params.get(DimTypesEnum.YEAR);
                        if (this.isWorkPaperTemplate()) {
                            name = getCorrectOrgName(dimMember, periodId, yearId);
                        } else {
                            name = EntityVersioningUtil.getEffOrgName(dy, getModelId(), yearId, periodId);
                        }
                    } catch (Exception e) {
                        name = dy.getString("name");
                    }
                    String number = dimMember.getNumber();
                    // Without a stored parent-son number, the displayed number is prefixed with
                    // the tree parent, so "E02" under "P01" shows as "P01_E02". Root members keep
                    // the bare number.
                    if (dimMember.getPar_SonNum() == null) {
                        IDNumberTreeNode memberNode = MemberReader.findEntityMemberByNum(getModelNumber(), number);
                        if (memberNode.getParent() != null) {
                            number = memberNode.getParent().getNumber() + '_' + number;
                        }
                    } else {
                        number = dimMember.getPar_SonNum();
                    }
                    return dy.getString("dimension.name") + "：" + number + " " + name;
                }

                return dy.getString("dimension.name") + "：" + dy.getString("number") + " " + dy.getString("name");
            } else {
                // 不存在该成员，可能是没有分配序号
                if (dimMember.getDimension() != null) {
                    return ResManager.loadKDString("未分配序号", "AbstractMultiReportPlugin_174", "fi-bcm-formplugin",
                            new Object[0]);
                }
            }
        }
        return "";

    }

    /**
     * Returns an empty name. Work paper templates use this in place of the versioned organization
     * name.
     */
    protected String getCorrectOrgName(IDimMember dimMember, long periodId, long yearId) {
        return "";
    }

    /**
     * 执行报表勾稽检查
     * 
     * @param isShowNotification，是否显示通知
     */
    protected CheckResultenum actionCheckUpChk(boolean isShowNotification) {
        Map<DimTypesEnum, Object> map = this.getCurrentReportCommonParam("number");
        Map<DimTypesEnum, Object> idMap = this.getCurrentReportCommonParam("id");
        CheckResultenum rs = ReportServiceHelper.getCheckResultEnum(map, idMap, getModelNumber(),
                getTemplateModel().getNumber(), this.getSpreadModel());

        // The result is cached and the check report tab is activated before the notification flag
        // is tested, so silent calls also update both.
        getPageCache().put("chkresult", rs.toString());
        Tab annotateTab = this.getControl("annotatetab");
        if (annotateTab != null) {
            annotateTab.activeTab("checkkreport");
            annotateTab.selectTab("checkkreport");
        }

        if (!isShowNotification) {
            return rs;
        }
        if (rs == CheckResultenum.SUCCESS) {
            this.getCurrentReportTabInfo().setReportListInfo("checkresult",
                    CheckResultenum.SUCCESS.getIndex());
            getView().showSuccessNotification(ResManager.loadKDString("勾稽检查通过。", "AbstractMultiReportPlugin_175",
                    "fi-bcm-formplugin", new Object[0]), 2000);
            this.writeLog(ResManager.loadKDString("勾稽检查", "AbstractMultiReportPlugin_176", "fi-bcm-formplugin", new Object[0]),
                    ResManager.loadKDString("勾稽检查成功", "AbstractMultiReportPlugin_177", "fi-bcm-formplugin", new Object[0]));

        } else if (rs == CheckResultenum.FAIL) {
            this.getCurrentReportTabInfo().setReportListInfo("checkresult",
                    CheckResultenum.FAIL.getIndex());
            getView().showTipNotification(ResManager.loadKDString("勾稽检查不通过，请查看检验报告。", "AbstractMultiReportPlugin_178",
                    "fi-bcm-formplugin", new Object[0]), 2000);
            OperationLogUtil.writeOperationLog(getView(),
                    ResManager.loadKDString("勾稽检查", "AbstractMultiReportPlugin_176", "fi-bcm-formplugin", new Object[0]),
                    ResManager.loadKDString("勾稽检查不通过", "AbstractMultiReportPlugin_179", "fi-bcm-formplugin", new Object[0]),
                    getModelId());

        } else if (rs == CheckResultenum.REMIND) {
            // A reminder result is recorded with the success index because weak check failures do
            // not block submission.
            this.getCurrentReportTabInfo().setReportListInfo("checkresult",
                    CheckResultenum.SUCCESS.getIndex());
            getView().showTipNotification(ResManager.loadKDString("存在弱校验不通过，不影响上报。", "AbstractMultiReportPlugin_190",
                    "fi-bcm-formplugin", new Object[0]), 2000);
            OperationLogUtil.writeOperationLog(getView(),
                    ResManager.loadKDString("勾稽检查", "AbstractMultiReportPlugin_176", "fi-bcm-formplugin", new Object[0]),
                    ResManager.loadKDString("勾稽检查完成", "AbstractMultiReportPlugin_181", "fi-bcm-formplugin", new Object[0]),
                    getModelId());

        } else if (rs == CheckResultenum.NOFORMULA) {
            this.getCurrentReportTabInfo().setReportListInfo("checkresult",
                    CheckResultenum.NOFORMULA.getIndex());
            getView().showTipNotification(ResManager.loadKDString("未设置勾稽检查公式。", "AbstractMultiReportPlugin_191",
                    "fi-bcm-formplugin", new Object[0]), 2000);
            OperationLogUtil.writeOperationLog(getView(),
                    ResManager.loadKDString("勾稽检查", "AbstractMultiReportPlugin_176", "fi-bcm-formplugin", new Object[0]),
                    ResManager.loadKDString("勾稽检查完成", "AbstractMultiReportPlugin_181", "fi-bcm-formplugin", new Object[0]),
                    getModelId());

        }
        return rs;
    }

    protected void chkNote(NotifyEvent e) {
    }

    /**
     * 保存报表数据后的处理
     */
    protected void afterSaveReportData() {
        String tabkey;
        // The tab is closed only when a confirm-and-close save set the flag. Removing the flag
        // keeps later saves from closing tabs.
        if ("true".equals(getPageCache().get("is_confirmsave_closetab"))) {
            tabkey = getPageCache().get("confirmsave_tabkey");
            closeTab(tabkey);
            getPageCache().remove("is_confirmsave_closetab");
        }
    }

    protected void updateEbTaskStatus(DynamicObject report, ReportStatusEnum status) {
    }

    public void linkData() {
        // Templates not saved by dimension go to formula linking. The rest open the data trace.
        if (!getTemplateModel().isSaveByDim()) {
            String errorMsg = linkFormula();
            if (StringUtils.isNotEmpty(errorMsg)) {
                getView().showTipNotification(errorMsg);
            }

        } else {
            openDataTrace();
        }
    }

    private String linkFormula() {
        // 应用判断
        ApplicationTypeEnum app = ModelUtil.queryApp(getView());
        boolean isValidataApp = app == ApplicationTypeEnum.RPT || ApplicationTypeEnum.CM == app;
        if (!isValidataApp) {
            return String.format(ResManager.loadKDString("该功能在当前应用[%s]下暂不支持。", "AbstractMultiReportPlugin_182",
                    "fi-bcm-formplugin", new Object[0]), app.getName());
        }

        Cell cell = this.getEffectiveSheet().getCell(this.getSelectorStartRow(), this.getSelectorStartCol());
        String express = cell.getFormula();
        // An empty formula, or one containing "@", is rebuilt from the float template with the
        // cell's members filled in.
        if (StringUtils.isEmpty(express) || express.contains("@")) {
            express = TemplateFloatUtil.fillMemberToFloatFormula(getSpreadModel(), getSelectorStartRow(),
                    getSelectorStartCol(), getModelId(), getTemplateId());
        }

        // Still empty after the float fill means the cell has nothing to link.
        if (StringUtils.isEmpty(express)) {
            return ResManager.loadKDString("不存在联查公式。", "AbstractMultiReportPlugin_183", "fi-bcm-formplugin", new Object[0]);
        }
        List<FunctionExpr> lstFormula = FormulaAnalyze.analyticFun(express);

        String orgNum = getCurrentOrgInfo().p2;
        DataEntityPropertyCollection properties = getModel().getDataEntityType().getProperties();
        DynamicObject yearDy = null;
        // Year and period come from the form fields when the form has them. Otherwise the ids are
        // taken from the command filter and the rows loaded from cache.
        if (properties.containsKey("bcm_fymembertree")) {
            yearDy = (DynamicObject) getModel().getValue("bcm_fymembertree");
        } else {
            Long yearId = (Long) getCommondQFilter().get("bcm_fymembertree").getValue();
            yearDy = BusinessDataServiceHelper.loadSingleFromCache(yearId, "bcm_fymembertree");
        }
        DynamicObject periodDy = null;
        if (properties.containsKey("bcm_periodmembertree")) {
            periodDy = (DynamicObject) getModel().getValue("bcm_periodmembertree");
        } else {
            Long periodId = (Long) getCommondQFilter().get("bcm_periodmembertree").getValue();
            periodDy = BusinessDataServiceHelper.loadSingleFromCache(periodId, "bcm_periodmembertree");
        }

        // 有单元格信息时使用其中的维度成员
        Map<String, Object> cellInfo = getCellInfo();
        Map<String, Object> commParam;
        // Member numbers recorded for the cell take precedence over the common member map.
        if (cellInfo != null) {
            commParam = collectCommonParams(orgNum, yearDy.getString("number"), periodDy.getString("number"),
                    (Map<String, String>) cellInfo.get("dimNumber2MembNumber"));
        } else {
            commParam = collectCommonParams(orgNum, yearDy.getString("number"), periodDy.getString("number"),
                    getCommonMemberMap());
        }

        // 公式解析
        if (lstFormula.size() < 1) {
            return ResManager.loadKDString("无效的公式。", "AbstractMultiReportPlugin_186", "fi-bcm-formplugin", new Object[0]);
        } else if (lstFormula.size() > 1) {
            // 单元格多个公式
            FormShowParameter parameter = LinkFormulaUtil.getLinkQueryParameter(express, cell.getValue(), orgNum,
                    yearDy.getString("number"), periodDy.getString("number"), commParam);
            getView().showForm(parameter);

            return null;
        }

        // From here on the expression holds exactly one function.
        FunctionExpr expr = lstFormula.get(0);
        List<String> formulas = Lists.newArrayList(expr.toString());
        List<?> parameters = LinkFormulaUtil.getLinkPageParam(expr.getFuncionName(), formulas, commParam);
        if (parameters.isEmpty()) {
            return ResManager.loadKDString("无效的取数公式。", "AbstractMultiReportPlugin_184", "fi-bcm-formplugin", new Object[0]);
        }
        for (Object e : parameters) {
            if (e instanceof FormShowParameter) {
                // Forms are opened in the parent view, and the action is sent to it so that they
                // are actually displayed.
                IFormView parentView = getView().getParentView();
                parentView.showForm((FormShowParameter) e);
                getView().sendFormAction(parentView);
                continue;
            }

            // Map results are shown through the formula link form instead.
            if (e instanceof Map) {
                FormulaLinkShowForm showForm = new FormulaLinkShowForm(getView(), e, true);
                showForm.showForm();
            }
        }
        return null;
    }

    // 获取取数公式的common参数组装返回统一的
    private Map<String, Object> collectCommonParams(String org, String yearNum, String periodNum,
            Map<String, String> memberMap) {
        Map<String, Object> commParam = new HashMap<>(16);

        IntExpr yearDimMembers = FormulaAnalyze.setFYOrPeriodDefaultValue(yearNum);
        IntExpr periodDimMembers = FormulaAnalyze.setFYOrPeriodDefaultValue(periodNum);
        commParam.put("org", org);
        // fy and period hold the integer values that FormulaAnalyze derives from the year and
        // period numbers, not the member numbers themselves.
        commParam.put("fy", yearDimMembers.getValue().intValue());
        commParam.put("period", periodDimMembers.getValue().intValue());
        Map<DimTypesEnum, Object> ids = getCurrentReportCommonParam("id");
        // Ids are keyed by dimension number and may replace the org, fy and period entries written
        // above. The model and memberMap entries are written afterwards, so they always win.
        ids.forEach((k, v) -> {
            commParam.put(k.getNumber(), v);
        });
        commParam.put("model", getModelId());
        commParam.put("memberMap", memberMap);
        return commParam;
    }

	/**
	 * 联查菜单事件
	 * 
	 * @param itemKey
	 */
	private void linkData(String itemKey) {
		ApplicationTypeEnum app = ModelUtil.queryApp(getView());
		// Linking only works in the RPT and CM applications. Any other application shows a tip and
		// stops here.
		boolean isValidataApp = ApplicationTypeEnum.RPT == app || ApplicationTypeEnum.CM == app;
		if (!isValidataApp) {
			this.getView().showTipNotification(String.format(ResManager.loadKDString("该功能在当前应用[%s]下暂不支持。", "AbstractMultiReportPlugin_182", "fi-bcm-formplugin", new Object[0]), app.getName()));
			return;
		}
		String express = null;
		if (this.getEffectiveSheet().getCell(this.getSelectorStartRow(), this.getSelectorStartCol()) != null) {
			express = this.getEffectiveSheet().getCell(this.getSelectorStartRow(), this.getSelectorStartCol()).getFormula();
		}

		// A cell with no formula, or one holding an "@" placeholder, gets a formula rebuilt from
		// the float row's members at the selected position.
		if (StringUtils.isEmpty(express) || (express != null && express.contains("@"))) {
			express = TemplateFloatUtil.fillMemberToFloatFormula(this.getSpreadModel(), this.getSelectorStartRow(), this.getSelectorStartCol(), this.getModelId(), this.getTemplateId());
		}

		if (StringUtils.isEmpty(express)) {
			this.getView().showTipNotification(ResManager.loadKDString("不存在联查公式", "AbstractMultiReportPlugin_183", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		List<FunctionExpr> lstFormula = FormulaAnalyze.analyticFun(express);
		Long orgId = this.getCurrentOrgInfo().p1;
		StringBuilder result = new StringBuilder();

		DataEntityPropertyCollection properties = getModel().getDataEntityType().getProperties();
		DynamicObject yearDy;
		// The year comes from the form field when the form has one. Otherwise it is read from the
		// common filter and loaded from cache. The period below follows the same rule.
		if (properties.containsKey("bcm_fymembertree"))
			yearDy = (DynamicObject) getModel().getValue("bcm_fymembertree");
		else {
			Long yearId = (Long) getCommondQFilter().get("bcm_fymembertree").getValue();
			yearDy = BusinessDataServiceHelper.loadSingleFromCache(yearId, "bcm_fymembertree");
		}

		DynamicObject periodDy;
		if (properties.containsKey("bcm_periodmembertree"))
			periodDy = (DynamicObject) getModel().getValue("bcm_periodmembertree");
		else {
			Long periodId = (Long) getCommondQFilter().get("bcm_periodmembertree").getValue();
			periodDy = BusinessDataServiceHelper.loadSingleFromCache(periodId, "bcm_periodmembertree");
		}

		// Only ACCT and ACCTCF can be linked, and each needs at least six parameters. Blank
		// parameters, and a "0" year or period, are filled with defaults: 0 is org, 1 is book
		// type, 4 is year and 5 is period. Each rebuilt function is appended with a trailing "+",
		// e.g. "A+B+".
		lstFormula.forEach(item -> {
			if (!item.getFuncionName().equalsIgnoreCase("acct") && !item.getFuncionName().equalsIgnoreCase("acctcf")) {
				throw new KDBizException(ResManager.loadKDString("此公式暂不支持联查。", "AbstractMultiReportPlugin_185", "fi-bcm-formplugin", new Object[0]));
			}
			if (item.getParameters().size() < 6) {
				throw new KDBizException(ResManager.loadKDString("无效的取数公式。", "AbstractMultiReportPlugin_184", "fi-bcm-formplugin", new Object[0]));
			}
			if (item.getParameters().get(0).toString().replaceAll("\"", "").length() == 0) {
				item.getParameters().set(0, FormulaAnalyze.setOrgDefaultValue(orgId));
			}
			if (item.getParameters().get(1).toString().replaceAll("\"", "").length() == 0) {
				item.getParameters().set(1, FormulaAnalyze.setBookTypeDefaultValue());
			}
			if (item.getParameters().get(4).toString().equals("0") || item.getParameters().get(4).toString().replaceAll("\"", "").length() == 0) {
				item.getParameters().set(4, FormulaAnalyze.setFYOrPeriodDefaultValue(yearDy));
			}
			if (item.getParameters().get(5).toString().equals("0") || item.getParameters().get(5).toString().replaceAll("\"", "").length() == 0) {
				item.getParameters().set(5, FormulaAnalyze.setFYOrPeriodDefaultValue(periodDy));
			}
			result.append(String.format("%s+", item.toString()));
		});
		// This is checked after the loop because an empty list leaves the loop with nothing to do.
		if (lstFormula.size() < 1) {
			throw new KDBizException(ResManager.loadKDString("无效的公式。", "AbstractMultiReportPlugin_186", "fi-bcm-formplugin", new Object[0]));
		}
		// Several functions open the link list with the joined formulas and the last "+" dropped.
		// For example, "A+B+" becomes "A+B".
		if (lstFormula.size() > 1) {
			openForm(itemKey, result.substring(0, result.length() - 1));
			return;
		}

		// Parameter 2 holds the account or assist type numbers. For general and detail ledgers,
		// more than one number selects the multi-dimensional form.
		String formId = getFormId(itemKey, lstFormula.get(0).getParameters().get(2).toString());
		FunctionExpr expr = lstFormula.get(0);

		Formula formula = ResourcesLoaderUtil.getFormulaByNumber(expr.getFuncionName().toLowerCase(Locale.ENGLISH));
		// 公式参数个数少于定义时补空位
		int size = formula.getParam().size() - lstFormula.get(0).getParameters().size();
		if (size != 0) {
			for (int i = 0; i < size; i++) {
				lstFormula.get(0).getParameters().add("");
			}
		}

		Map<String, Object> param = FormulaAnalyze.generalledgerQueryParams(formula.getParam(), expr.getParameters());
		if ("linkcashflow".equals(itemKey)) {
			// Cash flow linking needs the joined text to start with "ACCTCF". The other link items
			// reject it.
			if (result.toString().startsWith("ACCTCF")) {
				// 联查现金流量表
				new LinkQueryShowForm(this.getView(), formId, param).getCashflowReportShowParameter(true);
			} else {
				throw new KDBizException(ResManager.loadKDString("不是acctcf公式，不支持联查现金流量表。", "AbstractMultiReportPlugin_187", "fi-bcm-formplugin", new Object[0]));
			}
		} else {
			if (result.toString().startsWith("ACCTCF")) {
				throw new KDBizException(ResManager.loadKDString("不是acct公式，不支持联查总账、明细账和凭证。", "AbstractMultiReportPlugin_188", "fi-bcm-formplugin", new Object[0]));
			}
			// Vouchers open with the short constructor. Ledger forms pass true and a null extra
			// argument.
			if (formId.equals("gl_voucher"))
				new LinkQueryShowForm(this.getView(), formId, param).showForm();
			else {
				new LinkQueryShowForm(this.getView(), formId, param, true, null).showForm();
			}

		}
	}

	private void openForm(String itemKey, String formulas) {

		FormShowParameter showParamByFormula = new FormShowParameter();
		showParamByFormula.setFormId("bcm_rptlinkquerylist");
		showParamByFormula.setCustomParam("itemKey", itemKey);
		showParamByFormula.setCustomParam("formulas", formulas);
		showParamByFormula.getOpenStyle().setShowType(ShowType.Floating);

		this.getView().showForm(showParamByFormula);
	}

	private String getFormId(String itemKey, String number) {
		switch (itemKey) {
		case "linkgl":
			// 联查总账
			if (FormulaAnalyze.getAccountOrAsstactTypeNumbers(number).length > 1) {
				return "gl_assisttotal";
			}
			return "gl_rpt_generalledger";
		case "linkdetailaccount":
			// 联查明细账：多个科目或核算类型时联查多维明细账
			if (FormulaAnalyze.getAccountOrAsstactTypeNumbers(number).length > 1) {
				return "gl_rpt_subsidiaryledger";
			}
			return "gl_rpt_subledger";
		case "linkvoucher":
			return "gl_voucher";
		case "linkcashflow":
			return "gl_rpt_cashflow";
		default:
			// An unknown item key gives an empty form id.
			return "";
		}
	}

	/**
	 * 清除formula
	 * 
	 * @param clientViewProxy
	 * @param spreadManager
	 * @param spreadKey
	 * @param prefixList
	 */
	private void clearFormula(IClientViewProxy clientViewProxy, SpreadManager spreadManager, String spreadKey, List<String> prefixList) {
		List<Map<String, Object>> formulas = new ArrayList<>();
		// Only the first sheet is scanned. Each formula is lower-cased before the prefix test, so
		// the prefixes must be lower case to match.
		Sheet sheet = spreadManager.getBook().getSheet(0);
		if (sheet != null) {
			sheet.iteratorCells(cell -> {
				if (StringUtils.isNotEmpty(cell.getFormula()) && prefixList.stream()
						.anyMatch(item -> cell.getFormula().toLowerCase(Locale.ENGLISH).startsWith(item))) {
					Map<String, Object> formula = new HashMap<>(3);
					formula.put(SpreadProperties.SetFormulaMethod.R.k(), cell.getRow());
					formula.put(SpreadProperties.SetFormulaMethod.C.k(), cell.getCol());
					// A null formula clears that cell on the client. The call is still sent when
					// nothing matched.
					formula.put(SpreadProperties.SetFormulaMethod.F.k(), null);
					formulas.add(formula);
				}
			});
		}
		SpreadClientInvoker.invokeSetFormulaMethod(clientViewProxy, spreadKey, formulas);
	}

	/**
	 * 动态覆盖前端显示值
	 */
	protected void refreshClientRptValue() {
		// Report formulas are cleared on the client first, and then the server-computed values are
		// pushed into the cells.
		clearFormula(getClientViewProxy(), getSpreadModel(), "report", RptFormulaUtil.rptformulas);
		List<Map<String, Object>> cellValues = createClientValuesConfig(this.getEffectiveSheet());
		if (!cellValues.isEmpty()) {
			SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), "report", cellValues);
		}
		changeDataUnitDisplay();
	}

	private List<Map<String, Object>> createClientValuesConfig(Sheet sheet) {
		List<Map<String, Object>> cellValues = new ArrayList<>();
		getCurrentReportCommonParam("name");
		getCurrentReportCommonParam("number");
		getCurrentReportCommonParam("id");
		// These cache entries are dropped before the cells are evaluated.
		this.getPageCache().remove("positionOfNewrptUnit");
		this.getPageCache().remove("CurrencyNewrptUnitInfo");

		sheet.iteratorCells(cell -> {
			if (cell.getFormula() != null && cell.getFormula().toLowerCase(Locale.ENGLISH).startsWith("rpt")) {
				Map<String, Object> e = new HashMap<>(3);
				e.put("r", cell.getRow());
				e.put("c", cell.getCol());
                RptFormulaContext fcontext = new RptFormulaContext(cell.getFormula(),
                    (Long) getReportTabInfoManager().getCurrSelectReportTabInfo().getTemplateId(),(String) this.getView().getFormShowParameter().getCustomParam("groupId"));
				Object result = fcontext.getResult();
                // When an rpt formula yields null and refers to modifier.name, the current user's
                // name is shown instead.
                e.put("v", result == null && cell.getFormula().contains("modifier.name") ? RequestContext.get().getUserName() : result);

				cellValues.add(e);
				// The pushed value is not marked as a changed cell value.
				cell.setChangeVal(false);
			}
			if (cell.getFormula() != null && (cell.getFormula().toLowerCase(Locale.ENGLISH).startsWith("newrptinfo") || cell.getFormula().toLowerCase(Locale.ENGLISH).startsWith("get_dim_attr")) && cell.getValue() != null) {
				Map<String, Object> e = new HashMap<>(3);
				e.put("r", cell.getRow());
				e.put("c", cell.getCol());
				// A value of "0" from newrptinfo or get_dim_attr is sent as null, so the cell
				// shows blank.
				e.put("v", cell.getValue().toString().equals("0") ? null : cell.getValue());
				cellValues.add(e);
			}
		});
		return cellValues;
	}

	public boolean checkECSubmitStatus() {
        Map<String, Pair<Long, String>> pageViewMemberMap = getPageViewMember();
        // Without a process member in the page view there is no submit state to check.
        if (!pageViewMemberMap.containsKey(DimTypesEnum.PROCESS.getNumber())) {
            return false;
        }
        String commonFilterDimensionInfo = getCommonFilterDimensionInfo();
        JSONObject dims = new JSONObject();
        if (StringUtils.isNotEmpty(commonFilterDimensionInfo)) {
            dims = JSONObject.parseObject(commonFilterDimensionInfo);
        }
        Map<String, Pair<Long, String>> commonFilterMap = new HashMap<>(16);
        // Each filter entry must be a JSON object with id and number. It is keyed by the same name
        // used in the filter JSON.
        for (Map.Entry<String, Object> entry : dims.entrySet()) {
            JSONObject item = (JSONObject) entry.getValue();
            commonFilterMap.put(entry.getKey(), Pair.onePair(item.getLong("id"), item.getString("number")));
        }
        // 获取流程
        String processNum = pageViewMemberMap.get(DimTypesEnum.PROCESS.getNumber()).p2;
        // 获取编制
        getMmeberNumber(pageViewMemberMap, DimTypesEnum.ENTITY.getNumber(), commonFilterMap);
        long orgId = getMemberId(pageViewMemberMap, DimTypesEnum.ENTITY.getNumber(), commonFilterMap);
        long scenarioId = getMemberId(pageViewMemberMap, DimTypesEnum.SCENARIO.getNumber(), commonFilterMap);
        long yearId = getMemberId(pageViewMemberMap, DimTypesEnum.YEAR.getNumber(), commonFilterMap);
        long periodId = getMemberId(pageViewMemberMap, DimTypesEnum.PERIOD.getNumber(), commonFilterMap);
        // 检查EC取值情况
        String currencyNum = getMmeberNumber(pageViewMemberMap, DimTypesEnum.CURRENCY.getNumber(), commonFilterMap);
        // Any missing member (empty currency or zero id) means "not submitted".
        if (StringUtils.isEmpty(currencyNum) || yearId == 0 || periodId == 0 || orgId == 0 || scenarioId == 0) {
            return false;
        }
        // DC and EC are placeholders and are turned into the real currency number for this org and
        // process before comparing.
        if ("DC".equals(currencyNum) || "EC".equals(currencyNum)) {
            Pair<String, String> pair = TransMemberUtil.transOrgAndCurbyOrgId(getModelId(), orgId, processNum,
                    currencyNum, yearId, periodId);
            currencyNum = pair.p2;
        }

        DynamicObject orgCurrency = OrgCurrencyServiceHelper.getCurrencyDynByIdThrow(orgId, yearId, periodId);
        String orgCurrencyNum = orgCurrency.getString("number");
        // A currency equal to the org's own currency is judged by the entity flow. Otherwise only
        // a level-3-or-deeper org whose parent currency matches is judged, by the parent-currency
        // flow.
        if (currencyNum.equals(orgCurrencyNum)) {
            McStatus mcStatus = McStatus.getMcStatus(getModelId(), orgId, scenarioId, yearId, periodId);
            McStatus.Status flow = mcStatus.getFlow();
            return flow.isSubmit();
        } else {
            DynamicObject org = OrgCurrencyServiceHelper.getParentOrgModelAndCurrency(getCurrentOrgId(), yearId,
                    periodId);
            if (org.getInt("level") >= 3) {
                String parentCurrencyNum = org.getString("currency.number");
                if(parentCurrencyNum.equals(currencyNum)){
                    McStatus mcStatus = McStatus.getMcStatus(getModelId(), getCurrentOrgId(), scenarioId, yearId, periodId);
                    McStatus.Status flow = mcStatus.getPcFlow();
                    return flow.isSubmit();
                }
            }
        }
		return false;
		
	}


	/**
	 * The page view is searched first. Otherwise the filter is looked up under the dimension's
	 * member entity number, so the member must be in one of the two.
	 */
	private long getMemberId(Map<String, Pair<Long, String>> pageViewMemberMap,String dimNum,Map<String, Pair<Long, String>> commonFilterMap) {
		long id = 0;
		if (pageViewMemberMap.containsKey(dimNum)) {
			id = pageViewMemberMap.get(dimNum).p1;
		} else {
			dimNum = DimensionUtil.getDimMembEntityNumByDimNum(dimNum);
			id = commonFilterMap.get(dimNum).p1;
		}
		return id;
	}
	
	private String getMmeberNumber(Map<String, Pair<Long, String>> pageViewMemberMap,String dimNum,Map<String, Pair<Long, String>> commonFilterMap) {
		String number="";
		if (pageViewMemberMap.containsKey(dimNum)) {
			number = pageViewMemberMap.get(dimNum).p2;
		} else {
			dimNum = DimensionUtil.getDimMembEntityNumByDimNum(dimNum);
			number = commonFilterMap.get(dimNum).p2;
		}
		return number;
	}
	
	/**
	 * 缓存当前页签的spread模型
	 */
	@Override
	public void cacheSpreadModel() {
		this.cacheSpreadModel(this.getSpreadModel());
	}

	/**
	 * 缓存当前页签的spread模型
	 * 
	 * @param spread
	 */
	@Override
	public void cacheSpreadModel(SpreadManager spread) {
		// This flag makes beforeDestroy cache the tab model. The model stored is always the
		// current spread model.
		isCacheSpreadModel = true;
		getCurrentTabModel().setSpreadModel(this.getSpreadModel());
	}

	@Override
	protected void beforeDestroy() {
		// The flag is reset so a later destroy does not cache again without a new request.
		if (isCacheSpreadModel)
			this.getCurrentTabModel().cache();
		isCacheSpreadModel = false;
	}

	protected boolean isVarDimension(String dimension) {
		// dimension must not be null. A missing cache entry just gives false.
		return dimension.equals(getPageCache().get("vardimension"));
	}
	/**
	 * 单时间序列
	 */
	public void analyticsCurrentYearByPeriod() {
		// The key names the dimensions the analytics page varies over.
		openAnalyticsPage("Period");
	}

	public void analyticsCurrentPeriodByYear() {
		openAnalyticsPage("Year");
	}

	public void analyticsOrgCurrentYearByPeriod() {
		openAnalyticsPage("ORG_PERIOD");
	}

	public void analyticsOrgCurrentPeriodByYear() {
		openAnalyticsPage("ORG_YEAR");
	}

	public void analyticsCurrentOrgByYearPeriod() {
		openAnalyticsPage("YEAR_PERIOD");
	}

	public void analyticsByOrgYearPeriod() {
		openAnalyticsPage("ORG_YEAR_PERIOD");
	}

	public void moreSolutions() {
		FormShowParameter showParameter = new FormShowParameter();
		// A null solution id opens the list without a preselected solution. The result comes back
		// through moreSolutionCallback.
		showParameter.setCustomParam("solutionId", null);
		showParameter.setCustomParam("model", getModelId());
		showParameter.setFormId("bcm_analyticssolutionlist");
		showParameter.setCloseCallBack(new CloseCallBack(this, "moreSolutionCallback"));
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		getView().showForm(showParameter);
	}

    /**
     * 打开多维页面
     * @param type
     */
    private void openAnalyticsPage(String type){
        Sheet sheet = getEffectiveSheet();
        SpreadSelector spreadSelector = getSpreadSelector();
        Map<String, Set<String>> selectDimMemberInfoMap = new HashMap(16);
        List<Map<String,Integer>> selections = spreadSelector.getSelections();
        // Explicit selections take precedence. Otherwise the rectangle is walked with both ends
        // inclusive: start row 2 and end row 4 visit rows 2, 3 and 4.
        if(selections != null&&selections.size()>0){
            for(Map<String,Integer> map:selections){
                Integer row = map.get("row");
                Integer col = map.get("col");
                Cell cell = sheet.getCell(row, col);
                dealCellDimInfo(selectDimMemberInfoMap, cell);
            }
        }else {
            for(int i = spreadSelector.getStartRow();i<spreadSelector.getEndRow()+1;i++){
                for(int j = spreadSelector.getStartCol();j<spreadSelector.getEndCol()+1;j++){
                    Cell cell = sheet.getCell(i,j);
                    dealCellDimInfo(selectDimMemberInfoMap, cell);
                }
            }
        }

        // The map has one key for each dimension found in the selected cells. Fewer keys than rank
        // dimensions means no usable combination, and no page is opened.
        if (selectDimMemberInfoMap.size() < getTemplateModel().getRankDim().size()) {
            getView().showTipNotification(ResManager.loadKDString("所选单元格无有效维度组合。", "AbstractMultiReportPlugin_189", "fi-bcm-formplugin", new Object[0]));
            return;
        }

        Map<String, String> commonMemberMap = new HashMap<>(16);
        List<IDimMember> commonMemberList = getSpreadModel().getFilter().getPageDomain().getAllMembers();
        commonMemberList.addAll(getSpreadModel().getFilter().getViewPointDomain().getAllMembers());
        for(IDimMember mem : commonMemberList){
            String dimNumber = mem.getDimension().getNumber();
            String memberNumber = mem.getNumber();
            // Currency comes from the report's own number parameters rather than from the page
            // member.
            if("Currency".equalsIgnoreCase(dimNumber)){
                memberNumber = (String) getCurrentReportCommonParam("number").get(DimTypesEnum.CURRENCY);
            }else if("Entity".equalsIgnoreCase(dimNumber)) {
                // Entity is stored as an id. A view point entry using bcm_entitymembertree
                // overrides it, and the last such entry wins.
                memberNumber = getCurrentReportCommonParam("id").get(DimTypesEnum.ENTITY).toString();
                for(ViewPointDimensionEntry viewPointDimensionEntry : getTemplateModel().getViewPointDimensionEntries()){
                    if(viewPointDimensionEntry.getDimension().getMemberEntityNumber().equals("bcm_entitymembertree")){
                        memberNumber = viewPointDimensionEntry.getMember().get("id").toString();
                    }
                }
            }
            commonMemberMap.put(dimNumber,memberNumber);
        }
        // Selected entity numbers become ids, so they match the id form used for Entity in the
        // common map.
        Set<String> selorgNums = selectDimMemberInfoMap.get(DimTypesEnum.ENTITY.getNumber());
        if (selorgNums != null) {
            Set<String> id = new HashSet<>();
            selorgNums.forEach(on -> id.add(MemberReader.findMemberByNumber(getModelNumber(), DimTypesEnum.ENTITY.getNumber(), on).getId().toString()));
            selectDimMemberInfoMap.put(DimTypesEnum.ENTITY.getNumber(), id);
        }

        DynamicObject solution = AnalyticsSolutionHelper.buildSolution(getModelId(),getUserId(),selectDimMemberInfoMap, commonMemberMap,type);

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setCustomParam("model", getModelId());
        long schemeId = getSchemeId();
        showParameter.setCustomParam("schemeId", schemeId);
        showParameter.setCustomParam("solutionSerial", toByteSerialized(solution));
        // Only the three org-based types ask the analytics page to open its first org.
        if ("ORG_PERIOD".equals(type) || "ORG_YEAR".equals(type) || "ORG_YEAR_PERIOD".equals(type)) {
            showParameter.setCustomParam("openFirstOrg", "open");
        }
        showParameter.setFormId("bcm_analyticssolutiondata");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);

        getView().showForm(showParameter);
    }

    /**
     * The form parameter cslscheme, parsed from text, takes precedence over the show parameter
     * schemeId, which is already a Long. The result is 0 when neither is set.
     */
    private long getSchemeId() {
        long schemeId = 0L;
        if (getFormCustomParam("cslscheme") != null) {
            schemeId = Long.parseLong((String)getFormCustomParam("cslscheme"));
        } else if (getView().getFormShowParameter().getCustomParam("schemeId") != null) {
            schemeId = (Long)getView().getFormShowParameter().getCustomParam("schemeId");
        }
        return schemeId;
    }

    /**
     * 处理单元格维度信息
     * @param selectDimMemberInfoMap
     * @param cell
     */
    private void dealCellDimInfo(Map<String, Set<String>> selectDimMemberInfoMap, Cell cell) {
        List<IDimMember> memberList = cell.getMemberFromUserObject();
        if (memberList != null) {
            for (IDimMember member : memberList) {
                String dimNumber = member.getDimension().getNumber();
                Set<String> memberNumberSet = selectDimMemberInfoMap.get(dimNumber);
                if (memberNumberSet == null) {
                    memberNumberSet = new HashSet<>();
                    memberNumberSet.add(member.getNumber());
                } else {
                    memberNumberSet.add(member.getNumber());
                }
                // Re-putting is needed only for a newly created set; an existing set was already
                // changed in place.
                selectDimMemberInfoMap.put(dimNumber, memberNumberSet);
            }
        }
    }

    /**
     * Keyed by the runtime class name. The list holds, in order, the second element of the current
     * org pair, the template number and the template name.
     */
    private Map<String, ArrayList<Object>> getlogMessageMap() {
        Map<String, ArrayList<Object>> result = new HashMap(16);
        ArrayList<Object> list = new ArrayList<Object>();
        list.add(getCurrentOrgInfo().p2);
        list.add(getTemplateModel().getNumber());
        list.add(getTemplateModel().getName());
        result.put(this.getClass().getName(), list);
        return result;
    }

    /**
     * 当前组织是否为Entity根成员（即未选择具体组织）。
     */
    protected boolean noEntity() {
        return "Entity".equals(getRealOrgInfo().p2);
    }


    /**
     * Returns at most one FY member of the current model with a lower dseq than the given year,
     * the highest one first. The collection is empty when there is none. The year id must exist,
     * or the dseq lookup has no row to read.
     */
    private DynamicObjectCollection getLastYear(long yearId) {
        QFilter modelqfilter = new QFilter("model", "=", getModelId());
        DynamicObject yearobj = QueryServiceHelper.queryOne("bcm_fymembertree", "dseq", new QFilter[]{new QFilter("id", "=", yearId)});
        QFilter seqfilter = new QFilter("dseq", "<", yearobj.get("dseq"));
        QFilter numberqf = new QFilter("number","like","FY%");
        return QueryServiceHelper.query("bcm_fymembertree", "id", new QFilter[]{seqfilter, modelqfilter, numberqf},"dseq desc",1);
    }

    /**
     * 执行报表计算
     */
    public void execcalculate(){
        // Rules run only when the sheet has no unsaved changes.
        if(isModified()){
            getView().showTipNotification(ResManager.loadKDString("数据已发生变化，请先保存后再执行报表计算。", "AbstractMultiReportPlugin_821", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        calculateExecBizRule();
    }

    /**
     * 报表计算，执行范围的 默认规则
     * [IRpt,RAdj,Rpt]或者[EIRpt,ERAdj,ERpt] 临近组合的存在
     */
    protected void calculateExecBizRule() {
        // When isCommitNotExcuteRule() is true, nothing runs and no message is shown.
        if (isCommitNotExcuteRule()) {
            return;
        }

        BizRuleExecParam param = getBizRuleExecParam();
        if(param != null){
            Pair<Long, String> processMemberPair = param.getCommonParam().getDimMemberPair(PresetConstant.PROCESS_DIM);
            Pair<Long, String> currencyMemberPair = param.getCommonParam().getDimMemberPair(PresetConstant.CURRENCY_DIM);
            String processNumber = processMemberPair.p2;

            Map<DimTypesEnum, Object> idMap = getCurrentReportCommonParam("id");
            // Year and period ids are parsed from their text, so the map may hold them as Long or
            // as String.
            DynamicObject currencyDynaObj = getCurrencyDynaObjByOrgId((Long) idMap.get(DimTypesEnum.ENTITY), Long.parseLong(idMap.get(DimTypesEnum.YEAR).toString()), Long.parseLong(idMap.get(DimTypesEnum.PERIOD).toString()));

            // E processes need the selected currency to equal the currency looked up for the
            // entity. Whichever of the three is selected, EIRpt runs and then ERAdj; ERpt's own
            // rule set is not run here.
            if(processNumber.equals("EIRpt") || processNumber.equals("ERAdj") || processNumber.equals("ERpt")){
                if(!currencyMemberPair.p2.equals(currencyDynaObj.getString("number"))){
                    getView().showTipNotification(ResManager.loadKDString("过程和币别不是有效组合。", "AbstractMultiReportPlugin_212", "fi-bcm-formplugin", new Object[0]));
                    return;
                }

                log.info(String.format("===== Report_Calculate, %s exec =====",processNumber));
                param = getBizRuleExecParam("EIRpt");
                log.info("Report_Calculate, EIRpt exec start");
                BizRuleExecStarter.execBizRule(null, param, ModelUtil.queryApp(getView()));
                log.info("Report_Calculate, EIRpt exec end");

                param = getBizRuleExecParam("ERAdj");
                log.info("Report_Calculate, ERAdj exec start");
                BizRuleExecStarter.execBizRule(null, param, ModelUtil.queryApp(getView()));
                log.info("Report_Calculate, ERAdj exec end");
            }else if(processNumber.equals("IRpt") || processNumber.equals("RAdj")   || processNumber.equals("Rpt")){
                if(currencyMemberPair.p2.equals(currencyDynaObj.getString("number"))){
                    getView().showTipNotification(ResManager.loadKDString("过程和币别不是有效组合。", "AbstractMultiReportPlugin_212", "fi-bcm-formplugin", new Object[0]));
                    return;
                }

                log.info(String.format("===== Report_Calculate, %s exec =====", processNumber));
                param = getBizRuleExecParam("IRpt");
                log.info("Report_Calculate, IRpt exec start");
                BizRuleExecStarter.execBizRule(null, param, ModelUtil.queryApp(getView()));
                log.info("Report_Calculate, IRpt exec end");

                param = getBizRuleExecParam("RAdj");
                log.info("Report_Calculate, RAdj exec start");
                BizRuleExecStarter.execBizRule(null, param, ModelUtil.queryApp(getView()));
                log.info("Report_Calculate, RAdj exec end");
            }else {
                log.info(String.format("Report_Calculate, %s exec start", processNumber));
                BizRuleExecStarter.execBizRule(null, param, ModelUtil.queryApp(getView()));
                log.info(String.format("Report_Calculate, %s exec end", processNumber));
            }

            // This message appears only when a parameter was built and the process and currency
            // pair was valid.
            getView().showSuccessNotification(ResManager.loadKDString("规则已执行完成，可在规则执行情况中查看日志。", "AbstractMultiReportPlugin_213", "fi-bcm-formplugin", new Object[0]));
        }
    }

    /**
     * 根据cvtPaths获取当前模板的ConvertExtParams数据。
     * @param cvtPaths 转换路径
     * @param model 当前操作模型
     * @param currentOrgPair 当前组织
     */
    private List<ConvertExtParam> getConvertExtParams(List<Pair<Long, String>> cvtPaths, Pair<Long, String> model, Pair<Long, String> currentOrgPair, Pair<Long, String> year, Pair<Long, String> period, Pair<Long, String> scenario) {
        // One parameter is built for each ext model linked to the current template, and null
        // results are dropped. Elements 0 and 1 of each model's list are passed on, so each list
        // needs at least two entries.
        List<ConvertExtParam> params = new ArrayList<>(16);
        HashSet ids = new HashSet<>(2);
        ids.add(getTemplateId());
        Map<String, String[]> map = ExtConvertServiceHelper.buildPageDims(cvtPaths, currentOrgPair, year, period, scenario);
        Map<Long, List<String>> extmodels = ExtConvertServiceHelper.getExtModelByTemplistIds(ids, getModelId());
        for (Map.Entry<Long, List<String>> ext : extmodels.entrySet()) {
            ConvertExtParam param = ExtConvertServiceHelper.getConvertExtParam(cvtPaths, map, ext.getValue().get(0), ext.getValue().get(1),
                    model, currentOrgPair, year, period, scenario);
            if (param != null) {
                params.add(param);
            }
        }
        return params;
    }


    /**
     * 一键合并操作
     */
    public void onekeymerge(){

        // Without cell info, nothing is merged.
        Map<String, Object> cellInfo = getCellInfo();
        if (cellInfo == null)
            return;

        @SuppressWarnings("unchecked")
        Map<String, String> dimNumber2MembNumber = (Map<String, String>) cellInfo.get("dimNumber2MembNumber");
        MergeUtil.calcAllMergeResult(getModelId(), dimNumber2MembNumber, getView());
    }

    /**
     * 显示单元格维度信息
     */
    public void fetchCellInfo(){
        Map<String, Object> cellInfo = getCellInfo();
        if (cellInfo == null)
            return;

        FormShowParameter formparam = new FormShowParameter();
        formparam.setFormId("bcm_crossdiminfo");
        formparam.setParentPageId(getView().getPageId());
        formparam.getOpenStyle().setShowType(ShowType.Modal);
        formparam.setCustomParam("showMessage", cellInfo.get("infoText").toString());
        getView().showForm(formparam);
    }


    /**
     * 联查拓展数据
     */
    public void linkExtData(){
        // Only a single selected cell is handled; any larger selection gets a tip.
        if(getSelectorStartRow()==getSpreadSelector().getEndRow() && getSpreadSelector().getStartCol() == getSpreadSelector().getEndCol()){
            Map<String, Object> cellInfo = getCellInfo();
            if (cellInfo == null)
                return;
            Long modelID = getModelId();
            @SuppressWarnings("unchecked")
            Map<String, String> selectCellDimMap = (Map<String, String>) cellInfo.get("dimNumber2MembNumber");
            // Adjustment processes look up data under a child entity derived from the current org
            // rather than the org itself.
            if (LinkExtDataUtil.processByAdj.contains(selectCellDimMap.get("Process"))) {
                Pair<Long, String> orgPair = getCurrentOrgInfo();
                selectCellDimMap.put(SysDimensionEnum.Entity.getNumber(),LinkExtDataUtil.parent2ChildEntity(modelID, orgPair.p1));
            }
            // EC and DC are both resolved to the entity's DC currency number before the ext data
            // lookup.
            if (selectCellDimMap.get(DimTypesEnum.CURRENCY.getNumber()).equalsIgnoreCase("EC") || selectCellDimMap.get(DimTypesEnum.CURRENCY.getNumber()).equalsIgnoreCase("DC")) {
                Pair<Long, String> orgPair = getCurrentOrgInfo();
                Pair<String, String> currencyPair = TransMemberUtil.transOrgAndCurbyOrgId(MemberReader.findModelNumberById(modelID), orgPair.p1, selectCellDimMap.get(DimTypesEnum.PROCESS.getNumber()), "DC", 0L, 0L);
                selectCellDimMap.put(SysDimensionEnum.Currency.getNumber(), currencyPair.p2);
            }
            String dimStr = LinkExtDataUtil.getTotalDimStr(selectCellDimMap, getModelId());
            // The list opens only when synced ext data exists for the full dimension string.
            if(LinkExtDataUtil.existExtData(dimStr, modelID)){
                ListShowParameter parameter = LinkExtDataUtil.getLinkExtDataParameter(modelID, selectCellDimMap, dimStr);
                getView().showForm(parameter);
            }else {
                getView().showTipNotification(ResManager.loadKDString("没有拓展数据同步记录。", "DataTracePlugin_18", "fi-bcm-formplugin", new Object[0]));
            }
        }else {
            getView().showTipNotification(ResManager.loadKDString("只支持单个单元格。", "DataTracePlugin_20", "fi-bcm-formplugin", new Object[0]));
        }
    }

    /**
     * Empty hook for subclasses.
     */
    protected void afterSwitchChangeValue(boolean isInBatch) {
    }

    private void cacheOrgNum() {
        // The first org number stored in the current thread stays; later calls do not replace it.
        if (!ThreadCache.exists("orgnum")) {
            ThreadCache.put("orgnum", getRealOrgInfo().p2);
        }
    }

    /**
     * 刷新数据后，清理无数据的浮动行列并转换日期类型单元格。
     */

    @Override
    protected void afterRefreshData() {

        // The base refresh runs first. Float cleanup then reshapes the sheet before date cells are
        // scanned.
        super.afterRefreshData();

        clearNoDataRC();
        convertDateTypeCell();
    }


    /***
     * 处理无数据的浮动行列
     */
    private void clearNoDataRC() {
        // Floating rows or columns that carry members but no values are cleaned only for dynamic
        // reports whose rows or columns hold ECP members; every other report is left as it is.
        if (DynamicUtils.isDynamicReport(getSpreadModel())) {
            if (DCQueryHelper.isECPInRC(getSpreadModel())) {
                // A value of 1 from isHorizon() means the float runs along columns, so columns are
                // deleted and inserted; any other value works on rows.
                boolean isDir = getSpreadModel().isHorizon()==1;
                Set<PositionInfo> areaManager = getSpreadModel().getAreaManager().getPostionInfoSet();
                List<PositionInfo> sortPositions = FloatLogicImpl.sortPositionInfo(areaManager, isDir);
                for (PositionInfo ps : sortPositions) {
                    List<BasePointInfo> pointInfos = FloatLogicImpl.sortBasePoint(ps.getBasePoints());
                    for (BasePointInfo basePointInfo : pointInfos) {
                        List<Integer> deledata = FloatLogicImpl.getHasMemNotValueRC(getSpreadModel(), ps, basePointInfo);
                        if (deledata.isEmpty()) {
                            continue;
                        }

                        // The rows or columns found empty are deleted first, and the same number
                        // are inserted again at the end of the dynamic range. If the report has 3
                        // empty rows, 3 rows are deleted and 3 are inserted at the range's Y end,
                        // so the base point keeps its count of rows.
                        AskExcuteInfo excuteinfo = isDir? new AskExcuteInfo(1, RowColExcuteEnum.DELETECOL, deledata):new AskExcuteInfo(0, RowColExcuteEnum.DELETEROW, deledata);
                        adjustSheetModelAndJs(excuteinfo);

                        // The range is read after the delete above has been applied to the sheet
                        // model.
                        RangeModel rangeModel = new RangeModel(basePointInfo.getDynaRange());

                        List<Integer> insertdata = new ArrayList<Integer>(deledata.size());
                        for(int i=0;i<deledata.size();i++) {
                            insertdata.add(basePointInfo.isDirectHoriz()?rangeModel.getX_end():rangeModel.getY_end());
                        }		//对于沿行展开花样就在行末尾，沿列就是列末尾
                        // The match info is built from the delete and put into the thread cache
                        // before the insert runs. Keep this step ahead of the insert.
                        ThreadCache.put("matchbaseinfowithrowcol", matchBasePositonWithOperationdata(isDir,excuteinfo));

                        AskExcuteInfo insertinfo = isDir? new AskExcuteInfo(1, RowColExcuteEnum.INSERTCOL, insertdata):new AskExcuteInfo(0, RowColExcuteEnum.INSERTROW, insertdata);
                        adjustSheetModelAndJs(insertinfo);
                    }
                }
                // The spread model is cached once, after every base point has been adjusted.
                cacheSpreadModel();
            }
        }

    }

    /**
     * Only data domain cells typed as dates are converted. Values whose text already contains
     * OADate are skipped. A value that fails to parse is left unchanged, because the exception is
     * swallowed.
     */
    private void convertDateTypeCell(){
        getEffectiveSheet().iteratorCells(cell->{
            if(cell.isMdDataDomain()){
                Object cellVlue = cell.getValue();
                DataTypeEnum cellDataType = getCellDataType(cell);
                if (cellVlue != null && DataTypeEnum.DATETP == cellDataType && !cellVlue.toString().contains("OADate")) {
                    try {
                        Date date = DateTimeUtils.parseStrDate(cellVlue.toString());
                        cellVlue = DateTimeUtils.convertToOADate(date);
                        cell.setValue(cellVlue);
                    } catch (Exception e) {
                    }
                }
            }
        });
    }

    /**
     * 根据当前报表的年和期间构建期间关联成员提供者
     */
    @Override
    protected PeriodRelaMembSupplier getPeriodRelaMembSupplier() {
        // Built from the report's current year and period numbers, not their ids.
        Map<DimTypesEnum, Object> map = getCurrentReportCommonParam("number");
        return new PeriodRelaMembSupplier(getModelNumber(), map.get(DimTypesEnum.YEAR).toString(), map.get(DimTypesEnum.PERIOD).toString());
    }

    /**
     * Links a float position and an optional base point to the rows or columns an operation
     * touched. It is serializable so it can be held in caches.
     */
    public static class MatchBaseInfo implements Serializable{
        private static final long serialVersionUID = 1L;
        private BasePointInfo basepoint;
        private PositionInfo positioninfo;

        //行列的集合 可能有单个，也可能有多个
        private List<Integer> rowOrcols=new ArrayList<>() ;
        //只有一个行或者列
        private boolean isOnlyOneRowCol=false;
        /**
         * The passed list replaces the default empty list as given. isOnlyOneRowCol stays false
         * until set.
         */
        public MatchBaseInfo( PositionInfo positioninfo, BasePointInfo basepoint,List<Integer>  rowOrcols){
            this.positioninfo=positioninfo;
            setBasepoint(basepoint);
            this.rowOrcols = rowOrcols;
        }

        /**
         * Used when no base point applies; the base point is left null.
         */
        public MatchBaseInfo( PositionInfo positioninfo,List<Integer>  rowOrcols){
            this.positioninfo=positioninfo;
            setBasepoint(null);
            this.rowOrcols = rowOrcols;
        }

        public PositionInfo getPositioninfo() {
            return positioninfo;
        }

        public void setPositioninfo(PositionInfo positioninfo) {
            this.positioninfo = positioninfo;
        }

        public BasePointInfo getBasepoint() {
            return basepoint;
        }

        public final void setBasepoint(BasePointInfo basepoint) {
            this.basepoint = basepoint;
        }

        public List<Integer> getRowOrcols() {
            return rowOrcols;
        }

        public void setRowOrcols(List<Integer> rowOrcols) {
            this.rowOrcols = rowOrcols;
        }

        public boolean isOnlyOneRowCol() {
            return isOnlyOneRowCol;
        }

        public void setOnlyOneRowCol(boolean isOnlyOneRowCol) {
            this.isOnlyOneRowCol = isOnlyOneRowCol;
        }

    }
}
