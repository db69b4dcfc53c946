/*
 * Holds a user profile, token and company, mapped from JSON by Gson.
 */
package cn.obvonex.fabric.data.model

import com.google.gson.annotations.SerializedName

/**
 * defaultCompany reads from cid or defaultCompany; companyName reads from cName.
 */
data class User(
    val id: Long = 0,
    val name: String = "",
    val mobile: String = "",
    val avatar: String = "",
    val token: String = "",
    @SerializedName(value = "cid", alternate = ["defaultCompany"])
    val defaultCompany: Long = 0,
    @SerializedName("cName")
    val companyName: String = "",
)
