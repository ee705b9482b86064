package air.trendnet.mobile.TRENDnetIPView;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The start: does Android's part in launching the app, under Robolectric, with the native side's
 * stand-in (ShadowMainActivity). The first URI of -Durls=a,b,... launches MainActivity (none: a
 * plain launch); each further one arrives as a new intent. Prints what reached handleUrl.
 * Run: mvn -q test -Dtest=AppStart -Durls=...
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart
{
    @Test
    public void start()
    {
        String urls = System.getProperty("urls", "").trim();
        String[] uris = urls.isEmpty() ? new String[0] : urls.split(",");

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        if (uris.length > 0)
            launch = new Intent(Intent.ACTION_VIEW, Uri.parse(uris[0]));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        System.out.println("MainActivity launched: " + launch);

        for (int ii = 1; ii < uris.length; ++ii)
            controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(uris[ii])));

        for (String received : ShadowMainActivity.receivedUrls())
            System.out.println("native side handleUrl received: " + received);
        if (ShadowMainActivity.receivedUrls().isEmpty())
            System.out.println("native side handleUrl received nothing");
    }
}
