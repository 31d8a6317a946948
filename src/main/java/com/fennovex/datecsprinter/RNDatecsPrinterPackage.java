/*
 * Hands React Native a single RNDatecsPrinterModule for the given context and no view managers;
 * callers such as the tests and the example take the module at index 0.
 */
package com.fennovex.datecsprinter;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

/**
 * Registers RNDatecsPrinterModule with React Native; an app lists it among its packages.
 */
public class RNDatecsPrinterPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // A fresh module on each call, bound to the context it is given.
        return Collections.<NativeModule>singletonList(new RNDatecsPrinterModule(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
