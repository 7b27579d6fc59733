package kd.fi.bcm.formplugin.template.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.fi.bcm.common.enums.RowColExcuteEnum;
import kd.fi.bcm.spread.domain.view.event.EventConstant;

/**
 * A row or column operation on a sheet: the direction (0 rows, 1 columns), the kind of operation,
 * the row or column indexes it touches and, for several blocks at once, each block's start and size.
 */
public class AskExcuteInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private int operation;
    private RowColExcuteEnum method;
    private List<Integer> operationdata;
    private boolean check;
    private boolean con;
    private boolean undo;
    private EventConstant.ActionName actionname;
    private BatchOperationList batchOperateData;
    private Map<String, Object> operationDataMap;

    public AskExcuteInfo(int operation, RowColExcuteEnum method, List<Integer> operationdata) {
        this.operation = operation;
        this.method = method;
        this.operationdata = operationdata == null ? new ArrayList<>() : operationdata;
    }

    public int getOperation() {
        return operation;
    }

    public RowColExcuteEnum getMethod() {
        return method;
    }

    public List<Integer> getOperationdata() {
        return operationdata;
    }

    public boolean isCheck() {
        return check;
    }

    public void setCheck(boolean check) {
        this.check = check;
    }

    public boolean isCon() {
        return con;
    }

    public void setCon(boolean con) {
        this.con = con;
    }

    public boolean isUndo() {
        return undo;
    }

    public void setUndo(boolean undo) {
        this.undo = undo;
    }

    public EventConstant.ActionName getActionname() {
        return actionname;
    }

    public void setActionname(EventConstant.ActionName actionname) {
        this.actionname = actionname;
    }

    /** The client's data for the operation (for a paste of copied cells: the source range). */
    public Map<String, Object> getOperationDataMap() {
        return operationDataMap;
    }

    public void setOperationDataMap(Map<String, Object> operationDataMap) {
        this.operationDataMap = operationDataMap;
    }

    public void setBatchOperateData(BatchOperationList batchOperateData) {
        this.batchOperateData = batchOperateData;
    }

    /** The blocks of several rows or columns the operation touches at once; empty when it names single indexes. */
    public List<BatchOperationInfo> getBatchOperationData() {
        return batchOperateData == null ? new ArrayList<>() : batchOperateData.getList();
    }

    public static class BatchOperationList implements Serializable {
        private static final long serialVersionUID = 1L;
        private final List<BatchOperationInfo> list = new ArrayList<>();

        public void addBatchOperationInfo(int oprtPosition, int size) {
            list.add(new BatchOperationInfo(oprtPosition, size));
        }

        public List<BatchOperationInfo> getList() {
            return list;
        }
    }

    public static class BatchOperationInfo implements Serializable {
        private static final long serialVersionUID = 1L;
        private final int oprtPosition;
        private final int size;

        public BatchOperationInfo(int oprtPosition, int size) {
            this.oprtPosition = oprtPosition;
            this.size = size;
        }

        public int getOprtPosition() {
            return oprtPosition;
        }

        public int getSize() {
            return size;
        }
    }
}
