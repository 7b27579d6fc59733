/*
 * Resolves reference formulas that read one cell from another stored report. initFormula checks
 * each formula's cell position and template, turns relative year, period and EC currency arguments
 * into concrete member numbers, and writes them back into the parameters. execCalculate groups
 * formulas by report key and then by cell. It loads each report's stored data once per group and
 * passes the group's cell map together with that data to RefCalculateUtils.initRpt. Errors are
 * attached to each formula through setException rather than thrown.
 */
package kd.fi.bcm.business.formula.calculate;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.formula.model.RefFormula;
import kd.fi.bcm.business.formula.param.ParamItem;
import kd.fi.bcm.business.formula.param.ParamList;
import kd.fi.bcm.business.util.VirtualCurrencyUtil;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.report.ReportType;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.common.util.Point;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.spread.formula.expr.StringExpr;

public class RefCalculate extends AbstractCalculate<RefFormula> {

    @Override
    protected void execCalculate(List<RefFormula> formulas) {
        // Two-level grouping, from report key (organisation, scenario, year, period, currency,
        // template, model) to cell to the formulas that read that cell, so each report is queried
        // once however many formulas point into it.
        Map<RptEntity, Map<CellInfo, List<RefFormula>>> map = new HashMap<>();
        for (RefFormula formula : formulas) {
            ParamList paramList = formula.getParamList();
            RptEntity rptEntity = new RptEntity(getFromCxt(0, paramList), getFromCxt(1, paramList), getFromCxt(2, paramList),
                    getFromCxt(3, paramList), getFromCxt(4, paramList), getFromCxt(5, paramList), _ctx.getCubeNumber());
            String position = getFromCxt(6, paramList);
            // Formulas whose position resolves to null are skipped here and get no value from this
            // method.
            if (position == null) {
                continue;
            }
            position = position.trim();
            Point point = ExcelUtils.pos2Point(position);
            // The point's y becomes the row and its x the column of the cell key.
            CellInfo cell = new CellInfo(point.y , point.x );
            Map<CellInfo, List<RefFormula>> cellListMap = map.get(rptEntity);
            if (cellListMap == null) {
                Map<CellInfo, List<RefFormula>> newCellListMap = new HashMap<>();
                newCellListMap.computeIfAbsent(cell, k -> new ArrayList<>()).add(formula);
                map.put(rptEntity, newCellListMap);
                continue;
            }
            cellListMap.computeIfAbsent(cell, k -> new ArrayList<>()).add(formula);
        }
        for (Map.Entry<RptEntity, Map<CellInfo, List<RefFormula>>> entry : map.entrySet()) {
            RptEntity key = entry.getKey();
            Map<CellInfo, List<RefFormula>> value = entry.getValue();

            // Try-with-resources closes the DataSet after each report group.
            try (DataSet report = getReport(key)) {
                Boolean hasNormalReportTyp = Boolean.FALSE;
                while (report.hasNext()) {
                    Row row = report.next();
                    // Rows whose reporttype equals the CSTE index are ignored; only rows of other
                    // report types supply data to the cells.
                    if (!isNormalReporttype(row)) {
                        continue;
                    }
                    hasNormalReportTyp = Boolean.TRUE;
                    String data = row.getString("data");
                    // RefCalculateUtils is loaded and called by reflection with the group's
                    // cell-to-formulas map and the stored data string. initRpt is invoked with a
                    // null target, so it must be static.
                    Class<?> clazz = Class.forName("kd.fi.bcm.spread.util.RefCalculateUtils");
                    Method initRpt = clazz.getMethod("initRpt", Map.class, String.class);
                    initRpt.invoke(null, value, data);
                }
                // When the query returned no row of a non-CSTE type, every formula in the group
                // gets a "report not yet prepared" exception naming its template argument.
                if (!hasNormalReportTyp) {
                    for (List<RefFormula> cv : value.values()) {
                        cv.forEach(e -> {
                            String fromCxt = getFromCxt(5, e.getParamList());
                            e.setException(new KDBizException(String.format(ResManager.loadKDString("%s:报表未编制，无法获取数据", "RefCalculate_4", "fi-bcm-business", new Object[0]), fromCxt)));
                        });
                    }
                }

            } catch (Exception ex) {
                // Any failure, including lookup or reflection errors, is logged and copied to
                // every formula in this report group only; the remaining groups are still
                // processed.
                log.error(ex);
                for (List<RefFormula> cv : value.values()) {
                    cv.forEach(e -> e.setException(new KDBizException(ThrowableHelper.generateFirstThreadCauseMessageInfo(ex, 10))));
                }
            }
        }
    }

    private boolean isNormalReporttype(Row row) {
        return !ReportType.CSTE.index.equals(row.getString("reporttype"));
    }

    /**
     * Each dimension number is mapped to its member id within the key's model before filtering
     * bcm_reportentity. Only the data and reporttype columns are read.
     */
    private DataSet getReport(RptEntity key) {
        QFBuilder qf = new QFBuilder();
        qf.add("entity", "=", MemberReader.findEntityMemberByNum(key.modelNumber, key.entityNumber).getId());
        qf.add("scene", "=", MemberReader.findScenaMemberByNum(key.modelNumber, key.sceneNumber).getId());
        qf.add("fyear", "=", MemberReader.findFyMemberByNum(key.modelNumber, key.fyearNumber).getId());
        qf.add("period", "=", MemberReader.findPeriodMemberByNum(key.modelNumber, key.periodNumber).getId());
        qf.add("currency", "=", MemberReader.findCurrencyMemberByNum(key.modelNumber, key.currencyNumber).getId());
        qf.add("template.number", "=", key.templateNumber);
        qf.add("model", "=", MemberReader.findModelIdByNum(key.modelNumber));
        return QueryServiceHelper.queryDataSet(this.getClass().getName(), "bcm_reportentity", "data,reporttype", qf.toArray(), null, 1);
    }

    /**
     * Reads column letters as a base-27 number with a = 1: "a" gives 1, and "ab" gives 1 × 27 + 2
     * = 29. Upper case is folded with the English locale first.
     */
    private int getCol(String s) {
        int val = 0;
        char[] chars = s.toLowerCase(Locale.ENGLISH).toCharArray();
        for (char aChar : chars) {
            val = val * 27 + (aChar - 'a' + 1);
        }
        return val;
    }


    @Override
    protected void initFormula() {


        // For every formula, checks position and template and rewrites year, period and currency
        // in place. Most failures set an exception and move on to the next formula; a missing
        // position does not.
        for (RefFormula formula : originalFormulas) {
            ParamList paramList = formula.getParamList();
            String template = getFromCxt(5, paramList);
            String position = getFromCxt(6, paramList);
            // A missing position records an error, but the checks below still run for that
            // formula. A position that pos2Point rejects stores its exception and skips the
            // formula.
            if (position == null) {
                String msg = ResManager.loadKDString("单元格位置不能为空", "RefCalculate_0", "fi-bcm-business");
                formula.setException(new IllegalArgumentException(msg));
            }else {
                try {
                    ExcelUtils.pos2Point(position.trim());
                } catch (Exception e) {
                    formula.setException(e);
                    continue;
                }
            }

            if (template == null) {
                String msg = ResManager.loadKDString("报表模板不能为空", "RefCalculate_1", "fi-bcm-business");
                formula.setException(new IllegalArgumentException(msg));
                continue;
            }
            ParamItem yearItem = paramList.get(2);
            String year = " ";
            // An argument may be a StringExpr, whose value is used directly, or another
            // expression, whose text is used.
            if (yearItem.getParam() instanceof StringExpr) {
                year = ((StringExpr) yearItem.getParam()).getValue();
            } else if (yearItem.getParam() != null) {
                year = yearItem.getParam().toString();
            }
            // A given year is translated against the context year by trans2SpecificFy into a
            // specific fiscal-year number. An empty year falls back to the context year through
            // getFromCxt.
            if (StringUtils.isNotEmpty(year)) {
                Optional<String> s = PeriodUtils.trans2SpecificFy(_ctx.getCubeNumber(), _ctx.getYear(), year);
                s.ifPresent(x -> yearItem.fixParam(new StringExpr(x)));
                if (!s.isPresent()) {
                    formula.setException(new IllegalArgumentException(ResManager.loadKDString("财年数据获取失败", "RefCalculate_2", "fi-bcm-business")));
                    continue;
                }
                yearItem.fixParam(new StringExpr(s.get()));
            } else {
                String x = getFromCxt(2, paramList);
                yearItem.fixParam(new StringExpr(x));
            }
            ParamItem periodItem = paramList.get(3);
            String period = " ";
            if (periodItem.getParam() instanceof StringExpr) {
                period = ((StringExpr) periodItem.getParam()).getValue();
            } else if (periodItem.getParam() != null) {
                period = periodItem.getParam().toString();
            }
            if (StringUtils.isNotEmpty(period)) {
                // LastPeriod is resolved by getLastPeriodIncludeYear from the year argument and
                // the context period. The call returns the year at index 0 and the period at index
                // 1, and both are written back, replacing the year set above.
                if ("LastPeriod".equals(period)) {
                    String[] lastPeriods = PeriodUtils.getLastPeriodIncludeYear(_ctx.getCubeNumber(), getFromCxt(2, paramList), _ctx.getPeriod(), true);
                    if (lastPeriods[0] == null || lastPeriods[1] == null) {
                        formula.setException(new IllegalArgumentException(ResManager.loadKDString("期间数据获取失败", "RefCalculate_3", "fi-bcm-business")));
                        continue;
                    }
                    yearItem.fixParam(new StringExpr(lastPeriods[0]));
                    periodItem.fixParam(new StringExpr(lastPeriods[1]));
                } else {
                    // Any other period text is translated against the context period. An empty
                    // period is left as is and later defaults to the context period in getFromCxt.
                    Optional<String> s = PeriodUtils.trans2SpecificPeriod(_ctx.getCubeNumber(), _ctx.getPeriod(), period, true);
                    if (!s.isPresent()) {
                        formula.setException(new IllegalArgumentException(ResManager.loadKDString("期间数据获取失败", "RefCalculate_3", "fi-bcm-business")));
                        continue;
                    }
                    periodItem.fixParam(new StringExpr(s.get()));
                }
            }
            ParamItem currencyItem = paramList.get(4);
            String currency = " ";
            if (currencyItem.getParam() instanceof StringExpr) {
                currency = ((StringExpr) currencyItem.getParam()).getValue();
            } else {
                currency = currencyItem.getParam().toString();
            }
            // EC is replaced by the currency number that getECNumber returns for the organisation,
            // year and period arguments, read after year and period were written back above.
            if ("EC".equals(currency)) {
                String ecNumber = VirtualCurrencyUtil.getECNumber(_ctx.getCubeNumber(),
                        getFromCxt(0, paramList), getFromCxt(2, paramList), getFromCxt(3, paramList));
                currencyItem.fixParam(new StringExpr(ecNumber));
            }
        }
    }

    /**
     * Returns the argument text at idx or, when that text is empty, the context default:
     * organisation, scenario, year, period and currency for indexes 0 to 4. Template (5) and
     * position (6) have no default and come back null.
     */
    private String getFromCxt(int idx, ParamList paramList) {
        ParamItem paramItem = paramList.get(idx);
        String param = " ";
        if (paramItem.getParam() instanceof StringExpr) {
            param = ((StringExpr) paramItem.getParam()).getValue();
        } else {
            param = paramItem.getParam().toString();
        }
        if (!StringUtils.isEmpty(param)) {
            return param;
        }
        switch (idx) {
            case 0:
                return _ctx.getOrg();
            case 1:
                return _ctx.getScenario();
            case 2:
                return _ctx.getYear();
            case 3:
                return _ctx.getPeriod();
            case 4:
                return _ctx.getCurrency();
            default:
                return null;
        }
    }

    /**
     * Cell address used as a map key; two cells are equal when both row and column match, and the
     * hash is row + 31 × col.
     */
    public static class CellInfo {
        public final int row;
        public final int col;

        private CellInfo(int row, int col) {
            this.row = row;
            this.col = col;
        }

        @Override
        public int hashCode() {
            return Integer.hashCode(row) + 31 * Integer.hashCode(col);
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof CellInfo) {
                CellInfo c = (CellInfo) obj;
                return c.col == col && c.row == row;
            }
            return false;
        }
    }

    /**
     * Grouping key for one stored report. Every field must be non-null because hashCode and equals
     * dereference each one they use. hashCode leaves out the model number, which still agrees with
     * equals because equal keys always share the same hash.
     */
    private static class RptEntity {
        private String entityNumber;
        private String sceneNumber;
        private String fyearNumber;
        private String periodNumber;
        private String currencyNumber;
        private String templateNumber;
        private String modelNumber;

        private RptEntity(String entity, String scene, String fyear, String period, String currency, String template, String model) {
            this.entityNumber = entity;
            this.sceneNumber = scene;
            this.fyearNumber = fyear;
            this.periodNumber = period;
            this.currencyNumber = currency;
            this.templateNumber = template;
            this.modelNumber = model;
        }

        @Override
        public int hashCode() {
            int hash = entityNumber.hashCode();
            hash += 31 * sceneNumber.hashCode();
            hash += 31 * fyearNumber.hashCode();
            hash += 31 * periodNumber.hashCode();
            hash += 31 * currencyNumber.hashCode();
            hash += 31 * templateNumber.hashCode();
            return hash;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof RptEntity) {
                RptEntity rpt = (RptEntity) obj;
                return rpt.templateNumber.equals(templateNumber)
                        && rpt.periodNumber.equals(periodNumber)
                        && rpt.sceneNumber.equals(sceneNumber)
                        && rpt.currencyNumber.equals(currencyNumber)
                        && rpt.fyearNumber.equals(fyearNumber)
                        && rpt.entityNumber.equals(entityNumber)
                        && rpt.modelNumber.equals(modelNumber);
            }
            return false;
        }
    }
}
