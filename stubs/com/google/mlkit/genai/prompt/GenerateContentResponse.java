// Stands in for the ML Kit GenAI Prompt API (com.google.mlkit:genai-prompt, not served by any registry).
package com.google.mlkit.genai.prompt;

import java.util.List;

public final class GenerateContentResponse {
    private final List<Candidate> candidates;

    public GenerateContentResponse(List<Candidate> candidates) {
        this.candidates = candidates;
    }

    public List<Candidate> getCandidates() {
        return candidates;
    }
}
