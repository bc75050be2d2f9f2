/*
 * Lets a ViewModelProvider build HomeViewModel instances bound to the given MainActivity and
 * rejects any other requested class.
 */
package com.valtavo.compose.news.ui.home

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.valtavo.compose.news.ui.MainActivity

class HomeViewModelFactory(val activity: MainActivity) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // This passes for HomeViewModel or any supertype of it, such as ViewModel itself, because
        // it checks whether modelClass can hold a HomeViewModel.
        return if (modelClass.isAssignableFrom(HomeViewModel::class.java)) {
            @Suppress("UNCHECKED_CAST")
            HomeViewModel(activity) as T
        } else {
            throw IllegalArgumentException("Unknown ViewModel class")
        }
    }
}
