package app.coroutine

/**
 * Handed in by withScope's caller: runs the block with a scope, whose perform() gives the result.
 */
interface ScopeRunner<R : Any?> {

    interface Scope<R : Any?> {
        suspend fun perform(): R
    }

    suspend fun execute(block: suspend (scope: Scope<R>, extra: Any?) -> R): R
}
