/*
 * Checks that publishing data trace info for a model stores one bcm_isdatatrace_from row per
 * search key. A later message with the same key replaces the earlier row rather than adding a
 * second one.
 */
package kd.fi.bcm.business.mq.consumer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.integrationnew.model.DataTraceInfo;
import kd.fi.bcm.common.mq.MQCommonPublisher;

class DataTraceFromConsumerTest {
    /**
     * Serializes a one-item list of trace info for year FY2024, the form publishDataTraceInfo
     * takes.
     */
    private static String trace(String searchKey, String period) {
        DataTraceInfo info = new DataTraceInfo();
        info.setSearchKey(searchKey);
        info.setYear("FY2024");
        info.setPeriod(period);
        return JSON.toJSONString(Collections.singletonList(info));
    }

    @Test
    void aSearchKeySentAgainReplacesItsRowAndKeepsTheOthers() {
        long model = 880001L;
        MQCommonPublisher.publishDataTraceInfo(trace("DTK1", "M_M04"), model);
        MQCommonPublisher.publishDataTraceInfo(trace("DTK2", "M_M04"), model);
        // DTK1 is sent again with period M_M05, so its April row should be replaced.
        MQCommonPublisher.publishDataTraceInfo(trace("DTK1", "M_M05"), model);

        QFilter[] k1 = {new QFilter("model", "=", model), new QFilter("searchkey", "=", "DTK1")};
        // Exactly one DTK1 row remains and it holds the newer period, while the DTK2 row is kept.
        assertEquals(1, QueryServiceHelper.query("bcm_isdatatrace_from", "id", k1).size());
        assertEquals("M_M05", QueryServiceHelper.queryOne("bcm_isdatatrace_from", "periodnumber", k1).getString("periodnumber"));
        assertEquals(1, QueryServiceHelper.query("bcm_isdatatrace_from", "id",
                new QFilter[] {new QFilter("model", "=", model), new QFilter("searchkey", "=", "DTK2")}).size());
    }
}
