package kd.fi.bcm.formplugin.template;

/** A page that checks and hands its pending changes to the pages it works with before they go on; false stops them. */
public interface ICommunicateBtwForm {

    boolean communicateMsg();
}
