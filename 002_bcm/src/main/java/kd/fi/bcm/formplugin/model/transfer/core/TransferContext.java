/*
 * Holds the settings of one model transfer run, filled through the nested Builder and read by
 * components such as AbstractModelOutComponent. build copies the builder's fields one by one into
 * the context. Map arguments are kept as the same objects, so later changes to those maps show
 * through the getters.
 */
package kd.fi.bcm.formplugin.model.transfer.core;

import java.util.Map;
import java.util.Set;

public class TransferContext {

    private final long modelId;

    private final String targetModelShowNumber;

    private final String targetModelName;

    private final String transferSerializeId;

    private final ModelTransferType transferType;

    /**
     * 转换的数据实体数据
     */
    private final Map<String, Set<Long>> transferEntities;

    private final String filterEntityNums;

    /**
     * Not final, but only the builder sets it.
     */
    private boolean isTransferOLAPData;

    private final Map<String,Long> param;

    /**
     * Fields never set on the builder keep Java defaults: 0 for modelId, false for the OLAP flag
     * and null for the rest.
     */
    private TransferContext(Builder builder) {
        this.modelId = builder.modelId;
        this.targetModelShowNumber = builder.targetModelShowNumber;
        this.targetModelName = builder.targetModelName;
        this.transferSerializeId = builder.transferSerializeId;
        this.transferType = builder.transferType;
        this.transferEntities = builder.transferEntities;
        this.isTransferOLAPData = builder.isTransferOLAPData;
        this.filterEntityNums = builder.filterEntityNums;
        this.param = builder.param;
    }

    public long getModelId() {
        return modelId;
    }

    public ModelTransferType getTransferType() {
        return transferType;
    }

    public String getTransferSerializeId() {
        return transferSerializeId;
    }

    /**
     * Entity number to record ids. In AbstractModelOutComponent, a non-empty id set limits that
     * entity's export to those ids within the model, while an empty set means all of its model
     * records.
     */
    public Map<String, Set<Long>> getTransferEntities() {
        return transferEntities;
    }

    public String getTargetModelShowNumber() {
        return targetModelShowNumber;
    }

    public String getTargetModelName() {
        return targetModelName;
    }

    public boolean isTransferOLAPData() {
        return isTransferOLAPData;
    }

    public String getFilterEntityNums() {
        return filterEntityNums;
    }

    public Map<String, Long> getParam() {
        return param;
    }

    /**
     * Chainable builder: each setter returns this, and the last call for a field wins.
     */
    public static class Builder {

        private long modelId;

        private String targetModelShowNumber;

        private String targetModelName;

        private String transferSerializeId;

        private ModelTransferType transferType;

        private Map<String,Set<Long>> transferEntities;

        private boolean isTransferOLAPData;

        private Map<String,Long> param;

        private String filterEntityNums;

        /**
         * build checks nothing, so a builder whose setModelId was never called yields a context
         * with modelId 0.
         */
        public TransferContext build() {
            return new TransferContext(this);
        }

        public Builder setModelId(long modelId) {
            // Rejects zero and negative ids alike, although the message mentions only 0.
            if (modelId<=0){
                throw new IllegalArgumentException("param modelId is 0");
            }
            this.modelId = modelId;
            return this;
        }

        public Builder setTargetModelShowNumber(String targetModelShowNumber) {
            this.targetModelShowNumber = targetModelShowNumber;
            return this;
        }

        public Builder setTargetModelName(String targetModelName) {
            this.targetModelName = targetModelName;
            return this;
        }

        public Builder setTransferSerializeId(String transferSerializeId) {
            this.transferSerializeId = transferSerializeId;
            return this;
        }

        public Builder setTransferType(ModelTransferType transferType) {
            this.transferType = transferType;
            return this;
        }

        public Builder setTransferEntities(Map<String, Set<Long>> transferEntities) {
            this.transferEntities = transferEntities;
            return this;
        }


        public Builder setIsTransferOLAPData(boolean isTransferOLAPData) {
            this.isTransferOLAPData = isTransferOLAPData;
            return this;
        }

        public Builder setFilterEntityNums(String filterEntityNums) {
            this.filterEntityNums = filterEntityNums;
            return this;
        }

        public Builder setParam(Map<String, Long> param) {
            this.param = param;
            return this;
        }
    }
}
