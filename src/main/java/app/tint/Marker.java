/*
 * Declares an empty class with no fields or methods; only its type exists.
 */
package app.tint;

public class Marker {
}
