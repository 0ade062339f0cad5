// Stand-in for the Meizu (Flyme) push SDK's SubTagsStatus; the app only logs it.
package com.meizu.cloud.pushsdk.platform.message;

public class SubTagsStatus {
}
