/*
 * Wraps another PrintDocumentAdapter, passing layout and write requests straight to it, and
 * destroys the given WebView once printing ends. The WebView therefore stays alive for the whole
 * layout and write sequence and must not be used after onFinish.
 */
package com.dranonia.carfaxforpolice.web_views.dex;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.webkit.WebView;

class PrintDocumentAdapterWrapper extends PrintDocumentAdapter {
    private final PrintDocumentAdapter delegate;
    private WebView webView;

    public PrintDocumentAdapterWrapper(PrintDocumentAdapter delegate, WebView webView) {
        this.delegate = delegate;
        this.webView = webView;
    }
    @Override
    public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle extras) {
        delegate.onLayout(oldAttributes, newAttributes, cancellationSignal, callback, extras);
    }
    @Override
    public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal cancellationSignal, WriteResultCallback callback) {
        delegate.onWrite(pages, destination, cancellationSignal, callback);
    }
    @Override
    public void onFinish() {
        delegate.onFinish();
        // The order matters: the delegate's onFinish runs before the WebView is destroyed.
        webView.destroy();
    }
}
