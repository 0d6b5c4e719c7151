/*
 * Runs the app under Robolectric against a local HTTP server that serves files from the stubs
 * directory in place of the blog. Each test points the static Get_posts.FEED at that server before
 * it starts MainActivity or arms the alarm. esperar then advances the main looper until the worker
 * thread's result shows up. The tests check the cards, the saved ufecha, and the alarm and
 * notifications chequer leaves behind. FEED is static, so each test must set it before opening
 * anything.
 */
package guia.legion.com.guiaeproxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;

import newtoolsworks.com.blog.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

/** The app's jobs, with stubs/ served on 127.0.0.1 in place of the blog. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

    /**
     * This is the same application context the app code uses, so preferences, alarms and
     * notifications read here are the app's own.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();

    static String servir() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below to build the feed URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            // The request path is resolved under stubs, so /feed.xml is served from
            // stubs/feed.xml.
            byte[] body = Files.readAllBytes(Paths.get("stubs", ex.getRequestURI().getPath()));
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/feed.xml";
    }

    // Runs the main looper until the app's worker thread is done.
    static boolean esperar(BooleanSupplier listo) throws Exception {
        // The loop tries at most 400 times with 25 ms between tries, which is about 10 seconds.
        // Each pass idles the main looper so that tasks posted with runOnUiThread actually run.
        for (int i = 0; i < 400 && !listo.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return listo.getAsBoolean();
    }

    static String texto(View targeta, int id) {
        return ((TextView) targeta.findViewById(id)).getText().toString();
    }

    // Fires the check's alarm, as Android would, and waits until chequer arms the next one.
    static List<Notification> chequear(Context ctx) throws Exception {
        ShadowAlarmManager alarmas = shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarma = alarmas.peekNextScheduledAlarm();
        alarmas.fireAlarm(alarma);
        // A newly scheduled alarm that differs from the one just fired is taken as the sign that
        // chequer has finished.
        assertTrue(esperar(() -> alarmas.peekNextScheduledAlarm() != null && alarmas.peekNextScheduledAlarm() != alarma));
        return shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private LinearLayout abrir(String feed, Intent intent) throws Exception {
        Get_posts.FEED = feed;
        LinearLayout lista = Robolectric.buildActivity(MainActivity.class, intent).setup().get().findViewById(R.id.lista);
        // The stub feed holds three posts, so this waits for three cards or for a CONERR log.
        // Callers assert on the outcome themselves.
        esperar(() -> lista.getChildCount() == 3 || !ShadowLog.getLogsForTag("CONERR").isEmpty());
        return lista;
    }

    private String abierto() {
        // The custom tab launch is recorded as a started activity with ACTION_VIEW and the post
        // URL as its data.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return intent.getAction() + " " + intent.getDataString();
    }

    @Test
    public void mainActivityListaLosPostsYGuardaUfecha() throws Exception {
        LinearLayout lista = abrir(servir(), null);
        assertEquals(3, lista.getChildCount());
        // The first card is the newest post, and its date is shown without a time.
        assertEquals("Tercer post 12/16/26", texto(lista.getChildAt(0), R.id.etiqueta) + " " + texto(lista.getChildAt(0), R.id.fecha));
        assertEquals("Wed, 16 Dec 2026 12:00:00 +0000", ctx.getSharedPreferences("POSTS", 0).getString("ufecha", null));
        // The cards share one Picasso, so its dispatcher thread is started once.
        assertEquals(1, Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("Picasso-Dispatcher")).count());
        // The armed alarm runs chequer, which finds nothing newer than the newest post.
        assertEquals(0, chequear(ctx).size());
    }

    @Test
    public void unaTarjetaAbreSuPost() throws Exception {
        abrir(servir(), null).getChildAt(1).findViewById(R.id.targeta).performClick();
        // The link is taken from the stub as it stands, on port 8000, and is never fetched.
        assertEquals(Intent.ACTION_VIEW + " http://127.0.0.1:8000/segundo.html", abierto());
    }

    @Test
    public void unaDescargaFallidaDejaLaListaVacia() throws Exception {
        // The test expects the connection to this port to fail, leaving no cards and exactly one
        // CONERR entry.
        assertEquals(0, abrir("http://127.0.0.1:9/feed.xml", null).getChildCount());
        assertEquals(1, ShadowLog.getLogsForTag("CONERR").size());
    }

    @Test
    public void chequerNotificaCadaPostMasNuevoYSuToqueLoAbre() throws Exception {
        Get_posts.FEED = servir();
        // This ufecha falls before the 14 Dec and 16 Dec posts, so those two should be notified.
        // commit writes the value before the check runs.
        ctx.getSharedPreferences("POSTS", 0).edit().putString("ufecha", "Fri, 11 Dec 2026 08:00:00 +0000").commit();
        Get_posts.ConfAlarm(ctx);
        // A sorted set makes the comparison independent of the order of the notifications.
        TreeSet<String> vistas = new TreeSet<>();
        Intent ultimo = null;
        for (Notification n : chequear(ctx)) {
            ultimo = shadowOf(n.contentIntent).getSavedIntent();
            vistas.add(n.extras.get(Notification.EXTRA_TITLE) + " " + n.extras.get(Notification.EXTRA_TEXT)
                    + " " + ultimo.getAction() + " " + ultimo.getComponent().getShortClassName() + " " + ultimo.getStringExtra("LINK"));
        }
        String hacia = " JUMP_TO_WEB " + MainActivity.class.getName() + " http://127.0.0.1:8000/";
        assertEquals("[Segundo post " + Get_posts.pasarfecha("Mon, 14 Dec 2026 12:00:00 +0000", true, ctx) + hacia + "segundo.html, Tercer post "
                + Get_posts.pasarfecha("Wed, 16 Dec 2026 12:00:00 +0000", true, ctx) + hacia + "tercero.html]", vistas.toString());

        // A tap opens that notification's post and cancels it.
        String link = ultimo.getStringExtra("LINK");
        // The last notification's intent carries JUMP_TO_WEB and LINK, just as a tap would deliver
        // them.
        abrir(Get_posts.FEED, ultimo);
        assertEquals(Intent.ACTION_VIEW + " " + link, abierto());
        // Of the two notifications, the tapped one is cancelled, which leaves one.
        assertEquals(1, shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).size());
    }

    @Test
    public void chequerSinUfechaNoNotificaYArmaOtraVez() throws Exception {
        Get_posts.FEED = servir();
        // With no ufecha stored, the test expects no notifications, while chequear still requires
        // a newly armed alarm.
        Get_posts.ConfAlarm(ctx);
        assertEquals(0, chequear(ctx).size());
    }
}
