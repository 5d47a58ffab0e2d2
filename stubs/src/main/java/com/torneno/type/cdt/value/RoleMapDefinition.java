// Stand-in for the platform's role map definition record: the entries of a role map and whether it inherits.
package com.torneno.type.cdt.value;

import com.torneno.core.Constants;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.cdt.RoleMapDefinitionConstants;

import java.util.List;

public class RoleMapDefinition {
    private List<RoleMapEntry> entries;
    private boolean inherit;

    public void setEntries(List<RoleMapEntry> entries) {
        this.entries = entries;
    }

    public void setInherit(boolean inherit) {
        this.inherit = inherit;
    }

    public Value<ImmutableDictionary> toValue() {
        return Type.<ImmutableDictionary>getType(RoleMapDefinitionConstants.QNAME).valueOf(ImmutableDictionary.of(
                "entries", Type.LIST_OF_MAP.valueOf(entries.stream().map(RoleMapEntry::toRecord).toArray(ImmutableDictionary[]::new)),
                "inherit", Type.BOOLEAN.valueOf(inherit ? Constants.BOOLEAN_TRUE : Constants.BOOLEAN_FALSE)));
    }
}
