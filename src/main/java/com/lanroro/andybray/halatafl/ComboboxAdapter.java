package com.lanroro.andybray.halatafl;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * The list shown by the drop-down pickers: one row per string.
 */
public class ComboboxAdapter extends ArrayAdapter<String> {

    public ComboboxAdapter(Context context, String[] items) {
        // Each string is put into the comboText view of one combobox_row.
        super(context, R.layout.combobox_row, R.id.comboText, items);
    }
}
