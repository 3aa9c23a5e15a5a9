/*
 * Stand-in for the Weibo share SDK's image part of a message (com.sina.weibo.sdk.api).
 */
package com.sina.weibo.sdk.api;

import android.graphics.Bitmap;

public class ImageObject {

    public Bitmap bitmap;

    public void setImageObject(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
