// Stands in for the ML Kit GenAI Prompt API (com.google.mlkit:genai-prompt, not served by any registry).
package com.google.mlkit.genai.common;

public @interface FeatureStatus {
    int UNAVAILABLE = 0;
    int DOWNLOADABLE = 1;
    int DOWNLOADING = 2;
    int AVAILABLE = 3;
}
