/*
 * Checks the shape and the check character of an 18-character ID number. Only an upper-case X is
 * accepted as the last character.
 */
package util;

/**
 * The 18-character resident ID number: 17 digits and a check character (ISO 7064 MOD 11-2).
 */
public final class IdCardValidator {
    private static final int[] WEIGHTS = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
    private static final String CHECK = "10X98765432";

    public static boolean isValid(String id) {
        if (id == null || !id.matches("\\d{17}[0-9X]")) return false;
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (id.charAt(i) - '0') * WEIGHTS[i];
        }
        // The weighted sum modulo 11 picks the expected character from CHECK. For example, a sum
        // of 13 gives 2, which selects 'X'.
        return id.charAt(17) == CHECK.charAt(sum % 11);
    }

    private IdCardValidator() {
    }
}
