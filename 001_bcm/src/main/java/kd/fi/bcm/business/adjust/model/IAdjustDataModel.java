package kd.fi.bcm.business.adjust.model;

import java.math.BigDecimal;

/**
 * The amounts of one adjustment row as the balance check reads them.
 */
public interface IAdjustDataModel {

    boolean isdefaultcurrency();

    BigDecimal getDebit();

    BigDecimal getCredit();

    BigDecimal getCvtbeforedebit();

    BigDecimal getCvtbeforecredit();

    String getEntryrowtype();
}
