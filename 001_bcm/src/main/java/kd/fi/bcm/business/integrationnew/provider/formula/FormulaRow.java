/*
 * Holds one formula result as a dataset row. The constructor splits a '|'-delimited key into the
 * formula key plus alternating dimension and member lists. It also unpacks the raw value into a
 * number, a non-numeric value or an error text. get exposes only the key and value, so generic row
 * readers see just those two fields; the fit lists, number flag, error and trace source are
 * reached through the getters.
 */
package kd.fi.bcm.business.integrationnew.provider.formula;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.fi.bcm.business.integrationnew.model.DataTraceFrom;
import kd.fi.bcm.business.integrationnew.model.dataset.IRow;

public class FormulaRow implements IRow {

    private String formulaKey;

    private Object formulaValue;

    private boolean isNumber;

    private List<String> fitNumber;

    private List<String> fitDim;

    private String error;


    private DataTraceFrom dataTraceFrom;


    /**
     * Example: "F1|Account|A01|Entity|E1" gives formulaKey "F1", fitDim [Account, Entity] and
     * fitNumber [A01, E1]. A key without '|' leaves both lists null, so callers of getFitDim and
     * getFitNumber must allow for null.
     */
    public FormulaRow(String formulaKey, Object formulaValue) {
        String[] keys = formulaKey.split("\\|");
        if (keys.length == 1) {
            this.formulaKey = formulaKey;
        } else {
            this.formulaKey = keys[0];
            fitDim = new ArrayList<>(10);
            fitNumber = new ArrayList<>(10);
            // the remaining segments alternate between dimension and member number
            for (int i = 1; i < keys.length; i++) {
                if (i % 2 == 1) {
                    fitDim.add(keys[i]);
                } else {
                    fitNumber.add(keys[i]);
                }
            }
        }


        // Map keys are checked in priority order: "1" marks a numeric result, "2" a non-numeric
        // one (isNumber stays false), and "-1" is read as the error text only when both are
        // absent. A map must hold at least one of the three keys, since the "-1" value is
        // dereferenced directly.
        if (formulaValue instanceof Map) {
            Object value = ((Map) formulaValue).get("1");
            if (value != null) {
                this.isNumber = true;
                this.formulaValue = value;
            } else {
                value = ((Map) formulaValue).get("2");
                if (value != null) {
                    this.formulaValue = value;
                } else {
                    value = ((Map) formulaValue).get("-1");
                    this.error = value.toString();
                }
            }
        } else if (formulaValue instanceof BigDecimal) {
            isNumber = true;
            this.formulaValue = formulaValue;
        }
    }

    public Object getFormulaValue() {
        return formulaValue;
    }

    public String getFormulaKey() {
        return formulaKey;
    }

    /**
     * Only "formulaKey" and "formulaValue" are served; any other key returns null.
     */
    @Override
    public <T> T get(String mappedKey) {

        if ("formulaKey".equals(mappedKey)) {
            return (T) this.formulaKey;
        } else if ("formulaValue".equals(mappedKey)) {
            return (T) this.formulaValue;
        }
        return null;
    }


    public boolean isNumber() {
        return isNumber;
    }

    public List<String> getFitDim() {
        return fitDim;
    }

    public List<String> getFitNumber() {
        return fitNumber;
    }

    public String getError() {
        return error;
    }


    public DataTraceFrom getDataTraceFrom() {
        return dataTraceFrom;
    }

    public void setDataTraceFrom(DataTraceFrom dataTraceFrom) {
        this.dataTraceFrom = dataTraceFrom;
    }

    @Override
    public String toString() {
        return "FormulaRow{" +
                "formulaKey='" + formulaKey + '\'' +
                ", formulaValue=" + formulaValue +
                ", isNumber=" + isNumber +
                ", fitNumber='" + fitNumber + '\'' +
                ", fitDim='" + fitDim + '\'' +
                ", error='" + error + '\'' +
                '}';
    }
}
