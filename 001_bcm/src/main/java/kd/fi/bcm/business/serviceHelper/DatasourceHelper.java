/*
 * Maintains data source records of type bcm_datasourceedit. Two methods set the "quote" flag to
 * "1" or "0" to mark a source as referenced or unreferenced. A third creates or overwrites the
 * OLAP server connection settings.
 */
package kd.fi.bcm.business.serviceHelper;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class DatasourceHelper {

    /**
     * 设置引用标示为已被引用
     */
    public static void CreatedataSourceQuote(long datasource){
    	// The record is loaded by id, and the save happens only when the flag is not already "1",
    	// so a repeated call writes nothing.
    	DynamicObject obj = BusinessDataServiceHelper.loadSingle(datasource, "bcm_datasourceedit");
    	String quote = obj.getString("quote");
    	if (!"1".equals(quote)){
    		obj.set("quote", "1");
        	BusinessDataServiceHelper.save(obj.getDataEntityType(), new Object[]{obj});
    	}
    }

    public static void DeletedataSourceQuote(long datasource){
    	// This mirrors CreatedataSourceQuote and writes only when the flag is not already "0".
    	DynamicObject obj = BusinessDataServiceHelper.loadSingle(datasource, "bcm_datasourceedit");
    	String quote = obj.getString("quote");

    	if (!"0".equals(quote)){
    		obj.set("quote", "0");
        	BusinessDataServiceHelper.save(obj.getDataEntityType(), new Object[]{obj});
    	}
    }
    
    public static void updateDataSource(String serverAddress,String port,String username,String password){
    	 // The connection string is built from the server address and port with a fixed http
    	 // scheme and service path.
    	 String dataConnect = "http://" + serverAddress + ":" + port + "/bos-olap-webserver/services/httpolap";
         // A null filter loads every data source record.
         DynamicObject[] dys = BusinessDataServiceHelper.load("bcm_datasourceedit", "id,dataconnect,username,password,serveraddress,port,modifytime,modifier", null);
         Date time = TimeServiceHelper.now();
         // With no record yet, one is created whose number and name are "address:port". Its quote
         // is 0, and its creator and modifier are user id 1.
         if (dys.length == 0) {
             DynamicObject dot = BusinessDataServiceHelper.newDynamicObject("bcm_datasourceedit");
             dot.set("number", serverAddress + ":" + port);
             dot.set("name", serverAddress + ":" + port);
             dot.set("serveraddress", serverAddress);
             dot.set("port", port);
             dot.set("username", username);
             dot.set("password", password);
             dot.set("dataconnect", dataConnect);
             dot.set("quote", 0);
             dot.set("modifier", 1L);
             dot.set("creator", 1L);
             dot.set("createtime", time);
             dot.set("modifytime", time);
             SaveServiceHelper.save(new DynamicObject[] { dot });
         } else {
             // Otherwise every existing record gets the same connection settings. Number, name and
             // quote keep their old values.
             for (DynamicObject dy : dys) {
                 dy.set("dataconnect", dataConnect);
                 dy.set("username", username);
                 dy.set("password", password);
                 dy.set("port", port);
                 dy.set("serveraddress", serverAddress);
                 dy.set("modifytime", time);
                 dy.set("modifier", 1L);
             }
             SaveServiceHelper.save(dys);
         }
    }
	
	
	

}
