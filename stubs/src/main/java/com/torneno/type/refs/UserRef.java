// Stand-in for the platform's reference to a user.
package com.torneno.type.refs;

public interface UserRef {
    String getUsername();

    Long getId();
}
