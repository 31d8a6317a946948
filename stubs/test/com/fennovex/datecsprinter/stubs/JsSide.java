/*
 * Stand-in for the React Native app's JavaScript side (tests and the example only): a react
 * context whose device event emitter hands each event on, and promises that settle a future.
 */
package com.fennovex.datecsprinter.stubs;

import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.concurrent.CompletableFuture;

public class JsSide {
    public static ReactApplicationContext context(final RCTDeviceEventEmitter emitter) {
        return new ReactApplicationContext(RuntimeEnvironment.getApplication()) {
            @Override
            public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
                return jsInterface.cast(emitter);
            }
        };
    }

    /**
     * The future completes with what resolve was given, or with "rejected CODE".
     */
    public static Promise promise(final CompletableFuture<Object> settled) {
        return (Promise) Proxy.newProxyInstance(Promise.class.getClassLoader(),
                new Class<?>[]{Promise.class},
                (proxy, method, args) -> settled.complete(
                        method.getName().equals("resolve") ? args[0] : "rejected " + args[0]));
    }
}
