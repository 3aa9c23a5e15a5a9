/*
 * Stand-in for the Weibo share SDK's message (com.sina.weibo.sdk.api): text and image parts.
 */
package com.sina.weibo.sdk.api;

public class WeiboMultiMessage {
    public TextObject textObject;
    public ImageObject imageObject;
}
