package tasks;

/** A task's state (0 running, 1 succeeded, 2 failed) and its failure. */
public final class TaskSignal {
    public volatile int state;
    public volatile Throwable failure;

    public TaskSignal(int state) {
        this.state = state;
    }
}
