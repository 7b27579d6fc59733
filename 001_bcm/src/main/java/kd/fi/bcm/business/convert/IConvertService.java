package kd.fi.bcm.business.convert;

import java.util.Set;

/** A currency conversion run. */
public interface IConvertService {
    /** Runs the conversion and returns the messages of the cells it could not convert. */
    Set<String> convert();
}
