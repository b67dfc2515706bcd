/*
 * Abstract source of one int value, supplied by count().
 */
package app.ui;

public abstract class CountProvider {
    public abstract int count();
}
