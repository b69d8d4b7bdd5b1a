/*
 * Receives install-attribution callbacks from the AppsFlyer SDK. Only a successful conversion-data
 * callback acts: it sends a first-launch event when the data flags one and stores the data on
 * MyApplication. The failure and app-open callbacks do nothing.
 */
package app.settings;

import com.android.freevpn.MyApplication;
import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;

import java.util.Map;

public final class AttributionListener implements AppsFlyerConversionListener {

    public final MyApplication application;

    public AttributionListener(MyApplication application) {

        this.application = application;

    }

    @Override
    public void onAttributionFailure(String error) {


    }

    @Override
    public void onConversionDataFail(String error) {


    }

    @Override
    public void onAppOpenAttribution(Map<String, String> attributionData) {

    }

    @Override
    public void onConversionDataSuccess(Map<String, Object> conversionData) {

        if (conversionData != null) {
            Object is_first_launch = conversionData.get("is_first_launch");
            // Boolean.TRUE.equals matches only an actual Boolean true, so a missing key or a
            // string "true" sends no event.
            if(Boolean.TRUE.equals(is_first_launch)) {
                AppsFlyerLib.getInstance().trackEvent(application.getApplicationContext(), "is_first_launch", conversionData);
            }
            MyApplication.extras = conversionData;
        }

    }
}
