/*
 * Creates the dependency container when the process starts and prunes the cover cache in the
 * background. It also serves as Coil's image loader factory, placing Coil's disk cache inside the
 * container's cover directory.
 */
package com.fenberex.kood.music.player

import android.app.Application
import coil.ImageLoader
import coil.ImageLoaderFactory
import coil.disk.DiskCache
import coil.memory.MemoryCache
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * 应用入口：持有手动依赖容器。
 *
 * 同时作为 [ImageLoaderFactory] 提供应用级 Coil ImageLoader，统一封面加载策略：
 * - 内存缓存跟随可用内存的 2%
 * - 磁盘缓存上限 [COIL_DISK_CACHE_BYTES]
 * - 不使用 crossfade
 */
class KoodMusicApplication : Application(), ImageLoaderFactory {
    lateinit var container: AppContainer
        private set

    private val maintenanceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onCreate() {
        super.onCreate()
        // Must run before anything reads container; newImageLoader and MainActivity both
        // dereference it.
        container = AppContainer(this)
        maintenanceScope.launch {
            // Runs on the IO scope, and runCatching drops any pruning failure so it cannot crash
            // the process.
            runCatching { container.coverCache.prune() }
        }
    }

    override fun newImageLoader(): ImageLoader {
        return ImageLoader.Builder(this)
            .memoryCache(
                MemoryCache.Builder(this)
                    .maxSizePercent(0.02)
                    .build()
            )
            .diskCache(
                DiskCache.Builder()
                    .directory(File(container.coverCacheDir, "coil"))
                    .maxSizeBytes(COIL_DISK_CACHE_BYTES)
                    .build()
            )
            .crossfade(false)
            .build()
    }

    private companion object {
        /**
         * 100 × 1024 × 1024 = 104,857,600 bytes.
         */
        const val COIL_DISK_CACHE_BYTES = 100L * 1024 * 1024
    }
}
