package com.fennovex.datecsprinter;

/**
 * One device of the paired list, as sent to JS. Nodes are only made from
 * BluetoothAdapter.getBondedDevices, so every node is bounded.
 */
class DeviceNode {
    private String mName;
    private String mAddress;

    public DeviceNode(String name, String address) {
        mName = name;
        mAddress = address;
    }

    public String getName() {
        return mName;
    }

    public String getAddress() {
        return mAddress;
    }

    public boolean getBounded() {
        return true;
    }
}
