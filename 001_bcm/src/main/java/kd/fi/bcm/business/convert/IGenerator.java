package kd.fi.bcm.business.convert;

/** A convertor that generates derived data instead of converting it. */
public interface IGenerator {
    /** Generates and saves the data; true when anything was generated. */
    boolean generate();
}
