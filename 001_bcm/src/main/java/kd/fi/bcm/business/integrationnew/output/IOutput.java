package kd.fi.bcm.business.integrationnew.output;

/**
 * Writes the values collected by an integration run.
 */
public interface IOutput {

    void output();
}
