package kd.fi.bcm.business.serviceHelper.dc;

public class DCQueryHelper {
}
