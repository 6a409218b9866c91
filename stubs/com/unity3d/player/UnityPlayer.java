// Stand-in for the Unity engine, which is not rebuilt here: what would reach the game's object is
// logged under the tag "Unity" as one line gameObject.methodName(message).
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        // Unity calls the named object's method with the message; this stub only logs it.
        Log.d("Unity", gameObject + "." + methodName + "(" + message + ")");
    }
}
