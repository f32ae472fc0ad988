/*
 * Builds LoginViewModel instances for ViewModelProvider, passing in a CsiService
 * (API.getCsiService() by default) and an optional Auth0LoginProvider, and rejects any other
 * requested class.
 */
package com.dranonia.carfaxforpolice.login

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.dranonia.carfaxforpolice.network.API
import com.dranonia.carfaxforpolice.network.CsiService

class LoginViewModelFactory(
        private val service: CsiService? = API.getCsiService(),
        private val auth0LoginProvider: Auth0LoginProvider? = null
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // isAssignableFrom also accepts supertypes of LoginViewModel, so the unchecked cast below
        // still holds.
        if (modelClass.isAssignableFrom(LoginViewModel::class.java)) {
            @Suppress("UNCHECKED_CAST")
            return LoginViewModel(service, auth0LoginProvider) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
