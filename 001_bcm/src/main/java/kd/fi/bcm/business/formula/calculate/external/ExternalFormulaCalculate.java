/*
 * Evaluates a group of external formulas by sending their parameters to a remote formula service,
 * then stores each returned value, error or log message back on its formula. execCalculate first
 * reduces binary-operation parameters to plain values and packs each formula's formatted
 * parameters into one DispatchParams under the formula's UUID. It then adds the common parameters
 * and the context's reference parameters, and dispatches everything in a single call.
 * collectCommonParams builds the common map from the calculation context through private setters.
 * Several of those setters behave differently when the first of originalFormulas is named acct,
 * acctcf or acctage, or when the batch flag is set.
 */
package kd.fi.bcm.business.formula.calculate.external;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.formula.calculate.AbstractCalculate;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.formula.dispatch.DispatchParams;
import kd.fi.bcm.business.formula.dispatch.FormulaConstants;
import kd.fi.bcm.business.formula.dispatch.FormulaDispatchServiceHelper;
import kd.fi.bcm.business.formula.model.external.ExternalFormula;
import kd.fi.bcm.business.formula.param.ParamItem;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.fel.exception.EvalException;
import kd.fi.bcm.spread.formula.expr.BinaryOperationExpr;

import org.apache.commons.lang.math.NumberUtils;

/**
 * 外部公式计算入口，调用三方公式服务
 */
public class ExternalFormulaCalculate extends AbstractCalculate<ExternalFormula> {

    /**
     * The list must not be empty, because the first formula's name selects the formula
     * configuration. Every formula in the call is sent under that one name.
     */
    @SuppressWarnings("unchecked")
    @Override
    protected void execCalculate(List<ExternalFormula> formulas) {
        String formulaName = formulas.get(0).getName();

        // 收集输入参数
        DispatchParams params = new DispatchParams(formulaName);
        formulas.forEach(f -> {
            // 计算整个一维表达式
            for (ParamItem item : f.getParamList()) {
                // Only binary-operation parameters are evaluated locally, so the service receives
                // one computed value instead of an expression. Other parameters are left for
                // formatParam as they are.
                if (item.getParam() instanceof BinaryOperationExpr) {
                    Object calcValue = this.getFelEngine().calculate(item.getParam().toString());
                    item.fixParam(calcValue);
                }
            }

            //添加公式参数
            params.addFormulaParam(f.getUUID(), f.formatParam());
        });

        // 收集通用参数
        params.addCommonParam(this.collectCommonParams(_ctx, false));
        // The reference map is read from the context and passed on as it is; it may be null.
        params.addRefParam((Map<String, Set<String>>) _ctx.getProperty("is_calc_collect_ref_param"));
        this.log.startWatch();

        // 公式分发计算，返回
        Boolean isBatchCalc = (Boolean) _ctx.getProperty("is_calc_collect");
        Map<String, Object> result = FormulaDispatchServiceHelper.dispatchCalculate2MService(
                params.getFormulaName(), params.toJson(), isBatchCalc == null ? false : isBatchCalc);

        // Uses a single space when the context has no template, so the log line still formats.
        String templateNum = _ctx.getProperty("template") == null ? " " : (String) _ctx.getProperty("template");
        this.log.info(String.format("%s entity's template %s calculate [%d] formula [%s],spend time",
                _ctx.getOrg(), templateNum, formulas.size(), formulaName));

        // 取返回值
        Boolean openLevel = (Boolean) _ctx.getProperty("calErrorLogLevel");
        // A null result leaves every formula's value as it was.
        if (result != null) {
            formulas.forEach(f -> {
                // The result map is keyed by formula UUID, the same key used in addFormulaParam,
                // so each formula finds its own entry.
                Map<String, Object> v = (Map<String, Object>) result.get(f.getUUID());
                // In batch mode each entry carries a success flag, a value under v and a message
                // under failmsg. For example, {success:false, failmsg:"x"} sets an
                // EvalException("x"), and a missing entry also sets an EvalException.
                if (isBatchCalc != null && isBatchCalc) {
                    if (v == null) {
                        f.setValue(new EvalException("externalFormula calculate fail: result value is null."));
                    } else if (v.get("success") != null && (Boolean) v.get("success")) {
                        f.setValue(v.get("v"));
                    } else {
                        f.setValue(new EvalException("" + v.get("failmsg")));
                    }
                }else {
                    // In non-batch mode a missing entry sets the value to null, and the type field
                    // marks errors. For example, with type "-2" and v "msg", a true
                    // calErrorLogLevel stores "msg" as the log message and sets no value;
                    // otherwise it becomes EvalException("msg"). Type -1 is always an error.
                    if (v == null) {
                        f.setValue(null);
                    } else {
                        Object type = v.get("type");
                        Object value = v.get("v");
                        if (openLevel != null && openLevel &&
                                null != type && Integer.parseInt(type.toString()) == -2) {
                            f.setLogMsg("" + value);
                        } else if (null != type && (Integer.parseInt(type.toString()) == -1 || Integer.parseInt(type.toString()) == -2)) {
                            f.setValue(new EvalException("" + value));
                        } else {
                            f.setValue(value);
                        }
                    }
                }
            });
        }
    }

    /**
     * 收集通用参数：组织、币种、期间
     *
     * @return 通用参数
     */
    public Map<String, Object> collectCommonParams(ICalContext _ctx, Boolean isBatch) {
        // The map is filled by the setters first, and the fixed keys below are then written over
        // it.
        Map<String, Object> commParams = new HashMap<>();

        this.setOrg(commParams, _ctx);
        this.setCurrency(commParams, _ctx, isBatch);
        this.setFy(commParams, _ctx);

        this.setPeriod(commParams, _ctx, isBatch);
        setScopePeriod(commParams, _ctx);
        this.setCommonDimension(commParams,_ctx);
        commParams.put("accountreclass", _ctx.getProperty("accountreclass"));
        commParams.put("model", _ctx.getCubeNumber());
        commParams.put("scenario", _ctx.getScenario());
        // The key here is the same as F_Currency, so this write replaces whatever setCurrency put,
        // including with null.
        commParams.put("currency", _ctx.getCurrency());
        return commParams;
    }

    /**
     * Acts only on quarter or half-year periods, meaning numbers containing Q_Q or HF. It loads
     * that period member for the current model and sends its effmonth and expmonth as a
     * two-element array in that order.
     */
    private void setScopePeriod(Map<String, Object> commParams, ICalContext _ctx) {
        String period = _ctx.getPeriod();
        if(StringUtils.isNotEmpty(period) && (period.contains("Q_Q") || period.contains("HF"))){
            QFilter modelFilter = new QFilter("model.number", "=", _ctx.getCubeNumber());
            QFilter periodnumber = new QFilter("number", "=", _ctx.getPeriod());
            DynamicObject periodObj  = BusinessDataServiceHelper.loadSingleFromCache("bcm_periodmembertree", "expmonth, effmonth", new QFilter[] {periodnumber, modelFilter});
            int[] scopePeriod = { periodObj.getInt("effmonth"), periodObj.getInt("expmonth") };
            commParams.put("scopePeriod", scopePeriod);
        }
    }

    /**
     * 组织维度
     */
    private void setOrg(Map<String, Object> commParams, ICalContext _ctx) {
        String org = _ctx.getOrg();
        if (StringUtils.isNotEmpty(org)) {
            // For acct and acctcf formulas, a true deleteOrg property leaves org out of the map;
            // every other case sends the context org.
            if (("acct".equalsIgnoreCase(originalFormulas.get(0).getName())
                    || "acctcf".equalsIgnoreCase(originalFormulas.get(0).getName()))
                    && _ctx.getProperty("deleteOrg") != null
                    && (Boolean) _ctx.getProperty("deleteOrg")) {
            } else {
                commParams.put("org", org);
            }
        }
    }

    /**
     * 会计年度
     */
    private void setFy(Map<String, Object> commParams, ICalContext _ctx) {
        String fy = _ctx.getYear();
        if (StringUtils.isNotEmpty(fy)) {
            // Drops the first two characters and parses the rest. For example, "FY2023" gives
            // 2023. The remainder must be all digits or parseInt throws.
            commParams.put(FormulaConstants.F_FY, Integer.parseInt(fy.substring(2)));
        }
    }

    /**
     * 期间
     */
    private void setPeriod(Map<String, Object> commParams, ICalContext _ctx, Boolean isBatch) {
        String period = _ctx.getPeriod();
        String orignPeriod = _ctx.getPeriod();
        if (StringUtils.isNotEmpty(period)) {
            // In batch mode, or for acct, acctcf and acctage formulas, a quarter or half-year
            // period is replaced by its last month. The member's expmonth is loaded and
            // zero-padded, so expmonth 6 gives M_M06 and 12 gives M_M12.
            if((isBatch || "acct".equalsIgnoreCase(originalFormulas.get(0).getName())
                    || "acctcf".equalsIgnoreCase(originalFormulas.get(0).getName())
                    || "acctage".equalsIgnoreCase(originalFormulas.get(0).getName())) && (period.contains("Q_Q") || period.contains("HF"))){
                QFilter modelFilter = new QFilter("model.number", "=", _ctx.getCubeNumber());
                QFilter periodnumber = new QFilter("number", "=", _ctx.getPeriod());
                DynamicObject periodObj  = BusinessDataServiceHelper.loadSingleFromCache("bcm_periodmembertree", "id, expmonth", new QFilter[] {periodnumber, modelFilter});
                period = "M_M" + (Integer.parseInt(periodObj.getString("expmonth")) < 10 ? "0" + periodObj.getString("expmonth") : periodObj.getString("expmonth"));
            }
            // Standard periods become an integer period, converted per model when a cube number
            // exists, and also get a period type. Any other period sends 0.
            if (PeriodUtils.isStandardPeriod(period)) {
                if (StringUtils.isEmpty(_ctx.getCubeNumber())) {
                    commParams.put(FormulaConstants.F_PERIOD, PeriodUtils.trans2IntPeriod(period));
                } else {
                    commParams.put(FormulaConstants.F_PERIOD, PeriodUtils.trans2IntPeriod(_ctx.getCubeNumber(), period));
                }
                commParams.put(FormulaConstants.F_PERIOD_TYPE, PeriodUtils.getPeriodType(period));
            } else {
                commParams.put(FormulaConstants.F_PERIOD, 0);
            }

            // Holds the possibly rewritten period, for example M_M06 rather than the quarter
            // number.
            commParams.put(FormulaConstants.F_Original_Period, period);
            // 期间存在成员映射时，改用映射的辅助成员
            DynamicObject[] memberDims = BusinessDataServiceHelper.load("bcm_membermapentity",
                    "id, bcmdim, bcmdim.membermodel, bcmmember, assttype, asstmember, model",
                    new QFilter[]{new QFilter("model.number", "=", _ctx.getCubeNumber())});
            if (memberDims.length > 0) {
                for (DynamicObject memberDim : memberDims) {
                    if (memberDim.getString("bcmmember").equalsIgnoreCase(orignPeriod)
                            && memberDim.getString("bcmdim.membermodel").equals("bcm_periodmembertree")) {
                        orignPeriod = memberDim.getString("asstmember");
                        if (NumberUtils.isNumber(orignPeriod)) {
                            commParams.put(FormulaConstants.F_PERIOD, Integer.parseInt(orignPeriod));
                            break;
                        } else {
                            commParams.put(FormulaConstants.F_PERIOD, orignPeriod);
                            break;
                        }
                    }
                }
            }

            // Start and end dates need both a year and a cube number; without them the period
            // fields above are still kept.
            if (StringUtils.isEmpty(_ctx.getYear()) || StringUtils.isEmpty(_ctx.getCubeNumber())) {
                return;
            }
            // The dates are computed for the possibly rewritten period, so in the acct case a
            // quarter yields its last month's range.
            Date[] startAndEndDate = PeriodUtils.calcStartAndEndDate(MemberReader.findModelIdByNum(_ctx.getCubeNumber()), _ctx.getYear(), period);
            if (startAndEndDate != null) {
                commParams.put(FormulaConstants.F_Start_Date, PeriodUtils.formatDate(startAndEndDate[0]));
                commParams.put(FormulaConstants.F_End_Date, PeriodUtils.formatDate(startAndEndDate[1]));
            }
        }
    }

    /**
     * 币种维度
     */
    private void setCurrency(Map<String, Object> commParams, ICalContext _ctx, Boolean isBatch) {
        // Batch calls and acct formulas send no currency from this method.
        if (isBatch || "acct".equalsIgnoreCase(originalFormulas.get(0).getName())) {
            return;
        }

        String currency = _ctx.getCurrency();
        if (StringUtils.isNotEmpty(currency)) {
            commParams.put(FormulaConstants.F_Currency, currency);
        }
    }

    @Override
    protected void initFormula() {
    }

    private void setCommonDimension(Map<String, Object> commParams, ICalContext _ctx) {
        String commonDimension = _ctx.getCommonDimension();
        // The common dimension is sent only for acct and acctcf formulas, and only when the
        // context has one.
        if (StringUtils.isNotEmpty(commonDimension) && ("acct".equalsIgnoreCase(originalFormulas.get(0).getName())
                || "acctcf".equalsIgnoreCase(originalFormulas.get(0).getName()))) {
            commParams.put(FormulaConstants.F_COMMON_DIMENSION, commonDimension);
        }
    }
}
