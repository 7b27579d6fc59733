package kd.fi.bcm.business.dimension.predimensionhelper;

public class PreDimensionUtil {
}
