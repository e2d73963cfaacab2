/*
 * Unit tests for the monthly review rules: MonthlyReviewContract input parsing and sentence
 * checks, MonthlyReviewWritingBrief, and MonthlyReviewCoordinator. The coordinator runs against an
 * engine that parks each callback in pending, counts cancels and throws when broken, and a host
 * whose active flag the tests flip and whose results list records every report. Tests complete
 * parked callbacks by hand to play the model finishing at a chosen moment.
 */
package dev.clock.expenses;

import static dev.clock.expenses.MonthlyReviewContract.FailureKind.*;
import static dev.clock.expenses.MonthlyReviewContract.LengthDetail.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import dev.clock.expenses.MonthlyReviewContract.Fact;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class MonthlyReviewRulesTest {
    /**
     * The message ForegroundNanoParser pairs with an output whose envelope is not complete.
     */
    private static final String UNFINISHED = "기기 AI 설명이 끝까지 작성되지 않음 · 다시 시도 가능";
    private static final List<Fact> FACTS = List.of(new Fact("note-1", "메모 기록"),
            new Fact("pattern-positive-2", "분류: 7번가 · 핵심: 만족한 선택"),
            new Fact("pattern-single-1", "한 건의 큰 지출 · 카페 · 1건"));
    /**
     * Starts with coverage-v4; the same sentences checked against FACTS instead give different
     * results in the coverage test.
     */
    private static final List<Fact> V4 = List.of(new Fact("coverage-v4", "평가 범위 충분"),
            new Fact("pattern-positive-1", "분류: Coffee Shop · 핵심: 만족한 선택"),
            new Fact("pattern-positive-2", "분류: 7번가 · 핵심: 만족한 선택"),
            new Fact("pattern-mixed-1", "분류: 카페·빵 · 핵심: 선택"),
            new Fact("pattern-neutral-1", "핵심: 분류 없음"));

    private final List<MonthlyReviewCoordinator.Callback> pending = new ArrayList<>();
    private final List<String> results = new ArrayList<>();
    private int cancels;
    private boolean active = true;
    private boolean broken;
    private final MonthlyReviewCoordinator coordinator = new MonthlyReviewCoordinator(new MonthlyReviewCoordinator.Engine() {
        @Override public void generate(List<Fact> facts, MonthlyReviewCoordinator.Callback callback) {
            // broken makes start hit an engine exception, checked at the end of the outcomes test.
            if (broken) throw new IllegalStateException("model");
            pending.add(callback);
        }

        @Override public void cancel() { cancels++; }
    }, new MonthlyReviewCoordinator.Host() {
        @Override public boolean active(String accountId, String ledgerId) { return active; }

        @Override public void result(String id, String month, JSONArray sentences, String status) {
            // Each report is flattened to id, month, sentence count and status, so tests compare
            // one string.
            results.add(id + " " + month + " " + sentences.length() + " " + status);
        }
    });

    private static JSONObject fact(String id, String text) throws Exception {
        return new JSONObject().put("id", id).put("text", text);
    }

    private static JSONObject request(String month, JSONArray facts) throws Exception {
        return new JSONObject().put("type", "native.review.generate").put("id", "r1").put("accountId", "acct")
                .put("ledgerId", "ledger").put("month", month).put("facts", facts);
    }

    private static boolean parses(JSONObject request) {
        try {
            // 2024-05 is passed as the current month; any exception counts as rejected.
            MonthlyReviewContract.parse(request, "2024-05");
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static String say(String... pairs) throws Exception {
        JSONArray items = new JSONArray();
        for (int i = 0; i < pairs.length; i += 2) items.put(new JSONObject().put("factId", pairs[i]).put("text", pairs[i + 1]));
        return new JSONObject().put("sentences", items).toString();
    }

    /**
     * Returns the first sentence text on success, otherwise the length detail when present or the
     * failure kind, so one assertEquals covers both.
     */
    private static Object check(List<Fact> facts, String raw) throws Exception {
        try {
            return MonthlyReviewContract.sentences(raw, facts).getJSONObject(0).getString("text");
        } catch (MonthlyReviewContract.Failure failure) {
            return failure.lengthDetail() == null ? failure.kind() : failure.lengthDetail();
        }
    }

    private static Object check(List<Fact> facts, String factId, String text) throws Exception {
        return check(facts, say(factId, text));
    }

    /**
     * Starts job r, completes the newest parked callback, checks the coordinator is idle again and
     * returns the latest report.
     */
    private String run(String output, String error) {
        assertTrue(coordinator.start("r", new MonthlyReviewContract.Input("acct", "ledger", "2024-04", FACTS)));
        pending.get(pending.size() - 1).complete(output, error);
        assertFalse(coordinator.busy());
        return results.get(results.size() - 1);
    }

    @Test
    public void parseTakesFinishedMonthAndSafeFacts() throws Exception {
        String longest = "가".repeat(240);
        JSONArray full = new JSONArray();
        // Ten facts of 240 characters padded with spaces pass, and the text comes back trimmed.
        for (int i = 0; i < 10; i++) full.put(fact("f" + i, " " + longest + " "));
        MonthlyReviewContract.Input input = MonthlyReviewContract.parse(request("2024-04", full), "2024-05");
        assertEquals(List.of("acct", "ledger", "2024-04", 10, longest),
                List.of(input.accountId(), input.ledgerId(), input.month(), input.facts().size(), input.facts().get(9).text()));
        // An eleventh fact, even one character long, is rejected; thirteen are rejected further
        // down.
        assertFalse(parses(request("2024-04", new JSONArray(full.toString()).put(fact("f10", "가")))));
        JSONArray one = new JSONArray().put(fact("note-1", "메모"));
        assertTrue(parses(request("2023-12", one)));
        // The current month, a later one, month 13 and year 0 are all rejected, while December of
        // the previous year passes.
        for (String month : new String[] {"2024-05", "2024-06", "2024-13", "0000-01"}) assertFalse(month, parses(request(month, one)));
        assertFalse(parses(request("2024-04", new JSONArray())));
        JSONArray many = new JSONArray();
        for (int i = 0; i < 13; i++) many.put(fact("f" + i, "메모"));
        assertFalse(parses(request("2024-04", many)));
        // Duplicate ids and an extra field on a fact are each rejected.
        assertFalse(parses(request("2024-04", new JSONArray().put(fact("a", "메모")).put(fact("a", "기록")))));
        assertFalse(parses(request("2024-04", new JSONArray().put(fact("a", "메모").put("amount", "1")))));
        // Rejected one at a time: an uppercase id, 241 characters, blank text, markup, a line
        // break, an email address, card-number wording and a phone number.
        String[][] bad = {{"Note-1", "메모"}, {"a", longest + "가"}, {"a", "  "}, {"a", "<b>메모"},
                {"a", "줄\n바꿈"}, {"a", "a@b.kr 메모"}, {"a", "카드 번호 메모"}, {"a", "010-1234-5678 메모"}};
        for (String[] item : bad) assertFalse(item[1], parses(request("2024-04", new JSONArray().put(fact(item[0], item[1])))));
        // An extra top-level field rejects the request as well.
        assertFalse(parses(request("2024-04", one).put("version", 1)));
    }

    @Test
    public void sentencesNeedOneEnvelopeOfDistinctEvidence() throws Exception {
        String ok = say("note-1", "메모 정리", "pattern-single-1", "큰 구매");
        assertEquals("메모 정리", check(FACTS, ok));
        // A closed code fence around the envelope is accepted; an unclosed fence, trailing text,
        // null, an empty list or extra keys are format failures.
        assertEquals("메모 정리", check(FACTS, "```json\n" + ok + "\n```"));
        assertEquals(OUTPUT_FORMAT, check(FACTS, "```json\n" + ok));
        assertEquals(OUTPUT_FORMAT, check(FACTS, ok + " 끝"));
        assertEquals(OUTPUT_FORMAT, check(FACTS, null));
        assertEquals(OUTPUT_FORMAT, check(FACTS, "{\"sentences\":[]}"));
        assertEquals(OUTPUT_FORMAT, check(FACTS, "{\"sentences\":[],\"note\":\"x\"}"));
        assertEquals(OUTPUT_FORMAT, check(FACTS, "{\"sentences\":[{\"factId\":\"note-1\",\"text\":\"메모\",\"x\":1}]}"));
        // Five sentences give PARAGRAPHS although their ids are unknown, so the count is judged
        // before the evidence.
        assertEquals(PARAGRAPHS, check(FACTS, say("a", "가", "b", "가", "c", "가", "d", "가", "e", "가")));
        // 8200 characters in one sentence fail as RESPONSE length rather than TEXT.
        assertEquals(RESPONSE, check(FACTS, "note-1", "가".repeat(8200)));
        assertEquals(EVIDENCE, check(FACTS, "other-1", "메모"));
        // Unknown and repeated fact ids both fail as EVIDENCE.
        assertEquals(EVIDENCE, check(FACTS, say("note-1", "메모", "note-1", "기록")));
        // completeEnvelope only judges the envelope's shape: a fenced envelope whose sentence
        // lacks text passes, while a cut-off one, an object instead of a list, or an extra key
        // fails.
        assertTrue(MonthlyReviewContract.completeEnvelope("```\n{\"sentences\":[{\"factId\":\"x\"}]}\n```"));
        for (String raw : new String[] {null, "{\"sentences\":[{\"factId\":\"x\"", "{\"sentences\":{}}", "{\"sentences\":[],\"a\":1}"}) {
            assertFalse(raw, MonthlyReviewContract.completeEnvelope(raw));
        }
    }

    @Test
    public void sentenceTextRules() throws Exception {
        // A line break folds into a space and the two formal endings are rewritten, but a formal
        // ending followed by more text is STYLE.
        assertEquals("메모 기록", check(FACTS, "note-1", "메모\n기록"));
        assertEquals("좋은 선택이네요.", check(FACTS, "note-1", "좋은 선택입니다."));
        assertEquals("꾸준히 기록했네요", check(FACTS, "note-1", "꾸준히 기록했습니다"));
        assertEquals(STYLE, check(FACTS, "note-1", "좋은 선택입니다 그리고 이어짐"));
        assertEquals(PRIVACY, check(FACTS, "note-1", "메일 a@b.kr 확인"));
        assertEquals(PRIVACY, check(FACTS, "note-1", "010-1234-5678 확인"));
        // Markup and a bare ellipsis fail as format, and 181 characters fail as TEXT.
        assertEquals(OUTPUT_FORMAT, check(FACTS, "note-1", "<b>메모</b>"));
        assertEquals(OUTPUT_FORMAT, check(FACTS, "note-1", "..."));
        assertEquals(TEXT, check(FACTS, "note-1", "가".repeat(181)));
        // Digits and spelled-out counts, amounts and percentages all fail as NUMBER.
        for (String text : new String[] {"3번 방문", "절반을 씀", "삼만 원을 씀", "십원", "오십프로", "두 달 동안 이어짐", "한 번의 방문"}) {
            assertEquals(text, NUMBER, check(FACTS, "note-1", text));
        }
        // Written as one word the phrase is accepted, and against the single-purchase fact a
        // leading count phrase is removed instead of rejected, as the next two lines show.
        assertEquals("이번 달에도 한번 더 들름", check(FACTS, "note-1", "이번 달에도 한번 더 들름"));
        assertEquals("큰 구매가 있었음", check(FACTS, "pattern-single-1", "한 번의 큰 구매가 있었음"));
        assertEquals(NUMBER, check(FACTS, "note-1", "한 번의 큰 구매가 있었음"));
    }

    @Test
    public void coverageV4CanonicalizesCategoriesAndRejectsPraise() throws Exception {
        // Category names are rewritten to the fact's spelling whatever their case, spacing, label
        // prefix or middle-dot variant.
        assertEquals("Coffee Shop에서 만족함", check(V4, "pattern-positive-1", "coffee  SHOP에서 만족함"));
        assertEquals("Coffee Shop 만족함", check(V4, "pattern-positive-1", "분류: coffee shop 만족함"));
        assertEquals("카페·빵을 고름", check(V4, "pattern-mixed-1", "카페ㆍ빵을 고름"));
        assertEquals("7번가에서 만족함", check(V4, "pattern-positive-2", "7번가에서 만족함"));
        // The same sentence on the same fact passes under V4 but is NUMBER under FACTS, whose list
        // has no coverage-v4 fact.
        assertEquals(NUMBER, check(FACTS, "pattern-positive-2", "7번가에서 만족함"));
        // A category other than the fact's, or the no-category phrase itself, fails as CATEGORY.
        assertEquals(CATEGORY, check(V4, "pattern-positive-1", "카페에서 만족함"));
        assertEquals(CATEGORY, check(V4, "pattern-neutral-1", "분류 없음"));
        // Praise for the coverage fact fails as MEANING, while the criticism below and the same
        // praise on a FACTS note pass.
        assertEquals(MEANING, check(V4, "coverage-v4", "지출을 잘 관리함"));
        assertEquals("지출 관리를 잘못함", check(V4, "coverage-v4", "지출 관리를 잘못함"));
        assertEquals("지출을 잘 관리함", check(FACTS, "note-1", "지출을 잘 관리함"));
    }

    @Test
    public void writingBriefDescribesRatedFacts() {
        String positive = "분류: 카페 · 핵심: 만족한 선택이 이어짐";
        // No brief for the coverage fact or for a fact whose category contains card-number
        // wording.
        assertNull(MonthlyReviewWritingBrief.create(new Fact("coverage-v4", "평가 범위 충분")));
        assertNull(MonthlyReviewWritingBrief.create(new Fact("pattern-positive-1", "분류: 카드 번호 · 핵심: 선택")));
        assertEquals("카페 | 관찰: 만족한 선택이 이어짐", MonthlyReviewWritingBrief.create(new Fact("pattern-positive-1", positive)));
        String rated = positive + " · 평가(건/금액) 잘썼다2/10,000원·괜찮다2/30,000원";
        // Four records, two rated each way, match the count, so the brief compares counts (tied)
        // and totals, where 30,000 of 40,000 won is a majority.
        assertEquals("카페 | 관찰: 평가한 기록의 건수는 잘썼다·괜찮다가 공동 최다; 평가한 기록의 합계 지출액은 괜찮다가 최다이며 과반",
                MonthlyReviewWritingBrief.create(new Fact("pattern-positive-1", rated + " · 4건")));
        // Each of these variants, such as a count of 5 against 4 rated records, falls back to the
        // plain observation.
        for (String text : new String[] {rated + " · 5건", rated + " · 평가 부족", positive + " · 평가(건/금액) 잘썼다1/5,000원",
                positive + " · 평가(건/금액) 잘썼다3/2원", rated + "·잘썼다1/1,000원", rated + " · 제외 4"}) {
            assertEquals(text, "카페 | 관찰: 만족한 선택이 이어짐", MonthlyReviewWritingBrief.create(new Fact("pattern-positive-1", text)));
        }
        // Mixed ratings: 2 satisfied records outnumber 1, but 40,000 won outweighs 10,000, and
        // per-record averages of 5,000 against 40,000 add the extra relation.
        assertEquals("카페 | 관찰: 평가한 기록의 건수는 만족(잘썼다) 쪽이 더 많음; 합계 지출액은 잘못썼다 쪽이 더 큼"
                        + " | 추가 관계: 평가한 기록에서 만족(잘썼다)보다 잘못썼다의 지출 기록당 평균 금액이 더 큼",
                MonthlyReviewWritingBrief.create(new Fact("pattern-mixed-1", "분류: 카페 · 핵심: 좋거나 무난한 선택과 아쉬운 선택"
                        + " · 평가(건/금액) 잘썼다2/10,000원·잘못썼다1/40,000원 · 3건")));
        String change = "분류: 카페 · 핵심: 전월보다 선택은 줄었지만, 한 번에 쓰는 돈의 무게가 커짐 · 전월 30,000원 6건 → 이번 ";
        // The average per record rose from 30,000/6 = 5,000 to 40,000/4 = 10,000, so the brief
        // restates the change; at 10,000/4 = 2,500 it fell and the original wording is kept.
        assertEquals("카페 | 관찰: 전월보다 결제 건수는 줄고, 지출 기록당 평균 금액은 커짐",
                MonthlyReviewWritingBrief.create(new Fact("pattern-change-1", change + "40,000원 4건")));
        assertEquals("카페 | 관찰: 전월보다 선택은 줄었지만, 한 번에 쓰는 돈의 무게가 커짐",
                MonthlyReviewWritingBrief.create(new Fact("pattern-change-1", change + "10,000원 4건")));
    }

    @Test
    public void coordinatorRefusesBusyOrInactiveAndDropsStaleCallbacks() throws Exception {
        // An inactive host is refused without reaching the engine, and a second start while busy
        // is refused. After cancel, the first job's late callback is ignored while job c stays
        // busy; when c completes after the host turned inactive, the coordinator cancels the
        // engine a second time and reports nothing.
        MonthlyReviewContract.Input input = new MonthlyReviewContract.Input("acct", "ledger", "2024-04", FACTS);
        String ok = say("note-1", "메모 정리");
        active = false;
        assertFalse(coordinator.start("a", input));
        assertTrue(pending.isEmpty());
        active = true;
        assertTrue(coordinator.start("a", input));
        assertFalse(coordinator.start("b", input));
        assertEquals(1, pending.size());
        coordinator.cancel();
        assertEquals(1, cancels);
        assertTrue(coordinator.start("c", input));
        pending.get(0).complete(ok, null);
        assertTrue(coordinator.busy());
        active = false;
        pending.get(1).complete(ok, null);
        assertEquals(2, cancels);
        assertFalse(coordinator.busy());
        assertTrue(results.isEmpty());
    }

    @Test
    public void coordinatorReportsContractAndEngineOutcomes() throws Exception {
        assertEquals("r 2024-04 1 기기 AI 월 리뷰 완료", run(say("note-1", "메모 정리"), null));
        // A second completion of an already reported job adds no result.
        pending.get(0).complete(say("note-1", "메모 정리"), null);
        assertEquals(1, results.size());
        // An unfinished envelope reports the engine's message; without that message it is a format
        // failure, and a parsable envelope is judged by the rules even when the message is
        // present.
        assertEquals("r 2024-04 0 " + UNFINISHED, run("{\"sentences\":[", UNFINISHED));
        assertEquals("r 2024-04 0 AI 설명 형식 확인 실패 · 다시 시도 가능", run("{\"sentences\":[", null));
        assertEquals("r 2024-04 0 AI 설명 숫자 확인 실패 · 다시 시도 가능", run(say("note-1", "3번"), UNFINISHED));
        assertEquals("r 2024-04 0 AI 설명 문단 수 확인 실패 · 다시 시도 가능",
                run(say("a", "가", "b", "가", "c", "가", "d", "가", "e", "가"), null));
        // A null output passes the engine error through; blank output without an error gets its
        // own message.
        assertEquals("r 2024-04 0 모델 오류", run(null, "모델 오류"));
        assertEquals("r 2024-04 0 기기 AI가 설명을 만들지 못함 · 다시 시도 가능", run(" ", null));
        broken = true;
        // An engine that throws still lets start return true, reports unavailable at once and
        // leaves the coordinator idle.
        assertTrue(coordinator.start("r", new MonthlyReviewContract.Input("acct", "ledger", "2024-04", FACTS)));
        assertEquals("r 2024-04 0 기기 AI 사용 불가 · 기본 정리 유지", results.get(results.size() - 1));
        assertFalse(coordinator.busy());
    }
}
