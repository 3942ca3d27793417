package io.dcloud.feature.uniapp.common;

import io.dcloud.feature.uniapp.AbsSDKInstance;

/**
 * Stand-in for DCloud's uni-app module base class, which no registry serves. The host sets the
 * SDK instance before calling any method and passes on the activity's permission results.
 */
public class UniModule {

    public AbsSDKInstance mUniSDKInstance;

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }
}
