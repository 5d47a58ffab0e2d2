// Stand-in for the platform's AI-skill configuration: the AI regions, read from system properties.
package com.torneno.object.remote.aiskill;

import java.util.Arrays;
import java.util.List;

public class AiSkillConfiguration {
    public static final String REGION_PROPERTY = "aiSkill.region";
    public static final String SUPPORTED_REGIONS_PROPERTY = "aiSkill.supportedRegions";

    public AiSkillConfiguration() {
    }

    public String getEnterpriseCopilotRegion() {
        return System.getProperty(REGION_PROPERTY, "us-east-1");
    }

    public List<String> getSupportedEnterpriseCopilotRegions() {
        return Arrays.stream(System.getProperty(SUPPORTED_REGIONS_PROPERTY, "us-east-1,us-west-2,eu-central-1").split(","))
                .map(String::trim)
                .filter(region -> !region.isEmpty())
                .toList();
    }
}
