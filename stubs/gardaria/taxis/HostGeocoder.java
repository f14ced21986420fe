/*
 * Part of the stand-in for the phone that hosts the app (Robolectric plays Android): the phone's
 * geocoder. Robolectric keeps a geocoder's answer in each Geocoder, and Conn makes its own, so the
 * host's answer is kept here for every Geocoder: the addresses, or the error that it throws.
 * robolectric.properties registers it.
 */
package gardaria.taxis;

import android.location.Address;
import android.location.Geocoder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Answers every Geocoder's getFromLocation from one shared static list or error, ignoring the
 * coordinates; isPresent is always true, unlike Android.
 */
@Implements(Geocoder.class)
public class HostGeocoder {

	public static List<Address> addresses = new ArrayList<Address>();
	public static String error = null;

	@Implementation
	protected static boolean isPresent() {
		return true;
	}

	@Implementation
	protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) throws IOException {
		if (error != null) {
			throw new IOException(error);
		}
		return addresses.subList(0, Math.min(maxResults, addresses.size()));
	}

	public static void reset() {
		addresses = new ArrayList<Address>();
		error = null;
	}
}
