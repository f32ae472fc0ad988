/*
 * Picks the driver form fragment for the agency's state: LA gets its own fragment, and every other
 * state gets the default one.
 */
package com.dranonia.carfaxforpolice.ecrash.ui.report.form_fragments.driver

import com.dranonia.carfaxforpolice.Settings
import com.dranonia.carfaxforpolice.ecrash_base.base.BaseFragment
import com.dranonia.carfaxforpolice.ecrash_base.enums.State

object DriverFormFragmentFactory {
    fun getDriverFormFragment(): BaseFragment {
        // agencyState must be non-null and exactly match a State constant name, or this line
        // throws.
        val userState = State.valueOf(Settings.getInstance().agencyState!!)
        return when (userState) {
            State.LA -> DriverFormFragmentLA()
            else -> DefaultDriverFormFragment()
        }
    }
}
