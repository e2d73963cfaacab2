// Stands in for the ML Kit GenAI Prompt API (com.google.mlkit:genai-prompt, not served by any registry).
package com.google.mlkit.genai.prompt;

public final class Generation {
    public static final Generation INSTANCE = new Generation();

    private Generation() {
    }

    public GenerativeModel getClient() {
        return () -> { };
    }
}
