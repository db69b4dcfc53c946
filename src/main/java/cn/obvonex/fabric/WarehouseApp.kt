/*
 * Application class marked for Hilt injection; onCreate only calls the superclass.
 */
package cn.obvonex.fabric

import dagger.hilt.android.HiltAndroidApp

/**
 * Application 壳，作为 Hilt 依赖注入的入口。
 */
@HiltAndroidApp
class WarehouseApp : Hilt_WarehouseApp() {
    override fun onCreate() {
        super.onCreate()
    }
}
