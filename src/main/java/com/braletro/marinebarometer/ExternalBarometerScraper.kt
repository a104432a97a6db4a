/*
 * Loads a remote summary page in an off-screen WebView on the main thread, waits for it to render,
 * then polls the page's visible body text until a barometer or wind reading appears, and returns
 * an ExternalBarometerData with a status code. fetchExternalBarometerData wraps the whole scrape
 * in a timeout that turns an unfinished scrape into a TIMEOUT result. Within the scrape, the
 * page-finished, load-error and SSL callbacks and the polling loop all end through one local
 * complete function. A shared finished flag lets that function run only once: it tears down the
 * WebView and resumes the coroutine. The two regexes pick the readings out of the text, and
 * numbers are reformatted with the US locale.
 */
package com.braletro.marinebarometer

import android.content.Context
import android.net.http.SslError
import android.os.Handler
import android.os.Looper
import android.view.ContextThemeWrapper
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import java.util.Locale
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONTokener

class ExternalBarometerScraper(
    context: Context,
) {

    private val appContext = context.applicationContext

    /**
     * Retries are posted on this handler so that each poll runs on the main looper, which is the
     * thread the WebView calls need.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    // Live row: "Barometer: 1002.1 mb" — thousands separators optional.
    // We capture the numeric part and force one decimal place on output.
    private val barometerRegex =
        Regex("""(?i)Barometer\s*:?\s*([0-9][0-9,]*(?:\.[0-9]+)?)\s*mb""")

    // Live row: "Wind: 18.5 km/h SE" — letter direction code.
    // We capture the numeric speed and take the direction unchanged
    // except .uppercase(Locale.US).
    private val windRegex =
        Regex("""(?i)Wind\s*:?\s*([0-9]+(?:\.[0-9]+)?)\s*km/h\s+([A-Z]{1,3})""")

    suspend fun fetchExternalBarometerData(): ExternalBarometerData {
        // The timeout covers page load plus every poll. If no result arrives in time, the block is
        // cancelled and its null falls through to the TIMEOUT result.
        return withTimeoutOrNull(FeatureFlags.EXTERNAL_BARO_TIMEOUT_MS) {
            // WebView must be created and driven on the main thread, so the whole scrape runs on
            // Dispatchers.Main.
            withContext(Dispatchers.Main) {
                scrapeRenderedWeatherLinkPage()
            }
        } ?: ExternalBarometerData(
            externalBarometerStatus = "TIMEOUT",
        )
    }

    private suspend fun scrapeRenderedWeatherLinkPage(): ExternalBarometerData =
        suspendCancellableCoroutine { continuation ->
            val webView = WebView(ContextThemeWrapper(appContext, android.R.style.Theme_DeviceDefault))

            // Shared by complete and pollDomText. Once it is true, later callbacks and
            // still-pending polls do nothing, so the coroutine is resumed at most once.
            var finished = false

            fun complete(result: ExternalBarometerData) {
                if (finished) return
                finished = true

                // stopLoading and destroy sit in separate try blocks, so destroy still runs if
                // stopLoading throws.
                try {
                    webView.stopLoading()
                } catch (_: Exception) {
                    // Best-effort cleanup.
                }

                try {
                    webView.destroy()
                } catch (_: Exception) {
                    // Best-effort cleanup.
                }

                // If the timeout has already cancelled the coroutine, the result is dropped
                // instead of resumed.
                if (continuation.isActive) {
                    continuation.resume(result)
                }
            }

            fun pollDomText(attempt: Int) {
                if (finished) return

                // The script yields an empty string when there is no body. The callback receives
                // the value as a JSON-encoded string literal, which is decoded before parsing.
                webView.evaluateJavascript(
                    "(document && document.body && document.body.innerText) ? document.body.innerText : ''",
                ) { rawText ->
                    val renderedText = decodeEvaluateJavascriptString(rawText)
                    val barometer = parseBarometer(renderedText)
                    val wind = parseWind(renderedText)

                    // Either reading alone counts as success. A missing reading is filled with
                    // #N/A, and the status code records which readings were found.
                    if (barometer != null || wind != null) {
                        val statusCode = when {
                            barometer != null && wind != null -> "OK_BARO_WIND"
                            barometer != null -> "OK_BARO"
                            else -> "OK_WIND"
                        }

                        complete(
                            ExternalBarometerData(
                                externalBarometerMb = barometer ?: "#N/A",
                                externalWindSpeedKph = wind?.first ?: "#N/A",
                                externalWindDirectionText = wind?.second ?: "#N/A",
                                externalBarometerStatus = statusCode,
                            )
                        )
                    } else if (attempt < FeatureFlags.EXTERNAL_BARO_MAX_POLL_ATTEMPTS) {
                        // Polling continues while attempt is below the maximum. With a maximum of
                        // 10, that allows up to 11 polls (attempts 0 to 10), spaced one interval
                        // apart.
                        mainHandler.postDelayed(
                            {
                                pollDomText(attempt + 1)
                            },
                            FeatureFlags.EXTERNAL_BARO_POLL_INTERVAL_MS,
                        )
                    } else {
                        // Reached only when the final attempt still finds neither reading.
                        complete(
                            ExternalBarometerData(
                                externalBarometerStatus = "DOM_EMPTY",
                            )
                        )
                    }
                }
            }

            // Covers cancellation by the timeout, where complete never runs, so the WebView is
            // still released.
            continuation.invokeOnCancellation {
                try {
                    webView.stopLoading()
                    webView.destroy()
                } catch (_: Exception) {
                    // Best-effort cleanup.
                }
            }

            // JavaScript must be on for evaluateJavascript to return the page text. Images are not
            // needed to read that text.
            webView.settings.javaScriptEnabled = true
            webView.settings.domStorageEnabled = true
            webView.settings.loadsImagesAutomatically = false

            webView.webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView?, url: String?) {
                    // The first read waits one poll interval after load finishes. If
                    // onPageFinished fires again, it starts another polling chain, and the
                    // finished flag stops that chain once a result is in.
                    mainHandler.postDelayed(
                        {
                            pollDomText(attempt = 0)
                        },
                        FeatureFlags.EXTERNAL_BARO_POLL_INTERVAL_MS,
                    )
                }

                override fun onReceivedError(
                    view: WebView?,
                    request: WebResourceRequest?,
                    error: WebResourceError?,
                ) {
                    // A null request counts as main-frame, because null != false. Failures of
                    // main-frame or unknown requests end the scrape, while failed subresources are
                    // ignored.
                    if (request?.isForMainFrame != false) {
                        complete(
                            ExternalBarometerData(
                                externalBarometerStatus = "LOAD_FAIL",
                            )
                        )
                    }
                }

                override fun onReceivedSslError(
                    view: WebView?,
                    handler: SslErrorHandler?,
                    error: SslError?,
                ) {
                    // Refuses to continue past the certificate error and reports SSL_FAIL.
                    handler?.cancel()

                    complete(
                        ExternalBarometerData(
                            externalBarometerStatus = "SSL_FAIL",
                        )
                    )
                }
            }

            try {
                webView.loadUrl(FeatureFlags.EXTERNAL_BARO_SUMMARY_URL)
            } catch (_: Exception) {
                // Handles a synchronous exception from loadUrl. Asynchronous load failures arrive
                // through onReceivedError instead.
                complete(
                    ExternalBarometerData(
                        externalBarometerStatus = "LOAD_FAIL",
                    )
                )
            }
        }

    private fun parseBarometer(renderedText: String): String? {
        val match = barometerRegex.find(renderedText) ?: return null
        // Commas are removed before conversion, so "Barometer: 1,013 mb" yields 1013 and is
        // returned as "1013.0".
        val value = match.groupValues.getOrNull(1)
            ?.replace(",", "")
            ?.toDoubleOrNull()
            ?: return null
        return String.format(Locale.US, "%.1f", value)
    }

    private fun parseWind(renderedText: String): Pair<String, String>? {
        // The regex ignores case, so "Wind: 18.5 km/h se" matches with speed 18.5 and direction
        // "se", returned as "18.5" and "SE".
        val match = windRegex.find(renderedText) ?: return null
        val speed = match.groupValues.getOrNull(1)
            ?.toDoubleOrNull()
            ?: return null
        val direction = match.groupValues.getOrNull(2)
            ?.uppercase(Locale.US)
            ?.takeIf { it.isNotBlank() }
            ?: return null
        return String.format(Locale.US, "%.1f", speed) to direction
    }

    private fun decodeEvaluateJavascriptString(rawText: String?): String {
        // Empty text parses to no readings, so a null result or the literal null leads to another
        // poll.
        if (rawText.isNullOrBlank() || rawText == "null") return ""

        return try {
            // Decoding the quoted literal turns escapes such as \n back into real characters. If
            // parsing throws, only the surrounding quotes are stripped and the escapes remain.
            JSONTokener(rawText).nextValue()?.toString().orEmpty()
        } catch (_: Exception) {
            rawText.trim('"')
        }
    }
}
