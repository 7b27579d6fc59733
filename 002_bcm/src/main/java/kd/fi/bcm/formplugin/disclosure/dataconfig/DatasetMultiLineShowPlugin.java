/*
 * Shows a read-only multi-row table built at runtime from rows passed in the 'result' form
 * parameter. afterCreateNewData deserializes the parameter into a list of column-to-value maps and
 * takes the first map's keys as the columns. It then has createTable build the entry 'entryentity'
 * and load it into the view, adds rows, and writes each map's values by row index. The table must
 * be built before values are set, because the field keys exist only once the page is loaded.
 */
package kd.fi.bcm.formplugin.disclosure.dataconfig;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import kd.bos.dataentity.entity.LocaleString;
import kd.fi.bcm.business.page.model.Page;
import kd.fi.bcm.business.page.model.TextEditElement;
import kd.fi.bcm.business.page.model.entry.DynamicEntry;
import kd.fi.bcm.formplugin.AbstractBaseDMListPlugin;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;

/**
 * 
 * 列配置列表多行文本框界面
 * 
 * 
 */
public class DatasetMultiLineShowPlugin extends AbstractBaseDMListPlugin implements DynamicPage {

	private static final String KEY_ENTRYENTITY = "entryentity";

	/**
	 * Matched case-insensitively and always placed as the last column.
	 */
	private static final String FMONEY = "FMONEY";
	
	@Override
	public void initialize() {
		super.initialize();
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);

		String result = (String) this.getFormCustomParam("result");
		if (result == null || result.isEmpty()) {
			return;
		}
		List<Map<String, Object>> dataList = (List<Map<String, Object>>) deSerializedBytes(result);
		if (dataList == null || dataList.isEmpty()) {
			return;
		}

		List<String> cols = new ArrayList<>(32);
		// Only the first row's keys define the columns; a key that appears only in later rows has
		// no matching field.
		cols.addAll(dataList.get(0).keySet());

		createTable(cols);
		if (dataList.size() > 1) {
			// One row fewer than the list length is requested, and values are then written
			// starting at row index 0.
			this.getModel().batchCreateNewEntryRow(KEY_ENTRYENTITY, dataList.size() - 1);
		}

		int index = 0;
		for (Map<String, Object> dataMap : dataList) {
			// Empty maps are skipped without advancing index, so later rows move up; with three
			// maps and the second empty, rows 0 and 1 are filled.
			if (dataMap == null || dataMap.isEmpty()) {
				continue;
			}
		
			Iterator<Entry<String, Object>> iterator = dataMap.entrySet().iterator();
			while (iterator.hasNext()) {
				Entry<String, Object> data = iterator.next();
				String key = data.getKey();
				// A key of the form 'sign=name' is written to field sign, the same field key
				// createTable gave it.
				if (key.contains("=")) {
					key = key.split("=")[0];
				}
				this.getModel().setValue(key, data.getValue(), index);
			}
			index += 1;
		}
	}

	/**
	 * 创建多行表格
	 * 
	 * 
	 */
	private List<String> createTable(List<String> cols) {

		List<String> colNames = new ArrayList<>(10);
		/*
		 * 创建page
		 */
		Page page = new Page();
		DynamicEntry entry = new DynamicEntry("entryentity");

		LocaleString width = new LocaleString("10%");

		boolean isContainFmoney = false;
		for (String param : cols) {
			
			String sign;
			String name;
			// 'sign=name' gives field key sign and caption name; a bare key serves as both.
			if (param.contains("=")) {
				String[] split = param.split("=");
				sign = split[0];
				name = split[1];
			} else {
				if (FMONEY.equalsIgnoreCase(param)) {
					isContainFmoney = true;
					continue;
				} else {
					name = param;
					sign = param;
				}
			}
			TextEditElement textEditElement = createTextEditElement(name, sign, width, 1);
			// This replaces the 'new,edit,view' lock set in createTextEditElement.
			textEditElement.setLock("new,edit");
			entry.addElement(textEditElement);

			colNames.add(sign);
		}

		if (isContainFmoney) {
			// 金额列放在最后
			TextEditElement textEditElement = createTextEditElement(FMONEY, FMONEY, width, 1);
			textEditElement.setLock("new,edit");
			entry.addElement(textEditElement);

			colNames.add(FMONEY);
		}

		page.addEntry(entry);
		this.setPage(this.getView(), page);// 将page加载到界面
		page.updatePage(this.getView());
	
		return colNames;

	}

	private TextEditElement createTextEditElement(String name, String sign, LocaleString width, int editStyle) {
		TextEditElement textEditElement = new TextEditElement(name, sign, "");
		textEditElement.setEditStyle(editStyle);
		textEditElement.setWidth(width);
		textEditElement.setLock("new,edit,view");

		return textEditElement;
	}
}
