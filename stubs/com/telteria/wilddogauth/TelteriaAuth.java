// Stand-in for the sign-in service (not the real one): no user until signIn, then a uid and a token.
package com.telteria.wilddogauth;

/** Sign-in stand-in. Only its own signIn call makes a current user. */
public final class TelteriaAuth {
    private static final TelteriaAuth INSTANCE = new TelteriaAuth();
    private TelteriaUser currentUser;

    private TelteriaAuth() {
    }

    public static TelteriaAuth getInstance() {
        return INSTANCE;
    }

    /** The signed-in user, or null. */
    public TelteriaUser getCurrentUser() {
        return currentUser;
    }

    /** Signs the uid in, with a fresh token. */
    public TelteriaUser signIn(String uid) {
        currentUser = new TelteriaUser(uid);
        return currentUser;
    }

    public void signOut() {
        currentUser = null;
    }
}
