/*
 * Loads the target scenario, year and period members at construction, before any other step needs
 * them. beforeExcute then builds the scheme context, the annual carry schemes, the convert and
 * rate-difference services for the target, and the ManualJournal audit-trail member; these must
 * exist before dealAdjustDatas runs. dealAdjustDatas clones one source header and its rows and
 * buffers the result in copies under the source id. afterExcute saves each buffered set, records
 * success for its source and empties the buffer.
 */
package kd.fi.bcm.business.adjust.operation;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.adjust.convert.AdjustConvertService;
import kd.fi.bcm.business.adjust.convert.AdjustRateDiffCreateService;
import kd.fi.bcm.business.adjust.util.AdjustConvertUtil;
import kd.fi.bcm.business.scale.CurrencyScaleHandler;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.scheme.LossCarryScheme;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ElimRptAdjSourceTypeEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.adjust.AdjustLinkCreateEnum;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;
import kd.fi.bcm.common.util.GlobalIdUtil;

/**
 * Copies adjustments into a target scenario, year and period: each source header and its rows
 * are cloned, re-pointed at the target, converted when they carry foreign currencies and saved
 * as new temporary-saved adjustments. Subclasses adjust the header and the rows.
 */
public abstract class AdjustCopyOperation extends AbstractAdjustOperation {

    /**
     * Both the converted and the pre-conversion debit, credit and sum amounts are rounded by
     * dealEntryPrecision.
     */
    private static final String[] AMOUNT_FIELDS = {"debit", "credit", "summoney", "cvtbeforedebit",
            "cvtbeforecredit", "cvtbeforesummoney"};

    protected DynamicObject tarScene;
    protected DynamicObject tarYear;
    protected DynamicObject tarPeriod;
    protected Long srcScene;
    protected long srcYear;
    protected long srcPeriod;
    /** The audit trail member of manual journals, given to copied automatic and linked rows. */
    protected DynamicObject manJourMem;
    private final boolean createRateDiff;
    private SchemeContext sctx;
    private List<LossCarryScheme> lossCarrySchemes;
    private AdjustConvertService convertService;
    private AdjustRateDiffCreateService rateDiffService;
    /**
     * Maps a source adjustment id to its new header followed by its new rows. If a source id is
     * processed twice, only its last copy is kept and saved.
     */
    private final Map<Long, List<DynamicObject>> copies = new HashMap<>(16);

    public AdjustCopyOperation(Long modelId, Long tarScene, Long tarYear, Long tarPeriod, List<Long> pkids,
            boolean createRateDiff) {
        super(modelId, pkids);
        this.createRateDiff = createRateDiff;
        // createRateDiff is assigned before the target members load, and the targets exist from
        // here on for every later step.
        initSrc2TarData(tarScene, tarYear, tarPeriod, pkids);
    }

    protected void initSrc2TarData(Long tarScene, Long tarYear, Long tarPeriod, List<Long> pkids) {
        this.tarScene = BusinessDataServiceHelper.loadSingleFromCache(tarScene, "bcm_scenemembertree");
        this.tarYear = BusinessDataServiceHelper.loadSingleFromCache(tarYear, "bcm_fymembertree");
        this.tarPeriod = BusinessDataServiceHelper.loadSingleFromCache(tarPeriod, "bcm_periodmembertree");
        this.srcScene = tarScene;
    }

    @Override
    protected void beforeExcute() {
        sctx = new SchemeContext(getModelId());
        lossCarrySchemes = AdjustmentServiceHelper.getLossCarrySchemes(sctx);
        long sceneId = tarScene.getLong("id");
        long yearId = tarYear.getLong("id");
        long periodId = tarPeriod.getLong("id");
        // Both services are bound to the target scenario, year and period, not to those of the
        // source.
        convertService = new AdjustConvertService(getModelId(), sceneId, yearId, periodId);
        rateDiffService = new AdjustRateDiffCreateService(getModelId(), sceneId, yearId, periodId);
        // This is null when the model has no ManualJournal member; buildNewElimEntries then leaves
        // the audit trail as it was copied.
        manJourMem = QueryServiceHelper.queryOne("bcm_audittrialmembertree", "id,number,name",
                new QFilter("model", "=", getModelId()).and("number", "=", "ManualJournal").toArray());
    }

    @Override
    protected void dealAdjustDatas(DynamicObject adjustObj, List<DynamicObject> entryRows) {
        CloneUtils cloneUtils = new CloneUtils(true, true);
        // A deep clone with a new global id, so saving it creates a new record and leaves the
        // source untouched.
        DynamicObject newElim = (DynamicObject) cloneUtils.clone(adjustObj.getDataEntityType(), adjustObj);
        newElim.set("id", GlobalIdUtil.genGlobalLongId());
        newElim.set("scenario", tarScene);
        newElim.set("year", tarYear);
        newElim.set("period", tarPeriod);
        // A copy always starts as temporary-saved with a COPY source type, whatever the source's
        // status was.
        newElim.set("status", RptAdjustStatusEnum.TEMPSAVE.status());
        newElim.set("sourcetype", ElimRptAdjSourceTypeEnum.COPY.getValue());
        long userId = Long.parseLong(RequestContext.get().getUserId());
        newElim.set("creator", userId);
        newElim.set("modifier", userId);
        newElim.set("createtime", TimeServiceHelper.now());
        newElim.set("modifytime", TimeServiceHelper.now());
        // Share entries and allshareorg are reset, so the copy is not shared with the source's
        // organisations.
        newElim.getDynamicObjectCollection("shareentry").clear();
        newElim.set("allshareorg", " ");
        // Must be set before buildNewElimEntries, because changeCarryYearAdjustElim compares it
        // with the target year for each row.
        srcYear = adjustObj.getLong("year.id");
        dealAdjustDimension(adjustObj, newElim);
        dealElimOtherProperities(adjustObj, newElim);
        List<DynamicObject> newEntries = buildNewElimEntries(adjustObj, newElim, entryRows);
        // Conversion runs only for multi-currency headers or headers with a pre-conversion
        // currency, and only when at least one row survived cloning. The difference rows dropped
        // during cloning are rebuilt only here, and only when createRateDiff is set. A copy that
        // is not converted therefore carries no difference rows.
        if (isNeedConvert(adjustObj) && !newEntries.isEmpty()) {
            convertService.batchConvert(newEntries);
            if (createRateDiff) {
                newEntries = rateDiffService.createRateDiffSingleElim(newEntries, newElim.getBoolean("multiplecurrency"));
            }
        }
        // false keeps each row's group number and only renumbers dseq within its group, padded to
        // the width of the row count. For example, 12 rows give "01", "02", and so on. showseq is
        // then set to 1..n, sorted by group and then by dseq.
        AdjustConvertUtil.resetSeq(newEntries, false);
        AdjustConvertUtil.setAdjustDataShowSeq(newEntries);
        // The header goes first and its rows follow, so afterExcute saves them in one call.
        List<DynamicObject> toSave = new ArrayList<>(newEntries.size() + 1);
        toSave.add(newElim);
        toSave.addAll(newEntries);
        copies.put(adjustObj.getLong("id"), toSave);
    }

    /** Points the header's common dimensions at the target scenario, year and period. */
    protected void dealAdjustDimension(DynamicObject oldElim, DynamicObject newElim) {
        for (DynamicObject commemb : newElim.getDynamicObjectCollection("commembentry")) {
            String dimNum = commemb.getString("comdimension.number");
            if (DimTypesEnum.SCENARIO.getNumber().equals(dimNum)) {
                commemb.set("commembid", tarScene.getLong("id"));
            } else if (DimTypesEnum.YEAR.getNumber().equals(dimNum)) {
                commemb.set("commembid", tarYear.getLong("id"));
            } else if (DimTypesEnum.PERIOD.getNumber().equals(dimNum)) {
                commemb.set("commembid", tarPeriod.getLong("id"));
            }
        }
    }

    /** Header fields a kind of copy sets; a plain copy records its source. */
    protected void dealElimOtherProperities(DynamicObject adjustDy, DynamicObject newElim) {
        newElim.set("extendfrom", adjustDy.getString("number"));
    }

    /** Row fields a kind of copy changes, after the row is re-pointed at the target. */
    protected void dealEntryOtherProperities(DynamicObject entryClone) {
        entryClone.set("ischanged", '0');
    }

    protected List<DynamicObject> buildNewElimEntries(DynamicObject oldElim, DynamicObject newElim, List<DynamicObject> adjustDataList) {
        List<DynamicObject> newEntries = new ArrayList<>(adjustDataList.size());
        CloneUtils cloneUtils = new CloneUtils(true, true);
        // Decided once per header. Only rows of automatic or linked sources are moved to the
        // ManualJournal audit trail, and only when that member exists.
        boolean replaceAuditTrail = manJourMem != null && (isAutoAdjust(oldElim) || isLinkAdjust(oldElim));
        for (DynamicObject adjustData : adjustDataList) {
            // Currency-difference and rate-difference rows are not copied.
            if (AdjustConvertUtil.getDiffTest().test(adjustData.getInt("entryrowtype"))) {
                continue;
            }
            DynamicObject entryClone = (DynamicObject) cloneUtils.clone(adjustData.getDataEntityType(), adjustData);
            entryClone.set("id", GlobalIdUtil.genGlobalLongId());
            entryClone.set("adjust", newElim);
            entryClone.set("scenario", tarScene);
            entryClone.set("year", tarYear);
            entryClone.set("period", tarPeriod);
            if (replaceAuditTrail) {
                entryClone.set("audittrail", manJourMem);
                // checkrecordentry is reset to 0 together with the audit trail.
                entryClone.set("checkrecordentry", 0);
            }
            // The carry schemes may change the row's members first. Rounding then reads the
            // resulting currency and account. Subclass changes come last, so they can override
            // both.
            changeCarryYearAdjustElim(entryClone);
            dealEntryPrecision(entryClone);
            dealEntryOtherProperities(entryClone);
            newEntries.add(entryClone);
        }
        return newEntries;
    }

    /** Rows copied into another year take the members the annual carry schemes give them. */
    protected void changeCarryYearAdjustElim(DynamicObject entryClone) {
        // Rows keep their members when no carry scheme exists or when the copy stays in the source
        // year.
        if (lossCarrySchemes == null || lossCarrySchemes.isEmpty() || tarYear.getLong("id") == srcYear) {
            return;
        }
        // Keyed by mapped field name with the member number as value. Fields that hold no member
        // object are left out of the map.
        Map<String, String> dimComb = new HashMap<>(16);
        for (Dimension dim : sctx.getDimensions()) {
            Object member = entryClone.get(dim.getFieldmapped());
            if (member instanceof DynamicObject) {
                dimComb.put(dim.getFieldmapped(), ((DynamicObject) member).getString("number"));
            }
        }
        AdjustmentServiceHelper.changeCarryYearAdjustElim(dimComb, lossCarrySchemes, entryClone);
    }

    /** Rounds the amounts to the scale of the row's currency and account. */
    protected void dealEntryPrecision(DynamicObject entryClone) {
        String currency = entryClone.getString("currency.number");
        String account = entryClone.getString("account.number");
        // Rows without a currency keep their amounts unrounded.
        if (currency == null) {
            return;
        }
        // The scale comes from the target scenario's number with the row's currency and account.
        // With scale 2, an amount of 1.005 becomes 1.01 under HALF_UP. Null amounts are skipped.
        int scale = CurrencyScaleHandler.getNewCurrencyScale(getModelId(), tarScene.getString("number"), currency, account);
        for (String field : AMOUNT_FIELDS) {
            BigDecimal value = entryClone.getBigDecimal(field);
            if (value != null) {
                entryClone.set(field, value.setScale(scale, RoundingMode.HALF_UP));
            }
        }
    }

    /** Multi-currency adjustments and those with a pre-conversion currency are converted. */
    protected boolean isNeedConvert(DynamicObject adjustDy) {
        return adjustDy.getBoolean("multiplecurrency") || adjustDy.get("cvtbeforecurrency") instanceof DynamicObject;
    }

    protected boolean isAutoAdjust(DynamicObject adjustDy) {
        // The source counts as automatic when either its link create type is auto-create or its
        // source type equals the AUTO value as a string.
        return AdjustLinkCreateEnum.AUTOCREATEADJUST.getStatus().equals(adjustDy.getString("linkcreatetype"))
                || String.valueOf(ElimRptAdjSourceTypeEnum.AUTO.getValue()).equals(adjustDy.getString("sourcetype"));
    }

    protected boolean isLinkAdjust(DynamicObject adjustDy) {
        return String.valueOf(ElimRptAdjSourceTypeEnum.LINK.getValue()).equals(adjustDy.getString("sourcetype"));
    }

    @Override
    protected void afterExcute() {
        // Each source is saved in its own call, and its success is recorded only after that save
        // returns. Clearing the buffer afterwards stops a later run from saving the same copies
        // again.
        copies.forEach((srcId, toSave) -> {
            SaveServiceHelper.save(toSave.toArray(new DynamicObject[0]));
            addSuccessOper(srcId);
        });
        copies.clear();
    }

    /** A copy saves new adjustments; subclasses that are a flow step of their own override this. */
    @Override
    protected AdjustOperTypeEnum getOperationType() {
        return AdjustOperTypeEnum.SAVEOPERATION;
    }

    @Override
    protected Map<String, Object> createRecordParam() {
        // The record describes the target of the copy, not its source.
        Map<String, Object> param = new HashMap<>();
        param.put("model", getModelId());
        param.put("scenario", tarScene.getLong("id"));
        param.put("year", tarYear.getLong("id"));
        param.put("period", tarPeriod.getLong("id"));
        return param;
    }
}
