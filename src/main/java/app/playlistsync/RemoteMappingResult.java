/*
 * Remote playlist UUIDs keyed by local playlist id, from a push response.
 */
package app.playlistsync;

import java.util.HashMap;

public final class RemoteMappingResult {
    public HashMap<Long, String> remoteUuidByLocalId;
}
