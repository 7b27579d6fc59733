/*
 * Rewrites the parameters of V formulas for investment calculation. handle sends only formulas
 * named V (any case) to handle_VFormula. That method splits each parameter into dimension and
 * member and resolves the entity against holding companies under the context's merge node, falling
 * back to the share-node search. It replaces DC/EC currency codes with the entity's or its
 * parent's currency and rebuilds the parameter list. When the target currency differs from the
 * entity's own and exists, a conversion is run once per org and currency pair, tracked in
 * convertOrg for the life of this handler. Holding companies are loaded once per thread per merge
 * node through ThreadCache.
 */
package kd.fi.bcm.business.invest.sheet.formula;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fs.util.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.convert.convertor.CheckingDataHandler;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.model.IFormulaHandle;
import kd.fi.bcm.business.formula.model.VFormula;
import kd.fi.bcm.business.formula.param.ParamItem;
import kd.fi.bcm.business.serviceHelper.ConvertServiceHelper;
import kd.fi.bcm.business.serviceHelper.MergeControlHelper;
import kd.fi.bcm.business.util.EntityVersioningUtil;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * 投资默认的公式处理器
 * 		1.将本位币转换为货币参数
 * 		2.触发多维结构中的公式的中级货币调整(当公式中有转换逻辑的将进行转换)
 */
public class InvestDefaultFormulaValueHandle implements IFormulaHandle {
	/**
	 * Supplies the cube, model, year, period, scenario and merge org used by every lookup and by
	 * the conversion call.
	 */
	private final ICalContext _ctx;
	/**
	 * Keys have the form "org(src->target)", for example "A(X->Y)". The add in addConvertKey
	 * returns false for a key already seen, so the same conversion is not repeated.
	 */
	private final Set<String> convertOrg = new HashSet<>(16);


	public InvestDefaultFormulaValueHandle(ICalContext _ctx) {
		this._ctx = _ctx;
	}

	@Override
	public void handle(IFormula f) {
		if ("V".equalsIgnoreCase(f.getName())) {
			handle_VFormula(f);
		}
	}

	private void handle_VFormula(IFormula f) {
		// A LinkedHashMap keeps the original parameter order for the rebuilt list. If a dimension
		// appears twice, the later member wins.
		Map<String, String> paramMap = new LinkedHashMap<>(f.getParamList().size());
		// The predicate always returns false, so nothing is removed; removeIf only serves as a
		// loop that fills paramMap with dimension to member.
		f.getParamList().removeIf(p -> {
			String[] spiltStr = VFormula.splitDimAndMemb(p.toString());
			paramMap.put(spiltStr[0], spiltStr[1]);
			return false;
		});
		String cvtCurrency = paramMap.get(DimTypesEnum.CURRENCY.getShortNumber());
		String orgNum = paramMap.get(DimTypesEnum.ENTITY.getShortNumber());
		String processNum = paramMap.get(DimTypesEnum.PROCESS.getShortNumber());
		// The entity number is mapped to an id through the holding-company map, so only members
		// below the merge node that are not cut off by a cancelled merge are found here. On
		// NotFoundTreeNode the share-node search is used.
		IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(_ctx.getCubeNumber(), queryHoldingCompany().get(orgNum));
		if (orgNode == IDNumberTreeNode.NotFoundTreeNode) {
			orgNode = searchOrgNodeFromAllCsl(_ctx, orgNum);
		}
		// If the node is still not found, or its parent is the top "Entity" member, only the
		// entity parameter is replaced by the node number. The currency stays unchanged and no
		// conversion runs.
		if (orgNode == IDNumberTreeNode.NotFoundTreeNode || orgNode.getParent().getNumber().equals("Entity")) { // 过滤调Chinese_S等成员
			paramMap.put(DimTypesEnum.ENTITY.getShortNumber(), orgNode.getNumber());
		} else {
			// For a related process member the entity becomes parent and child joined by "_", e.g.
			// parent A and node B give "A_B".
			if (OrgRelaProcessMembPool.isRelaProcess(processNum)) {// 判断一下是不是相联合的法人
				orgNum = orgNode.getParent().getNumber() + "_" + orgNode.getNumber();
			}
			// 重新组织公司货币与外币
			if ("DC".equals(cvtCurrency)) {
				// DC maps to the parent's currency under process RAdj and otherwise to the node's
				// currency. EC always maps to the node's currency, and any other code is kept as
				// given.
				cvtCurrency = "RAdj".equals(processNum) ? orgNode.getParent().getCurrency() : orgNode.getCurrency();
			} else if ("EC".equals(cvtCurrency)) {
				cvtCurrency = orgNode.getCurrency();
			}
			// 如果有需要转换的货币分录
			paramMap.put(DimTypesEnum.ENTITY.getShortNumber(), orgNum);
			paramMap.put(DimTypesEnum.CURRENCY.getShortNumber(), cvtCurrency);
			// The node id is paired with orgNum, which may be the "parent_child" form built above.
			// The source is the node's own currency, and the target is the resolved cvtCurrency.
			if (addConvertKey(orgNum, orgNode.getCurrency(), cvtCurrency)) {
				ConvertServiceHelper.convert4InvElim(Pair.onePair(_ctx.getModelId(), _ctx.getCubeNumber()),
						Pair.onePair(orgNode.getId(), orgNum),
						Pair.onePair(_ctx.getYearId(), _ctx.getYear()),
						Pair.onePair(_ctx.getPeriodId(), _ctx.getPeriod()),
						Pair.onePair(_ctx.getScenarioId(), _ctx.getScenario()),
						Pair.onePair(MemberReader.findCurrencyMemberByNum(_ctx.getCubeNumber(), orgNode.getCurrency()).getId(), orgNode.getCurrency()),
						Pair.onePair(MemberReader.findCurrencyMemberByNum(_ctx.getCubeNumber(), cvtCurrency).getId(), cvtCurrency),
						true);
			}
		}
		// The formula object is changed in place: its list is refilled with "dim.member" items
		// from paramMap.
		f.getParamList().clear();
		paramMap.forEach((num, paramValue) -> f.getParamList().add(new ParamItem(num + "." + paramValue)));
	}

	/**
	 * 在所有合并下查询<br> 部分合并范围较小的法人，在层级结构中找到其对应法人的上级公司，但实际上不在这个合并的树结构下面 获取对应的本位币以及汇率体系，需要在各个合并下面去查找其<br> 上级<br>
	 * |—————上A
	 * <br> |————————下A <br> <br> 它们同层级Share关系(互为share)
	 */
	private IDNumberTreeNode searchOrgNodeFromAllCsl(ICalContext ctx, String orgNum) {
		// Chooses between the base member and its share nodes the one whose long number has the
		// deepest common prefix with the merge node, counted in '!'-separated segments. For
		// example, prefixes "R!A" (2) and "R!A!B" (3) pick the second. On a tie the earlier
		// candidate is kept, and the base member comes first.
		IDNumberTreeNode mergeNode = MemberReader.findEntityMemberById(_ctx.getCubeNumber(), ctx.getOrgId());
		IDNumberTreeNode baseOrgNode = MemberReader.findEntityMemberByNum(_ctx.getCubeNumber(), orgNum);
		IDNumberTreeNode resultOrgNode = baseOrgNode;
		String sameParentLongNum = CheckingDataHandler.getTheSameParentLongNum(baseOrgNode.getLongNumber(), mergeNode.getLongNumber());
		String[] sameParentNodeStrs = sameParentLongNum.split(String.valueOf('!'));
		int maxLevel = sameParentNodeStrs.length;
		for (IDNumberTreeNode shareNode : baseOrgNode.getShareNodes()) {
			sameParentLongNum = CheckingDataHandler.getTheSameParentLongNum(shareNode.getLongNumber(), mergeNode.getLongNumber());
			sameParentNodeStrs = sameParentLongNum.split(String.valueOf('!'));
			if (sameParentNodeStrs.length > maxLevel) {
				resultOrgNode = shareNode;
				maxLevel = sameParentNodeStrs.length;
			}
		}
		return resultOrgNode;
	}

	private boolean addConvertKey(String orgNum, String srcCurrency, String cvtCurrency) {
		// A conversion is needed only when the target is non-empty, differs from the source and
		// exists as a member of the Currency dimension.
		if (!StringUtils.isEmpty(cvtCurrency) &&
				!cvtCurrency.equals(srcCurrency) &&
				MemberReader.isExistMember(_ctx.getCubeNumber(), "Currency", cvtCurrency)) {
			return convertOrg.add(String.format("%s(%s->%s)", orgNum, srcCurrency, cvtCurrency));
		}
		return false;
	}

	/**
	 * @return 当前合并节点下所有组织的编码与ID（排除路径上存在取消合并关系的组织）
	 */
	private Map<String, Long> queryHoldingCompany() {
		// The cache key uses only the merge node id, so a thread reuses the first map it built for
		// that node.
		IDNumberTreeNode node = MemberReader.findEntityMemberById(_ctx.getCubeNumber(), _ctx.getOrgId());
		return (Map) ThreadCache.get("queryHoldingCompany_" + node.getId(), () -> {
			QFBuilder qf = new QFBuilder();
			qf.add("model", "=", _ctx.getModelId());
			if (_ctx.getProperty("cslscheme") != null) {
				qf.add("cslscheme", "=", _ctx.getProperty("cslscheme"));
			}
			// Matching longnumber + "!%" selects strict descendants of the merge node and excludes
			// the node itself.
			qf.add("longnumber", "like", node.getLongNumber() + "!%");
			List<DynamicObject> coll = new ArrayList<>(BusinessDataServiceHelper.loadFromCache("bcm_entitymembertree", "longnumber,id,number,parent.number", qf.toArray()).values());
			EntityVersioningUtil.filterVersionOrgTree(coll, _ctx.getModelId(), _ctx.getYearId(), _ctx.getPeriodId());
			Map<String, Collection<Pair<String,String>>> noMergeMap =
					MergeControlHelper.getCancelMergeDataByModel(_ctx.getModelId(), _ctx.getScenarioId(),
							_ctx.getYearId(), _ctx.getPeriodId()).asMap();
			Map<String, Long> map = new HashMap<>(coll.size());
			for (DynamicObject dyna : coll) {
				// An org is dropped when any parent-child step on its path is a cancelled merge.
				// If two rows share a number, the later id overwrites the earlier one.
				if (checkNoMergeFromPath(noMergeMap, dyna.getString("longnumber"))) continue;
				map.put(dyna.getString("number"), dyna.getLong("id"));
			}
			return map;
		});
	}

	private boolean checkNoMergeFromPath(Map<String, Collection<Pair<String,String>>> noMergeMap, String longnumber) {
		// Checks the pairs (path[i], path[i+1]) starting from i = 1, so for "R!A!B!C" it tests A→B
		// and B→C but not R→A. A step is cancelled when the child's entry holds a pair whose p2
		// equals the parent number.
		String[] path = longnumber.split("!");
		for (int i = 1; i < path.length - 1; i++) {
			String num = path[i+1], pNum = path[i];
			if (noMergeMap.containsKey(num)
			&& noMergeMap.get(num).parallelStream().anyMatch(p -> p.p2.equals(pNum))) return true;
		}
		return false;
	}
}
