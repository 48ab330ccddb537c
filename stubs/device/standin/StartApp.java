package standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.location.LocationManager;
import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.UUID;

import app.device.connection.Device;
import app.device.connection.DeviceStore;
import app.device.connection.Glasses;

/**
 * The start command (not a test: its name matches none of Surefire's test patterns). It starts the
 * app as a phone does, through the manifest's application class and launcher activity, with the
 * stand-in glasses and servers switched on and the phone prepared ({@link #preparePhone}); runs the
 * main looper for a bounded time; prints the visible text of the screen on top and saves a
 * screenshot under target/.
 *
 * <pre>mvn -B -o test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false [-Dpaired=true] [-Dmodel="Dalvefen M400"] [-Dms=5000]</pre>
 * With paired=true the glasses are already paired (as after first-time setup); model sets the
 * glasses' model name (default: the one in stubs/device/glasses.json).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp {

    /** Pairs the stand-in with the phone as first-time setup would: a stored device and its key. */
    public static void pair(Application app, Glasses glasses) {
        UUID uid = UUID.randomUUID();
        byte[] key = new byte[32];
        new SecureRandom().nextBytes(key);
        String encoded = Base64.encodeToString(key, Base64.NO_WRAP);
        Device device = new Device(uid, encoded);
        device.setName(glasses.state().optString("name"));
        // the model, as the last connection stored it
        device.setType(glasses.state().optString("model"));
        new DeviceStore(app).add(device);
        glasses.pairFromPayload(Device.buildPayload(uid, encoded));
    }

    /** The phone's web browser (a package, not rebuilt): the run plays it, see Phone.nextOutside(). */
    public static final String BROWSER = "com.example.browser";

    /**
     * The phone's Bluetooth and location on, the app's location permissions granted, the phone's
     * MediaStore, a web browser that is the default for web pages, and the packages signed, as
     * every installed one is (the bytes of its name stand in for its signing certificate).
     */
    public static void preparePhone(Application app) {
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        PackageInfo browser = new PackageInfo();
        browser.packageName = BROWSER;
        browser.applicationInfo = new ApplicationInfo();
        browser.applicationInfo.packageName = BROWSER;
        packages.installPackage(browser);
        ComponentName page = new ComponentName(BROWSER, BROWSER + ".Page");
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_BROWSABLE);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("http");
        web.addDataScheme("https");
        packages.addActivityIfNotPresent(page);
        packages.addIntentFilterForActivity(page, web);
        app.getPackageManager().addPreferredActivity(web, IntentFilter.MATCH_CATEGORY_SCHEME, null, page);
        for (String name : new String[] {app.getPackageName(), BROWSER}) {
            packages.getInternalMutablePackageInfo(name).signatures =
                    new Signature[] {new Signature(name.getBytes(StandardCharsets.UTF_8))};
        }
        MediaStoreProvider.install();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setLocationEnabled(true);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /** Switches on the glasses' services and the servers the app names, all on 127.0.0.1. */
    public static void switchOn(Application app, Glasses glasses) throws Exception {
        SettingsService.register(glasses);
        WifiService.install(glasses);
        AppManagerService.register(glasses);
        new HudHome(glasses);
        new HudInput(glasses);
        File storage = new File("target/start-glasses");
        DataChannelService data = DataChannelService.install(glasses, new File(storage, "storage"));
        GalleryService.install(glasses, data.server(), new File(storage, "DCIM"));
        VendorServer.start();
        app.getSharedPreferences("store_api", Context.MODE_PRIVATE).edit()
                .putString("base_url", new StoreServer().url()).commit();
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        preparePhone(app);
        Glasses glasses = Glasses.start(app);
        switchOn(app, glasses);
        String model = System.getProperty("model");
        if (model != null) {
            glasses.state().put("model", model);
        }
        if (Boolean.getBoolean("paired")) {
            pair(app, glasses);
        }

        Phone phone = new Phone(app);
        phone.launch();
        Activity top = phone.run(Long.getLong("ms", 5000));

        File png = phone.screenshot(new File("target/start-screen.png"));
        System.out.println("=== " + top.getClass().getSimpleName() + " ===");
        System.out.print(phone.screenText());
        System.out.println("=== screenshot: " + png.getPath() + " ===");
        glasses.stop();
    }
}
