/*
 * Starts the app from SplashActivity and follows the Intent it launches into MainActivity. It
 * checks that the splash finishes itself and that MainActivity opens on InicioFragment with its
 * drawer layout in place.
 */
package com.brabelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.brabelia.activities.MainActivity;
import com.brabelia.activities.SplashActivity;
import com.brabelia.fragments.InicioFragment;

import org.junit.Test;
import org.robolectric.Robolectric;

public class InicioTest extends PruebaBase {

    @Test
    public void splashAbreMainConLaPantallaDeInicio() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // A one-element array lets the lambda given to esperar store the Intent it finds, because
        // a lambda can only capture effectively final locals.
        Intent[] siguiente = new Intent[1];
        esperar(() -> (siguiente[0] = siguienteActividad(splash)) != null);
        assertEquals(MainActivity.class.getName(), siguiente[0].getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // Building MainActivity from the captured Intent starts it the way the splash asked, with
        // any extras included.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, siguiente[0]).setup().get();
        esperar(() -> fragmentoActual(main) != null);
        assertTrue(fragmentoActual(main) instanceof InicioFragment);
        assertNotNull(main.findViewById(R.id.drawer_layout));
    }
}
