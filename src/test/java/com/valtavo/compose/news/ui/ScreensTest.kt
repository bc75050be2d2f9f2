/*
 * Drives the Compose screens through AppTestBase's helpers. One test follows the routes from home
 * to the location screen, and from settings to the about, agreement and privacy pages and back.
 * Another checks a pixel to show that a card in the night theme draws something other than
 * blackColor just below it. A third checks that the rating dialog opens the store page only for
 * five stars. find walks a view tree depth first for the first view of a type. That is how the
 * WebView and RatingBar, which are plain views without semantics nodes, are reached.
 */
package com.valtavo.compose.news.ui

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.telephony.TelephonyManager
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.RatingBar
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.speed.vpn.compose.R
import com.valtavo.compose.news.AppTestBase
import com.valtavo.compose.news.ui.theme.blackColor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

class ScreensTest : AppTestBase() {

    private fun <T : View> find(type: Class<T>, view: View): T? = if (type.isInstance(view)) type.cast(view)
        else (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(type, group.getChildAt(it)) } }

    private fun home() = waitForText(string(R.string.not_connect))

    @Test
    fun routesFromHomeAndSettingsOpenTheirScreensAndBackLeavesThem() {
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setNetworkCountryIso("us")
        launch()
        home()
        tapBar(right = true)
        waitForText(string(R.string.current_location))
        assertTrue(hasText(string(R.string.lat)))
        waitForText("New York") // not connected: the ipinfo answer for this machine's address
        // Some node must carry the coordinates as its state description, and this polls until it
        // does.
        waitFor { compose.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.StateDescription, "40.7128,-74.006")).fetchSemanticsNodes().isNotEmpty() }
        tapBar()
        home()

        tapBar()
        click(string(R.string.about_us))
        waitForText(string(R.string.app_name))
        assertTrue(hasText("\uD83C\uDDFA\uD83C\uDDF8"))
        tapBar()
        for ((item, url) in listOf(R.string.user_agreement to "legal", R.string.privacy_policy to "privacy")) {
            click(string(item))
            var web: WebView? = null
            // waitForIdle inside the poll lets navigation settle before the search. The url stays
            // null until loading starts.
            waitFor { compose.waitForIdle(); find(WebView::class.java, current!!.window.decorView).also { web = it }?.url != null }
            assertEquals("https://app-site.example/$url", web!!.url)
            // Robolectric loads no page, so onPageFinished is called by hand. That is what lets
            // the page title reach the screen.
            shadowOf(web).webViewClient.onPageFinished(web, web!!.url)
            waitForText(web!!.title!!)
            tapBar()
        }
        waitForText(string(R.string.settings))
        tapBar()
        home()
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "night")
    fun inTheDarkThemeACardCastsItsShadow() {
        launch()
        home()
        tapBar()
        waitForText(string(R.string.about_us))
        compose.waitForIdle()
        val card = compose.onNode(hasClickAction() and androidx.compose.ui.test.hasText(string(R.string.about_us))).fetchSemanticsNode().boundsInWindow
        val view = current!!.window.decorView
        // Real pixels come out of view.draw only because of the native graphics mode declared on
        // this test.
        val screen = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
        // The pixel is taken midway across the card, four pixels below its lower edge.
        assertNotEquals(blackColor.toArgb(), screen.getPixel(card.center.x.toInt(), card.bottom.toInt() + 4))
    }

    @Test
    fun rateDialogOpensTheStorePageOnlyAboveFourStars() {
        launch()
        home()
        tapBar()
        // Four stars must start nothing, and five must open the store page.
        for (stars in listOf(4f, 5f)) {
            click(string(R.string.score))
            waitForText(string(R.string.do_you_like))
            find(RatingBar::class.java, ShadowDialog.getLatestDialog().window!!.decorView)!!.rating = stars
            step()
            // the bar's change keeps Compose's clock busy; the click needs no animation to settle
            compose.mainClock.autoAdvance = false
            compose.onNodeWithText(string(R.string.sure)).performClick()
            compose.mainClock.autoAdvance = true
            // nextStartedActivity consumes the intent, so the next pass starts from none.
            val started = shadowOf(app).nextStartedActivity
            if (stars > 4f) {
                assertEquals(Intent.ACTION_VIEW, started.action)
                assertEquals("https://play.google.com/store/apps/details?id=${app.packageName}", started.dataString)
            } else {
                assertNull(started)
            }
        }
    }
}
