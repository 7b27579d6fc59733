// Stand-in for the platform's CopyEntryRow operation: copies the selected entry rows.
package kd.bos.form.operate.formop;

import kd.bos.form.operate.FormOperate;

public class CopyEntryRow extends FormOperate {
}
