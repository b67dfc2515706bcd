/*
 * Holds homeUrl as a mutable static string that any code can read or reassign.
 */
package app.persist;

public class AppConfig {
    public static String homeUrl = "http://portal.example";
}
