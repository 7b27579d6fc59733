package kd.fi.bcm.formplugin.template.model;

import kd.bos.form.IPageCache;
import kd.fi.bcm.spread.domain.view.SpreadManager;

/** A plug-in that holds a spread model: the model, where it is cached and the key of its spread control. */
public interface ISpreadModelSupplier {

    SpreadManager getSpreadModel();

    void cacheSpreadModel(SpreadManager spread);

    String getSpreadKey();

    IPageCache getPageCache();
}
