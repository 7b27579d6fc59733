/*
 * Creates two system dimension members for a consolidation model if they are missing: an
 * "ICOEntity" intercompany member under the "ICTotal" node, and a CSTE process member under the CT
 * node. Each entry point first looks for an existing node and returns early, so repeated calls add
 * nothing. Creation saves database records through BusinessDataWriter and registers the member in
 * the OLAP store with OlapServiceHelper.createMember. The dimension and parent lookups are
 * dereferenced directly, so those rows must already exist for the model.
 */
package kd.fi.bcm.formplugin.dimension.update;

import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.serviceHelper.DimensionServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.enums.BizRuleCatalogEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.util.LongUtil;

public class DimensionUpdateUtil {

	/**
	 * 函数不做处理 已存在“外部组织”节点就过
	 */
	public static void createICOEntityNode(String modelId) {
		QFilter qf = new QFilter("model.id", "=", LongUtil.toLong(modelId));
		DynamicObject[] icTree = BusinessDataServiceHelper.load("bcm_icmembertree", "number", new QFilter[] { qf });
		// Scans every intercompany tree node of the model, and a node numbered "ICOEntity" ends
		// the method before anything is written.
		for (int i = 0; i < icTree.length; i++) {
			DynamicObject icmember = icTree[i];
			String number = icmember.getString("number");
			if ("ICOEntity".equals(number))
				return;
		}
		// This object is never saved. It only carries number, name and model into createICMember,
		// which builds and saves its own member and tree objects.
		DynamicObject dyTree1 = BusinessDataServiceHelper.newDynamicObject("bcm_icmembertree");
		dyTree1.set("number", "ICOEntity");
		dyTree1.set("name", ResManager.loadKDString("外部组织","DimensionUpdateUtil_0", "fi-bcm-formplugin"));
		// The model is loaded in full so that createICMember can read "model.number" as the OLAP
		// model name.
		DynamicObject model = BusinessDataServiceHelper.loadSingle(LongUtil.toLong(modelId), "bcm_model");
		model.set("id", modelId);
		dyTree1.set("model", model);
		createICMember(dyTree1);
	}

	public static void createCSTEEntity(long modelId) {
		// 维度值查询
		QFilter qFilter1 = new QFilter("model", "=", modelId);
		QFilter qFilter2 = new QFilter("number", "=", BizRuleCatalogEnum.CSTE.getNumber());
		QFilter qFilter3 = new QFilter("issysmember", "=", 1);
		// The existence check is limited to system members (issysmember = 1), so a non-system node
		// with the CSTE number does not stop creation.
		DynamicObject process = QueryServiceHelper.queryOne("bcm_processmembertree", "id",
				new QFilter[] { qFilter1, qFilter2, qFilter3 });
		if (null != process)
			return;

		DynamicObject processCSTE = ORM.create().newDynamicObject("bcm_processmembertree");
		DimensionServiceHelper.initDimensionDyObject(processCSTE);

		processCSTE.set("number", BizRuleCatalogEnum.CSTE.getNumber());
		processCSTE.set("name", BizRuleCatalogEnum.CSTE.getName());
		processCSTE.set("storagetype", 4);
		processCSTE.set("aggoprt", 1);
		processCSTE.set("model", modelId);
		processCSTE.set("issysmember", 1);
		processCSTE.set("datasource", 1);
		processCSTE.set("isleaf", 1);
		processCSTE.set("level", 3);
		processCSTE.set("isbizrule", true);
		// 查找维度
		QFilter filterNumber = new QFilter("number", "=", DimTypesEnum.PROCESS.getNumber());
		QFilter filterModel = new QFilter("model", "=", LongUtil.toLong(modelId));
		QFilter[] filters = new QFilter[] { filterNumber, filterModel };
		// The model's process dimension supplies the dimension id. A null result here would fail
		// on getLong.
		DynamicObject dyObj = QueryServiceHelper.queryOne("bcm_dimension", "id,number", filters);
		processCSTE.set("dimension", dyObj.getLong("id"));

		qFilter1 = new QFilter("model", "=", modelId);
		qFilter2 = new QFilter("number", "=", BizRuleCatalogEnum.CT.getNumber());
		qFilter3 = new QFilter("issysmember", "=", 1);
		// The parent must be the model's system CT node, and its id, number and longnumber are all
		// used below.
		DynamicObject parent = QueryServiceHelper.queryOne("bcm_processmembertree", "id,number,longnumber",
				new QFilter[] { qFilter1, qFilter2, qFilter3 });
		processCSTE.set("parent", parent.getLong("id"));
		// The path extends the parent's path with "!" and the CSTE number. For example, a parent
		// longnumber "A!CT" becomes "A!CT!" followed by the CSTE number.
		processCSTE.set("longnumber", parent.get("longnumber") + "!" + BizRuleCatalogEnum.CSTE.getNumber());
		processCSTE.set("dseq", 1);

		// The database row is saved before the OLAP member is created, so a failure in
		// createMember leaves the saved tree node in place.
		BusinessDataWriter.save(processCSTE.getDynamicObjectType(), new Object[] { processCSTE });

		DynamicObject model = BusinessDataServiceHelper.loadSingle(modelId, "bcm_model");

		OlapServiceHelper.createMember(model.getString("number"), DimTypesEnum.PROCESS.getNumber(),
				BizRuleCatalogEnum.CSTE.getNumber(), 1, parent.getString("number"));
	}

	/**
	 * Saves an intercompany member record and then its tree node under "ICTotal", taking number,
	 * name, simplename and model from dyTree.
	 */
	private static void createICMember(DynamicObject dyTree) {
		// 创建成员
		DynamicObject interCompany = ORM.create().newDynamicObject("bcm_intercompanymember");
		DimensionServiceHelper.initDimensionDyObjectWithOrg(interCompany);
		interCompany.set("number", dyTree.get("number"));
		interCompany.set("name", dyTree.get("name"));
		interCompany.set("simplename", dyTree.get("simplename"));
		String modelId = dyTree.getString("model.id");
		// 查找维度
		QFilter filterNumber = new QFilter("number", "=", DimTypesEnum.INTERCOMPANY.getNumber());
		QFilter filterModel = new QFilter("model", "=", LongUtil.toLong(modelId));
		QFilter[] filters = new QFilter[] { filterNumber, filterModel };
		DynamicObject dyObj = QueryServiceHelper.queryOne("bcm_dimension", "id,number", filters);

		// These dimension and model objects are fresh instances with only the id set, and they
		// serve as references on the saved records.
		DynamicObject dimension = BusinessDataServiceHelper.newDynamicObject("bcm_dimension");
		String dimensionId = dyObj.getString("id");
		dimension.set("id", dimensionId);
		DynamicObject model = BusinessDataServiceHelper.newDynamicObject("bcm_model");
		model.set("id", modelId);
		interCompany.set("model", model);
		interCompany.set("dimension", dimension);

		// The member is saved first because the tree node links to it through "member".
		BusinessDataWriter.save(interCompany.getDynamicObjectType(), new Object[] { interCompany });
		// 创建树
		DynamicObject interCompanyTree = ORM.create().newDynamicObject("bcm_icmembertree");
		DimensionServiceHelper.initDimensionDyObject(interCompanyTree);
		interCompanyTree.set("member", interCompany);
		interCompanyTree.set("number", dyTree.get("number"));
		interCompanyTree.set("name", dyTree.get("name"));
		interCompanyTree.set("storagetype", 4);
		interCompanyTree.set("aggoprt", 1);
		interCompanyTree.set("description", "");
		interCompanyTree.set("model", model);
		interCompanyTree.set("dimension", dimension);
		interCompanyTree.set("issysmember", 1);
		interCompanyTree.set("isleaf", 1);
		interCompanyTree.set("level", 3);

		// The parent is found by number "ICTotal" within this model's intercompany dimension.
		QFilter filterDimension = new QFilter("dimension", "=", LongUtil.toLong(dimensionId));
		filterNumber = new QFilter("number", "=", "ICTotal");
		QFilter[] filters2 = new QFilter[] { filterNumber, filterModel, filterDimension };
		DynamicObject parent = QueryServiceHelper.queryOne("bcm_icmembertree", "id,number,longnumber", filters2);
		String parentId = parent.getString("id");
		interCompanyTree.set("parent", parentId);
		interCompanyTree.set("longnumber", parent.get("longnumber") + "!" + dyTree.get("number"));
		// The node is placed after its existing siblings. For example, if ICTotal has 3 children,
		// dseq becomes 4.
		interCompanyTree.set("dseq", getDSeq(Long.parseLong(parentId), "bcm_icmembertree"));

		// The OLAP member is created before the tree node is saved. If this call fails, the member
		// record from the earlier save exists but the tree node does not.
		OlapServiceHelper.createMember(dyTree.getString("model.number"), DimTypesEnum.INTERCOMPANY.getNumber(),
				interCompany.getString("number"), 1, parent.getString("number"));

		BusinessDataWriter.save(interCompanyTree.getDynamicObjectType(), new Object[] { interCompanyTree });
	}

	/**
	 * Counts the rows of the given entity whose parent is id and returns that count plus one, so a
	 * parent with no children gives 1.
	 */
	private static int getDSeq(long id, String entity) {
		QFilter filter = new QFilter("parent", "=", id);
		DynamicObjectCollection dcs = QueryServiceHelper.query("DimensionUpdateUtil", entity, "dseq", new QFilter[] { filter }, null);
		return (dcs == null ? 0 : dcs.size()) + 1;
	}

}
