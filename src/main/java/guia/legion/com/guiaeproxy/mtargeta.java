/*
 * Builds a card row by inflating R.layout.mtargeta into this LinearLayout. When a URL is given,
 * Picasso loads the image, with the book drawable as placeholder. SettingClick fills in the title
 * and date and makes a tap on the card open the given URL in a Chrome Custom Tab. The constructor
 * assigns the views, so it must run before SettingClick.
 */
package guia.legion.com.guiaeproxy;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.customtabs.CustomTabsIntent;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import newtoolsworks.com.blog.R;

public class mtargeta extends LinearLayout {


    private TextView etiqueta;
    private TextView fecha;
    private ImageView imagen;
    private CardView targeta;
    private Context ctx;
    public String ID;

        public mtargeta(Context context, String Url_img) {
            super(context);
            ctx = context;
            initview(Url_img);
        }

        private void initview(String Url_img) {
            LayoutInflater li = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Attaching to this view makes the layout's children its own, so the findViewById
            // calls below find them.
            li.inflate(R.layout.mtargeta, this, true);
            targeta = findViewById(R.id.targeta);
            etiqueta = findViewById(R.id.etiqueta);
            fecha = findViewById(R.id.fecha);
            imagen = findViewById(R.id.imageView2);
            // With a null URL the image view keeps whatever the layout gives it.
            if(Url_img!=null) {
                Picasso.with(ctx).load(Url_img).placeholder(R.drawable.book).into(imagen);
            }
        }

        /**
         * Only the card view gets the listener. Calling this again replaces the texts and the
         * listener.
         */
        public void SettingClick(final String titulo, final String url, final String fecha)
        {
            etiqueta.setText(titulo);
            this.fecha.setText(fecha);
            targeta.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
                    builder.setStartAnimations(ctx, R.anim.slide_in, R.anim.slide_out);
                    builder.setExitAnimations(ctx,android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                    builder.setShowTitle(true);
                    // The close icon is decoded from the drawable on every tap.
                    builder.setCloseButtonIcon(BitmapFactory.decodeResource(getResources(), R.drawable.back));
                    builder.setToolbarColor(getResources().getColor(R.color.chromBar));
                    builder.enableUrlBarHiding();
                    CustomTabsIntent customTabsIntent = builder.build();
                    // The Custom Tab is launched with the context passed to the constructor.
                    customTabsIntent.launchUrl(ctx, Uri.parse(url));
                }
            });

        }

    }
