/*
 * Shared marker type that makes every parsed scanner document Parcelable.
 */
package com.dranonia.carfaxforpolice.web_views.scanner.model.documents

import android.os.Parcelable

interface BaseDocument : Parcelable
