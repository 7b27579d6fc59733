/*
 * Static helpers behind an adjustment-entry spreadsheet. Its columns are keyed by signs such as
 * debit, credit, summoney and rate, each optionally suffixed with "_" and a currency number.
 * Unsuffixed cvtbefore columns hold the amounts before conversion. The visibility methods show or
 * hide these columns by input mode and conversion. checkInputValueValid vets a typed amount.
 * dealCellUpdateValue routes an edit to updateSummoneyByDebit, updateDebitBySummoney or
 * updateByRate, which rewrite linked Sheet cells and queue each change as a client update map. A
 * per-row changeDataMap holds the latest field values, and updateByRate4DiffVal collects
 * exchange-rate differences into nested maps.
 */
package kd.fi.bcm.formplugin.adjust.report;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.adjust.model.AdjustModel;
import kd.fi.bcm.business.convert.query.RateModel;
import kd.fi.bcm.business.scale.CurrencyScaleHandler;
import kd.fi.bcm.business.template.model.DimAndMemberPareEntry;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.util.InvestUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.cslscheme.RptAdjustEntryCopyHelper;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.util.AdjustModelUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.Dimension;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;

public class AdjustOffsetHelper{
	
	public static final String IS_USE_CODE_RULE = "isUseCodeRule";
	
	public static final String IS_ADD_VIEW = "isAddView";
	
	public static final String IS_MODIFIABLE = "isModifiable";
	
	public static final String SHOW_NUMBER = "showNumber";
	
	public static final String IS_AUTO_CREATE_NUMBER = "isAutoCreateNumber";

	/**
	 * Fixed-size list from Arrays.asList: set works, but add or remove throws
	 * UnsupportedOperationException. Membership checks through List.contains are exact,
	 * case-sensitive string matches.
	 */
	public static final List<String> submitProcessList = Arrays.asList(
			"ADJ",
			"ARPT",
			"CADJ",
			"PRPT",
			"EJE",
			"CC",
			"CCADJ",
			"CCTotal");
	
	/**
	 * Upper bound on BigDecimal.precision(), the count of significant digits, checked in
	 * checkInputValueValid. For example, 12345.678 has precision 8 and scale 3, so it passes both
	 * this limit and MONEY_SCALE.
	 */
	public static final Integer MONEY_PRECISION = 38;
	
	/**
	 * Upper bound on BigDecimal.scale(), the digits after the decimal point. A value typed with 21
	 * decimals is rejected even when its precision is well under 38.
	 */
	public static final Integer MONEY_SCALE = 20;
	
	/**
	 * 根据输入方式设置列的显隐
	 * @param inputMode		输入方式包含：双边、单边
	 * @param indexmap		key为列标识，如debit、credit，value则为其对应的选区
	 * @param spreadKey		金蝶控件key
	 * @param view			前端页面proxy
	 * @param isConvert		是否有汇率转换
	 */
	public static void setColumnVisble(String inputMode, Map<String, Integer> indexmap, String spreadKey, IClientViewProxy view,
			boolean isConvert) {
			// Any inputMode other than "debit" (case ignored), null included, counts as
			// single-sided entry. Single-sided entry shows the summoney column instead of the
			// debit and credit pair.
			boolean isDebit = "debit".equalsIgnoreCase(inputMode);
			// indexmap must hold all seven keys used here: debit, credit, summoney, the three
			// cvtbefore keys and rate. A missing key yields null, and intValue then throws
			// NullPointerException.
			int[] colArray = new int[] { indexmap.get("debit").intValue(),
					indexmap.get("credit").intValue() };
			SpreadEasyInvoker.setColumnVisble(view, spreadKey, colArray, isDebit);

			colArray = new int[] { indexmap.get("summoney").intValue() };
			SpreadEasyInvoker.setColumnVisble(view, spreadKey, colArray, !isDebit);
			
			// The pre-conversion pair follows the same two-sided rule as the converted pair but
			// also needs conversion on. With isConvert false, all three cvtbefore columns and the
			// rate column stay hidden in either input mode.
			colArray = new int[] { indexmap.get("cvtbeforedebit").intValue(),
					indexmap.get("cvtbeforecredit").intValue() };
			// 是否有汇率转换，如果无汇率转换则不显示转换前的列的数据
			SpreadEasyInvoker.setColumnVisble(view, spreadKey, colArray, isDebit && isConvert);
			
			colArray = new int[] {indexmap.get("cvtbeforesummoney").intValue()};
			// 是否有汇率转换，如果无汇率转换则无转换前调整后金额列总是隐藏
			SpreadEasyInvoker.setColumnVisble(view, spreadKey, colArray, !isDebit && isConvert);
			
			// The rate column depends only on isConvert, not on the input mode.
			colArray = new int[] { indexmap.get("rate").intValue() };
			SpreadEasyInvoker.setColumnVisble(view, spreadKey, colArray, isConvert);
	}
	
	/**
	 * 根据输入方式设置列的显隐
	 * @param inputMode		输入方式包含：双边、单边
	 * @param indexmap		key为列标识，如debit、credit，value则为其对应的选区
	 * @param spreadKey		金蝶控件key
	 * @param view			前端页面proxy
	 * @param isConvert		是否有汇率转换
	 * @param isShow		是否需要显示多币种列
	 * @param muitlCurrencyIndexMap		key为前端列标识(如summoney_02)，value为index
	 */
	public static void setColumnVisble(String inputMode, Map<String, Integer> indexmap, String spreadKey, IClientViewProxy view,
			boolean isConvert, boolean isShow, Map<String, Integer> muitlCurrencyIndexMap) {
		// 设置单币种列显隐
		setColumnVisble(inputMode, indexmap, spreadKey, view, isConvert);
		
		// 设置多币种列显隐
		setColumnVisble4MultiCurrency(inputMode, muitlCurrencyIndexMap, spreadKey, view, isConvert,isShow);
	}

	/**
	 * 根据输入方式设置列的显隐
	 * @param inputMode		输入方式包含：双边、单边
	 * @param muitlCurrencyIndexMap		key为前端列标识(如summoney_02)，value为index
	 * @param spreadKey		金蝶控件key
	 * @param view			前端页面proxy
	 * @param isConvert		是否有汇率转换
	 * @param isShow		是否需要显示多币种列
	 */
	public static void setColumnVisble4MultiCurrency(String inputMode, Map<String, Integer> muitlCurrencyIndexMap,
			String spreadKey, IClientViewProxy view, boolean isConvert, boolean isShow) {
		// 存在多币种列时，进行多币种列的显隐
		if(muitlCurrencyIndexMap == null || muitlCurrencyIndexMap.isEmpty()) {
			// With no suffixed columns there is nothing to toggle here; the unsuffixed columns are
			// handled by the single-currency overload.
			return;
		}
		
		boolean isDebit = "debit".equalsIgnoreCase(inputMode);
		// Each suffixed column is matched by prefix, so "summoney_02" follows the summoney rule.
		// "cvtbeforedebit" does not start with "debit", so the plain and cvtbefore prefixes cannot
		// catch each other's columns. When isShow is true, a key matching no prefix is left as it
		// is.
		for (Map.Entry<String, Integer> entry : muitlCurrencyIndexMap.entrySet()) {
			String colKey = entry.getKey();
			int colIndex = entry.getValue().intValue();
			int[] colArray = new int[] { colIndex };
			
			if(isShow) {
				if(colKey.startsWith("summoney")) {
					SpreadEasyInvoker.setColumnVisble(view, spreadKey, colArray, !isDebit);
				}else if(colKey.startsWith("debit") || colKey.startsWith("credit")) {
					SpreadEasyInvoker.setColumnVisble(view, spreadKey, colArray, isDebit);
				}else if(colKey.startsWith("cvtbeforesummoney")) {
					// 是否有汇率转换，如果无汇率转换则无转换前调整后金额列总是隐藏
					SpreadEasyInvoker.setColumnVisble(view, spreadKey, colArray, !isDebit && isConvert);
				}else if(colKey.startsWith("cvtbeforedebit") || colKey.startsWith("cvtbeforecredit")) {
					// 是否有汇率转换，如果无汇率转换则不显示转换前的列的数据
					SpreadEasyInvoker.setColumnVisble(view, spreadKey, colArray, isDebit && isConvert);
				}else if(colKey.startsWith("rate")) {
					SpreadEasyInvoker.setColumnVisble(view, spreadKey, colArray, isConvert);
				}
			}else {
				// With isShow false, every column in the map is hidden, whatever the input mode or
				// conversion flag.
				SpreadEasyInvoker.setColumnVisble(view, spreadKey, colArray, false);
			}
		}
	}

	/**
	 * 检查输入的金额值是否合法
	 */
	public static boolean checkInputValueValid(Cell selectCell, Map<String, Integer> indexmap,Sheet sheet,String spreadKey,IClientViewProxy view, IFormView formView) {
		// 获取选择的行列值
		int row = selectCell.getRow();
		int col = selectCell.getCol();
		// 如果输入的不是合法的值，则不进行下面的操作
		Cell colCell = sheet.getCell(0, col);
		// Row 0 is the header, and its entitysign user object names the column. Without it, the
		// column is not an amount or rate column and the edit is reported invalid.
		if(colCell.getUserObject("entitysign") == null) {
			return false;
		}
		// An empty value is accepted without the format and mutual-exclusion checks below.
		if(selectCell.getValue() == null) {
			return true;
		}
		
		String entitySign = colCell.getUserObject("entitysign").toString();
		String curNumber = null;
		// For a sign such as "debit_02" or "rate_02", split yields "02", which then selects
		// debit_02, credit_02 and summoney_02. cvtbefore signs are not multi-currency columns, so
		// curNumber stays null for them and the unsuffixed keys are used.
		if(!StringUtils.isEmpty(entitySign) && AdjustOffsetHelper.isMultiCurrencyCol(entitySign)) {
		    String [] split = entitySign.split("_");
            if(split != null && split.length > 1) {
                curNumber = split[1];
            }
		}
		// Converted keys carry the currency suffix. The cvtbefore keys below are always looked up
		// unsuffixed.
		String debit = StringUtils.isEmpty(curNumber) ? "debit" : "debit" + "_" + curNumber;
        String credit = StringUtils.isEmpty(curNumber) ? "credit" : "credit" + "_" + curNumber;
        String cvtBeforeDebit = "cvtbeforedebit";
        String cvtBeforeCredit = "cvtbeforecredit";
        String summoney = StringUtils.isEmpty(curNumber) ? "summoney" : "summoney" + "_" + curNumber;
		// 检查金额是否为借方、贷方、合计、汇率列
        if (entitySign.startsWith(cvtBeforeDebit) || entitySign.startsWith(cvtBeforeCredit) || entitySign.startsWith("cvtbeforesummoney")
				|| entitySign.startsWith(debit) || entitySign.startsWith(credit) || entitySign.startsWith(summoney)
				|| entitySign.startsWith("rate")) {
			// Collects client update maps; each cell changed on the server sheet is mirrored here
			// so the spreadsheet control shows the same value.
			List<Map<String, Object>> cellValues = new ArrayList<Map<String,Object>>(10);
			// 如果修改了借方金额，把贷方金额清空；如果修改了贷方金额，把借方金额清空
			Cell cell0 = sheet.getCell(0, col);
			if(cell0.getUserObject("entitysign") == null) {
				return false;
			}
			
			// 如果选中的金额列，则将互斥的金额列进行清空
			if(((sheet.getCell(row, indexmap.get(debit)).getValue() != null && sheet.getCell(row, indexmap.get(credit)).getValue() != null)
					|| (sheet.getCell(row, indexmap.get(cvtBeforeDebit)).getValue() != null && sheet.getCell(row, indexmap.get(cvtBeforeCredit)).getValue() != null))  
					&& (col == indexmap.get(debit) || col == indexmap.get(credit))) {
				// Reached only when the row holds both debit and credit, or both pre-conversion
				// amounts, and the edit is in the converted debit or credit column. The opposite
				// converted column is then cleared, so editing debit_02 empties credit_02 and only
				// one side keeps a value.
				int tempCol = (col == indexmap.get(debit)) ? indexmap.get(credit): indexmap.get(debit);
				sheet.getCell(row, tempCol).setValue(null);
				cellValues.add(AdjustModelUtil.packedUpdateCellMap(row, tempCol, null));
				SpreadClientInvoker.invokeUpdataValueMethod(view, spreadKey, cellValues);
			}
			
			// 检查金额格式，不合法则将值回滚
			try {
				// 检查数据的有效性
				BigDecimal money = InvestUtils.convertToBigDecimal(selectCell.getValue());
				// Values beyond 38 significant digits or 20 decimals are cleared on the sheet and
				// on the client, but the method still returns true. Only a failed conversion
				// returns false.
				if(money != null && (money.precision()>MONEY_PRECISION || money.scale()>MONEY_SCALE)){
					// 该输入不是合法值，给出提示，将值回滚
					formView.showTipNotification(String.format(ResManager.loadKDString("金额的位数限制为（%1$s,%2$s）,输入的金额不满足该格式，请重新输入。", "AdjustOffsetHelper_0", "fi-bcm-formplugin", new Object[0]), MONEY_PRECISION, MONEY_SCALE));
					sheet.getCell(row, col).setValue(null);
					cellValues.add(AdjustModelUtil.packedUpdateCellMap(row, col, null));
					SpreadClientInvoker.invokeUpdataValueMethod(view, spreadKey, cellValues);
				}
				return true;
			}catch(Exception ext) {
				// Conversion failed, so the cell is first nulled and then refilled from the same
				// row. It normally takes the summoney value; when the edited column is summoney
				// itself, it takes debit, or credit if debit is empty. Two updates for this cell
				// are queued, the null first and the refilled value second.
				formView.showTipNotification(ResManager.loadKDString("请填入合法的数值。", "AdjustOffsetHelper_1", "fi-bcm-formplugin", new Object[0]));
				sheet.getCell(row, col).setValue(null);
				cellValues.add(AdjustModelUtil.packedUpdateCellMap(row, col, null));
				Cell tempCell = sheet.getCell(row, indexmap.get(summoney));
				if(summoney.equals(cell0.getUserObject("entitysign"))) {
					tempCell = sheet.getCell(row, indexmap.get(debit));
					if(tempCell.getValue() == null) {
						tempCell = sheet.getCell(row, indexmap.get(credit));
					}
				}
				selectCell.setValue(tempCell.getValue());
				cellValues.add(AdjustModelUtil.packedUpdateCellMap(row, col, tempCell.getValue()));
				SpreadClientInvoker.invokeUpdataValueMethod(view, spreadKey, cellValues);
				return false;
			}
		}
		
		// Columns outside the amount and rate families, such as dimension columns, are reported as
		// not valid amount input.
		return false;
	}
	
	
	/**
	 * 单元格修改后更新单元格的数据
	 */
	public static List<Map<String, Object>> dealCellUpdateValue(AdjustModel adjustmodel, Cell selectCell,Map<String, Integer> indexmap, Sheet sheet,
			String spreadKey,IClientViewProxy view,Map<Integer, Map<String, BigDecimal>> changeDataMap) {
		int row = selectCell.getRow();
		// 更改列修改后的单元格值
		List<Map<String, Object>> cellValues = new ArrayList<>();
		// 如果值被清空，则清空该行的金额列
		if(selectCell.getValue() == null) {
			// Emptying a cell clears the row's converted amount and rate columns and returns those
			// updates. clearMoney has also already pushed them to the client.
			cellValues.addAll(AdjustOffsetHelper.clearMoney(indexmap, sheet, spreadKey, view, row,changeDataMap));
			return cellValues;
		}
		int col = selectCell.getCol();
		Cell cell = sheet.getCell(0, col);
		// The header cell must carry entitysign here; toString is called on it directly, so a
		// missing sign throws NullPointerException.
		String entitySign = cell.getUserObject("entitysign").toString();
		
		Cell accountCell = sheet.getCell(row, indexmap.get("Account"));
		// Linking runs only for a row whose Account cell carries a non-empty KEY_DIM_FLAG member
		// list and a non-zero membid. Otherwise the typed value is discarded in the else branch
		// below.
		List<DimMember> memList = (List<DimMember>) accountCell.getUserObject("KEY_DIM_FLAG");
		Long memid = (Long) accountCell.getUserObject("membid");
		if (memList != null && memList.size() > 0 && memid != 0) {
			QFilter qFilter = new QFilter("id", "=", memid);
			
			Map<String, BigDecimal> fieldMap = new HashMap<>(16);;
			// The row's field map is created before the update helpers run, because they fetch it
			// with changeDataMap.get(row) and write into it without a null check.
			if (changeDataMap != null) {
				if((fieldMap = changeDataMap.get(row)) == null) {
					fieldMap = new HashMap<String, BigDecimal>(16);;
					changeDataMap.put(row, fieldMap);
				}
			}
			
			// Loads the account record. drcrdirect "1" or "2" drives the sign and the debit/credit
			// placement in the helpers; any other value makes updateDebitBySummoney return without
			// changes.
			DynamicObject mem = QueryServiceHelper.queryOne("bcm_accountmembertree",
					"id,number,name,isleaf,drcrdirect,accounttype", new QFilter[] { qFilter });

			// The cell must already hold a BigDecimal; any other type makes this cast throw
			// ClassCastException.
			BigDecimal money = (BigDecimal) selectCell.getValue();
			
			// 根据科目的借贷方向进行汇总
			if(entitySign.startsWith("cvtbeforecredit")
					|| entitySign.startsWith("cvtbeforedebit")
					|| entitySign.startsWith("credit") 
					|| entitySign.startsWith("debit")) {
				// 借方贷方金额有变化，对调整后金额进行重新获取
				AdjustOffsetHelper.updateSummoneyByDebit(adjustmodel, selectCell, indexmap, sheet, changeDataMap, entitySign, mem,cellValues);
			}else if(entitySign.startsWith("cvtbeforesummoney") || entitySign.startsWith("summoney")) 
			{
				// Adjusted-amount edits are split back into debit or credit. Any other sign that
				// reaches the final branch is treated as a rate column.
				AdjustOffsetHelper.updateDebitBySummoney(adjustmodel, selectCell, indexmap, sheet, changeDataMap, entitySign, mem,cellValues);
			}else {
				// 汇率列发生变化，按列标识中的币种编码进行联动
				// 币种编码用于判断某科目在某汇率上是否有币种小数位的设置，如有，则覆盖公司上的小数位
			    String [] split = entitySign.split("_");
	            // For "rate_02" the currency is "02". A plain "rate" leaves it null, so
	            // updateByRate uses the unsuffixed columns and getNewCurrencyScale takes the
	            // entity's currency.
	            String curNumber = null;
	            if(split != null && split.length > 1) {
	                curNumber = split[1];
	            }
				AdjustOffsetHelper.updateByRate(adjustmodel, indexmap, sheet, selectCell.getRow(), cellValues, money, curNumber);
			}
			// 前端显示用户输入的值
			cellValues.add(AdjustModelUtil.packedUpdateCellMap(row, col, money));
		}else {
			// Without a usable account, the typed value is removed from both the sheet and the
			// client.
			selectCell.setValue(null);
			cellValues.add(AdjustModelUtil.packedUpdateCellMap(row, selectCell.getCol(), null));
		}
		
		return cellValues;
	}
	
	/**
	 * 清除指定行列的金额列数据
	 */
	private static List<Map<String, Object>> clearMoney(Map<String, Integer> indexmap, Sheet sheet, String spreadKey, IClientViewProxy view, int row, Map<Integer, Map<String, BigDecimal>> changeDataMap) {
		List<Map<String, Object>> cellValues = new ArrayList<Map<String,Object>>(10);
		// Clears every converted debit, credit, summoney and rate column of the row, suffixed or
		// not. The cvtbefore columns keep their values because their keys start with "cvtbefore".
		for (Map.Entry<String, Integer> entry : indexmap.entrySet()) {
			String key = entry.getKey();
			if(key==null || (!key.startsWith("debit") && !key.startsWith("credit")
					&& !key.startsWith("summoney") && !key.startsWith("rate"))) {
					continue;
			}
			
			sheet.getCell(row, entry.getValue().intValue()).setValue(null);
			cellValues.add(AdjustModelUtil.packedUpdateCellMap(row, entry.getValue().intValue(), null));
		}
		// The updates are pushed to the client here and also returned, so the caller's list
		// receives them as well.
		SpreadClientInvoker.invokeUpdataValueMethod(view, spreadKey, cellValues);
		
		if (changeDataMap != null) {
			Map<String, BigDecimal> fieldMap = new HashMap<>(16);;
			if((fieldMap = changeDataMap.get(row)) == null) {
				fieldMap = new HashMap<String, BigDecimal>(16);;
				changeDataMap.put(row, fieldMap);
			}
			
			// Only the unsuffixed field names are reset in the change record, even when suffixed
			// columns were cleared above.
			fieldMap.put("summoney", null);
			fieldMap.put("debit", null);
			fieldMap.put("credit", null);
		}
		return cellValues;
	}
	
	/**
	 * 将汇总金额填入借贷方金额列
	 */
	private static void updateDebitBySummoney(AdjustModel adjustmodel, Cell selectCell, Map<String, Integer> indexmap, Sheet sheet,
			Map<Integer, Map<String, BigDecimal>> changeDataMap,String entitySign, DynamicObject mem, List<Map<String, Object>> cellValues) {
		String rightCol = null;
		String clearCol = null;
		// isBefore selects the pre-conversion path, which converts forward by multiplying by each
		// rate. The other path converts back by dividing by the edited currency's rate.
		boolean isBefore = entitySign.startsWith("cvtbefore");
		int row = selectCell.getRow();
		// 如果选择的是转换前的金额列
		if (isBefore) {
		    String cvtBeforeDebit = "cvtbeforedebit";
            String cvtBeforeCredit = "cvtbeforecredit";
            
			// 如果是借方科目，则将借方金额列填入金额，将贷方金额列清零
			if ("1".equals(mem.getString("drcrdirect"))) {
				// drcrdirect "1" puts the amount on the debit side and "2" on the credit side. Any
				// other direction returns before a cell or the change record is touched.
				rightCol = cvtBeforeDebit;
				clearCol = cvtBeforeCredit;
			} else if ("2".equals(mem.getString("drcrdirect"))) {
				rightCol = cvtBeforeCredit;
				clearCol = cvtBeforeDebit;
			} else {
				return;
			}
			// 获取需要进行数值填入的列
			Cell resultCell = sheet.getCell(row, indexmap.get(rightCol));
			BigDecimal money = (BigDecimal) selectCell.getValue();

			Cell delCell = sheet.getCell(row, indexmap.get(clearCol));
			// If the opposite column already holds a value, the amount moves there negated and the
			// natural column is emptied. Example: a debit account has cvtbeforecredit 50, and 80
			// is typed in cvtbeforesummoney; the result is cvtbeforecredit -80 with cvtbeforedebit
			// empty. With cvtbeforecredit empty, the result is cvtbeforedebit 80 instead.
			if (delCell.getValue() != null) {
				delCell.setValue(money.negate());
				cellValues.add(AdjustModelUtil.packedUpdateCellMap(row, indexmap.get(clearCol), money.negate()));
				resultCell.setValue(null);
				cellValues.add(AdjustModelUtil.packedUpdateCellMap(row, indexmap.get(rightCol), null));
			} else {
				resultCell.setValue(money);
				cellValues.add(AdjustModelUtil.packedUpdateCellMap(row, indexmap.get(rightCol), money));
				delCell.setValue(null);
				cellValues.add(AdjustModelUtil.packedUpdateCellMap(row, indexmap.get(clearCol), null));
			}
			
			// 找到汇率列，进行转换后的填值
			for (Map.Entry<String, Integer> entry : indexmap.entrySet()) {
				String colSign = entry.getKey();
				if (colSign != null && colSign.startsWith("rate")) {
					// 如果是借方科目，则将借方金额列填入金额，将贷方金额列清零
					if ("1".equals(mem.getString("drcrdirect"))) {
						rightCol = cvtBeforeDebit;
						clearCol = cvtBeforeCredit;
					} else if ("2".equals(mem.getString("drcrdirect"))) {
						rightCol = cvtBeforeCredit;
						clearCol = cvtBeforeDebit;
					} else {
						return;
					}
					
	                String [] numberSplit = colSign.split("_");
	                String multiCurNumber = null;
	                if(numberSplit != null && numberSplit.length > 1) {
	                    multiCurNumber = numberSplit[1];
	                }
					// 获取汇率列
					Cell rateCell = sheet.getCell(row, indexmap.get(StringUtils.isEmpty(multiCurNumber) ? "rate" : "rate" + "_" + multiCurNumber));
					// Currencies with no rate in this row are skipped, and their converted cells
					// keep their old values.
					if (rateCell.getValue() != null) {
		            	Integer scale = getNewCurrencyScale(adjustmodel,indexmap,sheet,row,multiCurNumber);
						
						// 获取转换后的借方/贷方金额列标识
						rightCol = rightCol.substring("cvtbefore".length());
						rightCol = StringUtils.isEmpty(multiCurNumber) ? rightCol : rightCol + "_" + multiCurNumber;
						
						resultCell = sheet.getCell(row, indexmap.get(rightCol));
						clearCol = clearCol.substring("cvtbefore".length());
						clearCol = StringUtils.isEmpty(multiCurNumber) ? clearCol : clearCol + "_" + multiCurNumber;
						
						delCell = sheet.getCell(row, indexmap.get(clearCol));
						
						// 对转换前的金额乘以汇率
						BigDecimal value = (money.multiply((BigDecimal)rateCell.getValue())).setScale(
							        scale.intValue(), BigDecimal.ROUND_HALF_UP);
						
						// Worked example: money 100, rate 6.4532 and scale 2 give 645.32, rounded
						// half-up. The value is placed by the same opposite-column rule as the
						// pre-conversion pair.
						if (delCell.getValue() != null) {
							delCell.setValue(value.negate());
							cellValues.add(AdjustModelUtil.packedUpdateCellMap(row, indexmap.get(clearCol), value.negate()));
							resultCell.setValue(null);
							cellValues.add(AdjustModelUtil.packedUpdateCellMap(row, indexmap.get(rightCol), null));
						} else {
							resultCell.setValue(value);
							cellValues.add(AdjustModelUtil.packedUpdateCellMap(row, indexmap.get(rightCol), value));
							delCell.setValue(null);
							cellValues.add(AdjustModelUtil.packedUpdateCellMap(row, indexmap.get(clearCol), null));
						}
						
						String summoneyKey = "summoney";
						summoneyKey = StringUtils.isEmpty(multiCurNumber) ? summoneyKey : summoneyKey + "_" +multiCurNumber;
						// 获取转换后的调整后金额（直接使用借贷方金额乘以汇率直接填值）
						Cell linkageSummoneyCell = sheet.getCell(row, indexmap.get(summoneyKey));
						// The converted summoney gets the unsigned product, even when that product
						// went negated into the opposite column above.
						BigDecimal linkageSummoneyValue = (money.multiply((BigDecimal)rateCell.getValue())).setScale(
						        scale.intValue(), BigDecimal.ROUND_HALF_UP);
						linkageSummoneyCell.setValue(linkageSummoneyValue);
						cellValues.add(AdjustModelUtil.packedUpdateCellMap(row, indexmap.get(summoneyKey), linkageSummoneyValue));
					}
				}
			}
		} else {
            // Converted-currency path. "summoney_02" gives currency "02" and the
            // debit_02/credit_02 pair, while a plain "summoney" keeps the unsuffixed keys.
            String [] split = entitySign.split("_");
            String multiCurNumber = null;
            if(split != null && split.length > 1) {
                multiCurNumber = split[1];
            }
            String debit = StringUtils.isEmpty(multiCurNumber) ? "debit" : "debit" + "_" + multiCurNumber;
            String credit = StringUtils.isEmpty(multiCurNumber) ? "credit" : "credit" + "_" + multiCurNumber;
		    
			// 如果是借方科目，则将借方金额列填入金额，将贷方科目金额清零
			if ("1".equals(mem.getString("drcrdirect"))) {
				rightCol = debit;
				clearCol = credit;
			} else if ("2".equals(mem.getString("drcrdirect"))) {
				rightCol = credit;
				clearCol = debit;
			} else {
				return;
			}
			
			Cell delCell = sheet.getCell(row, indexmap.get(clearCol));
			Cell resultCell = sheet.getCell(row, indexmap.get(rightCol));
			BigDecimal money = (BigDecimal) selectCell.getValue();
			
			if (delCell.getValue() != null) {
				delCell.setValue(money.negate());
				cellValues.add(AdjustModelUtil.packedUpdateCellMap(row, indexmap.get(clearCol), money.negate()));
				resultCell.setValue(null);
				cellValues.add(AdjustModelUtil.packedUpdateCellMap(row, indexmap.get(rightCol), null));
			} else {
				resultCell.setValue(money);
				cellValues.add(AdjustModelUtil.packedUpdateCellMap(row, indexmap.get(rightCol), money));
				delCell.setValue(null);
				cellValues.add(AdjustModelUtil.packedUpdateCellMap(row, indexmap.get(clearCol), null));
			}
			
			// 联动转换前借贷方的值
			Cell rateCell = sheet.getCell(row, indexmap.get(StringUtils.isEmpty(multiCurNumber) ? "rate" : "rate" + "_" + multiCurNumber));
			// Back-conversion happens only when this currency's rate cell is filled; otherwise
			// only the converted side changes.
			if (rateCell.getValue() != null) {
            	Integer scale = getNewCurrencyScale(adjustmodel,indexmap,sheet,row,multiCurNumber);
                
				// The pre-conversion key drops the suffix: "credit_02" becomes
				// "cvtbeforecredit_02" and is then cut at the underscore to "cvtbeforecredit".
				rightCol = "cvtbefore"+rightCol;
				// 转换前的列不带币种，截取（_）之前的部分
                if(rightCol.contains("_")) {
                	rightCol = rightCol.substring(0, rightCol.indexOf("_"));
                }
                Cell linkageCell = sheet.getCell(row, indexmap.get(rightCol));
	            // The amount is divided at the currency's scale, half-up: 645.32 / 6.4532 at scale
	            // 2 gives 100.00.
	            BigDecimal value = (money.divide((BigDecimal)rateCell.getValue(), scale.intValue(), BigDecimal.ROUND_HALF_UP));

	            // 转换前的列不带币种，截取（_）之前的部分
                clearCol = "cvtbefore"+clearCol;
                if(clearCol.contains("_")) {
                	clearCol = clearCol.substring(0, clearCol.indexOf("_"));
                }
                delCell = sheet.getCell(row, indexmap.get(clearCol));
                
				// 获取转换前的借方/贷方金额列
				if (delCell.getValue() != null) {
					delCell.setValue(value.negate());
					cellValues.add(AdjustModelUtil.packedUpdateCellMap(row, indexmap.get(clearCol), value.negate()));
					linkageCell.setValue(null);
					cellValues.add(AdjustModelUtil.packedUpdateCellMap(row, indexmap.get(rightCol), null));
				} else {
					linkageCell.setValue(value);
					cellValues.add(AdjustModelUtil.packedUpdateCellMap(row, indexmap.get(rightCol), value));
					delCell.setValue(null);
					cellValues.add(AdjustModelUtil.packedUpdateCellMap(row, indexmap.get(clearCol), null));
				}
				
				String summoneyKey = "cvtbeforesummoney";
				// 获取转换前的调整后金额（使用金额除以汇率直接填值）
				Cell linkageSummoneyCell = sheet.getCell(row, indexmap.get(summoneyKey));
				// cvtbeforesummoney gets the same quotient as the debit or credit column the
				// amount was placed in.
				BigDecimal linkageSummoneyValue = (money.divide((BigDecimal)rateCell.getValue(),scale.intValue(), BigDecimal.ROUND_HALF_UP));
				linkageSummoneyCell.setValue(linkageSummoneyValue);
				cellValues.add(AdjustModelUtil.packedUpdateCellMap(row, indexmap.get(summoneyKey), linkageSummoneyValue));
				
				// 对调整后金额进一步执行下面的逻辑，保持多币种下的联动
				Cell cvtBeforeSummoneyCell = sheet.getCell(row, indexmap.get(summoneyKey));
				// Re-enters with isBefore true on the cvtbeforesummoney cell just written, so
				// every currency's converted columns, this one included, are recomputed from the
				// new pre-conversion amount. The recursion goes only one level deep, because the
				// pre-conversion path never calls this method again.
				AdjustOffsetHelper.updateDebitBySummoney(adjustmodel, cvtBeforeSummoneyCell, indexmap, sheet, changeDataMap, summoneyKey, mem, cellValues);
			}
		}
		
		// 根据联动后的变化的值和初始数据填值changeDataMap
		if (changeDataMap != null) {
			// Relies on the row map created by dealCellUpdateValue. After the recursive call this
			// block runs twice: first under cvtbeforesummoney, then under the edited sign. The
			// outer run therefore sets the final "summoney" entry.
			Map<String, BigDecimal> fieldMap = changeDataMap.get(row);
			
			// otherSign becomes "credit" only for a sign exactly equal to "debit". For the
			// summoney signs handled here it stays "debit", which is then recorded as null.
			String otherSign = "debit";
			if("debit".equalsIgnoreCase(entitySign)) {
				otherSign = "credit";
			}
			
			if(selectCell.getValue() == null) {
				fieldMap.put("summoney", null);
				fieldMap.put(entitySign, null);
			} else {
				fieldMap.put("summoney", (BigDecimal)selectCell.getValue());
				fieldMap.put(entitySign, (BigDecimal)selectCell.getValue());
			}
			fieldMap.put(otherSign, null);
		}
	}

	/**
	 * 借贷方相加
	 */
	private static void updateSummoneyByDebit(AdjustModel adjustmodel, Cell selectCell, Map<String, Integer> indexmap, Sheet sheet,
			Map<Integer, Map<String, BigDecimal>> changeDataMap,String entitySign, DynamicObject mem, List<Map<String, Object>> cellValues) {
		
		BigDecimal money = (BigDecimal) selectCell.getValue();

		// An empty edit changes nothing, neither the cells nor the change record.
		if(money == null) {
			return;
		}
		
		// 如果借方科目，借方为正，贷方为负；贷方科目，贷方为正，借方为负
		// 如果该元素为贷方，则将值更改为负
		if ("1".equals(mem.getString("drcrdirect"))) {
			if(entitySign.startsWith("credit") || entitySign.startsWith("cvtbeforecredit")) {
				money = BigDecimal.ZERO.subtract(money);	
			}
		} else if ("2".equals(mem.getString("drcrdirect"))) {
			if(entitySign.startsWith("debit") || entitySign.startsWith("cvtbeforedebit")) {
				money = BigDecimal.ZERO.subtract(money);	
			}
		}
		
		int row = selectCell.getRow();
		
		// isBefore selects the pre-conversion path; the converted path below ends by recursing
		// into it.
		boolean isBefore = entitySign.startsWith("cvtbefore") ? true : false;
		if(!isBefore) {
            String [] numberSplit = entitySign.split("_");
            String multiCurNumber = null;
            if(numberSplit != null && numberSplit.length > 1) {
            	multiCurNumber = numberSplit[1];
            }
            String cvtBeforeSummoney = "cvtbeforesummoney";
            String summoney = StringUtils.isEmpty(multiCurNumber) ? "summoney" : "summoney" + "_" + multiCurNumber;
            
			// 获取需要填值的调整后金额列
			Cell summoneyCell = sheet.getCell(row, indexmap.get(summoney));
			summoneyCell.setValue(money);
			cellValues.add(AdjustModelUtil.packedUpdateCellMap(row, indexmap.get(summoney), money));

			// 取本币的借贷方金额列，进行转换前的金额填值（除以汇率）
			Cell rateCell = sheet.getCell(row, indexmap.get(StringUtils.isEmpty(multiCurNumber) ? "rate" : "rate" + "_" + multiCurNumber));
			// Without a rate for this currency, only the summoney column is rewritten.
			if (rateCell.getValue() != null) {
            	Integer scale = getNewCurrencyScale(adjustmodel,indexmap,sheet,row,multiCurNumber);
				// entitySign is trimmed here to "debit" or "credit", and that trimmed name is also
				// the key written to changeDataMap at the end of this call.
				if(entitySign.indexOf("_") != -1){
					entitySign = entitySign.substring(0, entitySign.indexOf("_"));
				}
				String key = "cvtbefore"+entitySign;
				Cell linkageCell = sheet.getCell(row, indexmap.get(key));
				// The pre-conversion debit or credit gets the unsigned typed amount divided by the
				// rate, while cvtbeforesummoney below gets the signed amount. Example: credit 30
				// on a debit account at rate 6 and scale 2 gives cvtbeforecredit 5.00 and
				// cvtbeforesummoney -5.00.
				BigDecimal value = ((BigDecimal)selectCell.getValue()).divide((BigDecimal)rateCell.getValue(), scale.intValue(), BigDecimal.ROUND_HALF_UP);
				linkageCell.setValue(value);
				cellValues.add(AdjustModelUtil.packedUpdateCellMap(row, indexmap.get(key), value));
				
				String summoneyKey = cvtBeforeSummoney;
				// 获取转换前的调整后金额（使用金额除以汇率直接填值）
				Cell linkageSummoneyCell = sheet.getCell(row, indexmap.get(summoneyKey));
				BigDecimal linkageSummoneyValue = (money.divide((BigDecimal)rateCell.getValue(),scale.intValue(), BigDecimal.ROUND_HALF_UP));
				linkageSummoneyCell.setValue(linkageSummoneyValue);
				cellValues.add(AdjustModelUtil.packedUpdateCellMap(row, indexmap.get(summoneyKey), linkageSummoneyValue));
				// 执行一轮本币的逻辑
				if(entitySign.indexOf("credit") != -1) {
					String beforeSign = "cvtbeforecredit";
					Cell beforeCell = sheet.getCell(row, indexmap.get(beforeSign));
					AdjustOffsetHelper.updateSummoneyByDebit(adjustmodel, beforeCell, indexmap, sheet, changeDataMap, beforeSign, mem, cellValues);
					// 有贷方说明没有借方，故把转换前的借方清除
					AdjustModelUtil.setBigDecimalValue(sheet.getCell(row,indexmap.get("cvtbeforedebit")), null);
					cellValues
							.add(AdjustModelUtil.packedUpdateCellMap(row, indexmap.get("cvtbeforedebit"), null));
				}else if(entitySign.indexOf("debit") != -1) {
					String beforeSign = "cvtbeforedebit";
					Cell beforeCell = sheet.getCell(row, indexmap.get(beforeSign));
					AdjustOffsetHelper.updateSummoneyByDebit(adjustmodel, beforeCell, indexmap, sheet, changeDataMap, beforeSign, mem, cellValues);
					// 有借方说明没有贷方
					AdjustModelUtil.setBigDecimalValue(sheet.getCell(row,indexmap.get("cvtbeforecredit")), null);
					cellValues
							.add(AdjustModelUtil.packedUpdateCellMap(row, indexmap.get("cvtbeforecredit"), null));
				}
			}

		} else {
			String cvtBeforeSummoney = "cvtbeforesummoney";
			// 获取需要填值的调整后金额列
			Cell summoneyCell = sheet.getCell(row, indexmap.get(cvtBeforeSummoney));
			// The pre-conversion summoney holds the signed amount, and only one of cvtbeforedebit
			// and cvtbeforecredit keeps a value.
			summoneyCell.setValue(money);
			cellValues.add(AdjustModelUtil.packedUpdateCellMap(row, indexmap.get(cvtBeforeSummoney), money));
			// 借方贷方只存在一个的情况，将另外一个清除
			String key = entitySign.substring("cvtbefore".length());
			// Any key other than exactly "credit" counts as debit, so editing cvtbeforedebit
			// clears cvtbeforecredit and editing cvtbeforecredit clears cvtbeforedebit.
			String clearKey = "credit".equals(key) ? "debit" : "credit";
			Cell clearCell = sheet.getCell(row, indexmap.get("cvtbefore"+clearKey));
			clearCell.setValue(null);
			cellValues.add(AdjustModelUtil.packedUpdateCellMap(row, indexmap.get("cvtbefore"+clearKey), null));
			
			// 联动转换后的借贷方、调整后金额
			for (Map.Entry<String, Integer> entry : indexmap.entrySet()) {
				String colSign = entry.getKey();
				if (colSign != null && colSign.startsWith("rate")) {
	                String [] numberSplit = colSign.split("_");
	                String multiCurNumber = null;
	                if(numberSplit != null && numberSplit.length > 1) {
	                    multiCurNumber = numberSplit[1];
	                }
					// 获取汇率
					Cell rateCell = sheet.getCell(row, indexmap.get(StringUtils.isEmpty(multiCurNumber) ? "rate" : "rate" + "_" + multiCurNumber));
					if (rateCell.getValue() != null) {
	                	Integer scale = getNewCurrencyScale(adjustmodel,indexmap,sheet,row,multiCurNumber);
						// 联动转换后的借方/贷方
						key = entitySign.substring("cvtbefore".length());
						clearKey = "credit".equals(key) ? "debit" : "credit";
						
						// 联动下对于key有币种的话，要加上币种
		                key = StringUtils.isEmpty(multiCurNumber) ? key : key + "_" + multiCurNumber;
		                clearKey = StringUtils.isEmpty(multiCurNumber) ? clearKey : clearKey + "_" + multiCurNumber;
		                
		                // 转换前的列不带币种，去掉币种标识
		                if(key.startsWith("cvtbefore")) {
		                	if(key.contains("_")) {
		                		key = key.substring(0, key.indexOf("_"));
		                	}
		                }
		                if(clearKey.startsWith("cvtbefore")) {
		                	if(clearKey.contains("_")) {
		                		clearKey = clearKey.substring(0, clearKey.indexOf("_"));
		                	}
		                }
		                
						Cell linkageCell = sheet.getCell(row, indexmap.get(key));
						BigDecimal value = ((BigDecimal)selectCell.getValue()).multiply((BigDecimal)rateCell.getValue()).setScale(scale.intValue(), BigDecimal.ROUND_HALF_UP);
						linkageCell.setValue(value);
						cellValues.add(AdjustModelUtil.packedUpdateCellMap(row, indexmap.get(key), value));
						clearCell = sheet.getCell(row, indexmap.get(clearKey));
						clearCell.setValue(null);
						cellValues.add(AdjustModelUtil.packedUpdateCellMap(row, indexmap.get(clearKey), null));

						String summoneyKey = "summoney";

						summoneyKey = StringUtils.isEmpty(multiCurNumber) ? summoneyKey : summoneyKey + "_" +multiCurNumber;
						Cell linkageSummoneyCell = sheet.getCell(row, indexmap.get(summoneyKey));
						BigDecimal linkageSummoneyValue = (money.multiply((BigDecimal)rateCell.getValue())).setScale(
						          scale.intValue(), BigDecimal.ROUND_HALF_UP);
						linkageSummoneyCell.setValue(linkageSummoneyValue);
						cellValues.add(AdjustModelUtil.packedUpdateCellMap(row, indexmap.get(summoneyKey), linkageSummoneyValue));
					}
				}
			}
		}
		// Records the edited column's own sign (trimmed when a rate was present) and the signed
		// summoney. Like updateDebitBySummoney, it needs the row map to exist already.
		if (changeDataMap != null) {
			Map<String, BigDecimal> fieldMap = changeDataMap.get(row);
			if(selectCell.getValue()==null) {
				fieldMap.put(entitySign, null);
			}else {
				fieldMap.put(entitySign, (BigDecimal)selectCell.getValue());
			}
			fieldMap.put("summoney", money);
		}

	}
	
	/**
	 * 获取该单元格转换币种的实际币种小数位
	 */
	private static int getNewCurrencyScale(AdjustModel adjustmodel, Map<String, Integer> indexmap, Sheet effectiveSheet, int rowIndex, String cvtCurrencyNumber) {
        // Resolves the scenario from the model number and the model's scenario id, and the account
        // number from the row's Account cell. CurrencyScaleHandler then returns the scale for that
        // model, scenario, currency and account.
        IDNumberTreeNode sceneNode = MemberReader.findScenaMemberById(MemberReader.findModelNumberById(adjustmodel.getModelId()), adjustmodel.getScenarioId());
        String accNum = (String) effectiveSheet.getCell(rowIndex, indexmap.get("Account")).getUserObject("membnumber");
        
        // A null currency means the unsuffixed converted columns, whose currency is the entity's.
        // In a relation process the entity is the model's belongOrg; otherwise it is the member in
        // the row's Entity cell.
        if(cvtCurrencyNumber == null) {
        	IDNumberTreeNode orgNode;
            // 如果是关系型组织
            if (OrgRelaProcessMembPool.isRelaProcess(adjustmodel.getProcess())) {
                orgNode = MemberReader.findEntityMemberById(MemberReader.findModelNumberById(adjustmodel.getModelId()), adjustmodel.getBelongOrg());
            } else {
                String orgNum = (String) effectiveSheet.getCell(rowIndex, indexmap.get("Entity")).getUserObject("membnumber");
                orgNode = MemberReader.findEntityMemberByNum(MemberReader.findModelNumberById(adjustmodel.getModelId()), orgNum);
            }
            cvtCurrencyNumber = orgNode.getCurrency();
        }
        return CurrencyScaleHandler.getNewCurrencyScale(adjustmodel.getModelId(),sceneNode.getNumber(),cvtCurrencyNumber,accNum);
	}

	/**
	 * 汇率列发生改变后借方贷方发生的联动
	 */
	public static void updateByRate(AdjustModel adjustmodel, Map<String, Integer> indexmap, Sheet effectiveSheet,
			int rowIndex, List<Map<String, Object>> cellValues, BigDecimal rate, String cvtCurrencyNumber) {
		// Pre-conversion cells are unsuffixed, while the converted cells come from the plain or
		// "_<currency>" keys chosen by cvtCurrencyNumber.
		Cell beforeDebitCol = effectiveSheet.getCell(rowIndex, indexmap.get("cvtbeforedebit"));
		Cell beforeCreditCol = effectiveSheet.getCell(rowIndex, indexmap.get("cvtbeforecredit"));
		Cell beforeSummoneyCol = effectiveSheet.getCell(rowIndex, indexmap.get("cvtbeforesummoney"));

		Cell debitCol = effectiveSheet.getCell(rowIndex, indexmap.get(cvtCurrencyNumber == null ? "debit"
				: getColumnKey("debit", cvtCurrencyNumber)));
		Cell creditCol = effectiveSheet.getCell(rowIndex, indexmap.get(cvtCurrencyNumber == null ? "credit"
				: getColumnKey("credit", cvtCurrencyNumber)));
		Cell summoneyCol = effectiveSheet.getCell(rowIndex, indexmap.get(cvtCurrencyNumber == null ? "summoney"
				: getColumnKey("summoney", cvtCurrencyNumber)));

		// 如果某行的汇率被清空，则将值回滚
		if (rate == null) {
			// A cleared rate empties only the converted debit, credit and summoney; the
			// pre-conversion amounts keep their values.
			debitCol.setValue(null);
			cellValues.add(AdjustModelUtil.packedUpdateCellMap(rowIndex, indexmap.get(cvtCurrencyNumber == null ? "debit"
					: getColumnKey("debit", cvtCurrencyNumber)), null));
			creditCol.setValue(null);
			cellValues.add(AdjustModelUtil.packedUpdateCellMap(rowIndex, indexmap.get(cvtCurrencyNumber == null ? "credit"
					: getColumnKey("credit", cvtCurrencyNumber)), null));
			summoneyCol.setValue(null);
			cellValues.add(AdjustModelUtil.packedUpdateCellMap(rowIndex, indexmap.get(cvtCurrencyNumber == null ? "summoney"
					: getColumnKey("summoney", cvtCurrencyNumber)), null));
		} else {
			// 科目汇率编辑后币种小数位会覆盖科目本身的属性，传入科目index，重新获取新的币种小数位
			Integer scale = getNewCurrencyScale(adjustmodel,indexmap,effectiveSheet,rowIndex,cvtCurrencyNumber);
			// 如果有转换前借方金额，则联动转换后借方金额
			if (beforeDebitCol.getValue() != null) {
				// A pre-conversion amount takes precedence and is multiplied by the new rate: 100
				// at rate 7.25 and scale 2 gives 725.00. Only when it is empty does the converted
				// amount flow backwards, divided by the rate.
				BigDecimal value = (((BigDecimal)beforeDebitCol.getValue()).multiply(rate)).setScale(
				        scale.intValue(), BigDecimal.ROUND_HALF_UP);
				debitCol.setValue(value);
				cellValues.add(AdjustModelUtil.packedUpdateCellMap(rowIndex, indexmap.get(cvtCurrencyNumber == null ? "debit"
						: getColumnKey("debit", cvtCurrencyNumber)), value));

				// 借方有转换前金额，则前端贷方置空
				cellValues.add(AdjustModelUtil.packedUpdateCellMap(rowIndex, indexmap.get(cvtCurrencyNumber == null ? "credit"
						: getColumnKey("credit", cvtCurrencyNumber)), null));
			} else if(debitCol.getValue() != null){
				// Backward case: 725 at rate 7.25 and scale 2 gives 100.00 in cvtbeforedebit, and
				// a zero rate makes divide throw ArithmeticException. The opposite-side nulls in
				// this method go only to the client list; the server-side cells are left
				// unchanged.
				BigDecimal value = ((BigDecimal)debitCol.getValue()).divide(rate, scale.intValue(), BigDecimal.ROUND_HALF_UP);
				beforeDebitCol.setValue(value);
				cellValues.add(AdjustModelUtil.packedUpdateCellMap(rowIndex, indexmap.get("cvtbeforedebit"), value));
				
				cellValues.add(AdjustModelUtil.packedUpdateCellMap(rowIndex, indexmap.get("cvtbeforecredit"), null));
			}
			// 如果有转换前贷方金额，则联动转换后贷方金额
			if (beforeCreditCol.getValue() != null) {
				// Same precedence for the credit pair: the pre-conversion credit, when filled,
				// drives the converted credit.
				BigDecimal value = (((BigDecimal)beforeCreditCol.getValue()).multiply(rate)).setScale(scale.intValue(), BigDecimal.ROUND_HALF_UP);
				creditCol.setValue(value);
				cellValues.add(AdjustModelUtil.packedUpdateCellMap(rowIndex, indexmap.get(cvtCurrencyNumber == null ? "credit"
						: getColumnKey("credit", cvtCurrencyNumber)), value));
				
				cellValues.add(AdjustModelUtil.packedUpdateCellMap(rowIndex, indexmap.get(cvtCurrencyNumber == null ? "debit"
						: getColumnKey("debit", cvtCurrencyNumber)), null));
			} else if (creditCol.getValue() != null) {
				BigDecimal value = ((BigDecimal)creditCol.getValue()).divide(rate, scale.intValue(), BigDecimal.ROUND_HALF_UP);
				beforeCreditCol.setValue(value);
				cellValues.add(AdjustModelUtil.packedUpdateCellMap(rowIndex, indexmap.get("cvtbeforecredit"), value));
				
				cellValues.add(AdjustModelUtil.packedUpdateCellMap(rowIndex, indexmap.get("cvtbeforedebit"), null));
			}
			
			// 如果有转换前调整后金额，则联动转换后调整后金额
			if (beforeSummoneyCol.getValue() != null){
				// summoney follows the same precedence. Unlike the debit and credit pairs, no
				// opposite column is cleared for it.
				BigDecimal value = (((BigDecimal)beforeSummoneyCol.getValue()).multiply(rate)).setScale(
				        scale.intValue(), BigDecimal.ROUND_HALF_UP);
				summoneyCol.setValue(value);
				cellValues.add(AdjustModelUtil.packedUpdateCellMap(rowIndex, indexmap.get(cvtCurrencyNumber == null ? "summoney"
						: getColumnKey("summoney", cvtCurrencyNumber)), value));
			} else if(summoneyCol.getValue() != null){
				BigDecimal value = ((BigDecimal)summoneyCol.getValue()).divide(rate, scale.intValue(), BigDecimal.ROUND_HALF_UP);
				beforeSummoneyCol.setValue(value);
				cellValues.add(AdjustModelUtil.packedUpdateCellMap(rowIndex, indexmap.get("cvtbeforesummoney"), value));
			}
		}
	}
	
	/**
	 * 获取多币种的key列标识
	 */
	public static String getColumnKey(String columnName, String cvtCurrencyNumber) {
		// Joins the name and the currency with an underscore: ("debit", "02") gives "debit_02",
		// and a null currency yields the text "debit_null".
		return columnName + "_" + cvtCurrencyNumber ;
	}
	
	/**
	 * 按维度组合和币种记录各金额列的汇率差异金额，传入容器
	 * 
	 * @param rateMap4MultiCurrency		字段后带有币种标识汇率Map
	 * @param isMultipleCurrency		是否为多币种模式
	 * @param multipleCurrency			多币种列表
	 * @param muitlCurrencyIndexMap		多币种列标识对应的索引值
	 * @param orgRateModel	            所有主体的汇率模型Map，使用组织id和币种组合key
	 */
	public static void updateByRate4DiffVal(Map<String, Integer> indexmap, Sheet effectiveSheet, int rowIndex, 
			Map<String, LinkedHashMap<String, LinkedHashMap<List<IDimMember>, List<BigDecimal>>>> bcValueMap,
			Map<String, BigDecimal> rateMap4MultiCurrency, boolean isMultipleCurrency, List<DimMember> multipleCurrency, Map<String, Integer> muitlCurrencyIndexMap, String cvtCurrencyNum, String srcCurrencyNum
			, Map<Integer,String> row2Rate ,Map<String, RateModel> orgRateModel, long modelId, Map<List<IDimMember>, Integer> rowIndexMap) {
		// 如果有多币种汇率，则进行多币种值的记录
		if(rateMap4MultiCurrency == null || StringUtils.isEmpty(cvtCurrencyNum)) {
			// Nothing is recorded without row rates or a target currency. In multi-currency mode,
			// both the currency list and the suffixed index map are also required.
			return;
		}
		// 多币种模式下缺少多币种参数时不处理
		if(isMultipleCurrency && (multipleCurrency == null || muitlCurrencyIndexMap == null)) {
			return;
		}
		
		// 生成该行的唯一key：维度成员组合
		List<IDimMember> memComb = AdjustOffsetHelper.getDimMemCombKey(indexmap, effectiveSheet, rowIndex, modelId);
		// The row's dimension combination is the key for all its differences, and rowIndexMap
		// remembers which row produced it. A later row with the same combination overwrites the
		// stored index.
		rowIndexMap.put(memComb, rowIndex);

		// 获取转换前的借方/贷方金额列
		Cell beforeDebitCol = effectiveSheet.getCell(rowIndex, indexmap.get("cvtbeforedebit"));
		Cell beforeCreditCol = effectiveSheet.getCell(rowIndex, indexmap.get("cvtbeforecredit"));
		Cell beforeSummoneyCol = effectiveSheet.getCell(rowIndex, indexmap.get("cvtbeforesummoney"));
		
		Cell debitCell = null;
		Cell creditCell = null;
		Cell summoneyCell = null;
		BigDecimal value = null;
		BigDecimal entryRateValue = null;
		RateModel rateModel = null;
		// 获取科目行汇率number
		String rateNumber = row2Rate.get(rowIndex);
		
		// 生成多币种下，该cell所在组织在转换前、转换后汇率下的差额
		Cell orgCell = effectiveSheet.getCell(rowIndex, indexmap.get("Entity"));
		// A row whose Entity cell has no member id yields no differences, since rate models are
		// keyed by org id and currency.
		if(orgCell == null || orgCell.getUserObject("membid") == null) {
			return;
		}
		String orgId = orgCell.getUserObject("membid") == null ? null : orgCell.getUserObject("membid").toString();
		if(StringUtils.isEmpty(orgId)) {
			return;
		}
		// 遍历该行的所有指定汇率信息，并且生成汇率差异
		for (Map.Entry<String, BigDecimal> entry : rateMap4MultiCurrency.entrySet()) {
			// The source currency is skipped; srcCurrencyNum must be non-null, or equals throws
			// NullPointerException.
			if(srcCurrencyNum.equals(entry.getKey())) {
				// 原币不计算汇率差异
				continue;
			}
			// 获取科目行汇率数据
        	rateModel = orgRateModel.get(orgId + "_" + entry.getKey());
        	if(rateModel == null) {
        		return;
        	}
			entryRateValue = getRate(rateNumber, rateModel);

			// The target currency lives in the unsuffixed columns. Every other currency is found
			// through muitlCurrencyIndexMap under keys such as "debit_<currency>".
			if(cvtCurrencyNum.equals(entry.getKey())) {
				// 转换的主币没有多币种的标识
				debitCell = effectiveSheet.getCell(rowIndex, indexmap.get("debit"));
				creditCell = effectiveSheet.getCell(rowIndex, indexmap.get("credit"));
				summoneyCell = effectiveSheet.getCell(rowIndex, indexmap.get("summoney"));
			}else {
				debitCell = effectiveSheet.getCell(rowIndex, muitlCurrencyIndexMap.get("debit" + "_" + entry.getKey()));
				creditCell = effectiveSheet.getCell(rowIndex, muitlCurrencyIndexMap.get("credit" + "_" + entry.getKey()));
				summoneyCell = effectiveSheet.getCell(rowIndex, muitlCurrencyIndexMap.get("summoney" + "_" + entry.getKey()));
			}

			// The difference is the model's rate (inverted for divide-type models) minus the row's
			// entered rate. Example: model rate 6.50, entered rate 6.45 and cvtbeforedebit 100
			// record 5.00 under that currency and "debit". A zero difference is dropped by
			// addValue2Map.
			BigDecimal rateSubtract = entryRateValue.subtract(entry.getValue());
			
			// Each column contributes only when both its converted cell and its pre-conversion
			// cell are filled.
			if(summoneyCell.getValue() != null && beforeSummoneyCol.getValue() != null) {
				value = ((BigDecimal)beforeSummoneyCol.getValue()).multiply(rateSubtract);
				
				addValue2Map(bcValueMap, memComb, value, "summoney", entry.getKey());
			}
			if(debitCell.getValue() != null && beforeDebitCol.getValue() != null) {
				value = ((BigDecimal)beforeDebitCol.getValue()).multiply(rateSubtract);
				
				addValue2Map(bcValueMap, memComb, value, "debit", entry.getKey());
			}
			if(creditCell.getValue() != null && beforeCreditCol.getValue() != null) {
				value = ((BigDecimal)beforeCreditCol.getValue()).multiply(rateSubtract);
				
				addValue2Map(bcValueMap, memComb, value, "credit", entry.getKey());
			}
		}
	}

	/**
	 * 获取rateModel中编码为rateNumber的汇率
	 *
	 * @param rateNumber 汇率number
	 * @param rateModel RateModel对象
	 *
	 * @return 汇率值
	 */
    private static BigDecimal getRate(String rateNumber, RateModel rateModel) {
        // Multiply-type models return the stored rate, and divide-type models return its
        // reciprocal at 16 decimals, so 8 becomes 0.125. A zero stored rate makes that division
        // throw ArithmeticException.
        boolean isMultiply = rateModel.isMultiply();
        BigDecimal entryRateValue = rateModel.getRateByNumber(rateNumber);
        entryRateValue = isMultiply ? entryRateValue : (BigDecimal.ONE.divide(entryRateValue, 16,
                BigDecimal.ROUND_HALF_UP));
		return entryRateValue;
    }

	/**
	 * 获取当前行所有BCM维度成员组合作为key
	 */
	public static List<IDimMember> getDimMemCombKey(Map<String, Integer> indexmap, Sheet effectiveSheet, int rowIndex, long modelId) {
		// The key list follows indexmap's iteration order, so combinations compare equal across
		// rows only when built from the same map. Their equality then rests on List.equals
		// comparing each IDimMember.
		List<IDimMember> key = new ArrayList<IDimMember>(10);
		Cell cell;
		for (Map.Entry<String, Integer> entry : indexmap.entrySet()) {
			String dimNumber = entry.getKey();
			Integer colIndex = entry.getValue();
			// 过滤掉非维度列、汇率列以及金额列
			if (AdjustModelUtil.NOT_DIMENSION.contains(dimNumber) || dimNumber.startsWith("rate") || dimNumber.startsWith("credit") || dimNumber.startsWith("debit")
					|| dimNumber.startsWith("summoney") ||
			// 存在变更类型维度时，不计入变更类型
					(MemberReader.isExistChangeTypeDimension(MemberReader.findModelNumberById(modelId))
							&& dimNumber.equals("ChangeType")) || dimNumber.equals("bcm_mergenode")) {
				// Skips non-dimension columns, rate and amount columns by prefix, and the
				// ChangeType column when the model has that dimension. The merge-node column is
				// skipped here too and is added beside Entity instead.
				continue;
			}
			cell = effectiveSheet.getCell(rowIndex, colIndex);
			
			// Cells without a member id contribute nothing, so a row with blank dimensions
			// produces a shorter key.
			if (cell.getUserObject("membid") != null) {
				IDimMember member = getMember(cell, dimNumber, modelId);
			  // 如果是组织维度，则同时加入合并节点成员
			  if ("Entity".equals(dimNumber) && indexmap.containsKey("bcm_mergenode")) {
			    // When a merge-node column exists, its member is placed just before the Entity
			    // member. That cell must carry a membid, because getMember parses it.
			    key.add(getMember(effectiveSheet.getCell(rowIndex, indexmap.get("bcm_mergenode")), "bcm_mergenode", modelId));
			  }
			  key.add(member);
			}
		}

		return key;
	}

	/**
	 * 根据编号、ID获取维度成员
	 */
	public static IDimMember getMember(Cell cell, String dimNumber, long modelId) {
		// String.valueOf turns a missing user object into the text "null", which the check below
		// treats as absent.
		String name = String.valueOf(cell.getUserObject("membname"));
		String number = String.valueOf(cell.getUserObject("membnumber"));
		// membid must be present and numeric; otherwise parseLong throws NumberFormatException.
		long id = Long.parseLong(String.valueOf(cell.getUserObject("membid")));
		if("null".equals(name+"")||"null".equals(number+"")||StringUtils.isEmpty(name)||StringUtils.isEmpty(number)){
			// When the name or number is missing, the member is read from the dimension's entity
			// by model and id. The result is written back to the cell, so later calls on the same
			// cell skip the query.
			QFilter qFilter = new QFilter("model", "=", modelId);
			qFilter.and("id", "=", id);
			DynamicObject obj = QueryServiceHelper.queryOne(DimEntityNumEnum.getEntieyNumByNumber(dimNumber), "id,number,name", new QFilter[] { qFilter });
			name = obj.getString("name");
			number = obj.getString("number");
			
			cell.setUserObject("membname", name);
			cell.setUserObject("membnumber", number);
		}
		// The Dimension carries only its number, and the member carries its name, number and id.
		IDimension dim = new Dimension(null, dimNumber, null);
		IDimMember memb = new DimMember(name, number, null, dim);
		memb.setId(id);
		
		return memb;
	}

	/**
	 * 将多币种的列的值和维度组合作为key传入容器，且防止在编辑过程中出现空行（即无意义的key）
	 */
	public static void addValue2Map(Map<String, LinkedHashMap<String, LinkedHashMap<List<IDimMember>, List<BigDecimal>>>> bcValueMap,
			List<IDimMember> memComb, BigDecimal value, String key, String currencyNumber) {
		// 如果为空，则不记录
		if(value == null || (BigDecimal.ZERO.compareTo(value) == 0)) {
			return;
		}
		
		// Null and zero amounts are not recorded, and compareTo ignores scale, so 0.00 counts as
		// zero too. Levels are created on demand: currency, then column sign, then member
		// combination, each keeping insertion order. Repeated values for one combination are
		// appended to its list rather than replacing it.
		if(!bcValueMap.containsKey(currencyNumber)) {
			bcValueMap.put(currencyNumber, new LinkedHashMap<>(16));
		}
		if(!bcValueMap.get(currencyNumber).containsKey(key)) {
			bcValueMap.get(currencyNumber).put(key, new LinkedHashMap<List<IDimMember>, List<BigDecimal>>(16));
		}
		if(!bcValueMap.get(currencyNumber).get(key).containsKey(memComb)) {
			bcValueMap.get(currencyNumber).get(key).put(memComb, new ArrayList<>(10));
		}
		bcValueMap.get(currencyNumber).get(key).get(memComb).add(value);
	}
	
	/**
	 * 将单币种的列的值和维度组合作为key传入容器，且防止在编辑过程中出现空行（即无意义的key）
	 */
	public static void addValue2Map4SingleCurrency(LinkedHashMap<String, LinkedHashMap<List<IDimMember>, List<BigDecimal>>> bcValueMap4SingleCurrency,
			List<IDimMember> memComb, BigDecimal value, String key) {
		
		// 如果为空，则不记录
		if(value == null || (BigDecimal.ZERO.compareTo(value) == 0)) {
			return;
		}
		
		// Same zero filter and layering as addValue2Map, without the currency level.
		if(!bcValueMap4SingleCurrency.containsKey(key)) {
			bcValueMap4SingleCurrency.put(key, new LinkedHashMap<List<IDimMember>, List<BigDecimal>>(16));
		}
		if(!bcValueMap4SingleCurrency.get(key).containsKey(memComb)) {
			bcValueMap4SingleCurrency.get(key).put(memComb, new ArrayList<>(10));
		}
		bcValueMap4SingleCurrency.get(key).get(memComb).add(value);
	}


	/**
	 * 该列是否为借方、贷方、汇率或调整后金额列（可带币种标识）
	 */
	public static boolean isMultiCurrencyCol(String entitySign) {
		if(StringUtils.isEmpty(entitySign)) {
			return false;
		}
		
		// Matches the converted families with or without a currency suffix, such as "summoney_02"
		// or "rate"; cvtbefore columns return false.
		if(entitySign.startsWith("debit") 
				|| entitySign.startsWith("credit") 
				|| entitySign.startsWith("rate") 
				|| entitySign.startsWith("summoney")){
			return true;
		}
		return false;
	}

	/**
	 * 根据SpreadSheet来获取科目具体使用的汇率
	 *
	 * @param sheet 显示的内存容器
	 * @param indexmap 连接spread上的列标识和json的key
	 * @param effectiveRows 有效的excel所在行
	 * @param row2Rate 行号与汇率编码的对应，作为返回
	 * @param modelId 体系id
	 * @param pageCache 页面缓存
	 */
	public static void getRow2RateMap(Sheet sheet, Map<String, Integer> indexmap, List<Integer> effectiveRows, Map<Integer, String> row2Rate, long modelId, IPageCache pageCache) {
		// With per-account rates enabled, each row's rate comes from its account. Otherwise every
		// effective row gets the model's default conversion rate.
		boolean isEntryExchangeRate = RptAdjustEntryCopyHelper.isEntryExchangeRate(modelId);

        if(isEntryExchangeRate){
            // 如果开启了科目维度汇率表
            int accountIndex = indexmap.get("Account");
            for (int i = 0; i < effectiveRows.size(); i++) {
                int rowIndex = effectiveRows.get(i);
                // 获取科目上的汇率设置
                if (sheet.getCell(rowIndex, accountIndex).getUserObject("membid") != null) {
                    String accountId = sheet.getCell(rowIndex, accountIndex).getUserObject("membid").toString();
                    // The account query filters on the model id stored in the page cache under
                    // KEY_MODEL_ID, parsed as a long. Rows with no account member id, or with no
                    // matching account record, get no entry in row2Rate.
                    DynamicObject account = queryAccountByNumber("bcm_accountmembertree", Long.parseLong(pageCache.get("KEY_MODEL_ID")), accountId);
                    if (account != null) {
                        // A blank entryrate falls back to ClosingRate; a set value is mapped
                        // through getRateNumberByEnumValue.
                        if (account.get("entryrate") != null && !"".equals(account.get("entryrate"))) {
                            String rate = (String) account.get("entryrate");
                            getRateNumberByEnumValue(rowIndex, rate, row2Rate);
                        } else{
                            row2Rate.put(rowIndex, "ClosingRate");
                        }
                    }
                }
            }
        }else {
        	// 如果未开启科目维度汇率
        	String rateNumber = AdjustmentServiceHelper.getDefaultCvtRate(modelId);
            for (int i = 0; i < effectiveRows.size(); i++) {
                int rowIndex = effectiveRows.get(i);
                row2Rate.put(rowIndex, rateNumber);
            }
        }
	}

	/**
	 * 根据科目对应的汇率值，对应到所用的汇率rate number上
	 * @param rowIndex 科目所在行
	 * @param rate 汇率值
	 * @param row2Rate map值返回
	 */
	public static void getRateNumberByEnumValue(int rowIndex, String rate, Map<Integer,String> row2Rate) {
		// Codes "1", "2" and "3" map to ClosingRate, AverageRate and UserdefinedRate, and any
		// other code stores the literal "1". A null code would make the string switch throw
		// NullPointerException; getRow2RateMap checks for null before calling.
		switch(rate){
            case "1": {
                row2Rate.put(rowIndex,"ClosingRate");
                break;
            }
            case "2": {
                row2Rate.put(rowIndex,"AverageRate");
                break;
            }
            case "3": {
                row2Rate.put(rowIndex,"UserdefinedRate");
                break;
            }
            default:
                row2Rate.put(rowIndex,"1");
                break;
        }
	}

	/**
	 * 根据科目和维度模型id，获取科目具体值
	 *
	 * @param entityName 实体名
	 * @param modelId 维度模型id
	 * @param accountId 科目valueId
	 * @return 科目的汇率设置
	 */
	public static DynamicObject queryAccountByNumber(String entityName, Object modelId, String accountId) {
        // Filters by model and by the account id converted with LongUtil.toLong. Only entryrate is
        // selected, so the returned object has no other fields.
        QFilter qf = new QFilter("model", "=", modelId);
        QFilter qf2 = new QFilter("id", "=", LongUtil.toLong(accountId));
        return QueryServiceHelper.queryOne(entityName, "entryrate", new QFilter[]{qf, qf2});
    }

	/**
	 * @param adjustModel 调整模版维度
	 *
	 * @return 返回年，场景，期间的组合
	 */
	public static Map<String, Pair<Long, String>> getYearAndScenAndPeriod(AdjustModel adjustModel) {
		String dimNum = null;
		Map<String, Pair<Long, String>> yearAndSenAndPeriod =new HashMap<>(16);
		// Scans the template's common dimension entries and keeps the year, scenario and period
		// members as (id, number) pairs, keyed by the preset dimension numbers. A dimension absent
		// from the entries has no key, and a repeated one keeps its last entry.
		for (DimAndMemberPareEntry e : adjustModel.getCommDimensionEntries()) {
			dimNum = e.getDimension().getNumber();
			if (dimNum == null) {
				continue;
			}
			if (PresetConstant.FY_DIM.equals(dimNum)) {
				yearAndSenAndPeriod.put(PresetConstant.FY_DIM, Pair.onePair(e.getMember().getId(),e.getMember().getNumber()));

			} else if (PresetConstant.SCENE_DIM.equals(dimNum)) {
				yearAndSenAndPeriod.put(PresetConstant.SCENE_DIM, Pair.onePair(e.getMember().getId(),e.getMember().getNumber()));

			} else if (PresetConstant.PERIOD_DIM.equals(dimNum)) {
				yearAndSenAndPeriod.put(PresetConstant.PERIOD_DIM, Pair.onePair(e.getMember().getId(),e.getMember().getNumber()));

			}

		}
		return yearAndSenAndPeriod;
	}
}
