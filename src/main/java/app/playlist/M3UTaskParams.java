package app.playlist;

/**
 * What LoadM3UTask imports: a playlist name, its type ("M3U" or "id" for an Xtream login), the
 * playlist or server address, the Xtream login and an optional guide address.
 */
public final class M3UTaskParams {
    public final String name;
    public final String type;
    public final String url;
    public final String username;
    public final String password;
    public final String epgUrl;

    public M3UTaskParams(String name, String type, String url, String username, String password, String epgUrl) {
        this.name = name;
        this.type = type;
        this.url = url;
        this.username = username;
        this.password = password;
        this.epgUrl = epgUrl;
    }
}
