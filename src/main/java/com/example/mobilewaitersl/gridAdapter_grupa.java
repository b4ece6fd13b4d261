/*
 * Feeds a grid of product groups. Each cell shows a group name and, when one exists, the picture
 * stored as gr<code>.jpg in Biblio's image folder. denumiri and coduri are parallel lists, and the
 * count follows denumiri.
 */
package com.example.mobilewaitersl;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

public class gridAdapter_grupa extends BaseAdapter {
    private Context context;
    private ArrayList<String> denumiri;
    private ArrayList<String> coduri;

    public gridAdapter_grupa(Context context, ArrayList<String> denumiri, ArrayList<String> coduri) {
        this.context = context;
        this.denumiri = denumiri;
        this.coduri = coduri;
    }

    public int getCount() {
        return denumiri.size();
    }

    public Object getItem(int position) {
        return denumiri.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        // Inflated only when no recycled cell is passed in.
        if (v == null) {
            v = LayoutInflater.from(context).inflate(R.layout.gridadapter_grupa, parent, false);
        }
        ((TextView) v.findViewById(R.id.txtGrupa)).setText(denumiri.get(position));
        ImageView img = (ImageView) v.findViewById(R.id.imgGrupa);
        // The code is trimmed, so a code " 12 " looks for gr12.jpg in that folder.
        File fisier = new File(Biblio.getpCaleImagini() + "gr" + coduri.get(position).trim() + ".jpg");
        if (fisier.exists()) {
            img.setImageBitmap(BitmapFactory.decodeFile(fisier.getAbsolutePath()));
            img.setVisibility(View.VISIBLE);
        } else {
            // Hidden rather than left alone, so a recycled cell does not keep a picture from
            // another group.
            img.setVisibility(View.GONE);
        }
        return v;
    }
}
