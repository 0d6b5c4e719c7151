package guia.legion.com.guiaeproxy;

import android.app.Notification;
import android.widget.LinearLayout;

import java.util.List;
import java.util.concurrent.TimeUnit;

import newtoolsworks.com.blog.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * The app's start on its Android host, Robolectric: mvn -q test -Dtest=Launch -Dfeed=URL
 * Prints the main screen's cards, then fires the check's alarm, as Android would an hour later.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void start() throws Exception {
        Get_posts.FEED = System.getProperty("feed");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        LinearLayout lista = activity.findViewById(R.id.lista);
        AppTest.esperar(() -> lista.getChildCount() > 0);
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        for (int i = 0; i < lista.getChildCount(); i++) {
            System.out.println(AppTest.texto(lista.getChildAt(i), R.id.etiqueta) + "  " + AppTest.texto(lista.getChildAt(i), R.id.fecha));
        }
        List<Notification> notificaciones = AppTest.chequear(activity);
        System.out.println("Notifications: " + notificaciones.size());
        for (Notification n : notificaciones) {
            System.out.println(n.extras.get(Notification.EXTRA_TITLE) + "  " + n.extras.get(Notification.EXTRA_TEXT));
        }
    }
}
