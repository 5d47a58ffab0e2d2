// Stand-in for the platform's remote AI-skill service, as named in the generative-AI client's registry.
package com.torneno.object.remote.aiskill;

public class AiSkill {
}
