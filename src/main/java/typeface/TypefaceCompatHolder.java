/*
 * One shared TypefaceCompatProvider, created when this class initializes.
 */
package typeface;

import typefaceimpl.TypefaceCompatProvider;

public final class TypefaceCompatHolder {
    public static final TypefaceCompatProvider impl = new TypefaceCompatProvider();
}
