// Stand-in for the platform's catalogue of roles: the two that knowledge sets use.
package com.torneno.security.acl;

public final class Roles {
    public static final Role DOCUMENT_CHAT_VIEWER = new Role("documentChatViewer");
    public static final Role DOCUMENT_CHAT_ADMINISTRATOR = new Role("documentChatAdministrator");

    private Roles() {
    }
}
