// Stand-in for the platform's provider of its older services: here the content service.
package com.torneno.common.config;

import com.torneno.content.ExtendedContentService;

public class LegacyServiceProvider {
    private final ExtendedContentService extendedContentService = new ExtendedContentService();

    public ExtendedContentService getExtendedContentService() {
        return extendedContentService;
    }
}
