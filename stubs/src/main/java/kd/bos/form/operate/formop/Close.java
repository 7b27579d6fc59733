// Stand-in for the platform's Close operation: closes the form.
package kd.bos.form.operate.formop;

import kd.bos.form.operate.FormOperate;

public class Close extends FormOperate {
}
