/*
 * Locks grid cells whose entity, scenario, year and period are submitted in their data flow or
 * archived, and tints each one. doPrePareData first judges the page view's fixed dimensions. If
 * that currency is already submitted, every cell is locked with one colour. Otherwise
 * doCheckSingle judges each cell by its own members, but only while the page-level check has left
 * isstop false. McStatus lookups are kept per thread, and organisation currency records go into
 * the shared biz status cache.
 */
package kd.fi.bcm.business.bizstatus.access;

import com.google.common.base.Joiner;

import java.util.Map;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.bizstatus.model.BizStatusContext;
import kd.fi.bcm.business.serviceHelper.OrgCurrencyServiceHelper;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;

public class DataFlowControlStatusAccess extends AbstractBizStatusAccess {

    private static final String NUMBER="number";
    private static final String MODEL="model";


    /**
     * Set when the page view's currency is submitted; from then on every cell is locked without
     * further lookups.
     */
    private boolean lockAll=false;
    /**
     * True once the page-level check has judged the fixed currency, which turns off the per-cell
     * check. It is set for every fixed currency other than DC, EC or the org's own currency, and
     * for those three only when all five ids are non-zero.
     */
    private boolean isstop=false;
    private String modelNum;
    private Long modelId;
    /**
     * Colour shared by every cell under lockAll: the archive colour if archived, otherwise the
     * submit colour.
     */
    private String color;


    public DataFlowControlStatusAccess(BizStatusContext ctx) {
        super(ctx);
    }

    @Override
    protected void doPrePareData() {
        modelNum =_ctx.getQueryCommandInfo().getModelNumber();
        modelId= MemberReader.findModelIdByNum(modelNum);
        boolean finalLock = false;
        boolean[] flags = checkPageViewCurrencyStatus();
        boolean isSubmit = flags[0] ;
        isstop = flags[1];
        boolean isArchive = flags[2];

        if(isSubmit) {
            // Archive status only picks the colour here; an archived page that is not submitted
            // does not lock all cells.
            color = isArchive ? "#808080" : "#C5D9F1";
            lockAll=true;
            if(lockAll){
                stopPreData();
            }
        }

    }

    @Override
    protected boolean doCheckSingle(Map<String, String> comb) {
        // A page-wide lock wins; a page-level verdict without a lock leaves the cell open; only
        // when neither applies is the cell judged by its own members.
        if(lockAll){
            setColor(comb,color );
            return true;
        }else if(!isstop){
            return checkRowColCurrencyStatus(comb);
        }
        return false;
    }



    @Override
    public int getStatusCode() {
        return BizStatusAccessFactory.StatusCodeEnum.DataFlowControl.getCode();
    }



    /**
     * 检查页面视图所选币种的上报状态、归档状态
     *
     */
    private boolean[] checkPageViewCurrencyStatus() {
        String modelNum =_ctx.getQueryCommandInfo().getModelNumber();
        Long modelId=MemberReader.findModelIdByNum(modelNum);
        boolean isSubmit = false;
        boolean isstop=false;
        boolean isArchive = false;
        // All five fixed dimensions must be present; otherwise every flag stays false and cells
        // are judged one by one.
        if (getFixDimension().containsKey(DimTypesEnum.SCENARIO.getNumber())
                && getFixDimension().containsKey(DimTypesEnum.YEAR.getNumber())
                && getFixDimension().containsKey(DimTypesEnum.PERIOD.getNumber())
                && getFixDimension().containsKey(DimTypesEnum.ENTITY.getNumber())
                && getFixDimension().containsKey(DimTypesEnum.CURRENCY.getNumber())) {
            long orgId = getMemberId(DimTypesEnum.ENTITY.getNumber());
            long scenarioId = getMemberId(DimTypesEnum.SCENARIO.getNumber());
            long yearId = getMemberId(DimTypesEnum.YEAR.getNumber());
            long periodId = getMemberId(DimTypesEnum.PERIOD.getNumber());
            String currencyNum = getMemberNumber(DimTypesEnum.CURRENCY.getNumber());
            if (StringUtils.isEmpty(currencyNum)) {
                return new boolean[]{isSubmit, isstop, isArchive};
            }
            String orgCurrencyNum = null;
            // An entity id of 0 skips the org currency lookup, so orgCurrencyNum stays null and
            // only DC or EC can match below.
            if (orgId != 0L) {
                String yearNum = MemberReader.findFyMemberById(modelNum, yearId).getNumber();
                DynamicObject orgCurrency = OrgCurrencyServiceHelper.getCurrencyDynByIdThrow(orgId, yearNum ,periodId);
                if (orgCurrency != null) {
                    orgCurrencyNum = orgCurrency.getString(NUMBER);
                }
            }
            McStatus mcStatus = getMcStatus(modelId,orgId,scenarioId,yearId,periodId);
            isArchive = mcStatus.getArchive().isArchive();
            //取汇总数据判断状态
            if("DC".equals(currencyNum) || "EC".equals(currencyNum)||currencyNum.equals(orgCurrencyNum)){
                if(modelId!=0L&&orgId!=0L&&scenarioId!=0L&&yearId!=0L&&periodId!=0L){
                    //锁定数据
                    isstop=true;
                    isSubmit = mcStatus.getFlow().isSubmit();

                }else{
                    isstop=false;
                    isSubmit = false;
                }
            }else{
                //有上级组织时，取上级币种的流程状态判断是否已上报
                if(getParentCurrencyNum(orgId)!=null){
                    isstop=true;
                    McStatus.Status pcFlow = getMcStatus(modelId,orgId,scenarioId,yearId,periodId).getPcFlow();
                    isSubmit = pcFlow.isSubmit();

                }else{
                    isstop=true;
                    isSubmit = false;
                }

            }
        }
        return new boolean[]{isSubmit, isstop,isArchive};
    }

    private boolean checkRowColCurrencyStatus(Map<String,String> cell) {
        boolean issubmit = false;
        boolean isArchive=false;
        // Ids come from the cell's own members, while modelNum and modelId come from
        // doPrePareData, which must run first.
        long orgId = getMemberId(PresetConstant.ENTITY_DIM,cell.get(PresetConstant.ENTITY_DIM));
        long scenarioId = getMemberId(PresetConstant.SCENE_DIM,cell.get(PresetConstant.SCENE_DIM));
        long yearId = getMemberId(PresetConstant.FY_DIM,cell.get(PresetConstant.FY_DIM));
        long periodId = getMemberId(PresetConstant.PERIOD_DIM,cell.get(PresetConstant.PERIOD_DIM));
        String currencyNum = cell.get(PresetConstant.CURRENCY_DIM);
        String orgCurrencyNum = null;

        String orgParentCurrencyNum = getParentCurrencyNum(orgId);

        if (orgId != 0L) {
            String yearNum = MemberReader.findFyMemberById(modelNum,yearId).getNumber();
            DynamicObject currencyDynByIdThrow = OrgCurrencyServiceHelper.getCurrencyDynByIdThrow(orgId, yearNum ,periodId);
            DynamicObject orgCurrency=null;
            if(currencyDynByIdThrow!=null){
                // The record already fetched is stored under a key such as getCurrencyDyn|101|Y1|7
                // for org 101, year Y1 and period 7; this key has no status-code prefix.
                orgCurrency= getOrLoad(Joiner.on("|").join("getCurrencyDyn",orgId,yearNum,periodId), () -> {
                    return currencyDynByIdThrow;
                });
            }
            if(orgCurrency!=null){
                orgCurrencyNum = orgCurrency.getString(NUMBER);
            }
        }
        //判断记账本位币、组织本位币
        McStatus mcStatus =getMcStatus(modelId,orgId,scenarioId,yearId,periodId);

        McStatus.Status flow= mcStatus.getFlow();
        // Archiving is read from the flow status here, not from the separate archive status used
        // at page level.
        isArchive = flow.isArchive();
        // EC or the org's currency reads the flow; PC or the parent's currency reads the
        // parent-currency flow; any other currency leaves issubmit false, so only archiving can
        // lock it.
        if(StringUtils.isNotEmpty(currencyNum) && ("EC".equals(currencyNum)||currencyNum.equals(orgCurrencyNum))){
            issubmit = flow.isSubmit();
        }else if(StringUtils.isNotEmpty(currencyNum) &&("PC".equals(currencyNum) || currencyNum.equals(orgParentCurrencyNum))){
            McStatus.Status pcFlow= mcStatus.getPcFlow();
            issubmit = pcFlow.isSubmit();
        }
        if(isArchive || issubmit){
            String color = isArchive?"#808080":"#C5D9F1";
            setColor(cell, color);
            return true;
        }
        return false;
    }

    /**
     * Kept per thread under a key like getMc5|101|2|3|7 for model 5, org 101, scenario 2, year 3
     * and period 7, so cells sharing a combination reuse one status.
     */
    private McStatus getMcStatus(Object modelId,Object orgId,Object scenarioId,Object yearId,Object periodId){
        return ThreadCache.get(Joiner.on('|').join("getMc"+modelId,orgId,scenarioId,yearId,periodId), () -> {
            return McStatus.getMcStatus(modelId,orgId,scenarioId,yearId,periodId);
        });
    }

    /**
     * 获取组织的上级组织币种
     */
    private String getParentCurrencyNum(Long orgId) {
        IDNumberTreeNode numberTreeNode = MemberReader.findMemberById(_ctx.getQueryCommandInfo().getModelNumber(),"bcm_entitymembertree", orgId);
        // Returns null when the member is missing, has id -1 or has no parent; otherwise the
        // parent's currency, which may itself be null.
        if (numberTreeNode == null || numberTreeNode.getId() == -1L || numberTreeNode.getParent() == null) {
            return null;
        }
        return numberTreeNode.getParent().getCurrency();
    }



}
