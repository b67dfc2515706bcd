package app.ui

import ra.RepositoryRef.Language

/** Invokes [func] with [localizedNames] from a coroutine. */
suspend fun invokeLambdaCoroutine(func: (Map<Language, String>) -> Unit, localizedNames: Map<Language, String>) {
    // Runs on the caller's coroutine context with no dispatcher switch.
    func(localizedNames)
}
