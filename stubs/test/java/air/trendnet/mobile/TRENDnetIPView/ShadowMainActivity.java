/*
 * Replaces MainActivity.handleUrl under Robolectric; its list is static, so URIs accumulate across
 * tests until cleared.
 */
package air.trendnet.mobile.TRENDnetIPView;

import android.util.Log;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the app's native Qt side, which implements MainActivity.handleUrl. It logs each URI
 * and keeps those it received, in order, for its caller to read.
 */
@Implements(MainActivity.class)
public class ShadowMainActivity extends ShadowActivity
{
    static final String TAG = "NativeSide";

    private static final List<String> s_receivedUrls = new ArrayList<String>();

    @Implementation
    protected static void handleUrl(String _uri)
    {
        Log.i(TAG, "handleUrl: " + _uri);
        s_receivedUrls.add(_uri);
    }

    /** The URIs received so far; the caller may clear the list. */
    public static List<String> receivedUrls()
    {
        return s_receivedUrls;
    }
}
