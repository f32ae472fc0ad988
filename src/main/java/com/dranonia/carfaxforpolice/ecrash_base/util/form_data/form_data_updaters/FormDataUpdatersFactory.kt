/*
 * Chooses the form updater by state name, taken from Settings by default. LA gets its own updater
 * and other states get the default one. Names not in State make valueOf throw.
 */
package com.dranonia.carfaxforpolice.ecrash_base.util.form_data.form_data_updaters

import com.dranonia.carfaxforpolice.Settings
import com.dranonia.carfaxforpolice.ecrash_base.enums.State

class FormDataUpdatersFactory(
    val stateName: String = Settings.getInstance().agencyState,
) {
    fun getFormDataUpdater(): FormDataUpdater =
        when (State.valueOf(stateName)) {
            State.LA -> FormDataUpdaterLA()
            else -> DefaultFormDataUpdater(stateName)
        }
}
