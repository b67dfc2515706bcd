/*
 * Runs four lookups for one start and end time concurrently on the IO dispatcher and writes their
 * results into Ref holders supplied by the caller, which reads them only after this block returns.
 * All four tasks start before any await. The awaits then run in a fixed order, so a slow first
 * task holds back storing the later results even if those tasks have already finished.
 */
package app.ui

import com.albevo.wave_iptv.ChaineTVEntity
import com.albevo.wave_iptv.EpgFragment
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

class EpgLoadCoroutine(
    private val firstFlag: Ref.BooleanRef,
    private val secondFlag: Ref.BooleanRef,
    private val titleRef: Ref.ObjectRef<String?>,
    private val indexRef: Ref.IntRef,
    private val groupIdRef: Ref.LongRef,
    private val resultRef: Ref.ObjectRef<Any?>,
    private val fragment: EpgFragment,
    private val startTime: Long,
    private val endTime: Long,
    private val position: Int?,
    private val query: String?
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val io = Dispatchers.IO

        val firstDeferred = scope.async(
            io,
            block = LoadGroupFlagTask(startTime, endTime, fragment, position)
        )
        val secondDeferred = scope.async(
            io,
            block = LoadQueryFlagTask(fragment, startTime, endTime, query)
        )
        val entityDeferred = scope.async(
            io,
            block = ChaineLookupCoroutine(startTime, endTime, fragment, position)
        )
        val resultDeferred = scope.async(
            io,
            block = LoadEntityTask(startTime, endTime, fragment, position)
        )

        // Each cast expects the task to return a Boolean; any other result throws
        // ClassCastException before the later Refs are written.
        firstFlag.element = firstDeferred.await() as Boolean
        secondFlag.element = secondDeferred.await() as Boolean
        val entity = entityDeferred.await() as ChaineTVEntity?
        titleRef.element = entity?.programTitle
        // When no entity is found, the title becomes null but indexRef and groupIdRef keep their
        // earlier values.
        entity?.let {
            indexRef.element = it.channelId
            groupIdRef.element = it.groupId.toLong()
        }
        resultRef.element = resultDeferred.await()
    }
}
