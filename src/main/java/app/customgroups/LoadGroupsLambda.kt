/*
 * Loads custom-group channel entries on the I/O dispatcher. A blank query loads directly by time
 * range; otherwise it fetches one page per group name, merges the pages without duplicates and
 * then filters the result.
 */
package app.customgroups

import app.coroutines.CoroutineLauncher
import bb.CustomGroupContent as ChannelEntry
import app.data.FetchPageLambda
import app.data.LoadGroupLambda
import app.scheduling.IoDispatcher
import app.text.LogMessageBuilder as StringUtils
import com.albevo.wave_iptv.ui.activities.CustomGroupManagementActivity

internal class LoadGroupsLambda(
    private val query: String,
    private val owner: CustomGroupManagementActivity,
    private val rangeStart: Long,
    private val rangeEnd: Long,
    private val names: List<String>,
    private val filter: String?
) {
    suspend fun invokeSuspend(): List<ChannelEntry>? {
        if (query.isBlank()) {
            return CoroutineLauncher.runOn(
                IoDispatcher.INSTANCE,
                LoadGroupLambda(this.rangeStart, this.rangeEnd, owner.repository, owner.selectedType))
        }
        // With no names given, the query itself is used as the only group name.
        val groupNames = if (this.names.isEmpty()) listOf(this.query) else this.names
        // Entries of all pages, without duplicates, in the order they were first seen.
        val groups = LinkedHashMap<String, ChannelEntry>()
        for (group in groupNames) {
            // Each name is fetched with the same range and a page size of 60. A null page throws
            // through !!.
            val page = CoroutineLauncher.runOn(
                IoDispatcher.INSTANCE,
                FetchPageLambda(group, owner.selectedType, owner.repository, this.rangeStart, this.rangeEnd, 60)
            )!!
            for (item in page) {
                // The key type:id@source decides what counts as a duplicate. putIfAbsent keeps the
                // first entry, so an entry returned for two names appears once, at the position of
                // the first name that returned it.
                groups.putIfAbsent(StringUtils.builderOf(item.type, ":").append(item.id).append("@").append(item.source).toString(), item)
            }
        }
        // Only this path filters. filter must be non-null here or !! throws, whereas the
        // blank-query path returns its result unfiltered.
        return groups.values.filter { owner.matchesSearch(it, this.filter!!) }
    }
}
