// Stand-in for the minified androidx.profileinstaller diagnostics callback.
package q1

interface a_2 {
    fun j()
    fun m(code: Int, data: Any?)
}
