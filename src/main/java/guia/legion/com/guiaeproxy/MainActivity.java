/*
 * Shows one mtargeta card per item of the feed and arms the hourly check each time the screen is
 * created. When started with the JUMP_TO_WEB action, it first cancels the notification whose
 * number is in the ID extra and opens the LINK extra in a custom tab. A worker thread then
 * downloads the feed, turns its XML into JSON, and saves the first item's pubDate under ufecha in
 * the POSTS preferences. Only after that does it post the card building to the UI thread. A
 * failure in either stage is logged under the CONERR tag and stops that stage.
 */
package guia.legion.com.guiaeproxy;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.customtabs.CustomTabsIntent;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;
import android.widget.LinearLayout;

import newtoolsworks.com.blog.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.XML;

/**
 * Main screen: one mtargeta card for each post of the feed. Started with JUMP_TO_WEB from a
 * chequer notification, it first opens that post.
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        final LinearLayout lista = findViewById(R.id.lista);

        Intent intent = getIntent();
        if ("JUMP_TO_WEB".equals(intent.getAction())) {
            NotificationManagerCompat.from(this).cancel(intent.getIntExtra("ID", 0));
            new CustomTabsIntent.Builder().build().launchUrl(this, Uri.parse(intent.getStringExtra("LINK")));
        }
        // Arming again replaces the pending alarm, so each launch pushes the next check an hour
        // past this moment.
        Get_posts.ConfAlarm(this);

        // The download runs off the main thread because Android refuses network calls on it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jo = XML.toJSONObject(Get_posts.ClienteHTTP());
                    final JSONArray listado = jo.getJSONObject("rss").getJSONObject("channel").getJSONArray("item");

                    // The newest post comes first: its date is the mark chequer compares against.
                    getSharedPreferences("POSTS", Context.MODE_PRIVATE).edit()
                            .putString("ufecha", listado.getJSONObject(0).getString("pubDate")).apply();

                    // Views may only be changed on the UI thread, so the cards are built in a task
                    // posted there.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                for (int i = 0; i < listado.length(); i++) {
                                    JSONObject objeto = listado.getJSONObject(i);
                                    // A post without a thumbnail gives null here, and the card
                                    // gets a null image URL.
                                    JSONObject imagen = objeto.optJSONObject("media:thumbnail");
                                    mtargeta targeta = new mtargeta(MainActivity.this, imagen == null ? null : imagen.getString("url"));
                                    targeta.SettingClick(objeto.getString("title"), objeto.getString("link"),
                                            Get_posts.pasarfecha(objeto.getString("pubDate"), false, MainActivity.this));
                                    lista.addView(targeta);
                                }
                            } catch (Exception e) {
                                // An error midway keeps the cards already added and drops the
                                // rest.
                                Log.e("CONERR", e.getMessage());
                            }
                        }
                    });
                } catch (Exception e) {
                    // A failed download or parse leaves the list empty and logs once.
                    Log.e("CONERR", e.getMessage());
                }
            }
        }).start();
    }
}
