/*
 * Builds a notification settings screen in code, backed by the "settings" preferences that
 * NotificationService and NotificationsReciever read. One category holds enable, sound and
 * vibration checkboxes and an update-interval list. A second category lists notification topics,
 * loaded asynchronously, with an add icon that opens a topic dialog. Each change listener logs an
 * analytics event and accepts the change, except that switching notifications on is refused while
 * no notification topic is selected.
 */
package net.telritix.news.mobile.android.rss.lib;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.util.AttributeSet;
import android.util.Xml;
import android.view.View;
import android.view.Window;

import com.google.analytics.tracking.android.EasyTracker;

import java.util.HashMap;

import net.telritix.news.mobile.android.lib.R;

import org.xmlpull.v1.XmlPullParser;

public class NotificationSettingsActivity extends PreferenceActivity
		implements SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Never read or written in the code shown.
	 */
	private String langPrefix = "";

	@Override
	protected void onCreate(final Bundle icicle) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		final SharedPreferences mPrefs = getSharedPreferences("settings", MODE_PRIVATE);
		MyUtils.updateThemeFromPreference(this, mPrefs);
		final SourcesSqliteDBHelper myDbHelper = new SourcesSqliteDBHelper(
				getApplicationContext());
		// The database stays open here because the enable listener queries it later for selected
		// topics.
		myDbHelper.openDataBase();

		super.onCreate(icicle);
		// Set before any preference is created, so persistent values go to the "settings" file
		// instead of the default preference file.
		getPreferenceManager().setSharedPreferencesName("settings");
		getPreferenceManager().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(this);
		final PreferenceScreen prefScreen = getPreferenceManager()
				.createPreferenceScreen(this);

		// Notification Options
		final MyCustomPreferenceCategory mainCat = new MyCustomPreferenceCategory(
				this);
		mainCat.setTitle(R.string.notification_settings);
		mainCat.setLayoutResource(R.layout.preferece_category_layout);
		// enable Notifications
		final MyCustomCheckboxPreference enableNotification = new MyCustomCheckboxPreference(
				this);
		// These keys and defaults (false, true, true) match the ones NotificationService reads, so
		// an untouched setting means the same thing in both places.
		enableNotification.setKey("widget_notification");
		enableNotification.setTitle(R.string.enableNotification);
		enableNotification.setPersistent(true);
		enableNotification.setDefaultValue(false);
		enableNotification.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(final Preference preference, final Object newValue) {
				MyLogger.d("SOSO", "Preference Changed: onPreferenceChange");
				MyCommonUtils.logAnalyticsEvent(NotificationSettingsActivity.this, "EVENT_APP_PERSONALIZATION", "ENABLE_NOTIFICATIONS_SETTING_CHANGED", (newValue != null ? newValue.toString() : ""), 0L);
				// Inside onPreferenceChange, isChecked still reports the old value, so "not
				// checked" means the user is turning notifications on. Only that direction needs a
				// topic check.
				if (!((CheckBoxPreference) preference).isChecked()) {
					final HashMap<String, Integer> selectedNewsTopics = myDbHelper
							.getUserCheckedTopics("NOTIFICATION_TOPICS");
					MyLogger.d("SOSO", "Selected topics check: SIZE:" + selectedNewsTopics.size());
					// With no topics selected, the change is rejected by returning false and a
					// dialog explains that at least one topic is needed.
					if (selectedNewsTopics.size() == 0) {
						final CheckBoxPreference thispref = (CheckBoxPreference) preference;
						
						
						final MyCustomAlertDialog alert = new MyCustomAlertDialog(
								NotificationSettingsActivity.this, R.style.DialogCustomTheme2);
						alert.setCancelable(true);
						alert.setButton(getResources().getString(R.string.ok),
								new DialogInterface.OnClickListener() {
									public void onClick(
											final DialogInterface dialog,
											final int id) {
										// When OK is pressed, the box is checked anyway and the
										// list selection moves to position 5.
										thispref.setChecked(true);
										NotificationSettingsActivity.this
												.setSelection(5);
										dialog.cancel();
									}
								});
						alert.setMessage(getApplicationContext().getResources().getString(R.string.atleast_one_topic));
						alert.show();

						return false;
					}
				}
				return true;
			}
		});
		// enable Notifications Sound
		final MyCustomCheckboxPreference enableNotificationSound = new MyCustomCheckboxPreference(
				this);
		enableNotificationSound.setKey("widget_notification_sound");
		enableNotificationSound.setTitle(R.string.enableSound);
		enableNotificationSound.setDefaultValue(true);
		enableNotificationSound
				.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					public boolean onPreferenceChange(
							final Preference preference, final Object newValue) {
						MyCommonUtils.logAnalyticsEvent(NotificationSettingsActivity.this, "EVENT_APP_PERSONALIZATION", "NOTIFICATIONS_SOUND_SETTING_CHANGED", (newValue != null ? newValue.toString() : ""), 0L);
						return true;
					}
				});
		// enable Notifications Viberation
		final MyCustomCheckboxPreference enableNotificationViberation = new MyCustomCheckboxPreference(
				this);
		enableNotificationViberation.setKey("widget_notification_viberation");
		enableNotificationViberation.setTitle(R.string.enableViberation);
		enableNotificationViberation.setDefaultValue(true);
		enableNotificationViberation
				.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					public boolean onPreferenceChange(
							final Preference preference, final Object newValue) {
						MyCommonUtils.logAnalyticsEvent(NotificationSettingsActivity.this, "EVENT_APP_PERSONALIZATION", "NOTIFICATIONS_VIBRATION_SETTING_CHANGED", (newValue != null ? newValue.toString() : ""), 0L);
						return true;
					}
				});

		// The category is attached to the screen before its children are added, because a
		// preference group hands its manager to each child as the child is added.
		prefScreen.addPreference(mainCat);

		setPreferenceScreen(prefScreen);

		mainCat.addPreference(enableNotification);
		mainCat.addPreference(enableNotificationSound);
		mainCat.addPreference(enableNotificationViberation);

		// Set Notification Communication Interval
		final CharSequence[] entries = { getResources().getString(R.string.minutes_10), getResources().getString(R.string.minutes_20), getResources().getString(R.string.minutes_30), getResources().getString(R.string.minutes_60), getResources().getString(R.string.hours_2)};
		// Values are minutes. NotificationsReciever multiplies them by 60000, so "60" gives an
		// alarm every 3,600,000 ms. The default "10" matches the receiver's fallback.
		final CharSequence[] entryValues = { "10", "20", "30", "60", "120" };
		
		final XmlPullParser parser = getResources().getXml(R.xml.list_preference_theme_workaround);
		// The attribute set is only logged in this code; the list preference below gets its dialog
		// style from R.style.DialogCustomTheme2.
		final AttributeSet dialogThemeAtt = getASfromXML(parser);
		MyLogger.d("SOSO", "AS:" + dialogThemeAtt.toString() + " " + dialogThemeAtt.getAttributeCount() + " " + parser.getAttributeCount());
		final MyCustomListPreference connList = new MyCustomListPreference(
				this,R.attr.schedule_icon, R.style.DialogCustomTheme2);
		connList.setKey("notificationUpdateInterval");
		connList.setTitle(R.string.notificationUpdateInterval);
		connList.setEntries(entries);
		connList.setEntryValues(entryValues);
		connList.setPersistent(true);
		connList.setDefaultValue("10");
		connList.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(final Preference preference, final Object newValue) {
				MyCommonUtils.logAnalyticsEvent(NotificationSettingsActivity.this, "EVENT_APP_PERSONALIZATION", "NOTIFICATIONS_UPDATE_INTERVAL_SETTING_CHANGED", (newValue != null ? newValue.toString() : ""), 0L);
				return true;
			}
					});
		mainCat.addPreference(connList);
		
		// Add New Topic
		final View.OnClickListener iconClickListener = new View.OnClickListener() {
			public void onClick(final View view) {
				final MyCustomAddTopicsDialog addDialog = new MyCustomAddTopicsDialog(
						NotificationSettingsActivity.this, R.style.DialogCustomTheme2,
						"NOTIFICATION_TOPICS", NotificationSettingsActivity.this);
				addDialog.show();
			}
		};

		final MyCustomPreferenceCategory notificationTopics = new MyCustomPreferenceCategory(
				this, R.drawable.plus_add_new_icon, iconClickListener);
		notificationTopics.setTitle(R.string.notificationTopics);
		prefScreen.addPreference(notificationTopics);
		notificationTopics.setLayoutResource(R.layout.preferece_category_layout);
		
		// Topic rows are added to the notificationTopics category by the async task after the
		// screen is already shown.
		MyCommonUtils.executeAsyncTask(new TopicsLoadingAsyncTask(this), this,
				notificationTopics,"NOTIFICATION_TOPICS");
		
		getListView().setDivider(
				getResources().getDrawable(R.drawable.default_list_divider));
	}
	
	/**
	 * Advances the parser until the first start tag named "style" and returns an attribute view of
	 * that tag. It returns null if the document ends first. Parse exceptions are swallowed and the
	 * scan continues.
	 */
	public static AttributeSet getASfromXML(final XmlPullParser parser) {
		// XmlPullParser.END_DOCUMENT is 1. The loop is do-while, so at least one next() call
		// happens anyway.
		int type = 1;
		
		do {
			try {
				type = parser.next();
				
				
			    if (type==XmlPullParser.START_TAG && parser.getName().equals("style")) {
			        return Xml.asAttributeSet(parser);
			    }
			}
			catch(final Exception e) {
				
			}
		}
		while (type!=XmlPullParser.END_DOCUMENT);

		return null;
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	@Override
	protected void onDestroy() {
		// Pairs with the registration in onCreate, so the destroyed activity is not kept as a
		// listener.
		getPreferenceManager().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	/**
	 * Required by the listener interface; changes are handled by the per-preference listeners
	 * instead.
	 */
	public void onSharedPreferenceChanged(
			final SharedPreferences sharedPreferences, final String key) {

	}

	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		MyLogger.d("SOSO", "onConfigurationChanged NotificationSettingsActivity ");
		MyCommonUtils.updateAppConfigWithCurrentLocale(this);

		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Analytics activity tracking is started and stopped in matching onStart and onStop calls.
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}
}
