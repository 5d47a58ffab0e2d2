// Stand-in for the platform's audit log of AI interactions: one log line per exchange.
package com.appian.aiservices.audit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AiAuditor {
    private static final Logger LOG = LoggerFactory.getLogger(AiAuditor.class);

    public enum Feature {
        ENTERPRISE_COPILOT,
        DOCUMENT_CHAT_COMPONENT
    }

    public void auditExecution(Feature feature, String subject, String query, String response) {
        LOG.info("AI audit - feature: {}, subject: {}, query: {}, response: {}", feature, subject, query, response);
    }
}
