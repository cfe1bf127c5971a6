// Stand-in for the host's HTTP client access.
package fleet.net

import io.ktor.client.HttpClient
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext

class HttpClientApi(private val client: HttpClient) : AbstractCoroutineContextElement(HttpClientApi) {
  fun httpClient() = client
  companion object : CoroutineContext.Key<HttpClientApi>
}

suspend fun requireHttpClient() = coroutineContext[HttpClientApi]!!
