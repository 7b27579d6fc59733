/*
 * Checks a scene row's dchangetype code against codes taken from DChangeTypeEnum. The model's
 * boolean parameter CM019 decides which subset applies. The model number comes from getModelId,
 * and the parameter is read fresh on every call. All three failures return the same message key,
 * so callers cannot tell which check failed.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.validators.scene;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DChangeTypeEnum;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.AbstractDimensionImportValidator;

/**
 * description: 场景类型变动类型
 *
 */
public class ScenePeriodDchangetypeValidator  extends AbstractDimensionImportValidator {
	
	@Override
	public Optional<String> validate(ImportBillData bill) {

		// When CM019 is true, the viewtype list applies; when it is false, the notviewtype list
		// does.
		boolean isextisView = ConfigServiceHelper.getBoolParam(MemberReader.findModelNumberById(getModelId()),"CM019");
		List<String> alltype = Arrays.asList(DChangeTypeEnum.All.getIndex(),DChangeTypeEnum.YTD.getIndex(),DChangeTypeEnum.CurrentPeriods.getIndex(),
				DChangeTypeEnum.YTD_View.getIndex(),DChangeTypeEnum.Periodic.getIndex());

		List<String> viewtype = Arrays.asList(DChangeTypeEnum.All.getIndex(),
				DChangeTypeEnum.YTD_View.getIndex(),DChangeTypeEnum.Periodic.getIndex());


		List<String> notviewtype = Arrays.asList(DChangeTypeEnum.All.getIndex(),DChangeTypeEnum.YTD.getIndex(),DChangeTypeEnum.CurrentPeriods.getIndex());

		String dchangetype = bill.getData().getString("dchangetype");

		// This first check rejects any code outside the five known ones. All passes both later
		// checks because it appears in both subsets.
		if (!alltype.contains(dchangetype)) {
			return Optional.of(ResManager.loadKDString("\u8bf7\u8f93\u5165\u6b63\u786e\u7684\u53ef\u8f93\u5165\u7684\u53d8\u52a8\u7c7b\u578b",
					"ScenePeriodDchangetypeValidator_0", "fi-bcm-formplugin"));
		}
		// Example: with CM019 true, a YTD code passes the first check but is rejected here.
		if(isextisView && !viewtype.contains(dchangetype)) {               //存在视图
			return Optional.of(ResManager.loadKDString("\u8bf7\u8f93\u5165\u6b63\u786e\u7684\u53ef\u8f93\u5165\u7684\u53d8\u52a8\u7c7b\u578b",
					"ScenePeriodDchangetypeValidator_0", "fi-bcm-formplugin"));
		}
		// Example: with CM019 false, a Periodic code is rejected here.
		if(!isextisView && !notviewtype.contains(dchangetype)) {
			return Optional.of(ResManager.loadKDString("\u8bf7\u8f93\u5165\u6b63\u786e\u7684\u53ef\u8f93\u5165\u7684\u53d8\u52a8\u7c7b\u578b",
					"ScenePeriodDchangetypeValidator_0", "fi-bcm-formplugin"));
		}
		return Optional.empty();
	}
	
}
