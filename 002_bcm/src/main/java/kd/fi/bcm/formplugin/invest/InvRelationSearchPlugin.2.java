package kd.fi.bcm.formplugin.invest;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.JSONUtils;
import kd.fi.bcm.business.model.UserSelectModel;
import kd.fi.bcm.business.tree.AbstractTreeNode;
import kd.fi.bcm.business.tree.dimension.OrgTreeNode;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.common.IRefreshList;

public class InvRelationSearchPlugin extends AbstractInvShareBasePlugin implements  BeforeF7SelectListener, TabSelectListener, TreeNodeClickListener,IRefreshList,RowClickEventListener {
	/**
	 * These are the dimensions whose current choice is saved as the user's selection after every
	 * change or rollback.
	 */
	private static final List<String> dimKeys = Lists.newArrayList("scenario", "year", "period");
	protected void initConfig(String modelId) {
		DynamicObjectCollection config = QueryServiceHelper.query("bcm_invrelationset",
				"directeown,indireownsum,indireownmul,inshareeown,intrashareeown,showinvalidentity,invrelationdefine.defineeown,invrelationdefine.name,invrelationdefine.isselected",
				new QFilter("model","=",LongUtil.toLong(modelId)).toArray());
		// Panel visibility and the invalid-entity flag come only from the first settings row.
		if(config != null && !config.isEmpty()){
			boolean directeown = ((DynamicObject)config.get(0)).getBoolean("directeown");
			boolean indireownsum = ((DynamicObject)config.get(0)).getBoolean("indireownsum");
			boolean indireownmul = ((DynamicObject)config.get(0)).getBoolean("indireownmul");
			boolean inshareeown = ((DynamicObject)config.get(0)).getBoolean("inshareeown");
			boolean intrashareeown = ((DynamicObject)config.get(0)).getBoolean("intrashareeown");
			boolean showinvalidentity = ((DynamicObject)config.get(0)).getBoolean("showinvalidentity");
			getPageCache().put("showinvalidentity", String.valueOf(showinvalidentity));
			this.getView().setVisible(directeown, "advconap2");
			this.getView().setVisible(indireownsum, "advconap1");
			this.getView().setVisible(indireownmul, "advconap3");
			this.getView().setVisible(inshareeown, "advconap5");
			this.getView().setVisible(intrashareeown, "advconap4");
		}
		if(config != null){
			for(DynamicObject dy : config){
				String name = dy.getString("invrelationdefine.name");
				String defineeown = dy.getString("invrelationdefine.defineeown");
				boolean isselected = dy.getBoolean("invrelationdefine.isselected");
				// A define row is matched to panel 6, 7 or 8 by its exact defineeown code, and
				// that panel takes the row's name as its title and its selected flag as its
				// visibility. Rows with any other code are ignored.
				if (MessageDigest.isEqual("defineeown1".getBytes(), defineeown.getBytes())) {
					Map<String, Object> map = new HashMap<>(16);
					map.put("text", new LocaleString(name));
					this.getView().updateControlMetadata("advconap6", map);
					this.getView().setVisible(isselected, "advconap6");
				} else if (MessageDigest.isEqual("defineeown2".getBytes(), defineeown.getBytes())) {
					Map<String, Object> map = new HashMap<>(16);
					map.put("text", new LocaleString(name));
					this.getView().updateControlMetadata("advconap7", map);
					this.getView().setVisible(isselected, "advconap7");
				} else if (MessageDigest.isEqual("defineeown3".getBytes(), defineeown.getBytes())) {
					Map<String, Object> map = new HashMap<>(16);
					map.put("text", new LocaleString(name));
					this.getView().updateControlMetadata("advconap8", map);
					this.getView().setVisible(isselected, "advconap8");
				}
			}
		}
		// The views are refreshed after the metadata updates so the new titles appear.
		this.getView().updateView("advconap6");
		this.getView().updateView("advconap7");
		this.getView().updateView("advconap8");
	}

	private void setFilter() {
		String modelId = (String) getPageCache().get("KEY_MODEL_ID");
		if (modelId != null) {
			BasedataEdit shareholder6 = (BasedataEdit) this.getControl("shareholder6");
			BasedataEdit shareholder7 = (BasedataEdit) this.getControl("shareholder7");
			BasedataEdit shareholder8 = (BasedataEdit) this.getControl("shareholder8");
			BasedataEdit investeecompany6 = (BasedataEdit) this.getControl("investeecompany6");
			BasedataEdit investeecompany7 = (BasedataEdit) this.getControl("investeecompany7");
			BasedataEdit investeecompany8 = (BasedataEdit) this.getControl("investeecompany8");
			// Shareholders are limited to leaf members of the current model.
			shareholder6.setQFilter(new QFilter("model", "=", modelId).and("isleaf", "=", true));
			shareholder7.setQFilter(new QFilter("model", "=", modelId).and("isleaf", "=", true));
			shareholder8.setQFilter(new QFilter("model", "=", modelId).and("isleaf", "=", true));
			QFilter qf = new QFilter("model", "=", Long.valueOf(getModelId()));
			
			// An investee must be a leaf, or a non-leaf marked as an independent org. The root
			// "Entity" member is always excluded.
			QFilter isleafQf = new QFilter("isleaf", "=", "1");
			isleafQf.or(new QFilter("isleaf", "!=", "1").and(new QFilter("isindependentorg","=","1")));
			qf.and(isleafQf);
			
			qf.and(new QFilter("longnumber", "!=", "Entity"));
			investeecompany6.setQFilter(qf);
			investeecompany7.setQFilter(qf);
			investeecompany8.setQFilter(qf);
		}
	}
    /**
     * selectorgs is a visit history with the most recent node last. A node visited again is moved
     * to the end instead of being added twice.
     */
    private void gotoNode() {
    	String selectedNodeId = (String) getPageCache().get("nodeSelected");
    	getPageCache().put("nodeSelected",selectedNodeId);
    	List<String> selectnodes = new ArrayList<>(10);
		if(getPageCache().get("selectorgs") != null){
			selectnodes = (List<String>) ObjectSerialUtil.deSerializedBytes(getPageCache().get("selectorgs"));
		}
		if(!selectnodes.contains(selectedNodeId)){
			selectnodes.add(selectedNodeId);
		}else{
			selectnodes.remove(selectedNodeId);
			selectnodes.add(selectedNodeId);
		}
		getPageCache().put("selectorgs", ObjectSerialUtil.toByteSerialized(selectnodes));
    	if (selectedNodeId.isEmpty()) {
    		this.writeOperationLog(getOperationView(), getOperationStstusFail());
    		// The filter "1 = 0" never matches, so the list is emptied when no node is selected.
    		this.refreshBillList(new QFilter("1", "=", "0"));
    		return;
		} else {
			this.writeOperationLog(getOperationView(),getOperationStstusSuccess());
			refreshBillListByTabKey(selectedNodeId);
		}
    	
	}
	@Override
	public void confirmCallBack(final MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		String callBackId = messageBoxClosedEvent.getCallBackId();
		Object resultObj = messageBoxClosedEvent.getResult();
		if ("treeNodeClickTip".equals(callBackId)) {
			// The switch was declined, so focus returns to the last entry in selectorgs. gotoNode
			// appends only after a confirmed switch, so that entry is the node still on display.
			if (messageBoxClosedEvent.getResult() != MessageBoxResult.Yes) {
				TreeView tree = this.getControl("tree_org");
				String selectnode = null;
				if(getPageCache().get("selectorgs") != null){
					List<String> selects = (List<String>) ObjectSerialUtil.deSerializedBytes(getPageCache().get("selectorgs"));
					selectnode = selects.get(selects.size() - 1);
				}
				AbstractTreeNode<Object> root = (AbstractTreeNode) new OrgTreeNode(selectnode, "");
				TreeNode fouRoot = findCacheNode(root);
				tree.focusNode(fouRoot);
				getPageCache().put("nodeSelected", selectnode);
				return;
			}
            // Cached values and the dirty flag are cleared first so the unsaved edits are dropped
            // before the new data loads.
            getPageCache().put("valueCacheMap", null);
			getPageCache().put("usedInvRuleCacheMap", null);
			this.setDataChanged(false);
			gotoNode();
		} else if ("propertyChangedTip".equals(callBackId)) {
			if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
				// ischangeModel is set only when the model itself changed, so the panel settings
				// are reloaded for the new model before the dimensions are applied.
				if (getPageCache().get("ischangeModel") != null)
					initConfig(getModelIdCache());
				getPageCache().put("valueCacheMap", null);
				getPageCache().put("usedInvRuleCacheMap", null);
				getPageCache().put("ischangeModel", null);
				this.setDataChanged(false);
				doDimChange(getPageCache().get("doDimChangeKey"));
			} else {
				// The user declined, so the field is put back from the serialized old value. The
				// refillData flag makes the change event fired by setValue return right after the
				// base handler, so no second prompt and no reload happen.
				String json = getPageCache().get("doDimChangeOldValue");
				String key = getPageCache().get("doDimChangeKey");
				DynamicObject dy = (DynamicObject) deSerializedBytes(json);
				getPageCache().put("refillData", "1");
				getModel().setValue(key, dy.get("id"));			
				if(dimKeys.contains(key)) {
					savetUserSelectWhenOtherChange(key, new UserSelectModel());
				}
				// A scenario change can also move the period, so the period saved in
				// oldPeriodCache while edits were pending is restored too.
				if ("scenario".equals(key)) {
					String periodCache = getPageCache().get("oldPeriodCache");
					DynamicObject period = (DynamicObject) deSerializedBytes(periodCache);
					// Each setValue consumes the refillData flag, so it is set again before the
					// period is restored.
					getPageCache().put("refillData", "1");
					getModel().setValue("period", period.get("id"));
					getPageCache().put("oldPeriodCache", null);
					savetUserSelectWhenOtherChange("period", new UserSelectModel());
				}
				if ("cslscheme".equals(key)) {
					saveUserChangedCslscheme(dy);
				}
				if("model".equals(key)) {
					propertyChangedModelUse(dimKeys);
				}
			}
		} else if ("exitTip".equals(callBackId)) {
			if (messageBoxClosedEvent.getResult() != MessageBoxResult.Yes) {
				return;
			}
			this.getView().close();
		}else if("refreshPage".equals(callBackId)){
			if(resultObj == MessageBoxResult.Yes){
				getPageCache().put("valueCacheMap", null);
				getPageCache().put("usedInvRuleCacheMap", null);
				this.setDataChanged(false);
				refreshPage();
			}
		}
	}

	/**
	 * 监控属性的变换
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String propertyName = e.getProperty().getName();
		// The period is saved only while there are unsaved edits, because only then can a declined
		// prompt roll the scenario back.
		if("scenario".equals(propertyName) && this.getDataChanged()){
			Object oldValue = this.getValue("period");
			if(oldValue != null){
				String json = toByteSerialized(oldValue);
				this.getPageCache().put("oldPeriodCache", json);
			}
		}
		super.propertyChanged(e);
		// refillData is a one-shot flag set by the rollback in confirmCallBack. The change it
		// marks is a restore, not a user edit.
		if (getPageCache().get("refillData") != null) {
			getPageCache().put("refillData", null);
			return;
		}
		if("model".equals(propertyName)
				|| "scenario".equals(propertyName)
				|| "year".equals(propertyName)
				|| "period".equals(propertyName)
				|| "cslscheme".equals(propertyName)
				 ){
			ChangeData[] data = e.getChangeSet();
			DynamicObject oldValue = (DynamicObject) data[0].getOldValue();
			DynamicObject newValue = (DynamicObject) data[0].getNewValue();
			propertyChangedModelUse(new ArrayList<>(dimKeys));
			if(dimKeys.contains(propertyName)) {
				savetUserSelectWhenOtherChange(propertyName, new UserSelectModel());
			}
			if("cslscheme".equals(propertyName)) {
				saveUserChangedCslscheme((DynamicObject) e.getChangeSet()[0].getNewValue());
			}
			// With no unsaved edits the change is applied at once. Otherwise the key and old value
			// are stashed for the confirm callback. If the old value is null, no prompt is shown
			// and the change is not applied.
			if(!getDataChanged()){
				if("model".equals(propertyName) && newValue != null){
					initConfig(String.valueOf(newValue.getLong("id")));
					propertyChangedModelUse(dimKeys);
				}
				doDimChange(propertyName);
				return;
			}else{
				if(oldValue != null){
					String json = toByteSerialized(oldValue);
					this.getPageCache().put("doDimChangeKey", propertyName);
					this.getPageCache().put("doDimChangeOldValue", json);
					if("model".equals(propertyName)){
						getPageCache().put("ischangeModel", "1"); 
					}
					this.getView().showConfirm(ResManager.loadKDString("有未保存的数据，是否继续操作", "InvRelationSearchPlugin_6", "fi-bcm-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("propertyChangedTip", this));
				}
			}
		}else if("showorgtype".equals(propertyName)){
			String showType = (String) this.getModel().getValue("showorgtype");
			this.getPageCache().put("showorgtype", showType);
			String modelId = (String) this.getPageCache().get("KEY_MODEL_ID");
			this.refreshTree(modelId);
		}else if(propertyName != null && (propertyName.startsWith("confirmscale") || propertyName.startsWith("minconfirmscale"))){//持股比例
			changeScale(propertyName);
			this.setDataChanged(true);
			return;
		}else if(propertyName != null && (propertyName.startsWith("isusedinvrule") || propertyName.startsWith("isconfirmed") || propertyName.startsWith("equvscale"))){//表格的选择
			this.setDataChanged(true);
			return;
		}else if(propertyName != null && (propertyName.startsWith("shareholder"))){
			// The numeric suffix pairs fields in the same row. For example, "shareholder6" is
			// checked against "investeecompany6". A non-numeric suffix makes parseInt throw.
			int index = Integer.parseInt(propertyName.substring("shareholder".length()));
			DynamicObject shareholder = (DynamicObject) this.getModel().getValue(propertyName,e.getChangeSet()[0].getRowIndex());
			DynamicObject investeecompany = (DynamicObject) this.getModel().getValue("investeecompany" + index,e.getChangeSet()[0].getRowIndex());
			// Companies are compared by number, ignoring case. Throwing here rejects the entered
			// value.
			if(shareholder != null && investeecompany != null && shareholder.getString("number").equalsIgnoreCase(investeecompany.getString("number"))){
				throw new KDBizException(ResManager.loadKDString("投资公司和被投资公司不能相同。","InvRelationSearchPlugin_8", "fi-bcm-formplugin", new Object[0]));
			}
			this.setDataChanged(true);
			return;
		}else if(propertyName != null && (propertyName.startsWith("investeecompany"))){
			int index = Integer.parseInt(propertyName.substring("investeecompany".length()));
			DynamicObject investeecompany = (DynamicObject) this.getModel().getValue(propertyName,e.getChangeSet()[0].getRowIndex());
			DynamicObject shareholder = (DynamicObject) this.getModel().getValue("shareholder" + index,e.getChangeSet()[0].getRowIndex());
			if(shareholder != null && investeecompany != null && shareholder.getString("number").equalsIgnoreCase(investeecompany.getString("number"))){
				throw new KDBizException(ResManager.loadKDString("投资公司和被投资公司不能相同。","InvRelationSearchPlugin_8", "fi-bcm-formplugin", new Object[0]));
			}
			this.setDataChanged(true);
			return;
		}else if(propertyName != null && (propertyName.startsWith("linktemptxt"))){
			this.getModel().setDataChanged(true);
			return;
		}else if("mergedatasource".equals(propertyName)) {
			Object newMergeSource = e.getChangeSet()[0].getNewValue();
			// The merge source is always tied to the org in the first row of mergeentry.
			DynamicObject mergeEntryData = this.getModel().getEntryRowEntity("mergeentry", 0);
			String orgid = mergeEntryData.getString("orgid");
			cacheOrgMerge(orgid, newMergeSource == null ? null : newMergeSource.toString());
			this.setDataChanged(true);
			return;
		}else if("ismerge".equals(propertyName) || "mergemethod".equals(propertyName) 
				|| "userdefined1".equals(propertyName) || "userdefined2".equals(propertyName) || "userdefined3".equals(propertyName)) {
			this.setDataChanged(true);
			return;
		}
	}
	
	/**
	 * Only the latest org change is kept. Each valid call replaces the whole cached map with one
	 * entry. If orgid or val is null, the cache is left as it was and the parsed previous map is
	 * returned. Unparseable JSON returns null.
	 */
	private Map<String, String> cacheOrgMerge(String orgid, String val){
		String mergeStr = this.getPageCache().get("changedOrgMerge");
		try {
			if(mergeStr == null) mergeStr = "{}";
			Map<String,String> mergeMap = JSONUtils.cast(mergeStr, Map.class);
			if(orgid != null && val != null) {
				// 只存最后一次的修改。
				mergeMap = new HashMap<>();
				mergeMap.put(orgid, val);
				this.getPageCache().put("changedOrgMerge", JSONUtils.toString(mergeMap));
			}
			return mergeMap;
		}catch(Exception e) {
			return null;
		}
	}
	
	/**
	 * The dirty state is the presence of the key. Passing false stores null, which getDataChanged
	 * reads as clean.
	 */
	private void setDataChanged(boolean flag) {
		this.getPageCache().put("dataChange", flag ? "1" : null);
	}
	
	private boolean getDataChanged() {
		return this.getPageCache().get("dataChange") != null;
	}

	/**
	 * 根据选择不同的维度，加载数据
	 */
	private void doDimChange(String propertyName) {
		String modelId = null;
		if ("model".equals(propertyName)) {
			Object value = this.getModel().getValue("model");
			if (value != null) {
				modelId = ((DynamicObject) value).getString("id");
				this.getPageCache().put("KEY_MODEL_ID", modelId);
				initCslschemeValue(modelId, false);
			} else if (value == null) {
				this.getPageCache().put("KEY_MODEL_ID", null);
			}
		} 
		rebuildList();
	}

	/**
	 * 处理持股比例变化
	 */
	private void changeScale(String propertyName) {
		if("confirmscale4".equals(propertyName) || "confirmscale5".equals(propertyName)) {
			return;
		}
		String[] split = null;
		if(propertyName.startsWith("confirmscale")) {
			split = propertyName.split("confirmscale");
		}else if (propertyName.startsWith("minconfirmscale")) {
			split = propertyName.split("minconfirmscale");
		}else if("equvscale2".equals(propertyName)) {
			split = propertyName.split("equvscale");
		}else {
			return;
		}
		// The grid suffix is taken from the field name. For example, "confirmscale3" gives key "3"
		// and grid "entryentity3".
		String key = split[1];
		EntryGrid entryGridControl = (EntryGrid)this.getView().getControl("entryentity" + key);
		int[] selectRows = entryGridControl.getSelectRows();
		// With no selected row there is no row to update, so nothing is computed.
		if(selectRows.length == 0) return;
		this.setDataChanged(true);
		BigDecimal value = BigDecimal.ZERO;
		// Edits to minconfirmscale6 to 8 only mark the data dirty. They are not mirrored back to
		// confirmscale.
		if("minconfirmscale6".equals(propertyName) 
				|| "minconfirmscale7".equals(propertyName) 
				|| "minconfirmscale8".equals(propertyName)) {
			return;
		}else if(propertyName.startsWith("confirmscale")){
			value = (BigDecimal) this.getModel().getValue("confirmscale"+ key,selectRows[0]);
			BigDecimal subtract = BigDecimal.valueOf(100).subtract(value);
			this.getModel().setValue("minconfirmscale" + key, subtract, selectRows[0]);
		}else if (propertyName.equalsIgnoreCase("equvscale2")) {
			value = (BigDecimal) this.getModel().getValue("equvscale2",selectRows[0]);
			BigDecimal subtract = BigDecimal.valueOf(100).subtract(value);
			this.getModel().setValue("minconfirmscale2", subtract, selectRows[0]);
		}
	}
}
