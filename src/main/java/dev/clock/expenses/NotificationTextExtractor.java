/*
 * Turns an Android notification's extras into title/body texts. Messaging-style notifications
 * yield one Text per distinct message. Messages are filtered by cutoff and future skew, sorted
 * newest first and capped. Other notifications yield at most one Text built from the title, big
 * text, text and text lines. Every string is length-capped through
 * NotificationTransportText.bounded, which reports truncation, and placeholder-only bodies are
 * dropped by hasContent. A RuntimeException anywhere in extraction yields an empty list.
 */
package dev.clock.expenses;

import android.app.Notification;
import android.app.Person;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public final class NotificationTextExtractor {

    /**
     * MAX_MESSAGES caps the Texts returned from the messaging path, while a message array longer
     * than MAX_BUNDLE_MESSAGES is rejected outright.
     */
    static final int MAX_MESSAGES = 25;
    static final int MAX_BUNDLE_MESSAGES = 64;
    static final int MAX_TITLE = 200;
    static final int MAX_BODY = 12000;
    /**
     * Five minutes in milliseconds; a message stamped later than now plus this is skipped.
     */
    private static final long MAX_FUTURE_SKEW = 5L * 60L * 1000L;

    /**
     * Matches a whole string that is only a generic new-message or notification phrase, in Korean
     * or English, optionally followed by a count and trailing punctuation, so such text is not
     * treated as content.
     */
    private static final Pattern PLACEHOLDER = Pattern.compile(
            "(?i)^(?:(?:새(?:로운)?\\s*)?(?:메시지|메세지|알림)(?:(?:가|이)?\\s*도착(?:했(?:습니다|음|어요)|함))?"
                    + "|내용\\s*(?:없음|숨김|확인)|알림\\s*내용(?:\\s*숨김)?|새\\s*알림\\s*확인"
                    + "|(?:new\\s+)?(?:message|notification)s?)"
                    + "(?:\\s*[0-9]+\\s*(?:개|건))?[.!…]*$");

    private NotificationTextExtractor() {}

    public static List<Text> extract(Notification notification, long now, long notificationCutoff) {
        return extract("", notification, now, notificationCutoff);
    }

    public static List<Text> extract(
            String packageName,
            Notification notification,
            long now,
            long notificationCutoff) {
        // Group summaries are skipped, and now must be positive because it becomes the posting
        // time on the plain path.
        if (notification == null || now <= 0L
                || (notification.flags & Notification.FLAG_GROUP_SUMMARY) != 0)
            return Collections.emptyList();
        Bundle extras = notification.extras;
        if (extras == null)
            return Collections.emptyList();
        try {
            Object value = extras.get(Notification.EXTRA_MESSAGES);
            if (value != null) {
                // A present EXTRA_MESSAGES of the wrong type ends extraction instead of falling
                // back, but an empty array falls through to the plain path.
                if (!(value instanceof Parcelable[] bundles))
                    return Collections.emptyList();
                if (bundles.length > 0)
                    return messages(extras, bundles, now, notificationCutoff);
            }
            // The plain path stamps its Text with now, so the cutoff is checked against now here,
            // whereas messages are checked by their own timestamps.
            if (now < notificationCutoff)
                return Collections.emptyList();
            ReadText title = text(extras, Notification.EXTRA_TITLE, MAX_TITLE);
            List<NotificationTransportText.Value> values = new ArrayList<>();
            // The flag gathers truncation from every field read, even one later dropped as a
            // placeholder.
            boolean truncated = title.truncated();
            for (String key : new String[] {
                    Notification.EXTRA_BIG_TEXT,
                    Notification.EXTRA_TEXT,
            }) {
                ReadText text = text(extras, key, MAX_BODY);
                truncated |= text.truncated();
                if (hasContent(text.value()))
                    values.add(new NotificationTransportText.Value(text.value(), text.truncated()));
            }
            ReadText lines = lines(extras);
            truncated |= lines.truncated();
            if (hasContent(lines.value()))
                values.add(new NotificationTransportText.Value(lines.value(), lines.truncated()));
            NotificationTransportText.Value body = NotificationTransportText.combine(values);
            // Nothing is emitted only when the body is blank and the title has no content, so a
            // placeholder title with a real body still produces a Text.
            if (body.value().isBlank() && !hasContent(title.value()))
                return Collections.emptyList();
            return List.of(new Text(title.value(), body.value(), now,
                    "", truncated || body.truncated()));
        } catch (RuntimeException ignored) {
            return Collections.emptyList();
        }
    }

    private static List<Text> messages(
            Bundle extras,
            Parcelable[] values,
            long now,
            long notificationCutoff) {
        // An oversized array discards every message rather than keeping the first 64.
        if (values.length > MAX_BUNDLE_MESSAGES)
            return Collections.emptyList();
        ReadText conversation = text(extras, Notification.EXTRA_CONVERSATION_TITLE, MAX_TITLE);
        ReadText title = text(extras, Notification.EXTRA_TITLE, MAX_TITLE);
        List<MessageText> messages = new ArrayList<>();
        // Entries that are not Bundles are skipped, and an exception inside one entry drops only
        // that entry.
        for (Parcelable value : values) {
            if (!(value instanceof Bundle bundle))
                continue;
            try {
                MessageText message = message(bundle);
                // A message is kept only with a positive timestamp inside the window from the
                // cutoff to now plus MAX_FUTURE_SKEW and with a non-placeholder body.
                if (message == null
                        || message.timestamp() <= 0L
                        || message.timestamp() < notificationCutoff
                        || message.timestamp() > now + MAX_FUTURE_SKEW
                        || !hasContent(message.body().value()))
                    continue;
                messages.add(message);
            } catch (RuntimeException ignored) {
                // Parcelled notification data is untrusted and best effort only.
            }
        }
        // Newest first, so the MAX_MESSAGES cap keeps the most recent messages.
        messages.sort(Comparator.comparingLong(MessageText::timestamp).reversed());
        List<Text> result = new ArrayList<>();
        Map<String, Integer> seen = new HashMap<>();
        for (MessageText message : messages) {
            String finalTitle = join(conversation.value(), message.sender().value());
            if (finalTitle.isBlank())
                finalTitle = title.value();
            ReadText finalTitleText = bounded(finalTitle, MAX_TITLE);
            // The sender identity and the raw-body prefix, joined by a NUL, are hashed; the
            // timestamp is left out of the identity but is part of seenKey.
            String identity = "#message:"
                    + digest(message.senderIdentity() + '\0' + message.legacyBodyIdentity());
            String seenKey = message.timestamp() + "\0" + identity;
            Integer existing = seen.get(seenKey);
            // A second message with the same timestamp and identity is merged into the earlier
            // Text's body, keeping that Text's title and postedAt, and does not count toward the
            // cap.
            if (existing != null) {
                Text current = result.get(existing);
                NotificationTransportText.Value body =
                        NotificationTransportText.combine(List.of(
                                new NotificationTransportText.Value(
                                        current.body(),
                                        current.truncated()),
                                new NotificationTransportText.Value(
                                        message.body().value(),
                                        message.body().truncated())));
                result.set(existing, new Text(
                        current.title(),
                        body.value(),
                        current.postedAt(),
                        current.identitySuffix(),
                        body.truncated()));
                continue;
            }
            // The index is stored so that later duplicates can replace this entry in place.
            seen.put(seenKey, result.size());
            result.add(new Text(
                    finalTitleText.value(),
                    message.body().value(),
                    message.timestamp(),
                    identity,
                    conversation.truncated()
                            || message.sender().truncated()
                            || finalTitleText.truncated()
                            || message.body().truncated()));
            // After the cap is reached, the loop stops, so later duplicates of emitted entries are
            // not merged.
            if (result.size() == MAX_MESSAGES)
                break;
        }
        return result;
    }

    private static MessageText message(Bundle bundle) {
        // Both keys must be present with CharSequence text and Long time; a null return makes the
        // caller skip the entry.
        if (!bundle.containsKey("text") || !bundle.containsKey("time"))
            return null;
        if (!(bundle.get("text") instanceof CharSequence rawText)
                || !(bundle.get("time") instanceof Long rawTime))
            return null;
        ReadText body = text(bundle, "text", MAX_BODY);
        // The identity uses up to 1000 characters of the raw text, independent of the MAX_BODY cut
        // applied to the body.
        String legacyBodyIdentity =
                bounded(rawText, 1000).value();
        long timestamp = rawTime;
        ReadText sender = text(bundle, "sender", MAX_TITLE);
        String senderIdentity = sender.value();
        // On R and later, a bundle of the bounded values is rebuilt and parsed by the platform, so
        // the timestamp and sender person are taken from the platform's reading; no parsed message
        // means the entry is dropped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Bundle converted = new Bundle();
            converted.putCharSequence("text", body.value());
            converted.putLong("time", timestamp);
            converted.putCharSequence("sender", sender.value());
            if (bundle.get("sender_person") instanceof Person senderPerson)
                converted.putParcelable("sender_person", senderPerson);
            Notification.MessagingStyle.Message normalized = Notification.MessagingStyle.Message
                    .getMessagesFromBundleArray(new Parcelable[] { converted }).stream()
                    .findFirst().orElse(null);
            if (normalized == null)
                return null;
            timestamp = normalized.getTimestamp();
            Person person = normalized.getSenderPerson();
            if (person != null) {
                sender = bounded(person.getName(), MAX_TITLE);
                senderIdentity = personIdentity(person, sender.value());
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                && bundle.get("sender_person") instanceof Person person) {
            sender = bounded(person.getName(), MAX_TITLE);
            senderIdentity = personIdentity(person, sender.value());
        }
        // If the sender is still blank, the older nested person bundle is used, and its key is
        // preferred over its name as identity.
        if (sender.value().isBlank() && bundle.get("person") instanceof Bundle person) {
            sender = text(person, "name", MAX_TITLE);
            ReadText key = text(person, "key", MAX_TITLE);
            senderIdentity = key.value().isBlank() ? sender.value() : key.value();
        }
        return new MessageText(
                body,
                sender,
                senderIdentity,
                legacyBodyIdentity,
                timestamp);
    }

    /**
     * Prefers the person's bounded key and falls back to the given name when the key is blank.
     */
    private static String personIdentity(Person person, String fallback) {
        ReadText key = bounded(person.getKey(), MAX_TITLE);
        return key.value().isBlank() ? fallback : key.value();
    }

    private static ReadText lines(Bundle extras) {
        Object value = extras.get(Notification.EXTRA_TEXT_LINES);
        if (!(value instanceof CharSequence[] lines))
            return new ReadText("", false);
        StringBuilder out = new StringBuilder();
        // More than 64 lines marks the result truncated before any line is read.
        boolean truncated = lines.length > 64;
        for (int i = 0; i < Math.min(lines.length, 64); i++) {
            ReadText line = bounded(lines[i], MAX_BODY);
            if (line.value().isBlank())
                continue;
            // The separator is counted so that text plus newlines stays within MAX_BODY; for
            // example, a length of 11999 plus one separator leaves 0, so reading stops as
            // truncated.
            int separator = out.length() > 0 ? 1 : 0;
            int remaining = MAX_BODY - out.length() - separator;
            if (remaining <= 0) {
                truncated = true;
                break;
            }
            ReadText bounded = bounded(line.value(), remaining);
            if (out.length() > 0)
                out.append('\n');
            out.append(bounded.value());
            // Stops at the first cut line, so no later line follows a partial one.
            if (line.truncated() || bounded.truncated()) {
                truncated = true;
                break;
            }
        }
        return new ReadText(out.toString().trim(), truncated);
    }

    /**
     * A missing key or a value that is not a CharSequence reads as empty and not truncated.
     */
    private static ReadText text(Bundle extras, String key, int maximum) {
        Object value = extras.get(key);
        return value instanceof CharSequence sequence
                ? bounded(sequence, maximum)
                : new ReadText("", false);
    }

    private static ReadText bounded(CharSequence value, int maximum) {
        NotificationTransportText.Value bounded =
                NotificationTransportText.bounded(value, maximum);
        return new ReadText(bounded.value(), bounded.truncated());
    }

    /**
     * True only for non-blank text that is not a bare placeholder phrase.
     */
    private static boolean hasContent(String value) {
        return !value.isBlank() && !PLACEHOLDER.matcher(value).matches();
    }

    /**
     * For example, "Group" and "Sender" give "Group · Sender", and a left part that is blank or
     * equal to the right part gives only the right part.
     */
    private static String join(String left, String right) {
        if (left.isBlank() || left.equals(right))
            return right;
        if (right.isBlank())
            return left;
        return left + " · " + right;
    }

    private record ReadText(String value, boolean truncated) {}

    /**
     * postedAt is now on the plain path or the message time otherwise, and identitySuffix is empty
     * on the plain path.
     */
    public record Text(
            String title,
            String body,
            long postedAt,
            String identitySuffix,
            boolean truncated) {}

    private record MessageText(
            ReadText body,
            ReadText sender,
            String senderIdentity,
            String legacyBodyIdentity,
            long timestamp) {}

    /**
     * Returns the SHA-256 digest as 64 lowercase hex characters; a missing algorithm throws
     * IllegalStateException, which extract catches, so the whole extraction then returns empty.
     */
    private static String digest(String value) {
        try {
            byte[] bytes = MessageDigest.getInstance("SHA-256")
                    .digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder out = new StringBuilder(bytes.length * 2);
            String hex = "0123456789abcdef";
            for (byte item : bytes) {
                // Emits the high nibble, then the low nibble; masking with 0xff first stops sign
                // extension of negative bytes.
                out.append(hex.charAt((item & 0xff) >>> 4)).append(hex.charAt(item & 0x0f));
            }
            return out.toString();
        } catch (NoSuchAlgorithmException ignored) {
            throw new IllegalStateException("Message identity unavailable");
        }
    }
}
