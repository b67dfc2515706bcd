package app.ui

/**
 * Enregistre [prober] pour [key] et met à jour l'horodatage de la clé sous le verrou du cache.
 * Renvoie l'horodatage précédent de la clé, ou null.
 */
internal suspend fun probeTimestampCoroutine(key: String, prober: String): Long? {
        val result: Long?
        ChannelLogoCache.lock.acquire()
        try {
            val localKey = key
            ChannelLogoCache.probers.put(localKey, prober)
            val timestamp = System.currentTimeMillis()
            // put returns the previous value, so the old timestamp is read and replaced in one
            // step while the lock is held.
            result = ChannelLogoCache.timestamps.put(localKey, timestamp)
        } finally {
            ChannelLogoCache.lock.release(null)
        }
        return result
    }
