/*
 * Compose screens for choosing, creating, editing and deleting viewing profiles, built for D-pad
 * focus. AppContent holds the repository, the profile list and a three-step screen state, and it
 * switches between the list, the name entry and the avatar grid. Each screen reports back only
 * through callbacks; AppContent writes to ProfileRepository and rereads the list after every
 * change. Focus comes from FocusRequesters that are requested after the first frame, and
 * focusOutline draws a white outline on the focused element. Lazy rows and grids get their cells
 * through helper objects that take the data list, and the cell composables are reached through
 * cast function references.
 */
package com.prinolix.iptv

import android.widget.ImageView
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.NonRestartableComposable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.prinolix.iptv.home.native_.ImageLoader

// Avatares que se pueden elegir para un perfil
private val avatarUrls = (1..8).map { "https://media.example/avatars/avatar$it.png" }

/** Erased cast: a composable lambda or reference passes where a plain `as` would throw. */
@Suppress("UNCHECKED_CAST")
fun <F> uncheckedCast(x: Any): F = x as F

/**
 * Drives the profile flow: the list, then a name, then an avatar, and back to the list on save.
 * Choosing a profile goes straight to onProfileSelected without changing the screen state.
 */
@Composable
fun AppContent(usuario: String, expiration: String, serverPin: String, uniqueId: String, onProfileSelected: (UserProfile) -> Unit, onExit: () -> Unit) {
    val context = LocalContext.current
    val repository = remember { ProfileRepository(context) }
    // A snapshot of the repository that changes only when a callback below rereads getProfiles(),
    // which recomposes the list.
    var profiles by remember { mutableStateOf(repository.getProfiles()) }
    var screenState by remember { mutableStateOf(ScreenState.PROFILE_LIST) }
    // Perfil en edición (null al crear uno nuevo) y nombre escrito en la pantalla de nombre
    var editingProfile by remember { mutableStateOf<UserProfile?>(null) }
    var profileName by remember { mutableStateOf("") }

    MaterialTheme(colorScheme = darkColorScheme()) {
        Box(Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.Center) {
            when (screenState) {
                // Adding clears editingProfile and the name, while editing seeds both from the
                // chosen profile; the later steps rely on this to tell a new profile from an edit.
                ScreenState.PROFILE_LIST -> ProfileListScreen(
                    profiles = profiles,
                    onProfileClick = onProfileSelected,
                    onAddProfileClick = { editingProfile = null; profileName = ""; screenState = ScreenState.CREATE_NAME },
                    onEditProfile = { editingProfile = it; profileName = it.name; screenState = ScreenState.CREATE_NAME },
                    onDeleteProfile = { repository.deleteProfile(it.id); profiles = repository.getProfiles() },
                    onExit = onExit,
                )
                // profileName survives the round trip, so BACK from the avatar grid shows the name
                // already typed.
                ScreenState.CREATE_NAME -> NameScreen(
                    initialName = profileName,
                    onNext = { profileName = it; screenState = ScreenState.SELECT_AVATAR },
                    onBack = { screenState = ScreenState.PROFILE_LIST },
                )
                // A new profile starts with no avatar, which keeps Guardar disabled until one is
                // picked, while an edited profile preselects its current photo. A new id is the
                // current time in milliseconds, as text.
                ScreenState.SELECT_AVATAR -> AvatarScreen(
                    initialAvatar = editingProfile?.photoUrl ?: "",
                    onSave = { url ->
                        // Al editar se conserva el id, y el repositorio lo reemplaza en su lugar
                        val id = editingProfile?.id ?: System.currentTimeMillis().toString()
                        repository.saveProfile(UserProfile(id, profileName, url))
                        profiles = repository.getProfiles()
                        screenState = ScreenState.PROFILE_LIST
                    },
                    onBack = { screenState = ScreenState.CREATE_NAME },
                )
            }
        }
    }
}

/**
 * A row of profile cards plus an add card, with a confirmation step before deleting.
 * showDeleteConfirmDialog holds the profile awaiting confirmation, and null means no dialog.
 */
@Composable
fun ProfileListScreen(
    profiles: List<UserProfile>,
    onProfileClick: (UserProfile) -> Unit,
    onAddProfileClick: () -> Unit,
    onEditProfile: (UserProfile) -> Unit,
    onDeleteProfile: (UserProfile) -> Unit,
    onExit: () -> Unit,
) {
    // Passed to both item helpers, so whichever cell attaches it gets the first focus.
    val initialFocusRequester = remember { FocusRequester() }
    val showDeleteConfirmDialog = remember { mutableStateOf<UserProfile?>(null) }
    // BACK on the list leaves the flow through onExit; the name and avatar screens install their
    // own handlers.
    BackHandler(onBack = onExit)

    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text("¿Quién está viendo?", color = Color.White, fontSize = 32.sp)
        Spacer(Modifier.height(32.dp))
        LazyRow(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            // One cell per profile, keyed through profile.id so that item state follows a profile
            // when the list changes.
            items(
                profiles.size,
                key = ProfileItemsKey({ _, profile -> profile.id }, profiles),
                contentType = ProfileItemsNoType(profiles),
                itemContent = uncheckedCast<@Composable LazyItemScope.(Int) -> Unit>(
                    composableLambdaInstance(-1091073711, true, ProfileListItem(profiles, onProfileClick, onEditProfile, initialFocusRequester, showDeleteConfirmDialog)),
                ),
            )
            // The add card always comes last, under the fixed key "add".
            item(
                key = "add",
                content = uncheckedCast<@Composable LazyItemScope.() -> Unit>(
                    composableLambdaInstance(-725885052, true, AddProfileItem(onAddProfileClick, profiles, initialFocusRequester)),
                ),
            )
        }
    }
    // El foco inicial va a la primera tarjeta (o al botón de agregar si no hay perfiles)
    LaunchedEffect(profiles) {
        // Waits one frame so the cell holding the requester is composed and attached before focus
        // is requested. The effect runs again whenever the profile list changes, such as after a
        // delete.
        withFrameNanos { }
        initialFocusRequester.requestFocus()
    }

    // Dismissing the dialog and both buttons clear the pending profile; only Sí calls
    // onDeleteProfile.
    showDeleteConfirmDialog.value?.let { profile ->
        AlertDialog(
            onDismissRequest = { showDeleteConfirmDialog.value = null },
            title = { Text("Eliminar perfil") },
            text = { Text("¿Eliminar el perfil ${profile.name}?") },
            confirmButton = {
                TextButton(onClick = { showDeleteConfirmDialog.value = null; onDeleteProfile(profile) }) { Text("Sí") }
            },
            dismissButton = {
                TextButton(onClick = { showDeleteConfirmDialog.value = null }) { Text("No") }
            },
        )
    }
}

/**
 * The avatar and name form one focusable, clickable block, and edit and delete are separate focus
 * stops below it.
 */
@Composable
fun ProfileCard(profile: UserProfile, onClick: () -> Unit, onEdit: () -> Unit, onDeleteClick: () -> Unit, focusRequester: FocusRequester?) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        // The requester is attached only when one is given. focusOutline comes before clickable so
        // it sees the focus that clickable provides.
        Column(
            Modifier
                .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
                .focusOutline(RoundedCornerShape(8.dp))
                .clickable(onClick = onClick)
                .padding(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            AvatarImage(profile.photoUrl, Modifier.size(120.dp))
            Text(profile.name, color = Color.White, fontSize = 20.sp)
        }
        Row {
            IconButton(onClick = onEdit, modifier = Modifier.focusOutline(CircleShape)) { Icon(Icons.Filled.Edit, contentDescription = "Editar", tint = Color.White) }
            IconButton(onClick = onDeleteClick, modifier = Modifier.focusOutline(CircleShape)) { Icon(Icons.Filled.Delete, contentDescription = "Eliminar", tint = Color.White) }
        }
    }
}

/**
 * Same block layout as ProfileCard, with a plus tile in place of the avatar; the label shows only
 * when showText is true.
 */
@Composable
fun AddProfileCard(onClick: () -> Unit, showText: Boolean, focusRequester: FocusRequester?) {
    Column(
        Modifier
            .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
            .focusOutline(RoundedCornerShape(8.dp))
            .clickable(onClick = onClick)
            .padding(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(Modifier.size(120.dp).background(Color.DarkGray, RoundedCornerShape(8.dp)), contentAlignment = Alignment.Center) {
            Icon(Icons.Filled.Add, contentDescription = "Agregar perfil", tint = Color.White, modifier = Modifier.size(64.dp))
        }
        if (showText) Text("Agregar perfil", color = Color.White, fontSize = 20.sp)
    }
}

/** Borde blanco mientras el elemento tiene el foco del control remoto. */
@Composable
fun Modifier.focusOutline(shape: Shape): Modifier {
    // Remembered per call, so each element that uses this modifier tracks its own focus.
    var focused by remember { mutableStateOf(false) }
    // The border is always drawn and only its color changes: white when focused, transparent
    // otherwise.
    return onFocusChanged { focused = it.isFocused }.border(3.dp, if (focused) Color.White else Color.Transparent, shape)
}

/**
 * Focus outranks selection: a focused cell is white even when selected, a selected cell without
 * focus is green, and the rest are transparent. The 8 dp padding sits outside the border and the 6
 * dp padding inside it.
 */
@Composable
fun AvatarCell(avatarUrl: String, isSelected: Boolean, onAvatarSelected: () -> Unit) {
    var focused by remember { mutableStateOf(false) }
    Box(
        Modifier
            .padding(8.dp)
            .onFocusChanged { focused = it.isFocused }
            .border(4.dp, if (focused) Color.White else if (isSelected) Color(0xFF4CAF50) else Color.Transparent, RoundedCornerShape(8.dp))
            .clickable(onClick = onAvatarSelected)
            .padding(6.dp),
    ) {
        AvatarImage(avatarUrl, Modifier.size(110.dp))
    }
}

/** Imagen de un perfil o avatar, cargada por el ImageLoader de la app. */
@Composable
fun AvatarImage(url: String, modifier: Modifier) {
    // factory creates the ImageView once; update runs on each recomposition and loads whatever url
    // is current.
    AndroidView(
        factory = { ImageView(it).apply { scaleType = ImageView.ScaleType.CENTER_CROP } },
        modifier = modifier.clip(RoundedCornerShape(8.dp)),
        update = { ImageLoader.load(url, it, 200, 200) },
    )
}

/**
 * A text field plus Siguiente, where the keyboard's Next action and the button run the same check.
 */
@Composable
fun NameScreen(initialName: String, onNext: (String) -> Unit, onBack: () -> Unit) {
    // Seeded once from initialName when the screen enters composition.
    var name by remember { mutableStateOf(initialName) }
    var error by remember { mutableStateOf(false) }
    val focusRequester = remember { FocusRequester() }
    // BACK returns to the list without saving the name.
    BackHandler(onBack = onBack)
    // Un nombre vacío no avanza
    val next: () -> Unit = { if (name.isBlank()) { error = true } else onNext(name.trim()) }

    // A name made only of spaces counts as blank and sets error; any other name is trimmed, so "
    // Ana " goes on as "Ana".
    Column(Modifier.width(480.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text("Nombre del perfil", color = Color.White, fontSize = 28.sp)
        Spacer(Modifier.height(24.dp))
        OutlinedTextField(
            value = name,
            onValueChange = { name = it; error = false },
            singleLine = true,
            isError = error,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
            keyboardActions = KeyboardActions(onNext = { next() }),
            modifier = Modifier.fillMaxWidth().focusRequester(focusRequester),
        )
        // Typing clears error, so this message shows only until the next edit.
        if (error) Text("El nombre no puede estar vacío", color = MaterialTheme.colorScheme.error)
        Spacer(Modifier.height(24.dp))
        Button(onClick = next, modifier = Modifier.focusOutline(CircleShape)) { Text("Siguiente") }
    }
    // Runs once on entry and puts focus in the text field.
    LaunchedEffect(Unit) { focusRequester.requestFocus() }
}

/**
 * A grid of the eight avatars in four fixed columns, so two rows. The choice lives in
 * selectedAvatar and reaches onSave only through Guardar.
 */
@Composable
fun AvatarScreen(initialAvatar: String, onSave: (String) -> Unit, onBack: () -> Unit) {
    val selectedAvatar = remember { mutableStateOf(initialAvatar) }
    val gridFocusRequester = remember { FocusRequester() }
    BackHandler(onBack = onBack)

    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text("Elige un avatar", color = Color.White, fontSize = 28.sp)
        Spacer(Modifier.height(16.dp))
        // The requester sits on the grid itself so the effect below can move focus into it.
        LazyVerticalGrid(
            columns = GridCells.Fixed(4),
            modifier = Modifier.width(560.dp).focusRequester(gridFocusRequester).focusGroup(),
        ) {
            // The selection is a shared MutableState given to the cell helper, so a click in a
            // cell updates Guardar's enabled state here.
            items(
                avatarUrls.size,
                key = AvatarGridKey({ it }, avatarUrls),
                span = AvatarGridSpan({ _, _ -> GridItemSpan(1) }, avatarUrls),
                contentType = AvatarGridContentType(AvatarItemsNullContentType, avatarUrls),
                itemContent = uncheckedCast<@Composable LazyGridItemScope.(Int) -> Unit>(
                    composableLambdaInstance(699646206, true, AvatarGridItem(avatarUrls, selectedAvatar)),
                ),
            )
        }
        Spacer(Modifier.height(16.dp))
        // Disabled while the selection is empty, which is the case for a new profile until a cell
        // is clicked.
        Button(onClick = { onSave(selectedAvatar.value) }, modifier = Modifier.focusOutline(CircleShape), enabled = selectedAvatar.value.isNotEmpty()) { Text("Guardar") }
    }
    LaunchedEffect(Unit) {
        // One frame's wait lets the grid lay out its cells before it takes focus.
        withFrameNanos { }
        gridFocusRequester.requestFocus()
    }
}

/**
 * Composable references kept as values so the forms below can cast and call them.
 */
private val profileCard: @Composable (UserProfile, () -> Unit, () -> Unit, () -> Unit, FocusRequester?) -> Unit = ::ProfileCard
private val addProfileCard: @Composable (() -> Unit, Boolean, FocusRequester?) -> Unit = ::AddProfileCard
private val avatarCell: @Composable (String, Boolean, () -> Unit) -> Unit = ::AvatarCell

// Forma con composer explícito, como la llaman ProfileListItem, AddProfileItem y AvatarGridItem
@NonRestartableComposable
fun ProfileItem(profile: UserProfile, onClick: () -> Unit, onEdit: () -> Unit, onDeleteClick: () -> Unit, focusRequester: FocusRequester?, `$composer`: Composer, `$changed`: Int, `$default`: Int) =
    uncheckedCast<(UserProfile, () -> Unit, () -> Unit, () -> Unit, FocusRequester?, Composer, Int) -> Unit>(profileCard)(profile, onClick, onEdit, onDeleteClick, focusRequester, `$composer`, 0)

/**
 * Calls AddProfileCard through its reference, cast to a function type that also takes the Composer
 * and an Int. $changed and $default are not passed on; 0 goes in their place.
 */
@NonRestartableComposable
fun AddProfileButton(onClick: () -> Unit, showText: Boolean, focusRequester: FocusRequester?, `$composer`: Composer, `$changed`: Int, `$default`: Int) =
    uncheckedCast<(() -> Unit, Boolean, FocusRequester?, Composer, Int) -> Unit>(addProfileCard)(onClick, showText, focusRequester, `$composer`, 0)

/**
 * Same for AvatarCell, with 0 sent in place of $changed.
 */
@NonRestartableComposable
fun AvatarItem(avatarUrl: String, isSelected: Boolean, onAvatarSelected: () -> Unit, `$composer`: Composer, `$changed`: Int) =
    uncheckedCast<(String, Boolean, () -> Unit, Composer, Int) -> Unit>(avatarCell)(avatarUrl, isSelected, onAvatarSelected, `$composer`, 0)
