/*
 * Stand-in for the PDF viewer library's PDFView (the library is not served). TODO (reader)
 */
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.github.barteksc.pdfviewer.util.FitPolicy;

public class PDFView extends View {
	public PDFView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public Configurator fromAsset(String assetName) {
		return new Configurator();
	}

	public class Configurator {
		public Configurator b(int page) { return this; }
		public Configurator pageFitPolicy(FitPolicy policy) { return this; }
		public Configurator a(boolean b) { return this; }
		public Configurator c(boolean b) { return this; }
		public Configurator f(boolean b) { return this; }
		public void load() { }
	}
}
