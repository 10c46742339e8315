/*
 * Inflates each view-binding class of the phone and TV layouts under Robolectric, so a layout
 * missing a bound id, or giving it another view type, fails. The includes are bound from the
 * inflated screen roots, and the stand-alone layouts are inflated on their own.
 */
package com.jaldanex.umbra

import android.view.LayoutInflater
import android.widget.FrameLayout
import androidx.appcompat.view.ContextThemeWrapper
import org.robolectric.RuntimeEnvironment
import com.jaldanex.umbra.databinding.ActivityMainBinding
import com.jaldanex.umbra.databinding.ActivityTvMainBinding
import com.jaldanex.umbra.databinding.IncludeProfileActionsBinding
import com.jaldanex.umbra.databinding.IncludeSettingsDrawerBinding
import com.jaldanex.umbra.databinding.IncludeTvSettingsDrawerBinding
import com.jaldanex.umbra.databinding.ItemProfileBinding
import com.jaldanex.umbra.databinding.ItemTvProfileBinding
import com.jaldanex.umbra.databinding.SettingsDrawerContentBinding
import com.jaldanex.umbra.databinding.SettingsTvDrawerContentBinding
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Each view-binding class binds its layout: every bound id is there with the bound type. */
@RunWith(RobolectricTestRunner::class)
class BindingsTest {
    /**
     * The app theme is applied so that themed attributes in the layouts resolve during inflation.
     */
    private val inflater = LayoutInflater.from(
        ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_Umbra),
    )

    @Test
    fun everyBindingInflatesItsLayout() {
        val main = ActivityMainBinding.inflate(inflater)
        assertEquals(R.id.statusDot, main.statusDot.id)
        // the drawer include and the profile actions are inside the screen's own layout
        IncludeSettingsDrawerBinding.bind(main.root)
        IncludeProfileActionsBinding.bind(main.root.findViewById(R.id.profileActions))
        // The TV drawer include is bound against the TV screen that holds it.
        IncludeTvSettingsDrawerBinding.bind(ActivityTvMainBinding.inflate(inflater).root)
        assertNotNull(IncludeProfileActionsBinding.inflate(inflater).cabinetButton)
        assertNotNull(ItemProfileBinding.inflate(inflater).profileDelete)
        assertNotNull(ItemTvProfileBinding.inflate(inflater).profileServer)
        assertNotNull(SettingsDrawerContentBinding.inflate(inflater).ruDirectSplitPanel)
        assertNotNull(SettingsTvDrawerContentBinding.inflate(inflater).notifScroll)
        val parent = FrameLayout(inflater.context)
        // This inflate form adds the include's top-level views straight to the parent, so the
        // empty frame ends up with both of them.
        IncludeSettingsDrawerBinding.inflate(inflater, parent)
        IncludeTvSettingsDrawerBinding.inflate(inflater, FrameLayout(inflater.context))
        assertEquals(2, parent.childCount)
    }
}
