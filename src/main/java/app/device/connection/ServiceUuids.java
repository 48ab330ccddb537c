/*
 * Fixed Bluetooth UUIDs for a transfer service and its characteristics, kept as public constants.
 * Each is parsed when the class is initialized.
 */
package app.device.connection;

import java.util.UUID;

public class ServiceUuids {
  public static final UUID transferServiceUuid =
    UUID.fromString("9a9ceebf-c3b1-4415-82df-1bb70180a860");
  /**
   * Holds the same 16 bytes as transferServiceUuid in reverse order.
   */
  public static final UUID altTransferServiceUuid =
    UUID.fromString("60a88001-b71b-df82-1544-b1c3bfee9c9a");
  public static final UUID statusCharUuid =
    UUID.fromString("58160ee6-5198-402f-bd73-45d4ba73dd9a");
  public static final UUID ivCharUuid =
    UUID.fromString("83edd5dc-bae8-4a8c-a0a4-54b6e4827be4");

  public static final UUID commandCharUuid =
    UUID.fromString("a11ae64e-6cc4-4d74-86a9-8e15ebcd8b1e");
  public static final UUID eventCharUuid =
    UUID.fromString("b691d809-c243-4f4f-a7cb-7cfaa0306465");
  public static final UUID ackCharUuid =
    UUID.fromString("a6ee7b22-2d0a-4f58-ae0a-3a7ca5be5880");

  public static final UUID notifyCharUuid =
    UUID.fromString("e347c5a8-58bb-4af2-b955-670b425830ff");

  public static final UUID inputCharUuid =
    UUID.fromString("56dce163-bd49-440c-8950-2d73f5c3f92d");

  public static final UUID packetCharUuid =
    UUID.fromString("6b65515f-5216-4bd5-93e3-96c974a43871");

  // These are parsed but never stored.
  static {
    // A malformed string would throw IllegalArgumentException here and fail class initialization.
    UUID.fromString("701ebfb9-a011-4446-b435-a9ecd27ae0ae");
    UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
  }
}
