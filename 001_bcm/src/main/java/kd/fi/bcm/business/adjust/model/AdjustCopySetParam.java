package kd.fi.bcm.business.adjust.model;

import java.io.Serializable;

/**
 * Target of copying adjustments to another organisation: scenario, year, period, organisation,
 * its consolidation scheme, and optionally a new input currency and template catalog.
 */
public class AdjustCopySetParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Long tarScene;
    private final Long tarYear;
    private final Long tarPeriod;
    private final Long tarOrg;
    private final Long csl;
    private final Long newInputCurrency;
    private final Long tarCalLog;

    public AdjustCopySetParam(Long tarScene, Long tarYear, Long tarPeriod, Long tarOrg, Long csl, Long newInputCurrency,
            Long tarCalLog) {
        this.tarScene = tarScene;
        this.tarYear = tarYear;
        this.tarPeriod = tarPeriod;
        this.tarOrg = tarOrg;
        this.csl = csl;
        this.newInputCurrency = newInputCurrency;
        this.tarCalLog = tarCalLog;
    }

    public Long getTarScene() {
        return tarScene;
    }

    public Long getTarYear() {
        return tarYear;
    }

    public Long getTarPeriod() {
        return tarPeriod;
    }

    public Long getTarOrg() {
        return tarOrg;
    }

    public Long getCsl() {
        return csl;
    }

    public Long getNewInputCurrency() {
        return newInputCurrency;
    }

    /** The target template catalog, or null to keep the source's. */
    public Long getTarCalLog() {
        return tarCalLog;
    }
}
