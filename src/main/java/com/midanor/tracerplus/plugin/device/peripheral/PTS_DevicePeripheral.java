/*
 * Base peripheral type whose discovery, initialize and shutdown hooks each return false as
 * written, so a subclass must override them before any caller can see success.
 */
package com.midanor.tracerplus.plugin.device.peripheral;

import com.midanor.tracerplus.plugin.device.PTS_Device;

public class PTS_DevicePeripheral {

    protected PTS_Device m_pParentDevice = null;

    public boolean findAvailableAddons() {
        boolean bSuccess = false;

        return(bSuccess);
    }

    public boolean initialize(PTS_Device pParentDevice) {
        boolean bSuccess = false;

        return(bSuccess);
    }

    public boolean shutdown() {
        boolean bSuccess = false;

        return(bSuccess);
    }

}
