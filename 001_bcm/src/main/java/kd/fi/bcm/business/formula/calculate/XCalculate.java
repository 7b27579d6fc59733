/*
 * Runs scripted X formulas against the current cube. For each formula, the serialized
 * CommonFormulaModel in parameter 0 supplies an extendsFormula script. Context members are
 * gathered into a map from dimension number to a Pair of member id and number, and they fill the
 * script's placeholders. The rewritten script is serialized back into parameter 0 and then
 * executed through OlapServiceHelper. A failure is logged and stored on the formula instead of
 * being thrown.
 */
package kd.fi.bcm.business.formula.calculate;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckServiceHelper;
import kd.fi.bcm.business.formula.model.XFormula;
import kd.fi.bcm.business.script.CommonFormulaModel;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.ParamConstant;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;

/*
 * X计算
 */
public class XCalculate extends AbstractCalculate<XFormula>{

	@Override
	protected void execCalculate(List<XFormula> formulas) {
		formulas.forEach(f ->{
			Map<String, Object> params = putDefaultParams();
			CommonFormulaModel xdmFormulaBuilder = (CommonFormulaModel) ObjectSerialUtil.deSerializedBytes(f.getParamList().get(0).toString());
			String script = (String)xdmFormulaBuilder.getCondition("extendsFormula");
			// An optional second parameter gives a process number that overrides the context
			// process.
			if(f.getParamList().size() > 1) {
				String processNumber = Objects.toString(f.getParamList().get(1));
				params.put(DimTypesEnum.PROCESS.getNumber(),
						Pair.onePair(MemberReader.findMemberByNumber(_ctx.getCubeNumber(), DimTypesEnum.PROCESS.getNumber(), processNumber).getId(), processNumber));
			}
			// When the context gives no currency but a process Pair is known, the currency is
			// derived from the process number.
			if(params.get(DimTypesEnum.CURRENCY.getNumber()) == null
					&& params.get(DimTypesEnum.PROCESS.getNumber()) != null && params.get(DimTypesEnum.PROCESS.getNumber()) instanceof Pair) {
				String currency = ChkCheckServiceHelper.getCurrency(_ctx,(String) ((Pair) params.get(DimTypesEnum.PROCESS.getNumber())).p2,null);
				params.put(DimTypesEnum.CURRENCY.getNumber(),
						Pair.onePair(MemberReader.findCurrencyMemberByNum(_ctx.getCubeNumber(), currency).getId(), currency));
			}
			//替换脚本中的默认上下文
			script = replaceScript(script,params);
			xdmFormulaBuilder.addCondition("extendsFormula", script);
			// The formula now carries the concrete members instead of placeholders.
			f.getParamList().get(0).fixParam(ObjectSerialUtil.toByteSerialized(xdmFormulaBuilder));
			try {
				Object result = OlapServiceHelper.excuteScriptNew(_ctx.getCubeNumber(), script, params);
				f.fillBack(result);
			}catch(Exception e) {
				log.error(String.format("excuteScript error![%s]",script),e);
				f.setException(e);
			}
		});

	}

	/**
	 * Builds a placeholder such as Entity['E01']; with a null dimNumber the concatenation gives
	 * Entity['null'], the form replaceScript searches for.
	 */
	private String formatDim(String dim,String dimNumber) {
        return String.format("%s[%s]", dim, "'"+dimNumber+"'");
	}

	/**
	 * Entity always comes from the context org and org id. Other dimensions read a context
	 * property named by the lowercased number, and an absent value leaves a null entry that
	 * replaceScript skips.
	 */
	private Map<String, Object> putDefaultParams(){
		Map<String, Object> params = new HashMap<>(16);
		for(DimTypesEnum contextDimension : ParamConstant.CONTEXT_DIMENSIONS_ENUM) {
			String number = contextDimension.getNumber();
			if(contextDimension == DimTypesEnum.ENTITY) {//公司
				String contextValue = _ctx.getOrg();;
				params.put(contextDimension.getNumber(),
						Pair.onePair(_ctx.getOrgId(), contextValue));
				continue;
			}
			String contextValue = (String)_ctx.getProperty(number.toLowerCase(Locale.ENGLISH));
			if(contextValue == null) {
				params.put(contextDimension.getNumber(),null);
				continue;
			}
			params.put(contextDimension.getNumber(),
					Pair.onePair(MemberReader.findMemberByNumber(_ctx.getCubeNumber(), contextDimension.getNumber(), contextValue).getId(), contextValue));
		}
		return params;
	}

	/**
	 * Replaces each dim['null'] placeholder with the member number from params. For an org-related
	 * process, the entity placeholder takes the entity's virtual entity instead; an error there is
	 * logged and leaves that placeholder unchanged.
	 */
	private String replaceScript(String script,Map<String, Object> params) {
		Object process = params.get(DimTypesEnum.PROCESS.getNumber());
		boolean isRelaProcess = false;
		if(process instanceof Pair){
            isRelaProcess = OrgRelaProcessMembPool.isRelaProcess((String) ((Pair) process).p2);
        }
		for(Map.Entry<String, Object> contextDimension : params.entrySet()) {
			String number = contextDimension.getKey();
			Object contextValue = contextDimension.getValue();
			if(!(contextValue instanceof Pair)) continue;
			Pair<Long,String> value = (Pair<Long,String>) contextValue;
			//公司维度,考虑流程关联公司的情况
			if(DimTypesEnum.ENTITY.getNumber().equals(number) && isRelaProcess){
                String parentAndSelfOrg = null;
                try {
                    parentAndSelfOrg = MemberReader.findEntityMemberById(_ctx.getCubeNumber(), value.p1).getVirtualEntity();
                    script = script.replace(formatDim(number, null), formatDim(number, parentAndSelfOrg));
                    continue;
                } catch (Exception e) {
                   log.error(e);
                   continue;
                }
            }
			script = script.replace(formatDim(number, null),formatDim(number,value.p2));
		}
		// Runs after the loop, so an audit trial value taken from the context wins, and ATTotal
		// only fills a placeholder still left.
		script = script.replace(formatDim(DimTypesEnum.AUDITTRIAL.getNumber(), null), formatDim(DimTypesEnum.AUDITTRIAL.getNumber(), "ATTotal"));
		return script;
	}

	@Override
	protected void initFormula() {

	}

}
