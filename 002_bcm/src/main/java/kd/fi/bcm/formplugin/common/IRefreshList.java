package kd.fi.bcm.formplugin.common;

/** A list page that other pages ask to reload its rows, e.g. after they saved one. */
public interface IRefreshList {

    void refreshList();
}
