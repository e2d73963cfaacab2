/*
 * Turns a monthly-review fact into a one-line brief: the category label, an observation sentence
 * and, for mixed or regret facts, extra relation clauses. create cuts the core phrase out of the
 * fact text. ratings parses the four rating buckets, cross-checks them and returns null on any
 * inconsistency. observedRelationship picks a wording from the fact id, the core and those
 * buckets, and ratingRelations adds comparison clauses. Parsed numbers are bounded by
 * MAX_SAFE_INTEGER and combined with exact arithmetic, so overflow surfaces as
 * ArithmeticException, which callers turn into a null Ratings or a fallback wording.
 */
package dev.clock.expenses;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class MonthlyReviewWritingBrief {
    /**
     * Upper bound 2^53 − 1, applied to every parsed number and to the summed rating counts and
     * amounts.
     */
    private static final long MAX_SAFE_INTEGER = 9_007_199_254_740_991L;
    /**
     * Money without a leading zero, either plain digits or correctly grouped thousands: "12000"
     * and "12,000" match, "012" and "12,00" do not.
     */
    private static final String MONEY_INTEGER = "(?:[1-9][0-9]*|[1-9][0-9]{0,2}(?:,[0-9]{3})+)";
    private static final String RATING_MARKER = " \u00B7 \uD3C9\uAC00(\uAC74/\uAE08\uC561) ";
    /**
     * One rating segment such as "잘썼다3/12,000원": group 1 is the label, group 2 the positive count,
     * group 3 the amount with optional commas.
     */
    private static final Pattern RATING_BUCKET = Pattern.compile("(잘썼다|괜찮다|잘못썼다|안써야)([1-9][0-9]*)/(" + MONEY_INTEGER + ")원");
    /**
     * The field must sit between a " · " separator and either another separator or the end of the
     * text, so a count embedded in a longer field is not picked up; RECORD_DAYS below is delimited
     * the same way.
     */
    private static final Pattern RECORD_COUNT = Pattern.compile(" \u00B7 ([1-9][0-9]*)건(?: \u00B7|$)");
    private static final Pattern RECORD_DAYS = Pattern.compile(" \u00B7 기록한 날 ([1-9][0-9]*)일(?: \u00B7|$)");

    /**
     * Returns null when categoryLabel gives null; otherwise the result starts with the label and
     * the observation, and the relation clause is appended only when at least one relation was
     * found.
     */
    static String create(MonthlyReviewContract.Fact fact) {
        String category = MonthlyReviewContract.categoryLabel(fact);
        if (category == null) return null;
        // The core runs from just after the core marker to the next " · " separator, or to the end
        // of the text if none follows.
        int coreStart = fact.text().indexOf(" \u00B7 핵심: ") + " \u00B7 핵심: ".length();
        int coreEnd = fact.text().indexOf(" \u00B7 ", coreStart);
        String core = coreEnd < 0 ? fact.text().substring(coreStart) : fact.text().substring(coreStart, coreEnd);
        Ratings ratings = ratings(fact);
        String observation = observedRelationship(fact, core, ratings);
        // Relations are considered only for cores in the known rating list; ratingRelations
        // narrows this further to mixed or regret ids with parsed ratings.
        List<String> nuance = knownRatingCore(core)
                ? ratingRelations(fact, ratings, observation)
                : List.of();
        String nuanceText = nuance.isEmpty() ? "" : " | 추가 관계: " + String.join("; ", nuance);
        return category + " | 관찰: " + observation + nuanceText;
    }

    /**
     * Returns null when the fact is not a rating pattern, when the rating marker is absent or
     * repeated, when a segment is malformed or duplicated, or when the counts disagree with the
     * pre-rating, excluded, record-count or record-day fields.
     */
    private static Ratings ratings(MonthlyReviewContract.Fact fact) {
        if (fact == null
                || MonthlyReviewContract.categoryLabel(fact) == null
                || !fact.id().matches("pattern-(?:mixed|regret|positive|neutral)-[0-9]+")
                || fact.text().contains("평가 부족")
                || fact.text().contains("평가 제외 비중 큼")) return null;
        int marker = fact.text().indexOf(RATING_MARKER);
        if (marker < 0 || fact.text().indexOf(RATING_MARKER, marker + RATING_MARKER.length()) >= 0) return null;
        int ratingEnd = fact.text().indexOf(" \u00B7 ", marker + RATING_MARKER.length());
        String ratingText = ratingEnd < 0 ? fact.text().substring(marker + RATING_MARKER.length())
                : fact.text().substring(marker + RATING_MARKER.length(), ratingEnd);
        // The limit -1 keeps empty trailing segments, so a dangling "·" yields an empty segment
        // that fails the bucket pattern instead of being dropped.
        String[] segments = ratingText.split("\u00B7", -1);
        if (segments.length < 1 || segments.length > 4) return null;
        // Absent buckets stay at (0, 0), so the sums and comparisons below treat them as empty;
        // sharing one instance works because records are immutable.
        Rating well = new Rating(0, 0);
        Rating okay = well;
        Rating mistaken = well;
        Rating avoid = well;
        Set<String> labels = new HashSet<>();
        try {
            for (String segment : segments) {
                Matcher matcher = RATING_BUCKET.matcher(segment.trim());
                // A repeated label, such as two 괜찮다 segments, is rejected through the set instead
                // of letting the later segment overwrite the earlier one.
                if (!matcher.matches() || !labels.add(matcher.group(1))) return null;
                long count = safeInteger(matcher.group(2));
                long amount = safeInteger(matcher.group(3).replace(",", ""));
                // The amount must be at least the count, so 3 records totalling 2원 are rejected.
                if (count <= 0 || amount < count) return null;
                Rating rating = new Rating(count, amount);
                switch (matcher.group(1)) {
                    case "잘썼다" -> well = rating;
                    case "괜찮다" -> okay = rating;
                    case "잘못썼다" -> mistaken = rating;
                    case "안써야" -> avoid = rating;
                    default -> {
                    }
                }
            }
            Ratings ratings = new Ratings(well, okay, mistaken, avoid);
            Rating rated = ratings.total();
            // At least two rated records are required before any wording is built from the
            // ratings.
            if (rated.count() < 2
                    || rated.count() > MAX_SAFE_INTEGER
                    || rated.amount() > MAX_SAFE_INTEGER) return null;
            // Only the text after the rating block is searched for scope counts, so a scope word
            // before the marker is ignored.
            String suffix = ratingEnd < 0 ? "" : fact.text().substring(ratingEnd);
            long preRating = scopeCount(suffix, "평가전");
            long excluded = scopeCount(suffix, "제외");
            // totalRatings covers the rated, pre-rating and excluded records; addExact turns an
            // overflow into an exception that the catch below turns into null.
            long totalRatings = Math.addExact(rated.count(), Math.addExact(preRating, excluded));
            // Excluded records must be strictly fewer than the rest. With 4 rated, 1 pre-rating
            // and 2 excluded, the total is 7 and 2 < 5 passes; 5 excluded out of 10 fails because
            // 5 >= 5.
            if (preRating > rated.count() || excluded >= totalRatings - excluded) return null;
            Matcher records = RECORD_COUNT.matcher(fact.text());
            // A record count field is optional, but when present it must equal totalRatings and
            // occur only once.
            if (records.find()) {
                if (totalRatings != safeInteger(records.group(1)) || records.find()) return null;
            }
            Matcher days = RECORD_DAYS.matcher(fact.text());
            // Record days may not exceed totalRatings, and a second record-days field also rejects
            // the fact.
            if (days.find() && (safeInteger(days.group(1)) > totalRatings || days.find())) return null;
            // Called only so that averages whose cross products overflow reject the ratings
            if (ratings.positive().count() > 0 && ratings.regret().count() > 0) {
                compareAverage(ratings.positive(), ratings.regret());
            }
            // As with the call above, the result is discarded; only its overflow check matters
            // here.
            if (well.count() > 0 && okay.count() > 0) compareAverage(well, okay);
            return ratings;
        } catch (ArithmeticException | NumberFormatException e) {
            return null;
        }
    }

    /**
     * Holds the four rating buckets. positive sums 잘썼다 and 괜찮다, regret sums 잘못썼다 and 안써야, and
     * total sums all four, each through add, so any of them can throw on overflow.
     */
    private record Ratings(Rating well, Rating okay, Rating mistaken, Rating avoid) {
        Rating positive() { return add(well, okay); }
        Rating regret() { return add(mistaken, avoid); }
        Rating total() { return add(positive(), regret()); }
    }

    /**
     * A bucket's record count and summed amount; the per-record average amount / count is compared
     * through cross products, never by division.
     */
    private record Rating(long count, long amount) {
    }

    /**
     * Throws ArithmeticException for out-of-range values, so callers catch it together with the
     * NumberFormatException that over-long digit strings raise.
     */
    private static long safeInteger(String value) {
        long number = Long.parseLong(value);
        if (number < 0 || number > MAX_SAFE_INTEGER) throw new ArithmeticException();
        return number;
    }

    /**
     * Returns the count in the single "·"-prefixed field that starts with scope, or 0 if there is
     * none. For " · 평가전 2/3,000원" and scope "평가전" it returns 2. The optional amount may be 0원; a
     * malformed value or a second field with the same scope throws.
     */
    private static long scopeCount(String suffix, String scope) {
        Matcher matcher = Pattern.compile("(?: \u00B7 |\u00B7)" + scope + "([^\u00B7]*)").matcher(suffix);
        if (!matcher.find()) return 0;
        Matcher numbers = Pattern.compile("(0|[1-9][0-9]*)(?:/(?:" + MONEY_INTEGER + "|0)원)?").matcher(matcher.group(1).trim());
        if (!numbers.matches()) throw new ArithmeticException();
        long count = safeInteger(numbers.group(1));
        // find resumes after the first match, so this detects a duplicate scope field.
        if (matcher.find()) throw new ArithmeticException();
        return count;
    }

    private static Rating add(Rating left, Rating right) {
        return new Rating(Math.addExact(left.count(), right.count()), Math.addExact(left.amount(), right.amount()));
    }

    /**
     * Compares per-record averages without dividing: (3, 30000) against (2, 10000) gives 60000
     * against 30000, so the result is positive and the left average is larger.
     */
    private static int compareAverage(Rating left, Rating right) {
        return Long.compare(
                Math.multiplyExact(left.amount(), right.count()),
                Math.multiplyExact(right.amount(), left.count()));
    }

    /**
     * Returns 1 or -1 only when one average is at least twice the other, otherwise 0. For (1,
     * 10000) against (2, 8000) the products are 20000 and 8000; 20000 / 2 = 10000 ≥ 8000, so it
     * returns 1. The halving uses integer division and rounds down.
     */
    private static int significantAverage(Rating left, Rating right) {
        long leftProduct = Math.multiplyExact(left.amount(), right.count());
        long rightProduct = Math.multiplyExact(right.amount(), left.count());
        if (leftProduct > rightProduct && leftProduct / 2 >= rightProduct) return 1;
        if (rightProduct > leftProduct && rightProduct / 2 >= leftProduct) return -1;
        return 0;
    }

    /**
     * The first branch whose conditions hold decides the wording; the raw core is returned when
     * none applies, which is always the case for non-change facts when ratings is null.
     */
    private static String observedRelationship(MonthlyReviewContract.Fact fact, String core, Ratings ratings) {
        if (fact.id().matches("pattern-change-[0-9]+")
                && core.equals("전월보다 선택은 줄었지만, 한 번에 쓰는 돈의 무게가 커짐")) {
            // Amounts are groups 1 and 3 and counts are groups 2 and 4, for the previous and the
            // current month.
            Matcher matcher = Pattern.compile(" \u00B7 전월 ((?:[1-9][0-9]*|[1-9][0-9]{0,2}(?:,[0-9]{3})+))원 ([1-9][0-9]*)건 \u2192 이번 ((?:[1-9][0-9]*|[1-9][0-9]{0,2}(?:,[0-9]{3})+))원 ([1-9][0-9]*)건(?: \u00B7|$)").matcher(fact.text());
            try {
                if (matcher.find()) {
                    Rating previous = new Rating(safeInteger(matcher.group(2)), safeInteger(matcher.group(1).replace(",", "")));
                    Rating current = new Rating(safeInteger(matcher.group(4)), safeInteger(matcher.group(3).replace(",", "")));
                    // The rephrased wording is used only when the count fell and the per-record
                    // average rose; otherwise the rating branches or the core follow.
                    if (current.count() < previous.count() && compareAverage(current, previous) > 0) {
                        return "전월보다 결제 건수는 줄고, 지출 기록당 평균 금액은 커짐";
                    }
                }
            } catch (ArithmeticException | NumberFormatException ignored) { // malformed numbers fall through to the rating-based wording
            }
        }
        if (ratings != null) {
            // A streak core is rephrased only when every rated record is 잘썼다.
            if ((core.equals("여러 번 여러 날 써도 잘썼다가 이어짐") || core.equals("여러 번 써도 잘썼다가 이어짐"))
                    && ratings.well().count() == ratings.total().count()) {
                Matcher days = RECORD_DAYS.matcher(fact.text());
                // The day-specific wording also needs a record-days field of at least 2; an
                // out-of-range days value returns the core unchanged.
                if (core.startsWith("여러 번 여러 날") && days.find()) {
                    try {
                        if (safeInteger(days.group(1)) >= 2) return "여러 결제일의 기록에 잘썼다 평가가 이어짐";
                    } catch (ArithmeticException | NumberFormatException ignored) { return core; }
                }
                return "여러 결제 기록에 잘썼다 평가가 이어짐";
            }
            // Count and amount are compared separately, so the two clauses may name different
            // leaders.
            if (positiveComparisonCore(core) && ratings.well().count() > 0 && ratings.okay().count() > 0) {
                return "잘썼다·괜찮다 평가 안에서 건수는 "
                        + dominance(ratings.well().count(), ratings.okay().count(), "만족(잘썼다)", "괜찮다", "더 많음")
                        + "; 합계 지출액은 "
                        + dominance(ratings.well().amount(), ratings.okay().amount(), "만족(잘썼다)", "괜찮다", "더 큼");
            }
            if (fact.id().matches("pattern-(?:mixed|regret)-[0-9]+")
                    && knownRatingCore(core)
                    && ratings.positive().count() > 0
                    && ratings.regret().count() > 0) {
                Rating positive = ratings.positive();
                Rating regret = ratings.regret();
                // The count leader is 만족(잘썼다) only when its bucket outnumbers both 괜찮다 and the
                // whole regret group; otherwise positiveName is used. amountLeader applies the
                // same rule by amount, with an extra case for 괜찮다.
                String countLeader = ratings.well().count() > ratings.okay().count()
                        && ratings.well().count() > regret.count()
                        ? "만족(잘썼다)"
                        : positiveName(ratings);
                String amountLeader = ratings.well().amount() > ratings.okay().amount()
                        && ratings.well().amount() > regret.amount()
                        ? "만족(잘썼다)"
                        : ratings.okay().amount() > ratings.well().amount()
                        && ratings.okay().amount() > regret.amount()
                        ? "괜찮다"
                        : positiveName(ratings);
                String negativeName = negativeName(ratings);
                String theme = "";
                // A theme prefix is added only for at least two regret records and a core starting
                // with one of these two phrases.
                if (regret.count() >= 2 && core.startsWith("여러 날 아쉬운 선택")) theme = "여러 결제일에 아쉬운 평가가 반복됨; ";
                else if (regret.count() >= 2 && core.startsWith("같은 날의 여러 선택에 아쉬움")) theme = "같은 결제일의 여러 기록에 아쉬운 평가가 남음; ";
                // This wording appears when positives outnumber regrets but regrets have the
                // higher average; ratingRelations recognises it by its phrases.
                if (core.endsWith("적은 아쉬운 결제에 들어간 돈의 무게가 큼")
                        && positive.count() > regret.count()
                        && compareAverage(regret, positive) > 0) {
                    return theme + "평가한 기록에서 " + countLeader + "의 건수가 더 많고, "
                            + negativeName
                            + "는 건수가 적어도 " + positiveName(ratings)
                            + "보다 지출 기록당 평균 금액이 더 큼";
                }
                return theme + "평가한 기록의 건수는 "
                        + dominance(positive.count(), regret.count(), countLeader, negativeName, "더 많음")
                        + "; 합계 지출액은 "
                        + dominance(positive.amount(), regret.amount(), amountLeader, negativeName, "더 큼");
            }
            // Remaining rating cores report the leading bucket by count and then by amount.
            if (fact.id().matches("pattern-(?:positive|neutral|mixed)-[0-9]+") && knownRatingCore(core)) {
                return ratingLeader(ratings, false) + "; " + ratingLeader(ratings, true);
            }
        }
        return core;
    }
    /**
     * Only cores with these prefixes get the rating-based rewording and the relation clauses.
     */
    private static boolean knownRatingCore(String core) {
        return core.startsWith("만족한 선택")
                || core.startsWith("좋거나 무난했던 선택")
                || core.startsWith("아쉬운 선택")
                || core.startsWith("적은 비용이어도 아쉬운 선택")
                || core.startsWith("같은 날의 여러 선택에 아쉬움")
                || core.startsWith("여러 날 아쉬운 선택")
                || core.startsWith("좋거나 무난한 선택과 아쉬운 선택")
                || core.startsWith("평가한 선택은 대부분 괜찮다")
                || core.startsWith("괜찮다 평가가 더 많지만")
                || core.startsWith("무난한 선택이 더 많았지만")
                || core.startsWith("잘썼다와 괜찮다 평가");
    }

    /**
     * Cores that contrast 잘썼다 with 괜찮다; they get the count and amount comparison within the
     * positive group.
     */
    private static boolean positiveComparisonCore(String core) {
        return core.startsWith("만족한 선택이 더 많지만, 큰 지출은 괜찮다")
                || core.startsWith("괜찮다 평가가 더 많지만, 큰 지출에는 잘썼다")
                || core.startsWith("만족한 선택과 무난한 선택이 비슷하게 남지만")
                || core.startsWith("만족한 선택이 더 많았지만, 들어간 돈은 괜찮다")
                || core.startsWith("무난한 선택이 더 많았지만, 들어간 돈은 만족한")
                || core.startsWith("잘썼다와 괜찮다 평가가 건수와 비용에서 비슷하게");
    }

    /**
     * Equal values name both sides; otherwise only the strictly larger side is named.
     */
    private static String dominance(long leftValue, long rightValue,
            String leftName, String rightName, String suffix) {
        if (leftValue == rightValue) return leftName + "과 " + rightName + "이 같음";
        return (leftValue > rightValue ? leftName : rightName) + " 쪽이 " + suffix;
    }

    /**
     * Names the positive group by its non-empty bucket, or by both buckets when each has records.
     */
    private static String positiveName(Ratings ratings) {
        if (ratings.okay().count() == 0) return "만족(잘썼다)";
        if (ratings.well().count() == 0) return "괜찮다";
        return "잘썼다·괜찮다 평가";
    }

    private static String negativeName(Ratings ratings) {
        if (ratings.mistaken().count() == 0) return "안써야";
        if (ratings.avoid().count() == 0) return "잘못썼다";
        return "아쉬움(잘못썼다·안써야)";
    }

    /**
     * Lists every bucket tied at the maximum. leaderValue starts at 0, so empty buckets stay in
     * the list only until a positive value clears it; a non-null Ratings has at least two records,
     * so one always does. A single leader is a majority when it exceeds the rest: counts 3,1,1,0
     * give 3 > 2, while 2,1,1,0 give 2 > 2, which is false.
     */
    private static String ratingLeader(Ratings ratings, boolean byAmount) {
        Rating[] values = new Rating[]{
                ratings.well(), ratings.okay(), ratings.mistaken(), ratings.avoid()
        };
        String[] labels = new String[]{"잘썼다", "괜찮다", "잘못썼다", "안써야"};
        List<String> leaders = new ArrayList<>();
        long leaderValue = 0;
        for (int index = 0; index < values.length; index++) {
            long value = byAmount ? values[index].amount() : values[index].count();
            if (value > leaderValue) {
                leaders.clear();
                leaderValue = value;
            }
            if (value == leaderValue) leaders.add(labels[index]);
        }
        String unit = byAmount ? "합계 지출액은 " : "건수는 ";
        String names = String.join("·", leaders);
        if (leaders.size() > 1) return "평가한 기록의 " + unit + names + "가 공동 최다";
        Rating total = ratings.total();
        long totalValue = byAmount ? total.amount() : total.count();
        String majority = leaderValue > totalValue - leaderValue ? "이며 과반" : "지만 과반은 아님";
        return "평가한 기록의 " + unit + names + "가 최다" + majority;
    }

    /**
     * Builds up to three relation clauses, only for mixed or regret ids with ratings.
     */
    private static List<String> ratingRelations(
            MonthlyReviewContract.Fact fact, Ratings ratings, String observation) {
        if (ratings == null || !fact.id().matches("pattern-(?:mixed|regret)-[0-9]+")) return List.of();
        List<String> relations = new ArrayList<>();
        Rating positive = ratings.positive();
        Rating regret = ratings.regret();
        // When the observation already compared 잘썼다 with 괜찮다, the group-average and regret-split
        // clauses are skipped.
        boolean comparisonCore = observation.startsWith("잘썼다·괜찮다 평가 안에서");
        // After the wording about the higher regret average, the average is already stated, so
        // total amounts are compared instead.
        if (observation.contains("건수가 적어도")
                && observation.contains("보다 지출 기록당 평균 금액이 더 큼")) {
            relations.add("평가한 기록의 합계 지출액은 "
                    + dominance(positive.amount(), regret.amount(),
                    positiveName(ratings), negativeName(ratings), "더 큼"));
        } else if (!comparisonCore && positive.count() > 0 && regret.count() > 0) {
            // Because of the doubling threshold, small gaps between averages add no clause.
            int comparison = significantAverage(positive, regret);
            if (comparison != 0) {
                relations.add("평가한 기록에서 "
                        + (comparison > 0 ? negativeName(ratings) : positiveName(ratings))
                        + "보다 "
                        + (comparison > 0 ? positiveName(ratings) : negativeName(ratings))
                        + "의 지출 기록당 평균 금액이 더 큼");
            }
        }
        if (ratings.well().count() > 0 && ratings.okay().count() > 0) {
            int wellOkay = significantAverage(ratings.well(), ratings.okay());
            if (wellOkay != 0) {
                String richer = wellOkay > 0 ? "만족(잘썼다)" : "괜찮다";
                String cheaper = wellOkay > 0 ? "괜찮다" : "만족(잘썼다)";
                relations.add(cheaper + "보다 " + richer + "의 지출 기록당 평균 금액이 더 큼");
            }
        }
        // Splits the regret group into 잘못썼다 and 안써야 when both have records.
        if (!comparisonCore && ratings.mistaken().count() > 0 && ratings.avoid().count() > 0) {
            relations.add("아쉬운 평가 안에서 건수는 "
                    + dominance(ratings.mistaken().count(), ratings.avoid().count(),
                    "잘못썼다", "안써야", "더 많음")
                    + ", 합계 지출액은 "
                    + dominance(ratings.mistaken().amount(), ratings.avoid().amount(),
                    "잘못썼다", "안써야", "더 큼"));
        }
        return List.copyOf(relations);
    }

}
