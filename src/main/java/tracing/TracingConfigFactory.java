/*
 * Static helper returning a new WebView TracingConfig.Builder from its no-argument constructor.
 */
package tracing;

import android.webkit.TracingConfig;

/**
 * Creates {@link TracingConfig.Builder} instances.
 */
public abstract class TracingConfigFactory {
    
    public static TracingConfig.Builder create() {
        return new TracingConfig.Builder();
    }
}
