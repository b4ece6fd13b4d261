/*
 * Shows and updates a modal loading dialog on an Activity. startLoader inflates the layout, sets
 * the title and message, starts a repeating rotation and a pulsing scale on the image, and shows
 * the dialog; it must run before endLoader, updateLoaderText or updateLoaderTitle, which use the
 * fields it sets. Each startLoader call replaces the stored dialog.
 */
package com.example.mobilewaitersl.utils;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.mobilewaitersl.R;

public class SelectsoftLoader {
    Dialog dialogLoader;
    TextView titleTxt,mesajLoading;
    Activity act;

    public SelectsoftLoader(Activity act){
        this.act = act;
    }

    public void endLoader(){
        dialogLoader.dismiss();
    }

    public void startLoader(String title,String message){
        AlertDialog.Builder   builder = new AlertDialog.Builder(act);
        View v = act.getLayoutInflater().inflate(R.layout.selectsoft_loader, null);
        builder.setView(v);

        // Turns the image half a turn about its centre over 3 seconds at a steady speed, repeating
        // without end.
        RotateAnimation rotate = new RotateAnimation(0, 180, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(3000);
        rotate.setInterpolator(new LinearInterpolator());
        rotate.setRepeatCount(Animation.INFINITE);
        ImageView bulinaSelectsoft = v.findViewById(R.id.bulinaLoading);

        // Grows the image to 112% over one second and, with REVERSE, shrinks it back, repeating
        // without end.
        ObjectAnimator scaleDown = ObjectAnimator.ofPropertyValuesHolder(bulinaSelectsoft,
                PropertyValuesHolder.ofFloat("scaleX", 1.12f),
                PropertyValuesHolder.ofFloat("scaleY", 1.12f));
        scaleDown.setDuration(1000);

        scaleDown.setRepeatCount(ObjectAnimator.INFINITE);
        scaleDown.setRepeatMode(ObjectAnimator.REVERSE);

        scaleDown.start();

        bulinaSelectsoft.startAnimation(rotate);

        mesajLoading = v.findViewById(R.id.mesajLoading);
        titleTxt = v.findViewById(R.id.title);

        titleTxt.setText(title);
        mesajLoading.setText(message);
        dialogLoader = builder.create();
        // The scale animator is cancelled when the dialog closes so it does not keep running.
        dialogLoader.setOnDismissListener(d -> scaleDown.cancel());
        // A transparent window background leaves only the inflated layout visible.
        dialogLoader.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The loader cannot be dismissed by the user; only endLoader closes it.
        dialogLoader.setCancelable(false);
        dialogLoader.setCanceledOnTouchOutside(false);
        dialogLoader.show();
    }

    public void updateLoaderText(String message){
        mesajLoading.setText(message);
    }

    public void updateLoaderTitle(String title){
        titleTxt.setText(title);
    }
}
