/*
 * Drives NfcActivity under Robolectric with a stored appKey, appSec and isUseNetImage. The tests
 * grant or deny READ_PHONE_STATE, switch the NFC adapter on or off, feed in intents and activity
 * results, and read the screen's text views. Background work is awaited by sleeping and draining
 * the main looper. The last test checks how HeadPicUtils cuts the photo bytes from hex card data.
 */
package com.brivavio.nfcexcludeso;

import static android.Manifest.permission.READ_PHONE_STATE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import com.lannenex.NFCardReaderByRx;

import nfc.core.DeviceInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class NfcActivityTest {
    private Application app;

    @Before
    public void setUp() {
        // Clears the reader's static instance so that a reader created in one test cannot carry
        // into the next.
        NFCardReaderByRx.instance = null;
        // The hardware flag is static in the shadow; it is reset here because nfcMissingOffAndOn
        // turns it off.
        ShadowNfcAdapter.setNfcHardwareExists(true);
        app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        // commit writes synchronously, so the values are stored before any activity in the test
        // reads them.
        app.getSharedPreferences(SpUtil.NAME, Context.MODE_PRIVATE).edit()
                .putString("appKey", "key-1").putString("appSec", "secret-1").putBoolean("isUseNetImage", false).commit();
    }

    /**
     * Grants READ_PHONE_STATE before the activity is built and sets the adapter state, then runs
     * the activity up to resumed.
     */
    private ActivityController<NfcActivity> openGranted(boolean nfcOn) {
        shadowOf(app).grantPermissions(READ_PHONE_STATE);
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(nfcOn);
        return Robolectric.buildActivity(NfcActivity.class).setup();
    }

    /**
     * Polls up to 100 times at 50 ms each, about five seconds, draining posted main-thread work
     * each time so callbacks reach the views. On timeout it returns silently and leaves the
     * caller's assertion to fail.
     */
    private static void waitUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Without the permission, the activity asks for it with request code 1 and creates no reader.
     * Granting it through onRequestPermissionsResult creates a reader with the stored key and
     * secret, and the test then expects a non-success authorization status.
     */
    @Test
    public void asksForPhoneStateThenAuthorizesWithTheCallersKey() throws Exception {
        NfcActivity activity = Robolectric.buildActivity(NfcActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertArrayEquals(new String[]{READ_PHONE_STATE}, request.requestedPermissions);
        assertNull(NFCardReaderByRx.instance);

        shadowOf(app).grantPermissions(READ_PHONE_STATE);
        activity.onRequestPermissionsResult(1, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("key-1", NFCardReaderByRx.getInstance().appKey);
        assertEquals("secret-1", NFCardReaderByRx.getInstance().appSecret);
        waitUntil(() -> !text(activity, R.id.author_msg).isEmpty());
        String author = text(activity, R.id.author_msg);
        // Only the prefix is fixed, so the test rules out the success wording rather than matching
        // the exact failure text.
        assertTrue(author, author.startsWith("授权状态：") && !author.contains("授权成功"));
        assertFalse(NFCardReaderByRx.isAuthorized());
    }

    @Test
    public void deniedPhoneStateStartsNothing() {
        NfcActivity activity = Robolectric.buildActivity(NfcActivity.class).setup().get();
        // A denied result must leave the reader instance unset and foreground dispatch not
        // enabled.
        activity.onRequestPermissionsResult(1, new String[]{READ_PHONE_STATE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(NFCardReaderByRx.instance);
        assertNull(shadowOf(NfcAdapter.getDefaultAdapter(app)).getEnabledActivity());
    }

    /**
     * Covers three adapter states. With no hardware, a toast appears. With NFC off, a toast
     * appears, NFC settings open and the activity finishes. With NFC on, foreground dispatch is
     * enabled on resume and disabled on pause.
     */
    @Test
    public void nfcMissingOffAndOn() {
        ShadowNfcAdapter.setNfcHardwareExists(false);
        shadowOf(app).grantPermissions(READ_PHONE_STATE);
        Robolectric.buildActivity(NfcActivity.class).setup();
        assertEquals("不支持nfc功能", ShadowToast.getTextOfLatestToast());

        ShadowNfcAdapter.setNfcHardwareExists(true);
        NfcActivity off = openGranted(false).get();
        assertEquals("请在系统设置中先启用NFC功能", ShadowToast.getTextOfLatestToast());
        assertEquals(Settings.ACTION_NFC_SETTINGS, shadowOf(off).getNextStartedActivity().getAction());
        assertTrue(off.isFinishing());

        ActivityController<NfcActivity> on = openGranted(true);
        ShadowNfcAdapter adapter = shadowOf(NfcAdapter.getDefaultAdapter(app));
        assertSame(on.get(), adapter.getEnabledActivity());
        on.pause();
        assertSame(on.get(), adapter.getDisabledActivity());
    }

    /**
     * An intent without an NFC action leaves the status empty. A tech-discovered intent carrying a
     * mock tag fills the status with text that equals the authorization message minus its prefix.
     * A later resume with no new intent must show nothing.
     */
    @Test
    public void tagIntentShowsTheReadersAnswerAndOtherIntentsAreIgnored() throws Exception {
        ActivityController<NfcActivity> controller = openGranted(true);
        NfcActivity activity = controller.get();
        waitUntil(() -> !text(activity, R.id.author_msg).isEmpty());

        controller.pause().newIntent(new Intent(Intent.ACTION_VIEW)).resume();
        // There is no event to wait for, so a fixed 200 ms followed by an idle gives any stray
        // work a chance to show before emptiness is asserted.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", text(activity, R.id.readerstatText));

        controller.pause().newIntent(new Intent(NfcAdapter.ACTION_TECH_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_TAG, ShadowNfcAdapter.createMockTag())).resume();
        waitUntil(() -> !text(activity, R.id.readerstatText).isEmpty());
        assertEquals(text(activity, R.id.author_msg), "授权状态：" + text(activity, R.id.readerstatText));

        ((TextView) activity.findViewById(R.id.readerstatText)).setText("");
        // A plain pause and resume must not replay the earlier tag intent.
        controller.pause().resume();
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", text(activity, R.id.readerstatText));
    }

    /**
     * Confirming before any card is read finishes with RESULT_CANCELED and no result intent, and
     * leaves appKey in the preferences.
     */
    @Test
    public void confirmWithoutACardCancelsAndKeepsTheKey() {
        NfcActivity activity = openGranted(true).get();
        activity.findViewById(R.id.sure_btn).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertNull(shadowOf(activity).getResultIntent());
        assertEquals("key-1", SpUtil.getInstance().getString("appKey", ""));
    }

    /**
     * Only result code 1 triggers authorization again. RESULT_OK, which is -1, leaves the cleared
     * status empty, while 1 fills it again.
     */
    @Test
    public void resultCodeOneAuthorizesAgain() throws Exception {
        NfcActivity activity = openGranted(true).get();
        TextView author = activity.findViewById(R.id.author_msg);
        waitUntil(() -> author.length() > 0);
        author.setText("");

        activity.onActivityResult(0, Activity.RESULT_OK, new Intent());
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", author.getText().toString());

        activity.onActivityResult(0, 1, new Intent());
        waitUntil(() -> author.length() > 0);
        assertTrue(author.getText().toString().startsWith("授权状态："));
    }

    /**
     * The header gives a text length of 0x0102 = 258 and a photo length of 4, so the photo starts
     * at 19 + 258 = 277 and the 2 trailing bytes must be left out.
     */
    @Test
    public void headPhotoIsCutFromTheCardDataByItsHeader() {
        byte[] data = new byte[19 + 258 + 4 + 2];
        data[15] = 0x01;  // 文字长度 0x0102
        data[16] = 0x02;
        data[18] = 0x04;  // 头像长度 4
        byte[] wlt = {0x57, 0x4c, 0x74, (byte) 0x9a};
        System.arraycopy(wlt, 0, data, 19 + 258, 4);
        assertArrayEquals(wlt, new HeadPicUtils().decodeImageByte(DeviceInfo.toHexString(data)));
    }
}
