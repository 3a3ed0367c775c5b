/*
 * Answers automation commands with a JSON string for each cmd.
 */
package com.huawei.dfx;

/**
 * Handed in by the Unity script through AidlClient.registerJsonCallback; answers the automation
 * service's commands.
 */
public interface RegisterCallback {
    String getJson(String cmd);
}
