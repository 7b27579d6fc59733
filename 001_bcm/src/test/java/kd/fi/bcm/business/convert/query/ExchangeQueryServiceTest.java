/*
 * Seeds a model, year, period, a level-3 org and a level-2 "RatePreset" entity, then saves a
 * CNY->USD rate row and a USD->CNY row that points back to it through fromid. queryExchange for
 * the org returns the preset row's rate with isMultiply true in the forward direction. In the
 * reverse direction it returns the same rate with isMultiply false. When no row exists for the
 * currency pair, it throws CvtExchangeException with a message naming the year, the period and the
 * pair.
 */
package kd.fi.bcm.business.convert.query;

import static kd.fi.bcm.business.Fixtures.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.business.exception.CvtExchangeException;

class ExchangeQueryServiceTest {
    @Test
    void aConversionReadsThePresetRateTableForwardOrMirroredAndAsksForAMissingRate() {
        long model = save("bcm_model", "number", "EQS_M").getLong("id");
        long year = save("bcm_fymembertree", "model", model, "number", "FY2024").getLong("id");
        long period = save("bcm_periodmembertree", "model", model, "number", "M_M03").getLong("id");
        long org = save("bcm_entitymembertree", "model", model, "number", "EQS_ORG", "level", 3).getLong("id");
        DynamicObject preset = save("bcm_entitymembertree", "model", model, "number", "RatePreset", "level", 2);
        DynamicObject cny = save("bd_currency", "number", "CNY");
        DynamicObject usd = save("bd_currency", "number", "USD");
        // The forward row holds a period-end rate, an average rate and a precision of 4, with
        // fromid 0; every lookup below passes scene 21.
        DynamicObject forward = save("bcm_exchagerate", "model", model, "scene", 21L, "fy", year, "period", period,
                "entity", preset, "source", cny, "target", usd, "fromid", 0L, "periodend", new BigDecimal("0.14"),
                "average", new BigDecimal("0.139"), "precision", 4);
        // This mirrored row stores a period-end rate of 7.1, yet the reverse query returns 0.14
        // with isMultiply false, so that result is built from the forward row and not from this
        // value.
        save("bcm_exchagerate", "model", model, "scene", 21L, "fy", year, "period", period, "entity", preset,
                "source", usd, "target", cny, "fromid", forward.getLong("id"), "periodend", new BigDecimal("7.1"));

        RateModel rate = ExchangeQueryService.queryExchange(model, 21L, year, period, org, "CNY", "USD");
        assertTrue(rate.isMultiply());
        assertEquals(0, new BigDecimal("0.14").compareTo(rate.getPeriodendRate()));
        assertEquals(0, new BigDecimal("0.139").compareTo(rate.getRateByNumber("AverageRate")));
        assertEquals(4, rate.getPrecision());
        // The query names the level-3 org, but the rate comes from the RatePreset entity.
        assertEquals("RatePreset", rate.getEntityNum());

        RateModel back = ExchangeQueryService.queryExchange(model, 21L, year, period, org, "USD", "CNY");
        assertFalse(back.isMultiply());
        assertEquals(0, new BigDecimal("0.14").compareTo(back.getPeriodendRate()));

        // EUR has no currency record and no rate row, so the CNY->EUR lookup fails; the message
        // carries FY2024, M_M03 and CNY->EUR.
        CvtExchangeException missing = assertThrows(CvtExchangeException.class,
                () -> ExchangeQueryService.queryExchange(model, 21L, year, period, org, "CNY", "EUR"));
        assertEquals("请维护[FY2024]年[M_M03]期(CNY->EUR)的汇率。", missing.getMessage());
    }
}
