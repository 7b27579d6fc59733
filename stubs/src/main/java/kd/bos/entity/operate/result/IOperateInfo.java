// Stand-in for the platform's operation message: the message of one data entity of an operation.
package kd.bos.entity.operate.result;

public interface IOperateInfo {
    Object getPkValue();

    String getTitle();

    String getMessage();

    String getErrorCode();

    String getErrorLevel();
}
