/*
 * Wraps the platform code-rule service; each method fetches ICodeRuleService from ServiceFactory
 * on every call. Most methods build a fresh, empty object of the entity for the rule to read. When
 * a property name is given, it is set to the current system time before numbering.
 * getCodeRuleNumberWithDim loads an existing row instead, so its number depends on that row's
 * stored fields. The other methods fetch a number or a batch of numbers, read the rule info, or
 * return single or batched numbers to the rule.
 */
package kd.fi.bcm.formplugin.util;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.fi.bcm.spread.model.DimMember;

public class CodeRuleUtil {

	/**
	 * 根据编码规则生成编码
	 * 
	 * @param entityNumber 实体数据
	 * @param property     属性字段，根据规则按时间等生成，若为null不传递
	 * @return 编号
	 */
	public static String getCodeRuleNumber(String entityNumber, String property) {
		ICodeRuleService service = (ICodeRuleService) ServiceFactory.getService("ICodeRuleService");// 初始化服务
		DynamicObject dy = BusinessDataServiceHelper.newDynamicObject(entityNumber);
		if (property != null) {
			// Only this one field gets the current time; the rest of the object is left as newly
			// created.
			dy.set(property, TimeServiceHelper.getCurrentSystemTime());
		}
		return service.getNumber(entityNumber, dy, null);// 反号
	}

	/**
	 * 根据编码规则生成编码
	 * 
	 * @param entityNumber 实体数据  默认id为添加的id
	 * @param property     属性字段，根据规则按时间等生成，若为null不传递
	 * @return 编号
	 */
	public static String getCodeRuleNumberWithDim(String entityNumber, String property, DimMember addtomember) {
		ICodeRuleService service = (ICodeRuleService) ServiceFactory.getService("ICodeRuleService");// 初始化服务
		// Loads the stored row whose id is addtomember.getId(), so that value must parse as a
		// long.
		DynamicObject dy = BusinessDataServiceHelper.loadSingle(Long.valueOf(addtomember.getId()), entityNumber);
		if (property != null) {
			dy.set(property, TimeServiceHelper.getCurrentSystemTime());
		}
		return service.getNumber(entityNumber, dy, null);// 反号
	}

	/**
	 * 根据编码规则批量生成编码
	 * 
	 * @param entityNumber 实体数据
	 * @param member       成员对象
	 * @param num          生成数量
	 * @return 编号
	 */
	public static String[] getDimensionNumber(String entityNumber, DynamicObject member, int num) {
		ICodeRuleService service = (ICodeRuleService) ServiceFactory.getService("ICodeRuleService");// 初始化服务
		// Requests num numbers in one call, all based on the same member object.
		return service.getBatchNumber(entityNumber, member, null, num);// 反号
	}

	/**
	 * 根据单据编码规则和实体获取单据的规则对象
	 * 
	 * @param entityNumber 实体标识
	 * @return 编码规则对象
	 */
	public static CodeRuleInfo getCodeRuleInfo(String entityNumber) {
		ICodeRuleService service = (ICodeRuleService) ServiceFactory.getService("ICodeRuleService");// 初始化服务
		DynamicObject dy = BusinessDataServiceHelper.newDynamicObject(entityNumber);
		return service.getCodeRule(entityNumber, dy, null);// 反号
	}

	/**
	 * 根据编码规则生成编码
	 * 
	 * @param entityNumber 实体数据
	 * @param property     属性字段，根据规则按时间等生成，若为null不传递
	 * @return 编号
	 */
	public static String readCodeRuleNumber(String entityNumber, String property) {
		ICodeRuleService service = (ICodeRuleService) ServiceFactory.getService("ICodeRuleService");// 初始化服务
		DynamicObject dy = BusinessDataServiceHelper.newDynamicObject(entityNumber);
		if (property != null) {
			dy.set(property, TimeServiceHelper.getCurrentSystemTime());
		}
		return service.readNumber(entityNumber, dy, null);// 抄号
	}

	/**
	 * 根据编码规则回收编码.
	 * 
	 * @param entityNumber  实体标识
	 * @param recycleNumber 回收编码
	 * @return true成功，false失败
	 */
	public static boolean recycleCodeRuleNumber(String entityNumber, String recycleNumber) {
		ICodeRuleService service = (ICodeRuleService) ServiceFactory.getService("ICodeRuleService");// 初始化服务
		DynamicObject dy = BusinessDataServiceHelper.newDynamicObject(entityNumber);
		// The rule info is resolved from one fresh object, and the number is recycled against a
		// second fresh object of the same entity.
		CodeRuleInfo codeRuleInfo = getCodeRuleInfo(entityNumber);
		return service.recycleNumber(codeRuleInfo, dy, recycleNumber);
	}

	public static void batchRecycleCodeRuleNumber(String entityNumber, String[] recycleNumber) {
		ICodeRuleService service = (ICodeRuleService) ServiceFactory.getService("ICodeRuleService");// 初始化服务
		// One blank object is built per number, so both arrays passed on have the same length; an
		// empty input passes two empty arrays.
		DynamicObject[] dys = new DynamicObject[recycleNumber.length];
		for (int i = 0; i < recycleNumber.length; i++) {
			dys[i] = BusinessDataServiceHelper.newDynamicObject(entityNumber);
		}

		service.recycleBatchNumber(entityNumber, dys, null, recycleNumber);
	}

}
