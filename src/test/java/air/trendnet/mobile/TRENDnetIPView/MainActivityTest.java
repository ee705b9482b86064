/*
 * Tests MainActivity's Android side under Robolectric, with ShadowMainActivity recording the URLs
 * that reach the native side. It covers the keep-screen-on flag, passing VIEW intent URIs at
 * launch and on a new intent, media scanning of a path, and the storage-permission helper. The
 * recorded URL list is static, so it is cleared before each test.
 */
package air.trendnet.mobile.TRENDnetIPView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.view.WindowManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    @Before
    public void clearNativeSide()
    {
        // The list outlives each activity. Without this, URLs from an earlier test would break the
        // equality checks.
        ShadowMainActivity.receivedUrls().clear();
    }

    @Test
    public void plainStartKeepsTheScreenOnAndPassesNoUrl()
    {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        int flags = activity.getWindow().getAttributes().flags;
        // FLAG_KEEP_SCREEN_ON is one bit among the window flags, so the test masks it out.
        assertNotEquals(0, flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // buildActivity without an intent gives the activity an intent with no data URI, so
        // nothing may be passed on.
        assertEquals(Collections.emptyList(), ShadowMainActivity.receivedUrls());
    }

    @Test
    public void launchUriReachesNativeSide()
    {
        Intent launch = new Intent(Intent.ACTION_VIEW, Uri.parse("ipview://camera/1"));
        // setup() runs create, start and resume, and the launch URI must arrive exactly once
        // across them.
        Robolectric.buildActivity(MainActivity.class, launch).setup();

        assertEquals(Arrays.asList("ipview://camera/1"), ShadowMainActivity.receivedUrls());
    }

    @Test
    public void newIntentUriReachesNativeSideAndBecomesTheIntent()
    {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Intent next = new Intent(Intent.ACTION_VIEW, Uri.parse("ipview://camera/2"));
        // newIntent() delivers onNewIntent. The test expects the URI to be forwarded and the new
        // intent to replace getIntent().
        controller.newIntent(next);

        assertEquals(Arrays.asList("ipview://camera/2"), ShadowMainActivity.receivedUrls());
        assertSame(next, controller.get().getIntent());
    }

    @Test
    public void scanMediaAsksTheScannerForThatPath()
    {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.scanMedia("/sdcard/DCIM/recording.h264");

        // Robolectric's media scanner shadow records every path passed to scanFile.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains("/sdcard/DCIM/recording.h264"));
    }

    @Test
    public void storagePermissionNotGrantedIsRequested()
    {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // A false result means the permission is not held and a request was made, for
        // WRITE_EXTERNAL_STORAGE alone.
        assertFalse(activity.askForExternalStoragePermissionsIfNeeded());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Arrays.asList(STORAGE), Arrays.asList(request.requestedPermissions));
    }

    @Test
    public void storagePermissionGrantedOrWithRationaleIsNotRequested()
    {
        MainActivity granted = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(granted.getApplication()).grantPermissions(STORAGE);
        // Once the permission is granted, the method returns true and makes no request.
        assertTrue(granted.askForExternalStoragePermissionsIfNeeded());
        assertNull(shadowOf(granted).getLastRequestedPermission());

        // The permission is revoked before a fresh activity is built. Because a rationale is due,
        // true is expected with no request, so true means "no request made" rather than "granted".
        shadowOf(granted.getApplication()).denyPermissions(STORAGE);
        MainActivity rationale = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(rationale.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        assertTrue(rationale.askForExternalStoragePermissionsIfNeeded());
        assertNull(shadowOf(rationale).getLastRequestedPermission());
    }
}
