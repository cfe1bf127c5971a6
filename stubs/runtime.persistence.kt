// Stand-in for the client library's persistence.
package runtime.persistence

class InMemoryPersistence : HashMap<String, Any>()
