package kd.fi.bcm.common.enums;

/** Kinds of caches that a clear message names. */
public enum CacheTypeEnum {
    CommonCache,
    DimMemberCache;
}
