/*
 * Carries one opaque value to adapters as they attach or detach.
 */
package model;

public final class ModelUpdate {
    public final Object value;

    public ModelUpdate(Object value) {
        this.value = value;
    }
}
