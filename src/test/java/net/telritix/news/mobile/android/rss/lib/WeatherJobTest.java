/*
 * Drives the main activity's weather tab through three sources of the forecast place and checks
 * the URL each time loads in the web view. With no SIM country and no location the place is
 * Australia, then a SIM country ISO, then a geocoded last known location. Each change is followed
 * by a refresh click and a poll of the last loaded URL. DeviceGeocoder replaces Geocoder lookups
 * with one static address list, so the test can set what any geocoder the app creates returns.
 */
package net.telritix.news.mobile.android.rss.lib;

import static net.telritix.news.mobile.android.rss.lib.TestSupport.app;
import static net.telritix.news.mobile.android.rss.lib.TestSupport.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.telritix.news.mobile.android.lib.R;
import net.telritix.news.mobile.android.rss.lib.fragments.WeatherFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
public class WeatherJobTest {
	/**
	 * Prefix of the expected URL. Tests match through the '&' after the place, so the whole query
	 * value is checked in its URL-encoded form: a space as '+', a comma as %2C.
	 */
	static final String FRAME = "http://i.wund.com/cgi-bin/findweather/getForecast?query=";

	@Test
	@Config(shadows = DeviceGeocoder.class)
	public void weatherTabLoadsTheForecastOfTheCountryStringThenSimThenLocation() throws Exception {
		WeatherFragment.FINAL_WEATHER_URL = null; // the app's static, kept across tests
		// Reset together with the URL so the fragment starts each run from the same state.
		WeatherFragment.isLoading = false;
		// Only the copied database and the preferences are needed here, so the helper's open
		// connection is closed at once.
		TestSupport.installedApp().close();
		shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
		TelephonyManager tm = (TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setSimCountryIso(""); // no SIM
		TelritixNewsActivity main = Robolectric.buildActivity(TelritixNewsActivity.class).setup().get();

		main.findViewById(R.id.topicsTabBut).performClick();
		// Runs the main-thread work posted by the click before the web view is looked up.
		shadowOf(Looper.getMainLooper()).idle();
		WebView web = (WebView) main.findViewById(R.id.weatherWebView);
		// String.valueOf turns a null URL, before any load, into "null", which fails the check and
		// keeps the poll going instead of throwing.
		waitFor(() -> String.valueOf(shadowOf(web).getLastLoadedUrl()).startsWith(FRAME + "Australia&")); // `country` AU

		// ISO "nz" is expected to load as "New+Zealand", the country name with its space encoded.
		shadowOf(tm).setSimCountryIso("nz");
		main.findViewById(R.id.refreshNewsImageButton).performClick();
		waitFor(() -> shadowOf(web).getLastLoadedUrl().startsWith(FRAME + "New+Zealand&"));

		// The SIM is cleared again so the place has to come from the location.
		shadowOf(tm).setSimCountryIso("");
		shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, new Location(LocationManager.NETWORK_PROVIDER));
		Address address = new Address(Locale.US);
		address.setAddressLine(0, "Sydney");
		address.setAddressLine(1, "Australia");
		// Two address lines, "Sydney" and "Australia", are expected joined by a comma:
		// "Sydney%2CAustralia".
		DeviceGeocoder.addresses = Arrays.asList(address);
		main.findViewById(R.id.refreshNewsImageButton).performClick();
		waitFor(() -> shadowOf(web).getLastLoadedUrl().startsWith(FRAME + "Sydney%2CAustralia&"));
	}

	/** The device's geocoder (Robolectric's keeps addresses per instance; the app makes a new one each time). */
	@Implements(Geocoder.class)
	public static class DeviceGeocoder {
		/**
		 * Static, so every Geocoder instance sees the same list; empty until a test sets it.
		 */
		static List<Address> addresses = new ArrayList<>();

		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int max) {
			// Ignores the coordinates and the max count.
			return addresses;
		}
	}
}
