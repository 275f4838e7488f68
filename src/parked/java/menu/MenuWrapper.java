package menu;

import android.content.Context;
import android.view.MenuItem;
import android.view.SubMenu;

import collection.AppState;
import menuitem.MenuItemImpl;

abstract class MenuWrapper {
   private AppState menuItemCache;
   private AppState subMenuCache;
   final Context context;

   MenuWrapper(Context context) {
      this.context = context;
   }

   /**
    * Only MenuItemImpl items are wrapped, each once; the same wrapper is returned until cleared or
    * removed. Other items pass through unchanged.
    */
   final MenuItem getMenuItemWrapper(MenuItem item) {
      if (item instanceof MenuItemImpl) {
         MenuItemImpl itemImpl = (MenuItemImpl)item;
         if (this.menuItemCache == null) {
            this.menuItemCache = new AppState();
         }

         MenuItem cached = (MenuItem)this.menuItemCache.get(itemImpl);
         if (cached == null) {
            MenuItem wrapper = new MenuItemWrapper(this.context, itemImpl);
            this.menuItemCache.put(itemImpl, wrapper);
            return wrapper;
         } else {
            return cached;
         }
      } else {
         return item;
      }
   }

   final SubMenu getSubMenuWrapper(SubMenu subMenu) {
      return subMenu;
   }

   final void clearCaches() {
      if (this.menuItemCache != null) {
         this.menuItemCache.clear();
      }

      if (this.subMenuCache != null) {
         this.subMenuCache.clear();
      }

   }

   /**
    * Removes every cached wrapper whose item is in the group.
    */
   final void removeItemsByGroup(int groupId) {
      if (this.menuItemCache != null) {
         int index = 0;

         while(index < this.menuItemCache.size()) {
            if (((MenuItemImpl)this.menuItemCache.keyAt(index)).getGroupId() == groupId) {
               this.menuItemCache.removeAt(index);
               // Step back so the entry shifted into this slot is checked next.
               --index;
            }

            ++index;
         }

      }
   }

   /**
    * Removes at most the first cached entry with this id.
    */
   final void removeItemById(int itemId) {
      if (this.menuItemCache != null) {
         for(int index = 0; index < this.menuItemCache.size(); ++index) {
            if (((MenuItemImpl)this.menuItemCache.keyAt(index)).getItemId() == itemId) {
               this.menuItemCache.removeAt(index);
               break;
            }
         }
      }

   }
}
