/* Stand-in for the Kingdee Cosmic platform (kd.bos): deletes stored rows by id without running any plug-in. */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.DataStore;

public class DeleteServiceHelper {

    public static int delete(IDataEntityType type, Object[] pks) {
        for (Object pk : pks) {
            DataStore.delete(type.getName(), pk);
        }
        return pks.length;
    }
}
