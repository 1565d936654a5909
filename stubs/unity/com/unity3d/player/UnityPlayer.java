/*
 * Stand-in for the Unity game engine, which hosts the activity on a device and is not rebuilt
 * here. It prints each message sent to a Unity object on one line.
 */
package com.unity3d.player;

public class UnityPlayer {
    public static void UnitySendMessage(String object, String method, String message) {
        System.out.println("UnitySendMessage " + object + " " + method + " " + message);
    }
}
