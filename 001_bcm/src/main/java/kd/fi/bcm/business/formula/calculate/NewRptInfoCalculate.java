/*
 * Computes the newrptinfo spreadsheet function. The second argument picks which report attribute
 * to fetch: organisation name or number, currency number or name, a currency unit label, the
 * report's last modifier, or a date built from the period. The first argument's text is put in
 * front of that attribute. The period's month and day are read from context properties; setPeriod
 * loads them once from the period member tree and stores them, and getModifyName also stores the
 * modifier name back in the context.
 */
package kd.fi.bcm.business.formula.calculate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.formula.calculate.excelformula.ExcelFormulaCalculate;
import kd.fi.bcm.business.formula.calculate.exception.InvalidParamException;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.param.ParamList;
import kd.fi.bcm.business.formula.rptformula.RptDateFormula;
import kd.fi.bcm.business.util.EntityVersioningUtil;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;

public class NewRptInfoCalculate extends ExcelFormulaCalculate {

    /**
     * Requires exactly three arguments; with any other count an InvalidParamException carrying the
     * actual count is set and no value is produced.
     */
    @Override
    protected void calculateFormula(IFormula formula) {
        ParamList paramList = formula.getParamList();
        if (paramList.size() != 3) {
            formula.setException(new InvalidParamException(String.format(ResManager.loadKDString("newrptinfo函数只能有3个参数，但当前设置了%1$s个。", "NewRptInfoCalculate_0", "fi-bcm-business", new Object[0]), paramList.size())));
            return;
        }
        Object key = paramList.get(1).getParam();
        String result = "";
        // The selector is trimmed and its double quotes are removed, so a quoted selector matches
        // the same case as an unquoted one. An unknown selector leaves the result empty.
        switch (key.toString().trim().replace("\"","")) {
            case "entity.name":
                result = getEntityName();
                break;
            case "modifytime":
                result = getModifyTime(formula, paramList);
                // A null here means getModifyTime has already set an exception on the formula, so
                // returning skips setting any value.
                if (result == null) return;
                break;
            case "template.data":
                result = covertNumberToName();
                break;
            case "currency.number":
                result = _ctx.getCurrency();
                break;
            case "currency.name":
                result = MemberReader.findCurrencyMemberByNum(_ctx.getCubeNumber(), _ctx.getCurrency()).getName();
                break;
            case "entity.number":
                result = _ctx.getOrg();
                break;
            case "modifyname":
                result = getModifyName();
                break;
            default:
                break;
        }
        // A null or empty result sets no value, so a missing organisation name leaves the cell
        // without a value. Otherwise the result becomes the first argument's text followed by the
        // result with its double quotes dropped.
        if(StringUtils.isNotEmpty(result)) {
            result = paramList.get(0).toString() + result.replace("\"","");
            formula.setValue(result);
        }
    }


    /**
     * Fills the date pattern in the third argument from the fiscal year and the period's month and
     * day. Example: pattern "YYYY-MM-DD", year "FY2023", expmonth 6 and expday 30 give
     * "2023-06-30".
     */
    private String getModifyTime(IFormula formula, ParamList paramList) {
        setPeriod();
        int expmonth = (int)_ctx.getProperty("expmonth");
        int expday = (int)_ctx.getProperty("expday");
        //日期不能超过期间的最后一天
        int lastDay = getLastday(expmonth, expday);
        // The day is capped at getLastday's result, so the day written into the pattern is never
        // later than the value getLastday returns for the period.
        expday = expday < lastDay ? expday :lastDay;
        // Month and day both zero mean the period member carries no usable date; the exception
        // names the context period and null is returned.
        if (expmonth ==0 && expday == 0){
            formula.setException(new InvalidParamException(String.format(ResManager.loadKDString("上下文取到期间参数（%1$s）不合法", "NewRptInfoCalculate_1", "fi-bcm-business", new Object[0]), _ctx.getPeriod())));
            return null;
        }
        Object dateFormat = paramList.get(2).getParam();
        String result = dateFormat.toString();
        // Only one of the upper-case or lower-case year tokens is replaced, and the year number
        // loses its "FY" prefix first.
        if (dateFormat.toString().contains("YYYY")){
            result = dateFormat.toString().replace("YYYY", _ctx.getYear().replace("FY", ""));
        } else if (dateFormat.toString().contains("yyyy")) {
            result = dateFormat.toString().replace("yyyy", _ctx.getYear().replace("FY", ""));
        }
        if (dateFormat.toString().contains("MM")){
            result = result.replace("MM", expmonth < 10 ? "0" + expmonth: Integer.toString(expmonth));
        }
        // The quarter comes from the month as ceil(month / 3.0), so month 5 gives 2 and month 12
        // gives 4; months above 12 are forced to 4. A quarter period such as "Q_Q3" overrides this
        // with its own number, 3. Every Q in the partly filled result is replaced by the two-digit
        // quarter, for example "02".
        if (dateFormat.toString().contains("Q")&& expmonth != 0){
            int periodNum = 0;
            periodNum =  expmonth > 12 ? 4 :  (int)Math.ceil(expmonth/3.0);
            if (_ctx.getPeriod().contains("Q_Q")){
                periodNum = Integer.parseInt(_ctx.getPeriod().replace("Q_Q", "").trim());
            }
            result = result.replace( "Q", periodNum <10 ? "0" + periodNum : Integer.toString(periodNum));
        }
        if (dateFormat.toString().contains("DD")){
            result = result.replace("DD", expday < 10 ? "0" + expday : Integer.toString(expday));
        }
        return result;
    }

    /**取组织对应期间的版本名称
     */
    private String getEntityName() {
        // The lookup is keyed by the context year and period, so it returns the organisation name
        // valid for that period. The result is null if the returned map has no entry for the
        // organisation.
        Map<String, String> names = EntityVersioningUtil.getOrgNameByFYAndPeriod(_ctx.getCubeNumber(),
                new ArrayList<>(Collections.singletonList(_ctx.getOrg())), _ctx.getYear(), _ctx.getPeriod());
        return names.get(_ctx.getOrg());
    }

    /**
     * Returns the context currency's member name as a unit label. When that name equals the
     * localized renminbi string, the localized yuan unit string is returned instead.
     */
    private String covertNumberToName() {
        IDNumberTreeNode memberByNum = MemberReader.findCurrencyMemberByNum(_ctx.getCubeNumber(), _ctx.getCurrency());
        String curname = memberByNum.getName();
        //针对人民币
        if (ResManager.loadKDString("人民币", "NewRptInfoCalculate_2", "fi-bcm-business", new Object[0]).equals(curname)){
            curname = ResManager.loadKDString("元", "NewRptInfoCalculate_3", "fi-bcm-business", new Object[0]);
        }
        return curname;
    }


    /**取参数期间的最后一天
     */
    private Integer getLastday(int expmonth, int expday)
    {
        // The year number loses its "FY" prefix before parsing, so "FY2023" becomes 2023; a year
        // number with no digits left after that makes parseInt throw.
        return RptDateFormula.getLastDay(Integer.parseInt(_ctx.getYear().replace("FY", "")), expmonth - 1, expday);
    }

    /**
     * Queries the period only when either context property is missing, so later calls on the same
     * context reuse the stored expmonth and expday without querying again.
     */
    private void setPeriod() {
        if (_ctx.getProperty("expmonth") == null || _ctx.getProperty("expday") == null){
            QFilter modelFilter = new QFilter("model.number", "=", _ctx.getCubeNumber());
            QFilter numberFilter = new QFilter("number", "=", _ctx.getPeriod());
            DynamicObject periodDy = BusinessDataServiceHelper.loadSingleFromCache("bcm_periodmembertree", "id, expday, expmonth",
                    new QFilter[]{numberFilter, modelFilter});
            _ctx.setProperty("expmonth", periodDy.getInt("expmonth"));
            _ctx.setProperty("expday", periodDy.getInt("expday"));
        }
    }


    private String getModifyName() {
        // Matches the report record by year, period, scenario, organisation, currency and the
        // template id held in the context property "templateId".
        QFilter qf = QFilter.of("fyear.number=? and period.number=? and scene.number=? and entity.number=? and template =? and currency.number =?", _ctx.getYear(),
                _ctx.getPeriod(), _ctx.getScenario(), _ctx.getOrg(), _ctx.getProperty("templateId"), _ctx.getCurrency());
        DynamicObject doc = BusinessDataServiceHelper.loadSingle("bcm_reportentity", "modifier.name", qf.toArray());
        String name = " ";
        // With no matching report record, the current request user's name is used instead. Either
        // way the name is also saved as the context property "modifier".
        if (doc == null) {
            name = RequestContext.get().getUserName();
        } else {
            name = doc.getString("modifier.name");
        }
        _ctx.setProperty("modifier",name);
        return name;
    }
}
