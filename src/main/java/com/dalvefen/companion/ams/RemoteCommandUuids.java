package com.dalvefen.companion.ams;

import java.util.UUID;

/**
 * The remote command characteristic of the media GATT service: the client writes a command id,
 * and gets the list of supported command ids as a notification.
 */
public class RemoteCommandUuids {
    public static final UUID remoteCommandUuid = UUID.fromString("9B3C81D8-57B1-4A8A-B8DF-0E56F7CA51C2");
}
