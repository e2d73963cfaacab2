/*
 * Decides whether a posted notification looks like a real money movement worth uploading. It uses
 * Korean and English keyword patterns, whether the sender or header looks financial, and an
 * explicit-money check delegated to NotificationTransportText. Checks run in a fixed order:
 * rejections for one-time codes, ads and promotions first, then acceptance rules.
 */
package dev.clock.expenses;

import java.util.regex.Pattern;

public final class NotificationCandidatePolicy {
    private NotificationCandidatePolicy() { }

    private static final Pattern OTP = Pattern.compile(
            "인증\\s*(?:번호|코드)|인증을?\\s*위한|일회용\\s*(?:비밀번호|번호)|"
                    + "verification\\s*code|one[ -]?time\\s*(?:password|code)|\\bOTP\\b",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern AD = Pattern.compile(
            "\\(광고\\)|\\[광고\\]|\\(AD\\)|무료\\s*수신거부",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern PROMOTION = Pattern.compile(
            "쿠폰|캐시백|혜택|적립\\s*이벤트",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern BARE_APPROVAL = Pattern.compile(
            "승인|출금|환불|취소|\\b(?:approved|charged|refunded)\\b",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern ACTUAL = Pattern.compile(
            "(?:결제|승인|출금|이체|입금|환불|취소|주문)\\s*(?:완료|되었|됐|처리)|"
                    + "해외승인|카드승인|정상적으로\\s*접수|"
                    + "\\b(?:paid|purchased|approved|charged|refunded)\\b",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern PAYMENT = Pattern.compile(
            "결제|승인|출금|구매|지불|청구|카드\\s*대금|환불|취소|이체|입금|주문|대출|금리|상환|"
                    + "\\b(?:payment|purchase|paid|approval|charged|refund|debit|withdrawal)\\b",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern FINANCE_SENDER = Pattern.compile(
            "카드|은행|뱅크|페이|증권|금융|card|bank|pay|hyundai|hanacard|shcard|kbcard|wooricard|"
                    + "samsungcard|lottecard|nhcard|toss|kakaobank|kbstar",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern FINANCE_HEADER = Pattern.compile(
            "(?im)^\\s*\\[(?:(?:현대|신한|삼성|KB국민|국민|우리|롯데|하나|NH농협|비씨|BC)\\s*"
                    + "카드|(?:국민|우리|신한|하나|농협|기업|카카오|토스)\\s*(?:은행|뱅크)|"
                    + "네이버페이|카카오페이)\\]");
    /**
     * Any single digit counts, so for finance sources an amount or a card suffix is enough.
     */
    private static final Pattern NUMBER = Pattern.compile("\\d");

    public static boolean shouldUpload(String sender, String title, String text) {
        String safeTitle = title == null ? "" : title;
        String safeText = text == null ? "" : text;
        // Null title or text become empty strings. The joined body is what every content pattern
        // scans.
        String body = safeTitle + "\n" + safeText;
        if (body.isBlank() || OTP.matcher(body).find()) return false;
        boolean actual = ACTUAL.matcher(body).find();
        // Ads are rejected unless they also contain wording for a completed transaction.
        if (AD.matcher(body).find() && !actual) return false;
        // Sender and title are matched together against the sender list. For example, sender
        // "com.example.bank" matches "bank", so finance is true.
        boolean finance = FINANCE_SENDER.matcher((sender == null ? "" : sender) + "\n" + safeTitle).find()
                || FINANCE_HEADER.matcher(body).find();
        // A promotion passes only if it reports a completed transaction, or comes from a finance
        // source and also mentions approval, withdrawal, refund or cancellation.
        if (PROMOTION.matcher(body).find() && !actual
                && (!finance || !BARE_APPROVAL.matcher(body).find())) return false;
        // Continuing the example, a title "승인 12,000" then has a digit and returns true here.
        if (finance && (NUMBER.matcher(body).find() || PAYMENT.matcher(body).find())) return true;
        if (actual) return true;
        boolean money = NotificationTransportText.hasExplicitMoney(body);
        if (money && PAYMENT.matcher(body).find()) return true;
        // For non-finance sources without completed-transaction wording, an explicit amount is
        // enough unless the sender name looks like a messaging app.
        boolean messenger = sender != null && sender.matches(
                "(?i).*(?:kakao\\.talk|messaging|messages|telegram|whatsapp|signal).*");
        return !messenger && money;
    }

    public static String sanitized(String value) {
        return NotificationTransportText.sanitized(value, NotificationTransportText.MAX_BODY).value();
    }
}
