/*
 * Android 14+ credential provider that offers passkey entries only to calls coming from this same
 * app package. For each get request it takes the live passkey session and passes the caller info
 * and session to NyearPasskeyActivity.origin. It then turns each public-key option that
 * matchFailure accepts into an entry whose PendingIntent opens NyearPasskeyActivity with the
 * session token. All create requests are refused, and clear requests wipe the passkey runtime.
 * Failures are logged with the step reached and answered with an empty entry list rather than an
 * error.
 */
package com.fentalin.browser.mobile

import android.app.PendingIntent
import android.content.Intent
import android.net.Uri
import android.os.CancellationSignal
import android.os.OutcomeReceiver
import android.util.Log
import androidx.annotation.RequiresApi
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.CreateCredentialUnsupportedException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.provider.BeginCreateCredentialRequest
import androidx.credentials.provider.BeginCreateCredentialResponse
import androidx.credentials.provider.BeginGetCredentialRequest
import androidx.credentials.provider.BeginGetCredentialResponse
import androidx.credentials.provider.BeginGetPublicKeyCredentialOption
import androidx.credentials.provider.CredentialProviderService
import androidx.credentials.provider.ProviderClearCredentialStateRequest
import androidx.credentials.provider.PublicKeyCredentialEntry
import java.util.UUID

@RequiresApi(34)
class NyearCredentialProvider : CredentialProviderService() {
  override fun onBeginGetCredentialRequest(
    request: BeginGetCredentialRequest,
    cancellationSignal: CancellationSignal,
    callback: OutcomeReceiver<BeginGetCredentialResponse, GetCredentialException>
  ) {
    val entries = mutableListOf<PublicKeyCredentialEntry>()
    // phase records the last step reached so the catch block can log where a failure happened, for
    // example "entry" if building the PendingIntent throws.
    var phase = "query"
    try {
      val session = NyearPasskeyRuntime.live()
      val availability = NyearPasskeyRuntime.availability()
      val hasCaller = request.callingAppInfo != null
      val originResolved = request.callingAppInfo?.isOriginPopulated() == true
      Log.i("NyearPasskey", "ANDROID_PASSKEY_query:$availability:caller-$hasCaller:origin-$originResolved")
      // With no live session, or with a caller from another package, the loop is skipped and an
      // empty response is returned.
      if (session != null && request.callingAppInfo?.packageName == packageName) {
        phase = "origin"
        NyearPasskeyActivity.origin(request.callingAppInfo!!, session)
        for (option in request.beginGetCredentialOptions) {
          if (option !is BeginGetPublicKeyCredentialOption) continue
          phase = "request"
          // A non-null result names why this option was rejected, and the option is logged and
          // skipped rather than failing the whole request.
          val failure = NyearPasskeyActivity.matchFailure(option.requestJson, session)
          if (failure != null) {
            Log.i("NyearPasskey", "ANDROID_PASSKEY_filter:$failure")
            continue
          }
          phase = "entry"
          val intent = Intent(this, NyearPasskeyActivity::class.java)
            .setAction("com.fentalin.browser.mobile.GET_BOARD_PASSKEY")
            .setData(Uri.parse("nyear-credential:${UUID.randomUUID()}"))
            .putExtra("session", session.token)
          val pending = PendingIntent.getActivity(
            this,
            0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
          )
          entries += PublicKeyCredentialEntry(
            context = applicationContext,
            username = session.catalog.getString("username"),
            pendingIntent = pending,
            beginGetPublicKeyCredentialOption = option,
            displayName = session.catalog.getString("displayName")
          )
        }
      }
      Log.i("NyearPasskey", "ANDROID_PASSKEY_entries:${entries.size}")
      // A cancelled request gets no callback, whether it succeeded or failed.
      if (!cancellationSignal.isCanceled) callback.onResult(BeginGetCredentialResponse(entries))
    } catch (error: Throwable) {
      Log.w("NyearPasskey", "ANDROID_PASSKEY_provider:$phase:${error.javaClass.simpleName}")
      if (!cancellationSignal.isCanceled) callback.onResult(BeginGetCredentialResponse(emptyList()))
    }
  }

  override fun onBeginCreateCredentialRequest(
    request: BeginCreateCredentialRequest,
    cancellationSignal: CancellationSignal,
    callback: OutcomeReceiver<BeginCreateCredentialResponse, CreateCredentialException>
  ) {
    callback.onError(CreateCredentialUnsupportedException("此组件仅使用板卡上的现有密钥。"))
  }

  override fun onClearCredentialStateRequest(
    request: ProviderClearCredentialStateRequest,
    cancellationSignal: CancellationSignal,
    callback: OutcomeReceiver<Void?, ClearCredentialException>
  ) {
    NyearPasskeyRuntime.clear()
    callback.onResult(null)
  }
}
