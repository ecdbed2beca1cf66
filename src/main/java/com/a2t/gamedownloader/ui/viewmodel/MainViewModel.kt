/*
 * Loads the game list from a backend and publishes it, filtered and searched, as a state flow.
 * loadGames fetches on the IO dispatcher, then maps and sorts on the Default dispatcher. It flags
 * new games, keeps the full list in allGames and publishes the filtered view. The filter and
 * search setters re-run filterGames over allGames, but only once a list is present. Any exception
 * becomes an Error state carrying its message.
 */
package com.a2t.gamedownloader.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.a2t.gamedownloader.data.api.ApiClient
import com.a2t.gamedownloader.data.model.Game
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainViewModel : ViewModel() {

    sealed class GamesState {
        data object Loading : GamesState()
        data class Loaded(val games: List<Game>) : GamesState()
        data class Error(val message: String) : GamesState()
    }

    private val _gamesState = MutableStateFlow<GamesState>(GamesState.Loading)
    val gamesState: StateFlow<GamesState> = _gamesState.asStateFlow()

    private val _searchQuery = MutableStateFlow("")
    val searchQuery: StateFlow<String> = _searchQuery.asStateFlow()

    private val _activeFilter = MutableStateFlow("all")
    val activeFilter: StateFlow<String> = _activeFilter.asStateFlow()

    /**
     * This is the unfiltered list from the latest successful load, and it stays empty until one
     * finishes.
     */
    private var allGames: List<Game> = emptyList()

    fun loadGames(code: String, serverUrl: String, previousKnownUrls: Set<String>, firstRun: Boolean) {
        viewModelScope.launch {
            _gamesState.value = GamesState.Loading
            try {
                val api = ApiClient(serverUrl)
                val result = withContext(Dispatchers.IO) {
                    api.fetchGameList(code)
                }
                // Mapping and sorting run off the main thread
                val loaded = withContext(Dispatchers.Default) {
                    val list = Game.fromBackendApps(
                        apps = result.apps,
                        vietHoaIds = result.games2Ids
                    ).toMutableList()
                    Game.sortByUpload(list)
                    list
                }
                // Games not seen in the previous load are marked as new
                if (!firstRun) {
                    for (i in loaded.indices) {
                        if (!previousKnownUrls.contains(loaded[i].url)) {
                            loaded[i] = loaded[i].copy(isNew = true)
                        }
                    }
                }
                allGames = loaded
                _gamesState.value = GamesState.Loaded(filterGames())
            } catch (e: Exception) {
                _gamesState.value = GamesState.Error("Lỗi tải danh sách: ${e.message}")
            }
        }
    }

    fun getAllGameUrls(): Set<String> = allGames.map { it.url }.toSet()
    fun getNewCount(): Int = allGames.count { it.isNew }

    fun setFilter(filter: String) {
        _activeFilter.value = filter
        updateFilteredGames()
    }

    fun setSearchQuery(query: String) {
        _searchQuery.value = query
        updateFilteredGames()
    }

    private fun updateFilteredGames() {
        // Before the first load nothing is published, so Loading or Error stays on screen. The
        // stored filter and query still apply once loadGames finishes.
        if (allGames.isNotEmpty()) {
            _gamesState.value = GamesState.Loaded(filterGames())
        }
    }

    private fun filterGames(): List<Game> {
        // "all" and any unknown filter value fall through to the whole list.
        val byFilter = when (_activeFilter.value) {
            "viet_hoa" -> allGames.filter { it.isVietHoa }
            "new" -> allGames.filter { it.isNew }
            else -> allGames
        }
        // The name match is a case-insensitive substring test, so " ABC " matches "xabcx". A blank
        // query keeps every game.
        val query = _searchQuery.value.trim().lowercase()
        val byQuery = if (query.isNotEmpty()) {
            byFilter.filter { it.name.lowercase().contains(query) }
        } else {
            byFilter
        }
        // Each result is re-sorted with uploadDateComparator, whatever the order of allGames.
        return byQuery.sortedWith(Game.uploadDateComparator())
    }
}
