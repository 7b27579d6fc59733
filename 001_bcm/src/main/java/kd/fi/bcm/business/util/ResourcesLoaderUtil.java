package kd.fi.bcm.business.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.io.IOUtils;

import com.alibaba.fastjson.JSON;

import kd.fi.bcm.business.model.formula.Formula;

/**
 * Reads the JSON resource files of the application (function definitions and lists) from the class path.
 */
public class ResourcesLoaderUtil {

    private static String read(String path) {
        try (InputStream in = ResourcesLoaderUtil.class.getClassLoader().getResourceAsStream(path)) {
            return in == null ? null : IOUtils.toString(in, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException("can not read resource " + path, e);
        }
    }

    /** The list of objects in the resource file; empty when the file is not there. */
    @SuppressWarnings("rawtypes")
    public static List<Map> getMapListFromResources(String path) {
        String json = read(path);
        return json == null ? new ArrayList<>() : JSON.parseArray(json, Map.class);
    }

    /** The function defined in the resource file, null when the file is not there. */
    public static Formula getFormulaFromResources(String path) {
        String json = read(path);
        return json == null ? null : JSON.parseObject(json, Formula.class);
    }

    public static Formula getFormulaByNumber(String number) {
        return getFormulaFromResources("bcmformula/" + number.toLowerCase(Locale.ENGLISH) + ".json");
    }
}
