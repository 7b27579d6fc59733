/*
 * Decides whether a data combination falls under period management control, using the model's
 * CM012 parameter and the period "datastatus" setting. The check runs in two phases: doPrePareData
 * picks a mode, beforeCheckSingle collects the organisations, scenarios, years and periods seen,
 * and doCheckSingle answers each combination from one batch result. When entity, scenario, year
 * and period are all fixed, one status lookup replaces the batch and decides every combination
 * through the lockAll or notControl flag.
 */
package kd.fi.bcm.business.bizstatus.access;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.fi.bcm.business.bizstatus.model.BizStatusContext;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.PeriodSettingHelper;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;

/**
 * @Description 管理期间状态判定类
 */
public class PeriodManageStatusAccess extends AbstractBizStatusAccess {

	/**
	 * Set only when the single fixed combination's period is not open, so every combination is
	 * then reported as controlled.
	 */
	private boolean lockAll; // 禁用全部状态开关
	/**
	 * Set when CM012 is off, and also after the fixed-dimension check has run, so the batch sets
	 * stay null in both cases.
	 */
	private boolean notControl; // 不管控
	private Set<String> orgNumbers; // 组织
	private Set<Long> sceneIds; // 场景
	private Set<Long> yearIds; // 年
	private Set<Long> periodIds; // 期间
	/**
	 * Keys have the form org_scene_year_period built from the real org number and member ids. The
	 * map is filled once on first use.
	 */
	private Map<String, Boolean> isOpenMap;

	public PeriodManageStatusAccess(BizStatusContext ctx) {
		super(ctx);
	}

	@Override
	public int getStatusCode() {
		return BizStatusAccessFactory.StatusCodeEnum.PeriodManageControl.getCode();
	}

	@Override
	protected void doPrePareData() {
		// 取参数开关
		if (!ConfigServiceHelper.getBoolParam(_ctx.getQueryCommandInfo().getModelNumber(), "CM012")) {
			// Returning here leaves the member sets null, which is safe only because
			// beforeCheckSingle and doCheckSingle exit early on notControl.
			notControl = true; return;
		}
		long modelId = MemberReader.findModelIdByNum(_ctx.getQueryCommandInfo().getModelNumber());
		// 维度全固定为单个值，不走批量取设置的方式
		if (getFixDimension().containsKey(DimTypesEnum.ENTITY.getNumber())
				&& getFixDimension().containsKey(DimTypesEnum.SCENARIO.getNumber())
				&& getFixDimension().containsKey(DimTypesEnum.YEAR.getNumber())
				&& getFixDimension().containsKey(DimTypesEnum.PERIOD.getNumber())) {
			String orgNumber = getMemberNumber(DimTypesEnum.ENTITY.getNumber());
			long sceneId = getMemberId(DimTypesEnum.SCENARIO.getNumber());
			long yearId = getMemberId(DimTypesEnum.YEAR.getNumber());
			long periodId = getMemberId(DimTypesEnum.PERIOD.getNumber());
			boolean isOpen = PeriodSettingHelper.checkPeriodStatus(modelId, getOrgRealNum(orgNumber),
					sceneId, yearId, periodId, "datastatus");

			if (!isOpen){
				lockAll =  true;
				stopPreData();
			}
			// Set after an open period as well, so an open single combination is never reported as
			// controlled.
			notControl = true;
		}
		else{
			// Fixed members seed the sets so the batch query also covers dimensions that are
			// absent from each combination map.
			orgNumbers   = new HashSet<>(16);
			sceneIds  = new HashSet<>(16);
			yearIds   = new HashSet<>(16);
			periodIds = new HashSet<>(16);
			// 普通批量取数
			if (getFixDimension().containsKey(DimTypesEnum.ENTITY.getNumber())) {
				orgNumbers.add(getOrgRealNum(getMemberNumber(DimTypesEnum.ENTITY.getNumber())));
			}
			sceneIds.add(getMemberId(PresetConstant.SCENE_DIM));
			yearIds.add(getMemberId(PresetConstant.FY_DIM));
			periodIds.add(getMemberId(PresetConstant.PERIOD_DIM));
		}
	}

	@Override
	public void beforeCheckSingle(Map<String, String> comb) {
		// Without this guard the add calls below would hit the sets that were never created in
		// either early mode.
		if (notControl || lockAll) return;
		comb.forEach((dimNum, memNum) -> {
			if (PresetConstant.ENTITY_DIM.equals(dimNum)) orgNumbers.add(getOrgRealNum(memNum));
			else if (PresetConstant.SCENE_DIM.equals(dimNum)) sceneIds.add(getMemberId(PresetConstant.SCENE_DIM, memNum));
			else if (PresetConstant.FY_DIM.equals(dimNum)) yearIds.add(getMemberId(PresetConstant.FY_DIM, memNum));
			else if (PresetConstant.PERIOD_DIM.equals(dimNum)) periodIds.add(getMemberId(PresetConstant.PERIOD_DIM, memNum));
		});
	}

	@Override
	protected boolean doCheckSingle(Map<String, String> comb) {
		if (lockAll) return true;
		else if(notControl) return false;
		String orgNumber = comb.get(PresetConstant.ENTITY_DIM);
		long sceneId = getMemberId(PresetConstant.SCENE_DIM, comb.get(PresetConstant.SCENE_DIM));
		long yearId = getMemberId(PresetConstant.FY_DIM, comb.get(PresetConstant.FY_DIM));
		long periodId = getMemberId(PresetConstant.PERIOD_DIM, comb.get(PresetConstant.PERIOD_DIM));
		// For example, org "A01", scene 1, year 2 and period 3 give the key "A01_1_2_3".
		Boolean  isOpen = getIsOpenMap().get(String.format("%s_%s_%s_%s", getOrgRealNum(orgNumber), sceneId, yearId, periodId));
		// The combination counts as controlled (true) when its key is missing from the batch
		// result, whatever Boolean a present key holds.
		return isOpen == null;
	}


	public Map<String, Boolean> getIsOpenMap(){
		// The map is built from the sets as they stand at the first call, so every
		// beforeCheckSingle call must come before the first doCheckSingle.
		if (isOpenMap == null){
			isOpenMap = PeriodSettingHelper.batchCheckPeriodStatus(getModelId(),
					orgNumbers, sceneIds, yearIds, periodIds, "datastatus");
		}
		return isOpenMap;
	}

}
