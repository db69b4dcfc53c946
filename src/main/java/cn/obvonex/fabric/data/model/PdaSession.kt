package cn.obvonex.fabric.data.model

data class PdaSession(
    val token: String,
    val userId: Long,
    val companyId: Long
) {
    /**
     * matches() needs the whole token to fit PDA_TOKEN, not just a part of it.
     */
    val isValid: Boolean
        get() = userId > 0 && companyId >= 0 && PDA_TOKEN.matches(token)

    // The token is left out so it never ends up in logs.
    override fun toString(): String = "PdaSession(userId=$userId, companyId=$companyId)"

    private companion object {
        /**
         * jpda1_ then exactly 64 lowercase hex characters.
         */
        val PDA_TOKEN: Regex = Regex("jpda1_[0-9a-f]{64}")
    }
}
