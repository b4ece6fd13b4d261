/*
 * Shows two kinds of modal dialogs. displayMessage is a plain alert whose single button only
 * closes it. displayWarning inflates a custom layout into a dialog that cannot be cancelled, can
 * make its image fade in repeatedly and can vibrate the device once a second until its button is
 * pressed, which optionally also finishes the Activity.
 */
package com.example.mobilewaitersl.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Vibrator;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.mobilewaitersl.R;

import java.util.Timer;
import java.util.TimerTask;

public class MessageDisplayer {
public static void displayMessage( final Context ctx , String title, String info, String btnName){

    AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
    builder.setTitle(title)
            .setMessage(info)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setPositiveButton(btnName, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            });


    AlertDialog alert = builder.create();
    alert.show();

}

/**
 * ctx must be an Activity, since it is cast to one to inflate the layout and, when exitApp is
 * true, to finish it.
 */
public static void displayWarning( final Context ctx ,String titlu, String mesaj, String info, String btnName, boolean cuAnimatie, final boolean cuVibratie, final boolean exitApp){
    AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
    final Vibrator vibe = (Vibrator) ctx.getSystemService (Context.VIBRATOR_SERVICE) ;
    final Timer timer = new Timer();
    Activity act = (Activity) ctx;
    View v = act.getLayoutInflater().inflate(R.layout.important_warning, null);
    builder.setView(v);

    builder.setTitle(titlu)
        .setPositiveButton(btnName, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Stops the repeating vibration; without this the timer keeps firing after the
                // dialog closes.
                if (cuVibratie) timer.cancel();

                if(exitApp){
                    Activity actCtx = (Activity) ctx;
                    actCtx.finish();
                }

                dialog.dismiss();
            }
        });

    TextView  msgWarning  = v.findViewById(R.id.msgWarning);
    TextView  sugestiiWarning  = v.findViewById(R.id.sugestiiWarning);
    ImageView image = v.findViewById(R.id.img_exclamation);
    // Fades the image from transparent to opaque over 700 ms and repeats without end, starting
    // again from transparent each time.
    Animation fadeIn = new AlphaAnimation(0, 1);
    fadeIn.setInterpolator(new DecelerateInterpolator());
    fadeIn.setDuration(700);
    fadeIn.setRepeatCount(Animation.INFINITE);

    msgWarning.setText(mesaj);
    sugestiiWarning.setText(info);

    if(cuAnimatie){
        image.setAnimation(fadeIn);
        image.startAnimation(fadeIn);
    }

    AlertDialog dialog = builder.create();
    dialog.setCanceledOnTouchOutside(false);
    // Back and outside taps are both blocked, so the positive button is the only way out and the
    // timer is always cancelled through it.
    dialog.setCancelable(false);
    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

    if(cuVibratie){
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // Zero delay, then four 40 ms pulses each followed by a 40 ms pause, 320 ms in
                // total, played once per tick since repeat is -1.
                long[] patternAtentionare = {0,40,40,40,40,40,40,40,40};
                vibe.vibrate(patternAtentionare, -1);
            }
        }, 0, 1000);
    } else timer.cancel();

    dialog.show();
    }
}
