/*
 * Report data source that lists, for one model and one dimension, which users or user groups hold
 * which members and by which route: their own member permissions, permission classes assigned to
 * them, or either of these given to a group. query reads the filter and finds the model's users.
 * In by-user or by-group mode it builds in-memory maps of member permissions and permission-class
 * states and merges them in getUnionDataSet into an Algo DataSet. Member details and source text
 * are then joined on. An optional permission-source filter narrows the rows by joining with a
 * source-specific DataSet, and getResult applies the remaining user, group, state and member
 * conditions. Permission ranges are expanded by getIdByRange over a parent-to-children map that
 * buildRelationMap builds from the cached dimension tree.
 */
package kd.fi.bcm.formplugin.permissionclass;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowMetaFactory;
import kd.bos.algo.input.CollectionInput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.util.dynamicobject.DynamicObjectCollectionUtil;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * Holds no instance state: each query call rebuilds its maps from database queries and the member
 * cache, and the static maps below are only read after class initialization.
 */
public class MemerPermReportListPlugin extends AbstractReportListDataPlugin {

    private static final String MODEL = "model";

    public static final String ORG = "org";

    private static final String USERTYPE = "usertype";

    private static final String USER = "user";

    private static final String USERS = "users";

    private static final String GROUP = "group";

    /**
     * 主界面使用的属性
     **/
    private static final String ENTITYID = "entityid";

    private static final String MEMBERTYPE = "membertype";

    private static final String MEMBER = "member";

    private static final String PERMSOURCE = "permsource";

    private static final String PERMSTATE = "permstate";

    private static final String MEMBERID = "memberid";

    private static final String ID = "id";

    private static final String PERMCLASS = "permclass";

    private static final String ENTITY1 = "Entity";

    private static final String ACCOUNT = "Account";

    private static final String SCENARIO = "Scenario";

    private static final String YEAR = "Year";

    private static final String PERIOD = "Period";

    private static final String PROCESS = "Process";

    private static final String CURRENCY = "Currency";

    private static final String AUDITTRAIL = "AuditTrail";

    private static final String CHANGETYPE = "ChangeType";

    private static final String DATASORT = "DataSort";

    private static final String MULTIGAAP = "MultiGAAP";

    private static final String MYCOMPANY = "MyCompany";

    private static final String INTERNALCOMPANY = "InternalCompany";

    private static final String EXTENDS = "Extends";

    /**
     * Key of the custom parameter whose value selects the report mode: 1 builds rows per user, 2
     * builds rows per user group; any other value gives an empty DataSet.
     */
    private static final String ISUSERMODEL = "isUserModel";

    private static final String USERID = "userid";

    private static final String LIST_USERNAME = "list_username";

    private static final String LIST_WORKNUMBER = "list_worknumber";

    private static final String LIST_PERMSOURCE = "list_permsource";

    private static final String LIST_PERMSTATE = "list_permstate";

    private static final String LIST_PERMSOURCEGROUP = "list_permsourcegroup";

    private static final String BOS_USERGROUP = "bos_usergroup";

    private static final String LIST_GROUP = "list_group";

    private static final String BOS_USER = "bos_user";

    private static final String LIST_GROUPNAME = "list_groupname";

    private static final String GROUPID = "groupid";

    private static final String AUTHCLASS = "authclass";

    private static final String RANGE = "range";

    private static final String PERMISSION = "permission";

    private static final String ISCUSTOMPROP = "iscustomprop";

    private static final String ENTITYNAME = "entityname";

    private static final String PARENT = "parent";

    /**
     * Fields read from bcm_memberperm by getGroupMemPerm, getDirectMemPerm and getDirectPerm: the
     * grantee id, the member and the range code that getIdByRange expands.
     */
    private static final String MEMBERPERMSELECT = "users,member,range";

    /**
     * Fields read from bcm_auth_info by the permission-class lookups: the grantee id and the
     * permission class id.
     */
    private static final String AUTH_INFO_SELECT = "users,authclass";

    private static final String USERGROUP = "usergroup";

    private static final String NUMBER = "number";

    private static final String NAME = "name";

    private static final String DATA_AUTH = "data_auth";

    private static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";

    /**
     * These codes are compared both with the isUserModel parameter (1 by user, 2 by group) and
     * with the permsource filter value, where 1 to 4 each select one permission source and
     * anything else keeps all rows.
     */
    private static final String ONE = "1";

    private static final String TWO = "2";

    private static final String THREE = "3";

    private static final String FOUR = "4";

    private static final char LBRACKETS = '(';

    private static final char RBRACKETS = ')';

    private static final String COMMA = ",";

    private static final String SEMICOLON = ";";

    /**
     * Separator between entries of the joined user, group and source text columns; trimming code
     * removes only the last semicolon, so a trailing newline can remain.
     */
    private static final String SEMICOLON_ENTER = ";\n";

    /**
     * Final column order of the by-user result; getResult filters on its userid, memberid and
     * list_permstate columns.
     */
    private static final String[] ALLRESULTSELECTFIELD = {"list_model", "list_membername",
            "list_membernumber", "list_username",
            "list_worknumber", "list_permsource", "list_permstate", "list_membertype",
            "list_permsourcegroup", "userid", "memberid"};

    /**
     * Columns kept when group rows from getUnionDataSet are left-joined with the output of
     * getUserInGroup in the by-group path.
     */
    private static final String[] SELECTFIELD3 =
            {"memberid", "list_group", "list_groupname", "list_permsource",
                    "list_permstate", "groupid", "list_permsourceuser", "list_permsourcenumber"};

    /**
     * Final column order of the by-group result after member details are joined in; getResult
     * filters on its groupid, memberid and list_permstate columns.
     */
    private static final String[] SELECTFIELDS =
            {"list_model", "list_membername", "list_membernumber", "list_group",
                    "list_groupname", "list_permsource", "list_permstate", "list_membertype",
                    "list_permsourceuser", "list_permsourcenumber", "memberid", "groupid"};

    /**
     * Row layout built by getUserInGroup: the group id, then the names and numbers of the group's
     * users joined into text.
     */
    private static final String[] USERINGROUPCOLUMNS =
            {"groupid", "list_permsourceuser", "list_permsourcenumber"};

    /**
     * Row layout built by getPermGroups: one row per member and user pair, with text naming the
     * groups and any direct grant behind that pair.
     */
    private static final String[] PERMGROUPSCOLUMNS = {"memberid", "userid", "list_permsourcegroup"};

    /**
     * Converts a bcm_memberperm permission value into the state scale used by the data_auth field
     * of bcm_auth_info: 1 becomes 3, 2 stays 2, 3 becomes 1. Only these three values have an
     * entry, so a larger permission means a smaller state.
     */
    private static final Map<Integer, Integer> permStateMap = new HashMap<Integer, Integer>(3);

    /**
     * Year and Period member numbers that are left out of the parent-child maps, so no permission
     * range ever expands into them.
     */
    private static Set<String> noUseDimMember =
            new HashSet<>(Arrays.asList("CurrentPeriod", "LastPeriod", "CurrentYear", "LastYear"));


    /**
     * 内置维度的maptree查询维度的表单Id
     **/
    private static final HashMap<String, String> formMap;

    static {
        // Filled once at class load; every method afterwards only reads permStateMap and formMap.
        permStateMap.put(1, 3);
        permStateMap.put(2, 2);
        permStateMap.put(3, 1);
        // Maps a built-in dimension number to its member tree entity. Any number not found here,
        // custom dimensions included, is treated throughout the class as
        // bcm_userdefinedmembertree.
        formMap = new HashMap<String, String>(14);
        formMap.put(ENTITY1, "bcm_entitymembertree");
        formMap.put(ACCOUNT, "bcm_accountmembertree");
        formMap.put(SCENARIO, "bcm_scenemembertree");
        formMap.put(YEAR, "bcm_fymembertree");
        formMap.put(PERIOD, "bcm_periodmembertree");
        formMap.put(PROCESS, "bcm_processmembertree");
        formMap.put(CURRENCY, "bcm_currencymembertree");
        formMap.put(AUDITTRAIL, "bcm_audittrialmembertree");
        formMap.put(CHANGETYPE, "bcm_changetypemembertree");
        formMap.put(DATASORT, "bcm_datasortmembertree");
        formMap.put(MULTIGAAP, "bcm_rulemembertree");
        formMap.put(MYCOMPANY, "bcm_mycompanymembertree");
        formMap.put(INTERNALCOMPANY, "bcm_icmembertree");
        formMap.put(EXTENDS, "bcm_structofextend");
    }

    /**
     * Builds the report DataSet. The filter gives the model, dimension and permission source, and
     * the isUserModel parameter picks per-user or per-group rows. The two modes share the merge in
     * getUnionDataSet but attach different descriptive columns. Both end in getResult, which
     * applies the remaining filter rows.
     */
    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object o) throws Throwable {
        // Only the model, membertype and permsource items are read here; user, group, permstate
        // and memberid items are applied later by getResult.
        List<FilterItemInfo> filters = reportQueryParam.getFilter().getFilterItems();

        // The member type name is wrapped in single quotes so that addField adds it as the same
        // text value on every member row instead of reading a field.
        String addFiled = "'" + reportQueryParam.getCustomParam().get("memberTypeName") + "'";
        Long modelId = null;
        String memberType = null;
        String permSource = null;
        // 从customParam里取，"1"是按用户，"2"是按用户组。
        String isbyuser = (String) reportQueryParam.getCustomParam().get(ISUSERMODEL);
        for (FilterItemInfo filterItem : filters) {
            switch (filterItem.getPropName()) {
                case MODEL:
                    // The model item holds the model record and only its id is used; without a
                    // model item modelId stays null for every query below.
                    modelId = ((DynamicObject) filterItem.getValue()).getLong(ID);
                    break;
                case MEMBERTYPE:
                    memberType = String.valueOf((Object) filterItem.getValue());
                    break;
                case PERMSOURCE:
                    permSource = String.valueOf((Object) filterItem.getValue());
                    break;
                default:
            }
        }
        // The model's users are the union of user permission and user role holders; the ids arrive
        // as plain objects and are parsed through their text form.
        Set<Object> userSet = getPermUserIdByModelId(modelId);
        Set<Long> userIds = new HashSet<Long>(userSet.size());
        for (Object obj : userSet) {
            userIds.add(Long.parseLong(obj.toString()));
        }

        String memberEntityName = "";
        // Built-in dimensions read their own tree entity; any other dimension number is read from
        // the custom-dimension tree, the same rule every helper below repeats.
        if (formMap.get(memberType) != null) {
            // 去表单map里取对应表单，就是用户选择的成员维度
            memberEntityName = formMap.get(memberType);
        } else {
            // 自定义维度
            memberEntityName = "bcm_userdefinedmembertree";
        }

        // By-user mode: merge member permissions and class states per user, attach the text naming
        // the groups behind each pair, join member details, then narrow by permission source.
        if (ONE.equals(isbyuser)) {
            // 拿到成员对应的分类授权{member:permclass}
            Map<Long, Long> memberPermClass = getMemberPermClass(modelId, memberType);

            // 拿到按成员授权的分类授权的成员权限set
            Map<Long, Map<Long, Integer>> permClassMap =
                    getPermDataSet(userIds, memberType, memberPermClass);
            // 成员权限
            Map<Long, Map<Long, Integer>> memberPermMap =
                    getMemberPermMapByUser(memberType, userIds, null, modelId);

            // 拿到已经拼好的数据集
            DataSet unionResult = getUnionDataSet(memberPermClass, permClassMap, memberPermMap,
                    userIds, null);

            // 用于二次查询的成员id&用户id字段
            Set<Long> memberIds = new HashSet<Long>(16);
            // Each entry has the form memberid;userid, e.g. 55;1001. getPermGroups and
            // getGroupMemPerm split it on the semicolon to recover both ids.
            List<String> memberUser = new ArrayList<>(16);
            // Iterates a copy so that unionResult itself is still available for the join below.
            for (Row row : unionResult.copy()) {
                memberIds.add(row.getLong(MEMBERID));
                StringBuilder tempStr = new StringBuilder(String.valueOf(row.getLong(MEMBERID)));
                tempStr.append(SEMICOLON);
                tempStr.append(String.valueOf(row.getLong(USERID)));
                memberUser.add(tempStr.toString());
            }

            // getPermGroups writes one row for each memberUser entry, so the inner join on member
            // and user keeps the rows of unionResult and adds their list_permsourcegroup text.
            DataSet permGroupDataSet = getPermGroups(memberUser, modelId, memberType, memberPermClass);
            // 用于拼接
            DataSet unionResult2 = unionResult.join(permGroupDataSet, JoinType.INNER)
                    .on(MEMBERID, MEMBERID).on(USERID, USERID).select(new String[]{"memberid",
                            "list_username", "list_worknumber", "list_permsource",
                            "list_permstate", "userid", "list_permsourcegroup"}).finish();
            // The inputs are closed once the joined DataSet has been built from them.
            unionResult.close();
            permGroupDataSet.close();

            // 查出成员的外码、编码、名称
            QFilter qcf5 = new QFilter(ID, "in", memberIds);
            // Only the members that appear in the merged rows are read, with their id, name,
            // number and model.
            String selectField = "id as memberid, name as list_membername, number "
                    + "as list_membernumber,model as list_model";
            DataSet memberDataSet =
                    QueryServiceHelper.queryDataSet(this.getClass().getName(), memberEntityName,
                            selectField, new QFilter[]{qcf5}, null)
                            .addField(addFiled, "list_membertype");

            // 成员信息拼接回最终结果
            DataSet allResult = unionResult2.join(memberDataSet, JoinType.INNER)
                    .on(MEMBERID, MEMBERID).select(ALLRESULTSELECTFIELD).finish();
            memberDataSet.close();
            unionResult2.close();
            // 如果选了按用户分，又选了权限来源
            if (ONE.equals(permSource)) {
                // Source 1 keeps pairs granted by the user's own member permissions, expanded by
                // range in getDirectMemPerm; distinct removes repeats when several permissions
                // cover the same pair.
                DataSet directMemPermDataSet = getDirectMemPerm(userIds, modelId, memberType);
                DataSet directMemPermResult = allResult.join(directMemPermDataSet)
                        .on(MEMBERID, MEMBERID).on(USERID, USERID).select(ALLRESULTSELECTFIELD)
                        .finish().distinct();
                return getResult(reportQueryParam, directMemPermResult, memberType, modelId);
                // 直接分配的分类授权 2
            } else if (TWO.equals(permSource)) {
                // Source 2 keeps pairs whose member belongs to a permission class that
                // bcm_auth_info assigns to the user's own id.
                DataSet directPermClassDataSet = getDirectPermClass(memberPermClass, userIds);
                DataSet directPermClassResult = allResult.join(directPermClassDataSet)
                        .on(MEMBERID, MEMBERID).on(USERID, USERID).select(ALLRESULTSELECTFIELD)
                        .finish().distinct();
                return getResult(reportQueryParam, directPermClassResult, memberType, modelId);
                // 组直接授权成员 3
            } else if (THREE.equals(permSource)) {
                // Source 3 keeps pairs reached through a member permission given to a group that
                // contains the user.
                DataSet groupMemPerm = getGroupMemPerm(modelId, memberType, memberUser);
                DataSet groupMemPermResult = allResult.join(groupMemPerm)
                        .on(MEMBERID, MEMBERID).on(USERID, USERID).select(ALLRESULTSELECTFIELD)
                        .finish().distinct();
                return getResult(reportQueryParam, groupMemPermResult, memberType, modelId);
                // 组分配的分类授权 4
            } else if (FOUR.equals(permSource)) {
                // Source 4 keeps pairs whose member's permission class is assigned to one of the
                // user's groups; distinct removes repeats when several groups give the same pair.
                DataSet groupPermClassDataSet = getGroupPermClass(memberPermClass, userIds);
                DataSet groupPermClassResult = allResult.join(groupPermClassDataSet)
                        .on(MEMBERID, MEMBERID).on(USERID, USERID).select(ALLRESULTSELECTFIELD)
                        .finish().distinct();
                return getResult(reportQueryParam, groupPermClassResult, memberType, modelId);
            } else {
                // No permission source, or a value other than 1 to 4, passes every merged row to
                // getResult.
                return getResult(reportQueryParam, allResult, memberType, modelId);
            }
        } else if (TWO.equals(isbyuser)) {
            // 按用户组时，权限来源为用户直接授权的没有数据
            if (ONE.equals(permSource) || TWO.equals(permSource)) {
                // Returns a DataSet with no columns and no rows.
                return getEmptyDataSet();
            }
            //按组过滤。
            //首先拿到所有用户组。
            DynamicObjectCollection group = QueryServiceHelper.query(BOS_USERGROUP, ID, null);
            Set<Long> groupidSet = new HashSet<Long>(group.size());
            Set<String> groupIdStringSet = new HashSet<String>(group.size());
            for (DynamicObject dy : group) {
                groupidSet.add(dy.getLong(ID));
                groupIdStringSet.add(dy.getString(ID));
            }
            //成员->分类授权  1
            Map<Long, Long> memberPermClass = getMemberPermClass(modelId, memberType);
            //分类授权组的成员权限  2
            Map<Long, Map<Long, Integer>> permClassMap = getPermClassDataGroup(groupidSet, memberType, memberPermClass);

            //group memberPerm  3
            Map<Long, Map<Long, Integer>> memberPermMap = getMemberPermMapByUser(memberType, null, groupIdStringSet, modelId);
            // getUnionDataSet removes entries from memberPermMap as it consumes them, so a deep
            // copy is taken first; the source-3 filter needs every group-member grant, including
            // those matched to a permission class.
            Map<Long, Map<Long, Integer>> memberPermMapCopy = new HashMap<Long, Map<Long, Integer>>(memberPermMap.size());
            for (Map.Entry<Long, Map<Long, Integer>> member : memberPermMap.entrySet()) {
                Map<Long, Integer> memberPerm = new HashMap<Long, Integer>(memberPermMap.get(member.getKey()).size());
                memberPerm.putAll(memberPermMap.get(member.getKey()));
                memberPermMapCopy.put(member.getKey(), memberPerm);
            }
            // Passing groupidSet and a null user set makes getUnionDataSet name its columns
            // list_group, list_groupname and groupid and fill them from bos_usergroup.
            DataSet unionDataSet = getUnionDataSet(memberPermClass, permClassMap, memberPermMap, null, groupidSet);
            Set<Long> memberIds = new HashSet<Long>(16);
            Set<Long> groupIds = new HashSet<Long>(16);
            // Iterates a copy so unionDataSet can still be joined; the collected ids limit the
            // member and group-user lookups below.
            for (Row row : unionDataSet.copy()) {
                memberIds.add(row.getLong(MEMBERID));
                groupIds.add(row.getLong(GROUPID));
            }
            //userInGroup
            DataSet groupUserDataSet = getUserInGroup(groupIds, userIds);

            // 再拼用户信息
            DataSet unionResult = unionDataSet.join(groupUserDataSet, JoinType.LEFT)
                    .on(GROUPID, GROUPID).select(SELECTFIELD3).finish();

            // 查出成员的外码、编码、名称,再拼一遍，减少查询
            QFilter qcf5 = new QFilter(ID, "in", memberIds);
            // Member details are read once for all member ids in the group rows.
            String selectField = "id as memberid, name as list_membername, number as "
                    + "list_membernumber,model as list_model";
            DataSet memberDataSet =
                    QueryServiceHelper.queryDataSet(this.getClass().getName(), memberEntityName,
                            selectField, new QFilter[]{qcf5}, null)
                            .addField(addFiled, "list_membertype");

            // 再拼成员信息，去成员表中取出名字 .distinct() 结果集去重
            DataSet allDataSet = unionResult.join(memberDataSet).on(MEMBERID, MEMBERID)
                    .select(SELECTFIELDS).finish().distinct();
            // All three inputs are closed after allDataSet has been built from them.
            unionDataSet.close();
            unionResult.close();
            memberDataSet.close();
            // 组分配的成员权限
            if (THREE.equals(permSource)) {
                // Source 3 keeps group-member pairs found in the untouched copy of the group
                // member permissions.
                DataSet memberGroup = getGroupMemberPerDataSet(memberPermMapCopy);
                DataSet memberGroupResult =
                        allDataSet.join(memberGroup).on(GROUPID, GROUPID).on(MEMBERID, MEMBERID)
                                .select(SELECTFIELDS).finish().distinct();
                return getResult(reportQueryParam, memberGroupResult, memberType, modelId);
                // 组分配的分类授权
            } else if (FOUR.equals(permSource)) {
                // Source 4 keeps group-member pairs where the member's permission class holds a
                // state for that group.
                DataSet permClassGroup = getPermClassGroupDataSet(memberPermClass, permClassMap);
                DataSet permClassGroupResult =
                        allDataSet.join(permClassGroup).on(GROUPID, GROUPID).on(MEMBERID, MEMBERID)
                                .select(SELECTFIELDS).finish().distinct();
                return getResult(reportQueryParam, permClassGroupResult, memberType, modelId);
            } else {
                // No source filter, or an unknown value, passes every group row to getResult.
                return getResult(reportQueryParam, allDataSet, memberType, modelId);
            }
        }
        // Reached when isUserModel is neither 1 nor 2, including when the parameter is absent.
        return getEmptyDataSet();
    }

    /**
     * @param reportQueryParam
     * @param dataSet
     * @param memberType
     * @param modelid
     * @return 根据查询行过滤结果
     */
    private DataSet getResult(ReportQueryParam reportQueryParam, DataSet dataSet, String memberType,
            Long modelid) {
        // 获得用户设置的查询条件行
        List<FilterItemInfo> filters = reportQueryParam.getFilter().getFilterItems();
        // Builds one Algo filter expression that joins each present condition with and. For
        // example, user ids 7 and 9 plus state 2 give: userid in (7,9) and list_permstate = 2.
        StringBuilder filterStr = new StringBuilder();
        for (FilterItemInfo filterItem : filters) {
            switch (filterItem.getPropName()) {
                // The user condition refers to the userid column of the by-user layout, and the
                // group condition below to the groupid column of the by-group layout.
                case USER:
                    if (filterItem.getValue() != null) {
                        StringBuilder temUseridStr = new StringBuilder();
                        temUseridStr.append(LBRACKETS);
                        for (DynamicObject dy : (DynamicObjectCollection) filterItem.getValue()) {
                            temUseridStr.append(dy.getString(ID));
                            temUseridStr.append(COMMA);
                        }
                        // Removes the comma after the last id before the closing bracket is added.
                        temUseridStr.deleteCharAt(temUseridStr.lastIndexOf(COMMA));
                        temUseridStr.append(RBRACKETS);
                        if (filterStr.length() == 0) {
                            filterStr.append("userid in ").append(temUseridStr);
                        } else {
                            filterStr.append(" and userid in ").append(temUseridStr);
                        }
                    }
                    break;
                case GROUP:
                    if (filterItem.getValue() != null) {
                        StringBuilder temGroupidStr = new StringBuilder();
                        temGroupidStr.append(LBRACKETS);
                        for (DynamicObject dy : (DynamicObjectCollection) filterItem.getValue()) {
                            temGroupidStr.append(dy.getString(ID));
                            temGroupidStr.append(COMMA);
                        }
                        temGroupidStr.deleteCharAt(temGroupidStr.lastIndexOf(COMMA));
                        temGroupidStr.append(RBRACKETS);
                        if (filterStr.length() == 0) {
                            filterStr.append("groupid in ").append(temGroupidStr);
                        } else {
                            filterStr.append(" and groupid in ").append(temGroupidStr);
                        }
                    }
                    break;
                // The state value is appended as it stands, so it must be one of the values
                // list_permstate holds, such as 1, 2 or 3; 0 stands for all states.
                case PERMSTATE:
                    // "0"表示全部，不过滤
                    if (filterItem.getValue() != null && !"0".equals(filterItem.getValue())) {
                        if (filterStr.length() == 0) {
                            filterStr.append("list_permstate = ").append((Object) filterItem.getValue());
                        } else {
                            filterStr.append(" and list_permstate = ")
                                    .append((Object) filterItem.getValue());
                        }
                    }
                    break;
                // The memberid item carries a member number, not an id. It is resolved in the
                // model's tree for memberType, and the resulting id is compared with the memberid
                // column.
                case MEMBERID:
                    if (!"".equals(filterItem.getValue())) {
                        // 按编码找到成员
                        IDNumberTreeNode member = MemberReader.findMemberByNumber(
                                MemberReader.findModelNumberById(modelid), memberType,
                                String.valueOf((Object) filterItem.getValue()));
                        // 拿到成员主键
                        String memberid = String.valueOf(member.getId());
                        if (filterStr.length() == 0) {
                            filterStr.append("memberid = ").append(memberid);
                        } else {
                            filterStr.append(" and memberid = ").append(memberid);
                        }
                    }
                    break;
                default:
            }
        }
        // With no conditions the DataSet is returned without filtering.
        if (filterStr.length() == 0) {
            return dataSet;
        }
        // kd.bos.algo的过滤函数接口filter(String condition)
        return dataSet.filter(filterStr.toString());
    }


    /**
     * Builds userid and memberid rows for the memberUser pairs that a group member permission
     * covers: the user must belong to the group and the member must fall within the permission's
     * range. For example, group 3 granting member 10 with range 30 covers 10 and its direct
     * children, so pair 11;1001 matches if 11 is a child of 10 and user 1001 is in group 3.
     */
    private DataSet getGroupMemPerm(Long modelId, String memberType, List<String> memberUser) {
        Collection<Object[]> coll = new ArrayList<Object[]>(16);
        RowMeta rowMeta = RowMetaFactory.createRowMeta(new String[]{USERID, MEMBERID},
                new DataType[]{DataType.LongType, DataType.LongType});
        CollectionInput inputs = new CollectionInput(rowMeta, coll);
        // The DataSet is created over coll, which the loop below fills.
        DataSet result = Algo.create(this.getClass().getName()).createDataSet(inputs);

        // The user ids are taken from the second part of each memberid;userid entry.
        Set<Long> userids = new HashSet<Long>(memberUser.size());
        for (String str : memberUser) {
            userids.add(Long.parseLong(str.split(SEMICOLON)[1]));
        }
        //<userid-><groupid>
        Map<String, Set<String>> userGroup = getUserGroup(userids);
        //所有用户组主键的set<groupid>
        Set<Long> allGroups = getAllGroup(userGroup);
        //<groupid-><userid>
        Map<Long, Set<Long>> groupUser = getUserByGroup(allGroups, userids);
        // 查用户组的成员权限
        QFBuilder qfBuilder = new QFBuilder(MODEL, "=", modelId);
        // The dimension is matched by tree entity, so custom dimensions share
        // bcm_userdefinedmembertree.
        if (formMap.get(memberType) != null) {
            qfBuilder.add(MEMBERTYPE, "=", formMap.get(memberType));
        } else {
            qfBuilder.add(MEMBERTYPE, "=", "bcm_userdefinedmembertree");
        }
        // Only permissions granted to the users' groups, with usertype bos_usergroup, are read
        // here.
        qfBuilder.add(USERS, "in", allGroups);
        qfBuilder.add(USERTYPE, "=", BOS_USERGROUP);
        DynamicObjectCollection memberPerm =
                QueryServiceHelper.query("bcm_memberperm", MEMBERPERMSELECT, qfBuilder.toArray());
        // The parent-to-children map lets each permission's range be expanded to concrete member
        // ids.
        Map<Long, Set<Long>> relationMap = getMemRelative(modelId, memberType);
        for (DynamicObject dy : memberPerm) {
            Long groupid = dy.getLong(USERS);
            Long memberid = dy.getLong(MEMBER);
            int range = dy.getInt(RANGE);
            Set<Long> relativeIds = getIdByRange(relationMap, range, memberid);
            for (Long id : relativeIds) {
                // Every pair is scanned for every covered id, so the cost grows with the number of
                // permissions times the range size times the number of pairs.
                for (String str : memberUser) {
                    Long userid = Long.parseLong(str.split(SEMICOLON)[1]);
                    Long temMemberid = Long.parseLong(str.split(SEMICOLON)[0]);
                    if (id.equals(temMemberid) && groupUser.get(groupid) != null &&
                            groupUser.get(groupid).contains(userid)) {
                        Object[] tempData = new Object[2];
                        tempData[0] = userid;
                        tempData[1] = id;
                        coll.add(tempData);
                    }
                }
            }
        }
        return result;
    }


    /**
     * Lists userid and memberid for every member reached by the users' own member permissions in
     * this model and dimension, expanding each permission by its range. The same pair can appear
     * more than once when permissions overlap; the caller applies distinct after joining.
     */
    private DataSet getDirectMemPerm(Set<Long> userids, Long modelId, String memberType) {
        Collection<Object[]> coll = new ArrayList<Object[]>(16);
        RowMeta rowMeta = RowMetaFactory.createRowMeta(new String[]{USERID, MEMBERID},
                new DataType[]{DataType.LongType, DataType.LongType});
        CollectionInput inputs = new CollectionInput(rowMeta, coll);
        // The DataSet is created over coll, which the loop below fills.
        DataSet result = Algo.create(this.getClass().getName()).createDataSet(inputs);
        // 查用户权限
        QFBuilder qfBuilder = new QFBuilder(MODEL, "=", modelId);
        qfBuilder.add(USERS, "in", userids);
        qfBuilder.add(USERTYPE, "=", BOS_USER);
        if (formMap.get(memberType) != null) {
            qfBuilder.add(MEMBERTYPE, "=", formMap.get(memberType));
        } else {
            qfBuilder.add(MEMBERTYPE, "=", "bcm_userdefinedmembertree");
        }

        DynamicObjectCollection memberPerm =
                QueryServiceHelper.query("bcm_memberperm", MEMBERPERMSELECT, qfBuilder.toArray());

        // The range codes stored with each permission are resolved against this parent-to-children
        // map.
        Map<Long, Set<Long>> relationMap = getMemRelative(modelId, memberType);
        for (DynamicObject dy : memberPerm) {
            Long userid = dy.getLong(USERS);
            Long memberid = dy.getLong(MEMBER);
            int range = dy.getInt(RANGE);
            Set<Long> relativeIds = getIdByRange(relationMap, range, memberid);
            for (Long id : relativeIds) {
                Object[] tempData = new Object[2];
                tempData[0] = userid;
                tempData[1] = id;
                coll.add(tempData);
            }
        }
        return result;
    }


    /**
     * Builds the parent-to-children map of the dimension's cached member tree, with top-level
     * members under key 0. Year and Period members whose numbers are in noUseDimMember are left
     * out.
     */
    private Map<Long, Set<Long>> getMemRelative(Long modelId, String memberType) {
        Map<Long, IDNumberTreeNode> members = new HashMap<Long, IDNumberTreeNode>(16);
        if (formMap.get(memberType) != null) {
            members = MemberReader.getAllNodeFromCache(formMap.get(memberType),
                    MemberReader.findModelNumberById(modelId));
        } else {
            members = MemberReader.getAllNodeFromCache("bcm_userdefinedmembertree",
                    MemberReader.findModelNumberById(modelId));
        }
        Map<Long, Long> membersIds = new HashMap<Long, Long>(members.size());
        for (Entry<Long, IDNumberTreeNode> member : members.entrySet()) {
            Long memId = member.getValue().getId();
            String memnumber = member.getValue().getNumber();
            // Keeps every member of other dimensions, and for Year and Period only the members not
            // listed in noUseDimMember.
            if (!(YEAR.equals(memberType) || PERIOD.equals(memberType))
                    || !noUseDimMember.contains(memnumber)) {
                if (member.getValue().getParent() != null) {
                    membersIds.put(memId, member.getValue().getParent().getId());
                } else {
                    membersIds.put(memId, 0L);
                }
            }
        }
        return buildRelationMap(membersIds);
    }

    /**
     * Lists userid and memberid where a group containing the user is assigned, in bcm_auth_info,
     * the permission class of the member. For example, user 1001 in group 3, class 8 assigned to
     * group 3, and members 10 and 11 in class 8 give rows (1001,10) and (1001,11).
     */
    private DataSet getGroupPermClass(Map<Long, Long> memberPermClass, Set<Long> userids) {
        Collection<Object[]> coll = new ArrayList<Object[]>(16);
        RowMeta rowMeta = RowMetaFactory.createRowMeta(new String[]{USERID, MEMBERID},
                new DataType[]{DataType.LongType, DataType.LongType});
        CollectionInput inputs = new CollectionInput(rowMeta, coll);
        DataSet result = Algo.create(this.getClass().getName()).createDataSet(inputs);
        // Collects the distinct class ids from the member-to-class map so that only those
        // assignments are queried.
        Set<Long> permClassids = new HashSet<Long>(memberPermClass.size());
        for (Entry<Long, Long> entry : memberPermClass.entrySet()) {
            permClassids.add(entry.getValue());
        }
        // 拿到用户所在组
        Map<String, Set<String>> userGroup = getUserGroup(userids);
        // 过滤出所有组id
        Set<Long> groupids = new HashSet<Long>(16);
        // Flattens the text group ids of all users into numbers for the query filter.
        for (Entry<String, Set<String>> entry : userGroup.entrySet()) {
            for (String keyGid : entry.getValue()) {
                groupids.add(Long.parseLong(keyGid));
            }
        }
        // 用组去查授权的分类权限
        QFilter qcf1 = new QFilter(USERS, "in", groupids);
        QFilter qcf2 = new QFilter(AUTHCLASS, "in", permClassids);
        DynamicObjectCollection directPermClassPerm =
                QueryServiceHelper.query("bcm_auth_info", AUTH_INFO_SELECT, new QFilter[]{qcf1, qcf2});
        // Group and class ids are read back as text so they can be matched against the text sets
        // of getUserGroup, then parsed for the class comparison.
        for (DynamicObject dy : directPermClassPerm) {
            String groupid = dy.getString(USERS);
            String permClassid = dy.getString(AUTHCLASS);
            for (Entry<String, Set<String>> entry : userGroup.entrySet()) {
                if (entry.getValue().contains(groupid)) {
                    for (Entry<Long, Long> permClassEntry : memberPermClass.entrySet()) {
                        if (permClassEntry.getValue().equals(Long.parseLong(permClassid))) {
                            Object[] tempData = new Object[2];
                            tempData[0] = Long.parseLong(entry.getKey());
                            tempData[1] = permClassEntry.getKey();
                            coll.add(tempData);
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * @param userids         用户主键set
     * @param memberPermClass <member,permclass>
     * @return
     */
    private DataSet getDirectPermClass(Map<Long, Long> memberPermClass, Set<Long> userids) {
        // Lists userid and memberid where the user's own id is assigned, in bcm_auth_info, the
        // permission class that memberPermClass gives the member. Each matching assignment yields
        // one row per member of that class.
        Collection<Object[]> coll = new ArrayList<Object[]>(166);
        RowMeta rowMeta = RowMetaFactory.createRowMeta(new String[]{USERID, MEMBERID},
                new DataType[]{DataType.LongType, DataType.LongType});
        CollectionInput inputs = new CollectionInput(rowMeta, coll);
        DataSet result = Algo.create(this.getClass().getName()).createDataSet(inputs);
        Set<Long> permClassids = new HashSet<Long>(memberPermClass.size());
        for (Entry<Long, Long> entry : memberPermClass.entrySet()) {
            permClassids.add(entry.getValue());
        }
        // No usertype condition is added; matching depends only on the ids in userids and the
        // class ids.
        QFilter qcf1 = new QFilter(USERS, "in", userids);
        QFilter qcf2 = new QFilter(AUTHCLASS, "in", permClassids);
        DynamicObjectCollection directPermClassPerm =
                QueryServiceHelper.query("bcm_auth_info", AUTH_INFO_SELECT, new QFilter[]{qcf1, qcf2});

        for (DynamicObject dy : directPermClassPerm) {
            Long userid = dy.getLong(USERS);
            Long permClassid = dy.getLong(AUTHCLASS);
            for (Entry<Long, Long> entry : memberPermClass.entrySet()) {
                if (entry.getValue().equals(permClassid)) {
                    Object[] tempData = new Object[2];
                    tempData[0] = userid;
                    tempData[1] = entry.getKey();
                    coll.add(tempData);
                }
            }
        }
        return result;
    }

    /**
     * @param memberPermClass <member,permclass>
     * @param permClassMap
     * @return
     */
    private DataSet getPermClassGroupDataSet(Map<Long, Long> memberPermClass,
            Map<Long, Map<Long, Integer>> permClassMap) {
        // Flattens permClassMap into groupid and memberid rows: for each member, one row for every
        // group that holds a state for the member's permission class. The state itself is not
        // carried.
        Collection<Object[]> coll = new ArrayList<Object[]>(16);
        String[] columns = {GROUPID, MEMBERID};
        DataType[] dataTypes = {DataType.LongType, DataType.LongType};
        RowMeta rowMeta = RowMetaFactory.createRowMeta(columns, dataTypes);
        CollectionInput inputs = new CollectionInput(rowMeta, coll);
        DataSet result = Algo.create(this.getClass().getName()).createDataSet(inputs);
        for (Entry<Long, Long> permClassEntry : memberPermClass.entrySet()) {
            if (permClassMap.get(permClassEntry.getValue()) != null) {
                for (Entry<Long, Integer> permEntry : permClassMap.get(permClassEntry.getValue())
                        .entrySet()) {
                    Object[] tempData = new Object[columns.length];
                    tempData[0] = permEntry.getKey();
                    tempData[1] = permClassEntry.getKey();
                    coll.add(tempData);
                }
            }
        }
        return result;
    }


    /**
     * Flattens a grantee-to-members map into groupid and memberid rows. query passes the copy
     * taken before getUnionDataSet, so members already matched to a permission class are still
     * present.
     */
    private DataSet getGroupMemberPerDataSet(Map<Long, Map<Long, Integer>> memberPermMap) {
        Collection<Object[]> coll = new ArrayList<Object[]>(16);
        String[] columns = {GROUPID, MEMBERID};
        DataType[] dataTypes = {DataType.LongType, DataType.LongType};
        RowMeta rowMeta = RowMetaFactory.createRowMeta(columns, dataTypes);
        CollectionInput inputs = new CollectionInput(rowMeta, coll);
        DataSet result = Algo.create(this.getClass().getName()).createDataSet(inputs);
        for (Entry<Long, Map<Long, Integer>> groupMember : memberPermMap.entrySet()) {
            for (Entry<Long, Integer> entry : groupMember.getValue().entrySet()) {
                Object[] tempData = new Object[columns.length];
                tempData[0] = groupMember.getKey();
                tempData[1] = entry.getKey();
                coll.add(tempData);
            }
        }
        return result;
    }


    /**
     * Produces one row for each group that contains at least one of userids: the group id plus
     * those users' names and numbers joined with semicolon and newline. The last semicolon is
     * removed but the final newline stays, so two users give name1, a semicolon, a newline, name2
     * and a newline, in set order.
     */
    private DataSet getUserInGroup(Set<Long> groupids, Set<Long> userids) {
        Collection<Object[]> coll = new ArrayList<Object[]>(16);
        DataType[] dataTypes = {DataType.LongType, DataType.StringType, DataType.StringType};
        RowMeta rowMeta = RowMetaFactory.createRowMeta(USERINGROUPCOLUMNS, dataTypes);
        CollectionInput inputs = new CollectionInput(rowMeta, coll);
        DataSet result = Algo.create(this.getClass().getName()).createDataSet(inputs);

        // Both conditions apply, so only memberships of the listed groups by the listed users are
        // read.
        QFilter qcf = new QFilter(USERGROUP, "in", groupids);
        QFilter qcf1 = new QFilter(USER, "in", userids);
        // <groupid,userid>
        Map<Long, Set<Long>> groupUser = new HashMap<Long, Set<Long>>(16);
        String selectFields = "usergroup,user";
        DynamicObjectCollection groupUserRelative =
                QueryServiceHelper.query("bos_usergroupstaff", selectFields, new QFilter[]{qcf, qcf1});
        for (DynamicObject dy : groupUserRelative) {
            Long groupid = dy.getLong(USERGROUP);
            Long userid = dy.getLong(USER);
            // Builds group id to the set of member user ids, creating the set the first time a
            // group appears.
            if (groupUser.get(dy.getLong(USERGROUP)) != null) {
                groupUser.get(groupid).add(userid);
            } else {
                Set<Long> tempUseridSet = new HashSet<Long>(16);
                tempUseridSet.add(userid);
                groupUser.put(groupid, tempUseridSet);
            }
        }
        // 再拿用户信息
        Set<Long> userIds = new HashSet<Long>(16);
        for (Entry<Long, Set<Long>> entry : groupUser.entrySet()) {
            // 所有用户id
            userIds.addAll(entry.getValue());
        }
        // 所有用户的用户名字、用户编码
        Map<Long, List<String>> user = getUser(userIds);
        // 拼接：组id，组内用户名，组内用户编码
        for (Entry<Long, Set<Long>> entry : groupUser.entrySet()) {
            // Every user id here comes from bos_usergroupstaff, and getUser looks names and
            // numbers up by those same ids.
            Object[] tempData = new Object[USERINGROUPCOLUMNS.length];
            tempData[0] = entry.getKey();
            StringBuilder userName = new StringBuilder();
            StringBuilder userWorkNum = new StringBuilder();
            for (Long key : entry.getValue()) {
                userName.append(user.get(key).get(0)).append(SEMICOLON_ENTER);
                userWorkNum.append(user.get(key).get(1)).append(SEMICOLON_ENTER);
            }
            // Drops the last semicolon of each joined text; at least one user is present because
            // each group entry was created with one.
            userName.deleteCharAt(userName.lastIndexOf(SEMICOLON));
            userWorkNum.deleteCharAt(userWorkNum.lastIndexOf(SEMICOLON));
            tempData[1] = userName.toString();
            tempData[2] = userWorkNum.toString();
            coll.add(tempData);
        }
        return result;
    }

    /**
     * Builds the list_permsourcegroup text for each memberid;userid pair. It lists the numbers of
     * the user's groups that reach the member by a group member permission, then the groups whose
     * assigned permission class covers the member, each group once. When the user's own
     * permissions cover the member, the ResManager direct-grant label is appended.
     */
    private DataSet getPermGroups(List<String> memberUser, Long modelId, String memberType, Map<Long, Long> memberPermClass) {
        Collection<Object[]> coll = new ArrayList<Object[]>(16);
        DataType[] dataTypes = {DataType.LongType, DataType.LongType, DataType.StringType};
        RowMeta rowMeta = RowMetaFactory.createRowMeta(PERMGROUPSCOLUMNS, dataTypes);
        CollectionInput inputs = new CollectionInput(rowMeta, coll);
        DataSet result = Algo.create(this.getClass().getName()).createDataSet(inputs);

        // A null or empty list returns the DataSet with its columns but no rows.
        if (memberUser == null || memberUser.size() == 0) {
            return result;
        }
        Set<Long> userids = new HashSet<Long>(memberUser.size());
        for (String str : memberUser) {
            userids.add(Long.parseLong(str.split(SEMICOLON)[1]));
        }

        // Every requested user gets an entry, so the lookups by user id below find a set, possibly
        // empty.
        Map<String, Set<String>> allUserGroup = getUserGroup(userids);

        Set<Long> allGroups = getAllGroup(allUserGroup);
        // Group numbers are read once so each text entry can show the group's number.
        QFilter qcf1 = new QFilter(ID, "in", allGroups);
        DynamicObjectCollection dyAllGroup =
                QueryServiceHelper.query("bos_usergroup", "id,number", new QFilter[]{qcf1});
        Map<Long, String> groups = new HashMap<Long, String>(dyAllGroup.size());
        for (DynamicObject dy : dyAllGroup) {
            groups.put(dy.getLong(ID), dy.getString(NUMBER));
        }

        // permclassgroup未按用户过滤
        Set<Long> permClassIds = new HashSet<Long>(memberPermClass.size());
        for (Entry<Long, Long> entry : memberPermClass.entrySet()) {
            permClassIds.add(entry.getValue());
        }
        // permClassGroup lists every group assigned each class, not only the users' groups; the
        // membership test below narrows it.
        Map<Long, Set<Long>> permClassGroup = getPermClassGroup(permClassIds);
        // 用户的组
        // <groupid,map<memberid,permission>>
        Map<Long, Map<Long, Integer>> memberPermGroup = getAllGroupMemberPerm(modelId, memberType, allUserGroup);
        //<userid,set<memberid>>
        Map<Long, Set<Long>> directPerm = getDirectPerm(userids, memberPermClass, modelId, memberType);

        // 用户所在组是否记录该组
        // <memberid;userid，set<groupid>>
        // 用于查重，同一个用户在同一个组同一个成员权限的多种权限状态仅显示一种，减少数据量
        Map<String, Set<String>> recordGroup = new HashMap<String, Set<String>>(memberUser.size());
        // recordGroup holds, per pair, the group ids already written, so a group reaching the
        // member both by a member permission and by a permission class is listed once.
        for (String key : memberUser) {
            Set<String> tempSet = new HashSet<String>(16);
            recordGroup.put(key, tempSet);
        }

        for (String memUser : memberUser) {
            Long userid = Long.parseLong(memUser.split(SEMICOLON)[1]);
            Long memberid = Long.parseLong(memUser.split(SEMICOLON)[0]);
            Object[] tempData = new Object[PERMGROUPSCOLUMNS.length];
            tempData[0] = memberid;
            tempData[1] = userid;
            StringBuilder tempGroupNum = new StringBuilder();
            // Users with no group entry skip both group checks and can only get the direct-grant
            // label.
            if (allUserGroup.get(userid.toString()) != null) {
                // 其用户所在的组如果有成员的权限，就取
                for (String groupid : allUserGroup.get(userid.toString())) {
                    // memberPermGroup is keyed by group id and then member id, so a group is
                    // written only when its expanded grants include this member.
                    if (memberPermGroup.get(Long.parseLong(groupid)) != null) {
                        if (memberPermGroup.get(Long.parseLong(groupid)).containsKey(memberid)) {
                            if (recordGroup.get(memUser).contains(groupid)) {
                                // 如果已经有这条给这个成员授权的当前权限
                                continue;
                            }
                            // 不在就加到列表里
                            tempGroupNum.append(groups.get(Long.parseLong(groupid)))
                                    .append(SEMICOLON_ENTER);
                            recordGroup.get(memUser).add(groupid);
                        }
                    }
                }
                // 其用户所在的组是不是有组分配的分类权限
                // memberPermClass的key是成员主键，value是分类主键
                if (memberPermClass.get(memberid) != null) {
                    // 如果这个成员有组分配的分类权限
                    if (permClassGroup.get(memberPermClass.get(memberid)) != null) {
                        // The groups holding the member's class are tested against the user's own
                        // groups; group ids are compared as text because allUserGroup stores text.
                        for (Long groupid : permClassGroup.get(memberPermClass.get(memberid))) {
                            // 如果分配给组的分类权限的set<groupid>包含用户所在组，且没有相同信息
                            if (allUserGroup.get(userid.toString()) != null) {

                                if (allUserGroup.get(userid.toString()).contains(groupid.toString())) {
                                    if (!recordGroup.get(memUser).contains(groupid.toString())) {
                                        tempGroupNum.append(groups.get(groupid))
                                                .append(SEMICOLON_ENTER);
                                        recordGroup.get(memUser).add(groupid.toString());
                                    }
                                }

                            }
                        }
                    }
                }
            }
            // When the user has direct grants, the text keeps its last separator and the label
            // follows only if checkHasMemberId matches. Otherwise the last semicolon is removed.
            if (directPerm.get(userid) != null) {
                Set<Long> memberIds = directPerm.get(userid);
                // Matches the member itself or a member copied from it among the user's directly
                // granted members.
                if (checkHasMemberId(memberIds, memberid, modelId, memberType)) {
                    tempGroupNum.append(ResManager.loadKDString("直接授权", "MemerPermReportListPlugin_1",
                            FI_BCM_FORMPLUGIN, new Object[0]));
                }
            } else {
                if (tempGroupNum.length() > 0) {
                    tempGroupNum.deleteCharAt(tempGroupNum.lastIndexOf(SEMICOLON));
                }
            }
            tempData[2] = tempGroupNum.toString();
            coll.add(tempData);
        }
        return result;
    }

    // 判断成员集合中是否有该成员，或有复制自该成员的成员
    private boolean checkHasMemberId(Set<Long> memberIds, Long memberId, Long modelId, String memberType) {
        // 拿到用户选择的成员维度对应的多维表。
        String entityName = formMap.get(memberType) == null ? "bcm_userdefinedmembertree" : formMap.get(memberType);
        // Returns true on the first id equal to memberId or whose member record was copied from
        // memberId. For example, memberIds {20}, where member 20 has copyfromId 10, matches
        // memberId 10. Each non-equal id costs a cache lookup.
        for (Long id : memberIds) {
            if (id.equals(memberId)) {
                return true;
            } else {
                // The member is read from the same tree entity chosen by the dimension rule.
                IDNumberTreeNode member = MemberReader.findMemberById(modelId, entityName, id);
                if (member.getCopyfromId().equals(memberId)) {
                    return true;
                }

            }

        }
        return false;
    }

    /**
     * @param userIds
     * @param memberPermClass
     * @param modelId
     * @param memberType
     * @return <userid, set<memberid>>
     */
    private Map<Long, Set<Long>> getDirectPerm(Set<Long> userIds, Map<Long, Long> memberPermClass,
            Long modelId, String memberType) {
        // Combines, per user, the members reached by the user's own member permissions, expanded
        // by range, with the members whose permission class is assigned to the user. The result
        // maps user id to member ids.
        Map<Long, Set<Long>> relationMap = getMemRelative(modelId, memberType);
        QFBuilder qfBuilder = new QFBuilder(USERS, "in", userIds);
        qfBuilder.add(USERTYPE, "=", BOS_USER);
        qfBuilder.add(MODEL, "=", modelId);
        if (formMap.get(memberType) != null) {
            qfBuilder.add(MEMBERTYPE, "=", formMap.get(memberType));
        } else {
            qfBuilder.add(MEMBERTYPE, "=", "bcm_userdefinedmembertree");
        }
        DynamicObjectCollection memberPerm =
                QueryServiceHelper.query("bcm_memberperm", MEMBERPERMSELECT, qfBuilder.toArray());
        Map<Long, Set<Long>> result = new HashMap<Long, Set<Long>>(16);
        for (DynamicObject dy : memberPerm) {
            int range = dy.getInt(RANGE);
            Long memberId = dy.getLong(MEMBER);
            Set<Long> relativeIds = getIdByRange(relationMap, range, memberId);
            Long tempUserid = dy.getLong(USERS);
            if (result.get(tempUserid) != null) {
                result.get(tempUserid).addAll(relativeIds);
            } else {
                // getIdByRange returns a new set on each call, so the stored set belongs to this
                // user alone and can be added to later.
                result.put(tempUserid, relativeIds);
            }

        }

        Set<Long> permClassIds = new HashSet<Long>(memberPermClass.size());
        for (Entry<Long, Long> keyMember : memberPermClass.entrySet()) {
            permClassIds.add(keyMember.getValue());
        }
        // Class assignments are read for the users' own ids only; group assignments are handled by
        // getPermClassGroup.
        QFilter qcf3 = new QFilter(USERS, "in", userIds);
        QFilter qcf4 = new QFilter(AUTHCLASS, "in", permClassIds);
        DynamicObjectCollection directPermClassPerm =
                QueryServiceHelper.query("bcm_auth_info", AUTH_INFO_SELECT,
                        new QFilter[]{qcf3, qcf4});
        Map<Long, Set<Long>> permClassUsers = new HashMap<Long, Set<Long>>(16);
        for (DynamicObject dy : directPermClassPerm) {
            Long tempPermClass = dy.getLong(AUTHCLASS);
            Long tempUserid = dy.getLong(USERS);
            if (permClassUsers.get(tempPermClass) != null) {
                permClassUsers.get(tempPermClass).add(tempUserid);
            } else {
                Set<Long> tempUsers = new HashSet<Long>(16);
                tempUsers.add(tempUserid);
                permClassUsers.put(tempPermClass, tempUsers);
            }

        }
        // Each user assigned a class gains every member that memberPermClass maps to that class.
        for (Entry<Long, Long> keyMemPermClass : memberPermClass.entrySet()) {
            Long tempPermClass = keyMemPermClass.getValue();
            Long tempMemberid = keyMemPermClass.getKey();
            if (permClassUsers.get(tempPermClass) != null) {
                for (Long keyUser : permClassUsers.get(tempPermClass)) {
                    if (result.get(keyUser) != null) {
                        result.get(keyUser).add(keyMemPermClass.getKey());
                    } else {
                        Set<Long> tempMemberids = new HashSet<Long>(16);
                        tempMemberids.add(tempMemberid);
                        result.put(keyUser, tempMemberids);
                    }
                }
            }
        }
        return result;
    }

    /**
     * @param permClassIds
     * @return <permclassid, set<groupid>>
     */
    private Map<Long, Set<Long>> getPermClassGroup(Set<Long> permClassIds) {
        // Only assignments to groups are read. The result maps each class to the groups holding
        // it, and repeated rows collapse in the set.
        QFilter qcf = new QFilter(USERTYPE, "=", BOS_USERGROUP);
        QFilter qcf2 = new QFilter(AUTHCLASS, "in", permClassIds);
        String selectFields = "authclass,users";
        DynamicObjectCollection authPerm =
                QueryServiceHelper.query("bcm_auth_info", selectFields, new QFilter[]{qcf, qcf2});
        Map<Long, Set<Long>> result = new HashMap<Long, Set<Long>>(16);
        for (DynamicObject dy : authPerm) {
            Long groupid = dy.getLong(USERS);
            Long permClassid = dy.getLong(AUTHCLASS);
            if (result.get(permClassid) != null) {
                result.get(permClassid).add(groupid);
            } else {
                Set<Long> tempSet = new HashSet<Long>(16);
                tempSet.add(groupid);
                result.put(permClassid, tempSet);
            }
        }
        return result;
    }

    /**
     * @param modelId
     * @param memberType
     * @param allUserGroup
     * @return all group's memberperm<groupid,Map<memberid,permid>>
     */
    private Map<Long, Map<Long, Integer>> getAllGroupMemberPerm(Long modelId, String memberType,
            Map<String, Set<String>> allUserGroup) {
        // 全部组的成员权限
        Set<String> allGroupid = new HashSet<String>(16);
        // Unions the groups of all users, then reads group member permissions keyed by group id
        // through the group mode of getMemberPermMapByUser.
        for (Entry<String, Set<String>> keyUser : allUserGroup.entrySet()) {
            allGroupid.addAll(keyUser.getValue());
        }

        Map<Long, Map<Long, Integer>> groupMemberPerm =
                getMemberPermMapByUser(memberType, null, allGroupid, modelId);
        return groupMemberPerm;
    }

    /**
     * Names the six columns of getUnionDataSet: member id, two text columns, source, state and
     * grantee id. A non-empty groupIdSet switches the grantee columns to list_group,
     * list_groupname and groupid; userIdSet is not consulted.
     */
    private void initcolumns(String[] columns, Set<Long> userIdSet, Set<Long> groupIdSet) {
        columns[0] = MEMBERID;
        columns[3] = LIST_PERMSOURCE;
        columns[4] = LIST_PERMSTATE;
        columns[1] = LIST_USERNAME;
        columns[2] = LIST_WORKNUMBER;
        columns[5] = USERID;
        if (groupIdSet != null && !groupIdSet.isEmpty()) {
            columns[1] = LIST_GROUP;
            columns[2] = LIST_GROUPNAME;
            columns[5] = GROUPID;
        }
    }

    /**
     * Merges member permissions and permission-class states into rows in three steps. For each
     * member with a class, grantees holding a member permission on it get one row, with the
     * smaller of the mapped permission and the class state. Grantees with only the class state get
     * a row with that state. Finally, members left in memberPermMap get a row with their mapped
     * permission. memberPermMap is changed by this method.
     */
    private DataSet getUnionDataSet(Map<Long, Long> memberPermClass,
            Map<Long, Map<Long, Integer>> permClassMap, Map<Long, Map<Long, Integer>> memberPermMap,
            Set<Long> userIdSet, Set<Long> groupIdSet) {
        Collection<Object[]> coll = new ArrayList<Object[]>(16);
        String[] columns = new String[6];
        initcolumns(columns, userIdSet, groupIdSet);

        // <user / group>
        Map<Long, List<String>> userOrGroup = new HashMap<Long, List<String>>(16);
        // User mode fills the two text columns with user name and number, group mode with group
        // number and name, in the order getUser and getGroup return them.
        if (userIdSet != null && !userIdSet.isEmpty()) {
            userOrGroup = getUser(userIdSet);
        } else if (groupIdSet != null && !groupIdSet.isEmpty()) {
            userOrGroup = getGroup(groupIdSet);
        }

        DataType[] dataTypes =
                {DataType.LongType, DataType.StringType, DataType.StringType, DataType.StringType,
                        DataType.IntegerType, DataType.LongType};
        RowMeta rowMeta = RowMetaFactory.createRowMeta(columns, dataTypes);
        CollectionInput inputs = new CollectionInput(rowMeta, coll);
        DataSet result = Algo.create(this.getClass().getName()).createDataSet(inputs);

        // Class ids are gathered so that one query in getPermClass returns every class number
        // needed for the source text.
        Set<Long> permClassIds = new HashSet<Long>(memberPermClass.size());
        for (Entry<Long, Long> entry : memberPermClass.entrySet()) {
            permClassIds.add(entry.getValue());
        }

        // uidFlag records the grantees written in step one for the current member, so step two
        // does not write them again; it is cleared after each member.
        Set<Long> uidFlag = new HashSet<Long>(16);

        Map<Long, String> permClassIdNum = getPermClass(permClassIds);

        for (Entry<Long, Long> keyMember : memberPermClass.entrySet()) {
            // 第一步，对于所有成员权限登记情况
            for (Entry<Long, Map<Long, Integer>> keyUser : memberPermMap.entrySet()) {
                Map<Long, Integer> tempMap = memberPermMap.get(keyUser.getKey());
                if (tempMap.get(keyMember.getKey()) != null) {
                    uidFlag.add(keyUser.getKey());
                    Object[] tempData = new Object[columns.length];
                    tempData[0] = keyMember.getKey();
                    // userOrGroup must hold an entry for every grantee id reached here.
                    tempData[1] = userOrGroup.get(keyUser.getKey()).get(0);
                    tempData[2] = userOrGroup.get(keyUser.getKey()).get(1);
                    // The source text is the class number, the separator and the member-permission
                    // label, so the row shows both routes.
                    tempData[3] = new StringBuilder(permClassIdNum.get(keyMember.getValue()))
                            .append(SEMICOLON_ENTER).append(ResManager.loadKDString("成员权限分配",
                                    "MemerPermReportListPlugin_2", FI_BCM_FORMPLUGIN, new Object[0]));
                    tempData[5] = keyUser.getKey();
                    // 再和分类授权对比
                    if (permClassMap.get(keyMember.getValue()) != null) {
                        if (permClassMap.get(keyMember.getValue()).get(keyUser.getKey()) != null) {
                            // Example: member permission 1 maps to state 3 and the class state is
                            // 2, so getResultPermState gives 2.
                            tempData[4] = getResultPermState(
                                    memberPermMap.get(keyUser.getKey()).get(keyMember.getKey()),
                                    permClassMap.get(keyMember.getValue()).get(keyUser.getKey()));
                            coll.add(tempData);
                            // Removing the member keeps step three from writing this
                            // grantee-member pair a second time.
                            memberPermMap.get(keyUser.getKey()).remove(keyMember.getKey());
                            continue;
                        } else {
                            // When the class has states but none for this grantee, the state
                            // column is set to 1.
                            tempData[4] = "1";
                            coll.add(tempData);
                            memberPermMap.get(keyUser.getKey()).remove(keyMember.getKey());
                            continue;
                        }
                    } else {
                        tempData[4] = "1";
                        coll.add(tempData);
                        memberPermMap.get(keyUser.getKey()).remove(keyMember.getKey());
                    }
                }
            }

            // 第二步，对于permClassMap登记情况 keyMember.getValue代表分类
            // user's permClassid
            if (permClassMap.get(keyMember.getValue()) != null) {
                // Step two: grantees that hold only the class state for this member.
                Map<Long, Integer> tempUserPerm = permClassMap.get(keyMember.getValue());
                // 第一步未登记的用户（组），按分类权限登记
                for (Entry<Long, Integer> keyUser : tempUserPerm.entrySet()) {

                    if (!uidFlag.contains(keyUser.getKey())) {
                        Object[] tempData = new Object[columns.length];
                        tempData[0] = keyMember.getKey();
                        tempData[1] = userOrGroup.get(keyUser.getKey()).get(0);
                        tempData[2] = userOrGroup.get(keyUser.getKey()).get(1);
                        tempData[3] = permClassIdNum.get(keyMember.getValue());
                        // The class state is used as it is, with no conversion through
                        // permStateMap.
                        tempData[4] = tempUserPerm.get(keyUser.getKey());
                        tempData[5] = keyUser.getKey();
                        coll.add(tempData);
                    }
                }
            }
            // Cleared so that step one of the next member starts with no recorded grantees.
            uidFlag.clear();
        }
        // 第三步，登记剩余没有分类授权的成员权限
        for (Entry<Long, Map<Long, Integer>> keyUser : memberPermMap.entrySet()) {
            // Step three: after step one only members that are not keys of memberPermClass remain,
            // and their state is the permission converted through permStateMap.
            Map<Long, Integer> tempMap = keyUser.getValue();
            for (Entry<Long, Integer> keyMember : tempMap.entrySet()) {
                Object[] tempData = new Object[columns.length];
                tempData[0] = keyMember.getKey();
                tempData[1] = userOrGroup.get(keyUser.getKey()).get(0);
                tempData[2] = userOrGroup.get(keyUser.getKey()).get(1);
                tempData[3] = ResManager.loadKDString("成员权限分配",
                        "MemerPermReportListPlugin_2", FI_BCM_FORMPLUGIN, new Object[0]);
                tempData[4] = permStateMap.get(keyMember.getValue());
                tempData[5] = keyUser.getKey();
                coll.add(tempData);
            }
        }
        return result;
    }

    /**
     * Maps permission class id to its number for the source text; ids with no record are absent
     * and give null text.
     */
    private Map<Long, String> getPermClass(Set<Long> permClassId) {
        QFilter qcf2 = new QFilter(ID, "in", permClassId);
        String selectFields2 = "id,number";
        DynamicObjectCollection permDyCollection = QueryServiceHelper.query("bcm_permissionclass",
                selectFields2, new QFilter[]{qcf2});
        Map<Long, String> permClassIdNum = new HashMap<Long, String>(permDyCollection.size());
        for (DynamicObject dy : permDyCollection) {
            permClassIdNum.put(dy.getLong(ID), dy.getString(NUMBER));
        }
        return permClassIdNum;
    }

    /**
     * @param groupIdSet
     * @return <groupid,[number,name]>
     */
    private Map<Long, List<String>> getGroup(Set<Long> groupIdSet) {
        // Returns group id to a list of number then name; ids with no record in bos_usergroup are
        // absent.
        Map<Long, List<String>> group = new HashMap<Long, List<String>>(groupIdSet.size());
        // 查用户组信息
        QFilter qcf1 = new QFilter(ID, "in", groupIdSet);
        String selectFields = "id,name,number";
        DynamicObjectCollection userCollection =
                QueryServiceHelper.query(BOS_USERGROUP, selectFields, new QFilter[]{qcf1});
        for (DynamicObject dy : userCollection) {
            List<String> groupProperty = new ArrayList<String>(2);
            groupProperty.add(dy.getString(NUMBER));
            groupProperty.add(dy.getString(NAME));
            group.put(dy.getLong(ID), groupProperty);
        }
        return group;
    }

    /**
     * @param userIdSet
     * @return <userid,[name,number]>数据库中查询的用户名称和用户编码
     */
    private Map<Long, List<String>> getUser(Set<Long> userIdSet) {
        // Returns user id to a list of name then number, the reverse order of getGroup, matching
        // list_username then list_worknumber.
        Map<Long, List<String>> user = new HashMap<Long, List<String>>(userIdSet.size());
        // 查用户信息
        QFilter qcf1 = new QFilter(ID, "in", userIdSet);
        String selectFields = "id,name,number";
        DynamicObjectCollection userCollection =
                QueryServiceHelper.query(BOS_USER, selectFields, new QFilter[]{qcf1});
        for (DynamicObject dy : userCollection) {
            List<String> userProperty = new ArrayList<String>(2);
            userProperty.add(dy.getString(NAME));
            userProperty.add(dy.getString(NUMBER));
            user.put(dy.getLong(ID), userProperty);
        }
        return user;
    }

    /**
     * @param memberPerm
     * @param permClassPerm
     * @return 权限状态：谁小取谁
     */
    private Integer getResultPermState(Integer memberPerm, Integer permClassPerm) {
        // Converts the member permission to a state through permStateMap and returns the smaller
        // state. For example, permission 3 becomes state 1, and with class state 2 the result is
        // 1.
        return permStateMap.get(memberPerm) < permClassPerm ? permStateMap.get(memberPerm)
                : permClassPerm;
    }

    /**
     * @return DataSet 空数据集
     */
    private DataSet getEmptyDataSet() {
        // Zero columns and zero rows.
        Collection<Object[]> coll = new ArrayList<>();
        RowMeta rowMeta =
                RowMetaFactory.createRowMeta(new String[]{}, new DataType[]{});
        CollectionInput inputs = new CollectionInput(rowMeta, coll);
        return Algo.create(this.getClass().getName()).createDataSet(inputs);
    }

    /**
     * @param modelId
     * @param entityName
     * @return <member,permclass>某一成员维度的按成员分配的分类授权的分配
     */
    private Map<Long, Long> getMemberPermClass(Long modelId, String entityName) {
        // Reads the model's member-to-permission-class assignments for the dimension's tree
        // entity. Rows without a class are skipped, and a member listed twice keeps the last class
        // read.
        QFBuilder qfBuilder = new QFBuilder(MODEL, "=", modelId);
        if (formMap.get(entityName) != null) {
            qfBuilder.add(ENTITYNAME, "=", formMap.get(entityName));
        } else {
            qfBuilder.add(ENTITYNAME, "=", "bcm_userdefinedmembertree");
        }
        String selectFields1 = "entityid,permclass";
        DynamicObjectCollection permClassEntity =
                QueryServiceHelper.query("bcm_permclass_entity", selectFields1, qfBuilder.toArray());
        if (permClassEntity == null || permClassEntity.size() == 0) {
            return new HashMap<Long, Long>();
        }
        Map<Long, Long> memberPermClass = new HashMap<Long, Long>(permClassEntity.size());
        for (DynamicObject dy : permClassEntity) {
            if (dy.getString(PERMCLASS) != null) {
                memberPermClass.put(dy.getLong(ENTITYID), dy.getLong(PERMCLASS));
            }
        }
        return memberPermClass;
    }

    /**
     * @param modelid
     * @return set<userid>该模型
     */
    private Set<Object> getPermUserIdByModelId(Long modelid) {
        // perm_userperm rows are limited to the model dimension type, while perm_userrole rows are
        // matched on org alone. The two are queried separately so the dimtype condition does not
        // reach the role query, and the union of their user ids is returned.
        QFBuilder qb = new QFBuilder(ORG, "=", modelid);
        qb.add(new QFilter("dimtype", "=", "DIM_BCM_MODEL"));// 决定条数
        String selectField = "org,user";
        DynamicObjectCollection records =
                QueryServiceHelper.query("perm_userperm", selectField, qb.toArray());
        // 如果直接在上面qb.add 那role的条数就不对了

        QFBuilder qfBuilder = new QFBuilder(ORG, "=", modelid);
        DynamicObjectCollection roleUser =
                QueryServiceHelper.query("perm_userrole", selectField, qfBuilder.toArray());
        Set<Object> ids = DynamicObjectCollectionUtil.getFieldSet(records, USER);
        ids.addAll(DynamicObjectCollectionUtil.getFieldSet(roleUser, USER));
        return ids;
    }


    /**
     * @param groupids
     * @param memberType
     * @param membermPermClass
     * @return <permclassid,<groupid,permstate>>
     */
    private Map<Long, Map<Long, Integer>> getPermClassDataGroup(Set<Long> groupids, String memberType, Map<Long, Long> membermPermClass) {
        // Year, Period, Process and Currency dimensions get no class states, and a null class map
        // or an empty group set also gives an empty map.
        if (YEAR.equals(memberType) || PERIOD.equals(memberType) || PROCESS.equals(memberType) || CURRENCY.equals(memberType)) {
            return new HashMap<>();
        }
        if (membermPermClass == null || groupids == null || groupids.isEmpty()) {
            return new HashMap<>();
        }

        Set<Long> permClassIds = new HashSet<Long>(membermPermClass.size());
        for (Entry<Long, Long> entry : membermPermClass.entrySet()) { //查分类授权的成员
            permClassIds.add(entry.getValue());
        }
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add(new QFilter(USERS, "in", groupids));
        qfBuilder.add(new QFilter(AUTHCLASS, "in", permClassIds));
        String selectFidlds2 = "users,authclass,data_auth,usertype";
        DynamicObjectCollection groupAuthInfo =
                QueryServiceHelper.query("bcm_auth_info", selectFidlds2, qfBuilder.toArray());
        Map<Long, Map<Long, Integer>> result = new HashMap<Long, Map<Long, Integer>>(16);
        // Produces permission class to group to data_auth state for the given groups; a repeated
        // class and group pair keeps the last row read.
        for (DynamicObject dy : groupAuthInfo) {
            Long permClassid = dy.getLong(AUTHCLASS);
            Long groupid = dy.getLong(USERS);
            Integer permState = dy.getInt(DATA_AUTH);
            if (result.get(permClassid) == null) {
                Map<Long, Integer> tempMap = new HashMap<Long, Integer>(16);
                tempMap.put(groupid, permState);
                result.put(permClassid, tempMap);
            } else {
                result.get(permClassid).put(groupid, permState);
            }
        }
        return result;
    }

    /**
     * @param userIds
     * @param memberType
     * @param membermPermClass
     * @return <permclassid, <userid, permstate>>
     */
    private Map<Long, Map<Long, Integer>> getPermDataSet(Set<Long> userIds, String memberType,
            Map<Long, Long> membermPermClass) {
        // Returns class to user to state for the report users, combining classes assigned to users
        // and to their groups. Year, Period, Process and Currency, a null map or no users give an
        // empty map.
        if (YEAR.equals(memberType) || PERIOD.equals(memberType) || PROCESS.equals(memberType)
                || CURRENCY.equals(memberType)) {
            return new HashMap<Long, Map<Long, Integer>>();
        }
        if (membermPermClass == null || userIds == null || userIds.isEmpty()) {
            return new HashMap<Long, Map<Long, Integer>>();
        }

        Set<Long> permClassIds = new HashSet<Long>(membermPermClass.size());
        for (Entry<Long, Long> entry : membermPermClass.entrySet()) { //查分类授权的成员
            permClassIds.add(entry.getValue());
        }
        QFBuilder qfBuilder = new QFBuilder();
        // 拿到用户的组
        Map<String, Set<String>> userGroupAll = getUserGroup(userIds);
        // allUserGroupId 所有组id的集合，可用于按组查询menberPerm
        Set<Long> allUserGroupId = getAllGroup(userGroupAll);
        // 某个组中的用户id
        Map<Long, Set<Long>> groupUser = getUserByGroup(allUserGroupId, userIds);
        // 组和用户一起查
        allUserGroupId.addAll(userIds);

        // groupUser is computed before user ids are added to allUserGroupId, so getUserByGroup
        // sees only group ids. The enlarged set then lets one query fetch both user and group
        // assignments.
        qfBuilder.add(new QFilter(USERS, "in", allUserGroupId));
        qfBuilder.add(new QFilter(AUTHCLASS, "in", permClassIds));

        String selectFidlds2 = "users,authclass,data_auth,usertype";
        DynamicObjectCollection userAuthInfo =
                QueryServiceHelper.query("bcm_auth_info", selectFidlds2, qfBuilder.toArray());
        Map<Long, Map<Long, Integer>> resultDataPerm =
                new HashMap<Long, Map<Long, Integer>>(userAuthInfo.size());
        // 用户的分类直接就取，不分组

        for (DynamicObject dy : userAuthInfo) {
            // First pass records each user's own class state; a later row for the same user and
            // class replaces it.
            if (BOS_USER.equals(dy.getString(USERTYPE))) {
                Long userId = dy.getLong(USERS);
                int permState = dy.getInt(DATA_AUTH);
                Long permClassid = dy.getLong(AUTHCLASS);
                if (resultDataPerm.get(dy.getLong(AUTHCLASS)) == null) {
                    Map<Long, Integer> tempMap = new HashMap<Long, Integer>(16);
                    tempMap.put(userId, permState);
                    resultDataPerm.put(permClassid, tempMap);
                } else {
                    resultDataPerm.get(permClassid).put(userId, permState);
                }
            }
        }

        for (DynamicObject dy : userAuthInfo) { // 用户组的分类授权
            // Second pass, group assignments: a class seen for the first time is filled with the
            // group's state for every member user. Otherwise the smaller state wins for users
            // already present and absent users are added, e.g. user state 3 and group state 2 give
            // 2.
            if (BOS_USERGROUP.equals(dy.getString(USERTYPE))) {
                String groupId = dy.getString(USERS);
                Long permClassId = dy.getLong(AUTHCLASS);
                Integer permState = dy.getInt(DATA_AUTH);
                // Collects the users whose group sets contain this group id, by a scan of every
                // user's groups.
                Set<Long> tempUserId = new HashSet<Long>(16);
                // 查找hashmap中key等于某个值的所有key值
                for (Entry<String, Set<String>> entry : userGroupAll.entrySet()) {
                    if (entry.getValue().contains(groupId)) {
                        // 加入所有用户id中用户的某一个组等于当前groupid的用户
                        tempUserId.add(Long.parseLong(entry.getKey()));
                    }
                }
                if (resultDataPerm.get(permClassId) == null) {
                    // 初始化resultMap
                    Map<Long, Integer> tempMap = new HashMap<Long, Integer>(16);
                    for (Long temUid : tempUserId) {
                        tempMap.put(temUid, permState);
                    }
                    resultDataPerm.put(permClassId, tempMap);
                } else {
                    // groupUser was limited to the report users, so only those users are updated
                    // here.
                    if (groupUser.get(Long.parseLong(groupId)) != null) {
                        for (Long tempUserid : groupUser.get(Long.parseLong(groupId))) {
                            if (resultDataPerm.get(permClassId).get(tempUserid) != null
                                    && resultDataPerm.get(permClassId).get(tempUserid) > permState) {
                                resultDataPerm.get(permClassId).replace(tempUserid, permState);
                            } else if (resultDataPerm.get(permClassId).get(tempUserid) == null) {
                                // 维护权限关系，确保后面权限状态的准确性
                                resultDataPerm.get(permClassId).put(tempUserid, permState);
                            }
                        }
                    }
                }
            }
        }

        return resultDataPerm;
    }

    /**
     * 批量查询
     *
     * @param userIds
     * @return
     */
    private Map<String, Set<String>> getUserGroup(Set<Long> userIds) {
        // Maps each requested user id, as text, to the ids, as text, of the groups containing it.
        // Users in no group get an empty set, so callers can look up any requested id.
        Map<String, Set<String>> userGroupAll = new HashMap<String, Set<String>>(16);
        QFilter qcf31 = new QFilter(USER + '.' + ID, "in", userIds);
        DynamicObjectCollection groupDy = QueryServiceHelper.query("bos_usergroupstaff",
                USER + COMMA + USERGROUP, new QFilter[]{qcf31});
        for (DynamicObject dy : groupDy) {
            // Existing sets are extended so a user in several groups collects all of them.
            Set<String> tempuserGroupId = userGroupAll.get(dy.getString(USER));
            if (tempuserGroupId == null) {
                tempuserGroupId = new HashSet<String>(groupDy.size());
            }
            tempuserGroupId.add(dy.getString(USERGROUP));
            userGroupAll.put(dy.getString(USER), tempuserGroupId);
        }

        for (Long uid : userIds) {
            if (userGroupAll.get(String.valueOf(uid)) == null) {
                userGroupAll.put(String.valueOf(uid), new HashSet<String>(0));
            }
        }
        // userid <groupid>
        return userGroupAll;
    }


    /**
     * @param groupids
     * @param userids
     * @return <groupid, set<userid>>
     */
    private Map<Long, Set<Long>> getUserByGroup(Set<Long> groupids, Set<Long> userids) {
        // Returns group id to member users, limited to rows whose group is in groupids and whose
        // user is in userids.
        String selectFields = "usergroup,user";
        QFilter qcf = new QFilter(USERGROUP, "in", groupids);
        QFilter qcf1 = new QFilter(USER, "in", userids);
        DynamicObjectCollection userGroups =
                QueryServiceHelper.query("bos_usergroupstaff", selectFields, new QFilter[]{qcf, qcf1});
        Map<Long, Set<Long>> result = new HashMap<Long, Set<Long>>(16);
        for (DynamicObject dy : userGroups) {
            Long groupid = dy.getLong(USERGROUP);
            Long userid = dy.getLong(USER);
            if (result.get(groupid) == null) {
                Set<Long> tempUseridSet = new HashSet<Long>(16);
                tempUseridSet.add(userid);
                result.put(groupid, tempUseridSet);
            } else {
                result.get(groupid).add(userid);
            }
        }
        return result;
    }

    /**
     * Flattens the text group ids of all users into one set of numbers; a group shared by several
     * users appears once.
     */
    private Set<Long> getAllGroup(Map<String, Set<String>> userGroupAll) {
        Set<Long> result = new HashSet<Long>(16);
        for (Entry<String, Set<String>> entry : userGroupAll.entrySet()) {
            Set<Long> tempSet = new HashSet<Long>(16);
            for (String gId : entry.getValue()) {
                tempSet.add(Long.parseLong(gId));
            }
            result.addAll(tempSet);
        }
        return result;
    }

    /**
     * @param resultDataPerm
     * @param userIds        某些在userIds中的用户没有permclass的权限，故不在resultDataPerm的key中
     * @return <permclassid,set<userid>>
     */
    private Map<Long, Set<Long>> getPermDefault(Map<Long, Map<Long, Integer>> resultDataPerm,
            Set<Long> userIds) {
        // Returns null if either argument is null. Otherwise, for each class, it returns the users
        // in userIds with no state for it, e.g. users {1,2} and class 8 holding only user 1 give 8
        // mapped to {2}.
        if (resultDataPerm == null || userIds == null) {
            return null;
        }
        Map<Long, Set<Long>> permDefault = new HashMap<Long, Set<Long>>(resultDataPerm.size());
        for (Entry<Long, Map<Long, Integer>> permid : resultDataPerm.entrySet()) {
            Set<Long> tempSet = new HashSet<Long>(userIds.size());
            for (Long uid : userIds) {
                if (permid.getValue().get(uid) == null) {
                    tempSet.add(uid);
                }
            }
            permDefault.put(permid.getKey(), tempSet);
        }
        return permDefault;
    }

    /**
     * @param dimNumber 界面上选择的成员维度编码
     * @param userId
     * @param userGroupId
     * @param modelId
     * @return Map<userid或groupid, Map<memberid,permission>>
     */
    private Map<Long, Map<Long, Integer>> getMemberPermMapByUser(String dimNumber, Set<Long> userId, Set<String> userGroupId, Long modelId) {
        // Loads the dimension's tree from the cache and builds its parent-to-children map and a
        // share-to-storage map, then delegates to getMemberPermMap. Exactly one of userId and
        // userGroupId is expected to be non-null.
        Map<Long, IDNumberTreeNode> members = new HashMap<Long, IDNumberTreeNode>(16);
        // 去表单map里取对应表单，就是用户选择的成员维度的maptree集合
        String entityName = "";
        if (formMap.get(dimNumber) != null) {
            members = MemberReader.getAllNodeFromCache(formMap.get(dimNumber),
                    MemberReader.findModelNumberById(modelId));
            entityName = formMap.get(dimNumber);
        } else {
            //自定义维度和拓展维度
            entityName = "bcm_userdefinedmembertree";
            members = MemberReader.getAllNodeFromCache("bcm_userdefinedmembertree",
                    MemberReader.findModelNumberById(modelId));
        }

        // 全部成员成员id所组成的set，分辨父节点的情况
        // <memnid,pnid>
        Map<Long, Long> membersIds = new HashMap<Long, Long>(members.size());
        // Maps each shared member id to the storage member with the same number, so grants on
        // shared copies land on the storage member.
        Map<Long, Long> shareMap = new HashMap<Long, Long>(16);
        // 基础数据id，share数据编码
        Map<String, Long> baseMap = new HashMap<String, Long>(16);
        for (Entry<Long, IDNumberTreeNode> member : members.entrySet()) {
            Long memid = member.getValue().getId();
            String memnumber = member.getValue().getNumber();
            // For the year and period trees the members in noUseDimMember are skipped, so they
            // neither get a parent entry nor a base entry.
            if ("bcm_fymembertree".equals(entityName)
                    || "bcm_periodmembertree".equals(entityName)) { // 年和期间的浅耦合
                if (noUseDimMember.contains(memnumber)) {
                    continue;
                }
            }
            if (member.getValue().getParent() != null) {
                membersIds.put(memid, member.getValue().getParent().getId());
            } else {
                membersIds.put(memid, 0L);
            }
            // 按编码记录存储类型的成员
            if (baseMap.get(member.getValue().getNumber()) == null) {
                // The first storage member seen for a number becomes its base; HashMap iteration
                // order decides which one when several share a number.
                if (StorageTypeEnum.STORAGE == member.getValue().getStorageType()) {
                    baseMap.put(member.getValue().getNumber(), memid);
                }
            }
        }
        // Second pass, e.g. shared member 40 numbered X points to storage member 12 numbered X;
        // shared members without a storage counterpart are not mapped.
        for (Entry<Long, IDNumberTreeNode> member : members.entrySet()) {
            String memberNum = member.getValue().getNumber();
            if (StorageTypeEnum.SHARE == member.getValue().getStorageType()) {
                if (baseMap.get(memberNum) != null) {
                    shareMap.put(member.getValue().getId(), baseMap.get(memberNum));
                }
            }
        }
        // relationMap <pnid,set<memid>>
        Map<Long, Set<Long>> relationMap = buildRelationMap(membersIds);
        // userIdSet , groupIdSet其中一个为空
        Map<Long, Map<Long, Integer>> permMap =
                getMemberPermMap(entityName, userId, userGroupId, modelId, relationMap, shareMap);
        return permMap;
    }

    /**
     * @param relationMap
     * @param range       权限的范围参数
     * @param memberId    权限操作的成员
     * @return Set<Long>[Keys]所有在权限范围内的memberid
     */
    private Set<Long> getIdByRange(Map<Long, Set<Long>> relationMap, int range, Long memberId) {
        // Expands a permission's range code into member ids using relationMap: 10 the member, 20
        // its direct children, 30 both, 40 all descendants, 50 descendants and the member, 60
        // siblings without the member, 70 siblings with it, 90 descendants that have no children,
        // 110 descendants that have children; any other code gives an empty set.
        Set<Long> ids = new HashSet<Long>(16);
        switch (range) {
            case 10:
                ids.add(memberId);
                break;
            case 20:
                if (relationMap.get(memberId) != null) {
                    ids.addAll(relationMap.get(memberId));
                }
                break;
            case 30:
                if (relationMap.get(memberId) != null) {
                    ids.addAll(relationMap.get(memberId));
                }
                ids.add(memberId);
                break;
            case 40:
                ids.addAll(findChildNode(relationMap, memberId));
                break;
            case 50:
                ids.addAll(findChildNode(relationMap, memberId));
                ids.add(memberId);
                break;
            case 60:
                ids.addAll(findBrotherNode(relationMap, memberId));
                if (ids != null) {
                    ids.remove(memberId);
                }
                break;
            case 70:
                ids.addAll(findBrotherNode(relationMap, memberId));
                break;
            // Example tree where 1 has children 2 and 3 and 2 has child 4: code 40 on 1 gives
            // {2,3,4}, 90 gives {3,4} and 110 gives {2}.
            case 90:
                ids.addAll(findChildNode(relationMap, memberId));
                Iterator it = ids.iterator();
                while (it.hasNext()) {
                    if (relationMap.get(it.next()) != null) {
                        it.remove();
                    }
                }
                break;
            case 110:
                ids.addAll(findChildNode(relationMap, memberId));
                Iterator iterator = ids.iterator();
                while (iterator.hasNext()) {
                    if (relationMap.get(iterator.next()) == null) {
                        iterator.remove();
                    }
                }
                break;
            default:
                break;
        }
        return ids;
    }

    /**
     * Walks the tree one level at a time from memberId's children, adding each level to result
     * until a level has no children; the member itself is not included.
     */
    private Set<Long> findChildNode(Map<Long, Set<Long>> relationMap, Long memberId) {
        Set<Long> result = new HashSet<Long>(16);
        Set<Long> children = new HashSet<Long>(16);
        if (relationMap.get(memberId) != null) {
            children.addAll(relationMap.get(memberId));
        }
        Set<Long> grandChildren = new HashSet<Long>(16);
        if (children != null) {
            result.addAll(children);
        }
        while (children != null && children.size() != 0) {
            for (Long memid : children) {
                if (relationMap.get(memid) != null) {
                    grandChildren.addAll(relationMap.get(memid));
                }
            }
            if (grandChildren != null) {
                result.addAll(grandChildren);
            }
            // children and grandChildren are reused: children takes over the next level, then
            // grandChildren is cleared for the following pass.
            children.clear();
            if (grandChildren != null) {
                children.addAll(grandChildren);
            }
            grandChildren.clear();
        }
        return result;
    }

    /**
     * 找与该成员同一父节点的所有成员（含自身）
     *
     * @param relationMap
     * @param memberId
     * @return
     */
    private Set<Long> findBrotherNode(Map<Long, Set<Long>> relationMap, Long memberId) {
        // In a map built by buildRelationMap each child id sits under one parent key, so the first
        // set containing memberId is its sibling set, itself included. A member absent from every
        // set gives an empty set.
        Set<Long> ids = new HashSet<Long>(16);
        // 遍历relationmap找到孩子节点包含当前节点的父节点
        for (Entry<Long, Set<Long>> entry : relationMap.entrySet()) {
            if (entry.getValue().contains(memberId)) {
                ids.addAll(entry.getValue());
                break;
            }
        }
        return ids;
    }

    /**
     * @param userId，userGroupId 传进来其中一个另一个传null，不能都是null
     */
    private Map<Long, Map<Long, Integer>> getMemberPermMap(String entityName, Set<Long> userId,
            Set<String> groupIds, Long modelId, Map<Long, Set<Long>> relationMap,
            Map<Long, Long> shareMap) {
        // Reads member permissions and returns grantee id to member id to permission. In group
        // mode the grantees are the groups returned by PermClassEntityHelper.getRelGroupIds. In
        // user mode each user's own id and its groups are queried, group grants are folded into
        // each member user, and group keys are removed so only user keys remain.
        Map<Long, Map<Long, Integer>> result = new HashMap<Long, Map<Long, Integer>>(16);
        String permSelect =
                "member,member.id,member.number,users,range,permission,iscustomprop,usertype";
        QFBuilder permQfBuilder = new QFBuilder();
        if (userId == null && groupIds != null) {
            Set<String> allGroupIds = PermClassEntityHelper.getRelGroupIds(groupIds);
            Set<Long> tempGroupIds = new HashSet<>(allGroupIds.size());
            for (String key : allGroupIds) {
                tempGroupIds.add(Long.parseLong(key));
            }
            permQfBuilder.add(new QFilter(USERS, "in", tempGroupIds));
        } else if (userId != null && groupIds == null) {
            // 某些userid<groupid>
            Map<String, Set<String>> userGroupIds = getUserGroup(userId);
            // Adding each user's own id to its group set lets getAllGroup produce one set holding
            // users and groups for the grantee filter.
            for (Entry<String, Set<String>> uid : userGroupIds.entrySet()) {
                uid.getValue().add(uid.getKey());
            }
            // 用户及其所在的组
            Set<Long> allGroupid = getAllGroup(userGroupIds);
            permQfBuilder.add(new QFilter(USERS, "in", allGroupid));
        }
        permQfBuilder.add(new QFilter(MODEL, "=", LongUtil.toLong(modelId)));
        permQfBuilder.add(new QFilter(MEMBERTYPE, "=", entityName));

        DynamicObjectCollection perms =
                QueryServiceHelper.query("bcm_memberperm", permSelect, permQfBuilder.toArray());
        // 拿到用户所有的组
        Set<Long> allGroupids = new HashSet<Long>(16);
        Set<Long> resultHaveGroup = new HashSet<Long>(16);
        // First pass: each row's expanded members are merged into the map of the row's grantee,
        // whether user or group.
        for (DynamicObject perm : perms) {
            Map<Long, Integer> temPermMap = result.get(perm.getLong(USERS));
            if (temPermMap == null) {
                temPermMap = new HashMap<Long, Integer>(16);
            }
            Long memberId = perm.getLong(MEMBER);
            int range = perm.getInt(RANGE);
            int permission = perm.getInt(PERMISSION);
            boolean isCus = perm.getBoolean(ISCUSTOMPROP);
            String userType = perm.getString(USERTYPE);
            if (BOS_USERGROUP.equals(userType)) {
                allGroupids.add(perm.getLong(USERS));
            }
            // 自定义不处理
            if (!isCus) {
                // Custom-property permissions are not expanded, but the grantee still receives its
                // map below, possibly empty.
                Set<Long> relativeIds = getIdByRange(relationMap, range, memberId);
                for (Long id : relativeIds) {
                    Long baseId = 0L;
                    // Shared members are recorded under their storage member, so grants on either
                    // copy merge into one entry.
                    if (shareMap.get(id) != null) {
                        baseId = shareMap.get(id);
                    } else {
                        baseId = id;
                    }
                    if (temPermMap.get(baseId) != null) {
                        // The larger permission value is kept, e.g. 1 then 3 for the same member
                        // leaves 3.
                        if (permission >= temPermMap.get(baseId)) { // 替换为某一时刻permid最大的权限记录，减少数据量
                            temPermMap.replace(baseId, permission);
                        }
                    } else {
                        temPermMap.put(baseId, permission);
                    }
                }
            }
            // In user mode every grantee is stored; in group mode only rows granted to groups are
            // stored.
            if ((userId != null && groupIds == null)
                    || userId == null && groupIds != null && BOS_USERGROUP.equals(userType)) {
                result.put(perm.getLong(USERS), temPermMap);
                if (BOS_USERGROUP.equals(userType)) {
                    resultHaveGroup.add(perm.getLong(USERS));
                }

            }
        }
        Map<Long, Set<Long>> groupUser = new HashMap<Long, Set<Long>>(16);

        // groupUser stays empty in group mode, so the second pass only changes the result in user
        // mode.
        if (userId != null && groupIds == null) {
            groupUser = getUserByGroup(allGroupids, userId);
        }
        for (DynamicObject perm : perms) {
            Long memberId = perm.getLong(MEMBER);
            int range = perm.getInt(RANGE);
            int permission = perm.getInt(PERMISSION);
            boolean isCus = perm.getBoolean(ISCUSTOMPROP);
            String userType = perm.getString(USERTYPE);
            Long groupid = perm.getLong(USERS);
            if (BOS_USERGROUP.equals(userType)) {
                if (groupUser.get(groupid) != null && !isCus) {
                    // Each member user of the group gets the expanded members at the group's
                    // permission unless a larger value is already there. Shared ids are not mapped
                    // to their base in this pass.
                    for (Long userid : groupUser.get(groupid)) {
                        Set<Long> relativeIds = getIdByRange(relationMap, range, memberId);
                        if (relativeIds != null) {
                            if (result.get(userid) == null) {
                                Map<Long, Integer> tempMap =
                                        new HashMap<Long, Integer>(relativeIds.size());
                                for (Long id : relativeIds) {
                                    tempMap.put(id, permission);
                                }
                                result.put(userid, tempMap);
                            } else {
                                Map<Long, Integer> tempMap = result.get(userid);
                                for (Long id : relativeIds) {
                                    if (tempMap.get(id) == null) {
                                        tempMap.put(id, permission);
                                    } else if (tempMap.get(id) < permission) {
                                        tempMap.replace(id, permission);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Group keys are dropped after their grants have been copied to the users.
        if (userId != null && groupIds == null) {
            for (Long groupid : resultHaveGroup) {
                if (result.get(groupid) != null) {
                    result.remove(groupid);
                }
            }
        }
        return result;
    }


    /**
     * Inverts a child-to-parent map into parent-to-children, e.g. {2:1, 3:1, 1:0} becomes
     * {1:[2,3], 0:[1]}; top-level members end up under key 0.
     */
    private Map<Long, Set<Long>> buildRelationMap(Map<Long, Long> doc) {
        Map<Long, Set<Long>> relationMap = new HashMap<>(16);
        for (Entry<Long, Long> identry : doc.entrySet()) {
            long parentId = identry.getValue();
            if (relationMap.get(parentId) != null) {
                relationMap.get(parentId).add(identry.getKey());
            } else {
                Set<Long> children = new HashSet<>();
                // 父ID做key，孩子做值
                children.add(identry.getKey());
                relationMap.put(parentId, children);
            }
        }
        return relationMap;
    }
}
