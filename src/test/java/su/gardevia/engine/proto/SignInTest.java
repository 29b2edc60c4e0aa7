package su.gardevia.engine.proto;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    private static Intent view(String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    }

    @Test public void authLinkIsHandedOutOnce() {
        ActivityController<EngineActivity> controller = Robolectric.buildActivity(
                EngineActivity.class, view("cccpmobile://auth?code=1")).setup();
        // The returned string has no ?code=1 query, though the launch link carried one.
        assertEquals("cccpmobile://auth", EngineActivity.authCallback(""));
        assertEquals("", EngineActivity.authCallback(""));
        // newIntent delivers a second link to the running activity, and it is stored again after
        // the first was taken.
        controller.newIntent(view("cccpmobile://auth"));
        assertEquals("cccpmobile://auth", EngineActivity.authCallback(""));
        assertEquals("", EngineActivity.authCallback(""));
    }

    @Test public void otherSchemeOrHostIsIgnored() {
        ActivityController<EngineActivity> controller = Robolectric.buildActivity(
                EngineActivity.class, view("https://auth")).setup();
        // The host differs here ("profile" instead of "auth"), while the launch intent differed in
        // scheme.
        controller.newIntent(view("cccpmobile://profile"));
        assertEquals("", EngineActivity.authCallback(""));
    }
}
