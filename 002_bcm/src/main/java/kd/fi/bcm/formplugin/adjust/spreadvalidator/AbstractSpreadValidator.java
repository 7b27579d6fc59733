package kd.fi.bcm.formplugin.adjust.spreadvalidator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import kd.fi.bcm.business.adjust.model.AdjustModel;
import kd.fi.bcm.business.adjust.model.CommDimensionEntry;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.EntrySourceEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.adjust.model.AdjustErrorCatcher;
import kd.fi.bcm.formplugin.util.AdjustModelUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;

/**
 * Base of the checks run on the adjustment entry sheet before an action: the sheet's columns are found by their
 * keys in the header row, the entry rows are the rows below it holding data, and errors go to the error catcher.
 */
public abstract class AbstractSpreadValidator {

    private AdjustErrorCatcher errorCatcher;
    private AdjustOperationContext ctx;
    private AdjustModel adjustModel;
    private Sheet sheet;
    private Map<String, Integer> indexMap = new HashMap<>(16);
    private List<Integer> effectRows;
    private Map<String, Long> commonMemMap;
    private final Map<Integer, Map<String, Long>> rowDimCache = new HashMap<>(16);
    private final Map<String, Set<Long>> spreadMemIdCache = new HashMap<>(16);

    public void setErrorCatcher(AdjustErrorCatcher errorCatcher) {
        this.errorCatcher = errorCatcher;
    }

    public void setCtx(AdjustOperationContext ctx) {
        this.ctx = ctx;
    }

    public AdjustOperationContext getCtx() {
        return ctx;
    }

    /** The entry and its sheet to check; the caches of an earlier check are dropped. */
    public void setCheckData(AdjustModel adjustModel, Sheet sheet) {
        this.adjustModel = adjustModel;
        this.sheet = sheet;
        this.indexMap = AdjustModelUtil.createOrGetIndexMap(sheet);
        this.effectRows = null;
        this.commonMemMap = null;
        this.rowDimCache.clear();
        this.spreadMemIdCache.clear();
    }

    public void validate() {
        beforeValidate();
        dealValidate();
    }

    protected abstract void beforeValidate();

    protected abstract void dealValidate();

    protected abstract String getValidatorKey();

    /** The rows below the header that hold a value or a member in one of the entry columns. */
    public List<Integer> getEffectRows() {
        if (effectRows == null) {
            effectRows = new ArrayList<>(16);
            for (int row = 1; row < sheet.getMaxRowCount(); row++) {
                for (Integer col : indexMap.values()) {
                    Cell cell = sheet.getCell(row, col);
                    if (!cell.isNullValue() || cell.getUserObject("membid") != null) {
                        effectRows.add(row);
                        break;
                    }
                }
            }
        }
        return effectRows;
    }

    protected void iterator(Consumer<Integer> rowConsumer) {
        getEffectRows().forEach(rowConsumer);
    }

    /** Linkage rows are not checked when creating linkage entries, nor difference rows when adding difference entries. */
    protected boolean needCheck(Integer row) {
        if ("btn_createlinkage".equals(getOperationKey())) {
            Object source = getCell(row, "entrysource").getValue();
            if (source != null && EntrySourceEnum.getLinkListToString().contains(source.toString())) {
                return false;
            }
        }
        return !("btn_adddiffentry".equals(getOperationKey()) && "2".equals(String.valueOf(getCell(row, "entryrowtype").getValue())));
    }

    protected void addErrorMessage(int row, String message) {
        errorCatcher.collectErrorMsg(row, message);
    }

    protected String getOperationKey() {
        return (String) ctx.getSingleUserObject("OperationKey");
    }

    protected AdjustModel getAdjustModel() {
        return adjustModel;
    }

    protected Sheet getEffectiveSheet() {
        return sheet;
    }

    /** The cell of the column with the key (a field or dimension number) on the row; an empty cell when the sheet has no such column. */
    protected Cell getCell(int row, String key) {
        Integer col = indexMap.get(key);
        return col == null ? new Cell(row, -1) : sheet.getCell(row, col);
    }

    /** The header's members by dimension number ("bcm_mergenode" for the merge node); 0 for an empty member. */
    protected Map<String, Long> getCommonMemMap() {
        if (commonMemMap == null) {
            commonMemMap = new LinkedHashMap<>(16);
            for (CommDimensionEntry com : adjustModel.getCommDimensionEntries()) {
                if (AdjustModelUtil.MERGENODE.equals(com.getNumber())) {
                    commonMemMap.put(AdjustModelUtil.MERGENODE, adjustModel.getMergeId());
                } else {
                    commonMemMap.put(com.getDimension().getNumber(), com.getMember() == null ? 0L : com.getMember().getId());
                }
            }
        }
        return commonMemMap;
    }

    /** The row's members by dimension number (the merge node as "bcm_mergenode"); 0 for an empty cell. */
    protected Map<String, Long> getRowDimDataFromCache(Integer row) {
        return rowDimCache.computeIfAbsent(row, r -> {
            Map<String, Long> dims = new LinkedHashMap<>(16);
            for (Map.Entry<String, Integer> col : indexMap.entrySet()) {
                if (isDimensionColumn(col.getKey())) {
                    dims.put(col.getKey(), LongUtil.toLong(sheet.getCell(r, col.getValue()).getUserObject("membid")));
                }
            }
            return dims;
        });
    }

    /** The members of a dimension's column over all entry rows. */
    protected Set<Long> getSpreadMemIdSetByDimNumFromCache(String dimNum) {
        return spreadMemIdCache.computeIfAbsent(dimNum, d -> {
            Set<Long> ids = new LinkedHashSet<>(16);
            if (indexMap.containsKey(d)) {
                for (Integer row : getEffectRows()) {
                    Object membid = getCell(row, d).getUserObject("membid");
                    if (membid != null) {
                        ids.add(LongUtil.toLong(membid));
                    }
                }
            }
            return ids;
        });
    }

    /** The numbers of the currencies that have their own amount columns ("rate_X", "debit_X", ...). */
    protected List<String> getMultipleCurrency(boolean isIncludeDefaultCurrency) {
        Set<String> numbers = new LinkedHashSet<>(8);
        for (String key : indexMap.keySet()) {
            if (key != null && (key.startsWith("rate_") || key.startsWith("credit_") || key.startsWith("debit_") || key.startsWith("summoney_"))) {
                String[] split = key.split("_");
                if (split.length > 1) {
                    numbers.add(split[1]);
                }
            }
        }
        List<String> result = new ArrayList<>(numbers);
        if (isIncludeDefaultCurrency && getCommonMemMap().get("Currency") != null) {
            String currency = MemberReader.findMemberById(getModelNum(), "bcm_currencymembertree", getCommonMemMap().get("Currency")).getNumber();
            if (currency != null) {
                result.add(currency);
            }
        }
        return result;
    }

    /**
     * The entry keeps amounts in several currencies: a multi-currency entry, unless it is a RAdj entry with a Currency
     * column, the same rule as RptAdjustOffsetPlugin's isMultiCurrencySave.
     */
    protected boolean isMultiCurrencySave() {
        return (!"RAdj".equals(adjustModel.getProcess()) || !indexMap.containsKey("Currency"))
                && "1".equals(adjustModel.getMultiplecurrency());
    }

    protected boolean isZero(BigDecimal value) {
        return value == null || BigDecimal.ZERO.compareTo(value) == 0;
    }

    protected long getModelId() {
        return adjustModel.getModelId();
    }

    protected String getModelNum() {
        return MemberReader.findModelNumberById(getModelId());
    }

    protected SchemeContext getSctx() {
        return ctx.getSctx();
    }

    private static boolean isDimensionColumn(String key) {
        if (key == null || AdjustModelUtil.NOT_DIMENSION.contains(key) || AdjustModelUtil.CALCULATE_CONTENT.equals(key)) {
            return false;
        }
        return !(key.startsWith("rate_") || key.startsWith("credit_") || key.startsWith("debit_") || key.startsWith("summoney_"));
    }
}
