package com.dranonia.carfaxforpolice.ecrash_base.enums;

/**
 * Agency states. The name is what the server sends as the agency state and what goes into
 * dictionary request paths.
 */
public enum State {
    AL, AK, AZ, AR, CA, CO, CT, DE, DC, FL, GA, HI, ID, IL, IN, IA, KS, KY, LA, ME, MD, MA, MI, MN, MS,
    MO, MT, NE, NV, NH, NJ, NM, NY, NC, ND, OH, OK, OR, PA, RI, SC, SD, TN, TX, UT, VT, VA, WA, WV, WI, WY
}
