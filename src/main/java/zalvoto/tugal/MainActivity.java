/*
 * Shows a single-column feed of posts fetched page by page from a web service, with a spinner that
 * picks the source the posts are filtered by. onCreate wires the views, requests page 1 and loads
 * the source list. getListaPosts starts a GetPosts task with the current page number and source.
 * GetPosts parses the JSON in the background and appends the posts on the UI thread. The scroll
 * listener, the spinner, the refresh button and the task share pagina, currentSource, loading and
 * currentTask: a scroll to the end raises pagina and clears loading until the task finishes, while
 * a refresh or a source change sets pagina to 1 so the list is emptied first.
 */
package zalvoto.tugal;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.gson.JsonArray;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    /**
     * Shared with the adapter as its backing list; it is cleared for page 1 and extended by each
     * finished GetPosts.
     */
    ArrayList<Post> listaPosts;

    //Minha Lista
    RecyclerView mRecyclerView;
    StaggeredGridLayoutManager mLayoutManager;
    ListaAdapter adapter;

    ProgressBar p; // loading
    ArrayAdapter<String> adp;   //lista opcoes
    //paginacao
    int pagina = 1;
    String currentSource = "[TODOS]";
    private int previousTotal = 0;
    private boolean loading = true; // true when the next page may be requested
    private int visibleThreshold = 0;
    int firstVisibleItem, visibleItemCount, totalItemCount;

    /**
     * Set by the first back press and cleared 2000 ms later, so only a second press within that
     * window leaves the activity.
     */
    boolean doubleBackToExitPressedOnce=false;

    ArrayList<String> listaOpcoes;

    GetPosts currentTask; // the latest page request


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Checks only that some active network exists, not that the service can be reached.
        if(!isNetworkConnected()) {
            Toast.makeText(this, "Sem internet nao há tugal para ninguém amigo.",Toast.LENGTH_LONG).show();
            finish();
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Going back to page 1 makes getListaPosts cancel the running task and empty the
                // list before reloading.
                pagina = 1;
                getListaPosts();
                Snackbar.make(view, "A atualizar lista.. por favor aguarde", Snackbar.LENGTH_SHORT)
                        .setAction("Action", null).show();
            }
        });

        p = (ProgressBar)findViewById(R.id.progressLista);
        listaPosts = new ArrayList<Post>();
        mRecyclerView = (RecyclerView) findViewById(R.id.my_recycler_view);
        // One span in vertical orientation, so the grid behaves as a single column.
        mLayoutManager = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL);

        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());

        // The adapter holds this same list instance, which GetPosts fills on the UI thread, so
        // notifyDataSetChanged is enough to show new posts.
        adapter = new ListaAdapter(this,listaPosts);
        mRecyclerView.setAdapter(adapter);

        // First load, using the default source.
        pagina = 1;
        getListaPosts();

        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            private int mLastFirstVisibleItem;

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                Log.i("Recycler", "onScrolled!");
                // Only downward scrolls can trigger paging; dy is the vertical scroll change.
                if(dy > 0) // check for scroll down
                {
                    visibleItemCount = mLayoutManager.getChildCount();
                    totalItemCount = mLayoutManager.getItemCount();

                    // With a single span the array has one entry, the adapter position of the last
                    // visible item.
                    int pastVisiblesItemsCat[] = mLayoutManager.findLastVisibleItemPositions(null);

                    if (loading) {
                        // E.g. 4 children on screen, the last visible item at position 16 and 20
                        // items in all gives 4 + 16 >= 20, so the next page is requested. loading
                        // then stays false until onPostExecute, so further scroll events do not
                        // ask for more pages in the meantime.
                        if ( (visibleItemCount + pastVisiblesItemsCat[0] >= totalItemCount)) {
                            Log.i("Recycler", "CAT1_Cheguei ao fim da lista. Vou buscar mais.");
                            pagina++;
                            getListaPosts();
                            loading = false;
                        }

                    }
                }
            }
        });

        Spinner spinner = (Spinner) findViewById(R.id.planets_spinner);

        ImageView spinnerChev = (ImageView)findViewById(R.id.spinnerChev);
        listaOpcoes = new ArrayList<String>();

        // The adapter holds listaOpcoes itself, so fillListaOpcoes only has to add to it and
        // notify.
        adp = new ArrayAdapter<String>(this, R.layout.spinner_item, listaOpcoes);
        adp.setDropDownViewResource(R.layout.spinner_drowdown_item);
        spinner.setAdapter(adp);
        spinner.setVisibility(View.VISIBLE);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String itemSelectedString = parent.getItemAtPosition(position).toString();
                Log.d("ITEM",itemSelectedString);
                // The item's text itself becomes the source parameter of the next request.
                currentSource = itemSelectedString;
                pagina = 1;
                getListaPosts();

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // open the spinner when the chevron is clicked
        spinnerChev.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Forwards the tap so the chevron opens the same dropdown as the spinner.
                spinner.performClick();
            }
        });


        // The source options load asynchronously; the spinner has no items until the callback adds
        // them.
        fillListaOpcoes();
    }


    public void fillListaOpcoes() {

        // On failure result is null and the options are left as they were.
        Ion.with(this)
                .load("http://api.example/hosted/tugalol/webservice.php?sources")
                .asJsonArray()
                .setCallback(new FutureCallback<JsonArray>() {
                    @Override
                    public void onCompleted(Exception e, JsonArray result) {
                        if (result != null) {
                            for(int i=0;i<result.size();i++){
                                // JSON nulls are skipped; every other element is taken in its
                                // string form.
                                if (!result.get(i).isJsonNull() && result.get(i) != null && result.get(i).getAsString() != null)
                                    listaOpcoes.add(result.get(i).getAsString());
                            }
                            adp.notifyDataSetChanged();
                        }
                    }
                });
    }

    /**
     * Page 1 empties the list first, and cancels the request before it, so a refresh or a source
     * change replaces the posts. Higher pages append to them.
     */
    public void getListaPosts() {
        p.setVisibility(View.VISIBLE);
        if(pagina==1){
            // cancel(false) does not interrupt the old download, but a cancelled AsyncTask gets
            // onCancelled instead of onPostExecute, so its posts never reach the list.
            if(currentTask!=null) currentTask.cancel(false);
            listaPosts.clear();
            adapter.notifyDataSetChanged();
        }
        // The task gets a single row of {page number as text, source}, which doInBackground reads
        // back as arg0[0].
        Log.i("getListaPosts", "PAGINA: "+pagina+" / SOURCE: "+currentSource);
        (currentTask = new GetPosts()).execute(new String[][]{{pagina+"",currentSource}});
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The settings item is consumed without doing anything; other items go to the superclass.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onBackPressed() {

        if (doubleBackToExitPressedOnce) {

            super.onBackPressed();
        } else {
            doubleBackToExitPressedOnce = true;
            Toast.makeText(this, "Please click BACK again to exit", Toast.LENGTH_SHORT).show();

            // The Handler is created on the main thread, so the reset runs there after 2 seconds.
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    doubleBackToExitPressedOnce = false;
                }
            }, 2000);
        }
    }

    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null result means no active network at all.
        return cm.getActiveNetworkInfo() != null;
    }

    /**
     * Takes one {page, source} row, reports no progress, and returns "done" on success or null on
     * any failure.
     */
    private class GetPosts extends AsyncTask <String[], Void, String> {

        ArrayList<Post> novos = new ArrayList<Post>(); // this page's posts, for onPostExecute

        public void GetPosts() { }


        protected String doInBackground(String[]... arg0) {

            String pagina_a_sacar = arg0[0][0];
            String source = arg0[0][1];
            Log.d("Pagina", pagina_a_sacar);
            URL url = null;
            try {
                // Only the source is encoded; the page is already a plain number string.
                url = new URL("http://api.example/hosted/tugalol/webservice.php?pagina=" + pagina_a_sacar+"&source="+ URLEncoder.encode(source));
            } catch (MalformedURLException e) {
                e.printStackTrace();
                return null;
            }
            URLConnection urlc = null;
            try {
                // Each step returns null on failure, and onPostExecute reports that as no results.
                urlc = url.openConnection();
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
            BufferedReader bfr = null;
            try {
                bfr = new BufferedReader(new InputStreamReader(urlc.getInputStream()));
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
            try {
                // Only the first line of the response is read, so the whole JSON array must arrive
                // on one line.
                JSONArray jsa = new JSONArray(bfr.readLine());
                for (int i = 0; i < jsa.length(); i++) {
                    JSONObject jo = (JSONObject) jsa.get(i);

                    Post f = new Post();
                    // id is required: if it is missing, getString throws, the loop stops and the
                    // posts parsed so far stay in novos. Every other field falls back to an empty
                    // string when absent.
                    f.setId(jo.getString("id"));
                    f.setFacebook_id(jo.has("facebook_id")?jo.getString("facebook_id"):"");
                    f.setObject_id(jo.has("object_id")?jo.getString("object_id"):"");
                    f.setType(jo.has("type")?jo.getString("type"):"");
                    f.setLink(jo.has("link")?jo.getString("link"):"");
                    f.setName(jo.has("name")?jo.getString("name"):"");
                    f.setMessage(jo.has("message")?jo.getString("message"):"");
                    f.setFull_picture(jo.has("full_picture")?jo.getString("full_picture"):"");
                    f.setImages(jo.has("images")?jo.getString("images"):"");
                    f.setDescription(jo.has("description")?jo.getString("description"):"");
                    f.setPage_facebook_id(jo.has("page_facebook_id")?jo.getString("page_facebook_id"):"");
                    f.setPage_facebook_name(jo.has("page_facebook_name")?jo.getString("page_facebook_name"):"");
                    f.setCreated_time(jo.has("created_time")?jo.getString("created_time"):"");
                    f.setCron_time(jo.has("cron_time")?jo.getString("cron_time"):"");
                    novos.add(f);
                    Log.d("Adicionei", jo.optString("link"));
                }

                return "done";
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            } finally {
                try {
                    // Runs on the success and the failure paths; bfr cannot be null here because
                    // every earlier failure has already returned.
                    bfr.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        protected void onPostExecute(String res) {
            // Null means any network or parse failure. Posts read before it are still added.
            if(res==null) {
                Snackbar.make(findViewById(R.id.root_view), "No results found", Snackbar.LENGTH_SHORT).show();
                // A scroll page that gave nothing is asked for again by the next scroll.
                if(pagina>1 && novos.isEmpty()) pagina--;
            }

            p.setVisibility(View.GONE);
            Log.d("Ja saquei!", "!");
            // This runs on the UI thread, so the shared list is changed only there and never from
            // doInBackground.
            listaPosts.addAll(novos);
            adapter.notifyDataSetChanged();


            // Re-arms the scroll listener so the next scroll to the end of the list can fetch
            // another page.
            loading = true;

            super.onPostExecute(res);
        }


        /**
         * Does nothing, so a cancelled task neither adds its posts nor hides the progress bar nor
         * resets loading; the task that replaced it does those when it finishes.
         */
        @Override
        protected void onCancelled() {
        }
    }


}
