/*
 * Runs the push-file task on three cells written to an in-memory cube. The task gets a query,
 * serialised as JSON, that keeps only the EAP_A and EAP_B entities. It writes a ";"-separated file
 * to the temp file cache and returns the file's url and a summary message in its data. The test
 * reads that file back and checks the header and rows. cell builds the Entity and Currency member
 * map for one cube cell.
 */
package kd.fi.bcm.formplugin.intergration;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.google.gson.Gson;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.host.OlapCubes;
import kd.bos.host.Tasks;
import kd.bos.schedule.api.TaskInfo;
import kd.fi.bcm.business.sql.SQLBuilder;

class EADataPushDownloadFileTest {
    private static Map<String, String> cell(String entity, String currency) {
        Map<String, String> c = new HashMap<>();
        c.put("Entity", entity);
        c.put("Currency", currency);
        return c;
    }

    @Test
    void thePushJobWritesTheQueriedCellsWithEachOrganisationsCurrencyForDC() throws Exception {
        RequestContext rc = RequestContext.getOrCreate();
        OlapCubes.write("EAP_CUBE", cell("EAP_A", "DC"), "fmoney", new BigDecimal("12.5"), false);
        OlapCubes.write("EAP_CUBE", cell("EAP_B", "USD"), "fmoney", new BigDecimal("3"), false);
        // EAP_C falls outside the Entity filter and must not appear in the output.
        OlapCubes.write("EAP_CUBE", cell("EAP_C", "DC"), "fmoney", new BigDecimal("9"), false);
        SQLBuilder sql = new SQLBuilder("EAP_CUBE");
        sql.addSelectField("Entity", "Currency");
        sql.addFilter("Entity", "EAP_A", "EAP_B");
        Map<String, Object> params = new HashMap<>();
        params.put("sql", new Gson().toJson(sql));
        params.put("selectFieldList", Arrays.asList("Entity", "Currency", "FMONEY"));
        // nodeCurrMap gives EAP_A the currency CNY. Its DC cell is written as CNY, while EAP_B's
        // USD cell stays USD.
        params.put("nodeCurrMap", JSON.toJSONString(java.util.Collections.singletonMap("EAP_A", "CNY")));
        // entityIndex 0 points at Entity, the first field in selectFieldList.
        params.put("entityIndex", 0);
        // containTitle "1" makes the header line the file's first line.
        params.put("containTitle", "1");
        params.put("separator", ";");
        params.put("table", "EAP");

        TaskInfo info = Tasks.run(EADataPushDownloadFile.class.getName(), "eap-job", params, rc);
        assertEquals("COMPLETED", info.getStatus());
        Map<?, ?> data = JSON.parseObject(info.getData(), Map.class);
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream((String) data.get("url"))) {
            String[] lines = IOUtils.toString(in, StandardCharsets.UTF_8).split("\n");
            // Only the lines after the header are sorted, so the check does not depend on the
            // order in which the cube returns cells.
            Arrays.sort(lines, 1, lines.length);
            assertEquals(Arrays.asList("Entity;Currency;FMONEY", "EAP_A;CNY;12.5", "EAP_B;USD;3"), Arrays.asList(lines));
        }
        // The count in the message is 2, the data rows without the header.
        assertEquals("数据推送文件已生成，共2条数据。", data.get("message"));
    }
}
