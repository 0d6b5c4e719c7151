/*
 * Runs a background check for new feed posts each time this receiver gets a broadcast, and raises
 * one notification per new post. A partial wake lock is held while a worker thread fetches the
 * feed through Get_posts, converts the XML to JSON and walks rss.channel.item. Any item whose
 * pubDate is later than the date stored under "ufecha" in the "POSTS" preferences is shown through
 * ShowNotification. After the loop, Get_posts.ConfAlarm is called and the lock is released,
 * whether or not the check failed.
 */
package guia.legion.com.guiaeproxy;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import newtoolsworks.com.blog.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.XML;

public class chequer extends BroadcastReceiver {

    /**
     * Saved date of the last known post, read again on every broadcast and compared against each
     * item's pubDate.
     */
    String UFECHA;
    private String data;
    private boolean error;
    private JSONObject jo;
    SharedPreferences prefs;


    @Override
    public void onReceive(final Context context, Intent intent) {

       prefs= context.getSharedPreferences("POSTS", Context.MODE_PRIVATE);
       UFECHA = prefs.getString("ufecha", null);

            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // The partial wake lock keeps the CPU running after onReceive returns, because the
            // network call and parsing run on a separate thread.
            final PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "");
            wl.acquire();

            // Reset on every broadcast; the worker thread sets it when anything in the fetch or
            // parse throws.
            error = false;
            new Thread(new Runnable() {
                @Override
                public void run() {

                    try {

                        data = Get_posts.ClienteHTTP();
                        jo = XML.toJSONObject(data);
                        JSONObject rss = jo.getJSONObject("rss");
                        JSONObject channel = rss.getJSONObject("channel");
                        JSONArray listado = channel.getJSONArray("item");

                        JSONObject objeto;


                        // Walks the items from the last index down to 0, so notifications are
                        // posted in reverse list order.
                        for (int i = listado.length() - 1; i >= 0; i--) {
                            objeto = listado.getJSONObject(i);
                            String pubDate = objeto.getString("pubDate");

                            String pattern = "EEE, dd MMM yyyy HH:mm:ss Z";
                            // Locale.ENGLISH lets the day and month names parse whatever the
                            // device language is.
                            SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.ENGLISH);
                            Date DateFromBlog = sdf.parse(pubDate);

                            // The stored value must use the same pattern. If it is missing or in
                            // another format, parse throws, the rest of the loop is skipped, and
                            // the catch block runs.
                            Date SavedDate = sdf.parse(UFECHA);


                            // The comparison is strictly after, so a post dated exactly at the
                            // saved date is not notified. The saved date is not updated here.
                            if (DateFromBlog.after(SavedDate)) {


                                // The notification text is the date reformatted by
                                // Get_posts.pasarfecha, not the raw pubDate string.
                                String fecha = Get_posts.pasarfecha(pubDate,true,context);
                                ShowNotification(context, fecha, objeto.getString("title"), objeto.getString("link"));
                                Log.e("WARNING","NUEVOS POST");
                            }



                        }

                    } catch (Exception e) {
                        Log.e("CONERR", e.getMessage());
                        error =true;
                    }
                    // Called on both the success and failure paths, before the wake lock is
                    // released.
                    Get_posts.ConfAlarm(context);

                    if(error) {
                        wl.release();
                    } else
                    {
                        wl.release();
                    }

                }
            }).start();

    }


    public static void ShowNotification(Context ctx, String content, String title, String link) {

        // The id comes from the post's link, so the posts of one check each keep their own
        // notification.
        int id = link.hashCode();
        // Tapping the notification starts MainActivity in a cleared task, carrying the id, the
        // post link and the JUMP_TO_WEB action.
        Intent intent = new Intent(ctx, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("ID",id);
        intent.putExtra("LINK",link);
        intent.setAction("JUMP_TO_WEB");
        String notificationID = "NotificationService";

        // Notification channels exist only from API 26. Creating a channel that already exists
        // with the same id does not make a second one.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            NotificationChannel ntc = new NotificationChannel(notificationID, "Notification For orea",NotificationManager.IMPORTANCE_DEFAULT);
            ntc.setLightColor(Color.BLACK);
            ntc.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            ntc.setDescription("Configure for your needs");
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            nm.createNotificationChannel(ntc);
        }

        // The request code is the id, so each notification has its own PendingIntent and its tap
        // opens its own LINK.
        PendingIntent pendingIntent = PendingIntent.getActivity(ctx, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(ctx,notificationID)
                .setSmallIcon(R.drawable.book)
                .setContentIntent(pendingIntent)

                .setContentTitle(title)
                .setContentText(content)
                .setVibrate(new long[]{100, 100})
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setPriority(NotificationCompat.PRIORITY_HIGH);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(ctx);

        // Posting again with the same id, that is the same link, replaces the earlier notification
        // instead of adding another.
        notificationManager.notify(id, mBuilder.build());


    }
}
