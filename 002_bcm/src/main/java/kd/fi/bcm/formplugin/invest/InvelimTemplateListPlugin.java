/*
 * Keeps the list of bcm_invelimtemplate records readable and audited. Before a delete, the ids and
 * names of the selected rows are saved in the page cache, and after the delete each returned bill
 * number is logged with its name and the outcome. A map from invrelatype codes to display texts
 * for the current model is held in the page cache under INVRELATYPE_CACHE. afterCreateNewData
 * fills that map and registers packageData on the list, packageData reads it (reloading it when it
 * is absent) to label each row, and a Refresh drops it.
 */
package kd.fi.bcm.formplugin.invest;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.entity.operate.Delete;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.formop.Refresh;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.util.InvRelaTypeConfigUtil;

public class InvelimTemplateListPlugin extends AbstractBaseListPlugin {

    private static final String BILL_LIST_AP = "billlistap";
    public static final String INVRELATYPE_CACHE = "INVRELATYPE_CACHE";
    protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(true, InvelimTemplateListPlugin.class);
    private static String getOperationDelete() {
        return ResManager.loadKDString("删除", "InvelimTemplatePlugin_1", "fi_bcm_formplugin", new Object[0]);
    }

    private static String getOperationStstusSuccess() {
        return ResManager.loadKDString("成功", "InvelimTemplatePlugin_3", "fi_bcm_formplugin", new Object[0]);
    }

    private static String getOperationStstusFail() {
        return ResManager.loadKDString("失败", "InvelimTemplatePlugin_4", "fi_bcm_formplugin", new Object[0]);
    }
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The names have to be captured now, because deleted rows can no longer be loaded
        // afterwards; the map is stored as JSON since the page cache holds strings.
        if (args.getSource() instanceof Delete) {
            ListSelectedRowCollection listSelectedData = args.getListSelectedData();
            Object[] primaryKeyValues = listSelectedData.getPrimaryKeyValues();
            QFilter qf = new QFilter("id", "in", primaryKeyValues);
            DynamicObject[] datas = BusinessDataServiceHelper.load("bcm_invelimtemplate","id,name",new QFilter[]{qf});
            Map<Long, String> nameMap = new HashMap<>(16);
            for ( DynamicObject dynamicObject : datas) {
                nameMap.put(dynamicObject.getLong("id"), dynamicObject.getString("name"));
            }
            getPageCache().put("nameMap", JSONObject.toJSONString(nameMap));
        }
        // Dropping the code-to-text map makes packageData rebuild it from the current
        // configuration on the next rendering.
        if (args.getSource() instanceof Refresh) {
            getPageCache().remove(INVRELATYPE_CACHE);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        if ("delete".equals(afterDoOperationEventArgs.getOperateKey())) {
            String nameMapStr= getPageCache().get("nameMap");
            // JSON object keys come back as strings, so both these keys and the bill-number keys
            // below go through String.valueOf; for example a Long id 101 is stored and looked up
            // as "101".
            Map<?, ?> parsedNameMap = JSONObject.parseObject(nameMapStr, HashMap.class);
            Map<String, Object> nameMap = new HashMap<>(16);
            for (Map.Entry<?, ?> entry : parsedNameMap.entrySet()) {
                nameMap.put(String.valueOf(entry.getKey()), entry.getValue());
            }
            OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
            Map<Object, String> billNos = operationResult.getBillNos();
            StringBuilder result = new StringBuilder();
            // Each entry appends its bill number, a space and the saved name, with nothing between
            // entries. For example, id 101 with bill number T01 and name A gives "T01 A", and the
            // status word follows.
            for ( Map.Entry<Object, String> map:billNos.entrySet()) {
                result.append(map.getValue()).append(" ").append(nameMap.get(String.valueOf(map.getKey())));
            }
            if(afterDoOperationEventArgs.getOperationResult().isSuccess()){
                result.append(getOperationStstusSuccess());
                writeOperationLog(getOperationDelete(), result.toString());
            } else {
                result.append(getOperationStstusFail());
                writeOperationLog(getOperationDelete(), result.toString());
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e){
        super.afterCreateNewData(e);
        String invrelatypeCache = this.getPageCache().get(INVRELATYPE_CACHE);
        // The literal text "null" counts as empty, so a cached null map is reloaded rather than
        // used.
        if (StringUtils.isEmpty(invrelatypeCache) || invrelatypeCache.equals("null")) {
            Map<String, String> map = getInvrelatype();
            // A null result is not cached, so the next check tries the load again.
            if (map != null) {
                try {
                    this.getPageCache().put(INVRELATYPE_CACHE, JSONUtils.toString(map));
                } catch (Exception ex) {
                    logger.error(ex);
                }
            }
        }
        BillList billList = this.getView().getControl(BILL_LIST_AP);
        // Without this listener, invrelatype cells would show their raw codes.
        billList.addPackageDataListener(this::packageData);
    }

    private Map<String, String> getInvrelatype() {
        long modelId = getModelId();
        return InvRelaTypeConfigUtil.getInvrelatype(modelId);
    }


    @Override
    public void packageData(PackageDataEvent e) {
        if (ColumnDesc.class.isAssignableFrom(e.getSource().getClass())){
            String key = (((ColumnDesc) e.getSource())).getKey();
            switch (key) {
                case "invrelatype":
                    String invrelatypeStr = e.getRowData().getString("invrelatype");
                    String invrelatypeCache = this.getPageCache().get(INVRELATYPE_CACHE);
                    Map<String, String> mergeMap = new HashMap<>(3);
                    try {
                        // If casting the cached JSON fails, the error is logged and mergeMap stays
                        // the empty map created above, so the cell keeps its raw value.
                        if (StringUtils.isNotEmpty(invrelatypeCache) && !invrelatypeCache.equals("null")) {
                            mergeMap = JSONUtils.cast(invrelatypeCache, Map.class);
                        } else {
                            // With no usable cache, the map is loaded for the model and stored so
                            // that later rows reuse it.
                            mergeMap = getInvrelatype();
                            this.getPageCache().put(INVRELATYPE_CACHE, JSONUtils.toString(mergeMap));
                        }
                    } catch (Exception ex) {
                        logger.error(ex);
                    }

                    // A null map or a code with no entry leaves the raw value. For example, a row
                    // whose invrelatype is "2" shows the mapped text only if the key "2" exists.
                    if (mergeMap != null && mergeMap.containsKey(invrelatypeStr)) {
                        e.setFormatValue(mergeMap.get(invrelatypeStr));
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void doCheckPermission(String entityNum, String permItemId) {
        return;
    }
}
