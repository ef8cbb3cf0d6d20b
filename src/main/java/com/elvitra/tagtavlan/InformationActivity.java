/*
 * Shows the traffic messages that affect one station and tracks which message updates have been
 * seen. onCreate loads the stored event list and the ads flag, builds the toolbar and decides
 * whether to set up ads, then calls loadInformation, which pull-to-refresh also calls.
 * loadInformation fetches the station's TrainMessage records on a worker thread and turns them
 * into InformationItem rows. Under the class lock it adds each new (EventId, LastUpdateDateTime)
 * pair to the static events list and saves it. It then starts a second thread that drops stored
 * events whose update time no longer appears among all distinct update times, and finally hands
 * the rows to the adapter on the UI thread.
 */
package com.elvitra.tagtavlan;

import android.animation.Animator;
import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.material.snackbar.Snackbar;
import com.squareup.moshi.Moshi;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class InformationActivity extends BaseActivity
{
	/**
	 * This is static, so it outlives the activity. loadEvents replaces it on every onCreate, and
	 * the worker threads below both add to it and prune it.
	 * Both hold the class lock while they go through it.
	 */
	static List<Event> events = new ArrayList<>();
	/**
	 * Read from the "station_signature" intent extra; escaped and used as the AffectedLocation
	 * filter of the query.
	 */
	String stationSignature;
	SwipeRefreshLayout refreshLayout;
	Snackbar snackbar = null;
	AdView adView = null;
	/**
	 * Once true, error snackbars use LENGTH_LONG instead of staying up, because a list is already
	 * on screen.
	 */
	boolean hasLoadedData = false;
	/**
	 * Set before the first ad load, so later refreshes do not request another ad.
	 */
	boolean adRequested = false;
	/**
	 * Filled in by loadEvents from the "prefs" preferences, so it is only valid after that call.
	 */
	boolean adsRemoved = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_information);

		// overrideActivityTransition exists only from API 34; older versions apply the same
		// animation on each back or home action instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
			overrideActivityTransition(Activity.OVERRIDE_TRANSITION_CLOSE, R.anim.fade_in, R.anim.scale_out_top_right);

		// loadEvents also reads adsRemoved, so it must run before the ad check further down.
		loadEvents();

		// Assumes the starting intent carries extras; getExtras() returns null otherwise and this
		// line throws.
		stationSignature = getIntent().getExtras().getString("station_signature");
		String stationName = getIntent().getExtras().getString("station_name");

		refreshLayout = findViewById(R.id.information_list_srl);

		Toolbar toolbar = findViewById(R.id.information_toolbar);
		// Landscape puts station and section on a single title line; portrait splits them into
		// title and subtitle.
		int displayRotation = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getRotation();
		if (displayRotation == Surface.ROTATION_90 || displayRotation == Surface.ROTATION_270)
		{
			toolbar.setTitle(stationName + ": " + getString(R.string.action_information));
			toolbar.setSubtitle(null);
		}
		else
		{
			toolbar.setTitle(stationName);
			toolbar.setSubtitle(getString(R.string.action_information));
			// With a font scale above 1 the two-line portrait title may need a taller toolbar.
			if (getResources().getConfiguration().fontScale > 1)
				Common.fitToolbarHeight(toolbar);
		}
		toolbar.setNavigationOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				onBackPressed();
			}
		});

		// Only set up ads if needed
		if ((((Tagtavlan) getApplication()).isUserOverrideSet() && !((Tagtavlan) getApplication()).isUserOverride()) || (!((Tagtavlan) getApplication()).isUserOverrideSet() && !adsRemoved))
			MobileAds.initialize(this);
		else
			(adView = findViewById(R.id.ad_view_information)).setVisibility(View.GONE);

		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
		{
			@Override
			public void onRefresh()
			{
				loadInformation();
			}
		});
		refreshLayout.setColorSchemeResources(R.color.colorPrimary);

		loadInformation();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case android.R.id.home:
				// Applies the closing animation on every version, unlike onBackPressed.
				finish();
				overridePendingTransition(R.anim.fade_in, R.anim.scale_out_top_right);
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();

		// On Android 14 and later the closing transition is set in onCreate
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
			overridePendingTransition(R.anim.fade_in, R.anim.scale_out_top_right);
	}

	// Escapes characters that would break the XML query
	private static String escapeXml(String value)
	{
		if (value == null)
			return null;

		// "&" is replaced first, so the entities made by the later replacements are not escaped a
		// second time; for example "A<B" becomes "A&lt;B", not "A&amp;lt;B".
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
	}

	/**
	 * Offline, it only reveals the list, stops the refresh spinner and shows a snackbar. Any earlier
	 * adapter stays in place.
	 */
	private void loadInformation()
	{
		if (!Common.isNetworkConnected(this))
		{
			findViewById(R.id.information_loading).setVisibility(View.GONE);
			refreshLayout.setVisibility(View.VISIBLE);
			// The snackbar is anchored to the list and positioned with adView; it stays up
			// indefinitely until some data has loaded.
			snackbar = Common.showSnackbar(findViewById(R.id.information_list), adView, getString(R.string.no_network), hasLoadedData ? Snackbar.LENGTH_LONG : Snackbar.LENGTH_INDEFINITE, true);
			refreshLayout.setRefreshing(false);
			return;
		}

		// Captured as a final local so the UI-thread runnable below can set its adapter.
		final RecyclerView listView = findViewById(R.id.information_list);

		new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
					// Requests only the seven included fields for messages at this station, newest
					// update first.
					TVDTO.Main result = DataFetcher.fetchTv(InformationActivity.this, "<REQUEST><LOGIN authenticationkey=\"YOUR_AUTHENTICATION_KEY\"/><QUERY objecttype=\"TrainMessage\" schemaversion=\"1.4\" orderby=\"LastUpdateDateTime desc\"><FILTER><EQ name=\"AffectedLocation\" value=\"" + escapeXml(stationSignature) + "\"/></FILTER><INCLUDE>EventId</INCLUDE><INCLUDE>ExternalDescription</INCLUDE><INCLUDE>Header</INCLUDE><INCLUDE>LastUpdateDateTime</INCLUDE><INCLUDE>PrognosticatedEndDateTimeTrafficImpact</INCLUDE><INCLUDE>ReasonCodeText</INCLUDE><INCLUDE>StartDateTime</INCLUDE></QUERY></REQUEST>", true);

					final ArrayList<InformationItem> informationList = new ArrayList<>();

					synchronized (InformationActivity.class)
					{
						// Compared after the loop, so the events list is saved only when at least
						// one new pair was added.
						int originalEventsSize = events.size();

						// Any missing part of the response leaves informationList empty, which
						// later shows the "no information" view rather than failing.
						if (result.RESPONSE.RESULT != null && result.RESPONSE.RESULT.length > 0 && result.RESPONSE.RESULT[0] != null && result.RESPONSE.RESULT[0].TrainMessage != null)
						{
							informationList.ensureCapacity(result.RESPONSE.RESULT[0].TrainMessage.length);

							// A message is kept only if it has an update time and a non-empty
							// Header or ReasonCodeText.
							for (TVDTO.TrainMessage information : result.RESPONSE.RESULT[0].TrainMessage)
								if (information.LastUpdateDateTime != null && ((information.Header != null && information.Header.length() > 0) || (information.ReasonCodeText != null && information.ReasonCodeText.length() > 0)))
								{
									String title = null;

									// The title comes from ReasonCodeText with its first letter
									// uppercased, and from Header when there is no reason text.
									if (information.ReasonCodeText != null && information.ReasonCodeText.length() > 0)
										title = information.ReasonCodeText.substring(0, 1).toUpperCase(Locale.US) + information.ReasonCodeText.substring(1);
									else
										title = information.Header.substring(0, 1).toUpperCase(Locale.US) + information.Header.substring(1);

									String subtitle = null;

									// When Header differs from the title, ignoring case, Header
									// replaces the title below, so subtitle ends up null in every
									// case. For example, reason "signal fault" with header "Signal
									// fault" keeps "Signal fault", while header "Trains stopped"
									// becomes the title.
									if (information.Header != null && information.Header.length() > 0 && !information.Header.equalsIgnoreCase(title))
										subtitle = information.Header.substring(0, 1).toUpperCase(Locale.US) + information.Header.substring(1);

									if (subtitle != null)
									{
										title = subtitle.trim();
										subtitle = null;
									}

									if (title != null)
										title = title.trim();

									String text = information.ExternalDescription != null ? information.ExternalDescription.trim() : null;

									informationList.add(new InformationItem(title, subtitle, text, information.LastUpdateDateTime, information.StartDateTime, information.PrognosticatedEndDateTimeTrafficImpact));

									// A pair is stored only if no existing event matches both its
									// id and its update time (case-insensitive), so a later update
									// of the same id adds a second entry.
									boolean exists = false;

									for (Event event : events)
										if (event.id == information.EventId && event.lastUpdate.equalsIgnoreCase(information.LastUpdateDateTime))
											exists = true;

									if (!exists)
										events.add(new Event(information.EventId, information.LastUpdateDateTime));
								}
						}

						// Saving inside the lock writes a snapshot that no other thread is
						// changing at the same moment.
						if (events.size() != originalEventsSize)
							saveEvents();
					}

					// Pruning runs on its own lower-priority thread, so the list is shown without
					// waiting for the second request.
					new Thread(new Runnable()
					{
						public void run()
						{
							Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

							try
							{
								// Raw response text holding the distinct LastUpdateDateTime values
								// of all messages, not just this station's.
								String informationDatesString = DataFetcher.fetchTvRaw(InformationActivity.this, "<REQUEST><LOGIN authenticationkey=\"YOUR_AUTHENTICATION_KEY\"/><QUERY objecttype=\"TrainMessage\" schemaversion=\"1.4\"><FILTER/><DISTINCT>LastUpdateDateTime</DISTINCT></QUERY></REQUEST>");

								// Pruning happens only if the response lists at least one update
								// time, so an empty or error reply does not wipe the stored
								// events.
								if (informationDatesString.contains("\"LastUpdateDateTime\":"))
								{
									synchronized (InformationActivity.class)
									{
										boolean saveNeeded = false;

										for (Iterator<Event> iterator = events.iterator(); iterator.hasNext();)
										{
											Event event = iterator.next();

											// Plain substring search: an event is kept as long as
											// its update time text appears anywhere in the raw
											// response.
											if (!informationDatesString.contains(event.lastUpdate))
											{
												iterator.remove();
												saveNeeded = true;
											}
										}

										if (saveNeeded)
											saveEvents();
									}
								}
							}
							catch (Exception e)
							{
								Common.ignoreException(e);
							}
						}
					}).start();

					runOnUiThread(new Runnable()
					{
						public void run()
						{
							// Each load builds a new adapter, so the previous rows are replaced
							// rather than merged.
							listView.setAdapter(new SimpleItemRecyclerViewAdapter(informationList));

							hasLoadedData = true;

							if (snackbar != null)
								snackbar.dismiss();

							if (informationList.size() < 1)
								findViewById(R.id.no_information).setVisibility(View.VISIBLE);
							else
								findViewById(R.id.no_information).setVisibility(View.GONE);

							final ProgressBar bar = findViewById(R.id.information_loading);

							// On the first load the list fades in while the spinner fades out over
							// 100 ms; during a pull refresh the spinner is hidden at once.
							if (!refreshLayout.isRefreshing())
							{
								refreshLayout.setAlpha(0);
								refreshLayout.setVisibility(View.VISIBLE);

								refreshLayout.animate().alpha(1).setDuration(100);

								// The spinner is set to GONE on both end and cancel, so it stops
								// taking layout space even if the fade is interrupted.
								bar.animate().alpha(0).setDuration(100).setListener(new Animator.AnimatorListener()
								{
									public void onAnimationCancel(Animator animation)
									{
										bar.setVisibility(View.GONE);
									}

									public void onAnimationEnd(Animator animation)
									{
										bar.setVisibility(View.GONE);
									}

									public void onAnimationRepeat(Animator animation) { }
									public void onAnimationStart(Animator animation) { }
								});
							}
							else
							{
								bar.setVisibility(View.GONE);
								refreshLayout.setVisibility(View.VISIBLE);
							}

							// Only make ad request if needed and not previously made
							if (!adRequested && ((((Tagtavlan) getApplication()).isUserOverrideSet() && !((Tagtavlan) getApplication()).isUserOverride()) || (!((Tagtavlan) getApplication()).isUserOverrideSet() && !adsRemoved)))
							{
								// Set before loadAd, so a later successful refresh skips this
								// block.
								adRequested = true;

								adView = findViewById(R.id.ad_view_information);

								AdRequest.Builder adRequestBuilder = new AdRequest.Builder();

								// Every ad request carries the non-personalized ads extras.
								adRequestBuilder.addNetworkExtrasBundle(AdMobAdapter.class, Common.createNonPersonalizedAdsBundle());

								adView.loadAd(adRequestBuilder.build());
							}
						}
					});
				}
				catch (final Exception e)
				{
					Common.ignoreException(e);
					runOnUiThread(new Runnable()
					{
						public void run()
						{
							try
							{
								// Network state is checked first, then the message; the null check
								// must come before the contains and equals calls that dereference
								// it.
								if (!Common.isNetworkConnected(getApplicationContext()))
									snackbar = Common.showSnackbar(findViewById(R.id.information_list), adView, getString(R.string.no_network), hasLoadedData ? Snackbar.LENGTH_LONG : Snackbar.LENGTH_INDEFINITE, true);
								else if (e.getMessage() == null)
									snackbar = Common.showSnackbar(findViewById(R.id.information_list), adView, getString(R.string.unknown_error), hasLoadedData ? Snackbar.LENGTH_LONG : Snackbar.LENGTH_INDEFINITE, true);
								else if (e.getMessage().contains("timeout") || e.getMessage().contains("timed out"))
									snackbar = Common.showSnackbar(findViewById(R.id.information_list), adView, getString(R.string.timeout), hasLoadedData ? Snackbar.LENGTH_LONG : Snackbar.LENGTH_INDEFINITE, true);
								else if (e.getMessage().contains("to resolve"))
									snackbar = Common.showSnackbar(findViewById(R.id.information_list), adView, getString(R.string.connection_error), hasLoadedData ? Snackbar.LENGTH_LONG : Snackbar.LENGTH_INDEFINITE, true);
								else if (e.getMessage().equals("No/invalid response."))
									snackbar = Common.showSnackbar(findViewById(R.id.information_list), adView, getString(R.string.no_response), hasLoadedData ? Snackbar.LENGTH_LONG : Snackbar.LENGTH_INDEFINITE, true);
								else
									snackbar = Common.showSnackbar(findViewById(R.id.information_list), adView, e.getMessage(), hasLoadedData ? Snackbar.LENGTH_LONG : Snackbar.LENGTH_INDEFINITE, true);
							}
							catch (Exception e)
							{
								// Any failure while showing the error snackbar is swallowed, so
								// the error path cannot crash the activity.
								Common.ignoreException(e);
							}
						}
					});
				}
				finally
				{
					// Runs after both success and failure, so the pull-refresh spinner always
					// stops.
					runOnUiThread(new Runnable()
					{
						public void run()
						{
							refreshLayout.setRefreshing(false);
						}
					});
				}
			}
		}).start();
	}

	private void loadEvents()
	{
		// Events are kept as a JSON array under "read_events"; the "[]" default gives an empty
		// list on first run.
		SharedPreferences prefs = getSharedPreferences("events", MODE_PRIVATE);

		// Check if ads have been removed
		adsRemoved = getSharedPreferences("prefs", MODE_PRIVATE).getBoolean("ads_removed", false);

		try
		{
			// Copied into an ArrayList because Arrays.asList has a fixed size, and the worker
			// threads add and remove entries. An IOException from parsing is rethrown unchecked.
			events = new ArrayList<>(Arrays.asList(new Moshi.Builder().build().adapter(Event[].class).fromJson(prefs.getString("read_events", "[]"))));
		}
		catch (IOException e)
		{
			throw new RuntimeException(e);
		}
	}

	/**
	 * Both callers hold the class lock. commit() writes synchronously, which here happens on a
	 * worker thread.
	 */
	final void saveEvents()
	{
		SharedPreferences prefs = getSharedPreferences("events", MODE_PRIVATE);

		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("read_events", new Moshi.Builder().build().adapter(Event[].class).toJson(events.toArray(new Event[events.size()])));
		editor.commit();
	}

	/**
	 * Binds InformationItem rows; the list is untyped, so every element must be an InformationItem
	 * or the cast in onBindViewHolder fails.
	 */
	public class SimpleItemRecyclerViewAdapter extends RecyclerView.Adapter<SimpleItemRecyclerViewAdapter.ViewHolder>
	{
		private final List items;

		public SimpleItemRecyclerViewAdapter(List items)
		{
			this.items = items;
		}

		@Override
		public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.information_content, parent, false);
			return new ViewHolder(view);
		}

		/**
		 * Parses the text as "yyyy-MM-dd'T'HH:mm:ss.SSS" and prints "yyyy-MM-dd HH:mm" in the app
		 * locale, or the device locale if none is set. On a parse failure it returns the error
		 * string. DateFormat.parse ignores any text after the matched part, such as a zone offset.
		 */
		private String formatDate(String isoDateString)
		{
			String date = getString(R.string.error);
			SimpleDateFormat inputDateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");

			try
			{
				date = new SimpleDateFormat("yyyy-MM-dd HH:mm", LocaleUtils.locale == null ? Locale.getDefault() : LocaleUtils.locale).format(inputDateFormatter.parse(isoDateString));
			}
			catch (ParseException e)
			{
				Common.ignoreException(e);
			}

			return date;
		}

		@Override
		public void onBindViewHolder(final ViewHolder holder, int position)
		{
			final InformationItem item = (InformationItem) items.get(position);
			holder.item = item;

			holder.title.setText(item.title);

			if (item.subtitle != null)
			{
				holder.subtitle.setVisibility(View.VISIBLE);
				holder.subtitle.setText(item.subtitle);
			}
			else
			{
				holder.subtitle.setVisibility(View.GONE);
			}

			if (item.text != null)
			{
				holder.text.setText(item.text);
				holder.text.setVisibility(View.VISIBLE);
			}
			else
			{
				holder.text.setVisibility(View.GONE);
			}

			// The times row appears if either end is known; a missing end shows the "unknown"
			// string.
			if (item.startTime != null || item.endTime != null)
			{
				String startTime = getString(R.string.unknown);

				if (item.startTime != null)
					startTime = formatDate(item.startTime);

				String endTime = getString(R.string.unknown);

				if (item.endTime != null)
					endTime = formatDate(item.endTime);

				holder.startTime.setText(startTime);
				holder.endTime.setText(endTime);

				holder.timesLayout.setVisibility(View.VISIBLE);
			}
			else
			{
				holder.timesLayout.setVisibility(View.GONE);
			}

			// The update line is prefixed with the "updated" label and hidden when there is no
			// update time.
			if (item.lastUpdate != null)
			{
				String dateString = getString(R.string.updated) + ": " + formatDate(item.lastUpdate);

				holder.date.setText(dateString);
				holder.date.setVisibility(View.VISIBLE);
			}
			else
			{
				holder.date.setVisibility(View.GONE);
			}
		}

		@Override
		public int getItemCount()
		{
			return items.size();
		}

		public class ViewHolder extends RecyclerView.ViewHolder
		{
			public final View rootView;
			public final TextView title;
			public final TextView subtitle;
			public final TextView text;
			public final View timesLayout;
			public final TextView startTime;
			public final TextView endTime;
			public final TextView date;
			public InformationItem item;

			public ViewHolder(View view)
			{
				super(view);
				rootView = view;
				title = view.findViewById(R.id.information_item_title);
				subtitle = view.findViewById(R.id.information_item_subtitle);
				text = view.findViewById(R.id.information_item_text);
				date = view.findViewById(R.id.information_item_date);
				timesLayout = view.findViewById(R.id.information_item_times);
				startTime = view.findViewById(R.id.information_item_times_start);
				endTime = view.findViewById(R.id.information_item_times_end);
			}

			@Override
			public String toString()
			{
				return super.toString() + " '" + title.getText() + "'";
			}
		}
	}
}
