/*
 * Calls a remote reporting-integration web service through Apache Axis. Each public method looks
 * up the connection and login details for an integration scheme, then sends them with the business
 * parameters to a named remote operation. The Axis Service and Call classes are loaded and driven
 * by reflection, so a missing Axis library shows up as ClassNotFoundException only when a call is
 * made. Results come back untyped and are cast to the caller's expected type, so a wrong target
 * type fails with ClassCastException at the caller.
 */
package kd.fi.bcm.business.integrationnew.provider.formula.ws;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.integrationnew.util.DesCrypto;

public class WebServiceClient {

    /**
     * Milliseconds: 3 * 60 * 1000 = 180000, which is three minutes.
     */
    private static final Integer TIME_OUT = 3 * 60 * 1000;


    /**
     * Returns a new instance on each call; the class keeps no per-instance state.
     */
    public static WebServiceClient getInstance() {
        return new WebServiceClient();
    }


    /**
     * The scheme must resolve to a link row with a server ip and port, because both values are
     * converted with toString.
     */
    public <T> T callGetDynItemData(Long schemeid, Map<String, Object> bizParam) throws Exception {
        Map<String, Object> loginParam = getEASLoginParam(schemeid);

        return (T) callMethodForWebService(loginParam.get("ip").toString(), loginParam.get("port").toString(), loginParam.get("loginParam"), bizParam, "getDynItemData");

    }


    /**
     * invoke eas calcFormulaValues
     */
    public <T> T calcFormulaValues(Long schemeid, List<Map<String, Object>> bizParam) throws Exception {
        // The whole list of parameter maps is passed as one argument, so the remote side receives
        // the batch in a single call.
        Map<String, Object> loginParam = getEASLoginParam(schemeid);

        return (T) callMethodForWebService(loginParam.get("ip").toString(), loginParam.get("port").toString(), loginParam.get("loginParam"), bizParam, "calcFormulaValues");

    }

    /**
     * param is passed through untyped; its shape is whatever the remote getRptDataList operation
     * expects.
     */
    public <T> T getRptDataList(Long schemeid, Object param) throws Exception {
        Map<String, Object> loginParam = getEASLoginParam(schemeid);


        return (T) callMethodForWebService(loginParam.get("ip").toString(), loginParam.get("port").toString(), loginParam.get("loginParam"), param, "getRptDataList");
    }


    /**
     * Builds a fresh Axis Call for every request. The operation name is qualified with the service
     * namespace, the endpoint address is built from ip and port over plain HTTP, and the timeout
     * is set before invoke. The login map and the business parameter become the two positional
     * arguments, in that order.
     */
    private Object callMethodForWebService(String ip, String port, Object loginParam, Object bizParam, String methodName) throws Exception {

        Class<?> clazzService = Class.forName("org.apache.axis.client.Service");// 得到Class
        Class<?> clazz = Class.forName("org.apache.axis.client.Call");// 得到Class
        Object obj = clazz.getConstructor(clazzService).newInstance(clazzService.newInstance());
        Method setOperationName = clazz.getMethod("setOperationName", QName.class);

        setOperationName.invoke(obj, new QName("http://webservice.rptintegration.gr.fi.eas.kingdee.com", methodName));

        Method setTargetEndpointAddress = clazz.getMethod("setTargetEndpointAddress", String.class);

        setTargetEndpointAddress.invoke(obj, "http://" + ip + ":" + port + "/ormrpc/services/RptIntegrationWebServiceFacade");

        Method setTimeout = clazz.getMethod("setTimeout", Integer.class);
        setTimeout.invoke(obj, TIME_OUT);

        Method invoke = clazz.getMethod("invoke", Object[].class);
        // param is typed as Object so that reflection passes the array as the single Object[]
        // argument of invoke. If it were typed Object[], it would be spread into two arguments and
        // would not match invoke's one-parameter signature.
        Object param = new Object[]{loginParam, bizParam};
        return invoke.invoke(obj, param);
    }

    /**
     * Resolves login details with two queries. The scheme's isscheme value selects the
     * isc_database_link row whose source_system matches, and that row supplies host, port, user,
     * password, data center and an optional language. Both rows must exist, since the query
     * results are used directly.
     */
    private Map<String, Object> getEASLoginParam(Long schemeid) throws Exception {
        Map<String, Object> param = new HashMap<>();
        DynamicObject scheme = QueryServiceHelper.queryOne("bcm_isscheme", "isscheme", new QFilter[]{new QFilter("id", "=", schemeid)});

        DynamicObject database = QueryServiceHelper.queryOne("isc_database_link", "server_ip,server_port,icid,data_center,user,newpwd",
                new QFilter[]{new QFilter("source_system", "=", scheme.get("isscheme"))});

        Map<String, String> loginParam = new HashMap<>();
        loginParam.put("username", database.getString("user"));

        // The password sent is the stored newpwd passed through DesCrypto.encrypt, with the user
        // name as the first argument.
        loginParam.put("password", new DesCrypto().encrypt(database.getString("user"), database.getString("newpwd")));

        loginParam.put("dcname", database.getString("data_center"));

        // language is added only when icid is non-blank after trimming; icid must not be null
        // because trim is called on it.
        if (StringUtils.isNotEmpty(database.getString("icid").trim())) {
            loginParam.put("language", database.getString("icid"));
        }

        param.put("ip", database.getString("server_ip"));
        param.put("port", database.getString("server_port"));
        param.put("loginParam", loginParam);
        return param;
    }


    private Map<String, Object> mockLoginInfo() throws Exception {

        // ZSJ0213
        String ip = "203.0.113.54";
        String port = "6888";
        String password = "<password>";
        String username = "demouser";

        Map<String, Object> loginParam = new HashMap<>();

        loginParam.put("username", "demouser");
        loginParam.put("password", new DesCrypto().encrypt(username, password));
        loginParam.put("dcname", "ZSJ0213");

        Map<String, Object> p = new HashMap<>();
        p.put("ip", ip);
        p.put("port", port);
        p.put("loginParam", loginParam);
        return p;
    }

}
