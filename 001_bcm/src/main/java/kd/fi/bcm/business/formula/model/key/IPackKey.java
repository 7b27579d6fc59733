package kd.fi.bcm.business.formula.model.key;

/**
 * A key under which collected results are packed: the members of the cell they are for.
 */
public interface IPackKey {
}
