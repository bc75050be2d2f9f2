/*
 * Hosts the Compose navigation host and runs two flows: in-app updates through the Play Core
 * AppUpdateManager, and VPN connection requests. onCreate creates the manager before checkUpdate
 * and onResume use it. A finished flexible download, reported by installListener or found on
 * resume, sets showDialogState, which the composed UpdateDialog reads; confirming the dialog calls
 * completeUpdate. connectNode stores the node and a loading callback and asks VpnConnector for
 * permission under requestCode, and onActivityResult then either connects that node or invokes the
 * callback. onCreate also starts one background server initialisation, guarded by the shared
 * VpnApplication.vpnRunning flag.
 */
package com.valtavo.compose.news.ui

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.AppUpdateOptions
import com.google.android.play.core.install.InstallState
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability
import com.valtavo.compose.news.VpnApplication
import com.valtavo.compose.news.VpnNavHost
import com.valtavo.compose.news.bean.NodeBean
import com.valtavo.compose.news.data.ApiServers
import com.valtavo.compose.news.ssr.SpeedVpnService
import com.valtavo.compose.news.ssr.VpnConnector
import com.valtavo.compose.news.ui.dialog.UpdateDialog
import com.valtavo.compose.news.ui.theme.ComposeVpnTheme
import com.valtavo.compose.news.utils.AnalyticsUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    /**
     * Set by connectNode and read in onActivityResult; it is never cleared, so a later successful
     * result connects the last stored node.
     */
    private var selectedNode: NodeBean? = null
    private lateinit var appUpdateManager: AppUpdateManager
    /**
     * Holds the setLoading argument of connectNode and is invoked when the result is not RESULT_OK
     * or no node is stored.
     */
    private var loadingCallback: (() -> Unit)? = null
    var serverSelected: Boolean = false
    /**
     * Passed to VpnConnector.requestConnect and compared in onActivityResult so that only the
     * connect request's result is handled there.
     */
    private val requestCode = 1001
    /**
     * Kept outside composition so the install listener and onResume, which are not composable, can
     * raise the update dialog; setContent wraps this same state object.
     */
    private val showDialogState = mutableStateOf(false)
    /**
     * Registered as a field because registerForActivityResult must be called before the activity
     * reaches STARTED.
     */
    private val updateLauncher = registerForActivityResult(
        ActivityResultContracts.StartIntentSenderForResult()
    ) {}
    /**
     * Registered only in the flexible branch of checkUpdate and removed again in onDestroy.
     */
    private val installListener = InstallStateUpdatedListener { state ->
        onInstallStateChanged(state)
    }

    /**
     * Only the DOWNLOADED status is acted on; progress, failure and other install states are
     * ignored.
     */
    private fun onInstallStateChanged(state: InstallState) {
        // 11 表示更新已下载完成
        if (state.installStatus() == InstallStatus.DOWNLOADED) {
            showDialogState.value = true
        }
    }

    /**
     * The update flow starts only when info.updateAvailability() is UPDATE_AVAILABLE. A flexible
     * update registers installListener first so a finished download can raise the dialog;
     * otherwise an immediate update is started.
     */
    private fun checkUpdate() {
        val task = appUpdateManager.appUpdateInfo
        task.addOnSuccessListener { info ->
            if (info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
                if (info.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
                    AnalyticsUtil.logEvent("update_success_dialog") {
                        // The version code is sent as text, so code 42 is logged as "42".
                        param("name", info.availableVersionCode().toString())
                    }
                    appUpdateManager.registerListener(installListener)
                    appUpdateManager.startUpdateFlowForResult(
                        info,
                        updateLauncher,
                        AppUpdateOptions.newBuilder(AppUpdateType.FLEXIBLE).build()
                    )
                } else {
                    AnalyticsUtil.logEvent("update_success") {
                        param("name", info.availableVersionCode().toString())
                    }
                    appUpdateManager.startUpdateFlowForResult(
                        info,
                        updateLauncher,
                        AppUpdateOptions.newBuilder(AppUpdateType.IMMEDIATE).build()
                    )
                }
            }
        }
        // A failed info request is only logged as an event and starts no update flow.
        task.addOnFailureListener { e -> onUpdateError(e) }
    }

    private fun onUpdateError(e: Exception) {
        AnalyticsUtil.logEvent("update_error")
    }

    /**
     * 重写onActivityResult方法来处理节点连接请求的回调结果
     * @param requestCode 请求码
     * @param resultCode  结果码
     * @param data        返回的Intent对象
     */
    @Suppress("DEPRECATION")
    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        // 调用父类的onActivityResult方法
        super.onActivityResult(requestCode, resultCode, data)

        // Results carrying any other request code are left to the superclass call above.
        if (requestCode == this.requestCode) {
            // 结果码为Activity.RESULT_OK时
            if (resultCode == RESULT_OK) {
                // 如果selectedNode不为null，则连接指定节点
                selectedNode?.let {
                    VpnConnector.connect(it)
                    // Returning here skips loadingCallback, so the callback runs only on a failed
                    // result or when no node is stored.
                    return
                }
            }
            // 如果selectedNode为null或者结果码不是RESULT_OK，则回调loadingCallback
            loadingCallback?.invoke()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must be assigned before checkUpdate, onResume and onDestroy run, because all three read
        // this lateinit field.
        appUpdateManager = AppUpdateManagerFactory.create(this)//更新
        checkUpdate()
        // 启动一次服务器初始化请求
        CoroutineScope(Dispatchers.IO).launch {
            // 如果isVpnRunning已为true，则不再请求
            if (VpnApplication.vpnRunning) return@launch
            // 获取服务器线路
            ApiServers.getServer("init")
                ?.let { vpnType ->
                    // 标记isVpnRunning
                    VpnApplication.vpnRunning = true
                    // Runs only when getServer returns non-null. vpnRunning is set first, so a
                    // later onCreate skips the request. "way" takes the first element of the
                    // returned pair, and "country" is empty when SpeedVpnService has no node.
                    AnalyticsUtil.logEvent("server_init_success") {
                        param("point", "main")
                        param("way", vpnType.first)
                        param(
                            "country",
                            SpeedVpnService.node?.countryCode.orEmpty()
                        )
                    }
                }
        }

        setContent {
            // Wrapping the activity's own state object means writes from the listener or onResume
            // recompose this block.
            var showDialog by remember { showDialogState }
            ComposeVpnTheme {
                VpnNavHost()
                if (showDialog) {
                    UpdateDialog {
                        showDialog = false
                        // Installs the flexible update that has already been downloaded.
                        appUpdateManager.completeUpdate()
                    }
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Checked on every resume, so a download that finished while the activity was in the
        // background still raises the dialog.
        val task = appUpdateManager.appUpdateInfo
        task.addOnSuccessListener { info ->
            when {
                // 11 表示更新已下载完成
                info.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE) && info.installStatus() == InstallStatus.DOWNLOADED -> {
                    showDialogState.value = true
                }

                // An immediate update that is already in progress is started again, so its update
                // screen comes back after the user returns.
                info.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS -> {
                    appUpdateManager.startUpdateFlowForResult(
                        info,
                        updateLauncher,
                        AppUpdateOptions.newBuilder(AppUpdateType.IMMEDIATE).build()
                    )
                }
            }
        }
    }

    override fun onDestroy() {
        // Removes the listener that checkUpdate may have registered, so the manager no longer
        // refers to this destroyed activity.
        appUpdateManager.unregisterListener(installListener)
        super.onDestroy()
    }

    /**
     * Calling this again before a result arrives replaces both the stored node and the callback.
     */
    fun connectNode(selectNode: NodeBean, setLoading: () -> Unit) {
        selectedNode = selectNode
        loadingCallback = setLoading
        VpnConnector.requestConnect(this, selectNode, requestCode)
    }
}
