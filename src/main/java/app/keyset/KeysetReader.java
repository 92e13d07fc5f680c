/*
 * Declares no members; instances carry only their type.
 */
package app.keyset;

public class KeysetReader {
}
