/*
 * Cuts trace section names to 127 characters; e.g. a 200-character name keeps its first 127.
 */
package core;

public final class TraceHelper {
    private static final int MAX_SECTION_NAME_LENGTH = 127;

    public static String sectionName(String name) {
        return name.length() <= MAX_SECTION_NAME_LENGTH ? name : name.substring(0, MAX_SECTION_NAME_LENGTH);
    }
}
