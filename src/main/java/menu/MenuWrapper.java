/*
 * Caches wrappers for support menu items so that the same item always maps to the same wrapper
 * object. Subclasses call the lookup when items are handed out and the removal methods when items
 * leave the menu, so stale wrappers are not returned later. Sub-menus are passed through
 * unwrapped.
 */
package menu;

import android.content.Context;
import android.view.MenuItem;
import android.view.SubMenu;

import androidx.appcompat.view.menu.MenuItemWrapperICS;
import androidx.collection.SimpleArrayMap;
import androidx.core.internal.view.SupportMenuItem;

abstract class MenuWrapper {
   private SimpleArrayMap menuItemCache;
   private SimpleArrayMap subMenuCache;
   final Context context;

   MenuWrapper(Context context) {
      this.context = context;
   }

   /**
    * Only SupportMenuItem items are wrapped, each once; the same wrapper is returned until cleared or
    * removed. Other items pass through unchanged.
    */
   final MenuItem getMenuItemWrapper(MenuItem item) {
      if (item instanceof SupportMenuItem) {
         SupportMenuItem itemImpl = (SupportMenuItem)item;
         if (this.menuItemCache == null) {
            this.menuItemCache = new SimpleArrayMap();
         }

         MenuItem cached = (MenuItem)this.menuItemCache.get(itemImpl);
         if (cached == null) {
            MenuItem wrapper = new MenuItemWrapperICS(this.context, itemImpl);
            this.menuItemCache.put(itemImpl, wrapper);
            return wrapper;
         } else {
            return cached;
         }
      } else {
         return item;
      }
   }

   /**
    * Returns the sub-menu as given, with no wrapping or caching.
    */
   final SubMenu getSubMenuWrapper(SubMenu subMenu) {
      return subMenu;
   }

   /**
    * Clears both caches, so every later lookup builds a new wrapper.
    */
   final void clearCaches() {
      if (this.menuItemCache != null) {
         this.menuItemCache.clear();
      }

      if (this.subMenuCache != null) {
         this.subMenuCache.clear();
      }

   }

   final void removeItemsByGroup(int groupId) {
      if (this.menuItemCache != null) {
         int index = 0;

         while(index < this.menuItemCache.size()) {
            if (((SupportMenuItem)this.menuItemCache.keyAt(index)).getGroupId() == groupId) {
               // The index is stepped back after removing, so the entry that shifts into this slot
               // is checked too. For example, two adjacent matches at 0 and 1 are both removed.
               this.menuItemCache.removeAt(index);
               --index;
            }

            ++index;
         }

      }
   }

   final void removeItemById(int itemId) {
      if (this.menuItemCache != null) {
         // Stops at the first match, so only one cached item with that id is dropped.
         for(int index = 0; index < this.menuItemCache.size(); ++index) {
            if (((SupportMenuItem)this.menuItemCache.keyAt(index)).getItemId() == itemId) {
               this.menuItemCache.removeAt(index);
               break;
            }
         }
      }

   }
}
