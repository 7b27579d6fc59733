/*
 * Static helpers that put Word documents into the attachment file service and report the outcome
 * as a map with fileName, filePath and url keys. handleFileUrl reads an upload result.
 * uploadTempFile moves a file from the temporary file cache into attachment storage. The two
 * saveAsNew overloads store a copy of an existing attachment or of a caller's stream. Each upload
 * adds ".docx" to the name, URL-encodes that name as UTF-8, uploads it and then closes the input
 * stream.
 */
package kd.fi.bcm.formplugin.disclosure.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.util.FileNameUtils;

import org.apache.commons.lang.StringUtils;

public class WebOfficeUtil {
	/**
	 * Encoding and stream-close failures are logged at info level and not rethrown, so each method
	 * goes on to return its map.
	 */
	private static final Logger log = Logger.getLogger(WebOfficeUtil.class.getName());
	public static final String ID = "id";
	public static final String FNUMBER = "FNUMBER";
	// 自定义单据类型
	public static final String FBILLTYPE = "FBillType";
	// 本地单据id
	public static final String FINTERID = "FInterID";
	public static final String FMODIFYTIME = "FModifyTime";
	public static final String FATTACHMENTNAME = "FAttachmentName";
	// 上传时间
	public static final String FCREATETIME = "fcreatetime";
	// 附件名称
	public static final String FALIASFILENAME = "FaliasFileName";
	// 文件后缀
	public static final String FEXTNAME = "FExtName";
	// 文件大小
	public static final String FATTACHMENTSIZE = "FATTACHMENTSIZE";
	// 创建人
	public static final String FCREATEMEN = "FCREATEMEN";
	public static final String FATTACHMENTPANEL = "fattachmentpanel";
	public static final String FDESCRIPTION = "fdescription";
	public static final String FFILEID = "FFileId";
	public static final String CONBILL_ATTACHMENTPANEL = "attachmentpanel";
	public static final String CONTEMP_ATTACHMENTPANEL = "attachmentpanelap";
	// 附件表名
	public static final String BOS_ATTACHMENT = "bos_attachment";
	public static final String UTF8 = "utf-8";
	public static final String FILENAME = "fileName";
	public static final String FILEPATH = "filePath";
	public static final String URL = "url";
	public static final String MOB = "rc-upload-";

	public WebOfficeUtil() {
	}

	/**
	 * Only urls[0] is read, so the array must hold at least one element. If that element is a Map,
	 * its "url" value fills both filePath and url and its "name" value fills fileName. Otherwise
	 * all three come back as empty strings.
	 */
	public static Map<String, String> handleFileUrl(Object[] urls, String type) {
		Map<String, String> dataMap = new HashMap();
		Object urlData = urls[0];
		String filePath = "";
		String fileName = "";
		String url = "";
		if (urlData instanceof Map) {
			filePath = ((Map) urlData).get("url").toString();
			fileName = ((Map) urlData).get("name").toString();
			url = filePath;
		}
		dataMap.put("fileName", fileName);
		dataMap.put("filePath", filePath);
		dataMap.put("url", url);
		return dataMap;
	}

	/**
	 * Only a url containing "tempfile" is uploaded. Any other url is returned as given, with
	 * fileName unchanged. The storage path is built from the appId, formId and pkId in
	 * fileNameData.
	 */
	public static Map<String, String> uploadTempFile(String url, String docurl, String filePath, String fileName,
			Map fileNameData, String type) {
		Map<String, String> dataMap = new HashMap();
		String appId = (String) fileNameData.get("appId");
		String formId = (String) fileNameData.get("formId");
		Object pkId = fileNameData.get("pkId");
		String turl = "";
		if (url.contains("tempfile")) {
			TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
			InputStream in = cache.getInputStream(url);
			FileService service = FileServiceFactory.getAttachmentFileService();
			FileItem fileItem = null;
			String suffix = ".docx";
			// The suffix goes on before both the encoded display name and the storage name, so the
			// returned fileName includes it: "report" becomes "report.docx".
			fileName = fileName + suffix;
			String utf8FileName = fileName;
			try {
				utf8FileName = URLEncoder.encode(utf8FileName, "utf-8");
			} catch (UnsupportedEncodingException e) {
				log.info(e.getMessage());
			}
			fileItem = new FileItem(utf8FileName, getAttachmentFileName(appId, formId, pkId, fileName), in);
			fileItem.setCreateNewFileWhenExists(false);
			turl = service.upload(fileItem);
			try {
				in.close();
			} catch (IOException e) {
				log.info(e.getMessage());
			}
			// The cache entry is removed only after the upload and the stream close. The url is
			// then replaced by the storage url that upload returned.
			cache.remove(url);
			url = turl;
		}
		dataMap.put("fileName", fileName);
		dataMap.put("filePath", filePath);
		dataMap.put("url", url);
		return dataMap;
	}


	/**
	 * Copies the attachment stored at oldUrl to a new item. The appId is fixed to "fidm", and
	 * formId and pkId come from fileNameData.
	 */
	public static Map<String, String> saveAsNew(String oldUrl, String docurl, String fileName, Map fileNameData) {
		Map<String, String> dataMap = new HashMap();
		String appId = "fidm";
		String formId = (String) fileNameData.get("formId");
		Object pkId = fileNameData.get("pkId");
		String turl = "";
		InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(oldUrl);
		FileService service = FileServiceFactory.getAttachmentFileService();
		FileItem fileItem = null;
		String suffix = ".docx";
		fileName = fileName + suffix;
		String utf8FileName = fileName;
		try {
			utf8FileName = URLEncoder.encode(utf8FileName, "utf-8");
		} catch (UnsupportedEncodingException e) {
			log.info(e.getMessage());
		}
		// Unlike uploadTempFile, the storage path here is built from the encoded name, not the
		// plain one.
		fileItem = new FileItem(utf8FileName, getAttachmentFileName(appId, formId, pkId, utf8FileName), in);
		// True here, while the other two upload paths pass false.
		fileItem.setCreateNewFileWhenExists(true);
		turl = service.upload(fileItem);
		String url = turl;
		try {
			in.close();
		} catch (IOException e) {
			log.info(e.getMessage());
		}
		dataMap.put("fileName", fileName);
		dataMap.put("url", url);
		return dataMap;
	}

	/**
	 * Stores the caller's stream at the given docurl and closes that stream afterwards. The
	 * FileItem is built only when docurl is not blank. The returned fileName has no ".docx",
	 * although the stored name has it.
	 */
	public static Map<String, String> saveAsNew(String docurl, String fileName, InputStream in) {
		Map<String, String> dataMap = new HashMap();
		String turl = "";
		FileService service = FileServiceFactory.getAttachmentFileService();
		FileItem fileItem = null;
		if (StringUtils.isNotBlank(docurl)) {
			String utf8FileName = "";
			try {
				utf8FileName = URLEncoder.encode(fileName + ".docx", "utf-8");
			} catch (UnsupportedEncodingException e) {
				log.info(e.getMessage());
			}
			fileItem = new FileItem(utf8FileName, docurl, in);
			fileItem.setCreateNewFileWhenExists(false);
		}

		turl = service.upload(fileItem);
		String url = turl;
		try {
			in.close();
		} catch (IOException e) {
			log.info(e.getMessage());
		}
		dataMap.put("fileName", fileName);
		dataMap.put("url", url);
		return dataMap;
	}

	/**
	 * Reads the tenant and account ids from the current RequestContext, so this must run in a
	 * thread that has a request context.
	 */
	public static String getAttachmentFileName(String appId, String formId, Object pkId, String filename) {
		String tenantId = RequestContext.get().getTenantId();
		String accountId = RequestContext.get().getAccountId();
		return FileNameUtils.getAttachmentFileName(tenantId, accountId, appId, formId, pkId, filename);
	}
}
