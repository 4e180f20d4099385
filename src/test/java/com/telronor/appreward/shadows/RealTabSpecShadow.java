package com.telronor.appreward.shadows;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;

/** Same for TabHost.TabSpec: replaces the built-in fake ShadowTabSpec with real behaviour. */
@Implements(TabHost.TabSpec.class)
public class RealTabSpecShadow {
}
