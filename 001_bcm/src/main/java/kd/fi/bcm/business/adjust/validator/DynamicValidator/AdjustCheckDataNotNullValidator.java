/*
 * Checks every detail row that needCheck admits for completeness. Default-currency rows must have
 * a known member for each scheme dimension, and amounts must be filled consistently for single- or
 * multi-currency adjustments. Failures go through addRowErrorMsg, and validate turns them into one
 * error per adjustment.
 */
package kd.fi.bcm.business.adjust.validator.DynamicValidator;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.adjust.AdjustEntryRowTypeEnum;

/**
 * 整合调整校验实现
 * 
 */
public class AdjustCheckDataNotNullValidator extends AbstractValidator {

	@Override
	protected void beforeValidate() {
	}

	@Override
	protected void validateSingle(DynamicObject adjust, List<DynamicObject> adjustDataList) {
		adjustDataList.forEach(rowData -> {
			if( needCheck(rowData)) {
				// && short-circuits, so the amount check runs only when the dimension check
				// passed, and a row gets at most one message.
				boolean passed = checkDimensionMemNotNull(adjust, rowData) && 
								 checkBigDecimalValNotNull(adjust, rowData);
			}
		});
	}

	private boolean checkBigDecimalValNotNull(DynamicObject adjust, DynamicObject rowData) {
		
		// Rate-difference rows are not amount-checked.
		if( AdjustEntryRowTypeEnum.ENTRYROWTYPE_RATE_DIFF.getValue().intValue() == rowData.getInt("entryrowtype")) {
			return true;
		}
		
		boolean isMutiCurrency = adjust.getBoolean("multiplecurrency");

		boolean isDValueEmpty = isZero(rowData.getBigDecimal("debit"));
		boolean isCValueEmpty = isZero(rowData.getBigDecimal("credit"));
		boolean isSumValueEmpty = isZero(rowData.getBigDecimal("summoney"));
		boolean isRateValueEmpty = isZero(rowData.getBigDecimal("rate"));
		
		// ^ binds tighter than &&, so exactly one of debit and credit must be non-zero and
		// summoney must be non-zero. Debit 100, credit 0, summoney 100 gives true; debit and
		// credit both 100 gives false. Multi-currency also needs a non-zero rate, and a
		// single-currency row with all three amounts zero passes.
		boolean isNotNull = isDValueEmpty ^ isCValueEmpty && !isSumValueEmpty;
		// 如果是多币别
		if (isNotNull && isMutiCurrency) {
			// 汇率不能为空
			isNotNull = isNotNull && !isRateValueEmpty;
		} else if (!isNotNull && !isMutiCurrency) {
			// 单币别三个金额可以为空
			isNotNull = isDValueEmpty && isCValueEmpty && isSumValueEmpty;
		}

		// For multi-currency, default-currency rows also need a non-zero before-conversion sum and
		// exactly one non-zero before-conversion side. Other rows also pass when debit, credit,
		// summoney and rate are all zero. Debit 100, sum 100, rate 0 fails.
		if (rowData.getBoolean("isdefaultcurrency")) {
			boolean isCvtBefDValueEmpty = isZero(rowData.getBigDecimal("cvtbeforedebit"));
			boolean isCvtBefCValueEmpty = isZero(rowData.getBigDecimal("cvtbeforecredit"));
			boolean isCvtBefSumValueEmpty = isZero(rowData.getBigDecimal("cvtbeforesummoney"));
			boolean isCvtNotEmpty = !isMutiCurrency || ((!isCvtBefSumValueEmpty) && (isCvtBefCValueEmpty ^ isCvtBefDValueEmpty));

			isNotNull = isNotNull && isCvtNotEmpty;
		} else {
			isNotNull = isNotNull || (isDValueEmpty && isCValueEmpty && isSumValueEmpty && isRateValueEmpty);
		}

		if (!isNotNull) {
			this.addRowErrorMsg(rowData, ResManager.loadKDString("金额数据不完整，请检查。", "AdjustCheckDataNotNullValidator_0", "fi-bcm-business"));
		}
		return isNotNull;
	}
	
	private boolean checkDimensionMemNotNull(DynamicObject adjust, DynamicObject rowData) {
		// Only default-currency rows are checked. Each scheme dimension's member is looked up
		// through the row's mapped field, and the names of those not found are listed in one
		// message.
		if(rowData.getBoolean("isdefaultcurrency")) {
			Set<String> emptyDimensionSet = new HashSet<>(16);
			for (Dimension dim : this.getSctx().getDimensions()) {
				IDNumberTreeNode memNode = MemberReader.findMemberById(this.getModelId(), dim.getEntity(),
						AdjustmentServiceHelper.transformDimid(rowData, dim.getFieldmapped()));
				if (IDNumberTreeNode.NotFoundTreeNode == memNode) {
					emptyDimensionSet.add(dim.getName());
				}
			}

			if (emptyDimensionSet.size() > 0) {
				this.addRowErrorMsg(rowData, String.format(ResManager.loadKDString("以下维度%s成员为空，请检查。", "AdjustCheckDataNotNullValidator_1", "fi-bcm-business"), emptyDimensionSet));
				return false;
			}
		}
		return true;
	}

	@Override
	protected String getValidatorKey() {
		return "AdjustCheckDataNotNullValidator";
	}

}
