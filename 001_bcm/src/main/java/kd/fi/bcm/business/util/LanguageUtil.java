/*
 * Builds a LocaleString with a text for every Lang: getTranslate looks up the resource in each
 * language and falls back to the given text, and getName copies those translations in and then
 * sets the current language to the given name.
 */
package kd.fi.bcm.business.util;

import java.util.EnumMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.lang.Lang;

/**
 * Multilingual texts: a resource text in every language.
 */
public class LanguageUtil {

    /** The resource text in each language. */
    public static Map<Lang, String> getTranslate(String text, String resKey, String project) {
        Map<Lang, String> trans = new EnumMap<>(Lang.class);
        // With no resource key nothing is loaded, so every language gets the text itself.
        LocaleString loaded = resKey == null || resKey.isEmpty() ? null : ResManager.getLocaleString(text, resKey, project);
        for (Lang lang : Lang.values()) {
            String value = loaded == null ? null : loaded.getItem(lang.name());
            trans.put(lang, value == null ? text : value);
        }
        return trans;
    }

    public static LocaleString getValue(String text, String resKey, String project) {
        return getName(text, getTranslate(text, resKey, project));
    }

    /** The name in the current language, the translations in the others. */
    public static LocaleString getName(String name, Map<Lang, String> trans) {
        LocaleString value = new LocaleString();
        for (Map.Entry<Lang, String> e : trans.entrySet()) {
            value.setItem(e.getKey().name(), e.getValue());
        }
        // Runs after the loop, so the given name replaces the current language's translation.
        value.setItem(Lang.get().name(), name);
        return value;
    }
}
