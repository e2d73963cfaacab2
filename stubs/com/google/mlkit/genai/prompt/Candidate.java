// Stands in for the ML Kit GenAI Prompt API (com.google.mlkit:genai-prompt, not served by any registry).
package com.google.mlkit.genai.prompt;

public final class Candidate {
    private final String text;

    public Candidate(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
