/*
 * Shows the pre-chat form as a list, collects what the user types or picks, and on submit checks
 * every field before handing an HCUser to the parent fragment. The view model supplies the field
 * list and, after loadDepartments, the departments that feed the picker menu. Typed values and the
 * picked department share one key-to-value map, formValues, which validation reads and HCUser.from
 * consumes. The adapter must exist before setupListeners casts it and sets its theme.
 */
package com.synevik.library.ui.prechat

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.synevik.library.R
import com.synevik.library.ui.BaseLoadingFragment
import com.synevik.library.core.SyneVik
import com.synevik.library.core.models.user.HCUser
import com.synevik.library.core.options.design.HCTheme
import com.synevik.library.bottommenu.BottomMenu
import com.synevik.library.bottommenu.MenuItem
import com.synevik.library.dialog.showMenuFromTheme
import com.synevik.library.helpers.color
import com.synevik.library.helpers.convertDpToPixel
import com.synevik.library.helpers.sendEventBroadcast
import com.synevik.library.helpers.toast
import com.synevik.library.ui.models.departments.Department
import com.synevik.library.prechat.adapter.PreChatAdapter
import com.synevik.library.form.field.FormField
import com.synevik.library.utils.views.decorations.ItemSpacingDecoration
import org.koin.androidx.viewmodel.ext.android.viewModel

internal class PreChatFragment : BaseLoadingFragment(R.layout.fragment_hc_pre_chat), PreChatAdapter.PreChatListener {

    private val viewModel by viewModel<PreChatViewModel>()
    /**
     * Set only when the parent fragment implements OnPreChatListener; otherwise a valid submission
     * goes nowhere.
     */
    private var listener: OnPreChatListener? = null
    /**
     * Maps each field key to its latest typed value, plus the "department" entry written by the
     * picker; a null or blank value counts as empty in validation.
     */
    private val formValues = HashMap<String, String?>()
    /**
     * Holds the default theme until setupListeners replaces it with the configured one; the
     * validation toasts also read their background color from it.
     */
    private var theme: HCTheme = HCTheme.Builder(HCTheme.Type.DEFAULT).build()
    /**
     * Local copy of the last list the view model emitted; it stays empty until a load succeeds.
     */
    private val departments: MutableList<Department> = mutableListOf()

    override fun initViews() {
        super.initViews()
        // Observing with viewLifecycleOwner stops updates once the view is destroyed.
        viewModel.departments.observe(viewLifecycleOwner, Observer(this::replaceDepartments))
    }

    override fun setupListeners() {
        theme = viewModel.getOptions().theme
        theme.preChatTheme.backgroundColor?.let { resId ->
            context?.let { ctx -> ctx.color(resId) }?.let { color ->
                view!!.findViewById<RecyclerView>(R.id.pre_chat_form).setBackgroundColor(color)
            }
        }
        view!!.findViewById<RecyclerView>(R.id.pre_chat_form).also { recyclerView ->
            (recyclerView.adapter as PreChatAdapter).setTheme(theme)
        }
    }

    override fun releaseResources() {
        departments.clear()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (parentFragment is OnPreChatListener) {
            listener = parentFragment as OnPreChatListener
        }
        // The service is initialised before the screen-opened event is broadcast.
        SyneVik.initService(context)
        context.sendEventBroadcast(
                SyneVik.Event.SCREEN_OPENED,
                SyneVik.Screen.PRE_CHAT_FORM)
    }

    override fun onDetach() {
        context.sendEventBroadcast(
                SyneVik.Event.SCREEN_CLOSED,
                SyneVik.Screen.PRE_CHAT_FORM)
        super.onDetach()
        listener = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The list gets its adapter first: super.onViewCreated runs setupListeners, which themes it.
        setupRecyclerView()
        super.onViewCreated(view, savedInstanceState)
        viewModel.loadDepartments()
    }

    private fun replaceDepartments(deps: List<Department>) {
        // Clearing first means a repeated emission replaces the list instead of doubling it.
        departments.clear()
        departments.addAll(deps)
    }

    private fun updateAdapter(list: List<FormField>) {
        view!!.findViewById<RecyclerView>(R.id.pre_chat_form).also { recyclerView ->
            (recyclerView.adapter as PreChatAdapter).submitItems(list)
        }
    }

    override fun onInputChanged(key: String, s: String?) {
        formValues[key] = s
    }

    override fun onButtonClicked() {
        // Fields are checked in view model order, department picker first. The loop stops at the
        // first failure, so only one error toast shows, and only when all fields pass is the user
        // built from every collected value.
        viewModel.getPreChatFields().forEach { element ->
            if (!validateField(element, formValues[element.key]))
                return
        }
        listener?.onPreChatSubmitted(HCUser.from(formValues))
    }

    private fun validateField(field: FormField?, value: String?): Boolean {
        val ctx = context ?: return false
        if (field == null) return false
        val errorMessage: String
        val validationRegex = field.validationRegex
        // Blank input fails only for a required field; an optional blank field passes without its
        // regex being tried.
        if (value.isNullOrBlank()) {
            if (field.isRequired) {
                // The field name in the message is its string resource when hintRes is set,
                // otherwise its plain hint.
                errorMessage = ctx.getString(R.string.hc_pre_chat_error_required,
                        field.hintRes?.let { hintRes -> ctx.getString(hintRes) } ?: field.hint)
                val backgroundColor = theme.preChatTheme.backgroundColor?.let { resId ->
                    ctx.color(resId)
                }
                ctx.toast(errorMessage, backgroundColor = backgroundColor)
                return false
            }
        } else if (validationRegex != null) {
            val regex = Regex(validationRegex)
            // matches needs the whole value to fit, so with pattern \d+ the value "12a" fails even
            // though it starts with digits.
            if (!regex.matches(value)) {
                errorMessage = ctx.getString(R.string.hc_pre_chat_error_pattern,
                        field.hintRes?.let { hintRes -> ctx.getString(hintRes) } ?: field.hint)
                val backgroundColor = theme.preChatTheme.backgroundColor?.let { resId ->
                    ctx.color(resId)
                }
                ctx.toast(errorMessage, backgroundColor = backgroundColor)
                return false
            }
        }

        return true
    }

    override fun onOptionSelected(section: FormField.FieldSection?) {
        context?.let { ctx ->
            if (departments.isEmpty()) {
                Log.e("HCLog", "Departments list is empty")
                return
            }
            // One menu item per department, carrying its id and name in list order.
            val items = ArrayList<MenuItem>(departments.size)
            for (department in departments) {
                items.add(MenuItem.create(department.id, text = department.name))
            }
            val menuData = BottomMenu.MenuData.MenuDataBuilder().apply {
                setTitle(ctx.getString(R.string.hc_department_picker_hint))
                setMenuList(items)
            }.build()
            showMenuFromTheme(ctx,
                    menuData,
                    theme,
                    object : BottomMenu.MenuActionListener() {
                        override fun onMenuAction(position: Int, action: MenuItem.MenuAction) {
                            // The menu hands on the picked item's id, which is the department's id.
                            formValues["department"] = position.toString()
                        }
                    })
        }
    }

    private fun setupRecyclerView() {
        view!!.findViewById<RecyclerView>(R.id.pre_chat_form).let { recyclerView ->
            recyclerView.setHasFixedSize(true)
            recyclerView.adapter = PreChatAdapter(this)
            recyclerView.layoutManager = LinearLayoutManager(recyclerView.context)

            val spacingDecoration = ItemSpacingDecoration(
                    object : ItemSpacingDecoration.MessageViewProvider {
                        override fun getSpacingTop(position: Int): Int {
                            // Every row gets 10dp above it and nothing below.
                            return recyclerView.context.convertDpToPixel(10)
                        }

                        override fun getSpacingBottom(position: Int): Int {
                            return 0
                        }
                    }
            )
            recyclerView.addItemDecoration(spacingDecoration)
        }
        // The fields are submitted only here, when the view is created.
        updateAdapter(viewModel.getPreChatFields())
    }

    interface OnPreChatListener {
        fun onPreChatSubmitted(user: HCUser)
    }

    companion object {

        fun newInstance() = PreChatFragment()
    }
}
