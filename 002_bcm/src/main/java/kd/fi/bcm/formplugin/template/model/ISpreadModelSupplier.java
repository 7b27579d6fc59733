package kd.fi.bcm.formplugin.template.model;

import kd.bos.form.IPageCache;
import kd.fi.bcm.spread.domain.view.SpreadManager;

/** A plug-in that holds a spread model: the model, where it is cached and the key of its spread control. */
public interface ISpreadModelSupplier {

    /** The page-cache key under which a plug-in keeps its serialized spread model. */
    String KEY_SPREAD_MODEL = "KEY_SPREAD_MODEL";

    SpreadManager getSpreadModel();

    void cacheSpreadModel(SpreadManager spread);

    String getSpreadKey();

    IPageCache getPageCache();
}
