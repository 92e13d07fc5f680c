package app.securestorage;

/** The outcome of a storage operation. */
public interface CompletionCallback {
    void onSuccess(Object result);

    void onFailure(Exception exception);
}
