package kd.fi.bcm.formplugin.pageinteraction;

/** A page opened inside a main page; it exchanges messages with it. */
public interface SubPage extends PageInteraction {
}
