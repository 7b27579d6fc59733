package kd.fi.bcm.formplugin.intergration.membermap.handel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.spread.F7ItemFillBackArgs;
import kd.bos.form.spread.LookUpDataArgs;
import kd.bos.form.spread.SpreadPostDataInfo;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.integration.mapping.MappingContext;
import kd.fi.bcm.business.integration.mapping.MemAndComVO;
import kd.fi.bcm.formplugin.intergration.scheme.ISDimMemberAndComSettingPlugin;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.event.NotifyEvent;

/**
 * Edits the member relations of one dimension mapping in the spread of the member and combination settings.
 * Row 0 holds the key of each column (a field or a dimension number), row 1 its caption; both are preset and
 * locked. Each row from row 2 on is one stored relation. Subclasses give the columns, read the stored rows and
 * turn a sheet row into a stored object.
 */
public abstract class AbstractMemMapSheetHandel {

    protected static final String FORMPLUGIN = "fi-bcm-formplugin";
    protected static final int KEY_ROW = 0;
    protected static final int NAME_ROW = 1;
    protected static final int DATA_ROW = 2;
    private static final String CHANGE = "change";
    private static final String CACHE_F7CELL = "memmap_f7cell";
    private static final String USERDEFINED = "bcm_userdefinedmembertree";
    private static final String MODEL_DIM = "bcm_dimension";

    /** A column: its key, caption and, for member columns, the entity of the members and their dimension. */
    protected static class Column {
        final String key;
        final String caption;
        final String entity;
        final Long dimId;
        /** Members of the model (filtered by it) rather than of the source system. */
        final boolean modelMember;
        /** A column of the target side. */
        final boolean target;

        Column(String key, String caption, String entity, Long dimId, boolean modelMember, boolean target) {
            this.key = key;
            this.caption = caption;
            this.entity = entity;
            this.dimId = dimId;
            this.modelMember = modelMember;
            this.target = target;
        }

        /** A member column of a mapping dimension, keyed by the dimension number. */
        static Column of(MemAndComVO.Node dim, boolean target) {
            return new Column(dim.getNumber(), dim.getName(), dim.getEntityName(), dim.getId(), MODEL_DIM.equals(dim.getDimType()), target);
        }

        /** A text column. */
        static Column text(String key, String caption, boolean target) {
            return new Column(key, caption, null, null, false, target);
        }

        boolean isMember() {
            return entity != null;
        }
    }

    protected final ISDimMemberAndComSettingPlugin plugin;
    protected final String spreadKey;
    /** Blank sheet rows above the row being turned into an object, so that rowError names its sheet row. */
    private int skippedRows;

    protected AbstractMemMapSheetHandel(ISDimMemberAndComSettingPlugin plugin, String spreadKey) {
        this.plugin = plugin;
        this.spreadKey = spreadKey;
    }

    protected abstract List<Column> getColumns(MemAndComVO vo);

    /** The stored relations of the mapping as cell values in column order. */
    protected abstract List<String[]> loadRows(MemAndComVO vo);

    /** The stored object of a sheet row (seq from 1); a KDBizException tells what the row lacks. */
    protected abstract DynamicObject toDynamicObject(MemAndComVO vo, List<Column> cols, String[] row, int seq);

    /** The stored relations of the mapping, replaced as a whole on save. */
    protected abstract String getEntityNum();

    protected abstract QFilter getMappingFilter(MemAndComVO vo);

    /** Takes the target member of the same number for each source member. */
    public abstract void autoMatchNumber(MemAndComVO memAndComVO, MappingContext mappingContext);

    /** Takes the target member of the same name for each source member. */
    public abstract void autoMatchNG(MemAndComVO memAndComVO, MappingContext mappingContext);

    /** Sets the template of the rows that have none. */
    public abstract void autoMatchTMP(MemAndComVO memAndComVO, MappingContext mappingContext, Object tmpId);

    protected long getSchemeId() {
        return ((DynamicObject) plugin.getModel().getValue("scheme")).getLong("id");
    }

    protected Sheet getSheet() {
        return plugin.getSpreadManager().getBook().getSheet(0);
    }

    protected static String text(Object value) {
        return value == null ? "" : value.toString().trim();
    }

    /** Reloads the relations of the mapping into a new spread model and shows it. */
    public void buildSpread() {
        SpreadManager old = plugin.getSpreadManager();
        SpreadEasyInvoker invoker = new SpreadEasyInvoker(plugin.getClientViewProxy(), spreadKey);
        invoker.setBatch(true);
        old.getBook().getSheet(0).iteratorCells(c -> invoker.updataValue(c.getRow(), c.getCol(), null));
        SpreadManager sm = new SpreadManager(old.getName(), null);
        MemAndComVO vo = plugin.getMemAndComVO();
        if (vo != null) {
            Sheet sheet = sm.getBook().getSheet(0);
            List<Column> cols = getColumns(vo);
            List<String[]> rows = loadRows(vo);
            for (int c = 0; c < cols.size(); c++) {
                sheet.getCell(KEY_ROW, c).setValue(cols.get(c).key);
                sheet.getCell(NAME_ROW, c).setValue(cols.get(c).caption);
                for (int r = 0; r < rows.size(); r++) {
                    sheet.getCell(DATA_ROW + r, c).setValue(rows.get(r)[c]);
                }
            }
            invoker.syncSpreadJsData2SpreadModel(sm);
            invoker.lockCell(KEY_ROW, 0, DATA_ROW, cols.size());
            setF7Cells(invoker, cols, DATA_ROW, Math.max(rows.size(), 1));
        }
        plugin.cacheSpreadModel(sm);
        invoker.startToInvoke();
    }

    private static void setF7Cells(SpreadEasyInvoker invoker, List<Column> cols, int row, int count) {
        for (int c = 0; c < cols.size(); c++) {
            if (cols.get(c).isMember()) {
                invoker.setF7TypeCell(row, c, count, 1, 0, 1);
            }
        }
    }

    /** The non-empty sheet rows from row 2 on, as trimmed texts in column order. */
    protected List<String[]> readRows(int colCount) {
        Sheet sheet = getSheet();
        List<String[]> rows = new ArrayList<>(16);
        for (int r = DATA_ROW; r < sheet.getMaxRowCount(); r++) {
            String[] row = new String[colCount];
            boolean empty = true;
            for (int c = 0; c < colCount; c++) {
                row[c] = text(sheet.getCell(r, c).getValue());
                empty &= row[c].isEmpty();
            }
            if (!empty) {
                rows.add(row);
            }
        }
        return rows;
    }

    private List<DynamicObject> toDynamicObjects(MemAndComVO vo, List<Column> cols, List<String[]> rows) {
        List<DynamicObject> objs = new ArrayList<>(rows.size());
        Sheet sheet = getSheet();
        int r = DATA_ROW;
        for (int i = 0; i < rows.size(); i++) {
            while (r < sheet.getMaxRowCount() && isBlankRow(sheet, r, cols.size())) {
                r++;
            }
            skippedRows = r - DATA_ROW - i;
            objs.add(toDynamicObject(vo, cols, rows.get(i), i + 1));
            r++;
        }
        return objs;
    }

    private static boolean isBlankRow(Sheet sheet, int r, int colCount) {
        for (int c = 0; c < colCount; c++) {
            if (!text(sheet.getCell(r, c).getValue()).isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /** The objects of the sheet rows when they differ from the stored relations; empty when nothing changed. */
    public List<DynamicObject> collectDynamicObjects() {
        MemAndComVO vo = plugin.getMemAndComVO();
        if (vo == null) {
            return new ArrayList<>(0);
        }
        List<Column> cols = getColumns(vo);
        List<String[]> rows = readRows(cols.size());
        List<String[]> stored = loadRows(vo);
        boolean same = rows.size() == stored.size();
        for (int i = 0; same && i < rows.size(); i++) {
            same = Arrays.equals(rows.get(i), stored.get(i));
        }
        return same ? new ArrayList<>(0) : toDynamicObjects(vo, cols, rows);
    }

    /** Checks every sheet row before the save is asked for; a KDBizException names the first bad row. */
    public void checkAndUpdate() {
        MemAndComVO vo = plugin.getMemAndComVO();
        if (vo != null) {
            List<Column> cols = getColumns(vo);
            toDynamicObjects(vo, cols, readRows(cols.size()));
        }
    }

    /** Replaces the stored relations of the mapping by the sheet rows. */
    public void actionSave(String spreadJson) {
        MemAndComVO vo = plugin.getMemAndComVO();
        if (vo == null) {
            return;
        }
        List<Column> cols = getColumns(vo);
        List<DynamicObject> objs = toDynamicObjects(vo, cols, readRows(cols.size()));
        try (TXHandle tx = TX.requiresNew()) {
            try {
                DeleteServiceHelper.delete(getEntityNum(), new QFilter[]{getMappingFilter(vo)});
                SaveServiceHelper.save(objs.toArray(new DynamicObject[0]));
            } catch (RuntimeException e) {
                tx.markRollback();
                throw e;
            }
        }
        SpreadManager sm = plugin.getSpreadManager();
        sm.getBook().getSheet(0).getUserObject().remove(CHANGE);
        plugin.cacheSpreadModel(sm);
        plugin.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "AbstractMemMapSheetHandel_0", FORMPLUGIN));
    }

    private void markChanged() {
        SpreadManager sm = plugin.getSpreadManager();
        sm.getBook().getSheet(0).putUserObject(CHANGE, true);
        plugin.cacheSpreadModel(sm);
    }

    /** Pasting into the preset rows is refused; any other paste marks the sheet changed. */
    public void beforeUpdateMulValue(NotifyEvent e) {
        SpreadPostDataInfo data = (SpreadPostDataInfo) e.getParam();
        for (LinkedHashMap<String, Object> value : data.getValues()) {
            if (Integer.parseInt(String.valueOf(value.get("r"))) < DATA_ROW) {
                e.setCancel(true);
                plugin.getView().showTipNotification(ResManager.loadKDString("预置的行不能修改。", "AbstractMemMapSheetHandel_1", FORMPLUGIN));
                return;
            }
        }
        markChanged();
    }

    /** An edited relation cell marks the sheet changed. */
    public void afterUpdataValue(NotifyEvent e) {
        Cell cell = (Cell) e.getSource();
        if (cell.getRow() >= DATA_ROW) {
            afterCellChanged(cell);
            markChanged();
        }
    }

    /** Work after a relation cell got a new value; the base needs none. */
    protected void afterCellChanged(Cell cell) {
    }

    /** Toolbar items of the sheet: add a row below the selection, delete the selected rows. */
    public void itemClick(String itemKey) {
        MemAndComVO vo = plugin.getMemAndComVO();
        if (vo == null) {
            return;
        }
        int start = plugin.getSpreadSelector().getStartRow();
        int end = plugin.getSpreadSelector().getEndRow();
        SpreadEasyInvoker invoker = new SpreadEasyInvoker(plugin.getClientViewProxy(), spreadKey);
        if ("bar_addrow".equals(itemKey)) {
            int row = Math.max(end + 1, DATA_ROW);
            getSheet().insertRow(row);
            Map<String, Object> map = new LinkedHashMap<>(4);
            map.put("status", true);
            map.put("data", new ArrayList<>(Arrays.asList(row)));
            SpreadClientInvoker.invokeInsertRow(plugin.getClientViewProxy(), spreadKey, map);
            setF7Cells(invoker, getColumns(vo), row, 1);
            markChanged();
        } else if ("bar_delrow".equals(itemKey)) {
            int from = Math.max(start, DATA_ROW);
            if (end < from) {
                plugin.getView().showTipNotification(ResManager.loadKDString("预置的行不能删除。", "AbstractMemMapSheetHandel_2", FORMPLUGIN));
                return;
            }
            for (int r = end; r >= from; r--) {
                getSheet().delRow(r);
            }
            invoker.batchDelRow(from, end - from + 1);
            markChanged();
        }
    }

    /** Fills the empty target cells of the selected rows with the targets of the first selected row. */
    public void fillTargetMember(MemAndComVO memAndComVO, MappingContext mappingContext) {
        List<Column> cols = getColumns(memAndComVO);
        int start = Math.max(plugin.getSpreadSelector().getStartRow(), DATA_ROW);
        int end = plugin.getSpreadSelector().getEndRow();
        Sheet sheet = getSheet();
        SpreadEasyInvoker invoker = new SpreadEasyInvoker(plugin.getClientViewProxy(), spreadKey);
        invoker.setBatch(true);
        for (int c = 0; c < cols.size(); c++) {
            if (!cols.get(c).target || !cols.get(c).isMember()) {
                continue;
            }
            String value = text(sheet.getCell(start, c).getValue());
            for (int r = start + 1; r <= end && !value.isEmpty(); r++) {
                if (text(sheet.getCell(r, c).getValue()).isEmpty()) {
                    setCell(invoker, r, c, value);
                }
            }
        }
        invoker.startToInvoke();
        markChanged();
    }

    /** Sets a relation cell in the model and on the client, with the work that follows a change. */
    protected void setCell(SpreadEasyInvoker invoker, int row, int col, String value) {
        Cell cell = getSheet().getCell(row, col);
        cell.setValue(value);
        invoker.updataValue(row, col, value);
        afterCellChanged(cell);
    }

    /** Member (id, number, name) of the column's entity with that number or name, or null. */
    protected DynamicObject findMember(Column col, String field, String value) {
        if (value == null || value.isEmpty()) {
            return null;
        }
        QFilter filter = memberFilter(col).and(field, "=", value);
        return QueryServiceHelper.queryOne(col.entity, "id,number,name", filter.toArray());
    }

    /** The members a member column offers: of the model (and of the dimension, for user-defined ones). */
    protected QFilter memberFilter(Column col) {
        QFilter filter = new QFilter("id", "!=", 0L);
        if (col.modelMember) {
            filter.and("model", "=", plugin.getModelId());
            if (USERDEFINED.equals(col.entity)) {
                filter.and("dimension", "=", col.dimId);
            }
        }
        return filter;
    }

    /** A member column opens the member list of its entity; the pick comes back to closedCallBack. */
    public void spreadF7Click(int row, int col) {
        MemAndComVO vo = plugin.getMemAndComVO();
        if (vo == null || row < DATA_ROW) {
            return;
        }
        List<Column> cols = getColumns(vo);
        if (col >= cols.size() || !cols.get(col).isMember()) {
            return;
        }
        ListShowParameter lsp = ShowFormHelper.createShowListForm(cols.get(col).entity, false);
        lsp.getListFilterParameter().setFilter(memberFilter(cols.get(col)));
        lsp.setCloseCallBack(new CloseCallBack(plugin, "cellf7callback"));
        plugin.getPageCache().put(CACHE_F7CELL, row + "," + col);
        plugin.getView().showForm(lsp);
    }

    /** The member picked in the list of spreadF7Click goes into its cell. */
    public void closedCallBack(ClosedCallBackEvent evt) {
        String pos = plugin.getPageCache().get(CACHE_F7CELL);
        if (pos == null || !(evt.getReturnData() instanceof ListSelectedRowCollection)
                || ((ListSelectedRowCollection) evt.getReturnData()).isEmpty()) {
            return;
        }
        ListSelectedRow picked = ((ListSelectedRowCollection) evt.getReturnData()).get(0);
        String[] rc = pos.split(",");
        fillMember(Integer.parseInt(rc[0]), Integer.parseInt(rc[1]), picked.getNumber());
    }

    /** Members of the column's entity whose number or name holds the typed text, as [id, number, name]. */
    public void spreadF7LookUpData(LookUpDataArgs args) {
        MemAndComVO vo = plugin.getMemAndComVO();
        List<Column> cols = vo == null ? new ArrayList<>(0) : getColumns(vo);
        if (args.getC() >= cols.size() || !cols.get(args.getC()).isMember()) {
            return;
        }
        Column col = cols.get(args.getC());
        String typed = text(args.getValue());
        QFilter filter = memberFilter(col).and(new QFilter("number", "like", "%" + typed + "%").or("name", "like", "%" + typed + "%"));
        DynamicObjectCollection members = QueryServiceHelper.query(col.entity, "id,number,name", filter.toArray(), "number");
        List<List<Object>> options = new ArrayList<>(members.size());
        for (DynamicObject m : members) {
            options.add(Arrays.asList(m.get("id"), m.getString("number"), m.getString("name")));
        }
        Map<String, Object> data = new HashMap<>(4);
        data.put("data", options);
        data.put("r", args.getR());
        data.put("c", args.getC());
        plugin.getClientViewProxy().invokeControlMethod(spreadKey, "setLookupData", new Object[]{data});
    }

    /** The member picked from the lookup goes into its cell. */
    public void setSpreadF7Item(F7ItemFillBackArgs arg) {
        fillMember(arg.getR(), arg.getC(), arg.getNumber());
    }

    private void fillMember(int row, int col, String number) {
        SpreadEasyInvoker invoker = new SpreadEasyInvoker(plugin.getClientViewProxy(), spreadKey);
        invoker.setBatch(true);
        setCell(invoker, row, col, number);
        invoker.startToInvoke();
        markChanged();
    }

    /** A KDBizException telling which sheet row (as the user counts) lacks what. */
    protected KDBizException rowError(int seq, String what) {
        return new KDBizException(String.format(ResManager.loadKDString("第%1$s行：%2$s", "AbstractMemMapSheetHandel_3", FORMPLUGIN),
                seq + DATA_ROW + skippedRows, what));
    }
}
