// Stand-in for the platform's UnAudit operation (the operation type the host gives a form operation).
package kd.bos.entity.operate;

import kd.bos.form.operate.FormOperate;

public class UnAudit extends FormOperate {
}
