package cn.obvonex.fabric.ui.screens

/** 扫码业务模式：出库 / 调拨 */
enum class ScanOpsMode { OUTBOUND, TRANSFER }
