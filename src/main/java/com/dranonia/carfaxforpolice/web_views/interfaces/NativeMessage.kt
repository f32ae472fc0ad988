/*
 * Marker type for messages sent from the app into the page; it declares no members.
 */
package com.dranonia.carfaxforpolice.web_views.interfaces

interface NativeMessage
