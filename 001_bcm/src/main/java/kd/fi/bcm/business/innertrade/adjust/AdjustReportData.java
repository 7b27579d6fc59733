/*
 * Holds one report row of an entry template: the seller and buyer orgs, a name, and the
 * debit/credit entries built from an AdjustTmplSetting. diffProcess balances those entries by
 * placing the net debit-minus-credit difference on the entry marked as the balancing number,
 * choosing debit or credit from the balancing account's direction and the sides the template
 * configures.
 */
package kd.fi.bcm.business.innertrade.adjust;

import java.math.BigDecimal;
import java.util.List;
import java.util.Optional;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.util.StringUtils;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DrCRDirectEnum;

/**
 * 分录模板报表行对象相关数据
 */
public class AdjustReportData {


    private Long salerOrgId;
    private String salerOrgNumber;
    private Long buyerOrgId;
    private String buyerOrgNumber;
    private AdjustTmplSetting tmplSetting;
    /**
     * May stay null; diffProcess then does nothing.
     */
    private List<Entry> entries;
    private String adjname;
    private Long reportRowId;

    public AdjustReportData(AdjustTmplSetting tmplSetting) {
        this.tmplSetting = tmplSetting;
    }

    public Long getSalerOrgId() {
        return salerOrgId;
    }

    public void setSalerOrgId(Long salerOrgId) {
        this.salerOrgId = salerOrgId;
    }

    public String getSalerOrgNumber() {
        return salerOrgNumber;
    }

    public void setSalerOrgNumber(String salerOrgNumber) {
        this.salerOrgNumber = salerOrgNumber;
    }

    public Long getBuyerOrgId() {
        return buyerOrgId;
    }

    public void setBuyerOrgId(Long buyerOrgId) {
        this.buyerOrgId = buyerOrgId;
    }

    public String getBuyerOrgNumber() {
        return buyerOrgNumber;
    }

    public void setBuyerOrgNumber(String buyerOrgNumber) {
        this.buyerOrgNumber = buyerOrgNumber;
    }

    public AdjustTmplSetting getTmplSetting() {
        return tmplSetting;
    }

    public void setTmplSetting(AdjustTmplSetting tmplSetting) {
        this.tmplSetting = tmplSetting;
    }

    public List<Entry> getEntries() {
        return entries;
    }

    public void setEntries(List<Entry> entries) {
        this.entries = entries;
    }

    public String getAdjname() {
        return adjname;
    }

    public void setAdjname(String adjname) {
        this.adjname = adjname;
    }

    public Long getReportRowId() {
        return reportRowId;
    }

    public void setReportRowId(Long reportRowId) {
        this.reportRowId = reportRowId;
    }

    /**
     * Does nothing for a null or empty list. Otherwise, the template must mark one entry as the
     * balancing number, or a KDBizException is thrown. Only the first marked entry is used.
     */
    public void diffProcess() {
        if (entries != null && entries.size() > 0) {
            Optional<Entry> bnEntry = entries.stream().filter(e -> e.getTmplSettingEntry().isBn()).findFirst();
            if (!bnEntry.isPresent()) {
                throw new KDBizException(ResManager.loadKDString("分录设置未配置平衡数。", "AdjustReportData_01", "fi-bcm-business"));
            }
            BigDecimal diffMoney = BigDecimal.ZERO;
            for (Entry e : entries) {
                // Each amount must be non-null; a null set through a setter would throw here.
                // Example: debits 100 and credits 70 give a diff of 30.
                diffMoney = diffMoney.add(e.getDebitAmount()).subtract(e.getCreditAmount());
            }
            // A zero diff, e.g. 50 − 50, leaves every entry unchanged.
            if (BigDecimal.ZERO.compareTo(diffMoney) != 0) {
                Entry entry = bnEntry.get();
                Long bnAccountId = entry.getTmplSettingEntry().getAccount();
                // True when the balancing account's drcrdirect property equals the
                // BORROW_PLUS_lOAN_MINUS index.
                boolean isDcBn = DrCRDirectEnum.BORROW_PLUS_lOAN_MINUS.getOIndex()
                        .equals(MemberReader.findMemberById(tmplSetting.getModelId(), "bcm_accountmembertree",bnAccountId)
                                .getProperty("drcrdirect"));
                // The amount is overwritten, not added. With diff 30 and a zero-valued balancing
                // entry, credit becomes 30, so debits 100 equal credits 70 + 30.
                if (isDcBn) {
                    if (StringUtils.isNotEmpty(entry.getTmplSettingEntry().getCredit())) {
                        entry.setCreditAmount(diffMoney);
                    } else {
                        entry.setDebitAmount(diffMoney.negate());
                    }
                } else {
                    // Otherwise the debit side is preferred when configured. With diff 30, debit
                    // becomes −30, so debits 100 − 30 equal credits 70.
                    if (StringUtils.isNotEmpty(entry.getTmplSettingEntry().getDebit())) {
                        entry.setDebitAmount(diffMoney.negate());
                    } else {
                        entry.setCreditAmount(diffMoney);
                    }
                }
            }
        }
    }

    /**
     * One entry's amounts, linked to its template setting entry. Both amounts start at ZERO, so
     * unset sides add nothing to the diff.
     */
    public static class Entry {
        private BigDecimal debitAmount = BigDecimal.ZERO;
        private BigDecimal creditAmount = BigDecimal.ZERO;
        private AdjustTmplSetting.Entry tmplSettingEntry;

        public Entry(AdjustTmplSetting.Entry tmplSettingEntry) {
            this.tmplSettingEntry = tmplSettingEntry;
        }

        public BigDecimal getDebitAmount() {
            return debitAmount;
        }

        public void setDebitAmount(BigDecimal debitAmount) {
            this.debitAmount = debitAmount;
        }

        public BigDecimal getCreditAmount() {
            return creditAmount;
        }

        public void setCreditAmount(BigDecimal creditAmount) {
            this.creditAmount = creditAmount;
        }

        public AdjustTmplSetting.Entry getTmplSettingEntry() {
            return tmplSettingEntry;
        }

        public void setTmplSettingEntry(AdjustTmplSetting.Entry tmplSettingEntry) {
            this.tmplSettingEntry = tmplSettingEntry;
        }
    }
}
