// Stands in for the ML Kit GenAI Prompt API (com.google.mlkit:genai-prompt, not served by any registry).
package com.google.mlkit.genai.prompt.java;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.google.mlkit.genai.common.DownloadCallback;
import com.google.mlkit.genai.common.FeatureStatus;
import com.google.mlkit.genai.common.GenAiException;
import com.google.mlkit.genai.prompt.Candidate;
import com.google.mlkit.genai.prompt.GenerateContentResponse;
import com.google.mlkit.genai.prompt.GenerativeModel;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONObject;

public final class GenerativeModelFutures {
    private static final long STEP = 1 << 20;
    private static final AtomicInteger STATUS = new AtomicInteger(FeatureStatus.DOWNLOADABLE);
    private static final Pattern FACT = Pattern.compile("(?m)^- ([a-z][a-z0-9-]*): (.+)$");
    private static final Pattern ENVELOPE =
            Pattern.compile("\\{\"(\\w+)\":\\[\\{\"(\\w+)\":\"[^\"]*\",\"(\\w+)\":\"[^\"]*\"}]}");
    private static final Pattern NUMBER = Pattern.compile(
            ".*(?:[\\p{N}%％₩$€£]|절반|반값).*|[영일이삼사오육칠팔구십백천만억조]+(?:(?:원|퍼센트|프로|배|건|번|달|개월).*)?"
                    + "|스물|서른|마흔|쉰|예순|일흔|여든|아흔|열|스무|한|두|세|네|다섯|여섯|일곱|여덟|아홉");

    private GenerativeModelFutures() {
    }

    /**
     * The model argument is ignored here, unlike ML Kit, which wraps the given model; every
     * instance shares the static STATUS.
     */
    public static GenerativeModelFutures from(GenerativeModel model) {
        return new GenerativeModelFutures();
    }

    public ListenableFuture<Integer> checkStatus() {
        return Futures.immediateFuture(status());
    }

    public ListenableFuture<Void> download(DownloadCallback callback) {
        SettableFuture<Void> result = SettableFuture.create();
        if (status() == FeatureStatus.AVAILABLE) {
            callback.onDownloadCompleted();
            result.set(null);
        } else if (status() == FeatureStatus.UNAVAILABLE) {
            fail(callback, result, "Gemini Nano is not supported on this device");
        } else {
            // The download in this stub is simulated: four 1 MiB progress steps 100 ms apart on a
            // new thread, with no model fetched.
            STATUS.set(FeatureStatus.DOWNLOADING);
            new Thread(() -> {
                try {
                    callback.onDownloadStarted(4 * STEP);
                    for (long done = STEP; done <= 4 * STEP; done += STEP) {
                        Thread.sleep(100);
                        callback.onDownloadProgress(done);
                    }
                    STATUS.set(FeatureStatus.AVAILABLE);
                    callback.onDownloadCompleted();
                    result.set(null);
                } catch (InterruptedException e) {
                    STATUS.set(FeatureStatus.DOWNLOADABLE);
                    fail(callback, result, "Download interrupted");
                }
            }, "genai-download").start();
        }
        return result;
    }

    public ListenableFuture<GenerateContentResponse> generateContent(String prompt) {
        SettableFuture<GenerateContentResponse> result = SettableFuture.create();
        if (status() != FeatureStatus.AVAILABLE) {
            result.setException(new GenAiException("Model is not available"));
            return result;
        }
        new Thread(() -> {
            try {
                result.set(new GenerateContentResponse(List.of(new Candidate(answer(prompt)))));
            } catch (Exception e) {
                result.setException(e);
            }
        }, "genai-generate").start();
        return result;
    }

    private static int status() {
        // Status in this stub comes from the genai.prompt.unavailable system property and a shared
        // counter, not from the device as in ML Kit.
        return Boolean.getBoolean("genai.prompt.unavailable") ? FeatureStatus.UNAVAILABLE : STATUS.get();
    }

    private static void fail(DownloadCallback callback, SettableFuture<Void> result, String message) {
        GenAiException failure = new GenAiException(message);
        callback.onDownloadFailed(failure);
        result.setException(failure);
    }

    /**
     * Replies in this stub are built from the prompt itself rather than generated by a model: up
     * to four "- key: value" lines, stripped of number words and put into a JSON envelope when the
     * prompt shows one.
     */
    private static String answer(String prompt) throws Exception {
        Map<String, String> sentences = new LinkedHashMap<>();
        for (Matcher fact = FACT.matcher(prompt); fact.find() && sentences.size() < 4; ) {
            String text = sentence(fact.group(2));
            if (!text.isEmpty()) sentences.putIfAbsent(fact.group(1), text);
        }
        Matcher envelope = ENVELOPE.matcher(prompt);
        if (!envelope.find()) return String.join("\n", sentences.values());
        JSONArray items = new JSONArray();
        for (Map.Entry<String, String> entry : sentences.entrySet()) {
            items.put(new JSONObject().put(envelope.group(2), entry.getKey()).put(envelope.group(3), entry.getValue()));
        }
        return new JSONObject().put(envelope.group(1), items).toString();
    }

    private static String sentence(String line) {
        StringBuilder text = new StringBuilder();
        for (String part : line.split("\\s*[|;]\\s*|\\s+·\\s+")) {
            StringBuilder words = new StringBuilder();
            for (String word : part.replaceFirst("^[^:]{0,12}:\\s*", "").split("\\s+")) {
                if (!word.isEmpty() && !NUMBER.matcher(word).matches()) {
                    words.append(words.length() > 0 ? " " : "").append(word);
                }
            }
            if (words.length() == 0 || text.length() + words.length() > 80) continue;
            text.append(text.length() > 0 ? ", " : "").append(words);
        }
        return text.toString().replace("입니다", "임").replace("습니다", "음");
    }
}
