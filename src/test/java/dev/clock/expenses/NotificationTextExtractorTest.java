/*
 * Checks NotificationTextExtractor.extract against notifications built with the real
 * Notification.Builder under Robolectric. Every call uses one fixed package and the fixed clock
 * NOW. The first test covers single-text notifications: title plus big or inbox text, the cutoff,
 * group summaries, a generic notice and the length caps. The second covers MessagingStyle, where
 * each distinct message inside the window becomes its own Text, ordered newest first and keyed by
 * a hashed identity suffix.
 */
package dev.clock.expenses;

import static org.junit.Assert.*;

import android.app.Notification;
import android.app.Person;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationTextExtractorTest {
    /**
     * Passed to the extractor as its current time, so every postedAt and cutoff in these tests is
     * an exact offset from it.
     */
    static final long NOW = 1_716_000_000_000L;

    static Notification.Builder builder(String title, String text) {
        return new Notification.Builder(RuntimeEnvironment.getApplication(), "pay").setContentTitle(title).setContentText(text);
    }

    /**
     * cutoff is the earliest accepted post time. A plain notification posted at NOW passes with
     * NOW - 1000 and yields nothing with NOW + 1.
     */
    static List<NotificationTextExtractor.Text> extract(Notification n, long cutoff) {
        return NotificationTextExtractor.extract("com.shcard.smartpay", n, NOW, cutoff);
    }

    @Test
    public void plainNotificationsJoinTitleBigTextAndInboxLines() {
        Notification big = builder("신한카드", "신한카드(1234)승인 12,500원")
                .setStyle(new Notification.BigTextStyle().bigText("신한카드(1234)승인 12,500원 05/14 스타벅스")).build();
        // The expected Text carries the big text rather than the shorter content text, post time
        // NOW, an empty identity suffix and truncated false.
        assertEquals(List.of(new NotificationTextExtractor.Text("신한카드", "신한카드(1234)승인 12,500원 05/14 스타벅스", NOW, "", false)),
                extract(big, NOW - 1000));
        assertEquals(List.of(), extract(big, NOW + 1));
        // A group summary yields nothing even with cutoff 0.
        assertEquals(List.of(), extract(builder("신한카드", "승인 1원").setGroup("g").setGroupSummary(true).build(), 0));
        assertEquals(List.of(), extract(builder("알림", "새로운 메시지가 도착했습니다").build(), 0));
        Notification inbox = builder("KB국민카드", "새 메시지 2개").setStyle(new Notification.InboxStyle()
                .addLine("KB국민카드 승인 8,000원 이디야").addLine(" ").addLine("KB국민카드 승인 4,500원 GS25")).build();
        // The blank " " inbox line is dropped, and the remaining lines are joined with a newline
        // in their added order.
        assertEquals("KB국민카드 승인 8,000원 이디야\nKB국민카드 승인 4,500원 GS25", extract(inbox, 0).get(0).body());
        Notification longOne = builder("가".repeat(250), "승인").build();
        longOne.extras.putCharSequence(Notification.EXTRA_BIG_TEXT, "승인 " + "나".repeat(13_000));
        NotificationTextExtractor.Text text = extract(longOne, 0).get(0);
        // The 250-character title is cut to 200. The 13,003-character big text (two letters, a
        // space and 13,000 more) is cut to 12,000 and sets the truncated flag.
        assertEquals(List.of(200, 12_000, true), List.of(text.title().length(), text.body().length(), text.truncated()));
    }

    @Test
    public void messagesInsideTheWindowGiveOneTextEachNewestFirst() throws Exception {
        Person shop = new Person.Builder().setName("배민").setKey("shop-1").build();
        Notification.MessagingStyle style = new Notification.MessagingStyle(new Person.Builder().setName("나").build())
                .setConversationTitle("주문")
                .addMessage("주문이 접수되었습니다. 결제금액: 15,800원", NOW - 60_000, shop)
                .addMessage("배달 출발", NOW - 30_000, shop)
                .addMessage("배달 출발", NOW - 30_000, shop)
                .addMessage("지난 주문", NOW - 7_200_000, shop)
                .addMessage("알림", NOW - 20_000, shop)
                .addMessage("픽업 준비 완료", NOW + 240_000, shop)
                .addMessage("예약 안내", NOW + 360_000, shop);
        // With the cutoff one hour back, the message two hours old is dropped. The one at NOW +
        // 240,000 is kept while the one at NOW + 360,000 is not. The plain notice at -20,000 and
        // the second identical message are also dropped.
        List<NotificationTextExtractor.Text> texts = extract(builder("배민", "새 메시지").setStyle(style).build(), NOW - 3_600_000);
        List<String> seen = new ArrayList<>();
        // Each entry is rendered as title|body|offset from NOW. The titles show the conversation
        // title and the sender name joined with " · ".
        for (NotificationTextExtractor.Text t : texts) seen.add(t.title() + "|" + t.body() + "|" + (t.postedAt() - NOW));
        assertEquals(List.of("주문 · 배민|픽업 준비 완료|240000", "주문 · 배민|배달 출발|-30000",
                "주문 · 배민|주문이 접수되었습니다. 결제금액: 15,800원|-60000"), seen);
        // The expected suffix is "#message:" plus the lowercase hex SHA-256 of the sender key, a
        // NUL character and the message text, all in UTF-8.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest("shop-1\0배달 출발".getBytes(StandardCharsets.UTF_8));
        assertEquals("#message:" + HexFormat.of().formatHex(digest), texts.get(1).identitySuffix());
        // Different message text from the same sender must give a different suffix.
        assertNotEquals(texts.get(1).identitySuffix(), texts.get(2).identitySuffix());
    }
}
