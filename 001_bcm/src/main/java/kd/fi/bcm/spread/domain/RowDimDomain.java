/*
 * Adds nothing to Domain except its own type and serial version.
 */
package kd.fi.bcm.spread.domain;

public class RowDimDomain extends Domain {

    private static final long serialVersionUID = 1L;
}
