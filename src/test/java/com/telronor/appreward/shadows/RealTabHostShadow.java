package com.telronor.appreward.shadows;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Replaces Robolectric's built-in ShadowTabHost, which is a fake (it adds the indicator views to
 * the TabHost itself and never starts a tab's Intent). With this empty shadow every TabHost method
 * runs the real Android code, so LocalActivityManager-backed tabs are really created.
 * Registered in src/test/resources/robolectric.properties (shadows=...).
 */
@Implements(TabHost.class)
public class RealTabHostShadow extends ShadowViewGroup {
}
