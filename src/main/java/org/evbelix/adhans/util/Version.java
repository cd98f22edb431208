package org.evbelix.adhans.util;

/**
 * A dotted version number such as 5.0.0, compared part by part as numbers; a missing part counts
 * as 0.
 */
public class Version implements Comparable<Version> {

    private final int[] mParts;

    public Version(String version) {
        String[] parts = version.split("\\.");
        mParts = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            // Only the leading digits count, so "0-beta" reads as 0.
            String digits = parts[i].replaceAll("\\D.*", "");
            mParts[i] = digits.isEmpty() ? 0 : Integer.parseInt(digits);
        }
    }

    @Override
    public int compareTo(Version other) {
        for (int i = 0; i < Math.max(mParts.length, other.mParts.length); i++) {
            int mine = i < mParts.length ? mParts[i] : 0;
            int theirs = i < other.mParts.length ? other.mParts[i] : 0;
            if (mine != theirs)
                return Integer.compare(mine, theirs);
        }
        return 0;
    }
}
