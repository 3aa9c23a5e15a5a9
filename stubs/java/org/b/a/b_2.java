/*
 * Stand-in for the obfuscated third-party sign-in listener type org.b.a.b_2 (the callback a
 * Baidu/Renren/Sina/QQ token page reports to). The first commit only passes it along; those
 * sign-in SDKs are not here.
 */
package org.b.a;

public interface b_2 {
}
