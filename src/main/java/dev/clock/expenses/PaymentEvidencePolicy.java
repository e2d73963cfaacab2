/*
 * Classifies notification text as payment evidence. inspect runs the strong patterns (refund,
 * completed and, when direct, the bare withdrawal or approval word) and then, when direct, the
 * weak ones. Each match goes through notAnEvent, which rejects it if it overlaps a non-event or
 * decline phrase or is followed right away by conditional or guidance wording. The surviving
 * matches become the four flags of a Line. hasConditionalEvent and hasEventSubject reuse the same
 * patterns as separate whole-text checks.
 */
package dev.clock.expenses;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Structural policy for payment evidence in notification text. */
final class PaymentEvidencePolicy {
    static final Pattern COMPLETED = Pattern.compile(
            "결제(?:이|가)?\\s*(?:완료|됐|되었|되었습니다)"
                    + "|구매(?:이|가)?\\s*(?:완료|확정)"
                    + "|출금(?:이|가)?\\s*(?:완료|됐|되었|되었습니다)"
                    + "|(?:자동\\s*(?:이체|납부)|납부)(?:이|가)?\\s*(?:완료|됐|되었|되었습니다)"
                    + "|(?:결제|카드)\\s*승인");
    static final Pattern FINANCIAL_EVENT = Pattern.compile(
            "(?<![입대])출금|승인|결제|(?:카드\\s*)?(?:이용|사용)|자동\\s*(?:이체|납부)|납부");
    /**
     * The lookbehind rejects 출금 when 입 or 대 comes right before it, so those compounds never count
     * as a direct withdrawal.
     */
    private static final Pattern DIRECT_EVENT = Pattern.compile(
            "(?<![입대])출금|승인");
    static final Pattern REFUND_EVENT = Pattern.compile(
            "(?:승인|결제|카드\\s*(?:사용|이용))(?:이|가)?\\s*취소"
                    + "|(?:취소|환불)(?:이|가)?\\s*(?:완료|됐|되었|되었습니다)");
    /**
     * 환불 matches anywhere, but 취소 only as its own word: at the start or after whitespace, and
     * followed by the end, whitespace or one particle, so 취소 inside a longer word is not taken.
     */
    private static final Pattern FINANCIAL_REFUND = Pattern.compile("환불|(?:^|\\s)취소(?=$|\\s|[이가은는을를의])");
    static final Pattern DECLINED = Pattern.compile(
            "(?:승인|결제|출금|이체|납부)\\s*(?:처리\\s*)?(?:실패|거절|불가)"
                    + "|승인되지|결제되지");
    static final Pattern NON_EVENT = Pattern.compile(
            // Requests, settings, policies, guidance, limits, declines, bills and future occurrences.
            "(?:결제|승인|출금|이체|납부|환불|취소|사용|이용)\\s*(?:예정|예고|요청|대기|신청|등록|설정|변경|해지|가능|방법|정책|혜택|서비스|하기|하면|하시면|할\\s*때|할\\s*예정|됩니다|될|해주세요|해\\s*주세요|하세요|해야)"
                    + "|(?:사용|이용)\\s*한도|(?:대출|한도)\\s*승인"
                    + "|대출\\s*(?:실행|입금|이용)"
                    + "|(?:승인|결제)\\s*(?:실패|거절|불가)"
                    + "|승인되지|결제되지"
                    + "|(?:결제일|납부기한|청구서|청구금액)"
                    + "|(?:결제|출금|납부)\\s*전(?:\\s|$)"
                    + "|(?:예정|예약)\\s*(?:결제|출금|납부|금액|일정)"
                    + "|예상\\s*금액"
                    + "|(?:내일|모레|다음\\s*(?:주|달|월)).*(?:결제|출금|납부|이체)");
    static final Pattern PROMOTION = Pattern.compile(
            "증정|이벤트|프로모션|추천\\s*상품|신상품|쿠폰\\s*(?:사용|적용|받기)"
                    + "|결제\\s*혜택|최대\\s*[0-9,]+\\s*원\\s*(?:할인|적립)"
                    + "|구매\\s*(?:하세요|하기|하면)|사용하면|사용하시면");
    /**
     * With MULTILINE, $ matches at each line end, so any line that ends in a notice noun, an
     * optional polite suffix and trailing punctuation or spaces matches.
     */
    static final Pattern PAYMENT_NOTICE_END = Pattern.compile(
            "(?:알림|내역|안내|통지|정보)(?:\\h*(?:입니다|드립니다|드려요|사항|드림|해\\h*드립니다))?[.!。…\\h]*$",
            Pattern.MULTILINE);
    /**
     * Without MULTILINE, ^ anchors at the start of whatever string is matched. Callers pass the
     * text after an event match, so only wording right after the event counts, with optional
     * spaces and one particle in between.
     */
    static final Pattern STATE_GUIDANCE = Pattern.compile(
            "^\\h*(?:[이가은는을를의]\\h*)?(?:"
                    + "시(?:에는|에도|에|라면)?(?=$|\\h|[,.!。])|"
                    + "경우|후(?=$|\\h|[,.!。])|(?:되|하)(?:면|시면|는\\h*경우)|"
                    + "(?:완료\\h*)?(?:된|되는|될|했을|할|하는|한)\\h*"
                    + "(?:경우|때|후|시)|"
                    + "필요(?:한|할|하면)|하면|하시면|"
                    + "않(?:을\\h*(?:경우|때)|으면|는\\h*경우)|"
                    + "관련|대응|대처|문의|에\\h*(?:대한|관한)|"
                    + "안내를|방법|정책|절차)");

    /** Weak event words are only considered when {@code direct} is set. */
    static Line inspect(String text, boolean direct) {
        boolean concrete = false;
        boolean blocked = false;
        boolean refund = false;

        // The flags are ORed together, so the order only matters for the skips below: DIRECT_EVENT
        // defers to both earlier patterns, and COMPLETED defers to REFUND_EVENT.
        Pattern[] strong = {REFUND_EVENT, COMPLETED, DIRECT_EVENT};
        for (Pattern pattern : strong) {
            if (pattern == DIRECT_EVENT && !direct) continue;
            Matcher matcher = pattern.matcher(text);
            while (matcher.find()) {
                if (pattern == DIRECT_EVENT
                        // A direct word inside a completed or refund phrase is already counted there.
                        && coveredByStrongEvent(text, matcher.start(), matcher.end())) continue;
                /* A completed phrase that overlaps a refund phrase counts only as the refund. */
                if (pattern == COMPLETED
                        && overlaps(REFUND_EVENT, text, matcher.start(), matcher.end()))
                    continue;
                // A rejected match marks the text blocked, but later matches can still set
                // concrete, and the final step lets concrete win.
                if (notAnEvent(text, matcher.start(), matcher.end())) {
                    blocked = true;
                    continue;
                }
                refund = refund || pattern == REFUND_EVENT;
                concrete = true;
            }
        }
        boolean generic = false;
        boolean weakRefund = false;
        // Weak words are scanned only for direct input; otherwise generic and weakRefund stay
        // false.
        if (direct) {
            Pattern[] weak = {FINANCIAL_EVENT, FINANCIAL_REFUND};
            for (Pattern pattern : weak) {
                Matcher matcher = pattern.matcher(text);
                while (matcher.find()) {
                if (notAnEvent(text, matcher.start(), matcher.end())) {
                    blocked = true;
                    continue;
                }
                    generic = true;
                    weakRefund = weakRefund || pattern == FINANCIAL_REFUND;
                }
            }
        }
        // A concrete event is never blocked.
        blocked = !concrete && (blocked || NON_EVENT.matcher(text).find()
                || PROMOTION.matcher(text).find());
        generic = generic && !blocked;
        // A weak refund word counts only when there is no concrete event, so a completed payment
        // that also mentions 환불 elsewhere is not turned into a refund.
        refund = refund || (!concrete && weakRefund);
        return new Line(concrete, generic, refund, blocked);
    }

    /**
     * True as soon as any event or refund match is followed by guidance wording. Unlike inspect,
     * it ignores NON_EVENT and DECLINED overlaps.
     */
    static boolean hasConditionalEvent(String text) {
        for (Pattern pattern : new Pattern[] {REFUND_EVENT, COMPLETED,
                FINANCIAL_EVENT, FINANCIAL_REFUND}) {
            Matcher matcher = pattern.matcher(text);
            while (matcher.find()) {
                if (STATE_GUIDANCE.matcher(text.substring(matcher.end())).find())
                    return true;
            }
        }
        return false;
    }

    static boolean hasEventSubject(String text) {
        return FINANCIAL_EVENT.matcher(text).find() || FINANCIAL_REFUND.matcher(text).find();
    }

    private static boolean notAnEvent(String text,
                                      int start,
                                      int end) {
        return overlaps(NON_EVENT, text, start, end)
                || overlaps(DECLINED, text, start, end)
                /* Guidance right after the match marks a conditional state,
                 * not a completed event. */
                || STATE_GUIDANCE.matcher(text.substring(end)).find();
    }

    /**
     * Treats the ranges as half-open, so touching ends do not count. A match at [3,5) and one at
     * [5,7) do not overlap.
     */
    private static boolean overlaps(Pattern pattern,
                                    String text,
                                    int start,
                                    int end) {
        Matcher matcher = pattern.matcher(text);
        while (matcher.find()) {
            if (matcher.start() < end && matcher.end() > start) return true;
        }
        return false;
    }

    private static boolean coveredByStrongEvent(String text,
                                                int start,
                                                int end) {
        for (Pattern pattern : new Pattern[] { REFUND_EVENT, COMPLETED }) {
            Matcher matcher = pattern.matcher(text);
            while (matcher.find()) {
                // Containment is inclusive at both ends, so a direct word that exactly fills a
                // strong phrase counts as covered.
                if (matcher.start() <= start && matcher.end() >= end) return true;
            }
        }
        return false;
    }

    private PaymentEvidencePolicy() {}

    /**
     * concrete means a strong event survived the filters. generic means a weak event survived and
     * nothing blocked the text. blocked is never true together with concrete.
     */
    record Line(boolean concrete,
                boolean generic,
                boolean refund,
                boolean blocked) {
    }
}
