/*
 * Declares one operation that supplies lists of strings as a Flow.
 */
package com.example.visu45.data

import kotlinx.coroutines.flow.Flow

/**
 * Interface for data operations.
 */
interface DataRepository {
    fun getData(): Flow<List<String>>
}
