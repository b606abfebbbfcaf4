/* Stand-in for the Kingdee Cosmic platform (kd.bos): collection helpers of the ORM. */
package kd.bos.orm.util;

import java.util.Collection;

public class CollectionUtils {

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }
}
