/*
 * Base class for row validators. proxyValidate wraps each subclass's validate with two atomic
 * counters, one for calls and one for elapsed milliseconds; the getters read them and clearTick
 * resets them. The context accessors delegate to the static ImportContextHolder, so a subclass
 * sees whatever import the holder carries at call time.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.validators;

import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.form.plugin.impt.ImportBillData;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.DimensionImportContext;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportContextHolder;

/**
 * 校验器基类：统计校验次数与耗时（毫秒），提供当前导入的体系、维度及上下文
 */
public abstract class AbstractDimensionImportValidator implements IDimensionImportValidator {
    /** 未指定权重的校验器排在有权重的校验器之后 */
    protected static final int DEFAULT_WEIGHT = 0;

    /**
     * Atomic, so concurrent proxyValidate calls on one shared instance do not lose increments.
     */
    private final AtomicInteger totalCheckCnt = new AtomicInteger();

    private final AtomicLong totalTick = new AtomicLong();

    @Override
    public Optional<String> proxyValidate(ImportBillData bill) {
        // Wall-clock milliseconds: a check that takes under 1 ms usually adds 0 to the total,
        // while one taking 3 ms adds 1 call and 3 ms.
        long start = System.currentTimeMillis();
        try {
            return validate(bill);
        } finally {
            totalCheckCnt.incrementAndGet();
            totalTick.addAndGet(System.currentTimeMillis() - start);
        }
    }

    @Override
    public int getWeight() {
        return DEFAULT_WEIGHT;
    }

    /**
     * Resets the two counters one after the other, so a reader running at the same moment may see
     * one cleared and the other not.
     */
    public void clearTick() {
        totalCheckCnt.set(0);
        totalTick.set(0L);
    }

    public int getTotalCheckCnt() {
        return totalCheckCnt.get();
    }

    public long getTotalTick() {
        return totalTick.get();
    }

    protected DimensionImportContext getContext() {
        return ImportContextHolder.getImportContext();
    }

    protected long getModelId() {
        return ImportContextHolder.getModelId();
    }

    protected long getDimensionId() {
        return ImportContextHolder.getDimensionId();
    }

    protected String getEntityName() {
        return ImportContextHolder.getEntityName();
    }
}
