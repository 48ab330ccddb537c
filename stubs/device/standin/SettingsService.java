package standin;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

import app.device.connection.Glasses;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Iterator;

/**
 * Stand-in glasses, settings part: a settings tree per package on the glasses (from settings.json
 * beside this file, changeable by the run), answered to GET_SETTINGS in the Bundle shapes the app
 * reads, changed by PUT_SETTING so that the next GET_SETTINGS gives the new values, put back by
 * RESET; the Assistant sign-in is kept per package.
 */
public class SettingsService {
    public static final String GET_SETTINGS = "com.dalvefen.action.GET_SETTINGS";
    public static final String PUT_SETTING = "com.dalvefen.action.PUT_SETTING";
    public static final String RESET = "com.dalvefen.settings.action.RESET";
    public static final String ASSISTANT_LOGIN = "com.dalvefen.hud.assistant.LOGIN";

    private final String defaults;
    private JSONObject packages;

    public SettingsService(String json) {
        defaults = json;
        reset();
    }

    public static SettingsService fromFile() {
        try {
            return new SettingsService(new String(Files.readAllBytes(new File("stubs/device/standin/settings.json").toPath()), StandardCharsets.UTF_8));
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Answers the glasses' settings actions from a new service loaded from settings.json: the
     * trees to GET_SETTINGS, PUT_SETTING applied (NAME also handed on to the glasses' own
     * handler), RESET back to the file's trees followed by the glasses forgetting the phone, and
     * the Assistant tokens kept.
     */
    public static SettingsService register(Glasses glasses) {
        SettingsService service = fromFile();
        glasses.on(GET_SETTINGS, intent -> {
            Bundle settings = service.getSettings(intent);
            return settings == null ? new Glasses.Result(0) : new Glasses.Result(-1, settings);
        });
        Glasses.Handler rename = glasses.on(PUT_SETTING, null);
        glasses.on(PUT_SETTING, intent -> {
            boolean applied = service.putSetting(intent);
            if ("NAME".equals(intent.getStringExtra("id")) && rename != null) {
                return rename.handle(intent);
            }
            return new Glasses.Result(applied ? -1 : 0);
        });
        glasses.on(RESET, intent -> {
            service.reset();
            glasses.unlink();
            return new Glasses.Result(-1);
        });
        glasses.on(ASSISTANT_LOGIN, intent -> {
            service.assistantLogin(intent);
            return new Glasses.Result(-1);
        });
        return service;
    }

    /** The settings trees by package; a run may change them. */
    public JSONObject state() {
        return packages;
    }

    /** Factory defaults: the trees as first loaded. */
    public void reset() {
        try {
            packages = new JSONObject(defaults);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The result extras of GET_SETTINGS for the intent's package; null when it has none. */
    public Bundle getSettings(Intent intent) {
        JSONObject root = packages.optJSONObject(String.valueOf(intent.getPackage()));
        return root == null ? null : toBundle(root);
    }

    /** Applies a PUT_SETTING; false when the package or the id is unknown. */
    public boolean putSetting(Intent intent) {
        JSONObject root = packages.optJSONObject(String.valueOf(intent.getPackage()));
        String id = intent.getStringExtra("id");
        if (root == null || id == null) {
            return false;
        }
        try {
            Object value = intent.getExtras().get("value");
            if (id.equals("AMNZ_AUTH_TOKENS")) {
                root.put("AMNZ_AUTH_TOKENS", new JSONArray((String[]) value));
                return true;
            }
            if (id.equals("AMNZ_LOGOUT")) {
                return root.remove("AMNZ_AUTH_TOKENS") != null;
            }
            JSONObject item = find(root.optJSONArray("items"), id);
            if (item == null) {
                return false;
            }
            switch (item.optString("type")) {
                case "TOGGLE":
                    item.put("on", (boolean) (Boolean) value);
                    break;
                case "LIST":
                    item.put("selected", (int) (Integer) value);
                    break;
                case "SLIDER":
                    item.put("value", (int) (Integer) value);
                    break;
                case "STRINGLIST":
                    if (item.optBoolean("readonly")) {
                        return false;
                    }
                    item.put("values", new JSONArray(intent.getStringArrayExtra("values")));
                    break;
                case "BUTTON":
                    item.put("pressed", item.optInt("pressed") + 1);
                    break;
                default:
                    // CUSTOM rows such as NAME keep the value they were given
                    item.put("value", value);
                    break;
            }
            return true;
        } catch (JSONException | ClassCastException e) {
            return false;
        }
    }

    /** Keeps the Assistant tokens sent with LOGIN under the package's "ASSISTANT_LOGIN". */
    public void assistantLogin(Intent intent) {
        try {
            JSONObject login = new JSONObject();
            login.put("client_id", intent.getStringExtra("client_id"));
            login.put("access", intent.getStringExtra("access"));
            login.put("refresh", intent.getStringExtra("refresh"));
            if (intent.hasExtra("expires")) {
                login.put("expires", intent.getLongExtra("expires", 0));
            }
            JSONObject root = packages.optJSONObject(intent.getPackage());
            if (root == null) {
                root = new JSONObject();
                packages.put(intent.getPackage(), root);
            }
            root.put("ASSISTANT_LOGIN", login);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Depth first, the first item with the id. */
    public static JSONObject find(JSONArray items, String id) {
        if (items == null) {
            return null;
        }
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item == null) {
                continue;
            }
            if (id.equals(item.optString("id", null))) {
                return item;
            }
            JSONObject inner = find(item.optJSONArray("items"), id);
            if (inner != null) {
                return inner;
            }
        }
        return null;
    }

    private static Bundle toBundle(JSONObject object) {
        Bundle bundle = new Bundle();
        for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = object.opt(key);
            if (value instanceof JSONObject) {
                bundle.putBundle(key, toBundle((JSONObject) value));
            } else if (value instanceof JSONArray) {
                JSONArray array = (JSONArray) value;
                if (array.length() > 0 && array.opt(0) instanceof JSONObject) {
                    Parcelable[] items = new Parcelable[array.length()];
                    for (int i = 0; i < items.length; i++) {
                        items[i] = toBundle(array.optJSONObject(i));
                    }
                    bundle.putParcelableArray(key, items);
                } else {
                    String[] strings = new String[array.length()];
                    for (int i = 0; i < strings.length; i++) {
                        strings[i] = array.optString(i);
                    }
                    bundle.putStringArray(key, strings);
                }
            } else if (value instanceof Boolean) {
                bundle.putBoolean(key, (Boolean) value);
            } else if (value instanceof Integer) {
                bundle.putInt(key, (Integer) value);
            } else if (value instanceof Long) {
                bundle.putLong(key, (Long) value);
            } else {
                bundle.putString(key, String.valueOf(value));
            }
        }
        return bundle;
    }
}
