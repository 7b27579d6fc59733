package kd.fi.bcm.business.dimension.enumvalue;

public class EnumItemServiceHelper {
}
