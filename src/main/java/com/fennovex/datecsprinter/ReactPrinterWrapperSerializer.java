/*
 * Builds the React Native maps this module hands to JavaScript as promise results and "status"
 * event payloads. Device lists become {items: [...]} with one {address, bounded, name} map per
 * device. Every event map carries sessionId, type and value, so listeners can filter by session
 * and switch on type.
 */
package com.fennovex.datecsprinter;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

class ReactPrinterWrapperSerializer {
    /**
     * A null node yields null instead of a map.
     */
    WritableMap serialize(DeviceNode b) {
        if (b == null) {
            return null;
        }
        final WritableMap out = Arguments.createMap();
        out.putString("address", b.getAddress());
        out.putBoolean("bounded", b.getBounded());
        out.putString("name", b.getName());

        return out;
    }

    /**
     * Items keep the collection's order, which for paired devices is the iteration order of the
     * bonded-device set.
     */
    public WritableMap serialize(DeviceCollection col) {
        final WritableMap out = Arguments.createMap();

        WritableArray items = Arguments.createArray();
        for (DeviceNode n : col.getDevices()) {
            items.pushMap(this.serialize(n));
        }

        out.putArray("items", items);
        return out;
    }

    /**
     * The type strings "overheated", "lowBattery", "hasPaper" and "disconnected" are what
     * JavaScript listeners switch on.
     */
    public WritableMap getThermalHeadEvent(String sessionId, boolean value) {
        final WritableMap out = Arguments.createMap();
        out.putString("sessionId", sessionId);
        out.putString("type", "overheated");
        out.putBoolean("value", value);

        return out;
    }

    public WritableMap getLowBatteryEvent(String sessionId, boolean value) {
        final WritableMap out = Arguments.createMap();
        out.putString("sessionId", sessionId);
        out.putString("type", "lowBattery");
        out.putBoolean("value", value);

        return out;
    }

    public WritableMap getPaperEvent(String sessionId, boolean value) {
        final WritableMap out = Arguments.createMap();
        out.putString("sessionId", sessionId);
        out.putString("type", "hasPaper");
        out.putBoolean("value", value);

        return out;
    }

    /**
     * value is always true, which keeps the same three-field shape as the other events.
     */
    public WritableMap getDisconnectedEvent(String sessionId) {
        final WritableMap out = Arguments.createMap();
        out.putString("sessionId", sessionId);
        out.putString("type", "disconnected");
        out.putBoolean("value", true);

        return out;
    }

    /**
     * Passes the printer's raw status integer through unchanged.
     */
    public WritableMap getStatus(int status) {
        final WritableMap out = Arguments.createMap();
        out.putInt("status", status);

        return out;
    }

    /**
     * Resolves connect with {sessionId}, the same id that tags that session's later events.
     */
    public WritableMap getConnectedResult(String sessionId) {
        final WritableMap out = Arguments.createMap();
        out.putString("sessionId", sessionId);

        return out;
    }
}
