/*
 * Login payload in which Gson writes code as verificationCode and type as loginType; type defaults
 * to mobile and platform to PDA_PLATFORM.
 */
package cn.obvonex.fabric.data.model

import com.google.gson.annotations.SerializedName

data class LoginRequest(
    val mobile: String? = null,
    val password: String? = null,
    @SerializedName("verificationCode")
    val code: String? = null,
    @SerializedName("loginType")
    val type: String = "mobile",
    val platform: String = PDA_PLATFORM
)
