// Stand-in for the platform's language enum; the current language is the request context's.
package kd.bos.lang;

import java.util.Locale;

import kd.bos.context.RequestContext;

public enum Lang {
    zh_CN, zh_TW, en_US;

    public static Lang get() {
        return RequestContext.get().getLang();
    }

    public Locale getLocale() {
        return Locale.forLanguageTag(name().replace('_', '-'));
    }

    public String getLangTag() {
        return name();
    }
}
