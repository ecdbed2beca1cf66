/*
 * Builds the main catalog screen. A left navigation rail holds the filters, downloads, settings
 * and logout; the middle shows either settings or a search row over the game grid; a downloads
 * panel slides in on the right. Data comes from two view models and AppPreferences, all collected
 * as Compose state. Three booleans (showDownloads, showSettings, searchFocused) and the pending
 * confirmGame decide what is visible and how Back and gamepad keys are routed. When credentials
 * arrive, the screen loads games, then fetches icons, then saves the loaded URLs as known.
 * Confirming a game queues its download and opens the panel.
 */
package com.a2t.gamedownloader.ui.screen

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.ExitToApp
import androidx.compose.material.icons.filled.NewReleases
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Translate
import androidx.compose.material.icons.filled.ViewModule
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Divider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationRail
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.NavigationRailItemDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.a2t.gamedownloader.MainActivity
import com.a2t.gamedownloader.data.local.AppPreferences
import com.a2t.gamedownloader.data.local.IconsDbHelper
import com.a2t.gamedownloader.data.model.DownloadStatus
import com.a2t.gamedownloader.data.model.Game
import com.a2t.gamedownloader.download.DownloadManager
import com.a2t.gamedownloader.ui.theme.AccentBlue
import com.a2t.gamedownloader.ui.theme.AccentRed
import com.a2t.gamedownloader.ui.theme.DarkBackground
import com.a2t.gamedownloader.ui.theme.DarkBorder
import com.a2t.gamedownloader.ui.theme.DarkInputBg
import com.a2t.gamedownloader.ui.theme.DarkOnSurfaceDim
import com.a2t.gamedownloader.ui.theme.DarkSurfaceVariant
import com.a2t.gamedownloader.ui.viewmodel.DownloadViewModel
import com.a2t.gamedownloader.ui.viewmodel.MainViewModel
import com.a2t.gamedownloader.util.GamepadUtils
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first

/**
 * The order here drives L1/R1 cycling, and the ids must match what the rail items compare
 * activeFilter against. From "all", L1 wraps to "new" and R1 goes to "viet_hoa".
 */
private val FILTERS = listOf("all", "viet_hoa", "new")

@Composable
fun MainScreen(
    authCode: String,
    serverUrl: String,
    remainHuman: String,
    onLogout: () -> Unit
) {
    val context = LocalContext.current
    // remember keeps one AppPreferences instance across recompositions, so the flows collected
    // below are not rebuilt on every frame.
    val prefs = remember { AppPreferences(context) }
    val downloadDir by prefs.downloadDir.collectAsState(initial = "")

    val mainVm: MainViewModel = viewModel()
    val downloadVm: DownloadViewModel = viewModel()
    val gamesState by mainVm.gamesState.collectAsState()
    val search by mainVm.searchQuery.collectAsState()
    val activeFilter by mainVm.activeFilter.collectAsState()
    val downloadTasks by downloadVm.tasks.collectAsState()
    // Passed to every GameCard, so all cards recompose whenever the icons database reports a new
    // ready version.
    val iconsReady by IconsDbHelper.readyVersion.collectAsState()

    // Holds DEFAULT_MAX_CONCURRENT until the stored preference emits; the LaunchedEffect further
    // down pushes each value into DownloadManager.
    val maxConcurrent by prefs.maxConcurrent.collectAsState(initial = AppPreferences.DEFAULT_MAX_CONCURRENT)

    var showDownloads by remember { mutableStateOf(false) }
    var showSettings  by remember { mutableStateOf(false) }
    // A non-null value shows the confirmation dialog and makes the root key handler pass every key
    // through.
    var confirmGame by remember { mutableStateOf<Game?>(null) }

    val searchFocus     = remember { FocusRequester() }
    val firstGameFocus  = remember { FocusRequester() }
    // Mirrored from the field's onFocusChanged, and also cleared by hand in exitSearchFocus so key
    // handlers see the new value at once.
    var searchFocused   by remember { mutableStateOf(false) }
    val focusManager    = LocalFocusManager.current

    // Leaves the search field and moves focus to the first game, if any
    fun exitSearchFocus() {
        // force = true clears focus even from a component that has captured it.
        focusManager.clearFocus(force = true)
        searchFocused = false
        val loaded = gamesState as? MainViewModel.GamesState.Loaded
        if (!loaded?.games.isNullOrEmpty()) {
            // requestFocus throws if the first card's requester is not attached yet, for example
            // before the grid has composed it; the exception is ignored.
            try { firstGameFocus.requestFocus() } catch (_: Exception) {}
        }
    }

    // At most one of these three handlers is enabled at a time. The priority is settings, then
    // downloads, then search, so with settings and downloads both open, Back closes only settings.
    BackHandler(enabled = showSettings) { showSettings = false }
    BackHandler(enabled = showDownloads && !showSettings) { showDownloads = false }
    BackHandler(enabled = searchFocused && !showSettings && !showDownloads) {
        exitSearchFocus()
    }

    // First run means no game URLs have been stored yet. The stored set is read before the load,
    // not the collected value, which is still the initial empty set on the first frame.
    // Keyed only on credentials and server, so it reruns on a new login or server.
    LaunchedEffect(authCode, serverUrl) {
        val knownUrls = prefs.knownUrls.first()
        mainVm.loadGames(authCode, serverUrl, knownUrls, knownUrls.isEmpty())
    }
    LaunchedEffect(authCode, serverUrl) {
        // Waits 300 ms in its own coroutine, so the game load starts first. If the credentials
        // change during the wait, this effect is cancelled and started again.
        delay(300)
        IconsDbHelper.ensureDownloaded(context, serverUrl, authCode)
    }
    // Reruns on every new gamesState. The 150 ms pause gives the grid a chance to compose the
    // first card, so its requester is attached before focus is requested.
    LaunchedEffect(gamesState) {
        if (gamesState is MainViewModel.GamesState.Loaded) {
            val games = (gamesState as MainViewModel.GamesState.Loaded).games
            if (games.isNotEmpty()) {
                delay(150)
                try { firstGameFocus.requestFocus() } catch (_: Exception) {}
            }
        }
    }

    // After each Loaded state, the URLs returned by getAllGameUrls become the known set. That set
    // is what the next loadGames call receives, which makes the first-run flag false from then on.
    LaunchedEffect(gamesState) {
        if (gamesState is MainViewModel.GamesState.Loaded) {
            prefs.setKnownUrls(mainVm.getAllGameUrls())
        }
    }
    // Copies the preference into DownloadManager's shared limit each time it changes.
    LaunchedEffect(maxConcurrent) { DownloadManager.maxConcurrent.set(maxConcurrent) }

    // Feeds the downloads badge; only DOWNLOADING and QUEUED tasks are counted.
    val activeCount = downloadTasks.count {
        it.status == DownloadStatus.DOWNLOADING || it.status == DownloadStatus.QUEUED
    }

    // Recomputed on every recomposition; the "new" rail item shows a badge only when this is above
    // zero.
    val newCount = mainVm.getNewCount()

    val railColors = NavigationRailItemDefaults.colors(
        selectedIconColor         = AccentBlue,
        selectedTextColor         = AccentBlue,
        indicatorColor            = Color(0xFF1E2A3A),
        unselectedIconColor       = DarkOnSurfaceDim,
        unselectedTextColor       = DarkOnSurfaceDim
    )

    // A preview handler on the root Row sees keys before the focused child does, and returning
    // true consumes the key. Only KeyDown is handled, so each press acts once.
    Row(Modifier.fillMaxSize().background(DarkBackground)
        .onPreviewKeyEvent { evt ->
            if (evt.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
            // While the confirmation dialog is open, every key passes through untouched.
            if (confirmGame != null) return@onPreviewKeyEvent false
            when {
                // Cancel closes the search field first, then the downloads panel, then settings.
                // This order differs from the BackHandlers above. When none of them applies, the
                // key is left unconsumed.
                GamepadUtils.isCancel(evt.nativeKeyEvent.keyCode) -> {
                    when {
                        searchFocused -> { exitSearchFocus(); true }
                        showDownloads -> { showDownloads = false; true }
                        showSettings  -> { showSettings  = false; true }
                        else          -> false
                    }
                }
                GamepadUtils.isX(evt.nativeKeyEvent.keyCode) -> {
                    // X toggles the downloads panel; while settings or the search field is active
                    // the key passes through, so it can still be typed into the field.
                    when { showSettings || searchFocused -> false; else -> { showDownloads = !showDownloads; true } }
                }
                // Y leaves the search field if it is focused and focuses it otherwise. In settings
                // the key passes through, since no search field is composed there.
                GamepadUtils.isY(evt.nativeKeyEvent.keyCode) -> {
                    when {
                        showSettings  -> false
                        searchFocused -> { exitSearchFocus(); true }
                        else          -> { try { searchFocus.requestFocus() } catch (_: Exception) {} ; true }
                    }
                }
                // L1 steps back through FILTERS with wrap-around. If activeFilter is not in the
                // list, indexOf gives -1, which is not above 0, so the last filter is chosen.
                GamepadUtils.isL1(evt.nativeKeyEvent.keyCode) -> {
                    if (showSettings) false else {
                        val idx = FILTERS.indexOf(activeFilter)
                        val prev = if (idx > 0) FILTERS[idx - 1] else FILTERS.last()
                        mainVm.setFilter(prev); true
                    }
                }
                // R1 steps forward with wrap-around. An unknown filter gives -1, which is below
                // size - 1 = 2, so FILTERS[0] is chosen.
                GamepadUtils.isR1(evt.nativeKeyEvent.keyCode) -> {
                    if (showSettings) false else {
                        val idx = FILTERS.indexOf(activeFilter)
                        val next = if (idx < FILTERS.size - 1) FILTERS[idx + 1] else FILTERS.first()
                        mainVm.setFilter(next); true
                    }
                }
                else -> false
            }
        }
    ) {
        NavigationRail(
            modifier = Modifier.fillMaxHeight(),
            containerColor = DarkSurfaceVariant,
            contentColor = DarkOnSurfaceDim
        ) {
            Spacer(Modifier.height(8.dp))
            // Each filter item also closes settings, so the grid reappears with the new filter.
            // The selected highlight is suppressed while settings are open.
            NavigationRailItem(
                selected = activeFilter == "all" && !showSettings,
                onClick  = { showSettings = false; mainVm.setFilter("all") },
                icon     = { Icon(Icons.Default.ViewModule, null) },
                label    = { Text("Tất cả") },
                colors   = railColors
            )
            NavigationRailItem(
                selected = activeFilter == "viet_hoa" && !showSettings,
                onClick  = { showSettings = false; mainVm.setFilter("viet_hoa") },
                icon     = { Icon(Icons.Default.Translate, null) },
                label    = { Text("Việt hóa") },
                colors   = railColors
            )
            NavigationRailItem(
                selected = activeFilter == "new" && !showSettings,
                onClick  = { showSettings = false; mainVm.setFilter("new") },
                icon     = { if (newCount > 0) BadgedBox(badge = { Badge { Text("$newCount", fontSize = 9.sp) } }) { Icon(Icons.Default.NewReleases, null) }
                           else Icon(Icons.Default.NewReleases, null) },
                label    = { Text("Mới") },
                colors   = railColors
            )
            // Toggles the panel without touching showSettings, so the panel can slide in beside
            // the settings sheet.
            NavigationRailItem(
                selected        = showDownloads,
                onClick         = { showDownloads = !showDownloads },
                icon            = { if (activeCount > 0) BadgedBox(badge = { Badge { Text("$activeCount", fontSize = 9.sp) } }) { Icon(Icons.Default.Download, null) }
                                   else Icon(Icons.Default.Download, null) },
                label           = { Text("Tải về") },
                colors          = railColors
            )
            Spacer(Modifier.weight(1f))
            NavigationRailItem(
                selected        = showSettings,
                onClick         = { showSettings = !showSettings },
                icon            = { Icon(Icons.Default.Settings, null) },
                colors          = railColors
            )
            // Calls onLogout directly, with no confirmation step.
            NavigationRailItem(
                selected        = false,
                onClick         = onLogout,
                icon            = { Icon(Icons.Default.ExitToApp, null, tint = AccentRed) },
                colors          = railColors
            )
            Spacer(Modifier.height(8.dp))
        }

        // The weight makes this column take the width left between the rail and the downloads
        // panel, which is measured first when it is visible.
        Column(modifier = Modifier.weight(1f).fillMaxHeight()) {
            // Settings replace the search row and the grid entirely, so the search and first-game
            // focus requesters are detached while it shows.
            if (showSettings) {
            SettingsSheet(prefs = prefs, remainHuman = remainHuman,
                          serverUrl = serverUrl, authCode = authCode,
                          onClose = { showSettings = false })
        } else {
            Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically) {
                // The query text lives in mainVm; every edit goes through setSearchQuery and comes
                // back through the collected searchQuery.
                OutlinedTextField(
                    value        = search,
                    onValueChange = { mainVm.setSearchQuery(it) },
                    modifier     = Modifier
                        .width(300.dp)
                        .focusRequester(searchFocus)
                        .onFocusChanged { searchFocused = it.isFocused }
                        .onPreviewKeyEvent { evt ->
                            if (evt.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                            // Acts only on Cancel key-downs that the root Row's preview handler,
                            // which runs first, did not consume.
                            if (GamepadUtils.isCancel(evt.nativeKeyEvent.keyCode)) {
                                exitSearchFocus()
                                true
                            } else false
                        },
                    placeholder  = { Text("Tìm kiếm...") },
                    singleLine   = true,
                    shape        = RoundedCornerShape(6.dp),
                    colors       = OutlinedTextFieldDefaults.colors(
                        focusedBorderColor = AccentBlue,
                        unfocusedBorderColor = DarkBorder,
                        focusedContainerColor = DarkInputBg,
                        unfocusedContainerColor = DarkInputBg
                    )
                )

                Spacer(Modifier.width(12.dp))
                // The fixed 12 dp gap keeps a minimum space; the weighted spacer pushes the hints
                // to the right edge.
                Spacer(Modifier.weight(1f))

                // These are labels only; the buttons themselves are handled in the root key
                // handler.
                Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    GamepadHint("L1/R1", "Lọc")
                    GamepadHint("X", "Downloads")
                    GamepadHint("Y", "Tìm kiếm")
                    GamepadHint("A", "Chọn")
                    GamepadHint("B", "Thoát")
                }
            }

            Divider(thickness = 0.5.dp, color = DarkBorder)

            Box(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.TopStart) {
                // Binding to s gives a stable smart cast, so s.message and s.games are read from
                // one snapshot of gamesState.
                when (val s = gamesState) {
                    is MainViewModel.GamesState.Loading -> Box(Modifier.fillMaxSize(), Alignment.Center) {
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            CircularProgressIndicator(color = AccentBlue)
                            Spacer(Modifier.height(12.dp))
                            Text("Đang tải danh sách game...", style = MaterialTheme.typography.bodyMedium)
                        }
                    }
                    is MainViewModel.GamesState.Error -> Box(Modifier.fillMaxSize(), Alignment.Center) {
                        Text(s.message, color = AccentRed)
                    }
                    is MainViewModel.GamesState.Loaded -> LazyVerticalGrid(
                        columns = GridCells.Adaptive(130.dp),
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(4.dp),
                        verticalArrangement   = Arrangement.spacedBy(3.dp),
                        horizontalArrangement = Arrangement.spacedBy(3.dp)
                    ) {
                        // Keying by URL keeps each card's identity across filter and search
                        // changes. URLs must be unique within the list, because lazy grids reject
                        // duplicate keys.
                        itemsIndexed(s.games, key = { _, game -> game.url }) { idx, game ->
                            GameCard(
                                game           = game,
                                iconsDbReadyVersion = iconsReady,
                                modifier       = if (idx == 0) Modifier.focusRequester(firstGameFocus) else Modifier,
                                onClick = { confirmGame = game }
                            )
                        }
                    }
                    else -> {}
                }
            }
        }
        }

        // The lambda returns the full width, so the panel enters from and leaves toward the right
        // edge.
        AnimatedVisibility(
            visible  = showDownloads,
            enter    = slideInHorizontally { it },
            exit     = slideOutHorizontally { it }
        ) {
            DownloadPanel(
                tasks     = downloadTasks,
                onPause   = downloadVm::pause,
                onResume  = downloadVm::resume,
                onCancel  = downloadVm::cancel,
                onClose   = { showDownloads = false }
            )
        }
    }

    // The dialog sits outside the Row. On confirm, the permission request comes first, and the
    // cast skips it if the context is not MainActivity. Next, addDownload runs with the currently
    // collected downloadDir. Then the panel opens and the dialog closes.
    confirmGame?.let { game ->
        DownloadConfirmDialog(
            game      = game,
            onConfirm = {
                (context as? MainActivity)?.requestStoragePermissionIfNeeded()
                downloadVm.addDownload(context, game, serverUrl, authCode, downloadDir)
                showDownloads = true
                confirmGame = null
            },
            onDismiss = { confirmGame = null }
        )
    }
}

/**
 * Draws a small bold button label in a rounded pill, with the action text next to it.
 */
@Composable
private fun GamepadHint(button: String, action: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.background(DarkBorder, RoundedCornerShape(4.dp))
            .padding(horizontal = 5.dp, vertical = 1.dp)) {
            Text(button, color = Color.White, fontSize = 8.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.width(3.dp))
        Text(action, color = DarkOnSurfaceDim, fontSize = 8.sp)
    }
}
