package kd.fi.bcm.computing.datasource;

/** The structure (model, dimensions, members) a rule script works on. */
public interface IOutline {

    String getModelNum();
}
