/*
 * A module holds factories by type and optional name; module { } builds one. Each factory runs
 * with the Container as receiver, so it can get() other definitions, and is handed the
 * Parameters that the caller gave.
 */
package energy.chargee.core.di

import kotlin.reflect.KClass

class Module {
    @PublishedApi
    internal val factories = mutableMapOf<Pair<KClass<*>, String?>, Container.(Parameters) -> Any?>()

    inline fun <reified T> factoryWithParameters(
        name: String? = null,
        noinline factory: Container.(Parameters) -> T,
    ) {
        factories[T::class to name] = factory
    }
}

fun module(declarations: Module.() -> Unit): Module = Module().apply(declarations)

/** The values given to a factory, by position. */
class Parameters(@PublishedApi internal val values: List<Any?>) {
    inline fun <reified T> get(index: Int): T = values[index] as T

    inline fun <reified T> getOrNull(index: Int): T? = values.getOrNull(index) as T?
}
