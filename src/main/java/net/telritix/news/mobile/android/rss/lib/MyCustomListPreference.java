package net.telritix.news.mobile.android.rss.lib;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.ListPreference;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import net.telritix.news.mobile.android.lib.R;

/**
 * List preference with an icon taken from the current theme (attribute iconAttr) and its choice
 * dialog in the given dialog theme.
 */
public class MyCustomListPreference extends ListPreference {

	int iconAttr;
	int dialogTheme;

	/**
	 * Callers pass a theme attribute for the icon and a dialog theme resource. The layout set here
	 * must hold android.R.id.title and R.id.listPrefImage, which onBindView looks up.
	 */
	public MyCustomListPreference(Context ctx, int iconAttr, int dialogTheme) {
		super(ctx);
		setLayoutResource(R.layout.preference_list_layout);
		this.iconAttr = iconAttr;
		this.dialogTheme = dialogTheme;
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		Typeface defaultFontFace = MyCommonUtils.getCurrentTypeface(getContext(), true);
		TextView textView = (TextView) view.findViewById(android.R.id.title);
		textView.setTypeface(defaultFontFace);

		// the icon is whatever drawable the current theme gives for iconAttr
		TypedValue typedValue = new TypedValue();
		// When the theme doesn't define iconAttr, the image keeps whatever the layout gives it.
		if (getContext().getTheme().resolveAttribute(iconAttr, typedValue, true)) {
			ImageView listPrefImage = (ImageView) view.findViewById(R.id.listPrefImage);
			listPrefImage.setImageResource(typedValue.resourceId);
		}
	}

	/**
	 * DialogPreference builds its dialog in the context's theme, so the choice dialog is built
	 * here in dialogTheme instead.
	 */
	@Override
	protected void showDialog(Bundle state) {
		final CharSequence[] entryValues = getEntryValues();
		// This is -1 when the stored value is not among the entry values, and then no row is
		// checked.
		int selected = findIndexOfValue(getValue());
		MyLogger.d("SOSO", "LIST PREF DIALOG: " + getKey() + " selected:" + selected);
		new AlertDialog.Builder(getContext(), dialogTheme)
				.setTitle(getTitle())
				.setSingleChoiceItems(getEntries(), selected, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The index is the row tapped in getEntries(), so entries and entry values
						// must have the same length and order.
						String value = entryValues[which].toString();
						// A listener that refuses the value leaves the stored value unchanged, but
						// the dialog still closes.
						if (callChangeListener(value)) {
							setValue(value);
						}
						dialog.dismiss();
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}
}
