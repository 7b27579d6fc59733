// Stand-in for the platform's Donothing operation: an operation key with no data action of its own (the operation type the host gives a form operation).
package kd.bos.entity.operate;

import kd.bos.form.operate.FormOperate;

public class Donothing extends FormOperate {
}
