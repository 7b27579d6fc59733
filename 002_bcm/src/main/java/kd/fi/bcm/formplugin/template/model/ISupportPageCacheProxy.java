package kd.fi.bcm.formplugin.template.model;

/** A plug-in whose page cache is buffered by a {@link IPageCacheProxy.PageCacheProxy}; it pushes the buffer on demand. */
public interface ISupportPageCacheProxy {

    void pushCache();
}
