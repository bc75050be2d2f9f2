/*
 * Shows a modal dialog with the launcher icon, a title, a divider and a row of two text buttons,
 * built from Compose foundation and Material 3 pieces. The caller owns whether the dialog is
 * shown. Closing it from outside, or tapping either button, only runs the onDismissRequest
 * callback, so the caller must clear its own state there or the dialog stays up.
 */
package com.valtavo.compose.news.ui.dialog

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.speed.vpn.compose.R
import com.valtavo.compose.news.ui.theme.secondaryColor

/**
 * Has no state of its own. Its strings and icon come from the app's resources through
 * stringResource and painterResource.
 */
@Composable
fun UpdateDialog(onDismissRequest: () -> Unit) {
    // The Dialog runs onDismissRequest when the user dismisses it from outside the content, such
    // as with the back action.
    Dialog(onDismissRequest = onDismissRequest) {
        Column(
            modifier = Modifier.background(
                MaterialTheme.colorScheme.surfaceVariant,
                RoundedCornerShape(20.dp)
            ),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Because padding comes after size, it sits inside the 90dp box. The 25dp top and 10dp
            // bottom padding leave 55dp of height for the icon itself.
            Image(
                modifier = Modifier
                    .size(90.dp)
                    .padding(top = 25.dp, bottom = 10.dp),
                painter = painterResource(id = R.drawable.ic_launcher),
                contentDescription = null
            )
            Text(
                text = stringResource(id = R.string.downloaded),
                color = MaterialTheme.colorScheme.surface,
                style = MaterialTheme.typography.titleLarge
            )
            Divider(
                modifier = Modifier.padding(top = 25.dp)
            )
            // The fixed 60dp height gives both buttons a fixed tap height. They are centred
            // vertically in it.
            Row(
                modifier = Modifier
                    .height(60.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Drawn at 64% alpha of secondaryColor, so it looks weaker than the restart text
                // beside it.
                Text(
                    modifier = Modifier
                        .width(150.dp)
                        .weight(1f)
                        .clickable(onClick = onDismissRequest),
                    text = stringResource(id = R.string.cancel),
                    color = secondaryColor.copy(alpha = 0.64f),
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.titleLarge
                )
                // This runs the same onDismissRequest as cancel. It has no restart action of its
                // own here.
                Text(
                    modifier = Modifier
                        .width(150.dp)
                        .weight(1f)
                        .clickable {
                            onDismissRequest()
                        },
                    text = stringResource(id = R.string.restart),
                    color = secondaryColor,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.titleLarge
                )
            }
        }
    }
}
