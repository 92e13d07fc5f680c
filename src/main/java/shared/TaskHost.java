/*
 * The helpers act only when a list really changes. An operation runs only if removing it from
 * pending succeeds. An adapter gets onAttached only when it is newly added, and onDetached only
 * when it is actually removed, so repeated calls do nothing.
 */
package shared;

import data.DataRequest;

import model.ModelUpdate;

import tasks.TaskAdapter;

import java.util.ArrayList;
import java.util.List;

/** Keeps the attached adapters and the operations still waiting to run. */
public final class TaskHost {
    public final List<TaskAdapter> adapters = new ArrayList<>();
    public final List<PendingOperation> pending = new ArrayList<>();

    public static void dispatchOperation(TaskHost host, PendingOperation operation, DataRequest request) {
        // remove drops a single entry, so an operation queued twice runs on two dispatches.
        if (host.pending.remove(operation)) {
            operation.perform(request);
        }
    }

    public static void attachAdapter(TaskHost host, TaskAdapter adapter, ModelUpdate update) {
        if (!host.adapters.contains(adapter)) {
            host.adapters.add(adapter);
            adapter.onAttached(update);
        }
    }

    public static void detachAdapter(TaskHost host, TaskAdapter adapter, ModelUpdate update) {
        if (host.adapters.remove(adapter)) {
            adapter.onDetached(update);
        }
    }
}
