package com.dalvefen.companion.ams;

import java.util.UUID;

/**
 * The media entity characteristics of the media GATT service: the client writes an entity id and
 * the attribute ids it wants to the update characteristic, and reads long values from the
 * attribute characteristic.
 */
public class MediaEntityUuids {
    public static final UUID entityUpdateUuid = UUID.fromString("2F7CABCE-808D-411F-9A0C-BB92BA96C102");
    public static final UUID entityAttributeUuid = UUID.fromString("C6B2F38C-23AB-46D8-A6AB-A3A870BBD5D7");
}
