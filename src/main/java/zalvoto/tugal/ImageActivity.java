/*
 * Shows one post's image full screen with its description, page name and date, all read from the
 * launching intent's extras, and offers buttons to go back, open the post's link in Web, save the
 * image or share it. The image loads through Ion into the zoomable view while the progress bar is
 * visible. Saving and sharing both first pass verificarPermissoes, then run DownloadFilesTask,
 * which copies the image URL's bytes into a new file in the public Downloads folder off the main
 * thread. Back on the main thread it either opens a share chooser for that file or reports the
 * saved path in a Snackbar.
 */
package zalvoto.tugal;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.clans.fab.FloatingActionButton;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ImageActivity extends AppCompatActivity {

    RelativeLayout megaContainerImageAct;
    ProgressBar downloading;
    /**
     * Request code sent with the storage permission request in verificarPermissoes.
     */
    int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 1;
    final String TAG = "ImageActivity";
    private TouchImageView imageView;
    private TextView imagemDescr;
    private TextView imagemPaginaFB;
    private TextView imageDataPost;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image);


        imageView = (TouchImageView) findViewById(R.id.image_full_cont);
        imagemDescr = (TextView) findViewById(R.id.imagemDescr);
        imagemPaginaFB = (TextView) findViewById(R.id.imagemPaginaFB);
        imageDataPost = (TextView) findViewById(R.id.imageDataPost);
        megaContainerImageAct = (RelativeLayout) findViewById(R.id.megaContainerImageAct);
        downloading = (ProgressBar) findViewById(R.id.downloading);

        // Hidden until work starts: the image load at 73 and the share button show it again, and
        // the Ion callback or onPostExecute hide it.
        downloading.setVisibility(View.GONE);

        // Extras may be missing; then every text view keeps its layout text and url and link stay
        // null, so the download, share and link buttons start nothing.
        Bundle b = getIntent().getExtras();

        String url = null;
        String link = null;
        if (b != null) {


            url = b.getString("img");

            if (url != null) {
                Log.d(TAG, "Imagem a apresentar no ION:" + url);
                downloading.setVisibility(View.VISIBLE);

                // carregar imagem:
                Ion.with(imageView).load(url).setCallback(new FutureCallback<ImageView>() {
                    @Override
                    public void onCompleted(Exception e, ImageView result) {
                        // quando acabar de carregar, qualquer que seja o resultado, esconder a progress bar
                        downloading.setVisibility(View.GONE);
                    }
                });

            }

            String descr = b.getString("descr");
            if (descr != null) {
                imagemDescr.setText(descr);
            }

            // Kept for the link button; null when the extra is absent, which makes that button
            // only show its Snackbar.
            link = b.getString("link");

            String paginaFBid = b.getString("paginaFBid");
            String paginaFBname = b.getString("paginaFBname");
            if (paginaFBname != null) {
                imagemPaginaFB.setText(paginaFBname);
            }

            //dataPost
            String dataPost = b.getString("dataPost");
            if (dataPost != null) {
                try {
                    // created_time comes as "yyyy-MM-dd HH:mm:ss", as ListaAdapter reads it; if parsing
                    // throws, the catch below shows the text unchanged.
                    Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(dataPost);

                    // Drops the time and reorders the parsed value as day-month-year for display.
                    SimpleDateFormat dt1 = new SimpleDateFormat("dd-MM-yyyy");
                    dataPost = dt1.format(date); // Convert to String first
                    imageDataPost.setText(dataPost);
                } catch (Exception e) {
                    // manter rawdate
                    imageDataPost.setText(dataPost);

                }


            }


        }


        FloatingActionButton shareFab = (FloatingActionButton) findViewById(R.id.shareButtonFab);
        FloatingActionButton downloadFab = (FloatingActionButton) findViewById(R.id.downloadButtonFab);
        FloatingActionButton linkFab = (FloatingActionButton) findViewById(R.id.linkButtonFab);
        // The listeners are anonymous classes and need final values, while url and link are
        // reassigned inside the extras block, so final copies are taken here.
        final String finalUrl = url;
        ImageView backButtonImage = (ImageView) findViewById(R.id.backButtonImage);
        backButtonImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        final String finalLink = link;
        linkFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Shown on every tap, whether or not a link exists to open.
                Snackbar.make(view, "Link copiado para o clipboard", Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
                if (finalLink != null) {
                    Intent intent = new Intent(getApplicationContext(), Web.class);
                    Bundle b = new Bundle();
                    b.putString("url", finalLink);
                    intent.putExtras(b);
                    startActivity(intent);
                }
            }
        });

        downloadFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The permission check comes before any work; when it returns false nothing more
                // happens on this tap.
                if (verificarPermissoes()) {
                    Snackbar.make(view, "A fazer download da imagem.. por favor aguarde", Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();

                    if (finalUrl != null) {
                        // The inner two-element array carries the URL and the mode; doInBackground
                        // reads them as url[0][0] and url[0][1].
                        new DownloadFilesTask().execute(new String[][]{{finalUrl, "DOWNLOAD"}});

                    }
                }


            }
        });
        shareFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (verificarPermissoes()) {

                    Snackbar.make(view, "A fazer download da imagem para partilhar.. por favor aguarde", Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                    // Only sharing shows the progress bar; onPostExecute hides it in both modes.
                    downloading.setVisibility(View.VISIBLE);
                    imageView.getDrawable();


                    if (finalUrl != null) {
                        new DownloadFilesTask().execute(new String[][]{{finalUrl, "SHARE"}});

                    }
                }

            }
        });

    }

    /**
     * Asks for the write permission when missing, then checks again. The request is answered
     * asynchronously, so on a first prompt the second check still sees it missing and the method
     * returns false; the user has to tap again once it has been granted.
     */
    public boolean verificarPermissoes() {
        boolean permissoes_ok = true;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            permissoes_ok = false;
        }

        return permissoes_ok;
    }

    public void shareVideo(final String title, String path) {
        MediaScannerConnection.scanFile(this.getApplication(),
                new String[]{path}, null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    public void onScanCompleted(String path, Uri uri) {
                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("video/*");
                        shareIntent.putExtra(Intent.EXTRA_SUBJECT, title);
                        shareIntent.putExtra(Intent.EXTRA_TITLE, title);
                        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                        shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                        ImageActivity.this.startActivity(Intent.createChooser(shareIntent, "Share video"));

                    }
                });
    }

    /**
     * Each execute gets a fresh instance; the fields carry the mode and the file from
     * doInBackground over to onPostExecute.
     */
    private class DownloadFilesTask extends AsyncTask<String[], Void, Uri> {
        String urlToDownload = null;
        String mode = null;
        File f = null;
        protected Uri doInBackground(String[]... url) {



            Log.d(TAG,"Comecei o Download");
            // aqui estamos a supor que o url está na posição 0 do array:
            urlToDownload = url[0][0];
            mode = url[0][1];
            try {
                URL urlx = new URL(urlToDownload);

                URLConnection connection = urlx.openConnection();
                InputStream in = connection.getInputStream();
                int len;
                // The name holds the current time in milliseconds. The extension follows the URL
                // text, not the content: any URL containing ".gif", even before a query string,
                // gets .gif and every other URL gets .png.
                String finalFilename = "tugal_"+System.currentTimeMillis()+".png";
                if (urlToDownload.contains(".gif")){
                    finalFilename = "tugal_"+System.currentTimeMillis()+".gif";
                }
                // The file goes straight into the shared public Downloads directory, so it stays
                // there after the share finishes.
                f = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), finalFilename);
                FileOutputStream fos = new FileOutputStream(f);
                // Copies in 512-byte chunks until read returns -1 at the end of the stream,
                // writing only the len bytes each read filled.
                byte[] buf = new byte[512];
                while ((len = in.read(buf)) != -1) {
                    fos.write(buf, 0, len);
                }
                in.close();
                fos.flush();
                fos.close();

                return Uri.fromFile(f);

            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        // This is called when doInBackground() is finished
        protected void onPostExecute(Uri result) {
            Log.d(TAG, " Download acabou");
            // Hidden first, so the bar goes away whether the download worked or not.
            downloading.setVisibility(View.GONE);
            if (result != null){

                if (mode =="SHARE"){
                    Intent shareIntent = new Intent();
                    shareIntent.setAction(Intent.ACTION_SEND);
                    shareIntent.putExtra(Intent.EXTRA_STREAM, result);
                    shareIntent.setType("image/*");
                    startActivity(Intent.createChooser(shareIntent, "Partilha!"));
                }else{
                    Snackbar.make(megaContainerImageAct, "Ficheiro guardado em "+result.toString(), Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                }
            }else{
                Log.d(TAG,"Resultado vazio");
            }
        }
    }


}
