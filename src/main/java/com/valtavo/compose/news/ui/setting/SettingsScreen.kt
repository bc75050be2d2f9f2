/*
 * Builds a settings screen: a scaffold with an app bar and back action, three full-width rows that
 * pass taps to navigation callbacks from the caller, and a row of two equal-width action buttons.
 * The score button sets a remembered flag that shows a dialog over the scaffold. The share button
 * launches a plain-text send intent through an activity-result launcher. settingButton wraps
 * settingItem with a trailing arrow image, while actionButton centres an icon and label in a card;
 * both take their colours and type from the Material theme.
 */
package com.valtavo.compose.news.ui.setting

import android.content.Context
import android.content.Intent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContract
import androidx.annotation.DrawableRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.speed.vpn.compose.R
import com.valtavo.compose.news.ui.dialog.ScoreDialog
import com.valtavo.compose.news.ui.theme.MyCard
import com.valtavo.compose.news.utils.VpnAppBar

@Composable
fun SettingsScreen(
    back: () -> Unit,
    toAbout: () -> Unit, toUserAgreement: () -> Unit, toPrivacy: () -> Unit
) {
    // Share sheet with the store link; the input is ignored
    val launcher = rememberLauncherForActivityResult(
        contract = object : ActivityResultContract<String?, Unit>() {
            // The launcher calls this on each launch. It builds an ACTION_SEND intent of type
            // text/plain that carries the store link as EXTRA_TEXT, so the shared text is the same
            // whatever input is passed.
            override fun createIntent(context: Context, input: String?): Intent {
                val intent = Intent(Intent.ACTION_SEND)
                intent.setType("text/plain")
                intent.putExtra(
                    Intent.EXTRA_TEXT,
                    "https://play.google.com/store/apps/details?id=com.speed.vpn.compose"
                )
                return intent
            }

            // The share sheet hands back nothing that is used, so the result is parsed to Unit and
            // onResult does nothing.
            override fun parseResult(resultCode: Int, intent: Intent?) {
            }
        },
        onResult = {}
    )

    // Remembered across recompositions; true means the score dialog is shown. The score button
    // sets it and the dialog's callback clears it.
    var showDialog by remember { mutableStateOf(false) }

    // The Box stacks its children, so the dialog, declared after the Scaffold, is drawn above it.
    Box(
        contentAlignment = Alignment.TopStart,
    ) {
        Scaffold(
            modifier = Modifier.fillMaxSize(),
            topBar = {
                VpnAppBar(stringResource(R.string.settings), R.drawable.i_back, back)
            },
        ) {
            // Padding by the scaffold's inner values keeps the rows below the app bar.
            Column(
                modifier = Modifier
                    .padding(it)
                    .fillMaxSize(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                settingButton(
                    name = stringResource(R.string.about_us),
                    click = toAbout
                )
                settingButton(
                    name = stringResource(R.string.user_agreement),
                    click = toUserAgreement
                )
                settingButton(
                    name = stringResource(R.string.privacy_policy),
                    click = toPrivacy
                )
                // Fixed 64dp gap between the list rows and the action buttons.
                Spacer(modifier = Modifier.height(64.dp))
                Row(
                    modifier = Modifier
                        .padding(horizontal = 24.dp)
                        .height(64.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    // Both buttons have weight 1f, so each gets half of the row width left after
                    // the 14dp spacer, and the full 64dp height.
                    actionButton(
                        Modifier.weight(1f),
                        stringResource(R.string.score),
                        R.drawable.i_star
                    ) {
                        showDialog = true
                    }
                    Spacer(modifier = Modifier.width(14.dp))
                    actionButton(
                        Modifier.weight(1f),
                        stringResource(R.string.share),
                        R.drawable.i_share
                    ) {
                        // Passing null is fine because createIntent ignores its input.
                        launcher.launch(null)
                    }
                }
            }
        }
        // The dialog is in the composition only while the flag is true. Its callback sets the flag
        // to false, which removes the dialog on the next recomposition.
        if (showDialog) {
            ScoreDialog() {
                showDialog = false
            }
        }
    }

}

@Composable
fun actionButton(modifier: Modifier, name: String, @DrawableRes icon: Int, click: () -> Unit) {
    // The Row fills the card's content area and calls click when tapped.
    MyCard(modifier, click) {
        Row(
            modifier = Modifier
                .fillMaxSize()
                .clickable {
                    click()
                },
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The label also serves as the image's content description for accessibility.
            Image(painterResource(icon), contentDescription = name)
            Text(
                name, modifier = Modifier.padding(start = 10.dp),
                color = MaterialTheme.colorScheme.surface,
                style = MaterialTheme.typography.bodyLarge,
            )
        }
    }
}

@Composable
fun settingButton(name: String, click: () -> Unit) {
    // The trailing content is an arrow image, so every setting row ends with the same arrow.
    settingItem(
        name,
        click, {
            Image(painterResource(R.drawable.i_right_arrow), contentDescription = name)
        })
}

@Composable
fun settingItem(name: String, click: () -> Unit, content: @Composable RowScope.() -> Unit) {
    // Each item is a 72dp tall card that spans the width, with 24dp side margins and 10dp vertical
    // margins, so two stacked items sit 10 + 10 = 20dp apart.
    MyCard(
        Modifier
            .padding(horizontal = 24.dp, vertical = 10.dp)
            .fillMaxWidth()
            .height(72.dp), click
    ) {
        Row(
            modifier = Modifier
                .fillMaxHeight()
                .padding(horizontal = 17.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the label all the width the trailing content does not use, which
            // pushes that content to the row's end.
            Text(
                name, modifier = Modifier.weight(1f),
                color = MaterialTheme.colorScheme.surface,
                style = MaterialTheme.typography.bodyLarge
            )
            content()
        }
    }
}
