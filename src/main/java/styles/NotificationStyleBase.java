/*
 * Base for styles that configure a CompatBuilder; getClassName defaults to null.
 */
package styles;

import compat.CompatBuilder;

public abstract class NotificationStyleBase {
    public String getClassName() {
        return null;
    }

    public abstract void apply(CompatBuilder compatBuilder);
}
