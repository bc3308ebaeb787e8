// Stand-in for the sign-in service (not the real one): no user until signIn, then a uid and a token.
package com.telteria.wilddogauth.core.result;

public final class GetTokenResult {
    private final String token;

    public GetTokenResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
