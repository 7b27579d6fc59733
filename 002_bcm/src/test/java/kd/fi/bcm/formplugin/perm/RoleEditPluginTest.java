/*
 * Registers a role form that runs RoleEditPlugin, with a save operation plugin that rewrites the
 * role's permission details. It then enables and saves a role and checks the application logs and
 * the bcm_functionpermlog rows. The role starts with View on a reports form, and the save plugin
 * swaps that for Edit inside the transaction. The save must therefore log one granted item and one
 * revoked item. The static ids are filled by the test before save runs, because the operation
 * plugin reads them.
 */
package kd.fi.bcm.formplugin.perm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.host.AppLogs;
import kd.bos.host.FormSpec;
import kd.bos.host.Host;
import kd.bos.log.api.AppLogInfo;
import kd.bos.mvc.base.BaseView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.formplugin.Fixtures;

class RoleEditPluginTest {
    /**
     * These ids are shared with PlatformRoleSave, which is registered by class name and so
     * receives no constructor arguments.
     */
    static String detailId;
    static String viewItem;
    static String edit;

    /** The platform's own role save: the role now holds Edit on reports instead of View. */
    public static class PlatformRoleSave extends AbstractOperationServicePlugIn {
        @Override
        public void beginOperationTransaction(BeginOperationTransactionArgs e) {
            // Deleting the detail by fid first removes View, so only Edit remains after the
            // insert.
            DB.execute(DBRoute.permission, "delete from t_perm_rolepermdetial where fid = ?", new Object[] {detailId});
            DB.execute(DBRoute.permission, "insert into t_perm_rolepermdetial (fid, fpermitemid, fentitytypeid) values (?, ?, ?)",
                    new Object[] {detailId, edit, "test_role_reports"});
        }
    }

    /**
     * Returns the log entries added since index before, each as business object id and
     * description. before must not exceed the current log count.
     */
    private static List<String> logsSince(int before) {
        List<AppLogInfo> logs = AppLogs.INSTANCE.getLogs();
        return logs.subList(before, logs.size()).stream().map(l -> l.getBizObjID() + " " + l.getOpDescription()).collect(Collectors.toList());
    }

    @Test
    void enablingAndSavingARoleAreLoggedAndTheSaveLogsEachPermissionItGainedOrLost() {
        Fixtures.save("bos_devportal_bizapp", "number", "cm");
        String n = "REP" + System.nanoTime();
        // The form is a base form on entity perm_role with save and enable operations. Only save
        // carries the extra plugin.
        Host.register(new FormSpec("test_perm_role").setKind("base").setEntityId("perm_role").addPlugin(RoleEditPlugin.class.getName())
                .addField("number", "text").addField("name", "text").addOperation("save", "save").addOperation("enable", "enable")
                .addOperationPlugin("save", PlatformRoleSave.class.getName()));
        // The caption "Reports" is what the change log shows as the entity name.
        Host.register(new FormSpec("test_role_reports").setCaption("Reports"));
        viewItem = Fixtures.save("perm_permitem", "number", n + "_view", "name", "View").getString("id");
        edit = Fixtures.save("perm_permitem", "number", n + "_edit", "name", "Edit").getString("id");
        // The role id is the text n, so each run uses a fresh id.
        String roleId = n;
        Fixtures.save("perm_role", "id", roleId, "number", "R01", "name", "Admin");
        detailId = Fixtures.save("perm_roleperm", "roleid", roleId).getString("id");
        // Seeds the role with View on test_role_reports, written straight into the permission
        // table.
        DB.execute(DBRoute.permission, "insert into t_perm_rolepermdetial (fid, fpermitemid, fentitytypeid) values (?, ?, ?)",
                new Object[] {detailId, viewItem, "test_role_reports"});
        BaseShowParameter p = new BaseShowParameter();
        p.setFormId("test_perm_role");
        p.setPkId(roleId);
        p.setAppId("cm");
        BaseView role = Host.open(p, null);

        // Recording the log count before each operation lets logsSince return only that
        // operation's entries.
        int before = AppLogs.INSTANCE.getLogs().size();
        assertTrue(Host.invokeOperation(role, "enable").isSuccess());
        assertEquals(Arrays.asList("bcm_perm_role R01 Admin,启用成功。"), logsSince(before));
        // Enabling writes its own log line but no permission change rows for this role.
        assertEquals(0, QueryServiceHelper.query("bcm_functionpermlog", "id", new QFilter("usernumber", "=", "R01").and("permitemname", "in",
                new String[] {"View", "Edit"}).toArray()).size());

        before = AppLogs.INSTANCE.getLogs().size();
        assertTrue(Host.invokeOperation(role, "save").isSuccess());
        assertEquals(Arrays.asList("bcm_perm_role R01 Admin,保存成功。"), logsSince(before));
        // The change rows are sorted, so the granted and revoked entries compare in a fixed order.
        List<String> changes = QueryServiceHelper.query("bcm_functionpermlog", "usernumber, username, entityname, permitemname, operation, appnumber",
                new QFilter("permitemname", "in", new String[] {"View", "Edit"}).and("usernumber", "=", "R01").toArray()).stream()
                .map(l -> l.getString("entityname") + " " + l.getString("permitemname") + " " + l.getString("operation") + " " + l.getString("appnumber"))
                .sorted().collect(Collectors.toList());
        // Edit is logged as granted and View as revoked, both under the app number cm.
        assertEquals(Arrays.asList("Reports Edit 角色授权 cm", "Reports View 取消角色授权 cm"), changes);
    }
}
