/*
 * Returns the favourites DAO query for the startTime–endTime range, unchanged.
 */
package app.ui

import com.albevo.wave_iptv.EpgFragment

suspend fun LoadProgramsInRange(
    fragment: EpgFragment,
    startTime: Long,
    endTime: Long
) = fragment.database.chaineFavoriteDao()
    .getFavoriteChannels(startTime, endTime)
