/*
 * Stand-in for the PDF viewer library's PDFView (the library is not served): shows one page of
 * a PDF asset, rendered by the platform's PdfRenderer at the view's width when first drawn.
 */
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.github.barteksc.pdfviewer.util.FitPolicy;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class PDFView extends View {
	private File file;
	private int pageIndex;
	private Bitmap pageBitmap;

	public PDFView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public Configurator fromAsset(String assetName) {
		return new Configurator(assetName);
	}

	public class Configurator {
		private final String assetName;
		private int defaultPage = 0;

		Configurator(String assetName) {
			this.assetName = assetName;
		}

		/** The page shown, 0-based. */
		public Configurator defaultPage(int page) {
			defaultPage = page;
			return this;
		}

		/** The page is fitted to the width, the only policy there is. */
		public Configurator pageFitPolicy(FitPolicy policy) {
			return this;
		}

		/** a, c and f switch the library's paging and gestures; this one-page view has none. */
		public Configurator a(boolean b) {
			return this;
		}

		public Configurator c(boolean b) {
			return this;
		}

		public Configurator f(boolean b) {
			return this;
		}

		/** Copies the asset to a cache file, as PdfRenderer needs a seekable file. */
		public void load() {
			File copy = new File(getContext().getCacheDir(), "pdf_" + new File(assetName).getName());
			try (InputStream in = getContext().getAssets().open(assetName);
				 FileOutputStream out = new FileOutputStream(copy)) {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) > 0; ) {
					out.write(buffer, 0, n);
				}
				file = copy;
				pageIndex = defaultPage;
				pageBitmap = null;
			} catch (IOException e) {
				Log.w("PDFView", "Cannot read " + assetName + ": " + e.getMessage());
			}
			invalidate();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (pageBitmap == null && file != null && getWidth() > 0) {
			try (PdfRenderer renderer = new PdfRenderer(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY))) {
				PdfRenderer.Page page = renderer.openPage(Math.min(pageIndex, renderer.getPageCount() - 1));
				pageBitmap = Bitmap.createBitmap(getWidth(), getWidth() * page.getHeight() / page.getWidth(), Bitmap.Config.ARGB_8888);
				pageBitmap.eraseColor(Color.WHITE);
				page.render(pageBitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
				page.close();
			} catch (IOException e) {
				Log.w("PDFView", "Cannot render " + file + ": " + e.getMessage());
				file = null;
			}
		}
		if (pageBitmap != null) {
			canvas.drawBitmap(pageBitmap, 0, 0, null);
		}
	}
}
