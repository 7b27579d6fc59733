/*
 * Consumes a data-trace message for one model and replaces that model's stored trace-source
 * records. It parses the message's JSON list into DataTraceInfo objects and builds one new
 * bcm_isdatatrace_from entity per item. Then, inside one transaction, it deletes the rows of that
 * model whose search key is in the batch and saves the new entities. Delete errors are wrapped in
 * a KDBizException that carries the SQL text, and save errors are rethrown after the rollback is
 * marked.
 */
package kd.fi.bcm.business.mq.consumer;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.integrationnew.model.DataTraceInfo;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.json.JacksonUtils;
import kd.fi.bcm.common.mq.MQMessage;
import kd.fi.bcm.common.mq.consumer.IConsumer;
import kd.fi.bcm.common.util.ThrowableHelper;

public class DataTraceFromConsumer implements IConsumer {

    private static final Log LOG = LogFactory.getLog(DataTraceFromConsumer.class);

    @Override
    public void onMessage(MQMessage message, String messageId, boolean resend, MessageAcker acker) {
        Map<String, Object> messageBody = message.getSendMessage();
        // The body must hold a Long under "modelId", or the cast throws; this id goes into both
        // the entity and the delete condition.
        Long modelId = (Long) messageBody.get("modelId");
        LOG.info("DataTraceFrom consume message: " + messageId + " modelId: " + modelId);
        String dataFromListStr = (String) messageBody.get("dataFromList");
        // "dataFromList" holds a JSON array as text, and each element becomes one DataTraceInfo.
        List<DataTraceInfo> dataFromTempList = JSON.parseArray(dataFromListStr, DataTraceInfo.class);
        DynamicObject[] dataEntities = new DynamicObject[dataFromTempList.size()];
        List<Object> searchKeyList = new ArrayList<>(dataFromTempList.size());
        // The entity array and the search-key list are filled in step, so index i of both refers
        // to the same input item.
        for (int i = 0; i < dataFromTempList.size(); i++) {
            DataTraceInfo dataTraceInfo = dataFromTempList.get(i);
            DynamicObject dataEntity = BusinessDataServiceHelper.newDynamicObject("bcm_isdatatrace_from");
            dataEntity.set("model", modelId);
            dataEntity.set("yearnumber", dataTraceInfo.getYear());
            dataEntity.set("periodnumber", dataTraceInfo.getPeriod());
            dataEntity.set("periodnumber", dataTraceInfo.getPeriod());
            dataEntity.set("modifydate", dataTraceInfo.getUpdateDate());
            dataEntity.set("modifier", dataTraceInfo.getModifierId());
            dataEntity.set("searchkey", dataTraceInfo.getSearchKey());
            // The dtf part is stored as JSON text in the datafrom field.
            dataEntity.set("datafrom", JacksonUtils.toJson(dataTraceInfo.getDtf()));
            dataEntities[i] = dataEntity;
            searchKeyList.add(dataTraceInfo.getSearchKey());
        }
        SqlBuilder sqlb = new SqlBuilder();
        // One handle covers both the delete and the save, so they commit or roll back together.
        TXHandle txHandle = TX.required();
        try {
            // For keys [a, b] this yields "fmodelid = ? and fsearchkey in (a, b)", which removes
            // only the rows that the new batch will replace.
            sqlb.append("delete from t_bcm_isdatatrace_from where fmodelid = ? and ",
                new Object[] { modelId});
            sqlb.appendIn("fsearchkey", searchKeyList);
            DB.execute(BCMConstant.DBROUTE, sqlb);
        } catch (Exception e) {
            // The finally block further down is not reached from here, so the handle must be
            // closed in this branch as well.
            txHandle.markRollback();
            txHandle.close();
            throw new KDBizException(String.format(ResManager.loadKDString("sql语句为：%1$s，失败原因为：%2$s","AdjustmentServiceHelper_12", "fi-bcm-business", new Object[0]),
                    "delete t_bcm_isdatatrace_from:" + sqlb, ThrowableHelper.toString(e)));
        }
        // Saving runs in the same transaction as the delete, so a save failure rolls the delete back.
        try {
            SaveServiceHelper.save(dataEntities);
        } catch (RuntimeException e) {
            txHandle.markRollback();
            throw e;
        } finally {
            txHandle.close();
        }
    }
}
