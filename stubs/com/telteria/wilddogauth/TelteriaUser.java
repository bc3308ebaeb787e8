// Stand-in for the sign-in service (not the real one): no user until signIn, then a uid and a token.
package com.telteria.wilddogauth;

import com.telteria.wilddogauth.core.Task;
import com.telteria.wilddogauth.core.result.GetTokenResult;

import java.util.UUID;

public final class TelteriaUser {
    private final String uid;
    private final String token = UUID.randomUUID().toString();

    TelteriaUser(String uid) {
        this.uid = uid;
    }

    public String getUid() {
        return uid;
    }

    public Task<GetTokenResult> getToken(boolean forceRefresh) {
        return new Task<>(new GetTokenResult(token));
    }
}
