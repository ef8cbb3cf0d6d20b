// Stand-in for the Google Maps SDK's GoogleMap (play-services-maps), which these machines lack.
package com.google.android.gms.maps;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A map that draws nothing but keeps what is put on it: markers, polylines, camera, map type,
 * zoom and target limits, the open info window and the listeners. Getters marked "stand-in only"
 * let a test read that state back, and the perform/click methods play the user's taps and the
 * camera coming to rest, telling the listeners as the map would.
 *
 * Camera moves are applied at once. The camera-idle listener is told on the main looper after
 * each move, and once when it is set, as the map reports the camera at rest after loading.
 */
public class GoogleMap {

    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_HYBRID = 4;

    private static final float MAX_ZOOM = 21.0f;
    private static final float MIN_ZOOM = 2.0f;

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnMarkerClickListener {
        /** Returns true when the click is handled, which skips the default behaviour. */
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnInfoWindowCloseListener {
        void onInfoWindowClose(Marker marker);
    }

    public interface InfoWindowAdapter {
        /** The whole window, or null to use the default frame around getInfoContents. */
        View getInfoWindow(Marker marker);

        /** The contents inside the default frame, or null for the default title and snippet. */
        View getInfoContents(Marker marker);
    }

    private final Context context;
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private int nextId;
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), MIN_ZOOM, 0f, 0f);
    private int mapType = MAP_TYPE_NORMAL;
    private boolean indoorEnabled = true;
    private float minZoomPreference = MIN_ZOOM;
    private LatLngBounds targetBounds;
    private int widthPx;
    private int heightPx;

    private InfoWindowAdapter infoWindowAdapter;
    private OnMarkerClickListener onMarkerClickListener;
    private OnInfoWindowClickListener onInfoWindowClickListener;
    private OnInfoWindowCloseListener onInfoWindowCloseListener;
    private OnCameraIdleListener onCameraIdleListener;

    private Marker infoWindowMarker;
    private View infoWindowView;
    private Handler handler;
    private boolean idlePending;

    private final Marker.Host markerHost = new Marker.Host() {
        @Override
        public void onMarkerRemoved(Marker marker) {
            if (marker.equals(infoWindowMarker)) {
                infoWindowMarker = null;
                infoWindowView = null;
            }
            markers.remove(marker);
        }

        @Override
        public void onShowInfoWindow(Marker marker) {
            showInfoWindow(marker);
        }

        @Override
        public void onHideInfoWindow(Marker marker) {
            if (marker.equals(infoWindowMarker)) closeInfoWindow();
        }

        @Override
        public boolean isInfoWindowShown(Marker marker) {
            return marker.equals(infoWindowMarker);
        }
    };

    private final Polyline.Host polylineHost = new Polyline.Host() {
        @Override
        public void onPolylineRemoved(Polyline polyline) {
            polylines.remove(polyline);
        }
    };

    /**
     * Stand-in only: SupportMapFragment makes the map; a test may make one directly. The context
     * builds the default info window and may be null.
     */
    public GoogleMap(Context context) {
        this.context = context;
    }

    public final Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker("m" + (nextId++), options, markerHost);
        markers.add(marker);
        return marker;
    }

    public final Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline("pl" + (nextId++), options, polylineHost);
        polylines.add(polyline);
        return polyline;
    }

    /** Removes every marker and polyline; an open info window closes first. */
    public final void clear() {
        if (infoWindowMarker != null) closeInfoWindow();
        for (Marker marker : markers) marker.markRemoved();
        for (Polyline polyline : polylines) polyline.markRemoved();
        markers.clear();
        polylines.clear();
    }

    public final CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public final void moveCamera(CameraUpdate update) {
        CameraPosition next = update.applyTo(cameraPosition, sizeWidth(), sizeHeight());
        cameraPosition = constrain(next);
        scheduleCameraIdle();
    }

    /** Applied at once, like moveCamera; the idle listener is told afterwards. */
    public final void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public final int getMapType() {
        return mapType;
    }

    public final void setMapType(int type) {
        mapType = type;
    }

    public final UiSettings getUiSettings() {
        return uiSettings;
    }

    public final void setIndoorEnabled(boolean enabled) {
        indoorEnabled = enabled;
    }

    public final boolean isIndoorEnabled() {
        return indoorEnabled;
    }

    /** Keeps the camera target inside the bounds from now on; null lifts the limit. */
    public final void setLatLngBoundsForCameraTarget(LatLngBounds bounds) {
        targetBounds = bounds;
        cameraPosition = constrain(cameraPosition);
    }

    public final void setMinZoomPreference(float minZoom) {
        minZoomPreference = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, minZoom));
        cameraPosition = constrain(cameraPosition);
    }

    public final float getMinZoomLevel() {
        return minZoomPreference;
    }

    public final float getMaxZoomLevel() {
        return MAX_ZOOM;
    }

    public final void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public final void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public final void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        onInfoWindowClickListener = listener;
    }

    public final void setOnInfoWindowCloseListener(OnInfoWindowCloseListener listener) {
        onInfoWindowCloseListener = listener;
    }

    public final void setOnCameraIdleListener(OnCameraIdleListener listener) {
        onCameraIdleListener = listener;
        if (listener != null) scheduleCameraIdle();
    }

    // ---- stand-in only: state for tests ----

    /** Stand-in only: the markers now on the map, in the order added. */
    public final List<Marker> getMarkers() {
        return Collections.unmodifiableList(new ArrayList<>(markers));
    }

    /** Stand-in only: the polylines now on the map, in the order added. */
    public final List<Polyline> getPolylines() {
        return Collections.unmodifiableList(new ArrayList<>(polylines));
    }

    /** Stand-in only: the limit set by setLatLngBoundsForCameraTarget, or null. */
    public final LatLngBounds getLatLngBoundsForCameraTarget() {
        return targetBounds;
    }

    public final InfoWindowAdapter getInfoWindowAdapter() {
        return infoWindowAdapter;
    }

    public final OnMarkerClickListener getOnMarkerClickListener() {
        return onMarkerClickListener;
    }

    public final OnInfoWindowClickListener getOnInfoWindowClickListener() {
        return onInfoWindowClickListener;
    }

    public final OnInfoWindowCloseListener getOnInfoWindowCloseListener() {
        return onInfoWindowCloseListener;
    }

    public final OnCameraIdleListener getOnCameraIdleListener() {
        return onCameraIdleListener;
    }

    /** Stand-in only: the marker whose info window is open, or null. */
    public final Marker getInfoWindowMarker() {
        return infoWindowMarker;
    }

    /** Stand-in only: the view built for the open info window, or null. */
    public final View getInfoWindowView() {
        return infoWindowView;
    }

    /** Stand-in only: the map view's size, which fitting bounds needs; set by the fragment. */
    public final void setViewSize(int width, int height) {
        widthPx = width;
        heightPx = height;
    }

    // ---- stand-in only: the user's taps ----

    /**
     * Stand-in only: a tap on a marker. Another marker's open info window closes first; then the
     * click listener is asked, and unless it returns true the marker's info window opens and the
     * camera centres on it. Returns what the listener returned.
     */
    public final boolean performMarkerClick(Marker marker) {
        if (infoWindowMarker != null && !infoWindowMarker.equals(marker)) closeInfoWindow();
        boolean handled = onMarkerClickListener != null && onMarkerClickListener.onMarkerClick(marker);
        if (!handled && !marker.isRemoved()) {
            showInfoWindow(marker);
            moveCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
        }
        return handled;
    }

    /** Stand-in only: a tap on the open info window; false when none is open. */
    public final boolean performInfoWindowClick() {
        Marker marker = infoWindowMarker;
        if (marker == null) return false;
        if (onInfoWindowClickListener != null) onInfoWindowClickListener.onInfoWindowClick(marker);
        return true;
    }

    /** Stand-in only: a tap on the map away from markers, which closes an open info window. */
    public final void performMapClick() {
        if (infoWindowMarker != null) closeInfoWindow();
    }

    /** Stand-in only: tells the idle listener now that the camera is at rest. */
    public final void performCameraIdle() {
        idlePending = false;
        if (onCameraIdleListener != null) onCameraIdleListener.onCameraIdle();
    }

    // ---- internals ----

    private void showInfoWindow(Marker marker) {
        if (marker.equals(infoWindowMarker)) return;
        if (infoWindowMarker != null) closeInfoWindow();
        View view = null;
        if (infoWindowAdapter != null) {
            view = infoWindowAdapter.getInfoWindow(marker);
            if (view == null) view = infoWindowAdapter.getInfoContents(marker);
        }
        if (view == null) {
            // The default window shows the title and snippet, and a marker without a title has
            // none.
            if (marker.getTitle() == null) return;
            view = defaultInfoContents(marker);
        }
        infoWindowMarker = marker;
        infoWindowView = view;
    }

    private void closeInfoWindow() {
        Marker marker = infoWindowMarker;
        infoWindowMarker = null;
        infoWindowView = null;
        if (marker != null && onInfoWindowCloseListener != null) {
            onInfoWindowCloseListener.onInfoWindowClose(marker);
        }
    }

    private View defaultInfoContents(Marker marker) {
        if (context == null) return null;
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(context);
        title.setText(marker.getTitle());
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        layout.addView(title);
        if (marker.getSnippet() != null) {
            TextView snippet = new TextView(context);
            snippet.setText(marker.getSnippet());
            snippet.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            layout.addView(snippet);
        }
        return layout;
    }

    private CameraPosition constrain(CameraPosition position) {
        float zoom = Math.max(minZoomPreference, Math.min(MAX_ZOOM, position.zoom));
        LatLng target = position.target;
        if (targetBounds != null && !targetBounds.contains(target)) {
            double lat = Math.max(targetBounds.southwest.latitude, Math.min(targetBounds.northeast.latitude, target.latitude));
            double lng = target.longitude;
            double west = targetBounds.southwest.longitude;
            double east = targetBounds.northeast.longitude;
            if (west <= east && (lng < west || lng > east)) {
                lng = Math.abs(lng - west) <= Math.abs(lng - east) ? west : east;
            }
            target = new LatLng(lat, lng);
        }
        if (zoom == position.zoom && target == position.target) return position;
        return new CameraPosition(target, zoom, position.tilt, position.bearing);
    }

    private int sizeWidth() {
        if (widthPx > 0) return widthPx;
        return (context != null ? context.getResources() : Resources.getSystem()).getDisplayMetrics().widthPixels;
    }

    private int sizeHeight() {
        if (heightPx > 0) return heightPx;
        return (context != null ? context.getResources() : Resources.getSystem()).getDisplayMetrics().heightPixels;
    }

    private void scheduleCameraIdle() {
        if (idlePending) return;
        Looper main = Looper.getMainLooper();
        if (main == null) return;
        if (handler == null) handler = new Handler(main);
        idlePending = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (idlePending) performCameraIdle();
            }
        });
    }
}
