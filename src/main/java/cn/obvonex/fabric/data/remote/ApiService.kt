/*
 * Declares the Retrofit endpoints the PDA client calls, each as a suspend function that returns
 * the parsed response body, which is mostly an ApiResponse wrapper. AuthInterceptor adds platform,
 * token, id and cid headers to every request except those on its four public paths: capabilities,
 * SMS code, login and public roll info. Logout is the only call that passes its session as a
 * request tag, and the interceptor reads that tag instead of the stored current session. Write
 * operations post loosely typed maps as the request body.
 */
package cn.obvonex.fabric.data.remote

import cn.obvonex.fabric.data.model.ApiResponse
import cn.obvonex.fabric.data.model.DetailYard
import cn.obvonex.fabric.data.model.InfoWrapper
import cn.obvonex.fabric.data.model.Inventory
import cn.obvonex.fabric.data.model.ListResponse
import cn.obvonex.fabric.data.model.LoginRequest
import cn.obvonex.fabric.data.model.PdaSession
import cn.obvonex.fabric.data.model.PublicRollInfo
import cn.obvonex.fabric.data.model.SalesOrder
import cn.obvonex.fabric.data.model.SendCodeRequest
import cn.obvonex.fabric.data.model.SimpleListWrapper
import cn.obvonex.fabric.data.model.StockDoc
import cn.obvonex.fabric.data.model.StockYard
import cn.obvonex.fabric.data.model.User
import cn.obvonex.fabric.data.model.Warehouse

import com.google.gson.JsonObject

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query
import retrofit2.http.Tag

interface ApiService {

    @GET("pda/clientCapabilities")
    suspend fun pdaCapabilities(): JsonObject

    @POST("user/sendTextCode")
    suspend fun sendSmsCode(@Body request: SendCodeRequest): ApiResponse<Any?>

    @POST("pda/login")
    suspend fun login(@Body request: LoginRequest): ApiResponse<User>

    /**
     * AuthInterceptor reads this session through req.tag, so logout can send the credentials of a
     * session that is no longer the stored current one.
     */
    @GET("logout")
    suspend fun logout(@Tag session: PdaSession): ApiResponse<Any?>

    @POST("stocktake/add")
    suspend fun addStocktake(@Body body: Map<String, @JvmSuppressWildcards Any?>): ApiResponse<Any?>

    /**
     * Retrofit leaves null arguments out of the query string, so a call with no arguments sends
     * neither filter.
     */
    @GET("sales_order/listPick")
    suspend fun listPickOrders(
        @Query("mine") mine: Boolean? = null,
        @Query("includeUnassigned") includeUnassigned: Boolean? = null,
    ): ApiResponse<ListResponse<StockDoc>>

    @GET("warehouse/list")
    suspend fun listWarehouses(): ApiResponse<SimpleListWrapper<Warehouse>>

    @GET("in_order/list")
    suspend fun listInOrders(
        @Query("pageNo") page: Int = 1,
        @Query("pageSize") pageSize: Int = 30,
    ): ApiResponse<ListResponse<StockDoc>>

    @GET("out_order/list")
    suspend fun listOutOrders(
        @Query("pageNo") page: Int = 1,
        @Query("pageSize") pageSize: Int = 30,
    ): ApiResponse<ListResponse<StockDoc>>

    @POST("out_order/add")
    suspend fun addOutOrder(@Body body: Map<String, @JvmSuppressWildcards Any?>): ApiResponse<Any?>

    @POST("transfer_order/add")
    suspend fun addTransferOrder(@Body body: Map<String, @JvmSuppressWildcards Any?>): ApiResponse<Any?>

    /**
     * Shares the inventory/list path with listInventoryDetail: the type query ("summary" here,
     * "detail" there) selects the row shape, and the default page size is 200 rows here against
     * 500 there.
     */
    @GET("inventory/list")
    suspend fun listInventory(
        @Query("warehouseId") warehouseId: Long,
        @Query("type") type: String = "summary",
        @Query("pageNo") page: Int = 1,
        @Query("pageSize") rows: Int = 200,
    ): ApiResponse<ListResponse<Inventory>>

    /** 明细列表（每匹 StockYard） */
    @GET("inventory/list")
    suspend fun listInventoryDetail(
        @Query("warehouseId") warehouseId: Long,
        @Query("productId") productId: Long? = null,
        @Query("specId") specId: Long? = null,
        @Query("type") type: String = "detail",
        @Query("pageNo") page: Int = 1,
        @Query("pageSize") rows: Int = 500,
    ): ApiResponse<ListResponse<StockYard>>

    /** 按销售产品 ID 拉取 DetailYard 列表。 */
    @GET("detail_yard/list")
    suspend fun listDetailYard(
        @Query("salesProductId") salesProductId: Long,
    ): ApiResponse<ListResponse<DetailYard>>

    @GET("sales_order/getInfo")
    suspend fun getSalesOrderInfo(@Query("id") id: Long): ApiResponse<InfoWrapper<SalesOrder>>

    /** 公开：按 key 拉匹明细（无需登录 token） */
    @GET("public/roll/info")
    suspend fun getPublicRollInfo(@Query("key") key: String): ApiResponse<PublicRollInfo>

    @POST("sales_order/pick")
    suspend fun pickSalesOrder(@Body body: Map<String, @JvmSuppressWildcards Any?>): ApiResponse<Any?>

    @POST("sales_order/picking")
    suspend fun pickingSalesOrder(@Body body: Map<String, @JvmSuppressWildcards Any?>): ApiResponse<Any?>
}
