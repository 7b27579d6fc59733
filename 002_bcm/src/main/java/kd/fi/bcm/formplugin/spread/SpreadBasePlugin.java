package kd.fi.bcm.formplugin.spread;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.spread.F7ItemFillBackArgs;
import kd.bos.form.spread.LookUpDataArgs;
import kd.bos.form.spread.event.ISpreadAction;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.BcmBasePluginUtil;
import kd.fi.bcm.formplugin.template.model.AskExcuteInfo;
import kd.fi.bcm.formplugin.template.model.ISpreadModelSupplier;
import kd.fi.bcm.formplugin.template.model.SpreadDataModel;
import kd.fi.bcm.spread.domain.view.SpreadSelector;
import kd.fi.bcm.spread.domain.view.event.EventConstant;
import kd.fi.bcm.spread.domain.view.event.IAfterEventHandle;
import kd.fi.bcm.spread.domain.view.event.NotifyEvent;
import kd.fi.bcm.spread.domain.view.event.NotifyListener;

/**
 * Base of the plug-ins of forms with a spread control: the listeners of the spread's actions
 * (before and after each), the current selection, and the update commands sent to the client.
 */
public class SpreadBasePlugin extends AbstractBaseFormPlugin implements IAfterEventHandle {
    private static final String KEY_SPREAD_SELECTOR = "spread_selector";
    private static final String SPREAD_KEY = "spreadap";
    private final Map<EventConstant.ActionName, NotifyListener> beforeListeners = new EnumMap<>(EventConstant.ActionName.class);
    private final Map<EventConstant.ActionName, NotifyListener> afterListeners = new EnumMap<>(EventConstant.ActionName.class);

    /** The key of the page's spread control; pages with another key override it. */
    public String getSpreadKey() {
        return SPREAD_KEY;
    }

    /** Whether the page lets the user change its zoom; pages that do override it. */
    public boolean isOpenZoomChange() {
        return false;
    }

    protected boolean isUserDefineDimension(String memberEntityNumber) {
        return BcmBasePluginUtil.isUserDefineDimension(memberEntityNumber);
    }

    /** The service the view holds for the spread's actions; registered when the page initialises. */
    protected ISpreadAction getSpreadDataModelService() {
        return new SpreadDataModel(this);
    }

    @Override
    public void initialize() {
        super.initialize();
        getView().addService(ISpreadAction.class, getSpreadDataModelService());
    }

    public void registerBeforeEvent(EventConstant.ActionName actionName, NotifyListener listener) {
        beforeListeners.put(actionName, listener);
    }

    public void registerAfterEvent(EventConstant.ActionName actionName, NotifyListener listener) {
        afterListeners.put(actionName, listener);
    }

    /** Removes and returns the after-listener of the action, or null when it has none. */
    public NotifyListener unregisterAfterEvent(EventConstant.ActionName actionName) {
        return afterListeners.remove(actionName);
    }

    /** Tells the before-listener of the action; false when it cancelled the action. */
    public boolean fireBeforeEvent(NotifyEvent event) {
        NotifyListener listener = beforeListeners.get(event.getActionName());
        if (listener != null) {
            listener.doNotify(event);
        }
        return !event.isCancel();
    }

    /** Tells the after-listener of the action, then the page, when it wants to hear of finished actions. */
    public void fireAfterEvent(NotifyEvent event) {
        NotifyListener listener = afterListeners.get(event.getActionName());
        if (listener != null) {
            listener.doNotify(event);
        }
        if (event.getActionName() != null) {
            afterSpreadEventHandle(event.getActionName());
        }
    }

    /** Pages that react once a spread action and its listeners are done override this. */
    @Override
    public void afterSpreadEventHandle(EventConstant.ActionName actionName) {
    }

    /** The user double-clicked a locked cell; pages that explain or unlock it override this. */
    public void doubleClickLockedCell(int row, int col) {
    }

    /** The user zoomed the spread; pages that keep the zoom override this. */
    public void zoomChange(BigDecimal zoomChange) {
    }

    /** The user clicked the F7 button of a spread cell; pages with F7 cells override this. */
    public void spreadF7Click(int row, int col) {
    }

    /** The user typed into an F7 cell of the spread; pages with F7 cells look the members up here. */
    public void spreadF7LookUpData(LookUpDataArgs args) {
    }

    /** A member was picked for an F7 cell of the spread; pages with F7 cells fill it in here. */
    public void setSpreadF7Item(F7ItemFillBackArgs arg) {
    }

    /** The user asked for the formula panel of a cell; pages with formulas override this. */
    public void showFormulaPanel(int row, int col) {
    }

    public SpreadSelector getSpreadSelector() {
        String serial = getPageCache().get(KEY_SPREAD_SELECTOR);
        return serial == null ? new SpreadSelector(0, 0, 0, 0) : ObjectSerialUtil.deSerializedBytes(serial);
    }

    public void setSelector(SpreadSelector selector) {
        getPageCache().put(KEY_SPREAD_SELECTOR, ObjectSerialUtil.toByteSerialized(selector));
    }

    public int getSelectorStartRow() {
        return getSpreadSelector().getStartRow();
    }

    public int getSelectorStartCol() {
        return getSpreadSelector().getStartCol();
    }

    /** The selected range, e.g. "B2:D5". */
    public String getSelectorRect() {
        return getSpreadSelector().getRangePosition();
    }

    public Map<String, Object> packedUpdateCellMap(int r, int c, Object value) {
        return kd.fi.bcm.formplugin.util.AdjustModelUtil.packedUpdateCellMap(r, c, value);
    }

    /** The cell update commands of this request, as sent to the client spread; sent again together where the code flushes them. */
    protected List<Map<String, Object>> commands = new ArrayList<>();

    /** Sends one cell value to the client spread. */
    protected void mergeInvokeUpdateValueCommands(Map<String, Object> cellValue) {
        mergeInvokeUpdateValueCommands(java.util.Collections.singletonList(cellValue));
    }

    /** Sends the cell values to the client spread in one update command. */
    protected void mergeInvokeUpdateValueCommands(List<Map<String, Object>> cellValues) {
        if (!cellValues.isEmpty()) {
            commands.addAll(cellValues);
            SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), getSpreadKey(), new ArrayList<>(cellValues));
        }
    }

    /** Applies the row or column operation to the spread model of the page and caches it. */
    public void updateRowAndCol(AskExcuteInfo excuteinfo) {
        if (this instanceof ISpreadModelSupplier) {
            ISpreadModelSupplier supplier = (ISpreadModelSupplier) this;
            SpreadDataModel.adjustSheet(excuteinfo, supplier.getSpreadModel());
            supplier.cacheSpreadModel(supplier.getSpreadModel());
        }
    }

    /** Sends the row or column operation to the client spread: one index/count entry per operated line or batch. */
    public static void updateRowAndCol2View(IClientViewProxy proxy, String spreadKey, AskExcuteInfo excuteinfo) {
        List<Map<String, Object>> data = new ArrayList<>();
        for (Integer index : excuteinfo.getOperationdata()) {
            data.add(indexCount(index, 1));
        }
        for (AskExcuteInfo.BatchOperationInfo batch : excuteinfo.getBatchOperationData()) {
            data.add(indexCount(batch.getOprtPosition(), batch.getSize()));
        }
        if (data.isEmpty()) {
            return;
        }
        Map<String, Object> args = new LinkedHashMap<>();
        args.put("data", data);
        switch (excuteinfo.getMethod()) {
            case INSERTROW:
                args.put("dir", "bottom");
                SpreadClientInvoker.invokeInsertRow(proxy, spreadKey, args);
                break;
            case INSERTCOL:
                args.put("dir", "after");
                SpreadClientInvoker.invokeInsertCol(proxy, spreadKey, args);
                break;
            case DELETEROW:
                SpreadClientInvoker.invokeDelRow(proxy, spreadKey, args);
                break;
            default:
                SpreadClientInvoker.invokeDelCol(proxy, spreadKey, args);
        }
    }

    private static Map<String, Object> indexCount(int index, int count) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("index", index);
        map.put("count", count);
        return map;
    }

    public Date getCurrentSysTime() {
        return new Date();
    }

    public boolean checkIsExistExtDimension(long modelId, boolean showTip) {
        boolean exists = QueryServiceHelper.exists("bcm_dimension_ext", new QFilter[]{new QFilter("model", "=", modelId)});
        if (!exists && showTip) {
            getView().showTipNotification(ResManager.loadKDString("体系中不存在扩展维度。", "SpreadBasePlugin_1", "fi-bcm-formplugin"));
        }
        return exists;
    }
}
