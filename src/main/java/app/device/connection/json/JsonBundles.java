/*
 * Converts Bundles to and from JSON text. toJson passes each value through valueToJson, which
 * recurses into nested Bundles, Intents, Parcelable arrays and ArrayLists and returns null for
 * anything it has no tag for. fromJson reads each tag back through putValue, which handles
 * scalars, byte arrays, Bundles and Intents itself and passes any other tag to putArray. Elements
 * of Parcelable arrays and lists go through readValue, which reuses putValue on a scratch Bundle,
 * so keyed values and elements share one decoder.
 */
package app.device.connection.json;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The JSON form of the Bundles sent over the link. Each value is written as {"t": type, "v": value},
 * so that numbers, arrays and byte[] come back as the types they were put in as; an Intent in a
 * Bundle is written with its action, package, component, data, type, flags, categories and extras.
 */
public final class JsonBundles {

  private JsonBundles() {}

  /**
   * A JSONException during building is rethrown unchecked, so callers of toJson handle no checked
   * exception.
   */
  public static String toJson(Bundle bundle) {
    try {
      return bundleToJson(bundle).toString();
    } catch (JSONException e) {
      throw new IllegalArgumentException(e);
    }
  }

  public static Bundle fromJson(String json) throws JSONException {
    return bundleFromJson(new JSONObject(json));
  }

  private static JSONObject bundleToJson(Bundle bundle) throws JSONException {
    JSONObject object = new JSONObject();
    for (String key : bundle.keySet()) {
      // Values with no JSON form come back null and their keys are omitted, so the decoded Bundle
      // can have fewer keys than the original.
      JSONObject value = valueToJson(bundle.get(key));
      if (value != null) {
        object.put(key, value);
      }
    }
    return object;
  }

  private static JSONObject typed(String type, Object value) throws JSONException {
    return new JSONObject().put("t", type).put("v", value);
  }

  private static JSONObject valueToJson(Object value) throws JSONException {
    // A null value keeps its key under the tag "null"; decoding restores it as a null String.
    if (value == null) return typed("null", JSONObject.NULL);
    if (value instanceof String) return typed("String", value);
    if (value instanceof Boolean) return typed("boolean", value);
    if (value instanceof Integer) return typed("int", value);
    if (value instanceof Long) return typed("long", value);
    if (value instanceof Double) return typed("double", value);
    // Floats travel as doubles and the tag restores the type: 1.5f is written as 1.5 and cast back
    // to float on decoding.
    if (value instanceof Float) return typed("float", ((Float) value).doubleValue());
    if (value instanceof Short) return typed("short", value);
    if (value instanceof Byte) return typed("byte", value);
    // A char becomes a one-character string and is read back with charAt(0).
    if (value instanceof Character) return typed("char", String.valueOf(value));
    // Base64 without line breaks, matching the NO_WRAP flag used when decoding.
    if (value instanceof byte[]) return typed("byte[]", Base64.encodeToString((byte[]) value, Base64.NO_WRAP));
    if (value instanceof Bundle) return typed("Bundle", bundleToJson((Bundle) value));
    if (value instanceof Intent) return typed("Intent", intentToJson((Intent) value));
    // String and primitive arrays become plain JSON arrays; their element type lives only in the
    // tag.
    if (value instanceof String[]) return typed("String[]", new JSONArray(value));
    if (value instanceof int[]) return typed("int[]", new JSONArray(value));
    if (value instanceof long[]) return typed("long[]", new JSONArray(value));
    if (value instanceof boolean[]) return typed("boolean[]", new JSONArray(value));
    if (value instanceof double[]) return typed("double[]", new JSONArray(value));
    // Each float is widened to double one by one, and putArray narrows it back.
    if (value instanceof float[]) {
      JSONArray array = new JSONArray();
      for (float f : (float[]) value) array.put((double) f);
      return typed("float[]", array);
    }
    // Each element carries its own tag, so an array can mix Bundles and Intents.
    if (value instanceof Parcelable[]) {
      JSONArray array = new JSONArray();
      for (Parcelable p : (Parcelable[]) value) array.put(valueToJson(p));
      return typed("Parcelable[]", array);
    }
    // Elements are tagged one by one as for Parcelable arrays; only ArrayList itself is matched,
    // not other List types.
    if (value instanceof ArrayList) {
      JSONArray array = new JSONArray();
      for (Object o : (ArrayList<?>) value) array.put(valueToJson(o));
      return typed("ArrayList", array);
    }
    // Types the link has no form for are left out.
    return null;
  }

  private static JSONObject intentToJson(Intent intent) throws JSONException {
    JSONObject object = new JSONObject();
    // putOpt skips null values, so absent fields are left out, and decoding turns them back into
    // null through optString and has.
    object.putOpt("action", intent.getAction());
    object.putOpt("package", intent.getPackage());
    if (intent.getComponent() != null) {
      // The component is stored as its flattened string and restored with unflattenFromString.
      object.put("component", intent.getComponent().flattenToString());
    }
    if (intent.getData() != null) {
      object.put("data", intent.getData().toString());
    }
    object.putOpt("type", intent.getType());
    // Flags are always written; a missing field decodes to 0 through optInt.
    object.put("flags", intent.getFlags());
    if (intent.getCategories() != null) {
      object.put("categories", new JSONArray(intent.getCategories()));
    }
    if (intent.getExtras() != null) {
      object.put("extras", bundleToJson(intent.getExtras()));
    }
    return object;
  }

  private static Bundle bundleFromJson(JSONObject object) throws JSONException {
    Bundle bundle = new Bundle();
    JSONArray names = object.names();
    // An empty JSON object has no names, so it decodes to an empty Bundle.
    if (names == null) return bundle;
    for (int i = 0; i < names.length(); i++) {
      String key = names.getString(i);
      // Every value must be a tagged object; a bare JSON value makes getJSONObject throw
      // JSONException.
      putValue(bundle, key, object.getJSONObject(key));
    }
    return bundle;
  }

  private static void putValue(Bundle bundle, String key, JSONObject typed) throws JSONException {
    String type = typed.getString("t");
    switch (type) {
      case "null": bundle.putString(key, null); break;
      case "String": bundle.putString(key, typed.getString("v")); break;
      case "boolean": bundle.putBoolean(key, typed.getBoolean("v")); break;
      case "int": bundle.putInt(key, typed.getInt("v")); break;
      case "long": bundle.putLong(key, typed.getLong("v")); break;
      case "double": bundle.putDouble(key, typed.getDouble("v")); break;
      case "float": bundle.putFloat(key, (float) typed.getDouble("v")); break;
      // short and byte are read as int and narrowed by cast, so 300 tagged as byte becomes 44.
      case "short": bundle.putShort(key, (short) typed.getInt("v")); break;
      case "byte": bundle.putByte(key, (byte) typed.getInt("v")); break;
      case "char": bundle.putChar(key, typed.getString("v").charAt(0)); break;
      case "byte[]": bundle.putByteArray(key, Base64.decode(typed.getString("v"), Base64.NO_WRAP)); break;
      case "Bundle": bundle.putBundle(key, bundleFromJson(typed.getJSONObject("v"))); break;
      case "Intent": bundle.putParcelable(key, intentFromJson(typed.getJSONObject("v"))); break;
      // Any other tag is treated as an array; putArray rejects tags it does not know with
      // JSONException.
      default: putArray(bundle, key, type, typed.getJSONArray("v"));
    }
  }

  private static void putArray(Bundle bundle, String key, String type, JSONArray array)
      throws JSONException {
    int n = array.length();
    switch (type) {
      case "String[]": {
        String[] values = new String[n];
        // Checked first so that a JSON null stays a null element.
        for (int i = 0; i < n; i++) values[i] = array.isNull(i) ? null : array.getString(i);
        bundle.putStringArray(key, values);
        break;
      }
      case "int[]": {
        int[] values = new int[n];
        for (int i = 0; i < n; i++) values[i] = array.getInt(i);
        bundle.putIntArray(key, values);
        break;
      }
      case "long[]": {
        long[] values = new long[n];
        for (int i = 0; i < n; i++) values[i] = array.getLong(i);
        bundle.putLongArray(key, values);
        break;
      }
      case "boolean[]": {
        boolean[] values = new boolean[n];
        for (int i = 0; i < n; i++) values[i] = array.getBoolean(i);
        bundle.putBooleanArray(key, values);
        break;
      }
      case "double[]": {
        double[] values = new double[n];
        for (int i = 0; i < n; i++) values[i] = array.getDouble(i);
        bundle.putDoubleArray(key, values);
        break;
      }
      case "float[]": {
        float[] values = new float[n];
        for (int i = 0; i < n; i++) values[i] = (float) array.getDouble(i);
        bundle.putFloatArray(key, values);
        break;
      }
      case "Parcelable[]": {
        Parcelable[] values = new Parcelable[n];
        // Each element is decoded by its own tag; the cast fails for any tag whose value is not a
        // Parcelable.
        for (int i = 0; i < n; i++) values[i] = (Parcelable) readValue(array.getJSONObject(i));
        bundle.putParcelableArray(key, values);
        break;
      }
      case "ArrayList": {
        ArrayList<Object> values = new ArrayList<>();
        for (int i = 0; i < n; i++) values.add(readValue(array.getJSONObject(i)));
        // Stored with putSerializable, and Bundle.get later returns it as the ArrayList.
        bundle.putSerializable(key, values);
        break;
      }
      default:
        throw new JSONException("unknown type " + type);
    }
  }

  /**
   * Decodes one tagged element by putting it under a scratch key and reading it back, so elements
   * reuse putValue's switch.
   */
  private static Object readValue(JSONObject typed) throws JSONException {
    Bundle holder = new Bundle();
    putValue(holder, "v", typed);
    return holder.get("v");
  }

  private static Intent intentFromJson(JSONObject object) throws JSONException {
    // A missing action gives an Intent whose action is null.
    Intent intent = new Intent(object.optString("action", null));
    if (object.has("package")) intent.setPackage(object.getString("package"));
    if (object.has("component")) {
      intent.setComponent(ComponentName.unflattenFromString(object.getString("component")));
    }
    Uri data = object.has("data") ? Uri.parse(object.getString("data")) : null;
    // Data and type are set in one call because setData and setType each clear the other.
    intent.setDataAndType(data, object.optString("type", null));
    intent.setFlags(object.optInt("flags"));
    JSONArray categories = object.optJSONArray("categories");
    if (categories != null) {
      for (int i = 0; i < categories.length(); i++) intent.addCategory(categories.getString(i));
    }
    // Extras use the same tagged format as top-level Bundles.
    if (object.has("extras")) intent.putExtras(bundleFromJson(object.getJSONObject("extras")));
    return intent;
  }
}
