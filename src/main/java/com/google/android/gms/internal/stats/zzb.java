package com.google.android.gms.internal.stats;

import java.io.Closeable;

/**
 * Stats tracker that doesn't do anything.
 */
public final class zzb implements Closeable {

  private static final zzb f =
      new zzb(false, null);

  /**
   * Returns a tracker that doesn't perform any actions to track operations.
   */
  public static zzb a(boolean flag, zzc type) {
    // Returns the shared no-op instance whatever arguments are passed.
    return f;
  }

  private zzb(boolean flag, zzd tracker) {
  }

  @Override
  public final void close() {
  }
}
