// Stand-in for the platform's New operation: starts new data in the form.
package kd.bos.form.operate;

public class New extends FormOperate {
}
