package kd.fi.bcm.formplugin.dimension;

import com.google.common.collect.Sets;
import java.util.HashSet;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.util.ModelUtil;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

public class DimensionDisplayList extends AbstractBaseFormPlugin implements BeforeF7SelectListener,
		ClickListener, HyperLinkClickListener, TreeNodeQueryListener, SelectRowsEventListener {

	protected static String dimensionCacheKey = "select";

	public enum EnumTime{
		A,B,C,D,E;
	}


	/**
	 * 
	 * @param timeClick 决定重建维度树后聚焦哪个节点
	 * @param modelId 模型ID，为空时从页面缓存读取
	 */
	protected void searchDimension(EnumTime timeClick, String modelId) {
		if (StringUtils.isEmpty(modelId)){
			modelId = (String) this.getPageCache().get("KEY_MODEL_ID");
		}
		String selectFields = "id,name,number,shortnumber,membermodel,issysdimension,dseq";
		QFilter fmodelid = new QFilter("model", "=", ConvertUtil.convertStrToLong(modelId));
		QFilter[] filters = { fmodelid };
		String orderBys = "dseq";
		DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(), "bcm_dimension", selectFields, filters, orderBys);

		DynamicObject extDim = null;
		// The extension dimension is looked up only for a non-null model id other than "0"; any
		// row found is added as a tree node after the ordered dimensions.
		if(modelId != null && !"0".equals(modelId)) {
			selectFields = "id,name,number,shortnumber,dseq";
			extDim = QueryServiceHelper.queryOne("bcm_dimension_ext", selectFields, filters);
		}

		boolean flag = false;
		if(extDim != null){
			dcs.add(extDim);
			flag = true;
		}
		if (dcs != null && dcs.size() > 0) {
			TreeView tree = (TreeView) this.getView().getControl("treeviewap");
			TreeNode root = new TreeNode();
			root.setId("root");
			Set<String> eb_hideDim = new HashSet<>();
			String sign = ModelUtil.queryApp(this.getView()).toString();
			if(sign == null) {
				sign = ApplicationTypeEnum.RPT.toString();
			}
			if(ApplicationTypeEnum.RPT.toString().equals(sign)) {
				eb_hideDim = Sets.newHashSet(DimTypesEnum.PROCESS.getNumber(),DimTypesEnum.AUDITTRIAL.getNumber());
			}
			for (DynamicObject task : dcs) {
				
				//过滤掉我的公司成员为0的 我的公司
				if(DimEntityNumEnum.MYCOMPANY.getNumber().equals(task.getString("number"))) {
					selectFields = "count(*) as num";
					QFilter fmodelid2 = new QFilter("issysmember","!=",1);	
					filters = new QFilter[] { fmodelid, fmodelid2 };
					DynamicObjectCollection dcs2 = QueryServiceHelper.query("bcm_mycompanymembertree",selectFields, filters);	
					// Defaults to 1 so the company dimension stays visible when the count query
					// returns no rows; only an explicit count of zero non-system members hides it.
					int num = 1;
					if (dcs2 != null && dcs2.size() > 0) {
						num = Integer.parseInt(dcs2.get(0).get("num").toString());
					}			
					if(num==0) {
						continue;
					}
				}
				// In the RPT application, process and audit-trail dimensions are hidden; DataType
				// is hidden when the "isstate" parameter is "2" or absent.
				if(eb_hideDim.contains(task.getString("number"))
						|| (SysDimensionEnum.DataType.getNumber().equals(task.getString("number")) && "2".equals(this.getView().getFormShowParameter().getCustomParam("isstate")))
						|| (this.getView().getFormShowParameter().getCustomParam("isstate") == null
						&& SysDimensionEnum.DataType.getNumber().equals(task.getString("number")))
				) {
					continue;
				}

				TreeNode dimensionNode = new TreeNode();
				dimensionNode.setId(task.getString("id"));
				dimensionNode.setText(String.format("%s(%s)", task.getString("name"), task.getString("shortnumber")));
				dimensionNode.setData(task);
				root.addChild(dimensionNode);
			}

			tree.deleteAllNodes();
			tree.addNode(root);
			tree.expand("root");
			// A, B and D refocus the node cached under "focusNodeId", or the first dimension when
			// none is cached; the selected id is stored under dimensionCacheKey.
			if (timeClick == EnumTime.A || timeClick == EnumTime.B || timeClick == EnumTime.D) {
				String focusNodeId = this.getPageCache().get("focusNodeId");
				if( focusNodeId == null ){
					tree.focusNode(root.getChildren().get(0));
					tree.treeNodeClick("root",root.getChildren().get(0).getId());
					this.getPageCache().put(dimensionCacheKey ,root.getChildren().get(0).getId());
				}
				else{
					tree.focusNode(root.getTreeNode(focusNodeId,10));
					tree.treeNodeClick("root" ,focusNodeId);
					this.getPageCache().put(dimensionCacheKey ,focusNodeId);
				}
			}
			else if(timeClick == EnumTime.C) {
				tree.focusNode(root.getChildren().get(root.getChildren().size()-1));
				tree.treeNodeClick("root",root.getChildren().get(root.getChildren().size()-1).getId());
				this.getPageCache().put(dimensionCacheKey ,root.getChildren().get(root.getChildren().size()-1).getId());
			}
			else if(timeClick == EnumTime.E) {
				// E refocuses the node stored under dimensionCacheKey without firing a click.
				tree.focusNode(this.searchTreeNode(root,this.getPageCache().get(dimensionCacheKey)));
			}
			if(flag) {
				// The extension dimension was appended last, so dropping the final row leaves only
				// bcm_dimension rows for cacheUserDimNums.
				dcs.remove(dcs.size()-1);
			}
			cacheUserDimNums(dcs);
		} else {
			// With no dimensions for the model, the split containers are hidden.
			this.getView().setVisible(false, "splitcontainerap2");
			this.getView().setVisible(false, "splitcontainerap1");
			this.getView().setVisible(false, "splitcontainerap3");

		}

	}

	/**
	 * Searches direct children of root only; returns the first child when no id matches.
	 */
	private TreeNode searchTreeNode(TreeNode root , String nodeId) {
		for( TreeNode node : root.getChildren() ) {
			if( nodeId.equals(node.getId()) ) {
				return node;
			}
		}
		return root.getChildren().get(0);
	}
}
