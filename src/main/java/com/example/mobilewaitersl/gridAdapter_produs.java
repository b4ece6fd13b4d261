/*
 * Feeds a grid of products from four parallel lists: name, price, reference price and a packed
 * colour. Each cell shows the price, plus a struck-through reference price when the price is
 * lower. Its background comes from the colour, with black or white text picked by brightness.
 */
package com.example.mobilewaitersl;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.math.BigDecimal;
import java.util.ArrayList;

public class gridAdapter_produs extends BaseAdapter {
    private Context context;
    private ArrayList<String> denumiri;
    private ArrayList<BigDecimal> preturi;
    private ArrayList<BigDecimal> preturiRefer;
    private ArrayList<Integer> culori;

    public gridAdapter_produs(Context context, ArrayList<String> denumiri, ArrayList<BigDecimal> preturi,
                              ArrayList<BigDecimal> preturiRefer, ArrayList<Integer> culori) {
        this.context = context;
        this.denumiri = denumiri;
        this.preturi = preturi;
        this.preturiRefer = preturiRefer;
        this.culori = culori;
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
        if (v == null) {
            v = LayoutInflater.from(context).inflate(R.layout.gridadapter_produs, parent, false);
        }
        ((TextView) v.findViewById(R.id.txtProdus)).setText(denumiri.get(position));
        ((TextView) v.findViewById(R.id.txtPret)).setText(preturi.get(position).toString() + " lei");
        TextView txtPretRefer = (TextView) v.findViewById(R.id.txtPretRefer);
        // Shown only when the price is below the reference. The strike flag stays set on a
        // recycled view, but it is only visible in this case.
        if (preturi.get(position).compareTo(preturiRefer.get(position)) < 0) {
            txtPretRefer.setText(preturiRefer.get(position).toString() + " lei");
            txtPretRefer.setPaintFlags(txtPretRefer.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            txtPretRefer.setVisibility(View.VISIBLE);
        } else {
            txtPretRefer.setVisibility(View.GONE);
        }
        // culoarea e memorata ca in PlanMasa: albastru*65536 + verde*256 + rosu
        int lnColor = culori.get(position);
        int textColor = Color.WHITE;
        if (lnColor > 0) {
            // Example: 660510 = 10×65536 + 20×256 + 30 gives blue 10, green 20 and red 30.
            int lnBlue = lnColor / (256 * 256);
            lnColor = lnColor - lnBlue * (256 * 256);
            int lnGreen = lnColor / 256;
            int lnRed = lnColor - lnGreen * 256;
            v.setBackgroundColor(Color.rgb(lnRed, lnGreen, lnBlue));
            // Weighted brightness: the weights add up to 1000, so 150000 means an average above
            // 150. Red 30, green 20 and blue 10 give 21850, so the text stays white; pure white
            // gives 255000 and black text.
            textColor = lnRed * 299 + lnGreen * 587 + lnBlue * 114 > 150000 ? Color.BLACK : Color.WHITE;
        } else {
            // Zero or negative means no colour is set, so a fixed dark grey with white text is
            // used.
            v.setBackgroundColor(Color.parseColor("#37474F"));
        }
        ((TextView) v.findViewById(R.id.txtProdus)).setTextColor(textColor);
        ((TextView) v.findViewById(R.id.txtPret)).setTextColor(textColor);
        return v;
    }
}
