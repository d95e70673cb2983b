/*
 * Feeds a list of Post objects into RecyclerView rows that show the page name, a reformatted date,
 * an optional picture with a video or GIF badge, and up to 140 characters of text. Tapping the
 * picture opens Web with the link for links containing "/videos/", and ImageActivity with the
 * post's fields as extras for everything else. Rows are recycled, so every bind resets each view's
 * visibility before deciding whether to show it.
 */
package zalvoto.tugal;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class ListaAdapter extends RecyclerView.Adapter<ListaAdapter.ListaViewHolder> {
    private ArrayList<Post> listaPosts;
    private Context mContext;
    Button btnBack;
    WebView webview;
    /**
     * Keeps the list it is given instead of a copy; item count and binding always read that list.
     */
    public ListaAdapter(Context context, ArrayList<Post> listaPosts) {
        this.listaPosts = listaPosts;
        this.mContext = context;
    }

    @Override
    public ListaAdapter.ListaViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.linha, null);

        ListaViewHolder viewHolder = new ListaViewHolder(view);

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ListaViewHolder customViewHolder, int i) {
        // Every getter used below is called with isEmpty or contains, so Post must return non-null
        // strings.
        Post post = listaPosts.get(i);
        Log.d("adapter:::", post.getName());

        // defaults:
        customViewHolder.nomePostView.setText("");

        //Setting text view source
        customViewHolder.sourceView.setText(Html.fromHtml(post.getPage_facebook_name()));

        // The date is parsed as "yyyy-MM-dd HH:mm:ss" and shown as "HH:mm / dd-MM", dropping the
        // year and seconds; when parsing fails the raw created_time is shown instead.
        String date_s = post.getCreated_time();
        String final_date = post.getCreated_time();
        try {
            SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date date = dt.parse(date_s);
            SimpleDateFormat dt1 = new SimpleDateFormat("HH:mm / dd-MM");
            final_date = dt1.format(date); // Convert to String first
        } catch (Exception e) {
            Log.i("error", "data em formato errado " + e.toString());
        }
        //Setting text view date
        customViewHolder.dateView.setText(Html.fromHtml(final_date));

        // Hidden by default because a reused holder would otherwise keep showing the previous
        // post's picture.
        customViewHolder.fullPictureView.setVisibility(View.GONE); // default = invisivel


        if (!post.getFull_picture().isEmpty()) {
            Picasso.with(this.mContext)
                    .load(post.getFull_picture())
                    .placeholder(R.drawable.noimage)
                    .error(R.drawable.noimage)
                    .into(customViewHolder.fullPictureView);
            // mostrar a imagem se existir o link
            customViewHolder.fullPictureView.setVisibility(View.VISIBLE);
        }

        // Both tests below run; a link that matches both ends with the GIF icon because that one
        // is set last.
        customViewHolder.typeIconView.setVisibility(View.GONE);
        if (!post.getLink().isEmpty()) {


            if (post.getLink().contains("/videos/")) {
                customViewHolder.typeIconView.setImageResource(R.drawable.ic_play_circle_outline_white_36dp);
                customViewHolder.typeIconView.setVisibility(View.VISIBLE);
            }
            if ((post.getLink().contains(".gif")) || (post.getLink().contains("giphy.com"))) {
                customViewHolder.typeIconView.setImageResource(R.drawable.ic_gif_white_36dp);
                customViewHolder.typeIconView.setVisibility(View.VISIBLE);
            }

        }

        // The name is used only when there is no picture; otherwise the message is used, so a post
        // with a picture and an empty message shows no text.
        String texto_post = "";
        if (!(post.getName().isEmpty()) && (post.getFull_picture().isEmpty())) {

            texto_post = post.getName();
        } else {
            if (!post.getMessage().isEmpty()) {
                texto_post = post.getMessage();
            }
        }
        if (post.getLink().contains("https://external.xx.fbcdn.net/safe_image.php")) {
            Log.d("dd", "devia tratar este link..");
        }
        // Captured before the cut at 445, so ImageActivity gets the full text, not the
        // 140-character version.
        final String finalTexto_post = texto_post;
        customViewHolder.fullPictureView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("LINK", post.getLink());


                // An empty link or any link without "/videos/" opens ImageActivity; only video
                // links go to Web.
                if ((post.getLink().isEmpty()) || (!post.getLink().contains("/videos/"))) {
                    //abrir uma activity nova para mostrar a imagem:
                    Intent intent = new Intent(mContext, ImageActivity.class);
                    Bundle b = new Bundle();
                    //mostrar a imagem full picture quando não for GIF:
                    if ((post.getLink().contains(".gif")) || (post.getLink().contains("giphy.com"))) {

                        b.putString("img", post.getLink());

                    } else {
                        b.putString("img", post.getFull_picture());
                    }
                    b.putString("descr", finalTexto_post);
                    b.putString("link", post.getLink());
                    b.putString("paginaFBid", post.getPage_facebook_id());
                    b.putString("paginaFBname", post.getPage_facebook_name());
                    b.putString("dataPost",post.getCreated_time());
                    intent.putExtras(b);
                    mContext.startActivity(intent);
                } else {
                    // senão abrir o video em outra activity:


                    Intent intent = new Intent(mContext, Web.class);
                    Bundle b = new Bundle();
                    b.putString("url", post.getLink());
                    intent.putExtras(b);
                    mContext.startActivity(intent);

                }


            }
        });

        // Both fonts are loaded from assets again on every bind.
        Typeface tf = Typeface.createFromAsset(mContext.getAssets(), "fonts/Roboto-Regular.ttf");
        Typeface tfBold = Typeface.createFromAsset(mContext.getAssets(), "fonts/Roboto-Bold.ttf");

        customViewHolder.nomePostView.setTypeface(tf);
        customViewHolder.messageView.setTypeface(tf);
        customViewHolder.sourceView.setTypeface(tfBold);
        customViewHolder.dateView.setTypeface(tf);


        customViewHolder.nomePostView.setVisibility(View.GONE);

        // Longer texts are cut to 140 characters plus "..", so a 200-character text shows as 142
        // characters.
        if (texto_post.length() > 140) {
            texto_post = texto_post.substring(0, 140) + "..";
        }

        if (texto_post.length() > 0) { // Só mostrar se houver coisas para dizer
            customViewHolder.nomePostView.setText(Html.fromHtml(texto_post));
            customViewHolder.nomePostView.setVisibility(View.VISIBLE);
        }


    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so nothing is bound.
        return (null != listaPosts ? listaPosts.size() : 0);
    }

    /**
     * Looks up the row's views once when the holder is created, so onBindViewHolder only sets
     * their contents.
     */
    public class ListaViewHolder extends RecyclerView.ViewHolder {
        protected TextView nomePostView;
        protected TextView messageView;
        protected TextView sourceView;
        protected TextView dateView;
        protected ImageView fullPictureView;
        protected ImageView typeIconView;

        public ListaViewHolder(View view) {
            super(view);
            this.nomePostView = (TextView) view.findViewById(R.id.post_name);
            this.messageView = (TextView) view.findViewById(R.id.post_message);
            this.sourceView = (TextView) view.findViewById(R.id.post_source);
            this.dateView = (TextView) view.findViewById(R.id.post_date);
            this.fullPictureView = (ImageView) view.findViewById(R.id.post_full_picture);
            this.typeIconView = (ImageView) view.findViewById(R.id.type_icon);

        }
    }
}
