/*
 * Plugs aca_subelementandmat into the effective-date control of CommonEfOpPlugin by answering its
 * hooks. It supplies the entity id, the org field, the entry and sub-entry keys, and the field
 * used as bill number. All four field-set hooks return a new empty set on each call.
 */
package kd.macc.aca.opplugin.effect;

import java.util.HashSet;
import java.util.Set;

/**
 * Effective-date control of the sub-element and material mapping (aca_subelementandmat):
 * empty diff lists compare all fields of the metadata.
 */
public class SubElementAndMatEfOpPlugin extends CommonEfOpPlugin {

    @Override
    protected Set<String> getHeaderDiffList() {
        return new HashSet<>();
    }

    @Override
    protected Set<String> getEntryDiffList() {
        return new HashSet<>();
    }

    @Override
    protected String getEntryEntityKey() {
        return "entryentity";
    }

    @Override
    protected String getSubEntryEntityKey() {
        return "subentryentity";
    }

    @Override
    protected String getBillNoKey() {
        // This entity has no billno; its number field serves as the bill number.
        return "number";
    }

    @Override
    protected String getOrgKey() {
        return "org";
    }

    @Override
    protected Set<String> getSubEntryDiffList() {
        return new HashSet<>();
    }

    @Override
    protected String getBillEntityId() {
        return "aca_subelementandmat";
    }

    @Override
    protected Set<String> getAddFieldKeys() {
        return new HashSet<>();
    }
}
