package app.ui

import android.util.Log
import androidx.room.RoomDatabase
import androidx.sqlite.db.SupportSQLiteDatabase
import com.albevo.wave_iptv.AppDatabase

class AppDatabaseCallback : RoomDatabase.Callback() {
    override fun onOpen(db: SupportSQLiteDatabase) {
        try {
            db.query("PRAGMA journal_mode = WAL").close()
            db.query("PRAGMA synchronous = NORMAL").close()
            // A negative cache_size is counted in KiB, so -64000 asks for 64,000 KiB (about 64 MB)
            // of page cache.
            db.query("PRAGMA cache_size = -64000").close()// 64MB
            db.query("PRAGMA temp_store = MEMORY").close()
            // 268435456 is 256 × 1024 × 1024 bytes.
            db.query("PRAGMA mmap_size = 268435456").close() // 256MB

            // Sets un busy_timeout pour la connexion
            db.query("PRAGMA busy_timeout = 5000").close()
            AppDatabase.applyFavoritesProtectionTriggers(db)
            Log.d("AppDatabase", "✅ Optimisations SQLite activées (WAL, cache 64MB, mmap 256MB)")
        } catch (e: Exception) {
            Log.w("AppDatabase", "⚠️ Erreur lors de l'application des optimisations SQLite: ${e.message}")
        }
    }

    /**
     * Room calls this only when the database file is first created. Exceptions from the two
     * AppDatabase calls are not caught here.
     */
    override fun onCreate(db: SupportSQLiteDatabase) {
        super.onCreate(db)
        AppDatabase.applyFavoritesProtectionTriggers(db)
        AppDatabase.createAdditionalTables(db)
        
        // S'assurer que la table playlist_sync_mapping existe
        try {
            // IF NOT EXISTS makes this step harmless if the table already exists. A failure is
            // logged, and creation goes on.
            db.execSQL("CREATE TABLE IF NOT EXISTS `playlist_sync_mapping` (`playlistId` INTEGER NOT NULL, `remotePlaylistUuid` TEXT NOT NULL, `userId` INTEGER NOT NULL, `lastSyncedAt` INTEGER, `lastRevision` INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(`playlistId`), FOREIGN KEY(`playlistId`) REFERENCES `playlists`(`playlistId`) ON UPDATE NO ACTION ON DELETE CASCADE, FOREIGN KEY(`userId`) REFERENCES `users`(`userId`) ON UPDATE NO ACTION ON DELETE CASCADE)")
            // The unique index lets each remote playlist UUID map to at most one local playlist.
            db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_playlist_sync_mapping_remotePlaylistUuid` ON `playlist_sync_mapping` (`remotePlaylistUuid`)")
            db.execSQL("CREATE INDEX IF NOT EXISTS `index_playlist_sync_mapping_userId` ON `playlist_sync_mapping` (`userId`)")
        } catch (e: Exception) {
            android.util.Log.e("AppDatabase", "Erreur lors de ensurePlaylistSyncMappingTable", e)
        }
        
        android.util.Log.i("AppDatabase", "Base de données créée de zéro (v12). Nouvelles tables ajoutées.")
    }
}

class FavoritesTriggersCallback : RoomDatabase.Callback() {
    override fun onOpen(db: SupportSQLiteDatabase) {
        AppDatabase.applyFavoritesProtectionTriggers(db)
    }
}
