// Stand-in for the platform's FormView: an open dynamic form in the host.
package kd.bos.mvc.form;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.host.FormSpec;
import kd.bos.mvc.base.BaseView;

public class FormView extends BaseView {
    public FormView(FormSpec spec, FormShowParameter parameter, String pageId, IFormView parentView) {
        super(spec, parameter, pageId, parentView);
    }
}
