/*
 * Draws the warehouse role's home screen: a purple brand bar with a subtitle and a logout button,
 * then a two-column grid of feature cards built from the FEATURES list. Tapping a card sends that
 * feature's route string to onOpen, so navigation is decided by the caller. The pickTaskCount
 * value reaches only the card whose route is "picking" and appears there as a red badge.
 * PlaceholderScreen is a separate screen that shows a back bar and a centred notice, and WhFeature
 * holds the data for one card.
 */
package cn.obvonex.fabric.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.ChecklistRtl
import androidx.compose.material.icons.outlined.Logout
import androidx.compose.material.icons.outlined.MoveDown
import androidx.compose.material.icons.outlined.Output
import androidx.compose.material.icons.outlined.PinDrop
import androidx.compose.material.icons.outlined.QrCodeScanner
import androidx.compose.material.icons.outlined.SwapVert
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.obvonex.fabric.ui.theme.JennyGreen
import cn.obvonex.fabric.ui.theme.JennyPurple
import cn.obvonex.fabric.ui.theme.JennyPurpleDark
import cn.obvonex.fabric.ui.theme.JennyRed
import cn.obvonex.fabric.ui.theme.TextLevel1
import cn.obvonex.fabric.ui.theme.TextLevel3
import cn.obvonex.fabric.ui.theme.White

/**
 * 仓管 / 拣货员角色的工作台。
 * 两列方格按钮 —— 扫码出库 / 扫码配货 / 出入库 / 调拨 / 扫码盘点 / 扫码找货。
 *
 * @param userName 当前用户名；仅用于副标题显示，为空时显示「仓管」
 * @param companyName 当前公司名
 * @param pickTaskCount 待配货任务数 —— 用于「扫码配货」卡右上角角标
 * @param onOpen route id（stock_out / picking / in_out / transfer / scan_stocktake / find_goods）
 * @param onLogout 退出登录回调
 */
@Composable
fun WarehouseHomeScreen(
    userName: String = "",
    companyName: String = "",
    pickTaskCount: Int = 0,
    onOpen: (String) -> Unit,
    onLogout: () -> Unit = {},
) {
    // The header Row comes first, so the grid below gets only the height that is left over.
    Column(modifier = Modifier.fillMaxSize()) {
        // 顶部品牌栏（紫底 + 角色 + 仓名 + 退出按钮）
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(Brush.linearGradient(listOf(JennyPurple, JennyPurpleDark)))
                .statusBarsPadding()
                .padding(horizontal = 20.dp, vertical = 20.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the text column all the width the icon does not use, which keeps
            // the logout icon pinned to the right edge however long the subtitle is.
            Column(modifier = Modifier.weight(1f)) {
                Text("织云PDA", color = White, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(4.dp))
                // When companyName is empty, the subtitle shows the feature summary and ignores
                // userName. The "仓管" fallback only applies once a company name is present.
                val sub = if (companyName.isNotEmpty()) "$companyName · ${userName.ifEmpty { "仓管" }}"
                          else "扫码 · 出库 · 配货 · 盘点 · 调拨"
                Text(sub, color = White.copy(alpha = 0.85f), fontSize = 13.sp)
            }
            // Modifier order matters here: the 40dp size and the rounded clip come before
            // clickable, so the ripple is clipped to the rounded square. Padding comes after, so
            // the whole 40dp box is tappable while the glyph is drawn in the inner 24dp.
            Icon(
                imageVector = Icons.Outlined.Logout,
                contentDescription = "退出登录",
                modifier = Modifier
                    .size(40.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .clickable(onClick = onLogout)
                    .padding(8.dp),
                tint = White,
            )
        }

        // fillMaxSize inside the parent Column fills only the space below the header. The 16dp
        // padding sits outside the scrolling area, so cards never scroll under the inset edge.
        LazyVerticalGrid(
            columns = GridCells.Fixed(2),
            modifier = Modifier
                .fillMaxSize()
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // Items are addressed by index with no keys, so each card is identified by its
            // position in FEATURES. With Fixed(2) and six entries the grid lays out three rows.
            items(FEATURES.size) { idx ->
                val f = FEATURES[idx]
                // The badge is tied to the literal route "picking". If that route string is
                // renamed in FEATURES, the badge quietly stops appearing. Every other card gets 0,
                // which hides its badge.
                val badge = if (f.route == "picking") pickTaskCount else 0
                // The onClick lambda captures f, so each card reports its own route. For example,
                // the fourth card calls onOpen("transfer").
                FeatureCard(
                    feature = f,
                    badgeCount = badge,
                    onClick = { onOpen(f.route) },
                )
            }
        }
    }
}

// 工作台功能卡片（标题、副标题、图标、路由、主题色）
private val FEATURES = listOf(
    WhFeature("扫码出库", "扫码挑货出库", Icons.Outlined.Output,           "stock_out", JennyRed),
    WhFeature("扫码配货", "按单拣货核对",   Icons.Outlined.ChecklistRtl,   "picking",   JennyPurple),
    WhFeature("出入库",   "入库 / 出库单",  Icons.Outlined.SwapVert,       "in_out",    JennyGreen),
    WhFeature("调拨",     "仓库间调拨",     Icons.Outlined.MoveDown,       "transfer",  Color(0xFF8E24AA)),
    WhFeature("扫码盘点", "实盘点数 · 一卷一扫", Icons.Outlined.QrCodeScanner, "scan_stocktake",  Color(0xFF00838F)),
    WhFeature("扫码找货", "按库位找货 · 看每卷在哪", Icons.Outlined.PinDrop,  "find_goods",        Color(0xFFEF6C00)),
)

/**
 * Draws one card at a fixed 140dp height. clickable is placed after clip and before padding, so
 * the ripple follows the 16dp corners and the 18dp padding area also responds to taps.
 */
@Composable
private fun FeatureCard(feature: WhFeature, badgeCount: Int, onClick: () -> Unit) {
    // 顶部图标方块 + 大标题 + 副标题
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(140.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(White)
            .clickable(onClick = onClick)
            .padding(18.dp),
    ) {
        // SpaceBetween pushes the icon block to the top and the title block to the bottom of the
        // 104dp inner height (140 minus 2×18 padding).
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.SpaceBetween,
        ) {
            // 顶部：圆角方块图标（带主题色浅底）
            Box(
                modifier = Modifier
                    .size(52.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(feature.tint.copy(alpha = 0.12f)),
                contentAlignment = Alignment.Center,
            ) {
                // The title doubles as the accessibility label, so screen readers announce the
                // card by its feature name.
                Icon(
                    imageVector = feature.icon,
                    contentDescription = feature.title,
                    modifier = Modifier.size(30.dp),
                    tint = feature.tint,
                )
            }
            // 底部：大标题 + 副标题
            Column {
                Text(
                    feature.title, color = TextLevel1, fontSize = 19.sp, fontWeight = FontWeight.Bold,
                )
                Spacer(Modifier.height(2.dp))
                Text(
                    feature.sub, color = TextLevel3, fontSize = 12.sp,
                )
            }
        }
        // 右上角角标（待配货数量，超过 99 显示 99+）
        if (badgeCount > 0) {
            // This Box is declared after the Column in the same parent Box, so it is drawn on top.
            // align(TopEnd) places it inside the card's 18dp padding, not flush with the card
            // corner.
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .clip(RoundedCornerShape(10.dp))
                    .background(JennyRed)
                    .padding(horizontal = 7.dp, vertical = 2.dp),
                contentAlignment = Alignment.Center,
            ) {
                // Only counts above zero reach this point, and the label is capped at three
                // characters. For example, 5 shows "5", 99 shows "99" and 150 shows "99+".
                Text(
                    if (badgeCount > 99) "99+" else badgeCount.toString(),
                    color = White, fontSize = 11.sp, fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}

/** 各功能尚未开放时点入用的占位 —— 顶栏带返回 + 中央提示。 */
@Composable
fun PlaceholderScreen(title: String, onBack: () -> Unit) {
    // The back bar uses a flat JennyPurple background instead of the gradient used on the home
    // screen, with tighter 8dp/12dp padding.
    Column(modifier = Modifier.fillMaxSize()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(JennyPurple)
                .statusBarsPadding()
                .padding(horizontal = 8.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // This uses the same size, clip, clickable and padding order as the logout icon,
            // giving a 40dp rounded tap target that calls onBack.
            Icon(
                imageVector = Icons.AutoMirrored.Outlined.ArrowBack,
                contentDescription = "返回",
                modifier = Modifier
                    .size(40.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .clickable(onClick = onBack)
                    .padding(8.dp),
                tint = White,
            )
            Spacer(Modifier.width(8.dp))
            Text(title, color = White, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
        }
        // Because it follows the bar inside the Column, fillMaxSize fills only the remaining
        // height, so the notice is centred in the area below the bar.
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            // The title is inserted between 「」 brackets, and the explicit newline splits the
            // notice into two lines.
            Text(
                "「$title」即将接入扫码 + 后端\n(Stage 4)",
                color = TextLevel3, fontSize = 15.sp,
            )
        }
    }
}

/** 工作台功能卡片：标题、副标题、图标、路由、主题色。 */
data class WhFeature(val title: String, val sub: String, val icon: ImageVector, val route: String, val tint: Color)
