/*
 * Lets a user step through a filtered list of check reports, view each report's formulas and
 * results, and edit its note. On creation it queries the ids of the reports that match a filter
 * passed in the form's custom parameters and keeps them, in display order, in the page cache. It
 * then loads the report named by the "id" parameter. Toolbar clicks move to the previous or next
 * id, save, or quit. When the note has unsaved edits, a confirm box defers the move to
 * confirmCallBack, which can save first. Saving writes the note to every report with the same
 * formulas and context, recomputes their pass status, and upserts note records keyed by dimension
 * combination strings, all in one transaction.
 */
package kd.fi.bcm.formplugin.checkupchk;

import com.alibaba.fastjson.JSONArray;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.chkcheck.model.ChkResultMapFormulaModel;
import kd.fi.bcm.business.chkcheck.model.DimensionCombination;
import kd.fi.bcm.business.formula.express.ExpressParser;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.param.ParamItem;
import kd.fi.bcm.business.serviceHelper.ChkFormulaServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.chkcheck.CHKCheckEffectEnum;
import kd.fi.bcm.common.enums.chkcheck.CHKTypeEnum;
import kd.fi.bcm.common.enums.chkcheck.ChkResultTypeEnum;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.checkupchk.util.NumberQuantileValueUtil;
import kd.fi.bcm.formplugin.util.ReportListUtil;
import kd.fi.bcm.spread.formula.EncoderService;

public class CheckedNoteEditPlugin extends AbstractBaseFormPlugin {
	/**
	 * Page cache key for the JSON list of report ids in navigation order, that is org name
	 * ascending and then result type descending.
	 */
	private String IDS = "ids";
	/**
	 * Page cache key for the id of the report on screen. loadPage writes it, and itemClick and
	 * confirmCallBack read it to find the current position in the id list.
	 */
	private String CURIDS = "curids";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		addItemClickListeners("toolbarap");
	}

	@SuppressWarnings("unchecked")
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		QFilter filter = ReportListUtil.fromJsonArrayToQFilter((JSONArray) getFormCustomParam("filter"));

		// The sort order given here is the order that bar_per and bar_next walk through.
		DynamicObjectCollection docs = QueryServiceHelper.query("bcm_chkreport", "id,org.name,chkresulttype",
				new QFilter[] { filter }, "org.name asc,chkresulttype desc");
		List<Long> ids = new ArrayList<Long>(10);
		for (DynamicObject obj : docs) {
			ids.add(obj.getLong("id"));
		}
		// Stored as JSON because the page cache holds strings. It is deserialized again on every
		// toolbar click and confirm callback.
		getPageCache().put(IDS, SerializationUtils.toJsonString(ids));
		if (getFormCustomParam("id") != null) {
			long reportid = (long) getFormCustomParam("id");
			// If the report was deleted in the meantime, loadPage throws, so the message is shown
			// and the form closes instead of showing empty fields.
			try {
				loadPage(reportid);
			} catch (KDBizException ex) {
				getView().showMessage(ex.getMessage());
				getView().close();
			}
		}
	}

	/**
	 * Fills the form from one report and its formula setting. The formula shown is the translated
	 * left template, then the comparison operator's name, then the translated right template.
	 * Finally it clears the note's dirty flag, records the current id, and shares both objects
	 * through ThreadCache.
	 */
	protected void loadPage(long reportid) {
		DynamicObject obj = BusinessDataServiceHelper.loadSingleFromCache(reportid, "bcm_chkreport");
		if (obj == null) {
			throw new KDBizException(ResManager.loadKDString("报告已经被删除，请刷新列表后重试。", "CheckedNoteEditPlugin_0", "fi-bcm-formplugin", new Object[0]));
		}
		getModel().setValue("chkresulttype", obj.getString("chkresulttype"));
		getModel().setValue("number", obj.getString("chkformula.number"));
		getModel().setValue("name", obj.getString("chkformula.name"));
		String left = "";
		String right = "";
		DynamicObject setobj = BusinessDataServiceHelper.loadSingle(obj.getString("chkformula.id"),
				"bcm_chkformulasetting");
		// Each side is translated only when its template is non-empty; otherwise that side stays
		// "".
		if (StringUtils.isNotEmpty(setobj.getString("lformulatemp"))) {
			left = ChkFormulaServiceHelper.tranFormulas(setobj.getString("lformulatemp"), obj.getLong("model.id"), 1);
		}
		if (StringUtils.isNotEmpty(setobj.getString("rformulatemp"))) {
			right = ChkFormulaServiceHelper.tranFormulas(setobj.getString("rformulatemp"), obj.getLong("model.id"), 1);
		}
		// If comparetype maps to no operator, the two sides are joined with nothing between them.
		if (CHKTypeEnum.getCHKTypeEnumByIndex(setobj.getInt("comparetype")) != null) {
			getModel().setValue("formula", left + CHKTypeEnum.getCHKTypeEnumByIndex(setobj.getInt("comparetype")).getName() + right);
		} else {
			getModel().setValue("formula", left + right);
		}
		String leftF = obj.getString("fulllformula");
		String rightF = obj.getString("fullrformula");
		// With a full formula, the formatted result is spread over the formula's items by
		// addBraket. Without one, the stored result string is shown unchanged.
		if (!StringUtils.isEmpty(leftF)) {
			getModel().setValue("leftresult", addBraket(NumberQuantileValueUtil.change2QuantileValue(obj.getString("leftresult")), leftF));
		} else {
			getModel().setValue("leftresult", obj.getString("leftresult"));
		}
		if (!StringUtils.isEmpty(rightF)) {
			getModel().setValue("rightresult", addBraket(NumberQuantileValueUtil.change2QuantileValue(obj.getString("rightresult")), rightF));
		} else {
			getModel().setValue("rightresult", obj.getString("rightresult"));
		}
		getModel().setValue("result", NumberQuantileValueUtil.change2QuantileValueNoEndZero(obj.getString("calcresultexpr")));
		getModel().setValue("allowamount", NumberQuantileValueUtil.change2QuantileValueNoEndZero(obj.getString("chkformula.allowamount")));
		getModel().setValue("note", obj.getString("note"));
		// The setValue calls above mark the note as changed, so the flag is reset here. Otherwise
		// every navigation would ask to save an untouched note.
		getControl("note").getModel().setDataChanged(false);
		getPageCache().put(CURIDS, String.valueOf(reportid));
		ThreadCache.put("chkreport", obj);
		ThreadCache.put("chkset", setobj);
	}
	
	/**
	 * Builds a model from the full formula and its result, then replaces each placeholder key in
	 * the abstract formula with that key's value. Only negative whole numbers are wrapped in
	 * parentheses: -5 is inserted as (-5), while 3 or -2.5 are inserted as they are.
	 */
	private String addBraket(String result, String formula) {
		ChkResultMapFormulaModel mapFormulaModel = new ChkResultMapFormulaModel(formula, result);
		mapFormulaModel.init();
		String abstractF = mapFormulaModel.getAbstractFormula();
		for (Map.Entry<String, String> entry : mapFormulaModel.entrySet()) {
			String key = entry.getKey();
			StringBuffer formulaExpressinSb = new StringBuffer();
			String value = mapFormulaModel.get(key);
			if (isInteger(value) && Double.valueOf(value).compareTo(Double.valueOf(0)) < 0) {
				formulaExpressinSb.append("(");
				formulaExpressinSb.append(value);
				formulaExpressinSb.append(")");
			} else {
				formulaExpressinSb.append(value);
			}

			// String.replace substitutes every occurrence of the key, not just the first.
			abstractF = abstractF.replace(key, formulaExpressinSb);
		}
		return abstractF;
	}

	private static boolean isInteger(String str) {
		// Matches an optional sign followed by one or more digits only. "12", "-7" and "+3" match;
		// "1.5", "-" and "" do not.
		Pattern pattern = Pattern.compile("^[-\\+]?[\\d]+$");
		return pattern.matcher(str).matches();
	}

	@SuppressWarnings("unchecked")
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String itemKey = evt.getItemKey();
		// The index is the current report's position in the cached list. It is recomputed on every
		// click, because the page cache is the only state kept between requests.
		List<Long> ids = (List<Long>) SerializationUtils.fromJsonString(getPageCache().get(IDS), List.class);
		long id = (long) SerializationUtils.fromJsonString(getPageCache().get(CURIDS), Long.class);
		int index = ids.indexOf(id);
		switch (itemKey) {
		case "bar_per":
			// index > 0 means a previous report exists. The bounds checks here also protect the
			// index - 1 and index + 1 used later in confirmCallBack.
			if (index > 0) {
				// With an unsaved note the move is not made now. The confirm box's callback id
				// tells confirmCallBack which action to finish.
				if (getControl("note").getModel().getDataChanged()) {
					getView().showConfirm(
							ResManager.loadKDString("当前批注已改变，是否需要保存？", "CheckedNoteEditPlugin_5", "fi-bcm-formplugin", new Object[0]),
							MessageBoxOptions.YesNo, new ConfirmCallBackListener("perOrSave"));
					return;
				}
				id = ids.get(index - 1);
				loadPage(id);
			} else {
				getView().showTipNotification(
						ResManager.loadKDString("已经到达第一条。", "CheckedNoteEditPlugin_1", "fi-bcm-formplugin", new Object[0]));
			}
			break;
		case "bar_next":
			// index < size - 1 means a next report exists.
			if (index < ids.size() - 1) {
				if (getControl("note").getModel().getDataChanged()) {
					getView().showConfirm(
							ResManager.loadKDString("当前批注已改变，是否需要保存？", "CheckedNoteEditPlugin_5", "fi-bcm-formplugin", new Object[0]),
							MessageBoxOptions.YesNo, new ConfirmCallBackListener("nextOrSave"));
					return;
				}
				id = ids.get(index + 1);
				loadPage(id);
			} else {
				getView().showTipNotification(
						ResManager.loadKDString("已经到达最后一条。", "CheckedNoteEditPlugin_2", "fi-bcm-formplugin", new Object[0]));
			}
			break;
		case "bar_save":
			saveNote(id);
			break;
		case "bar_quit":
			// Quitting also asks before discarding an edited note; the form closes directly only
			// when nothing changed.
			if (getControl("note").getModel().getDataChanged()) {
				getView().showConfirm(
						ResManager.loadKDString("当前批注已改变，是否需要保存？", "CheckedNoteEditPlugin_5", "fi-bcm-formplugin", new Object[0]),
						MessageBoxOptions.YesNo, new ConfirmCallBackListener("quitOrSave"));
				return;
			} else {
				getView().close();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Saves the note for the report with this id, which is loaded fresh rather than from cache. A
	 * force-pass report refuses an empty note and returns before the dirty flag is cleared. The
	 * note is then stored on matching reports, and one named note entry per dimension combination
	 * found in the left and right formulas is created or overwritten.
	 */
	private void saveNote(long id) {
		String note = getModel().getValue("note").toString();
		String number = getModel().getValue("number").toString();
		DynamicObject obj = BusinessDataServiceHelper.loadSingle(id, "bcm_chkreport");
		if (ChkResultTypeEnum.FORCEPASS.getIndex() == obj.getInt("chkresulttype") && StringUtils.isEmpty(note)) {
			getView().showTipNotification(
					ResManager.loadKDString("强制通过的报告，批注不能为空。", "CheckedNoteEditPlugin_6", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		obj.set("note", note);
		String left = obj.getString("fulllformula");
		String right = obj.getString("fullrformula");
		setChkResultType(note, obj);
		// Combinations from both sides are gathered into one list. That list serves both as the
		// query filter and, after matches are removed, as the set of new records to create.
		List<String> list = getDimCom(left);
		list.addAll(getDimCom(right));
		DynamicObject[] objs = BusinessDataServiceHelper.load("bcm_chknoteinfo",
				"id,note.name,note.description,note.type,dimensionstr",
				new QFilter[] { new QFilter("model", "=", getModelId()), new QFilter("dimensionstr", "in", list) });
		List<DynamicObject> saveObj = new ArrayList<>();
		if (objs != null && objs.length > 0) {
			for (DynamicObject notes : objs) {
				DynamicObjectCollection cols = notes.getDynamicObjectCollection("note");
				String name = String
						.format(ResManager.loadKDString("勾稽批注%s", "CheckedNoteEditPlugin_3", "fi-bcm-formplugin", new Object[0]), number);
				// Starts from a blank entry but reuses an existing entry with the same name.
				// Re-saving therefore overwrites this formula's note instead of adding another.
				DynamicObject item = new DynamicObject(cols.getDynamicObjectType());
				for (DynamicObject col : cols) {
					if (name.equals(col.getString("name"))) {
						item = col;
						break;
					}
				}
				// Removing and re-adding the entry moves it to the end of the collection. Removing
				// a blank entry that was never in it changes nothing.
				cols.remove(item);
				item.set("name", name);
				item.set("description", note);
				item.set("type", "1");
				cols.add(item);
				// Drops the matched combination so that the loop below creates records only for
				// combinations that have none yet.
				list.remove(notes.getString("dimensionstr"));
				saveObj.add(notes);
			}
		}
		List<DynamicObject> savenewObj = new ArrayList<>(list.size());
		for (String dimstr : list) {
			DynamicObject newobj = BusinessDataServiceHelper.newDynamicObject("bcm_chknoteinfo");
			newobj.set("model", getModelId());
			newobj.set("dimensionstr", dimstr);
			DynamicObjectCollection cols = newobj.getDynamicObjectCollection("note");
			DynamicObject item = new DynamicObject(cols.getDynamicObjectType());
			item.set("name", String
					.format(ResManager.loadKDString("勾稽批注%s", "CheckedNoteEditPlugin_3", "fi-bcm-formplugin", new Object[0]), number));
			item.set("description", note);
			item.set("type", "1");
			cols.add(item);
			savenewObj.add(newobj);
		}
		// obj itself is never passed to save. saveLinkReport's query is built from obj's own
		// fields, so it reloads and saves this report along with its siblings. Any failure marks
		// the transaction for rollback and is rethrown, so reports and note records are written
		// together or not at all.
		try (TXHandle tx = TX.required()) {
			try {
				saveLinkReport(obj);
				SaveServiceHelper.save(saveObj.toArray(new DynamicObject[0]));
				SaveServiceHelper.save(savenewObj.toArray(new DynamicObject[0]));
			} catch (Throwable e) { //NOSONAR
				tx.markRollback();
				throw new KDBizException(e.getMessage());
			}
		}
		writeLog(ResManager.loadKDString("修改批注", "", "", new Object[0]),
				String.format(ResManager.loadKDString("%1$s %2$s 修改批注成功", "CheckedNoteEditPlugin_7", "fi-bcm-formplugin", new Object[0]),
						obj.get("chkformula.number"), obj.get("chkformula.name")));
		// Clearing the flag here is what lets confirmCallBack tell a successful save from a
		// refused one.
		getControl("note").getModel().setDataChanged(false);
		getView().showSuccessNotification(
				ResManager.loadKDString("保存成功。", "CheckedNoteEditPlugin_4", "fi-bcm-formplugin", new Object[0]));
	}

	/**
	 * Changes the result type only when the formula's effect type is NoteAndReport. A non-empty
	 * note forces PASS. An empty note recomputes the result: a check with no calcresultexpr passes
	 * when leftresult is "true"; otherwise calcresultexpr is judged by the compare type.
	 */
	private void setChkResultType(String note, DynamicObject obj) {
		CHKCheckEffectEnum ce = CHKCheckEffectEnum.getCHKCheckEffectByIndex(obj.getString("chkformula.chkeffecttype"));
		if (CHKCheckEffectEnum.NoteAndReport == ce) {
			if (StringUtils.isEmpty(note)) {
				BigDecimal allowAmount = obj.getBigDecimal("chkformula.allowamount");
				if (StringUtils.isEmpty(obj.getString("calcresultexpr"))) {
					if (obj.getString("leftresult").equals("true")) {
						obj.set("chkresulttype", ChkResultTypeEnum.PASS.getIndex());
					} else {
						obj.set("chkresulttype", ChkResultTypeEnum.UNPASS.getIndex());
					}
				} else {
					CHKTypeEnum compareType = CHKTypeEnum.getCHKTypeEnumByIndex(obj.getInt("chkformula.comparetype"));
					BigDecimal calcresult = obj.getBigDecimal("calcresultexpr");
					// requireNonNull throws if comparetype maps to no operator. An operator not
					// listed below leaves the result type unchanged.
					switch (Objects.requireNonNull(compareType)) {
					case EQUAL:
						// EQUAL passes within the allowed amount, taken as absolute values. With
						// an allowed amount of 0.5, a result of -0.3 passes and -0.8 fails.
						if (calcresult.abs().compareTo(allowAmount.abs()) > 0) {
							obj.set("chkresulttype", ChkResultTypeEnum.UNPASS.getIndex());
						} else {
							obj.set("chkresulttype", ChkResultTypeEnum.PASS.getIndex());
						}
						break;
					case LARGE_THAN:
						// The remaining operators compare the result with zero. For a result of
						// exactly 0, LARGE_THAN fails but LARGE_EQUALS passes.
						if (calcresult.compareTo(BigDecimal.ZERO) > 0) {
							obj.set("chkresulttype", ChkResultTypeEnum.PASS.getIndex());
						} else {
							obj.set("chkresulttype", ChkResultTypeEnum.UNPASS.getIndex());
						}
						break;
					case LARGE_EQUALS:
						if (calcresult.compareTo(BigDecimal.ZERO) >= 0) {
							obj.set("chkresulttype", ChkResultTypeEnum.PASS.getIndex());
						} else {
							obj.set("chkresulttype", ChkResultTypeEnum.UNPASS.getIndex());
						}
						break;
					case LESS_THAN:
						if (calcresult.compareTo(BigDecimal.ZERO) < 0) {
							obj.set("chkresulttype", ChkResultTypeEnum.PASS.getIndex());
						} else {
							obj.set("chkresulttype", ChkResultTypeEnum.UNPASS.getIndex());
						}
						break;
					case LESS_EQUALS:
						if (calcresult.compareTo(BigDecimal.ZERO) <= 0) {
							obj.set("chkresulttype", ChkResultTypeEnum.PASS.getIndex());
						} else {
							obj.set("chkresulttype", ChkResultTypeEnum.UNPASS.getIndex());
						}
						break;
					case NOT_EQUALS:
						if (calcresult.compareTo(BigDecimal.ZERO) != 0) {
							obj.set("chkresulttype", ChkResultTypeEnum.PASS.getIndex());
						} else {
							obj.set("chkresulttype", ChkResultTypeEnum.UNPASS.getIndex());
						}
						break;
					default:
						break;
					}
				}
			} else {
				obj.set("chkresulttype", ChkResultTypeEnum.PASS.getIndex());
			}
		}
	}

	/**
	 * Finds every report with the same model, formula, org, year, scenario, period and currency
	 * whose full left and right formulas equal obj's. It gives each one obj's note and recomputes
	 * each one's own result type. The selected fields are exactly those that setChkResultType
	 * reads.
	 */
	private void saveLinkReport(DynamicObject obj) {
		QFilter qm = QFilter.of("model = ? and chkformula = ? and org =? and year =? and scenario =? and period=? and currency=?",
				obj.getLong("model.id"), obj.getLong("chkformula.id"), obj.getLong("org.id"), obj.getLong("year.id"),
				obj.getLong("scenario.id"), obj.getLong("period.id"), obj.getLong("currency.id"));
		DynamicObject[] objs = BusinessDataServiceHelper.load("bcm_chkreport",
				"id,note,chkresulttype,fulllformula,fullrformula,chkformula.chkeffecttype,calcresultexpr,leftresult,chkformula.allowamount,chkformula.comparetype",
				new QFilter[] { qm });
		List<DynamicObject> edit = new ArrayList<>();
		if (objs != null) {
			String comleft = obj.getString("fulllformula");
			String comright = obj.getString("fullrformula");
			for (DynamicObject chk : objs) {
				String left = chk.getString("fulllformula");
				String right = chk.getString("fullrformula");
				if (comleft.equals(left) && comright.equals(right)) {
					edit.add(chk);
				}
			}
		}
		if (!edit.isEmpty()) {
			String note = obj.getString("note");
			// Each report is judged on its own calcresultexpr and leftresult, so reports sharing
			// one note can still end with different result types.
			edit.forEach(e -> {
				e.set("note", note);
				setChkResultType(note, e);
			});
			SaveServiceHelper.save(edit.toArray(new DynamicObject[0]));
		}
	}

	private List<String> getDimCom(String formula) {
		if (StringUtils.isEmpty(formula)) {
			return new ArrayList<>(1);
		}
		List<String> list = new ArrayList<>(10);
		ExpressParser parser = new ExpressParser();
		EncoderService coder = new EncoderService();
		Pair<String, List<IFormula>> pair = Pair.onePair(null, null);
		try {
			pair = parser.parse(formula, coder);
		} catch (Exception e) {
			throw new KDBizException(e.getMessage());
		}
		if (pair.p2 == null) {
			return list;
		}
		for (IFormula f : pair.p2) {
			if (f.getName().equalsIgnoreCase("V")) {
				Map<String, String> map = new HashMap<>(16);
				for (int i = 0; i < f.getParamList().size(); i++) {
					ParamItem pi = f.getParamList().get(i);
					// Each parameter reads as shortnumber.member: the part before the first dot is
					// the dimension's short number, and the part after it is the member.
					String shortnumber = pi.toString().split("\\.")[0];
					if (shortnumber.equals("@TMP")) {
						continue;
					}
					String member = pi.toString().split("\\.")[1];
					// Each parameter costs one query, which maps the short number to the
					// dimension's full number within the current model.
					DynamicObject dim = QueryServiceHelper.queryOne("bcm_dimension", "number",
							new QFilter[] { new QFilter("model", "=", getModelId()), new QFilter("shortnumber", "=", shortnumber) });
					// If the same dimension appears twice in one V call, the later member wins.
					map.put(dim.getString("number"), member);
				}
				DimensionCombination dimCombination = new DimensionCombination(getModelId());
				dimCombination.putAll(map);
				list.add(dimCombination.getDimensionCombineStr());
			}
		}
		return list;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void confirmCallBack(MessageBoxClosedEvent mbce) {
		super.confirmCallBack(mbce);
		String callBackId = mbce.getCallBackId();
		long id = (long) SerializationUtils.fromJsonString(getPageCache().get(CURIDS), Long.class);
		List<Long> ids = (List<Long>) SerializationUtils.fromJsonString(getPageCache().get(IDS), List.class);
		int index = ids.indexOf(id);
		if ("perOrSave".equals(callBackId) || "nextOrSave".equals(callBackId) || "quitOrSave".equals(callBackId)) {
			if (MessageBoxResult.Yes == mbce.getResult()) {
				saveNote(id);
			}
			// Proceeds if the user declined to save, or if the save cleared the dirty flag. A
			// refused save, such as an empty note on a force-pass report, keeps the user on the
			// current report.
			if (MessageBoxResult.Yes != mbce.getResult() || !getControl("note").getModel().getDataChanged()) {
				if ("perOrSave".equals(callBackId)) {
					id = ids.get(index - 1);
					loadPage(id);
				} else if ("nextOrSave".equals(callBackId)) {
					id = ids.get(index + 1);
					loadPage(id);
				} else {
					getView().close();
				}
			}
		}
	}
}
