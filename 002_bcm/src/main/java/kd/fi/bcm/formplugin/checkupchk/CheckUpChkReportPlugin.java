/*
 * Drives the list page of check-formula results (entity bcm_chkreport). The list is filtered by
 * the selected scenario, year, period, process, entity node, template node and consolidation
 * scheme, and only rows whose formula is enabled are shown. packageData formats cells according to
 * a display mode kept in the page cache under showType (name, number or both). From this page a
 * user can drill from a left or right operand into its report template, re-run checks, force-pass
 * or recover rows, and export the selection. Force pass runs in two steps: itemClick parks the
 * candidate ids in the page cache and opens a note dialog, and closedCallBack reads them back and
 * calls pass. pass and recover each save the rows and then rework the matching bcm_status check
 * flags inside one transaction.
 */
package kd.fi.bcm.formplugin.checkupchk;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.list.column.BaseDataColumnDesc;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.entity.list.column.TextColumnDesc;
import kd.bos.entity.property.ComboProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.filter.FilterContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.list.BillList;
import kd.bos.list.ListColumnContext;
import kd.bos.list.TemplateTextListColumn;
import kd.bos.list.column.ListTemplateTextColumnDesc;
import kd.bos.list.column.TemplateTextItem;
import kd.bos.list.events.CreateListColumnsListener;
import kd.bos.list.events.ListHyperLinkClickEvent;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.chkcheck.model.ChkResultMapFormulaModel;
import kd.fi.bcm.business.chkcheck.model.VTFormula;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckServiceHelper;
import kd.fi.bcm.business.dimension.data.MemberMsgCache;
import kd.fi.bcm.business.export.ExportUtil;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.script.CommonFormulaModel;
import kd.fi.bcm.business.serviceHelper.ChkFormulaServiceHelper;
import kd.fi.bcm.business.serviceHelper.DimensionServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberServiceHelper;
import kd.fi.bcm.business.util.EntityVersioningUtil;
import kd.fi.bcm.business.util.TemplateUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.enums.chkcheck.CHKCheckEffectEnum;
import kd.fi.bcm.common.enums.chkcheck.CHKFormulaStatusEnum;
import kd.fi.bcm.common.enums.chkcheck.ChkResultTypeEnum;
import kd.fi.bcm.common.enums.chkcheck.ChkSourceEnum;
import kd.fi.bcm.common.enums.chkcheck.ChkStatusEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.checkupchk.util.CheckedFormulaUtil;
import kd.fi.bcm.formplugin.checkupchk.util.DimMemberQueryUtil;
import kd.fi.bcm.formplugin.checkupchk.util.NumberQuantileValueUtil;
import kd.fi.bcm.formplugin.report.IIncreaseReportTab;
import kd.fi.bcm.formplugin.report.postman.AbstractReportPostman;
import kd.fi.bcm.formplugin.report.postman.ReportPostmanFactory;
import kd.fi.bcm.formplugin.util.FormulaAnalyseUtil;
import kd.fi.bcm.formplugin.util.UserSelectUtil;
import kd.fi.bcm.spread.common.util.StringUtil;
import kd.fi.bcm.spread.formula.ParseException;

import org.apache.commons.collections.CollectionUtils;

/**
 * @Description 勾稽校验报告插件
 */
public class CheckUpChkReportPlugin extends AbstractChkListPlugin implements CreateListColumnsListener {

    /**
     * Page-id prefix for a report tab opened from the entity tab; getMenuPageId appends the target
     * PK and this page's id, so drilling to the same target again finds and reuses the tab already
     * open.
     */
    private final static String PREFIX_ENT = "Prefix_Ent_";

    /**
     * Page-id prefix used by getMenuPagePrefix when the entity tab is not the selected tab.
     */
    private final static String PREFIX_TEMPLATE = "Prefix_Template_";

    /**
     * Key of the multi-select process field. The same string is also used as the model property
     * name in isFilterNull, getCurrentFilterParam and getUserSelectF7Filter.
     */
    private final static String process = "process";

    /**
     * The dimensions that initialize registers as single-member F7 fields limited to leaf members.
     */
    protected final static List<String> dimKeys = Arrays.asList(new String[]{"scenario", "year", "period"});

    /**
     * Filled from ChkCheckServiceHelper by exportChkReport the first time it is found empty, and
     * then kept for the rest of this plugin instance's life.
     */
    private Map<Long, String> id2ShortNum = new HashMap<>();

    /**
     * Created by exportChkReport the first time it is null, for the current model id.
     */
    private MemberMsgCache memCache;

    /**
     * Page-cache key for the display mode. afterCreateNewData sets it to NAME and show() changes
     * it. Every formatter compares it against NAME, NUMBER and MIX, and any other value leaves the
     * cell as loaded.
     */
    private final static String SHOWTYPE = "showType";
    private final static String NAME = "name";
    private final static String NUMBER = "number";
    private final static String MIX = "mix";
    /**
     * Page-cache key that holds the serialized force-pass candidate ids. They are kept between the
     * bar_pass click and the note dialog's close callback, and closedCallBack removes them after
     * pass has run.
     */
    private static final String FORCE_PASS_IDS = "forcePassIds";


    /**
     * Watch logger used by the catch blocks around log writing and around the pass and recover
     * transactions.
     */
    protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(CheckUpChkReportPlugin.class);

    /**
     * Wires the list control. Every list query receives the current getQFilter plus a condition
     * that the check formula is enabled. Column creation, cell packaging and both hyperlink kinds
     * are routed back to this plugin.
     */
    @Override
    public void initialize() {
        super.initialize();
        BillList billList = getControl("billlistap");
        billList.addSetFilterListener(new SetFilterListener() {
            @Override
            public void setFilter(SetFilterEvent setFilterEvent) {
                // This runs on each list load, so a change in the page cache (template node,
                // display mode, merge-control flag) shows up on the next refresh without the
                // listener being rebuilt.
                setFilterEvent.getQFilters().add(getQFilter().and(new QFilter("chkformula.status", "=",
                        CHKFormulaStatusEnum.enable.getIndex())));
            }
        });
        billList.addCreateListColumnsListener(this);
        billList.addPackageDataListener(this::packageData);
        billList.addListHyperLinkClickListener(this::hyperLinkClick);

        billList.addHyperClickListener(this::hyperLink);
        // scenario, year and period each become single leaf-member pickers through the base class.
        Map<String, SingleF7TypeEnum> map = new HashMap<>();
        asMapF7toType(dimKeys, SingleF7TypeEnum.LEAF, map);
        initSingleMemberF7(map);
        FilterContainer fc = getControl("filtercontainerap");
        fc.getContext();

        // Binds the filter container's fields to the bcm_chkreport form, so that its quick and
        // common filters are built from that entity's properties.
        fc.setBillFormId("bcm_chkreport");


    }

    /**
     * Reads the three display variants of a formula and its fixed-dimension text. The result is
     * cached in ThreadCache under chkid plus the entity name, so the many packageData calls for
     * one row and the export loop query each formula setting only once per request.
     */
    private DynamicObject queryChkSetting(long chkid) {
        if (ThreadCache.exists(chkid + "bcm_chkformulasetting")) {
            return (DynamicObject) ThreadCache.get(chkid + "bcm_chkformulasetting");
        }
        String selectFields = "vformula,chineseformula,mformula,fixdimtxt,vfixdimtxt,mfixdimtxt";
        QFilter qFilters = new QFilter("id", "=", chkid);
        DynamicObject chksetting = QueryServiceHelper.queryOne("bcm_chkformulasetting", selectFields, qFilters.toArray());
        ThreadCache.put(chkid + "bcm_chkformulasetting", chksetting);

        return chksetting;
    }

    @Override
    public boolean isSingleF7() {
        return true;
    }

    /**
     * Handles field hyperlinks. For note it opens a modal note editor for the first selected row,
     * passing the same filter the list uses, and a close callback that reloads the list. For the
     * formula number it opens the inherited note form without a callback. The two result columns
     * only choose a log text. When a text was chosen, one log entry is written for each selected
     * row.
     */
    private void hyperLink(HyperLinkClickEvent event) {
        String opDescriotion = "";
        if (event.getFieldName().equals("note")) {
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setFormId("bcm_chknoteedit");
            formShowParameter.setCustomParam("id", ((BillList) event.getSource()).getSelectedRows().get(0).getPrimaryKeyValue());
            // recombine turns the combined QFilter into a form that can travel as a custom
            // parameter, so the opened form can apply the same row set the list shows.
            formShowParameter.setCustomParam("filter", getQFilter().and(new QFilter("chkformula.status", "=",
                    CHKFormulaStatusEnum.enable.getIndex())).recombine());
            formShowParameter.setCustomParam("KEY_MODEL_ID", getModelId());
            CloseCallBack cb = new CloseCallBack(this, "bcm_chknoteedit");
            formShowParameter.setCloseCallBack(cb);
            getView().showForm(formShowParameter);
            opDescriotion = ResManager.loadKDString("查看批注成功", "CheckUpChkReportPlugin_1", "fi-bcm-formplugin", new Object[0]);
        } else if (event.getFieldName().equals("chkformula_number")) {
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setFormId("bcm_chknoteedit_inh");
            formShowParameter.setCustomParam("id", ((BillList) event.getSource()).getSelectedRows().get(0).getPrimaryKeyValue());
            QFilter filter = getQFilter().and(new QFilter("chkformula.status", "=",
                    CHKFormulaStatusEnum.enable.getIndex()));
            formShowParameter.setCustomParam("filter", filter.recombine());
            formShowParameter.setCustomParam("KEY_MODEL_ID", getModelId());
            getView().showForm(formShowParameter);
            opDescriotion = ResManager.loadKDString("查看成功", "CheckUpChkReportPlugin_2", "fi-bcm-formplugin", new Object[0]);
        } else if (event.getFieldName().equals("rightresult")) {
            opDescriotion = ResManager.loadKDString("查看左等式结果成功", "CheckUpChkReportPlugin_3", "fi-bcm-formplugin", new Object[0]);
        } else if (event.getFieldName().equals("leftresult")) {
            opDescriotion = ResManager.loadKDString("查看右等式结果成功", "CheckUpChkReportPlugin_4", "fi-bcm-formplugin", new Object[0]);
        }
        // getlogMessageMap reloads the current selection, so each selected row yields a log line
        // of the form "number name,text".
        if (StringUtils.isNotEmpty(opDescriotion)) {
            Map<String, ArrayList<Object>> map = getlogMessageMap();
            String finalOpDescriotion = opDescriotion;
            map.forEach((key, value) -> {
                String number = (String) value.get(0);
                String name = (String) value.get(1);
                writeLog(ResManager.loadKDString("查看", "CheckUpChkReportPlugin_5", "fi-bcm-formplugin", new Object[0]),
                        String.format("%s %s,%s", number, name, finalOpDescriotion));
            });
        }

    }

    /**
     * Inserts the left-result and right-result template-text columns at list positions 4 and 5, in
     * that order. Their keys are what packageData sees as the ListTemplateTextColumnDesc field
     * key. They are also what showReport tests: a column id starting with "l", as leftresultcol
     * does, picks the left formula.
     */
    @Override
    public void createListColumns(BeforeCreateListColumnsArgs e) {
        TemplateTextListColumn leftResultColumn = new TemplateTextListColumn();
        leftResultColumn.setListFieldKey("leftresultcol");
        leftResultColumn.setKey("leftresultcol");
        leftResultColumn.setCaption(new LocaleString(ResManager.loadKDString("左等式结果", "CheckUpChkReportPlugin_6", "fi-bcm-formplugin", new Object[0])));
        leftResultColumn.setContext(new ListColumnContext(null, false));
        TemplateTextListColumn rightResultColumn = new TemplateTextListColumn();
        rightResultColumn.setListFieldKey("rightresultcol");
        rightResultColumn.setKey("rightresultcol");
        rightResultColumn.setCaption(new LocaleString(ResManager.loadKDString("右等式结果", "CheckUpChkReportPlugin_7", "fi-bcm-formplugin", new Object[0])));
        rightResultColumn.setContext(new ListColumnContext(null, false));
        e.getListColumns().add(4, leftResultColumn);
        e.getListColumns().add(5, rightResultColumn);

    }

    @Override
    public void packageData(PackageDataEvent e) {
        // Organisation display names keyed by member number. On the first cell of a request they
        // are deserialized from the page cache entry orgrealnames and then reused from ThreadCache
        // for the other cells of that request.
        Map<String, String> number2realName = ThreadCache.get("bcm_chkreportorgrealnames", () ->
                (Map<String, String>) ObjectSerialUtil.deSerializedBytes(getPageCache().get("orgrealnames")));

        // Builds the template text for a result column. There are four cases. With no formula the
        // cell is empty. If the result carries the InvalidParamException class prefix, only the
        // message after that prefix is shown. A formula that is not a judge formula and that has a
        // resultmap is handed to FormulaAnalyseUtil. Otherwise each operand of the formula becomes
        // a data entry.
        if (e.getSource() instanceof ListTemplateTextColumnDesc) {
            TemplateTextItem templateTextItem = new TemplateTextItem();
            List<Map<String, Object>> data = new ArrayList<>();

            String fieldKey = ((ListTemplateTextColumnDesc) e.getSource()).getFieldKey();
            String result = FormulaAnalyseUtil.getResult(e, fieldKey);
            String formula = FormulaAnalyseUtil.getFullFormula(e, fieldKey);
            if (StringUtils.isEmpty(formula)) {
                templateTextItem.setTem(StringUtils.getEmpty());
            } else if (result.contains("kd.fi.bcm.business.formula.calculate.exception.InvalidParamException: ")) {
                templateTextItem.setTem(result.replace("kd.fi.bcm.business.formula.calculate.exception.InvalidParamException: ", StringUtils.getEmpty()));
            } else if (!CheckedFormulaUtil.isJudgeFormula(formula.toUpperCase(Locale.ENGLISH)) && StringUtils.isNotEmpty(e.getRowData().getString("resultmap"))) {
                String resultMap = e.getRowData().getString("resultmap");
                FormulaAnalyseUtil.packageFormulaResult(e, data, result,resultMap, fieldKey, templateTextItem);
            } else {
                // For the last case, ChkResultMapFormulaModel splits the formula and its result
                // into an expression plus key-value pairs. Each entry carries the operand key and
                // the row id. Its text is the quantile-formatted operand value, or the whole
                // result string when that operand has no value of its own.
                ChkResultMapFormulaModel mapFormulaModel = new ChkResultMapFormulaModel(formula, result);
                templateTextItem.setTem(mapFormulaModel.getFormulaExpression());

                for (Map.Entry<String, String> entry : mapFormulaModel.entrySet()) {
                    Map<String, Object> map = new HashMap<>();
                    map.put("key", entry.getKey());
                    map.put("id", e.getRowData().getLong("id"));
                    if (StringUtils.isEmpty(entry.getValue())) {
                        map.put("text", result);
                    } else {
                        map.put("text", NumberQuantileValueUtil.change2QuantileValue(entry.getValue()));
                    }
                    data.add(map);
                }
            }
            templateTextItem.setData(data);
            e.setFormatValue(templateTextItem);
        } else if (e.getSource() instanceof BaseDataColumnDesc) {
            BaseDataColumnDesc bac = (BaseDataColumnDesc) e.getSource();
            // Allowed difference and calculated-result cells are reformatted as quantile values
            // without trailing zeros. This is done whether they arrive as base-data or as
            // plain-text columns.
            if ("chkformula.allowamount".equals(bac.getKey()) || "calcresultexpr".equals(bac.getKey())) {
                String value = NumberQuantileValueUtil.change2QuantileValueNoEndZero(e.getRowData().get(bac.getKey()).toString());
                e.setFormatValue(value);
            }
        } else if (e.getSource() instanceof TextColumnDesc) {
            TextColumnDesc bac = (TextColumnDesc) e.getSource();
            if ("calcresultexpr".equals(bac.getKey())) {
                String value = NumberQuantileValueUtil.change2QuantileValueNoEndZero(e.getRowData().get(bac.getKey()).toString());
                e.setFormatValue(value);
            }
        }
        // Further formatting applies to every column descriptor and depends on the display mode.
        // Each branch picks the name variant, number variant or mixed variant of the same data.
        // For mapdim these are the fixdimtxt, vfixdimtxt and mfixdimtxt fields.
        if (ColumnDesc.class.isAssignableFrom(e.getSource().getClass())) {
            String key = ((ColumnDesc) e.getSource()).getKey();
            long chkid = e.getRowData().getLong("chkformula.id");
            if ("mapdim".equals(key)) {
                DynamicObject chksetting = queryChkSetting(chkid);
                String showType = getPageCache().get(SHOWTYPE);
                if (NAME.equals(showType)) {
                    e.setFormatValue(chksetting.getString("fixdimtxt"));
                } else if (NUMBER.equals(showType)) {
                    e.setFormatValue(chksetting.getString("vfixdimtxt"));
                } else if (MIX.equals(showType)) {
                    e.setFormatValue(chksetting.getString("mfixdimtxt"));
                }

            }
            if ("chkformula.chineseformula".equals(key)
                    || "chineseformula".equals(key)) {
                DynamicObject chksetting = queryChkSetting(chkid);
                String showType = getPageCache().get(SHOWTYPE);
                if (NAME.equals(showType)) {
                    e.setFormatValue(chksetting.getString("chineseformula"));
                } else if (NUMBER.equals(showType)) {
                    e.setFormatValue(chksetting.getString("vformula"));
                } else if (MIX.equals(showType)) {
                    e.setFormatValue(chksetting.getString("mformula"));
                }


            }
            // An empty note is replaced by a placeholder text, so the note hyperlink always has
            // something to click.
            if ("note".equals(((ColumnDesc) e.getSource()).getKey())) {
                if (StringUtils.isEmpty(e.getFormatValue().toString())) {
                    e.setFormatValue(ResManager.loadKDString("无", "CheckUpChkReportPlugin_0", "fi-bcm-formplugin", new Object[0]));
                }
            }
            // The process is resolved through the in-memory member tree of the current model. An
            // id of 0, or a member that is not found, leaves the loaded value unchanged.
            if ("process.name".equals(key)) {
                long processId = e.getRowData().getLong("process.id");
                if (processId != 0) {
                    IDNumberTreeNode node = MemberReader.findProcessMemberById(getCurModelNumber(), processId);
                    if (node != IDNumberTreeNode.NotFoundTreeNode) {
                        String showType = getPageCache().get(SHOWTYPE);
                        if (NAME.equals(showType)) {
                            e.setFormatValue(node.getName());
                        } else if (NUMBER.equals(showType)) {
                            e.setFormatValue(node.getNumber());
                        } else if (MIX.equals(showType)) {
                            e.setFormatValue(node.getName() + "-" + node.getNumber());
                        }
                    }


                }

            }
            // key.replace maps org.name to org.id and orgparent.name to orgparent.id. The
            // displayed name comes from number2realName through the member's number rather than
            // from the tree node's name, so mix mode shows realName-number.
            if ("org.name".equals(key) || "orgparent.name".equals(key)) {
                String property = key.replace("name", "id");
                long orgId = e.getRowData().getLong(property);
                if (orgId != 0) {
                    IDNumberTreeNode node = MemberReader.findEntityMemberById(getCurModelNumber(), orgId);
                    if (node != IDNumberTreeNode.NotFoundTreeNode) {
                        String showType = getPageCache().get(SHOWTYPE);
                        if (NAME.equals(showType)) {
                            e.setFormatValue(number2realName.get(node.getNumber()));
                        } else if (NUMBER.equals(showType)) {
                            e.setFormatValue(node.getNumber());
                        } else if (MIX.equals(showType)) {
                            e.setFormatValue(number2realName.get(node.getNumber()) + "-" + node.getNumber());
                        }
                    }


                }

            }
            // Shows the templates of this formula that have a bcm_status row for the selected
            // entity node. With no entity node, or a formula without templates, the method returns
            // here, and super.packageData is then not reached for this cell.
            if ("template.name".equals(key)) {
                String originalOrgId = getPageCache().get("entityselectedNodeId");
                if (StringUtils.isEmpty(originalOrgId)) {
                    return;
                }

                List<Long> templateIds = ((DynamicObjectCollection) ((DynamicObject) (e.getRowData().get("chkformula"))).get("multitemplate")).stream()
                        .map(dy -> dy.getLong("fbasedataid.id"))
                        .collect(Collectors.toList());
                if (CollectionUtils.isEmpty(templateIds)) {
                    return;
                }
                DynamicObjectCollection templates = null;
                // The bcm_status query is cached per request under chkid plus the entity name.
                // Every row of the same formula therefore reuses the template list built for the
                // first of those rows.
                if (ThreadCache.exists(chkid + "bcm_status")) {
                    templates = (DynamicObjectCollection) ThreadCache.get(chkid + "bcm_status");
                } else {
                    QFilter qFilter = getBcmStatusFilter(originalOrgId);
                    qFilter.and("tmp", "in", templateIds);
                    templates = QueryServiceHelper.query("bcm_status", "tmp.name,tmp.number", qFilter.toArray());
                    ThreadCache.put(chkid + "bcm_status", templates);
                }

                // Distinct values joined by commas. For example, two status rows for template T1
                // and one for T2 give "T1,T2" in number mode.
                String showType = getPageCache().get(SHOWTYPE);
                if (NAME.equals(showType)) {
                    List<String> name = templates.stream()
                            .map(dy -> dy.getString("tmp.name"))
                            .distinct()
                            .collect(Collectors.toList());

                    e.setFormatValue(String.join(",", name));
                } else if (NUMBER.equals(showType)) {
                    List<String> number = templates.stream()
                            .map(dy -> dy.getString("tmp.number"))
                            .distinct()
                            .collect(Collectors.toList());

                    e.setFormatValue(String.join(",", number));
                } else if (MIX.equals(showType)) {
                    List<String> nameAndNumber = templates.stream()
                            .map(dy -> dy.getString("tmp.name") + "-" + dy.getString("tmp.number"))
                            .distinct()
                            .collect(Collectors.toList());

                    e.setFormatValue(String.join(",", nameAndNumber));
                }
            }


        }
        super.packageData(e);
    }

    /**
     * Besides the base listeners, a search click rebuilds the list filter through
     * doRefreshBillList. The process picker gets the beforeF7Select restriction.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        FilterContainer fc = this.getControl("filtercontainerap");
        fc.addSearchClickListener(evt -> {
            doRefreshBillList(evt);

        });
        MulBasedataEdit mulf7Process = this.getControl(process);
        mulf7Process.addBeforeF7SelectListener(this);
    }

    @Override
    public void hyperLinkClick(ListHyperLinkClickEvent e) {
        super.hyperLinkClick(e);
        BillList billList = getView().getControl("billlistap");
        billList.selectRows(e.getIndex());
        showReport(e.getKey(), e.getColId(), e.getIndex());
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        switch (actionId) {
            case "bcm_chknoteedit":
                refreshBillList(new QFilter("model", "=", getModelId()));
                break;
            case "bcm_chkforcepassnote":
                if (evt.getReturnData() != null) {
                    // The note and the parked id list are both serialized strings. The ids were
                    // written by the bar_pass branch of itemClick before the dialog opened.
                    String note = (String) deSerializedBytes(evt.getReturnData().toString());

                    List<Object> ids = (List<Object>) deSerializedBytes(getPageCache().get(FORCE_PASS_IDS));
                    pass(ids, note);

                    HashMap<String, ArrayList<Object>> map = null;
                    try {
                        // The log lines are built from the current list selection, which is read
                        // after pass has saved the rows.
                        map = getlogMessageMap();
                        Iterator<Map.Entry<String, ArrayList<Object>>> iterator = map.entrySet().iterator();
                        while (iterator.hasNext()) {
                            ArrayList<Object> value = iterator.next().getValue();
                            String number = (String) value.get(0);
                            String name = (String) value.get(1);
                            writeLog(ResManager.loadKDString("强制通过", "CheckUpChkReportPlugin_17", "fi-bcm-formplugin", new Object[0]),
                                    String.format(ResManager.loadKDString("%1$s %2$s，强制通过成功", "CheckUpChkReportPlugin_18", "fi-bcm-formplugin", new Object[0]), number, name));

                        }
                    } catch (Exception e) {
                        logger.error(e);
                    }

                    refreshBillList(new QFilter("model", "=", getModelId()));
                    getPageCache().remove(FORCE_PASS_IDS);
                }
            default:
                break;
        }
    }

    private void showReport(String fkey, String colKey, int index) {
        BillList billList = getView().getControl("billlistap");
        DynamicObject dy = null;
        try {
            long selectPK = (long) billList.getCurrentSelectedRowInfo().getPrimaryKeyValue();
            dy = BusinessDataServiceHelper.loadSingle(selectPK, "bcm_chkreport");
        } catch (Exception e) {
            // Any failure to read the selection or to load the row is reported as "result was
            // refreshed", because a re-check replaces report rows and the list can hold stale ids.
            throw new KDBizException(ResManager.loadKDString("此勾稽校验结果已被刷新,请刷新勾稽校验报告后再联查数据。", "CheckUpChkReportPlugin_10", "fi-bcm-formplugin", new Object[0]));
        }
        long modelId = getModelId();
        String modelNum = ((DynamicObject) getModel().getValue("model")).getString("number");
        String yearRuntimeNum = ((DynamicObject) getModel().getValue("year")).getString("number");
        String periodRuntimeNum = ((DynamicObject) getModel().getValue("period")).getString("number");
        long entityId = dy.getLong("org.id");
        long cslschemeId = dy.getLong("cslscheme.id");
        // The entity id is re-resolved. The member's number is read by id from cache, then the
        // member with that number in the current model is fetched, and its id is used for the
        // drill.
        DynamicObject orgdy = BusinessDataServiceHelper.loadSingleFromCache(entityId, "bcm_entitymembertree", "number");
        if (orgdy == null) {
            throw new KDBizException(ResManager.loadKDString("当前组织不存在，可能已被删除，请刷新页面重试。", "AbstractChkListPlugin_10", "fi-bcm-formplugin", new Object[0]));
        }
        QFilter qfilter = new QFilter("model", "=", getModelId());
        qfilter.and("number", "=", orgdy.getString("number"));
        orgdy = MemberServiceHelper.getBaseMember("bcm_entitymembertree", "id", qfilter);
        entityId = orgdy.getLong("id");

        String vformula = "";
        if (colKey.startsWith("l")) {
            vformula = dy.getString("fulllformula");
        } else {
            vformula = dy.getString("fullrformula");
        }
        try {
            // Special formulas end the drill without any message.
            if (ChkCheckServiceHelper.isSpecialFormula(vformula)) {
                return;
            }
            if (ChkFormulaServiceHelper.isXdmFormula(vformula)) {
                xdmFormulaJump2TemplateReport(vformula, dy);
                return;
            }
            VTFormula vtFormula = new VTFormula(vformula);
            String formula = "";

            // The VTFormula pair holds the operand formulas in p2. The one whose UUID matches the
            // hyperlink key is the one drilled into. If none matches, formula stays empty and the
            // template check below shows a tip.
            for (IFormula iFormula : vtFormula.getPair().p2) {
                if (iFormula.getUUID().equals(fkey)) {
                    formula = iFormula.toString();
                    break;
                }
            }
            if (!formula.contains("V(\"@TMP.")) {
                getView().showTipNotification(ResManager.loadKDString("该勾稽公式未关联任何报表模板，无法定位。", "CheckUpChkReportPlugin_11", "fi-bcm-formplugin", new Object[0]));
                return;
            }

            VTFormula.FormulaWithTempMemStr fs = vtFormula.getFormulaToMemStr(formula);

            // The map goes from dimension short number to member number as written in the operand.
            // Scenario, period, year and currency are looked up in it by short number.
            Map<String, String> sNumToMems = fs.getDimToMem_Num();

            long scenarioId = DimensionServiceHelper.getMemberDy(DimTypesEnum.SCENARIO.getShortNumber(), modelId, sNumToMems.get(DimTypesEnum.SCENARIO.getShortNumber())).getLong("id");
            long periodId;
            // For CurrentPeriod or LastPeriod the id stays the page's selected period. Only the
            // map entry is replaced, with the concrete period number that PeriodUtils derives from
            // the runtime period number. If no period can be derived, the relative token stays in
            // the map.
            if (sNumToMems.get(DimTypesEnum.PERIOD.getShortNumber()).equals("CurrentPeriod") || sNumToMems.get(DimTypesEnum.PERIOD.getShortNumber()).equals("LastPeriod")) {
                periodId = ((DynamicObject) getModel().getValue("period")).getLong("id");
                Optional<String> oPeriod = PeriodUtils.trans2SpecificPeriod(modelNum, periodRuntimeNum, sNumToMems.get(DimTypesEnum.PERIOD.getShortNumber()), true);
                oPeriod.ifPresent((s) -> {
                    sNumToMems.put(DimTypesEnum.PERIOD.getShortNumber(), s);
                });
            } else {
                periodId = DimensionServiceHelper.getMemberDy(DimTypesEnum.PERIOD.getShortNumber(), modelId, sNumToMems.get(DimTypesEnum.PERIOD.getShortNumber())).getLong("id");
            }
            long yearId;
            // Same rule as for period. CurrentYear or LastYear keep the page's year id, and the
            // map entry becomes the concrete year number when PeriodUtils can derive one.
            if (sNumToMems.get(DimTypesEnum.YEAR.getShortNumber()).equals("CurrentYear") || sNumToMems.get(DimTypesEnum.YEAR.getShortNumber()).equals("LastYear")) {
                yearId = ((DynamicObject) getModel().getValue("year")).getLong("id");
                Optional<String> oYear = PeriodUtils.trans2SpecificFy(modelNum, yearRuntimeNum, sNumToMems.get(DimTypesEnum.YEAR.getShortNumber()));
                oYear.ifPresent((s) -> {
                    sNumToMems.put(DimTypesEnum.YEAR.getShortNumber(), s);
                });
            } else {
                yearId = DimensionServiceHelper.getMemberDy(DimTypesEnum.YEAR.getShortNumber(), modelId, sNumToMems.get(DimTypesEnum.YEAR.getShortNumber())).getLong("id");
            }

            long currencyId = DimensionServiceHelper.getMemberDy(DimTypesEnum.CURRENCY.getShortNumber(), modelId, sNumToMems.get(DimTypesEnum.CURRENCY.getShortNumber())).getLong("id");

            // The map is re-keyed from short numbers to the model's dimension numbers, keeping the
            // operand's order. It is passed to the report form as numtomems so that the form can
            // position on these members.
            Map<String, String> linkMap = new LinkedHashMap<>(16);
            for (Map.Entry<String, String> entry : sNumToMems.entrySet()) {
                linkMap.put(DimTypesEnum.getDimNumber(entry.getKey(), modelId), entry.getValue());
            }

            // A result of 0 means neither the row nor the operand's template number leads to a
            // template, so no report can be opened.
            long tempId = getShowTemplateId(dy, yearId, periodId, getModelId(), fs.getTempNum());
            if (tempId == 0) {
                getView().showTipNotification(ResManager.loadKDString("该勾稽公式未关联任何报表模板，无法定位。", "CheckUpChkReportPlugin_11", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            jump2TemplateReport(entityId, scenarioId, yearId, periodId, currencyId, linkMap, tempId, dy.getLong("orgparent.id"), cslschemeId);

        } catch (ParseException p) {
            log.error(p);
        } catch (Exception ext) {
            log.error(ext);
            throw new KDBizException(StringUtils.isEmpty(ext.getMessage()) ? ResManager.loadKDString("公式异常。", "CheckUpChkReportPlugin_12", "fi-bcm-formplugin", new Object[0]) : ext.getMessage());
        }


    }

    //勾稽报告xdm空间，联查对应报表
    private void xdmFormulaJump2TemplateReport(final String vformula, final DynamicObject dy) {
        // For xdm formulas the parsed formula model supplies each dimension id, and the report
        // row's own value is used wherever the formula fixes no member. The consolidation scheme
        // comes from the row only when the formula has no entity member; otherwise 0 is passed.
        // Only the extendsfield condition is forwarded as link data. Every failure, including
        // deserialization, is raised as a business error.
        try {
            //解析勾稽公式
            CommonFormulaModel xdmFormulaBuilder = (CommonFormulaModel) ObjectSerialUtil.deSerializedBytes(ChkFormulaServiceHelper.parseXdmFormula(vformula));
            long entityId = xdmFormulaBuilder.getDimId(getCurModelNumber(), DimTypesEnum.ENTITY.getNumber()) == null ? dy.getLong("org.id") : (long) xdmFormulaBuilder.getDimId(getCurModelNumber(), DimTypesEnum.ENTITY.getNumber());
            long cslschemeId = xdmFormulaBuilder.getDimId(getCurModelNumber(), DimTypesEnum.ENTITY.getNumber()) == null ? dy.getLong("cslscheme.id") : 0L;

            long scenarioId = xdmFormulaBuilder.getDimId(getCurModelNumber(), DimTypesEnum.SCENARIO.getNumber()) == null ? dy.getLong("scenario.id") : (long) xdmFormulaBuilder.getDimId(getCurModelNumber(), DimTypesEnum.SCENARIO.getNumber());
            long yearId = xdmFormulaBuilder.getDimId(getCurModelNumber(), DimTypesEnum.YEAR.getNumber()) == null ? dy.getLong("year.id") : (long) xdmFormulaBuilder.getDimId(getCurModelNumber(), DimTypesEnum.YEAR.getNumber());
            long periodId = xdmFormulaBuilder.getDimId(getCurModelNumber(), DimTypesEnum.PERIOD.getNumber()) == null ? dy.getLong("period.id") : (long) xdmFormulaBuilder.getDimId(getCurModelNumber(), DimTypesEnum.PERIOD.getNumber());
            long currencyId = xdmFormulaBuilder.getDimId(getCurModelNumber(), DimTypesEnum.CURRENCY.getNumber()) == null ? dy.getLong("currency.id") : (long) xdmFormulaBuilder.getDimId(getCurModelNumber(), DimTypesEnum.CURRENCY.getNumber());

            long tempId = getShowTemplateId(dy, yearId, periodId, getModelId(), xdmFormulaBuilder.getCondition("template"));
            if (tempId == 0) {
                getView().showTipNotification(ResManager.loadKDString("该勾稽公式未关联任何报表模板，无法定位。", "CheckReportListPlugin_4", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            Map<String, String> linkMap = new LinkedHashMap<>();
            linkMap.put("extendsfield", xdmFormulaBuilder.getCondition("extendsfield"));
            jump2TemplateReport(entityId, scenarioId, yearId, periodId, currencyId, linkMap, tempId, dy.getLong("orgparent.id"), cslschemeId);
        } catch (Exception e) {
            log.error("deSerializedBytes error!" + e);
            throw new KDBizException(StringUtils.isEmpty(e.getMessage()) ? ResManager.loadKDString("公式异常。", "CheckUpChkReportPlugin_12", "fi-bcm-formplugin", new Object[0]) : e.getMessage());
        }

    }

    /**
     * Packs the resolved ids into the map that ReportPostmanFactory reads. Sorting is by entity
     * unless the form was opened with isselectentitytab explicitly FALSE; a missing parameter
     * counts as by entity.
     */
    private void jump2TemplateReport(long entityId, long scenarioId, long yearId, long periodId, long currencyId, Map<String, String> linkMap, long tempId, long orgParentId, long cslschemeId) {
        Map<String, Long> map = new HashMap<>(16);
        map.put("entity", entityId);
        map.put("scene", scenarioId);
        map.put("fyear", yearId);
        map.put("period", periodId);
        map.put("currency", currencyId);
        map.put("model", getModelId());
        map.put("tem", tempId);
        map.put("orgparent", orgParentId);
        Boolean isselectentitytab = (Boolean) getView().getFormShowParameter().getCustomParam("isselectentitytab");
        boolean isSortByEntity = !Boolean.FALSE.equals(isselectentitytab);

        AbstractReportPostman postman = ReportPostmanFactory.getReportPostmanNoReport(isSortByEntity, map);
        handleFinTemplate(linkMap, postman, tempId, entityId, cslschemeId);
    }

    /**
     * Reads which left-side tab is selected from the page cache. This decides only the tab-id
     * prefix, independently of the postman's sort mode.
     */
    private boolean isSelectEntityTab() {
        return "tabpageap_entity".equals(getPageCache().get("tabselect"));
    }

    /**
     * 查询该组织、模板对应的报表ID，不存在时返回0
     */
    private long getReportId(AbstractReportPostman postman, long orgid, long temId) {
        // The lookup is keyed by the postman's model, year, period, scenario and currency plus the
        // given entity and template. It returns 0 when no report exists yet, in which case the
        // report form receives a pair with id 0.
        QFBuilder qf = new QFBuilder();
        qf.add("model", "=", postman.getModelPK());
        qf.add("fyear", "=", postman.getYearPK());
        qf.add("period", "=", postman.getPeriodPK());
        qf.add("scene", "=", postman.getScenarioPK());
        qf.add("currency", "=", postman.getCurrencyPK());
        qf.add("entity", "=", orgid);
        qf.add("template", "=", temId);
        DynamicObject report = BusinessDataServiceHelper.loadSingle("bcm_reportentity", "id", qf.toArray());
        return null == report ? 0L : report.getLong("id");

    }

    /**
     * Registers the target pair on the postman: keyed by template when sorted by entity, otherwise
     * by entity, with the report id as the value. If the main view already holds a page with the
     * computed menu page id, that page is reused: its numtomems parameter is updated and cached,
     * the page is activated, and every plugin that implements IIncreaseReportTab is asked to add a
     * tab for this postman. Otherwise bcm_cslreportprocess is opened as a new tab, under the
     * parent view when there is one.
     */
    private void handleFinTemplate(Map<String, String> linkMap, AbstractReportPostman postman, Long temId, Long orgId, Long cslschemeId) {
        if (postman.isSortByEntity()) {
            postman.addPair(temId, getReportId(postman, orgId, temId));
        } else {
            postman.addPair(orgId, getReportId(postman, orgId, temId));
        }
        IFormView mainPageView = getView().getMainView();
        IFormView parentView = this.getView().getParentView();
        String menuPageID = getMenuPageId(postman);
        if (mainPageView != null && mainPageView.getView(menuPageID) != null) {
            IFormView childFormView = mainPageView.getView(menuPageID);
            childFormView.getFormShowParameter().setCustomParam("numtomems", linkMap);
            childFormView.cacheFormShowParameter();
            childFormView.activate();
            FormViewPluginProxy pluginProxy = childFormView.getService(FormViewPluginProxy.class);
            final AbstractReportPostman pm = postman;
            pluginProxy.getPlugIns().forEach((e) -> {
                if (IIncreaseReportTab.class.isAssignableFrom(e.getClass())) {
                    IIncreaseReportTab.class.cast(e).increaseReportTab(pm);
                }

            });
            // sendFormAction pushes the child page's pending client actions, such as activation
            // and the new tab, out through this request.
            getView().sendFormAction(childFormView);
        } else {
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setPageId(menuPageID);
            formShowParameter.setFormId("bcm_cslreportprocess");
            String moduleName = ResManager.loadKDString("勾稽校验", "CheckUpChkReportPlugin_13", "fi-bcm-formplugin", new Object[0]);
            String caption = getOpenFormCaption(postman);
            formShowParameter.setCaption(moduleName + " : " + caption);
            // The postman travels serialized, together with this list's page id, the member map,
            // the model and the consolidation scheme as a string.
            formShowParameter.setCustomParam("reportpostman", ObjectSerialUtil.toByteSerialized(postman));
            formShowParameter.setCustomParam("listPageID", getView().getPageId());
            formShowParameter.setCustomParam("numtomems", linkMap);
            formShowParameter.setCustomParam("KEY_MODEL_ID", postman.getModelPK());
            formShowParameter.setCustomParam("cslscheme", String.valueOf(cslschemeId));
            formShowParameter.getOpenStyle().setShowType(ShowType.NewTabPage);
            formShowParameter.getOpenStyle().setTargetKey("_submaintab_");
            if (parentView == null) {
                getView().showForm(formShowParameter);
            } else {
                formShowParameter.setParentPageId(parentView.getPageId());
                formShowParameter.setParentFormId(parentView.getEntityId());
                parentView.showForm(formShowParameter);
                getView().sendFormAction(parentView);
            }
        }

    }

    /**
     * Builds the tab caption from the sort object, either entity or template, using the postman's
     * tab-sort entity number and sort PK. The row is passed through the versioned org-tree filter
     * for the selected year and period before its name is read.
     */
    private String getOpenFormCaption(AbstractReportPostman pm) {
        DynamicObject entity = QueryServiceHelper.queryOne(pm.getTabSort().getEntityNumber(), "name,id,number", new QFilter[]{new QFilter("id", "=", pm.getSortViewPK())});
        DynamicObject year = (DynamicObject) this.getModel().getValue("year");
        DynamicObject period = (DynamicObject) this.getModel().getValue("period");
        DynamicObjectCollection dys = new DynamicObjectCollection();
        dys.add(entity);
        EntityVersioningUtil.filterVersionOrgTree(dys, this.getModelId(), year.getString("number"), period.getLong("id"));
        return entity.getString("name");
    }

    /**
     * For example, with the entity tab selected, entity PK 100 and page id abc, the result is
     * Prefix_Ent_100abc. The same target from the same list therefore always maps to the same page
     * id.
     */
    private String getMenuPageId(AbstractReportPostman pm) {
        return getMenuPagePrefix() + (pm.isSortByEntity() ? pm.getEntityPK(null) : pm.getTemplatePK(null)) + this.getView().getPageId();
    }

    private String getMenuPagePrefix() {
        return this.isSelectEntityTab() ? PREFIX_ENT : PREFIX_TEMPLATE;
    }

    /**
     * Starts from the report row's template. When the operand names a template number, the method
     * finds the model's templates with that number, leaving out the MSN and OTHERWP types. It maps
     * them to the version valid for the year and period, and returns a mapped id. With several
     * matches, the last entry iterated wins. With none, the row's own template is kept.
     */
    private long getShowTemplateId(DynamicObject dy, long fyid, long periodid, long modelid, String tempNum) {
        QFBuilder qfBuilder = new QFBuilder();
        long tempId = dy.getLong("template.id");
        if (!StringUtil.isEmptyString(tempNum)) {
            qfBuilder.add("number", "=", tempNum);
            qfBuilder.add("model", "=", getModelId());
            qfBuilder.add("templatetype", "not in", Lists.newArrayList(TemplateTypeEnum.MSN.getType() + "", TemplateTypeEnum.OTHERWP.getType() + ""));
            DynamicObjectCollection doc = QueryServiceHelper.query("bcm_templateentity", "id", qfBuilder.toArray());
            Set<Long> ids = doc.stream().map(d -> d.getLong("id")).collect(Collectors.toSet());
            Map<Long, Long> id2Right = TemplateUtil.getRightTplIdByVersioned(modelid, fyid, periodid, ids);

            for (Map.Entry<Long, Long> entry : id2Right.entrySet()) {
                tempId = entry.getValue();
            }

        }
        return tempId;
    }

    /**
     * Dispatches toolbar items. The log-message map is taken from the selection before any action
     * runs. The recover and export branches rebuild it after their action, so those log lines
     * reflect the selection at that later point.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        BillList billList = getControl("billlistap");
        HashMap<String, ArrayList<Object>> map = getlogMessageMap();

        switch (key) {
            case "bar_refresh":
                // 初始化左侧树
                initLeftTree();
                refreshBillList(new QFilter("model", "=", getModelId()));
                break;
            case "bar_check":
            case "bar_recheck":  // 重新勾稽
                // Both check and recheck run checkUpCheck. They differ only in the source type
                // stored in the context and in the operation name used for logging. Success is
                // logged and the list reloaded only when the check was actually started.
                boolean result = checkUpCheck(evt);
                if (result) {
                    getView().showSuccessNotification(ResManager.loadKDString("勾稽检查完成。", "CheckUpChkReportPlugin_14", "fi-bcm-formplugin", new Object[0]));
                    try {
                        Iterator<Map.Entry<String, ArrayList<Object>>> iterator = map.entrySet().iterator();
                        String optionName = isAllRecheck(evt) ? ResManager.loadKDString("重新勾稽", "CheckUpChkReportPlugin_35", "fi-bcm-formplugin", new Object[0]) : ResManager.loadKDString("勾稽检查", "CheckUpChkReportPlugin_15", "fi-bcm-formplugin", new Object[0]);
                        while (iterator.hasNext()) {
                            ArrayList<Object> value = iterator.next().getValue();
                            String number = (String) value.get(0);
                            String name = (String) value.get(1);
                            writeLog(optionName,
                                    String.format(ResManager.loadKDString("%1$s %2$s，勾稽检查成功", "CheckUpChkReportPlugin_16", "fi-bcm-formplugin", new Object[0]), number, name));
                        }
                    } catch (Exception e) {
                        logger.error(e);
                    }
                    refreshBillList(new QFilter("model", "=", getModelId()));
                }
                break;
            case "bar_pass": // 强制通过
                // Force pass needs rights on an ancestor of the selected entity. Only selected
                // rows still in the UNPASS state are kept. The flow status is then checked, the
                // ids are parked in the page cache, and the note dialog opens; the save itself
                // happens in closedCallBack.
                if (checkForcePerm()) {
                    BillList list = getControl("billlistap");
                    if (list.getSelectedRows().size() < 1) {
                        getView().showTipNotification(ResManager.loadKDString("请先选择操作数据行。", "CheckUpChkReportPlugin_27", "fi-bcm-formplugin", new Object[0]));
                        return;
                    }
                    List<Object> ids = new ArrayList<>();
                    list.getSelectedRows().forEach(e1 -> ids.add(e1.getPrimaryKeyValue()));
                    Map<Object, DynamicObject> chkReportMap = BusinessDataServiceHelper.loadFromCache(ids.toArray(), "bcm_chkreport");
                    // Iterates the loaded map and removes from ids, so the list is not modified
                    // while it is being iterated. An id the cache could not load is kept here and
                    // maps to null below, which checkFlowStatus turns into a "refresh the list"
                    // error.
                    chkReportMap.forEach((id, report) -> {
                        if (!String.valueOf(ChkResultTypeEnum.UNPASS.getIndex()).equals(report.getString("chkresulttype"))) {
                            ids.remove(id);
                        }
                    });
                    if (ids.isEmpty()) {
                        getView().showTipNotification(ResManager.loadKDString("所选报告未包含“不通过”状态的数据，无需进行强制通过操作。", "CheckUpChkReportPlugin_34", "fi-bcm-formplugin", new Object[0]));
                        return;
                    }
                    List<DynamicObject> reports = ids.stream().map(id -> chkReportMap.get(id)).collect(Collectors.toList());
                    checkFlowStatus(reports.toArray(new DynamicObject[0]));
                    getPageCache().put(FORCE_PASS_IDS, toByteSerialized(ids));

                    FormShowParameter showParameter = new FormShowParameter();
                    showParameter.setFormId("bcm_chkforcepassnote");
                    showParameter.setCaption(ResManager.loadKDString("强制通过", "CheckUpChkReportPlugin_17", "fi-bcm-formplugin", new Object[0]));
                    showParameter.setCloseCallBack(new CloseCallBack(this, "bcm_chkforcepassnote"));
                    showParameter.getOpenStyle().setShowType(ShowType.Modal);
                    getView().showForm(showParameter);
                }
                break;
            case "bar_recover": // 恢复验证
                if (checkForcePerm()) {
                    // recover shows its own tips and its success message. The log lines and reload
                    // below follow it unless it throws.
                    recover();
                    try {
                        map = getlogMessageMap();
                        Iterator<Map.Entry<String, ArrayList<Object>>> iterator = map.entrySet().iterator();
                        while (iterator.hasNext()) {
                            ArrayList<Object> value = iterator.next().getValue();
                            String number = (String) value.get(0);
                            String name = (String) value.get(1);
                            writeLog(ResManager.loadKDString("恢复验证", "CheckUpChkReportPlugin_19", "fi-bcm-formplugin", new Object[0]),
                                    String.format(ResManager.loadKDString("%1$s %2$s，恢复验证成功", "CheckUpChkReportPlugin_20", "fi-bcm-formplugin", new Object[0]), number, name));
                        }
                    } catch (Exception e) {
                        logger.error(e);
                    }
                    refreshBillList(new QFilter("model", "=", getModelId()));
                }
                break;
            case "bar_export":
                // exportChkReport throws on any failure, so the success log lines are written only
                // after an export that did not throw.
                exportChkReport(billList);
                try {
                    map = getlogMessageMap();
                    Iterator<Map.Entry<String, ArrayList<Object>>> iterator = map.entrySet().iterator();
                    while (iterator.hasNext()) {
                        ArrayList<Object> value = iterator.next().getValue();
                        String number = (String) value.get(0);
                        String name = (String) value.get(1);
                        writeLog(ResManager.loadKDString("导出", "CheckUpChkReportPlugin_21", "fi-bcm-formplugin", new Object[0]),
                                String.format(ResManager.loadKDString("%1$s %2$s，导出成功。", "CheckUpChkReportPlugin_22", "fi-bcm-formplugin", new Object[0]), number, name));
                    }
                } catch (Exception e) {
                    logger.error(e);
                }
                break;
            case "btn_showname":
            case "btn_shownumber":
            case "btn_showmix":
                show(key);
                break;
            default:
                break;
        }
    }

    /**
     * Validates the workflow state before force pass or recover. A context is built from the
     * page's model, scenario, year and period together with the selected entity node. The EC
     * currency is worked out once for that context. The reports are then scanned, and each kind of
     * flow check is run at most once.
     */
    private void checkFlowStatus(final DynamicObject[] reports) {
        List<String> pageDims = Lists.newArrayList("model", "scenario", "year", "period");
        Map<String, String> idMap = getCurrentFilterParam(pageDims, "id");
        Map<String, String> numberMap = getCurrentFilterParam(pageDims, NUMBER);

        // Without all page dimensions the method only shows a tip and returns. No flow check runs,
        // and the caller goes on.
        if (idMap == null) {
            getView().showTipNotification(ResManager.loadKDString("请先选择维度成员。", "CheckUpChkReportPlugin_31", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        ICalContext context = new CalContext();
        String orgId = getPageCache().get("entityselectedNodeId");
        context.setProperty("orgId", LongUtil.toLong(orgId));
        context.setProperty("year", numberMap.get("year"));
        context.setProperty("period", numberMap.get("period"));
        context.setProperty("modelId", getModelId());
        context.setProperty("scenarioId", LongUtil.toLong(idMap.get("scenario")));
        context.setProperty("yearId", LongUtil.toLong(idMap.get("year")));
        context.setProperty("periodId", LongUtil.toLong(idMap.get("period")));
        String ecCurrency = ChkCheckServiceHelper.getEcCurrency(context, getModelId());
        boolean checkParentPc = false, checkEc = false, checkPc = false;
        // Rows in the EC currency trigger the EC check. Rows in any other currency trigger the
        // parent check when they have a parent org, and the plain PC check when they do not. The
        // first parent org met is stored in the shared context, so it is also present during the
        // plain PC check when both apply.
        for (DynamicObject report : reports) {
            if (report == null) {
                throw new KDBizException(ResManager.loadKDString("勾稽报告已经刷新，请刷新列表后重试。", "CheckUpChkReportPlugin_38", "fi-bcm-formplugin", new Object[0]));
            }
            String currency = report.getString("currency.number");
            if (!checkEc && org.apache.commons.lang.StringUtils.equals(ecCurrency, currency)) {
                checkEc = true;
            }
            if (!org.apache.commons.lang.StringUtils.equals(ecCurrency, currency)){
                if (!checkParentPc && report.getLong("orgparent.id") != 0){
                    context.setProperty("orgparent", report.getLong("orgparent.id"));
                    checkParentPc = true;
                }
                if (!checkPc && report.getLong("orgparent.id") == 0){
                    checkPc = true;
                }
            }
        }
        if (checkEc){
            ChkCheckServiceHelper.checkEcFlowStatus(context);
        }
        if (checkPc){
            ChkCheckServiceHelper.checkPcFlowStatus(context);
        }
        if (checkParentPc){
            ChkCheckServiceHelper.checkPcFlowStatus(context);
        }
    }


    /**
     * bar_recheck is the only item treated as a full re-check; bar_check is not.
     */
    private boolean isAllRecheck(ItemClickEvent evt) {
        return "bar_recheck".equals(evt.getItemKey());
    }

    /**
     * Stores the chosen display mode and shows exactly one of the three mode indicator buttons. It
     * then reloads the list so packageData formats every cell again.
     */
    private void show(String key) {
        if ("btn_showname".equals(key)) {
            getPageCache().put(SHOWTYPE, NAME);
            this.getView().setVisible(true, new String[]{"btn_show"});
            this.getView().setVisible(false, new String[]{"btn_show1"});
            this.getView().setVisible(false, new String[]{"btn_show2"});
        } else if ("btn_shownumber".equals(key)) {
            getPageCache().put(SHOWTYPE, NUMBER);
            this.getView().setVisible(true, new String[]{"btn_show1"});
            this.getView().setVisible(false, new String[]{"btn_show"});
            this.getView().setVisible(false, new String[]{"btn_show2"});
        } else if ("btn_showmix".equals(key)) {
            getPageCache().put(SHOWTYPE, MIX);
            this.getView().setVisible(true, new String[]{"btn_show2"});
            this.getView().setVisible(false, new String[]{"btn_show"});
            this.getView().setVisible(false, new String[]{"btn_show1"});

        }

        refreshBillList(new QFilter("model", "=", getModelId()));
    }

    /**
     * Exports the selected rows through the first import/export template bound to bcm_chkreport
     * whose type is IMPT or empty. Before export, chineseformula is overwritten with the variant
     * for the current display mode. mapdim always takes the name variant, fixdimtxt, whatever the
     * mode. Nothing is exported when no row is selected.
     */
    private void exportChkReport(BillList billList) {
        try {
            ListSelectedRowCollection ls = billList.getSelectedRows();
            if (ls.size() == 0) {
                getView().showTipNotification(ResManager.loadKDString("请先选择数据。", "CheckUpChkReportPlugin_23", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            Set<Object> set = new HashSet<>();
            for (ListSelectedRow row : ls) {
                set.add(row.getPrimaryKeyValue());
            }
            String entityNameImp = "bcm_chkreport";
            QFilter[] filters = {
                    new QFilter("bizobject.number", "=", entityNameImp),
                    new QFilter("templatetype", "=", "IMPT").or(new QFilter("templatetype", "is null", null))
            };
            // At most two template keys are fetched and only the first is used. If there are none,
            // get(0) fails inside the inner try and surfaces as the "check the export template"
            // error.
            List<Object> pkIds = QueryServiceHelper.queryPrimaryKeys(
                    "export", "bos_importtemplate", filters, "", 2);
            try {
                FormView formView = (FormView) getView();
                String routeAppId = formView.getFormShowParameter().getServiceAppId();
                DynamicObject[] dys = BusinessDataServiceHelper.loadFromCache(entityNameImp, new QFilter("id", "in", set).toArray()).values().toArray(new DynamicObject[0]);
                for (DynamicObject dynamic : dys) {
                    if (id2ShortNum == null || id2ShortNum.isEmpty()) {
                        id2ShortNum = ChkCheckServiceHelper.getId2ShortNum(getModelId());
                    }
                    if (memCache == null) {
                        memCache = new MemberMsgCache(getModelId());
                    }
                    String showType = getPageCache().get(SHOWTYPE);
                    DynamicObject chksetting = queryChkSetting(dynamic.getLong("chkformula.id"));
                    if (NAME.equals(showType)) {
                        dynamic.set("chineseformula", chksetting.get("chineseformula"));
                    } else if (NUMBER.equals(showType)) {
                        dynamic.set("chineseformula", chksetting.get("vformula"));
                    } else if (MIX.equals(showType)) {
                        dynamic.set("chineseformula", chksetting.get("mformula"));

                    }
                    dynamic.set("mapdim", chksetting.get("fixdimtxt"));


                }
                // A non-empty download address is handed to the client as a download action. An
                // empty one produces no client action.
                String url = ExportUtil.export(dys, pkIds.get(0), routeAppId, entityNameImp, ResManager.loadKDString("勾稽校验报告导出.xlsx", "CheckUpChkReportPlugin_24", "fi-bcm-formplugin", new Object[0]));
                if (StringUtils.isNotEmpty(url)) {
                    getClientViewProxy().addAction("download", url);
                }
            } catch (Exception e) {
                throw new KDBizException(e, new ErrorCode("", ResManager.loadKDString("请检查导出模板是否存在！", "CheckUpChkReportPlugin_25", "fi-bcm-formplugin", new Object[0])), new Object[0]);
            }
        } catch (Exception e) {
            HashMap<String, ArrayList<Object>> map = null;
            try {
                map = getlogMessageMap();
                Iterator<Map.Entry<String, ArrayList<Object>>> iterator = map.entrySet().iterator();
                while (iterator.hasNext()) {
                    ArrayList<Object> value = iterator.next().getValue();
                    String number = (String) value.get(0);
                    String name = (String) value.get(1);
                    writeLog(ResManager.loadKDString("导出", "CheckUpChkReportPlugin_21", "fi-bcm-formplugin", new Object[0]),
                            String.format(ResManager.loadKDString("%1$s %2$s，导出失败。", "CheckUpChkReportPlugin_26", "fi-bcm-formplugin", new Object[0]), number, name));
                }


            } catch (Exception e2) {
                logger.error(e2);
            }
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * Loads the selected rows by primary key and maps each key, as a string, to a two-element
     * list: formula number at index 0 and formula name at index 1. Every logging loop in this
     * class reads those two positions. An empty selection yields an empty map, and then no log
     * lines are written.
     */
    private HashMap<String, ArrayList<Object>> getlogMessageMap() {
        ArrayList selectIdList = new ArrayList();
        BillList billlistap = getView().getControl("billlistap");
        ListSelectedRowCollection cos = billlistap.getSelectedRows();
        for (ListSelectedRow listSelectedRow : cos) {
            selectIdList.add(listSelectedRow.getPrimaryKeyValue());
        }
        DynamicObject[] load = BusinessDataServiceHelper.load(selectIdList.toArray(), billlistap.getEntityType());
        HashMap<String, ArrayList<Object>> map = new HashMap<>();
        for (DynamicObject dynamicObject : load) {
            ArrayList<Object> list = new ArrayList<>();
            list.add(dynamicObject.getString("chkformula.number"));
            list.add(dynamicObject.getString("chkformula.name"));
            map.put(dynamicObject.getPkValue().toString(), list);
        }
        return map;
    }

    private void pass(List<Object> ids, String note) {
        // The filter reloads only ids that are still UNPASS. A row whose state changed after it
        // was selected is skipped, and the success message says the same thing.
        DynamicObject[] objs = BusinessDataServiceHelper.load("bcm_chkreport",
                "id,org,process,chkformula,chkresulttype,forcedpasser,forcedpasstime,note",
                new QFilter[]{
                        new QFilter("id", "in", ids),
                        new QFilter("chkresulttype", "=", String.valueOf(ChkResultTypeEnum.UNPASS.getIndex()))
                });

        // Each row records the forced-pass state together with the current user, the current time
        // and the dialog's note, which replaces any earlier note.
        for (DynamicObject obj : objs) {
            obj.set("chkresulttype", ChkResultTypeEnum.FORCEPASS.getIndex());
            obj.set("forcedpasser", RequestContext.get().getUserId());
            obj.set("forcedpasstime", TimeServiceHelper.now());
            obj.set("note", note);
        }
        // The save and the status update share one transaction. On failure the transaction is
        // marked for rollback and the error is raised to the user.
        try (TXHandle tx = TX.required("bcm_chkreport_forcepass")) {
            try {
                SaveServiceHelper.save(objs);
                // Type 0 tells dealStsAfterForcepassOrRecover to lift template status from UNPASS
                // to PASS where no unpassed report is left. It runs after the save, so its query
                // already sees these rows as passed.
                dealStsAfterForcepassOrRecover(objs, 0);
                getView().showSuccessNotification(ResManager.loadKDString("强制通过成功,此操作仅对状态为“不通过”的报告生效。", "CheckUpChkReportPlugin_28", "fi-bcm-formplugin", new Object[0]));
            } catch (Exception e) {
                logger.error("勾稽强制通过失败：", e);
                tx.markRollback();
                throw new KDBizException(e.getMessage());
            }
        }
    }

    /**
     * Reverses a force pass for the selected rows that are still FORCEPASS. A row goes back to
     * PASS when its formula's effect type is NoteAndReport and it has a note. Any other row goes
     * back to UNPASS. For example, a NoteAndReport row with the note "ok" becomes PASS, while the
     * same row with an empty note becomes UNPASS.
     */
    private void recover() {
        BillList list = getControl("billlistap");
        if (list.getSelectedRows().size() < 1) {
            getView().showTipNotification(ResManager.loadKDString("请先选择操作数据行。", "CheckUpChkReportPlugin_27", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        List<Object> ids = new ArrayList<>();
        list.getSelectedRows().forEach(e2 -> ids.add(e2.getPrimaryKeyValue()));

        DynamicObject[] objs = BusinessDataServiceHelper.load("bcm_chkreport",
                "id,org,process,chkformula,chkresulttype,note,chkformula.chkeffecttype,currency,orgparent",
                new QFilter[]{
                        new QFilter("id", "in", ids),
                        new QFilter("chkresulttype", "=", String.valueOf(ChkResultTypeEnum.FORCEPASS.getIndex()))
                });
        // The flow check runs on the rows loaded here, so only rows still forced-passed take part.
        checkFlowStatus(objs);
        for (DynamicObject obj : objs) {
            if (CHKCheckEffectEnum.NoteAndReport.getIndex().equals(obj.get("chkformula.chkeffecttype")) && StringUtils.isNotEmpty(obj.getString("note"))) {
                obj.set("chkresulttype", ChkResultTypeEnum.PASS.getIndex());
            } else {
                obj.set("chkresulttype", ChkResultTypeEnum.UNPASS.getIndex());
            }
        }
        // Same transaction rule as pass: the save and the status update commit or roll back
        // together, and a failure is raised to the user.
        try (TXHandle tx = TX.required("bcm_chkreport_recover")) {
            try {
                SaveServiceHelper.save(objs);
                // Type 1 makes the status pass go the other way: templates that now have an UNPASS
                // report again are set back from PASS to UNPASS.
                dealStsAfterForcepassOrRecover(objs, 1);
                getView().showSuccessNotification(ResManager.loadKDString("恢复成功。", "CheckUpChkReportPlugin_29", "fi-bcm-formplugin", new Object[0]));
            } catch (Exception e) {
                logger.error("勾稽报告恢复验证失败：", e);
                tx.markRollback();
                throw new KDBizException(e.getMessage());
            }
        }
    }

    /**
     * Allows the action when the user has member rights on any ancestor of the selected entity
     * node, or when that node has no ancestor. With no node selected, or when no ancestor is
     * permitted, the method shows a tip and returns false.
     */
    private boolean checkForcePerm() {
        String selectnode = getPageCache().get("entityselectedNodeId");
        if (selectnode != null) {
            DynamicObject org = BusinessDataServiceHelper.loadSingle(selectnode, "bcm_entitymembertree", "longnumber");
            String ln = org.getString("longnumber");
            // Ancestor long numbers are built from the "!" separated path. For example, A!B!C
            // gives A, A!B and A!B!C, and removing the node's own long number leaves A and A!B.
            String[] nums = ln.split("!");
            StringBuilder sb = new StringBuilder();
            List<String> parentLongNumbers = new ArrayList<>(nums.length);
            for (String num : nums) {
                sb.append(num);
                parentLongNumbers.add(sb.toString());
                sb.append("!");
            }
            parentLongNumbers.remove(ln);
            if (parentLongNumbers.size() <= 0) {
                return true;
            }
            Map<Object, DynamicObject> parents = BusinessDataServiceHelper.loadFromCache("bcm_entitymembertree", "id",
                    new QFilter[]{
                            new QFilter("model", "=", getModelId()),
                            new QFilter("longnumber", "in", parentLongNumbers),
                    });

            for (Object id : parents.keySet()) {
                if (isOrgMemberHavePerm(id.toString())) {
                    return true;
                }
            }
        }
        getView().showTipNotification(ResManager.loadKDString("需要有上级组织成员权限才可操作。", "CheckUpChkReportPlugin_30", "fi-bcm-formplugin", new Object[0]), 1500);
        return false;
    }

    /**
     * Brings bcm_status check flags in line after force pass (optType 0) or recover (optType 1).
     * Reports still UNPASS in the same model, scenario, year, period and entities are grouped by
     * "org|template|process". They are drawn from the page's scheme or scheme 0 and have an
     * enabled formula. Each changed report is then walked template by template against the status
     * rows of the page's scheme.
     */
    private void dealStsAfterForcepassOrRecover(DynamicObject[] reports, int optType) {
        long senceId = ((DynamicObject) getModel().getValue("scenario")).getLong("id");
        long yearId = ((DynamicObject) getModel().getValue("year")).getLong("id");
        long periodId = ((DynamicObject) getModel().getValue("period")).getLong("id");
        long cslschemeId = ((DynamicObject) getModel().getValue("cslscheme")).getLong("id");

        List<Long> orgs = Arrays.stream(reports).map(r -> r.getLong("org.id")).collect(Collectors.toList());
        DynamicObjectCollection queryReports = QueryServiceHelper.query("bcm_chkreport",
                "id,chkresulttype,process.id,org.id,chkformula.id,chkformula.multitemplate.fbasedataid.id",
                new QFilter[]{
                        new QFilter("chkresulttype", "=", String.valueOf(ChkResultTypeEnum.UNPASS.getIndex())),
                        new QFilter("model", "=", getModelId()),
                        new QFilter("period", "=", periodId),
                        new QFilter("year", "=", yearId),
                        new QFilter("scenario", "=", senceId),
                        new QFilter("cslscheme", "in", Arrays.asList(cslschemeId, 0L)),
                        new QFilter("org", "in", orgs),
                        new QFilter("chkformula.status", "=", CHKFormulaStatusEnum.enable.getIndex())
                });
        // The grouping key mirrors the one built in the loop, for example 100|200|300 for entity
        // 100, template 200 and process 300. A report row with several templates contributes under
        // each template id returned by the query.
        Map<String, List<DynamicObject>> reportMaps = queryReports.stream().collect(Collectors.groupingBy(rep -> rep.get("org.id") + "|" + rep.get("chkformula.multitemplate.fbasedataid.id") + "|" + rep.get("process.id")));
        DynamicObject[] queryStatus = BusinessDataServiceHelper.load("bcm_status",
                "id,checkedstatus,chkresult,org.id,tmp.id,process.id,modifytime",
                new QFilter[]{
                        new QFilter("model", "=", getModelId()),
                        new QFilter("period", "=", periodId),
                        new QFilter("year", "=", yearId),
                        new QFilter("scenario", "=", senceId),
                        new QFilter("cslscheme", "=", cslschemeId),
                        new QFilter("org", "in", orgs)
                }, null);
        List<DynamicObject> needUpdateSts = new ArrayList<>(10);
        for (DynamicObject rep : reports) {
            String orgid = rep.getString("org.id");
            String bpid = rep.getString("process.id");
            rep.getDynamicObjectCollection("chkformula.multitemplate").forEach(tmp -> {
                String key = orgid + "|" + tmp.get("fbasedataid.id") + "|" + bpid;
                List<DynamicObject> reps = reportMaps.get(key);
                // Force pass: when nothing unpassed remains for the key, a status in UNPASS moves
                // to PASS, in both checkedstatus and chkresult, with a new modify time. Status
                // rows already in PASS, or missing, are left alone.
                if (CollectionUtils.isEmpty(reps) && optType == 0) {
                    DynamicObject status = Arrays.stream(queryStatus).filter(sts -> orgid.equals(sts.getString("org.id"))
                            && tmp.getString("fbasedataid.id").equals(sts.getString("tmp.id"))
                            && bpid.equals(sts.getString("process.id"))).findAny().orElse(null);
                    if (status != null && status.getInt("checkedstatus") == ChkStatusEnum.UNPASS.getStatus()) {
                        status.set("checkedstatus", ChkStatusEnum.PASS.getStatus());
                        status.set("chkresult", ChkStatusEnum.PASS.getStatus());
                        status.set("modifytime", TimeServiceHelper.now());
                        needUpdateSts.add(status);
                    }
                } else if (CollectionUtils.isNotEmpty(reps) && optType == 1) {
                    DynamicObject status = Arrays.stream(queryStatus).filter(sts -> orgid.equals(sts.getString("org.id"))
                            && tmp.getString("fbasedataid.id").equals(sts.getString("tmp.id"))
                            && bpid.equals(sts.getString("process.id"))).findAny().orElse(null);
                    if (status != null && status.getInt("checkedstatus") == ChkStatusEnum.PASS.getStatus()) {
                        status.set("checkedstatus", ChkStatusEnum.UNPASS.getStatus());
                        status.set("chkresult", ChkStatusEnum.UNPASS.getStatus());
                        status.set("modifytime", TimeServiceHelper.now());
                        needUpdateSts.add(status);
                    }
                }
            });
        }
        // All collected status rows are saved in one call, inside the caller's transaction, so
        // they commit or roll back together with the report rows.
        SaveServiceHelper.save(needUpdateSts.toArray(new DynamicObject[0]));
    }

    /**
     * Display mode starts as name. The page is filled in one of three ways: from a serialized
     * merge-control dimension set, from parameters sent by the Excel side, or from the base
     * defaults with the default processes. The name indicator button is the one shown at start.
     */
    @Override
    public void afterCreateNewData(EventObject e) {

        getPageCache().put(SHOWTYPE, NAME);
        String mergedim = (String) getFormCustomParam("mergedim");
        String sourceFrom = (String) getFormCustomParam("sourceFrom");
        if (mergedim != null) {
            initFromMergeControl(mergedim);
        } else if ("excel".equals(sourceFrom)) {
            initFromExcel();
        } else {
            super.afterCreateNewData(e);
            setDefaultProcess();

        }
        this.getView().setVisible(true, new String[]{"btn_show"});
        this.getView().setVisible(false, new String[]{"btn_show1"});
        this.getView().setVisible(false, new String[]{"btn_show2"});
        if (getFormCustomParam("KEY_MODEL_ID") != null) {
            getPageCache().put("KEY_MODEL_ID", getFormCustomParam("KEY_MODEL_ID").toString());
        }


    }

    /**
     * Copies model, scheme, scenario, year and period from the custom parameters inside a
     * beginInit/endInit pair. It also records the org parameter as the selected entity node, and
     * then sets the default processes and builds the left tree.
     */
    private void initFromExcel() {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        getModel().beginInit();
        getModel().setValue("model", customParams.get("model"));
        getModel().setValue("cslscheme", customParams.get("cslscheme"));
        getModel().setValue("scenario", customParams.get("scenario"));
        getModel().setValue("year", customParams.get("year"));
        getModel().setValue("period", customParams.get("period"));
        getModel().endInit();
        getPageCache().put("entityselectedNodeId", String.valueOf(customParams.get("org")));
        setDefaultProcess();
        initLeftTree();
    }

    /**
     * Limits the process picker to the members that DimMemberQueryUtil.findDimAllSonMembs returns
     * for CCTotal and CT in the process tree of this model.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        super.beforeF7Select(evt);
        if (evt.getSource() instanceof MulBasedataEdit) { // 业务流程过滤CC合计，CT
            if ("process".equals(((MulBasedataEdit) (evt.getSource())).getKey())) {
                evt.setCustomQFilters(Collections.singletonList(
                        new QFilter("id", "in", DimMemberQueryUtil.findDimAllSonMembs(getModelId(),
                                "bcm_processmembertree", Arrays.asList("CCTotal", "CT")))
                ));
            }


        }

    }

    /**
     * The mergedim parameter is a serialized map from dimension key to a pair whose p1 is the
     * member id. The scheme is taken from the entity member's own cslscheme.id property. The
     * process comes from the processId parameter. The entity id becomes the selected node before
     * the left tree is built.
     */
    private void initFromMergeControl(String mergedim) {
        FormShowParameter params = getView().getFormShowParameter();
        Map<String, Pair<Long, String>> dim = (Map<String, Pair<Long, String>>) deSerializedBytes(mergedim);


        Pair<Long, String> org = dim.get("org");
        getModel().beginInit();
        getModel().setValue("model", dim.get("model").p1);
        getModel().setValue("cslscheme", MemberReader.findEntityMemberById(getCurModelNumber(), org.p1).getProperty("cslscheme.id"));
        getModel().setValue("scenario", dim.get("scenario").p1);
        getModel().setValue("year", dim.get("year").p1);
        getModel().setValue("period", dim.get("period").p1);
        getModel().setValue("process", new Object[]{params.getCustomParam("processId")});
        getModel().endInit();
        getPageCache().put("entityselectedNodeId", org.p1.toString());
        initLeftTree();
    }

    /**
     * Switching the organisation range in combofield reloads the list with the model filter.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        if ("model".equals(key)) {
        }
        if ("combofield".equals(key)) {
            refreshBillList(new QFilter("model", "=", getModelId()));
        }
    }

    /**
     * Returns an empty string when no year is selected.
     */
    @Override
    public String getFyNum() {
        DynamicObject yearDyn = (DynamicObject) getModel().getValue("year");
        String fyNum = "";
        if (yearDyn != null) {
            fyNum = yearDyn.getString(NUMBER);
        }
        return fyNum;
    }

    /**
     * Returns 0 when no period is selected.
     */
    @Override
    public long getPeriodId() {
        DynamicObject periodDyn = (DynamicObject) getModel().getValue("period");
        long id = 0L;
        if (periodDyn != null) {
            id = periodDyn.getLong("id");
        }
        return id;
    }

    /**
     * True only when scenario, year, period and process all have a value. Once one is missing the
     * result stays false.
     */
    @Override
    boolean isRefreshBilllist() {
        boolean flag = true;
        for (String dim : this.getDimKeys()) {
            flag = flag && getModel().getValue(dim) != null;

        }
        return flag;

    }

    /**
     * Sorts by organisation name and then by result type descending, so rows in a higher
     * result-type index come first within an organisation.
     */
    @Override
    void billistOrderBy(BillList billList) {
        FilterParameter filterParameter = billList.getFilterParameter();
        filterParameter.setOrderBy("org.name asc,chkresulttype desc");
    }

    /**
     * When any of scenario, year, period or process is unset, a condition that matches no row is
     * returned. Otherwise the filter uses those three dimensions, plus the chosen processes when
     * the collection is not empty.
     */
    @Override
    public QFilter getUserSelectF7Filter() {
        if (!isFilterNull()) {

            long senceId = ((DynamicObject) getModel().getValue("scenario")).getLong("id");
            long yearId = ((DynamicObject) getModel().getValue("year")).getLong("id");
            long periodId = ((DynamicObject) getModel().getValue("period")).getLong("id");
            DynamicObjectCollection proDOC = (DynamicObjectCollection) getModel().getValue(process);
            QFilter filter = new QFilter("scenario", "=", senceId);
            filter.and(new QFilter("year", "=", yearId));
            filter.and(new QFilter("period", "=", periodId));
            if (!proDOC.isEmpty()) {
                filter.and(new QFilter("process", "in", proDOC.stream()
                        .map(dyn -> dyn.getDynamicObject("fbasedataid").getPkValue())
                        .collect(Collectors.toList())));
            }
            return filter;
        }
        return new QFilter("1", "=", 0);
    }

    /**
     * The storage org is the member that has the same number as the selected node in the current
     * model. It is looked up by number after the selected id has been resolved to a node. The
     * filter then matches bcm_status rows of the selected model, year, period, scenario and that
     * org.
     */
    private QFilter getBcmStatusFilter(String originalOrgId) {
        long senceId = ((DynamicObject) getModel().getValue("scenario")).getLong("id");
        long yearId = ((DynamicObject) getModel().getValue("year")).getLong("id");
        long periodId = ((DynamicObject) getModel().getValue("period")).getLong("id");
        long storageOrgId = MemberReader.findEntityMemberByNum(getCurModelNumber(), MemberReader.findEntityMemberById(getCurModelNumber(), Long.parseLong(originalOrgId)).getNumber() ).getId();
        QFilter filter = new QFilter("model", "=", getModelId());
        filter.and(new QFilter("year", "=", yearId));
        filter.and(new QFilter("period", "=", periodId));
        filter.and(new QFilter("scenario", "=", senceId));
        filter.and(new QFilter("org", "=", storageOrgId));
        return filter;
    }

    /**
     * process is read as one value, so an empty collection does not count as null here.
     */
    private boolean isFilterNull() {
        if (getModel().getValue("scenario") == null || getModel().getValue("year") == null
                || getModel().getValue("period") == null || getModel().getValue(process) == null) {
            return true;
        }
        return false;
    }

    /**
     * 根据校验结果和勾稽公式生效方式定义
     */
    public QFilter getCHKReportFilter() {
        // 当前校验结果
        String chkresult = (String) getModel().getValue("chkresult");
        // 当前勾稽公式效果
        String chkeffect = (String) getModel().getValue("chkeffect");
        // 校验结果类型
        QFilter filter = new QFilter("chkresulttype", "=", chkresult);
        // 勾稽类型
        filter.and(new QFilter("chkformula.chkeffecttype", "=", chkeffect));
        // The check-result value and the formula effect value are read from the model as they
        // stand, and both are applied as equality conditions on the report.
        return filter;
    }

    /**
     * process is part of the dimension set that must be filled before the list refreshes, but it
     * is left out of getUserSelectDimKeys.
     */
    @Override
    public List<String> getDimKeys() {
        return Lists.newArrayList("scenario", "year", "period", "process");
    }

    @Override
    public List<String> getUserSelectDimKeys() {
        return Lists.newArrayList("scenario", "year", "period");
    }

    /**
     * Selects the EIRpt, ERAdj and ERpt process members of the current model, looked up by number.
     * The values are set inside an init bracket.
     */
    @Override
    public void setDefaultProcess() {
        Long eirptId = MemberReader.findProcessMemberByNum(getCurModelNumber(), "EIRpt").getId();
        Long eradjId = MemberReader.findProcessMemberByNum(getCurModelNumber(), "ERAdj").getId();
        Long erptId = MemberReader.findProcessMemberByNum(getCurModelNumber(), "ERpt").getId();
        getModel().beginInit();
        getModel().setValue("process", new Long[]{eirptId, eradjId, erptId});
        getModel().endInit();
    }

    /**
     * An always-true condition, so this page adds no special template restriction of its own.
     */
    @Override
    public QFilter getTmpSpecialHandleQfilter() {
        return new QFilter("1", "=", 1);
    }

    @Override
    public QFilter getQFilter() {
        // When a template node other than root is selected, only the last segment of its "!" path
        // is matched against the formula's templates. For example, G1!T5 filters on T5.
        QFilter filter = super.getQFilter();
        setNoneTempalteFilter(filter);
        String templateNumber = getPageCache().get("templateselectedNodeNumber");
        if (StringUtils.isNotEmpty(templateNumber) && !"root".equals(templateNumber)) {
            String[] split = templateNumber.split(String.valueOf('!'));
            String tmpNumber = split[split.length - 1];
            filter.and(new QFilter("chkformula.multitemplate.fbasedataid.number", "in", tmpNumber));
        }
        // The merge-control restriction by formula and process applies only on the first build
        // after the page opens. The page-cache flag turns it off for every later refresh, so the
        // user then sees the full list.
        if (getFormCustomParam("mergedim") != null && getPageCache().get("fromMergeControlExecuted") == null) {
            Long chkSettingId = (Long) getFormCustomParam("chksettingid");
            if (chkSettingId != null) {
                filter.and(new QFilter("chkformula", "=", chkSettingId));
            }
            Long processId = (Long) getFormCustomParam("processId");
            if (processId != null) {
                filter.and(new QFilter("process", "=", processId));
            }
            getPageCache().put("fromMergeControlExecuted", "true");

        }
        // Rows tied to the selected scheme and rows with scheme 0 are both included.
        if (getModel().getValue("cslscheme") != null) {
            filter.and(new QFilter("cslscheme", "in", Arrays.asList(((DynamicObject) getModel().getValue("cslscheme")).getLong("id"), 0L)));
        }
        return filter;
    }

    /**
     * Maps each requested dimension to the given property of its selected value, for example
     * {year: FY2023} when property is number. It returns null as soon as a dimension is unset.
     * process is only checked for being empty and is never put into the map.
     */
    protected Map<String, String> getCurrentFilterParam(List<String> dims, String property) {
        Map<String, String> map = new HashMap<>();
        for (String key : dims) {
            if (process.equals(key)) {
                DynamicObjectCollection doc = (DynamicObjectCollection) getModel().getValue(key);
                if (doc.isEmpty()) return null;
            } else {
                DynamicObject dynamicObject = (DynamicObject) getModel().getValue(key);
                if (dynamicObject == null) return null;
                map.put(key, dynamicObject.getString(property));
            }
        }
        return map;
    }

    /**
     * 手工勾稽检查
     */
    private boolean checkUpCheck(ItemClickEvent evt) {
        // Starts a check for the selected report rows. It needs all page dimensions, at least one
        // selected row, a selected entity that is not the root of its tree, and the organisation
        // range set to the current organisation. The context carries the selected report ids, the
        // originally selected entity id and the source type.
        List<String> pageDims = Lists.newArrayList("model", "scenario", "year", "period");
        Map<String, String> map = getCurrentFilterParam(pageDims, NUMBER);
        if (map == null) {
            getView().showTipNotification(ResManager.loadKDString("请先选择维度成员。", "CheckUpChkReportPlugin_31", "fi-bcm-formplugin", new Object[0]));
            return false;
        }
        BillList list = getControl("billlistap");
        if (list.getSelectedRows().size() < 1) {
            getView().showTipNotification(ResManager.loadKDString("请先选择操作数据行。", "CheckUpChkReportPlugin_27", "fi-bcm-formplugin", new Object[0]));
            return false;
        }
        Object[] ids = list.getSelectedRows().getPrimaryKeyValues();
        //勾稽检查时不可选中组织根节点
        String orgId = getPageCache().get("entityselectedNodeId");
        IDNumberTreeNode entityMemberById = MemberReader.findEntityMemberById(getCurModelNumber(), Long.parseLong(orgId));
        if (entityMemberById.getParent() == null) {
            getView().showTipNotification(ResManager.loadKDString("不允许在组织的根节点上执行勾稽检查。", "CheckUpChkReportPlugin_36", "fi-bcm-formplugin", new Object[0]));
            return false;
        }
        // Any range other than me is rejected, and the tip names the chosen range using the combo
        // item's caption.
        if (!isCurrentOrg()) {
            String orgType = ((ComboProp) ((ComboEdit) getControl("combofield")).getProperty()).getItemByName(String.valueOf(getValue("combofield")));
            getView().showTipNotification(String.format(ResManager.loadKDString("只允许在当前组织下执行勾稽检查。目前选择的是:%s", "CheckUpChkReportPlugin_37", "fi-bcm-formplugin", new Object[0]), orgType));
            return false;
        }
        String orgNumber = entityMemberById.getNumber();
        ICalContext ctx = new CalContext(map.get("model"), orgNumber, map.get("year"), map.get("period"), map.get("scenario"), null);
        ctx.setProperty("reportIds", ids);
        ctx.setProperty("originalOrgId", Long.parseLong(orgId));
        // The source type is set to CHECK_REPORT and then overwritten with RECHECK_REPORT for the
        // re-check item.
        ctx.setProperty("chksourcetype", ChkSourceEnum.CHECK_REPORT);
        if (isAllRecheck(evt)) {
            ctx.setProperty("chksourcetype", ChkSourceEnum.RECHECK_REPORT);
        }
        ChkCheckServiceHelper.check(ctx);
        return true;
    }

    /**
     * 是否在当前组织执行的勾稽检查
     */
    private boolean isCurrentOrg() {
        // Compares the combofield value with the item value me.
        return "me".equals(this.getValue("combofield"));
    }

    /**
     * Rebuilds the list filter from a search click. It starts from the selected model, then adds
     * each quick and common filter. processfilter is rewritten to process.number with the same
     * compare operator and the value as a string. The selection is cleared before the new filter
     * loads. Without a selected model nothing happens.
     */
    private void doRefreshBillList(SearchClickEvent evt) {
        FilterParameter filterParameter = evt.getFilterParameter();
        List<QFilter> fastQFilters = evt.getFastQFilters();
        List<QFilter> commonFilters = filterParameter.getQFilters();
        DynamicObject modelDy = (DynamicObject) this.getModel().getValue("model");
        if (modelDy != null) {
            QFilter qFilter = new QFilter("model", "=", modelDy.getLong("id"));
            if (fastQFilters != null && fastQFilters.size() > 0) {
                for (QFilter fastFilter : fastQFilters) {
                    if (fastFilter.getProperty().equals("processfilter")) {
                        qFilter.and("process.number", fastFilter.getCP(), fastFilter.getValue().toString());
                        continue;
                    }
                    qFilter.and(fastFilter);
                }
            }
            if (commonFilters != null && commonFilters.size() > 0) {
                for (QFilter commonFilter : commonFilters) {
                    if (commonFilter.getProperty().equals("processfilter")) {
                        qFilter.and("process.number", commonFilter.getCP(), commonFilter.getValue().toString());
                        continue;
                    }
                    qFilter.and(commonFilter);
                }
            }
            BillList billList = (BillList) getView().getControl("billlistap");
            billList.clearSelection();
            billList.setFilter(qFilter);
            billList.refresh();
        }
    }

    /**
     * 返回当前组织的流程是否已提交
     */
    private boolean checkMCStatus() {
        // Reads the selected model, scenario, year and period ids from the F7 fields and the
        // entity node from the page cache, and returns whether the flow in the resulting McStatus
        // is submitted.
        String modelId = UserSelectUtil.getF7SelectId(getView(), "model");
        String scenarioId = UserSelectUtil.getF7SelectId(getView(), "scenario");
        String yearId = UserSelectUtil.getF7SelectId(getView(), "year");
        String periodId = UserSelectUtil.getF7SelectId(getView(), "period");
        String orgId = getPageCache().get("entityselectedNodeId");
        McStatus mcStatus = McStatus.getMcStatus(modelId, orgId, scenarioId, yearId, periodId);
        return mcStatus.getFlow().isSubmit();
    }
}
