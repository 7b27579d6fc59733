// Stand-in for the platform's BatchImportPlugin: imports the bills read from an import's files, in batches, through a save web API.
package kd.bos.form.plugin.impt;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.field.ComboItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.operate.webapi.AbstractOperateWebApi;
import kd.bos.host.ImportRows;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public abstract class BatchImportPlugin {
    protected RequestContext rc;
    protected ImportContext ctx;
    protected List<String> startArgs;
    protected HeartBeat heartbeat = new HeartBeat();

    public BatchImportPlugin setContext(RequestContext rc, ImportContext ctx, List<String> startArgs) {
        this.rc = rc;
        this.ctx = ctx;
        this.startArgs = startArgs;
        return this;
    }

    public String getDefaultImportType() {
        return "new";
    }

    public String getDefaultKeyFields() {
        return "number";
    }

    public List<ComboItem> getOverrideFieldsConfig() {
        return new ArrayList<>();
    }

    public List<String> getDefaultLockUIs() {
        return new ArrayList<>();
    }

    protected int getBatchImportSize() {
        return 1000;
    }

    protected boolean isForceBatch() {
        return false;
    }

    /** The save web API: stores the mapped objects. */
    public AbstractOperateWebApi getSaveWebApi() {
        return new AbstractOperateWebApi() {
            @Override
            protected ApiResult execute(String formId, DynamicObject[] dataEntities) {
                return ApiResult.success(SaveServiceHelper.save(dataEntities));
            }
        };
    }

    /** The type of the import's form; with a template, limited to the template's fields. */
    protected MainEntityType buildMainEntityType(JSONObject template) {
        return template == null ? EntityMetadataCache.getDataEntityType(ctx.getBillFormId())
                : EntityMetadataCache.getSubDataEntityType(ctx.getBillFormId(), template.keySet());
    }

    /**
     * Reads the import's files into bills (the template's rows as ImportRows reads them); a plug-in that reads its own
     * way overrides this.
     */
    protected void resolveExcel() {
        for (String url : ctx.getAllUrls()) {
            try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(url)) {
                for (ImportRows.Bill bill : ImportRows.read(in, ctx.getBillFormId())) {
                    ctx.addBillData(url, new ImportBillData(bill.data, bill.start, bill.end));
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            ctx.setResolveComplete(url);
        }
    }

    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
    }

    /** Saves a batch through the save web API. */
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (ImportBillData bill : rowdatas) {
            rows.add(bill.getData());
        }
        return getSaveWebApi().invoke(ctx.getBillFormId(), rows);
    }

    /** Reads the files, then hands the bills of each file to beforeSave and save, a batch at a time. */
    protected void importData() {
        resolveExcel();
        int size = Math.max(1, getBatchImportSize());
        for (String url : ctx.getAllUrls()) {
            List<ImportBillData> bills = ctx.getBillData(url);
            ImportLogger logger = ctx.getLogger(url);
            for (int from = 0; from < bills.size(); from += size) {
                List<ImportBillData> batch = new ArrayList<>(bills.subList(from, Math.min(bills.size(), from + size)));
                heartbeat.beat();
                beforeSave(batch, logger);
                logFailures(save(batch, logger), logger);
            }
        }
    }

    /** Logs each bill the save answered as failed (rows of "index", "sucess", "message") and counts it. */
    private static void logFailures(ApiResult result, ImportLogger logger) {
        if (result == null || !(result.getData() instanceof List)) {
            return;
        }
        for (Object row : (List<?>) result.getData()) {
            if (row instanceof Map && Boolean.FALSE.equals(((Map<?, ?>) row).get("sucess"))) {
                Object index = ((Map<?, ?>) row).get("index");
                logger.log(index instanceof Integer ? (Integer) index : -1, String.valueOf(((Map<?, ?>) row).get("message"))).fail();
            }
        }
    }

    /** Runs the import. */
    public void execute() {
        importData();
    }
}
