/*
 * Holds the scope of one carry-forward run, set once through a constructor and only read
 * afterwards. Each single dimension (model, entity, scenario, year, period, currency) is an (id,
 * number) pair. Organisations, accounts and change types are sets of member numbers. The
 * number-only constructor builds the pairs with null ids, so isAvailable asks for an id on the
 * model alone and only for numbers on scenario, year and period.
 */
package kd.fi.bcm.business.carry;

import java.io.Serializable;
import java.util.Collection;
import java.util.Set;

import kd.fi.bcm.common.Pair;

/**
 * What one carry-forward run covers: model, entity, scenario, year, period and currency (id, number), the
 * organisations, accounts and change types.
 */
public class CarryContext implements Serializable {

    private static final long serialVersionUID = 1L;
    private final Pair<Long, String> model;
    private final Pair<Long, String> entity;
    private final Pair<Long, String> scene;
    private final Pair<Long, String> year;
    private final Pair<Long, String> period;
    private final Pair<Long, String> currency;
    private final Collection<String> orgs;
    private final Collection<String> accounts;
    private final Collection<String> changetypes;

    /**
     * Stores every argument as given. The sets are kept by reference, so if a caller changes them
     * later, the getters and isAvailable see those changes.
     */
    public CarryContext(Pair<Long, String> model, Pair<Long, String> entity, Pair<Long, String> scene, Pair<Long, String> year,
            Pair<Long, String> period, Pair<Long, String> currency, Set<String> orgs, Set<String> accounts, Set<String> changetypes) {
        this.model = model;
        this.entity = entity;
        this.scene = scene;
        this.year = year;
        this.period = period;
        this.currency = currency;
        this.orgs = orgs;
        this.accounts = accounts;
        this.changetypes = changetypes;
    }

    /**
     * For callers that know only member numbers. Entity, scenario, year and period are always
     * passed to Pair.onePair with a null id, even when their number is null. Currency becomes a
     * pair only when a number is given, so getCurrency() returns null when currency is null.
     */
    public CarryContext(Pair<Long, String> model, String entity, String scene, String year, String period, String currency,
            Set<String> orgs, Set<String> accounts, Set<String> changetypes) {
        this(model, Pair.onePair(null, entity), Pair.onePair(null, scene), Pair.onePair(null, year), Pair.onePair(null, period),
                currency == null ? null : Pair.onePair(null, currency), orgs, accounts, changetypes);
    }

    /** A run needs the model, scenario, year and period, and some organisations and accounts. */
    public boolean isAvailable() {
        // The model needs both its id and its number. Scenario, year and period need only a
        // number, so contexts from the number-only constructor can pass. Entity, currency and
        // change types are not checked here. An empty organisation set or an empty account set
        // makes the context unavailable.
        return model != null && model.p1 != null && model.p2 != null && scene != null && scene.p2 != null
                && year != null && year.p2 != null && period != null && period.p2 != null
                && orgs != null && !orgs.isEmpty() && accounts != null && !accounts.isEmpty();
    }

    public Pair<Long, String> getModel() {
        return model;
    }

    public Pair<Long, String> getEntity() {
        return entity;
    }

    public Pair<Long, String> getScene() {
        return scene;
    }

    public Pair<Long, String> getYear() {
        return year;
    }

    public Pair<Long, String> getPeriod() {
        return period;
    }

    public Pair<Long, String> getCurrency() {
        return currency;
    }

    public Collection<String> getOrgs() {
        return orgs;
    }

    public Collection<String> getAccounts() {
        return accounts;
    }

    public Collection<String> getChangetypes() {
        return changetypes;
    }
}
