/*
 * Loads railway station names and coordinates from the remote traffic service into lookup maps
 * held by one process-wide instance. It also fetches the distinct operator and product lists on
 * demand. loadStations reuses a cached JSON file in the app cache directory when a timestamp query
 * finds no station modified since it was saved; otherwise it downloads the full station list. It
 * then builds display, full-name, short-name and coordinate maps and swaps them into the fields
 * together. Lookup methods call ensureLoaded first, which lets one caller load while concurrent
 * callers wait, and the operator and product lists follow the same lock-and-wait pattern with
 * their own locks.
 */
package com.elvitra.tagtavlan;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;
import com.squareup.moshi.Moshi;

import java.io.File;
import java.io.PrintWriter;
import java.text.Collator;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class StationManager {
    /**
     * Created eagerly when the class loads, so every caller of instance() shares the same maps and
     * locks.
     */
    private static StationManager instance = new StationManager();
    public static StationManager instance() {
        return instance;
    }

    /**
     * Each lock guards one lazy load; a caller that fails tryLock waits by locking and releasing,
     * then reads whatever the loading thread stored.
     */
    private Lock loadLock = new ReentrantLock();
    private Lock productLock = new ReentrantLock();
    private Lock operatorLock = new ReentrantLock();
    private String[] productInformation;
    private String[] operators;

    /**
     * Signature to full name, for prognosticated stations only; its being non-empty is what
     * ensureLoaded and isLoaded treat as loaded.
     */
    private HashMap displayNames;
    /**
     * Signature to full name for every station, looked up in both directions.
     */
    private TwoWayHashMap fullNames;
    /**
     * Signature to short name for every station, looked up in both directions.
     */
    private TwoWayHashMap shortNames;

    /**
     * Asks the service for the distinct Operator values, which come back as an array on the first
     * announcement of the first result. Stores and returns them when at least one exists;
     * otherwise returns null and leaves the field unchanged. Network and parse exceptions
     * propagate to the caller.
     */
    private String[] loadOperators(Context context) throws Exception {
        final String query = "<REQUEST><LOGIN authenticationkey=\"YOUR_API_KEY\"/><QUERY" +
                " objecttype=\"TrainAnnouncement\" schemaversion=\"1.4\"><FILTER/><DISTINCT>Operator</DISTINCT></QUERY></REQUEST>";

        TVDTO.TrainAnnouncement[] ta = DataFetcher.fetchTv(context, query, true).RESPONSE.RESULT[0].TrainAnnouncement;
        if (ta != null && ta.length >= 1) {
            String[] ops = ta[0].Operator;
            if (ops != null && ops.length >= 1) {
                operators =  ops;
                return ops;
            }
        }
        return null;
    }

    /**
     * Same as loadOperators, but for the distinct ProductInformation values.
     */
    private String[] loadProductInformation(Context context) throws Exception {
        final String query = "<REQUEST><LOGIN authenticationkey=\"YOUR_API_KEY\"/><QUERY" +
                " objecttype=\"TrainAnnouncement\" schemaversion=\"1.4\"><FILTER/><DISTINCT>ProductInformation</DISTINCT></QUERY></REQUEST>";

        TVDTO.TrainAnnouncement[] ta = DataFetcher.fetchTv(context, query, true).RESPONSE.RESULT[0].TrainAnnouncement;
        if (ta != null && ta.length >= 1) {
            String[] pi = ta[0].ProductInformation;
            if (pi != null && pi.length >= 1) {
                productInformation =  pi;
                return pi;
            }
        }
        return null;
    }

    /**
     * Returns true when the maps were rebuilt and stored. On failure it returns false, keeping
     * earlier maps, or installing empty ones when none exist. Maps are built into locals and
     * assigned to the fields only once complete, so readers never see a half-built set.
     */
    public boolean loadStations(Context context) {
        HashMap displayNames = new HashMap();
        TwoWayHashMap fullNames = new TwoWayHashMap();
        TwoWayHashMap shortNames = new TwoWayHashMap();
        HashMap coords = new HashMap();

        String json = null;
        TVDTO.Main data = null;
        Date now = null;
        try {
            // The info file holds the UTC time of the last save; both files must exist and the
            // JSON must exceed 10240 bytes before the cache is considered.
            File stations = new File(context.getCacheDir(), "c_stations_2.info");
            File jsonFile = new File(context.getCacheDir(), "c_stations.json");
            if (jsonFile.isFile() && jsonFile.length() > 10240 && stations.isFile() && stations.length() > 0)
            {
                Scanner sc = new Scanner(stations);
                String dateStr = sc.useDelimiter("\\A").next();
                sc.close();

                // Asks for at most one station whose ModifiedTime is later than the saved time,
                // which is enough to tell whether the cache is stale.
                final String modifiedQuery = "<REQUEST><LOGIN authenticationkey=\"YOUR_API_KEY\"/><QUERY"
                        +" objecttype=\"TrainStation\" schemaversion=\"1\" limit=\"1\"><FILTER>"
                                +"<GT name=\"ModifiedTime\" value=\"" + dateStr + "\"/>"
                        +"</FILTER><INCLUDE>ModifiedTime</INCLUDE></QUERY></REQUEST>";
                TVDTO.TrainStation[] modified = DataFetcher.fetchTv(context, modifiedQuery, false).RESPONSE.RESULT[0].TrainStation;
                // reuse the cached list when no station changed since it was saved
                if (modified == null || modified.length < 1) {
                    sc = new Scanner(jsonFile);
                    data = new Moshi.Builder().build().adapter(TVDTO.Main.class).fromJson(sc.useDelimiter("\\A").next());
                    sc.close();
                }
            }
        } catch (Exception e) {
            // Any failure while checking or reading the cache leaves data null, so the full
            // download below runs instead.
            Common.ignoreException(e);
            displayNames = new HashMap();
            fullNames = new TwoWayHashMap();
            shortNames = new TwoWayHashMap();
            coords = new HashMap();
        }

        try {
            // The time is taken before downloading, so a station modified during the download has
            // a later ModifiedTime than the stamp saved below, and the next check will catch it.
            now = new Date();
            if (data == null) {
                final String query = "<REQUEST><LOGIN authenticationkey=\"YOUR_API_KEY\"/><QUERY"
                        + " objecttype=\"TrainStation\" schemaversion=\"1\"><FILTER/>"
                        + "<INCLUDE>AdvertisedLocationName</INCLUDE>"
                        + "<INCLUDE>AdvertisedShortLocationName</INCLUDE>"
                        + "<INCLUDE>Geometry</INCLUDE>"
                        + "<INCLUDE>LocationSignature</INCLUDE>"
                        + "<INCLUDE>Prognosticated</INCLUDE>"
                        + "</QUERY></REQUEST>";
                json = DataFetcher.fetchTvRaw(context, query);
                data = new Moshi.Builder().build().adapter(TVDTO.Main.class).fromJson(json);
                TVDTO.Response response = data.RESPONSE;
                if (response == null || response.RESULT == null || response.RESULT.length < 1)
                    throw new Exception("No/invalid response.");
            }
            List<TVDTO.TrainStation> stationList = new ArrayList<TVDTO.TrainStation>(Arrays.asList(data.RESPONSE.RESULT[0].TrainStation));

            // prognosticated stations first
            Collections.sort(stationList, new Comparator<TVDTO.TrainStation>(){
                @Override
                public int compare(TVDTO.TrainStation station1, TVDTO.TrainStation station2) {
                    // Returning b - a sorts true before false; Collections.sort is stable, so the
                    // service's order within each group is kept.
                    int a = station1.Prognosticated ? 1 : 0;
                    int b = station2.Prognosticated ? 1 : 0;
                    return b - a;
                }
            });

            displayNames = new HashMap(stationList.size());
            fullNames = new TwoWayHashMap(stationList.size());
            shortNames = new TwoWayHashMap(stationList.size());
            coords = new HashMap(stationList.size());

            // Advertised short names already claimed; because prognosticated stations come first,
            // they keep the plain name. Example: signatures A (prognosticated) and B, both with
            // short name X, give A the name X and B the name X (B), and B's full name gets the (B)
            // suffix too.
            HashSet<String> shortNameSet = new HashSet<String>(stationList.size());

            for (TVDTO.TrainStation station : stationList) {
                try {
                    String fullName = null;
                    String shortName = null;
                    // Checked before the switch. A null LocationSignature makes the string switch
                    // throw, and the per-station catch then skips that station.
                    boolean shortNameTaken = shortNameSet.contains(station.AdvertisedShortLocationName);
                    // These signatures get fixed names and bypass the duplicate-suffix rule below.
                    switch (station.LocationSignature) {
                        case "M":
                            fullName = "Malmö C";
                            shortName = "Malmö";
                            break;
                        case "Mc":
                            fullName = "Malmö C (Mc)";
                            shortName = "Malmö (Mc)";
                            break;
                        case "Shm":
                            shortName = fullName = "Söderhamn C";
                            break;
                        case "Shv":
                            shortName = fullName = "Söderhamn";
                            break;
                    }

                    if (shortName == null && fullName == null) {
                        // a short name already taken gets the signature appended
                        if (shortNameTaken) {
                            fullName = station.AdvertisedLocationName
                                    + " (" + station.LocationSignature + ")";
                            shortName = station.AdvertisedShortLocationName
                                    + " (" + station.LocationSignature + ")";
                        } else {
                            fullName = station.AdvertisedLocationName;
                            shortName = station.AdvertisedShortLocationName;
                        }
                    }

                    if (station.Prognosticated)
                        displayNames.put(station.LocationSignature, fullName);
                    fullNames.put(station.LocationSignature, fullName);
                    shortNames.put(station.LocationSignature, shortName);
                    // The advertised short name is recorded even for the fixed-name signatures, so
                    // it still marks later stations with the same name as duplicates.
                    if (!shortNameTaken)
                        shortNameSet.add(station.AdvertisedShortLocationName);

                    if (station.Geometry != null)
                        coords.put(station.LocationSignature, station.Geometry.WGS84);

                } catch (Exception e) { Common.ignoreException(e); }
            }

            // All four fields are replaced together, after every station has been processed.
            this.displayNames = displayNames;
            this.fullNames = fullNames;
            this.shortNames = shortNames;
            this.coordinates = coords;

            // Only a freshly downloaded response is written, since json stays null when the cache
            // was reused. Responses of 10240 characters or fewer are not cached, which matches the
            // size check on reading.
            if (json != null && json.length() > 10240) {
                DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                PrintWriter writer = new PrintWriter(new File(context.getCacheDir(), "c_stations.json"));
                writer.write(json);
                writer.flush();
                writer.close();

                writer = new PrintWriter(new File(context.getCacheDir(), "c_stations_2.info"));
                // Written in the UTC form that the ModifiedTime filter above reads back on the
                // next load.
                writer.write(dateFormat.format(now));
                writer.flush();
                writer.close();
            }

            return true;
        } catch (Exception e) {
            // Keeps maps from an earlier successful load; only when none exist are empty ones
            // installed, so the getters do not hit null.
            if (this.displayNames == null)
            {
                this.displayNames = new HashMap();
                this.fullNames = new TwoWayHashMap();
                this.shortNames = new TwoWayHashMap();
                this.coordinates = new HashMap();
            }
            Common.ignoreException(e);
        }

        return false;
    }

    /**
     * Returns the cached operators, loading them when empty. The caller that gets the lock loads
     * and returns that result directly. Others block until it finishes and then return the field,
     * which is still null if that load found nothing or threw.
     */
    public String[] getOperators(Context context) throws Exception {
        if (operators == null || operators.length <= 0) {
            if (operatorLock.tryLock()) {
                try {
                    return loadOperators(context);
                }
                finally {
                    operatorLock.unlock();
                }
            }
            else {
                operatorLock.lock();
                operatorLock.unlock();
            }
        }
        return operators;
    }

    /**
     * Same pattern as getOperators, applied to the product information list.
     */
    public String[] getProductInformation(Context context) throws Exception {
        if (productInformation == null || productInformation.length <= 0) {
            if (productLock.tryLock()) {
                try {
                    return loadProductInformation(context);
                }
                finally {
                    productLock.unlock();
                }
            }
            else {
                productLock.lock();
                productLock.unlock();
            }
        }
        return productInformation;
    }

    public String getFullName(Context context, String signature) {
        ensureLoaded(context);
        return (String) fullNames.getValueForKey(signature);
    }

    public String getName(Context context, String signature, boolean longName) {
        ensureLoaded(context);
        TwoWayHashMap hash = longName ? fullNames : shortNames;
        return (String) hash.getValueForKey(signature);
    }

    /**
     * Reverse lookup from a full name, including any appended signature suffix, to its signature.
     */
    public String getSignatureByName(Context context, String name) {
        ensureLoaded(context);
        return (String) fullNames.getKeyForValue(name);
    }

    /**
     * Reverse lookup from a short name, including any appended signature suffix, to its signature.
     */
    public String getSignatureByShortName(Context context, String name) {
        ensureLoaded(context);
        return (String) shortNames.getKeyForValue(name);
    }

    private HashMap coordinates;
    /**
     * Parses the stored WGS84 point text, which has longitude before latitude inside parentheses.
     * Example: POINT (18.05 59.33) leaves c as 18.05 59.33), then lat becomes 59.33 and lng
     * becomes 18.05. Unlike the name lookups, it does not call ensureLoaded first.
     */
    public LatLng getLatLng(String signature) {
        String coords = (String) coordinates.get(signature);
        if (coords == null)
            return null;

        String c = coords.substring(coords.indexOf("(") + 1);
        String lat = c.substring(c.indexOf(" ") + 1);
        String lng = c.substring(0, c.indexOf(" "));
        lat = lat.substring(0, lat.indexOf(")"));
        return new LatLng(Double.parseDouble(lat), Double.parseDouble(lng));
    }

    /**
     * Sorted results, cached on first successful build.
     */
    private String[] sortedDisplayNames;
    private String[] sortedFullNames;
    /**
     * With longName true it returns all full names; with false, only the full names of
     * prognosticated stations from displayNames. Nulls are removed, then the names are sorted with
     * a Swedish collator, falling back to case-insensitive order if that throws. With one name or
     * none, the cache stays null and an unsorted array is returned, so the next call tries again.
     */
    public synchronized String[] getSortedNames(Context context, boolean longName) {
        ensureLoaded(context);
        // Nothing loaded gives an empty array rather than null.
        if (displayNames == null || displayNames.size() <= 0)
            return new String[0];
        if (longName) {
            if (sortedFullNames == null || sortedFullNames.length < 1) {
                Set<String> names = fullNames.getValues();
                if (names.size() > 0) {
                    try {
                        while (names.remove(null));
                    } catch (Exception e) { Common.ignoreException(e); }
                }
                sortedFullNames = names.toArray(new String[names.size()]);
                if (sortedFullNames.length <= 1) {
                    sortedFullNames = null;
                    return names.toArray(new String[names.size()]);
                }
                try {
                    Collator c = Collator.getInstance(new Locale("sv"));
                    Arrays.sort(sortedFullNames, c);
                } catch (Exception e) {
                    Arrays.sort(sortedFullNames, String.CASE_INSENSITIVE_ORDER);
                }
            }
            return sortedFullNames;
        } else {
            if (sortedDisplayNames == null || sortedDisplayNames.length < 1) {
                Collection c = displayNames.values();
                if (c.size() > 0) {
                    try {
                        while (c.remove(null));
                    } catch (Exception e) { Common.ignoreException(e); }
                }
                sortedDisplayNames = (String[]) c.toArray(new String[c.size()]);
                if (sortedDisplayNames.length <= 1) {
                    sortedDisplayNames = null;
                    return (String[]) c.toArray(new String[c.size()]);
                }
                try {
                    Collator c2 = Collator.getInstance(new Locale("sv"));
                    Arrays.sort(sortedDisplayNames, c2);
                } catch (Exception e) {
                    Arrays.sort(sortedDisplayNames, String.CASE_INSENSITIVE_ORDER);
                }
            }
            return sortedDisplayNames;
        }
    }

    public Set getSignatures(Context context, boolean allStations) {
        ensureLoaded(context);
        return !allStations ? displayNames.keySet() : fullNames.getKeys(); // signatures of prognosticated stations, or of all stations
    }

    /**
     * Loaded means displayNames is non-empty, so a station list with no prognosticated stations
     * triggers a new load on every call. When another thread holds the lock, this waits for it and
     * reports the state that thread left.
     */
    public boolean ensureLoaded(Context context) {
        if (displayNames != null && displayNames.size() > 0)
            return true;

        if (loadLock.tryLock()) {
            try {
                return loadStations(context);
            }
            finally {
                loadLock.unlock();
            }
        }
        else {
            loadLock.lock();
            loadLock.unlock();
        }
        return displayNames != null && displayNames.size() > 0;
    }

    /**
     * Same test as ensureLoaded, but never starts a load.
     */
    public boolean isLoaded() {
        return displayNames != null && displayNames.size() > 0;
    }
}
