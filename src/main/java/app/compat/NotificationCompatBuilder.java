package app.compat;

/**
 * What NotificationAction needs of androidx.core's NotificationCompat.Builder, whose
 * limitCharSequenceLength is protected.
 */
final class NotificationCompatBuilder {
    private static final int MAX_CHARSEQUENCE_LENGTH = 5 * 1024;

    // Texts longer than 5120 characters are cut to that length; null stays null.
    static CharSequence asCharSequence(CharSequence charSequence) {
        if (charSequence != null && charSequence.length() > MAX_CHARSEQUENCE_LENGTH) {
            return charSequence.subSequence(0, MAX_CHARSEQUENCE_LENGTH);
        }
        return charSequence;
    }
}
