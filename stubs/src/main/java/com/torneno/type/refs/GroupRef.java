// Stand-in for the platform's reference to a group.
package com.torneno.type.refs;

public interface GroupRef {
    Long getId();
}
