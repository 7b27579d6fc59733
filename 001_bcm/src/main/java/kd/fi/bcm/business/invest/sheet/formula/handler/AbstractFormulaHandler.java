/*
 * Base class for handlers that rewrite one formula function for an investment relation line.
 * Subclasses implement dealFormula and getName. The shared helpers normalise parameters, parse
 * text, recurse through InvestFormulaParseHelper, and replace $-placeholders with the line's
 * holder, its investee, or a currency from the entity tree. Holder lookups are limited to
 * descendants of the merge org whose path has no cancelled merge link. Both that lookup and the
 * cancelled-merge data are cached in ThreadCache for reuse within one thread, and every resolved
 * placeholder marks the line as relative.
 */
package kd.fi.bcm.business.invest.sheet.formula.handler;

import java.util.Collection;
import java.util.Locale;
import java.util.Map;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.convert.convertor.CheckingDataHandler;
import kd.fi.bcm.business.invest.sheet.formula.InvCalcLine;
import kd.fi.bcm.business.invest.sheet.formula.InvestFormulaContext;
import kd.fi.bcm.business.invest.sheet.formula.InvestFormulaParseHelper;
import kd.fi.bcm.business.serviceHelper.MergeControlHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.spread.formula.ExcelFormulaPaserHelper;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.StringExpr;

public abstract class AbstractFormulaHandler {

	public static final String HOLDERORG = "$HOLDERORG"; //占位符,持有方公司--拥有合并根下关系权限的公司
	public static final String INVESTORG = "$INVESTORG";//占位符,被投资方公司--拥有合并根下关系权限的公司
	public static final String INVESTORGEC = "$INVESTORGEC";//占位符,被投资方公司--本位币
	public static final String INVESTORGPC = "$INVESTORGPC";//占位符,被投资方公司--报告币
	public static final String HOLDERORGEC = "$HOLDERORGEC";//占位符,持有方公司--本位币
	public static final String HOLDERORGPC = "$HOLDERORGPC";//占位符,持有方公司--报告币
	public static final String COMMONORGEC = "$COMMONORGEC";//占位符, 持有方公司-被投资方公司--本位币

	protected AbstractFormulaHandler() {
	}

	/**
	 * Rewrites the parsed function for the given line and returns the expression to use in its
	 * place.
	 */
	public abstract Expression dealFormula(InvestFormulaContext ctx, Expression expr, InvCalcLine line);


	/**
	 * Null gives ""; otherwise the text is trimmed and all double quotes are removed, so a quoted
	 * "$HOLDERORG" with spaces becomes $HOLDERORG.
	 */
	protected String handelParam(Object param) {
		return param == null ? "" : param.toString().trim().replace("\"", "");
	}

	/**
	 * A quoted empty literal counts as blank because quotes are stripped first.
	 */
	protected boolean isBlank(Object param) {
		String temp = handelParam(param);
		return StringUtils.isBlank(temp);
	}

	private String getErrorMsg() {
		return ResManager.loadKDString("公式%1$s解析失败，失败原因：%2$s", "AbstractFormulaHandler_0",
				"fi-bcm-formplugin");
	}

	private String getSpecialExpress2() {
		return ResManager.loadKDString("无法找到共同父级", "AbstractFormulaHandler_2",
				"fi-bcm-formplugin");
	}

	private String getSpecialExpress1() {
		return ResManager.loadKDString("投资公司为外部往来组织或者当前合并节点下找不到可用投资公司,请检查是否存在或者是否参与合并", "AbstractFormulaHandler_1",
				"fi-bcm-formplugin");
	}

	/**
	 * Parse errors are not thrown; they come back as a StringExpr carrying the localized message
	 * and the exception text.
	 */
	protected Expression parseFormula(String formula) {
		Expression expr_Temp = null;

		try {
			expr_Temp = ExcelFormulaPaserHelper.parse(formula);
		} catch (Exception e) {
			return new StringExpr(String.format(getErrorMsg(), formula, e.getMessage()));
		}
		return expr_Temp;
	}

	protected Expression walkExpress(InvestFormulaContext ctx, Expression expr, InvCalcLine line) {
		return InvestFormulaParseHelper.walkExpress(ctx, expr, line);

	}

	/**
	 * Matching ignores case (English locale), so $holderorg also matches. Null, and text that is
	 * not a placeholder, come back unchanged. Each placeholder sets hasRelativeCell because its
	 * result depends on the line's companies.
	 */
	protected String walkSpecialExpress(InvestFormulaContext ctx, String specialExpress, InvCalcLine line) {
		if (specialExpress != null) {
			switch (specialExpress.toUpperCase(Locale.ENGLISH)) {
				case HOLDERORG:
					specialExpress = line.getHolder();
					line.setHasRelativeCell(true);
					break;
				case INVESTORG:
					specialExpress = line.getInvest();
					line.setHasRelativeCell(true);
					break;
				case INVESTORGEC:
					IDNumberTreeNode investOrg = MemberReader.findEntityMemberByNum(ctx.getModelNum(), line.getInvest());
					specialExpress = investOrg.getCurrency();
					line.setHasRelativeCell(true);
					break;
				case INVESTORGPC:
					investOrg = MemberReader.findEntityMemberByNum(ctx.getModelNum(), line.getInvest());
					// The reporting currency is taken from the investee's parent node.
					specialExpress = investOrg.getParent().getCurrency();
					line.setHasRelativeCell(true);
					break;
				case HOLDERORGPC:
					// Holder currencies use only a holder found under the merge org. If none is
					// found, the value becomes the localized explanation text instead of a
					// currency.
					IDNumberTreeNode holderOrg = queryHolderNode(ctx, line.getHolder());
					if (holderOrg == null) {
						specialExpress = getSpecialExpress1();
					} else
						specialExpress = holderOrg.getParent().getCurrency();
					line.setHasRelativeCell(true);
					break;
				case HOLDERORGEC:
					holderOrg = queryHolderNode(ctx, line.getHolder());

					if (holderOrg == null) {
						specialExpress = getSpecialExpress1();
					} else
						specialExpress = holderOrg.getCurrency();
					line.setHasRelativeCell(true);
					break;
				// Finds the nearest common ancestor of the investee and the holder and returns
				// that ancestor's currency.
				case COMMONORGEC:
					holderOrg = queryHolderNode(ctx, line.getHolder());
					if (holderOrg == null) {
						specialExpress = getSpecialExpress1();
					} else {
						//被投资公司是持有公司的上级节点
						investOrg = MemberReader.findEntityMemberById(ctx.getModelNum(), line.getInvestId());
						String theSameParentLongNum = CheckingDataHandler.getTheSameParentLongNum(investOrg.getLongNumber(), holderOrg.getLongNumber());
						// A shared prefix of only Entity means no common parent below the root, so
						// the investee is looked up again under the merge org and the comparison
						// is repeated.
						if ("Entity".equals(theSameParentLongNum)) {
							//持有公司是被投资公司的上级节点
							investOrg = queryHolderNode(ctx, line.getInvest());
							if (investOrg != null)
								theSameParentLongNum = CheckingDataHandler.getTheSameParentLongNum(investOrg.getLongNumber(), holderOrg.getLongNumber());
						}
						if ("Entity".equals(theSameParentLongNum)) {
							specialExpress = getSpecialExpress2();
						} else {
							// The ancestor's number is the last segment of its long number; for
							// example, Entity!G!B gives B.
							IDNumberTreeNode node = MemberReader.findEntityMemberByNum(ctx.getModelNum(), theSameParentLongNum.substring(theSameParentLongNum.lastIndexOf("!") + 1));
							specialExpress = node.getCurrency();
						}
					}
					line.setHasRelativeCell(true);
					break;
			}
		}
		return specialExpress;
	}

	// 查询持有方公司--拥有合并根下关系权限的公司
	protected IDNumberTreeNode queryHolderNode(InvestFormulaContext ctx, String number) {
		// Cached per merge org and number for the current thread. The trailing ! keeps matches
		// strictly below the merge org, so Entity!A does not match Entity!AB. Members with a
		// cancelled merge on their path are excluded, and callers treat null as not found.
		return (IDNumberTreeNode) ThreadCache.get("queryHolderNode_" + ctx.getMergeOrgId() + "_" + number, () -> {
			return MemberReader.findMemberByPredicate(ctx.getModelNum(), PresetConstant.ENTITY_DIM,
					p -> p.getNumber().equals(number)
							&& p.getLongNumber().startsWith(ctx.queryMergeOrg().getLongNumber() + "!")
							&& !checkNoMergeFromPath(ctx, p.getLongNumber()));//查询有没有拥有合并根下关系权限的被投及其在合并根下的路径是否不取消合并
		});
	}

	/**
	 * Returns true when any parent-child link in the path below the first level appears in the
	 * map: the child is a key with a pair whose p2 is the parent. For example, Entity!G!A!B checks
	 * A under G and B under A, but not G under Entity. The map is built once per thread under a
	 * single cache key.
	 */
	protected boolean checkNoMergeFromPath(InvestFormulaContext ctx, String longnumber) {
		Map<String, Collection<Pair<String, String>>> noMergeMap = (Map<String, Collection<Pair<String, String>>>) ThreadCache.get("noMergeMap", () -> {
			return MergeControlHelper.getCancelMergeDataByModel(ctx.getModelId(), ctx.getScenarioId(), ctx.getFyId(), ctx.getPeriodId()).asMap();
		});
		String[] path = longnumber.split("!");
		for (int i = 1; i < path.length - 1; i++) {
			String num = path[i + 1];
			String pNum = path[i];
			if (noMergeMap.containsKey(num) && noMergeMap.get(num).parallelStream().anyMatch(p -> p.p2.equals(pNum))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Name identifying the function this handler processes.
	 */
	public abstract String getName();
}
