/*
 * Lets a ScopeRunner supply a scope and returns that scope's perform result.
 */
package app.coroutine

suspend fun<R : Any?> withScope(runner: ScopeRunner<R>): R {
    return runner.execute { scope, _ ->
        scope.perform()
    }
}
