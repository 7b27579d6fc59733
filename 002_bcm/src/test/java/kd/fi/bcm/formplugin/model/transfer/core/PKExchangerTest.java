/*
 * Checks PKExchanger's mapping of old primary keys to new ones per entity. Two pairs are
 * registered. Lookups then go by exact entity, with no entity, and through bcm_entitymember, which
 * returns bcm_entitymembertree's key. "0" passes through unchanged, an unknown old key with false
 * gives null, and a reverse lookup works. An unknown new key looked up with true throws
 * IllegalStateException.
 */
package kd.fi.bcm.formplugin.model.transfer.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Optional;

import org.junit.jupiter.api.Test;

class PKExchangerTest {
    /**
     * The same locator, bcm_templateentity's model field on record 1, is passed to every getNewPK
     * call.
     */
    private final RecordLocator at = new RecordLocator(new EntityName("bcm_templateentity"), "model", 1L);

    @Test
    void mapsOldKeysToNewPerEntityGloballyAndBack() {
        PKExchanger x = new PKExchanger();
        x.put(new EntityName("bcm_model"), "1", "101");
        x.put(new EntityName("bcm_entitymembertree"), "5", "505");
        assertEquals("101", x.getNewPK(at, Optional.of(new EntityName("bcm_model")), "1", true));
        // With no entity given, old key "5" is still found and mapped to "505".
        assertEquals("505", x.getNewPK(at, Optional.empty(), "5", true));
        // Asking under bcm_entitymember returns the key registered for bcm_entitymembertree.
        assertEquals("505", x.getNewPK(at, Optional.of(new EntityName("bcm_entitymember")), "5", true));
        // "0" comes back as "0" even though it was never registered.
        assertEquals("0", x.getNewPK(at, Optional.of(new EntityName("bcm_model")), "0", true));
        // The unregistered key "2", looked up with false, yields null rather than an exception.
        assertNull(x.getNewPK(at, Optional.of(new EntityName("bcm_model")), "2", false));
        assertEquals("1", x.getOldPK(Optional.of(new EntityName("bcm_model")), "101", true));
        // "999" was never registered as a new key for bcm_model; looked up with true, it throws.
        assertThrows(IllegalStateException.class, () -> x.getOldPK(Optional.of(new EntityName("bcm_model")), "999", true));
    }
}
