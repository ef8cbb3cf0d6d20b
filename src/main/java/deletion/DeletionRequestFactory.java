package deletion;

import android.adservices.measurement.DeletionRequest;

/**
 * Creates {@link DeletionRequest.Builder} instances.
 */
public abstract class DeletionRequestFactory {

    /**
     * Static helper returning a new measurement DeletionRequest.Builder from its no-argument
     * constructor.
     */
    public static DeletionRequest.Builder create() {
        return new DeletionRequest.Builder();
    }
}
