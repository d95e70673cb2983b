/*
 * Robolectric tests of the main list screen against WebServiceStub, whose pages hold five posts
 * each. Each test starts the screen through ServiceTestBase, binds rows directly with the adapter,
 * and steps the page loads by hand: drain lets the queued background loads run, an idle main
 * looper then delivers them, and settle does both. The tests cover row contents, paging by
 * scrolling, refresh, the source spinner, a failed page, starting offline, the double back press
 * and what tapping a picture opens.
 */
package zalvoto.tugal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;

public class MainActivityTest extends ServiceTestBase {

    @Test
    public void rowsShowThePostsOfPageOne() throws Exception {
        MainActivity main = startMain();
        assertEquals("Bom dia Portugal!", main.listaPosts.get(0).getMessage());

        // bind makes and binds a fresh holder, so the row is read without the list laying it out.
        ListaAdapter.ListaViewHolder photo = bind(main, 0);
        assertEquals("Humor Tuga", photo.sourceView.getText().toString());
        assertEquals("21:05 / 17-12", photo.dateView.getText().toString());
        assertEquals("Bom dia Portugal!", photo.nomePostView.getText().toString());
        assertEquals(View.VISIBLE, photo.fullPictureView.getVisibility());
        // Photo rows show no type icon; video and GIF rows show one, told apart by the drawable's
        // resource.
        assertEquals(View.GONE, photo.typeIconView.getVisibility());

        ListaAdapter.ListaViewHolder video = bind(main, 1);
        assertEquals(View.VISIBLE, video.typeIconView.getVisibility());
        assertEquals(R.drawable.ic_play_circle_outline_white_36dp, shadowOf(video.typeIconView.getDrawable()).getCreatedFromResId());
        ListaAdapter.ListaViewHolder gif = bind(main, 2);
        assertEquals(R.drawable.ic_gif_white_36dp, shadowOf(gif.typeIconView.getDrawable()).getCreatedFromResId());

        // no picture: hidden, and the post name is the text
        ListaAdapter.ListaViewHolder link = bind(main, 3);
        assertEquals(View.GONE, link.fullPictureView.getVisibility());
        assertEquals("Castelos de Portugal", link.nomePostView.getText().toString());

        String text = bind(main, 4).nomePostView.getText().toString();
        // A long message is cut: the shown text is 142 characters and ends in two dots.
        assertEquals(142, text.length());
        assertTrue(text.startsWith("O castelo de Guimarães") && text.endsWith(".."));
    }

    @Test
    public void scrollingToTheEndAppendsTheNextPageAndRefreshReloadsPageOne() throws Exception {
        MainActivity main = startMain();
        int before = main.listaPosts.size();
        // A scroll far past the end reaches the last row, which starts the load of page 2.
        main.mRecyclerView.scrollBy(0, 100000);
        // the page is fetched off the UI thread, and joins the list only on it
        drain();
        assertEquals(before, main.listaPosts.size());
        // Only this turn of the main looper puts the fetched page into the list.
        shadowOf(Looper.getMainLooper()).idle();
        // the first post of page 2 has no link, and the rest of the page still comes
        assertEquals(before + 2, main.listaPosts.size());
        assertEquals("http://api.example/fotos/praia2", main.listaPosts.get(before + 1).getLink());
        assertEquals(2, main.pagina);

        // a second refresh while the first still waits to run replaces it
        CountDownLatch hold = new CountDownLatch(1);
        // This task holds the serial executor, so the refresh loads queued behind it can't start
        // until the latch opens.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                hold.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        main.findViewById(R.id.fab).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The snackbar shows at the first click even though its load is still held.
        assertTrue(shows(main.findViewById(R.id.root_view), "A atualizar lista.. por favor aguarde"));
        main.findViewById(R.id.fab).performClick();
        hold.countDown();
        settle();
        // After the release one page of five posts remains and pagina is back to 1.
        assertEquals(5, main.listaPosts.size());
        assertEquals(1, main.pagina);
    }

    @Test
    public void choosingASourceShowsOnlyItsPosts() throws Exception {
        MainActivity main = startMain();
        Spinner spinner = main.findViewById(R.id.planets_spinner);
        assertEquals(4, spinner.getCount());
        assertEquals("[TODOS]", spinner.getItemAtPosition(0));
        assertEquals("Portugal Bonito", spinner.getItemAtPosition(3));
        main.findViewById(R.id.spinnerChev).performClick();
        assertTrue(ShadowListPopupWindow.getLatestListPopupWindow().isShowing());

        spinner.setSelection(3);
        // The selection is reported through the looper, so the test waits for currentSource before
        // letting the load run.
        waitUntil(() -> "Portugal Bonito".equals(main.currentSource));
        settle();
        assertEquals(2, main.listaPosts.size());
        for (Post post : main.listaPosts) {
            assertEquals("Portugal Bonito", post.getPage_facebook_name());
        }
    }

    @Test
    public void aFailedPageShowsNoResultsAndTheNextScrollAsksForItAgain() throws Exception {
        MainActivity main = startMain();
        int before = main.listaPosts.size();
        stub.stop();
        main.mRecyclerView.scrollBy(0, 100000);
        waitUntil(() -> shows(main.findViewById(R.id.root_view), "No results found"));
        assertEquals(View.GONE, main.p.getVisibility());

        // A fresh stub listens on a new port, and start() points the proxy properties at it again.
        stub = WebServiceStub.start();
        main.mRecyclerView.scrollBy(0, -100000);
        // Scrolling up and back to the end asks for the failed page again, and it arrives as page
        // 2 with its two posts.
        main.mRecyclerView.scrollBy(0, 100000);
        settle();
        assertEquals(before + 2, main.listaPosts.size());
        assertEquals(2, main.pagina);
    }

    @Test
    public void offlineStartToastsAndCloses() {
        shadowOf((android.net.ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Sem internet nao há tugal para ninguém amigo.", ShadowToast.getTextOfLatestToast());
        assertTrue(main.isFinishing());
    }

    @Test
    public void doubleBackWithinTwoSecondsLeaves() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.onBackPressed();
        assertEquals("Please click BACK again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        // Moving the looper clock past two seconds ends the first press's window, so the next
        // press only toasts again, and the third, right after it, finishes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2001));
        main.onBackPressed();
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void tappingAPictureOpensImageActivityOrWebForVideos() throws Exception {
        MainActivity main = startMain();
        Intent gif = tapPicture(main, 2);
        assertEquals(ImageActivity.class.getName(), gif.getComponent().getClassName());
        assertEquals("http://api.example/imagens/danca.gif", gif.getStringExtra("img"));
        assertEquals("A dança do costume", gif.getStringExtra("descr"));
        assertEquals("http://api.example/imagens/danca.gif", gif.getStringExtra("link"));
        assertEquals("101", gif.getStringExtra("paginaFBid"));
        assertEquals("Humor Tuga", gif.getStringExtra("paginaFBname"));
        assertEquals("2026-12-16 09:00:00", gif.getStringExtra("dataPost"));
        assertEquals("http://api.example/imagens/praia.png", tapPicture(main, 0).getStringExtra("img"));

        // A video row opens Web instead, with the address in the url extra.
        Intent video = tapPicture(main, 1);
        assertEquals(Web.class.getName(), video.getComponent().getClassName());
        assertEquals("http://api.example/sardinhas/videos/42", video.getStringExtra("url"));
    }
}
