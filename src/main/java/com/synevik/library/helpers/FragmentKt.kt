/*
 * Wraps fragment transactions that add or replace a fragment in a container and record a
 * back-stack entry, so Back undoes the change. Both use the same animations for entering and
 * popping, and replaceFragment defaults to slide-from-right resources. findFragment looks a
 * fragment up by tag and casts it to the type asked for.
 */
package com.synevik.library.helpers

import androidx.annotation.AnimRes
import androidx.annotation.IdRes
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.synevik.library.R

fun FragmentManager.addFragment(
    @IdRes id: Int,
    fragment: Fragment,
    tag: String?,
    @AnimRes enterAnim: Int,
    @AnimRes exitAnim: Int
) {
    beginTransaction().apply {
        // Passing the same pair as pop animations makes Back replay these animations in reverse
        // roles.
        setCustomAnimations(enterAnim, exitAnim, enterAnim, exitAnim)
        // The back-stack entry is named by the tag, so popping that name reverts this transaction.
        addToBackStack(tag)
        add(id, fragment, tag)
        commit()
    }
}

fun FragmentManager.replaceFragment(
    @IdRes id: Int,
    fragment: Fragment,
    tag: String?,
    @AnimRes enterAnim: Int = R.anim.anim_hc_enter_from_right,
    @AnimRes exitAnim: Int = R.anim.anim_hc_exit_to_right
) {
    beginTransaction().apply {
        setCustomAnimations(enterAnim, exitAnim, enterAnim, exitAnim)
        addToBackStack(tag)
        replace(id, fragment, tag)
        commit()
    }
}

/**
 * Gives null both when no fragment has the tag and when it is not of type T.
 */
inline fun <reified T> FragmentManager.findFragment(tag: String): T? = findFragmentByTag(tag) as? T
