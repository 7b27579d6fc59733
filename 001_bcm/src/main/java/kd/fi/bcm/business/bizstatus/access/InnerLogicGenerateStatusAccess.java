/*
 * Decides whether a cell combination is locked because its scenario's change-type setting clashes
 * with the selected change-type member. The scenario and change-type members fixed on the page are
 * read once into a lazily built model. doPrePareData copies the model's lock flags and the
 * scenario map into fields. doCheckSingle then uses those fields for each combination: it locks
 * everything, locks nothing, or locks only loss and cash-flow accounts, whose numbers are loaded
 * lazily on first use.
 */
package kd.fi.bcm.business.bizstatus.access;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.bizstatus.model.BizStatusContext;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.AccountTypeEnum;
import kd.fi.bcm.common.enums.DChangeTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.TemplateDimEnum;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * description: 场景、变动类型维度浏览态内部逻辑控制
 *
 */
public class InnerLogicGenerateStatusAccess extends AbstractBizStatusAccess {

    public InnerLogicGenerateStatusAccess(BizStatusContext ctx) {
        super(ctx);
    }

    @Override
    public int getStatusCode() {
        return BizStatusAccessFactory.StatusCodeEnum.InnerLogicGenerate.getCode();
    }

    // 是否全部锁
    private boolean lockAll;

    // 是否需要锁
    private boolean isneedlock;

    //场景成员number->场景变动类型
    private Map<String, String> sceneMem;

    //损益、现金流量类科目成员
    private Set<String> accountTypeMap;

    private SceneAndChangetypeModel sceneandchangetype;

    public SceneAndChangetypeModel getSceneandchangetype() {

        // Built on the first call only, so the fixed-dimension reads and database queries run once
        // per instance.
        if(null==sceneandchangetype){
            querySceneAndChangetypeOfPageView();
        }
        return sceneandchangetype;
    }

    @Override
    protected void doPrePareData() {


        SceneAndChangetypeModel scmodel = getSceneandchangetype();

        lockAll = scmodel.isLockAll();

        // When the page itself clashes, every combination is locked, so doCheckSingle returns true
        // before it reads sceneMem or the account set.
        if (lockAll) {
            // 全部锁定时无需再准备数据
            stopPreData();
        }

        isneedlock = (scmodel.isNeedLock());

        // The per-scenario map is only needed when cells are judged one by one; with lockAll set,
        // doCheckSingle never reads it.
        if (!lockAll && isneedlock) {
            sceneMem = scmodel.getSceneMem();
        }



    }


    @Override
    public boolean doCheckSingle(Map<String, String> comb) {

        if (lockAll) {
            return true;
        }
        if(isneedlock) {
            // Looks up the stored change-type code of the combination's own scenario member and
            // compares it with the DChangeTypeEnum index values below.
            String dchangetype = sceneMem.get(comb.get(DimTypesEnum.SCENARIO.getNumber()));
            String changetypeNum = comb.get(DimTypesEnum.CHANGETYPE.getNumber());

            String accountNum = comb.get(DimTypesEnum.ACCOUNT.getNumber());

            if(MemberReader.isExistChangeTypeDimension(MemberReader.findModelNumberById(Long.valueOf(getModelId())))) {
                // 年初至今场景下选中本期变动类型
                // 或本期累计场景下选中年初至今变动类型
                if (((DChangeTypeEnum.YTD.getIndex().equals(dchangetype) && "CurrentPeriod".equals(changetypeNum))
                        || (DChangeTypeEnum.CurrentPeriods.getIndex().equals(dchangetype) && "YTD".equals(changetypeNum)))) {
                    // 本期累计场景全部锁定
                    if(!DChangeTypeEnum.YTD.getIndex().equals(dchangetype)) {
                        // Reaching here with a scenario that is not YTD means a current-period
                        // scenario paired with the "YTD" change type, which is always locked.
                        return true;
                    }

                    // 年初至今场景只锁定损益、现金流量类科目
                    if(getAccountType() != null) {
                        // A YTD scenario paired with "CurrentPeriod" is locked only when the
                        // account number is in the loss or cash-flow set.
                        return getAccountType().contains(accountNum);
                    }
                }
            }
        }
        // Combinations without a clash, or models without a change-type dimension, stay unlocked.
        return false;
    }



    /**
     * 根据页面固定维度中的场景与变动类型成员计算锁定信息
     */

    private void querySceneAndChangetypeOfPageView() {

        // Lock flags start at the model's defaults and are narrowed by the fixed scenario and
        // change-type members read below.
        sceneandchangetype = new SceneAndChangetypeModel();

        //fixDimension维度信息   维度类型->成员number
        _ctx.getQueryCommandInfo().getFixDimension().forEach((dimenNum, memNum) -> {
            if (DimTypesEnum.SCENARIO.getNumber().equals(dimenNum)) {
                sceneandchangetype.setSceneInWhere(TemplateDimEnum.View);
                sceneandchangetype.setSceneMemNum(memNum);

                QFilter numberqf = new QFilter("number", "=", memNum);

                QFilter modelqf = new QFilter("model", "=", getModelId());

                DynamicObject dot1 = QueryServiceHelper.queryOne("bcm_scenemembertree", "dchangetype",new QFilter[]{numberqf,modelqf});
                if(dot1 != null){
                    String dchangetype =dot1.getString("dchangetype");
                    // Maps the stored code to an enum: "0" gives YTD, "1" gives CurrentPeriods,
                    // and any other code, for example "2", gives All.
                    sceneandchangetype.setSceneMemenum((dchangetype.equals("0")?DChangeTypeEnum.YTD:(dchangetype.equals("1")?DChangeTypeEnum.CurrentPeriods:DChangeTypeEnum.All)));
                }

                // A scenario that accepts all change types can never clash, so per-cell locking is
                // switched off.
                if (DChangeTypeEnum.All == sceneandchangetype.getSceneMemenum()) {
                    sceneandchangetype.setNeedLock(false);
                }

            } else if (DimTypesEnum.CHANGETYPE.getNumber().equals(dimenNum)) {
                sceneandchangetype.setChangetypeInWhere(TemplateDimEnum.View);
                sceneandchangetype.setChangeTypeMemNum(memNum);

                if (MemberReader.isExistChangeTypeDimension(MemberReader.findModelNumberById(Long.valueOf(getModelId())))) {
                    // Only the CurrentPeriod, YTD and BFLY change types can clash; any other fixed
                    // change-type member turns locking off.
                    if (!sceneandchangetype.getChangeTypeMemNum().equals("CurrentPeriod") && !sceneandchangetype.getChangeTypeMemNum().equals("YTD") && !sceneandchangetype.getChangeTypeMemNum().equals("BFLY")) {
                        sceneandchangetype.setNeedLock(false);
                    }
                }
            }
        });

        if(MemberReader.isExistChangeTypeDimension(MemberReader.findModelNumberById(Long.valueOf(getModelId())))){
            // When both the scenario and the change type are fixed and clash, the whole view is
            // locked. Example: a YTD scenario with "CurrentPeriod", or a current-period scenario
            // with "YTD".
            if((DChangeTypeEnum.YTD == sceneandchangetype.getSceneMemenum() && ("CurrentPeriod".equals(sceneandchangetype.getChangeTypeMemNum()))
                ||(DChangeTypeEnum.CurrentPeriods==sceneandchangetype.getSceneMemenum() && ("YTD".equals(sceneandchangetype.getChangeTypeMemNum()))))){
                sceneandchangetype.setLockAll(true);
            }
        }

        // 查询场景成员表
        if (sceneandchangetype.isNeedLock() && !sceneandchangetype.isLockAll()) {

            QFilter qfmodel = new QFilter("model", "=", getModelId());
            // Rows at level 1 are left out, so only members below that level enter the scenario
            // map.
            QFilter qfroot = new QFilter("level", "!=", 1);

            DynamicObjectCollection dot = QueryServiceHelper.query("bcm_scenemembertree", "number,dchangetype", new QFilter[]{qfmodel, qfroot});

            if(dot != null) {
                Map<String,String> sceneMember = new HashMap<>(16);

                for(DynamicObject scene : dot){
                    sceneMember.put(scene.getString("number"),scene.getString("dchangetype"));
                }

                sceneandchangetype.setSceneMem(sceneMember);
            }
        }
    }

    public Set<String> getAccountType() {


        // Loaded once per instance; after the first call the method returns this set, even when it
        // is empty.
        if(null==accountTypeMap){
            accountTypeMap = new HashSet<>(16);

            QFBuilder qfBuilder = new QFBuilder();
            qfBuilder.add(new QFilter("model.id", "=", Long.valueOf(getModelId())));
            // Keeps only accounts of the loss or cash-flow type, which are the ones locked under a
            // YTD scenario with a current-period change type.
            qfBuilder.add(new QFilter("accounttype", "in", Arrays.asList(AccountTypeEnum.LOSS.index, AccountTypeEnum.CASHFLOW.index)));
            DynamicObject[] dys = BusinessDataServiceHelper.load("bcm_accountmembertree", "number,accounttype", qfBuilder.toArray());
            if (dys != null && dys.length > 0) {

                for (DynamicObject dy : dys) {
                    accountTypeMap.add(dy.getString("number"));
                }
            }

        }

        return accountTypeMap;

    }

}
