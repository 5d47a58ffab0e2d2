// Stand-in for a folder of the platform's document store.
package com.torneno.suiteapi.content;

public class Folder extends Content {
    private int visibility = 0xFF;
    private int security;

    public void removeVisibility(int flags) {
        visibility &= ~flags;
    }

    public void setSecurity(int security) {
        this.security = security;
    }
}
