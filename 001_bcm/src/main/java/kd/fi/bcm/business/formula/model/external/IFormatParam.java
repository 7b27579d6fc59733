package kd.fi.bcm.business.formula.model.external;

import java.util.List;

/**
 * A function that brings its parameters into the form its service takes.
 */
public interface IFormatParam {

    List<Object> formatParam();
}
