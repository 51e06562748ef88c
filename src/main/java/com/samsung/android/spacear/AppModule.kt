/*
 * Builds the Koin dependency graph, where the database module's AppDatabase and scene DAO feed the
 * repository module's SceneRepositoryImpl.
 */
package com.samsung.android.spacear

import com.samsung.android.spacear.db.AppDatabase
import com.samsung.android.spacear.repository.SceneRepository
import com.samsung.android.spacear.repository.SceneRepositoryImpl
import org.koin.dsl.module

val presenterModule = module { }

val repositoryModule = module {
    single<SceneRepository> {
        // Each get() resolves by the constructor parameter's type from the modules in appModules.
        SceneRepositoryImpl(
            get(),
            get()
        )
    }
}

val dbModule = module {
    single { AppDatabase.getInstance(get()) }

    single { get<AppDatabase>().sceneDao() }
}

val appModules = listOf(presenterModule, repositoryModule, dbModule)
