package kd.macc.aca.common.constants;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Shared constants of WIP adjustment; MAT_SUBELE_TYPES is unmodifiable, so add() or remove()
 * throws.
 */
public class WipAdjustConstants {

    /** Sub-element types that carry sub-material rows: "001" material, "002" material expense. */
    public static final Set<String> MAT_SUBELE_TYPES =
            Collections.unmodifiableSet(new HashSet<>(Arrays.asList("001", "002")));
}
