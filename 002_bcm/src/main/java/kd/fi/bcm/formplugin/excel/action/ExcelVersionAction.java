/*
 * Finds the client package record whose version equals the requested text and copies its version,
 * remark and attachment URL into an EpmClientVersion, or returns null when none matches.
 */
package kd.fi.bcm.formplugin.excel.action;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.formplugin.excel.dto.EpmClientVersion;

/**
 * Excel 客户端安装包版本
 */
public class ExcelVersionAction {
    /**
     * Private, because the class only offers a static method.
     */
    private ExcelVersionAction() {
    }

    /** 指定版本（version）的安装包信息；无此版本时为 null */
    public static EpmClientVersion getEpmClientPackageInfoByVersion(Map<String, Object> param) {
        // String.valueOf turns a missing version entry into the text "null", which is then matched
        // like any other version.
        DynamicObject row = QueryServiceHelper.queryOne("bcm_epmclient_info", "version,remark,attach.fbasedataid.url url",
                new QFilter("version", "=", String.valueOf(param.get("version"))).toArray());
        if (row == null) {
            return null;
        }
        EpmClientVersion version = new EpmClientVersion();
        version.setVersion(row.getString("version"));
        version.setRemark(row.getString("remark"));
        version.setUrl(row.getString("url"));
        return version;
    }
}
