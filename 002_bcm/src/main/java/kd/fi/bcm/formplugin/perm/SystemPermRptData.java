/*
 * Supplies the rows of a report on functional permissions within one chosen model, built as Algo
 * DataSets from permission tables. query reads the model, optional user, role and permission-item
 * filters, and the custom parameters isbyuser and appid, then takes one of two paths. The by-user
 * path merges direct grants with grants inherited through enabled roles, concatenating their
 * sources per permission. The by-role path lists each role's permissions with the users who hold
 * that role concatenated. Both paths drop entries matched in perm_disfunperm and tag every row
 * with the model's show number.
 */
package kd.fi.bcm.formplugin.perm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Input;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowMetaFactory;
import kd.bos.algo.input.CollectionInput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class SystemPermRptData extends AbstractReportListDataPlugin {

    /**
     * Key passed to every QueryServiceHelper.queryDataSet call; it is the class name, the same key
     * returnEmptyDataSet passes to Algo.create.
     */
    private final String algoKey = this.getClass().getName();

    private static final String ID = "id";
    private static final String ISBYUSER = "isbyuser";
    private static final String MODEL = "model";
    private static final String USERS = "users";
    private static final String APPID = "appid";
    private static final String USERNUMBER = "usernumber";
    private static final String USERID = "userid";
    private static final String USERNAME = "username";
    private static final String ENTITYNAME = "entityname";
    private static final String PERMITEMID = "permitemid";
    private static final String PERMITEMNAME = "permitemname";
    private static final String SOURCEROLE = "sourcerole";
    private static final String TEMPID = "tempid";
    private static final String SOURCEUSERNAME = "sourceusername";
    private static final String ROLEREMARK = "roleremark";
    private static final String ROLENUMBER = "rolenumber";
    private static final String ROLENAME = "rolename";
    private static final String ROLEID = "roleid";
    private static final String DIMTYPE = "dimtype";
    private static final String BCM_MODEL = "bcm_model";
    private static final String BIZAPP = "bizapp";
    private static final String ORG = "org";
    private static final String USER_ID = "user.id";
    private static final String PERMITEM_ID = "permitem.id";
    private static final String PERM_DISFUNPERM = "perm_disfunperm";
    private static final String ISDISABLED = "isdisabled";
    private static final String SOURCEUSERNUMBER = "sourceusernumber";
    private static final String MODELNUMBER = "modelnumber";
    private static final String ROLE_ID = "role.id";
    private static final String ROLEPERM_BIZAPP = "roleperm.bizapp";
    private static final String ROLE_BIZDOMAIN = "role.bizdomain";
    private static final String PERM_USERROLE = "perm_userrole";
    private static final String PERM_ROLEPERM = "perm_roleperm";
    private static final String DIM_BCM_MODEL = "DIM_BCM_MODEL";
    private static final String SHOWNUMBER = "shownumber";
    private static final String PERMITEMSEL = "permitemsel";
    private static final String ROLES = "roles";
    private static final String PERM_USERPERM = "perm_userperm";
    private static final String ENTRYENTITY_BIZAPP = "entryentity.bizapp";

    /**
     * Joins the concatenated source roles or source users in one report cell, so each value
     * appears on its own line.
     */
    private static final String SEPARATOR = ";\n";
    private static final String BYUSER = "byuser";

    /**
     * Rewrites a raw permission item id into display text, e.g. entitynumber bcm_x and permitemid
     * 5 become "bcm_x (5)"; within the same select, permitemid on the right still means the raw
     * input column.
     */
    private static final String PERMITEMIDEXPRESSION = "entitynumber+' '+'('+permitemid+')' as permitemid";
    /**
     * Key used on the by-role path to match a granted row with a disabled-permission row, e.g.
     * userid 100, entitynumber bcm_x and permitemid 5 give "100_bcm_x_5"; both sides must build it
     * from the raw id for the join to match.
     */
    private static final String TEMPIDEXPRESSION = "cast(userid as String)+'_'+entitynumber+'_'+permitemid as tempid";

    @Override
    public DataSet query(ReportQueryParam queryParam, Object o) throws Throwable {

        FilterInfo filterInfo = queryParam.getFilter();

        // A missing model or a model id of 0 means no model is chosen. The report then returns a
        // dataset with no columns.
        DynamicObject model = filterInfo.getDynamicObject(MODEL);
        // A null model and an id of 0 take the same early return, so every later step can assume a
        // real model id.
        long modelId = model == null ? 0L : model.getLong(ID);
        if (modelId == 0) {
            return returnEmptyDataSet();
        }
        DynamicObjectCollection users = filterInfo.getDynamicObjectCollection(USERS);
        List<Long> userIds = null;
        // An empty selection leaves the list null, and the query helpers read null as no
        // restriction; they test either for null or for a positive size, which is equivalent given
        // this rule.
        if (null != users && users.size() > 0) {
            userIds = getIdList(users);
        }

        DynamicObjectCollection roles = filterInfo.getDynamicObjectCollection(ROLES);
        List<String> roleIds = null;
        if (null != roles && roles.size() > 0) {
            // Role and permission-item ids are read as strings and passed as strings to the
            // QFilter in-conditions.
            roleIds = getIdStirngList(roles);
        }

        DynamicObjectCollection permitemsels = filterInfo.getDynamicObjectCollection(PERMITEMSEL);
        List<String> permIds = null;
        if (null != permitemsels && permitemsels.size() > 0) {
            permIds = getIdStirngList(permitemsels);
        }

        // The show number falls back to an empty string when the model row is not found; it is
        // only used for the modelnumber column.
        DynamicObject dynamicObject = QueryServiceHelper.queryOne(BCM_MODEL, SHOWNUMBER, new QFilter[]{new QFilter(ID, QCP.equals, modelId)});
        String modelShowNumber = "";
        if (null != dynamicObject) {
            modelShowNumber = dynamicObject.getString(SHOWNUMBER);
        }
        //需要查看单维度（根据用户/角色） 的权限
        final String isbyuser = (String) queryParam.getCustomParam().get(ISBYUSER);

        if (filterInfo.getDynamicObject(MODEL) == null) {
            return null;
        }
        // appid restricts every permission query to that business application or domain, on both
        // paths.
        String appid = (String) queryParam.getCustomParam().get(APPID);

        // 如果点的是是按用户查看
        if (StringUtils.equals(BYUSER, isbyuser)) {
            // Any isbyuser value other than "byuser", including null, falls through to the by-role
            // path.
            return querySysPermByUser(modelId, userIds, permIds, appid, modelShowNumber);
            // 如果点的是是按角色查看
        } else {
            return querySysPermByRole(modelId, roleIds, permIds, appid, modelShowNumber);
        }
    }


    /**
     * desc : 按用户查询权限
     */
    private DataSet querySysPermByUser(Long modelId,List<Long> userIds,List<String> permIds,String appId,String modelShowNumber) {

        // 1. 直接授权(根据用户维度) ，已授权实体+已授权功能时，才生效
        QFilter qFilter1 = new QFilter("dimtype", QCP.equals, "DIM_BCM_MODEL");
        // Direct grants match on entryentity.bizapp and org.id, whereas the role and disabled
        // queries below use dimtype bcm_model and org.
        qFilter1.and("entryentity.bizapp", QCP.equals, appId);
        qFilter1.and("org.id", QCP.equals, modelId);
        if (null != userIds && userIds.size() > 0) {
            qFilter1.and(USER_ID, QCP.in, userIds);
        }
        if (null != permIds && permIds.size() > 0) {
            qFilter1.and("entryentity.permitem.id", QCP.in, permIds);
        }
        // distinct removes repeated entry rows, and PERMITEMIDEXPRESSION replaces permitemid with
        // the "entitynumber (id)" form, so later unions and joins compare that text.
        DataSet dataSet1 = QueryServiceHelper.queryDataSet(algoKey, PERM_USERPERM,
                "id,org.id as sysid,user.id as userid,user.name as username,user.number as usernumber,entryentity.entitytype.name as entityname,entryentity.permitem.name as permitemname,entryentity.entitytype.number as entitynumber,entryentity.permitem.id as permitemid",
                new QFilter[]{qFilter1},
                "").distinct().select(new String[]{USERID, USERNAME, USERNUMBER, ENTITYNAME, PERMITEMNAME, PERMITEMIDEXPRESSION});

        DataSet result = null;
        // 直接授权的 sourcerole 固定为“直接授权”
        try (DataSet ds1 = dataSet1) {
            // The source role of a direct grant is a loaded text literal, quoted inside the
            // resource so that addField treats it as a constant expression rather than a column.
            result = dataSet1.addField(ResManager.loadKDString("'直接授权'", "SystemPermRptData_0", "fi-bcm-formplugin", new Object[0]), SOURCEROLE);
            result = result.select(new String[]{USERID, USERNAME, USERNUMBER, ENTITYNAME, PERMITEMNAME, SOURCEROLE, PERMITEMID});
        }
        // 2. 角色授权（根据角色维度） ，已授权实体+已授权功能时，才生效
        //    (2.1) 查询出用户所拥有的角色
        QFilter userQFilter = new QFilter(DIMTYPE, QCP.equals, BCM_MODEL);
        userQFilter.and(ROLE_BIZDOMAIN, QCP.equals, appId);
        userQFilter.and("role.enable", QCP.equals, "1");
        userQFilter.and(ORG, QCP.equals, modelId);
        // Only enabled roles of the chosen model and application are read, optionally limited to
        // the selected users.
        if (userIds!=null) {
            userQFilter.and(USER_ID, QCP.in, userIds);
        }
        DataSet userRoleDetail
                = null;
        String idFiled = "id,role.id as roleid,role.name as rolename,role.number as rolenumber,user.id as userid,user.name as username,user.number as usernumber";
        DataSet dataSet2 = QueryServiceHelper.queryDataSet(algoKey, PERM_USERROLE, idFiled, new QFilter[]{userQFilter}, null)
                .select(new String[]{ID, ROLEID, ROLENUMBER, USERID, USERNAME, USERNUMBER});
        try (DataSet ds2 = dataSet2) {
            //roleids
            Set<String> roleids = new HashSet<>();
            // The role ids are read from a copy so that dataSet2 itself is still unread when it is
            // joined below.
            Iterator iter = dataSet2.copy().iterator();
            while (iter.hasNext()) {
                Row next = (Row) iter.next();
                roleids.add(next.getString(ROLEID));
            }
            // With no roles, userRoleDetail stays null and step 3 is skipped, leaving only direct
            // grants.
            if (roleids.size() > 0) {
                // 第2步, 查询角色的权限 (根据角色查询权限)
                QFilter roleQFilter = new QFilter(ROLEID, QCP.in, roleids);
                // Role permissions are not filtered by model, only by role id, application and
                // optionally permission item.
                roleQFilter.and(ROLEPERM_BIZAPP, QCP.equals, appId);
                if (permIds!=null) {
                    roleQFilter.and("roleperm.permitem.id", QCP.in, permIds);
                }
                String fields = "id,roleperm.entity.name as entityname,roleperm.permitem.name as permitemname,roleperm.permitem.id as permitemid,roleperm.entity.number as entitynumber,roleid";
                // The inner join keeps only users whose role has at least one permission, and
                // rolenumber is renamed sourcerole so the result lines up column for column with
                // the direct-grant rows.
                try (DataSet dataSet3 = QueryServiceHelper.queryDataSet(algoKey, PERM_ROLEPERM, fields, new QFilter[]{roleQFilter}, null)) {

                    // 表达式 permitemid 把 entitynumber 转换为 entitynumber (permitemid) 的格式
                    userRoleDetail = dataSet2.select(new String[]{USERID, USERNAME, USERNUMBER, "rolenumber", ROLEID}).join(dataSet3, JoinType.INNER).on(ROLEID, ROLEID)
                            .select(new String[]{USERID, USERNAME, USERNUMBER, ENTITYNAME, PERMITEMNAME, "rolenumber as sourcerole", PERMITEMIDEXPRESSION}).finish().distinct()
                            .select(new String[]{USERID, USERNAME, USERNUMBER, ENTITYNAME, PERMITEMNAME, SOURCEROLE, PERMITEMID});
                }
            }
        }
        // 3. 角色关联的权限加上直接授权的权限
        if (null != userRoleDetail && userRoleDetail.copy().count(USERID, false) > 0) {
            // Grouping on every column except sourcerole collapses a permission held several ways
            // into one row, e.g. held directly and through role R1 it becomes one row whose
            // sourcerole joins the direct-grant label and R1 with SEPARATOR.
            result = result.union(userRoleDetail).groupBy(
                            new String[]{USERID, USERNAME, USERNUMBER, ENTITYNAME, PERMITEMNAME, PERMITEMID})
                    .agg(new GroupConcat(SEPARATOR), SOURCEROLE, SOURCEROLE).finish()
                    .select(new String[]{USERID, USERNAME, USERNUMBER, ENTITYNAME, PERMITEMNAME, SOURCEROLE, PERMITEMID});
        }

        // 4. 过滤禁用的权限
        QFilter qFilter4 = new QFilter(DIMTYPE, QCP.equals, BCM_MODEL);
        qFilter4.and(BIZAPP, QCP.equals, appId);
        qFilter4.and(ORG, QCP.equals, modelId);
        if (userIds!=null) {
            qFilter4.and(USER_ID, QCP.in, userIds);
        }
        if (permIds!=null) {
            qFilter4.and(PERMITEM_ID, QCP.in, permIds);
        }
        String selectFiled = "id,user.id as userid,user.name as username,user.number as usernumber,entitytype.name as entityname,permitem.name as permitemname,entitytype.number as entitynumber,permitem.id as permitemid";
        // Here tempid is userid, "_", then the "entitynumber (id)" text, e.g. "100_bcm_x (5)", so
        // it can match the result's permitemid, which is already in that form.
        DataSet dataSet4 = QueryServiceHelper.queryDataSet(algoKey, PERM_DISFUNPERM, selectFiled,
                new QFilter[]{qFilter4}, "").distinct()
                .select(new String[]{"id",
                        USERID, USERNAME, USERNUMBER, ENTITYNAME, PERMITEMNAME, PERMITEMIDEXPRESSION, "cast(userid as String)+'_'+entitynumber+' '+'('+permitemid+')' as tempid"}).addField("1", ISDISABLED);

        try (DataSet ds4 = dataSet4) {
            // The join is skipped when no disabled records exist, so the result then has no tempid
            // or isdisabled columns.
            if (dataSet4.copy().count(ID, false) > 0) {

                // Because result.permitemid already holds "bcm_x (5)", this gives "100_bcm_x (5)",
                // the same key as in dataSet4.
                result = result.select(new String[]{USERID, USERNAME, USERNUMBER, ENTITYNAME, PERMITEMNAME, SOURCEROLE, PERMITEMID, "cast(userid as String)+'_'+permitemid as tempid"});
                // Rows whose tempid matches a disabled record carry isdisabled 1 and are removed
                // by the filter.
                result = result.leftJoin(dataSet4).on(TEMPID, TEMPID).select(new String[]{USERID, USERNAME, USERNUMBER, ENTITYNAME, PERMITEMNAME, SOURCEROLE, PERMITEMID, TEMPID, ISDISABLED})
                        .finish().filter(ISDISABLED+"<>1");

            }
        }

        // The show number is wrapped in double quotes so addField reads it as a string constant
        // for every row.
        result = result.addField("\"" + modelShowNumber + "\"", MODELNUMBER);

        return result;
    }

    /**
     * desc : 按角色查询权限
     */
    private DataSet querySysPermByRole(Long modelId,List<String> roleIds,List<String> permIds,String appId,String modelShowNumber) {

        // 1 获取角色、用户信息
        QFilter userRoleQFilter = new QFilter(DIMTYPE, QCP.equals, BCM_MODEL);
        // Like the by-user path, only enabled roles of the chosen model and application are
        // considered.
        userRoleQFilter.and(ROLE_BIZDOMAIN, QCP.equals, appId).and("role.enable", QCP.equals, "1");// 用户角色时增加角色启用状态为1
        userRoleQFilter.and(ORG, QCP.equals, modelId);
        if (roleIds!=null) {
            userRoleQFilter.and(ROLE_ID, QCP.in, roleIds);
        }
        String selectFiled = "id,role.id as roleid,role.name as rolename,role.number as rolenumber,role.remark as roleremark,user.id as userid,user.name as username,user.number as usernumber";
        // User name and number are renamed with a source prefix because on this path they are
        // aggregated per role, not grouped on.
        DataSet userRole = QueryServiceHelper.queryDataSet(algoKey, PERM_USERROLE, selectFiled,
                new QFilter[]{userRoleQFilter}, "").select(
                new String[]{USERID, "username as sourceusername", "usernumber as sourceusernumber", "rolename", "rolenumber", ROLEID, ROLEREMARK});

        //2 查询权限的实体+功能
        QFilter rolePermQFilter = new QFilter(ROLEPERM_BIZAPP, QCP.equals, appId);
        // Without selected roles, every role with permissions in the application is read; the join
        // below then keeps only roles that have holders in the model.
        if (roleIds!=null) {
            rolePermQFilter.and(ROLEID, QCP.in, roleIds);
        }
        if (permIds!=null) {
            rolePermQFilter.and("roleperm.permitem.id", QCP.in, permIds);
        }

        try (DataSet ignored1=userRole;
                DataSet rolePermDetail = QueryServiceHelper.queryDataSet(algoKey, PERM_ROLEPERM, "id,roleperm.entity.name as entityname,roleperm.permitem.name as permitemname,roleperm.permitem.id as permitemid,roleperm.entity.number as entitynumber,roleid",
                        new QFilter[]{rolePermQFilter}, "")
        ) {
            // A role with no holder or no permission produces no row; TEMPIDEXPRESSION gives keys
            // such as "100_bcm_x_5".
            DataSet userRoleDetail =
                     userRole.join(rolePermDetail, JoinType.INNER).on("roleid", "roleid")
                            .select(new String[]{USERID, "sourceusername", "sourceusernumber", ROLEID, "rolename", "rolenumber", ROLEREMARK, ENTITYNAME, PERMITEMNAME
                                    , PERMITEMIDEXPRESSION, TEMPIDEXPRESSION}).finish().distinct();

            // Holder ids are collected from a copy so userRole stays readable; they narrow the
            // disabled-permission query to those users.
            Iterator iter2 = userRole.copy().iterator();
            Set<Long> userIds = new HashSet<>();
            while (iter2.hasNext()) {
                Row next = (Row) iter2.next();
                userIds.add(next.getLong(USERID));
            }
            QFilter qFilter2 = new QFilter(DIMTYPE, QCP.equals, BCM_MODEL);
            qFilter2.and(BIZAPP, QCP.equals, appId);
            // modelId is always nonzero here because query returns early for 0, so the org
            // condition is applied in practice.
            if (modelId != 0L) {
                qFilter2.and(ORG, QCP.equals, modelId);
            }
            // If no user holds a selected role, the user condition is left out and the disabled
            // query is not narrowed by user.
            if (userIds.size() > 0) {
                qFilter2.and(USER_ID, QCP.in, userIds);
            }

            if (permIds != null) {
                qFilter2.and(PERMITEM_ID, QCP.in, permIds);
            }
            String selectFiled1 = "id,user.id as userid,user.name as username,user.number as usernumber,entitytype.name as entityname,permitem.name as permitemname,entitytype.number as entitynumber,permitem.id as permitemid";
            // The disabled rows build tempid with the same TEMPIDEXPRESSION as userRoleDetail, so
            // keys such as "100_bcm_x_5" match on both sides.
            try (
                    DataSet dataSet4 = QueryServiceHelper.queryDataSet(algoKey, PERM_DISFUNPERM, selectFiled1,
                            new QFilter[]{qFilter2}, "").distinct()
                            .select(new String[]{
                                    USERID, USERNAME, USERNUMBER, ENTITYNAME, PERMITEMNAME, PERMITEMIDEXPRESSION, TEMPIDEXPRESSION}).addField("1", ISDISABLED)
            ) {
                // The left join and filter run only when at least one disabled record exists.
                if (dataSet4.copy().count(USERID, true) > 0) {
                    userRoleDetail = userRoleDetail.select(new String[]{USERID, SOURCEUSERNAME, SOURCEUSERNUMBER, "rolename", ROLEID, "rolenumber", ROLEREMARK, ENTITYNAME, PERMITEMNAME, PERMITEMID, TEMPID});
                    // A matched row loses only that user's entry for the permission; other holders
                    // of the same role keep theirs.
                    userRoleDetail = userRoleDetail.leftJoin(dataSet4).on(TEMPID, TEMPID).select(new String[]{
                            USERID, SOURCEUSERNAME, SOURCEUSERNUMBER, ROLEID, "rolename", "rolenumber", ROLEREMARK, ENTITYNAME, PERMITEMNAME, PERMITEMID, TEMPID, "roleid+'_'+permitemid as newtempid", ISDISABLED
                    }).finish().filter(ISDISABLED + "<>1");
                }
                // One row per role and permission remains, listing all remaining holders, e.g.
                // users A and B holding role R1 give sourceusername "A;\nB" and their numbers
                // likewise.
                userRoleDetail = userRoleDetail.distinct().groupBy(new String[]{"rolename", "rolenumber", ROLEREMARK, ENTITYNAME, PERMITEMNAME, PERMITEMID})
                        .agg(new GroupConcat(SEPARATOR), SOURCEUSERNAME, SOURCEUSERNAME)
                        .agg(new GroupConcat(SEPARATOR), SOURCEUSERNUMBER, SOURCEUSERNUMBER).finish()
                        .addField("\"" + modelShowNumber + "\"", MODELNUMBER);

                // The returned dataset has the grouping columns, the two aggregated user columns
                // and modelnumber.
                return userRoleDetail;
            }
        }
    }


    /**
     * desc : 创建空的数据源
     */
    private DataSet returnEmptyDataSet(){
        // No columns and no rows: the report shows nothing until a model is chosen.
        Collection<Object[]> coll = new ArrayList<>();
        String[] columns = new String[0];
        DataType[] dataTypes = new DataType[0];
        RowMeta rowMeta = RowMetaFactory.createRowMeta(columns, dataTypes);
        CollectionInput inputs = new CollectionInput(rowMeta, coll);
        // Uses the class name as Algo key, the same value as algoKey.
        return Algo.create(this.getClass().getName()).createDataSet(new Input[]{inputs});
    }

    // 获取id集合

    private List<Long> getIdList(DynamicObjectCollection objList) {
        // Keeps the order of the collection and keeps duplicate ids; each entry's "id" is read as
        // a long.
        List<Long> idList = new ArrayList<>(objList.size());
        for (DynamicObject object : objList) {
            idList.add(object.getLong(ID));
        }
        return idList;
    }

    // 获取id集合

    private List<String> getIdStirngList(DynamicObjectCollection objList) {
        // Same as getIdList but reads ids as strings, matching the string lists passed to the role
        // and permission-item filters.
        List<String> idList = new ArrayList<>(objList.size());
        for (DynamicObject object : objList) {
            idList.add(object.getString(ID));
        }
        return idList;
    }
}
