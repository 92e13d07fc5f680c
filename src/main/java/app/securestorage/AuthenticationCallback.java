package app.securestorage;

/** The biometric prompt's outcome. */
public interface AuthenticationCallback {
    void onSuccess(Object result);

    void onFailure(Exception exception);
}
