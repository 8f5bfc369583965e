package com.miberen.mapapp

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

/**
 * A screen showing one list, made by its [DataSource].
 */
abstract class ListFragmentActivity : AppCompatActivity() {

    /** The list of items of type [T] a [ListFragmentActivity] shows. */
    interface DataSource<T> {
        fun createFragment(): Fragment
    }

    abstract fun createDataSource(): DataSource<*>

    /** Applies the app's theme; called before super.onCreate. */
    fun initBeforeCreate() {
        setTheme(R.style.AppTheme)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().add(android.R.id.content, createDataSource().createFragment()).commit()
        }
    }
}
