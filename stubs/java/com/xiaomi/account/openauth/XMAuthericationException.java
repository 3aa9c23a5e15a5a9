/*
 * Stand-in for the Xiaomi account SDK's authorization failure (com.xiaomi.account.openauth).
 */
package com.xiaomi.account.openauth;

public class XMAuthericationException extends Exception {

    public XMAuthericationException(String message) {
        super(message);
    }
}
