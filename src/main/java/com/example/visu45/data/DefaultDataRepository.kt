/*
 * Implements the repository with a cold flow that emits one fixed list, then completes, for each
 * collector.
 */
package com.example.visu45.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * Default implementation of [DataRepository].
 */
class DefaultDataRepository : DataRepository {
    private val data: Flow<List<String>> = flow {
        emit(listOf("Android"))
    }

    override fun getData(): Flow<List<String>> = data
}
