/*
 * Shows a fading splash, reports whether a network is active and opens MainActivity once one is. A
 * background thread waits 6000 ms and then starts MainActivity if the splash is still open and
 * online, while the retry button checks again at once. Because onPause finishes the splash,
 * launching MainActivity by either path closes it, and the timer's isFinishing check then keeps a
 * second launch from happening.
 */
package zalvoto.tugal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Splash screen class
 */
public class SplashScreen extends Activity {

    TextView statusSplash;
    TextView retry_button;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);

        //bg anim
        final ImageView bg = (ImageView) findViewById(R.id.so_photo);
        final ImageView myImageView= (ImageView)findViewById(R.id.logotipo_dubstepr);

        // The same Animation instance runs on both views, so the background and the logo fade in
        // together.
        Animation myFadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.fadein);
        bg.startAnimation(myFadeInAnimation);
        myImageView.startAnimation(myFadeInAnimation);

        statusSplash = (TextView) findViewById(R.id.status_splash);
        retry_button = (TextView)findViewById(R.id.retry_button);

        if(isNetworkAvailable(this)) {
            statusSplash.setText("À procura de internets..");
        }
        else {
            statusSplash.setText("Sem internets não há tugal meu velho..");
            // The retry button appears only when there is no network at start.
            retry_button.setVisibility(View.VISIBLE);
        }

        // lisnental for button
        retry_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                retryInternet();
            }
        });

        // timer
        Thread timerThread = new Thread(){
            // Waits 6000 ms off the main thread, then opens MainActivity only if the splash is still
            // open and a network is active. If offline, nothing happens and the user must press
            // retry.
            public void run(){
                try{
                    sleep(6000);
                }catch(InterruptedException e){
                    e.printStackTrace();
                }finally{
                    // Retry, or leaving the app, pauses and so finishes the splash; isFinishing
                    // then returns true and the timer starts nothing.
                    if(!isFinishing() && isNetworkAvailable(getApplicationContext())) {
                        Intent intent = new Intent(SplashScreen.this,MainActivity.class);
                        startActivity(intent);
                    }
                }
            }
        };

        timerThread.start();
    }


    public boolean isNetworkAvailable(final Context context) {
        final ConnectivityManager connectivityManager = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
        // Same test as in MainActivity: no active network info means offline.
        return connectivityManager.getActiveNetworkInfo() != null;

    }

    // Button to refresh internet state
    public void retryInternet(){
        statusSplash.setText("À procura de internets..");
        if(isNetworkAvailable(getApplicationContext())) {
            Intent intent = new Intent(SplashScreen.this,MainActivity.class);
            startActivity(intent);
        }
        else {
            statusSplash.setText("Sem internets não há tugal meu velho..");
        }
    }


    // exit on pause
    protected void onPause(){
        super.onPause();
        // Finishing on every pause closes the splash as soon as MainActivity covers it, so Back
        // from MainActivity doesn't return here.
        finish();
    }

}
