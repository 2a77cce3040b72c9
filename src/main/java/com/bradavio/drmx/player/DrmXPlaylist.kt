/*
 * Keeps an ordered list of playlist items with a selected index, a repeat mode and an optional
 * shuffled play order, and works out which index comes next or before. Every structural change
 * (add, insert, remove, clear) goes through replace. replace validates the new list, then remaps
 * the selection, the shuffle order and the back history by content ID onto the new indices.
 * reorder and move remap indices the same way. previous walks back through history before falling
 * back to the play order.
 */
package com.bradavio.drmx.player

class DrmXPlaylist(items: List<DrmXPlaylistItem>, startIndex: Int = 0) {
    var items: List<DrmXPlaylistItem> = items.toList()
        private set
    /**
     * Clamped into range, so an empty list gives 0 and selectedItem then returns null.
     */
    var index: Int = startIndex.coerceIn(0, (items.size - 1).coerceAtLeast(0))
        private set
    var repeat: String = "off"
        set(value) {
            require(value in listOf("off", "one", "all"))
            field = value
        }
    var shuffle: Boolean = false
        private set
    /**
     * Item indices in play order; with shuffle off it is simply 0 until size.
     */
    private var order: MutableList<Int> = items.indices.toMutableList()
    private val history: MutableList<Int> = mutableListOf()
    /**
     * Set by previous, so the following select does not push the index being left back onto
     * history.
     */
    private var fromHistory = false

    init {
        require(this.items.size <= 500) { "A playlist accepts at most 500 items." }
        require(this.items.map { it.contentId }.distinct().size == this.items.size) {
            "Playlist Content IDs must be unique."
        }
        this.items.forEach { item ->
            require(item.contentId.isNotBlank() && item.contentId.length <= 200)
            require(item.title.isNotBlank() && item.contentType in listOf("vod", "live"))
        }
        this.items.forEach { item ->
            require(item.chapters.size <= 500)
            require(item.transcript.size <= 10_000)
            require(item.chapters.all { it.startMs >= 0 })
            require(item.transcript.all { it.startMs >= 0 })
        }
    }

    val selectedItem: DrmXPlaylistItem? get() = items.getOrNull(index)

    fun replace(values: List<DrmXPlaylistItem>) {
        // Runs the constructor checks on the new items.
        DrmXPlaylist(values)
        val oldItems = items
        val selectedContentId = selectedItem?.contentId
        val orderIds = order.mapNotNull { oldItems.getOrNull(it)?.contentId }
        val historyIds = history.mapNotNull { oldItems.getOrNull(it)?.contentId }
        items = values.toList()
        val indexById = items.mapIndexed { itemIndex, item -> item.contentId to itemIndex }.toMap()
        // The selection follows its content ID; if that item is gone, the old index is clamped,
        // e.g. index 4 after shrinking to 3 items becomes 2.
        index = selectedContentId?.let { indexById[it] }
            ?: index.coerceIn(0, (items.size - 1).coerceAtLeast(0))
        if (shuffle) {
            val listed = orderIds.mapNotNull { indexById[it] }
            // Surviving items keep their shuffled order and newly added items are appended in
            // random order.
            val added = items.indices.filter { items[it].contentId !in orderIds }.shuffled()
            order = (listed + added).toMutableList()
        } else {
            order = items.indices.toMutableList()
        }
        history.clear()
        // History entries whose items were removed are dropped.
        history.addAll(historyIds.mapNotNull { indexById[it] })
        fromHistory = false
    }

    fun add(item: DrmXPlaylistItem) {
        insert(items.size, item)
    }

    fun insert(position: Int, item: DrmXPlaylistItem) {
        require(position in 0..items.size)
        val next = items.toMutableList().also { it.add(position, item) }
        replace(next)
    }

    fun remove(contentId: String): Boolean {
        if (items.none { it.contentId == contentId }) return false
        replace(items.filterNot { it.contentId == contentId })
        return true
    }

    fun clear() {
        replace(emptyList())
    }

    fun updatePresentation(values: Map<String, DrmXPresentation>) {
        items = items.map { item ->
            values[item.contentId]?.let { item.copy(presentation = it) } ?: item
        }
    }

    fun select(position: Int) {
        require(position in items.indices)
        if (position != index && !fromHistory) history += index
        // Caps history at 500 entries by discarding the oldest.
        if (history.size > 500) history.removeAt(0)
        fromHistory = false
        index = position
    }

    fun reorder(contentIds: List<String>): Boolean {
        if (contentIds.size != items.size) return false
        if (contentIds.toSet() != items.map { it.contentId }.toSet()) return false
        // An unchanged order, including an empty list, returns false and touches nothing.
        if (contentIds == items.map { it.contentId }) return false
        val oldItems = items
        val selectedId = oldItems[index].contentId
        val byId = oldItems.associateBy { it.contentId }
        val newIndexById = contentIds.mapIndexed { position, contentId -> contentId to position }.toMap()
        items = contentIds.map(byId::getValue)
        index = newIndexById.getValue(selectedId)
        order = if (shuffle) {
            order.map { newIndexById.getValue(oldItems[it].contentId) }.toMutableList()
        } else {
            items.indices.toMutableList()
        }
        val remapped = history.map { newIndexById.getValue(oldItems[it].contentId) }
        history.clear(); history.addAll(remapped)
        return true
    }

    fun move(from: Int, to: Int): Boolean {
        if (from !in items.indices || to !in items.indices || from == to) return false
        val ids = items.map { it.contentId }.toMutableList()
        // For ids [a, b, c], move(0, 2) removes a to give [b, c] and re-adds it at 2, giving [b,
        // c, a].
        ids.add(to, ids.removeAt(from))
        if (!reorder(ids)) return false
        // After a manual move, playback follows the new list order rather than a shuffle.
        setShuffle(false)
        return true
    }

    fun setShuffle(enabled: Boolean) {
        if (shuffle == enabled) return
        shuffle = enabled
        history.clear()
        fromHistory = false
        order = if (!enabled || items.isEmpty()) {
            items.indices.toMutableList()
        } else {
            (listOf(index) + items.indices.filter { it != index }.shuffled()).toMutableList()
        }
    }

    fun next(ended: Boolean = false): Int? {
        if (items.isEmpty()) return null
        // Repeat "one" applies only when playback ended; a manual skip still advances.
        if (ended && repeat == "one") return index
        val current = order.indexOf(index)
        order.getOrNull(current + 1)?.let { return it }
        // Past the end of order, playback wraps to the first entry only with repeat "all". For
        // order [2, 0, 1] and index 1, position 2 has no successor, so the result is null unless
        // repeat is "all".
        return if (repeat == "all") order.firstOrNull() else null
    }

    fun previous(): Int? {
        if (history.isNotEmpty()) {
            fromHistory = true
            // Pops the most recent index. fromHistory then makes the next select skip recording.
            return history.removeAt(history.lastIndex)
        }
        val current = order.indexOf(index)
        order.getOrNull(current - 1)?.let { return it }
        return if (repeat == "all") order.lastOrNull() else null
    }

    fun hasPrevious(): Boolean = history.isNotEmpty() ||
        order.indexOf(index) > 0 || (repeat == "all" && items.isNotEmpty())
}
