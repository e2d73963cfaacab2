/*
 * Turns a notification's title and body into a Parsed result that either marks the notification as
 * ignored or gives its kind, date, description, amount, a review reason and a masked copy of the
 * text. parse masks the text and rejects verification, advertising, declined and pending notices.
 * It then tries fixed order-acceptance rules and, if they do not apply, runs the general
 * line-by-line path. That path keeps non-quoted evidence lines, collects amounts not tied to
 * balance, limit or point wording, and asks paymentEvidence whether any line shows a payment or
 * refund. It then derives the date and merchant from the same lines. All fields are static final
 * Patterns, so the static methods share no mutable state.
 */
package dev.clock.expenses;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** 결제가 확실할 때만 동작하는 최소 파서. */
public final class PaymentParser {
    /**
     * Result of every parse path. An ignored result always carries kind "unknown", a null amount
     * and empty strings apart from the date. A non-ignored result has kind "expense" or "refund".
     * Its amount is null whenever the value is ambiguous, hidden or foreign, and its non-empty
     * reason tells the user what to check by hand.
     */
    public record Parsed(
            boolean ignored,
            String kind,
            String date,
            String description,
            Long amount,
            String reason,
            String sanitized) {}
    /**
     * Raw alternation fragment, not a Pattern: approval, payment, cancel, refund, card and notice
     * vocabulary that FINANCIAL_WORD repeats so that runs such as a card type followed by "승인" are
     * removed as one token.
     */
    private static final String PAYMENT_META_WORD =
            "승인|결제|구매|사용|이용|출금|취소|환불|일시불|할부|체크|신용|해외|국내|"
                    + "카드|원화|금액|알림|안내|내역|통지|정보|완료|발신";
    /**
     * Raw alternation of card issuers, banks, pay services and card networks. Spaces are allowed
     * inside multi-word names. It is wrapped with letter lookarounds in PROVIDER_TOKEN and
     * ATTACHED_PROVIDER_HEADER.
     */
    private static final String PROVIDER_WORD = "(?:(?:KB\\s*)?국민|(?:NH\\s*)?농협|(?:IBK\\s*)?기업|신한|삼성|현대|롯데|"
            + "우리|하나|비씨|BC|KB|NH|수협|우체국|씨티|SC\\s*제일|카카오|토스|네이버)\\s*(?:카드|은행|뱅크|페이)|"
            + "카카오\\s*페이|네이버\\s*페이|삼성\\s*페이|토스(?:\\s*(?:뱅크|페이))?|"
            + "KB\\s*Pay|NH\\s*Pay|페이북|새마을금고|신협|VISA|MASTER\\s*CARD|MASTERCARD|"
            + "AMEX|AMERICAN\\s*EXPRESS|JCB|UNION\\s*PAY";
    // 천 단위 쉼표가 있는 금액도 하나의 숫자로 읽는다.
    private static final Pattern MONEY = Pattern.compile(
            "(?<![0-9,.+\\-])([0-9]{1,3}(?:,[0-9]{3})+|[0-9]{1,12})"
                    + "\\s*(?:원|KRW)(?![A-Za-z0-9])",
            Pattern.CASE_INSENSITIVE);
    /**
     * Context words for amounts that are not the spend itself, such as cumulative, balance, limit,
     * discount, points, cashback, billing and expected. parse tests them against the 14 characters
     * before an amount, so "잔액 5,000원" is skipped.
     */
    private static final Pattern EXCLUDED_MONEY = Pattern.compile(
            "누적|잔액|한도|할인|적립|포인트|캐시백|총\\s*이용|청구|예정|보유|" + "최대|최소|예상");
    // 인증번호·로그인·광고 알림은 무시한다.
    private static final Pattern IGNORE = Pattern.compile(
            "인증\\s*(?:번호|코드)|(?<![A-Za-z])OTP(?![A-Za-z])|일회용\\s*비밀번호|"
                    + "로그인\\s*(?:코드|알림)|verification\\s*code|\\[\\s*광고\\s*\\]|"
                    + "\\(\\s*광고\\s*\\)|(?:\\[|\\()\\s*AD\\s*(?:\\]|\\))",
            Pattern.CASE_INSENSITIVE);
    /**
     * Group 1 is an optional 20xx year, group 2 the month (1–12) and group 3 the day (1–31). The
     * regex does not check month length, so "2/30" matches and fails later in LocalDate.of. The
     * lookarounds stop matches inside longer words or numbers.
     */
    private static final Pattern DATE = Pattern.compile("(?<![A-Za-z0-9])(?:(20[0-9]{2})[./-])?"
            + "(0?[1-9]|1[0-2])[./-](0?[1-9]|[12][0-9]|3[01])(?![0-9])");
    /**
     * Any currency code or symbol anywhere in the text. It does not need a number next to it, so a
     * lone "$" is enough to drop the amount.
     */
    private static final Pattern FOREIGN =
            Pattern.compile("(?:USD|JPY|EUR|CNY|달러|엔화|유로|\\$|€|¥)", Pattern.CASE_INSENSITIVE);
    /**
     * Matches only a whole dot-delimited package segment. For example, "com.example.card" matches
     * through ".card" at the end, while "com.cardx" does not.
     */
    private static final Pattern FINANCIAL_PACKAGE =
            Pattern.compile("(?:^|[.])(?:shinhan|shcard|samsungcard|hyundaicard|kbstar|kbcard|"
                    + "wooribank|wooricard|hanabank|kebhana|nhcard|nhbank|nh|lottecard|bccard|"
                    + "ibk|kakaobank|kakaopay|toss|bank|card)(?:[.]|$)", Pattern.CASE_INSENSITIVE);
    /**
     * Brand name followed by a card, bank or pay suffix, or one of three standalone pay names.
     * This is the brand test behind financialContext and the messenger rule in paymentEvidence.
     */
    private static final Pattern FINANCIAL_BRAND = Pattern.compile(
            "(?:신한|삼성|현대|롯데|우리|국민|하나|농협|비씨|기업|카카오|KB|NH|BC)\\s*(?:카드|은행|뱅크|페이)|"
                    + "카카오페이|네이버페이|토스",
            Pattern.CASE_INSENSITIVE);
    // 메신저 앱 패키지.
    private static final Pattern MESSAGING_PACKAGE = Pattern.compile(
            "^(?:com\\.kakao\\.talk|com\\.whatsapp(?:\\..*)?|org\\.telegram\\..*|"
                    + "com\\.facebook\\.orca|com\\.discord|com\\.Slack|"
                    + "com\\.microsoft\\.teams|com\\.google\\.android\\.apps\\.messaging|"
                    + "com\\.samsung\\.android\\.messaging)$",
            Pattern.CASE_INSENSITIVE);
    /**
     * Masked card fragments: three to eight digits or masks in parentheses, "카드" plus four digits
     * or masks, four digits or masks before an approval or usage verb, or a Hangul name with mask
     * characters.
     */
    private static final Pattern CARD_HINT =
            Pattern.compile("\\([0-9*＊●]{3,8}\\)|카드\\s*[0-9*＊●]{4}|"
                    + "[0-9*＊●]{4}\\s*(?:승인|사용|이용)|[가-힣][*＊●]+[가-힣]?");
    // 대출·금리 안내처럼 결제가 아닌 금융 정보.
    private static final Pattern FINANCIAL_INFORMATION = Pattern.compile(
            "(?:금리|이자율)(?:가|를|에|은|의)?\\s*(?:확인|조회|안내|산정|산출|변경|정보|"
                    + "상세|적용|인하|인상|변동|갱신)|"
                    + "(?:적용|기준|가산|최종|우대|변경된)\\s*(?:금리|이자율)|"
                    + "대출[^\\r\\n]{0,50}(?:금리|이자율)|"
                    + "대출\\s*(?:정보|금액|잔액|원금|조건|기간|한도|안내)|"
                    + "(?:이용|사용)\\s*중(?:인)?\\s*(?:카드\\s*)?대출");
    /**
     * First branch: a payment verb followed within 60 characters on the same line by a hearsay
     * ending. Second branch: a line led by a news, comment, chat or share label and a colon.
     * evidenceLines drops such lines.
     */
    private static final Pattern QUOTED_EVENT = Pattern.compile(
            "(?:결제|승인|출금)[^\\r\\n]{0,60}(?:했대|했다더라|했다고|라고" + "\\s*(?:말|하|알려))|"
                    + "^\\h*(?:뉴스|기사|보도|댓글|채팅|공유)\\h*[:：]" + "[^\\r\\n]*(?:승인|결제|출금)");
    /**
     * A line that starts with a quote mark or '>' opens a quoted block, and evidenceLines keeps
     * skipping lines until the next blank line.
     */
    private static final Pattern QUOTE_START = Pattern.compile("^\\h*[\"“‘>]");
    // 남의 주문·결제를 전하는 말.
    private static final Pattern REPORTED_ORDER =
            Pattern.compile("(?:주문|결제)[^\\r\\n]{0,60}(?:했어|했대|했다고|했는데|받았어)");

    /**
     * Not-yet-completed wording: unpaid, scheduled, requested, waiting or "before payment", or
     * tomorrow / next week / next month wording followed later on the line by a payment verb.
     */
    private static final Pattern PENDING_PAYMENT = Pattern.compile("미\\s*결제|(?:결제|승인|출금|이체|입금|납부|"
            + "환불|취소)\\s*(?:예정|예고|요청|대기|미완료|할\\s*예정|될|됩니다)|"
            + "(?:결제|출금|납부)\\s*전(?:\\s|$)|(?:예정|예약)\\s*(?:결제|출금|납부|금액)|"
            + "(?:내일|모레|다음\\s*(?:주|달|월))[^\\r\\n]*(?:결제|출금|납부|이체)");

    // 카카오톡 주문 접수 알림 문구.
    private static final Pattern ORDER_ACCEPTED =
            Pattern.compile("(?m)^\\h*(?:[-•·■]\\h*)?주문(?:이|가)?\\h*"
                    + "(?:정상적으로\\h*)?접수\\h*(?:되었습니다|되었어요|됐습니다|됐어요|완료(?:되었습니다|됨)?)[.!。\\h]*$");

    // 주문 알림의 고정 필드 줄.
    private static final Pattern ORDER_NUMBER = Pattern
            .compile("(?m)^\\h*(?:[-•·■]\\h*)?주문\\h*번호\\h*[:：]" + "\\h*[A-Za-z0-9][A-Za-z0-9_-]{5,39}\\h*$");
    /**
     * Stored snapshots have passed through sanitize, which can turn a long order number, whole or
     * in part, into "[카드]", "[전화]" or "[계좌]". This form is only accepted when a snapshot is
     * reparsed.
     */
    private static final Pattern REDACTED_ORDER_NUMBER = Pattern
            .compile("(?m)^\\h*(?:[-•·■]\\h*)?주문\\h*번호\\h*[:：]" + "\\h*[A-Za-z0-9_-]*\\[(?:카드|전화|계좌)\\]"
                    + "(?:[A-Za-z0-9_-]|\\[(?:카드|전화|계좌)\\])*\\h*$");
    /**
     * Group 1 is the product value up to the end of the line. It is used with matches() on single
     * lines and with find() on whole texts, where (?m) anchors each line.
     */
    private static final Pattern ORDER_PRODUCT =
            Pattern.compile("(?m)^\\h*(?:[-•·■]\\h*)?상품\\h*명\\h*[:：]" + "\\h*([^\\r\\n]+)$");
    /**
     * Group 1 may be empty. orderNotice requires it to be exactly one KRW amount, optionally
     * followed by a trailing ellipsis.
     */
    private static final Pattern ORDER_AMOUNT =
            Pattern.compile("(?m)^\\h*(?:[-•·■]\\h*)?결제\\h*금액\\h*[:：]" + "\\h*([^\\r\\n]*)$");
    /**
     * Year may be two digits or 20xx. orderNotice adds 2000 to two-digit years, so "24년 3월 5일"
     * becomes the fifth of March in year 2024.
     */
    private static final Pattern ORDER_DATE = Pattern
            .compile("(?m)^\\h*(?:[-•·■]\\h*)?주문\\h*일(?:자|시)?\\h*[:：]" + "\\h*([0-9]{2}|20[0-9]{2})년\\h*"
                    + "([0-9]{1,2})월\\h*([0-9]{1,2})일");

    // 미결제·연기·무통장·가상계좌와 환불·배송 안내는 결제 확인 대상이 아니다.
    private static final Pattern ORDER_UNPAID = Pattern.compile("미\\s*결제|결제\\s*(?:대기|예정|요청|전(?:\\s|$)|"
            + "미완료)|입금\\s*(?:대기|예정|요청|전(?:\\s|$))|무통장|가상\\s*계좌|" + "(?:주문|결제)\\s*취소|환불|반품|"
            + "(?:배송|발송|출고)\\s*(?:완료|시작|중|안내)");
    /**
     * Calls to buy, pay, use a coupon, join a promotion or take part in an event.
     * promotionalAction does not count a bare "프로모션" or an event participation / period phrase as
     * promotional.
     */
    private static final Pattern ORDER_PROMOTION = Pattern.compile("구매\\s*(?:하세요|하면)|결제\\s*(?:하면|하시면|혜택)|"
            + "쿠폰\\s*(?:받기|발급)|프로모션|이벤트\\s*(?:참여|기간)");
    /**
     * Matched against the whole first title segment. A generic friend, chat, group, share or
     * forwarded label there makes orderNotice return an ignored result.
     */
    private static final Pattern ORDER_CHAT_TITLE = Pattern.compile("^(?:친구(?:\\h*[0-9]+)?|채팅|단체\\h*채팅|공유|"
            + "전달(?:된\\h*메시지)?)$");
    /**
     * Provider names not glued to other Latin or Hangul letters, so a provider name inside a
     * longer word is left alone.
     */
    private static final Pattern PROVIDER_TOKEN =
            Pattern.compile("(?<![A-Za-z가-힣])(?:" + PROVIDER_WORD + ")(?![A-Za-z가-힣])",
                    Pattern.CASE_INSENSITIVE);
    // 뒤에 결제 안내 단어가 붙어 쓰인 카드사 이름.
    private static final Pattern ATTACHED_PROVIDER_HEADER =
            Pattern.compile("(?<![A-Za-z가-힣])((?:" + PROVIDER_WORD + "))"
                    + "(?=(?:해외|국내|신용|체크|승인|결제|이용|사용|알림|안내))", Pattern.CASE_INSENSITIVE);
    /**
     * Label line for the merchant, store or place of use, with an optional bullet and a colon or
     * whitespace separator. Group 1 is the value and may be empty, in which case
     * cleanMerchantValue discards it.
     */
    private static final Pattern MERCHANT_FIELD = Pattern.compile(
            "^\\h*(?:[-•·■]\\h*)?" + "(?:(?:이용|사용|결제)\\h*)?"
                    + "(?:가맹점(?:\\h*명)?|사용처|이용처|결제처|"
                    + "상호(?:\\h*명)?|매장(?:\\h*명)?|merchant(?:\\h*name)?|store(?:\\h*name)?)"
                    + "\\h*(?:[:：]\\h*|\\h+)(.*)$",
            Pattern.CASE_INSENSITIVE);
    /**
     * Label-plus-colon lines for sender, card details, payment method, member or holder name,
     * approval and transaction numbers or dates, currency and support contacts. Such lines never
     * supply an amount or a merchant.
     */
    private static final Pattern FINANCIAL_METADATA = Pattern.compile("^\\h*(?:[-•·■]\\h*)?" + "(?:발신(?:자)?|카드\\h*(?:사|명|번호|종류|정보)|"
            + "(?:이용|사용)\\h*카드|결제\\h*(?:수단|방법)|납부\\h*방법|" + "회원(?:명|번호)?|고객(?:명|번호)?|성명|이름|명의(?:자)?|예금주|"
            + "승인\\h*(?:번호|일자|일시|국가)|거래\\h*(?:번호|일자|일시)|" + "결제\\h*(?:일자|일시)|통화|고객센터|상담(?:전화)?|문의)"
            + "\\h*[:：]", Pattern.CASE_INSENSITIVE);
    /**
     * One or more meta words in a row, or "Web발신", as a standalone token. It is used to strip
     * boilerplate so that only merchant words remain.
     */
    private static final Pattern FINANCIAL_WORD =
            Pattern.compile("(?<![A-Za-z가-힣])(?:(?:" + PAYMENT_META_WORD + ")"
                    + "(?:\\s*(?:" + PAYMENT_META_WORD + "))*|Web\\s*발신)" + "(?![A-Za-z가-힣])", Pattern.CASE_INSENSITIVE);
    /**
     * Currency before or after a number with optional decimals, such as "USD 12.50" or "3,000엔화".
     * Currency symbols count only in front of the number.
     */
    private static final Pattern FOREIGN_MONEY = Pattern
            .compile("(?:USD|JPY|EUR|CNY|달러|엔화|유로|\\$|€|¥)\\s*[0-9][0-9,]*(?:\\.[0-9]+)?|"
                    + "[0-9][0-9,]*(?:\\.[0-9]+)?\\s*(?:USD|JPY|EUR|CNY|달러|엔화|유로)", Pattern.CASE_INSENSITIVE);

    /**
     * Matches the start of a line made of the name placeholder, an optional honorific, an issuer,
     * up to eight words, and then approval, approval cancel or payment complete. The lookahead
     * requires end of line or an amount right after. replaceFirst then removes only this header,
     * and the amount and merchant words stay in the line.
     */
    private static final Pattern GREETED_CARD_APPROVAL = Pattern.compile("^\\h*\\[이름\\](?:\\h*(?:고객)?님)?\\h*"
            + "[,，]?\\h*(?:(?:KB\\h*)?국민|(?:NH\\h*)?농협|(?:IBK\\h*)?기업|"
            + "현대|신한|삼성|롯데|우리|하나|비씨|BC|KB|NH|씨티|수협)(?:\\h*카드)?\\h+"
            + "(?:[A-Za-z0-9가-힣+*_-]+\\h+){0,8}?(?:해외|국내)?\\h*"
            + "(?:승인(?:\\h*취소)?|결제\\h*완료)\\h*" + "(?=(?:$|(?:USD|JPY|EUR|CNY|달러|엔화|유로|\\$|€|¥)\\h*[0-9]|"
            + "[0-9][0-9,]*(?:\\.[0-9]+)?\\h*(?:원|KRW|USD|JPY|EUR|CNY)))", Pattern.CASE_INSENSITIVE);

    /**
     * Convenience overload with an empty package. With no package, the package patterns cannot
     * match, and orderNotice returns null straight away because its package gate fails.
     */
    public static Parsed parse(String title, String text, long receivedAt, boolean detailsHidden) {
        return parse("", title, text, receivedAt, detailsHidden);
    }

    public static Parsed parse(String pkg, String title, String text,
            long receivedAt, boolean detailsHidden) {
        // Nulls become empty strings. The title becomes the first evidence line, so title words
        // count as line evidence too.
        String raw = Objects.toString(title, "") + "\n" + Objects.toString(text, "");
        // The masked copy is returned only in non-ignored results.
        String sanitized = sanitize(raw);
        // Fallback date is the receive day in the system time zone. It is replaced only if a
        // payment date parses below.
        String date = Instant.ofEpochMilli(receivedAt).atZone(ZoneId.systemDefault()).toLocalDate()
                .toString();
        // Runs before the order rules, so a declined, verification or pending order notice also
        // ends as ignored.
        if (blocksAlternatePresentation(title, text))
            return ignoredOrder(date);
        // The final false refuses redacted order numbers, which only reparseOrderSnapshot accepts.
        // Any non-null result, ignored or not, ends parse here.
        Parsed order = orderNotice(pkg, Objects.toString(title, ""), raw, sanitized, date,
                detailsHidden, false);
        if (order != null)
            return order;
        // Keeps blank lines and drops quoted blocks and hearsay lines. All later steps read only
        // these lines, never the raw text.
        List<String> evidenceLines = evidenceLines(raw);
        String evidenceText = String.join("\n", evidenceLines);
        boolean financialInformation = isFinancialInformation(evidenceText);
        boolean financialContext = financialContext(pkg, Objects.toString(title, ""), evidenceText);
        List<Long> amounts = new ArrayList<>();
        boolean previousLineExcludedMoney = false;
        String amountLine = null;
        for (String line : evidenceLines) {
            // Metadata and product-field lines are skipped without resetting
            // previousLineExcludedMoney, so a label line cannot break the link between an excluded
            // word and the amount on the next line.
            if (FINANCIAL_METADATA.matcher(line).find()
                    || ORDER_PRODUCT.matcher(line).matches())
                continue;
            // A blocked line clears the flag, so an amount after it is not treated as belonging to
            // an earlier excluded label.
            if (lineEvidence(line, financialContext).blocked()) {
                previousLineExcludedMoney = false;
                continue;
            }
            // 대출·금리 같은 정보 문맥은 직접 결제 금액이 아니면 저장하지 않는다.
            if (financialInformation && !hasDirectPaymentAmount(line))
                continue;
            var money = MONEY.matcher(line);
            while (money.find()) {
                // Looks only 14 characters back for an excluded word, so a distant balance word
                // earlier on the same line does not suppress this amount.
                String before = line
                        .substring(Math.max(0, money.start() - 14), money.start());
                // Also skips an amount followed by a bracketed excluded word, such as
                // "3,000원(누적)".
                if (EXCLUDED_MONEY.matcher(before).find()
                        || line.substring(money.end()).matches("^\\s*[\\[(]\\s*"
                                + "(?:누적|잔액|한도|할인|적립|포인트|청구).*$"))
                    continue;
                // An amount that starts its line right after a line with an excluded word but no
                // amount is taken as that label's value. For example, "누적 금액" followed by
                // "52,000원" yields nothing.
                if (previousLineExcludedMoney
                        && line.substring(0, money.start()).trim().isEmpty())
                    continue;
                try {
                    // The unlimited comma form can exceed a long, for example seven comma groups.
                    // parseLong then throws, and the amount is silently dropped.
                    long parsed = Long.parseLong(money.group(1).replace(",", ""));
                    if (parsed > 0 && parsed <= 999_999_999_999L) {
                        amounts.add(parsed);
                        // Tracks the last line that gave an accepted amount. It is used for the
                        // date lines and as the merchant fallback.
                        amountLine = line;
                    }
                } catch (NumberFormatException ignored) {
                }
            }
            // Set only when the line has an excluded word and no amount-shaped text at all.
            previousLineExcludedMoney = EXCLUDED_MONEY.matcher(line).find()
                    && !MONEY.matcher(line).find();
        }
        // hasReportableAmount decides whether lines that are generic but not concrete may count.
        PaymentEvidence evidence = paymentEvidence(pkg, Objects.toString(title, ""), evidenceText,
                !amounts.isEmpty(), financialInformation);
        // Same shape as ignoredOrder.
        if (!evidence.payment())
            return new Parsed(true, "unknown", date, "", null, "", "");
        String kind = evidence.refund() ? "refund" : "expense";
        // Exactly one amount is kept. The same value appearing twice still counts as two, so the
        // amount becomes null with the multiple-amounts reason.
        Long amount = amounts.size() == 1 ? amounts.get(0) : null;
        String reason = amount == null ? amounts.size() > 1 ? "금액 여러 개 · 직접 확인" : "금액 확인" : "";
        // Advisory, blocked and metadata lines are left out, so currency words in a currency label
        // line or a conditional offer do not trigger the foreign rule or the date fallback.
        String reasoningText = evidenceLines.stream()
                .filter(line -> !isAdvisoryOnlyLine(line)
                        && !lineEvidence(line, financialContext).blocked()
                        && !FINANCIAL_METADATA.matcher(line).find())
                .collect(java.util.stream.Collectors.joining("\n"));
        if (FOREIGN.matcher(reasoningText).find()) {
            reason = "외화 · 원화 금액 확인";
            amount = null;
        }
        // Partial notifications never keep an amount, even a single clean one.
        if (detailsHidden) {
            reason = "알림 일부만 수신 · 금액 확인";
            amount = null;
        }
        // A refund replaces any earlier reason text but keeps the amount chosen above.
        if (kind.equals("refund"))
            reason = "취소 알림 · 원지출 확인" + (detailsHidden ? " · 알림 일부만 수신" : "");
        // Dates are looked for first in concrete lines and the amount line. reasoningText is the
        // fallback, so a due date in an unrelated line loses to one beside the payment.
        List<String> paymentDateLines = new ArrayList<>();
        for (String line : evidenceLines)
            if (lineEvidence(line, financialContext).concrete() || line.equals(amountLine))
                paymentDateLines.add(line);
        var dateMatcher = DATE.matcher(String.join("\n", paymentDateLines));
        boolean hasPaymentDate = dateMatcher.find();
        if (!hasPaymentDate) {
            dateMatcher = DATE.matcher(reasoningText);
            hasPaymentDate = dateMatcher.find();
        }
        if (hasPaymentDate) {
            String firstParsedDate = dateMatcher.group();
            try {
                LocalDate receivedOn = LocalDate.parse(date);
                // A year-less date takes the receive year. For a notice received in early January,
                // "12/30" lies more than a week ahead and is moved back to the previous December.
                LocalDate paidOn = LocalDate.of(
                        dateMatcher.group(1) == null ? receivedOn.getYear()
                                : Integer.parseInt(dateMatcher.group(1)),
                        Integer.parseInt(dateMatcher.group(2)),
                        Integer.parseInt(dateMatcher.group(3)));
                // 연도 없는 날짜가 수신일보다 일주일 넘게 미래면 지난해로 본다.
                if (dateMatcher.group(1) == null
                        && paidOn.isAfter(receivedOn.plusDays(7)))
                    paidOn = paidOn.minusYears(1);
                // Only a date that parses replaces the receive day.
                date = paidOn.toString();
            } catch (RuntimeException ignored) {
                reason = reason.isEmpty() ? "날짜 확인" : reason + " · 날짜 확인";
            }
            // Continues the same matcher and compares raw text. A repeated "12/30" is fine, but
            // "5/3" next to "05/03" is reported as several dates.
            while (dateMatcher.find())
                if (!firstParsedDate.equals(dateMatcher.group())) {
                    reason = reason.isEmpty() ? "날짜 여러 개 · 직접 확인" : reason + " · 날짜 여러 개 · 직접 확인";
                    break;
                }
        }
        // Both inputs are masked first, so card, phone and account digits cannot end up in the
        // description.
        String rawMerchant = merchant(sanitize(evidenceText),
                amountLine == null ? null : sanitize(amountLine));
        // "사용처 확인" is added only when no other reason is set, but the fallback description is
        // always used.
        if (rawMerchant.isEmpty()) {
            if (reason.isEmpty())
                reason = "사용처 확인";
            rawMerchant = "결제 알림";
        }
        return new Parsed(false, kind, date, rawMerchant, amount, reason, sanitized);
    }

    /** 카카오톡 주문 접수 알림만 고정 규칙으로 판정한다. 주문 알림이 아니면 null. */
    private static Parsed orderNotice(String pkg, String title, String text, String sanitized,
            String date, boolean detailsHidden, boolean redactedSnapshotAllowed) {
        // Quoted blocks and hearsay lines are removed before the three gates: the fixed messenger
        // package, an acceptance line and an order-number line.
        String evidence = String.join("\n", evidenceLines(text));
        if (!"com.kakao.talk".equals(pkg) || !ORDER_ACCEPTED.matcher(evidence).find()
                || !(ORDER_NUMBER.matcher(evidence).find() || redactedSnapshotAllowed
                        && REDACTED_ORDER_NUMBER.matcher(evidence).find()))
            return null;
        // Splits on " · " or " | " surrounded by horizontal whitespace and keeps the first
        // segment.
        String firstTitlePart = title.trim().split("\\h+[·|]\\h+", 2)[0];
        if (ORDER_CHAT_TITLE.matcher(firstTitlePart).matches())
            return ignoredOrder(date);

        // Reads raw lines, quoted ones included, so relayed order talk anywhere in the text makes
        // the whole notice ignored.
        for (String line : text.split("[\\r\\n]+")) {
            if (literalNameField(line))
                continue;
            if (REPORTED_ORDER.matcher(line).find())
                return ignoredOrder(date);
        }
        // Unpaid, refund, shipping or promotional wording on any evidence line outside name fields
        // ends in ignored.
        for (String line : evidenceLines(text)) {
            if (literalNameField(line))
                continue;
            if (ORDER_UNPAID.matcher(line).find() || promotionalAction(line))
                return ignoredOrder(date);
        }
        // Counts every amount field. A notice with two amount lines is ignored even if both values
        // match.
        Matcher amounts = ORDER_AMOUNT.matcher(evidence);
        Long amount = null;
        int amountLines = 0;
        boolean amountMayBeClipped = false;
        while (amounts.find()) {
            amountLines += 1;
            String value = amounts.group(1).trim();
            // A trailing "..." or "…" is removed and noted, since the value may have been cut off.
            if (value.matches(".*(?:\\.{3}|…)$")) {
                value = value.replaceFirst("(?:\\.{3}|…)$", "").trim();
                amountMayBeClipped = true;
            }
            // The whole value must be one KRW amount. "12,000원" passes, while "12,000원 (쿠폰)" or an
            // empty value makes the notice ignored.
            Matcher sole = MONEY.matcher(value);
            if (!sole.matches())
                return ignoredOrder(date);
            try {
                long parsed = Long.parseLong(sole.group(1).replace(",", ""));
                if (parsed <= 0 || parsed > 999_999_999_999L)
                    return ignoredOrder(date);
                amount = parsed;
            } catch (NumberFormatException error) {
                return ignoredOrder(date);
            }
        }
        // A currency mark anywhere in the evidence makes the notice ignored, rather than flagged
        // for review.
        if (amountLines != 1 || amount == null || FOREIGN.matcher(evidence).find())
            return ignoredOrder(date);
        String reason = amountMayBeClipped ? "주문 알림 · 결제 확인 · 알림 말줄임"
                : "주문 알림 · 결제 확인";
        if (detailsHidden) {
            reason += " · 알림 일부만 수신 · 금액 확인";
            amount = null;
        }
        String orderDate = date;
        Matcher orderDateMatcher = ORDER_DATE.matcher(evidence);
        // An order-date field overrides the receive day. If it is impossible, the receive day
        // stays and a date check is added to the reason.
        if (orderDateMatcher.find()) {
            try {
                int year = Integer.parseInt(orderDateMatcher.group(1));
                orderDate = LocalDate
                        .of(year < 100 ? year + 2000 : year,
                                Integer.parseInt(orderDateMatcher.group(2)),
                                Integer.parseInt(orderDateMatcher.group(3)))
                        .toString();
            } catch (RuntimeException ignored) {
                reason += " · 날짜 확인";
            }
        }
        // Description comes from the masked evidence, falling back to the title.
        String product = orderDescription(title, sanitize(evidence));
        return new Parsed(false, "expense", orderDate, product, amount, reason, sanitized);
    }

    /**
     * Shared ignored shape; the receive date is kept only so the result is complete.
     */
    private static Parsed ignoredOrder(String date) {
        return new Parsed(true, "unknown", date, "", null, "", "");
    }

    /** 저장된 주문 알림 스냅샷을 다시 파싱한다. */
    static Parsed reparseOrderSnapshot(String sanitized, long receivedAt) {
        // 1,200 is also the length at which sanitize truncates, so longer input cannot be a stored
        // snapshot.
        if (sanitized == null || sanitized.isEmpty() || sanitized.length() > 1_200
                || receivedAt <= 0)
            return null;
        // The first stored line stands in for the title, since parse stored title and body joined
        // by a newline.
        String title = sanitized.indexOf('\n') < 0 ? sanitized
                : sanitized.substring(0, sanitized.indexOf('\n'));
        // Package is fixed so that the package gate passes. detailsHidden is false, and redacted
        // order numbers are allowed. The result is null when the snapshot is no order notice.
        return orderNotice("com.kakao.talk", title, sanitized, sanitized,
                Instant.ofEpochMilli(receivedAt).atZone(ZoneId.systemDefault()).toLocalDate()
                        .toString(),
                false, true);
    }

    /**
     * A product field wins. Otherwise the last title segment is used unless it is a generic
     * channel, message or placeholder word, in which case "주문 알림" is returned.
     */
    private static String orderDescription(String title, String text) {
        String product = orderProductDescription(text);
        if (!product.isEmpty())
            return product;

        String[] parts = sanitize(title).split("\\h+[·|]\\h+");
        String candidate = parts[parts.length - 1].trim();
        if (candidate.isEmpty()
                || candidate.matches("(?:카카오톡|알림톡|주문(?:\\h*알림)?"
                        + "|새로운?\\h*메시지(?:\\h*도착)?|메시지|\\[이름\\])"))
            return "주문 알림";
        return boundedOrderName(candidate);
    }

    /** 카카오 주문 본문에서 값이 있는 하나의 상품 이름만 조건부로 꺼낸다. */
    static String orderProductDescription(String text) {
        // A null text is treated as empty, and only the first product field is read.
        Matcher product = ORDER_PRODUCT.matcher(text == null ? "" : text);
        if (product.find()) {
            // Removes a trailing item-count suffix, so "상품A 포함 총 3건" becomes "상품A".
            String value = product.group(1).trim()
                    .replaceFirst("\\h*(?:포함\\h*)?총\\h*[0-9]+\\h*건\\h*$", "").trim();
            // 빈 값·가림 표시는 상품 이름으로 저장하지 않는다.
            if (value.matches(
                    "(?:없음|숨김|비공개|미표시|\\[(?:상품명|상품|카드|전화|계좌|이름)\\]|\\.{3}|…|[-–—])")) {
                return "";
            }
            if (!value.isEmpty())
                return boundedOrderName(value);
        }
        return "";
    }

    /**
     * Caps at 80 UTF-16 units. If the cut would split a surrogate pair, it stops one unit earlier,
     * giving 79.
     */
    private static String boundedOrderName(String value) {
        int limit = Math.min(value.length(), 80);
        return value.substring(0,
                limit < value.length() && limit > 0
                        && Character.isHighSurrogate(value.charAt(limit - 1))
                        && Character.isLowSurrogate(value.charAt(limit)) ? limit - 1 : limit);
    }

    /**
     * True only when the whole line is a merchant or product field. Such lines are exempt from
     * quote, hearsay, pending and promotion checks, because their values may contain any words.
     */
    private static boolean literalNameField(String line) {
        return MERCHANT_FIELD.matcher(line).matches()
                || ORDER_PRODUCT.matcher(line).matches();
    }

    /** 빈 줄로 분리된 인용 답장과 전해 들은 결제 문구를 근거에서 뺀다. */
    private static List<String> evidenceLines(String text) {
        // Blank lines are kept so that callers joining the list still see the boundaries of quoted
        // blocks.
        List<String> lines = new ArrayList<>();
        // -1은 본문의 빈 줄을 제거하지 않고 인용/실제 근거 경계를 보존한다.
        boolean quoted = false;
        // Splitting on CRLF first stops a Windows line break from producing an extra blank line
        // that would end a quote early.
        for (String line : text.split("\\r\\n|[\\r\\n]", -1)) {
            // A blank line always closes a quoted block.
            if (line.trim().isEmpty()) {
                lines.add(line);
                quoted = false;
                continue;
            }
            // 상품·상호 필드 줄은 인용 시작으로 보지 않는다.
            if (!literalNameField(line) && QUOTE_START.matcher(line).find())
                quoted = true;
            // 전해 들은 결제 문구 줄은 근거에서 뺀다.
            if (!quoted && (literalNameField(line)
                    || !QUOTED_EVENT.matcher(line).find()))
                lines.add(line);
        }
        // Once quoted, even name-field lines are dropped until the next blank line.
        return lines;
    }

    /**
     * True if the value holds a positive KRW amount of at most twelve digits or any foreign
     * amount. Unlike parse, it does not look at excluded context words.
     */
    private static boolean validMoney(String value) {
        for (var matcher = MONEY.matcher(value); matcher.find();) {
            try {
                long amount = Long.parseLong(matcher.group(1).replace(",", ""));
                if (amount > 0 && amount <= 999_999_999_999L)
                    return true;
            } catch (NumberFormatException ignored) {
            }
        }
        return FOREIGN_MONEY.matcher(value).find();
    }

    /**
     * A match counts only when what follows is empty, whitespace, a digit or punctuation, a
     * completion or state ending, or the progressive "중". So "결제 예정" counts, while a match
     * followed by more of the same word does not. Matches followed by STATE_GUIDANCE text are
     * skipped, and later matches are still tried.
     */
    private static boolean explicitState(Pattern pattern, String value) {
        Matcher matcher = pattern.matcher(value);
        while (matcher.find()) {
            String rest = value.substring(matcher.end());
            if (PaymentEvidencePolicy.STATE_GUIDANCE.matcher(rest).find())
                continue;
            if (rest.isEmpty() || rest.matches("^(?:\\h|[0-9.!。…,:：/()\\[\\]]).*")
                    || rest.matches("^(?:되었습니다|됐|되었|됩니다|됨|입니다|했|하였|합니다|함|않"
                            + "|처리|상태).*")
                    || rest.matches("^중(?:입니다)?(?:$|\\h|[.!。…]).*"))
                return true;
        }
        return false;
    }

    /** 인증·광고·거절 알림이나 결제 예정 금액 안내면 true. */
    public static boolean blocksAlternatePresentation(String title, String text) {
        // Built the same way as parse's raw text, so both see identical evidence lines.
        List<String> lines = evidenceLines(
                Objects.toString(title, "") + "\n" + Objects.toString(text, ""));
        boolean pending = false;
        boolean pendingAmount = false;
        for (int index = 0; index < lines.size(); index += 1) {
            String line = lines.get(index);
            if (literalNameField(line))
                continue;
            // Verification, advertising or an explicit decline on any evidence line blocks the
            // whole notification.
            if (IGNORE.matcher(line).find()
                    || explicitState(PaymentEvidencePolicy.DECLINED, line))
                return true;
            // Remembers an amount field anywhere, before or after the pending line.
            if (ORDER_AMOUNT.matcher(line).matches() && validMoney(line))
                pendingAmount = true;

            if (explicitState(PENDING_PAYMENT, line)) {
                Matcher state = PENDING_PAYMENT.matcher(line);
                // A pending phrase that fills its line, optionally after a provider name, blocks
                // on its own. For example, a line reading only "결제 예정" does.
                if (state.find()
                        && (line.substring(0, state.start()).trim().isEmpty()
                                || isPaymentProviderName(line.substring(0, state.start())))
                        && line.substring(state.end()).matches(
                                "^\\h*(?:중(?:입니다)?|상태|입니다|됨)?"
                                        + "[.!。…\\h]*$"))
                    return true;
                // Pending wording with an amount on the same line blocks.
                if (validMoney(line))
                    return true;
                // The next line blocks too if it holds a standalone amount that is not itself
                // concrete payment evidence, such as a bare "12,000원" under "결제 예정 금액".
                if (index + 1 < lines.size()
                        && validMoney(lines.get(index + 1))
                        && !lineEvidence(lines.get(index + 1), true).concrete()
                        && (ORDER_AMOUNT.matcher(lines.get(index + 1)).matches()
                                || lines.get(index + 1).matches(
                                        "^\\h*(?:[0-9]|USD|JPY|EUR|CNY|[$€¥]).*")))
                    return true;
                pending = true;
            }
        }
        // Otherwise, a pending line plus an amount field anywhere in the text blocks.
        return pending && pendingAmount;
    }

    /**
     * Name fields get an all-false Line, so they neither block nor count. Metadata lines get only
     * the fourth flag set. Everything else goes to PaymentEvidencePolicy.inspect.
     */
    private static PaymentEvidencePolicy.Line lineEvidence(String line, boolean financialContext) {
        if (literalNameField(line))
            return new PaymentEvidencePolicy.Line(false, false, false, false);
        if (FINANCIAL_METADATA.matcher(line).find())
            return new PaymentEvidencePolicy.Line(false, false, false, true);
        return PaymentEvidencePolicy.inspect(line, financialContext);
    }

    /**
     * Any promotion match other than a bare "프로모션" or an event participation / period phrase
     * counts. Wording for "if you use" counts anywhere on the line.
     */
    private static boolean promotionalAction(String value) {
        Matcher matcher = ORDER_PROMOTION.matcher(value);
        while (matcher.find()) {
            String action = matcher.group();
            if (!action.equals("프로모션")
                    && !action.matches("이벤트\\s*(?:참여|기간)"))
                return true;
        }
        return value.matches(".*(?:사용하면|사용하시면).*?");
    }

    /**
     * Financial if the title has a brand; or the text has "Web발신" and a brand; or the text has a
     * brand, an amount, and either completion wording or a card hint with a financial event; or
     * the package has a financial segment.
     */
    private static boolean financialContext(String pkg, String title, String text) {
        boolean titleFinancial = FINANCIAL_BRAND.matcher(title).find();
        boolean footerFinancial = text.contains("Web발신")
                && FINANCIAL_BRAND.matcher(text).find();
        boolean plainFinancial = FINANCIAL_BRAND.matcher(text).find()
                && MONEY.matcher(text).find()
                && (PaymentEvidencePolicy.COMPLETED.matcher(text).find()
                        || CARD_HINT.matcher(text).find()
                                && PaymentEvidencePolicy.FINANCIAL_EVENT.matcher(text).find());
        return titleFinancial
                || footerFinancial
                || plainFinancial
                || FINANCIAL_PACKAGE.matcher(Objects.toString(pkg, "")).find();
    }

    /**
     * Null is treated as not financial information.
     */
    static boolean isFinancialInformation(String text) {
        return text != null && FINANCIAL_INFORMATION.matcher(text).find();
    }

    /** 금액 없는 결제 완료 문구만 예외 없는 미확인 저장 대상으로 식별한다. */
    static boolean isAmountlessPaymentNotice(String text) {
        // Any KRW or foreign amount disqualifies the text.
        if (text == null || MONEY.matcher(text).find() || FOREIGN_MONEY.matcher(text).find())
            return false;
        // Needs one evidence line, not a name field, that has an event subject and ends like a
        // payment notice or states a conditional event.
        for (String line : evidenceLines(text)) {
            if (literalNameField(line) || !PaymentEvidencePolicy.hasEventSubject(line))
                continue;
            if (PaymentEvidencePolicy.PAYMENT_NOTICE_END.matcher(line).find()
                    || PaymentEvidencePolicy.hasConditionalEvent(line))
                return true;
        }
        return false;
    }

    private static boolean hasDirectPaymentAmount(String line) {
        // Context is forced to financial, so only the line's own wording decides whether it is
        // concrete.
        if (!lineEvidence(line, true).concrete())
            return false;
        // Same exclusions as parse's amount loop, without the previous-line rule, since it sees
        // one line at a time.
        Matcher money = MONEY.matcher(line);
        while (money.find()) {
            String before = line.substring(
                    Math.max(0, money.start() - 14), money.start());
            if (EXCLUDED_MONEY.matcher(before).find()
                    || line.substring(money.end()).matches("^\\s*[\\[(]\\s*"
                            + "(?:누적|잔액|한도|할인|적립|포인트|청구).*$"))
                continue;
            try {
                long value = Long.parseLong(money.group(1).replace(",", ""));
                if (value > 0 && value <= 999_999_999_999L)
                    return true;
            } catch (NumberFormatException ignored) {
            }
        }
        // A foreign amount also counts as direct, even though parse later drops its value.
        return FOREIGN_MONEY.matcher(line).find();
    }

    private static PaymentEvidence paymentEvidence(String pkg, String title, String text,
            boolean hasReportableAmount, boolean hasFinancialInformation) {
        // These parts of financialContext are recomputed separately because the messenger rule
        // below needs brand evidence and ignores the package test.
        boolean titleFinancial = FINANCIAL_BRAND.matcher(title).find();
        boolean footerFinancial = text.contains("Web발신")
                && FINANCIAL_BRAND.matcher(text).find();
        boolean plainFinancial = FINANCIAL_BRAND.matcher(text).find()
                && MONEY.matcher(text).find()
                && (PaymentEvidencePolicy.COMPLETED.matcher(text).find()
                        || CARD_HINT.matcher(text).find()
                                && PaymentEvidencePolicy.FINANCIAL_EVENT.matcher(text).find());
        boolean financialContext = financialContext(pkg, title, text);
        // 메신저 알림은 금융 근거가 없으면 결제로 보지 않는다.
        if (MESSAGING_PACKAGE.matcher(Objects.toString(pkg, "")).matches()
                && !titleFinancial && !footerFinancial && !plainFinancial)
            return new PaymentEvidence(false, false);
        boolean concretePayment = false;
        boolean genericPayment = false;
        boolean concreteRefund = false;
        boolean genericRefund = false;
        // Splitting on newline runs drops blank lines; quoted blocks were already removed by the
        // caller.
        for (String line : text.split("[\\r\\n]+")) {
            // Same filter as parse, so financial information texts count only lines with a direct
            // amount.
            if (hasFinancialInformation && !hasDirectPaymentAmount(line))
                continue;
            PaymentEvidencePolicy.Line evidence = lineEvidence(line, financialContext);
            if (evidence.blocked())
                continue;
            boolean refund = evidence.refund();
            boolean concrete = evidence.concrete();
            // Concrete lines also count as generic.
            boolean generic = concrete || evidence.generic();
            // 금융 문맥에서 금액 없이 결제 종료 문구로 끝나는 줄은 바로 일반 근거로 센다.
            if (!financialContext || !generic
                    || line.matches(".*(?:완료|됐|되었|되었습니다).*?")
                    || refund
                    || !PaymentEvidencePolicy.PAYMENT_NOTICE_END.matcher(line).find()
                    || MONEY.matcher(line).find()
                    || FOREIGN_MONEY.matcher(line).find()) {
                // In this branch, a line with an excluded word counts only if it also has
                // completion wording, an approval, a withdrawal not preceded by "입" or "대", or "결제
                // 완료".
                if (EXCLUDED_MONEY.matcher(line).find()
                        && !PaymentEvidencePolicy.COMPLETED.matcher(line).find()
                        && !line.matches(".*(?:승인|(?<![입대])출금|결제\\s*완료).*"))
                    continue;
                // Lines that are not generic add nothing. Concrete lines set the concrete flags
                // and skip the generic counting below.
                if (!generic || concrete) {
                    if (concrete) {
                        concreteRefund |= refund;
                        concretePayment = true;
                    }
                    continue;
                }
                // Only generic lines that are not concrete reach here and set genericPayment.
                genericRefund |= refund;
            }
            genericPayment = true;
        }
        // Concrete evidence alone is enough. Generic evidence needs parse to have found an amount,
        // so a generic line with no amount ends as ignored.
        return new PaymentEvidence(concretePayment || genericPayment && hasReportableAmount,
                concreteRefund || genericPayment && hasReportableAmount && genericRefund);
    }

    /**
     * Tries three sources in order: labeled merchant fields, the cleaned amount line, then any
     * other line. In the first and third, two different non-empty values give "" rather than a
     * guess, while repeats of the same value are fine.
     */
    private static String merchant(String text, String amountLine) {
        String labeled = "";
        for (String line : text.split("[\\r\\n]+")) {
            Matcher matcher = MERCHANT_FIELD.matcher(line);
            if (!matcher.matches())
                continue;
            String value = cleanMerchantValue(matcher.group(1), true);
            if (value.isEmpty())
                continue;
            if (!labeled.isEmpty() && !labeled.equals(value))
                return "";
            labeled = value;
        }
        if (!labeled.isEmpty())
            return labeled;

        if (amountLine != null) {
            String inline = cleanMerchantValue(amountLine, false);
            if (!inline.isEmpty())
                return inline;
        }
        String candidate = "";
        for (String line : text.split("[\\r\\n]+")) {
            if (EXCLUDED_MONEY.matcher(line).find())
                continue;
            if (MERCHANT_FIELD.matcher(line).matches())
                continue;
            if (explicitState(PaymentEvidencePolicy.NON_EVENT, line)
                    || explicitState(PaymentEvidencePolicy.PROMOTION, line))
                continue;
            String value = cleanMerchantValue(line, false);
            if (value.isEmpty())
                continue;
            if (!candidate.isEmpty() && !candidate.equals(value))
                return "";
            candidate = value;
        }
        return candidate;
    }

    /** 금액을 제거한 뒤 남은 말이 사용처가 아니라 카드사 명칭뿐인지 판정한다. */
    static boolean isPaymentProviderName(String value) {
        // Null or blank is not a provider name, so a blank prefix in blocksAlternatePresentation
        // is handled by its own empty check.
        if (value == null || value.trim().isEmpty())
            return false;
        // Placeholders become spaces, and a leading channel label such as "SMS ·" is removed.
        String residue = sanitize(value).replaceAll("\\[(?:카드|계좌|전화|이름)\\]", " ")
                .replaceFirst("(?i)^\\s*(?:카카오톡|알림톡|문자(?:메시지)?|메시지|SMS)"
                        + "\\s*[·|]\\s*", "");
        // Removes amounts, dates, times, digit or mask runs and installment counts, then provider
        // names and boilerplate. For example, "체크카드 12,000원 승인" leaves nothing and is true, while
        // adding a shop word leaves a residue and is false.
        residue = MONEY.matcher(residue).replaceAll(" ");
        residue = DATE.matcher(residue).replaceAll(" ");
        residue = residue.replaceAll(
                "[0-9]{1,2}:[0-9]{2}|[0-9*＊●]+|[0-9]+개월", " ");
        residue = ATTACHED_PROVIDER_HEADER.matcher(residue).replaceAll("$1 ");
        residue = PROVIDER_TOKEN.matcher(residue).replaceAll(" ");
        residue = FINANCIAL_WORD.matcher(residue).replaceAll(" ");
        residue = residue.replaceAll("[\\s\\[\\]():：|/=·•■_-]+", "");
        return residue.isEmpty();
    }

    private static String cleanMerchantValue(String value, boolean labeledValue) {
        // Metadata values and null never become a merchant.
        if (value == null || FINANCIAL_METADATA.matcher(value).find())
            return "";
        if (isPaymentProviderName(value))
            return "";
        // 라벨 없는 안내·조건부 문구는 상호로 쓰지 않는다.
        if (!labeledValue && !literalNameField(value) && isAdvisoryOnlyLine(value))
            return "";
        // Labeled values keep their text. Unlabeled lines first lose a greeting and approval
        // header.
        String cleaned = labeledValue ? value
                : withoutCardApprovalHeaders(value);
        // Removes amounts, dates, times, placeholders, masked names, digit or mask runs of two or
        // more not glued to letters, and installment counts.
        cleaned = MONEY.matcher(cleaned).replaceAll("");
        cleaned = FOREIGN_MONEY.matcher(cleaned).replaceAll("");
        cleaned = DATE.matcher(cleaned).replaceAll("")
                .replaceAll("[0-9]{1,2}:[0-9]{2}", "")
                .replaceAll("\\[(?:카드|계좌|전화|이름)\\]", "")
                .replaceAll("[가-힣][*＊●]+[가-힣]?", "")
                .replaceAll("(?<![A-Za-z가-힣0-9])[0-9*＊●]{2,}"
                        + "(?![A-Za-z가-힣0-9])|[0-9]+개월", "");
        if (!labeledValue) {
            // 라벨 없는 줄에서는 카드사 이름과 결제 안내 단어를 지운다.
            cleaned = ATTACHED_PROVIDER_HEADER.matcher(cleaned).replaceAll("$1 ");
            cleaned = PROVIDER_TOKEN.matcher(cleaned).replaceAll(" ");
            cleaned = FINANCIAL_WORD.matcher(cleaned).replaceAll(" ");
        }
        // Repeated after provider stripping, since removing words can leave new free-standing
        // digit runs. Separators become spaces and whitespace is collapsed.
        cleaned = cleaned
                .replaceAll(
                        "(?<![A-Za-z가-힣0-9])[0-9*＊●]{2,}"
                                + "(?![A-Za-z가-힣0-9])",
                        " ")
                .replaceAll("[\\[\\]():：|/=·•■]", " ").trim().replaceAll("\\s+", " ");
        // Needs at least one Latin or Hangul letter and rejects placeholder words such as none,
        // hidden, N/A or a bare currency code.
        if (!cleaned.matches(".*[A-Za-z가-힣].*")
                || cleaned.matches("(?i)(?:없음|숨김|비공개|미표시|확인\\s*필요|N/?A|unknown|USD|JPY|EUR|CNY|KRW)"))
            return "";
        return boundedOrderName(cleaned);
    }

    /**
     * A concrete line is never advisory. Otherwise, conditional, non-event or promotion wording
     * makes it advisory.
     */
    private static boolean isAdvisoryOnlyLine(String line) {
        return !lineEvidence(line, true).concrete()
                && (PaymentEvidencePolicy.hasConditionalEvent(line)
                        || explicitState(PaymentEvidencePolicy.NON_EVENT, line)
                        || explicitState(PaymentEvidencePolicy.PROMOTION, line));
    }

    /** 각 줄 앞의 인사와 카드사 승인 머리말을 지운다. */
    static String withoutCardApprovalHeaders(String text) {
        // Text is masked first, so the pattern sees the name placeholder instead of a name.
        StringBuilder stripped = new StringBuilder();
        for (String line : sanitize(text).split("[\\r\\n]+")) {
            if (stripped.length() > 0)
                stripped.append('\n');
            // Only the first header on each line is removed. Blank lines vanish because the split
            // uses newline runs.
            stripped.append(GREETED_CARD_APPROVAL.matcher(line).replaceFirst(""));
        }
        return stripped.toString();
    }

    /**
     * Order matters: links go first so their digits are not masked. Sixteen-digit card numbers are
     * masked before the phone and account rules can take pieces of them. Two to five Hangul
     * syllables before an honorific, labeled names and masked names become "[이름]".
     */
    public static String sanitize(String raw) {
        String text = raw.replaceAll("https?://\\S+", "")
                .replaceAll("[0-9*＊●]{4}[- ]?[0-9*＊●]{4}[- ]?[0-9*＊●]{4}[- ]?"
                        + "[0-9*＊●]{4}", "[카드]")
                .replaceAll("(?:\\+82[- ]?0?|0)[0-9]{1,2}[- ]?[0-9]{3,4}[- ]?[0-9]{4}", "[전화]")
                .replaceAll("[0-9]{3,6}[- ][0-9]{2,6}[- ][0-9]{3,8}", "[계좌]")
                .replaceAll("\\([0-9*＊●]{3,8}\\)", "[카드]")
                .replaceAll("[가-힣]{2,5}\\h*(?:고객\\h*님|님)", "[이름]")
                .replaceAll("(?:고객명|성명|이름|예금주)\\s*[:：]?\\s*[가-힣]{2,5}", "[이름]")
                .replaceAll("[가-힣][*＊●]+[가-힣]?", "[이름]");
        // Truncation happens after masking, and its 1,200 limit is the length reparseOrderSnapshot
        // accepts.
        return text.length() > 1200 ? text.substring(0, 1200) : text;
    }

    /**
     * Not instantiable; every member is static.
     */
    private PaymentParser() {
    }

    /**
     * refund is meaningful only when payment is true, and parse checks payment first.
     */
    private record PaymentEvidence(boolean payment, boolean refund) {
    }
}
