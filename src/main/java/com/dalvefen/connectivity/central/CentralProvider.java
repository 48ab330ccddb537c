/*
 * Exposes the central connection factory through ConnectivityProvider; onCreate builds the factory
 * before the base's onCreate runs, and getRegistry returns it.
 */
package com.dalvefen.connectivity.central;

import app.device.connection.ConnectivityProvider;
import app.device.connection.DeviceManager;

public class CentralProvider extends ConnectivityProvider {

    private CentralConnectionFactory connectionFactory;

    @Override
    protected DeviceManager getRegistry() {
        return connectionFactory;
    }

    @Override
    public boolean onCreate() {

        connectionFactory = new CentralConnectionFactory(getContext());

        return super.onCreate();
    }
}
