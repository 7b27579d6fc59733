/*
 * Keeps, for each account id, a case-insensitive table that maps a formula name to the pair of
 * classes that evaluate and model it, plus a list of the names whose model reports no Excel
 * support. The first call to any public static method builds the current account's register, which
 * loads the built-in formulas and then the names from external formula configs. Every public call
 * resolves the current account's register through getInstance. Lookups go through check, so an
 * unknown name raises KDBizException instead of returning null.
 */
package kd.fi.bcm.business.formula.register;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.business.formula.calculate.ADJCalculate;
import kd.fi.bcm.business.formula.calculate.BnCalculate;
import kd.fi.bcm.business.formula.calculate.CURRPERIODCalculate;
import kd.fi.bcm.business.formula.calculate.CURRYEARCalculate;
import kd.fi.bcm.business.formula.calculate.CvtCalculate;
import kd.fi.bcm.business.formula.calculate.DvbCalculate;
import kd.fi.bcm.business.formula.calculate.EspCalculate;
import kd.fi.bcm.business.formula.calculate.ExcRateCalculate;
import kd.fi.bcm.business.formula.calculate.GETRATECalculate;
import kd.fi.bcm.business.formula.calculate.GetDimAttrCalculate;
import kd.fi.bcm.business.formula.calculate.GevCalculate;
import kd.fi.bcm.business.formula.calculate.ICalculateHandle;
import kd.fi.bcm.business.formula.calculate.InvCalculate;
import kd.fi.bcm.business.formula.calculate.LyvCalculate;
import kd.fi.bcm.business.formula.calculate.MfCalculate;
import kd.fi.bcm.business.formula.calculate.NewRptInfoCalculate;
import kd.fi.bcm.business.formula.calculate.PCalculate;
import kd.fi.bcm.business.formula.calculate.PnCalculate;
import kd.fi.bcm.business.formula.calculate.RefCalculate;
import kd.fi.bcm.business.formula.calculate.VCalculate;
import kd.fi.bcm.business.formula.calculate.VDmCalculate;
import kd.fi.bcm.business.formula.calculate.VDmExCalculate;
import kd.fi.bcm.business.formula.calculate.VDmvCalculate;
import kd.fi.bcm.business.formula.calculate.VDsCalculate;
import kd.fi.bcm.business.formula.calculate.VDsExCalculate;
import kd.fi.bcm.business.formula.calculate.VSDmExCalculate;
import kd.fi.bcm.business.formula.calculate.VSDmvCalculate;
import kd.fi.bcm.business.formula.calculate.VSDsCalculate;
import kd.fi.bcm.business.formula.calculate.VSDsExCalculate;
import kd.fi.bcm.business.formula.calculate.XCalculate;
import kd.fi.bcm.business.formula.calculate.excelformula.ABSCalculate;
import kd.fi.bcm.business.formula.calculate.excelformula.ANDCalculate;
import kd.fi.bcm.business.formula.calculate.excelformula.AreaRefCalculate;
import kd.fi.bcm.business.formula.calculate.excelformula.IFCalculate;
import kd.fi.bcm.business.formula.calculate.excelformula.IFERRORCalculate;
import kd.fi.bcm.business.formula.calculate.excelformula.MIDCalculate;
import kd.fi.bcm.business.formula.calculate.excelformula.MonthCalculate;
import kd.fi.bcm.business.formula.calculate.excelformula.ORCalculate;
import kd.fi.bcm.business.formula.calculate.excelformula.ROUNDCalculate;
import kd.fi.bcm.business.formula.calculate.excelformula.ReferenceCalculate;
import kd.fi.bcm.business.formula.calculate.excelformula.SumCalculate;
import kd.fi.bcm.business.formula.calculate.excelformula.SumIfCalculate;
import kd.fi.bcm.business.formula.calculate.excelformula.YearCalculate;
import kd.fi.bcm.business.formula.calculate.external.ExternalFormulaCalculate;
import kd.fi.bcm.business.formula.model.ADJFormula;
import kd.fi.bcm.business.formula.model.ANDFormula;
import kd.fi.bcm.business.formula.model.BnFormula;
import kd.fi.bcm.business.formula.model.CURRPERIODFormula;
import kd.fi.bcm.business.formula.model.CURRYEARFormula;
import kd.fi.bcm.business.formula.model.CvtFormula;
import kd.fi.bcm.business.formula.model.DvbFormula;
import kd.fi.bcm.business.formula.model.EspFormula;
import kd.fi.bcm.business.formula.model.ExcRateFormula;
import kd.fi.bcm.business.formula.model.FormulaEnum;
import kd.fi.bcm.business.formula.model.GetDimAttrFormula;
import kd.fi.bcm.business.formula.model.GevFormula;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.model.InvFormula;
import kd.fi.bcm.business.formula.model.LyvFormula;
import kd.fi.bcm.business.formula.model.MfFormula;
import kd.fi.bcm.business.formula.model.NewRptInfoFormula;
import kd.fi.bcm.business.formula.model.PFormula;
import kd.fi.bcm.business.formula.model.PnFormula;
import kd.fi.bcm.business.formula.model.RefFormula;
import kd.fi.bcm.business.formula.model.VDmExFormula;
import kd.fi.bcm.business.formula.model.VDmFormula;
import kd.fi.bcm.business.formula.model.VDmvFormula;
import kd.fi.bcm.business.formula.model.VDsExFormula;
import kd.fi.bcm.business.formula.model.VDsFormula;
import kd.fi.bcm.business.formula.model.VFormula;
import kd.fi.bcm.business.formula.model.VSDmExFormula;
import kd.fi.bcm.business.formula.model.VSDmvFormula;
import kd.fi.bcm.business.formula.model.VSDsExFormula;
import kd.fi.bcm.business.formula.model.VSDsFormula;
import kd.fi.bcm.business.formula.model.XFormula;
import kd.fi.bcm.business.formula.model.excelformula.ABSFormula;
import kd.fi.bcm.business.formula.model.excelformula.AreaRefFormula;
import kd.fi.bcm.business.formula.model.excelformula.GETRATEFormula;
import kd.fi.bcm.business.formula.model.excelformula.IFERRORFormula;
import kd.fi.bcm.business.formula.model.excelformula.IFFormula;
import kd.fi.bcm.business.formula.model.excelformula.MIDFormula;
import kd.fi.bcm.business.formula.model.excelformula.MonthFormula;
import kd.fi.bcm.business.formula.model.excelformula.ORFormula;
import kd.fi.bcm.business.formula.model.excelformula.ROUNDFormula;
import kd.fi.bcm.business.formula.model.excelformula.ReferenceFormula;
import kd.fi.bcm.business.formula.model.excelformula.SumFormula;
import kd.fi.bcm.business.formula.model.excelformula.SumIfFormula;
import kd.fi.bcm.business.formula.model.excelformula.YearFormula;
import kd.fi.bcm.business.formula.model.external.ExternalFormula;
import kd.fi.bcm.common.Pair;

/**
 * @Description: 公式注册器
 */
public class FormulaRegister {

    //左边注册公式名称，右边存计算类和模型类
    private final Map<String, Pair<Class<? extends ICalculateHandle<?>>, Class<? extends IFormula>>> registers = new ConcurrentHashMap<>();

    /**
     * Holds the lowercased names whose model instance returned false from isExcelSupport at
     * registration time; unRegister removes names from it together with the registers entry.
     */
    private final List<String> excelNotSupportFormulas = new Vector<>();

    /**
     * One register per account id returned by CacheKeyUtil.getAcctId(), so formulas added with
     * register under one account are not visible under another.
     */
    private static final Map<String, FormulaRegister> instances = new ConcurrentHashMap<>();

    /**
     * Runs only from getInstance's computeIfAbsent, so the built-in and external formulas are
     * loaded once per account key.
     */
    private FormulaRegister() {
        initRegister();
    }

    /**
     * Order matters because innerRegister keeps the first entry for a name: built-ins are added
     * before external configs, so an external name equal to a built-in one, in any case, is
     * ignored.
     */
    private void initRegister() {
        innerRegister("V", VCalculate.class, VFormula.class);
        innerRegister("EXCRATE", ExcRateCalculate.class, ExcRateFormula.class);
        innerRegister("ADJ", ADJCalculate.class, ADJFormula.class);
        // The casing of the names passed here has no effect, since innerRegister lowercases every
        // key; "AreaRef" and FormulaEnum.P.name() are stored lowercased in the same way.
        innerRegister(FormulaEnum.Inv.name().toUpperCase(Locale.ENGLISH), InvCalculate.class, InvFormula.class);
        innerRegister(FormulaEnum.Esp.name().toUpperCase(Locale.ENGLISH), EspCalculate.class, EspFormula.class);
        innerRegister(FormulaEnum.Bn.name().toUpperCase(Locale.ENGLISH), BnCalculate.class, BnFormula.class);
        innerRegister("CVT", CvtCalculate.class, CvtFormula.class);
        innerRegister("IF", IFCalculate.class, IFFormula.class);
        innerRegister("OR", ORCalculate.class, ORFormula.class);
        innerRegister("AND", ANDCalculate.class, ANDFormula.class);
        innerRegister("ABS", ABSCalculate.class, ABSFormula.class);
        innerRegister("ROUND", ROUNDCalculate.class, ROUNDFormula.class);
        innerRegister("REF", RefCalculate.class, RefFormula.class);
        innerRegister("CELLREF", ReferenceCalculate.class, ReferenceFormula.class);
        innerRegister("AreaRef", AreaRefCalculate.class, AreaRefFormula.class);
        innerRegister("SUM", SumCalculate.class, SumFormula.class);
        innerRegister("SUMIF", SumIfCalculate.class, SumIfFormula.class);
        innerRegister("MONTH", MonthCalculate.class, MonthFormula.class);
        innerRegister("YEAR", YearCalculate.class, YearFormula.class);
        innerRegister("NEWRPTINFO", NewRptInfoCalculate.class, NewRptInfoFormula.class);
        innerRegister("MID", MIDCalculate.class, MIDFormula.class);
        innerRegister("IFERROR", IFERRORCalculate.class, IFERRORFormula.class);
        innerRegister("CURRYEAR", CURRYEARCalculate.class, CURRYEARFormula.class);
        innerRegister("CURRPERIOD", CURRPERIODCalculate.class, CURRPERIODFormula.class);
        innerRegister("GETRATE", GETRATECalculate.class, GETRATEFormula.class);
        innerRegister("V_DM", VDmCalculate.class, VDmFormula.class);
        innerRegister("GET_DIM_ATTR", GetDimAttrCalculate.class, GetDimAttrFormula.class);
        innerRegister(FormulaEnum.P.name(), PCalculate.class, PFormula.class);
        innerRegister(FormulaEnum.Gev.name(), GevCalculate.class, GevFormula.class);
        innerRegister(FormulaEnum.Lyv.name(), LyvCalculate.class, LyvFormula.class);
        innerRegister(FormulaEnum.Dvb.name(), DvbCalculate.class, DvbFormula.class);
        innerRegister(FormulaEnum.Mf.name(), MfCalculate.class, MfFormula.class);
        innerRegister(FormulaEnum.Pn.name(), PnCalculate.class, PnFormula.class);
        innerRegister("V_DM_V", VDmvCalculate.class, VDmvFormula.class);
        innerRegister("VS_DM_V", VSDmvCalculate.class, VSDmvFormula.class);
        innerRegister("V_DM_EX", VDmExCalculate.class, VDmExFormula.class);
        innerRegister("VS_DM_EX", VSDmExCalculate.class, VSDmExFormula.class);
        innerRegister("VS_DS", VSDsCalculate.class, VSDsFormula.class);
        innerRegister("V_DS", VDsCalculate.class, VDsFormula.class);
        innerRegister("V_DS_EX", VDsExCalculate.class, VDsExFormula.class);
        innerRegister("VS_DS_EX", VSDsExCalculate.class, VSDsExFormula.class);
        innerRegister("X", XCalculate.class, XFormula.class);
        // Each external config can supply several names, and every one of them is mapped to the
        // same ExternalFormulaCalculate and ExternalFormula pair.
        ExternalFormulaLoader loader = ExternalFormulaLoader.getInstance();
        List<ExternalFormulaConfig> externalFormulaConfigs = loader.loadExternalFormulaConfig();
        externalFormulaConfigs.forEach(cfg -> cfg.getAllFormulaNames().forEach(f -> innerRegister(f,ExternalFormulaCalculate.class,ExternalFormula.class)));
    }


    /**
     * The first registration of a name wins, compared case-insensitively. For example, calling
     * register("if", A.class, B.class) after init returns early and keeps IFCalculate, so
     * replacing a formula needs unRegister first. A null name throws NullPointerException from
     * toLowerCase.
     */
    private void innerRegister(String formulaName, Class<? extends ICalculateHandle<?>> handleClazz, Class<? extends IFormula> modelClazz) {
        if (registers.containsKey(toLowerCase(formulaName))){
            return;
        }
        // The entry is stored before the model is instantiated, and the key is lowercased so that
        // getCalculateClazz("Sum") and getCalculateClazz("SUM") both find "sum".
        registers.put(toLowerCase(formulaName), Pair.onePair(handleClazz, modelClazz));
        try {
            // A throwaway model instance is created only to read isExcelSupport. newInstance needs
            // an accessible no-argument constructor; otherwise the reflective exception is turned
            // into a KDBizException.
            if (!modelClazz.newInstance().isExcelSupport()) {
                excelNotSupportFormulas.add(toLowerCase(formulaName));
            }
        } catch (InstantiationException | IllegalAccessException e) {
            throw new KDBizException(String.format("new instance class %s fail,cause:%s", modelClazz.getName(), e.getMessage()));
        }
    }

    /**
     * computeIfAbsent on the ConcurrentHashMap builds the register at most once per account key,
     * even under concurrent first calls. Construction, including loading external configs, happens
     * inside that computation.
     */
    private static FormulaRegister getInstance() {
        return instances.computeIfAbsent(CacheKeyUtil.getAcctId(), k -> new FormulaRegister());
    }

    //注册自定义公式
    public static void register(String formulaName, Class<? extends ICalculateHandle<?>> handleClazz, Class<? extends IFormula> modelClazz) {
        // Adds the formula only to the current account's register, and does nothing if the name is
        // already present.
        FormulaRegister.getInstance().innerRegister(formulaName, handleClazz, modelClazz);
    }

    //解除已注册的公式
    public static void unRegister(String formulaName) {
        // Removing a name that is absent leaves both collections unchanged; getInstance is
        // resolved separately for each collection but returns the same per-account object.
        FormulaRegister.getInstance().registers.remove(toLowerCase(formulaName));
        FormulaRegister.getInstance().excelNotSupportFormulas.remove(toLowerCase(formulaName));
    }

    /**
     * Returns the evaluating class, the first element of the pair, for a name looked up
     * case-insensitively.
     */
    public static Class<? extends ICalculateHandle<?>> getCalculateClazz(String formulaName) {
        check(formulaName);
        // Safe to dereference after check only as long as no concurrent unRegister removes the
        // name between the two lookups.
        return FormulaRegister.getInstance().registers.get(toLowerCase(formulaName)).p1;
    }

    /**
     * Returns the model class, the second element of the pair, under the same case-insensitive
     * lookup and error rule as getCalculateClazz.
     */
    public static Class<? extends IFormula> getFormulaModelClazz(String formulaName) {
        check(formulaName);
        return FormulaRegister.getInstance().registers.get(toLowerCase(formulaName)).p2;
    }

    /**
     * The error message keeps the caller's spelling of the name, not the lowercased key.
     */
    private static void check(String formulaName) {
        if (!FormulaRegister.getInstance().registers.containsKey(toLowerCase(formulaName))) {
            throw new KDBizException(String.format("not found formula %s register info.", formulaName));
        }
    }

    private static String toLowerCase(String s) {
        // Locale.ENGLISH keeps keys stable on every server locale. Under a Turkish default locale,
        // for instance, "IF".toLowerCase() would yield a dotless ı and miss the "if" key.
        return s.toLowerCase(Locale.ENGLISH);
    }

    /**
     * Returns a new list of the lowercased keys, so callers can change it without affecting the
     * register. Its order follows the ConcurrentHashMap iteration order, not registration order.
     */
    public static List<String> getRegistFormula() {
        return new ArrayList<>(FormulaRegister.getInstance().registers.keySet());
    }

    /**
     * Returns the internal Vector itself rather than a copy, so callers see later unRegister
     * removals, and any change a caller makes alters the register's own list.
     */
    public static List<String> getExcelNotSupportFormulas() {
        return FormulaRegister.getInstance().excelNotSupportFormulas;
    }
}
