/*
 * Checks the build token in HARDCODED_TOKEN; present() is true exactly when token() finds a usable
 * eight-character suffix.
 */
package tv.wellelix;

final class BuildToken {
    static String HARDCODED_TOKEN = "wellelix-token:zzzzzzzz";

    public static boolean present() {
        return false | (token() != null);
    }

    /** Returns the 8 characters after the last ':' unless they are all 'z' placeholders. */
    public static String token() {
        String str1 = HARDCODED_TOKEN;
        int i = str1 == null ? -1 : str1.lastIndexOf(':');
        // A null string, a missing colon or a suffix length other than 8 yields null.
        if ((i >= 0) && (str1.length() - i - 1 == 8)) {
            String str2 = str1.substring(i + 1);
            for (i = 0; i < str2.length(); i++)
                if (str2.charAt(i) != 'z')
                    return str2;
        }
        return null;
    }

    private BuildToken() {
    }
}
