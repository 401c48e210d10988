/*
 * Builds the app's settings screen entirely in code, on a preference store named "settings", so
 * that stored values can restyle the rest of the app. onCreate applies the saved theme before the
 * base activity is created, then fills two categories with list, checkbox and color-picker
 * preferences. Each listener logs an analytics event, and all but the widget interval one call
 * refreshTheme, which leaves result code 1 with a "themeChanged" extra for whoever started this
 * activity. Configuration changes reapply the locale and reopen any color dialog that was showing.
 * Analytics tracking is started and stopped with the activity.
 */
package net.telritix.news.mobile.android.rss.lib;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.view.Window;

import com.google.analytics.tracking.android.EasyTracker;

import net.margaritov.preference.colorpicker.ColorPickerPreference;
import net.telritix.news.mobile.android.lib.R;

public class SettingsActivity extends PreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Kept as fields, not locals, so onConfigurationChanged can find a color dialog that is open
	 * and show it again.
	 */
	ColorPickerPreference newsColorPref = null;
	ColorPickerPreference topicsColorPref = null;
	ColorPickerPreference newsBGColorPref = null;

	@Override
	protected void onCreate(Bundle icicle) {
		// Requesting the feature has to happen before any content is set, so it comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// set theme before setting view content
		SharedPreferences mPrefs = getSharedPreferences(
				"settings", MODE_PRIVATE);
		// The theme is read from the same "settings" store the screen edits below, and is applied
		// before super.onCreate so the first inflation uses it.
		MyUtils.updateThemeFromPreference(this, mPrefs);

		// Called by hand to apply the saved locale; the three color fields are still null here, so
		// none of the dialog steps run.
		onConfigurationChanged(null);

		super.onCreate(icicle);

		// Naming the store before any preference is attached makes every key below persist into
		// the same "settings" file that mPrefs reads.
		getPreferenceManager().setSharedPreferencesName(
				"settings");
		getPreferenceManager().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(this);
		PreferenceScreen prefScreen = getPreferenceManager()
				.createPreferenceScreen(this);
		setPreferenceScreen(prefScreen);

		// add 'app settings' category
		MyCustomPreferenceCategory appSettingsCategory = new MyCustomPreferenceCategory(
				this);
		appSettingsCategory.setTitle(R.string.appSettings);
		prefScreen.addPreference(appSettingsCategory);

		// add theme selections
		CharSequence[] themeEntries = new CharSequence[] {
				getResources().getString(R.string.white),
				getResources().getString(R.string.black) };
		// Each stored value is a style resource id turned into text, so the value read at startup
		// can be parsed back into a theme id.
		String[] themeValues = new String[] { String.valueOf(R.style.WhiteThemeAR),
				String.valueOf(R.style.BlackThemeAR) };
		MyCustomListPreference themePreference = new MyCustomListPreference(this, R.attr.change_bg_white_black, R.style.DialogCustomTheme2);
		themePreference.setKey("themeSelection");
		themePreference.setTitle(R.string.themeSelection);
		themePreference.setEntries(themeEntries);
		themePreference.setEntryValues(themeValues);
		themePreference.setPersistent(true);
		themePreference.setDefaultValue(String.valueOf(R.style.WhiteThemeAR));
		// save current theme preference value
		final String currentThemePrefVal = mPrefs.getString(
				"themeSelection", "-1");
		themePreference
				.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

					@Override
					public boolean onPreferenceChange(Preference arg0,
							Object newVal) {
						MyLogger.d(
								"SOSO",
								"THEME CHANGED PREF:" + (String) newVal + "=?"
										+ currentThemePrefVal);
						// Only a real change from the startup value flags a refresh; picking the
						// same theme again just logs. Once refreshTheme has run, picking the old
						// theme again does not clear the result.
						if (newVal != null
								&& !((String) newVal)
										.equals(currentThemePrefVal)) {
							refreshTheme();
							MyCommonUtils
									.logAnalyticsEvent(
											SettingsActivity.this,
											"EVENT_APP_PERSONALIZATION",
											"THEME_CHANGED",
											newVal != null ? newVal.toString()
													: null, 0L);
						} else {
							MyLogger.d("SOSO",
									" Will not refresh theme since preference was not changed");
						}
						// Returning true lets the list store the new value.
						return true;
					}
				});
		appSettingsCategory.addPreference(themePreference);

		// add 'show news images' setting unless the device is low on memory
		final MyCustomCheckboxPreference showImagesPref = new MyCustomCheckboxPreference(
				this);
		showImagesPref.setKey("app_show_news_images");
		showImagesPref.setTitle(R.string.app_show_news_images);
		showImagesPref.setDefaultValue(true);
		showImagesPref
				.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

					@Override
					public boolean onPreferenceChange(Preference arg0,
							Object arg1) {
						// Any toggle, true or false, flags a refresh, since there is no stored
						// value to compare against here.
						refreshTheme();
						MyCommonUtils
								.logAnalyticsEvent(
										SettingsActivity.this,
										"EVENT_APP_PERSONALIZATION",
										"SHOW_IMAGES_IN_NEWS_SETTING_CHANGED",
										arg1 != null ? arg1.toString() : null,
										0L);
						return true;
					}
				});
		// The checkbox is always created, but it only appears on devices that are not in the
		// low-memory class, where its default of true applies.
		if (!MyCommonUtils.isLowMemClass(this)) {
			appSettingsCategory.addPreference(showImagesPref);
		}
		// add news font settings
		CharSequence[] newsFontEntries = { getResources().getString(R.string.small),
				getResources().getString(R.string.medium),
				getResources().getString(R.string.large),
				getResources().getString(R.string.xl) };
		// Values are font sizes as text, matched to labels by position: the default "20" is the
		// third entry, "large", and "30" is "xl".
		CharSequence[] newsFontEntryValues = { "14", "17", "20", "30" };
		MyCustomListPreference newsFontSize = new MyCustomListPreference(this, R.attr.font_plus_2, R.style.DialogCustomTheme2);
		newsFontSize.setKey("newsFontSize");
		newsFontSize.setTitle(R.string.newsFontSize);
		newsFontSize.setEntries(newsFontEntries);
		newsFontSize.setEntryValues(newsFontEntryValues);
		newsFontSize.setPersistent(true);
		newsFontSize.setDefaultValue("20");
		// save current font preference value
		final String newsFontSizePrefVal = mPrefs.getString(
				"newsFontSize", "-1");
		newsFontSize
				.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

					@Override
					public boolean onPreferenceChange(Preference arg0,
							Object arg1) {

						MyLogger.d(
								"SOSO",
								"CHANGED PREF:" + (String) arg1 + "=?"
										+ newsFontSizePrefVal);
						if (arg1 != null
								&& !((String) arg1).equals(newsFontSizePrefVal)) {
							refreshTheme();
							MyCommonUtils
									.logAnalyticsEvent(
											SettingsActivity.this,
											"EVENT_APP_PERSONALIZATION",
											"NEWS_FONT_SIZE_SETTING_CHANGED",
											arg1 != null ? arg1.toString()
													: null, 0L);
						} else {
							MyLogger.d("SOSO",
									" Will not refresh theme since preference was not changed");
						}
						return true;
					}
				});
		appSettingsCategory.addPreference(newsFontSize);

		newsColorPref = new ColorPickerPreference(this);
		newsColorPref.setTitle(R.string.news_color);
		newsColorPref.setKey("news_color");
		// The default is a color int with full alpha, because parseColor gives 0xFF as alpha for a
		// six-digit code.
		int defNewsColor = Color
				.parseColor("#B8C756");
		newsColorPref.setDefaultValue(defNewsColor);
		// save current news color preference value
		final int currentNewsColorPrefVal = mPrefs.getInt(
				"news_color", defNewsColor);
		newsColorPref
				.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference arg0,
							Object arg1) {
						MyLogger.d(
								"SOSO",
								"CHANGED PREF:" + (Integer) arg1 + "=?"
										+ currentNewsColorPrefVal);
						// Integer is unboxed before !=, so the compare is by value, not by object
						// identity.
						if (arg1 != null
								&& ((Integer) arg1) != currentNewsColorPrefVal) {
							refreshTheme();
							MyCommonUtils
									.logAnalyticsEvent(
											SettingsActivity.this,
											"EVENT_APP_PERSONALIZATION",
											"NEWS_COLOR_SETTING_CHANGED",
											arg1 != null ? String.format(
													"#%06X",
													(0xFFFFFF & ((Integer) arg1)))
													: "", 0L);
						} else {
							MyLogger.d("SOSO",
									" Will not refresh theme since preference was not changed");
						}
						return true;
					}
				});

		newsBGColorPref = new ColorPickerPreference(this);
		newsBGColorPref.setTitle(R.string.news_bg_color);
		newsBGColorPref.setKey("news_bg_color");
		// The default is looked up by resource name, so parseColor needs that color resource to
		// exist and to parse.
		int defNewsBGColor = Color.parseColor(MyCommonUtils
				.getColorResByName(SettingsActivity.this,
						"news_bg_color_default"));
		newsBGColorPref.setDefaultValue(defNewsBGColor);
		// save current news bg color preference value
		final int currentNewsBGColorPrefVal = mPrefs.getInt(
				"news_bg_color", -1);
		newsBGColorPref
				.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference arg0,
							Object arg1) {
						MyLogger.d(
								"SOSO",
								"CHANGED PREF:" + (Integer) arg1 + "=?"
										+ currentNewsBGColorPrefVal);
						if (arg1 != null
								&& ((Integer) arg1) != currentNewsBGColorPrefVal) {
							refreshTheme();
							MyCommonUtils
									.logAnalyticsEvent(
											SettingsActivity.this,
											"EVENT_APP_PERSONALIZATION",
											"NEWS_BACKGROUND_COLOR_SETTING_CHANGED",
											arg1 != null ? String.format(
													"#%06X",
													(0xFFFFFF & ((Integer) arg1)))
													: "", 0L);
						} else {
							MyLogger.d("SOSO",
									" Will not refresh theme since preference was not changed");
						}
						return true;
					}
				});

		// add weather color
		topicsColorPref = new ColorPickerPreference(this);
		topicsColorPref.setTitle(R.string.weather_color);
		topicsColorPref.setKey("weather_color");
		int defCarouselColor = Color
				.parseColor("#2888cc");
		topicsColorPref.setDefaultValue(defCarouselColor);
		// save current weather color preference value
		final int currentTopicsColorPrefVal = mPrefs.getInt(
				"weather_color", -1);
		topicsColorPref
				.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference arg0,
							Object arg1) {
						// The log shows the preference's default color, but the test below
						// compares against the value captured at startup.
						MyLogger.d(
								"SOSO",
								"CHANGED PREF:"
										+ (Integer) arg1
										+ "=?"
										+ ((ColorPickerPreference) arg0)
												.getDefaultColor());
						if (arg1 != null
								&& ((Integer) arg1) != currentTopicsColorPrefVal) {
							refreshTheme();
							MyCommonUtils
									.logAnalyticsEvent(
											SettingsActivity.this,
											"EVENT_APP_PERSONALIZATION",
											"WEATHER_COLOR_SETTING_CHANGED",
											arg1 != null ? String.format(
													"#%06X",
													(0xFFFFFF & ((Integer) arg1)))
													: "", 0L);
						} else {
							MyLogger.d("SOSO",
									" Will not refresh theme since preference was not changed");
						}
						return true;
					}
				});

		// The three color pickers are added together after all three listeners are set, in the
		// order news, background, weather.
		appSettingsCategory.addPreference(newsColorPref);
		appSettingsCategory.addPreference(newsBGColorPref);
		appSettingsCategory.addPreference(topicsColorPref);

		MyCustomPreferenceCategory widgetCategory = new MyCustomPreferenceCategory(
				this);
		widgetCategory.setTitle(R.string.widget);
		prefScreen.addPreference(widgetCategory);

		CharSequence[] entries = { getResources().getString(R.string.minutes_10),
				getResources().getString(R.string.minutes_20),
				getResources().getString(R.string.minutes_30),
				getResources().getString(R.string.minutes_60),
				getResources().getString(R.string.hours_2) };
		// Interval values look like minutes, matched to labels by position: "120" goes with the
		// two-hour label.
		CharSequence[] entryValues = { "10", "20", "30", "60", "120" };
		MyCustomListPreference newsUpdateInterval = new MyCustomListPreference(
				this,R.attr.schedule_icon, R.style.DialogCustomTheme2);
		newsUpdateInterval.setKey("newsUpdateInterval");
		newsUpdateInterval.setTitle(R.string.newsUpdateInterval);
		newsUpdateInterval.setEntries(entries);
		newsUpdateInterval.setEntryValues(entryValues);
		newsUpdateInterval.setPersistent(true);
		newsUpdateInterval.setDefaultValue("10");
		newsUpdateInterval
				.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference arg0,
							Object arg1) {
						// This change only logs analytics and never calls refreshTheme, so it
						// alone does not set the "themeChanged" result.
						MyCommonUtils
								.logAnalyticsEvent(
										SettingsActivity.this,
										"EVENT_APP_PERSONALIZATION",
										"WIDGET_UPDATE_INTERVAL_SETTING_CHANGED",
										arg1 != null ? arg1.toString() : "", 0L);
						return true;
					}
				});
		widgetCategory.addPreference(newsUpdateInterval);

		// The widget font size option only exists on Jelly Bean and later. On older devices the
		// key is never written from this screen.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			CharSequence[] widgetFontEntries = {
					getResources().getString(R.string.small),
					getResources().getString(R.string.medium),
					getResources().getString(R.string.large),
					getResources().getString(R.string.xl) };
			// The steps differ from the news font list: "20" is "medium" here, the default, while
			// for news it is "large".
			CharSequence[] widgetFontEntryValues = { "14", "20", "26", "30" };
			MyCustomListPreference widgetFontSize = new MyCustomListPreference(
					this, R.attr.font_plus_2, R.style.DialogCustomTheme2);
			widgetFontSize.setKey("widgetFontSize");
			widgetFontSize.setTitle(R.string.widgetFontSize);
			widgetFontSize.setEntries(widgetFontEntries);
			widgetFontSize.setEntryValues(widgetFontEntryValues);
			widgetFontSize.setPersistent(true);
			widgetFontSize.setDefaultValue("20");
			// save current font preference value
			final String widgetFontSizePrefVal = mPrefs.getString(
					"widgetFontSize", "-1");
			widgetFontSize
					.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

						@Override
						public boolean onPreferenceChange(Preference arg0,
								Object arg1) {

							MyLogger.d(
									"SOSO",
									"CHANGED PREF:" + (String) arg1 + "=?"
											+ widgetFontSizePrefVal);
							if (arg1 != null
									&& !((String) arg1).equals(widgetFontSizePrefVal)) {
								refreshTheme();
								MyCommonUtils
										.logAnalyticsEvent(
												SettingsActivity.this,
												"EVENT_APP_PERSONALIZATION",
												"WIDGET_FONT_SIZE_SETTING_CHANGED",
												arg1 != null ? arg1.toString()
														: null, 0L);
							} else {
								MyLogger.d("SOSO",
										" Will not refresh theme since preference was not changed");
							}
							return true;
						}
					});
			widgetCategory.addPreference(widgetFontSize);
		}

		// list selector and divider styling
		getListView().setSelector(R.drawable.default_button_selector);
		// Selector and divider are set after the whole list is built, so they style every row,
		// including the category headers.
		getListView().setDivider(
				getResources().getDrawable(R.drawable.default_list_divider));
	}

	/**
	 * Builds a resource name "prefix_name" and looks it up as a string in this package. If there
	 * is no such name, getIdentifier returns 0 and getString throws Resources.NotFoundException.
	 */
	public String getResByPrefix(String prefix, String name) {
		return getResources()
				.getString(
						this.getResources().getIdentifier(
								prefix + "_" + name, "string",
								getPackageName()));
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// Pairs with the registration in onCreate, so the store drops its reference to this
		// activity once it is destroyed.
		getPreferenceManager().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
	}

	/**
	 * Only sets the result. The caller sees code 1 and themeChanged=true when this activity
	 * finishes. Repeat calls replace the same result, and nothing here resets it.
	 */
	public void refreshTheme() {
		MyLogger.d("SOSO", "setting Refresh Theme Flag");
		Intent retInt = new Intent();
		retInt.putExtra("themeChanged", true);
		setResult(1, retInt);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		MyLogger.d("SOSO", "onConfigurationChanged SettingsActivity ");
		// Reapplies the app's chosen locale after each change, so rebuilt dialogs and labels keep
		// that language, not the system one.
		MyCommonUtils.updateAppConfigWithCurrentLocale(this);
		if (newsColorPref != null && newsColorPref.isDialogVisible()) {
			MyLogger.d("SOSO", "VV:" + newsColorPref.isDialogVisible());
			// Dismissing and then showing again rebuilds an open color dialog for the new
			// configuration. The same is done for each picker on its own.
			newsColorPref.dismissDialog();
			newsColorPref.showDialog(null);
		}
		if (newsBGColorPref != null && newsBGColorPref.isDialogVisible()) {
			MyLogger.d("SOSO", "VV:" + newsBGColorPref.isDialogVisible());
			newsBGColorPref.dismissDialog();
			newsBGColorPref.showDialog(null);
		}
		if (topicsColorPref != null && topicsColorPref.isDialogVisible()) {
			MyLogger.d("SOSO", "VV:" + topicsColorPref.isDialogVisible());
			topicsColorPref.dismissDialog();
			topicsColorPref.showDialog(null);
		}
		// The base handler runs last, after locale and dialogs are in place. From onCreate it gets
		// null.
		super.onConfigurationChanged(newConfig);
	}

	// google analytics
	@Override
	public void onStart() {
		super.onStart();
		// Starting tracking after super.onStart and stopping it after super.onStop keeps each
		// visible session of this screen as one analytics activity span.
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

}
