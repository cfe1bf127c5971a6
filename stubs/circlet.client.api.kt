// Stand-in for the client library's page links.
package circlet.client.api

class ProjectKey(val key: String)

class Location(private val path: String) {
  fun project(key: ProjectKey) = Location("$path/p/${key.key}")
  fun files(repository: String, revision: String, path: String, tab: String?, line: Int?) =
    Location("${this.path}/repositories/$repository/files/$revision/$path" + (line?.let { "?line=$it" } ?: ""))
  fun absoluteHref(server: String) = server.trimEnd('/') + path
}

object Navigator {
  val ns = Location("")
}
