package kd.fi.bcm.common.constant.invest.invsheet;

import kd.bos.dataentity.resource.ResManager;

/** Constants of investment sheet templates (kept in bcm_papertemplate). */
public class InvSheetTemplateConstant {

    /** Status of a template, as stored in status. */
    public enum BillStatusEnum {
        DISABLE("0"),
        ENABLE("1"),
        PRE_SAVE("2");

        private final String code;

        BillStatusEnum(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }

    /** Direction in which a sheet's rows of investments grow, as stored in spreadtype. */
    public enum SpreadTypeEnum {
        FLOAT_ROW("1", "行浮动"),
        FLOAT_COL("2", "列浮动");

        private final String code;
        private final String desc;

        SpreadTypeEnum(String code, String desc) {
            this.code = code;
            this.desc = desc;
        }

        public String getCode() {
            return code;
        }

        public String getDesc() {
            return ResManager.loadKDString(desc, "InvSheetTemplateConstant_" + code, "fi-bcm-common");
        }
    }

    /** The fields of a template that the sheet editor loads. */
    public static String allSelectFields() {
        return "id,number,name,model,group,status,spreadtype,invrelationtype,scenario,templatecatalog,permclass,data,spreadjson";
    }
}
