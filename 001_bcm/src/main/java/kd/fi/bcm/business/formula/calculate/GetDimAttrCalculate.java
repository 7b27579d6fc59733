/*
 * Evaluates GetDimAttr formulas. It reads the dimension short number and attribute keyword from
 * the first two parameters, and takes the member from the formula's dimension-to-member map.
 * EC_Code and EC_Name go to entity lookups, AccType, AccDirect and AccExRate to account fields,
 * and any other keyword is treated as the number of a user-defined property. When getColRowDim is
 * set, each route instead takes the dimension and member from that map's "dimNum" and "dimMemNum"
 * entries. That happens only if the first parameter contains one of the map's values. The result
 * is stored with setValue; when nothing matches, the formula's value is left unset.
 */
package kd.fi.bcm.business.formula.calculate;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.formula.model.Formula;
import kd.fi.bcm.business.formula.model.GetDimAttrFormula;
import kd.fi.bcm.business.formula.param.ParamItem;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.AccountTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.DrCRDirectEnum;
import kd.fi.bcm.common.enums.ExchangeEnum;
import kd.fi.bcm.spread.formula.expr.StringExpr;

/**
 * GetDimAttr(Con_Curr,'EC_Name','') 返回币种名称
 *
 */
public class GetDimAttrCalculate extends AbstractCalculate<GetDimAttrFormula> {
	
	/**
	 * Maps a formula keyword to the account field read in getAccountAttr; for example, "AccDirect"
	 * reads drcrdirect.
	 */
	private final static Map<String, String> ACCOUNTATTR = 
	        Collections.unmodifiableMap(new HashMap<String, String>() {
				{
					put("AccType", "accounttype");
					put("AccDirect", "drcrdirect");
					put("AccExRate", "exchange");
				}
			});

	/**
	 * The ten property slots a member can carry, loaded together so getDefinedProperty can scan
	 * them.
	 */
	private final static String SELECT_FIELDS = "dpropertyid1,dpropertyid2,dpropertyid3,dpropertyid4,dpropertyid5,dpropertyid6,dpropertyid7,dpropertyid8,dpropertyid9,dpropertyid10";

	private final static List<String> ENTITYATTR = Arrays.asList("EC_Code", "EC_Name");

	@Override
	protected void execCalculate(List<GetDimAttrFormula> formulas) {
		// Formulas name dimensions by short number; this map turns them into full numbers for
		// member and entity lookups.
		Map<String, String> dimensionShortNumber2NumberMap = MemberReader
				.getDimensionShortNumber2NumberMap(_ctx.getCubeNumber());
		
		if (formulas.isEmpty()) {
			return;
		}
		
		formulas.forEach(f -> {
			// 维度编码
			String dim = getParam(f, 0);
			// 成员编码
			String memberStr = f.getDim2MemMap().get(dimensionShortNumber2NumberMap.get(dim));
			// 获取维度动态属性的关键字
			String attrParam = getParam(f, 1);
			
			// This check is case-sensitive, so "ec_name" falls through to the defined-property
			// route even though getEntityAttr compares ignoring case.
			if(ENTITYATTR.contains(attrParam)) {
				getEntityAttrCal(dimensionShortNumber2NumberMap, f, dim, memberStr, attrParam);
			}else if(ACCOUNTATTR.containsKey(attrParam)) {
				getAccountAttrCal(f, dim, memberStr, attrParam);
			}else {
				getDefinedAttrCal(dimensionShortNumber2NumberMap, f, dim, memberStr, attrParam);
			}
		});

	}

	private void getEntityAttrCal(Map<String, String> dimensionShortNumber2NumberMap, GetDimAttrFormula f, String dim,
			String memberStr, String attrParam) {
		if (f.getColRowDim() != null) {
			getEntityAttrByCell(dimensionShortNumber2NumberMap, f, dim, attrParam);
		} else {
			getEntityAttr(dimensionShortNumber2NumberMap, f, dim, memberStr, attrParam);
		}
	}
	
	private void getAccountAttrCal(GetDimAttrFormula f, String dim, String memberStr, String attrParam) {
		if (f.getColRowDim() != null) {
			getAccountAttrByCell(f, dim, attrParam);
		} else {
			getAccountAttr(f, dim, memberStr, ACCOUNTATTR.get(attrParam));
		}
	}
	
	private void getDefinedAttrCal(Map<String, String> dimensionShortNumber2NumberMap, GetDimAttrFormula f, String dim,
			String memberStr, String attrParam) {
		if (f.getColRowDim() != null) {
			getDefinedPropertyBycell(dimensionShortNumber2NumberMap, f, dim, attrParam);
		} else {
			getDefinedProperty(dimensionShortNumber2NumberMap, f, dim, memberStr, attrParam);
		}
	}
	
	/**
	 * cellValue is the first parameter. The first row/column value it contains triggers a single
	 * lookup, and the loop then stops.
	 */
	private void getAccountAttrByCell(GetDimAttrFormula f, String cellValue, String attrParam) {
		for (String value : f.getColRowDim().values()) {
			if (cellValue.indexOf(value) != -1) {
				getAccountAttr(f, f.getColRowDim().get("dimNum"), f.getColRowDim().get("dimMemNum"), ACCOUNTATTR.get(attrParam));
				break;
			}
		}
	}

	/**
	 * Finds the entity member, then the currency member named by the entity's currency number, and
	 * returns that currency's name.
	 */
	private void getEcName(Map<String, String> dimensionShortNumber2NumberMap, GetDimAttrFormula f, String dim,
			String memberStr) {
		IDNumberTreeNode node = MemberReader.findMemberByNumber(_ctx.getCubeNumber(),
				dimensionShortNumber2NumberMap.get(dim), memberStr);
		IDNumberTreeNode currencyMemberByNum = MemberReader.findCurrencyMemberByNum(_ctx.getCubeNumber(),
				node.getCurrency());
		f.setValue(currencyMemberByNum.getName());
	}

	/**
	 * Only the entity dimension is handled; for any other dimension nothing is set.
	 */
	private void getEntityAttr(Map<String, String> dimensionShortNumber2NumberMap, GetDimAttrFormula f, String dim,
			String memberStr, String attrParam) {
		if (dim.equals(DimTypesEnum.ENTITY.getShortNumber())) {
			if ("EC_Code".equalsIgnoreCase(attrParam)) {
				getEcCode(dimensionShortNumber2NumberMap, f, dim, memberStr);
			} else if ("EC_Name".equalsIgnoreCase(attrParam)) {
				getEcName(dimensionShortNumber2NumberMap, f, dim, memberStr);
			} 
		}
	}

	private void getEntityAttrByCell(Map<String, String> dimensionShortNumber2NumberMap, GetDimAttrFormula f,
			String cellValue, String attrParam) {
		for (String value : f.getColRowDim().values()) {
			if (cellValue.indexOf(value) != -1) {
				getEntityAttr(dimensionShortNumber2NumberMap, f, f.getColRowDim().get("dimNum"),
						f.getColRowDim().get("dimMemNum"), attrParam);
				break;
			}
		}
	}

	/**
	 * Returns the entity member's currency number itself, not a name.
	 */
	private void getEcCode(Map<String, String> dimensionShortNumber2NumberMap, GetDimAttrFormula f, String dim,
			String memberStr) {
		IDNumberTreeNode node = MemberReader.findMemberByNumber(_ctx.getCubeNumber(),
				dimensionShortNumber2NumberMap.get(dim), memberStr);
		f.setValue(node.getCurrency());
	}
	
	/**
	 * Loads the property definition by number within this model and dimension, then loads the
	 * member with its ten slots. It returns the name of the slot value whose parent id equals the
	 * definition id. For example, if the definition id is 500 and slot 3's parent id is 500, the
	 * name in dpropertyid3 is set. If either record is missing, it returns without setting a
	 * value.
	 */
	private void getDefinedProperty(Map<String, String> dimensionShortNumber2NumberMap, GetDimAttrFormula f, String dim,
			String memberStr, String attrParam) {
		DynamicObject dproPropert = BusinessDataServiceHelper.loadSingleFromCache("bcm_definedpropertyvalue", "id",
				new QFilter[] { new QFilter("number", "=", attrParam).and("model.number", "=", _ctx.getCubeNumber())
						.and("dimension.number", "=", dimensionShortNumber2NumberMap.get(dim)) });
		if (dproPropert == null) {
			return;
		}
		DynamicObject attrDy = BusinessDataServiceHelper.loadSingleFromCache(
				MemberReader.getEntityNumberByDim(_ctx.getCubeNumber(), dimensionShortNumber2NumberMap.get(dim)),
				SELECT_FIELDS, new QFilter[] { new QFilter("number", "=", memberStr).and("model.number", "=", _ctx.getCubeNumber())
						.and("dimension.number", "=", dimensionShortNumber2NumberMap.get(dim)) });
		if (attrDy == null) {
			return;
		}
		// Slots are checked from 1 to 10, and the first match wins.
		for (int i = 1; i <= 10; i++) {
			if (dproPropert.getLong("id") == attrDy.getLong("dpropertyid" + i + ".parentid.id")) {
				f.setValue(attrDy.getString("dpropertyid" + i + ".name"));
				break;
			}
		}

	}
	
	/**
	 * Same containment test as the other cell variants; dim is the first parameter here.
	 */
	private void getDefinedPropertyBycell(Map<String, String> dimensionShortNumber2NumberMap, GetDimAttrFormula f, String dim,
			String attrParam) {
		for (String value : f.getColRowDim().values()) {
			if (dim.indexOf(value) != -1) {
				getDefinedProperty(dimensionShortNumber2NumberMap, f, f.getColRowDim().get("dimNum"),
						f.getColRowDim().get("dimMemNum"), attrParam);
				break;
			}
		}
	
	}
	
	/**
	 * attr is a field name from ACCOUNTATTR. The stored code is turned into its display name
	 * through the matching enum. Any other attr, or an account not found, leaves the value unset.
	 */
	private void getAccountAttr(GetDimAttrFormula f, String dim, String memberStr, String attr) {
		// Only the account dimension is handled. The account is looked up by member number within this model.
		if(dim.equals(DimTypesEnum.ACCOUNT.getShortNumber())) {
			DynamicObject account = BusinessDataServiceHelper.loadSingleFromCache("bcm_accountmembertree",
							"drcrdirect, accounttype, exchange",
					new QFilter[] { new QFilter("number", "=", memberStr).and("model.number", "=", _ctx.getCubeNumber())});
			if(account != null) {
				if(attr.equalsIgnoreCase("accounttype")) {
					f.setValue(AccountTypeEnum.getEnum(account.getString(attr)).getName());
				}else if(attr.equalsIgnoreCase("drcrdirect")) {
					f.setValue(DrCRDirectEnum.getDrCRDirectEnum(account.getString(attr)).getName());
				}else if(attr.equalsIgnoreCase("exchange")) {
					f.setValue(ExchangeEnum.getExchangeEnumByIndex(account.getString(attr)).getName());
				}
			}
			
		}
	}

	@Override
	protected void initFormula() {
	}

	/**
	 * A string literal parameter gives its inner value; any other parameter gives its text form.
	 */
	private String getParam(Formula f, int index) {
		ParamItem modelParam = f.getParamList().get(index);
		String paramStr = " ";
		if (modelParam.getParam() instanceof StringExpr)
			paramStr = ((StringExpr) modelParam.getParam()).getValue();
		else
			paramStr = modelParam.getParam().toString();
		return paramStr;
	}

}
