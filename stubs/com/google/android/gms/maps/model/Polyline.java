// Stand-in for the Google Maps SDK's Polyline (play-services-maps), which these machines lack.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A line on a map, made by GoogleMap.addPolyline. It keeps everything set on it; the map stand-in
 * draws nothing.
 */
public final class Polyline {

    /** Stand-in only: the map side a polyline reports to (its GoogleMap). */
    public interface Host {
        void onPolylineRemoved(Polyline polyline);
    }

    private final String id;
    private final Host host;
    private List<LatLng> points;
    private float width;
    private int color;
    private float zIndex;
    private boolean visible;
    private List<PatternItem> pattern;
    private boolean removed;

    /** Stand-in only: GoogleMap.addPolyline makes polylines through this. */
    public Polyline(String id, PolylineOptions options, Host host) {
        this.id = id;
        this.host = host;
        this.points = new ArrayList<>(options.getPoints());
        this.width = options.getWidth();
        this.color = options.getColor();
        this.zIndex = options.getZIndex();
        this.visible = options.isVisible();
        this.pattern = options.getPattern() == null ? null : new ArrayList<>(options.getPattern());
    }

    public String getId() {
        return id;
    }

    public List<LatLng> getPoints() {
        return Collections.unmodifiableList(points);
    }

    public void setPoints(List<LatLng> points) {
        this.points = new ArrayList<>(points);
    }

    public float getWidth() {
        return width;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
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
    }

    public List<PatternItem> getPattern() {
        return pattern;
    }

    public void setPattern(List<PatternItem> pattern) {
        this.pattern = pattern == null ? null : new ArrayList<>(pattern);
    }

    public void remove() {
        if (removed) return;
        host.onPolylineRemoved(this);
        removed = true;
    }

    /** Stand-in only: true once remove() or GoogleMap.clear() has taken it off its map. */
    public boolean isRemoved() {
        return removed;
    }

    /** Stand-in only: GoogleMap.clear() marks its polylines removed through this. */
    public void markRemoved() {
        removed = true;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Polyline && id.equals(((Polyline) o).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
