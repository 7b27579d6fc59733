/*
 * Installs callbacks on a calculation context that rewrite formula parameters before evaluation.
 * They fill in dimension members the formula leaves out, and turn the DC/EC currency codes into
 * the entity's concrete currency. They also replace legacy process members, add an account book
 * type to acct* external formulas, and resolve CurrentYear/LastYear/CurrentPeriod/LastPeriod into
 * concrete members. fixVFormulaHandle sets a formula handle and then, through
 * fixCurYearAndPeriodHandle, a default-parameter handle; fixGetAttrFormulaHandle sets a handle for
 * attribute formulas that read a sheet cell. The remaining methods build lower-cased
 * dimension-to-member maps and overwrite sheet cell formulas with stored per-organization
 * formulas.
 */
package kd.fi.bcm.spread.datacollect;

import com.google.common.base.Joiner;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.formula.calculate.exception.InvalidParamException;
import kd.fi.bcm.business.formula.model.ExcRateFormula;
import kd.fi.bcm.business.formula.model.GetDimAttrFormula;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.model.RefFormula;
import kd.fi.bcm.business.formula.model.VFormula;
import kd.fi.bcm.business.formula.model.external.ExternalFormula;
import kd.fi.bcm.business.formula.param.ParamItem;
import kd.fi.bcm.business.model.AbstractFormula;
import kd.fi.bcm.business.model.DataCollectModel;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.common.util.Point;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.formula.expr.ReferenceExpr;
import kd.fi.bcm.spread.formula.expr.StringExpr;
import kd.fi.bcm.spread.model.DimMember;

public class SpecialCalLogic {
    /**
     * Positions inside a RefFormula parameter list that fixCurYearAndPeriodHandle reads and
     * overwrites: the entity sits at index 0 and the currency at index 4.
     */
    public static final Integer ENTITY_INDEX = 0;
    public static final Integer CURRENCY_INDEX = 4;

    private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(SpecialCalLogic.class);

    /**
     * 处理vformula公式。处理小写、汇率本位币、历年、现年、期间等。
     *
     * @param ctx
     * @param dimNumMap
     * @param dim2Number
     */
    public static void fixVFormulaHandle(ICalContext ctx, Map<String, String> dimNumMap, Map<String, String> dim2Number) {
        // The branches are tested in order and only the first matching formula type is handled.
        // dim2Number is keyed by lower-cased full dimension numbers, and dimNumMap maps a formula
        // short key to such a dimension number.
        ctx.setFormulaHandle(f -> {
            // 对汇率公式进行处理(增加币种)
            if (f instanceof ExcRateFormula) {
                // exixtnumber keeps the lower-cased dimension short numbers in parameter order, so
                // its indexOf equals the position in the parameter list while the list is only
                // appended to; formulaDimNumber maps each short number to its member.
                List<String> exixtnumber = new ArrayList<>();
                Map<String, String> formulaDimNumber = new HashMap<>(10);
                for (ParamItem item : f.getParamList()) {
                    // splitDimAndMemb splits a "dim.member" parameter text: index 0 is the
                    // dimension short number, index 1 the member.
                    String[] splitArr = VFormula.splitDimAndMemb(item.toString());
                    exixtnumber.add(splitArr[0].toLowerCase(Locale.ENGLISH));
                    formulaDimNumber.put(splitArr[0].toLowerCase(Locale.ENGLISH), splitArr[1]);
                }
                // 判断币种是否存在。不存在补充本币
                if (!exixtnumber.contains(DimTypesEnum.CURRENCY.getShortNumber().toLowerCase(Locale.ENGLISH))) {
                    // A missing currency gets the context currency appended, but the map records
                    // "DC", so the block below always runs afterwards and replaces the appended
                    // parameter with the entity's base currency.
                    f.getParamList().add(new ParamItem(DimTypesEnum.CURRENCY.getShortNumber() + "." + dim2Number.get(DimTypesEnum.CURRENCY.getNumber().toLowerCase(Locale.ENGLISH))));
                    formulaDimNumber.put(DimTypesEnum.CURRENCY.getShortNumber().toLowerCase(Locale.ENGLISH), "DC");
                    exixtnumber.add(DimTypesEnum.CURRENCY.getShortNumber().toLowerCase(Locale.ENGLISH));
                }
                String currencyShortNumber = DimTypesEnum.CURRENCY.getShortNumber().toLowerCase(Locale.ENGLISH);
                // Never null here: the currency key either came from the parameters or was just
                // put above.
                if (formulaDimNumber.get(currencyShortNumber).equals("DC")) { // 本位币特殊处理
                    // The entity comes from the context map, not from an entity parameter inside
                    // the formula.
                    long orgid = getOrgid(ctx, dim2Number.get(DimTypesEnum.ENTITY.getNumber().toLowerCase(Locale.ENGLISH)));
                    Pair<String, String> msg = TransMemberUtil.transOrgAndCurbyOrgId(ctx.getCubeNumber(), orgid, dim2Number.get(DimTypesEnum.PROCESS.getNumber().toLowerCase(Locale.ENGLISH)), "DC", 0L, 0L);
                    // Removal by the index in exixtnumber works because that list mirrors the
                    // parameter order; the resolved currency (msg.p2) is then appended at the end.
                    f.getParamList().remove(exixtnumber.indexOf(DimTypesEnum.CURRENCY.getShortNumber().toLowerCase(Locale.ENGLISH)));
                    f.getParamList().add(new ParamItem(DimTypesEnum.CURRENCY.getShortNumber() + "." + msg.p2));
                }
            }
            // 对单元格公式处理(补充上下文维度成员)
            else if (f instanceof VFormula) {
                // 旧Formula转新公式
                List<String> existnumber = new ArrayList<>();
                Map<String, String> famulaDimNumber = new HashMap<>(10);
                // Any parameter that cannot be split marks the formula with an
                // InvalidParamException and leaves its parameters unchanged.
                try {
                    for (ParamItem item : f.getParamList()) {
                        String[] splitArr = VFormula.splitDimAndMemb(item.toString());
                        existnumber.add(splitArr[0].toLowerCase(Locale.ENGLISH));
                        famulaDimNumber.put(splitArr[0].toLowerCase(Locale.ENGLISH), splitArr[1]);
                    }
                } catch (Exception e) {
                    f.setException(new InvalidParamException(ResManager.loadKDString("参数格式错误。",
                            "SpecialcalLogic_1", "fi-bcm-business")));
                    log.error(e);
                    return;
                }
                // Legacy process members IRpt and CS become EIRpt. The parameter moves to the end
                // of the list and existnumber is changed the same way, so indices keep matching;
                // for example [E.a, P.CS, A.b] becomes [E.a, A.b, P.EIRpt].
                List<String> oldProcess = Arrays.asList("IRpt", "CS");
                String processShortNum = DimTypesEnum.PROCESS.getShortNumber().toLowerCase(Locale.ENGLISH);
                if (oldProcess.contains(famulaDimNumber.get(processShortNum))) {
                    int index = existnumber.indexOf(processShortNum);
                    f.getParamList().remove(index);
                    f.getParamList().add(new ParamItem(DimTypesEnum.PROCESS.getShortNumber() + "." + "EIRpt"));
                    existnumber.remove(index);
                    existnumber.add(processShortNum);
                }
                // For each dimension the formula does not name and whose context member is known,
                // appends "key.member". Keys are compared lower-cased, so "E" and "e" count as the
                // same dimension.
                dimNumMap.forEach((key, value) -> {
                    if (!existnumber.contains(key.toLowerCase(Locale.ENGLISH)) && dim2Number.get(value.toLowerCase(Locale.ENGLISH)) != null)
                    {
                        f.getParamList().add(new ParamItem(key + "." + dim2Number.get(value.toLowerCase(Locale.ENGLISH))));
                        existnumber.add(key.toLowerCase(Locale.ENGLISH));
                        famulaDimNumber.put(key.toLowerCase(Locale.ENGLISH), dim2Number.get(value.toLowerCase(Locale.ENGLISH)));
                    }
                });
            }
            // 处理参照引用公式维度成员
            else if (f instanceof RefFormula) {
                ((RefFormula) f).setDim2MemMap(Maps.newHashMap(dim2Number));
            }
            //兼容老会计公式，公式增加了第二个参数账簿类型（属性值唯一）
            else if (f instanceof ExternalFormula && f.getName().toLowerCase(Locale.ENGLISH).startsWith("acct")) {
                // For acct* external formulas, parameter 1 is the account book type and parameter
                // 0 the organization; getParam yields "" when a parameter is empty. The list must
                // hold at least two parameters or get(1) throws.
                String accountBooksType = getParam(f, "", 1);
                String formulaOrg = getParam(f, "", 0);
                boolean hasEntity = StringUtils.isNotEmpty(formulaOrg);
                String orgStr = hasEntity ? formulaOrg : ctx.getOrg();
                if (StringUtils.isEmpty(accountBooksType)) {
                    // The looked-up type is cached in ThreadCache per organization string, so
                    // further formulas for the same organization on this thread skip the database
                    // read.
                    String accountTypeStr = ThreadCache.get("accountBookType" + orgStr, () -> {
                        // An organization named in the formula is resolved by number in the cube;
                        // otherwise the context's organization id is used.
                        Long orgId = hasEntity ? MemberReader.findEntityMemberByNum(ctx.getCubeNumber(), orgStr).getId() : ctx.getOrgId();
                        return getAccountBookType(orgId);
                    });
                    // Parameter 1 is replaced in place, so the organization stays at index 0; if
                    // the organization has no account type the parameter stays empty.
                    if (StringUtils.isNotEmpty(accountTypeStr)) {
                        f.getParamList().remove(1);
                        f.getParamList().add(1, new ParamItem(new StringExpr(accountTypeStr)));
                    }
                }
            }
        });

        //特殊处理 现年、历年、本期、上期
        fixCurYearAndPeriodHandle(ctx);
    }

    /**
     * 获取组织对应的账簿类型
     *
     * @param orgId
     * @return
     */
    private static String getAccountBookType(Long orgId) {
        // Loads the entity tree record together with its entity part and that part's account type.
        // It returns the type's number, or "" when the record, the part or the type is missing.
        DynamicObject entity = BusinessDataServiceHelper.loadSingle("bcm_entitymembertree", "entitypart, entitypart.accounttype", new QFilter("id", "=", orgId).toArray());
        String accountTypeStr = "";
        if (entity == null)
            return accountTypeStr;
        Object entitypart = entity.get("entitypart");
        if (entitypart != null) {
            Object accountType = (((DynamicObject) entitypart).get("accounttype"));
            if (accountType != null)
                accountTypeStr = ((DynamicObject) accountType).getString("number");
        }
        return accountTypeStr;
    }

    /**
     * 1.处理获取维度成员取值单元格维度。不同的组织需要的取值维度不同；2.补充DC（取值本位币情况）；
     *
     * @param ctx
     * @param dim2Number
     */
    public static void fixGetAttrFormulaHandle(ICalContext ctx, SpreadManager spreadManager, Map<String, String> dim2Number) {
        // Loaded once per call; the handle below uses it to map a cell member's full dimension
        // number back to its short number.
        Map<String, String> dimensionShortNumber2NumberMap = MemberReader.getDimensionShortNumber2NumberMap(ctx.getCubeNumber());
        ctx.setFormulaHandle(f -> {
            if (f instanceof GetDimAttrFormula) {
                // Unlike fixVFormulaHandle, this map is read with the unlowered dimension numbers.
                // The resolved currency is written back into the caller's dim2Number, so once DC
                // is replaced, later formulas no longer match "DC" and skip the lookup.
                if ("DC".equals(dim2Number.get(DimTypesEnum.CURRENCY.getNumber()))) {
                    try {
                        long orgid = getOrgid(ctx, dim2Number.get(DimTypesEnum.ENTITY.getNumber()));
                        Pair<String, String> msg = TransMemberUtil.transOrgAndCurbyOrgId(ctx.getCubeNumber(), orgid, dim2Number.get(DimTypesEnum.PROCESS.getNumber()), "DC", 0L, 0L);
                        dim2Number.put(DimTypesEnum.CURRENCY.getNumber(), msg.p2);
                    } catch (Exception e) {
                        // On failure the formula carries the exception and gets no member map.
                        f.setException(e);
                        return;
                    }
                }
                ((GetDimAttrFormula) f).setDim2MemMap(Maps.newHashMap(dim2Number));

                // When the first parameter is a cell reference, the referenced cell of sheet 0 is
                // read (getCell takes row, then column). Only a cell whose KEY_DIM_FLAG list holds
                // exactly one DimMember sets the row/column dimension; empty or multi-member cells
                // leave it unset.
                if (((GetDimAttrFormula) f).getParamList().get(0).getParam() instanceof ReferenceExpr) {
                    // 修复公式中的维度成员
                    String colrow = "";
                    Point cellpoint = ExcelUtils.pos2Point(getParam(f, colrow, 0));
                    Cell cell = spreadManager.getBook().getSheet(0).getCell(cellpoint.y, cellpoint.x);
                    if (cell != null) {
                        Object userObject = cell.getUserObject("KEY_DIM_FLAG");
                        if (userObject != null) {
                            List<DimMember> dimMemberList = (List<DimMember>) userObject;
                            if (dimMemberList.size() == 1) {
                                Map<String, String> map = Maps.newHashMap();
                                // If no short number matches the member's dimension, the map has
                                // no "dimNum" entry.
                                for (Map.Entry<String, String> entry : dimensionShortNumber2NumberMap.entrySet()) {
                                    if (entry.getValue().equalsIgnoreCase(dimMemberList.get(0).getDimension().getNumber())) {
                                        map.put("dimNum", entry.getKey());
                                        break;
                                    }
                                }
                                map.put("dimMemNum", dimMemberList.get(0).getNumber());
                                String name = dimMemberList.get(0).getName();
                                // An empty member name is filled from the cube's member cache by
                                // dimension and member number.
                                if (StringUtils.isEmpty(name)) {
                                    IDNumberTreeNode member = MemberReader.findMemberByNumber(ctx.getCubeNumber(), dimMemberList.get(0).getDimension().getNumber(), dimMemberList.get(0).getNumber());
                                    name = member.getName();
                                }
                                map.put("dimMemName", name);
                                ((GetDimAttrFormula) f).setColRowDim(map);
                                return;
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * 处理现年、历年、本期、上期
     *
     * @param ctx
     */
    private static void fixCurYearAndPeriodHandle(ICalContext ctx) {
        // Exchange-rate formulas only get year and period resolution. VFormulas first have an
        // EC/DC currency resolved through the formula's own entity and process parameters, then
        // year and period. RefFormulas have their currency parameter resolved in place.
        ctx.setDefaultParamHandle(f -> {
            if (f instanceof ExcRateFormula) {
                fixYearAndPeriod(f, ctx);
            }
            // 维度默认取当前格式，如果币种为本位币或原币，需要转化为确定币种
            else if (f instanceof VFormula) {
                List<String> existnumber = new ArrayList<>();
                Map<String, String> famulaDimNumber = new HashMap<>(10);
                try {
                    for (ParamItem item : f.getParamList()) {
                        String[] splitArr = VFormula.splitDimAndMemb(item.toString());
                        existnumber.add(splitArr[0].toLowerCase(Locale.ENGLISH));
                        famulaDimNumber.put(splitArr[0].toLowerCase(Locale.ENGLISH), splitArr[1]);
                    }
                } catch (Exception e) {
                    // A parameter that cannot be split sets the exception and skips both the
                    // currency and the year/period steps.
                    f.setException(e);
                    log.error(e);
                    return;
                }
                String processShortNum = DimTypesEnum.PROCESS.getShortNumber().toLowerCase(Locale.ENGLISH);
                String currencyShowNumber = DimTypesEnum.CURRENCY.getShortNumber().toLowerCase(Locale.ENGLISH);
                if (existnumber.contains(currencyShowNumber)) {
                    int index = existnumber.indexOf(currencyShowNumber);
                    String currencyNumber = famulaDimNumber.get(currencyShowNumber);
                    // The currency is resolved only when the formula names an entity; for example
                    // [E.org1, P.x, C.EC] becomes [E.org1, P.x, C.<resolved>], with the resolved
                    // currency appended at the end.
                    if ("EC".equals(currencyNumber) || "DC".equals(currencyNumber)) {
                        String orgnum = famulaDimNumber.get(DimTypesEnum.ENTITY.getShortNumber().toLowerCase(Locale.ENGLISH));
                        String process = famulaDimNumber.get(processShortNum);
                        if (orgnum != null) {
                            try {
                                long orgId = getOrgid(ctx, orgnum);
                                Pair<String, String> msg = TransMemberUtil.transOrgAndCurbyOrgId(ctx.getCubeNumber(), orgId, process, currencyNumber, 0L, 0L);
                                // Position does not matter here, because fixYearAndPeriod scans
                                // the whole list.
                                f.getParamList().remove(index);
                                f.getParamList().add(new ParamItem(DimTypesEnum.CURRENCY.getShortNumber() + "." + msg.p2));
                            } catch (Exception e) {
                                f.setException(e);
                                return;
                            }
                        }
                    }
                }
                fixYearAndPeriod(f, ctx);

            }
            // 参照引用公式维度成员添加币种
            else if (f instanceof RefFormula) {
                // The currency defaults to the context currency and the entity to the member map
                // that the RefFormula branch of fixVFormulaHandle stores on the formula; a
                // non-empty parameter 4 or 0 overrides each. The list must hold at least five
                // parameters.
                String curNum = ctx.getCurrency();
                // 获取币种
                curNum = getParam(f, curNum, CURRENCY_INDEX);
                Map<String, String> dim2Number = ((RefFormula) f).getDim2MemMap();
                String orgnum = dim2Number.get(DimTypesEnum.ENTITY.getNumber().toLowerCase(Locale.ENGLISH));
                orgnum = getParam(f, orgnum, ENTITY_INDEX);
                if ("EC".equals(curNum) || "DC".equals(curNum)) {
                    String processNum = dim2Number.get(DimTypesEnum.PROCESS.getNumber().toLowerCase(Locale.ENGLISH));
                    // Resolution needs both an entity and a process member; otherwise EC/DC stays
                    // as written.
                    if (orgnum != null && processNum != null) {
                        try {
                            long orgid = getOrgid(ctx, orgnum);
                            Pair<String, String> msg = TransMemberUtil.transOrgAndCurbyOrgId(ctx.getCubeNumber(), orgid, processNum, curNum, 0L, 0L);
                            // The currency is replaced at index 4 in place as a string expression,
                            // so the positional layout the RefFormula expects is kept.
                            f.getParamList().remove(4);
                            f.getParamList().add(CURRENCY_INDEX, new ParamItem(new StringExpr(msg.p2)));
                        } catch (Exception e) {
                            f.setException(e);
                        }
                    }
                }
            }
        });
    }

    /**
     * Builds the entity long number: a number containing "_" is taken as a full path; otherwise
     * the context property orgpnumber is prefixed. For example "A01" with orgpnumber "G" tries
     * "G_A01", and if that is not found it falls back to "A01". An id of 0 or -1 raises a
     * KDBizException naming the number.
     */
    private static long getOrgid(ICalContext ctx, String orgnum) {
        String longorgnum = "";
        String orgpnumber = (String) ctx.getProperty("orgpnumber");
        // 引用组织，组织编码包含完整层级路径
        if (orgnum.contains("_")) {
            longorgnum = orgnum;
        } else if(StringUtils.isNotEmpty(orgpnumber)){
            longorgnum = orgpnumber + "_" + orgnum;
        }
        IDNumberTreeNode entityMemberByNum = MemberReader.findEntityMemberByNum(ctx.getCubeNumber(), longorgnum);
        if (IDNumberTreeNode.NotFoundTreeNode.equals(entityMemberByNum)) {
            entityMemberByNum = MemberReader.findEntityMemberByNum(ctx.getCubeNumber(), orgnum);
        }
        Long id = entityMemberByNum.getId();
        if (id == 0 || id == -1) {
            throw new KDBizException(String.format(ResManager.loadKDString("组织编码不存在：%s",
                    "SpecialcalLogic_2", "fi-bcm-business", new Object[0]), orgnum));
        }
        return id;
    }

    /**
     * Returns the default unless the parameter at index has non-empty text. A StringExpr yields
     * its value and any other expression its toString. An index past the list end throws.
     */
    private static String getParam(IFormula f, String paramNum, int index) {
        ParamItem paramItem = f.getParamList().get(index);
        if (paramItem != null && StringUtils.isNotEmpty(paramItem.toString())) {
            if (paramItem.getParam() instanceof StringExpr) {
                paramNum = ((StringExpr) paramItem.getParam()).getValue();
            } else {
                paramNum = paramItem.getParam().toString();
            }
        }
        return paramNum;
    }

    /**
     * Removes every year and period parameter and then appends the resolved ones at the end; when
     * a dimension appears twice, the last value wins.
     */
    private static void fixYearAndPeriod(IFormula f, ICalContext ctx) {
        String yearmem = "";
        String preiodmem = "";
        for(int i=0;i<f.getParamList().size();i++){
            ParamItem item = f.getParamList().get(i);
            String[] splitArr = VFormula.splitDimAndMemb(item.toString());
            if (DimTypesEnum.YEAR.getShortNumber().equalsIgnoreCase(splitArr[0])) {
                yearmem = splitArr[1];
                // After a removal the later items shift left, so i-- makes the loop recheck the
                // same index.
                f.getParamList().remove(item);
                i--;
            } else if (DimTypesEnum.PERIOD.getShortNumber().equalsIgnoreCase(splitArr[0])) {
                preiodmem = splitArr[1];
                f.getParamList().remove(item);
                i--;
            }
        }

        if(StringUtils.isNotEmpty(yearmem)){
            if("CurrentYear".equals(yearmem))
                yearmem = ctx.getYear();
            else if("LastYear".equals(yearmem)){
                Optional<String> year = PeriodUtils.getLastYear(ctx.getCubeNumber(), ctx.getYear());
                // With no previous year the method returns at once, and the formula is left with
                // neither a year nor a period parameter.
                if(!year.isPresent())
                    return;
                yearmem = year.get();
            }
        }

        if(StringUtils.isNotEmpty(preiodmem)){
            if ("CurrentPeriod".equals(preiodmem))
                preiodmem = ctx.getPeriod();
            else if ("LastPeriod".equals(preiodmem)) {
                // The previous period is derived from the context period, not from the keyword,
                // and from the already resolved year or else the context year. The returned pair
                // can carry a different year, which then replaces yearmem.
                String curfy = StringUtils.isEmpty(yearmem) ? ctx.getYear() : yearmem;
                String[] yearandperiod = PeriodUtils.getLastPeriodIncludeYear(ctx.getCubeNumber(), curfy, ctx.getPeriod(), true);
                if(yearandperiod[0] == null)
                    return;
                yearmem = yearandperiod[0];
                preiodmem = yearandperiod[1];
            }
        }

        // Members other than the four keywords are put back unchanged.
        if(StringUtils.isNotEmpty(yearmem))
            f.getParamList().add(new ParamItem(""+ DimTypesEnum.YEAR.getShortNumber()+"." + yearmem+""));
        if(StringUtils.isNotEmpty(preiodmem))
            f.getParamList().add(new ParamItem(""+ DimTypesEnum.PERIOD.getShortNumber()+"." + preiodmem+""));

    }


    /**
     * Looks up the member map stored under "tid||orgNum", for example "12||A01", and copies it
     * with lower-cased dimension keys. A Currency value of EC becomes the organization's currency,
     * and an unknown key gives an empty map.
     */
    public static Map<String, String> getDim2NumberLowCase(DataCollectModel dataCollectModel, long tid, String orgNum) {
        final Map<String, String> map = new HashMap<>();
        String key = tid + "||" + orgNum;
        if (dataCollectModel.getIdMaps().containsKey(key)) {
            Map<String, String> m = dataCollectModel.getIdMaps().get(key);
            for (Map.Entry<String, String> e : m.entrySet()) {
                //Currency==EC，替换为对应币种
                if (DimTypesEnum.CURRENCY.getNumber().equals(e.getKey()) && "EC".equals(e.getValue())) {
                    map.put(e.getKey().toLowerCase(Locale.ENGLISH), MemberReader.findEntityMemberByNum(dataCollectModel.getModelDy(), orgNum).getCurrency());
                } else
                    map.put(e.getKey().toLowerCase(Locale.ENGLISH), e.getValue());
            }
        }
        return map;
    }


    /**
     * 根据tid和组织，获取小写维度编码与维度成员的映射
     *
     * @param ctx
     * @param tid
     * @param orgNum
     * @return
     */
    public static Map<String, String> getDim2NumberLowCase(OrgDCContext ctx, long tid, String orgNum) {
        // Same as the overload above, but the map is looked up by tid alone; the organization is
        // only used to resolve an EC currency.
        final Map<String, String> map = new HashMap<>();
        if (ctx.getComMemMaps().containsKey(tid)) {
            Map<String, String> m = ctx.getComMemMaps().get(tid);
            for (Map.Entry<String, String> e : m.entrySet()) {
                //Currency==EC，替换为对应币种
                if (DimTypesEnum.CURRENCY.getNumber().equals(e.getKey()) && "EC".equals(e.getValue())) {
                    map.put(e.getKey().toLowerCase(Locale.ENGLISH), MemberReader.findEntityMemberByNum(ctx.getModelNum(), orgNum).getCurrency());
                } else
                    map.put(e.getKey().toLowerCase(Locale.ENGLISH), e.getValue());
            }
        }
        return map;
    }


    /**
     * 按行列维度成员组合更新表样中单元格的公式
     */
    public static void replaceOrgFormula(Collection<AbstractFormula> allformulas, Sheet sheet) {
        // Formulas with row/column members are keyed by those member numbers joined with "|", for
        // example "A1|C1"; when keys repeat, the later formula wins.
        Map<String, String> formula = new HashMap<>(16);
        allformulas.forEach(f -> {
            if (f.getRowcolMemNum().length > 0)
                formula.put(getKey(f), f.getFormulaStr());
        });

        sheet.iteratorCells(c -> {
            // Only multidimensional data cells are matched, using the same joined key built from
            // their own members.
            if (c.isMdDataDomain()) {
                String key = getKey(c);
                if (formula.containsKey(key)) {
                    c.setFormula(formula.get(key));
                }
            }
        });
    }

    /**
     * 用组织的单元格公式替换表样单元格公式，返回被替换公式的单元格，无需在外面进行替换
     */
    public static List<Cell> replaceFormulaFromCell(SpreadManager sm, long modelId, long templateId, long orgId, boolean isWithParent) {
        //根据orgId换成orgNum
        IDNumberTreeNode numberTreeNode = MemberReader.findEntityMemberById(MemberReader.findModelNumberById(modelId), orgId);
        Map<Integer, String> cellIdAndFormula;
        if (isWithParent) {
            cellIdAndFormula = getCellFormulaWithParent(numberTreeNode.getLongNumber(), modelId, templateId);
        } else {
            cellIdAndFormula = getCellFormula(numberTreeNode.getNumber(), modelId, templateId);
        }
        Sheet sheet = sm.getBook().getSheet(0);
        final List<Cell> cells = new ArrayList<>(16);
        // With no stored formulas the sheet is left untouched and an empty list is returned.
        if (cellIdAndFormula.size() == 0) return cells;
        Map<Integer, String> cellIdAndFormulaTemp = cellIdAndFormula;
        sheet.iteratorCells(cell ->
        {
            if (cell.getUserObject().get("cid") != null) {
                String orgTemCellFormula = cellIdAndFormulaTemp.get(cell.getUserObject().get("cid"));
                if (orgTemCellFormula != null) {
                    cell.setFormula(orgTemCellFormula);
                    cells.add(cell);
                }
            }
        });
        return cells;
    }

    private static Map<Integer, String> getCellFormulaWithParent(String longNumber, long modelId, long templateId) {
        QFilter qFilter = new QFilter("model", "=", modelId);
        qFilter.and("template", "=", templateId);
        // The long number lists the ancestors top-down, for example "G!A!A01". Iterating in that
        // order lets a lower organization overwrite a higher one for the same cell id, so a cell
        // defined in both G and A01 keeps A01's formula.
        String[] split = longNumber.split("!");
        List<String> orgList = new ArrayList<>();
        orgList.addAll(Arrays.asList(split));
        qFilter.and("orgnumber", "in", orgList);
        Map<Object, DynamicObject> cellFormulas = BusinessDataServiceHelper.loadFromCache("bcm_cellformula", "formula, cell, coordinate, orgnumber", qFilter.toArray());
        Map<Integer, String> cellIdAndFormula = new HashMap<>(16);
        if (cellFormulas.size() == 0) return cellIdAndFormula;
        //根据组织分组
        Map<String, List<DynamicObject>> orgCellFormula = cellFormulas.values().stream().collect(Collectors.groupingBy(e -> e.getString("orgnumber"), Collectors.toList()));
        //组织由上而下如果有公式，放到Map中，下层影响上层
        for (String org : orgList) {
            if (orgCellFormula.get(org) == null || orgCellFormula.get(org).size() <= 0) continue;
            for (DynamicObject dy : orgCellFormula.get(org)) {
                cellIdAndFormula.put(dy.getInt("cell"), dy.getString("formula"));
            }
        }
        return cellIdAndFormula;
    }

    private static Map<Integer, String> getCellFormula(String orgNumber, long modelId, long templateId) {
        QFilter qFilter = new QFilter("model", "=", modelId);
        qFilter.and("template", "=", templateId);
        qFilter.and("orgnumber", "=", orgNumber);
        Map<Integer, String> cellIdAndFormula = new HashMap<>(16);
        Map<Object, DynamicObject> cellFormula = BusinessDataServiceHelper.loadFromCache("bcm_cellformula", "formula, cell, coordinate", qFilter.toArray());
        if (cellFormula.size() != 0) {
            // Collectors.toMap throws IllegalStateException if two stored rows share a cell id.
            cellIdAndFormula = cellFormula.values().stream().collect(Collectors.toMap(e -> e.getInt("cell"), e -> e.getString("formula")));

        }
        return cellIdAndFormula;
    }

    /**
     * The key order follows getRowcolMemNum and must match the member order that getKey(Cell)
     * produces for the same cell.
     */
    private static String getKey(AbstractFormula formula) {
        return Joiner.on("|").join(formula.getRowcolMemNum());
    }

    /**
     * Joins the cell's member numbers in user-object order with "|", mirroring the formula key.
     */
    private static String getKey(Cell cell) {
        List<String> mems = new ArrayList<>(10);
        cell.getMemberFromUserObject().forEach(m -> mems.add(m.getNumber()));
        return Joiner.on("|").join(mems);
    }
}
