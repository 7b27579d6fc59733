/*
 * Holds a template's TemplateModel and its SpreadManager for a spreadsheet form, and serves area
 * lookups, status-bar dimension text, formula clearing and formula-eligibility checks built on
 * them. Both models are loaded lazily and kept in fields. They are restored from the page cache,
 * then from form custom parameters, and the spread can also be built from the template's area
 * entries; results are written back to the cache in serialized form. The spread can fall back to
 * template data, so getSpreadModel relies on getTemplateModel. The page cache is wrapped in a
 * proxy that is pushed and replaced by the original cache in destory. setView also wraps the
 * view's plugin proxy so that closed and confirmed callbacks trigger that push for every plugin
 * that supports it.
 */
package kd.fi.bcm.formplugin.template;

import com.google.common.collect.Lists;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.template.model.AreaRangeEntry;
import kd.fi.bcm.business.template.model.Dimension;
import kd.fi.bcm.business.template.model.MembSettingBaseDetail;
import kd.fi.bcm.business.template.model.Member;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.template.model.ViewPointDimensionEntry;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.SystemSeparatorChar;
import kd.fi.bcm.common.enums.WeaveInfoEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.proxy.ITransationHandle;
import kd.fi.bcm.common.proxy.Interceptor;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.Point;
import kd.fi.bcm.formplugin.spread.SpreadBasePlugin;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadUtils;
import kd.fi.bcm.formplugin.template.model.IPageCacheProxy;
import kd.fi.bcm.formplugin.template.model.ISpreadModelSupplier;
import kd.fi.bcm.formplugin.template.model.ISupportPageCacheProxy;
import kd.fi.bcm.formplugin.template.multiview.TempFormulaUtil;
import kd.fi.bcm.formplugin.template.multiview.validators.TemplateVerification;
import kd.fi.bcm.formplugin.util.ObjectConvertUtils;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.ColumnDimDomain;
import kd.fi.bcm.spread.domain.Domain;
import kd.fi.bcm.spread.domain.RowDimDomain;
import kd.fi.bcm.spread.domain.view.FilterView;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.SpreadSelector;
import kd.fi.bcm.spread.domain.view.builder.AbstractBuilder;
import kd.fi.bcm.spread.domain.view.builder.FreeStyleTemplateBuilder;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.DynaMembScopeInfo;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;
import kd.fi.bcm.spread.model.StatusBarModel;

/**
 * Implementing ISupportPageCacheProxy is what the interceptor installed in setView checks before
 * it calls destory on a plugin after a closed or confirmed callback.
 */
public class AbstractTemplateBasePlugin extends SpreadBasePlugin implements ISpreadModelSupplier, ISupportPageCacheProxy {

    /**
     * Serves as both the page-cache key and the form custom parameter key for the byte-serialized
     * template model. It is not final, so a subclass can assign its own key.
     */
    protected String KEY_TEMPLATE_MODEL = "template_model";
    /**
     * Serves as both the page-cache key and the form custom parameter key for the spread model's
     * JSON.
     */
    protected String KEY_SPREAD_MODEL = "KEY_SPREAD_MODEL";
    /**
     * Control key of the spread passed in every client call made here; checkCanAddFormula builds
     * TemplateVerification with the same literal, so the two must stay equal.
     */
    protected final String SPREAD_KEY = "template_spread";
    protected final String PREFIX = "bcm_";
    protected final String SUFFIX ="4formula";
    protected static WatchLogger log = BcmLogFactory.getWatchLogInstance(true, AbstractTemplateBasePlugin.class);
    /**
     * Null until getTemplateModel first runs; after that the getter returns this field and no
     * longer reads the page cache.
     */
    protected TemplateModel template;
    /**
     * Null until getSpreadModel or buildSpread sets it; cacheSpreadModel(SpreadManager) writes to
     * the cache without updating this field.
     */
    protected SpreadManager spread;
    private static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";
    private static final String MODEL = "model";
    private static final String NUMBER="number";

    /**
     * Created on the first getPageCache call and returned from then on; it is also registered as
     * the view's IPageCache service.
     */
    private IPageCache pageCacheProxy = null;
    /**
     * Keeps the wrapper so destory can push pending entries and put the original page cache back
     * as the view service.
     */
    private IPageCacheProxy.PageCacheProxy proxy;
    /**
     * Makes setView install the plugin-proxy interceptor at most once per plugin instance.
     */
    private boolean isInitFormViewInterceptor = false;

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public String getSpreadKey() {
        return SPREAD_KEY;
    }

    /**
     * Every cell read and write in this class goes through sheet index 0 of the book.
     */
    protected Sheet getEffectiveSheet() {
        return getSpreadModel().getBook().getSheet(0);
    }

    /**
     * Example: sugarKey("Area") gives "bcm_area". Locale.ENGLISH keeps the lowercase result
     * independent of the server's default locale.
     */
    protected String sugarKey(String key) {
        return (PREFIX + key).toLowerCase(Locale.ENGLISH);
    }

    /**
     * The template model travels as a byte-serialized string from the base class, while the spread
     * model uses JSON through JsonSerializerUtil.
     */
    protected TemplateModel getTemplateModelFromSerial(String serial) {
        return (TemplateModel) deSerializedBytes(serial);
    }

    protected SpreadManager getSpreadModelFromSerial(String serial) {
        return JsonSerializerUtil.toSpreadManager(serial);
    }

    protected String toSerialTemplateModel(TemplateModel model) {
        return toByteSerialized(model);
    }

    public String toSerialSpreadModel(SpreadManager spread) {
        return JsonSerializerUtil.toJson(spread);
    }

    /**
     * Decides which template field getSpreadModel falls back to: true uses getData, and a subclass
     * returning false uses getRptData first.
     */
    protected boolean isTemplatePlugin() {
        return true;
    }

    /**
     * Lookup order is the field, then the page cache, then the form custom parameter, then the
     * template's data, and finally a fresh build from the template's areas.
     */
    public SpreadManager getSpreadModel() {
        if (spread != null)
            return spread;

        String schema = this.getPageCache().get(KEY_SPREAD_MODEL);
        // Treats null and the empty string alike at each step of the fallback chain.
        Predicate<String> p = (t) -> {
            return StringUtils.isEmpty(t);
        };
        if (p.test(schema)) {
            schema = (String) getFormCustomParam(KEY_SPREAD_MODEL);
        }
        // Becomes false only when the JSON came from the template rather than from the cache or
        // the parameter; only that case is normalized and cached below.
        boolean hasCache = true;
        if (p.test(schema)) {
            // When a non-template subclass has no report data, it falls back to the template's own
            // data.
            schema = isTemplatePlugin() ? getTemplateModel().getData() : getTemplateModel().getRptData();
            //默认将模板的数据源给插件
            if (p.test(schema)) {
                schema = getTemplateModel().getData();
            }
            hasCache = false;
        }

        if (!p.test(schema)) {
            spread = JsonSerializerUtil.toSpreadManager(schema);
        } else {
            // buildSpread itself sets this.spread and caches the JSON, so the caching below only
            // repeats that write.
            spread = buildSpread(false);
        }
        // A spread restored from the cache or the parameter is returned unchanged; one derived
        // from the template is passed to updateCellOnUnchangeState with false and then written to
        // the cache.
        if (!hasCache) {
            SpreadUtils.updateCellOnUnchangeState(spread.getBook(), false);
            cacheSpreadModel();
        }
        return spread;
    }

    protected QFilter getQFilterByModelID() {
        return new QFilter(MODEL, "=", getTemplateModel().getModelId());
    }

    /**
     * A base-class id of 0 means the form did not supply one, so the id stored in the template is
     * used instead.
     */
    @Override
    public long getModelId() {
        long id = super.getModelId();
        return id == 0 ? getTemplateModel().getModelId() : id;
    }

    /**
     * With hasSpread true the current spread is reused, its filter is replaced and its row/column
     * domains are reset. getSpreadModel may itself build through the false path when nothing is
     * cached. With false, a new SpreadManager named after the template gets one empty area per
     * AreaRangeEntry.
     */
    protected SpreadManager buildSpread(boolean hasSpread) {
        TemplateModel template = getTemplateModel();
        SpreadManager spread;
        if (hasSpread) {
            spread = getSpreadModel();
            spread.setFilter(builderFiltView());
            spread.getAreaManager().reSetRowColDimDomain();
        } else {
            spread = new SpreadManager(getTemplateModel().getName(), builderFiltView());

            for (AreaRangeEntry e : template.getAreaRangeEntries()) {
                PositionInfo p = new PositionInfo(e.getStartPosition(),
                        e.getAreaRange());
                spread.getAreaManager().addArea(p, new RowDimDomain(), new ColumnDimDomain());
            }
        }


        // Second pass: each area's domains are filled from its row and column entries and rendered
        // into sheet 0 by FreeStyleTemplateBuilder. The area is then registered again under the
        // same PositionInfo with the filled domains.
        if (getTemplateModel().getAreaRangeEntries().size() > 0) {
            for (AreaRangeEntry e : template.getAreaRangeEntries()) {
                PositionInfo p = new PositionInfo(e.getStartPosition(),
                        e.getAreaRange());
                RowDimDomain rowDimDomain = spread.getAreaManager().getRowDimDoman(p);
                ColumnDimDomain colDimDomain = spread.getAreaManager().getColDimDomain(p);
                // Domains can be missing when a reused spread has no area at this position yet;
                // fresh ones keep the build from failing.
                if (rowDimDomain == null) {
                    rowDimDomain = new RowDimDomain();
                }
                if (colDimDomain == null) {
                    colDimDomain = new ColumnDimDomain();
                }
                buildDom(rowDimDomain, e.getRowDimEntries());
                buildDom(colDimDomain, e.getColDimEntries());
                AbstractBuilder builder = new FreeStyleTemplateBuilder(spread.getBook().getSheet(0),
                        spread.getFilter(), rowDimDomain, colDimDomain, p);
                builder.doBuild();
                spread.getAreaManager().addArea(p, rowDimDomain, colDimDomain);
            }
        }
        // Sets the field and the cache before returning, so the next getSpreadModel call returns
        // this spread without building again.
        this.spread = spread;
        getPageCache().put(KEY_SPREAD_MODEL, this.toSerialSpreadModel(spread));
        return spread;
    }

    /**
     * Returns no filter here; subclasses that need a filter view override it, and both build paths
     * pass its result to the spread.
     */
    protected FilterView builderFiltView() {
        return null;
    }

    /**
     * Adds one dimension per detail, then that detail's members in order. A null Member is added
     * as null instead of being skipped, which keeps member positions aligned.
     */
    private void buildDom(Domain dom, List<? extends MembSettingBaseDetail> entries) {
        for (MembSettingBaseDetail rd : entries) {
            Dimension d = rd.getDimension();
            IDimension dim = ObjectConvertUtils.toIDimension(d);
            dom.addDimension(dim);
            for (Member m : rd.getMembers()) {
                dim.addMember(m == null ? null : ObjectConvertUtils.toDimMember(m, dim));
            }

        }
    }


    /**
     * Order is the field, then the page cache, then the form custom parameter, and otherwise an
     * empty TemplateModel. In the last two cases the result is written to the page cache, so later
     * reads come from the cache.
     */
    public TemplateModel getTemplateModel() {
        if (template != null)
            return template;
        String serial = this.getPageCache().get(KEY_TEMPLATE_MODEL);

        Predicate<String> p = (t) -> {
            return StringUtils.isEmpty(t);
        };
        if (p.test(serial)) {
            serial = (String) getFormCustomParam(KEY_TEMPLATE_MODEL);
            if (!p.test(serial))
                template = this.getTemplateModelFromSerial(serial);
            else template = new TemplateModel();
            getPageCache().put(KEY_TEMPLATE_MODEL, toSerialTemplateModel(template));
        } else {
            template = this.getTemplateModelFromSerial(serial);
        }
        return template;
    }

    /**
     * Clears rptData on the in-memory model too, not only in the cached copy. A later
     * getSpreadModel in a non-template plugin then falls back to getData.
     */
    protected void cacheTemplateModel() {
        getTemplateModel().setRptData(null);
        getPageCache().put(KEY_TEMPLATE_MODEL, getTemplateModelSerial());
    }

    /**
     * Writes the given model to the cache but leaves the template field unchanged, so this
     * instance keeps returning its current model.
     */
    protected void cacheTemplateModel(TemplateModel template) {
        this.getPageCache().put(KEY_TEMPLATE_MODEL, toSerialTemplateModel(template));
    }

    protected String getTemplateModelSerial() {
        return toSerialTemplateModel(getTemplateModel());
    }

    protected String getSpreadModelSerial() {
        return toSerialSpreadModel(getSpreadModel());
    }

    protected String getSpreadModelSerial(SpreadManager spread) {
        return toSerialSpreadModel(spread);
    }

    /**
     * Serializes the current spread to JSON and returns the object parsed back from that text.
     */
    public SpreadManager getCopyOfSpread() {
        return getSpreadModelFromSerial(getSpreadModelSerial());
    }

    public void cacheSpreadModel() {
        cacheSpreadModel(getSpreadModel());
    }

    /**
     * Only writes the cache; the spread field keeps whatever object it held before.
     */
    @Override
    public void cacheSpreadModel(SpreadManager spread) {
        this.getPageCache().put(KEY_SPREAD_MODEL, JsonSerializerUtil.toJson(spread));
    }

    /**
     * The data entity number comes from the object's entity type name, and the member entity
     * number comes from its "membermodel" field.
     */
    protected Dimension convertDynaObj2Dimension(DynamicObject dynaObj) {
        Dimension dim = new Dimension();
        dim.setId(dynaObj.getLong("id"));
        dim.setNumber(dynaObj.getString(NUMBER));
        dim.setName(dynaObj.getString("name"));
        dim.setDataEntityNumber(dynaObj.getDataEntityType().getName());
        dim.setMemberEntityNumber(dynaObj.getString("membermodel"));
        return dim;
    }

    /**
     * 该方法用于获取与目标区间相匹配浮动位置信息
     */
    public PositionInfo getMappingFloatPosition(String tarArea) {
        // An AtomicReference is used because the forEach lambda below must assign the result, and
        // a lambda cannot reassign a local variable.
        AtomicReference<PositionInfo> position = new AtomicReference<>(getOverlapPosition(tarArea));
        if (position.get() != null) return position.get();
        // Second pass: a position matches when any of its base points has a dynamic range equal to
        // or overlapping the target. Matches inside one position all set that same position.
        for (PositionInfo e : getSpreadModel().getAreaManager().getPostionInfoSet()) {
            List<BasePointInfo> basePoints = e.getBasePoints();
            if (basePoints == null || basePoints.isEmpty()) continue;
            basePoints.forEach(basePoint -> {
                if (basePoint.getDynaRange().equals(tarArea) || ExcelUtils.isOverlap(basePoint.getDynaRange(), tarArea))
                    position.set(e);
            });
            if (position.get() != null) {
                return position.get();
            }
        }

        // Last resort: the first position, in set iteration order, whose area range
        // ExcelUtils.isBeforeRange reports against the target.
        for (PositionInfo e : getSpreadModel().getAreaManager().getPostionInfoSet()) {
            if (ExcelUtils.isBeforeRange(e.getAreaRange(), tarArea)) {
                return e;
            }
        }
        return null;
    }

    /**
     * True only for an area that has extend info and overlaps the target. Unlike
     * getOverlapPosition, the area is not widened by a row here.
     */
    public boolean isExtDataAreaRanage(String tarArea) {
        for (PositionInfo e : getSpreadModel().getAreaManager().getPostionInfoSet()) {
            if (e.getExtendInfo() != null) {
                String areaRange = e.getAreaRange();
                if (ExcelUtils.isOverlap(areaRange, tarArea))
                    return true;
            }
        }
        return false;
    }

    /**
     * 包含拓展区域
     */
    public PositionInfo getOverlapPosition(String tarArea) {
        return getOverlapPosition(tarArea, true);
    }

    /**
     * Returns the first overlapping position in set iteration order, or null. With isIncludeExt,
     * an area that has extend info is widened one row upward before the test; for example "B3:E9"
     * is tested as "B2:E9", since x is the column and y the row.
     */
    public PositionInfo getOverlapPosition(String tarArea, boolean isIncludeExt) {
        for (PositionInfo e : getSpreadModel().getAreaManager().getPostionInfoSet()) {
            String areaRange = e.getAreaRange();
            //将拓展区域包含在内
            if (isIncludeExt && e.getExtendInfo() != null) {
                String[] split = areaRange.split(":");
                Point point = ExcelUtils.pos2Point(split[0]);
                areaRange = ExcelUtils.xy2Pos(point.x, point.y - 1) + ":" + split[1];
            }
            if (ExcelUtils.isOverlap(areaRange, tarArea)) {
                return e;
            }
        }
        return null;
    }

    /**
     * Collects every overlapping position using the plain area ranges; the extension row is not
     * included.
     */
    public List<PositionInfo> getOverlapPositions(String tarArea) {
        List<PositionInfo> result = new ArrayList<>();
        for (PositionInfo e : getSpreadModel().getAreaManager().getPostionInfoSet()) {
            if (ExcelUtils.isOverlap(e.getAreaRange(), tarArea)) {
                result.add(e);
            }
        }
        return result;
    }

    /**
     * Takes the cell's own dimension text, stores it as the cell value in the model, and pushes
     * that single update to the client.
     */
    protected void invokeJsupdateCellValues(int r, int c) {
        String msg = getEffectiveSheet().getCell(r, c).displayDimMsg();
        getEffectiveSheet().getCell(r, c).setValue(msg);
        List<Map<String, Object>> cellValues = new ArrayList<>();
        cellValues.add(packedUpdateCellMap(r, c, msg));
        invokeSpreadUpdateValueMethod(cellValues);
    }

    /**
     * Formats the given members instead of the cell's own. The text is also stored as the
     * "cross_name" user object so the model keeps it beside the value.
     */
    protected void invokeJsupdateCellValues(int r, int c, List<IDimMember> members) {
        String msg = Cell.formatDimMsg(members);
        getEffectiveSheet().getCell(r, c).setValue(msg);
        getEffectiveSheet().getCell(r, c).setUserObject("cross_name", msg);
        List<Map<String, Object>> cellValues = new ArrayList<>();
        cellValues.add(packedUpdateCellMap(r, c, msg));
        invokeSpreadUpdateValueMethod(cellValues);
    }

    protected void invokeSpreadUpdateValueMethod(List<Map<String, Object>> cellValues) {
        SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), SPREAD_KEY, cellValues);
    }

    /**
     * Builds one entry in the row/column/value shape that invokeUpdataValueMethod expects; the
     * keys come from SpreadProperties.UpdataValueMethod.
     */
    public Map<String, Object> packedUpdateCellMap(int r, int c, Object value) {
        Map<String, Object> valMap = new HashMap();
        valMap.put(SpreadProperties.UpdataValueMethod.R.k(), r);
        valMap.put(SpreadProperties.UpdataValueMethod.C.k(), c);
        valMap.put(SpreadProperties.UpdataValueMethod.V.k(), value);
        return valMap;
    }

    /**
     * Same shape as packedUpdateCellMap but under SetFormulaMethod keys, with the value placed
     * under the formula key F.
     */
    public Map<String, Object> packedSetFormulaCellMap(int r, int c, Object value) {
        Map<String, Object> valMap = new HashMap<String, Object>();
        valMap.put(SpreadProperties.SetFormulaMethod.R.k(), r);
        valMap.put(SpreadProperties.SetFormulaMethod.C.k(), c);
        valMap.put(SpreadProperties.SetFormulaMethod.F.k(), value);
        return valMap;
    }

    /**
     * Returns the area to configure, or throws a KDBizException whose message names the float or
     * loop setting. A null ps means the first registered position in set order, and it is an error
     * when none exist. The matching template area must have at least one row and one column
     * dimension entry.
     */
    protected PositionInfo checkAreaSetting(PositionInfo ps, boolean isFloat) {
        String name = isFloat
                ? ResManager.loadKDString("浮动", "AbstractTemplateBasePlugin_1", FI_BCM_FORMPLUGIN, new Object[0])
                : ResManager.loadKDString("循环", "AbstractTemplateBasePlugin_2", FI_BCM_FORMPLUGIN, new Object[0]);


        if (ps == null) {
            if (getSpreadModel().getAreaManager().getPostionInfoSet().size() <= 0) {
                throw new KDBizException(String.format(
                        ResManager.loadKDString("模板未设置区域，不可设置%s。", "AbstractTemplateBasePlugin_3", FI_BCM_FORMPLUGIN, new Object[0]),
                        name));
            }
            ps = getSpreadModel().getAreaManager().getPostionInfoSet().iterator().next();
        }

        AreaRangeEntry area = getTemplateModel().findAreaByArea(ps.getAreaRange());
        if (area.getRowDimEntries().size() == 0 || area.getColDimEntries().size() == 0) {
            throw new KDBizException(String.format(
                    ResManager.loadKDString("进行%s设置之前必须先设置行列维。", "AbstractTemplateBasePlugin_4", FI_BCM_FORMPLUGIN, new Object[0]),
                    name));
        }
        return ps;
    }

    /**
     * Sends status-bar text for the selected cell built from its "KEY_DIM_FLAG" members. Each
     * member is looked up in the database through its dimension's tree-model entity. If the cell
     * has no such user object an empty status bar is sent; if the list is empty the method returns
     * without sending anything.
     */
    protected void displaySelectCellDimCrossInfoUsedByTemplate() {
        Cell cell = getEffectiveSheet().getCell(getSelectorStartRow(), getSelectorStartCol());
        StatusBarModel statusBarModel = new StatusBarModel();
        if (cell.getUserObject("KEY_DIM_FLAG") != null) {
            List<DimMember> dimMembers = (List) cell.getUserObject("KEY_DIM_FLAG");
            if (dimMembers.isEmpty()) return;
            // The returned entity numbers are not used here. The call can still open the
            // "exit_save" confirm when template areas no longer match the spread.
            findEntityNumBySpecifiedArea(getSpreadSelector().getStartPosition());
            StringBuilder dimMemberDetail = new StringBuilder("[");
            dimMembers.forEach(dimMember -> {
                String dimNumber = dimMember.getDimension().getNumber();
                String entityName = SysDimensionEnum.getMemberTreemodelByNumber(dimNumber);
                String memberNumber = dimMember.getNumber();
                DynamicObject dyna = getMemberInfo(entityName, dimNumber, memberNumber);
                // Each member contributes dimension name, separator, member name, separator,
                // number, then an ADJUST_ACCOUNT separator; the trailing one is removed below
                // before the closing bracket.
                dimMemberDetail.append(dyna.getString("dimension.name")).append(SystemSeparatorChar.LONGNUMBER_SEPARAROT)
                        .append(dyna.getString("name")).append(SystemSeparatorChar.NAME_AND_NUMBER).append(dyna.getString(NUMBER)).append(SystemSeparatorChar.ADJUST_ACCOUNT);
            });
            if (dimMemberDetail.length() > 0)
                dimMemberDetail.deleteCharAt(dimMemberDetail.lastIndexOf(SystemSeparatorChar.ADJUST_ACCOUNT.toString()));
            dimMemberDetail.append("]");
            statusBarModel.setCellNameStr(dimMemberDetail.toString());
        }
        SpreadClientInvoker.invokeSetDisplayContent(getClientViewProxy(), SPREAD_KEY, statusBarModel);
    }

    /**
     * Runs when the template is saved by dimension or has areas. Each area whose spread position
     * contains the selected cell picks a message case from the cell's place relative to the area
     * start: the start cell is 3, the start column is 1, the start row is 2, and any other cell is
     * 4. A later matching area overwrites an earlier one's text. The status bar is always sent,
     * possibly empty.
     */
    protected void showdiplayCellDimMember() {
        int r = getSelectorStartRow();
        int c = getSelectorStartCol();
        Cell cell = getEffectiveSheet().getCell(r, c);
        StatusBarModel statusBarModel = new StatusBarModel();
        if (getTemplateModel().isSaveByDim() || getTemplateModel().getAreaRangeEntries() != null && getTemplateModel().getAreaRangeEntries().size() != 0) {
            for (AreaRangeEntry e : getTemplateModel().getAreaRangeEntries()) {
                // xy2Pos takes the column first, so (c, r) becomes the cell's A1-style address.
                String position = ExcelUtils.xy2Pos(c, r);
                PositionInfo spreadPositionInfo = getSpreadModel().getAreaManager().findPositionInfo(e.getStartPosition(), e.getAreaRange());
                if (spreadPositionInfo != null) {
                    String spreadArea = spreadPositionInfo.getAreaRange();
                    if (ExcelUtils.isWithInScope(spreadArea, position)) {
                        List<String> rowDim = getDimNumber(e, true);
                        List<String> colDim = getDimNumber(e, false);
                        Point point = ExcelUtils.pos2Point(spreadPositionInfo.getStartPosition());
                        StringBuilder dimMemberDetail = new StringBuilder();
                        if (c == point.x && r == point.y) {
                            dimMemberDetail = constructMessage(null, 3, point, cell);
                        } else if (c == point.x) {
                            dimMemberDetail = constructMessage(rowDim, 1, point, cell);
                        } else if (r == point.y) {
                            dimMemberDetail = constructMessage(colDim, 2, point, cell);
                        } else {
                            dimMemberDetail = constructMessage(null, 4, point, cell);
                        }

                        if (dimMemberDetail != null && StringUtils.isNotEmpty(dimMemberDetail.toString()))
                            statusBarModel.setCellNameStr(dimMemberDetail.toString());
                    }
                }
            }
        }
        SpreadClientInvoker.invokeSetDisplayContent(getClientViewProxy(), SPREAD_KEY, statusBarModel);
    }

    /**
     * Combines three lists: the cell's own members, the column-header cell at (start row, cell
     * column) and the row-header cell at (cell row, start column). A missing list falls back to
     * the shared empty realDims. Returns null when nothing is collected, and the caller then
     * leaves the status bar text unset.
     */
    private StringBuilder constructMessage(List<String> list, int value, Point point, Cell cell) {
        List<DimMember> realDims = new ArrayList<>(8);
        List<DimMember> userObject = cell.getUserObject("KEY_DIM_FLAG") != null ? ((List) cell.getUserObject("KEY_DIM_FLAG")) : realDims;
        List<DimMember> colCellDims = getEffectiveSheet().getCell(point.y, cell.getCol()).getUserObject("KEY_DIM_FLAG") != null ? ((List) getEffectiveSheet().getCell(point.y, cell.getCol()).getUserObject("KEY_DIM_FLAG")) : realDims;
        List<DimMember> rowCellDims = getEffectiveSheet().getCell(cell.getRow(), point.x).getUserObject("KEY_DIM_FLAG") != null ? (List) getEffectiveSheet().getCell(cell.getRow(), point.x).getUserObject("KEY_DIM_FLAG") : realDims;

        switch (value) {
            case 1:
                // Case 1, a cell in the start column: its own members come first, followed by
                // column-header members whose dimension is not one of this area's row dimensions.
                realDims = cloneDimMemberList(userObject);
                //如果表头存在相同的维度，取表头取消对应的维度
                realDims.addAll(deleteDims(list, colCellDims));
                break;
            case 2:
                //活动单元格到表头维度
                realDims.addAll(deleteDims(list, rowCellDims));
                realDims.addAll(userObject);
                break;
            case 3:
                realDims = userObject;
                break;
            default:
                //取行表头 + 列表头
                realDims.addAll(rowCellDims);
                realDims.addAll(colCellDims);
                break;
        }
        if (realDims.isEmpty()) return null;
        StringBuilder dimMemberDetail = new StringBuilder("[");
        getDimMemberDetail(realDims, dimMemberDetail);
        if (dimMemberDetail.length() > 0)
            dimMemberDetail.deleteCharAt(dimMemberDetail.lastIndexOf(SystemSeparatorChar.ADJUST_ACCOUNT.toString()));
        dimMemberDetail.append("]");
        return dimMemberDetail;
    }

    /**
     * Each copy keeps the name, number and the same dimension object, and passes null as the third
     * constructor argument. Callers can then remove or add entries without touching the cell's
     * stored list.
     */
    public List<DimMember> cloneDimMemberList(List<DimMember> cellDims) {
        List<DimMember> dimMemberList = new ArrayList<>(cellDims.size());
        cellDims.forEach(dimMember -> {
            DimMember cloneMember = new DimMember(dimMember.getName(), dimMember.getNumber(), null,
                    dimMember.getDimension());
            dimMemberList.add(cloneMember);
        });
        return dimMemberList;
    }

    /**
     * Works on a copy, so the cell's user object is left intact. Members whose dimension number is
     * in the list are dropped; for example, with list ["A"], a member of dimension "A" is removed.
     */
    private List<DimMember> deleteDims(List<String> list, List<DimMember> cellDims) {
        List<DimMember> dimMemberList = cloneDimMemberList(cellDims);
        Iterator<DimMember> iterator = dimMemberList.iterator();
        while (iterator.hasNext()) {
            DimMember next = iterator.next();
            if (list.contains(next.getDimension().getNumber())) iterator.remove();
        }
        return dimMemberList;
    }

    /**
     * 获取维度编码
     */
    protected List<String> getDimNumber(AreaRangeEntry e, boolean isRow) {
        List<String> dimNumbers = new ArrayList<>(8);
        if (isRow && e.getRowDimEntries() != null) {
            e.getRowDimEntries().forEach(rowDimensionEntry -> dimNumbers.add(rowDimensionEntry.getDimension().getNumber()));
        } else if (!isRow && e.getColDimEntries() != null) {
            e.getColDimEntries().forEach(colDimensionEntry -> dimNumbers.add(colDimensionEntry.getDimension().getNumber()));
        }
        return dimNumbers;
    }

    /**
     * Skips a member whose dimension name plus separator already appears in the text, so the first
     * member of each dimension wins and the order of the input list sets precedence.
     */
    private StringBuilder getDimMemberDetail(List<DimMember> dimMembers, StringBuilder dimMemberDetail) {
        dimMembers.forEach(dimMember -> {
            //去重
            if (dimMemberDetail.indexOf(dimMember.getDimension().getName() + SystemSeparatorChar.LONGNUMBER_SEPARAROT) < 0) {
                dimMemberDetail.append(dimMember.getDimension().getName()).append(SystemSeparatorChar.LONGNUMBER_SEPARAROT)
                        .append(dimMember.getName()).append(SystemSeparatorChar.NAME_AND_NUMBER).append(dimMember.getNumber())
                        .append(SystemSeparatorChar.ADJUST_ACCOUNT);
            }
        });
        return dimMemberDetail;
    }

    /**
     * Collects member entity numbers, row dimensions before column dimensions, from every template
     * area whose spread position contains the position. If an area has no matching spread
     * position, a Yes/No confirm with callback id "exit_save" is shown and the scan stops. Returns
     * null when nothing was collected.
     */
    protected String[] findEntityNumBySpecifiedArea(String position) {
        List<String> items = new ArrayList<>();
        for (AreaRangeEntry e : getTemplateModel().getAreaRangeEntries()) {
            PositionInfo spreadPositionInfo = getSpreadModel().getAreaManager().findPositionInfo(e.getStartPosition(), e.getAreaRange());
            if (spreadPositionInfo == null) {
                getView().showConfirm(ResManager.loadKDString("维度设置发生变化，请还原我的模板。", "AbstractMultiReportPlugin_203", FI_BCM_FORMPLUGIN, new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener("exit_save", this));
                break;
            }
            String spreadArea = spreadPositionInfo.getAreaRange();
            if (ExcelUtils.isWithInScope(spreadArea, position)) {
                items.addAll(collectEntityNumbers(e.getRowDimEntries()));
                items.addAll(collectEntityNumbers(e.getColDimEntries()));
            }
        }
        if (!items.isEmpty()) return items.toArray(new String[0]);
        return null;
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        String key = e.getCallBackId();
        // Closes the view for the "exit_save" callback and does not check which button was
        // pressed.
        if ("exit_save".equals(key)) {
            getView().close();
        }
    }

    protected List<String> collectEntityNumbers(List<? extends MembSettingBaseDetail> details) {
        // Guava's Lists.transform returns a lazy view that recomputes each element on access;
        // callers here copy it with addAll.
        return Lists.transform(details, detail -> detail.getDimension().getMemberEntityNumber());
    }

    /**
     * Finds the member by number within the given dimension number and the current model id
     * (getModelId, which falls back to the template's id). It selects only the fields the
     * status-bar text reads.
     */
    protected DynamicObject getMemberInfo(String entityNum, String dimNum, String membNum) {
        QFilter filter = new QFilter(NUMBER, "=", membNum);
        filter.and(new QFilter("dimension.number", "=", dimNum));
        filter.and(new QFilter(MODEL, "=", getModelId()));
        return QueryServiceHelper.queryOne(entityNum, "id,number,name,dimension.name", new QFilter[]{filter});
    }

    public String getSUFFIX() {
        return SUFFIX;
    }

    /**
     * Registers F8, F10 and F11 with action names that equal the public methods openDebug,
     * showDebugSwitcher and showCalcFormulaDebug below.
     */
    protected void registSpreadShortcutKey() {
        SpreadClientInvoker.invokeRegistShortcutKey(getClientViewProxy(), getSpreadKey(), "openDebug", "F8", true, true, true);
        SpreadClientInvoker.invokeRegistShortcutKey(getClientViewProxy(), getSpreadKey(), "showDebugSwitcher", "F10", true, true, true);
        SpreadClientInvoker.invokeRegistShortcutKey(getClientViewProxy(), getSpreadKey(), "showCalcFormulaDebug", "F11", true, true, true);
    }

    public void showCalcFormulaDebug() {
        FormShowParameter formparam = new FormShowParameter();
        formparam.setFormId("bcm_calcformuladebug");
        formparam.setParentPageId(getView().getPageId());
        formparam.getOpenStyle().setShowType(ShowType.Modal);
        getView().showForm(formparam);
    }

    /**
     * Opens the query main page as a new tab in the parent view's "_submaintab_" container, with
     * this view as parent form and page. Because the form is shown through the parent view, that
     * view's pending actions are sent with sendFormAction.
     */
    public void openDebug() {
        FormShowParameter formShowParameter = new FormShowParameter();
        IFormView parentView = getView().getParentView();
        formShowParameter.setFormId("bcm_query_mainpage");
        formShowParameter.getOpenStyle().setShowType(ShowType.NewTabPage);
        formShowParameter.getOpenStyle().setTargetKey("_submaintab_");
        formShowParameter.setParentFormId(this.getView().getEntityId());
        formShowParameter.setParentPageId(this.getView().getPageId());
        parentView.showForm(formShowParameter);
        this.getView().sendFormAction(parentView);
    }

    public void showDebugSwitcher() {
        FormShowParameter formparam = new FormShowParameter();
        formparam.setFormId("bcm_debugsetting");
        formparam.setParentPageId(getView().getPageId());
        formparam.getOpenStyle().setShowType(ShowType.Modal);
        getView().showForm(formparam);
    }

    /**
     * The first call wraps the base page cache and registers the wrapper as the view's IPageCache
     * service, so later IPageCache lookups on the view get the proxy. It needs a view, which
     * setView provides before calling it.
     */
    public IPageCache getPageCache() {
        if (pageCacheProxy == null) {
            IPageCacheProxy.PageCacheProxy cacheProxy = new IPageCacheProxy.PageCacheProxy(super.getPageCache());
            pageCacheProxy = cacheProxy.getProxy();
            proxy = cacheProxy;
            getView().addService(IPageCache.class, pageCacheProxy);
        }
        return pageCacheProxy;
    }

    /**
     * 页面销毁，提交所有缓存，重置pageCache服务，记录缓存监控日志
     */
    @Override
    public void destory() {
        super.destory();
        // Nothing is pushed or restored when getPageCache was never called, since the proxy is
        // created there.
        if (proxy != null) {
            forcePushCache();
            // Puts the unwrapped cache back as the view's IPageCache service before the proxy's
            // monitor data is logged.
            getView().addService(IPageCache.class, proxy.getOriginalPageCache());
            log.info(String.format("class[%s],bcm-pageCache-monitor-->%s", this.getClass().getSimpleName(), proxy.toJsonMonitor()));
        }
    }

    /**
     * 强制前端提交所有缓存
     */
    protected void forcePushCache() {
        // Runs the beforeDestroy hook first, so subclasses can still write to the cache before the
        // proxy pushes its entries.
        if (proxy != null) {
            beforeDestroy();
            proxy.pushCache();
        }
    }

    protected void beforeDestroy() {
        //可自定义重写，在提交缓存之前执行
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
    }

    @Override
    public void setView(IFormView formView) {
        super.setView(formView);
        // Returns early after the first call, so the interceptor is installed at most once per
        // plugin instance; super.setView still runs each time.
        if (isInitFormViewInterceptor) return;
        getPageCache();
        FormViewPluginProxy viewProxy = formView.getService(FormViewPluginProxy.class);
        // A view service whose class name contains "CGLIB" is not wrapped again. Otherwise the
        // existing service is wrapped, its plugins are registered on the wrapper, and the wrapper
        // replaces it as the view's FormViewPluginProxy.
        if (viewProxy != null && !viewProxy.getClass().getName().contains("CGLIB")) {
            FormViewPluginProxy proxyService = (FormViewPluginProxy) new Interceptor(viewProxy, new ITransationHandle() {
                @Override
                public void beforeTransation(Method method, Object[] args) {

                }

                @Override
                public void afterTransation(Method method, Object[] args) {
                    // After any fireClosedCallBack or fireConfirmedCallBack, destory runs on every
                    // plugin implementing ISupportPageCacheProxy, which pushes each plugin's
                    // cache. The cast throws ClassCastException for an implementer that does not
                    // extend AbstractFormPlugin.
                    if ("fireClosedCallBack".equals(method.getName())
                            || "fireConfirmedCallBack".equals(method.getName())) {
                        for (IFormPlugin pl : viewProxy.getPlugIns()) {
                            if (ISupportPageCacheProxy.class.isAssignableFrom(pl.getClass())) {
                                AbstractFormPlugin.class.cast(pl).destory();
                            }
                        }
                    }
                }
            }).createProxy();
            proxyService.registerPlugins(viewProxy.getPlugIns());
            formView.addService(FormViewPluginProxy.class, proxyService);
        }
        isInitFormViewInterceptor = true;
    }

    /**
     * 推送前端缓存以及必要数据，用于{@link ISupportPageCacheProxy}代理插件关闭提交数据
     */
    @Override
    public void pushCache() {
        forcePushCache();
    }

    /**
     * Clears formulas from the given cells and returns one formula-clear entry per cleared cell.
     * An explicit {row, col} selection list takes precedence; otherwise the selector's rectangle
     * is scanned inclusively, so rows 2 to 3 and columns 1 to 2 visit four cells. A null
     * cellValues skips saving the old values.
     */
    public static List<Map<String, Object>> JudgeNeedClearFormula(Sheet sheet, SpreadSelector selector, List<Map<String, Integer>> selections, List<Map<String, Object>> cellValues) {
        List<Map<String, Object>> cellFormulas = new ArrayList<>(12);
        if (selections != null && selections.size() > 0) {
            for (Map<String, Integer> selection : selections) {
                Integer row = selection.get("row");
                Integer col = selection.get("col");
                Cell cell = sheet.getCell(row, col);
                clearCell(cell, cellFormulas, cellValues);
            }
        } else {
            for (int i = selector.getStartRow(); i < selector.getEndRow() + 1; i++) {
                for (int j = selector.getStartCol(); j < selector.getEndCol() + 1; j++) {
                    Cell cell = sheet.getCell(i, j);
                    clearCell(cell, cellFormulas, cellValues);
                }
            }
        }
        return cellFormulas;
    }

    /**
     * Only cells with a formula are touched: the client entry carries a null formula, the model's
     * formula is cleared, and a non-null current value is also added to cellValues so it can be
     * written back.
     */
    private static void clearCell(Cell cell, List<Map<String, Object>> cellFormulas, List<Map<String, Object>> cellValues) {
        if (cell.hasFormula()) {
            Map<String, Object> e = new HashMap<>(3);
            e.put(SpreadProperties.SetFormulaMethod.R.k(), cell.getRow());
            e.put(SpreadProperties.SetFormulaMethod.C.k(), cell.getCol());
            e.put(SpreadProperties.SetFormulaMethod.F.k(), null);
            if (cell.getValue() != null && cellValues != null) {
                Map<String, Object> eV = new HashMap<>(3);
                eV.put(SpreadProperties.SetFormulaMethod.R.k(), cell.getRow());
                eV.put(SpreadProperties.SetFormulaMethod.C.k(), cell.getCol());
                eV.put(SpreadProperties.UpdataValueMethod.V.k(), cell.getValue());
                cellValues.add(eV);
            }
            cellFormulas.add(e);
            cell.setFormula(null);
        }
    }

    /**
     * Returns null when a formula may be added, otherwise a message. Cells holding unit, date or
     * currency weave formulas are refused first. Templates not saved by dimension and cells
     * outside the data area are allowed. View-point members, the extension area and the cell's own
     * members are then checked in that order.
     */
    protected String checkCanAddFormula(int row, int col) {
        String formula = getEffectiveSheet().getCell(row, col).getFormula();
        if (formula != null && ((formula.startsWith(WeaveInfoEnum.UNIT.getFormlua()))
                || formula.startsWith(WeaveInfoEnum.DATE.getFormlua())
                || formula.startsWith(WeaveInfoEnum.CURRENCY.getFormlua()))) {
            return ResManager.loadKDString("此单元格已包含编制信息，不可添加公式", "MultiViewTemplateProcess_42", FI_BCM_FORMPLUGIN, new Object[0]);
        }
        TemplateModel templatemodel = getTemplateModel();
        Long modelid = 0L;
        // Reading the model id serves as the read-only test: any exception returns the read-only
        // message.
        try {
            modelid = templatemodel.getModelId();
        } catch (Exception e) {
            return ResManager.loadKDString("该页面只读，请返回上一页面设置公式。", "TemplateFormulaViewPlugin_4", FI_BCM_FORMPLUGIN, new Object[0]);
        }
        if (!templatemodel.isSaveByDim()) {
            return null;
        }
        TemplateVerification templateVerification = new TemplateVerification(this, "template_spread");

        if (!templateVerification.isOnDataAreaRange(row, col))
            //不在数据区域直接不验证
            return null;
        String msg1;
        msg1 = checkCanAddFormulaForView();
        if (StringUtils.isNotEmpty(msg1)) return msg1;

        // The area is looked up from the whole selector rectangle, including the extension row,
        // rather than from row and col alone; no overlapping area means no further check.
        PositionInfo e = getOverlapPosition(getSpreadSelector().getRect());

        if (e == null) {
            return null;
        } else if (e.getExtendInfo() != null) {
            return ResManager.loadKDString("报表模板中拓展数据区域不可填写公式。", "MultiViewTemplateProcess_91", FI_BCM_FORMPLUGIN, new Object[0]);
        }
        msg1 = checkRowAndCol(row, col, e);
        if (StringUtils.isNotEmpty(msg1))
            return msg1;
        return null;
    }

    /**
     * Checks each view-point dimension and member pair with TempFormulaUtil and returns the first
     * non-empty message; the read-only test matches checkCanAddFormula.
     */
    public String checkCanAddFormulaForView() {
        TemplateModel templatemodel = getTemplateModel();
        Long modelid = 0L;
        try {
            modelid = templatemodel.getModelId();
        } catch (Exception e) {
            return ResManager.loadKDString("该页面只读，请返回上一页面设置公式。", "TemplateFormulaViewPlugin_4", FI_BCM_FORMPLUGIN, new Object[0]);
        }
        Iterator<ViewPointDimensionEntry> iter = templatemodel.getViewPointDimensionEntries().iterator();

        while (iter.hasNext()) {
            ViewPointDimensionEntry viewentry = iter.next();
            String number = viewentry.getMember().getNumber();
            String msg = TempFormulaUtil.checkDimCombinationForFormula(viewentry.getDimension().getNumber(), number, modelid);
            if (StringUtils.isNotEmpty(msg)) {
                return msg;
            }

        }
        return null;
    }

    /**
     * Returns the first template area, in entry order, that overlaps the target, or null.
     */
    protected AreaRangeEntry getOverlapAreaRange(String tarArea) {
        for (AreaRangeEntry e : getTemplateModel().getAreaRangeEntries()) {
            if (ExcelUtils.isOverlap(e.getAreaRange(), tarArea)) {
                return e;
            }
        }
        return null;
    }

    /**
     * For a floating position, finds the first base point whose dynamic range covers the cell
     * along its float axis. Horizontal base points compare columns and others compare rows; for
     * example, with horizontal range "C5:F8", any cell in column D matches whatever its row. From
     * that base point, the first dynamic member scope of each non-floated inner line is collected.
     */
    private Pair<List<IDimMember>, List<DynaMembScopeInfo>> getCellDimMember(int r, int c, PositionInfo e) {
        String[] split = e.getAreaRange().split(":");
        Point startPoint = ExcelUtils.pos2Point(split[0]);
        List<DynaMembScopeInfo> dynaMembScopeInfos = new ArrayList<>(16);
        boolean isDirect = false;
        boolean isFloatArea = false;
        //查找单元格所在的浮动区域
        if (e.isFloatPosition()) {
            for (BasePointInfo baseInfo : e.getBasePoints()) {
                isDirect = baseInfo.isDirectHoriz();
                split = baseInfo.getDynaRange().split(":");
                Point startDyn = ExcelUtils.pos2Point(split[0]);
                Point endDyn = ExcelUtils.pos2Point(split[1]);
                if (isDirect) {
                    isFloatArea = c >= startDyn.x && c <= endDyn.x;
                } else {
                    isFloatArea = r >= startDyn.y && r <= endDyn.y;
                }
                if (isFloatArea) {
                    baseInfo.getBasePointInnerLineInfo().forEach(basePointInnerLineInfo -> {
                        if (!basePointInnerLineInfo.isFloated())
                            dynaMembScopeInfos.add(basePointInnerLineInfo.getDynaMembScopes().get(0));
                    });
                    break;
                }
            }
        }
        return Pair.onePair(getCellFixedDimMember(r, c, e, isFloatArea, isDirect, startPoint), dynaMembScopeInfos);
    }

    /**
     * Limits members to the row and column dimensions of the template area overlapping this
     * position. In a float area only the header on the fixed side is read. Otherwise the same four
     * cell cases as constructMessage apply, and the start cell supplies whichever header side the
     * cell itself does not. Because addDimMember skips a dimension already listed, earlier calls
     * take precedence.
     */
    private List<IDimMember> getCellFixedDimMember(int r, int c, PositionInfo e, boolean isFloatArea, boolean isDirect, Point startPoint) {
        List<IDimMember> memberList = new ArrayList<>(16);
        Cell cell = getEffectiveSheet().getCell(r, c);
        AreaRangeEntry areaRange = getOverlapAreaRange(e.getAreaRange());
        Set<String> rowDim = new HashSet<>(16), colDim = new HashSet<>(16), emptySet = new HashSet<>(16);
        areaRange.getRowDimEntries().forEach(rowDimensionEntry -> rowDim.add(rowDimensionEntry.getDimension().getNumber()));
        areaRange.getColDimEntries().forEach(colDimensionEntry -> colDim.add(colDimensionEntry.getDimension().getNumber()));
        if (isFloatArea) {
            if (isDirect) {
                Cell rowCell = getEffectiveSheet().getCell(r, startPoint.x);
                addDimMember(memberList, rowCell, rowDim, emptySet);
            } else {
                Cell colCell = getEffectiveSheet().getCell(startPoint.y, c);
                addDimMember(memberList, colCell, emptySet, colDim);
            }
        } else {
            if (c == startPoint.x && r == startPoint.y) {
                addDimMember(memberList, cell, rowDim, colDim);
            } else if (c == startPoint.x) {
                addDimMember(memberList, cell, rowDim, emptySet);
                Cell colCell = getEffectiveSheet().getCell(startPoint.y, startPoint.x);
                addDimMember(memberList, colCell, emptySet, colDim);

            } else if (r == startPoint.y) {
                addDimMember(memberList, cell, emptySet, colDim);
                Cell rowCell = getEffectiveSheet().getCell(startPoint.y, startPoint.x);
                addDimMember(memberList, rowCell, rowDim, emptySet);
            } else {
                Cell colCell = getEffectiveSheet().getCell(startPoint.y, c);
                addDimMember(memberList, colCell, emptySet, colDim);
                Cell rowCell = getEffectiveSheet().getCell(r, startPoint.x);
                addDimMember(memberList, rowCell, rowDim, emptySet);
            }
        }
        return memberList;
    }

    /**
     * Adds a cell member only when its dimension is not yet in the list and belongs to either
     * allowed set; a cell without user-object members adds nothing.
     */
    private void addDimMember(List<IDimMember> memberList, Cell cell, Set<String> rowDim, Set<String> colDim) {
        List<IDimMember> fromUserObject = cell.getMemberFromUserObject();
        if (fromUserObject == null || fromUserObject.isEmpty()) return;
        fromUserObject.forEach(userObj -> {
            String dimNumber = userObj.getDimension().getNumber();
            boolean isExit = false;
            for (IDimMember member : memberList) {
                if (dimNumber.equals(member.getDimension().getNumber())) {
                    isExit = true;
                    break;
                }
            }
            if (!isExit && (rowDim.contains(dimNumber) || colDim.contains(dimNumber))) {
                memberList.add(userObj);
            }
        });
    }

    /**
     * Checks the fixed cell members first, then the floating scope members, against the template's
     * model id, and returns the first non-null message; if every check passes, the result is null.
     */
    public String checkRowAndCol(int row, int col, PositionInfo e) {
        Pair<List<IDimMember>, List<DynaMembScopeInfo>> pair = getCellDimMember(row, col, e);
        List<IDimMember> memberFromUserObject = pair.p1;
        List<DynaMembScopeInfo> dynaMembScopeInfos = pair.p2;
        String msg1 = null;
        for (IDimMember member :
                memberFromUserObject) {
            msg1 = TempFormulaUtil.checkDimCombinationForFormula(member.getDimension().getNumber(), member.getNumber(), getTemplateModel().getModelId());
            if (msg1 != null) return msg1;
        }

        if (!dynaMembScopeInfos.isEmpty()) {
            for (DynaMembScopeInfo membScopeInfo : dynaMembScopeInfos) {
                IDimMember member = membScopeInfo.getMember();
                msg1 = TempFormulaUtil.checkDimCombinationForFormula(member.getDimension().getNumber(), member.getNumber(), getTemplateModel().getModelId());
                if (msg1 != null) return msg1;
            }
        }
        return msg1;
    }
}
