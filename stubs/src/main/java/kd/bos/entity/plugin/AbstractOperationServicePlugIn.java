// Stand-in of the host platform: the base of an operation's service plug-in, named for the operation in the entity's metadata ("operations").
package kd.bos.entity.plugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

public abstract class AbstractOperationServicePlugIn {
    private OperateOption option;

    public OperateOption getOption() {
        return option;
    }

    public void setOption(OperateOption option) {
        this.option = option;
    }

    /** The operation's work on the bills, in its transaction. */
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    }
}
