/*
 * Holds a single static method whose empty body has no effect.
 */
package com.elvitra.tagtavlan;

public abstract class NoOpUtils {
  /**
   * Does nothing.
   */
  public static void doNothing(){

  }
}
