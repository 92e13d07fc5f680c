/*
 * A volatile slot for a task's result, or for the Throwable it threw.
 */
package tasks;

public class ResultHolder {
    public volatile Object value;

    public ResultHolder(Object value) {
        this.value = value;
    }
}
