package kd.fi.bcm.common.util;

public class MulTiF7FilterTempleUtils {
}
