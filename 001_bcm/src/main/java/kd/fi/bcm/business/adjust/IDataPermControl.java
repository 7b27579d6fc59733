package kd.fi.bcm.business.adjust;

/**
 * A page that remembers whether the user has data permission on the selected organisation.
 */
public interface IDataPermControl {

    void setDataPerm(boolean hasDataPerm);

    boolean getDataPerm();
}
