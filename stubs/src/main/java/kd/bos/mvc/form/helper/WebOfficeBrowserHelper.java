// Stand-in for the platform's WebOfficeBrowserHelper: the URL that opens a document page (form id and params in the query).
package kd.bos.mvc.form.helper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

public final class WebOfficeBrowserHelper {
    private WebOfficeBrowserHelper() {
    }

    public static String buildUrl(WebOfficeBrowserParam param) {
        StringBuilder sb = new StringBuilder("form/").append(param.getFormId()).append('?');
        try {
            for (Map.Entry<String, Object> e : param.getParams().entrySet()) {
                sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(String.valueOf(e.getValue()), "UTF-8")).append('&');
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        if (param.isHideAddressBar()) {
            sb.append("hideAddressBar=true");
        }
        return sb.toString();
    }
}
