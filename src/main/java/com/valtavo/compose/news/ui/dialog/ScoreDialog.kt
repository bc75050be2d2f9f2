/*
 * Shows a modal rating prompt with the app icon, two lines of text, a five-star RatingBar and
 * Cancel/Sure buttons. The chosen rating lives in a remembered Compose state. The RatingBar writes
 * to it through RatingChangeListener and reads it back on recomposition. Pressing Sure opens the
 * app's Play Store listing only when that value is above four stars. Either button then closes the
 * dialog through the caller's onDismissRequest.
 */
package com.valtavo.compose.news.ui.dialog

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.net.Uri
import android.widget.RatingBar
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Divider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.core.content.ContextCompat
import com.speed.vpn.compose.R
import com.valtavo.compose.news.VpnApplication
import com.valtavo.compose.news.ui.theme.secondaryColor

@Composable
fun ScoreDialog(onDismissRequest: () -> Unit) {
    // This is the shared rating state, starting at zero. The listener writes it, and both the
    // AndroidView update block and the Sure handler read it. Because it is remembered, it survives
    // recompositions while the dialog stays in composition.
    val stars = remember { mutableStateOf(0f) }
    // Opens this app's page in the Play Store
    val shareLauncher = rememberLauncherForActivityResult(
        object : ActivityResultContract<String?, Unit>() {
            // The String input is ignored. The intent always targets the running application's
            // package name, so launching with null is enough.
            override fun createIntent(context: Context, input: String?): Intent {
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse("https://play.google.com/store/apps/details?id=" + VpnApplication.speedApplication.packageName)
                return intent
            }

            // No result is read back, and the callback given to the launcher is empty as well.
            override fun parseResult(resultCode: Int, intent: Intent?) {}
        }
    ) { }

    Dialog(onDismissRequest = onDismissRequest) {
        Column(
            modifier = Modifier
                .background(
                    MaterialTheme.colorScheme.surfaceVariant,
                    RoundedCornerShape(size = 20.dp)
                ),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Image(
                painter = painterResource(id = R.drawable.ic_launcher),
                contentDescription = null,
                modifier = Modifier
                    .size(90.dp)
                    .padding(top = 25.dp, bottom = 10.dp)
            )
            Text(
                text = stringResource(id = R.string.do_you_like),
                style = MaterialTheme.typography.titleLarge,
                color = MaterialTheme.colorScheme.surface
            )
            Text(
                modifier = Modifier.padding(top = 5.dp, bottom = 15.dp),
                style = MaterialTheme.typography.bodyLarge,
                text = stringResource(id = R.string.star),
                color = MaterialTheme.colorScheme.surface
            )
            // RatingBar is a classic View hosted through AndroidView. The factory runs once to
            // build it. The update block then runs after it and again whenever stars changes,
            // copying the state into the view.
            AndroidView(
                factory = {
                    RatingBar(it).apply {
                        numStars = 5
                        rating = 1f
                        progressBackgroundTintList = ColorStateList.valueOf(
                            ContextCompat.getColor(VpnApplication.speedApplication, R.color.backgroundColor)
                        )
                        // This links the bar to the shared state. Setting rating from the update
                        // block also fires this listener. Writing back an equal float to a
                        // MutableState does not schedule another recomposition, so the two do not
                        // loop.
                        onRatingBarChangeListener = RatingChangeListener(stars)
                    }
                },
                update = { it.rating = stars.value }
            )

            Divider()
            // Both buttons use weight 1f, so the 60dp-high row is split evenly between Cancel and
            // Sure.
            Row(
                modifier = Modifier.height(60.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Cancel only calls onDismissRequest, the same callback the Dialog uses when the
                // user taps outside or presses back.
                Text(
                    text = stringResource(id = R.string.cancel),
                    style = MaterialTheme.typography.titleLarge,
                    color = secondaryColor.copy(alpha = 0.64f),
                    modifier = Modifier
                        .width(160.dp)
                        .weight(1f)
                        .clickable(onClick = onDismissRequest),
                    textAlign = TextAlign.Center
                )
                Text(
                    text = stringResource(id = R.string.sure),
                    style = MaterialTheme.typography.titleLarge,
                    color = secondaryColor,
                    modifier = Modifier
                        .width(160.dp)
                        .weight(1f)
                        .clickable {
                            // Only a rating above four stars leads to the store page
                            if (stars.value > 4f) {
                                // RatingBar's default step is half a star, so only 4.5 or 5 pass
                                // this check. For example, a rating of 4.0 skips the store and
                                // just closes the dialog.
                                shareLauncher.launch(null)
                            }
                            // The dialog closes whatever the rating, so a low rating simply
                            // dismisses it without any further action.
                            onDismissRequest()
                        },
                    textAlign = TextAlign.Center
                )
            }
        }
    }
}
