/*
 * Stand-in for the PDF viewer library's fit policy (the library is not served): only the value
 * the app uses.
 */
package com.github.barteksc.pdfviewer.util;

public enum FitPolicy {
	WIDTH
}
