/*
 * Renders the app's whole Compose UI from one AppModel. MainActivity passes a requested route into
 * RalvaLin. RalvaLin themes the app, ties model.start and model.stop to the lifecycle, and shows
 * Login until model.api.session has a value; after that it shows a tabbed scaffold around a
 * NavHost of every screen. Screens fetch JSON through load, which refetches when the path or
 * model.revision changes, and they call LoadingOrError first, drawing nothing else until data
 * arrives. Model notices appear in one shared snackbar, and the connectivity text floats over the
 * content while it is not 已连接.
 */
package com.ralvalin.app

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.*
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import java.net.URLEncoder
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Hosts RalvaLin and gives it the "open" extra from the launching intent and from each later one.
 */
class MainActivity : ComponentActivity() {
    /**
     * Compose state, so a new value from onNewIntent recomposes RalvaLin without recreating the
     * activity.
     */
    private var openRoute by mutableStateOf<String?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This is read before setContent, so the first composition already sees the requested
        // route.
        openRoute = intent.getStringExtra("open")
        enableEdgeToEdge()
        setContent { RalvaLin(openDestination = openRoute) }
    }

    // Keeps the route in step with the newest intent delivered to the running activity.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes the activity's intent property the newest intent instead of the
        // launching one.
        setIntent(intent)
        openRoute = intent.getStringExtra("open")
    }
}

/**
 * Root composable. It picks the color scheme, sets up the snackbar and lifecycle effects, then
 * shows Login or the signed-in scaffold depending on whether the session is null.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RalvaLin(model: AppModel = viewModel(), openDestination: String? = null) {
    // Monochrome schemes: a white primary on near-black in dark mode and a black primary on
    // near-white in light mode, with 16dp medium and 24dp large corners.
    MaterialTheme(
     if (isSystemInDarkTheme()) darkColorScheme(primary = Color.White, onPrimary = Color.Black, secondary = Color(0xFFDDDDDD), background = Color(0xFF0A0A0A), surface = Color(0xFF111111), surfaceVariant = Color(0xFF252525), onSurfaceVariant = Color(0xFFCCCCCC))
    else lightColorScheme(primary = Color.Black, onPrimary = Color.White, secondary = Color(0xFF444444), background = Color(0xFFFAFAFA), surface = Color.White, surfaceVariant = Color(0xFFF1F1F1), onSurfaceVariant = Color(0xFF555555)),
    shapes = Shapes(medium = RoundedCornerShape(16.dp), large = RoundedCornerShape(24.dp))) {
   // A null session means signed out. The snackbar state is remembered, so notices survive
   // recomposition.
   val session by model.api.session.collectAsStateWithLifecycle(); val snackbar=remember{SnackbarHostState()}
   // Because it is keyed on Unit, the collector starts once and runs for as long as RalvaLin stays
   // composed.
   LaunchedEffect(Unit){startupEffect(model,snackbar)}

   val owner=LocalLifecycleOwner.current
   // Keyed on the owner and on session?.s("deviceId"). When that value changes, onDispose calls
   // model.stop, then the effect registers a new observer and starts the model again.
   DisposableEffect(owner,session?.s("deviceId")){
    val observer=LifecycleEventObserver{_,event->
     if(event==Lifecycle.Event.ON_START)model.start()
     else if(event==Lifecycle.Event.ON_STOP)model.stop()
    }
    owner.lifecycle.addObserver(observer)
    if(owner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED))model.start()
    // Removing the observer and calling model.stop pairs each start above with a stop, both when
    // the keys change and when RalvaLin leaves composition.
    onDispose{owner.lifecycle.removeObserver(observer);model.stop()}
   }

   // Signed out shows only the login form, with the snackbar lifted 98dp as in the signed-in
   // scaffold.
   if(session==null) Scaffold(snackbarHost={SnackbarHost(snackbar,modifier=Modifier.padding(bottom=98.dp))}){Login(model,Modifier.padding(it))}
   else {
    // The controller exists only in this signed-in branch, so signing out and back in starts again
    // at home.
    val navigation = rememberNavController()
    // Keyed on openDestination, so each new route is navigated to once. It runs only after
    // sign-in, because the controller is created just above.
    LaunchedEffect(openDestination){openDestinationEffect(openDestination,navigation)}
    val stack by navigation.currentBackStackEntryAsState()
    // Until the back stack has an entry, the route counts as home.
    val route = stack?.destination?.route ?: "home"
    // Only the four tab routes get the top bar and bottom navigation; every other screen fills the
    // scaffold without them.
    val tabbed = route in listOf("home", "records", "album", "us")
    val currentConnectivity by model.api.connectivity.collectAsStateWithLifecycle()
    // The title is chosen by the route's index in the tab list and is empty when the route is not
    // found. A tab press navigates only to a different tab and pops back to home first, so home →
    // records → album leaves just home and album on the stack.
    Scaffold(snackbarHost = { SnackbarHost(snackbar, modifier = Modifier.padding(bottom = 98.dp)) },
        topBar = {
         if (tabbed) CenterAlignedTopAppBar(title = { Text(listOf("首页", "拾光", "相册", "我们").getOrElse(listOf("home", "records", "album", "us").indexOf(route)) { "" }, style = MaterialTheme.typography.headlineLarge) },
          actions = { IconButton(onClick = { navigation.navigate("inbox") }) { Icon(Icons.Outlined.Mail, "信箱") }; IconButton(onClick = { navigation.navigate("game") }) { Icon(Icons.Outlined.Extension, "双人五子棋") }; IconButton(onClick = { navigation.navigate("settings") }) { Icon(Icons.Outlined.Settings, "设置") } })
        },
        bottomBar = {
            if (tabbed) NavigationBar { listOf(Triple("home", "首页", Icons.Outlined.Home), Triple("records", "拾光", Icons.Outlined.Book), Triple("album", "相册", Icons.Outlined.PhotoLibrary), Triple("us", "我们", Icons.Outlined.Forest)).forEach { (dst, label, icon) ->
                NavigationBarItem(selected = route == dst, onClick = { if (route != dst) navigation.navigate(dst) { popUpTo("home") } }, icon = { Icon(icon, null) }, label = { Text(label) })
            }
            }
        }
    ) { inner -> ConnectionGate(currentConnectivity) { NavHost(navigation, "home", Modifier.padding(inner)) {
      // Each ...Route(...) call is made with the model and navigation, and its result is then
      // invoked with this scope and the back stack entry.
      composable("home") { HomeScreen(model, navigation) }; composable("records") { RecordsScreen(model, navigation) }; composable("album") { AlbumRoute(model, navigation)(this, it) }; composable("us") { UsScreen(model, navigation) }
      composable("letter") { LetterRecordsRoute(model, navigation)(this, it) }; composable("inbox") { ChatScreen(model) }; composable("anniversaries") { CollectionScreen(model, "anniversaries") }; composable("milestones") { MilestonesRoute(model)(this, it) }; composable("wishes") { CollectionScreen(model, "wishes") }; composable("settings") { SettingsRoute(model)(this, it) }
      composable("game") { GameScreen(model) }; composable("profile") { ProfileRoute(model)(this, it) }
      composable("detail/{id}") { b -> DetailRoute(model, navigation)(this, b) }
      // Editing passes the id with an empty type; a missing argument becomes an empty string.
      composable("edit/{id}") { b -> ComposeRouteScreen(model, navigation, b.arguments?.getString("id") ?: "", "") }
      // prefill is an optional query argument. navigate("compose/journal") matches this pattern
      // with t = journal and prefill = "".
      composable("compose/{t}?prefill={prefill}") { b -> ComposeRouteScreen(model, navigation, "", b.arguments?.getString("t") ?: "", b.arguments?.getString("prefill") ?: "") }
      // A digest opens in the same DetailRoute as an entry, with the id read from its own route.
      composable("digest/{id}") { b -> DetailRoute(model, navigation)(this, b) }
    } } }
    // Watched only to send a signed-in user without a profile to the profile screen.
    val me by model.me.collectAsStateWithLifecycle()
    // a signed-in user without a profile is sent to the profile screen
    LaunchedEffect(me?.optJSONObject("user")?.optBoolean("hasProfile")) {
     // Only an explicit false redirects. A null me compares as null rather than false, but
     // optBoolean also returns false when user lacks a hasProfile key. The route check keeps a
     // second profile screen off the stack.
     if (me?.optJSONObject("user")?.optBoolean("hasProfile") == false && route != "profile") navigation.navigate("profile")
    }
   } } }
/**
 * Two-step sign-in: an address form until the vault holds a server, then a slot choice and a
 * birthday password against the bootstrap loaded from that server. The MutableState holders
 * themselves, not just their values, are passed to configureAndLoadBootstrap, loadBootstrap and
 * loginWithSlotAndBirthday.
 */
@Composable fun Login(model: AppModel, modifier: Modifier = Modifier) {
    // configured starts true when the vault already holds a "server" record, which skips the
    // address form.
    val apiBaseState = remember { mutableStateOf(model.api.base) }; val configuredState = remember { mutableStateOf(model.api.vault.read("server") != null) }; val bootstrapState = remember { mutableStateOf<JSONObject?>(null) }
    var apiBase by apiBaseState; var configured by configuredState; val bootstrap by bootstrapState
    // Slot A is preselected and the birthday field starts empty.
    val selectedSlotState = remember { mutableStateOf("A") }; val birthdayState = remember { mutableStateOf("") }; var selectedSlot by selectedSlotState; var birthday by birthdayState; val busy by model.busy.collectAsStateWithLifecycle()
    // Runs on first composition and again each time configured turns true; nothing is loaded while
    // it is false.
    LaunchedEffect(configured) { if (configured) model.run { loadBootstrap(model, bootstrapState) } }
    Column(modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(28.dp), Arrangement.Center) {
     Image(painterResource(R.drawable.brand_logo), null, Modifier.size(116.dp)); Spacer(Modifier.height(16.dp))
     Text("QI QIU", letterSpacing = 4.sp, fontSize = 11.sp); Spacer(Modifier.height(30.dp))
     Text("两个人，\n慢慢过日子。", style = MaterialTheme.typography.displaySmall, fontFamily = FontFamily.Serif, lineHeight = 48.sp)
     Spacer(Modifier.height(16.dp)); Text("把平凡的一天，也好好收藏。", color = MaterialTheme.colorScheme.onSurfaceVariant)
     Spacer(Modifier.height(44.dp))
     if (!configured) {
      OutlinedTextField(apiBase, { apiBase = it }, Modifier.fillMaxWidth(), label = { Text("服务器地址") }, singleLine = true)
      Text("连接两个人共同使用的服务器。生日与媒体不会保存在公开配置中。", fontSize = 12.sp, modifier = Modifier.padding(vertical = 14.dp))
      Button({ model.run { configureAndLoadBootstrap(model, apiBaseState, bootstrapState, configuredState) } }, Modifier.fillMaxWidth(), enabled = !busy) { Text("连接两人空间") }
     } else {
      Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
       listOf("A", "B").forEach { slot ->
        val nickname = bootstrap?.array("users")?.objects()?.firstOrNull { it.s("slot") == slot }?.s("nickname").orEmpty()
        // The chip falls back to a fixed label for A or B when the nickname comes out empty, as it
        // does while bootstrap is still null.
        FilterChip(selectedSlot == slot, { selectedSlot = slot }, { Text(nickname.ifEmpty { if (slot == "A") "我 · A" else "她 · B" }) })
       }
      }
      OutlinedTextField(birthday, { birthday = it }, Modifier.fillMaxWidth(), label = { Text("生日密码") }, visualTransformation = PasswordVisualTransformation(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword), singleLine = true)
      Spacer(Modifier.height(18.dp))
      // Enabled only when not busy, when the birthday passes validBirthday and when bootstrap
      // reports initialized. A bootstrap that is still null keeps the button disabled.
      Button({ model.run { loginWithSlotAndBirthday(model, selectedSlotState, birthdayState) } }, Modifier.fillMaxWidth().height(52.dp), enabled = !busy && birthday.validBirthday() && bootstrap?.optBoolean("initialized") == true) { Text(if (busy) "正在进入" else "回到栖秋") }
      // Shown only for an explicit false, not while bootstrap is still loading.
      if (bootstrap?.optBoolean("initialized") == false) Text("服务器尚未初始化固定两人身份，请先完成服务器配置。", Modifier.padding(top = 12.dp))
      // Returns to the address form. Setting configured to true again reruns the bootstrap load.
      TextButton({ configured = false }) { Text("修改服务器地址") }
     }
    } }
/**
 * Gives screens a state holding the current Loaded for a path, refetched through model.api.fetch
 * each time the path or revision changes.
 */
@Composable fun load(model: AppModel, path: String): State<Loaded> {
    val revision by model.revision.collectAsStateWithLifecycle()
    // remember(path) starts each new path from a fresh Loaded(), so one path's data never shows
    // under another. A revision change keeps the old data on screen until the new result replaces
    // it.
    val state = remember(path) { mutableStateOf(Loaded()) }
    // reloads whenever the path or the model's revision changes
    LaunchedEffect(path, revision) {
        // Any exception becomes an error state, and "读取失败" is used when the exception has no
        // message. A cancelled load (a newer revision or path took over) is rethrown, so it never
        // overwrites the newer load's data with an error.
        state.value = try { Loaded(model.api.fetch(path)) }
            catch (e: CancellationException) { throw e }
            catch (e: Exception) { Loaded(error = e.message ?: "读取失败") }
    }
    return state
}
/**
 * Returns true after drawing a spinner, or an error with a retry button, and the caller then draws
 * nothing else. Once data is present, any error is ignored.
 */
@Composable fun LoadingOrError(state: Loaded, model: AppModel): Boolean {
    if (state.data != null) return false
    Box(Modifier.fillMaxSize().padding(32.dp), Alignment.Center) {
        if (state.error == null) CircularProgressIndicator() else Column(horizontalAlignment = Alignment.CenterHorizontally) { Text(state.error); TextButton({ model.refresh() }) { Text("重试") } }
    }; return true
}
@Composable fun Empty(text: String) = Text(text, Modifier.fillMaxWidth().padding(vertical = 40.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyLarge)
/**
 * An outlined card with an optional smaller subtitle above a serif title, followed by any extra
 * content. It is clickable only when onClick is given.
 */
@Composable fun Paper(title: String, subtitle: String = "", onClick: (() -> Unit)? = null, content: @Composable ColumnScope.() -> Unit = {}) {
    val m = Modifier.fillMaxWidth().then(if (onClick == null) Modifier else Modifier.clickable(onClick = onClick))
    OutlinedCard(m, shape = RoundedCornerShape(16.dp), colors = CardDefaults.outlinedCardColors(containerColor = MaterialTheme.colorScheme.surface)) {
        Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            if (subtitle.isNotEmpty()) Text(subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
            Text(title, style = MaterialTheme.typography.titleLarge, fontFamily = FontFamily.Serif); content()
        }
    }
}
/**
 * Unknown types are shown as their raw type string.
 */
fun entryLabel(type: String) = when (type) { "journal" -> "日记"; "letter" -> "信件"; "board" -> "拼贴"; "photo" -> "相片"; "quote" -> "语录"; else -> type }
/**
 * The title falls back in order: the entry's title, a fixed sealed-letter line when locked, the
 * first 48 characters of the body, then the type label. The subtitle joins occurredOn and the
 * label with " / ", and a tap opens detail/<id>.
 */
@Composable fun EntryCard(entry: JSONObject, nav: NavHostController) = Paper((entry.s("title")).ifEmpty { if (entry.optBoolean("locked")) "一封尚未开启的信" else entry.s("body").take(48).ifEmpty { entryLabel(entry.s("type")) } }, listOf(entry.s("occurredOn"), entryLabel(entry.s("type"))).joinToString("  /  "), { nav.navigate("detail/${entry.s("id")}") }) {
    // Replacing T with a space and keeping 16 characters turns an ISO-style timestamp into a date
    // plus hours and minutes.
    if (entry.optBoolean("locked")) Text("封存中 · ${entry.s("unlockAt").replace('T',' ').take(16)} 开启")
    else { if (entry.s("body").isNotEmpty()) Text(entry.s("body"), maxLines = 3); Text("${entry.array("assets").length()} 个附件 · ${entry.optInt("commentCount")} 条回应", fontSize = 12.sp) }}
/**
 * Home tab. Loads /v1/home and lays out the countdown, quick-compose buttons, latest entries, the
 * first anniversary and the future-letter card.
 */
@Composable fun HomeScreen(model: AppModel, nav: NavHostController) {
    val state = load(model, "/v1/home"); if (LoadingOrError(state.value, model)) return
    val home = state.value.data!!
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(22.dp), verticalArrangement = Arrangement.spacedBy(18.dp)) {
        item { HomeScreenCountdownItem(home, nav) }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                Button({ nav.navigate("compose/journal") }, shape = RoundedCornerShape(14.dp), modifier = Modifier.weight(1f)) { Icon(Icons.Outlined.Edit, null); Spacer(Modifier.width(8.dp)); Text("写日记") }
                Button({ nav.navigate("compose/board") }, shape = RoundedCornerShape(14.dp), modifier = Modifier.weight(1f)) { Icon(Icons.Outlined.DashboardCustomize, null); Spacer(Modifier.width(8.dp)); Text("拼贴") }
            }
        }
        item { SectionTitle("最近") }
        // Each latest entry gets a card; the placeholder below appears only when the array is
        // empty.
        val latest = home.array("latestEntries").objects()
        items(latest) { EntryCard(it, nav) }
        if (home.array("latestEntries").length() == 0) item { Empty("这里会安静地留下一天的来处") }
        // Only the first anniversary is shown. Zero days left gets the same-day text; any other
        // count gets the upcoming text.
        home.array("anniversaries").objects().firstOrNull()?.let { anniversary ->
            item {
                Paper("${anniversary.s("name")} · ${anniversary.optInt("days")} 天", onClick = { nav.navigate("anniversaries") }) { Text(if (anniversary.optInt("days") == 0) "就在今天" else "即将到来") }
            }
        }
        item {
            Paper("写给未来的一天", "一封需要等待的信") {
                // An empty nextLetter shows an invitation to write one. Otherwise the card shows
                // its opening time, and the button switches to viewing.
                val next = home.s("nextLetter"); Text(
                    if (next.isEmpty()) "在这里留一段不急着公开的话" else "$next 开启",
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                ); TextButton({ nav.navigate("letter") }, contentPadding = PaddingValues()) { Text(if (next.isEmpty()) "写一封等待信" else "查看等待") }
            }
        }
    }
}
/**
 * Records tab. Type and search text go to the server in the path, while author and month filter
 * the loaded items on the device. Pages fetched with load more are merged in until the path
 * changes.
 */
@Composable fun RecordsScreen(model: AppModel, nav: NavHostController, initialType: String = "") {
    // Saveable filters survive configuration changes. The drafts toggle and the dialog flag are
    // plainly remembered and reset when the activity is recreated.
    var type by rememberSaveableState(initialType); var query by rememberSaveableState("")
    var drafts by remember { mutableStateOf(false) }; var newDraft by remember { mutableStateOf(false) }
    var author by rememberSaveableState(""); var month by rememberSaveableState("")
    // Example: drafts on, type journal and query "a b" give
    // /v1/entries?scope=drafts&type=journal&q=a+b&limit=100. URLEncoder turns the space into +,
    // and type goes in unencoded.
    val path = "/v1/entries?scope=${if(drafts)"drafts"else"published"}&type=$type&q=${URLEncoder.encode(query,"UTF-8")}&limit=100"
    // extra and next are keyed on path, so any filter change drops loaded pages and the cursor.
    val state by load(model, path); var extra by remember(path){mutableStateOf(emptyList<JSONObject>())}; var next by remember(path){mutableStateOf("")}
    // Each new first page, including one after a revision reload, clears the extra pages and reads
    // the cursor from nextCursor. Null data leaves no cursor, which hides load more.
    LaunchedEffect(state.data){next=state.data?.s("nextCursor").orEmpty();extra=emptyList()}
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 18.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            listOf("" to "全部", "journal" to "日记", "quote" to "语录", "letter" to "信箱", "board" to "拼贴").forEach { (t, label) ->
                FilterChip(type == t, { type = t }, { Text(label) })
            }
        }
        Row(Modifier.padding(horizontal = 18.dp), Arrangement.Start, Alignment.CenterVertically) {
            OutlinedTextField(query, { query = it }, Modifier.weight(1f), placeholder = { Text("日期、关键字") }, leadingIcon = { Icon(Icons.Outlined.Search, null) }, singleLine = true)
            IconButton({ nav.navigate("compose/${type.ifEmpty { "journal" }}") }) { Icon(Icons.Outlined.AutoAwesome, "写一笔") }
        }
        Row(Modifier.padding(horizontal = 18.dp), Arrangement.Start, Alignment.CenterVertically) {
            Checkbox(drafts, { drafts = it }); Text("仅我的草稿"); Spacer(Modifier.weight(1f)); TextButton({ newDraft = true }) { Text("新草稿") }
        }
        Row(Modifier.padding(horizontal = 18.dp).horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            listOf("" to "双方","me" to "我","partner" to "对方").forEach { (v,l)-> FilterChip(author==v, { author=v }, { Text(l) }) }
            OutlinedTextField(month, { month = it }, Modifier.width(160.dp), label = { Text("年 / 月") }, singleLine = true)
        }
        if (!LoadingOrError(state, model)) {
            LazyColumn(contentPadding = PaddingValues(18.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                // Merges the first page and the extra pages, keeping the earlier copy of each id.
                // Month is then a prefix match on occurredOn; author "me" keeps entries whose
                // authorId equals model.api.uid, and "partner" keeps the rest.
                val filtered = (state.data!!.array("items").objects() + extra).distinctBy { it.s("id") }
                    .filter { (month.isEmpty() || it.s("occurredOn").startsWith(month)) && (author.isEmpty() || (it.s("authorId") == model.api.uid) == (author == "me")) }
                if(filtered.isEmpty()) item { Empty("山中宜独坐") }
                items(filtered, key = { it.s("id") }) { EntryCard(it, nav) }
                // Shown while a cursor remains. A press fetches the same path with the encoded
                // cursor, appends its items and takes its nextCursor. A failed fetch is swallowed
                // by runCatching and leaves both values as they were.
                if (next.isNotEmpty()) item {
                    val scope = rememberCoroutineScope()
                    TextButton({ scope.launch { runCatching{model.api.fetch("$path&cursor=${URLEncoder.encode(next,"UTF-8")}")}.onSuccess{extra=extra+it.array("items").objects();next=it.s("nextCursor")} } }, Modifier.fillMaxWidth()) { Text("加载更多") }
                }
            }
        }
    }
    // Lists only the types that have a saved draft_new_<type> record in LocalStore. Picking one
    // closes the dialog and opens compose/<type>.
    if (newDraft) AlertDialog({ newDraft = false }, confirmButton = { TextButton({ newDraft = false }) { Text("关闭") }}, title = { Text("恢复草稿") }, text = { Column{listOf("journal","quote","letter","photo","board").forEach{t->if(model.local.read("draft_new_$t")!=null)TextButton({newDraft=false;nav.navigate("compose/$t")}){Text(entryLabel(t))}}} })
}
/**
 * String state stored in the saved instance state, so it survives configuration changes.
 */
@Composable fun rememberSaveableState(initial: String): MutableState<String> = rememberSaveable { mutableStateOf(initial) }
/**
 * Us tab. Shows the current identity from /v1/me, the last sync time and a manual sync button, and
 * links to the other screens.
 */
@Composable fun UsScreen(model: AppModel, nav: NavHostController) {
    val state = load(model, "/v1/me"); if (LoadingOrError(state.value, model)) return; val me = state.value.data!!
    LazyColumn(contentPadding = PaddingValues(22.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        item { SectionTitle("我们") }
        // Role "userA" shows A and any other role shows B. The sync time is read from the
        // lastSuccessfulSyncAt record in LocalStore.
        item { Paper(me.s("displayName")) { Text("当前身份：${if (me.s("role") == "userA") "A" else "B"}"); Text("上次同步 ${model.local.read("lastSuccessfulSyncAt")?.s("value") ?: "尚未同步"}", fontSize = 12.sp); TextButton({ model.background() }) { Text("立即同步") } } }
        item { Paper("连接与数据") { TextButton({nav.navigate("settings")}){Text("专家控制台")} } }
        // Each pair is a card label and the route it opens; compose/board opens the composer for
        // the board type.
        listOf("信箱" to "inbox", "纪念日" to "anniversaries", "大事记" to "milestones", "愿望清单" to "wishes", "双人五子棋" to "game", "轻拼贴" to "compose/board", "缓存与设备" to "settings").forEach { (label, route) ->
            item {
                OutlinedCard(
                    { nav.navigate(route) }, Modifier.fillMaxWidth(), shape = Shapes().medium, colors = CardDefaults.outlinedCardColors(MaterialTheme.colorScheme.surface)
                ) { Row(Modifier.padding(20.dp), Arrangement.SpaceBetween, Alignment.CenterVertically) { Text(label, style = MaterialTheme.typography.titleMedium); Icon(Icons.Outlined.ChevronRight, null) } }
            }
        }
        item { AppInfoCard() }
    }
}
/**
 * Shows every notice raised by model.inform or a failed model.run in the snackbar, one at a time.
 */
suspend fun startupEffect(model: AppModel, snackbar: SnackbarHostState) { model.notice.collect { snackbar.showSnackbar(it) } }
/**
 * Opens the route a notification asked for (MainActivity's "open" extra); null leaves the graph alone.
 */
fun openDestinationEffect(destination: String?, nav: NavHostController) { if (!destination.isNullOrEmpty()) nav.navigate(destination) }
/**
 * Shows the connectivity text while the live connection is not 已连接, above the snackbar's place,
 * with the content in full underneath.
 */
@Composable fun ConnectionGate(connectivity: String, content: @Composable () -> Unit) = Box(Modifier.fillMaxSize()) {
    // Content is drawn first, so the status text sits over it instead of taking space from it.
    content()
    if (connectivity != "已连接") Text(connectivity, Modifier.align(Alignment.BottomCenter).padding(bottom = 98.dp).background(MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(12.dp)).padding(horizontal = 12.dp, vertical = 4.dp), fontSize = 12.sp)
}
@Composable fun SectionTitle(text: String) = Text(text, style = MaterialTheme.typography.titleLarge, fontFamily = FontFamily.Serif)
@Composable fun BodyText(text: String) = Text(text, style = MaterialTheme.typography.bodyMedium)
/**
 * The version comes from BuildConfig.VERSION_NAME.
 */
@Composable fun AppInfoCard() = Paper("RalvaLin", "应用信息") { Text("版本 ${BuildConfig.VERSION_NAME}", color = MaterialTheme.colorScheme.onSurfaceVariant) }
