/*
 * Creates three preset extension data models for one model, attaches each to a fixed, ordered list
 * of extension fields, and binds each to that model's InternalCompany dimension.
 * createDefaultExtDimModel first saves the three bcm_extendsmodel records so their generated ids
 * can be looked up by number. It then saves the bcm_extmodelfield rows that point at those ids,
 * and finally the bcm_extmodeldim rows. The two private builders return unsaved records that hold
 * the shared defaults, and the caller fills in the rest.
 */
package kd.fi.bcm.business.extdata;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.util.LanguageUtil;
import kd.fi.bcm.common.util.UserUtils;

public class ExtDimModelServiceHelper {

    /**
     * Numbers of the three preset models, used when binding the dimension; they must match the
     * numbers set on the records below, or the id lookup in extModelMap fails.
     */
    private static final List<String> DEFAULT_MODEL_NUM=Arrays.asList("INTR_SALE","INTR_PURCHASE","INTR_CONSOL");
    /**
     * Field numbers for each preset model; list order becomes the stored sequence. A number such
     * as INTR_001 can appear in several lists, and each model then gets its own field row for it.
     */
    private static final List<String> INTR_SALE=Arrays.asList("INTR_003","INTR_004","INTR_005");
    private static final List<String> INTR_PURCHASE=Arrays.asList("INTR_001","INTR_002","INTR_011","INTR_015","INTR_016","INTR_017","INTR_018","INTR_019","INTR_020","INTR_021");
    private static final List<String> INTR_CONSOL=Arrays.asList("INTR_000","INTR_001","INTR_002","INTR_003","INTR_004","INTR_005","INTR_006","INTR_007","INTR_008","INTR_009","INTR_010","INTR_011","INTR_012","INTR_013","INTR_014","INTR_015","INTR_016","INTR_017","INTR_018","INTR_019","INTR_020","INTR_021");


    /**
     * extDimBizGroupMem must have at least one element, because element 0 supplies the group for
     * all three models. A field number that has no matching member makes extFieldMap.get return
     * null for that row's extfield.
     */
    public static void createDefaultExtDimModel(long modelId, DynamicObject[] extDimBizGroupMem){

        // Keyed by member number; if two members share a number, the later one wins. The size of 3
        // is only a capacity hint.
        Map<String,DynamicObject> extFieldMap= Maps.newHashMapWithExpectedSize(3);
        for(DynamicObject obj:extDimBizGroupMem){
            extFieldMap.put(obj.getString("number"),obj);
        }

        DynamicObject extmodel1=generateNewExtDimModelDynaObj(modelId, extDimBizGroupMem[0]);
        extmodel1.set("number","INTR_SALE");
        extmodel1.set("name", LanguageUtil.getValue("内部销售数据模型", "ExtDimModelServiceHelper_0", "fi-bcm-formplugin"));

        DynamicObject extmodel2=generateNewExtDimModelDynaObj(modelId, extDimBizGroupMem[0]);
        extmodel2.set("number","INTR_PURCHASE");
        extmodel2.set("name", LanguageUtil.getValue("内部采购数据模型", "ExtDimModelServiceHelper_1", "fi-bcm-formplugin"));

        DynamicObject extmodel3=generateNewExtDimModelDynaObj(modelId, extDimBizGroupMem[0]);
        extmodel3.set("number","INTR_CONSOL");
        extmodel3.set("name", LanguageUtil.getValue("内部未实现数据模型", "ExtDimModelServiceHelper_2", "fi-bcm-formplugin"));

        // Ids are read from the saved result, so this save must come before any field or dimension
        // row is built.
        DynamicObject[] extmodels=SaveServiceHelper.save(new DynamicObject[]{extmodel1,extmodel2,extmodel3});

        Map<String,Long> extModelMap=Maps.newHashMapWithExpectedSize(3);
        for(DynamicObject extmodel : extmodels){
            extModelMap.put(extmodel.getString("number"),extmodel.getLong("id"));
        }

        List<DynamicObject> extfieldmembers = new ArrayList<DynamicObject>(32);

        // The counter restarts for each model, so every model's sequence begins at 1; for example,
        // INTR_PURCHASE gets sequences 1 to 10.
        int index=1;
        for(String fieldnumber:INTR_SALE){
            DynamicObject field=generateNewExtModelFieldDynaObj(extModelMap.get("INTR_SALE"));
            field.set("extfield",extFieldMap.get(fieldnumber));
            field.set("sequence",index);
            index++;
            extfieldmembers.add(field);
        }

        index=1;
        for(String fieldnumber:INTR_PURCHASE){
            DynamicObject field=generateNewExtModelFieldDynaObj(extModelMap.get("INTR_PURCHASE"));
            field.set("extfield",extFieldMap.get(fieldnumber));
            field.set("sequence",index);
            index++;
            extfieldmembers.add(field);
        }

        index=1;
        for(String fieldnumber:INTR_CONSOL){
            DynamicObject field=generateNewExtModelFieldDynaObj(extModelMap.get("INTR_CONSOL"));
            field.set("extfield",extFieldMap.get(fieldnumber));
            field.set("sequence",index);
            index++;
            extfieldmembers.add(field);
        }

        // All 35 field rows (3 + 10 + 22) are saved in one call, using the type of the first row,
        // since every row is a bcm_extmodelfield.
        SaveServiceHelper.save(extfieldmembers.get(0).getDynamicObjectType(), extfieldmembers.toArray());

        QFilter qf1=new QFilter("model","=",modelId);
        QFilter qf2=new QFilter("number","=","InternalCompany");

        // Finds the model's dimension numbered InternalCompany; the getLong below expects this
        // lookup to have found a record.
        DynamicObject dimension =BusinessDataServiceHelper.loadSingle("bcm_dimension","id",new QFilter[]{qf1,qf2});

        List<DynamicObject> dimfieldmembers = Lists.newArrayListWithExpectedSize(3);

        // One binding row per preset model, all pointing at the same dimension; no sequence is set
        // here.
        for(String model:DEFAULT_MODEL_NUM){
            DynamicObject dim=BusinessDataServiceHelper.newDynamicObject("bcm_extmodeldim");
            dim.set("extmodelid",extModelMap.get(model));
            dim.set("dimension",dimension.getLong("id"));
            dimfieldmembers.add(dim);
        }
        SaveServiceHelper.save(dimfieldmembers.get(0).getDynamicObjectType(), dimfieldmembers.toArray());
    }

    /**
     * Returns an unsaved bcm_extmodelfield tied to the given model id; the caller sets extfield
     * and sequence.
     */
    private static DynamicObject generateNewExtModelFieldDynaObj(Long extModelId){
        DynamicObject object=BusinessDataServiceHelper.newDynamicObject("bcm_extmodelfield");
        object.set("extmodelid",extModelId);
        return object;
    }

    /**
     * Returns an unsaved bcm_extendsmodel with status "C", enable "1", the current user as both
     * creator and modifier, and the current time for both timestamps. The group comes from obj's
     * parent, and the caller sets number and name.
     */
    private static DynamicObject generateNewExtDimModelDynaObj(long modelId, DynamicObject obj){
        DynamicObject extmodel = BusinessDataServiceHelper.newDynamicObject("bcm_extendsmodel");
        extmodel.set("model", modelId);
        extmodel.set("extendsgroup", obj.getLong("parent"));
        extmodel.set("description", ResManager.loadKDString("系统预置", "ExtDimModelServiceHelper_3", "fi-bcm-business"));
        extmodel.set("status", "C");
        extmodel.set("enable", "1");
        extmodel.set("creator", UserUtils.getUserId());
        extmodel.set("modifier", UserUtils.getUserId());
        extmodel.set("createtime", new Date());
        extmodel.set("modifytime", new Date());
        return extmodel;
    }
}
