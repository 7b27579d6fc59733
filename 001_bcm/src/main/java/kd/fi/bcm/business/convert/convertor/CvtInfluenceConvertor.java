package kd.fi.bcm.business.convert.convertor;

import kd.fi.bcm.business.convert.ctx.ICvtContext;
import kd.fi.bcm.common.enums.AccountTypeEnum;

/**
 * The standard convertor: converts every stored cell of the financial and non financial accounts cell
 * by cell, each at the rate its account and change type call for. Which rate a change type takes is
 * grouped by ChangeTypeSort.
 */
public class CvtInfluenceConvertor extends AbstractConvertor {

    /** Groups of change types that take the same kind of rate. */
    public enum ChangeTypeSort {
        /** Opening balance, at the previous closing rate. */
        BOP("1"),
        /** Current period movements (increase, decrease, translation difference). */
        CPCHANGES("2"),
        /** Year to date movements. */
        FYCHANGES("3");

        private final String value;

        ChangeTypeSort(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        /** The group of a change type number, or null for one outside the groups. */
        public static ChangeTypeSort of(String changeTypeNumber) {
            if (changeTypeNumber == null) {
                return null;
            }
            if ("BOP".equals(changeTypeNumber)) {
                return BOP;
            }
            if (changeTypeNumber.startsWith("CP")) {
                return CPCHANGES;
            }
            if (changeTypeNumber.startsWith("FY")) {
                return FYCHANGES;
            }
            return null;
        }
    }

    public CvtInfluenceConvertor(ICvtContext ctx) {
        super(ctx);
    }

    @Override
    protected String[] getAccountTypeEnumFilterVals() {
        return new String[]{AccountTypeEnum.ASSETS.index, AccountTypeEnum.DEBT.index, AccountTypeEnum.RIGHTS.index,
                AccountTypeEnum.LOSS.index, AccountTypeEnum.CASHFLOW.index, AccountTypeEnum.UNFINNANCE.index};
    }
}
