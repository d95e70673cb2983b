/*
 * Robolectric tests of the full-image screen, each run with the WebServiceStub that
 * ServiceTestBase starts. Most tests reach the screen the way a user does: open() starts the main
 * list, taps a row's picture, builds ImageActivity from the intent that tap started and waits for
 * its image to load. The tests then drive its buttons and the TouchImageView, reading back texts,
 * started intents, saved files and the image matrix. touch() builds multi-finger events, and the
 * time field keeps their timestamps rising within one test.
 */
package zalvoto.tugal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.nio.file.Files;

public class ImageActivityTest extends ServiceTestBase {

    /**
     * Event time of the last synthetic touch, in ms; each touch() adds 20 so events arrive in
     * order.
     */
    private long time;

    /** ImageActivity as a tap on the row at position opens it, once its image has loaded. */
    private static ImageActivity open(int position) throws Exception {
        // Under Robolectric a started activity is only recorded, so the recorded intent is built
        // into the activity here by hand.
        Intent intent = tapPicture(startMain(), position);
        ImageActivity image = Robolectric.buildActivity(ImageActivity.class, intent).setup().get();
        // the screen's first frame, which the device draws and Ion waits for to size its load
        View screen = image.getWindow().getDecorView();
        screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
        // The downloading view hides once the load ends; waitUntil runs the main looper until then
        // or fails after 10 s.
        waitUntil(() -> image.downloading.getVisibility() == View.GONE);
        return image;
    }

    private static String text(ImageActivity image, int id) {
        return ((TextView) image.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheImageAndItsPostAndBackCloses() throws Exception {
        ImageActivity image = open(0);
        assertNotNull(((TouchImageView) image.findViewById(R.id.image_full_cont)).getDrawable());
        assertEquals("Bom dia Portugal!", text(image, R.id.imagemDescr));
        assertEquals("Humor Tuga", text(image, R.id.imagemPaginaFB));
        assertEquals("17-12-2026", text(image, R.id.imageDataPost));

        image.findViewById(R.id.backButtonImage).performClick();
        assertTrue(image.isFinishing());
    }

    @Test
    public void pinchZoomsAndOneFingerMovesTheZoomedImage() throws Exception {
        TouchImageView view = open(0).findViewById(R.id.image_full_cont);
        // Before any touch the matrix is the one layout fitted, the same value TouchImageView
        // takes as fitScale on the first event.
        float fitted = values(view)[Matrix.MSCALE_X];

        view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 60, 200));
        // Pointer index 1 goes in the action's index bits, so this is the second finger landing at
        // x 260.
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 60, 200, 260, 200));
        // The fingers spread from 200 px apart to 300 px apart at step 5, a span ratio of 1.5, and
        // the check only asks for more than 1.2.
        for (int step = 1; step <= 5; step++) {
            view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 60 - 10 * step, 200, 260 + 10 * step, 200));
        }
        // The second finger lifts; its action index is 1, so TouchImageView keeps the last point
        // from pointer 0, which is (10, 200).
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 10, 200, 310, 200));
        float[] zoomed = values(view);
        assertTrue(zoomed[Matrix.MSCALE_X] > fitted * 1.2f);

        // One finger now at (40, 230): the delta from (10, 200) is (30, 30), and since the scale
        // is above fitted and no scale is in progress, the matrix moves by exactly that.
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 40, 230));
        float[] moved = values(view);
        assertEquals(zoomed[Matrix.MTRANS_X] + 30, moved[Matrix.MTRANS_X], 0.01f);
        assertEquals(zoomed[Matrix.MTRANS_Y] + 30, moved[Matrix.MTRANS_Y], 0.01f);
        assertEquals(zoomed[Matrix.MSCALE_X], moved[Matrix.MSCALE_X], 0.0001f);
    }

    private static float[] values(TouchImageView view) {
        float[] values = new float[9];
        view.getImageMatrix().getValues(values);
        return values;
    }

    /**
     * Coordinates come as x, y pairs, one pair per pointer, with ids from 0 up; an odd last value
     * is dropped by the halving.
     */
    private MotionEvent touch(int action, float... xy) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xy.length / 2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xy.length / 2];
        for (int i = 0; i < properties.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        time += 20;
        return MotionEvent.obtain(0, time, action, properties.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void linkButtonOpensWebWithThePostLink() throws Exception {
        ImageActivity image = open(0);
        image.findViewById(R.id.linkButtonFab).performClick();
        Intent intent = shadowOf(image).getNextStartedActivity();
        assertEquals("http://api.example/fotos/praia", intent.getStringExtra("url"));

        // Web is built from the recorded intent, and the WebView shadow reports the address it was
        // last asked to load.
        Web web = Robolectric.buildActivity(Web.class, intent).setup().get();
        assertEquals("http://api.example/fotos/praia", shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    @Test
    public void downloadSavesTheServedGifOnlyWithThePermission() throws Exception {
        // Row 2 is the GIF post.
        ImageActivity image = open(2);
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

        image.findViewById(R.id.downloadButtonFab).performClick();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(image).getLastRequestedPermission().requestedPermissions[0]);
        // Waits half a second so that a save, had the click begun one without the permission,
        // would have reached the folder.
        Thread.sleep(500);
        assertEquals(0, downloads.list().length);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        image.findViewById(R.id.downloadButtonFab).performClick();
        waitUntil(() -> downloads.list().length == 1);
        File saved = downloads.listFiles()[0];
        assertTrue(saved.getName().matches("tugal_\\d+\\.gif"));
        waitUntil(() -> shows(image.getWindow().getDecorView(), "Ficheiro guardado em " + Uri.fromFile(saved)));
        // The saved bytes equal the stub's file, so the GIF is stored as served rather than
        // re-encoded.
        assertArrayEquals(Files.readAllBytes(new File(WebServiceStub.DATA, "danca.gif").toPath()), Files.readAllBytes(saved.toPath()));
    }

    @Test
    public void shareOpensAChooserWithTheDownloadedImage() throws Exception {
        ImageActivity image = open(0);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        image.findViewById(R.id.shareButtonFab).performClick();
        waitUntil(() -> image.downloading.getVisibility() == View.GONE);

        Intent chooser = shadowOf(image).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Partilha!", chooser.getStringExtra(Intent.EXTRA_TITLE));
        // The shared image is read, as a file path, from the stream extra of the intent wrapped
        // inside the chooser.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        File shared = new File(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertTrue(shared.getName().matches("tugal_\\d+\\.png"));
        assertTrue(shared.length() > 0);
    }

    @Test
    public void shareVideoHandsTheFileToTheMediaScanner() {
        ImageActivity image = Robolectric.buildActivity(ImageActivity.class).setup().get();
        image.shareVideo("Sardinhas", "/sdcard/video.mp4");
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains("/sdcard/video.mp4"));
        assertNull(shadowOf(image).getNextStartedActivity());
    }
}
