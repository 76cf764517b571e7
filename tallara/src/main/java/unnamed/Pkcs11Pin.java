/*
 * Answers JAAS password callbacks with the PIN it was built with, which lets a key store or token
 * log in without prompting; it refuses any other kind of callback.
 */
package unnamed;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

/**
 * Answers the token's password callback with the PIN it was built from.
 */
public final class Pkcs11Pin implements CallbackHandler {
    private final String pin;

    public Pkcs11Pin(String pin) {
        this.pin = pin;
    }

    public void handle(Callback[] callbacks) throws UnsupportedCallbackException {
        for (Callback callback : callbacks) {
            if (!(callback instanceof PasswordCallback)) {
                // Throwing here ends the loop, so password callbacks later in the same array are
                // never filled in.
                throw new UnsupportedCallbackException(callback);
            }
            ((PasswordCallback) callback).setPassword(pin != null ? pin.toCharArray() : null);
        }
    }
}
