package kd.fi.bcm.business.chkcheck.serviceHelper.service;

import kd.fi.bcm.business.formula.calculate.CalculateService;
import kd.fi.bcm.common.enums.chkcheck.CheckResultenum;

/**
 * Runs the check formulas of a report calculation and gives the overall result.
 */
public interface ChkCheckService {

    CheckResultenum check(CalculateService service);
}
