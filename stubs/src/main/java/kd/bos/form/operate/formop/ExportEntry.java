// Stand-in for the platform's ExportEntry operation: exports an entry's rows.
package kd.bos.form.operate.formop;

import kd.bos.form.operate.FormOperate;

public class ExportEntry extends FormOperate {
}
