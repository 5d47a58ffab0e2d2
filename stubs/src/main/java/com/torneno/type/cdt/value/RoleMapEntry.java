// Stand-in for the platform's role map entry record: a role name and the user or group that holds it.
package com.torneno.type.cdt.value;

import com.torneno.core.Constants;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.portable.Type;
import com.torneno.type.refs.UserOrGroup;

public class RoleMapEntry {
    private String roleName;
    private UserOrGroup userOrGroup;
    private boolean inherited;

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    public void setUserOrGroup(UserOrGroup userOrGroup) {
        this.userOrGroup = userOrGroup;
    }

    public void setInherited(boolean inherited) {
        this.inherited = inherited;
    }

    ImmutableDictionary toRecord() {
        return ImmutableDictionary.of(
                "roleName", Type.STRING.valueOf(roleName),
                "userOrGroup", userOrGroup.toValue(),
                "inherited", Type.BOOLEAN.valueOf(inherited ? Constants.BOOLEAN_TRUE : Constants.BOOLEAN_FALSE));
    }
}
