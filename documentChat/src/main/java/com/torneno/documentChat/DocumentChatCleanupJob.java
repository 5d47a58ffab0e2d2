/*
 * Runs a daily Quartz job that purges old document chat data through DocumentChatCleanupService,
 * gated by feature toggles. execute first checks the main document chat toggle. When that toggle
 * is on, it deletes old conversation data, then deletes old feedback only if the feedback toggle
 * is also on, all inside one SpringSecurityContextHelper call. getCronExpression supplies the
 * schedule.
 */
package com.torneno.documentChat;

import com.torneno.features.FeatureToggleClient;
import com.torneno.quartz.BackgroundJob;
import com.torneno.security.auth.SpringSecurityContextHelper;

import org.quartz.DisallowConcurrentExecution;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Quartz will not start a second run of this job while one is still executing, so two cleanup runs
 * never overlap.
 */
@DisallowConcurrentExecution
public class DocumentChatCleanupJob implements BackgroundJob{

    private static final Logger LOG = LoggerFactory.getLogger(DocumentChatCleanupJob.class);


    @Autowired
    private FeatureToggleClient featureToggleClient;
    @Autowired
    private DocumentChatCleanupService documentChatCleanupService;

    public DocumentChatCleanupJob() {
    }

    /**
     * Lets callers pass both collaborators directly instead of relying on field injection.
     */
    public DocumentChatCleanupJob(DocumentChatCleanupService documentChatCleanupService, FeatureToggleClient featureToggleClient) {
        this.documentChatCleanupService = documentChatCleanupService;
        this.featureToggleClient = featureToggleClient;
    }

    @Override
    public boolean isEnabled() {
        return featureToggleClient.isFeatureEnabled("ae.document-chat.document-chat");
    }

    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {
        if(!isEnabled()) {
            LOG.info("Skipping cleanup of Document Chat Data");
        } else {
            LOG.info("Started cleanup of old Document Chat data");
            try {
                SpringSecurityContextHelper.runRunnableAsAdminWithException(() -> {
                    // Conversation cleanup comes first; if it throws, the feedback toggle is never
                    // checked and feedback cleanup is skipped for this run.
                    documentChatCleanupService.cleanUpDocumentChatData();
                    if (featureToggleClient.isFeatureEnabled("ae.document-chat.feedback")) {
                        LOG.info("Cleaning feedback data");
                        documentChatCleanupService.cleanUpDocumentChatFeedbackData();
                    }
                });
                LOG.info("Completed cleanup of old Document Chat data");
            } catch (Exception e) {
                LOG.error("Error cleanup of old Document Chat data", e);
                // Wrapping the failure lets Quartz record the run as failed rather than completed.
                throw new JobExecutionException(e);
            }
        }
    }

    @Override
    public String getCronExpression() {
        // Quartz cron fields are seconds, minutes, hours, day-of-month, month, day-of-week: second
        // 0, minute 30, hour 0, so the job fires at 00:30 every day.
        String cronExpression = "0 30 0 * * ?";
        LOG.info(String.format("Schedule for Document Chat cleanup job is (%s)", cronExpression));
        return cronExpression;
    }

}
