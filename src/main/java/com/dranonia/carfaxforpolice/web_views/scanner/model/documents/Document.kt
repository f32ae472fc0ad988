/*
 * Minimal holder whose single field lets a parse read just the document type.
 */
package com.dranonia.carfaxforpolice.web_views.scanner.model.documents

class Document(val documentType: DocumentType? = null)
