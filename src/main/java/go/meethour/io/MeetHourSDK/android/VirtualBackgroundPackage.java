/*
 * Gives React Native one new VirtualBackgroundModule per call, bound to the context passed in, and
 * no view managers; the example and the test both take element 0 of that list.
 */
package go.meethour.io.MeetHourSDK.android;

import androidx.annotation.NonNull;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

/**
 * Hands {@link VirtualBackgroundModule} to React Native; an app adds this package to its package list.
 */
public class VirtualBackgroundPackage implements ReactPackage {
    @NonNull
    @Override
    public List<NativeModule> createNativeModules(@NonNull ReactApplicationContext reactContext) {
        return Collections.singletonList(new VirtualBackgroundModule(reactContext));
    }

    @NonNull
    @Override
    public List<ViewManager> createViewManagers(@NonNull ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
