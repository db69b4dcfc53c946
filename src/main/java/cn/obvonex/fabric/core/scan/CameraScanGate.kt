package cn.obvonex.fabric.core.scan

/**
 * 摄像头扫码的去重/连扫闸门 (按帧喂进来的原始字符串)。
 *  - 一次性 ([continuous]=false): 首个非空码后 [accept] 永久拒绝
 *  - 连扫 ([continuous]=true): 同码连续帧只取一次; 码消失 >600ms 后视为重新放上
 *
 * 注意: 同一码在画面里停留会反复回调 → 不做上面两条去重就会狂触发。
 */
class CameraScanGate(private val continuous: Boolean) {
    private var lastCode: String? = null
    private var lastSeenAt = 0L
    private var completed = false

    fun accept(raw: String?, now: Long): String? {
        if (completed) return null
        val code = raw?.trim().orEmpty()
        if (code.isEmpty()) {
            if (now - lastSeenAt >= 600) lastCode = null // 码彻底离开视野 → 重置去重
            return null
        }
        val same = code == lastCode
        lastCode = code
        lastSeenAt = now
        if (same) return null // 画面里同码反复帧 → 忽略
        if (!continuous) completed = true
        return code
    }
}
