/*
 * Backs two dialogs: one creates or renames a document folder, the other stores uploaded
 * attachments as documents. click routes the confirm button by the view's entity id, to
 * handleDocAdd for folders or handleDocUpload for files. Both paths read the model id, the target
 * folder id and the action name from the form's custom parameters. New records go under the
 * catalogid folder through relateToParent, which sets level, parentid and the next fseq. Each path
 * then saves through BusinessDataWriter and records permission classes with PermClassEntityHelper;
 * uploads first pass name checks and checkFileExist, and in overwrite mode replace same-named
 * files in that folder.
 */
package kd.fi.bcm.formplugin.form;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.DimensionServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.util.LanguageUtil;
import kd.fi.bcm.common.enums.Permission.DataTypeEnum;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.util.DocumentUtils;

/**
 * Form plugin for creating or editing document folders and uploading documents.
 */
public class UploadDocumentPlugin extends AbstractBaseFormPlugin {
	/**
	 * Value of the actionname parameter that marks creating a folder; any other value means
	 * editing the folder named by catalogid.
	 */
	private static final String ADD_NEW = "addnew";
	private static final String CATALOG_ID = "catalogid";
	private static final String ATTACHMENT_PANEL = "attchment";
	/**
	 * Entity holding both folders (type 1) and files (type 0), and also the entity id of the
	 * folder dialog.
	 */
	private static final String DOC_ADD = "bcm_docmodel";
	/**
	 * Entity id of the upload dialog, used only to route the confirm click.
	 */
	private static final String DOC_UPLOAD = "bcm_doc_upload";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// The cover key is registered as well, though click acts only on confirm and cancel.
		addClickListeners("confirm", "cancel", "cover");
		// Limits the permission-class picker to the model passed in KEY_MODEL_ID.
		PermClassEntityHelper.setPermClassFilter((BasedataEdit) this.getControl("permclass"),
				this.getFormCustomParam("KEY_MODEL_ID"));
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		assemModel();
	}

	/**
	 * In edit mode, fills name and description from the stored folder and sets the form's data id
	 * to catalogid before the folder's permission classes are loaded; in add mode the form stays
	 * blank. Outside add mode catalogid must be a numeric string, or parseLong throws.
	 */
	private void assemModel() {
		String actionName = (String) getView().getFormShowParameter().getCustomParam("actionname");
		if (!ADD_NEW.equals(actionName)) {
			long catalogid = Long.parseLong((String) getView().getFormShowParameter().getCustomParam(CATALOG_ID));
			DynamicObject dy = BusinessDataServiceHelper.loadSingle(catalogid, DOC_ADD, "name,description");
			this.getModel().setValue("name", dy.getString("name"));
			this.getModel().setValue("description", dy.getString("description"));
			Long modelid = (Long) getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
			getModel().getDataEntity().set("id", getView().getFormShowParameter().getCustomParam("catalogid"));
			PermClassEntityHelper.loadPermClass(getModel(), modelid, false);
		}
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		// The view's entity id tells which of the two dialogs hosts this plugin; a confirm on any
		// other entity does nothing.
		String entityId = ((Control) evt.getSource()).getView().getEntityId();
		String key = ((Control) evt.getSource()).getKey();
		if ("confirm".equals(key)) {
			switch (entityId) {
			case DOC_ADD:
				handleDocAdd();
				break;
			case DOC_UPLOAD:
				handleDocUpload();
				break;
			default:
				break;
			}
		} else if ("cancel".equals(key)) {
			this.getView().close();
		}
	}

	private void handleDocAdd() {
		String nmae = String.valueOf(getModel().getValue("name"));
		if (StringUtils.isEmpty(nmae)) {
			this.getView().showTipNotification(ResManager.loadKDString("文件夹名称不能为空", "DocumentManagePlugin_7", "fi-bcm-formplugin"));
			return;
		}
		String actionName = (String) getView().getFormShowParameter().getCustomParam("actionname");
		// Stops before anything is written when the name equals the localized root name or another
		// folder of this model already uses it.
		if (checkExist(nmae, actionName)) {
			this.getView().showTipNotification(ResManager.loadKDString("文件夹名称已存在，不能重复", "DocumentManagePlugin_8", "fi-bcm-formplugin"));
			return;
		}
		long catalogid = Long.parseLong((String) getView().getFormShowParameter().getCustomParam(CATALOG_ID));
		DynamicObject document;
		OperationStatus status;
		// Adding builds a new record under the catalogid folder; editing reloads that folder and
		// changes only name, description, modifier and modify time.
		if (ADD_NEW.equals(actionName)) {
			document = BusinessDataServiceHelper.newDynamicObject(DOC_ADD);
			assemForAdd(document);
			DimensionServiceHelper.initObject4BaseInfo(document);
			status = OperationStatus.ADDNEW;
		} else {
			status = OperationStatus.EDIT;
			document = BusinessDataServiceHelper.loadSingle(catalogid, DOC_ADD);
			document.set("name", getModel().getValue("name"));
			document.set("description", getModel().getValue("description"));
			// Modify time is the current local time converted through the system default zone into
			// a Date.
			RequestContext tx = RequestContext.get();
			LocalDateTime localDateTime = LocalDateTime.now();
			ZoneId zone = ZoneId.systemDefault();
			Instant instant = localDateTime.atZone(zone).toInstant();
			Date createTime = Date.from(instant);
			document.set("modifytime", createTime);
			// The modifier is set as a bos_user object that carries only the current user's id.
			DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_user");
			user.set("id", tx.getUserId());
			document.set("modifier", user);
		}

		// Saving comes before savePermClass, which needs the saved id; the status tells it whether
		// the folder is new or edited.
		BusinessDataWriter.save(document.getDataEntityType(), new Object[]{document});
		PermClassEntityHelper.savePermClass(getModel(), this.getModel().getDataEntity().getDataEntityType().getName(),
				document.getLong("id"), this.getFormCustomParam("KEY_MODEL_ID"), status);
		// Hands the folder id back to the opening form before closing.
		this.getView().returnDataToParent(document.getLong("id"));
		this.getView().close();
	}

	/**
	 * Reports a clash for the localized root name, or when any folder (type "1") of the same model
	 * has this name, so the check spans the whole model rather than one parent. In edit mode the
	 * edited folder is excluded, so saving folder 42 under its own unchanged name finds no other
	 * row and passes.
	 */
	private boolean checkExist(String name, String actionName) {
		if (name.equals(LanguageUtil.getValue("根", "DocumentManagePlugin_31", "fi-bcm-formplugin").toString())) {
			return true;
		}
		long catalogid = Long.parseLong((String) getView().getFormShowParameter().getCustomParam(CATALOG_ID));
		Long modelid = (Long) getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
		QFilter qf = new QFilter("model", "=", modelid).and("name", "=", name).and("type", "=", "1");
		if (!ADD_NEW.equals(actionName)) {
			qf.and("id", "not in", catalogid);
		}
		DynamicObject[] load = BusinessDataServiceHelper.load(DOC_ADD, "id,name", new QFilter[]{qf});
		if (load == null || load.length == 0) {
			return false;
		}
		return true;
	}

	/**
	 * Rejects an empty panel, then scans the attachments and stops at the first whose last
	 * dot-separated part is log or whose name exceeds 128 characters. For "report.log" the part is
	 * log; for a name without a dot, such as "readme", the whole name is taken. Only when all pass
	 * does saveUploadData run.
	 */
	private void handleDocUpload() {
		Control attachmentControl = getView().getControl(ATTACHMENT_PANEL);
		AttachmentPanel panel = (AttachmentPanel) attachmentControl;
		List<Map<String, Object>> attachmentData = panel.getAttachmentData();
		if (CollectionUtils.isEmpty(attachmentData)) {
			this.getView().showTipNotification(ResManager.loadKDString("请上传文件", "DocumentManagePlugin_9", "fi-bcm-formplugin"));
			return;
		}
		for (Map<String, Object> attachmentMap : attachmentData) {
			String name = String.valueOf(attachmentMap.get("name"));
			String[] split = name.split("\\.");
			String extend = split[split.length - 1];
			if ("log".equals(extend)) {
				this.getView().showTipNotification(
						String.format(ResManager.loadKDString("不支持上传扩展名为【%s】的文件", "DocumentManagePlugin_20", "fi-bcm-formplugin"),
								extend));
				return;
			}
			if (name.toCharArray().length > 128) {
				this.getView().showTipNotification(
						String.format(ResManager.loadKDString("文件名【%s】太长", "DocumentManagePlugin_21", "fi-bcm-formplugin"),
								name));
				return;
			}
		}
		saveUploadData(attachmentData);
	}

	/**
	 * Looks up files (type "0") of the model with any uploaded name across all folders; for users
	 * without root permission, ids from getPermIds with NO are left out. If matches remain, it
	 * shows an OK/Cancel confirmation listing the distinct names with callback id btn_confirm and
	 * returns true.
	 */
	private boolean doConfirm(List<Map<String, Object>> attachmentData) {
		List<String> names = attachmentData.stream().map(v -> String.valueOf(v.get("name")))
				.collect(Collectors.toList());
		Long modelid = (Long) getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
		// Root permission on the model is treated as admin rights for this lookup.
		boolean admin = MemberPermHelper.ifUserHasRootPermByModel(Long.parseLong(RequestContext.get().getUserId()),
				String.valueOf(modelid));
		QFilter qf = new QFilter("model", "=", modelid).and("name", "in", names).and("type", "=", "0");
		if (!admin) {
			qf.and("id", "not in", DocumentUtils.getPermIds(modelid, DataTypeEnum.NO));
		}
		DynamicObject[] load = BusinessDataServiceHelper.load(DOC_ADD, "id,name", new QFilter[]{qf});
		if (load != null && load.length == 0) {
			return false;
		}
		List<DynamicObject> list = Arrays.asList(load);
		String nameList = list.stream().map(v -> v.getString("name")).distinct().collect(Collectors.joining(","));
		this.getView().showConfirm(
				String.format(ResManager.loadKDString("文件【%s】已存在，是否继续？", "FormListPlugin_19", "fi-bcm-formplugin"), nameList),
				MessageBoxOptions.OKCancel,
				new ConfirmCallBackListener("btn_confirm", this));
		return true;
	}

	/**
	 * Returns true, after showing a tip, when the upload must stop. Duplicate names within the
	 * batch stop it, e.g. a.txt, a.txt, b.txt gives 2 distinct of 3. Otherwise it searches
	 * same-named files in the target folder: without overwrite any match blocks; with overwrite, a
	 * non-admin is blocked only by matches held with no or read permission, which cannot be
	 * replaced.
	 */
	private boolean checkFileExist(List<Map<String, Object>> attachmentData, boolean isCover) {
		List<String> names = attachmentData.stream().map(v -> String.valueOf(v.get("name")))
				.collect(Collectors.toList());
		long count = names.stream().distinct().count();
		boolean isRepeat = count < names.size();
		if (isRepeat) {
			this.getView().showTipNotification(ResManager.loadKDString("上传的文件中存在重复文件，请删除重复文件再上传。",
					"DocumentManagePlugin_24", "fi-bcm-formplugin"));
			return true;
		}
		Long modelid = (Long) getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
		boolean admin = MemberPermHelper.ifUserHasRootPermByModel(Long.parseLong(RequestContext.get().getUserId()),
				String.valueOf(modelid));
		QFilter qf = new QFilter("model", "=", modelid).and("name", "in", names).and("type", "=", "0");
		// Admins may overwrite any file, so the folder lookup is skipped entirely.
		if (admin && isCover) {
			return false;
		}
		if (!admin && isCover) {
			qf.and("id", "in", DocumentUtils.getPermIds(modelid, DataTypeEnum.NO, DataTypeEnum.READ));
		}
		long catalogid = Long.parseLong((String) getView().getFormShowParameter().getCustomParam(CATALOG_ID));
		DynamicObject parent;
		if ("0".equals(String.valueOf(catalogid))) {
			parent = null;
		} else {
			parent = BusinessDataServiceHelper.loadSingle(catalogid, DOC_ADD);
		}
		// Only files of the target folder match; at the root ("0") that is parentid 0.
		if (parent != null) {
			qf.and("parentid", "=", parent.getLong("id"));
		} else {
			qf.and("parentid", "=", 0L);
		}
		DynamicObject[] load = BusinessDataServiceHelper.load(DOC_ADD, "id,name", new QFilter[]{qf});
		if (load != null && load.length == 0) {
			return false;
		} else if (load != null) {
			List<DynamicObject> list = Arrays.asList(load);
			String nameList = list.stream().map(v -> v.getString("name")).distinct().collect(Collectors.joining(","));
			if (isCover) {
				this.getView().showTipNotification(
						String.format(ResManager.loadKDString("【%s】已存在无权或只读权限的文件，不允许覆盖",
								"DocumentManagePlugin_23", "fi-bcm-formplugin"), nameList));
			} else {
				this.getView().showTipNotification(
						String.format(ResManager.loadKDString("文件【%s】已存在",
								"DocumentManagePlugin_22", "fi-bcm-formplugin"), nameList));
			}
			return true;
		}
		return false;
	}

	/**
	 * Builds one new type-0 document per attachment, each with a fresh global id, saves them in
	 * one batch, stores a permission class for each and closes the dialog. In overwrite mode,
	 * before each new record is built, same-named documents in the target folder that the user may
	 * write are deleted one by one. handleDocUpload returns on an empty list, so documents[0]
	 * exists when the batch is saved.
	 */
	private void saveUploadData(List<Map<String, Object>> attachmentData) {
		boolean cover = getModel().getDataEntity().getBoolean("cover");
		// Without overwrite, any same-named file blocks the upload. With overwrite, any
		// same-named file the user may not replace blocks it before anything is deleted.
		if (checkFileExist(attachmentData, cover)) {
			return;
		}
		Long modelid = (Long) getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
		DynamicObject[] documents = new DynamicObject[attachmentData.size()];
		int i = 0;
		for (Map<String, Object> attachment : attachmentData) {
			if (cover) {
				// overwrite mode: delete same-named documents in the target folder that the user may write
				boolean admin = MemberPermHelper.ifUserHasRootPermByModel(Long.parseLong(RequestContext.get().getUserId()),
						String.valueOf(modelid));
				// The lookup runs per attachment, matching only that attachment's name.
				QFilter qf = new QFilter("model", "=", modelid).and("name", "=", attachment.get("name")).and("type", "=", "0");
				if (!admin) {
					qf.and("id", "not in", DocumentUtils.getPermIds(modelid, DataTypeEnum.NO, DataTypeEnum.READ));
				}
				long catalogid = Long.parseLong((String) getView().getFormShowParameter().getCustomParam(CATALOG_ID));
				DynamicObject parent;
				if ("0".equals(String.valueOf(catalogid))) {
					parent = null;
				} else {
					parent = BusinessDataServiceHelper.loadSingle(catalogid, DOC_ADD);
				}
				if (parent != null) {
					qf.and("parentid", "=", parent.getLong("id"));
				} else {
					qf.and("parentid", "=", 0L);
				}
				DynamicObject[] load = BusinessDataServiceHelper.load(DOC_ADD, "id,model,name", new QFilter[]{qf});
				// With no deletable match, checkFileExist is run again on the whole batch, and a
				// true result ends the upload here without saving.
				if (load.length != 0) {
					for (DynamicObject dynamicObject : load) {
						BusinessDataWriter.delete(DOC_ADD,
								new QFilter[]{new QFilter("id", "=", dynamicObject.getLong("id"))});
					}
				} else {
					if (checkFileExist(attachmentData, cover)) {
						return;
					}
				}
			}
			DynamicObject document = BusinessDataServiceHelper.newDynamicObject(DOC_ADD);
			// The id is set before assemForUpload, which uses it to key the stored file.
			document.set("id", DBServiceHelper.genGlobalLongId());
			assemForUpload(document, attachment);
			// relateToParent gives each document of the batch the same next fseq because none is
			// saved yet, so adding the loop index makes them consecutive: if the folder's highest
			// fseq is 7, three files get 8, 9 and 10.
			document.set("fseq", document.getInt("fseq") + i);
			DimensionServiceHelper.initObject4BaseInfo(document);
			documents[i] = document;
			i++;
		}
		// All documents are written in a single save; permission classes follow once their ids
		// exist in storage.
		BusinessDataWriter.save(documents[0].getDataEntityType(), documents);
		for (DynamicObject document : documents) {
			PermClassEntityHelper.savePermClass(getModel(), DOC_ADD, document.getLong("id"),
					this.getFormCustomParam("KEY_MODEL_ID"), OperationStatus.ADDNEW);
		}
		this.getView().close();
	}

	/**
	 * Fills a new folder record: fresh id, name and description from the form, model from
	 * KEY_MODEL_ID, type 1, then parent, level and order.
	 */
	private void assemForAdd(DynamicObject document) {
		document.set("id", DBServiceHelper.genGlobalLongId());
		document.set("name", getModel().getValue("name"));
		document.set("description", getModel().getValue("description"));
		Long modelid = (Long) getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
		document.set("model", modelid);
		document.set("type", (byte) 1);
		relateToParent(document);
	}

	/**
	 * Moves the attachment from its temporary url into the file service under app bcm and this
	 * entity, keyed by the document id, and stores the returned url with name, description, model
	 * and type 0.
	 */
	private void assemForUpload(DynamicObject document, Map<String, Object> attachment) {
		String tempUrl = String.valueOf(attachment.get("url"));
		String name = String.valueOf(attachment.get("name"));
		String url = AttachmentServiceHelper.saveTempToFileService(tempUrl, "bcm", DOC_ADD,
				document.getLong("id"), name);
		DynamicObject dy = BusinessDataServiceHelper.newDynamicObject(DOC_ADD);
		dy.set("createtime", TimeServiceHelper.now());
		document.set("name", name);
		Long modelid = (Long) getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
		document.set("model", modelid);
		document.set("url", url);
		document.set("description", attachment.get("description"));
		document.set("type", (byte) 0);
		relateToParent(document);
	}

	/**
	 * Places a record under the catalogid folder: level is the parent's level plus one, or 1 at
	 * the root where parentid is 0. fseq is one more than the highest fseq among that parent's
	 * children in the same model, found by loading one row sorted fseq DESC, or 1 when there are
	 * none; children with 1, 2 and 5 give 6. Folders and files share this sequence.
	 */
	private void relateToParent(DynamicObject document) {
		long catalogid = Long.parseLong((String) getView().getFormShowParameter().getCustomParam(CATALOG_ID));
		DynamicObject parent;
		if ("0".equals(String.valueOf(catalogid))) {
			parent = null;
		} else {
			parent = BusinessDataServiceHelper.loadSingle(catalogid, DOC_ADD);
		}
		DynamicObject[] load;
		Long modelid = (Long) getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
		if (null != parent) {
			document.set("level", parent.getLong("level") + 1);
			document.set("parentid", parent.getLong("id"));
			load = BusinessDataServiceHelper.load(DOC_ADD, "id,name,fseq",
					new QFilter[]{new QFilter("parentid", "=", parent.getLong("id")),
							new QFilter("model", "=", modelid)},
					"fseq DESC", 1);
		} else {
			document.set("level", 1);
			document.set("parentid", 0);
			load = BusinessDataServiceHelper.load(DOC_ADD, "id,name,fseq",
					new QFilter[]{new QFilter("parentid", "=", 0), new QFilter("model", "=", modelid)}, "fseq DESC", 1);
		}
		if (null != load && load.length != 0) {
			document.set("fseq", load[0].getInt("fseq") + 1);
		} else {
			document.set("fseq", 1);
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent evt) {
		super.confirmCallBack(evt);
		if (evt.getResult() == MessageBoxResult.Yes && "btn_confirm".equals(evt.getCallBackId())) {
			Control attachmentControl = getView().getControl(ATTACHMENT_PANEL);
			AttachmentPanel panel = (AttachmentPanel) attachmentControl;
			panel.getAttachmentData();
		}
	}
}
