/*
 * Drives the page for processing one reconciliation record at a time. It loads the selected
 * bcm_checkrecord's entries into the "entryentity" grid and lists the record's bcm_rptadjustdata
 * rows in the "linkbilllistap" bill list. Clicking an entry fills the "linkageentryentity" grid
 * with that entry's linkage rows. Toolbar actions step through the record ids passed in the "rows"
 * parameter, confirm edited elimination amounts (validating rows, rebuilding the record and
 * creating an elimination document in one transaction), unconfirm, or run difference processing
 * through CheckServiceHelper. The methods share state through the page cache: selectPK holds the
 * current record id, and KEY_MODEL_ID, processNum, checkScale, userDefines and add_num are cached
 * by one method and read by others, so afterCreateNewData must fill them in a fixed order.
 */
package kd.fi.bcm.formplugin.check;

import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.adjust.link.LinkageMappingService;
import kd.fi.bcm.business.adjust.model.AdjustModel;
import kd.fi.bcm.business.adjust.model.CommDimensionEntry;
import kd.fi.bcm.business.allinone.util.AllInOneUtils;
import kd.fi.bcm.business.check.CheckContext;
import kd.fi.bcm.business.check.CheckParam;
import kd.fi.bcm.business.check.CheckResult;
import kd.fi.bcm.business.check.ICheckContext;
import kd.fi.bcm.business.check.helper.CheckRecordHelper;
import kd.fi.bcm.business.check.helper.CheckServiceHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.OrgCurrencyServiceHelper;
import kd.fi.bcm.business.serviceHelper.PeriodSettingHelper;
import kd.fi.bcm.business.serviceHelper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.template.model.Member;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.CheckConstant;
import kd.fi.bcm.common.MessageConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.AdjustTypeEnum;
import kd.fi.bcm.common.enums.CheckCreateTypeEnum;
import kd.fi.bcm.common.enums.DiffModeEnum;
import kd.fi.bcm.common.enums.EntrySourceEnum;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.util.AdjustModelUtil;
import kd.fi.bcm.spread.common.util.StringUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 对账分录信息处理
 */
public class CheckBalanceProcessPlugin extends AbstractBaseListPlugin {

    /**
     * Only getUserDefineScale writes to this logger, when the configured scale text cannot be
     * parsed as an integer.
     */
    protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(CheckBalanceProcessPlugin.class);
    /**
     * Entry grid field keys. Apart from the four header columns, refreshEntryEntity copies stored
     * entry values under these same keys, so a stored bcm_checkrecord entry field and its grid
     * column must share the name.
     */
    private static final String entryentity = "entryentity";
    private static final String entryid = "id";
    private static final String entrynum = "entrynum";
    private static final String entrytmpl = "entrytmpl";
    private static final String entryorg = "entryorg";
    private static final String entrycompany = "entrycompany";

    /**
     * Optional own-side organisation column. beforeCreateListColumns shows it, and actionSubmit
     * requires it, only when the check context reports isSpptMyCompany.
     */
    private static final String entrymycompany = "entrymycompany";
    private static final String entrydebitaccout = "entrydebitaccout";
    private static final String entrycreditaccout = "entrycreditaccout";
    private static final String entrychangetype = "entrychangetype";
    private static final String entryaudittrail = "entryaudittrail";
    private static final String entry_dim1 = "entrydim1";
    private static final String entry_dim2 = "entrydim2";
    private static final String entry_dim3 = "entrydim3";
    private static final String entry_dim4 = "entrydim4";
    private static final String entry_dim5 = "entrydim5";
    private static final String entry_dim6 = "entrydim6";
    private static final String entrydebit = "entrydebit";
    private static final String entrycredit = "entrycredit";
    private static final String entrydc = "dc";
    private static final String entrydiffmode = "diffmode";
    private static final String entrystatus = "status";
    /**
     * Elimination amounts entered by the user. actionSubmit allows at most one of the two per row
     * and requires equal totals across rows, and a nonzero value in any row makes doSubmit build
     * an elimination document.
     */
    private static final String entrydebelimval = "entrydebelimval";
    private static final String entrycreelimval = "entrycreelimval";

    private static final String NUMBER = "number";
    /**
     * Amount columns that initEntryColScaleField gives the configured decimal scale on the client
     * grid.
     */
    private static final List<String> SCALE_COLS = Lists.newArrayList(entrydebit, entrycredit, entrydebelimval, entrycreelimval);

    /**
     * Grid of linkage adjustment rows, rebuilt by refreshLinkageEntryEntity each time an entry row
     * is clicked.
     */
    private static final String linkageentryentity = "linkageentryentity";

    private static String getOperationView() {
        return ResManager.loadKDString("查看", "CheckBalanceProcessPlugin_0", "fi-bcm-formplugin");
    }

    private static String getSubmit() {
        return ResManager.loadKDString("确认", "CheckBalanceProcessPlugin_1", "fi-bcm-formplugin");
    }


    /**
     * Caption for the unconfirm action, used both as the operation name and inside the log text
     * written by actionUnAudit.
     */
    private static String getUnsubmit() {
        return ResManager.loadKDString("反确认", "CheckBalanceProcessPlugin_2", "fi-bcm-formplugin");
    }


    private static String getSuccess() {
        return ResManager.loadKDString("成功", "CheckBalanceProcessPlugin_3", "fi-bcm-formplugin");
    }

    /**
     * The 23 entry columns in grid order. refreshEntryEntity copies, forbiddenEdit locks,
     * afterAddRow inherits and actionSubmit compares rows by walking this array, so a new entry
     * field takes part in those steps only once it is added here.
     */
    private String[] allColumns = new String[]{entryid, entrynum, entrytmpl, entryorg, entrymycompany,
            entrycompany, entrydebitaccout, entrycreditaccout, entrychangetype, entryaudittrail,
            entry_dim1, entry_dim2, entry_dim3, entry_dim4, entry_dim5, entry_dim6,
            entrydebit, entrycredit, entrydc, entrydiffmode, entrystatus, entrydebelimval, entrycreelimval};

    /**
     * Base-data picker fields filtered in initF7Filters. The first element, the template field,
     * gets only the model filter, while the others also exclude storagetype "3".
     */
    private static final String[] baseF7 = new String[]{entrytmpl, entryorg, entrymycompany,
            entrycompany, entrydebitaccout, entrycreditaccout, entrychangetype, entryaudittrail};

    /**
     * Columns left out when actionSubmit looks for duplicate rows. The 13 remaining columns
     * (organisations, accounts, change type, audit trail and the six dimensions) must all be equal
     * for two rows to count as duplicates, so rows that differ only in amounts still match.
     */
    private static final String[] IGNORE_PROPS = new String[]{entryid, entrynum, entrytmpl, entrydebit,
            entrycredit, entrydc, entrydiffmode, entrystatus, entrycreelimval, entrydebelimval};

    /**
     * Custom-parameter keys for the year and period ids, read by checkOrgPeriodOpen and
     * checkAllInOneStatus together with KEY_MODEL_ID and KEY_SCENARIO_ID.
     */
    private static final String KEY_YEAR_ID = "KEY_YEAR_ID";
    private static final String KEY_PERIOD_ID = "KEY_PERIOD_ID";

    @Override
    public void initialize() {
        super.initialize();
        // The bill list's column, packaging and hyperlink events are bound by method reference, so
        // this plugin's beforeCreateListColumns, packageData and hyperLinkClick handle them.
        BillList billList = this.getControl("linkbilllistap");
        billList.addCreateListColumnsListener(this::beforeCreateListColumns);
        billList.addPackageDataListener(this::packageData);
        billList.addHyperClickListener(this::hyperLinkClick);
    }

    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Clicks from both toolbars are routed to itemClick, which dispatches on the item key.
        this.addItemClickListeners("toolbarap", "diffentrytoolbarap");
        addListeners();
    }

    /**
     * Attaches the row-click handler that refills the linkage grid. It also narrows the pickers of
     * the three organisation columns of the entry grid to the current model.
     */
    private void addListeners() {
        EntryGrid diffentry = (EntryGrid) this.getControl("entryentity");
        diffentry.addRowClickListener(new RowClickEventListener() {
            @Override
            public void entryRowClick(RowClickEvent evt) {
                // The default row-click handling runs before the linkage grid is rebuilt for the
                // clicked row.
                RowClickEventListener.super.entryRowClick(evt);
                refreshLinkageEntryEntity(evt);
            }
        });
        for (FieldEdit fe : diffentry.getFieldEdits()) {
            if (entryorg.equals(fe.getFieldKey()) && fe instanceof BasedataEdit) {
                BasedataEdit be = (BasedataEdit) fe;
                List<QFilter> qfs = new ArrayList<>(10);
                qfs.add(new QFilter("model", "=", this.getModelId()));
                // processNum is cached by refreshEntryEntity. While it is absent, or anything
                // other than ADJ (case-insensitive), the picker offers only leaf members; under
                // ADJ, non-leaf members are allowed too.
                if (!"ADJ".equalsIgnoreCase(getPageCache().get("processNum"))) {
                    qfs.add(new QFilter("isleaf", "=", Boolean.TRUE));
                }
                // Detail organisations also exclude members with isexchangerate set, which the
                // other two pickers do not.
                qfs.add(new QFilter("isexchangerate", "=", Boolean.FALSE));
                // Keeps members whose long number begins with the parentLongNumber parameter
                // followed by "!". With parent "G!H", the member "G!H!X" matches but "G!H" itself
                // does not.
                qfs.add(new QFilter("longnumber", "like", this.getFormCustomParam("parentLongNumber") + "!%"));
                be.setQFilters(qfs);
            } else if (entrymycompany.equals(fe.getFieldKey()) && fe instanceof BasedataEdit) {
                BasedataEdit be = (BasedataEdit) fe;
                List<QFilter> qfs = new ArrayList<>(10);
                qfs.add(new QFilter("model", "=", this.getModelId()));
                if (!"ADJ".equalsIgnoreCase(getPageCache().get("processNum"))) {
                    qfs.add(new QFilter("isleaf", "=", Boolean.TRUE));
                }
                be.setQFilters(qfs);
            } else if (entrycompany.equals(fe.getFieldKey()) && fe instanceof BasedataEdit) {
                BasedataEdit be = (BasedataEdit) fe;
                List<QFilter> qfs = new ArrayList<>(10);
                qfs.add(new QFilter("model", "=", this.getModelId()));
                if (!"ADJ".equalsIgnoreCase(getPageCache().get("processNum"))) {
                    qfs.add(new QFilter("isleaf", "=", Boolean.TRUE));
                }
                be.setQFilters(qfs);
            }
        }
    }

    /**
     * Shapes the bill list columns before they are built. Dimension columns are captioned with the
     * model's user-defined dimension names or hidden. The own-side organisation, audit-trail and
     * change-type columns appear only when the model uses them, and every column gets the same
     * percentage width.
     */
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        // The serialized CheckParam from the caller is rebuilt and its entity is replaced by the
        // current record's entity, so isSpptMyCompany is evaluated for the record on screen.
        CheckParam checkparam = (CheckParam) deSerializedBytes((String) getFormCustomParam("checkParam"));
        DynamicObject source = BusinessDataServiceHelper.loadSingle(getPKId(), "bcm_checkrecord");
        if (source != null) {
            Pair<Long, String> entityPair = Pair.onePair(source.getLong("entity.id"), source.getString("entity.number"));
            checkparam.setEntity(entityPair);
        }
        ICheckContext ctx = new CheckContext(checkparam);
        List<IListColumn> columns = args.getListColumns();
        String selectFields = "id,number,name,membermodel,dseq";
        QFilter fmodelid = new QFilter("model", "=", getModelID());
        QFilter fliter2 = new QFilter("ISSYSDIMENSION", "=", false);
        QFilter[] filters = new QFilter[]{fmodelid, fliter2};
        // Non-system dimensions of the model, ordered by dseq; their order decides which dimN
        // column gets which name.
        List<DynamicObject> userDefineDims = QueryServiceHelper.query("DimMetaUtil", "bcm_dimension", selectFields, filters, "dseq asc");
        int userDefineDimNum = 1;
        //动态设置单据列表可见列和隐藏列
        int width = 100 / (columns.size() - 6 + userDefineDims.size());
        for (IListColumn listColumn : columns) {
            if (listColumn.toString().startsWith("dim")) {
                // Only columns met in dim1, dim2, … order are shown, because userDefineDimNum
                // advances on each match. With two user dimensions, dim1 and dim2 take their names
                // in dseq order and dim3 to dim6 are hidden.
                if (listColumn.toString().startsWith("dim" + userDefineDimNum) && userDefineDimNum <= userDefineDims.size()) {

                    listColumn.setCaption(new LocaleString(userDefineDims.get(userDefineDimNum - 1).getString("name")));
                    userDefineDimNum++;
                    listColumn.setVisible(1);
                } else {
                    listColumn.setVisible(0);
                }
            }
            if (listColumn.toString().startsWith("mycompany") && !ctx.isSpptMyCompany()) {
                listColumn.setVisible(0);
            }
            // Both spellings of the audit-trail key are matched. The column is given
            // setVisible(63) only when the model has an audit-trail dimension, and is hidden
            // otherwise; change type below follows the same rule.
            if (listColumn.getListFieldKey().startsWith("audittrial") || listColumn.getListFieldKey().startsWith("audittrail")) {
                if (isExistAuditTrailDimension()) {
                    listColumn.setVisible(63);
                } else {
                    listColumn.setVisible(0);
                }
            }
            if (listColumn.getListFieldKey().startsWith("changetype")) {
                if (isExistChangeTypeDimension()) {
                    listColumn.setVisible(63);
                } else {
                    listColumn.setVisible(0);
                }
            }
            listColumn.setWidth(new LocaleString(width + "%"));
        }
        args.setListColumns(columns);
        // The same own-side organisation rule is applied to the editable entry grid and the
        // linkage grid, which are not list columns.
        if (!ctx.isSpptMyCompany()) {
            this.getView().setVisible(false, new String[]{"entrymycompany", "linkagemycompany"});
        }
    }

    /**
     * For the bill list's debit and credit cells, nonzero BigDecimal values are shown with the
     * user-defined scale. Zero and non-decimal values keep the default format.
     */
    @Override
    public void packageData(PackageDataEvent e) {
        super.packageData(e);
        //获取分录列的精度
        if (ColumnDesc.class.isAssignableFrom(e.getSource().getClass())) {
            String key = ((ColumnDesc) e.getSource()).getKey();
            if (StringUtil.equals(key, "debit") || StringUtil.equals(key, "credit")) {
                Object value = e.getRowData().get(key);
                if (value instanceof BigDecimal && ((BigDecimal) value).compareTo(BigDecimal.ZERO) != 0) {
                    // getUserDefineScale reads the checkScale cached during afterCreateNewData;
                    // without a valid scale, formatValue returns the value unchanged.
                    e.setFormatValue(formatValue(getUserDefineScale(), value));
                }
            }
        }
    }

    /**
     * Order matters here. The model id is cached before any getModelID call, and initUserDefineDim
     * caches userDefines before initF7Filters reads it. refreshEntryEntity fills the grid and
     * caches processNum before forbiddenEdit locks cells.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Map<String, Object> map = this.getView().getFormShowParameter().getCustomParams();
        getPageCache().put("KEY_MODEL_ID", String.valueOf(map.get("KEY_MODEL_ID")));
        initUserDefineDim();
        initF7Filters();
        refreshEntryEntity();
        forbiddenEdit();
        validateManualDiffmode();
        // groupNums maps a record id string to the group number used to filter the bill list. The
        // key used here is the selectPK that getPKId set during refreshEntryEntity.
        Map<String, String> allSelectedRows = (Map<String, String>) getFormCustomParam("groupNums");
        refreshBillList(allSelectedRows.get(getPageCache().get("selectPK")));
        //设置分录单据体精度
        initEntryColScaleField();
    }

    /**
     * Reads the model's checkScale setting into the page cache, where getUserDefineScale and
     * packageData find it. It then pushes the scale to the four amount columns of the entry grid;
     * nothing is pushed when no valid scale is configured.
     */
    private void initEntryColScaleField() {
        getPageCache().put("checkScale", ConfigServiceHelper.getStringParam(this.getModelID(), "checkScale"));
        Integer scale = getUserDefineScale();
        if (scale == null)
            return;
        IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
        for (String col : SCALE_COLS) {
            // Each amount column gets two client editor properties: "sz" set to false and "sc" set
            // to the scale.
            clientViewProxy.invokeControlMethod("entryentity", "setColEditorProp", new Object[]{col, "sz", Boolean.FALSE});
            clientViewProxy.invokeControlMethod("entryentity", "setColEditorProp", new Object[]{col, "sc", scale});
        }
    }

    /**
     * 获取用户自定义的精度
     */
    private Integer getUserDefineScale() {
        // Returns the cached scale only when it parses to an integer from 0 to 10. For example, "
        // 4 " gives 4, "12" gives null, and "abc" is logged and gives null.
        String scaleStr = getPageCache().get("checkScale");
        if (StringUtils.isNotBlank(scaleStr)) {
            try {
                int scale = Integer.parseInt(kd.bos.util.StringUtils.trim(scaleStr));
                if ((scale >= 0) & (scale <= 10)) {
                    return scale;
                }
            } catch (Exception e) {
                logger.error("获取用户自定义的精度出现异常。", e);
                return null;
            }
        }
        return null;
    }

    /**
     * 精度格式化
     */
    private Object formatValue(Integer scale, Object value) {
        // Formats with exactly scale fraction digits and HALF_UP rounding, with grouping from the
        // default locale's pattern. With scale 2, the value 2.005 becomes "2.01" and 3 becomes
        // "3.00". A null scale returns the value as passed.
        if (value == null) {
            return value;
        }
        if (scale != null) {
            DecimalFormat decimalFormat = new DecimalFormat();
            decimalFormat.setMaximumFractionDigits(scale);
            decimalFormat.setMinimumFractionDigits(scale);
            decimalFormat.setRoundingMode(RoundingMode.HALF_UP);
            return decimalFormat.format(value);
        }
        return value;
    }


    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        // Looks at the row at the first selected index. A row whose loaded debit or credit balance
        // is nonzero cannot be deleted, while rows added with zero balances can.
        super.beforeDeleteRow(e);
        DynamicObject rowObj = getModel().getEntryRowEntity("entryentity", e.getRowIndexs()[0]);
        if (rowObj.getBigDecimal("entrycredit").compareTo(BigDecimal.ZERO) != 0 ||
                rowObj.getBigDecimal("entrydebit").compareTo(BigDecimal.ZERO) != 0) {
            throw new KDBizException(ResManager.loadKDString("初始的分录不能删除。", "CheckBalanceProcessPlugin_4", "fi-bcm-formplugin"));
        }
    }

    /**
     * 超链接事件，点击后打开关联的分录单据
     */
    public void hyperLinkClick(HyperLinkClickEvent e) {
        BillList billList = this.getControl("linkbilllistap");
        long selectPK = (Long) billList.getCurrentSelectedRowInfo().getPrimaryKeyValue();
        DynamicObject[] rptAdjustDatas = BusinessDataServiceHelper.load("bcm_rptadjustdata", "id,adjust.id," +
                "adjust.number,adjust.name,process.number,adjust.process", new QFilter[]{new QFilter("id", "=", selectPK)});
        // A row deleted since the list was loaded gives no result, and the click stops with a
        // message.
        if (rptAdjustDatas == null || rptAdjustDatas.length < 1) {
            throw new KDBizException(ResManager.loadKDString("选中分录已经不存在", "CheckBalanceProcessPlugin_5",
                    "fi-bcm-formplugin"));
        } else {
            CheckHelper.openAdjustPage(getModelID(), rptAdjustDatas[0].getLong("adjust.id"), this);
        }
    }

    /**
     * Prepares an AdjustModel for view-only display. Missing spread or common dimension entries
     * are filled back first. The Process entry then gets the member matching the model's process
     * number, and a Currency entry without a member gets the currency of the merge organisation
     * for the model's year and period.
     */
    public void setCheckrecordInfo(AdjustModel am) {
        if (am.getSpreadDimensionEntries().size() == 0 || am.getCommDimensionEntries().size() == 0) {
            AdjustModelUtil.fillBack2AdjustModel(this, am);
        }
        List<CommDimensionEntry> commDimensionEntries = am.getCommDimensionEntries();
        for (CommDimensionEntry entry : commDimensionEntries) {
            if ("Process".equals(entry.getDimension().getNumber())) {
                DynamicObject memberDy = QueryDimensionServiceHelper.getMemberMsgByNumber(am.getModelId(),
                        am.getProcess(), "bcm_processmembertree");
                Member member = new Member();
                member.setId(memberDy.getLong("id"));
                member.setName(memberDy.getString("name"));
                member.setNumber(memberDy.getString("number"));
                entry.setMember(member);
            } else if ("Currency".equals(entry.getDimension().getNumber()) && entry.getMember() == null) {
                DynamicObject currency = OrgCurrencyServiceHelper.getOrgModelAndCurrency(am.getMergeId(),
                        am.getYearId(), am.getPeriodId());
                DynamicObject currencyDim = QueryServiceHelper.queryOne("bcm_currencymembertree",
                        "id,name,number", new QFilter("number", "=", currency.getString("currency.number"))
                                .and("model", "=", am.getModelId()).toArray());
                Member member = new Member();
                member.setId(currencyDim.getLong("id"));
                member.setName(currencyDim.getString("name"));
                member.setNumber(currencyDim.getString("number"));
                entry.setMember(member);
            }
        }
        // Marks the model view-only and without linkage, and copies idsMap from the page cache as
        // is.
        am.put("isAdjustOnlyView", "true");
        am.put("isIncludeLinkage", "false");
        am.put("idsMap", getPageCache().get("idsMap"));
    }

    /**
     * Case-insensitive mapping. IRpt, CS, DADJ and DEJE give "rpt", ADJ gives "adjust", and any
     * other process number gives "elim".
     */
    protected String getOpenTypeByProcess(String sProcess) {
        String opentype = "";
        if (sProcess.equalsIgnoreCase("IRpt") || sProcess.equalsIgnoreCase("CS")
                || sProcess.equalsIgnoreCase("DADJ") || sProcess.equalsIgnoreCase("DEJE")) {
            opentype = "rpt";
        } else if (sProcess.equalsIgnoreCase("ADJ")) {
            opentype = "adjust";
        } else {
            opentype = "elim";
        }
        return opentype;
    }

    /**
     * Loads the bcm_rptadjust record by primary key and copies it into a fresh AdjustModel.
     */
    protected AdjustModel getAdjustModel(Object pkId) {
        AdjustModel am = new AdjustModel();
        DynamicObject dy = BusinessDataServiceHelper.loadSingle(pkId, EntityMetadataCache.getDataEntityType("bcm_rptadjust"));
        am.loadDynaObj2Model(dy);
        return am;
    }

    /**
     * Shows only the model's bcm_rptadjustdata rows that carry the given group number, by
     * collecting their primary keys first.
     */
    private void refreshBillList(String groupNum) {
        BillList billList = this.getControl("linkbilllistap");
        QFilter modelFilter = new QFilter("model", "=", this.getModelID());
        QFilter groupFilter = new QFilter("groupnum", "=", groupNum);
        List<Object> objects = QueryServiceHelper.queryPrimaryKeys("bcm_rptadjustdata", modelFilter.and(groupFilter).toArray(), null, -1);
        // Rows are sorted by fseq, then number. The data is reloaded, the list redrawn and the
        // selection cleared, so no row from the previous filter stays selected.
        billList.setFilterParameter(new FilterParameter(new QFilter("id", "in", objects), "fseq asc number asc"));
        billList.refreshData(); //重新刷新单据列表数据
        billList.refresh(); //刷新单据列表
        billList.clearSelection();  //清除单据所有选中的行信息
    }

    /**
     * Dispatches toolbar buttons. After a confirm, the bill list is refiltered by the current
     * record's group number. btn_fetchabsbig and btn_absbig both run the ABSBIG difference mode.
     */
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            case "btn_submit":
                actionSubmit();
                Map<String, String> allSelectedRows = (Map<String, String>) getFormCustomParam("groupNums");
                refreshBillList(allSelectedRows.get(getPageCache().get("selectPK")));
                break;
            case "btn_unaudit":
                actionUnAudit();
                break;
            case "btn_lastentry":
                actionLastentry();
                break;
            case "btn_nextentry":
                actionNextentry();
                break;
            case "btn_takebig":
                actionDiffProcess(DiffModeEnum.BIG);
                break;
            case "btn_takesmall":
                actionDiffProcess(DiffModeEnum.SMALL);
                break;
            case "btn_fetchabsbig":
                actionDiffProcess(DiffModeEnum.ABSBIG);
                break;
            case "btn_fetchsabsmall":
                actionDiffProcess(DiffModeEnum.ABSSMALL);
                break;
            case "btn_takezero":
                actionDiffProcess(DiffModeEnum.ZERO);
                break;
            case "btn_absbig":
                actionDiffProcess(DiffModeEnum.ABSBIG);
                break;
        }
    }

    /**
     * 确认
     */
    private void actionSubmit() {
        // Confirms the edited entries. The check context must be available, and every row is
        // validated in grid order. Rows may not repeat, and the debit and credit elimination
        // totals must be equal before doSubmit saves and refreshEntryEntity reloads the grid.
        CheckParam checkparam = (CheckParam) deSerializedBytes((String) getFormCustomParam("checkParam"));
        DynamicObject source = BusinessDataServiceHelper.loadSingle(getPKId(), "bcm_checkrecord");
        if (source != null) {
            Pair<Long, String> entityPair = Pair.onePair(source.getLong("entity.id"), source.getString("entity.number"));
            checkparam.setEntity(entityPair);
        }
        ICheckContext ctx = new CheckContext(checkparam);
        // When the context reports it is not available, its CheckResult message is shown and
        // nothing is saved.
        if (!ctx.isAvailable()) {
            CheckResult checkResult = ctx.getCheckResult();
            getView().showErrorNotification(checkResult.getMessage());
            return;
        }
        DynamicObjectCollection recs = getModel().getEntryEntity("entryentity");
        BigDecimal debitValue = BigDecimal.ZERO;
        BigDecimal creditValue = BigDecimal.ZERO;
        // index is the 1-based number of the current row; it is used in messages and as the start
        // of the duplicate scan.
        int index = 1;
        int userDefinedCount = ctx.getUserDefineDims().size();
        // Messages for one row are gathered so all of that row's problems show together. The first
        // row with any problem ends the method, so later rows are reported only after it is fixed.
        StringBuilder errorMsg = new StringBuilder();
        for (DynamicObject d : recs) {
            DynamicObject entryDebitAccount = d.getDynamicObject(entrydebitaccout);
            DynamicObject entryCreditAccount = d.getDynamicObject(entrycreditaccout);

            // Detail organisation and counterparty organisation are always required; own-side
            // organisation, change type and audit trail are required only when the context or
            // model uses them.
            if (d.get(entryorg) == null || d.get(entrycompany) == null) {
                errorMsg.append(ResManager.loadKDString("第", "CheckBalanceProcessPlugin_6",
                        "fi-bcm-formplugin")).append(index).append(ResManager.loadKDString("行分录明细组织和往来组织不能为空", "CheckBalanceProcessPlugin_7",
                        "fi-bcm-formplugin"));
            }
            if (ctx.isSpptMyCompany() && d.get(entrymycompany) == null) {
                errorMsg.append(ResManager.loadKDString("第", "CheckBalanceProcessPlugin_6",
                        "fi-bcm-formplugin")).append(index).append(ResManager.loadKDString("行分录我方组织不能为空", "CheckBalanceProcessPlugin_8",
                        "fi-bcm-formplugin"));
            }
            if (isExistChangeTypeDimension() && d.get(entrychangetype) == null) {
                errorMsg.append(ResManager.loadKDString("第", "CheckBalanceProcessPlugin_6", "fi-bcm-formplugin")).append(index)
                        .append(ResManager.loadKDString("行分录变动类型不能为空", "CheckBalanceProcessPlugin_9", "fi-bcm-formplugin"));
            }
            if (isExistAuditTrailDimension() && d.get(entryaudittrail) == null) {
                errorMsg.append(ResManager.loadKDString("第", "CheckBalanceProcessPlugin_6", "fi-bcm-formplugin")).append(index)
                        .append(ResManager.loadKDString("行分录审计线索不能为空", "CheckBalanceProcessPlugin_10", "fi-bcm-formplugin"));
            }
            // Only the first userDefinedCount dimension columns are required, and each row adds at
            // most one dimension message, however many are empty.
            for (int i = 1; i <= userDefinedCount; i++) {
                if (d.get("entrydim" + i) == null) {
                    errorMsg.append(ResManager.loadKDString("第", "CheckBalanceProcessPlugin_6", "fi-bcm-formplugin")).append(index)
                            .append(ResManager.loadKDString("行分录自定义维度不能为空", "CheckBalanceProcessPlugin_11", "fi-bcm-formplugin"));
                    break;
                }
            }
            // Exactly one of the debit and credit accounts must be set; both empty or both filled
            // is an error.
            if ((entryDebitAccount == null && entryCreditAccount == null) || (entryDebitAccount != null && entryCreditAccount != null)) {
                errorMsg.append(ResManager.loadKDString("第", "CheckBalanceProcessPlugin_6", "fi-bcm-formplugin")).append(index)
                        .append(ResManager.loadKDString("行分录借方科目和贷方科目请填其中一个的值", "CheckBalanceProcessPlugin_12", "fi-bcm-formplugin"));
            }
            BigDecimal debitValueInput = d.getBigDecimal(entrydebelimval);
            BigDecimal creditValueInput = d.getBigDecimal(entrycreelimval);

            if (!checkInputValue(debitValueInput, creditValueInput)) {
                errorMsg.append(ResManager.loadKDString("第", "CheckBalanceProcessPlugin_6", "fi-bcm-formplugin"))
                        .append(index).append(ResManager.loadKDString("行分录借方抵销金额和贷方抵销金额只能填其中一个的值",
                        "CheckBalanceProcessPlugin_13", "fi-bcm-formplugin"));
            }

            if (kd.bos.util.StringUtils.isNotEmpty(errorMsg.toString())) {
                getView().showMessage(errorMsg.toString());
                return;
            }
            // Amounts are added only after the row passes validation. Because the method returns
            // on the first bad row, the totals never include a rejected row.
            debitValue = debitValue.add(debitValueInput);
            creditValue = creditValue.add(creditValueInput);

            // Compares the current row with every later row; since index is 1-based,
            // recs.get(index) is the row right after it. If rows 1 and 3 are equal in all 13
            // compared columns, the exception names rows 1 and 3 and the confirm stops.
            for (int i = index; i < recs.size(); i++) {
                int hitcount = 0;
                String[] ignoreProperties = IGNORE_PROPS;
                Set<String> ignorePropertiesSet = new HashSet<>(Arrays.asList(ignoreProperties));
                for (String colname : allColumns) {
                    if (ignorePropertiesSet.contains(colname)) {
                        continue;
                    }
                    // Two values match when they are the same reference (which covers both null)
                    // or when equals() holds.
                    if (d.get(colname) == recs.get(i).get(colname) ||
                            (d.get(colname) != null && d.get(colname).equals(recs.get(i).get(colname)))) {
                        hitcount++;
                    }
                }
                // A pair counts as a duplicate only when every compared column matched, that is 23
                // - 10 = 13 hits.
                if (hitcount == allColumns.length - ignoreProperties.length) {
                    throw new KDBizException(String.format(ResManager.loadKDString("第%1$s行与第%2$s行分录设置重复，请检查。",
                            "CheckBalanceProcessPlugin_14", "fi-bcm-formplugin"), index, i + 1));
                }
            }
            index++;
        }

        // compareTo ignores scale, so 100.00 against 100 passes. For example, a debit elimination
        // of 100 in row 1 against credit eliminations of 60 and 40 in rows 2 and 3 is balanced.
        if (debitValue.compareTo(creditValue) != 0) {
            getView().showMessage(ResManager.loadKDString("抵销借贷总额不相等，请检查金额", "CheckBalanceProcessPlugin_15",
                    "fi-bcm-formplugin"));
            return;
        }
        doSubmit(ctx);
        refreshEntryEntity();
    }

    /**
     * 验证借贷抵销数只能填一项
     *
     * @param debitValueInput:借方填写的抵销金额
     * @param creditValueInput:贷方方填写的抵销金额
     * @return bool
     */
    private boolean checkInputValue(BigDecimal debitValueInput, BigDecimal creditValueInput) {
        if ((debitValueInput.compareTo(BigDecimal.ZERO) != 0) && (creditValueInput.compareTo(BigDecimal.ZERO) != 0)) {
            return false;
        }
        return true;
    }

    //此方法用于校验手工确认记录和保留差异
    private void validateManualDiffmode() {
        Long currentPKId = getPKId();
        DynamicObject dos = QueryServiceHelper.queryOne("bcm_checkrecord", "status," +
                " isautoelim, diffmode,createtype,checktmpl.isenable", new QFilter[]{new QFilter("id", "=", currentPKId)});
        boolean isEnable = false;
        if (dos.getBoolean("isautoelim")) {
            // diffmode is checked for emptiness before getInt reads it, so an auto-eliminated
            // record without a difference mode stays locked.
            if (kd.bos.util.StringUtils.isNotEmpty(dos.getString("diffmode")) && dos.getInt("diffmode") == 3) {
                isEnable = true;
            } else {
                isEnable = false;
            }
        } else {
            isEnable = true;
        }
        this.getView().setEnable(isEnable, "btn_submit");
        this.getView().setEnable(isEnable, "btn_unaudit");
        this.getView().setEnable(isEnable, "btn_newentry");
        this.getView().setEnable(isEnable, "btn_delentry");

        this.getView().setEnable(isEnable, "btn_takebig");
        this.getView().setEnable(isEnable, "btn_takesmall");
        this.getView().setEnable(isEnable, "btn_fetchabsbig");
        this.getView().setEnable(isEnable, "btn_fetchsabsmall");
        this.getView().setEnable(isEnable, "btn_takezero");

        // New-entry and delete-entry stay enabled here whatever the status; only confirm,
        // unconfirm and the difference buttons follow status 2.
        if (isEnable) {
            this.getView().setEnable(dos.getInt("status") != 2, "btn_submit");
            this.getView().setEnable(dos.getInt("status") == 2, "btn_unaudit");//判断是否是可反确认
            this.getView().setEnable(dos.getInt("status") != 2, "btn_takebig");
            this.getView().setEnable(dos.getInt("status") != 2, "btn_takesmall");
            this.getView().setEnable(dos.getInt("status") != 2, "btn_fetchabsbig");
            this.getView().setEnable(dos.getInt("status") != 2, "btn_fetchsabsmall");
            this.getView().setEnable(dos.getInt("status") != 2, "btn_takezero");
        }

        // perms maps record ids to permission values. The read-only check is tested before the
        // template check, and either one disables the same buttons and shows a tip.
        Map<Long, Integer> perms = (Map<Long, Integer>) getFormCustomParam("perms");
        if (perms != null && PermEnum.READONLY.getValue() == perms.get(currentPKId)) {
            this.getView().setEnable(false, "btn_submit", "btn_unaudit", "btn_newentry", "btn_delentry", "btn_takebig",
                    "btn_takesmall", "btn_fetchsabsmall", "btn_fetchabsbig", "btn_takesmall", "btn_takezero");
            this.getView().showTipNotification(ResManager.loadKDString("当前用户对该条数据仅有只读权限。", "CheckBalanceProcessPlugin_27", "fi-bcm-formplugin"));

        } else if (!dos.getBoolean("checktmpl.isenable")) {
            this.getView().setEnable(false, "btn_submit", "btn_unaudit", "btn_newentry", "btn_delentry", "btn_takebig",
                    "btn_takesmall", "btn_fetchsabsmall", "btn_fetchabsbig", "btn_takesmall", "btn_takezero");
            this.getView().showTipNotification(ResManager.loadKDString("对账模板已被禁用。", "CheckBalanceProcessPlugin_29", "fi-bcm-formplugin"));
        }
    }

    /**
     * Locks grid cells by record state. When diffmode is set and status is not 2, only rows with a
     * nonzero loaded debit or credit are locked, leaving rows the user added editable; otherwise
     * every row is locked. In locked rows, the two elimination amount columns stay editable only
     * for diffmode 3 with a status other than 2.
     */
    private void forbiddenEdit() {
        Long currentPKId = getPKId();
        DynamicObject dos = QueryServiceHelper.queryOne("bcm_checkrecord", "diffmode, status,createtype",
                new QFilter[]{new QFilter("id", "=", currentPKId)});
        int rows = this.getModel().getEntryRowCount("entryentity");
        List<Integer> list = new ArrayList<>(10);
        List<Integer> list_audit = new ArrayList<>(10);
        List<Integer> list_unaudit = new ArrayList<>(10);
        /**
         * 如果说是已确认则把表格编辑改为false;
         * 如果是未确认，则还需要再次添加标志为初始的分录，改为false
         */
        if (!kd.bos.util.StringUtils.isEmpty(dos.getString("diffmode"))
                && Integer.parseInt((String) dos.get("status")) != 2) {
            for (int i = 0; i < rows; i++) {
                DynamicObject rowObj = getModel().getEntryRowEntity("entryentity", i);
                if (rowObj.getBigDecimal("entrycredit").compareTo(BigDecimal.ZERO) != 0 ||
                        rowObj.getBigDecimal("entrydebit").compareTo(BigDecimal.ZERO) != 0) {
                    list_unaudit.add(i);
                }
            }
            list = list_unaudit;
        } else {
            for (int i = 0; i < rows; i++) {
                list_audit.add(i);
            }
            list = list_audit;
        }
        // Example: with status 1, diffmode 3 and three rows where the third was added with zero
        // balances, rows 0 and 1 get every column disabled except the two elimination amounts, and
        // row 2 is left untouched.
        for (int i = 0; i < list.size(); i++) {
            for (String column : allColumns) {
                if (column.equals("entrydebelimval") || column.equals("entrycreelimval")) {
                    if (!kd.bos.util.StringUtils.isEmpty(dos.getString("diffmode"))
                            && Integer.parseInt((String) dos.get("diffmode")) == 3
                            && Integer.parseInt((String) dos.get("status")) != 2) {
                        this.getView().setEnable(true, list.get(i), new String[]{column});
                    } else {
                        this.getView().setEnable(false, list.get(i), new String[]{column});
                    }
                } else {
                    this.getView().setEnable(false, list.get(i), new String[]{column});
                }
            }
        }
    }

    /**
     * 上一分录
     */
    private void actionLastentry() {
        changePKId(0);
        refreshEntryEntity();
        validateManualDiffmode();
        forbiddenEdit();
    }

    /**
     * 下一分录
     */
    private void actionNextentry() {
        // Same sequence as actionLastentry, moving forward; at the last record, the current record
        // is reloaded unchanged.
        changePKId(1);
        refreshEntryEntity();
        validateManualDiffmode();
        forbiddenEdit();
    }


    /**
     * Fills a newly added row. It always gets the record number cached as add_num. From the second
     * row on, it inherits each base-data reference of the row above by id, while values that are
     * not base-data objects, such as amounts, keep their defaults.
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        int entryRowCount = getModel().getEntryRowCount("entryentity");
        IDataModel model = getModel();
        model.setValue(entrynum, getPageCache().get("add_num"), entryRowCount - 1);
        if (entryRowCount >= 2) {
            DynamicObjectCollection entrys = this.getModel().getEntryEntity("entryentity");
            DynamicObject entry = entrys.get(entryRowCount - 2);
            // Example: if the row above has organisation X, counterparty Y and debit account Z
            // with a debit of 500, the new row gets X, Y and Z, but its debit stays at the
            // default.
            for (String colname : allColumns) {
                // The audit-trail column is not copied. Its value comes from the check template's
                // first entry flagged diffitem, using the elimmemberid of that entry's
                // elimdetailscope line whose elimsign is "elimaudittrail". When any of these is
                // missing, the cell keeps its default.
                if (entryaudittrail.equals(colname)) {
                    DynamicObject source = BusinessDataServiceHelper.loadSingle(getPKId(), "bcm_checkrecord");
                    if (source != null) {
                        DynamicObject checktmpl = source.getDynamicObject("checktmpl");
                        if (checktmpl != null) {
                            DynamicObject template = BusinessDataServiceHelper.loadSingleFromCache(checktmpl.getLong("id"), "bcm_checktmpl");
                            DynamicObjectCollection entries = template.getDynamicObjectCollection("entryentity");
                            Optional<DynamicObject> diffitem = entries.stream().filter(tmplEntry -> tmplEntry.getBoolean("diffitem")).findFirst();
                            if (diffitem.isPresent()) {
                                DynamicObjectCollection elimdetailscope = diffitem.get().getDynamicObjectCollection("elimdetailscope");
                                Optional<DynamicObject> elimaudittrail = elimdetailscope.stream().filter(p -> "elimaudittrail".equals(p.getString("elimsign"))).findFirst();
                                if (elimaudittrail.isPresent()) {
                                    model.setValue(colname, (elimaudittrail.get().getLong("elimmemberid")), entryRowCount - 1);
                                }
                            }
                        }
                    }
                    continue;
                }
                Object value = entry.get(colname);
                if (value instanceof DynamicObject) {
                    model.setValue(colname, ((DynamicObject) value).get("id"), entryRowCount - 1);
                }
                // The record number and template cells of the new row are made read-only.
                if (colname.equals(entrynum) || colname.equals(entrytmpl)) {
                    this.getView().setEnable(false, entryRowCount - 1, new String[]{colname});
                }
            }
        }
    }


    /**
     * 确认时，新增一个Adjust单据，同时将检查记录删除重新插入一条记录。
     */
    private void doSubmit(ICheckContext ctx) {
        Long pk = getPKId();
        checkOrgPeriodOpen(pk);
        DynamicObject source = BusinessDataServiceHelper.loadSingle(pk, "bcm_checkrecord");

        checkAllInOneStatus(source.getString("entity.number"), source.getString("entity.name"));

        try (TXHandle tx = TX.required()) {
            try {

                /**
                 * 如果检查记录是手工确认并且此手工确认之前是自动抵消(完全抵消,保留差异)的状态
                 * 1.需要把之前的抵消单据删除(单据和单据体)
                 * 2.需要把此检查记录的调整记录和调整单据体删除
                 */
                List<Long> adjustids = new ArrayList<>(10);
                // queryOne returns at most one adjustment linked to the record; its id goes to
                // sycToMDD before the adjustment rows are deleted.
                DynamicObject docAdjust = QueryServiceHelper.queryOne("bcm_rptadjust", "id", new QFilter[]{new QFilter("checkrecord", "in", source.getLong("id"))});
                if (docAdjust != null) {
                    adjustids.add(docAdjust.getLong("id"));
                    AdjustmentServiceHelper.sycToMDD(new OperationResult(), adjustids, false, AdjustTypeEnum.ELIM);
                }

                // Adjustment data rows are deleted before their adjustment headers, matching on
                // the header's checkrecord.
                BusinessDataWriter.delete("bcm_rptadjustdata",
                        new QFilter[]{new QFilter("adjust.checkrecord", "in", pk)});
                BusinessDataWriter.delete("bcm_rptadjust",
                        new QFilter[]{new QFilter("checkrecord", "in", pk)});

                // A blank bcm_checkrecord object serves only to supply the entity type for the
                // delete.
                DynamicObject one = BusinessDataServiceHelper.newDynamicObject("bcm_checkrecord");
                DeleteServiceHelper.delete(one.getDataEntityType(), new Object[]{pk});
                DynamicObjectCollection rows = getModel().getEntryEntity("entryentity");
                // The new record is built from the loaded source and the current grid rows.
                // isautoelim false is what validateManualDiffmode and actionUnAudit later test;
                // createtype is set to CHECKADJUST_CREATE.
                DynamicObject newObj = CheckRecordHelper.toCheckDynamicObject(source, rows);
                newObj.set("isautoelim", Boolean.FALSE);

                newObj.set("createtype", CheckCreateTypeEnum.CHECKADJUST_CREATE.value);//set是手工确认
                SaveServiceHelper.save(source.getDataEntityType(), new Object[]{newObj});

                if (newObj != null) {
                    writeLog(OpItemEnum.DOSUBMIT.getName(), newObj.getString("number") + " " + OpItemEnum.DOSUBMIT.getName() + ResultStatusEnum.SUCCESS.getName());
                }

                // 存在抵销金额时生成抵消单
                if (checkIfBuildEliminationEntry()) {
                    DynamicObject elimDynaObj = CheckRecordHelper.buildElimDynamicObject(ctx, newObj);
                    DynamicObjectCollection elimDataDynaObj = CheckRecordHelper.buildElimDataDynamicObject(newObj, elimDynaObj, EntrySourceEnum.CHECKAUTOCREATE, ctx);
                    // The document and its data are saved only when the helper produced data rows.
                    // The linkage is rebuilt only for templates with islinkage 1. The new document
                    // is then synced with true, and its number is written back to the record as
                    // adjustnumber.
                    if (elimDataDynaObj.size() > 0) {
                        List<Long> elimDynaPks = new ArrayList<>(10);
                        elimDynaPks.add(elimDynaObj.getLong("id"));
                        SaveServiceHelper.save(elimDynaObj.getDynamicObjectType(), new Object[]{elimDynaObj});
                        SaveServiceHelper.save(elimDataDynaObj.getDynamicObjectType(), elimDataDynaObj.toArray(new Object[0]));
                        DynamicObject checkTmpl =
                                BusinessDataServiceHelper.loadSingleFromCache(source.getDynamicObject("checktmpl").getLong("id"), "bcm_checktmpl", "islinkage");
                        if (elimDataDynaObj.size() > 0 && checkTmpl.getInt("islinkage") == 1) {
                            LinkageMappingService.newObject(elimDynaObj, EntrySourceEnum.CHECKLINKAGECREATE).rebuildLinkage();
                        }
                        AdjustmentServiceHelper.sycToMDD(new OperationResult(), elimDynaPks, true, AdjustTypeEnum.ELIM);
                        // 手工确认时，确定将抵消单号覆盖回数据库检查记录中
                        newObj.set("adjustnumber", elimDynaObj.getString("number"));
                        SaveServiceHelper.update(newObj);
                    }
                }
            } catch (Exception e) {
                // markRollback undoes every delete and save made above in this transaction, and
                // the failure is logged before the exception leaves the method.
                tx.markRollback();
                writeLog(OpItemEnum.DOSUBMIT.getName(), OpItemEnum.DOSUBMIT.getName() + ResultStatusEnum.FAIL.getName());
                throw new KDBizException(ThrowableHelper.toString(e));
            }

        }
        // After a successful save, the grid is disabled and the buttons are recalculated from the
        // stored record.
        getView().setEnable(false, "entryentity");
        getView().showSuccessNotification(ResManager.loadKDString("保存确认成功。", "CheckBalanceProcessPlugin_16", "fi-bcm-formplugin"));
        validateManualDiffmode();
    }

    /* 判断是否需要新增抵消数据
     * 判断该分录借方抵销金额和贷方抵销金额是否均为0，如果都为0则不生成单据
     */
    private boolean checkIfBuildEliminationEntry() {
        DynamicObjectCollection recs = getModel().getEntryEntity("entryentity");
        int entryCount = 0;
        for (DynamicObject entry : recs) {
            BigDecimal debitValueInput = entry.getBigDecimal(entrydebelimval);
            BigDecimal creditValueInput = entry.getBigDecimal(entrycreelimval);
            if (!((debitValueInput.compareTo(BigDecimal.ZERO) == 0) && (creditValueInput.compareTo(BigDecimal.ZERO) == 0))) {
                entryCount++;
            }
        }
        return entryCount > 0;
    }


    /**
     * Unconfirms the current record. This is allowed only for status 2 when the record is not
     * auto-eliminated or has diffmode 3. The record is reset, its adjustments synced and deleted,
     * and the grids reloaded. Other cases produce a tip instead. Buttons, cell locks and the bill
     * list are refreshed in every case.
     */
    private void actionUnAudit() {
        Long pkid = getPKId();
        DynamicObject dyn = QueryServiceHelper.queryOne("bcm_checkrecord", "id, number, status, " +
                "isautoelim,diffmode,entity.number,entity.name", new QFilter[]{new QFilter("id", "=", pkid)});
        StringBuilder msg = new StringBuilder();
        // The period-open and all-in-one checks run only on the allowed path and throw before
        // anything is changed.
        if ((dyn.getInt("status") == 2 && (!dyn.getBoolean("isautoelim") || dyn.getInt("diffmode") == 3))) {
            checkOrgPeriodOpen(pkid);

            checkAllInOneStatus(dyn.getString("entity.number"), dyn.getString("entity.name"));

            Long[] newIds = new Long[]{dyn.getLong("id")};
            DynamicObject rec = BusinessDataServiceHelper.newDynamicObject("bcm_checkrecord");
            DynamicObject d = BusinessDataServiceHelper.loadSingle(dyn.getLong("id"), "bcm_checkrecord");
            // Resets the record to status 1, auto-elimination with diffmode 3 and a blank
            // adjustment number, with the current user and time as modifier.
            // validateManualDiffmode then finds it usable with confirm enabled and unconfirm
            // disabled.
            d.set("status", 1);
            d.set("isautoelim", Boolean.TRUE);
            d.set("diffmode", 3);
            d.set("adjustnumber", " ");
            d.set("modifier", Long.parseLong(RequestContext.get().getUserId()));
            d.set("modifytime", TimeServiceHelper.now());

            // Each stored entry's diffmode is set to 3 as well, matching the record header.
            DynamicObjectCollection dynamicObjects = d.getDynamicObjectCollection("entryentity");
            if (dynamicObjects != null && dynamicObjects.size() > 0) {
                dynamicObjects.forEach(e -> {
                    e.set("entrydiffmode", 3);

                });
            }
            /**
             * 反确认时需要删除调整数据，并同步更新mdd的调整单据
             */
            List<Long> adjustids = new ArrayList<>(10);
            // All adjustments of the record are collected and synced with false before the deletes
            // below, which would otherwise leave nothing to query.
            DynamicObjectCollection docAdjust = QueryServiceHelper.query("bcm_rptadjust", "id",
                    new QFilter[]{new QFilter("checkrecord", "in", newIds)});
            docAdjust.forEach(e -> adjustids.add(e.getLong("id")));
            AdjustmentServiceHelper.sycToMDD(new OperationResult(), adjustids, false, AdjustTypeEnum.ELIM);
            // The entry's new DynamicObject serves only to supply the type for the save of the
            // reloaded record.
            BusinessDataWriter.save(rec.getDynamicObjectType(), new DynamicObject[]{d});
            // The log line joins the record's myentity name, number, template name and the
            // unconfirm-success text.
            String log = String.format("%s %s %s %s%s", d.getString("myentity.name"),
                    d.getString("number"), d.getString("checktmpl.name"),
                    getUnsubmit(), getSuccess());
            OperationLogUtil.writeOperationLog(getView(), getUnsubmit(), log, this.getModelID());

            BusinessDataWriter.delete("bcm_rptadjustdata",
                    new QFilter[]{new QFilter("adjust.checkrecord", "in", newIds)});
            BusinessDataWriter.delete("bcm_rptadjust",
                    new QFilter[]{new QFilter("checkrecord", "in", newIds)});
            refreshEntryEntity();
            this.getModel().deleteEntryData("linkageentryentity");
        } else if (dyn.getBoolean("isautoelim")) {
            msg.append(ResManager.loadKDString("编号为", "CheckBalanceProcessPlugin_19", "fi-bcm-formplugin"))
                    .append(dyn.getString("number")).append(ResManager.loadKDString("的对账记录不是手工确认方式，不允许反确认。",
                    "CheckBalanceProcessPlugin_20", "fi-bcm-formplugin"));
        } else if (dyn.getInt("status") == 1) {
            msg.append(ResManager.loadKDString("编号为",
                    "CheckBalanceProcessPlugin_19", "fi-bcm-formplugin"))
                    .append(dyn.getString("number"))
                    .append(ResManager.loadKDString("的对账记录状态为未确认，不允许反确认。",
                            "CheckBalanceProcessPlugin_21", "fi-bcm-formplugin"));
        }
        if (msg.length() > 0) {
            getView().showTipNotification(msg.toString());
        } else {
            getView().setEnable(true, "entryentity");
            getView().showSuccessNotification(ResManager.loadKDString("反确认成功。", "CheckBalanceProcessPlugin_22", "fi-bcm-formplugin"));
        }
        this.validateManualDiffmode();
        this.forbiddenEdit();
        // The bill list is refreshed with a null group number here.
        refreshBillList(null);
    }

    /**
     * Runs only when the model's CM012 setting is on. The record's entity must then have an open
     * data period for the page's model, scenario, year and period, and its entrystatus must not be
     * "B". Otherwise the operation stops with an exception naming the entity.
     */
    private void checkOrgPeriodOpen(Long checkId) {
        boolean periodManage = ConfigServiceHelper.getBoolParam(this.getModelId(), "CM012");
        if (periodManage) {
            Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
            DynamicObject entityDy = QueryServiceHelper.queryOne("bcm_checkrecord",
                    "entity.number", new QFilter[]{new QFilter("id", "=", checkId)});
            Long model = Long.valueOf(customParams.get("KEY_MODEL_ID").toString());
            Long scenario = Long.valueOf(customParams.get("KEY_SCENARIO_ID").toString());
            Long year = Long.valueOf(customParams.get(KEY_YEAR_ID).toString());
            Long period = Long.valueOf(customParams.get(KEY_PERIOD_ID).toString());
            DynamicObject checkRows = PeriodSettingHelper.batchSelectPeriodStatusOpenbyUntreated(model, entityDy.getString("entity.number"),
                    scenario, year, period);
            if (checkRows == null) {
                throw new KDBizException(String.format(ResManager.loadKDString("合并组织 %s 没有开启数据期间，操作失败。",
                        "CheckBalanceProcessPlugin_17", "fi-bcm-formplugin"), entityDy.getString("entity.number")));
            }
            if ("B".equals(checkRows.getString("entrystatus"))) {
                throw new KDBizException(String.format(ResManager.loadKDString("合并组织 %s 没有开启调整分录期间，操作失败。",
                        "CheckBalanceProcessPlugin_18", "fi-bcm-formplugin"), entityDy.getString("entity.number")));
            }
        }
    }


    /**
     * 当前分录上一条或下一条
     *
     * @param step:0代表上一条,1代表下一条
     */
    private void changePKId(int step) {
        Object[] rows = ((JSONArray) getFormCustomParam("rows")).toArray();
        String currentpk = getPageCache().get("selectPK");
        int flag = 0;
        int index = 0;
        for (Object row : rows) {
            if (currentpk.equals(row.toString())) {
                index = flag;
                break;
            }
            flag++;
        }
        Map<String, String> allSelectedRows = (Map<String, String>) getFormCustomParam("groupNums");
        String groupNum = null;
        if (step == 0) {    //上一条
            if (index == 0) {
                getView().showTipNotification(ResManager.loadKDString("已经到第一条对账记录。", "CheckBalanceProcessPlugin_23", "fi-bcm-formplugin"));
                return;
            }
            groupNum = rows[index - 1].toString();
            getPageCache().put("selectPK", groupNum);
        } else if (step == 1) { //下一条
            if (index == rows.length - 1) {
                getView().showTipNotification(ResManager.loadKDString("已经到最后一条对账记录。", "CheckBalanceProcessPlugin_24", "fi-bcm-formplugin"));
                return;
            }
            groupNum = rows[index + 1].toString();
            getPageCache().put("selectPK", groupNum);
        }
        // The neighbouring record id is the key into groupNums for the bill list filter.
        refreshBillList(allSelectedRows.get(groupNum));
    }

    /**
     * Defaults selectPK to the first id in rows the first time it is needed, so every later caller
     * sees the same current record.
     */
    private Long getPKId() {
        if (getPageCache().get("selectPK") == null) {
            Object[] rows = ((JSONArray) getFormCustomParam("rows")).toArray();
            getPageCache().put("selectPK", rows[0].toString());
        }
        return Long.valueOf(getPageCache().get("selectPK"));
    }

    /**
     * Hides the preset dimension fields in both grids, then shows and captions those mapped by the
     * model's non-system dimensions, in dseq order. The dimension ids and entry field keys are
     * cached as userDefines for initF7Filters. Without a model id, it returns before caching.
     */
    private void initUserDefineDim() {
        Long modelId = getModelID();
        if (modelId == null) return;
        DynamicObjectCollection dims = QueryServiceHelper.query("bcm_dimension", "id, name, fieldmapped",
                new QFBuilder().add("model", "=", modelId).add("issysdimension", "=", false).toArray(), "dseq");
        for (String field : CheckConstant.PRESET_DIMFIELDS) {
            BasedataEdit dataEdit = this.getControl("entry" + field);
            dataEdit.setVisible(null, false);
            dataEdit = this.getControl("linkage" + field);
            dataEdit.setVisible(null, false);
        }

        List<Map<String, Object>> userDefines = new ArrayList<>(dims.size());
        for (DynamicObject dim : dims) {
            Map<String, Object> dimMap = new HashMap<>(16);
            BasedataEdit dataEdit = this.getControl("entry" + dim.getString("fieldmapped"));
            dataEdit.setVisible(null, true);
            EntryGrid grid = (EntryGrid) this.getControl("entryentity");
            grid.setColumnProperty("entry" + dim.getString("fieldmapped"), "header", new LocaleString(dim.getString("name")));
            dimMap.put("id", dim.getLong("id"));
            dimMap.put("dimNum", "entry" + dim.getString("fieldmapped"));
            userDefines.add(dimMap);
            //连带分录也开启维度控件显示
            dataEdit = this.getControl("linkage" + dim.getString("fieldmapped"));
            dataEdit.setVisible(null, true);
            grid = (EntryGrid) this.getControl("linkageentryentity");
            grid.setColumnProperty("linkage" + dim.getString("fieldmapped"), "header", new LocaleString(dim.getString("name")));
        }

        // The list is stored as JSON because the page cache holds strings; initF7Filters reads it
        // back as a list of maps.
        getPageCache().put("userDefines", SerializationUtils.toJsonString(userDefines));
    }

    /**
     * 给表格体的每个F7字段添加过滤
     */
    private void initF7Filters() {
        long modelid = getModelID();
        if (modelid == 0L) {
            return;
        }
        QFilter modelFilter = new QFilter("model", "=", getModelID());
        QFilter storeTypeFilter = new QFilter("storagetype", "!=", "3");
        List<QFilter> listQFilter = new ArrayList<>(2);
        listQFilter.add(modelFilter);
        listQFilter.add(storeTypeFilter);
        BasedataEdit baseDataF7Tmpl = this.getControl(baseF7[0]);
        baseDataF7Tmpl.setQFilter(modelFilter);//模板不需要过滤storeTypeFilter
        for (int i = 1; i < baseF7.length; i++) {
            BasedataEdit baseDataF7 = this.getControl(baseF7[i]);
            if (null != baseDataF7) {
                baseDataF7.setQFilters(listQFilter);
            }
        }
        // Each cached entry gives the grid field key and the dimension id that the picker filter
        // uses.
        List<Map<String, Object>> list = (List<Map<String, Object>>) SerializationUtils.fromJsonString(getPageCache().get("userDefines"), List.class);
        if (list.size() > 0) {
            for (Map<String, Object> map : list) {
                BasedataEdit dimF7 = this.getControl(map.get("dimNum").toString());
                QFilter dimFilter = new QFilter("dimension", "=", map.get("id"));
                List<QFilter> dimfilterList = new ArrayList<>(2);
                dimfilterList.add(modelFilter);
                dimfilterList.add(dimFilter);
                dimfilterList.add(storeTypeFilter);
                dimF7.setQFilters(dimfilterList);
            }
        }
    }

    /**
     * Prefers the cached KEY_MODEL_ID, then the custom parameter of the same name. If both are
     * empty, it shows a tip and returns null.
     */
    private Long getModelID() {
        String modelId = getPageCache().get("KEY_MODEL_ID");
        if (kd.bos.util.StringUtils.isEmpty(modelId)) {
            modelId = getFormCustomParam("KEY_MODEL_ID") == null ? "" : getFormCustomParam("KEY_MODEL_ID").toString();
        }
        if (kd.bos.util.StringUtils.isEmpty(modelId)) {
            this.getView().showTipNotification(MessageConstant.getMODEL_NOTEXISTS());
            return null;
        } else {
            return Long.valueOf(modelId);
        }
    }

    /**
     * By关键字Name获取自定义参数
     */
    public <T> T getFormCustomParam(String key) {
        return (T) this.getView().getFormShowParameter().getCustomParam(key);
    }

    /**
     * 刷新当前分录信息
     */
    private void refreshEntryEntity() {
        Long currentPk = getPKId();
        DynamicObject rec = BusinessDataServiceHelper.loadSingle(currentPk, "bcm_checkrecord", getSelector());
        getPageCache().put("processNum", rec.getString("process.number"));
        // The old rows are removed first, so the grid holds only the reloaded record's entries.
        this.getModel().deleteEntryData("entryentity");

        this.getModel().beginInit();
        int row = 0;
        DynamicObjectCollection doc = rec.getDynamicObjectCollection("entryentity");
        // Sorting by seq keeps the grid in stored entry order, so the row numbers in actionSubmit
        // messages follow it.
        doc.sort(Comparator.comparing(e -> e.getInt("seq")));
        /* 先按分录数创建行 */
        this.getModel().batchCreateNewEntryRow("entryentity", doc.size());
        for (DynamicObject dynaObj : doc) {
            DynamicObject rowObj = this.getModel().getEntryRowEntity("entryentity", row++);
            for (String column : allColumns) {
                switch (column) {
                    // Number, template, status and diffmode come from the record header and are
                    // repeated on every row; all other columns come from the stored entry.
                    case entrynum:
                        rowObj.set(column, rec.get("number"));
                        break;
                    case entrytmpl:
                        rowObj.set(column, rec.get("checktmpl"));//模板
                        break;
                    case entrystatus:
                        rowObj.set(column, rec.get("status"));//状态
                        break;
                    case entrydiffmode:
                        rowObj.set(column, rec.get("diffmode"));//保留差异方式
                        break;
                    default:
                        rowObj.set(column, dynaObj.get(column));
                }
            }
        }

        getPageCache().put("add_num", rec.getString("number"));
        getPageCache().put("add_tmpl", ObjectSerialUtil.toByteSerialized(rec.get("checktmpl")));

        this.getModel().endInit();
        this.getView().updateView("entryentity");
    }

    /**
     * Rebuilds the linkage grid for the clicked entry. It lists bcm_rptadjustdata rows whose
     * checkrecordentry is the entry's id and whose entrysource is "2", each with the number of its
     * adjustment. A click with row index -1 leaves the grid empty.
     */
    private void refreshLinkageEntryEntity(RowClickEvent evt) {
        this.getModel().deleteEntryData(linkageentryentity);
        int rowNum = evt.getRow();
        if (rowNum == -1) {
            return;
        }
        DynamicObjectCollection entrys = this.getModel().getEntryEntity("entryentity");
        // An empty entry grid gives a null id for the filter.
        Long checkRecordId = entrys.size() > 0 ? (Long) entrys.get(rowNum).get("id") : null;
        QFBuilder qfb = new QFBuilder();
        qfb.add(new QFilter("checkrecordentry", "=", checkRecordId));
        qfb.add(new QFilter("entrysource", "=", String.valueOf(2)));
        DynamicObject[] rec = BusinessDataServiceHelper.load("bcm_rptadjustdata", this.getLinkageSelector(), qfb.toArray());
        if (rec.length > 0) {
            List<String> numberlist = new ArrayList<>(10);
            for (int i = 0; i < rec.length; i++) {
                // One query per linkage row fetches its adjustment number, and a missing
                // adjustment leaves the number cell null. adjust_id is available because
                // getLinkageSelector loads "adjust".
                DynamicObject doj = BusinessDataServiceHelper.loadSingle("bcm_rptadjust", "number", new QFilter[]{new QFilter("id", "=", Long.valueOf(rec[i].getLong("adjust_id")))});
                numberlist.add(doj == null ? null : doj.getString("number"));
            }
            this.getModel().beginInit();
            int row = 0;
            this.getModel().batchCreateNewEntryRow("linkageentryentity", rec.length);
            for (DynamicObject dynaObj : rec) {
                DynamicObject rowObj = this.getModel().getEntryRowEntity("linkageentryentity", row);
                rowObj.set("linkageentrynum", numberlist.get(row));//编号
                rowObj.set("linkageorg", dynaObj.get("entity"));//明细组织
                rowObj.set("linkagemycompany", dynaObj.get("mycompany"));//我方组织
                rowObj.set("linkageintercompany", dynaObj.get("internalcompany"));//对方组织
                rowObj.set("linkageaccount", dynaObj.get("account"));//科目
                rowObj.set("linkagechangetype", dynaObj.get("changetype"));//变动类型
                rowObj.set("linkagedim1", dynaObj.get("dim1"));//自定义项1
                rowObj.set("linkagedim2", dynaObj.get("dim2"));//自定义项2
                rowObj.set("linkagedim3", dynaObj.get("dim3"));//自定义项3
                rowObj.set("linkagedim4", dynaObj.get("dim4"));//自定义项4
                rowObj.set("linkagedim5", dynaObj.get("dim5"));//自定义项5

                rowObj.set("linkagedim6", dynaObj.get("dim6"));//自定义项6
                rowObj.set("linkagedebit", dynaObj.get("debit"));//余额-借方
                rowObj.set("linkagecredit", dynaObj.get("credit"));//余额-贷方
                row++;
            }
            this.getModel().endInit();
            this.getView().updateView("linkageentryentity");
        }

    }


    /**
     * 获取连带分录表格加载字段
     */
    private String getLinkageSelector() {
        List<String> selector = new ArrayList<>(10);
        selector.add("adjust");
        selector.add("entity");
        selector.add("mycompany");
        selector.add("internalcompany");
        selector.add("account");
        selector.add("changetype");
        selector.add("dim1");
        selector.add("dim2");
        selector.add("dim3");
        selector.add("dim4");
        selector.add("dim5");
        selector.add("dim6");
        selector.add("debit");
        selector.add("credit");
        return String.join(",", selector);
    }

    /**
     * 获取分录表格加载字段
     */
    private String getSelector() {
        List<String> selector = new ArrayList<>(25);
        selector.add("number");
        selector.add("elimtype");
        selector.add("process");
        selector.add("status");
        selector.add("checktmpl");
        selector.add("diffmode");
        selector.add("entryentity.entryid");
        selector.add("entryentity.entryorg");
        selector.add("entryentity.entrymycompany");
        selector.add("entryentity.entrycompany");
        selector.add("entryentity.entrydebitaccout");
        selector.add("entryentity.entrycreditaccout");
        selector.add("entryentity.entrychangetype");
        selector.add("entryentity.entryaudittrail");
        selector.add("entryentity.entrydim1");
        selector.add("entryentity.entrydim2");
        selector.add("entryentity.entrydim3");
        selector.add("entryentity.entrydim4");
        selector.add("entryentity.entrydim5");
        selector.add("entryentity.entrydim6");
        selector.add("entryentity.entrydebit");
        selector.add("entryentity.entrycredit");
        selector.add("entryentity.dc");
        selector.add("entryentity.entrydebelimval");
        selector.add("entryentity.entrycreelimval");
        selector.add("entryentity.entryprocess");
        selector.add("entryentity.seq");
        return String.join(",", selector);
    }

    /**
     * 差异处理
     */
    private void actionDiffProcess(DiffModeEnum checkMode) {
        Long rows = getPKId();
        if (rows == null || rows == 0L) {
            return;
        }
        DynamicObject doc = QueryServiceHelper
                .queryOne("bcm_checkrecord", "id, entity.id, entity.number,entity.name, number, status, diffmode," +
                        " isautoelim,createtype", new QFilter[]{new QFilter("id", "=", rows)});
        if (doc == null) {
            throw new KDBizException(ResManager.loadKDString("对账记录已删除，请刷新后重试。", "CheckBalanceProcessPlugin_25",
                    "fi-bcm-formplugin"));
        }
        checkOrgPeriodOpen(rows);
        checkAllInOneStatus(doc.getString("entity.number"), doc.getString("entity.name"));
        // Keys are (entity id, entity number) pairs, so records of one entity are checked
        // together. Only a record with status 1 that is not auto-eliminated or has diffmode 3 is
        // added; otherwise the map stays empty and no check runs.
        HashMultimap<Pair<Long, String>, Long> mulMap = HashMultimap.create();
        if ((!doc.getBoolean("isautoelim") || doc.getInt("diffmode") == 3)
                && doc.getInt("status") == 1) {
            mulMap.put(Pair.onePair(doc.getLong("entity.id"), doc.getString("entity.number")), doc.getLong("id"));
        }

        StringBuilder msg = new StringBuilder();
        mulMap.asMap().forEach((entityPair, ids) -> {
            if (!ids.isEmpty()) {
                // Each entity gets a fresh CheckParam deserialized from the page parameter,
                // restricted to that entity's record ids and flagged with actionDiffFlag.
                CheckParam checkParam = (CheckParam) deSerializedBytes((String) getFormCustomParam("checkParam"));
                checkParam.setEntity(entityPair);
                checkParam.put("checkRecordIds", Sets.newHashSet(ids));
                checkParam.put("actionDiffFlag", true);
                CheckResult checkResult = CheckServiceHelper.check(new CheckContext(checkParam), checkMode);
                // Only a result with error code "fail" counts as a failure; a null result adds no
                // message.
                if (checkResult != null && "fail".equals(checkResult.getErrorCode())) {
                    msg.append(checkResult.getMessage());
                    msg.append("\n");
                }
            }
        });

        // Failure or success is logged under the mode's name with the record number, then shown.
        if (msg.length() > 0) {
            if (doc != null && checkMode != null) {
                writeLog(checkMode.getName(), doc.getString("number") + " " + checkMode.getName() + ResultStatusEnum.FAIL.getName());
            }
            getView().showTipNotification(msg.toString());
        } else {
            if (doc != null && checkMode != null) {
                writeLog(checkMode.getName(), doc.getString("number") + " " + checkMode.getName() + ResultStatusEnum.SUCCESS.getName());
            }
            getView().showSuccessNotification(ResManager.loadKDString("差异处理完成。", "CheckBalanceProcessPlugin_26", "fi-bcm-formplugin"));
        }
        // The record number is passed as the group number for the bill list filter, after which
        // the grid, buttons and locks are refreshed in the same order as in the navigation
        // actions.
        refreshBillList(doc.getString("number"));
        refreshEntryEntity();
        this.validateManualDiffmode();
        this.forbiddenEdit();
    }

    /**
     * 当合并单位任务状态为已提交则不允许操作数据
     */
    private void checkAllInOneStatus(String orgNUm, String orgName) {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        Long model = Long.valueOf(customParams.get("KEY_MODEL_ID").toString());
        Long scenario = Long.valueOf(customParams.get("KEY_SCENARIO_ID").toString());
        Long year = Long.valueOf(customParams.get(KEY_YEAR_ID).toString());
        Long period = Long.valueOf(customParams.get(KEY_PERIOD_ID).toString());

        if (AllInOneUtils.isSubmitted(model, orgNUm, scenario, year, period)) {
            throw new KDBizException(String.format(ResManager.loadKDString("合并节点 %1$s %2$S 智能合并默认币流程状态已提交，不允许操作对账分录数据。", "CheckMainPagePlugin_80", "fi-bcm-formplugin"), orgNUm, orgName));
        }
    }
}
