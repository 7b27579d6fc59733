package kd.fi.bcm.formplugin.intergration;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.google.gson.Gson;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.sql.MDResultSet;
import kd.fi.bcm.business.sql.Row;
import kd.fi.bcm.business.sql.SQLBuilder;

/**
 * The background job of the EA data push (EADataPushBillPlugin.dispatch): runs the push's cube query ("sql") and
 * writes its cells as a text file, one line a cell, the columns of "selectFieldList" (the dimensions, then the
 * amount) joined by "separator", a title line when "containTitle" is "1". A cell of the default currency "DC" is
 * written with its organisation's currency ("nodeCurrMap", by organisation number at "entityIndex"). Hands back the
 * file's url and a message, as the form's "taskfileback" reads them.
 */
public class EADataPushDownloadFile extends AbstractTask {
    private static final int TIMEOUT_SECONDS = 2 * 3600;

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        feedbackProgress(0, "dealing...", null);
        String separator = params.get("separator") == null ? ";" : params.get("separator").toString();
        List<String> fields = params.get("selectFieldList") instanceof List
                ? new ArrayList<>((List<String>) params.get("selectFieldList")) : new ArrayList<>();
        StringBuilder text = new StringBuilder();
        if ("1".equals(String.valueOf(params.get("containTitle")))) {
            text.append(String.join(separator, fields)).append('\n');
        }
        int count = 0;
        String sqlStr = (String) params.get("sql");
        if (StringUtils.isNotEmpty(sqlStr)) {
            SQLBuilder sql = new Gson().fromJson(sqlStr, SQLBuilder.class);
            Map<String, String> nodeCurrMap = params.get("nodeCurrMap") == null ? new HashMap<>()
                    : JSON.parseObject(params.get("nodeCurrMap").toString(), Map.class);
            int entityIndex = params.get("entityIndex") == null ? 0 : Integer.parseInt(params.get("entityIndex").toString());
            String[] dims = sql.getSelectField();
            MDResultSet rs = OlapServiceHelper.queryData(sql);
            for (Row row : rs.getRows()) {
                List<String> values = new ArrayList<>(dims.length + 1);
                for (int i = 0; i < dims.length; i++) {
                    String member = String.valueOf(row.getValue(i));
                    if ("Currency".equalsIgnoreCase(dims[i]) && "DC".equals(member) && entityIndex < dims.length) {
                        member = nodeCurrMap.getOrDefault(String.valueOf(row.getValue(entityIndex)), member);
                    }
                    values.add(member);
                }
                Object money = row.getValue(dims.length);
                values.add(money == null ? "" : money.toString());
                text.append(String.join(separator, values)).append('\n');
                count++;
            }
        }
        String fileName = params.get("filename") == null || params.get("filename").toString().isEmpty()
                ? String.valueOf(params.get("table")) : params.get("filename").toString();
        String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName + ".txt",
                text.toString().getBytes(StandardCharsets.UTF_8), TIMEOUT_SECONDS);
        Map<String, Object> data = new HashMap<>(4);
        data.put("url", url);
        data.put("message", String.format(ResManager.loadKDString("数据推送文件已生成，共%s条数据。", "EADataPushDownloadFile_0",
                "fi-bcm-formplugin", new Object[0]), count));
        feedbackProgress(100, "done", data);
    }
}
