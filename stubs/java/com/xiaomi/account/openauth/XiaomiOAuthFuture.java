/*
 * Stand-in for the Xiaomi account SDK's pending result (com.xiaomi.account.openauth).
 */
package com.xiaomi.account.openauth;

import android.accounts.OperationCanceledException;

import java.io.IOException;

public interface XiaomiOAuthFuture<V> {

    /** Blocks until the result is known. */
    V getResult() throws OperationCanceledException, IOException, XMAuthericationException;
}
