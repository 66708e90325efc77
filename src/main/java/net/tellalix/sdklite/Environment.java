/*
 * Deployment targets; WebViewFactory enables WebView debugging for all except PROD.
 */
package net.tellalix.sdklite;

public enum Environment {
	NONE,
	DEV,
	TEST,
	STAGING,
	PROD
}
