/*
 * Holds one of many unrelated roles chosen by kind, and most methods cast target to the type their
 * role expects, so calling a method on an instance built for another kind throws
 * ClassCastException. A kind 14 instance wraps the app's private SharedPreferences and answers
 * pairing state, base URL, room URL and the recent list. A kind 13 instance wraps that store and
 * builds HTTP connections from its saved room id and token. Callers write any body, then pass the
 * connection to readJsonResponse or consumeResponse, which turn non-2xx codes into ApiException
 * through errorMessage. The remaining overrides forward menu, content-info, swipe-dismiss,
 * emoji-loading and profile-install callbacks to whatever target holds.
 */
package app.beltero

import android.content.ClipData
import android.content.Context
import android.content.ContextWrapper
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.util.Log
import android.view.ContentInfo
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.widget.ActionMenuView
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.profileinstaller.ProfileInstallReceiver

import com.google.android.material.behavior.SwipeDismissBehavior

import api.ApiException
import api.RoomCredentials

import java.net.HttpURLConnection
import java.net.URL
import java.util.LinkedHashMap
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

import k.e0_2
import k.x_2

import l.f2_2
import l.v2
import l.y0_2

import org.json.JSONArray
import org.json.JSONObject

import u0.r_2

// 서버 통신 + SharedPreferences 보관을 담당한다.
// kind 값에 따라 target이 담는 대상(SharedPreferences, ContentInfo, 메뉴 등)과 쓰이는 역할이 달라진다.
class AppPrefs(@JvmField val kind: Int, @JvmField var target: Any?) :
    HostCallback, f2_2, k0.c_2, k0.e_2, x_2, k.k_2, y0_2, l0.o_2, q0.j_2, q1.a_2 {

    /**
     * Kind 14 is the settings store read by isPaired, baseUrl, roomUrl and the recent-items
     * methods.
     */
    constructor(wrapper: ContextWrapper) : this(
        14,
        wrapper.applicationContext.getSharedPreferences("beltero", Context.MODE_PRIVATE)
    )

    /**
     * Only kinds 18 and 23 get a target here; any other kind leaves target null.
     */
    constructor(kind: Int) : this(kind, null) {
        when (kind) {
            18 -> target = l0.g_2(this)
            // The third argument true makes this an access-order map, so iteration runs from the
            // least to the most recently accessed entry.
            23 -> target = LinkedHashMap<Any?, Any?>(0, 0.75f, true)
        }
    }

    // 저장소(kind 14) 인스턴스를 감싸 서버 통신을 맡는다.
    constructor(prefs: AppPrefs) : this(13, prefs)

    /**
     * Kind 2 is what getViewModel expects; it looks models up through the object built here.
     */
    constructor(store: ViewModelStore, factory: ViewModelProvider.Factory) : this(
        2,
        c1.d_2(store, factory, x0.a_2.b)
    )

    constructor(view: TextView) : this(27, s0.g_2(view))

    constructor(text: EditText) : this(26, b0.i(text))

    /**
     * Kind 24 keeps the application context rather than the caller's context.
     */
    constructor(context: Context) : this(24, context.applicationContext)

    constructor(info: ContentInfo) : this(12, info)

    constructor(data: ClipData, source: Int) : this(11, b2.e_2.e(data, source))

    val isPaired: Boolean
        get() {
            // True only when both room id and token are stored and not blank, so a room id alone
            // still counts as unpaired.
            val prefs = target as SharedPreferences
            return !prefs.getString(KEY_ROOM_ID, null).isNullOrBlank() &&
                !prefs.getString(KEY_TOKEN, null).isNullOrBlank()
        }

    // 저장해 둔 최근 항목.
    fun getRecentItems(): List<String> {
        // A missing key gives an empty list, and malformed JSON falls to the catch below, which
        // also gives an empty list.
        val raw = (target as SharedPreferences).getString(KEY_RECENT, null) ?: return emptyList()
        return try {
            val array = JSONArray(raw)
            List(array.length()) { array.getString(it) }
        } catch (_: Throwable) {
            emptyList()
        }
    }

    // 보낸 항목의 이름을 최근 항목 맨 앞에 넣는다.
    fun addRecentLabel(label: String) {
        // The new label goes first and the old list follows unchanged; for example, stored
        // ["b","a"] plus label "a" saves ["a","b","a"]. apply() writes in the background.
        val items = JSONArray(listOf(label) + getRecentItems()).toString()
        (target as SharedPreferences).edit().putString(KEY_RECENT, items).apply()
    }

    /**
     * Null when no room id is stored; otherwise, for example, room id r1 gives "<baseUrl>/r1".
     */
    val roomUrl: String?
        get() = (target as SharedPreferences).getString(KEY_ROOM_ID, null)?.let { "$baseUrl/$it" }

    // 저장해 둔 토큰 없이 서버 주소 + /api/pair/claim (코드로 방 잡기).
    fun claimPairing(baseUrl: String, code: String, deviceName: String): RoomCredentials {
        // The body is encoded up front so its byte length can fix the streaming length below.
        val body = JSONObject().put("code", code).put("name", deviceName).toString()
            .toByteArray(Charsets.UTF_8)

        // auth=false because no token exists before pairing, and this path never casts target, so
        // it works on any kind.
        val conn = openConnection(baseUrl, "/api/pair/claim", "POST", auth = false)
        conn.doOutput = true
        conn.setRequestProperty("Content-Type", "application/json")
        // Fixed-length mode streams the body with a known Content-Length, so writing a different
        // number of bytes makes the stream fail.
        conn.setFixedLengthStreamingMode(body.size)
        conn.outputStream.use { it.write(body) }

        // Non-2xx responses throw ApiException here; a 2xx body without roomId or token throws
        // JSONException from getString.
        val json = readJsonResponse(conn)
        return RoomCredentials(json.getString("roomId"), json.getString("token"))
    }

    /**
     * A blank or missing stored value falls back to DEFAULT_BASE_URL.
     */
    val baseUrl: String
        get() = (target as SharedPreferences).getString(KEY_BASE_URL, null)
            ?.takeIf { it.isNotBlank() } ?: DEFAULT_BASE_URL

    // 저장된 방으로 여는 HTTP 연결을 만든다 (/api/rooms/<방><path>).
    fun openRoomRequest(path: String, method: String): HttpURLConnection {
        // Needs kind 13, whose target is the kind 14 store; both the room id and the base URL come
        // from that store.
        val prefs = target as AppPrefs
        val roomId = (prefs.target as SharedPreferences).getString(KEY_ROOM_ID, null)
            ?: throw ApiException("연결된 방이 없습니다", 401)
        // For example, room id r1 and path "/files" give "/api/rooms/r1/files"; the path needs a
        // leading slash or it runs into the id.
        return openConnection(prefs.baseUrl, "/api/rooms/$roomId$path", method, auth = true)
    }

    // 주소 + 경로로 HTTP 연결을 만든다. auth=true면 저장된 토큰을 붙인다.
    fun openConnection(baseUrl: String, path: String, method: String, auth: Boolean): HttpURLConnection {
        val url = URL(joinUrl(baseUrl, path))
        val conn = url.openConnection() as HttpURLConnection
        conn.requestMethod = method
        // Timeouts are 15 s to connect and 120 s for reads.
        conn.connectTimeout = 15_000
        conn.readTimeout = 120_000
        // Redirects are not followed, so a 3xx reaches readJsonResponse as a non-2xx code and
        // becomes an ApiException.
        conn.instanceFollowRedirects = false
        conn.setRequestProperty("User-Agent", USER_AGENT)
        conn.setRequestProperty("Accept", "application/json")
        if (auth) {
            // Only this branch casts target, so authenticated calls need kind 13; a missing token
            // throws before the connection is returned.
            val prefs = (target as AppPrefs).target as SharedPreferences
            val token = prefs.getString(KEY_TOKEN, null)
                ?: throw ApiException("토큰이 없습니다", 401)
            conn.setRequestProperty("Authorization", "Bearer $token")
        }
        return conn
    }

    fun dispatchToHost() {
        (target as r_2).d.L()
    }

    fun <T : ViewModel> getViewModel(modelClass: Class<T>): T {
        val kClass = modelClass.kotlin
        val provider = target as c1.d_2
        val qualifiedName = kClass.qualifiedName
            ?: throw IllegalArgumentException("Local and anonymous classes can not be ViewModels")
        // The key depends only on the class's qualified name, so two requests for the same class
        // use the same key.
        return provider.n(kClass, "androidx.lifecycle.ViewModelProvider.DefaultKey:$qualifiedName")
    }

    /**
     * These three return no node, no focus and refuse every action.
     */
    fun createNodeInfo(virtualViewId: Int): l0.f_2? = null

    fun findFocus(focus: Int): l0.f_2? = null

    fun performAction(virtualViewId: Int, action: Int, arguments: Bundle?): Boolean = false

    override fun a(menu: k.m_2, allMenusAreClosing: Boolean) {
        // An e0_2 menu is first called through its z; then the close is forwarded to the callback,
        // if one is set.
        if (menu is e0_2) {
            menu.z.k().c(false)
        }
        val callback = (target as l.k_2).e
        callback?.a(menu, allMenusAreClosing)
    }

    // 이모지 메타데이터를 전용 스레드에서 불러온다.
    override fun b(callback: q0.d_2) {
        val threadFactory = q0.a_2("EmojiCompatInitializer")
        // At most one worker, with no core threads kept, and it ends after 15 idle seconds; the
        // executor is also handed to the task.
        val executor = ThreadPoolExecutor(
            0, 1, 15L, TimeUnit.SECONDS, LinkedBlockingDeque<Runnable>(), threadFactory
        )
        executor.allowCoreThreadTimeOut(true)
        executor.execute(q0.m_2(this, callback, executor))
    }

    /**
     * The built ContentInfo is wrapped in a new kind 12 instance.
     */
    override fun build(): k0.f_2 = k0.f_2(AppPrefs((target as ContentInfo.Builder).build()))

    // 다른 메뉴 항목에 올라가면 다음 하위 메뉴로 넘기는 작업을 잠시 뒤에 건다.
    override fun c(menu: k.m_2, item: k.o_2) {
        val popup = target as k.g_2
        val handler = popup.f
        // Any pending step is cancelled before the menu's position is looked up.
        handler.removeCallbacksAndMessages(null)
        val infos = popup.h
        var index = -1
        for (i in 0 until infos.size) {
            if (menu === (infos[i] as k.f_2).b) {
                index = i
                break
            }
        }
        // No entry's b is this menu, so nothing is scheduled.
        if (index == -1) {
            return
        }
        val nextIndex = index + 1
        // The last entry has no successor; for example, with 3 entries and a match at index 2,
        // nextIndex is 3 and null is passed.
        val next = if (nextIndex < infos.size) infos[nextIndex] as k.f_2 else null
        // menu is the token, so f() can cancel just this menu's task; the task runs 200 ms from
        // now.
        handler.postAtTime(k.e_2(this, next, item, menu), menu, SystemClock.uptimeMillis() + 200L)
    }

    override fun d(): ClipData = (target as ContentInfo).clip

    // 스와이프로 닫을 수 있으면 방향에 맞춰 화면 밖으로 밀고 투명하게 만든다.
    override fun e(view: View): Boolean {
        val behavior = target as SwipeDismissBehavior<*>
        if (behavior.r(view)) {
            val isRtl = view.layoutDirection == View.LAYOUT_DIRECTION_RTL
            val direction = behavior.d
            // The view moves by its full width: to the left when direction is 0 under RTL or 1
            // under LTR, and to the right otherwise. For example, LTR with direction 0 moves it
            // width pixels right.
            view.offsetLeftAndRight(
                if (direction == 0 && isRtl || direction == 1 && !isRtl) -view.width else view.width
            )
            view.alpha = 0.0f
            return true
        }
        return false
    }

    override fun f(menu: k.m_2, item: MenuItem) {
        (target as k.g_2).f.removeCallbacksAndMessages(menu)
    }

    /**
     * g, n and q ignore their arguments.
     */
    override fun g(value: Int) {}

    override fun h(menu: k.m_2): Boolean {
        val presenter = target as l.k_2
        // The presenter's own c menu is never passed on; other menus go to the callback, or return
        // false when there is none.
        if (menu === presenter.c) {
            return false
        }
        (menu as e0_2).A.javaClass
        val callback = presenter.e
        if (callback != null) {
            return callback.h(menu)
        }
        return false
    }

    override fun i(): Int = (target as ContentInfo).flags

    override fun j() {
        Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED")
    }

    override fun k(menu: k.m_2, item: MenuItem): Boolean {
        val listener = (target as ActionMenuView).z
        // Returns true as soon as any provider's o() is true; with no listener the item is not
        // handled.
        if (listener != null) {
            for (provider in (listener as v2).a.G.c) {
                if (provider.a.o()) {
                    return true
                }
            }
        }
        return false
    }

    override fun l(): ContentInfo = target as ContentInfo

    override fun m(code: Int, data: Any?) {
        // Unlisted codes log an empty message.
        val message = when (code) {
            1 -> "RESULT_INSTALL_SUCCESS"
            2 -> "RESULT_ALREADY_INSTALLED"
            3 -> "RESULT_UNSUPPORTED_ART_VERSION"
            4 -> "RESULT_NOT_WRITABLE"
            5 -> "RESULT_DESIRED_FORMAT_UNSUPPORTED"
            6 -> "RESULT_BASELINE_PROFILE_NOT_FOUND"
            7 -> "RESULT_IO_EXCEPTION"
            8 -> "RESULT_PARSE_EXCEPTION"
            10 -> "RESULT_INSTALL_SKIP_FILE_SUCCESS"
            11 -> "RESULT_DELETE_SKIP_FILE_SUCCESS"
            else -> ""
        }
        // Only 6, 7 and 8 log at error level with data as the throwable, so for them data must be
        // a Throwable or null.
        if (code != 6 && code != 7 && code != 8) {
            Log.d("ProfileInstaller", message)
        } else {
            Log.e("ProfileInstaller", message, data as Throwable?)
        }
        (target as ProfileInstallReceiver).setResultCode(code)
    }

    override fun n(value: Int) {}

    override fun o(uri: Uri) {
        b2.e_2.j(target as ContentInfo.Builder, uri)
    }

    override fun p(): Int = (target as ContentInfo).source

    override fun q(unit: Int, size: Float) {}

    override fun r(menu: k.m_2) {
        val callback = (target as ActionMenuView).u
        callback?.r(menu)
    }

    override fun s(flags: Int) {
        b2.e_2.i(target as ContentInfo.Builder, flags)
    }

    override fun setExtras(bundle: Bundle?) {
        b2.e_2.k(target as ContentInfo.Builder, bundle)
    }

    override fun toString(): String = when (kind) {
        // Only kind 12 prints its ContentInfo; other kinds use the default text.
        12 -> "ContentInfoCompat{" + (target as ContentInfo) + "}"
        else -> super.toString()
    }

    companion object {
        const val KEY_BASE_URL = "base_url"
        const val KEY_ROOM_ID = "room_id"
        const val KEY_TOKEN = "token"
        const val KEY_RECENT = "recent"
        const val DEFAULT_BASE_URL = "https://server.example"
        const val USER_AGENT =
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 " +
                "(KHTML, like Gecko) Chrome/124.0.0.0 Safari/537.36"

        // 주소와 경로를 슬래시 하나로 잇는다. 주소가 /로 끝나든 아니든 같다.
        @JvmStatic
        fun joinUrl(baseUrl: String, path: String): String =
            baseUrl.removeSuffix("/") + "/" + path.removePrefix("/")

        // 2xx가 아니면 ApiException을 던지고, 본문을 JSON으로 읽는다. 빈 본문은 빈 객체가 된다.
        @JvmStatic
        fun readJsonResponse(conn: HttpURLConnection): JSONObject {
            // Reading responseCode sends the request if it has not been sent, so any body must
            // already be written.
            val code = conn.responseCode
            if (code < 200 || code >= 300) {
                throw ApiException(errorMessage(conn, code), code)
            }
            val bytes = conn.inputStream.use { it.readBytes() }
            val text = String(bytes, Charsets.UTF_8)
            // A blank 2xx body becomes an empty object, so a caller's getString fails instead of
            // the parse here.
            if (text.isBlank()) {
                return JSONObject()
            }
            return JSONObject(text)
        }

        // 오류 본문의 "error" 값을 쓰고, 없으면 상태 코드에 맞는 기본 문구를 쓴다.
        @JvmStatic
        fun errorMessage(conn: HttpURLConnection, code: Int): String {
            // A read failure or a missing error stream leaves the body empty.
            val body = runCatching {
                conn.errorStream?.use { String(it.readBytes(), Charsets.UTF_8) }
            }.getOrNull() ?: ""
            // An empty or non-JSON body leaves message null, and {} leaves it empty; both fall to
            // the fixed texts. For example, 410 with body {} gives the expired-code text.
            val message = runCatching { JSONObject(body).optString("error") }.getOrNull()
            if (message != null && message.isNotBlank()) {
                return message
            }
            return when (code) {
                401 -> "연결이 끊겼습니다. 다시 페어링하세요"
                410 -> "코드가 만료됐거나 이미 사용됐습니다"
                413 -> "파일이 너무 큽니다"
                else -> "서버 오류 ($code)"
            }
        }

        // 응답 코드를 확인하고 본문은 읽어서 버린다.
        @JvmStatic
        fun consumeResponse(conn: HttpURLConnection) {
            // Used when the caller needs no response data; errors surface as ApiException exactly
            // as in readJsonResponse.
            val code = conn.responseCode
            if (code < 200 || code >= 300) {
                throw ApiException(errorMessage(conn, code), code)
            }
            conn.inputStream?.use { it.readBytes() }
        }
    }
}
