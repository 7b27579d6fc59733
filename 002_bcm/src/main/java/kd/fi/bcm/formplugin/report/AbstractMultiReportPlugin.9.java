package kd.fi.bcm.formplugin.report;
import com.google.common.collect.Sets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.util.EntityVersioningUtil;
import kd.fi.bcm.business.util.SpreadMemUtil;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.formplugin.report.style.EXTReportStyleHandle;
import kd.fi.bcm.formplugin.report.style.LockSheetLogic;
import kd.fi.bcm.formplugin.report.style.ReportStyleHandle;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.spread.common.util.StringUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.ColumnDimDomain;
import kd.fi.bcm.spread.domain.Domain;
import kd.fi.bcm.spread.domain.RowDimDomain;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.Dimension;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;
import kd.fi.bcm.spread.model.dao.Tuple;

public class AbstractMultiReportPlugin extends AbstractReportBasePlugin implements IIncreaseReportTab, IActiveReportTab,
    BeforeF7SelectListener {
    private long modelId = 0L;

    private boolean iscallStyle = false;

    /**
     * Resolves currency placeholders in order. "EC" becomes the current entity's currency, and so
     * does "DC" for a work paper template. A remaining "DC" is resolved through the process
     * member. "PC" becomes the parent entity's currency.
     */
    public String getConcreteCY(String cur) {
        if ("EC".equals(cur) || (isWorkPaperTemplate() && "DC".equals(cur))) {
            DynamicObject obj = BusinessDataServiceHelper.loadSingle(getCurrentOrgInfo().p1, DimEntityNumEnum.ENTITY.getEntityNum(), "currency.number");
            cur = obj.getString("currency.number");
        }

        if ("DC".equals(cur)) {

            String bp = SpreadMemUtil.getMemFromFilter(getSpreadModel(), DimTypesEnum.PROCESS.getNumber());

            // Without a process member in the filter, "DC" is returned unchanged.
            if (bp != null) {
                cur = TransMemberUtil.transOrgAndCurbyOrgId(getModelId(), getRealOrgInfo().p1, bp, cur, 0L, 0L).p2;
            }

        }

        if ("PC".equals(cur)) {
            DynamicObject obj = BusinessDataServiceHelper.loadSingle(getCurrentOrgInfo().p1, DimEntityNumEnum.ENTITY.getEntityNum(), "parent.currency.number");


            cur = obj.getString("parent.currency.number");
        }


        return cur;
    }

    /**
     * 组织在行列维时，取默认组织的编码
     */
    @Override
    protected String getNumOfOrgWhenOnRowOrColDim() {
        // Throws when the common parameters carry no entity, because the default currency cannot
        // be resolved then.
        Map<DimTypesEnum, Object> params = getCurrentReportCommonParam("number");

        Object entity = params.get(DimTypesEnum.ENTITY);
        if (entity != null) {
            return entity.toString();
        }

        throw new KDBizException(
            ResManager.loadKDString("组织在行列维时,未找到默认组织来确认默认币的具体币别。", "AbstractMultiReportPlugin_30", "fi-bcm-formplugin", new Object[0]));


    }

    /**
     * Runs at most once per sheet: the "hasTransPeriodOrFy2SpecificVal" user object is set at the
     * end even when both year and period sit in the viewpoint or page and nothing is converted.
     * Later calls return at once.
     */
    protected void transPeriodOrFy2SpecificValue() {
        boolean hasTransPeriodOrFy2SpecificVal = getEffectiveSheet().getUserObject("hasTransPeriodOrFy2SpecificVal") == null ? false : (boolean)getEffectiveSheet().getUserObject("hasTransPeriodOrFy2SpecificVal");
        if (hasTransPeriodOrFy2SpecificVal)
            return;

        boolean hasFyDim = getTemplateModel().getViewPointDimensionEntries().stream().anyMatch(v->v.getDimension().getNumber().equals(PresetConstant.FY_DIM))
                ||getTemplateModel().getPageDimensionEntries().stream().anyMatch(v->v.getDimension().getNumber().equals(PresetConstant.FY_DIM));
        boolean hasPeriodDim = getTemplateModel().getViewPointDimensionEntries().stream().anyMatch(v->v.getDimension().getNumber().equals(PresetConstant.PERIOD_DIM))
                ||getTemplateModel().getPageDimensionEntries().stream().anyMatch(v->v.getDimension().getNumber().equals(PresetConstant.PERIOD_DIM));
        if (!hasFyDim || !hasPeriodDim) {
            Map<DimTypesEnum, Object> params = getCurrentReportCommonParam("number");
            // 年初数边界处理
            boolean isExistJanLastPeirod = isExistJanLastPeirod(hasPeriodDim, params);
            // With neither year nor period fixed, each data cell's own member list is rewritten.
            // With only one of them fixed, the row and column domain members are rewritten in
            // place.
            if (!hasFyDim && !hasPeriodDim) {
                getEffectiveSheet().iteratorCells(c->{
                    if (c.isMdDataDomain())
                        transPeriodOrFy2SpecificVal2UserObject(c, params);
                });
            } else {
                getSpreadModel().getAreaManager().forEach(e->{
                    transPeriodOrFy2SpecificVal(e.getValue().k, params);
                    transPeriodOrFy2SpecificVal(e.getValue().v, params);
                });
            }
            // The first-period LastPeriod case is handled only after the domains are converted
            // above. The cell check below relies on the original number "LastPeriod" recorded on
            // the converted member.
            if (isExistJanLastPeirod && hasFyDim) {
                String[] yearAndPeriod = PeriodUtils.trans2SpecificPeriodByCarry(getModelNumber(), (String)params.get(DimTypesEnum.SCENARIO), (String)params.get(DimTypesEnum.PERIOD), (String)params.get(DimTypesEnum.YEAR), "LastPeriod");
                String fyNum = yearAndPeriod[0];
                if (fyNum != null) {
                    IDimension dimension = new Dimension(DimTypesEnum.YEAR.getName(), PresetConstant.FY_DIM, null);
                    DimMember fyMem = new DimMember(null, fyNum, null, dimension);
                    DimMember fyMem2 = new DimMember(null, (String)params.get(DimTypesEnum.YEAR), "", dimension);
                    Set<String> specificFy = getSpecificFy();
                    specificFy.add(fyNum);
                    getEffectiveSheet().putUserObject("specificFy", SerializationUtils.serializeToBase64(specificFy));
                    getEffectiveSheet().iteratorCells(c->{
                        if (c.isMdDataDomain()) {
                            AtomicReference<Boolean> flag = new AtomicReference<>(false);
                            c.getMemberFromUserObject().forEach(m->{
                                if ("LastPeriod".equalsIgnoreCase(((DimMember)m).getOriNumber()))
                                    flag.set(true);
                            });
                            // Cells whose period came from LastPeriod get the carried-over year.
                            // All other cells keep the current runtime year, so each data cell
                            // ends up with exactly one of the two year members.
                            if (flag.get())
                                c.addDim2UserObject(fyMem);
                            else
                                c.addDim2UserObject(fyMem2);
                        }
                    });
                    getEffectiveSheet().putUserObject("isRemoveYear", "true");
                }
            }
        }
        getEffectiveSheet().putUserObject("hasTransPeriodOrFy2SpecificVal", true);
    }

    private void transPeriodOrFy2SpecificVal2UserObject(Cell c, Map<DimTypesEnum, Object> params) {
        IDimension dimension = new Dimension(DimTypesEnum.PERIOD.getName(), PresetConstant.PERIOD_DIM, null);
        IDimension dimensionfy = new Dimension(DimTypesEnum.YEAR.getName(), PresetConstant.FY_DIM, null);
        Set<String> periods = getSpecificPeriod();
        Set<String> fys = getSpecificFy();
        DimMember fy = null;
        String currentRuntimeYear = "";
        int fyindex = 0;
        // fyindex counts the members before the year member, so a replacement year goes back into
        // the same position in the cell's list.
        for (IDimMember dimMember : c.getMemberFromUserObject()) {
            if (!dimMember.getDimension().getNumber().equals(DimTypesEnum.YEAR.getNumber())) {
                fyindex++;
                continue;
            }
            fy = (DimMember) dimMember;
            currentRuntimeYear = fy.getNumber();
            // 特殊年度成员替换为具体年度
            if ("CurrentYear".equals(currentRuntimeYear)) {
                currentRuntimeYear = (String)params.get(DimTypesEnum.YEAR);
                c.getMemberFromUserObject().remove(fy);
                fy = new DimMember(null, currentRuntimeYear, null, dimensionfy);
                fy.setOriNumber("CurrentYear");
                c.getMemberFromUserObject().add(fyindex, fy);
                fys.add(currentRuntimeYear);
            }
            if ("LastYear".equals(currentRuntimeYear)) {
                Optional<String> lastYear = PeriodUtils.getLastYear(getModelNumber(), (String)params.get(DimTypesEnum.YEAR));
                // When no previous year exists, the method leaves without converting the period
                // and without writing the specificFy and specificPeriod sets.
                if (!lastYear.isPresent())
                    return;
                currentRuntimeYear = lastYear.get();
                c.getMemberFromUserObject().remove(fy);
                fy = new DimMember(null, currentRuntimeYear, null, dimensionfy);
                fy.setOriNumber("LastYear");
                c.getMemberFromUserObject().add(fyindex, fy);
                fys.add(currentRuntimeYear);
            }
            // 全部年度不做转换
            if ("AllYear".equals(currentRuntimeYear) || "Year".equals(currentRuntimeYear))
                return;
            // The loop leaves right after the list may have been changed, so the iterator never
            // advances over a modified list.
            break;
        }
        int pindex = 0;
        for (IDimMember dimMember : c.getMemberFromUserObject()) {
            if (!dimMember.getDimension().getNumber().equals(DimTypesEnum.PERIOD.getNumber())) {
                pindex++;
                continue;
            }
            String[] yearAndPeriod =
                PeriodUtils.trans2SpecificPeriodByCarry(getModelNumber(), (String)params.get(DimTypesEnum.SCENARIO), (String)params.get(DimTypesEnum.PERIOD), currentRuntimeYear, dimMember.getNumber());
            String fyNum = yearAndPeriod[0];
            String period = yearAndPeriod[1];
            // 上期跨年时替换年度成员
            if (dimMember.getNumber().equals("LastPeriod") && StringUtils.isNotEmpty(fyNum) && fy != null && !fyNum.equals(fy.getNumber())) {
                IDimMember fyMem = new DimMember(null, fyNum, null, dimensionfy);
                c.getMemberFromUserObject().remove(fy);
                c.getMemberFromUserObject().add(fyindex, fyMem);
                fys.add(fyNum);
            }
            // The period member is replaced only when the carry produced a different, non-empty
            // number. The original number is kept through setOriNumber.
            if (StringUtils.isNotEmpty(period) && !dimMember.getNumber().equals(period)) {
                IDimMember periodMem = new DimMember(null, period, null, dimension);
                ((DimMember)periodMem).setOriNumber(dimMember.getNumber());
                c.getMemberFromUserObject().remove(dimMember);
                c.getMemberFromUserObject().add(pindex, periodMem);
                periods.add(period);
            }
            break;
        }

        // Both sets are written back on every call, even when nothing was added.
        updateSpecPeriodFyUserObject(fys, periods);
    }

    private void updateSpecPeriodFyUserObject(Set<String> fys, Set<String> periods) {
        getEffectiveSheet().putUserObject("specificFy", SerializationUtils.serializeToBase64(fys));
        getEffectiveSheet().putUserObject("specificPeriod", SerializationUtils.serializeToBase64(periods));
    }

    /**
     * Returns a deserialized copy, or a new set when nothing is stored. Additions persist only
     * once they are written back with putUserObject.
     */
    private Set<String> getSpecificFy() {
        String temp = (String)getEffectiveSheet().getUserObject("specificFy");
        if (StringUtil.isEmptyString(temp))
            return Sets.newHashSetWithExpectedSize(16);
        return SerializationUtils.deSerializeFromBase64(temp);
    }

    private Set<String> getSpecificPeriod() {
        String temp = (String)getEffectiveSheet().getUserObject("specificPeriod");
        if (StringUtil.isEmptyString(temp))
            return Sets.newHashSetWithExpectedSize(16);
        return SerializationUtils.deSerializeFromBase64(temp);
    }

    /**
     * True only when period is not a viewpoint or page dimension, the current period is the first
     * one, and some row or column domain contains LastPeriod.
     */
    private boolean isExistJanLastPeirod(boolean hasPeriodDim, Map<DimTypesEnum, Object> params) {
        if (!hasPeriodDim && PeriodUtils.isFirstPeriod(getModelNumber(), (String)params.get(DimTypesEnum.PERIOD)))
            for (Map.Entry<PositionInfo, Tuple<RowDimDomain, ColumnDimDomain>> entry : getSpreadModel().getAreaManager()) {
                for (IDimMember member : entry.getValue().k.getAllMembers()) {
                    if ("LastPeriod".equals(member.getNumber()))
                        return true;
                }
                for (IDimMember member : entry.getValue().v.getAllMembers()) {
                    if ("LastPeriod".equals(member.getNumber()))
                        return true;
                }
            }
        return false;
    }

    /**
     * Only works when neither entity nor currency is in the viewpoint or page, and only on sheet
     * 0. Each data cell's "DC" currency member is replaced by the concrete currency and keeps "DC"
     * as its original number.
     */
    protected void transOrgEcValue() {
        Map<String, String> mapViewPoint = new HashMap<>(16);
        genTuples(getSpreadModel().getFilter().getViewPointDomain(), mapViewPoint);
        genTuples(getSpreadModel().getFilter().getPageDomain(), mapViewPoint);
        boolean hasOrgDim = mapViewPoint.containsKey("Entity");
        boolean hasCurrencyDim = mapViewPoint.containsKey("Currency");
        final String comBpNum = mapViewPoint.get(DimTypesEnum.PROCESS.getNumber());
        if (!hasOrgDim && !hasCurrencyDim)
            getSpreadModel().getBook().getSheet(0).iteratorCells(c->{
                if (c.isMdDataDomain()) {
                    c.getMemberFromUserObject().forEach(m->{
                        if (m.getDimension().getNumber().equals("Currency") && m.getNumber().equals("DC")) {
                            String entityNumber = null;
                            long entityId = 0L;
                            // The cell's own entity member wins. The viewpoint entity is used only
                            // when the cell has none.
                            for (IDimMember member : c.getMemberFromUserObject()) {
                                if (DimTypesEnum.ENTITY.getNumber().equals(member.getDimension().getNumber())) {
                                    entityNumber = member.getNumber();
                                    entityId = MemberReader.findMemberByNumber(getModelNumber(), DimTypesEnum.ENTITY.getNumber(), entityNumber).getId();
                                    break;
                                }
                            }
                            if (StringUtils.isEmpty(entityNumber)) {
                                entityNumber = mapViewPoint.get(DimTypesEnum.ENTITY.getNumber());
                                entityId = MemberReader.findMemberByNumber(getModelNumber(), DimTypesEnum.ENTITY.getNumber(), entityNumber).getId();
                            }
                            // A process member from the viewpoint or page takes precedence over
                            // the cell's own process member.
                            String bpnumber = StringUtils.isNotEmpty(comBpNum) ? comBpNum : c.getMemberFromUserObjectDimNumbers().get(DimTypesEnum.PROCESS.getNumber());
                            Pair<String, String> oac = TransMemberUtil.transOrgAndCurbyOrgId(getModelNumber(), entityId, bpnumber, "DC", 0L, 0L);
                            ((DimMember)m).setOriNumber(m.getNumber());
                            m.setNumber(oac.p2);
                            // This return only ends the current forEach step. The remaining
                            // members of the cell are still visited.
                            return;
                        }
                    });
                }
            });
    }

    /**
     * Members are changed in place. A period with no carried result, or a year with an empty
     * Optional, keeps its current number.
     */
    private void transPeriodOrFy2SpecificVal(Domain dom, Map<DimTypesEnum, Object> params) {
        dom.getAllMembers().forEach(m->{
            if (m.getDimension().getNumber().equals(PresetConstant.PERIOD_DIM)) {
                String currentRuntimePeriod = (String)params.get(DimTypesEnum.PERIOD);
                String[] yearAndPeriod = PeriodUtils.trans2SpecificPeriodByCarry(getModelNumber(), (String)params.get(DimTypesEnum.SCENARIO), currentRuntimePeriod, (String)params.get(DimTypesEnum.YEAR), m.getNumber());
                if (yearAndPeriod[1] != null) {
                    ((DimMember)m).setOriNumber(m.getNumber());
                    m.setNumber(yearAndPeriod[1]);
                }
            } else if (m.getDimension().getNumber().equals(PresetConstant.FY_DIM)) {
                Optional<String> temp = PeriodUtils.trans2SpecificFy(getModelNumber(), (String)params.get(DimTypesEnum.YEAR), m.getNumber());
                temp.ifPresent(v->{
                    ((DimMember)m).setOriNumber(m.getNumber());
                    m.setNumber(v);
                });
            }
        });
    }

    protected void invokeCallBack(String callBackMethod) {
        Map<String, Object> params = new HashMap<>(2);
        params.put(SpreadProperties.CallBackActionMethod.CALLBACK.k(), "invokeAction");
        params.put(SpreadProperties.CallBackActionMethod.INVOKEMETHOD.k(), callBackMethod);
        // Asks the client "report" spread to call back through invokeAction with the given method
        // name.
        SpreadClientInvoker.invokeCallBack(getClientViewProxy(), "report", params);
    }

    /**
     * Applies the style only on the first call for this plugin instance. Later calls do nothing.
     */
    private void callBackControlSpreadStyle(Map<String, Object> spreadStyle) {
        if (!iscallStyle) {
            controlSpreadStyle(spreadStyle);
            iscallStyle = true;
        }
    }

    /**
     * Caches the model id. For the CM and RPT apps it also sets edit status and cell locks, then
     * refreshes the extension buttons and the phase-submit buttons.
     */
    protected void controlSpreadStyle(Map<String, Object> spreadStyle) {
        getPageCache().put("KEY_MODEL_ID", getModelId() + "");
        String appid = getBizAppId();
         // 如果是报表应用
        if (ApplicationTypeEnum.CM.getAppnum().equals(appid) || ApplicationTypeEnum.RPT.getAppnum().equals(appid)) {
            ReportStyleHandle reportStyleHandle = new ReportStyleHandle(this);
            if (spreadStyle == null) {
                Map<DimTypesEnum, Object> ids = getCurrentReportCommonParam("id");
                // An entity id here also requires year and period ids, since all three are parsed
                // as longs.
                if (!isAdjust() && ids.get(DimTypesEnum.ENTITY) != null) {
                    DynamicObject orgCurrency = getCurrencyDynaObjByOrgId(Long.parseLong(ids.get(DimTypesEnum.ENTITY).toString()), Long.parseLong(ids
                        .get(DimTypesEnum.YEAR).toString()), Long.parseLong(ids.get(DimTypesEnum.PERIOD).toString()));
                    LockSheetLogic lo =
                        new LockSheetLogic(this, ids, orgCurrency, isLeafNodeOfEntity(), this.isCSTE(), this.isCWPPortProcess(), this.isView());
                    SpreadEasyInvoker invoker = new SpreadEasyInvoker(getClientViewProxy(), getSpreadKey());
                    boolean isSetStyle = false;
                    // A read-only sheet locks every cell and flags "locksheet" in the page cache.
                    // Otherwise all cells are unlocked and the flag is removed.
                    if (lo.checkIsOnlyRead()) {
                        reportStyleHandle.statusControl(true);
                        isSetStyle = true;
                        invoker.lockCell(0, 0, getEffectiveSheet().getMaxRowCount(), getEffectiveSheet().getMaxColumnCount());
                        getPageCache().put("locksheet", "true");
                    } else {
                        invoker.unlockCell(0, 0, getEffectiveSheet().getMaxRowCount(), getEffectiveSheet().getMaxColumnCount());
                        if (reportStyleHandle.isCommitOrCompleteForReport())
                            SpreadClientInvoker.invokeLockSheetMethod(getClientViewProxy(), "report", Collections.singletonList(getEffectiveSheet().getSheetName()));
                        else if (getTemplateModel().isSaveByDim()) {
                            reportStyleHandle.statusControl(false);
                            isSetStyle = true;
                        }
                        getPageCache().remove("locksheet");
                    }
                    // Status falls back to read-only unless one of the branches above already set
                    // it. This covers the committed or completed case and the case where the sheet
                    // is not saved by dimension.
                    if (!isSetStyle)
                        reportStyleHandle.statusControl(true);
                } else {
                    reportStyleHandle.statusControl(false);
                }
            } else {
                reportStyleHandle.statusControl(false);
            }
        }

        // 控制扩展按钮的显示与隐藏
        EXTReportStyleHandle handle = new EXTReportStyleHandle(this);
        handle.statusControl();

        // 阶段提交功能
        if (ConfigServiceHelper.getBoolParam(modelId, "CM010")) {

            List<Long> psLockeds = new ArrayList<>(16);
            Sheet sheet = getEffectiveSheet();

            // Cell values for "phasesubmitlocked" may arrive as Integer or Long, and both are
            // widened to Long. Only whether any exist matters here.
            sheet.iteratorCells(cell -> {
                Object psLocked = cell.getUserObject().get("phasesubmitlocked");
                if (psLocked != null) {

                    Long grpid;
                    if (psLocked instanceof Integer) {
                        grpid = ((Integer)psLocked).longValue();
                    } else {
                        grpid = (Long)psLocked;
                    }

                    psLockeds.add(grpid);
                }
            });

            // Any phase-submit locked cell hides the clear-all and copy-history buttons. With
            // none, both buttons are shown again.
            if (psLockeds.size() > 0) {
                getView().setVisible(Boolean.FALSE, new String[] {"allclean"});
                getView().setVisible(Boolean.FALSE, new String[] {"btn_copyhis"});
            } else {
                getView().setVisible(Boolean.TRUE, new String[] {"allclean"});
                getView().setVisible(Boolean.TRUE, new String[] {"btn_copyhis"});
            }
            psLockeds.clear();
        }
    }

    /**
     * Returns false unless the model has all three member tree fields. When they exist, the entity
     * field is refreshed after the check.
     */
    public boolean isReadOnlyByOrgVersioning() {
        boolean isReadOnlyByOrgVersioning = false;
        DataEntityPropertyCollection properties = this.getModel().getDataEntityType().getProperties();
        if (properties.containsKey("bcm_entitymembertree") && properties.containsKey("bcm_fymembertree")
                && properties.containsKey("bcm_periodmembertree")) {
            isReadOnlyByOrgVersioning = EntityVersioningUtil.isLiquidation(
                    (DynamicObject) this.getModel().getValue("bcm_entitymembertree"), getModelId(),
                    ((DynamicObject) this.getModel().getValue("bcm_fymembertree")).getString("id"),
                    ((DynamicObject) this.getModel().getValue("bcm_periodmembertree")).getString("id"));
            getView().updateView("bcm_entitymembertree");
        }
        return isReadOnlyByOrgVersioning;
    }

    /**
     * Button visibility follows the report record of the task type held in the page cache.
     */
    protected void initBtnState() {
        // 根据任务类型对应的报表记录控制按钮显隐
        execBtnDisplayStrategy(getReportRecord(getPageCache().get("tasktype")));
    }
}
