/*
 * Holds one calculated line of an investment elimination: the template entry and rule expression
 * it came from, the expression status, the holding relation and relation type it applies to, and
 * the resulting value, along with debug formula text and two period strings. All fields are public
 * and mutable, so callers may write them directly; the getters only read them, and seq is the only
 * field with a setter.
 */
package kd.fi.bcm.business.invest.elimination.model;

import java.math.BigDecimal;

import kd.fi.bcm.business.formula.express.ExpressStatus;
import kd.fi.bcm.common.enums.invest.InvRelaTypeEnum;

public class CalcLine{
        public long entryId;
        public String ruleExpr;
        public ExpressStatus status;
        public RelaModel relaModel;
        public InvRelaTypeEnum relaType;
        public InvElimTemplateEntry entry;
        /**
         * Null until a caller assigns it; BigDecimal keeps the computed amount exact.
         */
        public BigDecimal value;
        public String lastPeriod4V;
        public String laspPeriod4Esp;
        public String debugFormula;
        //转抵消单独处理
        public boolean isCvtAlone = false;
        /**
         * Stays 0 until setSeq stores a position; getSeq returns whatever was last stored.
         */
        public int seq = 0;

        //没有找到币种
        public boolean notFoundCurr = false;

        public boolean isCvtAlone() {
            return isCvtAlone;
        }

        public long getEntryId() {
            return entryId;
        }

        public String getRuleExpr() {
            return ruleExpr;
        }

        public ExpressStatus getStatus() {
            return status;
        }

        public RelaModel getRelaModel() {
            return relaModel;
        }

        public InvRelaTypeEnum getRelaType() {
            return relaType;
        }

        public InvElimTemplateEntry getEntry() {
            return entry;
        }

        public BigDecimal getValue() {
            return value;
        }

        public String getLastPeriod4V() {
            return lastPeriod4V;
        }

        public String getLaspPeriod4Esp() {
            return laspPeriod4Esp;
        }

        public String getDebugFormula() {
            return debugFormula;
        }

        public int getSeq() {
            return seq;
        }

        public void setSeq(int seq) {
            this.seq = seq;
        }
    }
