package zalvoto.tugal;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Runs each test with the web service stand-in of stubs/ up. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServiceTestBase {

    WebServiceStub stub;

    @Before
    public void startService() throws Exception {
        stub = WebServiceStub.start();
    }

    @After
    public void stopService() {
        stub.stop();
    }

    /** Runs the main looper, moving the clock, until done holds; fails after 10 s. */
    static void waitUntil(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** Lets every page load started so far finish and show: they run one after another. */
    static void settle() throws InterruptedException {
        drain();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets every page load started so far run its background part, and shows nothing yet. */
    static void drain() throws InterruptedException {
        CountDownLatch queued = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(queued::countDown);
        assertTrue(queued.await(10, TimeUnit.SECONDS));
    }

    /** MainActivity as the splash opens it, once its sources and first page have loaded. */
    static MainActivity startMain() throws InterruptedException {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntil(() -> main.adp.getCount() > 0);
        // the spinner reports its first selection, which loads page 1 of "[TODOS]" again
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        settle();
        return main;
    }

    /** Binds the row at position as the list does, taps its picture and returns what it started. */
    static Intent tapPicture(MainActivity main, int position) {
        ListaAdapter.ListaViewHolder row = bind(main, position);
        row.fullPictureView.performClick();
        return shadowOf(main).getNextStartedActivity();
    }

    static ListaAdapter.ListaViewHolder bind(MainActivity main, int position) {
        ListaAdapter.ListaViewHolder row = main.adapter.onCreateViewHolder(main.mRecyclerView, 0);
        main.adapter.onBindViewHolder(row, position);
        return row;
    }

    /** True when a shown TextView under view holds text, as a snackbar's does. */
    static boolean shows(View view, String text) {
        if (view instanceof TextView) {
            return view.isShown() && text.contentEquals(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
