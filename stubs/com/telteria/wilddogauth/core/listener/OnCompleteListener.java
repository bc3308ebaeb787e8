// Stand-in for the sign-in service (not the real one): no user until signIn, then a uid and a token.
package com.telteria.wilddogauth.core.listener;

import com.telteria.wilddogauth.core.Task;

public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}
