package kd.fi.bcm.common.util;

/** Marks a model whose serialized form may be gzip'ed (see ObjectSerialUtil). */
public interface ISupportGZip {
}
