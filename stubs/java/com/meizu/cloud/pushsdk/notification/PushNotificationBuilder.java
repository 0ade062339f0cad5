// Stand-in for the Meizu (Flyme) push SDK's notification builder: only the status bar icon the app sets.
package com.meizu.cloud.pushsdk.notification;

public class PushNotificationBuilder {

    private int statusbarIcon;

    public void setmStatusbarIcon(int icon) {
        this.statusbarIcon = icon;
    }
}
