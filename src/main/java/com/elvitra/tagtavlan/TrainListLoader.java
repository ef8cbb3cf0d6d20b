/*
 * Loads one departure or arrival list for a station by sending XML TrainAnnouncement queries
 * through DataFetcher.fetchTv, turns the announcements into TrainItem objects and hands them to
 * the activity's RecyclerView adapter. run holds the activity's loadLock for the whole load and
 * picks between a full reload, an incremental update that asks only for changes since the stored
 * change id, and loading the next page. When a target station is set, two preliminary queries
 * first narrow the list to trains that also reach that station. All state lives in the activity's
 * per-list arrays selected by index. View changes are posted through runOnUiThread, and the
 * finally blocks clear the loading flag, post a completion runnable and release the lock.
 */
package com.elvitra.tagtavlan;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.View;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.navigation.NavigationView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.time.FastDateFormat;

	/**
	 * A single-use task that keeps its request settings in final fields and passes itself to the
	 * runnables it posts, so those runnables can read the same settings.
	 */
	class TrainListLoader implements Runnable {
		final TrainListActivity activity;
		/**
		 * True when the next block of rows after lastAdvertisedTimes[index] is appended, instead
		 * of the first page being reloaded or refreshed.
		 */
		final boolean nextPage;
		/**
		 * Selects the slot in every per-list array of the activity, such as loaded, cacheTimes,
		 * adapters and knownTrainIds. Slot 0 is checked alone and slot 1 too when showBothLists is
		 * set.
		 */
		final int index;
		/**
		 * Permits an incremental update; it is ignored unless the other cache conditions below
		 * also hold.
		 */
		final boolean useCache;
		final Context context;
		/**
		 * Chooses the activity type in the queries and whether ToLocation or FromLocation names
		 * the other end. The error text and the via-query field names use activity.isDepartures
		 * instead.
		 */
		final boolean departure;
		/**
		 * Compared with activity.requestTime while a next page is built; any difference makes this
		 * loader stop without posting its rows.
		 */
		final double requestTime;
		final boolean forceRefresh;
		final RecyclerView recyclerView;
		final boolean noScroll;
		final boolean scrollAtTop;
		final boolean autoUpdate;
		final SwipeRefreshLayout swipeRefresh;
		final String stationSignature;
		final boolean quiet;
		final NavigationView navigationView;
		final boolean animateChanges;
		final boolean restoreScroll;

		/**
		 * Only stores the arguments; lists, filters and cache state are read from the activity
		 * when run executes, not copied here.
		 */
		TrainListLoader(TrainListActivity activity, boolean nextPage, int index, boolean useCache, Context context,
				boolean departure, double requestTime, boolean forceRefresh, RecyclerView recyclerView, boolean noScroll,
				boolean scrollAtTop, boolean autoUpdate, SwipeRefreshLayout swipeRefreshLayout, String stationSignature,
				boolean quiet, NavigationView navigationView, boolean animateChanges, boolean restoreScroll) {
			this.activity = activity;
			this.nextPage = nextPage;
			this.index = index;
			this.useCache = useCache;
			this.context = context;
			this.departure = departure;
			this.requestTime = requestTime;
			this.forceRefresh = forceRefresh;
			this.recyclerView = recyclerView;
			this.noScroll = noScroll;
			this.scrollAtTop = scrollAtTop;
			this.autoUpdate = autoUpdate;
			this.swipeRefresh = swipeRefreshLayout;
			this.stationSignature = stationSignature;
			this.quiet = quiet;
			this.navigationView = navigationView;
			this.animateChanges = animateChanges;
			this.restoreScroll = restoreScroll;
		}

		@Override
		public void run() {
			try {
				// If another loader holds the lock, this call blocks until it is released and then
				// waits 100 ms more. A waiting next-page load then dismisses the snackbar and
				// hides the top loading view on the UI thread. Both branches leave the lock held
				// exactly once, which matches the single unlock in the outer finally.
				if (!activity.loadLock.tryLock()) {
					activity.loadLock.lock();
					try {
						Thread.sleep(100L);
					} catch (InterruptedException e) {
						Common.ignoreException(e);
					}
					if (nextPage) {
						if (activity.snackbar != null) {
							activity.snackbar.dismiss();
						}
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								activity.findViewById(R.id.loading_top).setVisibility(View.INVISIBLE);
							}
						});
					}
				}
				// A value of -1 means no stamp is stored. Otherwise the cache is valid while it is
				// under 3600000 ms, one hour, old. Example: stamped at 10:00, a load at 10:59 may
				// be incremental, while a load at 11:00 becomes a full reload.
				boolean isValidCache = activity.cacheTimes[index] > -1L
						&& System.currentTimeMillis() - activity.cacheTimes[index] < 3600000L;
				// Only fetch changes since the last request when the cached list is still usable.
				boolean incrementalUpdate = !nextPage && useCache && activity.loaded[index]
						&& activity.lastChangeIds[index] != null && isValidCache
						&& activity.knownTrainIds[index] != null && activity.knownTrainIds[index].size() > 0;
				// Clearing the stamp on full loads lets the success path stamp the current time.
				// Incremental updates keep the old stamp, so the one-hour limit always counts from
				// the last full load.
				if (!incrementalUpdate) {
					activity.cacheTimes[index] = -1L;
				}
				// The extra_mode preference, off by default, drops the Advertised=true condition,
				// filters trains by TechnicalTrainIdent and turns on duplicate removal and origin
				// or destination lookups further down.
				boolean extendedMode = TrainListActivity.prefs.getBoolean("extra_mode", false);
				// Turns each non-empty user filter into one IN or NOTIN element, and yields an
				// empty string when all three are empty. Example: trains 101 and 205 with
				// trainsInclude set, outside extra mode, give <IN name="AdvertisedTrainIdent"
				// value="101,205"/>.
				String extendedFilter = new StringBuilder()
						.append((activity.trains == null || activity.trains.size() <= 0) ? ""
								: new StringBuilder()
										.append("<")
										.append(activity.trainsInclude ? "IN" : "NOTIN")
										.append(" name=\"")
										.append(!extendedMode ? "AdvertisedTrainIdent" : "TechnicalTrainIdent")
										.append("\" value=\"")
										.append(TextUtils.join(",", activity.trains))
										.append("\"/>")
										.toString())
						.append((activity.products == null || activity.products.size() <= 0) ? ""
								: new StringBuilder()
										.append("<")
										.append(activity.productsInclude ? "IN" : "NOTIN")
										.append(" name=\"ProductInformation\" value=\"")
										.append(TextUtils.join(",", activity.products))
										.append("\"/>")
										.toString())
						.append((activity.operators == null || activity.operators.size() <= 0) ? ""
								: new StringBuilder()
										.append("<")
										.append(activity.operatorsInclude ? "IN" : "NOTIN")
										.append(" name=\"Operator\" value=\"")
										.append(TextUtils.join(",", activity.operators))
										.append("\"/>")
										.toString())
						.toString();
				// Picks the empty-list message from four pairs: departures or arrivals, upcoming
				// or past. Within each pair the "no matching" wording is used when a target
				// station or any user filter narrows the query.
				int errorStringRes;
				if (activity.isDepartures) {
					if (!activity.showPast) {
						errorStringRes = (activity.filterSignature != null || !TextUtils.isEmpty(extendedFilter))
								? R.string.no_matching_departures
								: R.string.no_data_dep;
					} else {
						errorStringRes = (activity.filterSignature != null || !TextUtils.isEmpty(extendedFilter))
								? R.string.no_matching_departures_past
								: R.string.no_data_dep_past;
					}
				} else if (!activity.showPast) {
					errorStringRes = (activity.filterSignature != null || !TextUtils.isEmpty(extendedFilter))
							? R.string.no_matching_arrivals
							: R.string.no_data_arr;
				} else {
					errorStringRes = (activity.filterSignature != null || !TextUtils.isEmpty(extendedFilter))
							? R.string.no_matching_arrivals_past
							: R.string.no_data_arr_past;
				}
				// Deleted objects are asked for only on incremental updates, together with the
				// Deleted field in the main query, so that removed trains reach the existing list
				// as changes.
				String withDeletedXAttribute = incrementalUpdate ? " includedeletedobjects=\"true\"" : "";
				try {
					// A change id of 0 on full loads asks for the complete data set; incremental
					// loads send the last change id stored for this list.
					String changeIdXAttribute = new StringBuilder()
							.append(" changeid=\"")
							.append(incrementalUpdate ? activity.lastChangeIds[index] : "0")
							.append("\"")
							.toString();
					// Also fetch changes for trains already shown in the list.
					StringBuilder trainIdentFilters = new StringBuilder("");
					String trainIdentFiltersEnd;
					if (incrementalUpdate) {
						// On incremental updates the main filter becomes (known trains near now)
						// OR (the regular time window). This lets trains that are already listed
						// keep getting changes after they leave the window. The extra OR opened
						// for past lists is closed further down, and trainIdentFiltersEnd closes
						// the outer OR.
						trainIdentFilters.append(new StringBuilder()
								.append("<OR><AND><OR>")
								.append(!activity.showPast
										? "<GT name=\"AdvertisedTimeAtLocation\" value=\"$dateadd(-0.01:06)\"/><GT name=\"EstimatedTimeAtLocation\" value=\"$dateadd(-0.01:06)\"/><GT name=\"TimeAtLocation\" value=\"$dateadd(-0.01:06)\"/><AND><GT name=\"PlannedEstimatedTimeAtLocation\" value=\"$dateadd(-0.01:06)\"/><EQ name=\"PlannedEstimatedTimeAtLocationIsValid\" value=\"true\"/></AND>"
										: "<LT name=\"AdvertisedTimeAtLocation\" value=\"$dateadd(0.01:06)\"/><LT name=\"EstimatedTimeAtLocation\" value=\"$dateadd(0.01:06)\"/><LT name=\"TimeAtLocation\" value=\"$dateadd(0.01:06)\"/><AND><LT name=\"PlannedEstimatedTimeAtLocation\" value=\"$dateadd(0.01:06)\"/><EQ name=\"PlannedEstimatedTimeAtLocationIsValid\" value=\"true\"/></AND>")
								.append("</OR>")
								.append(activity.showPast
										? "<OR><AND><EXISTS name=\"TimeAtLocation\" value=\"false\"/><GT name=\"AdvertisedTimeAtLocation\" value=\"$dateadd(-0.00:06)\"/></AND>"
										: "")
								.append("<IN name=\"AdvertisedTrainIdent\" value=\"")
								.toString());
						// Writes the known train numbers comma-separated in set iteration order.
						// Example: a set holding 101 and 205 gives value="101,205" or
						// value="205,101".
						boolean trainFirst = true;
						for (String trainNumber : activity.knownTrainIds[index]) {
							if (trainFirst) {
								trainFirst = false;
							} else {
								trainIdentFilters.append(",");
							}
							trainIdentFilters.append(trainNumber);
						}
						trainIdentFilters.append("\"/>");
						trainIdentFilters.append(!activity.showPast ? "" : "</OR>");
						trainIdentFilters.append("</AND><AND>");
						// Closes the second AND and the outer OR once the regular conditions have
						// been appended after the opening part.
						trainIdentFiltersEnd = "</AND></OR>";
					} else {
						trainIdentFiltersEnd = "";
					}
					if (!nextPage) {
						// A new first-page load marks the list as not loaded until it succeeds
						// further down.
						activity.loaded[index] = false;
						activity.noDataFound = false;
					}
					// Stays empty unless target-station matching finds trains. It then serves both
					// as the IN filter of the main query and as the trigger for pruning later.
					StringBuilder trainFilters = new StringBuilder();
					// Collects the train numbers that passed the target-station checks; the
					// pruning step keeps only these.
					Set<String> authorizedTrainIds = new HashSet<>();
					// Becomes true only when an incremental pre-query finds nothing, so no main
					// query is sent and an empty result is processed instead.
					boolean skipQuery;
					// With a target station, the first query takes the trains of this activity
					// type at this station within the same time window. The second query takes the
					// opposite activity type for those trains at the target, matched by
					// LocationSignature or by the To/From and Via names. Only trains found in both
					// make it into trainFilters.
					if (activity.filterSignature != null) {
						// Trains at this station...
						TVDTO.Main vehiclesResponse = DataFetcher.fetchTv(context, new StringBuilder()
								.append("<REQUEST>")
								.append("<LOGIN authenticationkey=\"YOUR_API_KEY\"/>")
								.append("<QUERY objecttype=\"TrainAnnouncement\" schemaversion=\"1.4\"")
								.append(changeIdXAttribute)
								.append(withDeletedXAttribute)
								.append(" orderby=\"AdvertisedTimeAtLocation").append(!activity.showPast ? "" : " desc")
								.append("\">")
								.append("<FILTER><AND><EQ name=\"ActivityType\" value=\"")
								.append(departure ? "Avgang" : "Ankomst").append("\"/>")
								.append(!extendedMode ? "<EQ name=\"Advertised\" value=\"true\"/>" : "")
								.append("<EQ name=\"LocationSignature\" value=\"").append(activity.stationSignature).append("\"/>")
								.append(!activity.showPast ? "<LT name=\"AdvertisedTimeAtLocation\" value=\"$dateadd(3.00:00)\"/>"
										: "<GT name=\"AdvertisedTimeAtLocation\" value=\"$dateadd(-1.00:00)\"/>")
								.append(activity.lastAdvertisedTimes[index] != null && nextPage ? "<"
										+ (!activity.showPast ? "GT" : "LT")
										+ " name=\"AdvertisedTimeAtLocation\" value=\""
										+ activity.lastAdvertisedTimes[index]
										+ "\"/>" : (!activity.showPast
												? "<OR><GT name=\"AdvertisedTimeAtLocation\" value=\"$dateadd(-0.00:06)\"/><GT name=\"EstimatedTimeAtLocation\" value=\"$dateadd(-0.00:06)\"/><AND><GT name=\"PlannedEstimatedTimeAtLocation\" value=\"$dateadd(-0.00:06)\"/><EQ name=\"PlannedEstimatedTimeAtLocationIsValid\" value=\"true\"/></AND><AND><GT name=\"AdvertisedTimeAtLocation\" value=\"$dateadd(-0.06:00)\"/><EQ name=\"Canceled\" value=\"false\"/><IN name=\"Deviation\" value=\"Inv\u00e4nta tid\"/></AND></OR>"
												: "<OR><LT name=\"AdvertisedTimeAtLocation\" value=\"$dateadd(0.00:06)\"/><LT name=\"EstimatedTimeAtLocation\" value=\"$dateadd(0.00:06)\"/><AND><LT name=\"PlannedEstimatedTimeAtLocation\" value=\"$dateadd(0.00:06)\"/><EQ name=\"PlannedEstimatedTimeAtLocationIsValid\" value=\"true\"/></AND></OR>"))
								.append(extendedFilter).append("</AND></FILTER>")
								.append("<INCLUDE>AdvertisedTimeAtLocation</INCLUDE>")
								.append("<INCLUDE>AdvertisedTrainIdent</INCLUDE>")
								.append("<INCLUDE>ScheduledDepartureDateTime</INCLUDE>").append("</QUERY></REQUEST>")
								.toString(), true);
						// An empty first result ends a full load with the no-data message. An
						// incremental update goes on with skipQuery set, so the list is only aged
						// and re-sorted.
						TVDTO.TrainAnnouncement[] vehicles = vehiclesResponse.RESPONSE.RESULT[0].TrainAnnouncement;
						if ((vehicles == null || vehicles.length < 1) && !incrementalUpdate) {
							activity.noDataFound = true;
							throw new Exception(activity.getString(errorStringRes));
						}
						if (vehicles != null && vehicles.length > 0) {
							StringBuilder trainIds = new StringBuilder();
							// Builds one IN element from all train numbers of the first result,
							// opening it with the first number and appending the rest after
							// commas.
							for (TVDTO.TrainAnnouncement trainAnnouncement : vehiclesResponse.RESPONSE.RESULT[0].TrainAnnouncement) {
								if (trainIds.length() < 1) {
									trainIds = new StringBuilder(
											"<IN name=\"AdvertisedTrainIdent\" value=\"" + trainAnnouncement.AdvertisedTrainIdent);
								} else {
									trainIds.append(",");
									trainIds.append(trainAnnouncement.AdvertisedTrainIdent);
								}
							}
							if (trainIds.length() <= 0) {
								activity.noDataFound = true;
								throw new Exception(activity.getString(errorStringRes));
							}
							trainIds.append("\"/>");
							// ...and the same trains at the target station.
							TVDTO.Main viaResponse = DataFetcher.fetchTv(context, new StringBuilder()
									.append("<REQUEST>")
									.append("<LOGIN authenticationkey=\"YOUR_API_KEY\"/>")
									.append("<QUERY objecttype=\"TrainAnnouncement\" schemaversion=\"1.4\"")
									.append(changeIdXAttribute)
									.append(withDeletedXAttribute)
									.append(" orderby=\"AdvertisedTimeAtLocation").append(!activity.showPast ? "" : " desc")
									.append("\">")
									.append("<FILTER><AND><EQ name=\"ActivityType\" value=\"")
									.append(!departure ? "Avgang" : "Ankomst").append("\"/>")
									.append(!extendedMode ? "<EQ name=\"Advertised\" value=\"true\"/>" : "")
									.append("<OR>")
									.append("<EQ name=\"LocationSignature\" value=\"").append(activity.filterSignature)
									.append("\"/>")
									.append("<EQ name=\"Via").append(activity.isDepartures ? "To" : "From")
									.append("Location.LocationName\" value=\"").append(activity.filterSignature).append("\"/>")
									.append("<EQ name=\"").append(activity.isDepartures ? "To" : "From")
									.append("Location.LocationName\" value=\"").append(activity.filterSignature)
									.append("\"/>").append("</OR>")
									.append(!activity.showPast
											? "<LT name=\"AdvertisedTimeAtLocation\" value=\"$dateadd(4.00:00)\"/>"
											: "<GT name=\"AdvertisedTimeAtLocation\" value=\"$dateadd(-2.00:00)\"/>")
									.append(departure && !activity.showPast
											? "<OR><GT name=\"AdvertisedTimeAtLocation\" value=\"$dateadd(-0.00:06)\"/><GT name=\"EstimatedTimeAtLocation\" value=\"$dateadd(-0.00:06)\"/><AND><GT name=\"PlannedEstimatedTimeAtLocation\" value=\"$dateadd(-0.00:06)\"/><EQ name=\"PlannedEstimatedTimeAtLocationIsValid\" value=\"true\"/></AND><AND><GT name=\"AdvertisedTimeAtLocation\" value=\"$dateadd(-0.06:00)\"/><EQ name=\"Canceled\" value=\"false\"/><IN name=\"Deviation\" value=\"Inv\u00e4nta tid\"/></AND></OR>"
											: "")
									.append(trainIds.toString()).append("</AND></FILTER>")
									.append("<INCLUDE>AdvertisedTimeAtLocation</INCLUDE>")
									.append("<INCLUDE>AdvertisedTrainIdent</INCLUDE>")
									.append("<INCLUDE>ScheduledDepartureDateTime</INCLUDE>").append("</QUERY></REQUEST>")
									.toString(), true);
							// The same empty-result rule as for the first query: a full load fails
							// with the no-data message, an incremental load skips the main query.
							TVDTO.TrainAnnouncement[] viaAnnouncements = viaResponse.RESPONSE.RESULT[0].TrainAnnouncement;
							if ((viaAnnouncements == null || viaAnnouncements.length < 1) && !incrementalUpdate) {
								activity.noDataFound = true;
								throw new Exception(activity.getString(errorStringRes));
							}
							if (viaAnnouncements != null && viaAnnouncements.length > 0) {
								// Three maps keyed by train number hold the time at this station,
								// the scheduled departure that identifies the train's run, and a
								// flag telling whether that announcement already had a
								// TimeAtLocation.
								Map<String, String> expectedDepartures = new HashMap<>(
										vehiclesResponse.RESPONSE.RESULT[0].TrainAnnouncement.length);
								Map<String, String> expectedScheduledDepartures = new HashMap<>(
										vehiclesResponse.RESPONSE.RESULT[0].TrainAnnouncement.length);
								Map<String, Boolean> expectedDataAvailable = new HashMap<>(
										vehiclesResponse.RESPONSE.RESULT[0].TrainAnnouncement.length);
								// The first announcement of a train number is stored. A later one
								// replaces it only while the stored entry's flag is true.
								for (TVDTO.TrainAnnouncement announcement : vehiclesResponse.RESPONSE.RESULT[0].TrainAnnouncement) {
									if (!expectedDataAvailable.containsKey(announcement.AdvertisedTrainIdent)
											|| expectedDataAvailable.get(announcement.AdvertisedTrainIdent)) {
										expectedDepartures.put(announcement.AdvertisedTrainIdent, announcement.AdvertisedTimeAtLocation);
										expectedScheduledDepartures.put(announcement.AdvertisedTrainIdent,
												announcement.ScheduledDepartureDateTime);
										expectedDataAvailable.put(announcement.AdvertisedTrainIdent,
												announcement.TimeAtLocation != null);
									}
								}
								Calendar firstTime = new GregorianCalendar(Locale.GERMANY);
								Calendar secondTime = new GregorianCalendar(Locale.GERMANY);
								// All times in the responses are parsed with the activity's date
								// format; a parse failure ends the load through the outer catch.
								FastDateFormat dateFormat = activity.getDateFormat();
								for (TVDTO.TrainAnnouncement viaAnnouncement : viaResponse.RESPONSE.RESULT[0].TrainAnnouncement) {
									boolean expected = expectedDepartures.containsKey(viaAnnouncement.AdvertisedTrainIdent);
									// A target-station announcement counts only when its
									// ScheduledDepartureDateTime equals the one stored for this
									// station, so the two announcements belong to the same run of
									// the train.
									if (expected
											&& expectedScheduledDepartures.get(viaAnnouncement.AdvertisedTrainIdent).equals(
													viaAnnouncement.ScheduledDepartureDateTime)) {
										// Example for departures: leaving here at 10:00 and
										// reaching the target at 10:30 is kept, while 09:40 at the
										// target is skipped. For arrivals the target time must not
										// be later than the time here. Equal times pass in both
										// cases.
										Date expectedTime = dateFormat.parse(expectedDepartures.get(viaAnnouncement.AdvertisedTrainIdent));
										Date foundTime = dateFormat.parse(viaAnnouncement.AdvertisedTimeAtLocation);
										firstTime.setTime(expectedTime);
										secondTime.setTime(foundTime);
										// Skip trains that pass the stations in the wrong order.
										if (departure && expectedTime.after(foundTime)) {
											continue;
										}
										if (!departure && expectedTime.before(foundTime)) {
											continue;
										}
										// The first match opens the IN element and later matches
										// are appended after commas. A train can appear more than
										// once if several target announcements match.
										if (trainFilters.length() < 1) {
											trainFilters = new StringBuilder(
													"<IN name=\"AdvertisedTrainIdent\" value=\""
															+ viaAnnouncement.AdvertisedTrainIdent);
										} else {
											trainFilters.append(",");
											trainFilters.append(viaAnnouncement.AdvertisedTrainIdent);
										}
										authorizedTrainIds.add(viaAnnouncement.AdvertisedTrainIdent);
									}
								}
								// With matches the filter is closed and the main query runs.
								// Without matches a full load fails with the no-data message, and
								// an incremental load skips the query.
								if (trainFilters.length() > 0) {
									trainFilters.append("\"/>");
									skipQuery = false;
								} else {
									if (!incrementalUpdate) {
										activity.noDataFound = true;
										throw new Exception(activity.getString(errorStringRes));
									}
									skipQuery = true;
								}
							} else {
								skipQuery = true;
							}
						} else {
							skipQuery = true;
						}
					} else {
						// Without a target station the main query always runs, restricted only by
						// the time window and extendedFilter.
						skipQuery = false;
					}
					TVDTO.Main announcementsResponse;
					// The limit is 150 rows per page. An incremental refresh of the first page
					// asks for all pages loaded so far: with pageCounts[index] at 2 the limit is
					// 150 × 3 = 450. The upper time bound is wider without a target station than
					// with one. On incremental loads the LTE bound keeps the refresh within the
					// rows already listed. Next-page loads continue strictly after
					// lastAdvertisedTimes[index]. extendedFilter is added only without a target
					// station, since the first pre-query already applied it.
					if (!skipQuery) {
						announcementsResponse = DataFetcher.fetchTv(context, new StringBuilder()
								.append("<REQUEST>")
								.append("<LOGIN authenticationkey=\"YOUR_API_KEY\"/>")
								.append("<QUERY objecttype=\"TrainAnnouncement\" schemaversion=\"1.4\"")
								.append(" limit=\"")
								.append(150 * ((!nextPage && incrementalUpdate ? activity.pageCounts[index] : 0) + 1))
								.append("\"")
								.append(changeIdXAttribute)
								.append(withDeletedXAttribute)
								.append(" orderby=\"AdvertisedTimeAtLocation").append(!activity.showPast ? "" : " desc")
								.append("\">")
								.append("<FILTER><AND><EQ name=\"ActivityType\" value=\"")
								.append(departure ? "Avgang" : "Ankomst").append("\"/>")
								.append(!extendedMode ? "<EQ name=\"Advertised\" value=\"true\"/>" : "")
								.append("<EQ name=\"LocationSignature\" value=\"").append(activity.stationSignature).append("\"/>")
								.append(!activity.showPast ? activity.filterSignature == null
										? "<LT name=\"AdvertisedTimeAtLocation\" value=\"$dateadd(14.00:00)\"/>"
										: "<LT name=\"AdvertisedTimeAtLocation\" value=\"$dateadd(3.00:00)\"/>"
										: "<GT name=\"AdvertisedTimeAtLocation\" value=\"$dateadd(-1.00:00)\"/>")
								.append(trainIdentFilters.toString())
								.append(incrementalUpdate && activity.lastAdvertisedTimes[index] != null ? "<"
										+ (!activity.showPast ? "LTE" : "GTE")
										+ " name=\"AdvertisedTimeAtLocation\" value=\""
										+ activity.lastAdvertisedTimes[index]
										+ "\"/>" : "")
								.append(activity.lastAdvertisedTimes[index] != null && nextPage ? "<"
										+ (!activity.showPast ? "GT" : "LT")
										+ " name=\"AdvertisedTimeAtLocation\" value=\""
										+ activity.lastAdvertisedTimes[index]
										+ "\"/>" : (!activity.showPast
												? "<OR><GT name=\"AdvertisedTimeAtLocation\" value=\"$now\"/><AND><EXISTS name=\"TimeAtLocation\" value=\"false\"/><OR><GT name=\"AdvertisedTimeAtLocation\" value=\"$dateadd(-0.00:06)\"/><GT name=\"EstimatedTimeAtLocation\" value=\"$dateadd(-0.00:06)\"/><AND><GT name=\"PlannedEstimatedTimeAtLocation\" value=\"$dateadd(-0.00:06)\"/><EQ name=\"PlannedEstimatedTimeAtLocationIsValid\" value=\"true\"/></AND><AND><GT name=\"AdvertisedTimeAtLocation\" value=\"$dateadd(-0.06:00)\"/><EQ name=\"Canceled\" value=\"false\"/><IN name=\"Deviation\" value=\"Inv\u00e4nta tid\"/></AND></OR></AND></OR>"
												: "<OR><EXISTS name=\"TimeAtLocation\" value=\"true\"/><AND><LT name=\"AdvertisedTimeAtLocation\" value=\"$dateadd(-0.00:06)\"/><EXISTS name=\"EstimatedTimeAtLocation\" value=\"false\"/></AND><LT name=\"EstimatedTimeAtLocation\" value=\"$dateadd(-0.00:06)\"/><AND><LT name=\"PlannedEstimatedTimeAtLocation\" value=\"$dateadd(0.00:06)\"/><EQ name=\"PlannedEstimatedTimeAtLocationIsValid\" value=\"true\"/></AND></OR>"))
								.append(trainFilters.toString())
								.append(activity.filterSignature == null ? extendedFilter : "")
								.append(trainIdentFiltersEnd)
								.append("</AND></FILTER>")
								.append("<INCLUDE>Advertised</INCLUDE>")
								.append("<INCLUDE>AdvertisedTrainIdent</INCLUDE>")
								.append("<INCLUDE>AdvertisedTimeAtLocation</INCLUDE>")
								.append("<INCLUDE>Canceled</INCLUDE>")
								.append(incrementalUpdate ? "<INCLUDE>Deleted</INCLUDE>" : "")
								.append("<INCLUDE>Deviation</INCLUDE>")
								.append("<INCLUDE>EstimatedTimeAtLocation</INCLUDE>")
								.append("<INCLUDE>EstimatedTimeIsPreliminary</INCLUDE>")
								.append("<INCLUDE>ModifiedTime</INCLUDE>")
								.append("<INCLUDE>PlannedEstimatedTimeAtLocation</INCLUDE>")
								.append("<INCLUDE>PlannedEstimatedTimeAtLocationIsValid</INCLUDE>")
								.append("<INCLUDE>ProductInformation</INCLUDE>")
								.append("<INCLUDE>ScheduledDepartureDateTime</INCLUDE>")
								.append(extendedMode ? "<INCLUDE>TechnicalTrainIdent</INCLUDE>" : "")
								.append("<INCLUDE>TimeAtLocation</INCLUDE>").append("<INCLUDE>TrackAtLocation</INCLUDE>")
								.append("<INCLUDE>").append(departure ? "ToLocation.LocationName" : "FromLocation.LocationName")
								.append("</INCLUDE>")
								.append(TrainListActivity.prefs.getBoolean("show_via_in_list2", true)
										? new StringBuilder()
												.append("<INCLUDE>")
												.append(departure ? "ViaToLocation.LocationName" : "ViaFromLocation.LocationName")
												.append("</INCLUDE>").toString()
										: "")
								.append("</QUERY></REQUEST>").toString(), true);
					} else {
						// Builds an empty result by hand, with no announcements and no ERROR, so
						// the checks below treat it like an empty server reply.
						announcementsResponse = new TVDTO.Main();
						announcementsResponse.RESPONSE = new TVDTO.Response();
						announcementsResponse.RESPONSE.RESULT = new TVDTO.Result[1];
						announcementsResponse.RESPONSE.RESULT[0] = new TVDTO.Result();
					}
					TVDTO.Result result = announcementsResponse.RESPONSE.RESULT[0];
					TVDTO.TrainAnnouncement[] announcements = result.TrainAnnouncement;
					// An empty reply that carries an ERROR always fails with the disturbances
					// message. Otherwise only a full first-page load fails; next-page and
					// incremental loads go on with an empty list.
					if (announcements == null || announcements.length < 1) {
						if (result.ERROR != null) {
							throw new Exception(activity.getString(R.string.tv_disturbances));
						}
						if (!incrementalUpdate && !nextPage) {
							activity.noDataFound = true;
							throw new Exception(activity.getString(errorStringRes));
						}
					}
					List<TVDTO.TrainAnnouncement> trainAnnouncementList;
					if (announcements != null && announcements.length > 0) {
						trainAnnouncementList = new ArrayList<>(
								Arrays.asList(announcementsResponse.RESPONSE.RESULT[0].TrainAnnouncement));
					} else {
						trainAnnouncementList = new ArrayList<>();
						// An empty next page means nothing remains after the last loaded time, so
						// both the activity flag and the adapter are marked as at the end.
						if (nextPage) {
							activity.endReached[index] = true;
							if (activity.adapters != null && activity.adapters.length > index && activity.adapters[index] != null) {
								activity.adapters[index].setEndReached(true);
							}
						}
					}
					// A full load with fewer than 150 rows has reached the end; for example 120
					// rows means no next page is fetched. Incremental loads leave the flag as it
					// is.
					if (trainAnnouncementList.size() < 150 && !incrementalUpdate) {
						activity.endReached[index] = true;
						if (activity.adapters != null && activity.adapters.length > index && activity.adapters[index] != null) {
							activity.adapters[index].setEndReached(true);
						}
					}
					FastDateFormat dateFormat = activity.getDateFormat();
					if (!extendedMode) {
						// Keep only the trains that were matched against the target station.
						try {
							// trainFilters is only non-empty when a target station was set, so
							// filterSignature is not null when this is reached. This pruning applies
							// only to the station signatures named here.
							if (trainFilters.length() > 0 && (activity.stationSignature.equals("G\u00e4")
									|| activity.stationSignature.startsWith("G\u00e4.")
									|| activity.filterSignature.equals("G\u00e4") || activity.filterSignature.startsWith("G\u00e4."))) {
								// Walks backwards so that removing an entry does not shift the
								// entries still to be visited. Entries without a train number are
								// kept.
								for (int k = trainAnnouncementList.size() - 1; k >= 0; k--) {
									if (trainAnnouncementList.get(k).AdvertisedTrainIdent != null
											&& !authorizedTrainIds.contains(trainAnnouncementList.get(k).AdvertisedTrainIdent)) {
										trainAnnouncementList.remove(k);
									}
								}
							}
						} catch (Exception e) {
							Common.ignoreException(e);
						}
					} else {
						// Drop duplicate announcements, preferring advertised ones.
						try {
							// Two entries are duplicates when advertised time, train number and
							// technical number match. A non-advertised duplicate is removed. When
							// an advertised duplicate directly follows a non-advertised entry with
							// the same key, the earlier entry is removed instead. Each removal
							// steps k back so the next entry is not skipped.
							List<String> seenKeys = new ArrayList<>(trainAnnouncementList.size());
							for (int k = 0; k < trainAnnouncementList.size(); k++) {
								boolean removedAlready = false;
								TVDTO.TrainAnnouncement announcement = trainAnnouncementList.get(k);
								String key = announcement.AdvertisedTimeAtLocation + announcement.AdvertisedTrainIdent
										+ announcement.TechnicalTrainIdent;
								if (seenKeys.contains(key)) {
									if (!announcement.Advertised) {
										trainAnnouncementList.remove(k);
										k--;
										removedAlready = true;
									} else if (k > 0) {
										TVDTO.TrainAnnouncement previous = trainAnnouncementList.get(k - 1);
										String previousKey = previous.AdvertisedTimeAtLocation + previous.AdvertisedTrainIdent
												+ previous.TechnicalTrainIdent;
										if (!previous.Advertised && previousKey.equals(key)) {
											trainAnnouncementList.remove(k - 1);
											k--;
										}
									}
								}
								seenKeys.add(key);
								// Applies only to upcoming lists on incremental loads, where the
								// known-train branch of the query can return trains that are
								// already past. An entry is kept when its advertised or its
								// estimated time is within the last six minutes or later.
								if (!activity.showPast && incrementalUpdate && !removedAlready) {
									Date advertised = dateFormat.parse(announcement.AdvertisedTimeAtLocation);
									Date estimated = announcement.EstimatedTimeAtLocation != null
											? dateFormat.parse(announcement.EstimatedTimeAtLocation)
											: null;
									// 360000 ms is six minutes. Known trains older than that are dropped.
									if (advertised.getTime() >= System.currentTimeMillis() - 360000L) {
										continue;
									}
									if (estimated != null && estimated.getTime() >= System.currentTimeMillis() - 360000L) {
										continue;
									}
									trainAnnouncementList.remove(k);
									k--;
								}
							}
						} catch (Exception e) {
							Common.ignoreException(e);
						}
					}
					try {
						// The set is created on first use and only grows here. Every train number
						// shown feeds the known-train filter of the next incremental query.
						if (activity.knownTrainIds[index] == null) {
							activity.knownTrainIds[index] = new HashSet<>(trainAnnouncementList.size());
						}
						for (TVDTO.TrainAnnouncement announcement : trainAnnouncementList) {
							if (announcement.AdvertisedTrainIdent != null) {
								activity.knownTrainIds[index].add(announcement.AdvertisedTrainIdent);
							}
						}
					} catch (Exception e) {
						Common.ignoreException(e);
					}
					// Full loads build a new list; incremental loads start from a copy of the
					// adapter's current items so that changes can be merged into them.
					List<TrainItem> newItems = !incrementalUpdate
							? new ArrayList<TrainItem>(trainAnnouncementList.size())
							: new ArrayList<TrainItem>(activity.adapters[index].getItems());
					// The adapter's current items are the base for the diff on first-page loads.
					// Next-page loads need no base and only append rows.
					List<TrainItem> oldItems = nextPage ? null
							: activity.adapters[index].getItems();
					// The row count before appending is passed to the append runnable so it can
					// insert the new rows after the existing ones.
					int previousCount = activity.adapters[index].getItemCount();
					ArrayList<TrainItem> addedItems = new ArrayList<>();
					for (TVDTO.TrainAnnouncement announcement : trainAnnouncementList) {
						TrainItem item;
						boolean lookedUp = false;
						// Arrivals need a FromLocation to name the origin. Without one, the origin
						// is looked up in extra mode and the announcement is skipped otherwise.
						if (!departure) {
							TVDTO.Location[] fromLocation = announcement.FromLocation;
							if (fromLocation != null && fromLocation.length > 0) {
								item = new TrainItem(announcement.AdvertisedTimeAtLocation, fromLocation[0].LocationName,
										activity.stationSignature, announcement.TrackAtLocation, announcement.AdvertisedTrainIdent,
										announcement.ProductInformation, announcement.EstimatedTimeAtLocation,
										announcement.EstimatedTimeIsPreliminary, announcement.Deviation, announcement.Canceled,
										announcement.ViaFromLocation, announcement.Advertised, announcement.TechnicalTrainIdent,
										announcement.ScheduledDepartureDateTime, announcement.TimeAtLocation,
										announcement.ModifiedTime, announcement.isNotReallyCanceled(),
										announcement.hasNoEstimatedTime(), announcement.checkReplacement(), departure,
										activity.showPast);
							} else if (extendedMode) {
								// Look up the origin of the train from its other announcements.
								String locationName = fromLocation != null && fromLocation.length > 0
										? fromLocation[0].LocationName
										: "?";
								// The first query takes the latest announcement of the same
								// technical train number at or after this time. The second takes
								// the earliest one at or before this time, and its
								// LocationSignature becomes the origin. If a query fails, the
								// origin stays "?".
								try {
									TVDTO.Main lastResponse = DataFetcher.fetchTv(context, new StringBuilder()
											.append("<REQUEST><LOGIN authenticationkey=\"YOUR_API_KEY\"/><QUERY objecttype=\"TrainAnnouncement\" schemaversion=\"1.4\" limit=\"1\" orderby=\"AdvertisedTimeAtLocation desc\"><FILTER><AND><GTE name=\"AdvertisedTimeAtLocation\" value=\"")
											.append(announcement.AdvertisedTimeAtLocation)
											.append("\"/><GTE name=\"ScheduledDepartureDateTime\" value=\"")
											.append(announcement.ScheduledDepartureDateTime)
											.append("\"/><EQ name=\"TechnicalTrainIdent\" value=\"")
											.append(announcement.TechnicalTrainIdent)
											.append("\"/></AND></FILTER><INCLUDE>TimeAtLocation</INCLUDE></QUERY></REQUEST>")
											.toString(), true);
									TVDTO.Main firstResponse = DataFetcher.fetchTv(context, new StringBuilder()
											.append("<REQUEST><LOGIN authenticationkey=\"YOUR_API_KEY\"/><QUERY objecttype=\"TrainAnnouncement\" schemaversion=\"1.4\" limit=\"1\" orderby=\"AdvertisedTimeAtLocation\"><FILTER><AND><LTE name=\"AdvertisedTimeAtLocation\" value=\"")
											.append(announcement.AdvertisedTimeAtLocation)
											.append("\"/><LTE name=\"ScheduledDepartureDateTime\" value=\"")
											.append(announcement.ScheduledDepartureDateTime)
											.append("\"/><EQ name=\"TechnicalTrainIdent\" value=\"")
											.append(announcement.TechnicalTrainIdent)
											.append("\"/></AND></FILTER><INCLUDE>LocationSignature</INCLUDE></QUERY></REQUEST>")
											.toString(), true);
									TVDTO.TrainAnnouncement[] last = lastResponse.RESPONSE.RESULT[0].TrainAnnouncement;
									if (last == null || last.length < 1) {
										continue;
									}
									// In upcoming lists a train whose latest announcement already
									// has a TimeAtLocation has finished its run and is left out.
									if (last[0].TimeAtLocation != null && !activity.showPast) {
										continue;
									}
									TVDTO.TrainAnnouncement[] first = firstResponse.RESPONSE.RESULT[0].TrainAnnouncement;
									if (first == null || first.length < 1) {
										continue;
									}
									locationName = first[0].LocationSignature;
								} catch (Exception e) {
									Common.ignoreException(e);
								}
								item = new TrainItem(announcement.AdvertisedTimeAtLocation, locationName,
										activity.stationSignature,
										announcement.TrackAtLocation != null ? announcement.TrackAtLocation : "?",
										announcement.AdvertisedTrainIdent, announcement.ProductInformation,
										announcement.EstimatedTimeAtLocation, announcement.EstimatedTimeIsPreliminary,
										announcement.Deviation, announcement.Canceled, announcement.ViaFromLocation,
										announcement.Advertised, announcement.TechnicalTrainIdent,
										announcement.ScheduledDepartureDateTime, announcement.TimeAtLocation,
										announcement.ModifiedTime, announcement.isNotReallyCanceled(),
										announcement.hasNoEstimatedTime(), announcement.checkReplacement(), departure,
										activity.showPast);
								lookedUp = true;
							} else {
								continue;
							}
						} else {
							TVDTO.Location[] toLocation = announcement.ToLocation;
							// Departures need a ToLocation. A train that already left, meaning
							// TimeAtLocation is set, is shown only in past lists or when changes
							// are merged.
							if (toLocation != null && toLocation.length > 0
									&& (announcement.TimeAtLocation == null || activity.showPast || incrementalUpdate)) {
								String technicalIdent = announcement.TechnicalTrainIdent;
								if (extendedMode && technicalIdent == null) {
									// In extra mode a missing technical number is shown as an em
									// dash.
									technicalIdent = "\u2014";
								}
								item = new TrainItem(announcement.AdvertisedTimeAtLocation, announcement.ToLocation[0].LocationName,
										activity.stationSignature, announcement.TrackAtLocation, announcement.AdvertisedTrainIdent,
										announcement.ProductInformation, announcement.EstimatedTimeAtLocation,
										announcement.EstimatedTimeIsPreliminary, announcement.Deviation, announcement.Canceled,
										announcement.ViaToLocation, announcement.Advertised, technicalIdent,
										announcement.ScheduledDepartureDateTime, announcement.TimeAtLocation,
										announcement.ModifiedTime, announcement.isNotReallyCanceled(),
										announcement.hasNoEstimatedTime(), announcement.checkReplacement(), departure,
										activity.showPast);
							} else if (extendedMode) {
								// Look up the destination of the train from its last announcement.
								String locationName = toLocation != null && toLocation.length > 0
										? toLocation[0].LocationName
										: "?";
								try {
									// One query fetches the latest announcement of the same
									// technical train number at or after this time. Its
									// LocationSignature becomes the destination unless that stop
									// already has a TimeAtLocation in an upcoming list, in which
									// case the train is skipped.
									TVDTO.Main lastResponse = DataFetcher.fetchTv(context, new StringBuilder()
											.append("<REQUEST><LOGIN authenticationkey=\"YOUR_API_KEY\"/><QUERY objecttype=\"TrainAnnouncement\" schemaversion=\"1.4\" limit=\"1\" orderby=\"AdvertisedTimeAtLocation desc\"><FILTER><AND><GTE name=\"AdvertisedTimeAtLocation\" value=\"")
											.append(announcement.AdvertisedTimeAtLocation)
											.append("\"/><GTE name=\"ScheduledDepartureDateTime\" value=\"")
											.append(announcement.ScheduledDepartureDateTime)
											.append("\"/><EQ name=\"TechnicalTrainIdent\" value=\"")
											.append(announcement.TechnicalTrainIdent)
											.append("\"/></AND></FILTER><INCLUDE>LocationSignature</INCLUDE><INCLUDE>TimeAtLocation</INCLUDE></QUERY></REQUEST>")
											.toString(), true);
									TVDTO.TrainAnnouncement[] last = lastResponse.RESPONSE.RESULT[0].TrainAnnouncement;
									if (last == null || last.length < 1) {
										continue;
									}
									if (last[0].TimeAtLocation != null && !activity.showPast) {
										continue;
									}
									locationName = lastResponse.RESPONSE.RESULT[0].TrainAnnouncement[0].LocationSignature;
								} catch (Exception e) {
									Common.ignoreException(e);
								}
								item = new TrainItem(announcement.AdvertisedTimeAtLocation, locationName,
										activity.stationSignature,
										announcement.TrackAtLocation != null ? announcement.TrackAtLocation : "?",
										announcement.AdvertisedTrainIdent, announcement.ProductInformation,
										announcement.EstimatedTimeAtLocation, announcement.EstimatedTimeIsPreliminary,
										announcement.Deviation, announcement.Canceled, announcement.ViaToLocation,
										announcement.Advertised, announcement.TechnicalTrainIdent,
										announcement.ScheduledDepartureDateTime, announcement.TimeAtLocation,
										announcement.ModifiedTime, announcement.isNotReallyCanceled(),
										announcement.hasNoEstimatedTime(), announcement.checkReplacement(), departure,
										activity.showPast);
								lookedUp = true;
							} else {
								continue;
							}
						}
						// Full and next-page loads overwrite the value with each built item's
						// time. Because the results are ordered by advertised time, it ends at the
						// page's last row, which is the bound the next page continues from.
						// Incremental loads with a stored value go through
						// updateLastAdvertisedTime instead.
						if (incrementalUpdate && activity.lastAdvertisedTimes[index] != null) {
							activity.updateLastAdvertisedTime(announcement.AdvertisedTimeAtLocation, index);
						} else {
							activity.lastAdvertisedTimes[index] = announcement.AdvertisedTimeAtLocation;
						}
						if (nextPage) {
							// The return still runs both finally blocks, so the loading flag is
							// cleared, the loading view is hidden and the lock is released.
							if (requestTime != activity.requestTime) {
								// A newer request has replaced this one.
								if (activity.snackbar != null) {
									activity.snackbar.dismiss();
								}
								activity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										activity.findViewById(R.id.loading_top).setVisibility(View.INVISIBLE);
									}
								});
								return;
							}
							// Next-page items are only collected here and appended as one batch
							// after the loop.
							addedItems.add(item);
							continue;
						}
						// On full loads every item built above meets this condition, so each one
						// is appended in server order. Only incremental updates reach
						// mergeTrainItem.
						if (!incrementalUpdate
								&& (lookedUp || !departure || announcement.TimeAtLocation == null || activity.showPast)) {
							newItems.add(item);
							continue;
						}
						// Hands the new item to the activity together with the list being built
						// and the previous items.
						activity.mergeTrainItem(newItems, oldItems, announcement, item);
					}
					boolean sortByEstimate = TrainListActivity.prefs.getBoolean("sort_times_est", false);
					boolean extendedDelays = TrainListActivity.prefs.getBoolean("show_extended_delays", false);
					try {
						// Remove deleted trains once they are old.
						if (!nextPage && incrementalUpdate && !activity.showPast) {
							long refTime = System.currentTimeMillis();
							for (int i = 0; i < newItems.size(); i++) {
								boolean deleted = newItems.get(i).deleted;
								// Example: a deleted item advertised 3 minutes ago with no
								// TimeAtLocation stays listed. At 7 minutes, past the 360000 ms
								// limit, or once it has a TimeAtLocation, it is removed. Items
								// marked keepVisible are never removed here.
								if (deleted && !newItems.get(i).keepVisible) {
									Date expected = dateFormat.parse(newItems.get(i).advertisedTime);
									if (newItems.get(i).timeAtLocation == null
											&& expected.getTime() >= refTime - 360000L) {
										continue;
									}
									newItems.remove(i);
									i--;
								}
							}
						}
					} catch (Exception e) {
						Common.ignoreException(e);
					}
					// Full loads keep the server's order unless sorting by estimated time is
					// enabled. Merged incremental lists are always re-sorted.
					if (sortByEstimate || incrementalUpdate) {
						Collections.sort(newItems,
								new TrainTimeComparator(this, dateFormat, sortByEstimate, extendedDelays));
					}
					if (nextPage) {
						if (addedItems.size() > 0) {
							// Posts the batch only if at least one row survived the filters; an
							// empty page changes no rows.
							activity.runOnUiThread(new AppendTrainsRunnable(this, addedItems, previousCount));
						}
					} else {
						// The diff between the adapter's items and the new list is computed on
						// this thread with move detection on, and is later applied on the UI
						// thread.
						DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(
								new TrainListDiffCallback(this, oldItems, newItems), true);
						try {
							// Store the scroll position.
							if (activity.adapters[index].getItemCount() > 0) {
								LinearLayoutManager llm = (LinearLayoutManager) recyclerView.getLayoutManager();
								int topItemPosition = llm.findFirstVisibleItemPosition();
								if (topItemPosition > -1) {
									activity.scrollItems[index] = activity.adapters[index].getItem(topItemPosition);
									activity.scrollOffsets[index] = 0;
									View view = llm.findViewByPosition(topItemPosition);
									// The offset is measured from the list padding. An offset of 0
									// or more means the top row is fully visible, so no scroll
									// item is kept. If the view lookup fails, the catch leaves the
									// offset at 0 with the item still stored.
									activity.scrollOffsets[index] = view.getTop() - recyclerView.getPaddingTop();
									if (activity.scrollOffsets[index] >= 0) {
										activity.scrollItems[index] = null;
									}
								}
							}
						} catch (Exception e) {
							Common.ignoreException(e);
						}
						// The change id is saved only from a first-page reply that carries one. An
						// empty hand-built result has no INFO, so the previous id stays.
						TVDTO.TVDTOInfo info = announcementsResponse.RESPONSE.RESULT[0].INFO;
						if (info != null && info.LASTCHANGEID != null) {
							activity.lastChangeIds[index] = announcementsResponse.RESPONSE.RESULT[0].INFO.LASTCHANGEID;
						}
						activity.runOnUiThread(new ShowLoadedTrainsRunnable(this, oldItems, newItems,
								diffResult, incrementalUpdate));
					}
					activity.loaded[index] = true;
					// Only full loads cleared the stamp, so only they renew it. Example: a full
					// load at 10:00 followed by refreshes every minute keeps the 10:00 stamp until
					// a full reload at 11:00.
					if (activity.cacheTimes[index] < 0L) {
						activity.cacheTimes[index] = System.currentTimeMillis();
					}
					if (nextPage) {
						// The page count grows only after a next page succeeds; incremental
						// refreshes multiply the 150-row limit by it.
						activity.pageCounts[index]++;
					}
					// The update timer starts once list 0 is loaded and, when both lists are
					// shown, list 1 too. It is created once on the main looper and restarted with
					// 60000 ms, one minute, unless the auto_update preference, WIFI by default, is
					// NEVER.
					if (activity.loaded[0]) {
						if (!activity.showBothLists || activity.loaded[1]) {
							if (activity.updateTimer == null) {
								activity.updateTimer = new TimedHandlerUtil(new TrainListAutoUpdateRunnable(this),
										new Handler(Looper.getMainLooper()));
							}
							if (!TrainListActivity.prefs.getString("auto_update", "WIFI").equals("NEVER")) {
								activity.updateTimer.restart(60000L);
							}
						}
					}
				} catch (Exception e) {
					// Every failure in the load lands here, including the no-data exceptions
					// thrown above. With a network connection the auto-update timer is cancelled.
					Common.ignoreException(e);
					if (Common.isNetworkConnected(activity.getApplicationContext()) && activity.updateTimer != null) {
						try {
							activity.updateTimer.cancel();
						} catch (Exception e1) {
							Common.ignoreException(e1);
						}
					}
					// Only first-page failures are shown; a failed next page is silent apart from
					// the loading view being hidden in finally.
					if (!nextPage) {
						activity.runOnUiThread(new TrainListErrorRunnable(this, e));
					}
				} finally {
					// Runs after success, failure or the early return, so this list is never left
					// marked as loading.
					activity.loading[index] = false;
					if (!nextPage) {
						boolean hasTrainFilter = activity.trains != null && activity.trains.size() > 0;
						boolean hasProductFilter = activity.products != null && activity.products.size() > 0;
						boolean hasOperatorFilter = activity.operators != null && activity.operators.size() > 0;
						boolean hasFilter = hasTrainFilter || hasProductFilter || hasOperatorFilter;
						SpannableString filterTextStr;
						// Builds one line per active filter, each starting with a bold label
						// followed by the included or excluded values, and separates the lines
						// with newlines.
						if (hasFilter) {
							SpannableStringBuilderCompat filterText = new SpannableStringBuilderCompat();
							StyleSpan boldTrains = new StyleSpan(Typeface.BOLD);
							StyleSpan boldProducts = new StyleSpan(Typeface.BOLD);
							StyleSpan boldOperators = new StyleSpan(Typeface.BOLD);
							boolean infoTextDone = false;
							if (hasTrainFilter) {
								SpannableStringBuilder line = filterText.append(activity.getString(R.string.train_id) + ":",
										boldTrains, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE).append(" ");
								line.append(activity.getString(activity.trainsInclude ? R.string.including : R.string.excluding,
										TextUtils.join(", ", activity.trains)));
								infoTextDone = true;
							}
							if (hasProductFilter) {
								if (infoTextDone) {
									filterText.append("\n");
								}
								SpannableStringBuilder line = filterText.append(activity.getString(R.string.train_type) + ":",
										boldProducts, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE).append(" ");
								line.append(activity.getString(activity.productsInclude ? R.string.including : R.string.excluding,
										TextUtils.join(", ", activity.products)));
								infoTextDone = true;
							}
							if (hasOperatorFilter) {
								if (infoTextDone) {
									filterText.append("\n");
								}
								SpannableStringBuilder line = filterText.append(activity.getString(R.string.train_operator) + ":",
										boldOperators, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE).append(" ");
								line.append(activity.getString(activity.operatorsInclude ? R.string.including : R.string.excluding,
										TextUtils.join(", ", activity.operators)));
							}
							filterTextStr = SpannableString.valueOf(filterText);
						} else {
							filterTextStr = null;
						}
						// Posts the completion runnable with the current station, mode and filter
						// summary. The summary is null when no filter is active.
						activity.runOnUiThread(new TrainListFinishedRunnable(this, activity.stationSignature, incrementalUpdate,
								activity.stationName, activity.isDepartures, activity.showPast, activity.showBothLists,
								activity.filterSignature, filterTextStr, hasFilter));
						// Called on this loader's thread, after the completion runnable has been
						// posted but not necessarily run.
						activity.onLoadFinished();
					} else {
						// Next-page loads only hide their loading view on completion.
						activity.runOnUiThread(new HideListLoadingRunnable(this));
					}
				}
			} finally {
				// Releases the single hold taken at the start, whichever branch acquired it.
				activity.loadLock.unlock();
			}
		}
	}
