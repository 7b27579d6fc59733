package kd.fi.bcm.common.util;

public class ZipFileUtil {
}
