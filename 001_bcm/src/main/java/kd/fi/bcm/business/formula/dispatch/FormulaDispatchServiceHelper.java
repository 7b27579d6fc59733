package kd.fi.bcm.business.formula.dispatch;

public class FormulaDispatchServiceHelper {
}
