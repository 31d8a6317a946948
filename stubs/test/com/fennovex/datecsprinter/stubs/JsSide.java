/*
 * Stand-in for the React Native app's JavaScript side (tests and the example only): a react
 * context whose device event emitter hands each event on, and calls that wait for their promise.
 */
package com.fennovex.datecsprinter.stubs;

import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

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
     * Calls a module method with a promise, as JavaScript does, and waits for what it settles
     * with: what resolve was given, or "rejected CODE".
     */
    public static Object call(Consumer<Promise> method) throws Exception {
        final CompletableFuture<Object> settled = new CompletableFuture<>();
        method.accept((Promise) Proxy.newProxyInstance(Promise.class.getClassLoader(),
                new Class<?>[]{Promise.class},
                (proxy, m, args) -> settled.complete(
                        m.getName().equals("resolve") ? args[0] : "rejected " + args[0])));
        return settled.get(10, TimeUnit.SECONDS);
    }
}
