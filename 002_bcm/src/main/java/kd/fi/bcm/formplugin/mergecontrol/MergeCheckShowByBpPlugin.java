/*
 * Fills an entry grid with check formula results for one merge context, limited to the process
 * columns of one business process type. A click on a result cell sends the chosen formula and
 * process back to the calling form. Opening the form runs afterCreateNewData, which reads the
 * caller's custom parameters, shows the column group for bpType, queries check reports and writes
 * one row per check formula. setRowsData stores the merge dimensions, currency id and
 * process-number map in the page cache. hyperLinkClick reads those entries back, so it relies on
 * setRowsData having got that far.
 */
package kd.fi.bcm.formplugin.mergecontrol;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.serviceHelper.OrgCurrencyServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Recorder;
import kd.fi.bcm.common.enums.chkcheck.CHKFormulaStatusEnum;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.checkupchk.util.DimMemberQueryUtil;

import org.apache.commons.compress.utils.Sets;

/**
 * description: 按BP维度展示校验报告
 */
public class MergeCheckShowByBpPlugin extends AbstractBaseListPlugin implements HyperLinkClickListener {
    /**
     * Key of the entry grid whose rows and columns this plugin fills; it is also the control that
     * raises hyperlink clicks.
     */
    private static final String entryentity = "entryentity";
    //可展示校验结果的工序列
    private static final List<String> columns = Arrays.asList("eirpt", "eradj", "erpt", "irpt", "radj", "rpt", "adj", "arpt", "cadj", "prpt", "eje", "cc", "ccadj", "cctotal");

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid entryGrid = this.getControl(entryentity);
        // Registering here is what lets hyperLinkClick receive clicks on the grid's link cells.
        entryGrid.addHyperClickListener(this);

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Rows are built once, when the form's data is first created, from the parameters passed
        // by the opener.
        setData();
    }

    /**
     * 设置显示的数据
     */
    private void setData() {
        Map<String, Object> param = this.getView().getFormShowParameter().getCustomParams();
        //标题
        Label title = this.getControl("title");
        // The caller must supply title, bpType and mergedim; if one is missing, toString throws.
        title.setText(param.get("title").toString());
        //需要显示的列
        setColVisible(param.get("bpType").toString());
        //行数据
        setRowsData(param);
    }

    /**
     * 需要显示的列
     */
    private void setColVisible(String bpType) {
        IFormView view = this.getView();
        // Each call shows one column group only when bpType names it and hides it otherwise. For
        // example, bpType "rpt" shows irpt, radj and rpt and hides the other five groups. An
        // unrecognised bpType hides every group.
        view.setVisible(bpType.equals("erpt"), getCol("erpt"));
        view.setVisible(bpType.equals("rpt"), getCol("rpt"));
        view.setVisible(bpType.equals("arpt"), getCol("arpt"));
        view.setVisible(bpType.equals("prpt"), getCol("prpt"));
        view.setVisible(bpType.equals("eje"), getCol("eje"));
        view.setVisible(bpType.equals("cctotal"), getCol("cctotal"));
    }

    /**
     * Maps a business process type to the grid columns of its group; every key returned is also in
     * columns. Any other type yields null, which makes requireNonNull in setRowsData throw once
     * reports are found.
     */
    private String[] getCol(String bpType) {
        switch (bpType) {
            case "erpt":
                return new String[]{"eirpt", "eradj", "erpt"};
            case "rpt":
                return new String[]{"irpt", "radj", "rpt"};
            case "arpt":
                return new String[]{"adj", "arpt"};
            case "prpt":
                return new String[]{"cadj", "prpt"};
            case "eje":
                return new String[]{"eje"};
            case "cctotal":
                return new String[]{"cc", "ccadj", "cctotal"};
            default:
                return null;
        }
    }

    /**
     * 行数据
     */
    private void setRowsData(Map<String, Object> param) {
        // mergedim arrives as a serialized map from dimension name to a pair of id (p1) and string
        // (p2); model, scenario, year, period and org are all read from it.
        Map<String, Pair<Long, String>> mergedim = (Map<String, Pair<Long, String>>) deSerializedBytes(param.get("mergedim").toString());
        Pair<Long, String> model = mergedim.get("model");
        Map<String, Long> pbNumber2Id = new HashMap<>(16);
        // Collects the process members below CCTotal and CT and maps their ids by lowercased
        // number, so a grid column key such as "erpt" can later be turned into a process id.
        Set<Object> dimAllSonMembs = DimMemberQueryUtil.findDimAllSonMembs(model.p1, "bcm_processmembertree", Arrays.asList("CCTotal", "CT"));
        BusinessDataServiceHelper.loadFromCache("bcm_processmembertree", "id, number", new QFBuilder("id", "in", dimAllSonMembs).toArray()).values().forEach(bp ->
                pbNumber2Id.put(bp.getString("number").toLowerCase(Locale.ENGLISH), bp.getLong("id")));
        String bpType = param.get("bpType").toString();
        Pair<Long, String> scenario = mergedim.get("scenario");
        Pair<Long, String> year = mergedim.get("year");
        Pair<Long, String> period = mergedim.get("period");
        Pair<Long, String> org = mergedim.get("org");
        DynamicObject parent = BusinessDataServiceHelper.loadSingle(org.p1, "bcm_entitymembertree",
                "parent.id, parent.number").getDynamicObject("parent");
        long orgparent = parent.getLong("id");
        DynamicObject currency;
        // The erpt type uses the org's own currency, and every other type uses the currency of the
        // org's parent. When the parent's number is Entity, the method returns at once, leaving
        // the grid empty and the page cache unwritten.
        if (bpType.equals("erpt")) {
            currency = OrgCurrencyServiceHelper.getCurrencyDynById(org.p1, year.p2, period.p1);
        } else {
            if (parent.getString("number").equals("Entity")) {
                return;
            }
            currency = OrgCurrencyServiceHelper.getCurrencyDynById(orgparent, year.p2, period.p1);
        }
        // These entries are what hyperLinkClick reads back; they are written only after the
        // currency is resolved.
        getPageCache().put("mergedim", param.get("mergedim").toString());
        getPageCache().put("currencyId", currency.getString("id"));
        getPageCache().put("pbNumber2Id", toByteSerialized(pbNumber2Id));
        Long orgId = org.p1;
        long copyfromId = BusinessDataServiceHelper.loadSingleFromCache(orgId, "bcm_entitymembertree", "copyfrom.id")
                .getLong("copyfrom.id");
        // A non-zero copyfrom.id makes the report query use that source org instead of the shown
        // one; zero means the org has no source.
        if (copyfromId != 0) {
            orgId = copyfromId;
        }
        //查询核对报告
        QFBuilder qfChkReport = new QFBuilder("model", "=", model.p1);
        qfChkReport.add("scenario", "=", scenario.p1);
        qfChkReport.add("year", "=", year.p1);
        qfChkReport.add("period", "=", period.p1);
        qfChkReport.add("org", "=", orgId);
        qfChkReport.add("currency", "=", currency.getLong("id"));
        // Only reports whose check formula is enabled are counted.
        qfChkReport.and("chkformula.status", "=", CHKFormulaStatusEnum.enable.getIndex());
        // Reports tied to this parent and reports with an orgparent of 0 are both accepted.
        qfChkReport.add("orgparent", "=", orgparent).or("orgparent", "=", 0);
        DynamicObjectCollection chkReports = QueryServiceHelper.query("bcm_chkreport",
                "chkresulttype, process.number, chkformula.id, chkformula.number, chkformula.name ",
                qfChkReport.toArray());
        // With no reports the grid keeps no rows.
        if (chkReports.isEmpty()) {
            return;
        }
        // cols holds the visible columns for bpType; a formula row with no report in any of them
        // is removed at the end.
        Set<String> cols = Sets.newHashSet(Objects.requireNonNull(getCol(bpType)));
        List<Integer> toDelRowIndex = new ArrayList<>();
        Map<Long, List<DynamicObject>> chkId2Reports = chkReports.stream().collect(Collectors.groupingBy(r -> r.getLong("chkformula.id")));
        // One row is created per distinct check formula up front and filled by index, so row order
        // follows the iteration order of the grouped map.
        getModel().batchCreateNewEntryRow(entryentity, chkId2Reports.size());
        int record = 0;
        for (List<DynamicObject> rpts : chkId2Reports.values()) {
            // Starts true and turns false as soon as one report hits a visible column.
            Recorder<Boolean> isToDel = new Recorder<>(true);
            // Formula id, number and name are shared by every report in the group, so the first
            // report supplies them.
            DynamicObject chk = rpts.get(0);
            //行数据--校验公式相关
            DynamicObject toView = getModel().getEntryRowEntity(entryentity, record);
            toView.set("chksettingid", chk.getString("chkformula.id"));
            toView.set("chknumber", chk.getString("chkformula.number"));
            toView.set("chkname", chk.getString("chkformula.name"));
            //行数据--具体结果
            Map<String, Set<String>> process2ChkResult = new HashMap<>(16);
            rpts.forEach(r -> {
                // A report without a process is skipped both for the cell results and for the
                // delete check.
                if (r.getString("process.number") == null) {
                    return;
                }
                String col = r.getString("process.number").toLowerCase(Locale.ENGLISH);
                // Distinct chkresulttype values are gathered per process column; processes outside
                // columns are ignored here.
                if (columns.contains(col)) {
                    Set<String> chkResultSet = process2ChkResult.get(col);
                    if (chkResultSet == null) {
                        chkResultSet = new HashSet<>(16);
                    }
                    chkResultSet.add(r.getString("chkresulttype"));
                    process2ChkResult.put(col, chkResultSet);
                }
                if (cols.contains(col)) {
                    isToDel.setRecord(false);
                }
            });
            for (Map.Entry<String, Set<String>> entry : process2ChkResult.entrySet()) {
                String colKey = entry.getKey();
                Set<String> resultSet = entry.getValue();
                if (resultSet.isEmpty()) {
                    toView.set(colKey, "0");
                    continue;
                }
                // A cell shows "2" if any report for that process has result "2", and "1"
                // otherwise. For example, results {"1","2"} under erpt give "2", and {"1"} gives
                // "1".
                if (resultSet.contains("2")) {
                    toView.set(colKey, "2");
                    continue;
                }
                toView.set(colKey, "1");
            }
            if (Boolean.TRUE.equals(isToDel.getRecord())) {
                toDelRowIndex.add(record);
            }
            record++;
        }
        // Indices are collected in ascending order and deleted in one call after all rows are
        // filled, so the deletions cannot shift rows that are still being written.
        if (!toDelRowIndex.isEmpty()) {
            int[] del = new int[toDelRowIndex.size()];
            for (int i = 0; i < del.length; i++) {
                del[i] = toDelRowIndex.get(i);
            }
            getModel().deleteEntryRows(entryentity, del);
        }
        getView().updateView(entryentity);
    }

    /**
     * 点击工序列
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        // The clicked field name is a process column key such as "erpt", which matches how
        // pbNumber2Id is keyed.
        String key = event.getFieldName();
        EntryGrid entryGrid = this.getControl(entryentity);
        //点击行数据
        int[] selectRows = entryGrid.getSelectRows();
        // The first selected row is taken as the clicked one.
        DynamicObject selectedRow = getModel().getEntryRowEntity(entryentity, selectRows[0]);
        //传递参数
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setCustomParam("chksettingid", selectedRow.getLong("chksettingid"));
        showParameter.setCustomParam("mergedim", getPageCache().get("mergedim"));
        showParameter.setCustomParam("currencyId", getPageCache().get("currencyId"));
        Map<String, Long> pbNumber2Id = (Map<String, Long>) deSerializedBytes(getPageCache().get("pbNumber2Id"));
        // A column key missing from the map passes a null processId.
        showParameter.setCustomParam("processId", pbNumber2Id.get(key));
        // The parameter object is serialized to bytes and handed back to the opener instead of
        // being shown here; the dialog then closes.
        this.getView().returnDataToParent(toByteSerialized(showParameter));
        this.getView().close();
    }
}
