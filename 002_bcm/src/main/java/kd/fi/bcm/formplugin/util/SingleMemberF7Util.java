/*
 * Builds single-member F7 selection controls for dimension members and checks chosen members
 * against the current user's member permissions. The create methods load a dimension record, pick
 * a control subclass through getBdEdit from the SingleF7TypeEnum value, and fill in key, model,
 * dimension, member entity and display property. They then attach a query filter built from the
 * model, a leaf condition and, except in the Dm variant, a permission condition. The
 * cacheSingleMemberF7ByModelId methods reach into the view's "cacheControls" map by reflection and
 * register the built controls under their F7 keys. Permission results go into the page cache under
 * "modelPrem" and "<f7Key>Prem", which isSureReturn reads back (or fills on a miss) to accept or
 * reject a selected member.
 */
package kd.fi.bcm.formplugin.util;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntryType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.ReflectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.disclosure.enums.DmDimMemberEntityEnum;
import kd.fi.bcm.business.exchangeRate.ExchageRateServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.util.BCMTreeUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.adjust.report.BasedataEditSingleMemberF74NoLeaf;
import kd.fi.bcm.formplugin.adjust.report.BasedataEditSingleMemberF74Root;
import kd.fi.bcm.formplugin.adjust.report.BasedataEditSingleMemberF7Custom;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.database.LTreeRListEdit;
import kd.fi.bcm.formplugin.disclosure.report.BasedataEditSingleMemberF7Dm;
import kd.fi.bcm.formplugin.exchangeRate.BasedataEditSingleMemberF7Ext;
import kd.fi.bcm.formplugin.invest.sheet.BaseDataEditSingleMemberF7ExtDim;

public class SingleMemberF7Util {

	/**
	 * Callback that the cache methods adapt into a BeforeF7SelectListener by method reference, so
	 * one handler serves every control they register.
	 */
	public interface ISingleMemberF7Handle {

		void beforeSingleMemberF7Select(BeforeF7SelectEvent beforeF7SelectEvent);
	}

	/**
	 * Registers one control per key, all bound to the same dimId, through the seven-argument
	 * overload, so each is a COMMON-type control with isOnlyReturnId false. A key already in the
	 * map has its control replaced. If the view's class hierarchy has no "cacheControls" field,
	 * nothing is registered and no error is raised.
	 */
	public static void cacheSingleMemberF7ByModelId(IFormView view, IDataModel dataModel, long modelId, long dimId, List<String> f7Keys,
			ISingleMemberF7Handle handle) {
		Field field = getClassField(view.getClass(), "cacheControls");
		if ( field != null ){
			ReflectionUtils.makeAccessible(field);
			try {
				// The field value is cast unchecked to a key-to-control map; access failures are
				// rethrown as RuntimeException.
				Map<String, Control> ctrls = (Map<String, Control>) field.get(view);
				//自定义监听器
				BeforeF7SelectListener beforeF7SelectListener = handle::beforeSingleMemberF7Select;
				for(String f7Key:f7Keys){
					ctrls.put(f7Key, createBasedataEditSingleMemberF7(view, dataModel, modelId, dimId, f7Key, beforeF7SelectListener,false));
				}
			} catch (IllegalArgumentException | IllegalAccessException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * dimIds and f7Keys are paired by index, e.g. dimIds [10, 20] with keys ["entity", "account"]
	 * binds "entity" to dimension 10 and "account" to dimension 20. f7Keys must be at least as
	 * long as dimIds; extra keys are ignored.
	 */
	public static void cacheSingleMemberF7ByModelId(IFormView view, IDataModel dataModel, long modelId, List<Long> dimIds,
			List<String> f7Keys, ISingleMemberF7Handle handle) {
		Field field = getClassField(view.getClass(), "cacheControls");
		if ( field != null ){
			ReflectionUtils.makeAccessible(field);
			try {
				Map<String, Control> ctrls = (Map<String, Control>) field.get(view);
				//自定义监听器
				BeforeF7SelectListener beforeF7SelectListener = handle::beforeSingleMemberF7Select;
				for(int i = 0 ; i < dimIds.size() ; i ++){
					ctrls.put(f7Keys.get(i), createBasedataEditSingleMemberF7(view, dataModel, modelId, dimIds.get(i), f7Keys.get(i), beforeF7SelectListener, false));
				}
			} catch (IllegalArgumentException | IllegalAccessException e) {
				throw new RuntimeException(e);
			}
		}
	}
	/**
	 * Searches the class's own declared fields by exact name, then recurses into the superclass
	 * until Object, returning null if no match. The nearest class wins, so a subclass field hides
	 * a same-named superclass field.
	 */
	public static Field getClassField(Class<?> clazz, String fieldName) {
		Field field = null;
		Field[] fields = clazz.getDeclaredFields();
		for (Field f : fields) {
			if (fieldName.equals(f.getName())) {
				field = f;
				break;
			}
		}
		if ( field == null && clazz != Object.class){
			field = getClassField(clazz.getSuperclass(),fieldName);
		}
		return field;
	}

	/**
	 * Unlike the create methods, this loads no dimension and sets no query filter; the control
	 * type is chosen from the dimension number alone.
	 */
	public static BasedataEditSingleMemberF7 getBasedataEditSingleMemberF7(IFormView view, IDataModel iDataModel,
			Long modelId, String dimNumber, String f7Key,
			BeforeF7SelectListener beforeF7SelectListener, boolean isOnlyReturnId, SingleF7TypeEnum type) {

		BasedataEditSingleMemberF7 bdEdit;
		// Intercompany always gets LTreeRListEdit. Any other dimension gets the type-based control
		// when its number is one DimTypesEnum includes, or when BCMTreeUtils.getMaxCount(0L) is
		// zero or less; otherwise it also falls to LTreeRListEdit.
		if (!DimTypesEnum.INTERCOMPANY.getNumber().equalsIgnoreCase(dimNumber)
				&& (DimTypesEnum.include(dimNumber) || BCMTreeUtils.getMaxCount(0l) <= 0)) {
			bdEdit = getBdEdit(type);
		} else {
			bdEdit = new LTreeRListEdit();
		}

		bdEdit.setKey(f7Key);
		bdEdit.setFieldKey(f7Key);
		bdEdit.setF7Name(f7Key);
		bdEdit.setView(view);
		bdEdit.setModel(iDataModel);
		bdEdit.setOnlyReturnId(isOnlyReturnId);
		bdEdit.setDisplayProp("name");
		bdEdit.setDimNumber(dimNumber);
		bdEdit.setType(type);

		// The entry key is set only when the bound property's parent is an EntryType, i.e. the
		// field lives in an entry grid rather than the header.
		if (bdEdit.getProperty() != null) {
			IDataEntityType parentProperty = bdEdit.getProperty().getParent();
			if (parentProperty instanceof EntryType) {
				bdEdit.setEntryKey(parentProperty.getName());
			}
		}
		// A null modelId leaves the control's model id unset.
		if (modelId != null) {
			bdEdit.setModelId(modelId);
		}
		if (beforeF7SelectListener != null) {
			bdEdit.addBeforeF7SelectListener(beforeF7SelectListener);
		}
		return bdEdit;
	}

	/**
	 * Returns null when the model is in the user's limited model list, meaning model-level
	 * permission applies and no member filter is added. Otherwise it restricts "id" to the members
	 * the user may read or write in this dimension.
	 */
	public static QFilter getPermissonFilter(String entityName, long dimensionId, Object modelid) {

		// 模型级权限 ，默认使用选的模型id
		if (MemberPermHelper.getLimitedModelListByUser().contains(modelid)) {
			return null;
		}

		Set<Long> readAndWritePermissionIds = MemberPermHelper.getReadAndWritePermissionIds(entityName, dimensionId,
				modelid);
		return new QFilter("id", "in", readAndWritePermissionIds);
	}

	/**
	 * Same rule as getPermissonFilter, but only members with write permission pass.
	 */
	public static QFilter getPermissonWriteFilter(String entityName, long dimensionId, Object modelid) {

		// 模型级权限 ，默认使用选的模型id
		if (MemberPermHelper.getLimitedModelListByUser().contains(modelid)) {
			return null;
		}

		Set<Long> writePermissionIds = MemberPermHelper.getWritePermissionIds(entityName, dimensionId, modelid);
		return new QFilter("id", "in", writePermissionIds);
	}

	/**
	 * Stores the flag as the string "true" or "false" under "modelPrem"; isSureReturn compares
	 * against "true", so anything else in the cache counts as no model-level permission.
	 */
	public static Boolean cacheModelPrem(IPageCache iPageCache, Long modelId,ApplicationTypeEnum application) {
		Boolean isModelPerm = Boolean.FALSE;
		if (MemberPermHelper.getLimitedModelListByUser(application).contains(modelId)) {
			isModelPerm = Boolean.TRUE;
		}
		iPageCache.put("modelPrem", String.valueOf(isModelPerm));
		return isModelPerm;
	}

	/**
	 * The map (member id to permission value) is serialized to bytes and cached under the key plus
	 * "Prem", e.g. f7Key "entity" gives "entityPrem".
	 */
	public static Map<Long, Integer> getAndCacheDimPrem(IPageCache iPageCache, String f7Key, String entityName, long dimensionId,
			Object modelId) {
		Map<Long, Integer> permissionMap = MemberPermHelper.getMemberPermission(entityName, dimensionId, modelId);
		iPageCache.put(f7Key+"Prem", ObjectSerialUtil.toByteSerialized(permissionMap));
		return permissionMap;
	}


	/**
	 * Loads every dimension of the model whose number is in the standardized key list and caches
	 * each one's member permissions. The cache key is the dimension number lowercased with
	 * Locale.ENGLISH, e.g. "Entity" becomes "entityPrem", so it matches lowercase F7 keys whatever
	 * the default locale.
	 */
	public static void cacheDimPrem(IPageCache iPageCache,Object modelId,List<String> numbers) {
		
		QFilter modelFilter = new QFilter("model", QCP.equals, LongUtil.toLong(modelId));
		QFilter numberFilter = new QFilter("number", QCP.in, UserSelectUtil.getStandardDimKeys(numbers));
		//首先查询出所有维度根据维度，获取对应的权限情况
		DynamicObject[] dims = BusinessDataServiceHelper.load("bcm_dimension", "id,number,name,dseq,membermodel", new QFilter[]{modelFilter,numberFilter});
		for(DynamicObject dim : dims) {
			getAndCacheDimPrem(iPageCache, dim.getString("number").toLowerCase(Locale.ENGLISH), dim.getString("membermodel"), dim.getLong("id"), modelId);
		}
		
		
	}

	/**
	 * Returns true without checks when model-level permission is cached as "true" or nothing was
	 * selected. Otherwise it looks up the selected member id in the permission map: no entry or
	 * NOPERM gives false, a non-leaf member gives false when isOnlyLeaf is set, anything else
	 * gives true. The model id comes from the selected member itself.
	 */
	public static Boolean isSureReturn(IPageCache iPageCache, String f7Key, DynamicObject newValue, Boolean isOnlyLeaf) {
		if (!"true".equals(iPageCache.get("modelPrem")) && newValue != null) {
			Long modelId = newValue.getDynamicObject("model").getLong("id");
			Map<Long, Integer> permissionMap;
			String prem = iPageCache.get(f7Key+"Prem");
			// On a cache miss the map is rebuilt from the member's own dimension and cached, so
			// later calls with the same f7Key skip the query.
			if (StringUtils.isEmpty(prem)) {
				Long dimensionId = newValue.getLong("dimension.id");
				// A missing or zero dimension id cannot be resolved to a member entity, so the
				// selection is rejected with an error instead of a permission answer.
				if (dimensionId == null || dimensionId == 0) {
					throw new KDBizException(ResManager.loadKDString("F7未返回维度id。", "SingleMemberF7Util_0", "fi-bcm-formplugin", new Object[0]));
				}
				DynamicObject dimension = QueryServiceHelper.queryOne("bcm_dimension", "id,membermodel",
						new QFilter[] { new QFilter("id", QCP.equals, dimensionId) });
				permissionMap = getAndCacheDimPrem(iPageCache,f7Key, dimension.getString("membermodel"), dimensionId,
						modelId);
			} else {
				permissionMap = (Map<Long, Integer>) ObjectSerialUtil.deSerializedBytes(prem);
			}
			Integer permission = permissionMap.get(newValue.getLong("id"));
			if (permission == null) {
				return false;
			}
			if (PermEnum.NOPERM.getValue() != permission) {
				if (isOnlyLeaf && !newValue.getBoolean("isleaf")) {
					return false;
				}
				return true;
			}
			return false;
		}
		return true;
	}

	/**
	 * 创建单选成员f7控件
	 */
	public static BasedataEditSingleMemberF7 createBaseDataEditSingleMemberF7(IFormView view, IDataModel iDataModel,
                                                                                         Long modelId, Long dimId, String f7Key,
                                                                                         BeforeF7SelectListener beforeF7SelectListener, boolean isOnlyReturnId, SingleF7TypeEnum type,
                                                                                         boolean isExtDimension) {
        //扩展维度
        String formDimension = isExtDimension?"bcm_dimension_ext":"bcm_dimension";
		// The dimension is read from the extended-dimension entity when isExtDimension is set; a
		// missing record aborts with its ids so the misconfigured key can be traced.
		DynamicObject dimObj = BusinessDataServiceHelper.loadSingle(formDimension, "id,number,name,dseq,membermodel", new QFilter[] { new QFilter("id", QCP.equals, dimId) });
		if (dimObj == null){
			throw new KDBizException("not found dimension:{dimId:"+dimId+";modelId:"+modelId+";f7Key:" + f7Key+ "}");
		}
        // Extended dimensions always use "bcm_structofextend" as member entity, ignoring the
        // record's membermodel.
        String memberModel = isExtDimension?"bcm_structofextend":dimObj.getString("membermodel");
		BasedataEditSingleMemberF7 bdEdit;
		// The "bcm_icmembertree" member entity always gets LTreeRListEdit, regardless of the
		// requested type.
		if ("bcm_icmembertree".equals(memberModel)) {
			bdEdit = new LTreeRListEdit();
		}else {
			bdEdit = getBdEdit(type);
		}
		bdEdit.setKey(f7Key);
		bdEdit.setFieldKey(f7Key);
		bdEdit.setModelId(modelId);
		bdEdit.setDimId(dimId);
		bdEdit.setF7Name(f7Key);
		// The dimension's dseq value is passed through as the F7 value.
		bdEdit.setF7Value(dimObj.getInt("dseq"));
		bdEdit.setEntity(memberModel);
		bdEdit.setView(view);
		bdEdit.setOnlyReturnId(isOnlyReturnId);
		bdEdit.setModel(iDataModel);
		bdEdit.setDisplayProp("name");

		
		QFilter modelFilter = new QFilter("model", QCP.equals, modelId);
		QFilter permissonFilter = SingleMemberF7Util.getPermissonFilter(memberModel, dimId, modelId);
		// The model filter is handed to the exchange-rate helper together with the member entity
		// before the leaf and permission conditions are added.
		ExchageRateServiceHelper.delExchangeRatePlanFilter(modelFilter, memberModel);
		
		// LEAF restricts to leaf members and NOLEAF to non-leaf members; every other type adds no
		// leaf condition.
		switch (type) {
		case LEAF:
			modelFilter.and(new QFilter("isleaf", QCP.equals, true));
			break;
		case NOLEAF:
			modelFilter.and(new QFilter("isleaf", QCP.equals, false));
			break;
		default:
			break;
		}

		// The permission condition from getPermissonFilter is joined last with and.
		bdEdit.setQFilter(modelFilter.and(permissonFilter));
		if (beforeF7SelectListener != null) {
			bdEdit.addBeforeF7SelectListener(beforeF7SelectListener);
		}
		return bdEdit;
	}

	/**
	 * Variant whose dimension record comes from a cached load and whose control is always chosen
	 * by type. No permission condition is added to its filter.
	 */
	public static BasedataEditSingleMemberF7 createBaseDataEditSingleMemberF7Dm(IFormView view, IDataModel iDataModel,
			Long modelId, Long dimId, String f7Key, BeforeF7SelectListener beforeF7SelectListener,
			boolean isOnlyReturnId, SingleF7TypeEnum type, boolean isExtDimension,int modelType) {
		// 扩展维度
		String formDimension = isExtDimension ? "bcm_dimension_ext" : "bcm_dimension";
		// modelType 2 switches to "epm_dimension" and overrides the extended-dimension choice.
		if(2 == modelType)
		{
			formDimension = "epm_dimension";
		}
		DynamicObject dimObj = BusinessDataServiceHelper.loadSingleFromCache(formDimension, "id,number,name,dseq,membermodel", new QFilter[] { new QFilter("id", QCP.equals, dimId) });
		if (dimObj == null) {
			throw new KDBizException("not found dimension:{dimId:" + dimId + ";modelId:" + modelId + ";f7Key:" + f7Key + "}");
		}
		// For non-extended dimensions the stored membermodel is mapped to another entity name
		// through DmDimMemberEntityEnum.
		String memberModel = isExtDimension ? "bcm_structofextend" : DmDimMemberEntityEnum.getNewEntityNum(dimObj.getString("membermodel"));
		BasedataEditSingleMemberF7 bdEdit;
		bdEdit = getBdEdit(type);
		bdEdit.setKey(f7Key);
		bdEdit.setFieldKey(f7Key);
		bdEdit.setModelId(modelId);
		bdEdit.setDimId(dimId);
		bdEdit.setF7Name(f7Key);
		bdEdit.setF7Value(dimObj.getInt("dseq"));
		bdEdit.setEntity(memberModel);
		bdEdit.setView(view);
		bdEdit.setOnlyReturnId(isOnlyReturnId);
		bdEdit.setModel(iDataModel);
		bdEdit.setDisplayProp("name");
		QFilter modelFilter = new QFilter("model", QCP.equals, modelId);
		ExchageRateServiceHelper.delExchangeRatePlanFilter(modelFilter, memberModel);
		switch (type) {
		case LEAF:
			modelFilter.and(new QFilter("isleaf", QCP.equals, true));
			break;
		case NOLEAF:
			modelFilter.and(new QFilter("isleaf", QCP.equals, false));
			break;
		default:
			break;
		}
		bdEdit.setQFilter(modelFilter);
		if (beforeF7SelectListener != null) {
			bdEdit.addBeforeF7SelectListener(beforeF7SelectListener);
		}
		return bdEdit;
	}

	public static BasedataEditSingleMemberF7 createBasedataEditSingleMemberF7(IFormView view, IDataModel iDataModel,
			Long modelId, Long dimId, String f7Key, BeforeF7SelectListener beforeF7SelectListener,
			boolean isOnlyReturnId, SingleF7TypeEnum type) {
		// Convenience overload for ordinary (non-extended) dimensions.
		return createBaseDataEditSingleMemberF7(view, iDataModel, modelId, dimId, f7Key, beforeF7SelectListener, isOnlyReturnId, type, false);
	}


    public static BasedataEditSingleMemberF7 createBasedataEditSingleMemberF7(IFormView view, IDataModel iDataModel,
                                                                              Long modelId, Long dimId, String f7Key,
                                                                              BeforeF7SelectListener beforeF7SelectListener, boolean isOnlyReturnId, SingleF7TypeEnum type,
                                                                              Map<String,Object> customParam) {
        BasedataEditSingleMemberF7 baseDataEditSingleMemberF7=createBaseDataEditSingleMemberF7(view,iDataModel,modelId,dimId,f7Key,beforeF7SelectListener,isOnlyReturnId,type,false);
        // Custom data is attached after the control and its filter are fully built.
        baseDataEditSingleMemberF7.setCustomData(customParam);
        return baseDataEditSingleMemberF7;
    }


    public static BasedataEditSingleMemberF7 createBasedataEditSingleMemberF7(IFormView view, IDataModel iDataModel,
			Long modelId, Long dimId, String f7Key, BeforeF7SelectListener beforeF7SelectListener,
			boolean isOnlyReturnId) {
		// Defaults to the COMMON type, which adds no leaf condition to the filter.
		return createBasedataEditSingleMemberF7(view, iDataModel, modelId, dimId, f7Key, beforeF7SelectListener, isOnlyReturnId, SingleF7TypeEnum.COMMON);
	}


	/**
	 * Maps each listed type to its control subclass; an enum constant not listed gets the common
	 * control. type must not be null, since switching on null throws NullPointerException.
	 */
	public static BasedataEditSingleMemberF7 getBdEdit(SingleF7TypeEnum type) {
		switch (type) {
		case COMMON:
			return new BasedataEditSingleMemberF7();
		case EXT_DIM:
			return new BaseDataEditSingleMemberF7ExtDim();
		case LEAF:
			return new BasedataEditSingleMemberF7Ext();
		case NOLEAF:
			return new BasedataEditSingleMemberF74NoLeaf();
		case ROOT:
			return new BasedataEditSingleMemberF74Root();
		case CUSTOM:
			return new BasedataEditSingleMemberF7Custom();
		case DM:
			return  new BasedataEditSingleMemberF7Dm();
		}
		//默认返回通用的单选成员F7
		return new BasedataEditSingleMemberF7();
	}
}
