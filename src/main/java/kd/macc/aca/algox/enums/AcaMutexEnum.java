package kd.macc.aca.algox.enums;

/**
 * Kinds of exclusive work locked per cost account.
 */
public enum AcaMutexEnum {
    /** Auxiliary-expense (material) allocation. */
    MATALLOC_ALLOCATE
}
