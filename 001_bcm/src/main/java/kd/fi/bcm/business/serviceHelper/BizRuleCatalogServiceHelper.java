package kd.fi.bcm.business.serviceHelper;

public class BizRuleCatalogServiceHelper {
}
