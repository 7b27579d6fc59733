package kd.fi.bcm.formplugin.report;

import java.util.Map;

import kd.bos.form.PageCache;
import kd.fi.bcm.formplugin.util.DataCollectUtil;
import kd.fi.bcm.spread.datacollect.OrgDCContext;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;

/**
 * Collects the data of one report template for one org off the form thread, then leaves the result
 * in the report page's cache: the spread model ("sm"), the success and failure counts and the progress.
 */
public class DataCollectThread<T> implements Runnable {
    private final Long templateId;
    private final Long orgId;
    private final String modelNumber;
    private final Long modelId;
    private final Map<String, String> mapViewPoint;
    private final boolean hasDim;
    private final SpreadManager sm;
    private final String pageId;

    public DataCollectThread(Long templateId, Long orgId, String modelNumber, Long modelId, Map<String, String> mapViewPoint,
            boolean hasDim, SpreadManager sm, String pageId) {
        this.templateId = templateId;
        this.orgId = orgId;
        this.modelNumber = modelNumber;
        this.modelId = modelId;
        this.mapViewPoint = mapViewPoint;
        this.hasDim = hasDim;
        this.sm = sm;
        this.pageId = pageId;
    }

    @Override
    public void run() {
        PageCache cache = new PageCache(pageId);
        OrgDCContext ctx = DataCollectUtil.doCollect(templateId, orgId, modelNumber, modelId, mapViewPoint, hasDim, sm);
        cache.put("succnums", String.valueOf(ctx.getSuccessacctSum()));
        cache.put("failnums", String.valueOf(ctx.getFailacctSum()));
        cache.put("sm", JsonSerializerUtil.toJson(sm));
        cache.put("datacollect_progress", "100");
    }
}
