/*
 * Declares an empty public class that has no members of its own.
 */
package kd.fi.bcm.business.chkcheck.model;

public class ChkStatusGather {
}
