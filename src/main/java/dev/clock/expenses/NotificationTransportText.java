/*
 * Bounds, deduplicates and masks notification text before transport, passing a truncated flag
 * along with each result. bounded cuts text to a character limit without splitting a surrogate
 * pair. sanitized bounds the text to MAX_BODY, swaps order references and amounts for private-use
 * markers, masks the rest with regexes, then restores the originals and bounds the result to the
 * caller's limit. combine compares fragments in whitespace-normalized form, joins the survivors
 * with newlines and bounds the result to MAX_BODY. The patterns are compiled once and no mutable
 * state is shared between calls.
 */
package dev.clock.expenses;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class NotificationTransportText {
  static final int MAX_TITLE = 200;
  static final int MAX_BODY = 12_000;

  /**
   * Accepts grouped digits split by comma, space, no-break space or narrow no-break space, such as
   * "1,234,567", or up to 12 plain digits, then up to four decimals.
   */
  private static final String NUMBER = "(?:[0-9]{1,3}(?:[, \\u00a0\\u202f][0-9]{3})+|[0-9]{1,12})"
      + "(?:\\.[0-9]{1,4})?";
  private static final String UNIT = "(?:만원|천원|원|KRW|USD|JPY|EUR|CNY|달러|엔화|유로)";
  private static final Pattern SPACES = Pattern.compile("[\\s\\u00a0\\u202f]+");
  private static final Pattern ORDER_REFERENCE = Pattern.compile(
      "(?i)((?:주문\\s*번호|order\\s*(?:id|number|no\\.?))\\s*[:：#]\\s*)"
          + "([A-Za-z0-9_-]{6,80})");
  /**
   * Two forms are accepted: a currency code or symbol before the number with an optional unit
   * after it, or a number followed by a unit; the lookarounds stop a match from starting or ending
   * inside a word or a longer digit run.
   */
  private static final Pattern MONEY = Pattern.compile("(?i)(?<![A-Za-z0-9])(?:"
      + "(?:KRW|USD|JPY|EUR|CNY|[₩$€¥])\\h*\\(?" + NUMBER + "\\)?"
      + "(?:\\h*" + UNIT + ")?|"
      + "\\(?" + NUMBER + "\\)?\\h*" + UNIT
      + ")(?![A-Za-z0-9])");
  /**
   * The trailing $ anchors this to the text just before a match, so an amount directly after a
   * phone, card or account label is not protected.
   */
  private static final Pattern IDENTIFIER_FIELD = Pattern.compile(
      "(?i)(?:전화|휴대폰|연락처|카드(?:\\h*번호)?|계좌(?:\\h*번호)?"
          + "|card\\h*(?:number|no\\.?)|account|phone)[\\h:：=#]*$");

  static boolean hasExplicitMoney(String text) {
    return text != null && MONEY.matcher(text).find();
  }

  // Merge fragments in arrival order. A fragment already contained in an earlier one is absorbed
  // into it; otherwise every earlier fragment it contains is dropped and it is appended at the end.
  static Value combine(List<Value> values) {
    List<Value> merged = new ArrayList<>();
    boolean truncated = false;
    for (Value next : values) {
      if (next != null) {
        // The flag is collected before the blank check, so a truncated blank fragment still marks
        // the result truncated.
        truncated |= next.truncated();
      }
      if (next == null || next.value().isBlank()) {
        continue;
      }
      String current = normalized(next.value());
      boolean absorbed = false;
      for (int i = 0; i < merged.size(); i++) {
        Value candidate = merged.get(i);
        String existing = normalized(candidate.value());
        if (containsPresentation(existing, current)) {
          merged.set(i, new Value(candidate.value(), candidate.truncated() || next.truncated()));
          absorbed = true;
          break;
        }
      }
      if (absorbed) {
        continue;
      }
      boolean nextTruncated = next.truncated();
      // Walks backwards so that removing an entry does not shift indices that are still to be
      // visited.
      for (int i = merged.size() - 1; i >= 0; i--) {
        Value candidate = merged.get(i);
        if (containsPresentation(current, normalized(candidate.value()))) {
          nextTruncated |= candidate.truncated();
          merged.remove(i);
        }
      }
      merged.add(new Value(next.value(), nextTruncated));
    }
    StringBuilder output = new StringBuilder();
    boolean outputTruncated = false;
    for (Value part : merged) {
      if (output.length() > 0) {
        output.append('\n');
      }
      output.append(part.value());
      outputTruncated |= part.truncated();
    }
    Value bounded = bounded(output, MAX_BODY);
    return new Value(bounded.value(), truncated || outputTruncated || bounded.truncated());
  }

  static Value bounded(CharSequence raw, int limit) {
    if (raw == null) {
      return new Value("", false);
    }
    int length = raw.length();
    int end = Math.min(limit, length);
    // With limit 5, a high surrogate at index 4 and a low one at 5, end drops to 4 so the pair
    // stays whole.
    if (end > 0 && end < length
        && Character.isHighSurrogate(raw.charAt(end - 1))
        && Character.isLowSurrogate(raw.charAt(end))) {
      end--;
    }
    // A negative limit is not allowed, since subSequence would throw; the flag is taken before
    // trim, so trimming alone never sets it.
    return new Value(raw.subSequence(0, end).toString().trim(), length > end);
  }

  // Masks links, card, phone and account numbers and names, while order references and amounts
  // are protected by markers and restored afterwards.
  static Value sanitized(String text, int maxLength) {
    Value body = bounded(text, MAX_BODY);
    String value = body.value();
    // Extending with X until the marker is absent from the text keeps existing text from being
    // mistaken for a marker on restore.
    String marker = "\uE000TRANSPORT";
    while (value.contains(marker)) {
      marker += "X";
    }
    List<String> originals = new ArrayList<>();
    // Order references are protected first, keeping their label, so their digits are neither read
    // as amounts nor masked below.
    value = protect(value, ORDER_REFERENCE, true, marker, originals);
    value = protect(value, MONEY, false, marker, originals);
    value = value.replaceAll("https?://\\S+", "");
    value = value.replaceAll("[0-9*＊●]{4}[- ]?[0-9*＊●]{4}[- ]?"
        + "[0-9*＊●]{4}[- ]?[0-9*＊●]{4}", "[카드]");
    value = value.replaceAll("(?:\\+82[- ]?0?|0)[0-9]{1,2}[- ]?[0-9]{3,4}[- ]?"
        + "[0-9]{4}", "[전화]");
    value = value.replaceAll("[0-9]{3,6}[- ][0-9]{2,6}[- ][0-9]{3,8}", "[계좌]");
    value = value.replaceAll("\\([0-9*＊●]{3,8}\\)", "[카드]");
    value = value.replaceAll("[가-힣]{2,5}\\h*(?:고객\\h*님|님)", "[이름]");
    value = value.replaceAll(
        "(?:고객명|성명|이름|예금주)\\s*[:：]?\\s*[가-힣]{2,5}", "[이름]");
    value = value.replaceAll("[가-힣][*＊●]+[가-힣]?", "[이름]");
    // Each marker ends with U+E001, so index 0 ("…A") cannot match inside index 26 ("…AA").
    for (int i = 0; i < originals.size(); i++) {
      value = value.replace(marker(marker, i), originals.get(i));
    }
    // Restored originals count toward maxLength because this cut happens after restoration.
    Value bodyValue = bounded(value, maxLength);
    return new Value(bodyValue.value(), body.truncated() || bodyValue.truncated());
  }

  private static String protect(String value, Pattern pattern, boolean preserveLabel,
      String marker, List<String> originals) {
    Matcher matcher = pattern.matcher(value);
    StringBuffer output = new StringBuffer();
    while (matcher.find()) {
      String candidate = preserveLabel ? matcher.group(2) : matcher.group();
      // Amounts with more than 12 digits are left unprotected and therefore exposed to the masking
      // steps.
      if (!preserveLabel && candidate.replaceAll("[^0-9]", "").length() > 12) {
        continue;
      }
      // lastIndexOf returns -1 when there is no line break, so lineStart + 1 is 0 on the first
      // line.
      int lineStart = Math.max(value.lastIndexOf('\n', matcher.start()),
          value.lastIndexOf('\r', matcher.start()));
      String prefix = value.substring(lineStart + 1, matcher.start());
      if (!preserveLabel && IDENTIFIER_FIELD.matcher(prefix).find()) {
        continue;
      }
      String replacement = (preserveLabel ? matcher.group(1) : "")
          + marker(marker, originals.size());
      originals.add(candidate);
      // quoteReplacement makes any $ or backslash in the kept label literal.
      matcher.appendReplacement(output, Matcher.quoteReplacement(replacement));
    }
    matcher.appendTail(output);
    return output.toString();
  }

  /**
   * Builds a base-26 suffix, least significant letter first: 0→A, 25→Z, 26→AA, 27→BA.
   */
  private static String marker(String marker, int index) {
    StringBuilder suffix = new StringBuilder();
    int value = index;
    do {
      suffix.append((char) ('A' + value % 26));
      value = value / 26 - 1;
    } while (value >= 0);
    return marker + suffix + "\uE001";
  }

  /**
   * Needles are never empty, since callers pass only non-blank normalized text. Example: "1,200원"
   * inside "11,200원" is found at index 1, but the preceding '1' rejects it.
   */
  private static boolean containsPresentation(String haystack, String needle) {
    int index = 0;
    while ((index = haystack.indexOf(needle, index)) >= 0) {
      int after = index + needle.length();
      boolean boundedStart = !Character.isDigit(needle.charAt(0))
          || index <= 0 || !numericPart(haystack.charAt(index - 1));
      boolean boundedEnd = !Character.isDigit(needle.charAt(needle.length() - 1))
          || after >= haystack.length() || !numericPart(haystack.charAt(after));
      if (boundedStart && boundedEnd) {
        return true;
      }
      // Advancing by one lets overlapping occurrences be checked.
      index++;
    }
    return false;
  }

  private static boolean numericPart(char character) {
    return Character.isDigit(character) || character == ',' || character == '.';
  }

  private static String normalized(String text) {
    return SPACES.matcher(text.trim()).replaceAll(" ");
  }

  private NotificationTransportText() {}

  record Value(String value, boolean truncated) {}
}
