/*
 * Picks the passenger form for the agency state in Settings, handing fragArgs to the fragment it
 * builds.
 */
package com.dranonia.carfaxforpolice.ecrash.ui.report.form_fragments.passenger

import android.os.Parcelable

import com.dranonia.carfaxforpolice.Settings
import com.dranonia.carfaxforpolice.ecrash_base.base.BaseFragment
import com.dranonia.carfaxforpolice.ecrash_base.enums.State

object PassengerFormFragmentFactory {

    fun getPassengerFormFragment(fragArgs: Parcelable?): BaseFragment {
        val agencyState = Settings.getInstance().getAgencyState()!!
        // A null state fails at !!, and a name matching no State constant makes valueOf throw.
        return when (State.valueOf(agencyState)) {
            State.LA -> PassengerFormFragmentLA(fragArgs)
            else -> DefaultPassengerFormFragment(fragArgs)
        }
    }

}
