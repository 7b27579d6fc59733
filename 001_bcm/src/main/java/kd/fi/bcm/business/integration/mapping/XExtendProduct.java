/*
 * Supplies an IProduct for the bcm_isbaseentlist entity that adds no restriction to dimension
 * queries and reports nothing to check. Only getDimEntityName reads data, turning a stored id into
 * its entitynumber; the other methods return constants, null or empty containers.
 */
package kd.fi.bcm.business.integration.mapping;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

class XExtendProduct implements IProduct {
    @Override
    public String getDimEntity() {
        return "bcm_isbaseentlist";
    }

    @Override
    public QFilter getDimQFilter(IDataModel model, IFormView formView) {
        // The condition 1=? bound to 1 holds for every row, so combining it with other filters
        // narrows nothing; the detail filter below works the same way.
        return QFilter.of("1=?", 1);
    }

    @Override
    public QFilter getDimDetailQFilter(IDataModel model, IFormView formView) {
        return QFilter.of("1=?", 1);
    }

    @Override
    public void preOutEntityData(DynamicObject scheme) {

    }

    @Override
    public String getDimEntityName(Long dimValue) {
        // Reads at most one row by id; if no row has this id, the method returns null instead of
        // throwing.
        DynamicObject queryOne =QueryServiceHelper.queryOne("bcm_isbaseentlist", "id, entitynumber", new QFilter[]{new QFilter( "id" ,"=", dimValue )});
        if(queryOne != null){
            return queryOne.getString("entitynumber");
        }
        return null;
    }

    @Override
    public boolean isMulti(String entityName) {
        return false;
    }

    @Override
    public Map<String, DynamicObject> checkDimNumbers(DynamicObject scheme) {
        return new HashMap<>();
    }

    @Override
    public Map<String, DynamicObject> checkEnableMissDim(DynamicObject scheme) {
        return new HashMap<>();
    }

    @Override
    public String[][] getMissDim(Map<String, DynamicObject> targMissCheckDim) {
        return new String[0][];
    }

    @Override
    public String byFrom() {
        return null;
    }

    @Override
    public String[][] getCombineSeq() {
        return new String[0][];
    }
}
