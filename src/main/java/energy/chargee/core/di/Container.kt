/*
 * Resolves definitions from the modules it is made of: get returns a new instance for a type and
 * an optional name, built with the parameters given.
 */
package energy.chargee.core.di

class Container(vararg modules: Module) {
    @PublishedApi
    internal val factories = modules.flatMap { it.factories.toList() }.toMap()

    inline fun <reified T> get(name: String? = null, vararg parameters: Any?): T {
        val factory = factories[T::class to name] ?: error("No definition for ${T::class} named $name")
        return factory(Parameters(parameters.toList())) as T
    }
}
