package cn.obvonex.fabric.print

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import cn.obvonex.fabric.AppDriver

/*
 * Small helpers of the find-goods and printer tests (J14-J16), on top of AppDriver.
 */

/** Opens 扫码找货 from the home workbench; its card lies below Robolectric's screen, so the grid scrolls to it first. */
internal fun AppDriver.openFindGoods(compose: ComposeTestRule): AppDriver {
    compose.onNode(hasScrollAction()).performScrollToNode(hasText("扫码找货"))
    click("扫码找货")
    return waitFor("查库位")
}

/** Taps the print button of the first roll listed (a message bar can cover the last rows). */
internal fun AppDriver.printFirstRoll(compose: ComposeTestRule) {
    compose.onAllNodes(hasContentDescription("打印此卷细码标签"))[0].performClick()
    settle()
}
