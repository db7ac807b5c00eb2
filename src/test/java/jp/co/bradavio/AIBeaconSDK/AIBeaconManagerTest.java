/*
 * Robolectric tests for the AIBeaconManager singleton. They cover initialization and restoring its
 * ids, storing the group's beacon UUID encrypted in default preferences, loading ad HTML into an
 * AIAdView, persisting the push notification switch and flags, and opening AINotificationWindow.
 * The StandInRule field supplies server data through rule.stubs.aiBeacon, and its static await
 * polls for asynchronous results. The @Before method replaces the singleton before every test and
 * is called again mid-test, so restore can only succeed from persisted state.
 */
package jp.co.bradavio.AIBeaconSDK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

import jp.dc7.dokodemocatcher.StandInRule;

@RunWith(RobolectricTestRunner.class)
public class AIBeaconManagerTest {

    @Rule
    public StandInRule rule = new StandInRule();

    /**
     * The test application, whose shadow records the services and activities the manager starts.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** A fresh singleton, as in a new process (the static one outlives each test's application). */
    @Before
    public void newProcess() throws Exception {
        // The private no-arg constructor is invoked through reflection and the result is written
        // into the static instance field. This way nothing from an earlier test, or from the first
        // half of the same test, stays in memory.
        Constructor<AIBeaconManager> constructor = AIBeaconManager.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        Field instance = AIBeaconManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, constructor.newInstance());
    }

    private AIBeaconManager init() {
        // Every test initializes with the same app id, group id and key. The group id "12" is also
        // the key into the stub's beacon UUID map.
        return AIBeaconManager.init(app, "dokodemo", "12", "secret");
    }

    @Test
    public void initStoresTheIdsAndRestoreBringsThemBack() throws Exception {
        init();
        // Initialization must start AIBeaconService as the next recorded service.
        assertEquals(AIBeaconService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Between init and restore the singleton is replaced, so the ids asserted next can only
        // come from what init persisted.
        newProcess();
        AIBeaconManager manager = AIBeaconManager.restore(app);
        assertTrue(AIBeaconManager.isInitialized());
        assertEquals("dokodemo", manager.getAppId());
        assertEquals("12", manager.getGroupId());
        assertEquals("secret", manager.getApiKey());
    }

    @Test
    public void monitoringStoresTheGroupsBeaconUuidEncrypted() throws Exception {
        AIBeaconManager manager = init();
        manager.startAiBeaconMonitoring();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
        // Monitoring writes the preference asynchronously, so the test polls for the key before
        // reading it.
        StandInRule.await(() -> preferences.contains("0120AIBeaconUUIDStore161207"));
        String stored = preferences.getString("0120AIBeaconUUIDStore161207", "");
        String uuid = rule.stubs.aiBeacon.beaconUuids.get("12");
        // The stored text must differ from the plain UUID of group "12" and still decrypt back to
        // it with the store key.
        assertNotEquals(uuid, stored.trim());
        assertEquals(uuid, AIUtils.decryptString(stored, "YOUR_UUID_STORE_KEY"));
        // Android 6.0 以上は BLE 検出に進まない（コードの回避策どおり）
        assertFalse(manager.getStartedAIBeaconDetection());
    }

    @Test
    public void adScheduleShowsTheServersAdHtml() throws Exception {
        AIBeaconManager manager = init();
        AIAdView adView = new AIAdView(app);
        manager.setAdMedia("1001", adView);
        manager.startRequestAdSchedule();
        // Ads for media id 1001 come from the stub's ads map. The first loadDataWithBaseURL call
        // is awaited before the schedule is stopped and its HTML is compared.
        StandInRule.await(() -> shadowOf(adView).getLastLoadDataWithBaseURL() != null);
        manager.stopRequestAdSchedule();
        assertEquals(rule.stubs.aiBeacon.ads.get("1001"), shadowOf(adView).getLastLoadDataWithBaseURL().data);
    }

    @Test
    public void pushNotificationSwitchAndFlagsPersist() throws Exception {
        AIBeaconManager manager = init();
        assertTrue(manager.getAIBeaconPushNotificationEnabled());
        // These are the defaults before any setter runs: enabled, with all eight low flag bits
        // set.
        assertEquals(0xFF, manager.getAIBeaconPushNotificationFlags());
        manager.setAIBeaconPushNotificationEnabled(false);
        manager.setAIBeaconPushNotificationFlags(0x05);
        // The values set above must survive the singleton being replaced, so both setters have to
        // persist.
        newProcess();
        manager = AIBeaconManager.restore(app);
        assertFalse(manager.getAIBeaconPushNotificationEnabled());
        assertEquals(0x05, manager.getAIBeaconPushNotificationFlags());
    }

    @Test
    public void notificationDetailOpensTheWindowWithTitleAndMessage() throws Exception {
        // Place P001 with index 0 selects the first notification in the stub's list for that
        // place, the same one read back below.
        init().getNotificationDetail("P001", 0);
        StandInRule.await(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(AINotificationWindow.class.getName(), intent.getComponent().getClassName());

        AINotificationWindow window = Robolectric.buildActivity(AINotificationWindow.class, intent).setup().get();
        JSONObject notification = rule.stubs.aiBeacon.places.get("P001").getJSONObject(0);
        // The window's title TextView has id 1 and its WebView id 2. The message only has to
        // appear somewhere inside the HTML loaded into the WebView.
        assertEquals(notification.getString("title"), ((TextView) window.findViewById(1)).getText().toString());
        String html = shadowOf((WebView) window.findViewById(2)).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains(notification.getString("message")));
    }

    @Test
    public void theWindowOpensFromAnIntentWithNoExtras() {
        // An intent made by createIntent with no extras must still let the window set up, and the
        // title is then left empty.
        AINotificationWindow window = Robolectric.buildActivity(AINotificationWindow.class,
                AINotificationWindow.createIntent(app)).setup().get();
        assertEquals("", ((TextView) window.findViewById(1)).getText().toString());
    }
}
