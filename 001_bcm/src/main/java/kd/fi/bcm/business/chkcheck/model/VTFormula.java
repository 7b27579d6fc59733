/*
 * Parses a fetch expression into formulas and, for each one, extracts the dimension-to-member
 * numbers written in its text. The constructor runs ExpressParser with a new EncoderService, keeps
 * the resulting pair, and stores a FormulaWithTempMemStr under each formula's toString text. The
 * no-argument constructor leaves pair null and the map empty.
 */
package kd.fi.bcm.business.chkcheck.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.fi.bcm.business.formula.express.ExpressParser;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.spread.formula.EncoderService;

/**
 * VTFormula
 * 指定单元格的取数公式描述对象；
 */
public class VTFormula {
    private Pair<String, List<IFormula>> pair;
    private Map<String, FormulaWithTempMemStr> formulaToMemStr = new HashMap<String, FormulaWithTempMemStr>(16);

    public VTFormula() {
    }

    public VTFormula(String express) throws Exception {
        ExpressParser parser = new ExpressParser();
        EncoderService encoder = new EncoderService();
        pair = parser.parse(express, encoder);
        // Formulas with identical text share one map key, so the later one replaces the earlier.
        for (IFormula formula : pair.p2) {
            String formulaStr = formula.toString();
            formulaToMemStr.put(formulaStr, new FormulaWithTempMemStr(formulaStr));
        }
    }

    public Pair<String, List<IFormula>> getPair() {
        return pair;
    }

    public Map<String, FormulaWithTempMemStr> getFormulaToMemStr() {
        return formulaToMemStr;
    }
    public FormulaWithTempMemStr getFormulaToMemStr(String formula) {
        return formulaToMemStr.get(formula);
    }

    public static class FormulaWithTempMemStr {
        private boolean appointCell = false;
        private String formula;
        private Map<String, String> dimToMem_Num = new HashMap();//<DimNumber,MemNumber>
        private long templateId;
        private String tempNum;

        public FormulaWithTempMemStr(String formula) {
            this.formula = formula;
            int start = 0,end = 0;
            if (formula.contains("@TMP")) {
                this.appointCell = true;
                start = formula.indexOf("V(@TMP.");
                end = formula.indexOf("\",");
                tempNum = formula.substring(start + 9, end);
                start = end + 2;
                end = formula.indexOf(')');
            } else {
                start = formula.indexOf("\",") + 2;
                end = formula.indexOf(')');
            }
            parserExpressToMap(formula.substring(start, end));
        }

        public boolean isAppointCell() {
            return appointCell;
        }

        public String getFormula() {
            return formula;
        }

        public String getTempNum() {
            return tempNum;
        }

        public Map<String, String> getDimToMem_Num() {
            return dimToMem_Num;
        }

        public long getTemplateId() {
            return templateId;
        }


        /**
         * 解析维度成员信息；
         */
        public final void parserExpressToMap(String dimMemExpress) {
            // Each comma-separated item is split at its first '.', and its first and last
            // characters are dropped: for example, the item "Acct.1001" with its surrounding
            // quotes gives key Acct and value 1001. A repeated dimension overwrites the earlier
            // member.
            String[] dimMems = dimMemExpress.split(",");
            for (String dimMem : dimMems) {
                int index = dimMem.indexOf(".");
                //去掉首尾字符；
                dimToMem_Num.put(dimMem.substring(1, index), dimMem.substring(index + 1, dimMem.length() - 1));
            }
        }
    }
}
