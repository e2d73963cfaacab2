/*
 * Checks the notification rules: which notifications are uploaded given package, title and text;
 * how text is masked and bounded for transport; how fragments are combined; and how queued items
 * are ordered and their timing copied. combine renders a result as its text plus |cut when
 * truncated.
 */
package dev.clock.expenses;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;
import org.junit.Test;

public class NotificationRulesTest {
    static NotificationTransportText.Value v(String value, boolean truncated) {
        return new NotificationTransportText.Value(value, truncated);
    }

    static String combine(NotificationTransportText.Value... values) {
        NotificationTransportText.Value out = NotificationTransportText.combine(List.of(values));
        return out.value() + (out.truncated() ? "|cut" : "");
    }

    @Test
    public void candidatesDropCodesAdsPromotionsAndChatMoney() {
        String sh = "com.shcard.smartpay", cp = "com.coupang.mobile";
        // Verification codes are dropped even beside payment words; an ad-labelled shopping offer
        // is dropped, but a completed payment under the same label is kept.
        assertFalse(NotificationCandidatePolicy.shouldUpload(sh, "신한카드", "인증번호 123456 결제 승인"));
        assertFalse(NotificationCandidatePolicy.shouldUpload(cp, "(광고) 쿠팡", "로켓배송 상품 12,900원 구매하기"));
        assertTrue(NotificationCandidatePolicy.shouldUpload(cp, "(광고) 쿠팡", "결제 완료 12,000원 무료수신거부"));
        // A promotion without an amount is dropped, while the same word with an amount and an
        // approval is kept.
        assertFalse(NotificationCandidatePolicy.shouldUpload(sh, "신한카드", "캐시백 혜택 안내"));
        assertTrue(NotificationCandidatePolicy.shouldUpload(sh, "신한카드", "캐시백 12,000원 승인"));
        assertTrue(NotificationCandidatePolicy.shouldUpload("com.android.mms", "15447200", "[KB국민카드] 체크카드 출금 05/14 14:02 스타벅스"));
        // The same transfer text is kept from a shopping app but dropped from a chat app; an SMS
        // is kept only when it reads like a card transaction.
        assertTrue(NotificationCandidatePolicy.shouldUpload(cp, "쿠팡", "12,000원 보냈다"));
        assertFalse(NotificationCandidatePolicy.shouldUpload("com.kakao.talk", "엄마", "12,000원 보냈다"));
        assertFalse(NotificationCandidatePolicy.shouldUpload("com.android.mms", "새 메시지", "오늘 저녁 뭐 먹을까"));
    }

    @Test
    public void transportMaskingKeepsAmountsAndOrderNumbers() {
        // Order numbers and spaced amounts survive, card and phone numbers and names become
        // bracket tokens, and the link disappears; the bound of 12,000 is large enough not to cut.
        assertEquals("주문번호: 2024051812345\n결제금액 123 456 789원\n카드번호 [카드] 연락처 [전화] [전화]\n카드 [카드]원 [이름] \n계좌: [계좌] 012원",
                NotificationTransportText.sanitized("주문번호: 2024051812345\n결제금액 123 456 789원\n카드번호 1234-5678-9012-3456 "
                        + "연락처 010-1234-5678 +82 10-1234-5678\n카드 1234567890123456원 홍길동님 https://x.co/1\n계좌: 123 456 789 012원", 12_000).value());
        // The bound counts characters: the cut falls inside the amount at ten characters and sets
        // the truncated flag.
        assertEquals(v("결제금액 12,00", true), NotificationTransportText.sanitized("결제금액 12,000원 홍길동님", 10));
        // Private-use marker characters pass through unchanged.
        assertEquals("\uE000TRANSPORTA\uE001 12,000원", NotificationCandidatePolicy.sanitized("\uE000TRANSPORTA\uE001 12,000원"));
        // Digits glued to letters, or lacking a currency mark, don't count as money; a dollar
        // amount does.
        assertFalse(NotificationTransportText.hasExplicitMoney("코드 ABC12000원 12,000"));
        assertTrue(NotificationTransportText.hasExplicitMoney("$12.50"));
    }

    @Test
    public void combineMergesRepeatedFragmentsOnly() {
        // A repeat that differs only in spaces folds into the first fragment and passes its
        // truncated flag on.
        assertEquals("스타벅스 12,500원 승인|cut", combine(v("스타벅스 12,500원 승인", false), v("스타벅스  12,500원", true)));
        assertEquals("A B", combine(v("A", false), v("B", false), v("A B", false)));
        // Containment alone is not a repeat, so 1,000원 inside 21,000원 and 1,000 inside 1,000.5원
        // stay separate lines.
        assertEquals("1,000원\n21,000원 승인", combine(v("1,000원", false), v("21,000원 승인", false)));
        assertEquals("승인 1,000\n승인 1,000.5원", combine(v("승인 1,000", false), v("승인 1,000.5원", false)));
        // A blank fragment vanishes, but its truncated flag is kept.
        assertEquals("x|cut", combine(v(" ", true), v("x", false)));
        // The emoji doesn't fit whole in a bound of 3, so it is dropped rather than split.
        assertEquals(v("ab", true), NotificationTransportText.bounded("ab😀", 3));
    }

    static JSONObject item(String id, String date, Object postedAt, Object receivedAt) throws Exception {
        // putOpt leaves a field absent when its argument is null.
        return new JSONObject().put("id", id).putOpt("date", date).putOpt("postedAt", postedAt).putOpt("receivedAt", receivedAt);
    }

    @Test
    public void queueIsNewestDayFirstThenNewestTime() throws Exception {
        long day20 = 1_716_163_200_000L; // 2024-05-20T00:00Z
        List<JSONObject> items = new ArrayList<>(List.of(
                item("none", null, null, null),
                item("bad", "2024-05-32", day20 - 86_400_000L, null),
                item("b", "2024-05-20", 200L, null),
                item("a", "2024-05-20", 200L, null),
                item("late", "2024-05-20", day20 + 16 * 3_600_000L, null),
                item("kst", null, day20 + 15 * 3_600_000L + 1, null),
                item("frac", null, 1.5, day20 + 3_600_000L),
                item("recv", "2024-05-20", 200L, 300L)));
        List<String> order = new ArrayList<>();
        for (JSONObject item : NotificationQueueOrder.recentFirst(items)) order.add(item.getString("id"));
        // Items are ranked by day, newest first, then by time. A posted time 15 hours plus 1 ms
        // into day20 ranks as a newer day than late's explicit date, and a received time of 300
        // outranks posted times of 200. a and b tie and come out as a then b, though b came first;
        // the impossible date and no date at all sort last.
        assertEquals(List.of("kst", "late", "recv", "a", "b", "frac", "bad", "none"), order);
        // recentFirst leaves the input list in its original order.
        assertEquals("none", items.get(0).getString("id"));
        JSONObject target = new JSONObject();
        // Only a valid receivedAt is copied. The fractional and out-of-range postedAt and the
        // negative receivedAt add nothing, and the second call doesn't remove the first call's
        // value.
        NotificationQueueOrder.addTiming(new JSONObject().put("postedAt", 1.5).put("receivedAt", day20), target);
        NotificationQueueOrder.addTiming(new JSONObject().put("postedAt", 8_640_000_000_000_001L).put("receivedAt", -5), target);
        assertEquals("{\"receivedAt\":" + day20 + "}", target.toString());
    }
}
