/*
 * Declares an abstract class with no fields, methods or nested types.
 */
package com.elvitra.tagtavlan;

public abstract class PlaceholderQ {
}
