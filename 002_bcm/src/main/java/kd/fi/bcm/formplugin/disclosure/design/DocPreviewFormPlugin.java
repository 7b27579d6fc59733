/*
 * Shows a document in a WebOffice control from a URL passed as a form parameter.
 */
package kd.fi.bcm.formplugin.disclosure.design;

import java.util.EventObject;

import kd.bos.form.control.WebOffice;
import kd.bos.url.UrlService;
import kd.bos.util.StringUtils;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

/**
 * @Description 文件预览
 */
public class DocPreviewFormPlugin extends AbstractBaseFormPlugin {
    /**
     * The url parameter is expanded to a full attachment URL and opened with menu bar and toolbars
     * shown and title bar hidden. Nothing opens when it is empty.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String url = (String) this.getView().getFormShowParameter().getCustomParam("url");
        WebOffice webOffice = this.getControl("webofficeap");
        webOffice.setMenubar(true);
        webOffice.setTitlebar(false);
        webOffice.setToolbars(true);
        if (StringUtils.isNotEmpty(url))
            webOffice.open(UrlService.getAttachmentFullUrl(url));
    }
}
