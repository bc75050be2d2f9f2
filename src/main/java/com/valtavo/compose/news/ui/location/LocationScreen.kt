/*
 * Shows a location held in LocationViewModel's state as a fixed map, with a card laid over it that
 * lists country, city, latitude and longitude. LocationScreen collects the view model's uiState
 * and reads state.value.info on each recomposition. That info may be null, so every field falls
 * back to an empty string, the "na" flag drawable or the coordinate 0.0. The same latitude and
 * longitude feed both Map and the card rows, so the marker and the listed numbers always come from
 * one state value. ItemContent draws the label and value row used for each card line.
 */
package com.valtavo.compose.news.ui.location

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material3.Divider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.compose.GoogleMap
import com.google.maps.android.compose.MapUiSettings
import com.google.maps.android.compose.Marker
import com.google.maps.android.compose.MarkerState
import com.google.maps.android.compose.rememberCameraPositionState
import com.speed.vpn.compose.R
import com.valtavo.compose.news.ui.theme.MyCard
import com.valtavo.compose.news.utils.VpnAppBar
import com.valtavo.compose.news.utils.countryFlagRes
import com.valtavo.compose.news.utils.formatMoney

/**
 * The label is measured first at its own width, and the value gets whatever width remains through
 * weight(1f), right-aligned in a row 50dp high.
 */
@Composable
fun ItemContent(name: String, value: String) {
    Row(
        modifier = Modifier
            .height(50.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = name,
            color = MaterialTheme.colorScheme.surface,
            style = MaterialTheme.typography.bodyLarge
        )
        Text(
            text = value,
            modifier = Modifier.weight(1f),
            textAlign = TextAlign.End,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

@Composable
fun LocationScreen(back: () -> Unit) {
    val viewModel: LocationViewModel = viewModel()
    // collectAsState with no initial value works on a StateFlow. Reading state.value below makes
    // the screen recompose on each new emission.
    val state = viewModel.uiState.collectAsState()

    Scaffold(modifier = Modifier.fillMaxSize(), topBar = {
        VpnAppBar(
            stringResource(R.string.current_location),
            R.drawable.i_back,
            back
        )
    }) {
        // The Scaffold's inner padding is applied here so that the content starts below the top
        // bar instead of under it.
        Column(
            modifier = Modifier
                .padding(it)
                .fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {

            // The weight gives this Box all the height left in the Column. The map is drawn first,
            // so the card sits on top of it at the bottom centre.
            Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.BottomCenter) {
                //地图
                Map(state.value.info?.latitude, state.value.info?.longitude)

                MyCard(modifier = Modifier
                    .padding(24.dp)
                    .fillMaxWidth()) {
                    Column(
                        modifier = Modifier
                            .padding(start = 20.dp, top = 26.dp, end = 20.dp, bottom = 18.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Icon(
                                Icons.Default.LocationOn,
                                "Location",
                                tint = MaterialTheme.colorScheme.surface
                            )
                            Text(
                                modifier = Modifier.weight(1f),
                                text = stringResource(id = R.string.address),
                                style = MaterialTheme.typography.titleMedium
                            )
                            // The flag comes from countryCode. When info is null, the code is null
                            // or countryFlagRes gives no result, the na drawable is shown instead.
                            Image(
                                painter = painterResource(
                                    id = state.value.info?.countryCode?.countryFlagRes()
                                        ?: R.drawable.na
                                ),
                                contentDescription = ""
                            )
                        }

                        // The country name is preferred, then the country code, and an empty
                        // string when both are missing.
                        ItemContent(
                            stringResource(id = R.string.country),
                            state.value.info?.countryName ?: state.value.info?.countryCode ?: ""
                        )
                        Divider()
                        ItemContent(stringResource(id = R.string.city), state.value.info?.cityName ?: "")
                        Divider()
                        // The coordinates are formatted with formatMoney, and a missing value
                        // shows as an empty string.
                        ItemContent(
                            stringResource(id = R.string.lat),
                            state.value.info?.latitude?.formatMoney() ?: ""
                        )
                        Divider()
                        ItemContent(
                            stringResource(id = R.string.lng),
                            state.value.info?.longitude?.formatMoney() ?: ""
                        )
                    }
                }


            }
        }
    }

}

@Composable
fun Map(latitude: Double?, longitude: Double?) {
    // Null coordinates become 0.0, so with no info the map centres on latitude 0, longitude 0 and
    // puts the marker there. LatLng compares by value, so the LaunchedEffect keyed on loc restarts
    // only when the coordinates actually change.
    val loc = LatLng(latitude ?: 0.0, longitude ?: 0.0)
    // The initializer runs only on first composition; the effect moves the camera to each later
    // position, at the same zoom 7.
    val cameraPositionState = rememberCameraPositionState {
        position = CameraPosition.fromLatLngZoom(loc, 7f)
    }
    LaunchedEffect(loc) { cameraPositionState.position = CameraPosition.fromLatLngZoom(loc, 7f) }
    // Every gesture and the zoom controls are turned off, so the user can't move the map. The
    // camera changes only through the effect above.
    GoogleMap(
        modifier = Modifier.fillMaxSize(),
        cameraPositionState = cameraPositionState,
        uiSettings = MapUiSettings(
            rotationGesturesEnabled = false,
            scrollGesturesEnabledDuringRotateOrZoom = false,
            tiltGesturesEnabled = false,
            zoomControlsEnabled = false,
            zoomGesturesEnabled = false
        )
    ) {
        // A new MarkerState is built at loc on each composition, so the marker follows the current
        // coordinates.
        Marker(
            state = MarkerState(position = loc),
        )
    }
}
