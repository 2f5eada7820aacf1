package com.synevik.library.ui.base

import android.os.Bundle
import androidx.annotation.LayoutRes
import androidx.appcompat.app.AppCompatActivity
import com.synevik.library.R
import com.synevik.library.core.SyneVik
import org.koin.core.Koin
import org.koin.core.component.KoinComponent

open class BaseActivity : AppCompatActivity, KoinComponent {
    constructor(@LayoutRes layoutRes: Int) : super(layoutRes)

    /**
     * Dependencies resolved from this activity come from SyneVik.koinApp instead of Koin's
     * global context.
     */
    override fun getKoin(): Koin = SyneVik.koinApp.koin

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is set first, because super.onCreate inflates the constructor's layout.
        setTheme(R.style.SynevikChatsTheme)
        super.onCreate(savedInstanceState)
    }
}
