// Stand-in for Sergey Margaritov's android-colorpickerpreference ColorPickerPreference: a
// Preference whose click opens a dialog with a fixed palette of colour swatches (the current
// colour first); the chosen colour is persisted as an int and passed to the change listener.
package net.margaritov.preference.colorpicker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.Preference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

public class ColorPickerPreference extends Preference {

    /**
     * A fixed palette of eight swatches stands in for the library's dialog, which lets the user
     * choose any colour with a hue, saturation and value picker.
     */
    private static final int[] PALETTE = { 0xFFB8C756, 0xFF2888CC, 0xFFCC3333, 0xFFFF8800,
            0xFF9933CC, 0xFF000000, 0xFF808080, 0xFFFFFFFF };

    private int defaultColor = Color.BLACK;
    private int value = Color.BLACK;
    private AlertDialog dialog;

    /**
     * Only the Context constructor exists, so unlike the library's class this preference cannot be
     * inflated from XML with an AttributeSet.
     */
    public ColorPickerPreference(Context context) {
        super(context);
    }

    @Override
    public void setDefaultValue(Object defaultValue) {
        super.setDefaultValue(defaultValue);
        if (defaultValue instanceof Integer) {
            defaultColor = (Integer) defaultValue;
            value = defaultColor;
        }
    }

    public int getDefaultColor() {
        return defaultColor;
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        if (restoreValue) {
            value = getPersistedInt(defaultColor);
        } else {
            value = defaultValue instanceof Integer ? (Integer) defaultValue : defaultColor;
            persistInt(value);
        }
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        View frame = view.findViewById(android.R.id.widget_frame);
        if (frame instanceof ViewGroup) {
            int size = (int) (32 * getContext().getResources().getDisplayMetrics().density);
            View swatch = new View(getContext());
            swatch.setBackgroundColor(value);
            ((ViewGroup) frame).removeAllViews();
            ((ViewGroup) frame).addView(swatch, new LinearLayout.LayoutParams(size, size));
            frame.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onClick() {
        showDialog(null);
    }

    public boolean isDialogVisible() {
        return dialog != null && dialog.isShowing();
    }

    public void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    public void showDialog(Bundle state) {
        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(LinearLayout.HORIZONTAL);
        int size = (int) (40 * getContext().getResources().getDisplayMetrics().density);
        row.addView(swatch(value), new LinearLayout.LayoutParams(size, size));
        for (int color : PALETTE) {
            row.addView(swatch(color), new LinearLayout.LayoutParams(0, size, 1));
        }
        dialog = new AlertDialog.Builder(getContext()).setTitle(getTitle()).setView(row)
                .setNegativeButton(android.R.string.cancel, null).create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                if (dialog == d) {
                    dialog = null;
                }
            }
        });
        if (state != null) {
            dialog.onRestoreInstanceState(state);
        }
        dialog.show();
    }

    private Button swatch(final int color) {
        Button button = new Button(getContext());
        button.setBackgroundColor(color);
        button.setContentDescription(String.format("#%06X", 0xFFFFFF & color));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callChangeListener(Integer.valueOf(color))) {
                    value = color;
                    persistInt(color);
                    notifyChanged();
                }
                dismissDialog();
            }
        });
        return button;
    }
}
