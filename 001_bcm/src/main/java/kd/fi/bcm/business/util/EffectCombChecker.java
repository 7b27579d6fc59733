package kd.fi.bcm.business.util;

public class EffectCombChecker {
}
