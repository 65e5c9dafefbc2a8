/*
 * Keeps the items still to upload as a JSON array in queue.json under filesDir, in the order they
 * were added. Every call reads the whole file, and save and remove rewrite it whole, all while
 * holding one lock object. The lock is public, so other code can synchronize on it across several
 * calls. A missing file reads as an empty queue.
 */
package upload

import android.content.Context
import clip.UploadItem
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

// 보낼 항목 큐. 앱 전용 저장소의 파일에 두어 프로세스가 끝나도 남는다.
class UploadQueue(context: Context) {
    /**
     * Java monitors are reentrant, so save and remove can call pending() while they already hold
     * this lock.
     */
    val lock = Any()
    private val file = File(context.filesDir, "queue.json")

    // 오래된 항목부터.
    fun pending(): List<UploadItem> = synchronized(lock) {
        if (!file.exists()) return emptyList()
        val array = JSONArray(file.readText())
        List(array.length()) {
            val o = array.getJSONObject(it)
            UploadItem(
                o.getString("id"), o.getString("kind"), o.optString("text", null),
                o.optString("path", null), o.getString("label"), o.getString("mime"),
                o.getInt("attempts"), o.optString("uploadId", null)
            )
        }
    }

    // 같은 id가 있으면 바꾸고, 없으면 끝에 붙인다.
    fun save(item: UploadItem) = synchronized(lock) {
        val items = pending().toMutableList()
        val index = items.indexOfFirst { it.id == item.id }
        // Saving an item whose attempts or uploadId changed replaces it in place and keeps its
        // position in the queue.
        if (index < 0) items.add(item) else items[index] = item
        write(items)
    }

    /**
     * An unknown id rewrites the file with the same contents.
     */
    fun remove(id: String) = synchronized(lock) { write(pending().filter { it.id != id }) }

    /**
     * Callers must already hold the lock, since this replaces the whole file with the given list.
     */
    private fun write(items: List<UploadItem>) {
        val array = JSONArray()
        for (item in items) {
            array.put(
                JSONObject().put("id", item.id).put("kind", item.kind).put("text", item.text)
                    .put("path", item.path).put("label", item.label).put("mime", item.mime)
                    .put("attempts", item.attempts).put("uploadId", item.uploadId)
            )
        }
        file.writeText(array.toString())
    }
}
