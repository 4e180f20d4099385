package com.telronor.appreward.shadows;

import android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * LocalActivityManager starts tab activities through ActivityThread.startActivityNow(); on SDK 35
 * its performLaunchActivity() asks SdkSandboxActivityAuthority with ActivityThread.mSystemContext,
 * which Robolectric leaves null (NullPointerException). No activity here is an SDK-sandbox one.
 */
@Implements(value = SdkSandboxActivityAuthority.class, isInAndroidSdk = false,
        minSdk = Build.VERSION_CODES.VANILLA_ICE_CREAM)
public class NoSdkSandboxShadow {
    @Implementation
    protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
        return false;
    }
}
