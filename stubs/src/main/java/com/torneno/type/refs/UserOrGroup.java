// Stand-in for the platform's user-or-group value.
package com.torneno.type.refs;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

public class UserOrGroup {
    private final UserRef user;
    private final GroupRef group;

    public UserOrGroup(UserRef user) {
        this.user = user;
        this.group = null;
    }

    public UserOrGroup(GroupRef group) {
        this.user = null;
        this.group = group;
    }

    public Value<?> toValue() {
        return user != null ? Type.USERNAME.valueOf(user.getUsername()) : Type.GROUP.valueOf(group.getId());
    }
}
