/*
 * Builds AppLogInfo entries for operation logs and sends them to the platform ILogService, either
 * singly or in batches. The no-argument buildLogInfo fills user, org, time and client fields from
 * RequestContext. The five-argument overload adds the business app, business object, operation
 * name and a description prefixed with the model's short number. setAppId picks the business app
 * from the view, the thread cache or the cm default. writeConfigLog compares each row's isshow
 * flag with a status saved in the page cache and logs the rows that were switched on or off.
 */
package kd.fi.bcm.business.util;

import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * @Description 操作日志工具类
 */
public class OperationLogUtil {

	/**
	 * Fallback app number, used when neither a view nor the thread cache supplies one.
	 */
	public static final String BIZAPPID = "cm";
	private static final String PRESETNAME = "presetname";
	private static final String ISSHOW = "isshow";


	public static AppLogInfo buildLogInfo(String opName, String opDescription, Long modelId,
			String bizEntityNumber) {
		AppLogInfo logInfo = buildLogInfo();
		buildLogInfo(logInfo, opName, opDescription, modelId, bizEntityNumber);
		return logInfo;
	}

	/**
	 * 向已有的日志信息填充业务应用、业务对象、操作名称及描述
	 * 
	 * @param logInfo
	 * @param opName
	 * @param opDescription
	 * @param modelId
	 * @param bizEntityNumber
	 */
	public static void buildLogInfo(AppLogInfo logInfo, String opName, String opDescription, Long modelId,
			String bizEntityNumber) {

		// Passing no view means the app comes from the thread cache or BIZAPPID. Callers that have
		// a view call setAppId again, and the view's app id, when present, replaces this one.
		setAppId(null, logInfo);
		logInfo.setBizObjID(bizEntityNumber);
		logInfo.setOpName(opName);

		String jointDesc = opDescription;
		// A null or zero model id leaves the description unchanged. Otherwise model number M01
		// with description "save" becomes "M01 save". An empty model number adds no prefix.
		if (null != modelId && 0 != modelId) {
			String modelNumber = "";
			modelNumber = MemberReader.findModelSNumberById(modelId);
			if (StringUtils.isNotEmpty(modelNumber)) {
				jointDesc = modelNumber + " " + opDescription;
			}
		}
		logInfo.setOpDescription(jointDesc);
	}

	/**
	 * @return
	 * @Description 日志基本信息
	 */
	public static AppLogInfo buildLogInfo() {
		RequestContext rc = RequestContext.get();
		AppLogInfo logInfo = new AppLogInfo();
		logInfo.setUserID(rc.getCurrUserId());
		logInfo.setOrgID(rc.getOrgId());
		logInfo.setOpTime(TimeServiceHelper.now());
		logInfo.setClientType(rc.getClient());
		logInfo.setClientIP(rc.getLoginIP());
		logInfo.setClientName(rc.getClient());
		return logInfo;
	}

	/**
	 * 批量写入操作日志
	 * 
	 * @param view
	 * @param opName
	 * @param opDescriptions
	 * @param modelId
	 */
	public static void batchWriteOperationLog(IFormView view, String opName, List<String> opDescriptions, Long modelId) {
		// The view's data entity name is recorded as the business object for every entry.
		String bizEntityNumber = view.getModel().getDataEntityType().getName();
		// Nothing is built or sent for a null or empty list.
		if (CollectionUtils.isNotEmpty(opDescriptions)) {
			List<AppLogInfo> appLogInfoList = new ArrayList<>(opDescriptions.size());
			for (String opDescription : opDescriptions) {
				AppLogInfo logInfo = buildLogInfo(opName, opDescription, modelId, bizEntityNumber);
				// Replaces the app id with the view's app when its show parameter carries one.
				// Otherwise setAppId returns early because the fallback is already set.
				setAppId(view, logInfo);
				appLogInfoList.add(logInfo);
			}
			ILogService logService = ServiceFactory.getService(ILogService.class);
			// All entries, one per description, go out in a single batch call.
			logService.addBatchLog(appLogInfoList);
		}
	}

	/**
	 * 批量写入操作日志
	 * 
	 * @param opName
	 * @param opDescriptions
	 * @param modelId
	 * @param bizEntityNumber
	 */
	public static void batchWriteOperationLog(String opName, List<String> opDescriptions, Long modelId,
			String bizEntityNumber) {
		if (CollectionUtils.isNotEmpty(opDescriptions)) {
			List<AppLogInfo> appLogInfoList = new ArrayList<>(opDescriptions.size());
			for (String opDescription : opDescriptions) {
				AppLogInfo logInfo = buildLogInfo(opName, opDescription, modelId, bizEntityNumber);
				appLogInfoList.add(logInfo);
			}
			ILogService logService = ServiceFactory.getService(ILogService.class);
			logService.addBatchLog(appLogInfoList);
		}
	}

	/**
	 * 填充日志信息
	 * 
	 * @param opName
	 * @param opDescription
	 * @param modelId
	 * @param bizEntityNumber
	 */
	public static void writeOperationLog(String opName, String opDescription, Long modelId, String bizEntityNumber) {
		ILogService logService = ServiceFactory.getService(ILogService.class);
		AppLogInfo logInfo = buildLogInfo(opName, opDescription, modelId, bizEntityNumber);
		logService.addLog(logInfo);
	}

	/**
	 * 填充日志信息
	 * 
	 * @param view
	 * @param opName
	 * @param opDescription
	 * @param modelId
	 */

    @Deprecated
    public static void writeOperationLog(IFormView view, String opName, String opDescription, Long modelId) {
		String bizEntityNumber = view.getModel().getDataEntityType().getName();
		ILogService logService = ServiceFactory.getService(ILogService.class);
		AppLogInfo logInfo = buildLogInfo(opName, opDescription, modelId, bizEntityNumber);
		setAppId(view,logInfo);
		logService.addLog(logInfo);
	}

	/**
	 * Precedence is: the view's app id, then an app id already on the entry, then the thread-cache
	 * key current_app_id, then BIZAPPID. The chosen number is turned into the app's id through
	 * AppMetadataCache. A cached value that is not a String throws ClassCastException.
	 */
	private static void setAppId(IFormView view,AppLogInfo logInfo){
		if(Objects.nonNull(view)){
			String appId = view.getFormShowParameter().getAppId();
			if (StringUtils.isNotEmpty(appId)) {
				logInfo.setBizAppID(AppMetadataCache.getAppInfo(appId).getId());
				return;
			}
		}
        if (StringUtils.isNotEmpty(logInfo.getBizAppID())) {
            return;
        }
		String appId = BIZAPPID;
		Object cacheAppId = ThreadCache.get("current_app_id");
		if (Objects.nonNull(cacheAppId)) {
			appId = (String) cacheAppId;
		}
		logInfo.setBizAppID(AppMetadataCache.getAppInfo(appId).getId());
	}

	/**
	 * 写入日志信息
	 * 
	 * @param logInfo
	 */
	public static void writeOperationLog(AppLogInfo logInfo) {
		ILogService logService = ServiceFactory.getService(ILogService.class);
		logService.addLog(logInfo);
	}

	/**
	 * Returns without logging for an empty entry or a view without a parent. At most two entries
	 * are written per call: one for switched-on rows and one for switched-off rows.
	 */
	public static void writeConfigLog(final DynamicObjectCollection entry, final IPageCache pageCache,
			final IFormView view, final long modelId, boolean isOpen) {
		if (null == entry || entry.size() <= 0) {
			return;
		}
		if (view.getParentView() == null) {
			return;
		}
		ArrayList<String> openList = new ArrayList<>(entry.size());
		ArrayList<String> closeList = new ArrayList<>(entry.size());

		String pageId = view.getPageId();
		for (DynamicObject row : entry) {
			String persetname = row.getString(PRESETNAME);
			// The original status is read under the preset name plus page id, then removed. A
			// second call for the same page logs nothing until the status is cached again.
			String originStatus = pageCache.get(persetname + pageId);
			pageCache.remove(persetname + pageId);
			// Rows with no cached status are skipped. A changed row goes to openList if isshow is
			// now true, otherwise to closeList. The comparison is on the text form of the flag.
			if (StringUtils.isNotEmpty(originStatus)) {
				if (!row.getString(ISSHOW).equals(originStatus)) {
					if (row.getBoolean(ISSHOW)) {
						openList.add(persetname);
					} else {
						closeList.add(persetname);
					}
				}
			}
		}

		if (!openList.isEmpty()) {
			// The message joins the entity number, the preset names separated by spaces, the
			// open-or-show item name, and the enable and success names. For example, "N1 a b , "
			// is followed by those three names.
			String openResult = String.format("%s %s , %s;%s%s",
					view.getModel().getDataEntity().getString("number"),
					Joiner.on(" ").join((List<String>) openList),
					isOpen ? OpItemEnum.ISOPEN.getName() : OpItemEnum.ISSHOW.getName(),
					OpItemEnum.ENABLE.getName(),
					ResultStatusEnum.SUCCESS.getName());

			// Logged against the parent view, so the parent form's app and entity name are
			// recorded.
			OperationLogUtil.writeOperationLog(view.getParentView(),
					isOpen ? OpItemEnum.ISOPEN.getName() : OpItemEnum.ISSHOW.getName(), openResult, modelId);
		}

		if (!closeList.isEmpty()) {
			String closeResult = String.format("%s %s , %s;%s%s",
					view.getModel().getDataEntity().getString("number"),
					Joiner.on(" ").join((List<String>) closeList),
					isOpen ? OpItemEnum.ISOPEN.getName() : OpItemEnum.ISSHOW.getName(),
					OpItemEnum.DISABLE.getName(),
					ResultStatusEnum.SUCCESS.getName());

			OperationLogUtil.writeOperationLog(view.getParentView(),
					isOpen ? OpItemEnum.ISOPEN.getName() : OpItemEnum.ISSHOW.getName(), closeResult, modelId);
		}
	}
}
