package com.cyvolia.utracdriver.driver.entities

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention

/**
 * RUNTIME retention lets reflection read the key name while the app runs. Other retentions would
 * hide it.
 */
@Retention(AnnotationRetention.RUNTIME)
internal annotation class Json(val name: String)
