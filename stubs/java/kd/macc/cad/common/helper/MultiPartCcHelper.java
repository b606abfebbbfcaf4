/* Stand-in for the sibling module kd.macc.cad of Kingdee Cosmic: records cost objects used by another cost center (cad_multipartcc). */
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class MultiPartCcHelper {

    /** Each element is "costObjectId@costCenterId"; stores the pairs not stored yet. */
    public static void resolveMultipartCc(Set<String> costObjCc) {
        List<DynamicObject> news = new ArrayList<>();
        for (String pair : costObjCc) {
            String[] ids = pair.split("@");
            Long costObjectId = Long.valueOf(ids[0]);
            Long costCenterId = Long.valueOf(ids[1]);
            QFilter filter = new QFilter("costobject", "=", costObjectId).and("costcenter", "=", costCenterId);
            if (QueryServiceHelper.exists("cad_multipartcc", filter.toArray())) {
                continue;
            }
            DynamicObject row = new DynamicObject(EntityMetadataCache.getDataEntityType("cad_multipartcc"));
            row.set("costobject", costObjectId);
            row.set("costcenter", costCenterId);
            news.add(row);
        }
        if (!news.isEmpty()) {
            SaveServiceHelper.save(news.toArray(new DynamicObject[0]));
        }
    }
}
