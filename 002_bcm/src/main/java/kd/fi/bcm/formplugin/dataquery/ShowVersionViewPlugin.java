/*
 * On the "query" toolbar item, it calls getJarInfo of DebugMetadataService through BOS dispatch
 * for the app and jar named in the form, which default to "cm" and "fi-bcm-formplugin". It puts
 * each known manifest key on its own line and shows the text in the version field, or "no message"
 * when nothing is returned.
 */
package kd.fi.bcm.formplugin.dataquery;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;

import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.web.DispatchServiceHelper;
import kd.fi.bcm.fel.common.StringUtils;

public class ShowVersionViewPlugin extends AbstractFormPlugin {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners("toolbarap");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        if ("query".equals(evt.getItemKey())) {
            String appId = this.getOrDefault("appid", "cm");
            String jarname = this.getOrDefault("jarname", "fi-bcm-formplugin");
            String jarInfo = (String) DispatchServiceHelper.invokeBOSServiceByAppId(appId, "DebugMetadataService", "getJarInfo",
                    new Object[]{jarname});
            if (!StringUtils.isEmpty(jarInfo)) {
                // A line break is inserted before every occurrence of each key. For example "A
                // BuildNum: 12" becomes "A \nBuildNum: 12".
                List<String> commitId = Arrays.asList("Manifest-Version:", "BuildNum:", "ProjectName:",
                        "CloudName:", "UserName:", "BuildTool:", "CommitId:",
                        "Branch:", "Release:", "BuildImage:", "AppName:", "jarId:", "Builddate:", "BuildJDK:");
                for (String s : commitId) {
                    jarInfo = formatVersion(jarInfo, s);
                }
            }
            this.getView().getModel().setValue("version", StringUtils.isEmpty(jarInfo) ? "no message" : jarInfo);
        }
    }
    private String formatVersion(String jarInfo,String field) {
        return jarInfo.replace(field, "\n" + field);
    }

    public String getOrDefault(String name, String defaultValue) {
        // The default is used when the field value is null or empty.
        Object o = this.getView().getModel().getValue(name);
        return Objects.nonNull(o) && !StringUtils.isEmpty(o.toString()) ? o.toString() : defaultValue;
    }

}
