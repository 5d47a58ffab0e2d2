// Stand-in for the platform's background job: a Quartz job that the platform runs on its cron expression.
package com.torneno.quartz;

import org.quartz.Job;

public interface BackgroundJob extends Job {
    boolean isEnabled();

    String getCronExpression();
}
