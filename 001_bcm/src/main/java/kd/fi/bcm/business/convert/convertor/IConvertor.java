package kd.fi.bcm.business.convert.convertor;

import java.util.Set;

/** One step of a conversion chain. */
public interface IConvertor {
    void beforeConvert();

    /** Converts its cells and returns the error messages met. */
    Set<String> doConvert();

    void afterConvert();
}
