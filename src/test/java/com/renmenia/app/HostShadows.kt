/*
 * Robolectric shadows for the host: a service-worker controller, a WebView that records every
 * evaluated script for AppHost.answers and settle, and a JobScheduler that keeps one instance per
 * namespace so WorkManager's jobs can be found later. Their recorded state is static, and
 * AppHost's init clears it.
 */
package com.renmenia.app

import android.app.JobSchedulerImpl
import android.app.job.JobScheduler
import android.webkit.ServiceWorkerClient
import android.webkit.ServiceWorkerController
import android.webkit.ServiceWorkerWebSettings
import android.webkit.ValueCallback
import android.webkit.WebView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowJobScheduler
import org.robolectric.shadows.ShadowWebView
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/** The phone's WebView service-worker controller, which Robolectric's WebView lacks. */
@Implements(ServiceWorkerController::class)
class ShadowServiceWorkerController {
    companion object {
        @JvmStatic
        @Implementation
        fun getInstance(): ServiceWorkerController = object : ServiceWorkerController() {
            // Asking for settings throws; setting a client is ignored.
            override fun getServiceWorkerWebSettings(): ServiceWorkerWebSettings = throw UnsupportedOperationException()
            override fun setServiceWorkerClient(client: ServiceWorkerClient?) {}
        }
    }
}

/** Robolectric's WebView, keeping every script the bridge evaluates: the web layer's inbox. */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    @Implementation
    public override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        // Robolectric's own handling runs first, then the script is kept in arrival order under
        // the same lock every reader in AppHost takes.
        super.evaluateJavascript(script, callback)
        synchronized(scripts) { scripts.add(script) }
    }

    companion object {
        val scripts = mutableListOf<String>()
    }
}

/** Android's JobScheduler keeps each namespace's jobs; Robolectric's starts an empty one at every forNamespace. */
@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
class NamespacedJobScheduler : ShadowJobScheduler.ShadowJobSchedulerImpl() {
    @RealObject
    private lateinit var real: JobSchedulerImpl

    @Implementation
    fun forNamespace(namespace: String): JobScheduler = namespaces.getOrPut(namespace) {
        ReflectionHelpers.callConstructor(JobSchedulerImpl::class.java,
            ClassParameter.from(JobSchedulerImpl::class.java, real), ClassParameter.from(String::class.java, namespace))
    }

    companion object {
        val namespaces = HashMap<String, JobScheduler>()
    }
}
