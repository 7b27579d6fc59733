/*
 * Maps each dispatch type to a new instance of its Operator subclass, so every call returns a
 * fresh operator with its own context and warnings.
 */
package kd.fi.bcm.task;

import kd.fi.bcm.common.enums.DispatchTypeEnum;

public class OperatorStrategy {
	
	public static Operator getStrategy(DispatchTypeEnum operatorType) {
		switch (operatorType) {
			case MERGE:
				return new IntelligentMergeOperator();
			case CALCULATE:
				return new RuleComputeOperator();
			case INTEGRATION:
				return new DataIntegrationOperator();
			case FOMULAR:
				return new FormulaCollectionOperator();
			case PERIODMANAGE:
				return new PeriodManageOperator();
			case BATCHEXPORT:
				return new ReportBatchOperator();
			case BASEDATA:
				return new BaseDataOperator();
			case MERGETASK:
				return new CheckUpChkOperator();
			case MERGEFLOW:
				return new MergeFlowOperator();
			case COPYINVEST:
				return new CopyInvestOperator();
			// Unlisted types return null, so callers must check for null before use.
			default:
				return null;
		}
	}
}
