package com.brivavio.nfcexcludeso;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNfcAdapter;

/**
 * The start: plays the part of the app that hosts NfcActivity, under Robolectric. It stores the
 * caller's appKey, appSec and isUseNetImage, grants READ_PHONE_STATE, starts the screen with NFC on,
 * waits for the authorization's answer and prints what the screen shows. Not a test: it asserts
 * nothing, and the test run leaves it out (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class HostStart {
    @Test
    public void start() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences(SpUtil.NAME, Context.MODE_PRIVATE).edit()
                .putString("appKey", "YOUR_APP_KEY")
                .putString("appSec", "YOUR_APP_SECRET")
                .putBoolean("isUseNetImage", false).commit();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);

        NfcActivity screen = Robolectric.buildActivity(NfcActivity.class).setup().get();
        TextView authorTv = screen.findViewById(R.id.author_msg);
        for (int i = 0; i < 200 && authorTv.length() == 0; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        int[] ids = {R.id.author_msg, R.id.readerstatText, R.id.name_tv, R.id.sex_tv, R.id.nation_tv,
                R.id.bir_tv, R.id.address_tv, R.id.id_tv, R.id.sure_btn};
        for (int id : ids) {
            TextView view = screen.findViewById(id);
            System.out.println(screen.getResources().getResourceEntryName(id) + ": " + view.getText());
        }
    }
}
