package com.torneno.documentChatAuth;

/**
 * Tells whether the site's Enterprise Copilot region is one the AI skills support.
 */
public interface EnterpriseCopilotAuthService {

    /**
     * The knowledge set tests expect documentChatIsEnterpriseCopilotRegionSupported to report this
     * as 1.
     */
    boolean isEnterpriseCopilotRegionSupported();
}
