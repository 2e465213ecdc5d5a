package com.syvonix.lib.applet.page.view.moremenu

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.main.host.AppHost
import com.syvonix.lib.applet.modules.ext.isPortrait
import com.syvonix.lib.applet.rest.model.MenuInfo

/** The default more menu: the header, then the registered items and the built-in ones in a grid. */
internal open class DefaultMoreMenu(appHost: AppHost) : AbsMoreMenu(appHost) {

    override fun inflateView(): View {
        // With attachToRoot true, inflate returns this menu itself, so the lookup searches the
        // whole inflated layout.
        val view = LayoutInflater.from(context).inflate(R.layout.fin_applet_more_menu, this, true)
        view.findViewById<RecyclerView>(R.id.rvMenuItems).addItemDecoration(itemDecoration)
        return view
    }

    /**
     * The default menu reads no menu info, so no applet config orders its items.
     */
    override fun getMenuInfo(): MenuInfo? = null

    override fun onMenuItemsLoaded(screenOrientation: Int, normalItems: MutableList<MoreMenuItem>, registeredItems: List<MoreMenuItem>) {
        // Posted so the list is set on the view's UI thread, whatever thread reported the loaded
        // items.
        post {
            val list = getCachedView(R.id.rvMenuItems) as RecyclerView
            // 4 columns in portrait, 6 in landscape.
            list.layoutManager = GridLayoutManager(context, if (isPortrait(screenOrientation)) 4 else 6)
            // Registered items come first, then the built-in ones.
            list.adapter = MoreMenuAdapter(registeredItems + normalItems) { onMenuItemClick(it) }
        }
    }
}

/** The simple more menu: the default one with the light icons and no "using" badge. */
internal class SimpleMoreMenu(appHost: AppHost) : DefaultMoreMenu(appHost)

/** The more menu of an applet whose config lists its items (menuInfoV2): the registered items in that order. */
internal class MenuV2MoreMenu(appHost: AppHost) : DefaultMoreMenu(appHost) {

    override fun getMenuInfo(): MenuInfo? = appHost.appConfig.menuInfoV2

    override fun getMenuItems(onRegisteredMenuItemsLoaded: (List<MoreMenuItem>) -> Unit) {
        // Without menuInfoV2 or its list, an empty list goes to the filter.
        val items = getMenuInfo()?.list.orEmpty()
        // The filter keeps the registered items that the list names, in its order, and the merged
        // list goes to the callback.
        loadRegisteredItemsFromMenuInfo(items, MoreMenuMerger(MoreMenuFilter(MoreMenuFilter.Parent(items, onRegisteredMenuItemsLoaded))))
    }
}

/** Each item as its icon over its title; a disabled item shows greyed and takes no click. */
private class MoreMenuAdapter(private val items: List<MoreMenuItem>, private val onClick: (MoreMenuItem) -> Unit) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        object : RecyclerView.ViewHolder(TextView(parent.context)) {}

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]
        (holder.itemView as TextView).apply {
            text = item.title
            tag = item.id
            // Only the top drawable is set, putting the icon over the title; an icon of 0 shows
            // none.
            setCompoundDrawablesWithIntrinsicBounds(0, item.icon, 0, 0)
            isEnabled = item.isEnable
            // A disabled view does not fire its click listener, so the greyed item stays inert
            // though the listener is set.
            alpha = if (item.isEnable) 1f else 0.4f
            setOnClickListener { onClick(item) }
        }
    }

    override fun getItemCount(): Int = items.size
}
