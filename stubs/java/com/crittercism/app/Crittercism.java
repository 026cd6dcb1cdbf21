// Stand-in for the Crittercism crash-reporting SDK: a crash-reporting service is not rebuilt here.
package com.crittercism.app;

import android.content.Context;

public class Crittercism {
    public static void initialize(Context context, String appId) {
    }
}
