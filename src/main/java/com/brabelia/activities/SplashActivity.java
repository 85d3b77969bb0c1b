/*
 * Shows the splash layout with a zoom animation and, after a two-second pause, closes itself and
 * opens MainActivity.
 */
package com.brabelia.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import com.brabelia.R;

public class SplashActivity extends Activity {
    private static String LOG_TAG=SplashActivity.class.getSimpleName();
    
    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.splash);
        
        LinearLayout mainFrame = (LinearLayout)findViewById(R.id.frame_splash);
   	
     // Load animation
   		Animation hyperspaceJumpAnimation = AnimationUtils.loadAnimation(this,
   					R.anim.hyper_zoom); 
   	
     // Start animation
   		mainFrame.startAnimation(hyperspaceJumpAnimation);
   	
        // The wait runs on a separate thread so the UI thread stays free to play the animation;
        // finish and startActivity are both called from that thread, finish first.
        new Thread(new Runnable() {
            public void run() {
                try {
                	//Aca lo duermo 2 segundos
                    Thread.sleep(2000);
                    //Cargo la Main Activity
                    Intent i=new Intent(SplashActivity.this,MainActivity.class);
                    //La hago finalizar
                    finish();
                    //La lanzo
                    startActivity(i);
                }
                catch (InterruptedException e) {
                	// If the sleep is interrupted, only the log entry is written and MainActivity
                	// is not started, so the splash stays on screen.
                	Log.e(LOG_TAG, "Error al cargar el Splash: "+e.getMessage());
                }
                
            }
        }).start();

    }
}
