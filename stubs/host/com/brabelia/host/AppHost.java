/*
 * Host stand-in, not part of the app: starts the app the way Android does, under Robolectric.
 * It starts the weblab stand-in server, launches the launcher SplashActivity, follows it to
 * MainActivity and prints what the home screen shows. Run with the README's start command.
 */
package com.brabelia.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brabelia.R;
import com.brabelia.activities.MainActivity;
import com.brabelia.activities.SplashActivity;
import com.brabelia.weblab.WeblabServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppHost {

    @Test
    public void start() throws Exception {
        WeblabServer server = WeblabServer.start(0);
        System.setProperty("weblab.url", server.url());
        try {
            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            System.out.println("SplashActivity: " + splash.getClass().getName() + " (weblab " + server.url() + ")");
            Intent siguiente = null;
            for (int i = 0; i < 100 && siguiente == null; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
                siguiente = shadowOf(splash).getNextStartedActivity();
            }
            MainActivity main = Robolectric.buildActivity(MainActivity.class, siguiente).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("MainActivity: " + main.getTitle());
            imprimir(main.findViewById(R.id.container), "  ");
        } finally {
            server.stop();
        }
    }

    private static void imprimir(View vista, String sangria) {
        if (vista instanceof TextView) {
            System.out.println(sangria + ((TextView) vista).getText());
        } else if (vista instanceof ViewGroup) {
            ViewGroup grupo = (ViewGroup) vista;
            for (int i = 0; i < grupo.getChildCount(); i++) {
                imprimir(grupo.getChildAt(i), sangria);
            }
        }
    }
}
