/*
 * Builds, for one model, the list of equity-relation types, each with a description and an in-use
 * flag, from that model's bcm_invrelationset rows. getInvRelaTypeConfig runs the query and merges
 * the rows with the enum defaults, and getInvrelatype reduces its result to type code mapped to
 * localized description. Instances are plain holders whose desc and inUse are overwritten during
 * the merge.
 */
package kd.fi.bcm.formplugin.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.enums.invest.InvRelaTypeEnum;

/**
 * 股权关系类型
 */
public class InvRelaTypeConfigUtil {

	private String type;

	private String desc;

	private Boolean inUse;

	/**
	 * Keys follow getInvRelaTypeConfig, and each description is passed through LocaleString to get
	 * the value for the current locale. A model with no settings rows yields an empty map.
	 */
	public static Map<String, String> getInvrelatype(Long modelId) {
		Map<String, InvRelaTypeConfigUtil> invRelaTypeConfig = getInvRelaTypeConfig(modelId);
		Map<String, String> invrelatypeMap = new HashMap<>(invRelaTypeConfig.size());
		invRelaTypeConfig.forEach((k, v) ->
				invrelatypeMap.put(k, new LocaleString(v.getDesc()).getLocaleValue())
		);
		return invrelatypeMap;
	}

	/**
	 * 获取模型下的股权关系类型设置（key：类型编码，value：类型配置）
	 */
	public static Map<String, InvRelaTypeConfigUtil> getInvRelaTypeConfig(Long modelId) {
		Map<String, InvRelaTypeConfigUtil> map = new HashMap<>(16);
		DynamicObjectCollection config = QueryServiceHelper.query(
				"bcm_invrelationset",
				"directeown,indireownsum,indireownmul,inshareeown,intrashareeown,invrelationdefine.defineeown,invrelationdefine.name,invrelationdefine.isselected",
				new QFilter("model", "=", modelId).toArray(),
				"invrelationdefine.defineeown");

		// With no rows the method returns an empty map, not a default entry for every enum type.
		if (config != null && !config.isEmpty()) {
			Map<String, String> typeFieldMap = new HashMap<>(5);
			typeFieldMap.put(InvRelaTypeEnum.INDirectRelaType.getType(), "indireownsum");
			typeFieldMap.put(InvRelaTypeEnum.DirectRelaType.getType(), "directeown");
			typeFieldMap.put(InvRelaTypeEnum.MultiRelaType.getType(), "indireownmul");
			typeFieldMap.put(InvRelaTypeEnum.MinRelaType.getType(), "intrashareeown");
			typeFieldMap.put(InvRelaTypeEnum.SameLevelRelaType.getType(), "inshareeown");

			Map<String, String> defineOwnTypeMap = new HashMap<>(3);
			defineOwnTypeMap.put("defineeown1", InvRelaTypeEnum.CustomRelaType1.getType());
			defineOwnTypeMap.put("defineeown2", InvRelaTypeEnum.CustomRelaType2.getType());
			defineOwnTypeMap.put("defineeown3", InvRelaTypeEnum.CustomRelaType3.getType());

			// Every enum type gets an entry. Built-in flags come from the first row's column named
			// in typeFieldMap. Any type without a column there, including the three custom types,
			// starts as not in use with the enum's description.
			for (InvRelaTypeEnum typeEnum : InvRelaTypeEnum.values()) {
				String type = typeEnum.getType();
				String field = typeFieldMap.get(type);
				boolean inUse = field != null ? config.get(0).getBoolean(field) : Boolean.FALSE.booleanValue();
				map.put(type, new InvRelaTypeConfigUtil(type, typeEnum.getDesc(), inUse));
			}
			// In this second pass, each row's custom definition overrides its custom type's flag
			// and description with the row's own name. Rows whose defineeown is not defineeown1 to
			// defineeown3 map to no type and are skipped at the null check.
			for (DynamicObject dy : config) {
				boolean inUse = dy.getBoolean("invrelationdefine.isselected");
				String defineOwn = dy.getString("invrelationdefine.defineeown");
				String name = dy.getString("invrelationdefine.name");
				String type = defineOwnTypeMap.get(defineOwn);
				InvRelaTypeConfigUtil relaConfig = map.get(type);
				if (relaConfig == null) {
					continue;
				}
				relaConfig.setInUse(inUse);
				relaConfig.setDesc(new LocaleString(name).getLocaleValue());
			}
		}
		return map;
	}


	public String getType() {
		return type;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public Boolean getInUse() {
		return inUse;
	}

	public void setInUse(Boolean inUse) {
		this.inUse = inUse;
	}

	public InvRelaTypeConfigUtil(String type, String desc, Boolean inUse) {
		this.type = type;
		this.desc = desc;
		this.inUse = inUse;
	}

}
