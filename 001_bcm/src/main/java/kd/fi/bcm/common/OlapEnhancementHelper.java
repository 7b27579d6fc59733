package kd.fi.bcm.common;

public class OlapEnhancementHelper {
}
