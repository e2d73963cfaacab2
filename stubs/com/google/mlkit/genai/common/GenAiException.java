// Stands in for the ML Kit GenAI Prompt API (com.google.mlkit:genai-prompt, not served by any registry).
package com.google.mlkit.genai.common;

public class GenAiException extends Exception {
    public GenAiException(String message) {
        super(message);
    }
}
