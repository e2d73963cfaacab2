// Stands in for the ML Kit GenAI Prompt API (com.google.mlkit:genai-prompt, not served by any registry).
package com.google.mlkit.genai.prompt;

public interface GenerativeModel {
    void close();
}
