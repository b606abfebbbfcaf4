/* Stand-in for the Kingdee Cosmic platform (kd.bos): the options of an operation call (none are read here). */
package kd.bos.dataentity;

public class OperateOption {

    public static OperateOption create() {
        return new OperateOption();
    }
}
