/*
 * Registers the base data an EAS account-balance source needs when a scheme is prepared. The
 * overridden hooks give the framework its dimension rows, its combination order and an expression
 * flag. afterPreBaseEntityData first turns the scheme's auxiliary-accounting types into
 * base-entity list rows. It then makes sure one customer and one supplier record numbered
 * "InternalCompanyDefaultAll" exist under the scheme's isscheme id. That id is read once and
 * passed from the customer step to the supplier step.
 */
package kd.fi.bcm.business.integration.mapping;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.util.GlobalIdUtil;

/**
 * 厂商产品-EAS-ACCOUNT
 */
class EASACCProduct extends AbstractOutProduct {

    /**
     * isMulti Data
     */
    @Override
    public boolean isMulti(String basedEntity) {
        // A string contains another only when the other is a substring of it, so this is true only
        // for an empty argument and false for any non-empty entity name; a null argument makes
        // String.contains throw NullPointerException.
        return "".contains(basedEntity);
    }

    /**
     * preData Entity
     *
     * @return String[][]
     */
    @Override
    protected String[][] initPreData() {
        // Each of the six rows is {dimension key, localized label, ds_ entity number}.
        return new String[][]{
                {"Entity", ResManager.loadKDString("组织", "IProduct_1", "fi-bcm-business", new Object[0]), "ds_orgunit"},
                {"Account", ResManager.loadKDString("会计科目", "IProduct_2", "fi-bcm-business", new Object[0]), "ds_account"},
                {"Year", ResManager.loadKDString("年度", "IProduct_3", "fi-bcm-business", new Object[0]), "ds_fiscalyear"},
                {"Period", ResManager.loadKDString("期间", "IProduct_4", "fi-bcm-business", new Object[0]), "ds_fiscalperiod"},
                {"Currency", ResManager.loadKDString("币别", "IProduct_5", "fi-bcm-business", new Object[0]), "ds_currency"},
                {"AccessType", ResManager.loadKDString("取数类型", "IProduct_6", "fi-bcm-business", new Object[0]), "ds_changetype"}
        };
    }

    /**
     * 维度组合
     *
     * @return String[][]
     */
    @Override
    public String[][] getCombineSeq() {
        // Each row pairs an entity number with its localized label, in the order the two
        // dimensions are combined.
        return new String[][]{
                {"ds_account", ResManager.loadKDString("科目", "IProduct_0", "fi-bcm-business", new Object[0])},
                {"ds_changetype", ResManager.loadKDString("取数类型", "IProduct_6", "fi-bcm-business", new Object[0])}
        };
    }

    @Override
    protected void afterPreBaseEntityData(DynamicObject scheme) {
        // Runs before the customer and supplier steps; it reads the same isscheme object and saves
        // its rows in its own batch.
        addAssitGRP(scheme);
        DynamicObject dynamicObject = scheme.getDynamicObject("isscheme");
        // ssid is the id of the scheme's isscheme object, and addSupplier reuses it so both
        // records share the same ssid.
        Long ssid = addCustomer(dynamicObject);
        addSupplier(ssid);
    }

    private void addSupplier(Long ssid) {
        // The existence check on ssid plus number means a repeated call adds no second supplier
        // for the same ssid.
        boolean exists = QueryServiceHelper.exists("ds_supplier", QFilter.of("ssid = ? and number = ?", ssid, "InternalCompanyDefaultAll").toArray());
        if(!exists){
            DynamicObject supplier = BusinessDataServiceHelper.newDynamicObject("ds_supplier");
            supplier.set("ssid", ssid);
            supplier.set("soid", GlobalIdUtil.genStringId());
            supplier.set("number", "InternalCompanyDefaultAll");
            supplier.set("name", ResManager.loadKDString("供应商往来组织映射", "IProduct_7", "fi-bcm-business", new Object[0]));
            // id is a global long id stored as its string form, separate from the string soid
            // generated above.
            supplier.set("id", String.valueOf(GlobalIdUtil.genGlobalLongId()));
            SaveServiceHelper.save(new DynamicObject[]{supplier});
        }
    }

    private Long addCustomer(DynamicObject dynamicObject) {
        Long ssid = dynamicObject.getLong("id");
        // Same guard as addSupplier: only the first call for a given ssid creates the customer
        // row.
        boolean exists = QueryServiceHelper.exists("ds_customer", QFilter.of("ssid = ? and number = ?", ssid, "InternalCompanyDefaultAll").toArray());
        if(!exists){
            DynamicObject customer = BusinessDataServiceHelper.newDynamicObject("ds_customer");
            customer.set("ssid", ssid);
            customer.set("soid", GlobalIdUtil.genStringId());
            customer.set("number", "InternalCompanyDefaultAll");
            customer.set("name", ResManager.loadKDString("客户往来组织映射", "IProduct_8", "fi-bcm-business", new Object[0]));
            customer.set("id", String.valueOf(GlobalIdUtil.genGlobalLongId()));
            SaveServiceHelper.save(new DynamicObject[]{customer});
        }
        return ssid;
    }

    private void addAssitGRP(DynamicObject scheme) {
        // Reads every auxiliary-accounting type under the scheme's isscheme id; rows with an empty
        // entity table name are skipped below.
        DynamicObjectCollection asstactitems = QueryServiceHelper.query("ds_asstacttype", "id,number,name,ssid,soid,entity",
                new QFilter[]{new QFilter("ssid", QCP.equals, scheme.getDynamicObject("isscheme").getLong("id"))});
        List<DynamicObject> waitSave = new ArrayList<>();
        asstactitems.forEach(as -> {
            if (StringUtils.isNotEmpty(as.getString("entity"))) {
                String entity = as.getString("entity");
                // This test must come before the T_BD prefix test, because this name also starts
                // with T_BD and would otherwise map to "ds_generalasstacttype".
                if ("T_BD_GeneralAsstActType".equalsIgnoreCase(entity)) {
                    newBaseDyn(scheme, waitSave, as, "ds_asstact");
                } else if (entity.toUpperCase(Locale.ENGLISH).startsWith("T_BD")) {
                    // Example: "T_BD_Customer" loses its 4-character prefix to give "_Customer",
                    // then "ds_Customer", lowercased to "ds_customer".
                    entity = ("ds" + entity.substring("T_BD".length())).toLowerCase(Locale.ENGLISH);
                    newBaseDyn(scheme, waitSave, as, entity);
                }else if(entity.toUpperCase(Locale.ENGLISH).startsWith("T_ORG")){
                    // Example: "T_ORG_Company" becomes "ds_company"; names matching none of the
                    // prefixes get no row.
                    entity = ("ds" + entity.substring("T_ORG".length())).toLowerCase(Locale.ENGLISH);
                    newBaseDyn(scheme, waitSave, as, entity);
                }else if(entity.toUpperCase(Locale.ENGLISH).startsWith("T_FS")){
                    entity = ("ds" + entity.substring("T_FS".length())).toLowerCase(Locale.ENGLISH);
                    newBaseDyn(scheme, waitSave, as, entity);
                }

            }
        });
        // All new rows go out in one batch save, which is skipped when no type matched.
        if (waitSave.size() > 0) {
            SaveServiceHelper.save(waitSave.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Only builds the bcm_isbaseentlist row and appends it to waitSave; the caller saves the
     * batch. issys is set to true here.
     */
    private void newBaseDyn(DynamicObject scheme, List<DynamicObject> waitSave, DynamicObject as, String entity) {
        boolean isTrue = true;
        DynamicObject basedataList = BusinessDataServiceHelper.newDynamicObject("bcm_isbaseentlist");
        basedataList.set("number", as.getString("number"));
        basedataList.set("name", new LocaleString(as.getString("name")));
        basedataList.set("entitynumber", entity);
        basedataList.set("scheme", scheme);
        basedataList.set("issys", isTrue);
        basedataList.set("creator", RequestContext.get().getUserId());
        basedataList.set("createtime", new Date());
        waitSave.add(basedataList);
    }

    @Override
    public boolean hasExpr() {
        // Always true for this product.
        return true;
    }
}
