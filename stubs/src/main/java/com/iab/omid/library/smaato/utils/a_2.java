// Stand-in for the OMID SDK bundled by Smaato (plain): device category from the UI mode of the
// running application (television -> CTV, else MOBILE).
package com.iab.omid.library.smaato.utils;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import com.iab.omid.library.smaato.adsession.DeviceCategory;

public class a_2 {
    public static DeviceCategory a() {
        Context context = currentApplication();
        if (context != null) {
            int uiMode = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK;
            if (uiMode == Configuration.UI_MODE_TYPE_TELEVISION) {
                return DeviceCategory.CTV;
            }
        }
        return DeviceCategory.MOBILE;
    }

    private static Application currentApplication() {
        try {
            return (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            return null;
        }
    }
}
