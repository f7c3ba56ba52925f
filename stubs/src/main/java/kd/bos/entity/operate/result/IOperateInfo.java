// Stand-in of the host platform: one message (error or validation) of an operation.
package kd.bos.entity.operate.result;

public interface IOperateInfo {

    String getMessage();
}
