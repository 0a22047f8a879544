package com.fenberex.kood.music.player.data.tag

/**
 * 按绝对路径读写音频文件标签的底层能力。
 */
interface TagBridge {

    /**
     * 读取 [path] 所指文件当前的标签字段。
     *
     * @return 当前可读字段的 [TagData]（字段为 null 表示文件无该字段）。
     */
    fun readTags(path: String): TagData

    /**
     * 在 [path] 所指文件上写入标签。
     *
     * @param coverPath 要嵌入的封面文件路径；null 表示不改封面。
     * @param removeCover true 表示移除文件的内嵌封面。
     * @return 写入是否成功。
     */
    fun writeTags(
        path: String,
        update: TagUpdate,
        coverPath: String?,
        removeCover: Boolean,
    ): Boolean
}
