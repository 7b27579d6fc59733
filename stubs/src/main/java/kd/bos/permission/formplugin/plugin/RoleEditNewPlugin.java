// Stand-in for the platform's role edit plug-in: a form plug-in with the permission-cache hook the application overrides.
package kd.bos.permission.formplugin.plugin;

import kd.bos.form.plugin.AbstractFormPlugin;

public class RoleEditNewPlugin extends AbstractFormPlugin {
    protected void initializeDataPermCache() {
    }
}
