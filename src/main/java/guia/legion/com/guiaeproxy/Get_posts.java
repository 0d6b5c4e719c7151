package guia.legion.com.guiaeproxy;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.text.format.DateFormat;

import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Scanner;

/**
 * The feed's download, a post's date text and the check's alarm, for MainActivity and chequer.
 */
public class Get_posts {

    // The blog's RSS feed; the start and the tests point it at a local server.
    public static String FEED = "https://newtoolsworks.com/blog/feed";

    public static String ClienteHTTP() throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL(FEED).openConnection();
        try (Scanner texto = new Scanner(con.getInputStream(), "UTF-8")) {
            return texto.useDelimiter("\\A").next();
        }
    }

    // The pubDate in the device's date format, with the time when hora is true.
    public static String pasarfecha(String pubDate, boolean hora, Context ctx) throws Exception {
        Date fecha = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH).parse(pubDate);
        String texto = DateFormat.getDateFormat(ctx).format(fecha);
        return hora ? texto + " " + DateFormat.getTimeFormat(ctx).format(fecha) : texto;
    }

    // One alarm, an hour on, for chequer; arming it again replaces the one before.
    public static void ConfAlarm(Context ctx) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pi = PendingIntent.getBroadcast(ctx, 0, new Intent(ctx, chequer.class), PendingIntent.FLAG_UPDATE_CURRENT);
        am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_HOUR, pi);
    }
}
