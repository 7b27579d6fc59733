// Stand-in for the platform's DebugMetadataService, deployed in every application: the manifest of a jar on the class path.
package kd.bos.service;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.StringJoiner;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

public class DebugMetadataServiceImpl {
    /** The main attributes of the manifest of the jar of that name (name.jar or name-version.jar) on the class path, "key: value" joined by blanks; null where there is none. */
    public String getJarInfo(String jarName) {
        for (String entry : System.getProperty("java.class.path", "").split(File.pathSeparator)) {
            String file = new File(entry).getName();
            if (!file.equals(jarName + ".jar") && !file.matches(java.util.regex.Pattern.quote(jarName) + "-\\d.*\\.jar")) {
                continue;
            }
            try (JarFile jar = new JarFile(entry)) {
                Manifest manifest = jar.getManifest();
                if (manifest == null) {
                    return null;
                }
                StringJoiner info = new StringJoiner(" ");
                for (Map.Entry<Object, Object> a : manifest.getMainAttributes().entrySet()) {
                    info.add(a.getKey() + ": " + a.getValue());
                }
                return info.toString();
            } catch (IOException e) {
                return null;
            }
        }
        return null;
    }
}
