// Stand-in for the platform's content constants.
package com.torneno.suiteapi.content;

public final class ContentConstants {
    /** The id of the root folder of the knowledge center. */
    public static final Long KNOWLEDGE_ROOT = 1L;
    /** Create content without any name uniqueness check. */
    public static final Integer UNIQUE_NONE = 0;

    private ContentConstants() {
    }
}
