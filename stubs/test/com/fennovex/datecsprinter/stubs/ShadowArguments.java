/*
 * Stand-in for React Native's JavaScript runtime (tests and the example only): Arguments builds
 * JNI-backed maps, which the JVM can't load, so this Robolectric shadow hands out React Native's
 * own JavaOnlyMap and JavaOnlyArray instead. robolectric.properties registers it.
 */
package com.fennovex.datecsprinter.stubs;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Arguments.class)
public class ShadowArguments {
    @Implementation
    public static WritableMap createMap() {
        return new JavaOnlyMap();
    }

    @Implementation
    public static WritableArray createArray() {
        return new JavaOnlyArray();
    }
}
