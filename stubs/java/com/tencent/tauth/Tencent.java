/*
 * Stand-in for the QQ open SDK (com.tencent.tauth.Tencent). The first commit only holds a
 * reference to it (ShareProcessor.tencent); there is no QQ client here.
 */
package com.tencent.tauth;

public class Tencent {
}
