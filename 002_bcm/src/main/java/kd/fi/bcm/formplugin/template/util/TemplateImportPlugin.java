/*
 * Imports report templates from an uploaded file into the model passed to the form as the
 * "modelid" custom parameter. The upload URL waits in the page cache until OK is clicked. The file
 * is then read as UTF-8 text and deserialized into TemplateModel objects. Templates saved by
 * dimension are checked against the model's dimensions, members, custom properties and property
 * values, while the others pass unchecked. Each accepted template is rebuilt as a new version,
 * with fresh ids and every member id looked up by number in the target model. The versions are
 * saved in one transaction with their distribution rows, user-defined conversion formulas and
 * extension references, and the rebuild must come first because it writes the scenario keys that
 * the formula step reads back from the page cache.
 */
package kd.fi.bcm.formplugin.template.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.formula.express.ExpressParser;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.ExpressionServiceHelper;
import kd.fi.bcm.business.template.model.AreaRangeEntry;
import kd.fi.bcm.business.template.model.ColDimensionEntry;
import kd.fi.bcm.business.template.model.FilterDimMember;
import kd.fi.bcm.business.template.model.FilterDimensionEntry;
import kd.fi.bcm.business.template.model.MembProperty;
import kd.fi.bcm.business.template.model.Member;
import kd.fi.bcm.business.template.model.PageDimPropEntry;
import kd.fi.bcm.business.template.model.PageDimensionEntry;
import kd.fi.bcm.business.template.model.RowDimensionEntry;
import kd.fi.bcm.business.template.model.TemplateCatalog;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.template.model.ViewPointDimensionEntry;
import kd.fi.bcm.business.util.EntityVersioningUtil;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.enums.dimension.SystemVarsEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.util.ModelUtil;
import kd.fi.bcm.formplugin.util.TemplateDimSettingUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInnerLineInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.DynaMembScopeInfo;
import kd.fi.bcm.spread.formula.EncoderService;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.Dimension;
import kd.fi.bcm.spread.model.IDimMember;

import org.apache.commons.io.IOUtils;

/**
 * Form plugin that also listens to the attachment panel's upload events. Apart from the logger it
 * keeps no fields, so all state that must survive between events, such as the uploaded file URL
 * and the per-template scenario keys, goes through the page cache.
 */
public class TemplateImportPlugin extends AbstractBaseFormPlugin implements UploadListener {

	private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(TemplateImportPlugin.class);
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Registering the plugin as upload listener is what makes afterUpload and afterRemove
		// fire, and those two keep the "file_url" page-cache entry that click depends on.
		addClickListeners("btnok", "btndownload");
		AttachmentPanel attach = (AttachmentPanel) this.getControl("attachmentpanelap");
		attach.addUploadListener(this);
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		// Only the OK button triggers the import; everything inside runs under one catch that logs
		// the error and rethrows it as a KDBizException carrying the original message.
		if ("btnok".equals(((Button) evt.getSource()).getKey())) {
			TempFileCacheDownloadable fileCache = (TempFileCacheDownloadable) CacheFactory.getCommonCacheFactory().getTempFileCache();
			try {
				// The value is written by afterUpload and removed by afterRemove, so null here
				// means nothing is currently uploaded.
				String file_url = this.getPageCache().get("file_url");
				if (file_url == null) {
					throw new KDBizException(ResManager.loadKDString("请先上传导入数据。", "TemplateImportPlugin_0", "fi-bcm-formplugin", new Object[0]));
				} else {
					// The temp-file cache is addressed by two query parameters of the upload URL,
					// so the query string is split into name/value pairs; for example
					// "?configKey=k1&id=42" yields the map {configKey=k1, id=42}.
					String[] reqParams = new URL(file_url).getQuery().split("&");
					Map<String, String> map = new HashMap<>(reqParams.length);
					for (String param : reqParams) {
						String[] p = param.split("=");
						// Each pair is split at '=', and only the first two parts are kept, so a
						// parameter without '=' throws and is reported through the outer catch.
						map.put(p[0], p[1]);
					}
					// Both keys parsed above must be present; the cached content is then opened as
					// a stream.
					TempFileCacheDownloadable.Content content = fileCache.get(map.get("configKey"), map.get("id"));
					String jsonString;
					// The try-with-resources closes the stream once the text has been read, before
					// the much longer import work starts.
					try (InputStream inputStream = content.getInputStream()) {
						jsonString = this.getStringFromInputStream(inputStream);
					}
					this.handleInputStream(jsonString);
					// The dialog closes only when handleInputStream returns normally; any
					// exception skips this and leaves the form open with the error.
					this.getView().close();
				}
			} catch (Exception e) {
				log.error("error",e);
				throw new KDBizException(e.getMessage());
			}

		}
	}

	/**
	 * Copies the whole stream into memory as UTF-8 text, because the deserializer takes the
	 * complete string; an IOException is logged and replaced by a localized business exception.
	 */
	private String getStringFromInputStream(InputStream inputStream) {
		StringWriter writer = new StringWriter();
		try {
			IOUtils.copy(inputStream, writer, StandardCharsets.UTF_8.name());
		} catch (IOException e) {
			log.error("io error",e);
			throw new KDBizException(ResManager.loadKDString("IO异常", "TemplateImportPlugin_1", "fi-bcm-formplugin", new Object[0]));
		}
		return writer.toString();
	}

	/**
	 * Decides whether a template saved by dimension may skip the missing-dimension check. It
	 * returns false for templates not saved by dimension and true when there are no area ranges at
	 * all. Otherwise it returns true only if the spread data has at least one position with extend
	 * info and every area range has neither row nor column dimension entries. For example, two
	 * areas with empty row and column lists plus one extended float position give true; one area
	 * with a column dimension gives false.
	 */
	private boolean isNotSetRcDimForExtTemplate(TemplateModel templateModel) {
		if (!templateModel.isSaveByDim()) {
			return false;
		}
		// 没有设置行列维度，且被扩展属性的浮动格 关联, 导入时不按当前维度导入
		List<AreaRangeEntry> areaRangeEntries = templateModel.getAreaRangeEntries();
		if (areaRangeEntries.isEmpty()) {
			return true;
		}
		// The extend information lives only in the serialized spread data, so the template JSON is
		// parsed here to read the position set.
		SpreadManager sm = JsonSerializerUtil.toSpreadManager(templateModel.getData());
		Set<PositionInfo> postionInfoSet = sm.getAreaManager().getPostionInfoSet();
		if (!postionInfoSet.isEmpty() && postionInfoSet.stream().anyMatch(ps -> ps.getExtendInfo() != null)) {
			return areaRangeEntries.stream()
					.allMatch(areaRangeEntry -> areaRangeEntry.getRowDimEntries().isEmpty() && areaRangeEntry.getColDimEntries().isEmpty());
		}
		return false;
	}

	/**
	 * Runs the whole import: deserialize, load the model's reference data once, validate each
	 * template, rebuild and save the accepted ones, write operation logs and show a summary.
	 */
	private void handleInputStream(String jsonString) {
		TemplateModel[] templateModels;
		try {
			// A file that cannot be deserialized into a TemplateModel array is treated as corrupt:
			// a failed-import operation log is written for the model, then a localized format
			// error is thrown, so nothing is saved.
			templateModels = (TemplateModel[]) ObjectSerialUtil.deSerializedBytes(jsonString);
		} catch (Exception e) {
			OperationLogUtil.writeOperationLog(getView(),OpItemEnum.IMPORT.getName(), OpItemEnum.IMPORT.getName()+ResultStatusEnum.FAIL.getName(),(Long) this.getFormCustomParam("modelid"));
			throw new KDBizException(ResManager.loadKDString("文件格式不正确或已损坏，请检查。", "TemplateImportPlugin_2", "fi-bcm-formplugin", new Object[0]));
		}
		Long modelId = (Long) this.getFormCustomParam("modelid");
		// Maps each dimension number of the model to the entity name its members are stored in;
		// getMembersNumber and getSysDimensionMember use those names as query targets, and the key
		// set is the model's dimension list for validation.
		Map<String, String> realdimNumbers = this.getDimensions(modelId);
		Map<String, Set<String>> membersmap = this.getMembersNumber(modelId, realdimNumbers);
		Map<Long, String> propertyMap = this.getDPropertyMap(modelId);
		// Filled as a side effect of getPropertyValues with dimension number to property-value
		// number to id; getData later uses it to remap custom float scopes.
		Map<String, Map<String, Long>> propertyValuesMap = new HashMap<>(16);
		Map<String, Set<String>> propertyValues = this.getPropertyValues(modelId, propertyValuesMap);
		List<TemplateModel> passedTemplates = new ArrayList<>();
		// Both maps are keyed by template number: the first holds the failure reason shown to the
		// user, the second the template name for the operation log. A second failing template with
		// the same number overwrites the first.
		Map<String, String> nopassedTemplates = new HashMap();
		Map<String, String> nopassedLog = new HashMap();
		for (TemplateModel tmplModel : templateModels) {
			// Only templates saved by dimension are validated here. A template that passes also
			// has the target model id set and goes through the extension-reference pre-check,
			// whose exception message becomes its failure reason.
			if (tmplModel.isSaveByDim() && this.checkDimensionAndMemberNumber(modelId, tmplModel, realdimNumbers, membersmap, propertyMap, propertyValues, nopassedTemplates, nopassedLog)) {
				try {
					tmplModel.setModelId(modelId);
					TemplateExtendModelRefUtil.singleCheckBeforeSave(tmplModel, null,
							String.format(ResManager.loadKDString("编码为%s的报表模板导入失败", "TemplateImportPlugin_21", "fi-bcm-formplugin", new Object[0]), tmplModel.getNumber()),
							new HashMap<>(), null);
					passedTemplates.add(tmplModel);
				} catch (Exception e) {
					nopassedTemplates.put(tmplModel.getNumber(), e.getMessage());
					nopassedLog.put(tmplModel.getNumber(), tmplModel.getName());
				}
			}
			// Templates not saved by dimension are accepted without any validation.
			if (!tmplModel.isSaveByDim()) {
				passedTemplates.add(tmplModel);
			}
		}
		// Collects the numbers of templates imported as further versions of an existing template,
		// whose effective date the user must set afterwards; the nested map gathers float members
		// that could not be matched in the target model.
		Set<String> adjustEffectivedateTmpl = new HashSet();
		Map<String, Map<String, Map<String, List<IDimMember>>>> notExitMember = new HashMap<>(16);
		if (passedTemplates.size() > 0) {
			//需要进行仅引用的维度，成员，属性，属性值，bcm_distributionentity数据的处理
			Map<String, Map<String, Object>> tmplNeedFields = this.getNeedExchangeFields(modelId,  passedTemplates.toArray(new TemplateModel[0]));
			List<TemplateModel> newtemplateModels = new ArrayList<>(10);
			// Highest version number handed out per template number during this import, so
			// repeated numbers in one file get consecutive versions.
			Map<String, BigDecimal> templateMaxVersion = new HashMap<>(16);
			// Keeps one group id per template number, so all versions created in this import for a
			// number share a group.
			Map<String, Long> newGroupId = new HashMap<>();
			// The lookups below read the target model once and are shared by every template
			// rebuilt in the loop.
			Map<String, DynamicObject> sysdimension = this.getSysDimension(modelId);
			Map<String, Map<String, String>> sysdimmember = this.getSysDimensionMember(modelId, realdimNumbers);
			Map<String, DynamicObject> propertymap = this.getSysProperty(modelId);
			Map<String, DynamicObject> propertyValueDynamicObj = this.getPropertyValueDynamicObj(modelId);
			for (TemplateModel templatemodel : passedTemplates) {
				// Each rebuild also writes scenario id and number into the page cache under the
				// new template id, which saveUserdefcvtformula reads later.
				newtemplateModels.add(this.replaceTemplateModel(templatemodel, tmplNeedFields, templateMaxVersion, adjustEffectivedateTmpl, sysdimension, sysdimmember, propertymap, propertyValueDynamicObj , newGroupId, propertyValuesMap,notExitMember));
			}
			List<DynamicObject> successTemplates = new ArrayList<>();
			newtemplateModels.forEach(model -> {
				// The rebuilt models are turned into persistable objects before the transaction
				// opens.
				DynamicObject t = model.genDynamicObject();
				successTemplates.add(t);
			});
			// Templates, distribution rows, conversion formulas and extension references are
			// written in one required transaction; any Throwable marks it for rollback and is
			// rethrown after logging, so a failure in a later step also undoes the template save.
			try (TXHandle tx = TX.required("template_import_save")) {
				try {
				// newtemplateModels has one entry per accepted template, so this guard matches the
				// outer size check.
				if (successTemplates.size() >0) {
					SaveServiceHelper.save(successTemplates.toArray(new DynamicObject[0]));
					this.setImportTemplatesDistribution(newtemplateModels, tmplNeedFields);
					this.saveUserdefcvtformula(newtemplateModels);
					TemplateExtendModelRefUtil.batchSaveExtModelRefTemplate(newtemplateModels);
				}
				}catch (Throwable e) {
				tx.markRollback();
				log.error("--templateImportSave--:\n"+ ThrowableHelper.toString(e));
					throw e;
				}
			}
		}
		//写入成功/失败的操作日志
		writeImportLog(nopassedLog, passedTemplates,modelId);

		//弹出提示框
		String needChangeMessage = "";
		// Lists every template that became a new version of an existing one, because its effective
		// date was left empty.
		if (adjustEffectivedateTmpl.size() > 0) {
			needChangeMessage = String.format(ResManager.loadKDString("成功编码为：（%s）的模板需要维护导入生成的新版本生效日期，请点击版本化按钮进行维护。", "TemplateImportPlugin_3", "fi-bcm-formplugin", new Object[0]), String.join(",", adjustEffectivedateTmpl.toArray(new String[0])));
		}
		if(!notExitMember.isEmpty()){
			// Appends the tips built from the float members that getData could not resolve in the
			// target model.
			needChangeMessage += "，" + TemplateFloatUtil.getTipsForNotExitMember(notExitMember,true);
		}
		// Detailed reasons are gathered here for the partial and failed outcomes; each line has
		// the form "<label><number>:<reason>;".
		StringBuilder message = new StringBuilder(ResManager.loadKDString("失败原因如下:\n", "TemplateImportPlugin_5", "fi-bcm-formplugin", new Object[0]));
		for (Map.Entry<String, String> entry : nopassedTemplates.entrySet()) {
            String key = entry.getKey();
            message.append(ResManager.loadKDString("报表模板", "TemplateImportPlugin_6", "fi-bcm-formplugin", new Object[0])).append(key).append(':').append(entry.getValue()).append(";\n");
        }
		// Four outcomes: everything passed and nothing to adjust gives a success notification on
		// the parent view; everything passed with adjustments gives a dialog carrying them; mixed
		// results give counts, adjustments and reasons; otherwise, including a file with no
		// templates, the failure dialog shows only the reasons.
		if (nopassedTemplates.size() == 0 && passedTemplates.size() > 0) {
			 if (StringUtils.isEmpty(needChangeMessage)) {
                 getView().getParentView().showSuccessNotification(ResManager.loadKDString("全部模板导入成功。", "TemplateImportPlugin_7", "fi-bcm-formplugin", new Object[0]));
                 return;
             }
			getView().showMessage(ResManager.loadKDString("全部模板导入成功。","TemplateImportPlugin_7",  "fi-bcm-formplugin", new Object[0]), needChangeMessage, null);
		} else if (nopassedTemplates.size() > 0 && passedTemplates.size() > 0) {
			getView().showMessage(ResManager.loadKDString("部分模板导入成功。", "TemplateImportPlugin_8", "fi-bcm-formplugin", new Object[0]), String.format(ResManager.loadKDString("成功个数：%1$s 失败个数：%2$s %3$s %4$s %5$s 。", "TemplateImportPlugin_9", "fi-bcm-formplugin", new Object[0]), passedTemplates.size(), nopassedTemplates.size(), "\n", needChangeMessage, "\n" + message), null);
		} else {
			getView().showMessage(ResManager.loadKDString("模板导入失败。","TemplateImportPlugin_11",  "fi-bcm-formplugin", new Object[0]), message.toString(), null);
		}
	}
	/**
	 * 模板导入日志
	 * @param nopassedLog 失败模板
	 * @param passedTemplates 成功模板
	 */
    private void writeImportLog(Map<String, String> nopassedLog, List<TemplateModel> passedTemplates,Long modelId) {
	    // 写入失败的模板操作日志
		StringBuilder failLog = new StringBuilder();
	    // One operation log entry covers all failures: "number name " for each, then ", " and the
	    // import and fail names. For example failures {T1=Name1, T2=Name2} give "T1 Name1 T2 Name2
	    // , " followed by those two names.
	    if(nopassedLog != null && nopassedLog.size() > 0){
			Set<Map.Entry<String, String>> entries = nopassedLog.entrySet();
			for (Map.Entry<String, String> entry : entries) {
				failLog.append(entry.getKey());
				failLog.append(" ");
				failLog.append(entry.getValue());
				failLog.append(" ");
			}
			failLog.append(", ");
	    	failLog.append(OpItemEnum.IMPORT.getName());
	    	failLog.append(ResultStatusEnum.FAIL.getName());
	    	OperationLogUtil.writeOperationLog(getView(), OpItemEnum.IMPORT.getName(),failLog.toString(), modelId);
		}
	    // 写入成功的模板操作日志
	    StringBuilder succLog = new StringBuilder();
	    // The success entry is built the same way from every accepted template, so one import can
	    // produce up to two log entries.
	    if(passedTemplates != null && passedTemplates.size() > 0) {
			for (TemplateModel templatemodel : passedTemplates) {
		    	succLog.append(templatemodel.getNumber());
		    	succLog.append(" ");
		    	succLog.append(templatemodel.getName());
		    	succLog.append(" ");
		    }
			succLog.append(", ");
	    	succLog.append(OpItemEnum.IMPORT.getName());
	    	succLog.append(ResultStatusEnum.SUCCESS.getName());
	    	OperationLogUtil.writeOperationLog(getView(), OpItemEnum.IMPORT.getName(), succLog.toString(), modelId);
	    }
	    
    }

    /**
     * Creates user-defined conversion-formula records for each saved template that has a scenario
     * entry in the page cache. The records are built from per-cell user objects in the first sheet
     * of the template data and are all saved in one call at the end.
     */
    private void saveUserdefcvtformula(List<TemplateModel> templates) {
		List<DynamicObject> list = new ArrayList<>();
		//遍历模板
		for (TemplateModel template : templates) {
			//获取模板id等信息
			long modelId = template.getModelId();
			long templateId = template.getId();
			// These keys were written by intPageAndViewDimension under the new template id, so
			// this step must run after replaceTemplateModel.
			String scenarioIdStr = this.getPageCache().get(("convert2scenarioid" + Long.toString(templateId)));
			String scenarioNum = this.getPageCache().get(("convert2scenarionumber" + Long.toString(templateId)));
			// No scenario in the viewpoint or page dimensions means no conversion formulas for
			// this template.
			if (scenarioIdStr == null) continue;//未修改自定义环境

			Map<String, String> viewPointMember = new HashMap<>();
			// The viewpoint dimension and member numbers become the leading entries of every
			// formula record of this template.
			template.getViewPointDimensionEntries().forEach(v -> viewPointMember.put(v.getDimension().getNumber(), v.getMember().getNumber()));
			//不支持多sheet
			SpreadManager spreadModel = JsonSerializerUtil.toSpreadManager(template.getData());
			Sheet sheet = spreadModel.getBook().getSheet(0);
			//处理没有浮动格的情况
			spreadModel.getAreaManager().forEach(area -> {
                PositionInfo positionInfo = area.getKey();
                // Area ranges have the form "start:end"; each corner is turned into an index pair
                // by ExcelUtils.pos2XY and used as loop bounds below.
                String[] areaRange = positionInfo.getAreaRange().split(":");
                int[] startXY = ExcelUtils.pos2XY(areaRange[0]);
                int[] endXY = ExcelUtils.pos2XY(areaRange[1]);
                //处理存在浮动格的情况
                if (positionInfo.isFloatPosition()) {
                    List<BasePointInfo> basePoints = positionInfo.getBasePoints();
                    //遍历浮动格
                    for (BasePointInfo basePoint : basePoints) {
                        List<BasePointInnerLineInfo> lineInfos = basePoint.getBasePointInnerLineInfo();
                        //如果维度是会计科目/变动类型浮动，直接跳过，用原逻辑
                        boolean isAccountOrChangeTypeFloat = false;
                        for (BasePointInnerLineInfo lineInfo : lineInfos) {
                            String dimNumber = lineInfo.getDimension().getNumber();
                            if (lineInfo.isFloated() && (PresetConstant.ACCOUNT_DIM.equals(dimNumber) || PresetConstant.CHANGETYPE_DIM.equals(dimNumber))) {
                                isAccountOrChangeTypeFloat = true;
                                break;
                            }
                        }
                        if (isAccountOrChangeTypeFloat) continue;
                        //浮动格左上角的浮动轴cell的坐标
                        int[] pos2xy = ExcelUtils.pos2XY(basePoint.getDynaRange().split(":")[0]);
                        //水平浮动
                        if (basePoint.isDirectHoriz()) {
                            //遍历浮动格所在列
                            for (int i = startXY[1]; i <= endXY[1]; i++) {
                                //拿到该列第一个cell
                                Cell cell = sheet.getCell(i, startXY[0]);
                                if (cell != null) {
                                    //拿到浮动格每行第一个cell成员信息
                                    List<IDimMember> members = cell.getMemberFromUserObject();
                                    // Positions without member information are skipped, so no
                                    // record is made for them.
                                    if (members != null && !members.isEmpty()) {
                                        cell = sheet.getCell(i, pos2xy[0]);
                                        if (cell != null) {
                                            //处理自定义环境
                                            DynamicObject definedFormula = this.makeUpUserdefcvtformulaOfFloat(modelId, Long.parseLong(scenarioIdStr), templateId, cell, scenarioNum, viewPointMember, lineInfos, members);
                                            if (definedFormula != null) list.add(definedFormula);
                                        }
                                    }
                                }

                            }
                        } else {
                            //非水平浮动
                            for (int i = startXY[0]; i <= endXY[0]; i++) {
                                //遍历浮动格每行，找到行第一个Cell
                                Cell cell = sheet.getCell(startXY[1], i);
                                if (cell != null) {
                                    //拿到该列成员信息
                                    List<IDimMember> members = cell.getMemberFromUserObject();
                                    if (members != null && !members.isEmpty()) {
                                        //拿到浮动轴cell
                                        cell = sheet.getCell(pos2xy[1], i);
                                        if (cell != null) {
                                            //处理自定义环境
                                            DynamicObject definedFormula = this.makeUpUserdefcvtformulaOfFloat(modelId, Long.parseLong(scenarioIdStr), templateId, cell, scenarioNum, viewPointMember, lineInfos, members);
                                            if (definedFormula != null) list.add(definedFormula);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // Every cell of the area is examined as well, whether or not it lies in a float;
                // records here require "cross_nums", so cells without it add nothing.
                sheet.iteratorRangeCells(startXY[1], endXY[1], startXY[0], endXY[0], cell -> {
                    // Cell flags are stored per scenario under keys prefixed with the scenario
                    // number, e.g. scenario "S1" uses "S1_no_formula", "S1_defined_formula" and
                    // "S1_formula_number".
                    Object isNoFormula = cell.getUserObject(scenarioNum + "_" + "no_formula");
                    if (isNoFormula == null) return;//跳过那些没有自定义环境的cell
                    Object hasDefinedFormula = cell.getUserObject(scenarioNum + "_" + "defined_formula");
                    // A record is made when the cell is marked as defined or as having no formula;
                    // in the no-formula case convertformula is stored as null instead of a
                    // formatted formula.
                    if ((hasDefinedFormula != null && (boolean) hasDefinedFormula) || (boolean) isNoFormula) {
                        //行列交叉的会计科目
                        Object dimCrossNums = cell.getUserObject("cross_nums");
                        if (dimCrossNums != null) {
                            DynamicObject definedFormula = BusinessDataServiceHelper.newDynamicObject("bcm_userdefcvtformula");
                            definedFormula.set("model", modelId);
                            definedFormula.set("scenario", Long.valueOf(scenarioIdStr));
                            definedFormula.set("template", templateId);
                            definedFormula.set("convertformula", (Boolean) isNoFormula ? null : this.formatFormula(cell.getUserObject(scenarioNum + "_" + "formula_number").toString()));
                            DynamicObjectCollection entryentity = definedFormula.getDynamicObjectCollection("entryentity");
                            DynamicObjectType entryType = entryentity.getDynamicObjectType();
                            // The counter starts at 1 and is incremented before use, so seq values
                            // start at 2; with two viewpoint entries they take 2 and 3 and the
                            // crossing entries continue from 4.
                            AtomicInteger r = new AtomicInteger(1);
                            viewPointMember.forEach((dimNum, memNum) -> {
                                DynamicObject entry = new DynamicObject(entryType);
                                entry.set("dimensionnum", dimNum);
                                entry.set("membernum", memNum);
                                entry.set("membbound", RangeEnum.VALUE_10.getValue());
                                entry.set("seq", r.incrementAndGet());
                                entryentity.add(entry);
                            });
                            String[] dimAndMembNums = dimCrossNums.toString().split(String.valueOf('#'));
                            //写入行列交叉区域维度成员
                            for (int i = 0; i < dimAndMembNums.length; i++) {
                                DynamicObject entry = new DynamicObject(entryType);
                                String[] dimAndMembNum = dimAndMembNums[i].split(":");
                                entry.set("dimensionnum", dimAndMembNum[0]);
                                entry.set("membernum", dimAndMembNum[1]);
                                entry.set("membbound", RangeEnum.VALUE_10.getValue());
                                entry.set("seq", r.incrementAndGet());
                                entryentity.add(entry);
                            }
                            list.add(definedFormula);
                        }
                    }
                });
            });
		}
		//save生成的所有的自定义环境
		SaveServiceHelper.save(list.toArray(new DynamicObject[0]));
	}

	/**
	 * 处理存在浮动格的自定义环境
	 *
	 * @param cell         浮动轴cell
	 * @param scenarioNum  场景编码
	 * @param members      该行/列的成员
	 * @param lineInfos    浮动轴的浮动信息
	 * @param viewPointMember 视点维度和维度成员
	 * @return dyanmic
	 */
	private DynamicObject makeUpUserdefcvtformulaOfFloat(long modelId,
														 long scenarioId,
														 long templateId,
														 Cell cell,
														 String scenarioNum,
														 Map<String, String> viewPointMember,
														 List<BasePointInnerLineInfo> lineInfos,
														 List<IDimMember> members) {
		// Builds one conversion-formula record for a float row or column from the flags on its
		// float-axis cell, or returns null when the scenario has no such flags or neither flag is
		// set.
		Object isNoFormula = cell.getUserObject(scenarioNum + "_" + "no_formula");
		if (isNoFormula == null) return null;//该行/列没有自定义环境，直接返回
		Object hasDefinedFormula = cell.getUserObject(scenarioNum + "_" + "defined_formula");
		if ((hasDefinedFormula != null && (boolean) hasDefinedFormula) || (boolean) isNoFormula) {
			DynamicObject definedFormula = BusinessDataServiceHelper.newDynamicObject("bcm_userdefcvtformula");
			definedFormula.set("model", modelId);
			definedFormula.set("scenario", scenarioId);
			definedFormula.set("template", templateId);
			// As in the non-float case, a no-formula mark leaves convertformula empty; otherwise
			// the stored formula text goes through formatFormula.
			definedFormula.set("convertformula", (Boolean) isNoFormula ? null : this.formatFormula(cell.getUserObject(scenarioNum + "_" + "formula_number").toString()));
			//写入自定义环境
			DynamicObjectCollection entryentity = definedFormula.getDynamicObjectCollection("entryentity");
			DynamicObjectType entryType = entryentity.getDynamicObjectType();
			// seq numbering starts at 2, the same as for non-float records, with viewpoint entries
			// first.
			AtomicInteger r = new AtomicInteger(1);
			viewPointMember.forEach((dimNum, memNum) -> {
				DynamicObject entry = new DynamicObject(entryType);
				entry.set("dimensionnum", dimNum);
				entry.set("membernum", memNum);
				entry.set("membbound", RangeEnum.VALUE_10.getValue());
				entry.set("seq", r.incrementAndGet());
				entryentity.add(entry);
			});
			// Each dimension of the base point's lines is described by its scope entries, which
			// keep their own range id, instead of by a single member.
			Set<String> floatAreaDim = new HashSet<>(lineInfos.size());
			//找到第几行/列成员浮动
			for (BasePointInnerLineInfo lineInfo : lineInfos) {
				String dimNumber = lineInfo.getDimension().getNumber();
				floatAreaDim.add(dimNumber);
				List<DynaMembScopeInfo> dynaMembScopes = lineInfo.getDynaMembScopes();
				for (DynaMembScopeInfo scopeInfo : dynaMembScopes) {
					DynamicObject entry = new DynamicObject(entryType);
					entry.set("dimensionnum", dimNumber);
					entry.set("membernum", scopeInfo.getMember().getNumber());
					entry.set("membbound", scopeInfo.getRangeId());
					entry.set("seq", r.incrementAndGet());
					entryentity.add(entry);
				}
			}
			// Members read from the line's first cell are added only for dimensions the float
			// lines do not already cover, so no dimension appears both as a scope and as a plain
			// member.
			members.forEach(m -> {
				if (!floatAreaDim.contains(m.getDimension().getNumber())) {
					DynamicObject entry = new DynamicObject(entryType);
					entry.set("dimensionnum", m.getDimension().getNumber());
					entry.set("membernum", m.getNumber());
					entry.set("membbound", RangeEnum.VALUE_10.getValue());
					entry.set("seq", r.incrementAndGet());
					entryentity.add(entry);
				}
			});
			return definedFormula;
		}
		return null;
	}


	/**
	 * 修改自定义环境公式成员为中文编码
	 * @param formula
	 * @return
	 */
	private String formatFormula(String formula){
		// Rewrites a stored formula into display form: the parser returns an encoded text (p1) and
		// its parsed factors in order (p2).
		ExpressParser parser = new ExpressParser();
		EncoderService coder = new EncoderService();
		StringBuilder result = new StringBuilder();
		try {
			Pair<String, List<IFormula>> pair = parser.parse(formula, coder);
			int flag = 0;
			// Uppercase letters in the encoded text are dropped; at each index where
			// checkFactorComplete reports a complete factor, the next factor from p2 is written in
			// its place via transToEnglish. All other characters are copied unchanged.
			for(int i = 0; i < pair.p1.length(); i++){
				if((pair.p1.charAt(i) >= 'A') && (pair.p1.charAt(i)<= 'Z')){
					if(ExpressionServiceHelper.checkFactorComplete(i, pair.p1)){
						result.append(transToEnglish(pair.p2.get(flag)));
						flag++;
					}
				}else {
					result.append(pair.p1.charAt(i));
				}
			}
		}catch (Exception e){
			// Any parse or index error is only logged, so the caller receives whatever was built
			// so far, possibly an empty string.
			log.error("error",e);
		}
		return result.toString();
	}

	/**
	 * For a CVT factor the first parameter is split at '@' and the part after the first '@' is
	 * returned, e.g. "X@Y" gives "Y"; other factors are written as their toString.
	 */
	private String transToEnglish(IFormula f){
		if(f.getName().equals("CVT")){
			String[] number = f.getParamList().get(0).toString().split("@");
			return number[1];
		}else {
			return f.toString();
		}

	}
	

    /**
     * 获取当前系统中所有维度以及模型下的维度类编码
     * @param modelid
     * @return
     */
	private Map<String, Map<String, String>> getSysDimensionMember(Long modelid, Map<String, String> dimNumbers){
		Map<String, Map<String, String>> map = new HashMap<>(16);
	    QFilter qf = new QFilter("model", "=", modelid);
	    QFilter[] qfs = new QFilter[] { qf };
	    for(Map.Entry<String, String> entry : dimNumbers.entrySet()){
	    	// One query per dimension, all filtered by the same model id.
	    	DynamicObjectCollection dcs = QueryServiceHelper.query(entry.getValue(), "id, number", qfs);
		    Map<String, String> numbers = new HashMap<>();
		    dcs.forEach(p -> numbers.put(p.getString("number"),  p.getString("id")));
		    map.put(entry.getKey(), numbers);
	    }
	    return map;
	}

	/**
	 * 获取当前系统或模型下的所有dimension
	 * @param modelid
	 * @return
	 */
	private Map<String, DynamicObject> getSysDimension(Long modelid) {
	    QFilter qf = new QFilter("model", "=", modelid);
	    QFilter[] qfs = new QFilter[] { qf };
	    DynamicObjectCollection dcs = QueryServiceHelper.query("bcm_dimension", "id, number, name, membermodel, fieldmapped,dseq,shortnumber", qfs);
	    Map<String, DynamicObject> map = new HashMap<>();
	    dcs.forEach(p -> map.put(p.getString("number"), p));
	    return map;
	}
	
	/**
	 * 设置导入是分发给之前相同编码的分发记录
	 * @param newtemplateModels
	 * @param tmplNeedFields
	 */
	@SuppressWarnings("unchecked")
	private void setImportTemplatesDistribution(List<TemplateModel> newtemplateModels, Map<String, Map<String, Object>> tmplNeedFields) {
		// 如果没有分发的话，需要设置默认的分发记录
				List<DynamicObject> toSaveList = new ArrayList<>();
				// Distribution rows for every rebuilt template are gathered here and saved in one
				// call.
				Long modelId = (Long) this.getFormCustomParam("modelid");
				String modelNumber = MemberReader.findModelNumberById(modelId);
				// The model's CM016 parameter decides whether templates new to the model, not
				// saved by dimension, get a default distribution row.
				boolean flag = ConfigServiceHelper.getBoolParam(modelId, "CM016");
				for(TemplateModel newtemplate : newtemplateModels) {
					Map<String, Object> map1 = tmplNeedFields.get(newtemplate.getNumber());
					// "isExit" is present only for numbers that already existed in the database
					// (see getNeedExchangeFields), not for entries added during rebuilding.
					if( null!= map1 && map1.get("isExit") != null) {
						QFBuilder qf = new QFBuilder("model","=",newtemplate.getModelId());
						qf.add("template.number", "=", newtemplate.getNumber());
						// Selects the distribution rows of the existing template version whose id
						// getNeedExchangeFields kept, the one with the highest version number.
						qf.add("template.id", "=", map1.get("id"));
						DynamicObject[] dyns = BusinessDataServiceHelper.load("bcm_distributionentity", 
								"id, model, entity, template, memrangdecombo, definedproperty, definedpropertyvalue, textname", qf.toArray());
						for(DynamicObject dyn : dyns) {
							// Each old distribution row is copied with a new global id and
							// re-pointed at the new template, so the new version keeps the
							// previous distribution.
							DynamicObject newDy = (DynamicObject)OrmUtils.clone(dyn, true, true);
							long id = GlobalIdUtil.genGlobalLongId();
							newDy.set("id", id);
							newDy.set("template", newtemplate.get("id"));
							newDy.set("template_id", newtemplate.get("id"));
							toSaveList.add(newDy);
						}
					}else if(flag && !newtemplate.isSaveByDim()) {
							// The default row distributes the template to the model's "Entity"
							// member with range VALUE_40.
							IDNumberTreeNode numberTreeNode = MemberReader.findEntityMemberByNum(modelNumber, "Entity");
							DynamicObject dd = BusinessDataServiceHelper.newDynamicObject("bcm_distributionentity");
							dd.set("model", modelId);
							dd.set("template", newtemplate.getId());
							dd.set("entity", numberTreeNode.getId());
							dd.set("memrangdecombo", RangeEnum.VALUE_40.getValue());
							dd.set("textname",ResManager.loadKDString("组织", "MultiViewTemplateProcess_39", "fi-bcm-formplugin", new Object[0]));
							toSaveList.add(dd);
					}
				}
				SaveServiceHelper.save(toSaveList.toArray(new DynamicObject[0]));
	}

	/**
	 * 校验维度成员
	 * @param modelid
	 * @param template
	 * @param realdimNumbers
	 * @param membersmap
	 * @param propertyMap
	 * @param propertyValues
	 * @param nopassedTemplates
	 * @return
	 */
	@SuppressWarnings("unchecked")
	private boolean checkDimensionAndMemberNumber(Long modelid, TemplateModel template, Map<String, String> realdimNumbers, 
			Map<String, Set<String>> membersmap, Map<Long, String> propertyMap,
			Map<String, Set<String>> propertyValues, Map<String, String> nopassedTemplates, Map<String, String> nopassedLog) {
		// The template's dimension, member, property and property-value numbers are collected
		// first. The checks then run in a fixed order and stop at the first failure, which records
		// a reason and the name and returns false. The order is: missing model dimensions,
		// dimensions unknown to the model, unknown members, unknown properties, then unknown
		// property values.
		boolean pass = true;
		Map<String, Set<String>> dimensionAndMembers = new HashMap<>();
		Map<String, Set<String>> propertys = new HashMap<>();
		Map<String, Set<String>> propertyvalue = new HashMap<>();

		// Viewpoint, page, column and row entries all feed one set per dimension number, so a
		// member used in several places is checked once.
		template.getViewPointDimensionEntries().forEach(v -> {
			Set<String> dimMembers = dimensionAndMembers.get(v.getDimension().getNumber()) == null ? new HashSet<>()
					: dimensionAndMembers.get(v.getDimension().getNumber());
			dimMembers.add(v.getMember().getNumber());
			dimensionAndMembers.put(v.getDimension().getNumber(), dimMembers);
		});
		template.getPageDimensionEntries().forEach(p -> {
			Set<String> dimMembers = dimensionAndMembers.get(p.getDimension().getNumber()) == null ? new HashSet<>()
					: dimensionAndMembers.get(p.getDimension().getNumber());
			p.getMembers().forEach(member -> dimMembers.add(member.getNumber()));
			dimensionAndMembers.put(p.getDimension().getNumber(), dimMembers);
		});
		
		// Page property entries give, per dimension, the custom property numbers and the
		// property-value numbers used.
		template.getPagePropEntries().forEach(p -> {
			Set<String> propertyset = propertys.get(p.getDimension().getNumber()) == null ? new HashSet<>()
					: propertys.get(p.getDimension().getNumber());
			p.getCustomProperties().forEach(custom -> propertyset.add(custom.getNumber()));
			propertys.put(p.getDimension().getNumber(), propertyset);
			
			Set<String> propertyvalueset = propertyvalue.get(p.getDimension().getNumber()) == null ? new HashSet<>()
					: propertyvalue.get(p.getDimension().getNumber());
			p.getAllMembProperties().forEach(membproperty -> propertyvalueset.add(membproperty.getNumber()));
			propertyvalue.put(p.getDimension().getNumber(), propertyvalueset);
		});
		// Computed before collecting area entries; true lets an extended template without row or
		// column dimensions leave some model dimensions unused.
		boolean notSetRcDimForExtTemplate = isNotSetRcDimForExtTemplate(template);
		template.getAreaRangeEntries().forEach(area -> {
			area.getColDimEntries().forEach(c -> {
				Set<String> dimMembers = dimensionAndMembers.get(c.getDimension().getNumber()) == null ? new HashSet<>()
						: dimensionAndMembers.get(c.getDimension().getNumber());
				if(c.getMembers() != null) {
					c.getMembers().forEach(member -> dimMembers.add(member.getNumber()));
				}
				dimensionAndMembers.put(c.getDimension().getNumber(), dimMembers);
			});
			area.getRowDimEntries().forEach(c -> {
				Set<String> dimMembers = dimensionAndMembers.get(c.getDimension().getNumber()) == null ? new HashSet<>()
						: dimensionAndMembers.get(c.getDimension().getNumber());
				if(c.getMembers() != null) {
					c.getMembers().forEach(member -> dimMembers.add(member.getNumber()));
				}
				dimensionAndMembers.put(c.getDimension().getNumber(), dimMembers);
			});
		});
		StringBuilder nopassedMessage = new StringBuilder();
		
		//校验维度
		List<String> dimensions = new ArrayList<>();
		dimensionAndMembers.forEach((k1,v) -> {
			dimensions.add(k1);
		});
		//判断模板是否缺少当前体系的维度
		if(!(dimensions.containsAll(realdimNumbers.keySet()))){
			Set<String> realdims = new HashSet<>(realdimNumbers.keySet());
			realdims.removeAll(dimensions);
			if(template.isSaveByDim() && !notSetRcDimForExtTemplate){
				//针对于按当前维度设置模板时 当前维度和模板中设置的维度不同可能出现的关联问题
				if(realdims.size() > 0){
					nopassedMessage.append(ResManager.loadKDString("导入模板缺少维度编码：", "TemplateImportPlugin_12", "fi-bcm-formplugin", new Object[0])).append(String.join(",", realdims));
					nopassedTemplates.put(template.getNumber(), nopassedMessage.toString());
					nopassedLog.put(template.getNumber(), template.getName());
					return false;
				}
			}
		}
		// Whatever remains after removing the model's dimensions is unknown to the model and fails
		// the template.
		dimensions.removeAll(realdimNumbers.keySet());
		if(dimensions.size() > 0) {
			nopassedMessage.append(ResManager.loadKDString("当前体系不存在维度编码：", "TemplateImportPlugin_13", "fi-bcm-formplugin", new Object[0])).append(String.join(",", dimensions));
			nopassedTemplates.put(template.getNumber(), nopassedMessage.toString());
			nopassedLog.put(template.getNumber(), template.getName());
			return false;
		}
		for(Map.Entry<String, Set<String>> entry : dimensionAndMembers.entrySet()) {
			String k =  entry.getKey();
			// The collected set is reduced to the members missing from the model; the previous
			// check ensures k is a model dimension, so membersmap has an entry for it.
			entry.getValue().removeAll(membersmap.get(k));
			
			if (dimensionAndMembers.get(k).size() > 0) {
				nopassedMessage.append(ResManager.loadKDString("当前体系维度：", "TemplateImportPlugin_14", "fi-bcm-formplugin", new Object[0])).append(k).append(ResManager.loadKDString("不存在维度成员：", "TemplateImportPlugin_15", "fi-bcm-formplugin", new Object[0])).append(String.join(",", dimensionAndMembers.get(k)));
				nopassedTemplates.put(template.getNumber(), nopassedMessage.toString());
				nopassedLog.put(template.getNumber(), template.getName());
				return false;
			}
		}
		//校验自定义属性
		if(propertys.size() > 0 && propertyMap.size() > 0) {
			for(Map.Entry<String, Set<String>> entry : propertys.entrySet()) {
				String k =  entry.getKey();
				Set<String> value = entry.getValue();
				
				// Properties are compared against every property number of the model, whatever its
				// dimension.
				value.removeAll(propertyMap.values());
				if(value.size() > 0) {
					nopassedMessage.append(ResManager.loadKDString("当前体系维度：", "TemplateImportPlugin_14", "fi-bcm-formplugin", new Object[0])).append(k).append(ResManager.loadKDString("不存在自定义属性：", "TemplateImportPlugin_16", "fi-bcm-formplugin", new Object[0])).append(String.join(",", value));
					nopassedTemplates.put(template.getNumber(), nopassedMessage.toString());
					nopassedLog.put(template.getNumber(), template.getName());
					return false;
				}
			}
		}else if (propertys.size() > 0 &&  propertyMap.size() == 0) {
			nopassedMessage.append(ResManager.loadKDString("当前体系不存在自定义属性", "TemplateImportPlugin_17", "fi-bcm-formplugin", new Object[0]));
			nopassedTemplates.put(template.getNumber(), nopassedMessage.toString());
			nopassedLog.put(template.getNumber(), template.getName());
			return false;
		}
		
		//校验自定义属性值
		if(propertyvalue.size() > 0 && propertyValues.size() > 0) {
			for(Map.Entry<String, Set<String>> entry : propertyvalue.entrySet()) {
				String k =  entry.getKey();
				Set<String> value = entry.getValue();
				
				// Property values are compared per dimension; if the model has no values for that
				// dimension nothing is removed and every used value is reported.
				if(propertyValues.get(k) != null) {
					value.removeAll(propertyValues.get(k));
				}
				
				if(value.size() > 0) {
					nopassedMessage.append(ResManager.loadKDString("当前体系维度：", "TemplateImportPlugin_14", "fi-bcm-formplugin", new Object[0])).append(k).append(ResManager.loadKDString("不存在自定义属性值：", "TemplateImportPlugin_18", "fi-bcm-formplugin", new Object[0])).append(String.join(",", value));
					nopassedTemplates.put(template.getNumber(), nopassedMessage.toString());
					nopassedLog.put(template.getNumber(), template.getName());
					return false;
				}
			}
		}else if (propertyvalue.size() > 0 &&  propertyValues.size() == 0) {
			nopassedMessage.append(ResManager.loadKDString("当前体系不存在自定义属性值", "TemplateImportPlugin_19", "fi-bcm-formplugin", new Object[0]));
			nopassedTemplates.put(template.getNumber(), nopassedMessage.toString());
			nopassedLog.put(template.getNumber(), template.getName());
			return false;
		}
		return pass;
	}
	
	/**
	 * 替换templateModel模板设置的相关属性
	 * @param templateModel
	 * @param tmplNeedFields
	 * @param maxversion
	 * @param adjustEffectivedateTmpl
	 * @param sysdimension
	 * @param sysdimmember
	 * @param propertymap
	 * @param propertyValueDynamicObj
	 * @param newGroupId
	 * @return
	 */
	private TemplateModel replaceTemplateModel(TemplateModel templateModel, Map<String, Map<String, Object>> tmplNeedFields, Map<String, BigDecimal> maxversion,
	                                           Set<String> adjustEffectivedateTmpl, Map<String, DynamicObject> sysdimension, Map<String, Map<String, String>> sysdimmember,
	                                           Map<String, DynamicObject> propertymap, Map<String, DynamicObject> propertyValueDynamicObj, Map<String, Long> newGroupId,
	                                           Map<String, Map<String, Long>> propertyValuesMap,
	                                           Map<String, Map<String, Map<String, List<IDimMember>>>> notExitMember) {
	    // Builds a new TemplateModel for the target model, copying plain fields and assigning new
	    // id, owner, timestamps, catalog, version, group and status, then rebuilds dimension
	    // entries with target ids.
	    TemplateModel newTemplateModel = new TemplateModel();
	    String number = templateModel.getNumber();
	    
	    // A null entry means the number exists neither in the database nor earlier in this import,
	    // so the template is treated as brand new.
	    Map<String, Object> currentlist = tmplNeedFields.get(number);
	    boolean nohistryTemplate = (currentlist == null);
	    
	    newTemplateModel.setId(GlobalIdUtil.genGlobalLongId());
	    newTemplateModel.setModelId((Long)this.getFormCustomParam("modelid"));
	    newTemplateModel.setNumber(templateModel.getNumber());
	    newTemplateModel.setName(templateModel.getName());
	    newTemplateModel.setSpreadJson(templateModel.getSpreadJson());
	    // Member ids inside the template data are remapped and unmatched float members are
	    // collected for the user; the report data is remapped the same way without collecting.
	    newTemplateModel.setData(getData(templateModel.getData(),sysdimension,sysdimmember,propertyValuesMap,notExitMember, templateModel.getNumber()));
	    newTemplateModel.setRptData(getData(templateModel.getRptData(),sysdimension,sysdimmember,propertyValuesMap,null,templateModel.getNumber()));// 不对报告的浮动异常成员信息收集
	    newTemplateModel.setRptSpreadJson(templateModel.getRptSpreadJson());
	    newTemplateModel.setCreateOrgId(this.getOrgId());
	    newTemplateModel.setUsage(templateModel.getUsage());
	    newTemplateModel.setDataUnit(templateModel.getDataUnit());
	    newTemplateModel.setIsOnlyRead(templateModel.getIsOnlyRead());
	    newTemplateModel.setTemplateType(templateModel.getTemplateType());
	    newTemplateModel.setVarBase(templateModel.getVarBase());
	    newTemplateModel.setVarJson(templateModel.getVarJson());
	    newTemplateModel.setIsOldTemplate(templateModel.isOldTemplate());
	    newTemplateModel.setIsFinTemplate(templateModel.isFinTemplate());
	    newTemplateModel.setCreateTime(TimeServiceHelper.now());
	    newTemplateModel.setCreatorId(this.getUserId());
	    newTemplateModel.setModifierId(this.getUserId());
	    newTemplateModel.setModifyTime(TimeServiceHelper.now());
	    newTemplateModel.setVersionStatus(templateModel.getVersionStatus());
	    newTemplateModel.setDescription(templateModel.getDescription());
	    newTemplateModel.setSequence(templateModel.getSequence() == null ? 0: templateModel.getSequence());
	    newTemplateModel.setSaveByDim(templateModel.isSaveByDim());
	    // New templates use the catalog given by the "templatecatalog" form parameter (a string
	    // id); further versions keep the catalog of the existing template.
	    newTemplateModel.setTemplateCatalog(nohistryTemplate ? getTmplCatalog(Long.valueOf((String)getFormCustomParam("templatecatalog"))) : getTmplCatalog((Long)currentlist.get("templatecatalog")));
	    // Only brand-new templates get the model's begin date; further versions get none and are
	    // listed in adjustEffectivedateTmpl.
	    newTemplateModel.setEffectiveDate(nohistryTemplate ? EntityVersioningUtil.getModelBeginDate((Long)this.getFormCustomParam("modelid")) : null);
	    
	    if(!nohistryTemplate) {
		      adjustEffectivedateTmpl.add(templateModel.getNumber());
	    }
	    BigDecimal max = maxversion.get(templateModel.getNumber());
	    // Example: an existing latest version 3 gives 4 for the first imported copy and 5 for a
	    // second copy with the same number in the file; a new number starts at 1, and a repeat of
	    // it in the file gets 2.
	    BigDecimal versionnumber = nohistryTemplate ? new BigDecimal(1) : (max == null ? ((BigDecimal)currentlist.get("versionnumber")).add(new BigDecimal(1)) : max.add(new BigDecimal(1)));
	    maxversion.put(templateModel.getNumber(), versionnumber);
	    newTemplateModel.setVersionNumber(versionnumber);
	    
	    if(newGroupId.get(templateModel.getNumber()) == null) {
	      // A new number gets a fresh group id; an existing one keeps the group read from the
	      // database.
	      newGroupId.put(templateModel.getNumber(), nohistryTemplate ? Long.valueOf(GlobalIdUtil.genGlobalLongId()) : (Long)currentlist.get("group"));
	    }
	    newTemplateModel.setGroup(newGroupId.get(templateModel.getNumber()));
	    newTemplateModel.setStatus("0");
	    newTemplateModel.setVersionDescription(String.format(ResManager.loadKDString("导入生成。%s", "TemplateImportPlugin_20", "fi-bcm-formplugin", new Object[0]), templateModel.get("versiondescription") == null ? "" : templateModel.get("versiondescription")));
	    newTemplateModel.setExpiringDate(null);
	    // Registering the new number means a second template with it in this file is handled as a
	    // further version, including the empty effective date and the adjustment message.
	    if(currentlist == null) {
		      currentlist = new HashMap<>(16);
		      currentlist.put("versionnumber", newTemplateModel.getVersionNumber());
		      currentlist.put("templatecatalog", newTemplateModel.getTemplateCatalog().getId());
		      currentlist.put("group", newTemplateModel.getGroup());
		      tmplNeedFields.put(number, currentlist);
	    } else {
		      currentlist.put("versionnumber", newTemplateModel.getVersionNumber());
	    }
	    //设置行列视点页维度、成员
	    this.intPageAndViewDimension(templateModel, newTemplateModel, sysdimension, sysdimmember, propertymap, propertyValueDynamicObj);
	    this.initRowColDimension(templateModel, newTemplateModel, sysdimension, sysdimmember);
	    return newTemplateModel;
  }

	/**
	 * 设置模板行列维度以及成员
	 * @param templateModel
	 * @param newTemplateModel
	 * @param sysdimension
	 * @param sysdimmember
	 */
	private void initRowColDimension(TemplateModel templateModel, TemplateModel newTemplateModel, Map<String, DynamicObject> sysdimension, Map<String, Map<String, String>> sysdimmember) {
		// Each area is copied with its range, start position and sequence. Its column and row
		// entries are rebuilt as dynamic objects with target-model member ids, then loaded back
		// into typed entries bound to the new area.
		List<AreaRangeEntry> areaRangeEntryList = templateModel.getAreaRangeEntries();
		for(AreaRangeEntry area : areaRangeEntryList) {
			AreaRangeEntry newAreaRangeEntry = new AreaRangeEntry(newTemplateModel);
			newAreaRangeEntry.setAreaRange(area.getAreaRange());
			newAreaRangeEntry.setStartPosition(area.getStartPosition());
			newAreaRangeEntry.setSeq(area.getSeq());

			List<ColDimensionEntry> colDimensionEntryList = area.getColDimEntries();
			DynamicObjectCollection colsEntry = new DynamicObjectCollection();
			for(ColDimensionEntry colEntry : colDimensionEntryList) {
				List<Member> members = colEntry.getMembers();
				AtomicInteger incrementer = new AtomicInteger(1);
				DynamicObject col = colEntry.genDynamicObject();
				// A dimension with no members still gets one row with an empty member id, so the
				// dimension stays on the axis.
				if(members.size() == 0) {
					DynamicObject entryrow = new DynamicObject(col.getDynamicObjectType());
					entryrow.set("colmembid", "");
					entryrow.set("coldimension", sysdimension.get(colEntry.getDimension().getNumber()));
					entryrow.set("seq", incrementer.getAndIncrement());
					entryrow.set("colgroup", col.get("colgroup"));
					entryrow.set("header", col.get("header"));
					entryrow.set("colindex", col.get("colindex"));
					entryrow.set("displaychild", col.get("displaychild"));
					colsEntry.add(entryrow);
					continue;
				}
				for(Member member : members) {
					DynamicObject entryrow = new DynamicObject(col.getDynamicObjectType());
					// A member number not found in the target model gives a null id here rather
					// than an error.
					entryrow.set("colmembid", sysdimmember.get(colEntry.getDimension().getNumber()).get(member.getNumber()));
					entryrow.set("coldimension", sysdimension.get(colEntry.getDimension().getNumber()));

					// seq restarts at 1 for each column dimension entry and counts its members.
					entryrow.set("seq", incrementer.getAndIncrement());
					entryrow.set("colgroup", col.get("colgroup"));
					entryrow.set("header", col.get("header"));
					entryrow.set("colindex", col.get("colindex"));
					entryrow.set("displaychild", col.get("displaychild"));
					colsEntry.add(entryrow);
				}
			}
			newAreaRangeEntry.getColDimEntries().addAll(new ColDimensionEntry(newAreaRangeEntry).loadDynaObject(colsEntry, () -> newAreaRangeEntry));

			List<RowDimensionEntry> rowDimensionEntryList = area.getRowDimEntries();
			DynamicObjectCollection rowsEntry = new DynamicObjectCollection();
			for(RowDimensionEntry rowEntry : rowDimensionEntryList) {
				List<Member> members = rowEntry.getMembers();
				AtomicInteger incrementer = new AtomicInteger(1);
				DynamicObject row = rowEntry.genDynamicObject();
				if(members.size() == 0) {
					DynamicObject entryrow = new DynamicObject(row.getDynamicObjectType());
					entryrow.set("rowmembid", "");
					entryrow.set("rowdimension", sysdimension.get(rowEntry.getDimension().getNumber()));
					entryrow.set("seq", incrementer.getAndIncrement());
					entryrow.set("rowmembscope", row.get("rowmembscope"));
					rowsEntry.add(entryrow);
					continue;
				}
				for(Member member : members) {
					DynamicObject entryrow = new DynamicObject(row.getDynamicObjectType());
					entryrow.set("rowmembid", sysdimmember.get(rowEntry.getDimension().getNumber()).get(member.getNumber()));
					entryrow.set("rowdimension", sysdimension.get(rowEntry.getDimension().getNumber()));
					entryrow.set("seq", incrementer.getAndIncrement());
					// Row entries take their scope from each member's "scope" value, while column
					// entries copy group, header, index and display-child settings from the source
					// entry.
					entryrow.set("rowmembscope", member.get("scope"));
					rowsEntry.add(entryrow);
				}
			}
			newAreaRangeEntry.getRowDimEntries().addAll(new RowDimensionEntry(newAreaRangeEntry).loadDynaObject(rowsEntry, () -> newAreaRangeEntry));
			newTemplateModel.getAreaRangeEntries().add(newAreaRangeEntry);
		}
	}

	/**
	 * 初始化templateModel模板设置的页维度、视点、页维度成员、页自定义属性
	 * @param templateModel
	 * @param newTemplateModel
	 * @param sysdimension
	 * @param sysdimmember
	 * @param propertymap
	 * @param propertyValueDynamicObj
	 */
	@SuppressWarnings("unchecked")
	private void intPageAndViewDimension(TemplateModel templateModel, TemplateModel newTemplateModel, Map<String, DynamicObject> sysdimension,
                                         Map<String, Map<String, String>> sysdimmember,
                                         Map<String, DynamicObject> propertymap, Map<String, DynamicObject> propertyValueDynamicObj) {
	    // Templates saved by dimension get their viewpoint, page, page-property and filter entries
	    // rebuilt from the file with target-model ids; other templates have their dimension
	    // settings filled in by TemplateDimSettingUtil for the current application.
	    if (templateModel.isSaveByDim()) {
	          List<ViewPointDimensionEntry> viewpointMembEntryList = templateModel.getViewPointDimensionEntries();
	          DynamicObjectCollection viewPointDimensionEntry = new DynamicObjectCollection();

	          for (ViewPointDimensionEntry entry : viewpointMembEntryList) {
		          DynamicObject dyn = entry.genDynamicObject();
		          DynamicObject entryRow = new DynamicObject((dyn.getDynamicObjectType()));
		          // Viewpoint entries of dimensions the target model lacks are dropped.
		          if (sysdimmember.get(entry.getDimension().getNumber()) != null) {
		            entryRow.set("viewmembid", sysdimmember.get(entry.getDimension().getNumber()).get(entry.getMember().getNumber()));
		            entryRow.set("viewdimension", sysdimension.get(entry.getDimension().getNumber()));
		            entryRow.set("seq", dyn.get("seq"));
		            viewPointDimensionEntry.add(entryRow);
		          }

		          // The scenario viewpoint member's target id and number go into the page cache
		          // under the new template id; a scenario page dimension handled later overwrites
		          // them with its first member.
		          if (DimTypesEnum.SCENARIO.getNumber().equals(entry.getDimension().getNumber())) {
		        	  this.getPageCache().put("convert2scenarioid" + Long.toString(newTemplateModel.getId()), sysdimmember.get(entry.getDimension().getNumber()).get(entry.getMember().getNumber()));
		        	  this.getPageCache().put("convert2scenarionumber" + Long.toString(newTemplateModel.getId()), entry.getMember().getNumber());
		          }
	          }

	          newTemplateModel.getViewPointDimensionEntries().addAll(new ViewPointDimensionEntry(newTemplateModel).loadDynaObject(viewPointDimensionEntry, () -> newTemplateModel));
	          List<PageDimensionEntry> pageMembEntryList = templateModel.getPageDimensionEntries();
	          DynamicObjectCollection pageMembEntry = new DynamicObjectCollection();

	          for (PageDimensionEntry entry : pageMembEntryList) {
		          List<Member> members = entry.getMembers();
		          DynamicObject dyn = entry.genDynamicObject();
		          // A page dimension with members gets one row per member, each carrying the
		          // member's scope and the entry's seq.
		          if (members.size() > 0) {
			          for(Member member : members) {
			            DynamicObject entryRow = new DynamicObject(dyn.getDynamicObjectType());
			            if (sysdimmember.get(entry.getDimension().getNumber()) != null) {
			              entryRow.set("pagemembid", sysdimmember.get(entry.getDimension().getNumber()).get(member.getNumber()));
				              entryRow.set("pagedimension", sysdimension.get(entry.getDimension().getNumber()));
				              entryRow.set("seq", dyn.get("seq"));
				              entryRow.set("membbound", member.get("scope"));
				              pageMembEntry.add(entryRow);
				        	 }
			            }
			            if (DimTypesEnum.SCENARIO.getNumber().equals(entry.getDimension().getNumber())) {
			          	  this.getPageCache().put("convert2scenarioid" + Long.toString(newTemplateModel.getId()), sysdimmember.get(entry.getDimension().getNumber()).get(members.get(0).getNumber()));
			          	  this.getPageCache().put("convert2scenarionumber" + Long.toString(newTemplateModel.getId()), members.get(0).getNumber());
    			        }
		          }else {
		            	DynamicObject entryRow = new DynamicObject(dyn.getDynamicObjectType());
				        if (sysdimmember.get(entry.getDimension().getNumber()) != null) {
				          entryRow.set("pagemembid", "");
				          entryRow.set("pagedimension", sysdimension.get(entry.getDimension().getNumber()));
				          entryRow.set("seq", dyn.get("seq"));
				          entryRow.set("membbound", dyn.get("membbound"));
				          pageMembEntry.add(entryRow);
						}
				  }
	          }
	          newTemplateModel.getPageDimensionEntries().addAll(new PageDimensionEntry(newTemplateModel).loadDynaObject(pageMembEntry, () -> newTemplateModel));

			  List<PageDimPropEntry> pageDimPropEntryList = templateModel.getPagePropEntries();
			  DynamicObjectCollection pageProEntry = new DynamicObjectCollection();
			  for (PageDimPropEntry entry : pageDimPropEntryList) {
				  DynamicObject dyn = entry.genDynamicObject();
				  // seq restarts at 1 for each page property entry.
				  AtomicInteger incrementer = new AtomicInteger(1);
				  List<MembProperty> membproperties = entry.getAllMembProperties();
				  if (membproperties.size() > 0) {
					  for (MembProperty membproperty : membproperties) {
						  DynamicObject entryRow = new DynamicObject(dyn.getDynamicObjectType());
						  if (sysdimmember.get(entry.getDimension().getNumber()) != null) {
							  entryRow.set("pagepropdim", sysdimension.get(entry.getDimension().getNumber()));
							  // Property and property value are looked up by number alone, and
							  // rows are added only when the dimension exists in the target model.
							  entryRow.set("property", propertymap.get(membproperty.getCustomProperty().getNumber()));
							  entryRow.set("seq", incrementer.getAndIncrement());
							  entryRow.set("membprop", propertyValueDynamicObj.get(membproperty.getNumber()));
							  entryRow.set("propbound", membproperty.getScope());
							  pageProEntry.add(entryRow);
						  }
					  }
				  }
			  }
	          // Page property entries are added only when at least one row was built.
	          if (pageProEntry.size() > 0) {
					newTemplateModel.getPagePropEntries().addAll(new PageDimPropEntry(newTemplateModel).loadDynaObject(pageProEntry, () -> newTemplateModel));
		      }

			  List<FilterDimensionEntry> filterDimensionEntries = templateModel.getFilterDimensionEntries();
			  if (!filterDimensionEntries.isEmpty()) {
				  DynamicObjectCollection filterDimEntry = new DynamicObjectCollection();
				  // For each filter member of a known dimension, a custom member whose property
				  // value and property both resolve stores the property value id, scope and
				  // property. Otherwise a member found by number stores its id with no property.
				  // The row is added either way, holding just dimension and seq if neither
				  // matched.
				  filterDimensionEntries.forEach(filterDimensionEntry -> {
					  String dimNumber = filterDimensionEntry.getDimension().getNumber();
					  DynamicObject dyn1 = filterDimensionEntry.genDynamicObject();
					  List<FilterDimMember> filterDimMemberList = filterDimensionEntry.getMembers();
					  filterDimMemberList.forEach(filterDimMember -> {
						  DynamicObject entryRow1 = new DynamicObject(dyn1.getDynamicObjectType());
						  if (sysdimension.get(dimNumber) != null) {
							  entryRow1.set("filterdimension", sysdimension.get(dimNumber));
							  MembProperty membProperty = filterDimMember.getMembProperty();
							  entryRow1.set("seq", dyn1.get("seq"));
							  if (filterDimMember.isCustom() && membProperty != null && propertyValueDynamicObj.get(membProperty.getNumber()) != null && propertymap.get(membProperty.getCustomProperty().getNumber()) != null) {
								  entryRow1.set("filtermembid", propertyValueDynamicObj.get(membProperty.getNumber()).getLong("id"));
								  entryRow1.set("filtermembound", membProperty.getScope());
								  entryRow1.set("filtermemproperty", propertymap.get(membProperty.getCustomProperty().getNumber()));
							  } else if (sysdimmember.get(dimNumber).get(filterDimMember.getNumber()) != null){//不设置 filtermemproperty
								  entryRow1.set("filtermembid", sysdimmember.get(dimNumber).get(filterDimMember.getNumber()));
								  entryRow1.set("filtermembound", filterDimMember.getScope());
								  entryRow1.set("filtermemproperty", null);
							  }
							  filterDimEntry.add(entryRow1);
						  }
					  });
				  });
				  if (filterDimEntry.size() > 0) {
					  newTemplateModel.setTemplateFilterDimensionEntry(new FilterDimensionEntry(newTemplateModel).loadDynaObject(filterDimEntry, () -> newTemplateModel));
				  }
			  }
	    } else {
		      // Templates not saved by dimension take their dimension settings from the target
		      // application through TemplateDimSettingUtil.
		      TemplateDimSettingUtil.fillBack2TemplateModelForImport(newTemplateModel, ModelUtil.queryApp(this.getView()), this.getBizAppId(), sysdimension);
	    }
	}

	/**
	 * 格式化data json
	 * @param data
	 * @param sysdimension
	 * @param sysdimmember
	 * @return
	 */
	@SuppressWarnings("unchecked")
	private String getData(String data,Map<String, DynamicObject> sysdimension, Map<String, Map<String, String>> sysdimmember,
						   Map<String, Map<String, Long>> propertyValuesMap,
						   Map<String, Map<String, Map<String, List<IDimMember>>>> notExitMember, String templateNumber) {
		// Parses the spread data and rewrites every float base point: each scope member and the
		// "add of" member get target-model ids, unmatched ones are dropped or left unchanged, and
		// the result is serialized back to JSON.
		SpreadManager sm = JsonSerializerUtil.toSpreadManager(data);
		for(PositionInfo e : sm.getAreaManager().getPostionInfoSet()) {
			List<BasePointInfo> basepoints = e.getBasePoints();
			for(BasePointInfo basepoint : basepoints) {
				String floatRange = basepoint.getDynaRange();
				List<BasePointInnerLineInfo> lines = basepoint.getBasePointInnerLineInfo();
				lines.forEach(line -> {
					boolean isFloat = line.isFloated();
					List<DynaMembScopeInfo> scopes = line.getDynaMembScopes();
					List<DynaMembScopeInfo> newscopes = new ArrayList<>();
					scopes.forEach(scope -> {
						IDimMember scopeMember = scope.getMember();
						String dimensionNumer = scopeMember.getDimension().getNumber();
						String memberNumber = scopeMember.getNumber();
						// A scope on a dimension the target model lacks is collected as missing
						// and dropped.
						if (sysdimension.get(dimensionNumer) == null) {// 收集不存在的维度信息
							TemplateFloatUtil.collectNotExitMemForFLoat(floatRange, scopeMember, isFloat ? "floatmemtext" : "unfloatmem", notExitMember, templateNumber);
							return;
						}
						// The replacement member takes its name and member model from the target
						// dimension; its id is set below when a match is found.
						Dimension dimension = new Dimension(sysdimension.get(dimensionNumer).getString("name"), dimensionNumer, sysdimension.get(dimensionNumer).getString("membermodel"));
						DimMember member1 = new DimMember(scopeMember.getName(), scopeMember.getNumber(), null, dimension);
						
						boolean flag = false;
						Map<String, String> map1 = sysdimmember.get(dimensionNumer);
						
						// Custom scopes carry "property:value" numbers, e.g. "P1:V1" is resolved
						// by looking up V1 among the dimension's property values; the PR_NONE
						// system variable resolves to its fixed id. A custom scope matching
						// neither is dropped without being collected.
						if(scope.isCustom()) {// 自定义属性
							String[] split = memberNumber.split(":");
							if (split.length == 2) {
								memberNumber = split[1];
								if (propertyValuesMap.get(dimensionNumer) != null && propertyValuesMap.get(dimensionNumer).get(memberNumber) != null) {
									member1.setId(propertyValuesMap.get(dimensionNumer).get(memberNumber));
									flag = true;
								}
							} else if (SystemVarsEnum.PR_NONE.getNumber().equals(memberNumber)) {
								member1.setId(LongUtil.toLong(SystemVarsEnum.PR_NONE.getId()));
								flag = true;
							}
						} else if(map1 != null && map1.get(memberNumber) != null) { //维度
							member1.setId(Long.parseLong(map1.get(memberNumber)));
							flag = true;
						} else if (SystemVarsEnum.CURRENT.getNumber().equals(memberNumber)) {//当前维度
							member1.setId(LongUtil.toLong(SystemVarsEnum.CURRENT.getId()));
							flag = true;
						} else {// 收集不存在的维度或成员信息
							TemplateFloatUtil.collectNotExitMemForFLoat(floatRange, scopeMember,isFloat? "floatmemtext" : "unfloatmem", notExitMember, templateNumber);
						}
						
						if(flag) {
							newscopes.add(new DynaMembScopeInfo(member1, scope.getRangeId(), scope.isCustom()));
						}
					});

					// The scope list is replaced even when empty, so unmatched scopes disappear
					// from the saved data.
					line.setDynaMembScopes(newscopes);
					IDimMember memberAddOf = line.getMemberAddOf();
					if (memberAddOf != null) {
						Map<String, String> map = sysdimmember.get(memberAddOf.getDimension().getNumber());
						// A matched "add of" member is replaced with its target id while keeping
						// its original dimension object; an unmatched one is left as it is and
						// collected as "newmembas".
						if(map != null && map.get(memberAddOf.getNumber()) != null) {
							DimMember member = new DimMember(memberAddOf.getName(), memberAddOf.getNumber(), null, memberAddOf.getDimension());
							member.setId(Long.parseLong(map.get(memberAddOf.getNumber())));
							line.setMemberAddOf(member);
						}else{
							TemplateFloatUtil.collectNotExitMemForFLoat(floatRange, memberAddOf,"newmembas", notExitMember, templateNumber);
						}
					}
				});
			}
		}

		return JsonSerializerUtil.toJson(sm);
	}

	/**
	 * 根据维度member表取得编码成员
	 * @param modelid
	 * @return
	 */
	private Map<String, String> getDimensions(Long modelid){
	    QFilter qf = new QFilter("model", "=", modelid);
	    QFilter[] qfs = new QFilter[] { qf };
	    DynamicObjectCollection dcs = QueryServiceHelper.query("bcm_dimension", "number, memberform", qfs);
	    Map<String, String> map = new HashMap<>();
	    dcs.forEach(p -> map.put(p.getString("number"), p.getString("memberform")));
	    return map;
	}

	/**
	 * 取得业务模型下的所有属性
	 * @param modelid
	 * @return
	 */
	private Map<String, DynamicObject> getSysProperty(Long modelid) {
	    QFilter qf = new QFilter("model", "=", modelid);
	    QFilter[] qfs = new QFilter[] { qf };
	    DynamicObjectCollection dcs = QueryServiceHelper.query("bcm_definedproperty", "id, number, name, dimension.number", qfs);
	    Map<String, DynamicObject> map = new HashMap<>();
	    dcs.forEach(p -> map.put(p.getString("number"), p));
	    return map;
	}

	/**
	 * 根据维度取得维度下所有成员编码和id
	 * @param modelid
	 * @param dimNumbers
	 * @return
	 */
	private Map<String, Set<String>> getMembersNumber(Long modelid, Map<String, String> dimNumbers){
		Map<String, Set<String>> map = new HashMap<>(16);
	    QFilter qf = new QFilter("model", "=", modelid);
	    QFilter[] qfs = new QFilter[] { qf };
	    for(Map.Entry<String, String> entry : dimNumbers.entrySet()){
	    	// Each dimension is read from its own member entity, named by the value of dimNumbers.
	    	DynamicObjectCollection dcs = QueryServiceHelper.query(entry.getValue(), "number", qfs);
		    Set<String> numbers = new HashSet<>();
		    dcs.forEach(p -> numbers.add(p.getString("number")));
		    map.put(entry.getKey(), numbers);
	    }
	    return map;
	}

	/**
	 * 根据属性类型维度取得属性值下的所有成员编码
	 * @param modelid
	 * @return
	 */
	private Map<String, Set<String>> getPropertyValues(Long modelid, Map<String,Map<String, Long>> propertyValuesMap) {
		Map<String, Set<String>> propertyValues = new HashMap<>();
	    QFilter qf = new QFilter("model", "=", modelid);
	    QFilter[] qfs = new QFilter[] { qf };
	    DynamicObjectCollection dcs = QueryServiceHelper.query("bcm_definedpropertyvalue","id,number, dimension.number", qfs);
	    dcs.forEach(dyn ->{
	    	String dimensionNumber = dyn.getString("dimension.number");
	    	Set<String> values = propertyValues.get(dimensionNumber) == null ? new HashSet<>() : propertyValues.get(dimensionNumber);
	    	values.add(dyn.getString("number"));
	    	propertyValues.put(dimensionNumber, values);

	    	if(propertyValuesMap.get(dimensionNumber) == null){
	    		propertyValuesMap.put(dimensionNumber, new HashMap<>(16));
			}
			Map<String, Long> map1 = propertyValuesMap.get(dimensionNumber);
	    	map1.put(dyn.getString("number"), dyn.getLong("id"));

	    });
	    return propertyValues;
	}

	/**
	 * 取得成员属性值对应的dynamicobj
	 * @param modelid
	 * @return
	 */
	private Map<String, DynamicObject> getPropertyValueDynamicObj(Long modelid) {
		Map<String, DynamicObject> propertyValues = new HashMap<>();
		QFilter qf = new QFilter("model", "=", modelid);
		QFilter[] qfs = new QFilter[] { qf };
		DynamicObjectCollection dcs = QueryServiceHelper.query("bcm_definedpropertyvalue","id, number, name, dimension.number", qfs);
		dcs.forEach(dyn ->propertyValues.put(dyn.getString("number"),dyn));
		return propertyValues;
	}

	/**
	 * 获取模板的新的模板分类
	 * @param templatecatalogid
	 * @return
	 */
	private TemplateCatalog getTmplCatalog(Long templatecatalogid) {
	    TemplateCatalog catalog = new TemplateCatalog();
	    DynamicObject dyna = BusinessDataServiceHelper.loadSingle(templatecatalogid, "bcm_templatecatalog");
	    catalog.setId(dyna.getLong("id"));
	    catalog.setName(dyna.getString("name"));
	    return catalog;
	}

	/**
	 * 设置模板获取编码对应的需要替换的属性，
	 * @param modelid
	 * @param templateModels
	 * @return
	 */
	private Map<String, Map<String, Object>> getNeedExchangeFields(long modelid, TemplateModel[] templateModels){
		String[] templatesNumber = new String[templateModels.length];
		for(int i = 0; i < templateModels.length; i++) {
			templatesNumber[i] = templateModels[i].getNumber();
		}
		QFilter qfnumber = new QFilter("number", "in", templatesNumber);
	    QFilter modelFilter = new QFilter("model", "=", modelid);
		QFilter templatetype = new QFilter("templatetype", "in", TemplateTypeEnum.getCommonTemplateType());
		DynamicObjectCollection cols = QueryServiceHelper.query("bcm_templateentity", "id, number, versionnumber, group, templatecatalog", new QFilter[] { qfnumber, modelFilter, templatetype});
		Map<String, Map<String, Object>> needExchangeFields = new HashMap<>();
		cols.forEach(e -> {
			if(needExchangeFields.get(e.getString("number")) == null) {
				Map<String, Object> map = new HashMap<>();
				map.put("versionnumber", e.get("versionnumber"));
				map.put("group", e.get("group"));
				map.put("templatecatalog", e.get("templatecatalog"));
				map.put("id", e.get("id"));
				// The "isExit" marker tells setImportTemplatesDistribution that this number has
				// stored versions whose distribution can be copied.
				map.put("isExit", "true");
				needExchangeFields.put(e.getString("number"), map);
			}else {
				if(e.getBigDecimal("versionnumber").compareTo((BigDecimal) needExchangeFields.get(e.getString("number")).get("versionnumber")) > 0) {
					needExchangeFields.get(e.getString("number")).put("versionnumber", e.get("versionnumber"));
					needExchangeFields.get(e.getString("number")).put("id", e.get("id"));
				}
			}
		});
		
		return needExchangeFields;
	}

	/**
	 * 取得业务模型下所有的属性
	 * @param modelid
	 * @return
	 */
	private Map<Long, String> getDPropertyMap(long modelid) {
		QFilter modelFilter = new QFilter("model", "=", modelid);
		Map<Long, String> propertyMap = new HashMap<>();
		DynamicObjectCollection propertys = QueryServiceHelper.query("bcm_definedproperty", "id, number", (new QFilter[] { modelFilter }));
		for (DynamicObject property : propertys) {
			propertyMap.put(property.getLong("id"), property.getString("number"));
		}
		return propertyMap;
	}

  public void afterUpload(UploadEvent evt) {
    // Every uploaded file overwrites the same cache entry, so with several uploads the last URL is
    // the one imported.
    for (Object url : evt.getUrls()) {
      this.getPageCache().put("file_url", (String) ((Map) url).get("url"));
    }
  }

  public void afterRemove(UploadEvent evt) {
    // Removing the attachment clears the URL, so OK then reports that nothing has been uploaded.
    this.getPageCache().remove("file_url");
  }
}
