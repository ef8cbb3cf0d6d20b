/*
 * Shows live train positions on a Google map and, when a train marker is tapped, draws that
 * train's route with station markers. onCreate restores or derives the start camera position,
 * language and station, checks Play services and requests the map. onMapReady wires the marker and
 * info-window listeners and calls loadTrains. loadTrains fetches positions on a background thread,
 * builds tinted icons, then on the UI thread clears the map, re-adds markers and redraws the
 * selected route from selectedMarkerTag and selectedStations. A TimedHandlerUtil repeats the load
 * every 60 seconds; onPause stops it and onResume resumes it.
 */
package com.elvitra.tagtavlan;

import android.animation.Animator;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.Display;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class MapActivity extends BaseActivity implements OnMapReadyCallback {
	private GoogleMap map;
	private LatLng startPosition;
	private String stationSignature;
	private String stationName;
	/**
	 * Zoom applied in onMapReady only when above 4; otherwise only the position is moved.
	 */
	private float startZoom;
	/**
	 * Set by the toolbar up button so onBackPressed plays the exit animation even when this
	 * activity is the task root.
	 */
	private boolean upNavigation = false;
	AdView adView;
	private SharedPreferences preferences;
	Snackbar infoSnackbar;
	String language;
	/**
	 * Blocks overlapping fetches: set before the worker starts and cleared in its finally block.
	 */
	boolean loading = false;
	TimedHandlerUtil refreshTimer = null;
	private boolean paused = false;
	/**
	 * Stays -1 until the first fetch finishes; onResume compares against it to decide whether the
	 * data is older than 60 seconds.
	 */
	long lastRefreshMillis = -1;
	/**
	 * Station markers of the route currently drawn; removed and cleared whenever the selection
	 * changes or the info window closes.
	 */
	List stationMarkers = new ArrayList<>();
	/**
	 * Next stop location code per train id, replaced as a whole on each load; showSelectedRoute
	 * uses it to place the train between stations.
	 */
	HashMap nextStopsByTrain = new HashMap<>();
	/**
	 * Stations of the drawn route, or null; kept across refreshes so loadTrains can redraw the
	 * route after clearing the map.
	 */
	List selectedStations = null;
	Polyline pastRoute;
	Polyline upcomingRoute;
	/**
	 * Tag of the marker whose info window is open; MarkerTag.equals matches on id, name and
	 * scheduled date, so the same train is found again among freshly built markers.
	 */
	MarkerTag selectedMarkerTag;
	/**
	 * Ensures the banner is requested at most once, after the first successful fetch.
	 */
	boolean adRequested = false;
	boolean adsRemoved = false;

	/**
	 * Fetches train positions off the UI thread and replaces every train marker on the map;
	 * scheduledRefresh marks timer calls, which are skipped while paused and fail silently on
	 * unknown errors.
	 */
	final void loadTrains(GoogleMap map, final boolean scheduledRefresh) {
		// && binds tighter than ||, so this is (scheduledRefresh && paused) || loading: a manual
		// call still runs while paused, but any call during a running fetch is dropped.
		if (scheduledRefresh && paused || loading) {
			return;
		}
		try {
			if (infoSnackbar != null) {
				infoSnackbar.dismiss();
			}
		} catch (Exception ignored) {
			Common.ignoreException(ignored);
		}
		// Set on the calling thread before the worker starts, so a second call arriving before the
		// worker runs is already rejected.
		loading = true;
		final GoogleMap innerMap = map;
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Blocking network call; a null trains array is turned into an exception below
					// so it takes the same error path as a failed fetch.
					TSDTO.Map trainMapModel = DataFetcher.fetchMap(MapActivity.this, language);
					if (trainMapModel.trains != null) {
						List markerOptions = new ArrayList<>(trainMapModel.trains.length);
						final List markerTags = new ArrayList<>(trainMapModel.trains.length);
						// Icon cache lives for one load and is keyed by colour and shape, so ten
						// trains in two colours decode and tint only two bitmaps.
						HashMap iconsCache = new HashMap<>(20);
						// Built locally and swapped into the field only on the UI thread, so
						// showSelectedRoute never sees a half-filled map.
						final HashMap nextStopsByTrain = new HashMap<>();
						for (TSDTO.Train train : trainMapModel.trains) {
							final String markerTitle;
							// Trains with a negative rotation get no marker at all.
							if (train.rot < 0) {
								continue;
							} else if (train.name != null && train.name.length() > 0) {
								markerTitle = String.format(getString(R.string.train_with_name), train.name, train.id);
							} else {
								markerTitle = String.format(getString(R.string.train_without_name), train.id);
							}
							BitmapDescriptor icon;
							String key = train.color + "_" + (train.rot >= 0 ? "1" : "0");
							if (iconsCache.containsKey(key)) {
								icon = (BitmapDescriptor) iconsCache.get(key);
							} else {
								Bitmap bmp = BitmapFactory.decodeResource(getResources(), train.rot >= 0 ? R.drawable.ic_keyboard_arrow_up_white_36dp : R.drawable.ic_circle_filled_white_24dp);
								// The copy gives a mutable ARGB_8888 bitmap that the Canvas below
								// can draw into.
								bmp = bmp.copy(Bitmap.Config.ARGB_8888, true);
								if (train.rot < 0) {
									// Shrinks to 70 percent with int truncation, e.g. a 48 px side
									// becomes 33 px (33.6 truncated).
									bmp = Bitmap.createScaledBitmap(bmp, (int) (bmp.getWidth() * 0.7f), (int) (bmp.getHeight() * 0.7f), true);
								}
								// parseColor throws on an unparseable colour string, which aborts
								// the whole load and reaches the catch block below.
								int tintColor = Color.parseColor(train.color);
								// Worked example for #3366CC: inverseRed is 204, the red offset is
								// 204 - 255 = -51, white 255 becomes 204, and the second pass
								// gives 255 - 204 = 51, which is 0x33.
								int inverseRed = 255 - Color.red(tintColor);
								int inverseGreen = 255 - Color.green(tintColor);
								int inverseBlue = 255 - Color.blue(tintColor);
								Paint paint = new Paint();
								// The first pass takes the train colour from each RGB channel, so
								// white becomes 255 minus the colour. The second pass inverts RGB,
								// giving the colour. Alpha is left untouched by both, so the icon
								// keeps its shape.
								ColorMatrix colorMatrix = new ColorMatrix(new float[]{
										1, 0, 0, 0, inverseRed - 255,
										0, 1, 0, 0, inverseGreen - 255,
										0, 0, 1, 0, inverseBlue - 255,
										0, 0, 0, 1, 0
								});
								paint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
								Canvas canvas = new Canvas(bmp);
								// Draws the bitmap onto its own canvas through the filter,
								// rewriting its pixels in place.
								canvas.drawBitmap(bmp, 0, 0, paint);
								colorMatrix = new ColorMatrix(new float[]{
										-1, 0, 0, 0, 255,
										0, -1, 0, 0, 255,
										0, 0, -1, 0, 255,
										0, 0, 0, 1, 0
								});
								paint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
								canvas.drawBitmap(bmp, 0, 0, paint);
								icon = BitmapDescriptorFactory.fromBitmap(bmp);
								iconsCache.put(key, icon);
							}
							// Flat, centre-anchored markers turn about their centre by train.rot
							// degrees and stay aligned with the map when it is rotated or tilted.
							MarkerOptions markerOption = new MarkerOptions()
									.position(new LatLng(train.lat, train.lng))
									.rotation(train.rot)
									.icon(icon)
									.anchor(0.5f, 0.5f)
									.title(markerTitle)
									.flat(true);
							markerOptions.add(markerOption);
							// Options and tags are filled in parallel, so index i of one matches
							// index i of the other on the UI thread.
							markerTags.add(new MarkerTag(train.id, markerTitle, train.schedDate, train.next));
							nextStopsByTrain.put(train.id, train.next);
						}
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								RelativeLayout contentView = findViewById(R.id.map_container);
								TextView infoView = findViewById(R.id.map_info);
								final ProgressBar loadingBar = findViewById(R.id.map_loading);
								// The selection is captured before clear(), which removes every
								// marker and polyline, so the same train's route can be redrawn
								// below.
								MarkerTag savedTag = selectedMarkerTag;
								List savedStations = selectedStations;
								innerMap.clear();
								MapActivity.this.nextStopsByTrain = nextStopsByTrain;
								for (int i = 0; i < markerOptions.size(); ++i) {
									MarkerOptions markerOption = (MarkerOptions) markerOptions.get(i);
									MarkerTag markerTag = (MarkerTag) markerTags.get(i);
									Marker marker = innerMap.addMarker(markerOption);
									marker.setTag(markerTag);
									// adjust anchor point depending on marker rotation
									double rotRad = -marker.getRotation() * Math.PI / 180;
									float rotScaleX = 0.5f;
									float rotScaleY = 0.5f;
									float r = 0.5f;
									// The info window anchor lies on a circle of radius 0.5 around
									// the image centre, counter-rotated by the marker rotation so
									// the window sits on the screen-top side: rotation 0 gives
									// (0.5, 0), top centre; rotation 90 gives (0, 0.5), the left
									// edge, which faces up after the clockwise turn.
									float fx = (float) (rotScaleX + r * Math.sin(rotRad));
									float fy = (float) (rotScaleY - r * Math.cos(rotRad));
									marker.setInfoWindowAnchor(fx, fy);
									// handle selection
									if (savedTag != null && !savedTag.equals("") && savedTag.equals(marker.getTag())) {
										marker.showInfoWindow();
										selectedMarkerTag = savedTag;
										if (savedStations != null) {
											String trainId = markerTag.trainId;
											LatLng position = markerOption.getPosition();
											// Redraws the route using the train's new position
											// from this load.
											showSelectedRoute(innerMap, savedStations, savedTag, trainId, position);
										}
									}
								}
								// Server message plus the update time, formatted in Stockholm
								// time; it is shown only when the server message is non-empty.
								String info = trainMapModel.info + "\n" + getString(R.string.updated) + ": ";
								Calendar calendar = Calendar.getInstance(Locale.GERMANY);
								calendar.setTimeZone(TimeZone.getTimeZone("Europe/Stockholm"));
								// The timestamp is a long in seconds, so its value in milliseconds
								// cannot overflow.
								calendar.setTimeInMillis(trainMapModel.timestamp * 1000L);
								String time = DateFormat.format("yyyy-MM-dd HH:mm:ss", calendar).toString();
								info += time;
								if (!(trainMapModel.info == null || trainMapModel.info.length() <= 0)) {
									infoView.setText(info);
									infoView.setVisibility(View.VISIBLE);
								} else {
									infoView.setVisibility(View.GONE);
								}
								// On the first load the loading bar is still visible, so the
								// content fades in over 100 ms while the bar fades out; later
								// loads find the bar GONE and just keep the content visible.
								if (loadingBar.getVisibility() != View.GONE) {
									contentView.setAlpha(0.0f);
									contentView.setVisibility(View.VISIBLE);
									contentView.animate().alpha(1.0f).setDuration(100);
									loadingBar.animate().alpha(0.0f).setDuration(100).setListener(new Animator.AnimatorListener() {
										@Override
										public void onAnimationStart(Animator animation) {
										}

										@Override
										public void onAnimationEnd(Animator animation) {
											loadingBar.setVisibility(View.GONE);
										}

										@Override
										public void onAnimationCancel(Animator animation) {
											loadingBar.setVisibility(View.GONE);
										}

										@Override
										public void onAnimationRepeat(Animator animation) {
										}

									});
								} else {
									loadingBar.setVisibility(View.GONE);
									contentView.setVisibility(View.VISIBLE);
								}
								// Ads are shown when an override is set and is false, or when no
								// override is set and ads were not removed; onCreate uses the same
								// condition to initialize MobileAds.
								if (!adRequested && (((Tagtavlan) getApplication()).isUserOverrideSet() && !((Tagtavlan) getApplication()).isUserOverride() || !((Tagtavlan) getApplication()).isUserOverrideSet() && !adsRemoved)) {
									adRequested = true;
									adView = findViewById(R.id.ad_view_map);
									AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
									AdRequest adRequest = adRequestBuilder.addNetworkExtrasBundle(AdMobAdapter.class, Common.createNonPersonalizedAdsBundle()).build();
									adView.loadAd(adRequest);
								}
							}
						});
					} else {
						// This message becomes the snackbar text in the catch block when the load
						// was not scheduled.
						throw new Exception(getString(R.string.unknown_error_map));
					}
				} catch (final Exception ex) {
					// The error is mapped to a snackbar message by matching text in the exception
					// message.
					Common.ignoreException(ex);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							View root = findViewById(R.id.map_root);
							// Connectivity is checked first, so offline always shows the
							// no-network message whatever the exception says.
							if (!Common.isNetworkConnected(MapActivity.this)) {
								infoSnackbar = Common.showSnackbar(root, adView, getString(R.string.no_network), Snackbar.LENGTH_INDEFINITE, true);
							} else if (ex.getMessage() != null) {
								if (ex.getMessage().contains("timeout") || ex.getMessage().contains("timed out")) {
									infoSnackbar = Common.showSnackbar(root, adView, getString(R.string.timeout), Snackbar.LENGTH_INDEFINITE, true);
								} else if (ex.getMessage().contains("to resolve")) {
									infoSnackbar = Common.showSnackbar(root, adView, getString(R.string.connection_error), Snackbar.LENGTH_INDEFINITE, true);
								} else if (ex.getMessage().equals("No/invalid response.")) {
									infoSnackbar = Common.showSnackbar(root, adView, getString(R.string.no_response), Snackbar.LENGTH_INDEFINITE, true);
								} else {
									// unknown error during scheduled refresh, retry silently
									if (!scheduledRefresh) {
										infoSnackbar = Common.showSnackbar(root, adView, ex.getMessage(), Snackbar.LENGTH_INDEFINITE, true);
									}
								}
							} else {
								// unknown error during scheduled refresh, retry silently
								if (!scheduledRefresh) {
									infoSnackbar = Common.showSnackbar(root, adView, getString(R.string.unknown_error_map), Snackbar.LENGTH_INDEFINITE, true);
								}
							}
							// Hides the loading bar so a failed first load does not leave the
							// spinner running.
							findViewById(R.id.map_loading).setVisibility(View.GONE);
						}
					});
				} finally {
					// Runs on the worker thread after success or failure; the UI runnables posted
					// above may still be pending at this point.
					loading = false;
					// Stamped even on failure, so onResume will not refetch at once after a recent
					// failed load.
					lastRefreshMillis = System.currentTimeMillis();
					// The timer is created lazily on the first completed load and posts to the
					// main looper; its calls pass true, so they are skipped while paused.
					if (refreshTimer == null) {
						refreshTimer = new TimedHandlerUtil(new Runnable() {
							@Override
							public void run() {
								loadTrains(innerMap, true);
							}
						}, new Handler(Looper.getMainLooper()));
					}
					// Restarted after every load, so the next refresh comes 60 seconds after this
					// one ends rather than after it began.
					refreshTimer.restart(60000L);
				}
			}
		});
		thread.start();
	}

	/**
	 * Draws station markers plus a solid past path and a dashed upcoming path for one train, but
	 * only while tagObj still equals selectedMarkerTag, so results for a train the user has since
	 * deselected are dropped.
	 */
	final void showSelectedRoute(GoogleMap googleMap, List stationsOnRoute, Object tagObj, String trainId, LatLng trainPos) {
		if (selectedMarkerTag != null && selectedMarkerTag.equals(tagObj)) {
			BitmapDescriptor stationMarkerBmp = BitmapDescriptorFactory.fromResource(R.drawable.marker_station);
			BitmapDescriptor stationMarkerVisitedBmp = BitmapDescriptorFactory.fromResource(R.drawable.marker_station_visited);
			List<LatLng> pathPast = new ArrayList<>(stationsOnRoute.size() + 1);
			List<LatLng> pathFuture = new ArrayList<>(stationsOnRoute.size() + 1);
			// set once the stations ahead of the train are reached
			boolean afterTrain = false;
			for (int i = 0; i < stationsOnRoute.size(); ++i) {
				SJDTO.Station sjStation = (SJDTO.Station) stationsOnRoute.get(i);
				LatLng latLng = new LatLng(sjStation.Latitude, sjStation.Longitude);
				if (!afterTrain) {
					pathPast.add(latLng);
				} else {
					pathFuture.add(latLng);
				}
				// Stations before the train count as visited; stations after it count as visited
				// only when within 0.00025 degrees of the train in both latitude and longitude.
				boolean visited = !afterTrain;
				if (!visited && trainPos != null) {
					if (Math
							.abs(trainPos.latitude - latLng.latitude) < 0.00025 && Math
							.abs(trainPos.longitude - latLng.longitude) < 0.00025
					) {
						visited = true;
					}
				}
				Marker marker = googleMap.addMarker(new MarkerOptions()
						.anchor(0.5f, 0.5f)
						.position(latLng)
						.icon(visited ? stationMarkerVisitedBmp : stationMarkerBmp)
				);
				marker.setFlat(true);
				// Keeps station markers above markers with the default z-index, such as the train
				// markers.
				marker.setZIndex(1000);
				stationMarkers.add(marker);
				// The train is placed after station i when station i+1 is its next stop, or when i
				// is 0 and station 0 itself is the next stop; otherwise the loop continues. For
				// route A, B, C with next stop B, the train point follows A and B, C go into the
				// future path; if no station matches, every station stays in the past path.
				if (!afterTrain) {
					// add train position before first unvisited station
					if (stationsOnRoute.size() <= i + 1 || !TextUtils
							.equals(((String) nextStopsByTrain.get(trainId)), ((SJDTO.Station) stationsOnRoute.get(i + 1)).LocationCode)
					) {
						if (i != 0 || !TextUtils
								.equals(((String) nextStopsByTrain.get(trainId)), ((SJDTO.Station) stationsOnRoute.get(i)).LocationCode)
						) {
							continue;
						}
					}
					// The train point is added only when its position is known and neither
					// neighbouring station is a restricted region; otherwise the path joins the
					// stations directly.
					if (trainPos != null && !isRestrictedRegion(sjStation.LocationCode) && (stationsOnRoute
							.size() <= i + 1 || !isRestrictedRegion(((SJDTO.Station) stationsOnRoute.get(i + 1)).LocationCode))
					) {
						pathPast.add(trainPos);
					}
					afterTrain = true;
				}
			}
			// The dashed path starts at the last past point (the train or the last passed
			// station), so the two lines meet.
			if (pathPast.size() > 0 && pathFuture.size() > 0) {
				pathFuture.add(0, pathPast.get(pathPast.size() - 1));
			}
			pastRoute = googleMap.addPolyline(new PolylineOptions()
					.addAll(pathPast)
					.width(6)
					.color(ContextCompat.getColor(this, R.color.colorMap))
			);
			upcomingRoute = googleMap.addPolyline(new PolylineOptions()
					.addAll(pathFuture)
					.width(6)
					.color(ContextCompat.getColor(this, R.color.colorMap))
					.pattern(Common.dashPattern)
			);
			// Stored so loadTrains can redraw this route after the next refresh clears the map.
			selectedStations = stationsOnRoute;
		}
	}

	private static boolean isRestrictedRegion(String locationCode) {
		return Common.isRestrictedRegion(locationCode);
	}

	/**
	 * Request code 1 is the detail screen opened from an info window; on RESULT_OK its result is
	 * passed on and this activity finishes.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1) {
			if (resultCode == RESULT_OK) {
				setResult(resultCode, data);
				finish();
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Below UPSIDE_DOWN_CAKE the slide-out animation is played unless this is the task root
		// left without up navigation.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
			if (isTaskRoot() && !upNavigation) {
				// Intentionally left blank
			} else {
				overridePendingTransition(R.anim.enter_from_left, R.anim.exit_out_right);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_map);
		// The "start_position" key marks a saved state; when present, every value comes from it
		// instead of preferences and the intent.
		if (savedInstanceState != null && savedInstanceState.containsKey("start_position")) {
			startPosition = savedInstanceState.getParcelable("start_position");
			stationSignature = savedInstanceState.getString("station_signature");
			stationName = savedInstanceState.getString("station_name");
			startZoom = savedInstanceState.getFloat("start_zoom");
			language = savedInstanceState.getString("language");
		} else {
			// The "locale" preference wins unless it is "DEFAULT"; otherwise the system language
			// is used. Lowercasing with Locale.US avoids locale-specific case rules.
			String storedLanguage = PreferenceManager.getDefaultSharedPreferences(this).getString("locale", "DEFAULT");
			if (!storedLanguage.equals("DEFAULT")) {
				language = storedLanguage.toLowerCase(Locale.US);
			} else {
				try {
					language = Locale.getDefault().getLanguage().toLowerCase(Locale.US);
				} catch (final Exception ignored) {
					Common.ignoreException(ignored);
					// use default
					language = "sv";
				}
			}
			if (getIntent() != null && getIntent().hasExtra("start_position")) {
				startPosition = getIntent().getParcelableExtra("start_position");
				// An intent carrying a null start_position falls back to a wide view at zoom 4; a
				// real position gets zoom 8.5.
				if (startPosition == null) {
					// use default, Sweden
					startPosition = new LatLng(62.173276, 14.942265);
					startZoom = 4.0f;
				} else {
					startZoom = 8.5f;
				}
				stationSignature = getIntent().getStringExtra("station_signature");
				stationName = getIntent().getStringExtra("station_name");
			} else {
				// use default, Stockholm
				startPosition = new LatLng(62.387500, 16.325556);
				stationSignature = "Cst";
				stationName = "Stockholm C";
				startZoom = 4.0f;
			}
		}
		loadPreferences();
		Toolbar toolbar = findViewById(R.id.map_toolbar);
		toolbar.setTitle(getString(R.string.action_map));
		setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
		Display dpy = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		float fontScale = getResources().getConfiguration().fontScale;
		int rotation = dpy.getRotation();
		// The toolbar height is adjusted only in portrait with a font scale above 1.
		if (rotation != Surface.ROTATION_90 && rotation != Surface.ROTATION_270 && fontScale > 1.0f) {
			Common.fitToolbarHeight(toolbar);
		}
		// When ads are not shown the banner is hidden now; otherwise loadTrains requests it after
		// the first successful fetch.
		if (((Tagtavlan) getApplication()).isUserOverrideSet() && !((Tagtavlan) getApplication()).isUserOverride() || !((Tagtavlan) getApplication()).isUserOverrideSet() && !adsRemoved) {
			MobileAds.initialize(this);
		} else {
			adView = findViewById(R.id.ad_view_map);
			adView.setVisibility(View.GONE);
		}
		View root = findViewById(R.id.map_root);
		final View loadingView = findViewById(R.id.map_loading);
		GoogleApiAvailability gApi = GoogleApiAvailability.getInstance();
		// The map is requested only when Play services are available; in every other case a
		// snackbar is shown, onMapReady never runs, and so no trains are loaded.
		switch (gApi.isGooglePlayServicesAvailable(this)) {
			case ConnectionResult.SUCCESS:
				SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
				mapFragment.getMapAsync(this);
				break;
			case ConnectionResult.SERVICE_MISSING:
				infoSnackbar = Common.showSnackbar(root, adView, getString(R.string.map_error_service_missing), Snackbar.LENGTH_INDEFINITE, true);
				loadingView.setVisibility(View.GONE);
				break;
			case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
				infoSnackbar = Common.showSnackbar(root, adView, getString(R.string.map_error_service_update), Snackbar.LENGTH_INDEFINITE, true);
				loadingView.setVisibility(View.GONE);
				break;
			default:
				infoSnackbar = Common.showSnackbar(root, adView, getString(R.string.map_error_service_unknown), Snackbar.LENGTH_INDEFINITE, true);
				loadingView.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == android.R.id.home) {
			// As task root, TrainListActivity is started first so that going up lands there
			// instead of leaving the app.
			if (isTaskRoot()) {
				Intent upIntent = new Intent(this, TrainListActivity.class);
				startActivity(upIntent);
			}
			upNavigation = true;
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		this.map = googleMap;
		// Returning null from getInfoWindow makes the map use its default frame around
		// getInfoContents.
		googleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
			@Nullable
			@Override
			public View getInfoWindow(Marker marker) {
				return null;
			}

			@Nullable
			@Override
			public View getInfoContents(Marker marker) {
				View infoContent = getLayoutInflater().inflate(R.layout.info_window, null);
				infoContent.setAlpha(0.2f);
				if (marker.getTitle() != null) {
					TextView titleTextView = infoContent.findViewById(R.id.title);
					titleTextView.setText(marker.getTitle());
				}
				return infoContent;
			}
		});
		// A tap clears the previous route at once, then fetches the tapped train's stops on a
		// background thread; returning false keeps the map's default tap behaviour of centring and
		// opening the info window.
		googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
			@Override
			public boolean onMarkerClick(Marker marker) {
				selectedMarkerTag = (MarkerTag) marker.getTag();
				selectedStations = null;
				if (pastRoute != null) {
					pastRoute.remove();
					pastRoute = null;
				}
				if (upcomingRoute != null) {
					upcomingRoute.remove();
					upcomingRoute = null;
				}
				if (stationMarkers != null && stationMarkers.size() > 0) {
					for (Object obj : stationMarkers) {
						Marker mk = (Marker) obj;
						mk.remove();
					}
					stationMarkers.clear();
				}
				final MarkerTag tag = (MarkerTag) marker.getTag();
				// Station markers carry no tag, so tapping one clears the route and selection and
				// fetches nothing.
				if (tag != null && tag.displayName != null && tag.displayName.length() >= 1) {
					final String trainId = tag.trainId;
					final String scheduledDate = tag.scheduledDate;
					final LatLng position = marker.getPosition();
					Thread thread = new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								// A train without a scheduled date gets no route.
								if (scheduledDate.length() < 1) {
									return;
								}
								// Asks for the train's announcements by train ident and scheduled
								// departure, ordered by time and activity type; values are
								// HTML-encoded so quotes or ampersands cannot break the XML
								// attributes.
								String request = "<REQUEST>" +
										"<LOGIN authenticationkey=\"YOUR_API_KEY\"/>" +
										"<QUERY objecttype=\"TrainAnnouncement\" schemaversion=\"1.4\" limit=\"500\" orderby=\"AdvertisedTimeAtLocation, ActivityType\">" +
										"<FILTER>" +
										"<AND>" +
										"<EQ name=\"Advertised\" value=\"true\"/>" +
										"<EQ name=\"AdvertisedTrainIdent\" value=\"" + TextUtils.htmlEncode(String.valueOf(trainId)) + "\"/>" +
										"<EQ name=\"ScheduledDepartureDateTime\" value=\"" + TextUtils.htmlEncode(scheduledDate) + "\"/>" +
										"</AND>" +
										"</FILTER>" +
										"<INCLUDE>ActivityType</INCLUDE>" +
										"<INCLUDE>AdvertisedTrainIdent</INCLUDE>" +
										"<INCLUDE>LocationSignature</INCLUDE>" +
										"<INCLUDE>TimeAtLocation</INCLUDE>" +
										"</QUERY>" +
										"</REQUEST>";
								TVDTO.Main tvMainModel = DataFetcher.fetchTv(MapActivity.this, request, true);
								// At least two announcements are needed to form a route.
								if (tvMainModel.RESPONSE.RESULT[0].TrainAnnouncement != null && tvMainModel.RESPONSE.RESULT[0].TrainAnnouncement.length >= 2) {
									Common.reorderTrainAnnouncements(tvMainModel);
									final List stationOnRoute = new ArrayList<>(tvMainModel.RESPONSE.RESULT[0].TrainAnnouncement.length);
									for (TVDTO.TrainAnnouncement tvTa : tvMainModel.RESPONSE.RESULT[0].TrainAnnouncement) {
										// Consecutive announcements at the same location collapse
										// into one entry; only the first keeps its arrived or
										// departed flag.
										if (stationOnRoute.size() > 0 && ((MapLocation) stationOnRoute.get(stationOnRoute.size() - 1)).signature.equals(tvTa.LocationSignature)) {
											continue;
										}
										// Announcements for another train ident are dropped; those
										// with a null ident are kept.
										if (tvTa.AdvertisedTrainIdent != null && !tvTa.AdvertisedTrainIdent.equalsIgnoreCase(trainId)) {
											continue;
										}
										MapLocation mapLocation = new MapLocation(tvTa.LocationSignature, null);
										if (tvTa.TimeAtLocation != null) {
											// With a recorded time, an activity type starting with
											// "Av" marks a departure and any other marks an
											// arrival.
											if (tvTa.ActivityType.startsWith("Av")) {
												mapLocation.departed = true;
											} else {
												mapLocation.arrived = true;
											}
										}
										stationOnRoute.add(mapLocation);
									}
									List finalStations = new ArrayList(stationOnRoute.size());
									boolean first = true;
									for (Object station : stationOnRoute) {
										MapLocation loc = (MapLocation) station;
										LatLng latLng = StationManager.instance().getLatLng(loc.signature);
										// Locations without coordinates in StationManager are
										// skipped; the first kept station is always marked
										// arrived.
										if (latLng == null) {
											continue;
										}
										SJDTO.Station sjStation = new SJDTO.Station();
										sjStation.Latitude = latLng.latitude;
										sjStation.Longitude = latLng.longitude;
										sjStation.HasArrived = first || loc.arrived;
										sjStation.HasDeparted = loc.departed;
										sjStation.IsCancelled = loc.canceled;
										sjStation.LocationCode = loc.signature;
										finalStations.add(sjStation);
										first = false;
									}
									// Fewer than two stations with coordinates draws nothing.
									if (finalStations.size() < 2) {
										return;
									}
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											// Draws only if no route exists yet, so a late result
											// cannot stack on one already drawn; showSelectedRoute
											// also checks that this train is still selected.
											if ((stationMarkers == null || stationMarkers.size() < 1) && pastRoute == null && upcomingRoute == null) {
												showSelectedRoute(googleMap, finalStations, tag, trainId, position);
											}
										}
									});
								}
							} catch (Exception ex) {
								Common.ignoreException(ex);
							}
						}
					});
					thread.start();
				}
				return false;
			}
		});
		googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
			@Override
			public void onInfoWindowClick(Marker marker) {
				// Opens the detail screen for the tapped train with request code 1, which
				// onActivityResult handles.
				final MarkerTag tag = (MarkerTag) marker.getTag();
				if (tag != null && tag.displayName != null && tag.displayName.length() >= 1) {
					String trainId = tag.trainId;
					String trainTech = null;
					String displayName = tag.displayName;
					String now = "$now";
					String scheduledDate = tag.scheduledDate;
					Intent detailIntent = new Intent(MapActivity.this, TrainDetailActivity.class);
					detailIntent.putExtra("item_train", trainId);
					detailIntent.putExtra("item_train_technical", trainTech);
					detailIntent.putExtra("item_train_name", displayName);
					detailIntent.putExtra("item_train_time", now);
					detailIntent.putExtra("item_train_time_sched", scheduledDate);
					detailIntent.putExtra("item_station", stationSignature);
					detailIntent.putExtra("item_station_name", stationName);
					detailIntent.putExtra("twopane", false);
					detailIntent.putExtra("long_station_names", preferences.getBoolean("always_use_long_station_names", false));
					detailIntent.putExtra("is_departures", true);
					detailIntent.putExtra("is_past", false);
					detailIntent.putExtra("extra_mode", false);
					detailIntent.putExtra("advertised", true);
					detailIntent.putExtra("force_station", false);
					detailIntent.putExtra("map_next", tag.nextStation);
					startActivityForResult(detailIntent, 1);
				}
			}
		});
		googleMap.setOnInfoWindowCloseListener(new GoogleMap.OnInfoWindowCloseListener() {
			@Override
			public void onInfoWindowClose(Marker marker) {
				// Clearing the selection here also stops the next refresh from redrawing the
				// route.
				selectedMarkerTag = null;
				selectedStations = null;
				if (pastRoute != null) {
					pastRoute.remove();
					pastRoute = null;
				}
				if (upcomingRoute != null) {
					upcomingRoute.remove();
					upcomingRoute = null;
				}
				if (stationMarkers != null && stationMarkers.size() > 0) {
					for (Object obj : stationMarkers) {
						Marker mk = (Marker) obj;
						mk.remove();
					}
					stationMarkers.clear();
				}
			}
		});
		googleMap.getUiSettings().setZoomControlsEnabled(true);
		googleMap.getUiSettings().setMapToolbarEnabled(false);
		googleMap.getUiSettings().setCompassEnabled(false);
		googleMap.setIndoorEnabled(false);
		// Zoom cannot go below 4, and the camera target is confined to a fixed latitude and
		// longitude box.
		googleMap.setMinZoomPreference(4.0f);
		googleMap.setLatLngBoundsForCameraTarget(new LatLngBounds(
				new LatLng(50.08843246814637, 0.5052483826875687),
				new LatLng(71.11476590701808, 32.14585795998573)
		));
		// At zoom 4 or below only the position is moved, leaving the zoom to the map and the
		// minimum set above.
		if (startZoom > 4) {
			googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(startPosition, startZoom));
		} else {
			googleMap.moveCamera(CameraUpdateFactory.newLatLng(startPosition));
		}
		loadTrains(googleMap, false);
	}

	private void loadPreferences() {
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// The ads flag is read from the separate "prefs" file, not the default preferences.
		adsRemoved = getSharedPreferences("prefs", 0).getBoolean("ads_removed", false);
	}

	@Override
	public void onPause() {
		// The flag makes timer-driven loads return early, and the timer is cancelled as well.
		paused = true;
		if (refreshTimer != null) {
			refreshTimer.cancel();
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		paused = false;
		// Data older than 60 seconds is refetched at once; otherwise the timer restarts with a
		// full 60 seconds, e.g. a pause 30 seconds after a load still waits 60 more after
		// resuming.
		if (map != null && lastRefreshMillis > -1 && (System.currentTimeMillis() - lastRefreshMillis) > 60000) {
			loadTrains(map, true);
		} else if (refreshTimer != null) {
			refreshTimer.restart(60000L);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// The current camera target and zoom are saved under the keys onCreate reads, so a
		// recreated activity keeps the user's view.
		if (map != null) {
			savedInstanceState.putParcelable("start_position", map.getCameraPosition().target);
			savedInstanceState.putFloat("start_zoom", map.getCameraPosition().zoom);
		} else {
			savedInstanceState.putParcelable("start_position", startPosition);
			savedInstanceState.putFloat("start_zoom", startZoom);
		}
		savedInstanceState.putString("station_signature", stationSignature);
		savedInstanceState.putString("station_name", stationName);
		savedInstanceState.putString("language", language);
		super.onSaveInstanceState(savedInstanceState);
	}

	/**
	 * Tag attached to each train marker, carrying what the route fetch and the detail screen need.
	 */
	static class MarkerTag {
		final String trainId;
		final String displayName;
		final String scheduledDate;
		private final String nextStation;

		public MarkerTag(String trainId, String displayName, String scheduledDate, String nextStation) {
			super();
			this.trainId = trainId;
			this.displayName = displayName;
			this.scheduledDate = scheduledDate;
			this.nextStation = nextStation;
		}

		@Override
		public boolean equals(Object other) {
			// nextStation is left out of the comparison, so a train still matches its earlier tag
			// after it moves on to the next stop.
			if (other != null && other instanceof MarkerTag && trainId.equals(((MarkerTag) other).trainId) && displayName
					.equals(((MarkerTag) other).displayName) && scheduledDate.equals(((MarkerTag) other).scheduledDate)) {
				return true;
			} else {
				return false;
			}
		}
	}
}
