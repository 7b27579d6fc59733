/*
 * Decides whether a cell is locked under currency-conversion (PC) rules. The decision uses the
 * organisation's isautoconvert rate setting, its own and parent currencies, and the cell's change
 * type, process, audit trail and currency. When every dimension involved is fixed, the result is
 * computed once during preparation, and a locked result also calls stopPreData. Otherwise each
 * cell resolves its own member ids and queries the rate setting again. getLockStatus holds the
 * rules, with separate branches for auto-converting and non-converting organisations.
 */
package kd.fi.bcm.business.bizstatus.access;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.util.StringUtils;
import kd.fi.bcm.business.bizstatus.model.BizStatusContext;
import kd.fi.bcm.business.convert.query.ExchangeQueryService;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;

import org.apache.commons.math3.util.Pair;

public class ConversionPCControlBizAccess extends AbstractBizStatusAccess {
	
	/**
	 * Set only on the fixed-dimension path; from then on, every cell returns the single
	 * precomputed isLock without reading its own combination.
	 */
	private Boolean isCache =false;

	private Boolean isLock =false;

	public ConversionPCControlBizAccess( BizStatusContext ctx) {
		super(ctx);
	}

	@Override
	protected void doPrePareData() {
		// Fast path used only when all eight dimensions are fixed. The answer is computed once here
		// and then reused for every cell.
		if(getFixDimension().containsKey(DimTypesEnum.ENTITY.getNumber()) && getFixDimension().containsKey(DimTypesEnum.SCENARIO.getNumber()) &&
				getFixDimension().containsKey(DimTypesEnum.YEAR.getNumber()) && getFixDimension().containsKey(DimTypesEnum.PERIOD.getNumber()) &&
				getFixDimension().containsKey(DimTypesEnum.CURRENCY.getNumber()) && getFixDimension().containsKey(DimTypesEnum.CHANGETYPE.getNumber()) &&
				getFixDimension().containsKey(DimTypesEnum.PROCESS.getNumber()) && getFixDimension().containsKey(DimTypesEnum.AUDITTRIAL.getNumber())){
			Long orgId  =  getMemberId(DimTypesEnum.ENTITY.getNumber());
			Long _scenario =  getMemberId(DimTypesEnum.SCENARIO.getNumber());
			Long _year =  getMemberId(DimTypesEnum.YEAR.getNumber());
			Long _period =  getMemberId(DimTypesEnum.PERIOD.getNumber());
			String currencyNum =  getFixDimension().get(DimTypesEnum.CURRENCY.getNumber());

			Map<String, String>comb =  getFixDimension();
			isCache =true;
			// The flag comes from the org-rate query for entity, scenario, year and period, read
			// as the "isautoconvert" entry.
			boolean isAutoConvert = (boolean) ExchangeQueryService.queryOrgRate( getModelId(), orgId,
					_scenario,  _year,_period).get("isautoconvert");

			isLock =getLockStatus(isAutoConvert,orgId,_year,_period,currencyNum,comb);

			if(isLock)
				stopPreData();
		}
	}

	@Override
	protected boolean doCheckSingle(Map<String, String> comb) {

		if(isCache) {
			return isLock;
		}

		// Ids are resolved from the cell's own member numbers through the cached two-argument
		// getMemberId.
		long orgId  =  getMemberId(DimTypesEnum.ENTITY.getNumber(),comb.get(DimTypesEnum.ENTITY.getNumber()));
		long _scenario =  getMemberId(DimTypesEnum.SCENARIO.getNumber(),comb.get(DimTypesEnum.SCENARIO.getNumber()));
		long _year =  getMemberId(DimTypesEnum.YEAR.getNumber(),comb.get(DimTypesEnum.YEAR.getNumber()));
		long _period =  getMemberId(DimTypesEnum.PERIOD.getNumber(),comb.get(DimTypesEnum.PERIOD.getNumber()));
		String currencyNum =  comb.get(DimTypesEnum.CURRENCY.getNumber());
		boolean isAutoConvert = ((boolean)ExchangeQueryService.queryOrgRate( getModelId(), orgId,
				_scenario,  _year,_period).get("isautoconvert"));
		return getLockStatus(isAutoConvert,orgId,_year,_period,currencyNum,comb);
	}

	private Boolean getLockStatus(Boolean isAutoConvert, Long orgId,Long _year,Long _period,String currencyNum,Map<String, String> comb) {
		// 汇率录入 PC控制

		if(isAutoConvert){
			// With auto-conversion on, an empty currency number never locks.
			if(StringUtils.isEmpty(currencyNum)) {
				return false;
			}
			//组织本位币与上级本位币
			Pair<String, String> queryResult = getCurrencyNumberDynaByOrgId(orgId, _year, _period);
			String parentC = queryResult.getSecond();
			String selfC = queryResult.getFirst();
			String changeType = null;
			String process =null;
			String currency =null;
			String audittrial ="";
			if(comb!=null) {
				changeType = comb.get(DimTypesEnum.CHANGETYPE.getNumber());
				process = comb.get(DimTypesEnum.PROCESS.getNumber());
				currency = comb.get(DimTypesEnum.CURRENCY.getNumber());
				audittrial =comb.get(DimTypesEnum.AUDITTRIAL.getNumber());
			}

			// If any of the four dimensions is missing from the combination, the cell is unlocked.
			if(process==null||currency==null||changeType==null||audittrial==null) {
				return false;
			}
			// Input in the organisation's own currency is locked when checkEcLock holds.
			if(selfC.equals(currency) && checkEcLock(process, audittrial)){//本位币录入
				return true;
			}
			Set<String> atCWPNums = this._ctx.getEffCombChecker().getAtCWPNums();
			List<String> processList = Arrays.asList("EIRpt", "IRpt");
			// Change type BBOY01 stays open for EIRpt or IRpt with EntityInput, and for ERAdj with
			// an audit trail in the checker's CWP set.
			if("BBOY01".equals(changeType)&&((processList.contains(process)&&"EntityInput".equals(audittrial))||(atCWPNums.contains(audittrial)&&"ERAdj".equals(process)))
					){
			return false;
			}
			Set<String> specialCTNumbers = this._ctx.getEffCombChecker().getSpecialCTNumbers();
			// Entered when the currency is "PC", or when it equals a parent currency that differs
			// from the organisation's own currency. Example: own currency CNY, parent currency
			// USD, cell currency USD, with an ordinary change type and a process other than RAdj,
			// falls through to true.
			if("PC".equals(currencyNum)|| (parentC.equals(currencyNum)&& !parentC.equals(selfC))) {
				if(atCWPNums.contains(audittrial)&&"RAdj".equals(process)){
					return false;
				}

				boolean isBfly = "BFLY".equals(changeType);
				// Only special change types and BFLY reach the exemptions below; every other
				// change type in this branch locks unless the RAdj exemption above applied.
				if(specialCTNumbers.contains(changeType) || isBfly
						){
					if(atCWPNums.contains(audittrial)&&"ERAdj".equals(process)){
						return false;
					}
					//译币异动录入不锁
					if(isBfly&&processList.contains(process)&&"EntityInput".equals(audittrial)) {
						return false;
					}
					// Within this branch, this exemption can hold only when the currency is "PC"
					// and not the parent currency.
					if((processList.contains(process)&&"EntityInput".equals(audittrial)&&!(parentC.equals(currencyNum))) ) {
						return  false;//货币不是母币
					}
				}
				return true;
			}else if( specialCTNumbers.contains(changeType)&&processList.contains(process)&&"EntityInput".equals(audittrial)
					&&(currency.equals(parentC) && !(currency.equals(selfC)))){
				return  true;
			}

		}else {
			// Without auto-conversion, the currency is first translated for the cell's entity and
			// process, and the cell locks only when the result equals the entity's currency and
			// checkEcLock holds.
			if(comb!=null) {
				String process = comb.get(DimTypesEnum.PROCESS.getNumber());
				String currency = comb.get(DimTypesEnum.CURRENCY.getNumber());
				String atNumber = comb.get(DimTypesEnum.AUDITTRIAL.getNumber());

				IDNumberTreeNode  orgNode = MemberReader.findEntityMemberByNum(this._ctx.getQueryCommandInfo().getModelNumber(), comb.get(DimTypesEnum.ENTITY.getNumber()));
				//判断本币即可
				kd.fi.bcm.common.Pair<String, String> pair = TransMemberUtil.transOrgAndCurbyOrgId(getModelId(), orgNode.getId(), process, currency, 0L, 0L);
				currency =  pair.p2;
				if(currency.equals(orgNode.getCurrency())  &&
						checkEcLock(process, atNumber)
				){
					return true;
				}
			}
		}
		return false;

	}

	private boolean checkEcLock(String process, String atNumber) {
		// True for IRpt with EntityInput, or for RAdj with an audit trail in the checker's CWP
		// set.
		return ("IRpt".equals(process) && "EntityInput".equals(atNumber)) || ("RAdj".equals(process) && this._ctx.getEffCombChecker().getAtCWPNums().contains(atNumber));
	}

	@Override
	public int getStatusCode() {
		return BizStatusAccessFactory.StatusCodeEnum.PCControl.getCode();
	}

	private Pair<String,String> getCurrencyNumberDynaByOrgId(long orgId,Long _year,Long _period) {
		IDNumberTreeNode org = MemberReader.findEntityMemberById(_ctx.getQueryCommandInfo().getModelNumber(), orgId);
		// Reads the currency of the organisation and of its direct parent, in that order.
		return new Pair<>(org.getCurrency(),org.getParent().getCurrency());
	}
}
