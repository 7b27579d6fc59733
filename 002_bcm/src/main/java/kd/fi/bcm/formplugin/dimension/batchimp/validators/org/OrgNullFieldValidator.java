/*
 * Rejects an import row in a CM context when its cslscheme field is null or the number inside its
 * JSON is empty. The rejection carries the message keyed OrgNullFieldValidator_0; outside CM,
 * every row passes.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.validators.org;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportContextHolder;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.SilentJSONUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.AbstractDimensionImportValidator;

public class OrgNullFieldValidator extends AbstractDimensionImportValidator {


	@Override
	public Optional<String> validate(ImportBillData bill) {
		Map<String, Object> data = bill.getData();
		if(ImportContextHolder.getImportContext().isCM()) { // 组织模型增加了校验
			// The null test comes first so the short-circuit keeps the cast from running on a
			// missing field. A present field still has to contain a number key.
			if(Objects.isNull(data.get("cslscheme")) ||
					StringUtils.isEmpty(SilentJSONUtils.cast(data.get("cslscheme").toString(), LinkedHashMap.class).get("number").toString())){
				return  Optional.of(ResManager.loadKDString("\u7ec4\u7ec7\u89c6\u56fe\u7f16\u7801\u4e3a\u7a7a\uff01", "OrgNullFieldValidator_0", "fi-bcm-formplugin"));
			}
		}
		return Optional.empty();
	}
	
	@Override
	public int getWeight() {
		// Ordering weight for the framework, above the 1004 used by OrgCheckParentNumberValidator.
		return 2000;
	}
}
