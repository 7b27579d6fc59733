package kd.fi.bcm.formplugin.pageinteraction;

/** A page that opens sub pages and exchanges messages with them. */
public interface MainPage extends PageInteraction {
}
