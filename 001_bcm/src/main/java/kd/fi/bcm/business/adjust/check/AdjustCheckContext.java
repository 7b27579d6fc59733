/*
 * Carries the state of one audit or send-back recompute: the run's model, scenario, year and
 * period, the adjustment ids involved, and the dimension combinations to recompute. Lock keys for
 * those combinations are collected in insertion order without duplicates. For the mutex they are
 * turned into MD5 hex digests, and encryptRelation maps each digest back to its readable key. The
 * scheme context is built from the model id on first request and dropped whenever the model is
 * replaced.
 */
package kd.fi.bcm.business.adjust.check;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.fi.bcm.business.adjust.operation.AdjRecordLog;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.common.Pair;

/**
 * State of one audit / send-back recompute: the adjustments, the dimension combinations to
 * recompute and their lock keys.
 */
public class AdjustCheckContext {

    /**
     * A log exists from construction, so callers can write to it before setLog is called.
     */
    private AdjRecordLog log = new AdjRecordLog();
    private boolean lockAdjust;
    /**
     * p1 is the model id, which getSctx builds the scheme context from.
     */
    private Pair<Long, String> model;
    private long year;
    private long scene;
    private long period;
    private boolean audit;
    private SchemeContext sctx;
    /**
     * Ids of all adjustments in the run; the ids in onlyUpStatusPks are kept separately.
     */
    private final Set<Long> pks = new HashSet<>();
    private final Set<Long> onlyUpStatusPks = new HashSet<>();
    /**
     * Linked sets keep the order in which combinations and lock keys were added and ignore
     * repeats.
     */
    private final Set<String> dimCombineSet = new LinkedHashSet<>();
    private final Set<String> dimComLocks = new LinkedHashSet<>();
    private final Map<String, String> encryptRelation = new HashMap<>();

    public AdjRecordLog getLog() {
        return log;
    }

    public void setLog(AdjRecordLog log) {
        this.log = log;
    }

    public boolean isLockAdjust() {
        return lockAdjust;
    }

    public void setLockAdjust(boolean lockAdjust) {
        this.lockAdjust = lockAdjust;
    }

    public Pair<Long, String> getModel() {
        return model;
    }

    public void setModel(Pair<Long, String> model) {
        this.model = model;
        // The old scheme context belongs to the previous model, so it is dropped and rebuilt on
        // the next getSctx.
        this.sctx = null;
    }

    public long getYear() {
        return year;
    }

    public void setYear(long year) {
        this.year = year;
    }

    public long getScene() {
        return scene;
    }

    public void setScene(long scene) {
        this.scene = scene;
    }

    public long getPeriod() {
        return period;
    }

    public void setPeriod(long period) {
        this.period = period;
    }

    public boolean isAudit() {
        return audit;
    }

    public void setAudit(boolean audit) {
        this.audit = audit;
    }

    public SchemeContext getSctx() {
        if (sctx == null) {
            // setModel must have been called first, because the context is built from model.p1.
            sctx = new SchemeContext(model.p1);
        }
        return sctx;
    }

    public Set<Long> getPks() {
        return pks;
    }

    public Set<Long> getOnlyUpStatusPks() {
        return onlyUpStatusPks;
    }

    /** An adjustment whose status changes but whose data never reached the cube. */
    public void addonlyUpStatusPk(long pk) {
        onlyUpStatusPks.add(pk);
    }

    public Set<String> getDimCombineSet() {
        return dimCombineSet;
    }

    public void addDimCombine(String dimCombine) {
        dimCombineSet.add(dimCombine);
    }

    public Set<String> getDimComLocks() {
        return dimComLocks;
    }

    public void addDimComLockKey(String lockKey) {
        dimComLocks.add(lockKey);
    }

    /** Digest of each lock key to the lock key, for the keys collected so far. */
    public Map<String, String> getEncryptRelation() {
        for (String lockKey : dimComLocks) {
            // putIfAbsent keeps the first mapping for a digest. The map only grows, so keys once
            // collected stay mapped.
            encryptRelation.putIfAbsent(digest(lockKey), lockKey);
        }
        return encryptRelation;
    }

    /** The lock keys as fixed-length digests, as the mutex service takes them. */
    public List<String> getEncryptDimComLockKeys() {
        List<String> keys = new ArrayList<>(dimComLocks.size());
        for (String lockKey : dimComLocks) {
            // The same lock key always yields the same 32-character digest, so the mutex key can
            // be mapped back to it through encryptRelation.
            String key = digest(lockKey);
            encryptRelation.putIfAbsent(key, lockKey);
            keys.add(key);
        }
        return keys;
    }

    private static String digest(String text) {
        try {
            byte[] hash = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                // Formatter adds 256 to a negative byte for %x, so each byte gives two hex digits:
                // -1 gives "ff" and 16 bytes give 32 characters.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // MD5 is a digest that every Java platform must provide, so the checked exception is
            // rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }
}
