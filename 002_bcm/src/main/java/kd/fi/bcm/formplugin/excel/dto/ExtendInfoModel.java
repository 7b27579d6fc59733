package kd.fi.bcm.formplugin.excel.dto;

import java.util.List;
import kd.fi.bcm.business.extdata.sql.EDRow;

/**
 * 扩展数据
 */
public class ExtendInfoModel {
    private List<EDRow> rows;

    public List<EDRow> getRows() {
        return rows;
    }

    public void setRows(List<EDRow> rows) {
        this.rows = rows;
    }
}
