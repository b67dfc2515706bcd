package ui;

import java.util.List;

/** Receives the groups loaded for a content type of the films screen. */
public interface ContentCallback {
    void onContentLoaded(String type, List groups, boolean fromUser, long eventId);
}
