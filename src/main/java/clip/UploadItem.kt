package clip

// 큐에 든 보낼 항목 하나. kind가 "text"면 text를, 아니면 path의 파일을 보낸다.
data class UploadItem(
    val id: String,
    val kind: String,
    val text: String?,
    val path: String?,
    val label: String,
    val mime: String,
    var attempts: Int = 0,
    var uploadId: String? = null,
)
