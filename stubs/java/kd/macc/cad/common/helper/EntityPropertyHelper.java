/* Stand-in for the sibling module kd.macc.cad of Kingdee Cosmic: property names of an entity or one of its entries, from the metadata. */
package kd.macc.cad.common.helper;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;

public class EntityPropertyHelper {

    /** Header property names without "id" and entries. */
    public static Set<String> getPropertys(String entityNumber) {
        return fieldNames(EntityMetadataCache.getDataEntityType(entityNumber));
    }

    /** Property names of the entry (at any depth) without "id", "seq" and nested entries. */
    public static Set<String> getEntryPropertys(String entityNumber, String entryKey) {
        return fieldNames(findEntryType(EntityMetadataCache.getDataEntityType(entityNumber), entryKey));
    }

    /** Item type of the entry named entryKey, searched at any depth; null when none. */
    static DynamicObjectType findEntryType(DynamicObjectType type, String entryKey) {
        for (IDataEntityProperty prop : type.getProperties()) {
            if (prop instanceof EntryProp) {
                DynamicObjectType itemType = ((EntryProp) prop).getItemType();
                if (prop.getName().equals(entryKey)) {
                    return itemType;
                }
                DynamicObjectType found = findEntryType(itemType, entryKey);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static Set<String> fieldNames(DynamicObjectType type) {
        Set<String> names = new HashSet<>();
        for (IDataEntityProperty prop : type.getProperties()) {
            String name = prop.getName();
            if (!(prop instanceof EntryProp) && !"id".equals(name) && !"seq".equals(name)) {
                names.add(name);
            }
        }
        return names;
    }
}
