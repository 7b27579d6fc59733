/*
 * Holds an inner-trade adjustment template setting and its Entry lines as plain mutable fields,
 * and no method does more than read or write one field. Every id is a primitive long, so an id
 * that was never set reads as 0 rather than null. The setting and each Entry keep their
 * collections in HashSets. These sets start empty and are handed out and replaced by reference.
 */
package kd.fi.bcm.business.innertrade.adjust;

import java.util.HashSet;
import java.util.Set;

/**
 * An adjustment template setting of inner trade: the adjustment it creates (model, template, scenario,
 * business and journal type, process, period, merge organisation, currency) and its lines.
 */
public class AdjustTmplSetting {

    /**
     * A primitive id is 0 until it is set, so 0 cannot be told apart from an id that was never
     * given.
     */
    private long id;
    /**
     * The model, template and scenario ids, like every other long id below, default to 0.
     */
    private long modelId;
    private long templateId;
    private long scenarioId;
    /**
     * Status, number, name and description are free strings that stay null until set, and nothing
     * here checks their values.
     */
    private String status;
    private String number;
    private String name;
    /**
     * Business and journal types are held as strings, and this class does not check them against
     * any allowed set.
     */
    private String businessType;
    private String journalType;
    /**
     * The process, year, period, merge organisation and currency ids are independent of each
     * other, and nothing here checks that they agree.
     */
    private long processId;
    private String description;
    private long yearId;
    private long periodId;
    private long mergeOrgId;
    private long currencyId;
    private long audittrailId;
    private long datasortId;
    private long multigaapId;
    /**
     * Entry does not override equals or hashCode, so this set keeps lines by identity. Two lines
     * with equal fields are both kept, and iteration order is not the order in which lines were
     * added.
     */
    private Set<Entry> entryCol = new HashSet<>();

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getModelId() {
        return modelId;
    }

    public void setModelId(long modelId) {
        this.modelId = modelId;
    }

    public long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(long templateId) {
        this.templateId = templateId;
    }

    public long getScenarioId() {
        return scenarioId;
    }

    public void setScenarioId(long scenarioId) {
        this.scenarioId = scenarioId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getBusinessType() {
        return businessType;
    }

    public void setBusinessType(String businessType) {
        this.businessType = businessType;
    }

    public String getJournalType() {
        return journalType;
    }

    public void setJournalType(String journalType) {
        this.journalType = journalType;
    }

    public long getProcessId() {
        return processId;
    }

    public void setProcessId(long processId) {
        this.processId = processId;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public long getYearId() {
        return yearId;
    }

    public void setYearId(long yearId) {
        this.yearId = yearId;
    }

    public long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(long periodId) {
        this.periodId = periodId;
    }

    public long getMergeOrgId() {
        return mergeOrgId;
    }

    public void setMergeOrgId(long mergeOrgId) {
        this.mergeOrgId = mergeOrgId;
    }

    public long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(long currencyId) {
        this.currencyId = currencyId;
    }

    public long getAudittrailId() {
        return audittrailId;
    }

    public void setAudittrailId(long audittrailId) {
        this.audittrailId = audittrailId;
    }

    public long getDatasortId() {
        return datasortId;
    }

    public void setDatasortId(long datasortId) {
        this.datasortId = datasortId;
    }

    public long getMultigaapId() {
        return multigaapId;
    }

    public void setMultigaapId(long multigaapId) {
        this.multigaapId = multigaapId;
    }

    /**
     * Returns the live set, so adding or removing lines through it changes this setting.
     */
    public Set<Entry> getEntryCol() {
        return entryCol;
    }

    /**
     * Stores the given reference without copying it. Passing null makes getEntryCol return null
     * instead of an empty set.
     */
    public void setEntryCol(Set<Entry> entryCol) {
        this.entryCol = entryCol;
    }

    /**
     * A line of the setting: the members it books on, and the report field its debit or credit amount comes
     * from ("Bn()" when none).
     */
    public static class Entry {

        /**
         * The line's ids also default to 0 when never set.
         */
        private long id;
        private long account;
        private long audittrail;
        /**
         * The six dim fields are plain long ids, and nothing here requires any of them to be set.
         */
        private long dim1;
        private long dim2;
        private long dim3;
        private long dim4;
        private long dim5;
        private long dim6;
        private long datasort;
        private long multigaap;
        private long changetype;
        /**
         * Entity, mycompany and opcompany are held as strings rather than ids, and they stay null
         * until set.
         */
        private String entity;
        private String mycompany;
        private String opcompany;
        /**
         * Debit and credit are strings that stay null until set. Nothing in this class links them
         * to the bn flag.
         */
        private String debit;
        private String credit;
        /**
         * bn is stored on its own, and setting debit or credit does not change it.
         */
        private boolean bn;
        /**
         * As a HashSet of strings, duplicate field ids collapse into one and their order is not
         * kept.
         */
        private Set<String> fieldIds = new HashSet<>();
        /**
         * seq defaults to 0. Because entryCol is a HashSet, seq is the only order the lines carry.
         */
        private int seq;

        public long getId() {
            return id;
        }

        public void setId(long id) {
            this.id = id;
        }

        public long getAccount() {
            return account;
        }

        public void setAccount(long account) {
            this.account = account;
        }

        public long getAudittrail() {
            return audittrail;
        }

        public void setAudittrail(long audittrail) {
            this.audittrail = audittrail;
        }

        public long getDim1() {
            return dim1;
        }

        public void setDim1(long dim1) {
            this.dim1 = dim1;
        }

        public long getDim2() {
            return dim2;
        }

        public void setDim2(long dim2) {
            this.dim2 = dim2;
        }

        public long getDim3() {
            return dim3;
        }

        public void setDim3(long dim3) {
            this.dim3 = dim3;
        }

        public long getDim4() {
            return dim4;
        }

        public void setDim4(long dim4) {
            this.dim4 = dim4;
        }

        public long getDim5() {
            return dim5;
        }

        public void setDim5(long dim5) {
            this.dim5 = dim5;
        }

        public long getDim6() {
            return dim6;
        }

        public void setDim6(long dim6) {
            this.dim6 = dim6;
        }

        public long getDatasort() {
            return datasort;
        }

        public void setDatasort(long datasort) {
            this.datasort = datasort;
        }

        public long getMultigaap() {
            return multigaap;
        }

        public void setMultigaap(long multigaap) {
            this.multigaap = multigaap;
        }

        public long getChangetype() {
            return changetype;
        }

        public void setChangetype(long changetype) {
            this.changetype = changetype;
        }

        public String getEntity() {
            return entity;
        }

        public void setEntity(String entity) {
            this.entity = entity;
        }

        public String getMycompany() {
            return mycompany;
        }

        public void setMycompany(String mycompany) {
            this.mycompany = mycompany;
        }

        public String getOpcompany() {
            return opcompany;
        }

        public void setOpcompany(String opcompany) {
            this.opcompany = opcompany;
        }

        public String getDebit() {
            return debit;
        }

        public void setDebit(String debit) {
            this.debit = debit;
        }

        public String getCredit() {
            return credit;
        }

        public void setCredit(String credit) {
            this.credit = credit;
        }

        public boolean isBn() {
            return bn;
        }

        public void setBn(boolean bn) {
            this.bn = bn;
        }

        /**
         * Returns the live set, so changes made through it change this line.
         */
        public Set<String> getFieldIds() {
            return fieldIds;
        }

        /**
         * Keeps the given reference without copying it, and null is accepted.
         */
        public void setFieldIds(Set<String> fieldIds) {
            this.fieldIds = fieldIds;
        }

        public int getSeq() {
            return seq;
        }

        public void setSeq(int seq) {
            this.seq = seq;
        }
    }
}
