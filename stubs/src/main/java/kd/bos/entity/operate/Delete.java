// Stand-in for the platform's Delete operation: removes the selected data (the operation type the host gives a form operation).
package kd.bos.entity.operate;

import kd.bos.form.operate.FormOperate;

public class Delete extends FormOperate {
}
