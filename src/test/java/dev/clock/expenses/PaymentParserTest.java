/*
 * Tables of notification texts are run through PaymentParser.parse at the fixed time T, and each
 * result is flattened by s into "kind amount description date reason" or "ignored". The groups
 * cover plain approvals, and cases where an amount, date or merchant is left null or flagged with
 * a reason. They also cover refunds, notices that must be ignored, order notices with their
 * sanitized snapshots, and masking by sanitize. A last group covers the line checks of
 * PaymentEvidencePolicy.
 */
package dev.clock.expenses;

import static org.junit.Assert.*;

import java.time.Instant;
import org.junit.Test;

public class PaymentParserTest {
    /**
     * Reference time: dates without a year are resolved against it, and missing or invalid dates
     * fall back to its day.
     */
    static final long T = Instant.parse("2024-05-20T12:00:00Z").toEpochMilli();
    static final String SH = "com.shcard.smartpay";

    /**
     * The tests expect hidden true to leave the amount null and add a reason about a partly
     * received notification.
     */
    static PaymentParser.Parsed p(String pkg, String title, String text, boolean hidden) {
        return PaymentParser.parse(pkg, title, text, T, hidden);
    }

    static String s(String pkg, String title, String text) {
        return s(p(pkg, title, text, false));
    }

    static String s(PaymentParser.Parsed p) {
        // The reason comes last and may be empty, so clean approvals end in a trailing space.
        return p.ignored() ? "ignored" : p.kind() + " " + p.amount() + " " + p.description() + " " + p.date() + " " + p.reason();
    }

    @Test
    public void approvalsGiveExpenseWithAmountMerchantAndDate() {
        PaymentParser.Parsed sms = p("com.android.mms", "15447200",
                "신한카드(1234)승인 홍*동 12,500원(일시불)05/14 13:22 스타벅스강남점", false);
        assertEquals("expense 12500 스타벅스강남점 2024-05-14 ", s(sms));
        // The snapshot joins title and text with a newline and masks the card digits and the
        // starred name, keeping amount, date and merchant.
        assertEquals("15447200\n신한카드[카드]승인 [이름] 12,500원(일시불)05/14 13:22 스타벅스강남점", sms.sanitized());
        // With no package, labelled amount and merchant lines supply the values.
        assertEquals("expense 45000 이마트 성수점 2024-05-25 ",
                s("", "[Web발신]", "[KB국민카드] 승인\n금액: 45,000원\n가맹점: 이마트 성수점\n05/25 10:11"));
        // A month and day later in the year than T are expected to fall in the previous year.
        assertEquals("expense 12500 스타벅스 2023-12-30 ", s("com.kakao.talk", "신한카드", "신한카드(1234)승인 12,500원 12/30 스타벅스"));
        // The amount comes from the final line, not the balance or running-total lines. With no
        // date in the text, T's day is used.
        assertEquals("expense 12500 스타벅스 2024-05-20 ", s(SH, "신한카드", "신한카드(1234)승인 스타벅스\n잔액\n50,000원\n누적 320,000원\n12,500원"));
        // A line starting with "> " is skipped, so the second approval supplies amount, date and
        // merchant.
        assertEquals("expense 12500 스타벅스 2024-05-14 ",
                s(SH, "신한카드", "> 신한카드(1234)승인 99,000원 05/10 이디야\n\n신한카드(1234)승인 12,500원 05/14 스타벅스"));
    }

    @Test
    public void doubtfulAmountsDatesAndMerchantsAreLeftToTheUser() {
        // Two approvals with different amounts leave the amount null; merchant and date come from
        // the last one.
        assertEquals("expense null 이디야 2024-05-14 금액 여러 개 · 직접 확인",
                s(SH, "신한카드", "신한카드(1234)승인 12,500원 05/14 스타벅스\n신한카드(1234)승인 8,000원 05/14 이디야"));
        // A foreign-currency approval leaves the amount null even when a won value follows in
        // parentheses.
        assertEquals("expense null AMAZON 2024-05-14 외화 · 원화 금액 확인", s(SH, "신한카드", "신한카드(1234) 해외승인 USD 12.50 (17,125원) 05/14 AMAZON"));
        assertEquals("expense null 스타벅스 2024-05-14 알림 일부만 수신 · 금액 확인",
                s(p(SH, "신한카드", "신한카드(1234)승인 12,500원 05/14 스타벅스", true)));
        // One trillion won is rejected as out of range and left null.
        assertEquals("expense null 스타벅스 2024-05-14 금액 확인", s(SH, "신한카드", "신한카드(1234)승인 1,000,000,000,000원 05/14 스타벅스"));
        // 02/30 is not a real date, so T's day is used with a date reason. Two dates keep the
        // first, with a reason.
        assertEquals("expense 12500 스타벅스 2024-05-20 날짜 확인", s(SH, "신한카드", "신한카드(1234)승인 12,500원 02/30 스타벅스"));
        assertEquals("expense 12500 스타벅스 2024-05-14 날짜 여러 개 · 직접 확인", s(SH, "신한카드", "신한카드(1234)승인 12,500원 05/14 05/15 스타벅스"));
        // Two conflicting merchant labels give the generic description and a merchant reason.
        assertEquals("expense 12500 결제 알림 2024-05-14 사용처 확인",
                s(SH, "신한카드", "신한카드(1234)승인 12,500원 05/14\n가맹점: 스타벅스\n상호: 이디야"));
    }

    @Test
    public void refundsAndCancels() {
        // Cancellation wording produces a refund with its fixed reason, whether labelled as an
        // approval cancel or a bare cancel.
        assertEquals("refund 12500 스타벅스 2024-05-14 취소 알림 · 원지출 확인", s("", "삼성카드", "삼성카드 승인취소 홍길동님 12,500원 05/14 스타벅스"));
        assertEquals("refund 12500 스타벅스 2024-05-14 취소 알림 · 원지출 확인", s(SH, "SOL페이", "취소 12,500원 05/14 스타벅스"));
        // Several reasons are joined with " · " in a fixed order.
        assertEquals("refund null 스타벅스 2024-05-14 취소 알림 · 원지출 확인 · 알림 일부만 수신",
                s(p(SH, "신한카드", "신한카드(1234)승인취소 12,500원 05/14 스타벅스", true)));
    }

    @Test
    public void noticesThatAreNotPaymentsAreIgnored() {
        // Each of these is ignored: a verification code, a declined approval, a scheduled bill, a
        // decline stated on a second line, an advertising title, a chat titled by a person and a
        // generic title.
        assertEquals("ignored", s(SH, "신한카드", "인증번호 [123456]을 입력해주세요. 결제 12,000원"));
        assertEquals("ignored", s(SH, "신한카드", "신한카드(1234) 승인거절 12,500원 한도초과 스타벅스"));
        assertEquals("ignored", s(SH, "신한카드", "5월 카드 결제 예정 금액 320,000원"));
        assertEquals("ignored", s("", "네이버페이", "스타벅스 12,500원 결제\n카드 승인 거절로 결제되지 않았습니다"));
        assertEquals("ignored", s(SH, "[광고] 신한카드", "결제하면 최대 10,000원 할인"));
        assertEquals("ignored", s("com.kakao.talk", "엄마", "스타벅스 결제 완료 12,000원"));
        assertEquals("ignored", s("", "알림", "스타벅스 이용 12,500원"));
        // A loan notice is ignored yet still counts as financial information. An interest
        // withdrawal line, by contrast, is an expense described by its label.
        String loan = "대출 금리 변경 안내\n적용 금리 4.5%\n대출 잔액 10,000,000원\n이번 달 이자 출금 완료";
        assertEquals("ignored", s("com.kbstar.kbbank", "KB국민은행", loan));
        assertTrue(PaymentParser.isFinancialInformation(loan));
        assertEquals("expense 52000 대출이자 2024-05-20 ", s("com.kbstar.kbbank", "KB국민은행", "대출이자 52,000원 출금 완료\n대출 원금 10,000,000원"));
        // True only when payment wording appears without any amount; a won or USD amount, or no
        // payment wording, gives false.
        assertTrue(PaymentParser.isAmountlessPaymentNotice("스타벅스 결제 완료 알림"));
        assertFalse(PaymentParser.isAmountlessPaymentNotice("스타벅스 12,000원 결제 완료 알림"));
        assertFalse(PaymentParser.isAmountlessPaymentNotice("USD 12.00 결제 알림"));
        assertFalse(PaymentParser.isAmountlessPaymentNotice("오늘의 날씨 알림"));
    }

    @Test
    public void kakaoOrderNotices() {
        String k = "com.kakao.talk", order = "주문이 접수되었습니다.\n주문번호: 2024051812345\n상품명: 아메리카노 포함 총 3건\n"
                + "결제금액: 15,800원\n주문일시: 24년 5월 18일 10:12";
        // The description is the product name before the word for "including", and the date comes
        // from the order-time line with its two-digit year.
        assertEquals("expense 15800 아메리카노 2024-05-18 주문 알림 · 결제 확인", s(k, "스타벅스", order));
        // Without a product line, the part of the title after " · " becomes the description.
        assertEquals("expense 15800 배달의민족 2024-05-18 주문 알림 · 결제 확인",
                s(k, "알림톡 · 배달의민족", order.replace("상품명: 아메리카노 포함 총 3건\n", "")));
        // An ellipsis after the currency adds a truncation reason but keeps the amount.
        assertEquals("expense 15800 아메리카노 2024-05-18 주문 알림 · 결제 확인 · 알림 말줄임", s(k, "스타벅스", order.replace("원", "원…")));
        assertEquals("expense null 아메리카노 2024-05-18 주문 알림 · 결제 확인 · 알림 일부만 수신 · 금액 확인", s(p(k, "스타벅스", order, true)));
        // The same order text under a person's title, a bank-transfer method, a discount note or a
        // second payment amount is ignored.
        assertEquals("ignored", s(k, "친구", order));
        assertEquals("ignored", s(k, "스타벅스", order + "\n결제수단: 무통장입금"));
        assertEquals("ignored", s(k, "스타벅스", order.replace("원", "원 (할인)")));
        assertEquals("ignored", s(k, "스타벅스", order + "\n결제금액: 3,000원"));
        // A 16-digit order number is masked as a card, yet reparsing the masked snapshot still
        // gives the same expense.
        String snapshot = PaymentParser.sanitize("스타벅스\n" + order.replace("2024051812345", "1234567890123456"));
        assertTrue(snapshot.contains("주문번호: [카드]"));
        assertEquals("expense 15800 아메리카노 2024-05-18 주문 알림 · 결제 확인", s(PaymentParser.reparseOrderSnapshot(snapshot, T)));
        assertEquals("expense 15800 아메리카노 2024-05-18 주문 알림 · 결제 확인",
                s(PaymentParser.reparseOrderSnapshot(PaymentParser.sanitize("스타벅스\n" + order), T)));
        // A reference time of 0 makes reparseOrderSnapshot return null.
        assertNull(PaymentParser.reparseOrderSnapshot(snapshot, 0));
        // substring(5) drops the title line, and that text alone is ignored.
        assertEquals("ignored", s(k, "스타벅스", snapshot.substring(5)));
    }

    @Test
    public void maskingOfCardPhoneAccountAndNames() {
        // Card, phone (including a +82 form and a landline), account, parenthesized four digits
        // and three name forms are each replaced by a bracket tag. The short link is removed,
        // leaving a double space. Amounts, dates and times are kept.
        assertEquals("카드 [카드] 연락처 [전화] [전화] [전화] 계좌 [계좌] [카드] [이름] [이름] [이름]  12,500원 05/14 13:22",
                PaymentParser.sanitize("카드 1234-5678-9012-3456 연락처 010-1234-5678 +82 10-1234-5678 02-123-4567 계좌 110-123-456789 "
                        + "(1234) 홍길동님 고객명: 김철수 이*수 https://t.co/ab12345 12,500원 05/14 13:22"));
        // sanitize caps its output at 1,200 characters.
        assertEquals(1200, PaymentParser.sanitize("가".repeat(1300)).length());
    }

    @Test
    public void evidenceLinesTellEventsFromConditionsAndRefunds() {
        // In these five cases, the second flag equals the boolean argument and the third marks
        // cancel wording. The first marks a counted event: bare approval wording needs the
        // argument to count, while completion and approval-cancel wording count without it.
        assertEquals(new PaymentEvidencePolicy.Line(true, false, true, false), PaymentEvidencePolicy.inspect("승인취소", false));
        assertEquals(new PaymentEvidencePolicy.Line(true, false, false, false), PaymentEvidencePolicy.inspect("결제 완료", false));
        assertEquals(new PaymentEvidencePolicy.Line(false, false, false, false), PaymentEvidencePolicy.inspect("승인", false));
        assertEquals(new PaymentEvidencePolicy.Line(true, true, false, false), PaymentEvidencePolicy.inspect("승인", true));
        assertEquals(new PaymentEvidencePolicy.Line(false, true, true, false), PaymentEvidencePolicy.inspect("취소", true));
        // Scheduled, conditional, after-completion, declined and requested-cancel wording each
        // block the line.
        for (String blocked : new String[] {"결제 예정", "카드 이용 시 할인", "결제 완료 후 포인트 적립", "결제 승인 거절", "카드 승인 취소 요청"})
            assertTrue(blocked, PaymentEvidencePolicy.inspect(blocked, true).blocked());
        // A trailing next-billing-date clause does not block a completed payment.
        assertEquals(new PaymentEvidencePolicy.Line(true, true, false, false), PaymentEvidencePolicy.inspect("결제 완료, 다음 결제일 06/15", true));
        assertTrue(PaymentEvidencePolicy.hasConditionalEvent("결제 시 5% 적립"));
        assertFalse(PaymentEvidencePolicy.hasConditionalEvent("결제 완료"));
        // Card withdrawal wording counts as an event subject; loan-repayment or
        // deposit-and-withdrawal listing wording does not.
        assertTrue(PaymentEvidencePolicy.hasEventSubject("체크카드 출금"));
        assertFalse(PaymentEvidencePolicy.hasEventSubject("대출금 상환 안내"));
        assertFalse(PaymentEvidencePolicy.hasEventSubject("입출금 내역"));
    }
}
