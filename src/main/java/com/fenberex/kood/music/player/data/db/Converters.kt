package com.fenberex.kood.music.player.data.db

import androidx.room.TypeConverter
import java.io.File

/**
 * Named by @TypeConverters on [KoodDatabase]. Room needs at least one converter in such a class;
 * every entity column is a primitive or a String, so no column goes through this one today.
 */
class Converters {
    @TypeConverter
    fun fileToPath(file: File?): String? = file?.path
}
