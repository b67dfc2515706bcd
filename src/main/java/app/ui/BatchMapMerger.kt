package app.ui

// Fusionne chaque lot reçu dans [target] ; les deux modes ont le même effet.
internal class BatchMapMerger(private val target: LinkedHashMap<String, EpgEntry>, private val mode: Int) : (Map<String, EpgEntry>) -> Unit {
    override fun invoke(batchMap: Map<String, EpgEntry>) {
        when (mode) {
            // Duplicate keys mean the latest batch wins, and a key keeps its first insertion
            // position.
            0 -> target.putAll(batchMap)
            else -> target.putAll(batchMap)
        }
    }
}
