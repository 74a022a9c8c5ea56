package com.avos.mixbit;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.avos.mixbit.database.Project;
import com.avos.mixbit.project.ProjectManager;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * Shows a map at the last known position, asks GPS and network for a fresh fix, and saves the
 * venue the user picks to the current local project.
 */
public class ActivityLocation extends AvosBaseActivity implements LocationListener,
        ListFragmentVenues.VenuePickedListerner {
    private static final String TAG = ActivityLocation.class.getSimpleName();
    /**
     * 120000 ms; a fix this far apart in time from the current best counts as significantly newer
     * or older.
     */
    private static final int TWO_MINUTES = 1000 * 60 * 2;
    /**
     * 10000 ms, the minimum interval requested between updates from each provider.
     */
    private static final int TEN_SECONDS = 1000 * 10;
    private GoogleMap map;
    private SupportMapFragment mMapFragment;
    private LocationManager locationManager;
    private Location mCurrentBestLocation;
    private ImageView mCloseImgBtn;
    private ImageView mLocationBtn;
    private ProjectManager mProjectManager = null;
    private Project mProject = null;
    private ListFragmentVenues mVenueListFragment = null;
    /**
     * Guards reads and writes of mCurrentBestLocation in onLocationChanged.
     */
    private Object mLockCurrentBestLocation = new Object();

    /**
     * Returns the more recent of the GPS and network last known fixes. Returns null only when both
     * are null. If the times are equal, the GPS fix wins.
     */
    private Location getLastLocation(LocationManager lm) {
        Location loc = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        Location locnet = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        if (loc == null && locnet == null) {
            return null;
        } else if (loc == null) {
            return locnet;
        } else if (locnet != null) {
            if (loc.getTime() < locnet.getTime()) {
                return locnet;
            }
        }
        return loc;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location);

        // Init user interface
        mCloseImgBtn = (ImageView) findViewById(R.id.clip_play_close_img);
        mCloseImgBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        mLocationBtn = (ImageView) findViewById(R.id.location_btn);
        mLocationBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startLocationProviders();
            }
        });

        mMapFragment = ((SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.location_mapfragment));
        mVenueListFragment = (ListFragmentVenues) getSupportFragmentManager()
                .findFragmentById(R.id.location_venue_listfragment);
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        // try to get last known location to show map initially
        mCurrentBestLocation = getLastLocation(locationManager);

        // Without a cached fix, the map and list stay empty until the first live update arrives.
        // No marker is added in that case.
        if (mCurrentBestLocation != null) {
            map = mMapFragment.getMap();
            LatLng currentLocation = new LatLng(mCurrentBestLocation.getLatitude(),
                    mCurrentBestLocation.getLongitude());

            map.addMarker(new MarkerOptions().position(currentLocation).title("Current Location"));
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(currentLocation, 15));
            // Update the ListFragment screen
            mVenueListFragment.updateLocation(mCurrentBestLocation);
        }
    }

    /**
     * Recentres the map at zoom 15 and refreshes the venue list. It adds no marker.
     */
    private void notifyLocationChanged(Location loc) {
        // The map is only fetched in onCreate when a last known location exists
        if (map == null) {
            map = mMapFragment.getMap();
        }
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(
                new LatLng(loc.getLatitude(), loc.getLongitude()), 15));

        // Update the ListFragment screen
        mVenueListFragment.updateLocation(loc);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Updates are stopped while the screen is not visible and restarted in onResume.
        stopLocationProviders();
    }

    @Override
    public void onResume() {
        super.onResume();
        startLocationProviders();
    }

    @Override
    public void onLocationChanged(Location loc) {
        if (loc != null) {
            // Lock is precautionary, may not run into this issue
            synchronized (mLockCurrentBestLocation) {
                // The first non-null fix is always taken. Later fixes must pass isBetterLocation.
                if (mCurrentBestLocation == null)// no previous location
                // fix
                {
                    mCurrentBestLocation = loc;
                    notifyLocationChanged(mCurrentBestLocation);
                } else if (isBetterLocation(loc, mCurrentBestLocation)) {
                    mCurrentBestLocation = loc;
                    notifyLocationChanged(mCurrentBestLocation);
                }

            }
            // Providers stop after any non-null fix, even one that was rejected, so each start
            // yields at most one update. The location button or onResume starts them again.
            stopLocationProviders();
        }
    }

    /**
     * Registers every enabled provider at 10 s intervals with a 0 m minimum distance, so both GPS
     * and network may report. A toast is shown only when neither is enabled.
     */
    public void startLocationProviders() {
        boolean gpsProviderExists = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean networkProviderExists = locationManager
                .isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        if (gpsProviderExists) {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, TEN_SECONDS, 0,
                    this);
        }
        if (networkProviderExists) {
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, TEN_SECONDS,
                    0, this);
        }
        if (!gpsProviderExists && !networkProviderExists) {
            Toast.makeText(getBaseContext(),
                    "No location provider found. Please enable GPS, cellular network or WIFI.",
                    Toast.LENGTH_SHORT).show();
        }
    }

    public void stopLocationProviders() {
        // Also called from onVenuePicked. Removing a listener that is not registered has no
        // effect.
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    /**
     * Determines whether one Location reading is better than the current
     * Location fix
     * 
     * @param location
     *            The new Location that you want to evaluate
     * @param currentBestLocation
     *            The current Location fix, to which you want to compare the new
     *            one
     */
    protected boolean isBetterLocation(Location location, Location currentBestLocation) {
        boolean isBetterLocation;
        if (currentBestLocation == null) {
            // A new location is always better than no location
            isBetterLocation = true;
        } else {
            // Check whether the new location fix is newer or older
            long timeDelta = location.getTime() - currentBestLocation.getTime();
            // Example: timeDelta 150000 > 120000 makes the new fix better whatever its accuracy.
            // timeDelta -150000 makes it worse.
            boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
            boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
            boolean isNewer = timeDelta > 0;

            // If it's been more than two minutes since the current location,
            // use
            // the new location
            // because the user has likely moved
            if (isSignificantlyNewer) {
                isBetterLocation = true;
                // If the new location is more than two minutes older, it must be
                // worse
            } else if (isSignificantlyOlder) {
                isBetterLocation = false;
            } else {
                // Check whether the new location fix is more or less accurate
                int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation
                        .getAccuracy());
                boolean isLessAccurate = accuracyDelta > 0;
                boolean isMoreAccurate = accuracyDelta < 0;
                // Example: delta 220 > 200 is significantly less accurate, so it is rejected even
                // from the same provider.
                boolean isSignificantlyLessAccurate = accuracyDelta > 200;

                // Check if the old and new location are from the same provider
                boolean isFromSameProvider = isSameProvider(location.getProvider(),
                        currentBestLocation.getProvider());

                // Determine location quality using a combination of timeliness and accuracy
                // Wholesale replace if location is most accurate
                // Replace if location is newer and not significantly less accurate or is newer and
                // same provider but a bit less accurate
                isBetterLocation = isMoreAccurate || isNewer && !isLessAccurate
                        || isNewer && !isSignificantlyLessAccurate && isFromSameProvider;
            }
        }
        return isBetterLocation;
    }

    /** Checks whether two providers are the same */
    private boolean isSameProvider(String provider1, String provider2) {
        // Two null providers count as the same.
        if (provider1 == null) {
            return provider2 == null;
        }
        return provider1.equals(provider2);
    }

    /**
     * invoked after user has chosen a venueLocationInfo as a current Location venueLocationInfo item can be
     * null if no location specified
     */
    @Override
    public void onVenuePicked(String venueId, String venueName, String venueLocationInfo) {
        // Save
        mProjectManager = ProjectManager.getInstance(this);
        mProject = mProjectManager.getLocalCurrentProject();
        // A null venueId leaves the project unchanged, but the screen still closes.
        if (venueId != null) {
            mProject.setVenueId(venueId);
            mProject.setVenueTitle(venueName);
            mProjectManager.updateLocalProject(mProject);
        }
        stopLocationProviders();
        finish();
    }
}
