/*
 * Runnable that connects FilmsActivity to a content server. It builds an ApiCredentials from the
 * server URL, username and password, stores it as the activity's contentRepository, then calls
 * loadInitialContent. Type 0 does this unconditionally. Every other type first checks that the
 * activity is neither finishing nor destroyed, and does nothing if it is.
 */
package app.ui;

import app.net.ApiCredentials;
import com.albevo.wave_iptv.FilmsActivity;

public final class FilmsLoadTask implements Runnable {
   public final int type;
   public final FilmsActivity activity;
   public final String serverUrl;
   public final String username;
   public final String password;

   public FilmsLoadTask(FilmsActivity activity, String serverUrl, String username, String password, int type) {
      this.type = type;
      this.activity = activity;
      this.serverUrl = serverUrl;
      this.username = username;
      this.password = password;
   }

   @Override
   public final void run() {
      if (this.type != 0) {
         FilmsActivity filmsActivity = this.activity;
         String server = this.serverUrl;
         String user = this.username;
         String pass = this.password;
         // Skip when the activity is already going away
         if (!filmsActivity.isFinishing() && !filmsActivity.isDestroyed()) {
            try {
               filmsActivity.contentRepository = new ApiCredentials(server, user, pass);
            } catch (Exception e) {
               // A failed construction leaves contentRepository null, and loadInitialContent still
               // runs after it.
               filmsActivity.contentRepository = null;
            }

            filmsActivity.loadInitialContent();
         }
      } else {
         FilmsActivity filmsActivity = this.activity;
         String server = this.serverUrl;
         String user = this.username;
         String pass = this.password;

         try {
            filmsActivity.contentRepository = new ApiCredentials(server, user, pass);
         } catch (Exception e) {
            filmsActivity.contentRepository = null;
         }

         filmsActivity.loadInitialContent();
      }

   }
}
