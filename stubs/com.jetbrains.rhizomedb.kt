// Stand-in for the host's entity database, in memory.
package com.jetbrains.rhizomedb

import kotlin.reflect.KClass
import kotlin.reflect.KProperty
import kotlinx.serialization.KSerializer

typealias EID = Int

interface Entity {
  val eid: EID
}

enum class Indexing { UNIQUE }

enum class RefFlags { CASCADE_DELETE_BY }

class Attribute<E : Entity, T>(val cascadeDelete: Boolean = false) {
  operator fun getValue(entity: E, property: KProperty<*>): T = rows.getValue(entity)[this] as T
}

val rows = LinkedHashMap<Entity, HashMap<Attribute<*, *>, Any?>>()
val entityTypes = HashSet<EntityType<*>>()
val disposers = HashMap<Entity, () -> Unit>()

open class EntityType<E : Entity>(private val kClass: KClass<E>, val create: (EID) -> E) {
  fun <T> requiredValue(name: String, serializer: KSerializer<T>, indexing: Indexing? = null) = Attribute<E, T>()
  fun <T> requiredTransient(name: String) = Attribute<E, T>()
  fun <T : Entity> requiredRef(name: String, flags: RefFlags? = null) = Attribute<E, T>(flags == RefFlags.CASCADE_DELETE_BY)
  fun singleOrNull(): E? = rows.keys.filterIsInstance(kClass.java).singleOrNull()
}

fun <E : Entity, T> entities(attribute: Attribute<E, T>, value: T): List<E> =
  rows.filterValues { it[attribute] == value }.keys.toList() as List<E>

object ChangeScope {
  private var lastEid = 0

  fun <E : Entity> new(type: EntityType<E>, init: (E) -> Unit = {}): E {
    check(type in entityTypes) { "entity type $type is not registered" }
    return type.create(++lastEid).also { rows[it] = HashMap(); init(it) }
  }

  operator fun <E : Entity, T> E.set(attribute: Attribute<E, T>, value: T) {
    rows.getValue(this)[attribute] = value
  }

  fun delete(entity: Entity) {
    rows.remove(entity) ?: return
    disposers.remove(entity)?.invoke()
    rows.filterValues { it.any { (attribute, value) -> attribute.cascadeDelete && value == entity } }.keys.forEach(::delete)
  }
}
