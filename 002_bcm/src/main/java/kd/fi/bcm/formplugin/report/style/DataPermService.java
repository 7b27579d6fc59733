/*
 * Decides member-level data permissions for report cells and for member sets, using a member
 * permission cache and a permission-class cache that are built per model. Each lookup reads the
 * member's control type first and stops at NOPERM. Otherwise it combines that type with the class
 * type, falls back to the member default when both are null, and keeps the type with the larger
 * getValue through comparedPerm. getNoPermData folds viewpoint and page members into one running
 * result and then extends it per data cell to collect the cells to mask, while filterNoPermData
 * returns the members not resolved to NOPERM. Both managers must exist, created by the model
 * constructor or by initService, before any lookup.
 */
package kd.fi.bcm.formplugin.report.style;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.fi.bcm.business.permission.cache.MemPermClassCacheManager;
import kd.fi.bcm.business.permission.cache.MembPermCacheManager;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.spread.common.variant.Variant;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;
import kd.fi.bcm.spread.model.IDimMember;

public class DataPermService{
	
	private MembPermCacheManager permMng;
	private MemPermClassCacheManager permClass;
	
	
	public DataPermService() {
		super();
	}
	public DataPermService(long modelId) {
		super();
		initService(modelId);
	}
	
	public final void initService(long modelId) {
		// Builds the managers only while both are null, so a second call with another model id
		// keeps the first model's managers; getMemPermControlTypeAllowNull is what switches
		// models.
		if(permMng == null && permClass == null) {
			permMng = new MembPermCacheManager(modelId);
			permClass = new MemPermClassCacheManager(modelId);
		}
	}
	
	/**
	 * Returns one map per masked cell holding row, column and the encrypted placeholder value, and
	 * flags that cell's user object with p=1; a user with root permission on the template's model
	 * gets an empty list and no cell is visited.
	 */
	public List<Map<String, Object>> getNoPermData(SpreadManager spreadModel, TemplateModel tempModel) {
		List<Map<String, Object>> encryptCells = new ArrayList<>();
		// 有最高权限，则不加密
		if (MemberPermHelper.ifUserHasRootPermByModel(Long.parseLong(RequestContext.get().getUserId()),
				String.valueOf(tempModel.getModelId()))) {
			return encryptCells;
		}

		//1:所有的维度进行权限的交集判定  2:根据每一个维度的顺序判定是否有权限，排除掉没权限的列
		
		PermTypePack pack = new PermTypePack();
		pack.permType = PermEnum.READWRITE;
		//所有维度循环叠加
		cycleComparedPermType(spreadModel.getFilter().getViewPointDomain().getAllMembers(),pack);
		cycleComparedPermType(spreadModel.getFilter().getPageDomain().getAllMembers(),pack);
		
		// Only cells in the multidimensional data domain are checked; the folded viewpoint and
		// page result applies to all of them, and each cell's own members are folded on top of it.
		spreadModel.getBook().getSheet(0).iteratorCells(c -> {
			if(c.isMdDataDomain()) {
				//没权限则登记需要加密的单元格
				boolean isEncryptedCell = false;
				//全局维度无权限，则代表没有权限
				if(PermEnum.NOPERM == pack.permType) {
					isEncryptedCell = true;
				}else {
					PermTypePack newPack = pack.copyPack();//防止指针更改同一个地址，复制一份
					// Without the copy, one cell's members would narrow the shared pack and carry
					// over into every later cell.
					cycleComparedPermType(c.getMemberFromUserObject(),newPack);
					
					if(PermEnum.NOPERM == newPack.permType) {
						isEncryptedCell = true;
					}else if(PermEnum.READONLY == newPack.permType) {
						isEncryptedCell = false;
					}
				}
				if(isEncryptedCell) {
					c.getUserObject().setUserObject("p", 1);
					Map<String, Object> valMap = new HashMap<>();
					valMap.put(SpreadProperties.UpdataValueMethod.R.k(), c.getRow());
					valMap.put(SpreadProperties.UpdataValueMethod.C.k(), c.getCol());
					valMap.put(SpreadProperties.UpdataValueMethod.V.k(), Variant.encryptVariant.toString());
					encryptCells.add(valMap);
				}
			}
		});
		return encryptCells;
	}
	
	/**
	 * Mutates remainPack in place, and once it reaches NOPERM the remaining members are skipped.
	 * Example: when a member's control type is null and its class type is set, only the class type
	 * is compared with the running value.
	 */
	protected void cycleComparedPermType(List<IDimMember> membs,PermTypePack remainPack) {
		membs.iterator().forEachRemaining(m ->{
			if(PermEnum.NOPERM != remainPack.permType){//没权限不需要再判定
				//逐维度判定
				PermEnum memPerm = permMng.getMemPermControlTypeAllowNull(m.getDimension().getNumber(),m.getNumber());
				if(PermEnum.NOPERM == memPerm) {
					remainPack.permType = PermEnum.NOPERM;//不需要判定了没权限了
				}else {
					PermEnum classPerm = permClass.getMemPermClassType(m.getDimension().getNumber(), m.getNumber());

					if(memPerm == null && classPerm == null) {
						//两者都等于null的话取成员的默认权限
						remainPack.permType = comparedPerm(remainPack.permType,permMng.getMemDefaultPermType(m.getDimension().getNumber(),m.getNumber()));
					}else if(classPerm == null) {
						remainPack.permType = comparedPerm(remainPack.permType,memPerm);
					}else if(memPerm == null) {
						remainPack.permType = comparedPerm(remainPack.permType,classPerm);
					}else {
						remainPack.permType = comparedPerm(remainPack.permType,comparedPerm(memPerm,classPerm));
					}
				}
			}
		});
	}
	
	/**
	 * 返回两者中取值更大的权限类型
	 */
	private PermEnum comparedPerm(PermEnum srcPermType,PermEnum targPermType) {
		// On a tie it returns targPermType; for example, values 1 and 3 yield the argument with
		// value 3, on whichever side it is passed.
		return srcPermType.getValue() - targPermType.getValue() > 0 ? srcPermType : targPermType;
	}
	/**
	 * Shared by every filterNoPermData call on this instance and holds one combined type per
	 * member key.
	 */
	private Map<String,PermEnum> cache = new HashMap<>(16); 
	/**
	 * Each member starts at READWRITE and is folded with its cached result; members whose final
	 * type is NOPERM are dropped, and an empty input set gives an empty result.
	 */
	public Set<String> filterNoPermData(String dimNum,Set<String> membs,Long modelid) {
		Set<String> hasPermMembs = new HashSet<>(16);
		for(String m : membs) {
			PermTypePack remainPack = new PermTypePack();
			remainPack.permType = PermEnum.READWRITE;
			
			// A result cached under "member|dim|model" is reused for that key for as long as this
			// instance lives.
			remainPack.permType = comparedPerm(cache.computeIfAbsent(m + "|" + dimNum + "|" + modelid, key ->{
				// Called before getMemPermClassType, so that a model switch rebuilds both managers
				// before the class lookup runs.
				PermEnum memPerm = getMemPermControlTypeAllowNull(dimNum, m, modelid);
				PermEnum tempPerm = null;
				if(PermEnum.NOPERM == memPerm) {
					tempPerm = PermEnum.NOPERM;//不需要判定了没权限了
				}else {
					PermEnum classPerm = getMemPermClassType(dimNum, m);
					
					if(memPerm == null && classPerm == null) {
						//两者都等于null的话取成员的默认权限
						tempPerm = comparedPerm(remainPack.permType,getMemDefaultPermType(dimNum, m));
					}else if(classPerm == null) {
						tempPerm = comparedPerm(remainPack.permType,memPerm);
					}else if(memPerm == null) {
						tempPerm = comparedPerm(remainPack.permType,classPerm);
					}else {
						tempPerm = comparedPerm(remainPack.permType,comparedPerm(memPerm,classPerm));
					}
				}
				return tempPerm;
			}),remainPack.permType);
			
			
			if(remainPack.permType != PermEnum.NOPERM ) {
				hasPermMembs.add(m);
			}
		}
		return hasPermMembs;
	}
	
	public PermEnum getMemPermClassType(String dimNum,String mNum) {
		return permClass.getMemPermClassType(dimNum, mNum);
	}
	
	/**
	 * Compares the manager's model id with the boxed modelid through equals, so only a different
	 * model triggers the rebuild; the rebuilt managers then serve every later lookup, including
	 * those made by getNoPermData.
	 */
	public PermEnum getMemPermControlTypeAllowNull(String dimNum,String mNum, long modelid) {
		// permMng and permClass are rebuilt when modelid differs from permMng's model.
		if(!permMng.getModelId().equals(modelid)) {//model不一致则需要重置model
			permMng = new MembPermCacheManager(modelid);
			permClass = new MemPermClassCacheManager(modelid);
		}
		return permMng.getMemPermControlTypeAllowNull(dimNum, mNum);
	}
	public PermEnum getMemDefaultPermType(String dimNum,String mNum) {
		return permMng.getMemDefaultPermType(dimNum, mNum);
	}
}
