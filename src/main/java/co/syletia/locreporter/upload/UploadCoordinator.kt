/*
 * Uploads cached location points in batches and removes them from the cache once the server
 * accepts them. Each pass of run reads a pending batch, gets a token and posts the batch. An auth
 * failure forces one token refresh and resends the same batch. Other failures raise the batch's
 * attempt count and end the run. Each result is reported as a status line through onResult and
 * returned as an Outcome.
 */
package co.syletia.locreporter.upload

import co.syletia.locreporter.auth.TokenProvider
import co.syletia.locreporter.data.LocationPointDao
import co.syletia.locreporter.net.KadabrixApi
import co.syletia.locreporter.net.PodApi
import co.syletia.locreporter.net.Rejected
import co.syletia.locreporter.net.UploadResult

/**
 * Drains the point cache in batches of at most 100 points. Points are deleted
 * only after an [UploadResult.Ok]; any other result leaves them in place.
 */
class UploadCoordinator(
    private val dao: LocationPointDao,
    private val api: PodApi,
    private val tokens: TokenProvider,
    /** Status sink for user-facing result lines. */
    private val onResult: suspend (String) -> Unit,
) {

    /**
     * Done carries the count of points the server took, Retry carries the failure message, and
     * SessionExpired means the user has to log in again.
     */
    sealed interface Outcome {
        data class Done(val uploaded: Int) : Outcome
        data class Retry(val message: String) : Outcome
        data object SessionExpired : Outcome
    }

    /**
     * Every failure returns at once, so a run stops at the first failing batch. A maxBatches of
     * zero or less skips the loop and reports "Sent 0 point(s)".
     */
    suspend fun run(maxBatches: Int = MAX_BATCHES_PER_RUN): Outcome {
        var uploaded = 0
        repeat(maxBatches) {
            val batch = dao.pendingBatch(KadabrixApi.BATCH_SIZE)
            if (batch.isEmpty()) {
                // An empty cache on the first pass returns Done(0) without a status line.
                if (uploaded > 0) onResult(resultLine(uploaded))
                return Outcome.Done(uploaded)
            }
            val token = when (val t = tokens.token()) {
                is TokenProvider.TokenResult.Ok -> t.token
                is TokenProvider.TokenResult.SessionExpired -> {
                    onResult("Session expired — log in again")
                    return Outcome.SessionExpired
                }
                is TokenProvider.TokenResult.Unavailable -> {
                    // The points stay cached, but their attempt counter goes up before the run
                    // ends.
                    dao.incrementAttempts(batch.map { it.id })
                    onResult("Cannot refresh session: ${t.message}")
                    return Outcome.Retry(t.message)
                }
            }
            when (val result = api.logLocations(token, batch)) {
                is UploadResult.Ok -> {
                    dao.delete(batch.map { it.id })
                    // Duplicates count as sent because the server already holds them. For example,
                    // 90 inserted plus 10 duplicates adds 100. The whole batch is deleted above,
                    // rejected points included.
                    uploaded += result.inserted + result.duplicates
                    if (result.rejected.isNotEmpty()) {
                        // Only the rejection count and the first reason reach the user.
                        onResult(rejectionLine(result.rejected))
                    }
                }
                is UploadResult.AuthFailure -> {
                    // Refresh once and retry the same batch.
                    val retryToken = when (val t = tokens.token(forceRefresh = true)) {
                        is TokenProvider.TokenResult.Ok -> t.token
                        is TokenProvider.TokenResult.SessionExpired -> {
                            dao.incrementAttempts(batch.map { it.id })
                            onResult("Session expired — log in again")
                            return Outcome.SessionExpired
                        }
                        is TokenProvider.TokenResult.Unavailable -> {
                            dao.incrementAttempts(batch.map { it.id })
                            onResult("Cannot refresh session: ${t.message}")
                            return Outcome.Retry(t.message)
                        }
                    }
                    // The resend reuses the same batch, so a success here deletes exactly the
                    // points read at the start of this pass.
                    when (val retry = api.logLocations(retryToken, batch)) {
                        is UploadResult.Ok -> {
                            dao.delete(batch.map { it.id })
                            uploaded += retry.inserted + retry.duplicates
                            if (retry.rejected.isNotEmpty()) {
                                onResult(rejectionLine(retry.rejected))
                            }
                        }
                        is UploadResult.AuthFailure -> {
                            // Being refused again with a freshly refreshed token is reported as an
                            // expired session, not as a retryable error.
                            dao.incrementAttempts(batch.map { it.id })
                            onResult("Session expired — log in again")
                            return Outcome.SessionExpired
                        }
                        is UploadResult.Retryable -> {
                            dao.incrementAttempts(batch.map { it.id })
                            onResult("Upload failed: ${retry.message}")
                            return Outcome.Retry(retry.message)
                        }
                    }
                }
                is UploadResult.Retryable -> {
                    dao.incrementAttempts(batch.map { it.id })
                    onResult("Upload failed: ${result.message}")
                    return Outcome.Retry(result.message)
                }
            }
        }
        // Reached the per-run batch cap.
        onResult(resultLine(uploaded))
        return Outcome.Done(uploaded)
    }

    private fun resultLine(uploaded: Int): String = "Sent $uploaded point(s)"

    /**
     * The caller checks that the list is not empty, because first() needs at least one element.
     */
    private fun rejectionLine(rejected: List<Rejected>): String =
        "Server rejected ${rejected.size} point(s): ${rejected.first().reason}"

    companion object {
        const val MAX_BATCHES_PER_RUN = 5
    }
}
