/*
 * Drives the on-device model jobs through the page bridge in Page, and directly through
 * ForegroundNanoParser. The model status is set by writing the static STATUS counter of
 * GenerativeModelFutures through reflection. native.nano.prepare must follow enabling, and then
 * reports download progress until an available state. Monthly reviews are refused for the current
 * month and for facts holding a phone-number-shaped text. The parser test checks that calls
 * outside the foreground are refused and that cancel silences the request in flight.
 */
package dev.clock.expenses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.mlkit.genai.common.FeatureStatus;
import com.google.mlkit.genai.prompt.java.GenerativeModelFutures;

import java.lang.reflect.Field;
import java.time.YearMonth;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OnDeviceAiJobTest {
    /**
     * Reflection is needed because STATUS is a private static AtomicInteger; the value set here is
     * what later availability checks in the test see.
     */
    private static void model(int status) throws Exception {
        Field field = GenerativeModelFutures.class.getDeclaredField("STATUS");
        field.setAccessible(true);
        ((AtomicInteger) field.get(null)).set(status);
    }

    /**
     * Enables the feature, then sends prepare and polls up to 500 rounds of 20 ms. Each round
     * collects every prep reply as "state message" in arrival order. It returns once the latest
     * one starts with available, so the list is the whole progress history.
     */
    private static List<String> prepare(Page page) throws Exception {
        page.send("{\"type\":\"native.nano.enable\",\"id\":\"on\",\"enabled\":true}");
        assertTrue(page.await("native.nanoResult", "on").getBoolean("enabled"));
        page.send("{\"type\":\"native.nano.prepare\",\"id\":\"prep\"}");
        for (int i = 0; i < 500; i++) {
            Page.idle();
            List<String> seen = new ArrayList<>();
            for (JSONObject reply : page.replies()) {
                // Replies accumulate and are never cleared, so seen is rebuilt from the full list
                // each round.
                if ("prep".equals(reply.optString("id"))) seen.add(reply.getString("state") + " " + reply.getString("message"));
            }
            if (!seen.isEmpty() && seen.get(seen.size() - 1).startsWith("available")) return seen;
            Thread.sleep(20);
        }
        throw new AssertionError("not available: " + page.replies());
    }

    /**
     * Builds a review request scoped to the connected page's account and ledger. It carries a
     * single fact with id pattern-positive-1 and the given text.
     */
    private static JSONObject review(Page page, String id, YearMonth month, String text) throws Exception {
        return new JSONObject().put("type", "native.review.generate").put("id", id).put("accountId", page.accountId)
                .put("ledgerId", page.ledgerId).put("month", month.toString())
                .put("facts", new JSONArray().put(new JSONObject().put("id", "pattern-positive-1").put("text", text)));
    }

    @Test
    public void prepareDownloadsModelWithProgress() throws Exception {
        // DOWNLOADABLE makes prepare take the download path, which produces the percentage
        // replies.
        model(FeatureStatus.DOWNLOADABLE);
        Page page = Page.open().connect();
        // Prepare before enable gets a native.error carrying the request id.
        page.send("{\"type\":\"native.nano.prepare\",\"id\":\"early\"}");
        assertEquals("기기 AI 정리 켜기 먼저", page.await("native.error", "early").getString("message"));
        // Progress arrives in 25% steps from 0 to 100, followed by one available reply at 100%.
        assertEquals(List.of("downloading 기기 AI 준비 0%", "downloading 기기 AI 준비 25%", "downloading 기기 AI 준비 50%",
                "downloading 기기 AI 준비 75%", "downloading 기기 AI 준비 100%", "available 기기 AI 준비 100%"), prepare(page));
    }

    @Test
    public void reviewOfLastMonthPassesContract() throws Exception {
        Page page = Page.open().connect();
        prepare(page);
        // The month is taken in the Asia/Seoul zone; near a month boundary another zone could name
        // a different month.
        YearMonth now = YearMonth.now(ZoneId.of("Asia/Seoul"));
        String fact = "분류: 카페 · 핵심: 만족한 선택이 이어짐";
        page.send(review(page, "current", now, fact));
        page.send(review(page, "phone", now.minusMonths(1), "분류: 카페 · 핵심: 010-1234-5678 문의"));
        page.send(review(page, "last", now.minusMonths(1), fact));
        // Both the current-month request and the previous-month fact with a phone-number-shaped
        // text get the same error message.
        assertEquals("월 리뷰 집계·개인 장부 확인 필요", page.await("native.error", "current").getString("message"));
        assertEquals("월 리뷰 집계·개인 장부 확인 필요", page.await("native.error", "phone").getString("message"));
        JSONObject result = page.await("native.monthlyReviewResult", "last");
        assertEquals(now.minusMonths(1).toString(), result.getString("month"));
        assertEquals("기기 AI 월 리뷰 완료", result.getString("message"));
        JSONObject sentence = result.getJSONArray("sentences").getJSONObject(0);
        assertEquals("pattern-positive-1", sentence.getString("factId"));
        // The expected sentence keeps the fact id and rewrites the labelled fact: both label
        // prefixes are dropped and the two values are joined with a comma.
        assertEquals("카페, 만족한 선택이 이어짐", sentence.getString("text"));
    }

    @Test
    public void parserRefusesBackgroundAndMutesCancelledReview() throws Exception {
        // AVAILABLE skips any download, so the parser can run at once.
        model(FeatureStatus.AVAILABLE);
        ForegroundNanoParser nano = new ForegroundNanoParser(RuntimeEnvironment.getApplication());
        List<MonthlyReviewContract.Fact> facts = List.of(new MonthlyReviewContract.Fact("note-1", "카페 방문"));
        List<String> got = new ArrayList<>();
        // Called before setForeground(true), so the callback receives the background refusal as
        // its error.
        nano.monthlyReview(facts, (output, error) -> got.add(error));
        nano.setForeground(true);
        // This request is cancelled straight away; its callback must never fire, which the final
        // list checks.
        nano.monthlyReview(facts, (output, error) -> got.add("stale"));
        nano.cancel();
        nano.monthlyReview(facts, (output, error) -> got.add(output != null && error == null ? "done" : error));
        // Waits up to 250 rounds of 20 ms for two results. The extra 200 ms and a final idle give
        // a late stale callback the chance to show up.
        for (int i = 0; i < 250 && got.size() < 2; i++) {
            Page.idle();
            Thread.sleep(20);
        }
        Thread.sleep(200);
        Page.idle();
        assertEquals(List.of("기기 AI는 앱 화면에서만 사용 가능", "done"), got);
        nano.close();
    }
}
