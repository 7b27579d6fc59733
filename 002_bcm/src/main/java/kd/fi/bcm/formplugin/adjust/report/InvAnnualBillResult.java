package kd.fi.bcm.formplugin.adjust.report;

import kd.fi.bcm.formplugin.impexport.BillResult;

/** The outcome of importing one row of investment annual accounts (see BillResult). */
public class InvAnnualBillResult extends BillResult {
}
