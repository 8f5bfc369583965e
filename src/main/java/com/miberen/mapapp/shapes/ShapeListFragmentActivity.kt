package com.miberen.mapapp.shapes

import androidx.appcompat.app.AppCompatActivity

/**
 * The shapes list screen (navigation drawer entry 16). Its list, app.detail.ShapeListFragment,
 * joins it with the shape screens.
 */
class ShapeListFragmentActivity : AppCompatActivity()
