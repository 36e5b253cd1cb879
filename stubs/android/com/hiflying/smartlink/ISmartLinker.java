/*
 * Stand-in for the Wi-Fi module vendor's SmartLink library, which the registry does not serve:
 * the linker that hands the Wi-Fi password and SSID to a module. Only what the app calls is here.
 */
package com.hiflying.smartlink;

import android.content.Context;

public interface ISmartLinker {

    void setOnSmartLinkListener(OnSmartLinkListener listener);

    void start(Context context, String password, String ssid) throws Exception;

    void stop();
}
