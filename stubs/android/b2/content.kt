// Stand-in for the minified ContentInfoCompat API 31 helper: makes and sets a real
// android.view.ContentInfo.Builder.
package b2

import android.content.ClipData
import android.net.Uri
import android.os.Bundle
import android.view.ContentInfo

object e_2 {
    fun e(clip: ClipData, source: Int): ContentInfo.Builder = ContentInfo.Builder(clip, source)

    fun i(builder: ContentInfo.Builder, flags: Int) {
        builder.setFlags(flags)
    }

    fun j(builder: ContentInfo.Builder, uri: Uri) {
        builder.setLinkUri(uri)
    }

    fun k(builder: ContentInfo.Builder, extras: Bundle?) {
        builder.setExtras(extras)
    }
}
