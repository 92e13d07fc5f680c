/*
 * Notified by TaskHost when it is added to or removed from it.
 */
package tasks;

import model.ModelUpdate;

public interface TaskAdapter {
    void onAttached(ModelUpdate update);

    void onDetached(ModelUpdate update);
}
