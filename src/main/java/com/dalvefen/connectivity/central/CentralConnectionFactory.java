/*
 * Gives the base DeviceManager a new CentralConnection for each device it asks for, built with the
 * manager's context.
 */
package com.dalvefen.connectivity.central;

import android.content.Context;

import app.device.connection.Device;
import app.device.connection.DeviceConnection;
import app.device.connection.DeviceManager;

class CentralConnectionFactory extends DeviceManager {

    CentralConnectionFactory(Context context) {
        super(context);
    }

    @Override
    protected DeviceConnection createConnection(Device device) {
        return new CentralConnection(getContext(), device);
    }
}
