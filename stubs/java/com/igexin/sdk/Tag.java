/*
 * Stand-in for the Getui push SDK's tag (com.igexin.sdk.Tag): a named tag set on the device.
 */
package com.igexin.sdk;

public class Tag {

    private String name;

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
