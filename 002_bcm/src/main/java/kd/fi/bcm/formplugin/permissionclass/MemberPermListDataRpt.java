/*
 * Produces the rows of the member-permission report from the filter values chosen on the form. An
 * empty member type yields a data set with no columns. Otherwise the member type is resolved to a
 * dimension id of the model. Rows of bcm_memberperm are filtered by model, dimension and
 * optionally users, member and permission status. Each permission code becomes a localized label,
 * and the rows are joined to the member entity named by the member type to add member number and
 * name.
 */
package kd.fi.bcm.formplugin.permissionclass;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowMetaFactory;
import kd.bos.algo.input.CollectionInput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.fel.common.StringUtils;

public class MemberPermListDataRpt extends AbstractReportListDataPlugin {
    /**
     * One algo key, the class name, tags both queries in query().
     */
    private final String algoKey = this.getClass().getName();

    @Override
    public DataSet query(ReportQueryParam queryParam, Object extParam) throws Throwable {
        FilterInfo filterInfo = queryParam.getFilter();
        // The model filter is dereferenced without a null check; the form's verifyQuery requires a
        // model before a query is allowed.
        long modelId = filterInfo.getDynamicObject("model").getLong("id");
        DynamicObjectCollection users = filterInfo.getDynamicObjectCollection("users");
        DynamicObject member = filterInfo.getDynamicObject("members");
        // The member-type value is itself an entity name: it is matched against
        // bcm_dimension.membermodel and then queried directly as the member table.
        String dimStr = filterInfo.getString("membertype");
        if (StringUtils.isEmpty(dimStr)) {
            return getEmptyDataSet();
        }
        String status = filterInfo.getString("selectpermstatus");
        List<Long> userIds = null;
        List<Long> memberIds = null;
        // Becomes 0 when the model has no dimension for this member type.
        Long dimId = getDimId(dimStr,modelId);
        if (users != null) {
            userIds = getIdList(users);
        }
        if (member != null) {
            // A single selected member becomes a one-element list so it can use the same "in"
            // operator as users.
            memberIds = Collections.singletonList(member.getLong("id"));
        }
        QFilter qFilter = new QFilter("model", "=", modelId);
        qFilter.and("dimension", "=", dimId);

        if (userIds != null) {
            qFilter = qFilter.and("users", "in", userIds);
        }
        if (member != null) {
            qFilter = qFilter.and("member.id", "in", memberIds);
        }
        // Status "0" means every permission status; any other value is compared directly with the
        // permission column.
        if (!status.equals("0")) {
            qFilter = qFilter.and(new QFilter("permission", "=", status));
        }

        // Permission '1' maps to the read-write label and '2' to read-only; any other value,
        // including null, gets the no-permission label.
        String selectFileds = String.format("model.shownumber as modelnum,users.name as user,users.number as worknumber,member,case when permission='1' then '%s' when permission='2' then '%s' else '%s' end as permstatus",
                ResManager.loadKDString("读写","MemberPermListDataRpt_01","fi-bcm-common", new Object[0]),
                ResManager.loadKDString("只读","MemberPermListDataRpt_02","fi-bcm-common", new Object[0]),
                ResManager.loadKDString("无权","MemberPermListDataRpt_03","fi-bcm-common", new Object[0]));


        DataSet userPermDataSet = QueryServiceHelper.queryDataSet(algoKey, "bcm_memberperm", selectFileds, new QFilter[]{qFilter}, null);
        // Only members of the same model are loaded, giving the id, number and name used by the
        // join below.
        DataSet data = QueryServiceHelper.queryDataSet(algoKey, dimStr, "id,number as membernum ,name as membername", new QFilter[]{new QFilter("model","=",modelId)}, null);
        // Each permission row is paired with the member row whose id equals its member field. Only
        // six columns are kept, in the order the report shows them.
        userPermDataSet = userPermDataSet.join(data).on("member", "id").select(new String[]{"modelnum", "user", "worknumber", "membernum", "membername", "permstatus"}).finish();
        return userPermDataSet;
    }

    private List<Long> getIdList(DynamicObjectCollection objList) {
        List<Long> idList = new ArrayList<>();
        for (DynamicObject object : objList) {
            idList.add(object.getLong("id"));
        }
        return idList;
    }

    private List<String> getObjectTypeList(DynamicObjectCollection objList) {
        List<String> idList = new ArrayList<>();
        for (DynamicObject object : objList) {
            idList.add(String.valueOf(object.getString("id")));
        }
        return idList;
    }

    /**
     * Looks up the bcm_dimension row whose membermodel equals the member-type entity name within
     * the model, returning 0L when none exists.
     */
    private Long getDimId(String type,Long modelId){
        QFBuilder range = new QFBuilder("membermodel", "=", type);
        range.add("model","=",modelId);
        DynamicObject dimRow = QueryServiceHelper.queryOne("bcm_dimension", "id", range.toArray());
        return dimRow == null ? 0L : dimRow.getLong("id");
    }

    /**
     * Builds a data set with no columns and no rows, so an incomplete filter returns an empty
     * report rather than running the queries.
     */
    private DataSet getEmptyDataSet() {
        Collection<Object[]> rows = new ArrayList<>();
        RowMeta rowMeta = RowMetaFactory.createRowMeta(new String[]{}, new DataType[]{});
        CollectionInput inputs = new CollectionInput(rowMeta, rows);
        return Algo.create(this.getClass().getName()).createDataSet(new Input[]{inputs});
    }

}
