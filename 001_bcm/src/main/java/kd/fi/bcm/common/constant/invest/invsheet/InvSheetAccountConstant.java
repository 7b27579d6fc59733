package kd.fi.bcm.common.constant.invest.invsheet;

/** Constants of the accounts of an investment sheet. */
public class InvSheetAccountConstant {

    /** The area an account of the sheet belongs to, as stored in its first property. */
    public enum TypeEnum {
        INV_RELATION_RANGE("1"),
        SEARCH_RANGE("2"),
        ENTRY_RANGE("3");

        private final String code;

        TypeEnum(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }
}
