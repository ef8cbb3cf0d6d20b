// Stand-in for the Google Maps SDK's Marker (play-services-maps), which these machines lack.
package com.google.android.gms.maps.model;

/**
 * A marker on a map, made by GoogleMap.addMarker. It keeps everything set on it; the map stand-in
 * draws nothing.
 */
public final class Marker {

    /** Stand-in only: the map side a marker reports to (its GoogleMap). */
    public interface Host {
        void onMarkerRemoved(Marker marker);

        void onShowInfoWindow(Marker marker);

        void onHideInfoWindow(Marker marker);

        boolean isInfoWindowShown(Marker marker);
    }

    private final String id;
    private final Host host;
    private LatLng position;
    private String title;
    private String snippet;
    private BitmapDescriptor icon;
    private Object tag;
    private float anchorU;
    private float anchorV;
    private float infoWindowAnchorU;
    private float infoWindowAnchorV;
    private float rotation;
    private boolean flat;
    private float zIndex;
    private boolean visible;
    private boolean removed;

    /** Stand-in only: GoogleMap.addMarker makes markers through this. */
    public Marker(String id, MarkerOptions options, Host host) {
        if (options.getPosition() == null) {
            throw new IllegalArgumentException("no position is set on the MarkerOptions");
        }
        this.id = id;
        this.host = host;
        this.position = options.getPosition();
        this.title = options.getTitle();
        this.snippet = options.getSnippet();
        this.icon = options.getIcon();
        this.anchorU = options.getAnchorU();
        this.anchorV = options.getAnchorV();
        this.infoWindowAnchorU = options.getInfoWindowAnchorU();
        this.infoWindowAnchorV = options.getInfoWindowAnchorV();
        this.rotation = options.getRotation();
        this.flat = options.isFlat();
        this.zIndex = options.getZIndex();
        this.visible = options.isVisible();
    }

    public String getId() {
        return id;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        if (position == null) {
            throw new IllegalArgumentException("latlng cannot be null - a position is required.");
        }
        this.position = position;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public float getRotation() {
        return rotation;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public void setAnchor(float u, float v) {
        this.anchorU = u;
        this.anchorV = v;
    }

    public void setInfoWindowAnchor(float u, float v) {
        this.infoWindowAnchorU = u;
        this.infoWindowAnchorV = v;
    }

    public boolean isFlat() {
        return flat;
    }

    public void setFlat(boolean flat) {
        this.flat = flat;
    }

    public float getZIndex() {
        return zIndex;
    }

    public void setZIndex(float zIndex) {
        this.zIndex = zIndex;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        if (!visible && isInfoWindowShown()) {
            hideInfoWindow();
        }
    }

    public void showInfoWindow() {
        if (!removed) host.onShowInfoWindow(this);
    }

    public void hideInfoWindow() {
        if (!removed) host.onHideInfoWindow(this);
    }

    public boolean isInfoWindowShown() {
        return !removed && host.isInfoWindowShown(this);
    }

    public void remove() {
        if (removed) return;
        host.onMarkerRemoved(this);
        removed = true;
    }

    /** Stand-in only: the image set through MarkerOptions.icon or setIcon. */
    public BitmapDescriptor getIcon() {
        return icon;
    }

    /** Stand-in only: the anchor as {u, v}. */
    public float[] getAnchor() {
        return new float[]{anchorU, anchorV};
    }

    /** Stand-in only: the info window anchor as {u, v}. */
    public float[] getInfoWindowAnchor() {
        return new float[]{infoWindowAnchorU, infoWindowAnchorV};
    }

    /** Stand-in only: true once remove() or GoogleMap.clear() has taken it off its map. */
    public boolean isRemoved() {
        return removed;
    }

    /** Stand-in only: GoogleMap.clear() marks its markers removed through this. */
    public void markRemoved() {
        removed = true;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Marker && id.equals(((Marker) o).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
