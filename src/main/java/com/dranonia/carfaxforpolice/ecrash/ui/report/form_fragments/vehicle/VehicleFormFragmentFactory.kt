/*
 * Chooses the vehicle form fragment from the agency state saved in Settings; only LA gets its own
 * fragment.
 */
package com.dranonia.carfaxforpolice.ecrash.ui.report.form_fragments.vehicle

import com.dranonia.carfaxforpolice.Settings
import com.dranonia.carfaxforpolice.ecrash_base.base.BaseFragment
import com.dranonia.carfaxforpolice.ecrash_base.enums.State

object VehicleFormFragmentFactory {

    fun getVehicleFormFragment(): BaseFragment {
        // Throws when no agency state is stored or when it matches no State constant.
        return when(State.valueOf(Settings.getInstance().agencyState!!)) {
            State.LA -> VehicleFormFragmentLA()
            else -> DefaultVehicleFormFragment()
        }
    }

}
