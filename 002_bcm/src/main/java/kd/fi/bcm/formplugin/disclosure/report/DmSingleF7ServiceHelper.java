/*
 * Shared static helpers for disclosure report forms. getTemplateDimKey reads a template's
 * parameter-dimension rows and orders them by getDimSortKey, which puts the Scenario dimension
 * first and the rest by dseq. Both methods branch on a model type string, where "1" selects bcm
 * tables and "2" selects epm tables; getModelType resolves that string for a view and keeps it in
 * the page cache. The BuildF7Style methods give editor elements fixed sizes, a label width scaled
 * to the caption length and margins that lay them out in rows.
 */
package kd.fi.bcm.formplugin.disclosure.report;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.IFormView;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.page.model.BaseEditElement;
import kd.fi.bcm.business.page.model.Element;
import kd.fi.bcm.business.page.model.TextEditElement;
import kd.fi.bcm.business.serviceHelper.DimensionServiceHelper;
import kd.fi.bcm.common.util.LongUtil;

/**
 * @Description 一些公共方法
 */
public class DmSingleF7ServiceHelper {
    public final static String TEMPLATE = "dm_template";
    public final static String DMPARAM = "dm_template";
    /**
     * Field keys read from each parammembentry row: the dimension reference, then its number and
     * name.
     */
    public final static String DIMENSION = "paramdimension";
    public final static String NUMBER = "number";
    public final static String NAME = "name";
    public final static String RANGE = "range";
    public final static String SCENARIO = "Scenario";
    /**
     * Page-cache key under which getModelType stores the resolved model type for the rest of the
     * page's life.
     */
    private static final String MODLETYPE = "modeltype";

    /**
     * Builds an ordered map with one key per model dimension that the template's parameter entries
     * use, in getDimSortKey order. Each key has the form "id/number in lower case/name/member
     * entity". For dimension id 100, number Entity, name Org and model type "2", the key is
     * "100/entity/Org/epm_entitymembertree". Each value is a set created empty here.
     */
    public static Map<String, Set<Long>> getTemplateDimKey(Long templateId, Long modelId,String modelType) {
        Map<String, Set<Long>> dimMap = new LinkedHashMap(16);
        DynamicObject template = BusinessDataServiceHelper.loadSingle(templateId, "fidm_template");
        DynamicObjectCollection parammembentry = template.getDynamicObjectCollection("parammembentry");
        Map<Integer, String> desqList = new LinkedHashMap(16);
        // The model's dimension order drives the outer loop, so a template dimension missing from
        // the model gets no key, and the map follows Scenario-then-dseq order.
        desqList.putAll(getDimSortKey(modelId,modelType));
        for(Map.Entry<Integer, String> desq:desqList.entrySet()){
            for (DynamicObject doc : parammembentry) {
                String dimNum = doc.getDynamicObject(DIMENSION).getString(NUMBER);
                if (dimNum.equals(desq.getValue())) {
                    String dimensionId = doc.getDynamicObject(DIMENSION).getString("id");
                    String dimName = doc.getDynamicObject(DIMENSION).getString(NAME);
                    String entityName="";
                    // A model type other than "1" or "2" leaves the entity name empty, so the key
                    // ends with a slash.
                    if ("1".equals(modelType)) {
                        entityName = DimensionServiceHelper.getDimMembEntityNumByDimNum(dimNum.toLowerCase());
                    }else if("2".equals(modelType)) {
                        entityName = getDimMembEntityNumByDimNumEpm(dimNum.toLowerCase());
                    }
                    String dimKey = dimensionId + "/" + dimNum.toLowerCase() + "/" + dimName+"/"+entityName;
                    Set<Long> allMemberIds = new HashSet(1);

                    // If the same key is built twice, the existing set is kept and the new set is
                    // merged into it, so the key keeps its first position in the LinkedHashMap.
                    if (dimMap.get(dimKey) == null) {
                        dimMap.put(dimKey, allMemberIds);
                    } else {
                        Set<Long> hasMemberIds = dimMap.get(dimKey);
                        hasMemberIds.addAll(allMemberIds);
                    }
                    // Only the first template row that matches a model dimension is used; the
                    // break moves on to the next dimension.
                    break;

                }
            }
        }
        return dimMap;
    }

    /**
     * Maps an epm dimension number, compared in lower case with the English locale, to the entity
     * that holds its member tree. Any number not listed falls back to epm_userdefinedmembertree.
     */
    private static String getDimMembEntityNumByDimNumEpm(String dimNum) {
        switch (dimNum.toLowerCase(Locale.ENGLISH)) {

            case "entity":
                return "epm_entitymembertree";
            case "budgetperiod":
                return "epm_bperiodmembertree";
            case "currency":
                return "epm_currencymembertree";
            case "version":
                return "epm_versionmembertree";
            case "audittrail":
                return "epm_audittrialmembertree";
            case "changetype":
                return "epm_changetypemembertree";
            case "metric":
                return "epm_metricmembertree";
            case "internalcompany":
                return "epm_icmembertree";
            case "datatype":
                return "epm_datatypemembertree";
            default:
                return "epm_userdefinedmembertree";
        }
    }

    /**
     * 生成报表界面的样式，每行三列，非行末的控件带右间隔
     */
    public static void BuildF7StyleForGenrate(BaseEditElement F7, int index) {
        Style sl = new Style();
        Margin mg = new Margin();
        mg.setTop("20px");
        mg.setBottom("20px");
        if (index % 3 != 0) {
            mg.setRight("60px");
        } else {
            mg.setRight("0px");
        }
        mg.setLeft("0");
        sl.setMargin(mg);
        String name = F7.getName();
        String LabelLength = (name.length() + 1) * 12 + "px";
        F7.setLabelWidth(new LocaleString(LabelLength));
        F7.setHeight(new LocaleString("40px"));
        F7.setStyle(sl);
        F7.setWidth(new LocaleString("210px"));
        F7.setFontSize(12);
        F7.setFieldTextAlign("left");
        F7.setLabelDirection("v");
        F7.setMustInput(true);
    }

    /**
     * Same layout and sizing as the BaseEditElement overload, applied to a text editor.
     */
    public static void BuildF7StyleForGenrate(TextEditElement F7, int index) {
        Style sl = new Style();
        Margin mg = new Margin();
        mg.setTop("20px");
        mg.setBottom("20px");
        if (index % 3 != 0) {
            mg.setRight("60px");
        } else {
            mg.setRight("0px");
        }
        mg.setLeft("0");
        sl.setMargin(mg);
        String name = F7.getName();
        String LabelLength = (name.length() + 1) * 12 + "px";
        F7.setLabelWidth(new LocaleString(LabelLength));
        F7.setHeight(new LocaleString("40px"));
        F7.setStyle(sl);
        F7.setWidth(new LocaleString("210px"));
        F7.setFontSize(12);
        F7.setFieldTextAlign("left");
        F7.setLabelDirection("v");
        F7.setMustInput(true);
    }

    /**
     * 预览界面的样式，每行两列
     */
    public static void BuildF7StyleForPreview(BaseEditElement F7, int index) {
        Style sl = new Style();
        Margin mg = new Margin();
        mg.setTop("20px");
        mg.setBottom("20px");
        if (index % 2 != 0) {
            mg.setRight("60px");
        } else {
            mg.setRight("0px");
        }
        mg.setLeft("0");
        sl.setMargin(mg);
        String name = F7.getName();
        String LabelLength = (name.length() + 1) * 12 + "px";
        F7.setLabelWidth(new LocaleString(LabelLength));
        F7.setHeight(new LocaleString("40px"));
        F7.setStyle(sl);
        F7.setWidth(new LocaleString("210px"));
        F7.setFontSize(12);
        F7.setFieldTextAlign("left");
        F7.setLabelDirection("v");
        F7.setMustInput(true);
    }

    /**
     * 带左边距的样式
     */
    public static void BuildF7Style(BaseEditElement F7) {
        Style sl = new Style();
        Margin mg = new Margin();
        mg.setTop("10px");
        mg.setBottom("30px");
        mg.setRight("0");
        mg.setLeft("20px");
        sl.setMargin(mg);
        String name = F7.getName();
        String LabelLength = (name.length() + 1) * 12 + "px";
        F7.setLabelWidth(new LocaleString(LabelLength));
        F7.setHeight(new LocaleString("40px"));
        F7.setStyle(sl);
        F7.setWidth(new LocaleString("210px"));
        F7.setFontSize(12);
        F7.setFieldTextAlign("left");
        F7.setLabelDirection("v");
        F7.setMustInput(true);
    }

    /**
     * 在列表中显示样式
     */
    public static void BuildF7StyleList(Element F7) {
        Style sl = new Style();
        Margin mg = new Margin();
        mg.setTop("10px");
        mg.setBottom("10px");
        mg.setRight("40px");
        mg.setLeft("5px");
        sl.setMargin(mg);
        String name = F7.getName();
        String LabelLength = (name.length() + 1) * 12 + "px";
        F7.setLabelWidth(new LocaleString(LabelLength));
        F7.setHeight(new LocaleString("28px"));
        F7.setStyle(sl);
        F7.setWidth(new LocaleString("12%"));
        F7.setFontSize(12);
        F7.setFieldTextAlign("left");
    }

    /**
     * desc:获取维度顺序
     * 情景维度排在第一位，其余按dseq排序
     */
    public static Map<Integer, String> getDimSortKey(Long modelId,String modelType) {
        String entityName = "";
        String membermodel = "";
        if("1".equals(modelType)) {
            entityName = "bcm_dimension";
        }else if("2".equals(modelType)) {
            entityName = "epm_dimension";
        }

        QFilter dimFilter = new QFilter("model", "=", modelId);
        String selectField = "dseq,number";
        DynamicObjectCollection dimDseq = QueryServiceHelper.query(entityName, selectField, new QFilter[] { dimFilter },
            "dseq");
        Map<Integer, String> dimNumberSortByDseq = new LinkedHashMap(16);
        for (DynamicObject dim : dimDseq) {
            // Only the first Scenario row is taken here; the second loop skips every Scenario row
            // by number.
            if (SCENARIO.equals(dim.getString("number"))) {
                dimNumberSortByDseq.put(dim.getInt("dseq"), dim.getString("number"));
                break;
            }
        }

        for (DynamicObject dim : dimDseq) {
            if (!SCENARIO.equals(dim.getString("number"))) {
                dimNumberSortByDseq.put(dim.getInt("dseq"), dim.getString("number"));
            }
        }
        return dimNumberSortByDseq;
    }

    /**
     * Returns the cached model type when one is present. Otherwise it reads the model field, loads
     * the fidm_model record through the cache and stores its modeltype in the page cache for later
     * calls. With no model selected it returns "1" and caches nothing, so a call made after a
     * model is chosen still looks the type up.
     */
    public static String getModelType(IFormView view) {
        String modelType =view.getPageCache().get(MODLETYPE);
        if (modelType!=null) {
            return modelType;
        }
        Long modelId=LongUtil.toLong(view.getModel().getValue("model"));
        if (modelId!=null) {
            DynamicObject dmmodel=BusinessDataServiceHelper.loadSingleFromCache(modelId, "fidm_model");
            modelType=dmmodel.getString("modeltype");
            view.getPageCache().put(MODLETYPE,modelType);
        }else {
            modelType="1";
        }
        return modelType;
    }

    /**
     * Any value other than "2", including null, maps to bcm_model.
     */
    public static String getModelEntity(String modeltype) {
        if("2".equals(modeltype)) {
            return "epm_model";
        }else {
            return "bcm_model";
        }
    }

}
