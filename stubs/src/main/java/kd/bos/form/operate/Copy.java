// Stand-in for the platform's Copy operation: starts new data copied from the current data.
package kd.bos.form.operate;

public class Copy extends FormOperate {
}
