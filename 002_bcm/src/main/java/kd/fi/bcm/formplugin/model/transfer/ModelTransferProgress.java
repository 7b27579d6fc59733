/*
 * Percent and message of a model transfer, written to and read from a view's page cache as JSON
 * under one fixed key. Each write replaces the previous one, so readers see only the latest state.
 */
package kd.fi.bcm.formplugin.model.transfer;

import java.io.Serializable;
import java.util.Objects;

import kd.bos.form.IFormView;
import kd.fi.bcm.common.json.JacksonUtils;

/**
 * 体系转移进度，存于页面缓存供进度条读取；-1 表示失败
 */
public class ModelTransferProgress implements Serializable {
    private static final long serialVersionUID = 1L;

    private static final String CACHE_KEY = "model_transfer_progress";

    private int percent;

    private String message;

    /**
     * No-argument constructor, used when fromCache turns the cached JSON back into an object.
     */
    public ModelTransferProgress() {
    }

    public ModelTransferProgress(int percent, String message) {
        this.percent = percent;
        this.message = message;
    }

    /** 写入页面缓存；无页面（后台导入）时不记录 */
    public void cache(IFormView view) {
        if (Objects.nonNull(view)) {
            view.getPageCache().put(CACHE_KEY, JacksonUtils.toJson(this));
        }
    }

    /** 页面缓存中的进度，未开始时为 null */
    public static ModelTransferProgress fromCache(IFormView view) {
        // Unlike cache, this needs a non-null view.
        String json = view.getPageCache().get(CACHE_KEY);
        return json == null ? null : JacksonUtils.fromJson(json, ModelTransferProgress.class);
    }

    public int getPercent() {
        return percent;
    }

    public void setPercent(int percent) {
        this.percent = percent;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
