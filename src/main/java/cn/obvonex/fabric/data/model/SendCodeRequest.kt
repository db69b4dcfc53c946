package cn.obvonex.fabric.data.model

/**
 * 发送验证码请求
 */
data class SendCodeRequest(
    val mobile: String? = null
)
