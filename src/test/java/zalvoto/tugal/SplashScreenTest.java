/*
 * Robolectric tests of the splash screen with and without a network, run without WebServiceStub.
 * Online, the screen shows its searching status and later opens MainActivity on its own; offline,
 * it shows the retry button, which opens MainActivity only once a network is back. Each test then
 * pauses the splash as MainActivity covering it would, checking that it finishes or that its timer
 * opens nothing more.
 */
package zalvoto.tugal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {

    /**
     * The shadow of this manager sets which network the app sees as active.
     */
    private final ConnectivityManager cm = (ConnectivityManager)
            RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);

    @Test
    public void onlineOpensMainActivityAfterTheTimerAndClosesWhenCovered() throws Exception {
        ActivityController<SplashScreen> controller = Robolectric.buildActivity(SplashScreen.class).setup();
        SplashScreen splash = controller.get();
        assertEquals("À procura de internets..", ((TextView) splash.findViewById(R.id.status_splash)).getText().toString());
        assertEquals(View.GONE, splash.findViewById(R.id.retry_button).getVisibility());

        // The waits are real sleeps with no looper turns, and the launch must come after 5 s but
        // within 7 s.
        Thread.sleep(5000);
        assertNull(shadowOf(splash).getNextStartedActivity());
        Thread.sleep(2000);
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());

        controller.pause();
        assertTrue(splash.isFinishing());
    }

    @Test
    public void offlineShowsRetryWhichOpensMainActivityOnceOnline() throws Exception {
        // Kept so the test can put the same network back before the second retry.
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        ActivityController<SplashScreen> controller = Robolectric.buildActivity(SplashScreen.class).setup();
        SplashScreen splash = controller.get();
        TextView status = splash.findViewById(R.id.status_splash);
        View retry = splash.findViewById(R.id.retry_button);
        assertEquals("Sem internets não há tugal meu velho..", status.getText().toString());
        assertEquals(View.VISIBLE, retry.getVisibility());

        // Retry while still offline leaves the status as it was and starts nothing.
        retry.performClick();
        assertEquals("Sem internets não há tugal meu velho..", status.getText().toString());
        assertNull(shadowOf(splash).getNextStartedActivity());

        shadowOf(cm).setActiveNetworkInfo(network);
        retry.performClick();
        assertEquals("À procura de internets..", status.getText().toString());
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());

        // MainActivity covers the splash, which closes, so its timer opens no second one
        controller.pause();
        Thread.sleep(6500);
        assertNull(shadowOf(splash).getNextStartedActivity());
    }
}
