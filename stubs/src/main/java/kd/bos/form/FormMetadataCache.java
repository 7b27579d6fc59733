// Stand-in for the platform's FormMetadataCache: a form's configuration, from the host's form registry.
package kd.bos.form;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.host.FormSpec;
import kd.bos.host.Host;

public final class FormMetadataCache {
    private FormMetadataCache() {
    }

    public static FormConfig getFormConfig(String formId) {
        FormConfig config = new FormConfig();
        config.setFormId(formId);
        FormSpec spec = Host.spec(formId);
        config.setCaption(new LocaleString(spec.getCaption()));
        config.setEntityTypeId(spec.getEntityId());
        return config;
    }
}
