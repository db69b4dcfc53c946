/*
 * Hosts the whole Compose UI in one activity and keeps the PDA scan receiver registered only
 * between resume and pause. AppRoot reads state from three view models and shows a spinner, the
 * login screen or the warehouse navigation, depending on a nullable login flag. Keyed effects
 * check for updates once, install a ready package, toast on Unauthorized auth events, start or
 * stop task polling as login changes, and deliver reminders through notifyPickTask. WarehouseNav
 * maps route strings to screens, and every screen other than home returns by popping the back
 * stack.
 */
package cn.obvonex.fabric

import android.app.Activity
import android.content.Context
import android.media.RingtoneManager
import android.os.Build
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.widget.Toast
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import cn.obvonex.fabric.core.scan.PdaScanManager
import cn.obvonex.fabric.data.remote.AuthError
import cn.obvonex.fabric.data.remote.AuthErrorBus
import cn.obvonex.fabric.ui.screens.AppRootViewModel
import cn.obvonex.fabric.ui.screens.FindGoodsScreen
import cn.obvonex.fabric.ui.screens.InOutListScreen
import cn.obvonex.fabric.ui.screens.LoginScreen
import cn.obvonex.fabric.ui.screens.PickDetailScreen
import cn.obvonex.fabric.ui.screens.PickTaskReminderViewModel
import cn.obvonex.fabric.ui.screens.PickingScreen
import cn.obvonex.fabric.ui.screens.PrinterScreen
import cn.obvonex.fabric.ui.screens.ScanOpsMode
import cn.obvonex.fabric.ui.screens.ScanOpsScreen
import cn.obvonex.fabric.ui.screens.ScanStocktakeScreen
import cn.obvonex.fabric.ui.screens.UpdateDialog
import cn.obvonex.fabric.ui.screens.UpdateViewModel
import cn.obvonex.fabric.ui.screens.WarehouseHomeScreen
import javax.inject.Inject

/**
 * 唯一的 Activity：主题 → 全屏 Surface → AppRoot；前台时接收 PDA 扫码广播。
 */
class MainActivity : Hilt_MainActivity() {
    /**
     * Filled by Hilt field injection during super.onCreate, so it is ready by the time onResume
     * runs.
     */
    @Inject
    lateinit var scanManager: PdaScanManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent(content = `ComposableSingletons$MainActivityKt`.lambda_3)
    }

    override fun onResume() {
        super.onResume()
        // Registering here and unregistering in onPause means scan broadcasts are handled only
        // while this activity is in the foreground.
        scanManager.register()
    }

    override fun onPause() {
        // Balances the register call in onResume, so each pause undoes the registration made by
        // the resume before it.
        scanManager.unregister()
        super.onPause()
    }
}

/**
 * 根可组合：登录状态未知时显示加载圈，未登录显示登录页，已登录显示仓库导航。
 */
@Composable
fun AppRoot(
    appRootViewModel: AppRootViewModel = hiltViewModel(),
    updateViewModel: UpdateViewModel = hiltViewModel(),
    pickReminderViewModel: PickTaskReminderViewModel = hiltViewModel(),
) {
    // Has three states: null means the login state is not known yet and shows the spinner, false
    // shows login and true shows the warehouse screens.
    val isLoggedIn by appRootViewModel.isLoggedIn.collectAsState()
    val context = LocalContext.current
    val available by updateViewModel.available.collectAsState()
    val progress by updateViewModel.progress.collectAsState()
    val updateError by updateViewModel.error.collectAsState()
    val pendingApk by updateViewModel.pendingApk.collectAsState()
    // 轮询到的待拣货任务数与新任务提醒。
    val pollTaskCount by pickReminderViewModel.taskCount.collectAsState()
    val pendingReminder by pickReminderViewModel.reminder.collectAsState()

    // 启动时检查一次软件更新。
    LaunchedEffect(Unit) { updateViewModel.checkOnce() }
    // 安装包就绪后安装。
    LaunchedEffect(pendingApk) {
        // LocalContext may not be an Activity, and then install is skipped; the effect reruns
        // whenever pendingApk changes, so a package that becomes ready triggers the install.
        val activity = context as? Activity
        if (pendingApk != null && activity != null) updateViewModel.install(activity)
    }

    // 全局 401 处理：接口拿到 Unauthorized 时提示用户重新登录。
    LaunchedEffect(Unit) {
        // Keyed on Unit, so this collection runs for as long as AppRoot stays composed; event
        // types other than Unauthorized are ignored.
        AuthErrorBus.events.collect { event ->
            if (event is AuthError.Unauthorized) {
                Toast.makeText(context, "登录态已失效，请重新登录", Toast.LENGTH_LONG).show()
            }
        }
    }

    // 已登录就跑轮询，未登录就停掉。
    LaunchedEffect(isLoggedIn) {
        // Only an explicit true starts polling; both false and the unknown null state call stop,
        // so nothing is polled before login is confirmed.
        if (isLoggedIn == true) pickReminderViewModel.start() else pickReminderViewModel.stop()
    }

    // 弹一句文字 + 震动 + 响铃（新的待拣货任务），消费后清掉信号防重复提示。
    LaunchedEffect(pendingReminder) {
        pendingReminder?.let {
            notifyPickTask(context, it)
            // Clearing right after notifying keeps the same reminder from firing twice, and it
            // lets a later message with identical text change the effect key again.
            pickReminderViewModel.clearReminder()
        }
    }

    // Box draws its children in order, so anything placed after the when block sits on top of it.
    Box(modifier = Modifier.fillMaxSize()) {
        when (isLoggedIn) {
            null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
            false -> LoginScreen()
            true -> {
                // These flows are collected only inside the true branch, so their subscriptions
                // exist only while the user is logged in.
                val userName = appRootViewModel.userName.collectAsState().value
                val companyName = appRootViewModel.companyName.collectAsState().value
                WarehouseNav(
                    userName = userName,
                    companyName = companyName,
                    pickTaskCount = pollTaskCount,
                    onLogout = appRootViewModel::logout,
                )
            }
        }
        // 更新弹窗浮在登录页 / 工作页之上。
        available?.let { info ->
            UpdateDialog(
                info = info,
                progress = progress,
                error = updateError,
                onUpdate = updateViewModel::startUpdate,
                onDismiss = updateViewModel::dismiss,
            )
        }
    }
}

/**
 * 新一条待拣货任务的提醒：Toast + 短振动 + 系统提示音，振动和响铃失败都忽略。
 */
private fun notifyPickTask(context: Context, message: String) {
    Toast.makeText(context, message, Toast.LENGTH_LONG).show()
    runCatching {
        @Suppress("DEPRECATION")
        val vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // On API 31 and above the vibrator comes from VibratorManager, and older devices use
            // the deprecated service. Either lookup can give null, and the safe calls below then
            // skip vibrating.
            context.getSystemService(VibratorManager::class.java)?.defaultVibrator
        } else {
            context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // VibrationEffect exists from API 26 onward; both branches vibrate once for 500 ms.
            vibrator?.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE))
        } else {
            @Suppress("DEPRECATION")
            vibrator?.vibrate(500)
        }
    }
    // Wrapped separately from the vibration, so a failure there does not stop the sound; a null
    // ringtone plays nothing.
    runCatching {
        RingtoneManager.getRingtone(
            context,
            RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
        )?.play()
    }
}

@Composable
fun WarehouseNav(userName: String, companyName: String, pickTaskCount: Int, onLogout: () -> Unit) {
    // Remembered, so the back stack survives recompositions caused by new userName or
    // pickTaskCount values.
    val navController = rememberNavController()
    NavHost(navController = navController, startDestination = "home") {
        composable("home") {
            WarehouseHomeScreen(
                userName = userName,
                companyName = companyName,
                pickTaskCount = pickTaskCount,
                onOpen = { navController.navigate(it) },
                onLogout = onLogout,
            )
        }
        composable("stock_out") {
            ScanOpsScreen(ScanOpsMode.OUTBOUND, "扫码出库", onBack = { navController.popBackStack() })
        }
        composable("picking") {
            // Routes.pickDetail(id) must build a path that matches the "pick_detail/{id}" pattern
            // registered below.
            PickingScreen({ navController.popBackStack() }, { id: Long -> navController.navigate(Routes.pickDetail(id)) })
        }
        // Matches paths such as pick_detail/42, with the id as the last segment.
        composable("pick_detail/{id}") {
            PickDetailScreen(onBack = { navController.popBackStack() })
        }
        composable("in_out") {
            // The second callback pushes stock_out on top of this screen, so going back from
            // outbound scanning returns to the in/out list.
            InOutListScreen({ navController.popBackStack() }, { navController.navigate("stock_out") })
        }
        composable("scan_stocktake") {
            ScanStocktakeScreen(onBack = { navController.popBackStack() })
        }
        composable("transfer") {
            // Uses the same screen as stock_out and differs only in mode and title.
            ScanOpsScreen(ScanOpsMode.TRANSFER, "扫码调拨", onBack = { navController.popBackStack() })
        }
        composable("find_goods") {
            // Printer is pushed above the find-goods screen, so its back action lands here again.
            FindGoodsScreen({ navController.popBackStack() }, { navController.navigate("printer") })
        }
        composable("printer") {
            PrinterScreen(onBack = { navController.popBackStack() })
        }
    }
}
