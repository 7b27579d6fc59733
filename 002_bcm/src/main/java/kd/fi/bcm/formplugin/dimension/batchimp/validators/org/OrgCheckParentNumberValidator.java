/*
 * Checks an imported organization row's parent reference and records the resolved parent on the
 * row. The parent number is read from the row's "parent" JSON map and looked up as a non-shared
 * member. If no member is found, the row gets the missing-parent message. In a CM context there
 * are two more checks. The parent "Entity" may have only one first-level node per cslscheme, and
 * any other parent must belong to the row's cslscheme. An empty Optional means the row passes; a
 * present one carries the error text.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.validators.org;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.DimensionImportContext;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportContextHolder;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportHelper;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportMsgUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportOperateType;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.RowDataExtUtil;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.SilentJSONUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.persist.PersistProxy;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.AbstractDimensionImportValidator;

public class OrgCheckParentNumberValidator extends AbstractDimensionImportValidator {
	
	@Override
	public int getWeight() {
		// Weight the validator framework uses to order this check among the others;
		// OrgNullFieldValidator returns 2000.
		return 1004;
	}
	
	@Override
	public Optional<String> validate(ImportBillData bill) {
		Map<String, Object> billData = bill.getData();
        DimensionImportContext context = ImportContextHolder.getImportContext();

		// This line assumes the parent field is present and holds map-shaped JSON with a number
		// key.
		String parentNum =  SilentJSONUtils.cast(billData.get("parent").toString(), LinkedHashMap.class).get("number").toString();

		// An empty result here skips every CM check and falls through to the missing-parent
		// message at the end.
		Optional<DynamicObject> parent = PersistProxy.instance.getNonShareMember(parentNum, false);
		
		if(parent.isPresent()) {
			if(context.isCM()) { // 组织模型增加了校验
				//组织视图下只能有一个Entity
				if(parentNum.equals("Entity")){
					// Collects the existing first-level nodes: members in the row's cslscheme
					// whose parent is the member numbered Entity.
					List<DynamicObject> firstLevelNodes = PersistProxy.instance.listMemberByFilter(x -> {
						boolean isSameCslScheme = Objects.equals(x.getLong("cslscheme_id"), RowDataExtUtil.getCslScheme(bill).get().getLong("id"));
						// 判断上级是否是 Entity
						long parentId = ImportHelper.getBaseDataIdCompatible(x, "parent");
						// The parentId > 0 guard skips members that have no parent before the
						// getById lookup runs.
						boolean isParentEntity = parentId > 0 && "Entity".equals(PersistProxy.instance.getById(parentId, false).getString("number"));
						return isSameCslScheme && isParentEntity;
					});
					// 新增时已存在根节点，或修改时存在非自身的根节点
					if((ImportOperateType.NEW == ImportContextHolder.getImportType() && firstLevelNodes.size()>0)
							|| (ImportOperateType.NEW != ImportContextHolder.getImportType()  // update 时去掉自身
								&& firstLevelNodes.stream().filter(x -> !ImportHelper.getNumber(x).equals(billData.get("number"))).count() > 0)){

						// Example: a NEW import while one first-level node already exists gives
						// size 1 and is rejected. Updating that same node filters itself out by
						// number, which leaves 0, so it passes.
						return Optional.of(ResManager.loadKDString("\u5f53\u524d\u7ec4\u7ec7\u89c6\u56fe\u4e0b\u7ec4\u7ec7\u6811\u53ea\u80fd\u6709\u4e00\u4e2a\u6839\u8282\u70b9!",
								"OrgCheckParentNumberValidator_0", "fi-bcm-formplugin"));
					}

				}else{
					// For a parent other than Entity, the parent's cslscheme id must equal the
					// row's. For example, parent scheme 7 against row scheme 9 is rejected.
					if(ImportHelper.getBaseDataIdCompatible(parent.get(),"cslscheme")!=RowDataExtUtil.getCslScheme(bill).get().getLong("id")){
						return Optional.of(ResManager.loadKDString("\u4e0a\u7ea7\u7f16\u7801\u4e0d\u5728\u5f53\u524d\u7ec4\u7ec7\u89c6\u56fe\u4e0b\uff01",
								"OrgCheckParentNumberValidator_1", "fi-bcm-formplugin"));
					}

				}
			}
			// Reached when the parent exists and any CM checks pass, so non-CM rows always get
			// their parent attached here.
			RowDataExtUtil.addParent(bill, parent.get());
		
			return Optional.empty();
		}
		
		// Reached only when no non-shared member carries the parent number.
		return Optional.of(ImportMsgUtils.notExistParentNumber());
	}
}
