/*
 * Declares an empty abstract base class with no members or behavior.
 */
package com.elvitra.tagtavlan;

public abstract class AbstractSlotJ {
}
