// Stand-in for the platform's Save operation: stores the form's data (the operation type the host gives a form operation).
package kd.bos.entity.operate;

import kd.bos.form.operate.FormOperate;

public class Save extends FormOperate {
}
