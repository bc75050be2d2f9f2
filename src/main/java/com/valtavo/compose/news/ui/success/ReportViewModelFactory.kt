/*
 * Builds the report screen's ViewModel for a ViewModelProvider, handing it the isDisconnect flag
 * that the factory was given, so the flag is in place from creation on.
 */
package com.valtavo.compose.news.ui.success

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class ReportViewModelFactory(private val isDisconnect: Boolean) :
    ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Only ReportViewModel is supported; any other requested class makes create throw.
        if (modelClass.isAssignableFrom(ReportViewModel::class.java)) {
            // T was just checked to be assignable from ReportViewModel, so the cast matches the
            // request.
            @Suppress("UNCHECKED_CAST")
            return ReportViewModel(isDisconnect) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
