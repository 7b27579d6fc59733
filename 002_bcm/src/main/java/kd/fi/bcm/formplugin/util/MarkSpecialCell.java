/*
 * Draws and clears the cell tags that outline floating report areas on a spread control, by
 * sending setCellTag calls through the client view proxy. Each tag is a map of row r, column c,
 * state st and a pos list, where pos 0 marks a start cell and 2 an end cell. markSpecialCells tags
 * or untags the two corner cells of an area. drawMarkPoint uses it to untag the areas of a spread
 * stored by cacheOldFloat and then tag the new spread's areas. clearAreaMarkPoint untags every
 * border cell of an area rather than only its corners.
 */
package kd.fi.bcm.formplugin.util;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.util.StringUtils;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.Point;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;

/**
 * 标记特殊的单元格
 */
public class MarkSpecialCell {

	/**
	 * Page-cache key under which cacheOldFloat stores the serialized SpreadManager that
	 * drawMarkPoint later reads back to untag.
	 */
	public static final String OLDSPREAD = "oldspread";

	/**
	 * 标记特殊的单元格
	 * 通过报表控件的setCellTag方法实现
	 *
	 * @param mark：                  true:sp标记，false，取消sp标记
	 * @param view                    当前视图
	 * @param positionInfoOrBasePoint positionInfoOrBasePoint可以是单个PositionInfo或者BasePointInfo
	 */
	public static void markSpecialCells(Object positionInfoOrBasePoint, boolean mark, IFormView view, String spreadkey) {
		List<BasePointInfo> baseinfo = null;
		PositionInfo positionInfo = null;
		// A PositionInfo with extend info takes the corner path below, and one without it has its
		// base points tagged. A PositionInfo whose base point list is null also ends up on the
		// corner path, because baseinfo stays null.
		if (positionInfoOrBasePoint instanceof PositionInfo) {
			positionInfo = (PositionInfo) positionInfoOrBasePoint;
			if (positionInfo.getExtendInfo() == null) {
				baseinfo = ((PositionInfo) positionInfoOrBasePoint).getBasePoints();
			}
		} else if (positionInfoOrBasePoint instanceof BasePointInfo) {
			baseinfo = Collections.singletonList((BasePointInfo) positionInfoOrBasePoint);
		} else {
			throw new KDBizException(ResManager.loadKDString("请传入PositionInfo或者BasePointInfo类型，如需支持其他类型请自行添加",
					"MarkSpecialCell_0", "fi-bcm-formplugin"));
		}

		//处理报表扩展区周边范围
		if (positionInfo != null && baseinfo == null) {
			//两个角单元格用tag标记
			String[] split = positionInfo.getAreaRange().split(":");
			// The range text is split at the colon into start and end cells, and each Point's y is
			// sent as row r and its x as column c.
			Point startPoint = ExcelUtils.pos2Point(split[0]);
			Point endPoint = ExcelUtils.pos2Point(split[1]);

			Map<String, Object> features = new HashMap<>();
			features.put("r", startPoint.y);
			features.put("c", startPoint.x);
			features.put("st", mark);
			features.put("pos", Lists.newArrayList(0));//第一个角
			// Two separate calls, each carrying a one-element list, tag the start corner with pos
			// 0 and the end corner with pos 2. The method then returns, so base points are not
			// processed as well.
			view.getService(IClientViewProxy.class).invokeControlMethod(spreadkey, "setCellTag",
					new Object[]{Lists.newArrayList(features)});

			Map<String, Object> endFeatures = new HashMap<>();
			endFeatures.put("r", endPoint.y);
			endFeatures.put("c", endPoint.x);
			endFeatures.put("st", mark);
			endFeatures.put("pos", Lists.newArrayList(2));//第二个角
			view.getService(IClientViewProxy.class).invokeControlMethod(spreadkey, "setCellTag",
					new Object[]{Lists.newArrayList(endFeatures)});
			return;
		}
		if (baseinfo != null) {
			//只处理两个角
			for (BasePointInfo base : baseinfo) {
				String range = base.getDynaRange();
				int y_end = -1;
				if (StringUtils.isNotEmpty(range)) {
					String[] array = range.split(":");
					int[] start = ExcelUtils.pos2XY(array[0]);
					int[] end = ExcelUtils.pos2XY(array[1]);
					int x_start = start[0];
					int y_start = start[1];
					int x_end = end[0];
					y_end = end[1];

					Map<String, Object> features = new HashMap<>();
					features.put("r", y_start);
					features.put("c", x_start);
					features.put("st", mark);
					features.put("pos", Lists.newArrayList(0));//第一个角
					view.getService(IClientViewProxy.class).invokeControlMethod(spreadkey, "setCellTag",
							new Object[]{Lists.newArrayList(features)});

					Map<String, Object> endFeatures = new HashMap<>();
					endFeatures.put("r", y_end);
					endFeatures.put("c", x_end);
					endFeatures.put("st", mark);
					endFeatures.put("pos", Lists.newArrayList(2));//第二个角
					view.getService(IClientViewProxy.class).invokeControlMethod(spreadkey, "setCellTag",
							new Object[]{Lists.newArrayList(endFeatures)});
				}
			}
		}
	}

	/**
	 * Serializes the whole SpreadManager into the page cache so the next drawMarkPoint call can
	 * untag the areas it held. A later call replaces the stored entry.
	 */
	public static void cacheOldFloat(IPageCache pageCache, SpreadManager spread) {
		pageCache.put(OLDSPREAD, ObjectSerialUtil.toByteSerialized(spread));
	}

	public static void drawMarkPoint(IPageCache pageCache, IFormView view, SpreadManager newspread, String spreadkey, boolean isclean) {
		//先取消缓存中旧报表的浮动区域标记，再标记新报表的浮动区域
		SpreadManager lastsm;
		String serial = pageCache.get(OLDSPREAD);
		if (StringUtils.isNotEmpty(serial)) {
			lastsm = (SpreadManager) ObjectSerialUtil.deSerializedBytes(serial);
			for (PositionInfo pif : lastsm.getAreaManager().getPostionInfoSet()) {
				markSpecialCells(pif, false, view, spreadkey);
			}
		}
		for (PositionInfo pif : newspread.getAreaManager().getPostionInfoSet()) {
			markSpecialCells(pif, true, view, spreadkey);
		}
		// With isclean false the old spread stays cached and is untagged again on the next call.
		if (isclean) {
			pageCache.remove(OLDSPREAD);
		}
	}

	/**
	 * Overload that always removes the cached spread after drawing.
	 */
	public static void drawMarkPoint(IPageCache pageCache, IFormView view, SpreadManager newspread, String spreadkey) {
		drawMarkPoint(pageCache, view, newspread, spreadkey, true);
	}

	/**
	 * 清除范围内的标记点
	 */
	public static void clearAreaMarkPoint(Object pif, IFormView view, String spreadkey) {
		List<BasePointInfo> baseinfo = new ArrayList<>();
		List<PositionInfo> positionInfoList = new ArrayList<>(16);
		// A single PositionInfo contributes only its base points, even when it has extend info.
		// Only a SpreadManager also collects extended positions for the border clearing below.
		if (pif instanceof PositionInfo) {
			baseinfo = ((PositionInfo) pif).getBasePoints();
		} else if (pif instanceof BasePointInfo) {
			baseinfo = Collections.singletonList((BasePointInfo) pif);
		} else if (pif instanceof SpreadManager) {
			for (PositionInfo ps : ((SpreadManager) pif).getAreaManager().getPostionInfoSet()) {
				baseinfo.addAll(ps.getBasePoints());
				if (ps.getExtendInfo() != null) {
					positionInfoList.add(ps);
				}
			}
		} else {
			throw new KDBizException(ResManager.loadKDString("请传入PositionInfo或者BasePointInfo类型，如需支持其他类型请自行添加",
					"MarkSpecialCell_0", "fi-bcm-formplugin"));
		}

		if (!positionInfoList.isEmpty()) {
			//处理周边范围
			for (PositionInfo positionInfo : positionInfoList) {
				String[] split = positionInfo.getAreaRange().split(":");
				Point startPoint = ExcelUtils.pos2Point(split[0]);
				Point endPoint = ExcelUtils.pos2Point(split[1]);

				// For each extended area, one call per row untags its left and right column cells,
				// and one call per column untags its top and bottom row cells. A 3 by 3 area
				// therefore takes six calls of two cells each, and each corner is untagged twice.
				for (int j = startPoint.y; j <= endPoint.y; j++) {
					List<Map<String, Object>> list = new ArrayList<>(16);
					list.add(getSetCellTagMap(j, startPoint.x, false, 0));
					list.add(getSetCellTagMap(j, endPoint.x, false, 2));
					view.getService(IClientViewProxy.class).invokeControlMethod(spreadkey, "setCellTag",
							new Object[]{list});
				}

				for (int i = startPoint.x; i <= endPoint.x; i++) {
					List<Map<String, Object>> list = new ArrayList<>(16);
					list.add(getSetCellTagMap(startPoint.y, i, false, 0));
					list.add(getSetCellTagMap(endPoint.y, i, false, 2));
					view.getService(IClientViewProxy.class).invokeControlMethod(spreadkey, "setCellTag",
							new Object[]{list});
				}
			}

		}

		//处理动态区域的边框
		for (BasePointInfo base : baseinfo) {
			String range = base.getDynaRange();
			int y_end = -1;
			if (StringUtils.isNotEmpty(range)) {
				String[] array = range.split(":");
				int[] start = ExcelUtils.pos2XY(array[0]);
				int[] end = ExcelUtils.pos2XY(array[1]);
				int x_start = start[0];
				int y_start = start[1];
				int x_end = end[0];
				y_end = end[1];
				//处理左右方线条
				for (int j = y_start; j <= y_end; j++) {
					List<Map<String, Object>> list = new ArrayList<>(16);
					list.add(getSetCellTagMap(j, x_start, false, 0));
					list.add(getSetCellTagMap(j, x_end, false, 2));
					view.getService(IClientViewProxy.class).invokeControlMethod(spreadkey, "setCellTag",
							new Object[]{list});
				}
				//处理上下方线条
				for (int i = x_start; i <= x_end; i++) {
					List<Map<String, Object>> list = new ArrayList<>(16);
					list.add(getSetCellTagMap(y_start, i, false, 0));
					list.add(getSetCellTagMap(y_end, i, false, 2));
					view.getService(IClientViewProxy.class).invokeControlMethod(spreadkey, "setCellTag",
							new Object[]{list});
				}
			}
		}
	}

	/**
	 * Builds one setCellTag entry. element goes into a single-item pos list, so callers pass 0 for
	 * a start-side cell and 2 for an end-side cell.
	 */
	public static Map<String, Object> getSetCellTagMap(int r, int c, boolean st, int element) {
		Map<String, Object> features = new HashMap<>(16);
		features.put("r", r);
		features.put("c", c);
		features.put("st", st);
		features.put("pos", Lists.newArrayList(element));
		return features;
	}

}
