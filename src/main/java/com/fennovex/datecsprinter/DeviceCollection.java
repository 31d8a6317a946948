/*
 * Ordered list of name and address device entries, filled by add and read back in insertion order
 * through getDevices, which returns the live backing list rather than a copy.
 */
package com.fennovex.datecsprinter;

import java.util.ArrayList;
import java.util.List;

class DeviceCollection {
    private List<DeviceNode> mNodeList;

    public DeviceCollection() {
        mNodeList = new ArrayList<>();
    }

    public int getCount() {
        return mNodeList.size();
    }

    public void add(String name, String address) {
        final DeviceNode node = new DeviceNode(name, address);
        mNodeList.add(node);
    }

    public void clear() {
        mNodeList.clear();
    }

    /**
     * Linear scan that returns the first entry whose address equals the argument, or null if none
     * does; the argument must not be null, since equals is called on it.
     */
    public DeviceNode find(String address) {
        for (DeviceNode n : mNodeList) {
            if (address.equals(n.getAddress())) {
                return n;
            }
        }

        return null;
    }

    public List<DeviceNode> getDevices() {
        return mNodeList;
    }
}
