/*
 * Marker type for messages the page sends to the app; it declares no members.
 */
package com.dranonia.carfaxforpolice.web_views.interfaces

interface WebMessage
