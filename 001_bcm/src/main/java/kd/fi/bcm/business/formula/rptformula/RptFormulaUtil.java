/*
 * Reads fields of one report-list record (bcm_reportlistentity) picked by template id and group
 * id, and holds an unmodifiable list of four formula names. getRptInfo loads a single record and
 * returns one field, turning "template.data" into a data-unit label through a reflective call to
 * SpreadUtil and getDataUnitName, and unwrapping localized values. getRptInfoDyc returns the plain
 * query row for callers that need several fields. The class keeps no state besides that constant
 * list.
 */
package kd.fi.bcm.business.formula.rptformula;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class RptFormulaUtil {
    /**
     * Wrapped read-only, so any add or remove throws UnsupportedOperationException.
     */
    public final static List<String> rptformulas = Collections
            .unmodifiableList(Arrays.asList("rptinfo", "rptdate", "newrptinfo", "get_dim_attr"));

    @SuppressWarnings("unchecked")
    public static <T> T getRptInfo(Long templateId, String field, String groupId) {
        T result = null;
        if (field == null || field.isEmpty()) {
            return result;
        }
        QFilter templateIdf = new QFilter("template", "=", templateId);
        QFilter groupIdf = new QFilter("groupid", "=", groupId);
        // field is both the selected property list and the key read back below, so it must be a
        // single property name.
        DynamicObject dyc = BusinessDataServiceHelper.loadSingle("bcm_reportlistentity", field, new QFilter[] {templateIdf, groupIdf});
        if (dyc != null) {
            if ("template.data".equals(field)) {
                String template = dyc.getString("template.data");
                // SpreadUtil is resolved by name at runtime. Any reflection failure becomes a
                // KDBizException naming the field, template and group.
                Class spreadModel = TypesContainer.getOrRegister("kd.fi.bcm.spread.common.util.SpreadUtil");
                try {
                    Method getSpreadModelDataUnit = spreadModel.getMethod("getSpreadModelDataUnit", String.class);
                    int dataunit = (int) getSpreadModelDataUnit.invoke(null, template);
                    // The int code goes through getDataUnitName as text, e.g. 3 → "3" → the
                    // thousand-yuan label.
                    result = (T)getDataUnitName(Integer.toString(dataunit));
                } catch (NoSuchMethodException e) {
                    String errorMsg = String.format(ResManager.loadKDString("获取报表字段%1$s错误，template:%2$s,groupid:%3$s", "RptFormulaUtil_0", "fi-bcm-business"), field, templateId, groupId);
                    throw new KDBizException(errorMsg);
                } catch (IllegalAccessException e) {
                    String errorMsg = String.format(ResManager.loadKDString("获取报表字段%1$s错误，template:%2$s,groupid:%3$s", "RptFormulaUtil_0", "fi-bcm-business"), field, templateId, groupId);
                    throw new KDBizException(errorMsg);
                } catch (InvocationTargetException e) {
                    String errorMsg = String.format(ResManager.loadKDString("获取报表字段%1$s错误，template:%2$s,groupid:%3$s", "RptFormulaUtil_0", "fi-bcm-business"), field, templateId, groupId);
                    throw new KDBizException(errorMsg);
                }
            }else if (dyc.get(field) != null && dyc.get(field).getClass().getSimpleName().equals("OrmLocaleValue")){
                result = (T) ((OrmLocaleValue) dyc.get(field)).getLocaleValue();
            } else {
                result = (T)dyc.get(field);
            }
        }
        return result;
    }

    /**
     * Maps unit codes 0, 3, 4, 6 and 8 to yuan, thousand, ten-thousand, million and
     * hundred-million table labels. Null also gives the yuan label, and any other code is returned
     * unchanged, e.g. "2" → "2".
     */
    private static String getDataUnitName(String unit){
        if (unit == null){
            return ResManager.loadKDString("元表", "RptFormulaUtil_1", "fi-bcm-business");
        }
        switch (unit){
            case "0":
                return ResManager.loadKDString("元表", "RptFormulaUtil_1", "fi-bcm-business");
            case "3":
                return ResManager.loadKDString("千元表", "RptFormulaUtil_2", "fi-bcm-business");
            case "4":
                return ResManager.loadKDString("万元表", "RptFormulaUtil_3", "fi-bcm-business");
            case "6":
                return ResManager.loadKDString("百万元表", "RptFormulaUtil_4", "fi-bcm-business");
            case "8":
                return ResManager.loadKDString("亿元表", "RptFormulaUtil_5", "fi-bcm-business");
            default:
                return unit;
        }
    }

    /**
     * Returns null for a null or empty selectField. Unlike getRptInfo, it hands back the raw query
     * row, so selectField may list several comma-separated properties.
     */
    public static DynamicObject getRptInfoDyc(Long templateId, String selectField, String groupId) {
        if (selectField == null || selectField.isEmpty()) {
            return null;
        }
        QFilter templateIdf = new QFilter("template", "=", templateId);
        QFilter groupIdf = new QFilter("groupid", "=", groupId);
        return QueryServiceHelper.queryOne("bcm_reportlistentity", selectField, new QFilter[] {templateIdf, groupIdf});
    }

}
