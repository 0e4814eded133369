/*
 * Scans each posted notification for web links and grades every link with local rules into a
 * verdict and a reason, without network lookups. onNotificationPosted joins the title with the
 * newest body text and hands the whole text to GuardianAlert. It then pulls URLs out with
 * URL_PATTERN, trims trailing punctuation, and drops repeats within the notification and within a
 * three-second window across notifications. Each surviving link goes through check and
 * getLookalikeMatch, and the results go to MainActivity, which is initialised first on every call.
 * recentUrls is the only mutable state and is touched only inside the synchronized
 * isRecentDuplicate.
 */
package com.renritec.app;

import android.app.Notification;
import android.net.Uri;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LinkNotificationListener extends NotificationListenerService {

    /**
     * Maps a lowercased URL to the time in milliseconds it was last reported, so the same link
     * arriving through several notifications or updates is shown once.
     */
    private final Map<String, Long> recentUrls = new HashMap<>();
    private static final long DUPLICATE_WINDOW_MS = 3000;

    /**
     * Number of characters kept on each side of a URL when the surrounding text is cut out for
     * keyword checks.
     */
    private static final int CONTEXT_RADIUS = 60;

    private static final Pattern URL_PATTERN =
            Pattern.compile(
                    "(?i)\\b((?:https?://|www\\.)[^\\s<>\\\"']+)");

    private static final Pattern IP_PATTERN =
            Pattern.compile(
                    "^(?:\\d{1,3}\\.){3}\\d{1,3}$");

    /**
     * Matched against the URL text itself, not the message. Words are unanchored, so "accounts" or
     * "passwordless" also match.
     */
    private static final Pattern SENSITIVE_PATTERN =
            Pattern.compile(
                    "(?i)(login|log-in|signin|sign-in|verify|verification|account|password|security|wallet|payment)");

    /**
     * The last alternative catches phrases such as "account has been suspended", with up to 20
     * characters between "account" and the state word.
     */
    private static final Pattern URGENCY_PATTERN =
            Pattern.compile(
                    "(?i)(urgent|urgently|immediately|act now|do it now|respond now|last chance|final notice|"
                            + "expires today|expire today|expires soon|"
                            + "within \\d+ ?hours?|"
                            + "limited time|time sensitive|"
                            + "account.{0,20}(suspend|blocked|closed|locked))");

    /**
     * Alternatives have no word boundaries, so short entries like "fee", "upi" and "bank" also
     * match inside longer words; "coffee" sets the money flag.
     */
    private static final Pattern MONEY_PATTERN =
            Pattern.compile(
                    "(?i)(pay now|payment required|payment due|send money|money transfer|transfer money|"
                            + "cash reward|cash prize|prize|reward|refund|cashback|"
                            + "won \\$?\\d+|win \\$?\\d+|claim \\$?\\d+|claim your|"
                            + "bank|upi|wallet|fee|invoice|transaction)");

    private static final Pattern DOWNLOAD_PATTERN =
            Pattern.compile(
                    "(?i)(download now|download|install now|install|apk|attachment|"
                            + "open attachment|update now|software update|"
                            + "download file|download link)");

    private static final Pattern ACTION_PATTERN =
            Pattern.compile(
                    "(?i)(click here|click now|tap here|tap now|open here|open now|"
                            + "follow this link|use this link|claim now|verify now|"
                            + "confirm now|continue now|activate now)");

    private static final Pattern CREDENTIAL_PATTERN =
            Pattern.compile(
                    "(?i)(verify your account|confirm your account|login required|"
                            + "sign in required|confirm identity|verify identity|"
                            + "reset password|enter password|enter your details|"
                            + "security alert|account verification)");

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        if (sbn == null) {
            return;
        }

        MainActivity.init(getApplicationContext());

        Notification notification = sbn.getNotification();
        if (notification == null || notification.extras == null) {
            return;
        }

        CharSequence title = notification.extras.getCharSequence(Notification.EXTRA_TITLE);
        CharSequence text = notification.extras.getCharSequence(Notification.EXTRA_TEXT);
        CharSequence bigText = notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT);
        CharSequence[] textLines =
                notification.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);

        StringBuilder data = new StringBuilder();

        if (title != null) {
            data.append(title).append(" ");
        }

        // Only the last entry of the inbox-style text lines is read, so earlier lines of a grouped
        // conversation are not rescanned on every update. Text lines win over big text, big text
        // over plain text, and the title is always prefixed.
        if (textLines != null && textLines.length > 0) {
            CharSequence latestLine = textLines[textLines.length - 1];
            if (latestLine != null) {
                data.append(latestLine).append(" ");
            }
        } else if (bigText != null) {
            data.append(bigText).append(" ");
        } else if (text != null) {
            data.append(text).append(" ");
        }

        String notificationText = data.toString();
        // GuardianAlert receives the text of every notification that has extras, before any URL
        // work, so it sees messages that contain no link at all.
        GuardianAlert.onNotificationText(
                getApplicationContext(),
                sbn.getPackageName(),
                notificationText
        );
        Matcher matcher = URL_PATTERN.matcher(notificationText);
        // Collects lowercased URLs already handled in this notification, so a link that appears
        // twice in one message is graded once.
        Set<String> detectedUrls = new HashSet<>();

        while (matcher.find()) {
            String url = clean(matcher.group(1));

            if (url.isEmpty()) {
                continue;
            }

            // The lowercased form is used only as a duplicate key; check and the MainActivity
            // calls still receive the URL as written.
            String normalizedUrl = url.toLowerCase();

            if (!detectedUrls.add(normalizedUrl)) {
                continue;
            }

            // Runs after the per-notification set, so a link repeated inside one message does not
            // refresh or consult the shared timestamp a second time.
            if (isRecentDuplicate(normalizedUrl)) {
                continue;
            }

            // matcher.start(1) and end(1) cover the raw match, including any punctuation clean
            // removed, and the window may take in text that belongs to other links.
            String context = getContextWindow(
                    notificationText,
                    matcher.start(1),
                    matcher.end(1)
            );

            String[] result = check(url, context);
            // The punycode test and host derivation here match the start of check, so this is
            // non-null exactly when check returned a lookalike verdict.
            String matchedDomain = getLookalikeMatch(url);

            // SUSPICIOUS raises an alert that names the imitated domain, CHECK raises a review
            // notice, and APPEARS SAFE raises neither. Every verdict is passed to showLinkResult.
            if ("SUSPICIOUS".equals(result[0])) {
                MainActivity.showSuspiciousNotification(url, result[1], matchedDomain);
            } else if ("CHECK".equals(result[0])) {
                MainActivity.showReviewNotification(url, result[1]);
            }

            MainActivity.showLinkResult(url, result[0], result[1], matchedDomain);
        }
    }

    /**
     * Synchronized because recentUrls is a plain HashMap. A suppressed repeat does not update the
     * stored time, so a link posted at 0 s, 2 s and 4 s is reported at 0 s and again at 4 s, since
     * 4000 - 0 is not below 3000.
     */
    private synchronized boolean isRecentDuplicate(String normalizedUrl) {
        long now = System.currentTimeMillis();
        Long previousTime = recentUrls.get(normalizedUrl);

        if (previousTime != null && (now - previousTime) < DUPLICATE_WINDOW_MS) {
            return true;
        }

        recentUrls.put(normalizedUrl, now);

        // Pruning starts only once more than 100 links are stored and removes only entries older
        // than the window, so a burst of distinct links inside three seconds can keep the map
        // above 100.
        if (recentUrls.size() > 100) {
            recentUrls.entrySet().removeIf(entry -> (now - entry.getValue()) > DUPLICATE_WINDOW_MS);
        }

        return false;
    }

    private String clean(String url) {
        if (url == null) {
            return "";
        }

        String current = url.trim();

        while (!current.isEmpty() &&
                ".,!?;:)]}>'\"".indexOf(current.charAt(current.length() - 1)) >= 0) {
            current = current.substring(0, current.length() - 1);
        }

        return current;
    }

    /**
     * The window is clamped to the text. With urlStart 20, urlEnd 50 and a text length of 80,
     * start is max(0, -40) = 0 and end is min(80, 110) = 80, so the whole text is returned.
     */
    private String getContextWindow(String fullText, int urlStart, int urlEnd) {
        if (fullText == null) {
            return "";
        }

        int start = Math.max(0, urlStart - CONTEXT_RADIUS);
        int end = Math.min(fullText.length(), urlEnd + CONTEXT_RADIUS);
        return fullText.substring(start, end);
    }

    private String getLookalikeMatch(String url) {
        String lower = url.trim().toLowerCase();

        if (lower.contains("xn--")) {
            return null;
        }

        String parseUrl = lower;
        if (parseUrl.startsWith("www.")) {
            parseUrl = "https://" + parseUrl;
        }

        Uri uri = Uri.parse(parseUrl);
        String host = uri.getHost();
        if (host != null) {
            host = host.toLowerCase();
        }

        String[] lookalikeResult = checkLookalikeDomain(host);
        return lookalikeResult != null ? lookalikeResult[2] : null;
    }

    /**
     * Edit distance using a full table in which dp[i][j] is the cost of turning the first i
     * characters of a into the first j of b, with insert, delete and substitute each costing 1.
     * Time and memory grow with the product of the lengths.
     */
    private int levenshtein(String a, String b) {
        int m = a.length();
        int n = b.length();
        int[][] dp = new int[m + 1][n + 1];

        for (int i = 0; i <= m; i++) {
            dp[i][0] = i;
        }

        for (int j = 0; j <= n; j++) {
            dp[0][j] = j;
        }

        for (int i = 1; i <= m; i++) {
            for (int j = 1; j <= n; j++) {
                int cost = (a.charAt(i - 1) == b.charAt(j - 1)) ? 0 : 1;

                dp[i][j] = Math.min(
                        Math.min(
                                dp[i - 1][j] + 1,
                                dp[i][j - 1] + 1
                        ),
                        dp[i - 1][j - 1] + cost
                );
            }
        }

        return dp[m][n];
    }

    private static final String[] KNOWN_DOMAINS = {
            "paypal.com",
            "google.com",
            "apple.com",
            "icloud.com",
            "amazon.com",
            "microsoft.com",
            "outlook.com",
            "facebook.com",
            "instagram.com",
            "whatsapp.com",
            "netflix.com",
            "chase.com",
            "bankofamerica.com",
            "wellsfargo.com",
            "linkedin.com",
            "twitter.com",
            "dropbox.com",
            "github.com"
    };

    /**
     * Maps single non-Latin characters to the Latin letter they resemble. Values are mixed case
     * and are lowercased when substituted.
     */
    private static final Map<Character, Character> CONFUSABLES = new HashMap<>();

    static {
        // Lowercase lookalikes
        CONFUSABLES.put('\u0430', 'a'); // U+0430 CYRILLIC SMALL LETTER A
        CONFUSABLES.put('\u0435', 'e'); // U+0435 CYRILLIC SMALL LETTER IE
        CONFUSABLES.put('\u043e', 'o'); // U+043E CYRILLIC SMALL LETTER O
        CONFUSABLES.put('\u0440', 'p'); // U+0440 CYRILLIC SMALL LETTER ER
        CONFUSABLES.put('\u0441', 'c'); // U+0441 CYRILLIC SMALL LETTER ES
        CONFUSABLES.put('\u0445', 'x'); // U+0445 CYRILLIC SMALL LETTER HA
        CONFUSABLES.put('\u0443', 'y'); // U+0443 CYRILLIC SMALL LETTER U
        CONFUSABLES.put('\u0456', 'i'); // U+0456 CYRILLIC SMALL LETTER I
        CONFUSABLES.put('\u0455', 's'); // U+0455 CYRILLIC SMALL LETTER DZE
        CONFUSABLES.put('\u0458', 'j'); // U+0458 CYRILLIC SMALL LETTER JE
        CONFUSABLES.put('\u0501', 'd'); // U+0501 CYRILLIC SMALL LETTER KOMI DE
        CONFUSABLES.put('\u0261', 'g'); // U+0261 LATIN SMALL LETTER SCRIPT G
        CONFUSABLES.put('\u04bb', 'h'); // U+04BB CYRILLIC SMALL LETTER SHHA
        CONFUSABLES.put('\u217c', 'l'); // U+217C SMALL ROMAN NUMERAL FIFTY
        CONFUSABLES.put('\u0399', 'I'); // U+0399 GREEK CAPITAL LETTER IOTA
        // Greek uppercase
        CONFUSABLES.put('\u0391', 'A'); // U+0391 GREEK CAPITAL LETTER ALPHA
        CONFUSABLES.put('\u0392', 'B'); // U+0392 GREEK CAPITAL LETTER BETA
        CONFUSABLES.put('\u0395', 'E'); // U+0395 GREEK CAPITAL LETTER EPSILON
        CONFUSABLES.put('\u0396', 'Z'); // U+0396 GREEK CAPITAL LETTER ZETA
        CONFUSABLES.put('\u0397', 'H'); // U+0397 GREEK CAPITAL LETTER ETA
        CONFUSABLES.put('\u039a', 'K'); // U+039A GREEK CAPITAL LETTER KAPPA
        CONFUSABLES.put('\u039c', 'M'); // U+039C GREEK CAPITAL LETTER MU
        CONFUSABLES.put('\u039d', 'N'); // U+039D GREEK CAPITAL LETTER NU
        CONFUSABLES.put('\u039f', 'O'); // U+039F GREEK CAPITAL LETTER OMICRON
        CONFUSABLES.put('\u03a1', 'P'); // U+03A1 GREEK CAPITAL LETTER RHO
        CONFUSABLES.put('\u03a4', 'T'); // U+03A4 GREEK CAPITAL LETTER TAU
        CONFUSABLES.put('\u03a5', 'Y'); // U+03A5 GREEK CAPITAL LETTER UPSILON
        CONFUSABLES.put('\u03a7', 'X'); // U+03A7 GREEK CAPITAL LETTER CHI
    }

    /**
     * Returns {verdict, reason, imitated domain} when the host is within two edits of a known
     * domain, or maps exactly onto one through lookalike letters, and null otherwise.
     */
    private String[] checkLookalikeDomain(String host) {
        if (host == null || host.isEmpty()) {
            return null;
        }

        String cleanHost = host.startsWith("www.") ? host.substring(4) : host;

        StringBuilder normalized = new StringBuilder();
        boolean hasConfusable = false;
        // Works per UTF-16 char. Every key in CONFUSABLES is a single char, so each lookup
        // replaces exactly one character.
        for (int i = 0; i < cleanHost.length(); i++) {
            char c = cleanHost.charAt(i);
            Character mapped = CONFUSABLES.get(c);
            // Callers pass the host lowercased, so a letter is also looked up by its capital form.
            if (mapped == null) mapped = CONFUSABLES.get(Character.toUpperCase(c));
            if (mapped != null) {
                normalized.append(Character.toLowerCase(mapped.charValue()));
                hasConfusable = true;
            } else {
                normalized.append(c);
            }
        }
        String normalizedHost = normalized.toString();

        // The exact-match test uses the host before confusable mapping. A host that maps onto a
        // known domain reaches distance 0, which the bound below flags only when a confusable
        // letter was mapped: "p\u0430ypal.com" (Cyrillic a) imitates paypal.com.
        for (String known : KNOWN_DOMAINS) {
            if (cleanHost.equals(known)) {
                return null;
            }
        }

        // The comparison is strict, so on equal distances the domain listed first in KNOWN_DOMAINS
        // is kept.
        String bestDomain = null;
        int bestDist = Integer.MAX_VALUE;

        for (String known : KNOWN_DOMAINS) {
            int dist = levenshtein(normalizedHost, known);
            if (dist < bestDist) {
                bestDist = dist;
                bestDomain = known;
            }
        }

        // Flags distances 1 or 2 (0 only as above). For example "arnazon.com" against "amazon.com"
        // is 2 (one substitution plus one insertion) and is flagged; 3 or more is not.
        if (bestDomain == null || (bestDist <= 0 && !hasConfusable) || bestDist > 2) {
            return null;
        }

        // Any mapped lookalike letter selects this message, even when the mapped host is still one
        // or two edits from the known domain.
        if (hasConfusable) {
            return new String[]{
                    "SUSPICIOUS",
                    "This domain uses a lookalike letter from a different alphabet to imitate "
                            + bestDomain + ".",
                    bestDomain
            };
        }

        // "1 character" stays singular; distance 2 gives "2 characters".
        return new String[]{
                "SUSPICIOUS",
                "This domain is very close to " + bestDomain + " ("
                        + bestDist + " character" + (bestDist > 1 ? "s" : "")
                        + " different) and may be impersonating it.",
                bestDomain
        };
    }

    /**
     * Returns {verdict, reason}. The second parameter is the context window around the URL, not
     * the whole notification. Rules run in order and the first match wins: URL-structure
     * tests, then keyword combinations, then the scheme.
     */
    private String[] check(String url, String contextWindow) {
        String original = url.trim();
        String lower = original.toLowerCase();
        String message = contextWindow == null ? "" : contextWindow.toLowerCase();

        // Punycode is tested first and returned before any host parsing, so such links never reach
        // the lookalike comparison.
        if (lower.contains("xn--")) {
            return new String[]{
                    "SUSPICIOUS",
                    "Punycode domain detected. This can be used to create lookalike domains."
            };
        }

        String parseUrl = lower;
        if (parseUrl.startsWith("www.")) {
            parseUrl = "https://" + parseUrl;
        }

        Uri uri = Uri.parse(parseUrl);
        String host = uri.getHost();
        if (host != null) {
            host = host.toLowerCase();
        }

        // The three-element lookalike result is returned as-is; callers read only the verdict and
        // reason.
        String[] lookalikeResult = checkLookalikeDomain(host);
        if (lookalikeResult != null) {
            return lookalikeResult;
        }

        if (host != null && IP_PATTERN.matcher(host).matches()) {
            return new String[]{
                    "SUSPICIOUS",
                    "Raw IP address used instead of a normal domain."
            };
        }

        if (lower.contains("@")) {
            return new String[]{
                    "SUSPICIOUS",
                    "The @ character can hide the real destination of a URL."
            };
        }

        // getPort returns -1 when the URL names no port. Ports 80 and 443 pass whatever the
        // scheme.
        int port = uri.getPort();
        if (port != -1 && port != 80 && port != 443) {
            return new String[]{
                    "CHECK",
                    "The URL uses an unusual port. Verify the destination carefully."
            };
        }

        if (host != null) {
            String[] parts = host.split("\\.");
            if (parts.length >= 5) {
                return new String[]{
                        "CHECK",
                        "The domain contains many subdomains. Verify the actual domain carefully."
                };
            }
        }

        // Looks for percent-encoded slash, dot, at sign and colon. The URL is already lowercased,
        // so "%2F" is caught as well.
        if (lower.contains("%2f") || lower.contains("%2e") ||
                lower.contains("%40") || lower.contains("%3a")) {
            return new String[]{
                    "CHECK",
                    "Encoded URL characters were detected. Inspect the destination carefully."
            };
        }
        // The keyword flags are computed only over the lowercased context window, not the whole
        // notification, so words more than 60 characters from the link are not counted.
        boolean hasUrgencyWarning =
                URGENCY_PATTERN.matcher(message).find();

        boolean hasMoneyWarning =
                MONEY_PATTERN.matcher(message).find();

        boolean hasDownloadWarning =
                DOWNLOAD_PATTERN.matcher(message).find();

        boolean hasActionWarning =
                ACTION_PATTERN.matcher(message).find();

        boolean hasCredentialWarning =
                CREDENTIAL_PATTERN.matcher(message).find();

        // Six pair rules are tried in order and the first that holds supplies the reason. Urgency
        // with action, and money, download or credential with each other, have no pair rule of
        // their own.
        if (hasUrgencyWarning && hasMoneyWarning) {
            return new String[]{
                    "SUSPICIOUS",
                    "Urgent language combined with a money or payment request was detected."
            };
        }

        if (hasUrgencyWarning && hasDownloadWarning) {
            return new String[]{
                    "SUSPICIOUS",
                    "Urgent language combined with a download or installation request was detected."
            };
        }

        if (hasUrgencyWarning && hasCredentialWarning) {
            return new String[]{
                    "SUSPICIOUS",
                    "Urgent language combined with an account or credential request was detected."
            };
        }

        if (hasMoneyWarning && hasActionWarning) {
            return new String[]{
                    "SUSPICIOUS",
                    "A money-related request combined with pressure to click or act was detected."
            };
        }

        if (hasDownloadWarning && hasActionWarning) {
            return new String[]{
                    "SUSPICIOUS",
                    "A download or installation request combined with click or action pressure was detected."
            };
        }

        if (hasCredentialWarning && hasActionWarning) {
            return new String[]{
                    "SUSPICIOUS",
                    "An account or credential request combined with pressure to click or act was detected."
            };
        }

        // Reached only when no pair rule fired. Urgency plus action counts 2 and gives CHECK. The
        // only set of three or more flags that gets this far is money, download and credential
        // together.
        int warningCount = 0;

        if (hasUrgencyWarning) warningCount++;
        if (hasMoneyWarning) warningCount++;
        if (hasDownloadWarning) warningCount++;
        if (hasActionWarning) warningCount++;
        if (hasCredentialWarning) warningCount++;

        if (warningCount >= 3) {
            return new String[]{
                    "SUSPICIOUS",
                    "Multiple social-engineering warning signs were detected in the notification."
            };
        }

        if (warningCount >= 2) {
            return new String[]{
                    "CHECK",
                    "The notification contains multiple warning signs. Verify the message and destination carefully."
            };
        }

        if (warningCount >= 1) {
            return new String[]{
                    "CHECK",
                    "A possible warning sign was detected in the notification. Verify the message and destination carefully."
            };
        }

        // Reached only when the context raised no keyword flag; it looks for sensitive words
        // inside the URL itself.
        if (SENSITIVE_PATTERN.matcher(lower).find()) {
            return new String[]{
                    "CHECK",
                    "Security-sensitive keywords were found. Verify the domain before entering information."
            };
        }

        if (lower.startsWith("http://")) {
            return new String[]{
                    "CHECK",
                    "The link uses HTTP instead of HTTPS. Treat unknown links cautiously."
            };
        }

        if (lower.startsWith("https://")) {
            return new String[]{
                    "APPEARS SAFE",
                    "HTTPS is enabled, but HTTPS alone does not prove a site is safe."
            };
        }

        if (lower.startsWith("www.")) {
            return new String[]{
                    "CHECK",
                    "The link does not specify a secure HTTPS scheme. Verify the destination carefully."
            };
        }

        return new String[]{
                "CHECK",
                "No obvious local red flag was found. Treat unknown links cautiously."
        };
    }
}
