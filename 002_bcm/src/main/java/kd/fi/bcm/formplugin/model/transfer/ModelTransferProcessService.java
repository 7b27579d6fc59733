/*
 * Copies, exports and imports a consolidation model (体系) with its relational data and, optionally,
 * its OLAP cube. transferOnLocal writes the source model to a temporary directory, dumping the
 * cube on a second thread at the same time. It then zips the result for download, imports it back
 * under a new number, or uploads it to a remote site and starts the import there. transferOnRemote
 * unzips a local or downloaded archive, imports entities one main entity at a time in a fixed
 * order, then loads the cube. Each run writes a bcm_transfermodel_log row with status 1 at the
 * start, and updateTransferLog sets the final status. Progress is cached on the view as
 * ModelTransferProgress, where -1 marks failure; importModelDataByBatch reports rejected input
 * only that way, so callers read the cache after it.
 */
package kd.fi.bcm.formplugin.model.transfer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityType;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.login.utils.ErrorCodeUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.FileNameUtils;
import kd.bos.util.StringUtils;
import kd.bos.zip.ZipFile;
import kd.fi.bcm.business.serviceHelper.InvChangeTypeServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.util.ModelDataClearUtils;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.json.JacksonUtils;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.common.util.ZipFileUtil;
import kd.fi.bcm.computing.util.BatchProcessHelper;
import kd.fi.bcm.formplugin.model.transfer.core.DynamicObjWrap;
import kd.fi.bcm.formplugin.model.transfer.core.EntityName;
import kd.fi.bcm.formplugin.model.transfer.core.EntityPropertyParseHelper;
import kd.fi.bcm.formplugin.model.transfer.core.ModelCheckInfo;
import kd.fi.bcm.formplugin.model.transfer.core.ModelTransferServiceHelper;
import kd.fi.bcm.formplugin.model.transfer.core.ModelTransferType;
import kd.fi.bcm.formplugin.model.transfer.core.PKExchanger;
import kd.fi.bcm.formplugin.model.transfer.core.TransferContext;
import kd.fi.bcm.formplugin.model.transfer.core.TransferMsgUtils;
import kd.fi.bcm.formplugin.model.transfer.core.TransferSerializeUtils;
import kd.fi.bcm.formplugin.model.transfer.core.service.IModelTransferService;
import kd.fi.bcm.formplugin.model.transfer.core.service.ModelInitHelper;
import kd.fi.bcm.formplugin.model.transfer.core.service.ModelTransferServiceImpl;
import kd.fi.bcm.formplugin.model.transfer.core.service.ModelTransferServiceValidator;
import kd.fi.bcm.spread.common.util.DateTimeUtils;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.NotImplementedException;

/**
 * 体系导出、导入服务类
 */
public class ModelTransferProcessService {
	
	/**
	 * Name of the metadata file in the serialized directory; importModelDataByBatch reads the
	 * entity names and property lists from it.
	 */
	public final static String META_FILE_NAME = "model.meta";
	protected final static WatchLogger LOG = BcmLogFactory.getWatchLogInstance(ModelTransferProcessService.class);
	/**
	 * The cube dump file name ends with this suffix; transferOnRemote finds the dump inside the
	 * unzipped archive by it.
	 */
	private final static String OLAP_FILE_SUFFIX="olap.data";
	private final static Integer paramLength = 3000;


	/**本地复制、导出、远程复制*/
	public static Optional<File> transferOnLocal(ModelTransferParam param, IFormView view) {
		// Progress 0 is cached before any work so the page polling this view has a value at once.
		new ModelTransferProgress(0, ResManager.loadKDString("开始执行...", "ModelTransferProcessService_0", "fi-bcm-formplugin")).cache(view);
		// 1. 根据体系id 生成log
		String requestSerialId = buildRequestSerializeId(param.getSourceModelId(), param.getTransferType());
		LOG.info(String.format("model_transfer_start: %s", requestSerialId));
		// The log row is saved before validation, so a rejected repeated version is still recorded
		// and then marked cancelled (status 0) rather than left at 1.
		DynamicObject logDy = createLocalOpLog(param, requestSerialId);
		// Set only on the repeated-version path, so the outer catch keeps the cancelled status
		// instead of overwriting it with the error status 3.
		boolean isVersionRepeated = false;

		try {
			// 2. 校验 业务库中是否已存在相同版本
			ModelTransferServiceValidator validator = new ModelTransferServiceValidator(param.getTransferType(), param.getTargetModelNumber(), null);
			// A non-empty error list means the target version already exists; the first error is
			// thrown and the outer catch wraps it again.
			ModelCheckInfo checkInfo = validator.validateRepeatVersion();
			if (!checkInfo.getErrors().isEmpty()) {
				updateTransferLog(logDy.getLong("id"), true, Optional.empty());
				isVersionRepeated = true;
				throw new KDBizException(checkInfo.getErrors().get(0));
			}
			// 3. 初始化相关context
			TransferContext.Builder transferContextBuilder = new TransferContext.Builder();
			transferContextBuilder
					.setModelId(param.getSourceModelId())
					.setTargetModelShowNumber(param.getTargetModelNumber())
					.setTargetModelName(param.getTargetModelName())
					.setTransferSerializeId(requestSerialId)
					.setTransferType(param.getTransferType())
					.setTransferEntities(param.getTransferEntities())
					.setIsTransferOLAPData(param.isTransferOLAPData())
					.setFilterEntityNums(param.getFilterEntityNums());

			// 4. 导出cube数据
			DynamicObject modelDy = QueryServiceHelper.queryOne("bcm_model", "number", new QFilter("id", "=", param.getSourceModelId()).toArray());
			String sourceCubeName = modelDy.getString("number");
			// The dump goes to the system temp directory as <cube number>_<serial id>.olap.data,
			// so concurrent runs with different serial ids do not collide.
			File olapDataFile = new File(FileUtils.getTempDirectory(), String.format("%s_%s.%s", sourceCubeName, requestSerialId,OLAP_FILE_SUFFIX));
			// The count is 1 only when cube data is wanted; with 0, await below returns at once
			// and the code does not wait.
			final CountDownLatch _downLatch=new CountDownLatch(param.isTransferOLAPData()?1:0);
			if (param.isTransferOLAPData()) {
				// The cube backup runs on another thread while relational data is serialized. An
				// IOException is only logged here, so a failed dump is noticed later by the
				// missing-file check.
				BatchProcessHelper.handleAsync(() -> {
					try {
						LOG.info("model_transfer_dumping olap data. ");
						final long dumpTick = System.currentTimeMillis();
						OlapServiceHelper.backupCube(modelDy.getString("number"), olapDataFile);
						LOG.info("model_transfer_dumping olap data success : " + (System.currentTimeMillis() - dumpTick));
					} catch (IOException ioException) {
						LOG.error("olap_dump_failed: " + ioException.getMessage(), ioException);
					} finally {
						// Counting down in finally releases the waiting thread even when the
						// backup throws, so await cannot block forever.
						_downLatch.countDown();
					}
				});
			}

			// 导出体系数据
			TransferContext transferContext = transferContextBuilder.build();
			IModelTransferService transferService = new ModelTransferServiceImpl(transferContext);
			File serializedFilesDir = null;
			File zipDataFile=null;
			
			try {
				// Writes the model's entity rows as .csv files plus the meta file into a new
				// directory, which the cleanup below deletes.
				serializedFilesDir = transferService.serializeAllModelData(requestSerialId, view);
				new ModelTransferProgress(25, ResManager.loadKDString("导出关系数据库成功。", "ModelTransferProcessService_2","fi-bcm-formplugin")).cache(view);
				try {
					// The dump file must be complete before it is checked, moved or imported.
					_downLatch.await();
				} catch (InterruptedException e) {
					LOG.error(e);
					throw new KDBizException(e,ErrorCodeUtils.getSystemErrorCode(e.getMessage()));
				}
				new ModelTransferProgress(50,ResManager.loadKDString("导出OLAP数据成功。", "ModelTransferProcessService_1","fi-bcm-formplugin") ).cache(view);

				// The file is absent here if the backup failed, so asking for cube data without a
				// dump stops the run.
				if (!olapDataFile.exists() && param.isTransferOLAPData()) {
					throw new KDBizException(TransferMsgUtils.noOlapData());
				}

				// Only export and remote copy ship the dump inside the package; local copy reads
				// it straight from the temp directory when importing the cube.
				boolean isNeedPackageOlapData = ModelTransferType.EXPORT == param.getTransferType() || ModelTransferType.REMOTE_COPY == param.getTransferType();
				if (olapDataFile.exists() && isNeedPackageOlapData) {
					FileUtils.moveToDirectory(olapDataFile, serializedFilesDir, false);
				}

				if (ModelTransferType.EXPORT == param.getTransferType()) {
					// 导出返回文件
					zipDataFile = zipSerializedFilesByPwd(requestSerialId, param.getSecretkey(), serializedFilesDir);
					new ModelTransferProgress(90, ResManager.loadKDString("导出关系数据库成功。", "ModelTransferProcessService_2","fi-bcm-formplugin") ).cache(view);
					updateTransferLog(logDy.getLong("id"), false, Optional.empty());

					// The zip is uploaded to the attachment file service; the returned URL
					// triggers a download on the client and is also cached under ModelExportUrl.
					String url = getUrl(zipDataFile);
					if (StringUtils.isNotEmpty(url)) {
						IClientViewProxy clientViewProxy = view.getService(IClientViewProxy.class);
						clientViewProxy.addAction("download", url);
					}
					view.getPageCache().put("ModelExportUrl", url);
					new ModelTransferProgress(100, ResManager.loadKDString("导出关系数据库成功。", "ModelTransferProcessService_2","fi-bcm-formplugin")).cache(view);
					return Optional.of(zipDataFile);
				} else {
					if (ModelTransferType.LOCAL_COPY == param.getTransferType()) {
						// 本地复制
						importModelDataByBatch(transferService,serializedFilesDir,false,view);
						// The imported model is found by the target show number; queryOne must
						// find a row, or getLong fails and the run ends in the catch.
						QFilter qFilter = new QFilter("shownumber", "=", transferContext.getTargetModelShowNumber());
						long newModelId = QueryServiceHelper.queryOne("bcm_model", "id", qFilter.toArray()).getLong("id");
						ModelInitHelper.initModelFunctionPermission(newModelId,false);
						new ModelTransferProgress(80, ResManager.loadKDString("导入体系关系库数据成功。", "ModelTransferProcessService_3","fi-bcm-formplugin")).cache(view);
						// An empty Optional is passed when no dump exists, for example when cube
						// data was not requested.
						transferService.importModelOLAPData(transferContext, Optional.ofNullable(olapDataFile.exists() ? olapDataFile : null));
						new ModelTransferProgress(99, ResManager.loadKDString("导入体系OLAP数据成功。", "ModelTransferProcessService_4","fi-bcm-formplugin")).cache(view);
						updateTransferLog(logDy.getLong("id"), false, Optional.empty());
						new ModelTransferProgress(100, ResManager.loadKDString("复制完成", "ModelTransferProcessService_5","fi-bcm-formplugin")).cache(view);
					} else if (ModelTransferType.REMOTE_COPY == param.getTransferType()) {
						// 远程复制
						String remoteLoginToken = ModelTransferHelper.getLoginToken(param.getRemoteSiteUrl(), param.getRemoteAccountId(), param.getRemoteLoginUserMobile(), param.getPassword());
						// Remote copy uses the plain zip, not the password zip used for export.
						zipDataFile = zipSerializedFiles(requestSerialId, param.getSecretkey(), serializedFilesDir);
						String remoteFileId = ModelTransferHelper.uploadFileToRemoteApp(param.getRemoteSiteUrl(), remoteLoginToken, zipDataFile, false);
						new ModelTransferProgress(60, ResManager.loadKDString("上传数据文件到目标服务器成功。", "ModelTransferProcessService_6","fi-bcm-formplugin")).cache(view);
						ModelImportParam importParam = new ModelImportParam();
						importParam.setTargetModelNumber(param.getTargetModelNumber());
						importParam.setTargetModelName(param.getTargetModelName());
						importParam.setDataURL(remoteFileId);
						importParam.setRequestSerializeID(requestSerialId);
						// Tells the target site which service version produced the package.
						importParam.setSourceServiceVersion(String.valueOf(ModelTransferServiceHelper.getCurrentServiceVersion()));
						importParam.setIsForceMetaConsistent(param.getIsForceMetaConsistent());
						ModelTransferHelper.executeRemoteImportModel(param.getRemoteSiteUrl(), importParam, remoteLoginToken);
						new ModelTransferProgress(99, ResManager.loadKDString("远程导入体系数据成功。", "ModelTransferProcessService_7","fi-bcm-formplugin")).cache(view);
						updateTransferLog(logDy.getLong("id"), false, Optional.empty());
						new ModelTransferProgress(100, ResManager.loadKDString("迁移完成。", "ModelTransferProcessService_16","fi-bcm-formplugin")).cache(view);
					} else {
						// Any other transfer type, such as IMPORT, is handled by transferOnRemote
						// and is refused here.
						throw new NotImplementedException(param.getTransferType() + " does not implement. ");
					}
				}
			} finally {
				// Cleanup runs on success and on failure. Each delete failure is only logged, so
				// it cannot hide the exception that ended the run.
				try {
					// 删除本地数据文件
					if (Objects.nonNull(serializedFilesDir)) {
						FileUtils.deleteDirectory(serializedFilesDir);
					}
				} catch (IOException e) {
					LOG.error("failed to delete data file dir: " + serializedFilesDir.getAbsolutePath() + " on " + e.getMessage(), e);
				}
				try {
					if(zipDataFile!= null && zipDataFile.exists()){
						FileUtils.forceDelete(zipDataFile);
					}
				} catch (IOException e){
					LOG.error("failed to delete data file dir: " + (zipDataFile!=null ? zipDataFile.getAbsolutePath() : "zipDataFile is null："+e.getMessage()), e);
				}
				FileUtils.deleteQuietly(olapDataFile);
			}
		} catch (Exception e) {
			// Caching -1 with the message lets the polling page show the failure before the
			// exception reaches the caller.
			new ModelTransferProgress(-1, e.getMessage()).cache(view);
			LOG.error("model_transfer_error:" + e.getMessage(), e);
			// Keeps the cancelled status already written for a repeated version.
			if (!isVersionRepeated) {
				updateTransferLog(logDy.getLong("id"), false, Optional.of(e));
			}
			// Every failure, including the repeated-version one, leaves as a KDBizException that
			// wraps the original cause.
			throw new KDBizException(e, ErrorCodeUtils.getSystemErrorCode(TransferMsgUtils.systemError(e.getMessage())));
		}

		// Reached only after a successful local or remote copy; export returns its zip file
		// earlier.
		return Optional.empty();
	}


	/** 远程导入 */
	public static void transferOnRemote(ModelImportParam param, IFormView view) {
		new ModelTransferProgress(0, ResManager.loadKDString("开始执行...", "ModelTransferProcessService_0","fi-bcm-formplugin")).cache(view);
		String targetModelNumber = param.getTargetModelNumber();
		String dataURL = param.getDataURL();
		ModelTransferType transferType = ModelTransferType.IMPORT;
		// A serial id sent by the caller, such as the one passed by a remote copy, is replaced
		// with type-number-timestamp. Only the first 20 characters of the target number are used,
		// so a 25-character number is cut to 20. An empty id is left unchanged.
		if(org.apache.commons.lang3.StringUtils.isNotEmpty(param.getRequestSerializeID())){
			// 重新生成序列ID：类型-体系编码-年月日时分秒
			String dateTag = DateTimeUtils.format(new Date(), "yyyyMMddHHmmss");
			param.setRequestSerializeID(String.format("%s-%s-%s", transferType, targetModelNumber.substring(0,Math.min(20, targetModelNumber.length())), dateTag));
		}
		String requestSerialId = param.getRequestSerializeID();
		LOG.info(String.format("model_transfer_import: %s", requestSerialId));
		DynamicObject logDy = createRemoteOpLog(param, requestSerialId, transferType);

		File unzipDir = null;
		File downloadedZipFile = null;
		try {
			new ModelTransferProgress(10, ResManager.loadKDString("元数据版本校验完成。", "ModelTransferProcessService_10","fi-bcm-formplugin")).cache(view);
			// dataURL is either an existing local path or a reference that ModelTransferHelper
			// downloads to a local file.
			boolean isLocalZipFile = new File(dataURL).exists();
			File localZipFile = isLocalZipFile ? new File(dataURL) : ModelTransferHelper.downloadFile(dataURL);
			// Only a downloaded archive is deleted in finally; a file the caller gave by path is
			// left in place.
			downloadedZipFile = isLocalZipFile ? null : localZipFile;
			unzipDir = new File(FileUtils.getTempDirectory(), String.format("model_transfer_unzip_%s", requestSerialId));
			ZipFile zipFile = new ZipFile(localZipFile.getCanonicalPath());
			// A wrong or missing cypher makes unzipByPwd return a message. The run then caches -1,
			// logs status 3 and returns without throwing, so the caller sees no exception.
			if(zipFile.isEncrypted()){
				String cypher = param.getCypher();
				String msg = ZipFileUtil.unzipByPwd(unzipDir.getCanonicalPath(),zipFile,cypher);
				if(org.apache.commons.lang3.StringUtils.isNotEmpty(msg)){
					new ModelTransferProgress(-1, msg).cache(view);
					updateTransferLog(logDy.getLong("id"), false, Optional.of(new KDBizException(msg)));
					return;
				}
			}else{
				ZipFileUtil.unzip(localZipFile.getCanonicalPath(), unzipDir.getCanonicalPath());
			}
			new ModelTransferProgress(20, ResManager.loadKDString("解压压缩文件成功。", "ModelTransferProcessService_8","fi-bcm-formplugin")).cache(view);
			
			//增加数据源的自定义
			HashMap<String, Long> olapSource = new HashMap<String, Long>();
			if (null != param.getDataSourceId()) {
				Long sourceId = param.getDataSourceId();
				olapSource.put("olapsource", sourceId);
			}
			
			// Any unzipped file ending in the OLAP suffix means the package carries cube data;
			// only the first match is imported.
			File[] olapDataFile = unzipDir.listFiles((_dir, name) -> name.endsWith(OLAP_FILE_SUFFIX));
			boolean isTransferOLAPData= ArrayUtils.isNotEmpty(olapDataFile)? Boolean.TRUE:Boolean.FALSE;
			TransferContext transferContext = new TransferContext.Builder()
					.setTransferType(ModelTransferType.IMPORT)
					.setTransferSerializeId(requestSerialId)
					.setTargetModelShowNumber(param.getTargetModelNumber())
					.setTargetModelName(param.getTargetModelName())
					.setIsTransferOLAPData(isTransferOLAPData)
					.setParam(olapSource)
					.build();
			IModelTransferService transferService = new ModelTransferServiceImpl(transferContext);
			LOG.info("model_transfer_import_transfer init end");
			// The force flag from the request decides whether missing entities or properties stop
			// the import.
			importModelDataByBatch(transferService,unzipDir,param.getIsForceMetaConsistent(),view);
			// importModelDataByBatch returns normally after caching -1 when it rejects the
			// package, so the cache is read here. The log is marked cancelled, and the cube is not
			// imported. With no view, this check is skipped.
			if(view!=null){
				ModelTransferProgress progressData = ModelTransferProgress.fromCache(view);
				if(Objects.nonNull(progressData)){
					int percent = progressData.getPercent();
					if(percent==-1){
						updateTransferLog(logDy.getLong("id"), true, Optional.empty());
						return;
					}
				}
			}
			new ModelTransferProgress(70, ResManager.loadKDString("导入体系关系库数据成功。", "ModelTransferProcessService_3","fi-bcm-formplugin")).cache(view);
			QFilter qFilter = new QFilter("shownumber", "=", transferContext.getTargetModelShowNumber());
			long newModelId = QueryServiceHelper.queryOne("bcm_model", "id", qFilter.toArray()).getLong("id");
			// The unit-test flag from the request is passed on to the permission setup.
			ModelInitHelper.initModelFunctionPermission(newModelId,param.getUnitTestFlag());
			new ModelTransferProgress(80, ResManager.loadKDString("初始化体系管理员功能权限成功。", "ModelTransferProcessService_9","fi-bcm-formplugin")).cache(view);
			LOG.info("model_transfer_import_begin import olap");
			transferService.importModelOLAPData(transferContext, Optional.ofNullable(ArrayUtils.isNotEmpty(olapDataFile)? olapDataFile[0]:null));
			new ModelTransferProgress(99, ResManager.loadKDString("导入体系OLAP数据成功。", "ModelTransferProcessService_4","fi-bcm-formplugin")).cache(view);
			updateTransferLog(logDy.getLong("id"), false, Optional.empty());
			new ModelTransferProgress(100, ResManager.loadKDString("导入完成", "ModelTransferProcessService_17","fi-bcm-formplugin")).cache(view);
			// 体系导入后，初始化新成员的数据变更类型
			insertBizChangeType(newModelId);
		}catch (Throwable e){
			// 回滚脏数据;
			clearSavedDirtyData(param);
			// By now the model saved under the target show number, if any, has been removed
			// through clearSavedDirtyData, so a retry starts clean.
			String errorMsg = ThrowableHelper.toString(e);
			LOG.error("model_transfer_import_error:" + errorMsg);
			new ModelTransferProgress(-1,errorMsg).cache(view);
			LOG.info("model_transfer_import_end");
			updateTransferLog(logDy.getLong("id"), false, Optional.of(e));
			// The log is marked failed before rethrowing, wrapped in a KDBizException like the
			// local path.
			throw new KDBizException(e, ErrorCodeUtils.getSystemErrorCode(TransferMsgUtils.systemError(errorMsg)));
		} finally {
			// The unzip directory is deleted on every exit, including the early returns for a bad
			// cypher or a rejected package.
			try {
				// 删除本地数据文件
				if (Objects.nonNull(unzipDir)) {
					FileUtils.deleteDirectory(unzipDir);
				}
			} catch (IOException e) {
				LOG.error("failed to delete data file dir: " + unzipDir.getAbsolutePath() + " on " + e.getMessage(), e);
			}
			// deleteQuietly takes null, which is the value when the archive was a local file.
			FileUtils.deleteQuietly(downloadedZipFile);
		}
	}

	/**
	 * 体系导入后，初始化新成员的数据变更类型
	 */
	private static void insertBizChangeType(long newModelId) {
		// Looks for an enabled default change type of the new model, or an enabled one stored
		// under model 0, with the and/or calls applied in the order written. Defaults are created
		// for the model only when no such row exists.
		QFilter filter = new QFilter("model","=",newModelId);
		filter.and(new QFilter("enable","=","1"));
		filter.and(new QFilter("isdefault","=","1"));
		filter.or(new QFilter("model","=",0L).and("enable","=","1"));
		boolean exists = QueryServiceHelper.exists("bcm_invchangetype", filter.toArray());
		if(!exists) {
			InvChangeTypeServiceHelper.setDefaultChangeType(newModelId);
		}

	}

	/**
	 * The model is found by target show number. When the import failed before bcm_model was saved,
	 * nothing matches and nothing is cleared.
	 */
	private static void clearSavedDirtyData(ModelImportParam param) {
		DynamicObject newModel = QueryServiceHelper.queryOne("bcm_model", "id", new QFilter("shownumber", "=", param.getTargetModelNumber()).toArray());
		if(newModel!=null){
			Object[] ids = new Object[]{newModel.getLong("id")};
			ModelDataClearUtils.clearModels(ids);
		}
	}

	/**分批导库*/
	private static void importModelDataByBatch(IModelTransferService transferService,File serializedFilesDir,boolean isForceMetaConsistent,IFormView view) {
		// Sets up the primary-key exchange, then imports the data grouped by main entity.
		LOG.info("model_transfer_import_begin import model file");
		File metaFile = new File(serializedFilesDir, META_FILE_NAME);
		Map<EntityName, List<String>> entityNamePropGroup = TransferSerializeUtils.buildEntityNameFromMetaFile(metaFile);
		// With forcing on, any entity or property named in the meta file but absent here stops the
		// whole import before any row is saved.
		if (isForceMetaConsistent) {
			Set<String> missEntityNames = checkMetaPropExists(entityNamePropGroup);
			if (!missEntityNames.isEmpty()) {
				new ModelTransferProgress(-1,TransferMsgUtils.missingEntityNames(missEntityNames)).cache(view);
				return;
			}
		}
		// Each .csv file in the directory holds the rows of one entity.
		List<File> recoveryDataFiles = Arrays.asList(serializedFilesDir.listFiles((_dir, name) -> name.endsWith(".csv")));
		LOG.info("model_transfer_import_begin recovery data files");
		// 构建主键映射关系
		Map<EntityName, Set<String>> entityPkMap = TransferSerializeUtils.batchExtractPkFromFile(recoveryDataFiles);
		LOG.info("model_transfer_import_begin build pk exchanger");
		PKExchanger pkExchanger = transferService.buildPkExchanger(entityPkMap);
		new ModelTransferProgress(60, ResManager.loadKDString("执行主键交换成功", "ModelTransferProcessService_13","fi-bcm-formplugin")).cache(view);
		LOG.info("model_transfer_import_begin deserialize model file");
		// 实体保存顺序：体系（bcm_model）在首位，维度（bcm_dimension）其次
		Set<String> mainEntityNameSet = entityNamePropGroup.keySet().stream().map(x -> x.getMainEntityName()).collect(Collectors.toSet());
		List<String> mainEntityNameList = new LinkedList<>(mainEntityNameSet);
		modifyMetaOrder(mainEntityNameList);
		for (String mainEntity : mainEntityNameList) {
			LOG.info("model_transfer_import_deserialize model file:" + mainEntity);
			Map<EntityName, List<DynamicObjWrap>> entityGroupData = deserializeFromDir(serializedFilesDir, mainEntity, false);
			//跨应用导入bcm_model的时候校验应用id
			if (mainEntity.equals("bcm_model") &&
					ModelTransferType.IMPORT == transferService.getContext().getTransferType() && view!=null) {
				String appId = view.getFormShowParameter().getAppId();
				if (!checkAppTypeOfModel(entityGroupData, appId)) {
					new ModelTransferProgress(-1, ResManager.loadKDString("不支持跨应用导入。", "ModelTransferProcessService_14", "fi-bcm-formplugin")).cache(view);
					// Entities already saved in earlier iterations stay saved; the caller sees -1
					// in the cache.
					return;
				}
			}
			// Saves this main entity's rows, replacing keys through the shared exchanger.
			transferService.importModel(entityGroupData, pkExchanger);
		}
		LOG.info("model_transfer_import_model file end");
	}

	/**
	 * Puts bcm_model first, bcm_dimension second and bcm_reportentity last. For example, [x,
	 * bcm_dimension, bcm_model, y] becomes [bcm_model, bcm_dimension, x, y, bcm_reportentity].
	 */
	private static void modifyMetaOrder(List<String> mainEntityNameList) {
		// 体系放在首位
		mainEntityNameList.remove("bcm_model");
		mainEntityNameList.add("bcm_model");
		// The swap sends the former first element to the end, so the order of the other entities
		// can change.
		Collections.swap(mainEntityNameList,mainEntityNameList.size()-1,0);
		// 成员关系表移到末尾，维度放在第二位
		mainEntityNameList.remove("bcm_dimension");
		mainEntityNameList.add("bcm_dimension");
		// Removing and appending first puts bcm_dimension last; swapping it with index 1 moves it
		// to second place.
		Collections.swap(mainEntityNameList,mainEntityNameList.size()-1,1);
		mainEntityNameList.remove("bcm_reportentity");
		// Appended whether or not it was present, as are the two names above, so all three names
		// are always in the list afterward.
		mainEntityNameList.add("bcm_reportentity");
	}

	/**
	 * Returns the main entity names whose entity does not exist or lacks any property listed in
	 * the meta file. An empty result means the package fits the current metadata.
	 */
	private static Set<String> checkMetaPropExists(Map<EntityName, List<String>> entityNamePropGroup) {
		Set<String> invalidEntityNames = new HashSet<>(8);
		for (Map.Entry<EntityName, List<String>> entry : entityNamePropGroup.entrySet()) {
			EntityName entityName = entry.getKey();
			// 检查实体是否存在
			if (!EntityPropertyParseHelper.isExist(entityName)) {
				invalidEntityNames.add(entityName.getMainEntityName());
				continue;
			}
			EntityType entityType = TransferSerializeUtils.getEntityTypeByEntityName(entityName);
			for (String prop : entry.getValue()) {
				if (!entityType.getProperties().containsKey(prop)) {
					LOG.info(String.format("model_transfer_missing_entity_prop: %s on %s", prop, entityName));
					invalidEntityNames.add(entityName.getMainEntityName());
					// One missing property is enough to reject the entity, so its other properties
					// are not checked.
					break;
				}
			}
		}
		return invalidEntityNames;
	}

	/**
	 * Final status is 2 on success, 0 when cancelled and 3 on error. Cancelled takes precedence
	 * when both flags are set, but the error text is still stored.
	 */
	private static void updateTransferLog(long logId, boolean isCancel, Optional<Throwable> e) {
		DynamicObject logExistDy = BusinessDataServiceHelper.loadSingle(logId, "bcm_transfermodel_log",
				"actionstatus,errmsg,costtime,createtime");
		if (!isCancel && !e.isPresent()) {
			logExistDy.set("actionstatus", 2);
		} else if (isCancel) {
			logExistDy.set("actionstatus", 0);
		} else if (e.isPresent()) {
			logExistDy.set("actionstatus", 3);
		}
		if (e.isPresent()) {
			String errMsg = ModelTransferHelper.buildExceptionMsg(e.get(), 20, true);
			// The message is cut to at most 2000 characters before it is stored.
			logExistDy.set("errmsg", errMsg.substring(0, Math.min(errMsg.length(), 2000)));
		}
		// Cost time is the milliseconds since the createtime set when the log row was created.
		logExistDy.set("costtime", System.currentTimeMillis() - logExistDy.getDate("createtime").getTime());
		SaveServiceHelper.save(new DynamicObject[] { logExistDy });
	}

	/**
	 * Builds the zip without a password under the temp directory, named model_<serial id>[<account
	 * id>][V<version>].zip. The source directory is then deleted.
	 */
	private static File zipSerializedFiles(String requestSerialId, String secretkey, File dataFileDir) {
		File zipFile = new File(FileUtils.getTempDirectory(),
				String.format("model_%s[%s][V%s].zip",
						requestSerialId,
						RequestContext.get().getAccountId(),
						TransferSerializeUtils.getVersionOfConstellation()));
		ZipFileUtil.zip(dataFileDir.getPath(), zipFile.getAbsolutePath());
		LOG.info(String.format("model_transfer: %s build data file: %s", requestSerialId, zipFile.getPath()));
		try {
			FileUtils.deleteDirectory(dataFileDir);
		} catch (IOException e) {
			LOG.error("failed to delete data file dir: " + dataFileDir.getAbsolutePath() + " on " + e.getMessage(), e);
		}
		return zipFile;
	}

	/**
	 * Same file name and cleanup as zipSerializedFiles, but the zip is encrypted with secretkey.
	 * The file returned by zipByPwd is used.
	 */
	private static File zipSerializedFilesByPwd(String requestSerialId, String secretkey, File dataFileDir) {
		File zipFile = new File(FileUtils.getTempDirectory(),
				String.format("model_%s[%s][V%s].zip",
						requestSerialId,
						RequestContext.get().getAccountId(),
						TransferSerializeUtils.getVersionOfConstellation()));
		zipFile = ZipFileUtil.zipByPwd(dataFileDir.getPath(), zipFile.getAbsolutePath(),secretkey);
		LOG.info(String.format("model_transfer: %s build data file: %s", requestSerialId, zipFile.getPath()));
		try {
			FileUtils.deleteDirectory(dataFileDir);
		} catch (IOException e) {
			LOG.error("failed to delete data file dir: " + dataFileDir.getAbsolutePath() + " on " + e.getMessage(), e);
		}
		return zipFile;
	}

	/**
	 * Picks the .csv files whose name without extension parses to an EntityName with the given
	 * main entity. It returns their rows grouped by entity.
	 */
	private static Map<EntityName, List<DynamicObjWrap>> deserializeFromDir(File dataFilesDir, String mainEntityName, boolean isForceMetaConsistent) {
		List<File> recoveryDataFiles = Arrays.asList(dataFilesDir.listFiles((_dir, name) -> name.endsWith(".csv")));
		recoveryDataFiles = recoveryDataFiles.stream().filter(x -> {
			String fileName = x.getName().substring(0, x.getName().lastIndexOf("."));
			EntityName entityName = EntityName.parseFrom(fileName);
			return entityName.getMainEntityName().equals(mainEntityName);
		}).collect(Collectors.toList());
		try {
			return TransferSerializeUtils.batchDeserializeFromFile(recoveryDataFiles, isForceMetaConsistent);
		} finally {
			// JVM退出时删除磁盘文件
			recoveryDataFiles.stream().forEach(x -> {
				try {
					FileUtils.forceDeleteOnExit(x);
				} catch (IOException e) {
					LOG.error("delete file failed: " + x.getAbsolutePath() + " on :" + e.getMessage(), e);
				}
			});
		}
	}

	/**
	 * For example, type EXPORT and show number GROUP01 give export-GROUP01- followed by a 14-digit
	 * yyyyMMddHHmmss stamp. Numbers longer than 20 characters are cut to 20.
	 */
	private static String buildRequestSerializeId(long sourceModelId, ModelTransferType transferType) {
		DynamicObject modelDy = BusinessDataServiceHelper.loadSingle(sourceModelId, "bcm_model");
		String dateTag = DateTimeUtils.format(new Date(), "yyyyMMddHHmmss");
		String modelNumber = modelDy.getString("shownumber");
		return String.format("%s-%s-%s", transferType.name().toLowerCase(Locale.ENGLISH), modelNumber.substring(0, Math.min(20, modelNumber.length())), dateTag);
	}

	/**
	 * Creates the in-progress log row (status 1) with the serialized request. Its createtime is
	 * later used for the cost time.
	 */
	private static DynamicObject createLocalOpLog(ModelTransferParam param, String requestSerialId) {
		DynamicObject logDy = BusinessDataServiceHelper.newDynamicObject("bcm_transfermodel_log");
		logDy.set("billno", requestSerialId);
		logDy.set("sourcemodel_id", param.getSourceModelId());
		logDy.set("requestparam", JacksonUtils.toJson(param));
		logDy.set("actiontype", param.getTransferType().getCode());
		logDy.set("targetmodelshownum", param.getTargetModelNumber());
		logDy.set("targetmodelname", param.getTargetModelName());
		logDy.set("actionstatus", 1);
		logDy.set("includedata", param.isTransferOLAPData());
		logDy.set("createtime", new Date());
		SaveServiceHelper.save(new DynamicObject[] { logDy });
		return logDy;
	}

	/**
	 * On the receiving side the source model is not known locally, so it is stored as 0 and
	 * includedata is left null.
	 */
	private static DynamicObject createRemoteOpLog(ModelImportParam param, String requestSerialId, ModelTransferType transferType) {
		DynamicObject logDy = BusinessDataServiceHelper.newDynamicObject("bcm_transfermodel_log");
		logDy.set("billno", requestSerialId);
		logDy.set("sourcemodel_id", 0L);
		logDy.set("requestparam", JacksonUtils.toJson(param));
		logDy.set("actiontype", transferType.getCode());
		logDy.set("targetmodelshownum", param.getTargetModelNumber());
		logDy.set("targetmodelname", param.getTargetModelName());
		logDy.set("actionstatus", 1);
		logDy.set("includedata", null);
		logDy.set("createtime", new Date());
		SaveServiceHelper.save(new DynamicObject[] { logDy });
		return logDy;
	}

	/**
	 * Reads a system property that defaults to true. Any value other than a case-insensitive
	 * "true" turns the feature off.
	 */
	public static boolean enableLocalTransferAscopy() {
		boolean value = Boolean.parseBoolean(System.getProperty("fi.bcm.modeltransfer.enablelocaltransferascopy", "true"));
		LOG.info(String.format("model_transfer enablelocaltransferascopy=%s", value));
		return value;
	}

	/**
	 * Uploads the file under an export path with a random UUID and returns the URL from the file
	 * service. The stream is closed by try-with-resources, even when the upload fails.
	 */
	private static String getUrl(File file) throws Exception {
		String url = "";
		try (final FileInputStream fileInputStream = new FileInputStream(file)) {
			FileService service = FileServiceFactory.getAttachmentFileService();
			final RequestContext rc = RequestContext.getOrCreate();
			final String tempFilePath = FileNameUtils.getExportFileName(rc.getTenantId(), rc.getAccountId(), "cm", UUID.randomUUID().toString(), file.getName());
			url = service.upload(new FileItem(file.getName(), tempFilePath, fileInputStream));
		}
		return url;
	}

	/**
	 * 校验体系应用id
	 */
	private static boolean checkAppTypeOfModel(Map<EntityName, List<DynamicObjWrap>> entityGroupData, String appId) {
		// Requires at least one bcm_model row in the data. The first row's reporttype is mapped to
		// an application number, which must equal the app id of the page that opened the import.
		List<DynamicObjWrap> dynamicObjWraps = entityGroupData.get(new EntityName("bcm_model"));
		String reporttype = dynamicObjWraps.get(0).getValue().getString("reporttype");
		String appNum = ApplicationTypeEnum.getEnumByIndex(reporttype).getAppnum();
		return appId.equals(appNum);
	}
}
