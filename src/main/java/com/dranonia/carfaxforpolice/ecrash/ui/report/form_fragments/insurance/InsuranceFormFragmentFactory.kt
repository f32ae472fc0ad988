/*
 * Picks the insurance form fragment by the agency's state: InsuranceFormFragmentLA for LA,
 * DefaultInsuranceFormFragment for any other state.
 */
package com.dranonia.carfaxforpolice.ecrash.ui.report.form_fragments.insurance

import com.dranonia.carfaxforpolice.Settings
import com.dranonia.carfaxforpolice.ecrash_base.base.BaseFragment
import com.dranonia.carfaxforpolice.ecrash_base.enums.State

object InsuranceFormFragmentFactory {
    fun getInsuranceFormFragment(): BaseFragment {
        // Requires agencyState to be set and spelled as a State constant name, otherwise this line
        // throws.
        val userState = State.valueOf(Settings.getInstance().agencyState!!)
        return when (userState) {
            State.LA -> InsuranceFormFragmentLA()
            else -> DefaultInsuranceFormFragment()
        }
    }
}
