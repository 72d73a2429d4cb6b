/*
 * Stand-in for the platform's argument of the hook before the transaction; a plug-in may cancel.
 */
package kd.bos.entity.plugin.args;

public class BeforeOperationArgs {

    private boolean cancel;

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
