/*
 * Shows a list of venues for the place picker. Two inputs start a fresh backend request through
 * loadVenues: a location given to updateLocation, and any change to the search text. Empty text
 * asks for nearby venues, and other text asks for autocomplete matches. Only the reply for the
 * text current at the time replaces the adapter's items. A tapped row sends the venue's id, name
 * and location text to the host activity.
 */
package com.avos.mixbit;

import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.avos.mixbit.api.datalayer.ApiResponse;
import com.avos.mixbit.api.datalayer.AsyncApiResponseHandler;
import com.avos.mixbit.api.domain.FoursquareVenue;
import com.avos.mixbit.api.domain.FoursquareVenueLookup;
import com.avos.mixbit.utils.Utils;

/**
 * Venues near the last location given to updateLocation; text typed in the search box narrows
 * them through the backend's autocomplete. A tapped venue goes to the activity, which must
 * implement VenuePickedListerner.
 */
public class ListFragmentVenues extends ListFragment {
	private static final String TAG = ListFragmentVenues.class.getSimpleName();
	/**
	 * Upper bound passed to both lookup calls.
	 */
	private static final Long VENUE_LIMIT = 20L;

	/**
	 * The host activity must implement this, because onListItemClick casts getActivity() to it.
	 */
	public interface VenuePickedListerner {
		void onVenuePicked(String venueId, String venueName, String venueLocationInfo);
	}

	private ArrayAdapter<FoursquareVenue> mVenuesAdapter;
	/**
	 * Null until updateLocation is called; the lookups then get null coordinates.
	 */
	private Location mLocation;
	/**
	 * The latest text from the search box; null before any typing.
	 */
	private String mQuery;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mVenuesAdapter = new ArrayAdapter<FoursquareVenue>(getActivity(), R.layout.list_item_venue) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Reuses a recycled row when the list offers one, and inflates only when it
				// doesn't.
				View view = convertView != null ? convertView
						: LayoutInflater.from(getContext()).inflate(R.layout.list_item_venue, parent, false);
				FoursquareVenue venue = getItem(position);
				((TextView) view.findViewById(R.id.venue_id)).setText(venue.getId());
				((TextView) view.findViewById(R.id.venue_name)).setText(venue.getName());
				((TextView) view.findViewById(R.id.venue_location_info)).setText(venue.getLocationInfo());
				return view;
			}
		};
		setListAdapter(mVenuesAdapter);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.listfragment_venues, container, false);
		((EditText) view.findViewById(R.id.search_box)).addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable s) {
				mQuery = s.toString();
				loadVenues();
			}
		});
		return view;
	}

	public void updateLocation(Location location) {
		mLocation = location;
		loadVenues();
	}

	private void loadVenues() {
		// Captured so the reply can be matched against the text that was current when the request
		// was sent.
		final String query = mQuery;
		AsyncApiResponseHandler<FoursquareVenueLookup> apiCallback = new AsyncApiResponseHandler<FoursquareVenueLookup>() {
			public void onSuccess(FoursquareVenueLookup lookup) {
				// Only the reply to the latest text is shown.
				if (query != mQuery)
					return;
				// Clears before adding, so a reply with no items leaves an empty list.
				mVenuesAdapter.clear();
				if (lookup.getItems() != null)
					mVenuesAdapter.addAll(lookup.getItems());
			}

			public void onFail(ApiResponse response, String rawResponse) {
				// A failed request only logs; the items already shown stay.
				Log.w(TAG, String.format("Failed to load venues: %s", rawResponse));
			}
		};
		Double lat = mLocation != null ? mLocation.getLatitude() : null;
		Double lng = mLocation != null ? mLocation.getLongitude() : null;
		AvosBaseActivity activity = (AvosBaseActivity) getActivity();
		// Null or empty text, as after the box is cleared, falls back to the nearby lookup.
		if (Utils.isNullOrEmptyString(query)) {
			activity.getMixbitApi().lookupVenueAsync(lat, lng, VENUE_LIMIT, apiCallback);
		} else {
			activity.getMixbitApi().autocompleteVenueAsync(lat, lng, query, VENUE_LIMIT, apiCallback);
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// position indexes mVenuesAdapter directly; the list has no header rows.
		FoursquareVenue venue = mVenuesAdapter.getItem(position);
		((VenuePickedListerner) getActivity()).onVenuePicked(venue.getId(), venue.getName(), venue.getLocationInfo());
	}
}
