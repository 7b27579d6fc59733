// Stand-in for the platform's BillList: the list control of a list form; reads its rows from the store and hands its events to listeners.
package kd.bos.list;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.list.column.BaseDataColumnDesc;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.entity.list.column.TextColumnDesc;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.PagerClickEvent;
import kd.bos.form.events.PagerClickListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.host.Host;
import kd.bos.list.events.CreateListColumnsListener;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.list.events.ListHyperLinkClickEvent;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.column.ListTemplateTextColumnDesc;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.list.plugin.IListPlugin;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;

public class BillList extends AbstractGrid {
    private String billFormId;
    private String entityId;
    private String entryEntity;
    private FilterParameter filterParameter = new FilterParameter();
    private QFilter filter;
    private String orderBy;
    private int pageRow = 20;
    private boolean clearSelection;
    private boolean hasFilter;
    private final ListCache listCache = new ListCache();
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private ListSelectedRow focusRow;
    private List<IListColumn> columns = new ArrayList<>();
    private final List<SetFilterListener> setFilterListeners = listeners();
    private final List<HyperLinkClickListener> hyperClickListeners = listeners();
    private final List<Consumer<ListHyperLinkClickEvent>> listHyperLinkClickListeners = listeners();
    private final List<Consumer<PackageDataEvent>> packageDataListeners = listeners();
    private final List<Consumer<BeforePackageDataEvent>> beforePackageDataListeners = listeners();
    private final List<Consumer<EventObject>> afterBindDataListeners = listeners();
    private final List<ListRowClickListener> rowClickListeners = listeners();
    private final List<ListRowClickListener> rowDoubleClickListeners = listeners();
    private final List<CreateListColumnsListener> createListColumnsListeners = listeners();
    private final List<CreateListDataProviderListener> createListDataProviderListeners = listeners();
    private final List<PagerClickListener> pagerClickListeners = listeners();
    /** Per listener list, the plug-ins that added a listener to it themselves (in their initialize or registerListener). */
    private final Map<List<?>, Set<Object>> owners = new IdentityHashMap<>();

    private String defaultView = "gridview";
    private final ListContext context = new ListContext();

    public BillList() {
        getItems().add(new ListGridView());
    }

    /** The list as the registering plug-in (Host.registering) adds to it: that plug-in now listens to that event itself. */
    private <L> List<L> own(List<L> list) {
        if (Host.registering() != null) {
            owners.computeIfAbsent(list, k -> new HashSet<>()).add(Host.registering());
        }
        return list;
    }

    /** A list plug-in hears the list's events; an event it listens to itself it hears once, through its own listener. */
    public void addListPlugin(IListPlugin lp) {
        addUnlessOwn(setFilterListeners, lp, lp::setFilter);
        addUnlessOwn(createListColumnsListeners, lp, lp::beforeCreateListColumns);
        addUnlessOwn(createListDataProviderListeners, lp, lp::beforeCreateListDataProvider);
        addUnlessOwn(beforePackageDataListeners, lp, lp::beforePackageData);
        addUnlessOwn(packageDataListeners, lp, lp::packageData);
        addListRowClickListener(lp);
        addListRowDoubleClickListener(lp);
    }

    private <L> void addUnlessOwn(List<L> list, IListPlugin lp, L l) {
        if (!owners.getOrDefault(list, Collections.emptySet()).contains(lp)) {
            list.add(l);
        }
    }

    /** The request's plug-ins are gone, and with them what they listened to. */
    @Override
    public void dropListeners() {
        super.dropListeners();
        owners.clear();
    }

    public ListContext getContext() {
        return context;
    }

    public String getDefaultView() {
        return defaultView;
    }

    public void setDefaultView(String defaultView) {
        this.defaultView = defaultView;
        putClientState("defaultView", defaultView);
    }

    public int getRealCount() {
        return getCurrentListAllRowCollection().size();
    }

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
        entityId = billFormId;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public void setEntryEntity(String entryEntity) {
        this.entryEntity = entryEntity;
    }

    public String getEntryEntity() {
        return entryEntity;
    }

    public MainEntityType getEntityType() {
        return new MainEntityType(entityId);
    }

    public IDataModel getModel() {
        return getView().getModel();
    }

    public FilterParameter getFilterParameter() {
        return filterParameter;
    }

    public void setFilterParameter(FilterParameter filterParameter) {
        this.filterParameter = filterParameter;
    }

    public void setFilter(QFilter filter) {
        this.filter = filter;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    /** Orders the rows by one field: 1 ascending, 2 descending. */
    public void setRowSort(String field, int sort) {
        this.orderBy = field + (sort == 2 ? " desc" : " asc");
    }

    public int getPageRow() {
        return pageRow;
    }

    public void setPageRow(int pageRow) {
        this.pageRow = pageRow;
    }

    public void setClearSelection(boolean clearSelection) {
        this.clearSelection = clearSelection;
    }

    public void setHasFilter(boolean hasFilter) {
        this.hasFilter = hasFilter;
    }

    public boolean isHasFilter() {
        return hasFilter;
    }

    public void addSetFilterListener(SetFilterListener l) {
        if (!setFilterListeners.contains(l)) {
            own(setFilterListeners).add(l);
        }
    }

    public void addHyperClickListener(HyperLinkClickListener l) {
        if (!hyperClickListeners.contains(l)) {
            hyperClickListeners.add(l);
        }
    }

    public void addListHyperLinkClickListener(Consumer<ListHyperLinkClickEvent> l) {
        listHyperLinkClickListeners.add(l);
    }

    public void addPackageDataListener(Consumer<PackageDataEvent> l) {
        own(packageDataListeners).add(l);
    }

    public void addBeforePackageDataListener(Consumer<BeforePackageDataEvent> l) {
        own(beforePackageDataListeners).add(l);
    }

    public void addAfterBindDataListener(Consumer<EventObject> l) {
        afterBindDataListeners.add(l);
    }

    public void addListRowClickListener(ListRowClickListener l) {
        if (!rowClickListeners.contains(l)) {
            rowClickListeners.add(l);
        }
    }

    public void addListRowDoubleClickListener(ListRowClickListener l) {
        if (!rowDoubleClickListeners.contains(l)) {
            rowDoubleClickListeners.add(l);
        }
    }

    public void addCreateListColumnsListener(CreateListColumnsListener l) {
        if (!createListColumnsListeners.contains(l)) {
            own(createListColumnsListeners).add(l);
        }
    }

    public void addCreateListDataProviderListener(CreateListDataProviderListener l) {
        if (!createListDataProviderListeners.contains(l)) {
            own(createListDataProviderListeners).add(l);
        }
    }

    public void addPagerClickListener(PagerClickListener l) {
        if (!pagerClickListeners.contains(l)) {
            pagerClickListeners.add(l);
        }
    }

    public List<IListColumn> getShowListColumns() {
        return columns;
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    public ListSelectedRowCollection getCurrentListAllRowCollection() {
        return listCache.getCurrentListAllRowCollection();
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        return focusRow;
    }

    public Object getFocusRowPkId() {
        return focusRow == null ? null : focusRow.getPrimaryKeyValue();
    }

    public void clearSelection() {
        selectedRows.clear();
        focusRow = null;
    }

    /** Selects the row at that index of the current rows. */
    public void selectRows(int row) {
        selectRows(new int[] {row});
    }

    /** Selects the row at that index; with focus it also becomes the focused row. */
    public void selectRows(int row, boolean focus) {
        ListSelectedRow before = focusRow;
        selectRows(new int[] {row});
        if (!focus) {
            focusRow = before;
        }
    }

    public void selectRows(int[] rows) {
        selectedRows.clear();
        ListSelectedRowCollection all = getCurrentListAllRowCollection();
        for (int r : rows) {
            if (r >= 0 && r < all.size()) {
                selectedRows.add(all.get(r));
                focusRow = all.get(r);
            }
        }
    }

    /** Selects the rows of those primary keys. */
    public void selectRows(Object[] pks) {
        selectedRows.clear();
        for (ListSelectedRow row : getCurrentListAllRowCollection()) {
            for (Object pk : pks) {
                if (String.valueOf(pk).equals(String.valueOf(row.getPrimaryKeyValue()))) {
                    selectedRows.add(row);
                    focusRow = row;
                }
            }
        }
    }

    public void clearData() {
        listCache.setCurrentListAllRowCollection(new ListSelectedRowCollection());
    }

    public void refreshData() {
        refresh();
    }

    public void refreshData(boolean clear) {
        if (clear) {
            clearSelection();
        }
        refresh();
    }

    /**
     * Reads the rows again: setFilter listeners add filters, the columns are built, a listener may supply the
     * data provider, which is handed the columns' fields; the rows are packed (beforePackageData, packageData per cell) and kept as the current rows.
     */
    public void refresh() {
        if (entityId == null && getView() instanceof ListView) {
            // a refresh before the list form loads its list (a plug-in's, while the form opens) reads the same entity
            ((ListView) getView()).getBillList();
        }
        if (clearSelection) {
            clearSelection();
        }
        SetFilterEvent setFilter = new SetFilterEvent(this);
        setFilter.getQFilters().addAll(filterParameter.getQFilters());
        if (filterParameter.getFilter() != null) {
            setFilter.getQFilters().add(filterParameter.getFilter());
        }
        if (filter != null) {
            setFilter.getQFilters().add(filter);
        }
        setFilter.setOrderBy(orderBy != null ? orderBy : filterParameter.getOrderBy());
        for (SetFilterListener l : new ArrayList<>(setFilterListeners)) {
            l.setFilter(setFilter);
        }
        if (getView() instanceof BaseView && !((BaseView) getView()).getSpec().getListColumns().isEmpty()) {
            columns = new ArrayList<>();
            for (String key : ((BaseView) getView()).getSpec().getListColumns().keySet()) {
                ListColumn column = new ListColumn();
                column.setKey(key);
                column.setListFieldKey(key);
                columns.add(column);
            }
        }
        BeforeCreateListColumnsArgs columnArgs = new BeforeCreateListColumnsArgs(this);
        columnArgs.setListColumns(columns);
        for (CreateListColumnsListener l : new ArrayList<>(createListColumnsListeners)) {
            l.createListColumns(columnArgs);
        }
        columns = columnArgs.getListColumns();
        BeforeCreateListDataProviderArgs providerArgs = new BeforeCreateListDataProviderArgs(this);
        for (CreateListDataProviderListener l : new ArrayList<>(createListDataProviderListeners)) {
            l.createListDataProvider(providerArgs);
        }
        ListDataProvider provider = providerArgs.getListDataProvider() != null ? providerArgs.getListDataProvider()
                : new ListDataProvider();
        provider.setEntityId(entityId);
        List<QFilter> filters = new ArrayList<>(setFilter.getQFilters());
        filters.addAll(setFilter.getCustomQFilters());
        provider.setQFilters(filters);
        provider.setOrderBy(setFilter.getOrderBy());
        List<ListField> listFields = new ArrayList<>();
        for (IListColumn c : columns) {
            ListField field = new ListField(c.getListFieldKey());
            field.setSrcFieldProp(entityId == null ? null : EntityMetadataCache.getDataEntityType(entityId).getProperty(c.getListFieldKey()));
            listFields.add(field);
        }
        provider.setListFields(listFields);
        // This stub reads every row at once through getData(0, -1) and ignores pageRow, unlike the
        // platform's list, which shows its rows a page at a time.
        DynamicObjectCollection rows = provider.getData(0, -1);
        BeforePackageDataEvent before = new BeforePackageDataEvent(this, rows);
        for (Consumer<BeforePackageDataEvent> l : new ArrayList<>(beforePackageDataListeners)) {
            l.accept(before);
        }
        ListSelectedRowCollection current = new ListSelectedRowCollection();
        List<Map<String, Object>> shownCells = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            if (!columns.isEmpty()) {
                Map<String, Object> cells = new LinkedHashMap<>();
                for (IListColumn c : columns) {
                    Object v = row.get(c.getListFieldKey());
                    PackageDataEvent pe = new PackageDataEvent(columnDesc(c), row, v == null ? "" : v);
                    for (Consumer<PackageDataEvent> l : new ArrayList<>(packageDataListeners)) {
                        l.accept(pe);
                    }
                    cells.put(c.getListFieldKey(), pe.getFormatValue());
                }
                shownCells.add(cells);
            } else if (!packageDataListeners.isEmpty()) {
                for (Map.Entry<String, Object> v : new ArrayList<>(row.getValues().entrySet())) {
                    AbstractColumnDesc col = v.getValue() instanceof DynamicObject ? new BaseDataColumnDesc(v.getKey())
                            : v.getValue() instanceof String ? new TextColumnDesc(v.getKey()) : new ColumnDesc(v.getKey());
                    PackageDataEvent pe = new PackageDataEvent(col, row, v.getValue());
                    for (Consumer<PackageDataEvent> l : new ArrayList<>(packageDataListeners)) {
                        l.accept(pe);
                    }
                }
            }
            ListSelectedRow sel = new ListSelectedRow(row.getPkValue());
            sel.setRowKey(i);
            if (row.containsProperty("number")) {
                sel.setNumber(row.getString("number"));
            }
            if (row.containsProperty("name")) {
                sel.setName(row.getString("name"));
            }
            if (row.containsProperty("billno")) {
                sel.setBillNo(row.getString("billno"));
            }
            current.add(sel);
        }
        listCache.setCurrentListAllRowCollection(current);
        java.util.List<String> shown = new ArrayList<>();
        for (ListSelectedRow r : current) {
            shown.add(r.getPrimaryKeyValue() + (r.getNumber() == null ? "" : " " + r.getNumber()) + (r.getName() == null ? "" : " " + r.getName()));
        }
        putClientState("rows", shown);
        if (!columns.isEmpty()) {
            putClientState("cells", shownCells);
        }
        EventObject bound = new EventObject(this);
        for (Consumer<EventObject> l : new ArrayList<>(afterBindDataListeners)) {
            l.accept(bound);
        }
    }

    /** A declared column as the packing sees it: a template text column, else by the registry's type of its field. */
    private AbstractColumnDesc columnDesc(IListColumn c) {
        String key = c.getListFieldKey();
        if (c instanceof TemplateTextListColumn) {
            return new ListTemplateTextColumnDesc(key);
        }
        String type = String.valueOf(((BaseView) getView()).getSpec().getListColumns().get(key));
        return type.startsWith("basedata") ? new BaseDataColumnDesc(key) : "text".equals(type) ? new TextColumnDesc(key) : new ColumnDesc(key);
    }

    /** The user clicks a row (it becomes the selection). */
    public void fireRowClick(int row) {
        fireRowClick(new int[] {row});
    }

    /** The user ticks rows (they become the selection, the last one focused). */
    public void fireRowClick(int[] rows) {
        selectRows(rows);
        ListRowClickEvent evt = new ListRowClickEvent(this, focusRow, selectedRows);
        for (ListRowClickListener l : new ArrayList<>(rowClickListeners)) {
            l.listRowClick(evt);
        }
    }

    public void fireRowDoubleClick(int row) {
        selectRows(row);
        ListRowClickEvent evt = new ListRowClickEvent(this, focusRow, selectedRows);
        for (ListRowClickListener l : new ArrayList<>(rowDoubleClickListeners)) {
            l.listRowDoubleClick(evt);
        }
    }

    /** The user clicks a hyperlink cell of a row. */
    public void fireHyperLinkClick(int row, String fieldName) {
        selectRows(row);
        HyperLinkClickEvent evt = new BillListHyperLinkClickEvent(this, fieldName, row, focusRow);
        for (HyperLinkClickListener l : new ArrayList<>(hyperClickListeners)) {
            l.hyperLinkClick(evt);
        }
        ListHyperLinkClickEvent listEvt = new ListHyperLinkClickEvent(this, fieldName, fieldName, row);
        for (Consumer<ListHyperLinkClickEvent> l : new ArrayList<>(listHyperLinkClickListeners)) {
            l.accept(listEvt);
        }
    }

    /**
     * This stub only notifies the pager listeners; it does not change the rows shown, unlike the
     * platform's list, which loads the clicked page.
     */
    public void firePagerClick(int pageIndex, int pageRows) {
        PagerClickEvent evt = new PagerClickEvent(this, pageIndex, pageRows);
        for (PagerClickListener l : new ArrayList<>(pagerClickListeners)) {
            l.pagerClick(evt);
        }
    }
}
