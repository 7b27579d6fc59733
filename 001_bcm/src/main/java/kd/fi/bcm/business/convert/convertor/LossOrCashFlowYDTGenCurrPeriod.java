/*
 * Derives current-period amounts from year-to-date figures for a generation scheme. doQuery reads
 * current-period data and, unless the run is a checking conversion or there is no previous period,
 * merges in previous-period data. getDimParams sets both kinds of row to the conversion year and
 * period, so each builds keys for the same target cell. genEquations then sets each current amount
 * to the YTD amount, minus the previous YTD outside the first period, for plain and/or converted
 * amounts. generate and afterConvert run the parent conversion, reset data of schemes that should
 * not be generated, and save the pairs collected in saveValPairs.
 */
package kd.fi.bcm.business.convert.convertor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.fi.bcm.business.convert.IGenerator;
import kd.fi.bcm.business.convert.ctx.ICvtContext;
import kd.fi.bcm.business.convert.factor.CvtEquation;
import kd.fi.bcm.business.convert.factor.CvtFactor;
import kd.fi.bcm.business.convert.factor.CvtFactorExpress;
import kd.fi.bcm.business.convert.factor.CvtFactorFactory;
import kd.fi.bcm.business.olap.OlapSaveBuilder;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.sql.IMDResultSet;
import kd.fi.bcm.business.sql.MDResultSet;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.CvtFactorEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.fel.common.StringUtils;

/**
 * 折算模型：损益表科目类属性 - 相关方案生成本期
 * 处理逻辑：以生成科目的本期数 = 生成科目的xtd - 生成科目上一期的xtd
 */
public class LossOrCashFlowYDTGenCurrPeriod extends LossOrCashFlowAcctConvertor4YDT implements IGenerator {

    /**
     * Chooses the equations genEquations builds: 1 gives the plain amount, 2 the converted amount,
     * 3 both, and any other value builds none.
     */
    private int gen_type = 1;

    public LossOrCashFlowYDTGenCurrPeriod(ICvtContext ctx, int gen_type) {
        super(ctx);
        this.gen_type = gen_type;
    }

    @Override
    protected String[] handleAuditTrailFilter() {
        return null;
    }

    @Override
    public Set<String> doConvert() {
        // Returns an empty set. The parent conversion runs only where afterConvert and generate
        // call super.doConvert.
        return new HashSet<>(0);
    }

    @Override
    protected IMDResultSet doQuery() {
        // 此处先计算出当前期间的数据
        MDResultSet currentPeriodResult = (MDResultSet) super.doQuery();
        // A checking conversion uses current-period data only and skips the previous-period query.
        if (_ctx.isConvert4Checking()) {
            return currentPeriodResult;
        }

        SQLBuilder sql = this.buildSQL(true);
        // Gives the year and period before the conversion period. A blank element means there is
        // no previous period, so the current data is returned alone.
        String[] lastPeriod = PeriodUtils.getLastPeriodIncludeYear(this._ctx.getModelVo().number,
                this._ctx.getCvtYearVo().number, this._ctx.getCvtPeriodVo().number, true);
        if (StringUtils.isBlank(lastPeriod[0]) || StringUtils.isBlank(lastPeriod[1])) {
            return currentPeriodResult;
        }
        // 将年和期间字段替换为上期期间
        sql.replaceOrAddFilter(DimTypesEnum.YEAR.getNumber(), lastPeriod[0]);
        sql.replaceOrAddFilter(DimTypesEnum.PERIOD.getNumber(), lastPeriod[1]);
        // The previous-period query runs only when checkHasAcctFilter accepts the SQL. Otherwise
        // an empty set is merged, which leaves the current data unchanged.
        MDResultSet lastPeriodResult = checkHasAcctFilter(sql) ? OlapServiceHelper.queryData(sql) : new MDResultSet();
        // 合并两个结果集
        currentPeriodResult.merger(lastPeriodResult);
        return currentPeriodResult;
    }

    @Override
    protected SQLBuilder buildSQL(boolean isIncludeNull) {
        SQLBuilder sql = super.buildSQL(isIncludeNull);
        // Every query built here, including the previous-period one, excludes dynamic data.
        sql.setExcludeDynaData(true);
        return sql;
    }

    @Override
    protected String[] getDimParams(IMDResultSet rs) {
        // 此处需要进行组装查询
        String[] selectDimKes = this._ctx.getSelectDimKes();
        String[] keys = new String[selectDimKes.length];
        // Year and Period are replaced by the conversion year and period, even for rows read from
        // the previous period. This way rows from both periods give keys in the current period,
        // and each key is also recorded in dimAndMemb.
        for (int i = 0, size = selectDimKes.length; i < size; i++) {
            keys[i] = rs.getString(selectDimKes[i]);
            if (SysDimensionEnum.Year.getNumber().equals(selectDimKes[i])) {
                keys[i] = this._ctx.getCvtYearVo().number;
            } else if (SysDimensionEnum.Period.getNumber().equals(selectDimKes[i])) {
                keys[i] = this._ctx.getCvtPeriodVo().number;
            }
            this.dimAndMemb.put(selectDimKes[i], keys[i]);
        }
        return keys;
    }

    @Override
    public void afterConvert() {
        // The parent conversion comes first because it fills saveValPairs through addSaveValPair,
        // and the reset and save steps below work on that list.
        super.doConvert();
        super.afterConvert();
        // 重置完成后，将不应该生成的方案的数据（无论之前是否有数据）重置为空
        this.resetGenData2Null(false);
        this.saveCvtValues2CubeDb(this.saveValPairs);
    }

    @Override
    protected String[] getFixDims() {
        // 币别维度不作为固定维度
        List<String> fixDimList = new ArrayList<>(Arrays.asList(super.getFixDims()));
        // Currency is dropped from the fixed dimensions, so it varies per row like the other
        // selected dimensions.
        fixDimList.remove("Currency");
        return fixDimList.toArray(new String[0]);
    }

    @Override
    protected void addFixedDimensionNew(OlapSaveBuilder save) {
        this._ctx.getFixDim2MembNumber().forEach((dimNumber, memberNumber) -> {
            // Currency is skipped here too, which keeps the save builder in line with getFixDims.
            if (!"Currency".equals(dimNumber)) {
                save.addFixedDimension(dimNumber, memberNumber);
            }
        });
    }

    @Override
    protected void addSaveValPair(Pair<String[], Object> p) {
        // Pairs are only collected here. saveCvtValues2CubeDb writes them together at the end of
        // generate or afterConvert.
        this.saveValPairs.add(p);
    }

    @Override
    protected String[] getProcessFilters() {
        // Keeps every leaf among the children of the preset process member and returns null when
        // there is none.
        final IDNumberTreeNode processMemberNode = MemberReader.findProcessMemberByNum(this._ctx.getModelVo().number,
                PresetConstant.PROCESS_DIM);
        final List<IDNumberTreeNode> allChildren = processMemberNode.getAllChildren();
        final List<String> leafProcessFilter = new ArrayList<>(10);
        for (IDNumberTreeNode child : allChildren) {
            if (child.isLeaf()) {
                leafProcessFilter.add(child.getNumber());
            }
        }
        if (leafProcessFilter.size() > 0) {
            return leafProcessFilter.toArray(new String[0]);
        }
        return null;
    }

    protected boolean isNoneOfChangeWay(MDResultSet rs) {
        return false;
    }


    @Override
    protected boolean isGenerateLogic() {
        return true;
    }

    @Override
    protected List<CvtEquation> genEquations(String[] params) {
        List<CvtEquation> equations = new ArrayList<>(2);
        // With gen_type 3 two equations are built, the plain one first and then the converted one.
        switch (this.gen_type) {
            case 1:
                equations.add(genEquationByGenType(params, false));
                break;
            case 2:
                equations.add(genEquationByGenType(params, true));
                break;
            case 3:
                equations.add(genEquationByGenType(params, false));
                equations.add(genEquationByGenType(params, true));
                break;
        }
        return equations;
    }

    private CvtEquation genEquationByGenType(String[] params, boolean isCvt) {
        CvtFactor leftEquation = CvtFactorFactory.instance(
                isCvt ? CvtFactorEnum.PeriodCurrPeriodCvtAmount : CvtFactorEnum.PeriodCurrPeriodAmount, params);
        CvtFactorExpress rightEquation = null;
        // In the first period nothing is subtracted, so the current amount equals the YTD. In
        // later periods the previous YTD is subtracted: a YTD of 300 with a previous YTD of 180
        // gives a current amount of 120.
        if (PeriodUtils.isFirstPeriod(this._ctx.getModelVo().number, this._ctx.getCvtPeriodVo().number)) {
            rightEquation = new CvtFactorExpress(CvtFactorFactory.instance(
                    isCvt ? CvtFactorEnum.PeriodYDTCvtAmount : CvtFactorEnum.PeriodYDTAmount, params));
        } else {
            // 非首期：本期累计减去上期累计
            rightEquation = new CvtFactorExpress(CvtFactorFactory.instance(
                    isCvt ? CvtFactorEnum.PeriodYDTCvtAmount : CvtFactorEnum.PeriodYDTAmount, params));
            rightEquation.subtract(CvtFactorFactory.instance(
                    isCvt ? CvtFactorEnum.PreYDTCvtAmount : CvtFactorEnum.PreYDTAmount, params));
        }
        return new CvtEquation(leftEquation, rightEquation);
    }

    @Override
    public boolean generate() {
        // The isGenConvertor flag stays true in the shared context for the whole conversion and
        // save, and is cleared afterwards.
        _ctx.put("isGenConvertor", true);
        super.doConvert();
        // 重置完成后，将不应该生成的方案的数据（无论之前是否有数据）重置为空
        this.resetGenData2Null(false);
        this.saveCvtValues2CubeDb(this.saveValPairs);
        _ctx.put("isGenConvertor", false);
        // Returns true when at least one value pair was collected for saving.
        return !this.saveValPairs.isEmpty(); //返回生成的标识
    }
}
