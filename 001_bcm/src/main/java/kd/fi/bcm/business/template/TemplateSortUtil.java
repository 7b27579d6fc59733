package kd.fi.bcm.business.template;

public class TemplateSortUtil {
}
