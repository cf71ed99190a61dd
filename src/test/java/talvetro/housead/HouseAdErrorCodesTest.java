/*
 * Feeds InterstitialHouseAdSDK one faulty setup after another through the same listener and checks
 * the codes collected from onAdFailed. Argument and permission failures must be reported before
 * init returns, so they are compared at once; the unknown and image-less app keys are answered
 * through the host's server and are therefore awaited. The last check takes the network away in
 * Robolectric and expects show to fail before it returns.
 */
package talvetro.housead;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;

import com.example.hostgame.GameActivity;
import com.example.hostgame.Host;
import com.example.hostgame.HouseAdJob;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import talvetro.housead.listener.InterstitialHouseAdListener;

/** The codes onAdFailed reports: bad arguments, no storage permission, no configuration, no image, no network. */
@RunWith(RobolectricTestRunner.class)
public class HouseAdErrorCodesTest {

    @Rule
    public final Host host = new Host();

    @Test
    public void failuresReportTheirCodes() {
        Activity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        // onAdLoaded adds 0, so an unexpected load shows up in the compared lists.
        List<Integer> codes = new ArrayList<>();
        InterstitialHouseAdListener listener = new InterstitialHouseAdListener() {
            public void onAdLoaded(Activity a, String b) { codes.add(0); }
            public void onAdFailed(Activity a, String b, int code) { codes.add(code); }
            public void onAdShow(Activity a, String b) { }
            public void onAdClick(Activity a, String b) { }
            public void onAdClose(Activity a, String b) { }
        };
        InterstitialHouseAdSDK sdk = InterstitialHouseAdSDK.getInstance();
        // Three calls with a null activity, an empty block id and an empty app key.
        sdk.init(null, "sample-housead", "HB1", listener);
        sdk.init(activity, "sample-housead", "", listener);
        sdk.init(activity, "", "HB1", listener);
        // Denying WRITE_EXTERNAL_STORAGE through Robolectric's shadow makes the fourth init fail
        // on permission.
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        sdk.init(activity, "sample-housead", "HB1", listener);
        // The four calls must leave exactly these four codes, in call order, with no wait in
        // between.
        assertEquals(Arrays.asList(103, 108, 109, 111), codes);

        // Granted again so the following inits get past the permission check.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        codes.clear();
        sdk.init(activity, "unknown-appkey", "HB1", listener);
        assertTrue(Host.waitFor(() -> codes.contains(101), 10000));
        codes.clear();
        // The image-less key must give 104 and nothing else, neither a load nor another code.
        sdk.init(activity, HouseAdJob.NO_IMAGE_APPKEY, "HB1", listener);
        assertTrue(Host.waitFor(() -> codes.contains(104), 10000));
        assertEquals(Arrays.asList(104), codes);

        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline to code that asks
        // ConnectivityManager.
        shadowOf(cm).setActiveNetworkInfo(null);
        codes.clear();
        // No wait precedes the check, so show must report 105 before it returns.
        sdk.show(activity);
        assertEquals(Arrays.asList(105), codes);
    }
}
