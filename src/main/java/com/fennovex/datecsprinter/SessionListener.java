/*
 * Callbacks a PrinterSession fires on battery, thermal head, paper and disconnect changes.
 */
package com.fennovex.datecsprinter;

interface SessionListener {
    void onBatteryStateChanged(boolean lowBattery);

    void onThermalHeadStateChanged(boolean overheated);

    void onPaperStateChanged(boolean hasPaper);

    void onDisconnected();
}
