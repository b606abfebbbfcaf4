/* Stand-in for the Kingdee Cosmic platform (kd.bos): the level of an operation message. */
package kd.bos.entity.validate;

public enum ErrorLevel {
    /**
     * The platform also has Warning and FatalError; this stub has only Error.
     */
    Error
}
