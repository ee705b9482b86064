/*
 * Qt host activity that keeps the screen on and hands any URI it was opened or re-opened with to
 * native code through handleUrl. It also offers media-scan and storage-permission helpers.
 */
package air.trendnet.mobile.TRENDnetIPView;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.WindowManager;

import org.qtproject.qt5.android.bindings.QtActivity;

public class MainActivity extends QtActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        handleIntentUrl();
    }

    @Override
    public void onNewIntent(Intent _intent)
    {
        super.onNewIntent(_intent);
        // setIntent makes getIntent() return the new intent, so handleIntentUrl() sees its URI and
        // not the launch one.
        setIntent(_intent);
        handleIntentUrl();
    }

    /**
     * Implemented in native code; it receives the intent's data URI as a string.
     */
    public static native void handleUrl(String _uri);

    protected void handleIntentUrl()
    {
        Intent intent = getIntent();
        if (intent != null)
        {
            Uri uri = intent.getData();
            if (uri != null)
                handleUrl(uri.toString());
        }
    }

    public void scanMedia(String fileName)
    {
        // Asks the media scanner to index the file; no completion callback is given.
        MediaScannerConnection.scanFile(getApplicationContext(), new String[]{fileName}, null, null);
    }

    /**
     * Requests write permission only when it is missing and no rationale is due. Returns false
     * only when a request was started, and true when the permission is held, when a rationale is
     * due or when an exception occurs. The user's answer comes later, not through this result.
     */
    public boolean askForExternalStoragePermissionsIfNeeded() {
        boolean grantedStorageStatus = true;
        boolean askForStoragePermission = false;

        try {
            if ( ((ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                  && !(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))) ) {
                askForStoragePermission = true;
            }

            if (askForStoragePermission == true) {
                String[] permissions = new String[1];

                permissions[0] = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                ActivityCompat.requestPermissions(this, permissions, 0);
            }

            grantedStorageStatus = !askForStoragePermission;
        }
        catch(Exception e) {
            ;
        }

        return grantedStorageStatus;
    }
}
