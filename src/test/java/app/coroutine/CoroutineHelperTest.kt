/*
 * Checks that withScope(runner) returns exactly the value the runner's scope yields from perform,
 * here "performed".
 */
package app.coroutine

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class CoroutineHelperTest {

    @Test
    fun withScopeReturnsWhatPerformYields() {
        // The runner calls the block once, with its own scope and an arbitrary extra value.
        val runner = object : ScopeRunner<String> {
            override suspend fun execute(block: suspend (scope: ScopeRunner.Scope<String>, extra: Any?) -> String) =
                block(object : ScopeRunner.Scope<String> {
                    override suspend fun perform() = "performed"
                }, "ignored")
        }
        assertEquals("performed", runBlocking { withScope(runner) })
    }
}
