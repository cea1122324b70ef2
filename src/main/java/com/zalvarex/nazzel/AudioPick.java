/*
 * Scores audio tracks so a caller can pick one, and compares two candidates with the original flag
 * deciding before the score.
 */
package com.zalvarex.nazzel;

import java.util.Locale;

import org.schabi.newpipe.extractor.stream.AudioTrackType;

/**
 * ترتيب مسارات الصوت:
 *  - DUBBED/DESCRIPTIVE = 0 دائمًا
 *  - ORIGINAL = 3
 *  - غير محدد النوع = 2
 *  - SECONDARY = 1
 *  - لو لغة المسار نفس اللغة المفضلة يزيد 1 (إلا للدبلجة/الوصف الصوتي)
 */
public class AudioPick {

    public static int rank(AudioTrackType type, Locale lang, Locale preferred) {
        int base;
        if (type == AudioTrackType.DUBBED || type == AudioTrackType.DESCRIPTIVE) {
            // Returns before the language check, so dubbed and descriptive tracks never get the
            // preferred-language bonus.
            return 0; // دبلجة/وصف صوتي مكانها الأخر دائمًا
        } else if (type == AudioTrackType.ORIGINAL) {
            base = 3;
        } else if (type == AudioTrackType.SECONDARY) {
            base = 1;
        } else {
            base = 2;
        }
        // اللغة المفضلة بس كمرجّح إضافي فوق المستوى ده
        if (preferred != null && lang != null && lang.getLanguage().equals(preferred.getLanguage())) {
            base += 1;
        }
        return base;
    }

    /** أي خيار أحسن؟ true = a أحسن من b. الأصلي أولاً، ثم بالترتيب. */
    public static boolean better(boolean aIsOriginal, int aRank, boolean bIsOriginal, int bRank) {
        // For example, an original candidate with rank 0 still beats a non-original one with rank
        // 4.
        if (aIsOriginal != bIsOriginal) return aIsOriginal;
        return aRank > bRank;
    }
}
