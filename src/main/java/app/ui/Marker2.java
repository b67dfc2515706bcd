/*
 * Empty interface declaring no methods, usable only as a type marker.
 */
package app.ui;

public interface Marker2 {
}
