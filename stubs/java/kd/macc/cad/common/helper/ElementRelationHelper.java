/* Stand-in for the sibling module kd.macc.cad of Kingdee Cosmic: the cost element a sub-element belongs to (cad_elementdetail). */
package kd.macc.cad.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class ElementRelationHelper {

    /** Element id mapped to the sub-element, null when unmapped. */
    public static Long getElement(long subElementId) {
        DynamicObject row = QueryServiceHelper.queryOne("cad_elementdetail", "element",
            new QFilter("subelement", "=", subElementId).toArray());
        if (row == null || row.getLong("element") == 0L) {
            return null;
        }
        return row.getLong("element");
    }

    /** The full cad_element object of the sub-element, null when none. */
    public static DynamicObject getElement(DynamicObject subElement) {
        if (subElement == null) {
            return null;
        }
        Long elementId = getElement(subElement.getLong("id"));
        return elementId == null ? null : BusinessDataServiceHelper.loadSingle(elementId, "cad_element");
    }
}
