/*
 * Shows a tip dialog over a bill total with two linked fields: typing an amount fills in its
 * percent of the total, and typing a percent fills in the amount. On Accept, a positive amount is
 * handed to the abstract insertBacsis, which the subclass implements. A zero or unparsable amount
 * closes the dialog without that call.
 */
package com.example.mobilewaitersl.generics.popups;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.example.mobilewaitersl.R;

import java.math.BigDecimal;

public abstract class BacsisPopup {
    private Context context;
    private BigDecimal total;
    /**
     * Set while one field writes into the other, because that setText fires the other field's
     * watcher, which would otherwise write back and loop.
     */
    private boolean seCalculeaza = false;

    public BacsisPopup(Context context, BigDecimal total) {
        this.context = context;
        this.total = total;
    }

    public abstract void insertBacsis(BigDecimal valoare, BigDecimal procent);

    public void showPopup() {
        View v = LayoutInflater.from(context).inflate(R.layout.bacsis_popup, null);
        ((TextView) v.findViewById(R.id.textViewTotalBacsis)).setText(total.setScale(2, BigDecimal.ROUND_HALF_UP).toString() + " lei");
        final EditText editTextValoare = (EditText) v.findViewById(R.id.editTextValoareBacsis);
        final EditText editTextProcent = (EditText) v.findViewById(R.id.editTextProcentBacsis);

        editTextValoare.addTextChangedListener(new Schimbare() {
            public void afterTextChanged(Editable s) {
                if (seCalculeaza) return;
                seCalculeaza = true;
                BigDecimal valoare = numar(editTextValoare);
                // Percent = amount × 100 / total, to two places: a total of 200 and an amount of
                // 30 give 15.00. A zero total gives 0 instead of dividing by zero.
                editTextProcent.setText(total.compareTo(BigDecimal.ZERO) == 0 ? "0"
                        : valoare.multiply(BigDecimal.valueOf(100)).divide(total, 2, BigDecimal.ROUND_HALF_UP).toString());
                seCalculeaza = false;
            }
        });
        editTextProcent.addTextChangedListener(new Schimbare() {
            public void afterTextChanged(Editable s) {
                if (seCalculeaza) return;
                seCalculeaza = true;
                // Amount = total × percent / 100: a total of 200 and 10 percent give 20.00.
                editTextValoare.setText(total.multiply(numar(editTextProcent)).divide(BigDecimal.valueOf(100), 2, BigDecimal.ROUND_HALF_UP).toString());
                seCalculeaza = false;
            }
        });

        new AlertDialog.Builder(context)
                .setTitle("Bacșiș")
                .setView(v)
                .setPositiveButton("Accept", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Rounded to two places before the test; the percent is passed as typed,
                        // unrounded.
                        BigDecimal valoare = numar(editTextValoare).setScale(2, BigDecimal.ROUND_HALF_UP);
                        if (valoare.compareTo(BigDecimal.ZERO) > 0) {
                            insertBacsis(valoare, numar(editTextProcent));
                        }
                    }
                })
                .setNegativeButton("Renunt", null)
                .show();
    }

    private static BigDecimal numar(EditText editText) {
        try {
            // Empty or non-numeric text makes the constructor throw NumberFormatException, which
            // is read as zero.
            return new BigDecimal(editText.getText().toString().trim());
        } catch (NumberFormatException e) {
            return BigDecimal.ZERO;
        }
    }

    /**
     * Leaves only afterTextChanged to implement.
     */
    private abstract static class Schimbare implements TextWatcher {
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    }
}
