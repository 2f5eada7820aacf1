package com.synevik.library.features.screens.chat.departments.form

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.synevik.library.R
import com.synevik.library.core.SyneVik
import com.synevik.library.data.LibraryFacade
import kotlinx.coroutines.launch

/**
 * Lets the customer pick the department a new chat goes to; the pick goes to the parent
 * fragment's DepartmentsListener.
 */
internal class DepartmentsFormFragment : Fragment() {

    companion object {
        fun newInstance() = DepartmentsFormFragment()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val list = LinearLayout(inflater.context).apply { orientation = LinearLayout.VERTICAL }
        list.addView(TextView(inflater.context).apply { setText(R.string.hc_department_picker_hint) })
        return ScrollView(inflater.context).apply {
            setBackgroundColor(android.graphics.Color.WHITE)
            addView(list)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val list = (view as ViewGroup).getChildAt(0) as LinearLayout
        val repository = SyneVik.koinApp.koin.get<LibraryFacade>()
        viewLifecycleOwner.lifecycleScope.launch {
            val departments = try {
                repository.loadDepartments()
            } catch (e: Exception) {
                e.printStackTrace()
                emptyList()
            }
            departments.forEach { department ->
                list.addView(Button(view.context).apply {
                    text = department.name
                    setOnClickListener { (parentFragment as? DepartmentsListener)?.onDepartmentSelected(department.id) }
                })
            }
        }
    }
}
