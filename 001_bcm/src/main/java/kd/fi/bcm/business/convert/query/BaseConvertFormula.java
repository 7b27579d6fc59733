package kd.fi.bcm.business.convert.query;

import java.io.Serializable;

import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.enums.ExchangeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * The model's standard conversion formula (bcm_basecvtformula): which rate converts balance sheet,
 * profit and loss and equity accounts (ExchangeEnum indexes) and the audit trails converted values
 * and conversion differences are written to.
 */
public class BaseConvertFormula implements Serializable {
    private static final long serialVersionUID = 1L;

    private int balance = Integer.parseInt(ExchangeEnum.TERMINAL.index);
    private int profitloss = Integer.parseInt(ExchangeEnum.AVERAGE.index);
    private int rights = Integer.parseInt(ExchangeEnum.CUSTOM.index);
    private String convertAudittrial;
    private String cvtDiffAudittrial;

    /**
     * The formula used when the model has none: balance sheet at the period end rate, profit and loss
     * at the average rate, equity at its own (historical) rate, values kept on their audit trail and
     * differences on TraDif when the model has that member.
     */
    public static BaseConvertFormula getDefaultValue(long modelId) {
        BaseConvertFormula bcf = new BaseConvertFormula();
        QFBuilder qf = new QFBuilder("model", "=", modelId);
        qf.add("number", "=", "TraDif");
        qf.add("storagetype", "!=", StorageTypeEnum.SHARE.index);
        if (QueryServiceHelper.exists("bcm_audittrialmembertree", qf.toArray())) {
            bcf.setCvtDiffAudittrial("TraDif");
        }
        return bcf;
    }

    public int getBalance() { return balance; }
    public void setBalance(int balance) { this.balance = balance; }
    public int getProfitloss() { return profitloss; }
    public void setProfitloss(int profitloss) { this.profitloss = profitloss; }
    public int getRights() { return rights; }
    public void setRights(int rights) { this.rights = rights; }
    public String getConvertAudittrial() { return convertAudittrial; }
    public void setConvertAudittrial(String convertAudittrial) { this.convertAudittrial = convertAudittrial; }
    public String getCvtDiffAudittrial() { return cvtDiffAudittrial; }
    public void setCvtDiffAudittrial(String cvtDiffAudittrial) { this.cvtDiffAudittrial = cvtDiffAudittrial; }

    @Override
    public String toString() {
        return "BaseConvertFormula{balance=" + balance + ", profitloss=" + profitloss + ", rights=" + rights
                + ", convertAudittrial=" + convertAudittrial + ", cvtDiffAudittrial=" + cvtDiffAudittrial + '}';
    }
}
