/*
 * run only submits the work to the executor, where the task runs inside a trace section named
 * traceTag. A return stores the value and sets state 1. A Throwable is stored and sets state 2,
 * and it is not rethrown. The section ends either way.
 */
package tasks;

import android.os.Trace;
import java.util.concurrent.Executor;
import kotlin.jvm.functions.Function0;

public final class TracedTask implements Runnable {
    private final Executor executor;
    private final TaskSignal signal;
    private final String traceTag;
    private final Function0<Object> task;
    private final ResultHolder result;

    public TracedTask(Executor executor, TaskSignal signal, String traceTag, Function0<Object> task, ResultHolder result) {
        this.executor = executor;
        this.signal = signal;
        this.traceTag = traceTag;
        this.task = task;
        this.result = result;
    }

    @Override
    public void run() {
        executor.execute(() -> {
            Trace.beginSection(traceTag);
            try {
                // The value is written before the volatile state, so a reader that sees 1 also
                // sees the value.
                result.value = task.invoke();
                signal.state = 1;
            } catch (Throwable t) {
                result.value = t;
                signal.failure = t;
                signal.state = 2;
            } finally {
                Trace.endSection();
            }
        });
    }
}
