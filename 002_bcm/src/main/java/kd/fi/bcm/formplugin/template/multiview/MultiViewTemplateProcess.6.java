package kd.fi.bcm.formplugin.template.multiview;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.log.DataPermLogHelper;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.TemplateServiceHelper;
import kd.fi.bcm.business.template.model.AreaRangeEntry;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.util.EntityVersioningUtil;
import kd.fi.bcm.business.util.TemplateUtil;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.enums.log.DataPermLogMultiLangEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.fel.common.ArrayUtils;
import kd.fi.bcm.formplugin.linkagemapping.util.LinkageMappingUtil;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.spread.SpreadUtils;
import kd.fi.bcm.formplugin.template.AbstractTemplateBasePlugin;
import kd.fi.bcm.formplugin.template.ICommunicateBtwForm;
import kd.fi.bcm.formplugin.template.multiview.validators.TemplateVerification;
import kd.fi.bcm.formplugin.template.util.TemplateExtendModelRefUtil;
import kd.fi.bcm.formplugin.util.TemplateDimSettingUtil;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.FreeStyleTemplateFinalBuilder;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInnerLineInfo;
import kd.fi.bcm.spread.domain.view.event.IAfterEventHandle;
import kd.fi.bcm.spread.util.GZIPUtils;

import org.apache.commons.lang3.ObjectUtils;

/**
 * Form plugin that edits a multi-view template and saves it as a single transaction.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class MultiViewTemplateProcess extends AbstractTemplateBasePlugin implements IAfterEventHandle, ICommunicateBtwForm, MainPage {

	private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(MultiViewTemplateProcess.class);


	/**
	 * 校验成员选择条件
	 *
	 * @return
	 */
	private boolean checkMembSettingConditional() {

		// The checks run in order: at least one area exists, the selection overlaps an area, and
		// that area has a data start position.
		if (getTemplateModel().getAreaRangeEntries().size() == 0) {
			getView().showTipNotification(ResManager.loadKDString("请先设置区域。", "MultiViewTemplateProcess_32", "fi-bcm-formplugin"));
			return false;
		}
		AreaRangeEntry e = getOverlapAreaRange(getSpreadSelector().getRect());
		if (e == null) {
			getView().showTipNotification(ResManager.loadKDString("选择位置未设置区域信息。", "MultiViewTemplateProcess_33", "fi-bcm-formplugin"));
			return false;
		}
		if (StringUtils.isEmpty(e.getStartPosition())) {
			getView().showTipNotification(ResManager.loadKDString("未设置数据开始位置，请设置。", "MultiViewTemplateProcess_34", "fi-bcm-formplugin"));
			return false;
		}
		return true;
	}

	private boolean isOnRowOrColSetting(int r, int c) {
		// Builds a one-cell range such as "C3:C3" so the overlap lookup can test a single cell.
		String area = ExcelUtils.xy2Pos(c, r) + ":" + ExcelUtils.xy2Pos(c, r);
		PositionInfo p = getOverlapPosition(area);
		if (p != null) {
			int[] startXY = ExcelUtils.pos2XY(p.getStartPosition());
			int[] endXY = ExcelUtils.pos2XY(p.getAreaRange().split(":")[1]);
			// True when the cell lies on the start column between the start row and the end row,
			// or on the start row between the start column and the end column. For a start of B2
			// and a range ending at D5, B4 and C2 qualify but C3 does not.
			if ((startXY[0] == c && startXY[1] <= r && endXY[1] >= r) || (startXY[1] == r && c >= startXY[0] && c <= endXY[0])) {
				return true;
			}
		}
		return false;
	}


	/**
	 * 保存模板
	 *
	 * @param spreadJson
	 */
	public void actionSave(String spreadJson) {
		// Saving happens only from the style tab. On any other tab the pending "dosave" flag is
		// cleared.
		if (!"tab_style".equals(getCurrentViewTab())) {
			getPageCache().remove("dosave");
			return;
		}

		TemplateModel template = getTemplateModel();

		// The dimension check runs only for save-by-dimension templates that already have areas
		// and are not single external-model templates.
		if (template.isSaveByDim()
			&& !template.getAreaRangeEntries().isEmpty()
			&& !TemplateExtendModelRefUtil.isSingleExtTemplate(getSpreadModel(), template)
			&& !TemplateDimSettingUtil.checkDimension(this, template)) {
			getView().showTipNotification(ResManager.loadKDString("出现新增的维度，请查看维度设置选择新维度成员。", "MultiViewTemplateProcess_35", "fi-bcm-formplugin"));
			return;
		}

		// 传单位数据
		this.getEffectiveSheet().putUserObject("dataunit", Integer.parseInt(template.getDataUnit()));
		template.setModifierId(this.getUserId());
		template.setModifyTime(this.getCurrentSysTime());

		// 清除数据区域的值
		spreadJson = new TemplateVerification(this, "template_spread").clearValueOfDataArea(spreadJson);
		// An empty result keeps the previously stored spread JSON.
		if (StringUtils.isNotEmpty(spreadJson)) {
			template.setSpreadJson(spreadJson);
		}

		// 取最新的sheet页内容
		// 设置sheet页名称等于模板名称
		// 获取页面中所有的sheet

		JSONObject object = toJsonObject(spreadJson);
		assert object != null;
		JSONObject sheets = (JSONObject) object.get("sheets");

		String temName = this.getTemplateModel().getName();
		for (Map.Entry<String, Object> entry : sheets.entrySet()) {
			String k = entry.getKey();
			JSONObject sheet = (JSONObject) entry.getValue();
			JSONObject data = (JSONObject) sheet.get("data");
			JSONObject dataTable = (JSONObject) data.get("dataTable");
			setTemplateLockedCellStatus(dataTable);
			// Sheet names are capped at 31 characters. For example, a 40-character template name
			// keeps only its first 31.
			if (temName.length() > 31) {
				temName = temName.substring(0, 31);
			}

			if (!k.equals(temName)) {
				// Re-keys the sheet under the template name. It copies the sheet under the new key
				// and then drops the old key, so later code finds it by temName.
				sheets.put(temName, ObjectUtils.clone(sheets.get(k)));
				sheets.remove(k);
			}

			JSONObject name = (JSONObject) sheets.get(temName);
			name.put("name", temName);
		}

		// Runs after the renaming so formulas see the final sheet name.
		new TemplateVerification(this, "template_spread").sycFormulas(sheets);
		// 同步spreadModel中的sheetname
		this.getSpreadModel().getBook().getSheet(0).setSheetName(temName);

		// 校验未设置成员的浮动单元格
		SpreadManager spreadManager = this.getSpreadModel();
		Set<PositionInfo> postionInfoSet = spreadManager.getAreaManager().getPostionInfoSet();
		HashMap<String, List<String>> messageMap = Maps.newHashMapWithExpectedSize(16);
		for (PositionInfo positionInfo : postionInfoSet) {
			String areaRange = positionInfo.getAreaRange();
			List<String> messageList = Lists.newArrayListWithExpectedSize(16);
			for (BasePointInfo basePoint : positionInfo.getBasePoints()) {
				String dynaRange = basePoint.getDynaRange();
				for (BasePointInnerLineInfo basePointInnerLineInfo : basePoint.getBasePointInnerLineInfo()) {
					// Hidden lines are ignored. A base point is reported once, at its first
					// visible line that has no member scope.
					if (!basePointInnerLineInfo.isIshide() && kd.bos.orm.util.CollectionUtils.isEmpty(basePointInnerLineInfo.getDynaMembScopes())) {
						messageList.add(dynaRange);
						break;
					}
				}
			}

			if (!kd.bos.orm.util.CollectionUtils.isEmpty(messageList)) {
				messageMap.put(areaRange, messageList);
			}
		}
		StringBuilder sb = new StringBuilder();
		if (!kd.bos.orm.util.CollectionUtils.isEmpty(messageMap)) {
			for (Map.Entry<String, List<String>> entry : messageMap.entrySet()) {
				for (String message : entry.getValue()) {
					sb.append(ResManager.loadKDString("数据区域", "TemplateFloatSettingPlugin_38", "fi-bcm-formplugin")).append(entry.getKey()).append('、').append(ResManager.loadKDString("浮动范围", "TemplateFloatSettingPlugin_39", "fi-bcm-formplugin")).append(message).append('，');
				}

			}
			// This is only a warning, and the save continues.
			getView().showTipNotification(String.format(ResManager.loadKDString("%s未设置浮动成员范围", "MultiViewTemplateProcess_97", "fi-bcm-formplugin"), sb.toString()));
		}

		//自定义模板保存，将数据区域公式先暂时存起来，最后再保存
		//获取单元格公式
		List<Integer> changeFormulaCellIds = new ArrayList<>(10);
		DynamicObject[] allCellFormulas = null;
		//支持新自定义模板时才计算需要保存的单元格公式
		if (ConfigServiceHelper.getBoolParam(Long.valueOf(getModelId()), "isSupportNewMytemplate")) {
			allCellFormulas = getAllCellFormulasDy(spreadManager, template.getId(), " ", changeFormulaCellIds);
		}
        // 移除科目成员公式
		String rptjson = TempFormulaUtil.removeAccFormula(this.getSpreadModel(), object);
		template.setRptSpreadJson(rptjson);

		// --保存一份当前填报页面的spread
		String serial = getSpreadModelSerial();
		// Deserialised from the serial into a separate instance, so the layout rebuild below works
		// on the copy and not on the page's model.
		SpreadManager spreadCopy = JsonSerializerUtil.toSpreadManager(serial);

		FreeStyleTemplateFinalBuilder builder = new FreeStyleTemplateFinalBuilder(spreadCopy, template);
		// 模板报表样式重算区域大小和布局
		builder.doBuildReport(true, false);

		// 保存空间属性关联
		template.setVarJson(this.getPageCache().get("mapposforeb"));
		template.setVarBase(this.getTemplateModel().getVarBase());

		if (template.getEffectiveDate() == null) {
			// A later version with no effective date only gets a warning and the save goes on. A
			// null version or version 1 defaults to the model's begin date with status "1".
			if (template.getVersionNumber() != null && template.getVersionNumber().compareTo(new BigDecimal(1)) != 0) {
				getView().showTipNotification(ResManager.loadKDString("模板需要维护版本生效日期，请点击版本化按钮进行维护。", "MultiViewTemplateProcess_94", "fi-bcm-formplugin"));
			} else {
				template.setEffectiveDate(EntityVersioningUtil.getModelBeginDate(Long.valueOf(getModelId())));
				template.setStatus("1");
			}
		} else {
			long id = template.getId();
			// With an effective date already set, the status is reloaded from the stored record.
			DynamicObject doj = QueryServiceHelper.queryOne("bcm_templateentity", "status", new QFilter("id", "=", Long.valueOf(id)).toArray());
            if(doj!=null){
                String status = doj.getString("status");
                template.setStatus(status);
            }
		}
 
		// A true result stops the save before anything is written.
		if (this.correctAcctCellLeaf(spreadCopy))
			return;

		// 拼装查询条件（查询重复编码的模板，重复条件包括体系、编码，剔除自身、分组一致的）
		QFilter filter = new QFilter("model", "=", Long.valueOf(template.getModelId()));
		// Versions in the template's own group are excluded, so only another group reusing the
		// number counts as a duplicate.
		filter = filter.and(new QFilter("number", "=", template.getNumber())).and(new QFilter("group", "!=", Long.valueOf(template.getGroup())));
		// 获取所有的常规模板（剔除助记模板）
		filter = filter.and("templatetype", "in", TemplateTypeEnum.getCommonTemplateType());
		if (QueryServiceHelper.exists("bcm_templateentity", new QFilter[] { filter })) {
			getView().showTipNotification(
					String.format(ResManager.loadKDString("同一体系下已经存在编码为%s的模板!", "MultiViewTemplateProcess_36", "fi-bcm-formplugin"), template.getNumber()));
		} else {
			// 扫描模板成员并填充到模板对象
			this.ScanSpreadMemberFill2TemplateModel(this.getSpreadModel(), spreadCopy, template);



			// 此时需要将页面上的模板归集到模板对象中
			template.setData(this.getSpreadModelSerial());
			// 保存模板类型
			template.setTemplateType(this.findTemplateType(spreadCopy).getType());


			// 按维度保存时使用副本的序列化数据
			if (template.isSaveByDim())
				template.setRptData(this.getSpreadModelSerial(spreadCopy));
			else
				template.setRptData(serial);



			// 封装模型DynamicObject，给后面备份用
			DynamicObject t = template.genDynamicObject();

			// 更新templateModel的缓存
			TemplateServiceHelper.cacheTemplateWholeModel(new TemplateModel[] { template });
			//获取需要删除的机构的模板单元格
			Set<Integer> deleteCellIds = new HashSet<>(16);
			if (getPageCache().get("cellIds") != null) {
				Set<Integer> cellIds = (Set) deSerializedBytes(getPageCache().get("cellIds"));
				// Org formulas are removed only for cells that both changed and appear in the
				// cached cellIds set.
				deleteCellIds = changeFormulaCellIds.stream().filter(e -> cellIds.contains(e)).collect(Collectors.toSet());
			}
			QFilter delFilter = new QFilter("model", "=", Long.valueOf(this.getModelId()));
			delFilter.and("template", "=", Long.valueOf(template.getId()));
			// A single-space orgnumber marks template-level formulas. Org-specific rows use any
			// other value and are left alone here.
			delFilter.and("orgnumber", "=", " ");
			//获取当前模板的权限组
			QFilter permClassFilter = new QFilter("model", "=", Long.valueOf(template.getModelId()));
			permClassFilter = permClassFilter.and(new QFilter("entityname", "=", "bcm_templateentity"));
			permClassFilter.and(new QFilter("entityid", "=", Long.valueOf(template.getId())));
			// The permission class is read before saving so the data-permission log can compare
			// the old value with the new one.
			DynamicObject dynamicObject=QueryServiceHelper.queryOne("bcm_permclass_entity", "permclass.id,permclass.number", new QFilter[] { permClassFilter });
			// Read before the transaction starts, so auto-distribution below applies only to a
			// template that was not stored before this save.
			boolean exists=QueryServiceHelper.exists("bcm_templateentity", Long.valueOf(getTemplateModel().getId()));
			// Every write from here on runs in one transaction. Any Throwable marks a rollback,
			// logs a failed save and is rethrown, so the success steps after the block run only on
			// commit.
			try (TXHandle tx = TX.required("bcm_template_save")) {
				try {
					// 删除模板单元格
					BusinessDataWriter.delete("bcm_cellformula", delFilter.toArray());

					// 保存模板单元格
					if (!ArrayUtils.isEmpty(allCellFormulas)) {
						BusinessDataWriter.save(allCellFormulas[0].getDataEntityType(), allCellFormulas);
					}
					//恢复机构模板时，删除已变更单元格的机构公式
					if (deleteCellIds.size() > 0 && Boolean.parseBoolean(this.getPageCache().get("recoverOrgTemplate"))) {
						QFilter qFilter = new QFilter("template", "=", Long.valueOf(template.getId()));
						qFilter.and("cell", "in", deleteCellIds).and("orgnumber", "!=", " ");
						BusinessDataWriter.delete("bcm_cellformula", qFilter.toArray());
						this.getPageCache().remove("recoverOrgTemplate");
					}
					//模板有变更时，清除自定义模板参数公式
					if (template.get("isChange") != null
							&& (Boolean) template.get("isChange")
							&& ConfigServiceHelper.getBoolParam(Long.valueOf(getModelId()), "isSupportNewMytemplate")) {
						clearMytemplateFormula(template.getId());
						//重置变更标记
						template.put("isChange", false);
					}
					//添加外部模型引用
					TemplateExtendModelRefUtil.saveExtModelRefTemplate(spreadManager, this.getTemplateModel());
					// 删除原模板记录
					long templateid = t.getLong("id");
					// The old record is deleted and then saved again from a fresh DynamicObject.
					// templateid is read first because later steps still need it.
					BusinessDataWriter.delete(t.getDataEntityType(), new Object[] { t.getPkValue() });
					// 自动下发
					autoDispenseTemplateRecord(templateid);
					// 保存本版改动
					template.setData(JsonSerializerUtil.toJson(spreadManager));

					BusinessDataWriter.save(t.getDataEntityType(), new Object[] { template.genDynamicObject() });

					// 保存基期
					this.saveBopOfTemplate(templateid);

					//更新默认授权
					String isChangeDefault = this.getPageCache().get("isChangeDefault");
					if (isChangeDefault != null && isChangeDefault.equals(Boolean.TRUE.toString())) {
						String sql = "SELECT MAX(fversionnumber) AS version FROM T_BCM_Template WHERE fgroup=?";
						DataSet dataSet = DB.queryDataSet("version", BCMConstant.DBROUTE, sql, new Object[] { Long.valueOf(template.getGroup()) } );
						BigDecimal maxVersion = template.getVersionNumber();
						if (dataSet.hasNext()) {
							maxVersion = dataSet.next().getBigDecimal("version");
						}
						// The group-wide default-auth flag changes only when this template is the
						// group's highest version. If the query returns no row, the template's own
						// version is used, so the update still happens.
						if (maxVersion.compareTo(template.getVersionNumber()) == 0) {
							sql = "update T_BCM_Template SET fhasdefaultauth=? WHERE fgroup=?";
							DB.update(BCMConstant.DBROUTE, sql, new Object[] { Boolean.valueOf(template.getIsDefaultHasAuth()), Long.valueOf(template.getGroup())});
						}
					}
					TemplateUtil.saveTemplateMemberInfo(template, spreadCopy);
					//保存权限组
					PermClassEntityHelper.savePermClass(t);
					Set<Long> tmplids = new HashSet<>();
					tmplids.add(getTemplateModel().getId());
					LinkageMappingUtil.setLinkTag(getModelId(), tmplids);
					// Auto-distribution needs all three conditions: the template is not saved by
					// dimension, CM016 is on, and the template is new.
					if(!template.isSaveByDim()) {
					//自动下发
						boolean flag=ConfigServiceHelper.getBoolParam(Long.valueOf(getModelId()), "CM016");
						if(flag && !exists) {
						   //开启自动下发
							defautDistribu();
							// 清除缓存
							AppCacheServiceHelper.removeTemplateDispenseCache(MemberReader.findModelNumberById(getModelId()));
						}
					}
				} catch (final Throwable e) {
					tx.markRollback();
					writeOperationLog(getOperationSave(), template.getNumber(), template.getName(), ResultStatusEnum.FAIL.getName());
					throw e;
				}
			}

			// Runs only after a successful commit and marks all cells as unchanged.
			SpreadUtils.updateCellOnUnchangeState(spreadManager.getBook(), false);

			// 清除公式编辑缓存
			this.getPageCache().remove("formulaedit");
			// 缓存最新编辑区上下文环境
			cacheTemplateModel();
			cacheSpreadModel();

			// 写入日志
			writeOperationLog(getOperationSave(), template.getNumber(), template.getName(), ResultStatusEnum.SUCCESS.getName());
			// 记录数据权限日志
			String bizAppId = this.getBizAppId();


			DataPermLogHelper.saveDataPermissionLogs(template.getModelId(), template.getNumber(), (DynamicObject) template.getPermClass(),dynamicObject, DataPermLogMultiLangEnum.DistributeObject_TEMPLATE,log,bizAppId);

			getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "MultiViewTemplateProcess_38", "fi-bcm-formplugin"));
			if (isTrueFlagInCache("close_window")) {
				this.getView().close();
			}
		}
	}
	/**
	 * 自定义模板保存时，清除机构参数公式和机构模板
	 * @param templateId  模板Id
	 */
	private void clearMytemplateFormula(long templateId){
		QFilter qFilter=new QFilter("template", "=", Long.valueOf(templateId));
		QFilter orgFilter=new QFilter("orgnumber", "!=", " ");
		DeleteServiceHelper.delete("bcm_cellformula",new QFilter[]{qFilter,orgFilter});
		// Also removes the org template records for this template.
		DeleteServiceHelper.delete("bcm_orgrpttemplate",qFilter.toArray());
	}
	public JSONObject toJsonObject(String spreadJson) {
		JSONObject object;
		if (spreadJson == null) {
			object = null;
		} else {
			// Skips the first six characters, which are not part of the payload. The remainder is
			// Base64 of GZIP-compressed JSON.
			spreadJson = spreadJson.substring(6);
			String ssjson = new String(GZIPUtils.uncompress(Base64.getDecoder().decode(spreadJson)));
			// OrderedField, together with the ordered JSONObject below, keeps keys in document
			// order, so the sheets keep their original sequence.
			LinkedHashMap<String, Object> orderedJsonObject = (LinkedHashMap<String, Object>) JSON.parseObject(ssjson, LinkedHashMap.class,
					Feature.OrderedField);
			object = new JSONObject(true);
			object.putAll(orderedJsonObject);
		}

		return object;
	}

	public void setTemplateLockedCellStatus(JSONObject dataTable) {

		// Locked flags are copied only for save-by-dimension templates. The path is dataTable,
		// then row, then column, then style.locked, and the flag goes into the matching cell's
		// user object.
		if (!getTemplateModel().isSaveByDim()) {
			return;
		}

		if (dataTable == null) {
			return;
		}
		getSpreadModel().getBook().getSheet(0).iteratorCells(c -> {
			if (c == null) {
				return;
			}

			JSONObject rowCells = (JSONObject) dataTable.get(c.getRow() + "");
			if (rowCells == null || rowCells.get(c.getCol() + "") == null) {
				return;
			}

			JSONObject cell = (JSONObject) rowCells.get(c.getCol() + "");
			if (cell == null || cell.get("style") == null) {
				return;
			}

			if (cell.get("style") instanceof JSONObject) {
				JSONObject style = (JSONObject) cell.get("style");
				if (style == null || style.get("locked") == null) {
					return;
				}

				boolean locked = (Boolean) style.get("locked");
				c.getUserObject().put("locked", locked);
			}

		});

		// Re-caches the model so the copied locked flags persist across requests.
		cacheSpreadModel();
	}
}
