package kd.fi.bcm.common.encrypt;

/** Turns a text into a short fixed-length code (e.g. for lock keys). */
public interface Encrypt {

    String ecode(String text);
}
