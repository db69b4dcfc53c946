package cn.obvonex.fabric

import android.app.Application
import dagger.hilt.android.HiltAndroidApp

/**
 * Application 壳，作为 Hilt 依赖注入的入口。
 */
@HiltAndroidApp
class WarehouseApp : Application() {
    /**
     * Keep super.onCreate(), because Hilt builds its application component there.
     */
    override fun onCreate() {
        super.onCreate()
    }
}
