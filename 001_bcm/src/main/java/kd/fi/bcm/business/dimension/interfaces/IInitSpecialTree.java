package kd.fi.bcm.business.dimension.interfaces;

/**
 * A preset member tree whose members depend on the model's settings.
 */
public interface IInitSpecialTree {

    void initSpecialTrees();
}
