/*
 * Validates a monthly review request into an Input of short facts, then checks model-written JSON
 * that holds one to four sentences, each tied to one of those facts. parse must run first: the
 * Fact list it returns is what sentences and checkedSentences check each sentence against. Each
 * sentence is cleaned up first: formal endings are rewritten, and some phrasing is rewritten for
 * certain facts. It is then rejected if it has numbers, private details, formal style, a missing
 * category label or money-management praise. Each rejection is a Failure whose FailureKind picks
 * the retry message built by failureMessage.
 */
package dev.clock.expenses;

import java.time.YearMonth;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

final class MonthlyReviewContract {
    /**
     * Shared limit for checkedSentences and completeEnvelope; longer raw output is rejected before
     * any JSON parsing.
     */
    static final int MAX_RAW_OUTPUT = 8192;

    /**
     * One lowercase letter, then up to 39 lowercase letters, digits or hyphens, so fact ids are at
     * most 40 characters.
     */
    private static final Pattern ID = Pattern.compile("[a-z][a-z0-9-]{0,39}");
    /**
     * Case-insensitive. It flags URL prefixes, email-like tokens, certain Korean label words
     * followed by a number word or colon, and standalone digit runs grouped three, three-or-four,
     * four with an optional dash or space.
     */
    private static final Pattern PRIVATE_TEXT = Pattern.compile(
            "(?i)(?:https?://|www\\.|[\\w.+-]+@[\\w.-]+\\.[a-z]{2,}|"
                    + "(?:카드|계좌|전화|주민)\\s*(?:번호|:)|\\b[0-9]{3}[- ]?[0-9]{3,4}[- ]?[0-9]{4}\\b)");
    /**
     * A single control character, angle bracket, backtick, brace, square bracket or backslash is
     * enough to reject text.
     */
    private static final Pattern UNSAFE_TEXT = Pattern.compile("[\\p{Cntrl}<>`{}\\[\\]\\\\]");
    /**
     * Any Unicode numeric character, percent sign, listed currency symbol or the two Korean words
     * for "half" counts as a numeric claim.
     */
    private static final Pattern MODEL_NUMBER = Pattern.compile("[\\p{N}%％₩$€£]|절반|반값");
    /**
     * Runs on text with all whitespace removed, which is why the praise phrases are written
     * joined. A money word followed within 16 non-punctuation characters by praise of management
     * matches, but the lookahead excludes the negative "잘못".
     */
    private static final Pattern MONEY_MANAGEMENT = Pattern.compile(
            "(?:돈|금액|지출|예산|재정|자산|가계)[^.!?。！？,]{0,16}"
                    + "(?:잘관리|효율적(?:으로)?관리|성공적(?:으로)?관리|"
                    + "관리[^.!?。！？,]{0,6}(?:잘(?!못)|효율적|성공적))");
    /**
     * Used with lookingAt on the text after a number word. It skips any run of particles and then
     * requires the end, a non-letter/non-digit, or a copula ending, so the numeral must close its
     * word.
     */
    private static final Pattern QUANTITY_TAIL = Pattern.compile(
            "^(?:으로|에서|부터|까지|보다|만큼|처럼|정도|이라면|이라도|"
                    + "이지만|이나|이며|이고|짜리|어치|씩|쯤|대|은|는|이|가|을|를|의|에|도|만|로)*(?=$|[^\\p{L}\\p{N}]|"
                    + "이(?:었|겠|라|어|고|며|면|지만|니까|에|예)|였|야|잖|짜리|어치)");
    /**
     * Group 1 is a run of Sino-Korean numeral characters, possibly space-separated; group 2 is the
     * optional gap; group 3 is the counter. The lookbehind keeps the match from starting inside a
     * word.
     */
    private static final Pattern SINO_QUANTITY = Pattern.compile(
            "(?<![\\p{L}\\p{N}])([영일이삼사오육칠팔구십백천만억조]+(?:[\\s\\p{Z}]+[영일이삼사오육칠팔구십백천만억조]+)*)"
                    + "([\\s\\p{Z}]*)(원|퍼센트|프로|배|건|번|달|개월)");
    private static final String NATIVE_NUMBER =
            "(?:(?:스물|서른|마흔|쉰|예순|일흔|여든|아흔|열)(?:[\\s\\p{Z}]*(?:한|두|세|네|다섯|여섯|일곱|여덟|아홉))?|"
                    + "스무|한|두|세|네|다섯|여섯|일곱|여덟|아홉)";
    private static final String SPACE = "[\\s\\p{Z}]";
    /**
     * Native numerals only count when at least one space separates them from the counter.
     */
    private static final Pattern NATIVE_QUANTITY = Pattern.compile(
            "(?<![\\p{L}\\p{N}])" + NATIVE_NUMBER + SPACE + "+(?:달|개월|배|건|번)");

    enum FailureKind {
        OUTPUT_FORMAT,
        EVIDENCE,
        CATEGORY,
        NUMBER,
        LENGTH,
        PRIVACY,
        STYLE,
        MEANING
    }

    enum LengthDetail {
        PARAGRAPHS,
        TEXT,
        RESPONSE
    }

    /**
     * Because Failure is itself an IllegalArgumentException, sentences must catch it before the
     * generic Exception clause, or every failure would collapse into OUTPUT_FORMAT.
     */
    static final class Failure extends IllegalArgumentException {
        private final FailureKind kind;
        private final LengthDetail lengthDetail;

        Failure(FailureKind kind) {
            this(kind, null);
        }

        /**
         * Length failures always carry a detail, so failureMessage can name which limit was
         * exceeded.
         */
        Failure(LengthDetail detail) {
            this(FailureKind.LENGTH, detail);
        }

        private Failure(FailureKind kind, LengthDetail lengthDetail) {
            super(failureMessage(kind, lengthDetail));
            this.kind = kind;
            this.lengthDetail = lengthDetail;
        }

        FailureKind kind() {
            return kind;
        }

        LengthDetail lengthDetail() {
            return lengthDetail;
        }
    }

    /**
     * Missing keys throw from string, and extra keys fail the subset check. The month must be
     * strictly before localMonth. Plain string comparison is chronological here because validMonth
     * fixes both to a zero-padded yyyy-MM shape.
     */
    static Input parse(JSONObject request, String localMonth) throws Exception {
        Set<String> allowed = Set.of("type", "id", "accountId", "ledgerId", "month", "facts");
        if (!allowed.containsAll(keys(request))) {
            throw new IllegalArgumentException("월 리뷰 요청 확인 필요");
        }
        if (!"native.review.generate".equals(string(request, "type"))
                || !string(request, "id").matches("[A-Za-z0-9_-]{1,120}")) {
            throw new IllegalArgumentException("월 리뷰 요청 확인 필요");
        }
        String accountId = string(request, "accountId");
        String ledgerId = string(request, "ledgerId");
        String month = string(request, "month");
        if (!accountId.matches("[A-Za-z0-9_-]{1,200}")
                || !ledgerId.matches("[A-Za-z0-9_-]{1,200}")
                || !validMonth(month)
                || !validMonth(localMonth)
                || month.compareTo(localMonth) >= 0) {
            throw new IllegalArgumentException("완료된 월·개인 장부 확인 필요");
        }
        // Between 1 and 12 facts are accepted.
        JSONArray source = request.getJSONArray("facts");
        if (source.length() < 1 || source.length() > 12) {
            throw new IllegalArgumentException("월 리뷰 집계 확인 필요");
        }
        Set<String> ids = new HashSet<>();
        List<Fact> facts = new ArrayList<>();
        // Trimmed lengths add up across items and are checked after each one. For example, ten
        // 240-character facts reach exactly 2400 and pass, but an eleventh fails.
        int total = 0;
        for (int index = 0; index < source.length(); index += 1) {
            JSONObject item = source.getJSONObject(index);
            if (!keys(item).equals(Set.of("id", "text"))) {
                throw new IllegalArgumentException("월 리뷰 집계 항목 확인 필요");
            }
            String id = string(item, "id");
            String raw = string(item, "text");
            String text = raw.trim();
            total += text.length();
            // ids.add returns false for a repeated id, so duplicate fact ids are rejected.
            if (!ID.matcher(id).matches()
                    || !ids.add(id)
                    || text.isEmpty()
                    || text.length() > 240
                    || total > 2_400
                    || UNSAFE_TEXT.matcher(text).find()
                    || PRIVATE_TEXT.matcher(text).find()) {
                throw new IllegalArgumentException("월 리뷰 집계 범위 확인 필요");
            }
            facts.add(new Fact(id, text));
        }
        return new Input(accountId, ledgerId, month, List.copyOf(facts));
    }

    /**
     * Turns any non-Failure problem, such as a JSON type error or a missing key, into an
     * OUTPUT_FORMAT Failure, so callers see only typed failures.
     */
    static JSONArray sentences(String rawOutput, List<Fact> facts) throws Exception {
        try {
            return checkedSentences(rawOutput, facts);
        } catch (Failure failure) {
            throw failure;
        } catch (Exception ignored) {
            throw new Failure(FailureKind.OUTPUT_FORMAT);
        }
    }

    private static JSONArray checkedSentences(String rawOutput, List<Fact> facts) throws Exception {
        if (rawOutput == null) throw new Failure(FailureKind.OUTPUT_FORMAT);
        if (rawOutput.length() > MAX_RAW_OUTPUT) throw new Failure(LengthDetail.RESPONSE);
        // jsonEnvelope removes an optional code fence. nextValue reads exactly one value, and a
        // non-zero nextClean means trailing content follows it.
        JSONTokener tokener = new JSONTokener(jsonEnvelope(rawOutput));
        Object parsed = tokener.nextValue();
        if (!(parsed instanceof JSONObject object) || tokener.nextClean() != 0) {
            throw new Failure(FailureKind.OUTPUT_FORMAT);
        }
        if (!keys(object).equals(Set.of("sentences"))) throw new Failure(FailureKind.OUTPUT_FORMAT);
        JSONArray sentences = object.getJSONArray("sentences");
        if (sentences.length() < 1) throw new Failure(FailureKind.OUTPUT_FORMAT);
        if (sentences.length() > 4) throw new Failure(LengthDetail.PARAGRAPHS);
        Set<String> factIds = new HashSet<>();
        for (Fact fact : facts) factIds.add(fact.id());
        // The presence of the fact id "coverage-v4" switches on canonical mode. That mode enables
        // the category check, the meaning check and the grounded phrase rewrites.
        boolean canonical = facts.stream().anyMatch(fact -> fact.id().equals("coverage-v4"));
        Set<String> seen = new HashSet<>();
        JSONArray checked = new JSONArray();
        for (int index = 0; index < sentences.length(); index += 1) {
            JSONObject item = sentences.getJSONObject(index);
            if (!keys(item).equals(Set.of("factId", "text"))) {
                throw new Failure(FailureKind.OUTPUT_FORMAT);
            }
            String factId = string(item, "factId");
            String text = string(item, "text").trim();
            // Each factId must name a known fact and may be cited by at most one sentence.
            if (!factIds.contains(factId) || !seen.add(factId)) {
                throw new Failure(FailureKind.EVIDENCE);
            }
            Fact evidenceFact = facts.stream()
                    .filter(fact -> fact.id().equals(factId))
                    .findFirst()
                    .orElse(null);
            String category = null;
            // Normalization runs before the length and style checks, so rewritten endings are what
            // get measured and checked.
            text = normalizedProse(text, evidenceFact, canonical);
            if (text.isEmpty()) {
                throw new Failure(FailureKind.OUTPUT_FORMAT);
            }
            if (text.length() > 180) {
                throw new Failure(LengthDetail.TEXT);
            }
            if (!text.matches(".*[\\p{L}].*") || UNSAFE_TEXT.matcher(text).find()) {
                throw new Failure(FailureKind.OUTPUT_FORMAT);
            }
            if (PRIVATE_TEXT.matcher(text).find()) {
                throw new Failure(FailureKind.PRIVACY);
            }
            // In canonical mode, a sentence citing a "pattern-" fact must mention that fact's
            // category label, after spacing, ASCII case and middle-dot variants are folded to the
            // exact label.
            if (canonical && evidenceFact != null && evidenceFact.id().startsWith("pattern-")) {
                category = categoryLabel(evidenceFact);
                if (category == null) throw new Failure(FailureKind.CATEGORY);
                text = canonicalCategoryText(text, category);
                if (!text.contains(category)) throw new Failure(FailureKind.CATEGORY);
                // substring(4) drops the four-character "분류: " prefix, so the sentence starts with
                // the label itself.
                if (text.startsWith("분류: " + category)) text = text.substring(4);
            }
            // The label is removed before the number checks so that numerals inside a category
            // name are not counted as numeric claims.
            String numericText = category == null ? text : text.replace(category, "");
            // Checked again because canonicalCategoryText can lengthen the text, for example when
            // the label has spaces the sentence omitted.
            if (text.length() > 180) {
                throw new Failure(LengthDetail.TEXT);
            }
            if (numericClaim(numericText)) {
                throw new Failure(FailureKind.NUMBER);
            }
            // normalizedProse only rewrites these endings after a letter at a sentence end, so any
            // other occurrence still fails here.
            if (text.matches(".*(?:입니다|습니다).*")) {
                throw new Failure(FailureKind.STYLE);
            }
            if (canonical
                    && MONEY_MANAGEMENT
                    .matcher(numericText.replaceAll("[\\s\\p{Z}\\ufeff]+", ""))
                    .find()) {
                throw new Failure(FailureKind.MEANING);
            }
            checked.put(new JSONObject().put("factId", factId).put("text", text));
        }
        return checked;
    }

    static String failureMessage(FailureKind kind) {
        return failureMessage(kind, null);
    }

    /**
     * Length failures with a detail name the specific limit. Every other kind maps to one fixed
     * label in the same retry message.
     */
    static String failureMessage(FailureKind kind, LengthDetail detail) {
        if (kind == FailureKind.LENGTH && detail != null) {
            String label = switch (detail) {
                case PARAGRAPHS -> "문단 수";
                case TEXT -> "문장 길이";
                case RESPONSE -> "응답 길이";
            };
            return "AI 설명 " + label + " 확인 실패 · 다시 시도 가능";
        }
        String label = switch (kind) {
            case OUTPUT_FORMAT -> "형식";
            case EVIDENCE -> "계산 근거";
            case CATEGORY -> "분류명";
            case NUMBER -> "숫자";
            case LENGTH -> "길이";
            case PRIVACY -> "개인정보";
            case STYLE -> "문체";
            case MEANING -> "평가 해석";
        };
        return "AI 설명 " + label + " 확인 실패 · 다시 시도 가능";
    }

    /**
     * Mirrors the envelope steps of checkedSentences without throwing. It reports only whether the
     * output is one object whose sole key holds an array, and does not inspect the sentences
     * inside.
     */
    static boolean completeEnvelope(String rawOutput) {
        if (rawOutput == null || rawOutput.length() > MAX_RAW_OUTPUT) return false;
        try {
            JSONTokener tokener = new JSONTokener(jsonEnvelope(rawOutput));
            Object parsed = tokener.nextValue();
            return parsed instanceof JSONObject object
                    && tokener.nextClean() == 0
                    && keys(object).equals(Set.of("sentences"))
                    && object.opt("sentences") instanceof JSONArray;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * At each non-space position it tries to match the whole category while skipping spaces on
     * both sides, and replaces the matched span with the exact label. For example, with category
     * "A·B" the text "a ㆍ b x" becomes "A·B x": 'a' folds to 'A', U+318D matches the middle dot,
     * the spaces are skipped, and index jumps past 'b'.
     */
    private static String canonicalCategoryText(String text, String category) {
        StringBuilder result = new StringBuilder();
        for (int index = 0; index < text.length(); ) {
            int start = index;
            int codePoint = text.codePointAt(index);
            if (categorySpace(codePoint)) {
                result.appendCodePoint(codePoint);
                index += Character.charCount(codePoint);
                continue;
            }
            int categoryIndex = 0;
            int textIndex = start;
            while (categoryIndex < category.length()) {
                while (categoryIndex < category.length()
                        && categorySpace(category.codePointAt(categoryIndex))) {
                    categoryIndex += Character.charCount(category.codePointAt(categoryIndex));
                }
                while (textIndex < text.length()
                        && categorySpace(text.codePointAt(textIndex))) {
                    textIndex += Character.charCount(text.codePointAt(textIndex));
                }
                if (categoryIndex == category.length()
                        || textIndex == text.length()
                        || !categoryMatches(
                        category.codePointAt(categoryIndex),
                        text.codePointAt(textIndex))) {
                    break;
                }
                categoryIndex += Character.charCount(category.codePointAt(categoryIndex));
                textIndex += Character.charCount(text.codePointAt(textIndex));
            }
            if (categoryIndex == category.length()) {
                result.append(category);
                index = textIndex;
            } else {
                result.appendCodePoint(codePoint);
                index += Character.charCount(codePoint);
            }
        }
        return result.toString();
    }

    /**
     * Treats the byte-order mark and Unicode space separators as spacing, not only Java
     * whitespace.
     */
    private static boolean categorySpace(int codePoint) {
        return codePoint == 0xfeff
                || Character.isWhitespace(codePoint)
                || Character.isSpaceChar(codePoint);
    }

    /**
     * Only ASCII A–Z are folded to lowercase; other letters must match exactly.
     */
    private static int categoryAtom(int codePoint) {
        return codePoint >= 'A' && codePoint <= 'Z' ? codePoint + ('a' - 'A') : codePoint;
    }

    /**
     * When the label has U+00B7 middle dot, the Hangul and katakana middle dots also match. Other
     * characters compare after ASCII case folding.
     */
    private static boolean categoryMatches(int canonical, int candidate) {
        return canonical == 0x00b7
                ? candidate == 0x00b7 || candidate == 0x318d || candidate == 0x30fb
                : categoryAtom(canonical) == categoryAtom(candidate);
    }

    /**
     * Expects fact text of the form "분류: <label> · 핵심: …" and returns the label. The label is
     * rejected if it is empty, longer than 32, padded with spaces, contains " · ", or fails the
     * unsafe or private checks.
     */
    static String categoryLabel(Fact fact) {
        if (fact == null || !fact.text().startsWith("분류: ")) return null;
        int separator = fact.text().indexOf(" · 핵심: ", "분류: ".length());
        if (separator < 0) return null;
        String category = fact.text().substring("분류: ".length(), separator);
        if (category.isEmpty()
                || category.length() > 32
                || !category.equals(trimEnvelope(category))
                || category.contains(" · ")
                || UNSAFE_TEXT.matcher(category).find()
                || PRIVATE_TEXT.matcher(category).find()) {
            return null;
        }
        return category;
    }

    /**
     * Accepts bare JSON, or a fence whose first line is ``` or ```json (any case) and whose text
     * ends with a newline and ```. The fenced body is trimmed again.
     */
    private static String jsonEnvelope(String rawOutput) {
        String value = trimEnvelope(rawOutput);
        if (!value.startsWith("```")) return value;
        int firstLine = value.indexOf('\n');
        if (firstLine < 0) {
            throw new IllegalArgumentException("기기 AI 리뷰 형식 확인 필요");
        }
        String opening = value.substring(0, firstLine).trim();
        if ((!opening.equals("```") && !opening.equalsIgnoreCase("```json"))
                || !value.endsWith("\n```")) {
            throw new IllegalArgumentException("기기 AI 리뷰 형식 확인 필요");
        }
        return trimEnvelope(value.substring(firstLine + 1, value.length() - "\n```".length()));
    }

    /**
     * Unlike String.trim, this also strips Unicode space separators and the byte-order mark from
     * both ends.
     */
    private static String trimEnvelope(String value) {
        return value.replaceAll("^[\\s\\p{Z}\\ufeff]+|[\\s\\p{Z}\\ufeff]+$", "");
    }

    /**
     * Text over 180 characters comes back untouched, so the caller's TEXT length check still fails
     * it.
     */
    private static String normalizedProse(String text, Fact fact, boolean canonical) {
        if (text.length() > 180) return text;
        text = text.replaceAll("[\\r\\n\\t]+", " ");
        // A non-null categoryLabel guarantees the " · 핵심: " marker exists, so the indexOf below
        // cannot return -1.
        boolean groundedLargeSpend = canonical
                && categoryLabel(fact) != null
                && fact.text()
                        .substring(fact.text().indexOf(" · 핵심: ") + " · 핵심: ".length())
                        .startsWith("한 건의 큰 지출");
        // For a single-spend fact that itself records a count of one, phrases such as "한 번의 큰 구매"
        // would trip the native-number check. They are reduced to "큰 구매" because the fact already
        // grounds the count.
        if (fact != null
                && fact.id().matches("pattern-single-[0-9]+")
                && (fact.text().startsWith("한 건의 큰 지출 ·") || groundedLargeSpend)
                && Pattern.compile(" · 1건(?: ·|$)").matcher(fact.text()).find()) {
            text = text.replaceAll(
                    "한" + SPACE + "+번의" + SPACE + "+큰" + SPACE + "+구매", "큰 구매");
            if (groundedLargeSpend) {
                text = text.replaceAll(
                        "한" + SPACE + "+건의" + SPACE + "+큰" + SPACE + "+지출", "큰 지출");
            }
        }
        // The core text runs from after the " · 핵심: " marker to the next " · " or to the end. Only
        // one exact core phrase enables the "한 번에 쓰는 돈" rewrite, which keeps the verb through $1.
        if (canonical
                && fact != null
                && fact.id().matches("pattern-change-[0-9]+")
                && categoryLabel(fact) != null
                && fact.text()
                .substring(
                        fact.text().indexOf(" · 핵심: ") + " · 핵심: ".length(),
                        fact.text().indexOf(" · ", fact.text().indexOf(" · 핵심: ")
                                + " · 핵심: ".length()) < 0
                                ? fact.text().length()
                                : fact.text().indexOf(" · ", fact.text().indexOf(" · 핵심: ")
                                + " · 핵심: ".length()))
                .startsWith("전월보다 선택은 줄었지만, 한 번에 쓰는 돈의 무게가 커짐")) {
            text = text.replaceAll(
                    "한" + SPACE + "+번에" + SPACE + "+(쓰는|쓴)" + SPACE + "+돈",
                    "각 선택에 $1 돈");
        }
        // Formal endings after a letter at a sentence end are turned into the "-네요" style; for
        // example "좋습니다." becomes "좋네요.".
        return text
                .replaceAll("(?<=[\\p{L}])입니다(?=[.!?。！？]|$)", "이네요")
                .replaceAll("(?<=[\\p{L}])습니다(?=[.!?。！？]|$)", "네요")
                .replaceAll("(?<=[\\p{L}])합니다(?=[.!?。！？]|$)", "하네요")
                .replaceAll("(?<=[\\p{L}])됩니다(?=[.!?。！？]|$)", "되네요")
                .trim();
    }

    /**
     * Sino numerals count only as a valid number that closes its word, and then only if one of
     * these holds: spaced from the counter, containing a multiplier, containing 조 with other
     * characters, or followed by a percent counter. So "이달" passes (bare 이, no gap, no
     * multiplier), but "삼십 원" is flagged.
     */
    private static boolean numericClaim(String text) {
        if (MODEL_NUMBER.matcher(text).find()) return true;

        Matcher sino = SINO_QUANTITY.matcher(text);
        while (sino.find()) {
            String quantity = sino.group(1).replaceAll("[\\s\\p{Z}]", "");
            if (koreanNumber(quantity)
                    && QUANTITY_TAIL.matcher(text.substring(sino.end())).lookingAt()
                    && (!sino.group(2).isEmpty()
                    || quantity.matches(".*[십백천만억].*")
                    || quantity.length() > 1 && quantity.indexOf('조') >= 0
                    || sino.group(3).equals("퍼센트")
                    || sino.group(3).equals("프로"))) {
                return true;
            }
        }

        Matcher nativeQuantity = NATIVE_QUANTITY.matcher(text);
        while (nativeQuantity.find()) {
            if (QUANTITY_TAIL.matcher(text.substring(nativeQuantity.end())).lookingAt()) return true;
        }
        return false;
    }

    /**
     * Digits may not repeat back to back. Small units (십, 백, 천) must strictly decrease within a
     * group, and large units (만, 억, 조) must strictly decrease overall, each one resetting the
     * small ones. "삼백이십" passes; "십백" and "이이" fail.
     */
    private static boolean koreanNumber(String value) {
        if (value.equals("영")) return true;
        long previousLarge = Long.MAX_VALUE;
        long previousSmall = 10_000;
        boolean recentDigit = false;
        for (int index = 0; index < value.length(); index += 1) {
            char character = value.charAt(index);
            if ("일이삼사오육칠팔구".indexOf(character) >= 0) {
                if (recentDigit) return false;
                recentDigit = true;
                continue;
            }
            long unit = switch (character) {
                case '십' -> 10;
                case '백' -> 100;
                case '천' -> 1_000;
                case '만' -> 10_000;
                case '억' -> 100_000_000;
                case '조' -> 1_000_000_000_000L;
                default -> 0;
            };
            if (unit == 0) return false;
            if (unit < 10_000) {
                if (unit >= previousSmall) return false;
                previousSmall = unit;
            } else {
                if (unit >= previousLarge) return false;
                previousSmall = 10_000;
                previousLarge = unit;
            }
            recentDigit = false;
        }
        return !value.isEmpty();
    }

    /**
     * A missing key makes JSONObject.get throw, and a non-string value throws here, so both reject
     * the request.
     */
    private static String string(JSONObject object, String key) throws Exception {
        Object value = object.get(key);
        if (!(value instanceof String string)) {
            throw new IllegalArgumentException("월 리뷰 항목 확인 필요");
        }
        return string;
    }

    private static Set<String> keys(JSONObject object) {
        Set<String> result = new HashSet<>();
        Iterator<String> iterator = object.keys();
        while (iterator.hasNext()) result.add(iterator.next());
        return result;
    }

    /**
     * The regex fixes the shape. The year check rejects "0000" months, which YearMonth would
     * otherwise accept.
     */
    private static boolean validMonth(String value) {
        if (!value.matches("[0-9]{4}-(?:0[1-9]|1[0-2])")) return false;
        try {
            return YearMonth.parse(value).getYear() > 0;
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    record Input(String accountId, String ledgerId, String month, List<Fact> facts) {
    }

    record Fact(String id, String text) {
    }
}
